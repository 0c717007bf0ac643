import javax.microedition.lcdui.*;

final class Sprite {
    static int frameSize;
    static int lastLines;
    static int lastTextHeight;
    int breakLines(String p0, int p1) { return 0; }
    void draw(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) { }
    void draw(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { }
    void drawEncoded(Graphics p0, byte[] p1, int p2, int p3, int p4) { }
    void drawFrame(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) { }
    void drawLines(Graphics p0, String p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) { }
    void drawPlainText(Graphics p0, String p1, int p2, int p3, int p4) { }
    void drawText(Graphics p0, String p1, int p2, int p3, int p4, boolean p5) { }
    void drawTextCentered(Graphics p0, String p1, int p2, int p3, int p4) { }
    int frameCountOf(int p0) { return 0; }
    int frameDuration(int p0, int p1) { return 0; }
    int frameHeight(int p0) { return 0; }
    void getAnchorPoint(int p0, int p1, int[] p2, int p3) { }
    void getFrameBounds(int p0, int p1, int p2, int[] p3, int p4, boolean p5) { }
    void getFrameRect(int p0, int p1, int[] p2, int p3) { }
    void getMarker(int p0, int p1, int p2, int[] p3, int p4) { }
    void getModuleRect(int p0, int p1, int p2, int[] p3, int p4) { }
    void layout(String p0, Object p1) { }
    int lineGap() { return 0; }
    int lineHeight() { return 0; }
    void measureText(String p0, Object p1) { }
    void paint(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { }
    int posYValue() { return 0; }
    void release() { }
    void resetPalette() { }
    void selectFrameSet(int p0) { }
    void setAnchor(int p0) { }
    void setFrameSet(int p0) { }
    void setPalette(int p0) { }
    void setText(String p0, Object p1) { }
    String wrap(String p0, int p1) { return null; }
    String wrapText(String p0, int p1) { return null; }
}
