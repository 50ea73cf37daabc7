/*
 * Keeps the stack of server windows, the scrolling tip bar and the dice, and builds them from
 * tagged server lines. handleMessages passes each line to handleLine. A line it does not know
 * stays in the list for one pass and is dropped if it is still there on the next. Keys go to a
 * settled dice first, otherwise to the top window. draw paints the windows from a copy of the
 * stack, then the dice, then the tip bar, which takes one queued tip at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

/**
 * 场景视图：服务器的窗口（菜单、弹窗、表单、领航图）和顶部的滚动提示。
 * 窗口依次画出，最上层的窗口接收按键。
 */
public final class SceneView implements Screen2 {
	/** 显示中的窗口，最后一个在最上层 */
	public Vector screens = new Vector();

	/** 等待滚动显示的提示 */
	public Vector messages = new Vector();

	/** 正在滚动的提示 */
	public TextLayout textLayout;

	/** 提示条滑入的偏移，从负的行高到 0 */
	public int textX;

	/** 提示条的位置 */
	public int textY;

	/** 提示文字已左移的距离 */
	public int textOffset;

	/** 场景效果，开战时清空 */
	public Vector effects = new Vector();

	/** 有弹窗在显示 */
	public boolean busy;

	public int popupState;

	/** 私聊窗口状态 0 到 2 */
	public byte windowMode;

	/** false 时窗口不接收按键，直到下一个窗口打开 */
	public boolean active = true;

	/** 已收到会话密钥 */
	public boolean connected;

	/** 领航图 */
	public MapScreen mapScreen;

	/** 打开中的出售窗口 */
	public SellMenu sellMenu;

	/** 私聊记录，登录时送出其中最大的消息编号 */
	public PrivateChatManager chats = new PrivateChatManager();

	/** 领航图的菜单，命令以 "map " 开头交回领航图 */
	public String mapMenu = "<menu(s)(x:\u001bmap )(g:a)>领航图|[move]前往此地|[info]地点信息";

	/** 掷出的骰子 */
	public DiceRoller dice;

	/** 上一次未认识、留给面板的消息 */
	private Vector stale = new Vector();

	public final int handleKey(int key) {
		// The -1000 repeat tick is passed back untouched.
		if (key == -1000) {
			return key;
		}
		// While inactive every key is swallowed.
		if (!active) {
			return -1000;
		}
		if (dice != null) {
			// 骰子落定后，左右软键为它的两个选项
			if (dice.frame >= 24 && (key == -6 || key == -7)) {
				GameCanvas.sendCommand("~dice " + (key == -6 ? 0 : 1));
				dice = null;
			}
			return -1000;
		}
		// With no window open the key goes back to the caller unhandled.
		if (screens.isEmpty()) {
			return key;
		}
		return ((Screen2) screens.lastElement()).handleKey(key);
	}

	/**
	 * 处理认识的消息；不认识的留给面板一帧，第二次见到时丢弃。
	 * 不在地图上时的行走消息换上地图面板，这条及以后的消息都留给它。
	 */
	public final byte handleMessages(Vector lines) {
		// Collects the items not handled in this pass; it replaces stale at the end, so an unknown
		// item lasts at most one more pass.
		Vector unknown = new Vector();
		int i = 0;
		while (i < lines.size()) {
			Object item = lines.elementAt(i);
			if (item instanceof String) {
				String line = (String) item;
				// Stops at once: this line and every later one stay in the list for the new map
				// panel.
				if ((line.startsWith("<r>walk") || line.startsWith("<r>follow"))
						&& !(GameCanvas.panel instanceof GameMap)) {
					GameCanvas.panel = new GameMap();
					break;
				}
				if (line.startsWith("<cache>")) {
					// 缓存后显示其值
					int sep = line.indexOf(':');
					// The key lies between "<cache>" and the first ':', so "<cache>a:b" stores b
					// under a. The line is then replaced by its value and index is not advanced,
					// so the value is handled as a line of its own.
					GameCanvas.putSetting(line.substring(7, sep), line.substring(sep + 1));
					GameCanvas.saveSettings();
					GameCanvas.loadingState = -1;
					lines.setElementAt(line.substring(sep + 1), i);
					continue;
				}
				if (handleLine(line)) {
					lines.removeElementAt(i);
					continue;
				}
			}
			// An item already left unknown on the previous pass is dropped, matched by equals;
			// otherwise it is kept and remembered.
			if (stale.contains(item)) {
				lines.removeElementAt(i);
			} else {
				unknown.addElement(item);
				i++;
			}
		}
		stale = unknown;
		return 0;
	}

	private boolean handleLine(String line) {
		if (line.startsWith("<menu") || line.startsWith("<pmg")) {
			// A new window while inactive clears the old stack and turns keys back on.
			if (!active) {
				screens.removeAllElements();
				active = true;
			}
			// busy follows whether the newest window is a page (kind 2).
			busy = openMenu(line, true).kind == 2;
			GameCanvas.loadingState = -1;
		} else if (line.startsWith("<msg>")) {
			addMessage(line);
		} else if (line.startsWith("<title>")) {
			messages.addElement(line.substring(7));
		} else if (line.startsWith("<qmsg")) {
			updateForm(new Menu(7), line, true);
		} else if (line.startsWith("<input")) {
			new InputScreen().build(line);
		} else if (line.startsWith("<rule")) {
			if (line.startsWith("<rule1")) {
				GameCanvas.panel = new StartScreen();
			} else {
				GameCanvas.midlet.notifyDestroyed();
			}
		} else if (line.startsWith("<setting?")) {
			// 从网络菜单返回：设置不变
		} else if (line.startsWith("<setting")) {
			// The digit after "<setting" becomes the level; "<setting?" lines never get here,
			// because the branch above matches them first.
			GameCanvas.settingLevel = line.charAt(8) - '0';
			GameCanvas.putSetting("setting", line.substring(8, 9));
			GameCanvas.saveSettings();
		} else if (line.startsWith("<quitgame")) {
			GameCanvas.midlet.notifyDestroyed();
		} else if (line.startsWith("<im")) {
			chats.handleCommand(line);
		} else if (line.startsWith("<sell")) {
			sellMenu = new SellMenu();
			sellMenu.loadMenu(line);
		} else if (line.startsWith("sell") && sellMenu != null) {
			sellMenu.handleCommand(line);
		} else if (line.startsWith("map ") && mapScreen != null) {
			mapScreen.handleCommand(line);
		} else if (line.startsWith("<sn>")) {
			// 会话密钥 "<sn>计数:密钥"
			int sep = line.indexOf(':');
			// For "<sn>12:k" the counter becomes 12 and the key "k".
			GameCanvas.sessionCounter = Integer.parseInt(line.substring(4, sep));
			GameCanvas.sessionKey = line.substring(sep + 1);
			connected = true;
		} else if (line.startsWith("<ua>")) {
			NetworkTest.finish(line.substring(4));
		} else if (line.startsWith("<photo")) {
			openCamera();
		} else if (line.startsWith("<dice>")) {
			dice = new DiceRoller();
			dice.diceValue = Integer.parseInt(line.substring(6));
			// The dice starts 80 px left of the screen center, with speed 8.
			dice.posX = GameCanvas.screenWidth / 2 - 80;
			dice.speed = 8;
			GameCanvas.loadingState = -1;
		} else {
			return false;
		}
		return true;
	}

	/** 打开摄像头，取景放在拍照表单里 */
	private static void openCamera() {
		PhotoUploader uploader = new PhotoUploader();
		try {
			// Any failure while creating or showing the camera shows an error page instead; the
			// loading state is cleared either way.
			uploader.player = Manager.createPlayer("capture://video");
			uploader.player.realize();
			uploader.videoControl = (VideoControl) uploader.player.getControl("VideoControl");
			uploader.form = new Form("");
			uploader.form.append((Item) uploader.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			uploader.form.addCommand(new Command("拍照", Command.OK, 1));
			uploader.form.addCommand(new Command("返回", Command.BACK, 1));
			uploader.form.setCommandListener(uploader);
			uploader.player.start();
			GameCanvas.show(uploader.form);
		} catch (Exception e) {
			e.printStackTrace();
			GameCanvas.messages.addElement("<pmg>无法打开摄像头");
		}
		GameCanvas.loadingState = -1;
	}

	/**
	 * 由界面消息建立菜单：(x:前缀) (g:层级) (c:[命令]名称|...) (sel:选中) (s) (nonum) (bg) (i)，
	 * 之后是标题（\u001d 前为题头），菜单的每项为 |[命令]名称。show 为 true 时加入窗口列表。
	 */
	public final Menu openMenu(String line, boolean show) {
		// "<pmg" lines become pages (kind 2) whose whole text is body; "<menu" lines become menus
		// (kind 3, or 31 with nonum).
		Menu menu = new Menu(line.startsWith("<menu") ? 3 : 2);
		String body = readOptions(menu, line);
		if (menu.kind == 2) {
			addBody(menu, body);
		} else {
			int bar = body.indexOf('|');
			// Text before the first '|' is the header; headerCount counts its laid-out lines so
			// that selections index only the entries after it.
			addBody(menu, bar < 0 ? body : body.substring(0, bar));
			menu.headerCount = menu.items.size();
			int number = 0;
			while (bar >= 0) {
				int next = body.indexOf('|', bar + 1);
				String item = next < 0 ? body.substring(bar + 1) : body.substring(bar + 1, next);
				int close = item.indexOf(']');
				String label = item.substring(close + 1);
				// 一项一行，\u0018 之后的标志留在 formatted 里
				TextLayout layout = new TextLayout();
				// Entries are numbered from 1 unless nonum is set: "[use]Eat" shows as "1.Eat",
				// and "use" goes into the layout's title.
				layout.layoutText(menu.kind == 31 ? label : ++number + "." + label, 0, 1000, textColor(menu),
						textColor(menu));
				layout.title = item.substring(1, close);
				menu.items.addElement(layout);
				menu.contentHeight += layout.lineHeight;
				bar = next;
			}
			// A sel: value past the last entry falls back to the first.
			if (menu.selected >= menu.items.size() - menu.headerCount) {
				menu.selected = 0;
			}
		}
		// Height is capped 60 px short of the screen. Full-screen pages run from 10 px down to 30
		// px above the bottom, menus moved right by s sit on that bottom line, and the rest are
		// centered in the space above a 22 px band.
		int height = Math.min(menu.contentHeight, GameCanvas.screenHeight - 60);
		if (menu.mode == -1) {
			menu.top = 10;
			menu.bottom = GameCanvas.screenHeight - 30;
		} else if (menu.x > 10) {
			menu.bottom = GameCanvas.screenHeight - 30;
			menu.top = menu.bottom - height;
		} else {
			menu.top = (GameCanvas.screenHeight - 22 - height) / 2;
			menu.bottom = menu.top + height;
		}
		// Scrolling starts after the header lines.
		menu.firstVisible = menu.headerCount;
		if (show) {
			screens.addElement(menu);
		}
		if (menu.shortcut > 0) {
			// The raw line goes to pushScreen together with the g: character.
			GameCanvas.pushScreen(line, menu.shortcut);
		}
		return menu;
	}

	/**
	 * 把一条 &lt;qmsg 消息加到表单末尾并滚到最后，show 为 true 时显示表单
	 */
	public final void updateForm(Menu form, String line, boolean show) {
		String body = readOptions(form, line);
		addBody(form, body);
		form.top = 10;
		form.bottom = GameCanvas.screenHeight - 30;
		int height = 0;
		int first = form.items.size();
		// Walks back from the last item, adding heights until they exceed the visible span, so the
		// newest lines show. With a span of 200 and items 30 px high, the seventh item pushes the
		// total to 210, so first stops at size minus 6.
		while (first > form.headerCount) {
			height += ((TextLayout) form.items.elementAt(first - 1)).lineHeight;
			if (height > form.bottom - form.top) {
				break;
			}
			first--;
		}
		form.firstVisible = first;
		if (show && !screens.contains(form)) {
			screens.addElement(form);
		}
	}

	/** 读出选项，设好宽度和软键，返回 '>' 之后的正文 */
	private static String readOptions(Menu menu, String line) {
		int close = line.indexOf('>');
		menu.x = 10;
		menu.width = GameCanvas.screenWidth - 20;
		menu.scrollState = 1;
		if (menu.kind != 2 && menu.actions == null) {
			// Command and label pairs for the two soft keys: by default one empty command labeled
			// 确定 (no label for kind 7) and one labeled 返回.
			menu.actions = new String[] {"", menu.kind == 7 ? null : "确定", "", "返回"};
		}
		// Only parentheses before the first '>' are options, so parentheses in the body are left
		// alone.
		for (int p = line.indexOf('('); p >= 0 && p < close; p = line.indexOf('(', p + 1)) {
			int end = line.indexOf(')', p);
			String option = line.substring(p + 1, end);
			if (option.startsWith("x:")) {
				menu.prefix = option.substring(2);
			} else if (option.startsWith("g:")) {
				menu.shortcut = option.charAt(2);
			} else if (option.startsWith("c:")) {
				String[] keys = Logger.split(option.substring(2), "|");
				// Menus, and any c: list with more than two entries, keep the raw list in
				// subItems. Otherwise each "[cmd]label" fills one soft-key pair, and an entry
				// without ']' gives an empty command with no label.
				if (menu.kind == 3 || keys.length > 2) {
					menu.subItems = keys;
				} else {
					menu.actions = new String[4];
					for (int k = 0; k < keys.length; k++) {
						int bracket = keys[k].indexOf(']');
						menu.actions[k * 2] = bracket < 0 ? "" : keys[k].substring(1, bracket);
						menu.actions[k * 2 + 1] = bracket < 0 ? null : keys[k].substring(bracket + 1);
					}
				}
			} else if (option.startsWith("sel:")) {
				menu.selected = Integer.parseInt(option.substring(4));
			} else if (option.equals("i")) {
				menu.confirmOnly = true;
			} else if (option.equals("bg")) {
				menu.mode = -1;
			} else if (option.equals("nonum") && menu.kind == 3) {
				menu.kind = 31;
			} else if (option.equals("s")) {
				menu.x = GameCanvas.screenWidth / 3;
				menu.width = GameCanvas.screenWidth - menu.x - 10;
			}
			p = end;
		}
		return line.substring(close + 1);
	}

	/** 正文按宽度折行，\u001d 之前的部分为题头 */
	private static void addBody(Menu menu, String text) {
		int title = text.indexOf('\u001d');
		if (title > 0) {
			menu.addText(text.substring(0, title), '7', menu.width - 8);
		}
		text = text.substring(title + 1);
		if (text.length() > 0) {
			menu.addText(text, textColor(menu), menu.width - 8);
		}
	}

	/** 满屏背景上用白字，其余用深色字 */
	private static char textColor(Menu menu) {
		return menu.mode == -1 ? '9' : '0';
	}

	public final void draw(Graphics g) {
		Object[] shown;
		// Drawing works on a copy taken under the screens lock, so the loop below is not affected
		// if the vector changes while windows draw.
		synchronized (screens) {
			shown = new Object[screens.size()];
			screens.copyInto(shown);
		}
		for (int i = 0; i < shown.length; i++) {
			((Screen2) shown[i]).draw(g);
		}
		if (dice != null) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(dice.hangImage, GameCanvas.screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
			dice.draw(g);
			if (dice.frame >= 24) {
				GameCanvas.drawSoftKeys(g, dice.options[0], dice.options[1], false);
			}
		}
		if (textLayout == null && !messages.isEmpty()) {
			textLayout = new TextLayout();
			textLayout.layoutText((String) messages.elementAt(0), 0, 1000, '9', '9');
			messages.removeElementAt(0);
			textY = 0;
			// The bar starts one line height up and slides down 2 px per frame; the text starts at
			// the right edge and moves 4 px left each frame.
			textX = -textLayout.lineHeight;
			textOffset = 0;
		}
		if (textLayout != null) {
			// 提示条先滑入，再从右向左滚过
			if (textX < 0) {
				textX += 2;
			}
			g.setClip(0, textY + textX, GameCanvas.screenWidth, textLayout.lineHeight);
			g.setColor(0x501A00);
			g.fillRect(0, textY + textX, GameCanvas.screenWidth, textLayout.lineHeight);
			textLayout.drawText(g, 0xFFFFFF, GameCanvas.screenWidth - textOffset, textY + textX, false);
			textOffset += 4;
			// With a 240 px screen and 160 px of text the bar clears once textOffset passes 400,
			// which is after 101 frames.
			if (textOffset > GameCanvas.screenWidth + textLayout.usedWidth) {
				textLayout = null;
			}
		}
	}

	/** 立即打开窗口，或排入消息队列 */
	public final void addText(String line, boolean now) {
		if (now) {
			openMenu(line, true);
		} else {
			// Queued lines go through the canvas message list and are handled on a later pass.
			GameCanvas.messages.addElement(line);
		}
	}

	public final void addText(String line) {
		addText(line, false);
	}

	/** 加入一条 &lt;msg&gt; 滚动提示 */
	public final void addMessage(String line) {
		// Drops the five-character "<msg>" tag.
		messages.addElement(line.substring(5));
	}

	/** 立即显示一页 */
	public final void openPage(String line) {
		openMenu(line, true);
	}

	/** 下一次处理消息时显示一页 */
	public final void showPage(String line) {
		GameCanvas.messages.addElement(line);
	}
}
