import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

public abstract class Display2 extends javax.microedition.lcdui.Canvas implements Runnable {
    Display2(MIDlet m, Display d) { midlet = m; }
    public void run() {}
    void start() {}
    void begin() {}
    abstract void frame();
    abstract void interrupt(int phase);
    static boolean musicOn;
    static int readPos;
    static boolean soundActive;
    static boolean soundOn;
    static boolean vibrationOn;
    static String format(String p0, String[] p1) { return null; }
    static String formatTime(int p0) { return null; }
    static String getCachedString(int p0) { return null; }
    static String getString(int p0) { return null; }
    static void playMenuMusic(boolean p0, boolean p1) { }
    static void playMusic(int p0) { }
    static void playSound(int p0) { }
    static int randRange(int p0, int p1) { return 0; }
    static byte readByte(byte[] p0) { return 0; }
    static int readInt(byte[] p0) { return 0; }
    static short readShort(byte[] p0) { return 0; }
    static int readUnsignedByte(byte[] p0) { return 0; }
    static void stopMusic() { }
    static void triggerCue(int p0) { }
    protected void paint(Graphics g) {}
    static int baseAngle;
    static int baseScale;
    static int curveX;
    static int curveY;
    static int exitState;
    static int fixedOne;
    static boolean forceRepaint;
    static int frameDelta;
    static int frameImage;
    static int fullCircle;
    static Graphics graphics;
    static MIDlet midlet;
    static int quarterCircle;
    static int screenAngle;
    static int screenDepth;
    static int screenHeight;
    static boolean screenResized;
    static int screenWidth;
    static int state;
    static int angleOf(int p0, int p1) { return 0; }
    static void closeResource() { }
    static void drawGameHud(int p0, int p1, int p2, int p3) { }
    static void drawImage(int p0, Image p1) { }
    static void drawLine(int p0, int p1, int p2, int p3) { }
    static void drawPiece(int p0, int p1, int p2, int p3, int p4, int p5, int p6) { }
    static void drawRect(int p0, int p1, int p2, int p3) { }
    static void fillRect(int p0, int p1, int p2, int p3) { }
    static int fixedDiv(int p0, int p1) { return 0; }
    static int fixedMul(int p0, int p1) { return 0; }
    static String formatNumber(int p0, int p1) { return null; }
    static int getHeldKey() { return 0; }
    static int getPressedKey() { return 0; }
    static boolean isKeyDown(int p0) { return false; }
    static int lerp(int p0, int p1) { return 0; }
    static int negate(int p0) { return 0; }
    static void openResource(String p0) { }
    static void pause() { }
    static int pollKey() { return 0; }
    static void quadCurvePoint(int p0, int p1, int p2, int p3, int p4, int p5, int p6) { }
    static byte[] readChunk(int p0) { return null; }
    static int readEvent() { return 0; }
    static void resetKeys() { }
    static void setClip(int p0, int p1, int p2, int p3) { }
    static void setGraphics(Graphics p0) { }
    static void setTarget(Graphics p0) { }
    static int sinDeg(int p0) { return 0; }
    static int sqrt(int p0) { return 0; }
    static int toCell(int p0) { return 0; }
    static int toInt(int p0) { return 0; }
}
