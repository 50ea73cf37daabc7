/*
 * Decodes a packed binary map into node, edge and label arrays, fits the nodes onto a grid and
 * draws them with a blinking cursor moved by the keypad. parseMap must run first: it fills the
 * arrays, picks the starting cursor, computes the layout and puts this screen into
 * GameCanvas.sceneView.screens in place of any earlier map screen. handleKey moves the cursor,
 * toggles between the fitted map view and a fixed-scale room view, opens the map menu or removes
 * the screen. handleCommand forwards map commands with mapName and the selected node id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图显示屏幕
 */
public final class MapScreen implements Screen2 {
	/**
	 * Not set by parseMap; appended to every forwarded map command.
	 */
	public String mapName; // 地图名
	public byte[] rawData; // 原始地图数据
	private String title; // map title
	private int count; // 节点数
	/**
	 * Node j starts at j * 6; x and y are single nibbles, so each lies in 0 to 15, and the id is
	 * little-endian over bytes 4 and 5.
	 */
	private byte[] nodes; // 每个节点包括六个字节：X，Y坐标，标志位，状态，地点ID（两字节）
	/**
	 * Four bytes per edge: x1, y1, x2, y2 in grid coordinates, unpacked from two data bytes.
	 */
	private byte[] edges; // 连线
	/**
	 * One place name per node, at the same index as in nodes.
	 */
	private String[] labels;
	/**
	 * Strip of 16-pixel-wide markers shared by all instances and loaded once; drawMarker picks one
	 * by type.
	 */
	private static Image icon;
	private Menu menu;

	// 画图 display info
	private int defaultScale;
	/**
	 * Bounding box of the node grid coordinates, set by computeLayout.
	 */
	private int minX, maxX, minY, maxY;
	/**
	 * Pixel position of grid cell (minX, minY); draw shifts these in room view.
	 */
	private int offsetX, offsetY;
	/** 单元格尺寸 */
	private int cellSize;
	/**
	 * Used as the room-view scroll step: 18 pixels when the map spans more than 10 cells either
	 * way, else 12.
	 */
	private int fontSize;
	/**
	 * True for the fitted whole-map view; false for room view, where labels are drawn and the view
	 * scrolls.
	 */
	private boolean mapMode;
	private int viewHeight;
	/**
	 * Node fill colour, indexed by the node's state nibble.
	 */
	private int[] colors = { 0xffffff, 0x00ffff, 0x00ff00, 0xff0000, 0xffff00, 0xc0c0c0, 0xff00ff };
	private int cursor; // 标记当前节点
	/**
	 * -1 when no node matches exitId.
	 */
	private int exitIndex; // 标记节点
	private int specialIndex; // 特殊标记节点

	public MapScreen() {
		super();
	}

	/**
	 * Data layout: byte 2 node count, byte 3 edge count, a zero-terminated UTF-8 title, then per
	 * node four bytes and a zero-terminated UTF-8 label, then two bytes per edge. An exitId or
	 * specialId of 0xffff matches nothing. Returns false if decoding throws, e.g. when data is
	 * shorter than the counts demand, and the screen is then not registered.
	 */
	public final boolean parseMap(byte[] data, int exitId, int specialId) {
		viewHeight = GameCanvas.screenHeight - GameCanvas.fontHeight - 22;
		fontSize = 12;
		defaultScale = GameCanvas.fontHeight * 8 / 3;
		// Masking reads the counts as 0 to 255 rather than as negative bytes.
		count = data[2] & 0xff;
		int eCount = data[3] & 0xff;
		nodes = new byte[count * 6];
		edges = new byte[eCount << 2];
		labels = new String[count];
		try {
			int offset = 4; // 跳过前四个字节的头部
			// The title runs to the first zero byte; with no zero byte, title is not assigned and
			// offset stays 4.
			for (int i = 4; i < data.length; i++) {
				if (data[i] != 0) {
					continue;
				}
				byte[] rawTitle = new byte[i - 4];
				System.arraycopy(data, 4, rawTitle, 0, rawTitle.length);
				title = new String(rawTitle, "UTF-8"); // 地图标题
				offset = i + 1;
				break;
			}
			exitIndex = specialIndex = -1;
			for (int j = 0; j < count; j++) {
				// Low nibble is x, high nibble is y: 0x35 gives x 5, y 3.
				nodes[j * 6] = (byte) (data[offset] & 0xf); // 地点x坐标
				nodes[j * 6 + 1] = (byte) ((data[offset] >> 4) & 0xf); // 地点y坐标
				// The second byte holds flags in its high nibble and state in its low nibble.
				nodes[j * 6 + 2] = (byte) ((data[offset + 1] >> 4) & 0xf); // 标志位
				// The last node that has flag 2 or matches specialId wins.
				if ((nodes[j * 6 + 2] & 2) > 0) {
					specialIndex = j; // 带标志2的节点为特殊点，高亮显示
				}
				nodes[j * 6 + 3] = (byte) (data[offset + 1] & 0xf); // 状态，5为尚未探索
				nodes[j * 6 + 4] = data[offset + 2]; // 地点节点id
				nodes[j * 6 + 5] = data[offset + 3];
				offset += 4;
				// Label runs to the next zero byte; with none, the label stays null and offset
				// does not move.
				for (int k = offset; k < data.length; k++) {
					if (data[k] != 0) {
						continue;
					}
					byte[] rawLabel = new byte[k - offset];
					System.arraycopy(data, offset, rawLabel, 0, rawLabel.length);
					labels[j] = new String(rawLabel, "UTF-8"); // 地点名
					offset = k + 1;
					break;
				}
				// Little-endian: bytes 0x34 then 0x12 give id 0x1234.
				int id = (nodes[j * 6 + 4] & 0xff) + ((nodes[j * 6 + 5] & 0xff) << 8);
				if (id == exitId && exitId != 0xffff) {
					exitIndex = j;
				}
				if (id == specialId && specialId != 0xffff) {
					specialIndex = j; // 高亮显示
				}
			}
			// Each edge byte packs one endpoint, x in the low nibble and y in the high nibble.
			for (int i = 0; i < eCount; i++) {
				edges[i << 2] = (byte) (data[offset + (i << 1)] & 0xf);
				edges[(i << 2) + 1] = (byte) ((data[offset + (i << 1)] >> 4) & 0xf);
				edges[(i << 2) + 2] = (byte) (data[offset + (i << 1) + 1] & 0xf);
				edges[(i << 2) + 3] = (byte) ((data[offset + (i << 1) + 1] >> 4) & 0xf);
			}
			// The cursor starts on the special node, else the exit node, else keeps its value (0
			// on a new screen).
			if (specialIndex != -1) {
				cursor = specialIndex;
			} else if (exitIndex != -1) {
				cursor = exitIndex;
			}
			// Fits the grid; a cell under 5 pixels switches to room view instead.
			computeLayout();
			if (icon == null) {
				icon = GameCanvas.loadEncryptedImage("mp"); // 加载地图弹出窗口地图图标
			}
			// Only one map screen is kept in the screen list at a time.
			if (GameCanvas.sceneView.mapScreen != null) {
				GameCanvas.sceneView.screens.removeElement(GameCanvas.sceneView.mapScreen);
			}
			GameCanvas.sceneView.mapScreen = this;
			GameCanvas.sceneView.screens.addElement(this);
			GameCanvas.loadingState = -1;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Key -1000 is returned unchanged; every other key is consumed and yields -1000. Keys do
	 * nothing while menu is set, until handleCommand clears it.
	 */
	public final int handleKey(int key) {
		if (key == -1000) {
			return -1000;
		}
		if (menu == null) {
			int action = GameCanvas.instance.getGameAction(key);
			// Left and right step through nodes in array order, wrapping at both ends.
			if (action == Canvas.LEFT) {
				cursor--;
				if (cursor < 0) {
					cursor = count - 1;
				}
			} else if (action == Canvas.RIGHT) {
				cursor++;
				if (cursor > count - 1) {
					cursor = 0;
				}
			} else if (action == Canvas.UP) {
				moveCursor(true);
			} else if (action == Canvas.DOWN) {
				moveCursor(false);
			} else if (key == '*') {
				toggleMode();
			} else if (action == Canvas.FIRE || key == -6) {
				if (menu != null) {
					GameCanvas.sceneView.screens.removeElement(menu);
				}
				menu = GameCanvas.sceneView.openMenu(GameCanvas.sceneView.mapMenu, true);
			} else if (key == -7) { // exit map
				if (menu != null) {
					GameCanvas.sceneView.screens.removeElement(menu);
				}
				GameCanvas.sceneView.screens.removeElement(this);
				GameCanvas.sceneView.mapScreen = null;
			}
		}
		return -1000;
	}

	/**
	 * Removes each message that handleCommand reports as handled (non-zero) and stops early on a
	 * negative result; array messages are skipped and left in place. handleCommand returns 1 for
	 * every string, so all strings are removed.
	 */
	public final byte handleMessages(Vector messages) {
		int i = 0;
		while (i < messages.size()) { // 遍历所有消息
			byte result = 0;
			Object msgObj = messages.elementAt(i);
			if (msgObj.getClass().isArray() == false) {
				String msg = (String) msgObj;
				result = handleCommand(msg);
			}
			if (result == 0) {
				i++;
				continue;
			}
			if (messages.size() > i) {
				messages.removeElementAt(i);
			}
			if (result < 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * For the node under the cursor, forwards "map ..." commands not ending in " ?" as "~msg
	 * mapName id", e.g. "map move", "town", 258 gives "~map move town 258". "map move" to a node
	 * in state 5 queues a notice instead. Every call clears menu and returns 1.
	 */
	public final byte handleCommand(String msg) {
		if (msg.startsWith("map move")) {
			if (nodes[cursor * 6 + 3] == 5) {
				GameCanvas.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			} else {
				int id = (nodes[cursor * 6 + 4] & 0xff) + ((nodes[cursor * 6 + 5] & 0xff) << 8);
				GameCanvas.sendCommand("~" + msg + " " + mapName + " " + id);
			}
		} else if (msg.startsWith("map ") && !msg.endsWith(" ?")) {
			int id = (nodes[cursor * 6 + 4] & 0xff) + ((nodes[cursor * 6 + 5] & 0xff) << 8);
			GameCanvas.sendCommand("~" + msg + " " + mapName + " " + id);
		}
		menu = null;
		return 1;
	}

	/**
	 * Entering map view refits the grid, which may turn map view straight back off if cells would
	 * be under 5 pixels.
	 */
	public final void toggleMode() { // toggle from map mode or room mode
		mapMode = !mapMode;
		if (mapMode) {
			computeLayout();
		} else {
			cellSize = defaultScale;
		}
	}

	/**
	 * Returns false and falls back to room view when a cell would be under 5 pixels. Example: a
	 * 176-pixel screen with x from 2 to 9 gives dx 8 and 22 pixels per column, then capped by
	 * viewHeight / dy and at 20.
	 */
	private boolean computeLayout() { // 计算显示布局
		// Start values lie outside the nibble range 0 to 15, so the first node sets both bounds.
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
		for (int i = 0; i < count; i++) { // 计算节点坐标范围
			if (minX > nodes[i * 6]) {
				minX = nodes[i * 6];
			}
			if (maxX < nodes[i * 6]) {
				maxX = nodes[i * 6];
			}
			if (minY > nodes[i * 6 + 1]) {
				minY = nodes[i * 6 + 1];
			}
			if (maxY < nodes[i * 6 + 1]) {
				maxY = nodes[i * 6 + 1];
			}
		}
		int dx = maxX - minX + 1; // 横向跨多少点
		int dy = maxY - minY + 1; // 纵向跨多少点
		if (dx > 10 || dy > 10) {
			fontSize = 18;
		} else {
			fontSize = 12;
		}
		cellSize = GameCanvas.screenWidth / dx;
		if (cellSize > viewHeight / dy) {
			cellSize = viewHeight / dy;
		}
		if (cellSize > 20) {
			cellSize = 20;
		}
		if (cellSize < 5) {
			mapMode = false;
			cellSize = defaultScale;
			return false;
		}
		// Centres the grid horizontally and within the area above the bottom text line.
		offsetX = (GameCanvas.screenWidth / 2) - (dx * cellSize) / 2;
		offsetY = (GameCanvas.screenHeight - GameCanvas.fontHeight) / 2 - (dy * cellSize) / 2;
		mapMode = true;
		return true;
	}

	/**
	 * Up or down jumps to the nearest node by squared grid distance on another row, searching only
	 * earlier array entries for up and later ones for down. Up from the top row wraps to the last
	 * node, down from the bottom row to node 0, and with no candidate the cursor goes to node 0.
	 */
	private void moveCursor(boolean up) {
		if (nodes[cursor * 6 + 1] == minY && up) {
			cursor = count - 1;
			return;
		}
		if (nodes[cursor * 6 + 1] == maxY && !up) {
			cursor = 0;
			return;
		}
		int[] distance = new int[count];
		for (int i = 0; i < count; i++) {
			distance[i] = (nodes[i * 6] - nodes[cursor * 6]) * (nodes[i * 6] - nodes[cursor * 6])
					+ (nodes[i * 6 + 1] - nodes[cursor * 6 + 1]) * (nodes[i * 6 + 1] - nodes[cursor * 6 + 1]);
		}
		int min = 10000;
		int minIndex = 0;
		int i = cursor;
		while (true) {
			i = i + (up ? -1 : 1);
			if (i < 0 || i >= count) {
				break;
			}
			// Strict comparison keeps the first of equally near nodes in search order.
			if (min > distance[i] && nodes[i * 6 + 1] != nodes[cursor * 6 + 1]) {
				minIndex = i;
				min = distance[i];
			}
		}
		cursor = minIndex;
	}

	/**
	 * Clips a 16 by 16 box at (x, y) and shifts the strip left by type * 16, so type 2 shows strip
	 * pixels 32 to 47; the clip is left set to that box.
	 */
	private static void drawMarker(Graphics g, int x, int y, int type) {
		g.setClip(x, y, 16, 16);
		g.drawImage(icon, x - (type << 4), y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g) {
		GameCanvas.fillTiledImage(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.fillTiledImage(g, "tou5", 176, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xffffff); // 连线为白色
		for (int i = 0; i < edges.length / 4; i++) { // 每条连线
			// Lines join points a third of a cell into each node square.
			int x1 = cellSize * (edges[i << 2] - minX) + cellSize / 3; // 线的起始结束点坐标
			int y1 = cellSize * (edges[(i << 2) + 1] - minY) + cellSize / 3;
			int x2 = cellSize * (edges[(i << 2) + 2] - minX) + cellSize / 3;
			int y2 = cellSize * (edges[(i << 2) + 3] - minY) + cellSize / 3;
			g.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
		}
		for (int i = 0; i < count; i++) {
			// Flag 4 overrides the state colour.
			if ((nodes[i * 6 + 2] & 4) > 0) {
				g.setColor(0xc0c0c0); // 带标志4的节点为灰色
			} else {
				g.setColor(colors[nodes[i * 6 + 3] & 0xf]);
			}
			int x = cellSize * (nodes[i * 6] - minX) + offsetX;
			int y = cellSize * (nodes[i * 6 + 1] - minY) + offsetY;
			g.fillRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4); // 节点方块为单元格的3/4
			g.setColor(0); // (节点)边框颜色
			g.drawRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4);
			if ((nodes[i * 6 + 2] & 1) > 0) {
				drawMarker(g, x + cellSize / 2, y + cellSize / 2, 1); // 带标志1的节点画图标1
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			if (!mapMode) {
				g.setColor(0); // 名字颜色
				// Labels of three or more characters go on two lines: the first two characters,
				// then the rest.
				if (labels[i].length() < 3) {
					g.drawString(labels[i], x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(labels[i].substring(0, 2), x, y, Graphics.TOP | Graphics.LEFT);
					y += GameCanvas.fontHeight;
					g.drawString(labels[i].substring(2), x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// 标记cursor节点的选框
		int x = cellSize * (nodes[cursor * 6] - minX) + offsetX;
		int y = cellSize * (nodes[cursor * 6 + 1] - minY) + offsetY;
		// The cursor frame shows on 3 of every 5 frames, so it blinks.
		if (GameCanvas.frameCount % 5 < 3) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xa0ffa0);
			g.drawRect(x - 2, y - 2, cellSize * 3 / 4 + 1 + 3, cellSize * 3 / 4 + 1 + 3);
			g.drawRect(x - 3, y - 3, cellSize * 3 / 4 + 1 + 5, cellSize * 3 / 4 + 1 + 5);
		}
		// Room view shifts by fontSize per draw until the cursor cell is inside the screen width
		// and the band between the title line and viewHeight.
		if (!mapMode) {
			if (x < 0) {
				offsetX += fontSize;
			} else if (x + cellSize > GameCanvas.screenWidth) {
				offsetX -= fontSize;
			}
			if (y < GameCanvas.fontHeight) {
				offsetY += fontSize;
			} else if (y + cellSize > GameCanvas.fontHeight + viewHeight) {
				offsetY -= fontSize;
			}
		}
		if (exitIndex >= 0) { // 画标记节点图标
			x = cellSize * (nodes[exitIndex * 6] - minX) + offsetX;
			y = cellSize * (nodes[exitIndex * 6 + 1] - minY) + offsetY;
			drawMarker(g, x + cellSize / 4 - 12, y + cellSize / 2, 0);
		}
		if (specialIndex >= 0) { // 画特殊标记节点图标
			x = cellSize * (nodes[specialIndex * 6] - minX) + offsetX;
			y = cellSize * (nodes[specialIndex * 6 + 1] - minY) + offsetY;
			drawMarker(g, x + cellSize / 2, y + cellSize / 2 - 8, 2);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		// A black copy one pixel down and right of the white text gives a shadow.
		g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT); // 画地图名
		g.setColor(0xffffff);
		g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT); // 画地图名
		if (mapMode) {
			// Map view shows the cursor node's label centred on the bottom line.
			int h = GameCanvas.screenHeight - GameCanvas.fontHeight - 2;
			g.setColor(0);
			// 居中
			g.drawString(labels[cursor], GameCanvas.screenWidth / 2 + 1, h + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(labels[cursor], GameCanvas.screenWidth / 2, h, Graphics.TOP | Graphics.HCENTER);
		}
		// Soft-key labels are drawn only while no menu is open.
		if (menu == null) {
			GameCanvas.drawSoftKeys(g, "选择", "退出", false);
		}
		drawMarker(g, GameCanvas.screenWidth - 24, 8, 4); // 在右上角画图标4
	}
}
