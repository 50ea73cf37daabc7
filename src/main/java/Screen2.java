/*
 * Contract for a screen that handles keys, consumes queued messages and paints itself.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Screen2
{
	public int handleKey(int p_key);
	public byte handleMessages(Vector p_messages);
	public void draw(Graphics g);
}
