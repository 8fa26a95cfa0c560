/*
 * Checks the title menu's jobs through its keys. Each test starts the MIDlet fresh, waits for the
 * menu, then presses keys and asserts on canvas fields, the record store or the emulated device.
 * select moves the cursor by menu action, so tests name items by action rather than position.
 * Tests that restart hand the first run's record store manager to the second start so the records
 * carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The title menu's jobs, each played from a fresh start of the MIDlet. */
public class MenuTest extends Host {

    @Test
    public void startShowsSplashThenMenuWithTitleMusic() {
        start(null);
        waitFor(() -> canvas.screenState == 11);
        long splash = System.currentTimeMillis();
        waitFor(() -> canvas.screenState == 22 && canvas.flowState == 12);
        // The splash must stay up at least 2500 ms. Polling can only lengthen the measured time,
        // so this is a lower bound.
        assertTrue(System.currentTimeMillis() - splash >= 2500);
        assertEquals(0, canvas.currentScreen);
        assertEquals(0, canvas.currentMusic);
        assertEquals(6, canvas.menuItems.length);
    }

    @Test
    public void menuWrapsAndConfirmsWithSoftKeyOrFire() {
        startToMenu();
        press(UP);
        // Up from the first item wraps to the last of the six, and down from there wraps back to
        // 0.
        assertEquals(5, canvas.menuSelection);
        press(DOWN);
        assertEquals(0, canvas.menuSelection);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // FIRE confirms like the right soft key. Three downs reach the item whose screen is 2, and
        // one more down reaches the item whose screen is 3.
        press(FIRE);
        assertEquals(2, canvas.currentScreen);
        press(SOFT_LEFT);
        assertEquals(0, canvas.currentScreen);
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(3, canvas.currentScreen);
    }

    @Test
    public void soundToggleStopsAndRestartsTitleMusic() {
        startToMenu();
        // Action 8 is the sound toggle. Off stops the music (-1) and on restarts title track 0.
        select(8);
        press(SOFT_RIGHT);
        assertFalse(canvas.soundOn);
        assertEquals(-1, canvas.currentMusic);
        press(SOFT_RIGHT);
        assertTrue(canvas.soundOn);
        assertEquals(0, canvas.currentMusic);
    }

    @Test
    public void vibrationToggleVibratesWhenTurnedOn() {
        final List<Object> vibrations = new ArrayList<Object>();
        final Device device = DeviceFactory.getDevice();
        // Wraps the current emulated device in a dynamic proxy. The proxy records each vibrate
        // argument and forwards every call to the real device, so the game sees the same
        // behaviour.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            startToMenu();
            select(9);
            press(SOFT_RIGHT);
            assertFalse(canvas.vibrateOn);
            // Turning vibration off must not vibrate. Turning it on must vibrate exactly once.
            assertTrue(vibrations.isEmpty());
            press(SOFT_RIGHT);
            assertTrue(canvas.vibrateOn);
            assertEquals(1, vibrations.size());
        } finally {
            // Puts the real device back, so later tests in this JVM do not record into this list.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void helpTurnsPagesAndReturnsToItsItem() {
        startToMenu();
        select(2);
        int helpItem = canvas.menuSelection;
        press(SOFT_RIGHT);
        assertEquals(2, canvas.currentScreen);
        assertTrue(canvas.textCount >= 4);
        press(DOWN);
        // Help moves two lines per step. DOWN takes textPos to 2 and UP takes it back to 0.
        assertEquals(2, canvas.textPos);
        press(UP);
        assertEquals(0, canvas.textPos);
        // One right soft key press per two lines of textCount steps past the last page and back to
        // the menu.
        for (int page = 0; page < canvas.textCount; page += 2) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, canvas.currentScreen);
        assertEquals(helpItem, canvas.menuSelection);
        press(SOFT_RIGHT);
        // Opening help again and backing out with the left soft key also returns to the help item.
        press(SOFT_LEFT);
        assertEquals(0, canvas.currentScreen);
        assertEquals(helpItem, canvas.menuSelection);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        // Writes a temporary JAD for the emulator to read via --propertiesjad. Both the About text
        // and the third menu item's label must show its version.
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Bull Run\nMIDlet-Version: 1.2.3\nMIDlet-Vendor: game\n");
        out.close();
        start(null, "--propertiesjad", jad.getPath());
        waitForTitleMenu();
        select(3);
        press(SOFT_RIGHT);
        assertEquals(3, canvas.currentScreen);
        assertEquals("1.2.3", canvas.texts[12][2]);
        assertEquals("1.2.3", canvas.menuItems[2][0]);
    }

    @Test
    public void exitAsksThenSavesAndDestroys() throws Exception {
        startToMenu();
        select(4);
        // Backs out once first to check the confirmation keeps the selection, then confirms with
        // FIRE.
        openConfirmationAndBackOut();
        press(SOFT_RIGHT);
        press(FIRE);
        // The MIDlet counts as destroyed once the bridge drops its context. A single record in
        // "prefs" shows the settings were saved on the way out.
        waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        assertEquals(-1, canvas.currentMusic);
        RecordStore prefs = RecordStore.openRecordStore("prefs", false);
        assertEquals(1, prefs.getNumRecords());
        prefs.closeRecordStore();
    }

    @Test
    public void settingsSurviveARestart() {
        startToMenu();
        assertTrue(canvas.soundOn);
        assertEquals(1, canvas.unlockedLevels);
        select(8);
        press(SOFT_RIGHT);
        select(9);
        press(SOFT_RIGHT);
        // Set directly, without keys, to values that differ from the defaults, so each one seen
        // after the restart must have come from the record.
        canvas.unlockedLevels = 4;
        canvas.selectedCharacter = 2;
        canvas.totalScore = 1234;
        canvas.bestScore = 5678;
        canvas.allLevelsUnlocked = true;
        select(4);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        // The memory store lives only in this manager, so passing it to the next start is what
        // keeps the records.
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        start(store);
        waitForTitleMenu();
        assertFalse(canvas.soundOn);
        assertFalse(canvas.vibrateOn);
        assertEquals(4, canvas.unlockedLevels);
        assertEquals(2, canvas.selectedCharacter);
        assertEquals(1234, canvas.totalScore);
        assertEquals(5678, canvas.bestScore);
        assertTrue(canvas.allLevelsUnlocked);
    }

    @Test
    public void suspendStopsMusicAndResumeRebuildsMenuWithSoundOff() {
        startToMenu();
        assertNotNull(canvas.player);
        // hideNotify stops the music at once.
        canvas.hideNotify();
        assertEquals(-1, canvas.currentMusic);
        canvas.showNotify();
        // showNotify rebuilds the screen. Waiting until stateChanged clears lets the asserts see
        // the rebuilt menu: sound off, the sound item's value 0 and no music.
        waitFor(() -> !canvas.stateChanged);
        assertFalse(canvas.soundOn);
        assertEquals(0, canvas.currentScreen);
        assertEquals(0, canvas.menuLayout[1][2]);
        assertEquals(-1, canvas.currentMusic);
    }
}
