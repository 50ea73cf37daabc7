/*
 * Runs a MIDP game screen: the constructor builds a fixed 360x360 off-screen buffer and starts a
 * thread whose run loop decodes the resource lists, loads saved settings, then about every 60 ms
 * passes the stored key and queued messages through the command layer, the current panel and the
 * scene view, draws them into the buffer and repaints. Static state such as the settings pairs,
 * the message and command vectors, loadingState and the screen stack is shared by the key
 * callbacks, the loop and static helpers used elsewhere. sendCommand queues outgoing commands and
 * starts a RelayThread once a proxy list resolves, and reconnect builds the login command.
 * Resources are XOR-decoded in place, and settings persist as "key:value" lines in a single
 * record.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable {

    // 图片缓存
    public static Hashtable imageCache;

    // 核心 UI 组件
    public static Screen2 panel;
    /**
     * Gets each key and message before the panel and scene view, is drawn last so it lies on top,
     * and rewrites every outgoing command in sendCommand.
     */
    private static CommandParser uiLayer;
    public static SceneView sceneView;

    // 实例
    public static GameCanvas instance;
    /**
     * Last screen passed to show; starts as this canvas.
     */
    public static Displayable currentDisplayable;

    // 字体 & 缓冲
    public static Font font;
    public static int fontHeight;
    /**
     * Off-screen image that all drawing goes into through bufferGraphics; paint only copies it to
     * the display.
     */
    private static Image buffer;
    public static Graphics bufferGraphics;
    public static int screenWidth, screenHeight;
    /**
     * Pixel width of the confirm label in the small system font.
     */
    public static int okButtonWidth;

    // 帧计数
    public static volatile int frameCount;
    /**
     * Queue of text messages consumed by the layers' handleMessages; sendCommand also appends
     * local replies and the connection error here.
     */
    public static Vector messages = new Vector();

    // 游戏系统
    public static MIDlet midlet;
    private static Display display;

    // 网络
    public static String serverAddress;
    /**
     * Null until sendCommand starts a relay thread; reconnect clears it so the next command starts
     * a new one.
     */
    public static RelayThread networkThread;

    // 数据缓冲
    public static Vector commands = new Vector();
    /**
     * -1000 means no key; each layer's handleKey returns the key it leaves for the next layer.
     */
    private static volatile int pendingKey;
    /**
     * True from a stored key press until any key release.
     */
    public static volatile boolean keyHeld;

    // 游戏状态字符串
    public static String sessionKey = "";
    /**
     * Reset to an empty string and zero by reconnect.
     */
    public static int sessionCounter;
    public static Random random;
    /**
     * While true, keyPressed drops keys.
     */
    public static volatile boolean busy;

    // 屏幕数据栈
    public static Stack screenStack;

    // 加载进度
    public static int loadingState = -1;

    public static boolean ready;
    public static byte skinIndex;

    public static volatile long tickId = 1L;

    public static boolean connectionFlag;

    // 菜单打开标志, 菜单栈退空时清除
    public static boolean menuOpen;

    // 存储
    private static Vector settings;
    /**
     * Flat list of alternating key strings and byte[] data, oldest pair first and most recently
     * used last.
     */
    private static Vector mapCache = new Vector();
    public static boolean autoBattle;

    // 消息处理结果
    private byte messageState;

    // 字符串解析辅助
    private String sourceText;
    /**
     * Tokenizer state set by setTokenSource and advanced by nextToken.
     */
    private int readPos;
    private String delimiter;
    /**
     * Both host arrays are replaced by parseProxyList from 'h' and 's' entries.
     */
    public static String[] httpHosts;
    public static String[] socketHosts;
    /**
     * Default used when no "setting" value exists; run replaces it with that value parsed as an
     * int.
     */
    public static int settingLevel = 2;

    // 资源列表数据
    public static String[] iconNames;
    public static String[] statusIconNames;
    public static String[] optionTexts;

    // 地图数据
    public static String pendingMapKey;
    public static byte[] pendingMapData;

    /**
     * 构造函数
     */
    public GameCanvas(MIDlet midlet, Display display) {
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        instance = this;
        currentDisplayable = this;

        // 初始化字体
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        // 初始化屏幕
        screenWidth = 360; screenHeight = 360;
        okButtonWidth = font.stringWidth("确定");
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);

        imageCache = new Hashtable();
        commands = new Vector();
        settings = new Vector();
        screenStack = new Stack();
        random = new Random();
        uiLayer = new CommandParser();
        // Assigns the instance field declared at the end of the class.
        tips = new Vector();
        // The no-key value tested by the run loop.
        pendingKey = -1000;
        skinIndex = 3;

        // Started last, so every static field the loop reads already exists.
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 按键
     */
    public final void keyPressed(int keyCode) {
        // Only one key is held: a second press before the loop takes the first one overwrites it.
        if (loadingState < 0 && frameCount > 0
            && busy == false) {
            pendingKey = keyCode;
            keyHeld = true;
        }
    }

    public final void keyReleased(int keyCode) { keyHeld = false; }

    // ======== 工具方法 ========

    public static void show(Displayable screen) {
        // Tracks the shown screen so other code can read it from currentDisplayable.
        display.setCurrent(screen);
        currentDisplayable = screen;
    }

    /** 保存设置 */
    public static boolean saveSettings() {
        RecordStore rs = null;
        try {
            // The second argument creates the store when it is missing.
            rs = RecordStore.openRecordStore("kop", true);
            byte[] data = new byte[0];
            // Each pair becomes UTF-8 "key:value" plus a newline, appended by copying into a
            // larger array; pairs (usr,a),(pwd,b) give "usr:a\npwd:b\n".
            for (int i = 0; i < settings.size(); i += 2) {
                byte[] entry = new StringBuffer()
                    .append((String) settings.elementAt(i)).append(":")
                    .append((String) settings.elementAt(i + 1)).toString()
                    .getBytes("UTF-8");
                byte[] merged = new byte[data.length + entry.length + 1];
                System.arraycopy(data, 0, merged, 0, data.length);
                System.arraycopy(entry, 0, merged, data.length, entry.length);
                merged[merged.length - 1] = '\n';
                data = merged;
            }
            // The first record added to a new store gets id 1, so later saves overwrite that same
            // record.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            // Returns true only after the write; any exception is printed and false is returned,
            // and the store is closed in both cases.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return false;
    }

    /** 加载设置 */
    private static void loadSettings() {
        RecordStore rs = null;
        int lineStart = 0;
        if (settings == null) settings = new Vector();
        try {
            rs = RecordStore.openRecordStore("kop", true);
            // Bytes after the last newline are never turned into a setting; saveSettings ends
            // every entry with one.
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == '\n') {
                        // Empty lines are skipped.
                        if (i > lineStart) {
                            byte[] entry = new byte[i - lineStart];
                            System.arraycopy(data, lineStart, entry, 0, entry.length);
                            String line = new String(entry, "UTF-8");
                            // Splits at the first colon, so values may contain colons but keys
                            // cannot; a line with no colon throws, which ends loading in the catch
                            // and keeps the entries read before it.
                            int sep = line.indexOf(":");
                            // Goes through putSetting, so saved values replace defaults that run
                            // loaded from list.dat.
                            putSetting(line.substring(0, sep), line.substring(sep + 1));
                        }
                        lineStart = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * 获取设置
     */
    public static String getSetting(String key) {
        // Keys sit at even indexes with their values right after; returns null when the key is
        // absent.
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals(settings.elementAt(i)))
                return (String) settings.elementAt(i + 1);
        }
        return null;
    }

    /**
     * 设置值
     */
    public static void putSetting(String key, String value) {
        // An existing key keeps its position and gets the new value; a new key is appended, so
        // keys never repeat.
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals(settings.elementAt(i))) {
                settings.setElementAt(value, i + 1);
                return;
            }
        }
        settings.addElement(key);
        settings.addElement(value);
    }

    // ======== 图片读取 ========

    /** 读取 JAR 内的资源文件 */
    public static byte[] readResource(String path) {
        InputStream is = null;
        try {
            // Reads the stream in 128-byte chunks until read returns -1.
            byte[] chunk = new byte[128];
            is = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(chunk)) != -1)
                bos.write(chunk, 0, len);
            return bos.toByteArray();
        } catch (Exception e) {
            // Any failure, including a missing resource that leaves the stream null, yields null.
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
    }

    /** 加密图片加载 */
    public static Image loadEncryptedImage(String name) {
        try {
            // The key is the low byte of the file length; a 300-byte file is decoded with key 44.
            byte[] data = readResource("/csys/" + name + ".dat");
            decodeWithKey(data, (byte) data.length);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // A missing file makes the decode throw, so null is returned.
            return null;
        }
    }

    /** 缓存图片 */
    private static Image getCachedImage(String name) {
        // Loads a name on first use and keeps the image in imageCache from then on.
        Image img = (Image) imageCache.get(name);
        if (img == null) {
            img = loadEncryptedImage(name);
            imageCache.put(name, img);
        }
        return img;
    }

    /** 地图缓存 */
    public static byte[] fetchCachedMap(String key) {
        // Scans from the newest pair back; a hit is moved to the end so the list stays in
        // least-to-most recently used order, and a miss returns null.
        for (int i = mapCache.size() - 2; i >= 0; i -= 2) {
            if (key.equals(mapCache.elementAt(i))) {
                byte[] data = (byte[]) mapCache.elementAt(i + 1);
                String ks = (String) mapCache.elementAt(i);
                mapCache.removeElementAt(i + 1);
                mapCache.removeElementAt(i);
                mapCache.addElement(ks);
                mapCache.addElement(data);
                return data;
            }
        }
        return null;
    }

    public static void flushMapCache() {
        // More than 16 elements means more than eight pairs; index 1 is removed before index 0 so
        // removing the key does not shift the data index first.
        if (mapCache.size() > 8 * 2) {
            // 去掉最早的
            mapCache.removeElementAt(1);
            mapCache.removeElementAt(0);
        }
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        // Lists every cached key with a trailing comma and replaces the data of a pair whose key
        // matches the pending map.
        for (int i = 0; i < mapCache.size(); i += 2) {
            String k = (String) mapCache.elementAt(i);
            if (k.equals(pendingMapKey)) {
                found = true;
                mapCache.setElementAt(pendingMapData, i + 1);
            }
            sb.append(k).append(",");
        }
        // Keys A and B plus new key C send "#maps 60 A,B,C"; when the key was already cached the
        // list ends with a comma instead.
        if (!found) {
            mapCache.addElement(pendingMapKey);
            mapCache.addElement(pendingMapData);
            sb.append(pendingMapKey);
        }
        sendCommand("#maps 60 " + sb.toString());
        pendingMapKey = null;
        pendingMapData = null;
    }

    // ======== 绘制 ========

    /** 画图标 */
    public static void drawIcon(Graphics g, int x, int y, int index) {
        // The "ico" sheet has nine 16x16 icons per row; index 11 shifts the image 32 px left and
        // 16 px up so column 2 of row 1 fills the clip.
        g.setClip(x, y, 16, 16);
        g.drawImage(getCachedImage("ico"), x - (index % 9) * 16, y - (index / 9) * 16,
                    Graphics.LEFT | Graphics.TOP);
    }

    /** 画小图标 */
    public static void drawStatusIcon(Graphics g, int x, int y, int index) {
        // The "si" sheet is one row of 9x9 icons, selected by shifting the image left by index
        // times 9.
        g.setClip(x, y, 9, 9);
        g.drawImage(getCachedImage("si"), x - index * 9, y,
                    Graphics.LEFT | Graphics.TOP);
    }

    /** 画软键 */
    public static void drawSoftKeys(Graphics g, String left, String right, boolean dualFrame) {
        Image btn = getCachedImage("comm");
        g.setColor(0x501A00);
        // With both labels and dualFrame set, one 22 px strip of the button image spans the screen
        // width with a label at each end.
        if (left != null && right != null && dualFrame) {
            g.setClip(0, screenHeight - 22, screenWidth, 22);
            g.drawImage(btn, 0, screenHeight - 22, Graphics.LEFT | Graphics.TOP);
            g.drawString(left, 3, screenHeight - 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(right, screenWidth - 3, screenHeight - 18,
                         Graphics.TOP | Graphics.RIGHT);
        } else {
            // Otherwise each label gets its own button: the image's left part is clipped to the
            // text width plus 5, then its last 5 columns are drawn after it as the right edge; for
            // width 24 the body covers 0 to 29 and the edge 29 to 34.
            if (left != null) {
                int w = font.stringWidth(left);
                g.setClip(0, screenHeight - 22, w + 5, 22);
                g.drawImage(btn, 0, screenHeight - 22, Graphics.LEFT | Graphics.TOP);
                g.setClip(w + 5, screenHeight - 22, 5, 22);
                g.drawImage(btn, w + 10 - btn.getWidth(), screenHeight - 22,
                            Graphics.LEFT | Graphics.TOP);
                // Text is clipped 20 px tall inside the 22 px button.
                g.setClip(0, screenHeight - 22, w + 5, 20);
                g.drawString(left, 5, screenHeight - 18, Graphics.LEFT | Graphics.TOP);
            }
            // Mirror of the left button, placed against the right screen edge.
            if (right != null) {
                int w = font.stringWidth(right);
                g.setClip(screenWidth - w - 10, screenHeight - 22, w + 5, 22);
                g.drawImage(btn, screenWidth - w - 10, screenHeight - 22,
                            Graphics.LEFT | Graphics.TOP);
                g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
                g.drawImage(btn, screenWidth - btn.getWidth(), screenHeight - 22,
                            Graphics.LEFT | Graphics.TOP);
                g.setClip(screenWidth - w - 5, screenHeight - 22, w + 5, 20);
                g.drawString(right, screenWidth - w - 5, screenHeight - 18,
                             Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** 平铺图片填充 */
    public static void fillTiledImage(Graphics g, String name, int x, int y, int w, int h) {
        // Fills the height in 32 px bands that each show the image's top, raised 2 px; h of 70
        // gives two full bands and a 6 px band.
        int tileH = 32;
        int rows = h / tileH;
        for (int i = 0; i < rows; i++) {
            g.setClip(x, y, w, tileH);
            g.drawImage(getCachedImage(name), x, y - 2, Graphics.LEFT | Graphics.TOP);
            y += tileH;
        }
        if (h % tileH != 0) {
            g.setClip(x, y, w, h % tileH);
            g.drawImage(getCachedImage(name), x, y - 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** 画背景条带 */
    public static void drawBackgroundStrip(Graphics g, int x, int y, int w, int h) {
        // Same banding as fillTiledImage, with the "ba" image centred horizontally and not raised.
        int tileH = 32;
        int rows = h / tileH;
        for (int i = 0; i < rows; i++) {
            g.setClip(x, y, w, tileH);
            g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += tileH;
        }
        if (h % tileH != 0) {
            g.setClip(x, y, w, h % tileH);
            g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** 背景面板 */
    public static void drawBackPanel(Graphics g, int x, int y) {
        g.setClip(x, y, 144, 98);
        g.drawImage(getCachedImage("fback"), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** 菜单面板 */
    public static void drawMenuPanel(Graphics g, int x, int y) {
        g.setClip(x, y, 80, 128);
        g.drawImage(getCachedImage("fmenu"), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** 背景瓦片 */
    public static void drawTiledBackground(Graphics g) {
        Image tile = getCachedImage("b2");
        // 48 px tiles cover the screen; with 360 px, 360/48+1 gives 8 columns and rows, the last
        // clipped by the screen, and the break stops an extra tile when the size divides by 48.
        for (int y = 0; y < screenHeight / 48 + 1; y++) {
            int py = y * 48;
            if (py >= screenHeight) break;
            for (int x = 0; x < screenWidth / 48 + 1; x++) {
                int px = x * 48;
                if (px >= screenWidth) break;
                g.setClip(px, py, 48, 48);
                g.drawImage(tile, px, py, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** 画数字 */
    public static void drawNumber(Graphics g, int x, int y, String num, int type) {
        // The "num" sheet holds 7x9 glyphs: digits in columns 0 to 9, '-' in column 10, '+' and
        // ':' in column 11, and type picks the row; any other character leaves a blank 7 px step.
        Image numImg = getCachedImage("num");
        for (int i = 0; i < num.length(); i++) {
            char c = num.charAt(i);
            g.setClip(x, y, 7, 9);
            if (c >= '0' && c <= '9')
                g.drawImage(numImg, x - 7 * (c - '0'), y - type * 9, Graphics.LEFT | Graphics.TOP);
            else if (c == '-')
                g.drawImage(numImg, x - 70, y - type * 9, Graphics.LEFT | Graphics.TOP);
            else if (c == '+')
                g.drawImage(numImg, x - 77, y - type * 9, Graphics.LEFT | Graphics.TOP);
            else if (c == ':')
                g.drawImage(numImg, x - 77, y - type * 9, Graphics.LEFT | Graphics.TOP);
            x += 7;
        }
    }

    /** 彩色文字 */
    public static void drawColoredText(Graphics g, int x, int y, String text, int color, int anchor) {
        // Clips to one font-height band across the screen before drawing.
        g.setClip(0, y, screenWidth, fontHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 画边框 */
    public static void drawFrame(Graphics g, int left, int top, int right, int bottom) {
        // 上下边框
        Image heng = getCachedImage("heng");
        // The horizontal pieces are clipped 6 px tall between left+5 and right-3; the bottom one
        // is drawn so the image's lower edge meets bottom.
        g.setClip(left + 5, top, right - left - 8, 6);
        g.drawImage(heng, left + (right - left) / 2, top, Graphics.HCENTER | Graphics.TOP);
        g.setClip(left + 5, bottom - 6, right - left - 8, 6);
        g.drawImage(heng, left + (right - left) / 2, bottom - heng.getHeight(), Graphics.HCENTER | Graphics.TOP);
        // 左右边框
        Image shu = getCachedImage("shu");
        g.setClip(left, top, 5, bottom - top);
        g.drawImage(shu, left, top, Graphics.LEFT | Graphics.TOP);
        // Drawn at right-10 so the image's columns 5 to 9 fill the 5 px clip at the right edge,
        // while the left edge shows columns 0 to 4.
        g.setClip(right - 5, top, 5, bottom - top);
        g.drawImage(shu, right - 10, top, Graphics.LEFT | Graphics.TOP);
    }

    /** 按名称画图块 */
    public static void drawNamedSprite(Graphics g, int x, int y, String name) {
        Glyph glyph = MapCharacter.loadGlyph(name);
        if (glyph != null) {
            // Glyphs are clipped 24 px tall; nothing is drawn when loadGlyph returns null.
            g.setClip(x, y, glyph.width, 24);
            g.drawImage(glyph.image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** 解析代理列表: 's' 开头的项存入 socketHosts, 'h' 开头的项存入 httpHosts */
    private boolean parseProxyList(String text, String key) {
        // Key "#a" becomes "#a_"; in "#a_sX|hY#b_..." the list runs from after the key to the next
        // '#' or the text end.
        if (!key.endsWith("_"))
            key = key + "_";
        int start = text.indexOf(key);
        if (start < 0)
            return false;
        int end = text.indexOf("#", start + 2);
        if (end < 0)
            end = text.length();
        String list = text.substring(start + key.length(), end);
        Vector sEntries = new Vector();
        Vector hEntries = new Vector();
        setTokenSource(list, 0, "|");
        String token;
        // The first character of each token is its type and the rest its value; types other than
        // 's' and 'h' are ignored.
        while ((token = nextToken()) != null) {
            char type = token.charAt(0);
            String value = token.substring(1);
            if (type == 's')
                sEntries.addElement(value);
            else if (type == 'h')
                hEntries.addElement(value);
        }
        // Both arrays are replaced even when a type has no entries; false is returned only when
        // the key is not found.
        httpHosts = new String[hEntries.size()];
        hEntries.copyInto(httpHosts);
        socketHosts = new String[sEntries.size()];
        sEntries.copyInto(socketHosts);
        return true;
    }

    /** 发送命令, 必要时建立网络连接 */
    public static void sendCommand(String cmd) {
        // A null result from the command layer drops the command.
        String parsed = uiLayer.parseCommand(cmd);
        if (parsed == null)
            return;
        char type = parsed.charAt(0);
        if (type == '\u001b') {
            if (parsed.length() > 1)
                messages.addElement(parsed.substring(1));
            return;
        }
        if (type == '\u001c') {
            String cached = getSetting(parsed.substring(1));
            if (cached != null) {
                messages.addElement(cached);
                return;
            }
            commands.addElement("cache " + parsed.substring(1));
            loadingState = 1;
        } else if (type == '~') {
            commands.addElement(parsed.substring(1));
            loadingState = 1;
        } else if (type == '`') {
            commands.addElement(parsed.substring(1));
            loadingState = 201;
        } else {
            commands.addElement(parsed);
        }
        // Only one relay thread is started; serverAddress "abc#p1" looks up "#p1_" in the
        // "newproxy" setting and, on success, leaves "abc" as the address.
        if (networkThread == null && commands.size() > 0) {
            String proxyList = getSetting("newproxy");
            int sep;
            if (serverAddress != null && (sep = serverAddress.indexOf("#")) > 0) {
                String proxyKey = serverAddress.substring(sep);
                if (instance.parseProxyList(proxyList, proxyKey)) {
                    serverAddress = serverAddress.substring(0, sep);
                    networkThread = new RelayThread();
                    networkThread.start();
                    return;
                }
            }
            // With no usable address or proxy entry, the queue and bar are cleared and an error
            // message is queued.
            commands.removeAllElements();
            loadingState = -1;
            messages.addElement("<pmg> 无法建立网络连接");
        }
    }

    // ======== 线程主循环 ========

    public final void run() {
        try {
            // 显示启动画面
            Image startup = loadEncryptedImage("first");
            bufferGraphics.drawImage(startup, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            repaint();
            serviceRepaints();

            Thread.sleep(1000L);

            // 加载资源列表
            byte[] data = readResource("/csys/list.dat");
            decodeWithKey(data, (byte) data.length);
            int pos = 0, sectionIdx = 0;

            Vector values = new Vector();
            while (pos < data.length) {
                int end = pos;
                while (end < data.length && data[end] != '\n') end++;
                if (end == pos) {
                    // 段落结束
                    pos++;
                    if (sectionIdx == 0) {
                        iconNames = new String[values.size()];
                        values.copyInto(iconNames);
                    } else if (sectionIdx == 1) {
                        statusIconNames = new String[values.size()];
                        values.copyInto(statusIconNames);
                    } else if (sectionIdx == 2) {
                        optionTexts = new String[values.size()];
                        values.copyInto(optionTexts);
                    } else if (sectionIdx == 3) {
                        for (int j = 0; j < values.size(); j += 2)
                            putSetting((String) values.elementAt(j), (String) values.elementAt(j + 1));
                    }
                    values.removeAllElements();
                    sectionIdx++;
                } else {
                    byte[] lineData = new byte[end - pos];
                    System.arraycopy(data, pos, lineData, 0, lineData.length);
                    values.addElement(new String(lineData, "UTF-8"));
                    pos = end + 1;
                }
            }
            // Loaded after the defaults so saved values override them.
            loadSettings();

            String level = getSetting("setting");
            // A non-numeric value throws out of run, which ends the loop through the outer catch.
            if (level != null)
                settingLevel = Integer.parseInt(level);

            // 初始化场景
            sceneView = new SceneView();

            String usr = getSetting("usr");
            // Without a saved user a first-run notice message is queued instead of creating the
            // start panel.
            if (usr == null) {
                // 显示首次引导
                messages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《海贼王》网络游戏。\u001a  《玩家守则》已于海贼王官网"
                    + "\u001b1http://www.game.example\u001ba公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。"
                    + "\u001a\u001b1  每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。");
            } else {
                panel = new StartScreen();
            }

            // 主循环
            while (true) {
                frameCount++;
                long t0 = System.currentTimeMillis();

                // 清屏
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

                // 按键处理
                messageState = 0;
                // The key passes the command layer, then the scene view, each returning what is
                // left for the next.
                if (pendingKey != -1000)
                    pendingKey = uiLayer.handleKey(pendingKey);
                if (pendingKey != -1000)
                    pendingKey = sceneView.handleKey(pendingKey);

                // 消息分发
                if (!messages.isEmpty())
                    messageState = uiLayer.handleMessages(messages);
                // The panel's result replaces the command layer's; the panel gets the key only
                // when its own message handling returned 0.
                if (panel != null) {
                    messageState = panel.handleMessages(messages);
                    if (messageState == 0)
                        pendingKey = panel.handleKey(pendingKey);
                }
                if (messageState == 0)
                    sceneView.handleMessages(messages);

                // 绘制
                if (panel != null)
                    panel.draw(bufferGraphics);
                sceneView.draw(bufferGraphics);
                uiLayer.draw(bufferGraphics);

                // 加载进度条
                if (loadingState > 0) {
                    int barX = screenWidth / 2 - 44;
                    int barY = screenHeight * 3 / 4;
                    // Progress is loadingState mod 100, clipped 5 px tall inside the 86x9 frame;
                    // the image's next row slides right with progress to show the fill.
                    int progress = loadingState % 100;
                    bufferGraphics.setClip(barX, barY, 86, 9);
                    bufferGraphics.drawImage(getCachedImage("jd"), barX, barY, Graphics.LEFT | Graphics.TOP);
                    bufferGraphics.setClip(barX + 2, barY + 2, progress, 5);
                    bufferGraphics.drawImage(getCachedImage("jd"), barX + 2 + progress - 17,
                                              barY - 9 + 2, Graphics.LEFT | Graphics.TOP);
                    // Advances 3 per frame: the looping range wraps from 85 back to 1, while the
                    // upper range clamps at 282, where progress stays at 82 and the bar stays
                    // full.
                    loadingState += 3;
                    if (loadingState > 200) {
                        if (loadingState > 282) loadingState = 282;
                    } else if (loadingState > 82) {
                        loadingState = 1;
                    }
                }

                repaint();
                serviceRepaints();

                // 控制帧率
                long elapsed = System.currentTimeMillis() - t0;
                if (elapsed < 60L) Thread.sleep(60L - elapsed);
                else Thread.sleep(10L);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 重连/连接服务器
     */
    public static void reconnect(String server) {
        // Clearing the thread reference lets sendCommand start a new relay; the map cache and
        // command queue are emptied as well.
        networkThread = null;
        sceneView.connected = false;
        mapCache.removeAllElements();
        commands.removeAllElements();

        String usr = getSetting("usr");
        String pwd = getSetting("pwd");
        String uaStr = new StringBuffer()
            .append(getVersion(null)).append(".").append(getSetting("ver"))
            .append('\u001d').append(sceneView.chats.maxId).toString();

        String cmdStr = "new";
        if (usr != null && pwd != null)
            cmdStr = new StringBuffer().append(usr).append('\u001f')
                .append(pwd).append('\u001e').append("ds").toString();
        if (server != null)
            uaStr = new StringBuffer().append(uaStr).append("|").append(server).toString();

        // Credentials, version string, "#maps 60" and "#chs" go out as one newline-separated
        // command.
        String cmd = new StringBuffer().append(cmdStr).append("\n").append(uaStr).toString();
        cmd = new StringBuffer().append(cmd)
            .append("\n").append("#maps 60").append("\n")
            .append("#chs").toString();

        sessionKey = "";
        sessionCounter = 0;
        sendCommand(cmd);
        // Assigned after sendCommand, so it overrides whatever loadingState sendCommand left.
        loadingState = 1;
    }

    /** 获取版本号 */
    public static String getVersion(String extra) {
        // The decoded file is trimmed; a non-null extra is stored as "uaver" in memory only, and
        // the result is "V.U" when "uaver" exists or just V otherwise.
        byte[] data = readResource("/csys/ver.dat");
        decodeWithKey(data, (byte) data.length);
        String ver = new String(data).trim();
        if (extra != null)
            putSetting("uaver", extra);
        if (getSetting("uaver") == null)
            return ver;
        else
            return new StringBuffer().append(ver).append(".").append(getSetting("uaver")).toString();
    }

    /** 编码字节（修改源数据） */
    public static byte[] decodeBytes(byte[] data) {
        // Works in place, each byte XORed with the previous output byte and the first with the
        // length's low byte; {5,6} becomes {7,1}, which decodeWithKey with key 2 turns back into
        // {5,6}.
        byte key = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
            key = data[i];
        }
        return data;
    }

    /** XOR 解码（修改源数据） */
    public static void decodeWithKey(byte[] data, byte key) {
        // Runs backwards so each byte is XORed with its still-unchanged predecessor; an empty
        // array is left as is.
        for (int i = data.length - 1; i > 0; i--)
            data[i] ^= data[i - 1];
        if (data.length > 0)
            data[0] ^= key;
    }

    /** 按层级压入页面 */
    public static void pushScreen(String screen, char level) {
        // An empty stack takes the screen as is, and level 'a' replaces the whole stack with it.
        if (screenStack.empty()) {
            screenStack.addElement(screen);
            return;
        }
        if (level == 'a') {
            screenStack.removeAllElements();
            screenStack.addElement(screen);
            return;
        }
        // 根据层级排序入栈
        char topLevel;
        // A higher level goes on top, an equal one replaces the top, and a lower one pops and
        // retries; with levels b,d, pushing c pops d and then stacks c on b.
        do {
            String top = (String) screenStack.peek();
            int idx = top.indexOf("(g:") + 3;
            topLevel = top.charAt(idx);
            if (level > topLevel) {
                screenStack.push(screen);
            } else if (level == topLevel) {
                screenStack.pop();
                screenStack.push(screen);
            } else {
                screenStack.pop();
                // 层级低于栈中所有页面时, 该页面成为唯一的一页
                if (screenStack.empty())
                    screenStack.push(screen);
            }
        } while (level < topLevel);
    }

    /** 加载 .chj 资源 */
    public static Glyph loadChunk(String key) {
        // Returns null when the resource is missing.
        byte[] data = readResource("c/" + key + ".chj");
        if (data != null)
            return new Glyph(data, key);
        return null;
    }

    // 字符串遍历（子串提取）
    public final String nextToken() {
        // Source "sA|hB" with "|" yields "sA", "hB", then null; an empty field between two
        // delimiters returns null and moves past it, so loops stopping on null end there.
        int end = sourceText.indexOf(delimiter, readPos);
        String token = null;
        if (end == readPos) readPos = end + 1;
        else if (end > readPos) {
            token = sourceText.substring(readPos, end);
            readPos = end + 1;
        } else if (readPos < sourceText.length()) {
            token = sourceText.substring(readPos);
            readPos = sourceText.length() + 1;
        }
        return token;
    }

    /**
     * Must run before nextToken, which reads all three fields.
     */
    public final void setTokenSource(String str, int offset, String sep) {
        sourceText = str;
        readPos = offset;
        delimiter = sep;
    }

    /**
     * Created in the constructor; no method here reads it.
     */
    public Vector tips;

}
