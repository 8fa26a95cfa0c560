import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, run on a canvas of their own beside one running MIDlet. */
public class RulesTest {
    static Host host = new Host() { };
    GameCanvas c = new GameCanvas(host.game);

    @BeforeClass
    public static void startHost() {
        host.start(null);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void parseTextsReadsLinesGroupsBlanksAndBars() {
        String[][] t = c.parseTexts("One\n{\nA\nB\n\n\nC\n\nD\n}\nE|F\n".getBytes());
        assertEquals(4, t.length);
        assertArrayEquals(new String[] {"One"}, t[0]);
        assertArrayEquals(new String[] {"A", "B", " ", "C", "D"}, t[1]);
        assertArrayEquals(new String[] {"E"}, t[2]);
        assertArrayEquals(new String[] {"F"}, t[3]);
    }

    @Test
    public void wrapTextBreaksAtSpacesOrMidWord() {
        Font font = c.getFont(0);
        int width = font.stringWidth("aaa bbb ");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, c.wrapText("aaa bbb   ccc", width, font));
        assertArrayEquals(new String[] {"aaa", "bbb"}, c.wrapText("aaa bbb", font.stringWidth("aaa bbb") - 1, font));
        assertArrayEquals(new String[] {"aaaa", "aaa"}, c.wrapText("aaaaaaa", font.stringWidth("aaaa") + 1, font));
        assertArrayEquals(new String[] {" "}, c.wrapText(" ", width, font));
    }

    @Test
    public void layoutTextBreaksPagesAtBlankLinesAndKeepsEveryLine() {
        c.setClipRect(0, 0, 176, c.getFont(0).getHeight() * 3);
        c.addTextLines(0, new String[] {"1", "2", " ", "3", "4", "5", "6", " ", " "});
        c.layoutText();
        assertEquals(6, c.textCount);
        assertArrayEquals(new short[] {0, 2, 3, 3, 6, 3}, java.util.Arrays.copyOf(c.lineBreaks, 6));
    }

    @Test
    public void handleMenuInputCyclesOptionsAndGoesBack() {
        c.setClipRect(0, 0, 176, 200);
        c.addMenuItems(0, new String[] {"off", "on"}, 8, 1);
        c.addFirstTextItem(0, new String[] {"Help"}, 2);
        c.showMenu();
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(8, c.menuResult);
        assertEquals(0, c.getMenuValue());
        assertTrue(c.handleMenuInput(0, 2));
        assertEquals(1, c.getMenuValue());
        assertFalse(c.handleMenuInput(1, 0));
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(2, c.menuResult);
        assertEquals(0, c.getMenuValue());
        assertTrue(c.handleMenuInput(0, -1));
        assertEquals(-10, c.menuResult);
        c.layoutText();
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(-2, c.menuResult);
    }

    @Test
    public void loadSettingsFallsBackToDefaultsOnAShortRecord() {
        c.syncRecord(new byte[] {0, 0, 5});
        c.loadSettings();
        assertTrue(c.soundOn);
        assertTrue(c.vibrateOn);
        assertEquals(1, c.unlockedLevels);
        assertEquals(13, c.settingsData.length);
    }

    @Test
    public void theFourthRunnerIsRefusedUntilAllLevelsAreWon() {
        c.selectedCharacter = 3;
        c.frameFire = 1;
        assertFalse(c.selectCharacter());
        assertTrue(c.confirmFocus);
        assertFalse(c.selectCharacter());
        assertFalse(c.confirmFocus);
        c.allLevelsUnlocked = true;
        assertTrue(c.selectCharacter());
        assertEquals(3, c.selectedCharacter);
    }
}
