import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Every level the menus offer, read from /lv: story worlds 0-7 x 11, grid worlds 8-10 x 10, world 11 stage 0. */
public class LevelKindsTest {

    @Before
    public void setUp() {
        Display2.screenWidth = 240;
        Display2.screenHeight = 320;
        Display2.frameDelta = 40;
        Actor.initPool();
        BubbleBashCanvas.loadMenuAssets();
    }

    /** Runs frames as screen 17 does; 51 lost, 50 won, 0 still open. */
    private static int play(int frames) {
        for (int f = 0; f < frames; f++) {
            GameLogic.updateFrame();
            Actor2.update();
            GameLogic.updateTimers();
            Actor2.drainEffects();
            Actor.updateAll();
            // as playFrame: a loss in the same frame beats the win
            if (BubbleBashCanvas.isEventPending(51)) return 51;
            if (BubbleBashCanvas.isEventPending(50)) return 50;
        }
        return 0;
    }

    /** Fires a bubble of kind at the screen point (x, y). */
    private static int shootAt(int x, int y, int kind) {
        int a = BubbleBashCanvas.atan2(BubbleBashCanvas.baseX - x, BubbleBashCanvas.baseY - 38 - y);
        BubbleBashCanvas.angleQ = (a > 512 ? a - 1024 : a) << 16;
        BubbleBashCanvas.selectSlotA(kind);
        BubbleBashCanvas.endSpecial(37);
        return play(60);
    }

    /** Shoots at the next target, or at the lowest bubble with its colour, until the level ends. */
    private static int playToEnd(int world, int stage) {
        BubbleBashCanvas.loadStoryLevel(world, stage);
        for (int shot = 0; shot < 60; shot++) {
            int t = 0;
            while (t < BubbleBashCanvas.targetCount && BubbleBashCanvas.targetHit[t]) t++;
            Actor2 low = null;
            for (int i = 0; i < Actor2.actorCount; i++) {
                Actor2 a = Actor2.actors[i];
                if (a.ownerIndex >= 0 && a.kind <= 6 && (low == null || a.screenY > low.screenY)) low = a;
            }
            int r = BubbleBashCanvas.screenMode == 4 && t < BubbleBashCanvas.targetCount
                    ? shootAt(BubbleBashCanvas.targetXs[t], BubbleBashCanvas.targetYs[t], 0)
                    : shootAt(low.screenX, low.screenY, low.kind);
            if (r != 0) return r;
        }
        return 0;
    }

    /** The first menu level whose cluster 0 has the given type. */
    private static void loadKind(int type) {
        for (int l = 0; l < 122; l++) {
            BubbleBashCanvas.loadStoryLevel(l / 11, l % 11);
            if (BubbleBashCanvas.clusters[0].type == type) return;
        }
        throw new AssertionError("no level of cluster type " + type);
    }

    @Test
    public void everyLevelTheMenusOfferLoadsAndIsWon() {
        for (int world = 0; world <= 11; world++) {
            for (int stage = 0; stage < (world < 8 ? 11 : world < 11 ? 10 : 1); stage++) {
                assertEquals("level " + world + "-" + stage, 50, playToEnd(world, stage));
            }
        }
    }

    @Test
    public void theLevelsUseEveryClusterKindAndTargets() {
        boolean[] seen = new boolean[16];
        boolean targets = false;
        for (int l = 0; l < 122; l++) {
            BubbleBashCanvas.loadStoryLevel(l / 11, l % 11);
            seen[BubbleBashCanvas.clusters[0].type] = true;
            targets |= BubbleBashCanvas.screenMode == 4 && BubbleBashCanvas.targetsLeft == 3;
        }
        int[] kinds = { 0, 1, 4, 6, 8, 9, 11, 13 };
        for (int i = 0; i < kinds.length; i++) {
            assertTrue("type " + kinds[i], seen[kinds[i]]);
        }
        assertTrue(targets);
    }

    @Test
    public void eachKindIsLostWhenItsBubblesPassTheLine() {
        int[] kinds = { 0, 1, 4, 6, 8, 9, 11, 13 };
        for (int i = 0; i < kinds.length; i++) {
            loadKind(kinds[i]);
            for (int c = 0; c < 10; c++) {
                Cluster k = BubbleBashCanvas.clusters[c];
                k.posY = k.targetY = k.baseY = BubbleBashCanvas.bottomLimit + 30 << 16;
                k.ropeLength = BubbleBashCanvas.bottomLimit + 30 - BubbleBashCanvas.ceilingY;
            }
            assertEquals("type " + kinds[i], 51, play(50));
        }
    }

    @Test
    public void aDriftingClusterReachesTheLineWithoutShots() {
        loadKind(13);
        assertEquals(51, play(3000));
    }

    @Test
    public void aWheelHeldAtTheWallIsLostAfterTwentySeconds() {
        loadKind(4);
        Cluster wheel = BubbleBashCanvas.clusters[0];
        int frames = 0;
        int r = 0;
        while (r == 0 && frames < 600) {
            wheel.posX = Actor2.minX - wheel.extentLeft - 1;
            r = play(1);
            frames++;
        }
        assertEquals(51, r);
        assertTrue(frames * 40 >= 20000);
    }

    @Test
    public void hittingEveryTargetWinsAndCountsForTheResults() {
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
        int bomb = BubbleBashCanvas.allocateCluster();
        BubbleBashCanvas.setClusterPos(bomb, target.posX, target.posY + (18 << 16));
        BubbleBashCanvas.initCluster(bomb, 15, -1, 0, 0, 0, 0);
        BubbleBashCanvas.createBubble(7, bomb, 0, 0, 0);
        BubbleBashCanvas.resetCluster(bomb);
        play(1);
        BubbleBashCanvas.triggerBomb(bomb, 0);
        assertEquals(50, play(100));
    }

    @Test
    public void aPathTurnEndsHalfAUnitAcrossAndAlong() {
        // step 5 turns from heading right to heading down: it ends at (+0.5, +0.5)
        assertTrue(Math.abs(BubbleBashCanvas.stepX((byte) 5, 51471) - 32768) < 300);
        assertTrue(Math.abs(BubbleBashCanvas.stepY((byte) 5, 51471) - 32768) < 300);
        assertEquals(-65536, BubbleBashCanvas.stepY((byte) 3, 65536));
    }
}
