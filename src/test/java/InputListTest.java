/*
 * Checks that Input.removeFromList closes the gap left by a removed id and decrements listCount.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputListTest {
    @Test
    public void removingAnItemShiftsTheRestDownAndShortensTheList() {
        BubbleBashCanvas.listItems = new int[] { 22, 23, 24, 25, 0 };
        BubbleBashCanvas.listCount = 4;
        BubbleBashCanvas.listCursor = 3;
        BubbleBashCanvas.pageSize = 5;
        Input.removeFromList(23, true);
        assertEquals(3, BubbleBashCanvas.listCount);
        // The cursor was on the last entry: it goes back to the first.
        assertEquals(0, BubbleBashCanvas.listCursor);
        // Only the first listCount entries are compared. Whatever remains past them is not
        // checked.
        assertArrayEquals(new int[] { 22, 24, 25 }, java.util.Arrays.copyOf(BubbleBashCanvas.listItems, 3));
    }
}
