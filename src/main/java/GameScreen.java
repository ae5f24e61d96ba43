/*
 * Runs the whole game on one canvas. The thread started by the constructor calls paint once per
 * frame, paint passes control by screenState to one update method that both draws that screen and
 * reacts to keys, and the loop then waits until frameDelay milliseconds have passed since the
 * frame began. Key callbacks only latch bits under the class lock, and processKeyInput turns them
 * into per-frame masks after the screen update, so each screen sees the presses made during the
 * previous wait. Menus are 7-byte records in fileBuffer reached through setScreen, text comes from
 * strings and layoutTable, images from the shared sprites slots, and progress lives in the
 * 134-byte saveData blob that loadRecords reads from and writes to a record store. During a match
 * eight Level units and matchBall are updated each frame, and delayed events queued in
 * cameraBuffer are handed to dispatchAction, which changes unit states, formation targets and ball
 * flags.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Runnable because the constructor starts a thread on this object; nearly all game state is
 * static, so every method works on the same single game whatever the instance.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    /**
     * Starting pixel positions of units 0 to 7; loadUnits shifts each pair left by 8 to get the
     * 8.8 fixed-point world coordinates the units use.
     */
    public static final int[][] anchorPoints = {
        {300, 164}, {260, 199}, {230, 129}, {32, 163}, {370, 179}, {400, 134}, {400, 259}, {544, 179}
    };
    /**
     * Pin positions for the season map, read as x, y pairs at index (mapPoint - 40) * 2 by
     * drawLevelSelect2; the 20 values cover map points 0 to 9.
     */
    public static final short[] shortTable = {94, 66, 101, 67, 56, 100, 98, 62, 50, 111, 89, 70, 91, 62, 111, 94, 191, 73, 38, 69};
    /**
     * Set by the constructor and dropped at the end of run; the display, getAppProperty and
     * platformRequest are all reached through it.
     */
    public static GloftSTFO midlet;
    /**
     * updateScene switches on this value every frame; most changes go through setScreen, which
     * maps a menu id to a state, but several screens assign it directly.
     */
    public static int screenState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean paintEnabled = false;
    /**
     * Set by selectSlot. The run loop then stops after the current frame, releases the display and
     * hands pendingText to platformRequest before the MIDlet is destroyed.
     */
    public static boolean openLinkOnExit = false;
    /**
     * Taken at the top of each loop pass; the frame wait and tickTimer both measure against it,
     * and showNotify sets it again on return.
     */
    public static long frameStartTime;
    /**
     * Frames run so far; many screens blink text with tests such as frameCount % 10 < 5, and
     * updateGameOver sets it back to 0.
     */
    public static long frameCount;
    /**
     * Keys now held down: processKeyInput adds each frame's presses and removes its releases;
     * clearKeyState and showNotify empty it.
     */
    public static int keysHeld;
    /**
     * Keys pressed since the previous frame. isKeyPressed tests this mask, so a press stays
     * visible to the screen for one whole frame.
     */
    public static int keysPressedNow;
    /**
     * Copy of the same frame's presses; clearKeyState leaves it untouched.
     */
    public static int keysPressedCopy;
    /**
     * Union of held and newly pressed keys, rebuilt at the end of processKeyInput.
     */
    public static int keysDownNow;
    /**
     * keyCode minus 50, so keys '2' to '9' give 0 to 7, the index cycleCursorChar uses into
     * cycleChars.
     */
    public static int letterKeyIndex;
    public static int keysReleasedNow;
    /**
     * Written by keyPressed on the platform's event thread inside a lock on GameScreen.class;
     * processKeyInput moves it into the per-frame fields under the same lock and clears it.
     */
    public static int latchedPresses;
    /**
     * Release bits latched the same way as latchedPresses; processKeyInput uses them to take keys
     * out of keysHeld.
     */
    public static int latchedReleases;
    /**
     * Bit of the most recent key press, cleared again on release. drawNameEditor acts on it
     * directly instead of on the per-frame masks.
     */
    public static int currentKeyBit;
    /**
     * Frames a key has been held on screens that count it; keyPressed and keyReleased set it back
     * to 0.
     */
    public static int keyHoldFrames;
    public static Random random = new Random();
    /**
     * Sprite sheets by fixed slot number; loadStage allocates 31 slots. drawSprite skips a null
     * slot, while code that calls drawCell directly needs the slot loaded.
     */
    public static TileMap[] sprites;
    /**
     * Pairs of string index and byte length for the pitch images. Pitch n uses the pair at 4n for
     * its back tiles and the pair at 4n + 2 for its front tiles; for pitch 1 that is strings[49]
     * with 12922 bytes and strings[50] with 12000 bytes, so levelIndex2 must stay within 0..2.
     */
    public static final int[] levelPoints = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    /**
     * Pitch number used by processStage for levelPoints, the map record strings[40 + n] and the
     * thumbnail in sprite 23.
     */
    public static int levelIndex2;
    /**
     * Pitch variant; unpackImage uses it to pick which palette block goes into the tile images.
     */
    public static int levelVariant;
    /**
     * Cursor 0..9 over Level.levelTable on the options screen; each entry gives a pitch and
     * variant.
     */
    public static int saveSlotIndex;
    /**
     * Set to true when a key with one of the four low direction bits is pressed, and false for the
     * number keys 2, 4, 6 and 8.
     */
    public static boolean dpadActive = true;
    public static String aboutName;
    public static String aboutText;
    /**
     * Text handed to platformRequest when the loop ends with openLinkOnExit set.
     */
    static String pendingText = null;
    /**
     * paint discards all keys while this is above zero and lowers it by one per frame; setScreen
     * sets it to 1 so the press that opened a screen cannot also act on it.
     */
    static int inputBlockFrames;
    /**
     * Map width in 16-pixel cells, read from the first two bytes of the map record.
     */
    static int mapColumns;
    static int mapRows;
    /**
     * Top-left corner of the view on the map, in pixels; updateCamera follows the ball with it and
     * drawScrolledMap draws from it.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Shake offsets added to the camera while drawing; shakeCamera flips them between -2 and 2.
     */
    static int offsetX;
    static int offsetY;
    /**
     * The eight units: 0 to 3 belong to the first team (teamA, right side) and 4 to 7 to the
     * second, as loadUnits sets them.
     */
    static Level[] units;
    /**
     * Nine actor slots; processStage fills slot 0 with the centred overlay animation and slot 1
     * with the popup figure used by dialogs and result panels.
     */
    static Actor[] buttons;
    /**
     * Coach figure drawn only during scripted scenes; loadLevel creates it.
     */
    static Actor cursor;
    /**
     * Four more actors from record 57 that are drawn in depth order with the units as entries 8 to
     * 11.
     */
    static Actor[] dialogSide;
    /**
     * frameCount when menu 85 opened; updateMenu ignores keys for the first 5 frames after it.
     */
    static long levelPairsStart;
    /**
     * Eighteen match statistics, 0 to 8 for the first team and 9 to 17 for the second, shown row
     * by row by drawScoreTable.
     */
    static short[] curveData;
    /**
     * The ball; units pass it by setting ownerIndex and targetIndex and its flags.
     */
    static Tank matchBall;
    static int loadState;
    /**
     * Two splash images loaded by loadAssets and dropped when the splash ends.
     */
    static Image fontImage;
    static Image bgImage;
    /**
     * Image shown on screen 29 until a key is pressed.
     */
    static Image dialogImage;
    /**
     * Chooses the meaning of the yes/no dialog in updateTitle2: 0 back to the main menu, 1 quit
     * the application, 2 leave the match, 3 the end of training.
     */
    static int gameMode;
    /**
     * Step counter shared by several screens: loading steps in processStage and loadStage, dialog
     * steps in updateTitle2, pages in updateSlotSelect and the credits phase in updateLoading.
     */
    static int introPhase;
    static int fadeStep = 0;
    /**
     * Unit whose pending effect drawGameField draws once.
     */
    static int currentLevel = 0;
    /**
     * Team ids. In a match 0 is the player's own team and n shows strings[237 + n - 1] and emblem
     * n - 1; in the drawMenu grid the same fields hold 0-based cells with 50 as the own team until
     * confirm adds 1.
     */
    static int awayTeamId;
    static int homeTeamId;
    /**
     * 0 while the first team is being picked in drawMenu, 1 for the second.
     */
    static int teamPickStep;
    /**
     * Grid page of the team picker: 0 for cells 0..39, 1 for cells 40..50.
     */
    static int teamGridPage;
    /**
     * True while a season match flow runs; result screens then return to the season hub instead of
     * the main menu.
     */
    static boolean canContinue;
    /**
     * True when the tutorial prompt was reached from the quick-match entry, so skipping or
     * finishing it starts a quick match.
     */
    static boolean canSelect;
    /**
     * Kind of match. Values set here are 32 quick match, 1 picked teams, 4 season, 16 the cell
     * challenge and 2 training; mode & 33 is nonzero for 32 and 1.
     */
    static int mode;
    /**
     * Set when app property slot strings[587] equals "1"; link page 6 then shows a picture instead
     * of text.
     */
    static boolean hasExtraData = false;
    /**
     * Picture of the current link page; set to null whenever the page changes so it is loaded
     * again.
     */
    static Image linkPageImage = null;
    /**
     * True when more than one link page has content, which enables left and right paging and the
     * arrows.
     */
    static boolean assetsReady;
    static int linkPageStep = 0;
    /**
     * Link page 0..6; pages 3 and 4 also have entries 0..3 chosen by linkMenuEntry.
     */
    static int linkMenuPage = 0;
    static int linkMenuEntry = 0;
    /**
     * Number of non-empty entries on link pages 3 and 4; a page with 0 is skipped while paging.
     */
    static int linkPage3Count = 0;
    static int linkPage4Count = 0;
    /**
     * True while the link menu shows its confirm prompt; a second confirm then opens the link.
     */
    static boolean dirty = false;
    /**
     * Nine colours used twice, forward then backward, for the 18 bands of drawGradientBackground2;
     * set A is used on page 5.
     */
    static final int[] gradientColorsA = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
    static final int[] gradientColorsB = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    public static int startLives = 4;
    public static int roundLength = 10;
    public static int teamSize = 7;
    static byte[] soundBuffer = null;
    static int soundLength = 0;
    static int[] menuOrder = {0, 1, 4, 5, 0};
    static final byte[] stageOrder = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int stageCursor = 0;
    /**
     * Animation of buttons[0] drawn over the pitch centre; -1 shows none.
     */
    public static int overlayAnimId;
    /**
     * gaugeTarget is where the mode-16 bar should end; drawHud moves gaugeValue toward it a fifth
     * of the gap per frame.
     */
    public static int gaugeTarget = 0;
    public static int gaugeValue = 0;
    /**
     * Challenge cell chosen in updateMenu; loadLevelState copies playedCell into startCell when
     * the cell restarts.
     */
    public static int startCell = 0;
    public static int playedCell = 0;
    public static int bonusPoints = 0;
    public static boolean soundEnabled = true;
    static int menuIndex;
    static int selectedItem = -1;
    static int itemCount;
    static int listOffset;
    static int listTop;
    static int listBottom;
    static short[][] stageRecords = new short[8][4];
    static byte[] packData = null;
    static byte[] packIndex;
    static final int[][] skyColors = {
        {-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080}, {-6780110, -9352929}, {-14188455, -15708876}
    };
    static final int[][] shirtColors = {
        {-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
        {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}
    };
    /**
     * Item whose unlock popup is showing, or -1; unlockItem refuses a new unlock while one is
     * shown.
     */
    static int activeSlot;
    public static short[] replayBuffer = new short[3120];
    public static short[] replayEvents = new short[650];
    /**
     * Ring of 130 camera positions, one per simulated frame, packed by updateCamera; the replay
     * reads them back.
     */
    public static short[] replayFrames = new short[130];
    /**
     * True while camera positions are being stored; kickoff events start it from slot 0.
     */
    public static boolean replayRecording = false;
    /**
     * Oldest valid slot of the ring; it moves on when the write slot catches up with it.
     */
    public static int replayOldestSlot = 0;
    public static int replayWriteSlot = replayOldestSlot;
    public static int replayCount = 0;
    /**
     * True while a replay plays; updateCamera then reads positions instead of following the ball.
     */
    public static boolean replayRunning;
    public static int replayReadSlot;
    public static short[] replayPositions = new short[1560];
    static int pitchWidth = 56320;
    static int pitchHeight;
    /**
     * All text, read from /str.bin by loadResources; entries 583 to 596 are later replaced by app
     * property values.
     */
    static String[] strings;
    public static byte[] textData;
    /**
     * Record index of the current menu in fileBuffer; its entries are the records that follow it.
     */
    public static int menuId;
    /**
     * Highlighted row of the current menu, reused as a plain cursor by several custom screens.
     */
    public static int menuCursorRow;
    /**
     * True for the menu drawn over a paused match; drawFrame then draws the frozen pitch behind
     * it.
     */
    public static boolean inMatchMenu;
    /**
     * drawFrame draws nothing while this is false; updateTitle2 clears it to keep the match image
     * under its dialog.
     */
    public static boolean canAcceptInput = true;
    /**
     * String shown as the header by drawFrame; -1 shows none.
     */
    static int statusTextId;
    static int introLength;
    static boolean introDone = false;
    static int introTick = 0;
    static int introFrame;
    /**
     * Draw order of the 13 depth-sorted objects, filled by sortIndicesByScore with teamPoints as
     * the keys.
     */
    public static int[] drawOrder = new int[13];
    public static int[] teamPoints = new int[13];
    public static int teamCount;
    /**
     * Power bars of the two sides, 0 to 100; at 100 the side can start a special move.
     */
    public static int[] countdowns;
    public static int[] timers;
    public static boolean vibrationOn = false;
    public static boolean lightOn = false;
    public static short[] fixtureData;
    static int fixtureIndex;
    public static boolean seasonMode = false;
    public static int[][] blinkItems;
    /**
     * First note of the key-timing band that has not been hit yet.
     */
    public static int firstItem = 0;
    /**
     * Frame of the hit flash drawn after a note is hit; -1 when none is playing.
     */
    public static int hoverSlot = -1;
    /**
     * True while the key-timing band runs; updateRound returns false when it is not set.
     */
    public static boolean teamChosen = false;
    /**
     * Type of the running band: 0 full home bar, 1 half home bar, 2 the away side.
     */
    public static int opponentTeam;
    /**
     * True while a band runs and after a successful home band; a miss clears it except for the
     * away band.
     */
    public static boolean cupMode = false;
    /**
     * Pixels the notes scroll left per frame.
     */
    public static int blinkSpeed = 4;
    public static int weather = 0;
    public static int stadium;
    /**
     * Colour of the band flash: green by default, red after a miss in mode 16.
     */
    public static int colorMask = 65280;
    public static boolean replayPlaying = false;
    public static long replayStart = 0L;
    public static boolean replaySaved = false;
    public static int replayPos = 0;
    /**
     * For each note sprite 11 to 20, the keys that count as hitting it. Each mask pairs a
     * direction bit with a number-key bit from keyCodeToBit, for example 0x401 is bit 1 plus the
     * '2' key and 0x2010 is bit 0x10 plus the '5' key; only 0x100 stands alone for '0'.
     */
    public static final int[][] actionKeyMasks = {
        {11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025}, {16, 4100}, {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}
    };
    /**
     * Result of the band: the away band counts its hits here, and a finished band stores grade 1
     * or 2.
     */
    public static int pendingAction = -1;
    public static boolean actionLocked = false;
    /**
     * Frames left of the flash drawn where the band was, one step per frame.
     */
    public static int flashFrames = -1;
    public static int actionTimer = 0;
    /**
     * Top of the clip band in drawNoiseTransition; startRace sets it back to 102.
     */
    public static int screenCenterX = 102;
    public static int focusPlayer = -1;
    public static boolean focusLocked = false;
    static int formationIndex;
    static int[] formation;
    static int formationCount = 0;
    public static int tactic;
    static final int[] fieldPositions = {
        21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344, 40960, 24064, 40960, 131840,
        26112, 135680, 57344, 102400, 56320, 102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336
    };
    public static boolean timeUp;
    public static long matchStart;
    public static long matchElapsed;
    static long pauseStart;
    public static int matchLengthIndex;
    public static final int[] matchLengths = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalLimit = 5;
    /**
     * One of resultHomeWin, resultAwayWin or resultDraw, set by checkTimerEnd.
     */
    public static int matchResult = 0;
    public static int resultHomeWin = 0;
    public static int resultAwayWin = 1;
    public static int resultDraw = 2;
    /**
     * Step of the result screen after a cell challenge: up to 20 the panels play, 20 decides, 21
     * shows the wait text, 22 leaves.
     */
    public static int currentPhase = 0;
    /**
     * First-frame flag of the end-of-match panel and the result screen.
     */
    public static boolean introPlayed;
    public static int menuSelection;
    public static int menuScroll;
    static byte[] settings = new byte[14];
    /**
     * True while a scripted kickoff scene loaded by loadLevel plays.
     */
    static boolean scriptedScene;
    /**
     * True while the coach's speech bubble of a scripted scene is open.
     */
    static boolean scriptDialogOpen;
    /**
     * True while the opening panel of a match slides in; resetGame sets it.
     */
    static boolean openingPanelShown;
    static int messageX;
    static int messageY;
    static short[] messageIds;
    static boolean[] messageShown;
    static boolean hintActive;
    static short[] hintIds;
    static boolean[] hintShown;
    static int hintIndex;
    /**
     * drawResultPanel reuses this as the left edge x of the sliding panel.
     */
    static int hintTimer;
    /**
     * drawResultPanel reuses this as the top y of the panel; the panel is symmetric around y 102.
     */
    static int hintCount;
    /**
     * Training stage 0 to 10, or -1 outside training.
     */
    static int gameStage;
    /**
     * Frame counter of dialogs and panels; several methods reset it when a page or stage starts.
     */
    static int animStep;
    /**
     * Set when stage 10 of training is completed through action 0x8000; updatePlaying restarts the
     * stage 30 frames later.
     */
    static boolean lastPressed;
    /**
     * True once training was left through the last dialog; drawIntro then plays the closing text.
     */
    static boolean confirmed;
    /**
     * True once the player pressed a direction or action key in stage 0, after which the soft-key
     * label blinks.
     */
    static boolean cancelled = false;
    /**
     * Side running a special move, 0 or 1, or -1; updateTransition2 ends the move and sets -1.
     */
    public static int controlMode = -1;
    /**
     * Noise background of a special move: 1 or 2 choose the palette, 0 draws the map.
     */
    public static int bonusLevel;
    /**
     * Milliseconds per frame: 80 normally, 140 during specials and replays, 100 in training.
     */
    public static int frameDelay = 80;
    public static boolean slowMotion = false;
    /**
     * Frames for which units and the ball are not updated; each frame in updatePlaying lowers it
     * by one.
     */
    public static int drawMode;
    /**
     * updatePlaying ends a special only while this is -1.
     */
    public static int lockedSlot = -1;
    public static boolean shotCharging;
    public static int shotPower;
    /**
     * When true, updatePlaying moves the camera with updateCamera each frame.
     */
    static boolean cameraFollowing;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int shakeStrength;
    public static short fieldTop = 19;
    public static short fieldBottom = 185;
    static short fieldRows = (short) ((fieldBottom + 16 - 1) / 16);
    public static boolean mapDirty;
    public static Image mapImage;
    public static Image mapBackImage;
    public static int mapOffsetX;
    public static int mapOffsetY;
    static int mapHeight = (fieldRows + 1) * 16;
    static Image tileImage;
    public static Graphics mapGraphics;
    /**
     * Font cell for each character from 191 to 255; drawWrappedText looks up ch - 191, and entries
     * of 0 give cell 0.
     */
    private static final byte[] keyCodeTable = {
        118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116,
        110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106,
        107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117
    };
    public static final int[] fontHeights = {14, 11, 11};
    public static final int[] fontOffsets = {8, 18, 20};
    public static final short[] textIds = {
        237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294, 251, 295,
        296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272, 273,
        305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288
    };
    public static boolean musicOn = true;
    public static boolean musicPlaying = false;
    /**
     * While true, drawWrappedText pages the text: it starts at dialogCounterA in colour
     * dialogCounterC and stops after a page of lines.
     */
    static boolean dialogShown;
    /**
     * Character index where the shown page starts; moving to the next page copies defaultRow into
     * it.
     */
    static int dialogCounterA;
    /**
     * Character index where the next page starts, or the text end once the last page was reached.
     */
    static int defaultRow;
    /**
     * Colour at the start of the shown page; dialogCounterD is the colour at the start of the next
     * one.
     */
    static int dialogCounterC;
    static int dialogCounterD;
    /**
     * Set by drawWrappedText when the shown page reaches the end of the text, so the next confirm
     * closes the dialog.
     */
    static boolean continueAllowed;
    static int dialogPage;
    static final int[] keyMapNormal = {262144, 524288, 8192, 16384, 524288};
    static final int[] keyMapMirrored = {524288, 16384, 8192, 524288, 262144};
    static final int[] keyMapRotated = {16384, 524288, 8192, 262144, 16384};
    static int timerValue = 0;
    static boolean timerAlert = false;
    static int timerSound = -1;
    /**
     * Set by hideNotify and showNotify; paint clears the keys once and clears the flag.
     */
    public static boolean backgrounded;
    /**
     * Sound to restart after the game comes back; -1 when none.
     */
    public static int pendingSound = -1;
    public static int soundPriority = 0;
    static int[] soundQueue;
    static boolean soundReady = true;
    static boolean soundBusy;
    static int[] soundLengths;
    protected static int wavLength;
    protected static byte[] wavData;
    static char[] nameChars = new char[6];
    public static String playerName;
    static char[] codeChars = new char[8];
    public static String[] highScoreNames = new String[4];
    static char[] inputChars = new char[8];
    static int inputPos;
    static long lastKeyTime = 0L;
    public static int lastKey = 0;
    static boolean keyRepeat = false;
    static final char[] keypadLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    /**
     * Sound now playing, as tracked by the player code; queueKey does not request it again.
     */
    public static int currentSound;
    /**
     * Player used by flushPendingKey; hideNotify stops it.
     */
    public static MusicPlayer assetCache;
    /**
     * Sound requested for the next flushPendingKey; -1 when none.
     */
    public static int soundToPlay;
    /**
     * When not -1, flushPendingKey stops the sound instead of playing soundToPlay.
     */
    public static int musicToPlay;
    static RecordStore recordStore;
    static RecordEnumeration recordEnumeration;
    /**
     * Difficulty copied in before a match is loaded.
     */
    public static int lastSlot;
    /**
     * Save blob. Offsets used here: 0 difficulty, 1 sound, 2 vibration, 4 highest cell reached, 5
     * quick-match stage, 6 marker of the new menu entry, 7 match limit option, 17 teams created,
     * 18 season difficulty, 20 season stage, 21 to 26 own team name, 28, 37, 46 and 55 the four
     * team names, 64 matches played, 66 to 70 opponents, 73 to 81 own team choices, and from 82
     * four 13-byte team records.
     */
    static byte[] saveData;
    static boolean saveLoaded;
    public static int resourceCount;
    public static byte[][] resources;
    /**
     * Stat columns shown per team row by row; team 3 shows column 8 instead of 7.
     */
    public static final int[][] stageLayouts;
    /**
     * Label strings for the same rows.
     */
    public static final int[][] stageTextIds;

    static
    {
        byte[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // WAV header fields
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        // No sound is playing or requested at start.
        currentSound = -1;
        soundToPlay = -1;
        musicToPlay = -1;
        int[] soundSlots = {4, 5, 6, 7, 8, 9, 10, 11};
        recordStore = null;
        recordEnumeration = null;
        // 134 bytes reach offset 133, the last byte of team record 3 (82 + 3 * 13 + 12).
        saveData = new byte[134];
        saveLoaded = false;
        resourceIndex = 0;
        stageLayouts = new int[][]{{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
        // Labels 118 and 119 go with columns 6 and 8 of team 3.
        stageTextIds = new int[][]{{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 118, 119}};
    }

    public GameScreen(GloftSTFO midlet1)
    {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        midlet = midlet1;
        // Must be true before the thread starts or run would leave at once.
        running = true;
        GameScreen.display = Display.getDisplay(midlet);
        // Shows this canvas before the loop starts drawing.
        GameScreen.display.setCurrent(this);
        assetCache = new MusicPlayer();
        // paint draws nothing while this is false.
        paintEnabled = true;
        // The loop runs on its own thread from here; the constructor returns at once.
        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            // The inner loop runs at most once per pass because of the break: it paints one frame
            // only while the canvas is shown.
            for (frameStartTime = System.currentTimeMillis(); isShown();)
            {
                // Draws into the GameCanvas off-screen buffer; flushGraphics then puts it on
                // screen.
                paint(getGraphics());
                flushGraphics();
                // Sound requests are flushed repeatedly while the frame waits; with frameDelay 80
                // a frame lasts at least 80 ms from frameStartTime.
                do
                {
                    flushPendingKey();
                    Thread.yield();
                }
                while (System.currentTimeMillis() < frameStartTime + frameDelay);
                break;
            }

            frameCount = frameCount + 1L;
            // openLinkOnExit ends the loop after the current frame and releases the display. The
            // platform request that follows runs only once the loop has stopped.
            if (openLinkOnExit)
            {
                Thread.yield();
                running = false;
                Display.getDisplay(midlet).setCurrent(null);
            }
        }

        // The display is released inside the loop when a link is pending, so the else branch
        // releases it in the normal exit.
        if (openLinkOnExit)
        {
            try
            {
                midlet.platformRequest(pendingText);
            }
            catch (Exception e) { }
        }
        else
        {
            Display.getDisplay(midlet).setCurrent(null);
        }
        // Ends the MIDlet after the loop; midlet is cleared last.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Order each frame: the clock, the screen update, then the keys. Screens therefore see the
     * presses latched during the previous frame's wait, and a clearKeyState inside a screen also
     * drops presses made during its own frame.
     */
    public final void paint(Graphics g)
    {
        // paint does nothing unless paintEnabled is true; the constructor sets it before the thread
        // starts so the first frame is drawn.
        if (!paintEnabled)
        {
            return;
        }
        graphics = g;
        if (backgrounded)
        {
            // Drops keys pressed or held around a hide or show so they cannot act on the screen
            // that follows.
            clearKeyState();
            backgrounded = false;
        }
        // inputBlockFrames counts frames during which all key input is discarded, one frame per paint.
        if (inputBlockFrames > 0)
        {
            clearKeyState();
            inputBlockFrames--;
        }
        // The match clock runs before the screen so the screen sees the updated time.
        tickTimer();
        updateScene();
        processKeyInput();
        // Draws the black border over whatever the screen drew: two pixels on each side of the 208
        // by 208 canvas, while the game draws into 204 by 204.
        if (graphics != null)
        {
            // black 2-pixel border around the screen
            graphics.setClip(0, 0, 208, 208);
            // The current colour is restored after the border so the next frame starts with the
            // colour the screen left.
            int w = graphics.getColor();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 2, 208);
            graphics.fillRect(206, 0, 2, 208);
            graphics.fillRect(0, 206, 208, 2);
            graphics.fillRect(0, 0, 208, 2);
            graphics.setColor(w);
        }
    }

    /**
     * Asks for a collection and yields; loading steps call it between large allocations.
     */
    public static void collectGarbage()
    {
        System.gc();
        Thread.yield();
    }

     /**
      * Maps screenState to the method that draws and handles that screen this frame; values not
      * listed draw nothing.
      */
     private static void updateScene()
     {
         switch (screenState)
         {
         case 0:
              loadAssets();
              break;
         case 1:
              drawSplashIntro();
              break;
         case 2:
              updateGameOver();
              break;
         case 3:
              refreshMenu();
              break;
         case 4:
              processStage();
              break;
         case 5:
              updatePlaying();
              break;
         case 31:
              drawMenuScreen2();
              break;
         case 27:
              updateMenu();
              break;
         case 26:
              updateSlotSelect();
              break;
         case 28:
              updateSaveConfirmScreen();
              break;
         case 23:
              drawLoadScreen();
              break;
         case 24:
              updateOpponentScreen();
              break;
         case 29:
              // Requests sound 0 every frame while this screen shows; queueKey ignores it while it
              // is already playing.
              queueKey(0);
              statusTextId = -1;
              // The splash image is centred horizontally at the top.
              drawImageAt(dialogImage, (204 - dialogImage.getWidth()) / 2, 0);
              // The prompt blinks: shown for 5 frames of every 10.
              if (frameCount % 10L < 5L)
              {
                  drawLocalizedString(134);
              }
              // Any nonzero keysPressedNow leaves this screen. The dialog image reference is dropped
              // before the collection request so its memory can be reclaimed.
              if (keysPressedNow != 0)
              {
                  setScreen(24, 0);
                  dialogImage = null;
                  introPhase = 0;
                  collectGarbage();
              }
              break;
         case 8:
              updateTitle2();
              break;
         case 25:
              updateLoading();
              break;
         case 9:
              drawScoreTable();
              break;
         case 10:
              updateResults();
              break;
         case 22:
              drawResultScreen();
              break;
         case 11:
              drawNameEditor();
              break;
         case 12:
              drawStatusScreen();
              break;
         case 32:
              drawSelectScreen();
              break;
         case 13:
              updateTeamStatsScreen();
              break;
         case 14:
              updateLevelSelect();
              break;
         case 15:
              updateSettingsMenu();
              break;
         case 16:
              updateDifficultyMenu();
              break;
         case 17:
              drawMenu();
              break;
         case 18:
              updatePromptScreen();
              break;
         case 19:
              updateKitScreen();
              break;
         case 20:
              statusTextId = 83;
              drawFrame(false);
              drawSaveOption();
              break;
         case 21:
              updateTitle();
              break;
         case 6:
              drawFrame(false);
              drawLevelSelect2();
              break;
         }
     }

    /**
     * Cell picker of the challenge (menu 85). A confirm key starts the chosen cell in mode 16; the
     * back key returns to the main menu; up and down move over unlocked cells.
     */
    private static void updateMenu()
    {
        drawFrame(false);
        drawMenuItems(3);
        // Keys are dropped for the first 5 frames after the menu opened, so the press that opened
        // it cannot pick a cell.
        if (frameCount - levelPairsStart < 5L)
        {
            clearKeyState();
        }
        // 0x202010 is the 0x200000 soft key, bit 0x10 or the '5' key.
        if (isKeyPressed(0x202010))
        {
            // The picked row is both the cell played and the cell to restart from.
            startCell = playedCell = menuCursorRow;
            homeTeamId = 0;
            awayTeamId = 1;
            levelIndex2 = 2;
            levelVariant = 0;
            mode = 16;
            lastSlot = saveData[0];
            // Menu 91 starts the loading screen, which builds the pitch for mode 16.
            setScreen(91, 0);
            canContinue = false;
            gameStage = -1;
        }
        else
        {
            if (isKeyPressed(0x100000))
            {
                setScreen(24, 0);
                return;
            }
            if (isKeyPressed(0x401))
            {
                // Up wraps over 5 rows and then clamps to saveData[4], the highest unlocked cell;
                // from row 0 with saveData[4] = 2 the row becomes 4 and then 2.
                menuCursorRow = (menuCursorRow - 1 + 5) % 5;
                if (menuCursorRow > saveData[4])
                {
                    menuCursorRow = saveData[4];
                }
            }
            else if (isKeyPressed(0x10002))
            {
                // Down from the highest unlocked cell wraps to row 0 instead of reaching locked
                // rows.
                if (menuCursorRow == saveData[4])
                {
                    menuCursorRow = 0;
                    return;
                }
                menuCursorRow = (menuCursorRow + 1) % 5;
            }
        }
    }

    /**
     * Result screen of a cell challenge (screenState 10). The first prompt waits for confirm, the
     * match plays on with endSlot 1, and once a result (endSlot 2 or 3) arrives the panels animate
     * for 20 frames before the retry prompt or the exit.
     */
    private static void updateResults()
    {
        if (currentPhase < 21)
        {
            // Requests sound 2 every frame until the exit steps; queueKey ignores it while it
            // plays.
            queueKey(2);
        }
        // Phases 0 to 19 still run units 0 and 4 and the ball while the result panels play over
        // them.
        if (currentPhase < 20)
        {
            processQueue();
            // Only units 0 and 4 take part in a cell challenge, so only they are updated, with the
            // event queue drained before and after as in the match.
            Level.updating = true;
            units[0].update();
            units[4].update();
            processQueue();
            matchBall.update();
        }
        // No shake offset is added on this screen.
        drawScrolledMap(cameraX, cameraY);
        if (!isKeyPressed(0x200000) && currentPhase < 20)
        {
            // The pitch animates only while not paused and before the panels finish.
            drawGameField(true);
        }
        else
        {
            drawGameField(false);
        }
        // endSlot 0 shows the blinking start prompt; confirm starts play by setting endSlot 1.
        if (endSlot == 0)
        {
            drawPanel(0, -1, 0, 0, 204, 32);
            if (frameCount % 8L < 4L)
            {
                drawLocalizedString(161);
            }
            if (isKeyPressed(0x2010))
            {
                endSlot = 1;
            }
        }
        else if (endSlot > 1)
        {
            drawPanel(0, -1, 0, 0, 204, 40);
            drawPanel(0, -1, 0, 164, 204, 40);
            // Each frame the popup figure is fully open adds one phase, so the result icon is
            // chosen again for 20 frames.
            if (introPlayed && currentPhase < 20 && updatePopupActor(true))
            {
                currentPhase++;
                chooseResultAnim();
            }
            if (!introPlayed)
            {
                introPlayed = true;
            }
            if (currentPhase == 20)
            {
                overlayAnimId = -1;
                // endSlot 3 outside a season: a confirm key restarts the cell from its stored
                // state, the back key leaves through phase 21.
                if (!canContinue && endSlot == 3)
                {
                    drawPanel(0, -1, 0, 92, 204, 32);
                    drawLocalizedString(162);
                    drawMessage(true, 73, 76);
                    if (isKeyPressed(0x200000) || isKeyPressed(0x2010))
                    {
                        endSlot = 0;
                        currentPhase = 0;
                        resetGame();
                        loadLevelData();
                        initTower();
                        loadLevelState();
                        clearKeyState();
                    }
                    else if (isKeyPressed(0x100000))
                    {
                        currentPhase = 21;
                        resetKeyState();
                    }
                }
                else
                {
                    // endSlot 2 outside a season unlocks the next cell when the played cell was
                    // the highest one, then saves.
                    if (endSlot == 2 && !canContinue)
                    {
                        if (playedCell == saveData[4])
                        {
                            saveData[4]++;
                        }
                        loadRecords(true);
                    }
                    resetKeyState();
                    currentPhase = 21;
                }
            }
            else if (currentPhase >= 21)
            {
                // Phase 21 draws the wait text and only moves to 22, so the text is on screen
                // before the slow work of phase 22 runs.
                drawPanel(0, -1, 0, 92, 204, 32);
                drawWrappedText(strings[141], 102, 102, 17);
                if (currentPhase == 21)
                {
                    currentPhase = 22;
                }
                else
                {
                    introPlayed = false;
                    if (!canContinue)
                    {
                        setScreen(85, 0);
                    }
                    else
                    {
                        // In a season, endSlot 2 gives every team 6 spare points and raises
                        // saveData[65], capped at 4; both results then return to the season hub.
                        if (endSlot == 2)
                        {
                            applyStatBonus(6, -1);
                            if (saveData[65] < 4)
                            {
                                saveData[65]++;
                            }
                            setScreen(76, 0);
                        }
                        else
                        {
                            setScreen(76, 0);
                        }
                        canContinue = false;
                        // Stages 5 and 10 mark the bonus round as done in saveData[71] and
                        // saveData[72], which drawLevelSelect2 tests.
                        if (saveData[20] == 5)
                        {
                            saveData[71] = 1;
                        }
                        else if (saveData[20] == 10)
                        {
                            saveData[72] = 1;
                        }
                        loadRecords(true);
                    }
                    currentPhase = 0;
                    // Menu sprites are loaded again after the match sprites were released.
                    initSprites2();
                }
            }
        }
        // The 0x200000 soft key pauses while the panels still play.
        if (currentPhase < 20 && isKeyPressed(0x200000))
        {
            setScreen(40, 0);
        }
    }

    /**
     * Main match frame: runs the script or the simulation, moves the camera, draws the pitch and
     * whichever overlay is active, checks the clock and handles pause, stage and dialog keys.
     */
    private static void updatePlaying()
    {
        if(scriptedScene)
        {
            // When the script has played to the end the match starts fresh with unit 0 holding the
            // ball, the same set-up the back key uses below.
            if(advanceScript())
            {
                resetGame();
                loadLevelData();
                initTower();
                units[0].state = 2;
                units[0].active = true;
                units[0].setAction(1, units[0].direction);
                matchBall.addFlags(1);
                matchBall.targetIndex = matchBall.ownerIndex = 0;
                return;
            }
            if(scriptDialogOpen)
            {
                // Re-set each frame while the bubble is open, so the simulation stays paused until
                // it closes.
                drawMode = 2;
            }
        }
        else
        {
            if(openingPanelShown)
            {
                // Keeps the simulation paused while the opening panel slides in.
                drawMode = 1;
            }
        }

        if(cameraFollowing)
        {
            updateCamera();
        }

        // drawMode > 0 skips the simulation for that many frames: scriptDialogOpen in a menu sets 2, and
        // openingPanelShown otherwise sets 1.
        if(drawMode == 0)
        {
            // While freezeFrames is nonzero, units and the ball are not updated, and the counter
            // runs down by one per frame.
            if(Level.freezeFrames == 0)
            {
                // The queue is drained both before and after the unit updates, so entries added by
                // a unit are handled in the same frame, before the ball moves.
                processQueue();
                Level.updating = true;
                for(int i = 0; i < 8; i++)
                {
                    units[i].update();
                }
                processQueue();
                matchBall.update();

                // A full home bar lets the '#' key start the special move through selectOption.
                if(countdowns[0] >= 100 && !Level.gameOver)
                {
                    selectOption(0);
                }
            }else
            {
                Level.freezeFrames--;
            }
        }else
        {
            drawMode--;
        }
        if(bonusLevel > 0)
        {
            // A running special replaces the map with the noise background.
            drawNoiseTransition();
        }else
        {
            // The shake is applied before the map is drawn so the map and the black edge bars
            // agree.
            shakeCamera();
            drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
        }
        // While the 0x200000 key is down the pitch is drawn frozen for this frame.
        if(isKeyPressed(0x200000))
        {
            drawGameField(false);
        }
        else
        {
            drawGameField(drawMode == 0);
        }
        // During a special the bar of the side counts down by one per frame; at 0 the special ends
        // unless the match is over or a slot is locked.
        if(controlMode == 0 || controlMode == 1)
        {
            if(countdowns[controlMode] > 0)
            {
                countdowns[controlMode]--;
            }
            else if(!Level.gameOver && lockedSlot == -1)
            {
                updateTransition2();
            }
        }
        // One ring slot per simulated frame; (slot + 130 + 1) % 130 is simply the next slot with
        // wrap, 129 back to 0.
        if(replayRecording && drawMode == 0)
        {
            // advance the ring buffer; push the head forward when the write position catches up
            replayWriteSlot = (replayWriteSlot + 130 + 1) % 130;
            if(replayWriteSlot == replayOldestSlot)
            {
                replayOldestSlot = (replayOldestSlot + 130 + 1) % 130;
            }
        }
        if(replayRunning)
        {
            // The back key during a replay moves the read slot near the end so the replay stops
            // within a frame or two.
            if(isKeyPressed(0x100000))
            {
                // Points two entries behind the write slot, wrapping. Example: replayWriteSlot 1 gives
                // (1-2+130)%130 = 129.
                replayReadSlot = (replayWriteSlot - 1 - 1 + 130) % 130;
            }
            // The replay view takes the place of all other overlays.
            drawMenuScreen();
        }else
        if(scriptedScene)
        {
            drawPanel(0, -1, 0, 0, 204, 30);
            drawPanel(0, -1, 0, 174, 204, 30);
            drawMessage(true, -1, 80);
            if(scriptDialogOpen)
            {
                updateTransition();
            }
            // Sprite 7 cell 2 is drawn in the bottom-left corner during scripted scenes, as in
            // drawGameField.
            sprites[7].drawCell(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
        }else
        if(gameStage >= 0)
        {
            drawIntro();
        }else
        if(openingPanelShown)
        {
            drawResultPanel();
        }else
        if(activeSlot >= 0)
        {
            drawUnlockPopup();
        }
        // Once time or goals end the match, the end panel runs every frame; drawMatchIntro moves
        // on to the score table itself.
        if(checkTimerEnd() && !replayRunning)
        {
            drawMatchIntro();
            timerAlert = false;
        }
        if(isKeyPressed(0x200000))
        {
            // In training with a season flow running, the 0x200000 key opens the dialog that
            // leaves the match (gameMode 2); otherwise it opens the pause menu.
            if(gameStage >= 0 && canContinue)
            {
                screenState = 8;
                introPhase = 0;
                gameMode = 2;
                canAcceptInput = true;
                inMatchMenu = true;
            }else
            {
                setScreen(40, 0);
            }
        }else
        if(isKeyPressed(0x100000))
        {
            // The back key skips the scripted kickoff and starts play at once.
            if(scriptedScene)
            {
                resetGame();
                loadLevelData();
                initTower();
                units[0].state = 2;
                units[0].active = true;
                units[0].setAction(1, units[0].direction);
                matchBall.addFlags(1);
                matchBall.targetIndex = matchBall.ownerIndex = 0;
                clearKeyState();
                return;
            }
            // In training the back key moves to the next stage; after stage 10 it wraps to 0 and,
            // in a season or quick-match flow, opens the closing dialog (gameMode 3).
            if(gameStage >= 0 && !confirmed)
            {
                gameStage++;
                cancelled = false;
                if(gameStage > 10)
                {
                    if(canContinue || canSelect)
                    {
                        screenState = 8;
                        introPhase = 0;
                        gameMode = 3;
                        canAcceptInput = true;
                        inMatchMenu = true;
                    }
                    gameStage = 0;
                }
                if(gameStage != -1)
                {
                    restoreStage();
                }
            }
        }else
        if(isKeyPressed(0x2010) && scriptDialogOpen)
        {
            if(!continueAllowed)
            {
                dialogCounterA = defaultRow;
                dialogCounterC = dialogCounterD;
            }else
            {
                dialogCounterD = dialogCounterC = defaultRow = dialogCounterA = 0;
                scriptDialogOpen = false;
                continueAllowed = false;
                if(cursor.animId == 6)
                {
                    cursor.setAnimation(7, cursor.facing);
                }else
                if(cursor.animId == 7)
                {
                    cursor.setAnimation(2, cursor.facing);
                }
            }
            animStep = 0;
        }else
        if(gameStage == 10 && lastPressed && animStep >= 30)
        {
            restoreStage();
        }
    }



    /**
     * drawSlotList uses maxLives and cellSize as the first icon cell of pages 3 and 4, and maxCols
     * as the icon of entry 3.
     */
    public static int maxLives = 4;
    public static int maxCols = 10;
    public static int cellSize = 7;

    // Resources
    static byte[] mapBytes = null;

    /**
     * Width in pixels of the widest line of the last drawWrappedText call; callers size highlight
     * boxes and place icons with it.
     */
    static int fontWidth;
    public static boolean firstFrame2 = false;
    /**
     * Match time left in milliseconds; tickTimer lowers it while the match clock runs.
     */
    public static long timeLeftMs;
    /**
     * Index 0..7 into timeLimits; 0 to 3 are timed matches, 4 to 7 are played to a number of
     * goals.
     */
    public static int matchLimitOption;
    /**
     * updateLevelSelect copies entries 0 to 3 into timeLeftMs and entries 4 to 7 into
     * winningGoals. saveData[7] cycles through 0..7, so the index always stays inside this table.
     */
    public static final int timeLimits[] = {
            180000, 300000, 420000, 600000, 3, 5, 10, 15
	};
    /**
     * Goals that end a match when matchLimitOption is above 3.
     */
    public static int winningGoals = 5;

    /**
     * Line height per font index 0..2.
     */
    public static final int fontLineHeights[] = {
               14,
               11,
               11
            };

    /**
     * When false, drawWrappedText measures and sets fontWidth without drawing, so a caller can
     * size a box before drawing the text over it.
     */
    public static boolean drawEnabled = true;
    /**
     * Set by drawWrappedText when its last call had to wrap a line.
     */
    public static boolean hasSubOption = false;
    /**
     * Sound to restart when the match resumes; set by hideNotify.
     */
    public static int pendingReset = -1;
    public static int matchSetting;
    /**
     * Working copy of team stats: four rows of 13 bytes copied from saveData, or ten template rows
     * while drawLoadScreen builds them.
     */
    public static byte[][] teamStats;

    /**
     * Yes/no dialog (screenState 8). It is drawn either over the menu background or over the
     * frozen match, and gameMode decides what each answer does.
     */
    private static void updateTitle2() {
        int titleId;
        if (!inMatchMenu) {
            drawFrame(inMatchMenu);
            drawWrappedText(strings[136], 102, 87, 16);
            drawMessage(true, 73, 76);
        } else {
            // Keeps drawFrame from covering the frozen match while the dialog shows.
            canAcceptInput = false;
            drawPanel(0, -1, 0, 0, 204, 204);
            drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
            drawGameField(false);
            if (introPhase == 0) {
                drawPanel(13186304, -1, 0, 77, 204, 44);
                drawMessage(true, 73, 76);
            }
            if (gameMode == 0) {
                titleId = 135;
            } else if (gameMode == 1) {
                titleId = 136;
            } else if (gameMode == 3) {
                titleId = 221;
            } else {
                titleId = 137;
            }
            if (introPhase == 0) {
                drawWrappedText(strings[titleId], 102, 87, 16);
            }
        }
        if (introPhase != 0) {
            drawPanel(0, -1, 0, 92, 204, 32);
            drawWrappedText(strings[141], 102, 102, 17);
            // Post-increment: the frame that shows the wait text moves to 2, and the work runs on
            // the next frame, after the text has been shown.
            if (introPhase++ == 2) {
                if (gameMode == 0) {
                    initSprites2();
                    setScreen(24, 0);
                    // Five frames of ignored keys keep the confirm press from acting on the main
                    // menu.
                    inputBlockFrames = 5;
                } else if (gameMode == 2) {
                    inMatchMenu = false;
                    gameStage = -1;
                    // Leaving a season match restarts the season at stage 1 with new opponents.
                    saveData[20] = 1;
                    resetLevelData();
                    initSprites2();
                    setScreen(76, 0);
                }
            }
        }
        if (isKeyPressed(2105360)) {
            if (gameMode == 0) {
                introPhase = 1;
                canAcceptInput = true;
                drawPanel(0, -1, 0, 92, 204, 32);
                drawWrappedText(strings[141], 102, 102, 17);
            } else if (gameMode == 1) {
                // Ends the run loop, which destroys the MIDlet.
                running = false;
            } else if (gameMode == 2) {
                introPhase = 1;
                canAcceptInput = true;
            } else {
                screenState = 5;
                inMatchMenu = false;
            }
        } else if (isKeyPressed(1048576)) {
            if (!inMatchMenu) {
                setScreen(24, 0);
            } else if (gameMode == 2) {
                // Resuming the match restarts the sound that was playing before the pause.
                screenState = 5;
                inMatchMenu = false;
                firstFrame2 = true;
                if (pendingReset >= 0) {
                    queueKey(pendingReset);
                    pendingReset = -1;
                }
            } else if (gameMode == 3) {
                // Declining the training question closes training with the final dialog: confirmed
                // makes drawIntro play it.
                screenState = 5;
                inMatchMenu = false;
                buttons[1].setAnimation(0, buttons[1].facing);
                drawMode = 2;
                confirmed = true;
            } else {
                setScreen(40, 0);
                canAcceptInput = true;
            }
        }
    }

    /**
     * Season entry (screenState 15): row 0 continues the season or, when not started, shows the
     * tutorial prompt; row 1 asks before overwriting the teams; confirm with no teams starts new
     * ones.
     */
    private static void updateSettingsMenu() {
        drawFrame(false);
        drawMenuItems(0);
        if (isKeyPressed(2105360)) {
            if (menuCursorRow == 1 && saveData[17] != 0) {
                // saveData[17] is set once teams have been created; only then can row 1 be
                // reached.
                setScreen(49, 0);
            } else if (menuCursorRow == 0) {
                if (saveData[20] == 0) {
                    setScreen(79, 0);
                } else {
                    setScreen(76, 0);
                }
            } else {
                // Starting over wipes the save to defaults and saves it before the difficulty menu
                // opens.
                setScreen(51, 1);
                loadDefaults();
                loadRecords(true);
                copyStats(-1);
            }
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025) && saveData[17] != 0) {
            // Two rows: (row + 2 - 1) % 2 moves up with wrap.
            menuCursorRow = ((menuCursorRow + 2) - 1) % 2;
        }
        if (isKeyPressed(65538) && saveData[17] != 0) {
            menuCursorRow = (menuCursorRow + 1) % 2;
        }
    }

    /**
     * Overwrite prompt: confirm wipes the save and starts team creation at the difficulty menu,
     * back returns to the season entry.
     */
    private static void updatePromptScreen() {
        drawFrame(false);
        drawWrappedText(strings[102], 102, 91, -872414960);
        drawMessage(true, 73, 76);
        if (isKeyPressed(2105360)) {
            loadDefaults();
            loadRecords(true);
            copyStats(-1);
            setScreen(51, 1);
        } else if (isKeyPressed(1048576)) {
            setScreen(46, 0);
        }
    }

    /**
     * Season difficulty: three rows; confirm stores the row in saveData[18] and opens the name
     * editor.
     */
    private static void updateDifficultyMenu() {
        drawFrame(false);
        drawMessage(true, 74, 75);
        drawWrappedText(strings[203], 102, 50, 16);
        for (int i = 0; i < 3; i++) {
            int color = 0;
            if (menuCursorRow == i) {
                // Colour 513 is colour 1 with the 512 flag, the highlighted row.
                color = 513;
            }
            drawWrappedText(strings[55 + i], 50, 50 + (i + 1) * 20, color);
            if (menuCursorRow == i) {
                drawSprite(18, 0, frameCount, 35, 50 + (i + 1) * 20, 0, -1);
            }
        }
        if (isKeyPressed(2105360)) {
            saveData[18] = (byte) menuCursorRow;
            setScreen(52, 0);
            loadRecords(true);
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025)) {
            menuCursorRow = ((menuCursorRow + 3) - 1) % 3;
        }
        if (isKeyPressed(65538)) {
            menuCursorRow = (menuCursorRow + 1) % 3;
        }
    }

    public static int optionRow;

    /**
     * Options for a picked-teams match: row 0 the match limit, row 1 the difficulty, row 2 the
     * pitch. It loads the pitch thumbnails on its first frame and shows a lock when the pitch
     * variant is not yet earned.
     */
    private static void updateLevelSelect() {
        int msgY = 74;
        statusTextId = 82;
        drawFrame(false);
        if (sprites[23] == null) {
            drawLocalizedString(141);
            // Loading takes this frame; keys are cleared and blocked one frame so nothing acts on
            // a half-built screen.
            sprites[23] = new TileMap(readChunk(openResource(strings[32]), 0), 0);
            sprites[23].cacheTiles(0, 0, -1, -1, false);
            sprites[23].cacheTiles(1, 0, 0, -1, false);
            sprites[23].cacheTiles(2, 0, 0, -1, false);
            sprites[23].cacheTiles(3, 1, 1, -1, false);
            sprites[23].cacheTiles(4, 1, 1, -1, false);
            sprites[23].cacheTiles(5, 2, 2, -1, false);
            sprites[23].cacheTiles(6, 2, 2, -1, true);
            clearKeyState();
            inputBlockFrames = 1;
            return;
        }
        // optionRow is the cursor row. Row 0 edits saveData[7], row 1 edits saveData[0], and row 2
        // picks the level.
        if (optionRow == 2) {
            drawPanel(0, -1, 0, 130, 204, 68);
        } else {
            drawPanel(0, -1, 57, 131, 91, 43);
            drawSprite(18, 0, frameCount, 10, 50 + optionRow * 30, 0, -1);
            sprites[9].drawCell(graphics, 2, 172, 50 + optionRow * 30 + fontLineHeights[0] + 1, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[165], 25, 50, 0);
        drawWrappedText(strings[94], 25, 80, 0);
        // Flag 32 right-aligns at x 170; adding 1 uses the highlight colour on the active row.
        drawWrappedText(strings[58 + saveData[7]], 170, 50 + fontLineHeights[0] + 3, 32 + (optionRow == 0 ? 1 : 0));
        if (optionRow == 0) {
            sprites[9].drawCell(graphics, 1, 170 - fontWidth - 3, 50 + optionRow * 30 + fontLineHeights[0] + 1, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[55 + saveData[0]], 170, 80 + fontLineHeights[0] + 3, 32 + (optionRow == 1 ? 1 : 0));
        if (optionRow == 1) {
            sprites[9].drawCell(graphics, 1, 170 - fontWidth - 3, 50 + optionRow * 30 + fontLineHeights[0] + 1, 0, 0, 0, 0, -1);
        }
        // "|1" and "|0" are colour switches that drawWrappedText reads inline, so only the pitch
        // name is highlighted on row 2.
        String suffix = optionRow == 2 ? "|1" : "|0";
        drawWrappedText(strings[317] + suffix + strings[318 + saveSlotIndex], 102, 110, 16);
        sprites[23].drawCell(graphics, levelIndex2, 102, 134, 0, 0, 0, levelVariant == 0 ? 0 : levelIndex2 * 2 + levelVariant, -1);
        if (optionRow == 2) {
            sprites[9].drawCell(graphics, 1, 52, 145, 0, 0, 0, 0, -1);
            sprites[9].drawCell(graphics, 2, 152, 145, 0, 0, 0, 0, -1);
        }
        // Variant 1 depends on matches played (saveData[64]): locked with 0 played, on pitches 0
        // and 1 below 6, on pitch 0 below 11. With 7 played only pitch 0 is still locked.
        if (levelVariant == 1
                && saveData[64] < 11
                && (saveData[64] == 0 || saveData[64] < 6 && levelIndex2 < 2 || saveData[64] < 11 && levelIndex2 == 0)) {
            drawSprite(9, 3, 0L, 102, 134, 0, -1);
            drawWrappedText(strings[139], 102, 145, 18);
            // A locked choice hides the confirm label and blocks the start below.
            msgY = -1;
        }
        // Starts from any row with the 0x200000 key, or with fire when the pitch row is active.
        if (msgY != -1 && (isKeyPressed(2097152) || isKeyPressed(8208) && optionRow == 2)) {
            matchLimitOption = saveData[7];
            // The chosen option fills either the clock or the goal target, as drawLevelSelect2 and
            // startNewGame do.
            if (matchLimitOption <= 3) {
                timeLeftMs = timeLimits[matchLimitOption];
            } else {
                winningGoals = timeLimits[matchLimitOption];
            }
            setScreen(91, 0);
            matchSetting = saveData[0];
            loadRecords(true);
        } else if (isKeyPressed(8208)) {
            if (optionRow < 2) {
                optionRow++;
            }
        } else if (isKeyPressed(1048576)) {
            releaseSprite(23);
            screenState = 17;
            teamPickStep = 0;
            // homeTeamId counts down and wraps from 0 to 50. teamGridPage becomes 1 while
            // homeTeamId is 40 or more.
            homeTeamId = homeTeamId == 0 ? 50 : homeTeamId - 1;
            awayTeamId = awayTeamId == 0 ? 50 : awayTeamId - 1;
            teamGridPage = homeTeamId >= 40 ? 1 : 0;
        } else if (isKeyPressed(1025)) {
            optionRow = (optionRow + 3 - 1) % 3;
        } else if (isKeyPressed(65538)) {
            optionRow = (optionRow + 1) % 3;
        } else if (isKeyPressed(4100)) {
            if (optionRow == 2) {
                // Ten entries in Level.levelTable, with wrap in both directions.
                saveSlotIndex = (saveSlotIndex + 10 - 1) % 10;
                levelIndex2 = Level.levelTable[saveSlotIndex][0];
                levelVariant = Level.levelTable[saveSlotIndex][1];
            } else if (optionRow == 0) {
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            } else if (optionRow == 1) {
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (optionRow == 2) {
                saveSlotIndex = (saveSlotIndex + 1) % 10;
                levelIndex2 = Level.levelTable[saveSlotIndex][0];
                levelVariant = Level.levelTable[saveSlotIndex][1];
            } else if (optionRow == 0) {
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            } else if (optionRow == 1) {
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
            }
        }
        drawMessage(true, msgY, 75);
    }

    /**
     * Replaces strings 583 to 596, which hold property names, with the values of those properties;
     * a missing property leaves null.
     */
    private static void loadAppProperties() {
        hasExtraData = false;
        for (int i = 583; i <= 596; i++) {
            strings[i] = ((MIDlet) midlet).getAppProperty(strings[i]);
        }
    }

    /**
     * Despite its name, counts which link pages have content and returns true when any has;
     * assetsReady becomes true when more than one has.
     */
    private static boolean hasSavedGame() {
        int groups = 0;
        if (strings[587] != null && strings[587].compareTo("1") == 0) {
            hasExtraData = true;
        }
        // count the available entries on pages 3 and 4
        linkPage3Count = 0;
        linkPage4Count = 0;
        for (int k = 0; k <= 3; k++) {
            if (!isSlotEmpty(3, k)) {
                linkPage3Count++;
            }
            if (!isSlotEmpty(4, k)) {
                linkPage4Count++;
            }
        }
        if (linkPage3Count > 0) {
            groups++;
        }
        if (linkPage4Count > 0) {
            groups++;
        }

        // Pages 0 to 2 count unless marked "DEL"; a missing value still counts for them.
        int emptyPlayers = 0;
        for (int i = 0; i < 3; i++) {
            if (!isSlotEmpty(i, 0)) {
                emptyPlayers++;
            }
        }
        int missing = groups + emptyPlayers; // groups contributed 0, 1 or 2
        if (!isSlotEmpty(5, 0)) {
            missing++;
        }
        if (!isSlotEmpty(6, 0)) {
            missing++;
        }
        // Paging needs at least two pages with content.
        assetsReady = missing > 1;
        if (missing == 0) {
            return false;
        }
        return true;
    }

    private static void resetMenuState() {
        releaseSprite(30);
        linkMenuPage = 0;
        linkPageImage = null;
    }

    // maps a page and entry to its app-property string; short values other than "DEL" are discarded
    private static String getSlotText(int slot, int option) {
        if (slot == 3) {
            slot = 589 + option;
        } else if (slot == 4) {
            slot = 593 + option;
        } else if (slot < 3) {
            slot += 583;
        } else if (slot == 5) {
            slot = 588;
        } else if (slot == 6) {
            slot = 586;
        }
        // The nulling is stored back in strings, so a short value is treated as missing from then
        // on.
        if (strings[slot] != null && strings[slot].length() < 6 && strings[slot].compareTo("DEL") != 0) {
            strings[slot] = null;
        }
        return strings[slot];
    }

    // pages 3 to 5 count a missing value as empty, the others only "DEL"
    private static boolean isSlotEmpty(int slot, int option) {
        String text = getSlotText(slot, option);
        boolean deleted = false;
        if (text != null) {
            deleted = text.compareTo("DEL") == 0;
        }
        // Pages 3, 4 and 5 treat a missing value as empty; pages 0 to 2 and 6 are empty only when
        // marked "DEL".
        if (slot >= 3 && slot != 6) {
            if (text == null || deleted) {
                return true;
            }
            return false;
        }
        return deleted;
    }

    // slot has usable data only if the property exists and is neither "DEL" nor "no"
    private static boolean hasSlotData(int slot, int option) {
        String text;
        if ((text = getSlotText(slot, option)) == null || text.compareTo("DEL") == 0 || text.compareTo("no") == 0) {
            return false;
        }
        return true;
    }

    /**
     * Keys of the link pages: left and right change page when allowed, confirm asks once and opens
     * the link on the second press, up and down pick an entry on pages 3 and 4, back closes the
     * prompt or leaves.
     */
    private static void handleMenuInput() {
        if (isKeyPressed(4100) && assetsReady && !dirty) {
            linkPageStep = -1;
            moveMenuSelection(linkPageStep);
            return;
        }
        if (isKeyPressed(16392) && assetsReady && !dirty) {
            linkPageStep = 1;
            moveMenuSelection(linkPageStep);
            return;
        }
        if (isKeyPressed(2105360)) {
            boolean canConfirm;
            // Pages other than 3 and 4 have a single entry, 0.
            if (linkMenuPage < 3 || linkMenuPage == 5 || linkMenuPage == 6) {
                canConfirm = hasSlotData(linkMenuPage, 0);
            } else {
                canConfirm = hasSlotData(linkMenuPage, linkMenuEntry);
            }
            if (canConfirm) {
                if (dirty) {
                    selectSlot();
                } else {
                    dirty = true;
                }
            }
            clearKeyState();
            return;
        }
        if (isKeyPressed(1025) && (linkMenuPage == 3 || linkMenuPage == 4)) {
            moveSubSelection(-1);
            return;
        }
        if (isKeyPressed(65538) && (linkMenuPage == 3 || linkMenuPage == 4)) {
            moveSubSelection(1);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (!dirty) {
                resetMenuState();
                setScreen(24, 0);
                queueKey(0);
            } else {
                dirty = false;
            }
            clearKeyState();
        }
    }

    /**
     * Only sets the request; the run loop ends after this frame and hands pendingText to
     * platformRequest.
     */
    private static void selectSlot() {
        try {
            pendingText = getSlotText(linkMenuPage, linkMenuEntry);
            openLinkOnExit = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // direction: -1 moves left, 1 moves right; skips blocked slots
    private static void moveMenuSelection(int step) {
        // Steps one page at a time with wrap over 7 until a page with content is found.
        while (true) {
            linkMenuPage = (7 + linkMenuPage + step) % 7;
            linkPageImage = null;
            if (linkMenuPage >= 0 && linkMenuPage < 7 && (
                    linkMenuPage >= 3 || !isSlotEmpty(linkMenuPage, 0)
            )) {
                if (linkMenuPage != 3 || linkPage3Count != 0) {
                    if (linkMenuPage != 4 || linkPage4Count != 0) {
                        if (linkMenuPage != 5 || !isSlotEmpty(linkMenuPage, 0)) {
                            if (linkMenuPage != 6 || !isSlotEmpty(linkMenuPage, 0)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        linkPageStep = 0;
        // Entering page 3 or 4 starts from -1 so moveSubSelection lands on the first non-empty
        // entry.
        if (linkMenuPage == 3 || linkMenuPage == 4) {
            linkMenuEntry = -1;
            moveSubSelection(1);
        }
    }

    // direction: -1 moves up, 1 moves down; skips empty sub-slots
    private static void moveSubSelection(int step) {
        // (4 + entry + step) % 4 wraps both ways; from -1 with step 1 it gives 0.
        do {
            linkMenuEntry = (4 + linkMenuEntry + step) % 4;
        } while (linkMenuEntry < 0 || linkMenuEntry > 3 || isSlotEmpty(linkMenuPage, linkMenuEntry));
    }

    /**
     * Fills the screen with 18 bands of 11 pixels, colours 0 to 8 and then 8 back to 0, for
     * example band 10 uses colour 17 - 10 = 7.
     */
    private static void drawGradientBackground2() {
        setClipRect(graphics, 0, 0, 204, 204);
        int[] colors;
        if (linkMenuPage == 5) {
            colors = gradientColorsA;
        } else {
            colors = gradientColorsB;
        }
        int y = 0;
        for (int value = 0; value < 18; value++) {
            graphics.setColor(colors[value < 9 ? value : 17 - value]);
            if (value < 17) {
                fillRectAt(0, y, 204, 11);
            } else {
                // The last band stretches to y 206 so the border area is covered too.
                fillRectAt(0, y, 204, 206 - y);
            }
            y += 11;
        }
    }

    /**
     * Link pages (screenState 31): draws the page picked by linkMenuPage, the paging arrows and
     * the prompt, then handles keys.
     */
    private static void drawMenuScreen2() {
        drawGradientBackground2();
        if (sprites[30] == null) {
            (sprites[30] = new TileMap(readChunk(openResource("/IGP.bin"), 0), 0)).cacheTiles(0, 0, -1, -1, true);
            clearKeyState();
        }
        if (dirty) {
            sprites[30].drawCell(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
            drawWrappedText(strings[136], 102, 102 - fontLineHeights[0], -1677721327);
            drawMessage(true, 73, 76);
        } else {
            if (linkMenuPage < 3) {
                // The frame on which the preview loads draws nothing more and drops its keys.
                if (drawPreviewImage()) {
                    clearKeyState();
                    return;
                }
            } else if (linkMenuPage == 3 || linkMenuPage == 4) {
                drawSlotList();
            } else if (linkMenuPage == 5) {
                sprites[30].drawCell(graphics, 3, 102, 0, 0, 0, 0, 0, -1);
                // With fontLineHeights[0] = 14 this is (204 - 28) >> 1 = 88.
                int textY = (204 - fontLineHeights[0] * 2) >> 1;
                drawWrappedText(strings[606], 102, textY, -2013265647);
                // The first call only measures, so fontWidth is known for the red box drawn behind
                // the text when it blinks.
                drawEnabled = false;
                drawWrappedText(strings[612], 102, 168, 8208);
                drawEnabled = true;
                if (hasSlotData(linkMenuPage, 0) && frameCount % 10L < 5L) {
                    drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 163, fontWidth + 10, 17);
                    drawWrappedText(strings[612], 102, 168, 8208);
                }
            } else if (linkMenuPage == 6) {
                if (hasExtraData) {
                    // Loading the picture takes a frame that shows the wait text.
                    if (linkPageImage == null) {
                        try {
                            drawLocalizedString(141);
                            linkPageImage = Image.createImage("/orange.png");
                            return;
                        }
                        catch (Exception ex) {
                        }

                    }
                    drawPanel(0, -1, 0, 0, 204, 204);
                    drawImageAt(linkPageImage, (204 - linkPageImage.getWidth()) / 2, (204 - linkPageImage.getHeight()) / 2);
                    drawEnabled = false;
                    drawWrappedText(strings[612], 102, 168, 8208);
                    drawEnabled = true;
                    if (hasSlotData(linkMenuPage, 0) && frameCount % 10L < 5L) {
                        drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 107, fontWidth + 10, 17);
                        drawWrappedText(strings[612], 102, 112, 8208);
                    }
                } else {
                    sprites[30].drawCell(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
                    drawWrappedText(strings[613], 102, sprites[30].getFrameHeight(2) + 8, 18);
                    // With fontLineHeights[0] = 14 this is (204 - 56) >> 1 = 74.
                    int textY = (204 - fontLineHeights[0] * 4) >> 1;
                    drawWrappedText(strings[607], 102, textY, -2013265647);
                    drawEnabled = false;
                    drawWrappedText(strings[612], 102, 168, 8208);
                    drawEnabled = true;
                    if (hasSlotData(linkMenuPage, 0) && frameCount % 10L < 5L) {
                        drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 163, fontWidth + 10, 17);
                        drawWrappedText(strings[612], 102, 168, 8208);
                    }
                }
            }
            // Arrows on both edges show only when paging is possible.
            if (assetsReady) {
                sprites[30].drawCell(graphics, 0, 0, 102, 0, 0, 0, 0, -1);
                sprites[30].drawCell(graphics, 1, 204, 102, 0, 0, 0, 0, -1);
            }
            boolean canConfirm;
            if (linkMenuPage < 3 || linkMenuPage == 5 || linkMenuPage == 6) {
                canConfirm = hasSlotData(linkMenuPage, 0);
            } else {
                canConfirm = hasSlotData(linkMenuPage, linkMenuEntry);
            }
            if (canConfirm) {
                // The confirm label shows only when the page has a link.
                drawMessage(true, 79, 75);
            } else {
                drawMessage(true, -1, 75);
            }
        }
        handleMenuInput();
    }

    /**
     * Draws the preview of pages 0 to 2 with its caption, loading the picture first; returns true
     * on the frame the picture was loaded so the caller stops drawing there.
     */
    private static boolean drawPreviewImage() {
        if (linkPageImage == null) {
            try {
                linkPageImage = Image.createImage("/s" + linkMenuPage + ".png");
                return true;
            }
            catch (Exception ex) {
            }

        }
        drawImageAt(linkPageImage, (204 - linkPageImage.getWidth()) / 2, 0);
        drawWrappedText(strings[597 + linkMenuPage], 102, 0 + linkPageImage.getHeight() + 4, -1140842224);
        if (hasSlotData(linkMenuPage, 0) && frameCount % 10L < 5L) {
            drawEnabled = false;
            drawWrappedText(strings[614], 102, 102, 8208);
            drawEnabled = true;
            // The box is 7 + fontLineHeights[2] + 10 = 28 pixels high around the blinking label.
            drawPanel(16711680, -1, 102 - (fontWidth >> 1) - 5, 90, fontWidth + 10, 7 + fontLineHeights[2] + 10);
            drawWrappedText(strings[614], 102, 95, 8208);
        }
        return false;
    }

    /**
     * Entries 0 to 2 of page 3 or 4, then entry 3, each with an icon, a label and a red frame
     * around the selected one, centred in the space under the title.
     */
    private static void drawSlotList() {
        int rowCount = linkPage3Count;
        int firstSprite = maxLives;
        int labelId = 600;
        int extraLabelId = 608;
        int titleId = 610;
        // Each row has room for two lines: 14 * 2 + 6 = 34 pixels with font 0.
        int rowHeight = fontLineHeights[0] * 2 + 6;
        if (linkMenuPage == 4) {
            rowCount = linkPage4Count;
            firstSprite = cellSize;
            labelId = 603;
            extraLabelId = 609;
            titleId = 611;
        }
        sprites[30].drawCell(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
        drawWrappedText(strings[titleId], 102, sprites[30].getFrameHeight(2) + 8 + 0, 18);
        // Centres the rows below the title: with a title 30 high and 3 rows, (204 + 30 + 5) / 2 -
        // 51 = 68.
        int rowY = (204 + sprites[30].getFrameHeight(2) + 5) / 2 - (rowCount * rowHeight >> 1) + 0;
        for (int i = 0; i < 3; i++) {
            int phase = 0;
            if (hasSlotData(linkMenuPage, i)) {
                sprites[30].drawCell(graphics, firstSprite + i, 38, rowY, 0, 0, 0, 0, -1);
                drawEnabled = false;
                // The first call measures with a 120-pixel limit; a label that fits on one line is
                // then moved down half a line to sit in the middle of its row.
                drawWrappedText(strings[labelId + i], 38, rowY + 0, 1 + (0x78 << 24) + 256);
                drawEnabled = true;
                if (!hasSubOption) {
                    phase = fontLineHeights[0] >> 1;
                }
                drawWrappedText(
                    strings[labelId + i],
                    38,
                    rowY + phase,
                    1 + (0x78 << 24) + 256);
                if (linkMenuEntry == i) {
                    drawPanel(-1, 16711680, 20, rowY - 3 - 0, 164, rowHeight - 0);
                }
                rowY += rowHeight;
            }
        }
        if (hasSlotData(linkMenuPage, 3)) {
            int phase = 0;
            sprites[30].drawCell(graphics, maxCols, 38, rowY, 0, 0, 0, 0, -1);
            drawEnabled = false;
            drawWrappedText(strings[extraLabelId], 38, rowY, 2 + (0x78 << 24) + 256);
            drawEnabled = true;
            if (!hasSubOption) {
                phase = fontLineHeights[0] >> 1;
            }
            drawWrappedText(strings[extraLabelId], 38, rowY + phase, 2 + (0x78 << 24) + 256);
            if (linkMenuEntry == 3) {
                drawPanel(-1, 16711680, 20, rowY - 3 - 0, 164, rowHeight - 0);
            }
        }
    }

    // sums the value read at offset 11 of the four team records
    private static int computeRecordTotal() {
        copyStats(-1);
        int total = 0;
        for (int team = 0; team < 4; team++) {
            total += readUnsignedShortBE(teamStats[team], 11);
        }
        return total;
    }


	public static int subPageIndex;
	static byte[] levelBytes = null;
	/**
	 * Page of the season hub: 0 the hub, 1 the next match, 2 the quit question.
	 */
	static int screenPage = 0;
	/**
	 * Match limit option by season progress: progress 0 gives option 0 and progress 2 gives option
	 * 4.
	 */
	static int[] difficultyMap = { 0, 1, 4, 5, 0 };
	/**
	 * Pairs of opponent ids for the first two season matches, chosen by saveData[73] * 2.
	 */
	static final byte[] levelPairs = { 
		6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 
		23, 5, 3, 2, 29, 30, 32, 33, 36, 38 };
	/**
	 * 0 while drawSaveOption shows the result, 1 for the message that follows.
	 */
	static int confirmStep = 0;
	/**
	 * True until loadAssets has drawn its first blank frame.
	 */
	public static boolean firstFrame = true;
	/**
	 * Frame counter of the splash sequence in drawSplashIntro.
	 */
	static int lastKeyEvent;
	/**
	 * Rows taken away from the logo as it collapses at the end of the splash.
	 */
	static int itemOffset;
	/**
	 * Frames of screen shake left; dispatchAction sets 10 when a goal is scored.
	 */
	public static int shakeFramesLeft;
	public static String ownTeamName;
	/**
	 * True when spare points were moved on the stats screen, so leaving asks to save.
	 */
	static boolean saveDirty;
	/**
	 * Team being edited, 0 to 3.
	 */
	public static int teamIndex;

	/**
	 * Season hub (screenState 6). It shows the map with the next opponent, the row of opponents of
	 * the current phase and the menu, and starts the next match in two confirm steps.
	 */
	private static void drawLevelSelect2() {
		if (sprites[24] == null) {
			sprites[24] = new TileMap(readChunk(openResource(strings[33]), 0), 0);
			sprites[24].cacheTiles(0, 0, -1, -1, true);
			// Stage 13 means the season was lost; the hub restarts it at stage 3, or at stage 1
			// when saveData[19] is not set, with new opponents.
			if (saveData[20] == 13) {
				saveData[20] = 3;
				if (saveData[19] == 0) {
					saveData[20] = 1;
				}
				saveData[71] = 0;
				saveData[72] = 0;
				resetLevelData();
			}
			// Loading takes this frame.
			return;
		}
		if (levelBytes == null) {
			// Record 74 holds a two-byte map point per opponent from offset 4.
			byte[] data = readChunk(openResource(strings[44]), 74);
			levelBytes = new byte[104];
			System.arraycopy(data, 0, levelBytes, 0, levelBytes.length);
		}
		int category = -1;
		int progress = 0;
		int stageCount = 0;
		if (screenPage != 2) {
			sprites[24].drawCell(graphics, 0, 102, 30, 0, 0, 0, 0, -1);
			drawPanel(0, -1, 0, 135, 204, 65);
			// Category 2 is the bonus challenge after stage 5 or 10 until its flag is set; 0
			// covers stages 1 and 2 and the group stages 3 to 7; 3 the finals 8 to 12.
			if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
				category = 2;
				drawWrappedText(strings[84], 102, 25, 16);
				stageCount = 5;
				if (saveData[20] == 5) {
					progress = saveData[20] - 3;
				} else {
					progress = saveData[20] - 8;
				}
			} else if (saveData[20] < 3) {
				category = 0;
				drawWrappedText(strings[191], 102, 25, 16);
				progress = saveData[20] - 1;
				stageCount = 2;
			} else if (saveData[20] < 8) {
				category = 0;
				drawWrappedText(strings[193], 102, 25, 16);
				progress = saveData[20] - 3;
				stageCount = 5;
			} else if (saveData[20] < 13) {
				category = 3;
				drawWrappedText(strings[194], 102, 25, 16);
				progress = saveData[20] - 8;
				stageCount = 5;
			}
			// saveData[66..70] hold 1-based entries written by resetLevelData. That is why awayTeamId
			// has 1 subtracted wherever it indexes strings or frames.
			awayTeamId = saveData[66 + progress];
			// In category 3 the player's side is shown as strings[saveData[73] + 277].
			String opponentName = category != 3 ? ownTeamName : strings[saveData[73] + 237 + 41 - 1];
			if (category != 2) {
				drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(opponentName).append(" |0").append(strings[179])
						.append(" |1").append(strings[237 + awayTeamId - 1]).toString(), 116, 300, -16776960);
			} else {
				drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 116, 300, -16776960);
			}
			int levelSlot = awayTeamId - 1;
			int mapPoint;
			// In the first two matches the pin marks saveData[73] + 40; later the opponent's own
			// map point; the value minus 40 indexes both the map animation and shortTable.
			if (saveData[20] < 3) {
				mapPoint = saveData[73] + 40;
			} else {
				mapPoint = readUnsignedShortBE(levelBytes, 4 + levelSlot * 2);
			}
			drawSprite(24, mapPoint - 40, frameCount, 102, 30, 0, -1);
			graphics.setColor(65280);
			// the marker label goes left of the pin for point 8, right of it otherwise
			if (mapPoint - 40 == 8) {
				drawLineAt(shortTable[(mapPoint - 40) * 2], shortTable[(mapPoint - 40) * 2 + 1], shortTable[(mapPoint - 40) * 2] - 10, shortTable[(mapPoint - 40) * 2 + 1] - 10);
				drawPanel(65280, -1, shortTable[(mapPoint - 40) * 2] - 24, shortTable[(mapPoint - 40) * 2 + 1] - 21, 15, 12);
				sprites[22].drawFrameCell(graphics, awayTeamId - 1, shortTable[(mapPoint - 40) * 2] - 23, shortTable[(mapPoint - 40) * 2 + 1] - 20, 0, 0, -1);
			} else {
				drawLineAt(shortTable[(mapPoint - 40) * 2], shortTable[(mapPoint - 40) * 2 + 1], shortTable[(mapPoint - 40) * 2] + 10, shortTable[(mapPoint - 40) * 2 + 1] - 10);
				drawPanel(65280, -1, shortTable[(mapPoint - 40) * 2] + 10, shortTable[(mapPoint - 40) * 2 + 1] - 21, 15, 12);
				sprites[22].drawFrameCell(graphics, awayTeamId - 1, shortTable[(mapPoint - 40) * 2] + 11, shortTable[(mapPoint - 40) * 2 + 1] - 20, 0, 0, -1);
			}
		} else {
			drawWrappedText(strings[135], 102, 87, 16);
			drawMessage(true, 79, 75);
		}
		// Page 0 draws one emblem per match of the phase, 30 pixels apart, with a separator
		// between them and a mark over the beaten ones.
		if (screenPage == 0) {
			int x = 30;
			for (int stage = 0; stage < stageCount; stage++) {
				sprites[22].drawFrameCell(graphics, saveData[66 + stage] - 1, x, 140, 0, 0, -1);
				if (stage < stageCount - 1) {
					sprites[22].drawFrameCell(graphics, 60, x + 18, 142, 0, 0, -1);
				}
				if (stage < progress) {
					sprites[22].drawFrameCell(graphics, 61, x, 140, 0, 0, -1);
				}
				x += 30;
			}
			drawMenuItems(0);
			int total;
			// The spare-point total blinks next to the menu when it is above 0.
			if ((total = computeRecordTotal()) > 0 && frameCount % 8L < 4L) {
				drawWrappedText(new StringBuffer().append("(").append(total).append(")").toString(), 25 + fontWidth + 5, 178, 8192);
			}
			drawMessage(true, 79, 75);
		} else if (screenPage == 1) {
			if (category == 2) {
				drawWrappedText(strings[140], 102, 140, 16);
			} else {
				int titleIndex = -1;
				if (saveData[20] < 3) {
					titleIndex = 191;
				}
				if (saveData[20] < 8 && saveData[20] >= 3) {
					titleIndex = 197 + saveData[20] - 3;
				} else if (saveData[20] >= 8) {
					titleIndex = 197 + saveData[20] - 8;
				}
				if (titleIndex > 0) {
					if (titleIndex == 191) {
						drawWrappedText(new StringBuffer().append(strings[titleIndex]).append(" ").append(progress + 1).toString(), 102, 140, 16);
					} else {
						drawWrappedText(strings[titleIndex], 102, 140, 16);
					}
				}
				drawWrappedText(strings[180], 30, 160, 8192);
				drawWrappedText(strings[181], 30, 175, 8192);
				// Timed options show the time label, the others the goals label.
				if (matchLimitOption <= 3) {
					drawWrappedText(strings[182], 174, 160, 8224);
				} else {
					drawWrappedText(strings[183], 174, 160, 8224);
				}
				drawWrappedText(strings[58 + matchLimitOption], 174, 175, 8224);
			}
			drawMessage(true, 79, -1);
		}
		// The back key toggles between the hub and the quit question.
		if (isKeyPressed(1048576)) {
			if (screenPage == 0) {
				screenPage = 2;
				clearKeyState();
				return;
			}
			if (screenPage == 2) {
				screenPage = 0;
				return;
			}
		} else {
			if (isKeyPressed(2105360)) {
				if (screenPage == 2) {
					setScreen(24, 0);
					releaseSprite(24);
					clearKeyState();
					return;
				}
				// Row 1 opens the stats screen with the team switcher row active.
				if (menuCursorRow == 1) {
					setScreen(67, 0);
					copyStats(-1);
					teamIndex = 0;
					optionRow = 5;
					saveDirty = false;
					return;
				}
				// The first confirm shows page 1 and sets the limit of the match from the
				// progress; the second confirm starts it.
				if (screenPage == 0) {
					screenPage = 1;
					matchLimitOption = difficultyMap[progress];
					// the first four entries are times in milliseconds, the rest are counts
					if (matchLimitOption <= 3) {
						timeLeftMs = timeLimits[matchLimitOption];
						return;
					}
					winningGoals = timeLimits[matchLimitOption];
					return;
				}
				// The bonus challenge plays as mode 16 from the cell stored in saveData[65].
				if (category == 2) {
					mode = 16;
					awayTeamId = saveData[66];
					levelIndex2 = 0;
					levelVariant = 0;
					gameStage = -1;
					startCell = saveData[65];
				} else if (category == 0 || category == 3) {
					mode = 4;
					// Pitch and variant are random; a locked variant 1 is redrawn as 0 or 2 with
					// the same rule as updateLevelSelect.
					levelIndex2 = Actor.randomRange(0, 3);
					levelVariant = Actor.randomRange(0, 3);
					if (levelVariant == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelIndex2 < 2 || saveData[64] < 11 && levelIndex2 == 0)) {
						levelVariant = Actor.randomRange(0, 2) * 2;
					}
					winningGoals = timeLimits[matchLimitOption];
					gameStage = -1;
				}
				if (category != -1) {
					// Before the finals the player's side is the own team (0); in the finals it is
					// team saveData[73] + 41.
					homeTeamId = saveData[20] < 8 ? 0 : saveData[73] + 41;
					lastSlot = saveData[18];
					setScreen(91, 0);
					canContinue = true;
				}
				releaseSprite(24);
				return;
			}
			if (isKeyPressed(1025) && screenPage == 0) {
				menuCursorRow = (menuCursorRow + 2 - 1) % 2;
				return;
			}
			if (isKeyPressed(65538) && screenPage == 0) {
				menuCursorRow = (menuCursorRow + 1) % 2;
			}
		}
	}

	/**
	 * Picks the opponents of the stage just reached and saves: two fixed ones at stage 1, five
	 * random ones at stage 3 and at stage 8.
	 */
	private static void resetLevelData() {
		if (saveData[20] == 1) {
			// Opponent ids in saveData are one more than the levelPairs values, since id 0 means
			// the own team.
			saveData[66] = (byte) (levelPairs[saveData[73] * 2] + 1);
			saveData[67] = (byte) (levelPairs[saveData[73] * 2 + 1] + 1);
		} else if (saveData[20] == 3) {
			for (int slot = 0; slot <= 4; slot++) {
				// Slot k is drawn from a band of eight ids, highest band first, so the opponents
				// get stronger through the phase.
				saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.randomRange(0, 8) + 1);
			}
		} else if (saveData[20] == 8) {
			for (int slot = 0; slot <= 4; slot++) {
				byte pick;
				// draw again until the pick differs from the player's own entry
				while ((pick = (byte) Actor.randomRange((4 - slot) * 2, (4 - slot) * 2 + 2)) == saveData[73]) {}
				saveData[66 + slot] = (byte) (pick + 40 + 1);
			}
		}
		loadRecords(true);
	}

	/**
	 * Season result message after a match in stages 3, 8 or 13 (screenState 20): confirm once to
	 * read on, again to go back to the hub with the next opponents.
	 */
	private static void drawSaveOption() {
		if (saveData[20] == 13) {
			if (matchResult == resultHomeWin) {
				if (confirmStep == 0) {
					drawWrappedText(strings[185], 102, 110, 16);
					drawWrappedText(strings[186], 102, 60, 16);
				} else {
					drawWrappedText(new StringBuffer().append(strings[188]).append(" ").append(strings[190]).toString(), 102, 60, -1040187120);
				}
			} else if (confirmStep == 0) {
				drawWrappedText(strings[187], 102, 60, 16);
			} else {
				drawWrappedText(new StringBuffer().append(strings[189]).append(" ").append(strings[190]).toString(), 102, 60, -1040187120);
			}
		} else if (saveData[20] == 8) {
			if (confirmStep == 0) {
				if (matchResult == resultHomeWin) {
					drawWrappedText(strings[185], 102, 110, 16);
				}
				drawWrappedText(strings[186], 102, 60, 16);
			} else {
				drawFormattedString(196, 102, 60, -1040187120);
			}
		} else if (saveData[20] == 3) {
			if (confirmStep == 0) {
				drawWrappedText(strings[186], 102, 60, 16);
			} else {
				drawWrappedText(strings[195], 102, 60, -1040187120);
			}
		}
		drawMessage(true, 74, -1);
		if (isKeyPressed(2105360)) {
			if (confirmStep == 1) {
				// After a lost season the next one starts at stage 3, or at 1 when saveData[19] is
				// not set.
				if (saveData[20] == 13) {
					saveData[20] = 3;
					if (saveData[19] == 0) {
						saveData[20] = 1;
					}
					saveData[71] = 0;
					saveData[72] = 0;
				}
				resetLevelData();
				setScreen(76, 0);
				return;
			}
			confirmStep = 1;
		}
	}

	/**
	 * Tutorial prompt (screenState 21): back skips it into the quick match or the season, confirm
	 * starts training.
	 */
	private static void updateTitle() {
		drawFrame(false);
		drawLocalizedString(124);
		drawMessage(false, -1, -1);
		if (isKeyPressed(1048576)) {
			if (canSelect) {
				// startNewGame(true) gives the first quick match fixed settings.
				startNewGame(true);
				return;
			}
			if (canContinue) {
				saveData[20] = 1;
				resetLevelData();
				setScreen(76, 0);
				return;
			}
		} else if (isKeyPressed(2105360)) {
			resetMatch();
			if (canSelect) {
				// Marks the tutorial as seen, so the next quick match does not ask again.
				saveData[5] = 1;
				loadRecords(true);
			}
		}
	}

	/**
	 * Frees the sheet's data before dropping the slot; a null slot is left as it is.
	 */
	private static void releaseSprite(int i) {
		if (sprites[i] != null) {
			sprites[i].clear();
		}
		sprites[i] = null;
	}

	/**
	 * Draws the pitch objects in depth order, the effect of a special, the carrier's special
	 * prompt, the HUD, the overlay animation and the shake bars. With active false everything is
	 * drawn frozen and the HUD is left out.
	 */
	private static void drawGameField(boolean active) {
		// The pitch area is y 19 to 204; the top bar holds the score.
		setClipRect(graphics, 0, 19, 204, 185);
		if (Level.effectPending) {
			if (units[currentLevel].pendingState == 1) {
				drawSprite(7, 2, frameCount, Actor.toScreenX(units[currentLevel].x), Actor.toScreenY(units[currentLevel].y), 0, -1);
			} else if (units[currentLevel].pendingState == 3) {
				drawSprite(7, 3, frameCount, Actor.toScreenX(units[currentLevel].x), Actor.toScreenY(units[currentLevel].y), 0, -1);
			}
			Level.effectPending = false;
		}
		// drawOrder is sorted before painting, and later entries overlap earlier ones. Entries 0-7
		// are units, 8-11 are dialogSide, and 12 is the ball.
		sortIndicesByScore();
		for (int slot = 0; slot < drawOrder.length; slot++) {
			if (drawOrder[slot] < 8) {
				// Units and the ball stop animating while freezeFrames is set.
				units[drawOrder[slot]].draw(graphics, active && Level.freezeFrames == 0);
			} else if (drawOrder[slot] < 12) {
				dialogSide[drawOrder[slot] - 8].draw(graphics, active);
			} else {
				matchBall.draw(graphics, active && Level.freezeFrames == 0);
			}
		}
		if (active) {
			// Shows the special prompt when the home bar is full and the ball is held by a field
			// unit in state 2 at speed 1, the same test selectOption uses.
			if (countdowns[0] >= 100 && !Level.gameOver && !replayRunning && matchBall.ownerIndex >= 0 && matchBall.ownerIndex <= 7
					&& units[matchBall.ownerIndex].state == 2 && units[matchBall.ownerIndex].unitType != 20
					&& units[matchBall.ownerIndex].unitType != 21 && matchBall.speed == 1) {
				drawSprite(7, 31, frameCount, 204, 204, 0, -1);
			}
			if (mode != 16) {
				renderStatusBar();
			} else if (mode == 16 && endSlot <= 1) {
				drawHud();
			}
			if (overlayAnimId >= 0) {
				if (gameStage >= 0 && overlayAnimId >= 1 && overlayAnimId <= 24 && overlayAnimId % 3 != 0) {
					// In training, ids 1 to 24 that are not a multiple of 3 become the next
					// multiple of 3, for example 4 becomes 6.
					overlayAnimId = (overlayAnimId / 3 + 1) * 3;
				}
				// During a special, ids 1, 2 and 13 to 21 are not shown.
				if (controlMode >= 0 && (overlayAnimId == 1 || overlayAnimId == 2 || overlayAnimId >= 13 && overlayAnimId <= 21)) {
					overlayAnimId = -1;
				} else {
					buttons[0].setAnimation(overlayAnimId, 0);
					if (!buttons[0].animEnded) {
						// Centres the overlay on the view: pixel position plus cell size, shifted
						// into 8.8 after the sum.
						buttons[0].x = cameraX + 102 + sprites[10].getCellWidth(buttons[0].animId, buttons[0].frameIndex) << 8;
						buttons[0].y = cameraY + 102 + sprites[10].getCellHeight(buttons[0].animId, buttons[0].frameIndex) << 8;
						buttons[0].draw(graphics, true);
					} else {
						// When the animation ended it is cleared so it plays only once.
						overlayAnimId = -1;
						buttons[0].animEnded = false;
					}
				}
			}
			sprites[7].drawCell(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
		}
		if (scriptedScene) {
			cursor.draw(graphics, active);
		}
		if (shakeFramesLeft >= 0) {
			// During a shake black bars cover the strip on the side the view moved away from.
			drawPanel(0, -1, offsetX < 0 ? 0 : 204 - offsetX, 0, offsetX < 0 ? -offsetX : offsetX, 204);
			drawPanel(0, -1, 0, offsetY < 0 ? 0 : 204 - offsetY, 204, offsetY < 0 ? -offsetY : offsetY);
		}
	}

	/**
	 * HUD of mode 16: the band area at the bottom with its shaded edge lines, the band itself
	 * while it runs and the gauge at the top.
	 */
	private static void drawHud() {
		drawPanel(5904640, -1, 0, 160, 204, 29);
		graphics.setColor(993109);
		drawLineAt(0, 160, 204, 160);
		drawLineAt(0, 188, 204, 188);
		graphics.setColor(7834029);
		drawLineAt(0, 161, 204, 161);
		drawLineAt(0, 187, 204, 187);
		graphics.setColor(4149626);
		drawLineAt(0, 162, 204, 162);
		drawLineAt(0, 186, 204, 186);
		graphics.setColor(2505577);
		drawLineAt(0, 163, 204, 163);
		drawLineAt(0, 185, 204, 185);
		graphics.setColor(1388125);
		drawLineAt(0, 164, 204, 164);
		drawLineAt(0, 184, 204, 184);
		// Sprite 7 animation 21 is drawn at y 262, below the 204 screen, before and after the
		// notes.
		drawSprite(7, 21, frameCount, 102, 262, 0, -1);
		if (updateRound()) {
			if (hoverSlot >= 0) {
				drawSprite(7, 22, hoverSlot, 102, 262, 0, -1);
				hoverSlot++;
				if (hoverSlot >= sprites[7].getCellCount(22)) {
					hoverSlot = -1;
				}
			}
			for (int item = firstItem; item < blinkItems.length; item++) {
				if (blinkItems[item][2] == 1) {
					if (blinkItems[item][0] >= 0) {
						graphics.setColor(13395524);
						// Boxes behind notes whose third field is 1.
						drawRoundedBox(blinkItems[item][1] + 9, 168, blinkSpeed * 8, 17, 11, 11);
						graphics.setColor(16685414);
						drawRoundedBox(blinkItems[item][1] + 12, 171, blinkSpeed * 8 - 6, 11, 11, 11);
					} else if (keyHoldFrames > 0 && keyHoldFrames <= 6) {
						setClipRect(graphics, 48, 160, 100, 60);
						graphics.setColor(frameCount % 2L == 1L ? 13395524 : 16685414);
						drawRoundedBox(44, 168, blinkSpeed * 8 + blinkItems[item][1] + 9 - 44, 17, 11, 11);
						graphics.setColor(frameCount % 2L == 0L ? 13395524 : 16685414);
						drawRoundedBox(47, 171, blinkSpeed * 8 - 6 + blinkItems[item][1] + 12 - 47, 11, 11, 11);
						setClipRect(graphics, 0, 0, 204, 204);
					}
				}
				if (blinkItems[item][0] >= 0) {
					drawSprite(7, blinkItems[item][0], frameCount, blinkItems[item][1], 165, 0, -1);
				}
			}
			drawSprite(7, 21, frameCount, 102, 262, 0, -1);
		} else if (flashFrames > 0) {
			if (flashFrames % 2 == 0) {
				drawPanel(colorMask, -1, 0, 160, 204, 29);
				graphics.setColor(993109);
				drawLineAt(0, 160, 204, 160);
				drawLineAt(0, 188, 204, 188);
				graphics.setColor(7834029);
				drawLineAt(0, 161, 204, 161);
				drawLineAt(0, 187, 204, 187);
				graphics.setColor(4149626);
				drawLineAt(0, 162, 204, 162);
				drawLineAt(0, 186, 204, 186);
				graphics.setColor(2505577);
				drawLineAt(0, 163, 204, 163);
				drawLineAt(0, 185, 204, 185);
				graphics.setColor(1388125);
				drawLineAt(0, 164, 204, 164);
				drawLineAt(0, 184, 204, 184);
			}
			flashFrames--;
		}
		// while the bar is still moving, every other frame uses the highlighted colours
		int colorShift = gaugeValue != gaugeTarget && frameCount % 2L == 0L ? 5 : 0;
		// The bar moves toward gaugeTarget by a fifth of the gap each frame and snaps once the gap
		// is under 5. Going from 0 toward 100 it shows 20, 36, 48 and so on.
		if (gaugeTarget - gaugeValue > -5 && gaugeTarget - gaugeValue < 5) {
			gaugeValue = gaugeTarget;
		} else {
			gaugeValue += (gaugeTarget - gaugeValue) / 5;
		}
		drawPanel(0, 16777215, 50, 14, 103, 7);
		drawPanel(ColorPalettes.offsetTable[4 + colorShift], -1, 52, 15, 100, 5);
		// The filled width is split into three colour bands and the last band takes the remainder.
		// With gaugeValue 50 the bands are 16, 16 and 18 pixels wide, starting at x 52, 68
		// and 84. The bar is 100 pixels wide, so gaugeValue must stay within 0..100.
		int filledPart = gaugeValue / 3 * 100 / 100;
		for (int part = 0; part < 3; part++) {
			if (part == 2) {
				drawPanel(ColorPalettes.paletteD[part + colorShift], -1, 52 + part * filledPart, 15, gaugeValue * 100 / 100 - 2 * filledPart, 5);
			} else {
				drawPanel(ColorPalettes.paletteD[part + colorShift], -1, 52 + part * filledPart, 15, filledPart, 5);
			}
		}
		int emptyPart = (100 - gaugeValue) / 3 * 100 / 100;
		for (int part = 0; part < 3; part++) {
			if (part == 2) {
				drawPanel(ColorPalettes.offsetTable[part + colorShift], -1, 52 + gaugeValue * 100 / 100 + part * emptyPart, 15, (100 - gaugeValue) * 100 / 100 - 2 * emptyPart, 5);
			} else {
				drawPanel(ColorPalettes.offsetTable[part + colorShift], -1, 52 + gaugeValue * 100 / 100 + part * emptyPart, 15, emptyPart, 5);
			}
		}
		// The marker sits at the end of the filled part.
		drawSprite(7, 25, frameCount, 52 + gaugeValue * 100 / 100, 17, 0, -1);
	}

	/**
	 * First screen (screenState 0). Its first frame only clears the screen so something is shown
	 * before the slow loads of the second frame; screenState 1 follows even when a load fails.
	 */
	private static void loadAssets() {
		if (firstFrame) {
			firstFrame = false;
			drawPanel(0, -1, 0, 0, 204, 204);
			return;
		}
		try {
			// Reads the save and writes it back at once, which creates the default record on a
			// first start.
			loadRecords(false);
			loadRecords(true);
			loadResources();
			fontImage = Image.createImage(strings[45]);
			bgImage = Image.createImage(strings[46]);
		} catch (Exception e) {
			return;
		} finally {
			screenState = 1;
		}
	}

	/**
	 * Loads the menu resources in steps during the splash, one step per call: step 1 the fonts and
	 * first sounds, step 2 the menu sprites, the menu records and the splash picture. Errors leave
	 * the step to be tried again.
	 */
	private static void loadStage() {
		try {
			if (introPhase != 0) {
				if (introPhase == 1) {
					// Slots 8, 18 and 20 hold the three fonts used by drawWrappedText.
					sprites = new TileMap[31];
					sprites[8] = new TileMap(readChunk(openResource(strings[18]), 0), 0);
					sprites[8].loadFrames(strings[18], 3);
					sprites[18] = new TileMap(readChunk(openResource(strings[28]), 0), 0);
					sprites[18].loadFrames(strings[28], 1);
					sprites[20] = new TileMap(readChunk(openResource(strings[30]), 0), 0);
					sprites[20].loadFrames(strings[30], 2);
					MusicPlayer.preloadSounds(3);
					MusicPlayer.preloadSounds(13);
				} else if (introPhase == 2) {
					initSprites2();
					loadRecords();
					dialogImage = Image.createImage("/splash.png");
				}
			}
			introPhase++;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Sound question (screenState 2): confirm turns sound on, back turns it off, and both go to
	 * screen 29 with frameCount reset.
	 */
	private static void updateGameOver() {
		drawPanel(0, -1, 0, 0, 204, 204);
		drawLocalizedString(133);
		drawMessage(true, 73, 76);
		if (isKeyPressed(2105360)) {
			screenState = 29;
			frameCount = 0L;
			saveData[1] = 1;
			queueKey(0);
		} else if (isKeyPressed(1048576)) {
			screenState = 29;
			saveData[1] = 0;
			frameCount = 0L;
		}
		collectGarbage();
	}

	/**
	 * Splash sequence by frame: 0 to 15 a flickering logo with random scratches, 16 to 19 black,
	 * 20 to 39 the second picture while loadStage runs, 40 to 51 a wave that grows and folds the
	 * picture away, 52 frees both images and moves to the sound question.
	 */
	private static void drawSplashIntro() {
		int left = 208 - bgImage.getWidth() >> 1;
		int top = 208 - bgImage.getHeight() >> 1;
		drawPanel(0, -1, 0, 0, 204, 204);
		if (lastKeyEvent < 16) {
			// flickering logo with random scratch lines
			if (random.nextInt() % 20 == 0) {
				return;
			}
			int glitch = random.nextInt() % 3 == 0 ? 1 : 0;
			int jitterX = random.nextInt() % 2 * glitch;
			int jitterY = random.nextInt() % 2 * glitch;
			// Only every other row of the logo is drawn, each through a one-pixel clip.
			for (int row = 0; row < bgImage.getHeight(); row += 2) {
				setClipRect(graphics, left + jitterX, top + row + jitterY, 140, 1);
				drawImageAt(bgImage, left + jitterX, top + jitterY);
			}
			// Zero to two scratch lines per frame, each 12 pixels at most per segment.
			int lineCount = (random.nextInt() & 0xff) % 3;
			for (int line = 0; line < lineCount; line++) {
				graphics.setColor(5526098);
				int startX = (random.nextInt() & 0xff) % 204;
				int startY = (random.nextInt() & 0xff) % 204;
				int dx1 = random.nextInt() % 12;
				int dy1 = random.nextInt() % 12;
				int dx2 = random.nextInt() % 12;
				int dy2 = random.nextInt() % 12;
				setClipRect(graphics, 0, 0, 204, 204);
				drawLineAt(startX, startY, startX + dx1, startY + dy1);
				if (glitch == 1) {
					drawLineAt(startX + dx1, startY + dy1, startX + dx1 + dx2, startY + dy1 + dy2);
				}
			}
		} else if (lastKeyEvent >= 20) {
			if (lastKeyEvent < 40) {
				drawImageAt(fontImage, left, top);
				if (introPhase < 3) {
					loadStage();
				}
			} else if (lastKeyEvent < 48) {
				// wave distortion growing line by line
				int shift = 0;
				// lastKey is used here as the direction of a zigzag that keeps each row's shift
				// between -9 and 9.
				lastKey = -1;
				for (int row = 0; row < fontImage.getHeight(); row++) {
					setClipRect(graphics, left + shift * (lastKeyEvent - 40) / 5, top + row, 140, 1);
					drawImageAt(fontImage, left + shift * (lastKeyEvent - 40) / 5, top);
					if ((shift += lastKey) <= -9) {
						lastKey = 1;
					}
					if (shift >= 9) {
						lastKey = -1;
					}
				}
			} else if (lastKeyEvent < 52) {
				int shift = 0;
				lastKey = -1;
				for (int row = 0; row < fontImage.getHeight(); row++) {
					if ((shift += lastKey) <= -9) {
						lastKey = 1;
					}
					if (shift >= 9) {
						lastKey = -1;
					}
					// Rows outside itemOffset .. 36 - itemOffset are skipped, and each skipped row
					// raises itemOffset by 3, so the picture folds toward its middle.
					if (row >= itemOffset && row <= 36 - itemOffset) {
						setClipRect(graphics, left + shift * (lastKeyEvent - 48) * 20, top + row, 140, 1);
						drawImageAt(fontImage, left + shift * (lastKeyEvent - 48) * 20, top);
					} else {
						itemOffset += 3;
					}
				}
			} else if (lastKeyEvent == 52) {
				fontImage = null;
				bgImage = null;
				introPhase = 0;
				screenState = 2;
			}
		}
		lastKeyEvent++;
	}




    /**
     * Information panel of the loading screen, only outside training: match settings for quick
     * matches, else a hint line.
     */
    private static void drawTitle() {
        if (gameStage != -1) {
            return;
        }
        drawSprite(19, 5, frameCount, 0, 102, 0, -1);
        if (GameScreen.mode == 32) {
            drawWrappedText(strings[165], 75, 40, 8192);
            drawLocalizedString(180);
            drawLocalizedString(181);
            if (GameScreen.matchLimitOption <= 3) {
                drawLocalizedString(182);
            } else {
                drawLocalizedStringAt(183, 182);
            }
            drawLocalizedStringAt(58 + GameScreen.matchLimitOption, 58);
            drawWrappedText(strings[94], 75, 90, 8192);
            drawLocalizedStringAt(55 + saveData[0], 55);
            return;
        }
        if (GameScreen.mode <= 4) {
            drawPanel(0, -1, 0, 25, 204, fontLineHeights[0] + 7);
            drawWrappedText(strings[217], 102, 30, 16);
            // Shows the hint string chosen by readKey in processStage.
            drawWrappedText(new StringBuffer().append(". ").append(strings[itemCount]).toString(), 85, 60, 1845504256);
            return;
        }
        if (GameScreen.mode == 16) {
            drawPanel(0, -1, 0, 25, 204, fontLineHeights[0] + 7);
            drawWrappedText(strings[217], 102, 30, 16);
            drawWrappedText(strings[184], 85, 60, 1845504256);
        }
    }

    /**
     * Loading screen of a match (screenState 4). Each frame does one step and draws a progress
     * bar; after 16 steps it waits for fire and starts the match (screenState 5, or 10 in mode
     * 16).
     */
    private static void processStage() {
        if (introPhase == 0) {
            // Two different hint strings are picked for this loading screen.
            itemCount = readKey(-1);
            laneIndex = readKey(itemCount);
            releaseSprite(9);
            releaseSprite(22);
            releaseSprite(23);
            sprites[19] = new TileMap(readChunk(openResource(strings[29]), 0), 0);
            sprites[19].cacheTiles(0, 0, -1, -1, true);
            sprites[8].pageRemaps[2] = null;
        }
        drawPanel(16502133, -1, 0, 0, 204, 204);
        drawTitle();
        drawPanel(0, -1, 0, 175, 204, 24);
        if (introPhase < 16) {
            drawLocalizedString(141);
            drawPanel(-1, 16777215, 11, 189, 182, 5);
            // After a resume during loading the bar keeps the length it had reached until the
            // steps catch up with it.
            if (frameSkip != -1) {
                drawPanel(16744192, -1, 13, 190, frameSkip * 12, 3);
                drawSprite(18, 0, frameCount, 13 + frameSkip * 12 - 6, 185, 0, -1);
                if (frameSkip <= introPhase) {
                    frameSkip = -1;
                }
            } else {
                drawPanel(16744192, -1, 13, 190, introPhase * 12, 3);
                drawSprite(18, 0, frameCount, 13 + introPhase * 12 - 6, 185, 0, -1);
            }
        }
        collectGarbage();
        if (introPhase != 0) {
            if (introPhase == 1) {
                collectGarbage();
                // The view starts at y 19 and is 185 high, or starts at 0 and is 204 high in mode
                // 16. The tile buffer has one row more than needed: 185 gives 12 rows and a buffer
                // 208 high.
                panelX = 19;
                panelY = 185;
                panelRows = (short) ((panelY + 16 - 1) / 16);
                if (GameScreen.mode == 16) {
                    panelX = 0;
                    panelY = 204;
                    panelRows = (short) ((panelY + 16 - 1) / 16);
                }
                screenHeightTiles = (panelRows + 1) * 16;
                // 224 pixels are 14 tiles, enough for the 204-pixel view plus a column to scroll
                // into.
                buffer = Image.createImage(224, screenHeightTiles);
                bufferGraphics = buffer.getGraphics();
            } else if (introPhase == 2) {
                try {
                    collectGarbage();
                    // Reads the back tile sheet of the pitch, with the length taken from
                    // levelPoints.
                    DataInputStream stream = openResource(strings[levelPoints[levelIndex2 * 2 * 2]]);
                    byte[] data = new byte[levelPoints[levelIndex2 * 2 * 2 + 1]];
                    stream.readFully(data, 0, data.length);
                    closeQuietly(stream);
                    imageBack = unpackImage(data, levelVariant);
                    backImageColumns = imageBack.getWidth() / 16;
                } catch (Exception ex) {
                }
            } else if (introPhase == 3) {
                try {
                    collectGarbage();
                    DataInputStream stream = openResource(strings[levelPoints[(levelIndex2 * 2 + 1) * 2]]);
                    byte[] data = new byte[levelPoints[(levelIndex2 * 2 + 1) * 2 + 1]];
                    stream.readFully(data, 0, data.length);
                    closeQuietly(stream);
                    imageFront = unpackImage(data, levelVariant);
                    frontImageColumns = imageFront.getWidth() / 16;
                    lastBackRow = -1;
                    lastBackColumn = -1;
                    lastFrontRow = -1;
                    lastFrontColumn = -1;
                } catch (Exception ex) {
                }
            } else if (introPhase == 4) {
                collectGarbage();
                buttons = new Actor[9];
                buttons[0] = new Actor(10, 0);
                // The map record starts with columns and rows as two shorts; the cells follow at
                // two bytes each.
                byte[] data = readChunk(openResource(strings[40 + levelIndex2]), 0);
                int spare = 0;
                mapColumns = readUnsignedShortBE(data, 0);
                mapRows = readUnsignedShortBE(data, 2);
                resourceData = new byte[mapColumns * mapRows * 2];
                System.arraycopy(data, 4, resourceData, 0, resourceData.length);
            } else if (introPhase == 5) {
                collectGarbage();
                sprites[1] = new TileMap(readChunk(openResource(strings[7]), 0), 3);
            } else if (introPhase == 6) {
                collectGarbage();
                // Sprite 1 is worked on as 4 rows of 55 cells: one for the shared images and one
                // per team colouring.
                sprites[1].rows = 4;
                sprites[1].columns = 55;
                sprites[1].cacheTiles(0, 0, -2, -1, false);
                sprites[2] = new TileMap(readChunk(openResource(strings[39]), 0), 0);
                sprites[2].cacheTiles(0, 0, 14, -1, false);
                sprites[1].copyCache(2, 4, 18, 0);
            } else if (introPhase == 7) {
                collectGarbage();
                sprites[1].applyRemap(1, readChunk(openResource(strings[7]), 1), false);
                sprites[1].applyRemap(2, readChunk(openResource(strings[7]), 2), false);
                sprites[1].applyRemap(3, readChunk(openResource(strings[7]), 3), false);
                // Picks one of the variants of sprite 0 at random.
                choice = Actor.randomRange(-1, 1);
                sprites[0] = new TileMap(readChunk(openResource(strings[6]), 0), 1);
                if (choice == -1) {
                    sprites[0].cacheTiles(0, 0, 7, -1, false);
                } else {
                    sprites[0].cacheTiles(0, 8, 15, -1, false);
                    sprites[0].applyRemap(1, readChunk(openResource(strings[6]), choice + 1), true);
                }
                sprites[0].cacheTiles(0, 16, -1, -1, true);
                sprites[1].copyCache(0, sprites[1].columns - 4, sprites[1].columns - 1, 0);
                sprites[1].cacheTiles(1, 0, -2, 0, false);
                sprites[1].cacheTiles(2, 0, -2, 0, false);
                sprites[1].cacheTiles(3, 0, -2, 0, false);
            } else if (introPhase == 8) {
                collectGarbage();
                // Steps 8 to 11 colour the kits of the first team, then the second.
                drawChoice(homeTeamId, true);
            } else if (introPhase == 9) {
                collectGarbage();
                drawSecondChoice(true);
            } else if (introPhase == 10) {
                collectGarbage();
                drawChoice(awayTeamId, false);
            } else if (introPhase == 11) {
                collectGarbage();
                drawSecondChoice(false);
            } else if (introPhase == 12) {
                collectGarbage();
                sprites[7] = new TileMap(readChunk(openResource(strings[17]), 0), 0);
                sprites[7].loadFrames(strings[17], 1);
                buttons[1] = new Actor(19, 0);
            } else if (introPhase == 13) {
                collectGarbage();
                sprites[10] = new TileMap(readChunk(openResource(strings[20]), 0), 0);
                sprites[10].loadFrames(strings[20], 1);
                if (GameScreen.mode != 16) {
                    sprites[17] = new TileMap(readChunk(openResource(strings[27]), 0), 0);
                    sprites[17].loadFrames(strings[27], 1);
                }
                sprites[22] = new TileMap(readChunk(openResource(strings[31]), 0), 0);
                // The own team (id 0) uses the emblem stored in saveData[74].
                int frame = homeTeamId == 0 ? (int) saveData[74] : homeTeamId - 1;
                sprites[22].cacheTiles(0, frame, frame, -1, false);
                int frame2 = awayTeamId == 0 ? (int) saveData[74] : awayTeamId - 1;
                sprites[22].cacheTiles(0, frame2, frame2, -1, true);
                collectGarbage();
            } else if (introPhase == 14) {
                collectGarbage();
                // Units are created before resetGame so it can reset their shared state.
                units = new Level[8];
                for (int slot = 0; slot < 8; slot++) {
                    units[slot] = new Level(1, 0);
                }
                resetGame();
            } else if (introPhase == 15) {
                collectGarbage();
                loadLevelData();
            } else if (introPhase == 16) {
                collectGarbage();
                initTower();
                if (GameScreen.mode == 16) {
                    loadLevelState();
                } else if (gameStage == -1) {
                    // A quick match starts straight away; other matches outside training begin
                    // with a scripted kickoff from loadLevel.
                    if (GameScreen.mode == 32) {
                        // In mode 32, unit 0 is started directly and the ball is stopped instead
                        // of loading a level.
                        units[0].state = 2;
                        units[0].active = true;
                        units[0].setAction(1, units[0].direction);
                        matchBall.addFlags(1);
                        Tank p2 = matchBall;
                        matchBall.targetIndex = 0;
                        p2.ownerIndex = 0;
                    } else {
                        loadLevel();
                    }
                } else if (gameStage == 0) {
                    restoreStage();
                }
                collectGarbage();
                canAcceptInput = true;
                clearKeyState();
                // Steps 17 to 19 clear the keys again so a press made during loading cannot skip
                // the prompt.
                introPhase++;
            } else if (introPhase < 19) {
                introPhase++;
                clearKeyState();
            }
        }
        collectGarbage();
        if (introPhase < 16) {
            introPhase++;
            return;
        }
        if (frameCount % 6L < 3L) {
            drawWrappedText(strings[161], 102, 180, 16);
        }
        // Fire at step 19 starts the match.
        if (introPhase == 19 && isKeyPressed(8208)) {
            if (GameScreen.mode == 16) {
                screenState = 10;
                return;
            }
            screenState = 5;
        }
    }

    /**
     * Chooses the player of the match from unitMatchStats and passes the row to
     * Tank.selectUnitName. The winning side is ranked; in a draw the keepers (rows 3 and 7) decide
     * a goalless match, and a scoring draw ranks rows 0 to 6.
     */
    private static void pickWinner() {
        int start = 0;
        int end = 3;
        if (matchResult == resultAwayWin) {
            start = 4;
            end = 7;
        } else if (matchResult == resultDraw) {
            if (GameScreen.sideGoals[0] == 0) {
                // In a goalless draw with no keeper count, all field rows 0 to 6 are ranked;
                // otherwise the keeper with more wins at once.
                if (unitMatchStats[3][0] <= 0 && unitMatchStats[7][0] <= 0) {
                    end = 7;
                } else {
                    start = unitMatchStats[3][0] >= unitMatchStats[7][0] ? 3 : 7;
                    end = 0;
                }
            } else {
                // In a scoring draw the first keeper row is cleared so it cannot win.
                unitMatchStats[3][0] = 0;
                end = 7;
            }
        }
        bestUnitIndex = start;
        // The loop end is exclusive, so the default range ranks rows 0..2 and resultAwayWin ranks
        // rows 4..6. When end is 0 the loop never runs and start wins outright. Column 0 is
        // compared first, then 1, 2 and 3, and only a strictly larger value replaces the leader,
        // so full ties keep the lower row.
        for (int j = start + 1; j < end; j++) {
            if (unitMatchStats[j][0] > unitMatchStats[bestUnitIndex][0]) {
                bestUnitIndex = j;
            } else if (unitMatchStats[j][0] == unitMatchStats[bestUnitIndex][0]) {
                if (unitMatchStats[j][1] > unitMatchStats[bestUnitIndex][1]) {
                    bestUnitIndex = j;
                } else if (unitMatchStats[j][1] == unitMatchStats[bestUnitIndex][1]) {
                    if (unitMatchStats[j][2] > unitMatchStats[bestUnitIndex][2]) {
                        bestUnitIndex = j;
                    } else if (unitMatchStats[j][2] == unitMatchStats[bestUnitIndex][2] && unitMatchStats[j][3] > unitMatchStats[bestUnitIndex][3]) {
                        bestUnitIndex = j;
                    }
                }
            }
        }
        Tank.selectUnitName(bestUnitIndex);
    }

    /**
     * Player-of-the-match screen (screenState 22): team name with emblem, player name, trophy
     * animation and the player's counters; confirm goes on to the unlock screen, the main menu or
     * the season.
     */
    private static void drawResultScreen() {
        statusTextId = 176;
        drawFrame(false);
        // The first call only measures the name so the emblem can be placed left of it.
        drawEnabled = false;
        // Rows 0..3 belong to the first pick (homeTeamId) and rows 4..7 to the second (awayTeamId).
        if (bestUnitIndex < 4) {
            drawWrappedText(homeTeamId == 0 ? GameScreen.ownTeamName : strings[237 + homeTeamId - 1], 92, 52, 8192);
            drawEnabled = true;
            drawWrappedText(homeTeamId == 0 ? GameScreen.ownTeamName : strings[237 + homeTeamId - 1], 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 4 + 13, 52, 8192);
            drawPanel(0, -1, 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 2, 50, 13, 10);
            sprites[22].drawFrameCell(graphics, homeTeamId == 0 ? (int) saveData[74] : homeTeamId - 1, 102 - (GameScreen.fontWidth + 4 + 13) / 2, 48, 0, 0, -1);
        } else {
            drawWrappedText(awayTeamId == 0 ? GameScreen.ownTeamName : strings[237 + awayTeamId - 1], 92, 52, 8192);
            drawEnabled = true;
            drawWrappedText(awayTeamId == 0 ? GameScreen.ownTeamName : strings[237 + awayTeamId - 1], 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 4 + 13, 52, 8192);
            drawPanel(0, -1, 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 2, 50, 13, 10);
            sprites[22].drawFrameCell(graphics, awayTeamId == 0 ? (int) saveData[74] : awayTeamId - 1, 102 - (GameScreen.fontWidth + 4 + 13) / 2, 48, 0, 0, -1);
        }
        drawWrappedText(unitNameId < 4 ? GameScreen.teamNames[unitNameId] : strings[unitNameId], 102, 68, 16);
        drawSprite(9, 2, animTick, 102, 88, 0, -1);
        // A keeper (row 3 or 7) shows a single counter with its own label.
        if (bestUnitIndex % 4 == 3) {
            drawWrappedText(strings[177], 25, 108, 8192);
        } else {
            drawWrappedText(strings[167], 25, 108, 8192);
        }
        drawWrappedText(new StringBuffer().append("").append(unitMatchStats[bestUnitIndex][0]).toString(), 179, 108, 8225);
        if (bestUnitIndex % 4 != 3) {
            drawWrappedText(strings[168], 25, 128, 8192);
            drawWrappedText(new StringBuffer().append("").append(unitMatchStats[bestUnitIndex][1]).toString(), 179, 128, 8225);
            drawWrappedText(strings[171], 25, 148, 8192);
            drawWrappedText(new StringBuffer().append("").append(unitMatchStats[bestUnitIndex][2]).toString(), 179, 148, 8225);
            drawWrappedText(strings[170], 25, 168, 8192);
            drawWrappedText(new StringBuffer().append("").append(unitMatchStats[bestUnitIndex][3]).toString(), 179, 168, 8225);
        }
        if (isKeyPressed(2105360)) {
            // After the 1st, 6th and 11th match played the unlock screen comes first.
            if ((saveData[64] == 1) || (saveData[64] == 6) || (saveData[64] == 11)) {
                screenState = 32;
            } else if ((GameScreen.mode & 33) != 0) {
                setScreen(24, 0);
            } else if (GameScreen.mode == 4) {
                if ((saveData[20] != 3) && (saveData[20] != 8) && (saveData[20] != 13)) {
                    setScreen(76, 0);
                } else {
                    screenState = 20;
                    confirmStep = 0;
                }
            }
            clearKeyState();
        }
        // The trophy animation stops on its last frame.
        if (animTick < sprites[9].getCellCount(2) - 1) {
            animTick += 1L;
        }
        drawMessage(true, 74, -1);
    }

    /**
     * Shows the pitch variant just unlocked: after 1 match variant 1 of pitch 2, after 6 of pitch
     * 1, after 11 of pitch 0, the same thresholds as the lock in updateLevelSelect.
     */
    private static void drawSelectScreen() {
        int variant = saveData[64] == 1 ? 2 : saveData[64] == 6 ? 1 : 0;
        statusTextId = GameScreen.mode == 32 ? 81 : GameScreen.mode == 1 ? 82 : 83;
        drawFrame(false);
        if (sprites[23] == null) {
            drawLocalizedString(141);
            sprites[23] = new TileMap(readChunk(openResource(strings[32]), 0), 0);
            // Loading takes this frame; keys are blocked one frame.
            sprites[23].cacheTiles(variant * 2 + 1, variant, variant, -1, true);
            clearKeyState();
            inputBlockFrames = 1;
            return;
        }
        drawFormattedString(615, 102, 60, -1040187120);
        drawPanel(0, -1, 57, 131, 91, 43);
        sprites[23].drawCell(graphics, variant, 102, 134, 0, 0, 0, variant * 2 + 1, -1);
        if (isKeyPressed(2105360)) {
            if ((GameScreen.mode & 33) != 0) {
                setScreen(24, 0);
            } else if (GameScreen.mode == 4) {
                if ((saveData[20] != 3) && (saveData[20] != 8) && (saveData[20] != 13)) {
                    setScreen(76, 0);
                } else {
                    screenState = 20;
                    confirmStep = 0;
                }
            }
            releaseSprite(23);
            clearKeyState();
        }
        drawMessage(true, 74, -1);
    }

    /**
     * Match statistics (screenState 9): nine rows with the first team's value left and the second
     * team's right, the higher one highlighted.
     */
    private static void drawScoreTable() {
        statusTextId = 166;
        drawFrame(false);
        drawWrappedText(strings[329], 10, 30, 8192);
        drawWrappedText(strings[178], 194, 30, 8224);
        int spare = 0;
        // Row 8 is a share in percent, so the second value is 100 minus the first.
        curveData[17] = (short) (100 - curveData[8]);
        for (int row = 0; row < 9; row++) {
            drawWrappedText(strings[167 + row], 102, 48 + row * 15, 8208);
            int leftHigher = 0;
            if (curveData[0 + row] > curveData[9 + row]) {
                leftHigher = 1;
            }
            drawWrappedText(new StringBuffer().append("").append(curveData[0 + row]).toString(), 10, 48 + row * 15, 8192 + leftHigher);
            int rightHigher = 0;
            if (curveData[9 + row] > curveData[0 + row]) {
                rightHigher = 1;
            }
            drawWrappedText(new StringBuffer().append("").append(curveData[9 + row]).toString(), 194, 48 + row * 15, 8224 + rightHigher);
        }
        if (isKeyPressed(2105360)) {
            screenState = 22;
            animTick = 0L;
            inputBlockFrames = 1;
        }
        drawMessage(true, 74, -1);
    }

    /**
     * Team grid picker (screenState 17). The first team is picked, then the second; confirm on the
     * second goes to the options screen with both ids turned 1-based.
     */
    private static void drawMenu() {
        if (mapBytes == null) {
            byte[] data = readChunk(openResource(strings[44]), 73);
            mapBytes = new byte[412];
            System.arraycopy(data, 0, mapBytes, 0, mapBytes.length);
        }
        int cursor = teamPickStep == 0 ? homeTeamId : awayTeamId;
        // Cell 50, the own team, exists only once teams have been created.
        int cellCount = saveData[17] == 0 ? 50 : 51;
        statusTextId = 82;
        drawFrame(false);
        drawPanel(0, -1, 15, 33, 109, 30);
        if (teamPickStep == 1) {
            drawPanel(0, -1, 90, 81, 109, 30);
        }
        if (teamPickStep == 0) {
            drawPanel(16502133, -1, 10, 28, 109, 30);
        } else {
            drawPanel(6048337, -1, 10, 28, 109, 30);
            drawPanel(16502133, -1, 85, 76, 109, 30);
        }
        for (int row = 0; row < 4; row++) {
            drawPanel(0, -1, 79, 32 + row * 6, 30, 4);
            // Four bars from mapBytes at 4 + team * 8 + row * 2, 30 pixels for a value of 30.
            drawPanel(16748544, -1, 79, 32 + row * 6, readUnsignedShortBE(mapBytes, 4 + homeTeamId * 8 + 2 * row) * 30 / 30, 4);
            if (teamPickStep == 1) {
                drawPanel(0, -1, 96, 80 + row * 6, 30, 4);
                drawPanel(16748544, -1, 96, 80 + row * 6, readUnsignedShortBE(mapBytes, 4 + awayTeamId * 8 + 2 * row) * 30 / 30, 4);
            }
        }
        drawWrappedText("A", 116, 30, 8224);
        drawWrappedText("D", 116, 36, 8224);
        drawWrappedText("S", 116, 42, 8224);
        drawWrappedText("C", 116, 48, 8224);
        if (teamPickStep == 1) {
            drawWrappedText("A", 89, 78, 8192);
            drawWrappedText("D", 89, 84, 8192);
            drawWrappedText("S", 89, 90, 8192);
            drawWrappedText("C", 89, 96, 8192);
        }
        // Cell 50 shows the own team's name and stored emblem.
        int selected = homeTeamId == 50 ? (int) saveData[74] : homeTeamId;
        drawPanel(0, -1, 17, 35, 13, 10);
        sprites[22].drawFrameCell(graphics, selected, 15, 33, 0, 0, -1);
        drawWrappedText(homeTeamId == 50 ? GameScreen.ownTeamName : strings[237 + selected], 15, 48, 8192);
        if (teamPickStep == 1) {
            drawWrappedText(strings[179], 102, 64, 16);
            int otherSlot = awayTeamId == 50 ? (int) saveData[74] : awayTeamId;
            drawPanel(0, -1, 178, 83, 13, 10);
            sprites[22].drawFrameCell(graphics, otherSlot, 176, 81, 0, 0, -1);
            drawWrappedText(awayTeamId == 50 ? GameScreen.ownTeamName : strings[237 + otherSlot], 189, 96, 8224);
        }
        drawPanel(5183488, -1, 0, 114, 204, 74);
        sprites[22].drawCell(graphics, teamGridPage, 102, 118, 0, 0, 0, 0, -1);
        sprites[9].drawCell(graphics, 3, 187, 117, 0, 0, 0, 0, -1);
        sprites[9].drawCell(graphics, 4, 187, 174, 0, 0, 0, 0, -1);
        if (saveData[17] != 0 && teamGridPage == 1) {
            sprites[22].drawFrameCell(graphics, saveData[74], 71, 132, 0, 0, -1);
        }
        // Cells 0..39 fill five rows of eight on page 0. Cells 40..50 fill two rows on page 1,
        // which teamGridPage tracks. Example: cell 43 sits at x 36 + 3 * 17 = 87, y 118.
        if (cursor >= 40) {
            drawWrappedText(strings[103], 3, 100, 0);
            drawPanel(-1, frameCount % 10L < 5L ? 65280 : 16777215, 36 + (cursor - 40) % 8 * 17, 118 + (cursor - 40) / 8 * 14, 14, 10);
        } else {
            drawWrappedText(strings[192], 3, 100, 0);
            drawPanel(-1, frameCount % 10L < 5L ? 65280 : 16777215, 36 + cursor % 8 * 17, 118 + cursor / 8 * 14, 14, 10);
        }
        if (isKeyPressed(2097152) || isKeyPressed(8208)) {
            if (teamPickStep == 0) {
                teamPickStep = 1;
                // The second pick starts on the cell after the first, wrapping to 0.
                awayTeamId = homeTeamId >= cellCount - 1 ? 0 : homeTeamId + 1;
                teamGridPage = awayTeamId >= 40 ? 1 : 0;
                drawMessage(true, 74, 75);
                return;
            }
            // Ids become 1-based with the own team as 0: cell 12 becomes id 13, whose name is
            // strings[249].
            homeTeamId = homeTeamId == 50 ? 0 : homeTeamId + 1;
            awayTeamId = awayTeamId == 50 ? 0 : awayTeamId + 1;
            screenState = 14;
            // The bar data is dropped when leaving; drawMenu loads it again on return.
            mapBytes = null;
            statusTextId = 82;
            drawFrame(false);
            drawLocalizedString(141);
            return;
        } else if (isKeyPressed(1048576)) {
            if (teamPickStep == 1) {
                teamPickStep = 0;
                teamGridPage = homeTeamId >= 40 ? 1 : 0;
                return;
            }
            setScreen(24, 0);
            releaseSprite(23);
            mapBytes = null;
            return;
        } else if (isKeyPressed(1025)) {
            // Up, down, left and right are each tested in the same frame on the local cursor,
            // which is written back to homeTeamId or awayTeamId at the end.
            int previous = cursor;
            // Up moves a row back; from the top row it jumps to the bottom row of page 1.
            if (cursor >= 8) {
                if ((cursor -= 8) < 40 && previous >= 40) {
                    teamGridPage--;
                }
            } else {
                if (saveData[17] != 0) {
                    cursor = cursor > 2 ? 50 : 48 + cursor;
                } else {
                    cursor = cursor > 1 ? 49 : 48 + cursor;
                }
                teamGridPage = 1;
            }
        }
        if (isKeyPressed(65538)) {
            int previous = cursor;
            // Down moves a row forward, capped at the last cell; from the bottom row of page 1 it
            // returns to the top row.
            if (cursor < 48) {
                if (cursor < 48) {
                    cursor += 8;
                }
                if (cursor >= cellCount) {
                    cursor = cellCount - 1;
                }
                if (cursor >= 40 && previous < 40) {
                    teamGridPage++;
                }
            } else {
                cursor -= 48;
                teamGridPage = 0;
            }
        }
        // Left wraps within the row; on cell 48 it goes to the last cell.
        if (isKeyPressed(4100)) {
            if (cursor % 8 == 0) {
                if (cursor == 48) {
                    cursor = cellCount - 1;
                } else {
                    cursor = cursor + 8 - 1;
                }
            } else {
                cursor--;
            }
        }
        // Right wraps within the row; on the last cell it goes to cell 48.
        if (isKeyPressed(16392)) {
            if (cursor % 8 == 7) {
                cursor = cursor + 1 - 8;
            } else if (cursor == cellCount - 1) {
                cursor = 48;
            } else {
                cursor++;
            }
        }
        // The moved cursor is stored in whichever team is being picked.
        if (teamPickStep == 0) {
            homeTeamId = cursor;
        } else {
            awayTeamId = cursor;
        }
        drawMessage(true, 74, 75);
    }

    public static int frameTime;
    /**
     * Frame of the trophy animation on the player-of-the-match screen.
     */
    static long animTick;
    /**
     * Variant of sprite 0 picked while loading, from -1 upward.
     */
    static int choice;
    public static int pressCount = 0;

    static int laneIndex;
    /**
     * Row of unitMatchStats chosen by pickWinner.
     */
    static int bestUnitIndex;
    /**
     * Four counters per unit; column 0 counts the times the unit was given the ball by action
     * 0x40.
     */
    static short[][] unitMatchStats = new short[8][4];
    /**
     * Goals of the first and second team.
     */
    public static short[] sideGoals;
    /**
     * Name id of the player of the match: below 4 an index into teamNames, otherwise a string
     * index.
     */
    static int unitNameId;

    /**
     * Used as the top y of the view and panelY as its height, by drawScrolledMap and updateCamera.
     */
    public static short panelX = 19;
    public static short panelY = 185;
    static short panelRows = (short) ((panelY + 16 - 1) / 16);

    /**
     * Back and front tile sheets of the pitch, 16-pixel tiles in rows of backImageColumns or
     * frontImageColumns.
     */
    public static Image imageBack;
    public static Image imageFront;
    public static int backImageColumns;
    public static int frontImageColumns;
    /**
     * First and last map column and row held in the tile buffer, so only newly visible ones are
     * drawn.
     */
    static int lastBackColumn;
    static int lastFrontColumn;
    static int lastBackRow;
    static int lastFrontRow;
    static int screenHeightTiles = (panelRows + 1) * 16;
    /**
     * Wrapping tile cache, 224 pixels wide and screenHeightTiles high; drawScrolledMap copies the
     * view out of it.
     */
    static Image buffer;

    public static Graphics bufferGraphics;

    /**
     * Loading progress saved by showNotify; -1 once the steps have caught up.
     */
    public static int frameSkip = 0;
    /**
     * Names of the four teams; entry 0 also stands for the own team's players.
     */
    public static String[] teamNames = new String[4];

    // Picks a random value in 225..232, skipping 226, 230 and the excluded one
    private static int readKey(int excluded) {
        int spare = 0;
        int key;
        while ((key = Actor.randomRange(225, 232)) == 226 || key == 230 || key == excluded) {
        }
        return key;
    }



    public static int state;
    public static int prevState;
    static int tick;
    static Image bufferImage;
    static Image backgroundImage;
    static Image overlayImage;
    static int scrollX;
    static int selectedLevel;
    static byte[] savedStats;
    // two shirt colours per kit
    static final int[][] kitColors = {{-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080},
            {-6780110, -9352929}, {-14188455, -15708876}};
    // eight-colour skin ramps
    static final int[][] skinColors = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
            {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    /**
     * Set by drawNoiseTransition and drawUnlockPopup.
     */
    public static boolean fullRepaint = false;
    /**
     * True while the match clock may run; tickTimer holds the clock while it is false.
     */
    public static boolean menuClosed;
    public static boolean drawing;

    /**
     * Team stats screen (screenState 13): four stat rows, a row that spreads the spare points and,
     * in a running season, a row to switch team. Left and right move points between a stat and the
     * spare pool, never below the saved minimum or above 100.
     */
    private static void updateTeamStatsScreen() {
        drawFrame(false);
        // Outside creation the team-switch row 5 is reachable.
        int rowCount = saveData[20] == 0 ? 5 : 6;
        int points = readUnsignedShortBE(teamStats[teamIndex], 11);
        drawPanel(0, -1, 0, 125, 204, 16);
        if (optionRow == 4) {
            drawSprite(18, 0, frameCount, 3, 127, 0, -1);
        }
        drawWrappedText(strings[120], 194, 127, 32 + (optionRow == 4 ? frameCount % 6L < 3L ? 0 : 1 : 0));
        if (optionRow == 5) {
            drawPanel(0, -1, 0, 40, 204, 17);
            sprites[9].drawCell(graphics, 1, 40, 41, 0, 0, 0, 0, -1);
            sprites[9].drawCell(graphics, 2, 164, 41, 0, 0, 0, 0, -1);
        }
        drawWrappedText(teamNames[teamIndex], 102, 42, 16);
        drawPanel(0, -1, 0, 72, 204, 43);
        drawMessage(true, 74, 75);
        drawWrappedText(new StringBuffer().append(strings[121]).append(" ").append(points).toString(), 102, 150, 16);
        if (saveData[20] == 0) {
            if (teamIndex == 0) {
                drawStatusText(new StringBuffer().append(strings[236]).append(" 3/3").toString());
            } else {
                drawStatusText(new StringBuffer().append(strings[208]).append("-").append(teamIndex).append("   3/3").toString());
            }
        } else {
            drawStatusText(strings[123]);
        }
        for (int row = 0; row < 4; row++) {
            if (optionRow == row) {
                drawPanel(10062471, -1, 0, 75 + row * 10 - 1 + 0, 204, 9);
                drawSprite(18, 0, frameCount, 3, 75 + row * 10 - 2, 0, -1);
            }
            drawWrappedText(strings[stageTextIds[teamIndex][row]], 80, 75 + row * 10 + 0, 8224);
            drawWrappedText(new StringBuffer().append("").append(teamStats[teamIndex][stageLayouts[teamIndex][row]]).append("%").toString(), 165, 75 + row * 10 + 0,
                    8224);
            drawPanel(6776679, -1, 90, 75 + row * 10 + 1, 50, 5);
            drawPanel(13303627, -1, 90, 75 + row * 10 + 1, teamStats[teamIndex][stageLayouts[teamIndex][row]] * 50 / 100, 5);
            // Three bars per row: the background, the current value and the saved minimum.
            drawPanel(3003136, -1, 90, 75 + row * 10 + 1, saveData[82 + teamIndex * 13 + stageLayouts[teamIndex][row]] * 50 / 100, 5);
        }
        if (optionRow < 5) {
            drawPanel(0, -1, 0, 166, 204, 15);
            drawScrollingText(strings[optionRow == 4 ? 216 : 210 + stageTextIds[teamIndex][optionRow] - 114], 170, 220, -16768768);
        }
        if (isKeyPressed(8208) && optionRow == 4) {
            saveTeamStats();
            return;
        }
        // During creation the 0x200000 key moves on: team 0 saves five stats as a snapshot for the
        // template screen, teams 1 and 2 go to the next team's name, team 3 ends creation.
        if (isKeyPressed(2097152)) {
            if (saveData[20] == 0) {
                if (teamIndex == 0) {
                    copyStats(0);
                    savedStats = new byte[5];
                    savedStats[0] = teamStats[0][3];
                    savedStats[1] = teamStats[0][5];
                    savedStats[2] = teamStats[0][6];
                    savedStats[3] = teamStats[0][7];
                    savedStats[4] = teamStats[0][12];
                    loadRecords(true);
                    setScreen(81, 0);
                    return;
                }
                if (teamIndex < 3) {
                    copyStats(teamIndex);
                    loadRecords(true);
                    teamIndex++;
                    setScreen(61, 0);
                    return;
                }
                if (teamIndex == 3) {
                    copyStats(3);
                    releaseSprite(3);
                    releaseSprite(4);
                    releaseSprite(5);
                    releaseSprite(6);
                    setScreen(79, 0);
                    saveData[17] = 1;
                    loadRecords(true);
                    return;
                }
                teamIndex++;
                setScreen(62, 0);
                return;
            }
            // Changed points must be confirmed before leaving.
            if (saveDirty) {
                setScreen(94, 0);
                return;
            }
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (saveData[20] == 0) {
                copyStats(-1);
                setScreen(62, 0);
                return;
            }
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1025)) {
            optionRow = (optionRow + rowCount - 1) % rowCount;
            return;
        }
        if (isKeyPressed(65538)) {
            optionRow = (optionRow + 1) % rowCount;
            return;
        }
        // holding a key repeats the change every other frame
        if ((isKeyHeld(4100) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(4100)) && optionRow < 4) {
            // A stat cannot drop below the value saved in saveData; each point removed goes to the
            // spare pool.
            if (teamStats[teamIndex][stageLayouts[teamIndex][optionRow]] > saveData[82 + teamIndex * 13 + stageLayouts[teamIndex][optionRow]]) {
                teamStats[teamIndex][stageLayouts[teamIndex][optionRow]]--;
                points++;
                writeShortBE(teamStats[teamIndex], 11, points);
                saveDirty = true;
                return;
            }
        } else if ((isKeyHeld(16392) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(16392)) && optionRow < 4 && points > 0) {
            // A point from the pool goes to a stat below 100.
            if (teamStats[teamIndex][stageLayouts[teamIndex][optionRow]] < 100) {
                teamStats[teamIndex][stageLayouts[teamIndex][optionRow]] = (byte) (teamStats[teamIndex][stageLayouts[teamIndex][optionRow]] + 1);
                points--;
                writeShortBE(teamStats[teamIndex], 11, points);
                saveDirty = true;
                return;
            }
        } else if (optionRow == 5) {
            if (isKeyPressed(4100)) {
                teamIndex = (teamIndex + 4 - 1) % 4;
                clearKeyState();
                return;
            }
            if (isKeyPressed(16392)) {
                teamIndex = (teamIndex + 1) % 4;
                clearKeyState();
            }
        }
    }

    /**
     * Save question (screenState 28): confirm writes all four teams back and saves, back returns
     * to the stats screen on the team switcher.
     */
    private static void updateSaveConfirmScreen() {
        drawFrame(false);
        drawLocalizedString(132);
        drawMessage(false, -1, -1);
        if (isKeyPressed(2105360)) {
            copyStats(3);
            loadRecords(true);
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(67, 0);
            teamIndex = 0;
            optionRow = 5;
        }
    }

    /**
     * Random head and body choices for the own team, saved and applied to the preview at once.
     */
    private static void randomizeAppearance() {
        saveData[76] = (byte) Actor.randomRange(0, 3);
        saveData[77] = (byte) Actor.randomRange(0, 6);
        saveData[79] = (byte) Actor.randomRange(0, 2);
        saveData[80] = (byte) Actor.randomRange(0, 6);
        loadRecords(true);
        refreshWeaponSlot();
        refreshArmorSlot();
    }

    /**
     * Own team appearance (screenState 12): region, emblem, head style and colour, body style and
     * colour, and a random row; the preview figure is rebuilt after each change.
     */
    private static void drawStatusScreen() {
        drawFrame(false);
        if (sprites[3] == null) {
            // Loading the figure sprites takes this frame.
            drawPausedIntro();
            refreshWeaponSlot();
            refreshArmorSlot();
            return;
        }
        int itemCount = readUnsignedRecord(menuId, 5);
        drawStatusText(new StringBuffer().append(strings[207]).append(" 2/2").toString());
        int leftArrowX;
        int rightArrowX;
        int arrowY;
        if (menuCursorRow <= 1) {
            leftArrowX = 120;
            rightArrowX = 144;
            arrowY = menuCursorRow == 0 ? 48 : 73;
        } else {
            leftArrowX = 97;
            rightArrowX = 163;
            arrowY = 118;
        }
        drawPanel(0, -1, 127, 52, 13, 10);
        drawPanel(0, -1, 127, 77, 13, 10);
        sprites[22].drawFrameCell(graphics, saveData[73] + 40, 125, 50, 0, 0, -1);
        sprites[22].drawFrameCell(graphics, saveData[74], 125, 75, 0, 0, -1);
        drawPanel(0, -1, 0, 164, 204, 14);
        drawMenuItems(0);
        if (menuCursorRow < 6) {
            sprites[9].drawCell(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
            sprites[9].drawCell(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
        }
        drawPanel(0, -1, 104, 102, 52, 48);
        sprites[9].drawCell(graphics, 5, 130, 141, 0, 0, 0, 0, -1);
        drawSprite(3, 0, frameCount, 130, 141, 0, -1);
        if (isKeyPressed(2097152)) {
            // saveData[78] is always the head colour two steps on; it is also set when the colour
            // changes.
            saveData[78] = (byte) ((saveData[77] + 2) % 6);
            setScreen(61, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(52, 0);
            releaseSprite(3);
            releaseSprite(4);
            releaseSprite(5);
            releaseSprite(6);
            return;
        }
        if (isKeyPressed(8208) && menuCursorRow == 6) {
            randomizeAppearance();
            return;
        }
        if (isKeyPressed(20492)) {
            // 20492 is the left and right key masks together; the pressed side gives the step.
            int step = isKeyPressed(16392) ? 1 : -1;
            if (menuCursorRow == 0) {
                saveData[73] = (byte) ((saveData[73] + 10 + step) % 10);
                return;
            }
            if (menuCursorRow == 1) {
                // Emblem cycles over 52 to 59: 59 plus one gives 52.
                saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + step) % 8);
                return;
            }
            if (menuCursorRow == 2) {
                saveData[76] = (byte) ((saveData[76] + 3 + step) % 3);
                refreshWeaponSlot();
                return;
            }
            if (menuCursorRow == 3) {
                saveData[77] = (byte) ((saveData[77] + 6 + step) % 6);
                refreshWeaponSlot();
                saveData[78] = (byte) ((saveData[77] + 2) % 6);
                return;
            }
            if (menuCursorRow == 4) {
                saveData[79] = (byte) ((saveData[79] + 2 + step) % 2);
                refreshArmorSlot();
                return;
            }
            if (menuCursorRow == 5) {
                saveData[80] = (byte) ((saveData[80] + 6 + step) % 6);
                refreshArmorSlot();
                return;
            }
        } else {
            if (isKeyPressed(1025)) {
                menuCursorRow = (menuCursorRow + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                menuCursorRow = (menuCursorRow + itemCount + 1) % itemCount;
            }
        }
    }

    /**
     * Builds the head modules 0 to 4 of sprite 3 with colour saveData[77].
     */
    private static void refreshWeaponSlot() {
        if (saveData[76] == 0) {
            sprites[3].cacheTilesRange(0, saveData[77], 0, 4, -1, false);
            return;
        }
        int spriteIndex = 3 + saveData[76];
        sprites[spriteIndex].cacheTilesRange(0, saveData[77], 0, -1, -1, false);
        // For a nonzero saveData[76], the images are built on sprite 3 + n and copied into sprite
        // 3's modules 0..4. The source's pixelData is then dropped, so only sprite 3 keeps them.
        sprites[3].copyCache(spriteIndex, 0, 4, 0);
        // Only sprite 3 keeps the built images; the source's pixels are dropped to save memory.
        sprites[spriteIndex].pixelData = null;
    }

    /**
     * Builds body modules 5 to 17 of sprite 3, from sprite 3 itself for style 0 or from sprite 6
     * for style 1.
     */
    private static void refreshArmorSlot() {
        if (saveData[79] == 0) {
            sprites[3].cacheTilesRange(0, saveData[80], 5, 17, -1, false);
            return;
        }
        int spriteIndex = 6 + saveData[79] - 1;
        sprites[spriteIndex].cacheTilesRange(0, saveData[80], 0, -1, -1, false);
        sprites[3].copyCache(spriteIndex, 5, 17, 0);
        sprites[spriteIndex].pixelData = null;
    }

    /**
     * Loads sprites 3..6 from the resources named by strings[12..15]. Each screen that uses them
     * releases all four when it leaves.
     */
    private static void drawPausedIntro() {
        drawLocalizedString(141);
        sprites[3] = new TileMap(readChunk(openResource(strings[12]), 0), 0);
        sprites[3].rows = 1;
        sprites[3].cacheTiles(0, 18, -1, -1, false);
        sprites[4] = new TileMap(readChunk(openResource(strings[13]), 0), 0);
        sprites[5] = new TileMap(readChunk(openResource(strings[14]), 0), 0);
        sprites[4].rows = 1;
        sprites[5].rows = 1;
        sprites[6] = new TileMap(readChunk(openResource(strings[15]), 0), 0);
        sprites[6].rows = 1;
    }

    /**
     * Template screen (screenState 23): row 1 goes to the name of team 1, the other row builds ten
     * template teams and opens the opponent screen; back restores the team 0 snapshot.
     */
    private static void drawLoadScreen() {
        drawFrame(false);
        int itemCount = readUnsignedRecord(menuId, 5);
        drawMessage(false, -1, -1);
        drawMenuItems(0);
        if (isKeyPressed(2105360)) {
            if (menuCursorRow == 1) {
                teamIndex = 1;
                setScreen(61, 0);
                return;
            }
            // Each template row is 13 bytes, read from record 0 starting at offset 36.
            teamStats = new byte[10][13];
            byte[] data = readChunk(openResource(strings[44]), 0);
            int offset = 34;
            for (int row = 0; row < 10; row++) {
                offset += 2;
                for (int col = 0; col < 10; col++) {
                    // Rows 2 to 4 read ten columns, the others eight.
                    if (row >= 2 && row <= 4 || col < 8) {
                        byte[] rowStats = teamStats[row];
                        offset += 2;
                        rowStats[col] = (byte) readSignedShortBE(data, offset);
                    }
                }
            }
            setScreen(84, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(67, 0);
            copyStats(-1);
            teamStats[0][3] = savedStats[0];
            teamStats[0][5] = savedStats[1];
            teamStats[0][6] = savedStats[2];
            teamStats[0][7] = savedStats[3];
            teamStats[0][12] = savedStats[4];
            // Team 0's saved minimums are set back to their starting values.
            saveData[85] = 35;
            saveData[87] = 35;
            saveData[88] = 35;
            saveData[89] = 35;
            saveData[94] = 10;
            teamIndex = 0;
            return;
        }
        if (isKeyPressed(1025)) {
            menuCursorRow = (menuCursorRow + itemCount - 1) % itemCount;
            return;
        }
        if (isKeyPressed(65538)) {
            menuCursorRow = (menuCursorRow + itemCount + 1) % itemCount;
        }
    }

    /**
     * Opponent teams (screenState 24): up and down choose team 1, 2 or 3, left and right change
     * its template, confirm stores the template names and ends creation.
     */
    private static void updateOpponentScreen() {
        drawFrame(false);
        drawPanel(0, -1, 0, 37, 204, 56);
        sprites[9].drawCell(graphics, 5, 29, 80, 0, 0, 0, 0, -1);
        drawSprite(3, 0, frameCount, 29, 80, 0, -1);
        for (int row = 0; row < 4; row++) {
            drawWrappedText(strings[stageTextIds[teamIndex][row]], 115, 45 + row * 10, 8224);
            drawPanel(6776679, -1, 120, 45 + row * 10 + 1, 50, 5);
            drawPanel(3003136, -1, 120, 45 + row * 10 + 1, saveData[82 + teamIndex * 13 + stageLayouts[teamIndex][row]] * 50 / 100, 5);
        }
        drawPanel(0, -1, 0, 107, 204, 100);
        drawWrappedText(strings[208], 102, 113, 16);
        drawWrappedText(strings[329 + saveData[105]], 102, 128, 17);
        drawWrappedText(strings[329 + saveData[118]], 102, 143, 17);
        drawWrappedText(strings[209], 102, 163, 16);
        drawWrappedText(strings[329 + saveData[131]], 102, 174, 17);
        int arrowY = teamIndex == 1 ? 128 : teamIndex == 2 ? 143 : 174;
        sprites[9].drawCell(graphics, 1, 55, arrowY - 0, 0, 0, 0, 0, -1);
        sprites[9].drawCell(graphics, 2, 149, arrowY - 0, 0, 0, 0, 0, -1);
        if (isKeyPressed(1048576)) {
            setScreen(81, 0);
        } else if (isKeyPressed(2105360)) {
            // Each template name is copied into the team's 9-byte name slot in saveData.
            teamNames[1] = strings[329 + saveData[105]];
            for (int pos = 0; pos < teamNames[1].length(); pos++) {
                saveData[37 + pos] = (byte) teamNames[1].charAt(pos);
            }
            teamNames[2] = strings[329 + saveData[118]];
            for (int pos = 0; pos < teamNames[2].length(); pos++) {
                saveData[46 + pos] = (byte) teamNames[2].charAt(pos);
            }
            teamNames[3] = strings[329 + saveData[131]];
            for (int pos = 0; pos < teamNames[3].length(); pos++) {
                saveData[55 + pos] = (byte) teamNames[3].charAt(pos);
            }
            releaseSprite(3);
            releaseSprite(4);
            releaseSprite(5);
            releaseSprite(6);
            setScreen(79, 0);
            saveData[17] = 1;
            loadRecords(true);
        } else if (isKeyPressed(1025)) {
            teamIndex--;
            if (teamIndex == 0) {
                teamIndex = 3;
            }
            refreshAllSlots();
        } else if (isKeyPressed(65538)) {
            teamIndex++;
            if (teamIndex == 4) {
                teamIndex = 1;
            }
            refreshAllSlots();
        } else if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            // Byte 10 of a team record stores its template, 1 to 10.
            byte current = saveData[82 + teamIndex * 13 + 10];
            int choice;
            if (teamIndex < 3) {
                byte other = saveData[82 + (teamIndex == 1 ? 2 : 1) * 13 + 10];
                // skip the other team's pick and the ids 3 to 5
                for (choice = (current - 1 + step + 10) % 10 + 1; choice == other || choice >= 3 && choice <= 5; choice = (choice - 1 + step + 10) % 10 + 1) {}
            } else {
                // Team 3 cycles over templates 3 to 5 only.
                choice = (current - 3 + step + 3) % 3 + 3;
            }
            for (int col = 0; col < 13; col++) {
                // The template's 13 bytes replace the team's record before byte 10 is set.
                saveData[82 + teamIndex * 13 + col] = teamStats[choice - 1][col];
            }
            saveData[82 + teamIndex * 13 + 10] = (byte) choice;
            // Bit 1 is set when any team uses skin 0, bit 2 when any uses skin 1.
            saveData[81] = 0;
            for (int team = 0; team < 4; team++) {
                if (saveData[82 + team * 13 + 2] == 0) {
                    saveData[81] |= 1;
                } else if (saveData[82 + team * 13 + 2] == 1) {
                    saveData[81] |= 2;
                }
            }
            refreshAllSlots();
        }
        drawMessage(true, 74, 75);
    }

    /**
     * Random kit style, colour and skin for team teamIndex, then the figure is rebuilt and the
     * skin bits recomputed.
     */
    private static void randomizeKit() {
        int base = 82 + teamIndex * 13;
        saveData[base + 0] = (byte) Actor.randomRange(0, 4);
        saveData[base + 1] = (byte) Actor.randomRange(0, 5);
        saveData[base + 2] = (byte) Actor.randomRange(0, 2);
        loadRecords(true);
        refreshCurrentSlot();
        refreshAllSlots();
        saveData[81] = 0;
        for (int team = 0; team < 4; team++) {
            if (saveData[82 + team * 13 + 2] == 0) {
                saveData[81] |= 1;
            } else if (saveData[82 + team * 13 + 2] == 1) {
                saveData[81] |= 2;
            }
        }
    }

    /**
     * Kit screen (screenState 19): style, colour, skin and a random row for team teamIndex, with a
     * preview figure.
     */
    private static void updateKitScreen() {
        drawFrame(false);
        if (sprites[3] == null) {
            drawPausedIntro();
            refreshAllSlots();
            return;
        }
        int itemCount = readUnsignedRecord(menuId, 5);
        drawWrappedText(teamNames[teamIndex], 102, 42, 16);
        drawPanel(0, -1, 0, 120, 204, 84);
        if (teamIndex == 0) {
            drawStatusText(new StringBuffer().append(strings[236]).append(" 2/3").toString());
        } else {
            drawStatusText(new StringBuffer().append(strings[208]).append("-").append(teamIndex).append("   2/3").toString());
        }
        if (menuCursorRow <= 2) {
            sprites[9].drawCell(graphics, 1, 62, 80, 0, 0, 0, 0, -1);
            sprites[9].drawCell(graphics, 2, 142, 80, 0, 0, 0, 0, -1);
        }
        drawPanel(0, -1, 76, 60, 52, 48);
        sprites[9].drawCell(graphics, 5, 102, 99, 0, 0, 0, 0, -1);
        drawSprite(3, 0, frameCount, 102, 99, 0, -1);
        drawMenuItems(0);
        if (isKeyPressed(2097152)) {
            setScreen(67, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (teamIndex == 0) {
                setScreen(61, 0);
                return;
            }
            setScreen(61, 0);
            return;
        }
        if (isKeyPressed(8208) && menuCursorRow == 3) {
            randomizeKit();
            return;
        }
        if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            int base = 82 + teamIndex * 13;
            if (menuCursorRow == 0) {
                saveData[base + 0] = (byte) ((saveData[base + 0] + 4 + step) % 4);
                refreshCurrentSlot();
                return;
            }
            // Colour can change only when a style other than 0 is chosen.
            if (menuCursorRow == 1 && saveData[base + 0] != 0) {
                saveData[base + 1] = (byte) ((saveData[base + 1] + 5 + step) % 5);
                refreshCurrentSlot();
                return;
            }
            if (menuCursorRow == 2) {
                saveData[base + 2] = (byte) ((saveData[base + 2] + 2 + step) % 2);
                refreshAllSlots();
                saveData[81] = 0;
                for (int team = 0; team < 4; team++) {
                    if (saveData[82 + team * 13 + 2] == 0) {
                        saveData[81] |= 1;
                    } else if (saveData[82 + team * 13 + 2] == 1) {
                        saveData[81] |= 2;
                    }
                }
            }
        } else {
            if (isKeyPressed(1025)) {
                menuCursorRow = (menuCursorRow + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                menuCursorRow = (menuCursorRow + itemCount + 1) % itemCount;
            }
        }
    }

    /**
     * Kit colours go into palette entries 8 and 9 of the sheet.
     */
    private static void applyKitColors(int spriteIndex, int kit) {
        for (int i = 0; i < 2; i++) {
            sprites[spriteIndex].palette[8 + i] = kitColors[kit][i];
        }
    }

    /**
     * Caches the kit cell of the chosen style and copies it into cell 19 of sprite 3, the cell the
     * figure shows.
     */
    private static void refreshCurrentSlot() {
        int frame = 19 + saveData[82 + teamIndex * 13 + 0];
        applyKitColors(3, saveData[82 + teamIndex * 13 + 1]);
        sprites[3].cacheTiles(0, frame, frame, -1, false);
        sprites[3].copyCache(3, 19, 19, frame);
    }

    /**
     * Applies the team's skin ramp to the body, head and kit sheets before rebuilding each part.
     */
    private static void refreshAllSlots() {
        byte skin = saveData[82 + teamIndex * 13 + 2];
        applySkinColors(3, 0, skin);
        refreshCurrentSlot();
        int headSprite;
        applySkinColors(headSprite = 3 + saveData[76], saveData[77], skin);
        refreshWeaponSlot();
        int bodySprite;
        applySkinColors(bodySprite = saveData[79] == 0 ? 3 : 6 + saveData[79] - 1, saveData[80], skin);
        refreshArmorSlot();
    }

    private static void applySkinColors(int spriteIndex, int palette, int skin) {
        for (int i = 0; i < 8; i++) {
            // Palette row palette starts at palette * paletteSize; the 8-colour ramp fills its
            // first entries.
            sprites[spriteIndex].palette[palette * sprites[spriteIndex].paletteSize + 0 + i] = skinColors[skin][i];
        }
    }

    /**
     * Background of a special move: full-width strips of random height in colours that walk up and
     * down a 15-entry palette, inside a band that opens from the middle.
     */
    private static void drawNoiseTransition() {
        fullRepaint = true;
        drawing = true;
        if (screenCenterX > 0) {
            drawPanel(0, -1, 0, 0, 204, 204);
            screenCenterX -= 28;
        } else {
            screenCenterX = 2;
        }
        // The clip is a band centred on y = 102 that grows as screenCenterX falls: 102 to 74 gives y
        // 74, height 56, and 18 to -10 gives y -10, height 224, which covers the whole screen.
        // After that screenCenterX is held at 2, a band from 2 to 202.
        setClipRect(graphics, 0, screenCenterX, 204, (102 - screenCenterX) * 2);
        int stripHeight;
        for (int y = 0; y < 204; y += stripHeight) {
            int delta;
            int change = (delta = Actor.randomRange(-3, 3)) == 0 ? 1 : delta;
            // The colour index walks by -3 to 3 and never by 0, clamped to 0..14.
            fadeStep += change;
            if (fadeStep < 0) {
                fadeStep = 0;
            } else if (fadeStep > 14) {
                fadeStep = 14;
            }
            stripHeight = Actor.randomRange(3, 12);
            int[] colors;
            if (bonusLevel == 1) {
                colors = ColorPalettes.paletteA;
            } else if (bonusLevel == 2) {
                colors = ColorPalettes.paletteB;
            } else {
                colors = ColorPalettes.paletteC;
            }
            graphics.setColor(colors[fadeStep < 0 ? 0 : fadeStep]);
            if (y + stripHeight > 204) {
                stripHeight = 204 - y;
            }
            fillRectAt(0, y, 204, stripHeight);
        }
    }

    /**
     * Unlocks item item of the current mode once: marks it in saveData, saves, and opens the popup
     * that shows it.
     */
    static void unlockItem(int item) {
        // Unlocks happen only in game modes 32, 1 and 4, and never while another unlock popup is
        // pending (activeSlot is -1 when none is).
        if (mode != 32 && mode != 1 && mode != 4 || activeSlot != -1) {
            return;
        }
        // Unlock flags start at 8 for mode 32, 11 for mode 1 and 14 for mode 4.
        int base = mode == 32 ? 8 : mode == 1 ? 11 : 14;
        if (saveData[base + item] == 0) {
            saveData[base + item] = 1;
            loadRecords(true);
            drawMode = 2;
            activeSlot = item;
            buttons[1].setAnimation(0, buttons[1].facing);
            menuClosed = false;
        }
    }

    /**
     * Drives the popup figure in buttons[1]: while its opening animation 0 plays the dialog paging
     * starts over, and when it ends it switches to animation 1. Returns true once the figure is
     * open.
     */
    private static boolean updatePopupActor(boolean showIcon) {
        if (buttons[1].animId == 0) {
            if (buttons[1].animEnded) {
                buttons[1].setAnimation(1, buttons[1].facing);
            }
            animStep = 0;
            dialogCounterD = 0;
            dialogCounterC = 0;
            defaultRow = 0;
            dialogCounterA = 0;
            continueAllowed = false;
        }
        // The figure is kept centred on the view.
        buttons[1].x = cameraX + 102 << 8;
        buttons[1].y = cameraY + 102 << 8;
        buttons[1].draw(graphics, true);
        if (showIcon) {
            sprites[7].drawCell(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
        }
        if (buttons[1].animId == 1) {
            return true;
        }
        return false;
    }

    /**
     * Unlock popup during a match: pauses play, shows the item's text page by page, and closes on
     * back, or on fire once the last page shows.
     */
    private static void drawUnlockPopup() {
        drawMode = 2;
        drawPanel(0, -1, 0, 0, 204, 40);
        drawPanel(0, -1, 0, 164, 204, 40);
        if (updatePopupActor(true)) {
            dialogShown = true;
            // Text is paged from the current page start while dialogShown is set.
            drawWrappedText(strings[218 + activeSlot], 55, 170, -1879039744);
            dialogShown = false;
        }
        drawMessage(true, -1, 80);
        if (!isKeyPressed(1048576) && (!isKeyPressed(8208) || !continueAllowed)) {
            // first press shows the whole text at once
            if (isKeyPressed(8208) && !continueAllowed) {
                dialogCounterA = defaultRow;
            }
        } else {
            animStep = 0;
            drawMode = 0;
            activeSlot = -1;
            fullRepaint = true;
            // Outside a special the clock may run again after the popup.
            if (controlMode < 0) {
                menuClosed = true;
                return;
            }
        }
    }

    private static void chooseResultAnim() {
        // Mode 16 decides by endSlot alone. Otherwise 29 means the player's team won, 30 the
        // CPU team won, and 28 anything else.
        if (mode == 16) {
            if (endSlot == 2) {
                overlayAnimId = 29;
                return;
            }
            overlayAnimId = 28;
            return;
        }
        if (matchResult == resultHomeWin) {
            overlayAnimId = 29;
            return;
        }
        if (matchResult == resultDraw) {
            overlayAnimId = 30;
            return;
        }
        overlayAnimId = 28;
    }



   /**
    * Menu id that opens the match loading screen.
    */
   static final int AGAIN = 91;

   public static boolean isShown;
   /**
    * The run loop continues while true; the quit dialog clears it.
    */
   public static boolean running = false;
   public static boolean isPaused = false;
   public static int fadeTarget;
   static int stateTimer;
   static int stateStep;
   /**
    * Result of a cell challenge: 0 waiting to start, 1 playing, 2 and 3 the two outcomes shown by
    * updateResults.
    */
   public static int endSlot = 0;
   /**
    * Scroll position of the credits in 8.8; 56320 is y 220, just below the screen.
    */
   static int scrollY = 56320;
   /**
    * Frames the last credits line has stayed in place.
    */
   static int charIndex;
   /**
    * Menu records, 7 bytes each, read from strings[43].
    */
   public static byte[] fileBuffer;
   static boolean confirming = false;
   /**
    * Main menu row restored when the main menu opens again.
    */
   static int actionCursor = 0;

   /**
    * Frames since the end of the match in drawMatchIntro.
    */
   public static int idleFrames = 0;
   /**
    * Frames on the current page of the replay commentary.
    */
   static int dialogCounterB;
   /**
    * Reused as a string id by the replay commentary and as a dialog index by the script code.
    */
   static int dragMode;
   /**
    * Two ints per string: x in the high and y in the low 16 bits, then the text flags.
    */
   static int[] layoutTable;
   /**
    * False when no link page has content; menu entry 32 is then hidden.
    */
   static boolean hasResources = true;
   static char[] charBufferB = new char[8];
   static int charIndexB;

   /**
    * End-of-match panel, run every frame once the match ended. It shows the score with both teams,
    * plays the result overlay, then on frame 61 picks the player of the match and saves, and on
    * frame 62 turns counters into percentages, moves the season on and opens the statistics.
    */
   private static void drawMatchIntro() {
      drawPanel(0, -1, 0, 164, 204, 40);
      drawPanel(0xFBCD75, -1, 0, 0, 204, 30);
      drawWrappedText(
            new StringBuffer()
                  .append("")
                  .append(sideGoals[0]).toString(),
            84, 8, 4128);
      drawWrappedText(
            new StringBuffer().append("")
                  .append(sideGoals[1]).toString(),
            120, 8, 4096);
      sprites[7].drawCell(graphics, 32, 102, 10, 0, 0, 0, 0, -1);

      // homeTeamId and awayTeamId are 1-based ids into the names at 237; 0 means the player's own team,
      // shown with ownTeamName and the module stored in saveData[74].
      drawWrappedText(homeTeamId == 0 ? ownTeamName : strings[237 + (homeTeamId - 1)], 52, 20, 8208);
      drawWrappedText(awayTeamId == 0 ? ownTeamName : strings[237 + (awayTeamId - 1)], 152, 20, 8208);

      drawPanel(0, -1, 46, 7, 13, 10);
      drawPanel(0, -1, 148, 7, 13, 10);

      // The own team (id 0) uses the stored emblem; others use emblem id - 1.
      sprites[22].drawFrameCell(graphics, homeTeamId == 0 ? saveData[74] : homeTeamId - 1, 44, 5, 0, 0, -1);
      sprites[22].drawFrameCell(graphics, awayTeamId == 0 ? saveData[74] : awayTeamId - 1, 146, 5, 0, 0, -1);

      if (introPlayed) {
         updatePopupActor(idleFrames < 60);
      }

      if (!introPlayed) {
         // The end event is queued for the next frame rather than run here.
         matchBall.raiseAction(67108864, 1);
         introPlayed = true;
      } else {

         idleFrames++;

         if (idleFrames >= 6 && idleFrames < 61) {

            // Before frame 21 the icon is chosen only when overlayAnimId is neither 0 nor 25.
            if (idleFrames > 20 || overlayAnimId != 0 && overlayAnimId != 25) {
               chooseResultAnim();
            }

            // Values 0 to 3 of matchLimitOption are timed matches; the others count in plain units.
            if (matchLimitOption < 4) {
               drawWrappedText(strings[154], 102, 175, 16);
            }
            if (idleFrames == 60) {
               overlayAnimId = -1;
            }
         } else {
            if (idleFrames == 61) {
               drawPanel(0, -1, 0, 92, 204, 32);
               drawWrappedText(strings[141], 102, 102, 17);
               pickWinner();
               // Matches played stop counting at 20.
               if (saveData[64] < 20) {
                  saveData[64]++;
               }
               loadRecords(true);

            } else if (idleFrames == 62) {
               // Turns two counters into success percentages, with 0 when there were no attempts:
               // 3 of 6 gives 50.
               curveData[2] = curveData[1] == 0 ? 0 : (short) ((int) (curveData[2] * 100) / curveData[1]);
               curveData[11] = curveData[10] == 0 ? 0 : (short) ((int) (curveData[11] * 100) / curveData[10]);
               // Row 8 becomes each team's share of the total, summing to 100.
               curveData[8] = (short) ((int) (curveData[8] * 100) / (curveData[8] + curveData[17]));
               curveData[17] = (short) (100 - curveData[8]);

               introPlayed = false;
               canAcceptInput = true;
               screenState = 9;
               inputBlockFrames = 1;
               initSprites2();
               idleFrames = 0;

               // Season progress after a season match. A win moves one stage on and gives spare
               // points; a loss ends the season (13) or, in the group, sends a team far enough on
               // to the finals at stage 8.
               if (mode == 4) {
                  if (matchResult == resultHomeWin) {
                     if (saveData[20] == 7 || saveData[20] == 12) {
                        applyStatBonus(30, -1);
                     } else if (saveData[20] == 2) {
                        // Winning stage 2 sets saveData[19], which later restarts go by.
                        saveData[19] = 1;
                     }

                     saveData[20]++;

                     applyStatBonus(10, -1);
                     // The player of the match adds 5 points to his own team when he belongs to
                     // the first team.
                     if (bestUnitIndex < 4) {
                        applyStatBonus(5, bestUnitIndex);
                     }
                  } else {
                     if (saveData[20] < 3) {
                        saveData[20] = 13;
                     } else if (saveData[20] < 8) {
                        if (saveData[20] == 7) {
                           applyStatBonus(10, -1);
                        } else if (saveData[20] == 6) {
                           applyStatBonus(5, -1);
                        }

                        // The difficulty chosen in saveData[18] sets how far the group must be
                        // reached to go on after a loss.
                        if ((saveData[18] == 1 && saveData[20] >= 7)
                              || (saveData[18] == 0 && saveData[20] >= 6)) {
                           saveData[20] = 8;
                        } else {
                           saveData[20] = 13;
                        }
                     } else {
                        if (saveData[20] == 12) {
                           applyStatBonus(10, -1);
                        } else if (saveData[20] == 11) {
                           applyStatBonus(5, -1);
                        }
                        saveData[20] = 13;
                     }
                  }

                  resetLevelData();
               }
            }
         }
      }
   }

   /**
    * Replay view: black bars with random lines, the replay label, the player name and a commentary
    * page, while the read slot walks to the end of the ring.
    */
   private static void drawMenuScreen() {
      drawPanel(0, -1, 0, 0, 204, 40);
      drawPanel(0, -1, 0, 164, 204, 40);
      final int rand = Actor.randomRange(0, 100);
      for (int b = 2; b < 7; b++) {
         // A line at each depth b shows when the random number is a multiple of 2b, so the inner
         // lines show more often.
         if (rand % (b * 2) == 0) {
            drawLineAt(0, 40 + b - 1, 204, 40 + b - 1);
            drawLineAt(0, 164 - b + 1, 204, 164 - b + 1);
         }
      }
      drawLocalizedString(142);
      drawWrappedText(unitNameId < 4 ? teamNames[unitNameId] : strings[unitNameId], 199, 20, 8224);
      boolean transitionDone = updatePopupActor(true);
      if (transitionDone) {
         dialogShown = true;
         drawWrappedText(strings[dragMode], 55, 170, 0x90002100);
         dialogShown = false;
         dialogCounterB++;
         // After 20 frames on a page the next page shows.
         if (dialogCounterB == 20 && !continueAllowed) {
            dialogCounterA = defaultRow;
            dialogCounterB = 0;
         } else if (dialogCounterB == 21) {
            dialogCounterB = 0;
         }
      } else {
         // The commentary is chosen while the popup opens: a fixed string when the last holder
         // ended in state 21, otherwise a random one, with special strings when team 5 or 48
         // plays.
         if (Tank.lastHolder != -1 && units[Tank.lastHolder].state == 21) {
            dragMode = 153;
         } else {
            dragMode = 143 + Actor.randomRange(0, 5);
            if (homeTeamId == 5 || homeTeamId == 48) {
               if (Tank.lastHolder >= 4) {
                  dragMode = 152;
               } else if (Tank.lastHolder == 1) {
                  dragMode = 149;
               }
            } else if (awayTeamId == 5 || awayTeamId == 48) {
               if (Tank.lastHolder < 4) {
                  dragMode = 151;
               } else if (Tank.lastHolder == 5) {
                  dragMode = 150;
               }
            }
         }
      }

      drawMessage(true, -1, 80);
      // replayReadSlot steps once per frame, wrapping at 130, until it is one behind replayWriteSlot; the
      // added 130 keeps the result non-negative when replayWriteSlot is 0, so the target is 129.
      if (replayReadSlot != (replayWriteSlot - 1 + 130) % 130) {
         replayReadSlot = (replayReadSlot + 130 + 1) % 130;
         return;
      }

      if (!checkTimerEnd()) {
         matchBall.raiseAction(32, 0);
      }

      // The replay ends and the frame rate goes back to 80 ms.
      replayRunning = false;
      firstFrame2 = true;
      frameDelay = 80;
   }

   /**
    * The frame is at modulo the animation's length, so any counter can drive a looping animation.
    */
   public static void drawSprite(int fileIdx, int animIdx, long at, int x, int y, int flag, int emblemIdx) {
      if (sprites[fileIdx] == null) {
         return;
      }
      sprites[fileIdx].drawCellAt(graphics, animIdx, (int) (at % sprites[fileIdx].getCellCount(animIdx)), x, y, 0, 0, 0, flag, emblemIdx);
   }

   /**
    * Credits scroller: everything moves up 2 pixels per frame. Item 0 is the title with the
    * version, items 1 to 7 are strings 550 to 556, and the last line stops at y 102 for 50 frames
    * before introPhase moves to 2.
    */
   private static void drawLoadingBar() {
      setClipRect(graphics, 0, 40, 204, 135);

      scrollY -= 512;
      int y = scrollY;

      int totalHeight = 0;
      for (int i = 0; i < 9; i++) {
         if (i == 0) {
            totalHeight = 3;
         } else if (i != 8) {
            // line count only, nothing drawn
            drawEnabled = false;
            // Measures the wrapped line count without drawing.
            totalHeight = drawWrappedText(strings[549 + i], 102, (y >> 8), 0xCC000110);
            drawEnabled = true;
         }

         // Each item takes its lines plus one blank line, in 8.8; 3 lines for the title.
         totalHeight = ((totalHeight + 1) * fontLineHeights[0]) << 8;

         // 52224 is y 204 in 8.8; only items on screen are drawn.
         if (i == 0 && y < 52224 && y + totalHeight > 0) {
            drawWrappedText(strings[549], 102, (y >> 8), 0xCC000110);
            drawWrappedText(
                  new StringBuffer().append(strings[548]).append(" ").append(GloftSTFO.appVersion).toString(),
                  102, (y >> 8) + (fontLineHeights[0] << 1), 0xCC000111);
         } else if (i != 8 && y < 52224 && y + totalHeight > 0) {
            drawWrappedText(strings[549 + i], 102, y >> 8, 0xCC000110);
         } else if (i == 8 && y < 52224) {
            // The last line follows 100 pixels further down and is held at y 102 once it reaches
            // it.
            if ((y += 25600) < 26112) {
               y = 26112;
               charIndex++;
            }
            if (charIndex < 50) {
               drawWrappedText(strings[557], 102, y >> 8, 0xCC000110);
            } else {
               introPhase++;
            }
         }
         y += totalHeight;
      }
      setClipRect(graphics, 0, 0, 204, 204);
   }

   /**
    * Credits (screenState 25): introPhase 1 scrolls, 2 shows the last line still; back returns to
    * the main menu.
    */
   private static void updateLoading() {
      drawFrame(false);
      if (introPhase == 0) {
         scrollY = 56320;
         charIndex = 0;
         introPhase = 1;
      }

      if (introPhase == 1) {
         drawLoadingBar();
      }
      if (introPhase == 2) {
         drawWrappedText(strings[557], 102, 102, 16);
      }
      if (isKeyPressed(0x100000)) {
         setScreen(24, 0);
      }
      drawMessage(true, -1, 75);
   }

   /**
    * Help pages (screenState 26): four pages chosen by left and right with wrap.
    */
   private static void updateSlotSelect() {
      drawFrame(false);
      drawStatusText(new StringBuffer().append(strings[559]).append(" - ").append(strings[564 + introPhase]).toString());
      drawWrappedText(strings[560 + introPhase], 10, 55, 0xB8002100);
      drawMessage(true, -1, 75);
      drawWrappedText(new StringBuffer().append(introPhase + 1).append("/4").toString(), 102, 174, 17);
      sprites[9].drawCell(graphics, 1, 102 - 16, 173, 0, 0, 0, 0, -1);
      sprites[9].drawCell(graphics, 2, 102 + 16, 173, 0, 0, 0, 0, -1);
      if (isKeyPressed(0x4008)) {
         introPhase = (introPhase + 1) % 4;
      } else if (isKeyPressed(0x1004)) {
         introPhase = ((introPhase - 1) + 4) % 4;
      } else if (isKeyPressed(0x100000)) {
         setScreen(24, 0);
      }
   }

   /**
    * Reads the menu records: a count followed by 7 bytes per record.
    */
   private static void loadRecords() {
      try {
         DataInputStream stream = openResource(strings[43]);
         int count = stream.readUnsignedShort();
         fileBuffer = new byte[count * 7];
         stream.readFully(fileBuffer);
         closeQuietly(stream);
      } catch (Exception ex) {
      }
   }

   /**
    * Menu screens (screenState 3); the main menu keeps its music requested.
    */
   private static void refreshMenu() {
      if (menuId == 24) {
         queueKey(0);
      }

      drawBottomMenu();
      handleInput();
   }

   /**
    * Opens menu i with row c: maps the menu id to a screen state and runs its set-up, then clears
    * keys. Every call blocks keys for one frame except menu 40, which sets 0.
    */
   private static void setScreen(int i, int c) {
      menuId = i;
      menuCursorRow = c;
      inputBlockFrames = 1;
      if (i == 24) {
         inMatchMenu = false;
         teamStats = null;
         // The main menu comes back on the row last confirmed there.
         menuCursorRow = actionCursor;
         statusTextId = 328;
         screenState = 3;
      } else if (i == 40) {
         inMatchMenu = true;
         statusTextId = -1;
         resetKeyState();
         screenState = 3;
         inputBlockFrames = 0;
         // The pause menu shows the current sound and vibration choices.
         setRecord(42, 6, saveData[1]);
         setRecord(43, 6, saveData[2]);
      } else if (i == 46) {
         // When saveData[17] is 0 this re-enters with 51, which sets menuId to 51 and loads
         // defaults; the rest of this branch still runs afterwards.
         if (saveData[17] != 0) {
            screenState = 15;
         } else {
            // Without teams the season entry goes straight to a new season.
            setScreen(51, 1);
         }
         queueKey(1);
         statusTextId = 83;
      } else if (i == 49) {
         screenState = 18;
         statusTextId = 83;
      } else if (i == 51) {
         screenState = 16;
         statusTextId = 83;
         loadDefaults();
         loadRecords(true);
         copyStats(-1);
      } else if (i == 52) {
         screenState = 11;
         statusTextId = -1;
         // The name cursor starts at the end of the stored name, at most position 5.
         charIndexB = ownTeamName.length();
         if (charIndexB > 5) {
            charIndexB = 5;
         }
      } else if (i == 53) {
         screenState = 12;
         statusTextId = -1;
         inputBlockFrames = 2;
      } else if (i == 61) {
         screenState = 11;
         statusTextId = -1;
         int pos;
         // Each team name has a 9-byte slot: 28, 37, 46 and 55.
         if (teamIndex == 0) {
            pos = 28;
         } else if (teamIndex == 1) {
            pos = 37;
         } else if (teamIndex == 2) {
            pos = 46;
         } else {
            pos = 55;
         }

         charBufferB = new char[8];
         for (int j = 0; j < 8; j++) {
            if (saveData[pos + j] == 0) {
               break;
            }
            charBufferB[j] = (char) saveData[pos + j];
         }
         charIndexB = teamNames[teamIndex].length();
         if (charIndexB > 7) {
            charIndexB = 7;
         }
      } else if (i == 62) {
         screenState = 19;
         statusTextId = -1;
         if (sprites[3] != null) {
            refreshAllSlots();
         }
      } else if (i == 67) {
         screenState = 13;
         statusTextId = -1;
      } else if (i == 76) {
         queueKey(1);
         screenState = 6;
         statusTextId = 83;
         teamStats = null;
         screenPage = 0;
         inputBlockFrames = 2;
      } else if (i == 79) {
         screenState = 21;
         statusTextId = 83;
         teamStats = null;
         canSelect = false;
         canContinue = true;
      } else if (i == 81) {
         screenState = 23;
         statusTextId = 208;
         teamStats = null;
      } else if (i == 84) {
         screenState = 24;
         statusTextId = 208;
         teamIndex = 1;
         if (sprites[3] != null) {
            refreshAllSlots();
         }
      } else if (i == 91) {
         screenState = 4;
         resetKeyState();
         introPhase = 0;
      } else if (i == 85) {
         screenState = 27;
         resetKeyState();
         statusTextId = 138;
         endSlot = 0;
         // Lets updateMenu ignore keys for 5 frames.
         levelPairsStart = frameCount;
      } else if (i == 94) {
         screenState = 28;
         statusTextId = 123;
      }

      clearKeyState();
      canAcceptInput = true;
   }

   private static void setRecord(int i, int b, int v) {
      // Byte b of record i in fileBuffer.
      fileBuffer[i * 7 + b] = (byte) v;
   }

   private static int readUnsignedRecord(int i, int b) {
      return fileBuffer[i * 7 + b] & 0xff;
   }

   private static int readRecordByte(int i, int b) {
      return fileBuffer[i * 7 + b];
   }

   /**
    * Draws a menu page with its items, using item flag 1.
    */
   private static void drawBottomMenu() {
      if (!inMatchMenu) {
         drawFrame(inMatchMenu);
         drawMenuItems(1);
      } else {
         drawFrame(inMatchMenu);
         drawMenuItems(1);
      }
   }

   /**
    * Header text at the top left with a red underline as wide as the text and an icon after it.
    */
   private static void drawStatusText(String s) {
      drawWrappedText(s, 5, 5, 0);
      drawPanel(0xff0000, -1, 0, 19, fontWidth + 15, 3);
      drawSprite(9, 0, frameCount, fontWidth + 5, 6, 0, -1);
   }

   /**
    * Background of menu screens: with b false a full screen with the title graphic and header,
    * with b true the frozen match between a top and a bottom bar. Draws nothing while
    * canAcceptInput is false.
    */
   private static void drawFrame(boolean b) {
      if (!canAcceptInput) {
         return;
      }
      setClipRect(graphics, 0, 0, 204, 204);
      if (!b) {
         drawPanel(0, -1, 0, 0, 204, 204);
         setClipRect(graphics, 0, 0, 204, 204);
         sprites[9].drawCell(graphics, 0, 102, 0, 0, 0, 0, 0, -1);
         if (statusTextId >= 0) {
            drawStatusText(strings[statusTextId]);
         }
      } else {
         drawPanel(0, -1, 0, 0, 204, 19);
         if (scriptedScene) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 204, cameraY);
         }
         drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
         drawGameField(false);
         drawPanel(0, -1, 0, 185, 204, 19);
      }

   }

   /**
    * Draws each item of the current menu at its layout position, or as a centred list over the
    * paused match; row 2 is hidden in the pause menu.
    */
   private static void drawMenuItems(int f) {
      setClipRect(graphics, 0, 0, 204, 204);
      // Byte 5 of the screen record is its item count; the items are the records that follow, at
      // menuId + 1 + row.
      int b = readUnsignedRecord(menuId, 5);
      int t = 0;
      int l = b;
      int x = 0;
      int y = 0;
      int w = 0;

      if (menuId == 46) {
         // Without teams row 0 of the season entry is not drawn.
         if (saveData[17] == 0) {
            t = 1;
         }
      } else if (inMatchMenu) {
         x = 25;
         b--;
         w = 13;
         // The pause list is centred: 4 visible items give y = (204 - 40 - 9) / 2 = 77.
         y = (204 - b * 10 - (b - 1) * 3) / 2;
         drawPanel(0xC93500, -1, 0, y - 12, 204, b * 13 + 20);
      }
      drawMessage(false, -1, -1);
      for (int j = t; j < l; j++) {
         if (inMatchMenu && j == 2) {
            continue;
         }
         drawMenuItem(j, x, y, f);
         if (inMatchMenu) {
            y += w;
         }
      }

   }

   /**
    * Draws one item: byte 0 gives the string (value + 81), byte 4 the type, and type 3 also shows
    * the current option string 53 + value. Returns the y used.
    */
   private static int drawMenuItem(int row, int x, int y, int strColor) {
      int i = menuId + 1 + row;
      int it = readUnsignedRecord(i, 0);
      int m = readUnsignedRecord(i, 4);
      int str = (it + 28 + 53);
      int l = layoutTable[(str << 1) + 1];
      if (!inMatchMenu) {
         x = layoutTable[str << 1] >> 16;
         y = layoutTable[str << 1] & 0xffff;
         if (confirming) {
            if (row > 1) {
               y = layoutTable[(str - 1) << 1] & 0xffff;
            } else if (row == 1) {
               return y;
            }
         }

         // When no link page has content, entries 33 to 37 move up one place to close the gap of
         // hidden entry 32.
         if ((it + 28) <= 37 && (it + 28) >= 33 && !hasResources) {
            y = layoutTable[(str - 1) << 1] & 0xffff;
         }
      }
      // Option items show the label and the chosen value on the same or the next line.
      if (m == 3) {
         // The option list is record byte 5 + 1 + byte 6; its byte 0 is the value shown.
         int v = readUnsignedRecord(i, 5) + 1 + readUnsignedRecord(i, 6);
         int curveColor = readUnsignedRecord(v, 0);

         if (menuId == 35) {
            if (row == 2) {
               return y;
            }

            if (row > 2) {
               y = layoutTable[(str - 1) << 1] & 0xffff;
            }
         }
         if (!inMatchMenu) {
            drawWrappedText(strings[str], x, y, l);
            y += 13;
            x = 60;
         } else {
            if (menuCursorRow == row) {
               l |= 1;
               drawSprite(18, 0, frameCount, x - 15, y, 0, -1);
            }
            drawWrappedText(strings[str], x, y, l);
            x += fontWidth + 5;
         }
         if (menuCursorRow == row) {
            drawWrappedText(strings[53 + curveColor], x, y, l | 1);
            if (!inMatchMenu) {
               drawSprite(18, 0, frameCount, x - 15, y, 0, -1);
            }
         } else {
            drawWrappedText(strings[53 + curveColor], x, y, l);
         }
      } else {
         if (menuCursorRow == row) {
            if ((strColor & 1) != 0) {
               // Item flag 1 adds the 512 flag to the highlighted row.
               l |= 512;
            }
            if ((l & 15) == 2) {
               l--;
            }
            drawWrappedText(strings[str], x, y, l | 1);

            // saveData[6] = 1 marks entry 32 as new until it is opened.
            if (saveData[6] == 1 && it + 28 == 32 && hasResources) {
               drawSprite(9, 1, frameCount, x + fontWidth + 5, y, 0, -1);
            }
            int w = x - 15;
            if ((l & 16) != 0) {
               w = x - (fontWidth >> 1) - 15;
            }
            drawSprite(18, 0, frameCount, w, y, 0, -1);
         } else {
            if (it + 28 == 32) {
               if (hasResources) {
                  drawWrappedText(strings[str], x, y, l);
                  if (saveData[6] == 1) {
                     drawSprite(9, 1, frameCount, x + fontWidth + 5, y, 0, -1);
                  }
               }
            } else {
               drawWrappedText(strings[str], x, y, l);
               // Item flag 2 marks rows above the highest unlocked cell as locked.
               if ((strColor & 2) != 0 && row > saveData[4]) {
                  drawWrappedText(strings[139], x + fontWidth + 2, y + 4, 8192);
               }
            }
         }
      }
      return y;
   }

   /**
    * Frees the match sheets and loads the menu sheets 9, 22 and 8 again.
    */
   private static void initSprites2() {
      releaseImages();
      releaseSprite(8);
      collectGarbage();
      sprites[9] = new TileMap(
            readChunk((openResource(strings[19])),
                  0), 0);
      sprites[9].cacheTiles(0, 0, -1, -1, true);
      sprites[22] = new TileMap(
            readChunk((openResource(strings[31])),
                  0), 0);
      sprites[22].cacheTiles(0, 0, -1, -1, true);
      sprites[8] = new TileMap(
            readChunk((openResource(strings[18])),
                  0), 0);
      sprites[8].loadFrames(strings[18], 3);
      clearKeyState();
   }

   /**
    * Starts training: own team against team 40 on pitch 0, variant 2, from stage 0.
    */
   private static void resetMatch() {
      lastSlot = 0;
      setScreen(AGAIN, 0);
      homeTeamId = 0;
      awayTeamId = 40;
      levelIndex2 = 0;
      levelVariant = 2;
      mode = 2;
      gameStage = 0;
   }

   /**
    * Starts a quick match. With forcePrepare the first one uses two different teams from ids 1 to
    * 10 on pitch 0 and marks the quick match as prepared; otherwise teams, pitch and variant are
    * random.
    */
   private static void startNewGame(boolean forcePrepare) {
      lastSlot = saveData[0];
      setScreen(AGAIN, 0);

      if (forcePrepare) {
         homeTeamId = Actor.randomRange(1, 11);
         do {
            awayTeamId = Actor.randomRange(1, 11);
         } while (awayTeamId == homeTeamId);
         levelIndex2 = 0;
         levelVariant = 0;

         saveData[5] = 2;
         loadRecords(true);

      } else {
         homeTeamId = Actor.randomRange(1, 51);
         // The home team comes from one of two groups and the away team from the same group.
         if (homeTeamId <= 40) {
            homeTeamId = Actor.randomRange(15, 26);
            do {
               awayTeamId = Actor.randomRange(1, 41);
            } while (awayTeamId == homeTeamId);
         } else {
            homeTeamId = Actor.randomRange(44, 48);
            do {
               awayTeamId = Actor.randomRange(41, 51);
            } while (awayTeamId == homeTeamId);
         }
         levelIndex2 = Actor.randomRange(0, 3);

         levelVariant = Actor.randomRange(0, 3);

         // A locked variant 1 is redrawn as 0 or 2.
         if (levelVariant == 1) {
            if ((saveData[64] == 0)
                  || (saveData[64] < 6 && levelIndex2 < 2)
                  || (saveData[64] < 11 && levelIndex2 == 0)) {
               levelVariant = Actor.randomRange(0, 2) * 2;
            }
         }
      }

      mode = 32;
      // Options 2 and 3 are never picked for a quick match.
      do {
         matchLimitOption = Actor.randomRange(0, 6);
      } while (matchLimitOption == 2 || matchLimitOption == 3);

      if (matchLimitOption <= 3) {
         timeLeftMs = timeLimits[matchLimitOption];
      } else {
         winningGoals = timeLimits[matchLimitOption];
      }

      gameStage = -1;
      canContinue = false;
   }



    /**
     * The low 16 bits hold a ring slot used to start the replay.
     */
    public static int combo = 0;
    public static int selectedUnit;
    /**
     * Event queue of 15 triples: unit, action and frames left.
     */
    static int[] cameraBuffer;
    /**
     * Formation slot chosen for the ball carrier, or -1.
     */
    public static int cellDirection;
    public static int bestTime;
    public static boolean bonusActive = false;
    /**
     * Side of the unit holding the ball, passed to Level.refreshFlag.
     */
    public static boolean airborne;
    static boolean roundStarted = false;

    /** Dispatches a game event (one bit flag) for the given unit. */
    public static void dispatchAction(int idx, int action) {
        // Loops assume exactly 8 units, and unitMatchStats has 8 rows. Cases reading units[idx] need idx
        // in 0..7; some cases index by Tank.nearestIndex, Level.lastUnit, Level.targetUnit or
        // Level.activeUnit instead.
        switch (action) {
            // Kickoff: every other unit is set to 0, the formation starts, the camera follows and
            // recording starts from slot 0.
            case 0x00000000:
                resetKeyState();
                for (int i = 0; i < 8; i++) {
                    if (i != idx) {
                        units[i].setState(0);
                    }
                }
                applyPhase(idx, 0);
                cameraFollowing = true;
                replayRecording = true;
                replayWriteSlot = 0;
                replayOldestSlot = 0;
                menuClosed = true;
                roundStarted = true;
                return;
            // Unit idx gets the ball. Units of the other team that held it react by type, the ball
            // belongs to idx, and if idx was in the high half the sides swap first. On the first
            // team the unit that was controlled (state 2) gives control to idx.
            case 0x00000001:
                {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].selected) {
                            if (units[i].teamA != units[idx].teamA) {
                                if (units[i].unitType == 1) {
                                    units[i].pendingState = -1;
                                } else if (units[i].unitType == 4) {
                                    units[i].pendingState = 4;
                                } else {
                                    units[i].pendingState = 0;
                                }
                                units[i].setState(2);
                                updateTransition2();
                            }
                            units[i].selected = false;
                        }
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    matchBall.ownerIndex = matchBall.targetIndex = idx;
                    Tank.lastHolder = idx;
                    units[idx].selected = true;
                    airborne = units[idx].rightSide;
                    if ((units[idx].state & 0xFFFF) == 0) {
                        dispatchAction(idx, 0x00000800);
                    }
                    if (units[idx].teamA) {
                        for (int i = 0; i < 8; i++) {
                            if (units[i].teamA && units[i].state == 0x00000002) {
                                units[i].state = 4;
                            }
                        }
                        if (!Level.pendingHit) {
                            units[idx].state = 0x00000002;
                        }
                        Level.lockState = 0;
                        if (units[idx].unitType != -1 && units[idx].unitType != 4 && units[idx].unitType != 11 && units[idx].unitType != 5 && units[idx].unitType != 3) {
                            units[idx].setState(0);
                        }
                    } else if (!units[idx].teamA && units[idx].unitType != -1 && units[idx].unitType != 4 && units[idx].unitType != 11 && units[idx].unitType != 5
                            && units[idx].unitType != 3) {
                        units[idx].setState(7);
                    }
                    chooseDirection(idx, -1, -1);
                    return;
                }
            // Pass: only when idx holds the ball on the acting side; the ball flies to the
            // partner, or ahead when dragMode is 2.
            case 0x00000002:
                if (units[idx].selected && (units[idx].state & 0xFFFF) != 0) {
                    queueKey(11);
                    units[idx].selected = false;
                    if (Level.dragMode != 2) {
                        units[units[idx].partner].setState(11);
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    if (Level.dragMode == 2) {
                        matchBall.aimAt(-1, 0, units[idx].frames[2]);
                        if (units[idx].direction == 3 && units[idx].rightSide || units[idx].direction == 1 && !units[idx].rightSide) {
                            return;
                        }
                        break;
                    }
                    if (units[idx].animId != 36 && units[idx].animId != 100) {
                        if (units[idx].unitType != 16) {
                            matchBall.aimAt(units[idx].partner, 0, units[idx].frames[2]);
                            return;
                        }
                        matchBall.aimAt(units[idx].partner, 4, matchBall.height);
                        return;
                    }
                    matchBall.aimAt(units[idx].partner, 4, units[idx].frames[2]);
                    return;
                }
                break;
            // Ball released by idx toward a target the ball picks.
            case 0x00000008:
                if (units[idx].selected && (units[idx].state & 0xFFFF) != 0) {
                    units[idx].selected = false;
                    matchBall.addFlags(0);
                    matchBall.addFlags(4);
                    matchBall.chooseTarget();
                    return;
                }
                break;
            // Unit idx is taken out (state 4 and 7) and its partner becomes the controlled or the
            // waiting unit.
            case 0x00000010:
                if ((units[idx].state & 0xFFFF) != 0 && units[idx].unitType != 19) {
                    units[idx].state = 0x00000004;
                    units[idx].setState(0x7);
                    units[units[idx].partner].state = units[idx].teamA ? 2 : 4;
                    if (Level.pendingHit) {
                        units[units[idx].partner].state = 4;
                        return;
                    }
                }
                break;
            // Restart after the ball went out: the nearest unit takes it and starts a run.
            case 0x00000020:
                resetKeyState();
                bestTime = -1;
                overlayAnimId = -1;
                selectedUnit = -1;
                updateTransition2();
                units[Tank.nearestIndex].selected = true;
                units[Tank.nearestIndex].setState(0xa);
                units[Tank.nearestIndex].setAnimation(146, units[Tank.nearestIndex].facing);
                matchBall.addFlags(0);
                matchBall.addFlags(1);
                matchBall.targetIndex = matchBall.ownerIndex = Tank.nearestIndex;
                if (units[Tank.nearestIndex].state == 0x00010000) {
                    dispatchAction(idx, 0x00000800);
                }
                dispatchAction(Tank.nearestIndex, 0x00001000);
                replayRecording = true;
                replayWriteSlot = 0;
                replayOldestSlot = 0;
                menuClosed = true;
                return;
            // Unit idx catches the ball.
            case 0x00000040:
                {
                    if (matchBall.isWaiting()) {
                        return;
                    }
                    // If the ball is moving toward a different unit, a same-team target blocks
                    // input and aborts the selection. An opposite-team target is released with
                    // pendingState 5.
                    if (matchBall.isOwned() && matchBall.ownerIndex != idx) {
                        if (units[matchBall.ownerIndex].teamA == units[idx].teamA) {
                            matchBall.clearFlags(256);
                            return;
                        }
                        units[matchBall.ownerIndex].selected = false;
                        units[matchBall.ownerIndex].pendingState = 5;
                        units[matchBall.ownerIndex].setState(2);
                    }
                    units[idx].selected = true;
                    units[idx].setState(10);
                    // Counts selections per unit in column 0 of unitMatchStats. An idx above 7 throws
                    // here.
                    unitMatchStats[idx][0]++;
                    if (Level.pendingHit) {
                        Level.hitStep = 0;
                        Level.hitX = units[idx].x;
                        Level.hitY = units[idx].y;
                        Level.hitUnit = idx;
                        Level.hitSide = units[idx].rightSide ? 0 : 1;
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    matchBall.ownerIndex = matchBall.targetIndex = idx;
                    airborne = units[idx].rightSide;
                    if (units[idx].state == 0x00010000) {
                        dispatchAction(idx, 0x00000800);
                        return;
                    }
                    break;
                }
            // Goal, decided by the side of the pitch centre (0x13200, the x of formation slot 12)
            // the ball is on. The last holder celebrates or not, the others reset, the keeper of
            // that side is noted, the screen shakes for 10 frames and the score goes into the
            // statistics.
            case 0x00000080:
                {
                    bestTime = 0;
                    boolean goRight = matchBall.x > 0x13200;
                    for (int i = 0; i < 8; i++) {
                        if (i == Tank.lastHolder) {
                            if (units[i].rightSide == goRight && units[i].state != 1 && units[i].state != 0x00010000) {
                                units[i].setState(0x14);
                            } else if (units[i].rightSide != goRight) {
                                units[i].setState(0x15);
                            }
                        } else if (units[i].state != 0x00010000 && units[i].state != 1) {
                            units[i].setState(0xa);
                        }
                        if (units[i].selected) {
                            units[i].selected = false;
                        }
                    }
                    Tank.nearestIndex = matchBall.x < 0x13200 ? 3 : 7;
                    if (!matchBall.hasFlag(0x21)) {
                        matchBall.addFlags(0);
                        matchBall.addFlags(0x800);
                    }
                    shakeFramesLeft = 10;
                    overlayAnimId = (controlMode == 0 || controlMode == 1) ? 0x19 : 0;
                    updateTransition2();
                    menuClosed = false;
                    curveData[0] = sideGoals[0];
                    curveData[9] = sideGoals[1];
                    return;
                }
            // Ball flies free from idx; nobody is its target.
            case 0x00000100:
                matchBall.updateFlight();
                matchBall.addFlags(0);
                matchBall.addFlags(8);
                Tank.cooldown = -2;
                matchBall.targetIndex = -1;
                matchBall.ownerIndex = idx;
                updateTransition2();
                return;
            // Unit idx goes to state 9 and becomes the nearest unit.
            case 0x00000200:
                units[idx].setState(0x9);
                matchBall.addFlags(0x40);
                Tank.nearestIndex = idx;
                return;
            // Swaps the low and high halves of every unit's state, so the other side acts, then
            // rebuilds the formation.
            case 0x00000800:
                for (int i = 0; i < 8; i++) {
                    if ((units[i].state & 0xFFFF) != 0) {
                        units[i].state = units[i].state << 16;
                    } else {
                        units[i].state = units[i].state >> 16;
                    }
                }
                applyPhase(idx, 3);
                clearSoftKeyHeld();
                return;
            // Every active unit is set to 0x13, the state 2 units are shifted to 4, and the
            // nearest unit to idx is shifted back to controlled.
            case 0x00001000:
                {
                    for (int index = 0; index < 8; ++index) {
                        if (units[index].state != 0x00010000 && units[index].state != 1 && units[index].unitType != -1) {
                            units[index].setState(0x13);
                        }
                    }
                    applyPhase(idx, 2);
                    for (int index = 0; index < 8; ++index) {
                        if (units[index].state == 0x00000002 || units[index].state == 0x00020000) {
                            units[index].state = units[index].state << 1;
                        }
                    }
                    int target = units[idx].findNearest(true, true, true);
                    if (units[target].state == 0x00000004 || units[target].state == 0x00040000) {
                        units[target].state = units[target].state >> 1;
                    }
                    updateTransition2();
                    return;
                }
            // Unit idx passes on after a special: its partner becomes controlled, or during a hit
            // the partner starts its own special.
            case 0x00002000:
                units[idx].selected = false;
                airborne = units[idx].rightSide;
                applyPhase(idx, 3);
                for (int i = 0; i < 8; i++) {
                    if (units[i].unitType != 2 && units[i].unitType != -1) {
                        units[i].setState(0);
                    }
                }
                if (units[idx].teamA) {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].teamA && units[i].state == 0x00000002) {
                            units[i].state = 0x00000004;
                        }
                    }
                    if (!Level.pendingHit) {
                        units[units[idx].partner].state = 0x00000002;
                    } else {
                        updateTransition2();
                        countdowns[0] = 100;
                        dispatchAction(units[idx].partner, 0x02000000);
                    }
                }
                units[units[idx].partner].setState(11);
                matchBall.addFlags(0);
                if (Level.hasFlag(0x00800000)) {
                    matchBall.addFlags(2 + 16);
                    matchBall.aimAt(units[idx].partner, 3, units[idx].frames[2]);
                    return;
                }
                matchBall.addFlags(8 + 1024);
                matchBall.targetIndex = -1;
                matchBall.ownerIndex = idx;
                // Slide ahead of the unit in the direction it faces.
                matchBall.setPosition(matchBall.x + (((units[idx].facing & 1) == 0) ? 2 * 640 * 40 : -(2 * 640 * 40)), matchBall.y);
                matchBall.height = units[matchBall.ownerIndex].frames[2];
                matchBall.gravity = 200;
                matchBall.drainRate = 100;
                return;
            // Ball goes free from idx; held units react by facing (3 when facing each other, else
            // 1) and the ball moves 40 pixels ahead.
            case 0x00008000:
                matchBall.addFlags(0);
                matchBall.addFlags(8);
                matchBall.targetIndex = -1;
                matchBall.ownerIndex = idx;
                for (int i = 0; i < 8; i++) {
                    if (units[i].selected) {
                        units[i].selected = false;
                        if (units[i].direction == 1 && units[idx].direction == 3
                                || units[i].direction == 3 && units[idx].direction == 1)
                            units[i].pendingState = 3;
                        else units[i].pendingState = 1;
                        units[i].setState(2);
                        if (idx >= 0 && idx <= 7) {
                            int destX = matchBall.x + (((units[idx].facing & 1) == 0) ? 640 * 40 : -(640 * 40));
                            matchBall.setPosition(destX, matchBall.y);
                        }
                    }
                }
                if (gameStage == 10) {
                    lastPressed = true;
                    animStep = 0;
                    Tank.cooldown = -3;
                }
                updateTransition2();
                return;
            // Starts the replay about 30 slots before the stored position, with slowed frames.
            case 0x00010000:
                {
                    if (matchBall.x < 0x13200) {
                        queueKey(0xE);
                    } else {
                        queueKey(0xF);
                    }
                    Actor btn = buttons[0];
                    overlayAnimId = -1;
                    btn.animId = -1;
                    shakeFramesLeft = 0;
                    replayRunning = true;
                    // Ring example for the replayReadSlot choice below. With combo low half 50 and
                    // replayOldestSlot 10, 10 + 30 < 50, so the slot is (130 + 50 - 30) % 130 = 20. With
                    // combo low half 10, the same formula wraps to 110.
                    frameDelay = 140;
                    // Scroll start position, 30 steps behind the combo position on a ring of 130.
                    if (replayOldestSlot > (combo & 0xffff))
                        if (replayOldestSlot + 30 < 0x82 + (combo & 0xffff))
                            replayReadSlot = (0x82 + (combo & 0xffff) - 30) % 0x82;
                        else replayReadSlot = replayOldestSlot;
                    else if (replayOldestSlot + 30 < (combo & 0xffff))
                        replayReadSlot = (0x82 + (combo & 0xffff) - 30) % 0x82;
                    else replayReadSlot = replayOldestSlot;
                    buttons[1].setAnimation(0, buttons[1].facing);
                    replayRecording = false;
                    return;
                }
            // Once the ball has settled nobody owns it, and the unit nearest to it is sent after
            // it.
            case 0x00020000:
                if (matchBall.isSettled()) {
                    matchBall.ownerIndex = -1;
                    for (int i = 0; i < 8; ++i) {
                        Level unit = units[i];
                        if (unit.unitType == 12) {
                            unit.setState(0);
                            if (unit.state == 0x00000002 || unit.state == 0x00020000)
                                unit.state <<= 1;
                        }
                    }
                    if (Level.hasFlag(0x0400)) {
                        int act = matchBall.findNearest(true, true, true);
                        units[act].setState(0xC);
                        if (units[act].state != 0x00000002 && units[act].state != 0x00020000) {
                            for (int i = 0; i < 8; i++)
                                if (units[i].state == 0x00000002 || units[i].state == 0x00020000)
                                    units[i].state <<= 1;
                            units[act].state >>= 1;
                        }
                    }
                    if (Level.hasFlag(0x01000000)) {
                        units[matchBall.findNearest(false, true, true)].setState(0xC);
                        return;
                    }
                }
                break;
            // Cases 0x40000 to 0x200000 set unit states for special ball handling.
            case 0x00040000:
                if ((units[idx].state & 0xFFFF) != 0 && !matchBall.isOwned()) {
                    // Cases 0x40000, 0x100000 and 0x200000 act on the unit only when it is active
                    // and the ball is not moving. The aimDirection or flag updates that follow
                    // still run.
                    units[idx].setState(15);
                }
                matchBall.aimDirection = 0;
                return;
            // Unit idx takes the ball and aims in direction 1.
            case 0x00080000:
                units[idx].setState(16);
                matchBall.targetIndex = matchBall.ownerIndex = idx;
                matchBall.aimDirection = 1;
                return;
            case 0x00100000:
                if ((units[idx].state & 0xFFFF) != 0 && !matchBall.isOwned()) {
                    units[idx].setState(17);
                    if (Level.dragMode == 1) {
                        int saved = units[units[idx].partner].saved;
                        units[units[idx].partner].setState(18);
                        units[units[idx].partner].saved = saved;
                    }
                    Level.lastUnit = idx;
                }
                matchBall.addFlags(0x80);
                return;
            case 0x00200000:
                if ((units[idx].state & 0xFFFF) != 0 && !matchBall.isOwned()) {
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    matchBall.addFlags(0x80);
                    matchBall.ownerIndex = matchBall.targetIndex = idx;
                    units[idx].selected = true;
                    return;
                }
                break;
            // Pass to Level.lastUnit, with a high ball for type 16 or an aimed type 18.
            case 0x00400000:
                if (units[idx].selected && (units[idx].state & 0xFFFF) != 0) {
                    units[idx].selected = false;
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    matchBall.addFlags(0x80);
                    Level.dragMode = 0;
                    if (units[idx].unitType == 16 || (units[idx].unitType == 18 && units[idx].nearAim >= 1))
                        matchBall.aimAt(Level.lastUnit, 0x00000004, matchBall.height);
                    else matchBall.aimAt(Level.lastUnit, 0, units[idx].frames[2]);
                    int savedState3 = units[Level.lastUnit].saved;
                    units[Level.lastUnit].setState(11);
                    units[Level.lastUnit].saved = savedState3;
                    return;
                }
                break;
            // Stops storing replay positions.
            case 0x00800000:
                replayRecording = false;
                return;
            case 0x01000000:
                {
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    matchBall.addFlags(0x80);
                    Level.dragMode = 0;
                    matchBall.aimAt(Level.lastUnit, 0, matchBall.height);
                    int savedState2 = units[Level.lastUnit].saved;
                    units[Level.lastUnit].setState(11);
                    units[Level.lastUnit].saved = savedState2;
                    return;
                }
            // Starts a special move for idx's side; the home side gets a full-bar or half-bar band
            // by its bar, the away side type 2.
            case 0x02000000:
                queueKey(0x7);
                controlMode = units[idx].teamA ? 0 : 1;
                frameDelay = 140;
                if (controlMode == 0) {
                    if (countdowns[0] >= 100) {
                        startRace(0);
                        bonusLevel = 1;
                    } else if (countdowns[0] >= 50) {
                        startRace(1);
                        bonusLevel = 2;
                    }
                } else {
                    startRace(2);
                    if (countdowns[1] >= 100) bonusLevel = 1;
                    else if (countdowns[1] >= 50) bonusLevel = 2;
                }
                bonusActive = true;
                if (units[idx].teamA) units[idx].state = 0x00000004;
                units[idx].setState(0x00000000);
                Level.pickState = 0;
                return;
            // End of the match: result sound, each unit set to celebrate (0x14) or not (0x15), and
            // the event queue reset.
            case 0x04000000:
                if (matchResult == resultHomeWin) queueKey(0xC);
                else queueKey(0xD);
                bestTime = 0;
                Tank.lastHolder = -1;
                if (!matchBall.hasFlag(0x21)) {
                    matchBall.addFlags(0);
                    matchBall.addFlags(0x800);
                }
                for (int i = 0; i < 8; i++) {
                    boolean oppOnEnd;
                    if (units[i].teamA) oppOnEnd = matchResult == resultHomeWin;
                    else
                        oppOnEnd = matchResult == resultAwayWin || (mode == 4 && matchResult == resultDraw);
                    // Team-A units get 0x14 only when matchResult equals resultHomeWin. Other units
                    // get 0x14 when matchResult is resultAwayWin, or resultDraw in mode 4. All
                    // remaining cases get 0x15.
                    units[i].setState(oppOnEnd ? 0x14 : 0x15);
                }
                buttons[1].setAnimation(0, buttons[1].facing);
                updateTransition2();
                cameraBuffer = new int[3 * 15];
                break;
            // Looks for a unit with animation 23 beyond the target to send the ball on to.
            case 0x08000000:
                if (Level.targetUnit != -1 && Level.pickState == 0x10000) {
                    boolean rightSide;
                    // The right-side scan covers units 0 to 2 and the left-side scan 4 to 6. The
                    // end is exclusive, so units 3 and 7 are never picked. targetUnit is cleared
                    // first, so it stays -1 when nothing matches, which resets the ball.
                    int start = (rightSide = units[Level.targetUnit].rightSide) ? 0 : 4;
                    int end = rightSide ? 3 : 7;
                    int uTmp = Level.targetUnit;
                    Level.targetUnit = -1;
                    for (int i = start; i < end; i++) {
                        if (i != uTmp && differs(rightSide, units[i].x > units[uTmp].x) && units[i].animId == 23) {
                            Level.targetUnit = i;
                            break;
                        }
                    }
                    if (Level.targetUnit != -1) {
                        matchBall.targetX = units[Level.targetUnit].x;
                        matchBall.targetY = units[Level.targetUnit].y;
                    } else {
                        matchBall.chooseTarget();
                    }
                    matchBall.aimDirection = -1;
                    return;
                }
                break;
            // The active unit gets pendingState 6 and is set to 2.
            case 0x10000000:
                if (Level.activeUnit != -1) {
                    units[Level.activeUnit].pendingState = 6;
                    units[Level.activeUnit].setState(0x02);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formation for the phase: 0 kickoff, 1 the carrier's lane, 2 chase, 3 change of possession.
     */
    private static void applyPhase(int unit, int phase) {
        switch (phase) {
            case 0:
                arrangeUnits(unit, 1);
                arrangeFormation(100);
                cellDirection = -1;
                break;

            case 1:
                if (cellDirection != -1) arrangeUnits(unit, 3);
                break;

            case 2:
                arrangeUnits(unit, 4);
                arrangeFormation(99);
                break;

            case 3:
                arrangeUnits(unit, 1);
                arrangeFormation(101);
                cellDirection = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Sets cellDirection from the carrier's position. A row test splits at y 46336 and two lane
     * limits split x; right-side units use slots 2, 3, 6 to 9 and left-side units the mirror. With
     * the previous position given, only crossing a limit changes the slot.
     */
    public static void chooseDirection(int unit, int oldX, int oldY) {
        Level u = units[unit];
        int px = u.x;
        int py = u.y;

        boolean first = (oldX == -1 && oldY == -1);
        cellDirection = -1;

        // Right-side units mirror the X comparisons.
        boolean rs = u.rightSide;
        int sign = rs ? 1 : -1;
        int XB = rs ? 113408 : 36864;  // outer lane X threshold
        int XC = rs ?  64000 : 91136;  // center lane X threshold
        final int base = rs ? 0 : 6;

        // Example: a right-side carrier at x 80000, y 50000 on its first call is past 64000 but
        // before 113408, so slot 8.
        if (py >= 46336 && (first || oldY < 46336)) {
            if (sign * px < sign * XC) {
                cellDirection = 2 + base;
            } else if (sign * px < sign * XB) {
                cellDirection = 8 - base;
            } else {
                cellDirection = 7 - base;
            }
        } else if (py < 46336 && (first || oldY >= 46336)) {
            if (sign * px < sign * XC) {
                cellDirection = 3 + base;
            } else if (sign * px < sign * XB) {
                cellDirection = 9 - base;
            } else {
                cellDirection = 6 - base;
            }
        }

        if (!first) {
            // Lane-boundary crossings override the row-based choice.
            if (sign * px < sign * XC && sign * oldX >= sign * XC) {
                if (py >= 46336) cellDirection = 2 + base;
                else cellDirection = 3 + base;
            } else if (sign * px >= sign * XC
                    && sign * oldX < sign * XC) {
                if (py >= 46336) {
                    cellDirection = 8 - base;
                } else {
                    cellDirection = 9 - base;
                }
            }

            if (sign * px < sign * XB && sign * oldX >= sign * XB) {
                if (py >= 46336) {
                    cellDirection = 8 - base;
                } else {
                    cellDirection = 9 - base;
                }
            } else if (sign * px >= sign * XB
                    && sign * oldX < sign * XB) {
                if (py >= 46336) {
                    cellDirection = 7 - base;
                } else {
                    cellDirection = 6 - base;
                }
            }
        }

        // Moves the other units to follow the new slot.
        applyPhase(unit, 1);

        if (first) {
            u.moved = true;
        }
    }

    /** Assigns each active unit a formation direction for the given phase. */
    private static void arrangeUnits(int triggerIndex, int phase) {
        int slotCount = 0;

        if (phase == 1) {
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.state & 0xffff) != 0
                    && unit.state != 1) {
                    int offset = unit.rightSide ? 0 : 6;
                    if (slotCount == 0) unit.animIndex = 9 - offset;
                    else if (slotCount == 1)
                        unit.animIndex = 3 + offset;
                    else
                        unit.animIndex = 2 + offset;
                    slotCount++;
                    positionUnit(i, -20, 20, -10, 10);
                } else {
                    unit.animIndex = -1;
                }
            }
        } else if (phase == 4) {
            int anchor = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.state & 0xffff) == 0 || unit.state == 1)
                    continue;
                // Distance to the own keeper, unit 3 or 7.
                int pair = unit.actorIndex < 3 ? 3 : 7;
                int dist = unit.x - units[pair].x;
                if (dist < 0) dist = -dist;
                if (dist < bestDist) {
                    bestDist = dist;
                    anchor = i;
                }
            }
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.state & 0xffff) == 0 || unit.state == 1) {
                    unit.animIndex = -1;
                    continue;
                }
                int offset = unit.rightSide ? 6 : 0;
                if (i == anchor) unit.animIndex = 6 - offset;
                else {
                    if (slotCount == 0)
                        unit.animIndex = 10 - offset;
                    else if (slotCount == 1)
                        unit.animIndex = 2 + offset;
                    else
                        unit.animIndex = 6 - offset;
                    slotCount++;
                }
                positionUnit(i, -20, 20, -10, 10);
            }
        } else if (phase == 3) {
            int nextA = -1;
            int nextB = -1;
            int offset = units[triggerIndex].rightSide ? 0 : 6;
            // The slots that follow the carrier's slot: for slot 2 they are 10 and 3, for 8 or 9
            // the other one of the pair and the centre slot 12.
            if (cellDirection == 2 + offset) {
                nextA = 10 - offset;
                nextB = 3 + offset;
            } else if (cellDirection == 3 + offset) {
                nextA = 10 - offset;
                nextB = 2 + offset;
            } else if (cellDirection != 6 - offset && cellDirection != 7 - offset) {
                if (cellDirection == 8 - offset || cellDirection == 9 - offset) {
                    nextA = (cellDirection == 8 - offset)
                            ? cellDirection + 1 : cellDirection - 1;
                    nextB = 12;
                }
            } else {
                nextA = (cellDirection == 6 - offset)
                        ? cellDirection + 1 : cellDirection - 1;
                nextB = 10 - offset;
            }
            int idleNext = -1;
            int idleDist = -2147483647;
            for (int i = 0; i < 8; i++) {
                Level u = units[i];
                if ((u.state & 0xffff) == 0
                    || u.state == 1
                    || i == triggerIndex)
                    continue;
                // The unit furthest ahead of the trigger unit gets nextA.
                int d = (u.rightSide
                        ? u.x - units[triggerIndex].x
                        : units[triggerIndex].x - u.x);
                if (d > idleDist) {
                    idleDist = d;
                    idleNext = i;
                }
            }
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.state & 0xffff) == 0
                    || unit.state == 1) {
                    unit.animIndex = -1;
                    continue;
                }
                if (i == triggerIndex) unit.animIndex = cellDirection;
                else if (i == idleNext) unit.animIndex = nextA;
                else if (slotCount == 0) {
                    unit.animIndex = nextB;
                    slotCount = 1;
                } else {
                    unit.animIndex = nextA;
                }
                positionUnit(i, 0, 0, 0, 0);
            }
        }
    }



	/**
	 * countSmall, countLarge and countMedium are named counts kept beside the resources.
	 */
	public static int countSmall = 4;
	public static int countLarge = 10;
	public static int countMedium = 7;

	/**
	 * Map cells of the pitch, two bytes each, read in loading step 4.
	 */
	static byte[] resourceData = null;
	static int resourceIndex = 0;
	static int[] stepTable = {0, 1, 4, 5, 0};

	static final byte[] moveVecA = {
			6, 9, 13, 8, 24, 17, 14, 7, 21, 26,
			23, 5, 3, 2, 29, 30, 32, 33, 36, 38
	};
	static int moveIndex = 0;

	public static int[] meterLimits;

	public static int difficulty2 = 0;

	public static int shieldTime;
	public static boolean soundLoaded = false;

	public static int screenShake = 0;

	/** formation target offsets (x, y pairs, 8.8 fixed point), indexed by a unit's formation slot */
	static final int[] formationSpots = {21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344, 40960, 24064, 40960, 131840,
			26112, 135680, 57344, 102400, 56320, 102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336};

	/**
	 * Time up to which the match clock has been counted.
	 */
	public static long timerLast;
	/**
	 * Last time the HUD panel was refreshed.
	 */
	static long lastSave;
	/**
	 * Frames of grace after the goal target is reached; checkTimerEnd counts it down.
	 */
	public static int totalGames;

	/**
	 * Kit bytes of the two teams: 0 to 6 the first, 7 to 13 the second.
	 */
	static byte[] choiceBuf = new byte[14];

	/**
	 * Frame count of the script, raised by advanceScript each frame the bubble is closed.
	 */
	static int scriptStep;

	static int scriptActionCount;

	static short[] scriptActions;

	static boolean[] scriptActionDone;

	/**
	 * Condition value the script entries are matched against.
	 */
	static boolean scriptCondition;

	static short[] scriptDialogs;

	static boolean[] scriptDialogDone;

	static int scriptDialogCount;

	static boolean scriptActive = false;
	/**
	 * Set when an image is to get the alternate palette; unpackImage uses and clears it.
	 */
	static boolean hasSave;

	/**
	 * Chooses partners and positions for the side in the high half. 100 marks the opposite number
	 * (i ± 4); 101 does the same but the nearest opponent of the first active unit marks it; 99
	 * moves them onto formation slots 3, 4 and 2.
	 */
	private static void arrangeFormation(int i) {
		int i2;
		int i3 = 0;
		if (i == 100) {
			for (int i4 = 0; i4 < 8; i4++) {
				if ((units[i4].state & 0x7fff0000) == 0 || units[i4].state == 65536) {
					units[i4].partner = -1;
				} else {
					// Unit i's opposite number is 4 places away: 2 marks 6 and 6 marks 2.
					units[i4].partner = i4 >= 4 ? i4 - 4 : i4 + 4;
					positionUnit(i4, 12, 20, 0, 20);
				}
			}
			return;
		}
		if (i == 101) {
			int i5 = -1;
			int i6 = -1;
			int i7 = 0;
			while (true) {
				if (i7 >= 8) {
					break;
				}
				if ((units[i7].state & 0xffff) != 0 && units[i7].state != 1 && units[i7].active) {
					i6 = units[i7].findNearest(!units[i7].teamA, true, true);
					units[i6].partner = i7;
					i5 = i7;
					break;
				}
				i7++;
			}
			for (int i9 = 0; i9 < 8; i9++) {
				if ((units[i9].state & 0x7fff0000) == 0 || units[i9].state == 65536) {
					units[i9].partner = -1;
				} else {
					if (i9 != i6) {
						units[i9].partner = i9 >= 4 ? i9 - 4 : i9 + 4;
						if (units[i9].partner == i5) {
							units[i9].partner = i6 >= 4 ? i6 - 4 : i6 + 4;
						}
					}
					positionUnit(i9, 12, 20, 0, 20);
				}
			}
			return;
		}
		if (i == 99) {
			for (int i10 = 0; i10 < 8; i10++) {
				if ((units[i10].state & 0x7fff0000) != 0 && units[i10].state != 65536) {
					// Formation slots go 3, 4, then 2 for the rest, plus 6 on the right side; each
					// slot indexes an x, y pair in formationSpots.
					int i11 = units[i10].rightSide ? 0 : 6;
					if (i3 == 0) {
						i2 = 3 + i11;
					} else {
						i2 = i3 == 1 ? 4 + i11 : 2 + i11;
					}
					units[i10].animIndex = i2;
					i3++;
					positionUnit(i10, -20, 20, -10, 10);
				}
			}
		}
	}

	/**
	 * Gives unit i a target: its formation slot plus a random offset, mirrored for left-side
	 * units, or a point near its partner when it has no slot.
	 */
	public static void positionUnit(int i, int i2, int i3, int i4, int i5) {
		int i6 = units[i].rightSide ? 1 : -1;
		units[i].snapped = false;
		// Offsets are random pixels shifted into 8.8.
		int randomRange = Actor.randomRange(i2, i3) << 8;
		int randomRange2 = Actor.randomRange(i4, i5) << 8;
		if (units[i].animIndex != -1) {
			units[i].targetX = (randomRange * i6) + formationSpots[units[i].animIndex << 1];
			units[i].targetY = randomRange2 + formationSpots[(units[i].animIndex << 1) + 1];
			// The target is kept on the pitch by clampTarget.
			units[i].clampTarget();
		} else if (units[i].partner != -1) {
			units[i].targetX = units[units[i].partner].x - (i6 * randomRange);
			units[i].targetY = units[units[i].partner].y + randomRange2;
			units[i].clampTarget();
			units[i].positioned = true;
		}
	}

	/** counts the match clock down and refreshes the panel once a second */
	private static void tickTimer() {
		// While the clock may not run, both marks follow the frame start so the pause is not
		// counted later.
		if (!menuClosed || inMatchMenu || gameStage != -1 || activeSlot >= 0) {
			lastSave = frameStartTime;
			timerLast = frameStartTime;
			return;
		}
		if (matchLimitOption <= 3) {
			// Takes the frame time from the clock, never below 0: at 500 ms left a 600 ms frame
			// gives 0.
			timeLeftMs -= frameStartTime - timerLast;
			timerLast = frameStartTime;
			if (timeLeftMs < 0L) {
				timeLeftMs = 0L;
			}
		}
		if (frameStartTime - lastSave >= 1000L) {
			lastSave = frameStartTime;
			// The HUD panel is refreshed once a second.
			Level.refreshPanel(0, true);
			Level.refreshFlag(airborne, 8);
		}
	}

	/**
	 * 0 gives minutes and 1 seconds: 125000 ms gives 2 and 5.
	 */
	private static int remainingTime(int i) {
		return (int) (i == 0 ? timeLeftMs / 60000L : (timeLeftMs / 1000L) % 60L);
	}

	/**
	 * Returns true when the match is over and sets matchResult: in timed matches at 0 ms by the
	 * score, otherwise when a team reaches winningGoals and the grace count in totalGames has run
	 * out.
	 */
	private static boolean checkTimerEnd() {
		if (matchLimitOption <= 3) {
			if (timeLeftMs == 0L) {
				if (sideGoals[0] > sideGoals[1]) {
					matchResult = resultHomeWin;
				} else if (sideGoals[0] == sideGoals[1]) {
					matchResult = resultDraw;
				} else {
					matchResult = resultAwayWin;
				}
				return true;
			}
		} else if (sideGoals[0] == winningGoals) {
			matchResult = resultHomeWin;
			int i = totalGames;
			totalGames = i - 1;
			if (i <= 0) {
				return true;
			}
		} else if (sideGoals[1] == winningGoals) {
			matchResult = resultAwayWin;
			int i2 = totalGames;
			totalGames = i2 - 1;
			if (i2 <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees the match sheets and tile images so menu sheets fit in memory.
	 */
	private static void releaseImages() {
		releaseSprite(0);
		releaseSprite(1);
		releaseSprite(7);
		releaseSprite(10);
		releaseSprite(17);
		releaseSprite(19);
		buffer = null;
		bufferGraphics = null;
		imageFront = null;
		imageBack = null;
		replayRunning = false;
		menuClosed = false;
	}

	/**
	 * Reads four units of one team from a team record starting at offset 18 and places them on
	 * their anchors; i is 0 for the first team and 4 for the second. Returns the offset reached.
	 */
	private static int loadUnits(byte[] bArr, int i) {
		int i2 = 16;
		for (int i3 = 0; i3 < 4; i3++) {
			i2 += 2;
			int unitType = readSignedShortBE(bArr, i2);
			// Clip, kind and role are read only while loading; otherwise the three shorts are
			// skipped.
			if (screenState == 4) {
				Actor entity = units[i3 + i];
				i2 += 2;
				entity.clipIndex = readSignedShortBE(bArr, i2);
				Level actor2 = units[i3 + i];
				i2 += 2;
				actor2.kind = readSignedShortBE(bArr, i2);
				Level actor3 = units[i3 + i];
				i2 += 2;
				actor3.role = readSignedShortBE(bArr, i2);
			} else {
				i2 += 6;
			}
			units[i3 + i].facing = i == 0 ? 0 : 1;
			units[i3 + i].animId = -1;
			units[i3 + i].setAnimation(0, units[i3 + i].facing);
			units[i3 + i].x = anchorPoints[i3 + i][0] << 8;
			units[i3 + i].y = anchorPoints[i3 + i][1] << 8;
			if (unitType == 0) {
				i2 += 2;
				// Range is 3 pixels plus value * 256 / 25 in 8.8: 50 gives 768 + 512 = 1280, 5
				// pixels.
				units[i3 + i].range = 768 + (readSignedShortBE(bArr, i2) << 8) / 25;
			} else if (i3 == 3) {
				i2 += 2;
				units[i3 + i].range = 256 + (readSignedShortBE(bArr, i2) << 8) / 25;
			}
			i2 += 2;
			units[i3 + i].power = readSignedShortBE(bArr, i2) << 8;
			i2 += 2;
			// Stamina starts at its base value.
			units[i3 + i].baseStamina = units[i3 + i].stamina = readSignedShortBE(bArr, i2);
			units[i3 + i].setState(-1);
			units[i3 + i].active = false;
			units[i3 + i].actorIndex = i3 + i;
			units[i3 + i].moveSpeed = units[i3 + i].range;
			if (i == 0) {
				units[i3 + i].teamA = true;
				units[i3 + i].rightSide = true;
				units[i3 + i].direction = 1;
				units[i3 + i].palette = 0 + units[i3 + i].role;
			} else {
				units[i3 + i].teamA = false;
				units[i3 + i].rightSide = false;
				units[i3 + i].direction = 3;
				units[i3 + i].palette = 2 + units[i3 + i].role;
			}
			if (unitType == 0) {
				i2 += 2;
				units[i3 + i].accuracy = readSignedShortBE(bArr, i2);
				i2 += 2;
				units[i3 + i].defense = readSignedShortBE(bArr, i2);
				// Field units start in state 4; the second team starts in the high half.
				units[i3 + i].state = i == 0 ? 4 : 262144;
				units[i3 + i].boxOffset = new int[]{-25, 25};
			} else if (unitType == 1) {
				i2 += 2;
				units[i3 + i].defense = readSignedShortBE(bArr, i2);
				i2 += 2;
				int boxWidth = readSignedShortBE(bArr, i2);
				i2 += 2;
				// The box half height is 12 percent of the value in 8.8: 50 gives 1536, 6 pixels.
				int boxHalfHeight = (readSignedShortBE(bArr, i2) * 12 << 8) / 100;
				i2 += 2;
				int boxDepth = readSignedShortBE(bArr, i2);
				if (i == 0) {
					// The keeper starts in state 1, or 1 shifted into the high half for the second
					// team.
					units[i3 + i].state = 1;
				} else {
					units[i3 + i].state = 65536;
				}
				units[i3 + i].boxValid = true;
				units[i3 + i].boundingBox = new int[]{-boxWidth << 8, -boxHalfHeight, boxDepth << 8, boxHalfHeight};
				units[i3 + i].boxOffset = new int[]{-25, 25};
			}
		}
		return i2;
	}

	/**
	 * Loads both teams from their records, overrides the own team with saved values and, while
	 * loading, builds their icons and the four extra actors from record 57.
	 */
	private static void loadLevelData() {
		loadUnits(readChunk(openResource(strings[44]), homeTeamId), 0);
		loadPlayerChoices(true);
		if (screenState == 4) {
			drawUnitIcons(true);
		}
		loadUnits(readChunk(openResource(strings[44]), awayTeamId), 4);
		loadPlayerChoices(false);
		if (screenState == 4) {
			drawUnitIcons(false);
			releaseSprite(2);
		} else if (screenState == 5 && canContinue && (saveData[20] == 1 || saveData[20] == 2)) {
			// In season stages 1 and 2 the second team is read from record 51 or 52 after the
			// screen has started.
			loadUnits(readChunk(openResource(strings[44]), 50 + saveData[20]), 4);
		}
		if (screenState == 4) {
			byte[] unpackImage3 = readChunk(openResource(strings[44]), 57);
			dialogSide = new Actor[4];
			int i5 = 2;
			for (int i6 = 0; i6 < 4; i6++) {
				i5 += 2;
				i5 += 2;
				i5 += 2;
				// Each entry is six shorts; the first two are skipped.
				int readSignedShortBE = readSignedShortBE(unpackImage3, i5);
				dialogSide[i6] = new Actor(17, readSignedShortBE);
				Actor actor = dialogSide[i6];
				i5 += 2;
				actor.facing = readSignedShortBE(unpackImage3, i5);
				Actor actor2 = dialogSide[i6];
				i5 += 2;
				actor2.x = readSignedShortBE(unpackImage3, i5) << 8;
				Actor actor3 = dialogSide[i6];
				i5 += 2;
				actor3.y = readSignedShortBE(unpackImage3, i5) << 8;
				// Sound ids 8 to 11 follow the units' 0 to 7; the ball uses 12.
				dialogSide[i6].actorIndex = 8 + i6;
				dialogSide[i6].boxOffset = new int[]{-47, 47};
			}
		}
	}

	/**
	 * Copies saved player values into the own team's units: all four when the first team is team
	 * 0, only unit 0 in the finals, all four of the second team when it is team 0.
	 */
	private static void loadPlayerChoices(boolean z) {
		int i = -1;
		int i2 = 4;
		// The second team's palettes start at 2.
		int i3 = z ? 0 : 2;
		if (z) {
			if (homeTeamId == 0) {
				i = 0;
			} else if (canContinue && saveData[20] >= 8) {
				i = 0;
				i2 = 1;
			}
		} else if (awayTeamId == 0) {
			i = 4;
		}
		if (i >= 0) {
			for (int i4 = 0; i4 < i2; i4++) {
				if (screenState == 4) {
					// Save data holds 13 bytes per unit from offset 82: clip, kind, role, range,
					// then baseStamina at +5, accuracy and defense at +6 and +7, and height at +8.
					units[i4 + i].clipIndex = saveData[82 + (i4 * 13) + 0];
				}
				units[i4 + i].kind = saveData[82 + (i4 * 13) + 1];
				units[i4 + i].role = saveData[82 + (i4 * 13) + 2];
				units[i4 + i].palette = i3 + units[i4 + i].role;
				if (i4 < 3) {
					units[i4 + i].range = 768 + ((saveData[82 + (i4 * 13) + 3] << 8) / 25);
				} else if (i4 == 3) {
					units[i4 + i].range = 256 + ((saveData[82 + (i4 * 13) + 3] << 8) / 25);
				}
				Level actor = units[i4 + i];
				short s = saveData[82 + (i4 * 13) + 5];
				units[i4 + i].stamina = s;
				actor.baseStamina = s;
				if (i4 < 3) {
					units[i4 + i].accuracy = saveData[82 + (i4 * 13) + 6];
					units[i4 + i].defense = saveData[82 + (i4 * 13) + 7];
				} else {
					units[i4 + i].defense = saveData[82 + (i4 * 13) + 6];
					units[i4 + i].boundingBox[1] = -(((saveData[82 + (i4 * 13) + 8] << 8) * 12) / 100);
					units[i4 + i].boundingBox[3] = ((saveData[82 + (i4 * 13) + 8] << 8) * 12) / 100;
				}
			}
		}
	}

	/**
	 * Creates the ball on unit 0, not moving and not owned.
	 */
	private static void initTower() {
		matchBall = new Tank(0, 0);
		matchBall.x = units[0].x;
		matchBall.y = units[0].y;
		matchBall.speed = 0;
		matchBall.moveSpeed = 0;
		matchBall.ownerIndex = -1;
		matchBall.targetIndex = -1;
		matchBall.boxValid = true;
		matchBall.actorIndex = 12;
		// The ball box is ±3 pixels in 8.8.
		matchBall.boundingBox = new int[]{-768, -768, 768, 768};
	}

	/**
	 * Clears all match state for a new match: script, replay, overlays, bars, score, statistics
	 * and the event queue, and ends any special.
	 */
	private static void resetGame() {
		scriptActive = false;
		scriptActions = null;
		scriptActionDone = null;
		scriptDialogs = null;
		scriptDialogDone = null;
		replayRecording = false;
		replayOldestSlot = 0;
		replayWriteSlot = replayOldestSlot;
		combo = 0;
		replayRunning = false;
		replayReadSlot = 0;
		scriptDialogOpen = false;
		scriptedScene = false;
		activeSlot = -1;
		openingPanelShown = true;
		animStep = 0;
		cameraFollowing = false;
		overlayAnimId = -1;
		shakeFramesLeft = 0;
		sideGoals = new short[2];
		countdowns = new int[2];
		meterLimits = new int[2];
		cameraBuffer = new int[45];
		// The camera starts at x 204, y 30.
		cameraX = 204;
		cameraY = 30;
		airborne = false;
		bonusLevel = 0;
		currentPhase = 0;
		curveData = new short[18];
		bestTime = -1;
		selectedUnit = -1;
		totalGames = 0;
		controlMode = 0;
		updateTransition2();
		Level.lastTouchIndex = -1;
		Level.ballOwner = -1;
		Level.passCounter = 0;
		Level.shotCounter = 0;
		Level.foulCounter = 0;
		Level.homeShots = 0;
		Level.awayShots = 0;
		Level.homeFouls = 0;
		Level.awayFouls = 0;
		Level.homeCorners = 0;
		Level.awayCorners = 0;
		firstFrame2 = true;
		menuClosed = false;
		Level.kickoffTeam = -1;
		unitMatchStats = new short[8][4];
		screenShake = 0;
	}

	/**
	 * Reads team i's 7 kit bytes into one half of choiceBuf, or the own team's from saveData when
	 * i is 0, and builds the kit cells of sprite 1; when the second team's colour equals the
	 * first's, its alternate colour is used.
	 */
	private static void drawChoice(int i, boolean z) {
		byte[] bArr = readChunk(openResource(strings[44]), i);
		int i2 = 2;
		int i3 = z ? 0 : 7;
		int i4 = z ? 0 : 2;
		for (int i5 = 0; i5 < 7; i5++) {
			byte[] bArr2 = choiceBuf;
			i2 += 2;
			bArr2[i3 + i5] = (byte) readSignedShortBE(bArr, i2);
		}
		if (i == 0) {
			System.arraycopy(saveData, 75, choiceBuf, i3, 7);
		}
		byte choice = choiceBuf[i3 + 2];
		if (!z && choice == choiceBuf[2]) {
			choice = choiceBuf[i3 + 3];
		}
		sprites[1].loadFrame(strings[39], 1 + choiceBuf[i3 + 1], choice, i4, 0);
		sprites[1].copyCache(1, (i4 + 1) * 55 + 0, (i4 + 1) * 55 + 0, (i4 * 55) + 0);
		if ((choiceBuf[i3 + 6] & 1) != 0) {
			sprites[1].loadFrame(strings[39], 4 + choiceBuf[i3 + 1], choice, i4, 1);
		}
		if ((choiceBuf[i3 + 6] & 2) != 0) {
			// Bit 2 of the kit flags also makes unpackImage use the alternate palette.
			hasSave = true;
			sprites[1].loadFrame(strings[39], 4 + choiceBuf[i3 + 1], choice, i4 + 1, 1);
		}
	}

	/**
	 * Builds the second kit part; when both teams use the same extra parts, the first team's cells
	 * are copied instead of built again.
	 */
	private static void drawSecondChoice(boolean z) {
		int i = z ? 0 : 7;
		int i2 = z ? 0 : 2;
		byte b = choiceBuf[i + 5];
		sprites[1].loadFrame(strings[39], 7 + choiceBuf[i + 4], b, i2, 2);
		sprites[1].copyCache(1, (i2 + 1) * 55 + 2, (i2 + 1) * 55 + 2, (i2 * 55) + 2);
		if (choiceBuf[i + 4] == 0) {
			sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2, 3);
			sprites[1].copyCache(1, (i2 + 1) * 55 + 3, (i2 + 1) * 55 + 3, (i2 * 55) + 3);
			return;
		}
		int i3 = 1;
		if (choiceBuf[4] != 0) {
			if (!z) {
				if ((choiceBuf[6] & 1) != 0 && (choiceBuf[i + 6] & 1) != 0) {
					i3 = 0;
				}
			}
		}
		if (i3 != 0) {
			if ((choiceBuf[i + 6] & 1) != 0) {
				sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2, 3);
			}
		} else {
			sprites[1].copyCache(1, (i2 * 55) + 3, (i2 * 55) + 3, 3);
		}
		int i4 = 1;
		if (choiceBuf[4] != 0) {
			if (!z) {
				if ((choiceBuf[6] & 2) != 0 && (choiceBuf[i + 6] & 2) != 0) {
					i4 = 0;
				}
			}
		}
		if (i4 != 0) {
			if ((choiceBuf[i + 6] & 2) != 0) {
				hasSave = true;
				sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2 + 1, 3);
			}
		} else {
			sprites[1].copyCache(1, (i2 + 1) * 55 + 3, (i2 + 1) * 55 + 3, 58);
		}
	}

	/**
	 * Builds the 8 icon cells of each unit with its kit and skin, copies them into the team's row
	 * of sprite 1, and sets clipIndex to the unit's place 0 to 3.
	 */
	private static void drawUnitIcons(boolean z) {
		int i = z ? 0 : 4;
		int i2 = z ? 0 : 2;
		for (int i3 = 0; i3 < 4; i3++) {
			applyKitColors(2, units[i + i3].kind);
			applySkinColors(2, 0, units[i + i3].role);
			sprites[2].cacheTiles(0, 15 + (units[i + i3].clipIndex * 8), 15 + (units[i + i3].clipIndex * 8) + 8 - 1, -1, false);
			sprites[1].copyCache(2, (i2 + 1) * 55 + 19 + (i3 * 8), (i2 + 1) * 55 + 19 + (i3 * 8) + 8 - 1, 15 + (units[i + i3].clipIndex * 8));
			units[i + i3].clipIndex = i3;
		}
		sprites[1].copyCache(1, (i2 * sprites[1].columns) + 19, (i2 * sprites[1].columns) + 19 + 32 - 1, ((i2 + 1) * sprites[1].columns) + 19);
	}

	/**
	 * Sets up a cell challenge from record 58: each unit's animation and position, the ball holder
	 * and the camera. Units 0 and 4 start active and the gauge starts at 50.
	 */
	private static void loadLevelState() {
		byte[] unpackImage = readChunk(openResource(strings[44]), 58);
		int i = 2;
		for (int i2 = 0; i2 < 8; i2++) {
			i += 2;
			int readSignedShortBE = readSignedShortBE(unpackImage, i);
			if (readSignedShortBE == 171) {
				// Animation 171 is replaced at random by 171 or 173.
				readSignedShortBE += Actor.randomRange(0, 2) << 1;
			}
			units[i2].setAnimation(readSignedShortBE, units[i2].facing);
			Actor actor = units[i2];
			i += 2;
			actor.x = readSignedShortBE(unpackImage, i) << 8;
			Actor actor2 = units[i2];
			i += 2;
			actor2.y = readSignedShortBE(unpackImage, i) << 8;
		}
		units[0].state = 8;
		units[0].setState(-1);
		units[4].state = 524288;
		units[4].setState(-1);
		i += 2;
		i += 2;
		int readSignedShortBE2 = readSignedShortBE(unpackImage, i);
		if (readSignedShortBE2 != -1) {
			matchBall.addFlags(1);
			matchBall.ownerIndex = readSignedShortBE2;
		}
		i += 2;
		cameraX = readSignedShortBE(unpackImage, i);
		i += 2;
		cameraY = readSignedShortBE(unpackImage, i);
		endSlot = 0;
		gaugeTarget = 50;
		difficulty2 = 0;
		gaugeValue = gaugeTarget;
		Level.inputEnabled = true;
		startCell = playedCell;
		bonusPoints = 0;
		panelX = 0;
		panelY = 204;
		panelRows = (short) (((panelY + 16) - 1) / 16);
		soundLoaded = false;
		cameraBuffer = null;
		cameraBuffer = new int[45];
		Level.replayMode = false;
		shieldTime = 0;
	}

	/** advances the scripted sequence by one step; returns true once every unit action has finished */
	private static boolean advanceScript() {
		boolean z = true;
		if (!scriptDialogOpen) {
			// Records in scriptActions are 8 shorts: action, start step, end step, unit, animation,
			// start value, end value, condition. Condition -1 matches always; otherwise it must
			// equal scriptCondition.
			scriptStep++;
			for (int i = 0; i < scriptActionCount; i++) {
				if (!scriptActionDone[i]) {
					z = false;
					short s = scriptActions[(i * 8) + 3];
					if (scriptStep == scriptActions[(i * 8) + 1]) {
						short s2 = scriptActions[(i * 8) + 7];
						// -1 matches whatever scriptCondition is.
						if (s2 == -1 || s2 == (scriptCondition ? 1 : 0)) {
							units[s].scriptAction = scriptActions[(i * 8) + 0];
							units[s].scriptState = 3;
							units[s].setAnimation(scriptActions[(i * 8) + 4], units[s].facing);
							units[s].scriptValue = scriptActions[(i * 8) + 5];
						}
					} else if (scriptStep == scriptActions[(i * 8) + 2]) {
						scriptActionDone[i] = true;
						units[s].scriptState = 4;
						units[s].scriptValue = scriptActions[(i * 8) + 6];
					}
				}
			}
			// Records in scriptDialogs are 6 shorts: step first, condition last. The first one whose
			// step matches opens a dialog and stops the scan. Ones whose step has already passed
			// are marked done without being shown.
			for (int i3 = 0; i3 < scriptDialogCount; i3++) {
				if (!scriptDialogDone[i3]) {
					if (scriptStep == scriptDialogs[(i3 * 6) + 0]) {
						short s5 = scriptDialogs[(i3 * 6) + 5];
						if (s5 == -1 || s5 == (scriptCondition ? 1 : 0)) {
							scriptDialogDone[i3] = true;
							scriptDialogOpen = true;
							dragMode = i3;
							dialogCounterD = 0;
							dialogCounterC = 0;
							defaultRow = 0;
							dialogCounterA = 0;
							continueAllowed = false;
							return z;
						}
					} else if (scriptStep > scriptDialogs[(i3 * 6) + 0]) {
						scriptDialogDone[i3] = true;
					}
				}
			}
		} else {
			z = false;
		}
		return z;
	}




    static int previousItem = -1;
    static final int[][] paletteB = {
        {-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
        {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}
    };
    /**
     * Sprite slot of each font: 8, 18 and 20.
     */
    public static final int[] baselineOffsets = {8, 18, 20};
    /**
     * Time of the last key or cursor move in the name editor.
     */
    static long lastBlinkTime = 0L;

    private static void drawScrollingText(String text, int y, int width, int flags) {
        // Moves 2 px left per frame and wraps every width px; the second copy, width px to the
        // right, fills the gap. For width=200 and frameCount=130, offsetX is -60. width must be
        // at least 2.
        int offsetX = (int) (-frameCount % ((long) (width / 2))) * 2;

        drawWrappedText(text, offsetX, y, flags);
        drawWrappedText(text, offsetX + width, y, flags);
    }

    /**
     * Draws string index at the position and with the flags stored for it in layoutTable.
     */
    private static void drawLocalizedString(int index) {
        drawWrappedText(strings[index], layoutTable[index << 1] >> 16, layoutTable[index << 1] & 0xffff, layoutTable[(index << 1) + 1]);
    }

    /**
     * Draws one string at the position and flags stored for another.
     */
    private static void drawLocalizedStringAt(int stringIndex, int layoutIndex) {
        drawWrappedText(strings[stringIndex], layoutTable[layoutIndex << 1] >> 16, layoutTable[layoutIndex << 1] & 0xffff, layoutTable[(layoutIndex << 1) + 1]);
    }

    /**
     * Draws text with wrapping, alignment, inline colour and font codes, and paging when
     * dialogShown is set. Flags: bits 0 to 3 colour, 16 centre or 32 right, 256 width limit from
     * the top byte (204 otherwise), 512 with 256 a black backing, 2048 '$' as colour, 0xf000 the
     * font. Returns the lines drawn and sets fontWidth.
     */
    private static int drawWrappedText(String text, int originX, int y, int flags) {
        if (text == null) {
            return 0;
        } else {
            int textLen = text.length();
            int lineStart = 0;
            int lineEnd = 0;
            int maxLineWidth = 0;
            int fontIndex = flags & 0xf000;
            int baseColor = flags & 15;
            // A width of 255 turns wrapping off and draws the whole text as one line.
            int maxLineWidthPx = (flags & 0xff000000) >> 24 & 255;
            boolean forceNewline = false;
            boolean softWrapAllowed = true;
            if ((flags & 256) != 0) {
                if ((flags & 512) != 0) {
                    forceNewline = true;
                }
            } else {
                maxLineWidthPx = 204;
            }

            if (maxLineWidthPx == 255) {
                softWrapAllowed = false;
                lineEnd = textLen;
            }

            boolean inlineColorMode = (flags & 2048) != 0;
            if (dialogShown) {
                lineStart = lineEnd = dialogCounterA;
                baseColor = dialogCounterC;
            }

            hasSubOption = false;
            int alignmentMode = flags & 240;
            // fontLineHeights gives a font's line height and baselineOffsets its index into sprites;
            // '$' changes both mid-text.
            int lineHeight = fontLineHeights[fontIndex >> 12];
            int fontId = baselineOffsets[fontIndex >> 12];
            int lineIndex = 0;

            while (lineStart < textLen) {
                int width = 0;
                int wrapIndex = lineEnd + 1;
                int wrapWidth = 0;

                // measure the line, remembering the last place where it may be broken
                while (lineEnd < textLen && softWrapAllowed) {
                    char ch = text.charAt(lineEnd);
                    // '^' forces a line break.
                    if (ch == '^') {
                        lineEnd++;
                        break;
                    }
                    // '|' and its digit take no width.
                    if (ch == '|') {
                        lineEnd += 2;
                        continue;
                    }
                    if (ch == '$') {
                        if (inlineColorMode) {
                            baseColor = text.charAt(lineEnd + 1) - 48 == 0 ? 1 : 0;
                        } else {
                            fontId = baselineOffsets[text.charAt(lineEnd + 1) - 48];
                            lineHeight = fontLineHeights[text.charAt(lineEnd + 1) - 48];
                        }

                        lineEnd += 2;
                        continue;
                    }

                    int charWidth;
                    if (ch >= '!' && ch <= 'z') {
                        charWidth = sprites[fontId].getFrameWidth(ch - 33);
                    } else if (ch == 169) {
                        charWidth = sprites[fontId].getFrameWidth(92);
                    } else if (ch == 161) {
                        charWidth = sprites[fontId].getFrameWidth(119);
                    } else if (ch >= 191 && ch <= 255) {
                        charWidth = sprites[fontId].getFrameWidth(keyCodeTable[ch - 191]);
                    } else if (ch == 123) {
                        charWidth = sprites[fontId].getFrameWidth(97);
                    } else {
                        charWidth = 5;
                    }

                    // A line may break after a space unless '!' or ':' follows, or after '.', '!'
                    // or ':'; a space's 5 pixels are not counted in the line width.
                    if ((width += charWidth) <= maxLineWidthPx) {
                        if (ch == ' ') {
                            char next = 0;
                            if (lineEnd + 1 < textLen) {
                                next = text.charAt(lineEnd + 1);
                            }

                            if (next != '!' && next != ':') {
                                wrapIndex = lineEnd;
                                wrapWidth = width - 5;
                            }
                        } else if (ch == '.') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        } else if (ch == '!') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        } else if (ch == ':') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        }

                        lineEnd++;
                        continue;
                    }

                    if (lineEnd > 0) {
                        lineEnd++;
                    }

                    // Breaks at the last break point found; without one it breaks where the line
                    // overflowed.
                    if (wrapWidth > 0) {
                        width = wrapWidth;
                        lineEnd = wrapIndex + 1;
                    }

                    hasSubOption = true;
                    break;
                }

                if (maxLineWidth < width) {
                    maxLineWidth = width;
                }

                // The backing box is as wide as the last measured text.
                if (forceNewline) {
                    drawPanel(0, -1, 0, y - 2, fontWidth + originX + 8, 17);
                }

                int drawX = originX;
                if (alignmentMode == 32) {
                    drawX = originX - width;
                } else if (alignmentMode == 16) {
                    drawX = originX - width / 2;
                }

                for (int pos = lineStart; pos < lineEnd; pos++) {
                    int code = text.charAt(pos);
                    if (code == '^') {
                        break;
                    }

                    if (code == '|') {
                        baseColor = text.charAt(pos + 1) - 48;
                        pos++;
                    } else if (code == '$') {
                        pos++;
                    } else {
                        if (code < 128) {
                            if (code >= '!' && code <= 'z') {
                                code -= 33;
                            } else {
                                if (code != 123) {
                                    drawX += 5;
                                    continue;
                                }

                                code = 97;
                            }
                        } else if (code == 169) {
                            code = 92;
                        } else if (code == 161) {
                            code = 119;
                        } else if (code >= 191 && code <= 255) {
                            code = keyCodeTable[code - 191];
                        }

                        // Characters are drawn only within a line height of the screen.
                        if (y >= -lineHeight && y <= 204 + lineHeight) {
                            if (drawX >= 0 && drawEnabled) {
                                sprites[fontId].drawCell(graphics, code, drawX, y, 0, 0, 0, baseColor, -1);
                            }

                            drawX += sprites[fontId].getFrameWidth(code);
                        }
                    }
                }

                lineStart = lineEnd;
                y += lineHeight;
                lineIndex++;
                if (!dialogShown) {
                    continue;
                }

                int maxDialogLines;
                // Pages are 2 lines, 3 in scripted scenes, outside training or after it; 5 during
                // training stages.
                if (confirmed || gameStage == -1) {
                    maxDialogLines = 2;
                    if (scriptedScene) {
                        maxDialogLines = 3;
                    }
                } else {
                    maxDialogLines = 5;
                }

                // The last page of the text allows the dialog to close.
                if (lineStart >= textLen) {
                    defaultRow = lineEnd;
                    continueAllowed = true;
                }

                if (lineIndex != maxDialogLines) {
                    continue;
                }

                // defaultRow and dialogCounterD record where and in which colour the next
                // page starts.
                defaultRow = lineEnd;
                dialogCounterD = baseColor;
                return lineIndex;
            }

            fontWidth = maxLineWidth;
            return lineIndex;
        }
    }

    /**
     * The 256 flag turns the width limit on for the filled-in text.
     */
    private static void drawFormattedString(int stringIndex, int x, int y, int flags) {
        String text = strings[stringIndex];
        int pos = 0;
        int length = text.length();

        // replace each "~n" placeholder with the matching text
        while (pos < length) {
            if (text.charAt(pos) != '~') {
                ++pos;
                continue;
            }

            int placeholder;
            String replacement;
            // The char after '~' minus 48 selects: 0-7 a name by unitNameId (below 4 a team name,
            // else a string index); 8 homeTeamId or 9 awayTeamId (0 gives ownTeamName, n gives
            // strings[236+n]); 'A' (17) a string by saveData[73]; anything else strings[321-323]
            // by saveData[64]. '~' must not be the last char.
            if ((placeholder = text.charAt(pos + 1) - 48) <= 7) {
                Tank.selectUnitName(placeholder);
                replacement = unitNameId < 4 ? teamNames[unitNameId] : strings[unitNameId];
            } else if (placeholder <= 9) {
                int value;
                if ((value = placeholder == 8 ? homeTeamId : awayTeamId) == 0) {
                    replacement = ownTeamName;
                } else {
                    replacement = strings[237 + value - 1];
                }
            } else if (placeholder == 17) {
                replacement = strings[237 + saveData[73] + 40];
            } else {
                replacement = strings[318 + (saveData[64] == 1 ? 5 : (saveData[64] == 6 ? 4 : 3))];
            }

            text = text.substring(0, pos) + replacement + text.substring(pos + 2);
            pos--;
            length += replacement.length() - 2;
            if (pos < 0) {
                pos = 0;
            }
        }

        drawWrappedText(text, x, y, 256 + flags);
        dialogShown = false;
    }

    /**
     * The box is drawn 2 pixels right and down of x, y.
     */
    private static void drawRoundedBox(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x + 2, y + 2, width, height, arcWidth, arcHeight);
    }

    /**
     * Coach's speech bubble: a box on the left or right of the speaker, the pointer, and the paged
     * dialog text, which moves on by itself after 40 frames.
     */
    private static void updateTransition() {
        if (cursor.animId == 2) {
            cursor.setAnimation(3, cursor.facing);
        }

        // Each scriptDialogs entry is 6 shorts: index 1 a string index offset by 3, indexes 3 and 4 the
        // anchor x and y.
        short anchorX = scriptDialogs[dragMode * 6 + 3];
        int anchorY = scriptDialogs[dragMode * 6 + 4];
        anchorY -= 4;
        int flipped = 0;
        int boxX;
        // Speakers left of x 102 get the box at the left edge; the others at x 82 with the pointer
        // mirrored.
        if (anchorX < 102) {
            boxX = 0;
        } else {
            boxX = 82;
            flipped = 1;
        }

        int boxY = anchorY - 40 + 1;
        int transform = flipped | 1;
        graphics.setColor(0);
        drawRoundedBox(boxX, boxY, 120, 40, 3, 3);
        graphics.setColor(16777215);
        drawRoundedBox(boxX + 1, boxY + 1, 118, 38, 3, 3);
        sprites[7].drawCell(graphics, 38, anchorX, anchorY, transform, 0, 0, 0, -1);
        dialogShown = true;
        drawFormattedString(scriptDialogs[dragMode * 6 + 1] - 3, boxX + 3, boxY + 6, 1879056384);
        if (animStep++ > 40) {
            if (!continueAllowed) {
                dialogCounterA = defaultRow;
                dialogCounterC = dialogCounterD;
            } else {
                dialogCounterD = 0;
                dialogCounterC = 0;
                defaultRow = 0;
                dialogCounterA = 0;
                scriptDialogOpen = false;
                continueAllowed = false;
                if (cursor.animId == 6) {
                    cursor.setAnimation(7, cursor.facing);
                } else if (cursor.animId == 7) {
                    cursor.setAnimation(2, cursor.facing);
                }
            }
            animStep = 0;
        }
    }

    /**
     * True while keyBit is held down.
     */
    public static boolean isKeyHeld(int keyBit) {
        if ((keysHeld & keyBit) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyBit) {
        if ((keysPressedNow & keyBit) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean wasKeyPressed(int keyBit) {
        if ((keysPressedCopy & keyBit) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when any of the required bits is set in keyState.
     */
    public static boolean testKeyBits(int keyState, int requiredBits) {
        if ((keyState & requiredBits) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a key code to its bit: codes -1 to -5 to bits 1 to 0x10, -6 to 0x200000, -7 to
     * 0x100000, '#' and '*' to 0x80000 and 0x40000, and digits 0 to 9 to 0x100 << digit, so '5'
     * gives 0x2000. Other codes give 0.
     */
    private static int keyCodeToBit(int keyCode) {
        switch (keyCode) {
            case -7:
                return 0x100000;
            case -6:
                return 0x200000;
            case -5:
                return 0x10;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 0x100 << keyCode - 48;
            default:
                return 0;
        }
    }

    /**
     * Runs on the platform's event thread; only the latched presses are written under the lock.
     */
    protected final void keyPressed(int keyCode) {
        letterKeyIndex = keyCode - 50;
        currentKeyBit = keyCodeToBit(keyCode);
        synchronized (GameScreen.class) {
            latchedPresses |= currentKeyBit;
        }
        keyHoldFrames = 0;
        // The four low bits are the directions; 0x15400 is the '2', '4', '6' and '8' keys.
        if ((currentKeyBit & 15) != 0) {
            dpadActive = true;
        } else if ((currentKeyBit & 0x15400) != 0) {
            dpadActive = false;
        }

        updateCheatCode();
    }

    static int cheatProgress = 0;
    static final int[] cheatSeqA = new int[]{262144, 524288, 8192, 16384, 524288};
    static final int[] cheatSeqB = new int[]{524288, 16384, 8192, 524288, 262144};
    static final int[] cheatSeqC = new int[]{16384, 524288, 8192, 262144, 16384};
    static int cheatVariant = -1;

    private static void updateCheatCode() {
        if (cheatProgress < 5) {
            if (screenState == 5 && timerAlert) {
                if (cheatVariant == -1) {
                    // latchedPresses holds every press since the last frame, so a step matches only if
                    // that one key was pressed. The first key picks the sequence. A wrong key
                    // resets to zero without counting as a new first key. 0x40000 is '*', 0x80000
                    // '#', 0x2000 '5', 0x4000 '6'.
                    if (latchedPresses == cheatSeqA[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 0;
                    } else if (latchedPresses == cheatSeqB[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 1;
                    } else if (latchedPresses == cheatSeqC[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 2;
                    } else {
                        cheatProgress = 0;
                        cheatVariant = -1;
                    }
                } else if (latchedPresses == cheatSeqA[cheatProgress] && cheatVariant == 0) {
                    cheatProgress++;
                } else if (latchedPresses == cheatSeqB[cheatProgress] && cheatVariant == 1) {
                    cheatProgress++;
                } else if (latchedPresses == cheatSeqC[cheatProgress] && cheatVariant == 2) {
                    cheatProgress++;
                } else {
                    cheatProgress = 0;
                    cheatVariant = -1;
                }
            } else {
                cheatProgress = 0;
                cheatVariant = -1;
            }
        }

        // Variant 0 gives sideGoals[0] a one-point lead, 1 gives sideGoals[1] one, 2 levels them. Above
        // difficulty 3 the chosen score becomes the 3, 5, 10 or 15 entry of timeLimits.
        if (cheatProgress == 5) {
            if (matchLimitOption <= 3) {
                if (cheatVariant == 0) {
                    if (sideGoals[0] <= sideGoals[1]) {
                        sideGoals[0] = (short) (sideGoals[1] + 1);
                    }
                } else if (cheatVariant == 1) {
                    if (sideGoals[1] <= sideGoals[0]) {
                        sideGoals[1] = (short) (sideGoals[0] + 1);
                    }
                } else {
                    sideGoals[0] = sideGoals[1];
                }

                timeLeftMs = 1000L;
            } else if (cheatVariant == 0) {
                sideGoals[0] = (short) timeLimits[matchLimitOption];
            } else {
                sideGoals[1] = (short) timeLimits[matchLimitOption];
            }

            cheatProgress = 0;
            cheatVariant = -1;
        }
    }

    /**
     * Keys not in the map latch no bit.
     */
    protected final void keyReleased(int keyCode) {
        synchronized (GameScreen.class) {
            latchedReleases |= keyCodeToBit(keyCode);
        }
        keyHoldFrames = 0;
        currentKeyBit = 0;
    }

    /**
     * Drops all presses, releases and held keys, including those latched but not yet processed.
     */
    public static void clearKeyState() {
        latchedReleases = latchedPresses = keysHeld = currentKeyBit = keysPressedNow = keysReleasedNow = keysDownNow = 0;
    }

    /**
     * Removes fire, '5' and '0' from the held keys.
     */
    public static void clearSoftKeyHeld() {
        keysHeld &= -8209;
        keysHeld &= -257;
    }

    /**
     * Moves the latched keys into this frame's masks; presses join the held keys and releases
     * leave them.
     */
    private static void processKeyInput() {
        synchronized (GameScreen.class) {
            keysPressedNow = latchedPresses;
            keysPressedCopy = latchedPresses;
            keysReleasedNow = latchedReleases;
            keysHeld |= keysPressedNow;
            keysHeld &= ~keysReleasedNow;
            latchedPresses = 0;
            latchedReleases = 0;
        }
        // Hold time counts only on the stats screen while left or right is held, or in mode 16
        // while '0' is held.
        if (screenState == 13 && (isKeyHeld(4100) || isKeyHeld(16392)) || mode == 16 && isKeyHeld(256)) {
            ++keyHoldFrames;
        }

        // Any key other than '0' clears Level.shownOnce; any other than fire or '5' clears
        // Level.shownTwice.
        if (Level.shownOnce && keysPressedNow != 0 && !isKeyPressed(256)) {
            Level.shownOnce = false;
        }

        if (Level.shownTwice && keysPressedNow != 0 && !isKeyPressed(8208)) {
            Level.shownTwice = false;
        }

        keysDownNow = 0;
        keysDownNow |= keysHeld;
        keysDownNow |= keysPressedNow;
    }

    /**
     * Remembers the playing sound for later and stops the player.
     */
    protected final void hideNotify() {
        backgrounded = true;
        if (currentSound != -1 && MusicPlayer.player != null) {
            pendingReset = currentSound;
        }

        assetCache.stopPlayer();
        Thread.yield();
    }

    /**
     * On return keys are cleared; a match goes to the pause menu or the quit dialog, a loading
     * screen starts its steps again while keeping its progress bar, and other screens restart the
     * stored sound.
     */
    protected final void showNotify() {
        keysPressedNow = 0;
        keysReleasedNow = 0;
        keysHeld = 0;
        latchedPresses = 0;
        latchedReleases = 0;
        firstFrame2 = true;

        frameStartTime = System.currentTimeMillis();
        lastBlinkTime = System.currentTimeMillis();
        GameScreen.clearKeyState();
        canAcceptInput = true;

        if (screenState == 5 || screenState == 10 && idleFrames < 20) {
            if (gameStage >= 0 && canContinue && screenState == 5) {
                screenState = 8;
                introPhase = 0;
                gameMode = 2;
                canAcceptInput = true;
                inMatchMenu = true;
            } else {
                GameScreen.setScreen(0x28, 0);
            }
        } else if (screenState == 3 && inMatchMenu) {
            menuCursorRow = 0;
        } else if (screenState == 4 && introPhase < 16) {
            frameSkip = introPhase;
            introPhase = 0;
        } else if (screenState != 8 && pendingReset >= 0 && screenState != 4) {
            GameScreen.queueKey(pendingReset);
            GameScreen.pendingReset = -1;
        }

        backgrounded = true;
    }

    /**
     * Reads the texts from /str.bin (a count, then per string the text, a flag byte and, when the
     * flag is 1, its layout ints) and adds the /about.bin lines to strings 555 and 556.
     */
    private static void loadResources() {
        try {
            DataInputStream stream;
            int count = (stream = openResource("/str.bin")).readUnsignedShort();
            strings = new String[count];
            layoutTable = new int[count << 1];

            for (int i = 0; i < count; ++i) {
                strings[i] = stream.readUTF();
                if (stream.readByte() == 1) {
                    layoutTable[i << 1] = stream.readInt();
                    layoutTable[(i << 1) + 1] = stream.readInt();
                }
            }

            closeQuietly(stream);
            stream = openResource("/about.bin");
            stream.readUnsignedShort();
            aboutName = stream.readUTF();
            stream.readByte();
            aboutText = stream.readUTF();
            closeQuietly(stream);
            strings[555] = strings[555] + aboutName;
            strings[556] = strings[556] + aboutText;
            GameScreen.loadAppProperties();
            hasResources = hasSavedGame();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a picture from a packed resource: three little-endian lengths, a head, a tail and
     * palette blocks, of which block frame goes between head and tail before the image is created.
     */
    public static Image unpackImage(byte[] data, int frame) {
        int part1 = readShortLE(data, 0);
        int part2 = readShortLE(data, 2);
        int part3 = readShortLE(data, 4);
        byte[] out = new byte[part1 + part2 + part3];
        System.arraycopy(data, 6, out, 0, part1);
        System.arraycopy(data, 6 + part1, out, part1 + part3, part2);
        // The blocks start after the head, the tail and two more bytes, one block length apart.
        System.arraycopy(data, 6 + part1 + part2 + 2 + frame * part3, out, part1, part3);
        if (hasSave) {
            // swap in the alternate palette and fix the chunk checksum
            for (int i = 0; i < 8; i++) {
                // The middle block is laid out as length, type, data and CRC, as in PNG, which
                // Image.createImage decodes; 8 RGB entries after length and type are replaced.
                out[part1 + 8 + i * 3 + 2] = (byte) (paletteB[1][i] & 0xff);
                out[part1 + 8 + i * 3 + 1] = (byte) ((paletteB[1][i] & 0xff00) >> 8);
                out[part1 + 8 + i * 3] = (byte) ((paletteB[1][i] & 0xff0000) >> 16);
            }
            hasSave = false;
            // The CRC-32 over type and data (block length minus 8) is written into the block's
            // last four bytes.
            int crc = computeCrc32(out, part1 + 4, part3 - 8);
            writeIntBE(out, part1 + part3 - 4, crc);
        }
        return Image.createImage(out, 0, part1 + part3 + part2);
    }

    static int[] crcTable;

    /**
     * Standard CRC-32 table with the reflected polynomial 0xEDB88320; the conditional shift acts
     * as an unsigned shift right.
     */
    private static void buildCrcTable() {
        if (crcTable != null) return;
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xEDB88320 ^ ((value >> 1) >= 0 ? (value >> 1) : ((value >> 1) ^ 0x80000000));
                } else {
                    value = (value >> 1) >= 0 ? (value >> 1) : ((value >> 1) ^ 0x80000000);
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * CRC-32 starting from all ones and inverted at the end; the shift keeps the top byte clear as
     * an unsigned shift would.
     */
    private static int computeCrc32(byte[] data, int offset, int length) {
        int crc = 0xFFFFFFFF;
        buildCrcTable();
        for (int i = 0; i < length; i++) {
            int shifted = (crc >= 0) ? (crc >> 8) : ((((crc ^ 0x80000000) >> 8) | 0x00800000));
            int index = (crc ^ data[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }

        return ~crc;
    }

    private static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Resources are read from the application's class path.
     */
    public static DataInputStream openResource(String path) {
        return new DataInputStream(new Object().getClass().getResourceAsStream(path));
    }

    protected static int bufferLength;
    protected static byte[] bufferData;

    /**
     * Returns chunk index of a chunk file, or null on any failure; the stream is closed on
     * success.
     */
    public static byte[] readChunk(DataInputStream dataInputStream, int index) {
        try {
            readChunkHeader(dataInputStream, index);
            byte[] chunk = new byte[bufferLength];
            dataInputStream.readFully(chunk);
            dataInputStream.close();
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A chunk file starts with a count N and N big-endian end offsets; chunk k runs from end k - 1
     * (0 for the first) to end k. With ends 10 and 30, chunk 1 is 20 bytes after skipping 10.
     */
    private static void readChunkHeader(DataInputStream dataInputStream, int index) throws Exception {
        bufferLength = dataInputStream.readUnsignedShort();
        bufferData = new byte[bufferLength * 2];
        dataInputStream.readFully(bufferData);
        int start = 0;
        if (index > 0) {
            start = readUnsignedShortBE(bufferData, (index - 1) * 2);
        }

        bufferLength = readUnsignedShortBE(bufferData, index * 2) - start;
        dataInputStream.skip(start);
    }

    private static int readUnsignedShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * The high byte keeps its sign, so values range from -32768 to 32767.
     */
    private static int readSignedShortBE(byte[] data, int offset) {
        return (data[offset] << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeIntBE(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value & 0xFF);
        data[offset + 2] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) ((value >> 16) & 0xFF);
        data[offset] = (byte) ((value >> 24) & 0xFF);
    }

    private static void writeShortBE(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) (value & 0xFF);
        data[offset] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Closes without failing and asks for a collection after the read.
     */
    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
        GameScreen.collectGarbage();
    }



    static byte[] paletteBuffer;
    static char[] charBufferA = new char[6];
    static char[] charBufferC = new char[8];
    public static int lastKeyBits = 0;
    static boolean cursorDirty = false;
    static final char[] cycleChars = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

    /**
     * Edits the 6-character label (save bytes 21..26) when menuId is 52, else the 8-character name
     * of team teamIndex, stored at 28, 37, 46 or 55 (9 bytes apart).
     */
    private static void drawNameEditor() {
        drawFrame(false);
        int slot;
        char[] name;
        int len, rx, rw, nx;
        if (menuId == 52) {
            drawLocalizedString(204);
            drawStatusText(strings[207] + " 1/2");
            slot = 21;
            name = charBufferA;
            len = 6;
            rx = 70;
            rw = 64;
            nx = 72;
        } else {
            if (teamIndex == 0) {
                drawStatusText(strings[236] + " 1/3");
            } else {
                drawStatusText(strings[208] + "-" + teamIndex + "   1/3");
            }
            if (teamIndex == 0) {
                drawLocalizedStringAt(205, 204);
                slot = 28;
            } else if (teamIndex == 1) {
                drawLocalizedStringAt(206, 204);
                slot = 37;
            } else if (teamIndex == 2) {
                drawLocalizedStringAt(206, 204);
                slot = 46;
            } else {
                drawLocalizedStringAt(206, 204);
                slot = 55;
            }
            name = charBufferB;
            len = 8;
            rx = 60;
            rw = 84;
            nx = 62;
        }
        // The confirm label shows only once a name has been started.
        if (name[0] != 0 && charIndexB > 0) {
            drawMessage(true, 79, 78);
        } else {
            charIndexB = 0;
            drawMessage(true, -1, 75);
        }
        drawPanel(0x51413D, -1, rx, 80, rw, 16);
        for (int i = 0; i < len; i++) {
            charBufferC[i] = name[i];
            drawWrappedText(String.valueOf(charBufferC[i]), nx + i * 10, 84, 8192);
            if (i == charIndexB && frameCount % 12 >= 6) {
                drawWrappedText("-", nx + i * 10, 91, 8192);
            }
        }

        // Acts on the last key press directly, then clears it.
        if (currentKeyBit != 0) {
            if ((currentKeyBit & 8) != 0) {
                // move the cursor one character to the right
                if (name[charIndexB] != 0) {
                    charIndexB++;
                    if (charIndexB > len - 1) {
                        charIndexB = len - 1;
                    } else {
                        lastKeyBits = 0;
                    }
                    cursorDirty = false;
                }
            } else if ((currentKeyBit & 0x100000) != 0) {
                // delete a character, or leave the editor when the name is empty
                lastKeyBits = 0;
                if (charIndexB > 0) {
                    // On an empty position the cursor first steps back.
                    if (name[charIndexB] == 0) {
                        charIndexB--;
                    }
                    name[charIndexB] = 0;
                    cursorDirty = true;
                } else {
                    // Backing out of an empty name stores it as empty and returns to the screen
                    // before.
                    char[] cleared = new char[len];
                    charIndexB = 0;
                    if (menuId == 52) {
                        setScreen(51, saveData[18]);
                    } else {
                        int cnt = 0;
                        for (int i = 0; i < len; i++) {
                            saveData[slot + i] = (byte) cleared[i];
                            if (cleared[i] != 0) {
                                cnt++;
                            }
                        }
                        teamNames[teamIndex] = new String(cleared, 0, cnt);
                        if (teamIndex == 0) {
                            setScreen(53, 0);
                        } else if (teamIndex == 1) {
                            setScreen(81, 0);
                        } else {
                            teamIndex--;
                            setScreen(67, 0);
                        }
                    }
                    clearKeyState();
                }
            } else if ((currentKeyBit & (0x200000 | 0x10)) != 0
                    && charIndexB > 0) {
                // confirm the entered name
                if (name[0] == 0) {
                    return;
                }
                lastKeyBits = 0;
                int cnt = 0;
                for (int i = 0; i < len; i++) {
                    saveData[slot + i] = (byte) name[i];
                    if (name[i] != 0) {
                        cnt++;
                    }
                }
                if (menuId == 52) {
                    ownTeamName = new String(name, 0, cnt);
                    setScreen(53, 0);
                } else {
                    copyStats(-1);
                    teamNames[teamIndex] = new String(name, 0, cnt);
                    setScreen(62, 0);
                    // Byte 10 of the team's stats is set to 100 when a name is confirmed.
                    teamStats[teamIndex][10] = 100;
                }
                clearKeyState();
            } else if ((currentKeyBit & 0x3fc00) != 0) {
                // number keys cycle through the letters printed on them
                cycleCursorChar(len, name);
                lastBlinkTime = System.currentTimeMillis();
            }
            currentKeyBit = 0;
        } else {
            // after a second without input the cursor advances past the typed letter
            long now = System.currentTimeMillis();
            if (now - lastBlinkTime > 1000L) {
                if (charIndexB < len - 1 && name[charIndexB] != 0 && cursorDirty) {
                    cursorDirty = false;
                    charIndexB++;
                    lastKeyBits = 0;
                }
                lastBlinkTime = now;
            }
        }

    }

    /**
     * Number key input: the same key again cycles the letter under the cursor through its letters,
     * a different key moves the cursor on and starts that key's first letter.
     */
    private static void cycleCursorChar(int len, char[] name) {
        cursorDirty = true;
        // A different key than last time moves on only when a position is left.
        if ((currentKeyBit & lastKeyBits) == 0 && lastKeyBits != 0) {
            if (charIndexB < len - 1) {
                charIndexB++;
                name[charIndexB] = cycleChars[letterKeyIndex];
                lastKeyBits = currentKeyBit;
            }
        } else {
            // A new key on a letter of another key starts just before its first letter, so the
            // increment gives that first letter.
            if (lastKeyBits == 0 && cycleChars[letterKeyIndex] != name[charIndexB]) {
                name[charIndexB] = (char) (cycleChars[letterKeyIndex] - 1);
            }
            name[charIndexB]++;
            // cycleChars[letterKeyIndex + 1] is the exclusive upper bound, so letterKeyIndex must be 0..7.
            // For letterKeyIndex 6 the cycle runs T, U, V, T; '[' bounds W..Z.
            if (name[charIndexB] >= cycleChars[letterKeyIndex + 1]
                    || name[charIndexB] <= cycleChars[letterKeyIndex] - 1) {
                name[charIndexB] = cycleChars[letterKeyIndex];
            }
            lastKeyBits = currentKeyBit;
        }
        currentKeyBit = 0;
    }

    /**
     * Sound requests are carried out on the loop thread; a stop request wins over a play request.
     */
    private static void flushPendingKey() {
        if (musicToPlay != -1) {
            assetCache.stopSound();
            musicToPlay = -1;
        } else if (soundToPlay != -1) {
            assetCache.requestPlay(soundToPlay);
            soundToPlay = -1;
        }
    }

    public static void queueKey(int keyCode) {
        int key = keyCode;
        // In mode 16 only sounds 0 to 3 are played.
        if (mode == 16 && key > 3) return;
        // saveData[1] gates queuing; a key equal to currentSound is not queued.
        if (saveData[1] != 0 && key != currentSound) {
            soundToPlay = key;
        }
    }

    /**
     * Requests a stop and drops any sound waiting to be played.
     */
    private static void resetKeyState() {
        musicToPlay = 0;
        soundToPlay = -1;
    }

    /** Clears the save blob and fills in the starting teams from /Team.bin. */
    private static void loadDefaults() {
        // Matches played survive the reset.
        byte name0x40 = saveData[64];
        for (int i = 17; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[64] = name0x40;
        saveData[66] = 1;
        saveData[74] = 52;
        byte[] team = readChunk(openResource("/Team.bin"), 0);
        int off = 2;
        // Reads are at offsets 4 to 16, the pre-increment skips the short at 2.
        for (int i = 0; i < 7; i++) {
            saveData[75 + i] = (byte) (readSignedShortBE(team, off += 2));
        }
        off = 16;
        for (int base = 0, n = 0; n < 4; n++, base += 13) {
            off += 2;
            for (int j = 0; j < 10; j++) {
                // Teams 0 to 2 take 8 values, team 3 takes 10; byte 10 holds the template number
                // n.
                if (n >= 3 || j < 8) {
                    saveData[82 + base + j] = (byte) (readSignedShortBE(team, off += 2));
                }
            }
            saveData[82 + base + 10] = (byte) n;
        }
        saveData[94] = 10;
        charBufferA = new char[6];
        ownTeamName = new String(charBufferA);
        charBufferB = new char[8];
        teamNames[0] = new String(charBufferB);
        teamNames[1] = new String(charBufferB);
        teamNames[2] = new String(charBufferB);
        teamNames[3] = new String(charBufferB);
        teamIndex = 0;
    }

    /**
     * Adds bonus to the spare points of all teams (lock -1) or of one, capped so stats plus spare
     * stay at most 400. Beyond stage 8 only team 0 gets it. Example: 20 spare and 370 in stats
     * with bonus 30 gives 50, capped to 30.
     */
    private static void applyStatBonus(int bonus, int lock) {
        int lo = lock;
        int hi;
        if (lock == -1) {
            lo = 0;
            hi = saveData[20] <= 8 ? 3 : 0;
        } else {
            hi = saveData[20] <= 8 ? lo : 0;
        }
        for (int ti = lo; ti <= hi; ti++) {
            // Spare points sit in bytes 11 and 12 of each team record.
            int stat = readUnsignedShortBE(saveData, 82 + (ti + 1) * 13 - 2) + bonus;
            int sum = 0;
            for (int k = 0; k < 4; k++) {
                sum += saveData[82 + ti * 13 + stageLayouts[ti][k]];
            }
            if (stat + sum > 400) {
                stat = 400 - sum;
            }
            writeShortBE(saveData, 82 + (ti + 1) * 13 - 2, stat);
        }
    }

    /** With -1, copies every team's stats out of the save blob into a fresh
     * teamStats; otherwise writes teams 0..mode from teamStats back. */
    private static void copyStats(int mode) {
        int last = mode;
        if (mode == -1) {
            teamStats = new byte[4][13];
            last = 3;
        }
        for (int i = 0; i <= last; i++) {
            for (int j = 3; j < 13; j++) {
                if (mode == -1) {
                    teamStats[i][j] = saveData[82 + i * 13 + j];
                } else {
                    saveData[82 + i * 13 + j] = teamStats[i][j];
                }
            }
        }
        // The cursor of the stats screen starts again on row 0.
        optionRow = 0;
    }

    /**
     * Spreads the spare points of team teamIndex over its stats, one at a time starting at a
     * random row, until the pool is empty or every stat is 100. Example: 3 spare with stats 100,
     * 99, 50 and 60 may give 100, 100, 51, 61.
     */
    private static void saveTeamStats() {
        for (int i = 3; i < 13; i++) {
            teamStats[teamIndex][i] = saveData[82 + teamIndex * 13 + i];
        }
        int v = readUnsignedShortBE(teamStats[teamIndex], 11);
        if (v <= 0) {
            return;
        }
        // spread the spare points over stats below 100, starting at a random one
        while (v > 0) {
            int s = Actor.randomRange(0, 4);
            boolean r = true;
            for (int i = 0; i < 4; i++) {
                int idx = (s + i) % 4;
                if (teamStats[teamIndex][stageLayouts[teamIndex][idx]] < 100) {
                    teamStats[teamIndex][stageLayouts[teamIndex][idx]]++;
                    v--;
                    r = false;
                    break;
                }
            }
            if (r) {
                break;
            }
        }
        writeShortBE(teamStats[teamIndex], 11, v);
        saveDirty = true;
    }

    /** Writes the save blob to the "SFB" record store, or reads it back and
     * rebuilds the names; creates a default record first if there is none. */
    private static void loadRecords(boolean save) {
        // The record store is opened, with creation, on each call, and closed again before
        // returning.
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int z = 0;
            // A first start saves defaults with sound and vibration on, match limit option 1 and
            // the new marker set.
            if (!recordEnumeration.hasNextElement()) {
                loadDefaults();
                saveData[6] = 1;
                saveData[3] = -1;
                saveData[0] = 0;
                saveData[7] = 1;
                saveData[1] = 1;
                saveData[2] = 1;
                recordStore.addRecord(saveData, z, saveData.length);
            }
            if (save) {
                if (recordEnumeration.hasNextElement()) {
                    int s = recordEnumeration.nextRecordId();
                    recordStore.setRecord(s, saveData, z, saveData.length);
                }
            } else {
                if (recordEnumeration.hasNextElement()) {
                    int s2 = recordEnumeration.nextRecordId();
                    recordStore.getRecord(s2, saveData, z);
                }
                int ei = 0;
                // Names end at the first zero byte.
                for (int q = 0; q < 6; q++) {
                    if (saveData[21 + q] == 0) {
                        break;
                    }
                    charBufferA[q] = (char) saveData[21 + q];
                    ei++;
                }
                ownTeamName = new String(charBufferA, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[28 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[28 + q];
                    ei++;
                }
                teamNames[0] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[37 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[37 + q];
                    ei++;
                }
                teamNames[1] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[46 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[46 + q];
                    ei++;
                }
                teamNames[2] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[55 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[55 + q];
                    ei++;
                }
                teamNames[3] = new String(charBufferB, z, ei);
            }
            recordStore.closeRecordStore();
            recordEnumeration.destroy();
            recordStore = null;
            recordEnumeration = null;
        } catch (Exception e) {
        }
    }

    /** True when exactly one of the two flags is set. */
    public static boolean differs(boolean lhs, boolean rhs) {
        // Exclusive or of the two flags.
        return (!lhs && rhs) || (lhs & !rhs);
    }

    /**
     * Set by code that wants the centre of the next tile TileMap draws; TileMap clears it after
     * storing the centre in markedTileX and markedTileY.
     */
    static boolean markNextTile;
    static int markedTileX;
    static int markedTileY;
    /**
     * First queue slot that queueEvent tries; processQueue resets it every frame.
     */
    static int queueSlot;
    /**
     * HUD bits set by the ball (1 = the score changed); the HUD is drawn whole every frame and
     * clears them once the score line is drawn.
     */
    static int dirtyFlags;

    /**
     * fill and border are colours; -1 skips that part. The border runs one pixel outside the fill
     * at the top, like a frame around it.
     */
    static void drawPanel(int fill, int border, int x, int y, int width, int height)
    {
        // The clip is reset to the whole screen before drawing.
        setClipRect(graphics, 0, 0, 204, 204);
        if (fill != -1)
        {
            graphics.setColor(fill);
            graphics.fillRect(x, y, width, height);
        }
        if (border != -1)
        {
            graphics.setColor(border);
            // The border runs from y - 1 to y + height, one pixel outside the fill at the top.
            drawLineAt(x, y - 1, x + width, y - 1);
            drawLineAt(x, y + height, x + width, y + height);
            drawLineAt(x, y - 1, x, y + height);
            drawLineAt(x + width, y - 1, x + width, y + height);
        }
    }

    static void setClipRect(Graphics target, int x, int y, int width, int height)
    {
        target.setClip(x, y, width, height);
    }

    static void drawLineAt(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImageAt(Image image, int x, int y)
    {
        // Anchor 20 is the top-left corner.
        graphics.drawImage(image, x, y, 20);
    }

    static void fillRectAt(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Soft-key labels in the bottom corners. With custom the string ids are given (-1 shows none);
     * otherwise bytes 2 and 3 of the highlighted menu entry give them as offsets from string 73,
     * and a negative byte shows none.
     */
    static void drawMessage(boolean custom, int left, int right)
    {
        // Labels sit on the line above the bottom edge.
        int y = 204 - fontLineHeights[0] - 3;
        if (custom)
        {
            if (left >= 0)
            {
                drawWrappedText(strings[left], 3, y, 0);
            }
            if (right >= 0)
            {
                drawWrappedText(strings[right], 201, y, 32);
            }
            return;
        }
        int leftItem = readRecordByte(menuId + 1 + menuCursorRow, 2);
        int rightItem = readRecordByte(menuId + 1 + menuCursorRow, 3);
        if (leftItem >= 0)
        {
            drawWrappedText(strings[73 + leftItem], 3, y, 0);
        }
        if (rightItem >= 0)
        {
            drawWrappedText(strings[73 + rightItem], 201, y, 32);
        }
    }

    /**
     * The queue holds 15 triples in cameraBuffer: unit, action and the frames left. Actor's
     * raiseAction queues with a delay; a delay of 0 would never fire.
     */
    static void queueEvent(int unit, int action, int delay)
    {
        // Takes the first free slot from queueSlot on; 15 slots are assumed to be enough.
        while (cameraBuffer[queueSlot * 3 + 2] > 0)
        {
            queueSlot++;
        }
        cameraBuffer[queueSlot * 3 + 0] = unit;
        cameraBuffer[queueSlot * 3 + 1] = action;
        cameraBuffer[queueSlot * 3 + 2] = delay;
    }

    /**
     * Counts every queued event down by one frame and dispatches those that reach 1, lower slots
     * first.
     */
    private static void processQueue()
    {
        // An event queued with delay 2 this frame becomes 1 and fires on the next pass.
        for (int i = 0; i < 15; i++)
        {
            if (cameraBuffer[i * 3 + 2] == 1)
            {
                cameraBuffer[i * 3 + 2] = 0;
                dispatchAction(cameraBuffer[i * 3 + 0], cameraBuffer[i * 3 + 1]);
            }
            else if (cameraBuffer[i * 3 + 2] > 1)
            {
                cameraBuffer[i * 3 + 2]--;
            }
        }
        // The next queueEvent scans from slot 0 again.
        queueSlot = 0;
    }

    /**
     * Ends a special move of side controlMode (0 or 1) once: the power it used is taken from its
     * bar (race type 0 empties the home bar, type 1 takes 50 from it, type 2 empties the away bar),
     * the band and the slowed frame rate are cleared and input starts afresh.
     */
    static void updateTransition2()
    {
        if (controlMode == 0 || controlMode == 1)
        {
            if (opponentTeam == 0)
            {
                // Type 0 empties the home bar, type 1 takes 50 from it, never below 0.
                countdowns[0] = 0;
            }
            else if (opponentTeam == 1)
            {
                countdowns[0] = countdowns[0] - 50 < 0 ? 0 : countdowns[0] - 50;
            }
            else
            {
                countdowns[1] = 0;
            }
            controlMode = -1;
            bonusLevel = 0;
            frameDelay = 80;
            lockedSlot = -1;
            bonusActive = false;
            firstItem = 0;
            teamChosen = false;
            drawMode = 0;
            clearKeyState();
            cupMode = false;
            pendingAction = -1;
            hoverSlot = -1;
            Level.pendingHit = false;
            Level.pickState = 0;
            Level.targetUnit = -1;
            Level.activeUnit = -1;
        }
    }

    /**
     * Starts the key-timing band for a special move: type 0 and 1 for the home side (full or half
     * bar), type 2 for the away side. Notes are key slots 11 to 19 of actionKeyMasks, the first at
     * x 185 and each next one 38 to 49 pixels further right; they scroll left by blinkSpeed a
     * frame. A higher difficulty (saveData[0]) gives more and faster notes.
     */
    static void startRace(int type)
    {
        teamChosen = true;
        opponentTeam = type;
        // Difficulty 1 with type 0 gives 4 notes scrolling 6 pixels a frame.
        blinkItems = new int[saveData[0] + (type == 0 ? 3 : 2)][3];
        blinkSpeed = 5 + saveData[0];
        for (int n = 0; n < blinkItems.length; n++)
        {
            // Each note is a random one of sprites 11 to 20.
            blinkItems[n][0] = actionKeyMasks[Actor.randomRange(0, 9)][0];
            if (n == 0)
            {
                blinkItems[n][1] = 185;
            }
            else
            {
                blinkItems[n][1] = blinkItems[n - 1][1] + Actor.randomRange(38, 50);
            }
        }
        firstItem = 0;
        cupMode = true;
        hoverSlot = -1;
        // the noise background of the special closes in again from the full screen
        screenCenterX = 102;
        pendingAction = 0;
        Level.pendingHit = true;
        // the band flashes green for 8 frames once it ends, red after a miss in training
        flashFrames = 8;
        colorMask = 65280;
        clearKeyState();
    }

    /**
     * Advances the running band by one frame and returns true while it is to be drawn. The right
     * key with the next note at x 64 or less is a hit; a wrong key, an early press or a note that
     * scrolled past 24 is a miss, which ends the band and lets it flash red. While the band is
     * shown, presses before the first note reaches 80 are ignored, and the left soft key alone
     * freezes it.
     */
    private static boolean updateRound()
    {
        if (!teamChosen)
        {
            return false;
        }
        if (keysPressedNow == 0x200000)
        {
            return true;
        }
        boolean ok = true;
        // Presses before the first note reaches x 80 do not count.
        if (blinkItems[0][1] > 80)
        {
            keysPressedNow = 0;
        }
        if (keysPressedNow != 0)
        {
            // The pressed key must belong to the next note.
            if (firstItem <= blinkItems.length - 1 && isKeyPressed(actionKeyMasks[blinkItems[firstItem][0] - 11][1]))
            {
                if (blinkItems[firstItem][1] <= 64)
                {
                    // the away side's band counts its hits as it goes
                    if (opponentTeam == 2)
                    {
                        pendingAction++;
                    }
                    blinkItems[firstItem][0] = -1;
                    hoverSlot = 0;
                    if (firstItem == blinkItems.length - 1)
                    {
                        teamChosen = false;
                        int roll = Actor.randomRange(0, 100);
                        if (opponentTeam != 0)
                        {
                            // the bonus types replace any counted hits with grade 1 or 2 at even odds
                            pendingAction = roll < 50 ? 2 : 1;
                        }
                        else if (roll < 30)
                        {
                            // the full-bar type earns a grade only on a roll under 30
                            pendingAction = roll < 15 ? 2 : 1;
                        }
                        if (opponentTeam != 2)
                        {
                            cupMode = true;
                            Level.refreshFlag(true, 6);
                        }
                        return false;
                    }
                    firstItem++;
                }
                else
                {
                    ok = false;
                }
            }
            else
            {
                ok = false;
            }
        }
        // A note that passed x 24 unhit is a miss.
        if (blinkItems[firstItem][1] < 24 && blinkItems[firstItem][0] >= 0)
        {
            ok = false;
        }
        for (int n = 0; n < blinkItems.length; n++)
        {
            blinkItems[n][1] -= blinkSpeed;
        }
        if (!ok)
        {
            teamChosen = false;
            // a missed away band keeps cupMode and the hits it counted
            if (opponentTeam != 2)
            {
                cupMode = false;
            }
            flashFrames = 8;
            if (mode == 16)
            {
                colorMask = 16711680;
            }
            queueKey(8);
        }
        return ok;
    }

    /**
     * Match HUD: the band while a special runs (or its red flash after a miss), otherwise the
     * score line on the top bar with both team names and emblems, the clock (minutes and
     * seconds, or "--" when the match ends on goals) and both power bars.
     */
    private static void renderStatusBar()
    {
        if (updateRound())
        {
            drawPanel(5904640, -1, 0, 160, 204, 29);
            if (hoverSlot >= 0)
            {
                drawSprite(7, 22, hoverSlot, 102, 262, 0, -1);
                hoverSlot++;
                if (hoverSlot >= sprites[7].getCellCount(22))
                {
                    hoverSlot = -1;
                }
            }
            for (int item = firstItem; item < blinkItems.length; item++)
            {
                if (blinkItems[item][0] >= 0)
                {
                    drawSprite(7, blinkItems[item][0], frameCount, blinkItems[item][1], 165, 0, -1);
                }
            }
            drawSprite(7, 21, frameCount, 102, 262, 0, -1);
            return;
        }
        if (flashFrames > 0)
        {
            if (flashFrames % 2 == 0)
            {
                drawPanel(colorMask, -1, 0, 160, 204, 29);
            }
            flashFrames--;
            return;
        }
        drawPanel(0, -1, 0, 0, 204, 19);
        drawWrappedText(homeTeamId == 0 ? ownTeamName : strings[237 + homeTeamId - 1], 20, 4, 8192);
        drawWrappedText(awayTeamId == 0 ? ownTeamName : strings[237 + awayTeamId - 1], 184, 4, 8224);
        sprites[22].drawFrameCell(graphics, homeTeamId == 0 ? (int) saveData[74] : homeTeamId - 1, 3, 3, 0, 0, -1);
        sprites[22].drawFrameCell(graphics, awayTeamId == 0 ? (int) saveData[74] : awayTeamId - 1, 188, 3, 0, 0, -1);
        String seconds;
        if (matchLimitOption <= 3)
        {
            int minutes = remainingTime(0);
            // Values below 10 get the padding string in front.
            drawWrappedText(minutes >= 10 ? "" + minutes : strings[163] + minutes, 99, 11, 8225);
            int secs = remainingTime(1);
            seconds = secs < 10 ? strings[163] + secs : "" + secs;
        }
        else
        {
            seconds = "--";
            drawWrappedText("--", 99, 11, 8225);
        }
        drawWrappedText(seconds, 105, 11, 8193);
        for (int side = 0; side < 2; side++)
        {
            // The home bar starts at x 21, the away bar at 124.
            int x = side == 0 ? 21 : 124;
            if (countdowns[side] >= 100)
            {
                drawSprite(7, 10 - side, frameCount, 102, 102, 0, -1);
            }
            else
            {
                // The bar is 58 pixels for a full 100: 80 gives 40 * 58 / 50 = 46.
                drawPanel(16744233, -1, x, 15, countdowns[side] < 0 ? 0 : countdowns[side] / 2 * 58 / 50, 3);
            }
        }
        drawWrappedText("" + sideGoals[0], 95, 1, 4128);
        drawWrappedText("" + sideGoals[1], 109, 1, 4096);
        dirtyFlags &= 0;
    }

    /**
     * Draw order: units 0-7, dialogSide 8-11 and the ball 12, sorted by y so that the lower ones
     * are painted later and overlap. Equal depths are swapped as well.
     */
    private static void sortIndicesByScore()
    {
        // Units are keyed by y, entries 8 to 11 by the extra actors' y, 12 by the ball's y.
        for (int n = 0; n < drawOrder.length; n++)
        {
            drawOrder[n] = n;
            teamPoints[n] = n < 8 ? units[n].y : n < 12 ? dialogSide[n - 8].y : matchBall.y;
        }
        // Selection sort: the smallest remaining depth moves to slot n each pass.
        for (int n = 0; n < drawOrder.length - 1; n++)
        {
            int depth = teamPoints[drawOrder[n]];
            for (int other = n + 1; other < drawOrder.length; other++)
            {
                if (depth >= teamPoints[drawOrder[other]])
                {
                    int swap = drawOrder[n];
                    drawOrder[n] = drawOrder[other];
                    drawOrder[other] = swap;
                    depth = teamPoints[drawOrder[n]];
                }
            }
        }
    }

    /**
     * Draws the pitch at camera x, y (pixels) into the view from y panelX, panelY high. The map
     * (mapColumns by mapRows cells of two bytes in resourceData) is kept in the wrapping tile
     * buffer: only the columns and rows that scrolled in are drawn, and the buffer is then copied
     * in up to four pieces.
     */
    private static void drawScrolledMap(int x, int y)
    {
        // The view covers 13 columns and panelRows rows of 16-pixel tiles from the camera tile.
        int minTileX = x >> 4;
        int maxTileX = minTileX + 13;
        int minTileY = y >> 4;
        int maxTileY = minTileY + panelRows;
        // A jump of more than 14 columns or a screen of rows redraws the whole window.
        if ((lastBackColumn > minTileX ? lastBackColumn - minTileX : minTileX - lastBackColumn) > 14 || (lastBackRow > minTileY ? lastBackRow - minTileY : minTileY - lastBackRow) > panelY / 16 + 1)
        {
            lastBackColumn = minTileX;
            lastBackRow = minTileY;
            lastFrontColumn = maxTileX;
            lastFrontRow = maxTileY;
            drawMapTiles(minTileX, minTileY, maxTileX, maxTileY);
        }
        // After a small move only the columns or rows that came into view are drawn.
        if (lastBackColumn != minTileX)
        {
            if (lastBackColumn < minTileX)
            {
                drawMapTiles(lastFrontColumn + 1, minTileY, maxTileX, maxTileY);
            }
            else
            {
                drawMapTiles(minTileX, minTileY, lastBackColumn - 1, maxTileY);
            }
            lastBackColumn = minTileX;
            lastFrontColumn = maxTileX;
        }
        if (lastBackRow != minTileY)
        {
            if (lastBackRow < minTileY)
            {
                drawMapTiles(minTileX, lastFrontRow + 1, maxTileX, maxTileY);
            }
            else
            {
                drawMapTiles(minTileX, minTileY, maxTileX, lastBackRow - 1);
            }
            lastBackRow = minTileY;
            lastFrontRow = maxTileY;
        }
        // Position of the view inside the wrapping buffer.
        int srcLeft = x % 224;
        int srcTop = y % screenHeightTiles;
        int srcRight = (x + 204) % 224;
        int srcBottom = (y + panelY) % screenHeightTiles;
        // The copy needs one, two or four pieces depending on whether the view wraps across the
        // buffer's right or bottom edge.
        if (srcRight > srcLeft)
        {
            if (srcBottom > srcTop)
            {
                copyMapPart(srcLeft, srcTop, 204, panelY, 0, panelX);
            }
            else
            {
                copyMapPart(srcLeft, srcTop, 204, panelY - srcBottom, 0, panelX);
                copyMapPart(srcLeft, 0, 204, srcBottom, 0, panelX + panelY - srcBottom);
            }
        }
        else if (srcBottom > srcTop)
        {
            copyMapPart(srcLeft, srcTop, 204 - srcRight, panelY, 0, panelX);
            copyMapPart(0, srcTop, srcRight, panelY, 204 - srcRight, panelX);
        }
        else
        {
            copyMapPart(srcLeft, srcTop, 204 - srcRight, panelY - srcBottom, 0, panelX);
            copyMapPart(srcLeft, 0, 204 - srcRight, srcBottom, 0, panelX + panelY - srcBottom);
            copyMapPart(0, srcTop, srcRight, panelY - srcBottom, 204 - srcRight, panelX);
            copyMapPart(0, 0, srcRight, srcBottom, 204 - srcRight, panelX + panelY - srcBottom);
        }
        setClipRect(graphics, 0, 0, 204, 204);
    }

    private static void copyMapPart(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        // The clip limits the full buffer image to one piece.
        setClipRect(graphics, destX, destY, width, height);
        drawImageAt(buffer, destX - srcX, destY - srcY);
    }

    /**
     * Cells are two bytes: flags (0x80 mirror, 0x40 flip, 0x20 the front tileset) and a 12-bit
     * tile number. Cells outside the map keep the old buffer contents.
     */
    private static void drawMapTiles(int fromX, int fromY, int toX, int toY)
    {
        // Row and column positions in the buffer wrap: column 15 sits at x 16, since 240 % 224 =
        // 16.
        int bufY = (fromY << 4) % screenHeightTiles;
        for (int row = fromY; row <= toY; row++)
        {
            int bufX = (fromX << 4) % 224;
            for (int col = fromX; col <= toX; col++)
            {
                if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows)
                {
                    int offset = row * mapColumns + col << 1;
                    // Example: bytes 0x21 and 0x05 give tile 261 from the front sheet, with no
                    // mirror or flip.
                    int tile = resourceData[offset + 1] & 0xff | (resourceData[offset] & 0xf) << 8;
                    boolean back = (resourceData[offset] & 0x20) == 0;
                    Image image = back ? imageBack : imageFront;
                    int columns = back ? backImageColumns : frontImageColumns;
                    int transform = (resourceData[offset] & 0x80) != 0 ? 2 : 0;
                    if ((resourceData[offset] & 0x40) != 0)
                    {
                        transform |= 1;
                    }
                    bufferGraphics.setClip(bufX, bufY, 16, 16);
                    // Tiles beyond the sheet's height are not drawn.
                    if (image != null && columns > 0 && (tile / columns << 4) + 16 <= image.getHeight())
                    {
                        bufferGraphics.drawRegion(image, tile % columns << 4, tile / columns << 4, 16, 16, transform, bufX, bufY, 20);
                    }
                }
                bufX += 16;
                if (bufX >= 224)
                {
                    bufX -= 224;
                }
            }
            bufY += 16;
            if (bufY >= screenHeightTiles)
            {
                bufY -= screenHeightTiles;
            }
        }
    }

    /**
     * The screen shake started by shakeFramesLeft = 10: the offsets flip between -2 and 2 for that many
     * frames, starting at -2, and are 0 otherwise.
     */
    private static void shakeCamera()
    {
        // Counts down the remaining shake frames; after the last one the offsets go back to 0.
        if (shakeFramesLeft-- > 0)
        {
            offsetX = offsetX < 0 ? 2 : -2;
            offsetY = offsetY < 0 ? 2 : -2;
        }
        else
        {
            offsetX = offsetY = 0;
        }
    }

    /**
     * Follows the ball, or the unit that carries it: the camera moves at most the target's speed
     * plus 2 pixels a frame toward a band 97-102 pixels from the left edge, keeps the target 60 to
     * 140 pixels below its top and stays on the map. While recording (replayRecording) the camera
     * goes into replayFrames; while replaying (replayRunning) it comes back from there.
     */
    private static void updateCamera()
    {
        if (replayRunning)
        {
            // Positions are stored halved: x in bits 0 to 8, y above bit 9.
            cameraX = (replayFrames[replayReadSlot] & 0x1ff) << 1;
            cameraY = replayFrames[replayReadSlot] << 1 >> 9;
            return;
        }
        int targetX = matchBall.x >> 8;
        int targetY = matchBall.y >> 8;
        int speedX = matchBall.velocityX >> 8;
        if (matchBall.isOwned() && matchBall.ownerIndex >= 0 && matchBall.ownerIndex <= 7)
        {
            targetX = units[matchBall.ownerIndex].x >> 8;
            targetY = units[matchBall.ownerIndex].y >> 8;
            speedX = units[matchBall.ownerIndex].stepX >> 8;
        }
        // The camera moves at the target's speed plus 2, at least 4 pixels a frame.
        int step = speedX < 0 ? -speedX : speedX == 0 ? 2 : speedX;
        if (cameraX > targetX - 97)
        {
            cameraX = cameraX - (targetX - 97) > step + 2 ? cameraX - step - 2 : targetX - 97;
        }
        else if (cameraX < targetX - 102)
        {
            cameraX = targetX - 102 - cameraX > step + 2 ? cameraX + step + 2 : targetX - 102;
        }
        if (cameraY > targetY - 60)
        {
            cameraY = targetY - 60;
        }
        else if (cameraY < targetY - 140)
        {
            cameraY = targetY - 140;
        }
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        else if (cameraX > mapColumns * 16 - 204)
        {
            cameraX = mapColumns * 16 - 204;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        else if (cameraY > mapRows * 16 - panelY)
        {
            cameraY = mapRows * 16 - panelY;
        }
        if (replayRecording)
        {
            // Example: camera at 300, 40 is stored as 150 + (20 << 9) = 10390 and read back as
            // 300, 40.
            replayFrames[replayWriteSlot] = (short) (cameraX >> 1 | cameraY >> 1 << 9);
        }
    }

    /**
     * The '#' key starts the special move of the home side once its bar is full: the unit that
     * holds the ball (state 2, the same test as the prompt drawGameField shows) queues action
     * 0x02000000 for the next frame. Nothing starts while a special runs or during a replay.
     */
    private static void selectOption(int side)
    {
        // Only the side's own units (side * 4 to side * 4 + 3) can start it, and only at ball
        // speed 1.
        int carrier = matchBall.ownerIndex;
        if (isKeyPressed(0x80000) && controlMode == -1 && !replayRunning && carrier >= side * 4 && carrier <= side * 4 + 3
                && units[carrier].state == 2 && matchBall.speed == 1)
        {
            countdowns[side] = 100;
            units[carrier].raiseAction(0x02000000, 1);
        }
    }

    /**
     * Training overlay while a stage runs (gameStage 0-10): the stage's instruction (string 223 +
     * stage) and its number of 11. Stage 9 blinks the bar box until the home bar reaches 50, stage
     * 10 fills the away bar. Once the last stage is done (confirmed) the closing dialog plays and
     * the game leaves to the season hub or starts a new game.
     */
    private static void drawIntro()
    {
        // Stage text ids start at 223.
        int id = 223 + gameStage;
        int offset = 0;
        boolean box = false;
        if (confirmed)
        {
            drawMode = 2;
            drawPanel(0, -1, 0, 0, 204, 40);
            drawPanel(0, -1, 0, 164, 204, 40);
            // The popup shows its corner icon for the first 20 frames.
            if (updatePopupActor(animStep < 20))
            {
                dialogShown = true;
                drawWrappedText(strings[222], 55, 170, -1879039744);
                dialogShown = false;
                animStep++;
                if (animStep == 20 && !continueAllowed)
                {
                    dialogCounterA = defaultRow;
                    animStep = 0;
                    return;
                }
                if (animStep >= 21)
                {
                    drawPanel(0, -1, 0, 92, 204, 32);
                    drawWrappedText(strings[141], 102, 102, 17);
                    if (animStep == 22)
                    {
                        animStep = 0;
                        drawMode = 0;
                        if (canContinue)
                        {
                            gameStage = -1;
                            saveData[20] = 1;
                            resetLevelData();
                            initSprites2();
                            setScreen(76, 0);
                            return;
                        }
                        if (canSelect)
                        {
                            releaseImages();
                            startNewGame(true);
                        }
                    }
                }
            }
            return;
        }
        // Bars are set each frame so each stage shows the right bar.
        countdowns[1] = 0;
        if (gameStage < 9)
        {
            countdowns[0] = 0;
        }
        else if (gameStage == 10)
        {
            countdowns[0] = 0;
            countdowns[1] = 100;
            id += 2;
            animStep++;
        }
        else if (gameStage == 9)
        {
            if (!lastPressed)
            {
                if (countdowns[0] < 50 && animStep % 10 < 5)
                {
                    box = true;
                }
                else if (countdowns[0] >= 50)
                {
                    id++;
                }
            }
            else
            {
                id += 2;
                offset = 3;
            }
            animStep++;
        }
        // The stage text is centred, wrapped to 196 pixels.
        drawWrappedText(strings[id], 102, 26 + offset, 0xC4002110);
        if (box)
        {
            drawPanel(-1, 16777215, 19, 14, 61, 5);
        }
        drawWrappedText(new StringBuffer().append(gameStage + 1).append("/").append(11).toString(), 102, 172, 8208);
        // only stage 0 waits for a first press before the soft-key label starts to blink
        if (!cancelled && gameStage == 0 && (isKeyPressed(4100) || isKeyPressed(16392) || isKeyPressed(1025) || isKeyPressed(65538)
                || isKeyPressed(512) || isKeyPressed(2048) || isKeyPressed(32768) || isKeyPressed(131072)))
        {
            cancelled = true;
        }
        if (frameCount % 6L < 3L || !cancelled)
        {
            drawMessage(true, -1, 74);
        }
    }

    /**
     * Match opening panel, drawn while openingPanelShown: it slides in from the right, rises to the
     * middle and shows what is played (quick match, cup or the season round) and both teams with
     * their emblems. After 42 frames it is dropped.
     */
    private static void drawResultPanel()
    {
        // The panel starts at the right edge (x 204) and at y 100.
        if (animStep == 0)
        {
            hintCount = 100;
            hintTimer = 204;
        }
        int title = -1;
        int round = -1;
        if (mode == 32)
        {
            title = 81;
        }
        else if (mode == 1)
        {
            title = 82;
        }
        else if (mode == 4)
        {
            if (saveData[20] < 3)
            {
                title = 191;
            }
            else if (saveData[20] < 8)
            {
                title = 193;
                round = 197 + saveData[20] - 3;
            }
            else
            {
                title = 194;
                round = 197 + saveData[20] - 8;
            }
        }
        animStep++;
        boolean anchored = false;
        if (animStep < 20)
        {
            // The panel slides left 46 pixels a frame, then rises 16 a frame to y 57.
            if (hintTimer > -138)
            {
                hintTimer -= 46;
            }
            else
            {
                hintCount -= 16;
                if (hintCount < 57)
                {
                    anchored = true;
                    animStep = 20;
                }
            }
        }
        else if (animStep < 22)
        {
            anchored = true;
            hintCount += 16;
            if (hintCount > 57)
            {
                hintCount = 57;
            }
        }
        else
        {
            anchored = true;
        }
        if (animStep > 42)
        {
            openingPanelShown = false;
        }
        int fillX = 0;
        if (hintTimer > -6)
        {
            fillX = hintTimer + 6;
            int edgeX = hintTimer;
            int edgeWidth = 6;
            if (edgeX < 0)
            {
                edgeWidth = edgeX + 6;
                edgeX = 0;
            }
            // White edge on the panel's left side, drawn while it is on screen.
            drawPanel(16777215, -1, edgeX, hintCount, edgeWidth, 102 - hintCount << 1);
        }
        drawPanel(16502133, -1, fillX, hintCount, 204, 102 - hintCount << 1);
        if (anchored && title >= 0)
        {
            drawWrappedText(strings[179], 102, 76, 16);
            drawPanel(6048337, -1, 22, 113, 160, 15);
            drawWrappedText(strings[title], 102, 117, 8208);
            if (round != -1)
            {
                drawPanel(6048337, -1, 22, 128, 160, 15);
                drawWrappedText(strings[round], 102, 132, 8208);
            }
            drawWrappedText(homeTeamId == 0 ? ownTeamName : strings[237 + homeTeamId - 1], 52, 81, 8208);
            drawWrappedText(awayTeamId == 0 ? ownTeamName : strings[237 + awayTeamId - 1], 152, 103, 8208);
            drawPanel(0, -1, 46, 63, 18, 14);
            drawPanel(0, -1, 148, 85, 18, 14);
            sprites[22].drawFrameCell(graphics, homeTeamId == 0 ? (int) saveData[74] : homeTeamId - 1, 44, 61, 0, 0, -1);
            sprites[22].drawFrameCell(graphics, awayTeamId == 0 ? (int) saveData[74] : awayTeamId - 1, 146, 83, 0, 0, -1);
        }
    }

    /**
     * Sets up training stage gameStage from record 62 + stage of strings[44]: every unit is parked
     * off the pitch first, then the listed ones are placed (index, x, y, animation), followed by
     * the ball (animation, x, y, holder or -1) and the camera. The bars, the queue and the stage
     * counters start again.
     */
    static void restoreStage()
    {
        // Stage record: the placed units, the ball and the camera.
        byte[] rec = readChunk(openResource(strings[44]), 62 + gameStage);
        int count = readSignedShortBE(rec, 0) - 2;
        int p = 2;
        for (int i = 0; i < 8; i++)
        {
            // Units not listed stay off the pitch at x -1000.
            units[i].x = -256000;
            units[i].setState(-1);
            units[i].selected = false;
            units[i].state = i < 4 ? 4 : 262144;
        }
        for (int i = 0; i < count; i++)
        {
            int idx = readSignedShortBE(rec, p += 2);
            units[idx].x = readSignedShortBE(rec, p += 2) << 8;
            units[idx].y = readSignedShortBE(rec, p += 2) << 8;
            units[idx].setAnimation(readSignedShortBE(rec, p += 2), units[idx].facing);
            units[idx].setState(0);
        }
        if (gameStage != 10)
        {
            units[0].state = 2;
        }
        countdowns[1] = 0;
        countdowns[0] = 0;
        if (gameStage == 9)
        {
            // Stage 9 starts the home bar at 40.
            countdowns[0] = 40;
        }
        units[3].state = 1;
        units[7].state = 65536;
        matchBall.setAnimation(readSignedShortBE(rec, p += 2), matchBall.facing);
        matchBall.x = readSignedShortBE(rec, p += 2) << 8;
        matchBall.y = readSignedShortBE(rec, p += 2) << 8;
        matchBall.addFlags(0);
        int holder = readSignedShortBE(rec, p += 2);
        if (holder != -1)
        {
            matchBall.addFlags(1);
            matchBall.ownerIndex = matchBall.targetIndex = holder;
            units[holder].selected = true;
            airborne = units[holder].rightSide;
            // A holder of the second team makes the sides swap halves.
            if (holder >= 4)
            {
                for (int q = 0; q < 8; q++)
                {
                    units[q].state = (units[q].state & 0xFFFF) != 0 ? units[q].state << 16 : units[q].state >> 16;
                }
            }
        }
        else
        {
            matchBall.addFlags(8);
            matchBall.ownerIndex = matchBall.targetIndex = -1;
        }
        cameraX = readSignedShortBE(rec, p += 2);
        cameraY = readSignedShortBE(rec, p += 2);
        cameraBuffer = new int[45];
        cameraFollowing = true;
        animStep = 0;
        lastPressed = false;
        openingPanelShown = false;
        blinkSpeed = 4;
        // Training runs at 100 ms a frame.
        frameDelay = 100;
        confirmed = false;
        overlayAnimId = -1;
        if (gameStage < 9)
        {
            cancelled = false;
        }
        clearKeyState();
        updateTransition2();
    }

    /**
     * Loads a scripted scene (record 59 + 0..2 of strings[44]): each unit's animation, position,
     * target and speed, the ball with its holder, the camera, then the script's unit actions
     * (scriptActionCount records of 8 shorts) and dialogs (scriptDialogCount records of 6 shorts) that advanceScript
     * plays. The coach figure stands at the touchline.
     */
    private static void loadLevel()
    {
        // One of three kickoff scenes is picked at random.
        byte[] rec = readChunk(openResource(strings[44]), 59 + Actor.randomRange(0, 3));
        int p = 2;
        for (int i = 0; i < 8; i++)
        {
            units[i].setAnimation(readSignedShortBE(rec, p += 2), units[i].facing);
            units[i].x = readSignedShortBE(rec, p += 2) << 8;
            units[i].y = readSignedShortBE(rec, p += 2) << 8;
            units[i].initialX = readSignedShortBE(rec, p += 2);
            units[i].targetX = readSignedShortBE(rec, p += 2) << 8;
            units[i].targetY = readSignedShortBE(rec, p += 2) << 8;
            units[i].moveSpeed = readSignedShortBE(rec, p += 2) << 8;
            // Script units start in state 0x100000.
            units[i].state = 0x100000;
            units[i].scriptState = 0;
        }
        matchBall.setAnimation(readSignedShortBE(rec, p += 2), matchBall.facing);
        matchBall.x = readSignedShortBE(rec, p += 2) << 8;
        matchBall.y = readSignedShortBE(rec, p += 2) << 8;
        matchBall.initialX = readSignedShortBE(rec, p += 2);
        matchBall.targetX = readSignedShortBE(rec, p += 2) << 8;
        matchBall.targetY = readSignedShortBE(rec, p += 2) << 8;
        matchBall.moveSpeed = readSignedShortBE(rec, p += 2) << 8;
        matchBall.height = readSignedShortBE(rec, p += 2) << 8;
        matchBall.facing = 1;
        matchBall.addFlags(0);
        int holder = readSignedShortBE(rec, p += 2);
        if (holder != -1)
        {
            matchBall.addFlags(1);
            matchBall.ownerIndex = matchBall.targetIndex = holder;
        }
        else
        {
            matchBall.addFlags(512);
        }
        cameraX = readSignedShortBE(rec, p += 2);
        cameraY = readSignedShortBE(rec, p += 2);
        scriptActionCount = readSignedShortBE(rec, p += 2);
        scriptDialogCount = readSignedShortBE(rec, p += 2);
        scriptActions = new short[scriptActionCount * 8];
        scriptDialogs = new short[scriptDialogCount * 6];
        scriptActionDone = new boolean[scriptActionCount];
        scriptDialogDone = new boolean[scriptDialogCount];
        for (int i = 0; i < scriptActionCount * 8; i++)
        {
            scriptActions[i] = (short) readSignedShortBE(rec, p += 2);
        }
        for (int i = 0; i < scriptDialogCount * 6; i++)
        {
            scriptDialogs[i] = (short) readSignedShortBE(rec, p += 2);
        }
        scriptedScene = true;
        scriptStep = 0;
        scriptCondition = false;
        // The coach stands at x 378, y 235 in pixels.
        cursor = new Actor(19, 6);
        cursor.x = 96768;
        cursor.y = 60160;
    }

    /**
     * Keys of the menu screens (menuId is the menu, menuCursorRow the highlighted entry; entry bytes: 0 text,
     * 4 type, 5 target/action/option list, 6 current option). Up and down move over the entries
     * (skipping the hidden ones), select acts on the entry: 1 opens its submenu, 2 runs its action,
     * 3 steps its option and applies it; back leaves to the menu in byte 3 of this menu.
     */
    private static void handleInput()
    {
        // Keys of menu screens.
        int itemCount = readUnsignedRecord(menuId, 5);
        int entry = menuId + menuCursorRow + 1;
        int entryType = readUnsignedRecord(entry, 4);
        if (isKeyPressed(65538))
        {
            menuCursorRow = (menuCursorRow + 1 + itemCount) % itemCount;
            // The pause menu skips row 2, and row 32 is skipped when there are no link pages.
            if (inMatchMenu && menuCursorRow == 2 || !hasResources && readUnsignedRecord(menuId + menuCursorRow + 1, 0) + 28 == 32)
            {
                menuCursorRow = (menuCursorRow + 1 + itemCount) % itemCount;
            }
        }
        if (isKeyPressed(1025))
        {
            menuCursorRow = (menuCursorRow - 1 + itemCount) % itemCount;
            if (inMatchMenu && menuCursorRow == 2 || !hasResources && readUnsignedRecord(menuId + menuCursorRow + 1, 0) + 28 == 32)
            {
                menuCursorRow = (menuCursorRow - 1 + itemCount) % itemCount;
            }
        }
        if (isKeyPressed(2105360))
        {
            if (menuId == 24)
            {
                actionCursor = menuCursorRow;
            }
            if (entryType == 1)
            {
                statusTextId = 86;
                int target = readUnsignedRecord(entry, 5);
                // The submenu records where it was opened from, so back returns there.
                setRecord(target, 3, menuId);
                setRecord(target, 4, menuCursorRow);
                setScreen(target, 0);
            }
            else if (entryType == 2)
            {
                int action = readUnsignedRecord(entry, 5);
                if (action == 0)
                {
                    screenState = 8;
                    introPhase = 0;
                    gameMode = 0;
                    canAcceptInput = true;
                }
                else if (action == 1)
                {
                    // The first quick match asks about the tutorial.
                    if (saveData[5] == 0)
                    {
                        resetKeyState();
                        setScreen(79, 0);
                        statusTextId = 81;
                        canSelect = true;
                        canContinue = false;
                    }
                    else
                    {
                        startNewGame(saveData[5] == 1);
                    }
                }
                else if (action == 2)
                {
                    resetKeyState();
                    screenState = 8;
                    introPhase = 0;
                    gameMode = 1;
                    canAcceptInput = true;
                }
                else if (action == 5)
                {
                    setScreen(46, 0);
                }
                else if (action == 6)
                {
                    setScreen(85, 0);
                }
                else if (action == 7)
                {
                    resetKeyState();
                    screenState = 17;
                    teamPickStep = 0;
                    mode = 1;
                    homeTeamId = Actor.randomRange(0, 40);
                    awayTeamId = Actor.randomRange(0, 40);
                    teamGridPage = 0;
                    levelIndex2 = 0;
                    levelVariant = 0;
                    saveSlotIndex = 0;
                    gameStage = -1;
                    canContinue = false;
                }
                else if (action == 8)
                {
                    resetKeyState();
                    screenState = 26;
                    statusTextId = -1;
                    introPhase = 0;
                }
                else if (action == 10)
                {
                    // the entry's "new" marker goes once the page has been opened
                    saveData[6] = 0;
                    loadRecords(true);
                    resetKeyState();
                    screenState = 31;
                    linkPageImage = null;
                    dirty = false;
                    linkMenuPage = 6;
                    moveMenuSelection(1);
                }
                else if (action == 11)
                {
                    resetKeyState();
                    screenState = 25;
                    statusTextId = 558;
                    introPhase = 0;
                }
            }
            else if (entryType == 3)
            {
                int optionCount = readUnsignedRecord(readUnsignedRecord(entry, 5), 5);
                // Steps the option with wrap over its list.
                setRecord(entry, 6, (readUnsignedRecord(entry, 6) + 1 + optionCount) % optionCount);
            }
            if (entryType == 2 || entryType == 3)
            {
                // Entries 36 and 42 (sound) and 37 and 43 (vibration) show one setting in two
                // menus, so both copies follow; 39 is the difficulty and 41 resumes the match.
                if (entry == 36 || entry == 42)
                {
                    saveData[1] = (byte) readUnsignedRecord(entry, 6);
                    loadRecords(true);
                    setRecord(36, 6, saveData[1]);
                    setRecord(42, 6, saveData[1]);
                    if (saveData[1] == 1)
                    {
                        queueKey(3);
                    }
                    else
                    {
                        resetKeyState();
                    }
                }
                else if (entry == 37 || entry == 43)
                {
                    saveData[2] = (byte) readUnsignedRecord(entry, 6);
                    loadRecords(true);
                    setRecord(37, 6, saveData[2]);
                    setRecord(43, 6, saveData[2]);
                }
                else if (entry == 39)
                {
                    saveData[0] = (byte) readUnsignedRecord(39, 6);
                    loadRecords(true);
                }
                else if (entry == 41)
                {
                    // Resuming returns to the cell challenge or to the match.
                    screenState = mode == 16 ? 10 : 5;
                    if (pendingReset >= 0)
                    {
                        queueKey(pendingReset);
                        pendingReset = -1;
                    }
                }
            }
            clearKeyState();
        }
        else if (isKeyPressed(1048576))
        {
            if (menuId == 40)
            {
                screenState = mode == 16 ? 10 : 5;
                if (pendingReset >= 0)
                {
                    queueKey(pendingReset);
                    pendingReset = -1;
                }
            }
            else
            {
                if (menuId == 35)
                {
                    // Leaving the settings menu shows the saved values again.
                    setRecord(39, 6, saveData[0]);
                    setRecord(36, 6, saveData[1]);
                    setRecord(37, 6, saveData[2]);
                }
                // Byte 3 of the menu record is its parent menu; 0 means none.
                if (readUnsignedRecord(menuId, 3) > 0)
                {
                    setScreen(readUnsignedRecord(menuId, 3), 0);
                }
            }
            clearKeyState();
        }
    }
}
