/*
 * Runs the screens of a game through static helpers over shared BubbleBashCanvas fields, with
 * Display2 supplying graphics, timing and keys. updateState picks a per-frame behaviour from row 0
 * of the current layout (tile path walk, world map flight, menus, level grid), while
 * drawGameScreen repaints the play screen region by region from dirtyFlags and then adds a
 * per-state overlay. Other methods start a new game, draw the tile path and soft key corners, edit
 * the item list and run the result screen. Order matters: initActors or initLevelGrid precede
 * their update case, computeMoveDirection precedes ship stepping, and openResultScreen precedes
 * updateResults, drawResults and closeResultScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state; every method is static and reads or writes the shared BubbleBashCanvas
 * and Display2 fields, so calls made for one screen see the changes made for another at once.
 */
public final class Input {
    
    // True if any bit of flag is set in flags
    public static boolean hasFlag(int flags, int flag) {
        // flag may hold several bits, and the test passes if any one of them is set, so hasFlag(x,
        // 24) is true when bit 8, bit 16 or both are set in x.
        return (flags & flag) != 0;
    }
    
    // Combine two values
    public static int combineFlags(int a, int b) {
        // Bitwise OR, so bits set in both values appear once: combineFlags(6, 3) gives 7.
        return a | b;
    }
    
    // Set the soft key indicators
    public static void setSelection(int rightCode, int leftCode, boolean armed) {
        // Soft key codes as read by drawSoftKeys: -1 hides a corner, -2 draws a white
        // triangle, 0, 1 and 2 draw frames of sprite 31, and any other value is a string id drawn
        // as a label. Because drawSoftKeys exchanges the two before drawing, rightCode
        // appears in the right corner and leftCode in the left.
        BubbleBashCanvas.rightSoftKey = rightCode;
        BubbleBashCanvas.leftSoftKey = leftCode;
        // armed is kept in selectionArmed; every call to this method in this file passes false.
        BubbleBashCanvas.selectionArmed = armed;
    }
    
    // Queue a command for processing
    public static void queueCommand(int command) {
        // Only one command is held: a second call before the pending one is handled replaces the
        // stored command and leaves the flag set.
        BubbleBashCanvas.pendingCommand = command;
        BubbleBashCanvas.commandPending = true;
    }
    
    // Draw the soft key indicators in the bottom corners
    public static void drawSoftKeys() {
        // Swap current and previous selection
        int temp = BubbleBashCanvas.rightSoftKey;
        // After this swap the left corner draws the value stored in leftSoftKey and the right corner
        // the value stored in rightSoftKey. The swap is undone at the end.
        BubbleBashCanvas.rightSoftKey = BubbleBashCanvas.leftSoftKey;
        BubbleBashCanvas.leftSoftKey = temp;
        
        // Opens the clip to the whole screen, since the bottom corners lie outside the narrower
        // clips set while the play field is painted.
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        
        // Without sprite 2 neither corner is drawn, but the swap at the end is still undone.
        if (BubbleBashCanvas.sprites[2] != null) {
            // Anchor 0 is set on the label font before either corner may draw text with it.
            BubbleBashCanvas.sprites[2].setAnchor(0);
            
            // Left corner
            if (BubbleBashCanvas.rightSoftKey != -1) {
                if (BubbleBashCanvas.rightSoftKey == -2) {
                    // White triangle
                    Display2.graphics.setColor(0xFFFFFF);
                    // screenHeight - 9 is the triangle's top edge. On a 320 pixel high screen the
                    // points are (0, 311), (10, 311) and (5, 319), a 10 pixel wide arrow pointing
                    // down in the bottom-left corner.
                    int topY = Display2.screenHeight - 10 + 1;
                    Display2.graphics.fillTriangle(
                        0, topY,
                        10, topY,
                        5, Display2.screenHeight - 1
                    );
                } else if (BubbleBashCanvas.rightSoftKey == 2) {
                    // Code 2 uses frame 1 of sprite 31 and codes 0 and 1 fall to frame 0 below,
                    // both placed at (0, screenHeight), the bottom-left corner point; the right
                    // corner uses frames 3 and 2 at (screenWidth, screenHeight).
                    BubbleBashCanvas.sprites[31].draw(
                        Display2.graphics,
                        1,
                        0,
                        Display2.screenHeight,
                        0,
                        0, 0
                    );
                } else if (BubbleBashCanvas.rightSoftKey != 0 && BubbleBashCanvas.rightSoftKey != 1) {
                    // Text label
                    String slotText = BubbleBashCanvas.getString(BubbleBashCanvas.rightSoftKey);
                    // The label sits 2 pixels in from the left and bottom edges of the screen.
                    BubbleBashCanvas.sprites[2].drawText(
                        Display2.graphics,
                        slotText,
                        2, // x
                        Display2.screenHeight - 2, // y
                        36, // anchor (bottom-left)
                        true
                    );
                } else {
                    BubbleBashCanvas.sprites[31].draw(
                        Display2.graphics,
                        0,
                        0, Display2.screenHeight,
                        0, 0, 0
                    );
                }
            }
            
            // Right corner
            if (BubbleBashCanvas.leftSoftKey != -1) {
                if (BubbleBashCanvas.leftSoftKey == -2) {
                    // White triangle
                    Display2.graphics.setColor(0xFFFFFF);
                    // This arrow spans from screenWidth - 9 to screenWidth - 1 with its tip at
                    // screenWidth - 4. On a 240 by 320 screen the points are (231, 311), (239,
                    // 311) and (236, 319).
                    int rightX = Display2.screenWidth - 10 + 1;
                    int topY = Display2.screenHeight - 10 + 1;
                    int rightX2 = Display2.screenWidth - 1;
                    int topY2 = Display2.screenHeight - 10 + 1;
                    int bottomX = Display2.screenWidth - 5 + 1;
                    int bottomY = Display2.screenHeight - 1;
                    Display2.graphics.fillTriangle(
                        rightX, topY,             // Top-left
                        rightX2, topY2,           // Top-right
                        bottomX, bottomY          // Bottom-center
                    );
                } else if (BubbleBashCanvas.leftSoftKey == 2) {
                    BubbleBashCanvas.sprites[31].draw(
                        Display2.graphics,
                        3,
                        Display2.screenWidth,
                        Display2.screenHeight,
                        0, 0, 0
                    );
                } else if (BubbleBashCanvas.leftSoftKey != 0 && BubbleBashCanvas.leftSoftKey != 1) {
                    // Text label
                    String slotText = BubbleBashCanvas.getString(BubbleBashCanvas.leftSoftKey);
                    // Anchored at its bottom-right, the label ends 2 pixels in from the right and
                    // bottom edges, so a longer label grows towards the centre of the screen.
                    int prevX = Display2.screenWidth - 2;
                    int prevY = Display2.screenHeight - 2;
                    BubbleBashCanvas.sprites[2].drawText(
                        Display2.graphics,
                        slotText,
                        prevX, prevY,
                        40, // anchor (bottom-right)
                        true
                    );
                } else {
                    BubbleBashCanvas.sprites[31].draw(
                        Display2.graphics,
                        2,
                        Display2.screenWidth,
                        Display2.screenHeight,
                        0, 0, 0
                    );
                }
            }
        }
        
        // Swap back (restore original order)
        BubbleBashCanvas.leftSoftKey = BubbleBashCanvas.rightSoftKey;
        BubbleBashCanvas.rightSoftKey = temp;
    }
    
    // Remove an item from the list
    public static void removeFromList(int itemId, boolean wasFound) {
        // Becomes 1 at the first entry equal to itemId; from that index on each slot takes the
        // value of the next one, closing the gap. Reading listItems[i + 1] reaches index
        // listCount, so the array needs at least one slot past the used entries. With duplicates
        // only one entry goes, since the count drops by one: removing 5 from [5, 5, 7] leaves [5,
        // 7]. If itemId is not present nothing changes.
        int shifting = 0;
        
        for (int i = 0; i < BubbleBashCanvas.listCount; i++) {
            if (BubbleBashCanvas.listItems[i] == itemId) {
                BubbleBashCanvas.listItems[i] |= 0x80000000;
                shifting = 1;
            }
            
            // Shift remaining items down once the item was found
            if (shifting != 0) {
                BubbleBashCanvas.listItems[i] = BubbleBashCanvas.listItems[i + 1];
            }
        }
        
        // If we removed an item, update counters
        if (shifting != 0) {
            // The cursor wraps to the first entry when it now points past the end: with three
            // entries and the cursor on the last, removing any entry leaves two and the cursor at
            // 0. An emptied list also leaves the cursor at 0.
            BubbleBashCanvas.listCount--;
            
            // Adjust cursor if it's out of bounds
            if (BubbleBashCanvas.listCursor >= BubbleBashCanvas.listCount) {
                BubbleBashCanvas.listCursor = 0;
            }
            
            // Keep the cursor on the visible page
            if (BubbleBashCanvas.listCursor > BubbleBashCanvas.pageSize - 1) {
                // Scrolls the page so the cursor becomes its last visible row: with pageSize 4 and
                // the cursor at 6, pageStart becomes 3 and entries 3 to 6 are shown. A cursor
                // within the first page leaves pageStart as it was.
                BubbleBashCanvas.pageStart = BubbleBashCanvas.listCursor - (BubbleBashCanvas.pageSize - 1);
            }
        }
    }
    
    // Replace an item in the list
    public static void replaceListItem(int oldItem, int newItem) {
        // Only the first entry equal to oldItem is replaced and the loop ends there; when none
        // matches, the list is left as it was.
        for (int i = 0; i < BubbleBashCanvas.listCount; i++) {
            if (BubbleBashCanvas.listItems[i] == oldItem) {
                BubbleBashCanvas.listItems[i] = newItem;
                return;
            }
        }
    }
    
    // Draw a caption string centered at position
    public static void drawCaption(int param1, int param2, String text, int x, int baselineY, int alignFlags) {
        // The text is drawn with sprite 2, anchor 1 set on the sprite and anchor 3 passed to
        // drawText, at (x, baselineY); the HUD callers in drawGameScreen pass the middle of the
        // box they have just cleared.
        BubbleBashCanvas.sprites[2].setAnchor(1);
        
        BubbleBashCanvas.sprites[2].drawText(
            Display2.graphics,
            text,
            x, baselineY,
            3,
            true
        );
    }
    
    // Draw a filled arrow head pointing in the given direction
    public static void drawArrow(int centerX, int centerY, int direction, int param4) {
        // Draws six lines that shrink by two pixels each, 11, 9, 7, 5, 3 and 1 long, moving one
        // pixel per line away from the centre. Directions 0 and 1 stack horizontal lines upwards
        // or downwards, so the tip ends 5 pixels above or below centerY; any other direction
        // stacks vertical lines, towards the left for 2 and towards the right otherwise.
        if (direction == 0 || direction == 1) {
            // Up or down
            int startX = centerX - 5;
            int endX = centerX + 5;
            int currentY = centerY;
            
            for (int x = startX; x <= endX; x++) {
                Display2.drawLine(
                    x, currentY,
                    endX, currentY
                );
                endX--;
                currentY += direction == 0 ? -1 : 1;
            }
        } else {
            // Left or right
            int currentX = centerX;
            int startY = centerY - 5;
            int endY = centerY + 5;
            
            for (int y = startY; y <= endY; y++) {
                Display2.drawLine(
                    currentX, y,
                    currentX, endY
                );
                endY--;
                currentX += direction == 2 ? -1 : 1;
            }
        }
    }
    
    // Draw the game screen without the overlay fill
    static void showMainMenu() {
        // Paints the play screen as drawGameScreen does, with no full-screen fill at the end.
        drawGameScreen(false, false, 0);
    }
    
    /**
     * Below screen state 18 the play screen is rebuilt layer by layer, each HUD region only when
     * its bit in dirtyFlags is set, and most bits are cleared once their region is drawn; later
     * layers cover earlier ones. The switch at the end then draws the overlay for the current
     * screenState.
     */
    static void drawGameScreen(boolean param1, boolean fillOverlay, int fillColor) {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        
        // Only do this stuff if state is less than 18
        if (BubbleBashCanvas.screenState < 18) {
            // Full repaint marks every region dirty
            if (BubbleBashCanvas.needsRepaint()) {
                // 0xFFFFFF sets the low 24 bits, which covers every region bit tested below (2, 4,
                // 8, 16, 32, 64, 128, 256 and 512), so a requested repaint redraws everything in
                // this call.
                BubbleBashCanvas.dirtyFlags |= 0xFFFFFF;
                BubbleBashCanvas.repaintPending = false;
            }
            
            // Play field refresh (bits 8 and 16)
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 24)) {
                // In state 9 the clear keeps 5 pixel margins at both sides, leaving the borders
                // that bits 2 and 4 refresh; otherwise the full width below the 30 pixel HUD strip
                // is cleared. skipClear therefore forces the full-width clear for one call only,
                // since this branch resets it.
                if (BubbleBashCanvas.screenState == 9 && !BubbleBashCanvas.skipClear) {
                    // Clear with 5-pixel margin
                    Display2.setClip(5, 30, Display2.screenWidth - 10, Display2.screenHeight - 30);
                } else {
                    // Clear full width
                    Display2.setClip(0, 30, Display2.screenWidth, Display2.screenHeight - 30);
                    BubbleBashCanvas.skipClear = false;
                }
                
                // flushFrame runs under whatever clip is set at the time, here the play field
                // rectangle chosen just above.
                MathUtil.flushFrame(Display2.graphics);
            }
            
            BubbleBashCanvas.refreshLayout();
            
            // Perspective rows are only drawn in stage 7
            if (BubbleBashCanvas.stage == 7) {
                // The perspective rows in stage 7 are all drawn with sprite 39.
                Sprite cubeSprite = BubbleBashCanvas.sprites[39];
                
                // Iterate through depth levels from back to front
                for (int depth = BubbleBashCanvas.depthHi; depth >= BubbleBashCanvas.depthLo; depth--) {
                    // Depths at or above depthLimit are skipped even when they lie between depthLo
                    // and depthHi.
                    if (depth < BubbleBashCanvas.depthLimit) {
                        // depthFactor shrinks by stepSize for each depth step and drives both the
                        // wave offset, through scaledY, and the row's scale: when depthFactor
                        // equals divisor, depthRatio is 0, projectionFactor equals fixedOne and
                        // the quotient interpFactor is one, full size; a smaller depthFactor
                        // raises projectionFactor and shrinks the row.
                        int depthFactor = BubbleBashCanvas.offsetBase - depth * BubbleBashCanvas.stepSize;
                        int screenMidX = Display2.screenWidth >> 1;
                        // The row's vertical offset is sinDeg of screenAngle minus scaledY, scaled
                        // by 64 pixels on a 320 pixel high screen, so each depth sits at a
                        // different phase of the same wave.
                        int scaledY = depthFactor * (Display2.screenDepth >> 2) / BubbleBashCanvas.divisor;
                        
                        // Calculate projection Y offset
                        int projectionY = Display2.toInt(
                            Display2.sinDeg(Display2.screenAngle - scaledY) * 
                            (Display2.screenHeight * 20 / 100) // 20% of screen height
                        );
                        
                        // Get row index for this depth
                        int rowIndex = BubbleBashCanvas.rowIndex[depth];
                        int entityCount = BubbleBashCanvas.rowCounts[rowIndex];
                        
                        // Calculate projection factors
                        int depthRatio = (BubbleBashCanvas.divisor - depthFactor) << 8;
                        int projectionFactor = depthRatio / BubbleBashCanvas.divisor + Display2.fixedOne;
                        int interpFactor = Display2.fixedDiv(Display2.fixedOne, projectionFactor);
                        
                        // Draw each entity in this row
                        for (int entityIdx = 0; entityIdx < entityCount; entityIdx++) {
                            // Cells whose kind is 39 are left out; every other cell of the row is
                            // drawn.
                            if (BubbleBashCanvas.cellKinds[rowIndex][entityIdx] != 39) {
                                // Each grid row shifts half a cell to the right, 9 of the 18 pixel
                                // cell width, and rises 16 pixels, giving a staggered stack. Both
                                // offsets are multiplied by the row's interpFactor, converted with
                                // toInt and then placed around the screen's middle column and the
                                // wave offset.
                                int gridX = BubbleBashCanvas.cellX[rowIndex][entityIdx];
                                int gridY = BubbleBashCanvas.cellY[rowIndex][entityIdx];
                                int entityFlags = BubbleBashCanvas.cellFlags[rowIndex][entityIdx];
                                
                                // Calculate projected position
                                int screenX = (gridX * 18 + gridY * 9) * interpFactor;
                                int screenY = gridY * -16 * interpFactor;
                                
                                // Frame offset from flag bit 3
                                int animationOffset = 0;
                                // Flag value 8 moves the frame index 4 further on, into a second
                                // set of size frames.
                                if ((entityFlags & 8) != 0) {
                                    animationOffset = 4;
                                }
                                
                                // Size frame from the depth scale
                                int sizeFrame = Display2.toInt((interpFactor - Display2.baseScale + (Display2.fixedOne >> 4)) * 3 << 1);
                                // * binds tighter than <<, so sizeFrame is toInt of six times
                                // (interpFactor - baseScale + fixedOne / 16): each sixth of
                                // fixedOne that the scale rises above baseScale moves one frame
                                // on, and at baseScale itself the value before toInt is 6/16 of
                                // fixedOne, under one frame.
                                int spriteIndex = animationOffset + sizeFrame;
                                
                                cubeSprite.draw(
                                    Display2.graphics,
                                    spriteIndex, // Sprite frame
                                    Display2.toInt(screenX) + screenMidX,
                                    Display2.toInt(screenY) + projectionY,
                                    0, 0, 0
                                );
                            }
                        }
                    }
                }
            }
            
            // When both hold, the top byte of the constant is masked off, so tintColor becomes
            // 0xFEFE78.
            if (BubbleBashCanvas.gameMode == 2 && BubbleBashCanvas.endFlag) {
                int color = 0x90FEFE78;
                BubbleBashCanvas.tintColor = color & 0x00FFFFFF;
            }
            
            // Draw dividing line region
            GameScreens.drawSlots(5);
            // Region 5 comes first: its slots, a 230 by 2 pixel line at lineY starting 5 pixels
            // in, its actors and then every Actor2, so all of these lie under the HUD drawn next.
            Display2.graphics.setColor(0xCC8855);
            Display2.graphics.setColor(0xCC8855);
            Display2.graphics.fillRect(5, BubbleBashCanvas.lineY, 230, 2);
            Actor.renderList(5);
            Actor2.drawAll();
            BubbleBashCanvas.clearHud();
            
            // Draw HUD area (region 1)
            GameScreens.drawSlots(1);
            Actor.renderList(1);
            BubbleBashCanvas.drawHud();
            // From here the top 25 pixels are clipped away, so region 3 actors cannot draw over
            // the HUD strip.
            Display2.setClip(0, 25, Display2.screenWidth, Display2.screenHeight - 25);
            
            Actor.renderList(3);
            
            // Left border refresh
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 2)) {
                // Bit 2 refreshes the 5 pixel wide strip at the left edge from y 30 down, and is
                // cleared once done so it is redrawn only when something sets it again.
                Display2.setClip(0, 30, 5, Display2.screenHeight - 30);
                MathUtil.flushFrame(Display2.graphics);
                
                BubbleBashCanvas.dirtyFlags &= ~2;
            }
            
            // Right border refresh
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 4)) {
                // Bit 4 does the same for the 5 pixel wide strip at the right edge.
                Display2.setClip(
                    Display2.screenWidth - 5, 
                    30, 
                    5, 
                    Display2.screenHeight - 30
                );
                MathUtil.flushFrame(Display2.graphics);
                
                BubbleBashCanvas.dirtyFlags &= ~4;
            }
            
            // Top area refresh
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 256)) {
                // Clears the 30 pixel strip at the top, then swaps bit 256 for 736, which is 32 +
                // 64 + 128 + 512, so every HUD item below redraws into the freshly cleared strip
                // during this same call.
                Display2.setClip(0, 0, Display2.screenWidth, 30);
                MathUtil.flushFrame(Display2.graphics);
                
                // Redraw every top HUD item (32, 64, 128, 512)
                int flagsToClear = 256;
                int flagsToSet = 736;
                
                BubbleBashCanvas.dirtyFlags &= ~flagsToClear;
                BubbleBashCanvas.dirtyFlags |= flagsToSet;
            }
            
            // Reset the clip before drawing top HUD elements
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 512)) {
                // Each HUD item clears its own box and draws centred on it: the title box spans x
                // 8 to 34 and y 5 to 18, and (21, 12) is its middle.
                Display2.setClip(8, 5, 27, 14); // x=8, y=5, width=27, height=14
                MathUtil.flushFrame(Display2.graphics);
                
                drawCaption(2, 1, BubbleBashCanvas.titleText, 21, 12, 3);
                
                BubbleBashCanvas.dirtyFlags &= ~512;
            }
            
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 32)) {
                // The hint box spans x 53 to 96, so x 75 is its middle; the hint comes from a byte
                // array drawn through drawEncoded rather than from a string.
                Display2.setClip(53, 5, 44, 15); // x=53, y=5, width=44, height=15
                MathUtil.flushFrame(Display2.graphics);
                
                byte[] hintData = BubbleBashCanvas.hintBytes;
                BubbleBashCanvas.sprites[2].setAnchor(1);
                BubbleBashCanvas.sprites[2].drawEncoded(
                    Display2.graphics,
                    hintData,
                    75, 12,
                    3
                );
                
                BubbleBashCanvas.dirtyFlags &= ~32;
            }
            
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 64)) {
                // The score box spans x 105 to 161 with (133, 12) as its middle; shownScore is
                // formatted with thousandsSeparator before drawing.
                Display2.setClip(105, 5, 57, 15); // x=105, y=5, width=57, height=15
                MathUtil.flushFrame(Display2.graphics);
                
                String combined = Display2.formatNumber(BubbleBashCanvas.shownScore, BubbleBashCanvas.thousandsSeparator);
                drawCaption(2, 1, combined, 133, 12, 3);
                
                BubbleBashCanvas.dirtyFlags &= ~64;
            }
            
            if (hasFlag(BubbleBashCanvas.dirtyFlags, 128)) {
                // Stages 4 to 7 show detailText centred at (214, 14) in the box from x 196 to 232.
                if (BubbleBashCanvas.stage == 4 || BubbleBashCanvas.stage == 5 || 
                    BubbleBashCanvas.stage == 7 || BubbleBashCanvas.stage == 6) {
                    
                    Display2.setClip(196, 7, 37, 14); // x=196, y=7, width=37, height=14
                    MathUtil.flushFrame(Display2.graphics);
                    
                    drawCaption(2, 1, BubbleBashCanvas.detailText, 214, 14, 3);
                }
                
                // In game mode 3 the same box is cleared again and filled with one sprite 55 icon
                // per bonus, 12 pixels apart from x 196; anything past x 232 is cut by the clip.
                // When the stage is also 4 to 7, this clear wipes the detail text just drawn, so
                // the icons are what remains.
                if (BubbleBashCanvas.gameMode == 3) {
                    Display2.setClip(196, 7, 37, 14);
                    MathUtil.flushFrame(Display2.graphics);
                    
                    // One icon per bonus
                    for (int i = 0; i < BubbleBashCanvas.bonusCount; i++) {
                        Sprite counterSprite = BubbleBashCanvas.sprites[55];
                        counterSprite.draw(
                            Display2.graphics,
                            0, // Frame 0
                            196 + i * 12, // x position increases by 12 each iteration
                            7, // y position
                            0, 0, 0
                        );
                    }
                }
                
                // Bit 128 is cleared even when neither branch drew anything, for instance in stage
                // 3 with a game mode other than 3.
                Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                BubbleBashCanvas.dirtyFlags &= ~128;
            }
            
            // Drawn on every repaint in stage 2, with no dirty bit involved. The red bar is 37 *
            // progress / 100 wide, so progress 50 gives 18 pixels; its 16 pixel height is cut to
            // 14 by the clip.
            if (BubbleBashCanvas.stage == 2) {
                    // Clear area for progress bar
                    Display2.setClip(196, 6, 37, 14); // x=196, y=6, width=37, height=14
                    MathUtil.flushFrame(Display2.graphics);
                    
                    Display2.graphics.setColor(0x00FF0000); // Red
                    Display2.graphics.fillRect(
                        196, 6,
                        37 * BubbleBashCanvas.progress / 100, 16
                    );
            }
            
            BubbleBashCanvas.drawMovesLeft();

            // Fill the whole screen with the given color
            if (fillOverlay) {
                // The fill comes after everything else in the play screen and covers the whole
                // screen; it is only reached below state 18.
                BubbleBashCanvas.setFillColor(fillColor);
                BubbleBashCanvas.fillRect(
                    Display2.graphics,
                    0, 0,
                    Display2.screenWidth, Display2.screenHeight
                );
            }
        } else {
            // From state 18 on the play field is not painted; only flushFrame runs, under the
            // full-screen clip set at the top of the method.
            MathUtil.flushFrame(Display2.graphics);
        }

        // The overlay for the current state goes on top of what was drawn above. States 5, 6, 7,
        // 16 and 21 return right after their overlay, and state 1 returns only while key 1 is
        // held.
        switch (BubbleBashCanvas.screenState) {
            case 1:
                // While key 1 is held the back buffer image is drawn through Display2.drawImage
                // and nothing more is drawn in this call.
                if (Display2.isKeyDown(1)) {
                    Display2.drawImage(
                        Display2.imageAnchor,
                        BubbleBashCanvas.bufferImage
                    );
                    return;
                }
                break;
                
            case 5:
            case 6:
            case 7:
                // States 6 and 7 show fixed strings 196 and 197; state 5 shows string 195, a space
                // and the text prepareStatus leaves in statusText. Each is drawn with sprite 3 at
                // the screen centre with anchor 3.
                if (BubbleBashCanvas.screenState == 6) {
                    BubbleBashCanvas.statusText = BubbleBashCanvas.getString(196);
                } else if (BubbleBashCanvas.screenState == 7) {
                    BubbleBashCanvas.statusText = BubbleBashCanvas.getString(197);
                } else if (BubbleBashCanvas.screenState == 5) {
                    BubbleBashCanvas.prepareStatus();
                    String prepared = BubbleBashCanvas.statusText;
                    BubbleBashCanvas.statusText = BubbleBashCanvas.getString(195) + " " + prepared;
                }
                
                // Draw status text centered
                BubbleBashCanvas.sprites[3].drawPlainText(
                    Display2.graphics,
                    BubbleBashCanvas.statusText,
                    Display2.screenWidth >> 1,
                    Display2.screenHeight >> 1,
                    3
                );
                return;
                
            case 16: 
                // String 158 is shown when flagHard is set and 159 otherwise, centred like the
                // status text.
                int buttonTextId = BubbleBashCanvas.flagHard ? 158 : 159;
                String buttonText = BubbleBashCanvas.getString(buttonTextId);
                
                BubbleBashCanvas.sprites[3].drawPlainText(
                    Display2.graphics,
                    buttonText,
                    Display2.screenWidth >> 1,
                    Display2.screenHeight >> 1,
                    3
                );
                return;
                
            case 21: 
                int x = Display2.screenWidth;
                int y = Display2.screenHeight;
                int x2 = Display2.screenWidth;
                int y2 = Display2.screenHeight;
                // Because - binds tighter than >>, the first two arguments are (screenWidth -
                // screenWidth) >> 1 and (screenHeight - screenHeight) >> 1, both 0, so the clip is
                // the whole screen.
                Display2.setClip(
                    x - x2 >> 1,
                    y - y2 >> 1,
                    x2, 
                    y2
                );
                
                drawResults();
                return;
                
            case 25: 
                Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                // Blacks out the whole screen, then has sprite 3 wrap string 398 to screenWidth -
                // 10 and draws it centred with anchor 3.
                Display2.graphics.setColor(0); // Fill black
                Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                
                BubbleBashCanvas.text = BubbleBashCanvas.getString(398);
                
                // Word wrap the text
                BubbleBashCanvas.wrappedText = BubbleBashCanvas.sprites[3].wrap(BubbleBashCanvas.text, 
                    Display2.screenWidth - 10);
                
                BubbleBashCanvas.sprites[3].drawPlainText(
                    Display2.graphics,
                    BubbleBashCanvas.wrappedText,
                    Display2.screenWidth >> 1,
                    Display2.screenHeight >> 1,
                    3 // Center anchor
                );
                break;

            default:
                break;
        }
    }
    
    // Start a new game with the current mode settings
    public static final void resetGame()
    {
        // Each new game starts with 5 lives and a limit of 5, before the actors, board and bars
        // are rebuilt.
        BubbleBashCanvas.lifeCount = 5;
        BubbleBashCanvas.lifeLimit = 5;
        Actor2.resetAll();
        BubbleBashCanvas.initBoard();
        BubbleBashCanvas.metalFrames = 0;
        BubbleBashCanvas.resetBars();
        // Reset counters
        BubbleBashCanvas.specialHits = 0;
        BubbleBashCanvas.chainHits = 0;
        BubbleBashCanvas.comboHits = 0;
        BubbleBashCanvas.popCount = 0;
        BubbleBashCanvas.bonusHits = 0;
        BubbleBashCanvas.streakCount = 0;
        BubbleBashCanvas.missCount = 0;
        BubbleBashCanvas.dropCount = 0;
        BubbleBashCanvas.clearCount = 0;
        BubbleBashCanvas.targetHits = 0;
        // puzzleCounter carries over between games in every stage other than 2.
        if(BubbleBashCanvas.stage == 2) BubbleBashCanvas.puzzleCounter = 0;
        BubbleBashCanvas.elapsedTicks = 0;
        BubbleBashCanvas.elapsedMs = 0;
        BubbleBashCanvas.pausedMs = 0;
        BubbleBashCanvas.idleMs = 0;
        BubbleBashCanvas.hintMs = 0;
        BubbleBashCanvas.shakeTime = 0;
        BubbleBashCanvas.gameOver = false;
        BubbleBashCanvas.roundScore = 0;
        Actor.free(BubbleBashCanvas.comboActor);
        BubbleBashCanvas.comboTimer = 0;
        BubbleBashCanvas.resetTimers();
        BubbleBashCanvas.resetSpawns();
        BubbleBashCanvas.resetEffects();
        BubbleBashCanvas.scoreTimer = 0;
        // Show game HUD items
        if (BubbleBashCanvas.scoreActor != null)
        {
            Actor.free(BubbleBashCanvas.scoreActor);
            BubbleBashCanvas.scoreActor = null;
        }
        // The score and time actors are rebuilt for each game; timeFrame 11 is passed both when
        // the time actor is created and to startAnim.
        BubbleBashCanvas.scoreActor = Actor.createAnimActor(BubbleBashCanvas.scoreSprite, 0, 0, 0, 0, 400, 20, 1);
        Actor.startAnim(BubbleBashCanvas.scoreActor, 0, 20);
        BubbleBashCanvas.timeFrame = 11;
        
        if(BubbleBashCanvas.timeActor != null) 
            Actor.free(BubbleBashCanvas.timeActor);
        BubbleBashCanvas.timeActor = Actor.createAnimActor(BubbleBashCanvas.timeSprite, 0, 0, 0, BubbleBashCanvas.timeFrame, 400, 20, 1);
        Actor.startAnim(BubbleBashCanvas.timeActor, BubbleBashCanvas.timeFrame, 20);
        
        BubbleBashCanvas.levelActor = Actor.createAnimActor(BubbleBashCanvas.levelSprite, 0, 0, 0, 0, 500, 20, 1);
        BubbleBashCanvas.bonusActor = Actor.createAnimActor(BubbleBashCanvas.bonusSprite, 0, 0, 0, 0, 100, 20, 1);
        BubbleBashCanvas.hudScroll = 0;
        BubbleBashCanvas.initHudValues();
    
        // Stage 2 resets the puzzle progress; every other stage copies the text prepareStatus
        // builds into titleText, which the HUD title box shows when bit 512 is set.
        if (BubbleBashCanvas.stage == 2)
        {
            BubbleBashCanvas.setPuzzleProgress(0);
        }
        else
        {
            BubbleBashCanvas.prepareStatus();
            BubbleBashCanvas.titleText = BubbleBashCanvas.statusText;
        }
    
        BubbleBashCanvas.progress = 0;
        BubbleBashCanvas.scoreBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 0, 100, 20, 3);
        // Banners come from sprite 55. Game mode 3 is checked first and overrides the stage,
        // creating banners with fifth arguments 4 and 3 and showing bonusCount bonuses; stage 4
        // uses 4 and 1, stages 5 to 7 use 4 and 2, and stage 2 gets only the 4 banner. Other
        // stages get no mode or goal banner here.
        if (BubbleBashCanvas.gameMode == 3)
        {
            BubbleBashCanvas.modeBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 4, 200, 20, 3);
            BubbleBashCanvas.goalBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 3   , 300, 20, 3);
            BubbleBashCanvas.showBonus(BubbleBashCanvas.bonusCount);
        }
        else if (BubbleBashCanvas.stage == 4)
        {
            BubbleBashCanvas.modeBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 4, 200, 20, 3);
            BubbleBashCanvas.goalBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 1, 300, 20, 3);
        }
        else if ((BubbleBashCanvas.stage == 5) || (BubbleBashCanvas.stage == 6) || (BubbleBashCanvas.stage == 7))
        {
            BubbleBashCanvas.modeBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 4,200, 20, 3);
            BubbleBashCanvas.goalBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 2,300, 20, 3);
        }
        else if (BubbleBashCanvas.stage == 2)
        {
            BubbleBashCanvas.modeBanner = Actor.createAnimActor(BubbleBashCanvas.sprites[55], 0, 0, 0, 4,200, 20, 3);
        }
        // screenState becomes 0 only after finishSetup and startRound have both run.
        BubbleBashCanvas.finishSetup();
        BubbleBashCanvas.startRound();
        BubbleBashCanvas.screenState = 0;
    }
    
    public static final boolean isSecondaryMode()
    {
        // True unless in stage 2
        return (BubbleBashCanvas.stage != 2);
    }
    
    /**
     * True when every checked entry of levelResults is at least num. With allRows false, rows 0 to
     * 7 are checked; with true, rows 8 to 10 are checked as well. Rows 0 to 7 hold 11 entries and
     * rows 8 to 10 hold 10. The break leaves only the inner loop, but completed stays false once
     * cleared.
     */
    public static final boolean allAtLeast(int num, boolean allRows)
    {
        boolean completed;
    
        completed = true;
        // Rows are indexed like levelResults[currentWorld][tile - 1] in drawPathAndSprites. For
        // example allAtLeast(1, false) is true only when no entry in rows 0 to 7 is below 1.
        for (int i=0; i<(allRows == true? 11:8); i++)
        {
            int rowLength = ( i < 8 ) ? 11:10;
            for (int j=0; j< rowLength; j++)
            {
                if (BubbleBashCanvas.levelResults[i][j] < num)
                {
                    completed = false;
                    break;
                }
            } 
        }
    
        return completed;
    }
    
    // Per-frame update of the current screen
    public static void updateState()
    {
        // Row 0, column 1 of the current layout chooses which per-frame behaviour runs; ids
        // without a case do nothing in the switch, while the global animations at the end advance
        // for every id.
        short screenId = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][0][1];
        switch (screenId)
        {
            case 3:
                BubbleBashCanvas.updateMenu();
                break;

            // The walker moves between 12 tiles, 0 to 11, whose coordinates and sides come from
            // layout rows base to base + 11. Walker and target positions are kept in 8.8 fixed
            // point, so a target is a tile's pixel position shifted left by 8.
            case 10:                     // walk along the tile path
            {
                int frameTime = Display2.frameDelta;
                // A key is polled on every frame of this case, but it is only acted on when the
                // walker stands still with no projectile flying.
                int key = Display2.pollKey();
                
                // moveState 0 is standing, 1 walking towards targetX and targetY, and 2 a request
                // to aim at targetTile again; projectileStep -1 means no projectile is flying, and
                // each of the three branches waits for that.
                if ((BubbleBashCanvas.moveState == 0) && (BubbleBashCanvas.projectileStep == -1))
                {
                    // Automatic step
                    if (BubbleBashCanvas.autoStep)
                    {
                        BubbleBashCanvas.autoStep = false;
                        BubbleBashCanvas.moveState = 1;
                        
                        // moveDir holds currentTile minus targetTile of the last step, so 0 or
                        // below means the last step went forward and the automatic step keeps
                        // going forward.
                        if (BubbleBashCanvas.moveDir <= 0)
                            BubbleBashCanvas.targetTile = BubbleBashCanvas.currentTile + 1;
                        else
                            BubbleBashCanvas.targetTile = BubbleBashCanvas.currentTile - 1;
                        
                        faceTarget();
                        BubbleBashCanvas.targetX = getTileX(BubbleBashCanvas.targetTile) << 8;
                        BubbleBashCanvas.targetY = getTileY(BubbleBashCanvas.targetTile) << 8;
                    }
                    // Handle user key input
                    else if (key != 0)
                    {
                        // getBackSide (column 5) is the side leading back to the previous tile,
                        // and getForwardSide (column 6) the side leading on, with -1 meaning there is
                        // no way on. Key pairs 1/8, 2/14, 3/10 and 4/12 match sides 0 to 3, the
                        // same sides walkOffScreen uses for up, down, left and right.
                        int backSide = getBackSide(BubbleBashCanvas.currentTile);
                        int forwardSide = getForwardSide(BubbleBashCanvas.currentTile);
                        
                        // Tiles reachable backwards and forwards
                        int back = (BubbleBashCanvas.currentWorld == 0) ? 0 : -1;
                        // In world 0 the back limit is tile 0; in other worlds it can reach -1,
                        // which leads off screen into the previous world. forward grows by one
                        // only when the tile has a forward side, and in the newest unlocked world
                        // it may not pass unlockedTile + 1.
                        back = Math.max(back, BubbleBashCanvas.currentTile - 1);
                        int forward = BubbleBashCanvas.currentTile;
                        if(forwardSide != -1) forward++;
                        
                        // Don't walk past the last unlocked tile
                        if (BubbleBashCanvas.getUnlockedWorld() == BubbleBashCanvas.currentWorld)
                        {
                            forward = Math.min(BubbleBashCanvas.unlockedTile + 1, forward);
                        }
                        
                        // When a key matches neither side of the tile, targetTile keeps its value,
                        // which after a completed step equals currentTile, so nothing moves.
                        if ((key == 1) || (key == 8))
                        {
                            if (backSide == 0)
                                BubbleBashCanvas.targetTile = back;
                            else if (forwardSide == 0)
                                BubbleBashCanvas.targetTile = forward;
                        }
                        else if ((key == 2) || (key == 14))
                        {
                            if (backSide == 1)
                                BubbleBashCanvas.targetTile = back;
                            else if (forwardSide == 1)
                                BubbleBashCanvas.targetTile = forward;
                        }
                        else if ((key == 3) || (key == 10))
                        {
                            if (backSide == 2)
                                BubbleBashCanvas.targetTile = back;
                            else if (forwardSide == 2)
                                BubbleBashCanvas.targetTile = forward;
                        }
                        else if ((key == 4) || (key == 12))
                        {
                            if (backSide == 3)
                                BubbleBashCanvas.targetTile = back;
                            else if (forwardSide == 3)
                                BubbleBashCanvas.targetTile = forward;
                        }
                        
                        // A new target leads one of three ways: past tile 11 (only below world 7)
                        // into the next world, below 0 into the previous world, or to a tile on
                        // this path.
                        if (BubbleBashCanvas.targetTile != BubbleBashCanvas.currentTile)
                        {
                            BubbleBashCanvas.resetKeys();
                            
                            if ((BubbleBashCanvas.targetTile > 11) && (BubbleBashCanvas.currentWorld<7))
                            {
                                // Leaving forward sets moveDir -1 and worldEntry -2 for the world
                                // being entered, so walkOffScreen sends the walker out through the
                                // current tile's forward side.
                                BubbleBashCanvas.selectedWorld = BubbleBashCanvas.nextWorld(BubbleBashCanvas.selectedWorld);
                                BubbleBashCanvas.moveDir=-1;
                                BubbleBashCanvas.worldEntry[BubbleBashCanvas.selectedWorld]=-2;
                                walkOffScreen(false);
                                BubbleBashCanvas.playSound(33);
                            }
                            else if (BubbleBashCanvas.targetTile < 0)
                            {
                                // Leaving backwards sets moveDir 1, so walkOffScreen uses the back
                                // side, and marks the world being entered with worldEntry 10.
                                BubbleBashCanvas.selectedWorld = BubbleBashCanvas.prevWorld(BubbleBashCanvas.selectedWorld);
                                BubbleBashCanvas.moveDir=1;
                                BubbleBashCanvas.worldEntry[BubbleBashCanvas.selectedWorld]=10;
                                walkOffScreen(false);
                                BubbleBashCanvas.playSound(33);
                            }
                            else if (BubbleBashCanvas.targetTile < 12)
                            {
                                faceTarget();
                                BubbleBashCanvas.moveState = 1;
                                BubbleBashCanvas.targetX = getTileX(BubbleBashCanvas.targetTile) << 8;
                                BubbleBashCanvas.targetY = getTileY(BubbleBashCanvas.targetTile) << 8;
                                BubbleBashCanvas.playSound(33);
                            }
                        }
                    }
                }
                else if ((BubbleBashCanvas.moveState == 1) && (BubbleBashCanvas.projectileStep == -1))
                {
                    // Move the walker towards the target (fixed point)
                    if (BubbleBashCanvas.walkerX < BubbleBashCanvas.targetX)
                    {
                        // 35840 * frameDelta >> 10 is the step in 8.8 units: frameDelta 50 gives
                        // 1750, about 6.8 pixels. Each axis moves at this speed on its own, and
                        // the min and max clamps stop the walker exactly on the target, which the
                        // equality test further down needs.
                        BubbleBashCanvas.walkerX = BubbleBashCanvas.walkerX + (35840 * Display2.frameDelta >> 10);
                        BubbleBashCanvas.walkerX = Math.min(BubbleBashCanvas.walkerX, BubbleBashCanvas.targetX);
                    }
                    else if (BubbleBashCanvas.walkerX > BubbleBashCanvas.targetX)
                    {
                        BubbleBashCanvas.walkerX = BubbleBashCanvas.walkerX - (35840 * Display2.frameDelta >> 10);
                        BubbleBashCanvas.walkerX = Math.max(BubbleBashCanvas.walkerX, BubbleBashCanvas.targetX);
                    }
                    
                    if (BubbleBashCanvas.walkerY < BubbleBashCanvas.targetY)
                    {
                        BubbleBashCanvas.walkerY = BubbleBashCanvas.walkerY + (35840 * Display2.frameDelta >> 10);
                        BubbleBashCanvas.walkerY = Math.min(BubbleBashCanvas.walkerY, BubbleBashCanvas.targetY);
                    }
                    else if (BubbleBashCanvas.walkerY > BubbleBashCanvas.targetY)
                    {
                        BubbleBashCanvas.walkerY = BubbleBashCanvas.walkerY - (35840 * Display2.frameDelta >> 10);
                        BubbleBashCanvas.walkerY = Math.max(BubbleBashCanvas.walkerY, BubbleBashCanvas.targetY);
                    }
                    
                    BubbleBashCanvas.updateCamera();
                    
                    Animator walker = BubbleBashCanvas.walker;
                    // The walker's screen position is its fixed-point position converted to pixels
                    // minus the current scroll offset.
                    walker.x = Display2.toInt(BubbleBashCanvas.walkerX) - BubbleBashCanvas.scrollX;
                    walker.y = Display2.toInt(BubbleBashCanvas.walkerY) - BubbleBashCanvas.scrollY;
                    
                    // Tile being left
                    if ((BubbleBashCanvas.currentTile > 0) && (distanceToTarget(BubbleBashCanvas.currentTile) > 35))
                    {
                        // Once the walker is more than 35 pixels away on either axis from the tile
                        // it is leaving, that tile plays its one-shot sequence 35 + variety * 7,
                        // unless it already shows that or the looped 34 + variety * 7 that follows
                        // it. Each tile variety owns seven sequences starting at 34 + variety * 7.
                        int tile = BubbleBashCanvas.currentTile;
                        int index = tile + MathUtil.getBase(BubbleBashCanvas.layoutId);
                        int frame = BubbleBashCanvas.tileAnims[tile].frame;
                        short variety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][index][7];
                        
                        if ((frame != (35 + (variety*7))) && (frame != (34+(variety*7))))
                        {
                            BubbleBashCanvas.tileAnims[tile].attach(BubbleBashCanvas.tileAnims[tile].animation);
                            BubbleBashCanvas.tileAnims[tile].setFrameSequence(35 + (variety*7), 1);
                        }
                    }
                    
                    // Tile being approached
                    if ((BubbleBashCanvas.targetTile > 0) && (distanceToTarget(BubbleBashCanvas.targetTile) < 35))
                    {
                        // Within 35 pixels of the approached tile it plays the one-shot 36 +
                        // variety * 7, which the tile loop below replaces by the looped 37 +
                        // variety * 7 when it ends. Tile 0 is left out of both checks because
                        // tileAnims[0] holds the player.
                        int tile = BubbleBashCanvas.targetTile;
                        int index = tile + MathUtil.getBase(BubbleBashCanvas.layoutId);
                        int frame = BubbleBashCanvas.tileAnims[tile].frame;
                        short variety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][index][7];
                        
                        if ((frame != (36+(variety*7))) && (frame != (37+(variety*7))))
                        {
                            BubbleBashCanvas.tileAnims[tile].attach(BubbleBashCanvas.tileAnims[tile].animation);
                            BubbleBashCanvas.tileAnims[tile].setFrameSequence(36+(variety*7), 1);
                        }
                    }
                    
                    // Target reached
                    if ((BubbleBashCanvas.walkerX == BubbleBashCanvas.targetX) && 
                        (BubbleBashCanvas.walkerY == BubbleBashCanvas.targetY))
                    {
                        // Reaching the target while still off the path with playerState 0 fires a
                        // projectile from tile 0 to tile 1, plays the player's one-shot state 1
                        // animation and sets autoStep, so the next idle frame steps on by itself.
                        if ((BubbleBashCanvas.currentTile < 0) && (BubbleBashCanvas.playerState == 0))
                        {
                            fireBetween(0, 1);
                            BubbleBashCanvas.playerState=1;
                            setPlayerAnim(1);
                            BubbleBashCanvas.autoStep=true;
                        }
                        
                        // exitState 1 means walkOffScreen sent the walker off screen. Reaching that
                        // point only sets it to 2, and currentTile is not changed.
                        if (BubbleBashCanvas.exitState == 1)
                        {
                            BubbleBashCanvas.exitState = 2;
                        }
                        else if (BubbleBashCanvas.exitState == 0)
                        {
                            // Step complete
                            BubbleBashCanvas.turnDone = true;
                            // moveDir records the step just made: tile 3 to 4 gives -1 and 4 to 3
                            // gives 1; a result of 0 is turned into 1.
                            BubbleBashCanvas.moveDir = BubbleBashCanvas.currentTile - BubbleBashCanvas.targetTile;
                            if (BubbleBashCanvas.moveDir == 0) BubbleBashCanvas.moveDir = 1;
                            BubbleBashCanvas.currentTile = BubbleBashCanvas.targetTile;
                            BubbleBashCanvas.moveState = 0;
                            
                            updateDirectionFrame();
                            
                            BubbleBashCanvas.playSound(34);
                            // Standing on a path tile without a pending automatic step shows soft
                            // key code 2 on the right and 0 on the left; otherwise the keys are
                            // only reset.
                            if ((BubbleBashCanvas.currentTile >= 0) && (BubbleBashCanvas.currentTile <= 11) && (!BubbleBashCanvas.autoStep))
                            {
                                setSelection(2, 0, false);
                            }
                            else BubbleBashCanvas.resetKeys();
                        }
                    }
                }
                else if ((BubbleBashCanvas.moveState == 2) && (BubbleBashCanvas.projectileStep == -1))
                {
                    // moveState 2 re-aims at targetTile and switches to walking; the movement
                    // itself starts on the next frame.
                    BubbleBashCanvas.moveState = 1;
                    faceTarget();
                    BubbleBashCanvas.targetX = getTileX(BubbleBashCanvas.targetTile) << 8;
                    BubbleBashCanvas.targetY = getTileY(BubbleBashCanvas.targetTile) << 8;
                }
                
                BubbleBashCanvas.scrollTo(BubbleBashCanvas.scrollX, BubbleBashCanvas.scrollY);
                
                // Position and animate the tiles
                for (int tile=0; tile<BubbleBashCanvas.tileAnims.length; tile++)
                {
                    // Every tile animator is placed from its layout coordinates minus the scroll
                    // offset and advanced by the frame time captured at the top of this case.
                    int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
                    short tileX = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][1];
                    short tileY = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][2];
                    
                    BubbleBashCanvas.tileAnims[tile].x = tileX - BubbleBashCanvas.scrollX;
                    BubbleBashCanvas.tileAnims[tile].y = tileY - BubbleBashCanvas.scrollY;
                    BubbleBashCanvas.tileAnims[tile].advance(frameTime);
                    // A finished tile 0 animation means the player's one-shot state 1 is over, so
                    // the player moves to state 2 with a looping animation. For other tiles a
                    // finished one-shot 35 becomes the looped 34 and a finished 36 the looped 37,
                    // both offset by variety * 7.
                    if (BubbleBashCanvas.tileAnims[tile].isDone())
                    {
                        if (tile == 0)
                        {
                            BubbleBashCanvas.playerState = 2;
                            setPlayerAnim(2);
                        }
                        else
                        {
                            int base2 = MathUtil.getBase(BubbleBashCanvas.layoutId);
                            int frame = BubbleBashCanvas.tileAnims[tile].frame;
                            short variety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][tile+base2][7];
                            if (frame == 35 + (variety*7))
                                BubbleBashCanvas.tileAnims[tile].setFrameSequence(34 + (variety*7), -1);
                            if (frame == (36+(variety*7))) BubbleBashCanvas.tileAnims[tile].setFrameSequence(37+(variety*7),-1);
                        }
                    }
                }
                
                BubbleBashCanvas.walker.advance(Display2.frameDelta);
                
                int advanceTime = Display2.frameDelta;
                // Move the projectile step by step
                if (BubbleBashCanvas.projectileStep != -1 && BubbleBashCanvas.projectile.isDone())
                {
                    // The projectile moves in 8 pixel segments: each time a segment's one-shot
                    // animation ends, the step count rises and the projectile is moved by
                    // projectileDx and projectileDy. Once the count passes projectileSteps it
                    // stops, setting projectileStep back to -1 and turning entryTrail and
                    // exitTrail from 1 to 2 so drawPathAndSprites draws the finished trails.
                    if (++BubbleBashCanvas.projectileStep > BubbleBashCanvas.projectileSteps)
                    {
                        if (BubbleBashCanvas.entryTrail==1)
                        {
                            BubbleBashCanvas.entryTrail=2;
                        }

                        BubbleBashCanvas.projectileStep=-1;
                        if (BubbleBashCanvas.exitTrail==1)
                        {
                            BubbleBashCanvas.exitTrail=2;
                        }
                    }
                    else
                    {
                        Sprite animation = BubbleBashCanvas.projectile.animation;
                        int nextX = BubbleBashCanvas.projectile.x+BubbleBashCanvas.projectileDx;
                        int nextY = BubbleBashCanvas.projectile.y+BubbleBashCanvas.projectileDy;
                        BubbleBashCanvas.projectile.attach(animation);
                        BubbleBashCanvas.projectile.x = nextX;
                        BubbleBashCanvas.projectile.y = nextY;
                        // Sequence 73 + |projectileDx| / 8 is 74 when the projectile moves
                        // horizontally and 73 when projectileDx is 0.
                        BubbleBashCanvas.projectile.setFrameSequence(73+(Math.abs(BubbleBashCanvas.projectileDx)/8), 1);
                    }
                }
    
                BubbleBashCanvas.projectile.advance(advanceTime);
                // Written on every frame of this case, so the stored entry for the current world
                // is always one below currentTile after it.
                BubbleBashCanvas.worldEntry[BubbleBashCanvas.currentWorld] = BubbleBashCanvas.currentTile-1;
                
                if (BubbleBashCanvas.turnDone)
                {
                    // finishTurn runs once per completed step, in the frame the step ended, and
                    // the flag is cleared right after.
                    MathUtil.finishTurn();
                    BubbleBashCanvas.turnDone = false;
                }
                break;
            }
    
            // mapState 3 flies a scripted path, 0 waits for the player, 1 moves the ship along a
            // line and 2 waits for the ship animation before flying on. The blocks below are
            // checked in the order 3, 0, 1, 2, so a state set by one block can run the next block
            // in the same frame.
            case 12:                     // world map
            {
                BubbleBashCanvas.shipAnim.advance(Display2.frameDelta);
                BubbleBashCanvas.mapAnim.advance(Display2.frameDelta);
    
                MathUtil.setPosition(BubbleBashCanvas.layoutId, BubbleBashCanvas.shipX, BubbleBashCanvas.shipY);
    
                // Scripted flight along the path
                if (BubbleBashCanvas.mapState == 3)
                {
                    // Skipping, or running without the intro, jumps pathStep to pathLength when
                    // introMode is 3 or the intro is off; in other cases only skipFlight is
                    // cleared and the flight goes on point by point.
                    if ((BubbleBashCanvas.skipFlight == true) || (BubbleBashCanvas.playIntro== false))
                    {
                        BubbleBashCanvas.skipFlight=false;
    
                        // Skip to the end of the path
                        if ((BubbleBashCanvas.introMode == 3) || (BubbleBashCanvas.playIntro== false))
                        {
                            while (BubbleBashCanvas.pathStep < BubbleBashCanvas.pathLength)
                            {
                                BubbleBashCanvas.pathStep++;
                            }
                        }
                    }
    
                    // Each frame in this state queues one more path point, point id plus 253 with
                    // its delay minus one, until pathStep reaches pathLength and the player gets
                    // control.
                    if (BubbleBashCanvas.pathStep < BubbleBashCanvas.pathLength)
                    {
                        BubbleBashCanvas.transition=1;
                        MathUtil.queueFlight(253 + BubbleBashCanvas.pathPoints[BubbleBashCanvas.pathStep], 2, (BubbleBashCanvas.pathDelays[BubbleBashCanvas.pathStep])-1, false);
                        BubbleBashCanvas.flying=true;
                        BubbleBashCanvas.pathStep++;
                    }
                    else
                    {
                        // Hand control to the player
                        BubbleBashCanvas.mapState=0;
                    }
                }
    
                // Player picks a neighbouring world
                if (BubbleBashCanvas.mapState == 0)
                {
                    int keyPressed = Display2.pollKey();
                    int direction = -1;
    
                    // Directions follow a 3 by 3 grid read row by row without its centre: up is 1,
                    // left 3, right 4 and down 6, the same numbers markNeighbours uses for sides
                    // 0, 2, 3 and 1; keys 7, 9, 13 and 15 give 0, 2, 5 and 7.
                    if (keyPressed==7) direction=0;
                    else if ((keyPressed==1) || (keyPressed == 8)) direction=1;
                    else if (keyPressed==9) direction=2;
                    else if ((keyPressed==3) || (keyPressed == 10)) direction=3;
                    else if ((keyPressed==4) || (keyPressed == 12)) direction=4;
                    else if (keyPressed==13) direction=5;
                    else if ((keyPressed==2) || (keyPressed == 14)) direction=6;
                    else if (keyPressed==15) direction=7;
    
                    int neighbour;
                    // A move needs a direction, a neighbour in that direction (column 7 +
                    // direction of the world's layout row, -1 for none) and a neighbour no higher
                    // than the newest unlocked world. The new world's map point becomes the
                    // destination and computeMoveDirection prepares the line towards it.
                    if ((direction != -1) && ((neighbour = getNeighbour(BubbleBashCanvas.listCursor, direction)) != -1) && (neighbour <= BubbleBashCanvas.getUnlockedWorld()))
                    {
                        BubbleBashCanvas.listCursor = neighbour;
                        BubbleBashCanvas.previousWorld=BubbleBashCanvas.currentWorld;
                        BubbleBashCanvas.destX = getPointX(BubbleBashCanvas.currentWorld=BubbleBashCanvas.listCursor);
                        BubbleBashCanvas.destY = getPointY(BubbleBashCanvas.currentWorld);
                        computeMoveDirection();
                        BubbleBashCanvas.mapState=1;
                    }
                }
    
                // Move the ship along a line towards the destination
                if (BubbleBashCanvas.mapState == 1)
                {
                    int major = BubbleBashCanvas.shipX;
                    int minor = BubbleBashCanvas.shipY;    
    
                    // Steep lines step along Y
                    if (BubbleBashCanvas.steep)
                    {
                        int temp=major;
                        major=minor;
                        minor=temp;
                    }
    
                    // 80 * frameDelta >> 10 one-pixel steps per frame: frameDelta 50 gives 3, and
                    // any frameDelta below 13 gives 0 steps.
                    int steps = (80 * Display2.frameDelta) >> 10;
    
                    // One line step per pass: the major axis always moves by stepX, the minor axis
                    // moves by stepY only when lineError is positive, and the error then grows by
                    // errorDiag, otherwise by errorStraight.
                    for (int step = 0; step<steps; step++)
                    {
                        major+=BubbleBashCanvas.stepX;
                        
                        if(BubbleBashCanvas.lineError > 0) {
                            BubbleBashCanvas.lineError += BubbleBashCanvas.errorDiag;
                            minor += BubbleBashCanvas.stepY;
                        }
                        else {
                            BubbleBashCanvas.lineError += BubbleBashCanvas.errorStraight;
                        }
    
                        if (BubbleBashCanvas.steep)
                        {
                            BubbleBashCanvas.shipX = minor;
                            BubbleBashCanvas.shipY = major;
                        }
                        else
                        {
                            BubbleBashCanvas.shipX = major;
                            BubbleBashCanvas.shipY = minor;
                        }
    
                        // check if ship has reached destination
                        if ((BubbleBashCanvas.shipX == BubbleBashCanvas.destX) && 
                            (BubbleBashCanvas.shipY == BubbleBashCanvas.destY))
                        {
                            // Arrival needs an exact match, which the line stepping reaches on its
                            // last step; the loop then stops, so the frame's remaining steps are
                            // not used.
                            BubbleBashCanvas.arriveAtWorld();
                            BubbleBashCanvas.arrivalDelay=5;
                            break;
                        }
                    }
                }
    
                // Continue to the next world once the ship animation ends
                if(BubbleBashCanvas.mapState == 2 && BubbleBashCanvas.shipAnim.isDone())
                {
                    // When the ship animation ends in state 2 the ship flies on to the world after
                    // the current one, with the looping sequence 27 plus the newest unlocked
                    // world.
                    BubbleBashCanvas.destX = getPointX(BubbleBashCanvas.currentWorld = BubbleBashCanvas.nextWorld(BubbleBashCanvas.currentWorld));
                    BubbleBashCanvas.destY = getPointY(BubbleBashCanvas.currentWorld);
    
                    computeMoveDirection();
                    BubbleBashCanvas.shipAnim.setFrameSequence(27+BubbleBashCanvas.getUnlockedWorld(), -1);
                    BubbleBashCanvas.mapState=1;
                }
                break;
            }
    
            case 13:                    // two-item menu
            {
                // Only the row moves, between 0 and 1; the column is always reset to 0, so a
                // column left nonzero by earlier code also counts as a change once.
                int oldColumn = BubbleBashCanvas.menuColumn;
                int oldRow = BubbleBashCanvas.menuRow;
    
                int key = Display2.pollKey();
                if (key!=0)
                {
                    if ((key == 3) || (key == 10)) BubbleBashCanvas.menuRow--;
                    else if ((key == 4) || (key == 12)) BubbleBashCanvas.menuRow++;
                }
    
                BubbleBashCanvas.menuColumn = 0;
    
                // Prevent movement outside menu bounds
                if (BubbleBashCanvas.menuRow < 0) BubbleBashCanvas.menuRow =  0;
                else if (BubbleBashCanvas.menuRow > 1) BubbleBashCanvas.menuRow = 1;
    
                if ((oldColumn!=BubbleBashCanvas.menuColumn) || (BubbleBashCanvas.menuRow!=oldRow))
                {
                    // On a change the left soft key shows code 0 when canConfirm allows and is
                    // hidden with -1 otherwise; the right always shows code 2.
                    if (BubbleBashCanvas.canConfirm())
                    {
                        setSelection(2, 0, false);
                    }
                    else
                    {
                        setSelection(2, -1, false);
                    }
                    
                    int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
                    // The highlighted item is layout row base + menuRow + menuColumn * 2; with the
                    // column fixed at 0 that is base or base + 1.
                    int index = base+BubbleBashCanvas.menuRow+(BubbleBashCanvas.menuColumn<<1);
                    short itemX = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][index][1];
                    short itemY = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][index][2];
                    MathUtil.setPosition(BubbleBashCanvas.layoutId, itemX, itemY);
                    updateMenuHighlight();
                }
    
                // Update animations
                for (int cell=0; cell < 6; cell++)
                {
                    // All six menu cell animators advance on every frame, whether or not the
                    // selection changed.
                    BubbleBashCanvas.menuCells[cell].advance(Display2.frameDelta);
                }
                break;
           }
    
            case 16:                    // list selection menu
            {
                int key = Display2.pollKey();
                // Keys 3 and 10 move the cursor back one entry unless it is on the first; keys 4
                // and 12 move it on one entry unless it is on the last. Other keys leave it where
                // it is.
                if ((key != 3) && (key != 10))
                {
                    if (((key == 4) || (key == 12)) && (BubbleBashCanvas.menuCursor < BubbleBashCanvas.listCount-1)) BubbleBashCanvas.menuCursor++;
                }
                else if (BubbleBashCanvas.menuCursor > 0) BubbleBashCanvas.menuCursor--;
    
                if(BubbleBashCanvas.listIcon != null)
                {
                    // listFrames maps the cursor both to an anchor for the icon and to an offset
                    // for the preview's sequence, while the icon's sequence is simply iconBase +
                    // menuCursor.
                    BubbleBashCanvas.listIcon.animation.setAnchor(BubbleBashCanvas.listFrames[BubbleBashCanvas.menuCursor]);
        
                    BubbleBashCanvas.listIcon.setFrameSequence(BubbleBashCanvas.menuCursor+BubbleBashCanvas.iconBase, -1);
                    BubbleBashCanvas.listIcon.advance(Display2.frameDelta);
                }
                
                if(BubbleBashCanvas.listPreview != null)
                {
                    BubbleBashCanvas.listPreview.setFrameSequence(BubbleBashCanvas.previewBase+BubbleBashCanvas.listFrames[BubbleBashCanvas.menuCursor], -1);
                    BubbleBashCanvas.listPreview.advance(Display2.frameDelta);
                }
    
                // Show the scroll arrows only where there is more to see
                if (BubbleBashCanvas.menuCursor == 0)
                {
                    // Column 9 of layout rows 9 and 10 enables the two scroll arrows: the first is
                    // off on the first entry, the second is off on the last entry and on whenever
                    // the cursor is 0.
                    BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][9][9]=0;
                    BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][10][9]=1;
                }
                else 
                {
                    BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][9][9]=1;
                    if (BubbleBashCanvas.menuCursor < BubbleBashCanvas.listCount-1)
                    {
                        BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][10][9]=1;
                    }
                    else
                    {
                        BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][10][9]=0;
                    }
                }
                break;
            }
           
            case 19:                     // two-page list
            {
                int key = Display2.pollKey();
                if ((key != 3) && (key != 10))
                {
                    // Unlike case 16 the cursor is moved first and clamped afterwards to 0 or 1,
                    // one value per page; page 0 shows the range 0 to 13 and page 1 the range 13
                    // to listCount.
                    if ((key == 4) || (key == 12)) BubbleBashCanvas.menuCursor++;
                }
                else BubbleBashCanvas.menuCursor--;
    
                BubbleBashCanvas.menuCursor = MathUtil.clamp(BubbleBashCanvas.menuCursor, 0, 1);
    
                // Choose the range of list entries shown
                if (BubbleBashCanvas.menuCursor == 0)
                {
                    BubbleBashCanvas.rangeStart = 0;
                    BubbleBashCanvas.rangeEnd = 13;
                }
                else if (BubbleBashCanvas.menuCursor == 1)
                {
                    BubbleBashCanvas.rangeStart = 13;
                    BubbleBashCanvas.rangeEnd = BubbleBashCanvas.listCount;
                }
    
                BubbleBashCanvas.refreshList();
                break;
            }
    
            case  20  :  // sub menu with open/close transition
            {
               // The menu only takes input while no open or close effect is running.
               if (isInputReady() == 1)
                {
                    BubbleBashCanvas.updateMenu();
                }
    
                // Start closing when an exit was requested
                if ((BubbleBashCanvas.menuExit != 0) && (BubbleBashCanvas.transition == 0))
                {
                    // An exit request waits until the current effect has finished and then starts
                    // the close effect.
                    BubbleBashCanvas.resetKeys();
                    BubbleBashCanvas.transition = -1;
                }
                
                // running enter effect
                if (BubbleBashCanvas.transition > 0)
                {
                    // The enter effect ends once transitionTime reaches 300 (the popup's full
                    // width) and holds it there, so the exit effect runs from 300 until it falls
                    // to 0 or below. Both request a repaint every frame while running.
                    BubbleBashCanvas.transitionTime += Display2.frameDelta;
    
                    BubbleBashCanvas.repaintPending = true;
                    if (BubbleBashCanvas.transitionTime >= 300L)
                    {
                        BubbleBashCanvas.transitionTime = 300L;
                        BubbleBashCanvas.transition = 0;
                        
                        // When the popup is fully open, submenus 2, 5, 13 and 18 show code 2 on
                        // the right and 0 on the left, submenu 0 hides the right corner and shows
                        // 0 on the left, and other submenus keep the soft keys they had.
                        switch (BubbleBashCanvas.subMenu)
                        {
                            default:
                            break;
    
                            case 5:
                            case 18:
                            case 13:
                            case 2:
                                setSelection(2, 0, false);
                            break;
    
                            case 0:
                                setSelection(-1, 0, false);
                            break;
                        }
                        
                    }
                }
                // running exit effect
                else if (BubbleBashCanvas.transition < 0)
                {
                    BubbleBashCanvas.transitionTime -= Display2.frameDelta;
    
                    BubbleBashCanvas.repaintPending = true;
                    
                    if (BubbleBashCanvas.transitionTime <= 0L)
                    {
                        BubbleBashCanvas.transitionTime = 0L;
                        BubbleBashCanvas.transition = 0;
                    
                        // When fully closed the exit kind decides what follows: 4 queues
                        // returnCommand, 1 queues command 4, and 2 and 3 restart the open effect
                        // at once, with flying set or cleared; 3 also attaches sprite 31 to the
                        // cursor animator. menuExit is cleared afterwards so the request is
                        // handled once.
                        if (BubbleBashCanvas.menuExit == 4)
                        {
                            queueCommand(BubbleBashCanvas.returnCommand);
                        }
                        else if (BubbleBashCanvas.menuExit == 1)
                        {
                            queueCommand(4);
                        }
                        else if (BubbleBashCanvas.menuExit == 2)
                        {
                            BubbleBashCanvas.flying=true;
                            BubbleBashCanvas.transition=1;
                        }
                        else if (BubbleBashCanvas.menuExit == 3)
                        {
                            BubbleBashCanvas.flying=false;
                            BubbleBashCanvas.transition=1;
                            BubbleBashCanvas.getCursorAnim().attach(BubbleBashCanvas.sprites[31]);
                        }
                        BubbleBashCanvas.menuExit=0;
                    }
                }
                break;
            }
    
            case 22:
            {
                // Level grid selection
                int oldColumn = BubbleBashCanvas.gridCol;
                // The 6 by 5 grid from initLevelGrid is shown as two pages side by side, rows 0 to
                // 2 on the first and rows 3 to 5 on the second. Up and down stay within a page,
                // and left or right past a page edge jumps to the matching row of the other page.
                int oldRow = BubbleBashCanvas.gridRow;
                int oldScroll = BubbleBashCanvas.gridScroll;
                
                int keyToProcess = Display2.pollKey();
                switch (keyToProcess)
                {
                    case 2:
                    case 14:
                    {
                        // With 6 rows, down stops at row 2 and row 5, the last rows of each page.
                        if (BubbleBashCanvas.gridRow != (BubbleBashCanvas.gridRows>>1)-1)
                        {
                            if (BubbleBashCanvas.gridRow != BubbleBashCanvas.gridRows-1)
                            BubbleBashCanvas.gridRow++;
                        }
                        break;
                    }
    
                    case 1:
                    case 8:
                    {
                        // Up stops at row 3 and row 0, the first rows of each page.
                        if (BubbleBashCanvas.gridRow != (BubbleBashCanvas.gridRows>>1))
                        {
                            if (BubbleBashCanvas.gridRow > 0)
                            BubbleBashCanvas.gridRow--;
                        }
                        break;
                    }
    
                    case 3:
                    case 10:
                    {
                        if (BubbleBashCanvas.gridCol > 0)
                        {
                            BubbleBashCanvas.gridCol--;
                        }
                        else
                        {
                            // Left from column 0 on the second page goes to the last column of the
                            // matching row of the first page: row 4, column 0 becomes row 1,
                            // column 4. On the first page it does nothing.
                            if (BubbleBashCanvas.gridRow-(BubbleBashCanvas.gridRows>>1) >= 0)
                            {
                                BubbleBashCanvas.gridCol = BubbleBashCanvas.gridCols-1;
                                BubbleBashCanvas.gridRow -= (BubbleBashCanvas.gridRows>>1);
                            }
                        }
                        break;
                    }
    
                    case 4:
                    case 12:
                    {
                        if (BubbleBashCanvas.gridCol < BubbleBashCanvas.gridCols-1)
                        {
                            BubbleBashCanvas.gridCol++;
                        }
                        else
                        {
                            // Right from the last column of the first page goes to column 0 of the
                            // row three further on: row 1, column 4 becomes row 4, column 0. On
                            // the second page it does nothing.
                            if (BubbleBashCanvas.gridRow+(BubbleBashCanvas.gridRows>>1) < BubbleBashCanvas.gridRows)
                            {
                                BubbleBashCanvas.gridRow += (BubbleBashCanvas.gridRows>>1);
                                BubbleBashCanvas.gridCol = 0;
                            }
                        }
                        break;
                    }
                }
    
                // listCursor numbers the cells row by row from 0 to 29; row 3, column 2 is 17.
                BubbleBashCanvas.listCursor = BubbleBashCanvas.gridRow*BubbleBashCanvas.gridCols+BubbleBashCanvas.gridCol;
    
                // Pan between the two halves of the grid
                if (BubbleBashCanvas.listCursor < ((BubbleBashCanvas.gridCols*BubbleBashCanvas.gridRows) >> 1))
                {
                    // The first 15 cells belong to the first page. The view pans towards 0 for
                    // them and towards screenWidth for the rest, at scrollSpeed * frameDelta >> 10
                    // pixels per frame, so 600 and 50 give 29, and stops at either end.
                    if (BubbleBashCanvas.gridScroll > 0)
                    {
                        BubbleBashCanvas.gridScroll -= ((BubbleBashCanvas.scrollSpeed * Display2.frameDelta)>>10);
                        if (BubbleBashCanvas.gridScroll < 0) BubbleBashCanvas.gridScroll = 0;
                    }
                }
                else
                {
                    if (BubbleBashCanvas.gridScroll < Display2.screenWidth)
                    {
                        BubbleBashCanvas.gridScroll += ((BubbleBashCanvas.scrollSpeed * Display2.frameDelta)>>10);
                        if (BubbleBashCanvas.gridScroll > Display2.screenWidth) BubbleBashCanvas.gridScroll = Display2.screenWidth;
                    }
                }
    
                // Move the cursor
                if ((oldColumn != BubbleBashCanvas.gridCol) || (oldRow != BubbleBashCanvas.gridRow))
                {
                    // A row of kind 1 shows code 0 on the left soft key and any other kind hides
                    // it. The cursor then takes its cell's looped sequence 40 + variety * 7 and
                    // the cell's marker position from sprite 33, shifted by the scroll.
                    if (getRowOf(BubbleBashCanvas.gridRow) == 1)
                        setSelection(2, 0, false);
                    else
                        setSelection(2, -1, false);

                    int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
                    int cellIndex = (BubbleBashCanvas.gridRow*BubbleBashCanvas.gridCols)+BubbleBashCanvas.gridCol;
                    short cellVariety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][cellIndex+base][7];

                    BubbleBashCanvas.sprites[33].getMarker(0, 0, cellIndex, BubbleBashCanvas.pointBuffer, 0);
                    if (cellIndex == BubbleBashCanvas.listCursor)
                    {
                        BubbleBashCanvas.gridCursor.setFrameSequence(40+(cellVariety*7), -1);
                        BubbleBashCanvas.gridCursor.x = BubbleBashCanvas.pointBuffer[0]-BubbleBashCanvas.gridScroll;
                        BubbleBashCanvas.gridCursor.y = BubbleBashCanvas.pointBuffer[1];
                    }
                }
                
                // Reposition the cells while scrolling
                for (int cell = 0; cell < BubbleBashCanvas.gridCols*BubbleBashCanvas.gridRows; cell++)
                {
                    // Cells are repositioned only on frames where the scroll changed, but every
                    // cell still advances on every frame.
                    if (BubbleBashCanvas.gridScroll != oldScroll)
                    {
                        BubbleBashCanvas.sprites[33].getMarker(0, 0, cell, BubbleBashCanvas.pointBuffer, 0);
                        BubbleBashCanvas.gridCells[cell].x = BubbleBashCanvas.pointBuffer[0]-BubbleBashCanvas.gridScroll;
                        BubbleBashCanvas.gridCells[cell].y = BubbleBashCanvas.pointBuffer[1];
                        if (BubbleBashCanvas.listCursor == cell)
                        {
                            BubbleBashCanvas.gridCursor.x = BubbleBashCanvas.pointBuffer[0]-BubbleBashCanvas.gridScroll;
                            BubbleBashCanvas.gridCursor.y = BubbleBashCanvas.pointBuffer[1];
                        }
                    }
    
                    BubbleBashCanvas.gridCells[cell].advance(Display2.frameDelta);
                }
                BubbleBashCanvas.gridCursor.advance(Display2.frameDelta);
                // The background moves left with the scroll, so the second page slides in from the
                // right.
                BubbleBashCanvas.gridBackground.x = -BubbleBashCanvas.gridScroll;
                BubbleBashCanvas.gridBackground.y = 0;
                
                BubbleBashCanvas.scrollTo(BubbleBashCanvas.gridScroll,0);
                break;
            }
    
             case 24:
            {
                BubbleBashCanvas.updateItemBox();
                break;
            }

            default:
                break;
        }
    
        // run global animations
        for (int i=0; i<BubbleBashCanvas.globalAnims.length; i++)
        {
            if (BubbleBashCanvas.globalAnims[i] != null) BubbleBashCanvas.globalAnims[i].advance(Display2.frameDelta);
        }
    }
    
    // Create the animators for the tile path
    public static void initActors()
    {
        // Twelve animators, one per path tile. Slot 0 holds the player on tile 0 with sequence 29,
        // and the loop below fills slots 1 onward from layout rows base + 1 to last, which needs
        // last - base to be at most 11.
        BubbleBashCanvas.tileAnims = new Animator[12];
        
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        int last = MathUtil.getLast(BubbleBashCanvas.layoutId);
        short x = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base][1]);
        short y = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base][2]);
        // The player on the first tile
        BubbleBashCanvas.tileAnims[0] = new Animator(BubbleBashCanvas.sprites[8], x, y);
        BubbleBashCanvas.tileAnims[0].setFrameSequence(29, -1);
        // playerMarker also starts on tile 0, while walker and projectile start at (0, 0) and are
        // positioned later by the walking and projectile code.
        BubbleBashCanvas.playerMarker = new Animator(BubbleBashCanvas.sprites[8], x, y);
        new Animator(BubbleBashCanvas.sprites[26], 0, 0);
        BubbleBashCanvas.walker = new Animator(BubbleBashCanvas.sprites[8],0,0);
        BubbleBashCanvas.projectile= new Animator(BubbleBashCanvas.sprites[8],0,0);
    
        // The remaining tiles
        for (int tile = base+1; tile <= last; tile++)
        {
            short tileX = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][tile][1];
            short tileY = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][tile][2];
            short cellVariety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][tile][7];
            BubbleBashCanvas.tileAnims[tile-base] = new Animator(BubbleBashCanvas.sprites[8], tileX, tileY);
            // Every other tile starts on the looped sequence 34 + variety * 7, the first of its
            // variety's seven sequences.
            BubbleBashCanvas.tileAnims[tile-base].setFrameSequence(34+(cellVariety*7), -1);
        }
    }
    
    public static void releaseSprites()
    {
        // The tileAnims array stays allocated; only its entries are set to null.
        if(BubbleBashCanvas.tileAnims!=null)
        {
            for(int i=0;i<BubbleBashCanvas.tileAnims.length;i++)
            {            
                BubbleBashCanvas.tileAnims[i] = null;
            }
        }
        BubbleBashCanvas.walker = null;
        BubbleBashCanvas.projectile = null;
        BubbleBashCanvas.playerMarker = null;
    }
    
    // Set the player animation; state 1 plays once
    public static void setPlayerAnim(int state)
    {
        // Plays sequence 29 + state. state 1 plays once, and its end sets player state 2 in
        // updateState; other values loop.
        int repeats=-1;
        if (state == 1)
        {
            repeats = 1;
        }
        BubbleBashCanvas.tileAnims[0].setFrameSequence(29+state, repeats);
    }
    
    // Send the walker off the screen edge of the current tile
    public static void walkOffScreen(boolean drawTrail)
    {
        // exitState 1 marks the walker as leaving the screen, and moveState 1 lets the walking
        // code in updateState carry it there.
        BubbleBashCanvas.exitState=1;
        BubbleBashCanvas.moveState=1;
        
        int exitSide;
        // moveDir 1 means heading backwards, so the walker leaves through the current tile's back
        // side; any other value uses the forward side.
        if (BubbleBashCanvas.moveDir == 1)
        {
            exitSide=getBackSide(BubbleBashCanvas.currentTile);
        }
        else
        {
            exitSide=getForwardSide(BubbleBashCanvas.currentTile);
        }
    
        // The target starts on the current tile, and the switch then replaces one coordinate:
        // -7680 is -30 << 8 for the top and left edges, and the far edges use the view size plus
        // 30, shifted into 8.8 as well. A side of -1 keeps the tile itself as the target.
        BubbleBashCanvas.targetX = getTileX(BubbleBashCanvas.currentTile) << 8;
        BubbleBashCanvas.targetY = getTileY(BubbleBashCanvas.currentTile) << 8;
    
        // Target is 30 pixels beyond the screen edge
        switch (exitSide)
        {
            case 0:
                BubbleBashCanvas.targetY = -7680;
                break;
                
            case 1:
                BubbleBashCanvas.targetY = (BubbleBashCanvas.getViewHeight()+30)<<8;
                break;
                
            case 2:
                BubbleBashCanvas.targetX = -7680;
                break;
                
            case 3:
                BubbleBashCanvas.targetX = (BubbleBashCanvas.getViewWidth()+30)<<8;
                break;

            default:
                break;
        }
    
        // With drawTrail, a projectile draws the path out to the off-screen point, and exitTrail
        // 1 becomes 2 when it ends.
        if (drawTrail)
        {
            BubbleBashCanvas.exitTrail = 1;
            startProjectile(getTileX(BubbleBashCanvas.currentTile), getTileY(BubbleBashCanvas.currentTile), Display2.toInt(BubbleBashCanvas.targetX), Display2.toInt(BubbleBashCanvas.targetY));
            updateDirectionFrame();
            return;
        }
        // Without a trail the walker faces the exit side through setDirectionFrame, which uses
        // sequence 5 + side.
        setDirectionFrame(exitSide);
    }
    
    // Place the walker beyond the screen edge next to the entry tile
    public static void placeAtEntry(boolean delayPopup)
    {
        // Arriving with moveDir -1, from the previous world, the walker heads for tile 1 and comes
        // in through tile 1's back side; otherwise it heads for tile 11 and comes in through tile
        // 11's forward side.
        int facing=0;
        int entrySide;
    
        if (BubbleBashCanvas.moveDir==-1)
        {
            BubbleBashCanvas.targetTile=1;
            entrySide=getBackSide(1);
        }
        else
        {
            BubbleBashCanvas.targetTile=11;
            entrySide=getForwardSide(11);
        }
        
        // The target is the tile itself and the walker is put 30 pixels outside the view on the
        // entry side, -7680 being -30 in 8.8 fixed point. It faces the opposite way, so coming in
        // from side 0 it faces 1, and from side 2 it faces 3.
        BubbleBashCanvas.walkerX = getTileX(BubbleBashCanvas.targetTile) << 8;
        BubbleBashCanvas.walkerY = getTileY(BubbleBashCanvas.targetTile) << 8;
        BubbleBashCanvas.targetX = BubbleBashCanvas.walkerX;
        BubbleBashCanvas.targetY = BubbleBashCanvas.walkerY;
    
        switch (entrySide)
        {
            case 0:
                facing=1;
                BubbleBashCanvas.walkerY = -7680;
                break;
    
            case 1:
                facing=0;
                BubbleBashCanvas.walkerY = (BubbleBashCanvas.getViewHeight()+30)<<8;
                break;
    
            case 2:
                facing=3;
                BubbleBashCanvas.walkerX = -7680;
                break;
    
            case 3:
                facing=2;
                BubbleBashCanvas.walkerX = (BubbleBashCanvas.getViewWidth()+30)<<8;
                break;

            default:
                break;
        }
    
        BubbleBashCanvas.updateCamera();
        setDirectionFrame(facing);
    }

    /**
     * Column 1 of the tile's layout row, in map pixels before scrolling; getTileY reads column 2
     * of the same row.
     */
    public static int getTileX(int tile)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        return BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][1];
    }

    public static int getTileY(int tile)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        return BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][2];
    }

    /**
     * A side number from 0 to 3, or -1, read from column 6; getBackSide reads column 5 of the same
     * row.
     */
    public static int getForwardSide(int tile)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        return BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][6];
    }

    public static int getBackSide(int tile)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        return BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][5];
    }

    // Play the arrival animation of a tile
    public static void playArriveAnim(int tile)
    {
        // Plays the arrival one-shot 37 + variety * 7 unless the tile already shows that sequence.
        int index = tile + MathUtil.getBase(BubbleBashCanvas.layoutId);
        int frame = BubbleBashCanvas.tileAnims[tile].frame;
        short variety = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][index][7];
        if (frame != 37 + variety*7)
        {
            BubbleBashCanvas.tileAnims[tile].attach(BubbleBashCanvas.tileAnims[tile].animation);
            BubbleBashCanvas.tileAnims[tile].setFrameSequence(37 + variety*7, 1);
        }
    }

    // Start a projectile moving in 8 pixel steps from one point to another
    private static void startProjectile(int fromX, int fromY, int toX, int toY)
    {
        // projectileSteps is the number of moves after the first segment: the longer axis in whole
        // 8 pixel units, minus one. From (100, 50) to (140, 50), dx is 40 and projectileSteps is
        // 4; the projectile starts at x 100 and moves to 108, 116, 124 and 132 before stopping,
        // five segments covering the 40 pixels.
        BubbleBashCanvas.projectileStep = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepsX = dx / 8;
        int stepsY = dy / 8;
        BubbleBashCanvas.projectileSteps = (Math.abs(stepsX) > Math.abs(stepsY) ? Math.abs(stepsX) : Math.abs(stepsY)) - 1;
        // Half of the leftover under 8 pixels is added to the start so the segments sit centred on
        // the line: dx 43 leaves 3 and the start moves 1 pixel in.
        int restX = dx % 8;
        int restY = dy % 8;
        int halfRestX = restX >> 1;
        int halfRestY = restY >> 1;
        // Each axis moves 8 pixels per step in the sign of its distance, or not at all when that
        // distance is 0, so with both distances nonzero the projectile moves diagonally.
        int signX = 0;
        if (dx != 0)
        {
            signX = dx / Math.abs(dx);
        }
        int signY = 0;
        if (dy != 0)
        {
            signY = dy / Math.abs(dy);
        }
        BubbleBashCanvas.projectileDx = signX * 8;
        BubbleBashCanvas.projectileDy = signY * 8;
        BubbleBashCanvas.projectile.attach(BubbleBashCanvas.projectile.animation);
        // The projectile holds screen coordinates, so the scroll is subtracted once here; the
        // trail drawing in drawPathAndSprites steps back from these values without scrolling
        // again.
        BubbleBashCanvas.projectile.x = fromX + halfRestX - BubbleBashCanvas.scrollX;
        BubbleBashCanvas.projectile.y = fromY + halfRestY - BubbleBashCanvas.scrollY;
        BubbleBashCanvas.projectile.setFrameSequence(73 + Math.abs(BubbleBashCanvas.projectileDx) / 8, 1);
    }

    // Start a projectile from one tile to another
    public static void fireBetween(int fromTile, int toTile)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        startProjectile(BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+fromTile][1], BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+fromTile][2], BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+toTile][1], BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+toTile][2]);
    }

    // Face the walker along the path from the current tile
    public static void updateDirectionFrame()
    {
        int side = getForwardSide(BubbleBashCanvas.currentTile);
        int backSide = getBackSide(BubbleBashCanvas.currentTile);
        // The forward side is used unless it is -1 or the last step went backwards (moveDir above
        // 0); then the back side is taken, as long as it exists. The sequence is side + 1, so
        // sides 0 to 3 give 1 to 4 and a side of -1 gives 0.
        if ((side <= -1 || BubbleBashCanvas.moveDir > 0) && backSide >= 0)
        {
            side = backSide;
        }
        BubbleBashCanvas.walker.setFrameSequence(side + 1, -1);
    }
    
     private static void setDirectionFrame(int direction)
    {
        // Sides 0 to 3 map to sequences 5 to 8, and any negative direction to 8.
        if (direction <= -1) 
            direction = 8;
        else
            direction+=5;
    
        BubbleBashCanvas.walker.setFrameSequence(direction, -1);
    }
    
    // Set the walker frame according to the direction of the target
    public static void faceTarget()
    {
        // Does nothing while the walker is at a negative tile off the path. A target above the
        // current tile faces the forward side, any other target the back side.
        if(BubbleBashCanvas.currentTile >= 0)
        {
            int side;
            if(BubbleBashCanvas.targetTile>BubbleBashCanvas.currentTile)
            {
                side=getForwardSide(BubbleBashCanvas.currentTile);
            }
            else
            {
                side=getBackSide(BubbleBashCanvas.currentTile);
            }
            
            setDirectionFrame(side);
        }
    }
    
    // Return the distance of the walker to a tile
    public static int distanceToTarget(int tile)
    {
        // The distance is the larger of the two axis gaps in pixels: the walker at (120, 80) and
        // the tile at (100, 70) give 20.
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        short tileX= (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][1]);
        short tileY = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+tile][2]);
        int x= (Display2.toInt(BubbleBashCanvas.walkerX))-tileX;
        int y= (Display2.toInt(BubbleBashCanvas.walkerY))-tileY;
    
        // Return the biggest of the axis
        if(Math.abs(x)>Math.abs(y)) return Math.abs(x);
        return Math.abs(y);
    }
    
    // Draw the path, the tiles and the walker
    public static void drawPathAndSprites() {
        // Drawn in a fixed order so later parts cover earlier ones: trails, path segments, the
        // projectile and its trail, tile icons, then tile animations and the walker sorted by y.
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        // Tiles above this row are drawn behind the walker
        int walkerRow = Display2.toInt(BubbleBashCanvas.walkerY); 
        
        // pathTiles counts the segments drawn from tile i to tile i + 1: one past the newest
        // unlocked tile, one fewer while a projectile is flying, only one when the world's entry
        // is -3, and all 11 in a world already passed.
        int pathTiles = BubbleBashCanvas.unlockedTile + 1;
        if (BubbleBashCanvas.projectileStep >= 0) pathTiles--;
        if (BubbleBashCanvas.worldEntry[BubbleBashCanvas.currentWorld] == -3) {
            pathTiles = 1;
        }
        if (BubbleBashCanvas.getUnlockedWorld() > BubbleBashCanvas.currentWorld) {
            pathTiles = BubbleBashCanvas.tileAnims.length - 1;
            
            // Path leaving the screen from the last tile
            if (BubbleBashCanvas.exitTrail == 2) {
                // The exit trail runs from tile 11 to a point 30 pixels past the screen edge on
                // that tile's forward side.
                int direction = getForwardSide(11);
                int x = getTileX(11);
                int y = getTileY(11);                              
                int desX = x;
                int desY = y;
                switch (direction) {
                    case 0: desY = -30; break;
                    case 1: desY = BubbleBashCanvas.getViewHeight() + 30; break;
                    case 2: desX = -30; break;
                    case 3: desX = BubbleBashCanvas.getViewWidth() + 30; break;
                    default: break;
                }
                // A trail is a 16 pixel band in 0xAA5533 with a 14 pixel band in 0xFFDD44 over it,
                // leaving a one pixel edge above and below; vertical trails use 20 and 18 pixels
                // starting 10 and 9 pixels left of the tile. The sign of length picks which end is
                // the rectangle's origin, because fillRect draws nothing for a negative width or
                // height.
                if (direction == 3 || direction == 2) {
                    int length = desX - x;
                    if (length / Math.abs(length) > 0) {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX, y - BubbleBashCanvas.scrollY - 7 - 1, length, 16);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX, y - BubbleBashCanvas.scrollY - 7, length, 14);
                    } else {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX + length, y - BubbleBashCanvas.scrollY - 7 - 1, -length, 16);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX + length, y - BubbleBashCanvas.scrollY - 7, -length, 14);
                    }                
                } else if (direction == 0 || direction == 1) {
                    int length = desY - y;
                    if (length / Math.abs(length) > 0) {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9 - 1, y - BubbleBashCanvas.scrollY, 20, length);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9, y - BubbleBashCanvas.scrollY, 18, length);
                    } else {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9 - 1, y - BubbleBashCanvas.scrollY + length, 20, -length);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9, y - BubbleBashCanvas.scrollY + length, 18, -length);
                    }
                }
            }
        }
        
        // Path entering the screen to the first tile
        if (BubbleBashCanvas.entryTrail == 2) {
            // The entry trail mirrors the exit trail, running from tile 0 out of the screen on
            // tile 0's back side.
            int desX, desY, y, x;
            desX = (getTileX(0));
            desY = (getTileY(0));                     
            x = desX;
            y = desY;
            int direction = getBackSide(0);
            switch (direction) {
                case 0: desY = -30; break;
                case 1: desY = BubbleBashCanvas.getViewHeight() + 30; break;
                case 2: desX = -30; break;
                case 3: desX = BubbleBashCanvas.getViewWidth() + 30; break;
                default: break;
            }
            if (direction == 3 || direction == 2) {
                int length = desX - x;
                if (length / Math.abs(length) > 0) {
                    Display2.graphics.setColor(0xAA5533);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX, y - BubbleBashCanvas.scrollY - 7 - 1, length, 16);
                    Display2.graphics.setColor(0xFFDD44);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX, y - BubbleBashCanvas.scrollY - 7, length, 14);
                } else {
                    Display2.graphics.setColor(0xAA5533);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX + length, y - BubbleBashCanvas.scrollY - 7 - 1, -length, 16);
                    Display2.graphics.setColor(0xFFDD44);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX + length, y - BubbleBashCanvas.scrollY - 7, -length, 14);
                }                
            } else if (direction == 0 || direction == 1) {
                int length = desY - y;
                if (length / Math.abs(length) > 0) {
                    Display2.graphics.setColor(0xAA5533);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9 - 1, y - BubbleBashCanvas.scrollY, 20, length);
                    Display2.graphics.setColor(0xFFDD44);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9, y - BubbleBashCanvas.scrollY, 18, length);
                } else {
                    Display2.graphics.setColor(0xAA5533);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9 - 1, y - BubbleBashCanvas.scrollY + length, 20, -length);
                    Display2.graphics.setColor(0xFFDD44);
                    Display2.graphics.fillRect(x - BubbleBashCanvas.scrollX - 9, y - BubbleBashCanvas.scrollY + length, 18, -length);
                }
            }
        }
        
        // Display the path
        for (int i = 0; i < pathTiles; i++) {
            // Draw a rectangle from the current tile to the next
            int direction = getForwardSide(i);
            // The segment's direction is tile i's forward side, and its cross position is taken
            // from tile i + 1. A vertical segment runs between the two y values: tile i at y 200
            // and tile i + 1 at y 150 give length 50 and a band from y 150 to 199. Horizontal
            // segments do the same with x, and a side of -1 draws nothing.
            switch (direction) {
                case 0:
                case 1: {
                    int tileY = getTileY(i);
                    int nextTileY = getTileY(i + 1);
                    int nextTileX = getTileX(i + 1);
                    int length = tileY - nextTileY;
                    if (length / Math.abs(length) > 0) {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX - 9 - 1), (nextTileY - BubbleBashCanvas.scrollY), 20, length);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX - 9), (nextTileY - BubbleBashCanvas.scrollY), 18, length);
                    } else {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX - 9 - 1), (nextTileY - BubbleBashCanvas.scrollY + length), 20, -length);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX - 9), (nextTileY - BubbleBashCanvas.scrollY + length), 18, -length);
                    }
                }
                break;
                case 2:
                case 3: {
                    final int tileX = getTileX(i);
                    final int nextTileX = getTileX(i + 1);
                    final int nextTileY = getTileY(i + 1);
                    int length = tileX - nextTileX;
                    if (length / Math.abs(length) > 0) {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX), (nextTileY - BubbleBashCanvas.scrollY - 7 - 1), length, 16);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX), (nextTileY - BubbleBashCanvas.scrollY - 7), length, 14);
                    } else {
                        Display2.graphics.setColor(0xAA5533);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX + length), (nextTileY - BubbleBashCanvas.scrollY - 7 - 1), -length, 16);
                        Display2.graphics.setColor(0xFFDD44);
                        Display2.graphics.fillRect((nextTileX - BubbleBashCanvas.scrollX + length), (nextTileY - BubbleBashCanvas.scrollY - 7), -length, 14);
                    }
                }
                break;
                default:
                break;
            }
        }
        
        // Draw the trail behind the projectile
        if (BubbleBashCanvas.projectileStep >= 0) {
            // One trail piece is drawn per step taken, each 8 pixels further back along the
            // direction of travel; frame 55 is used whenever projectileDx is nonzero and frame 59
            // when it is 0.
            int linex = BubbleBashCanvas.projectile.x - BubbleBashCanvas.projectileDx;
            int liney = BubbleBashCanvas.projectile.y - BubbleBashCanvas.projectileDy;
            for (int step = 0; step < BubbleBashCanvas.projectileStep; step++) {
                if (BubbleBashCanvas.projectileDx != 0) {
                    BubbleBashCanvas.sprites[8].draw(Display2.graphics, 55, linex, liney, 0, 0, 0);
                } else {
                    BubbleBashCanvas.sprites[8].draw(Display2.graphics, 59, linex, liney, 0, 0, 0);
                }
                linex -= BubbleBashCanvas.projectileDx;
                liney -= BubbleBashCanvas.projectileDy;
            }
            BubbleBashCanvas.projectile.draw();
        }
    
        // Draw the start tile
        BubbleBashCanvas.sprites[8].draw(Display2.graphics, 50, (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base][1])-BubbleBashCanvas.scrollX, (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base][2])-BubbleBashCanvas.scrollY, 0, 0, 0);
    
        // Draw the other tiles
        for (int tile = 1; tile < BubbleBashCanvas.tileAnims.length; tile++) {
            short tileX = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base + tile][1]);
            short tileY = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base + tile][2]);
            // In the newest unlocked world, tiles from unlockedTile + 1 on show the locked frame
            // 47. Any other tile shows frame 48 plus its stored result, with negative results
            // drawn as 0, so a result of 2 gives frame 50.
            if (BubbleBashCanvas.getUnlockedWorld() == BubbleBashCanvas.currentWorld && tile >= BubbleBashCanvas.unlockedTile + 1) {
                // Locked tile
                BubbleBashCanvas.sprites[8].draw(Display2.graphics, 47, (tileX - BubbleBashCanvas.scrollX), (tileY - BubbleBashCanvas.scrollY), 0, 0, 0);
            } else {
                // Tile with its result
                int result = Math.max(BubbleBashCanvas.levelResults[BubbleBashCanvas.currentWorld][tile-1], 0);
                BubbleBashCanvas.sprites[8].draw(Display2.graphics, result + 48, tileX - BubbleBashCanvas.scrollX, tileY - BubbleBashCanvas.scrollY, 0, 0, 0);
            }    
        }
        
        // Tile animations behind the walker
        for (int sprite = 0; sprite < BubbleBashCanvas.tileAnims.length; sprite++) {
            short tileY = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base + sprite][2]);
            // Tiles and walker are compared by map y: tiles at or above the walker's row are drawn
            // before it and lower tiles after, so tiles nearer the bottom cover the walker.
            if (tileY <= walkerRow) {
                BubbleBashCanvas.tileAnims[sprite].draw();
            }
        }
        
        BubbleBashCanvas.walker.draw();
        
        // Tile animations in front of the walker
        for (int sprite = 0; sprite < BubbleBashCanvas.tileAnims.length; sprite++) {
            short tileY = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base + sprite][2]);
            if (tileY > walkerRow) {
                BubbleBashCanvas.tileAnims[sprite].draw();
            }
        }
    }
    
    // Enable the menu items for the exits of the current world
    public static void markNeighbours()
    {
        // currentWorld serves here as a row index into the layout, like a tile in the path
        // methods. A forward side maps to grid directions 1, 6, 3 and 4 for sides 0, 1, 2 and 3,
        // and its item is switched on only when that neighbour is unlocked; the item for the back
        // side is switched on without a check. Layout rows 3 to 6 are the items for sides 0 to 3,
        // and items are only switched on here, never off.
        int forwardSide = getForwardSide(BubbleBashCanvas.currentWorld);
        int backSide = getBackSide(BubbleBashCanvas.currentWorld);
    
        if (forwardSide != -1)
        {
            int direction = -1;
            if (forwardSide == 0)
            {
                direction=1;
            }
            else if (forwardSide == 2)
            {
                direction=3;
            }
            else if (forwardSide == 3)
            {
                direction=4;
            }
            else if (forwardSide == 1)
            {
                direction=6;
            }
            
            int dest = getNeighbour(BubbleBashCanvas.currentWorld, direction);
            if(dest<=BubbleBashCanvas.getUnlockedWorld()) BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][forwardSide+3][9] =1;
            
        }
    
        if(backSide != -1)
        {
            BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][backSide+3][9] =1;
        }
    }
    
    // Set up line stepping of the ship towards its destination
    public static void computeMoveDirection()
    {
        // Prepares integer line stepping from the ship to its destination. steep is true when the
        // vertical distance is at least the horizontal one, and the axes are then swapped so
        // stepping always runs along the longer axis.
        int bX = BubbleBashCanvas.shipX;
        int bY = BubbleBashCanvas.shipY;
        int bXX = BubbleBashCanvas.destX;
        int bYY = BubbleBashCanvas.destY;
    
        BubbleBashCanvas.deltaX = bXX - bX;
        BubbleBashCanvas.deltaY = bYY - bY;
    
        BubbleBashCanvas.steep = Math.abs(BubbleBashCanvas.deltaY) >= Math.abs(BubbleBashCanvas.deltaX);
    
        // facing is 0 for up and 1 for down on steep lines, and 2 for left and 3 for right on
        // other lines; the layout's animation is set to facing + 9, so 9 to 12.
        int facing = 1;
        if (BubbleBashCanvas.steep == true)
        {
            if (BubbleBashCanvas.deltaY < 0) facing =0;
        }
        else
        {
            facing = 2;
            if (BubbleBashCanvas.deltaX > 0) facing++;
        }
        MathUtil.setAnimation(BubbleBashCanvas.layoutId, facing + 9);
    
        if (BubbleBashCanvas.steep == true)
        {
            int temp;
            temp = bX;
            bX = bY;
            bY = temp;
    
            temp = bXX;
            bXX = bYY;
            bYY = temp;
    
            BubbleBashCanvas.deltaX = bXX - bX;
            BubbleBashCanvas.deltaY = bYY - bY;
        }
           
        BubbleBashCanvas.stepX = 1;
        if (BubbleBashCanvas.deltaX < 0)
        {
            BubbleBashCanvas.stepX = -1;
            BubbleBashCanvas.deltaX = -BubbleBashCanvas.deltaX;
        }
    
        BubbleBashCanvas.stepY = 1;
        if (BubbleBashCanvas.deltaY < 0)
        {
            BubbleBashCanvas.stepY = -1;
            BubbleBashCanvas.deltaY = -BubbleBashCanvas.deltaY;
        }
    
        // From (0, 0) to (10, 4): deltaX 10, deltaY 4, errorStraight 8, errorDiag -12 and
        // lineError -2. The first step keeps y at 0 and makes the error 6, the second moves y to
        // 1, and after ten steps the ship stands exactly on (10, 4), the point the arrival test in
        // updateState looks for.
        BubbleBashCanvas.errorStraight = 2 * BubbleBashCanvas.deltaY;
        BubbleBashCanvas.errorDiag = BubbleBashCanvas.errorStraight - 2 * BubbleBashCanvas.deltaX;
        BubbleBashCanvas.lineError = BubbleBashCanvas.errorStraight - BubbleBashCanvas.deltaX;
    
        BubbleBashCanvas.resetKeys();
        BubbleBashCanvas.refreshMap();
    }
    
    // Map position of a world
    public static int getPointX(int pointId)
    {
        // A world's map point is anchor pointId + 8 of sprite 12. pointBuffer is shared scratch
        // space overwritten by each call, so the value is read out at once.
        BubbleBashCanvas.sprites[12].getAnchorPoint(0, pointId + 8, BubbleBashCanvas.pointBuffer, 0);
        return (BubbleBashCanvas.pointBuffer[0]);
    }
    
    public static int getPointY(int pointId)
    {
       BubbleBashCanvas.sprites[12].getAnchorPoint(0, pointId + 8, BubbleBashCanvas.pointBuffer, 0);
       return (BubbleBashCanvas.pointBuffer[1]);
    }
    
    private static int getNeighbour(int world, int dir)
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        // Columns 7 to 14 of the world's layout row hold its neighbours for directions 0 to 7,
        // with -1 where there is none.
        return BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][base+world][7+dir];
    }
    
    // Draw the world name and a blinking hint
    public static void drawHint()
    {   
        if(BubbleBashCanvas.currentWorld >= 0)
        {
            // The world name is a string id stored in listItems at the world's index, and
            // drawTitleLine returns the y that the next line is drawn from.
            int y = MathUtil.drawTitleLine(0, -1, BubbleBashCanvas.getString(BubbleBashCanvas.listItems[BubbleBashCanvas.currentWorld]),true);
        
            // Bit 0x200 of the clock toggles every 512 ms, so the hint blinks. It is not drawn
            // into the back buffer, while flying, during the scripted path, or while rightSoftKey is
            // -1.
            if (((System.currentTimeMillis() & 0x200L) != 0L) && (BubbleBashCanvas.rightSoftKey != -1) && (!BubbleBashCanvas.flying) && (BubbleBashCanvas.mapState != 3) && (Display2.graphics != BubbleBashCanvas.bufferGraphics))
            {
                MathUtil.drawTitleLine(0, y, BubbleBashCanvas.getString(16), false);
            }
        }
    }
      
    // Draw the popup window, widening from the centre with the transition
    public static void drawPopupWindow(int fillColor, int mode) {        
        // The popup widens from the centre as transitionTime grows to 300: on a 240 pixel wide
        // screen, time 150 gives w 120 and a clip from x 60 to 179.
        int w = (int) (Display2.screenWidth * BubbleBashCanvas.transitionTime / 300L);
        Display2.setClip((Display2.screenWidth - w)>>1, 0, w, Display2.screenHeight);
        
        BubbleBashCanvas.setFillColor(fillColor);
        
        // Two panels are filled, the body from y 40 and a 20 pixel title bar from y 10, both 220
        // wide from x 10, before both are outlined.
        BubbleBashCanvas.fillRect(Display2.graphics, 10, 40, 220, 260);
        BubbleBashCanvas.fillRect(Display2.graphics, 10, 10, 220, 20);
       
        // Border lines
        Display2.graphics.setColor(-1); 
        // The colour -1 set just before has all 24 RGB bits set, so both outlines are white.
        Display2.drawRect(10, 40, 220, 260);
        Display2.drawRect(10, 10, 220, 20);
    }
    
    // Enable only the highlighted menu item
    public static void updateMenuHighlight()
    {
          // The items in layout rows 2 and 3 are both switched off first, then the row for menuRow
          // 0 or 1 is switched on, so exactly one is on afterwards.
          for (int i=0; i<2; i++)
        {
          BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][i+2][9] =0;
        }
          int row=BubbleBashCanvas.menuRow;
          BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][row+2][9] =1;
    }

    public static void drawMenuCells()
    {
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        int last = MathUtil.getLast(BubbleBashCanvas.layoutId);
        // Cells are read two per line: lines is the pair number and column is 0 or 1. The first
        // pair uses offset 1 and later pairs 3. placeItem is called when flag bit 0 of the row is
        // set; otherwise placeItemMoving is called with column 4 of the row.
        for(int c=base; c<=last;c++)
        {
            int lines = (c-base)>>1;
            int off = 1;
            if(lines>0) off=3;
            int column = (c-base)&1;
            
            int zPos = c;
            int plane=BubbleBashCanvas.layoutId;
            
            int cellX = 0 + BubbleBashCanvas.layouts[plane][zPos][1];
            int cellY = 0 + BubbleBashCanvas.layouts[plane][zPos][2];
            
            short flags = BubbleBashCanvas.layouts[plane][zPos][3];
            
            if((flags & 1)==1)
                MathUtil.placeItem(plane, cellX, cellY,  off, null);
            else
                MathUtil.placeItemMoving(plane, cellX, cellY,  off, null, false, -1, BubbleBashCanvas.layouts[plane][zPos][4]);
    
            short cX = (BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][c][1]);
            short cY = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][c][2];
    
            // Slot of the cell: first row 0..3, later rows 4..5
            int slot = column;
            // By this arithmetic the first pair takes slots 0 and 1 and every later pair takes
            // slots 4 and 5, so later pairs share those two animators.
            if(off==3) slot += 4;
            else slot = column + lines * 3;
            BubbleBashCanvas.menuCells[slot].x = cX;
            BubbleBashCanvas.menuCells[slot].y = cY;
    
            BubbleBashCanvas.menuCells[slot].draw();
    
            BubbleBashCanvas.sprites[13].getMarker(3, 0, 0, BubbleBashCanvas.pointBuffer, 0);
        }
    }
    
    // Bounds of an item's current frame, moved by its offset
    public static void getItemBounds(int item, int[] bounds, int frame)
    {
        // bounds must hold at least 4 values. The item's current sequence and frame index select
        // the frame, its bounds come back through pointBuffer, and only bounds[0] and bounds[1]
        // are moved by the item's offset pair at itemOffsets[item * 2] and [item * 2 + 1], so item
        // 3 uses entries 6 and 7.
        int sequence = BubbleBashCanvas.itemAnims[item].frame;
        int subFrame = BubbleBashCanvas.itemAnims[item].frameIndex;
        BubbleBashCanvas.itemAnims[item].animation.getFrameBounds(sequence, subFrame, frame, BubbleBashCanvas.pointBuffer, 0, true);
        for (int i=0; i<4; i++) bounds[i]=BubbleBashCanvas.pointBuffer[i];
    
        int offsetX=BubbleBashCanvas.itemOffsets[item<<1];
        int offsetY=BubbleBashCanvas.itemOffsets[(item<<1)+1];
        
        bounds[0]+= offsetX;
        bounds[1]+= offsetY;
    }
    
    // Read a key, or -1 while a transition is running
    public static int readKey()
    {
        // -1 stands for no key while an open or close effect runs; otherwise the polled key is
        // returned as it is.
        int key = -1;
        if (isInputReady() == 1)
        {
            key = Display2.pollKey();
        }
    
        return key;
    }
    
     private static int isInputReady()
    {
        // Returns 1 when transition is 0, meaning no effect is running, and 0 otherwise, as an int
        // rather than a boolean.
        if (BubbleBashCanvas.transition == 0)
        {
            return 1;
        }
    
        return 0;
    }
    
     public static void leaveScreen()
    {
        BubbleBashCanvas.leaveScreen();
    }

    public static void flush()
    {
        MathUtil.flushFrame(Display2.graphics);
    }
    
    public static void setupListAnimators(int listType, int iconSprite, int iconBase, int previewSprite, int previewBase, int[] frames)
    {
        // The cursor goes back to the first entry. A null frames array keeps listFrames from the
        // previous call, and a sprite id of -1 removes that animator, which case 16 of updateState
        // then skips.
        BubbleBashCanvas.menuCursor = 0;
    
        BubbleBashCanvas.listType = listType;
        BubbleBashCanvas.iconBase = iconBase;
        BubbleBashCanvas.previewBase = previewBase;
        
        if (frames != null) BubbleBashCanvas.listFrames = frames;
    
        if (iconSprite == -1)
        {
            BubbleBashCanvas.listIcon = null;
        }
        else
        {
             BubbleBashCanvas.listIcon = new Animator(BubbleBashCanvas.sprites[iconSprite], 0, 0);
        }
    
        if (previewSprite == -1)
        {
            BubbleBashCanvas.listPreview = null;
            return;
        }
        BubbleBashCanvas.listPreview = new Animator(BubbleBashCanvas.sprites[previewSprite],0,0);
    }
    
    public static int getStat(int statType)
    {
        // Stat types outside 0 to 14 give 0.
        switch (statType)
        {
            default:
                return 0;
    
            case 0:
                return BubbleBashCanvas.gamesPlayed;
    
            case 1:
                return BubbleBashCanvas.gamesWon;
    
            case 2:
                return BubbleBashCanvas.bestCombo;
    
            case 3:
                return BubbleBashCanvas.bestChain;
    
            case 4:
                return BubbleBashCanvas.bestScore;
    
            // With the newest unlocked world 2 and unlockedTile 5 this is (5 + 22) * 100 / 88,
            // which integer division makes 30.
            case 5:
                // Percentage of the 88 levels reached
                return (BubbleBashCanvas.unlockedTile+(BubbleBashCanvas.getUnlockedWorld()*11))*100 / 88;
    
            case 6:
                return BubbleBashCanvas.getPoppedTotal();
    
            case 7:
                return BubbleBashCanvas.getTimeScore();
    
            case 8:
                return BubbleBashCanvas.getDaysPassed();
    
            case 9:
                return BubbleBashCanvas.coinsEarned;
    
            case 10:
                return BubbleBashCanvas.levelsCleared;
    
            case 11:
                return BubbleBashCanvas.getDroppedTotal();
    
            case 12:
                return BubbleBashCanvas.getOpponentScore();
    
            case 13:
                return BubbleBashCanvas.opponentsConvinced;
    
            case 14:
                // charmLevel is reported counting from 1.
                return BubbleBashCanvas.charmLevel + 1;
        }
    }
     
    // Build the result screen lines for the given result type
    static final void openResultScreen(int resultType)
    {
        // The right soft key is hidden while the tally runs; the result actor is rebuilt hidden
        // and is only made visible when a new record is reached.
        setSelection(-1, 0, false);
        BubbleBashCanvas.resultType=resultType;
    
        Actor.free(BubbleBashCanvas.resultActor);
        BubbleBashCanvas.resultActor = Actor.createAnimActor(BubbleBashCanvas.sprites[26], 0, 0, 0, BubbleBashCanvas.resultAnimFrame, 0, 20, -1);
        Actor.setVisible(BubbleBashCanvas.resultActor, false);
        
        if(BubbleBashCanvas.resultType==4)
        {
            // Type 4 scores targets: each hit is worth 100, and the bonus is added to roundScore
            // before roundScore goes into totalScore, so the total includes it. targetTotal is a
            // divisor here, so it needs to be above 0.
            int recordScore=BubbleBashCanvas.getRecordScore();
            int hitPoints=BubbleBashCanvas.targetHits*100;
            int percentHit=BubbleBashCanvas.targetHits * 100/BubbleBashCanvas.targetTotal;
            // Bonus for hitting more than half of the targets
            int bonus=0;
            // The bonus grows from 0 at 50 percent to the full hit value at 100 percent. 8 hits of
            // 10 give hitPoints 800, percentHit 80, and a bonus of 30 * 800 / 50 = 480.
            if (percentHit>50) bonus=(percentHit-50)*hitPoints/50;
            
            BubbleBashCanvas.roundScore+=bonus;
            BubbleBashCanvas.totalScore+=BubbleBashCanvas.roundScore;
    
            // Each row has a label, an optional value and a y position; rows with no value, such
            // as rows 0 and 5, are headings. Rows run 19 pixels apart from y 70, with wider gaps
            // before the record row and the round score row.
            BubbleBashCanvas.resultLabels=new String[11];
            BubbleBashCanvas.resultValues=new String[11];
            BubbleBashCanvas.resultRows=new int[11];
    
            BubbleBashCanvas.resultLabels[0]=BubbleBashCanvas.getString(501);
            BubbleBashCanvas.resultRows[0]=70;
            
            BubbleBashCanvas.resultLabels[1]="- "+BubbleBashCanvas.getString(502)+" x"+BubbleBashCanvas.targetTotal;
            BubbleBashCanvas.resultRows[1]=89;
            BubbleBashCanvas.resultLabels[2]="- "+BubbleBashCanvas.getString(503)+" x"+BubbleBashCanvas.targetHits;
            BubbleBashCanvas.resultValues[2] = (Display2.formatNumber(hitPoints, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[2]=108;
            BubbleBashCanvas.resultLabels[3]="- "+BubbleBashCanvas.getString(504);
            BubbleBashCanvas.resultValues[3]=percentHit+"%";
            BubbleBashCanvas.resultRows[3]=127;
            BubbleBashCanvas.resultLabels[4]="- "+BubbleBashCanvas.getString(505);
            BubbleBashCanvas.resultValues[4]=(Display2.formatNumber(bonus, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[4]=146;
            BubbleBashCanvas.resultLabels[5]=BubbleBashCanvas.getString(507);
            BubbleBashCanvas.resultRows[5]=165;
            BubbleBashCanvas.resultLabels[6]="- "+BubbleBashCanvas.getString(506);
            BubbleBashCanvas.resultValues[6]=BubbleBashCanvas.formatTime(BubbleBashCanvas.timers[3]/1000);
            BubbleBashCanvas.resultRows[6]=184;
            BubbleBashCanvas.resultLabels[7]="- "+BubbleBashCanvas.getString(492);
            BubbleBashCanvas.resultValues[7]= BubbleBashCanvas.formatTime(BubbleBashCanvas.elapsedMs/1000);
            BubbleBashCanvas.resultRows[7]=203;
    
            // A recordScore of 0 or more shows string 494 with the score and the record badge; a
            // negative one shows string 493 with no value.
            if(recordScore >= 0)
            {
                BubbleBashCanvas.resultLabels[8]=BubbleBashCanvas.getString(494);
                BubbleBashCanvas.resultValues[8]= Display2.formatNumber(recordScore, BubbleBashCanvas.thousandsSeparator);
                Actor.setFrame(BubbleBashCanvas.resultActor, ScreenLayout.newRecordBadge, 0xe5);
                Actor.setVisible(BubbleBashCanvas.resultActor, true);
            }
            else {BubbleBashCanvas.resultLabels[8]=BubbleBashCanvas.getString(493);}
            BubbleBashCanvas.resultRows[8]=229;
            BubbleBashCanvas.resultLabels[9]=BubbleBashCanvas.getString(495); 
            BubbleBashCanvas.resultValues[9]=(Display2.formatNumber(BubbleBashCanvas.roundScore, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[9]=255;
            BubbleBashCanvas.resultLabels[10]=BubbleBashCanvas.getString(496);
            BubbleBashCanvas.resultValues[10]=(Display2.formatNumber(BubbleBashCanvas.totalScore, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[10]=274;
        }
        else if (BubbleBashCanvas.resultType== 2)
        {
            // Type 2 gives 10 points per whole second of elapsedMs, so 65400 gives 650, added to
            // roundScore. This type leaves totalScore unchanged and fills only rows 0 to 9, so row
            // 10 stays null. The values shown count 100 per pop and 200 per combo, chain, bonus
            // and extra hit; roundScore is not recomputed from them.
            int timeBonus=10*(BubbleBashCanvas.elapsedMs/1000);
            BubbleBashCanvas.roundScore+=timeBonus;
    
            BubbleBashCanvas.resultLabels=new String[11];
            BubbleBashCanvas.resultValues=new String[11];
            BubbleBashCanvas.resultRows=new int[11];
            BubbleBashCanvas.resultLabels[0]=BubbleBashCanvas.getString(498);
            BubbleBashCanvas.resultRows[0]=70;
            BubbleBashCanvas.resultLabels[1]="- "+BubbleBashCanvas.getString(487)+" x"+BubbleBashCanvas.popCount;
            BubbleBashCanvas.resultValues[1]= Display2.formatNumber(BubbleBashCanvas.popCount*100, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[1]=89;
            BubbleBashCanvas.resultLabels[2]="- "+BubbleBashCanvas.getString(488)+" x"+BubbleBashCanvas.comboHits;
            BubbleBashCanvas.resultValues[2]= Display2.formatNumber(BubbleBashCanvas.comboHits*200, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[2]=108;
            BubbleBashCanvas.resultLabels[3]=BubbleBashCanvas.getString(499);
            BubbleBashCanvas.resultRows[3]=127;
            BubbleBashCanvas.resultLabels[4]="- "+BubbleBashCanvas.getString(489)+" x"+BubbleBashCanvas.chainHits;
            BubbleBashCanvas.resultValues[4]= Display2.formatNumber(BubbleBashCanvas.chainHits*200, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[4]=146;
            BubbleBashCanvas.resultLabels[5]="- "+BubbleBashCanvas.getString(490)+" x"+BubbleBashCanvas.bonusHits;
            BubbleBashCanvas.resultValues[5]= Display2.formatNumber(BubbleBashCanvas.bonusHits*200, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[5]=165;
            BubbleBashCanvas.resultLabels[6] = BubbleBashCanvas.getString(509)+" x"+BubbleBashCanvas.extraCount;
            BubbleBashCanvas.resultValues[6]= Display2.formatNumber(BubbleBashCanvas.extraCount*200, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[6]=191;
            BubbleBashCanvas.resultLabels[7] = BubbleBashCanvas.getString(508);
            BubbleBashCanvas.resultValues[7]= BubbleBashCanvas.formatTime(BubbleBashCanvas.elapsedMs/1000);
            BubbleBashCanvas.resultRows[7]=210;
            BubbleBashCanvas.resultLabels[8]=BubbleBashCanvas.getString(510);
            BubbleBashCanvas.resultValues[8]= Display2.formatNumber(timeBonus,BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[8]=229;
            BubbleBashCanvas.resultLabels[9]=BubbleBashCanvas.getString(497);
            BubbleBashCanvas.resultValues[9]= Display2.formatNumber(BubbleBashCanvas.roundScore, BubbleBashCanvas.thousandsSeparator);
            BubbleBashCanvas.resultRows[9]=262;
        }
        else
        {
            // Every other type adds roundScore to totalScore without a bonus and shows the same
            // tally as type 2, with special hits in place of extras, no time bonus, and record and
            // total rows at the end.
            int recordScore=BubbleBashCanvas.getRecordScore();
            
            BubbleBashCanvas.totalScore+=BubbleBashCanvas.roundScore;
    
            BubbleBashCanvas.resultLabels=new String[11];
            BubbleBashCanvas.resultValues=new String[11];
            BubbleBashCanvas.resultRows=new int[11];
    
            BubbleBashCanvas.resultLabels[0]=BubbleBashCanvas.getString(498);
            BubbleBashCanvas.resultRows[0]=70;
            
            BubbleBashCanvas.resultLabels[1]="- "+BubbleBashCanvas.getString(487)+" x"+BubbleBashCanvas.popCount;
            BubbleBashCanvas.resultValues[1] = (Display2.formatNumber(BubbleBashCanvas.popCount*100, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[1]=89;
            BubbleBashCanvas.resultLabels[2]="- "+BubbleBashCanvas.getString(488)+" x"+BubbleBashCanvas.comboHits;
            BubbleBashCanvas.resultValues[2] = (Display2.formatNumber(BubbleBashCanvas.comboHits*200, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[2]=108;
            BubbleBashCanvas.resultLabels[3]=BubbleBashCanvas.getString(499);
            BubbleBashCanvas.resultRows[3]=127;
            BubbleBashCanvas.resultLabels[4]="- "+BubbleBashCanvas.getString(489)+" x"+BubbleBashCanvas.chainHits;
            BubbleBashCanvas.resultValues[4] = (Display2.formatNumber(BubbleBashCanvas.chainHits*200, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[4]=146;
            BubbleBashCanvas.resultLabels[5]="- "+BubbleBashCanvas.getString(490)+" x"+BubbleBashCanvas.bonusHits;
            BubbleBashCanvas.resultValues[5] = (Display2.formatNumber(BubbleBashCanvas.bonusHits*200, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[5]=165;
    
            BubbleBashCanvas.resultLabels[6]=BubbleBashCanvas.getString(500)+" x"+BubbleBashCanvas.specialHits;
            BubbleBashCanvas.resultValues[6] = (Display2.formatNumber(BubbleBashCanvas.specialHits*200, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[6]=184;
    
            BubbleBashCanvas.resultLabels[7]=BubbleBashCanvas.getString(492);
            BubbleBashCanvas.resultValues[7]= BubbleBashCanvas.formatTime(BubbleBashCanvas.elapsedMs/1000);
            BubbleBashCanvas.resultRows[7]=210;
    
            if(recordScore >= 0)
            {
                BubbleBashCanvas.resultLabels[8]=BubbleBashCanvas.getString(494);
                BubbleBashCanvas.resultValues[8]= Display2.formatNumber(recordScore, BubbleBashCanvas.thousandsSeparator);
                Actor.setFrame(BubbleBashCanvas.resultActor, ScreenLayout.newRecordBadge, 0xe5);
                Actor.setVisible(BubbleBashCanvas.resultActor, true);
            }
            else {BubbleBashCanvas.resultLabels[8]=BubbleBashCanvas.getString(493);}
            BubbleBashCanvas.resultRows[8]=229;
            BubbleBashCanvas.resultLabels[9]=BubbleBashCanvas.getString(495); 
            BubbleBashCanvas.resultValues[9] = (Display2.formatNumber(BubbleBashCanvas.roundScore, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[9]=255;
            BubbleBashCanvas.resultLabels[10]=BubbleBashCanvas.getString(496);
            BubbleBashCanvas.resultValues[10] = (Display2.formatNumber(BubbleBashCanvas.totalScore, BubbleBashCanvas.thousandsSeparator));
            BubbleBashCanvas.resultRows[10]=274;
        }
    
        // resultDelay counts down by frameDelta in updateResults, and nothing is revealed until it
        // falls below 0.
        BubbleBashCanvas.resultDelay=600;
        
        BubbleBashCanvas.particleTimer=0;
    
        BubbleBashCanvas.particleCount =0;
        BubbleBashCanvas.particlesShown=0;
        BubbleBashCanvas.resultSkip=false;
        // One particle per 18 pixels of every value text
        for(int row=0;row<BubbleBashCanvas.resultLabels.length;row++)
        {
            // Only rows with a value count here; headings with a null value get no particles.
            if(BubbleBashCanvas.resultValues[row] != null)
            {
                BubbleBashCanvas.sprites[2].measureText(BubbleBashCanvas.resultValues[row], null);
                int lines = Sprite.lastTextWidth;
                // Ceiling of lastTextWidth / 18, so 40 gives 3.
                BubbleBashCanvas.particleCount +=(lines+18-1)/18;
            }
        }
        
        // Each particle starts on a looping sequence of sprite 24 picked by randRange(0, 5).
        BubbleBashCanvas.particles = new Animator[BubbleBashCanvas.particleCount];
    
        for(int i=0;i<BubbleBashCanvas.particleCount;i++)
        {
            BubbleBashCanvas.particles[i] = new Animator(BubbleBashCanvas.sprites[24],0,0);
            BubbleBashCanvas.particles[i].setFrameSequence(Display2.randRange(0,5),-1);
        }
    
       int particle=0;
        // Place the particles right to left over each value
        for(int row=0;row<BubbleBashCanvas.resultLabels.length;row++)
        {
            if(BubbleBashCanvas.resultValues[row] != null)
            {
                BubbleBashCanvas.sprites[2].measureText(BubbleBashCanvas.resultValues[row], null);
                int lines = Sprite.lastTextWidth;
                lines=((lines+18-1)/18);
                
                // Particles fill each value from the right: the first sits at statusX - 9 and each
                // next one 18 pixels further left, so three particles sit at statusX - 9, - 27 and
                // - 45. particle runs across the rows in the same order as the counting loop, so
                // it ends at particleCount.
                int right = ScreenLayout.statusX-9;
                for(int y=0;y<lines;y++) 
                {
                    Animator lm = BubbleBashCanvas.particles[particle++];
                    lm.x = right;
                    lm.y = BubbleBashCanvas.resultRows[row];
                    right -= 18;
                }
            }
        }
    }
    
     static final void closeResultScreen()
    {
        // Drops the tally arrays and the particle references and frees the result actor; the
        // particles array keeps its length with null entries, so updateResults and drawResults
        // need a new openResultScreen before they run again.
        BubbleBashCanvas.resultLabels=null;
        BubbleBashCanvas.resultValues=null;
        BubbleBashCanvas.resultRows=null;
    
        for(int y=0;y<BubbleBashCanvas.particles.length;y++)
        {
            BubbleBashCanvas.particles[y] = null;
        }
        
        Actor.free(BubbleBashCanvas.resultActor);
    }
     
    // Returns true when the result screen is confirmed
    static final boolean updateResults()
    {                                                                                               
        // Every frame updates the result actor and all particles, and only after resultDelay has
        // run out reads keys and reveals particles.
        BubbleBashCanvas.resultActor.update();
    
        boolean end=false;
        BubbleBashCanvas.resultDelay -= Display2.frameDelta;
        for(int x=0;x<BubbleBashCanvas.particles.length;x++) 
            BubbleBashCanvas.particles[x].advance(Display2.frameDelta);
    
        if( BubbleBashCanvas.resultDelay< 0)
        {
            int key = Display2.getPressedKey();
            BubbleBashCanvas.particleTimer -= (Display2.frameDelta);
    
            // Once skipping, particleTimer is forced to -1 so a reveal happens on every frame.
            // While particles remain, a press of key 18, 5 or 11 only turns skipping on.
            if(BubbleBashCanvas.resultSkip){ BubbleBashCanvas.particleTimer =(-1);}
            if(key == 18 || key == 5 || key == 11)
            {BubbleBashCanvas.resetKeys(); BubbleBashCanvas.resultSkip=true;}
    
            if(BubbleBashCanvas.particlesShown<BubbleBashCanvas.particleCount)
            {
                // Reveal the next particle
                if( BubbleBashCanvas.particleTimer<0)
                {
                    BubbleBashCanvas.particles[BubbleBashCanvas.particlesShown].attach(BubbleBashCanvas.sprites[34]);
                    BubbleBashCanvas.particles[BubbleBashCanvas.particlesShown].setFrameSequence(0, 1);
    
                    // particleTimer spreads the whole reveal over about 2000 units of frame time:
                    // 10 particles get 200 each.
                    BubbleBashCanvas.particleTimer=2000/BubbleBashCanvas.particleCount;
                    BubbleBashCanvas.particlesShown++;
                    
                    BubbleBashCanvas.playSound(16);
                    // Reveal twice as fast when skipping
                    if (BubbleBashCanvas.resultSkip && BubbleBashCanvas.particlesShown < BubbleBashCanvas.particleCount) {
                        // While skipping, a second particle is revealed in the same frame when one
                        // remains, so the reveal runs twice as fast.
                        BubbleBashCanvas.particles[BubbleBashCanvas.particlesShown].attach(BubbleBashCanvas.sprites[34]);
                        BubbleBashCanvas.particles[BubbleBashCanvas.particlesShown].setFrameSequence(0, 1);
                        BubbleBashCanvas.particleTimer = 2000 / BubbleBashCanvas.particleCount;
                        BubbleBashCanvas.particlesShown++;
                    }
                }
            }
            else {
                    // Once every particle is shown the right soft key is hidden and a press of 18,
                    // 5 or 11 ends the screen by returning true.
                    setSelection(-1, 0, false);
                    
                    if(key == 18 || key == 5 || key == 11)
                    {
                        end=true;
                    }
            }
        }
        return end;
    }
    
    // Paint the result screen
    private static void drawResults()
    {
        // Paint the snapshot into the back buffer when needed
        if (BubbleBashCanvas.needsRepaint() || Display2.forceRepaint)
        {
            // A repaint draws the whole tally into the back buffer: black fill, title string 486,
            // labels at x 10 and values at statusX with their own alignment codes, then the result
            // actor. The buffer is then drawn to the screen at (0, 0) and repaintPending is
            // cleared.
            Display2.setTarget(BubbleBashCanvas.bufferGraphics);
            
            BubbleBashCanvas.bufferGraphics.setColor(0);
            BubbleBashCanvas.bufferGraphics.fillRect(0, 0, BubbleBashCanvas.bufferImage.getWidth(), BubbleBashCanvas.bufferImage.getHeight());    
            BubbleBashCanvas.drawTitle(BubbleBashCanvas.getString(486)); 
           
            for (int row=0;row<BubbleBashCanvas.resultLabels.length; row++) 
            {
                if( BubbleBashCanvas.resultLabels[row]!=null)   MathUtil.drawLabel(10,BubbleBashCanvas.resultRows[row], BubbleBashCanvas.resultLabels[row], 2, 2, 4, 0);
                if(BubbleBashCanvas.resultValues[row] != null) MathUtil.drawLabel(ScreenLayout.statusX,BubbleBashCanvas.resultRows[row],BubbleBashCanvas.resultValues[row], 2, 2, 8, 1);  
            }
            BubbleBashCanvas.resultActor.render();
            
            Display2.setTarget(null);
            Display2.graphics.drawImage(BubbleBashCanvas.bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            BubbleBashCanvas.repaintPending = false;
        } 
    
       // Particles are drawn on every call, over the buffer copy, and each is skipped once its
       // animation is done.
       for (int i = 0; i < BubbleBashCanvas.particles.length; i++)
            if (!BubbleBashCanvas.particles[i].isDone()) BubbleBashCanvas.particles[i].draw();
    }
    
    // Build the level selection grid
    public static void initLevelGrid()
    {
        // Starts on the first page with a 6 row by 5 column grid of 30 cells and a pan speed of
        // 600.
        BubbleBashCanvas.gridScroll = 0;
    
        BubbleBashCanvas.gridRows = 6;                   // Number of rows
        BubbleBashCanvas.gridCols = 5;                   // Number of cells per row
        BubbleBashCanvas.scrollSpeed = 600;
    
        BubbleBashCanvas.gridBackground =  new Animator(BubbleBashCanvas.sprites[33],0,0);
        BubbleBashCanvas.gridBackground.setFrameSequence(0,-1);
    
        BubbleBashCanvas.gridCursor = new Animator(BubbleBashCanvas.sprites[8],0,0);
        
        // Row and column of the current cell
        BubbleBashCanvas.gridRow = BubbleBashCanvas.listCursor/BubbleBashCanvas.gridCols;
        // listCursor 17 gives row 3 above and column 2 here.
        BubbleBashCanvas.gridCol = BubbleBashCanvas.listCursor%BubbleBashCanvas.gridCols;
    
        BubbleBashCanvas.gridCells = new Animator[BubbleBashCanvas.gridCols*BubbleBashCanvas.gridRows];
        
        int base = MathUtil.getBase(BubbleBashCanvas.layoutId);
        for(int row = 0; row < BubbleBashCanvas.gridRows; row++)  
        {
            for(int col = 0; col < BubbleBashCanvas.gridCols; col++)
            {
                int cell = row*BubbleBashCanvas.gridCols+col;
                
                short cellVariety=(BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][cell+base][7]);
                
                BubbleBashCanvas.sprites[33].getMarker(0, 0, cell, BubbleBashCanvas.pointBuffer, 0);
                
                // Each cell animator sits on its cell's marker from sprite 33; cells in rows whose
                // kind from getRowOf is 0 loop sequence 39 + variety * 7, other cells 38 + variety
                // * 7.
                BubbleBashCanvas.gridCells[cell] =  new Animator(BubbleBashCanvas.sprites[8],BubbleBashCanvas.pointBuffer[0], BubbleBashCanvas.pointBuffer[1]);   
    
                if(getRowOf(row) == 0){
                    BubbleBashCanvas.gridCells[cell].setFrameSequence(39+cellVariety*7, -1);
                }
                else{
                    BubbleBashCanvas.gridCells[cell].setFrameSequence(38+cellVariety*7, -1);
                }
            }   
        }
    }
     
    public static int getRowOf(int row)
    {
    	// The row kind comes from rowKinds, indexed through RowTable.cellRows for the given grid
    	// row.
    	return BubbleBashCanvas.rowKinds[RowTable.cellRows[row]];
    }
    
    
    public static boolean containsIndex(int elem)
    {
    	// Linear search: true as soon as an entry of RowTable.cellRows equals elem, false when
    	// none does.
    	for(int i=0; i< RowTable.cellRows.length;i++)
            if(RowTable.cellRows[i] == elem) return true;
    
    	return false;
    }
    
    // Draw the level selection grid and its labels
    public static void drawLevelGrid()
    {
        // Draws background, cells and cursor, then up to three title lines, each starting at the y
        // the previous one returned.
        BubbleBashCanvas.gridBackground.draw();
    
        for(int cell=0;cell < BubbleBashCanvas.gridCells.length;cell++)
        {
            BubbleBashCanvas.gridCells[cell].draw();
        }
        BubbleBashCanvas.gridCursor.draw();
    
        String text = BubbleBashCanvas.getString(BubbleBashCanvas.levelNameId);
        int yLabel = MathUtil.drawTitleLine(0,-1, text,true);
    
        // The second line is string 195, a space and a 1-based position out of 30: listCursor 16
        // shows 17/30.
        text = BubbleBashCanvas.getString(195)+" "+(BubbleBashCanvas.listCursor+1)+"/"+BubbleBashCanvas.gridCols*BubbleBashCanvas.gridRows;
        int yLabel2 = MathUtil.drawTitleLine(0,yLabel,text, false);
        
        // Rows of kind 0 add a third line, string 43 + gridRow.
        if(getRowOf(BubbleBashCanvas.gridRow) == 0)
        {
            text = BubbleBashCanvas.getString(43+BubbleBashCanvas.gridRow);
            MathUtil.drawTitleLine(0,yLabel2,text, false);
        }
    
       BubbleBashCanvas.drawGridExtras();
    }

    public static void setRepaintPending(boolean val) {
        // drawResults clears this flag after repainting, and case 20 of updateState sets it on
        // every frame of an open or close effect.
        BubbleBashCanvas.repaintPending = val;
    }

    /** Changes the screen at once: the current one is left (phase 3) and the new one entered (phase 0). */
    public static void setScreen(int screen) {
        BubbleBashCanvas.changeScreen(screen);
    }
}
