/*
 * Holds the walking map and its actors, and turns keys and server messages into movement and
 * drawing. handleMessages takes the "<r>" lines it knows (map load, NPC placement, scripts,
 * removal, dialog, tips, encounter spacing) and leaves the others in the list. A "combat" line
 * draws the terrain into a new battle scene and returns -2. Positions use two units per tile: x
 * and y are targets, prevX and prevY are drawn positions that animate moves one unit per frame,
 * and step starts a move only once the player has reached its target.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 行走地图。地图数据每格四个字节：地形、事件编号（两字节）、标志位。
 * 人物坐标每格两个单位。
 */
public final class GameMap implements Screen2 {
	/** 每格像素 */
	private static final int TILE = 24;

	/** 地形颜色 */
	private static final int[] COLORS = {0x3A6B28, 0x8B7D5B, 0x4682B4, 0x6B5B4B};

	/** 地图宽高（格） */
	public int mapWidth;
	public int mapHeight;

	/** 地图数据，每格四个字节，+3 为标志位 */
	public byte[] tileData;

	/** 遇怪几率，每步 1/encounterOdds，0 为不遇怪 */
	public int encounterOdds;

	/** 上次遇怪的帧 */
	public int lastEncounterFrame;

	/** 两次遇怪之间至少的帧数 */
	public int killCycle = 50;

	/** -1 表示已请求战斗，等待服务器 */
	public int moveMode;

	/** 玩家 */
	private MapCharacter player = new MapCharacter();

	/** 地图上的其他人物 */
	private Vector actors = new Vector();

	/** 按住的方向键 */
	private int heldDirection;

	public GameMap() {
		// The player has a single white option label; drawActor reads index 0 of these arrays for
		// every actor.
		player.options = new String[] {""};
		player.optionWidths = new int[1];
		player.optionColors = new int[] {0xFFFFFF};
	}

	public final byte handleMessages(Vector messages) {
		int index = 0;
		while (index < messages.size()) {
			Object item = messages.elementAt(index);
			// Only strings tagged "<r>" are examined; anything else stays in the list for other
			// panels.
			if (!(item instanceof String) || !((String) item).startsWith("<r>")) {
				index++;
				continue;
			}
			String line = ((String) item).substring(3);
			if (line.startsWith("walk") || line.startsWith("follow")) {
				// A walk or follow reply ends the pending request and clears the busy and loading
				// flags, so step can move the player again.
				moveMode = 0;
				GameCanvas.busy = false;
				GameCanvas.loadingState = -1;
			} else if (line.startsWith("map ")) {
				loadMap(Logger.split(line.substring(4), ","));
			} else if (line.startsWith("npc ")) {
				placeActor(line);
			} else if (line.startsWith("mv ")) {
				MapCharacter actor = findActor(Integer.parseInt(line.substring(3, line.indexOf(','))));
				if (actor != null) {
					actor.script = line.substring(line.indexOf(',') + 1);
				}
			} else if (line.startsWith("del ")) {
				// For an unknown id findActor returns null, and removing null from the list
				// changes nothing.
				actors.removeElement(findActor(Integer.parseInt(line.substring(4))));
			} else if (line.startsWith("dialog ")) {
				// The whole line, tag included, is passed to loadLines.
				MapCharacter.loadLines((String) item);
			} else if (line.startsWith("tips ")) {
				GameCanvas.instance.tips.removeAllElements();
				String[] tips = Logger.split(line.substring(5), "\u001f");
				for (int i = 0; i < tips.length; i++) {
					GameCanvas.instance.tips.addElement(tips[i]);
				}
			} else if (line.startsWith("killcycle ")) {
				killCycle = Integer.parseInt(line.substring(10));
			} else if (line.startsWith("cnt")) {
				GameCanvas.busy = false;
				GameCanvas.loadingState = -1;
			} else if (line.startsWith("combat")) {
				// 战斗开始，以当前地图为背景，其余战斗消息留给战斗场景
				messages.removeElementAt(index);
				BattleScene scene = new BattleScene();
				scene.background = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				// Drawn without actors, so the battle background shows terrain only.
				drawMap(scene.background.getGraphics(), false);
				GameCanvas.panel = scene;
				return -2;
			} else {
				index++;
				continue;
			}
			// Handled lines are removed without advancing index, because the next line has shifted
			// into this slot.
			messages.removeElementAt(index);
		}
		return 0;
	}

	/** "map 地图,x,y,遇怪几率,形象,名字"：载入推送的或缓存的地图，放置玩家 */
	private void loadMap(String[] fields) {
		byte[] data;
		// Pushed data is used only when its key matches this map; the pending copy is then
		// released through flushMapCache.
		if (fields[0].equals(GameCanvas.pendingMapKey) && GameCanvas.pendingMapData != null) {
			data = GameCanvas.pendingMapData;
			GameCanvas.flushMapCache();
		} else {
			data = GameCanvas.fetchCachedMap(fields[0]);
		}
		if (data != null) {
			// The first two bytes are width and height read as unsigned, so a map can be up to 255
			// by 255 tiles; the rest is four bytes per tile.
			mapWidth = data[0] & 255;
			mapHeight = data[1] & 255;
			tileData = new byte[data.length - 2];
			System.arraycopy(data, 2, tileData, 0, tileData.length);
		}
		// When no data is found the previous tiles stay, but actors and the player are still
		// reset.
		actors.removeAllElements();
		// Tile coordinates are doubled into units, and prev equals the target so the player
		// appears without walking; tile (3, 5) becomes (6, 10).
		player.x = player.prevX = Integer.parseInt(fields[1]) * 2;
		player.y = player.prevY = Integer.parseInt(fields[2]) * 2;
		encounterOdds = Integer.parseInt(fields[3]);
		player.name = fields[4];
		player.setOptions(fields[5], 0);
		lastEncounterFrame = GameCanvas.frameCount;
		moveMode = 0;
	}

	/** "npc 编号:x,y,形象,名字,对话" */
	private void placeActor(String line) {
		int colon = line.indexOf(':');
		int id = Integer.parseInt(line.substring(4, colon));
		String[] fields = Logger.split(line.substring(colon + 1), ",");
		MapCharacter actor = findActor(id);
		if (actor == null) {
			actor = new MapCharacter();
			actor.npcId = (short) id;
			actors.addElement(actor);
		}
		actor.x = actor.prevX = Integer.parseInt(fields[0]) * 2;
		actor.y = actor.prevY = Integer.parseInt(fields[1]) * 2;
		actor.name = fields[2];
		actor.setOptions(fields[3], 0);
		int comma = colon;
		// Skips the four commas after the colon (x, y, image, name), so what follows is the dialog
		// text, commas and all. For "npc 7:1,2,a,b,hi,there" pending becomes "hi,there"; a line
		// that ends at the fourth comma, or has fewer fields, gives null.
		for (int i = 0; i < 4 && comma >= 0; i++) {
			comma = line.indexOf(',', comma + 1);
		}
		actor.pending = comma < 0 || comma == line.length() - 1 ? null : line.substring(comma + 1);
	}

	private MapCharacter findActor(int id) {
		for (int i = 0; i < actors.size(); i++) {
			MapCharacter actor = (MapCharacter) actors.elementAt(i);
			if (actor.npcId == id) {
				return actor;
			}
		}
		return null;
	}

	/** 前往 (x, y) 一格的事件编号，超过 2000 的交给服务器 */
	public final int getTileEvent(int x, int y, int direction) {
		// Halving turns units into tiles; direction 1, 6, 2 or 5 moves one tile up, down, left or
		// right, and any other value reads the current tile.
		int tileX = x / 2;
		int tileY = y / 2;
		if (direction == 1) {
			tileY--;
		} else if (direction == 6) {
			tileY++;
		} else if (direction == 2) {
			tileX--;
		} else if (direction == 5) {
			tileX++;
		}
		if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
			return 0;
		}
		// Four bytes per tile; bytes 1 and 2 form the event number low byte first, so 0x34 and
		// 0x12 give 0x1234. A target outside the map gives 0.
		int index = (tileY * mapWidth + tileX) * 4;
		return (tileData[index + 1] & 255) + ((tileData[index + 2] & 255) << 8);
	}

	/** (x, y) 上有人物时与之对话并返回 true */
	public final boolean interactAt(int x, int y) {
		for (int i = 0; i < actors.size(); i++) {
			MapCharacter actor = (MapCharacter) actors.elementAt(i);
			if (actor.x == x && actor.y == y) {
				String message = actor.buildMessage();
				// A reply of "x" sends a request for this NPC to the server; any other non-null
				// text is queued as a local message.
				if ("x".equals(message)) {
					GameCanvas.sendCommand("~npc " + actor.npcId);
				} else if (message != null) {
					GameCanvas.messages.addElement(message);
				}
				return true;
			}
		}
		return false;
	}

	/** 方向键行走，按住时连续行走；确定键与面前的人物对话；左软键打开主菜单 */
	public final int handleKey(int key) {
		// -1000 is the per-frame repeat: if the key is no longer held the direction is cleared,
		// otherwise the walk goes on.
		if (key == -1000) {
			if (!GameCanvas.keyHeld) {
				heldDirection = 0;
			}
			step(heldDirection);
			return key;
		}
		int action = GameCanvas.instance.getGameAction(key);
		heldDirection = 0;
		if (key == -6) {
			GameCanvas.sendCommand("\u001c0st");
		} else if (action == Canvas.FIRE && tileData != null) {
			// The low bit of facing is the walking frame, so it is masked off. Facing 4 and 6 look
			// left and right, 2 up and 0 down, and the tile in front is two units away.
			int facing = player.facing & ~1;
			interactAt(player.x + (facing == 4 ? -2 : facing == 6 ? 2 : 0),
					player.y + (facing == 2 ? -2 : facing == 0 ? 2 : 0));
		} else if (action == Canvas.UP) {
			heldDirection = 1;
		} else if (action == Canvas.DOWN) {
			heldDirection = 6;
		} else if (action == Canvas.LEFT) {
			heldDirection = 2;
		} else if (action == Canvas.RIGHT) {
			heldDirection = 5;
		}
		step(heldDirection);
		return -1000;
	}

	private void step(int direction) {
		// No new step while a move is still animating, while a battle request is pending (moveMode
		// -1) or while the canvas is busy.
		if (direction != 0 && tileData != null && moveMode >= 0 && player.prevX == player.x
				&& player.prevY == player.y && !GameCanvas.busy) {
			player.move(direction, this, true, true);
		}
	}

	public final void draw(Graphics g) {
		drawMap(g, true);
		GameCanvas.drawSoftKeys(g, "菜单", null, false);
	}

	/** 画地形和人物（战斗背景只画地形），视野跟随玩家 */
	private void drawMap(Graphics g, boolean withActors) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (tileData == null) {
			return;
		}
		animate(player);
		// Centers the view on the player's drawn position in pixels (units times TILE/2, plus half
		// a tile), and clampView keeps it inside the map.
		int left = clampView(player.prevX * TILE / 2 + TILE / 2 - GameCanvas.screenWidth / 2,
				mapWidth * TILE - GameCanvas.screenWidth);
		int top = clampView(player.prevY * TILE / 2 + TILE / 2 - GameCanvas.screenHeight / 2,
				mapHeight * TILE - GameCanvas.screenHeight);
		for (int i = 0; i < mapWidth * mapHeight; i++) {
			int x = (i % mapWidth) * TILE - left;
			int y = (i / mapWidth) * TILE - top;
			int color = COLORS[(tileData[i * 4] & 255) % COLORS.length];
			// Tiles whose low four flag bits are zero are dark grey, tiles with an event number
			// are purple, and the rest take their terrain color.
			if ((tileData[i * 4 + 3] & 15) == 0) {
				color = 0x303030;
			} else if ((tileData[i * 4 + 1] | tileData[i * 4 + 2]) != 0) {
				color = 0x8040C0;
			}
			g.setColor(color);
			g.fillRect(x, y, TILE, TILE);
		}
		for (int i = 0; withActors && i < actors.size(); i++) {
			MapCharacter actor = (MapCharacter) actors.elementAt(i);
			actor.update(this);
			animate(actor);
			drawActor(g, actor, left, top);
		}
		if (withActors) {
			drawActor(g, player, left, top);
		}
	}

	private static int clampView(int view, int limit) {
		// A map smaller than the screen gives a negative limit, and half of it centers the map:
		// map 200 px, screen 240 gives limit -40 and view -20, so drawing starts 20 px in.
		if (limit < 0) {
			return limit / 2;
		}
		return view < 0 ? 0 : view > limit ? limit : view;
	}

	/** 每帧向目标走一个单位，行走时交替迈步的帧 */
	private void animate(MapCharacter actor) {
		if (actor.prevX != actor.x || actor.prevY != actor.y) {
			actor.prevX += actor.x > actor.prevX ? 1 : actor.x < actor.prevX ? -1 : 0;
			actor.prevY += actor.y > actor.prevY ? 1 : actor.y < actor.prevY ? -1 : 0;
			actor.facing = (byte) ((actor.facing & ~1) | (GameCanvas.frameCount & 1));
		} else if (actor == player) {
			player.update(this);
		}
	}

	private static void drawActor(Graphics g, MapCharacter actor, int left, int top) {
		// The anchor is the tile's horizontal center and bottom edge; the name goes above the
		// glyph, or one tile up when no glyph loads.
		int x = actor.prevX * TILE / 2 - left + TILE / 2;
		int y = actor.prevY * TILE / 2 - top + TILE;
		Glyph glyph = MapCharacter.loadGlyph(actor.name);
		int height = TILE;
		if (glyph != null) {
			glyph.drawWithState(g, actor, x - 8, y, GameCanvas.frameCount);
			height = glyph.height;
		}
		GameCanvas.drawColoredText(g, x - actor.optionWidths[0] / 2, y - height - GameCanvas.fontHeight,
				actor.options[0], actor.optionColors[0], Graphics.TOP | Graphics.LEFT);
	}
}
