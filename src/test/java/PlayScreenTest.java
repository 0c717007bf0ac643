import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The play screen 17 and the screens over it, run and drawn frame by frame as the frame loop does. */
public class PlayScreenTest {
    private Image screen;

    /** The phone's screen is this image: drawing that ends in Display2.setTarget(null) returns to it. */
    @Before
    public void setUp() throws Exception {
        TestPhone.board();
        Display2.resetKeys();
        screen = Image.createImage(240, 320);
        // The private screen graphics are pointed at this 240 × 320 image, so pixels() reads what
        // the game drew.
        Field screenGraphics = Display2.class.getDeclaredField("screenGraphics");
        screenGraphics.setAccessible(true);
        screenGraphics.set(null, screen.getGraphics());
        Display2.setTarget(null);
    }

    /** One frame of BubbleBashCanvas.frame: the frame's key, update, paint, then the asked change of screen. */
    private static void frame() {
        Display2.nextFrameKeys();
        BubbleBashCanvas.runScreen(1);
        BubbleBashCanvas.runScreen(2);
        // Only a finished transition (4) towards a different screen switches the screen, and it
        // resets the transition.
        if (BubbleBashCanvas.transition == 4 && BubbleBashCanvas.nextScreen != BubbleBashCanvas.screen) {
            BubbleBashCanvas.transition = 0;
            Input.setScreen(BubbleBashCanvas.nextScreen);
        }
    }

    private static void tap(int key) {
        Display2.keyEvent(key, true);
        Display2.keyEvent(key, false);
        frame();
    }

    /** Level world-stage on screen 17, run for a second. */
    private static void play(int world, int stage) {
        BubbleBashCanvas.world = world;
        BubbleBashCanvas.stage = stage;
        BubbleBashCanvas.clearData(8);
        Input.setScreen(17);
        for (int f = 0; f < 25; f++) frame();
    }

    private int[] pixels() {
        int[] rgb = new int[240 * 320];
        // A scan length of 240 gives one row per 240 ints.
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void theFireKeyThatChoosesResumeFiresNoShot() {
        play(0, 2);
        // Key 19 opens the pause screen, 13.
        tap(19);
        assertEquals(13, BubbleBashCanvas.screen);
        while ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) != 152) BubbleBashCanvas.menuIndex++;
        // Held as a finger holds it, over the frames after the menu is left.
        Display2.keyEvent(5, true);
        frame();
        assertEquals(17, BubbleBashCanvas.screen);
        assertTrue(BubbleBashCanvas.needsRepaint());
        // The fire key stays held for 26 frames after the menu closes, and still no shot may be
        // fired.
        for (int f = 0; f < 25; f++) frame();
        Display2.keyEvent(5, false);
        assertEquals(0, BubbleBashCanvas.shotsFired);
    }

    @Test
    public void theTopBandShowsOnlyWhatIsDrawnThereNow() {
        play(2, 2);
        int[] before = pixels();
        BubbleBashCanvas.setMoves(BubbleBashCanvas.movesLeft - 1);
        // A bubble drawn over the band this frame is gone from it in the next.
        Display2.graphics.setColor(0xFF0000);
        // Red is painted straight over rows 0 to 29; the next frame must draw the whole band
        // again.
        Display2.graphics.fillRect(0, 0, 240, 30);
        frame();
        int[] after = pixels();
        boolean countChanged = false;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 240; x++) {
                // The alpha byte is masked off before the colour is compared.
                assertTrue((after[y * 240 + x] & 0xFFFFFF) != 0xFF0000);
                // Only the part of the band where x > 200 is checked for the changed move count.
                countChanged |= x > 200 && before[y * 240 + x] != after[y * 240 + x];
            }
        }
        assertTrue(countChanged);
    }

    @Test
    public void theScoreReadsAsDigitsWhileTheMovesDrop() {
        BubbleBashCanvas.loadStoryLevel(2, 2);
        BubbleBashCanvas.setMoves(BubbleBashCanvas.movesLeft - 1);
        BubbleBashCanvas.addScore(1100, false);
        // The HUD's score box: Input.drawGameScreen, dirty bit 64.
        assertEquals("1100", Display2.formatNumber(BubbleBashCanvas.shownScore, BubbleBashCanvas.thousandsSeparator));
    }

    @Test
    public void theRightKeyTurnsTheInGameHelpPage() {
        play(0, 2);
        Input.setScreen(30);
        frame();
        int[] first = pixels();
        tap(4);
        assertEquals(1, BubbleBashCanvas.menuCursor);
        assertFalse(Arrays.equals(first, pixels()));
    }

    @Test
    public void aBunchThatRidesAwayIsNeitherPoppedNorScored() {
        BubbleBashCanvas.loadStoryLevel(3, 4);
        assertTrue(BubbleBashCanvas.conveyorGoal > 0);
        int gone = 0;
        for (int f = 0; f < 3000 && gone == 0; f++) {
            BubbleBashCanvas.playFrame();
            for (int i = 0; i < Actor2.actorCount; i++) {
                // Flag 0x10000 marks an actor that rode away.
                if ((Actor2.actors[i].flags & 0x10000) != 0) gone++;
            }
        }
        assertTrue(gone > 0);
        // Fifty more frames give any pop or score time to show before the counts are read.
        for (int f = 0; f < 50; f++) BubbleBashCanvas.playFrame();
        assertEquals(0, BubbleBashCanvas.popCount);
        assertEquals(0, BubbleBashCanvas.levelScore);
    }
}
