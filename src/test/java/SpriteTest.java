/*
 * Checks the font sprite's wrapping and measuring, and that menu and dialog string ids have text.
 * fonts() builds the emulator device once for the class, before any test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void fonts() {
        TestPhone.fonts();
    }

    @Test
    public void wrappedTextBreaksAtTheWidthAndMeasuresItsLines() {
        Sprite font = new Sprite(2);
        String text = "Match three or more bubbles of one colour to pop them and clear the board";
        String wrapped = font.wrap(text, 80);
        String[] lines = Sprite.split(wrapped);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            font.measureText(lines[i], null);
            // measureText leaves its result in the static lastTextWidth, so it is read right after
            // each call.
            assertTrue(lines[i], Sprite.lastTextWidth <= 80);
        }
        // Turning breaks back into spaces must give the original text, so wrap only swaps spaces
        // for line breaks and drops no words.
        assertEquals(text, wrapped.replace('\n', ' '));

        // The credits screen counts its lines from the measured height.
        int count = font.breakLines(text, 80);
        font.measureText(text, null);
        assertEquals(lines.length, count);
        assertEquals(count, (font.lineGap() + Sprite.lastTextHeight) / (font.lineHeight() + font.lineGap()));
    }

    @Test
    public void everyMenuAndDialogIdHasAText() {
        int[] ids = { 16, 17, 22, 24, 26, 27, 28, 29, 32, 33, 129, 130, 131, 132, 133, 135, 136, 145, 151, 152,
                153, 154, 155, 166, 167, 168, 195, 486, 530, 531, 532, 533, 538, 540 };
        for (int i = 0; i < ids.length; i++) {
            assertFalse("id " + ids[i], Display2.getString(ids[i]).length() == 0);
        }
        // The result must contain "1.2.3" after its first character and a line break after its
        // first character.
        String credits = Display2.format(Display2.getString(539), new String[] { "1.2.3" });
        assertTrue(credits.indexOf("1.2.3") > 0 && credits.indexOf('\n') > 0);
    }
}
