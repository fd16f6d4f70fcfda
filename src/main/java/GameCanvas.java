/*
 * Runs a tile puzzle game on one full-screen canvas whose picture is turned a quarter turn, so
 * text runs down the screen, lines and menu entries advance leftward, and the number keys are
 * remapped to match. A state id picks the update routine in tick and the draw routine in paint;
 * the run loop calls tick twice per pass of about 62 ms and repaints when a tick asks for it. Key
 * callbacks set or clear boolean flags and follow the title-screen key sequence, and the tick
 * routines read those flags and usually clear them. Levels are read from resources into a tile
 * grid and drawn through a wrapping off-screen buffer that redraws a cell only when its cached
 * tile id changes. Settings, per-world records and saved progress are kept in a nine-record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so run can serve as the frame loop; paint and the key callbacks, called by
 * the platform, share every field below with it.
 */
public final class GameCanvas extends Canvas implements Runnable {
	//-- Gamestates.
	private static final int STATE_LOAD = 0;
	/**
	 * Ids read by both tick and paint; an id with no case there draws nothing and makes tick
	 * return false.
	 */
	private static final int STATE_LOADING = 1;
	private static final int STATE_TITLE = 2;
	private static final int STATE_MENU = 3;
	private static final int STATE_PLAY = 4;
	private static final int STATE_WAIT = 5;
	private static final int STATE_PAUSE = 6;
	private static final int STATE_CLEARED = 7;
	private static final int STATE_SCORES = 8;
	private static final int STATE_END = 11;
	private static final int STATE_MESSAGE = 12;
	private static final int STATE_HELP = 13;
	private static final int STATE_DIALOG = 14;
	private static final int STATE_MENUWORLD = 15;
	private static final int STATE_MENULANGUAGE = 16;
	private static final int STATE_NAME = 17;

	//-- Movement directions of Bobby and the entities.
	private static final int DIR_LEFT = 0;
	/**
	 * heroDir also takes 5 for the death animation and 6 for the fade in and out; these index
	 * bobbyFrames strips beyond the four walking directions and are excluded by the heroDir <=
	 * DIR_STILL checks.
	 */
	private static final int DIR_RIGHT = 1;
	private static final int DIR_UP = 2;
	private static final int DIR_DOWN = 3;
	private static final int DIR_STILL = 4;

	//-- Dialog types.
	private static final int DIALOG_INGAME = 0;
	/**
	 * The dialog type picks the backdrop in paint, the buttons in showDialog, and the state
	 * handleDialog returns to on cancel.
	 */
	private static final int DIALOG_INMENU = 1;
	private static final int DIALOG_ERROR = 2;

	/**
	 * Pixel edge of one map tile. heroX and heroY are tile centres, so a tile origin plus 12, half
	 * of this, gives them.
	 */
	private static final int TILE_SIZE = 24;

	/**
	 * Used for its display when an error alert is shown, and to end the application from
	 * handleDialog and run.
	 */
	private Bobby midlet;

	// Our image buffers
	private Image logoImage;
	/**
	 * titleImage, endImage and viewBuffer are large: loadTitleImage and loadEndImage drop the view
	 * buffer and both screen images before loading theirs, and rebuildViewBuffer drops the title
	 * image before allocating the buffer.
	 */
	private Image titleImage;
	private Image endImage;
	private Image tileset;
	private Image blendImage;
	private Image miscImage;
	/**
	 * Indexed by heroDir: 0 to 3 walking, 4 idle, 5 death, 6 fade, 7 diving, as loaded in
	 * initGame. Each image is a horizontal strip that drawBobby windows with a clip one frame
	 * wide.
	 */
	private Image[] bobbyFrames = null;

	// Current level tiles
	private byte[][] tiles;
	/**
	 * Read once in the constructor after full-screen mode is set; all layout below is computed
	 * from these two values.
	 */
	private int screenHeight;
	private int screenWidth;
	private int state;
	/**
	 * State the pause menu returns to, stored by openPauseMenu; it also decides whether leaving
	 * the menu restarts the level clock.
	 */
	private int oldState;

	private Random random;

	private Image clearedImage;

	/**
	 * Persisted in the settings record; every music start is guarded by it.
	 */
	private boolean soundOn;
	/**
	 * Current music player or null; playMusic and stopMusic keep at most one alive.
	 */
	private Player player = null;

	// Menu layout
	private int menuItemHeight;
	/**
	 * Number of menu entries that fit across the rotated screen, derived in initGame; menuEntryTop
	 * scrolls the list when there are more.
	 */
	private int menuVisibleItems;

	// Keys held down (the screen is rotated, so the keys are mapped accordingly)
	private boolean keyRight;
	/**
	 * Set on key press and cleared on release. Routines that act on a single press clear the flag
	 * themselves so one press acts once, while tryMove and updateCamera read held direction keys
	 * every tick.
	 */
	private boolean keyLeft;
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyFire;
	private boolean keyBack;
	private boolean keyCancel;

	// Cheat sequence on the title screen
	private boolean cheatEnabled = false;
	/**
	 * Position reached in cheatCode; keyPressed advances it only while cheatEnabled, and
	 * updateTitle starts the hidden level once it equals cheatLength.
	 */
	private int cheatIndex = 0;
	private int cheatLength;
	/**
	 * Compared with raw key codes, so the sequence only counts when typed on the number keys.
	 */
	private int[] cheatCode = {KEY_NUM2, KEY_NUM6, KEY_NUM2, KEY_NUM2, KEY_NUM9};

	// Movable entities
	private byte entityCount;
	/**
	 * Parallel arrays sized to the entity count by scanLevel. Positions are the pixel top-left
	 * corner of the entity, entityStep holds the pixels left of its current one-tile move, and
	 * DIR_STILL marks an entity at rest.
	 */
	private byte[] entityDir;
	private byte[] entityStep;
	private short[] entityX;
	private short[] entityY;

	/**
	 * Six bytes padded with spaces, stored in the settings record and copied into recordNames for
	 * each new record.
	 */
	private byte[] playerName = new byte[6];

	// Level records (best times) of the selected world
	private int[] levelTime = new int[10];
	/**
	 * levelTime holds packTime values, with 0 meaning no record yet; world 0 uses the first 5
	 * slots, the other worlds all 10.
	 */
	private int[] levelMoves = new int[10];
	/**
	 * Six name bytes per level, copied from playerName when a record is set.
	 */
	private byte[][] recordNames = new byte[10][6];

	// World progress
	private boolean[] worldUnlocked = new boolean[7];
	/**
	 * Indexed by world 0 to 6. savedLevel 0 means no saved game for that world; otherwise it is
	 * the level to continue with, and savedTime and savedMoves hold the totals so far.
	 */
	private boolean[] worldCleared = new boolean[7];
	private byte[] savedLevel = new byte[7];
	private int[] savedTime = new int[7];
	private int[] savedMoves = new int[7];

	// Selected language
	private byte language;

	//-- Camera view variables.
	private int maxCameraX;
	/**
	 * cameraX and cameraY are the pixel offsets of the view's top-left corner in the map, kept
	 * between 0 and these maxima.
	 */
	private int maxCameraY;
	private int cameraX;
	private int cameraY;

	//-- Game variables.
	private int heroDir;
	/**
	 * Direction of the step that entered the exit, kept so stepHero can finish that step while
	 * heroDir is 6 for the fade out.
	 */
	private int lastHeroDir;
	/**
	 * heroTileX and heroTileY change as soon as a step starts, while heroX and heroY, the pixel
	 * centre, move toward the new tile over the following ticks.
	 */
	private int heroTileX;
	private int heroTileY;
	private int heroX;
	private int heroY;
	/**
	 * Pixels left of the current step; in play 24 at its start, and the new tile is entered when
	 * it reaches 12.
	 */
	private int moveRemaining;
	/**
	 * totalMoves sums moves over the levels of one run; moves counts only steps whose direction
	 * differs from the previous one.
	 */
	private int totalMoves;
	private int moves;
	/**
	 * Counts of the three collectible kinds picked up by collectItem; each lock tile needs its
	 * count above zero and spends one.
	 */
	private int itemCountA;
	private int itemCountB;
	private int itemCountC;
	/**
	 * Ticks spent standing after a step; at 160 Bobby switches to the idle animation.
	 */
	private int idleTicks;
	/**
	 * While above zero, updatePlay only animates tiles and counts down; when it reaches zero,
	 * pendingAction 0 restarts the level, 1 returns to the title, and any other value does
	 * nothing.
	 */
	private int pendingTicks;
	private int pendingAction;
	/**
	 * Tile Bobby stands on that turns into tile 35 once he enters the next tile, or -1 when there
	 * is none.
	 */
	private int crackedX;
	private int crackedY;
	/**
	 * Rotator tile Bobby stands on, turned one step by rotateTile when he enters the next tile, or
	 * -1.
	 */
	private int rotatorX;
	private int rotatorY;
	/**
	 * Exit position found by scanLevel, used by animateTiles to animate only that cell.
	 */
	private int exitX;
	private int exitY;
	/**
	 * forcedMove marks a step made by a current while diving; such steps neither count as moves
	 * nor advance the walk frames.
	 */
	private boolean forcedMove;
	/**
	 * Set when a step starts so enterTile runs exactly once per step, when moveRemaining reaches
	 * 12.
	 */
	private boolean stepPending;
	/**
	 * diving holds for the tile Bobby stands on; diveNext is set by canMove for the tile he is
	 * stepping onto and is copied into diving halfway through the step.
	 */
	private boolean diving;
	private boolean diveNext;
	private boolean hasDivingGear;
	/**
	 * rideStart is set when Bobby steps onto a resting entity; when that step ends, updatePlay
	 * tries to push the entity one tile in Bobby's direction.
	 */
	private boolean rideStart;
	/**
	 * Index of the entity Bobby stands on or is stepping onto, or -1.
	 */
	private byte rideEntity;
	/**
	 * Counts from 1 within the selected world.
	 */
	private int currentLevel;
	/**
	 * Goal tiles still uncollected; the exit only works and only animates once this is 0.
	 */
	private int goalsLeft;
	/**
	 * Controls whether drawPlay shows the HUD; turned off when the level ends or Bobby dies.
	 */
	private boolean flagTimeVisible;
	/**
	 * While true, direction keys move the camera instead of Bobby.
	 */
	private boolean freeCamera;
	/**
	 * Also gates the pause key in updatePlay, so the pause menu cannot open during the death
	 * animation or the level-end fade.
	 */
	private boolean hintVisible;
	private boolean levelNameVisible;
	/**
	 * Frame index into the strip chosen by heroDir; -1 starts a death or fade-out run so the first
	 * increment shows frame 0.
	 */
	private int heroFrame;
	private boolean animForward;
	/**
	 * animSkip and tileAnimSkip flip on each call, so hero and tile animations advance on every
	 * second tick.
	 */
	private boolean animSkip;
	private boolean tileAnimSkip;
	/**
	 * exitFrame cycles 0 to 3; 0 draws the plain exit tile.
	 */
	private int exitFrame;
	/**
	 * Level clock: elapsed time is now minus startTime plus pausedTime. pauseTimer folds the
	 * running part into pausedTime and resumeTimer restarts startTime.
	 */
	private long startTime;
	private long pausedTime;
	/**
	 * resultTime is the packed time of the last finished level; totalTime sums milliseconds over
	 * the run and is stored as savedTime.
	 */
	private int resultTime;
	private int totalTime;
	/**
	 * 0 draws currents from the tileset, 1 and 2 from the tide strip.
	 */
	private int tideFrame;

	/**
	 * Setting this to true ends the run loop.
	 */
	public boolean stopped = false;

	private Image numbersImage;
	private Image tideImage;
	private Image hudImage;
	/**
	 * Shared scratch buffer; each user clears it before appending.
	 */
	private StringBuffer textBuffer;
	private boolean riding;
	/**
	 * gearHintCount is the number of blink cycles left for the missing-gear hint; gearHintFrame
	 * counts 0 to 7 and the icon shows on 4 to 7.
	 */
	private byte gearHintFrame;
	private byte gearHintCount;
	/**
	 * Alternates each tick; moves advance 1 pixel on one tick and 2 on the next, so a 24 pixel
	 * tile takes 16 ticks.
	 */
	private boolean oddTick;

	// Map size in tiles
	private int mapWidth;
	/**
	 * Map size in tiles, at least 16 each and larger when the screen needs more tiles to fill.
	 */
	private int mapHeight;

	// Tiled view buffer
	private int viewWidth;
	/**
	 * viewWidth and viewHeight are the visible pixels; viewTilesW and viewTilesH round them up to
	 * whole tiles, and the buffer adds one margin tile when tight or three otherwise.
	 */
	private int viewHeight;
	private int viewTilesW;
	private int viewTilesH;
	private int bufferWidth;
	private int bufferHeight;
	private int bufferTilesW;
	private int bufferTilesH;
	/**
	 * Tile id currently drawn in each buffer cell, -1 when the cell must be redrawn.
	 */
	private byte[][] tileCache;
	private Image viewBuffer;
	private Graphics bufferGraphics;
	/**
	 * Chosen tight in initGame: one margin tile in the buffer and no margin in redrawView and
	 * scrollView.
	 */
	private boolean tightBuffer;

	// Loading progress
	private int loadStep;
	/**
	 * loadStep runs 0 to 100 and sets the progress bar length; loadFrame is Bobby's walking frame
	 * on the loading screen.
	 */
	private int loadFrame;
	private boolean loadingToggle = true;

	// Bobby walking on the title screen
	private int titleWait;
	/**
	 * titleWait -1 makes the next title tick pick a rest, a positive value counts the rest down,
	 * and any other value of 0 or less starts a walk toward titleTargetY.
	 */
	private int titleTargetY;

	// Menu state
	private int selectedItem;
	/**
	 * selectedItem indexes menuItems; menuEntryTop is the first entry shown. menuItems is shared
	 * by every menu, so each open routine refills it.
	 */
	private int menuEntryTop;
	private int menuItemCount;
	/**
	 * Lines of text that fit across the rotated screen, for messages and dialogs and for help
	 * pages beside their icon column; both are one less than the computed fit.
	 */
	private int messageVisibleLines;
	private int helpVisibleLines;
	private String[] menuItems;
	private Image arrowsImage;
	/**
	 * 0 shows the result, 1 the new record note, and 2 or more stores the record after name entry.
	 */
	private int clearedStep;

	// Name entry
	private int nameLength;
	/**
	 * Counts 0 to 7; cursors show white for the first four values.
	 */
	private int cursorBlink;

	// Records screen
	private int recordScroll;
	/**
	 * Each level takes two lines on the records screen, so this is twice the level count.
	 */
	private int recordLineCount;
	/**
	 * Counts 0 to 3 so held scroll keys move one line every fourth tick.
	 */
	private int recordScrollDelay;

	/**
	 * World index 0 to 6, or -1 for the hidden level started from the title.
	 */
	private int worldSelected;
	/**
	 * State restored when the name keyboard is left.
	 */
	private int nameReturnState;

	// On-screen keyboard
	private int keyboardX;
	/**
	 * The keyboard holds 37 keys, A to Z, space and 0 to 9, in columns of keyboardRows keys; a
	 * key's index is column times keyboardRows plus row.
	 */
	private int keyboardY;
	private int keyboardColumnWidth;
	private int keyboardRowHeight;
	private int keyboardRow;
	private int keyboardColumn;
	/**
	 * Cursor cell to erase on the next paint, with oldKeyboardRow -1 when nothing needs erasing.
	 */
	private int oldKeyboardRow;
	private int oldKeyboardColumn;
	private int keyboardRows;
	/**
	 * Set once the name keyboard has been opened from the level-clear screen, so the next pass
	 * there stores the record.
	 */
	private boolean nameEntered;
	/**
	 * When set, the next paint draws the whole keyboard; later paints only touch the cursor and
	 * the name area.
	 */
	private boolean keyboardDirty;
	/**
	 * Whether the language menu returns to the main menu or to the title.
	 */
	private boolean languageFromMenu;

	// World menu
	private byte[] menuWorld = new byte[10];
	/**
	 * menuWorld maps each world menu entry to a world, and menuWorldActive tells whether that
	 * entry may be chosen.
	 */
	private boolean[] menuWorldActive = new boolean[10];
	/**
	 * 0 new game, 1 continue, 3 records.
	 */
	private int worldMenuType;
	/**
	 * Vertical positions of the lock state icons and difficulty marks, just before and after the
	 * widest centred world name; computed by layoutMenu.
	 */
	private int menuIconTop;
	private int menuIconBottom;
	private int languageIconTop;

	/**
	 * Mirrors canvas visibility; the run loop skips ticks while false.
	 */
	public boolean visible = false;

	// Dialog
	private int dialogType;
	/**
	 * Button labels; a null dialogOk makes back do nothing and a null dialogCancel makes cancel do
	 * nothing.
	 */
	private String dialogOk;
	private String dialogCancel;

	/**
	 * Built by buildTexts from the loaded strings and the device key names.
	 */
	private String controlsText;
	private String aboutText;

	// Scrollable message text
	private String messageText;
	/**
	 * End index of each wrapped line of messageText, as Integer objects, filled by
	 * wrapMessageText.
	 */
	private Vector lineBreaks;
	private int messageScroll;
	private int messageLineCount;
	/**
	 * 0 draws a back label in the footer; other values draw none.
	 */
	private int messageType;

	/**
	 * Keeps the title music from restarting each time the title is entered again.
	 */
	private boolean titleMusicPlaying = false;

	// Help pages
	private int helpPage;
	/**
	 * Tile icons shown on the current help page, counted up to the first -1 in its helpIcons row
	 * and at most four.
	 */
	private int helpIconCount;
	private byte[][] helpIcons;
	private String[] helpTexts;
	private int helpPageCount;

	private Image softkeyImage;

	// World of each cell of the 3x3 ending picture
	private byte[] endingTileMap = {0, 1, 2, 5, 6, 3, 5, 4, 4};

	// Blink effect
	private byte blinkCounter;
	/**
	 * blinkCounter cycles through 32 ticks and blinkOn holds for the first 16; prevBlink is the
	 * previous tick's value, so static screens repaint only when the blink flips or something
	 * changed.
	 */
	private boolean blinkOn;
	private boolean prevBlink = false;

	/**
	 * Indices are fixed across language files; 0 to 6 are the world names.
	 */
	public String[] strings = null;

	/**
	 * Bitmap font drawn by drawChar.
	 */
	private Image fontImage;

	/**
	 * Loads only the logo and sets the logo state; tick shows the logo and moves on to loading.
	 */
	public GameCanvas(Bobby midlet) {
		this.midlet = midlet;

		cheatLength = cheatCode.length;

		loadStep = 0;
		loadFrame = 0;

		// Requested before the size is read so the sizes below are those of full-screen mode.
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();

		try {
			// A missing logo shows the error alert, but the state is still set and paint skips the
			// logo while it is null.
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			showError();
		}

		state = STATE_LOAD;
	}

	/**
	 * The alert stays until dismissed and then hands the display back to this canvas; callers
	 * carry on after showing it.
	 */
	public final void showError() {
		Alert alert = new Alert("Program error", "An error has occurred. Please close the game and restart.",
				null, AlertType.ERROR);

		alert.setTimeout(Alert.FOREVER);

		midlet.display.setCurrent(alert, this);
	}

	/**
	 * Must run after strings is loaded and again after a language change, since both texts embed
	 * translated strings and the device's own key names.
	 */
	private void buildTexts() {
		controlsText = null;
		aboutText = null;

		// Controls
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(strings[17]);
		textBuffer.append(strings[18]);
		textBuffer.append(getKeyName(getKeyCode(UP)));
		textBuffer.append(", ");
		textBuffer.append(getKeyName(getKeyCode(DOWN)));
		textBuffer.append(", ");
		textBuffer.append(getKeyName(getKeyCode(LEFT)));
		textBuffer.append(strings[19]);
		textBuffer.append(getKeyName(getKeyCode(RIGHT)));
		textBuffer.append(".\n");
		textBuffer.append(strings[20]);
		textBuffer.append(getKeyName(getKeyCode(FIRE)));
		textBuffer.append(strings[21]);

		controlsText = textBuffer.toString();

		// About
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(strings[22]);
		textBuffer.append("1.0.5");
		textBuffer.append(strings[23]);

		aboutText = textBuffer.toString();
	}

	/**
	 * Ten help pages, matching the ten icon rows of helpIcons; rebuilt after a language change.
	 */
	private final void loadHelpTexts() {
		helpTexts = null;
		helpTexts = new String[]
				{
						strings[24], strings[25], strings[26], strings[27], strings[28],
						strings[29], strings[30], strings[31], strings[32], strings[33]
				};
	}

	/**
	 * Loads every resource in a fixed order, raising loadStep so drawInitLoading can show
	 * progress. Any exception stops loading at that point and shows the error alert, leaving the
	 * state unchanged.
	 */
	public final void initGame() {
		try {
			fontImage = Image.createImage("/font.png");
			// The store is created or repaired first, because loadSettings opens it without
			// creating it and reads record 1.
			openSaveStore();
			loadStep = 5;
			loadSettings();
			loadStep = 8;
			// With no language chosen yet, file 1 is loaded so the menus have strings before a
			// language is picked.
			loadStrings((language != -1 ? language : 1) + ".lng");
			loadStep = 10;
			softkeyImage = Image.createImage("/sk.png");
			loadStep = 15;
			random = new Random();
			loadStep = 16;
			textBuffer = new StringBuffer(128);
			buildTexts();
			// Text lines run across the rotated screen at 14 pixels each. For a 176 pixel wide
			// screen, (176 - 20) / 14 = 11, and the decrement below leaves 10 visible lines.
			messageVisibleLines = (screenWidth - 20) / 14;
			helpVisibleLines = (screenWidth - 14 - 24) / 14;
			menuItemHeight = 14;
			// Each entry takes 16 pixels across; for 176 pixels, (176 - 20) / 16 = 9, reduced
			// below to 8.
			menuVisibleItems = (screenWidth - 20) / (menuItemHeight + 2);
			helpVisibleLines--;
			messageVisibleLines--;
			menuVisibleItems--;
			loadStep = 17;
			menuItems = new String[12];
			bobbyFrames = new Image[8];
			// Rounded-up tile counts raised to 16, so a 16x16 level always fits; a 176 pixel width
			// gives (176 + 23) / 24 = 8, raised to 16.
			mapWidth = (screenWidth + TILE_SIZE - 1) / TILE_SIZE;
			mapHeight = (screenHeight + TILE_SIZE - 1) / TILE_SIZE;
			if (mapWidth < 16) {
				mapWidth = 16;
			}
			if (mapHeight < 16) {
				mapHeight = 16;
			}
			tiles = new byte[mapHeight][mapWidth];
			// Up to four tile ids shown beside each help page, -1 marking unused slots.
			helpIcons = new byte[][]{{24, 52, -1, -1},
					{19, -1, -1, -1},
					{36, 39, 38, 41},
					{34, 35, -1, -1},
					{26, 27, 28, 30},
					{32, 33, -1, -1},
					{45, -1, -1, -1},
					{42, -1, -1, -1},
					{48, 49, 50, 51},
					{47, 46, -1, -1}};
			loadHelpTexts();
			helpPageCount = helpTexts.length;
			loadStep = 18;
			bobbyFrames[1] = Image.createImage("/bobby_right.png");
			loadStep = 20;
			bobbyFrames[0] = Image.createImage("/bobby_left.png");
			loadStep = 24;
			bobbyFrames[2] = Image.createImage("/bobby_up.png");
			loadStep = 28;
			bobbyFrames[3] = Image.createImage("/bobby_down.png");
			loadStep = 32;
			blendImage = Image.createImage("/blend.png");
			loadStep = 36;
			bobbyFrames[4] = Image.createImage("/bobby_idle.png");
			loadStep = 40;
			bobbyFrames[5] = Image.createImage("/bobby_death.png");
			loadStep = 44;
			bobbyFrames[6] = Image.createImage("/bobby_fade.png");
			loadStep = 48;
			bobbyFrames[7] = Image.createImage("/bobby_dive.png");
			loadStep = 52;
			miscImage = Image.createImage("/misc.png");
			loadStep = 56;
			arrowsImage = Image.createImage("/arrows.png");
			loadStep = 62;
			numbersImage = Image.createImage("/numbers.png");
			tideImage = Image.createImage("/tile_tide.png");
			loadStep = 66;
			hudImage = Image.createImage("/hud.png");
			loadStep = 70;
			tileset = Image.createImage("/tileset.png");
			clearedImage = Image.createImage("/cleared.png");
			loadStep = 80;
			// The tight buffer adds a single margin tile in each direction.
			setViewSize(screenWidth, screenHeight, true);
			// Largest camera offsets; 16 tiles against a 176 pixel view give 384 - 176 = 208.
			maxCameraX = mapWidth * TILE_SIZE - viewWidth;
			maxCameraY = mapHeight * TILE_SIZE - viewHeight;
			if (maxCameraX < 0) {
				maxCameraX = 0;
			}
			if (maxCameraY < 0) {
				maxCameraY = 0;
			}
			loadStep = 88;
			System.gc();
			loadStep = 92;
			loadTitleImage();
			loadStep = 96;
			layoutMenu();
			loadStep = 100;
			// Language -1, the default of a new store, opens the language menu first.
			if (language != -1) {
				enterTitle(true);
			} else {
				openLanguageMenu(false);
			}
		} catch (Exception e) {
			showError();
		}
	}

	/**
	 * Finds the pixel width of the longest world name, held in menuIconBottom for the moment, and
	 * places the world icons just before and after that centred text. With a 220 pixel height and
	 * a 90 pixel name, top = (220 - 90) / 2 - 22 = 43 and bottom = (220 + 90) / 2 + 2 = 157.
	 */
	private final void layoutMenu() {
		menuIconBottom = -1;

		for (int i = 0; i < 7; i++) {
			int textLen = textWidth(strings[i]);

			if (textLen > menuIconBottom)
				menuIconBottom = textLen;
		}

		menuIconTop = (screenHeight - menuIconBottom >> 1) - 2 - 20;
		menuIconBottom = (screenHeight + menuIconBottom >> 1) + 2;

		// Language flags sit just before an eight-character centred name.
		languageIconTop = (screenHeight - textWidth("XXXXXXXX") >> 1) - 2 - 20;
	}

	/**
	 * Returns early when the title image is already loaded and no buffer is held, so entering the
	 * title again costs nothing.
	 */
	private final void loadTitleImage() {
		if (viewBuffer == null && titleImage != null) {
			return;
		}

		// Release buffer and other big images
		viewBuffer = null;
		bufferGraphics = null;
		endImage = null;
		titleImage = null;
		System.gc();

		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
			showError();
		}
	}

	/**
	 * Same exchange as loadTitleImage, for the ending picture.
	 */
	private final void loadEndImage() {
		if (viewBuffer == null && endImage != null)
			return;

		viewBuffer = null;
		bufferGraphics = null;
		endImage = null;
		titleImage = null;

		System.gc();

		try {
			endImage = Image.createImage("/end.png");
		} catch (Exception e) {
			showError();
		}
	}

	/**
	 * Skipped when the buffer exists and the title image is already gone; otherwise the title
	 * image is freed before the buffer is allocated.
	 */
	private final void rebuildViewBuffer() {
		if (titleImage == null && viewBuffer != null) {
			return;
		}

		titleImage = null;
		System.gc();

		// Allocate buffer for tiled picture cache
		try {
			allocateViewBuffer();
		} catch (Exception e) {
			showError();
		}
	}

	/**
	 * Number keys 2, 8, 4 and 6 set right, left, up and down to follow the rotated screen, and 5,
	 * 1 and 3 set fire, back and cancel. They are tested before game actions, so these keys never
	 * reach the game action branch; other keys go by their game action without rotation.
	 */
	public final void keyPressed(int keyCode) {
		// Exit, if no key code was specified...
		if (keyCode == 0) {
			return;
		}

		//-- Check possible cheat sequence
		if (cheatEnabled && cheatIndex < cheatLength) {
			if (keyCode == cheatCode[cheatIndex]) {
				cheatIndex++;
			} else {
				cheatIndex = 0;
			}
		}

		int gameAction = getGameAction(keyCode);

		if (keyCode == KEY_NUM2) {
			keyRight = true;
		} else if (keyCode == KEY_NUM8) {
			keyLeft = true;
		} else if (keyCode == KEY_NUM4) {
			keyUp = true;
		} else if (keyCode == KEY_NUM6) {
			keyDown = true;
		} else if (keyCode == KEY_NUM5) {
			keyFire = true;
		} else if (keyCode == KEY_NUM1) {
			keyBack = true;
		} else if (keyCode == KEY_NUM3) {
			keyCancel = true;
		} else if (gameAction == UP) {
			keyUp = true;
		} else if (gameAction == DOWN) {
			keyDown = true;
		} else if (gameAction == LEFT) {
			keyLeft = true;
		} else if (gameAction == RIGHT) {
			keyRight = true;
		} else if (gameAction == FIRE) {
			keyFire = true;
		}
	}

	/**
	 * Mirrors keyPressed, clearing the same flag each key set.
	 */
	public final void keyReleased(int keyCode) {
		// Exit, if no key code was specified...
		if (keyCode == 0) {
			return;
		}

		int gameAction = getGameAction(keyCode);

		if (keyCode == KEY_NUM2) {
			keyRight = false;
		} else if (keyCode == KEY_NUM8) {
			keyLeft = false;
		} else if (keyCode == KEY_NUM4) {
			keyUp = false;
		} else if (keyCode == KEY_NUM6) {
			keyDown = false;
		} else if (keyCode == KEY_NUM5) {
			keyFire = false;
		} else if (keyCode == KEY_NUM1) {
			keyBack = false;
		} else if (keyCode == KEY_NUM3) {
			keyCancel = false;
		} else if (gameAction == UP) {
			keyUp = false;
		} else if (gameAction == DOWN) {
			keyDown = false;
		} else if (gameAction == LEFT) {
			keyLeft = false;
		} else if (gameAction == RIGHT) {
			keyRight = false;
		} else if (gameAction == FIRE) {
			keyFire = false;
		}
	}

	/**
	 * Overlay states paint the screen underneath first and then reset the clip, since the draw
	 * helpers leave their last clip on the Graphics.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case STATE_LOAD:
				// Start-up screen
				if (logoImage != null) {
					g.setColor(0x00ffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;

			case STATE_LOADING:
				drawInitLoading(g);
				break;

			case STATE_TITLE:
				drawTitle(g, true);
				break;

			case STATE_MENU:
				drawTitle(g, false);
				g.setClip(0, 0, screenWidth, screenHeight);
				drawMenu(g, false);
				break;

			case STATE_PLAY:
			// The wait screen draws like play; drawPlay adds the wait label for it.
			case STATE_WAIT:
				drawPlay(g, true);
				break;

			case STATE_PAUSE:
				drawPlay(g, false);
				g.setClip(0, 0, screenWidth, screenHeight);
				drawMenu(g, false);
				break;

			case STATE_CLEARED:
				drawLevelResult(g);
				break;

			case STATE_SCORES:
				drawRecordsScreen(g);
				break;

			case STATE_END:
				drawEndScreen(g);
				break;

			case STATE_MESSAGE:
				drawMessageScreen(g);
				break;

			case STATE_HELP:
				drawHelp(g);
				break;

			// Dialogs draw over the paused game or the title; error dialogs get a plain
			// background.
			case STATE_DIALOG:
				switch (dialogType) {
					case DIALOG_INGAME:
						drawPlay(g, false);
						break;

					case DIALOG_INMENU:
						drawTitle(g, false);
						break;

					default:
						g.setColor(0x00004070);
						g.fillRect(0, 0, screenWidth, screenHeight);
						break;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				drawDialog(g);
				break;

			case STATE_MENUWORLD:
				drawMenu(g, true);
				break;

			case STATE_MENULANGUAGE:
				drawMenu(g, true);
				break;

			case STATE_NAME:
				drawNameEntry(g);
				break;

			default:
				break;
		}
	}

	/**
	 * withHud false draws only the tiles under a fade, as the backdrop for the pause menu and the
	 * in-game dialog.
	 */
	private final void drawPlay(Graphics g, boolean withHud) {
		drawView(g, cameraX, cameraY);

		if (withHud) {
			// While diving Bobby is drawn below the entities
			if (diving) {
				drawBobby(g, cameraX, cameraY);
				drawEntities(g, cameraX, cameraY);
			} else {
				drawEntities(g, cameraX, cameraY);
				drawBobby(g, cameraX, cameraY);
			}

			// Hint that the diving gear is missing, shown next to Bobby
			if (gearHintCount > 0 && gearHintFrame >= 4) {
				// The hint sits 30 pixels right of Bobby's centre and moves 50 pixels left when it
				// would start past the screen edge; it reads the same hud image region as the gear
				// icon in drawHud.
				int bx = heroX - cameraX + 6 + TILE_SIZE;
				int by = heroY - cameraY - 1 - 10;

				if (bx >= screenWidth)
					bx -= 50;

				g.setClip(bx, by, 24, 20);
				g.drawImage(hudImage, bx, by - 70, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			if (flagTimeVisible) {
				drawHud(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			// Level names are displayed for about two and a half seconds after entering the level.
			if (state == STATE_WAIT) {
				drawWaitLabel(g);
			} else if (levelNameVisible) {
				drawLevelName(g);

				// Measured from startTime, which is reset when play resumes after a pause.
				if (System.currentTimeMillis() - startTime > 2500L) {
					levelNameVisible = false;
				}
			}

			if (hintVisible) {
				drawSelectHint(g);
			}
		} else {
			drawFadeBackground(g);
		}
	}

	/**
	 * Reads the current level of the selected world into tiles, turned a quarter turn. The file
	 * name is the world number plus one in two digits, so world 0 reads 01.dat and the hidden
	 * level, world -1, reads 00.dat. Returns false after showing the error alert when the resource
	 * cannot be read.
	 */
	private final boolean loadLevel() {
		byte[][] levelData;

		try {
			// Open level stream of the selected world
			InputStream is = getClass().getResourceAsStream((worldSelected + 1 < 10 ? "0" : "") + (worldSelected + 1) + ".dat");
			DataInputStream dis = new DataInputStream(is);

			int offsetX = 0;
			int offsetY = 0;

			// Skip preceding levels (4 byte header plus 16x16 tiles each)
			for (int i = 1; i < currentLevel; i++) {
				// Each level takes 260 bytes: a 4 byte header and 16 rows of 16 tile bytes.
				// currentLevel counts from 1, so level 3 skips two levels, 520 bytes.
				dis.skip(260L);
			}

			// Skip level header
			dis.skip(4L);

			// A level body is 16 rows of 16 tile bytes, read row by row.
			levelData = new byte[16][16];
			for (int i = 0; i < 16; i++) {
				dis.readFully(levelData[i]);
			}

			is.close();

			// Center the level on a map larger than 16x16
			if (mapHeight > 16 || mapWidth > 16) {
				// The offsets centre the 16x16 level; a 20 tile wide map gives (20 - 16) >> 1 = 2.
				// The map is cleared only when larger, since an exact 16x16 map has every cell
				// overwritten below.
				offsetX = mapWidth - 16 >> 1;
				offsetY = mapHeight - 16 >> 1;

				for (int i = 0; i < mapHeight; i++) {
					for (int j = 0; j < mapWidth; j++) {
						tiles[i][j] = 0;
					}
				}
			}

			// Copy level tiles, the level is rotated for the screen orientation
			int ty, tx;
			byte tile;
			for (int i = 0; i < 16; i++) {
				ty = offsetY + i;

				for (int j = 0; j < 16; j++) {
					tx = offsetX + j;
					// Row i of the map takes column i of the file read bottom to top: file cell
					// [15][0] lands at map [0][0] and file cell [0][0] at map [0][15]. Tiles with
					// a direction are remapped to match: 26 to 27 to 28 to 29 to 26, 30 and 31
					// swap, 48 to 51 to 49 to 50 to 48, and 20 to 21 to 22 to 23 to 20.
					tile = levelData[15 - j][i];

					// Rotate directional tiles along with the level
					if (tile == 27)
						tile = 28;
					else if (tile == 26)
						tile = 27;
					else if (tile == 28)
						tile = 29;
					else if (tile == 29)
						tile = 26;
					else if (tile == 30)
						tile = 31;
					else if (tile == 31)
						tile = 30;
					else if (tile == 48)
						tile = 51;
					else if (tile == 49)
						tile = 50;
					else if (tile == 50)
						tile = 48;
					else if (tile == 51)
						tile = 49;
					else if (tile == 20)
						tile = 21;
					else if (tile == 21)
						tile = 22;
					else if (tile == 22)
						tile = 23;
					else if (tile == 23)
						tile = 20;

					tiles[ty][tx] = tile;
				}
			}

			levelData = null;
			return true;
		} catch (Exception e) {
			showError();
			return false;
		}
	}

	/**
	 * Looks for the start (18), the exit (19), goals (24 and 52) and entities (45). goalsLeft is
	 * only incremented here, so startLevel must zero it first. Entities are counted in one pass
	 * and their arrays filled in a second.
	 */
	private final void scanLevel() {
		entityCount = 0;

		// Find start, exit, goals and entities
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				byte tile = tiles[i][j];

				if (tile == 18) {
					// Bobby's start position
					heroTileX = j;
					heroTileY = i;
					// Pixel centre of the start tile: tile 3 gives 3 * 24 + 12 = 84.
					heroX = heroTileX * TILE_SIZE + 12;
					heroY = heroTileY * TILE_SIZE + 12;
				} else if (tile == 19) {
					exitX = j;
					exitY = i;
				} else if (tile != 24 && tile != 52) {
					if (tile == 45) {
						entityCount++;
					}
				} else {
					goalsLeft++;
				}
			}
		}

		if (entityCount > 0) {
			entityDir = new byte[entityCount];
			entityStep = new byte[entityCount];
			entityX = new short[entityCount];
			entityY = new short[entityCount];

			// Reset for use as the fill index; after the second pass it equals the count again.
			entityCount = 0;
			for (int i = 0; i < mapHeight; i++) {
				for (int j = 0; j < mapWidth; j++) {
					if (tiles[i][j] == 45) {
						// Entities store the top-left pixel of their tile, unlike Bobby's centre.
						entityX[entityCount] = (short) (j * TILE_SIZE);
						entityY[entityCount] = (short) (i * TILE_SIZE);
						entityDir[entityCount] = DIR_STILL;
						entityStep[entityCount] = 0;
						entityCount++;

						// The entity is drawn separately, leave water below it
						tiles[i][j] = 44;
					}
				}
			}
		}
	}

	/**
	 * Makes sure the store holds exactly nine records: 1 settings, 2 to 8 one per world's records,
	 * 9 saved progress. Any other count deletes it and writes defaults in that order, so the ids 1
	 * to 9 of a new store line up with this layout.
	 */
	private final void openSaveStore() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("Bobby3Data", true);

			// Invalid number of records: create a fresh store
			if (rs.getNumRecords() != 9) {
				// Closed first because an open store cannot be deleted; a failed deletion is
				// ignored.
				closeStore(rs);

				try {
					RecordStore.deleteRecordStore("Bobby3Data");
				} catch (Exception e) {
				}

				rs = RecordStore.openRecordStore("Bobby3Data", true);

				// Default settings
				soundOn = true;
				// Default name padded with spaces to six bytes.
				playerName = new byte[]{'Y', 'O', 'U', ' ', ' ', ' '};
				language = -1;
				worldUnlocked[0] = true;
				for (int i = 1; i < 7; i++) {
					worldUnlocked[i] = false;
				}
				for (int i = 0; i < 7; i++) {
					worldCleared[i] = false;
				}

				// Record #1: settings
				saveSettings(rs);

				// Every level record starts with the default name; levelTime and levelMoves are
				// still all zero here, which reads as no record.
				for (int i = 0; i < 10; i++) {
					System.arraycopy(playerName, 0, recordNames[i], 0, 6);
				}

				// Records #2 - #8: level records
				for (int i = 0; i < 7; i++) {
					// World 0 writes 5 entries and the others 10.
					saveLevelRecords(i, rs);
				}

				// Record #9: saved progress
				saveLevelStats(rs);
			}
		} catch (Exception e) {
			showError();
		}

		// Runs after a failure too; closeStore ignores null.
		closeStore(rs);
	}

	/**
	 * A failure while closing shows the error alert.
	 */
	private final void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				showError();
			}
		}
	}

	/**
	 * Record 1 layout, 22 bytes: sound flag, language byte, six name bytes, then seven unlocked
	 * flags and seven cleared flags of one byte each. saveSettings writes the same order.
	 */
	private final void loadSettings() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("Bobby3Data", false);

			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);

			soundOn = dis.readBoolean();
			language = dis.readByte();
			for (int i = 0; i < 6; i++) {
				playerName[i] = dis.readByte();
			}

			// Level status flags
			for (int i = 0; i < 7; i++) {
				worldUnlocked[i] = dis.readBoolean();
			}
			for (int i = 0; i < 7; i++) {
				worldCleared[i] = dis.readBoolean();
			}

			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
			showError();
		}

		closeStore(rs);
	}

	/**
	 * A non-null store is the one openSaveStore has just created: the record is appended and the
	 * caller closes the store. With null, the store is opened here, record 1 is overwritten and
	 * the store closed again.
	 */
	private final void saveSettings(RecordStore rs) {
		// A given store is new: the record is added instead of overwritten
		boolean adding = rs != null;

		if (!adding) {
			try {
				// If opening fails, rs stays null and the write below fails into the second catch
				// as well.
				rs = RecordStore.openRecordStore("Bobby3Data", false);
			} catch (Exception e) {
				showError();
			}
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data;

			dos.writeBoolean(soundOn);
			dos.writeByte(language);

			for (int i = 0; i < 6; i++) {
				dos.writeByte(playerName[i]);
			}

			// Level status flags
			for (int i = 0; i < 7; i++) {
				dos.writeBoolean(worldUnlocked[i]);
			}
			for (int i = 0; i < 7; i++) {
				dos.writeBoolean(worldCleared[i]);
			}

			dos.flush();
			data = baos.toByteArray();

			if (!adding) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			dos.close();
			baos = null;
			dos = null;
		} catch (Exception e) {
			showError();
		}

		if (!adding) {
			closeStore(rs);
		}
	}

	/**
	 * Load saved progress for all worlds
	 */
	private final void loadLevelStats() {
		// Record 9 holds seven entries of one level byte and two ints, 63 bytes, in world order;
		// saveLevelStats writes the same layout.
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("Bobby3Data", false);

			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(9));
			DataInputStream dis = new DataInputStream(bais);

			for (int i = 0; i < 7; i++) {
				savedLevel[i] = dis.readByte();
				savedTime[i] = dis.readInt();
				savedMoves[i] = dis.readInt();
			}

			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
			showError();
		}

		closeStore(rs);
	}

	/**
	 * Same add-or-overwrite rule as saveSettings, for record 9.
	 */
	private final void saveLevelStats(RecordStore rs) {
		boolean adding = rs != null;

		if (!adding) {
			try {
				rs = RecordStore.openRecordStore("Bobby3Data", false);
			} catch (Exception e) {
				showError();
			}
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data;

			for (int i = 0; i < 7; i++) {
				dos.writeByte(savedLevel[i]);
				dos.writeInt(savedTime[i]);
				dos.writeInt(savedMoves[i]);
			}

			dos.flush();
			data = baos.toByteArray();

			if (!adding) {
				rs.setRecord(9, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			dos.close();
			baos = null;
			dos = null;
		} catch (Exception e) {
			showError();
		}

		if (!adding) {
			closeStore(rs);
		}
	}

	/**
	 * Load records of a world
	 */
	private final void loadLevelRecords(int world) {
		// Record world + 2, so world 0 reads record 2 and world 6 record 8. Each entry is a time
		// int, a moves int and six name bytes, 14 bytes; world 0 has 5 entries and the others 10,
		// and slots past the count keep their previous values.
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("Bobby3Data", false);

			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(world + 2));
			DataInputStream dis = new DataInputStream(bais);

			int levelCount = world == 0 ? 5 : 10;

			for (int i = 0; i < levelCount; i++) {
				levelTime[i] = dis.readInt();
				levelMoves[i] = dis.readInt();
				for (int j = 0; j < 6; j++) {
					recordNames[i][j] = dis.readByte();
				}
			}

			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
			showError();
		}

		closeStore(rs);
	}

	/**
	 * Write records of a world
	 */
	private final void saveLevelRecords(int world, RecordStore rs) {
		// Same add-or-overwrite rule as saveSettings, for record world + 2, with the entry layout
		// loadLevelRecords reads.
		boolean adding = rs != null;

		if (!adding) {
			try {
				rs = RecordStore.openRecordStore("Bobby3Data", false);
			} catch (Exception e) {
				showError();
			}
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data;

			int levelCount = world == 0 ? 5 : 10;

			for (int i = 0; i < levelCount; i++) {
				dos.writeInt(levelTime[i]);
				dos.writeInt(levelMoves[i]);
				for (int j = 0; j < 6; j++) {
					dos.writeByte(recordNames[i][j]);
				}
			}

			dos.flush();
			data = baos.toByteArray();

			if (!adding) {
				rs.setRecord(world + 2, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			dos.close();
			baos = null;
			dos = null;
		} catch (Exception e) {
			showError();
		}

		if (!adding) {
			closeStore(rs);
		}
	}

	/**
	 * Starts a world from level 1 with the run totals cleared; continuing a saved game calls
	 * startLevel directly to keep them.
	 */
	private final void startGame() {
		currentLevel = 1;
		totalTime = 0;
		totalMoves = 0;

		startLevel();
	}

	/**
	 * Resets every per-level value, loads and scans the level, then starts its music and clock.
	 * Bobby starts in the fade state playing backward from frame 9, and pendingTicks 16 with
	 * pendingAction -1 holds input and the fade-in for 16 ticks.
	 */
	private final void startLevel() {
		// Reset level statistics
		moves = 0;
		goalsLeft = 0;
		flagTimeVisible = true;
		freeCamera = false;

		loadLevel();
		// scanLevel reads the freshly loaded tiles, and centerCamera needs the start position
		// it finds.
		scanLevel();
		// Must come before the redraw below, which draws the tiles around the camera.
		centerCamera();

		System.gc();

		// Bobby fades in
		heroDir = 6;
		animForward = false;
		animSkip = false;
		heroFrame = 9;
		moveRemaining = 0;
		forcedMove = false;
		stepPending = false;
		rideStart = false;
		hasDivingGear = false;
		diveNext = false;
		diving = false;
		gearHintCount = 0;
		idleTicks = 0;
		rideEntity = -1;
		riding = false;
		pendingTicks = 16;
		pendingAction = -1;
		itemCountA = 0;
		itemCountB = 0;
		itemCountC = 0;
		crackedX = -1;
		rotatorX = -1;
		exitFrame = 0;
		tideFrame = 0;
		tileAnimSkip = false;

		// Marking every cell -1 forces redrawView to draw all visible tiles, since no tile id can
		// match.
		clearTileCache();
		redrawView(cameraX, cameraY);

		if (soundOn) {
			stopMusic();
			playMusic("/ingame.mid", true);
		}

		// The clock starts last, after loading and the delay of the music start.
		pausedTime = 0L;
		startTime = System.currentTimeMillis();

		hintVisible = true;
		levelNameVisible = true;
	}

	/**
	 * Advances every moving entity by 1 or 2 pixels per tick. When an entity finishes its tile it
	 * picks its next move: on a current (48 to 51) it turns to the current's direction, elsewhere
	 * it keeps its own, in both cases only if the tile ahead is free water with no other entity;
	 * otherwise it rests.
	 */
	private final void moveEntities() {
		int step = oddTick ? 1 : 2;

		for (int i = 0; i < entityCount; i++) {
			byte direction = entityDir[i];
			int px = entityX[i];
			int py = entityY[i];
			int next = entityStep[i];

			if (next > 0) {
				int dy = 0;
				int dx = 0;

				switch (direction) {
					case DIR_LEFT:
						dx = -step;
						break;
					case DIR_RIGHT:
						dx = step;
						break;
					case DIR_UP:
						dy = -step;
						break;
					case DIR_DOWN:
						dy = step;
						break;
					default:
						break;
				}

				px += dx;
				py += dy;
				entityX[i] = (short) px;
				entityY[i] = (short) py;

				// Take Bobby along when he rides this entity
				if (rideEntity == i) {
					// The entity Bobby rides carries him by the same amount, and his tile is
					// recomputed from his centre pixel.
					heroX += dx;
					heroY += dy;
					heroTileX = heroX / TILE_SIZE;
					heroTileY = heroY / TILE_SIZE;
				}

				// A step of 24 is used up exactly by alternating 1 and 2 pixel moves, so next
				// reaches 0 with the entity on a tile boundary.
				next -= step;
			}

			// Tile reached: choose the next move
			if (next <= 0) {
				// Tile under the entity's top-left corner, which after a finished move is exactly
				// its own tile.
				int ty = py / TILE_SIZE;
				int tx = px / TILE_SIZE;
				byte etile = tiles[ty][tx];

				next = 0;

				// Currents force the direction
				if (etile == 51) {
					if (isEntityFree(tx - 1, ty, DIR_LEFT) && !entityNearby(px - TILE_SIZE, py, i, DIR_LEFT)) {
						direction = DIR_LEFT;
						next = TILE_SIZE;
					}
				} else if (etile == 50) {
					if (isEntityFree(tx + 1, ty, DIR_RIGHT) && !entityNearby(px + TILE_SIZE, py, i, DIR_RIGHT)) {
						direction = DIR_RIGHT;
						next = TILE_SIZE;
					}
				} else if (etile == 49) {
					if (isEntityFree(tx, ty - 1, DIR_UP) && !entityNearby(px, py - TILE_SIZE, i, DIR_UP)) {
						direction = DIR_UP;
						next = TILE_SIZE;
					}
				} else if (etile == 48) {
					if (isEntityFree(tx, ty + 1, DIR_DOWN) && !entityNearby(px, py + TILE_SIZE, i, DIR_DOWN)) {
						direction = DIR_DOWN;
						next = TILE_SIZE;
					}
				} else {
					// Keep drifting in the current direction
					switch (direction) {
						case DIR_LEFT:
							if (isEntityFree(tx - 1, ty, DIR_LEFT) && !entityNearby(px - TILE_SIZE, py, i, DIR_LEFT))
								next = TILE_SIZE;
							break;

						case DIR_RIGHT:
							if (isEntityFree(tx + 1, ty, DIR_RIGHT) && !entityNearby(px + TILE_SIZE, py, i, DIR_RIGHT))
								next = TILE_SIZE;
							break;

						case DIR_UP:
							if (isEntityFree(tx, ty - 1, DIR_UP) && !entityNearby(px, py - TILE_SIZE, i, DIR_UP))
								next = TILE_SIZE;
							break;

						case DIR_DOWN:
							if (isEntityFree(tx, ty + 1, DIR_DOWN) && !entityNearby(px, py + TILE_SIZE, i, DIR_DOWN))
								next = TILE_SIZE;
							break;

						default:
							break;
					}
				}

				// No free tile ahead: the entity rests until a push or a toggled current moves it.
				if (next == 0) {
					direction = DIR_STILL;
				}
			}

			entityStep[i] = (byte) next;
			entityDir[i] = direction;
		}
	}

	/**
	 * Checks whether another entity occupies the given position. With an index of -1
	 * the entities' next positions are tested.
	 */
	private final boolean entityNearby(int px, int py, int index, int dir) {
		// With an index, entities moving in dir are ignored and any other entity overlapping the
		// given tile blocks. With -1, each other entity is tested where its current move will end:
		// one at x 48 moving right with 10 pixels left is tested at x 58.
		for (int i = 0; i < entityCount; i++) {
			if (i != index) {
				if (index != -1) {
					if (entityDir[i] != dir && overlapsRect(px, py, entityX[i], entityY[i])) {
						return true;
					}
				} else {
					// Destination is the position moved by the pixels left in its direction; a
					// resting entity stays where it is.
					byte distance = entityStep[i];
					short x = entityX[i];
					short y = entityY[i];
					switch (entityDir[i]) {
						case DIR_LEFT:
							x -= distance;
							break;
						case DIR_RIGHT:
							x += distance;
							break;
						case DIR_UP:
							y -= distance;
							break;
						case DIR_DOWN:
							y += distance;
							break;
						default:
							break;
					}

					if (overlapsRect(px, py, x, y)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether two tile sized rectangles intersect.
	 */
	private final boolean overlapsRect(int x1, int y1, int x2, int y2) {
		// Edges are inclusive: tiles at x 0 and x 24 give right1 = 23 < 24, so side-by-side tiles
		// do not overlap while any shared pixel does.
		int right1 = x1 + TILE_SIZE - 1;
		int right2 = x2 + TILE_SIZE - 1;
		int bottom1 = y1 + TILE_SIZE - 1;
		int bottom2 = y2 + TILE_SIZE - 1;

		if (bottom1 < y2)
			return false;
		if (y1 > bottom2)
			return false;
		if (right1 < x2)
			return false;
		if (x1 > right2)
			return false;

		return true;
	}

	/**
	 * Checks whether an entity may move onto the given tile.
	 */
	private final boolean isEntityFree(int x, int y, int dir) {
		// Entities float only on water tiles 44 to 52 inside the map, and a current pointing
		// against dir blocks. The tile Bobby is diving in, or about to dive into, blocks too.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			byte ntile = tiles[y][x];

			// Entities only float on water
			if (ntile >= 44 && ntile <= 52) {
				// Currents against the moving direction block
				if (ntile >= 48 && ntile <= 51) {
					if (ntile == 48 && dir == DIR_UP)
						return false;
					if (ntile == 49 && dir == DIR_DOWN)
						return false;
					if (ntile == 50 && dir == DIR_LEFT)
						return false;
					if (ntile == 51 && dir == DIR_RIGHT)
						return false;
				}

				// Both rectangles are tile aligned, so this overlap test amounts to comparing
				// tiles.
				if (!diving && !diveNext || !overlapsRect(x * TILE_SIZE, y * TILE_SIZE, heroTileX * TILE_SIZE, heroTileY * TILE_SIZE))
					return true;

				return false;
			}

			return false;
		}

		return false;
	}

	// Main game loop
	public void run() {
		// True so the first pass repaints.
		boolean update = true;

		while (!stopped) {
			long elapsed;

			if (visible) {
				// Each pass runs two ticks; the | below does not short-circuit, so the first tick
				// runs even when the previous pass already asked for a repaint.
				long st = System.currentTimeMillis();

				// Two ticks per frame, repaint in between if requested
				boolean repaintNow = update | tick();
				if (repaintNow) {
					repaint();
					serviceRepaints();
				}

				// The second tick's request is carried into the next pass, which paints after its
				// first tick.
				update = tick();

				// 10 ms is added to the measured time. A pass whose ticks took 20 ms sleeps 62 -
				// 30 = 32 ms; while hidden it sleeps the full 62 ms.
				elapsed = System.currentTimeMillis() - st + 10L;
			} else {
				elapsed = 0L;
			}

			if (elapsed < 62L) {
				try {
					Thread.sleep(62L - elapsed);
				} catch (Exception e) {
				}
			}
		}

		// Reached only after stopped is set; the music is released before the application is
		// ended.
		stopMusic();

		midlet.notifyDestroyed();
	}

	/**
	 * One play tick, in order: any pending wait, the push of a ridden entity, a new step, the hero
	 * animation, entering the tile mid-step, the camera and the tile animations.
	 */
	private final void updatePlay() {
		// Wait before restarting the level or returning to the title
		if (pendingTicks > 0) {
			// Tiles keep animating during the wait.
			animateTiles();
			pendingTicks--;

			if (pendingTicks == 0) {
				switch (pendingAction) {
					case 0:
						// Lets the death music end before the restart.
						waitForMusicStop();
						startLevel();
						break;
					case 1:
						returnToTitle();
						break;
					default:
						break;
				}
			}

			return;
		}

		int oldCameraX = cameraX;
		int oldCameraY = cameraY;

		// hintVisible is false after death or during the level end, so the pause key only works
		// during normal play.
		if (hintVisible && keyBack) {
			keyBack = false;
			openPauseMenu();
			return;
		}

		// Only when standing still in a walking or idle state, never during the death or fade
		// states.
		if (heroDir <= DIR_STILL && moveRemaining == 0) {
			// Push the entity Bobby is standing on
			if (rideStart) {
				// The push is refused when the ridden entity sits on a current pointing against
				// Bobby's direction, when the tile ahead is not free water, or when another entity
				// is there.
				rideStart = false;
				boolean canPush = false;
				boolean allowed = true;
				short ex = entityX[rideEntity];
				short ey = entityY[rideEntity];
				int ty = ey / TILE_SIZE;
				int tx = ex / TILE_SIZE;
				byte etile = tiles[ty][tx];

				if (etile >= 48 && etile <= 51) {
					if (etile == 48 && heroDir == DIR_UP) {
						allowed = false;
					} else if (etile == 49 && heroDir == DIR_DOWN) {
						allowed = false;
					} else if (etile == 50 && heroDir == DIR_LEFT) {
						allowed = false;
					} else if (etile == 51 && heroDir == DIR_RIGHT) {
						allowed = false;
					}
				}

				if (allowed) {
					switch (heroDir) {
						case DIR_LEFT:
							if (isEntityFree(tx - 1, ty, heroDir) && !entityNearby(ex - TILE_SIZE, ey, rideEntity, DIR_LEFT)) {
								canPush = true;
							}
							break;
						case DIR_RIGHT:
							if (isEntityFree(tx + 1, ty, heroDir) && !entityNearby(ex + TILE_SIZE, ey, rideEntity, DIR_RIGHT)) {
								canPush = true;
							}
							break;
						case DIR_UP:
							if (isEntityFree(tx, ty - 1, heroDir) && !entityNearby(ex, ey - TILE_SIZE, rideEntity, DIR_UP)) {
								canPush = true;
							}
							break;
						case DIR_DOWN:
							if (isEntityFree(tx, ty + 1, heroDir) && !entityNearby(ex, ey + TILE_SIZE, rideEntity, DIR_DOWN)) {
								canPush = true;
							}
							break;
						default:
							break;
					}
				}

				// The entity then moves one tile with Bobby aboard, carried by moveEntities.
				if (canPush) {
					entityStep[rideEntity] = TILE_SIZE;
					entityDir[rideEntity] = (byte) heroDir;
				}
			}

			// While the ridden entity is still moving, Bobby cannot start a step.
			if (rideEntity == -1 || entityDir[rideEntity] == DIR_STILL) {
				if (tryMove()) {
					// A step that did not board a new entity leaves the ride.
					if (!rideStart) {
						rideEntity = -1;
					}

					stepPending = true;
					// Walk frame 3 for a normal step, frame 1 for a step made by a current.
					heroFrame = forcedMove ? 1 : 3;
				} else if (idleTicks == 0) {
					heroFrame = 3;
				}
			}
		}

		animateHero();

		if (moveRemaining != 0) {
			// Enter the new tile halfway through the step
			if (stepPending && moveRemaining == 12) {
				// moveRemaining 12 is reached for either parity: from 24, steps of 2, 1, ... pass
				// 22, 21, 19, 18, 16, 15, 13, 12, and steps of 1, 2, ... pass 23, 21, 20, 18, 17,
				// 15, 14, 12. Diving and riding change state here, around enterTile acting on the
				// new tile.
				diving = diveNext;
				stepPending = false;
				enterTile();
				riding = rideEntity != -1;
			}

			idleTicks = 0;
			stepHero();
		} else if (heroDir < DIR_STILL && !diving && ++idleTicks >= 160) {
			// Reached only with no step running, not diving and in a walking direction; idleTicks
			// only counts then because of short-circuiting, and 160 ticks of rest start the idle
			// animation.
			heroDir = DIR_STILL;
			heroFrame = 0;
			animForward = true;
		}

		// centerCamera does nothing in free camera mode, so the moves made by updateCamera
		// persist.
		centerCamera();
		updateCamera();
		animateTiles();

		// Only the border rows and columns are refreshed after a camera move; a limit of 999 puts
		// no practical cap on them.
		if (cameraX != oldCameraX || cameraY != oldCameraY) {
			scrollView(cameraX, cameraY, 999);
		}
	}

	private final void centerCamera() {
		if (!freeCamera) {
			// Centres on Bobby, then clamps: heroX 300 with a 176 pixel view gives 300 - 88 = 212,
			// clamped to maxCameraX 208.
			cameraX = heroX - (viewWidth >> 1);
			cameraY = heroY - (viewHeight >> 1);

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > maxCameraX) {
				cameraX = maxCameraX;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > maxCameraY) {
				cameraY = maxCameraY;
			}
		}
	}

	/**
	 * Draws the lowest digit at the bottom and moves up 13 pixels per digit, each in a 13x12
	 * window on the vertical digit strip. For 47 with two digits, 7 goes at y + 13 and 4 at y;
	 * digits beyond the count are dropped.
	 */
	private final void drawNumber(Graphics g, int x, int y, int value, int digits) {
		int divisor = 10;
		int unit = 1;
		int digitY = y + 13 * (digits - 1);

		for (int i = 0; i < digits; i++) {
			g.setClip(x, digitY, 13, 12);
			// value % divisor / unit picks one decimal digit, which selects its 12 pixel band of
			// the strip.
			g.drawImage(numbersImage, x, digitY - value % divisor / unit * 12, Graphics.TOP | Graphics.LEFT);
			digitY -= 13;
			unit = divisor;
			divisor *= 10;
		}
	}

	private final void drawHud(Graphics g) {
		int x = screenWidth - 2;
		int y = 2;
		long elapsed;

		if (state == STATE_PLAY) {
			// The clock runs only while playing; other states show the frozen pausedTime.
			elapsed = System.currentTimeMillis() - startTime + pausedTime;
		} else {
			elapsed = pausedTime;
		}

		// Time
		int minutes = (int) elapsed / 60000;
		long rest = elapsed % 60000L;
		drawNumber(g, x - 13, y, minutes, 2);
		// Two minute digits take 26 pixels down, and 6 more leave room for the colon, so seconds
		// start 32 pixels lower.
		y += 32;

		int seconds = (int) rest / 1000;
		drawNumber(g, x - 13, y, seconds, 2);

		// Blinking colon
		if (state != STATE_PLAY || seconds % 2 == 0) {
			// The colon, 5 pixels tall, is read 120 pixels into the digit strip, just past ten 12
			// pixel digits; while playing it is hidden on odd seconds.
			y -= 6;
			g.setClip(x - 13, y, 13, 5);
			g.drawImage(numbersImage, x - 13, y - 120, Graphics.TOP | Graphics.LEFT);
		}

		// Remaining goals
		int goalsY = screenHeight - 16 - 2;
		// Goal icon in the bottom corner, with its count 28 pixels above it: two 13 pixel digits
		// and a gap.
		g.setClip(x - 16, goalsY, 16, 16);
		g.drawImage(hudImage, x - 16, goalsY, Graphics.TOP | Graphics.LEFT);
		goalsY -= 28;
		drawNumber(g, x - 16 + 1, goalsY, goalsLeft, 2);

		// Free camera symbol
		if (freeCamera) {
			// The free camera symbol is centred vertically at the right edge.
			int cameraSymbolY = screenHeight - 21 >> 1;
			g.setClip(x - 19, cameraSymbolY, 19, 21);
			g.drawImage(hudImage, x - 19, cameraSymbolY - 16, Graphics.TOP | Graphics.LEFT);
		}

		// Collected items
		int itemY = screenHeight;
		// Item icons stack up from the bottom edge in a column 18 pixels further left, each only
		// while its count is positive.
		x -= 18;

		if (hasDivingGear) {
			itemY -= 22;
			g.setClip(x - 24, itemY, 24, 20);
			g.drawImage(hudImage, x - 24, itemY - 70, Graphics.TOP | Graphics.LEFT);
		}

		if (itemCountA > 0) {
			itemY -= 13;
			g.setClip(x - 18, itemY, 18, 11);
			g.drawImage(hudImage, x - 18, itemY - 37, Graphics.TOP | Graphics.LEFT);
		}

		if (itemCountB > 0) {
			itemY -= 13;
			g.setClip(x - 18, itemY, 18, 11);
			g.drawImage(hudImage, x - 18, itemY - 48, Graphics.TOP | Graphics.LEFT);
		}

		if (itemCountC > 0) {
			itemY -= 13;
			g.setClip(x - 18, itemY, 18, 11);
			g.drawImage(hudImage, x - 18, itemY - 59, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Packs milliseconds into minutes, seconds and hundredths.
	 */
	private final int packTime(int ms) {
		// Minutes go into bits 16 and up, seconds into bits 8 to 15 and hundredths into the low
		// byte, so packed values compare in time order. 83456 ms gives 1 minute, 23 seconds and 45
		// hundredths, shown as 01:23:45.
		int minutes = ms / 60000;
		int rest = ms % 60000;
		return minutes << 16 | rest / 1000 << 8 | rest % 1000 / 10;
	}

	/**
	 * Picks the strip from heroDir and the frame by offset: the strip is drawn shifted left by
	 * frame times frameWidth inside a clip one frame wide. Riding shifts Bobby 6 pixels right.
	 */
	private final void drawBobby(Graphics g, int camX, int camY) {
		int frameSet = heroDir;
		int frame = heroFrame;
		int frameWidth;
		int frameHeight;
		int anchorY;
		int anchorX;

		if (heroDir == 5) {
			frameWidth = 36;
			frameHeight = 24;
			anchorY = 12;
			anchorX = 6;
		} else if (diving) {
			frameWidth = 28;
			frameHeight = 24;
			anchorY = 12;
			anchorX = 12;
			frameSet = 7;
			// The dive strip has two frames per direction: DIR_UP with heroFrame 5 gives 2 * 2 + 5
			// / 4 = 5.
			frame = (heroDir << 1) + (heroFrame >> 2);
		} else {
			frameWidth = 36;
			frameHeight = 24;
			anchorY = 12;
			anchorX = 6;
		}

		int x = heroX - anchorX - camX + (riding ? 6 : 0);
		int y = heroY - anchorY - camY;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(bobbyFrames[frameSet], x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	private final void drawEntities(Graphics g, int camX, int camY) {
		// The entity graphic is tile 45 of the eight-column tileset: row 5, column 45 - 40 = 5, so
		// its source is at 120, 120.
		int row = 5;
		int srcY = row * TILE_SIZE;
		int srcX = (45 - (row << 3)) * TILE_SIZE;

		for (int i = 0; i < entityCount; i++) {
			int x = entityX[i] - camX;
			int y = entityY[i] - camY;
			g.setClip(x, y, TILE_SIZE, TILE_SIZE);
			g.drawImage(tileset, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Handles the tile Bobby has just entered.
	 */
	private final void enterTile() {
		// Runs once per step at its halfway point. The tile just left is updated first, then the
		// tile entered is handled: switches, gear, items and locks, cracked and rotator tiles,
		// tile 35, the exit and goals.
		byte tile = tiles[heroTileY][heroTileX];

		// The tile left behind changes
		if (crackedX != -1) {
			// A cracked tile becomes tile 35 once left; entering 35 ends the level with Bobby's
			// death.
			tiles[crackedY][crackedX] = 35;
			redrawView(cameraX, cameraY);
			crackedX = -1;
		} else if (rotatorX != -1) {
			// A rotator turns one step after Bobby leaves it.
			byte rotated = rotateTile(tiles[rotatorY][rotatorX]);
			tiles[rotatorY][rotatorX] = rotated;
			redrawView(cameraX, cameraY);
			rotatorX = -1;
		}

		// Tile 32 turns every rotator and tile 47 reverses every current on the map.
		if (tile == 32) {
			toggleRotators();
		} else if (tile == 47) {
			toggleCurrents();
		} else if (tile == 42) {
			gearHintCount = 0;
			hasDivingGear = true;
			// The gear pickup becomes tile 7, as collected items do.
			tiles[heroTileY][heroTileX] = 7;
			redrawView(cameraX, cameraY);
		} else if (tile >= 36 && tile <= 41) {
			collectItem(tile);
		} else if (tile != 24 && tile != 52) {
			if (tile == 34) {
				crackedX = heroTileX;
				crackedY = heroTileY;
			} else if (tile >= 26 && tile <= 31) {
				rotatorX = heroTileX;
				rotatorY = heroTileY;
			} else if (tile == 35) {
				// Bobby dies
				hintVisible = false;
				flagTimeVisible = false;
				saveElapsed();
				moveRemaining = 0;
				// Death strip from frame -1; animateHero starts the 32 tick wait after it, and
				// pendingAction 0 then restarts the level.
				heroDir = 5;
				pendingAction = 0;
				heroFrame = -1;

				if (soundOn) {
					playMusic("/death.mid", false);
				}
			} else if (goalsLeft == 0 && tile == 19) {
				// Level cleared
				hintVisible = false;
				flagTimeVisible = false;
				saveElapsed();
				totalMoves += moves;
				// heroDir 6 with animForward plays the fade out; stepHero finishes the step in
				// lastHeroDir, and finishLevel runs when the fade ends.
				lastHeroDir = heroDir;
				heroDir = 6;
				heroFrame = -1;
				animForward = true;

				if (soundOn) {
					playMusic("/cleared.mid", false);
				}
			}
		} else {
			// Goal collected
			goalsLeft--;
			// Goal 24 leaves tile 25 and goal 52 leaves water 44.
			tiles[heroTileY][heroTileX] = (byte) (tile == 24 ? 25 : 44);
			redrawView(cameraX, cameraY);
		}
	}

	private final void toggleRotators() {
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				// rotateTile also swaps 32 and 33, so the switch itself toggles along with the
				// rotators.
				tiles[i][j] = rotateTile(tiles[i][j]);
			}
		}

		redrawView(cameraX, cameraY);
	}

	private final void toggleCurrents() {
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				// mirrorTile swaps 46 and 47 as well as reversing each current.
				tiles[i][j] = mirrorTile(tiles[i][j]);
			}
		}

		redrawView(cameraX, cameraY);
	}

	private final byte mirrorTile(byte tile) {
		if (tile == 46)
			return 47;
		if (tile == 47)
			return 46;
		if (tile == 48)
			return 49;
		if (tile == 49)
			return 48;
		if (tile == 50)
			return 51;
		if (tile == 51)
			return 50;
		return tile;
	}

	private final byte rotateTile(byte tile) {
		if (tile == 33)
			return 32;
		if (tile == 32)
			return 33;
		if (tile == 30)
			return 31;
		if (tile == 31)
			return 30;
		// The four rotator turns cycle 26, 27, 28, 29 and back to 26.
		if (tile >= 26 && tile <= 29) {
			byte rotated = (byte) (tile + 1);
			if (rotated > 29)
				rotated = 26;
			return rotated;
		}
		return tile;
	}

	private final void collectItem(byte tile) {
		// 37, 38 and 36 add to counts A, B and C; the locks 40, 41 and 39 each spend one of the
		// same count, which canMove required to be positive. The tile then becomes 7.
		if (tile == 37) {
			itemCountA++;
		} else if (tile == 38) {
			itemCountB++;
		} else if (tile == 36) {
			itemCountC++;
		} else if (tile == 40) {
			itemCountA--;
		} else if (tile == 41) {
			itemCountB--;
		} else if (tile == 39) {
			itemCountC--;
		}

		tiles[heroTileY][heroTileX] = 7;
		redrawView(cameraX, cameraY);
	}

	/**
	 * Marks a resting entity on the given tile as the one Bobby rides.
	 */
	private final boolean grabEntityAt(int tx, int ty) {
		// Only a resting entity exactly on the tile counts; its index is kept so the following
		// step ends on it.
		int px = tx * TILE_SIZE;
		int py = ty * TILE_SIZE;

		for (int i = 0; i < entityCount; i++) {
			if (entityDir[i] == DIR_STILL && entityX[i] == px && entityY[i] == py) {
				rideStart = true;
				rideEntity = (byte) i;
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether Bobby may move by the given offset.
	 */
	private final boolean canMove(int dx, int dy) {
		// Decides whether a step by dx, dy is allowed, setting diveNext, rideStart or
		// gearHintCount on the way. Leaving a rotator or a jetty is limited by its direction, and
		// while diving a current allows only steps along it. On land, a resting entity ahead is
		// boarded and tiles 7 to 42 are walkable, with direction rules for rotators and items for
		// locks; in water, entity-free water and jetties entered the right way are allowed.
		int tx = heroTileX + dx;
		int ty = heroTileY + dy;

		if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
			boolean allowed = true;
			boolean diveAllowed = false;
			byte current = tiles[heroTileY][heroTileX];
			byte target = tiles[ty][tx];

			if (!diving) {
				// Tile 26 may be left right or down, 27 left or down, 28 left or up, 29 right or
				// up; 30 only along x and 31 only along y.
				if (current >= 26 && current <= 31) {
					// Leaving a rotator
					if (current == 30) {
						allowed = dx != 0;
					} else if (current == 31) {
						allowed = dy != 0;
					} else if (current == 26) {
						allowed = dx == 1 || dy == 1;
					} else if (current == 27) {
						allowed = dx == -1 || dy == 1;
					} else if (current == 28) {
						allowed = dx == -1 || dy == -1;
					} else if (current == 29) {
						allowed = dx == 1 || dy == -1;
					}

					if (!allowed) {
						return false;
					}
				} else if (current >= 20 && current <= 23) {
					// Leaving a jetty towards the water
					if (current == 20) {
						// A jetty can be left only toward the side it faces: 20 down, 21 left, 22
						// up, 23 right.
						allowed = dy == 1;
					} else if (current == 21) {
						allowed = dx == -1;
					} else if (current == 22) {
						allowed = dy == -1;
					} else if (current == 23) {
						allowed = dx == 1;
					}

					if (allowed) {
						// A resting entity beside the jetty is boarded without diving.
						if (grabEntityAt(heroTileX + dx, heroTileY + dy)) {
							return true;
						}

						if (hasDivingGear) {
							diveAllowed = true;
						} else {
							// Without gear the hint blinks four times and the step is judged as a
							// normal walk, which refuses water.
							gearHintCount = 4;
						}
					}
				}
			} else if (current >= 48 && current <= 51) {
				// Swimming against the current is impossible
				if (current == 51) {
					// While diving on a current only its own direction is allowed: 51 left, 50
					// right, 49 up, 48 down.
					allowed = dx == -1;
				} else if (current == 50) {
					allowed = dx == 1;
				} else if (current == 49) {
					allowed = dy == -1;
				} else if (current == 48) {
					allowed = dy == 1;
				}

				if (!allowed) {
					return false;
				}
			}

			if (!diving && !diveAllowed) {
				if (grabEntityAt(heroTileX + dx, heroTileY + dy)) {
					return true;
				}

				// Tiles 7 to 42 are walkable on land; anything else, water included, blocks.
				if (target >= 7 && target <= 42) {
					// Rotators are entered only in certain directions: 26 moving left or up, 27
					// right or up, 28 right or down, 29 left or down, 30 along x and 31 along y.
					if (target >= 26 && target <= 31) {
						if (target == 30)
							return dx != 0;
						if (target == 31)
							return dy != 0;
						if (target == 26)
							return dx == -1 || dy == -1;
						if (target == 27)
							return dx == 1 || dy == -1;
						if (target == 28)
							return dx == 1 || dy == 1;
						if (target == 29)
							return dx == -1 || dy == 1;
						return false;
					}

					// Locks need the matching item
					if (target >= 39 && target <= 41) {
						// Lock 40 needs count A, 41 count B and 39 count C.
						if (target == 40)
							return itemCountA > 0;
						if (target == 41)
							return itemCountB > 0;
						if (target == 39)
							return itemCountC > 0;
						return false;
					}

					return true;
				}

				return false;
			}

			// Climbing back onto a jetty
			if (target >= 20 && target <= 23) {
				// Climbing out works only against the jetty's facing, for example onto 20 moving
				// up, and it ends the dive.
				if (target == 20) {
					allowed = dy == -1;
				} else if (target == 21) {
					allowed = dx == 1;
				} else if (target == 22) {
					allowed = dy == 1;
				} else if (target == 23) {
					allowed = dx == -1;
				}

				if (allowed) {
					diveNext = false;
				}

				return allowed;
			}

			// Water ahead must be free of entities, judged by where each one ends its current
			// move, and a current flowing against Bobby's direction cannot be entered.
			if (target >= 44 && target <= 52 && !entityNearby((heroTileX + dx) * TILE_SIZE, (heroTileY + dy) * TILE_SIZE, -1, -1)) {
				if (target >= 48 && target <= 51) {
					if (target == 51) {
						allowed = dx != 1;
					} else if (target == 50) {
						allowed = dx != -1;
					} else if (target == 49) {
						allowed = dy != 1;
					} else if (target == 48) {
						allowed = dy != -1;
					}
				}

				// From a jetty with gear, the step starts the dive.
				if (allowed && diveAllowed) {
					diveNext = true;
				}

				return allowed;
			}

			return false;
		}

		return false;
	}

	/**
	 * Moves the free camera and toggles it with the fire key.
	 */
	private final void updateCamera() {
		// The free camera moves 6 pixels per tick along one axis, by the first held key in the
		// order left, right, up, down, and redraws the visible range when it moved.
		if (freeCamera) {
			int oldX = cameraX;
			int oldY = cameraY;
			int speed = 6;

			if (keyLeft) {
				cameraX -= speed;
			} else if (keyRight) {
				cameraX += speed;
			} else if (keyUp) {
				cameraY -= speed;
			} else if (keyDown) {
				cameraY += speed;
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > maxCameraX) {
				cameraX = maxCameraX;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > maxCameraY) {
				cameraY = maxCameraY;
			}

			if (oldX != cameraX || oldY != cameraY) {
				redrawView(cameraX, cameraY);
			}
		}

		// Fire toggles the free camera; leaving it recentres on Bobby and redraws.
		if (keyFire) {
			keyFire = false;
			freeCamera = !freeCamera;

			if (!freeCamera) {
				centerCamera();
				redrawView(cameraX, cameraY);
			}
		}
	}

	/**
	 * Starts a move of Bobby, either forced by a current or by the keys.
	 */
	private final boolean tryMove() {
		// While diving, a current under Bobby moves him first, without counting a move or reading
		// keys. Otherwise, outside free camera mode, the first held key in the order left, right,
		// up, down that canMove accepts starts a 24 pixel step; moves grows only when the
		// direction changes.
		byte tile = tiles[heroTileY][heroTileX];

		if (diving) {
			forcedMove = true;

			if (tile == 51 && canMove(-1, 0)) {
				heroTileX--;
				heroDir = DIR_LEFT;
			} else if (tile == 50 && canMove(1, 0)) {
				heroTileX++;
				heroDir = DIR_RIGHT;
			} else if (tile == 49 && canMove(0, -1)) {
				heroTileY--;
				heroDir = DIR_UP;
			} else if (tile == 48 && canMove(0, 1)) {
				heroTileY++;
				heroDir = DIR_DOWN;
			} else {
				// No current moves him, so the keys are tried.
				forcedMove = false;
			}

			if (forcedMove) {
				moveRemaining = TILE_SIZE;
				return true;
			}
		} else {
			forcedMove = false;
		}

		if (!freeCamera) {
			if (keyLeft) {
				if (canMove(-1, 0)) {
					if (heroDir != DIR_LEFT) {
						moves++;
					}
					heroTileX--;
					heroDir = DIR_LEFT;
					moveRemaining = TILE_SIZE;
					return true;
				}
			} else if (keyRight) {
				if (canMove(1, 0)) {
					if (heroDir != DIR_RIGHT) {
						moves++;
					}
					heroTileX++;
					heroDir = DIR_RIGHT;
					moveRemaining = TILE_SIZE;
					return true;
				}
			} else if (keyUp) {
				if (canMove(0, -1)) {
					if (heroDir != DIR_UP) {
						moves++;
					}
					heroTileY--;
					heroDir = DIR_UP;
					moveRemaining = TILE_SIZE;
					return true;
				}
			} else if (keyDown && canMove(0, 1)) {
				if (heroDir != DIR_DOWN) {
					moves++;
				}
				heroTileY++;
				heroDir = DIR_DOWN;
				moveRemaining = TILE_SIZE;
				return true;
			}
		}

		return false;
	}

	private final void stepHero() {
		int dir = heroDir;
		// Same 1 or 2 pixel pace as the entities, so a rider stays aligned with its entity.
		int step = oddTick ? 1 : 2;
		moveRemaining -= step;

		// During the fade out, the step into the exit continues in the direction it started.
		if (heroDir == 6) {
			dir = lastHeroDir;
		}

		switch (dir) {
			case DIR_LEFT:
				heroX -= step;
				break;
			case DIR_RIGHT:
				heroX += step;
				break;
			case DIR_UP:
				heroY -= step;
				break;
			case DIR_DOWN:
				heroY += step;
				break;
			default:
				break;
		}
	}

	/**
	 * Advances Bobby's animation every second tick.
	 */
	private final void animateHero() {
		// The body runs only on every second call.
		if (!animSkip) {
			switch (heroDir) {
				case DIR_LEFT:
				case DIR_RIGHT:
				case DIR_UP:
				case DIR_DOWN:
					if (moveRemaining != 0 && !forcedMove) {
						// Walk frames cycle 0 to 7 while a key step runs; & 7 wraps 7 back to 0.
						heroFrame = heroFrame + 1 & 7;
					}
					break;

				case DIR_STILL:
					// Idle animation swings back and forth
					if (animForward) {
						// Idle frames swing 1, 2, 1, 0, 1, 2 and so on.
						heroFrame++;
						if (heroFrame >= 3) {
							heroFrame = 1;
							animForward = false;
						}
						break;
					}
					heroFrame--;
					if (heroFrame < 0) {
						heroFrame = 1;
						animForward = true;
					}
					break;

				case 5:
					// Death animation, then wait
					heroFrame++;
					// After frame 7 the frame is held and the 32 tick wait begins; updatePlay
					// stops calling this until the wait ends.
					if (heroFrame >= 8) {
						heroFrame = 7;
						pendingTicks = 32;
					}
					break;

				case 6:
					// Fade out at the exit or fade in at the start
					if (animForward) {
						// The fade out ends at frame 8 and calls finishLevel; the fade in runs
						// down from 9 and hands over to walking left at frame 3 once it drops
						// below 0.
						heroFrame++;
						if (heroFrame >= 8) {
							finishLevel();
						}
						break;
					}
					heroFrame--;
					if (heroFrame < 0) {
						heroDir = DIR_LEFT;
						heroFrame = 3;
					}
					break;

				default:
					break;
			}

			animSkip = true;
		} else {
			animSkip = false;
		}
	}

	/**
	 * Animates the exit and the currents every second tick.
	 */
	private final void animateTiles() {
		if (!tileAnimSkip) {
			// The exit animates only once all goals are taken, and only its own buffer cell is
			// redrawn, when that cell currently holds the exit.
			if (goalsLeft == 0) {
				exitFrame = exitFrame + 1 & 3;
				int cacheX = exitX % bufferTilesW;
				int cacheY = exitY % bufferTilesH;

				if (tileCache[cacheY][cacheX] == 19) {
					drawTile((byte) 19, cacheX * TILE_SIZE, cacheY * TILE_SIZE);
				}
			}

			// Every cached current is redrawn for the new tide frame, in view or in the margin.
			tideFrame = (tideFrame + 1) % 3;
			refreshTiles((byte) 48);
			refreshTiles((byte) 49);
			refreshTiles((byte) 50);
			refreshTiles((byte) 51);
			tileAnimSkip = true;
		} else {
			tileAnimSkip = false;
		}
	}

	private final void drawTile(byte tile, int x, int y) {
		bufferGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);

		// Exit frames 1 to 3 come from tileset row 6, columns 5 to 7: frame 2 reads x = 6 * 24 =
		// 144, y = 144.
		if (tile == 19 && goalsLeft == 0 && exitFrame != 0) {
			int srcX = (exitFrame - 1 + 5) * TILE_SIZE;
			bufferGraphics.drawImage(tileset, x - srcX, y - 144, Graphics.TOP | Graphics.LEFT);
		} else if (tideFrame != 0 && tile >= 48 && tile <= 51) {
			// Tide frames 1 and 2 come from a strip with one row per current, 48 in the first.
			int srcX = (tideFrame - 1) * TILE_SIZE;
			bufferGraphics.drawImage(tideImage, x - srcX, y - (tile - 48) * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
		} else {
			// Plain tiles come eight per tileset row, so tile 45 is row 5, column 5.
			int row = tile >> 3;
			bufferGraphics.drawImage(tileset, x - (tile - (row << 3)) * TILE_SIZE, y - row * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * For a 176 by 220 view with the tight margin: 8 by 10 tiles visible and a 9 by 11 tile buffer
	 * of 216 by 264 pixels.
	 */
	private final void setViewSize(int width, int height, boolean tight) {
		viewWidth = width;
		viewHeight = height;
		tightBuffer = tight;
		viewTilesW = (width + TILE_SIZE - 1) / TILE_SIZE;
		viewTilesH = (height + TILE_SIZE - 1) / TILE_SIZE;

		int margin;
		if (!tightBuffer) {
			margin = 3;
		} else {
			margin = 1;
		}

		bufferTilesW = viewTilesW + margin;
		bufferTilesH = viewTilesH + margin;
		bufferWidth = bufferTilesW * TILE_SIZE;
		bufferHeight = bufferTilesH * TILE_SIZE;
	}

	/**
	 * Uses the sizes from setViewSize; every cache cell starts as -1 so the first redraw fills it.
	 */
	private final void allocateViewBuffer() {
		viewBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = viewBuffer.getGraphics();
		tileCache = new byte[bufferTilesH][bufferTilesW];

		for (int i = 0; i < bufferTilesH; i++) {
			for (int j = 0; j < bufferTilesW; j++) {
				tileCache[i][j] = -1;
			}
		}
	}

	/**
	 * Forces a full redraw on the next redrawView without freeing the buffer.
	 */
	private final void clearTileCache() {
		for (int i = 0; i < bufferTilesH; i++) {
			for (int j = 0; j < bufferTilesW; j++) {
				tileCache[i][j] = -1;
			}
		}
	}

	/**
	 * Updates all visible tiles of the wrapping view buffer.
	 */
	private final void redrawView(int x, int y) {
		// Walks every map tile of the visible range and hands each to updateCacheTile, which draws
		// only changed ones. A map tile (tx, ty) always lives in buffer cell (tx % bufferTilesW,
		// ty % bufferTilesH), so the buffer wraps as the camera moves.
		int margin;
		if (!tightBuffer) {
			margin = 1;
		} else {
			margin = 0;
		}

		int left = x / TILE_SIZE - margin;
		int top = y / TILE_SIZE - margin;
		// The range spans viewTilesW + 1 columns because a view starting mid-tile covers one more,
		// which is exactly the tight buffer's width. Camera x 50 gives tiles 2 to 10, nine
		// columns.
		int right = left + viewTilesW + margin;
		int bottom = top + viewTilesH + margin;

		if (left < 0) {
			left = 0;
		}
		if (right >= mapWidth) {
			right = mapWidth - 1;
		}
		if (top < 0) {
			top = 0;
		}
		if (bottom >= mapHeight) {
			bottom = mapHeight - 1;
		}

		int firstCacheX = left % bufferTilesW;
		int cacheY = top % bufferTilesH;

		for (int ty = top; ty <= bottom; ty++) {
			int cacheX = firstCacheX;

			for (int tx = left; tx <= right; tx++) {
				updateCacheTile(tx, ty, cacheX, cacheY);
				cacheX++;
				if (cacheX >= bufferTilesW) {
					cacheX = 0;
				}
			}

			cacheY++;
			if (cacheY >= bufferTilesH) {
				cacheY = 0;
			}
		}
	}

	/**
	 * Updates the border tiles of the view buffer, at most the given number of tiles.
	 */
	private final void scrollView(int x, int y, int limit) {
		// Updates only the outer rows and columns of the visible range, since inner cells keep
		// their contents, which covers camera moves of less than a tile; it stops once limit tiles
		// have actually been drawn, and rows or columns outside the map are skipped.
		int margin;
		if (!tightBuffer) {
			margin = 1;
		} else {
			margin = 0;
		}

		int left = x / TILE_SIZE - margin;
		int top = y / TILE_SIZE - margin;
		int right = left + viewTilesW + margin;
		int bottom = top + viewTilesH + margin;
		int fromX = left >= 0 ? left : 0;
		int toX = right < mapWidth ? right : mapWidth - 1;
		// Cache rows of the top and bottom map rows, by the same modulo rule as redrawView.
		int topCacheY = top % bufferTilesH;
		int bottomCacheY = bottom % bufferTilesH;
		int cacheX = fromX % bufferTilesW;
		int drawn = 0;

		// Top and bottom rows
		for (int tx = fromX; tx <= toX; tx++) {
			if (top >= 0) {
				drawn += updateCacheTile(tx, top, cacheX, topCacheY);
			}
			if (drawn >= limit) {
				break;
			}
			if (bottom < mapHeight) {
				drawn += updateCacheTile(tx, bottom, cacheX, bottomCacheY);
			}
			if (drawn >= limit) {
				break;
			}
			cacheX++;
			if (cacheX >= bufferTilesW) {
				cacheX = 0;
			}
		}

		// Left and right columns
		if (drawn < limit) {
			int fromY = top >= 0 ? top : 0;
			int toY = bottom < mapHeight ? bottom : mapHeight - 1;
			int leftCacheX = left % bufferTilesW;
			int rightCacheX = right % bufferTilesW;
			int cacheY = fromY % bufferTilesH;

			for (int ty = fromY; ty <= toY; ty++) {
				if (left >= 0) {
					drawn += updateCacheTile(left, ty, leftCacheX, cacheY);
				}
				if (drawn >= limit) {
					return;
				}
				if (right < mapWidth) {
					drawn += updateCacheTile(right, ty, rightCacheX, cacheY);
				}
				if (drawn >= limit) {
					return;
				}
				cacheY++;
				if (cacheY >= bufferTilesH) {
					cacheY = 0;
				}
			}
		}
	}

	/**
	 * Redraws every buffer cell currently caching this tile id.
	 */
	private final void refreshTiles(byte tile) {
		for (int i = 0; i < bufferTilesH; i++) {
			for (int j = 0; j < bufferTilesW; j++) {
				if (tileCache[i][j] == tile) {
					drawTile(tile, j * TILE_SIZE, i * TILE_SIZE);
				}
			}
		}
	}

	/**
	 * Draws a map tile into the view buffer if it changed. Returns 1 if drawn.
	 */
	private final int updateCacheTile(int tx, int ty, int cacheX, int cacheY) {
		// Returns 1 only when the cell held a different id, which is what scrollView counts
		// against its limit.
		byte tile = tiles[ty][tx];

		if (tileCache[cacheY][cacheX] == tile) {
			return 0;
		}

		tileCache[cacheY][cacheX] = tile;
		drawTile(tile, cacheX * TILE_SIZE, cacheY * TILE_SIZE);
		return 1;
	}

	/**
	 * Copies the wrapping buffer to the screen in up to four draws: the main copy plus the wrapped
	 * parts when the view crosses the buffer's right or bottom edge. With a 216 pixel buffer and x
	 * 200, 200 + 176 passes 216, so a second copy is drawn at 216 - 200 = 16.
	 */
	private final void drawView(Graphics g, int x, int y) {
		if (viewBuffer != null) {
			boolean wrapX = false;
			boolean wrapY = false;
			// Map pixel x sits at x % bufferWidth in the buffer, matching the tile rule since
			// bufferWidth is bufferTilesW whole tiles.
			int offsetX = x % bufferWidth;
			int offsetY = y % bufferHeight;

			if (offsetX + viewWidth > bufferWidth) {
				wrapX = true;
			}
			if (offsetY + viewHeight > bufferHeight) {
				wrapY = true;
			}

			g.drawImage(viewBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

			if (wrapX) {
				g.drawImage(viewBuffer, bufferWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
			}
			if (wrapY) {
				g.drawImage(viewBuffer, -offsetX, bufferHeight - offsetY, Graphics.TOP | Graphics.LEFT);
			}
			if (wrapX && wrapY) {
				g.drawImage(viewBuffer, bufferWidth - offsetX, bufferHeight - offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Performs one game tick. Returns true if a repaint is needed.
	 */
	public final boolean tick() {
		try {
			// Blink and tick parity advance every tick in every state.
			updateBlink();
			oddTick = !oddTick;

			switch (state) {
				case STATE_LOAD:
					// The logo state paints once, holds for two seconds on the ticking thread,
					// then starts the loader and the loading state.
					repaint();
					serviceRepaints();

					try {
						Thread.sleep(2000L);
					} catch (Exception e) {
						showError();
					}

					state = STATE_LOADING;

					logoImage = null;
					System.gc();

					// Start background loader
					new GameThread(this).start();
					// True asks run to repaint.
					return true;

				case STATE_LOADING:
					return toggleLoadingAnim();

				case STATE_TITLE:
					updateTitle();
					return true;

				case STATE_MENU:
					handleMainMenu();
					return false;

				case STATE_PLAY:
					// Each wrap of gearHintFrame to 0 uses one count, so a count of 4 blinks the
					// hint four times over 32 ticks.
					if (gearHintCount > 0) {
						gearHintFrame = (byte) ((gearHintFrame + 1) % 8);

						if (gearHintFrame == 0)
							gearHintCount--;
					}

					// Bobby updates before the entities, so a push set in updatePlay starts moving
					// in the same tick.
					updatePlay();
					moveEntities();
					return true;

				case STATE_WAIT:
					handleWait();
					return false;

				case STATE_PAUSE:
					handlePauseMenu();
					return false;

				case STATE_CLEARED:
					updateLevelClear();
					return true;

				case STATE_SCORES:
					updateRecords();
					return false;

				case STATE_END:
					updateEnding();
					return false;

				case STATE_MESSAGE:
					updateMessage();
					return false;

				case STATE_HELP:
					updateHelp();
					return false;

				case STATE_DIALOG:
					handleDialog();
					return false;

				case STATE_MENUWORLD:
					handleWorldMenu();
					return false;

				case STATE_MENULANGUAGE:
					handleLanguageMenu();
					return false;

				case STATE_NAME:
					updateNameEntry();
					break;

				default:
					return false;
			}

			return true;
		} catch (Exception e) {
			// Any exception in a tick shows the error alert and skips the repaint.
			showError();
			return false;
		}
	}

	/**
	 * Launch the player name entry
	 */
	private final void startNameEntry() {
		// Places 37 keys in columns of 10 rows, four columns wide. keyboardX is the screen width
		// minus half the space left by eight 14 pixel columns: for 176 pixels, 176 - (176 - 112) /
		// 2 = 144.
		keyboardColumnWidth = 14;
		keyboardRowHeight = 9;
		keyboardRows = 10;
		// Centres ten 9 pixel rows: for 220 pixels, (220 - 90) / 2 = 65.
		keyboardY = screenHeight - keyboardRows * keyboardRowHeight >> 1;
		keyboardX = screenWidth - (screenWidth - ((37 + keyboardRows - 1) / keyboardRows + 4) * keyboardColumnWidth >> 1);
		// Trailing spaces are not counted, so "YOU   " resumes at length 3.
		nameLength = 6;

		// Remove trailing spaces
		while (nameLength > 0 && playerName[nameLength - 1] == ' ')
			nameLength--;

		keyboardDirty = true;
		keyboardColumn = 0;
		keyboardRow = 0;
		oldKeyboardRow = -1;
		// The only caller is the level-clear screen, so back returns there with nameEntered
		// already set, and the record is then stored.
		nameReturnState = state;
		state = STATE_NAME;
	}

	/**
	 * Updates the name entry keyboard (A-Z, space, 0-9)
	 */
	private final void updateNameEntry() {
		// Up and down move within a column and wrap into the previous or next column; left and
		// right move across columns, following the rotated screen. Moving up from key 0 lands on
		// the last key, 36: column 36 / 10 = 3, row 36 - 30 = 6.
		if (keyUp) {
			keyUp = false;
			oldKeyboardRow = keyboardRow;
			oldKeyboardColumn = keyboardColumn;
			keyboardRow--;

			if (keyboardRow < 0) {
				keyboardRow = keyboardRows - 1;
				keyboardColumn--;

				if (keyboardColumn < 0) {
					keyboardColumn = 36 / keyboardRows;
					keyboardRow = 36 - keyboardColumn * keyboardRows;
				}
			}
		} else if (keyDown) {
			keyDown = false;
			oldKeyboardRow = keyboardRow;
			oldKeyboardColumn = keyboardColumn;
			keyboardRow++;

			if (keyboardRow >= keyboardRows) {
				keyboardRow = 0;
				keyboardColumn++;
			}

			// Stepping past key 36 wraps to key 0.
			if (keyboardColumn * keyboardRows + keyboardRow >= 37) {
				keyboardColumn = 0;
				keyboardRow = 0;
			}
		} else if (keyLeft) {
			keyLeft = false;
			oldKeyboardRow = keyboardRow;
			oldKeyboardColumn = keyboardColumn;
			// Left moves to the next column, wrapping to column 0 when that column has no key at
			// this row.
			keyboardColumn++;

			if (keyboardColumn * keyboardRows + keyboardRow >= 37)
				keyboardColumn = 0;
		} else if (keyRight) {
			keyRight = false;
			oldKeyboardRow = keyboardRow;
			oldKeyboardColumn = keyboardColumn;
			keyboardColumn--;

			if (keyboardColumn < 0) {
				// Right from column 0 goes to the last column, or the one before it when the last
				// has no key at this row: row 8 gives 3 * 10 + 8 = 38, past 36, so column 2.
				keyboardColumn = 36 / keyboardRows;

				if (keyboardColumn * keyboardRows + keyboardRow >= 37)
					keyboardColumn--;
			}
		} else if (keyFire) {
			// Add character to the name
			keyFire = false;

			if (nameLength < 6) {
				// Keys 0 to 25 are A to Z, 26 is a space and 27 to 36 are the digits 0 to 9.
				int item = keyboardColumn * keyboardRows + keyboardRow;

				if (item < 26)
					playerName[nameLength] = (byte) ('A' + item);
				else if (item == 26)
					playerName[nameLength] = ' ';
				else
					playerName[nameLength] = (byte) ('0' + item - 27);

				nameLength++;
			}
		} else if (keyCancel) {
			// Remove last character
			keyCancel = false;

			// Cancel deletes the last character and puts back a space, keeping the six-byte
			// padding.
			if (nameLength > 0) {
				nameLength--;
				playerName[nameLength] = ' ';
			}
		} else if (keyBack) {
			keyBack = false;
			state = nameReturnState;
			return;
		}

		cursorBlink = (cursorBlink + 1) % 8;
	}

	private final void drawNameEntry(Graphics g) {
		// Draw keyboard
		if (keyboardDirty) {
			// The full keyboard is drawn only once; later paints draw the cursor, the name column
			// and the soft key strip.
			keyboardDirty = false;

			g.setColor(0x00004070);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0x005295a1);
			int rowCounter = 0;
			// Keys are drawn down each column, and each new column starts 14 pixels further left.
			int keyX = keyboardX - (keyboardColumnWidth << 1);
			int keyY = keyboardY;

			for (int i = 0; i < 37; i++) {
				char character;

				if (i < 26) {
					character = (char) ('A' + i);
				} else if (i == 26) {
					character = ' ';
				} else {
					character = (char) ('0' + i - 27);
				}

				drawChar(g, character, keyX - 14 - 2, keyY);

				rowCounter++;

				if (rowCounter >= keyboardRows) {
					rowCounter = 0;
					keyY = keyboardY;
					keyX -= keyboardColumnWidth;
				} else {
					keyY += keyboardRowHeight;
				}
			}

			drawText(g, strings[56], keyX - 7 - (keyboardColumnWidth << 1), (screenHeight >> 1) - (textWidth(strings[56]) >> 1));
		}

		// Clear last cursor position
		if (oldKeyboardRow != -1) {
			// Erases the old cursor line in the background colour.
			int oldY = keyboardY + oldKeyboardRow * keyboardRowHeight;
			int oldX = keyboardX - (keyboardColumnWidth << 1) - oldKeyboardColumn * keyboardColumnWidth;
			g.setColor(0x00004070);
			g.drawLine(oldX - 14 - 2, oldY + 1, oldX - 14 - 2, oldY + keyboardRowHeight - 1);

			oldKeyboardRow = -1;
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		// Draw cursor
		if (cursorBlink < 4)
			g.setColor(0x00ffffff);
		else
			g.setColor(0x000d5399);

		int cursorY = keyboardY + keyboardRow * keyboardRowHeight;
		int cursorX = keyboardX - (keyboardColumnWidth << 1) - keyboardColumn * keyboardColumnWidth;
		g.drawLine(cursorX - 14 - 2, cursorY + 1, cursorX - 14 - 2, cursorY + keyboardRowHeight - 1);

		// Draw label and current name
		g.setColor(0x00004070);
		// Clears the name column, from just right of the keyboard to the screen edge.
		g.fillRect(keyboardX - 14 - 1, 0, screenWidth, screenHeight);

		int nameX = keyboardX;
		// The label and six name cells are centred together; each cell is 9 pixels, with the
		// blinking cursor beside position nameLength.
		int labelY = screenHeight - textWidth(strings[55]) - keyboardRowHeight * 6 >> 1;
		int nameY = labelY + textWidth(strings[55]);

		g.setColor(0x005295a1);
		drawText(g, strings[55], nameX - 14, labelY);

		int charY = nameY;
		for (int i = 0; i < 6; i++) {
			g.setColor(0x005295a1);
			drawChar(g, (char) playerName[i], nameX - 14, charY);

			g.setClip(0, 0, screenWidth, screenHeight);

			if (i == nameLength) {
				if (cursorBlink < 4)
					g.setColor(0x00ffffff);
				else
					g.setColor(0x000d5399);
			}

			g.drawLine(nameX - 14 - 1, charY + 1, nameX - 14 - 1, charY + keyboardRowHeight - 1);

			charY += keyboardRowHeight;
		}

		// Clear the soft key area
		g.setClip(0, 0, 38, screenHeight);
		// Clears the 38 pixel strip at the left edge before the soft key labels are drawn there.
		g.setColor(0x00004070);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawTitleAndFooter(g, strings[9], strings[11], false);
	}

	/**
	 * Advances the loading animation every second call.
	 */
	private final boolean toggleLoadingAnim() {
		// Repaints on every second tick, when the frame advances; loadFrame wraps 0 to 7.
		loadingToggle = !loadingToggle;

		if (!loadingToggle) {
			loadFrame = loadFrame + 1 & 7;
			return true;
		}

		return false;
	}

	/**
	 * Bobby walks randomly up and down on the title screen.
	 */
	private final void updateTitle() {
		// Cheat entered: play the hidden levels
		if (cheatIndex >= cheatLength) {
			// The hidden level runs as world -1: no records are loaded and none are saved for it.
			cheatEnabled = false;
			cheatIndex = 0;

			stopMusic();
			titleMusicPlaying = false;
			worldSelected = -1;
			rebuildViewBuffer();
			startGame();
			state = STATE_PLAY;
			return;
		}

		// Enter main menu
		if (keyBack) {
			keyBack = false;
			openMainMenu();
			return;
		}

		// Bobby on the title uses the same animation and step code as in play, moving heroY
		// between random targets.
		animateHero();

		if (heroDir <= DIR_STILL) {
			if (moveRemaining > 0) {
				stepHero();
			} else {
				moveRemaining = 0;

				// titleWait -1 picks a rest of (n % 6 + 1) * 32 ticks made positive: n % 6 ranges
				// -5 to 5, giving 0 to 192 in steps of 32. Any other value of 0 or less starts a
				// walk.
				if (titleWait <= 0) {
					if (titleWait == -1) {
						// Wait a random time
						titleWait = random.nextInt() % 6 + 1 << 5;

						if (titleWait < 0)
							titleWait = -titleWait;

						heroFrame = 3;
						heroDir = DIR_LEFT;
					} else {
						// Walk to a random position
						titleTargetY = random.nextInt() % (screenHeight - TILE_SIZE);

						if (titleTargetY < 0)
							titleTargetY = -titleTargetY;

						// Targets fall between 12 and screenHeight - 13, keeping Bobby's 24 pixel
						// body on screen.
						titleTargetY += 12;

						if (heroY < titleTargetY) {
							heroDir = DIR_DOWN;
							moveRemaining = titleTargetY - heroY;
						} else {
							heroDir = DIR_UP;
							moveRemaining = heroY - titleTargetY;
						}

						heroFrame = 3;
						titleWait = -1;
						idleTicks = 0;
					}
				} else {
					titleWait--;

					// While resting, 64 ticks switch to the idle animation.
					if (heroDir != DIR_STILL && ++idleTicks >= 64) {
						heroDir = DIR_STILL;
						heroFrame = 0;
						animForward = true;
					}
				}
			}
		}
	}

	/**
	 * Main menu
	 */
	private final void openMainMenu() {
		// Refreshes the saved-game table so Continue appears only when some world has a saved
		// level; every later entry then shifts down by one.
		int offset = 0;

		cheatEnabled = false;
		cheatIndex = 0;

		loadLevelStats();

		// "Continue" only if a game was saved
		for (int i = 0; i < 7; i++) {
			if (savedLevel[i] > 0) {
				menuItems[0] = strings[34];
				offset++;
				break;
			}
		}

		menuItems[offset] = strings[35];
		menuItems[1 + offset] = strings[36];
		menuItems[2 + offset] = soundOn ? strings[38] : strings[39];
		menuItems[3 + offset] = strings[43];
		menuItems[4 + offset] = strings[40];
		menuItems[5 + offset] = strings[41];
		menuItems[6 + offset] = strings[42];

		menuEntryTop = 0;
		selectedItem = 0;
		// Seven entries, eight with Continue.
		menuItemCount = 7 + offset;

		state = STATE_MENU;

		repaint();
		serviceRepaints();
	}

	private final void handleMainMenu() {
		// Entries are told apart by their text, so each must match the current language's string.
		int activeEntry = updateMenuCursor();

		if (activeEntry == -1) {
			enterTitle(false);
		} else if (activeEntry >= 0) {
			if (menuItems[activeEntry].equals(strings[34])) {
				// Continue saved game
				openWorldMenu(1);
			} else if (menuItems[activeEntry].equals(strings[35])) {
				// New game
				openWorldMenu(0);
			} else if (menuItems[activeEntry].equals(strings[36])) {
				// Records
				openWorldMenu(3);
			} else if (menuItems[activeEntry].startsWith(strings[37])) {
				// Toggle sound
				soundOn = !soundOn;

				// The sound entry is found by the prefix strings[37], so its labels strings[38]
				// and strings[39] must both begin with it.
				if (!soundOn) {
					stopMusic();
					titleMusicPlaying = false;
				} else {
					playMusic("/title.mid", true);
					titleMusicPlaying = true;
				}

				// Written at once so the choice survives a restart.
				saveSettings(null);

				menuItems[activeEntry] = soundOn ? strings[38] : strings[39];

				repaint();
				serviceRepaints();
			} else if (menuItems[activeEntry].startsWith(strings[43])) {
				openLanguageMenu(true);
			} else if (menuItems[activeEntry].equals(strings[40])) {
				showMessage(controlsText, 0);
			} else if (menuItems[activeEntry].equals(strings[41])) {
				showMessage(aboutText, 0);
			} else if (menuItems[activeEntry].equals(strings[42])) {
				showDialog(DIALOG_INMENU, strings[15]);
			}
		}
	}

	/**
	 * Moves the menu cursor. Returns the selected entry, -1 on cancel or -2 if
	 * nothing was chosen.
	 */
	private final int updateMenuCursor() {
		// Right moves to the previous entry and left to the next, wrapping at both ends. Fire is
		// turned into back so both select, and cancel returns -1. Repaints only when the selection
		// moved or the blink flipped.
		int old = selectedItem;

		if (keyRight) {
			if (selectedItem > 0)
				selectedItem--;
			else
				selectedItem = menuItemCount - 1;

			keyRight = false;
		} else if (keyLeft) {
			if (selectedItem < menuItemCount - 1)
				selectedItem++;
			else
				selectedItem = 0;

			keyLeft = false;
		} else if (keyBack || keyCancel || keyFire) {
			// Fire selects like the select key
			if (keyFire) {
				keyFire = false;
				keyBack = true;
			}

			if (keyBack) {
				keyBack = false;
				return selectedItem;
			}

			keyCancel = false;
			return -1;
		}

		clampMenuScroll();

		if (prevBlink != blinkOn || selectedItem != old) {
			repaint();
			serviceRepaints();
		}

		return -2;
	}

	/**
	 * Keeps the selected entry within the visible range.
	 */
	private final void clampMenuScroll() {
		// With 8 visible entries, selecting entry 9 from a top of 0 sets the top to 9 - 8 + 1 = 2.
		if (selectedItem < menuEntryTop)
			menuEntryTop = selectedItem;
		else if (selectedItem >= menuEntryTop + menuVisibleItems)
			menuEntryTop = selectedItem - menuVisibleItems + 1;
	}

	private final void openLanguageMenu(boolean fromMenu) {
		languageFromMenu = fromMenu;

		// Language names are fixed text, readable before any language is chosen; entry i loads
		// file i.lng.
		menuItems[0] = "Deutsch";
		menuItems[1] = "English";
		menuItems[2] = "Fran\u00e7ais";
		menuItems[3] = "Italiano";

		// Preselects the current language, or entry 1 while none is set.
		selectedItem = language != -1 ? language : 1;
		menuEntryTop = 0;
		menuItemCount = 4;

		clampMenuScroll();

		state = STATE_MENULANGUAGE;

		repaint();
		serviceRepaints();
	}

	private final void handleLanguageMenu() {
		int activeLangEntry = updateMenuCursor();

		if (activeLangEntry == -2) {
			return;
		}

		// Cancel keeps the current language; on first start it stays -1, so initGame opens this
		// menu again next time.
		if (activeLangEntry >= 0 && language != activeLangEntry) {
			language = (byte) activeLangEntry;
			// Text widths, built texts and help pages depend on the strings, so all are rebuilt.
			loadStrings(language + ".lng");
			layoutMenu();
			buildTexts();
			loadHelpTexts();

			saveSettings(null);
		}

		// Return to where the menu was opened from
		if (languageFromMenu) {
			openMainMenu();
		} else {
			enterTitle(true);
		}
	}

	/**
	 * Opens the world menu: 0 = new game, 1 = continue, 3 = records.
	 */
	private final void openWorldMenu(int type) {
		// Types 0 and 3 list all seven worlds and mark locked ones inactive; type 1 lists only
		// worlds with a saved level.
		int entry = 0;
		worldMenuType = type;

		switch (type) {
			case 0:
			case 3:
				for (int i = 0; i < 7; i++) {
					menuWorld[entry] = (byte) i;
					menuWorldActive[entry] = worldUnlocked[i];
					// menuWorld maps entry positions to worlds, since Continue lists only worlds
					// with a save.
					menuItems[entry++] = strings[i];
				}
				break;

			case 1:
				// Only worlds with a saved game
				for (int i = 0; i < 7; i++) {
					if (savedLevel[i] > 0) {
						menuWorld[entry] = (byte) i;
						menuWorldActive[entry] = true;
						menuItems[entry++] = strings[i];
					}
				}
				break;

			default:
				break;
		}

		menuEntryTop = 0;
		selectedItem = 0;
		menuItemCount = entry;

		state = STATE_MENUWORLD;

		repaint();
		serviceRepaints();
	}

	private final void handleWorldMenu() {
		int activeEntry = updateMenuCursor();

		if (activeEntry == -1) {
			openMainMenu();
		} else if (activeEntry >= 0) {
			worldSelected = menuWorld[activeEntry];

			switch (worldMenuType) {
				case 0:
					if (menuWorldActive[activeEntry]) {
						stopMusic();
						titleMusicPlaying = false;
						rebuildViewBuffer();
						// Records are loaded before play so the level result can be compared with
						// them.
						loadLevelRecords(worldSelected);
						startGame();
						state = STATE_PLAY;
						break;
					}

					showDialog(DIALOG_ERROR, strings[16]);
					break;

				case 1:
					// Continuing restores level and totals and calls startLevel rather than
					// startGame, which would reset them.
					currentLevel = savedLevel[worldSelected];
					totalTime = savedTime[worldSelected];
					totalMoves = savedMoves[worldSelected];
					stopMusic();
					titleMusicPlaying = false;
					rebuildViewBuffer();
					loadLevelRecords(worldSelected);
					startLevel();
					state = STATE_PLAY;
					break;

				case 3:
					if (menuWorldActive[activeEntry]) {
						loadLevelRecords(worldSelected);
						openRecords();
						break;
					}

					showDialog(DIALOG_ERROR, strings[16]);
					break;

				default:
					break;
			}
		}
	}

	// the canvas is no longer visible
	public void hideNotify() {
		// Visibility changes stop and restart the level clock; the run loop also stops ticking
		// while hidden.
		if (visible) {
			visible = false;
			pauseTimer();
		}
	}

	// the canvas has become visible
	public void showNotify() {
		if (!visible) {
			visible = true;
			resumeTimer();
		}
	}

	/**
	 * Adds the running part of the clock to pausedTime, only while playing, since other states
	 * already keep the clock frozen.
	 */
	public final void pauseTimer() {
		if (state == STATE_PLAY) {
			pausedTime += System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Restarts the running part only while playing.
	 */
	public final void resumeTimer() {
		if (state == STATE_PLAY) {
			startTime = System.currentTimeMillis();
		}
	}

	private final void openPauseMenu() {
		// The clock is stopped before the state leaves STATE_PLAY, while pauseTimer still counts.
		pauseTimer();

		hintVisible = false;

		// Opened from play or from the wait screen; both first labels act as continue.
		if (state == STATE_PLAY) {
			menuItems[0] = strings[44];
		} else {
			menuItems[0] = strings[45];
		}

		menuItems[1] = strings[46];
		menuItems[2] = strings[47];
		menuItems[3] = soundOn ? strings[38] : strings[39];
		menuItems[4] = strings[48];

		menuEntryTop = 0;
		selectedItem = 0;
		menuItemCount = 5;

		// Where to return after the menu
		oldState = state;

		state = STATE_PAUSE;

		repaint();
		serviceRepaints();
	}

	/**
	 * Shows a dialog with the given message.
	 */
	private final void showDialog(int type, String message) {
		// The two question types get OK and cancel labels, any other type only a cancel label.
		dialogType = type;
		messageText = message;

		wrapMessageText();
		dialogCancel = null;
		dialogOk = null;

		switch (dialogType) {
			case DIALOG_INGAME:
			case DIALOG_INMENU:
				// Yes / no question
				dialogOk = strings[12];
				dialogCancel = strings[13];
				break;
			default:
				// Information only
				dialogCancel = strings[10];
				break;
		}

		state = STATE_DIALOG;

		repaint();
		serviceRepaints();
	}

	private final void handleDialog() {
		if (keyBack) {
			// Back does nothing in a dialog without an OK label.
			keyBack = false;

			if (dialogOk == null)
				return;

			dialogCancel = null;
			dialogOk = null;

			switch (dialogType) {
				case DIALOG_INGAME:
					// Give up: Bobby dies and the game returns to the title
					heroDir = 5;
					// Giving up plays the death animation with pendingAction 1, which returns to
					// the title after the wait.
					heroFrame = -1;
					moveRemaining = 0;
					diving = false;
					pendingAction = 1;

					if (oldState == STATE_PLAY || oldState == STATE_WAIT)
						startTime = System.currentTimeMillis();

					// startTime was just reset, since the time up to the pause is already in
					// pausedTime, so saveElapsed records only that.
					flagTimeVisible = false;
					saveElapsed();

					if (soundOn)
						playMusic("/death.mid", false);

					state = STATE_PLAY;
					break;

				case DIALOG_INMENU:
					// Quit
					if (soundOn) {
						stopMusic();
					}

					// Quitting from the main menu ends the application through the midlet.
					midlet.destroyApp(true);
					break;

				default:
					break;
			}
		} else if (keyCancel) {
			// Cancel returns to where the dialog came from: the pause menu, the main menu, or the
			// world menu for error dialogs.
			keyCancel = false;

			if (dialogCancel == null)
				return;

			dialogCancel = null;
			dialogOk = null;

			switch (dialogType) {
				case DIALOG_INGAME:
					state = STATE_PAUSE;
					break;

				case DIALOG_INMENU:
					state = STATE_MENU;
					break;

				case DIALOG_ERROR:
					state = STATE_MENUWORLD;
					break;

				default:
					break;
			}
		}

		// Repaints every tick while the dialog is open.
		repaint();
		serviceRepaints();
	}

	private final void handlePauseMenu() {
		// Cancel resumes the previous state at once; Continue from play goes to the wait screen
		// instead, which waits for back to open this menu again.
		int activeEntry = updateMenuCursor();

		if (activeEntry == -1) {
			// Back to the game
			hintVisible = true;

			if (oldState == STATE_PLAY)
				startTime = System.currentTimeMillis();

			// Returning to play restarts the clock; returning to the wait screen leaves it
			// stopped.
			state = oldState;
			repaint();
			serviceRepaints();
		} else if (activeEntry >= 0) {
			if (!menuItems[activeEntry].equals(strings[44]) && !menuItems[activeEntry].equals(strings[45])) {
				if (menuItems[activeEntry].equals(strings[46])) {
					// Restart level
					heroDir = 5;
					// Restart plays the death animation with pendingAction 0 and handles the clock
					// as the give-up dialog does.
					heroFrame = -1;
					moveRemaining = 0;
					pendingAction = 0;
					diving = false;

					if (oldState == STATE_PLAY || oldState == STATE_WAIT)
						startTime = System.currentTimeMillis();

					flagTimeVisible = false;
					saveElapsed();

					if (soundOn)
						playMusic("/death.mid", false);

					state = STATE_PLAY;
				} else if (menuItems[activeEntry].equals(strings[47])) {
					openHelp();
				} else if (menuItems[activeEntry].startsWith(strings[37])) {
					// Toggle sound
					soundOn = !soundOn;

					// Sound is saved at once, then the in-game music starts or stops to match.
					saveSettings(null);

					if (soundOn) {
						playMusic("/ingame.mid", true);
					} else {
						stopMusic();
					}

					menuItems[activeEntry] = soundOn ? strings[38] : strings[39];
					repaint();
					serviceRepaints();
				} else if (menuItems[activeEntry].equals(strings[48])) {
					showDialog(DIALOG_INGAME, strings[14]);
					return;
				}
			} else {
				// Continue
				hintVisible = true;

				if (oldState == STATE_PLAY) {
					// From play, continuing goes to the wait screen with the clock still stopped.
					state = STATE_WAIT;
					repaint();
					serviceRepaints();
				} else {
					// From the wait screen the clock restarts and play resumes.
					startTime = System.currentTimeMillis();
					state = STATE_PLAY;
				}
			}
		}
	}

	/**
	 * Stores the level time and adds it to the total time.
	 */
	private final void saveElapsed() {
		// Elapsed 83456 ms becomes resultTime 01:23:45 and is added in full to totalTime.
		int elapsed = (int) (System.currentTimeMillis() - startTime + pausedTime);
		resultTime = packTime(elapsed);
		totalTime += elapsed;
	}

	private final void handleWait() {
		// The wait screen only reacts to back, which reopens the pause menu.
		if (keyBack) {
			keyBack = false;
			openPauseMenu();
		}
	}

	/**
	 * Shows the level result and continues with the next level, asking for the
	 * player's name on a new record.
	 */
	private final void updateLevelClear() {
		// clearedStep 0 shows the result. A level whose existing record was not beaten goes
		// straight on; a better time, or an equal time with fewer moves, leads through the record
		// note and name entry to storing the new record.
		switch (clearedStep) {
			case 0:
				if (keyBack) {
					waitForMusicStop();
					keyBack = false;

					// Not beaten means a record exists and its time is lower, or equal with no
					// more moves than now. A record of 01:23:45 in 40 moves is beaten by the same
					// time in 38 moves.
					if (worldSelected != -1) {
						// Existing record not beaten: next level
						if (levelTime[currentLevel - 1] != 0 && levelTime[currentLevel - 1] <= resultTime
								&& (levelTime[currentLevel - 1] != resultTime || levelMoves[currentLevel - 1] <= moves)) {
							// World 0 has 5 levels and the others 10; passing the last shows the
							// ending.
							currentLevel++;

							if (currentLevel > (worldSelected == 0 ? 5 : 10)) {
								showEnding();
								break;
							}

							startLevel();
							state = STATE_PLAY;
							break;
						}

						// New record
						clearedStep = 1;
						// Step 1 shows the record note; the next back opens the keyboard.
						cursorBlink = 0;
						nameLength = 0;
						nameEntered = false;
						break;
					}

					// The cheat game (worldSelected -1) keeps no records and returns to the title
					// after its one level.
					enterTitle(true);
				}
				break;

			default:
				if (!nameEntered) {
					if (keyBack) {
						keyBack = false;
						// nameEntered is set before leaving, so the return from the keyboard lands
						// in the store branch below.
						nameEntered = true;
						clearedStep++;
						startNameEntry();
					}
					break;
				}

				// Name entered: store the record
				waitForMusicStop();
				keyBack = false;

				// The record slot is currentLevel - 1, since levels count from 1.
				levelTime[currentLevel - 1] = resultTime;
				levelMoves[currentLevel - 1] = moves;
				System.arraycopy(playerName, 0, recordNames[currentLevel - 1], 0, 6);
				// Saved at once, with all slots of the world.
				saveLevelRecords(worldSelected, null);

				currentLevel++;

				if (currentLevel > (worldSelected == 0 ? 5 : 10)) {
					showEnding();
					break;
				}

				startLevel();
				state = STATE_PLAY;
				break;
		}
	}

	private final void showEnding() {
		// Frees the view buffer to load the ending image.
		loadEndImage();

		if (soundOn)
			playMusic("/end.mid", false);

		state = STATE_END;

		repaint();
		serviceRepaints();
	}

	private void updateEnding() {
		// Back after the ending returns to the title; otherwise only a blink flip repaints.
		if (keyBack) {
			keyBack = false;
			stopMusic();
			returnToTitle();
		}

		if (prevBlink != blinkOn) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Shows a scrollable message.
	 */
	private final void showMessage(String text, int type) {
		// Only the controls and about texts use this, with type 0.
		messageText = text;
		messageType = type;

		wrapMessageText();

		state = STATE_MESSAGE;

		repaint();
		serviceRepaints();
	}

	private final void updateMessage() {
		// Cancel closes the message and frees the line table; back is consumed so it does nothing
		// here.
		if (keyCancel) {
			keyCancel = false;

			lineBreaks = null;

			openMainMenu();
		} else if (keyBack) {
			keyBack = false;
		}

		scrollMessage();
	}

	private final void scrollMessage() {
		int scroll = messageScroll;

		// Right scrolls back and left forward, following the rotated screen.
		if (keyRight) {
			keyRight = false;

			if (messageScroll > 0)
				messageScroll--;
		} else if (keyLeft) {
			keyLeft = false;

			if (messageScroll < messageLineCount - messageVisibleLines)
				messageScroll++;
		}

		if (prevBlink != blinkOn || scroll != messageScroll) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Draws an arrow: 0/1 scroll arrows, 2/3 page arrows, 4 select hint.
	 */
	private final void drawArrow(Graphics g, int type, int x, int y) {
		// Each arrow is a window into the arrow image at the given source offset.
		int width;
		int height;
		int srcX;
		int srcY;

		switch (type) {
			case 0:
				width = 5;
				height = 9;
				srcX = 5;
				srcY = 0;
				break;
			case 1:
				width = 5;
				height = 9;
				srcX = 0;
				srcY = 0;
				break;
			case 2:
				width = 9;
				height = 5;
				srcX = 0;
				srcY = 9;
				break;
			case 3:
				width = 9;
				height = 5;
				srcX = 0;
				srcY = 14;
				break;
			default:
				width = 9;
				height = 17;
				srcX = 0;
				srcY = 19;
				break;
		}

		g.setClip(x, y, width, height);
		g.drawImage(arrowsImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	private final void drawMessageScreen(Graphics g) {
		g.setColor(0x00004070);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Five-pixel border blending between the two given colours.
		drawBevelFrame(0, 0, screenWidth - 1, screenHeight - 1, 130, 186, 243, 13, 83, 153, g);

		// Text starts 25 pixels from the right edge, leaving room for the border and a scroll
		// arrow.
		drawMessageLines(g, screenWidth - 16 - 9, messageVisibleLines);

		if (messageScroll > 0)
			drawArrow(g, 0, screenWidth - 6 - 5, screenHeight - 9 >> 1);

		if (messageScroll < messageLineCount - messageVisibleLines)
			drawArrow(g, 1, 6, screenHeight - 9 >> 1);

		g.setClip(0, 0, screenWidth, screenHeight);

		switch (messageType) {
			case 0:
				drawTitleAndFooter(g, null, strings[10], true);
				break;
			default:
				break;
		}
	}

	/**
	 * Splits messageText into lines that fit the screen height and stores the
	 * line end positions.
	 */
	private final void wrapMessageText() {
		// Breaks messageText into lines of whole words, measured at 9 pixels per character against
		// screenHeight - 24, and records where each line ends. An existing line table is reused.
		if (lineBreaks == null) {
			System.gc();
			lineBreaks = new Vector(100, 50);
		} else {
			lineBreaks.removeAllElements();
		}

		messageLineCount = 0;
		messageScroll = 0;

		int next = 0;
		boolean toPrint = true;
		// On a 220 pixel height max is 196, so 21 characters fit (189 pixels) and 22 do not (198).
		int max = screenHeight - TILE_SIZE;

		// An empty text yields no lines.
		if (messageText.length() <= 0) {
			messageLineCount = lineBreaks.size();
			return;
		}

		while (toPrint) {
			boolean wrapped = false;

			// Skip leading spaces
			while (next < messageText.length() && messageText.charAt(next) == ' ') {
				next++;
			}

			if (next >= messageText.length()) {
				break;
			}

			// End of the current word
			int nextSpace = messageText.indexOf(" ", next);
			// indexOf returns -1 when absent, so min picks the nearer of space and newline only
			// when both exist; otherwise max picks whichever exists, and the text end is used when
			// neither does.
			int nextNewline = messageText.indexOf("\n", next);
			int last = Math.min(nextSpace, nextNewline);

			if (last < 0)
				last = Math.max(nextSpace, nextNewline);

			if (last < 0)
				last = messageText.length();

			// A single word longer than a line is cut to the most characters that fit, and the
			// next line starts at the cut with nothing skipped.
			if ((last - next) * 9 > max) {
				// Word too long: cut it
				wrapped = true;
				last--;

				while ((last - next) * 9 > max)
					last--;
			} else if (last < messageText.length() && messageText.charAt(last) != '\n') {
				// Words are added while the line stays under max and no newline ends it; lastWord
				// remembers the last fitting break to fall back to on overshoot.
				int lastWord = last;

				// Add words while they fit
				while ((last - next) * 9 < max && last < messageText.length() && messageText.charAt(last) != '\n') {
					lastWord = last;

					nextSpace = messageText.indexOf(" ", last + 1);
					nextNewline = messageText.indexOf("\n", last + 1);
					last = Math.min(nextSpace, nextNewline);

					if (last < 0)
						last = Math.max(nextSpace, nextNewline);

					if (last < 0)
						last = messageText.length();
				}

				if ((last - next) * 9 > max) {
					last = lastWord;
				}
			}

			// The stored end is the index of the separator or the text length.
			lineBreaks.addElement(new Integer(last));

			// Skip the separator unless the word was cut
			if (!wrapped)
				last++;

			// Moves one past the separator; drawMessageLines skips the same separator by testing
			// the character at each line's start.
			next = last;

			if (last >= messageText.length())
				toPrint = false;
		}

		messageLineCount = lineBreaks.size();
	}

	/**
	 * Draws the wrapped message lines from right to left, starting at x.
	 */
	private final void drawMessageLines(Graphics g, int x, int maxLines) {
		int drawn = 0;
		// Lines go from x leftward, 14 pixels apart, each centred down the screen; start comes
		// from the previous line's end.
		int line = messageScroll;
		int lineHeight = 14;
		int start = 0;

		if (line >= messageLineCount)
			return;

		if (line > 0)
			start = ((Integer) lineBreaks.elementAt(line - 1)).intValue();

		while (line < messageLineCount && drawn < maxLines) {
			int end = ((Integer) lineBreaks.elementAt(line)).intValue();

			// Skip the separator at the line start
			char c = messageText.charAt(start);

			// The previous line ended on its separator, so one space or newline is skipped; the
			// rest of a cut word starts directly.
			if (c == '\n' || c == ' ')
				start++;

			if (end > start) {
				// A line holding only a separator draws nothing but still takes its place.
				drawText(g, messageText, start, end - start, x, (screenHeight >> 1) - ((end - start) * 9 >> 1));
			}

			x -= lineHeight;
			drawn++;
			line++;
			start = end;
		}
	}

	private final void openRecords() {
		// Two lines per level: 10 for world 0, 20 for the others.
		recordScroll = 0;
		recordLineCount = worldSelected == 0 ? 5 : 10;
		recordLineCount <<= 1;
		recordScrollDelay = 0;

		state = STATE_SCORES;
		repaint();
		serviceRepaints();
	}

	private final void updateRecords() {
		if (keyCancel) {
			keyCancel = false;
			openMainMenu();
		}

		scrollRecords();
	}

	private final void scrollRecords() {
		// Runs every fourth tick, and the scroll keys are read but not cleared, so holding one
		// scrolls a line per four ticks.
		if (recordScrollDelay == 0) {
			int scroll = recordScroll;

			if (keyRight) {
				if (recordScroll > 0)
					recordScroll--;
			} else if (keyLeft && recordScroll < recordLineCount - messageVisibleLines) {
				recordScroll++;
			}

			if (prevBlink != blinkOn || recordScroll != scroll) {
				repaint();
				serviceRepaints();
			}
		}

		recordScrollDelay++;

		if (recordScrollDelay >= 4)
			recordScrollDelay = 0;
	}

	/**
	 * Appends a packed time as mm:ss or mm:ss:hh to the text buffer.
	 */
	private final void appendTime(int time, boolean noHundredths) {
		// Unpacks a packTime value: 1 << 16 | 23 << 8 | 45 gives 01:23:45, or 01:23 without
		// hundredths.
		int minutes = time >> 16;

		if (minutes < 10)
			textBuffer.append('0');

		textBuffer.append(minutes);
		textBuffer.append(":");

		int seconds = (time & 0xffff) >> 8;

		if (seconds < 10)
			textBuffer.append('0');

		textBuffer.append(seconds);

		if (!noHundredths) {
			textBuffer.append(":");

			int hundredths = time & 0xff;

			if (hundredths < 10)
				textBuffer.append('0');

			textBuffer.append(hundredths);
		}
	}

	/**
	 * Enters the title screen, optionally resetting Bobby's title walk.
	 */
	private final void enterTitle(boolean reset) {
		// The cheat sequence is armed only here, on the title.
		cheatEnabled = true;
		cheatIndex = 0;
		riding = false;
		diveNext = false;
		diving = false;

		if (reset) {
			loadTitleImage();

			cameraY = 0;
			cameraX = 0;
			heroX = 8;
			// Half the height rounded down to an even number: (220 >> 2) << 1 = 110.
			heroY = titleTargetY = screenHeight >> 2 << 1;
			titleWait = -1;
			// Fade-in from frame 9, as at level start.
			heroDir = 6;
			animForward = false;
			animSkip = false;
			heroFrame = 9;
			moveRemaining = 0;
			idleTicks = 0;

			// Title music starts only when it is not already playing.
			if (soundOn && !titleMusicPlaying) {
				playMusic("/title.mid", true);
				titleMusicPlaying = true;
			}
		}

		state = STATE_TITLE;
	}

	private final void openHelp() {
		helpPage = 0;
		messageText = helpTexts[helpPage];
		wrapMessageText();

		helpIconCount = 0;

		// Counts icons up to the first -1, at most four.
		while (helpIconCount < 4 && helpIcons[helpPage][helpIconCount] != -1)
			helpIconCount++;

		state = STATE_HELP;
		repaint();
		serviceRepaints();
	}

	private final void updateHelp() {
		// Up and down change page, left and right scroll the page text, and cancel returns to the
		// pause menu, the only place help opens from.
		int oldPage = helpPage;
		int scroll = messageScroll;

		if (keyLeft) {
			keyLeft = false;

			if (messageScroll < messageLineCount - helpVisibleLines)
				messageScroll++;
		} else if (keyRight) {
			keyRight = false;

			if (messageScroll > 0)
				messageScroll--;
		} else if (keyDown) {
			keyDown = false;

			if (helpPage < helpPageCount - 1)
				helpPage++;
		} else if (keyUp) {
			keyUp = false;

			if (helpPage > 0)
				helpPage--;
		} else if (keyCancel) {
			keyCancel = false;

			state = STATE_PAUSE;
			repaint();
			serviceRepaints();
			return;
		}

		if (oldPage != helpPage) {
			messageText = helpTexts[helpPage];
			wrapMessageText();

			helpIconCount = 0;

			while (helpIconCount < 4 && helpIcons[helpPage][helpIconCount] != -1)
				helpIconCount++;

			repaint();
			serviceRepaints();
		} else if (prevBlink != blinkOn || scroll != messageScroll) {
			repaint();
			serviceRepaints();
		}
	}

	private final void drawHelp(Graphics g) {
		g.setColor(0x00004070);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawBevelFrame(0, 0, screenWidth - 1, screenHeight - 1, 130, 186, 243, 13, 83, 153, g);

		// Tiles explained on this page
		int iconsHeight = helpIconCount * TILE_SIZE + (helpIconCount << 1);
		// The icon column, 24 pixels per tile plus 2 between, is centred vertically at the right
		// edge.
		int iconY = screenHeight - iconsHeight >> 1;
		int iconX = screenWidth - 8 - TILE_SIZE;

		for (int i = 0; i < helpIconCount; i++) {
			byte icon = helpIcons[helpPage][i];

			g.setClip(iconX, iconY, TILE_SIZE, TILE_SIZE);
			int row = icon >> 3;
			g.drawImage(tileset, iconX - (icon - (row << 3)) * TILE_SIZE, iconY - row * TILE_SIZE, Graphics.TOP | Graphics.LEFT);

			iconY += 26;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		// Text starts left of the icon column.
		drawMessageLines(g, screenWidth - 39 - 14, helpVisibleLines);

		if (messageScroll > 0)
			drawArrow(g, 0, screenWidth - 38, screenHeight - 9 >> 1);

		if (messageScroll < messageLineCount - helpVisibleLines)
			drawArrow(g, 1, 6, screenHeight - 9 >> 1);

		if (helpPage > 0)
			drawArrow(g, 2, screenWidth - 23, 6);

		if (helpPage < helpPageCount - 1)
			drawArrow(g, 3, screenWidth - 23, screenHeight - 6 - 5);

		g.setClip(0, 0, screenWidth, screenHeight);
		drawTitleAndFooter(g, null, strings[10], true);
	}

	/**
	 * Waits until the music player has stopped.
	 */
	private final void waitForMusicStop() {
		// Blocks the ticking thread, polling every 25 ms, while the player is started; with no
		// player the state call throws and the empty catch ends the wait.
		if (soundOn) {
			try {
				while (player.getState() == Player.STARTED) {
					Thread.sleep(25L);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the progress after a cleared level and shows the result screen.
	 */
	private final void finishLevel() {
		// The hidden level, world -1, stores nothing.
		if (worldSelected != -1) {
			// Before the last level, the save points at the next level with the run totals so far;
			// after the last, the save is cleared, the world marked cleared and the next one
			// unlocked.
			if (currentLevel < (worldSelected == 0 ? 5 : 10)) {
				savedLevel[worldSelected] = (byte) (currentLevel + 1);
				savedTime[worldSelected] = totalTime;
				savedMoves[worldSelected] = totalMoves;
			} else {
				// World completed: unlock the next one
				savedLevel[worldSelected] = 0;
				worldCleared[worldSelected] = true;

				if (worldSelected < 6)
					worldUnlocked[worldSelected + 1] = true;

				// Settings hold the cleared and unlocked flags, so they are written here.
				saveSettings(null);
			}

			// Record 9 is written in both cases.
			saveLevelStats(null);
		}

		clearedStep = 0;
		state = STATE_CLEARED;

		// The result paints once without its footer while the cleared music plays; the footer
		// appears once the music has ended.
		hintVisible = false;
		repaint();
		serviceRepaints();

		waitForMusicStop();

		hintVisible = true;
	}

	private final void returnToTitle() {
		// Lets the current music finish before the title starts its own.
		waitForMusicStop();
		enterTitle(true);
	}

	/**
	 * Draws the records of the selected world, two lines per level.
	 */
	private final void drawRecordRows(Graphics g) {
		// Each level takes two lines, level number with time and name, then the moves. Line n
		// belongs to level n >> 1: with recordScroll 3, the first line drawn is the moves line of
		// level 2.
		boolean noRecord = false;
		int lineHeight = 14;
		// Rows are centred on the width of a full line such as 88 88:88:88 XXXXXX, and moves lines
		// are indented by three characters.
		int rowWidth = textWidth("88 88:88:88 XXXXXX");
		int movesOffset = textWidth("88 ");

		int offsetY = (screenHeight - rowWidth) / 2;
		if (offsetY < 6) {
			offsetY = 6;
		}

		int lines;
		if (messageVisibleLines > recordLineCount) {
			lines = recordLineCount;
		} else {
			lines = messageVisibleLines;
		}

		// Visible lines are centred across the screen, drawn from the right.
		int offsetX = screenWidth - (screenWidth - lines * lineHeight >> 1) - 14;

		for (int i = 0; i < lines; i++) {
			int level = recordScroll + i >> 1;

			textBuffer.delete(0, textBuffer.length());

			if ((recordScroll + i & 1) == 0) {
				// Level number, time and name
				if (levelTime[level] == 0) {
					noRecord = true;
				}

				if (level + 1 < 10)
					textBuffer.append('0');

				textBuffer.append(level + 1);
				textBuffer.append(" ");

				if (!noRecord)
					appendTime(levelTime[level], false);
				else
					textBuffer.append("00:00:00");

				textBuffer.append(" ");
				// Name bytes become text through the platform's default encoding.
				textBuffer.append(new String(recordNames[level]));

				drawText(g, textBuffer.toString(), offsetX - 1, offsetY);
			} else {
				// Moves
				if (levelTime[level] == 0) {
					noRecord = true;
				}

				if (!noRecord) {
					textBuffer.append(strings[49]);
					textBuffer.append(levelMoves[level]);
				} else {
					textBuffer.append(strings[51]);
				}

				drawText(g, textBuffer.toString(), offsetX - 1, offsetY + movesOffset);
			}

			offsetX -= lineHeight;
		}

		if (recordScroll > 0)
			drawArrow(g, 0, screenWidth - 6 - 5, screenHeight - 9 >> 1);

		if (recordScroll + lines < recordLineCount)
			drawArrow(g, 1, 6, screenHeight - 9 >> 1);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a five pixel frame fading from the second color to the first and back.
	 */
	private final void drawBevelFrame(int left, int top, int right, int bottom, int c1r, int c1g, int c1b, int c2r, int c2g, int c2b, Graphics g) {
		// Draws five nested rectangles whose colour moves from the second colour toward the first
		// and back, in steps of half the difference. Red from 13 toward 130 steps by 58: 13, 71,
		// 129, 71, 13.
		int r = c2r;
		int dr = (c1r - c2r) / 2;
		int gr = c2g;
		int dg = (c1g - c2g) / 2;
		int b = c2b;
		int db = (c1b - c2b) / 2;

		for (int i = 0; i < 5; i++) {
			g.setColor(r, gr, b);
			g.drawRect(left, top, right - left, bottom - top);

			if (i < 2) {
				r += dr;
				gr += dg;
				b += db;
			} else {
				r -= dr;
				gr -= dg;
				b -= db;
			}

			left++;
			top++;
			right--;
			bottom--;
		}
	}

	private final void drawRecordsScreen(Graphics g) {
		g.setColor(0x00004070);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Rows are drawn first and the border over them, so text reaching the edge stays under the
		// frame.
		drawRecordRows(g);

		drawBevelFrame(0, 0, screenWidth - 1, screenHeight - 1, 130, 186, 243, 13, 83, 153, g);

		drawTitleAndFooter(g, null, strings[10], true);
	}

	private final void drawLevelResult(Graphics g) {
		int lineHeight = 14;

		switch (clearedStep) {
			case 0: {
				// Result over the level
				drawView(g, cameraX, cameraY);

				int imageX = screenWidth - clearedImage.getWidth() - (lineHeight << 1);
				g.drawImage(clearedImage, imageX, screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);

				// Time
				int timeX = imageX - (lineHeight << 1);
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(strings[53]);
				appendTime(resultTime, false);
				String timeText = textBuffer.toString();
				drawText(g, timeText, timeX, (screenHeight >> 1) - (textWidth(timeText) >> 1));

				// Moves
				int movesX = timeX - lineHeight;
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(strings[49]);
				textBuffer.append(moves);
				String movesText = textBuffer.toString();
				drawText(g, movesText, movesX, (screenHeight >> 1) - (textWidth(movesText) >> 1));

				if (hintVisible) {
					drawTitleAndFooter(g, strings[9], null, false);
				}
				break;
			}

			case 1: {
				// New record
				int labelX = screenWidth - ((screenWidth >> 1) - lineHeight - (lineHeight >> 1)) - 14;
				// Record note screen: label and time centred side by side around the middle of the
				// width.
				g.setColor(0x00004070);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawText(g, strings[54], labelX, (screenHeight >> 1) - (textWidth(strings[54]) >> 1));

				int timeX = screenWidth - ((screenWidth >> 1) + lineHeight - (lineHeight >> 1)) - 14;
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(strings[53]);
				appendTime(resultTime, false);
				String timeText = textBuffer.toString();
				drawText(g, timeText, timeX, (screenHeight >> 1) - (textWidth(timeText) >> 1));

				drawTitleAndFooter(g, strings[9], null, false);
				break;
			}

			default:
				// Step 2 and above clears the screen while the keyboard or the next level takes
				// over.
				g.setColor(0x00004070);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
		}
	}

	private final void drawWaitLabel(Graphics g) {
		// The wait label is drawn at mid-width, centred down the screen.
		drawText(g, strings[57], screenWidth - 14 >> 1, (screenHeight >> 1) - (textWidth(strings[57]) >> 1));
	}

	/**
	 * Shows the world and level number after entering a level.
	 */
	private final void drawLevelName(Graphics g) {
		// The hidden level shows its own label instead of world and level numbers.
		String levelMessage = worldSelected != -1 ? strings[58] + (worldSelected + 1) + '-' + currentLevel : strings[61];
		drawText(g, levelMessage, screenWidth - 14 >> 1, (screenHeight >> 1) - (textWidth(levelMessage) >> 1));
	}

	private final void drawMenu(Graphics g, boolean clear) {
		if (clear) {
			g.setColor(0x00004070);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// clear false lets the title or the paused game show behind the entries.
		drawMenuItems(g, menuItems);

		drawTitleAndFooter(g, strings[8], strings[10], false);
	}

	/**
	 * Draws the soft key symbols next to the top and bottom labels.
	 */
	private final void drawSoftkeys(Graphics g, boolean top, boolean bottom, boolean framed) {
		// The soft key image holds the top symbol in its first 41 pixels and the bottom symbol in
		// the next 41; framed screens move both 4 pixels inward.
		int inset = framed ? 4 : 0;

		if (top) {
			g.setClip(13 + inset, 2 + inset, 25, 41);
			g.drawImage(softkeyImage, 13 + inset, 2 + inset, Graphics.TOP | Graphics.LEFT);
		}

		if (bottom) {
			g.setClip(13 + inset, screenHeight - 2 - 41 - inset, 25, 41);
			g.drawImage(softkeyImage, 13 + inset, screenHeight - 2 - 41 - inset - 41, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the soft key labels at the top and bottom of the rotated screen.
	 */
	private final void drawTitleAndFooter(Graphics g, String top, String bottom, boolean framed) {
		// The top label starts at the top edge and the bottom label ends at the bottom edge, both
		// along the left side; the symbols blink with blinkOn.
		if (top != null)
			drawText(g, top, framed ? 5 : 1, framed ? 6 : 2);

		if (bottom != null)
			drawText(g, bottom, framed ? 5 : 1, screenHeight - 1 - textWidth(bottom) - (framed ? 4 : 0));

		if (blinkOn) {
			drawSoftkeys(g, top != null, bottom != null, framed);
		}
	}

	private final void drawDialog(Graphics g) {
		int lineHeight = 14;

		// The message lines are centred across the screen by their count.
		drawMessageLines(g, screenWidth - (screenWidth - lineHeight - 4 - messageLineCount * lineHeight >> 1) - 14, messageVisibleLines);

		drawTitleAndFooter(g, dialogOk, dialogCancel, false);
	}

	/**
	 * Draws menu items, highlights the active item and adds the world or
	 * language icons.
	 */
	private final void drawMenuItems(Graphics g, String[] items) {
		// Entries are columns drawn right to left, each menuItemHeight + 2 pixels wide and centred
		// as a group. The selected one gets a filled bar with lighter top and right edges and
		// darker left and bottom edges.
		boolean levelIcons = state == STATE_MENUWORLD;
		int textOffset = menuItemHeight - 9 >> 1;

		int visibleCount;
		if (menuVisibleItems > menuItemCount) {
			visibleCount = menuItemCount;
		} else {
			visibleCount = menuVisibleItems;
		}

		int firstX;
		int offsetX = firstX = screenWidth - (screenWidth - visibleCount * (menuItemHeight + 2) >> 1);
		int entry = menuEntryTop;

		for (int i = 0; i < visibleCount; i++) {
			if (selectedItem == entry) {
				g.setColor(0x005295a1);
				g.fillRect(offsetX - menuItemHeight - 1, 1, menuItemHeight + 2, screenHeight - 2);
				g.setColor(0x0082baf3);
				g.drawLine(offsetX, 1, offsetX, screenHeight - 2);
				g.drawLine(offsetX, 1, offsetX - menuItemHeight, 1);
				g.setColor(0x000d5399);
				g.drawLine(offsetX - (menuItemHeight + 1), 2, offsetX - (menuItemHeight + 1), screenHeight - 2);
				g.drawLine(offsetX, screenHeight - 2, offsetX - (menuItemHeight + 1), screenHeight - 2);
			}

			drawText(g, items[entry], offsetX - menuItemHeight - 1 + textOffset, (screenHeight >> 1) - (textWidth(items[entry]) >> 1));

			entry++;
			offsetX -= menuItemHeight + 2;
		}

		if (levelIcons) {
			entry = menuEntryTop;
			int iconX = firstX - menuItemHeight;

			for (int i = 0; i < visibleCount; i++) {
				// Locked, open or completed symbol
				int srcY;
				int height;

				// World icons for locked, unlocked and cleared come from different bands of
				// miscImage.
				if (worldUnlocked[menuWorld[entry]]) {
					if (worldCleared[menuWorld[entry]]) {
						srcY = 28;
						height = 20;
					} else {
						srcY = 13;
						height = 15;
					}
				} else {
					srcY = 0;
					height = 13;
				}

				int y = menuIconTop + (20 - height >> 1);
				int x = iconX + (menuItemHeight - 14 >> 1);
				g.setClip(x, y, 14, height);
				g.drawImage(miscImage, x, y - srcY, Graphics.TOP | Graphics.LEFT);

				// Difficulty symbol
				int markHeight;
				int markWidth;

				// Difficulty mark by world: 0 to 2 small, 3 and 4 taller, 5 and 6 also wider, all
				// cut from the same offset of miscImage at growing sizes.
				if (menuWorld[entry] <= 2) {
					markHeight = 7;
					markWidth = 6;
				} else if (menuWorld[entry] <= 4) {
					markHeight = 15;
					markWidth = 6;
				} else {
					markHeight = 15;
					markWidth = 13;
				}

				int markY = menuIconBottom + (15 - markHeight >> 1);
				int markX = iconX + 1 + (menuItemHeight - markWidth >> 1);
				g.setClip(markX, markY, markWidth, markHeight);
				g.drawImage(miscImage, markX, markY - 48, Graphics.TOP | Graphics.LEFT);

				entry++;
				iconX -= menuItemHeight + 2;
			}
		} else if (state == STATE_MENULANGUAGE) {
			// Flags
			entry = menuEntryTop;
			int iconX = firstX - menuItemHeight;

			for (int i = 0; i < visibleCount; i++) {
				// Flags are 20 pixels tall, stacked from offset 73 in entry order.
				int srcY = 73 + entry * 20;
				int x = iconX + (menuItemHeight - 14 >> 1);
				g.setClip(x, languageIconTop, 14, 20);
				g.drawImage(miscImage, x, languageIconTop - srcY, Graphics.TOP | Graphics.LEFT);

				entry++;
				iconX -= menuItemHeight + 2;
			}
		}

		if (menuEntryTop > 0)
			drawArrow(g, 0, screenWidth - 1 - 5, screenHeight - 9 >> 1);

		if (entry < menuItemCount)
			drawArrow(g, 1, 1, screenHeight - 9 >> 1);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a rounded corner of a cell of the 3x3 ending picture.
	 */
	private final void drawEndCorner(Graphics g, int cellW, int cellH, int col, int row, int dx, int dy) {
		// Decides whether a 5 pixel rounded corner piece goes on the (dx, dy) corner of a cell.
		// Corners facing outside the grid on both axes always get one. A cleared cell gets one
		// when the neighbours on both axes are outside or uncleared, an uncleared cell when either
		// neighbour is outside or uncleared. Each out-of-grid test comes first, so no neighbour
		// outside the grid is looked up.
		boolean drawCorner = false;
		boolean outX = false;
		boolean outY = false;

		if (col + dx < 0 || col + dx >= 3)
			outX = true;

		if (row + dy < 0 || row + dy >= 3)
			outY = true;

		if (outX && outY) {
			drawCorner = true;
		} else if (worldCleared[endingTileMap[row * 3 + col]]) {
			if ((outY || !worldCleared[endingTileMap[(row + dy) * 3 + col]]) && (outX || !worldCleared[endingTileMap[row * 3 + col + dx]]))
				drawCorner = true;
		} else if (outY || !worldCleared[endingTileMap[(row + dy) * 3 + col]] || outX || !worldCleared[endingTileMap[row * 3 + col + dx]]) {
			drawCorner = true;
		}

		if (drawCorner) {
			int x;
			int srcY;
			int y;
			int srcX;

			// Left corners read from row 63 and right corners from row 68; top corners from column
			// 0 and bottom corners from column 5.
			if (dx == -1) {
				x = col * cellW;
				srcY = 63;

				if (dy == -1) {
					y = row * cellH;
					srcX = 0;
				} else {
					y = row * cellH + cellH - 5;
					srcX = 5;
				}
			} else {
				x = col * cellW + cellW - 5;
				srcY = 68;

				if (dy == -1) {
					y = row * cellH;
					srcX = 0;
				} else {
					y = row * cellH + cellH - 5;
					srcX = 5;
				}
			}

			g.setClip(x, y, 5, 5);
			g.drawImage(miscImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the ending picture; parts of uncleared worlds stay covered.
	 */
	private final void drawEndScreen(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (endImage != null) {
			g.drawImage(endImage, screenWidth >> 1, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
			// Cells are a third of the screen rounded up so three cover it: (176 + 2) / 3 = 59.
			int cellW = (screenWidth + 2) / 3;
			int cellH = (screenHeight + 2) / 3;

			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					if (!worldCleared[endingTileMap[row * 3 + col]]) {
						// Uncleared worlds hide their cell under a black rounded rectangle, in the
						// colour set at the top.
						g.fillRoundRect(col * cellW, row * cellH, cellW, cellH, 10, 10);
					}

					drawEndCorner(g, cellW, cellH, col, row, -1, -1);
					drawEndCorner(g, cellW, cellH, col, row, 1, -1);
					drawEndCorner(g, cellW, cellH, col, row, 1, 1);
					drawEndCorner(g, cellW, cellH, col, row, -1, 1);

					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}

		// Closing text along the right edge, centred down the screen.
		drawText(g, strings[60], screenWidth - 1 - 14, (screenHeight >> 1) - (textWidth(strings[60]) >> 1));

		drawTitleAndFooter(g, strings[9], null, false);
	}

	/**
	 * Called first in each tick: blinkOn flips every 16 ticks, and the previous value is kept for
	 * change checks.
	 */
	private final void updateBlink() {
		prevBlink = blinkOn;

		blinkCounter = (byte) ((blinkCounter + 1) % 32);

		blinkOn = blinkCounter < 16;
	}

	private final void drawTitle(Graphics g, boolean withBobby) {
		if (titleImage != null)
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (withBobby) {
			drawBobby(g, cameraX, cameraY);

			drawSelectHint(g);

			if (blinkOn)
				drawSoftkeys(g, true, false, false);
		} else {
			drawFadeBackground(g);
		}
	}

	private final void drawSelectHint(Graphics g) {
		drawArrow(g, 4, 1, 2);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private final void drawFadeBackground(Graphics g) {
		// Tiles the 32 pixel fade image over the whole screen.
		for (int i = 0; i < screenHeight; i += 32) {
			for (int j = 0; j < screenWidth; j += 32)
				g.drawImage(blendImage, j, i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loading screen with progress bar and Bobby walking along it.
	 */
	private final void drawInitLoading(Graphics g) {
		g.setColor(0x00004070);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The bar grows down the screen with loadStep: for 220 pixels at step 50, (220 - 24) * 50
		// / 100 = 98, and Bobby's walking frame is drawn at its end.
		int x = screenWidth - 36 >> 1;
		int progress = (screenHeight - 24) * loadStep / 100;

		g.setColor(0x005295a1);
		g.fillRect(x, 0, 12, progress);
		g.setColor(0x0082baf3);
		g.drawLine(x + 12, 0, x + 12, progress - 1);
		g.setColor(0x000d5399);
		g.drawLine(x, 0, x, progress - 1);

		if (fontImage != null)
			drawText(g, "Loading...", x + 36 + 5, (screenHeight >> 1) - (textWidth("Loading...") >> 1));

		// Each piece is drawn only once its image exists.
		if (bobbyFrames != null && bobbyFrames[3] != null) {
			g.setClip(x, progress, 36, 24);
			g.drawImage(bobbyFrames[3], x - loadFrame * 36, progress, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads the strings of a language file.
	 */
	public final void loadStrings(String filename) {
		// Format: a short count followed by that many modified UTF-8 strings, as readUTF expects.
		// On failure the error alert shows and strings keeps what was read, or stays null if the
		// array was never created.
		DataInputStream dis = null;

		strings = null;

		try {
			dis = new DataInputStream(getClass().getResourceAsStream(filename));
			short len = dis.readShort();
			strings = new String[len];

			for (int i = 0; i < len; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Exception e) {
			showError();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private final void drawText(Graphics g, String s, int x, int y) {
		drawText(g, s, 0, s.length(), x, y);
	}

	/**
	 * Draws a part of a string vertically (the screen is rotated).
	 */
	private final void drawText(Graphics g, String s, int start, int length, int x, int y) {
		// Saves and restores the clip because drawChar sets a 14 by 9 clip for each glyph.
		// Characters go down the screen 9 pixels apart, the rotated reading direction.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = 0; i < length; i++) {
			drawChar(g, s.charAt(start + i), x, y);
			y += 9;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draw one character from the bitmap font
	 */
	private final void drawChar(Graphics g, char c, int x, int y) {
		// Maps a character to a glyph index: digits 0 to 9, A to Z 10 to 35, a to z 36 to 61, then
		// accented letters and punctuation from 62. Spaces and unknown characters draw nothing,
		// though drawText still advances past them.
		int index;

		if (c >= '0' && c <= '9') {
			index = c - '0';
		} else if (c >= 'A' && c <= 'Z') {
			index = c - 'A' + 10;
		} else if (c >= 'a' && c <= 'z') {
			index = c - 'a' + 36;
		} else {
			if (c == ' ') {
				return;
			}

			if (c == '\u00c4')
				index = 62;
			else if (c == '\u00d6')
				index = 63;
			else if (c == '\u00dc')
				index = 64;
			else if (c == '\u00e4')
				index = 65;
			else if (c == '\u00f6')
				index = 66;
			else if (c == '\u00fc')
				index = 67;
			else if (c == '\u00df')
				index = 68;
			else if (c == '!')
				index = 69;
			else if (c == '?')
				index = 70;
			else if (c == '.')
				index = 71;
			else if (c == ',')
				index = 72;
			else if (c == ':')
				index = 73;
			else if (c == '-')
				index = 74;
			else if (c == '(')
				index = 75;
			else if (c == ')')
				index = 76;
			else if (c == '@')
				index = 77;
			else if (c == '\'' || c == '\u00b4')
				index = 78;
			else if (c == '\u00c0')
				index = 79;
			else if (c == '\u00c8')
				index = 80;
			else if (c == '\u00cc')
				index = 81;
			else if (c == '\u00d2')
				index = 82;
			else if (c == '\u00d9')
				index = 83;
			else if (c == '\u00e0')
				index = 84;
			else if (c == '\u00e8')
				index = 85;
			else if (c == '\u00ec')
				index = 86;
			else if (c == '\u00f2')
				index = 87;
			else if (c == '\u00f9')
				index = 88;
			else if (c == '\u00e9')
				index = 89;
			else if (c == '\u00ea')
				index = 90;
			else if (c == '\u00e7')
				index = 91;
			else if (c == '\u00ce')
				index = 92;
			else if (c == '\u00c9')
				index = 93;
			else if (c == '\u00f4')
				index = 94;
			else if (c == '\u00e2')
				index = 95;
			else
				return;
		}

		// Font image holds 8 characters of 14x9 pixels per row
		int row = index >> 3;
		// 'C' is index 12: row 1, column 4, read from x 56, y 9.
		int offsetY = row * 9;
		int offsetX = (index - (row << 3)) * 14;

		g.setClip(x, y, 14, 9);
		g.drawImage(fontImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns text string length in pixels.
	 */
	private final int textWidth(String text) {
		// Every glyph takes 9 pixels along the text direction, so the width is the length times 9.
		return text.length() * 9;
	}

	/**
	 * Plays a MIDI file, once or looped.
	 */
	private final void playMusic(String filename, boolean loop) {
		// Any running music is stopped first. Failures are ignored, so a missing or unplayable
		// file just leaves no music.
		stopMusic();

		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
			player.realize();
			// A loop count of -1 repeats until stopped.
			player.setLoopCount(loop ? -1 : 1);

			try {
				// The volume control is optional; its absence or failure leaves the default level.
				VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
				if (volume != null) {
					volume.setLevel(75);
				}
			} catch (Exception e) {
			}

			player.prefetch();
			player.start();

			// Give the music time to start
			try {
				// Sleeps on the calling thread, delaying the tick that asked for music by about
				// 250 ms.
				Thread.sleep(250L);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops and releases the music player.
	 */
	private final void stopMusic() {
		// Stops, frees, waits 250 ms and closes the player; the reference is dropped even when one
		// of those calls throws.
		if (player != null) {
			try {
				player.stop();
				player.deallocate();

				// Give the audio time to stop
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}

				player.close();
			} catch (Exception e) {
			}

			player = null;
		}
	}
}
