/*
 * Exercises the client's network thread. It logs in over a socket and loses the server, then
 * points the client at crafted servers through connect: a raw socket that splits frames and mixes
 * lines with an image record, and an HTTP server that cuts a body and expects a resume. Finally it
 * runs a new account through the SOCKS gateway at settingLevel 3 and tries a port with nothing
 * listening. Each test changes GameCanvas's address, settings or settingLevel and relies on what
 * the tests before it left, so they run in name order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Log-in over the socket (settingLevel 2), RelayThread's framing rules against crafted servers, the gateway tunnel (3), no host reached */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayThreadTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
		GameCanvas.putSetting("ua_finish", "1");
		Client.acceptRules();
	}

	@Test
	public void a_socketLogInAndLostServer() {
		// ua_finish is set before log-in, so with no network test the client starts at
		// settingLevel 2, the socket.
		assertEquals(2, GameCanvas.settingLevel);
		Client.logIn();
		assertEquals("new", Client.server.log.get(0));
		Client.enterGame("阿强", 0);
		Client.server.stop();
		// a socket notices the lost server when it next sends
		Client.key(Client.UP);
		Client.pause(500);
		// If the network thread is still alive after the first key, a second key makes it send
		// again.
		if (GameCanvas.networkThread != null) {
			Client.key(Client.DOWN);
		}
		waitForQuitPopup();
	}

	private static void waitForQuitPopup() {
		Client.waitFor("the quit popup", new Client.Condition() {
			public boolean holds() {
				// The popup is looked for at the bottom of the window stack, not the top. All
				// windows are then cleared so the next test starts with none.
				return GameCanvas.sceneView.screens.size() > 0
						&& Client.text(GameCanvas.sceneView.screens.elementAt(0)).indexOf("连接中断") >= 0;
			}
		});
		GameCanvas.sceneView.screens.removeAllElements();
	}

	/** Connects the client to the address "raw" at the given socket and HTTP ports */
	private static void connect(int socketPort, int httpPort) {
		// The address "raw" is given a socket and an HTTP port, and reconnect starts a new
		// connection with them.
		GameCanvas.putSetting("newproxy", "#raw_s127.0.0.1:" + socketPort + "|h127.0.0.1:" + httpPort + "#");
		GameCanvas.serverAddress = "raw#raw";
		GameCanvas.reconnect(null);
	}

	@Test
	public void b_framesSplitOverReadsWithSeveralLinesAndRecords() throws Exception {
		final ServerSocket raw = new ServerSocket(0);
		connect(raw.getLocalPort(), 1);
		Socket socket = raw.accept();
		InputStream in = socket.getInputStream();
		byte[] hello = new byte[64];
		// Up to 64 bytes of the client's first message are read and then ignored.
		in.read(hello);
		OutputStream out = socket.getOutputStream();
		byte[] split = GameServer.frame("<cache>split:1\n".getBytes("UTF-8"), 42405);
		// The frame's first 6 bytes are flushed alone, and the 300 ms pause lets the client read
		// them before the rest arrives.
		out.write(split, 0, 6);
		out.flush();
		Thread.sleep(300);
		out.write(split, 6, split.length - 6);
		byte[] header = GameServer.frame("<cache>header:1\n".getBytes("UTF-8"), 42405);
		// Only one header byte is sent at first, so the frame header has to be joined across two
		// reads.
		out.write(header, 0, 1);
		out.flush();
		Thread.sleep(300);
		out.write(header, 1, header.length - 1);
		out.write(GameServer.frame("<cache>one:1\n<cache>two:2\n".getBytes("UTF-8"), 42405));
		ByteArrayOutputStream mixed = new ByteArrayOutputStream();
		mixed.write("<cache>before:1\n".getBytes("UTF-8"));
		byte[] png = GameServer.png(4, 4, 0xff0000);
		// Between two lines, the frame holds a binary record: the bytes 0, 0, 126, the name "pic"
		// ending in 0, and the image's length in two little-endian bytes.
		mixed.write(new byte[] {0, 0, 126, 'p', 'i', 'c', 0, (byte) png.length, (byte) (png.length >> 8)});
		mixed.write(png);
		mixed.write("<cache>after:1\n".getBytes("UTF-8"));
		out.write(GameServer.frame(mixed.toByteArray(), 42405));
		out.flush();
		// "after" is the last line sent, so waiting for it covers every record written before it.
		Client.waitFor("the lines", new Client.Condition() {
			public boolean holds() {
				return "1".equals(GameCanvas.getSetting("after"));
			}
		});
		assertEquals("1", GameCanvas.getSetting("split"));
		assertEquals("a header over two reads", "1", GameCanvas.getSetting("header"));
		assertEquals("1", GameCanvas.getSetting("one"));
		assertEquals("2", GameCanvas.getSetting("two"));
		assertEquals("1", GameCanvas.getSetting("before"));
		assertNotNull(GameCanvas.imageCache.get("pic"));
		socket.close();
		raw.close();
	}

	@Test
	public void c_httpResumesACutBody() throws Exception {
		// Framed with 0 instead of the socket test's value, and cut after 10 bytes.
		final byte[] reply = GameServer.frame("<cache>first:1\n<cache>resumed:1\n".getBytes("UTF-8"), 0);
		final String[] resumedAt = new String[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String query = exchange.getRequestURI().getQuery();
				InputStream body = exchange.getRequestBody();
				while (body.read() >= 0) {
				}
				if (resumedAt[0] == null && query.startsWith("sn=")) {
					// the header and part of the body, then the connection ends
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(reply, 0, 10);
					resumedAt[0] = "";
				} else if (query.startsWith("pos=")) {
					resumedAt[0] = query;
					byte[] rest = new byte[reply.length - 10];
					System.arraycopy(reply, 10, rest, 0, rest.length);
					exchange.sendResponseHeaders(200, rest.length);
					exchange.getResponseBody().write(rest);
				} else {
					// Every other request, such as a later poll, gets two zero bytes.
					exchange.sendResponseHeaders(200, 2);
					exchange.getResponseBody().write(new byte[2]);
				}
				exchange.close();
			}
		});
		http.start();
		// settingLevel 1 makes connect use HTTP.
		GameCanvas.settingLevel = 1;
		connect(1, http.getAddress().getPort());
		Client.waitFor("the resumed body", new Client.Condition() {
			public boolean holds() {
				return "1".equals(GameCanvas.getSetting("resumed"));
			}
		});
		// The client's resume request has to carry pos=8, and the line that arrived before the cut
		// has to be kept.
		assertEquals("pos=8", resumedAt[0]);
		assertEquals("1", GameCanvas.getSetting("first"));
		http.stop(0);
	}

	@Test
	public void d_gatewayTunnelOfSettingLevel3() throws Exception {
		// a_ stopped the first stand-in: the JVM's SOCKS setting points at the gateway of a new one
		GameServer server = new GameServer(null);
		server.start(0, 0, 0);
		System.setProperty("socksProxyPort", String.valueOf(server.gatewayServer.getLocalPort()));
		GameCanvas.putSetting("usr", null);
		GameCanvas.settingLevel = 3;
		connect(server.socketServer.getLocalPort(), 1);
		Client.waitFor("a new account through the tunnel", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.getSetting("usr") != null;
			}
		});
		assertEquals("new", server.log.get(0));
		server.stop();
	}

	@Test
	public void e_socketModeWithNoHostReachedShowsTheQuitPopup() throws Exception {
		// The free port is closed again right away, so connecting to it finds nothing listening.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		GameCanvas.settingLevel = 2;
		connect(port, 1);
		waitForQuitPopup();
		// When no host is reached, the network thread is cleared as the quit popup appears.
		assertNull(GameCanvas.networkThread);
	}
}
