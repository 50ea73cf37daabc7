/*
 * Holds one map character's grid position, facing, move script and dialog options, along with the
 * static caches that every character shares. Positions are in half-tile units, two per tile.
 * update runs one script step while the character stands still, and move checks the map's tile
 * flags before taking a two-unit step; when sendCommands is true it also sends step, portal and
 * encounter commands. loadGlyph looks in the cache, then GameCanvas.loadChunk, then the recentData
 * pairs that cacheBytes fills, and otherwise queues one request. buildMessage combines name,
 * options and either talkLines (from loadLines) or pending into a message string.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class MapCharacter {
	public String name;

	public String label;

	public int tileX;

	public int tileY;

	public short glyphWidth;

	public int x;

	public int y;

	public int direction;

	public boolean flag = false;

	/**
	 * Position before the last step. update treats the character as still while prevX and prevY
	 * equal x and y.
	 */
	public int prevX;

	public int prevY;

	/**
	 * Shared by all characters: resolved Glyphs keyed by name, filled by loadGlyph and never
	 * evicted here.
	 */
	public static Hashtable cache = new Hashtable();

	public String script;

	/**
	 * Set to 0, 2, 4 or 6 by script letters and turns; update lowers an odd value by one when
	 * idle.
	 */
	public byte facing;

	public int[] optionWidths;

	public short npcId;

	public short glyphHeight;

	public String options[];

	/**
	 * Flat pairs: a key at each even index and its bytes at the next index, with the newest pair
	 * at the end.
	 */
	private static Vector recentData = null;

	private int lastDirection;

	public boolean visible;

	/**
	 * Null for small talk; otherwise a raw message, "x", or the menu codes that buildMessage
	 * reads.
	 */
	public String pending;

	public byte mode;

	public byte stepCount;

	public byte phase;

	public byte side;

	public int hp;

	public int mp;

	/**
	 * Filled by loadLines; buildMessage picks one line by frame count.
	 */
	private static Vector talkLines = null;

	public boolean blocked;

	public boolean hidden;

	public boolean locked;

	/**
	 * RGB value per option, parsed from hex by setOptions, or 0xffffff when none is given.
	 */
	public int[] optionColors;

	public static Glyph loadGlyph(String key) {
		Glyph existing = (Glyph) cache.get(key);
		if (existing != null) {
			return existing;
		}
		// A glyph from loadChunk is cached so the next call stops at the Hashtable.
		Glyph cached = GameCanvas.loadChunk(key);
		if (cached != null) {
			cache.put(key, cached);
			return cached;
		}

		byte bytes[] = null;
		if (recentData != null) {
			// Scans the pairs newest first. A hit is moved to the end, so cacheBytes evicts it
			// last.
			for (int i = recentData.size() - 2; i >= 0; i -= 2) {
				if (key.equals(recentData.elementAt(i))) {
					bytes = (byte[]) recentData.elementAt(i + 1);
					// Move recently used entries to the end of the vector.
					String name = (String) recentData.elementAt(i);
					recentData.removeElementAt(i + 1);
					recentData.removeElementAt(i);
					recentData.addElement(name);
					recentData.addElement(bytes);
					break;
				}
			}
		}
		if (bytes == null) {
			if (key.equals(missingName)) {
				// already requested, wait for it
				return null;
			}
			// Only one request is outstanding at a time. While missingName holds another key,
			// nothing is queued and null is returned, so the caller must try again later.
			if (missingName == null) {
				missingName = key;
				GameCanvas.commands.addElement("#ch 60 "+key);
				return null;
			}
			return null;
		}
		Glyph glyph = new Glyph(bytes, key);
		cache.put(key, glyph);
		return glyph;
	}

	/**
	 * Returns 0 only when there is no script and the character is still, otherwise 2. One script
	 * character is used per call, and only while the character is still: a to d turn in place, 5
	 * to 8 step two units checking only the map edges, and 1 to 4 go through move.
	 */
	public final int update(GameMap map) {
		if (script == null || script.length() <= 0) {
			if (prevX == x && prevY == y) {
				if (facing % 2 == 1)
					facing--;
				return 0;
			}
			return 2;
		}

		if (prevX == x && prevY == y) {
			char firstAction = script.charAt(0);
			if (firstAction >= 'a' && firstAction <= 'd') {
				if (firstAction == 'a')
					facing = 2;
				else if (firstAction == 'b')
					facing = 0;
				else if (firstAction == 'c')
					facing = 4;
				else
					facing = 6;
			} else if (firstAction >= '5' && firstAction <= '8') {
				// Example: '7' gives 7 % 4 = 3, which is direction 2, so x drops by 2 if tileX >
				// 0.
				int direction = keyToDirection(firstAction - '0');
				lastDirection = direction;
				this.direction = direction;
				prevX = x;
				prevY = y;
				tileX = (byte) (prevX / 2);
				tileY = (byte) (prevY / 2);
				if (direction == 2) {
					if (tileX > 0)
						x -= 2;
				} else if (direction == 5) {
					if (tileX < map.mapWidth - 1)
						x += 2;
				} else if (direction == 1) {
					if (tileY > 0)
						y -= 2;
				} else if (direction == 6) {
					if (tileY < map.mapHeight - 1)
						y += 2;
				}
			} else if (firstAction >= '1' && firstAction <= '4') {
				int direction = keyToDirection(firstAction - '0');
				// Keys 1 to 4 go through move() with sendCommands false, so they send nothing and
				// never trigger tile events.
				move(direction, map, false, true);
			}

			script = script.substring(1);
		}
		return 2;
	}

	public static void cacheBytes(String key, byte[] bytes) {
		if (recentData == null) {
			recentData = new Vector();
		}
		// keep only the most recent entries
		if (recentData.size() > 20) {
			// Remove oldest entry (key, bytes).
			recentData.removeElementAt(1);
			recentData.removeElementAt(0);
		}
		// Eviction happens before the add, so the vector holds at most 22 elements, or 11 pairs.
		// An existing key keeps its place and only gets new bytes.
		boolean exists = false;
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < recentData.size(); i += 2) {
			String name = (String) recentData.elementAt(i);
			if (name.equals(key)) {
				exists = true;
				recentData.setElementAt(bytes, i + 1);
			}
			names.append(name);
			names.append(",");
		}
		// Each existing name ends with a comma and the new key has none. Example: existing a and b
		// plus new c send "#chs a,b,c"; an existing key leaves a trailing comma.
		if (!exists) {
			recentData.addElement(key);
			recentData.addElement(bytes);
			names.append(key);
		}
		// tell server which entries we have cached
		GameCanvas.sendCommand("#chs "+names.toString());
	}

	/**
	 * sendCommands sends turn, step and encounter commands. When the direction changes, the call
	 * only turns the character, unless both sendCommands and changed are true.
	 */
	public final void move(int direction, GameMap map, boolean sendCommands, boolean changed) {
		// lastDirection gets the old direction so a turn can be detected; facing and the turn
		// command change only on a turn.
		lastDirection = this.direction;
		this.direction = direction;
		if (direction != lastDirection) {
			if (direction == 1)
				facing = 2;
			else if (direction == 6)
				facing = 0;
			else if (direction == 2)
				facing = 4;
			else if (direction == 5)
				facing = 6;
			if (sendCommands) {
				if (direction == 2)
					GameCanvas.sendCommand("#13");
				else if (direction == 5)
					GameCanvas.sendCommand("#16");
				else if (direction == 1)
					GameCanvas.sendCommand("#7");
				else if (direction == 6)
					GameCanvas.sendCommand("#10");
			}
			if (!changed || !sendCommands) {
				return;
			}
		}
		prevX = x;
		prevY = y;
		tileX = (byte) (prevX / 2);
		tileY = (byte) (prevY / 2);
		// Each tile has four bytes and only the fourth is read; neighbours lie 4 bytes to the left
		// or right and mapWidth*4 up or down. Example: mapWidth 10 and tile (3, 2) give
		// (2*10+3)*4+3 = 95, with the left neighbour at 91 and the upper at 55.
		int tileIndex = (tileY * map.mapWidth + tileX) * 4 + 3;
		if (sendCommands) {
			// An event number above 2000 sends "t l" with that number and ends the move without a
			// step. A number from 4000 to 19999 also clears the pending map and, when the scene
			// has no messages, shows a tip chosen by frameCount modulo the tip count.
			int portalIndex = map.getTileEvent(prevX, prevY, direction);
			if (portalIndex > 2000) {
				GameCanvas.busy = true;
				GameCanvas.sendCommand("t l " + portalIndex);
				GameCanvas.loadingState = 1;

				if (portalIndex >= 4000 && portalIndex < 20000) {
					GameCanvas.pendingMapData = null;
					GameCanvas.pendingMapKey = null;
					int itemCount = GameCanvas.instance.tips.size();
					if (itemCount > 0) {
						if (GameCanvas.sceneView.messages.size() == 0) {
							String item = (String) GameCanvas.instance.tips
									.elementAt(GameCanvas.frameCount % itemCount);
							TextLayout tip = new TextLayout();
							tip.layoutText(item, 0, 1000, '9', '9');
							GameCanvas.sceneView.textLayout = tip;
							GameCanvas.sceneView.textY = 0;
							GameCanvas.sceneView.textX = -tip.lineHeight;
							GameCanvas.sceneView.textOffset = 0;
						}
					}
				}
				return;
			}
		}
		String scrollCmd = null;
		if (direction == 2) {
			if (tileX == 0)
				return;
			// With sendCommands, an interaction at the target spot ends the move before any step.
			if (sendCommands && map.interactAt(prevX - 2, prevY))
				return;
			// For the straight step the neighbour's bit is checked: bit 4 to the left, 2 to the
			// right, 8 above, 1 below. When the bit is set, the two-unit step is taken.
			boolean blocked = (map.tileData[tileIndex - 4] & 4) > 0; // left-edge
			if (blocked) {
				x -= 2;
				scrollCmd = "#3";
			}
			// With no straight step, bit 16 on the current tile plus the upper neighbour's bit 8
			// slides up; failing that, bit 32 plus the lower neighbour's bit 1 slides down.
			// Vertical moves use the same pattern with left and right. Each test needs scrollCmd
			// null, so at most one step is taken.
			if (scrollCmd == null && (map.tileData[tileIndex] & 16) > 0 && tileY > 0
					&& (map.tileData[tileIndex - map.mapWidth * 4] & 8) > 0) {
				// Shift to upper-left.
				y -= 2;
				scrollCmd = "#11";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 32) > 0 && tileY < map.mapHeight - 1
					&& (map.tileData[tileIndex + map.mapWidth * 4] & 1) > 0) {
				// Shift to lower-left.
				y += 2;
				scrollCmd = "#12";
			}
		} else if (direction == 5) {
			if (tileX == map.mapWidth - 1)
				return;
			if (sendCommands && map.interactAt(prevX + 2, prevY))
				return;
			boolean blocked = (map.tileData[tileIndex + 4] & 2) > 0;
			if (blocked) {
				x += 2;
				scrollCmd = "#4";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 16) > 0 && tileY > 0
					&& (map.tileData[tileIndex - map.mapWidth * 4] & 8) > 0) {
				// up-right
				y -= 2;
				scrollCmd = "#14";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 32) > 0 && tileY < map.mapHeight - 1
					&& (map.tileData[tileIndex + map.mapWidth * 4] & 1) > 0) {
				// down-right
				y += 2;
				scrollCmd = "#15";
			}
		} else if (direction == 1) {
			if (tileY == 0)
				return;
			if (sendCommands && map.interactAt(prevX, prevY - 2))
				return;
			boolean blocked = (map.tileData[tileIndex - map.mapWidth * 4] & 8) > 0; // top-edge
			if (blocked) {
				y -= 2;
				scrollCmd = "#1";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 16) > 0 && tileX > 0
					&& (map.tileData[tileIndex - 4] & 4) > 0) {
				// left-up
				x -= 2;
				scrollCmd = "#5";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 32) > 0 && tileX < map.mapWidth - 1
					&& (map.tileData[tileIndex + 4] & 2) > 0) {
				// right-up
				x += 2;
				scrollCmd = "#6";
			}
		} else if (direction == 6) {
			if (tileY == map.mapHeight - 1)
				return;
			if (sendCommands && map.interactAt(prevX, prevY + 2))
				return;
			boolean blocked = (map.tileData[tileIndex + map.mapWidth * 4] & 1) > 0;
			if (blocked) {
				y += 2;
				scrollCmd = "#2";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 16) > 0 && tileX > 0
					&& (map.tileData[tileIndex - 4] & 4) > 0) {
				// left-down
				x -= 2;
				scrollCmd = "#8";
			}
			if (scrollCmd == null && (map.tileData[tileIndex] & 32) > 0 && tileX < map.mapWidth - 1
					&& (map.tileData[tileIndex + 4] & 2) > 0) {
				// right down
				x += 2;
				scrollCmd = "#9";
			}
		}
		// The step command is sent only when a step was taken, but the encounter roll runs on
		// every move that gets this far, even without a step.
		if (sendCommands) {
			if (scrollCmd != null) {
				GameCanvas.sendCommand(scrollCmd);
			}
			if (map.encounterOdds > 0) {
				if (GameCanvas.frameCount - map.lastEncounterFrame > map.killCycle) {
					// nextInt() can be negative, but the remainder is 0 for about one value in
					// encounterOdds. The roll only happens after killCycle frames since the last kill.
					if (GameCanvas.random.nextInt() % map.encounterOdds == 0) {
						map.lastEncounterFrame = GameCanvas.frameCount;
						GameCanvas.sendCommand("kill");
						GameCanvas.loadingState = 1;
						map.moveMode = -1;
					}
				}
			}
		}
		return;
	}

	/**
	 * Maps keys by remainder mod 4: 1 and 5 give 1, 2 and 6 give 6, 3 and 7 give 2, 4 and 8 give
	 * 5.
	 */
	private static int keyToDirection(int button) {
		if (button % 4 == 1)
			return 1;
		else if (button % 4 == 2)
			return 6;
		else if (button % 4 == 3)
			return 2;
		else
			return 5;
	}

	/**
	 * Key of the glyph that loadGlyph has requested; while it is set, other missing keys queue no
	 * request.
	 */
	public static String missingName;
	/**
	 * With no pending, builds small talk: the tag up to the first '>' of a talk line, then "{."
	 * name "}", options[0], char 26 and the rest of the line. With no '>' the tag is empty. With
	 * pending, a "<pmg" start is returned as is and an x start gives "x"; anything else becomes a
	 * menu.
	 */
	public final String buildMessage() {
		if (pending == null) {
			String reply;
			if (talkLines == null)
				reply = "<pmg>我正在思考问题，你去找别人吧。";
			else if (talkLines.size() == 0)
				reply = "<pmg>我正在思考问题，你去找别人吧。";
			else
				reply = (String) talkLines.elementAt(GameCanvas.frameCount % talkLines.size());
			int split = reply.indexOf(">") + 1;
			StringBuffer mb = new StringBuffer();
			mb.append(reply.substring(0, split));
			mb.append("{.");
			mb.append(name);
			mb.append("}");
			mb.append(options[0]);
			mb.append((char) 26);
			mb.append(reply.substring(split));
			return mb.toString();
		}

		if (pending.startsWith("<pmg"))
			return pending;

		if (pending.startsWith("x"))
			return "x";

		StringBuffer mb = new StringBuffer();
		mb.append("<menu(g:a)>{.");
		mb.append(name);
		mb.append("}");
		mb.append(options[0]);
		int bar = pending.indexOf(";");
		if (bar < 0)
			bar = pending.length();
		// Each character before ';' must be a to r, since it indexes optionTexts. Any other
		// character makes the whole result null.
		for (int i = 0; i < bar; ++i) {
			char c = pending.charAt(i);
			if (c < 'a' || c >= 's')
				return null;
			mb.append("|[npc ");
			mb.append(npcId);
			mb.append(" ");
			mb.append(c);
			mb.append("]");
			mb.append(GameCanvas.optionTexts[c - 'a']);
		}
		// After ';', each "[param]label" segment, with ";[" between segments, adds "|[npc id
		// param]label", or "|[~npc" when param starts with '~'. Example: "a;[x1]Go;[~y]Run" with
		// npcId 7 gives option a, then "|[npc 7 x1]Go" and "|[~npc 7 y]Run"; the last indexOf
		// returns -1 and ends the loop.
		if (bar < pending.length()) {
			while (bar >= 0) {
				int p = pending.indexOf("[", bar);
				int q = pending.indexOf("]", bar);
				do {
					bar = pending.indexOf(";", bar + 1);
				} while (!pending.startsWith(";[", bar) && bar > 0);
				String para = pending.substring(p + 1, q);
				if (para.charAt(0) == '~') {
					mb.append("|[~npc ");
					para = para.substring(1);
				} else {
					mb.append("|[npc ");
				}
				mb.append(npcId);
				mb.append(" ");
				mb.append(para);
				mb.append("]");
				if (bar > 0)
					mb.append(pending.substring(q + 1, bar));
				else
					mb.append(pending.substring(q + 1));
			}
		}
		return mb.toString();
	}

	/**
	 * Splits sep on char 29 into up to num options. A char 30 inside a token separates the text
	 * from a hex colour, so "Go", char 30, "ff0000" gives the text Go with colour 0xff0000. Slots
	 * with no token stay null and 0.
	 */
	public final void setOptions(String sep, int cfgNum) {
		int num = 3;
		if (cfgNum >= 1000)
			num = 1;

		options = new String[num];
		optionColors = new int[num];
		optionWidths = new int[num];

		int index = 0;
		GameCanvas.instance.setTokenSource(sep, 0, ((char) 29) + "");
		while (true) {
			sep = GameCanvas.instance.nextToken();
			if (sep == null)
				break;

			options[index] = sep;
			int colorIndex = sep.indexOf(((char) 30) + "");
			if (colorIndex > 0) {
				options[index] = sep.substring(0, colorIndex);
				optionColors[index] = Integer.parseInt(sep.substring(colorIndex + 1), 16);
			} else {
				optionColors[index] = 0xffffff;
			}
			optionWidths[index] = GameCanvas.font.stringWidth(options[index]);
			index++;
			// The loop stops when the arrays are full: three slots, or one for cfgNum 1000 and above.
			if (index >= num)
				break;
		}
	}

	/**
	 * Replaces talkLines with the tokens of str split on char 31, reading from index 10.
	 */
	public static void loadLines(String str) {
		if (talkLines == null) {
			talkLines = new Vector();
		}
		talkLines.removeAllElements();
		GameCanvas.instance.setTokenSource(str, 10, "" + ((char) 31));
		while ((str = GameCanvas.instance.nextToken()) != null) {
			talkLines.addElement(str);
		}
	}

}
