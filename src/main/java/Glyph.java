/*
 * Decodes a packed sprite record into a frame-index table and one horizontal strip image, then
 * draws one frame by clipping to a single cell and shifting the strip under it. Each direction
 * owns a run of the frame table bounded by consecutive offsets, and the tick cycles through that
 * run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph {
    public Image image = null;
    public String name;
    private byte[] offsets;
    public byte width;
    public byte height;
    private byte frameCount;
    public byte[] frames;

    public void drawFrame(Graphics g, int x, int y, int direction, int tick) {
        g.setClip(x + 8 - width / 2, y - height, width, height);
        byte frame = frames[0];
        if (direction < frameCount) {
            // With offsets 0, 2 and tick 5, direction 0 picks frames[0 + 5 % 2], that is
            // frames[1]; any direction at or past frameCount falls back to frames[0].
            frame = frames[offsets[direction] + tick % (offsets[direction + 1] - offsets[direction])];
        }
        // A frame byte of 255 draws nothing.
        if ((frame & 255) < 255) {
            // With width 16 and frame 2, the strip starts at x - 32, so strip pixels 32 to 47 land
            // in the clip.
            int drawX = x + (8 - width / 2 - width * frame);
            g.drawImage(image, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void drawWithState(Graphics g, MapCharacter mc, int x, int y, int tick) {
        if (mc.glyphWidth == 0) {
            mc.glyphWidth = width;
            mc.glyphHeight = height;
        }
        drawFrame(g, x, y, mc.facing, tick);
    }

    public Glyph(byte[] data, String name) {
        this.name = name;
        width = data[2];
        height = data[3];
        frameCount = data[6];
        offsets = new byte[frameCount + 1];
        System.arraycopy(data, 7, offsets, 0, frameCount + 1);
        // This byte is also the last entry copied into offsets, so it equals offsets[frameCount].
        byte frameTableLength = data[7 + frameCount];
        // The frame table is sized by the last offset, but only frameTableLength bytes are copied into
        // it.
        frames = new byte[offsets[frameCount]];
        System.arraycopy(data, 8 + frameCount, frames, 0, frameTableLength);
        image = Image.createImage(data, 8 + frameCount + frameTableLength,
            data.length - (8 + frameCount + frameTableLength));
    }
}
