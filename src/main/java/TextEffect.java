/**
 * 战斗中的飘字和数字效果
 */
public final class TextEffect {
	public String text;
	/** 数字串，非空时画数字图片 */
	public String imageName;
	public int x;
	public int y;
	public int width;
	public int targetX;
	public int targetY;
	/** 0 不移动，大于 0 向目标移动 */
	public int moveType;
	/** 剩余步数 */
	public int frames;
	/** 数字图片的行 */
	public int kind;
	/** 每隔几帧走一步 */
	public int period = 2;

	/**
	 * Sets width from text in the canvas font; call again whenever text changes.
	 */
	public final void measure() {
		width = GameCanvas.font.stringWidth(text);
	}
}
