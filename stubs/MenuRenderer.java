import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotion service ("more games" and VIP pages). The real pages come
 * from a server this build cannot reach, so this one shows the page title and a line saying the
 * service is not available, lets the arrows move a marker, and leaves on select or back.
 */
final class MenuRenderer {
    private static String title = "";
    private static int line;
    private static boolean active = true;

    static void showPage(String pageTitle, int page) {
        title = pageTitle;
        line = 0;
    }

    static void showVipZone() {
        showPage(BubbleBashCanvas.getString(541), 0);
    }

    /** Actions: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. True when the page is left. */
    static boolean handleKey(int action) {
        if (!active) {
            return false;
        }
        if (action == 21 || action == 23) {
            line = 0;
        } else if (action == 32 || action == 24) {
            line = 1;
        }
        return action == 25 || action == 26;
    }

    static void paint(Graphics g) {
        int w = Display2.screenWidth;
        g.setClip(0, 0, w, Display2.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, Display2.screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.drawString(title, w / 2, 20, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getDefaultFont());
        g.drawString("This service is not available here.", w / 2, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", w / 2, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(w / 2 - 40, 116 + line * 40, 80, 22);
    }

    static void setActive(boolean on) {
        active = on;
    }

    /** No offer ever waits: -1. */
    static int pendingOffer() {
        return -1;
    }
}
