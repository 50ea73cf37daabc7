import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server: a plain program that lets the client run. It listens on
 * 127.0.0.1 only and speaks RelayThread's two transports (socket, and HTTP polling), keeps
 * accounts and roles while it runs, and answers the commands the client's jobs send with the lines
 * and binary records the client parses: log-in and roles, a three-map world with portals and
 * characters, battles, the pilot map, selling, private chat, the assistant's requests, photo
 * upload, the portal page and the dice.
 *
 * Usage: java -cp target/classes GameServer [socketPort httpPort gatewayPort [photoDir]]
 */
public final class GameServer {
	static final int SOCKET_PORT = 7701;
	static final int HTTP_PORT = 7702;
	static final int GATEWAY_PORT = 7703;

	final Random random = new Random();
	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Session> httpSessions = new HashMap<String, Session>();
	final List<byte[]> photos = new ArrayList<byte[]>();
	final List<Socket> connections = new ArrayList<Socket>();
	/** Every command received, in order */
	final List<String> log = new ArrayList<String>();
	final File photoDir;
	ServerSocket socketServer;
	ServerSocket gatewayServer;
	HttpServer httpServer;
	private int nextAccount = 1000;

	GameServer(File photoDir) {
		this.photoDir = photoDir;
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(args.length > 3 ? new File(args[3]) : null);
		server.start(args.length > 2 ? Integer.parseInt(args[0]) : SOCKET_PORT,
				args.length > 2 ? Integer.parseInt(args[1]) : HTTP_PORT, args.length > 2 ? Integer.parseInt(args[2]) : GATEWAY_PORT);
		System.out.println("game server stand-in on 127.0.0.1, socket " + server.socketServer.getLocalPort()
				+ ", http " + server.httpServer.getAddress().getPort() + ", gateway " + server.gatewayServer.getLocalPort());
	}

	void start(int socketPort, int httpPort, int gatewayPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		gatewayServer = new ServerSocket(gatewayPort, 50, local);
		Thread gateway = new Thread(new Runnable() {
			public void run() {
				while (!gatewayServer.isClosed()) {
					try {
						final Socket socket = gatewayServer.accept();
						new Thread(new Runnable() {
							public void run() {
								serveGateway(socket);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stand-in gateway");
		gateway.setDaemon(true);
		gateway.start();
		socketServer = new ServerSocket(socketPort, 50, local);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "stand-in socket");
		acceptor.setDaemon(true);
		acceptor.start();
		httpServer = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serveHttp(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					exchange.sendResponseHeaders(500, -1);
				} finally {
					exchange.close();
				}
			}
		});
		httpServer.start();
	}

	void stop() {
		try {
			socketServer.close();
			gatewayServer.close();
			synchronized (connections) {
				for (int i = 0; i < connections.size(); i++) {
					connections.get(i).close();
				}
			}
		} catch (IOException e) {
		}
		httpServer.stop(0);
	}

	// ---------------------------------------------------------------- transports

	private void accept() {
		while (!socketServer.isClosed()) {
			try {
				final Socket socket = socketServer.accept();
				synchronized (connections) {
					connections.add(socket);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serveSocket(socket);
					}
				}, "stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** "CONNECT address\n", five marker bytes and "kawa\n", then command lines; replies are frames */
	private void serveSocket(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String connect = readLine(in);
			byte[] marker = new byte[5];
			for (int i = 0; i < 5; i++) {
				marker[i] = (byte) in.read();
			}
			String kawa = readLine(in);
			if (!connect.startsWith("CONNECT ") || marker[1] != 94 || !"kawa".equals(kawa)) {
				socket.close();
				return;
			}
			final Session session = new Session(connect.substring(8));
			final OutputStream output = out;
			Thread ticker = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							Thread.sleep(200);
							synchronized (session) {
								session.tick();
								write(output, session.drain());
							}
						}
					} catch (Exception e) {
						// connection closed
					}
				}
			});
			ticker.setDaemon(true);
			ticker.start();
			String line;
			while ((line = readLine(in)) != null) {
				synchronized (session) {
					session.handle(line);
					write(output, session.drain());
				}
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void write(OutputStream out, byte[] payload) throws IOException {
		if (payload.length > 0) {
			out.write(frame(payload, 42405));
			out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString("UTF-8");
			}
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	/** Two-byte header whose value XOR mask is the length, then the payload chained from the header's first byte */
	static byte[] frame(byte[] payload, int mask) {
		int header = payload.length ^ mask;
		byte[] framed = new byte[payload.length + 2];
		framed[0] = (byte) header;
		framed[1] = (byte) (header >> 8);
		byte key = framed[0];
		for (int i = 0; i < payload.length; i++) {
			key = (byte) (payload[i] ^ key);
			framed[i + 2] = key;
		}
		return framed;
	}

	/** Undoes the chain the client's decodeBytes puts on a request body (key: the body's length) */
	static byte[] unchain(byte[] data) {
		byte[] plain = new byte[data.length];
		byte key = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			plain[i] = (byte) (data[i] ^ key);
			key = data[i];
		}
		return plain;
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/photo")) {
			reply(exchange, takePhoto(unchain(body)) ? 200 : 403, new byte[0]);
		} else {
			reply(exchange, 200, poll(path, exchange.getRequestURI().getRawQuery(), body));
		}
	}

	/** One HTTP poll: the body's first line is the session key, the rest are commands; the reply is a frame */
	byte[] poll(String path, String query, byte[] body) throws IOException {
		String text = new String(unchain(body), "UTF-8");
		int newline = text.indexOf('\n');
		String key = newline < 0 ? text : text.substring(0, newline);
		String[] commands = newline < 0 ? new String[0] : text.substring(newline + 1).split("\n");
		Session session;
		synchronized (httpSessions) {
			session = httpSessions.get(key);
			if (session == null) {
				boolean any = false;
				for (int i = 0; i < commands.length; i++) {
					any |= commands[i].length() > 0;
				}
				if (!any) {
					// a poll from before the client took its session key
					return frame(new byte[0], 0);
				}
				session = new Session(path.substring(1));
				session.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
				session.counter = 1 + random.nextInt(0xFFFE);
				httpSessions.put(session.key, session);
				session.send("<sn>" + session.counter + ":" + session.key);
			}
		}
		synchronized (session) {
			if (query != null && query.startsWith("pos=")) {
				int pos = Integer.parseInt(query.substring(4));
				byte[] last = session.lastReply;
				byte[] rest = new byte[Math.max(0, last.length - 2 - pos)];
				System.arraycopy(last, 2 + pos, rest, 0, rest.length);
				return rest;
			}
			for (int i = 0; i < commands.length; i++) {
				if (commands[i].length() > 0) {
					session.handle(commands[i]);
				}
			}
			session.tick();
			session.lastReply = frame(session.drain(), key.equals(session.key) ? session.counter : 0);
			return session.lastReply;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			exchange.getResponseBody().write(data);
		}
	}

	// ---------------------------------------------------------------- photo upload and the gateway port

	/** name, 29, password, 26, photo name, 0, length (2 bytes, low first), PNG */
	boolean takePhoto(byte[] payload) throws IOException {
		int a = indexOf(payload, 29, 0);
		int b = indexOf(payload, 26, a + 1);
		int c = indexOf(payload, 0, b + 1);
		if (a < 0 || b < 0 || c < 0 || c + 3 > payload.length) {
			return false;
		}
		String user = new String(payload, 0, a, "UTF-8");
		String password = new String(payload, a + 1, b - a - 1, "UTF-8");
		String name = new String(payload, b + 1, c - b - 1, "UTF-8");
		int length = (payload[c + 1] & 255) + ((payload[c + 2] & 255) << 8);
		Account account;
		synchronized (accounts) {
			account = accounts.get(user);
		}
		if (account == null || !account.password.equals(password) || c + 3 + length > payload.length) {
			return false;
		}
		byte[] png = new byte[length];
		System.arraycopy(payload, c + 3, png, 0, length);
		synchronized (photos) {
			photos.add(png);
		}
		if (photoDir != null) {
			photoDir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(photoDir, name + ".png"));
			out.write(png);
			out.close();
		}
		System.out.println("photo " + name + " from " + user + " (" + length + " bytes)");
		return true;
	}

	private static int indexOf(byte[] data, int value, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The gateway port, for a client started with http.proxyHost=127.0.0.1 and http.proxyPort at
	 * this port: what it sends to the portal's host name or to the fixed gateway address of network A
	 * then reaches this machine. The portal's host gets the portal page; the rest is a poll or a
	 * photo as on the HTTP port. A SOCKS connection (first byte 5) is 高速2's tunnel.
	 */
	private void serveGateway(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			int first = in.read();
			if (first == 5) {
				tunnel(socket);
				return;
			}
			String[] request = ((char) first + readLine(in)).split(" ");
			int length = 0;
			String line;
			while ((line = readLine(in)) != null && line.trim().length() > 0) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			byte[] body = new byte[length];
			for (int read = 0; read < length;) {
				read += in.read(body, read, length - read);
			}
			java.net.URI uri = new java.net.URI(request[1]);
			byte[] reply;
			int status = 200;
			if ("portal.example".equals(uri.getHost())) {
				reply = "游戏门户\u001d最新消息\n  东海一区、二区开放，欢迎新老玩家。\n  每周一和周四上午例行维护。".getBytes("UTF-8");
			} else if (uri.getPath().endsWith("/photo")) {
				reply = new byte[0];
				status = takePhoto(unchain(body)) ? 200 : 403;
			} else {
				reply = poll(uri.getPath().replaceAll("/+", "/"), uri.getRawQuery(), body);
			}
			OutputStream out = socket.getOutputStream();
			// Every status goes out with the reason phrase OK, 403 included.
			out.write(("HTTP/1.0 " + status + " OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("UTF-8"));
			out.write(reply);
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 高速2's gateway, for a client started with socksProxyHost=127.0.0.1 and socksProxyPort at the
	 * gateway port: what it opens to the fixed gateway address reaches this machine as a SOCKS 5
	 * connection (its version byte already read). Whatever address it asks for, the tunnel's
	 * "CONNECT host:port HTTP/1.1" and empty line get a success line, then the game's socket protocol.
	 */
	private void tunnel(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		// This reads the offered methods and always chooses 0. A SOCKS 5 server answers 255 when
		// it supports none of the offered methods.
		for (int methods = in.read(); methods > 0; methods--) {
			in.read();
		}
		out.write(new byte[] {5, 0});
		out.flush();
		// version, command, reserved, address type, then the address and the port
		in.read();
		in.read();
		in.read();
		int type = in.read();
		for (int skip = (type == 1 ? 4 : type == 4 ? 16 : in.read()) + 2; skip > 0; skip--) {
			in.read();
		}
		// Success is answered for any command and address. A SOCKS 5 server refuses commands it
		// does not support.
		out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		out.flush();
		String line;
		while ((line = readLine(in)) != null && line.trim().length() > 0) {
			// the tunnel's CONNECT line
		}
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
		out.flush();
		synchronized (connections) {
			connections.add(socket);
		}
		serveSocket(socket);
	}

	// ---------------------------------------------------------------- world data

	/** Map 1 village, 2 forest, 3 cave; a portal event maps to [target map, x, y] */
	static final int[][] PORTALS = {{2001, 1, 11, 5, 2, 1, 5}, {2002, 2, 0, 5, 1, 10, 5},
			{4003, 2, 13, 5, 3, 1, 4}, {4004, 3, 0, 4, 2, 12, 5}};
	/** Names of the maps and the pilot map's places by id (4, the harbour, has no map) */
	static final String[] MAP_NAMES = {"", "村庄", "森林", "山洞", "海港"};
	static final int[][] MAP_SIZES = {{0, 0}, {12, 10}, {14, 10}, {10, 8}};
	static final int[] MONSTERS = {0, 0, 6, 4};
	static final int[][] SPAWNS = {{0, 0}, {3, 5}, {2, 5}, {2, 4}};

	static byte[] mapData(int id) {
		int w = MAP_SIZES[id][0];
		int h = MAP_SIZES[id][1];
		byte[] data = new byte[2 + w * h * 4];
		data[0] = (byte) w;
		data[1] = (byte) h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = 2 + (y * w + x) * 4;
				boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1
						|| (id == 1 && x == 6 && y > 5) || (id == 3 && y == 3 && x > 2 && x < 7);
				data[i] = (byte) (id == 3 ? 3 : (x + y) % 5 == 0 ? 1 : 0);
				data[i + 3] = (byte) (wall ? 0 : 15);
			}
		}
		for (int i = 0; i < PORTALS.length; i++) {
			if (PORTALS[i][1] == id) {
				int t = 2 + (PORTALS[i][3] * w + PORTALS[i][2]) * 4;
				data[t + 1] = (byte) PORTALS[i][0];
				data[t + 2] = (byte) (PORTALS[i][0] >> 8);
				data[t + 3] = 15;
			}
		}
		return data;
	}

	/** Characters per map: id, x, y, glyph, name, options */
	static final Object[][] NPCS = {{101, 1, 5, 3, "101", "村长", "adek"}, {102, 1, 8, 6, "102", "商人", "abc;[~price]询价"},
			{103, 2, 6, 3, "103", "樵夫", null}, {104, 3, 5, 5, "104", "守洞人", "a"}};

	/** Glyph in the client's layout: eight directions of one frame, then a plain PNG */
	static byte[] glyph(int id) throws IOException {
		BufferedImage image = new BufferedImage(16, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((id % 37) / 37f, 0.6f, 0.9f)));
		g.fillRect(0, 0, 16, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0, 0, 16, 24, 0, 0, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0});
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static final class Account {
		final String name;
		String password;
		final List<Role> roles = new ArrayList<Role>();
		final List<String[]> mail = new ArrayList<String[]>();

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	static final class Role {
		final String glyph;
		final String name;
		int map = 1;
		int x = 3;
		int y = 5;
		int hp = 100;
		int mp = 100;
		int silver = 100;
		boolean pet;
		boolean auto;
		final List<String> skills = new ArrayList<String>();
		final Map<Integer, Integer> bag = new HashMap<Integer, Integer>();
		final Set<Integer> visited = new HashSet<Integer>();

		Role(String glyph, String name) {
			this.glyph = glyph;
			this.name = name;
			bag.put(7, 3);
			bag.put(8, 5);
			visited.add(1);
		}
	}

	static final String[] ITEMS = {"", "", "", "", "", "", "", "金创药", "狼皮"};
	static final int[] PRICES = {0, 0, 0, 0, 0, 0, 0, 10, 4};

	/** One fighter: id 1 the role, 2 its pet, 11 and up the monsters */
	static final class Fighter {
		final int id;
		final String glyph;
		final String name;
		int hp;
		int mp;

		Fighter(int id, String glyph, String name, int hp, int mp) {
			this.id = id;
			this.glyph = glyph;
			this.name = name;
			this.hp = hp;
			this.mp = mp;
		}
	}

	static final class Battle {
		final List<Fighter> own = new ArrayList<Fighter>();
		final List<Fighter> enemies = new ArrayList<Fighter>();
		String playerCommand;
		String petCommand;
		boolean auto;
		boolean ended;
		long waitingSince;
	}

	// ---------------------------------------------------------------- one client

	final class Session {
		final String address;
		String key = "";
		int counter;
		byte[] lastReply = new byte[2];
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final List<Object[]> timed = new ArrayList<Object[]>();
		private int stage;
		private Account account;
		private Role role;
		private Battle battle;
		private final Set<String> clientMaps = new HashSet<String>();
		private final Set<String> clientGlyphs = new HashSet<String>();

		Session(String address) {
			this.address = address;
		}

		void send(String line) {
			try {
				out.write(line.getBytes("UTF-8"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			out.write('\n');
		}

		/** A binary record: two bytes in 0..8, its type, a NUL-ended name, a 2-byte length and the data */
		void record(int type, String name, byte[] head, byte[] data) {
			out.write(0);
			out.write(0);
			out.write(type);
			try {
				out.write(name.getBytes("UTF-8"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			out.write(0);
			out.write(head, 0, head.length);
			out.write(data.length & 255);
			out.write(data.length >> 8);
			out.write(data, 0, data.length);
		}

		/** A line sent on a later read, not before the delay: it reaches the client as a batch of its own */
		void later(String line, long delay) {
			long due = System.currentTimeMillis() + delay;
			int at = timed.size();
			while (at > 0 && ((Long) timed.get(at - 1)[0]).longValue() > due) {
				at--;
			}
			timed.add(at, new Object[] {Long.valueOf(due), line});
		}

		/** What the client reads now: the output so far, then the later lines that are due */
		byte[] drain() {
			long now = System.currentTimeMillis();
			while (!timed.isEmpty() && ((Long) timed.get(0)[0]).longValue() <= now) {
				send((String) timed.remove(0)[1]);
			}
			byte[] data = out.toByteArray();
			out.reset();
			return data;
		}

		void handle(String line) {
			System.out.println("stand-in got: " + line);
			synchronized (log) {
				log.add(line);
			}
			if ("first".equals(address)) {
				if (line.equals("getua")) {
					send("<ua>176x208");
				}
				return;
			}
			if (stage == 0) {
				logIn(line);
			} else if (stage == 1) {
				// the UA line: version, then the newest private message id the client holds
				int sep = line.indexOf('\u001d');
				int bar = line.indexOf('|', sep);
				long newest = Long.parseLong(line.substring(sep + 1, bar < 0 ? line.length() : bar));
				stage = 2;
				for (int i = 0; i < account.mail.size(); i++) {
					String[] m = account.mail.get(i);
					if (Long.parseLong(m[0]) > newest) {
						send(mailLine(m));
					}
				}
			} else if (line.startsWith("#maps 60")) {
				addAll(clientMaps, line.substring(8));
			} else if (line.startsWith("#chs")) {
				addAll(clientGlyphs, line.substring(4));
			} else if (line.startsWith("#ch 60 ")) {
				int id = Integer.parseInt(line.substring(7).trim());
				try {
					byte[] g = glyph(id);
					out.write(new byte[] {0, 0, 125, 1, (byte) g.length, (byte) (g.length >> 8), (byte) id,
							(byte) (id >> 8)}, 0, 8);
					out.write(g, 0, g.length);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else if (role == null) {
				roles(line);
			} else {
				play(line);
			}
		}

		private void addAll(Set<String> set, String list) {
			String[] keys = list.trim().split(",");
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].length() > 0) {
					set.add(keys[i]);
				}
			}
		}

		private void logIn(String line) {
			if (line.equals("new")) {
				synchronized (accounts) {
					account = new Account("\u001f" + (nextAccount++), String.valueOf(100000 + random.nextInt(900000)));
					accounts.put(account.name, account);
				}
			} else {
				// a generated name starts with char 31 too, so the name ends at the last one
				int end = line.indexOf('\u001e');
				int sep = line.lastIndexOf('\u001f', end);
				if (sep < 0 || end < sep) {
					return;
				}
				String name = line.substring(0, sep);
				String password = line.substring(sep + 1, end);
				synchronized (accounts) {
					account = accounts.get(name);
					if (account == null) {
						// an account this run has not seen registers with its first log-in
						account = new Account(name, password);
						accounts.put(name, account);
					}
				}
				if (!account.password.equals(password)) {
					account = null;
					send("<pmg>帐号或密码错误，请重新登录。");
					return;
				}
			}
			send("<cache>usr:" + account.name);
			send("<cache>pwd:" + account.password);
			stage = 1;
			roleList();
		}

		private void roleList() {
			StringBuffer list = new StringBuffer("<r>charset ");
			for (int i = 0; i < account.roles.size(); i++) {
				Role r = account.roles.get(i);
				list.append(i > 0 ? "|" : "").append('[').append(i + 1).append(']').append(r.glyph).append(':')
						.append(r.name);
			}
			send(list.toString());
		}

		private void roles(String line) {
			if (account == null) {
				return;
			}
			if (line.startsWith("sel ")) {
				role = account.roles.get(Integer.parseInt(line.substring(4)) - 1);
				if (account.mail.isEmpty()) {
					account.mail.add(new String[] {"1001", "小红", "东海一区", "好友", "你好，一起去森林打怪吗？"});
					account.mail.add(new String[] {"1002", "老张", "东海一区", "路人", "村长那里可以学技能。"});
					for (int i = 0; i < account.mail.size(); i++) {
						send(mailLine(account.mail.get(i)));
					}
				}
				enterMap();
			} else if (line.startsWith("del ")) {
				account.roles.remove(Integer.parseInt(line.substring(4)) - 1);
				roleList();
			} else if (line.startsWith("<create>")) {
				int sep = line.indexOf(':');
				if (account.roles.size() < 3 && sep > 8) {
					account.roles.add(new Role(line.substring(8, sep), line.substring(sep + 1)));
				}
				roleList();
			}
		}

		private String mailLine(String[] m) {
			return "<imold(im:" + m[0] + "\u001d" + m[1] + "\u001d" + m[2] + "\u001d" + m[3] + ")>" + m[4];
		}

		/** Walk line first, then the map record the client lacks, the place, characters, talk and title */
		private void enterMap() {
			role.visited.add(role.map);
			send("<r>walk 1");
			String key = "m" + role.map;
			if (!clientMaps.contains(key)) {
				record(127, key, new byte[0], mapData(role.map));
			}
			if (role.map == 1 && !clientGlyphs.contains("`face")) {
				try {
					record(126, "face", new byte[0], png(16, 16, 0xE0A060));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				clientGlyphs.add("`face");
			}
			send("<r>map " + key + "," + role.x + "," + role.y + "," + MONSTERS[role.map] + "," + role.glyph + ","
					+ role.name);
			for (int i = 0; i < NPCS.length; i++) {
				Object[] n = NPCS[i];
				if (((Integer) n[1]).intValue() == role.map) {
					send("<r>npc " + n[0] + ":" + n[2] + "," + n[3] + "," + n[4] + "," + n[5] + ","
							+ (n[6] == null ? "" : n[6]));
				}
			}
			if (role.map == 1) {
				send("<r>mv 102,5577");
			}
			send("<r>dialog <pmg>{`face}今天天气不错。\u001f<pmg>听说森林里有野狼出没。");
			send("<r>tips 方向键行走，确定键交谈。\u001f左软键打开主菜单。\u001f森林和山洞里会遇到怪物。");
			send("<r>killcycle 30");
			// the place's title follows once the map has loaded
			later("<title>" + MAP_NAMES[role.map], 1200);
		}

		private void play(String line) {
			if (line.startsWith("#")) {
				step(Integer.parseInt(line.substring(1)));
			} else if (line.startsWith("t l ")) {
				int event = Integer.parseInt(line.substring(4));
				for (int i = 0; i < PORTALS.length; i++) {
					if (PORTALS[i][0] == event && PORTALS[i][1] == role.map) {
						role.map = PORTALS[i][4];
						role.x = PORTALS[i][5];
						role.y = PORTALS[i][6];
						enterMap();
						if (role.map == 3) {
							// the cave's bats fall on whoever comes in
							startBattle();
						}
						return;
					}
				}
				send("<r>cnt");
			} else if (line.startsWith("map move ")) {
				int id = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
				if (id >= 1 && id <= 3 && role.visited.contains(id)) {
					role.map = id;
					role.x = SPAWNS[id][0];
					role.y = SPAWNS[id][1];
					enterMap();
				} else {
					send("<pmg>那个地方您尚未探索，请探索过再试。");
				}
			} else if (line.startsWith("map ")) {
				// "map info <map> <id>": the place under the pilot map's cursor
				int id = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
				send("<pmg>" + line.substring(4) + "：这里是" + MAP_NAMES[Math.min(4, Math.max(1, id))] + "附近。");
			} else if (line.equals("kill") && battle == null) {
				if (MONSTERS[role.map] > 0) {
					startBattle();
				} else {
					send("<r>walk 1");
				}
			} else if (line.equals("silverheal")) {
				role.hp = 100;
				role.mp = 100;
				role.silver -= 5;
				send("<msg>银币补血：生命和精力已补满");
			} else if (battle != null) {
				fight(line);
			} else if (line.startsWith("cache ")) {
				cache(line.substring(6));
			} else if (line.startsWith("npc ") || line.startsWith("~npc ")) {
				npc(line.substring(line.indexOf("npc ") + 4));
			} else if (line.equals("selspl")) {
				if (role.skills.isEmpty()) {
					send("<pmg(g:y)>你目前并没有学会任何技能，可以到村长那里学习。");
				} else {
					StringBuffer menu = new StringBuffer("<menu(g:a)>你会以下战斗技能");
					for (int i = 0; i < role.skills.size(); i++) {
						menu.append("|[").append(i + 1).append(']').append(role.skills.get(i)).append("\u0018s1");
					}
					send(menu.toString());
				}
			} else if (line.equals("petcmd 7")) {
				if (role.pet) {
					send("<menu(x:~)>请选择任命中的副官|[0 s]小白");
				} else {
					send("<pmg(g:y)>你还是新手，暂时还没有副官。");
				}
			} else if (line.equals("0 s")) {
				send("<pmg>副官小白的技能\u001a\u001b3撕咬\u001ba\u001a\u001a\u001b3猛扑\u001ba\u001a\u001a天赋·忠诚\u001a");
			} else if (line.equals("cnt")) {
				send("<r>cnt");
			} else if (line.startsWith("sell ")) {
				sell(line.substring(5));
			} else if (line.equals("map")) {
				pilotMap();
			} else if (line.startsWith("\u0016xx")) {
				chat(line.substring(3));
			} else if (line.equals("imshow")) {
				send("<imshow");
			} else if (line.equals("role")) {
				send("<pmg>" + role.name + "\u001d生命 " + role.hp + "%  精力 " + role.mp + "%\u001a银币 " + role.silver
						+ "\u001a技能 " + role.skills + "\u001a副官 " + (role.pet ? "小白" : "无"));
			} else if (line.equals("bag")) {
				StringBuffer bag = new StringBuffer("<pmg>行囊\u001d");
				for (Map.Entry<Integer, Integer> e : role.bag.entrySet()) {
					bag.append(ITEMS[e.getKey().intValue()]).append(" x").append(e.getValue()).append('\u001a');
				}
				send(bag.append("银币 ").append(role.silver).toString());
			} else if (line.equals("album")) {
				send("<menu(g:b)>交友相册|[~photo]拍照上传|[~imshow]私聊记录");
			} else if (line.equals("photo")) {
				send("<photo>");
			} else if (line.equals("dice")) {
				send("<dice>" + (1 + random.nextInt(6)));
			} else if (line.startsWith("dice ")) {
				send(line.endsWith("0") ? "<pmg>今天的收益：银币 " + (role.silver += 10) : "<r>cnt");
			} else if (line.equals("quit")) {
				send("<quitgame");
			} else if (!line.equals("?") && !line.equals("eft")) {
				send("<r>cnt");
			}
		}

		/** Moves of the 16 step and turn commands, in tiles */
		private void step(int code) {
			int[] dx = {0, 0, 0, -1, 1, -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0};
			int[] dy = {0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0};
			if (code >= 1 && code <= 16) {
				role.x += dx[code];
				role.y += dy[code];
			}
		}

		private void cache(String name) {
			if (name.equals("0st")) {
				send("<cache>0st:<menu(g:a)>主菜单|[~role]人物状态|[~bag]行囊|[~map]领航图|[~imshow]私聊|[~album]交友相册"
						+ "|[~dice]骰子|[~quit]退出游戏");
			} else if (name.startsWith("f")) {
				String[] help = {"", "<pmg>战斗帮助\u001d上下键选择，确定键执行。", "", "<pmg>快捷键\u001d1 帮助  3 快捷键  7 逃跑说明  9 自动战斗",
						"", "", "", "<pmg>逃跑\u001d逃跑成功后回到地图。"};
				int n = name.charAt(1) - '0';
				send("<cache>" + name + ":" + (n > 0 && n < help.length && help[n].length() > 0 ? help[n] : "<pmg>无"));
			} else if (name.equals("xy_flist")) {
				send("<cache>xy_flist:<menu(g:b)>好友列表|[~imshow]小红|[~imshow]老张");
			} else {
				send("<cache>" + name + ":<pmg>无");
			}
		}

		private void npc(String command) {
			String[] words = command.split(" ");
			int id = Integer.parseInt(words[0]);
			String option = words.length > 1 ? words[1] : "a";
			String name = "";
			for (int i = 0; i < NPCS.length; i++) {
				if (((Integer) NPCS[i][0]).intValue() == id) {
					name = (String) NPCS[i][5];
				}
			}
			if (option.equals("a")) {
				send("<pmg>" + name + "\u001d你好，" + role.name + "。");
			} else if (option.equals("b")) {
				send("<pmg>" + name + "\u001d今天没有货了，改天再来吧。");
			} else if (option.equals("c")) {
				StringBuffer sell = new StringBuffer("<sell(x:sell )>出售物品");
				for (Map.Entry<Integer, Integer> e : role.bag.entrySet()) {
					sell.append("|[").append(e.getKey()).append(']').append(ITEMS[e.getKey().intValue()]).append(" x")
							.append(e.getValue());
				}
				send(sell.toString());
			} else if (option.equals("d")) {
				send("<pmg>" + name + "\u001d去森林打败野狼，再来找我。");
			} else if (option.equals("e")) {
				String skill = role.skills.contains("火球术") ? "治疗术" : "火球术";
				if (!role.skills.contains(skill)) {
					role.skills.add(skill);
				}
				send("<pmg>" + name + "\u001d你学会了" + skill + "。");
			} else if (option.equals("k")) {
				role.pet = true;
				send("<pmg>" + name + "\u001d小白成为了你的副官。");
			} else {
				send("<pmg>" + name + "\u001d" + option + "：以后再说吧。");
			}
		}

		private void sell(String list) {
			int earned = 0;
			String[] entries = list.split(";");
			for (int i = 0; i < entries.length; i++) {
				int sep = entries[i].indexOf(',');
				Integer item = Integer.valueOf(entries[i].substring(0, sep).trim());
				int amount = Integer.parseInt(entries[i].substring(sep + 1).trim());
				Integer have = role.bag.get(item);
				if (have == null) {
					continue;
				}
				int sold = amount < 0 || amount > have.intValue() ? have.intValue() : amount;
				if (sold == have.intValue()) {
					role.bag.remove(item);
				} else {
					role.bag.put(item, Integer.valueOf(have.intValue() - sold));
				}
				earned += sold * PRICES[item.intValue()];
			}
			role.silver += earned;
			send("<pmg>出售成功，获得银币 " + earned + "。");
		}

		/** Record 124: the marked place, the highlighted place, then nodes with states and edges */
		private void pilotMap() {
			int[][] nodes = {{1, 2, 2}, {2, 5, 2}, {3, 8, 3}, {4, 5, 5}};
			int[][] edges = {{0, 1}, {1, 2}, {1, 3}};
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(0);
			data.write(0);
			data.write(nodes.length);
			data.write(edges.length);
			try {
				data.write("东海".getBytes("UTF-8"));
				data.write(0);
				for (int i = 0; i < nodes.length; i++) {
					int id = nodes[i][0];
					boolean known = role.visited.contains(id);
					data.write(nodes[i][1] | (nodes[i][2] << 4));
					data.write((known ? (id == role.map ? 3 : 2) : 5) | ((id == 1 ? 1 : 0) << 4));
					data.write(id);
					data.write(0);
					data.write(MAP_NAMES[id].getBytes("UTF-8"));
					data.write(0);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			for (int i = 0; i < edges.length; i++) {
				int[] a = nodes[edges[i][0]];
				int[] b = nodes[edges[i][1]];
				data.write(a[1] | (a[2] << 4));
				data.write(b[1] | (b[2] << 4));
			}
			record(124, "world", new byte[] {(byte) role.map, 0, (byte) 0xff, (byte) 0xff, 0, 0}, data.toByteArray());
		}

		private void chat(String command) {
			if (command.startsWith("im ")) {
				int say = command.indexOf(" say ");
				account.mail.add(new String[] {String.valueOf(-account.mail.size() - 1), command.substring(3, say),
						"", "", "你回复道：" + command.substring(say + 5)});
				send("<msg>消息已发送给" + command.substring(3, say));
			} else if (command.startsWith("imAcc ")) {
				String[] words = command.split(" ");
				String[] answers = {"info", "交友信息：东海一区的玩家。", "photo", "相册里还没有照片。", "fnd", "已加为好友。"};
				for (int i = 0; i < answers.length; i += 2) {
					if (words.length > 2 && words[2].equals(answers[i])) {
						send("<pmg>" + words[1] + "\u001d" + answers[i + 1]);
					}
				}
			}
		}

		// ---------------------------------------------------------- battle

		private void startBattle() {
			battle = new Battle();
			Battle b = battle;
			b.own.add(new Fighter(1, role.glyph, role.name, role.hp, role.mp));
			if (role.pet) {
				b.own.add(new Fighter(2, "86", "小白", 100, 100));
			}
			int count = role.map == 2 ? 2 : 1;
			for (int i = 0; i < count; i++) {
				b.enemies.add(new Fighter(11 + i, role.map == 3 ? "2002" : "2001", role.map == 3 ? "蝙蝠" : "野狼", 100, 100));
			}
			send("<r>combat");
			for (int i = 0; i < b.own.size(); i++) {
				person(0, b.own.size(), i + 1, b.own.get(i));
			}
			for (int i = 0; i < b.enemies.size(); i++) {
				person(1, b.enemies.size(), i + 1, b.enemies.get(i));
			}
			if (role.skills.isEmpty()) {
				send("<r>skill");
			} else {
				StringBuffer skills = new StringBuffer("<r>skill <menu(x:sk )(g:z)>技能");
				for (int i = 0; i < role.skills.size(); i++) {
					skills.append("|[").append(i + 1).append(']').append(role.skills.get(i))
							.append(role.skills.get(i).equals("治疗术") ? "\u0018s0" : "\u0018s1");
				}
				send(skills.toString());
			}
			Integer potions = role.bag.get(Integer.valueOf(7));
			send(potions == null ? "<r>item" : "<r>item <menu(x:use )(g:z)>物品|[7]金创药 x" + potions + "\u0018s0");
			send(role.pet ? "<r>pets<menu(x:pk )(g:z)>副官技能|[1]撕咬\u0018s1|[2]猛扑\u0018s1" : "<r>pets");
			send("<r>ownpet" + (role.pet ? 1 : 0));
			send("<r>fight");
			prompt();
			if (role.auto) {
				// auto battle stays on from the last battle
				b.auto = true;
				send("<r>auto 1");
				round("attack 0", role.pet ? "peta 0" : null);
			}
		}

		/** A round the player lets run out (the client's countdown) is fought with plain attacks */
		void tick() {
			if (battle != null && battle.waitingSince > 0
					&& System.currentTimeMillis() - battle.waitingSince > 12000) {
				round("attack 0", role.pet ? "peta 0" : null);
			}
		}

		/** The fighters' state, in a batch of its own: the prompt for the next round */
		private void prompt() {
			battle.waitingSince = System.currentTimeMillis();
			List<Fighter> all = new ArrayList<Fighter>(battle.own);
			all.addAll(battle.enemies);
			for (int i = 0; i < all.size(); i++) {
				Fighter f = all.get(i);
				later("<r>lm " + f.id + "," + f.hp + "," + f.mp, 200);
			}
		}

		private void person(int side, int slots, int slot, Fighter f) {
			send("<r>person " + side + slots + slot + "  " + f.name + "," + f.glyph + "," + f.id + "," + f.hp + ","
					+ f.mp + ",0");
		}

		private void fight(String line) {
			Battle b = battle;
			boolean pet = line.startsWith("peta ") || line.startsWith("pk ") || line.equals("pete");
			if (line.equals("~f9") || line.equals("f9")) {
				b.auto = !b.auto;
				role.auto = b.auto;
				send("<r>auto " + (b.auto ? 1 : 0));
				send("<r>cnt");
				if (b.auto && !b.ended) {
					round("attack 0", role.pet ? "peta 0" : null);
				}
			} else if (line.equals("eft")) {
				if (b.ended) {
					battle = null;
					role.x = Math.max(1, role.x);
					enterMap();
				} else {
					prompt();
					if (b.auto) {
						round("attack 0", role.pet ? "peta 0" : null);
					}
				}
			} else if (line.startsWith("cache ")) {
				cache(line.substring(6));
			} else if (pet || line.startsWith("attack ") || line.startsWith("sk ") || line.startsWith("use ")
					|| line.equals("escape")) {
				if (b.playerCommand != null) {
					// the player's command is in (so the role has a pet): this one is the pet's, whatever its kind
					round(b.playerCommand, line);
				} else if (!pet) {
					b.playerCommand = line;
					if (!role.pet || line.equals("escape")) {
						round(line, null);
					}
				}
			} else if (!line.equals("?")) {
				send("<r>cnt");
			}
		}

		/** Works out one round from the player's and pet's commands and sends its act events */
		private void round(String player, String pet) {
			Battle b = battle;
			b.playerCommand = null;
			b.waitingSince = 0;
			int t = 0;
			send("<r>step 1");
			if (player.equals("escape")) {
				send("<r>act7 0,逃跑成功");
				end("<r>act9 6");
				return;
			}
			t = act(b.own.get(0), player, t);
			if (pet != null && b.own.size() > 1 && !pet.equals("pete")) {
				t = act(b.own.get(1), pet, t);
			}
			boolean won = true;
			for (int i = 0; i < b.enemies.size(); i++) {
				won &= b.enemies.get(i).hp <= 0;
			}
			if (!won) {
				for (int i = 0; i < b.enemies.size(); i++) {
					Fighter m = b.enemies.get(i);
					if (m.hp > 0) {
						Fighter target = b.own.get(0);
						int damage = 3 + random.nextInt(4);
						target.hp = Math.max(0, target.hp - damage);
						send("<r>act1 " + t + "," + m.id + "," + target.id + ",");
						send("<r>act0 " + (t + 5) + "," + target.id + ",,-" + damage + ",,");
						t += 8;
					}
				}
			}
			role.hp = b.own.get(0).hp;
			role.mp = b.own.get(0).mp;
			if (won) {
				send("<r>act7 " + t + ",战斗胜利");
				end("<r>act9 " + Math.max(20, t + 6));
			} else if (role.hp <= 0) {
				send("<r>act7 " + t + ",你被打败了");
				role.hp = 30;
				role.map = 1;
				role.x = SPAWNS[1][0];
				role.y = SPAWNS[1][1];
				end("<r>act9 " + Math.max(20, t + 6));
			} else {
				send("<r>act9 " + Math.max(20, t + 4));
			}
		}

		private void end(String last) {
			battle.ended = true;
			send("<r>endfight");
			send(last);
		}

		/** One action: a melee attack, a skill with its animation, or an item; returns the next free frame */
		private int act(Fighter actor, String command, int t) {
			String[] words = command.split(" ");
			Fighter target = find(words.length > 2 ? words[2] : words.length > 1 ? words[1] : "0",
					!command.startsWith("use ") && !isHeal(command));
			if (command.startsWith("use ")) {
				Integer have = role.bag.get(Integer.valueOf(7));
				if (have != null) {
					if (have.intValue() > 1) {
						role.bag.put(Integer.valueOf(7), Integer.valueOf(have.intValue() - 1));
					} else {
						role.bag.remove(Integer.valueOf(7));
					}
					target.hp = Math.min(100, target.hp + 30);
					send("<r>act2 " + t + "," + actor.id + ",heal,,,金创药");
					send("<r>act0 " + (t + 4) + "," + target.id + ",,+30,,");
				}
				return t + 8;
			}
			if (command.startsWith("sk ") || command.startsWith("pk ")) {
				if (isHeal(command)) {
					actor.mp = Math.max(0, actor.mp - 10);
					target.hp = Math.min(100, target.hp + 30);
					send("<r>act2 " + t + "," + actor.id + ",heal,,,治疗术");
					send("<r>act0 " + (t + 4) + "," + target.id + ",,+30,,");
					return t + 8;
				}
				int damage = 35 + random.nextInt(11);
				actor.mp = Math.max(0, actor.mp - 10);
				target.hp = Math.max(0, target.hp - damage);
				send("<r>act2 " + t + "," + actor.id + ",fire,,,技能");
				send("<r>act3 " + (t + 4) + "," + actor.id + "," + target.id + ",fire,");
				send("<r>act0 " + (t + 8) + "," + target.id + ",,-" + damage + ",,slsh");
				t += 12;
			} else {
				int damage = 25 + random.nextInt(16);
				target.hp = Math.max(0, target.hp - damage);
				send("<r>act1 " + t + "," + actor.id + "," + target.id + ",");
				send("<r>act0 " + (t + 5) + "," + target.id + ",,-" + damage + ",,");
				t += 8;
			}
			if (target.hp <= 0) {
				send("<r>act4 " + t + "," + target.id);
			}
			return t;
		}

		private boolean isHeal(String command) {
			return command.startsWith("sk ") && role.skills.indexOf("治疗术") + 1 == Integer.parseInt(command.split(" ")[1]);
		}

		/** The named target if it stands, else the first standing enemy (or the role for a friendly act) */
		private Fighter find(String id, boolean enemy) {
			List<Fighter> side = enemy ? battle.enemies : battle.own;
			for (int i = 0; i < side.size(); i++) {
				if (String.valueOf(side.get(i).id).equals(id) && side.get(i).hp > 0) {
					return side.get(i);
				}
			}
			for (int i = 0; i < side.size(); i++) {
				if (side.get(i).hp > 0) {
					return side.get(i);
				}
			}
			return side.get(0);
		}
	}
}
