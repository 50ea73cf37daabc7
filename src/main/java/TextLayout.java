import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {
    public int usedWidth;
    public int lineHeight;
    public String title;
    public String formatted;
    public int scrollOffset;
    public static char colorCode;
    private static int[] colorTable;

    // Builds a tab-separated segment list; a segment's first char marks colour, image, icon, status icon or sprite.
    public final int layoutText(String text, int start, int maxWidth, char color, char altColor) {
        StringBuffer buffer;
        (buffer = new StringBuffer(text.length() - start + 1)).append('\u001b');
        buffer.append(color);
        buffer.append('\t');
        int pos = start;
        this.scrollOffset = 0;
        this.usedWidth = 0;
        this.formatted = "";
        this.lineHeight = GameCanvas.fontHeight;
        int stop = 0;
        colorCode = color;
        while (pos < text.length()) {
            if (stop != 0) {
                buffer.append('\t');
                buffer.append(text.substring(pos));
                break;
            }
            char ch;
            if ((ch = text.charAt(pos)) == '\u001b') {
                pos++;
                if (pos < text.length()) {
                    buffer.append('\t');
                    buffer.append('\u001b');
                    char next;
                    if ((next = text.charAt(pos)) == 'a') {
                        next = altColor;
                    }
                    buffer.append(next);
                    buffer.append('\t');
                    colorCode = next;
                }
            } else if (ch == '{') {
                int close;
                if ((close = text.indexOf('}', pos)) > pos) {
                    if (close > pos + 1) {
                        String token = text.substring(pos + 1, close);
                        String code = null;
                        int w = 16;
                        int h = 16;
                        if (!token.startsWith("@")) {
                            if (token.startsWith("`")) {
                                String key = token.substring(1);
                                Image image;
                                if ((image = (Image) GameCanvas.imageCache.get(key)) != null) {
                                    w = image.getWidth();
                                    h = image.getHeight();
                                    code = new StringBuffer("\u0003").append(key).toString();
                                }
                            } else if (!token.startsWith(".")) {
                                int k;
                                for (k = 0; k < GameCanvas.iconNames.length; k++) {
                                    if (token.equals(GameCanvas.iconNames[k])) {
                                        code = new StringBuffer("\u0001").append(k).toString();
                                        break;
                                    }
                                }
                                if (k >= GameCanvas.iconNames.length) {
                                    for (int j = 0; j < GameCanvas.statusIconNames.length; j++) {
                                        if (token.equals(GameCanvas.statusIconNames[j])) {
                                            w = 10;
                                            h = 10;
                                            code = new StringBuffer("\u0002").append(j).toString();
                                            break;
                                        }
                                    }
                                }
                            } else {
                                String key = token.substring(1);
                                h = 24;
                                w = 24;
                                code = new StringBuffer("\u0004").append(key).toString();
                                Glyph glyph;
                                if ((glyph = MapCharacter.loadGlyph(key)) != null) {
                                    w = glyph.width;
                                }
                            }
                        }
                        if (code != null) {
                            if (this.usedWidth + w >= maxWidth && this.usedWidth != 0) {
                                break;
                            }
                            buffer.append('\t');
                            buffer.append(code);
                            buffer.append('\t');
                            this.usedWidth += w;
                            if (this.lineHeight < h) {
                                this.lineHeight = h;
                            }
                        }
                    }
                    pos = close;
                } else {
                    pos = text.length();
                }
            } else {
                if (ch == '\u0018') {
                    stop = 1;
                    continue;
                }
                if (ch == '\u001a') {
                    pos++;
                    break;
                }
                int charWidth = GameCanvas.font.charWidth(ch);
                if (this.usedWidth + charWidth > maxWidth) {
                    break;
                }
                this.usedWidth += charWidth;
                buffer.append(ch);
            }
            pos++;
        }
        buffer.append('\t');
        this.formatted = buffer.toString();
        return pos;
    }

    public final void drawText(Graphics graphics, int color, int x, int y, boolean scroll) {
        int curX = x + this.scrollOffset;
        int sep;
        for (int start = 0; (sep = this.formatted.indexOf('\t', start)) >= start; start = sep + 1) {
            if (sep > start) {
                String seg;
                char kind;
                if ((kind = (seg = this.formatted.substring(start, sep)).charAt(0)) == '\u001b') {
                    char digit;
                    color = (digit = seg.charAt(1)) >= '0' && digit <= '9' ? colorTable[digit - '0'] : 0;
                } else if (kind == '\u0003') {
                    Image image;
                    if (GameCanvas.imageCache != null && (image = (Image) GameCanvas.imageCache.get(seg.substring(1))) != null) {
                        graphics.setClip(curX, y, this.usedWidth, this.lineHeight);
                        graphics.drawImage(image, curX, y, Graphics.TOP | Graphics.LEFT);
                        curX += image.getWidth();
                    }
                } else if (kind == '\u0001') {
                    GameCanvas.drawIcon(graphics, curX, y, Integer.parseInt(seg.substring(1)));
                    curX += 16;
                } else if (kind == '\u0002') {
                    GameCanvas.drawStatusIcon(graphics, curX, y + (this.lineHeight - 10) / 2, Integer.parseInt(seg.substring(1)));
                    curX += 10;
                } else if (kind == '\u0004') {
                    GameCanvas.drawNamedSprite(graphics, curX, y, seg.substring(1));
                    curX += 24;
                } else {
                    if (kind == '\u0018') {
                        break;
                    }
                    graphics.setClip(curX, y, this.usedWidth, 128);
                    graphics.setColor(color);
                    graphics.drawString(seg, curX, y, Graphics.TOP | Graphics.LEFT);
                    curX += GameCanvas.font.stringWidth(seg);
                }
            }
        }
        if (scroll) {
            if (this.scrollOffset >= -this.usedWidth) {
                this.scrollOffset -= 8;
                return;
            }
            this.scrollOffset = GameCanvas.screenWidth;
            return;
        }
        this.scrollOffset = 0;
    }

    static {
        TextLayout.colorTable = new int[]{5249536, 16711704, 16743936, 243971, 3199231, 15947005, 16711860, 160, 243971, 16777215};
    }
}
