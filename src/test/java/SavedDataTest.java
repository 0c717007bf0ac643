/*
 * Checks that saved fields come back after a reload, that clearing data resets progress, that
 * finishing a won level feeds the stats list and the unlocked tile, and that unlocking an
 * achievement shows a dialog and stores itself. Each test calls load first, so static fields start
 * from the stored records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class SavedDataTest {
    @Before
    public void phone() {
        // install makes the emulator only once, so all tests in one JVM share the in-memory record
        // store and see what earlier tests saved.
        TestPhone.install();
    }

    @Test
    public void savedFieldsReadBackAfterANewLoad() {
        BubbleBashCanvas.load();
        BubbleBashCanvas.musicOn = false;
        BubbleBashCanvas.unlockedTile = 3;
        BubbleBashCanvas.levelResults[0][2] = 2;
        BubbleBashCanvas.totalScore = 4200;
        BubbleBashCanvas.save();
        // Overwriting the fields after save means only the next load can bring the saved values
        // back.
        BubbleBashCanvas.musicOn = true;
        BubbleBashCanvas.unlockedTile = 0;
        BubbleBashCanvas.levelResults[0][2] = -1;
        BubbleBashCanvas.totalScore = 0;
        BubbleBashCanvas.load();
        assertFalse(BubbleBashCanvas.musicOn);
        assertEquals(3, BubbleBashCanvas.unlockedTile);
        assertEquals(2, BubbleBashCanvas.levelResults[0][2]);
        assertEquals(4200, BubbleBashCanvas.totalScore);
    }

    @Test
    public void resetProgressLeavesNoneOfTheProgress() {
        BubbleBashCanvas.load();
        BubbleBashCanvas.unlockAll(1);
        BubbleBashCanvas.levelResults[3][4] = 1;
        // clearData(1) followed by load checks the stored record, not just memory: world 0, tile 1
        // and -1 at [3][4] are expected.
        BubbleBashCanvas.clearData(1);
        BubbleBashCanvas.load();
        assertEquals(0, BubbleBashCanvas.getUnlockedWorld());
        assertEquals(1, BubbleBashCanvas.unlockedTile);
        assertEquals(-1, BubbleBashCanvas.levelResults[3][4]);
    }

    @Test
    public void aWonLevelCountsIntoTheRecordsTheRankingShows() {
        BubbleBashCanvas.load();
        // Stats are read before the level ends so the asserts check a difference, which holds
        // whatever earlier tests stored.
        int won = Input.getStat(1);
        int popped = Input.getStat(6);
        BubbleBashCanvas.world = 0;
        BubbleBashCanvas.stage = 0;
        BubbleBashCanvas.levelWon = true;
        BubbleBashCanvas.popCount = 3;
        BubbleBashCanvas.finishLevel();
        // A range from 0 to 13 makes refreshList fill the rightIcons entries at indexes 1 and 6.
        BubbleBashCanvas.rangeStart = 0;
        BubbleBashCanvas.rangeEnd = 13;
        BubbleBashCanvas.refreshList();
        assertEquals(String.valueOf(won + 1), BubbleBashCanvas.rightIcons[1]);
        assertEquals(String.valueOf(popped + 3), BubbleBashCanvas.rightIcons[6]);
        assertEquals(2, BubbleBashCanvas.unlockedTile);
    }

    @Test
    public void anUnlockedAchievementShowsItsNoticeAndIsThereAfterANewLoad() {
        BubbleBashCanvas.load();
        // Clearing the field in memory and reloading after unlockAchievement(5) shows that the
        // unlock wrote 1 to the store without any save call.
        BubbleBashCanvas.achievements[5] = 0;
        BubbleBashCanvas.save();
        MathUtil.unlockAchievement(5);
        assertEquals(2, BubbleBashCanvas.dialogType);
        BubbleBashCanvas.achievements[5] = 0;
        BubbleBashCanvas.load();
        assertEquals(1, BubbleBashCanvas.achievements[5]);
    }
}
