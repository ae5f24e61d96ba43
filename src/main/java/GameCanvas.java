import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*===========================================================================================*/
/*  GameCanvas surface                                                                       */
/*===========================================================================================*/
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Menu state lives in static fields shared by every update method, so each screen's update
     * reads and changes the same counters, such as loadPhase, CURRENT_MODE and cur_slide.
     */
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean running;
    public static boolean paused = false;
    public static boolean launchPending = false;
    public static long startTime;
    public static long blinkTick;
    public static int gameState;
    public static int prevState;
    public static int nextState;
    public static int stateFrame;
    public static int heldKeyBits;
    public static int keyPrevious;
    public static int keysPressed;
    public static int releasedKeys;
    public static int keyRepeatCount;
    public static int lastKeyCode;
    public static Random random = new Random();
    public static TileMap[] sprites;
    public static int sprite_pos_1;
    public static int sprite_pos_2;
    public static int selectedLevel;
    static String CHOOSEN_OPTION = null;
    static int NEXT_SCREEN;
    static int offsetX;
    static int offsetY;
    static int offsetX2;
    static int offsetY2;
    static Sprite[] actors;
    static int CURRENT_PAGE;
    static int scrollPos2;
    static int scrollPos;
    static int KEY_EVENT;
    static int CURRENTMAPID;
    static boolean AUTOSAVE_FLAG = false;
    static boolean useOperatorLogo = false;
    static Image PROMO_IMAGE = null;
    static boolean showArrows;
    static int pageDirection = 0;
    static int cur_slide = 0;
    static int subIndex = 0;
    static int firstListCount = 0;
    static int secondListCount = 0;
    static boolean Spade_next_flag = false;

    /**
     * Also used as the colour table for page 5 in drawBackground. Nine entries are mirrored into
     * eighteen bands.
     */
    static final int[] levelThresholds =
    {
        4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792
    }
    ;

    /**
     * Band colours for every menu page except 5. The nine entries are mirrored, so band i and band
     * 17 - i share a colour.
     */
    static final int[] barColors =
    {
        17, 45, 73, 102, 132, 159, 186, 213, 232
    }
    ;

    public static int columns = 4;
    public static int gridRows = 10;
    public static int defaultRows = 7;

    static int SAVE_STATE;

    static String[] strings;

    public static int CURRENT_MODE;
    public static boolean hasBackdrop;
    public static boolean dirtyFlag = true;
    static int bannerTextId;
    static int cellWidth;
    public static int[] answerIndexes;
    public static long delay;
    public static int matchLimitType;
    /**
     * GAMEDIFF 0..3 picks one of the first four entries into Game_TkTimer. GAMEDIFF 4..7 picks 3,
     * 5, 10 or 15 into FRAME_DURATION.
     */
    public static final int[] delayTable = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalTarget = 5;
    static int selectedIndex;
    public static final int[] fontSizes = {14, 11, 12};
    public static boolean canContinue = true;
    public static boolean compactRows = false;
    public static int resumeMusic = -1;
    public static int selectedDifficulty;
    static byte[] saveData;
    public static byte[][] dataBlocks;
    public static int levelMenuCursor;

    /**
     * Ball replay ring: 130 frames of 5 shorts each (animId | mirror << 8, x, y and height in
     * whole pixels, effect bits), written at recordFrame while recording and read at replayFrame
     * while replaying.
     */
    public static short[] replayData = new short[130 * 5];

    /**
     * Font frame of each character 191..255; the accented letters share the frames 100 to 122.
     */
    static final byte[] charMap =
    {
        118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116,
        110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106,
        107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117
    };

    /**
     * Name string of each team, indexed by team number - 1. Most teams use 237 + index; the
     * others have a second name further on.
     */
    static final int[] teamNameIds =
    {
        237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294, 251, 295,
        296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272, 273,
        305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288
    };

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas core                                                                              */
    /*-------------------------------------------------------------------------------------------*/
    static
    {
        // The save block is 134 bytes: settings and progress, then four 13-byte stat blocks from
        // offset 82. No track is playing or queued at start.
        saveData = new byte[134];
        playingMusic = -1;
        queuedMusic = -1;
        queuedAction = -1;
    }

    public GameCanvas(GloftSTFO app)
    {
        // midlet and running must be set before the thread starts, because run() tests running at
        // once and uses midlet when it exits.
        setFullScreenMode(true);
        midlet = app;
        running = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        soundThread = new SoundThread();
        soundThread.start();
        new Thread(this).start();
    }

    /**
     * Game thread: one paint per frame while running. frameMillis is the frame length in ms (80,
     * or 140 while play is slowed). On exit the display is released, the promo link chosen in
     * loadSelectedSlot is opened if one is pending, and the MIDlet is destroyed.
     */
    public final void run()
    {
        while (running)
        {
            startTime = System.currentTimeMillis();

            if (isShown())
            {
                repaint();
                serviceRepaints();
            }

            do
            {
                Thread.yield();
            }
            while (System.currentTimeMillis() < startTime + frameMillis && System.currentTimeMillis() >= startTime);

            blinkTick++;

            // A pending launch ends the loop after this frame.
            if (launchPending)
            {
                running = false;
            }
        }

        SoundThread.stopPlayer();
        display.setCurrent(null);

        if (launchPending)
        {
            try
            {
                midlet.platformRequest(CHOOSEN_OPTION);
            }
            catch (Exception e) { }
        }

        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Order matters: the clock ticks first, the screen then updates and reads this frame's keys,
     * then the keys latched by keyPressed/keyReleased are taken for the next frame and the queued
     * sound request is passed to the sound thread.
     */
    public final void paint(Graphics g)
    {
        graphics = g;

        tickTimer();
        updateScreen();
        runInput();
        processPending();
    }

    public static void collectGarbage()
    {
        // System.gc is only a request; the yield gives the collector and other threads a turn.
        System.gc();
        Thread.yield();
    }

    /**
     * Runs the routine of screenState. switchScreen(id) maps the menu ids to these states.
     */
    private static void updateScreen()
    {
        switch (screenState)
        {
        case 0:
            loadAssets();
            break;
        case 1:
            drawIntroTransition();
            break;
        case 2:
            updateIntroScreen();
            break;
        case 3:
            updateMenu();
            break;
        case 4:
            runLoadStep();
            break;
        case 5:
            updateMatch();
            break;
        case 6:
            drawScreenBackground(false);
            updateSubmenu();
            break;
        case 8:
            updateSplash();
            break;
        case 9:
            drawScoreTable();
            break;
        case 10:
            updateCellMatch();
            break;
        case 11:
            updateNameEntry();
            break;
        case 12:
            drawOptions();
            break;
        case 13:
            drawCategoryMenu();
            break;
        case 14:
            updateLevelSelect();
            break;
        case 15:
            updateOptions();
            break;
        case 16:
            updateDifficultyMenu();
            break;
        case 17:
            drawSlotMenu();
            break;
        case 18:
            updateConfirm();
            break;
        case 19:
            updateCharacterEdit();
            break;
        case 20:
            bannerTextId = 83;
            drawScreenBackground(false);
            drawResultScreen();
            break;
        case 21:
            updateResultScreen();
            break;
        case 22:
            drawResultPanel();
            break;
        case 23:
            updateBoardSelect();
            break;
        case 24:
            updateTeamSelect();
            break;
        case 25:
            updateCredits();
            break;
        case 26:
            updateHelp();
            break;
        case 27:
            updateCellSelect();
            break;
        case 28:
            updateTitle();
            break;
        case 29:
            // Splash: the title image with a blinking prompt; any key opens the main menu.
            requestScreen(0);
            bannerTextId = -1;
            drawImage(frameImage, (240 - frameImage.getWidth()) / 2, 0);
            // shown for 5 frames of every 10
            if (blinkTick % 10L < 5L)
            {
                drawText(134);
            }
            if (keysPressed != 0)
            {
                switchScreen(24, 0);
                frameImage = null;
                // loadAssets left the phase counter at 1; the next screen that counts starts at 0.
                loadPhase = 0;
                collectGarbage();
            }
            break;
        case 31:
            drawPromoMenu();
            break;
        case 32:
            drawSettingsPanel();
            break;
        }
    }

    /**
     * One match frame: the players, the ball and the event queue step unless a freeze runs,
     * then the pitch, the players and the overlay of the moment are drawn (replay, intro script,
     * training stage, kick-off, slot message). The ring of replay frames advances while recording. At the end of
     * the match the result sequence runs; soft key left opens the pause menu (screen 40).
     */
    private static void updateMatch()
    {
        // When the intro script has run out, or right soft skips it, the match starts again, with
        // unit 0 holding the ball.
        if (roundFlag && (isKeyPressed(1048576) || advanceWaves()))
        {
            resetState();
            loadLevel();
            createCursor();
            units[0].flags = 2;
            units[0].selected = true;
            units[0].setAnimation(1, units[0].mirror);
            matchBall.addFlags(1);
            matchBall.targetIndex = 0;
            matchBall.pendingTarget = 0;
            resetKeys();
            return;
        }

        // An open dialog or the kick-off panel holds play: actionPhase counts the frames to skip.
        if (roundFlag ? clearBackground : needsRedraw)
        {
            actionPhase = roundFlag ? 2 : 1;
        }

        if (gameStarted)
        {
            updateCamera();
        }

        if (actionPhase > 0)
        {
            actionPhase--;
        }
        else if (Bounds.freezeTimer == 0)
        {
            // The queue is ticked before and after the players, so events they queue run in the
            // same frame, before the ball moves.
            tickEvents();
            for (int i = 0; i < 8; i++)
            {
                units[i].update();
            }
            tickEvents();
            matchBall.update();
        }
        else
        {
            Bounds.freezeTimer--;
        }

        if (actionArg > 0)
        {
            drawStaticEffect();
        }
        else
        {
            shakeCamera();
            drawMap(offsetX + offsetX2, offsetY + offsetY2);
        }

        paintWorld(!isKeyPressed(2097152) && actionPhase == 0);

        if (recording && actionPhase == 0)
        {
            // advance the ring; the head moves on when the write position catches up with it
            recordFrame = (recordFrame + 130 + 1) % 130;
            if (recordFrame == replayStart)
            {
                replayStart = (replayStart + 130 + 1) % 130;
            }
        }

        if (replaying)
        {
            // Back restarts the replay two frames behind the write position.
            if (isKeyPressed(1048576))
            {
                replayFrame = (recordFrame - 1 - 1 + 130) % 130;
            }
            updateCommentary();
        }
        else if (roundFlag)
        {
            // intro script: black bands, the dialog box while one is open
            drawBox(0, -1, 0, 0, 240, 44);
            drawBox(0, -1, 0, 276, 240, 44);
            drawSoftkeys(true, -1, 80);
            if (clearBackground)
            {
                drawDialog();
            }
            sprites[11].drawCell(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
        }
        else if (cancelCode >= 0)
        {
            drawStageClear();
        }
        else if (needsRedraw)
        {
            drawStageIntro();
        }
        else if (selectedCell >= 0)
        {
            updateSlotMessage();
        }

        if (checkRoundEnd() && !replaying)
        {
            updateResult();
        }

        if (isKeyPressed(2097152))
        {
            // In a training stage that may be left, the stage menu (state 8, page 2) opens instead
            // of the pause menu, as in showNotify.
            if (cancelCode >= 0 && bonusUnlocked)
            {
                screenState = 8;
                loadPhase = 0;
                CURRENT_PAGE = 2;
                dirtyFlag = true;
                hasBackdrop = true;
            }
            else
            {
                switchScreen(40, 0);
            }
        }
        else if (isKeyPressed(1048576) && cancelCode >= 0 && !choiceFlag)
        {
            // Right soft steps to the next training stage; after the last one the stage menu
            // (page 3) opens where the stages may be left, and they start again from 0.
            if (++cancelCode > 10)
            {
                if (bonusUnlocked || confirmed)
                {
                    screenState = 8;
                    loadPhase = 0;
                    CURRENT_PAGE = 3;
                    dirtyFlag = true;
                    hasBackdrop = true;
                }
                cancelCode = 0;
            }
            resetStage();
        }
        else if (cancelCode == 10 && endFlag && dialogTimer >= 30)
        {
            // The last stage starts again 30 frames after its goal.
            resetStage();
        }
    }

    /**
     * Mode-16 cell match (state 10). frameCounter is its phase: below 20 units 0 and 4 and the
     * ball play while the result panels run over them (hoverFrames 0: wait for a key, then one
     * phase per finished panel); 20 decides (hoverFrames 3 without bonusUnlocked offers a retry);
     * 21 and 22 show the wait text and leave: back to the ladder (85), or with bonusUnlocked on to
     * screen 76.
     */
    private static void updateCellMatch()
    {
        if (frameCounter < 21)
        {
            requestScreen(2);
        }

        if (frameCounter < 20)
        {
            tickEvents();
            units[0].update();
            units[4].update();
            tickEvents();
            matchBall.update();
        }

        drawMap(offsetX, offsetY);
        paintWorld(!isKeyPressed(2097152) && frameCounter < 20);

        if (hoverFrames == 0)
        {
            drawBox(0, -1, 0, 0, 240, 34);
            // shown for 4 frames of every 8
            if (blinkTick % 8L < 4L)
            {
                drawText(161);
            }
            if (isKeyPressed(8208))
            {
                hoverFrames = 1;
            }
        }
        else if (hoverFrames > 1)
        {
            drawBox(0, -1, 0, 0, 240, 44);
            drawBox(0, -1, 0, 276, 240, 44);
            // resultStarted holds the first step back by one frame; after that each finished panel
            // advances the phase and picks a new result animation.
            if (resultStarted && frameCounter < 20 && drawPanelFrame(true))
            {
                frameCounter++;
                chooseResultCombo();
            }
            if (!resultStarted)
            {
                resultStarted = true;
            }
            if (frameCounter == 20)
            {
                combo = -1;
                if (!bonusUnlocked && hoverFrames == 3)
                {
                    drawBox(0, -1, 0, 150, 240, 32);
                    drawText(162);
                    drawSoftkeys(true, 73, 76);
                    if (isKeyPressed(2097152) || isKeyPressed(8208))
                    {
                        // retry the same cell
                        hoverFrames = 0;
                        frameCounter = 0;
                        resetState();
                        loadLevel();
                        createCursor();
                        loadLevelState();
                        resetKeys();
                    }
                    else if (isKeyPressed(1048576))
                    {
                        frameCounter = 21;
                        resetPending();
                    }
                }
                else
                {
                    // Winning the highest cell reached opens the next one on the ladder.
                    if (hoverFrames == 2 && !bonusUnlocked)
                    {
                        if (minLevel == saveData[4])
                        {
                            saveData[4]++;
                        }
                        syncRecordStore(true);
                    }
                    resetPending();
                    frameCounter = 21;
                }
            }
            else if (frameCounter >= 21)
            {
                drawBox(0, -1, 0, 150, 240, 32);
                drawString(strings[141], 120, 160, 17);
                // Phase 21 only moves to 22, so the text is drawn for one frame before leaving.
                if (frameCounter == 21)
                {
                    frameCounter = 22;
                }
                else
                {
                    resultStarted = false;
                    if (!bonusUnlocked)
                    {
                        switchScreen(85, 0);
                    }
                    else
                    {
                        if (hoverFrames == 2)
                        {
                            adjustStats(6, -1);
                            // saveData[65] is capped at 4
                            if (saveData[65] < 4)
                            {
                                saveData[65]++;
                            }
                        }
                        switchScreen(76, 0);
                        bonusUnlocked = false;
                        // stage 5 and stage 10 of the season each set their own flag
                        if (saveData[20] == 5)
                        {
                            saveData[71] = 1;
                        }
                        else if (saveData[20] == 10)
                        {
                            saveData[72] = 1;
                        }
                        syncRecordStore(true);
                    }
                    frameCounter = 0;
                    loadMenuResources();
                }
            }
        }

        // Before phase 20 soft key left opens the pause menu at any point.
        if (frameCounter < 20 && isKeyPressed(2097152))
        {
            switchScreen(40, 0);
        }
    }

    /**
     * Challenge ladder (screen 85): menuCursor moves over the 5 cells, up to the highest one
     * reached (saveData[4]); confirm starts a mode-16 match on that cell.
     */
    private static void updateCellSelect()
    {
        drawScreenBackground(false);
        drawMenuItems(3);

        // Keys are ignored for 5 frames, so the press that opened this screen does not select.
        if (blinkTick - savedTick < 5L)
        {
            resetKeys();
        }

        if (isKeyPressed(2105360))
        {
            levelIndex = minLevel = menuCursor;
            leftChoice = 0;
            rightChoice = 1;
            cursorX = 2;
            cursorY2 = 0;
            gameMode = 16;
            selectedDifficulty = saveData[0];
            switchScreen(91, 0);
            bonusUnlocked = false;
            cancelCode = -1;
        }
        else if (isKeyPressed(1048576))
        {
            switchScreen(24, 0);
        }
        else if (isKeyPressed(1025))
        {
            // Up wraps from 0 to 4, then clamps to the highest cell reached.
            menuCursor = (menuCursor - 1 + 5) % 5;
            if (menuCursor > saveData[4])
            {
                menuCursor = saveData[4];
            }
        }
        else if (isKeyPressed(65538))
        {
            // Down from the highest cell reached wraps to 0.
            if (menuCursor == saveData[4])
            {
                menuCursor = 0;
            }
            else
            {
                menuCursor = (menuCursor + 1) % 5;
            }
        }
    }

    /**
     * The menu is drawn again on the next frame.
     */
    private static void requestRepaint()
    {
        dirtyFlag = true;
    }

    /**
     * Opens the promo pages from their start: no page image, no sub entry and no pending page
     * step.
     */
    private static void initCredits()
    {
        freeSprite(29);
        PROMO_IMAGE = null;
        Spade_next_flag = false;
        subIndex = 0;
        pageDirection = 0;
    }

    /**
     * Shows promo page `page` (1 is the first), or the next page after it that has content.
     */
    private static void loadCreditsPage(int page)
    {
        cur_slide = (page + 7 - 2) % 7;
        moveMenuIndex(1);
    }

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas update Splash                                                                        */
    /*-------------------------------------------------------------------------------------------*/
    private static void updateSplash()
    {
        if (!hasBackdrop)
        {
            drawScreenBackground(hasBackdrop);
            drawString(strings[136], 120, 145, (0x000000 | 0x00000010));
            drawSoftkeys(true, 0x00000049, 0x0000004c);
        }
        else
        {
            // The map is repainted only once after SCREEN_PAINTED is set, not on every frame.
            if (dirtyFlag)
            {
                dirtyFlag = false;
                drawMap(offsetX + offsetX2, offsetY + offsetY2);
                paintWorld(false);

                if (loadPhase == 0)
                {
                    // drawRGB reads 240 pixels per row for 0x2c rows from answerIndexes, so that
                    // array must hold at least 240 * 44 = 10560 entries.
                    ensureBackBuffer(0x2c);
                    graphics.drawRGB(answerIndexes, 0, 240, 0, 135, 240, 0x2c, true);

                    drawSoftkeys(true, 0x00000049, 0x0000004c);
                }
            }

            int i;

            if (CURRENT_PAGE == 0)
            {
                i = 135;
            }
            else if (CURRENT_PAGE == 1)
            {
                i = 136;
            }
            else if (CURRENT_PAGE == 3)
            {
                i = 0xdd;
            }
            else
            {
                i = 137;
            }

            if (loadPhase == 0)
            {
                drawString(strings[i], 120, 145, (0x000000 | 0x00000010));
            }
        }

        // loadPhase is a frame countdown here. It is set to 1 on confirm, and the panel keeps
        // being drawn while it is non-zero.
        if (loadPhase != 0)
        {
            drawBox(0, -1, 0, 150, 240, 0x20);
            drawString(strings[141], 120, 160, (0x000000 | 0x00000011));

            // Post-increment: the value is 1 on the first frame and 2 on the second, so the action
            // fires on the second frame after confirm and never again until loadPhase is reset.
            if (loadPhase++ == 2)
            {
                if (CURRENT_PAGE == 0)
                {
                    loadMenuResources();
                    switchScreen(0x18, 0);
                    AUTOSAVE_FLAG = true;
                    NEXT_SCREEN = 5;
                }
                else if (CURRENT_PAGE == 2)
                {
                    hasBackdrop = false;
                    selectedIndex = -1;
                    saveData[20] = 1;
                    rollLevelSlots();
                    loadMenuResources();
                    switchScreen(0x4c, 0);
                }
            }
        }

        if (isKeyPressed(2105360))
        {
            if (CURRENT_PAGE == 0)
            {
                loadPhase = 1;
                dirtyFlag = true;

                drawBox(0, -1, 0, 150, 240, 0x20);
                drawString(strings[141], 120, 160, (0x000000 | 0x00000011));
            }
            else if (CURRENT_PAGE == 1)
            {
                running = false;
            }
            else if (CURRENT_PAGE == 2)
            {
                loadPhase = 1;
                dirtyFlag = true;
            }
            else
            {
                screenState = 5;
                hasBackdrop = false;
                answerIndexes = null;
            }

            // Every confirm branch drops the pixel buffer, even the ones that already cleared it.
            answerIndexes = null;
        }
        else if (isKeyPressed(1048576/*0x0100000*/)) //back
        {
            if (!hasBackdrop)
            {
                switchScreen(0x18, 0);
            }
            else
            {
                // Back while loading: page 2 resumes and honours a queued screen request, page 3
                // restarts actor 1's animation and asks to resume, and other pages go to screen
                // 40.
                if (CURRENT_PAGE == 2/*0x0002*/)
                {
                    screenState = 5;
                    hasBackdrop = false;

                    answerIndexes = null;

                    if (resumeMusic >= 0)
                    {
                        requestScreen(resumeMusic);
                        // Reset so the queued screen is requested only once.
                        resumeMusic = -1;
                    }
                }
                else if (CURRENT_PAGE == 3)
                {
                    screenState = 5;
                    hasBackdrop = false;

                    answerIndexes = null;

                    actors[1].setAnimation(0, actors[1].mirror);
                    actionPhase = 2;
                    choiceFlag = true;
                }
                else
                {
                    switchScreen(40, 0);
                    dirtyFlag = true;
                }
            }
        }
    }

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas update Options                                                                       */
    /*-------------------------------------------------------------------------------------------*/
    private static void updateOptions()
    {
        drawScreenBackground(false);
        drawMenuItems(0);

        if (isKeyPressed(2105360))
        {
            // Mode 1 leads to screen 49 only when saveData[17] is set. Mode 1 without it falls to
            // the last branch, which wipes and rewrites the save data.
            if ((CURRENT_MODE == 1) && (saveData[17] != 0))
            {
                switchScreen(49, 0);
            }
            else if (CURRENT_MODE == 0)
            {
                // saveData[20] picks screen 79 or screen 76. The page-2 splash path sets it to 1.
                if (saveData[20] == 0)
                {
                    switchScreen(79, 0);
                }
                else
                {
                    switchScreen(76, 0);
                }
            }
            else
            {
                switchScreen(51, 1);

                // Order matters: the data is reset before it is written to the record store, and
                // copyStats(-1) runs after the write.
                initSaveData();
                syncRecordStore(true);
                copyStats(-1);
            }
        }

        if (isKeyPressed(1048576)) //back
        {
            switchScreen(24/*0x0018*/, 0);
        }

        if (isKeyPressed(1025)) //up
        {
            // The mode can only change while saveData[17] is set. Otherwise CURRENT_MODE stays
            // where it is.
            if (saveData[17] != 0)
            {
                // Adding the count before subtracting keeps the modulo non-negative, so 0 wraps to
                // 1.
                CURRENT_MODE = ((CURRENT_MODE + 2) - 1) % 2;
            }
        }

        if (isKeyPressed(65538/*0x0010002*/)) //down
        {
            if (saveData[17] != 0)
            {
                CURRENT_MODE = (CURRENT_MODE + 1) % 2;
            }
        }
    }

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas update Confirm                                                                       */
    /*-------------------------------------------------------------------------------------------*/
    private static void updateConfirm()
    {
        drawScreenBackground(false);
        drawString(strings[102/*0x0066*/], 120, 140, -603979504);
        drawSoftkeys(true, 0x00000049, 0x0000004c);

        if (isKeyPressed(2105360))
        {
            initSaveData();
            syncRecordStore(true);
            copyStats(-1);
            switchScreen(51/*0x0033*/, 1);
        }
        else if (isKeyPressed(1048576)) // back
        {
            switchScreen(46/*0x002e*/, 0);
        }
    }

    private static void updateDifficultyMenu()
    {
        drawScreenBackground(false);
        drawSoftkeys(true, 0x0000004a, 0x0000004b);
        drawString(strings[203], 35, 104, 0);

        int i;
        int k;

        for (i = 0; i < 3; i++)
        {
            k = (CURRENT_MODE == i) ? 0x201 : 0x0000000;
            // 35 + i + 20 reads labels 55, 56 and 57. The focused row gets style 0x201.
            drawString(strings[35 + i + 20], 50, 104 + 25 * (i + 1), k);

            if (CURRENT_MODE == i)
            {
                drawSpriteFrame(23, 0, blinkTick, 35, 104 + 25 * (i + 1), 0, -1);
            }
        }

        if (isKeyPressed(2105360))
        {
            // The choice is stored before syncRecordStore so the write includes it.
            saveData[18] = (byte) CURRENT_MODE;
            switchScreen(52, 0);
            syncRecordStore(true);
        }

        if (isKeyPressed(1048576)) //back
        {
            switchScreen(24/*0x00018*/, 0);
        }

        if (isKeyPressed(1025)) //up
        {
            // Adding 3 before subtracting 1 keeps the result in 0..2, so 0 wraps to 2.
            CURRENT_MODE = (CURRENT_MODE + 3 - 1) % 3;
        }

        if (isKeyPressed(65538/*0x00010002*/)) //down
        {
            CURRENT_MODE = (CURRENT_MODE + 1) % 3;
        }
    }

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas update Map Select                                                                  */
    /*-------------------------------------------------------------------------------------------*/
    private static void updateLevelSelect()
    {
        bannerTextId = 82;
        drawScreenBackground(false);
        // Left header id. It is set to -1 for a locked level, which both hides that header and
        // blocks starting.
        int i = 74/*0x4a*/; //menu headings or softkeys

        // The sprite is built lazily. The loading frame is drawn, keys are cleared so presses made
        // during the load don't act, and the frame ends early.
        if (sprites[27] == null)
        {
            drawText(5 * 28 + 1);

            sprites[27] = new TileMap(readChunk(openResource(strings[32]), 0), 0);
            sprites[27].cacheTiles(0, 0, -1, -1, false);
            sprites[27].cacheTiles(1, 0, 0, -1, false);
            sprites[27].cacheTiles(2, 0, 0, -1, false);
            sprites[27].cacheTiles(3, 1, 1, -1, false);
            sprites[27].cacheTiles(4, 1, 1, -1, false);

            resetKeys();
            NEXT_SCREEN = 1;

            return;
        }

        if (levelMenuCursor == 2)
        {
            drawBox(0, -1, 0, 184, 240, 68);
        }
        else
        {
            drawBox(0, -1, 73, 198, 91, 43);
            drawSpriteFrame(23, 0, blinkTick, 10, 100 + 30 * levelMenuCursor, 0, -1);
            sprites[13].drawCell(graphics, 2, 226, 100 + 30 * levelMenuCursor + fontSizes[0], 0, 0, 0, 0, -1);
        }

        drawString(strings[165], 25, 100, 0);
        drawString(strings[94], 25, 130, 0);

        int j1 = fontSizes[0] + 3;
        // The focused row's value gets style 33 instead of 32.
        int j2 = 32 + ((levelMenuCursor == 0) ? 1 : 0);
        drawString(strings[58 + saveData[7]], 222, 100 + j1, j2);

        if (levelMenuCursor == 0)
        {
            sprites[13].drawCell(graphics, 1, 224 - cellWidth - 3, 100 + 30 * levelMenuCursor + fontSizes[0], 0, 0, 0, 0, -1);
        }

        boolean flag_d = ((levelMenuCursor == 1) ? true : false);

        j1 = fontSizes[0] + 3;
        j2 = 32 + (flag_d ? 1 : 0);
        drawString(strings[55 + saveData[0]], 222, 130 + j1, j2);

        if (flag_d)
        {
            sprites[13].drawCell(graphics, 1, 224 - cellWidth - 3, 100 + 30 * levelMenuCursor + fontSizes[0], 0, 0, 0, 0, -1);
        }

        String s = ((levelMenuCursor == 2) ? "|1" : "|0");
        drawString(strings[316 + 1] + s + strings[318 + selectedLevel], 240 / 2, 165, 16);

        // Frame offset is 0 when the second level frame value is 0, else 2 * first + second. For
        // example, values 3 and 1 give offset 7.
        sprites[27].drawCell(graphics, sprite_pos_1, 118, 201, 0, 0, 0, (sprite_pos_2 == 0) ? 0 : (2 * sprite_pos_1 + sprite_pos_2), -1);

        if (levelMenuCursor == 2)
        {
            sprites[13].drawCell(graphics, 1, 240 / 2 - 50, 210, 0, 0, 0, 0, -1);
            sprites[13].drawCell(graphics, 2, 240 / 2 + 50, 210, 0, 0, 0, 0, -1);
        }

        // Locks: level 5 while saveData[64] is 0, level 4 while it is below 6, level 3 while it is
        // below 11.
        if (((saveData[64] == 0) && (selectedLevel == 5))
                || ((saveData[64] < 6) && (selectedLevel == 4))
                || ((saveData[64] < 11) && (selectedLevel == 3)))
        {
            drawSpriteFrame(13, 3, 0, 118, 201, 0, -1);
            drawString(strings[139], 240 / 2, 210, (0x000000 | 0x00000012));

            i = -1;
        }

        // 8208 starts play only with the cursor on the level row. The later branch takes it as
        // down otherwise.
        if ((i != -1) && (isKeyPressed(2097152/*0x0200000*/)//Fire
                          || (isKeyPressed(8208) && (levelMenuCursor == 2))))
        {
            // saveData[7] stays in 0..7 through the modulo-8 updates below, so it always indexes
            // delayTable.
            matchLimitType = saveData[7];
            {
                if (matchLimitType <= 3)
                {
                    delay = delayTable[matchLimitType];
                }
                else
                {
                    goalTarget = delayTable[matchLimitType];
                }
            }
            switchScreen(0x5b, 0);

            selectedDifficulty = saveData[0];
            syncRecordStore(true);
        }
        else if (isKeyPressed(8208)) //down
        {
            // This down step stops at 2, while the down branch below wraps to 0.
            if (levelMenuCursor < 2)
            {
                levelMenuCursor++;
            }
        }

        else if (isKeyPressed(1048576)) //back
        {
            // Freeing sprite 27 makes the next visit rebuild it through the lazy load above.
            freeSprite(27);
            screenState = 17;
            KEY_EVENT = 0;

            // Steps back one position, wrapping 0 to 50. CURRENTMAPID becomes 1 only for positions
            // 40 and above.
            scrollPos = (scrollPos == 0) ? 50 : (scrollPos - 1);
            scrollPos2 = (scrollPos2 == 0) ? 50 : (scrollPos2 - 1);
            CURRENTMAPID = (scrollPos >= 40) ? 1 : 0;
        }
        else if (isKeyPressed(1025)) //up
        {
            levelMenuCursor = ((levelMenuCursor + 3) - 1) % 3;
        }
        else if (isKeyPressed(65538/*0x00010002*/)) //down
        {
            levelMenuCursor = (levelMenuCursor + 1) % 3;
        }

        else if (isKeyPressed(4100))
        {
            if (levelMenuCursor == 2)
            {
                // Wraps through levels 0..9, so 0 goes to 9. The sprite frames for the level are
                // looked up again each time.
                selectedLevel = ((selectedLevel + 10) - 1) % 10;
                sprite_pos_1 = Bounds.levelFrames[selectedLevel][0];
                sprite_pos_2 = Bounds.levelFrames[selectedLevel][1];
            }
            else if (levelMenuCursor == 0)
            {
                saveData[7] = (byte) (((saveData[7] + 8) - 1) % 8);
            }
            else if (levelMenuCursor == 1)
            {
                saveData[0] = (byte) (((saveData[0] + 3) - 1) % 3);
            }
        }
        else if (isKeyPressed(16392/*0x0004008*/))
        {
            if (levelMenuCursor == 2)
            {
                selectedLevel = (selectedLevel + 1) % 10;
                sprite_pos_1 = Bounds.levelFrames[selectedLevel][0];
                sprite_pos_2 = Bounds.levelFrames[selectedLevel][1];
            }
            else if (levelMenuCursor == 0)
            {
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            }
            else if (levelMenuCursor == 1)
            {
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
            }
        }

        drawSoftkeys(true, i, 0x0000004b);
    }

    private static void loadAppProperties()
    {
        // Runs once. Each key in strings[583..596] is replaced by its application property value,
        // which is null when the property is absent. Running it again would use the values as
        // keys.
        useOperatorLogo = false;

        for (int i = 583;
                i <= 596;
                i++)
        {
            strings[i] = ((MIDlet) midlet).getAppProperty(strings[i]);
        }
    }

    private static boolean checkSaveSlots()
    {
        int solved = 0;

        // strings[587] is a flag, not a page, and only "1" enables the operator logo page.
        if ((strings[587] != null)
                && (strings[587].compareTo("1") == 0))
        {
            useOperatorLogo = true;
        }

        firstListCount = 0;
        secondListCount = 0;

        // Pages 3 and 4 count their four entries. Each page counts once toward the total if it has
        // any entry.
        for (int i = 0/*0x0000*/;
                i <= 3/*0x0003*/;
                i++)
        {
            if (!isSlotEmpty(3/*0x0003*/, i))
            {
                firstListCount++;
            }

            if (!isSlotEmpty(4/*0x0004*/, i))
            {
                secondListCount++;
            }
        }

        if (firstListCount > 0/*0x0000*/)
        {
            solved++;
        }

        if (secondListCount > 0/*0x0000*/)
        {
            solved++;
        }

        int bothZero = 0;

        for (int i = 0/*0x0000*/;
                i < 3/*0x0003*/;
                i++)
        {
            if (!isSlotEmpty(i, 0/*0x0000*/))
            {
                bothZero++;
            }
        }

        int total = solved + bothZero;

        if (!isSlotEmpty(5/*0x0005*/, 0/*0x0000*/))
        {
            total++;
        }

        if (!isSlotEmpty(6/*0x0006*/, 0/*0x0000*/))
        {
            total++;
        }

        // Arrows appear only when more than one page is non-empty. A false return means there is
        // no page to show.
        showArrows = total > 1;

        return (total != 0) ? true : false;
    }

    private static void resetImage()
    {
        freeSprite(29/*0x001d*/);
        cur_slide = 0;
        PROMO_IMAGE = null;
    }

    private static String getSlotName(final int i, final int sub)
    {
        String nameStr;

        int nameId = i;

        // Ids map as follows: 0..2 to 583..585, 3 to 589 + sub, 4 to 593 + sub, 5 to 588, and 6 to
        // 586. sub only matters for ids 3 and 4.
        if (nameId == 3/*0x0003*/)
        {
            nameId = 589 + sub;
        }
        else if (nameId == 4/*0x0004*/)
        {
            nameId = 593 + sub;
        }
        else if (nameId < 3/*0x0003*/)
        {
            nameId += 583;
        }
        else if (nameId == 5/*0x0005*/)
        {
            nameId = 588;
        }
        else if (nameId == 6/*0x0006*/)
        {
            nameId = 586;
        }

        nameStr = strings[nameId];

        // Side effect: any value shorter than six characters other than "DEL" is cleared in
        // strings for good, so later lookups see null.
        if ((nameStr != null)
                && (nameStr.length() < 6)
                && (nameStr.compareTo("DEL") != 0))
        {
            strings[nameId] = null;
        }

        nameStr = strings[nameId];

        return nameStr;
    }

    private static boolean isSlotEmpty(final int i, final int j)
    {
        String nameStr = getSlotName(i, j);

        boolean condition = false;

        if (nameStr != null)
        {
            condition = nameStr.compareTo("DEL") == 0;
        }

        // Ids 3, 4 and 5 are empty when the value is null or "DEL". Ids 0..2 and 6 are empty only
        // on "DEL", so null counts as present for them.
        boolean flag = i >= 3/*0x0003*/
                       &&
                       i != 6/*0x0006*/;

        return flag
               ? ((nameStr != null) && !condition) ? false : true
               : condition;
    }

    private static boolean hasSlotData(final int i, final int j)
    {
        String nameStr = getSlotName(i, j);

        // Present only when the value is non-null and neither "DEL" nor "no".
        return (((nameStr != null) && (nameStr.compareTo("DEL") != 0))
                && (nameStr.compareTo("no") != 0)) ? true : false;
    }

    private static void updateMenuInput()
    {
        if (isKeyPressed(4100) && showArrows && !Spade_next_flag)
        {
            pageDirection = -1;
            moveMenuIndex(pageDirection);
        }
        else if (isKeyPressed(16392/*0x0004008*/) && showArrows && !Spade_next_flag)
        {
            pageDirection = 1;
            moveMenuIndex(pageDirection);
        }
        else if (isKeyPressed(2105360))
        {
            boolean flag = false;

            // Only pages 3 and 4 have sub-entries. Other pages always check entry 0.
            flag = (cur_slide < 3/*0x0003*/ || cur_slide == 5/*0x0005*/ || cur_slide == 6/*0x0006*/)
                   ? hasSlotData(cur_slide, 0/*0x0000*/)
                   : hasSlotData(cur_slide, subIndex);

            // Two-step confirm. The first press shows the confirmation view, and the second press
            // launches.
            if (flag)
            {
                if (!Spade_next_flag)
                {
                    Spade_next_flag = true;
                }
                else
                {
                    loadSelectedSlot();
                }
            }

            // Keys are cleared so the same press isn't handled again on the next frame.
            resetKeys();
        }
        else if (isKeyPressed(1025) && ((cur_slide == 3/*0x0003*/) || (cur_slide == 4/*0x0004*/)))
        {
            moveSubIndex(-1);
        }
        else if (isKeyPressed(65538/*0x00010002*/) && ((cur_slide == 3/*0x0003*/) || (cur_slide == 4/*0x0004*/)))
        {
            moveSubIndex(1/*0x0001*/);
        }
        else if (isKeyPressed(1048576))
        {
            // Back first cancels a pending confirmation. Only a second back leaves the menu.
            if (!Spade_next_flag)
            {
                resetImage();
                switchScreen(24/*0x0018*/, 0/*0x0000*/);
                requestScreen(0/*0x0000*/);
            }
            else
            {
                Spade_next_flag = false;
            }

            resetKeys();
        }
    }

    private static void loadSelectedSlot()
    {
        try
        {
            CHOOSEN_OPTION = getSlotName(cur_slide, subIndex);
            // The launch itself happens elsewhere, once launchPending is seen.
            launchPending = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void moveMenuIndex(final int x)
    {
        do
        {
            // Adding 7 keeps the result in 0..6 when x is -1. The loop skips exactly the pages
            // checkSaveSlots counts as empty, so it needs at least one non-empty page or it never
            // ends.
            cur_slide = (cur_slide + 7 + x) % 7;
            // Cleared so the next page loads its own image.
            PROMO_IMAGE = null;
        }
        while ((cur_slide < 0/*0x0000*/)
                || (cur_slide >= 7/*0x0007*/)
                || ((cur_slide < 3/*0x0003*/) && isSlotEmpty(cur_slide, 0/*0x0000*/))
                || ((cur_slide == 3/*0x0003*/) && (firstListCount == 0/*0x0000*/))
                || ((cur_slide == 4/*0x0004*/) && (secondListCount == 0/*0x0000*/))
                || ((cur_slide == 5/*0x0005*/) && isSlotEmpty(cur_slide, 0/*0x0000*/))
                || ((cur_slide == 6/*0x0006*/) && isSlotEmpty(cur_slide, 0/*0x0000*/)));

        pageDirection = 0/*0x0000*/;

        if ((cur_slide == 3/*0x0003*/) || (cur_slide == 4/*0x0004*/))
        {
            // Starting at -1 makes the step land on the first non-empty entry from 0 upward.
            subIndex = -1;
            moveSubIndex(1/*0x0001*/);
        }
        else if (cur_slide != 5/*0x0005*/)
        {
            drawBackground();
            drawText(5 * 28 + 1);
        }
    }

    private static void moveSubIndex(final int x)
    {
        do
        {
            // Adding 4 keeps -1 steps non-negative. cur_slide must have at least one non-empty
            // entry, which its list count > 0 ensures when reached through moveMenuIndex.
            subIndex = (subIndex + 4 + x) % 4;
        }
        while ((subIndex < 0/*0x0000*/)
                || (subIndex > 3/*0x0003*/)
                || (isSlotEmpty(cur_slide, subIndex)));
    }

    private static void drawBackground()
    {
        setClip(graphics, 0/*0x0000*/, 0/*0x0000*/, 240, 320);

        int[] colors;

        if (cur_slide == 5/*0x0005*/)
        {
            colors = levelThresholds;
        }
        else
        {
            colors = barColors;
        }

        int y = 0/*0x0000*/;

        for (int i = 0/*0x0000*/;
                i < 18/*0x0012*/;
                i++)
        {
            graphics.setColor(colors[(i < 9/*0x0009*/)
                                     ? i
                                     : ((17/*0x0011*/) - i)]);

            // Bands are 17 px tall. The last starts at y = 289 and is stretched to 320 - 289 = 31
            // px to reach the bottom.
            if (i < 17/*0x0011*/)
            {
                fillRect(0/*0x0000*/, y, 240, 17);
            }
            else
            {
                fillRect(0/*0x0000*/, y, 240, 320 - y);
            }

            y += 17;
        }
    }

    private static void drawPromoMenu()
    {
        drawBackground();

        // Unlike the level sprite, this lazy load does not end the frame, so the page is drawn
        // right after building it.
        if (sprites[29/*0x001d*/] == null)
        {
            // IGP.bin
            drawText(5 * 28 + 1);

            sprites[29/*0x001d*/] = new TileMap(readChunk(openResource("/IGP.bin"), 0/*0x0000*/), 0/*0x0000*/);
            sprites[29/*0x001d*/].cacheTiles(0, 0, -1, -1, true);

            resetKeys();
        }

        if (Spade_next_flag)
        {
            sprites[29/*0x001d*/].drawCell(graphics, 0x00000002, 120, 0/*0x0000*/, 0, 0, 0, 0, -1);
            drawString(strings[136], 240 / 2, 160 - fontSizes[0], -1677721327);
            drawSoftkeys(true, 0x00000049, 0x0000004c);
        }
        else
        {
            if (cur_slide < 3/*0x0003*/)
            {
                if (drawPromoImage())
                {
                    resetKeys();

                    return;
                }
            }
            else if ((cur_slide == 3/*0x0003*/) || (cur_slide == 4/*0x0004*/))
            {
                drawSlotList();
            }
            else if (cur_slide == 5/*0x0005*/)
            {
                sprites[29/*0x001d*/].drawCell(graphics, 0x00000003, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);

                // The shift applies after the subtraction. With size 14 this gives (320 - 28) >> 1
                // = 146.
                int y = (320 - (fontSizes[0] * 2) >> 1);

                drawString(strings[606/*0x025e*/], 240 / 2, y, -2013265647);
                canContinue = false;
                drawString(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                canContinue = true;

                if (hasSlotData(cur_slide, 0/*0x0000*/))
                {
                    // The highlight blinks for 5 ticks of every 10.
                    if ((blinkTick % 10L) < 5L)
                    {
                        drawBox(0x000000 | 0x00ff0000, -1, ((240 - cellWidth) / 2) - 5, 256, cellWidth + 10, 17);
                        drawString(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                    }
                }
            }
            else if (cur_slide == 6/*0x0006*/)
            {
                if (useOperatorLogo)
                {
                    if (PROMO_IMAGE == null)
                    {
                        try
                        {
                            drawText(5 * 28 + 1);

                            // After loading, the frame ends so the image is first drawn on the
                            // next frame.
                            PROMO_IMAGE = Image.createImage("/orange.png");

                            return;
                        }
                        catch (final Exception e)
                        {
                        }
                    }

                    drawBox(0, -1, 0, 0, 240, 320);
                    drawImage(PROMO_IMAGE, ((240 - PROMO_IMAGE.getWidth()) / 2), (320 - PROMO_IMAGE.getHeight()) / 2);

                    canContinue = false;
                    drawString(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                    canContinue = true;

                    final boolean flag5 = hasSlotData(cur_slide, 0/*0x0000*/);

                    if (flag5
                            && (((blinkTick % 10) < 5/*0x0005*/) ? true : false))
                    {
                        drawBox(0x000000 | 0x00ff0000, -1, ((240 - cellWidth) / 2) - 5, 169, cellWidth + 10, 17);

                        drawString(strings[612/*0x0264*/], 240 / 2, 174, 8208);
                    }

                }
                else
                {
                    sprites[29/*0x001d*/].drawCell(graphics, 2/*0x0002*/, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);

                    drawString(strings[613/*0x0265*/], 240 / 2,
                                  sprites[29/*0x001d*/].getFrameHeight(2) + 42, 18);

                    // With size 14 this gives (320 - 56) >> 1 = 132.
                    int y = (320 - (fontSizes[0] * 4) >> 1);

                    drawString(strings[607/*0x025f*/], 240 / 2, y, -2013265647);
                    canContinue = false;
                    drawString(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                    canContinue = true;

                    if (hasSlotData(cur_slide, 0/*0x0000*/))
                    {
                        if ((blinkTick % 10L) < 5L)
                        {
                            drawBox(0x000000 | 0x00ff0000, -1, ((240 - cellWidth) / 2) - 5, 256, cellWidth + 10, 17);
                            drawString(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                        }
                    }
                }
            }

            if (showArrows)
            {
                sprites[29/*0x001d*/].drawCell(graphics, 0, 0, 160, 0, 0, 0, 0, -1);
                sprites[29/*0x001d*/].drawCell(graphics, 0x00000001, 240, 160, 0, 0, 0, 0, -1);
            }

            boolean hasData = false;

            if ((cur_slide < 3/*0x0003*/) || (cur_slide == 5/*0x0005*/) || (cur_slide == 6/*0x0006*/))
            {
                hasData = hasSlotData(cur_slide, 0/*0x0000*/);
            }
            else
            {
                hasData = hasSlotData(cur_slide, subIndex);
            }

            if (hasData)
            {
                drawSoftkeys(true, 0x0000004f, 0x0000004b);
            }
            else
            {
                drawSoftkeys(true, -1, 0x0000004b);
            }
        }

        updateMenuInput();
    }

    private static boolean drawPromoImage()
    {
        if (PROMO_IMAGE == null)
        {
            try
            {
                drawText(5 * 28 + 1);

                // The name is built from the page number, so page 0 loads "/s0.png". Returning
                // true tells drawMenu to clear keys and skip this frame.
                PROMO_IMAGE = Image.createImage(new StringBuffer().append("/s").append(cur_slide).append(".png").toString());

                return true;
            }
            catch (final Exception ignored)
            {
            }
        }

        drawImage(PROMO_IMAGE, ((240 - PROMO_IMAGE.getWidth()) / 2), 27);
        // Caption ids 597..599 follow the page number.
        drawString(strings[597 + cur_slide], 240 / 2,
                      27 + PROMO_IMAGE.getHeight() + 10, -603971312);

        if (hasSlotData(cur_slide, 0/*0x0000*/)
                && (((blinkTick % 10) < 5/*0x0005*/) ? true : false))
        {
            canContinue = false;
            drawString(strings[614/*0x0266*/], 240 / 2, 160, 8208);
            canContinue = true;

            // Panel height is 7 + 12 + 10 = 29 with the font sizes above.
            drawBox(0x000000 | 0x00ff0000, -1, ((240 / 2) - (cellWidth >> 1)) - 5, 145,
                      cellWidth + 5 + 5, 0x07 + fontSizes[2] + 10);
            drawString(strings[614/*0x0266*/], 240 / 2, 150, 8208);
        }

        return false;
    }

    private static void drawSlotList()
    {
        int numberOfSlots = firstListCount;

        int frameBase = columns;
        int labelBase = 600;
        int extraLabel = 608;
        int titleLabel = 610;

        // Row height; with size 14 it is 14 * 2 + 6 = 34.
        int step = (fontSizes[0] * 2) + 6;

        if (cur_slide == 4/*0x0004*/)
        {
            numberOfSlots = secondListCount;
            // List 4 draws its icons from frame 7 and its labels from 603. List 3 uses frame 4 and
            // labels 600.
            frameBase = defaultRows;
            labelBase = 603;
            extraLabel = 609;
            titleLabel = 611;
        }

        sprites[29/*0x001d*/].drawCell(graphics, 2/*0x0002*/, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);
        drawString(strings[titleLabel], 240 / 2, sprites[29/*0x001d*/].getFrameHeight(2) + 42 + 0, 18);

        // Centres the list below the title frame. Two rows shift the start up by (2 * 34) >> 1 =
        // 34.
        int y = (320 + sprites[29/*0x001d*/].getFrameHeight(2) + 5) / 2 - ((numberOfSlots * step) >> 1) + 0/*0x0000*/;

        // Only entries 0..2 are drawn here. Entry 3 uses its own frame and label below.
        for (int i = 0/*0x0000*/;
                i < 0x03/*0x0003*/;
                i++)
        {
            int textOffset = 0/*0x0000*/;

            if (hasSlotData(cur_slide, i))
            {
                sprites[29/*0x001d*/].drawCell(graphics, frameBase + i, 38, y, 0, 0, 0, 0, -1);

                canContinue = false;
                drawString(strings[labelBase + i], 38, y + 0/*0x0000*/, 0x01 + (120 << 24) + 0x00000100);
                canContinue = true;

                if (!compactRows)
                {
                    textOffset = fontSizes[0] >> 1;
                }

                drawString(strings[labelBase + i], 38, y + textOffset, 0x01 + (120 << 24) + 0x00000100);

                if (subIndex == i)
                {
                    drawBox(0xffffffff, 0x000000 | 0x00ff0000, 20, (y - 3) - 0/*0x0000*/, 240 - 40, step - 0/*0x0000*/);
                }

                // Only present entries take a row, so the highlight follows subIndex and not the
                // row position.
                y += step;
            }
        }

        if (hasSlotData(cur_slide, 3/*0x0003*/))
        {
            int offset = 0/*0x0000*/;

            sprites[29/*0x001d*/].drawCell(graphics, gridRows, 38, y, 0, 0, 0, 0, -1);

            canContinue = false;
            drawString(strings[extraLabel], 38, y - 5, 0x02 + (120 << 24) + 0x00000100);
            canContinue = true;

            if (!compactRows)
            {
                offset = fontSizes[0] >> 1;
            }

            drawString(strings[extraLabel], 38, y + offset - 5, 0x02 + (120 << 24) + 0x00000100);

            if (subIndex == 3/*0x0003*/)
            {
                drawBox(0xffffffff, 0x000000 | 0x00ff0000, 20, (y - 3) - 0/*0x0000*/, 240 - 40, step - 0/*0x0000*/);
            }
        }
    }

    private static int totalSlotValue()
    {
        // slotData is refreshed first so the sum reads current values.
        copyStats(-1);

        int total = 0;

        for (int i = 0; i < 4; i++)
        {
            // Sums the int at offset 11 of each of the four slots.
            total += readUnsignedShortBE(dataBlocks[i], 11);
        }

        return total;
    }


    // x/y pairs used as anchors for the character pointer line
    public static final short[] frameIndices = {87, 96, 99, 100, 36, 149, 95, 97, 29, 159, 84, 104, 91, 101, 102, 139, 221, 109,
            13, 101};
    public static boolean stateFlag;
    public static boolean loading2 = false;
    public static int pressedKeysCopy;
    public static int pendingPresses;
    public static int eventTimer;


    public static final int[] levelData2 = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};

    public static int cursorX;
    public static int cursorY2;
    public static int scoreTimer;
    public static boolean firstRun = true;
    public static String detailText;
    static Bounds[] units;
    static Sprite boss;
    static Sprite[] enemies;
    static CombatSprite matchBall;
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image frameImage;
    static int loadPhase;
    static int activeIndex = 0;
    static int rightChoice;
    static int leftChoice;
    static boolean bonusUnlocked;
    static boolean confirmed;
    static int gameMode;
    static boolean screenLocked = false;
    static boolean inputLocked = false;
    static boolean needsRepaint;
    static int scrollX = 0;
    static byte[] levelData = null;
    static int loadStep = 0;
    static int[] stepSequence = {0, 1, 4, 5, 0};
    static final byte[] levelTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int confirmStep = 0;
    public static int animType;
    public static int hoverFrames;
    public static int barTarget = 0;
    public static int barValue = 0;
    public static int savedMode = 0;
    public static int stageCounter = 0;
    public static boolean replaying;
    public static int menuCursor;
    public static int[] drawOrder = new int[13];
    public static int[] specialMeter;
    public static int[][] sequence;
    public static int sequenceIndex = 0;
    public static int hitFrame = -1;
    public static int sequenceSpeed = 4;
    public static int barColor = 65280;
    public static int barTimer = -1;
    // first four entries are time limits, the rest are counts
    public static int matchResult = 0;
    public static int resultLeftWin = 0;
    static boolean initialized;
    static int cancelCode;
    public static int activeTileId = -1;
    public static int shakeTimer;
    public static String playerName;
    public static int savedCount;
    static boolean dirty;
    public static int selectedElement;
    public static int cursorY;

    private static void updateSubmenu() {
        // The first call only loads sprite 28, prepares the save state and returns without
        // drawing, so the screen starts on the next call.
        if (sprites[28] == null) {
            sprites[28] = new TileMap(readChunk(openResource(strings[33]), 0), 0);
            sprites[28].cacheTiles(0, 0, -1, -1, true);

            // Stage 13 is past the last row. It wraps back to stage 3, or to stage 1 when
            // saveData[19] is 0, and both special-slot flags are cleared before new slots are
            // rolled.
            if (saveData[20] == 13) {
                saveData[20] = 3;
                if (saveData[19] == 0) {
                    saveData[20] = 1;
                }
                saveData[71] = 0;
                saveData[72] = 0;
                rollLevelSlots();
            }
            return;
        }

        if (levelData == null) {
            byte[] temp = readChunk(openResource(strings[44]), 74);
            levelData = new byte[104];
            // Only the first 104 bytes of the decoded resource are kept.
            System.arraycopy(temp, 0, levelData, 0, levelData.length);
        }

        int subscreenId = -1;
        int n4 = 0;
        int n8 = 0; // number of slot icons shown in the row

        if (loadStep != 2) {
            sprites[28].drawCell(graphics, 0, 120, 50, 0, 0, 0, 0, -1);
            drawBox(0, -1, 0, 200, 240, 95);
            if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
                subscreenId = 2;
                drawString(strings[84], 120, 40, 16);
                n8 = 5;
                if (saveData[20] == 5) {
                    // Both special cases give n4 = 2 (5 - 3 and 10 - 8), the middle slot of the
                    // five-icon row.
                    n4 = saveData[20] - 3;
                } else {
                    n4 = saveData[20] - 8;
                }
            } else if (saveData[20] < 3) {
                subscreenId = 0;
                drawString(strings[191], 120, 40, 16);
                n4 = saveData[20] - 1;
                n8 = 2;
            } else if (saveData[20] < 8) {
                subscreenId = 0;
                drawString(strings[193], 120, 40, 16);
                n4 = saveData[20] - 3;
                n8 = 5;
            } else if (saveData[20] < 13) {
                subscreenId = 3;
                drawString(strings[194], 120, 40, 16);
                n4 = saveData[20] - 8;
                n8 = 5;
            }
            // Slots 66..70 hold 1-based character numbers written by rollLevelSlots; n4 chooses
            // which one is current.
            rightChoice = saveData[66 + n4];
            String n7 = subscreenId != 3 ? playerName : strings[saveData[73] + 237 + 41 - 1];

            if (subscreenId != 2) {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(n7).append(" |0")
                        .append(strings[179]).append(" |1").append(strings[237 + rightChoice - 1]).toString(), 170, 300,
                        -16776960);
            } else {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 170, 300,
                        -16776960);
            }

            int slot = rightChoice - 1;
            int n6;
            if (saveData[20] < 3) {
                n6 = saveData[73] + 40;
            } else {
                // Big-endian 16-bit entry per character, starting at byte 4 of the 104-byte table.
                // The last byte read is 5 + slot * 2, so slot must not exceed 49.
                n6 = readUnsignedShortBE(levelData, 4 + slot * 2);
            }

            // n6 - 40 picks both the sprite frame and a pair in frameIndices, so n6 must stay
            // within 40..49 for the ten pairs.
            drawSpriteFrame(28, n6 - 40, blinkTick, 120, 50, 0, -1);
            graphics.setColor(0xff00);
            // Pair 8 sits at x = 221, near the right edge of the 240-pixel screen, so its pointer
            // line, panel and icon go to the left. Drawn to the right, the panel would span 231 to
            // 251 and be cut off.
            if (n6 - 40 == 8) {
                drawLine(frameIndices[(n6 - 40) * 2], frameIndices[(n6 - 40) * 2 + 1],
                        frameIndices[(n6 - 40) * 2] - 10, frameIndices[(n6 - 40) * 2 + 1] - 10);
                drawBox(0xff00, -1, frameIndices[(n6 - 40) * 2] - 29,
                        frameIndices[(n6 - 40) * 2 + 1] - 25, 20, 16);
                sprites[26].drawFrameCell(graphics, rightChoice - 1, frameIndices[(n6 - 40) * 2] - 28,
                        frameIndices[(n6 - 40) * 2 + 1] - 24, 0, 0, -1);
            } else {
                drawLine(frameIndices[(n6 - 40) * 2], frameIndices[(n6 - 40) * 2 + 1],
                        frameIndices[(n6 - 40) * 2] + 10, frameIndices[(n6 - 40) * 2 + 1] - 10);
                drawBox(0xff00, -1, frameIndices[(n6 - 40) * 2] + 10,
                        frameIndices[(n6 - 40) * 2 + 1] - 25, 20, 16);
                sprites[26].drawFrameCell(graphics, rightChoice - 1, frameIndices[(n6 - 40) * 2] + 11,
                        frameIndices[(n6 - 40) * 2 + 1] - 24, 0, 0, -1);
            }

        } else {
            drawString(strings[135], 120, 145, 16);
            drawSoftkeys(true, 79, 75);
        }

        if (loadStep == 0) {
            int n9 = 30;
            // Icons are 40 pixels apart starting at x = 30 (30, 70, 110, 150, 190 for five). Frame
            // 60 joins neighbours, and frame 61 marks slots before the current one.
            for (int i = 0; i < n8; ++i) {
                sprites[26].drawFrameCell(graphics, saveData[66 + i] - 1, n9, 205, 0, 0, -1);
                if (i < n8 - 1) {
                    sprites[26].drawFrameCell(graphics, 60, n9 + 25, 207, 0, 0, -1);
                }
                if (i < n4) {
                    sprites[26].drawFrameCell(graphics, 61, n9, 205, 0, 0, -1);
                }
                n9 += 40;
            }
            resetKeys();

            int n13;
            // Shown 4 ticks out of every 8, so the count blinks.
            if ((n13 = totalSlotValue()) > 0 && (blinkTick % 8L) < 4L) {
                drawString(new StringBuffer().append("(").append(n13).append(")").toString(), 31 + cellWidth + 5, 253, 8192);
            }
            drawSoftkeys(true, 79, 75);
        } else if (loadStep == 1) {
            if (subscreenId == 2) {
                drawString(strings[140], 120, 210, 16);
            } else {
                int textId = -1;
                if (saveData[20] < 3) {
                    textId = 191;
                }
                if (saveData[20] < 8 && saveData[20] >= 3) {
                    textId = 197 + saveData[20] - 3;
                } else if (saveData[20] >= 8) {
                    textId = 197 + saveData[20] - 8;
                }
                if (textId > 0) {
                    if (textId == 191) {
                        drawString(new StringBuffer().append(strings[textId]).append(" ").append(n4 + 1).toString(), 120, 210, 16);
                    } else {
                        drawString(strings[textId], 120, 210, 16);
                    }
                }
                drawString(strings[180], 30, 235, 8192);
                drawString(strings[181], 30, 250, 8192);
                if (matchLimitType <= 3) {
                    drawString(strings[182], 210, 235, 8224);
                } else {
                    drawString(strings[183], 210, 235, 8224);
                }
                drawString(strings[58 + matchLimitType], 210, 250, 8224);
            }
            drawSoftkeys(true, 79, -1);
        }

        // This key toggles between the row (loadStep 0) and the info page (loadStep 2). It does
        // nothing while loadStep is 1.
        if (isKeyPressed(1048576)) {
            if (loadStep == 0) {
                loadStep = 2;
                resetPending();
                return;
            }
            if (loadStep == 2) {
                loadStep = 0;
                return;
            }
        } else {
            if (isKeyPressed(2105360)) {
                if (loadStep == 2) {
                    switchScreen(24, 0);
                    freeSprite(28);
                    resetPending();
                    return;
                }
                // Menu entry 1 leaves for screen 67 before any step change, so the cursor only
                // matters at loadStep 0 and 1.
                if (menuCursor == 1) {
                    switchScreen(67, 0);
                    copyStats(-1);
                    selectedElement = 0;
                    cursorY = 5;
                    dirty = false;
                    return;
                }
                if (loadStep == 0) {
                    loadStep = 1;
                    // n4 is at most 4 and factionIds has five entries. The values 0, 1, 4, 5 and 0
                    // map to delayTable as 180000, 300000, 3, 5 and 180000.
                    matchLimitType = stepSequence[n4];
                    // low values select a time limit, higher ones a count
                    if (matchLimitType <= 3) {
                        delay = delayTable[matchLimitType];
                        return;
                    }
                    goalTarget = delayTable[matchLimitType];
                    return;
                }
                // Reached only at loadStep 1, the second confirm. The first confirm only picks the
                // limit and returns.
                if (subscreenId == 2) {
                    gameMode = 16;
                    rightChoice = saveData[66];
                    cursorX = 0;
                    cursorY2 = 0;
                    cancelCode = -1;
                    savedMode = saveData[65];
                } else if (subscreenId == 0 || subscreenId == 3) {
                    gameMode = 4;
                    cursorX = Sprite.randomInRange(0, 2);
                    cursorY2 = Sprite.randomInRange(0, 3);
                    // Rerolling with randomInRange(0, 2) * 2 always yields an even value, so
                    // cursorY2 can no longer be 1. Row 1 is held back while saveData[64] is 0,
                    // below 6 for columns 0..1, or below 11 for column 0.
                    if (cursorY2 == 1 && (saveData[64] == 0 || saveData[64] < 6 && cursorX < 2 || saveData[64] < 11 && cursorX == 0)) {
                        cursorY2 = Sprite.randomInRange(0, 2) * 2;
                    }
                    goalTarget = delayTable[matchLimitType];
                    cancelCode = -1;
                }

                if (subscreenId != -1) {
                    // The +41 matches the encoding in rollLevelSlots, where stage-8 picks are
                    // stored as c + 40 + 1.
                    leftChoice = saveData[20] < 8 ? 0 : saveData[73] + 41;
                    savedCount = saveData[18];
                    switchScreen(91, 0);
                    bonusUnlocked = true;
                }
                freeSprite(28);
                return;
            }
            if (isKeyPressed(1025) && loadStep == 0) {
                // Adding the modulus before subtracting keeps the result non-negative, so cursor 0
                // wraps to 1 instead of -1.
                menuCursor = (menuCursor + 2 - 1) % 2;
                return;
            }
            if (isKeyPressed(65538) && loadStep == 0) {
                menuCursor = (menuCursor + 1) % 2;
            }
        }
    }

    private static void rollLevelSlots() {
        // Only stages 1, 3 and 8 roll new slots; other stages keep the stored ones and are just
        // saved.
        if (saveData[20] == 1) {
            // levelTable holds two entries per saveData[73] value (20 entries, 10 pairs). +1 makes
            // them 1-based, as readers subtract 1.
            saveData[66] = (byte) (levelTable[saveData[73] * 2] + 1);
            saveData[67] = (byte) (levelTable[saveData[73] * 2 + 1] + 1);
        } else if (saveData[20] == 3) {
            for (int i = 0; i <= 4; i++) {
                // Slot 0 gets the highest band of 8 and slot 4 the lowest, so the row runs from
                // high to low.
                saveData[66 + i] = (byte) ((4 - i) * 8 + Sprite.randomInRange(0, 8) + 1);
            }
        } else if (saveData[20] == 8) {
            for (int i = 0; i <= 4; i++) {
                byte c;
                // reroll until the pick differs from the player's own character
                while ((c = (byte) Sprite.randomInRange((4 - i) * 2, (4 - i) * 2 + 2)) == saveData[73]) {}
                saveData[66 + i] = (byte) (c + 40 + 1);
            }
        }
        // Persists the new slots so a reload sees the same row.
        syncRecordStore(true);
    }

    private static void drawResultScreen() {

        if (saveData[20] == 13) {
            if (matchResult == resultLeftWin) {
                if (confirmStep == 0) {
                    drawString(strings[185], 120, 156, 16);
                    drawString(strings[186], 120, 130, 16);
                } else {
                    drawString(strings[188] + " " + strings[190], 120, 130, -436207344);
                }

            } else if (confirmStep == 0) {
                drawString(strings[187], 120, 130, 16);
            } else {
                drawString(strings[189] + " " + strings[190], 120, 130, -436207344);
            }
        } else if (saveData[20] == 8) {
            if (confirmStep == 0) {
                if (matchResult == resultLeftWin) {
                    drawString(strings[185], 120, 156, 16);
                }
                drawString(strings[186], 120, 130, 16);

            } else {
                drawFormattedText(196, 120, 100, -436207344);
            }
        } else if (saveData[20] == 3) {
            if (confirmStep == 0) {
                drawString(strings[186], 120, 130, 16);
            } else {
                drawString(strings[195], 120, 100, -436207344);
            }
        }

        drawSoftkeys(true, 74, -1);

        if (isKeyPressed(2105360)) {

            // Two presses are needed: the first shows the follow-up text, and the second advances
            // the stage and leaves for screen 76.
            if (confirmStep == 1) {

                if (saveData[20] == 13) {
                    saveData[20] = 3;
                    if (saveData[19] == 0) {
                        saveData[20] = 1;
                    }
                    saveData[71] = 0;
                    saveData[72] = 0;
                }

                rollLevelSlots();
                switchScreen(76, 0);
                return;
            }
            confirmStep = 1;
        }

    }

    private static void updateResultScreen() {
        drawScreenBackground(false);
        drawText(124);
        drawSoftkeys(false, -1, -1);
        if (isKeyPressed(1048576)) {
            if (confirmed) {
                setupQuickMatch(true);
                return;
            }
            // Without a confirmed result, a pending skipBattleBegin restarts progression from
            // stage 1.
            if (bonusUnlocked) {
                saveData[20] = 1;
                rollLevelSlots();
                switchScreen(76, 0);
                return;
            }
        } else if (isKeyPressed(2105360)) {
            clearMenuKeys();
            if (confirmed) {
                // Recorded and saved only for a confirmed result.
                saveData[5] = 1;
                syncRecordStore(true);
            }
        }
    }

    private static void freeSprite(int spriteIndex) {
        // Safe to call on an empty slot; the slot is always left null.
        if (sprites[spriteIndex] != null) {
            sprites[spriteIndex].clear();
        }
        sprites[spriteIndex] = null;
    }

    private static void paintWorld(boolean ox) {

        setClip(graphics, 0, 0, 240, 320);

        if (Bounds.hitEffectPending) {
            if (units[activeIndex].nextAction == 1) {
                drawSpriteFrame(11, 2, blinkTick,
                        Sprite.toScreenX(units[activeIndex].worldX), Sprite.toScreenY(units[activeIndex].worldY), 0, -1);
            } else if (units[activeIndex].nextAction == 3) {
                drawSpriteFrame(11, 3, blinkTick,
                        Sprite.toScreenX(units[activeIndex].worldX), Sprite.toScreenY(units[activeIndex].worldY), 0, -1);
            }
            // The hit effect is drawn for one frame only, then the flag is cleared.
            Bounds.hitEffectPending = false;
        }

        sortDrawOrder();

        // indices below 8 are units, 8..11 enemies, anything else the ball
        for (int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                // Actors and the ball animate only while no freeze is running; enemies follow ox
                // alone.
                units[drawOrder[i]].draw(graphics, ox && Bounds.freezeTimer == 0);
            } else if (drawOrder[i] < 12) {
                enemies[drawOrder[i] - 8].draw(graphics, ox);
            } else {
                matchBall.draw(graphics, ox && Bounds.freezeTimer == 0);
            }
        }

        if (ox) {
            if (specialMeter[0] >= 100 && !Bounds.battleOver && !replaying && matchBall.targetIndex >= 0 && matchBall.targetIndex <= 7
                    && units[matchBall.targetIndex].flags == 2 && units[matchBall.targetIndex].kind != 20
                    && units[matchBall.targetIndex].kind != 21 && matchBall.aux2 == 1) {
                drawSpriteFrame(11, 31, blinkTick, 240, 320, 0, -1);
            }

            if (cancelCode != -1 && cancelCode < 9 || gameMode == 16) {
                if (gameMode == 16 && hoverFrames <= 1) {
                    drawScoreBar();
                }
            } else {
                drawHud();
            }
            if (animType >= 0) {

                if (cancelCode >= 0 && animType >= 1 && animType <= 24 && animType % 3 != 0) {
                    // Rounds up to the next multiple of 3: 4 / 3 = 1, (1 + 1) * 3 = 6, so 4 and 5
                    // both become 6.
                    animType = (animType / 3 + 1) * 3;
                }

                if (activeTileId >= 0 && (animType == 1 || animType == 2 || animType >= 13 && animType <= 21)) {
                    animType = -1;
                } else {
                    actors[0].setAnimation(animType, 0);

                    if (!actors[0].animEnded) {
                        // The shift applies to the whole sum, because + binds tighter than <<. The
                        // screen-centred position (120, 160 on 240x320) becomes an 8-bit
                        // fixed-point world coordinate.
                        actors[0].worldX = offsetX + 120 + sprites[14].getCellWidth(actors[0].animId, actors[0].frameIndex) << 8;
                        actors[0].worldY = offsetY + 160 + sprites[14].getCellHeight(actors[0].animId, actors[0].frameIndex) << 8;

                        actors[0].draw(graphics, true);
                    } else {
                        animType = -1;
                        actors[0].animEnded = false;
                    }
                }
            }

            sprites[11].drawCell(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
        }
        if (initialized) {
            boss.draw(graphics, ox);
        }

        // black borders while the screen is shaking
        if (shakeTimer >= 0) {
            // The view is shifted by offsetX2/offsetY2. A negative offset uncovers a strip at the
            // left or top of that width, a positive one at the right or bottom.
            drawBox(0, -1, offsetX2 < 0 ? 0 : 240 - offsetX2, 0, offsetX2 < 0 ? -offsetX2 : offsetX2, 320);
            drawBox(0, -1, 0, offsetY2 < 0 ? 0 : 320 - offsetY2, 240, offsetY2 < 0 ? -offsetY2 : offsetY2);
        }
    }

    private static void drawScoreBar() {

        drawBox(5904640, -1, 0, 240, 240, 36);
        graphics.setColor(993109);
        drawLine(0, 240, 240, 240);
        drawLine(0, 275, 240, 275);
        graphics.setColor(7834029);
        drawLine(0, 241, 240, 241);
        drawLine(0, 274, 240, 274);
        graphics.setColor(4149626);
        drawLine(0, 242, 240, 242);
        drawLine(0, 273, 240, 273);
        graphics.setColor(2505577);
        drawLine(0, 243, 240, 243);
        drawLine(0, 272, 240, 272);
        graphics.setColor(1388125);
        drawLine(0, 244, 240, 244);
        drawLine(0, 271, 240, 271);

        drawSpriteFrame(11, 21, blinkTick, 120, 400, 0, -1);

        if (updateSequence()) {

            if (hitFrame >= 0) {
                // Plays one frame per call, then returns to -1 after the last frame.
                drawSpriteFrame(11, 22, hitFrame, 120, 400, 0, -1);
                hitFrame++;
                if (hitFrame >= sprites[11].getCellCount(22)) {
                    hitFrame = -1;
                }
            }

            // Entries before pendingCount are skipped. A negative item frame means no icon, and
            // only flagged entries draw a backing bar.
            for (int i = sequenceIndex; i < sequence.length; i++) {

                if (sequence[i][2] == 1) {
                    if (sequence[i][0] >= 0) {
                        graphics.setColor(13395524);
                        fillRoundRect(sequence[i][1] + 9, 246, sequenceSpeed * 8, 24, 13, 13);
                        graphics.setColor(16685414);
                        fillRoundRect(sequence[i][1] + 12, 249, sequenceSpeed * 8 - 6, 18, 13, 13);

                    } else if (eventTimer > 0 && eventTimer <= 6) {

                        setClip(graphics, 48, 240, 130, 85);

                        graphics.setColor(blinkTick % 2L == 1L ? 13395524 : 16685414);
                        fillRoundRect(44, 246, sequenceSpeed * 8 + sequence[i][1] + 9 - 44, 24, 13, 13);

                        graphics.setColor(blinkTick % 2L == 0L ? 13395524 : 16685414);
                        fillRoundRect(47, 249, sequenceSpeed * 8 - 6 + sequence[i][1] + 12 - 47, 18, 13, 13);

                        setClip(graphics, 0, 0, 240, 320);

                    }
                }

                if (sequence[i][0] >= 0) {
                    drawSpriteFrame(11, sequence[i][0], blinkTick, sequence[i][1], 245, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, blinkTick, 120, 400, 0, -1);
        } else if (barTimer > 0) {
            // flash the bar background on every other frame
            if (barTimer % 2 == 0) {
                drawBox(barColor, -1, 0, 240, 240, 36);
                graphics.setColor(993109);
                drawLine(0, 240, 240, 240);
                drawLine(0, 275, 240, 275);
                graphics.setColor(7834029);
                drawLine(0, 241, 240, 241);
                drawLine(0, 274, 240, 274);
                graphics.setColor(4149626);
                drawLine(0, 242, 240, 242);
                drawLine(0, 273, 240, 273);
                graphics.setColor(2505577);
                drawLine(0, 243, 240, 243);
                drawLine(0, 272, 240, 272);
                graphics.setColor(1388125);
                drawLine(0, 244, 240, 244);
                drawLine(0, 271, 240, 271);
            }
            barTimer--;
        }

        // While the bar is still moving, every even tick shifts the palette index by 5 so it
        // flashes. Both palettes therefore need at least ten entries, since offsetTable[4 + 5] is
        // read.
        int delta = barValue != barTarget && blinkTick % 2L == 0L ? 5 : 0;

        // The 1/5 step is integer division, so a gap under 5 would move by 0 and never arrive.
        // Such gaps snap straight to the target.
        if (barTarget - barValue > -5 && barTarget - barValue < 5) {
            barValue = barTarget;
        } else {
            // Example: target 100 and value 50 step by 10 to 60, then 68, and so on.
            barValue += (barTarget - barValue) / 5;
        }

        drawBox(0, 16777215, 68, 14, 103, 7);
        drawBox(ColorPalettes.offsetTable[4 + delta], -1, 70, 15, 100, 5);

        // The bar spans x = 70..170, so barValue is read as 0..100 pixels. Three colour segments
        // of width w split the filled part, and the third takes the remainder: for 50, w = 16 and
        // the last is 50 - 32 = 18.
        int w = barValue / 3 * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                drawBox(ColorPalettes.paletteD[i + delta], -1, 70 + i * w, 15, barValue * 100 / 100 - 2 * w, 5);
            } else {
                drawBox(ColorPalettes.paletteD[i + delta], -1, 70 + i * w, 15, w, 5);
            }
        }

        // The unfilled part is split the same way: for 50, restWidth = 16 and the last piece is
        // 18.
        int restWidth = (100 - barValue) / 3 * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                drawBox(ColorPalettes.offsetTable[i + delta], -1, 70 + barValue * 100 / 100 + i * restWidth, 15,
                        (100 - barValue) * 100 / 100 - 2 * restWidth, 5);
            } else {
                drawBox(ColorPalettes.offsetTable[i + delta], -1, 70 + barValue * 100 / 100 + i * restWidth, 15, restWidth, 5);
            }
        }

        drawSpriteFrame(11, 25, blinkTick, 70 + barValue * 100 / 100, 17, 0, -1);

    }

    private static void loadAssets() {
        try {
            // One phase runs per call, so loading is spread over several frames. Phases 1 and 2
            // read strings, so phase 0 must come first.
            if (loadPhase == 0) {
                drawBox(0, -1, 0, 0, 240, 320);

                syncRecordStore(false);
                syncRecordStore(true);

                loadStrings();
                backgroundImage = Image.createImage(strings[45]);
                backgroundImage2 = Image.createImage(strings[46]);

            } else if (loadPhase == 1) {
                forwardMenuEvent(3);

                sprites = new TileMap[30];

                sprites[12] = new TileMap(readChunk(openResource(strings[18]), 0), 0);
                sprites[12].loadFrames(strings[18], 3);
                sprites[23] = new TileMap(readChunk(openResource(strings[28]), 0), 0);
                sprites[23].cacheTiles(0, 0, -1, -1, true);
                sprites[25] = new TileMap(readChunk(openResource(strings[30]), 0), 0);
                sprites[25].loadFrames(strings[30], 2);

            } else {
                loadMenuResources();
                loadRecordTable();
                initSprites();
                frameImage = Image.createImage("/splash.png");
                screenState = 1;
                // The increment below leaves loadPhase at 1, not 0, once loading has finished.
                loadPhase = 0;
            }
            loadPhase++;
            return;
        } catch (Exception exception) {
            // loading errors are ignored
            return;
        }
    }

    private static void updateIntroScreen() {

        drawBox(0, -1, 0, 0, 240, 320);
        drawText(133);

        drawSoftkeys(true, 73, 76);
        // Both keys leave for screen 29 and restart blinkTick. Only this one sets saveData[1] to 1
        // and requests screen 0.
        if (isKeyPressed(2105360)) {
            screenState = 29;
            blinkTick = 0L;

            saveData[1] = 1;
            requestScreen(0);
        } else if (isKeyPressed(1048576)) {
            screenState = 29;
            saveData[1] = 0;
            blinkTick = 0L;
        }
        collectGarbage();
    }


    public static boolean interrupted = false;
    public static int tickCounter;
    /**
     * Pairs of (string index, byte length), two pairs per choice: entry choice*4 feeds
     * tilesetImageA and entry choice*4+2 feeds tilesetImageB. Twelve entries cover choice 0..2.
     */
    static String messageText = null;
    static int pendingScreen;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapData;
    static int mapOriginX;
    static int mapOriginY;
    static long roundTimer;
    static short[] cardData;
    static int actorVariant;
    static boolean stageLoading = false;
    static byte[] packBuffer = null;
    static int introTimer;
    static int waveStep = -1;
    static int lastSelection;
    static int lastCommand2;
    static int pendingAction;
    /**
     * Eight slots of four values each, compared column by column in pickBestRecord.
     */
    static short[][] slotGrid = new short[8][4];
    public static boolean soundEnabled;
    public static short[] teamGoals;
    static int nameIndex;
    public static int resultRightWin = 1;
    public static int resultDraw = 2;
    static int cachedCol;
    static int cachedRow;
    static int cachedColEnd;
    static int cachedRowEnd;
    public static short bufferBase = 0;
    public static short viewHeight = 320;
    static short mapTileCols = (short) ((viewHeight + 16 - 1) / 16);
    public static Image tilesetImageA;
    public static Image tilesetImageB;
    public static int tilesetColsA;
    public static int tilesetColsB;
    static int bufferHeight = (mapTileCols + 1) * 16;
    public static Graphics bufferGraphics;
    public static String[] characterNames = new String[4];

    /**
     * Intro timeline by introTimer: 0..15 scanline flicker of backgroundImage2, 16..19 only the
     * black panel, 20..39 backgroundImage held still, 40..47 a growing wave, 48..51 a stronger
     * wave with a shrinking band, 52 frees both images and moves to state 2.
     */
    private static void drawIntroTransition() {
        // Shift binds looser than subtraction, so this is (240 - width) / 2; a 140-wide image
        // starts at x = 50.
        int left = 240 - backgroundImage2.getWidth() >> 1;
        int top = 320 - backgroundImage2.getHeight() >> 1;
        GameCanvas.drawBox(0, -1, 0, 0, 240, 320);
        if (introTimer < 16) {
            // nextInt() can be negative, but % 20 is zero for about one frame in twenty, which
            // skips the image for a flicker.
            if (random.nextInt() % 20 == 0) {
                return;
            }
            int glitch = random.nextInt() % 3 == 0 ? 1 : 0;
            // % 2 yields -1, 0 or 1, so the image only shifts by at most one pixel, and only on
            // glitch frames.
            int[] jitter = new int[]{(random.nextInt() % 2) * glitch, (random.nextInt() % 2) * glitch};
            // Only every second row is drawn, giving the scanline look.
            for (int row = 0; row < backgroundImage2.getHeight(); row += 2) {
                GameCanvas.setClip(graphics, left + jitter[0], top + row + jitter[1], 140, 1);
                GameCanvas.drawImage(backgroundImage2, left + jitter[0], top + jitter[1]);
            }
            // Masking keeps the seed non-negative, so 0 to 2 lines are drawn.
            int lineSeed = random.nextInt() & 255;
            for (int line = 0; line < lineSeed % 3; ++line) {
                graphics.setColor(5526098);
                int rawX = random.nextInt() & 255;
                int rawY = random.nextInt() & 255;
                // rawY is at most 255, so lines start in the top 256 rows; each delta lies in
                // -11..11.
                int startX = rawX % 240;
                int startY = rawY % 320;
                int dx1 = random.nextInt() % 12;
                int dy1 = random.nextInt() % 12;
                int dx2 = random.nextInt() % 12;
                int dy2 = random.nextInt() % 12;
                // The row loop above left the clip at a single row; it must be widened before
                // drawing lines.
                GameCanvas.setClip(graphics, 0, 0, 240, 320);
                GameCanvas.drawLine(startX, startY, startX + dx1, startY + dy1);
                if (glitch == 1) {
                    GameCanvas.drawLine(startX + dx1, startY + dy1, startX + dx1 + dx2, startY + dy1 + dy2);
                }
            }
        } else if (introTimer >= 20) {
            if (introTimer < 40) {
                GameCanvas.drawImage(backgroundImage, left, top);
            } else if (introTimer < 48) {
                int wave = 0;
                // waveStep serves here as the wave step, reversing at -9 and 9 to make a
                // triangle wave.
                waveStep = -1;
                for (int row = 0; row < backgroundImage.getHeight(); ++row) {
                    // Offset grows with time: at introTimer 47 the peak shift is 9 * 7 / 5 = 12
                    // pixels.
                    GameCanvas.setClip(graphics, left + wave * (introTimer - 40) / 5, top + row, 140, 1);
                    GameCanvas.drawImage(backgroundImage, left + wave * (introTimer - 40) / 5, top);
                    wave += waveStep;
                    if (wave <= -9) {
                        waveStep = 1;
                    }
                    if (wave < 9) continue;
                    waveStep = -1;
                }
            } else if (introTimer < 52) {
                int wave = 0;
                waveStep = -1;
                for (int row = 0; row < backgroundImage.getHeight(); ++row) {
                    wave += waveStep;
                    if (wave <= -9) {
                        waveStep = 1;
                    }
                    if (wave >= 9) {
                        waveStep = -1;
                    }
                    // Rows outside the band are not drawn, and each skipped row narrows the band
                    // by 3 more.
                    if (row >= clipOffset && row <= 36 - clipOffset) {
                        GameCanvas.setClip(graphics, left + wave * (introTimer - 48) * 20, top + row, 140, 1);
                        GameCanvas.drawImage(backgroundImage, left + wave * (introTimer - 48) * 20, top);
                        continue;
                    }
                    clipOffset += 3;
                }
            } else if (introTimer == 52) {
                backgroundImage = null;
                backgroundImage2 = null;
                screenState = 2;
            }
        }
        ++introTimer;
    }

    // Rerolls until the slot is neither 226, 230 nor the excluded one.
    private static int pickNewSlot(int excluded) {
        int slot;
        while ((slot = Sprite.randomInRange(225, 232)) == 226 || slot == 230 || slot == excluded) {
        }
        return slot;
    }

    private static void drawStatusBanner() {
        // The banner is drawn only when cancelCode is -1.
        if (cancelCode != -1) {
            return;
        }
        GameCanvas.drawSpriteFrame(24, 5, blinkTick, 0, 160, 0, -1);
        if (gameMode == 32) {
            GameCanvas.drawString(strings[165], 85, 60, 8192);
            GameCanvas.drawText(180);
            GameCanvas.drawText(181);
            // Above 3, item 183 is drawn where item 182 would be.
            if (matchLimitType > 3) {
                GameCanvas.drawTextAt(183, 182);
            } else {
                GameCanvas.drawText(182);
            }
            // Draws the item picked by matchLimitType at item 58's position; the same scheme is used
            // for saveData[0] below.
            GameCanvas.drawTextAt(58 + matchLimitType, 58);
            GameCanvas.drawString(strings[94], 85, 120, 8192);
            GameCanvas.drawTextAt(55 + saveData[0], 55);
            return;
        }
        if (gameMode <= 4) {
            GameCanvas.drawBox(0, -1, 0, 40, 240, fontSizes[0] + 7);
            GameCanvas.drawString(strings[217], 120, 45, 16);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(". ");
            stringBuffer.append(strings[lastSelection]);
            stringBuffer.append("^^");
            stringBuffer.append(". ");
            stringBuffer.append(strings[lastCommand2]);
            GameCanvas.drawString(stringBuffer.toString(), 112, 75, 2080385280);
        } else {
            // Modes other than 32, 0..4 and 16 get no banner text.
            if (gameMode != 16) return;
            GameCanvas.drawBox(0, -1, 0, 40, 240, fontSizes[0] + 7);
            GameCanvas.drawString(strings[217], 120, 45, 16);
            GameCanvas.drawString(strings[184], 112, 75, 2080385280);
        }
    }

    /**
     * Runs one load stage per call so the progress bar is redrawn between heavy loads. Stages
     * 0..15 load, 16 finishes setup, 17 and 18 only pass, 19 waits for a key.
     */
    private static void runLoadStep() {
        if (loadPhase == 0) {
            lastSelection = GameCanvas.pickNewSlot(-1);
            lastCommand2 = GameCanvas.pickNewSlot(lastSelection);
            GameCanvas.pickNewSlot(lastCommand2);
            GameCanvas.freeSprite(13);
            GameCanvas.freeSprite(26);
            GameCanvas.freeSprite(27);
            sprites[24] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[29]), 0), 0);
            sprites[24].cacheTiles(0, 0, -1, -1, true);
            sprites[12].pageRemaps[2] = null;
        }
        GameCanvas.drawBox(16502133, -1, 0, 0, 240, 320);
        GameCanvas.drawStatusBanner();
        GameCanvas.drawBox(0, -1, 0, 275, 240, 45);
        if (loadPhase < 16) {
            GameCanvas.drawText(141);
            GameCanvas.drawBox(-1, 16777215, 11, 299, 218, 5);
            // Bar width is loadStep * 14; it is drawn only below 16, so it peaks at 210 inside the
            // 218-wide frame.
            GameCanvas.drawBox(16744192, -1, 13, 300, loadPhase * 14, 3);
            GameCanvas.drawSpriteFrame(23, 0, blinkTick, 13 + loadPhase * 14 - 6, 295, 0, -1);
        }
        GameCanvas.collectGarbage();
        if (loadPhase != 0) {
            if (loadPhase == 1) {
                GameCanvas.collectGarbage();
                bufferBase = 0;
                viewHeight = 320;
                mapTileCols = (short)((viewHeight + 16 - 1) / 16);
                if (gameMode == 16 || cancelCode == 0) {
                    bufferBase = 0;
                    viewHeight = 320;
                    mapTileCols = (short)((viewHeight + 16 - 1) / 16);
                }
                bufferHeight = (mapTileCols + 1) * 16;
                // The buffer holds one tile row beyond the view: 320 gives 20 rows, so 21 * 16 =
                // 336 pixels.
                bufferImage = Image.createImage(256, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            } else if (loadPhase == 2) {
                try {
                    GameCanvas.collectGarbage();
                    // For choice 1 this reads strings[49] into 35000 bytes; the next stage reads
                    // strings[50] into 10000.
                    DataInputStream dataInputStream = GameCanvas.openResource(strings[levelData2[cursorX * 2 * 2]]);
                    byte[] data = new byte[levelData2[cursorX * 2 * 2 + 1]];
                    dataInputStream.readFully(data, 0, data.length);
                    GameCanvas.closeStream(dataInputStream);
                    tilesetImageA = GameCanvas.createFrameImage(data, cursorY2);
                    tilesetColsA = tilesetImageA.getWidth() / 16;
                }
                catch (Exception exception) {
                }
            } else if (loadPhase == 3) {
                try {
                    GameCanvas.collectGarbage();
                    DataInputStream dataInputStream = GameCanvas.openResource(strings[levelData2[(cursorX * 2 + 1) * 2]]);
                    byte[] data = new byte[levelData2[(cursorX * 2 + 1) * 2 + 1]];
                    dataInputStream.readFully(data, 0, data.length);
                    GameCanvas.closeStream(dataInputStream);
                    tilesetImageB = GameCanvas.createFrameImage(data, cursorY2);
                    tilesetColsB = tilesetImageB.getWidth() / 16;
                    // -1 leaves no cached tile range that could match, so it is recomputed against
                    // the new tiles.
                    cachedColEnd = -1;
                    cachedCol = -1;
                    cachedRowEnd = -1;
                    cachedRow = -1;
                }
                catch (Exception exception) {
                }
            } else if (loadPhase == 4) {
                GameCanvas.collectGarbage();
                actors = new Sprite[9];
                actors[0] = new Sprite(14, 0);
                byte[] data = GameCanvas.readChunk(GameCanvas.openResource(strings[40 + cursorX]), 0);
                // Map header is two big-endian unsigned shorts, width then height, followed by two
                // bytes per cell; a 100 x 50 map copies 10000 bytes from offset 4.
                mapWidth = GameCanvas.readUnsignedShortBE(data, 0);
                mapHeight = GameCanvas.readUnsignedShortBE(data, 2);
                mapData = new byte[mapWidth * mapHeight * 2];
                System.arraycopy(data, 4, mapData, 0, mapData.length);
            } else if (loadPhase == 5) {
                GameCanvas.collectGarbage();
                stageLoading = true;
                sprites[1] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 0), 3);
                stageLoading = false;
            } else if (loadPhase == 6) {
                GameCanvas.collectGarbage();
                sprites[1].flags = 4;
                sprites[1].cacheTiles(0, 172, 186, -1, false);
            } else if (loadPhase == 7) {
                GameCanvas.collectGarbage();
                stageLoading = true;
                sprites[1].applyRemap(1, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 1), false);
                sprites[1].applyRemap(2, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 2), false);
                sprites[1].applyRemap(3, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 3), false);
                stageLoading = false;
                actorVariant = Sprite.randomInRange(-1, 1);
                sprites[0] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[6]), 0), 1);
                // -1 selects frames 0..7 with no extra layer; any other value selects frames 8..15
                // and loads chunk actorVariant + 1 as layer 1.
                if (actorVariant == -1) {
                    sprites[0].cacheTiles(0, 0, 7, -1, false);
                } else {
                    sprites[0].cacheTiles(0, 8, 15, -1, false);
                    sprites[0].applyRemap(1, GameCanvas.readChunk(GameCanvas.openResource(strings[6]), actorVariant + 1), true);
                }
                sprites[0].cacheTiles(0, 16, -1, -1, true);
                // Loops the last four frames of sprite 1.
                sprites[1].copyCache(0, sprites[1].columns - 4, sprites[1].columns - 1, 0);
                sprites[1].cacheTiles(1, 0, -2, 0, false);
                sprites[1].cacheTiles(2, 0, -2, 0, false);
                sprites[1].cacheTiles(3, 0, -2, 0, false);
            } else if (loadPhase == 8) {
                GameCanvas.collectGarbage();
                GameCanvas.drawSlot(leftChoice, true);
            } else if (loadPhase == 9) {
                GameCanvas.collectGarbage();
                GameCanvas.drawStageSlots(true);
            } else if (loadPhase == 10) {
                GameCanvas.collectGarbage();
                GameCanvas.drawSlot(rightChoice, false);
            } else if (loadPhase == 11) {
                GameCanvas.collectGarbage();
                GameCanvas.drawStageSlots(false);
            } else if (loadPhase == 12) {
                GameCanvas.collectGarbage();
                sprites[11] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[17]), 0), 0);
                sprites[11].cacheTiles(0, 0, -1, -1, true);
                actors[1] = new Sprite(24, 0);
            } else if (loadPhase == 13) {
                GameCanvas.collectGarbage();
                sprites[14] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[20]), 0), 0);
                if (gameMode == 16) {
                    sprites[14].cacheTiles(0, 4, -1, -1, true);
                } else {
                    sprites[14].cacheTiles(0, 0, -1, -1, true);
                }
                if (gameMode != 16) {
                    sprites[22] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[27]), 0), 0);
                    sprites[22].cacheTiles(0, 0, -1, -1, true);
                }
                sprites[26] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[31]), 0), 0);
                // Choice 0 stands for the player's own pick stored in saveData[74]; others map to
                // frame choice - 1.
                int leftFrame = leftChoice == 0 ? saveData[74] : leftChoice - 1;
                sprites[26].cacheTiles(0, leftFrame, leftFrame, -1, false);
                int rightFrame = rightChoice == 0 ? saveData[74] : rightChoice - 1;
                sprites[26].cacheTiles(0, rightFrame, rightFrame, -1, true);
                GameCanvas.collectGarbage();
            } else if (loadPhase == 14) {
                GameCanvas.collectGarbage();
                units = new Bounds[8];
                for (int unit = 0; unit < 8; ++unit) {
                    units[unit] = new Bounds(1, 0);
                }
                GameCanvas.resetState();
            } else if (loadPhase == 15) {
                GameCanvas.collectGarbage();
                GameCanvas.loadLevel();
            } else if (loadPhase == 16) {
                GameCanvas.collectGarbage();
                GameCanvas.createCursor();
                if (gameMode == 16) {
                    GameCanvas.loadLevelState();
                } else if (cancelCode == -1) {
                    if (gameMode == 32) {
                        units[0].flags = 2;
                        units[0].selected = true;
                        units[0].setAnimation(1, units[0].mirror);
                        matchBall.addFlags(1);
                        matchBall.targetIndex = 0;
                        matchBall.pendingTarget = 0;
                    } else {
                        GameCanvas.loadStageConfig();
                    }
                } else if (cancelCode == 0) {
                    GameCanvas.resetStage();
                }
                if (gameMode == 16) {
                    GameCanvas.forwardMenuEvent(2);
                } else {
                    GameCanvas.forwardMenuEvent(4);
                }
                GameCanvas.collectGarbage();
                dirtyFlag = true;
                // Clears keys so a press held during loading does not pass the prompt.
                GameCanvas.resetKeys();
                // Together with no increment below for stages of 16 and above, this moves 16
                // straight to 17.
                ++loadPhase;
            } else if (loadPhase < 19) {
                ++loadPhase;
                GameCanvas.resetKeys();
            }
        }
        GameCanvas.collectGarbage();
        // Only stages below 16 advance here; later stages advance inside their own branch, and 19
        // never advances.
        if (loadPhase < 16) {
            ++loadPhase;
            return;
        }
        // The prompt shows for 3 ticks out of every 6.
        if (blinkTick % 6 < 3) {
            GameCanvas.drawString(strings[161], 120, 289, 16);
        }
        if (loadPhase == 19 && GameCanvas.isKeyPressed(8208)) {
            if (gameMode == 16) {
                screenState = 10;
                return;
            }
            screenState = 5;
        }
    }

    private static void pickBestRecord() {
        int first = 0;
        int end = 3;
        // Slots 0..3 belong to the left side and 4..7 to the right.
        if (matchResult == resultRightWin) {
            first = 4;
            end = 7;
        } else if (matchResult == resultDraw) {
            if (teamGoals[0] == 0) {
                if (slotGrid[3][0] <= 0 && slotGrid[7][0] <= 0) {
                    first = 0;
                    end = 7;
                } else {
                    // Picks whichever of slots 3 and 7 holds more in column 0; a tie goes to 3.
                    first = slotGrid[3][0] < slotGrid[7][0] ? 7 : 3;
                    end = 0;
                }
            } else {
                // Slot 3's first column is zeroed before slots 0..6 are compared.
                slotGrid[3][0] = 0;
                first = 0;
                end = 7;
            }
        }
        pendingAction = first;
        // end is exclusive, so the default range 0..3 compares slots 0, 1 and 2. Columns are
        // compared in order 0..3 and only a strictly greater value replaces the best, so ties keep
        // the lower slot. With end = 0 the loop never runs and the slot chosen above stands.
        for (int slot = first + 1; slot < end; ++slot) {
            if (slotGrid[slot][0] > slotGrid[pendingAction][0]) {
                pendingAction = slot;
                continue;
            }
            if (slotGrid[slot][0] != slotGrid[pendingAction][0]) continue;
            if (slotGrid[slot][1] > slotGrid[pendingAction][1]) {
                pendingAction = slot;
                continue;
            }
            if (slotGrid[slot][1] != slotGrid[pendingAction][1]) continue;
            if (slotGrid[slot][2] > slotGrid[pendingAction][2]) {
                pendingAction = slot;
                continue;
            }
            if (slotGrid[slot][2] != slotGrid[pendingAction][2]) continue;
            if (slotGrid[slot][3] > slotGrid[pendingAction][3]) {
                pendingAction = slot;
                continue;
            }
        }
        CombatSprite.selectUnitName(pendingAction, false);
    }

    private static void drawResultPanel() {
        bannerTextId = 176;
        GameCanvas.drawScreenBackground(false);
        canContinue = false;
        // Slot indices below 4 are the left side's, so its name and icon are shown.
        if (pendingAction < 4) {
            GameCanvas.drawString(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 110, 79, 8192);
            canContinue = true;
            // Centres an 18-pixel icon, a 4-pixel gap and text of width cellWidth on x = 120; a
            // cellWidth of 100 starts the icon at 59 and the text at 81.
            GameCanvas.drawString(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 120 - (cellWidth + 4 + 18) / 2 + 4 + 18, 79, 8192);
            GameCanvas.drawBox(0, -1, 120 - (cellWidth + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[26].drawFrameCell(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 120 - (cellWidth + 4 + 18) / 2, 75, 0, 0, -1);
        } else {
            GameCanvas.drawString(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 110, 79, 8192);
            canContinue = true;
            GameCanvas.drawString(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 120 - (cellWidth + 4 + 18) / 2 + 4 + 18, 79, 8192);
            GameCanvas.drawBox(0, -1, 120 - (cellWidth + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[26].drawFrameCell(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 120 - (cellWidth + 4 + 18) / 2, 75, 0, 0, -1);
        }
        GameCanvas.drawString(nameIndex < 4 ? characterNames[nameIndex] : strings[nameIndex], 120, 97, 16);
        GameCanvas.drawSpriteFrame(13, 2, roundTimer, 120, 119, 0, -1);
        // Slots 3 and 7 show one value under a different label and hide the other three rows.
        if (pendingAction % 4 == 3) {
            GameCanvas.drawString(strings[177], 25, 163, 8192);
        } else {
            GameCanvas.drawString(strings[167], 25, 163, 8192);
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("");
        stringBuffer.append(slotGrid[pendingAction][0]);
        GameCanvas.drawString(stringBuffer.toString(), 215, 163, 8225);
        if (pendingAction % 4 != 3) {
            GameCanvas.drawString(strings[168], 25, 185, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][1]);
            GameCanvas.drawString(stringBuffer.toString(), 215, 185, 8225);
            GameCanvas.drawString(strings[171], 25, 207, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][2]);
            GameCanvas.drawString(stringBuffer.toString(), 215, 207, 8225);
            GameCanvas.drawString(strings[170], 25, 229, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][3]);
            GameCanvas.drawString(stringBuffer.toString(), 215, 229, 8225);
        }
        if (GameCanvas.isKeyPressed(2105360)) {
            // saveData[64] of 1, 6 or 11 goes to state 32; otherwise mask 0x21 covers modes 1 and
            // 32, and mode 4 branches on saveData[20]. Other modes only clear the keys.
            if (saveData[64] != 1 && saveData[64] != 6 && saveData[64] != 11) {
                if ((gameMode & 0x21) != 0) {
                    GameCanvas.switchScreen(24, 0);
                } else if (gameMode == 4) {
                    if (saveData[20] != 3 && saveData[20] != 8 && saveData[20] != 13) {
                        GameCanvas.switchScreen(76, 0);
                    } else {
                        screenState = 20;
                        confirmStep = 0;
                    }
                }
            } else {
                screenState = 32;
            }
            GameCanvas.resetKeys();
        }
        // roundTimer stops at the last frame of animation 2, holding that frame.
        if (roundTimer < sprites[13].getCellCount(2) - 1) {
            roundTimer += 1L;
        }
        GameCanvas.drawSoftkeys(true, 74, -1);
    }

    private static void drawSettingsPanel() {
        // Gives 2 for saveData[64] of 1 or 6 and 1 otherwise.
        int frameOffset = saveData[64] == 1 ? 2 : (saveData[64] == 6 ? 2 : 1);
        int frame = 0;
        if (saveData[64] == 1) {
            frame = 1;
        } else {
            frame = saveData[64] == 6 ? 0 : 1;
        }
        // 81 for mode 32, 82 for mode 1, 83 for all other modes.
        bannerTextId = gameMode == 32 ? 81 : (gameMode == 1 ? 82 : 83);
        GameCanvas.drawScreenBackground(false);
        // The first call only loads sprite 27 and returns, so the panel is drawn from the next
        // call on; keys are cleared so no press made meanwhile confirms.
        if (sprites[27] == null) {
            GameCanvas.drawText(141);
            sprites[27] = new TileMap(GameCanvas.readChunk(GameCanvas.openResource(strings[32]), 0), 0);
            sprites[27].cacheTiles(0, 0, -1, -1, false);
            sprites[27].cacheTiles(1, 0, 0, -1, false);
            sprites[27].cacheTiles(2, 0, 0, -1, false);
            sprites[27].cacheTiles(3, 1, 1, -1, false);
            sprites[27].cacheTiles(4, 1, 1, -1, false);
            GameCanvas.resetKeys();
            pendingScreen = 1;
            return;
        }
        GameCanvas.drawFormattedText(615, 120, 100, -436207344);
        GameCanvas.drawBox(0, -1, 73, 198, 91, 43);
        // Layer index is frameOffset + frame * 2: value 1 gives 2 + 2 = 4, value 6 gives 2 + 0 =
        // 2, anything else gives 1 + 2 = 3.
        sprites[27].drawCell(graphics, frame, 118, 201, 0, 0, 0, frameOffset == 0 ? 0 : frameOffset + frame * 2, -1);
        if (GameCanvas.isKeyPressed(2105360)) {
            if ((gameMode & 0x21) != 0) {
                GameCanvas.switchScreen(24, 0);
            } else if (gameMode == 4) {
                if (saveData[20] != 3 && saveData[20] != 8 && saveData[20] != 13) {
                    GameCanvas.switchScreen(76, 0);
                } else {
                    screenState = 20;
                    confirmStep = 0;
                }
            }
            // Freed on leaving, so the next visit loads it again.
            GameCanvas.freeSprite(27);
            GameCanvas.resetKeys();
        }
        GameCanvas.drawSoftkeys(true, 74, -1);
    }

    private static void drawScoreTable() {
        bannerTextId = 166;
        GameCanvas.drawScreenBackground(false);
        GameCanvas.drawString(strings[329], 10, 65, 8192);
        GameCanvas.drawString(strings[178], 230, 65, 8224);
        int highlight = 0;
        // The right column's last entry is derived from the left: a cardData[8] of 35 shows 65.
        cardData[17] = (short)(100 - cardData[8]);
        // cardData holds two columns of nine values, left at 0..8 and right at 9..17; rows are 22
        // pixels apart from y = 80.
        for (int row = 0; row < 9; ++row) {
            GameCanvas.drawString(strings[167 + row], 120, 80 + row * 22, 8208);
            highlight = 0;
            // Only the strictly larger value gets the +1 style flag, so a tie highlights neither.
            if (cardData[0 + row] > cardData[9 + row]) {
                highlight = 1;
            }
            GameCanvas.drawString("" + cardData[0 + row], 10, 80 + row * 22, 8192 + highlight);
            highlight = 0;
            if (cardData[9 + row] > cardData[0 + row]) {
                highlight = 1;
            }
            GameCanvas.drawString("" + cardData[9 + row], 230, 80 + row * 22, 8224 + highlight);
        }
        if (GameCanvas.isKeyPressed(2105360)) {
            screenState = 22;
            roundTimer = 0;
            pendingScreen = 1;
        }
        GameCanvas.drawSoftkeys(true, 74, -1);
    }


    static long tickStart;
    static int choice;
    static int menuPage;
    static int activeColumn;
    static byte[] decodedBuffer = null;
    static byte[] savedSlots;
    public static int currentMenuId;
    public static int characterIndex;
    /**
     * Per character, maps stat row 0 to 3 to its byte index in the 13-byte block.
     */
    public static final int[][] rankOrder = {{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
    /**
     * Per character, maps stat row 0 to 3 to its label string index.
     */
    public static final int[][] rowOrder = {{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 118, 119}};

    private static void drawSlotMenu() {
        // Decoded once per visit. Both exits from this screen reset it to null.
        if (decodedBuffer == null) {
            byte[] data = readChunk(openResource(strings[44]), 73);
            decodedBuffer = new byte[412];
            System.arraycopy(data, 0, decodedBuffer, 0, decodedBuffer.length);
        }
        // Works on whichever pick is active and writes it back at the end of the frame.
        int slot = activeColumn == 0 ? leftChoice : rightChoice;
        int limit = saveData[17] == 0 ? 50 : 51;
        bannerTextId = 82;
        drawScreenBackground(false);
        drawBox(0, -1, 22, 64, 120, 36);
        if (activeColumn == 1) {
            drawBox(0, -1, 106, 120, 120, 36);
        }
        if (activeColumn == 0) {
            drawBox(0xFBCD75, -1, 17, 58, 120, 37);
        } else {
            drawBox(0x5C4A51, -1, 17, 58, 120, 37);
            drawBox(0xFBCD75, -1, 101, 114, 120, 37);
        }
        for (int i = 0; i < 4; i++) {
            drawBox(0, -1, 95, 63 + i * 8, 30, 4);
            // Entry n holds four 16-bit values at 4 + n*8. Entry 50 ends at 4 + 50*8 + 8 = 412,
            // which is why decodedBuffer is 412 bytes long. The bar width equals the stored value.
            drawBox(0xFF9000, -1, 95, 63 + i * 8, readUnsignedShortBE(decodedBuffer, 4 + leftChoice * 8 + 2 * i) * 30 / 30, 4);
            if (activeColumn == 1) {
                drawBox(0, -1, 114, 119 + i * 8, 30, 4);
                drawBox(0xFF9000, -1, 114, 119 + i * 8, readUnsignedShortBE(decodedBuffer, 4 + rightChoice * 8 + 2 * i) * 30 / 30, 4);
            }
        }
        drawString("Ú", 134, 61, 8224);
        drawString("O", 134, 69, 8224);
        drawString("R", 134, 77, 8224);
        drawString("A", 134, 85, 8224);
        if (activeColumn == 1) {
            drawString("Ú", 105, 117, 8192);
            drawString("O", 105, 125, 8192);
            drawString("R", 105, 133, 8192);
            drawString("A", 105, 141, 8192);
        }
        // Choice 50 stands for the player and uses the portrait in saveData[74] and playerName.
        int portrait = leftChoice == 50 ? saveData[74] : leftChoice;
        drawBox(0, -1, 24, 65, 18, 14);
        sprites[26].drawFrameCell(graphics, portrait, 22, 63, 0, 0, -1);
        drawString(leftChoice == 50 ? playerName : strings[237 + portrait], 20, 84, 8192);
        if (activeColumn == 1) {
            drawString(strings[179], 110, 100, 16);
            int rightPortrait = rightChoice == 50 ? saveData[74] : rightChoice;
            drawBox(0, -1, 199, 121, 18, 14);
            sprites[26].drawFrameCell(graphics, rightPortrait, 197, 119, 0, 0, -1);
            drawString(rightChoice == 50 ? playerName : strings[237 + rightPortrait], 219, 140, 8224);
        }
        drawBox(0x4F1800, -1, 0, 160, 240, 100);
        sprites[26].drawCell(graphics, animB, 120, 164, 0, 0, 0, 0, -1);
        sprites[13].drawCell(graphics, 3, 222, 165, 0, 0, 0, 0, -1);
        sprites[13].drawCell(graphics, 4, 222, 245, 0, 0, 0, 0, -1);
        if (saveData[17] != 0 && animB == 1) {
            sprites[26].drawFrameCell(graphics, saveData[74], 77, 184, 0, 0, -1);
        }
        if (slot >= 40) {
            drawString(strings[103], 3, 146, 0);
            // Slots 40 and up lie on the second grid page (animB 1), so they are placed relative
            // to 40. Example: slot 43 gives x = 30 + 3*23 = 99, y = 164. Slot 13 gives x = 145, y
            // = 183.
            drawBox(-1, blinkTick % 10L < 5L ? 0xFF00 : 0xFFFFFF, 30 + (slot - 40) % 8 * 23, 164 + (slot - 40) / 8 * 19, 19, 14);
        } else {
            drawString(strings[192], 3, 146, 0);
            drawBox(-1, blinkTick % 10L < 5L ? 0xFF00 : 0xFFFFFF, 30 + slot % 8 * 23, 164 + slot / 8 * 19, 19, 14);
        }
        if (isKeyPressed(2097152) || isKeyPressed(8208)) {
            if (activeColumn == 0) {
                activeColumn = 1;
                // The second pick starts one after the first and wraps to 0 at limit - 1.
                rightChoice = leftChoice >= limit - 1 ? 0 : leftChoice + 1;
                animB = rightChoice >= 40 ? 1 : 0;
            } else {
                // Both picks are shifted by one, with 50 becoming 0, before moving to screen 14.
                // The decoded buffer is dropped so it is reloaded on the next visit.
                leftChoice = leftChoice == 50 ? 0 : leftChoice + 1;
                rightChoice = rightChoice == 50 ? 0 : rightChoice + 1;
                screenState = 14;
                decodedBuffer = null;
            }
            drawSoftkeys(true, 74, 75);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (activeColumn == 1) {
                activeColumn = 0;
                animB = leftChoice >= 40 ? 1 : 0;
            } else {
                switchScreen(24, 0);
                freeSprite(27);
                decodedBuffer = null;
            }
            return;
        }
        if (isKeyPressed(1025)) {
            int prevSlot = slot;
            if (slot >= 8) {
                // animB changes only when a move crosses the boundary at 40. Going up from 48
                // lands on 40 and stays on page 1.
                if ((slot -= 8) < 40 && prevSlot >= 40) {
                    animB--;
                }
            } else {
                if (saveData[17] != 0) {
                    // Moving up from the top row jumps to the extra slots from 48 up. Columns 0 to
                    // 2 map to 48 to 50 when saveData[17] is set, and columns 0 to 1 map to 48 to
                    // 49 otherwise, matching limit.
                    slot = slot > 2 ? 50 : 48 + slot;
                } else {
                    slot = slot > 1 ? 49 : 48 + slot;
                }
                animB = 1;
            }
        }
        if (isKeyPressed(65538)) {
            int prevSlot = slot;
            if (slot < 48) {
                if (slot < 48) {
                    slot += 8;
                }
                if (slot >= limit) {
                    slot = limit - 1;
                }
                if (slot >= 40 && prevSlot < 40) {
                    animB++;
                }
            } else {
                // Moving down from slots 48 and up returns to row 0 of the first page.
                slot -= 48;
                animB = 0;
            }
        }
        if (isKeyPressed(4100)) {
            // Left from column 0 wraps to the end of the same row. Slot 48 wraps to the last valid
            // slot, limit - 1.
            if (slot % 8 == 0) {
                if (slot == 48) {
                    slot = limit - 1;
                } else {
                    slot = slot + 8 - 1;
                }
            } else {
                slot--;
            }
        }
        if (isKeyPressed(16392)) {
            if (slot % 8 == 7) {
                slot = slot + 1 - 8;
            } else {
                // Right from the last valid slot wraps to 48. Any slot in column 7 wraps to the
                // start of its row.
                if (slot == limit - 1) {
                    slot = 48;
                } else {
                    slot++;
                }
            }
        }
        if (activeColumn == 0) {
            leftChoice = slot;
        } else {
            rightChoice = slot;
        }
        drawSoftkeys(true, 74, 75);
    }

    private static void drawCategoryMenu() {
        drawScreenBackground(false);
        // Rows 0 to 3 are stats and row 4 is confirm. Row 5, the character switcher, can be
        // reached only when saveData[20] is set.
        int rows = saveData[20] == 0 ? 5 : 6;
        int points = readUnsignedShortBE(dataBlocks[characterIndex], 11);
        drawBox(0, -1, 0, 189, 240, 16);
        if (cursorY == 4) {
            drawSpriteFrame(23, 0, blinkTick, 3, 191, 0, -1);
        }
        drawString(strings[120], 230, 191, 32 + (cursorY == 4 ? blinkTick % 6L < 3L ? 0 : 1 : 0));
        if (cursorY == 5) {
            drawBox(0, -1, 0, 73, 240, 17);
            sprites[13].drawCell(graphics, 1, 40, 73, 0, 0, 0, 0, -1);
            sprites[13].drawCell(graphics, 2, 200, 73, 0, 0, 0, 0, -1);
        }
        drawString(characterNames[characterIndex], 120, 75, 16);
        drawBox(0, -1, 0, 107, 240, 68);
        drawSoftkeys(true, 74, 75);
        drawString(strings[121] + " " + points, 120, 237, 16);
        if (saveData[20] == 0) {
            if (characterIndex == 0) {
                drawMessageBox(strings[236] + " 3/3");
            } else {
                drawMessageBox(strings[208] + "-" + characterIndex + "   3/3");
            }
        } else {
            drawMessageBox(strings[123]);
        }
        for (int i = 0; i < 4; i++) {
            if (cursorY == i) {
                drawBox(0x998A87, -1, 0, 115 + i * 15 - 1 - 2, 240, 14);
                drawSpriteFrame(23, 0, blinkTick, 3, 115 + i * 15 - 2, 0, -1);
            }
            drawString(strings[rowOrder[characterIndex][i]], 110, 115 + i * 15 + 0, 8224);
            drawString("" + dataBlocks[characterIndex][rankOrder[characterIndex][i]] + "%", 203, 115 + i * 15 + 0, 8224);
            drawBox(0x676767, -1, 125, 115 + i * 15 + 1, 50, 5);
            drawBox(0xCAFF4B, -1, 125, 115 + i * 15 + 1, dataBlocks[characterIndex][rankOrder[characterIndex][i]] * 50 / 100, 5);
            // The saved base (dark green) is drawn over the current value, so only the points
            // added in this session show in the lighter colour. Both are scaled so 100% = 50 px,
            // e.g. 70 gives 35 px.
            drawBox(0x2DD300, -1, 125, 115 + i * 15 + 1, saveData[82 + characterIndex * 13 + rankOrder[characterIndex][i]] * 50 / 100, 5);
        }
        if (cursorY < 5) {
            drawBox(0, -1, 0, 253, 240, 15);
            // Description strings start at 210 for row string 114, so strings[210 + row - 114].
            drawScrollingText(strings[cursorY == 4 ? 216 : 210 + rowOrder[characterIndex][cursorY] - 114], 257, 260, -16768768);
        }
        if (isKeyPressed(8208) && cursorY == 4) {
            distributePoints();
            return;
        }
        if (isKeyPressed(2097152)) {
            if (saveData[20] == 0) {
                if (characterIndex == 0) {
                    copyStats(0);
                    // Keeps five bytes of character 0's block so that backing out of the board
                    // select can restore them.
                    savedSlots = new byte[5];
                    savedSlots[0] = dataBlocks[0][3];
                    savedSlots[1] = dataBlocks[0][5];
                    savedSlots[2] = dataBlocks[0][6];
                    savedSlots[3] = dataBlocks[0][7];
                    savedSlots[4] = dataBlocks[0][12];
                    syncRecordStore(true);
                    switchScreen(81, 0);
                    return;
                }
                if (characterIndex < 3) {
                    copyStats(characterIndex);
                    syncRecordStore(true);
                    characterIndex++;
                    switchScreen(61, 0);
                    return;
                }
                if (characterIndex == 3) {
                    copyStats(3);
                    freeSprite(6);
                    freeSprite(7);
                    freeSprite(8);
                    freeSprite(9);
                    switchScreen(79, 0);
                    saveData[17] = 1;
                    syncRecordStore(true);
                    return;
                }
                // Reached only when characterIndex is outside 0 to 3.
                characterIndex++;
                switchScreen(62, 0);
                return;
            }
            if (dirty) {
                switchScreen(94, 0);
                return;
            }
            switchScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (saveData[20] == 0) {
                copyStats(-1);
                switchScreen(62, 0);
                return;
            }
            switchScreen(76, 0);
            return;
        }
        if (isKeyPressed(1025)) {
            cursorY = (cursorY + rows - 1) % rows;
            return;
        }
        if (isKeyPressed(65538)) {
            cursorY = (cursorY + 1) % rows;
            return;
        }
        // A held key repeats every second tick once eventTimer passes 6.
        if ((isKeyHeld(4100) && eventTimer > 6 && eventTimer % 2 == 0 || isKeyPressed(4100)) && cursorY < 4) {
            // A stat cannot drop below the saved base in saveData[82 + index*13 + byte] and cannot
            // rise above 100. Each step moves one point between the stat and the pool, which is
            // stored big-endian at offset 11.
            if (dataBlocks[characterIndex][rankOrder[characterIndex][cursorY]] > saveData[82 + characterIndex * 13 + rankOrder[characterIndex][cursorY]]) {
                dataBlocks[characterIndex][rankOrder[characterIndex][cursorY]]--;
                points++;
                writeShortBE(dataBlocks[characterIndex], 11, points);
                dirty = true;
                return;
            }
        } else if ((isKeyHeld(16392) && eventTimer > 6 && eventTimer % 2 == 0 || isKeyPressed(16392)) && cursorY < 4 && points > 0) {
            if (dataBlocks[characterIndex][rankOrder[characterIndex][cursorY]] < 100) {
                dataBlocks[characterIndex][rankOrder[characterIndex][cursorY]] = (byte) (dataBlocks[characterIndex][rankOrder[characterIndex][cursorY]] + 1);
                points--;
                writeShortBE(dataBlocks[characterIndex], 11, points);
                dirty = true;
                return;
            }
        } else if (cursorY == 5) {
            if (isKeyPressed(4100)) {
                characterIndex = (characterIndex + 4 - 1) % 4;
                resetKeys();
                return;
            }
            if (isKeyPressed(16392)) {
                characterIndex = (characterIndex + 1) % 4;
                resetKeys();
            }
        }
    }

    private static void updateTitle() {
        drawScreenBackground(false);
        drawText(132);
        drawSoftkeys(false, -1, -1);
        if (isKeyPressed(2105360)) {
            copyStats(3);
            syncRecordStore(true);
            switchScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            switchScreen(67, 0);
            characterIndex = 0;
            cursorY = 5;
        }
    }

    private static void randomizeSettings() {
        saveData[76] = (byte) Sprite.randomInRange(0, 3);
        saveData[77] = (byte) Sprite.randomInRange(0, 6);
        saveData[79] = (byte) Sprite.randomInRange(0, 2);
        saveData[80] = (byte) Sprite.randomInRange(0, 6);
        syncRecordStore(true);
        refreshLeftIcon();
        refreshRightIcon();
    }

    private static void drawOptions() {
        drawScreenBackground(false);
        // Sprites 6 to 9 are created on first entry, and the frame returns before drawing with
        // them. Both exits free them again.
        if (sprites[6] == null) {
            initSprites();
            refreshLeftIcon();
            refreshRightIcon();
            return;
        }
        int count = readRecordByteUnsigned(currentMenuId, 5);
        drawMessageBox(strings[207] + " 2/2");
        int x1;
        int x2;
        int y;
        if (menuCursor <= 1) {
            x1 = 149;
            x2 = 181;
            y = menuCursor == 0 ? 86 : 116;
        } else {
            x1 = 115;
            x2 = 209;
            y = 198;
        }
        drawBox(0, -1, 155, 90, 18, 14);
        drawBox(0, -1, 155, 120, 18, 14);
        sprites[26].drawFrameCell(graphics, saveData[73] + 40, 153, 88, 0, 0, -1);
        sprites[26].drawFrameCell(graphics, saveData[74], 153, 118, 0, 0, -1);
        drawBox(0, -1, 0, 255, 240, 14);
        drawMenuItems(0);
        if (menuCursor < 6) {
            sprites[13].drawCell(graphics, 1, x1, y, 0, 0, 0, 0, -1);
            sprites[13].drawCell(graphics, 2, x2, y, 0, 0, 0, 0, -1);
        }
        drawBox(0, -1, 113, 169, 94, 75);
        sprites[13].drawCell(graphics, 5, 160, 227, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, blinkTick, 160, 227, 0, -1);
        if (isKeyPressed(2097152)) {
            // Set again here because randomizeSettings does not touch saveData[78].
            saveData[78] = (byte) ((saveData[77] + 2) % 6);
            switchScreen(61, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            switchScreen(52, 0);
            freeSprite(6);
            freeSprite(7);
            freeSprite(8);
            freeSprite(9);
            return;
        }
        if (isKeyPressed(8208) && menuCursor == 6) {
            randomizeSettings();
            return;
        }
        // 20492 is the left mask 4100 plus the right mask 16392. Adding the modulus before dir
        // keeps Java's % from going negative. Example: saveData[73] = 0, dir -1 gives 9.
        if (isKeyPressed(20492)) {
            int dir = isKeyPressed(16392) ? 1 : -1;
            if (menuCursor == 0) {
                saveData[73] = (byte) ((saveData[73] + 10 + dir) % 10);
                return;
            }
            if (menuCursor == 1) {
                // Cycles within 52 to 59. Example: 59 + 1 gives 52.
                saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + dir) % 8);
                return;
            } else if (menuCursor == 2) {
                saveData[76] = (byte) ((saveData[76] + 3 + dir) % 3);
                refreshLeftIcon();
                return;
            } else if (menuCursor == 3) {
                saveData[77] = (byte) ((saveData[77] + 6 + dir) % 6);
                refreshLeftIcon();
                // saveData[78] always follows saveData[77] by two, modulo 6. Example: 5 gives 1.
                saveData[78] = (byte) ((saveData[77] + 2) % 6);
                return;
            } else if (menuCursor == 4) {
                saveData[79] = (byte) ((saveData[79] + 2 + dir) % 2);
                refreshRightIcon();
                return;
            } else if (menuCursor == 5) {
                saveData[80] = (byte) ((saveData[80] + 6 + dir) % 6);
                refreshRightIcon();
                return;
            }
        } else {
            if (isKeyPressed(1025)) {
                menuCursor = (menuCursor + count - 1) % count;
                return;
            }
            if (isKeyPressed(65538)) {
                menuCursor = (menuCursor + count + 1) % count;
            }
        }
    }

    private static void refreshLeftIcon() {
        if (saveData[76] == 0) {
            sprites[6].cacheTilesRange(0, saveData[77], 0, 4, -1, false);
            return;
        }
        // Style values 1 and 2 select sprites 7 and 8, which are attached to sprite 6. Value 0
        // frames sprite 6 directly.
        int idx = 6 + saveData[76];
        sprites[idx].cacheTilesRange(0, saveData[77], 0, -1, -1, false);
        sprites[6].copyCache(idx, 0, 4, 0);
        sprites[idx].images = null;
    }

    private static void refreshRightIcon() {
        if (saveData[79] == 0) {
            sprites[6].cacheTilesRange(0, saveData[80], 5, 17, -1, false);
            return;
        }
        // saveData[79] cycles only 0 and 1, so this always selects sprite 9.
        int idx = 9 + saveData[79] - 1;
        sprites[idx].cacheTilesRange(0, saveData[80], 0, -1, -1, false);
        sprites[6].copyCache(idx, 5, 17, 0);
        sprites[idx].images = null;
    }

    private static void initSprites() {
        drawText(141);
        sprites[6] = new TileMap(readChunk(openResource(strings[12]), 0), 0);
        sprites[6].flags = 1;
        sprites[6].cacheTiles(0, 18, -1, -1, false);
        sprites[7] = new TileMap(readChunk(openResource(strings[13]), 0), 0);
        sprites[8] = new TileMap(readChunk(openResource(strings[14]), 0), 0);
        sprites[7].flags = 1;
        sprites[8].flags = 1;
        sprites[9] = new TileMap(readChunk(openResource(strings[15]), 0), 0);
        sprites[9].flags = 1;
    }

    private static void updateBoardSelect() {
        drawScreenBackground(false);
        int count = readRecordByteUnsigned(currentMenuId, 5);
        drawSoftkeys(false, -1, -1);
        drawMenuItems(0);
        if (isKeyPressed(2105360)) {
            if (menuCursor == 1) {
                characterIndex = 1;
                switchScreen(61, 0);
                return;
            }
            // Template table of 10 records of 13 bytes. Rows 0, 1 and 5 to 9 read only columns 0
            // to 7, and rows 2 to 4 read columns 0 to 9. Columns 10 to 12 are never filled here. A
            // skipped column does not advance the offset.
            dataBlocks = new byte[10][13];
            byte[] data = readChunk(openResource(strings[44]), 0);
            int offset = 32 + 2;
            for (int r = 0; r < 10; r++) {
                // Each row first skips one 16-bit word, and each read pre-increments by 2. Row 0
                // therefore reads offsets 38 to 52, and row 1 starts at 56.
                offset += 2;
                for (int c = 0; c < 10; c++) {
                    if ((r < 2 || r > 4) && c >= 8) continue;
                    dataBlocks[r][c] = (byte) readShortBE(data, offset += 2);
                }
            }
            switchScreen(84, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            switchScreen(67, 0);
            copyStats(-1);
            // Restores the bytes kept when leaving the category menu. The save offsets 85, 87, 88,
            // 89 and 94 are bytes 3, 5, 6, 7 and 12 of character 0's record, reset to their
            // starting values.
            dataBlocks[0][3] = savedSlots[0];
            dataBlocks[0][5] = savedSlots[1];
            dataBlocks[0][6] = savedSlots[2];
            dataBlocks[0][7] = savedSlots[3];
            dataBlocks[0][12] = savedSlots[4];
            saveData[85] = 35;
            saveData[87] = 35;
            saveData[88] = 35;
            saveData[89] = 35;
            saveData[94] = 10;
            characterIndex = 0;
            return;
        }
        if (isKeyPressed(1025)) {
            menuCursor = (menuCursor + count - 1) % count;
            return;
        }
        if (isKeyPressed(65538)) {
            menuCursor = (menuCursor + count + 1) % count;
        }
    }

    private static void updateTeamSelect() {
        drawScreenBackground(false);
        drawBox(0, -1, 0, 57, 240, 76);
        sprites[13].drawCell(graphics, 5, 55, 115, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, blinkTick, 55, 115, 0, -1);
        for (int i = 0; i < 4; i++) {
            drawString(strings[rowOrder[characterIndex][i]], 167, 75 + i * 10, 8224);
            drawBox(0x676767, -1, 172, 75 + i * 10 + 1, 50, 5);
            drawBox(0x2DD300, -1, 172, 75 + i * 10 + 1, saveData[82 + characterIndex * 13 + rankOrder[characterIndex][i]] * 50 / 100, 5);
        }
        drawBox(0, -1, 0, 167, 240, 133);
        drawString(strings[208], 120, 173, 16);
        // Offsets 105, 118 and 131 are byte 10 (the template number) of records 1, 2 and 3, so
        // each line shows strings[329 + template].
        drawString(strings[329 + saveData[105]], 120, 188, 17);
        drawString(strings[329 + saveData[118]], 120, 208, 17);
        drawString(strings[209], 120, 230, 16);
        drawString(strings[329 + saveData[131]], 120, 247, 17);
        // The arrows mark the row of the member being edited: 1, 2, or 3 otherwise.
        int rowY = characterIndex == 1 ? 188 : characterIndex == 2 ? 208 : 247;
        sprites[13].drawCell(graphics, 1, 73, rowY - 2, 0, 0, 0, 0, -1);
        sprites[13].drawCell(graphics, 2, 167, rowY - 2, 0, 0, 0, 0, -1);
        if (isKeyPressed(1048576)) {
            switchScreen(81, 0);
        } else if (isKeyPressed(2105360)) {
            characterNames[1] = strings[329 + saveData[105]];
            for (int ii = 0; ii < characterNames[1].length(); ii++) {
                // Name fields start 9 bytes apart (37, 46, 55). Each char is cast to a byte, which
                // keeps only its low 8 bits.
                saveData[37 + ii] = (byte) characterNames[1].charAt(ii);
            }
            characterNames[2] = strings[329 + saveData[118]];
            for (int ii = 0; ii < characterNames[2].length(); ii++) {
                saveData[46 + ii] = (byte) characterNames[2].charAt(ii);
            }
            characterNames[3] = strings[329 + saveData[131]];
            for (int ii = 0; ii < characterNames[3].length(); ii++) {
                saveData[55 + ii] = (byte) characterNames[3].charAt(ii);
            }
            freeSprite(6);
            freeSprite(7);
            freeSprite(8);
            freeSprite(9);
            switchScreen(79, 0);
            saveData[17] = 1;
            syncRecordStore(true);
        } else if (isKeyPressed(1025)) {
            // Team members are 1 to 3. Index 0 is skipped in both directions.
            characterIndex--;
            if (characterIndex == 0) {
                characterIndex = 3;
            }
            applyCharacterLook();
        } else if (isKeyPressed(65538)) {
            characterIndex++;
            if (characterIndex == 4) {
                characterIndex = 1;
            }
            applyCharacterLook();
        } else if (isKeyPressed(20492)) {
            int dir = isKeyPressed(16392) ? 1 : -1;
            byte current = saveData[82 + characterIndex * 13 + 10];
            int next;
            if (characterIndex < 3) {
                byte other = saveData[82 + (characterIndex == 1 ? 2 : 1) * 13 + 10];
                // Steps through template numbers 1 to 10 in direction dir, skipping 3 to 5 and the
                // other teammate's pick. Example: current 2, dir +1, other 6 gives 3, 4, 5 and 6
                // skipped, so 7. At least six candidates remain, so the loop ends.
                for (next = (current - 1 + dir + 10) % 10 + 1; next == other || next >= 3 && next <= 5; next = (next - 1 + dir + 10) % 10 + 1) {
                }
            } else {
                // The third member only cycles 3 to 5. Example: current 5, dir +1 gives
                // (5-3+1+3)%3+3 = 3.
                next = (current - 3 + dir + 3) % 3 + 3;
            }
            for (int k = 0; k < 13; k++) {
                // Copies the chosen template (1-based, hence next - 1) into this member's 13-byte
                // record at 82 + index*13. Byte 10 of that record then stores the template number
                // itself.
                saveData[82 + characterIndex * 13 + k] = dataBlocks[next - 1][k];
            }
            saveData[82 + characterIndex * 13 + 10] = (byte) next;
            // Bit 1 is set if any of the four records has byte 2 equal to 0, and bit 2 if any has
            // it equal to 1. This runs after every record change so the flags match the records.
            saveData[81] = 0;
            for (int k = 0; k < 4; k++) {
                if (saveData[82 + k * 13 + 2] == 0) {
                    saveData[81] = (byte) (saveData[81] | 1);
                    continue;
                }
                if (saveData[82 + k * 13 + 2] != 1) continue;
                saveData[81] = (byte) (saveData[81] | 2);
            }
            applyCharacterLook();
        }
        drawSoftkeys(true, 74, 75);
    }

    private static void randomizeSlot() {
        int base = 82 + characterIndex * 13;
        saveData[base + 0] = (byte) Sprite.randomInRange(0, 4);
        saveData[base + 1] = (byte) Sprite.randomInRange(0, 5);
        saveData[base + 2] = (byte) Sprite.randomInRange(0, 2);
        syncRecordStore(true);
        distributePoints();
        applyCharacterLook();
        // Flags are rebuilt after the random record bytes change, using the same rule as team
        // select.
        saveData[81] = 0;
        for (int row = 0; row < 4; row++) {
            if (saveData[82 + row * 13 + 2] == 0) {
                saveData[81] = (byte) (saveData[81] | 1);
                continue;
            }
            if (saveData[82 + row * 13 + 2] != 1) continue;
            saveData[81] = (byte) (saveData[81] | 2);
        }
    }



	//=================================================================
	// Vars
	//=================================================================

	// handle midlet

	// mode

	// loading

	// states

	// current mode/page

	// sprites



	// units


	static long savedTick;




	static int offset4;

	static int colorIndex						= 0;
	static int animB							= 0;
	static int activeRow;

	static boolean drawHeaderAndList			= false;
	static boolean autoSave						= false;

	static Image background						= null;



	public static int combo;
	public static int minLevel					= 0;



	static final int[][] buttonColorPairs =
	{
		{ -12309727, -13624056 },
		{ -7242240, -9940736 },
		{ -7322074, -10670080 },
		{ -6780110, -9352929 },
		{ -14188455, -15708876 },
	};
	static final int[][] frameColorTable =
	{
		{ -1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044 },
		{ -2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165 },
	};

	static int selectedCell;
	public static int recordFrame					= ((GameCanvas) null).replayStart;

	public static int replayFrame;

	// credits
	static int scrollY							= 0x14000;
	static int creditsLine;

	// strings

	// record buffer
	public static byte[] recordData;




	static int defaultSubScreen					= 0;


	public static int barWidth						= 160;

	public static boolean exitRequested;

	public static int frameCounter				= 0;
	public static boolean resultStarted;
	static boolean clearBackground;
	static int dialogTimer;

	public static int actionArg;
	public static int frameMillis			= 80;
	public static int actionPhase;
	public static boolean bannerShown;
	static boolean highlightText;
	static int pageStart;
	static int pageEnd;
	static int textColor;
	static int textNextColor;
	static boolean hasSave;
	static int dialogIndex;
	static char[] nameBuffer					= new char[8];
	static int cursorPos2;

	private static void updateCharacterEdit()
	{
		drawScreenBackground(false);

		// Sprites are loaded on this call and drawing resumes on the next.
		if (sprites[6] == null)
		{
			initSprites();
			applyCharacterLook();

			return;
		}

		int h1 = readRecordByteUnsigned(currentMenuId, 5);

		drawString(characterNames[characterIndex], 120, 75, 16);

		drawBox(0, -1, 0, 182, 240, 138);
		if (characterIndex == 0)
			drawMessageBox(new StringBuffer().append(strings[236]).append(" 2/3").toString());
		else
			drawMessageBox(new StringBuffer().append(strings[208]).append("-").append(characterIndex).append("   2/3").toString());

		if (menuCursor <= 2)
		{
			sprites[13].drawCell(graphics, 1, 72, 132, 0, 0, 0, 0, 0xFFFFFFFF);
			sprites[13].drawCell(graphics, 2, 170, 132, 0, 0, 0, 0, 0xFFFFFFFF);
		}

		drawBox(0, -1, 73, 101, 94, 75);
		{
			sprites[13].drawCell(graphics, 5, 120, 159, 0, 0, 0, 0, 0xFFFFFFFF);

			drawSpriteFrame(6, 0, blinkTick, 120, 159, 0, -1);
		}

		drawMenuItems(0);

		if (isKeyPressed(2097152))
		{
			switchScreen(67, 0);
			return;
		}


		if (isKeyPressed(1048576))
		{
			if (characterIndex == 0)
				switchScreen(61, 0);
			else
				switchScreen(61, 0);

			return;
		}

		if (isKeyPressed(8208) && menuCursor == 3)
		{
			randomizeSlot();

			return;
		}
		else
		if (isKeyPressed(20492))
		{
			int i1 = isKeyPressed(16392) ? +1 : -1;
			// Each character owns 13 save bytes from offset 82: byte 0 head shape, byte 1 head
			// colour, byte 2 body variant. Character 3 starts at 82 + 39 = 121.
			int i2 = 82 + characterIndex * 13;

			if (menuCursor == 0)
			{
				// Four head shapes cycle here; adding 4 before the modulo keeps the result
				// non-negative, because Java's % keeps the sign, so stepping back from 0 gives (0
				// + 4 - 1) % 4 = 3.
				saveData[i2 + 0] = (byte)((saveData[i2 + 0] + 4 + i1) % 4);
				applyHeadLook();
			}
			else
			if (menuCursor == 1 && saveData[i2 + 0] != 0)
			{
				saveData[i2 + 1] = (byte)((saveData[i2 + 1] + 5 + i1) % 5);
				applyHeadLook();
			}
			else
			if (menuCursor == 2)
			{
				saveData[i2 + 2] = (byte)((saveData[i2 + 2] + 2 + i1) % 2);
				applyCharacterLook();

				// flags which body variants are in use by the four characters
				saveData[81] = 0;

				for (int i3 = 0 ; i3 < 4 ; i3++)
				{
					if (saveData[82 + i3 * 13 + 2] == 0)
						saveData[81] |= 1;
					else
					if (saveData[82 + i3 * 13 + 2] == 1)
						saveData[81] |= 2;
				}
			}
		}
		else
		if (isKeyPressed(1025))
			menuCursor = (menuCursor + h1 - 1) % h1;
		else
		if (isKeyPressed(65538))
			menuCursor = (menuCursor + h1 + 1) % h1;
	}

	private static void setSpriteColors(int i1, int i2)
	{
		for (int i3 = 0 ; i3 < 2 ; i3++)
			sprites[i1].palette[8 + i3] = buttonColorPairs[i2][i3];
	}


	private static void applyHeadLook()
	{
		// Head shapes 0..3 map to frames 19..22.
		int i1 = 19 + saveData[82 + characterIndex * 13 + 0];

		setSpriteColors(6, saveData[82 + characterIndex * 13 + 1]);

		sprites[6].cacheTiles(0, i1, i1, 0xFFFFFFFF, false);

		sprites[6].copyCache(6, 19, 19, i1);
	}

	private static void applyCharacterLook()
	{
		byte b1 = saveData[82 + characterIndex * 13 + 2];

		setSlotColors(6, 0, b1);

		applyHeadLook();

		setSlotColors(6 + saveData[76], saveData[77], b1);
		refreshLeftIcon();

		// Sprite 6 when saveData[79] is 0, otherwise 9 + value - 1, so 1 gives 9 and 2 gives 10.
		setSlotColors((saveData[79] == 0 ? 6 : (9 + saveData[79] - 1)), saveData[80], b1);
		refreshRightIcon();
	}

	private static void setSlotColors(int i1, int i2, int i3)
	{
		for (int i4 = 0 ; i4 < 8 ; i4++)
			sprites[i1].palette[i2 * sprites[i1].paletteSize + 0 + i4] = frameColorTable[i3][i4];
	}

	private static void drawStaticEffect()
	{
		bannerShown = true;

		if (barWidth > 0)
		{
			drawBox(0, -1, 0, 0, 240, 320);

			barWidth -= 28;
		}
		else
			barWidth = 0;

		// The clip opens symmetrically around row 160 as barWidth drops by 28 per call: 132 gives
		// rows 132 to 188. barWidth can go below zero once, 20 to -8, before the next call pins it
		// at 0.
		setClip(graphics, 0, barWidth, 240, (160 - barWidth) * 2);

		for (int i1 = 0, d1, d2, i2 ; i1 < 320 ; i1 += d1)
		{
		 	// A random step of 0 becomes +1, so the colour always moves. colorIndex is clamped to
		 	// 0..14, so each palette needs at least 15 entries.
		 	i2 = ((d2 = Sprite.randomInRange(-3, 3)) == 0 ? +1 : d2);

		 	if ((colorIndex += i2) < 0)
		 		colorIndex = 0;
		 	else
		 	if (colorIndex > 14)
		 		colorIndex = 14;

		 	d1	= Sprite.randomInRange(3, 3 + 9);

			int[] a1;

			if (actionArg == 1)
				a1 = ColorPalettes.paletteA;
			else
			if (actionArg == 2)
				a1 = ColorPalettes.paletteB;
			else
				a1 = ColorPalettes.paletteC;

		 	graphics.setColor(a1[colorIndex < 0 ? 0 : colorIndex]);

		 	// Cuts the last strip so the strips end exactly at row 320.
		 	if (i1 + d1 > 320)
		 		d1 = 320 - i1;

		 	fillRect(0, i1, 240, d1);
		}
	}

	static void selectSlot(int slot)
	{
		if ((gameMode == 32 || gameMode == 1 || gameMode == 4) && selectedCell == -1)
		{
			// Each mode keeps its slot flags three bytes apart (32 at 8, 1 at 11, 4 at 14), so
			// slot must be 0..2. A slot is taken only when none is selected and its byte is 0, and
			// it is saved before the panel animation starts.
			int i1 = gameMode == 32 ? 8 : gameMode == 1 ? 11 : 14;

			if (saveData[i1 + slot] == 0)
			{
				// mark the slot as taken and save
				saveData[i1 + slot] = 1;

				syncRecordStore(true);

				actionPhase = 2;

				selectedCell = slot;

				actors[1].setAnimation(0, actors[1].mirror);
				exitRequested = false;
			}
		}
	}

	private static boolean drawPanelFrame(boolean visible)
	{
		// While the panel is still opening, the dialog paging counters are reset, so each message
		// starts from its first page.
		if (actors[1].animId == 0)
		{
			if (actors[1].animEnded)
				actors[1].setAnimation(1, actors[1].mirror);

			// reset
			dialogTimer			= 0;
			textNextColor				= 0;
			textColor				= 0;
			pageEnd				= 0;
			pageStart			= 0;
			hasSave				= false;
		}

		// Actor coordinates are 8-bit fixed point, so the panel is centred at (120, 160) plus the
		// map offset.
		actors[1].worldX = (offsetX + 120) << 8;
		actors[1].worldY = (offsetY + 160) << 8;

		actors[1].draw(graphics, true);

		if (visible)
			sprites[11].drawCell(graphics, 2, 1, 313, 0, 0, 0, 0, 0xFFFFFFFF);

		// True once the panel has finished opening; callers draw text only then.
		return (actors[1].animId == 1);
	}

	private static void updateSlotMessage()
	{
		actionPhase = 2;

		drawBox(0, -1, 0, 0, 240, 44);
		drawBox(0, -1, 0, 276, 240, 44);

		if (drawPanelFrame(true))
		{
			highlightText = true;
			// Needs selectedCell >= 0, which selectSlot sets before this screen runs.
			drawString(strings[218 + selectedCell], 76, 281, -1627381504);
			highlightText = false;
		}

		drawSoftkeys(true, -1, 80);

		if (isKeyPressed(1048576) || (isKeyPressed(8208) && hasSave))
		{
			dialogTimer	= 0;
			actionPhase		= 0;
			selectedCell	= -1;

			if (activeTileId < 0)
			{
				exitRequested = true;
				return;
			}
		}
		else
		if (isKeyPressed(8208) && !hasSave)
			pageStart = pageEnd;
	}

	private static void chooseResultCombo()
	{
		if (gameMode == 16)
		{
			if (hoverFrames == 2)
				combo = 29;
			else
				combo = 28;
		}
		else
		if (matchResult == resultLeftWin)
			combo = 29;
		else
		if (matchResult == resultDraw)
			combo = 30;
		else
			combo = 28;
	}

	private static void updateResult()
	{
		if (frameCounter == 0)
		{
			drawMap(offsetX + offsetX2, offsetY + offsetY2);

			paintWorld(false);
		}

		drawBox(0, -1, 0, 276, 240, 44);

		drawBox(16502133, -1, 0, 0, 240, 34);

		drawString(new StringBuffer().append("").append(teamGoals[0]).toString(), 112, 4, 4128);
		drawString(new StringBuffer().append("").append(teamGoals[1]).toString(), 128, 4, 4096);


		sprites[11].drawCell(graphics, 48, 115, 6, 0, 0, 0, 0, 0xFFFFFFFF);


		drawString(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 70, 23, 8208);
		drawString(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 170, 23, 8208);

		drawBox(0, -1, 64, 5, 18, 14);
		drawBox(0, -1, 166, 5, 18, 14);

		sprites[26].drawFrameCell(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 62, 3, 0, 0, 0xFFFFFFFF);
		sprites[26].drawFrameCell(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 164, 3, 0, 0, 0xFFFFFFFF);

		if (resultStarted)
			drawPanelFrame(frameCounter < 60);

		// The first call only sends the start event and returns; frameCounter starts counting on
		// the next call.
		if (!resultStarted)
		{
			matchBall.raiseAction(67108864, 1);
			resultStarted = true;
			return;
		}
		else
			frameCounter++;

		if (frameCounter >= 6 && frameCounter < 61)
		{
			if (frameCounter > 20 || combo != 0 && combo != 25)
				chooseResultCombo();

			if (matchLimitType < 4)
				drawString(strings[154], 120, 286, 16);

			if (frameCounter == 60)
				combo = -1;
		}
		else
		if (frameCounter == 61)
		{
			drawBox(0, -1, 0, 150, 240, 32);
			drawString(strings[141], 120, 160, 17);

			pickBestRecord();

			// Capped at 20.
			if (saveData[64] < 20)
				saveData[64]++;

			syncRecordStore(true);
		}
		else
		if (frameCounter == 62)
		{
			// turn the raw counters into percentages
			cardData[2] = (cardData[1] == 0 ? (short) 0 : (short) (cardData[2] * 100 / cardData[1]));
			cardData[11] = (cardData[10] == 0 ? (short) 0 : (short) (cardData[11] * 100 / cardData[10]));
			// Turns the two counters into shares of their sum, e.g. 30 and 10 give 75 and 25. This
			// runs once, on frame 62, because it overwrites the raw counts.
			cardData[8] = (short) (cardData[8] * 100 / (cardData[8] + cardData[17]));
			cardData[17] = (short) (100 - cardData[8]);

			resultStarted = false;
			dirtyFlag = true;

			screenState = 9;
			pendingScreen = 1;
			loadMenuResources();

			frameCounter = 0;

			if (gameMode == 4)
			{
				if (matchResult == resultLeftWin)
				{
					if (saveData[20] == 7 || saveData[20] == 12)
						adjustStats(30, -1);
					else
					if (saveData[20] == 2)
						saveData[19] = 0x01;

					saveData[20]++;

					adjustStats(10, -1);

					if (pendingAction < 4)
						adjustStats(5, pendingAction);
				}
				else
				{
					// In mode 4 a loss sends progress 0..2 to 13. Progress 3..7 goes to 8 if the
					// saveData[18] threshold is met, otherwise to 13. Progress of 8 or more goes
					// to 13.
					if (saveData[20] < 3)
						saveData[20] = 13;
					else
					if (saveData[20] < 8)
					{
						if (saveData[20] == 7)
							adjustStats(10, -1);
						else
						if (saveData[20] == 6)
							adjustStats(5, -1);

						if (saveData[18] == 1 && saveData[20] >= 7 || saveData[18] == 0 && saveData[20] >= 6)
							saveData[20] = 8;
						else
							saveData[20] = 13;
					}
					else
					{
						if (saveData[20] == 12)
							adjustStats(10, -1);
						else
						if (saveData[20] == 11)
							adjustStats(5, -1);

						saveData[20] = 13;
					}
				}

				rollLevelSlots();
			}
		}
	}

	private static void updateCommentary()
	{
		drawBox(0, -1, 0, 0, 240, 44);
		drawBox(0, -1, 0, 276, 240, 44);

		int d1 = Sprite.randomInRange(0, 100);

		// Draws a flicker line at depth i1 whenever the random value is a multiple of 2 * i1, so
		// small depths appear more often.
		for (int i1 = 2 ; i1 < 7 ; i1++)
			if (d1 % (2 * i1) == 0)
			{
				drawLine(0, 44 + i1 - 1, 240, 44 + i1 - 1);
				drawLine(0, 276 - i1 + 1, 240, 276 - i1 + 1);
			}

		drawText(142);

		drawString(nameIndex < 4 ? characterNames[nameIndex] : strings[nameIndex], 235, 20, 8224);

		if (drawPanelFrame(true))
		{
			highlightText = true;
			drawString(strings[dialogIndex], 76, 281, -1627381504);
			highlightText = false;

			dialogTimer++;

			// After 20 frames the text pages forward on its own unless hasSave is set; the timer
			// then restarts.
			if (dialogTimer == 20 && !hasSave)
			{
				pageStart = pageEnd;
				dialogTimer = 0;
			}
			else
			if (dialogTimer == 21)
				dialogTimer = 0;
		}
		else
		{
			// lastHolder -1 means no hit, and it is tested before units is indexed.
			if (CombatSprite.lastHolder != -1 && units[CombatSprite.lastHolder].kind == 21)
				dialogIndex = 153;
			else
			{
				dialogIndex = 143 + Sprite.randomInRange(0, 5);

				if (leftChoice == 0x05 || leftChoice == 0x30)
				{
					if (CombatSprite.lastHolder >= 4)
						dialogIndex = 152;
					else
					if (CombatSprite.lastHolder == 1)
						dialogIndex = 149;
				}
				else
				if (rightChoice == 0x05 || rightChoice == 0x30)
				{
					if (CombatSprite.lastHolder < 4)
						dialogIndex = 151;
					else
					if (CombatSprite.lastHolder == 5)
						dialogIndex = 150;
				}
			}
		}

		drawSoftkeys(true, -1, 80);

		// cursorPos walks a ring of 130 entries one step per call until it sits just behind
		// queueMark. (queueMark + 129) % 130 is queueMark - 1 wrapped, so queueMark 0 stops at
		// 129. The round-end check waits until then.
		if (replayFrame != (recordFrame + 129) % 130)
		{
			replayFrame = (replayFrame + 130 + 1) % 130;
			return;
		}

		if (!checkRoundEnd())
			matchBall.raiseAction(32, 0);

		replaying = false;
		frameMillis = 80;
	}

	//=================================================================
	//
	//=================================================================

	public static void drawSpriteFrame(int index, int frame, long tick, int x, int y, int flags, int extra)
	{
		if (sprites[index] != null)
			sprites[index].drawCellAt(graphics, frame, (int)(tick % sprites[index].getCellCount(frame)), x, y, 0, 0, 0, flags, extra);
	}

	private static void drawCreditsScroll()
	{
		setClip(graphics, 0, 60, 240, 220);

		int i1	= 0xA000;

		// Scrolls 640 / 256 = 2.5 pixels per call. The start value 0x14000 is 320 << 8, the bottom
		// edge of the screen.
		scrollY -= 640;

		int h2	= scrollY;

		for (int i3 = 0, h3 = 0 ; i3 < 9 ; i3++)
		{
			if (i3 == 0)
				h3 = 3;
			else
			if (i3 == 8)
				;
			else
			{
				canContinue = false;
				h3 = drawString(strings[549 + i3], 120, h2 >> 8, -268435184);
				canContinue = true;
			}

			// Positions are 8-bit fixed point. A block of 3 lines takes (3 + 1) * 14 = 56 pixels,
			// stored as 56 << 8.
			h3 = (h3 + 1) * fontSizes[0] << 8;

			// A block is drawn only while it overlaps the screen: its top is above y 320 and its
			// bottom is below y 0.
			if (i3 == 0 && h2 < 0x14000 && h2 + h3 > 0)
			{
				drawString(strings[549], 120, h2 >> 8, -268435184);
				drawString(new StringBuffer().append(strings[548]).append(" ").append(GloftSTFO.appVersion).toString(), 120, (h2 >> 8) + (fontSizes[0] << 1), -268435183);
			}
			else
			if  (i3 != 8 && h2 < 0x14000 && h2 + h3 > 0)
				drawString(strings[549 + i3], 120, h2 >> 8, -268435184);
			else
			if (i3 == 8 && h2 < 0x14000)
			{
				// the last line stops in place and stays for a while
				if ((h2 += i1) < i1)
				{
					h2 = i1;
					creditsLine++;
				}

				if (creditsLine < 50)
					drawString(strings[557], 120, h2 >> 8, -268435184);
				else
					loadPhase++;
			}

			h2 += h3;
		}

		setClip(graphics, 0, 0, 240, 320);
	}

	private static void updateCredits()
	{
		drawScreenBackground(false);

		if (loadPhase == 0)
		{
			scrollY = 0x14000;
			creditsLine = 0;
			loadPhase = 1;
		}

		if (loadPhase == 1)
			drawCreditsScroll();

		if (loadPhase == 2)
			drawString(strings[557], 120, 160, 16);


		if (isKeyPressed(1048576))
			switchScreen(24, 0);


		drawSoftkeys(true, -1, 75);
	}

	private static void updateHelp()
	{
		drawScreenBackground(false);

		drawMessageBox(new StringBuffer().append(strings[559]).append(" - ").append(strings[564 + loadPhase]).toString());

		drawString(strings[560 + loadPhase], 10, 85, -603971328);


		drawSoftkeys(true, -1, 75);

		drawString(new StringBuffer().append(loadPhase + 1).append("/4").toString(), 120, 240, 17);

		sprites[13].drawCell(graphics, 1, 108, 239, 0, 0, 0, 0, 0xFFFFFFFF);
		sprites[13].drawCell(graphics, 2, 136, 239, 0, 0, 0, 0, 0xFFFFFFFF);


		// Four help pages; adding 4 keeps the backward step non-negative.
		if (isKeyPressed(16392))
			loadPhase = (loadPhase + 1) % 4;
		else
		if (isKeyPressed(4100))
			loadPhase = (loadPhase - 1 + 4) % 4;
		else
		if (isKeyPressed(1048576))
			switchScreen(24, 0);
	}


	private static void loadRecordTable()
	{
		try
		{
			DataInputStream stream = openResource(strings[43]);
			int count = stream.readUnsignedShort();

			// 7 bytes per record
			recordData = new byte[count * 7];
			// Each record is 7 bytes after an unsigned 16-bit count. Any failure leaves recordData
			// as it was.
			stream.readFully(recordData);
			closeStream(stream);
		}
		catch (Exception e1)
		{
		}
	}

	private static void updateMenu()
	{
		if (currentMenuId == 24)
			requestScreen(0);
		drawMenu();
		handleInput();
	}

	private static void switchScreen(int screen, int menu)
	{
    	currentMenuId = screen;
    	menuCursor = menu;
		pendingScreen = 1;

		if (screen == 24)
		{
			hasBackdrop = false;
			dataBlocks = null;
			menuCursor = defaultSubScreen;
			bannerTextId = 328;
			screenState = 3;
		}
		else
		if (screen == 40)
		{
			hasBackdrop = true;
			bannerTextId = -1;
			resetPending();
			screenState = 3;
			pendingScreen = 0;
			setRecordByte(42, 6, saveData[1]);
			setRecordByte(43, 6, saveData[2]);
		}
		else
		if (screen == 46)
		{
			if (saveData[17] != 0)
				screenState = 15;
			else
				switchScreen(51, 1);

			resetPending();
			requestScreen(1);
			bannerTextId = 83;
		}
		else
		if (screen == 49)
		{
			screenState = 18;
			bannerTextId = 83;
		}
		else
		if (screen == 51)
		{
			screenState = 16;
			bannerTextId = 83;

			initSaveData();
			syncRecordStore(true);
			copyStats(-1);
		}
		else
		if (screen == 52)
		{
			screenState = 11;
			bannerTextId = -1;

			cursorPos2 = playerName.length();

			if (cursorPos2 > 5)
				cursorPos2 = 5;
		}
		else
		if (screen == 53)
		{
			screenState = 12;
			bannerTextId = -1;

			pendingScreen = 2;
		}
		else
		if (screen == 61)
		{
			screenState = 11;
			bannerTextId = -1;

			int i1;

			// offset of the character's name in the save data
			if (characterIndex == 0)
				i1 = 28;
			else
			if (characterIndex == 1)
				i1 = 37;
			else
			if (characterIndex == 2)
				i1 = 46;
			else
				i1 = 55;

			// reset
			nameBuffer = new char[8];

			// Copies up to 8 name bytes, stopping at the first 0 byte.
			for (int i2 = 0 ; i2 < 8 && saveData[i1 + i2] != 0 ; i2++)
				nameBuffer[i2] = (char) saveData[i1 + i2];

			cursorPos2 = characterNames[characterIndex].length();

			if (cursorPos2 > 7)
				cursorPos2 = 7;
		}
		else
		if (screen == 62)
		{
			screenState = 19;
			bannerTextId = -1;

			if (sprites[6] != null)
				applyCharacterLook();
		}
		else
		if (screen == 67)
		{
			screenState = 13;
			bannerTextId = -1;
		}
		else
		if (screen == 76)
		{
			requestScreen(1);
			screenState = 6;
			bannerTextId = 83;
			dataBlocks = null;
			loadStep = 0;
			pendingScreen = 2;
		}
		else
		if (screen == 79)
		{
			screenState = 21;
			bannerTextId = 83;
			dataBlocks = null;
			confirmed = false;
			bonusUnlocked = true;
		}
		else
		if (screen == 81)
		{
			screenState = 23;
			bannerTextId = 208;
			dataBlocks = null;
		}
		else
		if (screen == 84)
		{
			screenState = 24;
			bannerTextId = 208;

			characterIndex = 1;

			if (sprites[6] != null)
				applyCharacterLook();
		}
		else
		if (screen == 91)
		{
			screenState = 4;
			resetPending();
			loadPhase = 0;
		}
		else
		if (screen == 85)
		{
			screenState = 27;
			resetPending();
			bannerTextId = 138;
			minLevel = 0;
			savedTick = blinkTick;
		}
		else
		if (screen == 94)
		{
			screenState = 28;
			bannerTextId = 123;
		}

		// Clears key state so the new screen starts with no keys pressed; dirtyFlag then forces a
		// full redraw.
		resetKeys();

		dirtyFlag = true;
	}


	private static void setRecordByte(int i1, int i2, int i3)
	{
		recordData[i1 * 7 + i2] = (byte) i3;
	}

	private static int readRecordByteUnsigned(int i1, int i2)
	{
		// Byte 5 of a level's record is read unsigned (0..255) and used as the number of menu
		// items.
		return recordData[i1 * 7 + i2] & 0xFF;
	}

	private static int readRecordByte(int i1, int i2)
	{
		return recordData[i1 * 7 + i2];
	}

	private static void drawMenu()
	{
		if (!hasBackdrop)
		{
			drawScreenBackground(hasBackdrop);
			drawMenuItems(1);
		}
		else
		{
			drawScreenBackground(hasBackdrop);
			drawMenuItems(1);
		}
	}

	private static void drawMessageBox(String text)
	{
		drawString(text, 5, 17, 0);

		drawBox(0xff0000, -1, 0, 31, 15 + cellWidth, 4);
		drawSpriteFrame(13, 0, blinkTick, 5 + cellWidth, 6, 0, -1);
	}



	private static void drawScreenBackground(boolean statusOnly)
	{
		if (dirtyFlag)
		{
			setClip(graphics, 0, 0, 240, 320);

			if (!statusOnly)
			{
				drawBox(0, -1, 0, 0, 240, 320);

				setClip(graphics, 0, 0, 240, 320);

				sprites[13].drawCell(graphics, 0, 120, 0, 0, 0, 0, 0, 0xFFFFFFFF);

				if (bannerTextId >= 0)
					drawMessageBox(strings[bannerTextId]);
			}
			else
			{
				// clear the area above the map
				if (clearBackground)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, offsetY);
				}

				drawMap(offsetX + offsetX2, offsetY + offsetY2);
				paintWorld(false);
			}
		}
	}


	private static void ensureBackBuffer(int height)
	{
		if (answerIndexes == null)
		{
			// Allocated and filled with a single ARGB value only on the first call; later calls
			// reuse that size whatever height they pass.
			answerIndexes = new int[240 * height];

			for (int i2 = 0 ; i2 < answerIndexes.length ; i2++)
				answerIndexes[i2] = -1060555520;
		}
	}

	private static void drawMenuItems(int style)
	{
		setClip(graphics, 0, 0, 240, 320);

		int h1 = readRecordByteUnsigned(currentMenuId, 5);

		int i2 = 0;
		int i3 = h1;

		int i4 = 0;			// start offsetX
		int i5 = 0;			// start offsetY
		int i6 = 0;			// step between items

		if (currentMenuId == 46)
		{
			if (saveData[17] == 0)
				i2 = 1;
		}
		else
		if (hasBackdrop)
		{
			i4 = 25;
			i6 = 20;
			// Centres the items vertically, each 17 pixels tall with 3-pixel gaps. With 5 items,
			// (320 - 85 - 12) / 2 = 111.
			i5 = (320 - h1 * 17 - (h1 - 1) * 3) / 2;

			ensureBackBuffer(145);

			if (dirtyFlag)
				graphics.drawRGB(answerIndexes, 0, 240, 0, i5 - 10, 240, h1 * 20 + 25, true);
		}

		drawSoftkeys(false, -1, -1);

		for (int i7 = i2 ; i7 < i3 ; i7++)
		{
			drawMenuItem(i7, i4, i5, style);

			if (hasBackdrop)
				i5 += i6;
		}

	}


    public static boolean isHidden = false;
    public static int arenaExtra;
    public static boolean trainingSetA = true;
    static int stageIndex;
    static int stageStep;
    static boolean assetsLoaded = false;
    static boolean menuLoaded = false;
    static Image bufferImage = null;
    static boolean redrawAll;
    static int creditsPage = 0;
    static int creditsTarget = 0;
    static int creditsOffset = 0;
    static int creditsTimer = 0;
    public static int pendingEvent;
    public static int trainingScore = 0;
    public static int trainingLevel = 0;
    public static int trainingMinLevel = 0;
    public static int trainingFails = 0;
    public static int[] menuCache;
    static int savedCursor = 0;
    static int menuAction;
    /**
     * Thirteen slots: players 0 to 7, actors 8 to 11 and the prop at 12, in the order
     * sortDrawOrder reads them.
     */
    public static int[] drawDepth = new int[13];
    public static boolean leftBarFlash = false;
    public static boolean rightBarFlash = false;
    static int blinkCounter;
    public static boolean sequenceActive = false;
    public static int sequenceType;
    public static boolean sequenceOk = false;
    public static int sequenceCount = 0;
    public static int trainingResult;
    public static boolean trainingAdvance = false;
    public static long sequenceStartTime = 0L;
    public static boolean sequenceComplete = false;
    public static int winStreak = 0;
    /**
     * Each row's first value is its index plus 11, so a slot number minus 11 finds its key mask.
     * Rows 0 to 3 and 4 to 7 share masks, and slot 20 marks held notes.
     */
    public static final int[][] sequenceKeys = {{11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025}, {16, 4100},
            {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}};
    public static int sequenceGrade = -1;
    public static boolean holdReleased = false;
    public static int barOffset = 0;
    public static int hitEffect = -1;
    public static boolean holdingNote = false;
    public static boolean timerExpired;
    /**
     * Entries 0 to 3 go to matchDuration and entries 4 to 7 to goalLimit.
     */
    static boolean challengeDone = false;
    public static int cinematicMode = -1;
    public static int pendingTrack = -1;
    static int[] textLayout;
    static boolean showHints = true;
    public static int stageScore;

    /**
     * Draws one entry and returns the y used for it. Text ids are offset by 81 into texts.
     * menuLayout holds two ints per text: x in the high 16 bits and y in the low 16 bits, then the
     * anchor. Text id 5 uses texts[86], position menuLayout[172] and anchor menuLayout[173]. In
     * the pause menu the caller's x and y are kept.
     */
    private static int drawMenuItem(int item, int x, int y, int flags) {
        int entry;
        int textId = readRecordByteUnsigned(entry = currentMenuId + 1 + item, 0);
        int entryType = readRecordByteUnsigned(entry, 4);
        int textIndex = textId + 28 + 53;
        int anchor = textLayout[(textIndex << 1) + 1];
        if (!hasBackdrop) {
            x = textLayout[textIndex << 1] >> 16;
            y = textLayout[textIndex << 1] & 0xffff;
            // With the extra option off, ids 33 to 37 (after +28) take the previous row's y to
            // close the gap left by hidden entry 32.
            if (textId + 28 <= 37 && textId + 28 >= 33 && !showHints) {
                y = textLayout[textIndex - 1 << 1] & 0xffff;
            }
        }
        // Entry with a selectable value shown beside its label
        if (entryType == 3) {
            // The value text is found at the list start in field 5, plus 1, plus the current index
            // in field 6. Its field 0 is an offset from text 53.
            int choice = readRecordByteUnsigned(readRecordByteUnsigned(entry, 5) + 1 + readRecordByteUnsigned(entry, 6), 0);
            // In menu 35 item 2 is not drawn, and later items move up into the previous row.
            if (currentMenuId == 35) {
                if (item == 2) {
                    return y;
                }
                if (item > 2) {
                    y = textLayout[textIndex - 1 << 1] & 0xffff;
                }
            }
            int valueX;
            if (!hasBackdrop) {
                drawString(strings[textIndex], x, y, anchor);
                y += 18;
                valueX = 60;
            } else {
                if (menuCursor == item) {
                    anchor |= 1;
                    drawSpriteFrame(23, 0, blinkTick, x - 15, y, 0, -1);
                }
                drawString(strings[textIndex], x, y, anchor);
                valueX = x + (cellWidth + 5);
            }
            if (menuCursor == item) {
                drawString(strings[53 + choice], valueX, y, anchor | 1);
                if (!hasBackdrop) {
                    drawSpriteFrame(23, 0, blinkTick, valueX - 15, y, 0, -1);
                }
            } else {
                drawString(strings[53 + choice], valueX, y, anchor);
            }
        } else if (menuCursor == item) {
            if ((flags & 1) != 0) {
                anchor |= 0x200;
            }
            if ((anchor & 0xf) == 2) {
                anchor--;
            }
            drawString(strings[textIndex], x, y, anchor | 1);
            if (saveData[6] == 1 && textId + 28 == 32 && showHints) {
                drawSpriteFrame(13, 1, blinkTick, x + cellWidth + 5, y, 0, -1);
            }
            int cursorX = x - 15;
            if ((anchor & 0x10) != 0) {
                // With anchor bit 0x10 the cursor sits half the text width further left; width 60
                // at x 120 puts it at 120 - 30 - 15 = 75.
                cursorX = x - (cellWidth >> 1) - 15;
            }
            drawSpriteFrame(23, 0, blinkTick, cursorX, y, 0, -1);
        } else if (textId + 28 == 32) {
            if (showHints) {
                drawString(strings[textIndex], x, y, anchor);
                if (saveData[6] == 1) {
                    drawSpriteFrame(13, 1, blinkTick, x + cellWidth + 5, y, 0, -1);
                }
            }
        } else {
            drawString(strings[textIndex], x, y, anchor);
            // Flag bit 2 adds text 139 beside items whose index is above saveData[4].
            if ((flags & 2) != 0 && item > saveData[4]) {
                drawString(strings[139], x + cellWidth + 2, y + 3, 8192);
            }
        }
        return y;
    }

    private static void loadMenuResources() {
        releaseResources();
        freeSprite(12);
        resetKeys();
        sprites[13] = new TileMap(readChunk(openResource(strings[19]), 0), 0);
        sprites[13].cacheTiles(0, 0, -1, -1, true);
        sprites[26] = new TileMap(readChunk(openResource(strings[31]), 0), 0);
        sprites[26].cacheTiles(0, 0, -1, -1, true);
        sprites[12] = new TileMap(readChunk(openResource(strings[18]), 0), 0);
        sprites[12].loadFrames(strings[18], 3);
        requestScreen(0);
        requestRepaint();
    }

    private static void setupChallengeMatch() {
        selectedDifficulty = 0;
        switchScreen(91, 0);
        leftChoice = 0;
        rightChoice = 40;
        cursorX = 0;
        cursorY2 = 2;
        gameMode = 2;
        cancelCode = 0;
    }

    private static void setupQuickMatch(boolean seriesMode) {
        selectedDifficulty = saveData[0];
        switchScreen(91, 0);
        if (seriesMode) {
            leftChoice = Sprite.randomInRange(1, 11);
            // Rerolls until the teams differ; this ends only if the range holds more than one
            // team.
            do {
                rightChoice = Sprite.randomInRange(1, 11);
            } while (rightChoice == leftChoice);
            cursorX = 0;
            cursorY2 = 0;
            saveData[5] = 2;
            syncRecordStore(true);
        } else {
            leftChoice = Sprite.randomInRange(1, 51);
            // This first roll only chooses the branch; leftTeam is then redrawn from that branch's
            // own range.
            if (leftChoice <= 40) {
                leftChoice = Sprite.randomInRange(15, 26);
                do {
                    rightChoice = Sprite.randomInRange(1, 41);
                } while (rightChoice == leftChoice);
            } else {
                leftChoice = Sprite.randomInRange(44, 48);
                do {
                    rightChoice = Sprite.randomInRange(41, 51);
                } while (rightChoice == leftChoice);
            }
            cursorX = Sprite.randomInRange(0, 2);
            cursorY2 = Sprite.randomInRange(0, 3);
            cursorX = Sprite.randomInRange(6, 10);
            // arenaVariant must be read before arenaIndex is overwritten, since both come from the
            // same matchups row.
            cursorY2 = Bounds.levelFrames[cursorX][1];
            cursorX = Bounds.levelFrames[cursorX][0];
        }
        gameMode = 32;
        // Only entries 0, 1, 4 and 5 of matchLengths can be picked; 2 and 3 are rerolled. Only the
        // matching field is set, so the other of matchDuration and goalLimit keeps its previous
        // value.
        do {
            matchLimitType = Sprite.randomInRange(0, 6);
        } while (matchLimitType == 2 || matchLimitType == 3);
        // The first four entries are durations, the rest are goal limits
        if (matchLimitType <= 3) {
            delay = delayTable[matchLimitType];
        } else {
            goalTarget = delayTable[matchLimitType];
        }
        cancelCode = -1;
        bonusUnlocked = false;
    }

    private static void handleInput() {
        int itemCount = readRecordByteUnsigned(currentMenuId, 5);
        int entry;
        // entry and entryType are read before the cursor moves, so a confirm in the same frame
        // acts on the entry highlighted when the frame began.
        int entryType = readRecordByteUnsigned(entry = currentMenuId + menuCursor + 1, 4);
        if (isKeyPressed(65538)) {
            // Adding itemCount keeps the sum non-negative, so the cursor wraps at both ends.
            // itemCount must be positive.
            menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            // Hidden entries are passed by one extra step: text 41 in the pause menu, 32 when the
            // extra option is off, and 40 always. Moving down in the pause menu takes two extra
            // steps past 40.
            if (hasBackdrop && readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 41) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            } else if (!showHints && readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 32) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            } else if (readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 40) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
                if (hasBackdrop) {
                    menuCursor = (menuCursor + 1 + itemCount) % itemCount;
                }
            }
            requestRepaint();
        }
        if (isKeyPressed(1025)) {
            menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            if (hasBackdrop && readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 41) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            } else if (!showHints && readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 32) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            }
            if (readRecordByteUnsigned(currentMenuId + menuCursor + 1, 0) + 28 == 40) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            }
            requestRepaint();
        }
        if (isKeyPressed(2105360)) {
            menuAction = 2105360;
            if (currentMenuId == 24) {
                savedCursor = menuCursor;
            }
            requestRepaint();
        }
        if (isKeyPressed(1048576)) {
            menuAction = 1048576;
            if (currentMenuId == 24) {
                savedCursor = menuCursor;
            }
            requestRepaint();
        }
        if (menuAction == 2105360) {
            menuAction = 0;
            switch (entryType) {
                case 1:
                    {
                        // Records this menu and cursor in the submenu's fields 3 and 4; the back
                        // key later reads field 3 to return here.
                        bannerTextId = 86;
                        int target = readRecordByteUnsigned(entry, 5);
                        int offset = 0;
                        setRecordByte(target, 3, currentMenuId);
                        setRecordByte(target, 4, menuCursor);
                        switchScreen(target, 0);
                        applyMenuOption(false);
                        break;
                    }
                case 2:
                    {
                        int action;
                        switch (action = readRecordByteUnsigned(entry, 5)) {
                            case 0:
                                screenState = 8;
                                dirtyFlag = true;
                                CURRENT_PAGE = 0;
                                loadPhase = 0;
                                break;
                            case 1:
                                if (saveData[5] == 0) {
                                    resetPending();
                                    switchScreen(79, 0);
                                    bannerTextId = 81;
                                    confirmed = true;
                                    bonusUnlocked = false;
                                    break;
                                }
                                setupQuickMatch(saveData[5] == 1);
                                break;
                            case 2:
                                resetPending();
                                screenState = 8;
                                CURRENT_PAGE = 1;
                                dirtyFlag = true;
                                loadPhase = 0;
                                bannerTextId = 90;
                                break;
                            case 5:
                                switchScreen(46, 0);
                                break;
                            case 6:
                                switchScreen(85, 0);
                                break;
                            case 7:
                                resetPending();
                                screenState = 17;
                                stageIndex = 0;
                                loadPhase = 0;
                                gameMode = 1;
                                stageScore = 0;
                                cursorX = 0;
                                cursorY2 = 0;
                                arenaExtra = 0;
                                leftChoice = Sprite.randomInRange(0, 40);
                                rightChoice = Sprite.randomInRange(0, 40);
                                cancelCode = -1;
                                bonusUnlocked = false;
                                stageStep = 0;
                                break;
                            case 8:
                                resetPending();
                                screenState = 26;
                                bannerTextId = -1;
                                loadPhase = 0;
                                break;
                            case 9:
                                setupChallengeMatch();
                                bonusUnlocked = false;
                                confirmed = false;
                                break;
                            case 10:
                                {
                                    setClip(graphics, 0, 0, 240, 320);
                                    int[] colors = barColors;
                                    int rowY = 0;
                                    int column = 0;
                                    // Stripes darken towards the middle and lighten again
                                    for (int row = 0; row < 18; row++) {
                                        // Rows 8 and 9 share the last color, so 9 values cover 18
                                        // stripes.
                                        graphics.setColor(colors[row < 9 ? row : 17 - row]);
                                        if (row < 17) {
                                            fillRect(0, rowY, 240, 17);
                                        } else {
                                            // The 18th stripe fills what is left below 17 × 17 =
                                            // 289, that is 31 pixels, so the full 320-pixel height
                                            // is covered.
                                            fillRect(0, rowY, 240, 320 - rowY);
                                        }
                                        rowY += 17;
                                    }
                                    drawText(141);
                                    // Clearing and saving saveData[6] removes the marker drawn
                                    // beside menu text 32 once the credits have been shown.
                                    saveData[6] = 0;
                                    initCredits();
                                    screenState = 31;
                                    creditsPage = 1;
                                    creditsTarget = -1;
                                    loadCreditsPage(creditsPage);
                                    syncRecordStore(true);
                                    resetPending();
                                    break;
                                }
                            case 11:
                                resetPending();
                                screenState = 25;
                                bannerTextId = 558;
                                loadPhase = 0;
                                break;
                            default:
                                break;
                        }
                        applyMenuOption(true);
                        break;
                    }
                case 3:
                    {
                        // The value wraps to 0 after the last option. The list's field 5 holds its
                        // option count, and field 6 is what drawMenuItem reads to pick the value
                        // text.
                        int currentValue = readRecordByteUnsigned(entry, 6);
                        int optionList;
                        int optionCount = readRecordByteUnsigned(optionList = readRecordByteUnsigned(entry, 5), 5);
                        setRecordByte(entry, 6, (currentValue + 1 + optionCount) % optionCount);
                        applyMenuOption(true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (menuAction == 1048576) {
            menuAction = 0;
            applyMenuOption(false);
            int parent = readRecordByte(currentMenuId, 3);
            int offset = 0;
            if (parent > 0) {
                switchScreen(parent, 0);
            }
        }
    }

    private static void applyMenuOption(boolean confirm) {
        int entry = currentMenuId + 1 + menuCursor;
        if (confirm) {
            switch (entry) {
                // Entries 36 and 42, like 37 and 43, edit the same setting in two menus, so both
                // copies are written after saving to stay in step.
                case 36:
                case 42:
                    saveData[1] = (byte) readRecordByteUnsigned(entry, 6);
                    syncRecordStore(true);
                    setRecordByte(36, 6, saveData[1]);
                    setRecordByte(42, 6, saveData[1]);
                    if (saveData[1] == 1) {
                        requestScreen(3);
                        break;
                    }
                    if (saveData[1] == 0) {
                        resetPending();
                    }
                    break;
                case 37:
                case 43:
                    saveData[2] = (byte) readRecordByteUnsigned(entry, 6);
                    if (saveData[2] == 1) {
                        vibrateIfEnabled();
                    }
                    syncRecordStore(true);
                    setRecordByte(37, 6, saveData[2]);
                    setRecordByte(43, 6, saveData[2]);
                    break;
                case 39:
                    // saveData[0] is the difficulty that quick matches read.
                    saveData[0] = (byte) readRecordByteUnsigned(39, 6);
                    syncRecordStore(true);
                    break;
                case 41:
                    // Resuming returns to state 10 in play mode 16 and to state 5 otherwise; a
                    // track held back while paused starts then.
                    if (gameMode == 16) {
                        screenState = 10;
                    } else {
                        screenState = 5;
                    }
                    menuCache = null;
                    hasBackdrop = false;
                    requestRepaint();
                    if (pendingTrack >= 0) {
                        requestScreen(pendingTrack);
                        pendingTrack = -1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (currentMenuId == 40) {
            if (gameMode == 16) {
                screenState = 10;
            } else {
                screenState = 5;
            }
            hasBackdrop = false;
            menuCache = null;
            if (pendingTrack >= 0) {
                requestScreen(pendingTrack);
                pendingTrack = -1;
                return;
            }
        } else if (currentMenuId == 35) {
            // Leaving menu 35 reloads the shown values of entries 39, 36 and 37 from saveData.
            resetPending();
            setRecordByte(39, 6, saveData[0]);
            setRecordByte(36, 6, saveData[1]);
            setRecordByte(37, 6, saveData[2]);
        }
    }

    /**
     * Sorts the 13 draw slots by posY ascending, so smaller posY is painted first. Equal depths
     * are also swapped, so ties do not keep their slot order.
     */
    private static void sortDrawOrder() {
        for (int n = 0; n < drawOrder.length; n++) {
            drawOrder[n] = n;
            drawDepth[n] = n < 8 ? units[n].worldY : n < 12 ? enemies[n - 8].worldY : matchBall.worldY;
        }
        for (int n = 0; n < drawOrder.length - 1; n++) {
            int depth = drawDepth[drawOrder[n]];
            for (int other = n + 1; other < drawOrder.length; other++) {
                if (depth >= drawDepth[drawOrder[other]]) {
                    // Swap by addition and subtraction; no overflow is possible because the values
                    // are slot indices below 13.
                    drawOrder[n] = drawOrder[n] + drawOrder[other];
                    drawOrder[other] = drawOrder[n] - drawOrder[other];
                    drawOrder[n] = drawOrder[n] - drawOrder[other];
                    // The running minimum is refreshed after each swap so later comparisons use
                    // the new occupant's depth.
                    depth = drawDepth[drawOrder[n]];
                }
            }
        }
    }

    /**
     * While the pause menu is open or in state 8, sequences and cinematic bars are skipped, only
     * the scoreboard is drawn, and blinkCounter does not advance.
     */
    private static void drawHud() {
        int active = 1;
        if (!hasBackdrop && screenState != 8) {
            if (cinematicMode >= 0) {
                drawBox(0, -1, 0, 0, 240, 20);
                drawBox(0, -1, 0, 300, 240, 20);
            }
        } else {
            active = 0;
        }
        if (active != 0 && updateSequence()) {
            drawSkyBanner();
            return;
        }
        if (barTimer > 0 && active != 0) {
            drawTopBars();
            return;
        }
        if (cinematicMode >= 0 && active != 0) {
            hitFrame = -1;
            drawSkyBanner();
            return;
        }
        if (cinematicMode < 0 || active == 0) {
            sprites[11].drawCell(graphics, 1, 120, 163, 0, 0, 0, 0, -1);
            // Team 0 is shown with playerTeamName and the emblem index in saveData[74]; other
            // teams use their number minus 1.
            drawString(leftChoice == 0 ? playerName : strings[teamNameIds[leftChoice - 1]], 25, 9, 8192);
            drawString(rightChoice == 0 ? playerName : strings[teamNameIds[rightChoice - 1]], 215, 9, 8224);
            sprites[26].drawFrameCell(graphics, leftChoice == 0 ? (int) saveData[74] : leftChoice - 1, 3, 4, 0, 0, -1);
            sprites[26].drawFrameCell(graphics, rightChoice == 0 ? (int) saveData[74] : rightChoice - 1, 219, 4, 0, 0, -1);
            String secondsText;
            // Only the first four match lengths are timed; goal-limited matches show "--" in both
            // fields. Single digits get texts[163] as a prefix.
            if (matchLimitType <= 3) {
                int minutes;
                String minutesText;
                if ((minutes = timePart(0)) >= 10) {
                    minutesText = new StringBuffer().append("").append(minutes).toString();
                } else {
                    minutesText = new StringBuffer().append(strings[163]).append(minutes).toString();
                }
                drawString(minutesText, 117, 20, 8225);
                int seconds;
                secondsText = (seconds = timePart(1)) < 10 ? new StringBuffer().append(strings[163]).append(seconds).toString()
                        : new StringBuffer().append("").append(seconds).toString();
            } else {
                secondsText = "--";
                drawString("--", 117, 20, 8225);
            }
            drawString(secondsText, 123, 20, 8193);
            if (active != 0) {
                blinkCounter++;
            }
            drawPowerBar(0, 25, true);
            drawPowerBar(1, 146, true);
            drawString(new StringBuffer().append("").append(teamGoals[0]).toString(), 112, 4, 4128);
            drawString(new StringBuffer().append("").append(teamGoals[1]).toString(), 128, 4, 4096);
        }
    }

    /**
     * Both flash flags are checked on every call whatever side is passed, always at x 24 and 145.
     * With clearFlash the first call clears both, so the second call does not draw them again.
     */
    private static void drawPowerBar(int side, int x, boolean clearFlash) {
        if (leftBarFlash) {
            if (clearFlash) {
                leftBarFlash = false;
            }
            drawBox(-1, 16777215, 24, 21, 71, 6);
        }
        if (rightBarFlash) {
            if (clearFlash) {
                rightBarFlash = false;
            }
            drawBox(-1, 16777215, 145, 21, 71, 6);
        }
        // At 100 or more the full-power animation replaces the bar and nothing else is drawn.
        if (specialMeter[side] >= 100) {
            drawSpriteFrame(11, 10 - side, blinkCounter, 120, 160, 0, -1);
            return;
        }
        if (specialMeter[side] >= 50) {
            // Width is value / 2 * 70 / 50 in integer steps; 75 gives 37 * 70 / 50 = 51 pixels and
            // 99 gives 68. From 50 up, the first 35 pixels alternate color on each blinkCounter
            // step.
            drawBox(16772608, -1, x, 21, specialMeter[side] / 2 * 70 / 50, 6);
            if (blinkCounter % 2 == 0) {
                drawBox(16744233, -1, x, 21, 35, 6);
                return;
            }
            drawBox(16711680, -1, x, 21, 35, 6);
            return;
        }
        // Negative values draw an empty bar.
        drawBox(16744233, -1, x, 21, specialMeter[side] < 0 ? 0 : specialMeter[side] / 2 * 70 / 50, 6);
    }

    /**
     * Types 0 and 1 draw from the basic patterns, type 2 from the bonus patterns, and every other
     * type from the training tables. Each call resets hit state and bar animation, so a running
     * sequence is replaced, not resumed.
     */
    public static void startSequence(int type) {
        sequenceActive = true;
        sequenceType = type;
        int[][] patterns;
        if (type != 0 && type != 1) {
            if (type == 2) {
                patterns = Bounds.bonusPatterns[selectedDifficulty];
                sequenceSpeed = Bounds.patternSpeeds[selectedDifficulty];
                sequenceStartTime = blinkTick;
            } else if (trainingFails > 0) {
                // After a failure the level drops by 2, clamped to trainingMinLevel. That pattern
                // is used and the level then rises by one; level 5 plays level 3 and ends at 4.
                trainingFails = 0;
                trainingLevel -= 2;
                if (trainingLevel < trainingMinLevel) {
                    trainingLevel = trainingMinLevel;
                }
                patterns = trainingSetA ? Bounds.trainingPatterns[trainingLevel] : Bounds.altTrainingPatterns[trainingLevel];
                trainingLevel++;
            } else {
                patterns = trainingSetA ? Bounds.trainingPatterns[trainingLevel] : Bounds.altTrainingPatterns[trainingLevel];
                // The first call after trainingAdvance is false plays the current level without
                // advancing. Later calls step up until the last table entry.
                if (trainingAdvance && trainingLevel < (trainingSetA ? Bounds.trainingPatterns.length - 1 : Bounds.altTrainingPatterns.length - 1)) {
                    trainingLevel++;
                }
                trainingAdvance = true;
            }
        } else {
            int level = selectedDifficulty;
            // On the two lower difficulties a win streak above 3 uses the next level's patterns
            // and speed, so the level never goes past 2 here.
            if (selectedDifficulty < 2 && winStreak > 3) {
                level++;
            }
            patterns = Bounds.basicPatterns[level];
            sequenceSpeed = Bounds.patternSpeeds[level];
            sequenceStartTime = blinkTick;
        }
        int pick = Sprite.randomInRange(0, patterns.length);
        sequence = new int[patterns[pick].length][3];
        if (gameMode == 16) {
            // Training speed is recomputed only for the first nine sequences and then stays fixed;
            // count 8 at level 3 gives 6 + 2 + 1 = 9.
            if (sequenceCount <= 8) {
                sequenceSpeed = 6 + sequenceCount / 4 + trainingLevel / 2;
            }
            sequenceCount++;
            holdReleased = false;
        }
        // Each entry holds the key slot, the scroll position and whether it is a held note
        for (int n = 0; n < patterns[pick].length; n++) {
            // Notes store the slot number, which is the row index plus 11; updateSequence
            // subtracts 11 to find the key mask again.
            sequence[n][0] = sequenceKeys[patterns[pick][n]][0];
            if (n == 0) {
                if (type != 0 && type != 1) {
                    if (type == 2) {
                        sequence[n][1] = 185;
                    } else {
                        sequence[n][1] = 185;
                    }
                } else {
                    sequence[n][1] = 185;
                }
            }
            // Only type 3 marks held notes (slot 20); other types keep the zeroes of the new
            // array.
            if (type == 3) {
                if (sequence[n][0] == 20) {
                    sequence[n][2] = 1;
                } else {
                    sequence[n][2] = 0;
                }
            }
            if (n > 0) {
                if (sequence[n - 1][2] == 1) {
                    // After a held note the gap grows with speed to leave room for the hold; at
                    // speed 4 it is 38 + 24 + 9 = 71.
                    sequence[n][1] = sequence[n - 1][1] + 38 + sequenceSpeed * 6 + 9;
                } else {
                    sequence[n][1] = sequence[n - 1][1] + Sprite.randomInRange(38, 50);
                }
                // In type 3, about one time in five the second note is pushed 76 further back.
                if (n == 1 && Sprite.randomInRange(0, 100) < 20 && type == 3) {
                    sequence[n][1] += 76;
                }
            }
        }
        sequenceIndex = 0;
        timerExpired = false;
        requestRepaint();
        Bounds.challengeActive = true;
        sequenceOk = true;
        hitFrame = -1;
        sequenceGrade = 0;
        barTimer = 8;
        barColor = 65280;
        hitEffect = -1;
        holdingNote = false;
        barOffset = 0;
        barWidth = 160;
        vibrateIfEnabled();
        sequenceComplete = false;
    }

    /**
     * Returns true while the note bar should be drawn. In state 3, or when the only key pressed is
     * 2097152, nothing advances and the result just mirrors sequenceActive.
     */
    private static boolean updateSequence() {
        int result = 0;
        if (screenState != 3 && keysPressed != 2097152) {
            if (sequenceActive) {
                boolean ok = true;
                // Presses are discarded until the first note has scrolled to 80 or below, so taps
                // before the notes arrive are not judged as misses.
                if (sequence[0][1] > 80) {
                    keysPressed = 0;
                }
                if (keysPressed != 0 && !holdingNote) {
                    if (sequenceIndex <= sequence.length - 1 && wasKeyDown(sequenceKeys[sequence[sequenceIndex][0] - 11][1])) {
                        // The hit window is a position of 64 or less. Pressing the right key while
                        // the note is still further out counts as a miss, not a no-op.
                        if (sequence[sequenceIndex][1] <= 64) {
                            if (cancelCode >= 0) {
                                pendingEvent = 26;
                            }
                            // A hit note keeps its slot but gets key -1, which also exempts it
                            // from the scrolled-past check below.
                            sequence[sequenceIndex][0] = -1;
                            hitFrame = 0;
                            hitEffect = 4;
                            if (sequence[sequenceIndex][2] == 1) {
                                holdingNote = true;
                                // Returning before the scroll loop means no note moves on the
                                // frame a held note is caught.
                                return true;
                            }
                            if (sequenceIndex == sequence.length - 1 && (screenState != 10 || sequence[sequenceIndex][2] == 0)) {
                                if (sequenceType != 0 && sequenceType != 1) {
                                    if (sequenceType == 2) {
                                        sequenceComplete = true;
                                        sequenceActive = false;
                                        sequenceGrade = 2;
                                        return false;
                                    }
                                    sequenceActive = false;
                                    trainingResult = 1;
                                    pendingEvent = 3;
                                    trainingScore += Bounds.trainingRewards[trainingLevel][0];
                                    if (trainingScore > 100) {
                                        trainingScore = 100;
                                    }
                                    return true;
                                }
                                sequenceComplete = true;
                                sequenceOk = true;
                                sequenceActive = false;
                                Bounds.recordTeamEvent(true, 6);
                                int roll = Sprite.randomInRange(0, 100);
                                // The roll runs 0 to 99 against per-difficulty tables. Below the
                                // great chance gives grade 2, below the good chance grade 1, and
                                // otherwise the grade stays at the 0 set by startSequence. This
                                // relies on each great chance being no larger than its good
                                // chance.
                                if (sequenceType == 0 && roll < Bounds.goodChanceA[selectedDifficulty]) {
                                    sequenceGrade = roll < Bounds.greatChanceA[selectedDifficulty] ? 2 : 1;
                                } else if (sequenceType == 1 && roll < Bounds.goodChanceB[selectedDifficulty]) {
                                    sequenceGrade = roll < Bounds.greatChanceB[selectedDifficulty] ? 2 : 1;
                                }
                                pendingEvent = 4;
                                if (cancelCode == 9) {
                                    challengeDone = true;
                                }
                                return false;
                            }
                            sequenceIndex++;
                        } else {
                            ok = false;
                        }
                    } else {
                        ok = false;
                    }
                } else if (holdingNote) {
                    // A hold passes only after actionTimer has reached 6, which sets holdReleased,
                    // and has then dropped back to 0. A frame with actionTimer above 10, or at 0
                    // before release, is a miss.
                    if (eventTimer == 0 && holdReleased) {
                        if (sequenceIndex < sequence.length - 1) {
                            sequenceIndex++;
                            holdingNote = false;
                        } else {
                            sequenceActive = false;
                            trainingResult = 1;
                            pendingEvent = 3;
                            trainingScore += Bounds.trainingRewards[trainingLevel][0];
                            if (trainingScore > 100) {
                                trainingScore = 100;
                            }
                        }
                        // Like a hit, this returns before the scroll loop, so notes stay put on
                        // the frame the hold resolves.
                        return true;
                    }
                    if (eventTimer >= 6) {
                        holdReleased = true;
                    }
                    if (eventTimer > 0 && eventTimer <= 10) {
                        if (hitFrame >= 2) {
                            hitFrame = 0;
                        }
                        ok = true;
                    } else {
                        ok = false;
                    }
                }
                // A note that scrolled past the hit zone counts as a miss
                if (sequence[sequenceIndex][1] < 24 && sequence[sequenceIndex][0] >= 0) {
                    ok = false;
                }
                // Every note moves towards zero by sequenceSpeed per update, hit or not; hit notes
                // keep moving but are no longer judged.
                for (int n = 0; n < sequence.length; n++) {
                    sequence[n][1] -= sequenceSpeed;
                }
                if (!ok) {
                    sequenceComplete = false;
                    barTimer = 8;
                    if (screenState == 10) {
                        trainingResult = 2;
                        trainingFails++;
                        barColor = 16711680;
                    }
                    if (sequenceType != 0 && sequenceType != 1) {
                        requestScreen(8);
                        // For non-basic types the grade reflects progress: 0 if the miss was on
                        // the first note, 1 if at least one note was hit.
                        if (sequenceIndex == 0) {
                            sequenceGrade = 0;
                        } else {
                            sequenceGrade = 1;
                        }
                        sequenceActive = false;
                    } else {
                        sequenceActive = false;
                        sequenceOk = false;
                        requestScreen(8);
                    }
                    if (sequenceType != 2) {
                        sequenceOk = false;
                    }
                    // Training reports event 9, a challenge match 27, and any other match 7.
                    if (screenState == 10) {
                        pendingEvent = 9;
                    } else {
                        pendingEvent = cancelCode >= 0 ? 27 : 7;
                    }
                }
                return ok;
            }
            return false;
        }
        if (sequenceActive) {
            return true;
        }
        return false;
    }


    static int menuDelay = 0;
    static int countA = 0;
    static int busyFlag = 0;
    public static boolean recording = false;
    public static int replayStart = 0;
    /**
     * A static field read through a null-typed expression never dereferences it, so this just
     * copies dragPos, which is already 0 from the line above.
     */
    public static int dragTarget = 0;
    public static int scrollLeft;
    // Event queue: three slots per event (unit, action, ticks left)
    static int[] queuedEvents;
    static int eventCount2 = 0;
    public static int targetCursor;
    public static int actionType;
    static boolean endFlag;
    public static boolean isMuted = false;
    public static boolean followHero;
    static boolean gameStarted;


    /**
     * Draws the 36-pixel top bar opening outward from x = 120. Each call widens it by 22 until the
     * half-width reaches at least 120: 0, 22, … 110, 132. At 132 the panel spans x = -12 to 252,
     * which covers the 240-wide screen.
     */
    private static void drawSkyBanner() {
        drawBox(0, -1, 0, 0, 240, 36);
        if (barOffset < 120) {
            barOffset += 22;
        }
        if (hitEffect > 0 && hitEffect % 2 == 0) {
            drawBox(65280, -1, 120 - barOffset, 0, barOffset * 2, 36);
            hitEffect--;
        } else if (sequenceType == 0) {
            drawBox(12917, -1, 120 - barOffset, 0, barOffset * 2, 36);
        } else if (sequenceType == 1) {
            drawBox(0, -1, 120 - barOffset, 0, barOffset * 2, 36);
        } else {
            drawBox(5904640, -1, 120 - barOffset, 0, barOffset * 2, 36);
        }
        // The border lines below are clipped to the opened width, so they grow with the panel. The
        // clip is restored to the full 240x320 screen afterwards.
        setClip(graphics, 120 - barOffset, 0, barOffset * 2, 320);
        graphics.setColor(993109);
        // Five stacked line pairs form the bevel: rows 0-4 at the top, mirrored by rows 35-31 at
        // the bottom.
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);
        graphics.setColor(7834029);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);
        graphics.setColor(4149626);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);
        graphics.setColor(2505577);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);
        graphics.setColor(1388125);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);
        setClip(graphics, 0, 0, 240, 320);
        // A value of -1 means no answer animation is playing. Frames only advance in screen state
        // 5, and the value resets after the last frame of sequence 22.
        if (hitFrame >= 0) {
            drawSpriteFrame(11, 22, hitFrame, 120, 160, 0, -1);
            if (screenState == 5) {
                hitFrame++;
            }
            if (hitFrame >= sprites[11].getCellCount(22)) {
                hitFrame = -1;
            }
        }
        if (sequenceActive) {
            for (int i = 0; i < sequence.length; i++) {
                if (sequence[i][0] >= 0) {
                    drawSpriteFrame(11, sequence[i][0], blinkTick, sequence[i][1], 5, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, blinkTick, 120, 160, 0, -1);
            drawSpriteFrame(11, 23, blinkTick, 4, 21, 0, -1);
            // The tap marker stays visible for 13 ticks after lastTapTime, and only while
            // cancelCode is -1.
            if (blinkTick - sequenceStartTime <= 13L) {
                if (cancelCode == -1) {
                    drawSpriteFrame(11, 32, blinkTick, 120, 160, 0, -1);
                }
            }
        }
    }

    /**
     * Alternates between a flash colour and the theme colour on every call as fadeTimer counts
     * down. Java's % keeps the sign, so -1 % 2 is -1 and counts as odd, while -2 % 2 is 0 and
     * counts as even.
     */
    private static void drawTopBars() {
        if (barTimer % 2 == 0) {
            if (sequenceComplete) {
                drawBox(65280, -1, 120 - barOffset, 0, barOffset * 2, 36);
            } else {
                drawBox(16711680, -1, 120 - barOffset, 0, barOffset * 2, 36);
            }
        } else if (sequenceType == 0) {
            drawBox(12917, -1, 0, 0, 240, 36);
        } else if (sequenceType == 1) {
            drawBox(0, -1, 0, 0, 240, 36);
        } else {
            drawBox(5904640, -1, 0, 0, 240, 36);
        }
        graphics.setColor(993109);
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);
        graphics.setColor(7834029);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);
        graphics.setColor(4149626);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);
        graphics.setColor(2505577);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);
        graphics.setColor(1388125);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);
        --barTimer;
        // Themes 0 and 1 set actionArg to 3 whenever the canvas lacks focus. Other themes leave it
        // untouched.
        if ((sequenceType == 0 || sequenceType == 1) && !sequenceOk) {
            actionArg = 3;
        }
    }


    // Puts an event into the first free slot of the queue
    public static void queueEvent(int bits, int index, int time) {
        while (queuedEvents[eventCount2 * 3 + 2] > 0) {
            ++eventCount2;
        }
        queuedEvents[eventCount2 * 3 + 0] = bits;
        queuedEvents[eventCount2 * 3 + 1] = index;
        queuedEvents[eventCount2 * 3 + 2] = time;
    }

    // Counts queued events down and dispatches those that are due
    private static void tickEvents() {
        for (int i = 0; i < 15; ++i) {
            if (queuedEvents[i * 3 + 2] == 1) {
                queuedEvents[i * 3 + 2] = 0;
                dispatchAction(queuedEvents[i * 3 + 0], queuedEvents[i * 3 + 1]);
            } else if (queuedEvents[i * 3 + 2] > 1) {
                --queuedEvents[i * 3 + 2];
            }
        }
        // Resets the scan start so queueEvent searches from slot 0 again on the next tick.
        eventCount2 = 0;
    }

    /**
     * Action codes are single bits. A unit's flags hold its state in either the low 16 bits
     * (active) or the high 16 bits (parked); the 2048 action swaps the halves for all eight units.
     */
    public static void dispatchAction(int unit, int action) {
        switch (action) {
            case 0:
                resetPending();
                for (int u = 0; u < 8; ++u) {
                    if (u != unit) {
                        units[u].setAction(0);
                    }
                }
                changeState(unit, 0);
                gameStarted = true;
                recording = true;
                recordFrame = 0;
                replayStart = 0;
                exitRequested = true;
                break;
            case 1:
                {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].selected) {
                            if (units[u].isAlly != units[unit].isAlly) {
                                if (units[u].kind == 1) {
                                    units[u].nextAction = -1;
                                } else if (units[u].kind == 4) {
                                    units[u].nextAction = 4;
                                } else {
                                    units[u].nextAction = 0;
                                }
                                units[u].setAction(2);
                                resetLevelIfRequested();
                            }
                            units[u].selected = false;
                        }
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    CombatSprite ref = matchBall;
                    matchBall.pendingTarget = unit;
                    ref.targetIndex = unit;
                    CombatSprite.lastHolder = unit;
                    units[unit].selected = true;
                    followHero = units[unit].teamFlag;
                    // The mask 0xffff tests whether the unit's state is in the active low half. If
                    // it is parked, the halves are swapped first.
                    if ((units[unit].flags & '\uffff') == 0) {
                        dispatchAction(unit, 2048);
                    }
                    if (units[unit].isAlly) {
                        for (int u = 0; u < 8; ++u) {
                            if (units[u].isAlly && units[u].flags == 2) {
                                units[u].flags = 4;
                            }
                        }
                        if (!Bounds.challengeActive) {
                            units[unit].flags = 2;
                        }
                        Bounds.turnPhase = 0;
                        // Kinds -1, 3, 4, 5 and 11 keep their current action here.
                        if (units[unit].kind != -1 && units[unit].kind != 4 && units[unit].kind != 11 && units[unit].kind != 5 && units[unit].kind != 3) {
                            units[unit].setAction(0);
                        }
                    } else if (!units[unit].isAlly && units[unit].kind != -1 && units[unit].kind != 4 && units[unit].kind != 11 && units[unit].kind != 5 && units[unit].kind != 3) {
                        units[unit].setAction(7);
                    }
                    chooseCursor(unit, -1, -1);
                    break;
                }
            case 2:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    requestScreen(11);
                    units[unit].selected = false;
                    if (Bounds.selectMode != 2) {
                        units[units[unit].partner].setAction(11);
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    if (Bounds.selectMode == 2) {
                        matchBall.moveTo(-1, 0, units[unit].stats[2]);
                        if (units[unit].rank == 3 && units[unit].teamFlag || units[unit].rank == 1 && !units[unit].teamFlag) {
                            break;
                        }
                    } else if (units[unit].animId != 36 && units[unit].animId != 100) {
                        if (units[unit].kind != 16) {
                            matchBall.moveTo(units[unit].partner, 0, units[unit].stats[2]);
                            break;
                        }
                        matchBall.moveTo(units[unit].partner, 4, matchBall.height);
                        break;
                    } else {
                        matchBall.moveTo(units[unit].partner, 4, units[unit].stats[2]);
                        break;
                    }
                }
                break;
            case 8:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    units[unit].selected = false;
                    matchBall.addFlags(0);
                    matchBall.addFlags(4);
                    matchBall.aimAhead();
                }
                break;
            case 16:
                if ((units[unit].flags & '\uffff') != 0 && units[unit].kind != 19) {
                    units[unit].flags = 4;
                    units[unit].setAction(7);
                    // Online play always parks the partner in state 4, overriding the ally/enemy
                    // choice above.
                    units[units[unit].partner].flags = units[unit].isAlly ? 2 : 4;
                    if (Bounds.challengeActive) {
                        units[units[unit].partner].flags = 4;
                    }
                }
                break;
            case 32:
                resetPending();
                actionType = -1;
                combo = -1;
                scrollLeft = -1;
                resetLevelIfRequested();
                units[CombatSprite.nearestEnemy].selected = true;
                units[CombatSprite.nearestEnemy].setAction(10);
                units[CombatSprite.nearestEnemy].setAnimation(146, units[CombatSprite.nearestEnemy].mirror);
                matchBall.addFlags(0);
                matchBall.addFlags(1);
                matchBall.targetIndex = matchBall.pendingTarget = CombatSprite.nearestEnemy;
                // 65536 is state 1 parked in the high half. The swap to the active half happens
                // before 4096 is dispatched.
                if (units[CombatSprite.nearestEnemy].flags == 65536) {
                    dispatchAction(unit, 2048);
                }
                dispatchAction(CombatSprite.nearestEnemy, 4096);
                recording = true;
                recordFrame = 0;
                replayStart = 0;
                exitRequested = true;
                break;
            case 64:
                {
                    if (matchBall.isInGoal()) {
                        break;
                    }
                    if (matchBall.isFollowing() && matchBall.pendingTarget != unit) {
                        if (units[matchBall.pendingTarget].isAlly == units[unit].isAlly) {
                            matchBall.clearFlags(256);
                            break;
                        }
                        units[matchBall.pendingTarget].selected = false;
                        units[matchBall.pendingTarget].nextAction = 5;
                        units[matchBall.pendingTarget].setAction(2);
                    }
                    units[unit].selected = true;
                    units[unit].setAction(10);
                    ++slotGrid[unit][0];
                    if (Bounds.challengeActive) {
                        Bounds.replayTick = 0;
                        Bounds.savedX = units[unit].worldX;
                        Bounds.savedY = units[unit].worldY;
                        Bounds.savedIndex = unit;
                        Bounds.savedSide = units[unit].teamFlag ? 0 : 1;
                    }
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    CombatSprite ref = matchBall;
                    matchBall.pendingTarget = unit;
                    ref.targetIndex = unit;
                    followHero = units[unit].teamFlag;
                    if (units[unit].flags == 65536) {
                        dispatchAction(unit, 2048);
                    }
                    break;
                }
            case 128:
                {
                    actionType = 0;
                    // 115200 is the x split used throughout this switch. A cursor exactly at
                    // 115200 counts as the left side here, yet picks unit 7 below, because that
                    // test is a strict less-than.
                    boolean rightSide = matchBall.worldX > 115200;
                    for (int u = 0; u < 8; ++u) {
                        if (u == CombatSprite.lastHolder) {
                            if (units[u].teamFlag == rightSide && units[u].flags != 1 && units[u].flags != 65536) {
                                units[u].setAction(20);
                            } else if (units[u].teamFlag != rightSide) {
                                units[u].setAction(21);
                            }
                        } else if (units[u].flags != 65536 && units[u].flags != 1) {
                            units[u].setAction(10);
                        }
                        if (units[u].selected) {
                            units[u].selected = false;
                        }
                    }
                    CombatSprite.nearestEnemy = matchBall.worldX < 115200 ? 3 : 7;
                    // 33 is passed to hasFlags as one argument.
                    if (!matchBall.hasFlags(33)) {
                        matchBall.addFlags(0);
                        matchBall.addFlags(2048);
                    }
                    shakeTimer = 10;
                    combo = 0;
                    // Tiles 0 and 1 start the combo at 25 instead of 0.
                    if (activeTileId == 0 || activeTileId == 1) {
                        combo = 25;
                    }
                    resetLevelIfRequested();
                    exitRequested = false;
                    cardData[0] = teamGoals[0];
                    cardData[9] = teamGoals[1];
                    vibrateIfEnabled();
                    break;
                }
            case 256:
                matchBall.aimAhead();
                matchBall.addFlags(0);
                matchBall.addFlags(8);
                CombatSprite.cooldown = -2;
                matchBall.targetIndex = -1;
                matchBall.pendingTarget = unit;
                resetLevelIfRequested();
                break;
            case 512:
                units[unit].setAction(9);
                matchBall.addFlags(64);
                CombatSprite.nearestEnemy = unit;
                break;
            case 2048:
                // Swaps halves for every unit. For example, 2 becomes 131072, 131072 becomes 2,
                // and 65536 becomes 1. A unit with bits in both halves only moves its whole value
                // up.
                for (int u = 0; u < 8; ++u) {
                    if ((units[u].flags & '\uffff') != 0) {
                        units[u].flags <<= 16;
                    } else {
                        units[u].flags >>= 16;
                    }
                }
                changeState(unit, 3);
                clearMenuKeys();
                break;
            case 4096:
                {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].flags != 65536 && units[u].flags != 1 && units[u].kind != -1) {
                            units[u].setAction(19);
                        }
                    }
                    changeState(unit, 2);
                    // Every unit in state 2, in either half, is demoted to state 4 (2 becomes 4,
                    // 131072 becomes 262144). Then the nearest unit, if in state 4, is promoted by
                    // the reverse shift, so it ends up as the single unit in state 2.
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].flags == 2 || units[u].flags == 131072) {
                            units[u].flags <<= 1;
                        }
                    }
                    int nearest = units[unit].findNearestSprite(true, true, true);
                    if (units[nearest].flags == 4 || units[nearest].flags == 262144) {
                        units[nearest].flags >>= 1;
                    }
                    resetLevelIfRequested();
                    break;
                }
            case 8192:
                units[unit].selected = false;
                followHero = units[unit].teamFlag;
                changeState(unit, 3);
                for (int u = 0; u < 8; ++u) {
                    if (units[u].kind != 2 && units[u].kind != -1) {
                        units[u].setAction(0);
                    }
                }
                if (units[unit].isAlly) {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].isAlly && units[u].flags == 2) {
                            units[u].flags = 4;
                        }
                    }
                    if (!Bounds.challengeActive) {
                        units[units[unit].partner].flags = 2;
                    } else {
                        // Setting specialMeter[0] to 100 first means that, when the partner is an ally,
                        // the nested 33554432 call takes its top branch: map theme 0 and actionArg
                        // 1.
                        resetLevelIfRequested();
                        specialMeter[0] = 100;
                        dispatchAction(units[unit].partner, 33554432);
                    }
                }
                units[units[unit].partner].setAction(11);
                matchBall.addFlags(0);
                if (Bounds.testFlag(8388608)) {
                    matchBall.addFlags(18);
                    matchBall.moveTo(units[unit].partner, 3, units[unit].stats[2]);
                } else {
                    matchBall.addFlags(1032);
                    matchBall.targetIndex = -1;
                    matchBall.pendingTarget = unit;
                    // Bit 0 of mirror picks the direction. The ball is sent 51200 units ahead,
                    // versus 25600 in action 32768.
                    matchBall.setDestination(matchBall.worldX + ((units[unit].mirror & 1) == 0 ? 51200 : -51200), matchBall.worldY);
                    matchBall.height = units[matchBall.pendingTarget].stats[2];
                    matchBall.gravity = 200;
                    matchBall.friction = 30;
                }
                break;
            case 32768:
                matchBall.addFlags(0);
                matchBall.addFlags(8);
                matchBall.targetIndex = -1;
                matchBall.pendingTarget = unit;
                for (int u = 0; u < 8; ++u) {
                    if (units[u].selected) {
                        units[u].selected = false;
                        if (units[u].rank == 1 && units[unit].rank == 3 || units[u].rank == 3 && units[unit].rank == 1) {
                            units[u].nextAction = 3;
                        } else {
                            units[u].nextAction = 1;
                        }
                        units[u].setAction(2);
                        // Bounds check on unit. The loop above indexes units with unit directly,
                        // without this check.
                        if (unit >= 0 && unit <= 7) {
                            matchBall.setDestination(matchBall.worldX + ((units[unit].mirror & 1) == 0 ? 25600 : -25600), matchBall.worldY);
                        }
                    }
                }
                if (cancelCode == 10) {
                    endFlag = true;
                    dialogTimer = 0;
                    CombatSprite.cooldown = -3;
                }
                resetLevelIfRequested();
                break;
            case 65536:
                {
                    if (matchBall.worldX < 115200) {
                        requestScreen(14);
                    } else {
                        requestScreen(15);
                    }

                    Sprite le = actors[0];

                    combo = -1;
                    le.animId = -1;
                    shakeTimer = 0;
                    replaying = true;
                    frameMillis = 140;
                    // Positions wrap at 130, and only the low 16 bits of dragTarget are used. When
                    // dragPos trails the target by more than 30, the cursor jumps to 30 before the
                    // target. Example: target 80, dragPos 20 gives (80 + 100) % 130 = 50. Target
                    // 10, dragPos 100 gives 110. Target 10, dragPos 125 stays at 125.
                    if (replayStart > (dragTarget & '\uffff')) {
                        if (replayStart + 30 < 130 + (dragTarget & '\uffff')) {
                            replayFrame = ((dragTarget & '\uffff') + 130 - 30) % 130;
                        } else {
                            replayFrame = replayStart;
                        }
                    } else if (replayStart + 30 < (dragTarget & '\uffff')) {
                        replayFrame = ((dragTarget & '\uffff') + 130 - 30) % 130;
                    } else {
                        replayFrame = replayStart;
                    }
                    actors[1].setAnimation(0, actors[1].mirror);
                    recording = false;
                    break;
                }
            case 131072:
                if (matchBall.isLoose()) {
                    matchBall.pendingTarget = -1;
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].kind == 12) {
                            units[u].setAction(0);
                            // Demotes state 2 to state 4 in either half for kind-12 units, as in
                            // action 4096.
                            if (units[u].flags == 2 || units[u].flags == 131072) {
                                units[u].flags <<= 1;
                            }
                        }
                    }
                    if (Bounds.testFlag(1024)) {
                        int nearest = matchBall.findNearestSprite(true, true, true);
                        units[nearest].setAction(12);
                        // If the nearest unit was not already in state 2, every state-2 unit is
                        // demoted and the nearest one is shifted down. That moves state 4 to state
                        // 2.
                        if (units[nearest].flags != 2 && units[nearest].flags != 131072) {
                            for (int u = 0; u < 8; ++u) {
                                if (units[u].flags == 2 || units[u].flags == 131072) {
                                    units[u].flags <<= 1;
                                }
                            }
                            units[nearest].flags >>= 1;
                        }
                    }
                    if (Bounds.testFlag(16777216)) {
                        units[matchBall.findNearestSprite(false, true, true)].setAction(12);
                        break;
                    }
                }
                break;
            case 262144:
                if ((units[unit].flags & '\uffff') != 0 && !matchBall.isFollowing()) {
                    units[unit].setAction(15);
                }
                matchBall.lockedTarget = 0;
                break;
            case 524288:
                {
                    units[unit].setAction(16);
                    CombatSprite ref = matchBall;
                    matchBall.pendingTarget = unit;
                    ref.targetIndex = unit;
                    matchBall.lockedTarget = 1;
                    break;
                }
            case 1048576:
                if ((units[unit].flags & '\uffff') != 0 && !matchBall.isFollowing()) {
                    units[unit].setAction(17);
                    if (Bounds.selectMode == 1) {
                        // savedValue is read before setAction and written back afterwards, so its
                        // value survives the action change.
                        int u = units[units[unit].partner].savedValue;
                        units[units[unit].partner].setAction(18);
                        units[units[unit].partner].savedValue = u;
                    }
                    Bounds.lastUnit = unit;
                }
                matchBall.addFlags(128);
                break;
            case 2097152:
                if ((units[unit].flags & '\uffff') != 0 && !matchBall.isFollowing()) {
                    matchBall.addFlags(0);
                    matchBall.addFlags(1);
                    matchBall.addFlags(128);
                    CombatSprite ref = matchBall;
                    matchBall.pendingTarget = unit;
                    ref.targetIndex = unit;
                    units[unit].selected = true;
                }
                break;
            case 4194304:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    units[unit].selected = false;
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    matchBall.addFlags(128);
                    Bounds.selectMode = 0;
                    // Kind 16, and kind 18 at level 1 or more, keep the ball's current height
                    // instead of the unit's stats[2].
                    if (units[unit].kind != 16 && (units[unit].kind != 18 || units[unit].ballHeightLevel < 1)) {
                        matchBall.moveTo(Bounds.lastUnit, 0, units[unit].stats[2]);
                    } else {
                        matchBall.moveTo(Bounds.lastUnit, 4, matchBall.height);
                    }
                    int start = units[Bounds.lastUnit].savedValue;
                    units[Bounds.lastUnit].setAction(11);
                    units[Bounds.lastUnit].savedValue = start;
                }
                break;
            case 8388608:
                recording = false;
                break;
            case 16777216:
                {
                    matchBall.addFlags(0);
                    matchBall.addFlags(2);
                    matchBall.addFlags(128);
                    Bounds.selectMode = 0;
                    matchBall.moveTo(Bounds.lastUnit, 0, matchBall.height);
                    int start = units[Bounds.lastUnit].savedValue;
                    units[Bounds.lastUnit].setAction(11);
                    units[Bounds.lastUnit].savedValue = start;
                    break;
                }
            case 33554432:
                requestScreen(7);
                activeTileId = units[unit].isAlly ? 0 : 1;
                frameMillis = 140;
                // Ally tiles take their theme and actionArg from specialMeter[0]. Below 50, both are
                // left unchanged. Enemy tiles always use theme 2 and take actionArg from
                // specialMeter[1].
                if (activeTileId == 0) {
                    if (specialMeter[0] >= 100) {
                        startSequence(0);
                        actionArg = 1;
                    } else if (specialMeter[0] >= 50) {
                        startSequence(1);
                        actionArg = 2;
                    }
                } else {
                    startSequence(2);
                    if (specialMeter[1] >= 100) {
                        actionArg = 1;
                    } else if (specialMeter[1] >= 50) {
                        actionArg = 2;
                    }
                }
                isMuted = true;
                if (units[unit].isAlly) {
                    units[unit].flags = 4;
                }
                units[unit].setAction(0);
                Bounds.challengeType = 0;
                break;
            case 67108864:
                requestScreen(matchResult == resultLeftWin ? 12 : 13);
                actionType = 0;
                CombatSprite.lastHolder = -1;
                if (!matchBall.hasFlags(33)) {
                    matchBall.addFlags(0);
                    matchBall.addFlags(2048);
                }
                for (int u = 0; u < 8; ++u) {
                    // Allies win when matchResult equals resultLeftWin. Others win when matchResult equals
                    // resultRightWin, or, in game mode 4, resultDraw. Action 21 goes to the losers and
                    // 20 to the winners.
                    if (units[u].isAlly ? matchResult != resultLeftWin : matchResult != resultRightWin && (gameMode != 4 || matchResult != resultDraw)) {
                        units[u].setAction(21);
                    } else {
                        units[u].setAction(20);
                    }
                }
                actors[1].setAnimation(0, actors[1].mirror);
                resetLevelIfRequested();
                // Clears every pending event: 45 ints are 15 slots of three.
                queuedEvents = new int[45];
                break;
            case 134217728:
                if (Bounds.hoverUnit != -1 && Bounds.challengeType == 65536) {
                    boolean side = units[Bounds.hoverUnit].teamFlag;
                    // rangeEnd is exclusive, so candidates are 0-2 or 4-6, and units 3 and 7 are
                    // never chosen.
                    int rangeStart = side ? 0 : 4;
                    int rangeEnd = side ? 3 : 7;
                    int hoverPrev = Bounds.hoverUnit;
                    // Cleared before the search, so when no candidate with animId 23 is found it
                    // stays -1 and the ball aims ahead.
                    Bounds.hoverUnit = -1;
                    for (int cand = rangeStart; cand < rangeEnd; ++cand) {
                        if (cand != hoverPrev && exclusiveOr(side, units[cand].worldX > units[hoverPrev].worldX) && units[cand].animId == 23) {
                            Bounds.hoverUnit = cand;
                            break;
                        }
                    }
                    if (Bounds.hoverUnit != -1) {
                        matchBall.nextX = units[Bounds.hoverUnit].worldX;
                        matchBall.nextY = units[Bounds.hoverUnit].worldY;
                    } else {
                        matchBall.aimAhead();
                    }
                    matchBall.lockedTarget = -1;
                }
                break;
            case 268435456:
                if (Bounds.blockerIndex != -1) {
                    units[Bounds.blockerIndex].nextAction = 6;
                    units[Bounds.blockerIndex].setAction(2);
                }
                break;
        }
    }

    /**
     * States 0 and 3 arrange the units and clear targetCursor. State 1 only acts when a cursor
     * zone was picked.
     */
    private static void changeState(int unit, int state) {
        switch (state) {
            case 0:
                arrangeUnits(unit, 1);
                arrangeFormation(100);
                targetCursor = -1;
                break;
            case 1:
                if (targetCursor != -1) {
                    arrangeUnits(unit, 3);
                }
                break;
            case 2:
                arrangeUnits(unit, 4);
                arrangeFormation(99);
                break;
            case 3:
                arrangeUnits(unit, 1);
                arrangeFormation(101);
                targetCursor = -1;
        }
    }

    // Picks the cursor zone from the unit's position and, if given, the target position
    public static void chooseCursor(int unitIndex, int tx, int ty) {
        Bounds unit;
        int wx = (unit = units[unitIndex]).worldX;
        int wy = unit.worldY;
        // No target only when both coordinates are -1. A single -1 coordinate still counts as a
        // target.
        int noTarget = (tx == -1 && ty == -1) ? 1 : 0;
        targetCursor = -1;
        // Multiplying by dir mirrors every x comparison. For the other team (dir -1, edgeX
        // 133120), "dir * wx < dir * edgeX" means wx > 133120.
        int dir = unit.teamFlag ? 1 : -1;
        int midX = unit.teamFlag ? 166400 : 66304;
        int edgeX = unit.teamFlag ? 99840 : 133120;
        // The other team's zone numbers are shifted by 6: 2 and 3 become 8 and 9, while 8, 9, 7
        // and 6 become 2, 3, 1 and 0.
        int off = unit.teamFlag ? 0 : 6;
        // y = 64000 splits the field into two rows. With a target on the same row, no zone is
        // picked here.
        if (wy >= 64000 && (noTarget != 0 || ty < 64000)) {
            if (dir * wx < dir * edgeX) {
                targetCursor = 2 + off;
            } else if (dir * wx < dir * midX) {
                targetCursor = 8 - off;
            } else {
                targetCursor = 7 - off;
            }
        } else if (wy < 64000 && (noTarget != 0 || ty >= 64000)) {
            if (dir * wx < dir * edgeX) {
                targetCursor = 3 + off;
            } else if (dir * wx < dir * midX) {
                targetCursor = 9 - off;
            } else {
                targetCursor = 6 - off;
            }
        }

        // Crossing a boundary toward the target overrides the row choice. The midX check runs
        // last, so it wins when both boundaries are crossed.
        if (noTarget == 0) {
            if (dir * wx < dir * edgeX && dir * tx >= dir * edgeX) {
                if (wy >= 64000) {
                    targetCursor = 2 + off;
                } else {
                    targetCursor = 3 + off;
                }
            } else if (dir * wx >= dir * edgeX && dir * tx < dir * edgeX) {
                if (wy >= 64000) {
                    targetCursor = 8 - off;
                } else {
                    targetCursor = 9 - off;
                }
            }

            if (dir * wx < dir * midX && dir * tx >= dir * midX) {
                if (wy >= 64000) {
                    targetCursor = 8 - off;
                } else {
                    targetCursor = 9 - off;
                }
            } else if (dir * wx >= dir * midX && dir * tx < dir * midX) {
                if (wy >= 64000) {
                    targetCursor = 7 - off;
                } else {
                    targetCursor = 6 - off;
                }
            }
        }

        changeState(unitIndex, 1);
        if (noTarget != 0) {
            units[unitIndex].moved = true;
        }
    }

    static {
        // Eight rows, one per unit index. Column 0 is incremented by action 64.
        slotGrid = new short[8][4];
    }



	/**
	 * Start positions in whole pixels, one per unit index. Entries 0-3 are the left side and 4-7
	 * the right. loadUnits shifts them left by 8 into 8.8 fixed point.
	 */
	public static final int[][] startPos = {{435, 230}, {420, 270}, {333, 184}, {40, 246}, {527, 187}, {564, 325},
			{602, 249}, {868, 246}};
	public static int app = 0;
	public static boolean initializing = false;
	public static long lastSpawnTime;
	public static int tempValue;
	public static int tempCount;
	static boolean scrolling = false;
	public static int[] pendingMeterPoints;
	public static int bonusCount = 0;
	// Formation slot positions as x,y pairs in 8.8 fixed point
	static final int[] spriteOffsets = {33536, 38144, 31744, 86016, 83200, 88320, 88064, 45312, 83456, 65024, 37632,
			65024, 194560, 38144, 203520, 86016, 158720, 88320, 158720, 45312, 153600, 65024, 200960, 65024, 115200,
			64000};
	public static long lastTickTime;
	static long tickTime;
	public static int countdown;
	static byte[] saveSlots = new byte[14];
	static boolean roundFlag;
	static boolean needsRedraw;
	static short[] unitScript;
	static boolean[] unitScriptDone;
	static short[] dialogData;
	static boolean[] eventFired;

	/**
	 * Assigns each active left-side unit a formation slot in targetAction, then moves it there.
	 * Units are active when teamMask has low-half bits and is not 1 (the type 1 left mask from
	 * loadUnits). Slot numbers index spriteOffsets pairs, and the right side mirrors by adding or
	 * subtracting 6.
	 */
	private static void arrangeUnits(int unitIdx, int mode) {
		int count = 0;
		if (mode == 1) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1) {
					int m = units[i].teamFlag ? 0 : 6;
					if (count == 0) {
						units[i].targetAction = 9 - m;
					} else if (count == 1) {
						units[i].targetAction = 3 + m;
					} else {
						units[i].targetAction = 2 + m;
					}
					++count;
					moveUnit(i, -20, 20, -10, 10);
				} else {
					units[i].targetAction = -1;
				}
			}
		} else if (mode == 4) {
			// The unit whose x is closest to unit 3 or 7 gets the central slot. The rest fill the
			// remaining slots in order.
			int nearestIdx = -1;
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1) {
					int partner = units[i].actorIndex < 3 ? 3 : 7;
					int dx = units[i].worldX - units[partner].worldX;
					if (dx < 0) {
						dx = -dx;
					}
					if (dx < minDist) {
						minDist = dx;
						nearestIdx = i;
					}
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1) {
					int m = units[i].teamFlag ? 6 : 0;
					if (i == nearestIdx) {
						units[i].targetAction = 6 - m;
					} else {
						if (count == 0) {
							units[i].targetAction = 10 - m;
						} else if (count == 1) {
							units[i].targetAction = 2 + m;
						} else {
							units[i].targetAction = 6 - m;
						}
						++count;
					}
					moveUnit(i, -20, 20, -10, 10);
				} else {
					units[i].targetAction = -1;
				}
			}
		} else if (mode == 3) {
			int m = units[unitIdx].teamFlag ? 0 : 6;
			// If targetCursor matches none of the cases, both slots stay -1. Units given -1 then
			// fall through to partner following in moveUnit.
			int mainPos = -1;
			int sidePos = -1;
			if (targetCursor == 2 + m) {
				mainPos = 10 - m;
				sidePos = 3 + m;
			} else if (targetCursor == 3 + m) {
				mainPos = 10 - m;
				sidePos = 2 + m;
			} else if (targetCursor != 6 - m && targetCursor != 7 - m) {
				if (targetCursor == 8 - m || targetCursor == 9 - m) {
					mainPos = targetCursor == 8 - m ? targetCursor + 1 : targetCursor - 1;
					sidePos = 12;
				}
			} else {
				mainPos = targetCursor == 6 - m ? targetCursor + 1 : targetCursor - 1;
				sidePos = 10 - m;
			}
			int bestIdx = -1;
			// Starting at the lowest usable int means any other active unit can become the best
			// unit, however far behind it is.
			int bestDist = -2147483647;
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1 && i != unitIdx) {
					int dx = units[i].teamFlag
							? units[i].worldX - units[unitIdx].worldX
							: units[unitIdx].worldX - units[i].worldX;
					if (dx > bestDist) {
						bestDist = dx;
						bestIdx = i;
					}
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1) {
					if (i == unitIdx) {
						units[i].targetAction = targetCursor;
					} else if (i == bestIdx) {
						units[i].targetAction = mainPos;
					} else if (count == 0) {
						units[i].targetAction = sidePos;
						count = 1;
					} else {
						units[i].targetAction = mainPos;
					}
					// Zero ranges place units exactly on their slot, with no random jitter.
					moveUnit(i, 0, 0, 0, 0);
				} else {
					units[i].targetAction = -1;
				}
			}
		}
	}

	/**
	 * 100, 101 and 99 are mode codes here, not unit indices. Partners pair index i with i±4, which
	 * is the unit in the same position on the opposite side.
	 */
	private static void arrangeFormation(int unitIdx) {
		int count = 0;
		if (unitIdx == 100) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0x7FFF0000) != 0 && units[i].flags != 65536) {
					units[i].markedUnit = i >= 4 ? i - 4 : i + 4;
					moveUnit(i, 12, 20, 0, 20);
				} else {
					units[i].markedUnit = -1;
				}
			}
		} else if (unitIdx == 101) {
			int oldPartner;
			int newPartner = oldPartner = -1;
			for (int i = 0; i < 8; ++i) {
				// Only the first ready left unit is handled. Its nearest opposing sprite is
				// retargeted onto it.
				if ((units[i].flags & 0xFFFF) != 0 && units[i].flags != 1 && units[i].selected) {
					oldPartner = i;
					newPartner = units[i].findNearestSprite(!units[i].isAlly, true, true);
					units[newPartner].markedUnit = i;
					break;
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0x7FFF0000) != 0 && units[i].flags != 65536) {
					if (i != newPartner) {
						units[i].markedUnit = i >= 4 ? i - 4 : i + 4;
						// Whoever would have paired with the ready unit takes the retargeted
						// sprite's counterpart instead, so no two units share a partner.
						if (units[i].markedUnit == oldPartner) {
							units[i].markedUnit = newPartner >= 4 ? newPartner - 4 : newPartner + 4;
						}
					}
					moveUnit(i, 12, 20, 0, 20);
				} else {
					units[i].markedUnit = -1;
				}
			}
		} else if (unitIdx == 99) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].flags & 0x7FFF0000) != 0 && units[i].flags != 65536) {
					unitIdx = units[i].teamFlag ? 0 : 6;
					if (count == 0) {
						units[i].targetAction = 3 + unitIdx;
					} else if (count == 1) {
						units[i].targetAction = 4 + unitIdx;
					} else {
						units[i].targetAction = 2 + unitIdx;
					}
					++count;
					moveUnit(i, -20, 20, -10, 10);
				}
			}
		}
	}

	/**
	 * Random offsets are whole pixels shifted into 8.8 fixed point. X jitter is negated for
	 * right-side units so it mirrors. With neither a slot nor a partner, only atSpot is cleared.
	 */
	public static void moveUnit(int unitIdx, int rx1, int rx2, int ry1, int ry2) {
		int dir = units[unitIdx].teamFlag ? 1 : -1;
		units[unitIdx].atSpot = false;
		int ox = Sprite.randomInRange(rx1, rx2) << 8;
		int oy = Sprite.randomInRange(ry1, ry2) << 8;
		if (units[unitIdx].targetAction != -1) {
			// Slot 3 reads spriteOffsets[6] and [7].
			units[unitIdx].nextX = ox * dir
					+ spriteOffsets[units[unitIdx].targetAction << 1];
			units[unitIdx].nextY = oy
					+ spriteOffsets[(units[unitIdx].targetAction << 1) + 1];
			units[unitIdx].clampTarget();
		} else if (units[unitIdx].markedUnit != -1) {
			units[unitIdx].nextX =
					units[units[unitIdx].markedUnit].worldX - ox * dir;
			units[unitIdx].nextY =
					units[units[unitIdx].markedUnit].worldY + oy;
			units[unitIdx].clampTarget();
			units[unitIdx].followPartner = true;
		}
	}

	/**
	 * Runs only while play is active. Otherwise both timestamps are pulled forward, so paused time
	 * is never deducted later.
	 */
	private static void tickTimer() {
		if (exitRequested && !hasBackdrop && cancelCode == -1
				&& selectedCell < 0) {
			// Only difficulties up to 3 count the round timer down. The clamp at zero lets
			// checkRoundEnd test for exactly 0.
			if (matchLimitType <= 3) {
				long elapsed = startTime - lastTickTime;
				delay -= elapsed;
				lastTickTime = startTime;
				if (delay < 0L) {
					delay = 0L;
				}
			}
			// The clock display advances once per 1000 ms of game time.
			if (startTime - tickTime >= 1000L) {
				tickTime = startTime;
				Bounds.recordEvent(0, true);
				Bounds.recordTeamEvent(followHero, 8);
				return;
			}
		} else {
			lastTickTime = tickTime = startTime;
		}
	}

	/**
	 * Splits the remaining delay, in ms, into minutes (type 0) or seconds (any other type). For
	 * example, 125000 ms gives 2 and 5.
	 */
	private static int timePart(int type) {
		int mins = (int) (delay / 60000L);
		int secs = (int) ((delay / 1000L) % 60L);
		return type == 0 ? mins : secs;
	}

	private static boolean checkRoundEnd() {
		// Timed difficulties end when the delay reaches zero, and the higher score decides the
		// outcome. Other difficulties end when a side's score equals goalTarget.
		if (matchLimitType <= 3) {
			if (delay == 0L) {
				if (teamGoals[0] > teamGoals[1]) {
					matchResult = resultLeftWin;
				} else if (teamGoals[0] == teamGoals[1]) {
					matchResult = resultDraw;
				} else {
					matchResult = resultRightWin;
				}
				return true;
			}
		} else if (teamGoals[0] == goalTarget) {
			matchResult = resultLeftWin;
			// The post-decrement ends the round on the (countdown+1)th call. A countdown of 0 ends
			// it at once and leaves -1.
			if (countdown-- <= 0) {
				return true;
			}
		} else if (teamGoals[1] == goalTarget) {
			matchResult = resultRightWin;
			if (countdown-- <= 0) {
				return true;
			}
		}
		return false;
	}

	private static void releaseResources() {
		freeSprite(0);
		freeSprite(1);
		freeSprite(11);
		freeSprite(14);
		freeSprite(22);
		freeSprite(24);
		bufferImage = null;
		bufferGraphics = null;
		tilesetImageB = null;
		tilesetImageA = null;
		replaying = false;
		exitRequested = false;
	}

	/**
	 * Parses four big-endian short records into units side..side+3, starting past a 16-byte
	 * header. pos is advanced before every read. It returns the offset of the last short read.
	 */
	private static int loadUnits(byte[] section, int side) {
		int pos = 16;
		for (int i = 0; i < 4; ++i) {
			pos += 2;
			int type = readShortBE(section, pos);
			// Only app 4 reads the three draw fields. Every other app skips the same 6 bytes, so
			// the layout stays aligned.
			if (app == 4) {
				pos += 2;
				units[i + side].drawFlagB = readShortBE(section, pos);
				pos += 2;
				units[i + side].colorSet = readShortBE(section, pos);
				pos += 2;
				units[i + side].slot = readShortBE(section, pos);
			} else {
				pos += 6;
			}
			units[i + side].mirror = side == 0 ? 0 : 1;
			units[i + side].animId = -1;
			units[i + side].setAnimation(0, units[i + side].mirror);
			units[i + side].worldX = startPos[i + side][0] << 8;
			units[i + side].worldY = startPos[i + side][1] << 8;
			if (type == 0) {
				pos += 2;
				// HP is 8.8 fixed point with a base of 5.0 plus value/25. A value of 50 gives
				// 1280+512 = 1792, which is 7.0.
				units[i + side].runSpeed = 1280 + (readShortBE(section, pos) << 8) / 25;
			} else if (i == 3) {
				pos += 2;
				units[i + side].runSpeed = 768 + (readShortBE(section, pos) << 8) / 25;
			}
			pos += 2;
			units[i + side].sprintSpeed = readShortBE(section, pos) << 8;
			// The pre-increment moves pos onto the strength short.
			units[i + side].strength = units[i + side].stamina = readShortBE(section, (pos += 2));
			units[i + side].setAction(-1);
			units[i + side].selected = false;
			units[i + side].actorIndex = i + side;
			units[i + side].aux1 = units[i + side].runSpeed;
			if (side == 0) {
				units[i + side].isAlly = true;
				units[i + side].teamFlag = true;
				units[i + side].rank = 1;
				units[i + side].drawFlagA = 0 + units[i + side].slot;
			} else {
				units[i + side].isAlly = false;
				units[i + side].teamFlag = false;
				units[i + side].rank = 3;
				units[i + side].drawFlagA = 2 + units[i + side].slot;
			}
			if (type == 0) {
				pos += 2;
				units[i + side].accuracy = readShortBE(section, pos);
				pos += 2;
				units[i + side].defense = readShortBE(section, pos);
				// Type 0 units get team bit 2 in the low half for the left side, or in the high
				// half for the right side. Type 1 units get bit 0.
				units[i + side].flags = side == 0 ? 0x0004 : 0x00040000;
				units[i + side].horizontalRange = new int[] { -25, 25 };
			} else if (type == 1) {
				pos += 2;
				units[i + side].defense = readShortBE(section, pos);
				pos += 2;
				int cx = readShortBE(section, pos);
				pos += 2;
				// A height of 100 becomes 12.0 in 8.8, which is 3072. Bounds are centred
				// vertically on this.
				int cy = (readShortBE(section, pos) * 12 << 8) / 100;
				pos += 2;
				int cy2 = readShortBE(section, pos);
				if (side == 0) {
					units[i + side].flags = 1;
				} else {
					units[i + side].flags = 0x00010000;
				}
				units[i + side].boundsValid = true;
				units[i + side].bounds = new int[]{ -cx << 8, -cy, cy2 << 8, cy };
				units[i + side].horizontalRange = new int[] { -25, 25 };
			}
		}
		return pos;
	}

	/**
	 * Stats from saveData are applied after each roster load so they override the resource values.
	 * That order must hold.
	 */
	private static void loadLevel() {
		byte[] img = readChunk(openResource(strings[44]), leftChoice);
		loadUnits(img, 0);
		loadUnitStats(true);
		if (app == 4) {
			drawUnitRows(true);
		}
		img = readChunk(openResource(strings[44]), rightChoice);
		loadUnits(img, 4);
		loadUnitStats(false);
		if (app == 4) {
			drawUnitRows(false);
			sprites[1].releasePixelData();
		} else if (app == 5 && bonusUnlocked
				&& (saveData[20] == 1 || saveData[20] == 2)) {
			// This reload replaces the right-side roster loaded above.
			img = readChunk(openResource(strings[44]), 50 + saveData[20]);
			loadUnits(img, 4);
		}
		if (app == 4) {
			img = readChunk(openResource(strings[44]), 57);
			enemies = new Sprite[4];
			int pos = 2;
			// Each enemy record is 12 bytes: 6 skipped, then type, mirror, x and y. Enemies take
			// boundsIds 8-11, after units 0-7.
			for (int i = 0; i < 4; ++i) {
				pos += 6;
				int type = readShortBE(img, pos);
				enemies[i] = new Sprite(22, type);
				pos += 2;
				enemies[i].mirror = readShortBE(img, pos);
				pos += 2;
				enemies[i].worldX = readShortBE(img, pos) << 8;
				pos += 2;
				enemies[i].worldY = readShortBE(img, pos) << 8;
				enemies[i].actorIndex = 8 + i;
				enemies[i].horizontalRange = new int[] { -47, 47 };
			}
		}
	}

	/**
	 * Copies 13-byte per-unit records from saveData starting at offset 82, so unit 2 starts at
	 * 108. With the bonus, only the first unit is overwritten.
	 */
	private static void loadUnitStats(boolean playerSide) {
		int Unit = -1;
		int filter = 4;
		int j = playerSide ? 0 : 2;
		if (playerSide) {
			if (leftChoice == 0) {
				Unit = 0;
			} else if (bonusUnlocked && saveData[20] >= 8) {
				Unit = 0;
				filter = 1;
			}
		} else if (rightChoice == 0) {
			Unit = 4;
		}
		if (Unit >= 0) {
			for (int i = 0; i < filter; ++i) {
				if (app == 4) {
					units[i + Unit].drawFlagB = saveData[82 + i * 13 + 0];
				}
				units[i + Unit].colorSet = saveData[82 + i * 13 + 1];
				units[i + Unit].slot = saveData[82 + i * 13 + 2];
				units[i + Unit].drawFlagA = j + units[i + Unit].slot;
				if (i < 3) {
					units[i + Unit].runSpeed = 768 + (saveData[82 + i * 13 + 3] << 8) / 25;
				} else if (i == 3) {
					units[i + Unit].runSpeed = 256 + (saveData[82 + i * 13 + 3] << 8) / 25;
				}
				units[i + Unit].strength = units[i + Unit].stamina = saveData[82 + i * 13 + 5];
				if (i < 3) {
					units[i + Unit].accuracy = saveData[82 + i * 13 + 6];
					units[i + Unit].defense = saveData[82 + i * 13 + 7];
				} else {
					units[i + Unit].defense = saveData[82 + i * 13 + 6];
					// This writes into bounds, which loadUnits allocates only for type 1 records.
					units[i + Unit].bounds[1] = -((saveData[82 + i * 13 + 8] << 8) * 12 / 100);
					units[i + Unit].bounds[3] = (saveData[82 + i * 13 + 8] << 8) * 12 / 100;
				}
			}
		}
	}

	private static void createCursor() {
		matchBall = new CombatSprite(0, 0);
		matchBall.worldX = units[0].worldX;
		matchBall.worldY = units[0].worldY;
		matchBall.aux2 = 0;
		matchBall.aux1 = 0;
		matchBall.pendingTarget = matchBall.targetIndex = -1;
		matchBall.boundsValid = true;
		matchBall.actorIndex = 12;
		// ±768 is ±3 pixels in 8.8 fixed point. boundsId 12 follows the enemies' 8-11.
		matchBall.bounds = new int[] { -768, -768, 768, 768 };
	}

	private static void resetState() {
		unitScript = null;
		unitScriptDone = null;
		dialogData = null;
		eventFired = null;
		recording = false;
		replayStart = 0;
		// cameraSlot copies dragPos after dragPos is zeroed, so both end at 0.
		recordFrame = replayStart;
		dragTarget = 0;
		replaying = false;
		replayFrame = 0;
		clearBackground = false;
		roundFlag = false;
		selectedCell = -1;
		needsRedraw = true;
		dialogTimer = 0;
		gameStarted = false;
		combo = -1;
		shakeTimer = 0;
		teamGoals = new short[2];
		specialMeter = new int[2];
		pendingMeterPoints = new int[2];
		queuedEvents = new int[45];
		offsetX = 330;
		offsetY = 0;
		followHero = false;
		actionArg = 0;
		frameCounter = 0;
		cardData = new short[18];
		actionType = -1;
		scrollLeft = -1;
		countdown = 0;
		activeTileId = 0;
		resetLevelIfRequested();
		Bounds.pickedIndex = -1;
		Bounds.focusIndex = -1;
		Bounds.scrollPos = 0;
		Bounds.scrollOffset = 0;
		Bounds.selectedRow = 0;
		Bounds.tickCount = 0;
		Bounds.pressCount = 0;
		Bounds.holdTime = 0;
		Bounds.lastKey = 0;
		Bounds.repeatCount = 0;
		Bounds.flashFrames = 0;
		exitRequested = false;
		Bounds.activeSlot = -1;
		slotGrid = new short[8][4];
		bonusCount = 0;
	}

	/**
	 * saveSlots holds two 7-byte halves: 0-6 for the primary side and 7-13 for the other. Strip
	 * 0-19 is the base, and 20-79 is drawn per bit of byte 6.
	 */
	private static void drawSlot(int slot, boolean primary) {
		byte[] img = readChunk(openResource(strings[44]), slot);
		int pos = 2;
		int i = primary ? 0 : 7;
		int k = primary ? 0 : 2;
		for (int j = 0; j < 7; ++j) {
			pos += 2;
			saveSlots[i + j] = (byte) readShortBE(img, pos);
		}
		// Slot 0 takes its 7 bytes from saveData 75-81 instead of the resource.
		if (slot == 0) {
			System.arraycopy(saveData, 75, saveSlots, i, 7);
		}
		byte c = saveSlots[i + 2];
		// If the second side's colour matches the first, it switches to its alternative byte so
		// the two sides differ.
		if (!primary && c == saveSlots[2]) {
			c = saveSlots[i + 3];
		}
		if (saveSlots[i + 1] == 0) {
			sprites[1].cacheTilesRange(k, c, 0, 19, -1, false);
			sprites[1].copyCache(1, (k + 1) * sprites[1].paletteSize, (k + 1)
					* sprites[1].paletteSize + 19, k * sprites[1].paletteSize);
			if ((saveSlots[i + 6] & 1) != 0) {
				setSlotColors(1, c, 0);
				sprites[1].cacheTilesRange(k, c, 20, 79, -1, false);
			}
			if ((saveSlots[i + 6] & 2) != 0) {
				setSlotColors(1, c, 1);
				sprites[1].cacheTilesRange(k + 1, c, 20, 79, -1, false);
			}
			return;
		}
		// A non-zero style loads a temporary sheet into sprites[2] or [3]. Strips are copied from
		// it into sprites[1], and it is freed at the end.
		int j = saveSlots[i + 1] == 1 ? 2 : 3;
		int magic = saveSlots[i + 1] == 1 ? 8 : 9;
		sprites[j] = new TileMap(
				readChunk(openResource(strings[magic]), 0), 0);
		sprites[j].cacheTiles(c, 0, 19, -1, false);
		sprites[1].copyCache(j, k * sprites[1].paletteSize, k * sprites[1].paletteSize + 19,
				c * sprites[j].paletteSize);
		sprites[1].copyCache(j, (k + 1) * sprites[1].paletteSize,
				(k + 1) * sprites[1].paletteSize + 19, c * sprites[j].paletteSize);
		if ((saveSlots[i + 6] & 1) != 0) {
			setSlotColors(j, c, 0);
			sprites[j].cacheTiles(c, 20, -1, -1, false);
			sprites[1].copyCache(j, k * sprites[1].paletteSize + 19 + 1,
					k * sprites[1].paletteSize + 79, c * sprites[j].paletteSize + 19 + 1);
		}
		if ((saveSlots[i + 6] & 2) != 0) {
			setSlotColors(j, c, 1);
			sprites[j].cacheTiles(c, 20, -1, -1, false);
			sprites[1].copyCache(j, (k + 1) * sprites[1].paletteSize + 19 + 1,
					(k + 1) * sprites[1].paletteSize + 79, c * sprites[j].paletteSize + 19 + 1);
		}
		freeSprite(j);
	}


    public static boolean active;
    public static boolean loaded = false;
    public static int maxPendingCount = 0;
    public static int remainPendingCount = 0;
    public static int levelIndex = 0;
    public static int lastAction = 0;
    public static int[] rankScores = new int[13];
    public static int roundCount = 0;
    public static int bonusTimer;
    public static boolean answerGiven = false;
    public static int animationAction = -1;
    static int[] enemyData;
    /**
     * Two 7-byte slot records; drawStageSlots reads the primary at offset 0 and the secondary at
     * offset 7.
     */
    static int waveTick;
    static int waveCount;
    static boolean isHardMode;
    static int eventCount;
    static int panelX;
    static int panelY;
    static boolean choiceFlag;
    static boolean hintShown = false;
    public static int lastAction2 = -1;
    /**
     * Tiles are 16 pixels, rounded up: (320 + 15) / 16 = 20.
     */

    private static void drawStageSlots(boolean primary) {
        // The primary slot uses saveSlots 0..6 and palette banks 0 and 1; the secondary slot uses
        // saveSlots 7..13 and banks 2 and 3.
        int base = primary ? 0 : 7;
        int by = primary ? 0 : 2;
        int flags = saveSlots[base + 5];
        // Mode 0 recolors sprite 1 in place. Other modes load a temporary page sprite (4 or 5) and
        // free it at the end.
        if (saveSlots[base + 4] == 0) {
            sprites[1].cacheTilesRange(by, flags, 80, 119, -1, false);
            sprites[1].copyCache(1, (by + 1) * sprites[1].paletteSize + 80, (by + 1) * sprites[1].paletteSize + 120 - 1, by * sprites[1].paletteSize + 80);
            setSlotColors(1, flags, 0);
            sprites[1].cacheTilesRange(by, flags, 120, 171, -1, false);
            sprites[1].copyCache(1, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, by * sprites[1].paletteSize + 120);
        } else {
            int page = saveSlots[base + 4] == 1 ? 4 : 5;
            int str = saveSlots[base + 4] == 1 ? 10 : 11;
            sprites[page] = new TileMap(readChunk(openResource(strings[str]), 0), 0);
            sprites[page].cacheTiles(flags, 0, 39, -1, false);
            sprites[1].copyCache(page, by * sprites[1].paletteSize + 80, by * sprites[1].paletteSize + 120 - 1, flags * sprites[page].paletteSize);
            sprites[1].copyCache(page, (by + 1) * sprites[1].paletteSize + 80, (by + 1) * sprites[1].paletteSize + 120 - 1, flags * sprites[page].paletteSize);
            boolean showA = true;
            // For the secondary slot, when the primary slot also uses a loaded page and both have
            // bit 0 set, the primary's block is reused by copying it from bank 0 instead of
            // recoloring.
            if (saveSlots[4] != 0 && !primary && (saveSlots[6] & 1) != 0 && (saveSlots[base + 6] & 1) != 0) {
                showA = false;
            }
            if (showA) {
                if ((saveSlots[base + 6] & 1) != 0) {
                    setSlotColors(page, flags, 0);
                    sprites[page].cacheTiles(flags, 40, -1, -1, false);
                    // The page palette starts at sprite 1 entry 80, so sprite 1 entry 120 is page
                    // entry 40 (120 - 80), matching the recolor start above.
                    sprites[1].copyCache(page, by * sprites[1].paletteSize + 120, by * sprites[1].paletteSize + 172 - 1, flags * sprites[page].paletteSize + 120 - 80);
                }
            } else {
                sprites[1].copyCache(1, by * sprites[1].paletteSize + 120, by * sprites[1].paletteSize + 172 - 1, 0 * sprites[1].paletteSize + 120);
            }
            boolean showB = true;
            if (saveSlots[4] != 0 && !primary && (saveSlots[6] & 2) != 0 && (saveSlots[base + 6] & 2) != 0) {
                showB = false;
            }
            if (showB) {
                if ((saveSlots[base + 6] & 2) != 0) {
                    setSlotColors(page, flags, 1);
                    sprites[page].cacheTiles(flags, 40, -1, -1, false);
                    sprites[1].copyCache(page, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, flags * sprites[page].paletteSize + 120 - 80);
                }
            } else {
                sprites[1].copyCache(1, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, 1 * sprites[1].paletteSize + 120);
            }
            freeSprite(page);
        }
    }

    private static void drawUnitRows(boolean primary) {
        int cols = primary ? 0 : 4;
        int by = primary ? 0 : 2;
        for (int c = 0; c < 4; c++) {
            setSpriteColors(1, units[cols + c].colorSet);
            setSlotColors(1, 0, units[cols + c].slot);
            sprites[1].cacheTilesRange(by, 0, 187 + units[cols + c].rowSlot * 8, 187 + units[cols + c].rowSlot * 8 + 8 - 1, -1, false);
            // Each 8-entry block is read from bank by and written to bank by+1 at its new column
            // position, so blocks not yet moved are never overwritten. Bank by is rewritten only
            // by the copy after the loop. Example: a unit with rowSlot 2 in column 0 moves palette
            // entries 203..210 to 187..194.
            sprites[1].copyCache(1, (by + 1) * sprites[1].paletteSize + 187 + c * 8, (by + 1) * sprites[1].paletteSize + 187 + c * 8 + 8 - 1, by * sprites[1].paletteSize + 187 + units[cols + c].rowSlot * 8);
            units[cols + c].rowSlot = c;
        }
        // Copies the reordered 32 entries (4 columns of 8) back to bank by, so both banks end in
        // column order and each rowSlot now equals its column index.
        sprites[1].copyCache(1, by * sprites[1].paletteSize + 187, by * sprites[1].paletteSize + 187 + 32 - 1, (by + 1) * sprites[1].paletteSize + 187);
    }


    private static void loadLevelState() {
        byte[] rec = readChunk(openResource(strings[44]), 58);
        int p = 2;
        for (int i = 0; i < 8; ++i) {
            p += 2;
            // Unit records are 3 shorts starting at offset 4: animation, x, y. A value of 171 is
            // raised by an even random offset.
            int flags = readShortBE(rec, p);
            if (flags == 171) {
                flags += Sprite.randomInRange(0, 2) << 1;
            }
            units[i].setAnimation(flags, units[i].mirror);
            // World coordinates are fixed-point with 8 fractional bits, e.g. 40 << 8 = 10240.
            units[i].worldX = readShortBE(rec, p += 2) << 8;
            units[i].worldY = readShortBE(rec, p += 2) << 8;
        }
        units[0].flags = 8;
        units[0].setAction(-1);
        units[4].flags = 0x80000;
        units[4].setAction(-1);
        // One short after the unit records is skipped before the cursor flag is read.
        p += 2;
        p += 2;
        int cursorFlag = readShortBE(rec, p);
        if (cursorFlag != -1) {
            matchBall.addFlags(1);
            matchBall.pendingTarget = cursorFlag;
        }
        offsetX = readShortBE(rec, p += 2);
        offsetY = readShortBE(rec, p += 2);
        hoverFrames = 0;
        maxPendingCount = 50;
        roundCount = 0;
        remainPendingCount = maxPendingCount;
        Bounds.notOnLevel = true;
        levelIndex = minLevel;
        lastAction = 0;
        bufferBase = 0;
        viewHeight = 320;
        mapTileCols = (short) ((viewHeight + 15) / 16);
        answerGiven = false;
        enemyData = null;
        enemyData = new int[45];
        Bounds.challengeActive = false;
        bonusTimer = 0;
    }
    private static boolean advanceWaves() {
        boolean batchDying = true;
        // While a dialog is open the tick does not advance and false is returned.
        if (!clearBackground) {
            ++waveTick;
            // unit script entries are 8 shorts each
            for (int r = 0; r < waveCount; ++r) {
                if (!unitScriptDone[r]) {
                    batchDying = false;
                    short idx = unitScript[r * 8 + 3];
                    // Script entry layout: 0 action, 1 start tick, 2 end tick, 3 unit index, 4
                    // animation, 5 and 6 the reserved values for start and end, 7 compared with
                    // isHardMode (-1 matches either mode).
                    if (waveTick == unitScript[r * 8 + 1]) {
                        if (unitScript[r * 8 + 7] == -1 || unitScript[r * 8 + 7] == (isHardMode ? 1 : 0)) {
                            units[idx].scriptAction = unitScript[r * 8 + 0];
                            units[idx].scriptState = 3;
                            units[idx].setAnimation(unitScript[r * 8 + 4], units[idx].mirror);
                            units[idx].reserved = unitScript[r * 8 + 5];
                        }
                    } else if (waveTick == unitScript[r * 8 + 2]) {
                        unitScriptDone[r] = true;
                        units[idx].scriptState = 4;
                        units[idx].reserved = unitScript[r * 8 + 6];
                    }
                }
            }
            // dialog event entries are 6 shorts each
            for (int r = 0; r < eventCount; ++r) {
                if (!eventFired[r]) {
                    if (waveTick == dialogData[r * 6 + 0]) {
                        // An entry skipped here by the mode check is not marked fired; on a later
                        // tick the past-tick check below marks it fired, so it never triggers
                        // late.
                        if (dialogData[r * 6 + 5] != -1 && dialogData[r * 6 + 5] != (isHardMode ? 1 : 0)) continue;
                        eventFired[r] = true;
                        clearBackground = true;
                        dialogIndex = r;
                        textNextColor = 0;
                        textColor = 0;
                        pageEnd = 0;
                        pageStart = 0;
                        hasSave = false;
                        // Only one dialog fires per tick. The wave loop has already run to the
                        // end, so the returned value is complete.
                        return batchDying;
                    }
                    if (waveTick <= dialogData[r * 6 + 0]) continue;
                    eventFired[r] = true;
                }
            }
        } else {
            batchDying = false;
        }
        return batchDying;
    }

    private static void loadStageConfig() {
        byte[] rec = readChunk(openResource(strings[44]), 59 + Sprite.randomInRange(0, 3));
        int q = 0;
        int p = 2;
        for (int i = 0; i < 8; ++i) {
            // Unit records here are 7 shorts. The cursor record follows with 8 shorts, then the
            // cursor flag, the two offsets and the two table counts.
            units[i].setAnimation(readShortBE(rec, p += 2), units[i].mirror);
            units[i].worldX = readShortBE(rec, p += 2) << 8;
            units[i].worldY = readShortBE(rec, p += 2) << 8;
            units[i].reserved = readShortBE(rec, p += 2);
            units[i].nextX = readShortBE(rec, p += 2) << 8;
            units[i].nextY = readShortBE(rec, p += 2) << 8;
            units[i].aux1 = readShortBE(rec, p += 2) << 8;
            units[i].flags = 0x100000;
            units[i].scriptState = 0;
        }
        matchBall.setAnimation(readShortBE(rec, p += 2), matchBall.mirror);
        matchBall.worldX = readShortBE(rec, p += 2) << 8;
        matchBall.worldY = readShortBE(rec, p += 2) << 8;
        matchBall.reserved = readShortBE(rec, p += 2);
        matchBall.nextX = readShortBE(rec, p += 2) << 8;
        matchBall.nextY = readShortBE(rec, p += 2) << 8;
        matchBall.aux1 = readShortBE(rec, p += 2) << 8;
        matchBall.height = readShortBE(rec, p += 2) << 8;
        matchBall.mirror = 1;
        matchBall.addFlags(0);
        int cursorFlag = readShortBE(rec, p += 2);
        if (cursorFlag != -1) {
            matchBall.addFlags(1);
            matchBall.pendingTarget = matchBall.targetIndex = cursorFlag;
        } else {
            matchBall.addFlags(512);
        }
        offsetX = readShortBE(rec, p += 2);
        offsetY = readShortBE(rec, p += 2);
        waveCount = readShortBE(rec, p += 2);
        eventCount = readShortBE(rec, p += 2);
        // Table sizes come from the record. A count of zero leaves the table empty, and its loop
        // in advanceWaves does nothing.
        unitScript = new short[waveCount * 8];
        dialogData = new short[eventCount * 6];
        unitScriptDone = new boolean[waveCount];
        eventFired = new boolean[eventCount];
        for (int i = 0; i < waveCount * 8; ++i) {
            unitScript[i] = (short) readShortBE(rec, p += 2);
        }
        for (int i = 0; i < eventCount * 6; ++i) {
            dialogData[i] = (short) readShortBE(rec, p += 2);
        }
        initialized = true;
        waveTick = 0;
        isHardMode = false;
        boss = new Sprite(24, 6);
        // Same fixed-point scale as the records: 96768 >> 8 = 378 and 60160 >> 8 = 235.
        boss.worldX = 96768;
        boss.worldY = 60160;
    }

    private static void drawStageIntro() {
        if (dialogTimer == 0) {
            panelY = 158;
            panelX = 240;
            lastCommand2 = -1;
            if (gameMode == 32) {
                lastSelection = 81;
            } else if (gameMode == 1) {
                lastSelection = 82;
            } else if (gameMode == 4) {
                if (saveData[20] < 3) {
                    lastSelection = 191;
                } else if (saveData[20] < 8) {
                    lastSelection = 193;
                    lastCommand2 = 197 + saveData[20] - 3;
                } else {
                    lastSelection = 194;
                    lastCommand2 = 197 + saveData[20] - 8;
                }
            }
        }
        ++dialogTimer;
        boolean anchored = false;
        // The panel slides left 46 pixels a frame from 240 until it passes -138 (nine steps), then
        // rises 16 a frame from 158. Once it is above 115 the timer jumps to 20.
        if (dialogTimer < 20) {
            if (panelX > -138) {
                panelX -= 46;
            } else {
                panelY -= 16;
                if (panelY < 115) {
                    anchored = true;
                    dialogTimer = 20;
                }
            }
        } else if (dialogTimer < 22) {
            anchored = true;
            panelY += 16;
            if (panelY > 115) {
                panelY = 115;
            }
        } else {
            anchored = true;
        }
        int slideX = panelX;
        if (dialogTimer > 42) {
            needsRedraw = false;
        }
        int fillX = 0;
        // The white edge strip is drawn only while part of it is on screen, and it is clipped at x
        // 0.
        if (slideX > -6) {
            fillX = slideX + 6;
            int edgeX = slideX;
            int edgeWidth = 6;
            if (edgeX < 0) {
                edgeWidth = edgeX + 6;
                edgeX = 0;
            }
            // Subtraction binds before the shift, so the height is (160 - panelY) * 2; at panelY
            // 115 it is 90.
            drawBox(16777215, -1, edgeX, panelY, edgeWidth, 160 - panelY << 1);
        }
        int top = panelY;
        drawBox(16502133, -1, fillX, top, 240, 160 - top << 1);
        if (anchored) {
            drawString(strings[179], 120, 134, 16);
            drawBox(6048337, -1, 40, 171, 160, 15);
            drawString(strings[lastSelection], 120, 175, 8208);
            if (lastCommand2 != -1) {
                drawBox(6048337, -1, 40, 186, 160, 15);
                drawString(strings[lastCommand2], 120, 190, 8208);
            }
            // Choice 0 shows the player name and the frame stored at saveData[74]; any other
            // choice uses its own string and frame.
            drawString(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 70, 139, 8208);
            drawString(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 170, 161, 8208);
            drawBox(0, -1, 64, 121, 18, 14);
            drawBox(0, -1, 166, 143, 18, 14);
            sprites[26].drawFrameCell(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 62, 119, 0, 0, -1);
            sprites[26].drawFrameCell(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 164, 141, 0, 0, -1);
        }
    }
    static void resetStage() {
        byte[] rec = readChunk(openResource(strings[44]), 62 + cancelCode);
        // Placement entries are 4 shorts each: unit index, x, y, animation.
        int count = readShortBE(rec, 0) - 2;
        int p = 2;
        for (int i = 0; i < 8; ++i) {
            // All units are parked far to the left (-1000 << 8) and disabled first, so units not
            // listed in the record stay out of play.
            units[i].worldX = -256000;
            units[i].setAction(-1);
            units[i].selected = false;
            units[i].flags = i < 4 ? 4 : 262144;
        }
        for (int i = 0; i < count; ++i) {
            int idx = readShortBE(rec, p += 2);
            units[idx].worldX = readShortBE(rec, p += 2) << 8;
            units[idx].worldY = readShortBE(rec, p += 2) << 8;
            units[idx].setAnimation(readShortBE(rec, p += 2), units[idx].mirror);
            units[idx].setAction(0);
        }
        if (cancelCode != 10) {
            units[0].flags = 2;
        }
        specialMeter[1] = 0;
        specialMeter[0] = 0;
        pendingMeterPoints[1] = 0;
        pendingMeterPoints[0] = 0;
        if (cancelCode == 9) {
            specialMeter[0] = 40;
        }
        units[3].flags = 1;
        units[7].flags = 65536;
        matchBall.setAnimation(readShortBE(rec, p += 2), matchBall.mirror);
        matchBall.worldX = readShortBE(rec, p += 2) << 8;
        matchBall.worldY = readShortBE(rec, p += 2) << 8;
        matchBall.addFlags(0);
        int cursorFlag = readShortBE(rec, p += 2);
        if (cursorFlag != -1) {
            matchBall.addFlags(1);
            matchBall.pendingTarget = matchBall.targetIndex = cursorFlag;
            units[cursorFlag].selected = true;
            followHero = units[cursorFlag].teamFlag;
            if (cursorFlag >= 4) {
                // swap the low and high halves of each side mask
                for (int q = 0; q < 8; ++q) {
                    // Swapping halves moves every side mask to the other group when the controlled
                    // unit is in the second group; for example 4 becomes 262144 and 262144 becomes
                    // 4. All masks set above must be final before this loop runs.
                    units[q].flags = (units[q].flags & 0xFFFF) != 0 ? units[q].flags << 16 : units[q].flags >> 16;
                }
            }
        } else {
            matchBall.addFlags(8);
            matchBall.pendingTarget = matchBall.targetIndex = -1;
        }
        offsetX = readShortBE(rec, p += 2);
        offsetY = readShortBE(rec, p += 2);
        enemyData = null;
        enemyData = new int[45];
        gameStarted = true;
        dialogTimer = 0;
        endFlag = false;
        needsRedraw = false;
        matchLimitType = 4;
        goalTarget = 100;
        choiceFlag = false;
        Bounds.inputLocked = false;
        Bounds.moveLocked = false;
        combo = -1;
        Bounds.penaltyCount = 0;
        Bounds.bonusCount = 0;
        Bounds.missCount = 0;
        Bounds.defendCount = 0;
        Bounds.attackCount = 0;
        Bounds.moveCount = 0;
        changeState(0, 0);
        // cancelCode indexes both stageGoals and the record number. The clear screen shows it as
        // cancelCode + 1 of 11.
        Bounds.stageGoal = Bounds.stageGoals[cancelCode];
        if (cancelCode < 9) {
            hintShown = false;
        }
        resetKeys();
        resetLevelIfRequested();
    }
    private static void drawStageClear() {
        int offs = 0;
        int idx = 0;
        int sc = 0;
        if (choiceFlag) {
            actionPhase = 2;
            drawBox(0, -1, 0, 0, 240, 44);
            drawBox(0, -1, 0, 276, 240, 44);
            if (drawPanelFrame(dialogTimer < 20)) {
                highlightText = true;
                drawString(strings[222], 76, 281, -1627381504);
                highlightText = false;
                ++dialogTimer;
                // When hasSave is false at frame 20, the next page starts and the timer restarts.
                // Otherwise the prompt shows from frame 21 and is resolved at frame 22.
                if (dialogTimer == 20 && !hasSave) {
                    pageStart = pageEnd;
                    dialogTimer = 0;
                    return;
                }
                if (dialogTimer >= 21) {
                    drawBox(0, -1, 0, 150, 240, 32);
                    drawString(strings[141], 120, 160, 17);
                    if (dialogTimer == 22) {
                        dialogTimer = 0;
                        actionPhase = 0;
                        if (bonusUnlocked) {
                            cancelCode = -1;
                            saveData[20] = 1;
                            rollLevelSlots();
                            loadMenuResources();
                            switchScreen(76, 0);
                            return;
                        }
                        if (confirmed) {
                            releaseResources();
                            setupQuickMatch(true);
                        }
                    }
                }
            }
            return;
        }
        idx = 223 + cancelCode;
        offs = 0;
        specialMeter[1] = 0;
        if (cancelCode < 9) {
            specialMeter[0] = 0;
        } else if (cancelCode == 10) {
            specialMeter[0] = 0;
            specialMeter[1] = 100;
            idx += 2;
            ++dialogTimer;
        } else if (cancelCode == 9) {
            if (!Bounds.challengeActive) {
                // Stage 9 blinks the box on 5 of every 10 frames until specialMeter[0] reaches 50.
                if (specialMeter[0] < 50 && dialogTimer % 10 < 5) {
                    sc = 1;
                } else if (specialMeter[0] >= 50) {
                    ++idx;
                }
            } else {
                idx += 2;
                offs = 3;
            }
            ++dialogTimer;
        }
        drawString(strings[idx], 120, 42 + offs, -436199152);
        if (sc != 0) {
            drawBox(-1, 16777215, 22, 20, 74, 8);
        }
        drawString(new StringBuffer().append(cancelCode + 1).append("/").append(11).toString(), 120, 300, 8208);
        checkHintUnlock();
        // The headers stay visible until the hint is shown, then blink on 3 of every 6 ticks.
        if (blinkTick % 6L < 3L || !hintShown) {
            drawSoftkeys(true, -1, 74);
        }
    }
    private static void checkHintUnlock() {
        // Only stage 0 checks for a press, and checking stops after the first one.
        if (!hintShown && cancelCode == 0 && (isKeyPressed(4100) || isKeyPressed(16392) || isKeyPressed(1025) || isKeyPressed(65538) || isKeyPressed(512) || isKeyPressed(2048) || isKeyPressed(32768) || isKeyPressed(131072))) {
            hintShown = true;
        }
    }
    public static void resetLevelIfRequested() {
        if (activeTileId == 0 || activeTileId == 1) {
            if (sequenceType == 0) {
                specialMeter[0] = 0;
            } else if (sequenceType == 1) {
                // Theme 1 lowers specialMeter[0] by 50 without going below zero; for example 80 becomes
                // 30 and 30 becomes 0.
                specialMeter[0] = specialMeter[0] - 50 < 0 ? 0 : specialMeter[0] - 50;
            } else {
                specialMeter[1] = 0;
            }
            // Clearing activeTileId makes this reset run once per request.
            activeTileId = -1;
            actionArg = 0;
            frameMillis = 80;
            lastAction2 = -1;
            isMuted = false;
            sequenceIndex = 0;
            sequenceActive = false;
            actionPhase = 0;
            Bounds.actionCounter = 0;
            exitRequested = true;
            resetKeys();
            sequenceOk = false;
            sequenceGrade = -1;
            Bounds.challengeType = 0;
            Bounds.challengeActive = false;
            Bounds.hoverUnit = -1;
            Bounds.blockerIndex = -1;
            animationAction = -1;
        }
    }
    private static void shakeCamera() {
        // The post-decrement gives exactly shakeTimer frames of shake, alternating ±2 each frame
        // and starting at -2 from rest.
        if (shakeTimer-- > 0) {
            offsetX2 = offsetX2 < 0 ? 2 : -2;
            offsetY2 = offsetY2 < 0 ? 2 : -2;
        } else {
            offsetX2 = offsetY2 = 0;
        }
    }


    public static int allKeys;
    public static int digitKey;
    public static int pendingReleases;
    public static int currentKeyMask;
    public static int resultScore = 0;
    public static int resultBonus = 0;
    public static int resultTime = 0;
    public static short[] cameraHistory = new short[130];
    public static short[] animHistory = new short[1560];
    static int tileMinX;
    static int tileMinY;
    static int tileMaxX;
    static int tileMaxY;
    public static short viewTop = 0;
    /**
     * Rows needed to cover viewHeight, rounded up: 320 gives 20.
     */
    /**
     * One tile row more than the view: 21 rows of 16 give 336 px when viewHeight is 320. Drawing
     * 16 columns into 256 px likewise leaves one spare column.
     */
    public static final int[] fontSpriteIndices = {12, 23, 25};
    public static boolean drawTextEnabled = true;
    public static boolean textWrapped = false;
    public static boolean hidden;
    public static int playingMusic;

    private static void updateCamera()
    {
        if (!replaying)
        {
            int followNear = 0;
            // Positions and speeds carry 8 fractional bits; the camera works in whole pixels.
            int targetX = matchBall.worldX >> 8;
            int targetY = matchBall.worldY >> 8;
            int speedX = matchBall.deltaX >> 8;
            int speedY = 0;
            if (matchBall.isFollowing())
            {
                targetX = units[matchBall.targetIndex].worldX >> 8;
                targetY = units[matchBall.targetIndex].worldY >> 8;
                speedX = units[matchBall.targetIndex].stepX >> 8;
                speedY = units[matchBall.targetIndex].stepY >> 8;
                if (matchBall.targetIndex != 3 && matchBall.targetIndex != 7)
                {
                    if (followHero && targetX < 450) {
                        followNear = 1;
                    }
                }
                else
                {
                    // For targets 3 and 7 the horizontal step is forced to 12 px per call.
                    speedX = 10;
                }
            }
            // While focusTimer is counting, the first 14 calls only widen the offset. On the 15th
            // call the camera jumps so the focus point sits at (120, 160), the centre of the
            // 240x320 screen. After that it follows the focus point.
            if (actionType >= 0)
            {
                actionType++;
                if (actionType >= 15)
                {
                    if (CombatSprite.nearestEnemy >= 0 && CombatSprite.nearestEnemy <= 7)
                    {
                        targetX = units[CombatSprite.nearestEnemy].worldX >> 8;
                        targetY = units[CombatSprite.nearestEnemy].worldY >> 8;
                        speedX = units[CombatSprite.nearestEnemy].stepX >> 8;
                        speedY = units[CombatSprite.nearestEnemy].stepY >> 8;
                    }
                    else
                    {
                        targetX = 450;
                        targetY = 250;
                        speedX = 2;
                    }
                    if (actionType == 15)
                    {
                        offsetX = targetX - 120;
                        offsetY = targetY - 160;
                    }
                }
                followNear = 1;
            }
            // The camera moves at most |speed| + 2 px per call toward a 5 px dead zone. A
            // stationary target gives 4 px per call.
            int step = speedX < 0 ? -speedX : speedX == 0 ? 2 : speedX;
            // Without wideCamera the target sits 115-120 px from the left edge. With wideCamera it
            // sits 40-45 px from the edge, or 120-125 px while following nearby or focusing.
            int offset = followHero ? followNear != 0 ? 80 : 0 : 75;
            if (offsetX > targetX - 40 - offset)
            {
                if (offsetX - (targetX - 40 - offset) > step + 2) {
                    offsetX = offsetX - step - 2;
                } else {
                    offsetX = targetX - 40 - offset;
                }
            }
            else if (offsetX < targetX - 45 - offset)
            {
                if (targetX - 45 - offset - offsetX > step + 2) {
                    offsetX = offsetX + step + 2;
                } else {
                    offsetX = targetX - 45 - offset;
                }
            }
            // A target without vertical speed is kept between 120 and 280 px below the camera top.
            // A moving one pulls the camera by its own speed until it is back in that band.
            if (speedY == 0)
            {
                if (offsetY > targetY - 120) {
                    offsetY = targetY - 120;
                } else if (offsetY < targetY - 280) {
                    offsetY = targetY - 280;
                }
            }
            else if (offsetY > targetY - 280 && speedY < 0 || offsetY < targetY - 120 && speedY > 0)
            {
                offsetY += speedY;
            }
            if (offsetX < 0) {
                offsetX = 0;
            } else if (offsetX > mapWidth * 16 - 240) {
                offsetX = mapWidth * 16 - 240;
            }
            if (offsetY < 0) {
                offsetY = 0;
            } else if (offsetY > mapHeight * 16 - 320) {
                offsetY = mapHeight * 16 - 320;
            }
            if (recording)
            {
                // camera position and animation state are packed per frame for replay
                cameraHistory[recordFrame] = (short) (offsetX >> 1);
                // cameraX is halved into the low 9 bits and the halved cameraY sits above them. X
                // up to 1023 fits; odd values replay one lower, e.g. 301 is stored as 150 and
                // comes back as 300.
                cameraHistory[recordFrame] |= offsetY >> 1 << 9;
                // Each of the four tracked animations owns a block of 390 shorts (130 frames times
                // 3). Each entry packs the animation id in the low byte and the frame in the high
                // byte, so both must stay below 256.
                animHistory[recordFrame * 3] = (short) (enemies[0].animId | enemies[0].frameIndex << 8);
                animHistory[390 + recordFrame * 3] = (short) (enemies[1].animId | enemies[1].frameIndex << 8);
                animHistory[780 + recordFrame * 3] = (short) (enemies[2].animId | enemies[2].frameIndex << 8);
                animHistory[1170 + recordFrame * 3] = (short) (enemies[3].animId | enemies[3].frameIndex << 8);
                return;
            }
        }
        else
        {
            offsetX = (cameraHistory[replayFrame] & 0x1ff) << 1;
            offsetY = cameraHistory[replayFrame] << 1 >> 9;
            enemies[0].animId = animHistory[replayFrame * 3] & 0xff;
            enemies[1].animId = animHistory[390 + replayFrame * 3] & 0xff;
            enemies[2].animId = animHistory[780 + replayFrame * 3] & 0xff;
            enemies[3].animId = animHistory[1170 + replayFrame * 3] & 0xff;
            enemies[0].frameIndex = animHistory[replayFrame * 3] >> 8 & 0xff;
            enemies[1].frameIndex = animHistory[390 + replayFrame * 3] >> 8 & 0xff;
            enemies[2].frameIndex = animHistory[780 + replayFrame * 3] >> 8 & 0xff;
            enemies[3].frameIndex = animHistory[1170 + replayFrame * 3] >> 8 & 0xff;
        }
    }

    private static void drawMap(int x, int y)
    {
        int minTileX = x >> 4;
        int maxTileX = minTileX + 15;
        int minTileY = y >> 4;
        int maxTileY = minTileY + mapTileCols;
        // A full redraw is needed when the view jumped farther than the buffer holds, or when
        // redrawAll was set. Otherwise only the newly exposed columns and rows are drawn below.
        if (redrawAll || (tileMinX > minTileX ? tileMinX - minTileX : minTileX - tileMinX) > 16 || (tileMinY > minTileY ? tileMinY - minTileY : minTileY - tileMinY) > viewHeight / 16 + 1)
        {
            redrawAll = false;
            tileMinX = minTileX;
            tileMinY = minTileY;
            tileMaxX = maxTileX;
            tileMaxY = maxTileY;
            drawTiles(minTileX, minTileY, maxTileX, maxTileY);
        }
        // Columns are updated before rows, and the row pass then uses the new column range, so the
        // corner tiles exposed by a diagonal scroll are drawn too.
        if (tileMinX != minTileX)
        {
            int fromX;
            int toX;
            if (tileMinX < minTileX)
            {
                fromX = tileMaxX + 1;
                toX = maxTileX;
            }
            else
            {
                fromX = minTileX;
                toX = tileMinX - 1;
            }
            drawTiles(fromX, minTileY, toX, maxTileY);
            tileMinX = minTileX;
            tileMaxX = maxTileX;
        }
        if (tileMinY != minTileY)
        {
            int fromY;
            int toY;
            if (tileMinY < minTileY)
            {
                fromY = tileMaxY + 1;
                toY = maxTileY;
            }
            else
            {
                fromY = minTileY;
                toY = tileMinY - 1;
            }
            drawTiles(minTileX, fromY, maxTileX, toY);
            tileMinY = minTileY;
            tileMaxY = maxTileY;
        }
        // the tile buffer wraps around, so the view may need up to four blits
        int srcLeft = x % 256;
        int srcTop = y % bufferHeight;
        int srcRight = (x + 240) % 256;
        int srcBottom = (y + viewHeight) % bufferHeight;
        // The buffer is 256 wide and bufferHeight tall, both larger than the 240x320 view, so a
        // source edge never equals the opposite edge. With x = 250, srcLeft is 250 and srcRight is
        // 234, so one blit is 6 px wide and the other 234 px.
        if (srcRight > srcLeft)
        {
            if (srcBottom > srcTop)
            {
                blitBuffer(srcLeft, srcTop, 240, viewHeight, 0, viewTop);
                return;
            }
            blitBuffer(srcLeft, srcTop, 240, viewHeight - srcBottom, 0, viewTop);
            blitBuffer(srcLeft, 0, 240, srcBottom, 0, viewTop + viewHeight - srcBottom);
            return;
        }
        if (srcBottom > srcTop)
        {
            blitBuffer(srcLeft, srcTop, 240 - srcRight, viewHeight, 0, viewTop);
            blitBuffer(0, srcTop, srcRight, viewHeight, 240 - srcRight, viewTop);
            return;
        }
        blitBuffer(srcLeft, srcTop, 240 - srcRight, viewHeight - srcBottom, 0, viewTop);
        blitBuffer(srcLeft, 0, 240 - srcRight, srcBottom, 0, viewTop + viewHeight - srcBottom);
        blitBuffer(0, srcTop, srcRight, viewHeight - srcBottom, 240 - srcRight, viewTop);
        blitBuffer(0, 0, srcRight, srcBottom, 240 - srcRight, viewTop + viewHeight - srcBottom);
    }

    private static void drawTiles(int fromX, int fromY, int toX, int toY)
    {
        int bufY = (fromY << 4) % bufferHeight;
        for (int row = fromY; row <= toY; row++)
        {
            int bufX = (fromX << 4) % 256;
            for (int col = fromX; col <= toX; col++)
            {
                int offset;
                // The << applies to the whole sum, giving two bytes per tile. Cells outside the
                // map are not drawn and keep the old buffer contents.
                if ((offset = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + col << 1 : -1) >= 0)
                {
                    // two bytes per tile: flags (0x80 mirror, 0x40 flip, 0x20 second tileset) and a 12-bit tile number
                    int tile = mapData[offset + 1] & 0xff | (mapData[offset] & 0xf) << 8;
                    int mirror = mapData[offset] & 0x80;
                    int flip = mapData[offset] & 0x40;
                    int useFirstSet = (mapData[offset] & 0x20) == 0 ? 1 : 0;
                    int srcY = tile / (useFirstSet != 0 ? tilesetColsA : tilesetColsB) << 4;
                    int srcX = tile % (useFirstSet != 0 ? tilesetColsA : tilesetColsB) << 4;
                    // MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180, and
                    // both together give 3, TRANS_ROT180. Bytes 0xA3, 0x05 give tile 0x305 from
                    // the second tileset, mirrored.
                    int transform = 0;
                    if (mirror != 0) {
                        transform = 2;
                    }
                    if (flip != 0) {
                        transform |= 1;
                    }
                    bufferGraphics.setClip(bufX, bufY, 16, 16);
                    Image image = useFirstSet != 0 ? tilesetImageA : tilesetImageB;
                    // Tile numbers whose row lies past the bottom of the tileset are skipped.
                    if (srcY + 16 <= image.getHeight()) {
                        bufferGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, bufX, bufY, 20);
                    }
                }
                bufX += 16;
                if (bufX >= 256) {
                    bufX -= 256;
                }
            }
            bufY += 16;
            if (bufY >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    private static void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        setClip(graphics, destX, destY, width, height);
        // The whole buffer is drawn, offset so that (srcX, srcY) lands on (destX, destY). The clip
        // limits it to the requested piece.
        drawImage(bufferImage, destX - srcX, destY - srcY);
    }

    private static void drawBox(int fillColor, int borderColor, int x, int y, int width, int height)
    {
        setClip(graphics, 0, 0, 240, 320);
        if (fillColor != -1)
        {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if (borderColor != -1)
        {
            graphics.setColor(borderColor);
            // The border runs from y - 1 to y + height, one pixel outside the fill at the top. -1
            // skips fill or border.
            drawLine(x, y - 1, x + width, y - 1);
            drawLine(x, y + height, x + width, y + height);
            drawLine(x, y - 1, x, y + height);
            drawLine(x + width, y - 1, x + width, y + height);
        }
    }

    private static void setClip(Graphics target, int x, int y, int width, int height)
    {
        target.setClip(x, y, width, height);
    }

    public static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawImage(Image image, int x, int y)
    {
        graphics.drawImage(image, x, y, 20);
    }

    private static void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawSoftkeys(boolean custom, int leftText, int rightText)
    {
        if (custom)
        {
            if (leftText >= 0) {
                drawString(strings[leftText], 3, 320 - fontSizes[0] - 3, 0);
            }
            if (rightText >= 0)
            {
                drawString(strings[rightText], 237, 320 - fontSizes[0] - 3, 32);
                return;
            }
        }
        else
        {
            // Menu labels are offsets from text 73. A negative value means no label.
            int leftItem = readRecordByte(currentMenuId + 1 + menuCursor, 2);
            int rightItem = readRecordByte(currentMenuId + 1 + menuCursor, 3);
            if (leftItem >= 0) {
                drawString(strings[73 + leftItem], 3, 320 - fontSizes[0] - 3, 0);
            }
            if (rightItem >= 0) {
                drawString(strings[73 + rightItem], 237, 320 - fontSizes[0] - 3, 32);
            }
        }
    }

    private static void drawScrollingText(String text, int y, int width, int flags)
    {
        // Moves 2 px left per tick and repeats every width / 2 ticks. The second copy at x + width
        // fills the gap. With width 200 at tick 30, the copies are at -60 and 140. Width must be
        // at least 2.
        int x = (int) (-blinkTick % (width / 2)) * 2;
        drawString(text, x, y, flags);
        drawString(text, x + width, y, flags);
    }

    private static void drawText(int textId)
    {
        // Each layout entry is two ints: x in the high 16 bits and y in the low 16 bits, then the
        // drawString flags. 0x007800A0 gives (120, 160).
        drawString(strings[textId], textLayout[textId << 1] >> 16, textLayout[textId << 1] & 0xffff, textLayout[(textId << 1) + 1]);
    }

    private static void drawTextAt(int textId, int layoutId)
    {
        drawString(strings[textId], textLayout[layoutId << 1] >> 16, textLayout[layoutId << 1] & 0xffff, textLayout[(layoutId << 1) + 1]);
    }

    // flags: 0xf000 font, 0xf0 alignment, 0xf palette, 0x100 wrap to the width in the top byte,
    // 0x200 background box, 0x800 '$' switches palette instead of font
    private static int drawString(String text, int x, int y, int flags)
    {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int maxWidth = 0;
        int fontBits = flags & 0xf000;
        int palette = flags & 0xf;
        // Reads the top byte unsigned. 255 means no wrapping: pos starts at the end, so the whole
        // text is one line.
        int wrapWidth = (flags & ~0xffffff) >> 24 & 0xff;
        int drawBackground = 0;
        int colorCodes = 0;
        if ((flags & 0x100) == 0) {
            wrapWidth = 240;
        } else if ((flags & 0x200) != 0) {
            drawBackground = 1;
        }
        int wrap = 1;
        if (wrapWidth == 255)
        {
            wrap = 0;
            pos = length;
        }
        if ((flags & 0x800) != 0) {
            colorCodes = 1;
        }
        // Paging resumes where the previous page stopped, with that page's palette.
        if (highlightText)
        {
            lineStart = pos = pageStart;
            palette = textColor;
        }
        textWrapped = false;
        int align = flags & 0xf0;
        int lineHeight = fontSizes[fontBits >> 12];
        int fontIndex = fontSpriteIndices[fontBits >> 12];
        int lineCount = 0;
        while (lineStart < length)
        {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length && wrap != 0)
            {
                char ch;
                if ((ch = text.charAt(pos)) == '^')
                {
                    pos++;
                    break;
                }
                if (ch == '|')
                {
                    pos += 2;
                    continue;
                }
                if (ch == '$')
                {
                    if (colorCodes == 0)
                    {
                        fontIndex = fontSpriteIndices[text.charAt(pos + 1) - 48];
                        lineHeight = fontSizes[text.charAt(pos + 1) - 48];
                    }
                    else
                    {
                        palette = text.charAt(pos + 1) - 48 == 0 ? 1 : 0;
                    }
                    pos += 2;
                    continue;
                }
                int charWidth;
                if (ch >= '!' && ch <= 'z') {
                    charWidth = sprites[fontIndex].getFrameWidth(ch - 33);
                } else if (ch == '\u00a9') {
                    charWidth = sprites[fontIndex].getFrameWidth(92);
                } else if (ch == '\u00a1') {
                    charWidth = sprites[fontIndex].getFrameWidth(119);
                } else if (ch >= '\u00bf' && ch <= '\u00ff') {
                    charWidth = sprites[fontIndex].getFrameWidth(charMap[ch - 191]);
                } else if (ch == '{') {
                    charWidth = sprites[fontIndex].getFrameWidth(97);
                } else {
                    charWidth = 5;
                }
                if ((lineWidth += charWidth) <= wrapWidth)
                {
                    if (ch == ' ')
                    {
                        char next = '\0';
                        if (pos + 1 < length) {
                            next = text.charAt(pos + 1);
                        }
                        // A space before '!' or ':' is not a break point, so that punctuation
                        // stays on the same line as the preceding word. Spaces measure 5 px, so
                        // the break width excludes the trailing space.
                        if (next != '!' && next != ':')
                        {
                            breakPos = pos;
                            breakWidth = lineWidth - 5;
                        }
                    }
                    else if (ch == '.')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == '!')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == ':')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    pos++;
                    continue;
                }
                // With no break point the overflowing character still ends up on this line.
                if (pos > 0) {
                    pos++;
                }
                if (breakWidth > 0)
                {
                    lineWidth = breakWidth;
                    pos = breakPos + 1;
                }
                textWrapped = true;
                break;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (drawBackground != 0) {
                // The box width comes from lastTextWidth, the widest line of the last call that
                // ran to completion, not of this text.
                drawBox(0, -1, 0, y - 2, cellWidth + x + 8, 17);
            }
            int drawX;
            if (align == 32) {
                drawX = x - lineWidth;
            } else if (align == 16) {
                drawX = x - lineWidth / 2;
            } else {
                drawX = x;
            }
            int code;
            for (int index = lineStart; index < pos && (code = text.charAt(index)) != 94; index++)
            {
                if (code == 124)
                {
                    palette = text.charAt(index + 1) - 48;
                    index++;
                }
                else if (code == 36)
                {
                    index++;
                }
                else
                {
                    if (code < 128)
                    {
                        if (code >= 33 && code <= 122)
                        {
                            code -= 33;
                        }
                        else
                        {
                            if (code != 123)
                            {
                                drawX += 5;
                                continue;
                            }
                            code = 97;
                        }
                    }
                    else if (code == 169)
                    {
                        code = 92;
                    }
                    else if (code == 161)
                    {
                        code = 119;
                    }
                    else if (code >= 191 && code <= 255)
                    {
                        code = charMap[code - 191];
                    }
                    if (y >= -lineHeight && y <= 320 + lineHeight)
                    {
                        // Glyphs left of x = 0, or any glyph while drawTextEnabled is false, are
                        // skipped but still advance, so text can start off-screen.
                        if (drawX >= 0 && drawTextEnabled) {
                            sprites[fontIndex].drawCell(graphics, code, drawX, y, 0, 0, 0, palette, -1);
                        }
                        drawX += sprites[fontIndex].getFrameWidth(code);
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            lineCount++;
            if (highlightText)
            {
                // Lines per page: 5 while a choice is pending, 3 in the large box, otherwise 2. On
                // reaching the limit, the resume position and palette are kept for the next page,
                // and lastTextWidth is left unchanged.
                int maxLines = cancelCode != -1 && !endFlag ? 5 : roundFlag ? 3 : 2;
                if (lineStart >= length)
                {
                    pageEnd = pos;
                    hasSave = true;
                }
                if (lineCount == maxLines)
                {
                    pageEnd = pos;
                    textNextColor = palette;
                    return lineCount;
                }
            }
        }
        cellWidth = maxWidth;
        return lineCount;
    }

    // replaces "~n" placeholders with names and titles before drawing
    private static void drawFormattedText(int textId, int x, int y, int flags)
    {
        String text = strings[textId];
        int pos = 0;
        int length = text.length();
        while (pos < length)
        {
            char ch;
            if ((ch = text.charAt(pos)) == '~')
            {
                int code;
                String value;
                // The character after '~' must exist; its value minus '0' selects the insert. 0-7
                // are character names, 8 and 9 the two titles (0 meaning playerName), and 'A'
                // gives 17.
                if ((code = text.charAt(pos + 1) - 48) <= 7)
                {
                    CombatSprite.selectUnitName(code, false);
                    value = nameIndex < 4 ? characterNames[nameIndex] : strings[nameIndex];
                }
                else if (code <= 9)
                {
                    int title;
                    value = (title = code == 8 ? leftChoice : rightChoice) == 0 ? playerName : strings[237 + title - 1];
                }
                else if (code == 17)
                {
                    value = strings[237 + saveData[73] + 40];
                }
                else
                {
                    value = strings[318 + (saveData[64] == 1 ? 5 : saveData[64] == 6 ? 4 : 3)];
                }
                text = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2)).toString();
                // Stepping back re-examines the inserted value, so placeholders inside it are
                // expanded too.
                pos--;
                length += value.length() - 2;
                if (pos < 0) {
                    pos = 0;
                }
                continue;
            }
            pos++;
        }
        // Adds the wrap flag 0x100. Paging applies only to this one draw.
        drawString(text, x, y, 256 + flags);
        highlightText = false;
    }

    private static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private static void drawDialog()
    {
        if (boss.animId == 2) {
            boss.setAnimation(3, boss.mirror);
        }
        short pointerX = dialogData[dialogIndex * 6 + 3];
        short pointerY = dialogData[dialogIndex * 6 + 4];
        int pointerFlip = 0;
        int boxX;
        if (pointerX < 120)
        {
            boxX = 0;
        }
        else
        {
            boxX = 78;
            pointerFlip = 1;
        }
        // The box bottom ends 3 px below the pointer. Past x = 120 the box moves to x = 78 so its
        // 160 px still fit, and the pointer is mirrored.
        int boxY = pointerY - 42 + 3;
        graphics.setColor(0);
        fillRoundRect(boxX, boxY, 160, 42, 3, 3);
        graphics.setColor(16777215);
        fillRoundRect(boxX + 1, boxY + 1, 158, 40, 3, 3);
        sprites[11].drawCell(graphics, 39, pointerX, pointerY, pointerFlip, 0, 0, 0, -1);
        highlightText = true;
        // 0x98002000 sets wrap width 152 in the top byte and font 2, which fits inside the 158 px
        // inner box.
        drawFormattedText(dialogData[dialogIndex * 6 + 1] - 3, boxX + 3, boxY + 6, -1744822272);
        // Each page stays for 42 calls before advancing. After the last page the paging state is
        // reset so the next dialog starts at its beginning.
        if (dialogTimer++ > 40)
        {
            if (!hasSave)
            {
                pageStart = pageEnd;
                textColor = textNextColor;
            }
            else
            {
                textNextColor = 0;
                textColor = 0;
                pageEnd = 0;
                pageStart = 0;
                clearBackground = false;
                hasSave = false;
                if (boss.animId == 6) {
                    boss.setAnimation(7, boss.mirror);
                } else if (boss.animId == 7) {
                    boss.setAnimation(2, boss.mirror);
                }
            }
            dialogTimer = 0;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((heldKeyBits & keyMask) != 0)
            return true;

        return false;
    }

    public static boolean isKeyPressed(int keyMask)
    {
        if ((keysPressed & keyMask) != 0)
            return true;
        return false;
    }

    private static boolean wasKeyDown(int keyMask) {
        if ((pressedKeysCopy & keyMask) != 0)
            return true;
        return false;
    }

    public static boolean hasFlag(int i, int mask) {
        if ((i & mask) != 0)
            return true;
        return false;
    }

    private static int keyToMask(int keyCode) {
        switch(keyCode) {
            case -7: return 0x100000;
            case -6: return 0x200000;
            case -5: return 0x10;
            case -4: return 0x8;
            case -3: return 0x4;
            case -2: return 0x2;
            case -1: return 0x1;
            case 35: return 0x80000;
            case 42: return 0x40000;
            case 48: case 49: case 50: case 51: case 52:
            // Digits 0-9 map to bits 0x100 through 0x20000.
            case 53: case 54: case 55: case 56: case 57: return 0x100 << (keyCode - 48);
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        digitKey=keyCode-50;
        // Return bitmask value based on key code
        currentKeyMask = keyToMask(keyCode);
        // Presses and releases are collected here between frames and applied once per frame in
        // runInput.
        pendingPresses |= currentKeyMask;
        eventTimer = 0;
        // Keys -1..-4 set firstRun and digits 2, 4, 6 and 8 (0x15400) clear it.
        if((currentKeyMask & 0xf) != 0) {
            firstRun = true;
            return;
        }
        if((currentKeyMask & 0x15400) != 0) {
            firstRun = false;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        pendingReleases |= keyToMask(keyCode);
        eventTimer=0;
        currentKeyMask =0;
    }

    public static void resetKeys()
    {
        pendingReleases =0;
        pendingPresses = 0;
        heldKeyBits = 0;
        currentKeyMask =0;
        keysPressed = 0;
        releasedKeys = 0;
        allKeys = 0;
    }

    public static void clearMenuKeys() {
        // Drops the -5 key, digit 5 and digit 0 from the held set.
        heldKeyBits &= ~0x2010;
        heldKeyBits &= ~0x100;
    }

    private static void runInput() {
        keysPressed= pendingPresses;         pressedKeysCopy = pendingPresses;
        releasedKeys  = pendingReleases;
        // pressedKeysCopy holds keys pressed since the last frame and heldKeyBits the held set. A key
        // pressed and released within one frame is not left held.
        heldKeyBits |= keysPressed;             heldKeyBits &= ~releasedKeys;
        pendingPresses = 0;         pendingReleases =0;
        // 4100 is the -3 key or digit 4 and 16392 the -4 key or digit 6. Any key event resets the
        // count.
        if((screenState==13 && (isKeyHeld(4100) || isKeyHeld(16392))) || (gameMode==16 && isKeyHeld(256))) {eventTimer++;}
        if(Bounds.isKeyPressing && keysPressed != 0 && !isKeyPressed(256)) { Bounds.isKeyPressing=false;        }
        // 8208 is the -5 key or digit 5.
        if(Bounds.isKeyHolding && keysPressed != 0 && !isKeyPressed(8208)) {Bounds.isKeyHolding = false;        }
        allKeys = 0;
        allKeys |= heldKeyBits;
        allKeys |= keysPressed;
    }

    protected final void hideNotify()
    {
        hidden = true;
        // playingMusic of -1 leaves any earlier resumeMusic in place.
        if (playingMusic != -1) {
            resumeMusic = playingMusic;
        }
        SoundThread.stopPlayer();
        for (int i = 0; i < 7; i++) {
            SoundThread.stopPlayer();
            Thread.yield();
        }
        Thread.yield();
    }


    public static Display display = null;
    public static int keyCode;
    public static int touchHeld;
    public static int touchPressed;
    public static String aboutName;
    public static String aboutText;
    static int clipOffset = -1;
    static int pendingParam;
    protected static int chunkSize;
    protected static byte[] chunkTable;
    static char[] teamNameChars = new char[6];
    static char[] editBuffer = new char[8];
    static long lastBlinkTime = 0L;
    public static int lastKey = 0;
    static boolean cursorDirty = false;
    // First letter of each keypad group (keys 2 to 9), closed by the character after 'Z'
    static final char[] charSet = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static SoundThread soundThread;
    public static int queuedMusic;
    public static int queuedAction;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;

    protected final void showNotify() {
        keysPressed = 0;
        releasedKeys = 0;
        heldKeyBits = 0;
        touchHeld = 0;
        touchPressed = 0;
        startTime = System.currentTimeMillis();
        lastBlinkTime = System.currentTimeMillis();
        resetKeys();
        dirtyFlag = true;
        if (screenState != 5 && (screenState != 10 || frameCounter >= 20)) {
            if (screenState == 3 && hasBackdrop) {
                menuCursor = 0;
            } else if (screenState != 8 && GameCanvas.resumeMusic >= 0 && screenState != 4) {
                soundThread.playMusic(GameCanvas.resumeMusic);
                GameCanvas.resumeMusic = -1;
            }
        } else if (cancelCode >= 0 && bonusUnlocked && screenState == 5) {
            screenState = 8;
            GameCanvas.loadPhase = 0;
            GameCanvas.CURRENT_PAGE = 2;
            dirtyFlag = true;
            hasBackdrop = true;
        } else {
            switchScreen(40, 0);
        }
        hidden = false;
    }

    private static void loadStrings() {
        try {
            DataInputStream dis = openResource("/str.bin");
            strings = new String[dis.readUnsignedShort()];
            textLayout = new int[strings.length * 2];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
                if (dis.readByte() == 1) {
                    textLayout[i * 2] = dis.readInt();
                    textLayout[i * 2 + 1] = dis.readInt();
                }
            }
            closeStream(dis);
            dis = openResource("/about.bin");
            dis.readUnsignedShort();
            aboutName = dis.readUTF();
            dis.readByte();
            aboutText = dis.readUTF();
            closeStream(dis);
            strings[555] += aboutName;
            strings[556] += aboutText;
            loadAppProperties();
            showHints = checkSaveSlots();
        } catch (Exception e) {
        }
    }

    // Builds one frame as an image: shared header, the frame's own data, shared footer
    public static Image createFrameImage(byte[] frames, int frame) {
        int headerSize = readUnsignedShortLE(frames, 0);
        int footerSize = readUnsignedShortLE(frames, 2);
        int frameSize = readUnsignedShortLE(frames, 4);
        byte[] buffer = new byte[headerSize + footerSize + frameSize];
        System.arraycopy(frames, 6, buffer, 0, headerSize);
        System.arraycopy(frames, 6 + headerSize, buffer, headerSize + frameSize, footerSize);
        System.arraycopy(frames, 6 + headerSize + footerSize + 2 + frame * frameSize, buffer, headerSize, frameSize);
        return Image.createImage(buffer, 0, headerSize + frameSize + footerSize);
    }

    private static int readUnsignedShortLE(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    public static DataInputStream openResource(String name) {
        return new DataInputStream(new Object().getClass().getResourceAsStream(name));
    }

    public static byte[] readChunk(DataInputStream in, int index) {
        try {
            seekChunk(in, index);
            byte[] chunk = new byte[chunkSize];
            in.readFully(chunk);
            in.close();
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the table of chunk end offsets, then skips to the start of the requested chunk
    private static void seekChunk(DataInputStream in, int index) throws Exception {
        chunkSize = in.readUnsignedShort();
        chunkTable = new byte[chunkSize * 2];
        in.readFully(chunkTable);
        int start = 0;
        if (index > 0) {
            start = readUnsignedShortBE(chunkTable, (index - 1) * 2);
            if (drawHeaderAndList) {
                start += 65536;
            }
        }
        chunkSize = readUnsignedShortBE(chunkTable, index * 2) - start;
        if (drawHeaderAndList) {
            chunkSize += 65536;
        }
        in.skip(start);
    }

    private static int readUnsignedShortBE(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | (data[offset + 1] & 255);
    }

    private static int readShortBE(byte[] data, int offset) {
        return data[offset] << 8 | (data[offset + 1] & 255);
    }

    private static void writeShortBE(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) (value & 255);
        data[offset] = (byte) ((value >> 8) & 255);
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
        collectGarbage();
    }

    private static void updateNameEntry() {
        drawScreenBackground(false);
        int offset;
        char[] ptr;
        int s;
        int y;
        int width;
        int x;
        if (currentMenuId == 52) {
            drawText(204);
            drawMessageBox(strings[207] + " 1/2");
            offset = 21;
            ptr = teamNameChars;
            s = 6;
            y = 88;
            width = 64;
            x = 90;
        } else {
            if (characterIndex == 0) {
                drawMessageBox(strings[236] + " 1/3");
            } else {
                drawMessageBox(strings[208] + "-" + characterIndex + "   1/3");
            }
            if (characterIndex == 0) {
                drawTextAt(205, 204);
                offset = 28;
            } else if (characterIndex == 1) {
                drawTextAt(206, 204);
                offset = 37;
            } else if (characterIndex == 2) {
                drawTextAt(206, 204);
                offset = 46;
            } else {
                drawTextAt(206, 204);
                offset = 55;
            }
            ptr = nameBuffer;
            s = 8;
            y = 78;
            width = 84;
            x = 80;
        }
        if (ptr[0] != '\u0000' && cursorPos2 > 0) {
            drawSoftkeys(true, 79, 78);
        } else {
            cursorPos2 = 0;
            drawSoftkeys(true, -1, 75);
        }
        drawBox(5325117, -1, y, 140, width, 20);
        for (int j = 0; j < s; ++j) {
            editBuffer[j] = ptr[j];
            drawString(String.valueOf(editBuffer[j]), x + j * 10, 146, 8192);
            if (j == cursorPos2 && GameCanvas.blinkTick % 12L >= 6L) {
                drawString("-", x + j * 10, 146 + 7, 8192);
            }
        }
        if (currentKeyMask != 0) {
            if ((currentKeyMask & 8) != 0) {
                if (ptr[cursorPos2] != '\u0000') {
                    ++cursorPos2;
                    if (cursorPos2 > s - 1) {
                        cursorPos2 = s - 1;
                    } else {
                        GameCanvas.lastKey = 0;
                    }
                    GameCanvas.cursorDirty = false;
                }
            } else if ((currentKeyMask & 1048576) != 0) {
                GameCanvas.lastKey = 0;
                if (cursorPos2 > 0) {
                    if (ptr[cursorPos2] == '\u0000') {
                        --cursorPos2;
                    }
                    ptr[cursorPos2] = 0;
                    GameCanvas.cursorDirty = true;
                } else {
                    char[] EL = new char[s];
                    cursorPos2 = 0;
                    if (currentMenuId == 52) {
                        switchScreen(51, saveData[18]);
                    } else {
                        int n2 = 0;
                        for (int j = 0; j < s; ++j) {
                            GameCanvas.saveData[offset + j] = (byte) EL[j];
                            if (EL[j] != '\u0000') {
                                ++n2;
                            }
                        }
                        characterNames[characterIndex] = new String(EL, 0, n2);
                        if (characterIndex == 0) {
                            switchScreen(53, 0);
                        } else if (characterIndex == 1) {
                            switchScreen(81, 0);
                        } else {
                            --characterIndex;
                            switchScreen(67, 0);
                        }
                    }
                    resetKeys();
                }
            } else if ((currentKeyMask & 2097152) == 0 && (currentKeyMask & 16) == 0 || cursorPos2 <= 0) {
                if ((currentKeyMask & 261120) != 0) {
                    cycleCharacter(s, ptr);
                    GameCanvas.lastBlinkTime = System.currentTimeMillis();
                }
            } else {
                if (ptr[0] == '\u0000') {
                    return;
                }
                GameCanvas.lastKey = 0;
                int n3 = 0;
                for (int j = 0; j < s; ++j) {
                    saveData[offset + j] = (byte) ptr[j];
                    if (ptr[j] != '\u0000') {
                        ++n3;
                    }
                }
                if (currentMenuId == 52) {
                    playerName = new String(ptr, 0, n3);
                    switchScreen(53, 0);
                } else {
                    copyStats(-1);
                    characterNames[characterIndex] = new String(ptr, 0, n3);
                    switchScreen(62, 0);
                    dataBlocks[GameCanvas.characterIndex][10] = 100;
                }
                resetKeys();
            }
            currentKeyMask = 0;
        } else {
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - GameCanvas.lastBlinkTime > 1000L) {
                if (cursorPos2 < s - 1) {
                    if (ptr[cursorPos2] != '\u0000' && GameCanvas.cursorDirty) {
                        GameCanvas.cursorDirty = false;
                        ++cursorPos2;
                        GameCanvas.lastKey = 0;
                    }
                }
                GameCanvas.lastBlinkTime = currentTimeMillis;
            }
        }
    }

    // Multi-tap text entry: the same key cycles its letters, another key moves on to the next position
    private static void cycleCharacter(int length, char[] chars) {
        cursorDirty = true;
        if ((currentKeyMask & lastKey) == 0 && lastKey != 0) {
            if (cursorPos2 < length - 1) {
                cursorPos2++;
                chars[cursorPos2] = charSet[digitKey];
                lastKey = currentKeyMask;
            }
        } else {
            if (lastKey == 0 && charSet[digitKey] != chars[cursorPos2]) {
                chars[cursorPos2] = (char) (charSet[digitKey] - 1);
            }
            chars[cursorPos2]++;
            if (chars[cursorPos2] >= charSet[digitKey + 1] || chars[cursorPos2] <= charSet[digitKey] - 1) {
                chars[cursorPos2] = charSet[digitKey];
            }
            lastKey = currentKeyMask;
        }
        currentKeyMask = 0;
    }

    private static void vibrateIfEnabled() {
        try {
            if (GameCanvas.saveData[2] == 1) {
                display.vibrate(1000);
            }
        } catch (Exception e) {
        }
    }

    private static void processPending() {
        if (queuedAction != -1) {
            soundThread.requestStop();
            queuedAction = -1;
        } else if (queuedMusic != -1) {
            soundThread.requestMusic(queuedMusic);
            queuedMusic = -1;
        }
    }

    private static void forwardMenuEvent(int action) {
        if (soundThread != null) {
            soundThread.preloadSounds(action);
        }
    }

    public static void requestScreen(int screen) {
        if (gameMode == 16 && screen > 3) {
            return;
        }
        if (saveData[1] != 0 && screen != playingMusic) {
            queuedMusic = screen;
        }
    }

    private static void resetPending() {
        queuedAction = 0;
        queuedMusic = -1;
    }

    private static void initSaveData() {
        byte noAsk = GameCanvas.saveData[64];
        for (int i = 17; i < GameCanvas.saveData.length; ++i) {
            GameCanvas.saveData[i] = 0;
        }
        GameCanvas.saveData[64] = noAsk;
        GameCanvas.saveData[66] = 1;
        GameCanvas.saveData[74] = 52;
        final byte[] data = readChunk(openResource("/Team.bin"), 0);
        int p = 2;
        for (int i = 0; i < 7; ++i) {
            p += 2;
            GameCanvas.saveData[75 + i] = (byte) readShortBE(data, p);
        }
        p = 16;
        for (int s = 0; s < 4; ++s) {
            p += 2;
            for (int j = 0; j < 10; ++j) {
                if (s < 3 && j >= 8) {
                    continue;
                }
                p += 2;
                GameCanvas.saveData[82 + s * 13 + j] = (byte) readShortBE(data, p);
            }
            GameCanvas.saveData[82 + s * 13 + 10] = (byte) s;
        }
        GameCanvas.saveData[94] = 10;
        teamNameChars = new char[6];
        playerName = new String(teamNameChars);
        nameBuffer = new char[8];
        characterNames[0] = new String(nameBuffer);
        characterNames[1] = new String(nameBuffer);
        characterNames[2] = new String(nameBuffer);
        characterNames[3] = new String(nameBuffer);
        characterIndex = 0;
    }

    private static void adjustStats(int x, int s) {
        int add = s;
        int step = s;
        if (s == -1) {
            add = 0;
            step = ((saveData[20] <= 8) ? 3 : 0);
        } else if (saveData[20] <= 8) {
            step = s;
        } else {
            step = 0;
        }
        for (int l = add; l <= step; ++l) {
            int n = readUnsignedShortBE(saveData, 82 + (l + 1) * 13 - 2) + x;
            int n2 = 0;
            for (int j = 0; j < 4; ++j) {
                n2 += saveData[82 + l * 13 + rankOrder[l][j]];
            }
            if (n + n2 > 400) {
                n = 400 - n2;
            }
            writeShortBE(saveData, 82 + (l + 1) * 13 - 2, n);
        }
    }

    private static void copyStats(int flag) {
        int step = flag;
        if (flag == -1) {
            dataBlocks = new byte[4][13];
            step = 3;
        }
        for (int i = 0; i <= step; ++i) {
            for (int j = 3; j < 13; ++j) {
                if (flag == -1) {
                    dataBlocks[i][j] = saveData[82 + i * 13 + j];
                } else {
                    saveData[82 + i * 13 + j] = dataBlocks[i][j];
                }
            }
        }
        cursorY = 0;
    }

    private static void distributePoints() {
        for (int s = 3; s < 13; ++s) {
            dataBlocks[characterIndex][s] = saveData[82 + characterIndex * 13 + s];
        }
        int n = readUnsignedShortBE(dataBlocks[characterIndex], 11);
        if (n > 0) {
            while (n > 0) {
                int nextInt = Sprite.randomInRange(0, 4);
                int n2 = 1;
                for (int i = 0; i < 4; ++i) {
                    if (dataBlocks[characterIndex][rankOrder[characterIndex][(nextInt + i) % 4]] < 100) {
                        final byte[] array = dataBlocks[characterIndex];
                        final int n3 = rankOrder[characterIndex][(nextInt + i) % 4];
                        ++array[n3];
                        --n;
                        n2 = 0;
                        break;
                    }
                }
                if (n2 == 0) {
                    continue;
                }
                break;
            }
            writeShortBE(dataBlocks[characterIndex], 11, n);
            dirty = true;
        }
    }

    private static void syncRecordStore(boolean flag) {
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int nextRecordId = 0;
            if (!recordEnum.hasNextElement()) {
                initSaveData();
                saveData[6] = (byte) 1;
                saveData[3] = (byte) -1;
                saveData[0] = (byte) 0;
                saveData[7] = (byte) 1;
                saveData[1] = (byte) 1;
                saveData[2] = (byte) 1;
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            if (flag) {
                if (recordEnum.hasNextElement()) {
                    nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveData, 0, saveData.length);
                }
            } else {
                if (recordEnum.hasNextElement()) {
                    nextRecordId = recordEnum.nextRecordId();
                    recordStore.getRecord(nextRecordId, saveData, 0);
                }
                int n = 0;
                for (int i = 0; i < 6; ++i) {
                    if (saveData[21 + i] == 0) {
                        break;
                    }
                    teamNameChars[i] = (char) saveData[21 + i];
                    ++n;
                }
                playerName = new String(teamNameChars, 0, n);
                int n2 = 0;
                for (int j = 0; j < 8; ++j) {
                    if (saveData[28 + j] == 0) {
                        break;
                    }
                    nameBuffer[j] = (char) saveData[28 + j];
                    ++n2;
                }
                characterNames[0] = new String(nameBuffer, 0, n2);
                int n3 = 0;
                for (int k = 0; k < 8; ++k) {
                    if (saveData[37 + k] == 0) {
                        break;
                    }
                    nameBuffer[k] = (char) saveData[37 + k];
                    ++n3;
                }
                characterNames[1] = new String(nameBuffer, 0, n3);
                int n4 = 0;
                for (int l = 0; l < 8; ++l) {
                    if (saveData[46 + l] == 0) {
                        break;
                    }
                    nameBuffer[l] = (char) saveData[46 + l];
                    ++n4;
                }
                characterNames[2] = new String(nameBuffer, 0, n4);
                int n5 = 0;
                for (int i2 = 0; i2 < 8; ++i2) {
                    if (saveData[55 + i2] == 0) {
                        break;
                    }
                    nameBuffer[i2] = (char) saveData[55 + i2];
                    ++n5;
                }
                characterNames[3] = new String(nameBuffer, 0, n5);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
        } catch (Exception ex) {
        }
    }

    public static boolean exclusiveOr(final boolean b, final boolean b2) {
        return (!b && b2) || (b & !b2);
    }

}
