/**
 * Ids follow Display2.toGameKey, where digit key d gives id d + 6.
 */
interface CheatCode {
    /**
     * Game key ids typed on the main menu: 7 3 9 1 7 3 9 1 on the digit keys (ids 6..15 are 0..9);
     * none of these digits moves or selects in a menu.
     */
    int[] sequence = { 13, 9, 15, 7, 13, 9, 15, 7 };
}
