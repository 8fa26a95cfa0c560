/*
 * Plays the first levels through the Host helpers. Each test starts the MIDlet in the headless
 * host, drives the canvas with timed key presses and polls its fields until the expected state
 * arrives. The asserts then read those fields, a painted frame or the bytes syncRecord returns, so
 * each check depends on the keys pressed before it, in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level play, from New game and the character selection, as a player plays it. */
public class LevelTest extends Host {
    /**
     * Steering targets for steerTo. WALL is the x where the runner stops when held left, as the
     * first test asserts after holding into it.
     */
    static final int COLUMN_10 = 111, COLUMN_3 = 30, WALL = 4;

    @Test
    public void levelStartsWithItsPopupThenTheRunnerClimbsAndSteers() {
        startToMenu();
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 41);
        press(SOFT_RIGHT);
        waitFor(() -> "Level 1".equals(canvas.popupText));
        // The popup is timed from when its text appears to when play begins. 2500 ms is only a
        // lower bound, since 20 ms polling can only lengthen the measured span.
        long popup = System.currentTimeMillis();
        waitFor(() -> canvas.flowState == 22 && canvas.popupText == null);
        assertTrue(System.currentTimeMillis() - popup >= 2500);
        assertEquals(1, canvas.currentMusic);
        // Snapshots taken before steering, so the later asserts can show that the runner, the
        // first bull and the view's scroll all moved up meanwhile.
        int heroY = canvas.heroY, bullY = canvas.enemies[0].y, scrollY = canvas.tileMap.scrollY;
        steerTo(canvas.heroX + 20);
        // Horizontal moves must leave heroX a multiple of 3 away from 69.
        assertEquals(0, (canvas.heroX - 69) % 3);
        steerTo(WALL);
        // The runner is no longer steering here, so this checks he stays at the wall instead of
        // drifting.
        pause(300);
        assertEquals(WALL, canvas.heroX);
        assertTrue(canvas.heroY < heroY);
        assertTrue(canvas.enemies[0].y < bullY);
        assertTrue(canvas.tileMap.scrollY < scrollY);
        // Samples two pixels of a fresh frame, one near the right edge and one near the top, whose
        // colours the level view must draw there.
        int[] rgb = frame();
        assertEquals(0x5A3C1E, pixel(rgb, canvas.screenWidth - 4, 150));
        assertEquals(0xFFFFFF, pixel(rgb, canvas.screenWidth - 13, 20));
    }

    @Test
    public void pickupsScoreAndBlocksBreakEachWithItsHintOnce() {
        startLevelOne();
        steerTo(COLUMN_10);
        // Hints open in a fixed order as the runner climbs this column. Each closeHint checks the
        // hint's text index first, so these calls must follow that order.
        closeHint(32);
        assertTrue(canvas.hasBonus);
        closeHint(29);
        assertEquals(1, canvas.levelScore);
        closeHint(31);
        // The score goes from 1 to 11, so this pickup is worth ten of the first.
        assertEquals(11, canvas.levelScore);
        closeHint(30);
        assertTrue(canvas.heroSpeedLimit > 845);
        steerTo(COLUMN_3);
        // Index of row 15, column 3 in the 15-wide collision array. Subtracting multiples of 15
        // walks up the same column.
        int crate = 15 * 15 + 3;
        waitForHint(25);
        assertEquals(0, canvas.levelCollision[crate]);
        // Breaking the crate leaves the runner's speed more than 150 below his limit.
        assertTrue(canvas.heroSpeed < canvas.heroSpeedLimit - 150);
        closeHint(25);
        closeHint(28);
        assertEquals(0, canvas.levelCollision[crate - 2 * 15]);
        closeHint(27);
        assertEquals(0, canvas.levelCollision[crate - 4 * 15] + canvas.levelCollision[crate - 5 * 15]);
        closeHint(26);
        assertEquals(20, canvas.levelCollision[crate - 6 * 15]);
        assertEquals(0, canvas.levelCollision[crate - 7 * 15]);
        assertEquals(11, canvas.levelScore);
    }

    @Test
    public void fireWithTheBonusDoesTheRunnersSpecialMove() {
        startLevelOne();
        steerTo(COLUMN_10);
        closeHint(32);
        steerTo(69);
        assertTrue(canvas.hasBonus);
        press(FIRE);
        assertEquals(1, canvas.heroState);
        assertFalse(canvas.hasBonus);
        assertTrue(canvas.sprites[canvas.heroSpriteIndex].frameBase >= 12);
        waitFor(() -> canvas.heroState == 0);
    }

    @Test
    public void aBullReachingTheRunnerTossesHimAndTheLevelStartsAgain() {
        startLevelOne();
        steerTo(WALL);
        waitFor(() -> canvas.heroState == 2);
        waitFor(() -> canvas.texts[19][0].equals(canvas.popupText));
        waitFor(() -> canvas.flowState == 22 && canvas.heroState == 0 && canvas.popupText == null);
        assertEquals(1, canvas.levelNumber);
        // After the toss the level restarts as level 1, with the runner back within 12 of y 396
        // (40 * 12 - 84).
        assertEquals(40 * 12 - 84, canvas.heroY, 12);
    }

    @Test
    public void reachingTheTopShowsTheSummaryThenTheNextLevel() {
        startLevelOne();
        steerTo(COLUMN_10);
        for (int text : new int[] {32, 29, 31, 30}) {
            closeHint(text);
        }
        waitFor(() -> canvas.texts[18][0].equals(canvas.popupText));
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 6);
        assertEquals(23, canvas.infoTextIndex);
        // The summary is built from the level score 11: 11 times 100 gives 1100.
        assertEquals("11 x100", canvas.texts[23][1]);
        assertEquals("1100", canvas.texts[23][4]);
        assertEquals("1100", canvas.texts[23][6]);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.levelNumber == 2 && canvas.flowState == 22);
        assertEquals(2, canvas.unlockedLevels);
        // syncRecord(null) returns the stored record. Byte 2 holds the unlocked level count and
        // the int at offset 4 the total score, as read here.
        byte[] saved = canvas.syncRecord(null);
        assertEquals(2, saved[2]);
        assertEquals(1100, canvas.readInt(saved, 4));
    }
}
