/*
 * Drives the menu code with synthetic keys. It builds menus with MathUtil.buildMenu, moves the
 * cursor through updateMenu, answers dialogs, and walks the world path screen until it enters the
 * next world. Each press is a press and a release followed by nextFrameKeys, so the next update
 * sees it as that frame's key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /** Presses and releases key id, then starts a frame, as the frame loop does. */
    private static void press(int key) {
        Display2.keyEvent(key, true);
        Display2.keyEvent(key, false);
        Display2.nextFrameKeys();
    }

    @Test
    public void theMainMenuHoldsTheItemsItsScreenHandles() {
        // A saved index of 0 makes the cursor start on the first item rather than a remembered
        // one.
        BubbleBashCanvas.savedMenuIndex[0] = 0;
        MathUtil.buildMenu(0, 1);
        int[] ids = new int[BubbleBashCanvas.listCount];
        for (int i = 0; i < ids.length; i++) {
            // ID_MASK keeps only the item id and drops any flag bits.
            ids[i] = BubbleBashCanvas.menuItems[i] & MathUtil.ID_MASK;
        }
        assertArrayEquals(new int[] { 37, 22, 151, 24, 26, 28, 532, 541, 29, 533 }, ids);
        assertEquals(3, BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][0][1]);
    }

    @Test
    public void upAndDownMoveTheCursorAndWrapAround() {
        Display2.resetKeys();
        // All three toggles are set so the option entries have the same values each run. Those
        // entries are compared whole, without the mask.
        Display2.soundOn = Display2.musicOn = Display2.vibrationOn = true;
        BubbleBashCanvas.savedMenuIndex[5] = 0;
        MathUtil.buildMenu(5, 1);
        press(2);
        BubbleBashCanvas.updateMenu();
        assertEquals(130, BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex]);
        // Two presses of key 1 move back past the start, so the expected 129 depends on the wrap.
        press(1);
        BubbleBashCanvas.updateMenu();
        press(1);
        BubbleBashCanvas.updateMenu();
        assertEquals(129, BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex]);
    }

    @Test
    public void aDialogBlocksTheMenuAndReportsItsAnswer() {
        Display2.resetKeys();
        MathUtil.buildMenu(5, 1);
        MathUtil.showDialog(145, 0, true);
        press(5);
        // While the dialog is open, readKey yields -1 for the pressed key, so the menu underneath
        // never sees it.
        assertEquals(-1, Input.readKey());
        BubbleBashCanvas.updateMenu();
        assertTrue(BubbleBashCanvas.dialogDone);
        assertEquals(145, BubbleBashCanvas.dialogId);
        assertEquals(1, BubbleBashCanvas.dialogChoice);
        // Answering leaves transition at 0, so no screen change starts.
        assertEquals(0, BubbleBashCanvas.transition);

        BubbleBashCanvas.dialogDone = false;
        MathUtil.showDialog(154, 0, true);
        // Key 19 answers with choice 0, where key 5 gave 1.
        press(19);
        BubbleBashCanvas.updateMenu();
        assertTrue(BubbleBashCanvas.dialogDone);
        assertEquals(0, BubbleBashCanvas.dialogChoice);
    }

    @Test
    public void theKeyThatOpensADialogDoesNotAnswerIt() {
        MathUtil.buildMenu(0, 1);
        // Key 5 is already the frame's key when the dialog opens. updateMenu must not take it as
        // the answer.
        press(5);
        MathUtil.showDialog(17, 0, true);
        BubbleBashCanvas.updateMenu();
        assertFalse(BubbleBashCanvas.dialogDone);
    }

    @Test
    public void walkingOffTheLastTileOfThePathEntersTheNextWorld() {
        TestPhone.install();
        BubbleBashCanvas.loadMenuAssets();
        BubbleBashCanvas.unlockAll(1);
        BubbleBashCanvas.world = 0;
        // With entry tile 10, runPathScreen(0) puts the walker on tile 11, the tile it must walk
        // off.
        BubbleBashCanvas.worldEntry[0] = 10;
        BubbleBashCanvas.runPathScreen(0);
        assertEquals(11, BubbleBashCanvas.currentTile);
        // A fixed frameDelta of 50 moves the walk on each frame. The loop stops after 100 frames
        // or on the world change.
        Display2.frameDelta = 50;
        press(4);
        for (int i = 0; i < 100 && BubbleBashCanvas.currentWorld == 0; i++) {
            BubbleBashCanvas.runPathScreen(1);
            Display2.nextFrameKeys();
        }
        assertEquals(1, BubbleBashCanvas.currentWorld);
        assertEquals(1, BubbleBashCanvas.world);
    }
}
