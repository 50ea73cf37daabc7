import static org.junit.Assert.fail;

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
		server.start(GameServer.SOCKET_PORT, GameServer.HTTP_PORT);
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
		waitFor("the key to be handled", new Condition() {
			public boolean holds() {
				return GameCanvas.frameCount > frame + 2;
			}
		});
		display().keyReleased(code);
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

	static void waitForPanel(final Class type) {
		waitFor("the panel " + type.getName(), new Condition() {
			public boolean holds() {
				return type.isInstance(GameCanvas.panel) && GameCanvas.loadingState < 0;
			}
		});
	}
}
