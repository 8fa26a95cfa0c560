import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host, inside the test JVM, and plays it with keys as
 * the host passes them to the canvas.
 */
public abstract class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    Game game;
    GameCanvas canvas;

    /** Starts the MIDlet; a store from an earlier start is handed on, as a phone keeps its records. */
    void start(RecordStoreManager store, String... extra) {
        String[] args = new String[5 + extra.length];
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"}, 0, args, 0, 5);
        System.arraycopy(extra, 0, args, 5, extra.length);
        Headless.main(args);
        if (store != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
    }

    void startToMenu() {
        start(null);
        waitForTitleMenu();
    }

    void waitForTitleMenu() {
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 0 && canvas.flowState == 12);
    }

    /** Starts once to save progress as saveSettings writes it, then starts again to the menu. */
    void startToMenuWithSaved(int level, int character) {
        startToMenu();
        canvas.unlockedLevels = level;
        canvas.selectedCharacter = character;
        canvas.saveSettings();
        canvas.exitRequested = true;
        waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        start(MIDletBridge.getRecordStoreManager());
        waitForTitleMenu();
    }

    /**
     * New game from a fresh start, the first runner, then waits for play after the level popup and
     * for a frame that has latched no key, so the next press is seen as a new one.
     */
    void startLevelOne() {
        startToMenu();
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 41);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.flowState == 22 && canvas.screenState == 0 && canvas.popupText == null
                && canvas.lastFrameFire == 0);
    }

    /** Holds left or right until the runner's x has reached x. */
    void steerTo(int x) {
        int key = x > canvas.heroX ? RIGHT : LEFT;
        canvas.keyPressed(key);
        waitFor(() -> key == RIGHT ? canvas.heroX >= x : canvas.heroX <= x);
        canvas.keyReleased(key);
    }

    /** Waits for the hint with the given text to open over the paused level. */
    void waitForHint(int text) {
        waitFor(() -> canvas.screenState == 22 && canvas.currentScreen == 6);
        assertEquals(text, canvas.infoTextIndex);
    }

    /** Waits for the hint with the given text, then closes it. */
    void closeHint(int text) {
        waitForHint(text);
        press(SOFT_RIGHT);
        waitFor(() -> canvas.screenState == 0);
    }

    /** Holds the key for a few frames, then lets it go for a few more. */
    void press(int key) {
        canvas.keyPressed(key);
        pause(200);
        canvas.keyReleased(key);
        pause(200);
    }

    /** Moves the main or pause menu to the item with the given action. */
    void select(int action) {
        for (int i = 0; i < 10 && canvas.menuLayout[canvas.menuSelection][1] != action; i++) {
            press(DOWN);
        }
    }

    /** Opens the selected item's confirmation, backs out of it, and checks the menu kept the item. */
    void openConfirmationAndBackOut() {
        int item = canvas.menuSelection;
        press(SOFT_RIGHT);
        assertEquals(4, canvas.currentScreen);
        press(SOFT_LEFT);
        assertEquals(0, canvas.currentScreen);
        assertEquals(item, canvas.menuSelection);
    }

    /** Paints one frame into an image of the screen's size and returns its pixels. */
    int[] frame() {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight + 7);
        synchronized (canvas) {
            canvas.repaintNeeded = true;
            canvas.menuRepaint = true;
            canvas.selectionDirty = canvas.selectionData != null;
            canvas.gameDirty = canvas.tileMap != null && canvas.flowState == 22;
            canvas.paint(image.getGraphics());
        }
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    int pixel(int[] rgb, int x, int y) {
        return rgb[y * canvas.screenWidth + x] & 0xFFFFFF;
    }

    void waitFor(Callable<Boolean> condition) {
        waitFor(condition, 15000);
    }

    void waitFor(Callable<Boolean> condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out: flowState " + canvas.flowState + " screenState "
                            + canvas.screenState + " currentScreen " + canvas.currentScreen);
                }
                pause(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        if (canvas != null) {
            canvas.exitRequested = true;
            pause(300);
        }
    }
}
