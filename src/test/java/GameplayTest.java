/*
 * Plays story level 1-1 without a screen by calling the play screen's per-frame steps directly. It
 * then checks pops, the win and loss events, reloading the cannon and the swept collision test.
 * Events are only posted here, never dispatched, so the tests read them with isEventPending. For a
 * win, they set levelOver and levelWon themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Story play without a screen: level 1-1 holds two colour-0 bubbles side by side at the top. */
public class GameplayTest {

    @Before
    public void loadFirstLevel() {
        TestPhone.board();
        BubbleBashCanvas.loadStoryLevel(0, 0);
    }

    /** One frame of play, as screen 17 runs it. */
    private static void frame() {
        GameLogic.updateCannon();
        Actor2.update();
        Actor2.drainEffects();
        Actor.updateAll();
    }

    /** Fires a colour-0 bubble straight up and plays until the board settles. */
    private static void shootColourZero() {
        BubbleBashCanvas.setLoadedKind(0);
        // Event 37 fires the loaded bubble. The aim is left as loading set it, which is straight
        // up.
        BubbleBashCanvas.postEvent(37);
        for (int i = 0; i < 60; i++) {
            frame();
            // A pending event 50 stands for the win. Setting levelWon here is what
            // clearingTheLastBubblePostsTheWin checks.
            if (BubbleBashCanvas.isEventPending(50)) {
                BubbleBashCanvas.levelOver = BubbleBashCanvas.levelWon = true;
            }
        }
    }

    @Test
    public void aShotMakingAGroupOfThreePopsIt() {
        assertEquals(2, BubbleBashCanvas.clusters[0].bubbleCount);
        shootColourZero();
        // The two bubbles on the board plus the shot make 3 pops.
        assertEquals(3, BubbleBashCanvas.popCount);
        assertEquals(0, BubbleBashCanvas.countActiveOwners(false));
    }

    @Test
    public void clearingTheLastBubblePostsTheWin() {
        shootColourZero();
        assertTrue(BubbleBashCanvas.levelWon);
    }

    @Test
    public void aBubblePastTheLinePostsTheLoss() {
        Cluster cluster = BubbleBashCanvas.clusters[0];
        // The addition binds tighter than the shift: (bottomLimit + 20) << 16 is 20 pixels below
        // the limit in 16.16 fixed point.
        cluster.posY = cluster.targetY = BubbleBashCanvas.bottomLimit + 20 << 16;
        boolean lost = false;
        for (int i = 0; i < 5 && !lost; i++) {
            frame();
            lost = BubbleBashCanvas.isEventPending(51);
        }
        assertTrue(lost);
    }

    @Test
    public void theCannonReloadsWhileTheBarIsHidden() {
        BubbleBashCanvas.hideBar = true;
        BubbleBashCanvas.fireNow();
        // The state is forced to 3 after firing. Ten frames must bring it back to 0 even with the
        // bar hidden.
        BubbleBashCanvas.cannonState = 3;
        for (int i = 0; i < 10; i++) {
            frame();
        }
        assertEquals(0, BubbleBashCanvas.cannonState);
    }

    @Test
    public void aMoveUnderOnePixelNextToABubbleIsSwept() throws Exception {
        frame();
        Actor2 bubble = null;
        // Runs frame() once first so bubbles are placed, then takes the first actor that belongs
        // to a cluster.
        for (int i = 0; bubble == null; i++) {
            if (Actor2.actors[i].ownerIndex >= 0) {
                bubble = Actor2.actors[i];
            }
        }
        java.lang.reflect.Method sweep = Actor2.class.getDeclaredMethod("sweepCollision", int.class, int.class, int.class, int.class);
        sweep.setAccessible(true);
        int x = bubble.screenX << 16, y = bubble.screenY + 16 << 16;
        // 0x8000 is half a pixel in 16.16. A move that short, starting 16 pixels below the bubble,
        // must still report a hit.
        assertTrue((Boolean) sweep.invoke(null, x, y, 0, 0x8000));
    }
}
