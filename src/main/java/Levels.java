/**
 * Each entry is a 24-bit RGB value, the form Graphics.setColor takes.
 */
interface Levels {
    /** Colours of the gradient rectangles in the level backgrounds (pack /29). */
    int[] colors = { 0x000000, 0xFFFFFF, 0x1E3C78, 0x5A8CDC, 0x2E7D32, 0x8BC34A, 0x6D4C41, 0xFFB74D };
}
