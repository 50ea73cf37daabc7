/*
 * Passes keys and server messages straight to the helper menu object and routes outgoing commands
 * through it. Commands starting with "auxiliary" are always filtered, and every command is
 * filtered while the helper is on; a null result means nothing is sent. draw shows the on state as
 * a green label.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 命令层：按键、服务器消息和发出的命令先经过助手
 */
public final class CommandParser extends SpriteBase {

	public CommandParser() {
		initSprite();
	}

	public final int handleKey(int key) {
		return petMenu.onKeyEvent(key);
	}

	public final byte handleMessages(Vector messages) {
		return petMenu.processInput(messages);
	}

	/**
	 * 助手命令和助手开启时的所有命令交给助手过滤，返回 null 时不发送
	 */
	public final String parseCommand(String command) {
		if (command.startsWith("auxiliary") || petMenu.isEnabled()) {
			return petMenu.filterOutput(command);
		}
		return command;
	}

	/** 助手开启时在右上角标出 */
	public final void draw(Graphics g) {
		if (petMenu.isEnabled()) {
			GameCanvas.drawColoredText(g, GameCanvas.screenWidth - GameCanvas.font.stringWidth("助手") - 2,
					GameCanvas.fontHeight, "助手", 0x03B903, Graphics.TOP | Graphics.LEFT);
		}
	}
}
