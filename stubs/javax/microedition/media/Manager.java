package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the camera device, ahead of the host jar's Manager (whose createPlayer gives null
 * for every locator): "capture://video" gives a Player whose VideoControl shows a preview and takes
 * snapshots, small PNGs it draws. Only the member the client calls.
 */
public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://video")) {
			throw new MediaException("no player for " + locator);
		}
		return new Camera();
	}

	/** The camera: a player that is its own video control */
	static final class Camera implements Player, VideoControl {
		private int state = UNREALIZED;
		private int shots;

		public Object initDisplayMode(int mode, Object arg) {
			byte[] preview = picture(96, 72);
			return new ImageItem(null, Image.createImage(preview, 0, preview.length), ImageItem.LAYOUT_CENTER, "camera");
		}

		/**
		 * imageType is ignored and the result is always PNG, unlike JSR-135, where it picks the
		 * encoding.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException {
			if (state == CLOSED) {
				throw new MediaException("closed");
			}
			shots++;
			return picture(160, 120);
		}

		/** A gradient that changes with each shot */
		private byte[] picture(int w, int h) {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setPaint(new GradientPaint(0, 0, new Color(40 * shots % 256, 90, 160), w, h, Color.WHITE));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", png);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return png.toByteArray();
		}

		/**
		 * Unlike JSR-135, a closed camera can be realized again without an IllegalStateException.
		 */
		public void realize() {
			state = REALIZED;
		}

		public void prefetch() {
			state = PREFETCHED;
		}

		public void start() {
			state = STARTED;
		}

		public void stop() {
			state = PREFETCHED;
		}

		public void deallocate() {
			state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public int getState() {
			return state;
		}

		public Control getControl(String type) {
			return type.endsWith("VideoControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return "video/x-raw";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
