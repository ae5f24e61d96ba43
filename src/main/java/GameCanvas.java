import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*===========================================================================================*/
/*  GameCanvas surface                                                                       */
/*===========================================================================================*/
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Menu state lives in static fields shared by every update method, so each screen's update
     * reads and changes the same counters, such as FPSCounter, CURRENT_MODE and cur_slide.
     */
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean running;
    public static boolean paused = false;
    public static boolean launchPending = false;
    public static long startTime;
    public static long TIMER;
    public static int gameState;
    public static int prevState;
    public static int nextState;
    public static int stateFrame;
    public static int keyCurrent;
    public static int keyPrevious;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    public static int keyRepeatCount;
    public static int lastKeyCode;
    public static Random rand = new Random();
    public static Sprite2[] GAME_SPRITES;
    public static int sprite_pos_1;
    public static int sprite_pos_2;
    public static int selectedLevel;
    static String CHOOSEN_OPTION = null;
    static int NEXT_SCREEN;
    static int offsetX;
    static int offsetY;
    static int offsetX2;
    static int offsetY2;
    static Actor[] actors;
    static int CURRENT_PAGE;
    static int FPSCounter;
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
    public static boolean loading;
    public static boolean SCREEN_PAINTED = true;
    static int bannerY;
    static int c_size;
    public static int[] answerIndexes;
    public static long Game_TkTimer;
    public static int GAMEDIFF;
    /**
     * GAMEDIFF 0..3 picks one of the first four entries into Game_TkTimer. GAMEDIFF 4..7 picks 3,
     * 5, 10 or 15 into FRAME_DURATION.
     */
    public static final int[] delayTable = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int FRAME_DURATION = 5;
    static int selectedIndex;
    static boolean resumeRequested;
    public static int ACTION_PHASE;
    public static final int[] diff_font_size = {14, 11, 12};
    public static boolean canContinue = true;
    public static boolean compactRows = false;
    public static int pendingScreen = -1;
    public static int selectedDifficulty;
    static byte[] saveData;
    public static byte[][] slotData;
    public static int levelMenuCursor;

    /*-------------------------------------------------------------------------------------------*/
    /*	canvas update Splash                                                                        */
    /*-------------------------------------------------------------------------------------------*/
    private static void updateSplash()
    {
        if (!loading)
        {
            drawScreenBackground(loading);
            drawTextBlock(strings[136], 120, 145, (0x000000 | 0x00000010));
            drawMenuHeaders(true, 0x00000049, 0x0000004c);
        }
        else
        {
            // The map is repainted only once after SCREEN_PAINTED is set, not on every frame.
            if (SCREEN_PAINTED)
            {
                SCREEN_PAINTED = false;
                drawMapAt(offsetX + offsetX2, offsetY + offsetY2);
                paintWorld(false);

                if (FPSCounter == 0)
                {
                    // drawRGB reads 240 pixels per row for 0x2c rows from answerIndexes, so that
                    // array must hold at least 240 * 44 = 10560 entries.
                    ensureBackBuffer(0x2c);
                    graphics.drawRGB(answerIndexes, 0, 240, 0, 135, 240, 0x2c, true);

                    drawMenuHeaders(true, 0x00000049, 0x0000004c);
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

            if (FPSCounter == 0)
            {
                drawTextBlock(strings[i], 120, 145, (0x000000 | 0x00000010));
            }
        }

        // FPSCounter is a frame countdown here. It is set to 1 on confirm, and the panel keeps
        // being drawn while it is non-zero.
        if (FPSCounter != 0)
        {
            drawPanel(0, -1, 0, 150, 240, 0x20);
            drawTextBlock(strings[141], 120, 160, (0x000000 | 0x00000011));

            // Post-increment: the value is 1 on the first frame and 2 on the second, so the action
            // fires on the second frame after confirm and never again until FPSCounter is reset.
            if (FPSCounter++ == 2)
            {
                if (CURRENT_PAGE == 0)
                {
                    initSprites2();
                    switchScreen(0x18, 0);
                    AUTOSAVE_FLAG = true;
                    NEXT_SCREEN = 5;
                }
                else if (CURRENT_PAGE == 2)
                {
                    loading = false;
                    selectedIndex = -1;
                    saveData[20] = 1;
                    rollLevelSlots();
                    initSprites2();
                    switchScreen(0x4c, 0);
                }
            }
        }

        if (isKeyPressed(2105360))
        {
            if (CURRENT_PAGE == 0)
            {
                FPSCounter = 1;
                SCREEN_PAINTED = true;

                drawPanel(0, -1, 0, 150, 240, 0x20);
                drawTextBlock(strings[141], 120, 160, (0x000000 | 0x00000011));
            }
            else if (CURRENT_PAGE == 1)
            {
                running = false;
            }
            else if (CURRENT_PAGE == 2)
            {
                FPSCounter = 1;
                SCREEN_PAINTED = true;
            }
            else
            {
                screenState = 5;
                loading = false;
                answerIndexes = null;
            }

            // Every confirm branch drops the pixel buffer, even the ones that already cleared it.
            answerIndexes = null;
        }
        else if (isKeyPressed(1048576/*0x0100000*/)) //back
        {
            if (!loading)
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
                    loading = false;

                    answerIndexes = null;

                    if (pendingScreen >= 0)
                    {
                        requestScreen(pendingScreen);
                        // Reset so the queued screen is requested only once.
                        pendingScreen = -1;
                    }
                }
                else if (CURRENT_PAGE == 3)
                {
                    screenState = 5;
                    loading = false;

                    answerIndexes = null;

                    actors[1].setAnimation(0, actors[1].animFlags);
                    ACTION_PHASE = 2;
                    resumeRequested = true;
                }
                else
                {
                    switchScreen(40, 0);
                    SCREEN_PAINTED = true;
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
        drawTextBlock(strings[102/*0x0066*/], 120, 140, -603979504);
        drawMenuHeaders(true, 0x00000049, 0x0000004c);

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
        drawMenuHeaders(true, 0x0000004a, 0x0000004b);
        drawTextBlock(strings[203], 35, 104, 0);

        int i;
        int k;

        for (i = 0; i < 3; i++)
        {
            k = (CURRENT_MODE == i) ? 0x201 : 0x0000000;
            // 35 + i + 20 reads labels 55, 56 and 57. The focused row gets style 0x201.
            drawTextBlock(strings[35 + i + 20], 50, 104 + 25 * (i + 1), k);

            if (CURRENT_MODE == i)
            {
                drawSpriteFrame(23, 0, TIMER, 35, 104 + 25 * (i + 1), 0, -1);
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
        bannerY = 82;
        drawScreenBackground(false);
        // Left header id. It is set to -1 for a locked level, which both hides that header and
        // blocks starting.
        int i = 74/*0x4a*/; //menu headings or softkeys

        // The sprite is built lazily. The loading frame is drawn, keys are cleared so presses made
        // during the load don't act, and the frame ends early.
        if (GAME_SPRITES[27] == null)
        {
            drawLayoutItem(5 * 28 + 1);

            GAME_SPRITES[27] = new Sprite2(createFrameImage(openResource(strings[32]), 0), 0);
            GAME_SPRITES[27].buildFrameCache(0, 0, -1, -1, false);
            GAME_SPRITES[27].buildFrameCache(1, 0, 0, -1, false);
            GAME_SPRITES[27].buildFrameCache(2, 0, 0, -1, false);
            GAME_SPRITES[27].buildFrameCache(3, 1, 1, -1, false);
            GAME_SPRITES[27].buildFrameCache(4, 1, 1, -1, false);

            resetKeys();
            NEXT_SCREEN = 1;

            return;
        }

        if (levelMenuCursor == 2)
        {
            drawPanel(0, -1, 0, 184, 240, 68);
        }
        else
        {
            drawPanel(0, -1, 73, 198, 91, 43);
            drawSpriteFrame(23, 0, TIMER, 10, 100 + 30 * levelMenuCursor, 0, -1);
            GAME_SPRITES[13].paintFrame(graphics, 2, 226, 100 + 30 * levelMenuCursor + diff_font_size[0], 0, 0, 0, 0, -1);
        }

        drawTextBlock(strings[165], 25, 100, 0);
        drawTextBlock(strings[94], 25, 130, 0);

        int j1 = diff_font_size[0] + 3;
        // The focused row's value gets style 33 instead of 32.
        int j2 = 32 + ((levelMenuCursor == 0) ? 1 : 0);
        drawTextBlock(strings[58 + saveData[7]], 222, 100 + j1, j2);

        if (levelMenuCursor == 0)
        {
            GAME_SPRITES[13].paintFrame(graphics, 1, 224 - c_size - 3, 100 + 30 * levelMenuCursor + diff_font_size[0], 0, 0, 0, 0, -1);
        }

        boolean flag_d = ((levelMenuCursor == 1) ? true : false);

        j1 = diff_font_size[0] + 3;
        j2 = 32 + (flag_d ? 1 : 0);
        drawTextBlock(strings[55 + saveData[0]], 222, 130 + j1, j2);

        if (flag_d)
        {
            GAME_SPRITES[13].paintFrame(graphics, 1, 224 - c_size - 3, 100 + 30 * levelMenuCursor + diff_font_size[0], 0, 0, 0, 0, -1);
        }

        String s = ((levelMenuCursor == 2) ? "|1" : "|0");
        drawTextBlock(strings[316 + 1] + s + strings[318 + selectedLevel], 240 / 2, 165, 16);

        // Frame offset is 0 when the second level frame value is 0, else 2 * first + second. For
        // example, values 3 and 1 give offset 7.
        GAME_SPRITES[27].paintFrame(graphics, sprite_pos_1, 118, 201, 0, 0, 0, (sprite_pos_2 == 0) ? 0 : (2 * sprite_pos_1 + sprite_pos_2), -1);

        if (levelMenuCursor == 2)
        {
            GAME_SPRITES[13].paintFrame(graphics, 1, 240 / 2 - 50, 210, 0, 0, 0, 0, -1);
            GAME_SPRITES[13].paintFrame(graphics, 2, 240 / 2 + 50, 210, 0, 0, 0, 0, -1);
        }

        // Locks: level 5 while saveData[64] is 0, level 4 while it is below 6, level 3 while it is
        // below 11.
        if (((saveData[64] == 0) && (selectedLevel == 5))
                || ((saveData[64] < 6) && (selectedLevel == 4))
                || ((saveData[64] < 11) && (selectedLevel == 3)))
        {
            drawSpriteFrame(13, 3, 0, 118, 201, 0, -1);
            drawTextBlock(strings[139], 240 / 2, 210, (0x000000 | 0x00000012));

            i = -1;
        }

        // 8208 starts play only with the cursor on the level row. The later branch takes it as
        // down otherwise.
        if ((i != -1) && (isKeyPressed(2097152/*0x0200000*/)//Fire
                          || (isKeyPressed(8208) && (levelMenuCursor == 2))))
        {
            // saveData[7] stays in 0..7 through the modulo-8 updates below, so it always indexes
            // delayTable.
            GAMEDIFF = saveData[7];
            {
                if (GAMEDIFF <= 3)
                {
                    Game_TkTimer = delayTable[GAMEDIFF];
                }
                else
                {
                    FRAME_DURATION = delayTable[GAMEDIFF];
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

        drawMenuHeaders(true, i, 0x0000004b);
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
            drawLayoutItem(5 * 28 + 1);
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
        setClipRect(graphics, 0/*0x0000*/, 0/*0x0000*/, 240, 320);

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
                fillRectAt(0/*0x0000*/, y, 240, 17);
            }
            else
            {
                fillRectAt(0/*0x0000*/, y, 240, 320 - y);
            }

            y += 17;
        }
    }

    private static void drawMenu()
    {
        drawBackground();

        // Unlike the level sprite, this lazy load does not end the frame, so the page is drawn
        // right after building it.
        if (GAME_SPRITES[29/*0x001d*/] == null)
        {
            // IGP.bin
            drawLayoutItem(5 * 28 + 1);

            GAME_SPRITES[29/*0x001d*/] = new Sprite2(createFrameImage(openResource("/IGP.bin"), 0/*0x0000*/), 0/*0x0000*/);
            GAME_SPRITES[29/*0x001d*/].buildFrameCache(0, 0, -1, -1, true);

            resetKeys();
        }

        if (Spade_next_flag)
        {
            GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 0x00000002, 120, 0/*0x0000*/, 0, 0, 0, 0, -1);
            drawTextBlock(strings[136], 240 / 2, 160 - diff_font_size[0], -1677721327);
            drawMenuHeaders(true, 0x00000049, 0x0000004c);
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
                GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 0x00000003, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);

                // The shift applies after the subtraction. With size 14 this gives (320 - 28) >> 1
                // = 146.
                int y = (320 - (diff_font_size[0] * 2) >> 1);

                drawTextBlock(strings[606/*0x025e*/], 240 / 2, y, -2013265647);
                canContinue = false;
                drawTextBlock(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                canContinue = true;

                if (hasSlotData(cur_slide, 0/*0x0000*/))
                {
                    // The highlight blinks for 5 ticks of every 10.
                    if ((TIMER % 10L) < 5L)
                    {
                        drawPanel(0x000000 | 0x00ff0000, -1, ((240 - c_size) / 2) - 5, 256, c_size + 10, 17);
                        drawTextBlock(strings[612/*0x0264*/], 240 / 2, 261, 8208);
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
                            drawLayoutItem(5 * 28 + 1);

                            // After loading, the frame ends so the image is first drawn on the
                            // next frame.
                            PROMO_IMAGE = Image.createImage("/orange.png");

                            return;
                        }
                        catch (final Exception e)
                        {
                        }
                    }

                    drawPanel(0, -1, 0, 0, 240, 320);
                    drawImageAt(PROMO_IMAGE, ((240 - PROMO_IMAGE.getWidth()) / 2), (320 - PROMO_IMAGE.getHeight()) / 2);

                    canContinue = false;
                    drawTextBlock(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                    canContinue = true;

                    final boolean flag5 = hasSlotData(cur_slide, 0/*0x0000*/);

                    if (flag5
                            && (((TIMER % 10) < 5/*0x0005*/) ? true : false))
                    {
                        drawPanel(0x000000 | 0x00ff0000, -1, ((240 - c_size) / 2) - 5, 169, c_size + 10, 17);

                        drawTextBlock(strings[612/*0x0264*/], 240 / 2, 174, 8208);
                    }

                }
                else
                {
                    GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 2/*0x0002*/, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);

                    drawTextBlock(strings[613/*0x0265*/], 240 / 2,
                                  GAME_SPRITES[29/*0x001d*/].getFrameHeight(2) + 42, 18);

                    // With size 14 this gives (320 - 56) >> 1 = 132.
                    int y = (320 - (diff_font_size[0] * 4) >> 1);

                    drawTextBlock(strings[607/*0x025f*/], 240 / 2, y, -2013265647);
                    canContinue = false;
                    drawTextBlock(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                    canContinue = true;

                    if (hasSlotData(cur_slide, 0/*0x0000*/))
                    {
                        if ((TIMER % 10L) < 5L)
                        {
                            drawPanel(0x000000 | 0x00ff0000, -1, ((240 - c_size) / 2) - 5, 256, c_size + 10, 17);
                            drawTextBlock(strings[612/*0x0264*/], 240 / 2, 261, 8208);
                        }
                    }
                }
            }

            if (showArrows)
            {
                GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 0, 0, 160, 0, 0, 0, 0, -1);
                GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 0x00000001, 240, 160, 0, 0, 0, 0, -1);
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
                drawMenuHeaders(true, 0x0000004f, 0x0000004b);
            }
            else
            {
                drawMenuHeaders(true, -1, 0x0000004b);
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
                drawLayoutItem(5 * 28 + 1);

                // The name is built from the page number, so page 0 loads "/s0.png". Returning
                // true tells drawMenu to clear keys and skip this frame.
                PROMO_IMAGE = Image.createImage(new StringBuffer().append("/s").append(cur_slide).append(".png").toString());

                return true;
            }
            catch (final Exception ignored)
            {
            }
        }

        drawImageAt(PROMO_IMAGE, ((240 - PROMO_IMAGE.getWidth()) / 2), 27);
        // Caption ids 597..599 follow the page number.
        drawTextBlock(strings[597 + cur_slide], 240 / 2,
                      27 + PROMO_IMAGE.getHeight() + 10, -603971312);

        if (hasSlotData(cur_slide, 0/*0x0000*/)
                && (((TIMER % 10) < 5/*0x0005*/) ? true : false))
        {
            canContinue = false;
            drawTextBlock(strings[614/*0x0266*/], 240 / 2, 160, 8208);
            canContinue = true;

            // Panel height is 7 + 12 + 10 = 29 with the font sizes above.
            drawPanel(0x000000 | 0x00ff0000, -1, ((240 / 2) - (c_size >> 1)) - 5, 145,
                      c_size + 5 + 5, 0x07 + diff_font_size[2] + 10);
            drawTextBlock(strings[614/*0x0266*/], 240 / 2, 150, 8208);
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
        int step = (diff_font_size[0] * 2) + 6;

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

        GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, 2/*0x0002*/, 240 / 2, 0/*0x0000*/, 0, 0, 0, 0, -1);
        drawTextBlock(strings[titleLabel], 240 / 2, GAME_SPRITES[29/*0x001d*/].getFrameHeight(2) + 42 + 0, 18);

        // Centres the list below the title frame. Two rows shift the start up by (2 * 34) >> 1 =
        // 34.
        int y = (320 + GAME_SPRITES[29/*0x001d*/].getFrameHeight(2) + 5) / 2 - ((numberOfSlots * step) >> 1) + 0/*0x0000*/;

        // Only entries 0..2 are drawn here. Entry 3 uses its own frame and label below.
        for (int i = 0/*0x0000*/;
                i < 0x03/*0x0003*/;
                i++)
        {
            int textOffset = 0/*0x0000*/;

            if (hasSlotData(cur_slide, i))
            {
                GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, frameBase + i, 38, y, 0, 0, 0, 0, -1);

                canContinue = false;
                drawTextBlock(strings[labelBase + i], 38, y + 0/*0x0000*/, 0x01 + (120 << 24) + 0x00000100);
                canContinue = true;

                if (!compactRows)
                {
                    textOffset = diff_font_size[0] >> 1;
                }

                drawTextBlock(strings[labelBase + i], 38, y + textOffset, 0x01 + (120 << 24) + 0x00000100);

                if (subIndex == i)
                {
                    drawPanel(0xffffffff, 0x000000 | 0x00ff0000, 20, (y - 3) - 0/*0x0000*/, 240 - 40, step - 0/*0x0000*/);
                }

                // Only present entries take a row, so the highlight follows subIndex and not the
                // row position.
                y += step;
            }
        }

        if (hasSlotData(cur_slide, 3/*0x0003*/))
        {
            int offset = 0/*0x0000*/;

            GAME_SPRITES[29/*0x001d*/].paintFrame(graphics, gridRows, 38, y, 0, 0, 0, 0, -1);

            canContinue = false;
            drawTextBlock(strings[extraLabel], 38, y - 5, 0x02 + (120 << 24) + 0x00000100);
            canContinue = true;

            if (!compactRows)
            {
                offset = diff_font_size[0] >> 1;
            }

            drawTextBlock(strings[extraLabel], 38, y + offset - 5, 0x02 + (120 << 24) + 0x00000100);

            if (subIndex == 3/*0x0003*/)
            {
                drawPanel(0xffffffff, 0x000000 | 0x00ff0000, 20, (y - 3) - 0/*0x0000*/, 240 - 40, step - 0/*0x0000*/);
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
            total += readInt(slotData[i], 11);
        }

        return total;
    }
}
