interface Offsets {
    /**
     * Computed once, when the interface is first used, from the screen height at that time.
     */
    int footerY = Display2.screenHeight - 50;
}
