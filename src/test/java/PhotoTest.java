import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Photo upload: camera, name, network, the post and its payload, network A's gateway, leaving, a failed send */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.startInGame();
	}

	/**
	 * A new Command with only this label and the OK type is sent to whatever is displayed at that
	 * moment.
	 */
	static void command(String label) {
		Client.display().commandAction(new Command(label, Command.OK, 1), Client.display().getCurrent());
	}

	/** From the map: the album menu opens the camera */
	static PhotoUploader openCamera() {
		// LEFT_SOFT opens the main menu, '5' opens the album entry, and '1' opens the camera. The
		// digit characters are sent as positive key codes.
		Client.key(Client.LEFT_SOFT);
		Client.waitForWindow("交友相册");
		Client.key('5');
		Client.waitForWindow("拍照上传");
		Client.key('1');
		Client.waitFor("the camera", new Client.Condition() {
			public boolean holds() {
				return Client.display().getCurrent() instanceof Form
						&& ((Form) Client.display().getCurrent()).get(0) instanceof ImageItem;
			}
		});
		// The camera form's "listener" field, found by walking its superclasses, is the
		// PhotoUploader that holds the Player.
		return (PhotoUploader) Client.field(Client.display().getCurrent(), "listener");
	}

	/** The camera; a shot and a name lead to the network form */
	static void shootAndName() {
		openCamera();
		command("拍照");
		// "abc" is refused, and the name form comes back with a label that holds 太短 after its
		// first character.
		Client.fill("abc");
		Client.waitFor("the name asked again", new Client.Condition() {
			public boolean holds() {
				Form form = (Form) Client.display().getCurrent();
				return form.get(0) instanceof TextField && ((TextField) form.get(0)).getLabel().indexOf("太短") > 0;
			}
		});
		Client.fill("海边日落");
		Client.waitFor("the network form", new Client.Condition() {
			public boolean holds() {
				return ((Form) Client.display().getCurrent()).get(0) instanceof ChoiceGroup;
			}
		});
		((ChoiceGroup) ((Form) Client.display().getCurrent()).get(0)).setSelectedIndex(1, true);
	}

	@Test
	public void a_photoIsTakenNamedAndPosted() {
		shootAndName();
		command("发送");
		Client.waitForWindow("照片发送成功");
		assertEquals(1, Client.server.photos.size());
		byte[] png = (byte[]) Client.server.photos.get(0);
		// 0x89 followed by 'P' is how the PNG signature starts, so the posted image is a PNG.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		Client.key(Client.FIRE);
	}

	/** A server that keeps the request's body, path and X-Online-Host header */
	static HttpServer capture(final Object[] request) throws Exception {
		// Port 0 takes a free port, and the 5 is the connection backlog.
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		capture.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
				int b;
				// The whole body is read before any reply is sent. request[0] holds the body, [1]
				// the path and [2] the X-Online-Host header.
				while ((b = in.read()) >= 0) {
					data.write(b);
				}
				request[0] = data.toByteArray();
				request[1] = exchange.getRequestURI().getPath();
				request[2] = exchange.getRequestHeaders().getFirst("X-Online-Host");
				// A 204 with length -1 sends headers only, with no body.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		capture.start();
		return capture;
	}

	@Test
	public void b_payloadLayout() throws Exception {
		final Object[] request = new Object[3];
		HttpServer capture = capture(request);
		String photo = GameCanvas.getSetting("photo");
		// The photo URL is saved before the change and put back once the post has been captured.
		GameCanvas.putSetting("photo", "http://127.0.0.1:" + capture.getAddress().getPort() + "/up");
		shootAndName();
		command("发送");
		Client.waitForWindow("照片发送成功");
		capture.stop(0);
		GameCanvas.putSetting("photo", photo);
		// The captured body goes through GameServer.unchain, and its plain form is laid out as
		// name, then a 0 byte, then a two-byte length, then the image.
		byte[] plain = GameServer.unchain((byte[]) request[0]);
		String text = new String(plain, "ISO-8859-1");
		// The name part is the account name, 0x1d, the password, 0x1a and the photo's name, all in
		// UTF-8.
		byte[] name = (GameCanvas.getSetting("usr") + "\u001d" + GameCanvas.getSetting("pwd") + "\u001a海边日落")
				.getBytes("UTF-8");
		for (int i = 0; i < name.length; i++) {
			assertEquals(name[i], plain[i]);
		}
		int end = name.length;
		assertEquals(0, plain[end]);
		// The length is little-endian. For a 500-byte image, the bytes 244 and 1 give 244 + (1 <<
		// 8) = 500, which must equal the bytes that remain after the 0 byte and the two length
		// bytes.
		int length = (plain[end + 1] & 255) + ((plain[end + 2] & 255) << 8);
		assertEquals(plain.length - end - 3, length);
		// The image begins at end + 3, so end + 4 to end + 7 are the three letters that follow the
		// PNG signature's 0x89 byte.
		assertEquals("PNG", text.substring(end + 4, end + 7));
		Client.key(Client.FIRE);
	}

	@Test
	public void c_networkAPostsThePathThroughTheGateway() throws Exception {
		Object[] request = new Object[3];
		HttpServer gateway = capture(request);
		String port = System.getProperty("http.proxyPort");
		// The JVM's HTTP proxy port is moved to the capture server, and the old port is put back
		// after the post.
		System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
		shootAndName();
		((ChoiceGroup) ((Form) Client.display().getCurrent()).get(0)).setSelectedIndex(0, true);
		command("发送");
		Client.waitForWindow("照片发送成功");
		gateway.stop(0);
		System.setProperty("http.proxyPort", port);
		assertEquals("/photo", request[1]);
		assertEquals("127.0.0.1:" + Client.server.httpServer.getAddress().getPort(), request[2]);
		Client.key(Client.FIRE);
	}

	@Test
	public void d_leavingTheCameraOrTheNameReleasesTheCamera() {
		PhotoUploader uploader = openCamera();
		command("返回");
		// Leaving straight from the camera has to close the Player.
		assertEquals(Player.CLOSED, uploader.player.getState());
		uploader = openCamera();
		command("拍照");
		Client.waitFor("the name form", new Client.Condition() {
			public boolean holds() {
				return ((Form) Client.display().getCurrent()).get(0) instanceof TextField;
			}
		});
		// Leaving from the name form after a shot has to close the Player as well.
		command("返回");
		assertEquals(Player.CLOSED, uploader.player.getState());
		waitForGame();
	}

	@Test
	public void e_aFailedSendOffersToGiveUp() throws Exception {
		shootAndName();
		Client.server.stop();
		command("发送");
		Client.waitFor("the network form again", new Client.Condition() {
			public boolean holds() {
				return Client.display().getCurrent() instanceof Form
						&& ((Form) Client.display().getCurrent()).get(0) instanceof ChoiceGroup
						&& ((ChoiceGroup) ((Form) Client.display().getCurrent()).get(0)).getLabel().indexOf("发送失败") >= 0;
			}
		});
		command("放弃");
		waitForGame();
	}

	static void waitForGame() {
		Client.waitFor("the game again", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.instance.isShown() && GameCanvas.loadingState < 0;
			}
		});
	}
}
