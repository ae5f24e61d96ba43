/*
 * Runs the game's canvas on its own thread and drives its front-end menus. The constructor makes
 * the canvas current and starts run(), which paints one frame at a time until isReady is cleared,
 * then shuts the application down. paint() keeps the graphics contexts and timing, resumes a
 * pending sound after a restore, and expires the current sound before handing off to the per-frame
 * clock, loader and key polling. dispatchState() picks a menu handler from the screen code held in
 * countdown. Each handler draws its screen, reads keys and either edits the shared settings bytes
 * and selection fields or switches to another screen or gameState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state is kept in static fields, so every method reads and writes the same values
 * whichever instance or thread calls it; the arrays sized 14 are parallel per-unit tables indexed
 * by the same unit number.
 */
public final class Game extends FullCanvas implements Runnable {
    public static final int[] spawnChances = {50, 80, 100};
    public static final int[] costLevels = {20, 30, 40};
    public static final int[] chanceSteps = {30, 60, 100};
    public static final int[] boostCounts = {3, 2, 1};
    public static final int[] ballRadii = {8, 4, 2};
    public static final int[] bonusByLevel = {0, 10, 20};
    /**
     * Fifteen packed integer constants; goalRadii below holds another fifteen in the same form.
     */
    public static final int[] dribbleLimits = {15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585, 3333617, 7598335, 5434879, 2280929, 11204351};
    public static final int[] goalRadii = {9211276, 9474448, 9672083, 9934999, 10263964, 10592929, 10921894, 11250859, 11579824, 11908789, 12237754, 12632512, 14014421, 14606558, 15791088};
    static int fontSize = 2;
    public static GloftSTFO midlet;
    /**
     * Set to 4 when a match is started from the title or options menu, and to 10 from the confirm
     * screen when settings[9] equals 10.
     */
    public static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean isReady;
    public static long currentTime;
    public static long timeStamp;
    public static int cameraX;
    public static int cameraY2;
    public static int cameraZ;
    public static int lapCount;
    public static int keyPressBuffer;
    public static int frameCounter2;
    public static int selectedIndex;
    public static int actionTimer2;
    public static Random random = new Random();
    public static SpriteSheet[] sprites;
    public static int cursorX;
    public static int bgFrame;
    /**
     * Counts frames down in paint() while isRestored is set; the saved sound restarts only once it
     * reaches zero.
     */
    public static int cameraMode2 = 0;
    /**
     * Together with elapsedMillis, holds the start times of the previous and current paint calls,
     * so their difference is the gap between frames.
     */
    static long lastTickMillis = 0;
    static long elapsedMillis = 0;
    static String[] texts;
    static boolean isPaused = true;
    static int difficulty = 0;
    static boolean finished = false;
    /**
     * Despite its name, holds the screen code that dispatchState() switches on; the initial 500
     * selects the title menu.
     */
    static int countdown = 500;
    static int bestLap = 0;
    /**
     * Index of the highlighted item in whichever list menu is showing; the title menu uses 0 to 6,
     * the options menu 0 to 2, and the confirm screen 0 or 1.
     */
    static int comboCount = 0;
    public static int difficulty2 = 0;
    public static int checkpoint = 0;
    public static int matchMinute = 0;
    /**
     * Indexed by cursorX (0 to 9) when the options menu starts a match; the chosen entry becomes
     * bgFrame.
     */
    static final int[] unitTypes = new int[]{0, 1, 0, 0, 1, 2, 0, 1, 2, 2};
    static boolean crashed = false;
    static boolean finished2 = true;
    static int hits = 0;
    static Image background = null;
    static int cameraX2;
    static int cameraY3;
    static int shakeX;
    static int shakeY;
    static int[] indexA;
    static int[] baseSlots;
    static int[] fieldPlayerIndices;
    static int ballHolder2;
    static Image backImage;
    static int activeUnit;
    static int boostLevel;
    static int activePlayer;
    static int distanceRemaining;
    static int cursorOffset;
    static int cursorPhase;
    static int animStep = 0;
    static long elapsedTicks = 0;
    public static boolean demoMode;
    public static int[] drawOrder = new int[14];
    public static int[] sortKeys = new int[14];
    public static int hoverIndex = -1;
    public static int[] scores;
    public static short[] bonusValues;
    public static boolean ballOut;
    public static int[][] chanceTable;
    public static int ballHolder;
    public static int bestLapMillis = -1;
    public static boolean enemiesActive;
    public static int cameraY;
    public static boolean helpShown;
    public static int checkpointIndex = 4;
    public static int lastHighlight;
    public static int ballCooldown = -1;
    public static int foulCount = -1;
    public static boolean warnedA;
    public static boolean autoPlay;
    public static int boostFuel = -1;
    public static int flashCount = -1;
    public static int lastSelected = -1;
    static int[] eventQueue;
    static int animStep3 = 0;
    public static int coinCount;
    static final int[] formationOffsets = new int[]{13824, 12288, 13312, 37888, 40448, 25088, 40960, 15360, 42496, 18944, 14848, 22528, 99840, 11776, 101376, 29696, 71168, 25088, 71168, 16384, 69632, 19968, 101376, 23040, 56320, 23040};
    public static boolean flagFired;
    public static long deadlineTicks;
    public static long lastTimeTick = 0;
    static long lastTimeSync = 0;
    public static int half = 0;
    /**
     * The first four entries are copied to deadlineTicks and the last four to hitCountSnapshot,
     * depending on whether the chosen half index is at most 3 or above it.
     */
    public static final int[] teamRatings = new int[]{180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int hitCountSnapshot = 5;
    public static int choice = 0;
    public static int correctChoice = 0;
    public static int awayWinCode = 1;
    public static int drawCode = 2;
    public static int messageTimer = 0;
    public static boolean messageShown;
    public static int fireTimer;
    static final int[][] formationTable = new int[][]{{212, 90}, {160, 66}, {195, 116}, {40, 90}, {260, 90}, {295, 66}, {280, 121}, {400, 90}};
    static int homeTeamCode = 0;
    static int awayTeamCode = 0;
    public static boolean busy = false;
    public static int bannerOffset = -1;
    public static int animFrame = 0;
    /**
     * Minimum length of one frame in milliseconds for run(); with 80, the paint rate tops out near
     * 12 frames per second.
     */
    public static int delayFrames = 80;
    public static boolean controlsInverted = false;
    public static int holdTicks;
    public static int ballOwner = -1;
    public static boolean isFlipped;
    public static int cameraMode;
    static boolean isReplay;
    static final int[] fieldColors = new int[]{10518640, 10518640, 5263472};
    /**
     * When set, paint() replays restoredState after the cameraMode2 delay, unless finished is set.
     */
    public static boolean isRestored = false;
    public static int restoredState = -1;
    static int[] stringOffsets;
    protected static int recordLength;
    protected static byte[] mapData;
    public static char[] charBuffer = new char[6];
    public static String emptyString;
    public static char[] charBufferB = new char[6];
    public static String statusText;
    static RecordStore recordStore = null;
    static RecordEnumeration recordEnum = null;
    /**
     * Persistent settings bytes; the menus here use indexes 0, 2, 3, 4, 5, 6, 9 and 32, and each
     * edited value is wrapped into a fixed range before it is stored.
     */
    static byte[] settings = new byte[77];
    public static int currentTeam = 0;
    public static byte[][] teamStats = new byte[4][10];
    public static final int[][] formationTable2 = new int[][]{{0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 5}};
    public static final int[][] spriteFrames = new int[][]{{38, 39, 40, 41}, {38, 39, 40, 41}, {38, 39, 40, 41}, {38, 39, 42, 43}};
    static final int[] teamOrder = new int[]{0, 1, 4, 5, 0};
    static int confirmState = 0;
    public static int[] spriteIds = new int[14];
    public static int[] actionCodes = new int[14];
    public static int[] animIds = new int[14];
    public static int[] carOffsetY = new int[14];
    public static int[] hiddenFlags = new int[14];
    public static int[] unitIdleTicks = new int[14];
    public static boolean[] flagsA = new boolean[14];
    public static boolean[] activeFlags = new boolean[14];
    public static int[] carAlpha = new int[14];
    public static int[] posX = new int[14];
    public static int[] posY = new int[14];
    public static int[] targetX = new int[14];
    public static int[] targetY = new int[14];
    public static int[][] playerBounds = new int[14][4];
    public static int[] laneIndex = new int[14];
    public static int[] carSpeed = new int[14];
    public static int[] aiMode = new int[14];
    public static boolean[] boundsReady = new boolean[14];
    public static int[][] playerRanges = new int[14][2];
    public static boolean[] airborne = new boolean[14];
    static boolean clampedFlag;
    public static int[][] animSequences = new int[14][];
    public static int[] animStep2 = new int[14];
    public static int[] deltaX = new int[14];
    public static int[] deltaY = new int[14];
    static final int[] speedByLevel = new int[]{1792, 1792, 1792, 1792, 1792, 4096, 4096, 4352, 2304, 4608, 4608, 2048, 1536, 1536, 5632, 4608, 2304};
    static final int[] boostByLevel = new int[]{0, 768, 768, 0, 256, 1024, 512, 0, 0, 0, 0, 0, 1536, 0, 512, 0, 0};
    static final int[] accelByLevel = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0};
    static final int[] durationByLevel = new int[]{0, 125, 125, 128, 128, 160, 32, 512, 0, 320, 0, 0, 100, 120, 128, 512, 148};
    public static int attackIndex;
    public static int activeIndex;
    public static int ballSpeed;
    public static int deltaX2;
    public static int deltaY2;
    public static int cameraBias;
    public static int brakeRate;
    public static int slideTimer;
    public static int attackLevel;
    public static int nearestIndex;
    public static int focusPlayer;
    static int stunTimer;
    public static int targetPlayer;
    public static int lockedPlayer = -1;
    static int kickTimer;
    public static final int[] kickPowers = new int[]{512, 768, 1024};
    public static int[] carFlags = new int[14];
    public static boolean[] carIsAi = new boolean[14];
    public static boolean[] hasPossession = new boolean[14];
    public static int[] markTargets = new int[14];
    public static int[] cursorTarget = new int[14];
    public static int[] carSpeed2 = new int[14];
    public static int[] carLane = new int[14];
    public static int[] minX = new int[14];
    public static int[] accuracy = new int[14];
    public static int[] carDurability = new int[14];
    public static int[] carDamage = new int[14];
    public static int[] directions = new int[14];
    public static int[] actionTimer = new int[14];
    public static int[][] carOffsets = new int[14][];
    public static int[] boostTimer = new int[14];
    public static boolean[] dribbling = new boolean[14];
    public static boolean ballFree;
    static int inputDX;
    static int inputDY;
    static int inputSpeed;
    static int inputCount;
    static boolean attacking = false;
    static int[] blockCount = new int[14];
    static boolean blocked = false;
    static boolean moveLocked = false;
    public static boolean[] facingRight = new boolean[14];
    public static int[] cursorSlot = new int[14];
    static boolean passPending;
    static final int[] hitBox = new int[]{-1024, -1024, 1024, 1024};
    static int[] blockTarget = new int[14];
    static boolean[] fastFlags = new boolean[14];
    public static int[] actionType = new int[14];
    public static boolean shouldShoot;
    public static boolean[] blockedFlags = new boolean[14];
    public static int[] lastBallX = new int[14];
    public static int[] lastBallY = new int[14];
    public static int[] guardTimer = new int[14];
    public static int[] pressCount = new int[14];
    public static boolean[] carActive = new boolean[14];
    public static int[] passCooldown = new int[14];
    static int[] unitNextX = new int[14];
    static int[] unitNextY = new int[14];
    public static int[] moveKind = new int[14];
    public static boolean firePending;
    public static boolean movePending;
    public static int kickType;
    public static int dropIndex;
    public static boolean paused = false;
    public static int buttonMask;
    static int lastCarIndex = -1;
    static int extraIndex = -1;

    /**
     * Storing the application in the static midlet field and setting isReady must happen before
     * the thread starts, because run() tests isReady immediately and uses midlet when it exits.
     */
    public Game(GloftSTFO app) {
        midlet = app;
        isReady = true;
        Display.getDisplay(midlet).setCurrent(this);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Each pass records currentTime, then repaints and waits only while the canvas is shown.
     * serviceRepaints() blocks until paint() returns, so the frame wait measures from the start of
     * the pass.
     */
    public final void run() {
        while (isReady) {
            currentTime = System.currentTimeMillis();
            if (isShown()) {
                repaint();
                serviceRepaints();
                // wait out the rest of the frame; stop waiting if the clock went backwards
                do {
                    // Yielding hands the processor to other threads while the frame interval runs
                    // out.
                    Thread.yield();
                } while (System.currentTimeMillis() < currentTime + delayFrames && System.currentTimeMillis() >= currentTime);
            }

            if (!finished) {
                // timeStamp advances once per pass whenever finished is false, including passes
                // made while the canvas is hidden.
                ++timeStamp;
            }
        }

        // The loop has ended because isReady was cleared; the display is released and the
        // application destroyed. midlet is nulled last, after its methods have been called.
        Display.getDisplay(midlet).setCurrent(null);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * The Graphics object is valid only for this paint call, so it is stored again on every frame
     * for the static drawing helpers.
     */
    public final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        lastTickMillis = elapsedMillis;
        elapsedMillis = System.currentTimeMillis();
        // a long gap between frames means the application was suspended
        if (elapsedMillis - lastTickMillis > 1500L) {
            // Example: if the previous paint started at 10000 ms and this one at 12000 ms, the
            // 2000 ms gap exceeds 1500 and hideNotify() runs here, as it would when the canvas is
            // hidden.
            hideNotify();
        }

        if (isRestored) {
            // While cameraMode2 is still positive it is reduced by one per frame. Once it reaches
            // zero, the sound restarts only when finished is false; otherwise isRestored stays set
            // and the check repeats next frame.
            if (cameraMode2 <= 0) {
                if (!finished) {
                    isRestored = false;
                    SpriteSheet.playSound(restoredState);
                }
            } else {
                --cameraMode2;
            }
        }

        // forget the current sound once its duration has passed
        if (SpriteSheet.currentSoundId >= 0 && SpriteSheet.currentSoundId != 0 && System.currentTimeMillis() - SpriteSheet.soundStartTime >= SpriteSheet.soundDurations[SpriteSheet.currentSoundId]) {
            // Only positive sound ids are cleared this way, because id 0 is excluded by the
            // condition; the duration lookup uses the id as an index into soundDurations.
            SpriteSheet.currentSoundId = -1;
        }

        // These three calls run after timing and sound bookkeeping on every painted frame, in this
        // order.
        tickClock();
        updateLoading();
        pollKeys();
    }

    /**
     * Codes with no case, such as 511 or 530, draw nothing. 506 and 508 share a handler, as do 521
     * and 522.
     */
    private static void dispatchState() {
        switch (countdown) {
            case 500:
                stateTitleMenu();
                break;
            case 501:
                stateSettingsMenu();
                break;
            case 502:
                stateOptionsMenu();
                break;
            case 503:
                stateConfirm();
                break;
            case 504:
                stateHelp();
                break;
            case 505:
                stateRecordMenu();
                break;
            case 506:
            case 508:
                refreshScreen();
                break;
            case 507:
                stateSoundOptions();
                break;
            case 509:
                drawTeamMenu();
                break;
            case 510:
                updateSelectScreen();
                break;
            case 520:
                drawSettingsMenu();
                break;
            case 521:
            case 522:
                drawInfoScreen();
                break;
            case 550:
                // Clearing lastHighlight before drawing the menu means no earlier highlight
                // carries over into this screen.
                lastHighlight = -1;
                drawMainMenu();
                break;
            case 551:
                lastHighlight = -1;
                drawInfoScreen();
                break;
            case 560:
                drawConfirmScreen();
        }

    }

    /**
     * Seven items are drawn and comboCount holds the selected one. Nothing changes until key mask
     * 2105360 is pressed, then the case for the current item runs.
     */
    private static void stateTitleMenu() {
        drawTitleScreen(135);
        drawMenuItems(21, 15, 25, 13, 7);
        SpriteSheet.drawSlotHints(19, -1);
        if (isKeyPressed(2105360)) {
            switch (comboCount) {
                case 0:
                    SpriteSheet.stopSound();
                    gameState = 4;
                    isPaused = true;
                    animStep = 32;
                    if (settings[4] == 0) {
                        // The do-while loops redraw distanceRemaining until it differs from
                        // cursorOffset, so the two picks are always distinct. Each range must
                        // allow at least two values, or the loop would never end.
                        cursorOffset = randomRange(1, 6);

                        do {
                            distanceRemaining = randomRange(1, 6);
                        } while (distanceRemaining == cursorOffset);

                        bgFrame = 0;
                    } else {
                        // The first draw from 1 to 31 only chooses a branch. At 20 or below the
                        // pair is redrawn from the lower ranges; above 20 it comes from the 24 to
                        // 28 and 21 to 31 ranges.
                        cursorOffset = randomRange(1, 31);
                        if (cursorOffset <= 20) {
                            cursorOffset = randomRange(5, 16);

                            do {
                                distanceRemaining = randomRange(1, 21);
                            } while (distanceRemaining == cursorOffset);
                        } else {
                            cursorOffset = randomRange(24, 28);

                            do {
                                distanceRemaining = randomRange(21, 31);
                            } while (distanceRemaining == cursorOffset);
                        }

                        bgFrame = randomRange(0, 3);
                    }

                    // Example: half 2 sets deadlineTicks to 420000, while half 5 leaves it
                    // unchanged and sets hitCountSnapshot to 10. flagFired is cleared so the new
                    // match starts unflagged.
                    half = randomRange(0, 8);
                    flagFired = false;
                    if (half <= 3) {
                        deadlineTicks = teamRatings[half];
                    } else {
                        hitCountSnapshot = teamRatings[half];
                    }
                    break;
                case 1:
                    // Clears both phases of the next menu, the group and entry selections, and its
                    // focused row, so it always opens blank on phase 0.
                    cursorPhase = 0;
                    cursorOffset = 0;
                    distanceRemaining = 0;
                    difficulty2 = 0;
                    checkpoint = 0;
                    matchMinute = 0;
                    changeScreen(501);
                    break;
                case 2:
                    // With settings[5] still zero, default save data is loaded and written out
                    // before the record screen, the same steps stateHelp takes on its confirm key.
                    if (settings[5] == 0) {
                        loadDefaultSave();
                        persistSave(true);
                        changeScreen(505);
                    } else {
                        changeScreen(503);
                    }
                    break;
                case 3:
                    changeScreen(520);
                    break;
                case 4:
                    changeScreen(521);
                    break;
                case 5:
                    changeScreen(522);
                    break;
                case 6:
                    // Screen 560 is entered with hits 52 from here, and with 51 from the back
                    // actions of the other menus.
                    hits = 52;
                    changeScreen(560);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs in two phases selected by cursorPhase: phase 0 edits difficulty2 and cursorOffset, and
     * phase 1 edits checkpoint and distanceRemaining. Each pair is a group (0 or 1) and an entry.
     * Group 1 entries are stored with 20 added, so a stored 23 means group 1, entry 3. matchMinute
     * chooses the focused row, 0 for the group row and 1 for the entry row.
     */
    private static void stateSettingsMenu() {
        int titleId = cursorPhase == 0 ? 155 : 156;
        drawTitleScreen(titleId);
        fillBorderedRect(0, -1, 5, 26, 76, 13);
        fillBorderedRect(0, -1, 47, 54, 76, 13);
        fillBorderedRect(7026184, -1, 0, 73, 128, 13);
        fillBorderedRect(7026184, -1, 0, 93, 128, 13);
        SpriteSheet.drawWrappedText(texts[66], 59, 43, 0);
        if (cursorPhase == 0) {
            fillBorderedRect(-1, 16777096, 5, 26, 76, 13);
        } else {
            fillBorderedRect(-1, 16777096, 47, 54, 76, 13);
        }

        if (matchMinute == 0) {
            fillBorderedRect(-1, 16777096, 0, 73, 127, 13);
        } else {
            fillBorderedRect(-1, 16777096, 0, 93, 127, 13);
        }

        boolean unlocked;
        // While settings[5] is zero, a stored 0 is raised to 1, so the empty choice can only be
        // reached once settings[5] is nonzero.
        if ((unlocked = settings[5] != 0) == false) {
            cursorOffset = cursorOffset == 0 ? 1 : cursorOffset;
            distanceRemaining = distanceRemaining == 0 ? 1 : distanceRemaining;
        }

        // The stored value maps directly onto the text table. Example: 23 shows texts[126], the
        // same string the group-1 path below reaches through textBase 124 plus entry 3 minus 1.
        SpriteSheet.drawWrappedText(cursorOffset == 0 ? emptyString : texts[104 + cursorOffset - 1], 43, 30, 12304);
        if (cursorPhase == 1) {
            SpriteSheet.drawWrappedText(distanceRemaining == 0 ? emptyString : texts[104 + distanceRemaining - 1], 85, 58, 12304);
        }

        int group = cursorPhase == 0 ? difficulty2 : checkpoint;
        int entry = cursorPhase == 0 ? cursorOffset : distanceRemaining;
        if (group == 1) {
            // The stored value is converted back to a 1-based entry within group 1 before it is
            // edited. The final block adds the 20 back on write.
            entry -= 20;
        }

        int textBase = group == 0 ? 104 : 124;
        String groupLabel = group == 0 ? texts[154] : texts[37];
        SpriteSheet.drawWrappedText(groupLabel, 64, 77, 12304);
        SpriteSheet.drawWrappedText(entry == 0 ? emptyString : texts[textBase + entry - 1], 64, 97, 12304);
        int arrowY = matchMinute == 0 ? 74 : 94;
        sprites[2].drawAll(graphics, 24, 30, arrowY, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 23, 98, arrowY, 0, 0, 0, 0);
        // Group 0 offers 20 entries and group 1 offers 10. When unlocked, group 0 gains one extra
        // slot so that entry 0 (empty) becomes part of the cycle.
        int entryCount = group == 0 ? 20 : 10;
        if (unlocked && group == 0) {
            ++entryCount;
        }

        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(4100)) {
            if (matchMinute == 0) {
                group = (group + 1) % 2;
                entry = 1;
            } else if ((entry = (entry + entryCount - 1) % entryCount) == 0 && (!unlocked || group == 1)) {
                entry = entryCount;
            }
        } else if (isKeyPressed(16392)) {
            if (matchMinute == 0) {
                group = (group + 1) % 2;
                entry = 1;
            } else if ((entry = (entry + 1) % entryCount) == 0 && (!unlocked || group == 1)) {
                entry = entryCount;
            }
        } else if (!isKeyPressed(1025) && !isKeyPressed(65538)) {
            // Both the back and confirm branches return before the write-back below, so their
            // phase changes are not overwritten with the local group and entry.
            if (isKeyPressed(1048576)) {
                if (cursorPhase == 1) {
                    cursorPhase = 0;
                    matchMinute = 0;
                } else {
                    hits = 51;
                    changeScreen(560);
                }
                return;
            } else if (isKeyPressed(2105360)) {
                if (cursorPhase == 0) {
                    cursorPhase = 1;
                    matchMinute = 0;
                } else {
                    // The options menu reads cursorX as its third row, so it is reset here before
                    // entering screen 502.
                    cursorX = 0;
                    changeScreen(502);
                }
                return;
            }
        } else {
            // Up and down both toggle matchMinute between its two rows.
            matchMinute = (matchMinute + 1) % 2;
        }

        if (cursorPhase == 0) {
            difficulty2 = group;
            // Runs after every edit or when no key acted, storing the possibly changed group and
            // entry back into the phase's fields, with 20 added for group 1.
            cursorOffset = group == 0 ? entry : entry + 20;
        } else {
            checkpoint = group;
            distanceRemaining = group == 0 ? entry : entry + 20;
        }

    }

    /**
     * Three rows are each drawn 22 pixels apart; comboCount picks the row and left or right
     * changes that row's value. Row 0 cycles settings[3] through 0 to 7, row 1 cycles settings[0]
     * through 0 to 2, and row 2 cycles cursorX through 0 to 9.
     */
    private static void stateOptionsMenu() {
        drawTitleScreen(22);
        int rowY = 46 + comboCount * 22 - 1;
        fillBorderedRect(0, -1, 0, rowY - 2, 128, 13);
        fillBorderedRect(16777096, -1, 0, rowY - 3, 128, 1);
        fillBorderedRect(16777096, -1, 0, rowY + 11, 128, 1);
        sprites[2].drawAll(graphics, 25, 4, 46 + comboCount * 22, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 24, 73, rowY - 1, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 23, 120, rowY - 1, 0, 0, 0, 0);
        SpriteSheet.drawWrappedText(texts[65], 14, 46, 0);
        SpriteSheet.drawWrappedText(texts[28], 14, 68, 0);
        SpriteSheet.drawWrappedText(texts[134], 14, 90, 0);
        SpriteSheet.drawWrappedText(texts[5 + settings[3]], 96, 46, 16);
        SpriteSheet.drawWrappedText(texts[2 + settings[0]], 96, 68, 16);
        SpriteSheet.drawWrappedText(texts[124 + cursorX], 96, 90, 16);
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(1025)) {
            --comboCount;
            // The count is added before the modulo because Java's % keeps the sign of a negative
            // operand. Example: going up from row 0 gives -1, and (-1+3)%3 = 2 wraps to the last
            // row.
            comboCount = (comboCount + 3) % 3;
        } else if (isKeyPressed(65538)) {
            ++comboCount;
            comboCount %= 3;
        } else if (isKeyPressed(4100)) {
            if (comboCount == 2) {
                --cursorX;
                cursorX = (cursorX + 10) % 10;
            } else if (comboCount == 0) {
                --settings[3];
                // The byte becomes -1 after decrementing from 0, and (-1+8)%8 = 7 wraps it to the
                // top value before the narrowing cast.
                settings[3] = (byte) ((settings[3] + 8) % 8);
            } else if (comboCount == 1) {
                --settings[0];
                settings[0] = (byte) ((settings[0] + 3) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (comboCount == 2) {
                ++cursorX;
                cursorX %= 10;
            } else if (comboCount == 0) {
                ++settings[3];
                settings[3] = (byte) (settings[3] % 8);
            } else if (comboCount == 1) {
                ++settings[0];
                settings[0] = (byte) (settings[0] % 3);
            }
        } else if (isKeyPressed(2105360)) {
            animStep = 1;
            // Since settings[3] is always between 0 and 7, half indexes every teamRatings entry.
            // For example, 6 sets hitCountSnapshot to 10.
            half = settings[3];
            flagFired = false;
            bgFrame = unitTypes[cursorX];
            if (half <= 3) {
                deadlineTicks = teamRatings[half];
            } else {
                hitCountSnapshot = teamRatings[half];
            }

            // The chosen value is copied into settings[2] before persistSave writes the settings,
            // and gameState 4 then takes effect.
            settings[2] = settings[3];
            gameState = 4;
            persistSave(true);
        } else if (isKeyPressed(1048576)) {
            changeScreen(501);
            // Going back reopens the two-phase menu on phase 0 while keeping its previous
            // selections.
            cursorPhase = 0;
        }

    }

    /**
     * Two items are shown. Item 0 starts gameState 10 only when settings[9] equals 10 and
     * otherwise opens screen 510; item 1 opens the help screen 504.
     */
    private static void stateConfirm() {
        drawTitleScreen(23);
        drawMenuItems(34, 15, 25, 13, 2);
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(1048576)) {
            hits = 51;
            changeScreen(560);
        } else if (isKeyPressed(2105360)) {
            if (comboCount == 0) {
                if (settings[9] == 10) {
                    confirmState = 0;
                    gameState = 10;
                } else {
                    changeScreen(510);
                }
            } else {
                changeScreen(504);
            }
        }

    }

    /**
     * Key mask 2097152 accepts and replaces the save with the defaults, then writes it and opens
     * the record menu. The back key returns to screen 503 without changing anything.
     */
    private static void stateHelp() {
        drawTitleScreen(23);
        fillBorderedRect(0, -1, 0, 50, 128, 29);
        SpriteSheet.drawWrappedText(texts[36], 64, 64, 80);
        SpriteSheet.drawSlotHints(13, 16);
        if (isKeyPressed(2097152)) {
            loadDefaultSave();
            persistSave(true);
            changeScreen(505);
        } else if (isKeyPressed(1048576)) {
            changeScreen(503);
        }

    }

    /**
     * The selected item index (0 to 2) is stored into settings[6] as a byte before moving on to
     * screen 506.
     */
    private static void stateRecordMenu() {
        drawTitleScreen(23);
        SpriteSheet.drawWrappedText(texts[28], 64, 34, 16);
        SpriteSheet.drawSlotHints(14, 15);
        drawMenuItems(2, 64, 49, 13, 3);
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(2105360)) {
            settings[6] = (byte) comboCount;
            changeScreen(506);
        } else if (isKeyPressed(1048576)) {
            hits = 51;
            changeScreen(560);
        }

    }

    /**
     * Screens 506 and 508 are handled entirely by SpriteSheet.updateNameEntry().
     */
    private static void refreshScreen() {
        SpriteSheet.updateNameEntry();
    }

    /**
     * settings[32] cycles through 0 to 9 with the same add-then-modulo wrap as the options menu.
     * It labels itself from the same texts[124] range as that menu's third row, so 3 shows
     * texts[127].
     */
    private static void stateSoundOptions() {
        drawTitleScreen(23);
        SpriteSheet.drawWrappedText(texts[158], 64, 30, 12304);
        sprites[2].drawAll(graphics, 24, 30, 50, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 23, 98, 50, 0, 0, 0, 0);
        SpriteSheet.drawWrappedText(texts[124 + settings[32]], 64, 53, 12304);
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(4100)) {
            --settings[32];
            settings[32] = (byte) ((settings[32] + 10) % 10);
        } else if (isKeyPressed(16392)) {
            ++settings[32];
            settings[32] = (byte) (settings[32] % 10);
        } else if (isKeyPressed(2097152)) {
            // Accepting keeps the chosen value and moves to screen 508. Backing out resets
            // settings[32] to 0 before returning to screen 506.
            changeScreen(508);
        } else if (isKeyPressed(1048576)) {
            settings[32] = 0;
            changeScreen(506);
        }

    }

}
