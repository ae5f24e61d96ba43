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

public final class GameScreen extends GameCanvas implements Runnable
{
    public static final int[][] anchorPoints = {
        {300, 164}, {260, 199}, {230, 129}, {32, 163}, {370, 179}, {400, 134}, {400, 259}, {544, 179}
    };
    public static final short[] shortTable = {94, 66, 101, 67, 56, 100, 98, 62, 50, 111, 89, 70, 91, 62, 111, 94, 191, 73, 38, 69};
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static boolean actionHeld = false;
    public static long frameStartTime;
    public static long frameCount;
    public static int keysHeld;
    public static int cursorMode;
    public static int cursorX;
    public static int cursorY;
    public static int pageIndex;
    public static int keysReleasedNow;
    public static int fadeLevel;
    public static int coinCount;
    public static int currentKeyBit;
    public static int keyHoldFrames;
    public static Random random = new Random();
    public static Sprite[] sprites;
    public static final int[] levelPoints = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    public static int levelIndex2;
    public static int levelVariant;
    public static int saveSlotIndex;
    public static boolean dpadActive = true;
    public static String aboutName;
    public static String aboutText;
    static String pendingText = null;
    static int bannerMode;
    static int bonusTimer;
    static int fireTimer;
    static byte[] resourceData;
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static Level[] units;
    static Actor[] buttons;
    static Actor cursor;
    static Actor[] dialogSide;
    static long levelPairsStart;
    static short[] curveData;
    static Player2 player;
    static int loadState;
    static Image fontImage;
    static Image bgImage;
    static Image dialogImage;
    static int gameMode;
    static int introPhase;
    static int fadeStep = 0;
    static int currentLevel = 0;
    static int fadeX;
    static int dragStart;
    static int fadeTimer;
    static int fadeDirection;
    static boolean canContinue;
    static boolean canSelect;
    static int mode;
    static boolean hasExtraData = false;
    static Image fontImage2 = null;
    static boolean assetsReady;
    static int bestScore = 0;
    static int coinTotal = 0;
    static int comboCount = 0;
    static int blinkTimer = 0;
    static int emptySlotCount = 0;
    static boolean dirty = false;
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
    public static int exitCode;
    public static int endSlot;
    public static int pointsHome = 0;
    public static int pointsAway = 0;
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
    static int activeSlot;
    public static short[] replayBuffer = new short[3120];
    public static short[] replayEvents = new short[650];
    /**
     * Ring length 130. replayBuffer (3120 = 130*24), replayEvents (650 = 130*5) and
     * replayPositions (1560 = 130*12) are sized as whole multiples of it.
     */
    public static short[] replayFrames = new short[130];
    public static boolean busy = false;
    public static int headIndex = 0;
    /**
     * Head and write position start equal, which means the ring starts empty.
     */
    public static int baseValue = headIndex;
    public static int replayCount = 0;
    public static boolean centering;
    public static int savedSlot;
    public static short[] replayPositions = new short[1560];
    static int pitchWidth = 56320;
    static int pitchHeight;
    static String[] strings;
    public static byte[] textData;
    public static int cellX;
    public static int cellY;
    public static boolean hasWinner;
    public static boolean canAcceptInput = true;
    static int introOffset;
    static int introLength;
    static boolean introDone = false;
    static int introTick = 0;
    static int introFrame;
    public static int[] teamScores = new int[13];
    public static int[] teamPoints = new int[13];
    public static int teamCount;
    public static int[] countdowns;
    public static int[] timers;
    public static boolean vibrationOn = false;
    public static boolean lightOn = false;
    public static short[] fixtureData;
    static int fixtureIndex;
    public static boolean seasonMode = false;
    public static int[][] standings;
    public static int roundIndex = 0;
    public static int selectedTeam = -1;
    public static boolean teamChosen = false;
    public static int opponentTeam;
    public static boolean cupMode = false;
    public static int difficulty = 4;
    public static int weather = 0;
    public static int stadium;
    public static int highlightColor = 65280;
    public static boolean replayPlaying = false;
    public static long replayStart = 0L;
    public static boolean replaySaved = false;
    public static int replayPos = 0;
    /**
     * Pairs of action id and key mask. 1025 is 0x401 and 65538 is 0x10002, the masks updateMenu
     * treats as up and down. Ids 11 to 14 and 15 to 18 share the same masks.
     */
    public static final int[][] actionKeyMasks = {
        {11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025}, {16, 4100}, {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}
    };
    public static int pendingAction = -1;
    public static boolean actionLocked = false;
    public static int lastAction = -1;
    public static int actionTimer = 0;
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
    /**
     * The first four entries are in milliseconds (180000 ms = 3 minutes). The last four are plain
     * counts and use a different unit.
     */
    public static final int[] matchLengths = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalLimit = 5;
    public static int homeGoals = 0;
    public static int awayGoals = 0;
    public static int homeSide = 1;
    public static int awaySide = 2;
    public static int currentPhase = 0;
    public static boolean introPlayed;
    public static int menuSelection;
    public static int menuScroll;
    static byte[] settings = new byte[14];
    static boolean inMenu;
    static boolean okPressed;
    static boolean cancelPressed;
    static int messageX;
    static int messageY;
    static short[] messageIds;
    static boolean[] messageShown;
    static boolean hintActive;
    static short[] hintIds;
    static boolean[] hintShown;
    static int hintIndex;
    static int hintTimer;
    static int hintCount;
    static int gameStage;
    static int animStep;
    static boolean lastPressed;
    static boolean confirmed;
    static boolean cancelled = false;
    public static int controlMode = -1;
    public static int bonusLevel;
    public static int frameDelay = 80;
    public static boolean slowMotion = false;
    public static int drawMode;
    public static int lockedSlot = -1;
    public static boolean shotCharging;
    public static int shotPower;
    static boolean fireHeld;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int shakeStrength;
    public static short fieldTop = 19;
    public static short fieldBottom = 185;
    /**
     * Rounds up to whole 16-pixel rows: (185 + 15) / 16 = 12.
     */
    static short fieldRows = (short) ((fieldBottom + 16 - 1) / 16);
    public static boolean mapDirty;
    public static Image mapImage;
    public static Image mapBackImage;
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * One extra row beyond fieldRows: (12 + 1) * 16 = 208.
     */
    static int mapHeight = (fieldRows + 1) * 16;
    static Image tileImage;
    public static Graphics mapGraphics;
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
    static boolean vibrating;
    static int dialogCounterA;
    static int defaultRow;
    static int dialogCounterC;
    static int dialogCounterD;
    static boolean continueAllowed;
    static int dialogPage;
    static final int[] keyMapNormal = {262144, 524288, 8192, 16384, 524288};
    static final int[] keyMapMirrored = {524288, 16384, 8192, 524288, 262144};
    static final int[] keyMapRotated = {16384, 524288, 8192, 262144, 16384};
    static int timerValue = 0;
    static boolean timerAlert = false;
    static int timerSound = -1;
    public static boolean backgrounded;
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
    public static int currentSound;
    public static MusicPlayer assetCache;
    public static int soundToPlay;
    public static int musicToPlay;
    static RecordStore recordStore;
    static RecordEnumeration recordEnumeration;
    public static int lastSlot;
    static byte[] saveData;
    static boolean saveLoaded;
    public static int resourceCount;
    public static byte[][] resources;
    public static int resourceIndex;
    public static final int[][] stageLayouts;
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
        // Multi-byte fields are little-endian, as the RIFF format requires.
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        currentSound = -1;
        soundToPlay = -1;
        musicToPlay = -1;
        int[] soundSlots = {4, 5, 6, 7, 8, 9, 10, 11};
        recordStore = null;
        recordEnumeration = null;
        // Save block of 134 bytes. Index 4 holds the highest reachable cell, index 65 holds a
        // counter capped at 4, and indexes 71 and 72 hold flags.
        saveData = new byte[134];
        saveLoaded = false;
        resourceIndex = 0;
        stageLayouts = new int[][]{{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
        stageTextIds = new int[][]{{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 118, 119}};
    }

    public GameScreen(GloftSTFO midlet1)
    {
        // false keeps key events delivered to this canvas, so keyPressed-style input still arrives
        // alongside polling.
        super(false);
        setFullScreenMode(true);
        midlet = midlet1;
        running = true;
        GameScreen.display = Display.getDisplay(midlet);
        GameScreen.display.setCurrent(this);
        assetCache = new MusicPlayer();
        // Must be set before the thread starts, or paint returns early on the first frames.
        paused = true;
        new Thread(this).start();
    }

    /**
     * Game thread: one scene update and paint per pass until running is cleared. On exit it
     * releases the display, may issue the pending platform request, and destroys the MIDlet.
     */
    public final void run()
    {
        while (running)
        {
            // The for header only stamps the frame start and tests isShown(); the break means one
            // paint per frame. When the canvas is hidden nothing is painted, but frameCount still
            // advances.
            for (frameStartTime = System.currentTimeMillis(); isShown();)
            {
                paint(getGraphics());
                flushGraphics();
                // Busy-waits until frameDelay ms have passed since frameStartTime, handing one
                // queued key to the game on each pass. With frameDelay 80 this caps the loop near
                // 12 frames per second.
                do
                {
                    flushPendingKey();
                    Thread.yield();
                }
                while (System.currentTimeMillis() < frameStartTime + frameDelay);
                break;
            }

            frameCount = frameCount + 1L;
            // actionHeld ends the loop after the current frame and releases the display. The
            // platform request that follows runs only once the loop has stopped.
            if (actionHeld)
            {
                Thread.yield();
                running = false;
                Display.getDisplay(midlet).setCurrent(null);
            }
        }

        if (actionHeld)
        {
            // The request for pendingText is best effort: any exception is swallowed so that
            // destroyApp and notifyDestroyed below still run.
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
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    public final void paint(Graphics g)
    {
        // paint does nothing unless paused is true; the constructor sets it before the thread
        // starts so the first frame is drawn.
        if (!paused)
        {
            return;
        }
        graphics = g;
        // Returning from the background drops keys held across the switch, once.
        if (backgrounded)
        {
            clearKeyState();
            backgrounded = false;
        }
        // bannerMode counts frames during which all key input is discarded, one frame per paint.
        if (bannerMode > 0)
        {
            clearKeyState();
            bannerMode--;
        }
        // Order matters: the timer ticks first, the scene then draws and reads the current key
        // state, and only then is input processed for the next frame.
        tickTimer();
        updateScene();
        processKeyInput();
        if (graphics != null)
        {
            // black 2-pixel border around the screen
            graphics.setClip(0, 0, 208, 208);
            // The colour is saved and restored so the border does not change the colour the scene
            // code left set.
            int w = graphics.getColor();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 2, 208);
            graphics.fillRect(206, 0, 2, 208);
            graphics.fillRect(0, 206, 208, 2);
            graphics.fillRect(0, 0, 208, 2);
            graphics.setColor(w);
        }
    }

    public static void collectGarbage()
    {
        // System.gc is only a request; the yield gives the collector and other threads a turn.
        System.gc();
        Thread.yield();
    }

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
              updateIntro();
              break;
         case 23:
              updateLoadScreen();
              break;
         case 24:
              updateOptionsScreen();
              break;
         case 29:
              queueKey(0);
              introOffset = -1;
              drawImageAt(dialogImage, (204 - dialogImage.getWidth()) / 2, 0);
              // Blinks the text: shown for 5 frames of every 10.
              if (frameCount % 10L < 5L)
              {
                  drawLocalizedString(134);
              }
              // Any nonzero cursorMode leaves this screen. The dialog image reference is dropped
              // before the collection request so its memory can be reclaimed.
              if (cursorMode != 0)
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
              updateStatusScreen();
              break;
         case 32:
              drawSelectScreen();
              break;
         case 13:
              drawLevelSelect();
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
              updateTeamScreen();
              break;
         case 20:
              introOffset = 83;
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

    private static void updateMenu()
    {
        drawFrame(false);
        drawMenuItems(3);
        // Keys are ignored for the first 5 frames after levelPairsStart, so a press that opened
        // the menu does not select at once.
        if (frameCount - levelPairsStart < 5L)
        {
            clearKeyState();
        }
        // 0x202010 includes both the 0x2010 confirm bits and the 0x200000 bit, so either key picks
        // the cell.
        if (isKeyPressed(0x202010))
        {
            startCell = playedCell = cellY;
            dragStart = 0;
            fadeX = 1;
            levelIndex2 = 2;
            levelVariant = 0;
            mode = 16;
            lastSlot = saveData[0];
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
                // Up wraps from 0 to 4 and then clamps to saveData[4], the highest reachable cell.
                // Example: with saveData[4] = 2, up from 0 gives 4, then 2.
                cellY = (cellY - 1 + 5) % 5;
                if (cellY > saveData[4])
                {
                    cellY = saveData[4];
                }
            }
            else if (isKeyPressed(0x10002))
            {
                // Down from the highest reachable cell wraps to 0 instead of going further.
                if (cellY == saveData[4])
                {
                    cellY = 0;
                    return;
                }
                cellY = (cellY + 1) % 5;
            }
        }
    }

    private static void updateResults()
    {
        // Key 2 keeps being queued until the closing phases (21 and up) begin.
        if (currentPhase < 21)
        {
            queueKey(2);
        }
        // Phases 0 to 19 still run units 0 and 4 and the player while the result panels play over
        // them.
        if (currentPhase < 20)
        {
            processQueue();
            Level.updating = true;
            units[0].update();
            units[4].update();
            processQueue();
            player.update();
        }
        drawScrolledMap(cameraX, cameraY);
        if (!isKeyPressed(0x200000) && currentPhase < 20)
        {
            drawGameField(true);
        }
        else
        {
            drawGameField(false);
        }
        if (endSlot == 0)
        {
            drawPanel(0, -1, 0, 0, 204, 32);
            // Blinks the prompt: shown for 4 frames of every 8.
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
            // introPlayed holds back the first transition step by one frame; after that, each
            // completed transition advances currentPhase and picks a new icon.
            if (introPlayed && currentPhase < 20 && drawTransition(true))
            {
                currentPhase++;
                chooseIconId();
            }
            if (!introPlayed)
            {
                introPlayed = true;
            }
            if (currentPhase == 20)
            {
                exitCode = -1;
                // Phase 20 is the decision point: endSlot 3 without continue offers a retry
                // (confirm or 0x200000) or moves on (0x100000). The other cases commit and move
                // straight to phase 21.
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
                    if (endSlot == 2 && !canContinue)
                    {
                        // Clearing the highest reachable cell raises saveData[4] by one, so the
                        // next cell opens in updateMenu.
                        if (playedCell == saveData[4])
                        {
                            saveData[4]++;
                        }
                        openRecords(true);
                    }
                    resetKeyState();
                    currentPhase = 21;
                }
            }
            else if (currentPhase >= 21)
            {
                drawPanel(0, -1, 0, 92, 204, 32);
                drawWrappedText(strings[141], 102, 102, 17);
                // Phase 21 only moves to 22, so the message above is drawn for at least one frame
                // before the screen changes.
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
                        if (endSlot == 2)
                        {
                            applyStatBonus(6, -1);
                            // saveData[65] is capped at 4.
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
                        // saveData[20] of exactly 5 or 10 sets the flag at 71 or 72; other values
                        // set neither.
                        if (saveData[20] == 5)
                        {
                            saveData[71] = 1;
                        }
                        else if (saveData[20] == 10)
                        {
                            saveData[72] = 1;
                        }
                        openRecords(true);
                    }
                    currentPhase = 0;
                    initSprites2();
                }
            }
        }
        // Before phase 20, the 0x200000 key leaves to screen 40 at any point.
        if (currentPhase < 20 && isKeyPressed(0x200000))
        {
            setScreen(40, 0);
        }
    }

    private static void updatePlaying()
    {
        if(inMenu)
        {
            if(advanceScript())
            {
                resetGame();
                loadLevelData();
                initTower();
                units[0].state = 2;
                units[0].active = true;
                units[0].setAction(1, units[0].direction);
                player.setMode(1);
                player.velocityX = player.velocityY = 0;
                return;
            }
            if(okPressed)
            {
                drawMode = 2;
            }
        }
        else
        {
            if(cancelPressed)
            {
                drawMode = 1;
            }
        }

        if(fireHeld)
        {
            updateCamera();
        }

        // drawMode > 0 skips the simulation for that many frames: okPressed in a menu sets 2, and
        // cancelPressed otherwise sets 1.
        if(drawMode == 0)
        {
            // While freezeFrames is nonzero, units and player are not updated, and the counter
            // runs down by one per frame.
            if(Level.freezeFrames == 0)
            {
                // The queue is drained both before and after the unit updates, so entries added by
                // a unit are handled in the same frame, before the player moves.
                processQueue();
                Level.updating = true;
                for(int i = 0; i < 8; i++)
                {
                    units[i].update();
                }
                processQueue();
                player.update();

                // This test runs every simulated frame, so selectOption(0) is called again on each
                // frame while countdowns[0] stays at 100 or more.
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
            drawGradientBackground();
        }else
        {
            shakeCamera();
            drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
        }
        if(isKeyPressed(0x200000))
        {
            drawGameField(false);
        }
        else
        {
            drawGameField(drawMode == 0);
        }
        // controlMode is used as an index into countdowns, so only 0 and 1 are accepted here.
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
        if(busy && drawMode == 0)
        {
            // advance the ring buffer; push the head forward when the write position catches up
            baseValue = (baseValue + 130 + 1) % 130;
            if(baseValue == headIndex)
            {
                headIndex = (headIndex + 130 + 1) % 130;
            }
        }
        if(centering)
        {
            if(isKeyPressed(0x100000))
            {
                // Points two entries behind the write slot, wrapping. Example: baseValue 1 gives
                // (1-2+130)%130 = 129.
                savedSlot = (baseValue - 1 - 1 + 130) % 130;
            }
            drawMenuScreen();
        }else
        if(inMenu)
        {
            drawPanel(0, -1, 0, 0, 204, 30);
            drawPanel(0, -1, 0, 174, 204, 30);
            drawMessage(true, -1, 80);
            if(okPressed)
            {
                updateTransition();
            }
            sprites[7].draw(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
        }else
        if(gameStage >= 0)
        {
            drawIntro();
        }else
        if(cancelPressed)
        {
            drawResultPanel();
        }else
        if(activeSlot >= 0)
        {
            updateDialog();
        }
        if(checkTimerEnd() && !centering)
        {
            drawMatchIntro();
            timerAlert = false;
        }
        if(isKeyPressed(0x200000))
        {
            if(gameStage >= 0 && canContinue)
            {
                screenState = 8;
                introPhase = 0;
                gameMode = 2;
                canAcceptInput = true;
                hasWinner = true;
            }else
            {
                setScreen(40, 0);
            }
        }else
        if(isKeyPressed(0x100000))
        {
            if(inMenu)
            {
                resetGame();
                loadLevelData();
                initTower();
                units[0].state = 2;
                units[0].active = true;
                units[0].setAction(1, units[0].direction);
                player.setMode(1);
                player.velocityX = player.velocityY = 0;
                clearKeyState();
                return;
            }
            if(gameStage >= 0 && !confirmed)
            {
                // Each press steps gameStage. Past 10 it wraps to 0, and the title screen is
                // entered in mode 3 only when continuing or selecting is allowed.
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
                        hasWinner = true;
                    }
                    gameStage = 0;
                }
                if(gameStage != -1)
                {
                    restoreStage();
                }
            }
        }else
        if(isKeyPressed(0x2010) && okPressed)
        {
            // Without continueAllowed the dialog rewinds to the saved row instead of closing.
            if(!continueAllowed)
            {
                dialogCounterA = defaultRow;
                dialogCounterC = dialogCounterD;
            }else
            {
                dialogCounterD = dialogCounterC = defaultRow = dialogCounterA = 0;
                okPressed = false;
                continueAllowed = false;
                // The cursor animation steps 6 to 7 to 2 on each confirmed dialog; other
                // animations are left unchanged.
                if(cursor.animation == 6)
                {
                    cursor.setAnimation(7, cursor.facing);
                }else
                if(cursor.animation == 7)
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
}
