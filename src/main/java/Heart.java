/*
 * Starts the game as a MIDlet: the constructor fetches the Display, and startApp builds the
 * GameCanvas once, then shows GameCanvas.currentDisplayable on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet {

	private GameCanvas engine;

	private Display display = null; // 显示器，应用程序用它来在用户设备的屏幕上显示窗口、对话框、动作条等

	public Heart() { // 获得当前的Display对象
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean arg0) {
	}

	public void pauseApp() {
	}

	// 程序开始，首次创建GameCanvas实例engine，并把当前可显示对象设到显示器上
	public void startApp() {
		if (engine == null) {
			engine = new GameCanvas(this, display);
		}
		display.setCurrent(GameCanvas.currentDisplayable);
	}

}
