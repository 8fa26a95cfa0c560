/*
 * Runs a MIDP game on its own thread. run loads resources, then each frame it latches key input,
 * advances the state machine chosen by screenState and repaints synchronously through paint and
 * paintFrame. screenState 0 steps updateFlow through splash, title menu, character selection,
 * levels and exit. State 11 plays a timed splash sequence, and 22 drives menus that openScreen
 * builds from texts parsed out of a resource file. In a level, updateLevel moves pooled sprites,
 * enemies and effects over a byte collision grid, and paintGame draws them over the TileMap.
 * Settings and scores persist in one RecordStore record.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the Canvas shown on screen and as the Runnable for the game thread. game is the
 * MIDlet, used for Display access, for destroyApp at exit and for reading the version property.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
	public Game game;
	/**
	 * Set only by flow state 36. Once it is true, run leaves its loop, stops music, saves settings
	 * through shutdown and destroys the MIDlet.
	 */
	public boolean exitRequested;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is true, run skips input latching and
	 * all updates but still sleeps one frame at a time.
	 */
	public boolean paused;
	/**
	 * Raised by showNotify so that run calls enterState once, right after the next updateState.
	 */
	public boolean needsInit;
	/**
	 * Also raised by showNotify. run handles it after that frame's repaint by requesting a pause
	 * of a running level, rebuilding a title or pause menu, and passing a saved endless track back
	 * to playMusic.
	 */
	public boolean stateChanged;
	/**
	 * Track and loop count saved by hideNotify before the music stops; -1 means nothing was
	 * playing.
	 */
	public int savedMusicIndex;
	public int savedMusicLoop;
	/**
	 * Level the next game starts from, where 1 means a fresh game. It is kept in settings byte 2
	 * and moves to the next level after each win.
	 */
	public int unlockedLevels;
	public boolean started;
	public long frameStartTime;
	public int sleepTime;
	/**
	 * Target frame length in milliseconds; run sleeps for whatever part of it the frame's work
	 * left over.
	 */
	public int frameDelay = 65;
	public Graphics graphics;
	// input latched at the start of the current frame
	public int frameFire;
	public int frameDirX;
	public int frameDirY;
	public int frameKeyCode;
	// raw input as set by the key handlers
	public int fireKey;
	public int dirX;
	public int dirY;
	public int keyCode;
	// input latched at the start of the previous frame
	public int lastFrameFire;
	public int lastFrameDirX;
	public int lastFrameDirY;
	public boolean keyPending;
	/**
	 * Selects which updater run calls: 0 runs updateFlow, 11 runs updateAnimation and 22 runs
	 * updateMenu. Any other value leaves the frame with no update.
	 */
	public int screenState;
	/**
	 * screenState saved by openScreen, so that closing an info page on screen 6 can hand control
	 * back to it.
	 */
	public int previousScreen;
	public boolean soundOn;
	public boolean vibrateOn;
	public String[][] texts;
	public int animCount;
	public int animIndex;
	public String[] animImageNames;
	public int[] animColors;
	public int animDelay;
	public long animTimer;
	public boolean menuShown;
	public boolean menuRepaint;
	public boolean pageTurned;
	/**
	 * Menu kind read by handleMenuInput and paintMenu: 2 is scrolling text, 3 a list shown one
	 * item at a time, 4 paged text and 5 blank.
	 */
	public int menuType;
	public int menuSelection;
	/**
	 * Result of the last finished menu interaction, either an item's action id or one of the
	 * negative codes; handleMenuAction consumes it.
	 */
	public int menuResult;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int scrollOffset;
	public int scrollLimit;
	/**
	 * Parallel to menuLayout. Each row holds the option strings of one item, or a single line of
	 * text.
	 */
	public String[][] menuItems;
	/**
	 * One row per item: font id, action id, current option index, widest option width in pixels,
	 * and font height.
	 */
	public int[][] menuLayout;
	public int textPos;
	public int textCount;
	/**
	 * Pairs of (first item, item count), one pair per page, written by layoutText. textPos indexes
	 * the first short of the shown pair and textCount is the number of shorts used, so both move
	 * in steps of 2.
	 */
	public short[] lineBreaks;
	public int randomSeed;
	/**
	 * Five words mixed by nextRandom. The starting words are fixed, so only randomSeed varies
	 * between runs.
	 */
	public int[] randomState;
	public String message;
	public int messageX;
	public int messageY;
	public int messageColor;
	public int messageFlags;
	public boolean messageShown;
	/**
	 * Area in which drawLines positions text; setMessageRect sets it before each message is drawn.
	 */
	public int viewOffsetX;
	public int viewOffsetY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Scratch space for wrapText's line bounds. Each line takes two shorts, so the 512 entries
	 * hold at most 256 lines.
	 */
	public short[] wordBuffer;
	public int screenWidth;
	public int screenHeight;
	public int clearColor;
	/**
	 * Set by setClearColor. The next paintFrame fills the screen with clearColor once and then
	 * clears the flag.
	 */
	public boolean clearPending;
	public Image splashImage;
	public boolean repaintNeeded;
	public Player player;
	public String[] midiFiles;
	public int currentMusic;
	public int musicLoop;
	/**
	 * Frame indices into softkeyData, drawn at the left and right ends of the bottom bar.
	 */
	public int leftSoftkey;
	public int rightSoftkey;
	public Image softkeysImage;
	public byte[] softkeyData;
	public int currentScreen;
	/**
	 * Screen and selection that back returns to, recorded by openScreen before it switches
	 * screens.
	 */
	public int previousMenu;
	public int previousSelection;
	/**
	 * Action that confirmation screen 4 runs when its single item is confirmed.
	 */
	public int pendingAction;
	/**
	 * Set by actions that finish the menu. updateMenu then returns true, and updateState puts
	 * screenState back to 0.
	 */
	public boolean menuClosed;
	public Image titleImage;
	public int waitFrames;
	public boolean showCover;
	public boolean pauseRequested;
	public int totalScore;
	public int bestScore;
	public boolean allLevelsUnlocked;
	/**
	 * Current step of the top-level sequence run by updateFlow. It advances only while screenState
	 * is 0.
	 */
	public int flowState;
	/**
	 * Outcome of the running level: 0 means still playing, 1 completed, 2 lost and 3 left from the
	 * pause menu.
	 */
	public int levelResult;
	/**
	 * Set when the level view must be redrawn; paintScene clears it after calling paintGame.
	 */
	public boolean gameDirty;
	public TileMap tileMap;
	public byte[] levelTiles;
	public byte[] levelCollision;
	public byte[] tileTable;
	public Image tilesAImage;
	public Image tilesBImage;
	public int levelWidth;
	public int levelRows;
	public byte[] bullData;
	public byte[] fontData;
	public byte[] particleData;
	public byte[] objectData;
	public Image bullImage;
	public Image fontImage;
	public Image particleImage;
	public Image objectImage;
	public Image panelImage;
	public String popupText;
	public int levelNumber;
	public int gameWidth;
	public int gameHeight;
	public int levelScore;
	public int slideOffset;
	public int slideDirection;
	public int tileIndex;
	public int heroX;
	public int heroY;
	/**
	 * Hero position with 8 fractional bits. heroX and heroY are these values shifted right by 8.
	 */
	public int heroXFixed;
	public int heroYFixed;
	/**
	 * 0 is walking, 1 special move, 2 losing and 3 finishing; updateHero dispatches on this value.
	 */
	public int heroState;
	public int heroSpriteIndex;
	public int heroSpeedLimit;
	/**
	 * Upward speed in 1/256 pixel per frame. heroWalk eases heroSpeed toward heroSpeedLimit.
	 */
	public int heroSpeed;
	public byte[] characterData;
	public Image characterImage;
	public int characterType;
	/**
	 * Tile row the hero was last in. Each change of row costs one point of heroSpeedLimit.
	 */
	public int lastRow;
	public boolean hasBonus;
	public int stateStep;
	public int stateTimer;
	public int ropeSpriteA;
	public int ropeSpriteB;
	public int heroAction;
	public int actionTimer;
	public int finishTimer;
	public int enemyCount;
	/**
	 * Slot indices into enemies. The first enemyCount entries are live and the rest are free
	 * slots; effectOrder and spriteOrder use the same scheme.
	 */
	public int[] enemyOrder;
	public Enemy[] enemies;
	/**
	 * Slot of the enemy found by the last hitEnemyRect call that returned true.
	 */
	public int hitEnemy;
	public int effectCount;
	public int[] effectOrder;
	public Effect[] effects;
	public int spriteCount;
	public int[] spriteOrder;
	public Animation[] sprites;
	public byte[] selectionData;
	public Image selectionImage;
	public boolean selectionDirty;
	public int selectedCharacter;
	/**
	 * Toggled by confirming a locked character. It switches the text under the portrait to the
	 * locked notice.
	 */
	public boolean lockedNoticeShown;
	// pairs of (state, text index): 0 = not seen, 1 = pending, 2 = shown
	public int[] hintTable;
	/**
	 * texts group shown by screen 6: 23 is the level score page, and any other value is a hint
	 * text taken from hintTable.
	 */
	public int infoTextIndex;
	public byte[] settingsData;

	public GameCanvas(Game game) {
		this.exitRequested = false;
		this.paused = false;
		this.needsInit = false;
		this.stateChanged = false;
		this.savedMusicIndex = -1;
		this.started = false;
		this.keyPending = false;
		this.screenState = 0;
		this.soundOn = true;
		this.vibrateOn = true;
		this.animCount = 0;
		this.animIndex = 0;
		this.menuShown = false;
		this.menuRepaint = false;
		this.pageTurned = false;
		// Clock bits 8 to 11 give a starting index from 0 to 15, so the random sequence differs
		// from run to run.
		this.randomSeed = (int)(System.currentTimeMillis() >> 8 & 15);
		this.randomState = new int[]{440777937, 1385877358, -210086711, 541049956, 838251821};
		this.messageShown = false;
		this.viewOffsetX = 0;
		this.viewOffsetY = 0;
		// The sizes read here may differ from the full-screen sizes that initResources reads
		// later.
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();
		this.wordBuffer = new short[512];
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.clearPending = false;
		this.repaintNeeded = true;
		this.currentMusic = -1;
		this.showCover = false;
		this.pauseRequested = false;
		this.flowState = 0;
		this.hintTable = new int[]{0, 25, 0, 26, 0, 27, 0, 28, 0, 29, 0, 30, 0, 31, 0, 32};
		this.game = game;
	}

	public final void showNotify() {
		// Notifications that arrive before run has finished loading are ignored.
		if (!this.started) {
			return;
		}
		this.paused = false;
		this.needsInit = true;
		this.stateChanged = true;
		// Clears raw input so that a key held when the canvas was hidden is not still read as
		// pressed.
		this.dirY = this.keyCode = this.dirX = this.fireKey = 0;
	}

	public final void hideNotify() {
		if (!this.started) {
			return;
		}
		this.paused = true;
		// Remembers the current music before stopping it, so that run can restart it after the
		// next show.
		this.savedMusicIndex = this.currentMusic;
		this.savedMusicLoop = this.musicLoop;
		this.stopMusic();
	}

	public final void run() {
		System.gc();
		this.initResources();
		System.gc();
		this.started = true;
		// Each pass is one frame: latch input, update, possibly enter a new state, repaint, then
		// sleep to hold frameDelay.
		while (!this.exitRequested) {
			this.frameStartTime = System.currentTimeMillis();
			if (!this.paused) {
				// The previous values are copied before the new ones are taken. Comparing the
				// frame and lastFrame values therefore detects a key change on exactly the frame
				// it happens.
				this.lastFrameFire = this.frameFire;
				this.lastFrameDirX = this.frameDirX;
				this.lastFrameDirY = this.frameDirY;
				this.frameFire = this.fireKey;
				this.frameDirX = this.dirX;
				this.frameDirY = this.dirY;
				this.frameKeyCode = this.keyCode;
				if (this.keyPending) {
					this.keyPending = false;
					this.fireKey = 0;
				}
				// Any exception silently ends this frame's work, and the loop carries on with the
				// next frame.
				try {
					this.updateState();
					if (this.needsInit) {
						this.needsInit = false;
						this.enterState();
					}
					// Blocks until paint has run, so each paint sees the state that was just
					// updated.
					this.requestRepaint();
					if (this.stateChanged) {
						this.soundOn = false;
						// A level in flow state 22 is paused on return: the next updateFlow sees
						// pauseRequested and opens the pause menu.
						if (this.screenState == 0 && this.flowState == 22) {
							this.pauseRequested = true;
						}
						// A title or pause menu is rebuilt at the same selection, so its sound
						// toggle reflects the current soundOn.
						if (this.screenState == 22 && (this.currentScreen == 0 || this.currentScreen == 1)) {
							this.openScreen(this.currentScreen, this.menuSelection);
						}
						this.stateChanged = false;
						// Only a track saved with loop count 0, which playMusic turns into endless
						// looping, is passed back; one-shot tracks are not replayed.
						if (this.savedMusicIndex >= 0 && this.savedMusicLoop == 0) {
							this.playMusic(this.savedMusicIndex, this.savedMusicLoop);
						}
					}
				}
				catch (Exception exception) {}
			}
			// Example: with frameDelay 65, a 20 ms frame sleeps 45 ms. An 80 ms frame gives -15
			// and sleeps the 1 ms minimum.
			this.sleepTime = this.frameDelay - (int)(System.currentTimeMillis() - this.frameStartTime);
			try {
				Thread.sleep(this.sleepTime < 1 ? 1L : this.sleepTime);
			}
			catch (Exception exception) {}
		}
		// Reached only after exitRequested is set. shutdown writes the settings record before the
		// MIDlet is destroyed.
		this.stopMusic();
		this.shutdown();
		this.game.destroyApp(true);
	}

	public final void requestRepaint() {
		// paint draws nothing unless this flag is set. serviceRepaints then blocks until paint
		// returns and clears it.
		this.repaintNeeded = true;
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		// Repaints that were not requested through requestRepaint are ignored.
		if (!this.repaintNeeded) {
			return;
		}
		synchronized (this) {
			// Every draw helper uses this field, so those helpers work only inside paintFrame; the
			// field is cleared again afterwards.
			this.graphics = graphics;
			DirectUtils.getDirectGraphics(graphics);
			try {
				this.paintFrame();
			}
			catch (Exception exception) {}
			this.graphics = null;
			this.repaintNeeded = false;
		}
	}

	public final void keyPressed(int key) {
		// Each press first clears all input, so only the latest key counts. Keys -7 and -6 set
		// fire to 1 and -1, which menus read as confirm and back, while 5 and the FIRE action give
		// fire 2. Digit keys, * and # give keyCode 1 to 12, and digits also give a direction that
		// follows the keypad layout; for example, 7 gives dirX -1 and dirY 1.
		this.keyCode = 0;
		this.dirY = 0;
		this.dirX = 0;
		this.fireKey = 0;
		switch (key) {
			case -7: {
				this.fireKey = 1;
				return;
			}
			case -6: {
				this.fireKey = -1;
				return;
			}
			case Canvas.KEY_POUND: {
				this.keyCode = 12;
				return;
			}
			case Canvas.KEY_STAR: {
				this.keyCode = 11;
				return;
			}
			case Canvas.KEY_NUM0: {
				this.keyCode = 10;
				this.fireKey = 1;
				return;
			}
			case Canvas.KEY_NUM1: {
				this.keyCode = 1;
				this.dirY = -1;
				this.dirX = -1;
				return;
			}
			case Canvas.KEY_NUM2: {
				this.keyCode = 2;
				this.dirY = -1;
				return;
			}
			case Canvas.KEY_NUM3: {
				this.keyCode = 3;
				this.dirX = 1;
				this.dirY = -1;
				return;
			}
			case Canvas.KEY_NUM4: {
				this.keyCode = 4;
				this.dirX = -1;
				return;
			}
			case Canvas.KEY_NUM5: {
				this.keyCode = 5;
				this.fireKey = 2;
				return;
			}
			case Canvas.KEY_NUM6: {
				this.keyCode = 6;
				this.dirX = 1;
				return;
			}
			case Canvas.KEY_NUM7: {
				this.keyCode = 7;
				this.dirX = -1;
				this.dirY = 1;
				return;
			}
			case Canvas.KEY_NUM8: {
				this.keyCode = 8;
				this.dirY = 1;
				return;
			}
			case Canvas.KEY_NUM9: {
				this.keyCode = 9;
				this.dirY = 1;
				this.dirX = 1;
				return;
			}
			default: {
				// Keys without a fixed mapping go through getGameAction, so arrow keys produce
				// single directions.
				switch (this.getGameAction(key)) {
					case Canvas.UP: {
						this.dirY = -1;
						return;
					}
					case Canvas.LEFT: {
						this.dirX = -1;
						return;
					}
					case Canvas.RIGHT: {
						this.dirX = 1;
						return;
					}
					case Canvas.DOWN: {
						this.dirY = 1;
						return;
					}
					case Canvas.FIRE: {
						this.fireKey = 2;
						return;
					}
					default: {
						return;
					}
				}
			}
		}
	}

	public final void keyReleased(int key) {
		// Any release clears all input, even while another key is still held down.
		this.keyCode = 0;
		this.dirY = 0;
		this.dirX = 0;
		this.fireKey = 0;
	}

	public final void initResources() {
		this.setFullScreenMode(true);
		try {
			Thread.sleep(300L);
		}
		catch (Exception exception) {}
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// The first white fill covers the whole canvas, bar strip included, before the height is
		// reduced.
		this.setClearColor(0xFFFFFF);
		this.requestRepaint();
		// Reserves the bottom 7 pixels for the softkey bar. paintSoftkeys draws at y =
		// screenHeight, while clearScreen, drawCentered and the menus use only the area above it.
		this.screenHeight -= 7;
		this.setClearColor(0xFFFFFF);
		this.splashImage = this.loadImage("/loading");
		this.requestRepaint();
		// Texts are parsed before loadMenuData, and both finish before the loop starts, because
		// every menu and message indexes into texts.
		this.texts = this.parseTexts(this.loadBytes("/Textos.txt"));
		this.loadMenuData();
	}

	public final void shutdown() {
		this.saveSettings();
	}

	public final void updateState() {
		// The animation and menu states hand control back to the flow, screenState 0, once their
		// updater reports completion.
		switch (this.screenState) {
			case 0: {
				this.updateFlow();
				return;
			}
			case 11: {
				if (!this.updateAnimation()) return;
				this.screenState = 0;
				return;
			}
			case 22: {
				if (!this.updateMenu()) return;
				this.screenState = 0;
				return;
			}
		}
	}

	public final void enterState() {
		// Runs after the canvas is shown again: flow state 41 redraws the character selection, and
		// a menu is marked for redraw.
		switch (this.screenState) {
			case 0: {
				this.onResume();
				return;
			}
			case 22: {
				this.menuRepaint = true;
				return;
			}
		}
	}

	public final void startAnimation(String[] imageNames, int[] colors, int delay) {
		this.animImageNames = imageNames;
		this.animCount = colors.length;
		this.animIndex = 0;
		this.animColors = colors;
		this.animDelay = delay;
		// Backdating the timer by one delay makes the first image load on the very next update.
		// The length of colors sets the image count, so imageNames needs at least as many entries.
		this.animTimer = System.currentTimeMillis() - this.animDelay;
		this.screenState = 11;
	}

	public final boolean updateAnimation() {
		// Example with one image and delay 3000: the first call shows the image, and the next call
		// after 3000 ms finds animIndex equal to animCount and returns true, ending the sequence.
		if (System.currentTimeMillis() - this.animTimer < this.animDelay) {
			return false;
		}
		if (this.animIndex == this.animCount) {
			return true;
		}
		// paintFrame draws each image once, on a screen cleared to that image's colour, and the
		// image stays until something overwrites it.
		this.setClearColor(this.animColors[this.animIndex]);
		this.splashImage = this.loadImage(this.animImageNames[this.animIndex]);
		++this.animIndex;
		this.animTimer = System.currentTimeMillis();
		return false;
	}

	public final void setClipRect(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	public final void clearMenu() {
		this.menuShown = false;
		this.menuRepaint = false;
		this.menuItems = null;
		this.menuLayout = null;
		this.lineBreaks = null;
	}

	public final void addText(int fontId, String text) {
		// Needs the clip rectangle to be set first, because its width decides the wrapping. Each
		// wrapped line becomes its own item with action 0.
		if (this.getFont(fontId).stringWidth(text) <= this.clipWidth) {
			this.addMenuItems(fontId, new String[]{text}, 0, 0);
			return;
		}
		String[] lines = this.wrapText(text, this.clipWidth, this.getFont(fontId));
		for (int i = 0; i < lines.length; ++i) {
			this.addMenuItems(fontId, new String[]{lines[i]}, 0, 0);
		}
	}

	public final void addTextLines(int fontId, String[] lines) {
		for (int i = 0; i < lines.length; ++i) {
			this.addText(fontId, lines[i]);
		}
	}

	public final void addTextItem(int fontId, String text, int action) {
		this.addMenuItems(fontId, new String[]{text}, action, 0);
	}

	public final void addFirstTextItem(int fontId, String[] options, int action) {
		this.addMenuItems(fontId, new String[]{options[0]}, action, 0);
	}

	public final void addMenuItems(int fontId, String[] options, int action, int option) {
		// Rebuilds both arrays one row larger on every call and copies the existing rows, so items
		// keep the order in which they were added.
		int count = this.menuLayout != null ? this.menuLayout.length : 0;
		String[][] items = new String[count + 1][];
		int[][] layout = new int[count + 1][];
		int index;
		for (index = 0; index < count; ++index) {
			layout[index] = this.menuLayout[index];
			items[index] = this.menuItems[index];
		}
		Font font = this.getFont(fontId);
		// widest starts at 2 pixels, so an item made only of empty strings still has a small
		// nonzero width.
		int widest = 2;
		for (int i = 0; i < options.length; ++i) {
			int width = font.stringWidth(options[i]);
			if (widest < width) {
				widest = width;
			}
		}
		items[index] = options;
		// option is the item's starting option index; handleMenuInput advances it in place.
		layout[index] = new int[]{fontId, action, option, widest, font.getHeight()};
		this.menuItems = items;
		this.menuLayout = layout;
	}

	public final void showMenu() {
		this.openListMenu(0);
	}

	public final void openListMenu(int selection) {
		this.menuSelection = selection;
		this.menuShown = true;
		this.menuRepaint = true;
		this.menuType = 3;
	}

	// splits the menu lines into pages that fit the clip height, breaking at blank lines when possible
	public final void layoutText() {
		this.menuShown = true;
		this.menuRepaint = true;
		this.menuType = 4;
		this.textPos = 0;
		this.textCount = 0;
		this.lineBreaks = new short[512];
		int pageStart = 0;
		int pageHeight = 0;
		int lastBlank = 0;
		int i = 0;
		boolean newPage = true;
		while (i < this.menuLayout.length) {
			// At the start of a page, blank items are skipped so that no page begins with one. The
			// first other item becomes pageStart but is not counted until the next pass.
			if (newPage) {
				if (this.menuItems[i][0].equals(" ")) {
					++i;
					continue;
				}
				pageStart = i;
				pageHeight = 0;
				lastBlank = -1;
				newPage = false;
				continue;
			}
			if (this.menuItems[i][0].equals(" ")) {
				lastBlank = i;
			}
			boolean pageFull = false;
			// A line that makes the page taller than the clip steps i back, so that line starts
			// the next page.
			if ((pageHeight += this.menuLayout[i][4]) > this.clipHeight) {
				--i;
				pageFull = true;
			}
			// Reaching the final item closes the page. Clearing lastBlank keeps that page from
			// being cut short at an earlier blank.
			if (i == this.menuLayout.length - 1) {
				lastBlank = -1;
				pageFull = true;
			}
			if (pageFull) {
				if (lastBlank != -1) {
					i = lastBlank - 1;
				}
				this.lineBreaks[this.textCount++] = (short)pageStart;
				this.lineBreaks[this.textCount++] = (short)(i - pageStart + 1);
				newPage = true;
			}
			++i;
		}
	}

	public final void showBlankMenu() {
		this.clearMenu();
		this.menuShown = true;
		this.menuRepaint = true;
		this.menuType = 5;
	}

	/**
	 * direction is -1, 0 or 1 from the direction keys. fire above 0 confirms and below 0 goes back.
	 * Results: the item's action id, -10 back, -2 text finished, -3 skipped.
	 */
	public final boolean handleMenuInput(int direction, int fire) {
		boolean confirm = fire > 0;
		boolean back = fire < 0;
		switch (this.menuType) {
			case 3: {
				// List menus wrap around: up from the first item selects the last, and down from
				// the last selects the first.
				if (direction == -1 && this.menuSelection > 0) {
					--this.menuSelection;
					this.menuRepaint = true;
				} else if (direction == 1 && this.menuSelection < this.menuLayout.length - 1) {
					++this.menuSelection;
					this.menuRepaint = true;
				} else if (direction == -1 && this.menuSelection == 0) {
					this.menuSelection = this.menuLayout.length - 1;
					this.menuRepaint = true;
				} else if (direction == 1 && this.menuSelection == this.menuLayout.length - 1) {
					this.menuSelection = 0;
					this.menuRepaint = true;
				}
				// Confirm advances the item's option index cyclically, for example 0, 1, 0 for two
				// options, before reporting the action. Toggles therefore read the new value
				// through getMenuValue.
				if (confirm) {
					if (++this.menuLayout[this.menuSelection][2] == this.menuItems[this.menuSelection].length) {
						this.menuLayout[this.menuSelection][2] = 0;
					}
					this.menuResult = this.menuLayout[this.menuSelection][1];
					this.menuRepaint = true;
					return true;
				}
				if (back) {
					this.menuResult = -10;
					return true;
				}
				break;
			}
			case 4: {
				// A direction moves one page, which is 2 shorts in lineBreaks, and is ignored past
				// either end. The immediate repaint with pageTurned set draws only the dimming
				// overlay; the page itself is drawn on the next frame.
				if (direction != 0) {
					int page = this.textPos + direction * 2;
					if (page >= 0 && page < this.textCount) {
						this.pageTurned = true;
						this.menuRepaint = true;
						this.requestRepaint();
						this.textPos = page;
						this.menuRepaint = true;
					}
				} else if (confirm) {
					// Confirm moves to the next page, and confirming on the last page ends the
					// text with -2.
					this.textPos += 2;
					if (this.textPos >= this.textCount) {
						this.menuResult = -2;
						return true;
					}
					this.pageTurned = true;
					this.menuRepaint = true;
					this.requestRepaint();
					this.menuRepaint = true;
				}
				if (back) {
					this.menuResult = -10;
					return true;
				}
				break;
			}
			case 2: {
				// Scrolls up one pixel per call and ends with -2 once the text has moved more than
				// scrollLimit pixels.
				--this.scrollOffset;
				if (this.scrollOffset < -this.scrollLimit) {
					this.menuResult = -2;
					return true;
				}
				if (confirm) {
					this.menuResult = -3;
					return true;
				}
				if (back) {
					this.menuResult = -10;
					return true;
				}
				this.menuRepaint = true;
				break;
			}
		}
		return false;
	}

	public final int getMenuValue() {
		// Read after a confirm, so it returns the option index that handleMenuInput has just
		// advanced.
		return this.menuLayout[this.menuSelection][2];
	}

	public final void paintMenu() {
		// Draws only when a menu is shown and a redraw was flagged; the flag is cleared first.
		if (!this.menuShown || !this.menuRepaint) {
			return;
		}
		this.menuRepaint = false;
		// When a title image is set, the screen is cleared and the title redrawn under the menu on
		// every redraw.
		if (this.titleImage != null) {
			this.clearScreen(0);
			this.drawImageAt(this.titleImage, 0, 0);
		}
		this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		switch (this.menuType) {
			case 2: {
				int y = this.scrollOffset;
				for (int i = 0; i < this.menuItems.length; ++i) {
					this.drawOutlinedText(this.menuLayout[i][0], this.menuItems[i][0], 0, y);
					y += this.menuLayout[i][4];
				}
				return;
			}
			case 3: {
				int i;
				// Arrow width is reserved only when there is more than one item, since only then
				// can the selection move.
				int arrowWidth = this.menuItems.length > 1 ? this.getFont(0).stringWidth("<") : 0;
				String[] lines = this.wrapText(this.menuItems[this.menuSelection][this.menuLayout[this.menuSelection][2]], this.clipWidth - arrowWidth - 4, this.getFont(0));
				int bandHeight = lines.length * this.menuLayout[this.menuSelection][4];
				// The band sits about 7/8 of the way down the clip and moves up if the wrapped
				// text would run past the clip height. Example: clipY 3, clipHeight 200 and two
				// 20-pixel lines give 3 + 175 + 3 = 181. Since 181 + 40 exceeds 200, the band
				// starts at 3 + 160 = 163 instead.
				int bandY = this.clipY + this.clipHeight / 8 * 7 + 3;
				if (bandY + bandHeight > this.clipHeight) {
					bandY = this.clipY + (this.clipHeight - bandHeight);
				}
				this.drawRgbRect(0x80000000, 0, bandY - 2, this.screenWidth, bandHeight + 4);
				if (arrowWidth > 0) {
					this.drawOutlinedText(1, "<", 1, bandY + (bandHeight - this.menuLayout[this.menuSelection][4]) / 2);
					this.drawOutlinedText(1, ">", this.screenWidth - arrowWidth - 1, bandY + (bandHeight - this.menuLayout[this.menuSelection][4]) / 2);
				}
				for (i = 0; i < lines.length; ++i) {
					this.drawOutlinedText(this.menuLayout[i][0], lines[i], 0, bandY);
					bandY += this.menuLayout[this.menuSelection][4];
				}
				return;
			}
			case 4: {
				// The half-opaque black covers the whole screen above the bar and darkens whatever
				// was drawn before.
				this.drawRgbRect(0x80000000, 0, 0, this.screenWidth, this.screenHeight);
				if (this.pageTurned) {
					this.pageTurned = false;
					return;
				}
				// Adds up the heights of the page's items so the page can be centred in the clip.
				int pageHeight = 0;
				int firstLine = this.lineBreaks[this.textPos];
				int lineCount = this.lineBreaks[this.textPos + 1];
				for (int i = 0; i < lineCount; ++i) {
					pageHeight += this.menuLayout[firstLine + i][4];
				}
				// Centres the page vertically: shift binds looser than minus, so this is
				// (clipHeight - pageHeight) / 2.
				int y = this.clipHeight - pageHeight >> 1;
				y += this.clipY;
				for (int i = 0; i < lineCount; ++i) {
					this.drawOutlinedText(this.menuLayout[i][0], this.menuItems[firstLine + i][0], this.clipX, y);
					y += this.menuLayout[i][4];
				}
				return;
			}
		}
	}

	/**
	 * Font id 0 centres the text in the clip width. Six black copies, each offset by one pixel,
	 * outline the white text.
	 */
	public final void drawOutlinedText(int fontId, String text, int x, int y) {
		Font font = this.getFont(fontId);
		this.graphics.setFont(font);
		if (fontId == 0) {
			x = this.clipX + (this.clipWidth - font.stringWidth(text)) / 2;
		}
		this.setColor(0);
		this.graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
		this.graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		this.graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
		this.graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		this.graphics.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		this.graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		this.setColor(0xFFFFFF);
		this.graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final Font getFont(int id) {
		// Ignores id: every id yields the same medium proportional font. Ids matter only where
		// callers test them, such as the centring check in drawOutlinedText.
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public final void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
			return;
		}
		catch (Exception exception) {
			return;
		}
	}

	// writes the record when data is given, otherwise reads it back
	public final byte[] syncRecord(byte[] data) {
		try {
			// Opens the record store, creating it if needed. The first write adds the record, and
			// later writes replace record 1, which is the id of the first record added. A read
			// returns null when the store is empty, and any exception also gives null.
			RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
			if (data != null && data.length > 0) {
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} else if (recordStore.getNumRecords() == 0) {
				data = null;
			} else {
				data = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			return data;
		}
		catch (Exception exception) {
			return null;
		}
	}

	/**
	 * value * to / from in int arithmetic, rounded toward zero.
	 */
	public final int scale(int value, int from, int to) {
		// Example: scale(433, 866, 44) = 19052 / 866 = 22. from must not be 0.
		return value * to / from;
	}

	/**
	 * Xors state words in turn, using an index that wraps after 23, and returns 8 bits scaled to
	 * 0..range-1, so range = 4 gives 0 to 3. The starting index comes from clock bits 8 to 11.
	 */
	public final int nextRandom(int range) {
		// Word (i mod 5) takes word ((i + 1) mod 5) xored in, with the index incremented between
		// the two reads.
		this.randomState[this.randomSeed % 5] = this.randomState[this.randomSeed % 5] ^ this.randomState[++this.randomSeed % 5];
		if (this.randomSeed > 23) {
			this.randomSeed = 0;
		}
		return (this.randomState[this.randomSeed % 5] >> this.randomSeed & 0xFF) * range >> 8;
	}

	public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are half-open, so rectangles that only touch do not overlap. For example, (0, 0,
		// 10, 10) and (10, 0, 5, 5) give false because 10 < 10 fails.
		if (x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1) {
			return true;
		}
		return false;
	}

	/**
	 * Splits the text resource into entries of lines, after reducing each character to 8 bits.
	 * Outside braces, each run of characters with code 32 or more, other than '|' and '}', is a
	 * one-line entry. Inside braces, all runs together form one entry with one line each. A run
	 * ends at a control character, '|' or '}', so the last run must be followed by one of these.
	 */
	public final String[][] parseTexts(byte[] data) {
		String[][] entries;
		String text = new String(data);
		int i;
		int slot = 0;
		int groupSlot = 0;
		// The first pass stores (start, end) position pairs, and each group begins with a slot
		// holding minus its line count. Positions are shorts, so the file must stay below 32768
		// characters and within 1024 slots.
		short[] offsets = new short[1024];
		boolean inText = false;
		boolean inGroup = false;
		boolean swallowLineFeed = true;
		int entryCount = 0;
		for (i = 0; i < text.length(); ++i) {
			int ch = text.charAt(i) & 0xFF;
			if (inText) {
				if (ch == '}') {
					inGroup = false;
				}
				if (ch >= 32 && ch != '|' && ch != '}') continue;
				inText = false;
				offsets[++slot] = (short)i;
				++slot;
				continue;
			}
			if (ch == '}') {
				inGroup = false;
				continue;
			}
			if (ch == '{') {
				groupSlot = slot;
				++slot;
				inGroup = true;
				++entryCount;
				swallowLineFeed = true;
				continue;
			}
			// Inside a group, the newline right after '{', or the one after a line's terminating
			// newline, is skipped. Every further newline adds a line whose end is -1, which is
			// read back as " ". Example: '{', newline, A, three newlines, B, newline, '}' gives
			// three lines: A, a blank and B.
			if (inGroup && ch == '\n') {
				if (swallowLineFeed) {
					swallowLineFeed = false;
					continue;
				}
				++slot;
				offsets[slot++] = -1;
				offsets[groupSlot] = (short)(offsets[groupSlot] - 1);
				continue;
			}
			if (ch < 32) continue;
			inText = true;
			offsets[slot] = (short)i;
			if (!inGroup) {
				++entryCount;
			} else {
				offsets[groupSlot] = (short)(offsets[groupSlot] - 1);
			}
			swallowLineFeed = true;
		}
		entries = new String[entryCount][];
		slot = 0;
		for (i = 0; i < entryCount; ++i) {
			int header;
			int lineCount;
			String[] lines;
			int j;
			// A negative slot is a group header giving the line count; otherwise the entry is a
			// single line starting at that slot.
			if ((header = offsets[slot]) < 0) {
				lineCount = header * -1;
				++slot;
			} else {
				lineCount = 1;
			}
			entries[i] = lines = new String[lineCount];
			for (j = 0; j < lineCount; ++j) {
				int start = offsets[slot++];
				int end = offsets[slot++];
				lines[j] = end < 0 ? " " : text.substring(start, end);
			}
		}
		return entries;
	}

	public final void setColor(int color) {
		this.graphics.setColor(color);
	}

	public final void fillRect(int color, int x, int y, int width, int height) {
		this.graphics.setClip(x, y, width, height);
		this.setColor(color);
		this.graphics.fillRect(x, y, width, height);
	}

	/**
	 * Fills with an ARGB colour by drawing one row per line with alpha processing;
	 * 0x80000000 is black at half opacity. Allocates a row of width ints per call.
	 */
	public final void drawRgbRect(int argb, int x, int y, int width, int height) {
		int[] row = new int[width];
		for (int i = 0; i < width; ++i) {
			row[i] = argb;
		}
		this.graphics.setClip(x, y, width, height);
		for (int i = 0; i < height; ++i) {
			this.graphics.drawRGB(row, 0, width, x, y++, width, 1, true);
		}
	}

	public final void drawCentered(Image image) {
		// Centres the image in the area above the softkey bar, since screenHeight excludes the
		// bar.
		this.drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (this.screenWidth - image.getWidth()) / 2, (this.screenHeight - image.getHeight()) / 2);
	}

	public final void drawImageAt(Image image, int x, int y) {
		this.drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
	}

	/**
	 * Shows the width by height region at (srcX, srcY) of the image at (x, y) by clipping. Skipped
	 * only when that point lies past the right or bottom edge.
	 */
	public final void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int x, int y) {
		if (x >= this.screenWidth || y >= this.screenHeight) {
			return;
		}
		this.graphics.setClip(x, y, width, height);
		this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws frame n3 from a table of 6 signed bytes per frame: x offset, y offset, width, height,
	 * and source x and y stored minus 128. A zero width marks an empty frame. A negative width
	 * mirrors and a negative height flips, producing the flags that drawTransformed switches on. n
	 * and n2 hold the position and are later reused for width and height. Example: bytes 2, -3,
	 * -10, 8, -128, -118 drawn at (50, 60) give a mirrored 10 by 8 region from (0, 10), placed at
	 * (52, 57).
	 */
	public final void drawFrame(Image image, int n, int n2, int n3, byte[] frames) {
		int offset = n3 * 6;
		int left = frames[offset++] + n;
		int top = frames[offset++] + n2;
		if ((n = frames[offset++]) == 0) {
			return;
		}
		n2 = frames[offset++];
		n3 = 0;
		if (n < 0) {
			n *= -1;
			n3 = 1;
		}
		if (n2 < 0) {
			n2 *= -1;
			n3 |= 2;
		}
		int srcX = frames[offset++] + 128;
		int srcY = frames[offset] + 128;
		this.drawTransformed(image, srcX, srcY, n, n2, left, top, n3, 0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Uses the same frame table as drawFrame, but places the frame relative to (x + areaX, y +
	 * areaY) and clips it to that area instead of the screen.
	 */
	public final void drawFrameAligned(Image image, int x, int y, int frame, byte[] frames, int areaX, int areaY, int areaWidth, int areaHeight, int align) {
		int offset = frame * 6;
		int offsetX = frames[offset++];
		int offsetY = frames[offset++];
		int width;
		if ((width = frames[offset++]) == 0) {
			return;
		}
		int height = frames[offset++];
		int flags = 0;
		if (width < 0) {
			width *= -1;
			flags = 1;
		}
		if (height < 0) {
			height *= -1;
			flags |= 2;
		}
		int srcX = frames[offset++] + 128;
		int srcY = frames[offset] + 128;
		// Align bit 4 centres the frame within areaWidth, and bit 8 within areaHeight. Both count
		// the stored offset on each side; 12 does both.
		if ((align & 4) != 0) {
			offsetX = (areaWidth - width - (offsetX << 1)) >> 1;
		}
		if ((align & 8) != 0) {
			offsetY = (areaHeight - height - (offsetY << 1)) >> 1;
		}
		this.drawTransformed(image, srcX, srcY, width, height, offsetX + (x + areaX), offsetY + (y + areaY), flags, areaX, areaY, areaWidth, areaHeight);
	}

	public final void drawTransformed(Image image, int srcX, int srcY, int width, int height, int x, int y, int flags, int areaX, int areaY, int areaWidth, int areaHeight) {
		// Skips frames lying wholly outside the area (areaX, areaY, areaWidth, areaHeight).
		if (x >= areaX + areaWidth || x + width < areaX || y >= areaY + areaHeight || y + height < areaY) {
			return;
		}
		// The resulting clip is the intersection of the area with the frame's rectangle.
		this.graphics.setClip(areaX, areaY, areaWidth, areaHeight);
		this.graphics.clipRect(x, y, width, height);
		// Flag 1 mirrors horizontally, 2 uses TRANS_MIRROR_ROT180, which flips vertically, and 3
		// rotates by 180 degrees, which does both. Unflipped frames are drawn from the whole
		// image, with the clip cutting out the region.
		switch (flags) {
			case 0: {
				this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
				return;
			}
			case 1: {
				this.graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			case 2: {
				this.graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			case 3: {
				this.graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
		}
	}

	/**
	 * Reads a resource in two passes. The first counts its length through a 1 KB scratch buffer;
	 * the second allocates the exact size and reads until the array is full. Any failure,
	 * including a missing resource, returns whatever data holds at that moment, such as the 1 KB
	 * scratch buffer.
	 */
	public final byte[] loadBytes(String name) {
		InputStream inputStream;
		System.gc();
		byte[] data;
		inputStream = this.getClass().getResourceAsStream(name);
		data = new byte[1024];
		try {
			int length = 0;
			int read = 0;
			while ((read = inputStream.read(data, 0, data.length)) > 0) {
				length += read;
			}
			inputStream.close();
			System.gc();
			data = new byte[length];
			inputStream = this.getClass().getResourceAsStream(name);
			read = inputStream.read(data, 0, data.length);
			while (read < data.length) {
				read += inputStream.read(data, read, data.length - read);
			}
			inputStream.close();
		}
		catch (Exception exception) {}
		System.gc();
		return data;
	}

	/**
	 * Appends .png to the name and returns null if the image cannot be created.
	 */
	public final Image loadImage(String baseName) {
		String name = new StringBuffer().append(baseName).append(".png").toString();
		System.gc();
		Image image = null;
		try {
			image = Image.createImage(name);
		}
		catch (Exception exception) {}
		System.gc();
		return image;
	}

	public final void setMessageRect(int x, int y, int width, int height) {
		this.viewOffsetX = x;
		this.viewOffsetY = y;
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * The next paintFrame draws the message once, laid out over the full screen.
	 */
	public final void setMessage(String text, int x, int y, int color, int flags) {
		this.message = text;
		this.messageX = x;
		this.messageY = y;
		this.messageColor = color;
		this.messageFlags = flags;
		this.messageShown = true;
	}

	public final void layoutMessage() {
		this.setMessageRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawMessage(this.message, this.messageX, this.messageY, this.messageColor, this.messageFlags);
	}

	public final void drawMessage(String text, int x, int y, int color, int flags) {
		this.drawLines(this.wrapText(text, this.viewWidth, this.getFont(flags)), x, y, color, flags);
	}

	// flags: 1 right, 2 centre, 4 bottom, 8 middle, 0x1000 outline
	public final void drawLines(String[] lines, int x, int y, int color, int flags) {
		Font font = this.getFont(flags);
		this.graphics.setFont(font);
		// Flag values used elsewhere: 10 centres both ways, 4106 adds the outline to that, and
		// 4102 is outlined, centred horizontally and bottom-aligned. Since getFont ignores its id,
		// the flags only choose the layout here.
		if ((flags & 8) != 0) {
			y += (this.viewHeight - font.getHeight() * lines.length) / 2;
		} else if ((flags & 4) != 0) {
			y += this.viewHeight - font.getHeight() * lines.length;
		}
		x += this.viewOffsetX;
		y += this.viewOffsetY;
		for (int i = 0; i < lines.length; ++i) {
			int alignX = 0;
			if ((flags & 2) != 0) {
				alignX += (this.viewWidth - font.stringWidth(lines[i])) / 2;
			} else if ((flags & 1) != 0) {
				alignX += this.viewWidth - font.stringWidth(lines[i]);
			}
			int lineY = i * font.getHeight();
			if ((flags & 0x1000) != 0) {
				this.setColor(0);
				this.graphics.drawString(lines[i], x - 1 + alignX, y + lineY, Graphics.LEFT | Graphics.TOP);
				this.graphics.drawString(lines[i], x + 1 + alignX, y + lineY, Graphics.LEFT | Graphics.TOP);
				this.graphics.drawString(lines[i], x + alignX, y - 1 + lineY, Graphics.LEFT | Graphics.TOP);
				this.graphics.drawString(lines[i], x + alignX, y + 1 + lineY, Graphics.LEFT | Graphics.TOP);
				this.graphics.drawString(lines[i], x - 1 + alignX, y - 1 + lineY, Graphics.LEFT | Graphics.TOP);
				this.graphics.drawString(lines[i], x + 1 + alignX, y + 1 + lineY, Graphics.LEFT | Graphics.TOP);
			}
			this.setColor(color);
			this.graphics.drawString(lines[i], x + alignX, y + lineY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Greedy wrap to maxWidth pixels. Each line ends at the last space that fits, or mid-word when
	 * none does, and the spaces after it are dropped. Line bounds go into wordBuffer, so at most
	 * 256 lines.
	 */
	public final String[] wrapText(String text, int maxWidth, Font font) {
		int start = 0;
		int count = 0;
		while (start < text.length()) {
			int pos = start;
			int end = start;
			char c;
			// The character that makes the width reach maxWidth is still taken, so a break in
			// mid-word has to drop it again. Example at 5 pixels per character and maxWidth 12:
			// "ab cd" takes a, b and the space, ends the line at 2 and yields ab. It then skips
			// the space and yields cd.
			for (int width = 0; width < maxWidth; width += font.charWidth(c)) {
				if (pos == text.length()) {
					end = pos;
					break;
				}
				if ((c = text.charAt(pos++)) == ' ') {
					end = pos - 1;
				}
			}
			// When no space fitted and only one character was taken, that character forms the line
			// alone, so a character wider than maxWidth cannot stall the loop. Otherwise the
			// overflowing last character is left for the next line.
			if (end == start) {
				if (start == pos - 1) {
					end = pos;
				} else {
					end = pos - 1;
				}
			}
			if (start < end) {
				this.wordBuffer[count++] = (short)start;
				this.wordBuffer[count++] = (short)end;
			}
			for (start = end; start < text.length() && text.charAt(start) == ' '; ++start) {
			}
		}
		String[] lines = new String[count / 2];
		int k = 0;
		while (k < count) {
			lines[k / 2] = text.substring(this.wordBuffer[k++], this.wordBuffer[k++]);
		}
		return lines;
	}

	/**
	 * Paints in layers: an optional full clear, a splash image shown once, a message shown once,
	 * then the scene, the menu and finally the softkey bar on top.
	 */
	public final void paintFrame() {
		if (this.clearPending) {
			this.clearPending = false;
			this.clearScreen(this.clearColor);
		}
		if (this.splashImage != null) {
			this.drawCentered(this.splashImage);
			this.splashImage = null;
			System.gc();
		}
		if (this.messageShown) {
			this.messageShown = false;
			this.layoutMessage();
		}
		this.paintScene();
		this.paintMenu();
		this.paintSoftkeys();
	}

	public final void setClearColor(int color) {
		this.clearColor = color;
		this.clearPending = true;
	}

	public final void clearScreen(int color) {
		// Covers only the area above the softkey bar.
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.setColor(color);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	public final Player loadPlayer(String name) {
		Player player = null;
		try {
			// Returns null if the MIDI player cannot be created. playMusic then fails inside its
			// try block and plays nothing.
			player = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
		}
		catch (Exception exception) {}
		return player;
	}

	public final void playMusic(int track, int loopCount) {
		// musicLoop is stored even when sound is off, so hideNotify can still save it. A loop
		// count below 1 becomes -1, which Player treats as endless: playMusic(0, 0) loops the
		// title track, while playMusic(3, 1) plays once.
		this.musicLoop = loopCount;
		this.stopMusic();
		if (!this.soundOn) {
			return;
		}
		if (loopCount < 1) {
			loopCount = -1;
		}
		try {
			this.player = this.loadPlayer(this.midiFiles[track]);
			this.player.realize();
			this.player.prefetch();
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
				volumeControl.setLevel(100);
			}
			this.player.setLoopCount(loopCount);
			this.player.start();
			// currentMusic is set only after start succeeds, and stopMusic relies on it to know
			// that a player exists.
			this.currentMusic = track;
		}
		catch (Exception exception) {}
	}

	public final void stopMusic() {
		// Nothing is stopped while currentMusic is -1, which is also the value it is reset to
		// afterwards.
		if (this.currentMusic == -1) {
			return;
		}
		try {
			this.player.stop();
			this.player.deallocate();
			this.player = null;
		}
		catch (Exception exception) {}
		this.currentMusic = -1;
	}

	public final void vibrate(int ms) {
		// Does nothing when vibration is off in the settings; device errors are ignored.
		if (!this.vibrateOn) {
			return;
		}
		try {
			Display.getDisplay(this.game).vibrate(ms);
			return;
		}
		catch (Exception exception) {
			return;
		}
	}

	public final void setSoftkeys(int left, int right) {
		this.leftSoftkey = left;
		this.rightSoftkey = right;
	}

	public final void paintSoftkeys() {
		if (this.softkeysImage == null) {
			return;
		}
		// The bar is the 7-pixel strip below screenHeight. The right key is right-aligned using
		// its frame width, byte 2 of its 6-byte entry.
		int barY = this.screenHeight;
		this.setColor(0);
		this.graphics.setClip(0, barY, this.screenWidth, 7);
		this.graphics.fillRect(0, barY, this.screenWidth, 7);
		this.drawSoftkey(this.softkeysImage, 1, barY + 1, this.leftSoftkey, this.softkeyData);
		this.drawSoftkey(this.softkeysImage, this.screenWidth - this.softkeyData[this.rightSoftkey * 6 + 2] - 1, barY + 1, this.rightSoftkey, this.softkeyData);
	}

	/**
	 * Works like drawFrame but without flips. n and n2 are the position and n3 the frame index,
	 * and these parameters are reused for the coordinates and the width.
	 */
	public final void drawSoftkey(Image image, int n, int n2, int n3, byte[] frames) {
		int offset = n3 * 6;
		n3 = frames[offset++] + n;
		n = frames[offset++] + n2;
		if ((n2 = frames[offset++]) == 0) {
			return;
		}
		int height = frames[offset++];
		int srcX = frames[offset++] + 128;
		int srcY = frames[offset] + 128;
		this.graphics.setClip(n3, n, n2, height);
		this.graphics.drawImage(image, n3 - srcX, n - srcY, Graphics.LEFT | Graphics.TOP);
	}

	public final int readInt(byte[] data, int offset) {
		// Big-endian: the bytes 0, 0, 3, 0xE8 read as 1000, and writeInt stores bytes in the same
		// order.
		return (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8 | data[offset] & 0xFF;
	}

	public final void writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte)(value >> 24 & 0xFF);
		data[offset++] = (byte)(value >> 16 & 0xFF);
		data[offset++] = (byte)(value >> 8 & 0xFF);
		data[offset] = (byte)(value & 0xFF);
	}

	public final void gotoScreen(int screen) {
		this.openScreen(screen, 0);
	}

	public final void openScreen(int screen, int selection) {
		// Records where back should return before switching. The clip is inset 3 pixels from every
		// edge of the area above the softkey bar.
		this.previousMenu = this.currentScreen;
		this.currentScreen = screen;
		this.previousSelection = this.menuSelection;
		this.menuClosed = false;
		this.setClipRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
		switch (screen) {
			case 0: {
				this.clearMenu();
				// The first title item's text depends on whether unlockedLevels is still 1. Its
				// action 0 closes the menu so play can start.
				if (this.unlockedLevels == 1) {
					this.addFirstTextItem(0, this.texts[0], 0);
				} else {
					this.addFirstTextItem(0, this.texts[1], 0);
				}
				// The sound and vibration items start at option 1 when enabled and at 0 when off.
				this.addMenuItems(0, this.texts[2], 8, this.soundOn ? 1 : 0);
				this.addMenuItems(0, this.texts[3], 9, this.vibrateOn ? 1 : 0);
				this.addFirstTextItem(0, this.texts[6], 2);
				this.addFirstTextItem(0, this.texts[7], 3);
				// Action 10, which resets progress after confirmation, is offered only when
				// unlockedLevels is above 1.
				if (this.unlockedLevels > 1) {
					this.addFirstTextItem(0, this.texts[24], 10);
				}
				this.addFirstTextItem(0, this.texts[9], 4);
				this.openListMenu(selection);
				this.setSoftkeys(0, 2);
				break;
			}
			case 1: {
				this.clearMenu();
				this.addFirstTextItem(0, this.texts[1], 1);
				this.addMenuItems(0, this.texts[2], 8, this.soundOn ? 1 : 0);
				this.addMenuItems(0, this.texts[3], 9, this.vibrateOn ? 1 : 0);
				this.addFirstTextItem(0, this.texts[6], 2);
				this.addFirstTextItem(0, this.texts[8], 6);
				this.addFirstTextItem(0, this.texts[9], 4);
				this.openListMenu(selection);
				this.setSoftkeys(0, 2);
				break;
			}
			case 2: {
				this.clearMenu();
				// texts[21] is laid out and painted first, then replaced by the page's own text.
				this.addTextLines(0, this.texts[21]);
				this.layoutText();
				this.requestRepaint();
				this.clearMenu();
				this.addTextLines(0, this.texts[11]);
				this.layoutText();
				this.setSoftkeys(1, 4);
				break;
			}
			case 3: {
				this.clearMenu();
				this.addTextLines(0, this.texts[21]);
				this.layoutText();
				this.requestRepaint();
				String version = this.game.getAppProperty("MIDlet-Version");
				// Slot 2 of texts[12] is overwritten with the MIDlet-Version attribute, or with a
				// blank when the attribute is absent.
				this.texts[12][2] = version != null ? version : " ";
				this.clearMenu();
				this.addTextLines(0, this.texts[12]);
				this.layoutText();
				this.setSoftkeys(1, 4);
				break;
			}
			case 4: {
				this.clearMenu();
				// Confirming action 12 replays the action held in pendingAction.
				this.addTextItem(0, this.texts[20][0], 12);
				this.showMenu();
				this.setSoftkeys(5, 2);
				break;
			}
			case 5: {
				this.clearMenu();
				this.addTextLines(0, this.texts[22]);
				this.layoutText();
				// Back from this page leads to the title menu.
				this.previousMenu = 0;
				this.setSoftkeys(0, 4);
				break;
			}
			case 6: {
				this.clearMenu();
				this.addTextLines(0, this.texts[this.infoTextIndex]);
				this.layoutText();
				// The score page, texts[23], and the hint pages get different left softkeys.
				if (this.infoTextIndex == 23) {
					this.setSoftkeys(0, 4);
					break;
				}
				this.setSoftkeys(5, 4);
				break;
			}
		}
		// Every screen ends in the menu state, and previousScreen lets screen 6 hand control back.
		this.previousScreen = this.screenState;
		this.screenState = 22;
	}

	public final void closeMenu() {
		this.showBlankMenu();
		this.setSoftkeys(0, 0);
		this.requestRepaint();
	}

	/**
	 * Actions come from item action ids and from the negative codes of handleMenuInput. Several of
	 * them close the current menu and open another through gotoScreen.
	 */
	public final void handleMenuAction(int action) {
		switch (action) {
			case 0: {
				this.closeMenu();
				// Starting from level 1 begins a new game, so the running total restarts at 0.
				if (this.unlockedLevels == 1) {
					this.totalScore = 0;
				}
				this.menuClosed = true;
				return;
			}
			case 2: {
				this.closeMenu();
				this.gotoScreen(2);
				return;
			}
			case 3: {
				this.closeMenu();
				this.gotoScreen(3);
				return;
			}
			case 4: {
				this.closeMenu();
				// Exit, leave level and reset progress all go through confirmation screen 4, with
				// the real action stored in pendingAction.
				this.pendingAction = 5;
				this.gotoScreen(4);
				return;
			}
			case 6: {
				this.closeMenu();
				this.pendingAction = 7;
				this.gotoScreen(4);
				return;
			}
			case 10: {
				this.closeMenu();
				this.pendingAction = 11;
				this.gotoScreen(4);
				return;
			}
			case 5: {
				this.closeMenu();
				// Exit: flow state 35 waits a few frames and then ends run.
				this.flowState = 35;
				this.menuClosed = true;
				return;
			}
			case 7: {
				this.setSoftkeys(0, 0);
				// Leaving a level: closing the pause menu returns to flow state 22, which then
				// sees levelResult 3.
				this.levelResult = 3;
				this.menuClosed = true;
				return;
			}
			case 1: {
				this.setSoftkeys(1, 0);
				this.menuClosed = true;
				return;
			}
			case 12: {
				// Runs the action held in pendingAction: 5 exits, 7 leaves the level, 11 resets
				// progress.
				this.handleMenuAction(this.pendingAction);
				return;
			}
			case 11: {
				this.closeMenu();
				this.unlockedLevels = 1;
				this.totalScore = 0;
				this.saveSettings();
				this.menuClosed = true;
				return;
			}
			case -10: {
				// Back from a text screen returns to the menu it came from, and from screen 6 the
				// flow resumes directly. Back on the title menu, the pause menu and screen 5 does
				// nothing.
				switch (this.currentScreen) {
					case 2:
					case 3:
					case 4: {
						this.closeMenu();
						this.openScreen(this.previousMenu, this.previousSelection);
						break;
					}
					case 6: {
						this.screenState = this.previousScreen;
						this.setSoftkeys(1, 0);
						break;
					}
				}
				return;
			}
			case 9: {
				this.vibrateOn = this.getMenuValue() != 0;
				if (!this.vibrateOn) return;
				this.vibrate(300);
				return;
			}
			case 8: {
				// Turning sound on restarts the matching track: track 0 on the title menu, and
				// track 1 on the pause menu only when the saved loop was endless.
				this.soundOn = this.getMenuValue() != 0;
				if (!this.soundOn) {
					this.stopMusic();
					return;
				}
				if (this.currentScreen == 0) {
					this.playMusic(0, 0);
					return;
				}
				if (this.currentScreen != 1 || this.musicLoop != 0) return;
				this.playMusic(1, 0);
				return;
			}
			case -3: 
			// A text page that ended or was skipped returns to the previous menu. For screen 6, it
			// hands control back to the screen state that opened it.
			case -2: {
				this.closeMenu();
				if (this.currentScreen == 6) {
					if (this.infoTextIndex == 23) {
						this.setSoftkeys(0, 0);
					} else {
						this.setSoftkeys(1, 0);
					}
					this.screenState = this.previousScreen;
					return;
				}
				this.openScreen(this.previousMenu, this.previousSelection);
				return;
			}
		}
	}

	public final boolean updateMenu() {
		// Only changes count: a value equal to last frame's gives 0, so a held key moves the
		// selection once. Vertical changes take priority over horizontal ones.
		int direction = this.frameDirY != this.lastFrameDirY ? this.frameDirY : (this.frameDirX != this.lastFrameDirX ? this.frameDirX : 0);
		int fire = this.frameFire != this.lastFrameFire ? this.frameFire : 0;
		if (this.handleMenuInput(direction, fire)) {
			this.handleMenuAction(this.menuResult);
		}
		if (this.menuClosed) {
			return true;
		}
		return false;
	}

	public final void loadMenuData() {
		// Settings load first, so soundOn and vibrateOn are known before any menu appears or any
		// music plays.
		this.loadSettings();
		this.midiFiles = new String[]{"/toro_title.mid", "/toro_ingame.mid", "/toro_level_completed.mid", "/toro_life_lost.mid"};
		this.softkeysImage = this.loadImage("/softkeys");
		this.softkeyData = this.loadBytes("/softkeys.cor");
	}

	/**
	 * Advances one step per frame while screenState is 0: splash (5), title image (10), title menu
	 * (11), branch after the menu closes (12), level load and run (20 to 22), pause (25), game
	 * over (30), exit (35, 36) and character selection (40, 41).
	 */
	public final void updateFlow() {
		switch (this.flowState) {
			case 0: {
				this.flowState = 5;
				return;
			}
			case 5: {
				this.startAnimation(new String[]{"/microjocs"}, new int[]{0xFFFFFF}, 3000);
				this.flowState = 10;
				return;
			}
			case 10: {
				this.titleImage = this.loadImage("/caratula");
				this.flowState = 11;
				return;
			}
			case 11: {
				// After the last level, showCover makes screen 5 appear instead of the title menu.
				this.gotoScreen(this.showCover ? 5 : 0);
				this.showCover = false;
				if (this.currentMusic != 0) {
					this.playMusic(0, 0);
				}
				this.flowState = 12;
				return;
			}
			// Runs once the title menu has closed. With unlockedLevels 1 the flow goes through
			// character selection; otherwise it loads the level directly.
			case 12: {
				this.titleImage = null;
				if (this.unlockedLevels == 1) {
					this.flowState = 40;
					return;
				}
				this.stopMusic();
				this.flowState = 20;
				return;
			}
			// Falls through into 21, so the map is created and the level started in the same
			// frame.
			case 20: {
				this.setClearColor(0);
				this.setMessage(this.texts[10][0], 0, 0, 0xFFFFFF, 10);
				this.requestRepaint();
				this.createTileMap();
				++this.flowState;
			}
			case 21: {
				this.setClearColor(0);
				this.setMessage(this.texts[10][0], 0, 0, 0xFFFFFF, 10);
				this.requestRepaint();
				this.startLevel();
				this.levelResult = 0;
				this.popupText = new StringBuffer().append(this.texts[13][0]).append(" ").append(this.levelNumber).toString();
				this.gameDirty = true;
				this.requestRepaint();
				// The level-number popup stays up for 3 seconds by blocking the loop thread.
				this.sleepMs(3000);
				this.popupText = null;
				this.setSoftkeys(1, 0);
				this.playMusic(1, 0);
				++this.flowState;
				return;
			}
			case 22: {
				// A newly pressed back key, or a pause request left by showNotify, opens the pause
				// menu through state 25.
				if (this.pauseRequested || this.frameFire == -1 && this.lastFrameFire == 0) {
					this.pauseRequested = false;
					this.flowState = 25;
					return;
				}
				if (!this.updateLevel()) return;
				this.setSoftkeys(0, 0);
				this.stopMusic();
				this.endLevel();
				// Dropping back to 21 makes the next frame load the level for levelNumber: the
				// next level after a win, the same level after a loss.
				--this.flowState;
				switch (this.levelResult) {
					case 1: {
						// Winning level 8 wraps to level 1, unlocks everything and returns to the
						// title through showCover. The new starting level is saved in either case.
						if (++this.levelNumber == 9) {
							this.showCover = true;
							this.allLevelsUnlocked = true;
							this.levelNumber = 1;
							this.unloadGame();
							this.flowState = 10;
						}
						this.unlockedLevels = this.levelNumber;
						this.saveSettings();
						break;
					}
					// Leaving from the pause menu frees the game assets and shows the game-over
					// message.
					case 3: {
						this.unloadGame();
						this.flowState = 30;
						break;
					}
				}
				this.levelResult = 0;
				return;
			}
			case 25: {
				this.gotoScreen(1);
				this.flowState = 22;
				return;
			}
			case 30: {
				this.setClearColor(0);
				this.setMessage(this.texts[5][0], 0, 0, 0xFFFFFF, 4106);
				this.requestRepaint();
				this.sleepMs(3000);
				this.flowState = 10;
				return;
			}
			// Falls into 36, which counts waitFrames down from 4 before exiting, so the dimming
			// drawn in state 36 is visible first.
			case 35: {
				this.stopMusic();
				this.waitFrames = 4;
				++this.flowState;
			}
			case 36: {
				if (this.waitFrames != 0) {
					--this.waitFrames;
					return;
				}
				this.exitRequested = true;
				return;
			}
			// Falls into 41, so selection input is already read in the frame the selection loads.
			case 40: {
				this.setClearColor(0);
				this.setMessage(this.texts[10][0], 0, 0, 0xFFFFFF, 10);
				this.requestRepaint();
				this.loadSelection();
				this.setSoftkeys(5, 2);
				++this.flowState;
			}
			case 41: {
				if (!this.selectCharacter()) return;
				this.setSoftkeys(0, 0);
				this.unloadSelection();
				this.showBlankMenu();
				this.setClearColor(0);
				this.requestRepaint();
				// selectCharacter returns true for both confirm and back. A positive fire means a
				// character was chosen and the level loads; otherwise the flow returns to the
				// title.
				if (this.frameFire > 0) {
					this.stopMusic();
					this.flowState = 20;
					return;
				}
				this.setClearColor(0);
				this.setMessage(this.texts[10][0], 0, 0, 0xFFFFFF, 10);
				this.requestRepaint();
				this.flowState = 10;
				return;
			}
		}
	}

	public final void onResume() {
		// After the canvas is shown again, only the character selection needs a forced redraw.
		switch (this.flowState) {
			case 41: {
				this.selectionDirty = true;
				return;
			}
		}
	}

	public final void paintScene() {
		// While a menu is over a running level, each menu redraw first repaints the level, so the
		// translucent band is not drawn over its own previous copy.
		if (this.screenState == 22 && this.flowState == 22 && this.menuRepaint) {
			this.gameDirty = true;
		}
		if (this.gameDirty) {
			this.gameDirty = false;
			this.paintGame();
		}
		this.paintSelection();
		// Darkens the screen during the exit wait.
		if (this.flowState == 36) {
			this.drawRgbRect(0x44000000, 0, 0, this.screenWidth, this.screenHeight);
		}
	}

	public final void createTileMap() {
		this.tileMap = new TileMap();
		this.loadGameAssets();
	}

	public final void unloadGame() {
		this.releaseGameAssets();
	}

	public final void startLevel() {
		// The pools are created before loadLevel, which spawns the hero sprite and the enemies
		// into them.
		this.initSprites();
		this.initEnemies();
		this.initEffects();
		this.loadLevel();
	}

	public final void endLevel() {
		this.releaseEffects();
		this.releaseEnemies();
		this.releaseSprites();
		this.unloadLevelData();
		System.gc();
	}

	public final boolean updateLevel() {
		// Animations advance first, then enemies and effects. A pending hint may then switch to
		// screen 6 before the hero moves. A nonzero levelResult ends the level.
		this.updateSpriteList();
		this.updateEnemies();
		this.updateEffects();
		this.checkHints();
		this.updateHero();
		if (this.levelResult != 0) {
			return true;
		}
		this.gameDirty = true;
		return false;
	}

	public final void paintGame() {
		// The view follows the hero's centre, 12 pixels into the 24-pixel sprite, except while
		// losing, so the camera holds still as the hero leaves.
		if (this.heroState != 2) {
			this.tileMap.centerOn(this.heroX + 12, this.heroY + 12);
		}
		this.tileMap.paint(this.graphics);
		// Effects are drawn first, then general sprites, then enemies on top; the HUD and the
		// popup go over everything.
		this.paintSprites(this.effects, this.effectOrder, this.effectCount);
		this.paintSprites(this.sprites, this.spriteOrder, this.spriteCount);
		this.paintSprites(this.enemies, this.enemyOrder, this.enemyCount);
		this.paintHud();
		if (this.popupText != null) {
			this.setMessageRect(0, 0, this.gameWidth, this.gameHeight);
			this.graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
			this.drawMessage(this.popupText, 0, 0, 0xFFFFFF, 4106);
		}
	}

	public final void loadGameAssets() {
		this.bullData = this.loadBytes("/toro.cor");
		this.objectData = this.loadBytes("/objetos.cor");
		this.particleData = this.loadBytes("/particules.cor");
		this.fontData = this.loadBytes("/panelFont.cor");
		this.bullImage = this.loadImage("/toro");
		this.objectImage = this.loadImage("/objetos");
		this.particleImage = this.loadImage("/particules");
		this.fontImage = this.loadImage("/panelFont");
		this.tilesAImage = this.loadImage("/tilesA");
		this.tilesBImage = this.loadImage("/tilesB");
		this.panelImage = this.loadImage("/panel");
		this.tileTable = this.loadBytes("/nivel.btsc");
		// A new game starts at the level reached so far. The playfield leaves 14 pixels on the
		// right for the HUD panel.
		this.levelNumber = this.unlockedLevels;
		this.gameWidth = this.screenWidth - 14;
		this.gameHeight = this.screenHeight;
		this.tileMap.setViewSize(this.gameWidth, this.gameHeight);
		this.clearHints();
		this.loadCharacter();
	}

	public final void releaseGameAssets() {
		this.bullData = null;
		this.bullImage = null;
		this.tilesAImage = null;
		this.tilesBImage = null;
		this.objectData = null;
		this.objectImage = null;
		this.particleData = null;
		this.particleImage = null;
		this.tileTable = null;
		this.unloadCharacter();
		this.tileMap.releaseResources();
		this.tileMap = null;
	}

	public final void loadLevel() {
		// Each level file starts with a width byte and a row-count byte. Shifting the data down
		// two bytes makes the index row * width + column.
		this.levelTiles = this.loadBytes(new StringBuffer().append("/nivel").append(this.levelNumber).append(".mmp").toString());
		this.levelWidth = this.levelTiles[0] & 0xFF;
		this.levelRows = this.levelTiles[1] & 0xFF;
		System.arraycopy(this.levelTiles, 2, this.levelTiles, 0, this.levelWidth * this.levelRows);
		this.levelCollision = this.loadBytes(new StringBuffer().append("/nivel").append(this.levelNumber).append(".mcl").toString());
		System.arraycopy(this.levelCollision, 2, this.levelCollision, 0, this.levelWidth * this.levelRows);
		this.initHero();
		this.levelScore = 0;
		// enemyX centres the first enemy horizontally. The other two sit 24 pixels to either side
		// and 19 pixels lower.
		int enemyX = this.gameWidth - 38 >> 1;
		for (int i = 0; i < this.levelCollision.length; ++i) {
			// Collision values 13 and 14 write 45 and 46 into the cell above, so such cells must
			// not sit in the top row.
			if (this.levelCollision[i] == 13) {
				this.levelCollision[i - this.levelWidth] = 45;
			}
			if (this.levelCollision[i] != 14) continue;
			this.levelCollision[i - this.levelWidth] = 46;
		}
		// Enemies start at the bottom of the map, with the hero 60 pixels higher (see initHero).
		// Example: 100 rows put the first enemy at y 1162 and the other two at 1181.
		this.spawnEnemy(enemyX, this.levelRows * 12 - 38, 866);
		this.spawnEnemy(enemyX - 24, this.levelRows * 12 - 19, 866);
		this.spawnEnemy(enemyX + 24, this.levelRows * 12 - 19, 866);
		this.tileMap.objectImage = this.objectImage;
		this.tileMap.objectData = this.objectData;
		this.tileMap.setMapData(this.levelTiles, this.levelCollision, this.tileTable, this.levelWidth, this.levelRows, this.tilesAImage, this.tilesBImage, 8);
	}

	public final void unloadLevelData() {
		this.levelTiles = null;
		this.levelCollision = null;
		this.tileMap.objectImage = null;
		this.tileMap.objectData = null;
		this.tileMap.releaseMapData();
	}

	public final void checkHints() {
		this.showPendingHint();
	}

	// reacts to the tile at a point: breaks blocks, collects items and slows the hero
	public final void hitTile(int x, int y, boolean collect, boolean slowDown) {
		// tileAt returns the collision value minus 12, so cases 0 to 7 are values 12 to 19, and it
		// leaves the cell's index in tileIndex. Values 12 to 15 are breakable blocks. Values 13
		// and 14 also clear the cell above, which was set at load, and 13 turns its own cell into
		// value 20.
		int tileCase;
		switch (tileCase = this.tileAt(x, y)) {
			case 0: {
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				// Effects appear at the cell's top-left pixel. For example, tileIndex 205 in a map
				// 20 wide is column 5, row 10, giving (60, 120).
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 20);
				break;
			}
			case 1: {
				this.levelCollision[this.tileIndex - this.levelWidth] = 0;
				this.levelCollision[this.tileIndex] = 20;
				this.tileMap.invalidateTile(x / 12, y / 12);
				break;
			}
			case 2: {
				this.levelCollision[this.tileIndex - this.levelWidth] = 0;
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 40);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 60);
				break;
			}
			case 3: {
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 40);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 60);
				break;
			}
		}
		// Only the hero passes collect true. Enemies pass false, so they break blocks but collect
		// nothing.
		if (!collect) {
			return;
		}
		switch (tileCase) {
			case 0:
			case 1:
			case 2:
			case 3: {
				this.markHint(tileCase);
				break;
			}
			// Pickups 16 to 19 add 1 point, raise the speed limit to 866, add 10 points, or grant
			// the bonus special move respectively. The score is capped at 999.
			case 4: {
				if (++this.levelScore > 999) {
					this.levelScore = 999;
				}
				this.markHint(tileCase);
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 80);
				break;
			}
			case 5: {
				this.heroSpeedLimit = 866;
				this.markHint(tileCase);
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 80);
				break;
			}
			case 6: {
				if ((this.levelScore += 10) > 999) {
					this.levelScore = 999;
				}
				this.markHint(tileCase);
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 80);
				break;
			}
			case 7: {
				this.hasBonus = true;
				this.markHint(tileCase);
				this.levelCollision[this.tileIndex] = 0;
				this.tileMap.invalidateTile(x / 12, y / 12);
				this.spawnEffect(this.tileIndex % this.levelWidth * 12, this.tileIndex / this.levelWidth * 12, 80);
				break;
			}
		}
		if (!slowDown) {
			return;
		}
		// Breaking a block with slowDown set costs 210 of speed, but speed does not go below 0.
		switch (tileCase) {
			case 0:
			case 1:
			case 2:
			case 3: {
				this.heroSpeed -= 210;
				if (this.heroSpeed < 0) {
					this.heroSpeed = 0;
				}
				return;
			}
		}
	}

	public final boolean isFree(int x, int y) {
		// Positions outside the grid count as free, which lets the hero leave past the top. Value
		// 1 is solid, 2 has a solid left half and 3 a solid right half.
		int index = y / 12 * this.levelWidth + x / 12;
		if (index < 0 || index >= this.levelCollision.length) {
			return true;
		}
		switch (this.levelCollision[index]) {
			case 1: {
				return false;
			}
			case 2: {
				if ((x %= 12) < 6) {
					return false;
				}
				break;
			}
			case 3: {
				if ((x %= 12) < 6) break;
				return false;
			}
			case 8: {
				// Values 8 to 11 are slopes, tested by comparing the x inside the cell with half
				// the y inside it. Example for value 8 at local (8, 6): 8 > 3, so the point is
				// blocked; at (2, 6) it is free.
				if (x % 12 > y % 12 >> 1) {
					return false;
				}
				break;
			}
			case 9: {
				if (x % 12 < 12 - (y % 12 >> 1)) {
					return false;
				}
				break;
			}
			case 10: {
				if (x % 12 - 6 > y % 12 >> 1) {
					return false;
				}
				break;
			}
			case 11: {
				if (x % 12 < 6 - (y % 12 >> 1)) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	// checks a horizontal span; when blocked, slideOffset/slideDirection tell how to slip past the edge
	public final boolean canMove(int x, int y, int width, int offset) {
		// Tests the width pixels from x + offset to x + offset + width - 1 on row y.
		x += offset;
		this.slideOffset = 0;
		this.slideDirection = 0;
		if (this.isFree(x, y)) {
			int i = 1;
			while (i < width) {
				// Blocked partway: the pixel one full width left of the last free one is tested.
				// If it is free, slideOffset is the shift that puts the span beside the obstacle.
				// Example: x 100, offset 0, width 8, first solid pixel 105. Then i ends at 4, pixel 96
				// is tested, and slideOffset becomes -4, moving the span to 96..103.
				if (!this.isFree(x + i, y)) {
					--i;
					if (this.isFree(x + i - width, y)) {
						this.slideOffset = offset - width + i;
						this.slideDirection = -1;
						return false;
					}
					this.slideOffset = 0;
					return false;
				}
				++i;
			}
			return true;
		}
		// The first pixel is blocked but the last is free: the loop scans left for the rightmost
		// blocked pixel. If the pixel one span width past the obstacle is free, slideOffset moves
		// the span to start just after the obstacle. When both ends are blocked, the result is
		// false with no slide.
		if (this.isFree(x + width - 1, y)) {
			int i = width - 2;
			while (i >= 0) {
				if (!this.isFree(x + i, y)) {
					++i;
					if (this.isFree(x + i + width, y)) {
						this.slideOffset = offset + i;
						this.slideDirection = 1;
						return false;
					}
					this.slideOffset = 0;
					return false;
				}
				--i;
			}
			return true;
		}
		return false;
	}

	public final int tileAt(int x, int y) {
		// Also leaves the cell index in tileIndex for hitTile; -1 means the point is outside the
		// grid.
		this.tileIndex = y / 12 * this.levelWidth + x / 12;
		if (this.tileIndex < 0 || this.tileIndex >= this.levelCollision.length) {
			return -1;
		}
		return this.levelCollision[this.tileIndex] - 12;
	}

	public final void loadCharacter() {
		this.characterType = this.selectedCharacter;
		// Any other value of selectedCharacter leaves the character data as it was.
		switch (this.characterType) {
			case 0: {
				this.characterData = this.loadBytes("/vasco.cor");
				this.characterImage = this.loadImage("/vasco");
				return;
			}
			case 1: {
				this.characterData = this.loadBytes("/aleman.cor");
				this.characterImage = this.loadImage("/aleman");
				return;
			}
			case 2: {
				this.characterData = this.loadBytes("/sumo.cor");
				this.characterImage = this.loadImage("/sumo");
				return;
			}
			case 3: {
				this.characterData = this.loadBytes("/hombretoro.cor");
				this.characterImage = this.loadImage("/hombretoro");
				return;
			}
		}
	}

	public final void unloadCharacter() {
		this.characterData = null;
		this.characterImage = null;
	}

	public final void initHero() {
		// The hero starts horizontally centred, 84 pixels above the map bottom. Example: gameWidth
		// 162 and 100 rows give (69, 1116).
		this.heroXFixed = (this.gameWidth - 24) / 2 << 8;
		this.heroYFixed = this.levelRows * 12 - 60 - 24 << 8;
		this.heroX = this.heroXFixed >> 8;
		this.heroY = this.heroYFixed >> 8;
		this.heroSpeed = 0;
		this.heroSpeedLimit = 845;
		// Slot -1 allocates a new sprite slot; setHeroIdle then sets its walking animation.
		this.heroSpriteIndex = this.spawnSprite(-1, -24, 0, 0, 1, 1, 2);
		this.lastRow = this.heroY / 12;
		this.hasBonus = false;
		this.ropeSpriteA = -1;
		this.ropeSpriteB = -1;
		this.setHeroIdle();
	}

	public final void updateHero() {
		// Rising fully above the map top wins the level, unless the hero is already losing.
		if (this.heroY + 24 < 0 && this.heroState != 2) {
			this.heroWin();
		}
		switch (this.heroState) {
			case 0: {
				this.heroWalk();
				break;
			}
			case 1: {
				this.heroSpecialMove();
				break;
			}
			case 2: {
				this.heroDie();
				break;
			}
			case 3: {
				this.heroFinish();
				break;
			}
		}
		this.sprites[this.heroSpriteIndex].x = this.heroX;
		this.sprites[this.heroSpriteIndex].y = this.heroY;
	}

	public final void setHeroIdle() {
		this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 4, 4, 1, 1);
		this.heroState = 0;
	}

	public final void heroWalk() {
		// heroSpeedLimit drops by one for each tile row entered, so without pickups it eventually
		// goes negative and the hero loses.
		if (this.heroSpeedLimit < 0) {
			this.heroLose(1);
			return;
		}
		int facing = 0;
		if (this.frameDirX != 0) {
			// The hero moves 3 pixels sideways per frame, testing the 8-pixel feet span at heroY +
			// 18, or slides by slideOffset around a corner.
			if (this.canMove(this.heroX + 8, this.heroY + 18, 8, this.frameDirX * 3)) {
				this.heroX += this.frameDirX * 3;
				this.heroXFixed <<= 8;
				facing = this.frameDirX;
			} else if (this.slideOffset != 0) {
				this.heroX += this.slideOffset;
				this.heroXFixed <<= 8;
			}
		}
		if (this.lastRow != this.heroY / 12) {
			this.lastRow = this.heroY / 12;
			--this.heroSpeedLimit;
		}
		// Speed eases by 21 per frame and snaps to the limit once within 21. From 0 toward 845 it
		// reaches 840 after 40 frames and 845 on the 41st.
		if (this.heroSpeed + 21 > this.heroSpeedLimit && this.heroSpeed - 21 < this.heroSpeedLimit) {
			this.heroSpeed = this.heroSpeedLimit;
		} else {
			this.heroSpeed += this.heroSpeed < this.heroSpeedLimit ? 21 : -21;
		}
		// Moving up means subtracting, since y grows downwards; a speed of 845 is about 3.3 pixels
		// per frame.
		this.heroYFixed -= this.heroSpeed;
		this.heroY = this.heroYFixed >> 8;
		// When blocked above, the hero either slides sideways around the edge or undoes the step
		// and stops.
		if (!this.canMove(this.heroX + 8, this.heroY + 18, 8, 0)) {
			if (this.slideOffset == 0) {
				this.heroYFixed += this.heroSpeed;
				this.heroY = this.heroYFixed >> 8;
				this.heroSpeed = 0;
			} else {
				this.heroX += this.slideOffset;
				this.heroXFixed = this.heroX << 8;
				facing = this.slideDirection;
			}
		}
		// Frame bases 0, 4 and 8 face left, ahead and right.
		this.sprites[this.heroSpriteIndex].frameBase = 4 + facing * 4;
		this.hitTile(this.heroX + 12, this.heroY + 24 - 4, true, true);
		// Touching an enemy's top strip sets that enemy's hitPending and loses with action 0.
		// Touching its body loses with action 1. The strip is tested first.
		if (this.hitEnemyRect(this.heroX + 12 - 2, this.heroY + 24 - 5, 4, 4)) {
			this.enemies[this.hitEnemy].hitPending = true;
			this.heroLose(0);
			return;
		}
		if (this.collidesEnemy(this.heroX + 12 - 2, this.heroY + 24 - 5, 4, 4)) {
			this.heroLose(1);
			return;
		}
		// A bonus is used on the frame where fire goes from 0 to a positive value.
		if (this.hasBonus && this.frameFire > 0 && this.lastFrameFire == 0) {
			this.hasBonus = false;
			this.startSpecialMove();
		}
	}

	public final void startSpecialMove() {
		// Each character gets its own animation on the hero's slot, and heroSpecialMove then
		// advances the move by stateStep.
		switch (this.characterType) {
			case 0: {
				this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 12, 1, 1, 2);
				break;
			}
			case 1: {
				this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 12, 4, 1, 2);
				break;
			}
			case 2: {
				this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 12, 7, 1, 2);
				break;
			}
			case 3: {
				this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 12, 5, 0, 2);
				break;
			}
		}
		this.heroState = 1;
		this.stateStep = 0;
	}

	public final void heroSpecialMove() {
		// Touching a kind-0 effect during the move removes the rope sprites and loses.
		if (this.collidesEffect(this.heroX + 12 - 2, this.heroY + 5, 4, 14)) {
			if (this.ropeSpriteA != -1) {
				this.sprites[this.ropeSpriteA].mode = 0;
			}
			if (this.ropeSpriteB != -1) {
				this.sprites[this.ropeSpriteB].mode = 0;
			}
			this.ropeSpriteA = -1;
			this.ropeSpriteB = -1;
			this.heroLose(1);
			return;
		}
		this.hitTile(this.heroX + 12, this.heroY + 24 - 4, true, false);
		this.lastRow = this.heroY / 12;
		switch (this.characterType) {
			case 0: {
				// Characters 0, 2 and 3 climb a fixed 1066 units, about 4.2 pixels per frame,
				// while character 1 keeps its current heroSpeed.
				this.heroYFixed -= 1066;
				this.heroY = this.heroYFixed >> 8;
				if (!this.canMove(this.heroX + 8, this.heroY + 18, 8, 0)) {
					if (this.slideOffset == 0) {
						this.heroYFixed += 1066;
						this.heroY = this.heroYFixed >> 8;
						this.heroSpeed = 0;
					} else {
						this.heroX += this.slideOffset;
						this.heroXFixed = this.heroX << 8;
					}
				}
				switch (this.stateStep) {
					case 0: {
						// Each step waits until the hero sprite's repeatCounter reaches 0 before
						// moving on.
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 13, 2, 1, 1);
						this.ropeSpriteA = this.spawnSprite(-1, this.heroX - 2, this.heroY - 12, 30, 1, 1, 513);
						this.ropeSpriteB = this.spawnSprite(-1, this.heroX - 2, this.heroY - 12 + 12, 35, 1, 1, 513);
						// The two rope sprites follow the hero while this timer counts down from
						// 10, until it goes negative on the eleventh frame.
						this.stateTimer = 10;
						++this.stateStep;
						return;
					}
					case 1: {
						if (this.ropeSpriteA >= 0) {
							this.sprites[this.ropeSpriteA].x = this.heroX - 2;
							this.sprites[this.ropeSpriteA].y = this.heroY - 12;
						}
						if (this.ropeSpriteB >= 0) {
							this.sprites[this.ropeSpriteB].x = this.heroX - 2;
							this.sprites[this.ropeSpriteB].y = this.heroY - 12 + 12;
						}
						if (--this.stateTimer >= 0) return;
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 15, 6, 1, 2);
						++this.stateStep;
						if (this.ropeSpriteA >= 0) {
							this.sprites[this.ropeSpriteA].mode = 0;
							this.ropeSpriteA = -1;
						}
						if (this.ropeSpriteB >= 0) {
							this.sprites[this.ropeSpriteB].mode = 0;
							this.ropeSpriteB = -1;
						}
						return;
					}
					case 2: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.setHeroIdle();
						return;
					}
				}
				return;
			}
			case 1: {
				this.heroYFixed -= this.heroSpeed;
				this.heroY = this.heroYFixed >> 8;
				if (!this.canMove(this.heroX + 8, this.heroY + 18, 8, 0)) {
					if (this.slideOffset == 0) {
						this.heroYFixed += this.heroSpeed;
						this.heroY = this.heroYFixed >> 8;
						this.heroSpeed = 0;
					} else {
						this.heroX += this.slideOffset;
						this.heroXFixed = this.heroX << 8;
					}
				}
				switch (this.stateStep) {
					case 0: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						// Character 1 leaves an effect of kind 0 where its move ends.
						this.spawnEffect(this.heroX, this.heroY, 0);
						this.setHeroIdle();
						return;
					}
				}
				return;
			}
			case 2: {
				this.heroYFixed -= 1066;
				this.heroY = this.heroYFixed >> 8;
				if (!this.canMove(this.heroX + 8, this.heroY + 18, 8, 0)) {
					if (this.slideOffset == 0) {
						this.heroYFixed += 1066;
						this.heroY = this.heroYFixed >> 8;
						this.heroSpeed = 0;
					} else {
						this.heroX += this.slideOffset;
						this.heroXFixed = this.heroX << 8;
					}
				}
				switch (this.stateStep) {
					case 0: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 13, 6, 1, 2);
						++this.stateStep;
						return;
					}
					case 1: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.setHeroIdle();
						return;
					}
				}
				return;
			}
			case 3: {
				this.heroYFixed -= 1066;
				this.heroY = this.heroYFixed >> 8;
				if (!this.canMove(this.heroX + 8, this.heroY + 18, 8, 0)) {
					if (this.slideOffset == 0) {
						this.heroYFixed += 1066;
						this.heroY = this.heroYFixed >> 8;
						this.heroSpeed = 0;
					} else {
						this.heroX += this.slideOffset;
						this.heroXFixed = this.heroX << 8;
					}
				}
				switch (this.stateStep) {
					case 0: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 17, 3, 1, 7);
						this.sprites[this.heroSpriteIndex].cycles = 3;
						++this.stateStep;
						return;
					}
					case 1: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 12, 5, 0, 18);
						++this.stateStep;
						return;
					}
					case 2: {
						if (this.sprites[this.heroSpriteIndex].repeatCounter != 0) return;
						this.setHeroIdle();
						return;
					}
				}
				return;
			}
		}
	}

	public final void heroLose(int action) {
		// Ignored once the hero is losing. Action 0 comes from an enemy's top strip and action 1
		// from every other failure; action 1 also sets a 10-frame timer for heroDie.
		if (this.heroState == 2) {
			return;
		}
		this.playMusic(3, 1);
		this.vibrate(250);
		this.heroAction = action;
		switch (this.characterType) {
			case 0: {
				switch (action) {
					case 0: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 24, 7, 0, 2);
						break;
					}
					case 1: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 32, 1, 0, 2);
						this.actionTimer = 10;
						break;
					}
				}
				break;
			}
			case 1: {
				switch (action) {
					case 0: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 16, 3, 0, 1);
						break;
					}
					case 1: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 17, 1, 0, 2);
						this.actionTimer = 10;
						break;
					}
				}
				break;
			}
			case 2: {
				switch (action) {
					case 0: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 20, 3, 0, 1);
						break;
					}
					case 1: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 20, 1, 0, 2);
						this.actionTimer = 10;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (action) {
					case 0: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 20, 5, 0, 2);
						break;
					}
					case 1: {
						this.spawnSprite(this.heroSpriteIndex, this.heroX, this.heroY, 20, 1, 0, 2);
						this.actionTimer = 10;
						break;
					}
				}
				break;
			}
		}
		this.heroState = 2;
	}

	public final void heroDie() {
		switch (this.characterType) {
			case 0: 
			case 1: 
			case 2: 
			case 3: {
				switch (this.heroAction) {
					case 0: {
						// With action 0 the hero flies up about 6.7 pixels per frame until it is
						// 120 pixels above the top of the view.
						this.heroYFixed -= 1706;
						this.heroY = this.heroYFixed >> 8;
						if (this.heroY + 24 < this.tileMap.scrollY - 120) {
							this.heroAction = 50;
							return;
						}
						return;
					}
					case 1: {
						if (--this.actionTimer >= 0) return;
						this.heroAction = 50;
						return;
					}
					// Falls into 51: the failure popup stays for 30 frames, then levelResult 2
					// makes the flow replay the level.
					case 50: {
						this.popupText = this.texts[19][0];
						this.actionTimer = 30;
						++this.heroAction;
					}
					case 51: {
						if (--this.actionTimer >= 0) return;
						this.levelResult = 2;
						return;
					}
				}
				return;
			}
		}
	}

	public final void heroWin() {
		// Runs once per level. The popup stays up for the 50-frame countdown in heroFinish.
		if (this.heroState != 3) {
			this.popupText = this.texts[18][0];
			this.finishTimer = 50;
			this.stateStep = 0;
			this.playMusic(2, 1);
			this.heroState = 3;
		}
	}

	public final void heroFinish() {
		switch (this.stateStep) {
			case 0: {
				if (--this.finishTimer >= 0) break;
				this.popupText = null;
				++this.stateStep;
				return;
			}
			case 1: {
				// Fills in the score page and opens it as screen 6. Example: levelScore 37 shows
				// "37 x100" and adds 3700 to totalScore, and bestScore keeps the higher total.
				this.texts[23][1] = new StringBuffer().append(this.levelScore).append(" x100").toString();
				this.totalScore += this.levelScore * 100;
				this.texts[23][4] = new StringBuffer().append(this.totalScore).toString();
				if (this.bestScore < this.totalScore) {
					this.bestScore = this.totalScore;
				}
				this.texts[23][6] = new StringBuffer().append(this.bestScore).toString();
				this.infoTextIndex = 23;
				this.gotoScreen(6);
				++this.stateStep;
				return;
			}
			case 2: {
				// Reached after the score page closes and the flow runs again; levelResult 1 ends
				// the level as won.
				this.levelResult = 1;
				return;
			}
		}
	}

	public final int spawnEnemy(int x, int y, int speedLimit) {
		// At most 6 enemies exist; the method returns -1 when the pool is full. The slot comes
		// from the free part of enemyOrder, and position gets a random value from 0 to 3, which
		// paintSprites adds to the frame index.
		if (this.enemyCount == 6) {
			return -1;
		}
		int slot = this.enemyOrder[this.enemyCount++];
		this.enemies[slot] = new Enemy();
		this.enemies[slot].setup(x, y, 0, 4, 1, 257);
		this.enemies[slot].position = this.nextRandom(4);
		this.enemies[slot].speedLimit = speedLimit;
		this.enemies[slot].yFixed = y << 8;
		return slot;
	}

	public final void initEnemies() {
		this.enemyCount = 0;
		this.enemyOrder = new int[6];
		this.enemies = new Enemy[6];
		for (int i = 0; i < 6; ++i) {
			this.enemyOrder[i] = i;
		}
	}

	public final void releaseEnemies() {
		this.enemyOrder = null;
		this.enemies = null;
		this.enemyCount = 0;
	}

	public final void updateEnemies() {
		Enemy nearest = null;
		// Only the nearest enemy below the hero, meaning the smallest y that is still larger than
		// heroY, chases; all others have chasing cleared.
		int nearestY = this.levelRows * 12 + 200;
		for (int i = 0; i < this.enemyCount; ++i) {
			int slot = this.enemyOrder[i];
			if (this.heroY < this.enemies[slot].y && nearestY > this.enemies[slot].y) {
				nearestY = this.enemies[slot].y;
				nearest = this.enemies[slot];
			}
			this.enemies[slot].chasing = false;
		}
		if (nearest != null) {
			nearest.chasing = true;
		}
		for (int i = 0; i < this.enemyCount; ++i) {
			// A finished enemy is removed by swapping its slot with the last live entry, and i--
			// revisits the entry that was swapped in.
			if (!this.enemies[this.enemyOrder[i]].advance()) continue;
			int slot = this.enemyOrder[i];
			this.enemies[slot] = null;
			this.enemyOrder[i--] = this.enemyOrder[--this.enemyCount];
			this.enemyOrder[this.enemyCount] = slot;
		}
		this.sortEnemies();
	}

	public final void sortEnemies() {
		// Bubble sort by ascending y, so enemies lower on screen are drawn later, over higher
		// ones.
		int last = this.enemyCount - 1;
		for (int i = 0; i < this.enemyCount; ++i) {
			for (int j = 0; j < last; ++j) {
				if (this.enemies[this.enemyOrder[j]].y <= this.enemies[this.enemyOrder[j + 1]].y) continue;
				int slot = this.enemyOrder[j + 1];
				this.enemyOrder[j + 1] = this.enemyOrder[j];
				this.enemyOrder[j] = slot;
			}
			--last;
		}
	}

	public final boolean hitEnemyRect(int x, int y, int width, int height) {
		for (int i = 0; i < this.enemyCount; ++i) {
			int slot = this.enemyOrder[i];
			// Tests the 20 by 4 strip at (x + 9, y + 8) of each enemy sprite.
			if (!this.rectsOverlap(this.enemies[slot].x + 9, this.enemies[slot].y + 8, 20, 4, x, y, width, height)) continue;
			this.hitEnemy = slot;
			return true;
		}
		return false;
	}

	public final boolean collidesEnemy(int x, int y, int width, int height) {
		for (int i = 0; i < this.enemyCount; ++i) {
			int slot = this.enemyOrder[i];
			// Tests the 12 by 18 body at (x + 13, y + 20), the same box enemies use against each
			// other.
			if (!this.rectsOverlap(this.enemies[slot].x + 13, this.enemies[slot].y + 20, 12, 18, x, y, width, height)) continue;
			return true;
		}
		return false;
	}

	public final boolean overlapsEnemy(Enemy enemy) {
		for (int i = 0; i < this.enemyCount; ++i) {
			int slot = this.enemyOrder[i];
			if (this.enemies[slot] == enemy || !this.rectsOverlap(this.enemies[slot].x + 13, this.enemies[slot].y + 20, 12, 18, enemy.x + 13, enemy.y + 20, 12, 18)) continue;
			return true;
		}
		return false;
	}

	public final int spawnEffect(int x, int y, int kind) {
		if (this.effectCount == 16) {
			return -1;
		}
		int slot = this.effectOrder[this.effectCount++];
		this.effects[slot] = new Effect();
		this.effects[slot].x = x;
		this.effects[slot].y = y;
		// state starts equal to kind, so the first advance runs that kind's setup branch (0, 20,
		// 40, 60 or 80) at once.
		this.effects[slot].state = kind;
		this.effects[slot].kind = kind;
		this.effects[slot].advance();
		return slot;
	}

	public final void initEffects() {
		this.effectCount = 0;
		this.effectOrder = new int[16];
		this.effects = new Effect[16];
		for (int i = 0; i < 16; ++i) {
			this.effectOrder[i] = i;
		}
	}

	public final void releaseEffects() {
		this.effectOrder = null;
		this.effects = null;
		this.effectCount = 0;
	}

	public final void updateEffects() {
		for (int i = 0; i < this.effectCount; ++i) {
			if (!this.effects[this.effectOrder[i]].advance()) continue;
			int slot = this.effectOrder[i];
			this.effects[slot] = null;
			this.effectOrder[i--] = this.effectOrder[--this.effectCount];
			this.effectOrder[this.effectCount] = slot;
		}
	}

	public final boolean collidesEffect(int x, int y, int width, int height) {
		for (int i = 0; i < this.effectCount; ++i) {
			int slot = this.effectOrder[i];
			// Only kind-0 effects collide, using a 16 by 16 box.
			if (this.effects[slot].kind != 0 || !this.rectsOverlap(this.effects[slot].x + 0, this.effects[slot].y + 0, 16, 16, x, y, width, height)) continue;
			return true;
		}
		return false;
	}

	public final int spawnSprite(int slot, int x, int y, int frameBase, int length, int delay, int mode) {
		// A negative slot allocates from the 32-slot pool and returns -1 when the pool is full; a
		// given slot is reused with a new animation.
		if (slot < 0) {
			if (this.spriteCount == 32) {
				return -1;
			}
			slot = this.spriteOrder[this.spriteCount++];
			this.sprites[slot] = new Animation();
		}
		this.sprites[slot].setup(x, y, frameBase, length, delay, mode);
		return slot;
	}

	public final void initSprites() {
		this.spriteCount = 0;
		this.spriteOrder = new int[32];
		this.sprites = new Animation[32];
		for (int i = 0; i < 32; ++i) {
			this.spriteOrder[i] = i;
		}
	}

	public final void releaseSprites() {
		this.sprites = null;
		this.spriteOrder = null;
		this.spriteCount = 0;
	}

	public final void updateSpriteList() {
		for (int i = 0; i < this.spriteCount; ++i) {
			if (!this.sprites[this.spriteOrder[i]].advance()) continue;
			int slot = this.spriteOrder[i];
			this.sprites[slot] = null;
			this.spriteOrder[i--] = this.spriteOrder[--this.spriteCount];
			this.spriteOrder[this.spriteCount] = slot;
		}
	}

	public final void paintSprites(Animation[] animations, int[] order, int count) {
		int slot;
		for (int i = 0; i < count; ++i) {
			slot = order[i];
			// The sheets are 0 runner, 1 bulls, 2 objects, 3 particles, and any other
			// value draws nothing. The frame index is frameBase + position + tick.
			switch (animations[slot].sheet) {
				case 0: {
					// Positions are in world pixels; subtracting the tile map's scroll turns them
					// into screen pixels.
					this.drawFrame(this.characterImage, animations[slot].x - this.tileMap.scrollX, animations[slot].y - this.tileMap.scrollY, animations[slot].frameBase + animations[slot].position + animations[slot].tick, this.characterData);
					break;
				}
				case 1: {
					this.drawFrame(this.bullImage, animations[slot].x - this.tileMap.scrollX, animations[slot].y - this.tileMap.scrollY, animations[slot].frameBase + animations[slot].position + animations[slot].tick, this.bullData);
					break;
				}
				case 2: {
					this.drawFrame(this.objectImage, animations[slot].x - this.tileMap.scrollX, animations[slot].y - this.tileMap.scrollY, animations[slot].frameBase + animations[slot].position + animations[slot].tick, this.objectData);
					break;
				}
				case 3: {
					this.drawFrame(this.particleImage, animations[slot].x - this.tileMap.scrollX, animations[slot].y - this.tileMap.scrollY, animations[slot].frameBase + animations[slot].position + animations[slot].tick, this.particleData);
					break;
				}
			}
		}
	}

	public final void paintHud() {
		// The panel occupies the right 16 pixels. If its image is shorter than the screen, the
		// bottom 29 rows of the image are drawn once more below it.
		int panelX = this.screenWidth - 16;
		this.drawImageAt(this.panelImage, panelX, 0);
		int panelHeight;
		if ((panelHeight = this.panelImage.getHeight()) < this.screenHeight) {
			this.drawImageClipped(this.panelImage, 0, panelHeight - 29, 16, 29, panelX, panelHeight);
		}
		// The score is drawn as three digits using font frames; levelScore 307 draws frames 3, 0
		// and 7.
		this.drawFrame(this.fontImage, panelX + 3, 20, this.levelScore % 1000 / 100, this.fontData);
		this.drawFrame(this.fontImage, panelX + 3 + 4, 20, this.levelScore % 100 / 10, this.fontData);
		this.drawFrame(this.fontImage, panelX + 3 + 8, 20, this.levelScore % 10, this.fontData);
		// A black box covers the top of a 44-pixel bar. At speed 433 of 866 it covers 22 pixels,
		// and at speed 0 it covers the whole bar.
		this.fillRect(0, panelX + 6, 33, 4, 44 - this.scale(this.heroSpeed, 866, 44));
		if (this.hasBonus) {
			this.drawFrame(this.objectImage, panelX + 3, 88, 45, this.objectData);
		}
	}

	public final void loadSelection() {
		this.selectionDirty = false;
		this.selectionData = this.loadBytes("/seleccion.cor");
		this.selectionImage = this.loadImage("/seleccion");
		this.selectedCharacter = 0;
		this.lockedNoticeShown = false;
		this.selectionDirty = true;
	}

	public final void unloadSelection() {
		this.selectionDirty = false;
		this.selectionImage = null;
		this.selectionData = null;
		System.gc();
	}

	public final boolean selectCharacter() {
		// Either axis moves the choice on a new press, and the choice is clamped to 0 through 3.
		if (this.frameDirX != 0 && this.lastFrameDirX == 0) {
			this.selectedCharacter += this.frameDirX;
			this.selectionDirty = true;
			this.lockedNoticeShown = false;
		} else if (this.frameDirY != 0 && this.lastFrameDirY == 0) {
			this.selectedCharacter += this.frameDirY;
			this.selectionDirty = true;
			this.lockedNoticeShown = false;
		}
		if (this.selectedCharacter < 0) {
			this.selectedCharacter = 0;
		} else if (this.selectedCharacter > 3) {
			this.selectedCharacter = 3;
		}
		if (this.frameFire > 0 && this.lastFrameFire == 0) {
			// Character 3 can be chosen only once all levels are unlocked; confirming it before
			// then toggles the locked notice.
			if (this.selectedCharacter < 3 || this.allLevelsUnlocked) {
				return true;
			}
			this.lockedNoticeShown = !this.lockedNoticeShown;
			this.selectionDirty = true;
		}
		if (this.frameFire < 0 && this.lastFrameFire == 0) {
			return true;
		}
		return false;
	}

	public final void paintSelection() {
		int row;
		if (!this.selectionDirty) {
			return;
		}
		this.selectionDirty = false;
		// Bytes 50 and 51 are the width and height of frame 8, the background tile. Bytes 2 and 3
		// are those of frame 0, the centre frame.
		int tileWidth = this.selectionData[50];
		int tileHeight = this.selectionData[51];
		// One extra column and one extra row cover the remainder of the screen.
		int columns = this.screenWidth / tileWidth + 1;
		int rows = this.screenHeight / tileHeight + 1;
		int frameWidth = this.selectionData[2];
		int frameHeight = this.selectionData[3];
		int frameX = (this.screenWidth - frameWidth) / 2;
		int frameY = (this.screenHeight - frameHeight) / 2;
		for (row = 0; row < rows; ++row) {
			for (int i = 0; i < columns; ++i) {
				this.drawFrame(this.selectionImage, i * tileWidth, row * tileHeight, 8, this.selectionData);
			}
		}
		// Portraits use frames 3 to 6, with frame 7 replacing character 3 while it is locked.
		this.drawFrame(this.selectionImage, frameX, frameY, 3 + (this.selectedCharacter == 3 && !this.allLevelsUnlocked ? 4 : this.selectedCharacter), this.selectionData);
		this.drawFrame(this.selectionImage, frameX, frameY, 0, this.selectionData);
		if (this.selectedCharacter > 0) {
			// Arrow frames 1 and 2 are centred (align 12) in the strips to the left and right of
			// the frame. Each is shown only when a move in that direction exists.
			this.drawFrameAligned(this.selectionImage, 0, 0, 1, this.selectionData, 0, frameY, frameX, frameHeight, 12);
		}
		if (this.selectedCharacter < 3) {
			this.drawFrameAligned(this.selectionImage, 0, 0, 2, this.selectionData, frameX + frameWidth, frameY, frameX, frameHeight, 12);
		}
		this.setMessageRect(0, 0, this.screenWidth, frameY);
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.drawMessage(this.texts[16][0], 0, 0, 0xFFFFFF, 4106);
		this.setMessageRect(0, frameY + frameHeight, this.screenWidth, frameY);
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		String text = !this.lockedNoticeShown ? this.texts[17][this.selectedCharacter] : this.texts[17][4];
		// Text that fits is centred. Text too tall for the area below the frame is bottom-aligned
		// (4102) instead of centred.
		int flags = this.wrapText(text, this.viewWidth, this.getFont(0)).length * this.getFont(0).getHeight() < this.viewHeight ? 4106 : 4102;
		this.drawMessage(text, 0, 0, 0xFFFFFF, flags);
	}

	public final void clearHints() {
		// Resets each state slot to not seen, keeping the text indices.
		for (int i = 0; i < this.hintTable.length; i += 2) {
			this.hintTable[i] = 0;
		}
	}

	/**
	 * A hint (tile case 0 to 7) uses hintTable[2 * hint]. Only a hint not yet seen becomes pending,
	 * so each hint shows once per load.
	 */
	public final void markHint(int hint) {
		if (this.hintTable[hint << 1] == 0) {
			this.hintTable[hint << 1] = 1;
		}
	}

	// hints are only shown on the first level
	public final boolean showPendingHint() {
		if (this.levelNumber != 1) {
			return false;
		}
		// Shows the first pending hint in table order, one per call. Opening screen 6 suspends the
		// flow until the screen closes.
		for (int i = 0; i < this.hintTable.length; i += 2) {
			if (this.hintTable[i] != 1) continue;
			this.hintTable[i] = 2;
			this.infoTextIndex = this.hintTable[i + 1];
			this.gotoScreen(6);
			return true;
		}
		return false;
	}

	public final void loadSettings() {
		// The 13 bytes hold sound, vibration, starting level, character, total score (4 bytes,
		// big-endian), best score (4 bytes) and the all-unlocked flag. A missing or too short
		// record falls back to defaults with sound and vibration on and level 1, so the loop runs
		// at most twice.
		this.settingsData = this.syncRecord(null);
		do {
			if (this.settingsData == null) {
				this.settingsData = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			}
			try {
				this.soundOn = this.settingsData[0] != 0;
				this.vibrateOn = this.settingsData[1] != 0;
				this.unlockedLevels = this.settingsData[2];
				this.selectedCharacter = this.settingsData[3];
				this.totalScore = this.readInt(this.settingsData, 4);
				this.bestScore = this.readInt(this.settingsData, 8);
				this.allLevelsUnlocked = this.settingsData[12] != 0;
			}
			catch (Exception exception) {
				this.settingsData = null;
			}
		} while (this.settingsData == null);
	}

	public final void saveSettings() {
		// Needs settingsData from loadSettings. Writes the same layout back and stores it as the
		// single record.
		this.settingsData[0] = (byte)(this.soundOn ? 1 : 0);
		this.settingsData[1] = (byte)(this.vibrateOn ? 1 : 0);
		this.settingsData[2] = (byte)this.unlockedLevels;
		this.settingsData[3] = (byte)this.selectedCharacter;
		this.writeInt(this.settingsData, 4, this.totalScore);
		this.writeInt(this.settingsData, 8, this.bestScore);
		this.settingsData[12] = (byte)(this.allLevelsUnlocked ? 1 : 0);
		this.syncRecord(this.settingsData);
	}

	// level enemy; walks along ledges, follows the hero horizontally while chasing
	final class Enemy extends Animation {
		/**
		 * 0 means walking or climbing; 1 means stunned until the stun animation ends.
		 */
		public int state = 0;
		public int yFixed;
		public int speedLimit;
		public int speed;
		public boolean hitPending = false;
		/**
		 * Holds -1, 0 or 1. It is set when the enemy is blocked, so the enemy walks along a ledge,
		 * and cleared once it can climb again.
		 */
		public int walkDir = 0;
		public boolean chasing = false;

		public final boolean advance() {
			// Every frame, an enemy breaks blocks under both ends of its body without collecting
			// anything.
			GameCanvas.this.hitTile(this.x + 13, this.y + 20, false, false);
			GameCanvas.this.hitTile(this.x + 25, this.y + 20, false, false);
			switch (this.state) {
				case 0: {
					// The enemy is removed once y + 38 is above 0, which puts it fully above the
					// map top.
					if (this.y + 38 < 0) {
						return true;
					}
					// When the hero has touched its top strip, a stun animation matching its
					// current direction plays, and its speed is set to half its limit.
					if (this.hitPending) {
						this.hitPending = false;
						if (this.frameBase == 16) {
							this.setAnimation(23, 1, 1, 258);
						} else if (this.frameBase == 0) {
							this.setAnimation(6, 1, 1, 258);
						} else if (this.frameBase == 8) {
							this.setAnimation(15, 1, 1, 258);
						}
						this.speed = this.speedLimit / 2;
						++this.state;
						break;
					}
					if (GameCanvas.this.collidesEffect(this.x + 13, this.y + 20, 12, 18)) {
						this.speed = this.speedLimit / 2;
					}
					int oldX = this.x;
					int dir = 0;
					if (this.chasing) {
						// A chasing enemy compares its centre, x + 19, with the hero's feet span,
						// heroX + 8 to heroX + 16, and steps 2 pixels toward it.
						if (this.x + 19 > GameCanvas.this.heroX + 8 + 8) {
							dir = -1;
						} else if (this.x + 19 < GameCanvas.this.heroX + 8) {
							dir = 1;
						}
					} else if (this.walkDir != 0) {
						dir = this.walkDir;
					}
					if (dir != 0) {
						if (GameCanvas.this.canMove(this.x + 13, this.y + 20, 12, dir * 2)) {
							this.x += dir * 2;
						} else if (GameCanvas.this.slideOffset != 0) {
							this.x += GameCanvas.this.slideOffset;
						} else {
							this.walkDir = dir * -1;
							dir = 0;
						}
					}
					// A move that overlaps another enemy is undone and reverses the walk
					// direction.
					if (GameCanvas.this.overlapsEnemy(this)) {
						this.x = oldX;
						dir = 0;
						this.walkDir *= -1;
					}
					if (this.speed + 21 > this.speedLimit && this.speed - 21 < this.speedLimit) {
						this.speed = this.speedLimit;
					} else {
						this.speed += this.speed < this.speedLimit ? 21 : -21;
					}
					this.yFixed -= this.speed;
					this.y = this.yFixed >> 8;
					// The enemy climbs with the same easing as the hero. When it is stopped with
					// no slide available, it starts walking right if it was not already walking.
					if (!GameCanvas.this.canMove(this.x + 13, this.y + 20, 12, 0)) {
						if (GameCanvas.this.slideOffset == 0) {
							this.yFixed += this.speed;
							this.y = this.yFixed >> 8;
							this.speed = 0;
							if (this.walkDir == 0) {
								this.walkDir = 1;
							}
						} else {
							this.x += GameCanvas.this.slideOffset;
							dir = GameCanvas.this.slideDirection;
							if (GameCanvas.this.overlapsEnemy(this)) {
								this.x -= GameCanvas.this.slideOffset;
								dir = 0;
							}
						}
					} else if (GameCanvas.this.overlapsEnemy(this)) {
						this.yFixed += this.speed;
						this.y = this.yFixed >> 8;
						dir = 0;
					} else {
						this.walkDir = 0;
					}
					// The animation follows the movement: base 16 for left, 0 for up and 8 for
					// right, set only when the base differs.
					switch (dir) {
						case -1: {
							if (this.frameBase != 16) {
								this.setAnimation(16, 7, 1, 257);
							}
							return super.advance();
						}
						case 0: {
							if (this.frameBase != 0) {
								this.setAnimation(0, 6, 1, 257);
							}
							return super.advance();
						}
						case 1: {
							if (this.frameBase != 8) {
								this.setAnimation(8, 7, 1, 257);
							}
							return super.advance();
						}
						default: {
							return super.advance();
						}
					}
				}
				case 1: {
					// The enemy returns to walking once the stun animation has finished.
					if (this.repeatCounter == 0) {
						this.state = 0;
					}
					break;
				}
			}
			return super.advance();
		}
	}

	// short-lived level effect; kind 0 blocks the hero's special move
	final class Effect extends Animation {
		public int state;
		public int kind;
		public int direction = 1;

		public final boolean advance() {
			// The spawn kinds 0, 20, 40, 60 and 80 set up their animation and move on to the
			// following state, which then moves or checks the effect on each frame.
			switch (this.state) {
				case 0: {
					this.setup(this.x, this.y, 20, 4, 1, 2);
					++this.state;
					break;
				}
				case 1: {
					// A kind-0 effect lasts until it is outside the visible part of the map.
					if (!GameCanvas.this.rectsOverlap(this.x + 0, this.y + 0, 16, 16, GameCanvas.this.tileMap.scrollX, GameCanvas.this.tileMap.scrollY, GameCanvas.this.tileMap.viewWidth, GameCanvas.this.tileMap.viewHeight)) {
						return true;
					}
					break;
				}
				case 20: {
					this.setup(this.x, this.y, 0, 10, 0, 516);
					this.cycles = 3;
					++this.state;
					break;
				}
				case 21: {
					// Debris rises 3 pixels per frame; kinds 40 and 60 also drift 2 pixels left or
					// right.
					this.y -= 3;
					break;
				}
				case 40: {
					this.setup(this.x, this.y, 11, 4, 1, 516);
					this.cycles = 4;
					++this.state;
					break;
				}
				case 41: {
					this.y -= 3;
					this.x -= this.direction * 2;
					break;
				}
				case 60: {
					this.setup(this.x, this.y, 16, 4, 1, 516);
					this.cycles = 4;
					++this.state;
					break;
				}
				case 61: {
					this.y -= 3;
					this.x += this.direction * 2;
					break;
				}
				case 80: {
					this.setup(this.x - 2, this.y, 0, 8, 1, 768);
					++this.state;
					break;
				}
			}
			return super.advance();
		}
	}
}
