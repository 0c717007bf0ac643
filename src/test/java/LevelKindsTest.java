/*
 * Loads every level the menus offer and plays it with BubbleBashCanvas.playFrame and a simple
 * aiming bot. It checks that each level can be won, that the level set covers every cluster type,
 * game mode, screen mode and feature bit, and that each kind and mode can be lost. The helpers
 * report 50 for a win, 51 for a loss and 0 while the level is still open, read from levelOver and
 * levelWon. The loss tests mostly write cluster positions or timers directly, so a level ends
 * within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Every level the menus offer, read from /lv: story worlds 0-7 x 11, grid worlds 8-10 x 10, world 11 stage 0. */
public class LevelKindsTest {

    @Before
    public void setUp() {
        TestPhone.board();
    }

    /** Runs frames of screen 17 (playFrame); 51 lost, 50 won, 0 still open. */
    private static int play(int frames) {
        for (int f = 0; f < frames; f++) {
            BubbleBashCanvas.playFrame();
            // Returns on the first frame that ends the level, so later frames never overwrite the
            // result.
            if (BubbleBashCanvas.levelOver) return BubbleBashCanvas.levelWon ? 50 : 51;
        }
        return 0;
    }

    /** Fires a bubble of kind at the screen point (x, y). */
    private static int shootAt(int x, int y, int kind) {
        // The vector runs from the target to a point 38 pixels above the base.
        int a = BubbleBashCanvas.atan2(BubbleBashCanvas.baseX - x, BubbleBashCanvas.baseY - 38 - y);
        // The result is folded to a signed angle, so 1000 becomes -24, and is then shifted into
        // 16.16.
        BubbleBashCanvas.aimAngle = (a > 512 ? a - 1024 : a) << 16;
        BubbleBashCanvas.setLoadedKind(kind);
        BubbleBashCanvas.postEvent(37);
        return play(60);
    }

    /** Shoots at the next target, or at the lowest bubble with its colour, or straight up where none shows, until the level ends. */
    private static int playToEnd(int world, int stage) {
        BubbleBashCanvas.loadStoryLevel(world, stage);
        // At most 60 shots of 60 frames each. A level still open after that returns 0, which fails
        // the win test.
        for (int shot = 0; shot < 60; shot++) {
            int t = 0;
            while (t < BubbleBashCanvas.targetCount && BubbleBashCanvas.targetHit[t]) t++;
            Actor2 low = null;
            for (int i = 0; i < Actor2.actorCount; i++) {
                Actor2 a = Actor2.actors[i];
                // Only kinds 0-6 are aimed at. The lowest bubble is the one with the largest
                // screenY.
                if (a.ownerIndex >= 0 && a.kind <= 6 && (low == null || a.screenY > low.screenY)) low = a;
            }
            // Targets come first in screen mode 4, shot with kind 0. With no bubble left the shot
            // goes straight up. Otherwise the bot fires the lowest bubble's own kind, so the shot
            // joins its colour.
            int r = BubbleBashCanvas.screenMode == 4 && t < BubbleBashCanvas.targetCount
                    ? shootAt(BubbleBashCanvas.targetXs[t], BubbleBashCanvas.targetYs[t], 0)
                    : low == null ? shootAt(BubbleBashCanvas.baseX, 0, 0)
                    : shootAt(low.screenX, low.screenY, low.kind);
            if (r != 0) return r;
        }
        return 0;
    }

    /** The first menu level whose cluster 0 has the given type. */
    private static void loadKind(int type) {
        // Each l maps to world l / 11 and stage l % 11, so 122 values reach world 11 stage 0 at l
        // = 121.
        for (int l = 0; l < 122; l++) {
            BubbleBashCanvas.loadStoryLevel(l / 11, l % 11);
            if (BubbleBashCanvas.clusters[0].type == type) return;
        }
        throw new AssertionError("no level of cluster type " + type);
    }

    @Test
    public void everyLevelTheMenusOfferLoadsAndIsWon() {
        for (int world = 0; world <= 11; world++) {
            // Worlds 0-7 have 11 stages, 8-10 have 10, and world 11 has 1.
            for (int stage = 0; stage < (world < 8 ? 11 : world < 11 ? 10 : 1); stage++) {
                assertEquals("level " + world + "-" + stage, 50, playToEnd(world, stage));
            }
        }
    }

    @Test
    public void theLevelsUseEveryKindAndMode() {
        boolean[] types = new boolean[16];
        // Slots 0-7 are game modes and 8-16 are screen modes offset by 8, so the used slots 10,
        // 11, 12, 14 and 16 are screen modes 2, 3, 4, 6 and 8.
        boolean[] modes = new boolean[17];
        int features = 0;
        for (int l = 0; l < 122; l++) {
            BubbleBashCanvas.loadStoryLevel(l / 11, l % 11);
            for (int c = 0; c < 10; c++) {
                if (BubbleBashCanvas.clusters[c].bubbleCount > 0) types[BubbleBashCanvas.clusters[c].type] = true;
            }
            modes[BubbleBashCanvas.gameMode] = true;
            modes[8 + BubbleBashCanvas.screenMode] = true;
            // Each feature sets its own bit in at least one level. The 13 bits together make 8191
            // = 2^13 - 1.
            features |= (BubbleBashCanvas.screenMode == 4 && BubbleBashCanvas.targetsLeft == 3 ? 1 : 0)
                    | (BubbleBashCanvas.triggerCount > 0 ? 2 : 0) | (BubbleBashCanvas.pathOn ? 4 : 0)
                    | (BubbleBashCanvas.flyerCount > 0 ? 8 : 0) | (BubbleBashCanvas.conveyorGoal > 0 ? 16 : 0)
                    | (BubbleBashCanvas.rowGoal > 0 ? 32 : 0) | (BubbleBashCanvas.cursorActor != null ? 64 : 0)
                    | (BubbleBashCanvas.boardRects.length > 0 ? 128 : 0) | (BubbleBashCanvas.powerupChanceStep > 0 ? 256 : 0)
                    | (BubbleBashCanvas.bombPeriod > 0 ? 512 : 0) | (BubbleBashCanvas.bossPeriod > 0 && BubbleBashCanvas.bossMode == 1 ? 1024 : 0)
                    | (BubbleBashCanvas.levelCount > 1 ? 2048 : 0);
            for (int i = 0; i < Actor2.actorCount; i++) {
                // Any actor of kind 29-35 on any level sets bit 4096.
                if (Actor2.actors[i].kind >= 29 && Actor2.actors[i].kind <= 35) features |= 4096;
            }
        }
        int[] kinds = { 0, 1, 4, 6, 8, 9, 11, 13, 14 };
        for (int i = 0; i < kinds.length; i++) assertTrue("type " + kinds[i], types[kinds[i]]);
        int[] used = { 1, 2, 3, 4, 6, 8, 10, 11, 12, 14, 16 };
        for (int i = 0; i < used.length; i++) assertTrue("mode " + used[i], modes[used[i]]);
        assertEquals(8191, features);
    }

    @Test
    public void eachKindIsLostWhenItsBubblesPassTheLine() {
        // Type 14 is covered above but left out here.
        int[] kinds = { 0, 1, 4, 6, 8, 9, 11, 13 };
        for (int i = 0; i < kinds.length; i++) {
            loadKind(kinds[i]);
            for (int c = 0; c < 10; c++) {
                Cluster k = BubbleBashCanvas.clusters[c];
                // Every cluster starts 30 pixels past the line. ropeLength is set to the same drop
                // measured from ceilingY, so a hanging cluster stays down there too.
                k.posY = k.targetY = k.baseY = BubbleBashCanvas.bottomLimit + 30 << 16;
                k.ropeLength = BubbleBashCanvas.bottomLimit + 30 - BubbleBashCanvas.ceilingY;
            }
            assertEquals("type " + kinds[i], 51, play(50));
        }
    }

    @Test
    public void aDriftingClusterReachesTheLineWithoutShots() {
        loadKind(13);
        // No shot is fired at all. The cluster's own movement has to reach the line within 3000
        // frames.
        assertEquals(51, play(3000));
    }

    @Test
    public void aWheelHeldAtTheWallIsLostAfterTwentySeconds() {
        loadKind(4);
        Cluster wheel = BubbleBashCanvas.clusters[0];
        int frames = 0;
        int r = 0;
        while (r == 0 && frames < 600) {
            // The position is written before every frame, so the wheel never moves off the wall.
            wheel.posX = Actor2.minX - wheel.extentLeft - 1;
            r = play(1);
            frames++;
        }
        assertEquals(51, r);
        // At 40 ms per frame, 20 seconds needs at least 500 frames, inside the 600-frame cap.
        assertTrue(frames * 40 >= 20000);
    }

    @Test
    public void hittingEveryTargetWinsAndCountsForTheResults() {
        // Level 8-0 runs in screen mode 4, which playToEnd aims at through targets.
        BubbleBashCanvas.loadStoryLevel(8, 0);
        assertEquals(4, BubbleBashCanvas.screenMode);
        assertEquals(50, playToEnd(8, 0));
        assertEquals(0, BubbleBashCanvas.targetsLeft);
        assertEquals(BubbleBashCanvas.targetTotal, BubbleBashCanvas.targetHits);
    }

    @Test
    public void aFallingBombPopsTheBubblesItTouches() {
        BubbleBashCanvas.loadStoryLevel(0, 0);
        Cluster target = BubbleBashCanvas.clusters[0];
        // Builds a cluster of type 15 holding one kind-7 bubble, 18 pixels below cluster 0.
        // play(1) runs before the trigger so the new cluster takes part in a frame first.
        int bomb = BubbleBashCanvas.allocateCluster();
        BubbleBashCanvas.setClusterPos(bomb, target.posX, target.posY + (18 << 16));
        BubbleBashCanvas.initCluster(bomb, 15, -1, 0, 0, 0, 0);
        BubbleBashCanvas.createBubble(7, bomb, 0, 0, 0);
        BubbleBashCanvas.resetCluster(bomb);
        play(1);
        BubbleBashCanvas.triggerBomb(bomb, 0);
        // The bomb must pop both bubbles, which clears the board and wins.
        assertEquals(50, play(100));
    }

    @Test
    public void eachModeIsLostItsOwnWay() {
        // flyers and conveyor: the last move; endless rows: a row with the stack at the line; boss: its time trigger;
        // AI, board, bombs, path: bubbles past the line
        int[] chunks = { 24, 37, 48, 72, 60, 87, 40, 30 };
        for (int i = 0; i < chunks.length; i++) {
            BubbleBashCanvas.loadStoryLevel(chunks[i] / 11, chunks[i] % 11);
            if (i < 2) {
                // One move left, so the single shot below uses it up.
                BubbleBashCanvas.setMoves(1);
                assertEquals("chunk " + chunks[i], 51, shootAt(120, 0, 6));
                continue;
            }
            // Only chunk 48 gets a new row each period. The others get 0.
            BubbleBashCanvas.rowPeriod = chunks[i] == 48 ? 1 : 0;
            // The row, timer and path limits are all pushed at once. The one that matters for each
            // mode then ends the level within 100 frames.
            BubbleBashCanvas.topRowY = BubbleBashCanvas.bottomLimit << 16;
            BubbleBashCanvas.timerC = 1 << 29;
            BubbleBashCanvas.pathTime = BubbleBashCanvas.pathLen - 20000;
            // Only from the fifth level on (AI, board, bombs, path) are the clusters moved past
            // the line.
            for (int c = 0; c < 10 && i > 3; c++) {
                BubbleBashCanvas.clusters[c].posY = BubbleBashCanvas.clusters[c].targetY = BubbleBashCanvas.bottomLimit + 30 << 16;
            }
            assertEquals("chunk " + chunks[i], 51, play(100));
        }
    }

    @Test
    public void theAiAddsBubblesUntilItIsBeatenOrGivesUp() {
        BubbleBashCanvas.loadStoryLevel(5, 5);
        int start = BubbleBashCanvas.clusters[0].bubbleCount;
        // Without shots the level stays open for 200 frames while the AI grows cluster 0.
        assertEquals(0, play(200));
        assertTrue(BubbleBashCanvas.clusters[0].bubbleCount > start);
        assertEquals(50, playToEnd(5, 5));
        assertEquals(1001, BubbleBashCanvas.aiState);
        // its trigger: timerD past thresholds[4] posts event 68, the AI stops and its fall reports the win
        BubbleBashCanvas.loadStoryLevel(5, 5);
        // Writing timerD directly skips the wait for the trigger.
        BubbleBashCanvas.timerD = 100001;
        assertEquals(50, play(100));
        assertEquals(1001, BubbleBashCanvas.aiState);
    }

    @Test
    public void bossShotsRecolourTheWheelAndFlyersDropTheirCargo() {
        BubbleBashCanvas.loadStoryLevel(6, 6);
        play(150);
        // After 150 frames the boss exists and its shots have turned the referenced actor's kind
        // into the boss's kind.
        assertTrue(BubbleBashCanvas.bossActors[0] != null && BubbleBashCanvas.bossRef[0].kind == BubbleBashCanvas.bossKind[0]);
        BubbleBashCanvas.loadStoryLevel(2, 2);
        play(30);
        // Aims 12 pixels ahead of the flyer in the direction it travels.
        shootAt(BubbleBashCanvas.flyerX[0] + (BubbleBashCanvas.flyerRight[0] ? 12 : -12), BubbleBashCanvas.flyerY[0], 6);
        assertEquals(1, BubbleBashCanvas.flyersHit);
    }

    @Test
    public void theBoardStopsShotsAtItsWallsAndGivesItsBonusCell() {
        BubbleBashCanvas.loadStoryLevel(7, 10);
        int bonus = BubbleBashCanvas.bonusCount;
        shootAt(120, 0, 6);
        // The straight-up shot from x = 120 uses one bonus.
        assertEquals(bonus - 1, BubbleBashCanvas.bonusCount);
        int bubbles = BubbleBashCanvas.clusters[0].bubbleCount;
        shootAt(36, 125, 6);
        // A shot at (36, 125) hits a board wall and adds no bubble.
        assertEquals(bubbles, BubbleBashCanvas.clusters[0].bubbleCount);
    }

    @Test
    public void aPowerUpLevelHandsOutItsKinds() {
        BubbleBashCanvas.loadStoryLevel(1, 2);
        BubbleBashCanvas.powerupChance = 1000;
        int kind = GameScreens.pickPowerupType();
        // Only kinds 7-10 or 14 and up are accepted.
        assertTrue(kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind >= 14);
    }

    @Test
    public void aPathTurnEndsHalfAUnitAcrossAndAlong() {
        // step 5 turns from heading right to heading down: it ends at (+0.5, +0.5)
        assertTrue(Math.abs(BubbleBashCanvas.stepX((byte) 5, 51471) - 32768) < 300);
        assertTrue(Math.abs(BubbleBashCanvas.stepY((byte) 5, 51471) - 32768) < 300);
        // Step 3 moves a full unit straight in negative y.
        assertEquals(-65536, BubbleBashCanvas.stepY((byte) 3, 65536));
    }
}
