/*
 * Parses a packed animation file into named frames and draws one step of a frame with a moving
 * sprite overlay. The constructor reads a header, a table of frame names, their little-endian byte
 * offsets and zero-terminated chunk names, then slices each frame's bytes out of the file.
 * drawFrame looks up a frame by name, interpolates a position between two points and blits each
 * piece of the chosen step from the overlay's strip image.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameSet {
    private String[] frameNames;
    private short[] frameOffsets;
    private String[] chunkNames;
    private byte[][] frameData;
    public Glyph overlay;

    public FrameSet(byte[] bytes) {
        byte nameCount = bytes[2];
        byte chunkCount = bytes[3];
        this.frameNames = new String[nameCount];
        for (int index = 0; index < nameCount; index++) {
            this.frameNames[index] = new String(bytes, 4 + index * 4, 4).trim();
        }
        this.frameOffsets = new short[nameCount];
        // Offsets start right after the names, which take 4 bytes each; with 3 names that is byte
        // 16.
        int pos = 4 + (nameCount << 2);
        for (int k = 0; k < nameCount; k++) {
            this.frameOffsets[k] = (short) ((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
            pos += 2;
        }
        // Names and offsets take 6 bytes per frame, and an odd count adds 2 bytes of padding. With
        // 3 names, chunk names start at 4 + 18 + 2 = 24.
        int nameStart = 4 + nameCount * 6;
        if (nameCount % 2 == 1) {
            nameStart += 2;
        }
        this.chunkNames = new String[chunkCount];
        int nameEnd = nameStart;
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            for (; bytes[nameEnd] != 0; nameEnd++) {
            }
            byte[] chunk = new byte[nameEnd - nameStart];
            System.arraycopy(bytes, nameStart, chunk, 0, nameEnd - nameStart);
            this.chunkNames[chunkIndex] = new StringBuffer(new String(chunk)).append(".ch").toString();
            nameStart = nameEnd + 1;
            nameEnd++;
        }
        this.frameData = new byte[nameCount][];
        // Each frame runs from its own offset up to the next frame's offset; the last frame runs
        // to the end of the file.
        for (int chunkIndex = 0; chunkIndex < nameCount - 1; chunkIndex++) {
            int size = this.frameOffsets[chunkIndex + 1] - this.frameOffsets[chunkIndex];
            this.frameData[chunkIndex] = new byte[size];
            System.arraycopy(bytes, this.frameOffsets[chunkIndex], this.frameData[chunkIndex], 0, size);
        }
        int lastSize = bytes.length - this.frameOffsets[nameCount - 1];
        this.frameData[nameCount - 1] = new byte[lastSize];
        System.arraycopy(bytes, this.frameOffsets[nameCount - 1], this.frameData[nameCount - 1], 0, lastSize);
    }

    /**
     * Returns -1 when end is before start, 1 when the step is past the frame's last step, and 0
     * otherwise.
     */
    public final byte drawFrame(Graphics graphics, String name, byte flip, int fromX, int fromY, int toX, int toY, int start, int end) {
        int span;
        if ((span = end - start) < 0) {
            return -1;
        }
        int frameIndex = 17;
        for (int n = 0; n < this.frameNames.length; n++) {
            if (name.equals(this.frameNames[n])) {
                frameIndex = n;
                break;
            }
        }
        byte[] data;
        // The frame's first byte is its step count, and its second byte enables mirroring.
        byte frameTotal = (data = this.frameData[frameIndex])[0];
        if (span > frameTotal) {
            return 1;
        }
        int baseX;
        int baseY;
        if (span != frameTotal) {
            // Moves from the start point toward the target by the remaining steps. From x 0 to 100
            // with 5 steps at span 3, baseX = 100 / 2 + 0 = 50. When span equals the total, the
            // target is used as is, which also avoids a division by zero.
            baseX = (toX - fromX) / (frameTotal - span) + fromX;
            baseY = (toY - fromY) / (frameTotal - span) + fromY;
        } else {
            baseX = toX;
            baseY = toY;
        }
        // Skip the pieces of earlier steps; each step's 4-byte entries end with -1.
        int pos = 2;
        for (; span > 0; span--) {
            for (; data[pos] != -1; pos += 4) {
            }
            pos++;
        }
        if (pos < data.length) {
            for (; data[pos] != -1; pos += 4) {
                int x;
                int piece;
                // Mirrored pieces subtract the x offset and use the next cell of the strip, which
                // holds the flipped image.
                if (flip == 1 && data[1] != 0) {
                    x = baseX - data[pos + 2];
                    piece = data[pos + 1] + 1;
                } else {
                    x = baseX + data[pos + 2];
                    piece = data[pos + 1];
                }
                int y = baseY + data[pos + 3];
                if (this.overlay != null) {
                    // The clip shows one overlay cell, centered on x and bottom-aligned at y. The
                    // image is shifted left by the cell width times that cell's strip index.
                    int left = x - this.overlay.width / 2;
                    graphics.setClip(left, y - this.overlay.height, this.overlay.width, this.overlay.height);
                    if (piece < this.overlay.frames.length) {
                        graphics.drawImage(this.overlay.image, left - this.overlay.width * this.overlay.frames[piece], y,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
            return 0;
        }
        return 0;
    }
}
