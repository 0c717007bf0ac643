import javax.microedition.lcdui.*;

/**
 * The game's sprites and fonts as blank placeholders. Sprite indices 0..4 are fonts that draw with
 * the MIDP Font; every other index draws each frame or animation as one plain outline (bubbles,
 * index 24, as a disc whose fill tells the kind). Every animation has one frame of one tick.
 * Text anchors are the Graphics bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom,
 * 64 baseline; 0 is top left.
 */
final class Sprite {
    /** Width of the text measured last (measureText, setText, layout). */
    static int lastTextWidth;
    /** Height of the text measured last: its lines plus the gaps between them. */
    static int lastTextHeight;

    /** Fills of the bubble colours 0..6; 7 is the eighth aim dot colour. */
    static final int[] COLORS = {0xE02828, 0x28B428, 0x2860F0, 0xF0D820, 0xA038E0, 0xF08818, 0x28D0D8, 0xF0F0F0};
    /** Text colours of the palettes 0..3. */
    private static final int[] TEXT_COLORS = {0xFFFFFF, 0xFFD848, 0x202020, 0x90E0FF};
    /** Outline colours of the other sprites, chosen by index and frame. */
    private static final int[] HUES = {0xFFFFFF, 0xFFD848, 0x60D0FF, 0xFF7070, 0x80FF80, 0xD090FF};
    /**
     * One shared scratch box. drawFrame and frameHeight overwrite it, so its values last only
     * until the next call.
     */
    private static final int[] box = new int[4];

    private final int index;
    /** The font of a font sprite, null for the others. */
    private final Font font;
    /** Frame set, palette or anchor mode chosen last: the text colour of a font, the dot colour. */
    private int set;
    /** The text breakLines wrapped last and its lines, reused by drawLines and measureText. */
    private String brokenText;
    private String[] brokenLines;

    /** The placeholder of BubbleBashCanvas.sprites[index]; 0..4 are fonts (3 large, 1 and 4 medium). */
    Sprite(int index) {
        this.index = index;
        // Every index up to 4 is a font. Index 3 is large bold, 1 and 4 medium, the others small.
        if (index <= 4) {
            int size = index == 3 ? Font.SIZE_LARGE : (index == 1 || index == 4) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
            font = Font.getFont(Font.FACE_PROPORTIONAL, index == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
        } else {
            font = null;
        }
    }

    /** Box of frame (or animation) f relative to the draw point: out[at..at+3] = x, y, w, h. */
    private void rect(int f, int[] out, int at) {
        int w = 16;
        int h = 16;
        // -1 means "centre on the draw point"; the lines at the end of this method resolve it.
        int x = -1;
        int y = -1;
        if (font != null) {
            w = font.charWidth('M');
            h = font.getHeight();
            x = y = 0;
        } else if (index == 24) {
            // Bubbles have an 18 px diameter; animations 64 and up are 6 px aim dots.
            w = h = f >= 64 ? 6 : 18;
        } else if (index == 23 || index == 34 || index == 38) {
            w = h = 18;
        } else if (index == 14 || index == 15 || index == 16 || index == 28) {
            w = h = 32;
        } else if (index == 8 && (f == 55 || f == 59) || index == 37) {
            w = h = 4;
        } else if (index == 25) {
            // 0, 1 ceiling block, 2, 3 rope pieces, 4 the hook above the cluster.
            w = f < 2 ? 12 : f < 4 ? 2 : 8;
            h = f == 2 || f == 3 ? 4 : 8;
            // The rope is centred; blocks and rope hang below the point, and the hook sits above
            // it.
            x = -(w >> 1);
            y = f < 4 ? 0 : -h;
        } else if (index == 26) {
            w = 48;
            h = 20;
        } else if (index == 31) {
            // Soft key icons sit in the bottom corners: 0, 1 left, 2, 3 right.
            w = h = 10;
            x = f < 2 ? 0 : -10;
            y = -10;
        } else if (index == 39) {
            // f is held in 0..20, giving 6..46 px. f = 5 gives 16.
            w = h = 6 + 2 * Math.max(0, Math.min(f, 20));
        } else if (index == 48) {
            w = h = 8;
        } else if (index == 55) {
            w = 64;
            h = 14;
        }
        // Centred by default: a 16 x 16 box gets the offset -8, -8.
        out[at] = x == -1 ? -(w >> 1) : x;
        out[at + 1] = y == -1 ? -(h >> 1) : y;
        out[at + 2] = w;
        out[at + 3] = h;
    }

    /** Point i: the 30 cells of the bonus grid (sprite 33, two pages), the worlds 8.. of the map (12). */
    private void point(int i, int[] out, int at) {
        int x = 0;
        int y = 0;
        if (index == 33) {
            int row = i / 5;
            // Five cells per row and three rows per page; later pages are one screen width further
            // right. Cell 17 is on row 3, page 1, at x = screenWidth + 120, y = 100.
            x = row / 3 * Display2.screenWidth + 32 + i % 5 * 44;
            y = 100 + row % 3 * 64;
        } else if (index == 12 && i >= 8) {
            int world = i - 8;
            int col = world % 4;
            // Rows alternate direction. Worlds 8..11 run left to right from 40, and the next four
            // run right to left from 199, so i = 13 is at (146, 210).
            x = (world / 4 & 1) == 0 ? 40 + col * 53 : 199 - col * 53;
            y = 100 + (world / 4 & 1) * 110;
        }
        out[at] = x;
        out[at + 1] = y;
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        // Font sprites draw no frame, and bubble frame 39 draws nothing.
        if (font != null || index == 24 && f == 39) {
            return;
        }
        rect(f, box, 0);
        x += box[0];
        y += box[1];
        int w = box[2];
        // The caller's colour is restored after drawing.
        int c = g.getColor();
        if (index == 24) {
            drawBubble(g, f, x, y, w);
        } else if (index == 48) {
            g.setColor(COLORS[set & 7]);
            g.fillRect(x, y, w, box[3]);
        } else {
            g.setColor(HUES[(index * 3 + (f & 0xFF)) % HUES.length]);
            g.drawRect(x, y, w - 1, box[3] - 1);
        }
        g.setColor(c);
    }

    /** A bubble of kind k as a disc of diameter d; animations from 64 are aim dots of colour set. */
    private void drawBubble(Graphics g, int k, int x, int y, int d) {
        int fill;
        // Aim dots are tested first, so kinds 64 and up always use the set colour.
        if (k >= 64) {
            fill = COLORS[set & 7];
        } else if (k < 7) {
            fill = COLORS[k];
        } else if (k >= 47 && k <= 53) {
            fill = COLORS[k - 47];
        } else if (k >= 14 && k <= 20) {
            fill = COLORS[k - 14];
        } else if (k >= 21 && k <= 28 || k == 62) {
            // -1 means no fill: these kinds draw only their ring.
            fill = -1;
        } else {
            fill = k == 7 ? 0x303030 : k == 10 ? 0xFFFFFF : k == 12 ? 0xFF80C0 : k == 13 ? 0x9A6A3A
                    : k == 37 ? 0xE0B000 : k == 38 ? 0xB0B0B0 : k == 40 ? 0xC89A60 : k == 41 ? 0x707070
                    : k == 42 || k == 54 ? 0x384058 : 0x909090;
        }
        if (fill >= 0) {
            g.setColor(fill);
            g.fillArc(x, y, d, d, 0, 360);
        }
        if (k >= 21 && k <= 27) {
            // Paint bubbles are a thick ring of their colour.
            g.setColor(COLORS[k - 21]);
            g.drawArc(x, y, d - 1, d - 1, 0, 360);
            // The second arc, one pixel inside the first, makes the ring two pixels thick.
            g.drawArc(x + 1, y + 1, d - 3, d - 3, 0, 360);
        } else if (k >= 47 && k <= 54 || k == 28 || k == 62) {
            g.setColor(0xFFFFFF);
            g.drawArc(x, y, d - 1, d - 1, 0, 360);
        } else if (k >= 14 && k <= 20) {
            g.setColor(0);
            g.fillArc(x + d / 3, y + d / 3, d / 3, d / 3, 0, 360);
        } else if (k == 8 || k == 9) {
            g.setColor(0xFFFFFF);
            if (k == 9) {
                g.drawLine(x + 2, y + d / 2, x + d - 3, y + d / 2);
            } else {
                g.drawLine(x + 4, y + d - 3, x + d - 5, y + 2);
            }
        }
    }

    void draw(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, f, x, y, flags, hx, hy);
    }

    /** Frame aframe of animation anim; every animation looks like the frame of its number. */
    void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, anim, x, y, flags, hx, hy);
    }

    void paint(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, anim, x, y, flags, hx, hy);
    }

    int frameCountOf(int anim) {
        return 1;
    }

    /** Duration of a frame in 40 ms ticks. */
    int frameDuration(int anim, int aframe) {
        return 1;
    }

    int frameHeight(int f) {
        rect(f, box, 0);
        return box[3];
    }

    void getFrameRect(int f, int p1, int[] out, int at) {
        rect(f, out, at);
    }

    void getFrameBounds(int anim, int aframe, int p2, int[] out, int at, boolean p5) {
        rect(anim, out, at);
    }

    void getMarker(int f, int p1, int i, int[] out, int at) {
        point(i, out, at);
    }

    void getModuleRect(int p0, int p1, int i, int[] out, int at) {
        point(i, out, at);
    }

    void getAnchorPoint(int p0, int i, int[] out, int at) {
        point(i, out, at);
    }

    void selectFrameSet(int n) {
        set = n;
    }

    void setFrameSet(int n) {
        set = n;
    }

    void setAnchor(int n) {
        set = n;
    }

    void setPalette(int n) {
        set = n;
    }

    void resetPalette() {
        set = 0;
    }

    /** Placeholders hold no images. */
    void release() {
    }

    int lineHeight() {
        return font != null ? font.getHeight() : 10;
    }

    int lineGap() {
        return 1;
    }

    private int width(String s) {
        return font != null ? font.stringWidth(s) : 6 * s.length();
    }

    /** The lines of s split at '\n'. */
    static String[] split(String s) {
        int n = 1;
        // There is one line more than there are '\n'. A trailing '\n' gives an empty last line,
        // and "" gives one empty line.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        String[] lines = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            lines[i] = s.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /** s with '\n' put between words so that no line is wider than width pixels (long words stay whole). */
    String wrap(String s, int width) {
        if (s == null) {
            return "";
        }
        String[] paragraphs = split(s);
        StringBuffer out = new StringBuffer();
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                out.append('\n');
            }
            String line = "";
            String text = paragraphs[p];
            int start = 0;
            // The <= reads the word after the last space. Double spaces give empty words, which
            // are skipped.
            while (start <= text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                start = end + 1;
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always taken, even when it alone is wider than
                // width.
                if (line.length() == 0 || width(joined) <= width) {
                    line = joined;
                } else {
                    out.append(line).append('\n');
                    line = word;
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    /** Wraps s to width and keeps the lines for drawLines; returns the number of lines. */
    int breakLines(String s, int width) {
        brokenLines = split(wrap(s, width));
        // The text is kept by reference. lines() compares with ==, so only this same String object
        // gets the wrapped lines; an equal string is split at '\n' only.
        brokenText = s;
        return brokenLines.length;
    }

    private String[] lines(String s) {
        if (s == null) {
            return new String[0];
        }
        return s == brokenText ? brokenLines : split(s);
    }

    /** Sets lastTextWidth and lastTextHeight for s. */
    void measureText(String s, Object p1) {
        String[] lines = lines(s);
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, width(lines[i]));
        }
        lastTextWidth = w;
        // Gaps fall only between lines: three 10 px lines with gap 1 are 32 px.
        lastTextHeight = lines.length == 0 ? 0 : lines.length * (lineHeight() + lineGap()) - lineGap();
    }

    /** Draws count lines from first (count -1: all) as one block placed by the anchor bits. */
    private void drawBlock(Graphics g, String[] lines, int first, int count, int x, int y, int anchor) {
        // Non-font sprites draw no text.
        if (font == null) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        // A count past the end is cut to the lines that remain.
        if (count < 0 || first + count > lines.length) {
            count = lines.length - first;
        }
        if (count <= 0) {
            return;
        }
        int row = lineHeight() + lineGap();
        int h = count * row - lineGap();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // For a baseline anchor, the first line's baseline lands on y.
            y -= font.getBaselinePosition();
        }
        int c = g.getColor();
        Font f = g.getFont();
        g.setFont(font);
        g.setColor(TEXT_COLORS[set & 3]);
        for (int i = 0; i < count; i++) {
            String s = lines[first + i];
            int w = font.stringWidth(s);
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            // The x is worked out per line above, so every line is drawn top-left.
            g.drawString(s, lx, y + i * row, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(c);
        g.setFont(f);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor, boolean p5) {
        drawBlock(g, lines(s), 0, -1, x, y, anchor);
    }

    void drawPlainText(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, lines(s), 0, -1, x, y, anchor);
    }

    void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, lines(s), 0, -1, x, y, anchor);
    }

    /** Draws lines first .. first + count - 1 of s as broken by breakLines (lineCount is its result). */
    void drawLines(Graphics g, String s, int lineCount, int x, int y, int first, int count, int anchor, int p8) {
        drawBlock(g, lines(s), first, count, x, y, anchor);
    }

    /** Draws a byte string, one character per byte. */
    void drawEncoded(Graphics g, byte[] text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            // The & 0xFF maps each byte to a char 0..255, with no charset decoding.
            chars[i] = (char) (text[i] & 0xFF);
        }
        drawBlock(g, lines(new String(chars)), 0, -1, x, y, anchor);
    }
}
