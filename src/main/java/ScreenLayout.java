interface ScreenLayout {
    /**
     * The values are fixed once, when the interface is first used, from the screen size Display2
     * holds at that moment.
     */
    int playAreaWidth = Display2.screenWidth - 4;
    int playAreaHeight = (Display2.screenHeight - 28 - 7) - 70;
    int statusX = (2 + playAreaWidth) - 8;
    int sideWidth = (3 * Display2.screenWidth) / 5;
    /** The result badge sequence shown for a new record. */
    int newRecordBadge = 1;
}
