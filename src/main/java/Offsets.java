interface Offsets {
    /**
     * Computed once, when the interface is first used, from the screen height at that time.
     */
    int footerY = Display2.screenHeight - 50;
    /** Achievements that the cheat code grants. */
    int[] achievementIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
}
