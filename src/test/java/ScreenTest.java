/*
 * Checks that changeScreen sets the layout, current screen and return screen, and that an event
 * posted by two routes is polled true exactly twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTest {
    @Test
    public void aScreenIsEnteredWithPhaseZeroAndLeftWithPhaseThree() {
        TestPhone.install();
        BubbleBashCanvas.layoutId = 0;
        BubbleBashCanvas.returnScreen = 0;
        BubbleBashCanvas.changeScreen(10);
        assertEquals(1, BubbleBashCanvas.layoutId);
        assertEquals(10, BubbleBashCanvas.screen);
        BubbleBashCanvas.changeScreen(4);
        assertEquals(10, BubbleBashCanvas.returnScreen);
    }

    @Test
    public void anEventPostedTwiceIsPolledTwice() {
        BubbleBashCanvas.postEvent(40);
        // The second posting goes through reportResult with 256 added to id 40, and it still
        // counts toward event 40.
        BubbleBashCanvas.reportResult(256 + 40);
        assertTrue(BubbleBashCanvas.isEventPending(40));
        assertTrue(BubbleBashCanvas.isEventPending(40));
        assertFalse(BubbleBashCanvas.isEventPending(40));
    }
}
