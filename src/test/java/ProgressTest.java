/*
 * Tests progress across levels and the pause menu. Most tests begin with startToMenuWithSaved,
 * which writes a level and runner through saveSettings, ends the MIDlet and starts it again on the
 * same store. The menu therefore shows saved progress before any key is pressed. The rest play
 * level 1 and drive the pause menu, checking what the saved record holds after each exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress across levels and the pause menu, as a player meets them. */
public class ProgressTest extends Host {

    @Test
    public void winningLevelEightShowsTheEndUnlocksTheFourthRunnerAndStartsOver() {
        startToMenuWithSaved(8, 1);
        press(SOFT_RIGHT);
        // Continuing at saved level 8, the wait of up to 40 s covers playing until the summary
        // (info text 23) opens.
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 6 && canvas.infoTextIndex == 23, 40000);
        assertEquals(8, canvas.levelNumber);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 5);
        // Screen 5 follows the last summary. Its first item uses text 22.
        assertEquals(canvas.texts[22][0], canvas.menuItems[0][0]);
        assertTrue(canvas.allLevelsUnlocked);
        byte[] saved = canvas.syncRecord(null);
        // The saved record drops back to level 1 in byte 2 and has byte 12 set to 1, alongside
        // allLevelsUnlocked.
        assertEquals(1, saved[2]);
        assertEquals(1, saved[12]);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.currentScreen == 0);
        // After the end, the first item is back to text 0, not the text 1 shown when progress is
        // saved.
        assertEquals(canvas.texts[0][0], canvas.menuItems[0][0]);
    }

    @Test
    public void continueLoadsTheSavedLevelWithTheSavedRunner() {
        startToMenuWithSaved(3, 2);
        // With saved progress, the first item uses text 1 and the sixth uses text 24.
        assertEquals(canvas.texts[1][0], canvas.menuItems[0][0]);
        assertEquals(canvas.texts[24][0], canvas.menuItems[5][0]);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 22 && canvas.tileMap != null);
        // Continue skips the character selection, so selectionData stays null and the runner type
        // is the saved 2.
        assertNull(canvas.selectionData);
        assertEquals(3, canvas.levelNumber);
        assertEquals(2, canvas.characterType);
    }

    @Test
    public void resetProgressAsksThenStoresLevelOneAndGoesToTheSelection() {
        startToMenuWithSaved(3, 2);
        // Set directly so the reset can be seen to zero it.
        canvas.totalScore = 500;
        select(10);
        openConfirmationAndBackOut();
        press(SOFT_RIGHT);
        // The first right soft key opens the confirmation again and the second confirms. Play then
        // moves to flow state 41, the state New game reaches before the character choice.
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 41);
        assertEquals(1, canvas.unlockedLevels);
        assertEquals(0, canvas.totalScore);
        byte[] saved = canvas.syncRecord(null);
        assertEquals(1, saved[2]);
        assertEquals(0, canvas.readInt(saved, 4));
    }

    @Test
    public void pauseMenuResumesTogglesShowsHelpAndExits() {
        startLevelOne();
        // The left soft key pauses into screen 1. heroY is kept so later asserts can show the
        // level stood still while the pause menu and help were open.
        press(SOFT_LEFT);
        assertEquals(22, canvas.screenState);
        assertEquals(1, canvas.currentScreen);
        int heroY = canvas.heroY;
        select(8);
        press(SOFT_RIGHT);
        assertFalse(canvas.soundOn);
        assertEquals(-1, canvas.currentMusic);
        press(SOFT_RIGHT);
        // Turning sound back on during a level restarts level track 1, not the title track.
        assertEquals(1, canvas.currentMusic);
        select(9);
        press(SOFT_RIGHT);
        assertFalse(canvas.vibrateOn);
        select(2);
        press(SOFT_RIGHT);
        assertEquals(2, canvas.currentScreen);
        press(SOFT_LEFT);
        assertEquals(1, canvas.currentScreen);
        assertEquals(heroY, canvas.heroY);
        select(1);
        press(SOFT_RIGHT);
        // Action 1 resumes. The wait passes only once the runner has climbed more than 10 again.
        waitFor(() -> canvas.heroY < heroY - 10);
        assertEquals(0, canvas.screenState);
        press(SOFT_LEFT);
        select(4);
        press(SOFT_RIGHT);
        assertEquals(4, canvas.currentScreen);
        press(SOFT_RIGHT);
        waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        // Exiting from the pause menu wrote the record, read back here after the MIDlet is gone.
        assertEquals(0, canvas.syncRecord(null)[1]);
    }

    @Test
    public void leavingALevelShowsItsMessageThenTheTitleMenu() {
        startLevelOne();
        press(SOFT_LEFT);
        select(6);
        press(SOFT_RIGHT);
        assertEquals(4, canvas.currentScreen);
        press(SOFT_RIGHT);
        // Either flow state 30 or message text 5 marks the leaving message. The time to the title
        // menu is measured from then.
        waitFor(() -> canvas.flowState == 30 || canvas.texts[5][0].equals(canvas.message));
        long message = System.currentTimeMillis();
        waitForTitleMenu();
        assertTrue(System.currentTimeMillis() - message >= 2500);
        // Leaving drops the level's tile map.
        assertNull(canvas.tileMap);
    }

    @Test
    public void suspendDuringALevelComesBackPausedWithSoundOff() {
        startLevelOne();
        canvas.hideNotify();
        // Suspending in a level stops the music at once. The check after 300 ms shows that play is
        // frozen too.
        assertEquals(-1, canvas.currentMusic);
        int heroY = canvas.heroY;
        pause(300);
        assertEquals(heroY, canvas.heroY);
        canvas.showNotify();
        // Resume comes back in the pause menu rather than straight into play, with sound switched
        // off.
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 1);
        assertFalse(canvas.soundOn);
        assertEquals(0, canvas.menuLayout[1][2]);
        assertEquals(-1, canvas.currentMusic);
    }
}
