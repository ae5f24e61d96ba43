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
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * All game state is kept in static fields, so every method reads and writes the same values
 * whichever instance or thread calls it; the arrays sized 14 are parallel per-unit tables indexed
 * by the same unit number.
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * Indexed by difficulty. In updateUnitAi the entry is added to the damage-based chance that a
     * type 1 hit takes the ball, so difficulty 1 with a damage term of 5 gives a threshold of 85.
     */
    
    public static final int[] stealChanceBonus = {50, 80, 100};
	
	/**
	 * Only accuracyCaps[0] is read here, as the cap above baseAccuracy in adjustAccuracy.
	 */
	
	public static final int[] accuracyCaps = {20, 30, 40};
    public static final int[] chanceSteps = {30, 60, 100};
    public static final int[] boostCounts = {3, 2, 1};
    /**
     * Only pressCountLimits[0] is read by markPlayer, as the press count after which it tightens its
     * marking box.
     */
    public static final int[] pressCountLimits = {8, 4, 2};
    /**
     * Indexed by difficulty and added to accuracy[i] in the last chance test of updateKeeper's
     * mode 0.
     */
    
    public static final int[] bonusByLevel = {0, 10, 20};
    /**
     * Fifteen packed integer constants; noiseGreyColors below holds another fifteen in the same form.
     */
    public static final int[] noiseCyanColors = {15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585, 3333617, 7598335, 5434879, 2280929, 11204351};
    public static final int[] noiseGreyColors = {9211276, 9474448, 9672083, 9934999, 10263964, 10592929, 10921894, 11250859, 11579824, 11908789, 12237754, 12632512, 14014421, 14606558, 15791088};
    /**
     * Offset added to animation 77 or 81 in the one-frame case of walkToward.
     */
    
    static int altAnimOffset = 2;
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
  /**
   * Set of key masks currently held down, built by pollKeys from presses minus releases and read
   * by isKeyHeld.
   */
  
  public static int heldKeyMask;
  /**
   * Masks pressed since the previous poll; read by isKeyPressed.
   */
  
  public static int pressedKeyMask;
    public static int typedKeyMask;
    public static int releasedKeyMask;
  /**
   * Presses collected by keyPressed between polls; pollKeys consumes and zeroes it.
   */
  
  public static int keyPressBuffer;
  /**
   * Releases collected by keyReleased between polls; pollKeys removes them from the held set and
   * zeroes it.
   */
  
  public static int keyReleaseBuffer;
    public static int lastKeyMask;
    public static int heldFrames;
    public static Random random = new Random();
    public static SpriteSheet[] sprites;
    /**
     * Value of the options menu's third row, 0 to 9; the selected row itself is menuRow.
     */
    
    public static int cursorX;
    public static int pitchPalette;
    /**
     * Counts frames down in paint() while isRestored is set; the saved sound restarts only once it
     * reaches zero.
     */
    public static int soundResumeDelay = 0;
    /**
     * Together with elapsedMillis, holds the start times of the previous and current paint calls,
     * so their difference is the gap between frames.
     */
    static long lastTickMillis = 0;
    static long elapsedMillis = 0;
    static String[] texts;
    static boolean isPaused = true;
    /**
     * Difficulty used for the match, copied in loading step 4 from settings[6] when matchType is 4,
     * else from settings[0].
     */
    
    static int difficulty = 0;
    /**
     * True while a match is in progress behind the menu; it changes how the menu, info and confirm
     * screens draw and what confirming does.
     */
    
    static boolean matchSuspended = false;
    /**
     * Despite its name, holds the screen code that dispatchState() switches on; the initial 500
     * selects the title menu.
     */
    static int screenCode = 500;
    /**
     * Id of the screen that was shown before the current one, saved by changeScreen and used to
     * return from info and confirm screens.
     */
    
    static int previousScreenCode = 0;
    /**
     * Index of the highlighted item in whichever list menu is showing; the title menu uses 0 to 6,
     * the options menu 0 to 2, and the confirm screen 0 or 1.
     */
    static int menuRow = 0;
    public static int homeTeamGroup = 0;
    public static int awayTeamGroup = 0;
    public static int teamMenuRow = 0;
    /**
     * Indexed by cursorX (0 to 9) when the options menu starts a match; the chosen entry becomes
     * pitchPalette.
     */
    static final int[] pitchPaletteTable = new int[]{0, 1, 0, 0, 1, 2, 0, 1, 2, 2};
    /**
     * Set when a stat on the team screen changes without being saved, so confirming goes through
     * the confirm prompt first.
     */
    
    static boolean trainingChanged = false;
    static boolean finished2 = true;
    /**
     * Text index of the confirm prompt, which also selects the action: 48 commits the training, 51
     * leaves to the main menu, any other value saves and clears isReady.
     */
    
    static int confirmTextId = 0;
    static Image background = null;
    static int cameraX2;
    static int cameraY3;
    static int shakeX;
    static int shakeY;
    /**
     * Unit ids of the eight players, 6 to 13, filled in loading step 6; positions 0..7 in this
     * array are what drawOrder and targetIndex refer to.
     */
    
    static int[] indexA;
    static int[] baseSlots;
    static int[] fieldPlayerIndices;
    /**
     * Used directly as a slot into posX, posY, targetX, targetY and unitFlip and never passed
     * through indexA, so it holds a slot rather than a unit index.
     */
    static int ballSlot;
    static Image backImage;
    /**
     * Step counter inside the loading states 0 and 4; each call does one step and then advances
     * it.
     */
    
    static int loadStepIndex;
    /**
     * Colour index for the noise effect, a random walk kept between 0 and 14.
     */
    
    static int noiseColorIndex;
    static int activePlayer;
    static int awayTeamIndex;
    static int homeTeamIndex;
    static int cursorPhase;
    static int matchType = 0;
    static long elapsedTicks = 0;
    public static boolean demoMode;
    public static int[] drawOrder = new int[13];
    public static int[] sortKeys = new int[14];
    public static int hoverIndex = -1;
	/**
	 * Index 0 is the home side and index 1 the other side, as chosen by addScore.
	 */
	
	public static int[] powerMeters;
    public static short[] goalCounts;
    public static boolean ballOut;
    public static int[][] chanceTable;
    public static int ballHolder;
    public static int bestLapMillis = -1;
    public static boolean enemiesActive;
    public static int sequenceKind;
    public static boolean sequencePassed;
    public static int checkpointIndex = 4;
    public static int hudDirtyFlags;
    public static int ballCooldown = -1;
    public static int foulCount = -1;
    public static boolean warnedA;
    public static boolean autoPlay;
    public static int sequenceReward = -1;
    public static int flashCount = -1;
    public static int lastSelected = -1;
    /**
     * Holds 15 triples of event, argument and delay; a delay of 0 marks a free slot.
     */
    
    static int[] eventQueue;
    static int animStep3 = 0;
    public static int coinCount;
    static final int[] formationOffsets = new int[]{13824, 12288, 13312, 37888, 40448, 25088, 40960, 15360, 42496, 18944, 14848, 22528, 99840, 11776, 101376, 29696, 71168, 25088, 71168, 16384, 69632, 19968, 101376, 23040, 56320, 23040};
    public static boolean clockRunning;
  /**
   * Remaining match time in milliseconds, decreased by tickClock and split by getTimePart.
   */
  
  public static long timeLeftMillis;
    public static long lastTimeTick = 0;
    static long lastTimeSync = 0;
    public static int matchLimitIndex = 0;
    /**
     * The first four entries are copied to timeLeftMillis and the last four to goalsToWin,
     * depending on whether the chosen matchLimitIndex is at most 3 or above it.
     */
    public static final int[] matchLimits = new int[]{180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalsToWin = 5;
    public static int matchOutcome = 0;
    public static int homeWinCode = 0;
    public static int awayWinCode = 1;
    public static int drawCode = 2;
    public static int messageTimer = 0;
    public static boolean messageShown;
    public static int fireTimer;
    static final int[][] formationTable = new int[][]{{212, 90}, {160, 66}, {195, 116}, {40, 90}, {260, 90}, {295, 66}, {280, 121}, {400, 90}};
    static int homeTeamCode = 0;
    static int awayTeamCode = 0;
    public static boolean busy = false;
    public static int specialSide = -1;
    public static int noiseMode = 0;
    /**
     * Minimum length of one frame in milliseconds for run(); with 80, the paint rate tops out near
     * 12 frames per second.
     */
    public static int delayFrames = 80;
    public static boolean controlsInverted = false;
    public static int holdTicks;
    public static int ballOwner = -1;
    public static boolean isFlipped;
    public static int shakeFrames;
    static boolean isReplay;
    static final int[] fieldColors = new int[]{10518640, 10518640, 5263472};
    /**
     * When set, paint() replays restoredState after the soundResumeDelay delay, unless matchSuspended is set.
     */
    public static boolean isRestored = false;
    public static int restoredState = -1;
    static int[] stringOffsets;
    /**
     * Length in bytes of the chunk chosen by the last readChunkTable call; readChunk sizes its
     * buffer from it.
     */
    
    protected static int recordLength;
    /**
     * Raw chunk table from the last readChunkTable call: one big-endian end offset per chunk, two
     * bytes each.
     */
    
    protected static byte[] chunkEndTable;
    public static char[] charBuffer = new char[6];
    public static String userTeamName;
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
    /**
     * Per-team stat bytes edited on the team screen; the bytes at offset 8 hold the unspent
     * training points as an unsigned short.
     */
    
    public static byte[][] teamStats = new byte[4][10];
    public static final int[][] statIndexes = new int[][]{{0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 4}, {0, 2, 3, 5}};
    public static final int[][] statLabelIds = new int[][]{{38, 39, 40, 41}, {38, 39, 40, 41}, {38, 39, 40, 41}, {38, 39, 42, 43}};
    static final int[] teamOrder = new int[]{0, 1, 4, 5, 0};
    static int confirmState = 0;
    public static int[] spriteIds = new int[14];
    public static int[] unitFlip = new int[14];
    public static int[] animIds = new int[14];
    public static int[] animFrameIndex = new int[14];
    public static int[] hiddenFlags = new int[14];
    public static int[] unitIdleTicks = new int[14];
    public static boolean[] flagsA = new boolean[14];
    /**
     * When set, a unit in mode 5, 23 or 14 goes back to mode 0 through setUnitState.
     */
    
    public static boolean[] done = new boolean[14];
    public static int[] unitPalette = new int[14];
    /**
     * Fixed-point coordinates with 8 fractional bits: 12800 is pixel 50.
     */
    
    public static int[] posX = new int[14];
    public static int[] posY = new int[14];
    public static int[] targetX = new int[14];
    public static int[] targetY = new int[14];
    public static int[][] playerBounds = new int[14][4];
    /**
     * Maps the reverse way, from slot to id. findNearestPlayer results are compared with
     * unitSlot[index] to tell whether the nearest id is this slot itself.
     */
    
    public static int[] unitSlot = new int[14];
    public static int[] carSpeed = new int[14];
    /**
     * Holds two kinds of value in one array: entry 0 is a set of bit flags tested by the is*
     * predicates, while other entries hold whole state numbers switched on in runUnitState.
     */
    
    public static int[] aiMode = new int[14];
    public static boolean[] boundsReady = new boolean[14];
    public static int[][] playerRanges = new int[14][2];
    public static boolean[] airborne = new boolean[14];
    static boolean clampedFlag;
    public static int[][] animSequences = new int[14][];
    public static int[] animStep2 = new int[14];
    public static int[] deltaX = new int[14];
    public static int[] deltaY = new int[14];
    /**
     * Per-attackLevel tables read by loadLevelParams. attackLevel reaches 14, so each table needs
     * at least 15 entries.
     */
    
    static final int[] speedByLevel = new int[]{1792, 1792, 1792, 1792, 1792, 4096, 4096, 4352, 2304, 4608, 4608, 2048, 1536, 1536, 5632, 4608, 2304};
    static final int[] liftByLevel = new int[]{0, 768, 768, 0, 256, 1024, 512, 0, 0, 0, 0, 0, 1536, 0, 512, 0, 0};
    static final int[] accelByLevel = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0};
    static final int[] gravityByLevel = new int[]{0, 125, 125, 128, 128, 160, 32, 512, 0, 320, 0, 0, 100, 120, 128, 512, 148};
    public static int attackIndex;
    /**
     * Unit index of the current active unit; events 256, 32768 and 131072 change or clear it, and
     * 131072 sets it to -1.
     */
    
    public static int activeIndex;
    /**
     * Height of unit 0 above its ground position. getBallScreenY subtracts it before scaling, and
     * updateBallHeight changes it by ballLift each step.
     */
    
    public static int ballHeight;
    public static int deltaX2;
    public static int deltaY2;
    /**
     * Signed per-step change applied to ballHeight while ballGravity is positive; it is lowered by
     * ballGravity every airborne step.
     */
    
    public static int ballLift;
    public static int brakeRate;
    /**
     * Amount taken off ballLift on each airborne step. Zero stops all height updates in
     * updateBallHeight.
     */
    
    public static int ballGravity;
    public static int attackLevel;
    /**
     * Written by events 512 and 128 and read by event 32, which makes that unit active.
     */
    
    public static int nearestIndex;
    public static int focusPlayer;
    static int stunTimer;
    public static int targetPlayer;
    public static int lockedPlayer = -1;
    static int kickTimer;
    public static final int[] kickPowers = new int[]{512, 768, 1024};
    /**
     * The values in use are 1, 2 or 4 in the low 16 bits, or 65536, 131072 or 262144 in the high
     * 16 bits; most events skip a unit whose low half is empty, and event 2048 moves each value to
     * the other half.
     */
    
    public static int[] carFlags = new int[14];
    public static boolean[] isHomeSide = new boolean[14];
    /**
     * Set on the unit an event makes active; events check it before acting on a unit and clear it
     * on the units they release.
     */
    public static boolean[] holdsBall = new boolean[14];
    public static int[] passTargets = new int[14];
  /**
   * Slot number of the unit to mark, or -1 when this unit marks nobody.
   */
  
  public static int[] markedSlot = new int[14];
    public static int[] carSpeed2 = new int[14];
    public static int[] idleSpeed = new int[14];
    public static int[] baseAccuracy = new int[14];
    public static int[] accuracy = new int[14];
    public static int[] carDurability = new int[14];
    public static int[] carDamage = new int[14];
    /**
     * Facing values: 1 means toward larger x, 3 toward smaller x, 2 toward larger y and 0 toward
     * smaller y, as isInRange and setAnimation use them.
     */
    
    public static int[] directions = new int[14];
    /**
     * Per-unit frame counter: decideUnitAction runs its setup only when it is 0 and raises it to
     * 1, while updateUnitStance and updateUnitFire count it down once per call and fire actions at
     * fixed values such as 5, 3 and 0.
     */
    
    public static int[] actionTimer = new int[14];
    public static int[][] carOffsets = new int[14][];
    public static int[] receiveHeight = new int[14];
    /**
     * Marks that the unit's current action has already registered a contact, so updateUnitAi and
     * decideUnitAction act on at most one contact per action; it is cleared when the action
     * starts.
     */
    
    public static boolean[] contactMade = new boolean[14];
    /**
     * Cleared by whichever routine first takes, kicks or passes the ball, which keeps a second
     * unit from firing the same ball events.
     */
    
    public static boolean ballFree;
    /**
     * inputDX, inputDY, inputSpeed and inputCount keep their values between frames. Braking counts
     * frames in inputCount, and an idle slot keeps moving in the last direction stored here.
     */
    
    static int inputDX;
    static int inputDY;
    static int inputSpeed;
    static int inputCount;
    static boolean attacking = false;
    /**
     * A per-slot frame counter: marking is re-evaluated when it reaches 10, and it is set back to
     * 0 at that point.
     */
    
    static int[] blockCount = new int[14];
    /**
     * blocked and moveLocked latch a chase started by a key, so the chase continues after the key
     * is released; they are cleared for slots with carFlags 2 and on a marking handover.
     */
    
    static boolean blocked = false;
    static boolean moveLocked = false;
    /**
     * True pairs with direction 1 and unitFlip 0, false with direction 3 and unitFlip 1;
     * every reset to the default facing uses these pairs.
     */
    public static boolean[] attacksRight = new boolean[14];
    /**
     * Written by assignLanes; -1 marks an inactive unit, meaning its carFlags low half is empty or
     * its value is exactly 1.
     */
    
    public static int[] cursorSlot = new int[14];
    static boolean passPending;
    static final int[] hitBox = new int[]{-1024, -1024, 1024, 1024};
    /**
     * Slot found by findNearbyOpponent or tryTackleOpponent, or -1 when none was found.
     */
    
    static int[] blockTarget = new int[14];
    /**
     * While set, moveTowardTarget returns without moving and setAnimation skips setUnitAnimation;
     * the update methods and walkToward clear it.
     */
    
    static boolean[] moveHeld = new boolean[14];
    public static int[] actionType = new int[14];
    public static boolean shouldShoot;
    public static boolean[] reachedTarget = new boolean[14];
    /**
     * Last x and y seen for the marked unit in updateKeeper; guardTimer counts the frames in which
     * either coordinate stayed the same.
     */
    
    public static int[] markedLastX = new int[14];
    public static int[] markedLastY = new int[14];
    public static int[] guardTimer = new int[14];
    public static int[] pressCount = new int[14];
    public static boolean[] carActive = new boolean[14];
    /**
     * Countdown in updateKeeper's mode 0. It drops by one per frame, and a failed roll sets it to
     * 60 or 20. The reactive checks need it below 40, and the distance-based check needs it at 0.
     */
    
    public static int[] passCooldown = new int[14];
    static int[] unitNextX = new int[14];
    static int[] unitNextY = new int[14];
    public static int[] moveKind = new int[14];
    /**
     * Set by readActionKeys and consumed by applyMoveOrPass, performKick and performShoot;
     * firePending and movePending are never both left true by readActionKeys.
     */
    
    public static boolean firePending;
    public static boolean movePending;
    /**
     * Chooses branches in events 2 and 1048576; events 4194304 and 16777216 set it back to 0.
     */
    
    public static int kickType;
    /**
     * Unit index stored by event 1048576 and read by events 4194304 and 16777216, which therefore
     * only refer to the intended unit after 1048576 has run.
     */
    
    public static int dropIndex;
    public static boolean specialPlay = false;
    /**
     * When exactly 32768, walkToward uses animation 3 and a fixed speed of 2560, whatever frame
     * count it is given.
     */
    
    public static int skillAction;
	/**
	 * Slot chosen by pickTarget flag 65536 and read by updateUnitMove; -1 means no slot is held.
	 */
	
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
     * Each pass records currentTime, repaints only while the canvas is shown, then waits.
     * serviceRepaints() blocks until paint() returns, so the frame wait measures from the start of
     * the pass.
     */
    public final void run() {
        while (isReady) {
            currentTime = System.currentTimeMillis();
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
            // wait out the rest of the frame; stop waiting if the clock went backwards
            do {
                // Yielding hands the processor to other threads while the frame interval runs
                // out.
                Thread.yield();
            } while (System.currentTimeMillis() < currentTime + delayFrames && System.currentTimeMillis() >= currentTime);

            if (!matchSuspended) {
                // timeStamp advances once per pass whenever matchSuspended is false, including passes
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
            // While soundResumeDelay is still positive it is reduced by one per frame. Once it reaches
            // zero, the sound restarts only when matchSuspended is false; otherwise isRestored stays set
            // and the check repeats next frame.
            if (soundResumeDelay <= 0) {
                if (!matchSuspended) {
                    isRestored = false;
                    SpriteSheet.playSound(restoredState);
                }
            } else {
                --soundResumeDelay;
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
        switch (screenCode) {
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
                stateResetPrompt();
                break;
            case 505:
                stateDifficultyMenu();
                break;
            case 506:
            case 508:
                stateNameEntry();
                break;
            case 507:
                stateSoundOptions();
                break;
            case 509:
                drawTeamScreen();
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
                // Clearing hudDirtyFlags before drawing the menu means no earlier highlight
                // carries over into this screen.
                hudDirtyFlags = -1;
                drawMainMenu();
                break;
            case 551:
                hudDirtyFlags = -1;
                drawInfoScreen();
                break;
            case 560:
                drawConfirmScreen();
        }

    }

    /**
     * Seven items are drawn and menuRow holds the selected one. Nothing changes until key mask
     * 2105360 is pressed, then the case for the current item runs.
     */
    private static void stateTitleMenu() {
        drawTitleScreen(135);
        drawMenuItems(21, 15, 25, 13, 7);
        SpriteSheet.drawSlotHints(19, -1);
        if (isKeyPressed(2105360)) {
            switch (menuRow) {
                case 0:
                    SpriteSheet.stopSound();
                    gameState = 4;
                    isPaused = true;
                    matchType = 32;
                    if (settings[4] == 0) {
                        // The do-while loops redraw awayTeamIndex until it differs from
                        // homeTeamIndex, so the two picks are always distinct. Each range must
                        // allow at least two values, or the loop would never end.
                        homeTeamIndex = randomRange(1, 6);

                        do {
                            awayTeamIndex = randomRange(1, 6);
                        } while (awayTeamIndex == homeTeamIndex);

                        pitchPalette = 0;
                    } else {
                        // The first draw from 1 to 31 only chooses a branch. At 20 or below the
                        // pair is redrawn from the lower ranges; above 20 it comes from the 24 to
                        // 28 and 21 to 31 ranges.
                        homeTeamIndex = randomRange(1, 31);
                        if (homeTeamIndex <= 20) {
                            homeTeamIndex = randomRange(5, 16);

                            do {
                                awayTeamIndex = randomRange(1, 21);
                            } while (awayTeamIndex == homeTeamIndex);
                        } else {
                            homeTeamIndex = randomRange(24, 28);

                            do {
                                awayTeamIndex = randomRange(21, 31);
                            } while (awayTeamIndex == homeTeamIndex);
                        }

                        pitchPalette = randomRange(0, 3);
                    }

                    // Example: matchLimitIndex 2 sets timeLeftMillis to 420000, while matchLimitIndex 5 leaves it
                    // unchanged and sets goalsToWin to 10. clockRunning is cleared so the new
                    // match starts unflagged.
                    matchLimitIndex = randomRange(0, 8);
                    clockRunning = false;
                    if (matchLimitIndex <= 3) {
                        timeLeftMillis = matchLimits[matchLimitIndex];
                    } else {
                        goalsToWin = matchLimits[matchLimitIndex];
                    }
                    break;
                case 1:
                    // Clears both phases of the next menu, the group and entry selections, and its
                    // focused row, so it always opens blank on phase 0.
                    cursorPhase = 0;
                    homeTeamIndex = 0;
                    awayTeamIndex = 0;
                    homeTeamGroup = 0;
                    awayTeamGroup = 0;
                    teamMenuRow = 0;
                    changeScreen(501);
                    break;
                case 2:
                    // With settings[5] still zero, default save data is loaded and written out
                    // before the record screen, the same steps stateResetPrompt takes on its confirm key.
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
                    // Screen 560 is entered with confirmTextId 52 from here, and with 51 from the back
                    // actions of the other menus.
                    confirmTextId = 52;
                    changeScreen(560);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs in two phases selected by cursorPhase: phase 0 edits homeTeamGroup and homeTeamIndex, and
     * phase 1 edits awayTeamGroup and awayTeamIndex. Each pair is a group (0 or 1) and an entry.
     * Group 1 entries are stored with 20 added, so a stored 23 means group 1, entry 3. teamMenuRow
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

        if (teamMenuRow == 0) {
            fillBorderedRect(-1, 16777096, 0, 73, 127, 13);
        } else {
            fillBorderedRect(-1, 16777096, 0, 93, 127, 13);
        }

        boolean unlocked;
        // While settings[5] is zero, a stored 0 is raised to 1, so the empty choice can only be
        // reached once settings[5] is nonzero.
        if ((unlocked = settings[5] != 0) == false) {
            homeTeamIndex = homeTeamIndex == 0 ? 1 : homeTeamIndex;
            awayTeamIndex = awayTeamIndex == 0 ? 1 : awayTeamIndex;
        }

        // The stored value maps directly onto the text table. Example: 23 shows texts[126], the
        // same string the group-1 path below reaches through textBase 124 plus entry 3 minus 1.
        SpriteSheet.drawWrappedText(homeTeamIndex == 0 ? userTeamName : texts[104 + homeTeamIndex - 1], 43, 30, 12304);
        if (cursorPhase == 1) {
            SpriteSheet.drawWrappedText(awayTeamIndex == 0 ? userTeamName : texts[104 + awayTeamIndex - 1], 85, 58, 12304);
        }

        int group = cursorPhase == 0 ? homeTeamGroup : awayTeamGroup;
        int entry = cursorPhase == 0 ? homeTeamIndex : awayTeamIndex;
        if (group == 1) {
            // The stored value is converted back to a 1-based entry within group 1 before it is
            // edited. The final block adds the 20 back on write.
            entry -= 20;
        }

        int textBase = group == 0 ? 104 : 124;
        String groupLabel = group == 0 ? texts[154] : texts[37];
        SpriteSheet.drawWrappedText(groupLabel, 64, 77, 12304);
        SpriteSheet.drawWrappedText(entry == 0 ? userTeamName : texts[textBase + entry - 1], 64, 97, 12304);
        int arrowY = teamMenuRow == 0 ? 74 : 94;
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
            if (teamMenuRow == 0) {
                group = (group + 1) % 2;
                entry = 1;
            } else if ((entry = (entry + entryCount - 1) % entryCount) == 0 && (!unlocked || group == 1)) {
                entry = entryCount;
            }
        } else if (isKeyPressed(16392)) {
            if (teamMenuRow == 0) {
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
                    teamMenuRow = 0;
                } else {
                    confirmTextId = 51;
                    changeScreen(560);
                }
                return;
            } else if (isKeyPressed(2105360)) {
                if (cursorPhase == 0) {
                    cursorPhase = 1;
                    teamMenuRow = 0;
                } else {
                    // The options menu reads cursorX as its third row, so it is reset here before
                    // entering screen 502.
                    cursorX = 0;
                    changeScreen(502);
                }
                return;
            }
        } else {
            // Up and down both toggle teamMenuRow between its two rows.
            teamMenuRow = (teamMenuRow + 1) % 2;
        }

        if (cursorPhase == 0) {
            homeTeamGroup = group;
            // Runs after every edit or when no key acted, storing the possibly changed group and
            // entry back into the phase's fields, with 20 added for group 1.
            homeTeamIndex = group == 0 ? entry : entry + 20;
        } else {
            awayTeamGroup = group;
            awayTeamIndex = group == 0 ? entry : entry + 20;
        }

    }

    /**
     * Three rows are each drawn 22 pixels apart; menuRow picks the row and left or right
     * changes that row's value. Row 0 cycles settings[3] through 0 to 7, row 1 cycles settings[0]
     * through 0 to 2, and row 2 cycles cursorX through 0 to 9.
     */
    private static void stateOptionsMenu() {
        drawTitleScreen(22);
        int rowY = 46 + menuRow * 22 - 1;
        fillBorderedRect(0, -1, 0, rowY - 2, 128, 13);
        fillBorderedRect(16777096, -1, 0, rowY - 3, 128, 1);
        fillBorderedRect(16777096, -1, 0, rowY + 11, 128, 1);
        sprites[2].drawAll(graphics, 25, 4, 46 + menuRow * 22, 0, 0, 0, 0);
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
            --menuRow;
            // The count is added before the modulo because Java's % keeps the sign of a negative
            // operand. Example: going up from row 0 gives -1, and (-1+3)%3 = 2 wraps to the last
            // row.
            menuRow = (menuRow + 3) % 3;
        } else if (isKeyPressed(65538)) {
            ++menuRow;
            menuRow %= 3;
        } else if (isKeyPressed(4100)) {
            if (menuRow == 2) {
                --cursorX;
                cursorX = (cursorX + 10) % 10;
            } else if (menuRow == 0) {
                --settings[3];
                // The byte becomes -1 after decrementing from 0, and (-1+8)%8 = 7 wraps it to the
                // top value before the narrowing cast.
                settings[3] = (byte) ((settings[3] + 8) % 8);
            } else if (menuRow == 1) {
                --settings[0];
                settings[0] = (byte) ((settings[0] + 3) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (menuRow == 2) {
                ++cursorX;
                cursorX %= 10;
            } else if (menuRow == 0) {
                ++settings[3];
                settings[3] = (byte) (settings[3] % 8);
            } else if (menuRow == 1) {
                ++settings[0];
                settings[0] = (byte) (settings[0] % 3);
            }
        } else if (isKeyPressed(2105360)) {
            matchType = 1;
            // Since settings[3] is always between 0 and 7, matchLimitIndex indexes every matchLimits entry.
            // For example, 6 sets goalsToWin to 10.
            matchLimitIndex = settings[3];
            clockRunning = false;
            pitchPalette = pitchPaletteTable[cursorX];
            if (matchLimitIndex <= 3) {
                timeLeftMillis = matchLimits[matchLimitIndex];
            } else {
                goalsToWin = matchLimits[matchLimitIndex];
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
            confirmTextId = 51;
            changeScreen(560);
        } else if (isKeyPressed(2105360)) {
            if (menuRow == 0) {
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
    private static void stateResetPrompt() {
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
    private static void stateDifficultyMenu() {
        drawTitleScreen(23);
        SpriteSheet.drawWrappedText(texts[28], 64, 34, 16);
        SpriteSheet.drawSlotHints(14, 15);
        drawMenuItems(2, 64, 49, 13, 3);
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(2105360)) {
            settings[6] = (byte) menuRow;
            changeScreen(506);
        } else if (isKeyPressed(1048576)) {
            confirmTextId = 51;
            changeScreen(560);
        }

    }

    /**
     * Screens 506 and 508 are handled entirely by SpriteSheet.updateNameEntry().
     */
    private static void stateNameEntry() {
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

    /*
     * Runs the game as a state machine on a 128x128 canvas, one step per call. updateLoading switches
     * on gameState: it loads resources one step per call, shows the sound prompt and the splash,
     * passes menus to dispatchState, loads a match in numbered steps and then runs updateGame every
     * frame. Menu screens are told apart by screenCode; changeScreen keeps the previous screen in
     * previousScreenCode so back and confirm actions can return to it, and resets menuRow, the
     * selected row. All state is static and shared, and persisted options live in the settings
     * bytes written by persistSave.
     */

    public static int cursorY;
    public static int typeIndex;
    /**
     * When true the next main menu frame repaints the whole field instead of only the bottom
     * strip.
     */
    static boolean updates;
    static int frameDelay;
    static int selectedPlayer;
    static int stateTimer;
    static int menuTimer;
    static int scrollOffset;
    public static int fieldLeft;
    public static int fieldTop;
    public static int fieldRight;
    public static int fieldBottom;
    public static int playMode;
    public static int freezeTicks;
    public static int[] unitRanks;
    public static int[] unitStates;
    static boolean pendingEffect;
    static int[] targetIndex;

    /**
     * Delegates straight to drawOption.
     */
    private static void updateSelectScreen() {
        drawOption();
    }

    /**
     * Clears the full screen with colour 0 and, if titleString is a valid text index, draws that
     * text as a heading at (5, 8); pass -1 to get only the cleared screen.
     */
    public static void drawTitleScreen(int titleString) {
        graphics.setClip(0, 0, 128, 128);
        fillBorderedRect(0, -1, 0, 0, 128, 128);

        if (titleString >= 0) {
            SpriteSheet.drawWrappedText(texts[titleString], 5, 8, 0);
        }
    }

    /**
     * Draws count menu entries from texts[constant] downward, one every itemHeight pixels,
     * highlights the row at menuRow and moves menuRow on the two key codes.
     */
    private static void drawMenuItems(int constant, int x, int y, int itemHeight, int count) {
        for (int i = 0; i < count; ++i) {
            String text = texts[constant + i];
            int color = 0;
            if (i == menuRow) {
                color = 1;
                int xOffset = 0;
                // On screen 505 of the menu state the items use text style 16, and the highlight
                // width is adjusted to match.
                if (gameState == 3 && screenCode == 505) {
                    xOffset = 16;
                }
                // The selected text is drawn here only to get the length that sizes the highlight
                // bar; it is drawn again after the loop body's bar so the text shows on top.
                int lenght = SpriteSheet.drawWrappedText(text, x, y, color + xOffset);
                int lineEnd = x + 5 + lenght;
                if (xOffset == 16) {
                    // Example: x 15 and a length of 40 give 60, then 60 + 3 - 20 = 43.
                    lineEnd = lineEnd + 3 - lenght / 2;
                }
                if (gameState == 3 && screenCode == 510) {
                    lineEnd -= 2;
                }
                fillBorderedRect(166911, -1, 1, y - 3, lineEnd, 13);
                sprites[2].drawAll(graphics, 25, 3, y, 0, 0, 0, 0);
            }
            if (gameState == 3 && screenCode == 505) {
                SpriteSheet.drawWrappedText(text, x, y, 16 + color);
            }
            else {
                SpriteSheet.drawWrappedText(text, x, y, 0 + color);
            }
            y += itemHeight;
        }
        if (isKeyPressed(1025)) {
            // Wraps backward: with count 5 and menuRow 0, -1 % 5 is -1, plus 5 is 4, and 4 % 5 is
            // 4, the last row.
            menuRow = ((--menuRow % count) + count) % count;
        }
        else if (isKeyPressed(65538)) {
            menuRow = ++menuRow % count;
        }
    }

    /**
     * Called once per frame; the code run is picked by gameState, and the loading states do one
     * loadStepIndex step per call so the screen can update between loads.
     */
    private static void updateLoading() {
        switch (gameState) {
            case 0: {
                try {
                    switch (loadStepIndex) {
                        case 0: {
                            // Step 0 shows the logo, then calls persistSave(false) and
                            // loadStrings, which fills texts for every later screen.
                            backImage = Image.createImage("/logo.png");
                            fillBorderedRect(0, -1, 0, 0, 128, 128);
                            graphics.drawImage(backImage, 64, 64, 3);
                            persistSave(false);
                            loadStrings();
                            break;
                        }
                        case 1: {
                            sprites = new SpriteSheet[11];
                            sprites[3] = new SpriteSheet(readChunk(openResource("/font.bin"), 0));
                            break;
                        }
                        case 2: {
                            sprites[6] = new SpriteSheet(readChunk(openResource("/font_01.bin"), 0));
                            break;
                        }
                        case 3: {
                            break;
                        }
                        case 4: {
                            sprites[2] = new SpriteSheet(readChunk(openResource("/interface.bin"), 0));
                            sprites[2].renderFrames(0, 0, -1, true);
                            break;
                        }
                        default: {
                            // Steps 5 to 34 do no work and only keep the logo on screen for those
                            // frames; from 35 on, control passes to the sound prompt in state 2
                            // with the step counter reset for later loading.
                            if (loadStepIndex >= 35) {
                                gameState = 2;
                                loadStepIndex = 0;
                                return;
                            }
                            break;
                        }
                    }
                    ++loadStepIndex;
                    if (backImage != null) {
                        fillBorderedRect(0, -1, 0, 0, 128, 128);
                        graphics.drawImage(backImage, 64, 64, 3);
                    }
                }
                catch (Exception e) {
                    return;
                }
                return;
            }
            case 2: {
                backImage = null;
                fillBorderedRect(0, -1, 0, 0, 128, 128);
                SpriteSheet.drawWrappedText(texts[49], 64, 59, 16);
                SpriteSheet.drawSlotHints(13, 16);
                // The two keys choose sound off (settings[1] = 0) or on (1); both save, load the
                // splash image and go to state 200.
                if (isKeyPressed(1048576)) {
                    settings[1] = 0;
                    persistSave(true);
                    gameState = 200;
                    clearKeys();
                    try {
                        background = Image.createImage("/splash.png");
                    }
                    catch (Exception e) {
                    }
                    return;
                }
                if (isKeyPressed(2097152)) {
                    settings[1] = 1;
                    persistSave(true);
                    gameState = 200;
                    clearKeys();
                    SpriteSheet.playSound(0);
                    try {
                        background = Image.createImage("/splash.png");
                    }
                    catch (Exception e) {}
                    return;
                }
                break;
            }
            case 200: {
                graphics.setColor(10512702);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(background, 64, 59, 3);
                SpriteSheet.drawWrappedText(texts[160], 64, 118, 12304);
                // Blinks the prompt: it shows for 5 frames out of every 10 of timeStamp.
                if (timeStamp % 10L < 5L) {
                    SpriteSheet.drawWrappedText(texts[50], 64, 108, 80);
                }
                // pressedKeyMask is set outside this code; once it is non-zero the splash is dropped and
                // the menus begin.
                if (pressedKeyMask != 0) {
                    gameState = 3;
                    background = null;
                    System.gc();
                    clearKeys();
                    return;
                }
                break;
            }
            case 3: {
                dispatchState();
                return;
            }
            // Match loading, one step per call: title info, background, base unit, players, ball,
            // goal art, then unit and team setup, then a wait for a key.
            case 4: {
                difficulty = (matchType == 4) ? settings[6] : settings[0];
                switch (loadStepIndex) {
                    case 0: {
                        sprites[8] = new SpriteSheet(readChunk(openResource("/glsbgirl.bin"), 0));
                        drawTitleScreen(-1);
                        SpriteSheet.drawWrappedText(texts[54], 64, 113, 12304);
                        sprites[8].drawAll(graphics, 0, 0, 108, 0, 0, 0, 0);
                        // The sheet is freed right after one draw, so only the drawn image stays
                        // on screen.
                        releaseSprite(8);
                        // Draws the match summary: the texts for matchLimitIndex and difficulty are
                        // picked by offset, so matchLimitIndex selects texts[5 + matchLimitIndex] and
                        // difficulty selects texts[2 + difficulty].
                        int xposition = 0;
                        SpriteSheet.drawWrappedText(texts[65], 64, 10, 16);
                        SpriteSheet.drawWrappedText(texts[67], 34, 30, 12304);
                        if (matchLimitIndex <= 3) {
                            SpriteSheet.drawWrappedText(texts[69], 92, 30, 12304);
                        } else {
                            SpriteSheet.drawWrappedText(texts[70], 92, 30, 12304);
                        }
                        SpriteSheet.drawWrappedText(texts[68], 34, 40, 12304);
                        SpriteSheet.drawWrappedText(texts[5 + matchLimitIndex], 92, 40, 12304);
                        SpriteSheet.drawWrappedText(texts[28], 34, 50, 12304);
                        SpriteSheet.drawWrappedText(texts[2 + difficulty], 92, 50, 12304);
                        System.out.println("3");
                        break;
                    }
                    case 1: {
                        sprites[7] = new SpriteSheet(readChunk(openResource("/bg_1.bin"), 0));
                        sprites[7].renderFrames(pitchPalette, 0, -1, true);
                        break;
                    }
                    case 2: {
                        baseSlots = new int[1];
                        baseSlots[0] = 1;
                        initUnit(baseSlots[0], 4, 0);
                        break;
                    }
                    case 3: {
                        sprites[1] = new SpriteSheet(readChunk(openResource("/player.bin"), 0));
                        break;
                    }
                    case 4: {
                        sprites[0] = new SpriteSheet(readChunk(openResource("/ball.bin"), 0));
                        sprites[0].renderFrames(0, 0, -1, true);
                        break;
                    }
                    case 5: {
                        sprites[4] = new SpriteSheet(readChunk(openResource("/victory.bin"), 0));
                        sprites[5] = new SpriteSheet(readChunk(openResource("/goal.bin"), 0));
                        sprites[5].renderFrames(pitchPalette, 0, -1, true);
                        break;
                    }
                    case 6: {
                        indexA = new int[8];
                        for (int i = 0; i < 8; ++i) {
                            indexA[i] = i + 6;
                            // Each player id is 6 + i, matching indexA.
                            initPlayer(indexA[i], 1, -1);
                        }
                        initGame();
                        loadTeams();
                        initBall();
                        sprites[1].renderFrames(homeTeamCode, 0, -1, false);
                        sprites[1].renderFrames(awayTeamCode, 0, 20, true);
                        elapsedTicks = 0L;
                        clearKeys();
                        break;
                    }
                    case 7: {
                        elapsedTicks += 1L;
                        fillBorderedRect(0, -1, 0, 109, 128, 9);
                        if (elapsedTicks % 6L < 3L) {
                            SpriteSheet.drawWrappedText(texts[61], 64, 113, 12304);
                        }
                        if (isKeyPressed(8208)) {
                            // The key ends loading, starts the match in state 5 and resets
                            // loadStepIndex for the next load.
                            gameState = 5;
                            loadStepIndex = 0;
                            clearKeys();
                            return;
                        }
                        // stay on this step until the key is pressed
                        --loadStepIndex;
                        break;
                    }
                }
                System.gc();
                // loading progress bar
                fillBorderedRect(255, -1, 9, 120, 110, 3);
                // Bar width is 110 * loadStepIndex / 6 before the increment: step 3 gives 55 pixels,
                // and the waiting step 7, which first drops back to 6, keeps it full at 110.
                fillBorderedRect(688115, -1, 9, 120, 110 * loadStepIndex / 6, 3);
                ++loadStepIndex;
                return;
            }
            case 5: {
                updateGame();
                return;
            }
            case 10: {
                drawTitleScreen(23);
                drawStatusScreen();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances one match frame and draws it; freezeTicks pauses all movement while it counts
     * down, and a winner switches players to their end animations.
     */
    private static void updateGame() {
        if (isReplay) {
            updateCamera();
        }
        if (freezeTicks == 0) {
            if (!checkWinner()) {
                // processQueue runs both before and after the per-player updates, and ballFree is
                // set true in between.
                processEvents();
                ballFree = true;
                for (int i = 0; i < 8; ++i) {
                    dispatchUnitUpdate(indexA[i]);
                }
                processEvents();
            }
            else {
                for (int i = 0; i < 8; ++i) {
                    // After a win, players flagged with possession get animation 1 and the others
                    // animation 0, each with its current action code.
                    if (holdsBall[indexA[i]]) {
                        setUnitAnimation(indexA[i], 1, unitFlip[indexA[i]]);
                    }
                    else {
                        setUnitAnimation(indexA[i], 0, unitFlip[indexA[i]]);
                    }
                }
            }
            updateBall();
        }
        else {
            --freezeTicks;
        }
        for (int i = 0; i < 8; ++i) {
            resolveCollision(indexA[i], false);
        }
        if (noiseMode > 0) {
            // noise effect drawn as horizontal strips of random height
            graphics.setClip(0, 24, 128, 104);
            // The strip loop fills the full 128 rows in strips whose heights are drawn from
            // randomRange(3, 12); the clip above limits drawing to the play area.
            int stripHeight;
            for (int j = 0; j < 128; j += stripHeight) {
                // A step of 0 is turned into 1 so the colour index always moves; the result is
                // clamped to 0..14, the index range of the two colour tables.
                int randomDelta = randomRange(-3, 3);
                if (randomDelta == 0) {
                    randomDelta = 1;
                }
                noiseColorIndex += randomDelta;
                if (noiseColorIndex < 0) {
                    noiseColorIndex = 0;
                }
                else if (noiseColorIndex > 14) {
                    noiseColorIndex = 14;
                }
                stripHeight = randomRange(3, 12);
                graphics.setColor((noiseMode == 1) ? noiseCyanColors[(noiseColorIndex < 0) ? 0 : noiseColorIndex] : noiseGreyColors[(noiseColorIndex < 0) ? 0 : noiseColorIndex]);
                graphics.fillRect(0, j, 128, stripHeight);
            }
        }
        else {
            shakeCamera();
            paintField();
            if (shakeFrames >= 0) {
                // Masks the edge that the shake moved: shakeX 5 fills columns 0..4, while shakeX
                // -3 fills from column 125 rightwards; a zero offset starts the fill at column
                // 128, past the screen edge.
                fillBorderedRect(0, -1, (shakeX > 0) ? 0 : (128 + shakeX), 0, (shakeX > 0) ? shakeX : 128, 128);
                fillBorderedRect(0, -1, 0, (shakeY > 0) ? 0 : (128 + shakeY), 128, (shakeY > 0) ? shakeY : 128);
            }
        }
        if (isKeyPressed(2097152)) {
            drawField(false);
        }
        else {
            // Units are drawn as active only when no goal pause is running and the key 2097152 is
            // not pressed this frame.
            drawField(freezeTicks == 0);
        }
        // specialSide 0 or 1 selects a team's entry in powerMeters, which counts down one per frame;
        // at zero, with specialPlay clear and no ball owner, play is reset.
        if (specialSide == 0 || specialSide == 1) {
            if (powerMeters[specialSide] > 0) {
                --powerMeters[specialSide];
            }
            else if (!specialPlay && ballOwner == -1) {
                resetPlay();
            }
        }
        if (checkWinner()) {
            drawResult();
        }
        // This key leaves the match for menu screen 550; matchSuspended stays true, so menus know a
        // match is waiting behind them.
        if (isKeyPressed(2097152)) {
            gameState = 3;
            changeScreen(550);
            updates = true;
            SpriteSheet.stopSound();
            matchSuspended = true;
        }
    }

    /**
     * Remembers the old screen in previousScreenCode before switching; main menu music starts on entering 500
     * and stops on leaving it.
     */
    public static void changeScreen(int screen) {
        previousScreenCode = screenCode;
        screenCode = screen;
        menuRow = 0;
        if (screen == 500) {
            SpriteSheet.playSound(0);
        }
        else if (previousScreenCode == 500) {
            SpriteSheet.stopSound();
        }
        updates = true;
        hudDirtyFlags = -1;
    }

    /**
     * Main menu over the field: a full repaint when updates is set, otherwise only the strip at y
     * 115..127 is repainted each frame.
     */
    private static void drawMainMenu() {
        if (updates) {
            paintField();
            drawField(false);
            updates = false;
        }
        else {
            graphics.setClip(0, 115, 128, 13);
            paintField();
            drawField(false);
            graphics.setClip(0, 0, 128, 128);
        }
        fillBorderedRect(15292711, -1, 0, 31, 128, 69);
        // Row 1 is the sound toggle; its value shows as texts[0 + settings[1]] with arrow sprites
        // beside it when selected.
        int color = (menuRow == 1) ? 1 : 0;
        SpriteSheet.drawWrappedText(texts[0 + settings[1]], 72, 49, 16 + color);
        if (menuRow == 1) {
            sprites[2].drawAll(graphics, 24, 59, 47, 0, 0, 0, 0);
            sprites[2].drawAll(graphics, 23, 86, 47, 0, 0, 0, 0);
        }
        drawMenuItems(29, 15, 36, 13, 5);
        if (menuRow == 1) {
            SpriteSheet.drawSlotHints(17, 15);
        }
        else {
            SpriteSheet.drawSlotHints(19, 15);
        }
        if (isKeyPressed(2105360)) {
            // Row 0 resumes the match, row 1 toggles sound, row 2 opens screen 551, rows 3 and 4
            // open the confirm screen with prompt 51 or 52.
            switch (menuRow) {
                case 0: {
                    gameState = 5;
                    matchSuspended = false;
                    menuRow = 0;
                    persistSave(true);
                    clearKeys();
                    if (isRestored) {
                        isRestored = false;
                        // A restored session restarts the sound it had saved in restoredState,
                        // once.
                        SpriteSheet.playSound(restoredState);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Toggles sound between 0 and 1 and plays sound 5 only when it turns on; the
                    // key 1048576 and the side keys on row 1 repeat these same steps.
                    settings[1] = (byte)(++settings[1] % 2);
                    if (settings[1] == 1) {
                        SpriteSheet.playSound(5);
                        break;
                    }
                    break;
                }
                case 2: {
                    changeScreen(551);
                    break;
                }
                case 3: {
                    confirmTextId = 51;
                    changeScreen(560);
                    break;
                }
                case 4: {
                    confirmTextId = 52;
                    changeScreen(560);
                    break;
                }
                default: {
                    break;
                }
            }
            persistSave(true);
            return;
        }
        if (isKeyPressed(1048576)) {
            gameState = 5;
            matchSuspended = false;
            menuRow = 0;
            persistSave(true);
            clearKeys();
            if (isRestored) {
                isRestored = false;
                SpriteSheet.playSound(restoredState);
            }
        }
        else if ((isKeyPressed(4100) || isKeyPressed(16392)) && menuRow == 1) {
            settings[1] = (byte)(++settings[1] % 2);
            if (settings[1] == 1) {
                SpriteSheet.playSound(5);
            }
        }
    }

    /**
     * Two rows: row 0 sound (0 or 1) and row 1 difficulty (0 to 2); either vertical key toggles
     * the row, side keys cycle the value with wrap, and 2097152 saves and returns to 500.
     */
    private static void drawSettingsMenu() {
        drawTitleScreen(24);
        SpriteSheet.drawWrappedText(texts[30], 15, 35, 0);
        SpriteSheet.drawWrappedText(texts[28], 15, 63, 0);

        int y = (menuRow == 0) ? 47 : 75;
        int color0 = (menuRow == 0) ? 1 : 0;
        int color1 = (menuRow == 1) ? 1 : 0;

        SpriteSheet.drawWrappedText(texts[0 + settings[1]], 78, 47, 16 + color0);
        SpriteSheet.drawWrappedText(texts[2 + settings[0]], 78, 75, 16 + color1);

        sprites[2].drawAll(graphics, 24, 53, y - 2, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 23, 103, y - 2, 0, 0, 0, 0);

        SpriteSheet.drawSlotHints(19, -1);

        if (isKeyPressed(1025) || isKeyPressed(65538)) {
            menuRow = ++menuRow % 2;
            return;
        }

        if (isKeyPressed(4100)) {
            if (menuRow != 0) {
                // Wraps down: difficulty 0 gives (-1 % 3 + 3) % 3 = 2.
                settings[0] = (byte)(((--settings[0] % 3) + 3) % 3);
            }
            else {
                settings[1] = (byte)(((--settings[1] % 2) + 2) % 2);
                if (settings[1] == 1) {
                    SpriteSheet.playSound(5);
                }
            }
        }
        else if (isKeyPressed(16392)) {
            if (menuRow != 0) {
                settings[0] = (byte)(++settings[0] % 3);
            }
            else {
                settings[1] = (byte)(++settings[1] % 2);
                if (settings[1] == 1) {
                    SpriteSheet.playSound(5);
                }
            }
        }
        else if (isKeyPressed(2097152)) {
            persistSave(true);
            changeScreen(500);
        }
    }

    /**
     * Pages through help texts: screen 522 shows 8 pages from texts[137] and appends appVersion on
     * its first page; any other screen shows 4 pages from texts[146], each titled with texts[150 +
     * page].
     */
    private static void drawInfoScreen() {
        int firstText = (screenCode == 522) ? 136 : 145;
        String infoString = texts[firstText];
        if (screenCode != 522) {
            infoString = infoString + " - " + texts[150 + menuRow];
        }
        // Coming from in-game screen 550 it fills a solid colour instead of the title screen, and
        // both exits then return to 550 rather than 500.
        if (previousScreenCode == 550) {
            fillBorderedRect(2823171, -1, 0, 0, 128, 128);
        }
        else {
            drawTitleScreen(-1);
        }
        SpriteSheet.drawWrappedText(infoString, 5, 8, 0);
        int maxOption = (screenCode == 522) ? 8 : 4;
        String option = texts[firstText + 1 + menuRow];
        if (screenCode == 522 && menuRow == 0) {
            option += " " + GloftSTFO.appVersion;
        }
        SpriteSheet.drawWrappedText(option, 64, 67, 12368);
        // The last page shows hint 159 instead of 14, because the advance key leaves the screen
        // from there.
        if (menuRow == maxOption - 1) {
            SpriteSheet.drawSlotHints(159, 15);
        }
        else {
            SpriteSheet.drawSlotHints(14, 15);
        }
        if (isKeyPressed(1048576)) {
            if (previousScreenCode == 550) {
                changeScreen(550);
            }
            else {
                changeScreen(500);
            }
        }
        else if (isKeyPressed(2097152)) {
            ++menuRow;
            if (menuRow >= maxOption) {
                if (previousScreenCode == 550) {
                    changeScreen(550);
                }
                else {
                    changeScreen(500);
                }
            }
        }
    }

    /**
     * Yes/no dialog whose prompt and action come from confirmTextId; drawn over the field while a match is
     * in progress, else over a blank title screen.
     */
    private static void drawConfirmScreen() {
        if (matchSuspended) {
            paintField();
            drawField(false);
            fillBorderedRect(15292711, -1, 0, 50, 128, 29);
        }
        else {
            drawTitleScreen(-1);
        }
        SpriteSheet.drawWrappedText(texts[confirmTextId], 64, 64, 80);
        SpriteSheet.drawSlotHints(13, 16);
        if (isKeyPressed(2097152)) {
            if (confirmTextId == 48) {
                // Commits the training: copyStats(4) runs, the save is written and teamStats is
                // dropped before going to screen 510.
                copyStats(4);
                persistSave(true);
                teamStats = null;
                changeScreen(510);
                trainingChanged = false;
            }
            else if (confirmTextId == 51) {
                // When leaving a running match, the save and resource release happen before the
                // main menu is shown.
                if (matchSuspended) {
                    persistSave(true);
                    releaseResources();
                    matchSuspended = false;
                }
                changeScreen(500);
            }
            else {
                persistSave(true);
                isReady = false;
            }
            isRestored = false;
            return;
        }
        if (isKeyPressed(1048576)) {
            // Cancel returns to the previous screen without changeScreen, so previousScreenCode stays as it
            // was; sound 0 is restarted when returning to 500 because entering this dialog from
            // 500 stopped it.
            screenCode = previousScreenCode;
            menuRow = 0;
            updates = true;
            if (screenCode == 500) {
                SpriteSheet.playSound(0);
            }
        }
    }

    /**
     * Training screen: row 0 picks the team, rows 1 to 4 move points between the pool and four
     * stats, row 5 calls fillTrainingPoints; stats never drop below the stored minimum or rise
     * above 100.
     */
    private static void drawTeamScreen() {
        drawTitleScreen(157);
        boolean isEmpty = settings[5] == 0;
        // number of teams that can be picked
        int canPlay = (isEmpty || settings[9] >= 5) ? 1 : 4;
        // Arrows beside the team name show only when more than one team can be picked and row 0 is
        // selected.
        if (canPlay > 1 && menuRow == 0) {
            sprites[2].drawAll(graphics, 24, 18, 17, 0, 0, 0, 0);
            sprites[2].drawAll(graphics, 23, 110, 17, 0, 0, 0, 0);
        }
        // With one team, row 0 cannot be selected, so the cursor is moved to row 1.
        if (canPlay <= 1 && menuRow == 0) {
            menuRow = 1;
        }
        int cursor = (menuRow == 0) ? 1 : 0;
        if (currentTeam == 0) {
            SpriteSheet.drawWrappedText(statusText, 64, 19, 16 + cursor);
        }
        else {
            SpriteSheet.drawWrappedText(texts[103] + " " + currentTeam, 64, 19, 16 + cursor);
        }
        fillBorderedRect(0, -1, 0, 30, 128, 38);
        for (int i = 0; i < 4; ++i) {
            if (menuRow - 1 == i) {
                fillBorderedRect(10062471, -1, 0, 33 + i * 11 - 3, 128, 11);
                sprites[2].drawAll(graphics, 25, 4, 33 + i * 11 - 1, 0, 0, 0, 0);
            }
            // statLabelIds[team][row] is a text index for the stat name;
            // statIndexes[team][row] picks the stat byte for that row.
            SpriteSheet.drawWrappedText(texts[statLabelIds[currentTeam][i]], 70, 33 + i * 11, 12320);
            fillBorderedRect(6776679, -1, 78, 33 + i * 11, 40, 5);
            // Bars are 40 pixels for 100: a value of 75 draws 30 pixels, the current value first
            // and the stored minimum over it in a second colour.
            fillBorderedRect(13303627, -1, 78, 33 + i * 11, teamStats[currentTeam][statIndexes[currentTeam][i]] * 40 / 100, 5);
            fillBorderedRect(3003136, -1, 78, 33 + i * 11, settings[37 + currentTeam * 10 + statIndexes[currentTeam][i]] * 40 / 100, 5);
        }
        if (menuRow == 5) {
            fillBorderedRect(10062471, -1, 0, 77, 128, 11);
            sprites[2].drawAll(graphics, 25, 4, 77 + 2, 0, 0, 0, 0);
        }
        else {
            fillBorderedRect(0, -1, 0, 77, 128, 11);
        }
        int color4 = (menuRow == 5) ? ((timeStamp % 6L < 3L) ? 0 : 1) : 0;
        SpriteSheet.drawWrappedText(texts[44], 118, 77 + 4, 32 + color4);
        int pointsLeft = readUnsignedShort2(teamStats[currentTeam], 8);
        SpriteSheet.drawWrappedText(texts[45], 96, 90 + 2, 32);
        SpriteSheet.drawWrappedText(new StringBuffer().append("").append(pointsLeft).toString(), 101, 90 + 2, 0);
        fillBorderedRect(0, -1, 0, 102, 128, 11);
        if (menuRow > 0) {
            // The row's description is the name's text index plus 57, so name 38 shows texts[95];
            // row 5 shows texts[101].
            SpriteSheet.drawCenteredText(texts[(menuRow == 5) ? 101 : (95 + statLabelIds[currentTeam][menuRow - 1] - 38)], 105, -1778372352);
        }
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(8208) && menuRow == 5) {
            fillTrainingPoints();
        }
        else if (isKeyPressed(2097152)) {
            // On first setup the confirm key marks the team as created, copies the stats,
            // randomizes the team and saves in one step.
            if (isEmpty) {
                settings[5] = 1;
                copyStats(canPlay);
                teamStats = null;
                randomizeTeam();
                persistSave(true);
                changeScreen(510);
            }
            else if (trainingChanged) {
                confirmTextId = 48;
                changeScreen(560);
            }
            else {
                changeScreen(510);
            }
        }
        else if (isKeyPressed(1048576)) {
            teamStats = null;
            if (isEmpty) {
                changeScreen(508);
            }
            else {
                changeScreen(510);
            }
            trainingChanged = false;
        }
        else if (isKeyPressed(1025)) {
            // Moving up from row 1 wraps through 0, which is skipped to row 5 when only one team
            // is available.
            menuRow = ((--menuRow % 6) + 6) % 6;
            if (canPlay <= 1 && menuRow == 0) {
                menuRow = 5;
            }
        }
        else if (isKeyPressed(65538)) {
            menuRow = ++menuRow % 6;
        }
        else {
            // A held key repeats the change on every third timeStamp tick; a fresh press acts at
            // once.
            if ((isKeyHeld(4100) && timeStamp % 3L == 0L) || isKeyPressed(4100)) {
                if (menuRow == 0) {
                    currentTeam = (--currentTeam + canPlay) % canPlay;
                    return;
                }
                // A point comes back to the pool only while the stat is above its stored minimum;
                // the new pool is written back at offset 8.
                if (menuRow <= 4 && teamStats[currentTeam][statIndexes[currentTeam][menuRow - 1]] > settings[37 + currentTeam * 10 + statIndexes[currentTeam][menuRow - 1]]) {
                    --teamStats[currentTeam][statIndexes[currentTeam][menuRow - 1]];
                    ++pointsLeft;
                    trainingChanged = true;
                    writeShort(teamStats[currentTeam], 8, pointsLeft);
                }
            }
            else if ((isKeyHeld(16392) && timeStamp % 3L == 0L) || isKeyPressed(16392)) {
                if (menuRow == 0) {
                    currentTeam = ++currentTeam % canPlay;
                    return;
                }
                if (menuRow <= 4 && pointsLeft > 0 && teamStats[currentTeam][statIndexes[currentTeam][menuRow - 1]] < 100) {
                    teamStats[currentTeam][statIndexes[currentTeam][menuRow - 1]] += 1;
                    --pointsLeft;
                    trainingChanged = true;
                    writeShort(teamStats[currentTeam], 8, pointsLeft);
                }
            }
        }
    }

    /**
     * Releases the sheet in the given slot, if any, and always leaves that slot null.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
        }
        sprites[index] = null;
    }

    /**
     * Draws the play area clipped below y 24: a one-frame effect on the selected player, then
     * every object in the order sortDrawOrder gives, then the HUD.
     */
    private static void drawField(boolean active) {
        graphics.setClip(0, 24, 128, 104);
        if (pendingEffect) {
            // State 1 plays animation 2 at the player; state 3 plays animation 3 only when the
            // player has a target, which is a position in indexA, and outranks it.
            if (unitStates[indexA[selectedPlayer]] == 1) {
                drawSpriteAnimated(2, 2, timeStamp, getUnitScreenX(indexA[selectedPlayer]), getUnitScreenY(indexA[selectedPlayer]), 0);
            }
            else if (unitStates[indexA[selectedPlayer]] == 3 && targetIndex[indexA[selectedPlayer]] >= 0 && unitRanks[indexA[selectedPlayer]] > unitRanks[indexA[targetIndex[indexA[selectedPlayer]]]]) {
                drawSpriteAnimated(2, 3, timeStamp, getUnitScreenX(indexA[selectedPlayer]), getUnitScreenY(indexA[selectedPlayer]), 0);
            }
            // The effect is cleared once drawn, so it shows for one frame per request.
            pendingEffect = false;
        }
        sortDrawOrder();
        // entries below 8 are players, 8..11 other objects, the rest the ball
        for (int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                drawUnit(indexA[drawOrder[i]], graphics, active);
            }
            else if (drawOrder[i] < 12) {
                drawUnit(fieldPlayerIndices[drawOrder[i] - 8], graphics, active);
            }
            else {
                drawBall(graphics, active);
            }
        }
        drawHud();
        if (!matchSuspended) {
            // This interface icon at (1, 122) is drawn only when no match is waiting behind the
            // menus.
            sprites[2].drawAll(graphics, 2, 1, 122, 0, 0, 0, 0);
        }
    }

    /**
     * Picks the frame as time modulo the animation's frame count, so time 17 with 4 frames draws
     * frame 1; nothing is drawn if the sheet is not loaded.
     */
    private static void drawSpriteAnimated(int sheet, int animation, long time, int x, int y, int flags) {
        if (sprites[sheet] != null) {
            sprites[sheet].drawFrame(graphics, animation, (int) (time % sprites[sheet].getCellIndex(animation)), x, y, 0, 0, 0, flags);
        }
    }

    /*
     * Runs the match screens of a 128 by 128 canvas game through static state that all methods share.
     * drawHud is called each frame and asks updateSequence whether the timed key-press band or the
     * normal HUD (clock, names, scores and power bars) should be drawn. startSequence must run first
     * so that sequence and its flags are set up. drawResult counts its own frames to show the period
     * result, then updates saved progress and picks the next state. queueEvent and processEvents hold
     * delayed events that fire after a given number of passes.
     */

    public static final int[] SMALL_STEPS = {20, 30, 40};
    public static final int[] LARGE_STEPS = {30, 60, 100};
    static int counter;
    static boolean mirrored;
    public static int scrollX;
    public static int scrollY;
    static int viewState;
    static int viewTimer;
    static int subMode;
    public static boolean forceFocus;
    public static boolean showFocus;
    /**
     * Each row is {key code, position}; a key code of -1 marks a marker already hit, and positions
     * fall by sequenceSpeed on every update.
     */
    public static int[][] sequence;
    public static int sequenceIndex;
    public static int hitAnimFrames;
    public static boolean sequenceActive;
    public static int sequenceSpeed;
    public static int shownMinutes;
    public static int shownSeconds;
    public static boolean powerFullLeft;
    public static boolean powerFullRight;
    public static int failFlash;
    public static int hitFlash;
    static int eventCursor;
    public static boolean sequenceTriggered;
    public static int resultTimer;
    public static boolean resultShown;
    public static boolean[] removed;

    /**
     * The first call only plays the win or loss sound and prepares the result, and later calls
     * advance resultTimer by one each frame.
     */
    private static void drawResult() {
        fillBorderedRect(0, -1, 0, 98, 128, 30);
        sprites[2].drawAll(graphics, 2, 1, 122, 0, 0, 0, 0);
        if (!resultShown) {
            SpriteSheet.playSound(matchOutcome == homeWinCode ? 1 : 2);
            prepareResult();
            resultShown = true;
            return;
        }
        resultTimer++;
        // Frames 6 to 14 of periods 1 to 3 show texts[55]; all other frames up to 28 show the
        // winner line. Frame 29 adds no text.
        if (resultTimer >= 6 && resultTimer < 29) {
            if (resultTimer < 15 && matchLimitIndex < 4) {
                SpriteSheet.drawWrappedText(texts[55], 64, 108, 16);
                return;
            }
            SpriteSheet.drawWrappedText(new StringBuffer().append(texts[56]).append(" ").append(matchOutcome == homeWinCode ? texts[57] : matchOutcome == drawCode ? texts[59] : texts[58])
                    .toString(), 64, 108, 16);
            return;
        }
        if (resultTimer >= 30) {
            resultShown = false;
            releaseResources();
            clearKeys();
            resultTimer = 0;
            // Example for a loss with difficulty 0 and a progress value of 3: a reward is unlocked
            // and the value becomes 5. With a value of 2, nothing is unlocked and it becomes 10.
            if (matchType == 4) {
                if (matchOutcome == homeWinCode) {
                    settings[9]++;
                    awardTrainingPoints();
                } else if (settings[9] < 0) {
                    settings[9] = 10;
                } else if (settings[9] < 5) {
                    if (settings[9] == 4) {
                        awardTrainingPoints();
                    } else if (settings[9] == 3) {
                        awardTrainingPoints();
                    }
                    if (difficulty == 1 && settings[9] >= 4 || difficulty == 0 && settings[9] >= 3) {
                        settings[9] = 5;
                    } else {
                        settings[9] = 10;
                    }
                } else {
                    if (settings[9] == 9) {
                        awardTrainingPoints();
                    } else if (settings[9] == 8) {
                        awardTrainingPoints();
                    }
                    settings[9] = 10;
                }
                randomizeTeam();
                persistSave(true);
            }
            // Modes other than 1, 4 and 32 keep gameState as it is here, so only the timer and key
            // state are reset.
            if (matchType != 32 && matchType != 1) {
                if (matchType == 4) {
                    // Values other than 0, 5 or 10 (for example after a win raised 5 to 6) send
                    // play to screen 510; the others return to the menu state 10 with the first
                    // item selected.
                    if (settings[9] != 0 && settings[9] != 5 && settings[9] != 10) {
                        gameState = 3;
                        changeScreen(510);
                        SpriteSheet.stopSound();
                    } else {
                        confirmState = 0;
                        gameState = 10;
                        SpriteSheet.stopSound();
                    }
                }
            } else {
                if (matchType == 32) {
                    settings[4] = 1;
                }
                persistSave(true);
                SpriteSheet.playSound(0);
                gameState = 3;
                changeScreen(500);
            }
            clearKeys();
        }
    }

    // The match is over: the queued events are dropped and a ball neither held nor just scored
    // (bits 1 and 32 kept, so a goal is not counted again) loses its state bits.
    private static void prepareResult() {
        eventQueue = new int[45];
        if (!hasStateBits(33)) {
            addStateBits(0);
        }
    }

    /**
     * Orders actor indices by ascending screen Y, so actors lower on screen are drawn later and
     * overlap the ones above. Indices 0 to 7 use indexA, 8 to 11 use fieldPlayerIndices, and any index
     * of 12 or more uses ballSlot.
     */
    private static void sortDrawOrder() {
        for (int i1 = 0; i1 < drawOrder.length; i1++) {
            drawOrder[i1] = i1;
            sortKeys[i1] = i1 < 8 ? posY[indexA[i1]] : i1 < 12 ? posY[fieldPlayerIndices[i1 - 8]] : posY[ballSlot];
        }
        for (int i1 = 0; i1 < drawOrder.length - 1; i1++) {
            int i2 = sortKeys[drawOrder[i1]];
            for (int i3 = i1 + 1; i3 < drawOrder.length; i3++) {
                // i2 caches the current minimum, so it must be reloaded after each swap. The swap
                // by sums is valid because i3 is always greater than i1, so the two cells are
                // never the same.
                if (i2 > sortKeys[drawOrder[i3]]) {
                    // swap without a temporary
                    drawOrder[i1] = drawOrder[i1] + drawOrder[i3];
                    drawOrder[i3] = drawOrder[i1] - drawOrder[i3];
                    drawOrder[i1] = drawOrder[i1] - drawOrder[i3];
                    i2 = sortKeys[drawOrder[i1]];
                }
            }
        }
    }

    /**
     * Builds difficulty plus 2 markers for type 0 and difficulty plus 1 for other types; for
     * example, difficulty 1 with type 0 gives 3 markers.
     */
    private static void startSequence(int i1) {
        sequenceActive = true;
        sequenceKind = i1;
        sequence = new int[difficulty + (sequenceKind == 0 ? 2 : 1)][3];
        sequenceSpeed = 6 + difficulty;
        for (int i2 = 0; i2 < sequence.length; i2++) {
            sequence[i2][0] = randomRange(11, 13);
            if (i2 == 0) {
                if (i1 == 0) {
                    sequence[i2][1] = 100;
                } else if (i1 == 2) {
                    sequence[i2][1] = 100;
                } else {
                    sequence[i2][1] = 100;
                }
            }
            if (i2 > 0) {
                // Each later marker starts 24 to 34 units after the one before, so they reach the
                // hit window one after another.
                sequence[i2][1] = sequence[i2 - 1][1] + randomRange(24, 34);
            }
        }
        sequenceIndex = 0;
        sequenceTriggered = false;
        clearKeys();
        specialPlay = true;
        sequencePassed = true;
        hitAnimFrames = -1;
        sequenceReward = 0;
        failFlash = -1;
        hitFlash = -1;
    }

    private static void drawBandBorder() {
        graphics.setColor(993109);
        graphics.drawLine(0, 0, 128, 0);
        graphics.drawLine(0, 28, 128, 28);
        graphics.setColor(7834029);
        graphics.drawLine(0, 1, 128, 1);
        graphics.drawLine(0, 27, 128, 27);
        graphics.setColor(4149626);
        graphics.drawLine(0, 2, 128, 2);
        graphics.drawLine(0, 26, 128, 26);
        graphics.setColor(2505577);
        graphics.drawLine(0, 3, 128, 3);
        graphics.drawLine(0, 25, 128, 25);
        graphics.setColor(1388125);
        graphics.drawLine(0, 4, 128, 4);
        graphics.drawLine(0, 24, 128, 24);
    }

    /**
     * Each frame it draws one of three things: the fail flash, the normal HUD, or the sequence
     * band. It then draws the power prompt and the focused actor over any of them.
     */
    private static void drawHud() {
        graphics.setClip(0, 0, 128, 128);
        if (failFlash > 0) {
            // failFlash starts at 6 and the band shows only on even values, so it blinks three
            // times before the HUD returns.
            if (failFlash % 2 == 0) {
                if (sequenceKind == 0) {
                    fillBorderedRect(12917, -1, 0, 0, 128, 29);
                } else {
                    fillBorderedRect(5904640, -1, 0, 0, 128, 29);
                }
                drawBandBorder();
            }
            failFlash--;
            if (sequenceKind == 0) {
                freezeTicks = 3;
            }
        } else if (!updateSequence() && !busy && freezeTicks <= 0) {
            // While fireTimer is zero or more, the HUD is skipped and hudDirtyFlags stays set, so
            // the redraw happens later.
            if (fireTimer >= 0) {
                return;
            }
            if (hudDirtyFlags == -1) {
                fillBorderedRect(0, -1, 0, 0, 128, 24);
                sprites[2].drawAll(graphics, 1, 64, 75, 0, 0, 0, 0);
                SpriteSheet.drawWrappedText(homeTeamIndex == 0 ? userTeamName : texts[104 + homeTeamIndex - 1], 25, 7, 12304);
                SpriteSheet.drawWrappedText(awayTeamIndex == 0 ? userTeamName : texts[104 + awayTeamIndex - 1], 104, 7, 12304);
            }
            String s1;
            if (matchLimitIndex <= 3) {
                int minutes;
                String s2;
                // Minutes under 10 get the texts[63] prefix, and the area is repainted only when
                // the value changes or a full redraw is due.
                if ((minutes = getTimePart(0)) >= 10) {
                    s2 = new StringBuffer().append("").append(minutes).toString();
                } else {
                    s2 = new StringBuffer().append(texts[63]).append(minutes).toString();
                }
                if (shownMinutes != getTimePart(0) || hudDirtyFlags == -1) {
                    fillBorderedRect(0, -1, 53, 13, 9, 5);
                    SpriteSheet.drawWrappedText(s2, 62, 13, 32);
                    shownMinutes = getTimePart(0);
                }
                int seconds;
                s1 = (seconds = getTimePart(1)) < 10 ? new StringBuffer().append(texts[63]).append(seconds).toString()
                        : new StringBuffer().append("").append(seconds).toString();
            } else {
                s1 = "--";
                SpriteSheet.drawWrappedText("--", 62, 13, 32);
            }
            if (shownSeconds != getTimePart(1) || hudDirtyFlags == -1) {
                fillBorderedRect(0, -1, 66, 13, 9, 5);
                SpriteSheet.drawWrappedText(s1, 66, 13, 0);
                shownSeconds = getTimePart(1);
            }
            if ((hudDirtyFlags & 2) != 0 || powerFullLeft) {
                drawPowerBar(0, 4);
            }
            if ((hudDirtyFlags & 4) != 0 || powerFullRight) {
                drawPowerBar(1, 81);
            }
            if ((hudDirtyFlags & 1) != 0) {
                fillBorderedRect(0, -1, 49, 3, 14, 7);
                fillBorderedRect(0, -1, 65, 3, 14, 7);
                SpriteSheet.drawWrappedText(new StringBuffer().append("").append(goalCounts[0]).toString(), 50, 3, 4096);
                SpriteSheet.drawWrappedText(new StringBuffer().append("").append(goalCounts[1]).toString(), 78, 3, 4128);
            }
            // Masking with 0 clears every dirty bit, including the -1 full-redraw state.
            hudDirtyFlags &= 0;
        } else {
            if (hitFlash > 0 && hitFlash % 2 == 0) {
                fillBorderedRect(65280, -1, 0, 0, 128, 29);
                hitFlash--;
            } else if (sequenceKind == 0) {
                fillBorderedRect(12917, -1, 0, 0, 128, 29);
            } else {
                fillBorderedRect(5904640, -1, 0, 0, 128, 29);
            }
            drawBandBorder();
            // When hitAnimFrames is decremented before the draw, a start value of 4 shows frames 0
            // to 3 over four frames; outside state 5 the count does not move.
            if (hitAnimFrames > 0) {
                if (gameState == 5) {
                    hitAnimFrames--;
                }
                drawSpriteAnimated(2, 14, (long) (3 - hitAnimFrames), 64, 64, 0);
            }
            if (sequenceActive) {
                for (int i1 = 0; i1 < sequence.length; i1++) {
                    if (sequence[i1][0] >= 0) {
                        drawSpriteAnimated(2, sequence[i1][0], timeStamp, sequence[i1][1], 5, 0);
                    }
                }
                drawSpriteAnimated(2, 13, timeStamp, 64, 64, 0);
            }
        }
        // The prompt appears when the left power is full, play is not blocked, and one of the
        // first three main actors is highlighted.
        if (powerMeters[0] >= 86 && !isBlocked() && (holdsBall[indexA[0]] || holdsBall[indexA[1]] || holdsBall[indexA[2]])) {
            drawSpriteAnimated(2, 15, timeStamp, 115, 105, 0);
        }
        if (showFocus || forceFocus) {
            if (!removed[baseSlots[0]]) {
                // Addition binds tighter than the shift, so the whole sum goes into 8-bit fixed
                // point, the same scale posY uses for sorting.
                posX[baseSlots[0]] = cameraX2 + 64 + sprites[4].getOffsetX(animIds[baseSlots[0]], animFrameIndex[baseSlots[0]]) << 8;
                posY[baseSlots[0]] = cameraY3 + 64 + sprites[4].getOffsetY(animIds[baseSlots[0]], animFrameIndex[baseSlots[0]]) + 10 << 8;
                if (mirrored) {
                    drawUnit(baseSlots[0], graphics, false);
                    return;
                }
                drawUnit(baseSlots[0], graphics, true);
                return;
            }
            // Once the focused actor is gone, every focus flag and its removed mark are cleared,
            // so the next frame draws no focus.
            showFocus = false;
            forceFocus = false;
            removed[baseSlots[0]] = false;
        }
    }

    // The power prompt is not shown while a power move runs or once the match is decided.
    private static boolean isBlocked() {
        return specialSide != -1 || checkWinner();
    }

    /**
     * i2 is the bar's x position. At 86 or more a full-bar sprite is drawn instead (frame 10 for
     * left, 9 for right), and the latch keeps it redrawn every frame; otherwise the bar width is
     * half the power, so 60 gives 30 and a negative value gives 0.
     */
    private static void drawPowerBar(int i1, int i2) {
        if (powerMeters[i1] >= 86) {
            drawSpriteAnimated(2, 10 - i1, timeStamp, 64, 64, 0);
            if (i1 == 0) {
                powerFullLeft = true;
                return;
            }
            powerFullRight = true;
            return;
        }
        fillBorderedRect(16744233, -1, i2, 15, powerMeters[i1] < 0 ? 0 : powerMeters[i1] / 2, 3);
    }

    /**
     * It returns true while the sequence is running without a miss, and false once it has
     * succeeded, failed, or was never active. In state 3, or with that one key value, markers stay
     * frozen and only the active flag is reported.
     */
    private static boolean updateSequence() {
        int i1 = 0;
        if (gameState != 3 && pressedKeyMask != 2097152) {
            if (sequenceActive) {
                busy = true;
                boolean z1 = true;
                // Key presses are dropped while the first marker is still above 80, so early
                // presses neither count nor fail.
                if (sequence[0][1] > 80) {
                    pressedKeyMask = 0;
                }
                if (pressedKeyMask != 0) {
                    if (sequenceIndex <= sequence.length - 1 && isKeyPressed(sequence[sequenceIndex][0] == 11 ? 8192 : 256)) {
                        // A press is a hit only if its key matches the marker's code (11 selects
                        // one mask, any other code the other) and the marker is at 50 or lower. A
                        // wrong key or an early press is a miss.
                        if (sequence[sequenceIndex][1] <= 50) {
                            if (sequenceKind == 2) {
                                sequenceReward++;
                            }
                            sequence[sequenceIndex][0] = -1;
                            hitAnimFrames = 4;
                            hitFlash = 4;
                            if (sequenceIndex == sequence.length - 1) {
                                if (sequenceKind == 0) {
                                    sequencePassed = true;
                                    sequenceActive = false;
                                    // Type 0 ends with a reward only on a roll under 30: under 15
                                    // gives 2 and 15 to 29 gives 1. Other types replace any
                                    // counted reward with 1 or 2 at even odds.
                                    int roll = randomRange(0, 100);
                                    if (sequenceKind == 0 && roll < 30) {
                                        sequenceReward = roll < 15 ? 2 : 1;
                                    }
                                    return false;
                                }
                                sequenceActive = false;
                                sequenceReward = randomRange(0, 100) < 50 ? 2 : 1;
                                return false;
                            }
                            sequenceIndex++;
                        } else {
                            z1 = false;
                        }
                    } else {
                        z1 = false;
                    }
                }
                // Example with speed 7: a marker that starts at 100 is checked at 44, 37 and 30,
                // where a hit is possible, and then at 23, which fails. That gives a window of
                // three frames.
                if (sequence[sequenceIndex][1] < 25 && sequence[sequenceIndex][0] >= 0) {
                    z1 = false;
                }
                for (int i2 = 0; i2 < sequence.length; i2++) {
                    sequence[i2][1] -= sequenceSpeed;
                }
                if (!z1) {
                    failFlash = 6;
                    if (sequenceKind == 0) {
                        sequenceActive = false;
                    } else {
                        sequenceActive = false;
                    }
                    // A failed type 2 run keeps sequencePassed true, so the hits counted in
                    // sequenceReward still count.
                    if (sequenceKind != 2) {
                        sequencePassed = false;
                    }
                }
                return z1;
            }
            return false;
        }
        if (sequenceActive) {
            busy = true;
            return true;
        }
        return false;
    }

    // queue entries are triples: event, argument, delay
    private static void queueEvent(int i1, int i2, int i3) {
        // The scan starts at eventCursor and stops at the first slot whose delay is not positive.
        // Queuing with a delay of 0 fills a slot that stays free and never fires.
        while (eventQueue[eventCursor * 3 + 2] > 0) {
            eventCursor++;
        }
        eventQueue[eventCursor * 3 + 0] = i1;
        eventQueue[eventCursor * 3 + 1] = i2;
        eventQueue[eventCursor * 3 + 2] = i3;
    }

    /**
     * A delay of 1 fires on the next pass and a delay of 3 on the third, with lower slots handled
     * first.
     */
    private static void processEvents() {
        for (int i1 = 0; i1 < 15; i1++) {
            if (eventQueue[i1 * 3 + 2] == 1) {
                eventQueue[i1 * 3 + 2] = 0;
                // The slot is freed before handleEvent runs, so the handler can queue into it
                // again. An event queued into a higher slot during this loop is still visited in
                // the same pass.
                handleEvent(eventQueue[i1 * 3 + 0], eventQueue[i1 * 3 + 1]);
            } else if (eventQueue[i1 * 3 + 2] > 1) {
                eventQueue[i1 * 3 + 2]--;
            }
        }
        // Resetting the cursor lets the next queueEvent search from slot 0 for free slots.
        eventCursor = 0;
    }

    /*
     * Handles match events and arranges units for a canvas whose whole state lives in static fields,
     * most of them per-unit arrays reached through indexA. handleEvent is the entry point: each event
     * code changes the flags, states and targets of the eight units and may call handleEvent again
     * with another code, such as 2048 to swap carFlags halves or 16384 to rebuild cursors. Cursor
     * placement goes through playCue, which picks an arrangement kind for assignLanes; kind 3 needs
     * the zoneCode that computeZoneCode sets. Several events read values left by earlier ones
     * (dropIndex, nearestIndex, zoneCode, skillAction), so the order in which events arrive matters.
     */

    public static final int[] thresholds = new int[]{ 30, 60, 100 };
    public static int score;
    public static int frameCounter;
    static int level;
    /**
     * Zone code written by computeZoneCode and read by assignLanes kind 3; -1 means no zone, and
     * cues 0 and 3 reset it to -1.
     */
    public static int zoneCode;
    public static int mode;
    public static int stage;
    static int angle;

    // Dispatches a match event, given as a single bit in type, for the unit in slot unitIndex.
    private static void handleEvent(final int unitIndex, final int type)
    {
        // The handled codes are 0 and single powers of two. Every case ends in break, so none
        // falls through, and any other code does nothing.
        switch (type)
        {
            case 0:
            {
                SpriteSheet.stopSound();
                for (int i = 0; i < 8; ++i)
                {
                    if (i != unitIndex)
                    {
                        // Every unit except the trigger goes to state 0 before cue 0 clears
                        // zoneCode and rebuilds the cursors with kind 1.
                        setUnitState(Game.indexA[i], 0);
                    }
                }
                playCue(unitIndex, 0);
                Game.isReplay = true;
                Game.clockRunning = true;
                break;
            }
            case 1:
            {
                // Releases every ball holder. Only those on the opposite side from the new active
                // unit get a moveKind chosen from their aiMode (1 gives -1, 4 gives 4, anything
                // else 0), then state 2 and a resetPlay.
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.holdsBall[Game.indexA[i]])
                    {
                        if (Game.isHomeSide[Game.indexA[i]] != Game.isHomeSide[Game.indexA[unitIndex]])
                        {
                            if (Game.aiMode[Game.indexA[i]] == 1)
                            {
                                Game.moveKind[Game.indexA[i]] = -1;
                            }
                            else if (Game.aiMode[Game.indexA[i]] == 4)
                            {
                                Game.moveKind[Game.indexA[i]] = 4;
                            }
                            else
                            {
                                Game.moveKind[Game.indexA[i]] = 0;
                            }
                            setUnitState(Game.indexA[i], 2);
                            resetPlay();
                        }
                        // Cleared for every ball holder on either side, so after the loop the
                        // unit set below is the only ball holder.
                        Game.holdsBall[Game.indexA[i]] = false;
                    }
                }
                addStateBits(0);
                addStateBits(1);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.focusPlayer = unitIndex;
                Game.holdsBall[Game.indexA[unitIndex]] = true;
                Game.isFlipped = Game.attacksRight[Game.indexA[unitIndex]];
                // A unit whose carFlags low half is empty raises event 2048 first, which swaps
                // flag halves on all units and rebuilds cursors. The rest of this case runs after
                // that nested event returns.
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    handleEvent(unitIndex, 2048);
                }
                if (Game.isHomeSide[Game.indexA[unitIndex]])
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        // On the left side, every left unit holding 2 is passed 4 through
                        // setUnitRole. The new active unit is then passed 2, except while specialPlay is set.
                        if (Game.isHomeSide[Game.indexA[i]] && Game.carFlags[Game.indexA[i]] == 2)
                        {
                            setUnitRole(Game.indexA[i], 4);
                        }
                    }
                    if (!Game.specialPlay)
                    {
                        setUnitRole(Game.indexA[unitIndex], 2);
                    }
                    Game.angle = 0;
                    // Units in aiMode -1, 3, 4, 5 or 11 keep their state. Any other mode resets to
                    // state 0 on the left side and to state 7 on the right.
                    if (Game.aiMode[Game.indexA[unitIndex]] != -1 && Game.aiMode[Game.indexA[unitIndex]] != 4 && Game.aiMode[Game.indexA[unitIndex]] != 11 && Game.aiMode[Game.indexA[unitIndex]] != 5 && Game.aiMode[Game.indexA[unitIndex]] != 3)
                    {
                        setUnitState(Game.indexA[unitIndex], 0);
                    }
                }
                else if (!Game.isHomeSide[Game.indexA[unitIndex]] && Game.aiMode[Game.indexA[unitIndex]] != -1 && Game.aiMode[Game.indexA[unitIndex]] != 4 && Game.aiMode[Game.indexA[unitIndex]] != 11 && Game.aiMode[Game.indexA[unitIndex]] != 5 && Game.aiMode[Game.indexA[unitIndex]] != 3)
                {
                    setUnitState(Game.indexA[unitIndex], 7);
                }
                // Called with -1, -1, computeZoneCode always sets zoneCode from the unit's
                // position and raises no effect. The nested event 16384 then runs cue 1, which
                // finds zoneCode set and lays out the cursors around it.
                computeZoneCode(unitIndex, -1, -1);
                handleEvent(unitIndex, 16384);
                break;
            }
            case 2:
            {
                // Events 2, 8 and 4194304 share this guard: the unit must hold the ball and its
                // carFlags low half must be non-empty.
                if (!Game.holdsBall[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.holdsBall[Game.indexA[unitIndex]] = false;
                // When kickType is not 2, the unit named by passTargets goes to state 11 before the
                // state bits are added. With kickType 2, pickTarget gets -1 instead of a unit.
                if (Game.kickType != 2)
                {
                    setUnitState(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], 11);
                }
                addStateBits(0);
                addStateBits(2);
                if (Game.kickType == 2)
                {
                    pickTarget(-1, 0, Game.carOffsets[Game.indexA[unitIndex]][2]);
                    if ((Game.directions[Game.indexA[unitIndex]] == 3 && Game.attacksRight[Game.indexA[unitIndex]]) || (Game.directions[Game.indexA[unitIndex]] == 1 && !Game.attacksRight[Game.indexA[unitIndex]]))
                    {
                        break;
                    }
                    break;
                }
                else
                {
                    // aiMode 16 passes kind 4 and ballHeight. Every other mode passes kind 0 and
                    // the third entry of the unit's carOffsets row.
                    if (Game.aiMode[Game.indexA[unitIndex]] != 16)
                    {
                        pickTarget(Game.passTargets[Game.indexA[unitIndex]], 0, Game.carOffsets[Game.indexA[unitIndex]][2]);
                        break;
                    }
                    pickTarget(Game.passTargets[Game.indexA[unitIndex]], 4, Game.ballHeight);
                    break;
                }
            }
            case 8:
            {
                if (!Game.holdsBall[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.holdsBall[Game.indexA[unitIndex]] = false;
                addStateBits(0);
                addStateBits(4);
                // A random target is chosen after the unit is released and its state bits are
                // added.
                chooseRandomTarget();
                break;
            }
            case 16:
            {
                // Skipped for units with an empty low half or in aiMode 19, the state that event
                // 4096 assigns.
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                if (Game.aiMode[Game.indexA[unitIndex]] == 19)
                {
                    break;
                }
                setUnitRole(Game.indexA[unitIndex], 4);
                setUnitState(Game.indexA[unitIndex], 7);
                // The passTargets unit is passed 2 when this unit is on the left side, otherwise 4.
                // While specialPlay is set, the second call overrides this, so it always ends with 4.
                setUnitRole(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], Game.isHomeSide[Game.indexA[unitIndex]] ? 2 : 4);
                if (Game.specialPlay)
                {
                    setUnitRole(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], 4);
                    break;
                }
                break;
            }
            case 32:
            {
                // Clears input and demo state, then makes nearestIndex, which event 512 or 128
                // chose earlier, the active ball holder in state 10.
                SpriteSheet.stopSound();
                Game.fireTimer = -1;
                Game.demoMode = false;
                Game.hoverIndex = -1;
                resetPlay();
                Game.holdsBall[Game.indexA[Game.nearestIndex]] = true;
                setUnitState(Game.indexA[Game.nearestIndex], 10);
                setUnitAnimation(Game.indexA[Game.nearestIndex], 63, Game.unitFlip[Game.indexA[Game.nearestIndex]]);
                addStateBits(0);
                addStateBits(1);
                Game.attackIndex = Game.activeIndex = Game.nearestIndex;
                // 56320 is the x that computeZoneCode uses as its dividing line and that event
                // 128 compares against.
                Game.posX[Game.ballSlot] = 56320;
                // Only the exact value 65536 raises event 2048 here, and it is raised for
                // unitIndex. Event 4096 below is raised for nearestIndex.
                if (Game.carFlags[Game.indexA[Game.nearestIndex]] == 65536)
                {
                    handleEvent(unitIndex, 2048);
                }
                handleEvent(Game.nearestIndex, 4096);
                Game.clockRunning = true;
                break;
            }
            case 64:
            {
                // Nothing happens while isGoalScored holds.
                if (isGoalScored())
                {
                    break;
                }
                if (isBallHeld())
                {
                    // Under isBallHeld, a request from the same side as the current active unit
                    // only clears state bit 256 and stops. From the other side, the active unit is
                    // released with moveKind 5 and state 2, and this unit takes over.
                    if (Game.isHomeSide[Game.indexA[Game.activeIndex]] == Game.isHomeSide[Game.indexA[unitIndex]])
                    {
                        clearStateBits(256);
                        break;
                    }
                    Game.holdsBall[Game.indexA[Game.activeIndex]] = false;
                    Game.moveKind[Game.indexA[Game.activeIndex]] = 5;
                    setUnitState(Game.indexA[Game.activeIndex], 2);
                }
                Game.holdsBall[Game.indexA[unitIndex]] = true;
                setUnitState(Game.indexA[unitIndex], 10);
                if (Game.specialPlay)
                {
                    // While specialPlay is set, the player slot's unitFlip records this unit's
                    // facing: 1 for right, 0 for left.
                    Game.unitFlip[Game.ballSlot] = Game.attacksRight[Game.indexA[unitIndex]] ? 1 : 0;
                }
                addStateBits(0);
                addStateBits(1);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                resetPlay();
                Game.isFlipped = Game.attacksRight[Game.indexA[unitIndex]];
                // Only the exact value 65536 raises the half swap; other values with an empty low
                // half do not.
                if (Game.carFlags[Game.indexA[unitIndex]] == 65536)
                {
                    handleEvent(unitIndex, 2048);
                    break;
                }
                break;
            }
            case 128:
            {
                Game.fireTimer = 0;
                // Units holding 262144 go to state 10, and every holdsBall flag is cleared.
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.carFlags[Game.indexA[i]] == 262144)
                    {
                        setUnitState(Game.indexA[i], 10);
                    }
                    if (Game.holdsBall[Game.indexA[i]])
                    {
                        Game.holdsBall[Game.indexA[i]] = false;
                    }
                }
                // Example: posX of 40000 is below 56320, so nearestIndex becomes 3, while 60000
                // gives 7. Units 3 and 7 also serve as reference units in assignLanes kind 4.
                Game.nearestIndex = ((Game.posX[Game.ballSlot] < 56320) ? 3 : 7);
                Game.shakeFrames = 10;
                Game.demoMode = true;
                setUnitAnimation(Game.baseSlots[0], 0, 0);
                resetPlay();
                Game.clockRunning = false;
                break;
            }
            case 256:
            {
                // Steers first. mode -2 and attackIndex -1 then mark a play with no attacking
                // unit, while this unit stays active.
                reflectBallTarget();
                addStateBits(0);
                addStateBits(8);
                Game.mode = -2;
                Game.attackIndex = -1;
                Game.activeIndex = unitIndex;
                resetPlay();
                break;
            }
            case 512:
            {
                // Only records the unit in nearestIndex and adds bit 64. A later event 32 acts on
                // that unit.
                setUnitState(Game.indexA[unitIndex], 9);
                addStateBits(64);
                Game.nearestIndex = unitIndex;
                break;
            }
            case 2048:
            {
                // Example trace: 2 has a non-empty low half, so setUnitRole receives 2 << 16 =
                // 131072. 131072 has an empty low half and receives 131072 >> 16 = 2. Likewise 1
                // maps to 65536 and back, and 4 to 262144 and back.
                int i = 0;
                while (i < 8)
                {
                    if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0)
                    {
                        setUnitRole(Game.indexA[i], Game.carFlags[Game.indexA[i]] << 16);
                    }
                    else
                    {
                        setUnitRole(Game.indexA[i], Game.carFlags[Game.indexA[i]] >> 16);
                    }
                    ++i;
                }
                // After the swap, cue 3 rebuilds cursors with kind 1 and clears zoneCode. Key
                // edges are cleared last, so input held across the swap is not read as a new
                // press.
                playCue(unitIndex, 3);
                resetPlay();
                clearKeyEdges();
                break;
            }
            case 4096:
            {
                // Units whose flag is neither 65536 nor 1, and whose aiMode is not -1, go to state
                // 19.
                for (int j = 0; j < 8; ++j)
                {
                    if (Game.carFlags[Game.indexA[j]] == 65536)
                    {
                        continue;
                    }
                    if (Game.carFlags[Game.indexA[j]] == 1)
                    {
                        continue;
                    }
                    if (Game.aiMode[Game.indexA[j]] == -1)
                    {
                        continue;
                    }
                    setUnitState(Game.indexA[j], 19);
                }
                playCue(unitIndex, 2);
                // Every 2 or 131072 is passed doubled as 4 or 262144. The nearest unit, if it
                // holds 4 or 262144, is then passed the halved value, so it is the only unit given
                // the lower value. Event 131072 does the same directly on carFlags.
                for (int j = 0; j < 8; ++j)
                {
                    if (Game.carFlags[Game.indexA[j]] == 2 || Game.carFlags[Game.indexA[j]] == 131072)
                    {
                        setUnitRole(Game.indexA[j], Game.carFlags[Game.indexA[j]] << 1);
                    }
                }
                // The search starts from this unit's slot and returns a unit index, which is why
                // its result goes through indexA.
                final int nearest = findNearestTarget(Game.indexA[unitIndex], true, true, true);
                if (Game.carFlags[Game.indexA[nearest]] == 4 || Game.carFlags[Game.indexA[nearest]] == 262144)
                {
                    setUnitRole(Game.indexA[nearest], Game.carFlags[Game.indexA[nearest]] >> 1);
                }
                resetPlay();
                break;
            }
            case 8192:
            {
                Game.holdsBall[Game.indexA[unitIndex]] = false;
                Game.isFlipped = Game.attacksRight[Game.indexA[unitIndex]];
                // Cue 3 clears zoneCode and applies kind 1. Every unit not in aiMode 2 or -1 then
                // resets to state 0.
                playCue(unitIndex, 3);
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.aiMode[Game.indexA[i]] != 2)
                    {
                        if (Game.aiMode[Game.indexA[i]] == -1)
                        {
                            continue;
                        }
                        setUnitState(Game.indexA[i], 0);
                    }
                }
                // On the left side, other left units holding 2 are passed 4 and the passTargets
                // unit is passed 2. On the right side, flags stay as they are.
                if (Game.isHomeSide[Game.indexA[unitIndex]])
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        if (Game.isHomeSide[Game.indexA[i]] && Game.carFlags[Game.indexA[i]] == 2)
                        {
                            setUnitRole(Game.indexA[i], 4);
                        }
                    }
                    setUnitRole(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], 2);
                }
                setUnitState(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], 11);
                addStateBits(0);
                addStateBits(18);
                // The passTargets unit was put in state 11 just before, and pickTarget aims at it
                // with kind 3.
                pickTarget(Game.passTargets[Game.indexA[unitIndex]], 3, Game.carOffsets[Game.indexA[unitIndex]][2]);
                break;
            }
            case 16384:
            {
                playCue(unitIndex, 1);
                break;
            }
            case 32768:
            {
                addStateBits(0);
                addStateBits(8);
                Game.attackIndex = -1;
                Game.activeIndex = unitIndex;
                for (int i = 0; i < 8; ++i)
                {
                    if (!Game.holdsBall[Game.indexA[i]])
                    {
                        continue;
                    }
                    Game.holdsBall[Game.indexA[i]] = false;
                    // A ball holder whose direction is 1 while this unit's is 3, or the reverse,
                    // gets moveKind 3; any other pairing gets 1.
                    if ((Game.directions[Game.indexA[i]] == 1 && Game.directions[Game.indexA[unitIndex]] == 3) || (Game.directions[Game.indexA[i]] == 3 && Game.directions[Game.indexA[unitIndex]] == 1))
                    {
                        Game.moveKind[Game.indexA[i]] = 3;
                    }
                    else
                    {
                        Game.moveKind[Game.indexA[i]] = 1;
                    }
                    setUnitState(Game.indexA[i], 2);
                    if (unitIndex >= 0 && unitIndex <= 7)
                    {
                        // Example: if this unit's unitFlip is even, the target goes 10240 to
                        // the right of the player slot, so posX 56320 gives 66560; if odd, it
                        // gives 46080. The call is repeated for each released unit with the same
                        // arguments.
                        setTargetPosition(Game.posX[Game.ballSlot] + (((Game.unitFlip[Game.indexA[unitIndex]] & 0x1) == 0x0) ? 10240 : -10240), Game.posY[Game.ballSlot]);
                    }
                }
                resetPlay();
                break;
            }
            case 131072:
            {
                // Acts only while isBallLoose holds, and it clears the active unit.
                if (!isBallLoose())
                {
                    break;
                }
                Game.activeIndex = -1;
                for (int i = 0; i < 8; ++i)
                {
                    // Units already in aiMode 12 return to state 0, and any 2 or 131072 they hold
                    // is doubled before new units are chosen.
                    if (Game.aiMode[Game.indexA[i]] == 12)
                    {
                        setUnitState(Game.indexA[i], 0);
                        if (Game.carFlags[Game.indexA[i]] == 2 || Game.carFlags[Game.indexA[i]] == 131072)
                        {
                            Game.carFlags[Game.indexA[i]] <<= 1;
                        }
                    }
                }
                final int nearest = findNearestTarget(Game.ballSlot, true, true, true);
                setUnitState(Game.indexA[nearest], 12);
                // If the nearest unit does not hold 2 or 131072, every holder is doubled and the
                // nearest unit's value is halved. For example, a nearest unit holding 4 becomes 2
                // and a holder of 2 becomes 4.
                if (Game.carFlags[Game.indexA[nearest]] != 2 && Game.carFlags[Game.indexA[nearest]] != 131072)
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        if (Game.carFlags[Game.indexA[i]] == 2 || Game.carFlags[Game.indexA[i]] == 131072)
                        {
                            Game.carFlags[Game.indexA[i]] <<= 1;
                        }
                    }
                    Game.carFlags[Game.indexA[nearest]] >>= 1;
                }
                // A second nearest search, with the first flag false, also gets state 12.
                setUnitState(Game.indexA[findNearestTarget(Game.ballSlot, false, true, true)], 12);
                break;
            }
            case 262144:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) != 0x0 && !isBallHeld())
                {
                    setUnitState(Game.indexA[unitIndex], 15);
                }
                // stage returns to 0 whether or not the state change above ran.
                Game.stage = 0;
                break;
            }
            case 524288:
            {
                // Unlike its neighbours 262144 and 1048576, this event has no guard and always
                // makes the unit active with stage 1.
                setUnitState(Game.indexA[unitIndex], 16);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.stage = 1;
                break;
            }
            case 1048576:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) != 0x0 && !isBallHeld())
                {
                    setUnitState(Game.indexA[unitIndex], 17);
                    if (Game.kickType == 1)
                    {
                        // Reading actionTimer before setUnitState and writing it back afterwards
                        // undoes whatever the state change did to the target's timer.
                        final int savedTimer = Game.actionTimer[Game.indexA[Game.passTargets[Game.indexA[unitIndex]]]];
                        setUnitState(Game.indexA[Game.passTargets[Game.indexA[unitIndex]]], 18);
                        Game.actionTimer[Game.indexA[Game.passTargets[Game.indexA[unitIndex]]]] = savedTimer;
                    }
                    // dropIndex is stored only when the guard passes. State bit 128 below is added
                    // either way.
                    Game.dropIndex = unitIndex;
                }
                addStateBits(128);
                break;
            }
            case 2097152:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                if (isBallHeld())
                {
                    break;
                }
                addStateBits(0);
                addStateBits(1);
                addStateBits(128);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.holdsBall[Game.indexA[unitIndex]] = true;
                // The action is queued for this unit's side after it becomes the ball-holding active
                // unit.
                addScore(2, 0, Game.isHomeSide[Game.indexA[unitIndex]]);
                break;
            }
            case 4194304:
            {
                if (!Game.holdsBall[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.holdsBall[Game.indexA[unitIndex]] = false;
                addStateBits(0);
                addStateBits(2);
                addStateBits(128);
                Game.kickType = 0;
                // Kind 4 with ballHeight is used when aiMode is 16, or when it is 18 and receiveHeight
                // is at least 1; otherwise kind 0 with the carOffsets entry is used.
                if (Game.aiMode[Game.indexA[unitIndex]] == 16 || (Game.aiMode[Game.indexA[unitIndex]] == 18 && Game.receiveHeight[Game.indexA[unitIndex]] >= 1))
                {
                    pickTarget(Game.dropIndex, 4, Game.ballHeight);
                }
                else
                {
                    pickTarget(Game.dropIndex, 0, Game.carOffsets[Game.indexA[unitIndex]][2]);
                }
                // Same save and restore as in event 1048576, so state 11 keeps dropIndex's running
                // timer.
                final int savedTimer = Game.actionTimer[Game.indexA[Game.dropIndex]];
                setUnitState(Game.indexA[Game.dropIndex], 11);
                Game.actionTimer[Game.indexA[Game.dropIndex]] = savedTimer;
                break;
            }
            case 16777216:
            {
                addStateBits(0);
                addStateBits(2);
                addStateBits(128);
                Game.kickType = 0;
                // No holdsBall or flag guard here, unlike event 4194304; it always aims at dropIndex
                // with kind 0 and ballHeight.
                pickTarget(Game.dropIndex, 0, Game.ballHeight);
                final int savedTimer = Game.actionTimer[Game.indexA[Game.dropIndex]];
                setUnitState(Game.indexA[Game.dropIndex], 11);
                Game.actionTimer[Game.indexA[Game.dropIndex]] = savedTimer;
                break;
            }
            case 33554432:
            {
                Game.specialSide = (Game.isHomeSide[Game.indexA[unitIndex]] ? 0 : 1);
                Game.delayFrames = 150;
                // The left side starts level 0 and sets noiseMode only when powerMeters[0] is at least
                // 86. The right side always starts level 2 and sets noiseMode only when powerMeters[1]
                // is at least 86. Example: scores[0] of 85 on the left leaves both level and
                // noiseMode unchanged.
                if (Game.specialSide == 0)
                {
                    if (Game.powerMeters[0] >= 86)
                    {
                        startSequence(0);
                        Game.noiseMode = 1;
                    }
                }
                else
                {
                    startSequence(2);
                    if (Game.powerMeters[1] >= 86)
                    {
                        Game.noiseMode = 1;
                    }
                }
                Game.controlsInverted = true;
                if (Game.isHomeSide[Game.indexA[unitIndex]])
                {
                    setUnitRole(Game.indexA[unitIndex], 4);
                }
                setUnitState(Game.indexA[unitIndex], 0);
                // With skillAction at 0, event 134217728 does nothing until skillAction is 65536
                // again.
                Game.skillAction = 0;
                break;
            }
            case 134217728:
            {
                if (Game.lastCarIndex == -1 || Game.skillAction != 65536)
                {
                    break;
                }
                // A right-facing target searches units 0 to 2 and a left-facing one 4 to 6,
                // because the loop stops before last; units 3 and 7 are never picked.
                final boolean rightSide = Game.attacksRight[Game.indexA[Game.lastCarIndex]];
                final int first = rightSide ? 0 : 4;
                final int last = rightSide ? 3 : 7;
                final int previous = Game.lastCarIndex;
                Game.lastCarIndex = -1;
                for (int j = first; j < last; ++j)
                {
                    // A candidate must differ from the previous target, pass differs for the side
                    // flag and its x relation to the previous target, and have animIds 10. The
                    // first match in index order wins.
                    if (j != previous && differs(rightSide, Game.posX[Game.indexA[j]] > Game.posX[Game.indexA[previous]]) && Game.animIds[Game.indexA[j]] == 10)
                    {
                        Game.lastCarIndex = j;
                        break;
                    }
                }
                if (Game.lastCarIndex != -1)
                {
                    // The new focus unit's position becomes the player slot's target; with no
                    // match, a random target is chosen instead.
                    Game.targetX[Game.ballSlot] = Game.posX[Game.indexA[Game.lastCarIndex]];
                    Game.targetY[Game.ballSlot] = Game.posY[Game.indexA[Game.lastCarIndex]];
                }
                else
                {
                    chooseRandomTarget();
                }
                // stage becomes -1 whether or not a new focus was found.
                Game.stage = -1;
                break;
            }
            case 268435456:
            {
                if (Game.extraIndex == -1)
                {
                    break;
                }
                // Acts only when extraIndex names a unit. That unit gets moveKind 6 and state 2,
                // the same release pattern other events use.
                Game.moveKind[Game.indexA[Game.extraIndex]] = 6;
                setUnitState(Game.indexA[Game.extraIndex], 2);
                break;
            }
        }
    }
    
    /**
     * Maps a cue to an arrangement. Cues 0 and 3 use kind 1 with arrangeCursors 100 and 101, then
     * clear zoneCode; kind 1 never reads zoneCode, so clearing it afterwards is harmless. Cue 2
     * uses kind 4 with 99 and keeps zoneCode. Cue 1 uses kind 3 only when zoneCode is set,
     * because kind 3 copies zoneCode into the unit's cursor slot. Any other cue does nothing.
     */
    private static void playCue(final int unitIndex, final int cue)
    {
        switch (cue)
        {
            case 3:
            {
                assignLanes(unitIndex, 1);
                arrangeCursors(101);
                Game.zoneCode = -1;
                break;
            }
            case 0:
            {
                assignLanes(unitIndex, 1);
                arrangeCursors(100);
                Game.zoneCode = -1;
                break;
            }
            case 2:
            {
                assignLanes(unitIndex, 4);
                arrangeCursors(99);
                break;
            }
            case 1:
            {
                if (Game.zoneCode != -1)
                {
                    assignLanes(unitIndex, 3);
                    break;
                }
                break;
            }
        }
    }
    
    // Sets zoneCode from the unit's zone on the field; when a target point is given,
    // a zone boundary crossed on the way there also sets it and triggers effect 16384.
    private static void computeZoneCode(final int unitIndex, final int newX, final int newY)
    {
        final int slot = Game.indexA[unitIndex];
        final int x = Game.posX[slot];
        final int y = Game.posY[slot];
        final boolean noTarget = newX == -1 && newY == -1;
        Game.zoneCode = -1;
        // For left-facing units, sign flips every x comparison, so one set of tests covers both
        // directions. farLine is 80896 when facing right and 26112 when facing left, and offset
        // shifts the zone codes by 6.
        final int sign = Game.attacksRight[slot] ? 1 : -1;
        final int farLine = Game.attacksRight[slot] ? 80896 : 26112;
        final int offset = Game.attacksRight[slot] ? 0 : 6;
        // Zone codes for a right-facing unit at y 23040 or above are 2, 8 and 7 for before 56320,
        // between the lines, and past farLine; below 23040 they are 3, 9 and 6. A left-facing unit
        // gets 8, 2, 1 and 9, 3, 0. Without a target, one branch always matches. Example:
        // right-facing x 60000, y 30000 gives 8.
        if (y >= 23040 && (noTarget || newY < 23040))
        {
            if (sign * x < sign * 56320)
            {
                Game.zoneCode = 2 + offset;
            }
            else if (sign * x < sign * farLine)
            {
                Game.zoneCode = 8 - offset;
            }
            else
            {
                Game.zoneCode = 7 - offset;
            }
        }
        else if (y < 23040 && (noTarget || newY >= 23040))
        {
            if (sign * x < sign * 56320)
            {
                Game.zoneCode = 3 + offset;
            }
            else if (sign * x < sign * farLine)
            {
                Game.zoneCode = 9 - offset;
            }
            else
            {
                Game.zoneCode = 6 - offset;
            }
        }
        // Each crossing records the zone being left. Forward over 56320 gives 2 or 3, and back
        // over it 8 or 9. Forward over farLine gives 8 or 9, and back over it 7 or 6. A change of
        // y band alone records the current zone, which is also the zone being left.
        if (!noTarget)
        {
            if (sign * x < sign * 56320 && sign * newX >= sign * 56320)
            {
                if (y >= 23040)
                {
                    Game.zoneCode = 2 + offset;
                }
                else
                {
                    Game.zoneCode = 3 + offset;
                }
            }
            else if (sign * x >= sign * 56320 && sign * newX < sign * 56320)
            {
                if (y >= 23040)
                {
                    Game.zoneCode = 8 - offset;
                }
                else
                {
                    Game.zoneCode = 9 - offset;
                }
            }
            // The farLine checks run second, so a move crossing both lines keeps the farLine
            // result. Example: a right-facing unit moving from x 50000 to 90000 at y 10000 first
            // gets 3, then 9.
            if (sign * x < sign * farLine && sign * newX >= sign * farLine)
            {
                if (y >= 23040)
                {
                    Game.zoneCode = 8 - offset;
                }
                else
                {
                    Game.zoneCode = 9 - offset;
                }
            }
            else if (sign * x >= sign * farLine && sign * newX < sign * farLine)
            {
                if (y >= 23040)
                {
                    Game.zoneCode = 7 - offset;
                }
                else
                {
                    Game.zoneCode = 6 - offset;
                }
            }
        }
        // Only targeted moves that cross a boundary raise effect 16384 on the slot; the call
        // without a target never does.
        if (Game.zoneCode != -1 && !noTarget)
        {
            applyUnitEffect(slot, 16384, 1);
        }
    }
    
    // Gives each active unit a cursor slot for the arrangement kind (1, 3 or 4); inactive units get -1.
    private static void assignLanes(final int unitIndex, final int kind)
    {
        // count is shared by all units regardless of side, so the first, second and later
        // positions are counted across both groups in index order.
        int count = 0;
        if (kind == 1)
        {
            // Active units in index order get 9 - offset, then 3 + offset, then 2 + offset for the
            // rest. For example, right-facing units get 9, 3, 2 and left-facing units get 3, 9, 8.
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1)
                {
                    final int offset = Game.attacksRight[Game.indexA[i]] ? 0 : 6;
                    if (count == 0)
                    {
                        Game.cursorSlot[Game.indexA[i]] = 9 - offset;
                    }
                    else if (count == 1)
                    {
                        Game.cursorSlot[Game.indexA[i]] = 3 + offset;
                    }
                    else
                    {
                        Game.cursorSlot[Game.indexA[i]] = 2 + offset;
                    }
                    ++count;
                    // placeCursor receives the same four bounds for every unit in every kind.
                    placeCursor(i, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[i]] = -1;
                }
            }
            return;
        }
        if (kind == 4)
        {
            // The unit closest to its reference unit is found by the absolute posX gap. The
            // reference is unit 3 when unitSlot is below 3, otherwise unit 7. The strict
            // comparison keeps the lower index on ties, and closest stays -1 only when no unit is
            // active.
            int closest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int j = 0; j < 8; ++j)
            {
                if ((Game.carFlags[Game.indexA[j]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[j]] != 1)
                {
                    final int goalSlot = (Game.unitSlot[Game.indexA[j]] < 3) ? 3 : 7;
                    int gap;
                    if ((gap = Game.posX[Game.indexA[j]] - Game.posX[Game.indexA[goalSlot]]) < 0)
                    {
                        gap = -gap;
                    }
                    if (gap < bestDistance)
                    {
                        bestDistance = gap;
                        closest = j;
                    }
                }
            }
            for (int k = 0; k < 8; ++k)
            {
                if ((Game.carFlags[Game.indexA[k]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[k]] != 1)
                {
                    // Here offset is 6 when facing right. The closest unit gets 6 - offset; the
                    // others get 10 - offset, then 2 + offset, then 6 - offset. Example:
                    // right-facing gives 0 for the closest, then 4, 8 and 0.
                    final int offset = Game.attacksRight[Game.indexA[k]] ? 6 : 0;
                    if (k == closest)
                    {
                        Game.cursorSlot[Game.indexA[k]] = 6 - offset;
                    }
                    else
                    {
                        if (count == 0)
                        {
                            Game.cursorSlot[Game.indexA[k]] = 10 - offset;
                        }
                        else if (count == 1)
                        {
                            Game.cursorSlot[Game.indexA[k]] = 2 + offset;
                        }
                        else
                        {
                            Game.cursorSlot[Game.indexA[k]] = 6 - offset;
                        }
                        ++count;
                    }
                    placeCursor(k, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[k]] = -1;
                }
            }
            return;
        }
        if (kind == 3)
        {
            // sideZone and extraZone are derived from zoneCode relative to unitIndex's facing,
            // and a zoneCode matching no branch leaves both at -1. Example: right-facing
            // zoneCode 2 gives side 10 and extra 3; zoneCode 7 gives extra 10 and side 6;
            // zoneCode 9 gives extra 12 and side 8.
            int sideZone = -1;
            int extraZone = -1;
            final int offset = Game.attacksRight[Game.indexA[unitIndex]] ? 0 : 6;
            if (Game.zoneCode == 2 + offset)
            {
                sideZone = 10 - offset;
                extraZone = 3 + offset;
            }
            else if (Game.zoneCode == 3 + offset)
            {
                sideZone = 10 - offset;
                extraZone = 2 + offset;
            }
            else if (Game.zoneCode == 6 - offset || Game.zoneCode == 7 - offset)
            {
                extraZone = 10 - offset;
                sideZone = ((Game.zoneCode == 6 - offset) ? (Game.zoneCode + 1) : (Game.zoneCode - 1));
            }
            else if (Game.zoneCode == 8 - offset || Game.zoneCode == 9 - offset)
            {
                extraZone = 12;
                sideZone = ((Game.zoneCode == 8 - offset) ? (Game.zoneCode + 1) : (Game.zoneCode - 1));
            }
            int farthest = -1;
            // Finds the other active unit furthest ahead of unitIndex in its own facing direction.
            // Starting just above the int minimum lets any lead qualify.
            int bestLead = -2147483647;
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1 && i != unitIndex)
                {
                    final int lead = Game.attacksRight[Game.indexA[i]] ? (Game.posX[Game.indexA[i]] - Game.posX[Game.indexA[unitIndex]]) : (Game.posX[Game.indexA[unitIndex]] - Game.posX[Game.indexA[i]]);
                    if (lead > bestLead)
                    {
                        bestLead = lead;
                        farthest = i;
                    }
                }
            }
            // unitIndex gets zoneCode, the furthest-ahead unit gets sideZone, the first other
            // active unit in index order gets extraZone, and the rest get sideZone. An inactive
            // unitIndex gets -1 like any other inactive unit.
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1)
                {
                    if (i == unitIndex)
                    {
                        Game.cursorSlot[Game.indexA[i]] = Game.zoneCode;
                    }
                    else if (i == farthest)
                    {
                        Game.cursorSlot[Game.indexA[i]] = sideZone;
                    }
                    else if (count == 0)
                    {
                        Game.cursorSlot[Game.indexA[i]] = extraZone;
                        count = 1;
                    }
                    else
                    {
                        Game.cursorSlot[Game.indexA[i]] = sideZone;
                    }
                    placeCursor(i, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[i]] = -1;
                }
            }
        }
    }

    /*
     * Runs a two-team match on a Nokia full-screen canvas. All state lives in static fields, mostly
     * parallel arrays that hold one entry per unit, with positions kept in 8-bit fixed point. Team
     * records are read from resources into those arrays and then adjusted from the settings bytes.
     * After that, per-frame helpers poll keys, count down the clock, decide the winner, steer the
     * camera toward the ball or a focused unit, and paint the field. Key callbacks only collect masks
     * into buffers, and pollKeys turns them into held and pressed sets once per frame.
     */


    /**
     * Keeps every value in static fields, so only one match exists at a time; the instance methods
     * shown only receive key and visibility callbacks.
     */

  protected static byte rawData[];

  /**
   * Chooses a move target for each of the 8 slots. Mode 100 has each qualifying unit mark its
   * mirror slot. Mode 101 first lets the possessor's nearest opponent mark the possessor. Mode 99
   * sends up to three units to formation slots. Units whose upper flag half is empty, or exactly
   * 65536, are skipped.
   */
  private static void arrangeCursors(int playMode) {
    if(playMode == 100) {
      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          markedSlot[indexA[unitIdx]] = -1;
          continue;
        }
        // mark the opponent on the mirrored slot of the other team
        markedSlot[indexA[unitIdx]] = unitIdx >= 4 ? unitIdx - 4 : unitIdx + 4;
        // cursorSlot is not cleared here, so a unit that still has a formation slot ignores the
        // new marking target inside placeCursor.
        placeCursor(unitIdx, 12, 20, 0, 20);
      }

      return;
    }
    if(playMode == 101) {
      int primarySlot = -1;
      int secondarySlot = -1;
      for(int unitIdx = 0; unitIdx < 8; unitIdx++)
        if((carFlags[indexA[unitIdx]] & 0xffff) != 0 && carFlags[indexA[unitIdx]] != 1 && holdsBall[indexA[unitIdx]]) {
          // Only the first possessor found counts; break leaves primarySlot and secondarySlot
          // describing that one unit.
          secondarySlot = findNearestTarget(indexA[unitIdx], !isHomeSide[indexA[unitIdx]], true, true);
          markedSlot[indexA[secondarySlot]] = unitIdx;
          primarySlot = unitIdx;
          break;
        }

      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          markedSlot[indexA[unitIdx]] = -1;
          continue;
        }
        // The marker chosen above keeps its target on the possessor.
        if(unitIdx != secondarySlot) {
          markedSlot[indexA[unitIdx]] = unitIdx >= 4 ? unitIdx - 4 : unitIdx + 4;
          // Two units would otherwise mark the possessor, so the mirror is sent to the marker's
          // mirror instead. Example: possessor 1, marker 6; unit 5 would mark 1 and is redirected
          // to 6-4=2.
          if(markedSlot[indexA[unitIdx]] == primarySlot) {
            markedSlot[indexA[unitIdx]] = secondarySlot >= 4 ? secondarySlot - 4 : secondarySlot + 4;
          }
        }
        placeCursor(unitIdx, 12, 20, 0, 20);
      }

    } else if(playMode == 99) {
      int counter = 0;
      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          continue;
        }
        // The side offset mirrors the slots, so a right-attacking side uses 9, 3, 2, 2… and the
        // other side uses 3, 9, 8, 8….
        int side = attacksRight[indexA[unitIdx]] ? 0 : 6;
        if(counter == 0) {
          cursorSlot[indexA[unitIdx]] = 9 - side;
        } else if(counter == 1) {
          cursorSlot[indexA[unitIdx]] = 3 + side;
        } else {
          cursorSlot[indexA[unitIdx]] = 2 + side;
        }
        counter++;
        placeCursor(unitIdx, -20, 20, -10, 10);
      }

    }
  }

  /**
   * Sets the unit's target as a random offset from either a formation point or a marked unit, then
   * clamps it. If the unit has neither a slot nor a target, only reachedTarget changes.
   */
  private static void placeCursor(int formationIdx, int xMin, int xMax, int yMin, int yMax) {
    int dir = attacksRight[indexA[formationIdx]] ? 1 : -1;
    reachedTarget[indexA[formationIdx]] = false;
    // random offsets in 8-bit fixed point
    int nx = randomRange(xMin, xMax) << 8;
    int ny = randomRange(yMin, yMax) << 8;
    if(cursorSlot[indexA[formationIdx]] != -1) {
      // Slot s reads its point from formationOffsets[2s] and [2s+1]; the x jitter is mirrored by
      // the attacking direction.
      targetX[indexA[formationIdx]] = nx * dir + formationOffsets[cursorSlot[indexA[formationIdx]] << 1];
      targetY[indexA[formationIdx]] = ny + formationOffsets[(cursorSlot[indexA[formationIdx]] << 1) + 1];
      clampTargetPosition(indexA[formationIdx]);
      return;
    }
    if(markedSlot[indexA[formationIdx]] != -1) {
      // The target is placed on the marked unit's side that faces away from the marker's attacking
      // direction, nx behind it.
      targetX[indexA[formationIdx]] = posX[indexA[markedSlot[indexA[formationIdx]]]] - dir * nx;
      targetY[indexA[formationIdx]] = posY[indexA[markedSlot[indexA[formationIdx]]]] + ny;
      clampTargetPosition(indexA[formationIdx]);
      // carActive is set only on this marking path.
      carActive[indexA[formationIdx]] = true;
    }
  }

  /**
   * Counts the clock down by real elapsed time while play is live and matchLimitIndex is at most 3. onTick
   * runs at most once per second. When play is stopped, both time stamps follow currentTime, so
   * resuming subtracts nothing for the stopped period.
   */
  private static void tickClock() {
    if(clockRunning && !matchSuspended) {
      if(matchLimitIndex <= 3) {
        long delta = 0L;
        // large gaps (e.g. after a pause) are not counted against the clock
        if((delta = currentTime - lastTimeTick) < 1500L)
          timeLeftMillis -= delta;
        lastTimeTick = currentTime;
        // Clamping to exactly zero lets checkWinner's equality test fire. For example, 30 ms left
        // minus a 40 ms frame would otherwise go negative.
        if(timeLeftMillis < 0L)
          timeLeftMillis = 0L;
      }
      if(currentTime - lastTimeSync >= 1000L) {
        lastTimeSync = currentTime;
        applyHitEffects(0, true);
      }
    } else {
      lastTimeTick = lastTimeSync = currentTime;
    }
  }

  /**
   * part 0 gives whole minutes, any other part gives the seconds within the minute; 125000 ms
   * gives 2 and 5.
   */
  private static int getTimePart(int part) {
    return (int)(part == 0 ? timeLeftMillis / 60000L : timeLeftMillis / 1000L % 60L);
  }

  /**
   * Through matchLimitIndex 3 the result is decided when the clock reaches zero, by comparing the two
   * goalCounts entries. Later halves end as soon as one side's count equals goalsToWin, and
   * the home side is checked first. Clearing clockRunning stops tickClock, and true is returned only
   * on the call that decides.
   */
  private static boolean checkWinner() {
    if(matchLimitIndex <= 3) {
      if(timeLeftMillis == 0L) {
        if(goalCounts[0] > goalCounts[1])
          matchOutcome = homeWinCode;
        else if(goalCounts[0] == goalCounts[1])
          matchOutcome = drawCode;
        else
          matchOutcome = awayWinCode;
        clockRunning = false;
        return true;
      }
    } else {
      if(goalCounts[0] == goalsToWin) {
        matchOutcome = homeWinCode;
        clockRunning = false;
        return true;
      }
      if(goalCounts[1] == goalsToWin) {
        matchOutcome = awayWinCode;
        clockRunning = false;
        return true;
      }
    }
    return false;
  }

  private static void releaseResources()
  {
    releaseSprite(1);
    releaseSprite(0);
    releaseSprite(4);
    releaseSprite(5);
    System.gc();
  }

  /**
   * Reads four units from one team record into slots base..base+3, with every field a big short.
   * Each unit has a layout word, speed, lane and accuracy, then either durability and damage
   * (layout 0) or damage, minY, side and maxY (layout 1). The returned pos points at the last
   * short read, not past it.
   */
  private static int loadTeam(byte data[], int base)
  {
    int pos = 6;
    for(int formationIdx = 0; formationIdx < 4; formationIdx++)
    {
      // pos starts at 6 and advances before every read, so the first unit begins at byte 8.
      pos += 2;
      int layout = readShort(data, pos);
      unitFlip[indexA[formationIdx + base]] = base == 0 ? 0 : 1;
      animIds[indexA[formationIdx + base]] = -1;
      setUnitAnimation(indexA[formationIdx + base], 0, unitFlip[indexA[formationIdx + base]]);
      posX[indexA[formationIdx + base]] = formationTable[formationIdx + base][0] << 8;
      posY[indexA[formationIdx + base]] = formationTable[formationIdx + base][1] << 8;
      if(formationIdx < 3)
      {
        // Speed in 8.8 fixed point: a stored 50 gives 0x300 + 12800/25 = 1280, that is 5.0. Slot 3
        // uses a base of 256 instead of 0x300.
        carSpeed2[indexA[formationIdx + base]] = 0x300 + (readShort(data, pos += 2) << 8) / 25;
      } else
      if(formationIdx == 3)
      {
        carSpeed2[indexA[formationIdx + base]] = 256 + (readShort(data, pos += 2) << 8) / 25;
      }
      idleSpeed[indexA[formationIdx + base]] = readShort(data, pos += 2) << 8;
      final int[] baseAccuracy = Game.baseAccuracy;
      final int n = indexA[formationIdx + base];
      final int[] accuracy = Game.accuracy;
      final int n2 = indexA[formationIdx + base];
      pos += 2;
      // baseAccuracy and accuracy start with the same stored value.
      baseAccuracy[n] = accuracy[n2] = readShort(data, pos);
      setUnitState(indexA[formationIdx + base], -1);
      holdsBall[indexA[formationIdx + base]] = false;
      unitSlot[indexA[formationIdx + base]] = formationIdx + base;
      carSpeed[indexA[formationIdx + base]] = carSpeed2[indexA[formationIdx + base]];
      if(base == 0)
      {
        isHomeSide[indexA[formationIdx + base]] = true;
        attacksRight[indexA[formationIdx + base]] = true;
        directions[indexA[formationIdx + base]] = 1;
        unitPalette[indexA[formationIdx + base]] = homeTeamCode;
      } else
      {
        isHomeSide[indexA[formationIdx + base]] = false;
        attacksRight[indexA[formationIdx + base]] = false;
        directions[indexA[formationIdx + base]] = 3;
        unitPalette[indexA[formationIdx + base]] = awayTeamCode;
      }
      if(layout == 0)
      {
        carDurability[indexA[formationIdx + base]] = readShort(data, pos += 2);
        carDamage[indexA[formationIdx + base]] = readShort(data, pos += 2);
        setUnitRole(indexA[formationIdx + base], base == 0 ? 4 : 262144);
        playerRanges[indexA[formationIdx + base]] = (new int[] {
          -25, 25
        });
        continue;
      }
      if(layout == 1)
      {
        carDamage[indexA[formationIdx + base]] = readShort(data, pos += 2);
        int minY = -readShort(data, pos += 2) << 8;
        // Half-width is 12 percent of the stored value in 8.8: 50 gives (600<<8)/100 = 1536, and
        // it is used as both -side and side below.
        int side = (readShort(data, pos += 2) * 12 << 8) / 100;
        int maxY = readShort(data, pos += 2) << 8;
        if(base == 0)
          setUnitRole(indexA[formationIdx + base], 1);
        else
          setUnitRole(indexA[formationIdx + base], 65536);
        boundsReady[indexA[formationIdx + base]] = true;
        // The order {minY, -side, maxY, side} is what applySavedStats relies on when it rewrites
        // entries 1 and 3.
        playerBounds[indexA[formationIdx + base]] = (new int[] 
        {
          minY, -side, maxY, side
        });
        playerRanges[indexA[formationIdx + base]] = (new int[] {
          -25, 25
        });
      }
    }

    return pos;
  }

  /**
   * Home and away records come from Team.bin, selected by homeTeamIndex and awayTeamIndex. The
   * short at offset 4 is the team code stored in unitPalette. Each side's stats may then be replaced
   * from settings.
   */
  private static void loadTeams()
  {
    byte data[];
    homeTeamCode = readShort(data = readChunk(openResource("/Team.bin"), homeTeamIndex), 4);
    loadTeam(data, 0);
    applySavedStats(true);
    byte awayData[];
    awayTeamCode = readShort(awayData = readChunk(openResource("/Team.bin"), awayTeamIndex), 4);
    // both teams share a code: fall back to the away team's alternate code
    if(awayTeamCode == homeTeamCode)
      awayTeamCode = readShort(awayData, 6);
    loadTeam(awayData, 4);
    applySavedStats(false);

    // Array indices 2-5 get four extra units at the field ends. 256 and 112128 are x = 1 and 438
    // pixels, and 26112 and 16896 are y = 102 and 66 pixels.
    fieldPlayerIndices = (new int[] {
      2, 3, 4, 5
    });
    initUnit(fieldPlayerIndices[0], 5, 0);
    initUnit(fieldPlayerIndices[1], 5, 1);
    initUnit(fieldPlayerIndices[2], 5, 0);
    initUnit(fieldPlayerIndices[3], 5, 1);
    unitFlip[fieldPlayerIndices[0]] = 0;
    posX[fieldPlayerIndices[0]] = 256;
    posY[fieldPlayerIndices[0]] = 26112;
    unitFlip[fieldPlayerIndices[1]] = 0;
    posX[fieldPlayerIndices[1]] = 256;
    posY[fieldPlayerIndices[1]] = 16896;
    unitFlip[fieldPlayerIndices[2]] = 1;
    posX[fieldPlayerIndices[2]] = 112128;
    posY[fieldPlayerIndices[2]] = 26112;
    unitFlip[fieldPlayerIndices[3]] = 1;
    posX[fieldPlayerIndices[3]] = 112128;
    posY[fieldPlayerIndices[3]] = 16896;
    for(int formationIdx = 0; formationIdx < 4; formationIdx++)
    {
      // Lanes 8-11 follow the 0-7 lanes of the team units; initBall uses lane 12.
      unitSlot[fieldPlayerIndices[formationIdx]] = 8 + formationIdx;
      playerRanges[fieldPlayerIndices[formationIdx]] = (new int[] {
        -27, 27
      });
      unitPalette[fieldPlayerIndices[formationIdx]] = pitchPalette;
    }

  }

  /**
   * Replaces a side's loaded stats with values from settings, ten bytes per unit starting at index
   * 37. The home side is rewritten when homeTeamIndex is 0 and the away side only when
   * awayTeamIndex is 0. When matchType is 4 and settings[9] is at least 5 (stage B, home is the
   * club), only the first home unit is rewritten.
   */
  private static void applySavedStats(boolean flag)
  {
    int base = -1;
    int count = 4;
    if(flag)
    {
      if(homeTeamIndex == 0 || matchType == 4 && settings[9] >= 5)
      {
        base = 0;
        if(matchType == 4 && settings[9] >= 5)
          count = 1;
      }
    } else
    if(awayTeamIndex == 0)
      base = 4;
    if(base >= 0)
    {
      for(int i = 0; i < count; i++)
        if(i < 3)
        {
          carSpeed2[indexA[i + base]] = 0x300 + (settings[37 + i * 10 + 0] << 8) / 25;
        } else
        if(i == 3)
        {
          carSpeed2[indexA[i + base]] = 256 + (settings[37 + i * 10 + 0] << 8) / 25;
        }

      for(int i = 0; i < count; i++)
      {
        baseAccuracy[indexA[i + base]] = accuracy[indexA[i + base]] = settings[37 + i * 10 + 2];
        if(i < 3)
        {
          carDurability[indexA[i + base]] = settings[37 + i * 10 + 3];
          carDamage[indexA[i + base]] = settings[37 + i * 10 + 4];
        } else
        {
          carDamage[indexA[i + base]] = settings[37 + i * 10 + 3];
          // Uses the same 12-percent 8.8 formula as loadTeam and writes into the bounds array that
          // loadTeam allocated for slot 3.
          playerBounds[indexA[i + base]][1] = -((settings[37 + i * 10 + 5] << 8) * 12) / 100;
          playerBounds[indexA[i + base]][3] = (settings[37 + i * 10 + 5] << 8) * 12 / 100;
        }
      }

    }
  }

  /**
   * The ball uses array index 0, starts on home slot 0's position, and gets bounds of ±768, that
   * is ±3 pixels.
   */
  private static void initBall()
  {
    ballSlot = 0;
    initBallSprite(0, 0);
    posX[ballSlot] = posX[indexA[0]];
    posY[ballSlot] = posY[indexA[0]];
    aiMode[ballSlot] = 0;
    carSpeed[ballSlot] = 0;
    activeIndex = -1;
    attackIndex = -1;
    boundsReady[ballSlot] = true;
    unitSlot[ballSlot] = 12;
    playerBounds[ballSlot] = (new int[] {
      -768, -768, 768, 768
    });
  }

  private static void initGame()
  {
    isReplay = false;
    demoMode = false;
    ballOut = false;
    shakeFrames = 0;
    goalCounts = new short[2];
    powerMeters = new int[2];
    eventQueue = new int[45];
    cameraX2 = 156;
    cameraY3 = 0;
    isFlipped = false;
    noiseMode = 0;
    messageTimer = 0;
    fireTimer = -1;
    hoverIndex = -1;
    // specialSide must be 0 or 1 before resetPlay, or its guard returns without resetting.
    specialSide = 0;
    resetPlay();
    // resetPlay sets clockRunning, so clearing it afterwards keeps the clock stopped after a new
    // game.
    clockRunning = false;
    hudDirtyFlags = -1;
  }

  /**
   * Runs only when specialSide is 0 or 1 and sets it to -1, so a repeated call does nothing until
   * specialSide is set again. sequenceKind chooses which powerMeters entry is zeroed.
   */
  private static void resetPlay()
  {
    if(specialSide != 0 && specialSide != 1)
    {
      return;
    }
    if(sequenceKind == 0)
      powerMeters[0] = 0;
    else
      powerMeters[1] = 0;
    specialSide = -1;
    noiseMode = 0;
    delayFrames = 80;
    ballOwner = -1;
    controlsInverted = false;
    ballHolder = 0;
    sequenceActive = false;
    freezeTicks = 0;
    clockRunning = true;
    clearKeys();
    sequencePassed = false;
    sequenceReward = -1;
    skillAction = 0;
    specialPlay = false;
    lastCarIndex = -1;
    extraIndex = -1;
    flashCount = -1;
    hudDirtyFlags = -1;
    busy = false;
  }

  /**
   * While shakeFrames counts down, the shake offsets flip between -2 and 2 every call. shakeFrames
   * keeps decreasing below zero afterwards, and the offsets stay 0.
   */
  private static void shakeCamera()
  {
    if(shakeFrames-- > 0)
    {
      shakeX = shakeX >= 0 ? -2 : 2;
      shakeY = shakeY >= 0 ? -2 : 2;
    } else
    {
      shakeY = 0;
      shakeX = 0;
    }
  }

  /**
   * Follows the ball by default, or the unit at activeIndex when isBallHeld() holds. From frame 15
   * of fireTimer it follows focusPlayer, or the fixed point (220,90) when focusPlayer is outside
   * 0-7. The horizontal window is [ballX-35-offset, ballX-30-offset], approached by at most |vx|+2
   * per frame. Results stay in x 0-312 (440-wide field, 128 view) and y -24-32.
   */
  private static void updateCamera()
  {
    int offsetZoom = 0;
    int ballX = posX[ballSlot] >> 8;
    int ballY = posY[ballSlot] >> 8;
    int ballVx = carSpeed[ballSlot] >> 8;
    int ballVy = 0;
    if(isBallHeld())
    {
      ballX = posX[indexA[activeIndex]] >> 8;
      ballY = posY[indexA[activeIndex]] >> 8;
      ballVx = deltaX[indexA[activeIndex]] >> 8;
      ballVy = deltaY[indexA[activeIndex]] >> 8;
      if(activeIndex != 3 && activeIndex != 7)
      {
        if(isFlipped && ballX < 220)
          offsetZoom = 1;
      } else
      {
        ballVx = 10;
      }
    }
    if(fireTimer >= 0)
    {
      fireTimer++;
      if(fireTimer >= 15)
      {
        if(focusPlayer >= 0 && focusPlayer <= 7)
        {
          ballX = posX[indexA[focusPlayer]] >> 8;
          ballY = posY[indexA[focusPlayer]] >> 8;
          ballVx = deltaX[indexA[focusPlayer]] >> 8;
          ballVy = deltaY[indexA[focusPlayer]] >> 8;
        } else
        {
          ballX = 220;
          ballY = 90;
          ballVx = 2;
        }
        // At exactly frame 15 the camera jumps near the new focus instead of easing there.
        if(fireTimer == 15)
        {
          cameraX2 = ballX - 64;
          cameraY3 = ballY - 64;
        }
      }
      offsetZoom = 1;
    }
    // A zero speed counts as 2, so the camera still eases at 4 pixels a frame toward a resting
    // ball.
    int vx = ballVx >= 0 ? ballVx == 0 ? 2 : ballVx : -ballVx;
    int offset = isFlipped ? offsetZoom != 0 ? 20 : 0 : 43;
    // Example: ballX 200 and offset 43 give a window of 122-127; a camera at 150 with vx 3 moves
    // to 145.
    if(cameraX2 > (ballX - 30) - offset)
    {
      if(cameraX2 - ((ballX - 30) - offset) > vx + 2)
        cameraX2 -= vx + 2;
      else
        cameraX2 = (ballX - 30) - offset;
    } else
    if(cameraX2 < (ballX - 35) - offset)
    {
      if((ballX - 35) - offset - cameraX2 > vx + 2)
        cameraX2 += vx + 2;
      else
        cameraX2 = (ballX - 35) - offset;
    }
    if(ballVy == 0)
    {
      if(cameraY3 > ballY - 80)
        cameraY3 = ballY - 80;
      else
      if(cameraY3 < ballY - 88)
        cameraY3 = ballY - 88;
    } else
    if(cameraY3 > ballY - 88 && ballVy < 0 || cameraY3 < ballY - 80 && ballVy > 0)
      cameraY3 += ballVy;
    if(cameraX2 < 0)
      cameraX2 = 0;
    else
    if(cameraX2 > 440 - 128)
      cameraX2 = 440 - 128;
    if(cameraY3 < -24)
      cameraY3 = -24;
    else
    if(cameraY3 > 104 - 72)
      cameraY3 = 32;
  }

  /**
   * Draws in world coordinates minus camera and shake, clipped to the 128x104 view below y 24. The
   * two sprite halves sit 220 apart, and the centre line at x 215 splits the 440-wide field.
   */
  private static void paintField()
  {
    int cx = cameraX2 - shakeX;
    int cy = cameraY3 - shakeY;
    graphics.setClip(0, 24, 128, 104);
    graphics.setColor(fieldColors[pitchPalette]);
    graphics.fillRect(0, 32 - cy, 128, 128);
    sprites[7].drawAll(graphics, 0, 0 - cx + 110, 0 - cy, 0, 0, 0, pitchPalette);
    sprites[7].drawAll(graphics, 1, 0 - cx + 110 + 220, 0 - cy, 0, 0, 0, pitchPalette);
    graphics.setColor(15264951);
    graphics.drawArc(215 - cx - 35, 97 - cy - 20 - 9, 70, 40, 0, 360);
    graphics.drawArc(8 - cx - 59, 97 - cy - 22 - 14, 118, 44, 270, 164);
    graphics.drawArc(406 - cx - 33, 97 - cy - 22 - 14, 118, 44, 106, 164);
    graphics.drawLine(32 - cx, 33 - cy, 405 - cx, 33 - cy);
    graphics.drawLine(0 - cx, 158 - cy, 440 - cx, 158 - cy);
    graphics.drawLine(215 - cx, 33 - cy, 215 - cx, 158 - cy);
    graphics.drawLine(32 - cx, 33 - cy, 0 - cx, 129 - cy);
    graphics.drawLine(406 - cx, 33 - cy, 440 - cx, 131 - cy);
  }

  /**
   * Either colour can be -1 to skip that part. The outline spans rows y-1 to y+h and columns x to
   * x+w, so it encloses the whole fill.
   */
  public static void fillBorderedRect(int fill, int border, int x, int y, int w, int h)
  {
    if(fill != -1)
    {
      graphics.setColor(fill);
      graphics.fillRect(x + 0, y + 0, w, h);
    }
    if(border != -1)
    {
      graphics.setColor(border);
      graphics.drawLine(x, y - 1, x + w, y - 1);
      graphics.drawLine(x, y + h, x + w, y + h);
      graphics.drawLine(x, y - 1, x, y + h);
      graphics.drawLine(x + w, y - 1, x + w, y + h);
    }
  }

  private static boolean isKeyHeld(int mask)
  {
    if((heldKeyMask & mask) != 0)
      return true;
    else
      return false;
  }

  public static boolean isKeyPressed(int mask)
  {
    if((pressedKeyMask & mask) != 0)
      return true;
    else
      return false;
  }

  private static boolean hasFlag(int value, int mask)
  {
    if((value & mask) != 0)
      return true;
    else
      return false;
  }

  /**
   * Turns Nokia full-canvas key codes into bits: the arrows map to 1-8, fire to 16, the soft keys
   * to 0x200000 and 0x100000, and digit d to 256<<d ('0'→256, '5'→8192). Unknown codes give 0.
   * 8208 elsewhere is fire|'5'.
   */
  private static int keyCodeToMask(int keyCode)
  {
    switch(keyCode)
    {
    case -7:
      return 0x100000;

    case -6:
      return 0x200000;

    case -5:
      return 16;

    case -4:
      return 8;

    case -3:
      return 4;

    case -2:
      return 2;

    case -1:
      return 1;

    case 35: // '#'
      return 0x80000;

    case 42: // '*'
      return 0x40000;

    case 48: // '0'
    case 49: // '1'
    case 50: // '2'
    case 51: // '3'
    case 52: // '4'
    case 53: // '5'
    case 54: // '6'
    case 55: // '7'
    case 56: // '8'
    case 57: // '9'
      return 256 << keyCode - 48;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode)
  {
    SpriteSheet.letterIndex = keyCode - 50;
    lastKeyMask = keyCodeToMask(keyCode);
    // Presses are ORed, so several keys hit between two polls are all seen.
    keyPressBuffer |= lastKeyMask;
    heldFrames = 0;
  }

  protected final void keyReleased(int i)
  {
    keyReleaseBuffer |= keyCodeToMask(i);
    heldFrames = 0;
    lastKeyMask = 0;
  }

  public static void clearKeys()
  {
    keyPressBuffer = 0;
    heldKeyMask = 0;
    lastKeyMask = 0;
    pressedKeyMask = 0;
  }

  /**
   * Removes fire, '5' and '0' from the held set, so they count as held again only after a new
   * press.
   */
  private static void clearKeyEdges()
  {
    heldKeyMask &= ~0x2010;
    heldKeyMask &= ~0x100;
  }

  /**
   * Call once per frame before reading keys. A key pressed and released within one frame is in the
   * pressed set for that frame but not in the held set. heldFrames counts frames with '0' or
   * fire/'5' held and is reset to 0 by every key event.
   */
  private static void pollKeys()
  {
    pressedKeyMask = keyPressBuffer;
    typedKeyMask = keyPressBuffer;
    releasedKeyMask = keyReleaseBuffer;
    heldKeyMask |= pressedKeyMask;
    heldKeyMask &= ~releasedKeyMask;
    keyPressBuffer = 0;
    keyReleaseBuffer = 0;
    if(isKeyHeld(256) || isKeyHeld(8208))
    {
      heldFrames++;
    }
    // Any new press that does not include '0' releases moveLocked; blocked works the same way with
    // fire/'5'.
    if(moveLocked && pressedKeyMask != 0 && !isKeyPressed(256))
      moveLocked = false;
    if(blocked && pressedKeyMask != 0 && !isKeyPressed(8208))
      blocked = false;
  }

  /**
   * Runs when the canvas is hidden. Keys are dropped so nothing stays held. State 5 falls back to
   * state 3 with screenCode 550 and matchSuspended set. A sound id of 0 or more is kept in restoredState
   * for later.
   */
  protected final void hideNotify()
  {
    clearKeys();
    updates = true;
    hudDirtyFlags = -1;
    if(gameState == 5)
    {
      gameState = 3;
      screenCode = 550;
      menuRow = 0;
      hudDirtyFlags = -1;
      matchSuspended = true;
    } else
    if(gameState == 3 && screenCode == 550)
      menuRow = 0;
    if(SpriteSheet.currentSoundId >= 0)
    {
      isRestored = true;
      restoredState = SpriteSheet.currentSoundId;
      soundResumeDelay = 1;
    }
  }

  /**
   * Resource layout: an unsigned-short count, then for each string its UTF text and a flag byte.
   * Flag 1 is followed by two ints stored at stringOffsets[2i] and [2i+1]; otherwise both stay 0.
   * Any exception stops loading, and entries not yet read stay null.
   */
  private static void loadStrings()
  {
    try
    {
      DataInputStream input = openResource("/0str.bin");
      texts = new String[input.readUnsignedShort()];
      stringOffsets = new int[texts.length << 1];
      for(int i = 0; i < texts.length; i++)
      {
        texts[i] = input.readUTF();
        if(input.readByte() != 1)
          continue;
        stringOffsets[i << 1] = input.readInt();
        stringOffsets[(i << 1) + 1] = input.readInt();
      }

      closeQuietly(input);
    }
    catch(Exception _ex) { }
  }

    /*
     * Runs a full-screen phone canvas game. It loads chunks from bundled binary resources and keeps a
     * byte-array save, settings, in a record store through persistSave. It draws an option menu and a
     * status screen that read and change that save. It also moves units across a field held in
     * parallel per-unit arrays, with clamping, box overlap tests and frame-by-frame animation. Team
     * blocks inside settings are copied into teamStats by copyStats(-1), edited by awardTrainingPoints or
     * fillTrainingPoints, and written back with a positive count. Unit positions are fixed-point with
     * 8 fractional bits, turned into screen pixels against the camera and shake offsets.
     */


    private static final int TEN_PIXELS = 2560;
    private static final int STEP_DIFFICULTY = 5;
    public static final int[] tierValues = {20, 30, 40};
    public static int phase;

    /**
     * Loads through the class of a plain Object, so the path is resolved as an absolute resource
     * name such as "/Team.bin".
     */
    public static DataInputStream openResource(String path) {
        return new DataInputStream((new Object()).getClass().getResourceAsStream(path));
    }

    /**
     * Any failure while reading the table or the chunk returns null instead of throwing, so
     * callers must check for null before indexing the result.
     */
    public static byte[] readChunk(DataInputStream stream, int index) {
        try {
            readChunkTable(stream, index);
            final byte[] data = new byte[recordLength];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // Reads the table of chunk end offsets and skips to the start of the requested chunk.
    private static void readChunkTable(DataInputStream stream, int index) throws Exception {
        recordLength = stream.readUnsignedShort();
        // The count read first is the number of table entries, and each entry is two bytes.
        chunkEndTable = new byte[recordLength * 2];
        stream.readFully(chunkEndTable);
        int offset = 0;
        if (index > 0) {
            offset = readUnsignedShort2(chunkEndTable, (index - 1) * 2);
        }
        // Chunk i spans from the end of chunk i-1 (or 0) to its own end: with ends {10, 25} and
        // index 1 the offset is 10 and the length is 15, and the stream then skips 10 bytes past
        // the table.
        recordLength = readUnsignedShort2(chunkEndTable, index * 2) - offset;
        stream.skip(offset);
    }

    private static int readUnsignedShort2(byte[] buffer, int pos) {
        // Big-endian unsigned read in 0..65535; masking both bytes stops sign extension.
        return (buffer[pos] & 255) << 8 | buffer[pos + 1] & 255;
    }

    private static int readShort(byte[] buffer, int pos) {
        // Signed big-endian read: the high byte is not masked, so bytes 0xFF,0x38 give -200.
        return buffer[pos++] << 8 | buffer[pos] & 255;
    }

    private static void writeShort(byte[] buffer, int pos, int val) {
        // Stores only the low 16 bits of val, high byte first, matching readUnsignedShort2 and
        // readShort.
        buffer[pos + 1] = (byte) (val & 255);
        buffer[pos] = (byte) (val >> 8 & 255);
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
        // Requests a collection after releasing the stream; close failures are ignored.
        System.gc();
    }

    /**
     * Rebuilds the default save: clears everything from byte 5 on, sets fixed values, and reads
     * the starting team values from chunk 0 of /Team.bin.
     */
    private static void loadDefaultSave() {
        for (int i = 5; i < settings.length; i++) {
            settings[i] = 0;
        }
        settings[24] = 1;
        settings[25] = 1;
        settings[9] = 0;
        settings[33] = 52;
        final byte[] data = readChunk(openResource("/Team.bin"), 0);
        int offset = 2;
        for (int p = 0; p < 2; p++) {
            // The pre-increment reads the shorts at offsets 4 and 6, and each cast to byte keeps
            // only the low 8 bits.
            settings[34 + p] = (byte) readShort(data, offset += 2);
        }
        offset = 6;
        // Each team first skips one word, and offset advances only for slots that are read. Teams
        // 0..2 take 5 values (team 0 from offsets 10..18) and team 3 takes 7 (offsets 46..58), all
        // into the 10-byte blocks at 37 + team*10.
        for (int team = 0; team < 4; team++) {
            if (team == 0) {
                // Writes the low byte of team 0's points value at block bytes 8..9, so team 0
                // starts with 10 points.
                settings[37 + team * 10 + 8 + 1] = 10;
            }
            offset += 2;
            for (int slot = 0; slot < 7; slot++) {
                if (team >= 3 || slot < 5) {
                    settings[37 + team * 10 + slot] = (byte) readShort(data, offset += 2);
                }
            }
        }
        charBuffer = new char[6];
        userTeamName = "";
        charBufferB = new char[6];
        statusText = "";
    }

    /**
     * Recomputes each team's points as old points + 10 (+5 more for team 0), capped at 99, then
     * capped again so points plus the four formation stats never exceed 400. That is just enough
     * for fillTrainingPoints to bring all four to 100. Only team 0 is handled when settings[9] is
     * 5 or more.
     */
    private static void awardTrainingPoints() {
        final int count = settings[9] < STEP_DIFFICULTY ? 4 : 1;
        for (int t = 0; t < count; t++) {
            int value = readUnsignedShort2(settings, 37 + (t + 1) * 10 - 2) + 10;
            if (t == 0) {
                value += 5;
            }
            if (value > 99) {
                value = 99;
            }
            copyStats(-1);
            // Example: four stats summing 320 give a limit of 80, so a raised value of 99 becomes
            // 80.
            int limit = 400 - teamStats[t][statIndexes[t][0]] - teamStats[t][statIndexes[t][1]] - teamStats[t][statIndexes[t][2]] - teamStats[t][statIndexes[t][3]];
            if (value > limit) {
                value = limit;
            }
            // teamStats was only loaded to compute the limit and is dropped before the next pass
            // reloads it.
            teamStats = null;
            writeShort(settings, 37 + (t + 1) * 10 - 2, value);
        }
    }

    // -1 copies the saved stats into teamStats; a positive count writes that many teams back.
    static void copyStats(int op) {
        int count = op;
        if (op == -1) {
            teamStats = new byte[4][10];
            count = 4;
        }
        for (int t = 0; t < count; t++) {
            for (int s = 0; s < 10; s++) {
                if (op == -1) {
                    teamStats[t][s] = settings[37 + t * 10 + s];
                } else {
                    settings[37 + t * 10 + s] = teamStats[t][s];
                }
            }
        }
    }

    /**
     * Spends the current team's points one by one on random formation stats that are still below
     * 100, and stores what is left. Callers must load teamStats with copyStats(-1) first and write
     * it back afterwards.
     */
    private static void fillTrainingPoints() {
        int points = readUnsignedShort2(teamStats[currentTeam], 8);
        // Ends when points run out or all four stats reach 100. Since a stat is only raised while
        // below 100, it never passes 100 and always fits in a byte.
        while (points > 0 && (teamStats[currentTeam][statIndexes[currentTeam][0]] < 100 || teamStats[currentTeam][statIndexes[currentTeam][1]] < 100 || teamStats[currentTeam][statIndexes[currentTeam][2]] < 100 || teamStats[currentTeam][statIndexes[currentTeam][3]] < 100)) {
            final int pick = randomRange(0, 4);
            if (teamStats[currentTeam][statIndexes[currentTeam][pick]] < 100) {
                teamStats[currentTeam][statIndexes[currentTeam][pick]] = (byte) (teamStats[currentTeam][statIndexes[currentTeam][pick]] + 1);
                points--;
                // trainingChanged is set whenever at least one point was spent.
                trainingChanged = true;
            }
        }
        writeShort(teamStats[currentTeam], 8, points);
    }

    /**
     * With update true, writes settings over the first record. Otherwise it reads that record into
     * settings and rebuilds the two names. Every exception is swallowed, so a failed load leaves
     * settings as they were.
     */
    private static void persistSave(boolean update) {
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            // A new store is seeded with the default save. The enumeration was made before
            // addRecord and is not kept updated, so on this first run neither branch below finds a
            // record and settings keep the defaults.
            if (!recordEnum.hasNextElement()) {
                loadDefaultSave();
                settings[0] = 0;
                settings[2] = 0;
                settings[3] = 0;
                settings[4] = 0;
                recordStore.addRecord(settings, 0, settings.length);
            }
            if (update) {
                if (recordEnum.hasNextElement()) {
                    final int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, settings, 0, settings.length);
                }
            } else {
                if (recordEnum.hasNextElement()) {
                    final int nextRecordId = recordEnum.nextRecordId();
                    recordStore.getRecord(nextRecordId, settings, 0);
                }
                // Each name is six bytes widened to chars and trimmed, so padding spaces do not
                // show.
                for (int c = 0; c < 6; c++) {
                    charBuffer[c] = (char) settings[10 + c];
                }
                userTeamName = new String(charBuffer).trim();
                for (int c = 0; c < 6; c++) {
                    charBufferB[c] = (char) settings[17 + c];
                }
                statusText = new String(charBufferB).trim();
            }
            recordEnum.destroy();
            recordEnum = null;
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the option menu from settings[9]: values 0..4 and 5..9 pick two modes, and teamIdx is
     * the position within the mode (7 gives 2). It shows the matching entries, flashes the unspent
     * points total, and on key input either opens another screen or sets up a match and moves to
     * gameState 4.
     */
    private static void drawOption() {
        drawTitleScreen(23);
        int teamIdx = 0;
        SpriteSheet.drawWrappedText(texts[90], 64, 26, 17);
        if (settings[9] < STEP_DIFFICULTY) {
            SpriteSheet.drawWrappedText(texts[79], 64, 42, 12304);
            teamIdx = settings[9] - 0;
        } else if (settings[9] < 10) {
            SpriteSheet.drawWrappedText(texts[80], 64, 42, 12304);
            teamIdx = settings[9] - STEP_DIFFICULTY;
        }
        // settings[25 + teamIdx] holds a 1-based value; randomizeTeam fills it and texts[104 +
        // value - 1] shows it.
        awayTeamIndex = settings[25 + teamIdx];
        if (settings[9] >= 0) {
            SpriteSheet.drawWrappedText(texts[85 + teamIdx], 10, 58, 12288);
        }
        if (settings[9] < STEP_DIFFICULTY) {
            SpriteSheet.drawWrappedText(userTeamName, 29, 73, 12304);
        } else {
            SpriteSheet.drawWrappedText(texts[124 + settings[32]], 29, 73, 12304);
        }
        SpriteSheet.drawWrappedText(texts[66], 64, 73, 12305);
        SpriteSheet.drawWrappedText(texts[104 + awayTeamIndex - 1], 99, 73, 12304);
        drawMenuItems(46, 15, 92, 13, 2);
        copyStats(-1);
        // Adds the points values of all four team blocks; teamStats is loaded only for this sum
        // and dropped right after.
        int total = readUnsignedShort2(teamStats[0], 8) + readUnsignedShort2(teamStats[1], 8) + readUnsignedShort2(teamStats[2], 8) + readUnsignedShort2(teamStats[3], 8);
        teamStats = null;
        // The total shows on 3 of every 6 ticks, and only when some points are left to spend.
        if (timeStamp % 6L < 3L && total > 0) {
            SpriteSheet.drawWrappedText(new StringBuffer().append(total).append(" ").append(texts[71]).toString(), 84, 105, 0);
        }
        SpriteSheet.drawSlotHints(19, 15);
        if (isKeyPressed(1048576)) {
            confirmTextId = 51;
            changeScreen(560);
            return;
        }
        if (isKeyPressed(2105360)) {
            matchType = 4;
            // With menuRow at 1 the key opens screen 509 with the team stats loaded and team 0
            // selected instead of starting a match.
            if (menuRow == 1) {
                changeScreen(509);
                copyStats(-1);
                currentTeam = 0;
                return;
            }
            pitchPalette = randomRange(0, 3);
            clockRunning = false;
            matchLimitIndex = teamOrder[teamIdx];
            // teamOrder maps the mode position to an index into matchLimits. Indexes up to 3 set
            // timeLeftMillis, and higher ones set goalsToWin.
            if (matchLimitIndex <= 3) {
                timeLeftMillis = matchLimits[matchLimitIndex];
            } else {
                goalsToWin = matchLimits[matchLimitIndex];
            }
            homeTeamIndex = settings[9] < STEP_DIFFICULTY ? 0 : settings[32] + 21;
            gameState = 4;
            menuRow = 0;
        }
    }

    /**
     * Refills settings[25..29] with strictly decreasing random values for the current mode, then
     * saves at once.
     */
    private static void randomizeTeam() {
        if (settings[9] == 0) {
            for (int i = 0; i <= 4; i++) {
                // Mode 0 gives i=0 a value in 17..20 and i=4 a value in 1..4, so the five ranges
                // never overlap.
                settings[25 + i] = (byte) ((4 - i) * 4 + randomRange(1, 5));
            }
        } else if (settings[9] == STEP_DIFFICULTY) {
            for (int i = 0; i <= 4; i++) {
                byte candidate;
                // Mode 5 gives values in {(4-i)*2+21, (4-i)*2+22}. It rerolls when the pick equals
                // settings[32]+21, the value drawOption uses for homeTeamIndex. Since only one of
                // the two options can match, the loop always ends.
                while ((candidate = (byte) ((4 - i) * 2 + randomRange(1, 3) + 20)) == settings[32] + 21) {
                }
                settings[25 + i] = candidate;
            }
        }
        persistSave(true);
    }

    /**
     * Shows a two-page message chosen by settings[9] (10, 5 or 0) and whether matchOutcome matched
     * homeWinCode. The first confirm key turns confirmState to 1. The second one rerolls the
     * team values and leaves for screen 510.
     */
    private static void drawStatusScreen() {
        if (settings[9] == 10) {
            if (matchOutcome == homeWinCode) {
                if (confirmState == 0) {
                    SpriteSheet.drawWrappedText(texts[73], 64, 54, 80);
                    SpriteSheet.drawWrappedText(texts[72], 64, 74, 80);
                } else {
                    SpriteSheet.drawWrappedText(new StringBuffer().append(texts[75]).append(" ").append(texts[77]).toString(), 64, 64, 80);
                }
            } else if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[74], 64, 64, 80);
            } else {
                SpriteSheet.drawWrappedText(new StringBuffer().append(texts[75]).append(" ").append(texts[77]).toString(), 64, 64, 80);
            }
        } else if (settings[9] == STEP_DIFFICULTY) {
            if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[73], 64, 54, 80);
                if (matchOutcome == homeWinCode) {
                    SpriteSheet.drawWrappedText(texts[72], 64, 74, 80);
                }
            } else {
                SpriteSheet.drawWrappedText(new StringBuffer().append(texts[82]).append(statusText).append(texts[83]).append(texts[124 + settings[32]]).append(texts[84]).toString(), 64, 66, 80);
            }
        } else if (settings[9] == 0) {
            if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[73], 64, 64, 80);
            } else {
                SpriteSheet.drawWrappedText(texts[81], 64, 64, 80);
            }
        }
        SpriteSheet.drawSlotHints(14, -1);
        if (isKeyPressed(2105360)) {
            if (confirmState == 1) {
                // Value 10 wraps back to mode 0, adds one to settings[24] and clears bytes 30 and
                // 31, all before randomizeTeam, so the reroll uses the mode 0 ranges.
                if (settings[9] == 10) {
                    settings[9] = 0;
                    settings[24]++;
                    settings[30] = 0;
                    settings[31] = 0;
                }
                randomizeTeam();
                gameState = 3;
                changeScreen(510);
                return;
            }
            confirmState = 1;
        }
    }

    /**
     * Exclusive or: true when exactly one of the two flags is set.
     */
    private static boolean differs(final boolean first, final boolean second) {
        if (!first && second || first & !second) {
            return true;
        }
        return false;
    }

    private static void initUnit(final int unit, final int spriteId, final int anim) {
        // Setting -1 first makes setUnitAnimation see a new animation and reset the frame
        // counters.
        Game.animIds[unit] = -1;
        Game.flagsA[unit] = true;
        Game.spriteIds[unit] = spriteId;
        setUnitAnimation(unit, anim, 0);
    }

    /**
     * Mode 0 handles the event at once for the unit's lane; any other value queues it with that
     * value.
     */
    private static void applyUnitEffect(int flag, int eventType, int delay) {
        switch (delay) {
            case 0:
                handleEvent(unitSlot[flag], eventType);
                break;
            default:
                queueEvent(unitSlot[flag], eventType, delay);
        }
    }

    private static void updateUnitBounds(final int unit) {
        // Cell records are 5 bytes each. The id is byte 0 plus the top two bits of byte 4 moved to
        // bits 8..9, giving 0..1023: byte 0 = 0x12 and byte 4 = 0x40 give 0x112.
        final int recordOffset = (sprites[spriteIds[unit]].cellBases[animIds[unit]] + animFrameIndex[unit]) * 5;
        final int cellId = (sprites[Game.spriteIds[unit]].cellTable[recordOffset] & 0xFF) | (sprites[Game.spriteIds[unit]].cellTable[recordOffset + 4] & 0xC0) << 2;
        sprites[Game.spriteIds[unit]].fillOffsets(playerBounds[unit], cellId, Game.unitFlip[unit]);
    }

    private static int getUnitScreenX(final int unit) {
        // Drops the 8 fractional bits, then applies camera and shake; posX 12800 with cameraX2 20
        // and no shake gives 30.
        return (Game.posX[unit] >> 8) - Game.cameraX2 + Game.shakeX;
    }

    private static int getUnitScreenY(final int unit) {
        return (Game.posY[unit] >> 8) - Game.cameraY3 + Game.shakeY;
    }

    private static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        // Each delta is reduced to whole pixels before squaring so the result stays in int range:
        // 2560 and 768 give 10*10 + 3*3 = 109.
        return (x1 - x2 >> 8) * (x1 - x2 >> 8) + (y1 - y2 >> 8) * (y1 - y2 >> 8);
    }

    /**
     * Tests the unit's box, or the supplied bounds, against the other unit's box. Boxes are
     * refreshed first unless boundsReady marks them as current.
     */
    private static boolean boundsOverlap(final int unit, final int[] bounds, final int other) {
        int[] own = bounds;
        if (bounds == null) {
            if (!boundsReady[unit]) {
                updateUnitBounds(unit);
            }
            own = playerBounds[unit];
        }
        if (!boundsReady[other]) {
            updateUnitBounds(other);
        }
        // Four separating tests on [left, top, right, bottom]. The comparisons are strict, so
        // boxes whose edges just touch count as overlapping.
        if (Game.posX[unit] + own[0] > Game.posX[other] + playerBounds[other][2]) {
            return false;
        }
        if (Game.posX[unit] + own[2] < Game.posX[other] + playerBounds[other][0]) {
            return false;
        }
        if (Game.posY[unit] + own[1] > Game.posY[other] + playerBounds[other][3]) {
            return false;
        }
        if (Game.posY[unit] + own[3] < Game.posY[other] + playerBounds[other][1]) {
            return false;
        }
        return true;
    }

    /**
     * Same separating test as boundsOverlap, but both units use the shared hitBox instead of their
     * own boxes.
     */
    private static boolean hitBoxOverlap(final int unit, final int other) {
        if (Game.posX[unit] + Game.hitBox[0] > Game.posX[other] + Game.hitBox[2]) {
            return false;
        }
        if (Game.posX[unit] + Game.hitBox[2] < Game.posX[other] + Game.hitBox[0]) {
            return false;
        }
        if (Game.posY[unit] + Game.hitBox[1] > Game.posY[other] + Game.hitBox[3]) {
            return false;
        }
        if (Game.posY[unit] + Game.hitBox[3] < Game.posY[other] + Game.hitBox[1]) {
            return false;
        }
        return true;
    }

    private static void clampUnitPosition(int unit) {
        final int[] clamped = clampToField(unit, posX[unit], posY[unit]);
        posX[unit] = clamped[0];
        posY[unit] = clamped[1];
    }

    private static void clampTargetPosition(final int unit) {
        final int[] clamped = clampToField(unit, Game.targetX[unit], Game.targetY[unit]);
        Game.targetX[unit] = clamped[0];
        Game.targetY[unit] = clamped[1];
    }

    // Keeps a fixed-point position inside the slanted field edges; the goal mouth widens the side limits.
    private static int[] clampToField(int unit, int x, int y) {
        // clampedFlag tells the caller whether either coordinate was moved.
        clampedFlag = false;
        final int[] clamped = {x, y};
        if (y < 8448) {
            clamped[1] = 8448;
            clampedFlag = true;
        } else if (y > 40448) {
            clamped[1] = 40448;
            clampedFlag = true;
        }
        // Units on the ground get 2560 (10 pixels) of extra room inside the band y 17664..25344.
        // Airborne units are held at the plain edge.
        final int airOffset = airborne[unit] ? 0 : TEN_PIXELS;
        if (x < 9216) {
            // The left limit slopes outward with y, from 9216 at the top to 768 at y 40448.
            // Example: grounded, x 5000, y 24448 gives an edge of 6656 - 4224 = 2432, so x stays.
            final int edge = (y >= 17664 && y <= 25344 ? 9216 - airOffset : 9216) - 8448 * (clamped[1] - 8448) / 32000;
            if (edge > x) {
                clamped[0] = edge;
                clampedFlag = true;
            }
        } else {
            final int edge;
            // The right limit mirrors the left one, from 104448 at the top to 112896 at the
            // bottom.
            if (x > 104448 && (edge = (y >= 17664 && y <= 25344 ? 104448 + airOffset : 104448) + 8448 * (clamped[1] - 8448) / 32000) < x) {
                clamped[0] = edge;
                clampedFlag = true;
            }
        }
        // airborne is cleared on every clamp, so the airborne rule applies only to the next clamp
        // after it is set.
        airborne[unit] = false;
        return clamped;
    }

    /**
     * Without a loaded sheet only the id is stored. Otherwise the facing is set, any queued
     * sequence is dropped, and the frame counters reset only when the animation really changes, so
     * asking again for the running one does not restart it.
     */
    private static void setUnitAnimation(final int unit, final int anim, final int dir) {
        if (sprites[spriteIds[unit]] == null) {
            animIds[unit] = anim;
            return;
        }
        unitFlip[unit] = dir;
        animSequences[unit] = null;
        if (anim != animIds[unit]) {
            animIds[unit] = anim;
            animFrameIndex[unit] = 0;
            hiddenFlags[unit] = 0;
            unitIdleTicks[unit] = 0;
            done[unit] = false;
        }
    }

    private static int randomRange(final int min, final int max) {
        if (min >= max) {
            return min;
        }
        // Returns a value in [min, max). Masking to 24 bits makes the value non-negative before
        // the modulo, so randomRange(1, 5) gives 1..4; an empty range returns min.
        return min + (random.nextInt() & 0xFFFFFF) % (max - min);
    }

    private static void drawUnit(final int unit, final Graphics graphics, final boolean advance) {
        if (sprites[spriteIds[unit]] == null) {
            return;
        }
        // A queued sequence moves to its next entry only after the current animation has finished,
        // and only up to entry 2. An entry of -1 keeps the current animation.
        if (animSequences[unit] != null && done[unit] && animStep2[unit] < 2) {
            ++animStep2[unit];
            if (animSequences[unit][animStep2[unit]] != -1) {
                animIds[unit] = animSequences[unit][animStep2[unit]];
                animFrameIndex[unit] = 0;
                hiddenFlags[unit] = 0;
                unitIdleTicks[unit] = 0;
                done[unit] = false;
            }
        }
        // Facing 1 mirrors the sprite, so the frame's x offset is applied in the other direction.
        final int flip = unitFlip[unit] == 1 ? -1 : 1;
        sprites[spriteIds[unit]].drawFrame(graphics, animIds[unit], animFrameIndex[unit], getUnitScreenX(unit) - flip * sprites[spriteIds[unit]].getOffsetX(animIds[unit], animFrameIndex[unit]), getUnitScreenY(unit) - sprites[spriteIds[unit]].getOffsetY(animIds[unit], animFrameIndex[unit]), unitFlip[unit], 0, 0, unitPalette[unit]);
        // Stepping after drawing means a done flag set here is first seen by the next drawUnit
        // call.
        if (advance) {
            advanceAnimFrame(unit);
        }
    }

    /**
     * hiddenFlags counts ticks within the current frame and animFrameIndex is the frame index. A
     * negative tick count freezes the animation.
     */
    private static void advanceAnimFrame(int unit) {
        if (Game.hiddenFlags[unit] < 0) {
            return;
        }
        final int[] unitIdleTicks = Game.unitIdleTicks;
        final int n = unit;
        ++unitIdleTicks[n];
        Game.done[unit] = false;
        int frames;
        // A frame with duration 0 is held for good; only unitIdleTicks keeps counting.
        if ((frames = sprites[spriteIds[unit]].getFrameAttribute(animIds[unit], animFrameIndex[unit])) == 0) {
            return;
        }
        final int[] hiddenFlags = Game.hiddenFlags;
        final int n2 = unit;
        ++hiddenFlags[n2];
        // With duration 3 the frame stays for 3 ticks, then the counter resets and the next frame
        // starts.
        if (frames > Game.hiddenFlags[unit]) {
            return;
        }
        Game.hiddenFlags[unit] = 0;
        final int[] animFrameIndex = Game.animFrameIndex;
        final int n3 = unit;
        ++animFrameIndex[n3];
        // Past the last frame it wraps to 0 and sets done for this one tick; done is cleared again
        // on the next call.
        if (Game.animFrameIndex[unit] >= sprites[spriteIds[unit]].getCellIndex(animIds[unit])) {
            Game.animFrameIndex[unit] = 0;
            Game.done[unit] = true;
        }
    }

    // Approximates the distance between two points without a square root.
    private static int estimateDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            }
            // Uses max + 110*min²/(256*max), about max + 0.43*min²/max: dx 30, dy 40 gives 40 + 9
            // = 49 where the true value is 50.
            return dy + (dx * dx * 110 / dy >> 8);
        }
        if (dx == 0) {
            return 0;
        }
        return dx + (dy * dy * 110 / dx >> 8);
    }

    /**
     * Moves the unit one step of about speed toward the target and returns true on arrival. The
     * step is left in deltaX and deltaY, and a negative speed leaves the unit where it is.
     */
    private static boolean moveTowards(int unit, int targetXPos, int targetYPos, int speed) {
        if (speed < 0) {
            return false;
        }
        final int dy = targetYPos - Game.posY[unit];
        final int dx = targetXPos - Game.posX[unit];
        final int dist;
        // Already at the target: returns true without touching the step deltas.
        if ((dist = estimateDistance(Game.posX[unit], Game.posY[unit], targetXPos, targetYPos)) == 0) {
            return true;
        }
        // When the target is within one step, the unit snaps exactly onto it.
        if (dist <= speed) {
            Game.deltaX[unit] = dx;
            Game.deltaY[unit] = dy;
            Game.posX[unit] += Game.deltaX[unit];
            Game.posY[unit] += Game.deltaY[unit];
            return true;
        }
        // Scales the offset so the step is about speed long: dx 3000, dy 4000, speed 500 give dist
        // 4966 and a step of (302, 402).
        Game.deltaX[unit] = dx * speed / dist;
        Game.deltaY[unit] = dy * speed / dist;
        Game.posX[unit] += Game.deltaX[unit];
        Game.posY[unit] += Game.deltaY[unit];
        return false;
    }

    /**
     * Scans three candidates, i 0..2 when first is set and 4..6 otherwise, each matched with unit
     * i+6. Unless second is set, it skips those whose carFlags entry is 2 or 131072. It returns
     * the nearest i or its squared pixel distance; with no candidate that is 0 or
     * Integer.MAX_VALUE.
     */
    private static int findNearestTarget(final int unit, final boolean first, final boolean second, final boolean returnIndex) {
        int best = Integer.MAX_VALUE;
        int bestIdx = 0;
        int nearest = 0;
        final int from = first ? 0 : 4;
        final int to = first ? 3 : 7;
        for (int i = from; i < to; ++i) {
            if (second || Game.carFlags[indexA[i]] != 2 && Game.carFlags[indexA[i]] != 131072) {
                final int d = distanceSquared(Game.posX[unit], Game.posY[unit], Game.posX[i + 6], Game.posY[i + 6]);
                if (best > d) {
                    best = d;
                    nearest = i;
                }
            }
        }
        if (returnIndex) {
            return nearest;
        }
        return best;
    }

    private static void raiseBallLift() {
        // Adds 2560 (10 pixels) to ballLift and restarts ballGravity at 512.
        Game.ballLift += TEN_PIXELS;
        Game.ballGravity = 512;
    }

    private static void quarterSpeed(final int unit) {
        // Cuts the speed to a quarter (1000 becomes 250) and sets brakeRate to 32.
        Game.carSpeed[unit] >>= 2;
        Game.brakeRate = 32;
    }

    private static void bounceBallLift() {
        // A negative lift becomes half its size and positive (-2560 becomes 1280); anything else
        // becomes 0.
        Game.ballLift = ((Game.ballLift < 0) ? (-Game.ballLift >> 1) : 0);
    }

    private static void reduceSpeed(final int unit) {
        // Removes a quarter of the speed: 1000 becomes 750.
        Game.carSpeed[unit] -= Game.carSpeed[unit] >> 2;
    }

    /*
     * Moves and animates unit 0, the entry at index 0 of the shared per-unit arrays, toward a target
     * each frame while tracking a height value in ballHeight. That height rises and falls through
     * ballLift and ballGravity. Bit flags in aiMode[0] choose which movement branch runs. Crossing a
     * slanted side boundary, reaching a target inside a y band, or hitting another unit increments one
     * of the two goalCounts counters, cues effects and plays sounds. pickTarget, chooseRandomTarget,
     * setTargetPosition and reflectBallTarget set a target, and setAttackLevel plus loadLevelParams load speed,
     * brake and height settings before updateBall advances the move. Other units are
     * reached through indexA, and dispatchUnitUpdate and runUnitState route their per-frame work.
     */

    public static final int[] durationSteps = {20, 30, 40};
    public static final int[] thresholdSteps = {30, 60, 100};
    public static final int[] countSteps = {3, 2, 1};
    public static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    static long startTime;
    static long lastTime;
    static boolean stateChanged;
    static int nextState;
    static int prevState;
    public static int selection;
    static boolean soundOn;
    static int subState;
    static int tickCount;
    static int homeTeam;
    static int awayTeam;
    static int matchTime;
    static int halfIndex;
    static int periodTimer;
    public static boolean gameOver;
    public static boolean replayActive;
    public static int replayIndex;
    public static int replayLength;
    public static boolean vibrationOn;
    public static int turnCount;
    public static int kickoffSide;
    static int cameraTargetX;
    public static int cameraTargetY;
    protected static byte[] saveData;
    public static char[] textBuffer;
    /**
     * Ramp value in moveBall: while it is at least 1792 below carSpeed[0], it grows by 1792 and is
     * used as the step speed.
     */
    static int pendingSpeed;

    /**
     * Updates the car position using specific logic based on car position and direction.
     */
    private static void updateBall() {
        // mode is only a countdown inside the pitting state, so it is reset whenever that bit is
        // clear; the pitting branch then starts fresh from 0.
        if (!isBallLoose())
            mode = 0;
        // The boundary check runs only when unit 0 is neither crashed nor spinning, bit 256 is
        // clear, and posY lies strictly between 17664 and 25344. Worked example at posY 17664 on
        // the low side: 8448*9216/32000 = 2433, so the limit is 6783 and the check fires when posX
        // + 2048 < 6783, that is posX < 4735.
        boolean highRisk = false;
        if(!(isGoalScored() || isShotInFlight()) && !hasStateBits(256)
            && posY[0] > (17664) && posY[0] < (25344)) {
            // past the slanted side boundary on either end
            if (posX[0] < 9216)
                highRisk = (9216 - 8448 * (posY[0] - 8448) / 32000) > posX[0] + 2048;
            else if (posX[0] > 104448)
                highRisk = ((104448 + 8448 * (posY[0] - 8448) / 32000) + 2048 < posX[0]);
            // The crossing is cancelled while unit 0 is carried by slot 3 or 7, or while its
            // height is above 12800.
            if (((isBallHeld() && (activeIndex == 3 || activeIndex == 7)) || (ballHeight > 12800)))
                    highRisk = false;
            if (highRisk) {
                // Points go to the counter on the opposite half: a crossing with posX below 56320
                // increments goalCounts[1].
                goalCounts[posX[0] < 56320 ? 1 : 0]++;
                applyHitEffects(2, posX[0] >= 56320);
                hudDirtyFlags |= 1;
                applyUnitEffect(0, 32, 10 << 3);
                applyUnitEffect(0, 128, 1);
                setUnitAnimation(0, 0, unitFlip[0]);
                // addStateBits(0) wipes every flag, so it must come before bit 32 is set. This
                // leaves unit 0 in the crashed state alone.
                addStateBits(0);
                addStateBits(32);
                // Pushes the new target outward from the crossed side: -800<<3 = -6400 on the low
                // side and 160<<5 = 5120 on the high side. Speed drops to 1024, and the height
                // state is cleared.
                targetX[0] = posX[0] + (posX[0] < 56320 ? -800 << 3 : 160 << 5);
                targetY[0] = posY[0];
                carSpeed[0] = 128 << 3;
                brakeRate = 128 >> 0;
                ballHeight = ballGravity = 0;
                stunTimer = -2;
                // && binds tighter than ||, so the sound plays during the first four frames, or
                // when neither counter equals goalsToWin.
                if (matchLimitIndex < 4 || (goalCounts[0] != goalsToWin) && goalCounts[1] != goalsToWin) {
                    if (posX[0] < 56320) {
                        SpriteSheet.playSound(3);
                    } else {
                        SpriteSheet.playSound(4);
                    }
                }
            }
        }

        if (isBallHeld()) {
            // While disabled, unit 0 rides along with the carrier slot and copies its position
            // plus the carrier's stored offset. stage -1 stops the braking branch from re-aiming
            // later.
            loadCarryOffsets(indexA[activeIndex], animFrameIndex[indexA[activeIndex]]);
            posX[0] = posX[indexA[activeIndex]] + carOffsets[indexA[activeIndex]][0];
            posY[0] = posY[indexA[activeIndex]] + carOffsets[indexA[activeIndex]][1];
            stage = -1;
        } else if (isPassInFlight()) {
            // stage 0 aims 4608 ahead of the receiver in its attacking direction. Any other
            // non-negative stage aims straight at it.
            if (stage >= 0 && attackIndex != -1) {
                targetX[0] = posX[indexA[attackIndex]] + (stage == 0
                    ? (attacksRight[indexA[attackIndex]]
                        ? 4608
                        : -4608) : 0);
                targetY[0] = posY[indexA[attackIndex]];
            }
            // The pre-move position is kept so the per-frame motion can be stored in deltaX2 and
            // deltaY2, which the bounce logic later reflects.
            int backupPosX = posX[0];
            int backupPosY = posY[0];
            if (moveBall()) {
                // On arrival with no receiver set, the active slot becomes the receiver. Hard mode
                // also toggles isFlipped each time this hand-over happens.
                if (attackIndex == -1 && activeIndex != -1) {
                    applyUnitEffect(0, 16777216, 0x1);
                    attackIndex = activeIndex;
                    activeIndex = -1;
                    if (specialPlay) {
                        isFlipped = !isFlipped;
                    }
                }
                // Outside hard mode, once exactly one of attackIndex and activeIndex is set, all
                // flags are cleared and only bit 8 (pitting) is set.
                if (!specialPlay && ((attackIndex == -1 && activeIndex != -1)
                    || (attackIndex != -1 && activeIndex == -1))) {
                    addStateBits(0);
                    addStateBits(8);
                }
            } else {
                deltaX2 = posX[0] - backupPosX;
                deltaY2 = posY[0] - backupPosY;
            }
            if ((attackIndex == -1 && activeIndex != -1)
                    || (attackIndex != -1 && activeIndex == -1)) {
                // Clamping is applied only while exactly one of the two slot indices is set.
                clampUnitPosition(0);
            }
        } else if (isShotInFlight()) {
            int backupPosX = posX[0];
            int backupPosY = posY[0];
            boolean stopAnim = moveBall();
            int flipang = 0x0;
            if(stopAnim) {
                // flipang 1 selects the scoring branch below. It needs the target inside the 17664
                // to 25344 band and a height of at most 12800 on arrival.
                if(targetY[0] > 17664 && targetY[0] < 25344 && ballHeight <= 12800) {
                    flipang = 0x1;
                }
                // With skillAction 65536 and a known lastCarIndex, arrival does not end the move.
                // The first time (stage -1) it applies effect bit 0x1 << 4 + 23, which evaluates
                // as 1 << 27 because + binds tighter than <<.
                if(skillAction == 65536 && lastCarIndex != -1) {
                    stopAnim = false;
                    flipang = 0x0;
                    if(stage == -1) {
                        applyUnitEffect(0, 0x1 << 4 + 23, 0x1);
                        stage = 0;
                    }
                } else if(specialPlay && !sequencePassed) {
                    flipang = 0x0;
                    if(extraIndex != -1) {
                        applyUnitEffect(0, 0x1 << 4 + 24, 0x1);
                    }
                }
            }
            boolean fallDown = false;
            boolean deflected = false;
            // Bit 256 forces a fall, with no score and no stop.
            if(hasStateBits(256)) {
                flipang = 0x0;
                stopAnim = false;
                fallDown = true;
            } else if((aiMode[0] & 64) != 0
                    && ((ballHeight <= 12800 && !specialPlay)
                        || (specialPlay && (sequenceReward > 0)))) {
                int ordBackUpPosX = posX[0];
                int ordBackUpPosY = posY[0];
                // Rewinds to the pre-move position and retries the move in quarters; >> 2 rounds
                // toward negative infinity. Moving x from 1000 to 1400 gives a step of 100, so
                // collisions are tested at 1000, 1100, 1200 and 1300, not at the end point.
                int gapPerStepX = (posX[0] - backupPosX) >> 2;
                int gapPerStepY = (posY[0] - backupPosY) >> 2;
                posX[0] = backupPosX;
                posY[0] = backupPosY;
                // step along the path in quarters looking for a collision
                int count = 0;
                while(count < 4) {
                    if(!boundsOverlap(0, null, indexA[nearestIndex])) {
                        posX[0] = posX[0] + gapPerStepX;
                        posY[0] = posY[0] + gapPerStepY;
                        count++;
                        continue;
                    }
                    flipang = 0x0;
                    setUnitAnimation(0, 0, unitFlip[0]);
                    // Worked threshold: with carSpeed 6400, (6400 - 4096) >> 8 = 9 and 9 * 10 =
                    // 90. A carDamage above 90 makes unit 0 fall and gives the hit unit
                    // effect 64; otherwise unit 0 is deflected. sequenceReward 2 always makes it
                    // fall.
                    if((!specialPlay
                            && (carDamage[indexA[nearestIndex]]
                                    > (((carSpeed[0] - 0x1000) >> 8) * 0xa)))
                            || (sequenceReward == 2)) {
                        deflected = false;
                        stopAnim = false;
                        fallDown = true;
                        applyUnitEffect(indexA[nearestIndex], 64, 1);
                    } else {
                        deflected = true;
                        stopAnim = true;
                    }
                    // The hit unit loses a fifth of its accuracy with integer division: accuracy 57
                    // gives -1140/100 = -11.
                    adjustAccuracy(indexA[nearestIndex],
                            -20 * accuracy[indexA[nearestIndex]]
                        / 100);
                    if (specialPlay) {
                        addScore(12, 0, isHomeSide[indexA[nearestIndex]]);
                        applyHitEffects(4, isHomeSide[indexA[nearestIndex]]);
                    }
                    break;
                }
                // With no collision found, the full move is restored from the saved end position.
                if(!fallDown && !deflected) {
                    posX[0] = ordBackUpPosX;
                    posY[0] = ordBackUpPosY;
                }
            }
            // Clamping runs only when no other outcome was chosen. A set clampedFlag after it
            // turns the move into a bounce.
            if((flipang != 0x1) && !stopAnim && !fallDown && !deflected) {
                clampUnitPosition(0);
                if(clampedFlag) {
                    stopAnim = true;
                }
            }
            if(flipang == 0x1) {
                // Points are counted only while fireTimer is -1, on the counter picked by the
                // active slot's isHomeSide. The target shift and rerun below happen either way.
                if(fireTimer == -1) {
                    goalCounts[isHomeSide[indexA[activeIndex]] ? 0 : 1]++;
                    applyHitEffects(2, isHomeSide[indexA[activeIndex]]);
                    hudDirtyFlags |= 1;
                    applyUnitEffect(0, 1 << 5, 0x50);
                    applyUnitEffect(0, 1 << 7, 0x1);
                }
                setUnitAnimation(0, 0, unitFlip[0]);
                addStateBits(0);
                addStateBits(32);
                // Moves the target past the hit point: +2560 when above 56320, -3840 otherwise. y
                // continues by the last deltaY2 and is clamped into 17664 to 25344.
                targetX[0] = targetX[0] + (targetX[0] > 56320
                    ? 10 << 8 : -15 << 8);
                targetY[0] = targetY[0] + deltaY2;
                if(targetY[0] > 25344) {
                    targetY[0] = 25344;
                } else if(targetY[0] < 17664) {
                    targetY[0] = 17664;
                }
                // Rewinds and reruns moveBall toward the new target. That call also runs
                // updateBallHeight and the brake a second time this frame. stunTimer -1 makes the
                // crashed branch play the side sound on its next arrival.
                posX[0] = backupPosX;
                posY[0] = backupPosY;
                moveBall();
                stunTimer = -1;
            } else if(stopAnim) {
                if(ballGravity > 0) {
                    raiseBallLift();
                }
                if(extraIndex != -1) {
                    // With an extra slot set, the bounce just halves speed. Otherwise it costs
                    // accuracy and may rotate the motion vector.
                    carSpeed[0] >>= 1;
                    brakeRate = 128 >> 0;
                } else {
                    quarterSpeed(0);
                    // turn the direction when moving towards the unit
                    if(((!(attacksRight[indexA[nearestIndex]])) && (deltaX2 <= 0))
                        || ((attacksRight[indexA[nearestIndex]])
                            && (deltaX2 >= 0))) {
                        int oldDeltaX = deltaX2;
                        deltaX2 = (attacksRight[indexA[nearestIndex]]) ? deltaY2 : -deltaY2;
                        deltaY2 = oldDeltaX;
                    }
                }
                // The bounce target reflects x and continues y, ten frames out: deltas (300, -50)
                // give a target 3000 to the left and 500 up. mode -2 later waits for ballLift to
                // drop to 0 or below.
                targetX[0] = posX[0] - (deltaX2 * 10);
                targetY[0] = posY[0] + (deltaY2 * 10);
                applyUnitEffect(0, 1 << 15, 0x1);
                mode = -2;
                if ((!deflected) && (extraIndex == -1)) {
                    SpriteSheet.playSound(5);
                }
            } else {
                deltaX2 = posX[0] - backupPosX;
                deltaY2 = posY[0] - backupPosY;
                // A slow mover stops on its own, at speed 1024 or less, unless it has fallen.
                if((carSpeed[0] <= 1024) && !fallDown) {
                    applyUnitEffect(0, 1 << 15, 0x1);
                    applyUnitEffect(0, 1 << 17, 0x1);
                }
            }
        } else if (isGoalScored()) {
            if(moveBall()) {
                // stunTimer -1 is only set by the scoring branch, so the sound and the bounce
                // values (ballLift -1536, ballGravity 32) are applied once per score.
                if (stunTimer == -1) {
                    if ((matchLimitIndex < 4) || ((goalCounts[0] != goalsToWin) && (goalCounts[1] != goalsToWin))) {
                        if (posX[0] < 56320) {
                            SpriteSheet.playSound(3);
                        } else {
                            SpriteSheet.playSound(4);
                        }
                    }
                    stunTimer = -2;
                    ballLift = -1536;
                    ballGravity = 32;
                }
            }
            if (stunTimer >= 0) {
                // Post-increment: the target is reset to x 56320 on the update where the timer
                // reads 5, that is the sixth counted update from 0.
                if (stunTimer++ == 5) {
                    targetX[0] = (56320);
                    if (ballGravity > 0) {
                        raiseBallLift();
                    }
                    quarterSpeed(0);
                }
            } else if (ballHeight >= 7680) {
                ballHeight = 7680;
                ballLift = -ballLift;
            }
        } else if (isBallLoose()) {
            moveBall();
            clampUnitPosition(0);
            // Each wait ends by setting mode to 5 and applying bit 17: -1 waits for speed ≤ 1024,
            // -2 for ballLift ≤ 0, and 0 fires at once. Positive values count 5,4,3,2,1,0, so
            // the effect repeats every sixth update.
            if((mode == -1) && (carSpeed[0] <= 1024)) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if((mode == -2) && (ballLift <= 0)) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if(mode == 0) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if(mode > 0){
                mode--;
            }
        }

        if (isShotInFlight()) {
            // While spinning, the animation is reset only after a non-zero animation finishes. In
            // every other state it is reset each update.
            if((animIds[0] != 0) && (done[0])) {
                setUnitAnimation(0, 0, unitFlip[0]);
            }
        } else {
            setUnitAnimation(0, 0, unitFlip[0]);
        }
    }

    private static void initBallSprite(final int setIdx, final int frameNo) {
        initUnit(0, setIdx, frameNo);
        // Slot 12 lies outside the 0 to 6 range scanned by findNearestMate, so a search from unit 0
        // skips no slot.
        unitSlot[0] = 12;
    }

    private static void drawBall(Graphics g, boolean doAnim) {
        if (isBallHeld()) {
            return;
        }
        // Frame 2 is drawn at the ground position and the animated frame at the height-lifted y
        // from getBallScreenY, with unitFlip and unitPalette. The frame advances only when doAnim is
        // set.
        sprites[spriteIds[0]].drawFrame(g, 2, 0, getUnitScreenX(0), getUnitScreenY(0), 0, 0, 0, 0);
        sprites[spriteIds[0]].drawFrame(g, animIds[0], animFrameIndex[0], getUnitScreenX(0),
                getBallScreenY(), unitFlip[0], 0, 0, unitPalette[0]);
        if (doAnim) {
            advanceAnimFrame(0);
        }
    }

    /**
     * Screen Y of unit 0, lifted by its height.
     */
    private static int getBallScreenY() {
        // - binds tighter than >>, so this is (posY - ballHeight) >> 8: posY 20480 and height 2560
        // give 17920 >> 8 = 70, minus cameraY3.
        return (posY[0] - ballHeight >> 8) - cameraY3;
    }

    /**
     * Picks the target of a pass or shot and sets up its flight parameters.
     */
    private static void pickTarget(final int buttonNumber, int attackLevel, int moveType) {
        int limitLow = 0, limitHigh = 0, distance = 0;
        attackIndex = buttonNumber;
        // With no receiver and skillAction 0x20000, y is drawn between 67<<8 and 101<<8, and x lies
        // on the same slanted end line the boundary check uses.
        if (attackIndex == -1) {
            if (skillAction == 0x20000) {
                targetY[0] = randomRange(67, 101) << 8;
                if (attacksRight[indexA[activeIndex]]) {
                    targetX[0] = 104448 + ((8448 * (targetY[0] - 8448)) / 32000);
                } else {
                    targetX[0] = 9216 - ((8448 * (targetY[0] - 8448)) / 32000);
                }
            } else {
                // Otherwise the target is the nearer-extreme edge (40448 or 8448), moved ahead by
                // 1.5 times the edge distance: posY 30000 gives 10448, then 15672.
                targetY[0] = posY[0] >= 23040 ? 40448 : 8448;
                distance = posY[0] >= 23040 ? 40448 - posY[0] : posY[0] - 8448;
                distance += (distance >> 1);
                targetX[0] = posX[indexA[activeIndex]] + (attacksRight[indexA[activeIndex]] ? distance : -distance);
                clampTargetPosition(0);
            }
            distance = estimateDistance(posX[0], posY[0], targetX[0], targetY[0]);
        } else {
            if (kickType == 0) {
                // Default pass: 8192 ahead, 5 to 14 steps. Receiver state 17 gives 16384 and 8 to
                // 14, mask 2048 gives 16384 and 8 to 20, and mask 4096 gives 16384 and 15 to 20.
                distance = 8192;
                limitLow = 5;
                limitHigh = 14;
                if (aiMode[indexA[buttonNumber]] == 17) {
                    distance = 16384;
                    limitLow = 8;
                    limitHigh = 14;
                } else if (skillAction == 2048) {
                    distance = 16384;
                    limitLow = 8;
                    limitHigh = 20;
                } else if (skillAction == 4096) {
                    distance = 16384;
                    limitLow = 15;
                    limitHigh = 20;
                }
                targetX[0] = posX[indexA[buttonNumber]] + (attacksRight[indexA[buttonNumber]] ? distance : -distance);
                targetY[0] = posY[indexA[buttonNumber]];
                if (skillAction == 4096) {
                    // Mask 4096 re-aims at the blockTarget slot's position but keeps the
                    // receiver's attacking direction.
                    int blkCarIndex = blockTarget[indexA[buttonNumber]];
                    targetX[0] = posX[indexA[blkCarIndex]] + (attacksRight[indexA[buttonNumber]] ? distance : -distance);
                    targetY[0] = posY[indexA[blkCarIndex]];
                }
                clampTargetPosition(0);
            } else {
                targetX[0] = posX[indexA[buttonNumber]];
                targetY[0] = posY[indexA[buttonNumber]];
            }
            distance = estimateDistance(posX[0], posY[0], targetX[0], targetY[0]);
        }
        // The level is chosen from distance only when the caller passes 0: above 33280 gives 2,
        // above 23040 gives 1. The masks below override any level.
        if (attackLevel == 0) {
            if (distance > 33280) {
                attackLevel = 2;
            } else if (distance > 23040) {
                attackLevel = 1;
            }
        }

        if (skillAction == 2048 || skillAction == 4096) {
            attackLevel = 12;
        } else if (skillAction == 16) {
            attackLevel = 13;
        } else if (skillAction == 131072) {
            attackLevel = 14;
        }

        // Order matters: setAttackLevel stores the level and the starting height (moveType), and
        // loadLevelParams then reads the tables at that level.
        setAttackLevel(attackLevel, moveType);
        loadLevelParams();
        // Starting level 0 above ground gets ballGravity 128 in place of the table value.
        if(ballHeight > 0) {
            if(attackLevel == 0) {
                ballGravity = 128;
            }
        }
        if ((attackLevel == 1) || (attackLevel == 2)) {
            ballLift += randomRange(0, 256);
        }
        // keep the flight time within the allowed number of steps
        if ((buttonNumber != -1) && (kickType == 0)) {
            // Worked case: distance 16384 at speed 4096 is 4 steps, below 8, so speed becomes
            // 16384/7 = 2340, which gives 7 steps. The limits are at least 5, so the divisor is
            // never zero.
            int steps = distance / carSpeed[0];
            if (steps < limitLow) {
                carSpeed[0] = distance / (limitLow - 1);
            } else if (steps > limitHigh) {
                carSpeed[0] = distance / (limitHigh - 1);
            }
        }
        stage = -1;
        if (attackIndex != -1) {
            // The receiver's actionTimer is set to the flight's step count.
            actionTimer[indexA[attackIndex]] = distance / carSpeed[0];
            // simulate the flight to find the height on arrival
            int step = 0;
            int savedBallHeight = ballHeight;
            int savedBallLift = ballLift;
            int savedBallGravity = ballGravity;
            // updateBallHeight(false) is used so the dry run never calls reduceSpeed.
            while (step++ < actionTimer[indexA[attackIndex]]) {
                updateBallHeight(false);
            }
            // Arrival height sets the receiver's receiveHeight: 7168 or more gives 2, 4096 or more
            // gives 1, else 0. The three height fields are then restored, so the real flight
            // starts unchanged.
            if (ballHeight >= 7168) {
                receiveHeight[indexA[attackIndex]] = 2;
            } else if (ballHeight >= 4096) {
                receiveHeight[indexA[attackIndex]] = 1;
            } else {
                receiveHeight[indexA[attackIndex]] = 0;
            }
            ballHeight = savedBallHeight;
            ballLift = savedBallLift;
            ballGravity = savedBallGravity;
        }
    }

    private static void setTargetPosition(final int targetX, final int targetY) {
        // The parameters shadow the fields, hence the Game. qualifier. Level 11 starts at height
        // 0.
        Game.targetX[0] = targetX;
        Game.targetY[0] = targetY;
        setAttackLevel(11, 0);
        loadLevelParams();
    }

    private static void reflectBallTarget() {
        // Same reflection as the bounce branch: x mirrored, y continued.
        targetX[0] = posX[0] - (deltaX2 * 10);
        targetY[0] = posY[0] + (deltaY2 * 10);
        // In flight, a spinning unit calls raiseBallLift. Any other state gets ballGravity 512
        // and ballLift 0, which brings the height down quickly.
        if (ballGravity > 0) {
            if (isShotInFlight()) {
                raiseBallLift();
            } else {
                ballGravity = 512;
                ballLift = 0;
            }
        }
        quarterSpeed(0);
    }

    private static void chooseRandomTarget() {
        boolean rightSide = attacksRight[indexA[activeIndex]];
        // Durability / 10, shifted by 8: durability 45 gives 4, so 1024 is added to speed.
        int speedInc = getDurabilityLevel(indexA[activeIndex]) << 8;
        boolean goingRight = isHomeSide[indexA[activeIndex]];
        if (specialPlay) {
            if (sequencePassed) {
                // In hard mode the target y comes from slot 7 or 3 after help is shown. Before
                // that, and only without an extra slot, it is a coin flip between 17152 and 25856.
                targetY[0] = posY[indexA[goingRight ? 7 : 3]];
            } else {
                if (extraIndex == -1) {
                    targetY[0] = randomRange(0, 100) < 50 ? 17152 : 25856;
                }
            }
        } else {
            int min = 67;
            int max = 101;
            // Near a top corner at the attacking end, the range narrows to 91..101. Near a bottom
            // corner it narrows to 67..77.
            if (((rightSide && (posY[0] < 17664) && (posX[0] > 96768)) || ((!rightSide) && (posY[0] < 17664) && (posX[0] < 16896)))) {
                min = 91;
            } else if (((rightSide && (posY[0] > 25344) && (posX[0] > 97280)) || ((!rightSide) && (posY[0] > 25344) && (posX[0] < 16128)))) {
                max = 77;
            } else {
                // With a chance equal to durability percent, y is steered away from the slot 3 or
                // 7 unit: toward 86..101 when that unit's y is below 23040, else toward 67..82.
                if (randomRange(0, 100) < (carDurability[indexA[activeIndex]] + 0)) {
                    if (posY[indexA[goingRight ? 7 : 3]] < 23040) {
                        min = 86;
                    } else {
                        max = 82;
                    }
                }
            }
            targetY[0] = randomRange(min, max) << 8;
        }

        if (rightSide) {
            // 96 * 2 << 2 evaluates as 768, so x sits 768 inside the slanted line. For y 25856:
            // 8448*17408/32000 = 4595, so x = 104448 + 4595 - 768 = 108275.
            targetX[0] = 104448 + 8448 * (targetY[0] - 8448) / 32000 - (96 * 2 << 2);
        } else {
            targetX[0] = 9216 - ((8448 * (targetY[0] - 8448)) / 32000) - (-96 * 2 << 2);
        }
        // Level 5 becomes 6 thirty percent of the time, keeping the current height as the starting
        // height.
        if ((attackLevel == 5) && (randomRange(0, 100) < 30)) {
            setAttackLevel(6, ballHeight);
        }
        loadLevelParams();

        if (specialPlay) {
            if (skillAction == 65536 && lastCarIndex != -1) {
                targetX[0] = posX[indexA[lastCarIndex]];
                targetY[0] = posY[indexA[lastCarIndex]];
            } else if ((extraIndex != -1)) {
                targetX[0] = posX[indexA[extraIndex]];
                targetY[0] = posY[indexA[extraIndex]];
            }
        }
        // Adds durability speed plus jitter up to ±512, capped at 6400. pendingSpeed 2304 makes
        // moveBall ramp: 4096, then 5888, then the full speed.
        carSpeed[0] += speedInc + randomRange(-512, 512);
        if (carSpeed[0] > 6400) {
            carSpeed[0] = 6400;
        }
        pendingSpeed = 2304;
        // Bit 0 of unitFlip holds facing: cleared when the target is at or right of unit 0, set
        // when it is to the left.
        if (targetX[0] >= posX[0]) {
            unitFlip[0] &= (~0x1);
        } else {
            unitFlip[0] |= 1;
        }
        animIds[0] = -1;
        if (specialPlay) {
            setUnitAnimation(0, 3, unitFlip[0]);
        } else if (attackLevel == 8) {
            setUnitAnimation(0, 0, unitFlip[0]);
        } else {
            setUnitAnimation(0, 1, unitFlip[0]);
        }
    }

    private static void loadLevelParams() {
        ballLift = liftByLevel[attackLevel];
        ballGravity = gravityByLevel[attackLevel];
        carSpeed[0] = speedByLevel[attackLevel];
        brakeRate = accelByLevel[attackLevel];
        // Setting pendingSpeed equal to carSpeed disables the ramp in moveBall, unless a caller
        // lowers it afterwards as chooseRandomTarget does.
        pendingSpeed = carSpeed[0];
    }

    private static void setAttackLevel(final int attackLevel, final int moveType) {
        Game.attackLevel = attackLevel;
        ballHeight = moveType;
    }

    /**
     * Advances unit 0 towards its target; returns true once it is reached.
     */
    private static boolean moveBall() {
        boolean bool = false;
        // Height is advanced on every move step, before the horizontal step.
        updateBallHeight(true);
        int speed = carSpeed[0];
        if ((pendingSpeed + 1792) <= carSpeed[0]) {
            pendingSpeed = pendingSpeed + 1792;
            speed = pendingSpeed;
        }
        if (moveTowards(0, targetX[0], targetY[0], speed)) {
            bool = true;
        } else {
            // Only a step that does not arrive applies braking. Speed below zero ends all motion
            // and height state together.
            carSpeed[0] = carSpeed[0] - brakeRate;
            if (carSpeed[0] < 0) {
                carSpeed[0] = 0;
                ballLift = 0;
                ballGravity = 0;
                ballHeight = 0;
            }
        }
        return bool;
    }

    private static void updateBallHeight(final boolean releaseSF) {
        if (ballGravity > 0) {
            // Worked flight: lift 1024 and ballGravity 128 from height 0 give 1024, 1920, 2688, and
            // so on, with the lift falling by 128 each step until the height drops below zero.
            ballHeight += ballLift;
            if (ballHeight < 0) {
                ballHeight = 0;
                // On landing the height is clamped to 0 and onBallLanded runs. Motion stops when
                // the lift is at most 512, and reduceSpeed runs only for real moves.
                bounceBallLift();
                if (ballLift <= 512) {
                    ballLift = 0;
                    ballGravity = 0;
                    ballHeight = 0;
                }
                if (releaseSF) {
                    reduceSpeed(0);
                }
            } else {
                ballLift -= ballGravity;
            }
        }
    }

    private static boolean isBallHeld() {
        // The five predicates each test one bit of aiMode[0]: 1 disabled, 2 braking, 4 spinning, 8
        // pitting, 0x20 crashed. The main update checks them in that order, except crashed before
        // pitting, so the first set bit wins.
        if ((aiMode[0] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isPassInFlight() {
        if ((aiMode[0] & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isBallLoose() {
        if ((aiMode[0] & 8) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isShotInFlight() {
        if ((aiMode[0] & 4) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isGoalScored() {
        if ((aiMode[0] & 0x20) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasStateBits(int bits) {
        if ((aiMode[0] & bits) != 0) {
            return true;
        }
        return false;
    }

    private static  void addStateBits(int bits) {
        aiMode[0] = aiMode[0] | bits;
        // Passing 0 is a reset that clears every flag. Any other value is ORed in.
        if (bits == 0) {
            aiMode[0] = 0;
        }
    }

    private static  void clearStateBits(int bits) {
        aiMode[0] = (~bits) & aiMode[0];
    }

    private static int getDurabilityLevel(int carNumber) {
        // Integer division: durability 45 gives level 4.
        return carDurability[carNumber] / 10;
    }

    private static int getGuardTimeout(final int index) {
        // accuracy 100 gives 20; a lower accuracy gives a larger value.
        return 120 - accuracy[index];
    }

    private static int getDiveReachX(final int index) {
        // Scales 25600 by accuracy percent: accuracy 80 gives 20480.
        return 25600 * accuracy[index] / 100;
    }

    private static int getDiveReachY(final int index) {
        // Health 80 gives 11264*80/100 = 9011.
        return 11264 * accuracy[index] / 100;
    }

    private static void initPlayer(final int cNo, int x, int y) {
        initUnit(cNo, x, y);
        // Each initialised unit gets a fresh four-entry offset array, which the disabled branch
        // reads for carrier offsets.
        carOffsets[cNo] = new int[4];
        carActive[cNo] = true;
    }

    private static void dispatchUnitUpdate(int index) {
        // carFlags 2 or 0x20000 and 1 or 0x10000 are matched first. The low-16-bit test below
        // therefore only sees other values, and only while isPaused is true.
        if (carFlags[index] == 2
                || carFlags[index] == 0x20000) {
            if (controlsInverted && specialPlay) {
                updateMarker(index);
            } else {
                updateControlledPlayer(index);
            }
        } else if (carFlags[index] == 0x10000
                || carFlags[index] == 1) {
            updateAiPlayer(index);
        } else if (!isPaused) {
            reachedTarget[index] = true;
        } else {
            if ((carFlags[index] & 0xffff) != 0) {
                updatePlayer(index);
            } else {
                if (controlsInverted && specialPlay) {
                    updateMarker(index);
                } else {
                    updateKeeper(index);
                }
            }
        }
    }

    private static void runUnitState(int index) {
        // aiMode here is a whole state value, not bit flags. Any unlisted value, 0 included, falls
        // to default and is rewritten as 0, which also clears actionTimer.
        switch (aiMode[index]) {
            case 0x02:
                decideUnitAction(index);
                break;
            case 17:
                updateUnitSweep(index);
                break;
            case 16:
                updateUnitCharge(index);
                break;
            case 19:
                // Blocking is attempted only outside animation ids 12 to 94, or once the current
                // animation is done.
                if ((animIds[index] <= 11)
                        || (animIds[index] >= 95)
                        || (done[index])) {
                    walkToTarget(index);
                }
                break;
            case 18:
                updateUnitFire(index);
                break;
            case 4:
                performKick(index);
                break;
            case 3:
                performShoot(index);
                break;
            case 15:
                updateUnitMove(index);
                break;
            case 11:
                updateUnitStance(index);
                break;
            case 5: case 23:
                updateUnitAi(index, animIds[index]);
                break;
            case 10:
                // State 10 waits for a running animation between 1 and 94 to finish before
                // resetting to animation 0.
                if ((animIds[index] != 0)
                        && (animIds[index] < 95)
                        && (!done[index])) {
                    break;
                }
                setUnitAnimation(index, 0, unitFlip[index]);
                break;
            case 12:
                chaseBall(index);
                break;
            case 14:
                trapBall(index);
                break;
            default:
                setUnitState(index, 0);
                break;
        }
    }

    private static void setUnitRole(final int index, final int value) {
        carFlags[index] = value;
    }

    private static void setUnitState(final int index, final int value) {
        aiMode[index] = value;
        // Clearing actionTimer here wipes any flight step count pickTarget stored for this unit.
        actionTimer[index] = 0;
    }

    /**
     * Finds the closest team-mate, weighting units on the wrong side.
     */
    private static int findNearestMate(final int carIndex, int index, boolean lkCn) {
        // Scans slots 0..2 or 4..6, since colLmt is exclusive, so slots 3 and 7 are never
        // returned. Distances are measured from slot index when it is 0 or more, else from the
        // unit itself. Ties keep the earlier slot, and 0 is returned when every slot is skipped.
        int minDist = 0x7fffffff;
        int tempDist = 0;
        int retVal = 0;
        int tpBl = (isHomeSide[carIndex] ? 0 : 4);
        int colLmt = (isHomeSide[carIndex] ? 3 : 7);
        int x = index >= 0 ? posX[indexA[index]] : posX[carIndex];
        int y = index >= 0 ? posY[indexA[index]] : posY[carIndex];
        for (int carCount = tpBl; carCount < colLmt; carCount++) {
            // The unit's own unitSlot slot is skipped unless lkCn is set.
            if (lkCn || carCount != unitSlot[carIndex]) {
                // The weight is 3 when measuring from the unit itself and it is already past a
                // point 8448 behind the candidate in its attack direction. It is 2 when measuring
                // from a slot and differs() holds for the candidate's side relative to it, and 1
                // otherwise.
                tempDist = distanceSquared(x, y, posX[indexA[carCount]], posY[indexA[carCount]])
                        * (
                                ((index < 0) && ((attacksRight[carIndex] && (x > (posX[indexA[carCount]] - 8448))
                                        || ((!attacksRight[carIndex]) && (x < (posX[indexA[carCount]] + 8448)))))) ? 3 : ((index >= 0) && differs(attacksRight[carIndex], posX[indexA[carCount]] < posX[indexA[index]]) ? 2 : 1)
                        );
                if (minDist > tempDist) {
                    minDist = tempDist;
                    retVal = carCount;
                }
            }
        }
        return retVal;
    }

    /*
     * Runs one frame of match logic for a single slot. updateControlledPlayer turns held and pressed
     * keys into movement, pickups, shots, crosses, marking handovers and tackles. updateAiPlayer
     * drives slots flagged 1 or 65536 through staying near fixed x lines, diving, chasing and holding
     * the ball. Both read and write parallel static arrays indexed by slot, and use indexA and
     * unitSlot to translate between ids and slots. Movement is always expressed by writing
     * targetX/targetY and then handing off to moveTowardsTarget or stepTowards. The input statics
     * persist from frame to frame, so braking, latches and idle drift only behave when each slot is
     * updated once per frame.
     */

    /**
     * The class holds all game state in static fields, so this canvas and every static method below
     * share one copy of the match.
     */

    public static final int[] tierRanks = {3, 2, 1};
    public static int currentScreen;
    public static long frameStartTime;
    public static int frameCount;
    public static int heldKeys;
    public static int loadingStep;


    /**
     * Updates one key-controlled slot. Shots, crosses and chases of the marked player return early
     * and call updateMovement themselves, so on those frames updateFacing and the moved report at
     * the end are skipped.
     */
    private static void updateControlledPlayer(int index) {
        if (isUpdateBlocked()) {
            return;
        }
        // Publishes this slot's id in activePlayer before any called code runs.
        activePlayer = unitSlot[index];
        // The start position is captured before any movement, so the final comparison catches a
        // change made anywhere in this frame.
        int oldX = posX[index];
        int oldY = posY[index];
        carSpeed[index] = carSpeed2[index];
        // A pickup needs all of these: the ball free and not already held, mode 0 or -1, ballHeight
        // at most 8192, this id not equal to activeIndex, flag 49 clear, and reach to ballSlot.
        // Clearing ballFree immediately stops a second slot taking the same ball this frame.
        if (!holdsBall[index] && ballFree && (aiMode[index] == 0 || aiMode[index] == -1) && ballHeight <= 8192 && activeIndex != unitSlot[index] && !hasStateBits(49)
                && boundsOverlap(index, null, ballSlot)) {
            holdsBall[index] = true;
            ballFree = false;
            applyUnitEffect(index, 1, 1);
            // A fast pickup in mode 0 switches to mode 11 with receiveHeight 1. For example,
            // ballHeight 6000 (above 4096) does this, while 4000 leaves normal control in place.
            if (aiMode[index] == 0 && ballHeight > 4096) {
                setUnitState(index, 11);
                receiveHeight[index] = 1;
            }
        }
        // For slots with carFlags 2, hoverIndex shows the mark target only while this slot holds
        // the ball, and both chase latches are cleared.
        if (carFlags[index] == 2) {
            if (aiMode[index] != 3 && aiMode[index] != 16) {
                // Modes 3 and 16 keep their existing passTargets entry instead of recomputing it.
                passTargets[index] = findNearestMate(index, -1, false);
            }
            if (holdsBall[index]) {
                hoverIndex = passTargets[index];
            } else {
                hoverIndex = -1;
            }
            moveLocked = false;
            blocked = false;
        } else {
            hoverIndex = -1;
            // For any other carFlags value, inputCount is reset, which ends a brake sequence.
            inputCount = 0;
        }
        if (carFlags[index] == 131072) {
            int markedId;
            // The marked id is activeIndex when this team has control, except that 3 and 7 count
            // as no one; otherwise it is attackIndex.
            if (isBallHeld()) {
                if (activeIndex != 3 && activeIndex != 7) {
                    markedId = activeIndex;
                } else {
                    markedId = -1;
                }
            } else {
                markedId = attackIndex;
            }
            if (markedId != -1) {
                // The counter rises one per frame while the marked id sits on the unexpected side
                // of this slot (tested with matchesSide and attacksRight) and is still our
                // markedSlot. Any other frame jumps it straight to 10, so the check runs at once
                // instead of after ten frames.
                if (!differs(attacksRight[index], posX[index] < posX[indexA[markedId]]) && markedSlot[index] == markedId) {
                    blockCount[index]++;
                } else {
                    blockCount[index] = 10;
                }
                if (blockCount[index] >= 10) {
                    blockCount[index] = 0;
                    int nearestId;
                    // When a different id is nearer to the marked player, the two slots swap the
                    // 131072 and 262144 roles. From then on the other slot does the marking.
                    if ((nearestId = findNearestMate(index, markedId, true)) != unitSlot[index]) {
                        // hand the marking over to the nearer team mate
                        carFlags[index] = 262144;
                        carFlags[indexA[nearestId]] = 131072;
                        moveLocked = false;
                        blocked = false;
                        // Targets are exchanged only if the new marker was not already on
                        // markedId, so each target id stays with a single marker.
                        if (markedSlot[indexA[nearestId]] != markedId) {
                            markedSlot[index] = markedSlot[indexA[nearestId]];
                            markedSlot[indexA[nearestId]] = markedId;
                        }
                        onMarkSwitched(index);
                    } else if (markedSlot[index] != markedId) {
                        for (int n = 0; n < 3; n++) {
                            if (markedSlot[indexA[n]] == markedId) {
                                markedSlot[indexA[n]] = markedSlot[index];
                            }
                        }
                        markedSlot[index] = markedId;
                    }
                }
            }
        }
        // In mode 0 only the first key mask found down is used, in a fixed priority. Diagonal
        // masks are therefore only seen when none of the four straight masks is down. A branch
        // that handles a key sets moved, which later enables the normal move and the chase check.
        if (aiMode[index] == 0) {
            actionType[index] = 0;
            int moved = 0;
            if (isKeyHeld(1025)) {
                inputDX = 0;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyHeld(65538)) {
                inputDX = 0;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyHeld(4100)) {
                // This brakes instead of turning. It applies while holding the ball, facing
                // direction 1, with moveHeld clear and inputSpeed above 256, and removes 128 per
                // frame, zeroing speed on the third frame. For example, 1024 goes to 896, 768,
                // 640, then becomes 0 and inputCount returns to 0.
                if (!moveHeld[index] && holdsBall[index] && directions[index] == 1 && inputSpeed > 256) {
                    inputSpeed -= 128;
                    inputCount++;
                    if (inputCount > 2) {
                        inputSpeed = 0;
                        inputCount = 0;
                    }
                } else {
                    inputCount = 0;
                    inputDX = -1;
                    inputDY = 0;
                    inputSpeed = carSpeed[index];
                }
                moved = 1;
            } else if (isKeyHeld(16392)) {
                // This is the mirror of the brake above, for mask 16392 while facing direction 3.
                if (!moveHeld[index] && holdsBall[index] && directions[index] == 3 && inputSpeed > 256) {
                    inputSpeed -= 128;
                    inputCount++;
                    if (inputCount > 2) {
                        inputSpeed = 0;
                        inputCount = 0;
                    }
                } else {
                    inputCount = 0;
                    inputDX = 1;
                    inputDY = 0;
                    inputSpeed = carSpeed[index];
                }
                moved = 1;
            } else if (isKeyHeld(512)) {
                inputDX = -1;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyHeld(2048)) {
                inputDX = 1;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyHeld(32768)) {
                inputDX = -1;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyHeld(131072)) {
                inputDX = 1;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (!isKeyHeld(8208) && !blocked) {
                // Fire actions need 256 up, no pending fire and no latched move chase.
                if (!isKeyHeld(256) && !firePending && !moveLocked) {
                    if (isKeyPressed(262144)) {
                        if (holdsBall[index]) {
                            // On the half beyond x 56320, as judged by matchesSide with
                            // attacksRight, a press shoots inside the shot zone and crosses
                            // outside it. On the other half it always shoots in mode 1. Every case
                            // returns at once.
                            if (differs(attacksRight[index], posX[index] > 56320)) {
                                if (tryTackleOpponent(index)) {
                                    updatePass(index, 1);
                                    return;
                                }
                                trapBall(index);
                                return;
                            }
                            updatePass(index, 1);
                            return;
                        }
                    } else if (isKeyPressed(524288) && holdsBall[index] && powerMeters[0] >= 86 && specialSide == -1) {
                        powerMeters[0] = 86;
                        applyUnitEffect(index, 33554432, 1);
                    } else {
                        // After brake frames were counted while holding the ball, speed and deltas
                        // are zeroed and animation 1 is set. inputCount clears only once
                        // done is set, so the idle move below waits for that.
                        if (inputCount > 0 && holdsBall[index]) {
                            inputSpeed = 0;
                            setUnitAnimation(index, 1, unitFlip[index]);
                            deltaX[index] = 0;
                            deltaY[index] = 0;
                            if (done[index]) {
                                inputCount = 0;
                            }
                        }
                        if (inputCount == 0) {
                            if (!done[index]) {
                                // The idle move reuses the stored inputDX/inputDY at idleSpeed
                                // speed, so the slot keeps drifting in its last direction.
                                moveByInput(index, idleSpeed[index], 1);
                            } else {
                                deltaX[index] = 0;
                                deltaY[index] = 0;
                                inputDX = 0;
                                inputDY = 0;
                                inputSpeed = 0;
                                // The inputs are zeroed first, so faceDirection always receives 0,
                                // 0 here.
                                setAnimation(index, inputDX, inputDY, 4);
                            }
                        }
                    }
                } else if (holdsBall[index] && (isKeyHeld(256) || firePending)) {
                    performKick(index);
                } else if ((isKeyHeld(256) || moveLocked) && carFlags[index] == 131072) {
                    moveLocked = true;
                    if (!isInRange(directions[index], posX[index], posY[index], posX[indexA[markedSlot[index]]], posY[indexA[markedSlot[index]]], 0) || !holdsBall[indexA[markedSlot[index]]]) {
                        moveToMarkedPlayer(index);
                        clearMoveFlag(index);
                        return;
                    }
                    updateUnitAi(index, 49);
                    clearKeyEdges();
                }
            } else if (carFlags[index] == 131072) {
                // Key 8208 on the marking slot latches blocked and runs the same chase-or-tackle
                // test, but with argument 1 and tackle 47.
                blocked = true;
                if (!isInRange(directions[index], posX[index], posY[index], posX[indexA[markedSlot[index]]], posY[indexA[markedSlot[index]]], 1) || !holdsBall[indexA[markedSlot[index]]]) {
                    moveToMarkedPlayer(index);
                    clearMoveFlag(index);
                    return;
                }
                updateUnitAi(index, 47);
            } else if (holdsBall[index]) {
                // Key 8208 with the ball kicks it, and onBallKicked follows.
                performShoot(index);
                clearKeyEdges();
            }
            // When the marking slot's key move heads toward its marked player on any axis, the key
            // move is replaced by a chase. For example, inputDX 1 with the target's x at or above
            // our own x triggers it.
            if (carFlags[index] == 131072 && moved != 0 && (inputDX == 1 && posX[indexA[markedSlot[index]]] >= posX[index]
                    || inputDX == -1 && posX[indexA[markedSlot[index]]] < posX[index] || inputDY == 1 && posY[indexA[markedSlot[index]]] >= posY[index]
                    || inputDY == -1 && posY[indexA[markedSlot[index]]] < posY[index])) {
                moveToMarkedPlayer(index);
                clearMoveFlag(index);
                return;
            }
            // In the shot zone, speed is zeroed and attacking is set. The slot shoots once it is
            // past blockTarget's x. Pressing toward the attacked side inches forward at speed 256
            // over 8 steps; any other key moves at normal speed.
            if (tryTackleOpponent(index)) {
                attacking = true;
                inputSpeed = 0;
                if (shouldDefend(index, posX[indexA[blockTarget[index]]])) {
                    updatePass(index, 0);
                } else if (attacksRight[index] && (isKeyHeld(16392) || isKeyHeld(2048) || isKeyHeld(131072))
                        || !attacksRight[index] && (isKeyHeld(4100) || isKeyHeld(512) || isKeyHeld(32768))) {
                    moveByInput(index, 256, 8);
                } else if (moved != 0) {
                    moveByInput(index, carSpeed2[index], 1);
                }
            } else if (moved != 0) {
                moveByInput(index, carSpeed2[index], 1);
            }
        } else if (aiMode[index] == 1) {
            // Mode 1 calls shootBall every frame, and attacking is set only while actionTimer is
            // below 4.
            if (actionTimer[index] < 4) {
                attacking = true;
            }
            updatePass(index, 0);
        } else if (aiMode[index] == -1) {
            // Mode -1 waits for 8208 to kick a held ball and trigger action 0. Otherwise it just
            // holds animation 1 (with the ball) or 0 (without it).
            if (holdsBall[index] && isKeyHeld(8208)) {
                performShoot(index);
                applyUnitEffect(index, 0, 1);
            } else {
                setUnitAnimation(index, holdsBall[index] ? 1 : 0, unitFlip[index]);
            }
        } else {
            // All other modes go to updateSpecialState.
            runUnitState(index);
        }
        // The common tail applies this frame's movement and facing for every path that did not
        // return early.
        clearMoveFlag(index);
        resolveCollision(index, false);
        // The move is reported with the id and old position only for carFlags 2, mode other than
        // 19, and an actual change of position.
        if (aiMode[index] != 19 && carFlags[index] == 2 && (posX[index] != oldX || posY[index] != oldY)) {
            computeZoneCode(unitSlot[index], oldX, oldY);
        }
    }

    /**
     * While the timed key band runs, its keys belong to the band, so the key-controlled slot
     * waits.
     */
    private static boolean isUpdateBlocked() {
        return sequenceActive;
    }

    /**
     * The slot that handed its marking over places its cursor behind its new target and gets its
     * normal speed back.
     */
    private static void onMarkSwitched(int index) {
        placeCursor(unitSlot[index], 12, 20, -20, 20);
        carSpeed[index] = carSpeed2[index];
    }

    // While animation 69 plays with a known lastCarIndex, x stays 1536 to the right of that slot,
    // as in mode 2.
    private static void updateHeldBall(int index) {
        if (lastCarIndex != -1) {
            posX[index] = posX[indexA[lastCarIndex]] + 1536;
        }
    }

    /**
     * Sets a target one step of speed away in the input direction and moves toward it over the
     * given number of steps. Any vertical component scales the speed to 70 percent, so 1000
     * becomes 700, and diagonals are included in this.
     */
    private static void moveByInput(int index, int speed, int steps) {
        if (inputDY != 0) {
            speed = speed * 70 / 100;
        }
        targetX[index] = posX[index] + inputDX * speed;
        targetY[index] = posY[index] + inputDY * speed;
        // Purely vertical moves that stay strictly between y 8448 and 40448 also adjust x, so the
        // slot keeps its relative place across a side line that slants with y.
        if (inputDX == 0 && inputDY != 0 && targetY[index] < 40448 && targetY[index] > 8448) {
            // keep the relative position between the side lines, whose x depends on y
            if (posX[index] < 56320) {
                // The left line runs from x 9216 at y 8448 to 768 at y 40448, and x keeps the same
                // fraction of the way from the line to 56320. For example, y 8448, x 32768 and a
                // step of 3200 give a next line at 8372 and a target x of 32346; the fraction
                // stays one half. The line's next y uses carSpeed2, not the scaled speed.
                long lineX = 9216 - 8448 * (posY[index] - 8448) / 32000;
                long offsetX = posX[index] - lineX;
                long nextLineX = 9216 - 8448 * (posY[index] + inputDY * carSpeed2[index] - 8448) / 32000;
                targetX[index] = (int) (nextLineX + (56320L - nextLineX) * offsetX / (56320L - lineX));
            } else if (posX[index] > 56320) {
                long lineX;
                // This is the mirror for the right half: the line starts at x 104448 and moves
                // outward as y grows, and offsetX is measured from the line back toward 56320.
                long offsetX = (lineX = 104448 + 8448 * (posY[index] - 8448) / 32000) - posX[index];
                long nextLineX = 104448 + 8448 * (posY[index] + inputDY * carSpeed2[index] - 8448) / 32000;
                targetX[index] = (int) (nextLineX - (nextLineX - 56320L) * offsetX / (lineX - 56320L));
            }
        } else if (targetY[index] < 8448 || targetY[index] > 40448 || targetX[index] < 9216 || targetX[index] > 104448) {
            clampTargetPosition(index);
        }
        // airborne is true only for the slot whose carFlags is 131072.
        airborne[index] = carFlags[index] == 131072;
        moveTowardTarget(index, targetX[index], targetY[index], speed, steps, true);
    }

    /**
     * Sets the stored input direction from the current deltas, with a dead band of 512: deltaX 600
     * gives 1, while 400 gives 0. It then heads for a point 1792 beside the marked player, on the
     * lower-x side when attacksRight is set.
     */
    private static void moveToMarkedPlayer(int index) {
        inputSpeed = carSpeed[index];
        inputDX = 0;
        if (deltaX[index] > 512) {
            inputDX = 1;
        } else if (deltaX[index] < -512) {
            inputDX = -1;
        }
        inputDY = 0;
        if (deltaY[index] > 512) {
            inputDY = 1;
        } else if (deltaY[index] < -512) {
            inputDY = -1;
        }
        targetX[index] = posX[indexA[markedSlot[index]]] + (attacksRight[index] ? -1792 : 1792);
        targetY[index] = posY[indexA[markedSlot[index]]];
        airborne[index] = true;
        moveTowardTarget(index, targetX[index], targetY[index], carSpeed[index], 1, true);
    }

    /**
     * Updates a slot not under key control. Branches are selected first by aiMode (10, 12, 2) and
     * otherwise by carFlags (1, 65536). Most paths finish by setting an animation or mode and
     * returning early, and they never call updateMovement here.
     */
    private static void updateAiPlayer(int index) {
        // Mode 10 holds the ball. accuracy is raised to at least baseAccuracy, deltas are zeroed, and
        // pressing 8208 on a slot with isHomeSide set only queues movePending for later.
        if (aiMode[index] == 10) {
            airborne[index] = true;
            resolveCollision(index, true);
            accuracy[index] = accuracy[index] < baseAccuracy[index] ? baseAccuracy[index] : accuracy[index];
            deltaX[index] = 0;
            deltaY[index] = 0;
            if (isKeyPressed(8208) && isHomeSide[index]) {
                movePending = true;
            }
            int nextAnim = -1;
            // Several checks below may write nextAnim, and the last write wins. Animations 57, 59,
            // 61 and 70 advance by one each frame without going through setAnimation.
            if (animIds[index] == 56) {
                // Animation 56 continues as 63 when ballHeight is above 2560 and as 64 otherwise;
                // 2560 itself gives 64.
                if (ballHeight > 2560) {
                    nextAnim = 63;
                } else {
                    nextAnim = 64;
                }
            } else if (animIds[index] == 57 || animIds[index] == 59 || animIds[index] == 61 || animIds[index] == 70) {
                animIds[index]++;
            }
            // A pause resolves differently by isHomeSide. Without it, the pause is ended, with a
            // follow-up animation chosen from 71 or a finished 58. With it, the slot enters mode 6
            // and stateTimer and lastCarIndex are reset.
            if (specialPlay) {
                if (!isHomeSide[index]) {
                    if (animIds[index] == 71) {
                        nextAnim = 73;
                    } else if (done[index] && animIds[index] == 58) {
                        nextAnim = 74;
                    }
                    resetPlay();
                } else {
                    setUnitState(index, 6);
                    stateTimer = 0;
                    lastCarIndex = -1;
                }
            }
            // Once done is set, the chain runs 63 to 65 to 66 to mode 0 with animation 56.
            // Step 65 re-picks the mark target and clears movePending. Any other animation returns
            // to 63, or to 65 straight away if a move was queued.
            if (done[index]) {
                if (animIds[index] == 63) {
                    nextAnim = 65;
                } else if (animIds[index] == 65) {
                    passTargets[index] = findNearestMate(index, -1, false);
                    applyUnitEffect(index, 8192, 1);
                    nextAnim = 66;
                    movePending = false;
                } else if (animIds[index] == 66) {
                    setUnitState(index, 0);
                    nextAnim = 56;
                } else {
                    if (movePending && isHomeSide[index]) {
                        nextAnim = 65;
                    } else {
                        nextAnim = 63;
                    }
                    applyUnitEffect(index, 4096, 1);
                }
            }
            if (nextAnim != -1) {
                setUnitAnimation(index, nextAnim, unitFlip[index]);
                return;
            }
        } else if (aiMode[index] == 12) {
            // Mode 12 chases ballSlot for at most five frames, and only while it is within the
            // reach box, ballHeight is at most 12800, and ballSlot is inside the x bands and y
            // 14592..28416. After that, actionTimer is pinned at 5 and the slot targets its own
            // position.
            if (actionTimer[index] < 5 && ballHeight <= 12800 && boundsOverlap(index, new int[]{-7424, -6400, 7424, 6400}, ballSlot)
                    && (posX[ballSlot] > 94208 || posX[ballSlot] < 16384) && posY[ballSlot] > 14592 && posY[ballSlot] < 28416) {
                targetX[index] = posX[ballSlot];
                targetY[index] = posY[ballSlot];
                actionTimer[index]++;
            } else {
                targetX[index] = posX[index];
                targetY[index] = posY[index];
                actionTimer[index] = 5;
            }
            if (isGoalScored()) {
                setUnitState(index, 0);
                return;
            }
            moveToTarget(index, idleSpeed[index]);
            // Reaching a free ball normally secures it. When skillAction is 32768, it is secured
            // only if sequenceReward is 2, help is not shown, or sequenceReward is 1 and a randomRange(0,
            // 100) draw falls below 50; otherwise the slot falls into mode 2 with animation 70.
            if (ballFree && boundsOverlap(index, null, ballSlot) && ballHeight <= 12800) {
                int secured = 1;
                if (skillAction == 32768) {
                    secured = 0;
                    if (sequenceReward == 2 || !sequencePassed || sequenceReward == 1 && randomRange(0, 100) < 50) {
                        secured = 1;
                    }
                }
                if (secured == 0) {
                    setUnitState(index, 2);
                    setUnitAnimation(index, 70, unitFlip[index]);
                    return;
                }
                addStateBits(256);
                applyUnitEffect(index, 64, 2);
                ballFree = false;
                if (sequencePassed) {
                    applyHitEffects(4, isHomeSide[index]);
                    return;
                }
            }
        } else if (aiMode[index] == 2) {
            // In mode 2, a finished 69 goes to 75, and any other finished animation returns the
            // slot to mode 0. While 69 plays with a known lastCarIndex, x is pinned 1536 to the
            // right of that slot.
            if (done[index]) {
                if (animIds[index] == 69) {
                    setUnitAnimation(index, 75, unitFlip[index]);
                    return;
                }
                setUnitState(index, 0);
                return;
            }
            if (animIds[index] == 69 && lastCarIndex != -1) {
                posX[index] = posX[indexA[lastCarIndex]] + 1536;
                return;
            }
        } else {
            // A slot with carFlags 1 walks toward x 7424 or 105472 and y 21504 by one kickPowers[0]
            // per axis. Movement stops inside plus or minus one step, so it never oscillates
            // around the point. With a step of 256, for example, y 21300 is left as it is.
            if (carFlags[index] == 1) {
                if (animIds[index] != 56 && done[index]) {
                    setUnitAnimation(index, 56, unitFlip[index]);
                } else if (animIds[index] == 56) {
                    int homeX = attacksRight[index] ? 7424 : 105472;
                    if (posY[index] <= 21504 - kickPowers[0]) {
                        posY[index] += kickPowers[0];
                    } else if (posY[index] >= 21504 + kickPowers[0]) {
                        posY[index] -= kickPowers[0];
                    }
                    if (posX[index] <= homeX - kickPowers[0]) {
                        posX[index] += kickPowers[0];
                    } else if (posX[index] >= homeX + kickPowers[0]) {
                        posX[index] -= kickPowers[0];
                    }
                }
                // Flag 8 starts the same chase as mode 12. It faces with 61 or 59 for a fast ball
                // and otherwise leaves the slot in mode 0 with animation 56.
                if (hasStateBits(8) && ballHeight <= 12800 && boundsOverlap(index, new int[]{-7424, -6400, 7424, 6400}, ballSlot)
                        && (posX[ballSlot] > 94208 || posX[ballSlot] < 16384) && posY[ballSlot] > 14592 && posY[ballSlot] < 28416) {
                    targetX[index] = posX[ballSlot];
                    targetY[index] = posY[ballSlot];
                    setUnitAnimation(index, 57, unitFlip[index]);
                    if (ballHeight > 2560) {
                        setUnitAnimation(index, posY[index] < targetY[index] ? 61 : 59, unitFlip[index]);
                    }
                    setUnitState(index, 12);
                    moveToTarget(index, idleSpeed[index]);
                    return;
                }
                setUnitAnimation(index, 56, unitFlip[index]);
                setUnitState(index, 0);
                return;
            }
            if (carFlags[index] == 65536) {
                // A slot with carFlags 65536 in mode 0 first drifts toward x 7424 or 105472 by one
                // step and into the y band 19200..23808.
                if (aiMode[index] == 0) {
                    int reachY = getDiveReachY(index);
                    int reachX = getDiveReachX(index);
                    if (posX[index] >= 7424 + kickPowers[0] && attacksRight[index]) {
                        posX[index] -= kickPowers[0];
                    } else if (posX[index] <= 105472 - kickPowers[0] && !attacksRight[index]) {
                        posX[index] += kickPowers[0];
                    }
                    if (posY[index] <= 19200 - kickPowers[0]) {
                        posY[index] += kickPowers[0];
                    } else if (posY[index] >= 23808 + kickPowers[0]) {
                        posY[index] -= kickPowers[0];
                    }
                    setUnitAnimation(index, 56, unitFlip[index]);
                    if (!isGoalScored()) {
                        // While ballSlot is on this slot's half, the slot follows its y inside
                        // the band and never lets its own x pass it.
                        if (differs(attacksRight[index], posX[ballSlot] > 56320)) {
                            if (posY[index] < posY[ballSlot] - kickPowers[0] && posY[index] < 23808) {
                                posY[index] += kickPowers[0];
                            } else if (posY[index] > posY[ballSlot] + kickPowers[0] && posY[index] > 19200) {
                                posY[index] -= kickPowers[0];
                            }
                            if (!attacksRight[index] && posX[index] < posX[ballSlot]) {
                                posX[index] += kickPowers[0];
                            } else if (attacksRight[index] && posX[index] > posX[ballSlot]) {
                                posX[index] -= kickPowers[0];
                            }
                            airborne[index] = true;
                            resolveCollision(index, true);
                        }
                        // side mirrors x so that a single comparison works for both ends. With
                        // sequenceReward 1, an incoming shot has half a chance to dive early and
                        // otherwise spends the fuel; the slot then stops here every frame while
                        // sequenceReward stays 1.
                        int side = attacksRight[index] ? -1 : 1;
                        int extra = 0;
                        if (isShotInFlight() && side * posX[ballSlot] > side * posX[index] - 18432 && sequenceReward == 1) {
                            if (randomRange(0, 100) < 50) {
                                applyUnitEffect(index, 512, 0);
                                aimAtTarget(index);
                                moveToTarget(index, carSpeed2[index]);
                            } else {
                                sequenceReward = 0;
                            }
                        }
                        if (sequenceReward == 1) {
                            return;
                        }
                        // A normal dive needs an incoming shot with carSpeed of at least 1536,
                        // inside reachY vertically and within reachX on the x axis.
                        if (isShotInFlight() && carSpeed[ballSlot] >= 1536 && posY[ballSlot] > posY[index] - reachY && posY[ballSlot] < posY[index] + reachY
                                && side * posX[ballSlot] > side * posX[index] - reachX) {
                            applyUnitEffect(index, 512, 1);
                            int diveAnim;
                            // Within 1280 vertically, a fast ball picks 70 when carDamage is at
                            // most ((speed - 4096) >> 8) * 10, so speed 6656 gives a limit of 100;
                            // otherwise it picks 56. A slow ball picks 56 at speed 2048 or less
                            // and 57 above that.
                            if (posY[ballSlot] <= posY[index] + 1280 && posY[ballSlot] >= posY[index] - 1280) {
                                if (ballHeight > 2560) {
                                    if (carDamage[index] <= (carSpeed[ballSlot] - 4096 >> 8) * 10) {
                                        diveAnim = 70;
                                    } else {
                                        diveAnim = 56;
                                    }
                                } else if (carSpeed[ballSlot] <= 2048) {
                                    diveAnim = 56;
                                } else {
                                    diveAnim = 57;
                                }
                            } else if (ballHeight > 2560) {
                                diveAnim = 59;
                            } else {
                                diveAnim = 57;
                            }
                            // A pause overrides the choice: sequenceReward 2 gives 70 or 57 by
                            // ballHeight, and anything else gives 69.
                            if (specialPlay) {
                                if (sequenceReward == 2) {
                                    diveAnim = ballHeight > 2560 ? 70 : 57;
                                } else {
                                    diveAnim = 69;
                                }
                            }
                            aimAtTarget(index);
                            // After prepareDive, animation 59 becomes 61 when the slot is above
                            // its target in y.
                            if (diveAnim == 59 && posY[index] < targetY[index]) {
                                diveAnim = 61;
                            }
                            if (diveAnim != -1) {
                                setUnitAnimation(index, diveAnim, unitFlip[index]);
                            }
                            moveToTarget(index, carSpeed2[index]);
                            return;
                        }
                        // Without a dive, the slot still chases if flag 9 is set, or flag 128 is
                        // set with the attacker in mode 11 and no pause, or flag 4 is set with a
                        // slow ball. The same reach box and bands as mode 12 also apply.
                        if ((hasStateBits(9) || !specialPlay && hasStateBits(128) && attackIndex != -1 && aiMode[indexA[attackIndex]] == 11 || hasStateBits(4) && carSpeed[ballSlot] < 1536)
                                && ballHeight <= 12800 && boundsOverlap(index, new int[]{-7424, -6400, 7424, 6400}, ballSlot)
                                && (posX[ballSlot] > 94208 || posX[ballSlot] < 16384) && posY[ballSlot] > 14592 && posY[ballSlot] < 28416) {
                            targetX[index] = posX[ballSlot];
                            targetY[index] = posY[ballSlot];
                            setUnitAnimation(index, 57, unitFlip[index]);
                            if (ballHeight > 2560 && !isBallHeld()) {
                                setUnitAnimation(index, posY[index] < targetY[index] ? 61 : 59, unitFlip[index]);
                            }
                            setUnitState(index, 12);
                            moveToTarget(index, idleSpeed[index]);
                            return;
                        }
                    }
                } else if (aiMode[index] == 9) {
                    // In mode 9, the slot moves while play runs and returns to 56 in mode 0 once
                    // another id has control or the ball is cleared. When stopped, each finished
                    // animation steps 69 to 75, 55 to mode 0, and anything else to 55.
                    if (!isGoalScored()) {
                        moveToTarget(index, carSpeed2[index]);
                        if (animIds[index] == 56 && (isBallHeld() && activeIndex != unitSlot[index] || isBallLoose())) {
                            setUnitState(index, 0);
                            setUnitAnimation(index, 56, unitFlip[index]);
                        }
                    } else if (done[index]) {
                        if (animIds[index] == 55) {
                            setUnitState(index, 0);
                        } else if (animIds[index] == 69) {
                            setUnitAnimation(index, 75, unitFlip[index]);
                        } else {
                            setUnitAnimation(index, 55, unitFlip[index]);
                        }
                    }
                    // While animation 69 plays, updateHeldBall runs every frame, whether or not
                    // play is stopped.
                    if (animIds[index] == 69) {
                        updateHeldBall(index);
                    }
                }
            }
        }
    }

    /**
     * Steps toward the stored target at the given speed. Once done is set, a finished 69
     * moves on to 75, and any animation other than 56 puts the slot back in mode 0 with animation
     * 56.
     */
    private static void moveToTarget(int index, int speed) {
        moveTowards(index, targetX[index], targetY[index], speed);
        if (done[index]) {
            if (animIds[index] == 69) {
                setUnitAnimation(index, 75, unitFlip[index]);
                return;
            }
            if (animIds[index] != 56) {
                setUnitState(index, 0);
                setUnitAnimation(index, 56, unitFlip[index]);
            }
        }
    }

    /*
     * Runs the per-frame behaviour of a set of game units whose state lives in parallel static arrays
     * indexed by unit number, such as posX, posY, targetX, targetY, aiMode and directions, plus shared
     * globals like ballSlot, activeIndex and ballFree. updatePlayer picks updateAttacker or
     * updateDefender from holdsBall[i], and updateKeeper runs a separate marking routine; each switches
     * on aiMode[i] and, in mode 0, rolls random numbers against thresholds to choose an action. The
     * movement helpers moveTowardTarget and walkToward step a unit toward a destination by at most its
     * speed, then set facing and animation, while isInRange and findNearbyOpponent test rectangular reach
     * boxes ahead of a unit. Every method reads and writes the same static arrays, so one unit's
     * update can change what the next unit sees in the same frame.
     */

    /**
     * Every member below is static, so all units share one set of arrays; slot numbers are turned into
     * unit indices through indexA.
     */


    public static final int[] levelCost = {20, 30, 40};
    /**
     * Percent chances indexed by difficulty: updateKeeper calls updateUnitAi with 47 only when
     * randomRange(0, 100) is below this value, and otherwise sets passCooldown to 60.
     */
    public static final int[] levelThreshold = {30, 60, 100};
    /**
     * Only element 0 is read, as the frame limit for mode 7; with the post-increment test, a timer
     * starting at 0 passes on the fifth call, when it reads 4.
     */
    public static final int[] waitFrameLimits = {3, 2, 1};

    /**
     * Puts unit i's target on the line from ballSlot's position to its target. If differs() is
     * true and that line is not vertical, targetX is the unit's own x and targetY is the line's y
     * at that x, clamped to 17664..25344. Otherwise targetY is forced to 25344. After any clamp or
     * force, targetX is recomputed as the line's x at the new y.
     */
    private static void aimAtTarget(int i) {
        boolean outOfBounds = false;
        if (differs(attacksRight[i], posX[ballSlot] < targetX[ballSlot]) && posX[ballSlot] != targetX[ballSlot]) {
            targetX[i] = posX[i];
            // Linear interpolation at x = posX[i]; the posX != targetX test above keeps the
            // divisor nonzero. Example: position (0, 20000) and target (10000, 22000), with the
            // unit at x 5000, gives (-5000 * 2000) / -10000 + 20000 = 21000, which is inside the
            // band.
            targetY[i] = ((posX[ballSlot] - posX[i]) * (targetY[ballSlot] - posY[ballSlot])) / (posX[ballSlot] - targetX[ballSlot]) + posY[ballSlot];

            if (targetY[i] < 17664) {
                targetY[i] = 17664;
                outOfBounds = true;
            } else if (targetY[i] > 25344) {
                targetY[i] = 25344;
                outOfBounds = true;
            }
        } else {
            targetY[i] = 25344;
            outOfBounds = true;
        }

        // The posY test keeps the divisor nonzero. When that test fails, targetX keeps the value
        // set above, or its old value after the else branch.
        if (outOfBounds && posY[ballSlot] != targetY[ballSlot]) {
            targetX[i] = ((targetY[ballSlot] - targetY[i]) * (targetX[ballSlot] - posX[ballSlot])) / (posY[ballSlot] - targetY[ballSlot]) + targetX[ballSlot];
        }
        clampTargetPosition(i);
    }


    /**
     * Runs one frame of unit i, then clears moveHeld so the skip lasts only for the frame in
     * which it was set.
     */
    private static void updatePlayer(int i) {
        if (holdsBall[i]) {
            updateAttacker(i);
        } else {
            updateDefender(i);
        }
        clearMoveFlag(i);
    }

    /**
     * Mode -1 and mode 7 count actionTimer up to a limit. Mode 0 picks a new action with a
     * weighted roll, and mode 1 keeps advancing the unit.
     */
    private static void updateAttacker(int j) {
        switch (aiMode[j]) {
            case -1:
                setUnitAnimation(j, 1, unitFlip[j]);
                // The timer is compared before it is incremented, so from 0 the shot fires on the
                // 22nd call, when the timer reads 21.
                if (actionTimer[j]++ > 20) {
                    performShoot(j);
                    applyUnitEffect(j, 0, 1);
                    return;
                }
                break;

            case 0:
                // While specialPlay is set, only updateUnitSkill runs and no action is rolled.
                if (specialPlay) {
                    updateUnitSkill(j);
                    return;
                }

                actionType[j] = 0;

                // The position is saved before tryBlock and compared afterward, so
                // computeZoneCode runs only when tryBlock moved the unit.
                int initialX = posX[j];
                int initialY = posY[j];

                // Checks the scanned slot block with the rangeType 0 box ahead of the unit; any
                // slot found is kept in blockTarget.
                boolean inFormation = findNearbyOpponent(j, 0, posX[j], posY[j]);

                walkToTarget(j);

                if (posX[j] != initialX || posY[j] != initialY) {
                    computeZoneCode(unitSlot[j], initialX, initialY);
                }

                // Thresholds (percent) for the action roll below
                int passWeight = 0;
                // Each weight is an upper bound on the roll, checked in the order pass, tackle,
                // pace, kick, shoot, and every table rises in that order. Using the raw values in
                // formation at x 26112 or less: rolls 0-9 call performKick, 10-59 performShoot,
                // 60-94 advance, and 95-99 enter mode 7, which leaves no cursor band.
                int shootWeight = 0;
                int paceWeight = 0;
                int kickWeight = 0;
                int tackleWeight = 0;

                if (inFormation) {
                    passWeight = 10;
                    shootWeight = 100;
                    paceWeight = (posX[j] > 26112) ? 90 : 95;
                    kickWeight = (posX[j] > 26112) ? 95 : 100;
                    tackleWeight = (posX[j] > 26112) ? 40 : 60;
                } else {
                    // No unit was found in range. The tables below apply only when reachedTarget is
                    // set; otherwise all raw weights stay 0.
                    blockTarget[j] = -1;

                    if (reachedTarget[j]) {
                        if (posX[j] > 56320) {
                            passWeight = 10;
                            shootWeight = 100;
                            paceWeight = 40;
                            kickWeight = 50;
                            tackleWeight = 30;
                        } else if (posX[j] > 26112) {
                            passWeight = 30;
                            shootWeight = 100;
                            paceWeight = 55;
                            kickWeight = 60;
                            tackleWeight = 50;
                        } else {
                            passWeight = 70;
                            shootWeight = 100;
                            paceWeight = 90;
                            kickWeight = 95;
                            tackleWeight = 85;
                        }

                        // Before the roll, once powerMeters[1] reaches 86, a chance of accuracy[j]
                        // percent caps it at exactly 86, clears autoPlay and ends the frame with
                        // effect 0x2000000.
                        if (powerMeters[1] >= 86 && randomRange(0, 100) < accuracy[j]) {
                            autoPlay = false;
                            powerMeters[1] = 86;
                            applyUnitEffect(j, 0x2000000, 1);
                            return;
                        }
                    }
                }

                // One roll is shared by all bands. The first three bounds pass through rollChance
                // with a band number and accuracy[j]; kickWeight and shootWeight are compared as
                // they are.
                int actionThreshold = randomRange(0, 100);

                if (actionThreshold < centerOnScreen(passWeight, 0, accuracy[j])) {
                    performKick(j);
                } else if (actionThreshold < centerOnScreen(tackleWeight, 1, accuracy[j])) {
                    performShoot(j);
                    // shouldShoot is re-rolled only after a shot from inside formation: 30 percent
                    // beyond x 56320, 50 percent beyond 26112, and unchanged at 26112 or less.
                    if (inFormation) {
                        actionThreshold = randomRange(0, 100);

                        if (posX[j] > 56320) {
                            shouldShoot = (actionThreshold < 30);
                        } else if (posX[j] > 26112) {
                            shouldShoot = (actionThreshold < 50);
                        }
                    }
                } else if (actionThreshold < centerOnScreen(paceWeight, 2, accuracy[j])) {
                    unitFlip[j] |= 1;
                    updatePass(j, 1);
                } else if (actionThreshold < kickWeight) {
                    setUnitState(j, 7);
                    // passPending is set only when a previous mode 7 finished, so a kick-band roll
                    // right after that calls startGoalKick.
                    if (passPending) {
                        trapBall(j);
                    }
                } else if (actionThreshold < shootWeight) {
                    // Slots above 5 become 2 to 4. Otherwise, offsets 0 and 1 map slot 2 to 1,
                    // slot 3 to 0 and anything else to 5. Offset 2 adds 2 and lowers values above
                    // 4 by 3. Example: slot 3 with roll 98 gives offset 2, then 3 + 2 = 5, then 5
                    // - 3 = 2.
                    int randBase = actionThreshold % 3; // Offset 0, 1, or 2

                    if (cursorSlot[j] > 5) {
                        cursorSlot[j] = randBase + 2;
                    } else if (randBase <= 1) {
                        if (cursorSlot[j] == 2) {
                            cursorSlot[j] = 1;
                        } else if (cursorSlot[j] == 3) {
                            cursorSlot[j] = 0;
                        } else {
                            cursorSlot[j] = 5;
                        }
                    } else {
                        cursorSlot[j] += randBase;

                        if (cursorSlot[j] > 4) {
                            cursorSlot[j] -= 3;
                        }
                    }

                    placeCursor(unitSlot[j], -15, 15, -15, 15);
                }

                // passPending survives only a frame that leaves the unit in mode 7; any other
                // outcome of mode 0 clears it.
                if (aiMode[j] != 7) {
                    passPending = false;
                    return;
                }
                break;

            case 1:
                updatePass(j, 1);
                // If the unit is back in mode 0 after advanceUnit, its target is pinned to where
                // it stands.
                if (aiMode[j] == 0) {
                    targetX[j] = posX[j];
                    targetY[j] = posY[j];
                    return;
                }
                break;

            case 7:
                setUnitAnimation(j, 1, unitFlip[j]);
                // On expiry it sets passPending, so the next kick-band roll in mode 0 can start a
                // goal kick.
                if (actionTimer[j]++ > waitFrameLimits[0]) {
                    passPending = true;
                    setUnitState(j, 0);
                    return;
                }
                break;

            case 17:
                setUnitState(j, 0);
                return;
            default:
                runUnitState(j);
                break;
        }
    }

    /**
     * A unit without holdsBall can set holdsBall by overlapping ballSlot, and while blocked it
     * holds still facing that unit.
     */
    private static void updateDefender(int j) {

        switch (aiMode[j]) {
            case -1:
                setUnitAnimation(j, 0, unitFlip[j]);
                // Overlap sets holdsBall only when activeIndex differs from this unit's unitSlot
                // and neither isBallHeld nor isGoalScored holds; updateKeeper uses the same test in
                // negated form.
                if (activeIndex != unitSlot[j] && !isBallHeld() && !isGoalScored() && boundsOverlap(j, null, ballSlot)) {
                    holdsBall[j] = true;
                    applyUnitEffect(j, 1, 1);
                    setUnitAnimation(j, 1, unitFlip[j]);
                    return;
                }
                break;
            case 0:
                // ballFree is cleared before the rest of the frame, so the ballFree-gated checks
                // of units updated later in this frame fail.
                if (ballFree && activeIndex != unitSlot[j] && hasStateBits(8) && ballHeight <= 8192 && boundsOverlap(j, null, ballSlot)) {
                    ballFree = false;
                    holdsBall[j] = true;
                    applyUnitEffect(j, 1, 1);
                }

                walkToTarget(j);

                if (reachedTarget[j]) {
                    // While blocked, the unit faces ballSlot horizontally: direction 1 with
                    // code 0 when that unit is level with it or to its right, direction 3 with
                    // code 1 otherwise.
                    directions[j] = (posX[ballSlot] >= posX[j]) ? 1 : 3;
                    unitFlip[j] = (posX[ballSlot] >= posX[j]) ? 0 : 1;
                    return;
                }
                break;
            case 5:
            case 23:
                if (done[j]) {
                    setUnitState(j, 0);
                    return;
                }
                break;
            case 1:
                updatePass(j, 1);
                return;
            case 7:
                setUnitAnimation(j, 0, unitFlip[j]);
                if (actionTimer[j]++ > waitFrameLimits[0]) {
                    setUnitState(j, 0);
                    return;
                }
                break;

            default:
                runUnitState(j);
                break;
        }
    }

    /**
     * Mode 0 first tries a pickup. It then reacts to the marked unit if that unit has holdsBall set,
     * or else may switch its mark to the unit found by findBallInterceptor. Mode 14 waits for
     * done.
     */
    private static void updateKeeper(int i) {

        if (aiMode[i] == -1) {
            setUnitAnimation(i, 0, unitFlip[i]);
            if (!(activeIndex == unitSlot[i] || isBallHeld() || isGoalScored() || !boundsOverlap(i, null, ballSlot))) {
                holdsBall[i] = true;
                applyUnitEffect(i, 1, 1);
                setUnitAnimation(i, 1, unitFlip[i]);
            }

        } else if (aiMode[i] == 0) {

            if (passCooldown[i] > 0) {
                passCooldown[i]--;
            }

            // A pickup is tried only when hasStateBits(14) holds and hasStateBits(144) does not.
            if (hasStateBits(14) && !hasStateBits(144)) {

                if (ballFree && ballHeight <= 8192 && boundsOverlap(i, null, ballSlot)) {
                    ballFree = false;
                    applyUnitEffect(i, 256, 1);
                    // After a pickup, if isShotInFlight() holds and ballSlot's speed is at least
                    // 6400, the unit switches to mode 2 with moveKind 6 and decides an action at
                    // once.
                    if (isShotInFlight() && carSpeed[ballSlot] >= 6400) {
                        setUnitState(i, 2);
                        moveKind[i] = 6;
                        decideUnitAction(i);
                        return;
                    }
                    return;
                }
            }

            markPlayer(i);

            if (holdsBall[indexA[markedSlot[i]]]) {

                // A hit in the rangeType 4 box while carActive is clear triggers updateUnitAi 49,
                // whatever the cooldown.
                if (!carActive[i] && isInRange(directions[i], posX[i], posY[i], posX[indexA[markedSlot[i]]], posY[indexA[markedSlot[i]]], 4)) {
                    updateUnitAi(i, 49);
                }

                // On success this calls updateUnitAi 47. On failure the cooldown is set to 60,
                // which blocks this check for the next 20 frames, because it must fall below 40
                // first.
                if (hitBoxOverlap(i, indexA[markedSlot[i]]) && passCooldown[i] < 40) {

                    if (randomRange(0, 100) < levelThreshold[difficulty]) {
                        updateUnitAi(i, 47);
                    } else {
                        passCooldown[i] = 60;
                    }
                }
                // If either coordinate is unchanged, the frame counts as still. When both change,
                // the position is stored and the count resets, unless the marked unit is in mode
                // 14.
                if (posX[indexA[markedSlot[i]]] == markedLastX[i] || posY[indexA[markedSlot[i]]] == markedLastY[i]) {
                    guardTimer[i]++;

                } else {
                    markedLastX[i] = posX[indexA[markedSlot[i]]];
                    markedLastY[i] = posY[indexA[markedSlot[i]]];
                    if (aiMode[indexA[markedSlot[i]]] != 14) {
                        guardTimer[i] = 0;
                    }
                }
                // A marked unit in mode 1 inside the short rangeType 1 box gets the same
                // levelThreshold roll as the overlap case.
                if (passCooldown[i] < 40 && aiMode[indexA[markedSlot[i]]] == 1 && isInRange(directions[i], posX[i], posY[i], posX[indexA[markedSlot[i]]], posY[indexA[markedSlot[i]]], 1)) {
                    if (randomRange(0, 100) < levelThreshold[difficulty]) {
                        updateUnitAi(i, 47);
                    } else {
                        passCooldown[i] = 60;
                    }
                } else if (passCooldown[i] == 0 && isInRange(directions[i], posX[i], posY[i], posX[indexA[markedSlot[i]]], posY[indexA[markedSlot[i]]], 4)) {

                    // The decision follows relative facing. Same direction gives 0 with a 20
                    // percent chance and 1 otherwise. Opposite directions, which differ by 2,
                    // always give 0. Perpendicular gives 0 below 30, 1 from 30 to 36, and none
                    // above.
                    int decision = -1;
                    int action = randomRange(0, 100);
                    if (directions[i] == directions[indexA[markedSlot[i]]]) {
                        decision = (action < 20) ? 0 : 1;
                    } else if (directions[i] - directions[indexA[markedSlot[i]]] == 2 || directions[i] - directions[indexA[markedSlot[i]]] == -2) {
                        decision = 0;
                    } else if (action < 30) {
                        decision = 0;
                    } else if (action < 37) {
                        decision = 1;
                    }
                    // No decision, or a second roll at or above accuracy plus bonusByLevel, sets
                    // the cooldown to 20. Example: accuracy 55 with bonus 10 succeeds on rolls 0
                    // to 64.
                    if (decision < 0 || accuracy[i] + bonusByLevel[difficulty] <= randomRange(0, 100)) {
                        passCooldown[i] = 20;
                    } else {
                        updateUnitAi(i, decision == 1 ? 49 : 47);
                    }

                } else if (differs(attacksRight[i], posX[i] <= posX[indexA[markedSlot[i]]]) && differs(attacksRight[i], posX[indexA[markedSlot[i]]] > 56320)) {

                    // Swap marking targets with the nearest teammate
                    int j = findNearestMate(i, markedSlot[i], false);
                    // findNearestMate returns a slot, hence the indexA lookup. After the
                    // exchange, only this unit re-places its cursor and resets carSpeed to
                    // carSpeed2.
                    int temp = markedSlot[indexA[j]];
                    markedSlot[indexA[j]] = markedSlot[i];
                    markedSlot[i] = temp;

                    placeCursor(unitSlot[i], 12, 20, -20, 20);
                    carSpeed[i] = carSpeed2[i];

                }
            } else {
                // findBallInterceptor returns activeIndex or -1, and the values 3 and 7 are never
                // taken over.
                int target = findBallInterceptor(i);
                if (target >= 0 && target != 3 && target != 7 && differs(attacksRight[i], posX[indexA[markedSlot[i]]] > 56320)) {
                    int marker = -1;
                    int slot = 0;
                    // Finds the first of slots 0 to 7 whose unit already marks target; marker
                    // stays -1 when none does.
                    while (slot < 8) {
                        if (markedSlot[indexA[slot]] != target) {
                            slot++;
                        } else {
                            marker = slot;
                            break;
                        }
                    }

                    // This unit takes the mark when nobody has it, or when the current marker is
                    // no closer to target by squared distance; ties go to this unit. The old
                    // marker then receives this unit's previous slot.
                    if (marker == -1 || distanceSquared(posX[indexA[target]], posY[indexA[target]], posX[indexA[marker]], posY[indexA[marker]]) >= distanceSquared(posX[indexA[target]], posY[indexA[target]], posX[i], posY[i])) {
                        if (marker != -1) {
                            markedSlot[indexA[marker]] = markedSlot[i];
                            placeCursor(marker, 12, 20, -20, 20);
                            carSpeed[indexA[marker]] = carSpeed2[i];
                        }

                        markedSlot[i] = target;
                        placeCursor(unitSlot[i], 12, 20, -20, 20);
                        carSpeed[i] = carSpeed2[i];
                    }
                }
            }
        } else if (aiMode[i] == 14) {
            // Mode 14 plays animation 54 until done is set. It then returns to mode 0 with
            // animation 10, zero cursor offsets and carActive cleared.
            setUnitAnimation(i, 54, unitFlip[i]);
            if (done[i]) {
                setUnitState(i, 0);
                setUnitAnimation(i, 10, unitFlip[i]);
                placeCursor(unitSlot[i], 0, 0, 0, 0);
                carActive[i] = false;
            }
        } else {
            runUnitState(i);
        }
        clearMoveFlag(i);
    }

    /**
     * Steps unit i straight toward the destination by at most maxStep. It returns the distance
     * measured before the step, or 0 when already there; with moveHeld set, it returns the
     * distance without moving.
     */
    private static int moveTowardTarget(int i, int destX, int destY, int maxStep, int moveType, boolean facing) {
        int dy = destY - posY[i];
        int dx = destX - posX[i];
        int distance = estimateDistance(posX[i], posY[i], destX, destY);
        if (moveHeld[i]) {
            return distance;
        }
        if (distance == 0) {
            // At the destination, any set bit in the low 16 bits of carFlags keeps pose 1 or 0
            // according to holdsBall; with none set, the unit faces its default side with animation
            // 10.
            if ((carFlags[i] & 65535) != 0) {
                setUnitAnimation(i, holdsBall[i] ? 1 : 0, unitFlip[i]);
            } else {
                unitFlip[i] = attacksRight[i] ? 0 : 1;
                setUnitAnimation(i, 10, unitFlip[i]);
            }
            return 0;
        }
        if (distance <= maxStep) {
            deltaX[i] = dx;
            deltaY[i] = dy;
        } else {
            // Scales the step down to maxStep along the same heading, with integer division.
            // Example: dx 3000, dy 4000, distance 5000 and maxStep 1000 give deltas of 600 and
            // 800.
            deltaX[i] = (dx * maxStep) / distance;
            deltaY[i] = (dy * maxStep) / distance;
        }
        posX[i] = posX[i] + deltaX[i];
        posY[i] = posY[i] + deltaY[i];
        resolveCollision(i, facing);
        setAnimation(i, deltaX[i], deltaY[i], moveType);
        return distance;
    }

    /**
     * Walks unit i so it arrives in about the given number of frames. Frames 0 snaps x at once and
     * is the only case that returns true. The unit always faces its default side and sets its own
     * animation instead of calling setAnimation.
     */
    private static boolean walkToward(int i, int destX, int destY, int frames) {
        int dy = destY - posY[i];
        int dx = destX - posX[i];
        int distance = estimateDistance(posX[i], posY[i], destX, destY);
        // Frames needed at carSpeed2, plus one; carSpeed2[i] must be nonzero or this division
        // throws.
        int framesNeeded = (distance / carSpeed2[i]) + 1;
        directions[i] = attacksRight[i] ? 1 : 3;
        unitFlip[i] = attacksRight[i] ? 0 : 1;
        int anim = -1;
        if (frames == 1) {
            anim = receiveHeight[i] != 0 ? 81 : 77;
            // && binds tighter than ||. The offset applies when an active unit exists and this
            // unit's y is at or past its y, or when none exists and y is under 23040.
            if (activeIndex != -1 && posY[i] >= posY[indexA[activeIndex]] || activeIndex == -1 && posY[i] < 23040) {
                anim += altAnimOffset;
            }
        } else if (frames == 0) {
            // Only x is snapped; y keeps its value.
            posX[i] = posX[i] + dx;
            return true;
        } else if (skillAction == 32768) {
            anim = 3;
        } else {
            anim = 2;
        }
        if (anim != -1) {
            setUnitAnimation(i, anim, unitFlip[i]);
        }
        // If carSpeed2 would arrive early, idleSpeed is used; if late, speed is stretched to
        // distance / frames; if exact, carSpeed2 is kept. Example: distance 10000 at carSpeed2
        // 1000 needs 11 frames, so frames 5 gives speed 2000 and frames 20 gives idleSpeed[i].
        if (framesNeeded < frames) {
            carSpeed[i] = idleSpeed[i];
        } else if (framesNeeded > frames) {
            carSpeed[i] = distance / frames;
        } else {
            carSpeed[i] = carSpeed2[i];
        }

        if (skillAction == 32768) {
            carSpeed[i] = 2560;
        }
        if (distance <= carSpeed[i]) {
            deltaX[i] = dx;
            deltaY[i] = dy;
        } else {
            deltaX[i] = (dx * carSpeed[i]) / distance;
            deltaY[i] = (dy * carSpeed[i]) / distance;
        }
        posX[i] = posX[i] + deltaX[i];
        posY[i] = posY[i] + deltaY[i];

        // Unlike moveTowardTarget, this path clamps the new position and clears moveHeld.
        clampUnitPosition(i);
        moveHeld[i] = false;
        return false;
    }

    /**
     * Uses the default facing, not directions[i]. Because of the exclusive upper bound, only slots
     * 0 to 2 or 4 to 6 are checked, and the first hit is saved in blockTarget.
     */
    private static boolean findNearbyOpponent(int i, int rangeType, int x, int y) {
        int first = isHomeSide[i] ? 4 : 0;
        int last = isHomeSide[i] ? 7 : 3;
        int dir = attacksRight[i] ? 1 : 3;
        blockTarget[i] = -1;
        for (int slot = first; slot < last; slot++) {
            if (isInRange(dir, x, y, posX[indexA[slot]], posY[indexA[slot]], rangeType)) {
                blockTarget[i] = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in slots 0 to 3 or 4 to 7 for a unit not in mode 2 whose markedSlot equals
     * unitSlot[i]. It returns true only when this unit faces that unit horizontally and the box
     * reaching 8960 on the facing side and 768 behind overlaps it. A vertical facing or a clear
     * holdsBall returns false at once.
     */
    private static boolean tryTackleOpponent(int i) {
        boolean found = false;
        blockTarget[i] = -1;
        if (!holdsBall[i] || directions[i] == 0 || directions[i] == 2) {
            return false;
        }
        int first = isHomeSide[i] ? 4 : 0;
        int last = isHomeSide[i] ? 7 : 3;
        for (int slot = first; slot <= last; slot++) {
            if (markedSlot[indexA[slot]] == unitSlot[i] && aiMode[indexA[slot]] != 2) {
                int[] bounds;
                if (posX[i] <= posX[indexA[slot]]) {
                    if (directions[i] == 3) {
                        bounds = new int[]{-8960, -3328, 768, 3328};
                    } else {
                        bounds = new int[]{-768, -3328, 8960, 3328};
                    }
                    if (boundsOverlap(i, bounds, indexA[slot])) {
                        // An overlap while facing away leaves found false, so only facing the
                        // marker counts.
                        found = directions[i] == 3 ? false : true;
                    }
                } else {
                    if (directions[i] == 1) {
                        bounds = new int[]{-768, -3328, 8960, 3328};
                    } else {
                        bounds = new int[]{-8960, -3328, 768, 3328};
                    }
                    if (boundsOverlap(i, bounds, indexA[slot])) {
                        found = directions[i] == 1 ? false : true;
                    }
                }
                if (found) {
                    blockTarget[i] = slot;
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Returns activeIndex when isBallHeld holds, differs() is true, and that unit sits in this
     * unit's rangeType 0 box; otherwise returns -1.
     */
    private static int findBallInterceptor(int i) {
        if (isBallHeld() && differs(attacksRight[i], posX[i] > posX[activeIndex]) && isInRange(directions[i], posX[i], posY[i], posX[activeIndex], posY[activeIndex], 0)) {
            return activeIndex;
        }
        return -1;
    }

    // Whether (tx, ty) lies inside the reach box in front of (x, y) facing dir
    private static boolean isInRange(int dir, int x, int y, int tx, int ty, int rangeType) {
        // Box sizes by rangeType: 0 reaches 8448 ahead, 3584 behind and 3328 to each side. 4
        // reaches 8448 ahead and 1792 to each side. 3 starts 3584 ahead, reaches 11008 and spans
        // 4864 to each side. Any other value reaches 3328 ahead and 1280 to each side.
        int length;
        int width;
        int offset = 0;
        if (rangeType == 0) {
            length = 8448;
            width = 3328;
            offset = -3584;
        } else if (rangeType == 4) {
            length = 8448;
            width = 1792;
        } else if (rangeType == 3) {
            length = 11008;
            width = 4864;
            offset = 3584;
        } else {
            length = 3328;
            width = 1280;
        }
        int w = length;
        int h = width;
        // For directions 0 and 2 the two sizes swap and the offset is unused, so the box spans
        // width along y and length to each side in x.
        if (dir == 0 || dir == 2) {
            w = width;
            h = length;
        }

        boolean hit = false;
        // All bounds are strict, so a target exactly on an edge misses, and any other dir value
        // returns false. Example: dir 1, rangeType 4, unit at (0, 0) hits only targets with 0 < tx
        // < 8448 and -1792 < ty < 1792.
        if (dir == 1) {
            if (x + w > tx && x + offset < tx && y + h > ty && y - h < ty) hit = true;
        } else if (dir == 3) {
            if (x - w < tx && x - offset > tx && y + h > ty && y - h < ty) hit = true;
        } else if (dir == 2) {
            if (y + w > ty && y < ty && x + h > tx && x - h < tx) hit = true;
        } else if (dir == 0) {
            if (y - w < ty && y > ty && x + h > tx && x - h < tx) hit = true;
        }
        return hit;
    }

    private static void clearMoveFlag(int j) {
        moveHeld[j] = false;
    }

    /**
     * Type 1 picks the larger axis: horizontal gives 2 and faces by the sign of x, negative y
     * gives 4 facing 0, and otherwise 5 facing 2. Types 2, 16 and 8 give 10, 12 and 14 and face
     * the default side. Type 4 gives 0 and turns a vertical facing to the default side.
     */
    private static void setAnimation(int i, int x, int y, int type) {

        int cmd = 0;
        int dir = -1;

        if (type == 1) {
            // Ties go horizontal, so a zero movement takes this branch with cmd 2, leaves
            // directions unchanged and sets unitFlip from the current horizontal facing.
            if ((x >= 0 ? x : -x) >= (y >= 0 ? y : -y)) {
                cmd = 2;
                if (directions[i] == 1) {
                    unitFlip[i] = 0;
                } else if (directions[i] == 3) {
                    unitFlip[i] = 1;
                } else if (x < 0) {
                    unitFlip[i] = 1;
                }

                if (x < 0) {
                    dir = 3;
                    unitFlip[i] = 1;
                } else if (x > 0) {
                    dir = 1;
                    unitFlip[i] = 0;
                }

            } else if (y < 0) {
                cmd = 4;
                dir = 0;
                unitFlip[i] = 0;
            } else {
                cmd = 5;
                unitFlip[i] = 0;
                dir = 2;
            }
        } else if (type == 2) {
            cmd = 10;
        } else if (type == 16) {
            cmd = 12;
        } else if (type == 8) {
            cmd = 14;
        } else if (type == 4) {
            cmd = 0;
            if (!moveHeld[i] && (directions[i] == 0 || directions[i] == 2)) {
                dir = attacksRight[i] ? 1 : 3;
            }
        } else {
            cmd = -1;
            dir = -1;
        }

        if (dir != -1) {
            directions[i] = dir;
        }

        if (type > 0) {
            // 0x1a is bits 2, 8 and 16, the types that force the default facing; those types skip
            // the flipped offset.
            if ((type & 0x1a) != 0) {
                unitFlip[i] = attacksRight[i] ? 0 : 1;
                directions[i] = attacksRight[i] ? 1 : 3;
            } else if (cmd != 4) {
                // Flipped units get one added, for example 3 for horizontal walking and 6 for
                // walking toward larger y; 4 keeps its value.
                cmd = holdsBall[i] ? cmd + 1 : cmd;
            }
            if (!moveHeld[i]) {
                setUnitAnimation(i, cmd, unitFlip[i]);
            }
        }
    }

    /*
     * Runs the per-tick behaviour of each player in a football match as small state machines: passing
     * or dribbling moves, kicks, shots, chasing a loose ball, marking an opponent and trapping. All
     * per-unit data lives in parallel static arrays indexed by unit, while team slots are mapped to
     * units through indexA and the ball is itself a unit at ballSlot. Each routine starts its action
     * on the first call (setting an animation and an aiMode), then on later calls moves the unit by
     * its animation and acts when done turns true. Key input is buffered in firePending and
     * movePending, which applyMoveOrPass turns into a kick or a shot once the current action ends. The
     * ballFree flag is cleared by whichever routine first claims or releases the ball, so each release
     * fires its ball events only once.
     */

    /**
     * Holds every match value in static fields, so all routines share one state and must run on the
     * game thread.
     */

    public static int mainTimer;
    public static int menuChoice;
    public static int gamePhase;
    static Image fieldImage;
    static int fieldOffset;
    public static boolean soundEnabled;
    public static boolean userActionDone;
    public static boolean aimLocked;
    public static char[] aux1;

    /**
     * Handles state 1. The first call picks a move with chooseAction and enters that state; later
     * calls count ticks in actionTimer and may break into a kick. When the animation finishes, the
     * unit goes back to state 0 and acts on any buffered key.
     */
    private static void updatePass(int unit, int mode) {
        if (aiMode[unit] != 1) {
            setUnitAnimation(unit, chooseAction(unit, mode), unitFlip[unit]);
            setUnitState(unit, 1);
            // Re-armed for each new move so that the receiver is alerted at most once per move.
            contactMade[unit] = false;
        } else {
            if (!specialPlay) {
                readActionKeys();
                // A kick can only break in during animation 30, and only while the unit faces its
                // attacking direction: action code 0 when attacking right, 1 when attacking left.
                if (animIds[unit] == 30 && (attacksRight[unit] ? unitFlip[unit] == 0 : unitFlip[unit] == 1)) {
                    // Units with isHomeSide set may kick on a buffered fire during the first eight
                    // ticks; other units get one random roll, on exactly tick 8.
                    if (actionTimer[unit] < 8 && isHomeSide[unit]) {
                        if (firePending && (unitFlip[unit] == 0 && attacksRight[unit] || unitFlip[unit] == 1 && !attacksRight[unit])) {
                            performKick(unit);
                        }
                    } else if (actionTimer[unit] == 8 && !isHomeSide[unit]) {
                        // Chance to shoot grows the closer the player is to the goal
                        int chance = posX[unit] < 26112 ? 30 : posX[unit] < 56320 ? 20 : 0;
                        if (randomRange(0, 100) < chance) {
                            performKick(unit);
                        }
                    }
                }
            }
            actionTimer[unit]++;
        }
        if (done[unit]) {
            applyHitEffects(1, isHomeSide[unit]);
            setUnitState(unit, 0);
            setUnitAnimation(unit, holdsBall[unit] ? 1 : 0, unitFlip[unit]);
            // Action type 4 (animation 13 from chooseAction) skips the end-of-move team event and
            // the hand-off to the receiver.
            if (actionType[unit] != 4) {
                addScore(12, 0, isHomeSide[unit]);
                if (isHomeSide[unit]) {
                    userActionDone = true;
                    setUnitAnimation(baseSlots[0], 1, 0);
                }
                // The receiver is only pulled into state 2 if it is not already in state 2 or 23
                // and the ball has not been claimed.
                if (blockTarget[unit] != -1 && ballFree && aiMode[indexA[blockTarget[unit]]] != 2
                        && aiMode[indexA[blockTarget[unit]]] != 23) {
                    ballFree = false;
                    setUnitState(indexA[blockTarget[unit]], 2);
                    moveKind[indexA[blockTarget[unit]]] = 7;
                }
            }
            // The move ends here, so any fire or move key buffered during it now starts a kick or
            // a shot.
            applyMoveOrPass(unit);
            return;
        }
        // While the animation still runs, a unit holding the ball moves by the frame offsets and
        // alerts its receiver once it comes within pass range.
        if (holdsBall[unit]) {
            moveByAnimation(unit);
            if (!contactMade[unit] && ballFree && blockTarget[unit] != -1 && hitBoxOverlap(unit, indexA[blockTarget[unit]])
                    && aiMode[indexA[blockTarget[unit]]] != 2
                    && aiMode[indexA[blockTarget[unit]]] != 23) {
                contactMade[unit] = true;
                ballFree = false;
                setUnitState(indexA[blockTarget[unit]], 2);
                moveKind[indexA[blockTarget[unit]]] = 2;
            }
        }
    }

    /**
     * Chooses the animation for a new move and sets actionType (2 by default, 1, 3 or 4 for
     * special variants). Mode 0 reads heldKeyMask; mode 1 rolls rand from randomRange(0, 5); mode 2
     * fixes rand at 5. Both non-zero modes swap heldKeyMask for a fixed mask. The first matching rand
     * value or key mask in the cascade wins. With mode 0 and no matching key, action 0 is
     * returned.
     */
    private static int chooseAction(int unit, int mode) {
        int action = 0;
        int rand = -1;
        int attrib = heldKeyMask;
        if (mode == 1) {
            rand = randomRange(0, 5);
            attrib = 268435456;
        } else if (mode == 2) {
            rand = 5;
            attrib = 268435456;
        }
        actionType[unit] = 2;
        // rand 0 or key 2048 or 512 gives 25; rand 1 or key 131072 or 32768 gives 27.
        if (rand != 0 && !hasFlag(attrib, 2048) && !hasFlag(attrib, 512)) {
            if (rand != 1 && !hasFlag(attrib, 131072) && !hasFlag(attrib, 32768)) {
                if (rand != 2 && !hasFlag(attrib, 1025)) {
                    if (rand != 3 && !hasFlag(attrib, 65538)) {
                        if (rand != 4 && !hasFlag(attrib, 16392) && !hasFlag(attrib, 4100)) {
                            if (rand == 5) {
                                int pick;
                                if ((pick = randomRange(0, 4)) == 0) {
                                    action = 25;
                                } else if (pick == 1) {
                                    action = 27;
                                } else if (pick == 2) {
                                    action = 32;
                                } else if (pick == 3) {
                                    action = 34;
                                }
                            }
                        } else {
                            // Looks for a team mate just ahead in the facing direction; facing 0
                            // or 2 leaves diffX at 0, so no pass-through is possible.
                            int passThrough = 0;
                            if (blockTarget[unit] != -1) {
                                int diffX = 0;
                                if (directions[unit] == 1) {
                                    diffX = posX[indexA[blockTarget[unit]]] - posX[unit];
                                } else if (directions[unit] == 3) {
                                    diffX = posX[unit] - posX[indexA[blockTarget[unit]]];
                                }
                                int diffY = posY[unit] - posY[indexA[blockTarget[unit]]];
                                // For example, a unit at x 10000 facing 1 with the target at x
                                // 15000 gives diffX 5000, inside 3584 to 6400; if diffY is also
                                // inside -1536 to 2304, the target is sent into state 2.
                                if (diffX >= 3584 && diffX <= 6400 && diffY >= -1536 && diffY <= 2304) {
                                    passThrough = 1;
                                }
                            }
                            if (passThrough != 0) {
                                action = 25;
                                actionType[unit] = 3;
                                setUnitState(indexA[blockTarget[unit]], 2);
                                moveKind[indexA[blockTarget[unit]]] = 2;
                            } else {
                                action = 30;
                            }
                            // A key opposite to the facing direction overrides the move with
                            // animation 13 and type 4, but a target already sent into state 2
                            // above stays there.
                            if (directions[unit] == 1 && hasFlag(attrib, 4100) || directions[unit] == 3 && hasFlag(attrib, 16392)) {
                                actionType[unit] = 4;
                                action = 13;
                            }
                        }
                    } else {
                        // rand 3 or key 65538 picks among 27, 30 and 34; pick 3 gives 27 again
                        // with action type 1.
                        int pick;
                        if ((pick = randomRange(0, 4)) == 0) {
                            action = 27;
                        } else if (pick == 1) {
                            action = 30;
                        } else if (pick == 2) {
                            action = 34;
                        } else if (pick == 3) {
                            action = 27;
                            actionType[unit] = 1;
                        }
                    }
                } else {
                    // rand 2 or key 1025 picks 25 or 30; pick 2 gives 25 with action type 1.
                    int pick;
                    if ((pick = randomRange(0, 3)) == 0) {
                        action = 25;
                    } else if (pick == 1) {
                        action = 30;
                    } else if (pick == 2) {
                        action = 25;
                        actionType[unit] = 1;
                    }
                }
            } else {
                action = 27;
            }
        } else {
            action = 25;
        }
        return action;
    }

    /**
     * Returns true only while keys are held and either a key points toward the side of ballX that
     * the unit faces, or one of the keys 1025, 65538, 4100 or 16392 is down.
     */
    private static boolean shouldDefend(int unit, int ballX) {
        if (heldKeyMask != 0 && (directions[unit] == 1 && posX[unit] < ballX && (isKeyPressed(2048) || isKeyPressed(131072))
                || directions[unit] == 3 && posX[unit] > ballX && (isKeyPressed(512) || isKeyPressed(32768)) || isKeyPressed(1025) || isKeyPressed(65538) || isKeyPressed(4100)
                || isKeyPressed(16392))) {
            return true;
        }
        return false;
    }

    private static void readActionKeys() {
        // Key 256 takes precedence and cancels a buffered move; if neither key is down, both flags
        // keep their values.
        if (isKeyPressed(256)) {
            firePending = true;
            movePending = false;
            return;
        }
        if (isKeyPressed(8208)) {
            firePending = false;
            movePending = true;
        }
    }

    /**
     * Only units with isHomeSide set act on the buffered flags; for any other unit both flags are
     * cleared, so input does not carry over into a later action.
     */
    private static void applyMoveOrPass(int unit) {
        if (firePending && isHomeSide[unit]) {
            performKick(unit);
            return;
        }
        if (movePending && isHomeSide[unit]) {
            performShoot(unit);
            return;
        }
        firePending = false;
        movePending = false;
    }

    /**
     * Handles a kick in two phases. Any call outside state 4 picks the kick animation and enters
     * state 4. Later calls wait for the animation to finish, then launch the ball and play the
     * follow-through.
     */
    private static void performKick(int unit) {
        if (aiMode[unit] != 4) {
            directions[unit] = attacksRight[unit] ? 1 : 3;
            unitFlip[unit] = attacksRight[unit] ? 0 : 1;
            int forced = 0;
            int anim;
            // Scripted actions 128, 65536 and 64 use animation 45 and 256 uses 91; a kick out of a
            // pass move adds altAnimOffset to the current animation. Every other branch picks 35
            // whatever the position.
            if (skillAction != 128 && skillAction != 65536) {
                if (skillAction == 256) {
                    anim = 91;
                } else if (skillAction == 64) {
                    anim = 45;
                } else if (aiMode[unit] == 1) {
                    animIds[unit] += altAnimOffset;
                    anim = animIds[unit];
                } else if (attacksRight[unit] && posX[unit] > 94208 || !attacksRight[unit] && posX[unit] < 16384) {
                    if (posY[unit] < 13824) {
                        anim = 35;
                    } else if (posY[unit] > 29184) {
                        anim = 35;
                    } else {
                        anim = 35;
                    }
                } else {
                    anim = 35;
                }
            } else {
                anim = 45;
            }
            setUnitAnimation(unit, anim, unitFlip[unit]);
            setUnitState(unit, 4);
            firePending = false;
            movePending = false;
            return;
        }
        if (done[unit]) {
            int launch = -1;
            // The launch strength depends on the wind-up animation: 31, 35 and 42 give 5, 38 gives
            // 7, and 45, 87 and 91 give 9. Any other animation ends the kick.
            switch (animIds[unit]) {
                case 31:
                case 35:
                case 42:
                    launch = 5;
                    break;
                case 38:
                    launch = 7;
                    break;
                case 45:
                case 87:
                case 91:
                    launch = 9;
                    break;
                default:
                    setUnitState(unit, 0);
                    setUnitAnimation(unit, 0, unitFlip[unit]);
                    if (isHomeSide[unit]) {
                        releaseKickKeys();
                    }
                    break;
            }
            if (launch != -1) {
                SpriteSheet.playSound(8);
                // In a scripted play, the first team-mate slot more than 12800 ahead in the
                // attacking direction, with posY strictly between 17664 and 25344, becomes
                // lastCarIndex. Slots 4 to 6 are scanned for isHomeSide units and 0 to 2 for the
                // rest.
                if (specialPlay && !aimLocked && skillAction != 65536) {
                    lastCarIndex = -1;
                    int from = isHomeSide[unit] ? 4 : 0;
                    int to = isHomeSide[unit] ? 7 : 3;
                    for (int slot = from; slot < to; slot++) {
                        int ahead;
                        if ((ahead = attacksRight[unit] ? posX[indexA[slot]] - posX[unit] : posX[unit] - posX[indexA[slot]]) > 12800
                                && posY[indexA[slot]] > 17664 && posY[indexA[slot]] < 25344) {
                            lastCarIndex = slot;
                            break;
                        }
                    }
                }
                // The ball leaves with carOffsets[unit][2] only if no other routine has claimed
                // it first.
                if (ballFree) {
                    ballFree = false;
                    addScore(8, 0, isHomeSide[unit]);
                    applyUnitEffect(unit, 8, 1);
                    setAttackLevel(launch, carOffsets[unit][2]);
                }
                // The follow-through is the next animation, so 35 becomes 36. Because 36 is not a
                // wind-up case, its finish falls to the default branch and ends the kick.
                if (animIds[unit] == 31) {
                    setUnitAnimation(unit, 43, unitFlip[unit]);
                } else {
                    setUnitAnimation(unit, animIds[unit] + 1, unitFlip[unit]);
                }
                kickTimer = 0;
            }
        }
        // Animation 0 means the kick has ended, so the unit stops moving by frame offsets.
        if (animIds[unit] != 0) {
            moveByAnimation(unit);
        }
    }

    // After a kick of the key-controlled team the held kick keys are dropped, so the next player
    // acts only on a new press.
    private static void releaseKickKeys() {
        clearKeyEdges();
    }

    /**
     * Handles a shot or pass in two phases: setup outside states 3 and 16, then per-tick charge
     * checks and release when each animation finishes. The release and follow-through animations
     * chain by adding 1 to the animation id.
     */
    private static void performShoot(int unit) {
        if (aiMode[unit] != 3 && aiMode[unit] != 16) {
            // Mask 0x1810 covers scripted actions 16, 2048 and 4096, which keep their preset
            // receiver. Any other value picks the nearest team mate with findNearestMate.
            if ((skillAction & 0x1810) == 0) {
                passTargets[unit] = findNearestMate(unit, -1, false);
                if (!isHomeSide[unit] && findNearbyOpponent(indexA[passTargets[unit]], 0, posX[indexA[passTargets[unit]]], posY[indexA[passTargets[unit]]])) {
                    // If the pass is blocked, a unit without isHomeSide takes the first of slots 4 to
                    // 6 that is neither its own slot nor the blocked one.
                    for (int slot = 4; slot <= 6; slot++) {
                        if (slot != unitSlot[unit] && slot != passTargets[unit]) {
                            passTargets[unit] = slot;
                            break;
                        }
                    }
                }
            }
            int faceGoal = 0;
            if (directions[unit] == 0 || directions[unit] == 2) {
                directions[unit] = attacksRight[unit] ? 1 : 3;
                unitFlip[unit] = attacksRight[unit] ? 0 : 1;
            }
            int margin = attacksRight[unit] ? 8192 : -8192;
            int anim;
            // Animation 17 is chosen when the receiver is more than 8192 behind the facing
            // direction. For example, a unit at x 50000 facing 1 with the receiver at 40000 gives
            // 40000 + 8192 = 48192 < 50000, so 17; otherwise 15.
            if (posX[indexA[passTargets[unit]]] + margin < posX[unit] && directions[unit] == 1 || posX[indexA[passTargets[unit]]] + margin > posX[unit] && directions[unit] == 3) {
                anim = 17;
            } else {
                anim = 15;
            }
            kickType = 0;
            if (skillAction == 16) {
                faceGoal = 1;
                anim = 87;
            } else if (skillAction != 4096 && skillAction != 2048) {
                if (skillAction == 131072) {
                    faceGoal = 1;
                    anim = 45;
                    kickType = 2;
                }
            } else {
                faceGoal = 1;
                anim = 84;
            }
            if (faceGoal != 0) {
                directions[unit] = attacksRight[unit] ? 1 : 3;
                unitFlip[unit] = attacksRight[unit] ? 0 : 1;
            }
            setUnitAnimation(unit, anim, unitFlip[unit]);
            setUnitState(unit, 3);
            firePending = false;
            movePending = false;
            shouldShoot = false;
            return;
        }
        // Units with isHomeSide set charge with key 8208 and others with shouldShoot; a scripted
        // play never charges.
        boolean charging = isHomeSide[unit] ? isKeyPressed(8208) : shouldShoot;
        if (specialPlay) {
            charging = false;
        }
        // The height is fixed once, during wind-up 15 or 17. posY in 11520 to 16384 or 32512 to
        // 37376 gives height 2, other rows give 1. A unit without isHomeSide whose receiver is more
        // than 12800 ahead in x keeps a ground shot.
        if (aiMode[unit] == 3 && kickType == 0 && charging && (animIds[unit] == 15 || animIds[unit] == 17)) {
            if (posY[unit] > 11520 && posY[unit] < 16384 || posY[unit] > 32512 && posY[unit] < 37376) {
                kickType = 2;
            } else {
                kickType = 1;
                if (!isHomeSide[unit] && posX[unit] - posX[indexA[passTargets[unit]]] < -12800) {
                    kickType = 0;
                }
            }
        }
        if (done[unit]) {
            switch (animIds[unit]) {
                // Release animations fire ball event 2, then a raised or ground event, and advance
                // to their follow-through.
                case 15:
                case 17:
                case 23:
                case 45:
                case 84:
                case 87:
                    receiveHeight[unit] = 0;
                    if (ballFree) {
                        applyUnitEffect(unit, 2, 1);
                        if (kickType != 0) {
                            applyUnitEffect(unit, 1048576, 1);
                        } else {
                            applyUnitEffect(unit, 16, 1);
                        }
                        ballFree = false;
                    }
                    setUnitAnimation(unit, animIds[unit] + 1, unitFlip[unit]);
                    return;
                case 16:
                case 18:
                case 20:
                case 22:
                case 24:
                case 85:
                case 88:
                    // Follow-throughs go to animation 0, which ends the shot through the default
                    // branch once it finishes.
                    setUnitAnimation(unit, 0, unitFlip[unit]);
                    return;
                case 19:
                case 21:
                    applyUnitEffect(unit, 16, 1);
                    setUnitAnimation(unit, animIds[unit] + 1, unitFlip[unit]);
                    return;
                default:
                    setUnitState(unit, 0);
                    break;
            }
        }
    }

    /**
     * Walks to the target at base speed and settles only once, since reachedTarget is only set here and
     * never cleared in this routine.
     */
    private static void walkToTarget(int unit) {
        carSpeed[unit] = carSpeed2[unit];
        int dpath;
        // Arrival is a zero return from moveTowardTarget, or, for units flagged in moveHeld, any
        // return of 1536 or less.
        if (!reachedTarget[unit] && ((dpath = moveTowardTarget(unit, targetX[unit], targetY[unit], carSpeed[unit], 1, true)) == 0 || moveHeld[unit] && dpath <= 1536)) {
            reachedTarget[unit] = true;
            // A non-zero low 16 bits in carFlags keep the current facing with the idle or holding
            // animation; otherwise the unit turns to its attacking direction and plays animation
            // 10.
            if ((carFlags[unit] & 0xffff) != 0) {
                setUnitAnimation(unit, holdsBall[unit] ? 1 : 0, unitFlip[unit]);
                return;
            }
            unitFlip[unit] = attacksRight[unit] ? 0 : 1;
            setUnitAnimation(unit, 10, unitFlip[unit]);
        }
    }

    /**
     * Runs the chase toward a loose ball and drops to state 0 once the ball is no longer loose.
     */
    private static void chaseBall(int unit) {
        carSpeed[unit] = carSpeed2[unit];
        if (isBallLoose()) {
            if (isKeyPressed(256)) {
                firePending = true;
            } else if (heldKeyMask != 0) {
                firePending = false;
            }
            // An unfinished animation above 11 is left to play out before the unit moves again.
            if (animIds[unit] > 11 && !done[unit]) {
                return;
            }
            moveTowardTarget(unit, posX[ballSlot], posY[ballSlot], carSpeed[unit], 1, true);
            int reach = 8192;
            if (isHomeSide[unit] && firePending) {
                reach = 11776;
            }
            // For a unit with isHomeSide set, a buffered fire widens the reach from 8192 to 11776.
            if (ballFree && boundsOverlap(unit, null, ballSlot) && ballHeight <= reach) {
                holdsBall[unit] = true;
                ballFree = false;
                applyUnitEffect(unit, 1, 1);
                addStateBits(0);
                receiveHeight[unit] = 0;
                // The contact distance sets receiveHeight: above 7168 gives 2, 4096 to 7168 gives 1,
                // below that 0. For example, ballHeight 5000 gives 1.
                if (ballHeight > 7168) {
                    receiveHeight[unit] = 2;
                } else if (ballHeight >= 4096) {
                    receiveHeight[unit] = 1;
                }
                boolean shootNow = false;
                if (isHomeSide[unit]) {
                    shootNow = firePending;
                } else if (posX[unit] < 26112 && posY[unit] >= 13824 && posY[unit] <= 29184) {
                    shootNow = randomRange(0, 100) < 90;
                } else if (posX[unit] < 56320) {
                    shootNow = randomRange(0, 100) < 30;
                }
                if (shootNow) {
                    firePending = false;
                    int anim;
                    if (receiveHeight[unit] == 2) {
                        anim = 38;
                    } else if (receiveHeight[unit] == 1 && (attacksRight[unit] && posX[unit] > 80896 || !attacksRight[unit] && posX[unit] < 26112)) {
                        anim = 38;
                    } else {
                        anim = 35;
                    }
                    directions[unit] = attacksRight[unit] ? 1 : 3;
                    unitFlip[unit] = attacksRight[unit] ? 0 : 1;
                    setUnitAnimation(unit, anim, unitFlip[unit]);
                    setUnitState(unit, 4);
                    // The state is already 4, so performKick skips its setup and keeps the
                    // animation chosen here.
                    performKick(unit);
                    return;
                }
                // Without a shot, the unit keeps the ball and switches to state 11 to carry it.
                setUnitState(unit, 11);
                updateUnitStance(unit);
                return;
            }
        } else {
            if (isHomeSide[unit]) {
                firePending = false;
            }
            setUnitState(unit, 0);
        }
    }

    /**
     * Keeps the unit in a box relative to the opponent in markedSlot[unit]. L and R give the
     * distance behind the opponent along x, and top and bottom give the vertical band, all shifted
     * left by 8 before comparison. For example, R 35 becomes 8960.
     */
    private static void markPlayer(int unit) {
        int L = 35;
        int R = 49;
        int top = -21;
        int bottom = -7;
        boolean avoid = true;
        // The band is above the opponent by default and moves below when the opponent's posY is
        // under 23040.
        if (posY[indexA[markedSlot[unit]]] < 23040) {
            top = 7;
            bottom = 21;
        }
        boolean matchMode = carActive[unit];
        boolean isActive = carActive[unit];
        // Once the opponent passes 71168 (attacking right) or goes under 38912 (attacking left),
        // the active marker stops shadowing and holds a position relative to x 56320.
        if ((attacksRight[unit] ? posX[indexA[markedSlot[unit]]] > 71168 : posX[indexA[markedSlot[unit]]] < 38912) && carActive[unit]) {
            isActive = false;
            pressCount[unit] = 0;
            if (!holdsBall[indexA[markedSlot[unit]]]) {
                guardTimer[unit] = 0;
                // Without the ball, the marker moves back to a spot 42 to 63 units (shifted by 8)
                // from 56320 if it is not already 8960 to 17920 away. For example, when attacking
                // right, posX 50000 is only 6320 away, so an offset of 50 << 8 = 12800 sends it to
                // 43520.
                if (attacksRight[unit] ? 56320 - posX[unit] > 17920 || 56320 - posX[unit] < 8960
                        : posX[unit] - 56320 > 17920 || posX[unit] - 56320 < 8960) {
                    int offx = randomRange(42, 63) << 8;
                    targetX[unit] = 56320 + (attacksRight[unit] ? -offx : offx);
                    targetY[unit] = posY[unit];
                    clampTargetPosition(unit);
                }
            } else if (attacksRight[unit] ? posX[unit] - 56320 > 8960 || posX[unit] - 56320 < 0
                    : 56320 - posX[unit] > 8960 || 56320 - posX[unit] < 0) {
                int offx = randomRange(7, 28) << 8;
                targetX[unit] = 56320 + (attacksRight[unit] ? offx : -offx);
                targetY[unit] = posY[unit];
                clampTargetPosition(unit);
            }
        } else {
            if (!holdsBall[indexA[markedSlot[unit]]]) {
                L = 35;
                R = 56;
                guardTimer[unit] = 0;
                pressCount[unit] = 0;
                carActive[unit] = true;
            } else {
                top = -6;
                bottom = 6;
            }
            if (attacksRight[unit] ? posX[indexA[markedSlot[unit]]] <= 26112 : posX[indexA[markedSlot[unit]]] >= 80896) {
                L = 28;
                R = 35;
            }
            if (!carActive[unit]) {
                // An inactive marker gets a guard timer just above its weight penalty, which
                // forces the fixed-offset retreat below on this same tick.
                guardTimer[unit] = getGuardTimeout(unit) + 1;
            }
        }
        // An active marker whose target has left the box is given a new spot in the box at base
        // speed.
        if (isActive && (attacksRight[unit] && (targetX[unit] >= posX[indexA[markedSlot[unit]]] || targetX[unit] <= posX[indexA[markedSlot[unit]]] - (R << 8))
                || !attacksRight[unit] && (targetX[unit] <= posX[indexA[markedSlot[unit]]] || targetX[unit] >= posX[indexA[markedSlot[unit]]] + (R << 8))
                || targetY[unit] < posY[indexA[markedSlot[unit]]] + (top << 8) || targetY[unit] > posY[indexA[markedSlot[unit]]] + (bottom << 8))) {
            carSpeed[unit] = carSpeed2[unit];
            placeCursor(unitSlot[unit], L, R, top, bottom);
        } else if (attacksRight[unit] && targetX[unit] > posX[indexA[markedSlot[unit]]] - (L << 8)
                || !attacksRight[unit] && targetX[unit] < posX[indexA[markedSlot[unit]]] + (L << 8)) {
            carSpeed[unit] = idleSpeed[unit];
            pressCount[unit]++;
            if (pressCount[unit] > pressCountLimits[0]) {
                L = 28;
                R = 35;
            }
            placeCursor(unitSlot[unit], L, R, top, bottom);
        } else {
            carSpeed[unit] = carSpeed2[unit];
        }
        // When the guard timer exceeds the weight penalty, the marker is given a fixed cursor
        // offset of 6 or -6 with no vertical band, and obstacle avoidance is turned off for this
        // move.
        if (guardTimer[unit] > getGuardTimeout(unit)) {
            carSpeed[unit] = carSpeed2[unit];
            int v = attacksRight[unit] ? -6 : 6;
            placeCursor(unitSlot[unit], v, v, 0, 0);
            carActive[unit] = matchMode;
            avoid = false;
        }
        int dpath;
        // Moving at lane speed uses move mode 2 instead of 1.
        if ((dpath = moveTowardTarget(unit, targetX[unit], targetY[unit], carSpeed[unit], carSpeed[unit] == idleSpeed[unit] ? 2 : 1, avoid)) == 0 || moveHeld[unit] && dpath <= 1536) {
            // On arrival, the spot is redrawn when the countdown reaches zero, or when differs
            // reports a mismatch between attacksRight and the target being at or before the
            // opponent.
            if (actionTimer[unit]-- == 0 || differs(attacksRight[unit], targetX[unit] <= posX[indexA[markedSlot[unit]]])) {
                carSpeed[unit] = idleSpeed[unit];
                placeCursor(unitSlot[unit], L, R, top, bottom);
                carActive[unit] = matchMode;
            }
            unitFlip[unit] = attacksRight[unit] ? 0 : 1;
            directions[unit] = attacksRight[unit] ? 1 : 3;
            setUnitAnimation(unit, 0, unitFlip[unit]);
        }
        // Refills the countdown with 21 to 35 ticks whenever it has run out, including when it
        // went below zero above.
        if (actionTimer[unit] <= 0) {
            actionTimer[unit] = randomRange(21, 35);
        }
    }

    /**
     * Traps the ball with animation 44 in state 14, then returns to state 0 holding the ball and
     * acts on any buffered key.
     */
    private static void trapBall(int unit) {
        if (aiMode[unit] != 14) {
            if (!specialPlay && isHomeSide[unit]) {
                int from = isHomeSide[unit] ? 4 : 0;
                int to = isHomeSide[unit] ? 7 : 3;
                // An unscripted isHomeSide unit looks through slots 4 to 7 for the opponent marking
                // it, stores that slot in blockTarget, and pulls that marker into state 14 at this
                // unit's speed. The marker is left alone if it is in state 2 or 23 or is not
                // active.
                for (int slot = from; slot <= to; slot++) {
                    if (markedSlot[indexA[slot]] == unitSlot[unit]) {
                        blockTarget[unit] = slot;
                        if (aiMode[indexA[blockTarget[unit]]] != 2 && aiMode[indexA[blockTarget[unit]]] != 23 && carActive[indexA[blockTarget[unit]]]) {
                            setUnitState(indexA[blockTarget[unit]], 14);
                            carSpeed[indexA[blockTarget[unit]]] = carSpeed2[unit];
                        }
                        break;
                    }
                }
            }
            setUnitAnimation(unit, 44, unitFlip[unit]);
            setUnitState(unit, 14);
        }
        if (done[unit]) {
            setUnitAnimation(unit, 1, unitFlip[unit]);
            setUnitState(unit, 0);
            addScore(2, 0, isHomeSide[unit]);
            applyMoveOrPass(unit);
            return;
        }
        if (!specialPlay) {
            readActionKeys();
        }
        moveByAnimation(unit);
    }

    // Advances the player by the offset of the current animation frame
    private static void moveByAnimation(int unit) {
        // Action code 1 mirrors the frame's x offset, so the same animation data serves both
        // facing directions.
        int sign = unitFlip[unit] == 1 ? -1 : 1;
        // A non-zero hiddenFlags freezes the unit for that tick; the step arrays are zeroed so other
        // readers see no motion.
        if (hiddenFlags[unit] == 0) {
            deltaX[unit] = sign * sprites[spriteIds[unit]].getDeltaX(animIds[unit], animFrameIndex[unit]);
            deltaY[unit] = sprites[spriteIds[unit]].getDeltaY(animIds[unit], animFrameIndex[unit]);
        } else {
            deltaX[unit] = 0;
            deltaY[unit] = 0;
        }
        posX[unit] += deltaX[unit];
        posY[unit] += deltaY[unit];
        // Collisions are resolved after every step, so the position may end up different from posX
        // plus deltaX.
        resolveCollision(unit, false);
    }

    /*
     * Per-frame state handlers for the units of a match, all working on static parallel arrays indexed
     * by unit number, with indexA translating the indices kept in markedSlot, activeIndex,
     * dropIndex and blockTarget into those unit numbers. Each handler serves one aiMode value. On its
     * first call it turns the unit, picks an animation and switches state. On later calls it moves the
     * unit, watches done[] to chain animations, and finally returns the unit to state 0 or 7. A unit
     * takes the ball by clearing the shared ballFree flag, usually also setting its own holdsBall flag,
     * so later units in the same frame find it taken. updateUnitStance can hand a frame on to
     * updateUnitMove or updateUnitCharge, and updateUnitSkill always runs chooseSkillAction first so that
     * skillAction holds the action to perform.
     */


    /**
     * Length of one step: computeNextStep moves unitNextX by this much forward or toward the
     * target, and uses the same literal 0x6400 for its vertical step when it has no target.
     */
    public static final int POINT_SCALE = 0x6400;
    public static final int[] difficultyBonus = {20, 30, 40};
    public static final int[] difficultyDelays = {3, 2, 1};

    public static DirectGraphics gr;
    public static int menuState;
    public static int tick;

    public static int keyCode;
    public static int keyFlags;

    static long ellapsedTime;

    static Image backgroundImage;

    static int backgroundOffsetX;
    static int backgroundOffsetY;
    static int backgroundSpriteIndex;
    static int backgroundFrameCounter;

    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int closestCarIndex;
    public static int closestAiCarIndex;
    public static int minBallDistance;
    public static int pauseStateCounter;
    public static int pauseStateCounter2;
    public static int unpauseCounter;
    public static int pulseStateCounter;


    /**
     * Runs a unit in state 5 or 23. The first call, made while aiMode holds any other value, aims
     * the unit and starts the action; later calls move it and test contact with the ballSlot
     * unit or the markedSlot unit.
     */
    private static void updateUnitAi(int carIdx, int targetIdx) {
        // With targetIdx 49 the unit heads for the ballSlot unit in state 23 and takes its
        // animation from computeNextStep; otherwise it faces its markedSlot unit in state 5 and
        // targetIdx is used as the animation.
        if (aiMode[carIdx] != 5 && aiMode[carIdx] != 23) {
            if (targetIdx == 49) {
                targetIdx = computeNextStep(carIdx, true);
                
                directions[carIdx] = (posX[carIdx] < posX[ballSlot] ? 1 : 3);
                unitFlip[carIdx] = (posX[carIdx] < posX[ballSlot] ? 0 : 1);
                
                setUnitState(carIdx, 23);
                moveLocked = false;
                
                SpriteSheet.playSound(7);
            } else {
                // With no markedSlot (-1) the unit faces unit 0 instead. Direction 1 pairs with
                // actionCode 0 and direction 3 with actionCode 1, as everywhere in this class.
                final int playerX = (markedSlot[carIdx] != -1 ? posX[indexA[markedSlot[carIdx]]] : posX[0]);
                directions[carIdx] = (posX[carIdx] < playerX ? 1 : 3);
                unitFlip[carIdx] = ((posX[carIdx] < playerX) ? 0 : 1);
                
                setUnitState(carIdx, 5);
            }
            
            // Reset for each new action so that a fresh contact can register below; passCooldown
            // is set to 40 at the same time.
            contactMade[carIdx] = false;
            carActive[carIdx] = true;
            
            setUnitAnimation(carIdx, targetIdx, unitFlip[carIdx]);
            
            passCooldown[carIdx] = 40;
        }
        
        // Animation 47 steps to 48 once the unit holds the ball.
        if (holdsBall[carIdx] && animIds[carIdx] == 47) {
            animIds[carIdx] += 1;
        }
        
        moveByAnimation(carIdx);
        
        // In state 23 the unit's deltaX is taken back out of posX, and its magnitude becomes the
        // speed toward the point computeNextStep stored; for example, deltaX -300 gives speed 300.
        if (aiMode[carIdx] == 23) {
            posX[carIdx] -= deltaX[carIdx];
            
            carSpeed[carIdx] = ((deltaX[carIdx] < 0) ? -deltaX[carIdx] : deltaX[carIdx]);
            
            moveTowardTarget(carIdx, unitNextX[carIdx], unitNextY[carIdx], carSpeed[carIdx], 0, false);
        }
        
        // Contact checks run only while the ball is free, the unit has not registered a contact
        // yet this action, isBallHeld() holds, and the active index is this unit's markedSlot.
        if (ballFree) {
            if (contactMade[carIdx]) {
                //do nothing
            } else if (isBallHeld()) {
                if (activeIndex == markedSlot[carIdx]) {
                    int hitType = 0;
                    
                    // hitType 1 is overlap with the ballSlot unit. hitType 2 is a hitbox
                    // overlap with the markedSlot unit when that unit is not in aiMode 1. Either
                    // one sets contactMade, so the contact counts once.
                    if (boundsOverlap(carIdx, null, ballSlot)) {
                        contactMade[carIdx] = true;
                        hitType = 1;
                    } else if (hitBoxOverlap(carIdx, indexA[markedSlot[carIdx]])) {
                        if (aiMode[indexA[markedSlot[carIdx]]] != 1) {
                            contactMade[carIdx] = true;
                            hitType = 2;
                        }
                    }
                    
                    if (animIds[carIdx] == 47) {
                        int chance = 0;
                        
                        if (hitType > 0) {
                            // The damage gap is divided by four through an arithmetic shift: 60
                            // against 20 gives 10, and a negative gap such as -5 gives -2.
                            chance = (carDamage[carIdx] - carDamage[indexA[activeIndex]]) >> 2;
                        }
                        
                        // A type 1 hit takes the ball only on a roll below chance plus
                        // stealChanceBonus[difficulty]; at difficulty 0 with chance 10, the roll must
                        // be under 60. A type 2 hit always takes the ball, with effect 32768
                        // instead of 1.
                        if (hitType == 1 && randomRange(0, 100) < chance + stealChanceBonus[difficulty]) {
                            ballFree = false;
                            
                            applyUnitEffect(carIdx, 1, 2);
                            
                            blocked = false;
                            
                            addScore(2, 0, isHomeSide[carIdx]);
                        } else if (hitType == 2) {
                            ballFree = false;
                            
                            applyUnitEffect(carIdx, 32768, 2);
                            
                            blocked = false;
                            
                            addScore(2, 0, isHomeSide[carIdx]);
                        }
                    } else if (aiMode[carIdx] == 23 && hitType > 0) {
                        ballFree = false;
                        
                        applyUnitEffect(carIdx, 32768, 2);
                        
                        moveLocked = false;
                        
                        addScore(2, 0, isHomeSide[carIdx]);
                    }
                }
            }
        }
        
        // When the action ends, the unit goes to state 0 with animation 1 if it holds the ball and
        // animation 0 otherwise, and the keys are cleared.
        if (done[carIdx]) {
            if (!holdsBall[carIdx]) {
                if (!isGoalScored()) {
                    setUnitState(carIdx, 0);
                    
                    setUnitAnimation(carIdx, 0, unitFlip[carIdx]);
                } else {
                    setUnitState(carIdx, 0);
                    
                    setUnitAnimation(carIdx, 0, unitFlip[carIdx]);
                }
            } else {
                setUnitState(carIdx, 0);
                
                setUnitAnimation(carIdx, 1, unitFlip[carIdx]);
            }
            
            clearKeys();
        }
    }
    
    /**
     * Stores in unitNextX and unitNextY a point one step from the unit, and returns the animation
     * that matches the step: 50 when the step goes toward smaller y, 51 toward larger y, and 49
     * for a level step.
     */
    private static int computeNextStep(int unit, boolean toTarget) {
        int resultType;
        int deltaX;
        int deltaY;
        int distance;
        
        // Without a target the step follows the unit's facing: one POINT_SCALE forward, toward
        // smaller x when actionCode is 1, plus one step toward smaller y for direction 0 or larger
        // y for direction 2.
        if (!toTarget) {
            if (directions[unit] == 0) {
                resultType = 50;
                unitNextY[unit] = posY[unit] - 0x6400;
            } else if (directions[unit] == 2) {
                resultType = 51;
                unitNextY[unit] = posY[unit] + 0x6400;
            } else {
                resultType = 49;
                unitNextY[unit] = posY[unit];
            }
            
            unitNextX[unit] = posX[unit] + ((unitFlip[unit] == 1) ? -POINT_SCALE : POINT_SCALE);
            
            return resultType;
        }
        
        // With a target the step aims at the ballSlot unit, and estimateDistance supplies the
        // length used to classify and scale the step.
        deltaX = posX[ballSlot] - posX[unit];
        deltaY = posY[ballSlot] - posY[unit];
        
        distance = estimateDistance(posX[unit], posY[unit], posX[ballSlot], posY[ballSlot]);
        
        final int absDeltaX = (deltaX < 0) ? -deltaX : deltaX;
        final int absDeltaY = (deltaY < 0) ? -deltaY : deltaY;
        
        // Mostly vertical case, when twice |dx| is below the distance. x moves exactly half a step
        // toward the target, since dx*POINT_SCALE/(2|dx|) is ±12800. y moves about 0.808 of a
        // step: dy 1000 gives divisor 1237 and a y step of 20695. A zero dx, or a dy small enough
        // to make the divisor 0, leaves that axis unchanged instead of dividing by zero.
        if (absDeltaX << 1 < distance) {
            resultType = (deltaY < 0) ? 50 : 51;
            final int denominator = absDeltaX << 1;
            unitNextX[unit] = (denominator == 0) ? posX[unit] : posX[unit] + deltaX * POINT_SCALE / denominator;
            final int divisor = absDeltaY * 1000 / 808;
            unitNextY[unit] = (divisor == 0) ? posY[unit] : posY[unit] + deltaY * POINT_SCALE / divisor;
        } else {
            // Otherwise the step is level (49) when twice |dy| is also below the distance, and
            // diagonal (50 or 51) when neither axis is small.
            if (absDeltaY << 1 < distance) {
                resultType = 49;
            } else {
                resultType = (deltaY < 0) ? 50 : 51;
            }
            
            unitNextX[unit] = posX[unit];
            unitNextY[unit] = posY[unit];
            
            // The step is one POINT_SCALE along the line to the target. With dx 3000 and dy 4000,
            // if estimateDistance gives 5000, then x moves +15360 and y moves +20480, and since
            // neither doubled delta is below 5000 the animation is 51. A zero distance leaves the
            // point on the unit.
            if (distance != 0) {
                unitNextX[unit] = posX[unit] + deltaX * POINT_SCALE / distance;
                unitNextY[unit] = posY[unit] + deltaY * POINT_SCALE / distance;
            }
        }
        
        return resultType;
    }
    
    /**
     * On its first call (actionTimer 0) this picks an animation from moveKind, or from the
     * actionType of the markedSlot unit. On later calls it moves the unit, and the first time
     * the unit moves with a target found, it puts that target into state 2.
     */
    private static void decideUnitAction(int unitIdx) {
        // Raising the timer to 1 limits this setup to one call per action; nothing in this method
        // lowers it again.
        if (actionTimer[unitIdx] == 0) {
            actionTimer[unitIdx]++;
            
            contactMade[unitIdx] = false;
            
            if (moveKind[unitIdx] == -1) {
                if (actionType[unitIdx] != 4) {
                    setUnitAnimation(unitIdx, 26, unitFlip[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 0, unitFlip[unitIdx]);
                }
            } else if (moveKind[unitIdx] == 0) {
                setUnitAnimation(unitIdx, 54, unitFlip[unitIdx]);
            } else if (moveKind[unitIdx] == 7) {
                setUnitAnimation(unitIdx, 54, unitFlip[unitIdx]);
            } else if (moveKind[unitIdx] == 3) {
                setUnitAnimation(unitIdx, 26, unitFlip[unitIdx]);
            } else if (moveKind[unitIdx] == 1) {
                setUnitAnimation(unitIdx, 82, unitFlip[unitIdx]);
            } else if (moveKind[unitIdx] == 4) {
                if (skillAction == 2048 || skillAction == 4096 || skillAction == 256) {
                    setUnitAnimation(unitIdx, 89, unitFlip[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 33, unitFlip[unitIdx]);
                }
            } else {
                // Any other moveKind depends on the target. With no markedSlot the action ends
                // at once in state 0, without moving. A target whose actionType is 1 or 3 gets
                // animation 52; any other target gets 54.
                if (moveKind[unitIdx] == 5 || moveKind[unitIdx] == 6) {
                    setUnitAnimation(unitIdx, 26, unitFlip[unitIdx]);
                } else if (markedSlot[unitIdx] == -1) {
                    setUnitState(unitIdx, 0);
                    
                    return;
                } else if (actionType[indexA[markedSlot[unitIdx]]] == 0) {
                    setUnitAnimation(unitIdx, 54, unitFlip[unitIdx]);
                } else if (actionType[indexA[markedSlot[unitIdx]]] == 1) {
                    setUnitAnimation(unitIdx, 52, unitFlip[unitIdx]);
                } else if (actionType[indexA[markedSlot[unitIdx]]] == 3) {
                    setUnitAnimation(unitIdx, 52, unitFlip[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 54, unitFlip[unitIdx]);
                }
            }
        }
        
        // A finished animation 52 chains into 54 and the action goes on; any other finished
        // animation returns the unit to animation 0 and state 0. Both paths skip movement for this
        // frame.
        if (done[unitIdx]) {
            if (animIds[unitIdx] == 52) {
                setUnitAnimation(unitIdx, 54, unitFlip[unitIdx]);
                
                return;
            } else {
                setUnitAnimation(unitIdx, 0, unitFlip[unitIdx]);
                setUnitState(unitIdx, 0);
                
                return;
            }
        }
        
        moveByAnimation(unitIdx);
        
        // Contact is checked only on frames where movePlayer left a nonzero deltaX or deltaY.
        if (deltaX[unitIdx] != 0 || deltaY[unitIdx] != 0) {
            int targetIdx = resolveCollision(unitIdx, true);
            
            // A found target is affected only if it is idle (aiMode 0) and not holding the ball.
            // This happens only once per action, because contactMade is then set.
            if (targetIdx != -1 && !contactMade[unitIdx] && aiMode[indexA[targetIdx]] == 0 && !holdsBall[indexA[targetIdx]]) {
                contactMade[unitIdx] = true;
                setUnitState(indexA[targetIdx], 2);
                moveKind[indexA[targetIdx]] = 0;
            }
        }
    }
    
    /**
     * Runs state 15. The first call faces the attack direction, applies effect 262144 and picks
     * the start animation. Later calls move the unit, take a free ball when the animation ends,
     * and then kick.
     */
    private static void updateUnitMove(int idx) {
        // Any bit of 0x7FFF0000 set in carFlags ends the state at once; the same test opens the
        // other handlers.
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setUnitState(idx, 0);
        } else {
            if (aiMode[idx] != 15) {
                directions[idx] = (attacksRight[idx] ? 1 : 3);
                unitFlip[idx] = (attacksRight[idx] ? 0 : 1);
                
                firePending = false;
                
                applyUnitEffect(idx, 262144, 1);
                
                int animation = 41;
                
                // The default animation is 41. receiveHeight 2 always gives 37; receiveHeight 1 gives 37
                // only past x 0x13C00 when attacking right, or below x 0x6600 when attacking left.
                if (receiveHeight[idx] == 2) {
                    animation = 37;
                } else if (receiveHeight[idx] == 1) {
                    if (attacksRight[idx] && posX[idx] > 0x13C00 || !attacksRight[idx] && posX[idx] < 0x6600) {
                        animation = 37;
                    } else {
                        animation = 41;
                    }
                }
                
                // These skillAction values replace the boost choice with animation 86.
                if (skillAction == 2048) {
                    animation = 86;
                } else if (skillAction == 131072) {
                    animation = 86;
                } else if (skillAction == 4096) {
                    animation = 86;
                } else if (skillAction == 16) {
                    animation = 86;
                }
                
                setUnitAnimation(idx, animation, unitFlip[idx]);
            } else {
                // While isBallHeld() holds, only the unit whose unitSlot matches activeIndex
                // keeps running.
                if (isBallHeld() && activeIndex != unitSlot[idx]) {
                    setUnitState(idx, 0);
                    
                    setUnitAnimation(idx, 0, unitFlip[idx]);
                    
                    return;
                }
                
                if (!holdsBall[idx]) {
                    moveByAnimation(idx);
                    
                    if (done[idx]) {
                        // At the end of the run-up the unit takes the ball if it is free and
                        // neither isBallHeld() nor isGoalScored() holds; otherwise it goes back to
                        // idle.
                        if (ballFree && !isBallHeld() && !isGoalScored()) {
                            ballFree = false;
                            holdsBall[idx] = true;
                            
                            applyUnitEffect(idx, 1, 1);
                        } else {
                            setUnitState(idx, 0);
                            setUnitAnimation(idx, 0, unitFlip[idx]);
                        }
                    }
                }
                
                // This also runs in the same frame the ball was taken: the animation advances by
                // one, the state becomes 4, and performKick is called.
                if (holdsBall[idx]) {
                    setUnitAnimation(idx, animIds[idx] + 1, unitFlip[idx]);
                    setUnitState(idx, 4);
                    
                    performKick(idx);
                }
            }
        }
    }
    
    /**
     * Runs state 16. The first call faces the ballSlot unit, clears movePending, starts
     * animation 23, stores the nearest car in passTargets and applies effect 524288. Later calls
     * wait for animation 23 to end, try to take the free ball, and call performShoot on every
     * frame the state continues.
     */
    private static void updateUnitCharge(int idx) {
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setUnitState(idx, 0);
        } else {
            if (aiMode[idx] != 16) {
                directions[idx] = (posX[ballSlot] >= posX[idx] ? 1 : 3);
                unitFlip[idx] = (posX[ballSlot] >= posX[idx] ? 0 : 1);
                
                movePending = false;
                
                setUnitAnimation(idx, 23, unitFlip[idx]);
                
                passTargets[idx] = findNearestMate(idx, -1, false);
                
                applyUnitEffect(idx, 524288, 1);
            } else {
                // Only the end of animation 23 decides the outcome: taking the ball sets holdsBall
                // and applies effect 2, while failing returns the unit to idle without shooting.
                if (done[idx] && animIds[idx] == 23) {
                    if (ballFree && !isBallHeld() && !isGoalScored()) {
                        ballFree = false;
                        holdsBall[idx] = true;
                        
                        applyUnitEffect(idx, 2, 1);
                        
                        addScore(2, 0, isHomeSide[idx]);
                    } else {
                        setUnitState(idx, 0);
                        setUnitAnimation(idx, 0, unitFlip[idx]);
                        
                        return;
                    }
                }
                
                performShoot(idx);
            }
        }
    }
    
    /**
     * Positions the unit each frame behind the ballSlot unit and decides when to start a move
     * (updateUnitMove) or a charge (updateUnitCharge). It also takes a free ball when actionTimer
     * reaches 0 and finishes the follow-through once holdsBall is set.
     */
    private static void updateUnitStance(int idx) {
        boolean attackActive = false;
        boolean guardActive = false;
        
        // Leaves at once when carFlags has high bits set and state bit 8 is clear, or whenever
        // state bit 32 is set, because && binds before ||.
        if ((carFlags[idx] & 0x7FFF0000) != 0 && !hasStateBits(8) || hasStateBits(32)) {
            setUnitState(idx, 0);
        } else {
            if (isBallHeld() && activeIndex != idx) {
                setUnitState(idx, 0);
            } else {
                readActionKeys();
                
                // Units whose isHomeSide is true act on the pending flags; the others roll their own
                // choices below.
                if (isHomeSide[idx]) {
                    attackActive = firePending;
                    guardActive = movePending;
                }
                
                if (!holdsBall[idx]) {
                    if (hasStateBits(8)) {
                        setUnitState(idx, 0);
                        
                        return;
                    }
                    
                    if (!isHomeSide[idx]) {
                        // At timer 3, a roll under 80 attacks when x is below 0x6600, and a roll
                        // under 30 attacks when x is below 0xDC00. At timer 5 or 0, a roll under
                        // 20 guards. For example, x 0x7000 with roll 25 attacks, and with roll 50
                        // does nothing.
                        if (actionTimer[idx] == 3) {
                            int attackChance = randomRange(0, 100);
                            
                            if (posX[idx] < 0x6600 && attackChance < 80) {
                                attackActive = true;
                                guardActive = false;
                            } else if (posX[idx] < 0xDC00 && attackChance < 30) {
                                attackActive = true;
                                guardActive = false;
                            }
                        } else if ((actionTimer[idx] == 5 || actionTimer[idx] == 0)
                                && randomRange(0, 100) < 20) {
                            guardActive = true;
                            attackActive = false;
                        }
                    }
                    
                    // While specialPlay is set, only the listed skillAction values can start an attack, and
                    // guarding is off.
                    if (specialPlay) {
                        attackActive = false;
                        guardActive = false;
                        
                        if (skillAction == 1024 || skillAction == 2048 || skillAction == 4096 || skillAction == 16) {
                            attackActive = true;
                            guardActive = false;
                        }
                    }
                    
                    if (animIds[idx] == 12 || animIds[idx] == 12) {
                        animIds[idx] = 2;
                    }
                    
                    // Animation 12 is reset to 2 before walking, so the check after walking can
                    // set it again from this frame's movement.
                    int prevX = posX[idx];
                    
                    // With skillAction 4096 the unit walks to 3584 behind the blockTarget unit,
                    // against its own attack direction, with the last argument lowered by 11.
                    // Otherwise it walks to carSpeed2 behind the ballSlot unit's target x.
                    if (skillAction == 4096) {
                        walkToward(idx, posX[indexA[blockTarget[idx]]] + (attacksRight[idx] ? -3584 : 3584), targetY[ballSlot], actionTimer[idx] - 11);
                    } else {
                        walkToward(idx, targetX[ballSlot] + (attacksRight[idx] ? -carSpeed2[idx] : carSpeed2[idx]), targetY[ballSlot], actionTimer[idx]);
                    }
                    
                    // After any horizontal move, animation 2 stays only when the step is exactly
                    // plus or minus carSpeed2; every other step size switches it to 12.
                    if (animIds[idx] == 2 && prevX != posX[idx]) {
                        if (posX[idx] - prevX <= carSpeed2[idx] && posX[idx] - prevX >= -carSpeed2[idx]) {
                            if (posX[idx] - prevX < carSpeed2[idx] && posX[idx] - prevX > -carSpeed2[idx]) {
                                animIds[idx] = 12;
                            }
                        } else {
                            animIds[idx] = 12;
                        }
                    }
                    
                    // The ball is taken only on the frame actionTimer is 0. A guarding unit with
                    // no boost shoots with animation 23. Otherwise animation 78 is used, raised to
                    // 80 when the unit's y is at or past the active unit's y, or, with no active
                    // index, when y is below 0x5A00.
                    if (ballFree && !holdsBall[idx] && actionTimer[idx] == 0 && !isGoalScored()) {
                        if (guardActive && receiveHeight[idx] == 0) {
                            addScore(2, 0, isHomeSide[idx]);
                            performShoot(idx);
                            setUnitAnimation(idx, 23, unitFlip[idx]);
                        } else {
                            setUnitAnimation(idx, receiveHeight[idx] != 0 ? 78 : 78, unitFlip[idx]);
                            if (activeIndex != -1 && posY[idx] >= posY[indexA[activeIndex]] || activeIndex == -1 && posY[idx] < 0x5A00) {
                                setUnitAnimation(idx, animIds[idx] + 2, unitFlip[idx]);
                            }
                        }
                        
                        ballFree = false;
                        holdsBall[idx] = true;
                        
                        applyUnitEffect(idx, 1, 1);
                    }
                    
                    // Each skillAction value opens the move window up to its own timer limit. Since
                    // the timer falls each frame, 4096 calls updateUnitMove on every frame with
                    // the timer at 11 or less; 4096 also records blockTarget in lastCarIndex.
                    if (skillAction == 2048 && actionTimer[idx] <= 8
                            || skillAction == 4096 && actionTimer[idx] <= 11
                            || skillAction == 16 && actionTimer[idx] <= 4
                            || skillAction == 131072 && actionTimer[idx] <= 8
                            || actionTimer[idx] == 3 && attackActive) {
                        updateUnitMove(idx);
                        
                        if (skillAction == 4096) {
                            lastCarIndex = blockTarget[idx];
                        }
                    } else if (actionTimer[idx] == 5 && guardActive && ballHeight > 0x1000) {
                        updateUnitCharge(idx);
                    }
                    
                    // The timer falls once per frame, but only while the unit is not holding the
                    // ball.
                    actionTimer[idx]--;
                }
                
                // Follow-through: the unit returns to state 0 if isHomeSide is true and to state 7
                // otherwise. This happens after animation 78 or 80 ends, after animation 76 ends
                // when boosted, or at once for other animations; animation 23 keeps the unit here.
                if (holdsBall[idx]) {
                    int nextState = isHomeSide[idx] ? 0 : 7;
                    
                    if (animIds[idx] == 78 || animIds[idx] == 80) {
                        if (done[idx]) {
                            setUnitAnimation(idx, 1, unitFlip[idx]);
                            setUnitState(idx, nextState);
                        } else {
                            moveByAnimation(idx);
                        }
                    } else if (receiveHeight[idx] > 0) {
                        if (animIds[idx] != 76) {
                            setUnitAnimation(idx, 76, unitFlip[idx]);
                        } else if (done[idx]) {
                            setUnitAnimation(idx, 1, unitFlip[idx]);
                            setUnitState(idx, nextState);
                        }
                    } else if (animIds[idx] != 23) {
                        setUnitAnimation(idx, 1, unitFlip[idx]);
                        setUnitState(idx, nextState);
                    }
                    
                    // Only once the unit's aiMode equals that exit state does it chain into a kick
                    // or a shot, or else clear both pending flags.
                    if (aiMode[idx] == nextState) {
                        if (attackActive) {
                            performKick(idx);
                        } else if (guardActive) {
                            performShoot(idx);
                        } else {
                            movePending = false;
                            firePending = false;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Moves the unit sideways toward its attack direction by up to twice carSpeed2 per frame
     * target. It slows when far ahead of the ballSlot unit and stops near the x limits; y is
     * kept.
     */
    private static void updateUnitSweep(int idx) {
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setUnitState(idx, 0);
        } else {
            // While isBallHeld() holds, the unit stops if the active unit's isHomeSide differs from
            // its own.
            if (isBallHeld() && activeIndex != -1 && isHomeSide[indexA[activeIndex]] != isHomeSide[idx]) {
                setUnitState(idx, 0);
            } else {
                // With skillAction 131072 the unit does not move; it only returns animation 46 to 0
                // once it ends.
                if (skillAction == 131072) {
                    if (animIds[idx] == 46 && done[idx]) {
                        setUnitAnimation(idx, 0, unitFlip[idx]);
                    }
                    
                    return;
                }
                
                // Twice carSpeed2 in the attack direction; for example, carSpeed2 512 gives 1024.
                int offset = (attacksRight[idx] ? carSpeed2[idx] << 1 : -carSpeed2[idx] << 1);
                
                int val = posX[idx] + offset;
                
                // The offset is dropped past x 0x17000 when attacking right, or when the stored
                // targetX is under 0x4000 when attacking left. Being more than 0x2600 ahead of the
                // ballSlot unit in the attack direction quarters it, so 1024 becomes 256.
                if (attacksRight[idx] && val > 0x17000 || !attacksRight[idx] && targetX[idx] < 0x4000) {
                    offset = 0;
                } else if (attacksRight[idx] && posX[idx] - posX[ballSlot] > 0x2600 || !attacksRight[idx]
                        && posX[idx] - posX[ballSlot] < -0x2600) {
                    offset >>= 2;
                }
                
                targetX[idx] = posX[idx] + offset;
                targetY[idx] = posY[idx];
                
                if (animIds[idx] == 12 || animIds[idx] == 12) {
                    animIds[idx] = 2;
                }
                
                int prevX = posX[idx];
                
                moveTowardTarget(idx, targetX[idx], targetY[idx], 1280, 1, false);
                
                // Any horizontal movement this frame leaves animation 12, since both branches set
                // it.
                if (animIds[idx] == 2 && prevX != posX[idx]) {
                    if (posX[idx] - prevX >= carSpeed2[idx] || posX[idx] - prevX <= -carSpeed2[idx]) {
                        animIds[idx] = 12;
                    } else if (posX[idx] - prevX < carSpeed2[idx] && posX[idx] - prevX > -carSpeed2[idx]) {
                        animIds[idx] = 12;
                    }
                }
            }
        }
    }
    
    /**
     * Runs two ways. With receiveHeight set, it plays animation 19 then 20 and ends in state 7,
     * taking the ball on contact with the ballSlot unit when attackIndex is its lane. Without
     * boost, it takes a free ball on contact or when unit 0 sits on its target, plays 15 or 17 and
     * then 16 or 18, and ends in state 7.
     */
    private static void updateUnitFire(int idx) {
        boolean isDropped = false;
        
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setUnitState(idx, 0);
        } else {
            if (isBallHeld() && activeIndex != -1 && isHomeSide[indexA[activeIndex]] != isHomeSide[idx]) {
                setUnitState(idx, 0);
            } else {
                if (receiveHeight[idx] > 0) {
                    if (animIds[idx] == 19) {
                        if (done[idx]) {
                            setUnitAnimation(idx, 20, unitFlip[idx]);
                        }
                    } else if (animIds[idx] == 20) {
                        if (done[idx]) {
                            setUnitState(idx, 7);
                            setUnitAnimation(idx, 0, unitFlip[idx]);
                        }
                    } else if (actionTimer[idx] <= 5) {
                        directions[idx] = (posX[ballSlot] >= posX[idx] ? 1 : 3);
                        unitFlip[idx] = (posX[ballSlot] >= posX[idx] ? 0 : 1);
                        
                        setUnitAnimation(idx, 19, unitFlip[idx]);
                    } else {
                        setUnitAnimation(idx, 0, unitFlip[idx]);
                    }
                    
                    actionTimer[idx]--;
                    
                    if (ballFree && !isBallHeld()) {
                        if (boundsOverlap(idx, null, ballSlot) && attackIndex == unitSlot[idx]) {
                            ballFree = false;
                            holdsBall[idx] = true;
                            
                            // Taking the ball here also makes this unit's lane both activeIndex
                            // and attackIndex.
                            activeIndex = attackIndex = unitSlot[idx];
                            
                            isDropped = true;
                        }
                    }
                } else {
                    if (ballFree && activeIndex != unitSlot[idx]) {
                        // Requires a free ball whose activeIndex differs from this lane, and
                        // either overlap with the ballSlot unit or unit 0 resting exactly on
                        // its own target.
                        if (!isBallHeld() && (boundsOverlap(idx, null, ballSlot) || posX[0] == targetX[0] && targetY[0] == posY[0])) {
                            ballFree = false;
                            holdsBall[idx] = true;
                            
                            applyUnitEffect(idx, 2097152, 1);
                        }
                    }
                    
                    if (holdsBall[idx]) {
                        if (animIds[idx] != 17 && animIds[idx] != 15) {
                            // Animation 17 is chosen when the dropIndex unit, shifted 16384 toward
                            // the attack direction, lies behind where the unit faces; otherwise 15
                            // is used. Each advances by one when done, and that step raises
                            // isDropped.
                            int offset = attacksRight[idx] ? 16384 : -16384;
                            int animation = 15;
                            
                            if (posX[indexA[dropIndex]] + offset < posX[idx] && directions[idx] == 1
                                    || posX[indexA[dropIndex]] + offset > posX[idx] && directions[idx] == 3) {
                                animation = 17;
                            }
                            
                            setUnitAnimation(idx, animation, unitFlip[idx]);
                        } else if (done[idx]) {
                            setUnitAnimation(idx, animIds[idx] + 1, unitFlip[idx]);
                            
                            isDropped = true;
                        }
                    } else if (animIds[idx] == 16 || animIds[idx] == 18) {
                        if (done[idx]) {
                            setUnitState(idx, 7);
                        }
                    } else {
                        setUnitAnimation(idx, 0, unitFlip[idx]);
                        
                        // An idle unit facing direction 0 or 2 is turned back to its attack
                        // direction.
                        if (directions[idx] == 0 || directions[idx] == 2) {
                            directions[idx] = (attacksRight[idx] ? 1 : 3);
                            unitFlip[idx] = (attacksRight[idx] ? 0 : 1);
                        }
                    }
                }
                
                // isDropped is raised either by the boosted contact or by reaching 16 or 18, and
                // applies effect 4194304 once in that frame.
                if (isDropped) {
                    applyUnitEffect(idx, 4194304, 1);
                    
                    addScore(2, 0, isHomeSide[idx]);
                }
            }
        }
    }
    
    /**
     * Carries out the action that chooseSkillAction leaves in skillAction. Values with a bit in 0x21E1C
     * (such as 16, 2048, 4096, 131072) shoot, values with a bit in 0x101E0 (128, 256) kick, 8192
     * starts a goal kick, and 32768 walks toward x 112640 or 0x300 depending on the attack
     * direction.
     */
    private static void updateUnitSkill(int idx) {
        chooseSkillAction(idx);
        
        // 16384 means there is nothing to do. chooseSkillAction turns most chosen values into 16384 on
        // the next call, so an action runs for one frame, while 32768 keeps walking every frame.
        if (skillAction == 16384) {
            return;
        }
        
        if (skillAction != 1 && skillAction != 2) {
            if ((skillAction & 0x21E1C) != 0) {
                performShoot(idx);
            } else if ((skillAction & 0x101E0) != 0) {
                performKick(idx);
            } else if (skillAction == 8192) {
                directions[idx] = attacksRight[idx] ? 1 : 3;
                unitFlip[idx] = attacksRight[idx] ? 0 : 1;
                
                trapBall(idx);
            } else if (skillAction == 32768) {
                walkToward(idx, attacksRight[idx] ? 112640 : 0x300, posY[idx], 100);
            }
        } else {
            directions[idx] = attacksRight[idx] ? 1 : 3;
            unitFlip[idx] = attacksRight[idx] ? 0 : 1;
            
            updatePass(idx, 2);
        }
    }
    
    /**
     * With skillAction 0 this picks a new action from the unit's abilities: 4096 when it has both
     * 2048 and 4096, 2048 with only 2048, else 131072 on a roll under 80, else 32768 on a roll
     * under 90, else 16, else 256. A nonzero mask with any bit of 0x200F becomes 128, 32768 stays,
     * and anything else becomes 16384.
     */
    private static void chooseSkillAction(int carIdx) {
        int mode = 0;
        
        if (skillAction == 0) {
            if (pickTarget(carIdx, 2048)) {
                if (pickTarget(carIdx, 4096)) {
                    mode = 4096;
                } else {
                    mode = 2048;
                }
            } else if (randomRange(0, 100) < 80 && pickTarget(carIdx, 131072)) {
                mode = 131072;
            } else if (randomRange(0, 100) < 90 && pickTarget(carIdx, 32768)) {
                mode = 32768;
            } else if (pickTarget(carIdx, 16)) {
                mode = 16;
            } else {
                mode = 256;
            }
        } else if ((skillAction & 0x200F) != 0) {
            mode = 128;
        } else if (skillAction == 32768) {
            mode = 32768;
        } else {
            mode = 16384;
        }
        
        skillAction = mode;
    }

    /*
     * Runs the per-unit logic of a team game on static parallel arrays indexed by unit, where indexA
     * maps a slot 0–7 to a unit and unitSlot maps a unit back to its slot. Slots 0–3 form one side
     * and 4–7 the other, and isHomeSide chooses which range counts as a unit's own side. pickTarget tests
     * conditions and can leave a slot in passTargets or lastCarIndex, which updateUnitMove then reads
     * according to skillAction. resolveCollision keeps cars on the field and separates overlaps, the
     * draw helpers add markers, and applyHitEffects, adjustAccuracy and addScore change accuracy and the
     * two scores.
     */


	// Checks the condition selected by flag for the given unit; some flags store the chosen slot in passTargets.
	private static boolean pickTarget(int unit, int flag) {
		boolean found = false;
		// The own-side loops run while k < last, so they cover slots 0–2 or 4–6 and never slot 3
		// or 7.
		int first = isHomeSide[unit] ? 0 : 4;
		int last = isHomeSide[unit] ? 3 : 7;
		if (flag == 16) {
			for (int k = first; k < last; k++) {
				// A mate qualifies only if it trails by more than 19200 against the attack
				// direction; for example, with attacksRight and posX 60000, the mate needs x <
				// 40800.
				if (k != unitSlot[unit] && ((attacksRight[unit] && posX[indexA[k]] < posX[unit] - 19200)
						|| (!attacksRight[unit] && posX[indexA[k]] > posX[unit] + 19200))) {
					passTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 2048) {
			for (int k = first; k < last; k++) {
				if (k != unitSlot[unit] && distanceSquared(posX[unit], posY[unit], posX[indexA[k]], posY[indexA[k]]) > 2500 && posX[indexA[k]] > 26112 && posX[indexA[k]] < 80896) {
					passTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 4096) {
			for (int k = first; k < last; k++) {
				// This uses a wider distance threshold than flag 2048 and also requires
				// findNearbyOpponent for that mate.
				if (k != unitSlot[unit] && distanceSquared(posX[unit], posY[unit], posX[indexA[k]], posY[indexA[k]]) > 3844 && posX[indexA[k]] > 26112 && posX[indexA[k]] < 80896
						&& findNearbyOpponent(indexA[k], 3, posX[indexA[k]], posY[indexA[k]])) {
					passTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 32768) {
			int from = isHomeSide[unit] ? 4 : 0;
			int to = isHomeSide[unit] ? 7 : 3;
			// setUnitAnimation runs for every opposing unit once this test passes, even if found
			// later turns false.
			if (differs(posX[unit] > 56320, attacksRight[unit]) && posY[unit] > 17664 && posY[unit] < 25344) {
				found = true;
				for (int k = from; k < to; k++) {
					setUnitAnimation(indexA[k], 10, unitFlip[unit]);
					if (differs(attacksRight[unit], posX[indexA[k]] > posX[unit])) {
						found = false;
					}
				}
			}
		} else if (flag == 65536) {
			int from = isHomeSide[unit] ? 4 : 0;
			int to = isHomeSide[unit] ? 7 : 3;
			int bestGap = Integer.MAX_VALUE;
			int count = 0;
			for (int k = from; k < to; k++) {
				int gap;
				// gap is how far an opposing unit lies ahead in the attack direction. With gaps
				// 13000 and 20000, count is 2 and lastCarIndex takes the 13000 slot, so found
				// becomes true.
				if ((gap = attacksRight[unit] ? posX[indexA[k]] - posX[unit] : posX[unit] - posX[indexA[k]]) > 12800) {
					count++;
					if (gap < bestGap) {
						lastCarIndex = k;
						bestGap = gap;
					}
				}
			}
			found = count > 1;
		} else if (flag == 131072 && posX[unit] - 56320 < 14848 && posX[unit] - 56320 > -8704 && posY[unit] - 23040 < 8704 && posY[unit] - 23040 > -8704) {
			found = true;
		}
		return found;
	}
	
	private static void updateMarker(int unit) {
		// Case 4096 applies only to the unit whose slot pickTarget stored. lastCarIndex is cleared
		// once done reports the animation done.
		if (skillAction == 4096 && lastCarIndex == unitSlot[unit]) {
			setUnitAnimation(unit, 90, unitFlip[unit]);
			if (done[unit]) {
				lastCarIndex = -1;
				return;
			}
		} else if (skillAction == 32768 && lastCarIndex != -1) {
			if (animIds[unit] == 10) {
				// While the unit is still more than 1792 behind the target, it faces forward and
				// closes the y gap by carSpeed2 per call. If the y gap is already within carSpeed2,
				// nothing moves this call.
				if ((!attacksRight[unit] && posX[unit] > posX[indexA[lastCarIndex]] + 1792) || (attacksRight[unit] && posX[unit] < posX[indexA[lastCarIndex]] - 1792)) {
					directions[unit] = attacksRight[unit] ? 1 : 3;
					unitFlip[unit] = attacksRight[unit] ? 0 : 1;
					if (posY[unit] < posY[indexA[lastCarIndex]] - carSpeed2[unit]) {
						posY[unit] += carSpeed2[unit];
						return;
					}
					if (posY[unit] > posY[indexA[lastCarIndex]] + carSpeed2[unit]) {
						posY[unit] -= carSpeed2[unit];
						return;
					}
				} else if (posY[unit] > posY[indexA[lastCarIndex]] - 2304 && posY[unit] < posY[indexA[lastCarIndex]] + 2304) {
					freezeTicks = 3;
					setUnitAnimation(unit, 89, unitFlip[unit]);
					return;
				}
			} else if (animIds[unit] == 89) {
				moveByAnimation(unit);
				if (done[unit]) {
					setUnitAnimation(unit, 0, unitFlip[unit]);
					return;
				}
			}
		} else if (skillAction == 65536) {
			if (animIds[unit] == 10 && boundsOverlap(unit, null, ballSlot)) {
				// The unit picks 94 when it lies below the player (larger posY) and 93 otherwise.
				setUnitAnimation(unit, posY[unit] > posY[ballSlot] ? 94 : 93, unitFlip[unit]);
				return;
			}
			if (animIds[unit] == 93 || animIds[unit] == 94) {
				moveByAnimation(unit);
				if (done[unit]) {
					setUnitAnimation(unit, 10, unitFlip[unit]);
					return;
				}
			} else {
				directions[unit] = attacksRight[unit] ? 1 : 3;
				unitFlip[unit] = attacksRight[unit] ? 0 : 1;
				setUnitAnimation(unit, 10, unitFlip[unit]);
				return;
			}
		} else {
			setUnitAnimation(unit, 10, unitFlip[unit]);
		}
	}
	
	private static void drawUnitOverlay(int unit, Graphics graphics, boolean flag) {
		int screenX = getUnitScreenX(unit);
		int screenY = getUnitScreenY(unit);
		if (carFlags[unit] == 2) {
			SpriteSheet.clipTopChanged = true;
		}
		drawUnit(unit, graphics, flag);
		if (carFlags[unit] == 2 || carFlags[unit] == 131072) {
			// When a flagged unit is off the left or right edge, an edge arrow is drawn at x 0 or
			// 128 instead of the overhead bar.
			if (screenX > 128) {
				drawSpriteAnimated(2, 5, frameCounter, 128, screenY - 12, 0);
				return;
			}
			if (screenX < 0) {
				drawSpriteAnimated(2, 4, frameCounter, 0, screenY - 12, 0);
				return;
			}
			// For flag 2 the bar rises above clipTop when clipTop is high enough. With screenY 100
			// the default barY is 68 and the limit is 73, so clipTop 50 gives barY 44.
			int barY = carFlags[unit] == 2 && SpriteSheet.clipTop < screenY - 26 - 6 + 5 ? SpriteSheet.clipTop - 6 : screenY - 26 - 6;
			if (holdsBall[unit] && carFlags[unit] == 2) {
				drawSpriteAnimated(2, 0, frameCounter, screenX, barY, 0);
				return;
			}
			drawSpriteAnimated(2, 1, frameCounter, screenX, barY, 0);
			return;
		} else if (hoverIndex == unitSlot[unit]) {
			if (screenX > 128) {
				drawSpriteAnimated(2, 8, frameCounter, 128, screenY - 12, 0);
				return;
			}
			if (screenX < 0) {
				drawSpriteAnimated(2, 7, frameCounter, 0, screenY - 12, 0);
				return;
			}
			drawSpriteAnimated(2, 6, frameCounter, screenX, screenY - 26 - 6, 0);
		}
	}
	
	private static void loadCarryOffsets(int unit, int frame) {
		// A negative hiddenFlags value skips the draw.
		if (hiddenFlags[unit] >= 0) {
			sprites[spriteIds[unit]].fillTransform(carOffsets[unit], animIds[unit], frame, unitFlip[unit]);
		}
	}
	
	// Clamps the car to the field and, if asked, resolves a collision with another car; returns its slot or -1.
	private static int resolveCollision(int car, boolean checkCars) {
		int[] pos = clampToField(car, posX[car], posY[car]);
		posX[car] = pos[0];
		posY[car] = pos[1];
		// Overlap checks are skipped while busy or in demo mode, so only the field clamp applies
		// then.
		if (checkCars && !busy && !demoMode) {
			for (int other = 0; other < 8; other++) {
				if (unitSlot[car] != other && aiMode[indexA[other]] != 2 && hitBoxOverlap(car, indexA[other])) {
					// When heldKeyMask is 0, touching a unit flagged 131072 or 2 reports the slot
					// without any push.
					if (carFlags[indexA[other]] == 131072 || carFlags[indexA[other]] == 2) {
						if (heldKeyMask == 0) {
							return other;
						}
					}
					int dir = 1;
					if (directions[car] == 0) {
						// dir turns the step into its size plus 1024. For example, deltaX -300
						// gives dir -1, so the car moves 1324 along x; the sign is reversed when
						// the other slot is 7.
						if (deltaX[car] < 0) {
							dir = -1;
						}
						if (other == 7) {
							posX[car] -= dir * deltaX[car] + 1024;
						} else {
							posX[car] += dir * deltaX[car] + 1024;
						}
						// The y step is undone, then put back if the car ended above the other
						// unit.
						posY[car] -= deltaY[car];
						if (posY[car] < posY[indexA[other]]) {
							posY[car] += deltaY[car];
						}
					} else if (directions[car] == 2) {
						if (deltaX[car] < 0) {
							dir = -1;
						}
						if (other == 3) {
							posX[car] += dir * deltaX[car] + 1024;
						} else {
							posX[car] -= dir * deltaX[car] + 1024;
						}
						posY[car] -= deltaY[car];
						if (posY[car] > posY[indexA[other]]) {
							posY[car] += deltaY[car];
						}
					} else if (directions[car] == 1) {
						posX[car] -= deltaX[car];
						if (deltaY[car] < 0) {
							dir = -1;
						}
						posY[car] += dir * deltaY[car] + 1024;
						if (posX[car] > posX[indexA[other]]) {
							posX[car] += deltaX[car];
						}
					} else if (directions[car] == 3) {
						posX[car] -= deltaX[car];
						if (deltaY[car] < 0) {
							dir = -1;
						}
						posY[car] -= dir * deltaY[car] + 1024;
						if (posX[car] < posX[indexA[other]]) {
							posX[car] += deltaX[car];
						}
					}
					// Slots 3 and 7 are never nudged. Any other unit is pushed 256 on each axis
					// away from the car.
					if (other != 3 && other != 7) {
						if (posX[car] < posX[indexA[other]]) {
							posX[indexA[other]] += 256;
						} else {
							posX[indexA[other]] -= 256;
						}
						if (posY[car] < posY[indexA[other]]) {
							posY[indexA[other]] += 256;
						} else {
							posY[indexA[other]] -= 256;
						}
					}
					// Only the first overlapping slot in 0–7 is handled per call.
					return other;
				}
			}
		}
		return -1;
	}

	private static int centerOnScreen(int base, int mode, int size) {
		if (mode == 0) {
			// The integer division truncates toward zero: size 60 gives base − 20, and size 61
			// gives base − 19.
			return base + (100 - size) / -2;
		}
		if (mode == 1) {
			return base + (100 - size) / -2;
		}
		return base + (100 - size) / -2;
	}
	
	/**
	 * Units whose isHomeSide equals team get hitA, the rest get hitB. Any kind other than 0, 1, 2 or
	 * 4 leaves both at 0.
	 */
	private static void applyHitEffects(int kind, boolean team) {
		int hitA = 0;
		int hitB = 0;
		if (kind == 0) {
			hitB = -1;
			hitA = -1;
		} else if (kind == 1) {
			hitA = 4;
			hitB = 2;
		} else if (kind == 2) {
			hitA = 4;
			hitB = 3;
			if (specialPlay) {
				hitA = 5;
				hitB = 10;
			}
		} else if (kind == 4) {
			hitA = 10;
			hitB = -5;
		}
		for (int k = 0; k < 8; k++) {
			// For kind 0, once a unit with flag 65536 or 1 is found below baseAccuracy, both deltas become
			// 1. They are never reset, so this also applies to every later slot in the loop.
			if (kind == 0 && (carFlags[indexA[k]] == 65536 || carFlags[indexA[k]] == 1) && accuracy[indexA[k]] < baseAccuracy[indexA[k]]) {
				hitB = 1;
				hitA = 1;
			}
			adjustAccuracy(indexA[k], isHomeSide[indexA[k]] == team ? hitA : hitB);
		}
	}
	
	private static void adjustAccuracy(int unit, int delta) {
		accuracy[unit] += delta;
		// Units flagged 65536 or 1 may fall below baseAccuracy down to 0; all others are lifted back to
		// baseAccuracy.
		if (accuracy[unit] < baseAccuracy[unit] && carFlags[unit] != 65536 && carFlags[unit] != 1) {
			accuracy[unit] = baseAccuracy[unit];
		} else if (accuracy[unit] > 100) {
			accuracy[unit] = 100;
		} else if (accuracy[unit] < 0) {
			accuracy[unit] = 0;
		}
		// The last clamp caps accuracy at baseAccuracy + 20. For example, baseAccuracy 50, accuracy 68 and delta 4
		// give 72, which is cut to 70.
		if (accuracy[unit] > baseAccuracy[unit] + accuracyCaps[0]) {
			accuracy[unit] = baseAccuracy[unit] + accuracyCaps[0];
		}
	}
	
	private static void addScore(int first, int second, boolean home) {
		// The home score is captured before the update so the sound plays only on the crossing
		// itself: 84 + 3 = 87 plays it, while 87 + 1 does not.
		int wasBelow = 1;
		if (powerMeters[0] >= 86) {
			wasBelow = 0;
		}
		if (home) {
			// Bit 2 marks a home change and bit 4 an away change; the bits are only added here,
			// never cleared.
			hudDirtyFlags |= 2;
		} else {
			hudDirtyFlags |= 4;
		}
		int idx = home ? 0 : 1;
		powerMeters[idx] += first;
		if (powerMeters[idx] < 0) {
			powerMeters[idx] = 0;
		}
		// second goes to the opposite side, and each side's score is floored at 0 on its own.
		if (second != 0) {
			int idx2 = home ? 1 : 0;
			powerMeters[idx2] += second;
			if (powerMeters[idx2] < 0) {
				powerMeters[idx2] = 0;
			}
		}
		if (powerMeters[0] >= 86 && wasBelow != 0) {
			SpriteSheet.playSound(6);
		}
	}
}
