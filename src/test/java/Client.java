import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game server's stand-in and the real client, started headless in this JVM (one
 * client per JVM: GameCanvas is static state), driven with keys and inspected through its own state.
 */
final class Client {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameServer server;

	interface Condition {
		boolean holds();
	}

	/** Starts the stand-in and the client, and waits for the first frame */
	static void start() throws Exception {
		server = new GameServer(null);
		server.start(0, 0, 0);
		// the portal's host name and the fixed gateway address (HTTP, and 高速2's socket) reach the
		// stand-in's gateway port; sockets to 127.0.0.1 stay direct
		String gateway = String.valueOf(server.gatewayServer.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", gateway);
		System.setProperty("socksProxyHost", "127.0.0.1");
		System.setProperty("socksProxyPort", gateway);
		Thread midlet = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "Heart"});
			}
		});
		midlet.setDaemon(true);
		midlet.start();
		waitFor("the first frame", new Condition() {
			public boolean holds() {
				return GameCanvas.sceneView != null && GameCanvas.frameCount > 2 && display() != null;
			}
		});
		// the shipped settings name the stand-in's usual ports; this one listens on free ports
		int http = server.httpServer.getAddress().getPort();
		GameCanvas.putSetting("newproxy", "#hzw_s127.0.0.1:" + server.socketServer.getLocalPort() + "|h127.0.0.1:"
				+ http + "#");
		GameCanvas.putSetting("photo", "http://127.0.0.1:" + http + "/photo");
	}

	/** The MIDlet has called notifyDestroyed */
	static boolean ended() {
		return MIDletBridge.getMIDletContext(GameCanvas.midlet) == null;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; top window: " + top() + "; stand-in got: "
						+ server.log);
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key once the client takes keys again */
	static void key(int code) {
		waitFor("the client to take keys", new Condition() {
			public boolean holds() {
				return GameCanvas.loadingState < 0 && !GameCanvas.busy;
			}
		});
		final int frame = GameCanvas.frameCount;
		display().keyPressed(code);
		display().keyReleased(code);
		waitFor("the key to be handled", new Condition() {
			public boolean holds() {
				return GameCanvas.frameCount > frame + 2 || ended();
			}
		});
		pause(80);
	}

	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	/** Text of a window as the player reads it: its lines without colour and layout codes */
	static String text(Object window) {
		if (!(window instanceof Menu)) {
			return String.valueOf(window);
		}
		Menu menu = (Menu) window;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < menu.items.size(); i++) {
			String line = ((TextLayout) menu.items.elementAt(i)).formatted;
			int flags = line.indexOf('\u0018');
			if (flags >= 0) {
				line = line.substring(0, flags);
			}
			text.append(line.replaceAll("\u001b.|\t|[\u0001-\u0004]\\S*?(?=\t|$)", "")).append('\n');
		}
		return text.toString();
	}

	static Object topWindow() {
		return GameCanvas.sceneView.screens.isEmpty() ? null : GameCanvas.sceneView.screens.lastElement();
	}

	static String top() {
		return topWindow() == null ? "(none)" : text(topWindow());
	}

	/** Waits for a top window whose text holds the given words */
	static Menu waitForWindow(final String words) {
		waitFor("a window with \"" + words + "\"", new Condition() {
			public boolean holds() {
				return topWindow() instanceof Menu && top().indexOf(words) >= 0;
			}
		});
		return (Menu) topWindow();
	}

	/** Waits for the stand-in to receive a command starting with the prefix, and returns it */
	static String waitForCommand(final String prefix) {
		final String[] found = new String[1];
		waitFor("the command " + prefix, new Condition() {
			public boolean holds() {
				synchronized (server.log) {
					for (int i = 0; i < server.log.size(); i++) {
						if (server.log.get(i).startsWith(prefix)) {
							found[0] = server.log.remove(i);
							return true;
						}
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Fills the input form the client shows and confirms it */
	static void fill(final String... values) {
		waitFor("an input form", new Condition() {
			public boolean holds() {
				Displayable current = display().getCurrent();
				return current instanceof TextBox
						|| (current instanceof Form && ((Form) current).get(0) instanceof TextField);
			}
		});
		Displayable form = display().getCurrent();
		for (int i = 0; i < values.length; i++) {
			if (form instanceof TextBox) {
				((TextBox) form).setString(values[i]);
			} else {
				((TextField) ((Form) form).get(i)).setString(values[i]);
			}
		}
		display().commandAction(new Command("确定", Command.OK, 1), form);
	}

	/** A private field of the client's code, read as the tests' window into its state */
	static Object field(Object owner, String name) {
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/** The client's assistant, behind its command layer */
	static PetMenu assistant() {
		try {
			Field layer = GameCanvas.class.getDeclaredField("uiLayer");
			layer.setAccessible(true);
			return ((CommandParser) layer.get(null)).petMenu;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int state() {
		return ((Integer) field(GameCanvas.panel, "state")).intValue();
	}

	static void acceptRules() {
		waitForWindow("玩家守则");
		key(LEFT_SOFT);
		waitForPanel(StartScreen.class);
	}

	/** From the cover's first entry: the settings page, the server list, the log-in, the role list */
	static void logIn() {
		key(FIRE);
		waitForWindow("设置信息");
		key(LEFT_SOFT);
		waitForWindow("请选择服务器");
		key(FIRE);
		waitForCommand("#chs");
		waitFor("the role list", new Condition() {
			public boolean holds() {
				return state() == 80 && GameCanvas.loadingState < 0;
			}
		});
	}

	/** From the role list: a new role in the first free row, then into the game with it */
	static void enterGame(String name, int row) {
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
		key(FIRE);
		fill(name);
		waitForCommand("<create>");
		waitFor("the new role", new Condition() {
			public boolean holds() {
				return state() == 80 && GameCanvas.loadingState < 0;
			}
		});
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		keys(FIRE, FIRE);
		waitForCommand("sel ");
		waitForPanel(GameMap.class);
		waitFor("the map", new Condition() {
			public boolean holds() {
				return ((GameMap) GameCanvas.panel).tileData != null;
			}
		});
	}

	/** Starts the stand-in and the client, logs in (the network test marked done) and enters the game */
	static void startInGame() throws Exception {
		start();
		GameCanvas.putSetting("ua_finish", "1");
		acceptRules();
		logIn();
		enterGame("阿强", 0);
	}

	static void waitForPanel(final Class type) {
		waitFor("the panel " + type.getName(), new Condition() {
			public boolean holds() {
				return type.isInstance(GameCanvas.panel) && GameCanvas.loadingState < 0;
			}
		});
	}
}
