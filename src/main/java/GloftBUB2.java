/*
 * MIDlet entry point: startApp builds and starts the canvas only on first launch, then calls begin
 * on every start; pauseApp pauses Display2, and destroyApp saves and sets Display2.state to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBUB2 extends MIDlet {
    public static GloftBUB2 instance;
    public static BubbleBashCanvas game;

    public GloftBUB2() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new BubbleBashCanvas(this, Display.getDisplay(this));
            game.start();
        }
        game.begin();
    }

    public final void pauseApp() {
        Display2.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            BubbleBashCanvas.save();
            Display2.state = -1;
        }
    }
}
