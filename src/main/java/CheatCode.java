interface CheatCode {
    /** Game key ids typed on the main menu: 3 1 4 1 5 9 2 6 on the digit keys (ids 6..15 are 0..9). */
    int[] sequence = { 9, 7, 10, 7, 11, 15, 8, 12 };
}
