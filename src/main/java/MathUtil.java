import javax.microedition.lcdui.*;

/**
 * Static helpers of the menus, dialogs and layouts, plus a few interpolations. A menu is a list of
 * text ids in BubbleBashCanvas.menuItems (the same array as listItems) with flags in the top four
 * bits; its cursor is menuIndex (mirrored in listCursor) and its length listCount (= itemCount).
 */
final class MathUtil {
    /** Item flag: BubbleBashCanvas.isLocked reported the item when the menu was built; drawn greyed. */
    static final int FLAG_LOCKED = 0x10000000;
    /** The text id part of a menu item. */
    static final int ID_MASK = 0x0FFFFFFF;
    /** Menu rows shown at once; longer menus scroll. */
    static final int PAGE_SIZE = 7;
    /** Height of a menu row and y of the first row of the menu panel. */
    static final int ROW_HEIGHT = 28;
    static final int FIRST_ROW_Y = 72;
    /** Text ids of the achievement notices: ACHIEVEMENT_TEXT + achievement index. */
    static final int ACHIEVEMENT_TEXT = 543;

    /**
     * Item ids of each menu id, in the order shown; the ids are the ones its screen's run function
     * handles. Options show the toggle label of the current setting (132/133 sound on/off, 130/131
     * music on/off, 135/136 vibration on/off). 6 holds the world names, 8 the two character texts,
     * 15 the help pages; the grid (14) has no text items.
     */
    static final int[][] MENU_ITEMS = {
        { 37, 22, 151, 24, 26, 28, 532, 541, 29, 533 },
        null,
        { 152, 26, 153, 167, 166, 29, 533 },
        null,
        null,
        { 132, 130, 135, 27, 28, 129 },
        { 200, 201, 202, 203, 204, 205, 206, 207 },
        null,
        { 211, 212 },
        null,
        null,
        null,
        null,
        { 33, 32 },
        {},
        { 215, 216, 217, 218, 219 },
        null,
        null,
        { 132, 130, 135, 27, 129 },
    };

    /** Title text id of each menu id; 0 for none. */
    static final int[] MENU_TITLES = { 540, 0, 71, 0, 0, 26, 0, 0, 210, 0, 0, 0, 0, 24, 33, 27, 0, 0, 26 };

    /**
     * Builds menu menuId on layout layoutId: fills the item list, puts the cursor on the saved
     * index of the menu, prepares what the layout's kind needs and sets the soft keys.
     */
    static void buildMenu(int menuId, int layoutId) {
        BubbleBashCanvas.subMenu = menuId;
        BubbleBashCanvas.layoutId = layoutId;
        // A menu id past the table or with a null entry builds an empty menu, which still gets the
        // one spare slot.
        int[] source = menuId < MENU_ITEMS.length && MENU_ITEMS[menuId] != null ? MENU_ITEMS[menuId] : new int[0];
        // One slot more than the items: Input.removeFromList reads one entry past the end.
        int[] items = new int[source.length + 1];
        for (int i = 0; i < source.length; i++) {
            // The toggle label is chosen before the lock check, so isLocked judges the label that
            // is shown.
            int id = toggleLabel(source[i]);
            // The flag sits in the top four bits, so text ids must stay below 0x10000000 or they
            // collide with it.
            items[i] = BubbleBashCanvas.isLocked(id) ? id | FLAG_LOCKED : id;
        }
        BubbleBashCanvas.menuItems = items;
        // Both names refer to one array, so a change through either is seen through the other.
        BubbleBashCanvas.listItems = items;
        BubbleBashCanvas.listCount = source.length;
        BubbleBashCanvas.itemCount = source.length;
        BubbleBashCanvas.titleId = menuId < MENU_TITLES.length ? MENU_TITLES[menuId] : 0;
        // savedMenuIndex is read without a bounds check and needs an entry for every menu id used.
        int saved = BubbleBashCanvas.savedMenuIndex[menuId];
        // A saved index that no longer fits, for example after the menu got shorter, falls back to
        // the first item. An empty menu gets cursor 0 with no item under it.
        if (saved < 0 || saved >= source.length) {
            saved = 0;
        }
        BubbleBashCanvas.menuIndex = saved;
        BubbleBashCanvas.listCursor = saved;
        BubbleBashCanvas.pageSize = PAGE_SIZE;
        BubbleBashCanvas.transition = 0;
        BubbleBashCanvas.transitionTime = 0L;
        BubbleBashCanvas.menuExit = 0;
        // This reads menuIndex, listCount and pageSize, so it must come after they are set. With
        // the main menu's 10 items and cursor 8, the page is items 2..8.
        resetMenuScroll();

        // Row 0, column 1 of a layout holds its kind.
        switch (BubbleBashCanvas.layouts[layoutId][0][1]) {
            case 12:
                initMap();
                break;
            case 13:
                initChooser();
                break;
            case 16:
                Input.setupListAnimators(0, -1, 0, -1, 0, null);
                BubbleBashCanvas.menuCursor = saved;
                break;
            case 22:
                // The grid takes the saved index as stored, not the clamped value used above.
                BubbleBashCanvas.listCursor = BubbleBashCanvas.savedMenuIndex[menuId];
                Input.initLevelGrid();
                BubbleBashCanvas.cursorAnimator = BubbleBashCanvas.gridCursor;
                BubbleBashCanvas.levelNameId = BubbleBashCanvas.titleId;
                break;
            default:
                break;
        }
        // Called last, once the items, cursor and layout state are all in place.
        BubbleBashCanvas.resetMenu();
    }

    /** The label of an option toggle that matches the current setting; other ids unchanged. */
    private static int toggleLabel(int id) {
        if (id == 132 || id == 133) {
            return BubbleBashCanvas.soundOn ? 132 : 133;
        }
        if (id == 130 || id == 131) {
            return BubbleBashCanvas.musicOn ? 130 : 131;
        }
        if (id == 135 || id == 136) {
            return BubbleBashCanvas.vibrationOn ? 135 : 136;
        }
        return id;
    }

    /** World map: the ship stands on the chosen world, which may not be beyond the unlocked one. */
    private static void initMap() {
        // The world is held in 0..min(7, unlocked). World 5 with world 3 unlocked gives 3.
        int world = Math.max(0, Math.min(BubbleBashCanvas.world, Math.min(7, BubbleBashCanvas.getUnlockedWorld())));
        BubbleBashCanvas.listCursor = world;
        BubbleBashCanvas.menuIndex = world;
        BubbleBashCanvas.currentWorld = world;
        BubbleBashCanvas.chosenWorld = world;
        BubbleBashCanvas.mapState = 0;
        BubbleBashCanvas.flying = false;
        Sprite map = BubbleBashCanvas.sprites[12];
        // Without the map sprite, shipX and shipY keep their previous values.
        if (map != null) {
            BubbleBashCanvas.shipX = BubbleBashCanvas.destX = Input.getPointX(world);
            BubbleBashCanvas.shipY = BubbleBashCanvas.destY = Input.getPointY(world);
        }
        BubbleBashCanvas.shipAnim = new Animator(map, 0, 0);
        BubbleBashCanvas.mapAnim = new Animator(map, 0, 0);
        BubbleBashCanvas.slotAnimator = BubbleBashCanvas.mapAnim;
        // This copies the ship's position into the layout's cursor row as well.
        setPosition(BubbleBashCanvas.layoutId, BubbleBashCanvas.shipX, BubbleBashCanvas.shipY);
    }

    /** Two-item chooser: the row of the current character is highlighted. */
    private static void initChooser() {
        BubbleBashCanvas.menuColumn = 0;
        // Only character 1 selects the second row; any other value shows the first.
        BubbleBashCanvas.menuRow = BubbleBashCanvas.character == 1 ? 1 : 0;
        BubbleBashCanvas.menuCells = new Animator[6];
        for (int i = 0; i < 6; i++) {
            BubbleBashCanvas.menuCells[i] = new Animator(BubbleBashCanvas.sprites[13], 0, 0);
        }
        // The chooser's two rows are the layout rows base and base + 1.
        short[] row = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][getBase(BubbleBashCanvas.layoutId) + BubbleBashCanvas.menuRow];
        setPosition(BubbleBashCanvas.layoutId, row[1], row[2]);
        Input.updateMenuHighlight();
        // The pending choice starts as the highlighted row, so confirming at once keeps the
        // current character.
        BubbleBashCanvas.pendingCharacter = BubbleBashCanvas.menuRow;
        BubbleBashCanvas.pendingSide = BubbleBashCanvas.menuRow;
    }

    /** Leaves the menu: no items, and the animators of the grid and the chooser are dropped. */
    static void closeMenu() {
        // menuItems is kept. Only the counts are cleared, so nothing is drawn or chosen.
        BubbleBashCanvas.listCount = 0;
        BubbleBashCanvas.itemCount = 0;
        BubbleBashCanvas.menuExit = 0;
        BubbleBashCanvas.gridCells = null;
        BubbleBashCanvas.menuCells = null;
        BubbleBashCanvas.repaint = true;
    }

    /** Scrolls the menu so that the page starts at the top, or as little below as shows the cursor. */
    static void resetMenuScroll() {
        int page = BubbleBashCanvas.pageSize > 0 ? BubbleBashCanvas.pageSize : PAGE_SIZE;
        // The cursor is placed on the last row of the page. Cursor 8 with a page of 7 starts the
        // page at 2.
        BubbleBashCanvas.pageStart = Math.max(0, BubbleBashCanvas.menuIndex - (page - 1));
        BubbleBashCanvas.firstVisibleItem = BubbleBashCanvas.pageStart;
        // lastVisibleItem is exclusive. A list shorter than a page ends at listCount.
        BubbleBashCanvas.lastVisibleItem = Math.min(BubbleBashCanvas.listCount, BubbleBashCanvas.pageStart + page);
        BubbleBashCanvas.dialogScroll = 0;
        BubbleBashCanvas.repaint = true;
    }

    /**
     * Draws the menu of the current layout kind: a text menu in a panel with its title, the world
     * map's buffered background, the soft keys, and the open dialog over everything.
     */
    static void drawMenu(Graphics g) {
        int kind = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][0][1];
        // The buffer is not drawn when g is the buffer's own Graphics, which would copy the image
        // onto itself.
        if (kind == 12 && BubbleBashCanvas.bufferImage != null && g != BubbleBashCanvas.bufferGraphics) {
            g.drawImage(BubbleBashCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (kind == 3) {
            drawTextMenu(g);
        }
        Input.drawSoftKeys();
        if (BubbleBashCanvas.dialogType >= 0) {
            drawDialog(g);
        }
    }

    /** The text menu: the main menu fills the screen, the other menus sit in a panel over what is there. */
    private static void drawTextMenu(Graphics g) {
        int w = Display2.screenWidth;
        g.setClip(0, 0, w, Display2.screenHeight);
        // Only the main menu clears the screen; the other menus leave the picture under the panel.
        if (BubbleBashCanvas.subMenu == 0) {
            g.setColor(0x10285A);
            g.fillRect(0, 0, w, Display2.screenHeight);
        }
        // An item removed after the menu was built (Input.removeFromList) shortens the page.
        BubbleBashCanvas.lastVisibleItem = Math.min(BubbleBashCanvas.lastVisibleItem, BubbleBashCanvas.listCount);
        int rows = BubbleBashCanvas.lastVisibleItem - BubbleBashCanvas.firstVisibleItem;
        // The panel starts 50 px above the first row. With 7 rows it is 7 * 28 + 64 = 260 px high,
        // from y 22 to 282.
        int panelY = FIRST_ROW_Y - 50;
        int panelH = rows * ROW_HEIGHT + 64;
        BubbleBashCanvas.setOverlay(0xDD000000);
        BubbleBashCanvas.drawPanel(g, 12, panelY, w - 24, panelH);
        drawPanelFrame(12, panelY, w - 24, panelH);
        if (BubbleBashCanvas.titleId > 0) {
            drawTitleLine(0, panelY + 6, BubbleBashCanvas.getString(BubbleBashCanvas.titleId), true);
        }
        for (int i = BubbleBashCanvas.firstVisibleItem; i < BubbleBashCanvas.lastVisibleItem; i++) {
            int item = BubbleBashCanvas.menuItems[i];
            // Rows are counted from the first visible item, so the page's top row is always at
            // FIRST_ROW_Y.
            int y = FIRST_ROW_Y + (i - BubbleBashCanvas.firstVisibleItem) * ROW_HEIGHT;
            if (i == BubbleBashCanvas.menuIndex) {
                g.setColor(0xF0B020);
                // The highlight is 4 px shorter than a row, which leaves a gap between rows.
                g.fillRect(20, y, w - 40, ROW_HEIGHT - 4);
            }
            // Grey for a locked item takes precedence over the black text of the highlighted row.
            g.setColor((item & FLAG_LOCKED) != 0 ? 0x808080 : i == BubbleBashCanvas.menuIndex ? 0x000000 : 0xFFFFFF);
            g.setFont(font(false));
            g.drawString(BubbleBashCanvas.getString(item & ID_MASK), w >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xFFFFFF);
        if (BubbleBashCanvas.firstVisibleItem > 0) {
            // The up arrow shows when items are scrolled off above, the down arrow when items
            // remain below.
            Input.drawArrow(w >> 1, FIRST_ROW_Y - 8, 0, 5);
        }
        if (BubbleBashCanvas.lastVisibleItem < BubbleBashCanvas.listCount) {
            Input.drawArrow(w >> 1, FIRST_ROW_Y + rows * ROW_HEIGHT + 2, 1, 5);
        }
    }

    /** The open dialog: a framed box in the middle of the screen with the wrapped text. */
    static void drawDialog(Graphics g) {
        int w = Display2.screenWidth;
        Font f = font(false);
        // The wrap width leaves the 12 px panel margin on each side plus room inside the frame.
        String[] lines = Sprite.split(BubbleBashCanvas.sprites[4].wrap(BubbleBashCanvas.dialogText, w - 44));
        // The 24 px are 12 px of padding above and below, matching the y + 12 of the first line.
        int h = lines.length * f.getHeight() + 24;
        // The box is centred vertically. Text taller than the screen gives a negative y and is cut
        // at the top.
        int y = (Display2.screenHeight - h) >> 1;
        g.setClip(0, 0, w, Display2.screenHeight);
        // As wide as the menu panel, which covers it again on the screens that keep the picture under the menu.
        g.setColor(0x202040);
        g.fillRect(12, y, w - 24, h);
        drawPanelFrame(12, y, w - 24, h);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w >> 1, y + 12 + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        Input.drawSoftKeys();
    }

    /**
     * Draws one layer of the current layout: -1 the background (map, grid), 0 what stands on it
     * (worlds and ship, grid cells and labels, help page, chooser cells).
     */
    static void drawMenuLayer(int layer) {
        Graphics g = Display2.graphics;
        int id = BubbleBashCanvas.layoutId;
        short[][] rows = BubbleBashCanvas.layouts[id];
        int w = Display2.screenWidth;
        int h = Display2.screenHeight;
        switch (rows[0][1]) {
            case 12:
                if (layer == -1) {
                    g.setColor(0x1E5A8C);
                    g.fillRect(0, 0, w, h);
                    g.setColor(0xFFDD44);
                    // Seven segments join the eight worlds 0..7 in order.
                    for (int world = 0; world < 7; world++) {
                        g.drawLine(worldX(world), worldY(world), worldX(world + 1), worldY(world + 1));
                    }
                } else {
                    for (int world = 0; world < 8; world++) {
                        // Worlds up to and including the unlocked one are green.
                        g.setColor(world <= BubbleBashCanvas.getUnlockedWorld() ? 0x44CC44 : 0x666666);
                        g.fillArc(worldX(world) - 8, worldY(world) - 8, 16, 16, 0, 360);
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(BubbleBashCanvas.shipX - 5, BubbleBashCanvas.shipY - 5, 10, 10);
                    BubbleBashCanvas.shipAnim.draw();
                }
                break;
            case 13:
                if (layer == -1) {
                    Input.drawMenuCells();
                    for (int i = 0; i < 2; i++) {
                        short[] cell = rows[getBase(id) + i];
                        g.setColor(i == BubbleBashCanvas.menuRow ? 0xF0B020 : 0x808080);
                        g.drawRect(cell[1] - 40, cell[2] - 30, 80, 60);
                    }
                }
                break;
            case 16:
                if (layer == 0) {
                    int page = BubbleBashCanvas.menuCursor;
                    int y = layoutText(0, -1, BubbleBashCanvas.getString(BubbleBashCanvas.titleId), true);
                    // A page index past the list draws only the title.
                    if (page < BubbleBashCanvas.listCount) {
                        layoutText(0, y, BubbleBashCanvas.getString(BubbleBashCanvas.listItems[page] & ID_MASK), false);
                    }
                    g.setColor(0xFFFFFF);
                    // Column 9 of rows 9 and 10 says whether the left and right arrows are shown.
                    if (rows[9][9] != 0) {
                        Input.drawArrow(rows[9][1], rows[9][2], 2, 5);
                    }
                    if (rows[10][9] != 0) {
                        Input.drawArrow(rows[10][1], rows[10][2], 3, 5);
                    }
                    Input.drawSoftKeys();
                }
                break;
            case 22:
                if (layer == 0) {
                    Input.drawLevelGrid();
                    // gridCells is filled by Input.initLevelGrid and set to null by closeMenu, so
                    // this layer needs an open grid menu.
                    for (int cell = 0; cell < BubbleBashCanvas.gridCells.length; cell++) {
                        // The cell index divided by the column count gives the grid row.
                        g.setColor(Input.getRowOf(cell / BubbleBashCanvas.gridCols) == 1 ? 0x44CC44 : 0x666666);
                        g.fillRect(BubbleBashCanvas.gridCells[cell].x - 10, BubbleBashCanvas.gridCells[cell].y - 10, 20, 20);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawRect(BubbleBashCanvas.gridCursor.x - 13, BubbleBashCanvas.gridCursor.y - 13, 26, 26);
                    Input.drawSoftKeys();
                }
                break;
            default:
                break;
        }
    }

    /** x of a world on the map: the map sprite's point when it is loaded, else the layout's. */
    private static int worldX(int world) {
        // Without the map sprite, world n is the layout row base + n, with x in column 1 and y in
        // column 2.
        return BubbleBashCanvas.sprites[12] != null ? Input.getPointX(world) : BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][getBase(BubbleBashCanvas.layoutId) + world][1];
    }

    private static int worldY(int world) {
        return BubbleBashCanvas.sprites[12] != null ? Input.getPointY(world) : BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][getBase(BubbleBashCanvas.layoutId) + world][2];
    }

    /**
     * Draws text centred across the screen from y (-1: the top line) and returns the y below it; a
     * title uses the large font.
     */
    static int drawTitleLine(int x, int y, String text, boolean title) {
        Graphics g = Display2.graphics;
        Font f = font(title);
        // A negative y, such as -1, puts the text on the top line at y 8.
        if (y < 0) {
            y = 8;
        }
        g.setFont(f);
        g.setColor(title ? 0xFFDD44 : 0xFFFFFF);
        g.drawString(text, (Display2.screenWidth >> 1) + x, y, Graphics.TOP | Graphics.HCENTER);
        return y + f.getHeight() + 2;
    }

    /** Draws text at (x, y) with the MIDP anchor (4 left, 8 right) on the top line. */
    static void drawLabel(int x, int y, String text, int font, int palette, int anchor, int column) {
        Graphics g = Display2.graphics;
        g.setFont(font(false));
        // Column 0 draws white, any other column yellow.
        g.setColor(column == 0 ? 0xFFFFFF : 0xFFDD44);
        g.drawString(text, x, y, anchor | Graphics.TOP);
    }

    /** An item icon: text (a String or a text id) drawn as a label, an Image drawn at the anchor. */
    static void drawItemIcon(int x, int y, Object icon, int font, int palette, int anchor, int column) {
        // An Image is checked first, then an Integer as a text id, then any other object's
        // toString. Null draws nothing.
        if (icon instanceof Image) {
            Display2.graphics.drawImage((Image) icon, x, y, anchor | Graphics.TOP);
        } else if (icon instanceof Integer) {
            drawLabel(x, y, BubbleBashCanvas.getString(((Integer) icon).intValue()), font, palette, anchor, column);
        } else if (icon != null) {
            drawLabel(x, y, icon.toString(), font, palette, anchor, column);
        }
    }

    /** A white outline around a panel. */
    static void drawPanelFrame(int x, int y, int w, int h) {
        Graphics g = Display2.graphics;
        g.setColor(0xFFFFFF);
        // drawRect covers w + 1 by h + 1 pixels, so 1 is taken off to fit the box exactly.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws text wrapped to the screen width, centred, from y (-1: the top) and returns the y below it. */
    static int layoutText(int x, int y, String text, boolean large) {
        Graphics g = Display2.graphics;
        Font f = font(large);
        if (y < 0) {
            y = 8;
        }
        // Sprites 3 and 4 hold the same fonts that font() returns, so the wrapped lines fit what
        // is drawn.
        String[] lines = Sprite.split(BubbleBashCanvas.sprites[large ? 3 : 4].wrap(text, Display2.screenWidth - 20));
        g.setFont(f);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], (Display2.screenWidth >> 1) + x, y, Graphics.TOP | Graphics.HCENTER);
            y += f.getHeight();
        }
        return y + 4;
    }

    /** The fonts of sprites 3 (large) and 4, which measure the wrapped lines. */
    private static Font font(boolean large) {
        return Font.getFont(Font.FACE_PROPORTIONAL, large ? Font.STYLE_BOLD : Font.STYLE_PLAIN, large ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    /**
     * Opens a question dialog on text id (type 0: yes/no). The menu under it gets no keys
     * (transition 2) until it is answered; then dialogDone is set with dialogId = id and
     * dialogChoice 1 for yes (left soft key or fire), 0 for no (right soft key).
     */
    static void showDialog(int id, int type, boolean question) {
        // A question opens as type 0 (yes/no); anything else opens as a type 1 message.
        openDialog(id, question ? 0 : 1);
        // Transition 2 keeps keys from the menu. hideDialog clears it only while it is still 2.
        BubbleBashCanvas.transition = 2;
    }

    /** Opens a message with an OK soft key; closing it reports dialogChoice 1. */
    static void showPopup(int id) {
        openDialog(id, 1);
        BubbleBashCanvas.transition = 2;
    }

    /** Shows text id for time ticks of 20 ms (type 2), or until a select key; then dialogChoice 1. */
    static void showTimedMessage(int id, int type, int time) {
        openDialog(id, type);
        // A timed message leaves transition as it was.
        BubbleBashCanvas.dialogTime = time;
    }

    private static void openDialog(int id, int type) {
        BubbleBashCanvas.setDialogType(type);
        BubbleBashCanvas.dialogId = id;
        BubbleBashCanvas.dialogText = BubbleBashCanvas.getString(id);
        BubbleBashCanvas.wrappedText = BubbleBashCanvas.dialogText;
        // -1 means no answer yet. It stays -1 until the dialog is answered or closed.
        BubbleBashCanvas.dialogChoice = -1;
        BubbleBashCanvas.dialogDone = false;
        BubbleBashCanvas.dialogScroll = 0;
        BubbleBashCanvas.popupShown = true;
        // The key that opened the dialog must not answer it in the same frame.
        Display2.resetKeys();
        if (type == 0) {
            Input.setSelection(2, 0, false);
        } else {
            Input.setSelection(-1, 0, false);
        }
        BubbleBashCanvas.repaint = true;
    }

    /** Closes the dialog without an answer and gives the keys back to the menu. */
    static void hideDialog() {
        if (BubbleBashCanvas.dialogType >= 0) {
            BubbleBashCanvas.setDialogType(-1);
            BubbleBashCanvas.popupShown = false;
            // A transition other than 2, set while the dialog was open, is kept.
            if (BubbleBashCanvas.transition == 2) {
                BubbleBashCanvas.transition = 0;
            }
            BubbleBashCanvas.resetMenu();
        }
    }

    /**
     * Restores the screen's background (the picture baked into bufferImage, black without one) inside the
     * clip that setClip set, then opens the clip to the whole screen again.
     */
    static void flushFrame(Graphics g) {
        if (BubbleBashCanvas.bufferImage != null) {
            g.drawImage(BubbleBashCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
        // The background is drawn within the caller's clip; only after that is the clip opened to
        // the whole screen.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    /** First item row of a layout (row 0 holds kind, first row and last row in columns 1, 2, 3). */
    static int getBase(int layoutId) {
        return BubbleBashCanvas.layouts[layoutId][0][2];
    }

    /** Last item row of a layout, inclusive. */
    static int getLast(int layoutId) {
        return BubbleBashCanvas.layouts[layoutId][0][3];
    }

    static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** a + (b - a) * t / tMax, with t held in 0..tMax. */
    static int lerp(int a, int b, int t, int tMax) {
        // The product is taken in long so that large spans do not overflow int. tMax must not be
        // 0. lerp(0, 100, 5, 10) is 50, and t = 15 also gives 100.
        return a + (int) ((long) (b - a) * clamp(t, 0, tMax) / tMax);
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The result overflows int once dx or dy passes about 46340.
        return dx * dx + dy * dy;
    }

    /** cx + r cos(deg degrees), screen pixels. */
    static int polarX(int cx, int r, int deg) {
        // The degrees are multiplied before the division so whole degrees map to the angle units
        // without rounding to zero. The shift by 8 takes sinDeg's 256 as 1.0.
        return cx + (r * Display2.sinDeg(deg * Display2.fullCircle / 360) >> 8);
    }

    /** cy + r sin(deg degrees), y pointing down. */
    static int polarY(int cy, int r, int deg) {
        return cy + (r * Display2.sinDeg(deg * Display2.fullCircle / 360 - Display2.quarterCircle) >> 8);
    }

    /** Marks achievement id won, saves it and shows its notice (text ACHIEVEMENT_TEXT + id) for a moment. */
    static void unlockAchievement(int id) {
        // id is used without a range check, unlike isUnlocked. The win is saved before the notice
        // opens.
        BubbleBashCanvas.achievements[id] = 1;
        BubbleBashCanvas.save();
        // 160 ticks of 20 ms keep the notice up for 3.2 s.
        showTimedMessage(ACHIEVEMENT_TEXT + id, 2, 160);
        // This replaces the text id that openDialog stored, so closing the notice reports dialogId
        // -1.
        BubbleBashCanvas.dialogId = -1;
    }

    /** Whether item (an achievement index) is won. */
    static boolean isUnlocked(int item) {
        int[] won = BubbleBashCanvas.achievements;
        return item >= 0 && item < won.length && won[item] != 0;
    }

    /** The placeholder sprite of pack chunk index. */
    static Sprite loadSprite(int index, int frames, boolean cache, boolean free) {
        return new Sprite(index);
    }

    /** The play screen's background layers are drawn by the level loader; nothing to prepare here. */
    static void initLayers(int count) {
    }

    static void loadWorldLayer(int id) {
    }

    /** The menus lay out from Display2.screenWidth/Height on each draw: only a full redraw is needed. */
    static void resizeViewport(int w, int h) {
        BubbleBashCanvas.repaint = true;
    }

    /** The ship's animation (9..12 by heading) on the map. */
    static void setAnimation(int layoutId, int animation) {
        // The animation is stored in the layout even when there is no ship animator yet.
        BubbleBashCanvas.layouts[layoutId][1][7] = (short) animation;
        if (BubbleBashCanvas.shipAnim != null) {
            BubbleBashCanvas.shipAnim.setFrameSequence(animation, -1);
        }
    }

    /** Moves the layout's cursor item (row 1) and the ship animator to (x, y). */
    static void setPosition(int layoutId, int x, int y) {
        short[] cursor = BubbleBashCanvas.layouts[layoutId][1];
        cursor[1] = (short) x;
        cursor[2] = (short) y;
        // The ship moves only on a map layout; other kinds update just the cursor row.
        if (BubbleBashCanvas.layouts[layoutId][0][1] == 12 && BubbleBashCanvas.shipAnim != null) {
            BubbleBashCanvas.shipAnim.x = x;
            BubbleBashCanvas.shipAnim.y = y;
        }
        BubbleBashCanvas.repaint = true;
    }

    /** Chooser cells are drawn in place by Input.drawMenuCells; only a redraw is asked for. */
    static void placeItem(int layoutId, int x, int y, int mode, Object item) {
        BubbleBashCanvas.repaint = true;
    }

    static void placeItemMoving(int layoutId, int x, int y, int mode, Object item, boolean loop, int target, int speed) {
        BubbleBashCanvas.repaint = true;
    }

    /** One scripted map flight: its message (text id) is shown for delay ticks while the ship flies. */
    static void queueFlight(int textId, int type, int delay, boolean wait) {
        // The delay is at least 1, times 10 ticks. A delay of 3 shows the message for 30 ticks,
        // 600 ms.
        showTimedMessage(textId, 2, Math.max(delay, 1) * 10);
        BubbleBashCanvas.dialogId = -1;
    }

    /** The walker finished a step on the path: the path screen is redrawn. */
    static void finishTurn() {
        BubbleBashCanvas.repaint = true;
    }

    /**
     * The next sub-level (gameMode 1, currentLevel already advanced): the level is read again, and
     * Actor2.loadLevel builds only the bubbles of currentLevel.
     */
    static void nextLevel() {
        BubbleBashCanvas.loadStoryLevel(BubbleBashCanvas.world, BubbleBashCanvas.stage);
    }
}
