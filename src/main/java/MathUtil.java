import javax.microedition.lcdui.*;

final class MathUtil {
    static void buildMenu(int p0, int p1) { }
    static int clamp(int p0, int p1, int p2) { return 0; }
    static void closeMenu() { }
    static int distanceSquared(int p0, int p1, int p2, int p3) { return 0; }
    static void drawItemIcon(int p0, int p1, Object p2, int p3, int p4, int p5, int p6) { }
    static void drawLabel(int p0, int p1, String p2, int p3, int p4, int p5, int p6) { }
    static void drawMenu(Graphics p0) { }
    static void drawMenuLayer(int p0) { }
    static void drawPanelFrame(int p0, int p1, int p2, int p3) { }
    static int drawTitleLine(int p0, int p1, String p2, boolean p3) { return 0; }
    static void finishTurn() { }
    static void flushFrame(Graphics p0) { }
    static int getBase(int p0) { return 0; }
    static int getLast(int p0) { return 0; }
    static void hideDialog() { }
    static void initLayers(int p0) { }
    static boolean isUnlocked(int p0) { return false; }
    static int layoutText(int p0, int p1, String p2, boolean p3) { return 0; }
    static int lerp(int p0, int p1, int p2, int p3) { return 0; }
    static Sprite loadSprite(int p0, int p1, boolean p2, boolean p3) { return null; }
    static void loadWorldLayer(int p0) { }
    static void nextLevel() { }
    static void placeItem(int p0, int p1, int p2, int p3, Object p4) { }
    static void placeItemMoving(int p0, int p1, int p2, int p3, Object p4, boolean p5, int p6, int p7) { }
    static int polarX(int p0, int p1, int p2) { return 0; }
    static int polarY(int p0, int p1, int p2) { return 0; }
    static void queueFlight(int p0, int p1, int p2, boolean p3) { }
    static void resetMenuScroll() { }
    static void resizeViewport(int p0, int p1) { }
    static void setAnimation(int p0, int p1) { }
    static void setPosition(int p0, int p1, int p2) { }
    static void showDialog(int p0, int p1, boolean p2) { }
    static void showPopup(int p0) { }
    static void showTimedMessage(int p0, int p1, int p2) { }
    static void unlockAchievement(int p0) { }
}
