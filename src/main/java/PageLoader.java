import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 在自己的线程里用 HTTP 读取页面，依次尝试各个地址，读到后显示为一页
 */
public final class PageLoader extends Thread {
	private final Vector urls;
	private final int first;

	public PageLoader(Vector urls, Object listener, int first, long since) {
		this.urls = urls;
		this.first = first;
		// Sets the loading state and starts the thread inside the constructor.
		GameCanvas.loadingState = 1;
		start();
	}

	public final void run() {
		// Tries the addresses from index first onward and stops at the first HTTP 200.
		for (int i = first; i < urls.size(); i++) {
			HttpConnection connection = null;
			InputStream in = null;
			try {
				connection = (HttpConnection) Connector.open((String) urls.elementAt(i));
				// A non-200 reply moves on to the next address without reading the body.
				if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
					in = connection.openInputStream();
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						page.write(b);
					}
					GameCanvas.loadingState = -1;
					GameCanvas.messages.addElement("<pmg(bg)(c:[\u001b ]确定|)>"
							+ new String(page.toByteArray(), "UTF-8").replace('\n', '\u001a'));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
		// Reached only when every address has failed.
		GameCanvas.loadingState = -1;
		GameCanvas.messages.addElement("<pmg>无法打开页面，请检查网络后再试。");
	}
}
