/*
 * Tests GameCanvas rules in isolation. One shared Host starts the MIDlet once for the class, and
 * each test builds its own GameCanvas on that MIDlet, sets its fields directly and calls the
 * methods under test. Nothing goes through keys or frame timing here, so each assert checks one
 * method's result for hand-chosen input, and the expected numbers can be traced by hand.
 */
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
    /**
     * An anonymous subclass, since Host is abstract. It is static so one running MIDlet serves
     * every test in the class.
     */
    static Host host = new Host() { };
    /**
     * JUnit builds a new instance per test after startHost has run, so host.game is already set
     * here.
     */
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
        // Braces group lines into one entry. Two blank lines in a row become one " " line, while a
        // single blank line between C and D is dropped. A bar splits a line into two entries, and
        // the trailing newline adds nothing.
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
        // The width fits "aaa bbb ", so the extra spaces are dropped at the break.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, c.wrapText("aaa bbb   ccc", width, font));
        // One pixel short of "aaa bbb" breaks at the space.
        assertArrayEquals(new String[] {"aaa", "bbb"}, c.wrapText("aaa bbb", font.stringWidth("aaa bbb") - 1, font));
        // A word wider than the line is cut mid-word, here after four letters.
        assertArrayEquals(new String[] {"aaaa", "aaa"}, c.wrapText("aaaaaaa", font.stringWidth("aaaa") + 1, font));
        // A lone space survives as one line.
        assertArrayEquals(new String[] {" "}, c.wrapText(" ", width, font));
    }

    @Test
    public void layoutTextBreaksPagesAtBlankLinesAndKeepsEveryLine() {
        // A clip three font lines high makes each page hold three lines.
        c.setClipRect(0, 0, 176, c.getFont(0).getHeight() * 3);
        c.addTextLines(0, new String[] {"1", "2", " ", "3", "4", "5", "6", " ", " "});
        c.layoutText();
        assertEquals(6, c.textCount);
        // lineBreaks holds a start and a count per page: (0,2), (3,3), (6,3). The blank at index 2
        // ends the first page early and is skipped. The two trailing blanks still fill the last
        // page, so every line is kept and textCount is twice the page count.
        assertArrayEquals(new short[] {0, 2, 3, 3, 6, 3}, java.util.Arrays.copyOf(c.lineBreaks, 6));
    }

    @Test
    public void handleMenuInputCyclesOptionsAndGoesBack() {
        c.setClipRect(0, 0, 176, 200);
        // Adds a two-value option with action 8 and value 1, then Help with action 2.
        c.addMenuItems(0, new String[] {"off", "on"}, 8, 1);
        c.addFirstTextItem(0, new String[] {"Help"}, 2);
        c.showMenu();
        // Both (0,1) and (0,2) on the option report action 8 and flip its value, first from 1 to
        // 0, then back to 1.
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(8, c.menuResult);
        assertEquals(0, c.getMenuValue());
        assertTrue(c.handleMenuInput(0, 2));
        assertEquals(1, c.getMenuValue());
        // (1,0) moves to the next item and reports nothing.
        assertFalse(c.handleMenuInput(1, 0));
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(2, c.menuResult);
        assertEquals(0, c.getMenuValue());
        // (0,-1) gives -10. After layoutText, the same confirm gives -2 instead of the item's
        // action.
        assertTrue(c.handleMenuInput(0, -1));
        assertEquals(-10, c.menuResult);
        c.layoutText();
        assertTrue(c.handleMenuInput(0, 1));
        assertEquals(-2, c.menuResult);
    }

    @Test
    public void loadSettingsFallsBackToDefaultsOnAShortRecord() {
        // A three-byte record is too short, so loadSettings keeps the defaults and settingsData
        // gets its full 13 bytes.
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
        // The first refusal raises lockedNoticeShown. A second fire while the notice is up clears
        // it and still refuses. Only allLevelsUnlocked lets runner 3 through.
        assertFalse(c.selectCharacter());
        assertTrue(c.lockedNoticeShown);
        assertFalse(c.selectCharacter());
        assertFalse(c.lockedNoticeShown);
        c.allLevelsUnlocked = true;
        assertTrue(c.selectCharacter());
        assertEquals(3, c.selectedCharacter);
    }

    static Animation animation(int length, int delay, int mode) {
        Animation a = new Animation();
        a.setup(0, 0, 0, length, delay, mode);
        return a;
    }

    /**
     * Lists the position after each advance, or "end" when advance returns true.
     */
    static String positions(Animation a, int advances) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < advances; i++) {
            b.append(a.advance() ? "end" : "" + a.position).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void animationEndModes() {
        // Mode 0 reports end on the advance past the last frame.
        assertEquals("1 end", positions(animation(2, 0, 0), 2));
        // Mode 1 loops and mode 2 holds the last frame.
        assertEquals("1 2 0 1", positions(animation(3, 0, 1), 4));
        assertEquals("1 1 1", positions(animation(2, 0, 2), 3));
        // Mode 3 falls back to 0 and stays there. Mode 5 runs forward to 3, back to 0, then
        // forward again.
        assertEquals("1 0 0", positions(animation(2, 0, 3), 3));
        assertEquals("1 2 3 2 1 0 1", positions(animation(4, 0, 5), 7));
        Animation cycles = animation(2, 0, 4);
        cycles.cycles = 2;
        // Mode 4 loops for the set number of cycles, then ends.
        assertEquals("1 0 1 end", positions(cycles, 4));
        Animation holdAfterCycles = animation(2, 0, 7);
        holdAfterCycles.cycles = 2;
        // Mode 7 holds the last frame once the cycles are spent, leaving repeatCounter at 0.
        assertEquals("1 0 1 1 1", positions(holdAfterCycles, 5));
        assertEquals(0, holdAfterCycles.repeatCounter);
        Animation backwards = animation(3, 0, 0x12);
        // 0x10 starts at the last frame and runs backwards, then holds at 0.
        assertEquals("2 1 0 0 0", backwards.position + " " + positions(backwards, 4));
        // A delay of 2 shows each frame for two advances.
        assertEquals("0 0 1 1 1 2", positions(animation(3, 2, 1), 6));
        assertEquals("1 0 0 0", positions(animation(2, 0, 0x21), 4));
        Animation sheets = animation(1, 0, 0x305);
        // The second byte of the mode sets the sheet: 0x305 gives sheet 3.
        assertEquals(3, sheets.sheet);
    }

    @Test
    public void isFreeKnowsHalvesAndSlopes() {
        // With a single row, x / 12 picks the tile.
        c.levelWidth = 7;
        c.levelCollision = new byte[] {1, 2, 3, 8, 9, 10, 11};
        // At y 0, kind 2 blocks only its left six pixels and kind 3 only its right six.
        assertFalse(c.isFree(5, 0));
        assertFalse(c.isFree(12 + 5, 0));
        assertTrue(c.isFree(12 + 6, 0));
        assertTrue(c.isFree(24 + 5, 0));
        assertFalse(c.isFree(24 + 6, 0));
        // At y 6, kinds 8 to 11 change between blocked and free at offsets 4, 9, 10 and 3. Y 12
        // lies past the row and reads as free.
        assertFalse(c.isFree(36 + 4, 6));
        assertTrue(c.isFree(36 + 3, 6));
        assertFalse(c.isFree(48 + 8, 6));
        assertTrue(c.isFree(48 + 9, 6));
        assertFalse(c.isFree(60 + 10, 6));
        assertTrue(c.isFree(60 + 9, 6));
        assertFalse(c.isFree(72 + 2, 6));
        assertTrue(c.isFree(72 + 3, 6));
        assertTrue(c.isFree(5, 12));
    }

    @Test
    public void canMoveOffersASlideOnlyWhereTheSpanFitsBeside() {
        c.levelWidth = 5;
        c.levelCollision = new byte[] {0, 0, 1, 0, 0};
        // Tile 1 fills x 24 to 35. A span of 8 from x 14 clears it.
        assertTrue(c.canMove(14, 0, 8, 0));
        // From x 20 the span is refused with a slide of -5, leftward.
        assertFalse(c.canMove(20, 0, 8, 0));
        assertEquals(-5, c.slideOffset);
        assertEquals(-1, c.slideDirection);
        // From x 29 the span is refused with a slide of 7, to the right.
        assertFalse(c.canMove(29, 0, 8, 3));
        assertEquals(7, c.slideOffset);
        assertEquals(1, c.slideDirection);
        c.levelCollision = new byte[] {1, 0, 1, 0, 0};
        // With blocks on both sides of column 1, a span of 12 from x 8 offers no slide, so
        // slideOffset is 0.
        assertFalse(c.canMove(8, 0, 12, 0));
        assertEquals(0, c.slideOffset);
    }

    @Test
    public void poolsRefuseMoreThanSixBullsSixteenEffectsAndThirtyTwoSprites() {
        c.initEnemies();
        c.initEffects();
        c.initSprites();
        // Each spawn returns an index, or -1 once its pool is full: six bulls, sixteen effects and
        // thirty-two sprites.
        for (int i = 0; i < 32; i++) {
            assertTrue(i >= 6 || c.spawnEnemy(0, 0, 866) >= 0);
            assertTrue(i >= 16 || c.spawnEffect(0, 0, 20) >= 0);
            assertTrue(c.spawnSprite(-1, 0, 0, 0, 1, 1, 1) >= 0);
        }
        assertEquals(-1, c.spawnEnemy(0, 0, 866));
        assertEquals(-1, c.spawnEffect(0, 0, 20));
        assertEquals(-1, c.spawnSprite(-1, 0, 0, 0, 1, 1, 1));
    }

    /** A level of open street, 15 wide and 40 rows, with the runner at his start. */
    void openStreet() {
        c.levelWidth = 15;
        c.levelRows = 40;
        c.gameWidth = 162;
        // All zeros, so every tile is open.
        c.levelCollision = new byte[15 * 40];
        c.tileMap = new TileMap();
        c.initSprites();
        c.initEffects();
        c.initEnemies();
        // initHero runs last, after the pools it may spawn into are reset.
        c.initHero();
    }

    /** Starts the runner's special move and plays frames until it is over. */
    void playSpecialMove() {
        c.startSpecialMove();
        // Plays up to 100 frames, updating sprites before the hero each frame, and stops as soon
        // as heroState leaves 1.
        for (int frame = 0; frame < 100 && c.heroState == 1; frame++) {
            c.updateSpriteList();
            c.updateHero();
        }
    }

    @Test
    public void eachRunnersSpecialMoveEndsBackInTheWalk() {
        for (int runner = 0; runner < 4; runner++) {
            openStreet();
            c.characterType = runner;
            playSpecialMove();
            assertEquals(0, c.heroState);
            // Only runner 1's move leaves an effect behind.
            assertEquals(runner == 1 ? 1 : 0, c.effectCount);
        }
    }

    @Test
    public void theGermansMoveIntoACeilingLeavesHimWhereHeStood() {
        openStreet();
        for (int column = 5; column <= 8; column++) {
            // A solid row 33 across columns 5 to 8 sits just above the runner.
            c.levelCollision[33 * 15 + column] = 1;
        }
        c.characterType = 1;
        // The runner's y is held in fixed point shifted 8 bits. The move must leave it exactly as
        // it was.
        c.heroYFixed = (34 * 12 - 18) << 8;
        c.heroSpeed = 845;
        playSpecialMove();
        assertEquals((34 * 12 - 18) << 8, c.heroYFixed);
    }

    @Test
    public void blocksCostSpeedDownToZeroAndTheRunnerIsTossedWhenHisLimitRunsOut() {
        openStreet();
        c.levelCollision[30 * 15 + 3] = 12;
        c.heroSpeed = 300;
        // Hitting kind 12 at speed 300 leaves 90.
        c.hitTile(3 * 12, 30 * 12, true, true);
        assertEquals(90, c.heroSpeed);
        c.levelCollision[30 * 15 + 3] = 15;
        // Hitting kind 15 takes the speed to 0 and clears the tile.
        c.hitTile(3 * 12, 30 * 12, true, true);
        assertEquals(0, c.heroSpeed);
        assertEquals(0, c.levelCollision[30 * 15 + 3]);
        c.levelCollision[30 * 15 + 3] = 16;
        // Hitting kind 16 with both flags false leaves the tile in place.
        c.hitTile(3 * 12, 30 * 12, false, false);
        assertEquals(16, c.levelCollision[30 * 15 + 3]);
        // A speed limit below zero makes heroWalk toss the runner: state 2, action 1.
        c.heroSpeedLimit = -1;
        c.heroWalk();
        assertEquals(2, c.heroState);
        assertEquals(1, c.heroAction);
    }

    @Test
    public void aHintOpensOncePerLoadAndOnlyOnLevelOne() {
        c.texts = c.parseTexts(c.loadBytes("/Textos.txt"));
        c.levelNumber = 2;
        // Marks a hint, but on level 2 it is never shown.
        c.markHint(4);
        assertFalse(c.showPendingHint());
        c.levelNumber = 1;
        // On level 1 the marked hint opens text 29.
        assertTrue(c.showPendingHint());
        assertEquals(29, c.infoTextIndex);
        // Marking the same hint again opens nothing. Only clearHints lets it open again.
        c.markHint(4);
        assertFalse(c.showPendingHint());
        c.clearHints();
        c.markHint(4);
        assertTrue(c.showPendingHint());
    }

    @Test
    public void tileMapClampsWrapsAndRedrawsAnInvalidatedTile() {
        TileMap map = new TileMap();
        map.setViewSize(162, 213);
        byte[] tiles = new byte[20 * 30];
        java.util.Arrays.fill(tiles, (byte) 1);
        byte[] codes = new byte[20 * 30];
        map.objectImage = javax.microedition.lcdui.Image.createImage(12, 12);
        map.objectData = new byte[46 * 6];
        map.setMapData(tiles, codes, new byte[3], 20, 30, map.objectImage, map.objectImage, 8);
        assertEquals(1, map.tileCacheShorts[0]);
        // scrollTo clamps to the map minus the view: 0 to 78 across and 0 to 147 down.
        map.scrollTo(-5, 10000);
        assertEquals(0, map.scrollX);
        assertEquals(30 * 12 - 213, map.scrollY);
        map.scrollTo(1000, -1);
        assertEquals(20 * 12 - 162, map.scrollX);
        assertEquals(0, map.scrollY);
        // setScroll wraps instead: -5 becomes 235 and 373 becomes 13. The column becomes 19 and
        // its cell 19 modulo viewCols.
        map.setScroll(-5, 30 * 12 + 13);
        assertEquals(20 * 12 - 5, map.scrollX);
        assertEquals(13, map.scrollY);
        assertEquals(19, map.tileX);
        assertEquals(19 % map.viewCols, map.cellX);
        map.setScroll(0, 0);
        // Changing a code alone does not reach the cache, even after refresh.
        codes[2 * 20 + 3] = 16;
        map.refresh();
        assertEquals(1, map.tileCacheShorts[2 * map.viewCols + 3]);
        // invalidateTile makes refresh rebuild the cell as code << 8 | tile.
        map.invalidateTile(3, 2);
        map.refresh();
        assertEquals(16 << 8 | 1, map.tileCacheShorts[2 * map.viewCols + 3]);
        java.util.Arrays.fill(tiles, (byte) 2);
        // Calling setMapData again refills the whole cache from the new tiles.
        map.setMapData(tiles, codes, new byte[3], 20, 30, map.objectImage, map.objectImage, 8);
        assertEquals(2, map.tileCacheShorts[5 * map.viewCols + 5]);
    }
}
