import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BubbleBashCanvas extends Display2 {
    // ---- level kinds: story/grid/world-11 loading, targets, specials, bombs, ropes, path and endless helpers ----


    /** The targets of a screen-mode-4 level, read from the layout's trailer at readPos; each is a 30 x 30 box. */
    private static void loadTargets(byte[] data) {
        int n = readUnsignedByte(data);
        targetCount = n;
        targetXs = new int[n];
        targetYs = new int[n];
        targetKinds = new int[n];
        targetBonus = new boolean[n];
        targetHit = new boolean[n];
        targetAnims = new Actor[n];
        targetsLeft = 0;
        for (int i = 0; i < n; i++) {
            targetXs[i] = readShort(data);
            targetYs[i] = readShort(data);
            targetKinds[i] = readByte(data);
            targetBonus[i] = readUnsignedByte(data) != 0;
            targetAnims[i] = Actor.createAnimActor(sprites[38], 0, targetXs[i], targetYs[i], 1, 300, 20, 1);
            // A target with kind -1 counts in targetTotal but not in targetsLeft.
            if (targetKinds[i] >= 0) {
                targetsLeft++;
            }
        }
        targetTotal = n;
        targetHits = 0;
    }

    /** A target was hit: one more for the results (type 4) and the HUD. */
    static void countTargetHit() {
        targetHits++;
        dirtyFlags |= 64;
    }

    /** Targets still to hit; the HUD label shows them. */
    static void setTargetsLeft(int n) {
        targetsLeft = n;
        dirtyFlags |= 64;
    }


    /** After the results: a win stores the result and opens the next level; then back to where the level was chosen. */
    static void finishLevel() {
        gamesPlayed++;
        // The records and totals of the round are added whether the level was won or lost.
        bestCombo = Math.max(bestCombo, comboHits);
        bestChain = Math.max(bestChain, chainHits);
        poppedTotal += popCount;
        droppedTotal += droppedCount;
        // Whole seconds only; the fraction of each level is dropped.
        playSeconds += elapsedMs / 1000;
        if (levelWon) {
            gamesWon++;
            levelsCleared++;
            // World 11 (the extra mode) has no result row.
            if (world < levelResults.length) {
                // A win sets the result to at least 1 and never lowers a higher result.
                levelResults[world][stage] = Math.max(levelResults[world][stage], 1);
            }
            // Only a win on the furthest world at its furthest tile opens more. Winning stage s
            // opens tile s + 2, so stage 0 opens tile 2.
            if (world == unlockedWorld && stage + 2 > unlockedTile) {
                unlockedTile = stage + 2;
                // Stage 10 (tile 11) won opens tile 1 of the next world. In world 7 unlockedTile
                // stays at 12.
                if (unlockedTile > 11 && unlockedWorld < 7) {
                    unlockedWorld++;
                    unlockedTile = 1;
                }
            }
        }
        // The save comes before the screen change, so the unlocked tile is stored even if the
        // program stops in between.
        save();
        loadingSource = 11;
        // From the store (28) the loader uses step 8 and returns to 28. From the path (9) it uses
        // step 6 and returns to 9. From anywhere else it uses step 1 and goes to 27.
        loadingStep = returnScreen == 28 ? 8 : returnScreen == 9 ? 6 : 1;
        loadingTarget = returnScreen == 28 || returnScreen == 9 ? returnScreen : 27;
        Input.setScreen(4);
    }

    /** The record of the level just played: the new record when roundScore beats it, else -1 (none for world 11). */
    static int getRecordScore() {
        if (world >= levelRecords.length) {
            return -1;
        }
        int[] records = levelRecords[world];
        // A tie is not a record. World 11 (no row) and stages beyond the row both give -1.
        if (stage >= records.length || roundScore <= records[stage]) {
            return -1;
        }
        // This stores the record and saves. A second call for the same round returns -1, because
        // roundScore no longer beats the record.
        records[stage] = roundScore;
        bestScore = Math.max(bestScore, roundScore);
        save();
        return roundScore;
    }

    /**
     * A shot landed beside special bubble s (kinds 29..35) on its side dir: the special fires a beam away from
     * the shot, popping the line of enabled bubbles behind it, and paints its other neighbours its colour (kind - 29).
     */
    static void activateSpecial(Actor2 s, byte dir) {
        // The side opposite dir on a six-sided cell. dir must be 0..5; a negative dir would give a
        // negative index. dir 1 fires toward side 4.
        int away = (dir + 3) % 6;
        int order = 1;
        // The beam stops at the first empty side or disabled bubble. order rises with distance, so
        // the line pops outward from the special.
        for (Actor2 b = s.neighbors[away]; b != null && !b.isDisabled(); b = b.neighbors[away]) {
            Actor2.schedulePop(b, order++, true);
        }
        for (int d = 0; d < 6; d++) {
            Actor2 b = s.neighbors[d];
            // Only plain colours (kind <= 6) are painted, and never the side the beam left from.
            // The special's kind 29..35 becomes colour 0..6.
            if (d != away && b != null && b.kind <= 6 && !b.isDisabled()) {
                b.kind = s.kind - 29;
            }
        }
        playSound(21);
    }

    /** A locked-item bubble was popped at (x, y) px: a ring effect there and the item's coin. */
    static void spawnRing(int x, int y, boolean big) {
        Actor.createAnimActor(sprites[34], 0, x, y, big ? 1 : 0, 400, 10, 1);
        coinsEarned++;
        addScore(500, false);
    }

    /**
     * Falling bomb cluster bomb touched cluster other: the bubbles of other within 40 px of the bomb pop,
     * outward from it, and the bomb goes off (its own bubbles pop too).
     */
    static void triggerBomb(int bomb, int other) {
        Cluster b = clusters[bomb];
        Cluster o = clusters[other];
        // The bomb's 16.16 position is cut to whole pixels, to match screenX and screenY.
        int bx = b.posX >> 16;
        int by = b.posY >> 16;
        int order = 1;
        for (int i = 0; i < o.bubbleCount; i++) {
            Actor2 a = o.bubbles[i];
            // A cooldown of 0 or more means a pop is already scheduled. Such bubbles are left
            // alone, so nothing is scheduled twice.
            if (a != null && !a.isDisabled() && a.cooldown < 0) {
                int dx = a.screenX - bx;
                int dy = a.screenY - by;
                // The squared distance is compared with 1600, so no root is needed. A bubble 24 px
                // right and 32 px down is exactly 40 px away and still pops.
                if (dx * dx + dy * dy <= 40 * 40) {
                    Actor2.schedulePop(a, order++, true);
                }
            }
        }
        // The bomb's own bubbles get order 0, before every bubble of the other cluster.
        for (int i = 0; i < b.bubbleCount; i++) {
            if (b.bubbles[i] != null && b.bubbles[i].cooldown < 0) {
                Actor2.schedulePop(b.bubbles[i], 0, true);
            }
        }
        Actor.createAnimActor(sprites[34], 0, bx, by, 1, 400, 10, 1);
        bombsUsed++;
        playSound(20);
    }

    /** Tiles frame of s down the vertical span yTop..yBottom at x (a rope from the ceiling to a hook); yEnd is not used. */
    static void drawRope(Sprite s, int frame, int x, int yTop, int yBottom, int yEnd) {
        // A frame height of 0 would never advance y, so at least 1 is used.
        int h = Math.max(1, s.frameHeight(frame));
        // The last tile starts before yBottom and may hang up to h - 1 px below it.
        for (int y = yTop; y < yBottom; y += h) {
            s.drawFrame(Display2.graphics, frame, x, y, 0, 0, 0);
        }
    }

    /** Tiles frame of s along the segment (x1, y1)-(x2, y2) (the beam between the two pans of a balance). */
    static void drawRopeTo(Sprite s, int frame, int x1, int y1, int x2, int y2) {
        int h = Math.max(1, s.frameHeight(frame));
        int len = Display2.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // A segment shorter than one frame still gets one step.
        int steps = Math.max(1, len / h);
        // steps + 1 tiles cover both end points. (0, 0)-(30, 40) with h 10 gives len 50, 5 steps
        // and 6 tiles, 10 px apart.
        for (int i = 0; i <= steps; i++) {
            s.drawFrame(Display2.graphics, frame, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0, 0, 0);
        }
    }

    /** Path step headings: right, down, left, up as (x, y) unit signs. */
    private static final int[] HEAD_X = { 1, 0, -1, 0 };
    private static final int[] HEAD_Y = { 0, 1, 0, -1 };
    /** Turning steps 4..11: the heading (index into HEAD_X/HEAD_Y) at the start and at the end of the quarter arc. */
    private static final byte[] TURN_START = { 3, 0, 1, 2, 2, 1, 0, 3 };
    private static final byte[] TURN_END = { 0, 1, 2, 3, 1, 0, 3, 2 };

    /** X offset (path units, 16.16) after walking remaining along path step dir; turning steps are arcs of radius 0.5. */
    static int stepX(byte dir, int remaining) {
        return stepPart(dir, remaining, HEAD_X);
    }

    static int stepY(byte dir, int remaining) {
        return stepPart(dir, remaining, HEAD_Y);
    }

    /**
     * A turning step (dir 4..11) follows a quarter circle of radius 0.5. The arc length so far is
     * mapped to an angle in 1024-unit turns. remaining 51471 (about π/4 in 16.16, the full arc)
     * gives phi 256, a quarter turn, and an end offset of 0.5 along the start heading plus 0.5
     * along the end heading.
     */
    private static int stepPart(int dir, int remaining, int[] head) {
        if (dir < 4) {
            return head[dir] * remaining;
        }
        // Kept within one arc, remaining stays at or below 51471, so remaining * 256 stays far
        // inside int range.
        int phi = remaining * 256 / 51471;
        // sin returns 16.16, and halving it scales the unit circle to radius 0.5. Halfway along
        // the arc (remaining about 25735, phi 128), along is about 23170, or 0.354.
        int along = sin(phi) >> 1;
        // The subtraction binds before the shift, so this is (1 - cos phi) / 2 in 16.16: 0 at the
        // start of the arc and 32768 (0.5) at its end.
        int across = 65536 - sin(phi + 256) >> 1;
        // The start heading carries the forward part and the end heading the sideways part.
        // TURN_START and TURN_END must give two perpendicular headings for the arc to stay round.
        return head[TURN_START[dir - 4]] * along + head[TURN_END[dir - 4]] * across;
    }

    /**
     * The dead chain entries slot..last were caught up by the part behind them: they move to the end of the
     * chain order, so the beads behind close the gap.
     */
    static void rewindTo(int slot, int last) {
        // slot..last are positions in pathOrder, not bead ids. last must be below pathCount, and
        // slot at least 0.
        int n = last - slot + 1;
        if (n <= 0 || pathOrder == null) {
            return;
        }
        // The dead ids are copied out first, because the shift below overwrites their positions.
        int[] dead = new int[n];
        for (int i = 0; i < n; i++) {
            dead[i] = pathOrder[slot + i];
        }
        // Later entries and their times move down by n, keeping their order. Only the ids go to
        // the tail; the times at the tail are not rewritten.
        for (int i = last + 1; i < pathCount; i++) {
            pathOrder[i - n] = pathOrder[i];
            pathTimes[i - n] = pathTimes[i];
        }
        for (int i = 0; i < n; i++) {
            pathOrder[pathCount - n + i] = dead[i];
        }
        // Every entry moved adds 21845 to pathOffset, so two entries add 43690. The beads behind
        // then keep their place on screen while their order index drops.
        pathOffset += n * 21845;
    }

    /** Moves left in a flyer or conveyor round: shown in the HUD; none left ends the round lost. */
    static void setMoves(int n) {
        movesLeft = n;
        dirtyFlags |= 64;
        // The loss is posted only when the level counts moves and is still running.
        if (n <= 0 && movesTotal > 0 && !levelOver) {
            postEvent(51);
        }
    }

    /** Power-up when no weighted power-up is open: a plain colour from the board, or colour 0 on an empty board. */
    static int fallbackPowerup() {
        // Only colours 0..6 of the board count.
        int mask = Actor2.typeMask & 127;
        int n = bitCount(mask);
        // k runs 1..n, which always names a set bit.
        return n == 0 ? 0 : nthBit(mask, randomInt(n) + 1);
    }

    /**
     * Conveyor specials: a special bubble (kind 29 + colour, from kind) rides in on a fresh one-bubble
     * cluster from the left side, or from the right with altSide.
     */
    static void spawnSpecial(int kind, boolean altSide) {
        // With all ten cluster slots in use, no special spawns and spawnTimer is left as it was.
        int c = allocateCluster();
        if (c < 0) {
            return;
        }
        // The cluster is placed 9 px (in 16.16) inside the chosen wall.
        int x = (altSide ? Actor2.maxX - (9 << 16) : Actor2.minX + (9 << 16));
        // The addition binds before the shift. With ceilingY 30 this is 70 << 16, that is, 70 px.
        setClusterPos(c, x, ceilingY + 40 << 16);
        initCluster(c, 0, -1, 0, 0, 0, 0);
        // Clearing the sign bit keeps a negative kind in 0..6 after % 7, so the result is always
        // one of kinds 29..35.
        createBubble(29 + (kind & 0x7FFFFFFF) % 7, c, 0, 0, 0);
        createBubble(29 + (kind & 0x7FFFFFFF) % 7, c, altSide ? -1 : 1, 0, 0);
        resetCluster(c);
        spawnTimer = -1;
    }

    /**
     * Keeps a swinging or spinning cluster sane: spin at most two turns a second, drift 600 px/s, and its
     * box inside the side walls and below the top (a heavy elastic rope would otherwise fling its bubbles off the board).
     */
    static void clampClusterMotion(Cluster k) {
        // spinRate is in degrees << 8 (see initCluster), so 720 << 8 is two turns a second.
        // Velocities are 16.16 px per second.
        int maxSpin = 720 << 8;
        int maxVel = 600 << 16;
        k.spinRate = Math.max(-maxSpin, Math.min(maxSpin, k.spinRate));
        k.velX = Math.max(-maxVel, Math.min(maxVel, k.velX));
        k.velY = Math.max(-maxVel, Math.min(maxVel, k.velY));
        // Only one side wall is corrected per call, and the right wall goes first. Velocity toward
        // the wall is cut to 0 and velocity away from it is kept. An empty cluster is never moved.
        if (k.bubbleCount > 0 && k.posX + k.extentRight > Actor2.maxX) {
            k.posX = Actor2.maxX - k.extentRight;
            k.velX = Math.min(0, k.velX);
        } else if (k.bubbleCount > 0 && k.posX + k.extentLeft < Actor2.minX) {
            k.posX = Actor2.minX - k.extentLeft;
            k.velX = Math.max(0, k.velX);
        }
        // The top of the cluster's box is kept at 9 px or lower.
        if (k.bubbleCount > 0 && k.posY + k.minY < 9 << 16) {
            k.posY = (9 << 16) - k.minY;
            k.velY = Math.max(0, k.velY);
        }
    }

    /** Cursor of each menu id when its screen was left (BubbleBashCanvas.subMenu ids up to 18). */
    static int[] savedMenuIndex = new int[32];
    /** Animations that Input.updateState advances on every screen; there are none. */
    static Animator[] globalAnims = new Animator[0];
    /** The open dialog: -1 none, 0 question (yes/no), 1 message with OK, 2 message shown for dialogTime. */
    static int dialogType = -1;
    /** Colour (0xAARRGGBB) that drawPanel fills with. */
    static int overlayColor;

    /**
     * Screen layouts, by layoutId (the second argument of MathUtil.buildMenu). Row 0 is the header:
     * column 1 the kind that Input.updateState dispatches on, columns 2 and 3 the first and last item
     * row. Item rows: x in column 1, y in 2, flags in 3 (1 = still), speed in 4, the side leading back
     * in 5 and on in 6 (0 up, 1 down, 2 left, 3 right, -1 none), variety in 7, on the world map the
     * neighbour in direction d (0 up-left, 1 up, 2 up-right, 3 left, 4 right, 5 down-left, 6 down,
     * 7 down-right) in 7 + d, and on decoration rows the visibility in 9. Row 1 is the cursor item.
     * 1: the text menus (kind 3); 9: the path of a world (10); 10: the world map (12); 11: the
     * character chooser (13); 15: the 30-level grid (22); 16: the help pages (16).
     */
    static short[][][] layouts = {
        { { 0, 0, 1, 0 } },
        { { 0, 3, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        {
            { 0, 10, 1, 12 },
            { 0, 30, 80, 1, 0, 2, 3, 0 },
            { 0, 90, 80, 1, 0, 2, 3, 0 },
            { 0, 150, 80, 1, 0, 2, 3, 0 },
            { 0, 210, 80, 1, 0, 2, 1, 0 },
            { 0, 210, 160, 1, 0, 0, 2, 0 },
            { 0, 150, 160, 1, 0, 3, 2, 0 },
            { 0, 90, 160, 1, 0, 3, 2, 0 },
            { 0, 30, 160, 1, 0, 3, 1, 0 },
            { 0, 30, 240, 1, 0, 0, 3, 0 },
            { 0, 90, 240, 1, 0, 2, 3, 0 },
            { 0, 150, 240, 1, 0, 2, 3, 0 },
            { 0, 210, 240, 1, 0, 2, 3, 0 },
        },
        {
            { 0, 12, 7, 14 },
            { 0, 0, 0, 1, 0, 0, 0, 9 },
            { 0, 0, 0, 1, 0, 0, 0, 0 },
            { 0, 120, 20, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 120, 300, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 10, 160, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 230, 160, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 30, 110, 1, 0, -1, 3, -1, -1, -1, -1, 1, -1, -1, -1 },
            { 0, 90, 110, 1, 0, 2, 3, -1, -1, -1, 0, 2, -1, -1, -1 },
            { 0, 150, 110, 1, 0, 2, 3, -1, -1, -1, 1, 3, -1, -1, -1 },
            { 0, 210, 110, 1, 0, 2, 1, -1, -1, -1, 2, -1, -1, 4, -1 },
            { 0, 210, 210, 1, 0, 0, 2, -1, 3, -1, 5, -1, -1, -1, -1 },
            { 0, 150, 210, 1, 0, 3, 2, -1, -1, -1, 6, 4, -1, -1, -1 },
            { 0, 90, 210, 1, 0, 3, 2, -1, -1, -1, 7, 5, -1, -1, -1 },
            { 0, 30, 210, 1, 0, 3, -1, -1, -1, -1, -1, 6, -1, -1, -1 },
        },
        {
            { 0, 13, 2, 3 },
            { 0, 70, 230, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 70, 230, 1, 0, 0, 0, 0, 0, 1 },
            { 0, 170, 230, 1, 0, 0, 0, 0, 0, 0 },
        },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        { { 0, 0, 1, 0 } },
        {
            { 0, 22, 1, 30 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
        },
        {
            { 0, 16, 1, 10 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0, 20, 280, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 220, 280, 1, 0, 0, 0, 0, 0, 1 },
        },
        { { 0, 19, 1, 0 } },
    };

    static void updateMenu() {
        updateMenu(false);
    }

    /**
     * Once a frame: an open dialog takes the frame's key (and the timed message counts down);
     * otherwise a text menu moves its cursor with up (1/8) and down (2/14), wrapping, unless
     * dialogsOnly. The screens with their own cursor (map, chooser, list, grid) copy it to menuIndex.
     */
    static void updateMenu(boolean dialogsOnly) {
        int key = Display2.getPressedKey();
        if (dialogType >= 0) {
            // 18, 5 and 11 confirm, and 19 (the right soft key) goes back.
            boolean select = key == 18 || key == 5 || key == 11;
            if (dialogType == 2) {
                // The timed message loses at least 1 per frame. With frameDelta 50 it loses 2, so
                // dialogTime counts in units of 20 ms.
                dialogTime -= Math.max(1, Display2.frameDelta / 20);
                if (select || dialogTime <= 0) {
                    closeDialog(1, select);
                }
            } else if (select) {
                closeDialog(1, true);
            } else if (key == 19) {
                // Back on a question answers 0; on a message it answers 1, the same as OK.
                closeDialog(dialogType == 0 ? 0 : 1, true);
            }
            return;
        }
        // Screens with their own cursor only copy it out, and the text-menu cursor code below is
        // skipped for them.
        switch (layouts[layoutId][0][1]) {
            case 12:
                menuIndex = listCursor;
                if (mapState == 0) {
                    chosenWorld = listCursor;
                }
                return;
            case 13:
                menuIndex = menuRow;
                pendingCharacter = menuRow;
                pendingSide = menuRow;
                return;
            case 16:
                menuIndex = menuCursor;
                return;
            case 22:
                menuIndex = listCursor;
                return;
            default:
                break;
        }
        int count = listCount;
        itemCount = count;
        if (dialogsOnly || count <= 0) {
            return;
        }
        // A cursor outside the list (after the list shrank, or -1) starts again at 0.
        int cursor = menuIndex < 0 || menuIndex >= count ? 0 : menuIndex;
        if (key == 1 || key == 8) {
            // Adding count - 1 before the % keeps the result non-negative. With count 5, up from 0
            // goes to 4.
            cursor = (cursor + count - 1) % count;
        } else if (key == 2 || key == 14) {
            cursor = (cursor + 1) % count;
        }
        // This also runs when only listCursor differs, so the two cursors are brought back into
        // step.
        if (cursor != menuIndex || cursor != listCursor) {
            menuIndex = listCursor = cursor;
            // The page follows the cursor. With pageSize 4 and pageStart 0, moving to 6 gives
            // pageStart 3, showing items 3..6.
            if (cursor < pageStart) {
                pageStart = cursor;
            } else if (cursor >= pageStart + pageSize) {
                pageStart = cursor - pageSize + 1;
            }
            firstVisibleItem = pageStart;
            lastVisibleItem = Math.min(count, pageStart + pageSize);
            repaint = true;
        }
    }

    /** Ends the dialog with an answer for the screen's next update; the key that answered is used up. */
    private static void closeDialog(int choice, boolean keyUsed) {
        dialogType = -1;
        dialogChoice = choice;
        dialogDone = true;
        popupShown = false;
        // Transition 2 is cancelled together with the dialog, so no pending transition fires after
        // the answer.
        if (transition == 2) {
            transition = 0;
        }
        // The answering key is reset, so the screen's next update does not act on it a second
        // time.
        if (keyUsed) {
            Display2.resetKeys();
        }
        resetMenu();
    }

    /**
     * After a menu is built or a dialog closed: the cursor (menuIndex, which the screen may have
     * set) is kept inside the list and on the page, and the soft keys of the menu are shown.
     */
    static void resetMenu() {
        int kind = layouts[layoutId][0][1];
        itemCount = listCount;
        if (kind == 3) {
            if (menuIndex < 0 || menuIndex >= listCount) {
                menuIndex = 0;
            }
            listCursor = menuIndex;
            // pageStart is clamped to 0..menuIndex, and moved up below when the cursor lies beyond
            // the page.
            pageStart = Math.max(0, Math.min(pageStart, menuIndex));
            if (menuIndex >= pageStart + pageSize) {
                pageStart = menuIndex - pageSize + 1;
            }
            firstVisibleItem = pageStart;
            lastVisibleItem = Math.min(listCount, pageStart + pageSize);
            // The top menu (subMenu 0) passes -1 here, where every other text menu passes 2.
            Input.setSelection(subMenu == 0 ? -1 : 2, 0, false);
        } else if (kind == 12) {
            Input.setSelection(2, 0, false);
        } else if (kind == 13) {
            Input.setSelection(2, canConfirm() ? 0 : -1, false);
        }
        repaint = true;
    }

    /** A boss target cell is held when a bubble stands in it. */
    static boolean isCellTaken(Actor2 bubble) {
        return bubble != null;
    }

    /** No menu item is locked: every mode, level grid row and option is open from the start. */
    static boolean isLocked(int itemId) {
        return false;
    }

    /** Tells that the chosen item is locked (text 551). */
    static void showLocked() {
        MathUtil.showPopup(551);
    }

    /** Whether the menu must be drawn again: something changed, a dialog is open or the ship flies. */
    static boolean isDirty() {
        return repaint || dialogType >= 0 || (layouts[layoutId][0][1] == 12 && mapState != 0);
    }

    /** Both characters of the chooser may be taken. */
    static boolean canConfirm() {
        return menuRow == 0 || menuRow == 1;
    }

    /** 1 while the ship stands on a world of the map and may enter it, else 0. */
    static int selectionState() {
        return mapState == 0 ? 1 : 0;
    }

    /** The world the ship stands on or flies to. */
    static int currentSlot() {
        return currentWorld;
    }

    /** The sprites index of the dialog font. */
    static int dialogFont() {
        return 4;
    }

    /** Fills a panel with the colour of setOverlay, blended by its alpha. */
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        int alpha = overlayColor >>> 24;
        // An alpha of 0 or 255 takes the plain fillRect path: both fill opaque with the RGB part.
        if (alpha == 0 || alpha == 255) {
            g.setColor(overlayColor & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // One row of ARGB pixels is built once and drawn h times, with alpha processing on.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = overlayColor;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    static void drawTitle(String title) {
        MathUtil.drawTitleLine(0, -1, title, true);
    }

    static void setOverlay(int colour) {
        overlayColor = colour;
    }

    static void setDialogType(int type) {
        dialogType = type;
    }

    static int getViewWidth() {
        return Display2.screenWidth;
    }

    static int getViewHeight() {
        return Display2.screenHeight;
    }

    // ---- gameplay: clusters, board, cannon, scoring, events, HUD, maths, story levels ----

    static Cluster[] clusters;
    static byte[][] linkMatrix = new byte[10][10];
    static int[] snapPeriod = { 8 };
    static int[] thresholds = { 1, 1 << 30, 1 << 30, 0, 0 };
    static int[] typeHistogram = new int[7];
    static boolean[] hasRopeCluster = new boolean[4];
    static boolean[] markerReached = new boolean[3];
    static Actor[] closingBodies = new Actor[10];
    static int[] bounds = new int[4];

    /** Posted game events, counted per code 0..255; isEventPending consumes one occurrence. */
    private static int[] eventCounts = new int[256];

    // ---- events ----

    /** Posts game event code: 21 shot stuck, 22 pop, 25 release, 50 won, 51 lost, ... */
    static void postEvent(int code) {
        // Only the low byte counts: 282 and 26 post the same event. Counts add up, so two posts
        // need two isEventPending calls.
        eventCounts[code & 0xFF]++;
    }

    /** Consumes one posted occurrence of event code; false when none is pending. */
    static boolean isEventPending(int code) {
        if (eventCounts[code & 0xFF] > 0) {
            eventCounts[code & 0xFF]--;
            return true;
        }
        return false;
    }

    /** An animation's result code: its low byte is posted (282 gives 26), 0 posts nothing. */
    static void reportResult(int code) {
        // A result whose low byte is 0 posts nothing, even when higher bits are set (256 is
        // ignored).
        if ((code & 0xFF) != 0) {
            postEvent(code);
        }
    }

    // ---- maths: angles in 1024 units per turn, values in 16.16 ----

    static int sin(int angle) {
        // The & 1023 wraps any int, negative ones included, into one turn. sin(0) is 0, sin(256)
        // is 65536, and sin(angle + 256) serves as the cosine everywhere in this class.
        return (int) Math.floor(65536.0 * Math.sin((angle & 1023) * Math.PI / 512.0) + 0.5);
    }

    /** Angle of (x, y), y first, in 0..1023; y points down the screen. atan2(0, 0) is 0. */
    static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // The absolute values are taken in long, so Integer.MIN_VALUE does not stay negative. The
        // products with sin below are computed in long as well, so they cannot overflow.
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        int lo = 0;
        int hi = 256;
        // Smallest first-quadrant angle whose tangent reaches ay / ax.
        while (lo < hi) {
            // This binary search over 0..256 finds the smallest first-quadrant angle mid with
            // sin(mid) / cos(mid) >= ay / ax. (1, 1) gives 128. x = 0 with y != 0 runs to 256,
            // where the cosine is 0.
            int mid = (lo + hi) >> 1;
            if (sin(mid) * ax < sin(mid + 256) * ay) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int a = lo;
        // The first-quadrant answer is mirrored to the left half: (0, -5) gives 512.
        if (x < 0) {
            a = 512 - a;
        }
        // y < 0 is above the origin on screen. (-5, 0) gives 1024 - 256 = 768, and (-1, 1) gives
        // 1024 - 128 = 896.
        if (y < 0) {
            a = 1024 - a;
        }
        return a & 1023;
    }

    /** a - b of two 256-unit angles, wrapped into -128..127. */
    static int angleDiff(int a, int b) {
        // The & 255 wraps the difference into one 256-unit turn before it is centred.
        // angleDiff(10, 250) is 16 and angleDiff(250, 10) is -16, so the shorter way round wins.
        int d = (a - b) & 255;
        return d >= 128 ? d - 256 : d;
    }

    /** 0..n-1; 0 when n is 0 or less. */
    static int randomInt(int n) {
        return n > 0 ? randRange(0, n) : 0;
    }

    /** a..b-1; a when the range is empty. */
    static int randomRange(int a, int b) {
        return b > a ? randRange(a, b) : a;
    }

    /**
     * The index where roll (a percentage 0..99) falls in the cumulative row: row 0 gives the triples
     * of a pattern (0..3), row 1 the doubles (0..2).
     */
    static int randomIn(int row, int roll) {
        // A roll of 50 in row 0 passes 40 but not 75, giving 1. A roll of 95 or more gives 3. The
        // loop bound stops at the last index, so a roll above 99 also gives the last index.
        int[] cumulative = row == 0 ? new int[] { 40, 75, 95, 100 } : new int[] { 30, 70, 100 };
        int i = 0;
        while (i < cumulative.length - 1 && roll >= cumulative[i]) {
            i++;
        }
        return i;
    }

    static int bitCount(int mask) {
        int n = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit. 0b1011 takes
        // three passes.
        for (; mask != 0; mask &= mask - 1) {
            n++;
        }
        return n;
    }

    /** Position (from bit 0) of the k-th set bit of mask, k counted from 1; -1 when there are fewer. */
    static int nthBit(int mask, int k) {
        for (int bit = 0; bit < 32; bit++) {
            // k is decremented only on set bits, so the k-th one found is returned.
            // nthBit(0b1010010, 2) is 4. k <= 0 never reaches zero and gives -1.
            if ((mask & (1 << bit)) != 0 && --k == 0) {
                return bit;
            }
        }
        return -1;
    }

    static boolean overlaps(int aMinX, int aMaxX, int aMinY, int aMaxY, int bMinX, int bMaxX, int bMinY, int bMaxY) {
        // Edges are inclusive: boxes that only touch on one side or corner count as overlapping.
        return !(aMaxX < bMinX || aMinX > bMaxX || aMaxY < bMinY || aMinY > bMaxY);
    }

    // ---- clusters ----

    /** Makes slot c a fresh cluster of the given type; fixedVel fixed speed, spin (degrees a second), period (ms), bodyAnim body sequence. */
    static void initCluster(int c, int type, int partner, int fixedVel, int spin, int period, int bodyAnim) {
        Cluster k = clusters[c];
        k.type = type;
        k.partner = partner;
        k.fixedVel = fixedVel;
        // The spin is stored in degrees << 8: 90 becomes 23040.
        k.spinRate = spin << 8;
        // A period of 0 means 4000 ms.
        k.period = period != 0 ? period : 4000;
        k.bodySeq = bodyAnim;
        k.bubbleCount = 0;
        k.prevBubbleCount = 0;
        k.root = null;
        k.specialCount = 0;
        k.disabledCount = 0;
        k.angle = 0;
        k.cosCache = Display2.sinDeg(Display2.quarterCircle);
        k.sinCache = Display2.sinDeg(0);
        k.velX = 0;
        k.velY = 0;
        // The rest target and base take the current position, so setClusterPos must come before
        // this call.
        k.targetX = k.posX;
        k.targetY = k.posY;
        k.baseX = k.posX;
        k.offsetX = 0;
        k.offsetY = 0;
        k.countdown = 0;
        k.prevCountdown = 0;
        k.frameCount = 0;
        k.moveCount = 0;
        k.timer = 0;
        k.age = 0;
        k.effectShown = 0;
        k.frozen = false;
        k.snapFlag = false;
    }

    /** Moves cluster c to (x, y) in 16.16; a slot not in use yet also rests there. */
    static void setClusterPos(int c, int x, int y) {
        Cluster k = clusters[c];
        k.posX = x;
        k.posY = y;
        // A slot not yet in use also moves its rest point; otherwise it would spring back toward
        // its old target once active.
        if (!k.active) {
            k.targetX = x;
            k.targetY = y;
            k.baseX = x;
        }
    }

    /**
     * Recomputes what follows from the members: the box around the origin (extentLeft, extentRight,
     * minY, maxY; baseY is the lowest centre, relative), the root and the disabled and special counts.
     */
    static void resetCluster(int c) {
        Cluster k = clusters[c];
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        k.disabledCount = 0;
        k.specialCount = 0;
        // For an empty cluster the box stays all zeros.
        for (int i = 0; i < k.bubbleCount; i++) {
            Actor2 b = k.bubbles[i];
            Actor2.computeScreenPos(c, b.offsetX, b.offsetY, false, false);
            if (i == 0 || Actor2.scratchX < minX) minX = Actor2.scratchX;
            if (i == 0 || Actor2.scratchX > maxX) maxX = Actor2.scratchX;
            if (i == 0 || Actor2.scratchY < minY) minY = Actor2.scratchY;
            if (i == 0 || Actor2.scratchY > maxY) maxY = Actor2.scratchY;
            if (b.isDisabled()) k.disabledCount++;
            if (b.isSpecial()) k.specialCount++;
            // When several members have the 0x4000 flag, the last wins. When none has it, root
            // keeps its earlier value.
            if ((b.flags & 0x4000) != 0) k.root = b;
        }
        k.extentLeft = minX;
        k.extentRight = maxX;
        k.minY = minY;
        k.maxY = maxY;
        k.baseY = maxY;
    }

    /** Member of cluster c at hex cell (col, row), or null. */
    static Actor2 bubbleAt(int c, int col, int row) {
        Cluster k = clusters[c];
        for (int i = 0; i < k.bubbleCount; i++) {
            Actor2 b = k.bubbles[i];
            // A listed member whose ownerIndex is not c is not matched.
            if (b != null && b.ownerIndex == c && b.offsetX == col && b.offsetY == row) {
                return b;
            }
        }
        return null;
    }

    static int allocateCluster() {
        for (int i = 0; i < 10; i++) {
            // Nothing is reserved here. Two calls without initCluster in between return the same
            // slot.
            if (!clusters[i].active && clusters[i].bubbleCount == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Clusters that still hold bubbles; with onlyBoard true the falling bombs (type 15) are left out. */
    static int countActiveOwners(boolean onlyBoard) {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            Cluster k = clusters[i];
            // Inactive slots and empty ones are not counted.
            if (k.active && k.bubbleCount > 0 && (!onlyBoard || k.type != 15)) {
                n++;
            }
        }
        return n;
    }

    /** Empties the member list of cluster c; the slot keeps its type, actors and active flag. */
    static void unlinkCluster(int c) {
        Cluster k = clusters[c];
        for (int i = 0; i < k.bubbleCount; i++) {
            k.bubbles[i] = null;
        }
        // The global bubble count drops by the cluster's whole count at once. Every link to or
        // from c in linkMatrix is cleared.
        bubbleCount -= k.bubbleCount;
        k.bubbleCount = 0;
        k.root = null;
        k.specialCount = 0;
        k.disabledCount = 0;
        for (int i = 0; i < 10; i++) {
            linkMatrix[c][i] = 0;
            linkMatrix[i][c] = 0;
        }
    }

    /** Refreshes the boxes of the clusters in use after members left a slot. */
    static void checkClusters() {
        clusterCount = 0;
        for (int i = 0; i < 10; i++) {
            if (clusters[i].active && clusters[i].bubbleCount > 0) {
                resetCluster(i);
                clusterCount++;
            }
        }
    }

    /** Takes bubble b out of its cluster's list and links; it then belongs to no cluster (-2). */
    private static void takeOut(Actor2 b) {
        int c = b.ownerIndex;
        Cluster k = clusters[c];
        for (int i = 0; i < k.bubbleCount; i++) {
            if (k.bubbles[i] == b) {
                // The last member fills the gap, so the order of members changes on every removal.
                k.bubbles[i] = k.bubbles[k.bubbleCount - 1];
                k.bubbles[k.bubbleCount - 1] = null;
                k.bubbleCount--;
                bubbleCount--;
                if (b.isSpecial()) k.specialCount--;
                if (b.isDisabled()) k.disabledCount--;
                break;
            }
        }
        // Only flag-16 bubbles have an attachment entry to close.
        if ((b.flags & 16) != 0) {
            detachAttachment(b, false);
        }
        b.unlinkNeighbors();
        b.ownerIndex = -2;
        Actor2.gridDirty = true;
    }

    /** Drops bubble b: out of its cluster, then it falls and pops after 200..800 ms. */
    static void removeBubble(Actor2 b) {
        if (b == null || b.ownerIndex < 0) {
            return;
        }
        int c = b.ownerIndex;
        takeOut(b);
        // c was saved before takeOut, which sets ownerIndex to -2.
        if (clusters[c].root == b) {
            clusters[c].root = null;
        }
        // The horizontal push is twice the bubble's offset from the cluster's centre, so bubbles
        // fly out to their own side.
        b.velX = (b.posX - clusters[c].posX) << 1;
        b.velY = 0;
        b.flags |= 0x80000;
        Actor2.schedulePop(b, randomRange(2, 8), false);
    }

    /**
     * Bubble b is about to pop: it leaves its cluster. When it was the root (the bubble the cluster
     * hangs by) the rest of the cluster is released and falls; an attachment takes over first if
     * there is one.
     */
    static void leaveCluster(Actor2 b) {
        if (b == null || b.ownerIndex < 0) {
            return;
        }
        int c = b.ownerIndex;
        Cluster k = clusters[c];
        // The attachment takes over while b is still a member. The root check after takeOut sees
        // whatever root that leaves.
        if (k.root == b && k.attachCount > 0) {
            GameScreens.reattachSlotBubble(c);
        }
        takeOut(b);
        b.velX = 0;
        b.velY = 0;
        // The slot is released when its root is gone or its last member has left.
        if (k.root == b) {
            k.root = null;
            GameScreens.releaseSlot(c, false);
        } else if (k.bubbleCount == 0) {
            GameScreens.releaseSlot(c, false);
        }
    }

    /** A bubble past the line in screen mode 6 is dropped instead of ending the level. */
    static void dropActor(Actor2 b) {
        removeBubble(b);
    }

    /** Floods from start through same-kind links, marking 0x8000 with the flood depth in frame; returns the size. */
    static int evaluateAt(Actor2 start, int mode) {
        Actor2 root = start;
        // The kind to match is the kind at the top of start's parent chain.
        while (root.parent != null) {
            root = root.parent;
        }
        return flood(start, mode, root.kind);
    }

    /** The same flood from a bubble of another cluster, with an explicit kind; adds to the marks made. */
    static int evaluateAt(Actor2 start, int mode, int x, int kind) {
        return flood(start, mode, kind);
    }

    /** The match size of a shot in screen mode 8. */
    static int scoreFor(Actor2 shot) {
        return evaluateAt(shot, 1);
    }

    /** Marks 0x8000 on every bubble linked to start, whatever its kind. */
    static void markConnected(Actor2 start, int mode) {
        flood(start, 0, -1);
    }

    /** Breadth-first over neighbors links; mode 1 keeps to enabled bubbles of the kind that are not popping. */
    private static int flood(Actor2 start, int mode, int kind) {
        // Marks persist between floods. A start already marked gives 0, so the caller must clear
        // 0x8000 before a new flood.
        if (start == null || (start.flags & 0x8000) != 0) {
            return 0;
        }
        // The queue holds 191 bubbles; further neighbours are skipped, so 191 is the largest
        // result.
        Actor2[] queue = new Actor2[191];
        int head = 0;
        int tail = 0;
        start.flags |= 0x8000;
        start.frame = 0;
        queue[tail++] = start;
        while (head < tail) {
            Actor2 a = queue[head++];
            for (int d = 0; d < 6; d++) {
                Actor2 n = a.neighbors[d];
                // Bubbles outside any cluster (ownerIndex < 0) are never reached.
                if (n == null || (n.flags & 0x8000) != 0 || n.ownerIndex < 0 || tail >= queue.length) {
                    continue;
                }
                // The kind, disabled and popping filters apply to neighbours only. start counts
                // even if it fails them.
                if (mode == 1 && (n.kind != kind || n.isDisabled() || n.cooldown >= 0)) {
                    continue;
                }
                n.flags |= 0x8000;
                n.frame = a.frame + 1;
                queue[tail++] = n;
            }
        }
        return tail;
    }

    /** Takes the attachment entry of flag-16 bubble b out of its cluster and closes its actor. */
    static void detachAttachment(Actor2 b, boolean now) {
        if (b.ownerIndex < 0) {
            return;
        }
        Cluster k = clusters[b.ownerIndex];
        for (int i = 0; i < k.attachCount; i++) {
            // The entry is matched by column alone, and the first entry in that column is taken.
            if (k.attachCols[i] == b.offsetX) {
                if (now) {
                    Actor.free(k.attachActors[i]);
                } else {
                    Actor.startAnim(k.attachActors[i], 5, 10);
                }
                for (int j = i + 1; j < k.attachCount; j++) {
                    k.attachCols[j - 1] = k.attachCols[j];
                    k.attachActors[j - 1] = k.attachActors[j];
                }
                k.attachCount--;
                k.attachActors[k.attachCount] = null;
                return;
            }
        }
    }

    /** Forgets a removed actor everywhere it is held for long. */
    static void clearActorRef(Actor2 a) {
        if (Actor2.hitBubble == a) {
            Actor2.hitBubble = null;
        }
        for (int i = 0; i < 10; i++) {
            if (clusters[i].root == a) {
                clusters[i].root = null;
            }
        }
        if (bossRef != null) {
            for (int i = 0; i < bossRef.length; i++) {
                if (bossRef[i] == a) {
                    bossRef[i] = null;
                }
            }
        }
    }

    static Actor2 createBubble(int kind, int c, int col, int row, int flags) {
        Actor2 b = Actor2.obtainActor();
        if (b != null) {
            b.kind = kind;
            b.flags |= flags;
            GameScreens.placeBubble(b, c, col, row);
        }
        return b;
    }

    /** Placing the root colours the cluster's body and anchors after it. */
    static void setClusterColor(int c, int color) {
        Cluster k = clusters[c];
        Actor.setFrameSet(k.body, color);
        for (int i = 0; i < k.attachCount; i++) {
            Actor.setFrameSet(k.attachActors[i], color);
        }
    }

    /** Spring impulse: dx, dy move the rest target (16.16); d, e are not used by the spring. */
    static void setActorMotion(int c, int dx, int dy, int d, int e) {
        Cluster k = clusters[c];
        k.targetX += dx;
        k.targetY += dy;
    }

    /** Puts the cluster's target at its base plus (dx, dy); vx, vy are added to its velocity. */
    static void moveCluster(int c, int dx, int dy, int vx, int vy) {
        Cluster k = clusters[c];
        k.offsetX = dx;
        k.offsetY = dy;
        k.targetX = k.baseX + dx;
        k.targetY = k.baseY + dy;
        k.velX += vx;
        k.velY += vy;
    }


    /** True when turning cluster c by step (degrees << 8) would push a member past a side wall. */
    static boolean touchSpin(int c, int step) {
        Cluster k = clusters[c];
        // A trial turn. The angle and both trig caches are restored at the end, so the cluster
        // does not turn.
        int angle = k.angle;
        int sinCache = k.sinCache;
        int cosCache = k.cosCache;
        k.angle = angle + step;
        while (k.angle < 0) k.angle += 360 << 8;
        while (k.angle >= 360 << 8) k.angle -= 360 << 8;
        k.cosCache = Display2.sinDeg(Display2.quarterCircle - k.angle / 360);
        k.sinCache = Display2.sinDeg(k.angle / 360);
        boolean blocked = false;
        for (int i = 0; i < k.bubbleCount && !blocked; i++) {
            Actor2.computeScreenPos(c, k.bubbles[i].offsetX, k.bubbles[i].offsetY, true, true);
            blocked = Actor2.scratchX < Actor2.minX || Actor2.scratchX > Actor2.maxX;
        }
        k.angle = angle;
        k.sinCache = sinCache;
        k.cosCache = cosCache;
        return blocked;
    }

    // ---- cannon and shots ----

    /** Fire was accepted: the shot leaves on event 25. */
    static void prepareShot() {
        postEvent(25);
    }

    /** The shot is out: the next bubble is loaded and a new next one drawn; the reload runs 250 ms. */
    static void fireNow() {
        setLoadedKind(nextKind);
        setNextKind(GameScreens.pickPowerupType());
        reloadTimer = 250;
    }

    /** The cannon refuses to fire while the level is over, the game paused or a flight runs. */
    static boolean isBusy() {
        return levelOver || paused || flightState != 0 || screenState != 0;
    }

    /** The board is still: no shot in flight, nothing falling or popping. */
    static boolean isReady() {
        return !Actor2.anyMoving && !Actor2.anyFalling;
    }

    static void setLoadedKind(int kind) {
        loadedKind = kind;
        Actor.startAnim(loadedBubbleActor, kind, 20);
    }

    static void setNextKind(int kind) {
        nextKind = kind;
        Actor.startAnim(nextBubbleActor, kind, 20);
    }

    /** No touch buttons on a key phone: never a button. */
    static int pickButton(int[] regions, int count) {
        return -1;
    }

    // ---- scoring ----

    /** Adds points to the level's score; refused (false) once the level is lost. */
    static boolean addScore(int points, boolean label) {
        // Only a lost level refuses points; a won level still scores.
        if (levelOver && !levelWon) {
            return false;
        }
        levelScore += points;
        roundScore += points;
        shownScore = levelScore;
        dirtyFlags |= 64;
        return true;
    }

    /**
     * Kinds 7 and up count as special hits.
     */
    static void onActorPopped(Actor2 a) {
        popCount++;
        if (a.kind >= 7) {
            specialHits++;
        }
    }

    /** End of Actor2's frame: cluster boxes follow the shots that stuck, the board state and the clock. */
    static void postUpdate() {
        boolean falling = Actor2.hasEffects();
        // The scan stops at the first loose bubble (-2) or the first with a pop scheduled.
        for (int i = 0; i < Actor2.actorCount && !falling; i++) {
            falling = Actor2.actors[i].ownerIndex == -2 || Actor2.actors[i].cooldown >= 0;
        }
        Actor2.anyFalling = falling;
        Actor2.anyMoving = Actor2.shotInFlight;
        for (int i = 0; i < 10; i++) {
            if (clusters[i].active && clusters[i].bubbleCount > 0) {
                resetCluster(i);
            }
        }
        if (!levelOver) {
            elapsedMs += Display2.frameDelta;
        }
    }

    /** Versus mode: bubbles past the line are dropped instead of ending the round. */
    static void handleOverflow() {
        for (int i = 0; i < Actor2.actorCount; i++) {
            Actor2 b = Actor2.actors[i];
            // Removing a bubble sets its ownerIndex to -2, so it is not removed twice.
            if (b.ownerIndex >= 0 && b.screenY > bottomLimit) {
                removeBubble(b);
            }
        }
    }

    // ---- the level ----


    /** Board geometry and the ten empty cluster slots (Actor2.release drops them). */
    static void initBoard() {
        if (clusters == null) {
            clusters = new Cluster[10];
        }
        for (int i = 0; i < 10; i++) {
            if (clusters[i] == null) {
                clusters[i] = new Cluster();
            }
            if (clusters[i].bubbles == null) {
                clusters[i].bubbles = new Actor2[190];
            }
            GameScreens.clearSlot(i, true);
        }
        bubbleCount = 0;
        clusterCount = 0;
        for (int i = 0; i < 256; i++) eventCounts[i] = 0;
        // Effects, cluster bodies and HUD actors of the level before.
        Actor.clearList(1);
        Actor.clearList(5);
        Actor.clearList(6);
        if (bossActors == null) {
            bossActors = new Actor[3];
            bossAge = new int[3];
            bossRef = new Actor2[3];
            bossHome = new int[3];
            bossKind = new int[3];
            bossHits = new int[3];
            bossSlot = new int[3];
        }
        for (int i = 0; i < 3; i++) {
            bossActors[i] = null;
            bossRef[i] = null;
        }
        if (clusterSprite == null) clusterSprite = sprites[25];
        if (scoreSprite == null) scoreSprite = sprites[55];
        if (timeSprite == null) timeSprite = sprites[55];
        if (levelSprite == null) levelSprite = sprites[55];
        if (bonusSprite == null) bonusSprite = sprites[55];
        // The field: walls 14..226 px, the shot leaves at (120, 270), a bubble centre below 236 loses.
        boardLeft = 5;
        boardTop = 5;
        Actor2.updateBounds();
        baseX = Display2.screenWidth >> 1;
        baseY = Display2.screenHeight - 12;
        // On a 240 x 320 screen: baseX 120, baseY 308, bottomLimit 236, lineY 245.
        bottomLimit = baseY - 72;
        lineY = bottomLimit + 9;
        exitLine = Display2.screenHeight;
        topLimit = 20;
        ceilingY = 30;
        floorY = 40 << 16;
        minTarget = 30 << 16;
        // With bottomLimit 236 these limits are 126, 176, 211 and 245 px, each in 16.16.
        limitFree = (bottomLimit - 110) << 16;
        limitWarm = (bottomLimit - 60) << 16;
        limitHot = (bottomLimit - 25) << 16;
        limitOverflow = (bottomLimit + 9) << 16;
        levelOver = false;
        levelWon = false;
        levelEnded = false;
        levelScore = 0;
        bestWave = 0;
        bonusCount = 0;
        bounceCount = 0;
        bombsUsed = 0;
        droppedCount = 0;
        roundsPlayed = 0;
        triggerCount = 0;
    }

    /** The cannon, the loaded and next bubbles and the ten aim dots. */
    static void resetBars() {
        Actor.free(cannonActor);
        Actor.free(loadedBubbleActor);
        Actor.free(nextBubbleActor);
        // Drawn by drawHud, so kept off the actor lists.
        cannonActor = Actor.createAnimActor(sprites[24], 0, baseX, baseY - 38, 0, 500, 20, -1);
        loadedBubbleActor = Actor.createAnimActor(sprites[24], 0, baseX, baseY - 38, 0, 500, 20, -1);
        nextBubbleActor = Actor.createAnimActor(sprites[24], 0, baseX + 27, baseY - 33, 0, 500, 20, -1);
        if (aimDots == null) {
            aimDots = new Actor[10];
        }
        for (int i = 0; i < 10; i++) {
            // Animation 64: a small aim dot of the frame set (the loaded colour) GameLogic gives it.
            aimDots[i] = Actor.createAnimActor(sprites[24], 0, 0, 0, 64, 400, 20, 1);
            Actor.setVisible(aimDots[i], false);
        }
        flashActor = null;
        buttonRegions = new int[0];
        buttonActors = new int[0];
        cannonState = 0;
        prevCannonState = 0;
        aimAngle = 0;
        prevAimAngle = 0;
        turnSpeed = 0;
        maxAngle = 219 << 16;
        frameCount = 52;
        speedScale = 400;
        reloadTimer = 0;
        flashTimer = 0;
        hideBar = false;
        autoFire = false;
        shotType = 0;
        useAimY = 0;
        shotCount = 0;
        shotsFired = 0;
        minDelay = 0;
        armedIdx = 0;
        aimDotColor = -1;
    }

    static void resetTimers() {
        idleTime = 0;
        timerC = 0;
        timerD = 0;
        eventsNow = eventsPrev = eventsSet = eventsCleared = eventsSticky = 0;
        if (timers == null) {
            timers = new int[4];
        }
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
    }

    /** Shots come from the colours on the board: no preset queue and no power-ups. */
    static void resetSpawns() {
        presetCount = 0;
        presetRepeats = 0;
        powerupChance = 0;
        powerupChanceBase = 0;
        powerupChanceStep = 0;
        colorUsage = 0;
        spawnTimer = 0;
    }

    static void resetEffects() {
        flightState = 0;
        for (int i = 0; i < 256; i++) eventCounts[i] = 0;
    }

    static void initHudValues() {
        shownScore = 0;
        thousandsSeparator = 0;
        hintBytes = new byte[0];
        titleText = "";
        detailText = "";
        dirtyFlags = 0xFFFFFF;
        repaintPending = true;
    }

    /** Status line: world-level, e.g. "1-3". */
    static void prepareStatus() {
        // level 13 gives "2-3".
        statusText = (level / 11 + 1) + "-" + (level % 11 + 1);
    }

    static void setPuzzleProgress(int value) {
        progress = value;
    }

    static void showBonus(int count) {
        bonusCount = count;
        dirtyFlags |= 128;
    }

    static void finishSetup() {
        Actor2.updateBounds();
        Actor2.gridDirty = true;
    }

    static void startRound() {
        cannonState = 0;
        levelOver = false;
        levelWon = false;
        paused = false;
    }

    // ---- HUD ----

    static boolean needsRepaint() {
        return repaintPending || forceRepaint;
    }

    /** The play field moves every frame, so its region is always redrawn. */
    static void refreshLayout() {
        dirtyFlags |= 24;
    }

    /** The cannon's aim, the loaded bubble on the cannon and the next one beside it. */
    static void drawHud() {
        Graphics g = Display2.graphics;
        int x = baseX;
        int y = baseY - 38;
        // A half turn (512) is added to the stored angle before drawing.
        int angle = (aimAngle >> 16) + 512;
        g.setColor(0xFFFFFF);
        // A 28 px line from the cannon's bubble: sin in 16.16 times 28, shifted back to px.
        g.drawLine(x, y, x + (sin(angle) * 28 >> 16), y + (sin(angle + 256) * 28 >> 16));
        if (Actor2.sprite != null) {
            Actor2.sprite.draw(g, loadedKind, Actor.getPosX(loadedBubbleActor), Actor.getPosY(loadedBubbleActor), 0, 0, 0);
            Actor2.sprite.draw(g, nextKind, Actor.getPosX(nextBubbleActor), Actor.getPosY(nextBubbleActor), 0, 0, 0);
        }
    }

    static void setFillColor(int color) {
        tintColor = color;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(tintColor & 0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    /** The screen whose run function gets phases 1 and 2; screen keeps the one before it while a new screen enters. */
    private static int current = -1;
    /** True while the exit screen (runExitScreen) stands over the current screen. */
    private static boolean exitShown;
    /** False until the level of world/stage is loaded for the play screen 17. */
    private static boolean levelLoaded;
    static boolean canQuit = true;
    static int screen = -1;
    static int nextScreen = -1;
    static Sprite[] sprites = new Sprite[64];
    static Sprite[] fonts = sprites;
    static int[][] levelResults = new int[11][11];
    static int[] slotStars = new int[8];
    static int[] worldEntry = new int[11];
    static int[] achievements = new int[16];

    BubbleBashCanvas(MIDlet midlet, Display display) {
        super(midlet, display);
        load();
        Actor.initPool();
        restoreGame();
        Input.setScreen(6);
    }

    /** One frame: a queued command, the current screen's update and paint, then the change of screen it asked for. */
    void frame() {
        idleTime += Display2.frameDelta;
        // A queued command changes the screen before this frame's update and paint.
        if (commandPending) {
            commandPending = false;
            Input.setScreen(pendingCommand);
        }
        // Update (phase 1) runs before paint (phase 2). A screen change asked for during them
        // happens only after both.
        runScreen(1);
        runScreen(2);
        // transition 1 goes through the loader only when a load was asked for (Input's map flight uses it too).
        if ((transition == 1 && (nextScreen == 4 || loadingSource != 0) || transition == 4) && nextScreen != screen) {
            int target = transition == 1 ? 4 : nextScreen;
            transition = 0;
            Input.setScreen(target);
        }
    }

    /** A phone interrupt: 4 pauses the current screen, 5 resumes it. */
    void interrupt(int phase) {
        runScreen(phase);
        repaint = true;
    }

    /** Leaves the current screen (phase 3) and enters the given one (phase 0). */
    static void changeScreen(int id) {
        // The old screen's phase 3 runs while current still names it. screen changes only after
        // the new screen's phase 0.
        runScreen(3);
        exitShown = false;
        current = id;
        runScreen(0);
        screen = id;
        repaint = true;
    }

    /** Runs one phase of the current screen, or of the exit screen standing over it. */
    static void runScreen(int phase) {
        if (exitShown) {
            GameScreens.runExitScreen(phase);
            return;
        }
        switch (current) {
            case 4: runLoader(phase); break;
            case 6: GameScreens.runMainMenu(phase); break;
            case 9: runPathScreen(phase); break;
            case 10: GameScreens.runOptionsMenu(phase); break;
            case 13: GameScreens.runSettingsMenu(phase); break;
            case 14: GameScreens.runPauseMenu(phase); break;
            case 17: runGameScreen(phase); break;
            case 18: GameScreens.runCreditsScreen(phase); break;
            case 20: GameScreens.runLevelSelect(phase); break;
            case 22: GameScreens.runHelpScreen(phase); break;
            case 27: GameScreens.runUpgradeScreen(phase); break;
            case 28: GameScreens.runStoreScreen(phase); break;
            case 29: GameScreens.runScoreScreen(phase); break;
            case 31: GameScreens.runInfoScreen(phase); break;
            case 30: runGameHelp(phase); break;
            case 32: runRankingScreen(phase); break;
            default: break;
        }
    }

    /**
     * Screen 4: leaves the screen given by loadingSource, prepares load step loadingStep, then enters
     * loadingTarget; without a step or a target, loadingSource is the step and nextScreen the target.
     */
    static void runLoader(int phase) {
        if (phase == 0) {
            if (loadingTarget == 0) {
                loadingTarget = nextScreen;
            }
            if (loadingStep == 0) {
                loadingStep = loadingSource;
            }
            Input.setSelection(-1, -1, false);
        }
        if (phase == 1) {
            restoreGame();
            // Leaving a level (source 11) or starting one (step 2) empties the actor pool, and the
            // next play screen loads its level again.
            if (loadingSource == 11 || loadingStep == 2) {
                Actor.initPool();
                levelLoaded = false;
            }
            int target = loadingTarget;
            // All three are cleared, so the next load starts from loadingSource alone unless they
            // are set again.
            loadingSource = loadingStep = loadingTarget = 0;
            nextScreen = target;
            Input.setScreen(target);
        }
        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
    }


    /** Screen 17: play; the right soft key opens the in-game menu 13; a notice is drawn over the board. */
    static void runGameScreen(int phase) {
        if (phase == 0) {
            if (!levelLoaded) {
                levelOver = levelWon = false;
                screenState = 0;
                loadStoryLevel(world, stage);
                levelLoaded = true;
            }
            // The press that led here (from the path, or Resume in the pause menu) is not a shot.
            Display2.resetKeys();
            // Back from the pause menu 13, which clears mapReady: the whole screen, top strip
            // included, is drawn again over the menu's panel.
            if (!mapReady) {
                repaintPending = true;
            }
            mapReady = true;
        }
        if (phase == 1) {
            // Back is ignored while the results show (state 21).
            if (screenState != 21 && Display2.getPressedKey() == 19) {
                transition = 4;
                nextScreen = 13;
                return;
            }
            // A notice shown during play (an achievement) counts down on its own.
            if (dialogType >= 0) {
                updateMenu(true);
            }
            playFrame();
        }
        if (phase == 2) {
            Input.drawGameScreen(false, false, 0);
            Input.drawSoftKeys();
            if (dialogType >= 0) {
                MathUtil.drawDialog(Display2.graphics);
            }
        }
    }

    /** The exit screen: with true it stands over the current screen, with false it is left again. */
    static void confirmExit(boolean show) {
        if (show) {
            // The screen below leaves (phase 3) before the exit screen enters, and its phase 0
            // runs again when the exit screen goes.
            runScreen(3);
            exitShown = true;
            runScreen(0);
        } else if (exitShown) {
            runScreen(3);
            exitShown = false;
            exitMode = false;
            runScreen(0);
        }
        repaint = true;
    }

    /** Quitting the game: the exit screen in its leave-the-game form. */
    static void confirmQuit() {
        exitMode = true;
        confirmExit(true);
    }

    /**
     * Clears by mask: 1 the progress (worlds, levels, results, stars and entries), 8 the level in play
     * so that it loads again, 64 the score of the round.
     */
    static void clearData(int mask) {
        if ((mask & 1) != 0) {
            unlockedWorld = 0;
            unlockedTile = 1;
            // levelRecords is cleared with levelResults and has the same 11 x 11 shape.
            for (int i = 0; i < levelResults.length; i++) {
                for (int j = 0; j < levelResults[i].length; j++) {
                    levelResults[i][j] = -1;
                    levelRecords[i][j] = -1;
                }
                worldEntry[i] = 0;
            }
            for (int i = 0; i < slotStars.length; i++) {
                slotStars[i] = -1;
            }
            save();
        }
        if ((mask & 8) != 0) {
            levelLoaded = false;
        }
        if ((mask & 64) != 0) {
            roundScore = 0;
        }
    }

    /** The furthest world reached; unlockedTile is the furthest open tile in it (1 to 11). */
    private static int unlockedWorld;
    /** Best score of each level, -1 where none. */
    private static int[][] levelRecords = new int[11][11];
    /** Set by unlockAll: every menu item and level is open. */
    private static boolean allUnlocked;

    static int getUnlockedWorld() {
        return unlockedWorld;
    }

    static void unlockAll(int value) {
        // Only allUnlocked follows value. Even unlockAll(0) opens every world up to 7 at tile 11
        // and saves.
        allUnlocked = value != 0;
        unlockedWorld = 7;
        unlockedTile = 11;
        save();
    }


    /** Writes the options, progress, records, achievements and statistics to the record store. */
    static void save() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            // load reads these fields in exactly this order and count: five booleans, 19 ints,
            // then each world's results and records in turn, then stars, entries and achievements.
            // Changing one side alone breaks every field after it.
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(allUnlocked);
            // Only whether cheatStep is -2 is kept, as a boolean.
            out.writeBoolean(cheatStep == -2);
            int[] values = { unlockedWorld, unlockedTile, character, side, resetCount, totalScore, gamesPlayed, gamesWon,
                    bestCombo, bestChain, bestScore, coinsEarned, levelsCleared, opponentsConvinced, charmLevel,
                    poppedTotal, droppedTotal, playSeconds, firstDay };
            writeInts(out, values);
            // Results and records are written interleaved per world, not as two blocks.
            for (int i = 0; i < levelResults.length; i++) {
                writeInts(out, levelResults[i]);
                writeInts(out, levelRecords[i]);
            }
            writeInts(out, slotStars);
            writeInts(out, worldEntry);
            writeInts(out, achievements);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GloftBUB2", true);
            // The first record added to a new store gets id 1, which setRecord and getRecord use
            // from then on.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeInts(java.io.DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(java.io.DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    /** Reads what save wrote; without a saved record the options are on and no level has a result. */
    static void load() {
        // The defaults come first. When a read fails part-way, the fields read before the failure
        // keep their stored values and the rest keep these defaults.
        firstDay = today();
        soundOn = soundActive = musicOn = vibrationOn = true;
        unlockedTile = 1;
        clearData(8);
        for (int i = 0; i < levelResults.length; i++) {
            for (int j = 0; j < levelResults[i].length; j++) {
                levelResults[i][j] = levelRecords[i][j] = -1;
            }
        }
        for (int i = 0; i < slotStars.length; i++) {
            slotStars[i] = -1;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("GloftBUB2", true);
            if (store.getNumRecords() > 0) {
                // Only record 1 is read.
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                soundOn = soundActive = in.readBoolean();
                musicOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                allUnlocked = in.readBoolean();
                if (in.readBoolean()) {
                    cheatStep = -2;
                }
                int[] values = new int[19];
                readInts(in, values);
                unlockedWorld = values[0];
                unlockedTile = values[1];
                character = values[2];
                side = values[3];
                resetCount = values[4];
                totalScore = values[5];
                gamesPlayed = values[6];
                gamesWon = values[7];
                bestCombo = values[8];
                bestChain = values[9];
                bestScore = values[10];
                coinsEarned = values[11];
                levelsCleared = values[12];
                opponentsConvinced = values[13];
                charmLevel = values[14];
                poppedTotal = values[15];
                droppedTotal = values[16];
                playSeconds = values[17];
                firstDay = values[18];
                for (int i = 0; i < levelResults.length; i++) {
                    readInts(in, levelResults[i]);
                    readInts(in, levelRecords[i]);
                }
                readInts(in, slotStars);
                readInts(in, worldEntry);
                readInts(in, achievements);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    static int activeMarker;
    static int aiAngle;
    static int aiBestCol;
    static int aiBestRow;
    static int aiCluster;
    static int aiCol;
    static int aiDestCol;
    static int aiDestRow;
    static int aimY;
    static int aiProgress;
    static int aiRadius;
    static int aiReturnState;
    static int aiRow;
    static int aiShotDir;
    static int aiState;
    static int aiStep;
    static int aiTargetCol;
    static int aiTargetRow;
    static int aiTimer;
    static int aimAngle;
    static int angleWithOffset;
    static int animTick;
    static int armedIdx;
    static int arrivalDelay;
    static int autoContinue;
    static boolean autoFire;
    static boolean autoStep;
    static Actor loadedBubbleActor;
    static Actor nextBubbleActor;
    static int baseX;
    static int baseY;
    static int bestChain;
    static int bestCombo;
    static int bestScore;
    static int bestWave;
    static boolean boardChanged;
    static int boardLeft;
    static int boardTop;
    static int bombsUsed;
    static Actor bonusActor;
    static int bonusCount;
    static int bonusHits;
    static int bonusMeter;
    static int bonusRate;
    static Sprite bonusSprite;
    static Actor[] bossActors;
    static int[] bossAge;
    static int[] bossHits;
    static int[] bossHome;
    static int[] bossKind;
    static int bossMode;
    static Actor2[] bossRef;
    static int[] bossSlot;
    static int bottomLimit;
    static int bounceCount;
    static Actor[] aimDots;
    static int bubbleCount;
    static Graphics bufferGraphics;
    /** The screen's background picture (map, level, results page); bufferGraphics draws into it. */
    static Image bufferImage;
    static int bunchColorMask;
    static int[][] bunchColors;
    static byte[][] bunchCols;
    static int bunchCount;
    static int[][] bunchFlags;
    static byte[][] bunchRows;
    static int[] bunchSizes;
    static int bunchSpacing;
    static int[] bunchX;
    static int busyCount;
    static int[] buttonActors;
    static int[] buttonRegions;
    static Actor cannonActor;
    static boolean cannonReady;
    static Actor[] cargoActors;
    static int ceilingY;
    static int[][] cellFlags;
    static int[][] cellKinds;
    static int[][] cellX;
    static int[][] cellY;
    static int chainHits;
    static int character;
    static int charmLevel;
    static int cheatStep;
    static int chosenWorld;
    static int clearCount;
    static int clusterCount;
    static int clusterFrame;
    static Sprite clusterSprite;
    static int coinsEarned;
    static int[] colorCounts;
    static int aimDotColor;
    static int colorMode;
    static int colorUsage;
    static Actor comboActor;
    static int comboHits;
    static int comboTimer;
    static boolean commandPending;
    static int conveyorHalfWidth;
    static int conveyorSpeed;
    static int currentLevel;
    static int currentNode;
    static int rightSoftKey;
    static int currentTile;
    static int currentWorld;
    static Actor cursorActor;
    static Animator cursorAnimator;
    static boolean cursorBlink;
    static int deltaX;
    static int deltaY;
    static int depthHi;
    static int depthLimit;
    static int depthLo;
    static int destX;
    static int destY;
    static String detailText;
    static int dialogChoice;
    static boolean dialogDone;
    static int dialogHeight;
    static int dialogId;
    static int dialogScroll;
    static String dialogText;
    static int dialogTime;
    static int difficulty;
    static boolean dirty;
    static int dirtyFlags;
    static int divisor;
    static int dropCount;
    static int droppedCount;
    static int elapsedMs;
    static int elapsedTicks;
    static boolean endFlag;
    static int entryTrail;
    static int errorDiag;
    static int errorStraight;
    static boolean[] eventActive;
    static byte[] eventArgs;
    static int[][] eventRects;
    static int eventsCleared;
    static boolean eventsDone;
    static int eventsNow;
    static int eventsPrev;
    static int eventsSet;
    static int eventsSticky;
    static byte[] eventTypes;
    static byte[] eventValues;
    static int exitLine;
    static boolean exitMode;
    /** The walker's leaving state on the path (0, 1, 2); Display2.exitState -1 ends the program. */
    static int exitState;
    static int exitTimer;
    static int exitTrail;
    static int extraCount;
    static int firstVisibleItem;
    static boolean flagHard;
    static Actor flashActor;
    static int flashTimer;
    static int flightState;
    static int floorY;
    static Actor[] flyerActors;
    static int[] flyerCargo;
    static int flyerCount;
    static boolean[] flyerEscaping;
    static int[] flyerPath;
    static int[] flyerQueue;
    static int flyerQueueLength;
    static int flyerQueuePos;
    static boolean[] flyerRight;
    static int flyersActive;
    static int[] flyerSegment;
    static int flyersLaunched;
    static int[] flyerStep;
    static int[] flyerX;
    static int[] flyerY;
    static boolean flying;
    static int frameCount;
    static Sprite frameSprite;
    static int frameSpriteX;
    static int frameSpriteY;
    static boolean freshStart;
    static int gameMode;
    static boolean gameOver;
    static int gamesPlayed;
    static int gamesWon;
    static int gameType;
    static Actor goalBanner;
    static Animator gridBackground;
    static Animator[] gridCells;
    static int gridCol;
    static int gridColOffset;
    static int gridCols;
    static Animator gridCursor;
    static int[][] gridLayout;
    static int gridRow;
    static int gridRowOffset;
    static int gridRows;
    static int gridScroll;
    static int useAimY;
    static boolean hideBar;
    static byte[] hintBytes;
    static int hintMs;
    static int hudScroll;
    static int hudY;
    static int iconBase;
    static int idleMs;
    static long idleTime;
    static String[] imageNames;
    static int inputMode;
    static int introMode;
    static Animator[] itemAnims;
    static int itemCount;
    static int[] itemOffsets;
    static int[] itemY;
    static boolean keepScroll;
    static int shownScore;
    static int thousandsSeparator;
    static int lastNode;
    static int lastVisibleItem;
    static int layoutId;
    static Object[] leftIcons;
    static int level;
    static Actor levelActor;
    static int levelBubbles;
    static int levelCount;
    static boolean levelEnded;
    static int levelIdx;
    static int levelNameId;
    static boolean levelOver;
    static int levelsCleared;
    static int levelScore;
    static Sprite levelSprite;
    static boolean levelWon;
    static int lifeCount;
    static int lifeLimit;
    static int limitFree;
    static int limitHot;
    static int limitOverflow;
    static int limitWarm;
    static int lineCount;
    static int lineError;
    static int lineOffsets;
    static int lineY;
    static int listCount;
    static int listCursor;
    static int[] listFrames;
    static Animator listIcon;
    static int[] listItems;
    static Animator listPreview;
    static int listType;
    static int loadingSource;
    static int loadingStep;
    static int loadingTarget;
    static int loadMode;
    static Animator mapAnim;
    static boolean mapReady;
    static int mapScrollX;
    static int mapState;
    static int markerMode;
    static int maxAngle;
    static Animator[] menuCells;
    static int menuColumn;
    static int menuCursor;
    static int menuExit;
    static int menuIndex;
    static int[] menuItems;
    static int menuRow;
    static int metalFrames;
    static int minDelay;
    static int minTarget;
    static int missCount;
    static int cannonState;
    static Actor modeBanner;
    static int moveDir;
    static int movesLeft;
    static int moveState;
    static int movesTotal;
    static int offsetBase;
    static int opponentsConvinced;
    static int pageSize;
    static int pageStart;
    static int particleCount;
    static Animator[] particles;
    static int particlesShown;
    static int particleTimer;
    static int pathCount;
    static int[] pathDelays;
    static byte[] pathDirs;
    static int[][] pathDurations;
    static int pathLen;
    static int pathLength;
    static int[] pathLengths;
    static byte[][] pathNodes;
    static int pathOffset;
    static int[] pathOrder;
    static int pathPointCount;
    static int[] pathPoints;
    static int[] pathPointX;
    static int[] pathPointY;
    static int pathSpeed;
    static int pathStep;
    static int pathTime;
    static int[] pathTimes;
    static int pathX0;
    static int pathY0;
    static int[] patternBuf;
    static int pausedMs;
    static int pendingCharacter;
    static int pendingCommand;
    static int pendingSide;
    static int phaseY;
    static int[] pickTable;
    static Animator playerMarker;
    static Sprite playerSprite;
    static int playerSpriteX;
    static int playerSpriteY;
    static int playerState;
    static boolean playIntro;
    static int[] pointBuffer = new int[8];
    static int popCount;
    static boolean popupShown;
    static int powerupChance;
    static int powerupChanceBase;
    static int powerupChanceStep;
    static int[] powerupColors;
    static int[] powerupMasks;
    static int[] powerupWeights;
    static int[] presetColors;
    static int presetCount;
    static int presetLength;
    static int presetRepeats;
    static int prevAimAngle;
    static int previewBase;
    static int previousWorld;
    static int prevCannonState;
    static int leftSoftKey;
    static int progress;
    static Animator projectile;
    static int projectileDx;
    static int projectileDy;
    static int projectileStep;
    static int projectileSteps;
    static int promoState;
    static int puzzleCounter;
    static int rangeEnd;
    static int rangeStart;
    static boolean redrawPending;
    static int reloadTimer;
    static boolean repaint;
    static int repaintMode;
    static boolean repaintPending;
    static int resetCount;
    static Actor resultActor;
    static int resultAnimFrame;
    static int resultDelay;
    static String[] resultLabels;
    static int[] resultRows;
    static boolean resultSkip;
    static int resultType;
    static String[] resultValues;
    static int returnCommand;
    static int returnScreen;
    static Object[] rightIcons;
    static Sprite rivalSprite;
    static int rivalSpriteX;
    static int rivalSpriteY;
    static int roundScore;
    static int roundsPlayed;
    static boolean routeDone;
    static int routeIndex;
    static int routeLength;
    static int[] routePoints;
    static int routeSpeed;
    static int routeStart;
    static int routeTimer;
    static int[] routeTimes;
    static boolean rowAdded;
    static int rowCount;
    static int[] rowCounts;
    static int[] rowIndex;
    /** Kind of each grid row: 1 playable. No row of the 30-level grid is held back. */
    static int[] rowKinds = { 1, 1, 1, 1, 1, 1 };
    static int[] rowPowerupBase;
    static int rowPowerupChance;
    static int[] rowPowerupMax;
    static int[] rowPowerupStep;
    static int[] rowY;
    static int savedLoadedKind;
    static int savedNextKind;
    static Actor scoreActor;
    static Actor scoreBanner;
    static Sprite scoreSprite;
    static int scoreTimer;
    static int screenMode;
    static int screenState;
    static int scrollDelay;
    static int scrollLine;
    static int scrollSpeed;
    static int scrollX;
    static int scrollY;
    static int selectedItem;
    static int selectedWorld;
    static boolean selectionArmed;
    static int separatorY;
    static int shakeTime;
    static Animator shipAnim;
    static int shipX;
    static int shipY;
    static int shotCount;
    static int shotsFired;
    static int shotType;
    static int shownMoves;
    static int shownStars;
    static int side;
    static boolean skipClear;
    static boolean skipFlight;
    static int loadedKind;
    static Animator slotAnimator;
    static int nextKind;
    static int spawnDelayMax;
    static int spawnDelayMin;
    static int spawnTimer;
    static int specialHits;
    static int specialMax;
    static int specialMin;
    static int speedScale;
    static int stage;
    static int stageId;
    static String statusText;
    static boolean steep;
    static int stepSize;
    static int streakCount;
    static int subMenu;
    static Actor[] targetAnims;
    static boolean[] targetBonus;
    static int targetCount;
    static boolean[] targetHit;
    static int targetHits;
    static int[] targetKinds;
    static int targetsLeft;
    static Sprite targetSprite;
    static int targetSpriteX;
    static int targetSpriteY;
    static int targetStars;
    static int targetTile;
    static int targetTotal;
    static int targetX;
    static int[] targetXs;
    static int targetY;
    static int[] targetYs;
    static String text;
    static int textHeight;
    static int textPad;
    static Actor tileActor;
    static Animator[] tileAnims;
    static Sprite tileSprite;
    static Actor timeActor;
    static int timeFrame;
    static int timerC;
    static int timerD;
    static int[] timers;
    static Sprite timeSprite;
    static int tintColor;
    static int titleId;
    static String titleText;
    static int topLimit;
    static int topRowY;
    static int totalBubbles;
    static int totalScore;
    static int touchX;
    static int touchY;
    static int transition;
    static long transitionTime;
    static int[] trigAction;
    static int[] trigFlags;
    static int triggerCount;
    static int[] triggerOrder;
    static int[] trigMustFalse;
    static int[] trigMustTrue;
    static int[] trigOff;
    static int[] trigOn;
    static boolean turnDone;
    static int turnSpeed;
    static int unlockedTile;
    static Animator walker;
    static int walkerX;
    static int walkerY;
    static int world;
    static String wrappedText;
    /** The tracker in list 6 that already follows the same cell as tracker, or null. */
    static Actor findDuplicate(Actor tracker) {
        for (Actor a = Actor.activeLists[6]; a != null; a = a.next) {
            // The match is on position alone. tracker itself is skipped.
            if (a != tracker && a.posX == tracker.posX && a.posY == tracker.posY) {
                return a;
            }
        }
        return null;
    }
    static void freeMemory() {
        System.gc();
    }
    static boolean isLeftHeld() {
        return Display2.isKeyDown(3) || Display2.isKeyDown(10);
    }
    static boolean isRightHeld() {
        return Display2.isKeyDown(4) || Display2.isKeyDown(12);
    }
    /** Builds every sprite that is not there yet; fonts shares the array, so fonts[2] is the small font. */
    static void loadMenuAssets() {
        for (int i = 0; i < sprites.length; i++) {
            // Only missing sprites are built, so calling this again costs nothing for those
            // already there.
            if (sprites[i] == null) {
                sprites[i] = new Sprite(i);
            }
        }
    }
    /** Frees the background layer actors of the level before (lists 3 and 4), which loadLevelGraphics bakes. */
    static void releaseLevel() {
        Actor.clearList(3);
        Actor.clearList(4);
    }
    /** Lets the player, rival, target and frame images go, so that initScreenImages picks them again by side. */
    static void releaseSprites() {
        playerSprite = rivalSprite = targetSprite = frameSprite = null;
    }
    /** Builds again what the promotion pages let go: the sprites and the background picture. */
    static void restoreGame() {
        loadMenuAssets();
        if (bufferImage == null) {
            bufferImage = Image.createImage(Display2.screenWidth, Display2.screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }
    /** Layout kind 24 (Input.updateState) has no screen among the layouts: nothing to update. */
    static void updateItemBox() {
    }
    /** Line-drawing steps of the map's flight (Input). */
    static int stepX;
    static int stepY;
    /** Milliseconds left before the results open once the level has ended. */
    private static int endTimer;


    /** Totals over all levels played: bubbles popped and dropped, seconds played; the day of the first start. */
    private static int poppedTotal;
    private static int droppedTotal;
    private static int playSeconds;
    private static int firstDay;

    private static int today() {
        // Whole days since 1970 in UTC; getDaysPassed subtracts two of these.
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    static int getPoppedTotal() {
        return poppedTotal;
    }

    static int getDroppedTotal() {
        return droppedTotal;
    }

    /** Minutes played. */
    static int getTimeScore() {
        // Whole minutes; 119 seconds count as 1.
        return playSeconds / 60;
    }

    static int getDaysPassed() {
        return today() - firstDay;
    }

    /** No opponent in these levels keeps a score of its own. */
    static int getOpponentScore() {
        return 0;
    }

    /** The records: the game's own statistics (Input.getStat) on screen 32. */
    static void openRanking() {
        transition = 4;
        nextScreen = 32;
    }

    /** Layout 17 is the two-page list (Input.updateState kind 19); its labels are texts 560 to 574. */
    static void runRankingScreen(int phase) {
        if (phase == 0) {
            layoutId = 17;
            titleId = 532;
            listCount = 15;
            menuCursor = 0;
            rangeStart = 0;
            rangeEnd = 13;
            refreshList();
            Input.setSelection(2, -1, true);
        }
        if (phase == 1) {
            if (Display2.getPressedKey() == 19) {
                transition = 4;
                nextScreen = 6;
                playSound(13);
                return;
            }
            Input.updateState();
        }
        if (phase == 2 && isDirty()) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            GameScreens.drawMainScreen();
            repaint = false;
        }
    }

    /** Fills the visible rows of the records list from rangeStart to rangeEnd: label on the left, value on the right. */
    static void refreshList() {
        // Rows shown are rangeEnd - rangeStart (13), fewer than listCount (15).
        int rows = rangeEnd - rangeStart;
        leftIcons = new Object[rows];
        rightIcons = new Object[rows];
        itemY = new int[rows];
        for (int i = 0; i < rows; i++) {
            leftIcons[i] = new Integer(560 + rangeStart + i);
            rightIcons[i] = String.valueOf(Input.getStat(rangeStart + i));
            // The rows are 16 px apart from y 78. Row 12 sits at 270.
            itemY[i] = 78 + 16 * i;
        }
        firstVisibleItem = 0;
        lastVisibleItem = rows;
        repaint = true;
    }

    // ---- level modes: the trailer of /lv, the AI cursor, bosses, flyers, conveyor, endless rows, board, path, bombs ----

    /**
     * Loads level stageNo of world worldNo from the pack /lv (chunk worldNo * 11 + stageNo): Actor2.loadLevel's
     * layout, then an optional trailer (absent: screenMode 0, gameMode 1, nothing more):
     * u8 screenMode, u8 gameMode, u8 bossMode, u16 sections; then each section whose bit is set, in bit order:
     * 1 targets: u8 count, count x { s16 x px, s16 y px, s8 kind released when hit (-1 none), u8 bonus };
     * 2 triggers: u8 n, n x s32 thresholds[i], then GameLogic.loadTriggers' data;
     * 4 path: GameLogic.loadLevel's data (the layout then holds no cluster);
     * 8 flyers: GameScreens.readPathData's data;
     * 16 conveyor: GameScreens.readEndlessData's data (spawn delays in 1/10 s), u8 specialMin, u8 specialMax, u8 bunches to clear;
     * 32 endless rows: u8 colours, u8 colorMode, u8 rows to survive, s16 ms between rows, u8 row powerup step %;
     * 64 AI cursor: s8 cluster, s8 col, s8 row (its first bubble), s16 ms between its bubbles, s16 ms between boss shots (0 none);
     * 128 board: u8 count, count x { s16 x, s16 y, s16 w, s16 h px, u8 kind (0 wall, 1 bonus cell) };
     * 256 power-ups: u8 chance step %, u8 count, count x { u8 kind, u8 weight };
     * 512 falling bombs: s16 ms between bombs.
     * A level of several waves (gameMode 1) comes back here through MathUtil.nextLevel once a wave is cleared:
     * then only the next wave's bubbles are laid out. Then the board starts: cannon, HUD and the first two bubbles.
     */
    static void loadStoryLevel(int worldNo, int stageNo) {
        int lv = worldNo * 11 + stageNo;
        // A wave follows only when the same level is still running, stands between its first and
        // last wave, and has an empty board. Everything else loads the level from scratch.
        boolean nextWave = lv == level && clusters != null && currentLevel > 0 && currentLevel < levelCount && !levelOver
                && countActiveOwners(false) == 0;
        Display2.openResource("/lv");
        byte[] data = Display2.readChunk(lv);
        Display2.closeResource();
        if (nextWave) {
            // The next wave lays out only its bubbles and returns before the trailer, so every
            // mode setting of the level stays as it was.
            readPos = 0;
            Actor2.loadLevel(data);
            Actor2.gridDirty = true;
            return;
        }
        for (int i = 0; i < hasRopeCluster.length; i++) hasRopeCluster[i] = false;
        for (int i = 0; i < markerReached.length; i++) markerReached[i] = true;
        readPos = 0;
        Actor2.scanLevelFlags(data);
        int end = readPos;
        // The trailer needs at least 5 bytes after the layout: three mode bytes and the u16 of
        // sections.
        boolean trailer = end + 5 <= data.length;
        screenMode = trailer ? data[end] & 255 : 0;
        gameMode = trailer ? data[end + 1] & 255 : 1;
        bossMode = trailer ? data[end + 2] & 255 : 0;
        gameType = 0;
        // The cannon's idle clock (GameLogic.updateCannon) only runs with stageId 9.
        stageId = 9;
        level = levelIdx = lv;
        currentLevel = 0;
        levelCount = 0;
        targetCount = targetsLeft = targetTotal = 0;
        movesLeft = movesTotal = 0;
        flyersActive = bunchCount = flyerCount = 0;
        pathOn = false;
        cursorActor = null;
        conveyorGoal = bunchesCleared = rowGoal = rowPeriod = bossPeriod = bombPeriod = 0;
        boardRects = new int[0];
        // A fresh array each level, because section 2 overwrites only its first n entries.
        thresholds = new int[] { 1, 1 << 30, 1 << 30, 0, 0 };
        // The background layers of pack /29 are baked before resetGame puts the HUD actors on list 3;
        // the separator goes where initBoard puts the line (baseY - 72 + 9).
        separatorY = Display2.screenHeight - 75;
        GameScreens.loadLevelGraphics(false);
        Actor2.init();
        Input.resetGame();
        // scanLevelFlags moved readPos to the end of the layout, so it goes back to 0 for the real
        // load.
        readPos = 0;
        Actor2.loadLevel(data);
        int sections = 0;
        if (trailer) {
            // This skips the three mode bytes read above by index; the sections word follows them.
            readPos = end + 3;
            sections = readShort(data) & 0xFFFF;
        }
        // The sections are read one after another from the same readPos, in bit order. These
        // blocks must stay in that order, or every later section is read from the wrong bytes.
        if ((sections & 1) != 0) {
            loadTargets(data);
        }
        if ((sections & 2) != 0) {
            // n must be at most 5, the length of thresholds. n = 0 reads nothing.
            for (int last = readUnsignedByte(data) - 1, j = 0; j <= last; j++) thresholds[j] = readInt(data);
            trigAction = new int[64];
            trigFlags = new int[64];
            trigMustTrue = new int[64];
            trigMustFalse = new int[64];
            trigOn = new int[64];
            trigOff = new int[64];
            triggerOrder = new int[64];
            GameLogic.loadTriggers(data);
        }
        if ((sections & 4) != 0) {
            GameLogic.loadLevel(data);
            pathOn = true;
        }
        if ((sections & 8) != 0) {
            loadFlyers(data);
        }
        if ((sections & 16) != 0) {
            loadConveyor(data);
        }
        if ((sections & 32) != 0) {
            int colours = readUnsignedByte(data);
            colorMode = readUnsignedByte(data);
            rowGoal = readUnsignedByte(data);
            rowPeriod = readShort(data);
            difficulty = rowCount = rowTimer = rowPowerupChance = 0;
            rowPowerupStep = new int[] { readUnsignedByte(data) };
            rowPowerupBase = new int[] { 0 };
            rowPowerupMax = new int[] { 2 };
            colorCounts = new int[] { colours };
            // pickTable is sized so that index lv exists. Only that entry is set.
            pickTable = new int[lv + 1];
            pickTable[lv] = colours;
            patternBuf = new int[11];
            topRowY = clusters[0].posY;
        }
        if ((sections & 64) != 0) {
            startAi(data);
        }
        if ((sections & 128) != 0) {
            boardRects = new int[readUnsignedByte(data) * 5];
            for (int i = 0; i < boardRects.length; i++) {
                // Each element is four s16 values then a u8 kind. Only kind 1 adds to bonusCount.
                boardRects[i] = i % 5 == 4 ? readUnsignedByte(data) : readShort(data);
                if (i % 5 == 4 && boardRects[i] == 1) bonusCount++;
            }
            showBonus(bonusCount);
        }
        if ((sections & 256) != 0) {
            powerupChanceStep = readUnsignedByte(data);
            int n = readUnsignedByte(data);
            powerupColors = new int[23];
            powerupWeights = new int[22];
            // n colours give a mask of n low bits: 3 gives 0b111. n must fit the arrays (at most
            // 22 weights).
            powerupMasks = new int[] { (1 << n) - 1 };
            for (int i = 0; i < n; i++) {
                powerupColors[i] = readUnsignedByte(data);
                powerupWeights[i] = readUnsignedByte(data);
            }
        }
        if ((sections & 512) != 0) {
            bombPeriod = readShort(data);
        }
        bombTimer = bossTimer = aiClock = 0;
        lastShots = 0;
        outOfMoves = false;
        Actor2.gridDirty = true;
        // The first two bubbles are picked last, after the power-up and colour data of every
        // section is in place.
        setLoadedKind(GameScreens.pickPowerupType());
        setNextKind(GameScreens.pickPowerupType());
        dirtyFlags = 0xFFFFFF;
        repaintPending = true;
    }

    /** The flyers of a level, read by GameScreens.readPathData at readPos; each carries its cargo bubble on its path. */
    private static void loadFlyers(byte[] data) {
        pathPointX = new int[32];
        pathPointY = new int[32];
        pathLengths = new int[8];
        pathNodes = new byte[8][32];
        pathDurations = new int[8][32];
        flyerQueue = new int[64];
        flyerPath = new int[4];
        flyerCargo = new int[4];
        flyerSegment = new int[4];
        flyerStep = new int[4];
        flyerX = new int[4];
        flyerY = new int[4];
        flyerEscaping = new boolean[4];
        flyerRight = new boolean[4];
        flyerActors = new Actor[4];
        cargoActors = new Actor[4];
        GameScreens.readPathData(data);
        for (int i = 0; i < flyerCount; i++) {
            flyerActors[i] = Actor.createAnimActor(sprites[26], 0, -40, -40, 0, 300, 20, 1);
            cargoActors[i] = Actor.createAnimActor(sprites[24], 0, -40, -40, 0, 300, 20, 1);
        }
        flyersActive = 1;
        flyersLaunched = flyersHit = 0;
    }

    /** The conveyor: GameScreens.readEndlessData at readPos, then the specials and the goal; every bunch starts on it. */
    private static void loadConveyor(byte[] data) {
        bunchSizes = new int[10];
        bunchCols = new byte[10][16];
        bunchRows = new byte[10][16];
        bunchColors = new int[10][16];
        bunchFlags = new int[10][16];
        bunchX = new int[10];
        rowY = new int[10];
        GameScreens.readEndlessData(data);
        // The conveyor's delays are stored in tenths of a second: 15 becomes 1500 ms.
        spawnDelayMin *= 100;
        spawnDelayMax *= 100;
        specialMin = readUnsignedByte(data);
        specialMax = readUnsignedByte(data);
        conveyorGoal = readUnsignedByte(data);
        for (int i = 0; i < bunchCount; i++) {
            GameScreens.spawnBossBunches(i, i, bunchX[i], rowY[i], 0, 39);
            bunchLive[i] = true;
        }
    }

    /** The AI cursor starts on a bubble of its cluster; GameScreens.updateAiCursor drives it from state 0. */
    private static void startAi(byte[] data) {
        aiCluster = readByte(data);
        aiCol = aiTargetCol = aiBestCol = readByte(data);
        aiRow = aiTargetRow = aiBestRow = readByte(data);
        aiPeriod = readShort(data);
        bossPeriod = readShort(data);
        gridLayout = new int[13][13];
        gridColOffset = gridRowOffset = 6;
        aiState = aiStep = aiTimer = aiProgress = 0;
        cursorBlink = false;
        Actor2 b = bubbleAt(aiCluster, aiCol, aiRow);
        cursorActor = Actor.createAnimActor(sprites[56], 0, b.screenX, b.screenY, 0, 300, 20, 1);
    }

    /**
     * One frame of play, in the order the data flows: triggers, cannon, the level's mode, bubbles, bosses, effects.
     * The win (event 50) or the loss (51) ends the level; the results follow after a short wait (type 4 after
     * targets, 2 after endless rows).
     */
    static void playFrame() {
        // In state 21 only the results run. Nothing of the board updates, and finishLevel runs
        // once, when Input.updateResults reports the page done.
        if (screenState == 21) {
            Actor.updateAll();
            if (Input.updateResults()) {
                Input.closeResultScreen();
                finishLevel();
            }
            return;
        }
        if (!levelOver) {
            // A loss posted in the same frame as the win beats it: a wheel released at 20 s empties the board too.
            boolean lost = isEventPending(51);
            if (lost || isEventPending(50)) {
                levelOver = levelEnded = true;
                levelWon = !lost;
                screenState = lost ? 7 : 6;
                // For 1500 ms after the end the board keeps running: pops and falls finish, and no
                // new win or loss is read.
                endTimer = 1500;
            }
        } else if ((endTimer -= Display2.frameDelta) <= 0) {
            // Results type 4 applies only in screen mode 4 with targets, type 2 for gameMode 2,
            // and 0 otherwise. The return skips the rest of this frame.
            Input.openResultScreen(screenMode == 4 && targetTotal > 0 ? 4 : gameMode == 2 ? 2 : 0);
            // The results page is drawn once into the background picture on a repaint request.
            repaintPending = true;
            screenState = 21;
            return;
        }
        timerC += Display2.frameDelta;
        timerD += Display2.frameDelta;
        GameLogic.runTriggers();
        GameLogic.updateCannon();
        updateMode();
        Actor2.update();
        for (int s = 0; s < 3; s++) {
            if (bossActors[s] != null && (bossRef[s] == null || bossRef[s].ownerIndex < 0)) {
                Actor.free(bossActors[s]);
                bossActors[s] = null;
            }
        }
        GameLogic.updateTimers();
        Actor2.drainEffects();
        Actor.updateAll();
        Actor.reorderList(1);
        if (!levelOver) {
            checkGoals();
        }
    }

    /** The canvas side of the level's mode, once a frame before the bubbles move. */
    private static void updateMode() {
        int dt = Display2.frameDelta;
        if (pathOn) {
            // The product binds before the shift. pathSpeed 1024 with dt 50 moves pathTime by 50.
            pathTime += pathSpeed * dt >> 10;
            GameLogic.layoutPath();
        }
        if (flyersActive != 0) {
            GameScreens.updateFlyers();
        }
        if (bunchCount > 0) {
            GameScreens.updateConveyor();
            // A bunch that rides off the right edge leaves the board (the bubble grid ends at the screen).
            for (int i = 0; i < bunchCount; i++) {
                Cluster k = clusters[i];
                // The addition binds before the shift, comparing the right edge of the bunch in px
                // with the screen width.
                if (k.bubbleCount > 0 && k.posX + k.extentRight >> 16 > Display2.screenWidth) {
                    // The last member is removed each pass. removeBubble lowers bubbleCount
                    // through takeOut, which ends the loop.
                    while (k.bubbleCount > 0) {
                        Actor2 b = k.bubbles[k.bubbleCount - 1];
                        removeBubble(b);
                        // Taken off unpopped: the player neither popped nor scored it.
                        b.flags |= 0x10000;
                    }
                    GameScreens.clearSlot(i, false);
                    bunchLive[i] = false;
                }
            }
        }
        if (rowPeriod > 0 && !levelOver && (rowTimer += dt) >= rowPeriod) {
            rowTimer = 0;
            addEndlessRow();
        }
        if (cursorActor != null) {
            aiClock += dt;
            GameScreens.updateAiCursor();
            if (bossPeriod > 0 && aiState != 1001 && (bossTimer += dt) >= bossPeriod) {
                bossTimer = 0;
                fireBossShot();
            }
        }
        if (bombPeriod > 0 && !levelOver && (bombTimer += dt) >= bombPeriod) {
            bombTimer = 0;
            dropBomb();
        }
        // A move is used once per rise of shotsFired. Several shots in one frame still use only
        // one move.
        if (movesTotal > 0 && shotsFired > lastShots) {
            lastShots = shotsFired;
            if (movesLeft > 1) {
                setMoves(movesLeft - 1);
            } else {
                // The last move is not counted down at once. checkGoals posts the loss only after
                // the shot has settled, so a final shot can still win.
                outOfMoves = true;
            }
        }
    }

    /**
     * The level's own end rules: a conveyor is won when its goal of bunches is cleared, endless rows when the goal of
     * rows is survived, the other modes without a wave rule (Actor2) or an AI when the board is empty; the last move
     * used up loses once the board is still.
     */
    private static void checkGoals() {
        for (int i = 0; i < bunchCount; i++) {
            boolean live = clusters[i].bubbleCount > 0;
            // A slot is counted as cleared only on the frame it turns from holding bubbles to
            // empty. A slot spawned again and cleared again counts again.
            if (bunchLive[i] && !live) {
                bunchesCleared++;
            }
            bunchLive[i] = live;
        }
        // Levels of several waves in screen modes 0 and 8 leave the empty-board win to Actor2.
        boolean waves = gameMode == 1 && (screenMode == 0 || screenMode == 8);
        // The goals are checked in order: the conveyor goal, then the row goal, then the empty
        // board. A level with a conveyor goal is never won by an empty board. Falling bombs (type
        // 15) do not keep the board from counting as empty.
        if (conveyorGoal > 0 ? bunchesCleared >= conveyorGoal
                : rowGoal > 0 ? rowCount >= rowGoal
                : !waves && cursorActor == null && screenMode != 4 && countActiveOwners(true) == 0) {
            postEvent(50);
        } else if (outOfMoves && cannonState == 0 && isReady()) {
            setMoves(0);
        }
    }

    /** Endless rows: the stack reaching the line loses; else a new row (GameScreens.insertTopRow) comes in from the top. */
    private static void addEndlessRow() {
        // clusters[0] is the stack of endless rows. On a 320 px high screen bottomLimit is 236, so
        // the level is lost once the lowest centre passes 220 px.
        if (clusters[0].posY + clusters[0].maxY >> 16 > bottomLimit - 16) {
            postEvent(51);
            return;
        }
        // fillPattern runs before insertTopRow, so the new row takes its colours from the pattern.
        if (colorMode != 0) {
            GameLogic.fillPattern();
        }
        GameScreens.insertTopRow();
        resetCluster(0);
    }

    /** A boss shot leaves the AI cursor for a bubble of its cluster and recolours it (GameLogic.updateTimers moves it on). */
    private static void fireBossShot() {
        Cluster k = clusters[aiCluster];
        for (int s = 0; s < 3 && k.bubbleCount > 0; s++) {
            if (bossActors[s] == null) {
                // Only one random member is tried. If that member cannot be used, no boss shot
                // fires this period, since bossTimer has already been reset.
                Actor2 b = k.bubbles[randomInt(k.bubbleCount)];
                if (!bossCanUse(b, s)) {
                    return;
                }
                int x = Actor.getPosX(cursorActor);
                int y = Actor.getPosY(cursorActor);
                bossRef[s] = b;
                // x goes in the high 16 bits and y in the low 16. The & 0xFFFF keeps a negative y
                // from spilling into x: (100, 50) packs to 6553650.
                bossHome[s] = x << 16 | y & 0xFFFF;
                bossAge[s] = 0;
                bossHits[s] = 0;
                bossKind[s] = fallbackPowerup();
                bossSlot[s] = randomInt(6);
                bossActors[s] = Actor.createAnimActor(sprites[48], 0, x, y, 0, 300, 20, 1);
                return;
            }
        }
    }

    /** A bubble a boss shot may stand on: a plain, enabled member of a cluster that no other boss shot holds. */
    private static boolean bossCanUse(Actor2 b, int slot) {
        if (b == null || b.ownerIndex < 0 || b.kind > 6 || b.isDisabled()) {
            return false;
        }
        for (int s = 0; s < 3; s++) {
            if (s != slot && bossActors[s] != null && bossRef[s] == b) {
                return false;
            }
        }
        return true;
    }

    /** Whether boss shot slot may hop on: its bubble has a usable neighbour, the one in direction dir or another. */
    static boolean canBossHop(int slot, int dir) {
        for (int d = 0; d < 6; d++) {
            // The side dir is tried first, then the others in rising order modulo 6. dir must not
            // be negative, and bossRef[slot] must be set.
            if (bossCanUse(bossRef[slot].neighbors[(dir + d) % 6], slot)) {
                return true;
            }
        }
        return false;
    }

    /** Boss shot slot hops to the neighbour in bossSlot (or the first usable one) and will paint it a new colour. */
    static void hopBossShot(int slot) {
        Actor2 from = bossRef[slot];
        Actor2 to = null;
        for (int d = 0; d < 6 && to == null; d++) {
            Actor2 n = from.neighbors[(bossSlot[slot] + d) % 6];
            if (bossCanUse(n, slot)) {
                to = n;
            }
        }
        if (to == null) {
            return;
        }
        // The new home is where the shot's actor stands now, so the hop starts from there and not
        // from the old home.
        bossHome[slot] = Actor.getPosX(bossActors[slot]) << 16 | Actor.getPosY(bossActors[slot]) & 0xFFFF;
        bossRef[slot] = to;
        bossAge[slot] = 0;
        bossKind[slot] = fallbackPowerup();
        bossSlot[slot] = randomInt(6);
    }

    /** A falling bomb (cluster type 15, a kind-7 bubble) drops above a random bubble of the board. */
    private static void dropBomb() {
        int c = allocateCluster();
        if (c < 0 || Actor2.actorCount == 0) {
            return;
        }
        // The pick is any actor of the pool. When it is not on the board (falling, or no cluster)
        // no bomb drops, and the slot found above stays free.
        Actor2 over = Actor2.actors[randomInt(Actor2.actorCount)];
        if (over.ownerIndex < 0) {
            return;
        }
        // setClusterPos comes before initCluster, which copies this position into the rest target
        // and base.
        setClusterPos(c, over.screenX << 16, topLimit << 16);
        initCluster(c, 15, -1, 0, 0, 0, 0);
        createBubble(7, c, 0, 0, 0);
        resetCluster(c);
    }

    /** The AI's next cell: a neighbour of its bubble one step nearer the bubble that holds the free cell it chose. */
    static void stepAiTarget() {
        Actor2 goal = GameLogic.findNearestNeighbour(aiCluster, aiBestCol, aiBestRow);
        Actor2 here = bubbleAt(aiCluster, aiCol, aiRow);
        aiTargetCol = aiCol;
        aiTargetRow = aiRow;
        if (goal == null || here == null) {
            return;
        }
        // Greedy: the cursor moves to the neighbour that most shortens the distance. With no
        // nearer neighbour in its own cluster it stays on its cell.
        int best = hexDistance(aiCol - goal.offsetX, aiRow - goal.offsetY);
        for (int d = 0; d < 6; d++) {
            Actor2 n = here.neighbors[d];
            if (n != null && n.ownerIndex == aiCluster && hexDistance(n.offsetX - goal.offsetX, n.offsetY - goal.offsetY) < best) {
                best = hexDistance(n.offsetX - goal.offsetX, n.offsetY - goal.offsetY);
                aiTargetCol = n.offsetX;
                aiTargetRow = n.offsetY;
            }
        }
    }

    /** Cells between two hex cells (col, row) apart. */
    private static int hexDistance(int dc, int dr) {
        // Hex distance in axial (col, row) offsets. The addition binds before the shift. (2, -1)
        // gives (2 + 1 + 1) >> 1 = 2, and (1, 1) gives 2.
        return Math.abs(dc) + Math.abs(dr) + Math.abs(dc + dr) >> 1;
    }

    /** The AI goes on while the level runs and the bubble it drops to is still there. */
    static boolean isAiRunning() {
        return !levelOver && bubbleAt(aiCluster, aiDestCol, aiDestRow) != null;
    }

    /**
     * Before the AI's shot: a fresh aim clock, and the side of its bubble facing its chosen cell (or any free side);
     * a bubble with no free side sends it one cell on toward that cell first.
     */
    static void resetAim() {
        aiTimer = 0;
        // Two passes: when the cell has no free side, stepAiTarget moves it one cell on and the
        // search runs once more. After two failures aiShotDir keeps its old value.
        for (int pass = 0; pass < 2; pass++) {
            Actor2 here = bubbleAt(aiCluster, aiTargetCol, aiTargetRow);
            int free = -1;
            for (int d = 0; d < 6 && here != null; d++) {
                // The first free side is taken, then replaced by the side that leads straight to
                // (aiBestCol, aiBestRow) if that side is free.
                if (here.neighbors[d] == null && (free < 0 || aiTargetCol + Actor2.dirOffsetX[d] == aiBestCol
                        && aiTargetRow + Actor2.dirOffsetY[d] == aiBestRow)) {
                    free = d;
                }
            }
            if (free >= 0) {
                aiShotDir = free;
                return;
            }
            stepAiTarget();
        }
    }

    /** The colour the AI adds at (col, row) of its cluster: a colour of the board, once per its period; -1 skips the shot. */
    static int pickColorAt(int col, int row) {
        // The clock limits the AI to one bubble per aiPeriod. An occupied cell gives -1 and does
        // not reset the clock.
        if (aiClock < aiPeriod || bubbleAt(aiCluster, col, row) != null) {
            return -1;
        }
        Actor2.computeScreenPos(aiCluster, col, row, true, true);
        if (Actor2.scratchX < Actor2.minX || Actor2.scratchX > Actor2.maxX || Actor2.scratchY >> 16 < topLimit) {
            return -1;
        }
        // The clock restarts only when a colour is handed out. A cell refused for its position
        // leaves the clock running.
        aiClock = 0;
        return fallbackPowerup();
    }

    /** The AI was beaten (state 1001): its bonus. */
    static void aiBeaten(int n) {
        addScore(1000, false);
        bossTimer = bossPeriod = 0;
    }

    /** Rules added by GameLogic.loadTriggers: the rule's fields at a new index, run in the order added. */
    static void addTrigger(int action, int flags, int mustTrue, int mustFalse, int on, int off) {
        // At most trigAction.length (64) rules. Further ones are dropped without notice.
        if (triggerCount >= trigAction.length) {
            return;
        }
        int i = triggerCount;
        trigAction[i] = action;
        trigFlags[i] = flags;
        trigMustTrue[i] = mustTrue;
        trigMustFalse[i] = mustFalse;
        trigOn[i] = on;
        trigOff[i] = off;
        triggerOrder[triggerCount++] = i;
    }

    /** A once-only rule fired: it leaves the run order, the later ones move up. */
    static void removeTrigger(int index) {
        // index is a position in triggerOrder. The rule's fields stay in the arrays; only its
        // place in the run order goes.
        for (int i = index + 1; i < triggerCount; i++) {
            triggerOrder[i - 1] = triggerOrder[i];
        }
        triggerCount--;
    }

    /** A shot's sub-step: a flyer it touches lets its cargo bubble fall and flies off. */
    static void trackShot(Actor2 shot) {
        for (int i = 0; i < flyerCount && flyersActive != 0; i++) {
            // A touch is closer than 14 px on both axes, a 28 px square around the flyer. An
            // escaping flyer, or one that has already lost its cargo, is not hit again.
            if (flyerPath[i] >= 0 && !flyerEscaping[i] && flyerCargo[i] >= 0
                    && Math.abs(shot.screenX - flyerX[i]) < 14 && Math.abs(shot.screenY - flyerY[i]) < 14) {
                Actor2 cargo = Actor2.obtainActor();
                if (cargo != null) {
                    cargo.kind = flyerCargo[i];
                    // The cargo belongs to no cluster (-2) and gets the falling flag, the same as
                    // a bubble dropped by removeBubble. With an empty pool there is no cargo
                    // bubble, but the hit still counts and scores.
                    cargo.ownerIndex = -2;
                    cargo.setPosition(flyerX[i], flyerY[i]);
                    cargo.flags |= 0x80000;
                }
                flyerCargo[i] = -1;
                flyerEscaping[i] = true;
                flyersHit++;
                addScore(200, false);
                playSound(22);
            }
        }
    }

    /** Index (times 5) of the board element of the given kind holding the 16.16 point, widened by a bubble's radius; -1 none. */
    private static int boardAt(int x16, int y16, int kind) {
        int x = x16 >> 16;
        int y = y16 >> 16;
        for (int i = 0; i < boardRects.length; i += 5) {
            // Every element is widened by 8 px on each side, and the comparisons are strict. A
            // point exactly 8 px outside the edge is not inside.
            if (boardRects[i + 4] == kind && x > boardRects[i] - 8 && x < boardRects[i] + boardRects[i + 2] + 8
                    && y > boardRects[i + 1] - 8 && y < boardRects[i + 1] + boardRects[i + 3] + 8) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a shot at the 16.16 point hits a wall of the board; the contact point goes to touchX, touchY. */
    static boolean touchBoard(int x16, int y16) {
        int i = boardAt(x16, y16, 0);
        if (i < 0) {
            return false;
        }
        // The contact point is the shot's position clamped into the element's unwidened box, so it
        // lies on or inside its edge.
        touchX = Math.max(boardRects[i], Math.min(x16 >> 16, boardRects[i] + boardRects[i + 2]));
        touchY = Math.max(boardRects[i + 1], Math.min(y16 >> 16, boardRects[i + 1] + boardRects[i + 3]));
        return true;
    }

    /** The aim dots stop at a wall of the board. */
    static boolean isBlocked(int x16, int y16) {
        return boardAt(x16, y16, 0) >= 0;
    }

    /** A shot flying over a bonus cell of the board collects it (gameMode 3): 300 points, one icon less. */
    static void updateBoard(Actor2 shot) {
        int i = boardAt(shot.posX, shot.posY, 1);
        if (i >= 0) {
            // Kind 2 marks the cell as collected. boardAt no longer finds it as kind 1 and
            // drawBoard skips it, so it scores only once.
            boardRects[i + 4] = 2;
            addScore(300, false);
            showBonus(bonusCount - 1);
            playSound(19);
        }
    }

    /** The walls of the board (grey) and its bonus cells still to collect (yellow), under the bubbles. */
    static void drawBoard() {
        Graphics g = Display2.graphics;
        for (int i = 0; i < boardRects.length; i += 5) {
            if (boardRects[i + 4] < 2) {
                g.setColor(boardRects[i + 4] == 0 ? 0x808890 : 0xF0D820);
                g.drawRect(boardRects[i], boardRects[i + 1], boardRects[i + 2], boardRects[i + 3]);
            }
        }
    }

    /** A shot hit a wall at (x, y): the wall's knock and a spark there. */
    static void playBoardSound(int x, int y, int kind) {
        playSound(17);
        Actor.createAnimActor(sprites[37], 0, x, y, 0, 300, 10, 1);
    }

    /** After the board: the band above the play field is cleared of what the board drew there, and its items drawn again. */
    static void clearHud() {
        dirtyFlags |= 256;
    }

    /** Over the top band's items: the moves left, when the level counts moves, or else the targets left. */
    static void drawMovesLeft() {
        if (movesTotal > 0 || targetTotal > 0) {
            Display2.graphics.setColor(0xFFFFFF);
            Display2.graphics.drawString(String.valueOf(movesTotal > 0 ? movesLeft : targetsLeft), Display2.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The level runs a path of type-14 beads (GameLogic.loadLevel), moved by layoutPath every frame. */
    static boolean pathOn;
    /** Bunches the conveyor needs cleared to win, and cleared so far; which conveyor slots held a bunch last frame. */
    static int conveyorGoal;
    static int bunchesCleared;
    private static boolean[] bunchLive = new boolean[10];
    /** Endless rows: rows to survive, milliseconds between rows and the clock. */
    static int rowGoal;
    static int rowPeriod;
    private static int rowTimer;
    /** Milliseconds between the AI's bubbles and since its last; between boss shots and since the last. */
    static int aiPeriod;
    private static int aiClock;
    static int bossPeriod;
    private static int bossTimer;
    /** Milliseconds between falling bombs and since the last. */
    static int bombPeriod;
    private static int bombTimer;
    /** The board of gameMode 3: x, y, w, h (px) and kind (0 wall, 1 bonus cell, 2 collected) per element. */
    static int[] boardRects = new int[0];
    /** Flyers shot so far. */
    static int flyersHit;
    /** shotsFired when the moves were counted last; the last move is used and waits for the board to settle. */
    private static int lastShots;
    private static boolean outOfMoves;

    /**
     * Screen 9: the path of one world; fire or the left soft key on an open level tile plays it, the
     * right soft key goes to the map. The walker starts on the tile it stood on last in this world;
     * walking off the first or last tile enters the previous or next world.
     */
    static void runPathScreen(int phase) {
        if (phase == 0) {
            selectedWorld = currentWorld = world;
            MathUtil.buildMenu(6, 9);
            Input.initActors();
            // The walker starts one tile past the last tile entered, within 0..11. On the furthest
            // world it goes no further than one tile past the last open tile.
            int tile = MathUtil.clamp(worldEntry[world] + 1, 0, 11);
            if (world == unlockedWorld) {
                tile = Math.min(tile, unlockedTile + 1);
            }
            currentTile = targetTile = tile;
            walkerX = targetX = Input.getTileX(tile) << 8;
            walkerY = targetY = Input.getTileY(tile) << 8;
            moveState = exitState = 0;
            moveDir = -1;
            autoStep = false;
            projectileStep = -1;
            updateCamera();
            walker.x = Display2.toInt(walkerX) - scrollX;
            walker.y = Display2.toInt(walkerY) - scrollY;
            Input.updateDirectionFrame();
            playMusic(1);
            Input.setSelection(2, 0, false);
            repaint = true;
        }
        if (phase == 3) {
            Input.releaseSprites();
            MathUtil.closeMenu();
            returnScreen = 9;
        }
        if (phase == 1) {
            int key = Display2.getPressedKey();
            Input.updateState();
            if (exitState == 1) {
                // The walker leaves the screen from its tile: there is no tile 12 or -1 to approach.
                targetTile = currentTile;
                Input.setSelection(-1, -1, false);
            } else if (exitState == 2) {
                // Off the screen: the walker comes in at the first or last tile of the new world.
                world = currentWorld = selectedWorld;
                exitState = 0;
                // Leaving backward (moveDir -1) enters at tile 0; any other direction enters at
                // tile 11.
                currentTile = moveDir == -1 ? 0 : 11;
                Input.placeAtEntry(false);
                moveState = 1;
                repaint = true;
            } else if (moveState == 0 && projectileStep == -1) {
                // Tiles 1..11 are levels, and tile 0 is none. On the furthest world only tiles up
                // to unlockedTile can be played.
                if ((key == 18 || key == 5 || key == 11) && currentTile >= 1 && currentTile <= 11
                        && (currentWorld != unlockedWorld || currentTile <= unlockedTile)) {
                    world = currentWorld;
                    // Tile t plays stage t - 1.
                    stage = currentTile - 1;
                    levelScore = 0;
                    loadingStep = 2;
                    loadingTarget = 17;
                    nextScreen = 4;
                    transition = 1;
                    playSound(14);
                } else if (key == 19) {
                    world = currentWorld;
                    loadingStep = 10;
                    loadingTarget = 20;
                    nextScreen = 4;
                    transition = 1;
                    playSound(13);
                }
            }
        }
        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0x1E5A3C);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            Input.drawPathAndSprites();
            Input.drawHint();
            Input.drawSoftKeys();
        }
    }

    /** The ship reached the world it flew to: it stands there and the player picks again. */
    static void arriveAtWorld() {
        shipX = destX;
        shipY = destY;
        listCursor = chosenWorld = currentWorld;
        mapState = 0;
        flying = false;
        Input.setSelection(2, 0, false);
        repaint = true;
    }

    /** The world after w, at most the last of the eight map worlds. */
    static int nextWorld(int w) {
        return Math.min(w + 1, 7);
    }

    static int prevWorld(int w) {
        return Math.max(w - 1, 0);
    }

    /** Scrolls the path view so that the walker stays in the middle, as far as the tiles reach. */
    static void updateCamera() {
        int right = 0;
        int bottom = 0;
        for (int i = MathUtil.getBase(layoutId); i <= MathUtil.getLast(layoutId); i++) {
            // Each tile adds 30 px past its coordinates. Tiles up to x 210 give a width of 240.
            right = Math.max(right, layouts[layoutId][i][1] + 30);
            bottom = Math.max(bottom, layouts[layoutId][i][2] + 30);
        }
        // max(0, ...) keeps the view at 0 when the tiles fit on the screen: 240 wide on a 240
        // screen never scrolls.
        scrollX = MathUtil.clamp(Display2.toInt(walkerX) - (getViewWidth() >> 1), 0, Math.max(0, right - getViewWidth()));
        scrollY = MathUtil.clamp(Display2.toInt(walkerY) - (getViewHeight() >> 1), 0, Math.max(0, bottom - getViewHeight()));
    }

    /** The view's scroll (the path's camera, the grid's pan); a change redraws the screen. */
    static void scrollTo(int x, int y) {
        if (x != scrollX || y != scrollY) {
            repaint = true;
        }
        scrollX = x;
        scrollY = y;
    }

    /** The ship set off on the map: the map is drawn again while it flies. */
    static void refreshMap() {
        repaint = true;
    }

    /** The animator of the menu cursor. */
    static Animator getCursorAnim() {
        return cursorAnimator;
    }

    /** Leaves the current screen for the one it was entered from. */
    static void leaveScreen() {
        nextScreen = returnScreen;
        transition = 4;
    }

    /** Arrows to the other half of the level grid. */
    static void drawGridExtras() {
        Display2.graphics.setColor(0xFFFFFF);
        if (gridScroll > 0) {
            Input.drawArrow(10, Display2.screenHeight >> 1, 2, 5);
        }
        if (gridScroll < Display2.screenWidth) {
            Input.drawArrow(Display2.screenWidth - 10, Display2.screenHeight >> 1, 3, 5);
        }
    }

    /** The map's slot animator goes back onto the world the ship stands on. */
    static void resetSlot() {
        slotAnimator.x = Input.getPointX(currentSlot());
        slotAnimator.y = Input.getPointY(currentSlot());
    }


    /** Screen 30: the help pages opened from the in-game options 14, which the right soft key returns to. */
    static void runGameHelp(int phase) {
        if (phase == 0) {
            MathUtil.buildMenu(15, 16);
            Input.setSelection(2, -1, false);
            repaint = true;
        }
        if (phase == 3) {
            MathUtil.closeMenu();
        }
        if (phase == 1) {
            if (Display2.getPressedKey() == 19) {
                transition = 4;
                nextScreen = 14;
                playSound(13);
                return;
            }
            int page = menuCursor;
            Input.updateState();
            repaint |= menuCursor != page;
            updateMenu(true);
        }
        if (phase == 2 && isDirty()) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            MathUtil.drawMenuLayer(-1);
            MathUtil.drawMenuLayer(0);
            repaint = false;
        }
    }

}
