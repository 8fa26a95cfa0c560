/*
 * Drives the game through Host's helpers from a fresh start to the menu, then checks drawn pixels
 * and canvas fields after key presses. Each test first calls startToMenu. press and waitFor move
 * the flow forward, and frame with pixel reads back what was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title screen's art and the character selection, played from a fresh start. */
public class SelectionTest extends Host {

    @Test
    public void menuDrawsOverTheTitleImageWithItsSoftkeys() {
        startToMenu();
        int[] rgb = frame();
        assertEquals(canvas.titleImage.getWidth(), canvas.screenWidth);
        assertEquals(0x961E1E, pixel(rgb, 10, 10));
        // A y of screenHeight + 3 lies below the canvas height, so these reads sample the softkey
        // row at its left and right ends.
        assertEquals(0, pixel(rgb, 5, canvas.screenHeight + 3));
        assertEquals(0xFFDC00, pixel(rgb, canvas.screenWidth - 5, canvas.screenHeight + 3));
    }

    @Test
    public void selectionMovesWithinTheRunnersKeepsTheFourthLockedAndGoesBack() {
        startToMenu();
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 41);
        assertEquals(0x285AA0, pixel(frame(), 2, 2));
        press(LEFT);
        assertEquals(0, canvas.selectedCharacter);
        press(RIGHT);
        assertEquals(1, canvas.selectedCharacter);
        // Four DOWN presses from slot 1 end at 3, so the selection stops at the fourth slot.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals(3, canvas.selectedCharacter);
        // FIRE on slot 3 only shows the locked notice, and flowState stays 41.
        press(FIRE);
        assertTrue(canvas.lockedNoticeShown);
        assertEquals(41, canvas.flowState);
        press(SOFT_LEFT);
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 0);
        assertEquals(12, canvas.flowState);
    }

    @Test
    public void confirmingARunnerKeepsTheChoiceAndLoadsLevelOne() {
        startToMenu();
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 41);
        press(RIGHT);
        press(RIGHT);
        // The two RIGHT presses reach slot 2. SOFT_RIGHT confirms it, and the wait lasts until a
        // tileMap exists.
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 22 && canvas.tileMap != null);
        assertEquals(2, canvas.selectedCharacter);
        assertEquals(2, canvas.characterType);
        assertEquals(1, canvas.levelNumber);
    }
}
