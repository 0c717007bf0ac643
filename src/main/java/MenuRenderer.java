import javax.microedition.lcdui.*;

final class MenuRenderer {
    static boolean handleKey(int p0) { return false; }
    static void paint(Graphics p0) { }
    static int pendingOffer() { return 0; }
    static void setActive(boolean p0) { }
    static void showPage(String p0, int p1) { }
    static void showVipZone() { }
}
