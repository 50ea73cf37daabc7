/*
 * Runs a turn-based battle screen that is driven by server messages. handleMessages consumes
 * "<r>"-prefixed strings: it builds the actor list, stores the menu texts, and queues timed
 * ScriptEvents in commands. handleKey turns key presses into menu navigation, target cycling and
 * commands passed to GameCanvas.sendCommand. draw is called once per frame and paints the actors
 * and their bars, then plays each due event in queue order, animates the text effects, and shows
 * the countdown, menu and soft keys. choice, menuIndex, selection, showBars and petMode are shared
 * by all three paths, and a kind '9' event reopens the menu through delayTicks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景，显示战斗逻辑的界面
 */
public final class BattleScene implements Screen2 {

	/** 窗口宽度 */
	private int width = GameCanvas.screenWidth;
	/** 窗口高度 */
	private int height = GameCanvas.screenHeight;

	/**
	 * Top-left position at which draw paints the background image; actor positions are screen
	 * coordinates and do not include this offset.
	 */
	public int originX;
	public int originY;

	/** 选择类型为 5 时要匹配的角色编号 */
	public int selectedActorId;

	/** 战斗角色 */
	private Vector actors = new Vector();
	/** 背景图像 */
	public Image background;

	/** 等待播放的战斗事件 */
	private Vector commands;
	/** 飘字和数字效果 */
	private Vector effects;

	/** 当前目标选择类型，-1 表示未在选择 */
	private byte choice;
	/** 是否显示血条 */
	private boolean showBars;
	/** 当前选中的角色下标 */
	private byte selection;
	/** 战斗菜单的选中项，-1 表示菜单关闭 */
	private byte menuIndex;

	/** 倒数计时 */
	private int countdown;
	/** 延时 */
	private byte delayTicks;
	/** 自动战斗图片 */
	private Image autoImage;

	/**
	 * Starts with empty event and effect queues and with choice -1, so no target selection is
	 * active. Also empties the effects list of GameCanvas.sceneView.
	 */
	public BattleScene() {
		this.commands = new Vector();
		this.effects = new Vector();
		this.choice = -1;
		this.autoImage = GameCanvas.loadEncryptedImage("auto");
		GameCanvas.sceneView.effects.removeAllElements();
	}

	/**
	 * These texts are filled by "<r>skill", "<r>pets" and "<r>item". A null value makes the
	 * matching menu entry print a fixed fallback line instead.
	 */
	private String skillText;
	private String petsText;
	private String itemText;

	/**
	 * Always returns -1000. The digit keys 1, 3, 7 and 9 are forwarded to the server in every
	 * state. Otherwise the key drives the four-entry menu when menuIndex >= 0, or target selection
	 * when choice >= 0. Neither of these runs during auto battle.
	 */
	public final int handleKey(int key) {
		if (key == -1000) {
			return -1000;
		}
		// Number keys become their digit value, for example '3' (51) minus '0' gives 3.
		int gameKey = key - '0';
		int gameAction = GameCanvas.instance.getGameAction(key);
		if (gameKey == 1 || gameKey == 3 || gameKey == 7) {
			GameCanvas.sendCommand(new StringBuffer("\u001cf").append(gameKey).toString());
		} else if (gameKey == 9) {
			GameCanvas.sendCommand("~f9");
		} else if (this.menuIndex >= 0 && !GameCanvas.autoBattle) {
			// Up and down wrap around the four entries: up from 0 goes to 3, and down from 3 goes
			// to 0.
			if (gameAction == Canvas.UP) {
				this.menuIndex -= 1;
				if (this.menuIndex < 0) {
					this.menuIndex = 3;
				}
			} else if (gameAction == Canvas.DOWN) {
				this.menuIndex += 1;
				if (this.menuIndex > 3) {
					this.menuIndex = 0;
				}
			} else if ((gameAction == Canvas.FIRE) || (key == -6)) {
				// In pet mode the entries are pet attack, items, pet skills, and the "pete"
				// command. Outside pet mode they are attack, items, skills and escape.
				if (this.petMode) {
					if (this.menuIndex == 0) {
						// Starts choosing among opposing visible actors. With selection 0, find
						// checks index 1 onward first and index 0 last.
						this.choice = SELECT_ATTACK;
						this.showBars = true;
						this.selection = 0;
						this.targetCommand = "peta ";
						this.find(this.choice, true);
					} else if (this.menuIndex == 1) {
						if (this.itemText == null) {
							GameCanvas.sceneView
									.addText("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
						} else {
							GameCanvas.sceneView.addText(this.itemText, true);
						}
						this.menuIndex = -1;
					} else if (this.menuIndex == 2) {
						if (this.petsText == null) {
							GameCanvas.sceneView.addText("<pmg(g:z)>你的副官还没有学会任何技能。");
						} else {
							GameCanvas.sceneView.addText(this.petsText, true);
						}
					} else {
						// handleEscape sees petMode still true here, so it only switches pet mode
						// off.
						GameCanvas.sendCommand("pete");
						GameCanvas.loadingState = 1;
						this.handleEscape();
					}
					// Closes the menu for every pet entry, including entry 2, which does not close
					// it itself.
					this.menuIndex = -1;
				} else if (this.menuIndex == 0) {
					this.choice = SELECT_ATTACK;
					this.showBars = true;
					this.selection = 0;
					this.targetCommand = "attack ";
					this.find(this.choice, true);
					this.menuIndex = -1;
				} else if (this.menuIndex == 1) {
					if (this.itemText == null) {
						GameCanvas.sceneView
								.addText("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
					} else {
						GameCanvas.sceneView.addText(this.itemText, true);
					}
					this.menuIndex = -1;
				} else if (this.menuIndex == 2) {
					if (this.skillText == null) {
						GameCanvas.sceneView.addText("<pmg(g:z)>你还没有学会任何战斗技能。");
					} else {
						GameCanvas.sceneView.addText(this.skillText, true);
					}
					this.menuIndex = -1;
				} else {
					// With no pet, loadingState is set here. With a pet, handleEscape instead
					// reopens the menu at entry 0 so the pet's action can be chosen.
					GameCanvas.sendCommand("escape");
					if (this.petCount == 0) {
						GameCanvas.loadingState = 1;
					}
					this.handleEscape();
				}
				GameCanvas.pushScreen("<r>fmenu", 'a');
			}
		} else if (this.choice >= 0 && !GameCanvas.autoBattle) {
			// Sends targetCommand plus the selected actor's npcId, for example "attack " and 12
			// give "attack 12". handleEscape then decides whether the pet acts next.
			if ((gameAction == Canvas.FIRE) || (key == -6)) {
				MapCharacter actor = (MapCharacter) this.actors
						.elementAt(this.selection);
				GameCanvas.sendCommand(this.targetCommand + actor.npcId);
				if (this.petMode) {
					GameCanvas.loadingState = 1;
				}
				this.resetSelection();
				this.showBars = false;
				GameCanvas.screenStack.removeAllElements();
				this.handleEscape();
			} else if (gameAction == Canvas.UP) {
				// Up cycles backward and down cycles forward through the actors that match the
				// current choice type.
				this.find(this.choice, false);
			} else if (gameAction == Canvas.DOWN) {
				this.find(this.choice, true);
			} else if (key == -7) {
				this.showBars = false;
				this.resetSelection();
				// Cancelling puts the top of screenStack back into GameCanvas.messages. When that
				// entry is the "<r>fmenu" string pushed after a menu choice, handleMessages
				// reopens the menu.
				GameCanvas.messages.addElement(GameCanvas.screenStack.peek());
				this.targetCommand = "";
			}
		}
		return -1000;
	}

	/**
	 * SELECT_ATTACK is type 1 in isTargetMatch, which picks opposing actors that are not hidden.
	 * SELECT_IDLE is the -1 that means no selection is running.
	 */
	private static final byte SELECT_ATTACK = 1;
	private static final byte SELECT_IDLE = -1;
	/**
	 * petCount comes from the single digit in "<r>ownpet". While petMode is true, the menu chooses
	 * the pet's action. fightEnded is set by "<r>endfight" and stops a kind '9' event from
	 * scheduling the menu again.
	 */
	private int petCount;
	private boolean petMode;
	private String targetCommand;
	private boolean fightEnded;

	/**
	 * Each recognised string is removed, and the scan stays at the same index so the next element
	 * is examined. Unrecognised strings and array items are skipped. Returns -2 right after a walk
	 * or follow message replaces the panel; otherwise it returns 0.
	 */
	public final byte handleMessages(Vector messages) {
		int index = 0;
		while (index < messages.size()) {
			Object item = messages.elementAt(index);
			byte result = 0;
			if (!item.getClass().isArray()) {
				String message = (String) item;

				// Format is "<r>act" + kind character + separator, then comma-separated fields
				// read from offset 8. The first field is a delay in frames. For example
				// "<r>act1,3,5,9,hit" gives kind '1', time = frameCount + 3, actor 5, target 9 and
				// text "hit".
				if (message.startsWith("<r>act")) {
					// An action arriving closes the menu, the bars and the countdown while the
					// event plays.
					this.showBars = false;
					GameCanvas.loadingState = -1;
					this.menuIndex = -1;
					this.countdown = -1;
					ScriptEvent event = new ScriptEvent();
					event.kind = message.charAt(6);
					GameCanvas.instance.setTokenSource(message, 8, ",");
					event.time = GameCanvas.frameCount
							+ Integer.parseInt(GameCanvas.instance.nextToken());
					if (event.kind == '0') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.slashText = GameCanvas.instance.nextToken();
						event.hitText = GameCanvas.instance.nextToken();
						event.text = GameCanvas.instance.nextToken();
						event.animation = GameCanvas.instance.nextToken();
					} else if (event.kind == '1') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.targetId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.text = GameCanvas.instance.nextToken();
					} else if (event.kind == '2') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.animation = GameCanvas.instance.nextToken();
						event.slashText = GameCanvas.instance.nextToken();
						event.hitText = GameCanvas.instance.nextToken();
						event.text = GameCanvas.instance.nextToken();
					} else if (event.kind == '3') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.targetId = Integer.parseInt(GameCanvas.instance
								.nextToken());
						event.animation = GameCanvas.instance.nextToken();
						event.text = GameCanvas.instance.nextToken();
					} else if (event.kind == '4') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
					} else if (event.kind == '5') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
					} else if (event.kind == '6') {
						event.actorId = Integer.parseInt(GameCanvas.instance
								.nextToken());
					} else if (event.kind == '7') {
						event.text = GameCanvas.instance.nextToken();
					}
					// An empty token means no bubble for that slot. Nulling it lets draw skip the
					// bubble.
					if ("".equals(event.slashText)) {
						event.slashText = null;
					}
					if ("".equals(event.hitText)) {
						event.hitText = null;
					}
					this.commands.addElement(event);
					// Any pending target selection is cancelled once an action arrives.
					if (this.choice != SELECT_IDLE) {
						this.resetSelection();
					}
					result = 1;
				} else if (message.equals("<r>fight")) {
					// Opens the menu at its first entry with a countdown of 25, which draw lowers
					// every 7 frames.
					this.countdown = 25;
					this.menuIndex = 0;
					this.showBars = true;
					GameCanvas.loadingState = -1;
					result = 1;
				} else if (message.startsWith("<r>fmenu")) {
					this.menuIndex = 0;
					this.showBars = true;
					GameCanvas.screenStack.removeAllElements();
					result = 1;
				} else if (message.startsWith("<r>cnt")) {
					GameCanvas.busy = false;
					GameCanvas.loadingState = -1;
					result = 1;
				} else if (message.startsWith("<r>select")) {
					// The digit at index 9 is the choice type, and the command starts at index 11.
					// For example "<r>select1,cast" gives type 1 and targetCommand "cast ". Types
					// 2 and 3 send the command at once, with no target.
					this.choice = (byte) (message.charAt(9) - '0');
					if (this.choice == 2 || this.choice == 3) {
						this.choice = SELECT_IDLE;
						GameCanvas.sendCommand(message.substring(11));
						this.handleEscape();
					} else {
						this.targetCommand = message.substring(11) + " ";
						this.showBars = true;
						this.selection = 0;
						// If no actor matches, the menu reopens and a "no suitable target" message
						// is queued.
						MapCharacter target = this.find(this.choice, true);
						if (target == null) {
							this.menuIndex = 0;
							this.targetCommand = null;
							GameCanvas.messages.addElement("<pmg>没有合适的对象");
						}
					}
					result = 1;
				} else if (message.startsWith("<r>step")) {
					// The actor id starts at index 8 of "<r>step".
					MapCharacter actor = this.findActorById(Integer
							.parseInt(message.substring(8)));
					if (actor != null) {
						// Steps the actor 16 pixels toward the centre. side*-2+1 is +1 for side 0
						// and -1 for side 1.
						actor.prevX = actor.tileX + 16 * (actor.side * -2 + 1);
					}
					result = 1;
				} else if (message.startsWith("<r>lm")) {
					// Reads id, hp and mp, comma-separated, from offset 6. Unknown ids are skipped
					// only when findActorById returns null.
					GameCanvas.instance.setTokenSource(message, 6, ",");
					MapCharacter actor = this.findActorById(Integer
							.parseInt(GameCanvas.instance.nextToken()));
					if (actor != null) {
						actor.hp = Integer
								.parseInt(GameCanvas.instance.nextToken());
						actor.mp = Integer
								.parseInt(GameCanvas.instance.nextToken());
					}
					result = 1;
				} else if (message.startsWith("<r>auto")) {
					// Index 8 holds the flag. Turning auto battle on closes the menu and the
					// selection, since handleKey ignores both while it is on.
					if (message.charAt(8) == '1') {
						GameCanvas.autoBattle = true;
						GameCanvas.sceneView.addMessage("<msg>开始自动战斗");
						this.menuIndex = -1;
						this.choice = SELECT_IDLE;
					} else {
						GameCanvas.autoBattle = false;
						GameCanvas.sceneView.addMessage("<msg>自动战斗已经关闭");
					}
					result = 1;
				} else if (message.startsWith("<r>walk")
						|| message.startsWith("<r>follow")) {
					// Result -2 leaves this message in the vector and ends the scan, so it stays
					// queued after the panel is replaced.
					GameCanvas.panel = new GameMap();
					System.gc();
					result = -2;
				} else if (message.startsWith("<r>person")) {
					// Index 10 is the side digit, 11 the slot count and 12 the slot index. From
					// offset 15 come options, name, npcId, hp, mp and the hidden flag "1". For
					// example, with height 208, three slots and slot 2, y = 208 / 4 * 2 = 104.
					MapCharacter character = new MapCharacter();
					character.visible = true;
					GameCanvas.instance.setTokenSource(message, 15, ",");
					String options = GameCanvas.instance.nextToken();
					character.name = GameCanvas.instance.nextToken();
					character.npcId = (short) Integer.parseInt(GameCanvas.instance.nextToken());
					character.hp = Integer.parseInt(GameCanvas.instance.nextToken());
					character.mp = Integer.parseInt(GameCanvas.instance.nextToken());
					character.hidden = "1".equals(GameCanvas.instance.nextToken());
					// The first option's colour is forced to white (0xFFFFFF). A leading ':' marks
					// the actor as blocked and is stripped from the label.
					character.setOptions(options, 1000);
					character.optionColors[0] = 16777215;
					if (character.options[0].startsWith(":")) {
						character.options[0] = character.options[0].substring(1);
						character.blocked = true;
					}
					int slotIndex = message.charAt(12) - '0';
					int totalSlots = message.charAt(11) - '0';
					if (message.charAt(10) == '0') {
						character.side = 0;
						character.facing = 6;
						character.tileX = 24;
						character.tileY = (this.height / (totalSlots + 1)) * slotIndex;
						// Blocked actors sit 20 px further inward and 20 px lower than the normal
						// column.
						if (character.blocked) {
							character.tileX += 20;
							character.tileY += 20;
						}
					} else {
						character.side = 1;
						character.facing = 4;
						character.tileX = this.width - 40;
						character.tileY = (this.height / (totalSlots + 1)) * slotIndex;
						if (character.blocked) {
							character.tileX -= 20;
							character.tileY += 20;
						}
					}
					// prevX/prevY is where the actor is drawn, and events move it. tileX/tileY is
					// the home position that events return it to.
					character.prevX = character.tileX;
					character.prevY = character.tileY;
					this.actors.addElement(character);
					result = 1;
				} else if (message.startsWith("<r>skill")) {
					// The payload starts at index 9, so any shorter message clears the skill text.
					// The item and pets branches use offsets 8 and 7 in the same way.
					if (message.length() < 10) {
						this.skillText = null;
					} else {
						this.skillText = message.substring(9);
					}
					result = 1;
				} else if (message.startsWith("<r>item")) {
					if (message.length() < 9) {
						this.itemText = null;
					} else {
						this.itemText = message.substring(8);
					}
					result = 1;
				} else if (message.startsWith("<r>ownpet")) {
					this.petCount = message.charAt(9) - '0';
					result = 1;
				} else if (message.startsWith("<r>pets")) {
					if (message.length() < 8) {
						this.petsText = null;
					} else {
						this.petsText = message.substring(7);
					}
					result = 1;
				} else if (message.startsWith("<r>endfight")) {
					this.fightEnded = true;
					result = 1;
				} else if (message.startsWith("<r>peti")) {
					if (message.length() >= 8) {
						message.substring(7);
					}
					result = 1;
				}
			}
			// Removing the element without advancing index makes the following element the next
			// one examined.
			if (result != 0) {
				if ((messages.size() > index) && (result != -2)) {
					messages.removeElementAt(index);
				}
				if (result < 0) {
					return result;
				}
			} else {
				index++;
			}
		}
		return 0;
	}

	/**
	 * Called after an action is chosen. A finished pet turn leaves pet mode. Otherwise an owned
	 * pet gets its own menu turn. With no pet, loadingState becomes 1.
	 */
	private void handleEscape() {
		if (this.petMode) {
			this.petMode = false;
		} else if (this.petCount > 0) {
			this.petMode = true;
			this.targetCommand = null;
			this.menuIndex = 0;
		} else {
			GameCanvas.loadingState = 1;
		}
	}

	/**
	 * Clears every lock, then searches circularly from the current selection in the given
	 * direction. It locks and selects the first match, or returns null if none matches. For
	 * example, with four actors, selection 1 and matches at 0 and 3: forward checks 2, 3 and picks
	 * 3, while backward checks 0 and picks 0. The current index is checked last.
	 */
	private MapCharacter find(int type, boolean forward) {
		int index;
		MapCharacter actor;

		int count = this.actors.size();
		for (index = 0; index < count; index++) {
			actor = (MapCharacter) this.actors.elementAt(index);
			actor.locked = false;
		}
		if (forward) {
			for (index = this.selection + 1; index < count; index++) {
				actor = (MapCharacter) this.actors.elementAt(index);
				if (this.isTargetMatch(type, actor)) {
					this.selection = (byte) index;
					actor.locked = true;
					return actor;
				}
			}
			for (index = 0; index <= this.selection; index++) {
				actor = (MapCharacter) this.actors.elementAt(index);
				if (this.isTargetMatch(type, actor)) {
					this.selection = (byte) index;
					actor.locked = true;
					return actor;
				}
			}
		} else {
			for (index = this.selection - 1; index >= 0; index--) {
				actor = (MapCharacter) this.actors.elementAt(index);
				if (this.isTargetMatch(type, actor)) {
					this.selection = (byte) index;
					actor.locked = true;
					return actor;
				}
			}
			for (index = count - 1; index >= this.selection; index--) {
				actor = (MapCharacter) this.actors.elementAt(index);
				if (this.isTargetMatch(type, actor)) {
					this.selection = (byte) index;
					actor.locked = true;
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Type 0 is own-side visible actors, 1 is opposing visible actors, 6 is own-side hidden
	 * actors, and 5 is the actor whose npcId equals selectedActorId. Any other type matches
	 * nothing.
	 */
	private boolean isTargetMatch(int type, MapCharacter character) {
		if (type == 0) {
			if (character.side == 0 && !character.hidden) {
				return true;
			}
		} else if (type == 1) {
			if (character.side == 1 && !character.hidden) {
				return true;
			}
		} else if (type == 6) {
			if (character.side == 0 && character.hidden) {
				return true;
			}
		} else if (type == 5) {
			if (character.npcId == this.selectedActorId) {
				return true;
			}
		}
		return false;
	}

	public final void draw(Graphics g) {
		// delayTicks is set to 6 by a kind '9' event. When it reaches 0, the menu reopens with a
		// 25 countdown, and -1 stops the reopening from repeating. It is not counted down during
		// auto battle.
		if ((this.delayTicks > 0) && !GameCanvas.autoBattle) {
			this.delayTicks--;
			if (this.delayTicks == 0) {
				this.menuIndex = 0;
				this.countdown = 25;
				this.showBars = true;
				this.delayTicks = -1;
			}
		}
		g.setClip(0, 0, this.width, this.height);
		g.drawImage(this.background, this.originX, this.originY, Graphics.TOP
				| Graphics.LEFT);
		for (int index = 0; index < this.actors.size(); index++) {
			MapCharacter character = (MapCharacter) this.actors.elementAt(index);
			int x = character.prevX;
			int y = character.prevY + 4;
			if (!character.visible) {
				continue;
			}
			Glyph glyph = null;
			if (character.name != null) {
				glyph = MapCharacter.loadGlyph(character.name);
			}
			if (glyph == null) {
				break;
			}
			glyph.drawWithState(g, character, x, y, GameCanvas.frameCount);
			if (character.hidden) {
				GameCanvas.drawIcon(g, x, y - 16, 32);
			}
			// Bars sit just right of the glyph for side 0 and 20 px to the left for side 1.
			if (character.side == 0) {
				x += character.glyphWidth;
			} else {
				x -= 20;
			}
			// Each bar is 20x4 px: the top two rows are hp in red and the bottom two are mp in
			// blue (255). Width is (value + 4) / 5, so 100 fills 20 px and 37 gives 8. Side 1 bars
			// are right-aligned at x + 20 - width.
			int barY = y - character.glyphHeight / 2;
			if (this.showBars) {
				g.setClip(x, barY, 20, 4);
				g.setColor(16777215);
				g.fillRect(x, barY, 20, 4);
				g.setColor(16711680);
				if (character.side == 0) {
					g.fillRect(x, barY, ((character.hp + 4) / 5), 2);
				} else {
					g.fillRect(x + (20 - (character.hp + 4) / 5), barY,
							(character.hp + 4) / 5, 2);
				}
				g.setColor(255);
				if (character.side == 0) {
					g.fillRect(x, barY + 2, ((character.mp + 4) / 5), 2);
				} else {
					g.fillRect(x + (20 - (character.mp + 4) / 5), barY + 2,
							(character.mp + 4) / 5, 2);
				}
			}
			// The currently selected target gets a marker icon, 40 or 41 depending on its side.
			if (character.locked) {
				barY -= 2;
				if (character.side == 0) {
					GameCanvas.drawIcon(g, x + 10, barY, 40);
				} else {
					GameCanvas.drawIcon(g, x, barY, 41);
				}
			}
			// With skinIndex 3, only the locked target is labelled. The label is centred over the
			// glyph, pushed left to stay 5 px from the right edge, and drawn with a black shadow 1
			// px down and right.
			if ((GameCanvas.skinIndex != 3) || character.locked) {
				int textX = character.prevX + character.glyphWidth / 2
						- character.optionWidths[0] / 2;
				if (textX + character.optionWidths[0] > (GameCanvas.screenWidth - 5)) {
					textX = GameCanvas.screenWidth
							- character.optionWidths[0] - 5;
				}
				int textY = character.prevY - character.glyphHeight
						- GameCanvas.fontHeight;
				GameCanvas.drawColoredText(g, textX + 1, textY + 1,
						character.options[0], 0, Graphics.TOP | Graphics.LEFT);
				GameCanvas.drawColoredText(g, textX, textY,
						character.options[0], character.optionColors[0], Graphics.TOP | Graphics.LEFT);
			}
		}
		// Due events run in queue order, and the loop stops at the first future event, so later
		// events wait too. Completion codes go into results and are removed afterwards, so indices
		// stay valid during the loop.
		ScriptEvent event;
		int count = this.commands.size();
		byte[] results = new byte[count];
		int index = 0;
		while (index < count) {
			event = (ScriptEvent) this.commands.elementAt(index);
			if (event.time > GameCanvas.frameCount) {
				break;
			}
			// The animation data is loaded only when the first event becomes due.
			if (this.animator == null) {
				byte[] data = GameCanvas.readResource("/c/a.a2");
				this.animator = new FrameSet(data);
				data = GameCanvas.readResource("/c/9.chj");
				this.animator.overlay = new Glyph(data, "/c/9.ch");
			}
			byte result = 0;
			if (GameCanvas.frameCount >= event.time) {
				int elapsed = GameCanvas.frameCount - event.time;
				// Kind 0 moves the actor 8 px toward its own edge while elapsed < 2, and spawns
				// each bubble and text once. From elapsed 4 it sits 16 px inward from home. It
				// ends when the animation reports completion, or at elapsed 2 if it has no
				// animation.
				if (event.kind == '0') {
					MapCharacter character = this.findActorById(event.actorId);
					if (elapsed < 2) {
						if (character.side == 0) {
							character.prevX -= 8;
						} else {
							character.prevX += 8;
						}
					}
					if (event.slashText != null) {
						this.addSlashBubble(character, event);
					}
					if (event.hitText != null) {
						this.addHitBubble(character, event);
					}
					if (event.text != null) {
						this.addFloatingText(character, event);
					}
					if (elapsed >= 4) {
						character.prevX = character.tileX
								+ ((character.side * -2 + 1) << 4);
						character.prevY = character.tileY;
					}
					if (event.animation != null) {
						if (this.animator.drawFrame(g, event.animation,
								character.side, character.prevX,
								character.prevY, character.prevX,
								character.prevY, event.time,
								GameCanvas.frameCount) > 0) {
							result = 1;
						}
					} else if (elapsed >= 2) {
						result = 1;
					}
				} else if (event.kind == '1') {
					MapCharacter attacker = this.findActorById(event.actorId);
					MapCharacter defender = this
							.findActorById(event.targetId);
					if (elapsed < 4) {
						attacker.prevX += ((defender.prevX - attacker.prevX) / 4);
						attacker.prevY += ((defender.prevY - attacker.prevY) / 4);
					} else {
						if (attacker.side == 0) {
							attacker.prevX = defender.prevX - 4;
						} else {
							attacker.prevX = defender.prevX + 4;
						}
						attacker.prevY = defender.prevY;
					}
					if (event.text != null) {
						this.addCenteredText(attacker, event);
					}
					if (elapsed > 4) {
						attacker.prevX = attacker.tileX
								+ ((attacker.side * -2 + 1) << 4);
						attacker.prevY = attacker.tileY;
						result = 1;
					}
				} else if (event.kind == '2') {
					MapCharacter character = this.findActorById(event.actorId);
					if (event.text != null) {
						this.addFloatingText(character, event);
					}
					// Kind 2 delays the slash bubble until elapsed exceeds 2, while the hit bubble
					// and text appear at once.
					if (elapsed > 2 && event.slashText != null) {
						this.addSlashBubble(character, event);
					}
					if (event.hitText != null) {
						this.addHitBubble(character, event);
					}
					if (this.animator.drawFrame(g, event.animation,
							character.side, character.prevX, character.prevY,
							character.prevX, character.prevY, event.time,
							GameCanvas.frameCount) > 0) {
						result = 1;
					}
				} else if (event.kind == '3') {
					MapCharacter character = this.findActorById(event.actorId);
					int sourceX = character.prevX;
					int sourceY = character.prevY;
					int targetX;
					int targetY;
					if (event.targetId == -1) {
						if (character.side == 0) {
							targetX = 32;
						} else {
							targetX = this.width - 32;
						}
						targetY = sourceY = this.height / 2;
					} else if (event.targetId == 0) {
						if (character.side == 0) {
							targetX = this.width - 32;
						} else {
							targetX = 32;
						}
						targetY = sourceY = this.height / 2;
					} else {
						MapCharacter target = this
								.findActorById(event.targetId);
						targetX = target.prevX;
						targetY = target.prevY;
					}
					if (event.text != null) {
						this.addCenteredText(character, event);
					}
					if (this.animator.drawFrame(g, event.animation,
							character.side, sourceX, sourceY, targetX,
							targetY, event.time, GameCanvas.frameCount) > 0) {
						result = 1;
					}
				} else if (event.kind == '4') {
					// Kinds 4 and 5 set or clear the hidden flag. Kind 6 puts the actor 16 px
					// inward of home.
					this.findActorById(event.actorId).hidden = true;
					result = 1;
				} else if (event.kind == '5') {
					this.findActorById(event.actorId).hidden = false;
					result = 1;
				} else if (event.kind == '6') {
					MapCharacter actor = this.findActorById(event.actorId);
					if (actor != null) {
						actor.prevX = actor.tileX + ((actor.side * -2 + 1) << 4);
					}
					result = 1;
				} else if (event.kind == '7') {
					// Kind 7 shows a centred banner at a quarter of the screen height. moveType 0
					// keeps it still until its frames run out.
					TextEffect effect = new TextEffect();
					effect.text = event.text;
					effect.measure();
					effect.x = this.width / 2 - effect.width / 2;
					effect.targetX = effect.x;
					effect.y = this.height / 4;
					effect.targetY = effect.y;
					effect.moveType = 0;
					effect.frames = 4;
					this.effects.addElement(effect);
					event.text = null;
					result = 1;
				} else if (event.kind == '9') {
					// Kind 9 ends the round. All actors return home, the menu reopens after 6
					// frames unless the fight has ended, and result 2 clears the queue.
					int i = 0;
					while (i < this.actors.size()) {
						MapCharacter character = (MapCharacter) this.actors
								.elementAt(i);
						character.prevX = character.tileX;
						character.prevY = character.tileY;
						i++;
					}
					if (!this.fightEnded) {
						this.delayTicks = 6;
						this.showBars = true;
					}
					GameCanvas.sendCommand("eft");
					// 2 表示清空全部剩余事件
					result = 2;
				}
			}
			results[index] = result;
			index++;
		}
		// Scanning from the end keeps earlier indices valid while removing. A result of 2 drops
		// every queued event, including ones not yet due.
		for (index = count - 1; index >= 0; index--) {
			if (results[index] != 0) {
				if (results[index] == 2) {
					this.commands.removeAllElements();
					break;
				}
				this.commands.removeElementAt(index);
			}
		}
		// Effects are drawn every frame. Every period frames, a moving effect steps 1/frames of
		// its remaining distance and frames decreases; it is removed when frames reaches 0.
		for (index = this.effects.size() - 1; index >= 0; index--) {
			TextEffect effect = (TextEffect) this.effects.elementAt(index);
			int frame = GameCanvas.frameCount;
			if (effect.imageName != null) {
				GameCanvas.drawNumber(g, effect.x, effect.y, effect.imageName,
						effect.kind);
			} else {
				g.setClip(effect.x, effect.y, effect.width, 30);
				g.setColor(0);
				g.drawString(effect.text, effect.x + 1, effect.y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				g.drawString(effect.text, effect.x, effect.y, Graphics.TOP | Graphics.LEFT);
			}
			if ((frame % effect.period) == 0) {
				if (effect.moveType > 0) {
					int deltaX = Math.abs(effect.targetX - effect.x);
					int deltaY = Math.abs(effect.targetY - effect.y);
					// If frames exceeds both distances, it is lowered to the larger distance so
					// each step moves at least 1 px; for example distance 2 with frames 4 gives 2
					// steps of 1 px.
					if (effect.frames > deltaX && effect.frames > deltaY) {
						effect.frames = Math.max(deltaX, deltaY);
					}
					if (effect.frames > 0) {
						effect.x += (effect.targetX - effect.x)
								/ effect.frames;
						effect.y += (effect.targetY - effect.y)
								/ effect.frames;
					}
				}
				effect.frames--;
			}
			if (effect.frames == 0) {
				this.effects.removeElementAt(index);
			}
		}
		// Auto battle shows only its banner and returns before the countdown, the menu and the
		// soft keys.
		if (GameCanvas.autoBattle) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g
					.drawImage(this.autoImage, GameCanvas.screenWidth / 2 - 52,
							GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// The countdown drops by one every 7 frames, so 25 lasts about 182 frames. Going below 0
		// ends any target selection.
		if (this.countdown >= 0) {
			GameCanvas.drawIcon(g, this.width / 2 - 17, this.height - 16,
					36 + GameCanvas.frameCount % 4);
			GameCanvas.drawNumber(g, this.width / 2, this.height - 13,
					String.valueOf(this.countdown), 0);
			if (GameCanvas.frameCount % 7 == 0) {
				this.countdown--;
			}
			if (this.countdown < 0) {
				this.resetSelection();
			}
		}
		// The cursor moves down 24 px per menu entry.
		if (this.menuIndex >= 0 && this.menuIndex < 4) {
			GameCanvas.drawMenuPanel(g, this.width / 2 - 5 * 8, this.height
					/ 2 - 4 * 16);
			GameCanvas.drawStatusIcon(g, this.width / 2 - 33, this.height / 2
					- 40 + 24 * this.menuIndex, 1);
			GameCanvas.drawSoftKeys(g, "确定", null, false);
			if (this.petMode) {
				GameCanvas.drawColoredText(g, 0, 0, "选择副官的动作", 16777215,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (this.choice >= 0) {
			GameCanvas.drawSoftKeys(g, "确定", "返回", false);
		}
	}

	/**
	 * Loaded lazily by draw and shared by all animated event kinds.
	 */
	private FrameSet animator;

	/**
	 * Numeric bubble (kind 2) placed 8 px above the head that drifts up 4 px. Clearing slashText
	 * makes repeated calls for the same event do nothing; addHitBubble works the same way with
	 * kind 1.
	 */
	private void addSlashBubble(MapCharacter source, ScriptEvent event) {
		TextEffect effect = new TextEffect();
		effect.kind = 2;
		effect.imageName = event.slashText;
		effect.frames = 4;
		effect.x = source.prevX - 8;
		effect.y = source.prevY - source.glyphHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moveType = 2;
		this.effects.addElement(effect);
		event.slashText = null;
	}

	private void addHitBubble(MapCharacter character, ScriptEvent event) {
		TextEffect effect = new TextEffect();
		effect.kind = 1;
		effect.imageName = event.hitText;
		effect.frames = 4;
		effect.x = character.prevX - 8;
		effect.y = character.prevY - character.glyphHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moveType = 2;
		this.effects.addElement(effect);
		event.hitText = null;
	}

	/**
	 * Text appears at the screen edge on the actor's side, at head height, for 4 steps. Clearing
	 * event.text keeps it from being added again on later frames.
	 */
	private void addFloatingText(MapCharacter character, ScriptEvent event) {
		TextEffect effect = new TextEffect();
		effect.text = event.text;
		effect.measure();
		if (character.side == 0) {
			effect.x = 0;
		} else {
			effect.x = GameCanvas.screenWidth - effect.width - 10;
		}
		effect.y = character.prevY - character.glyphHeight;
		effect.frames = 4;
		this.effects.addElement(effect);
		event.text = null;
	}

	/**
	 * Text slides between the one-third and two-thirds points, toward the opposing side; for
	 * example with width 240, side 0 moves from 80 to 160.
	 */
	private void addCenteredText(MapCharacter character, ScriptEvent event) {
		TextEffect effect = new TextEffect();
		effect.text = event.text;
		effect.measure();
		if (character.side == 0) {
			effect.x = this.width / 3;
			effect.targetX = (this.width / 3) << 1;
		} else {
			effect.x = (this.width / 3) << 1;
			effect.targetX = this.width / 3;
		}
		effect.moveType = 3;
		effect.frames = 4;
		this.effects.addElement(effect);
		event.text = null;
	}

	/**
	 * Linear scan comparing id with each actor's npcId.
	 */
	private MapCharacter findActorById(int id) {
		MapCharacter actor = null;
		int size = this.actors.size();
		for (int index = 0; index < size; index++) {
			actor = (MapCharacter) this.actors.elementAt(index);
			if (id == actor.npcId) {
				break;
			}
		}
		return actor;
	}

	/**
	 * Ends target selection and clears every lock, but keeps selection, so the next find starts
	 * from the old index.
	 */
	private void resetSelection() {
		this.choice = SELECT_IDLE;
		int count = this.actors.size();
		int index = 0;
		while (index < count) {
			MapCharacter character = (MapCharacter) this.actors
					.elementAt(index);
			character.locked = false;
			index++;
		}
	}
}
