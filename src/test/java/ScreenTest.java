import static org.junit.Assert.assertEquals;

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
}
