import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftSTFO midlet;
    public static int gameState = 0;
    public static Graphics graphics;
    public static boolean isRunning;
    public static boolean isPaused = false;
    public static boolean isHidden = false;
    public static long currentTime;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKey;
    public static int actionTimer;
    public static Sprite[] sprites;
    public static int arenaIndex;
    public static int arenaVariant;
    public static int arenaExtra;
    public static boolean trainingSetA = true;
    static Player[] players;
    static Actor[] actors;
    static Prop prop;
    static int subMode;
    static int subState;
    static int rightTeam;
    static int leftTeam;
    static int stageIndex;
    static int stageStep;
    static boolean matchReady;
    static boolean practiceMode;
    static int playMode;
    static boolean assetsLoaded = false;
    static boolean menuLoaded = false;
    static Image bufferImage = null;
    static boolean redrawAll;
    static int creditsPage = 0;
    static int creditsTarget = 0;
    static int creditsOffset = 0;
    static int creditsTimer = 0;
    static final int[] gradientColors = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    public static int pendingEvent;
    public static int trainingScore = 0;
    public static int trainingLevel = 0;
    public static int trainingMinLevel = 0;
    public static int trainingFails = 0;
    static int pendingIndex = -1;
    static int loadStep;
    static String[] texts;
    public static int menuId;
    public static int menuCursor;
    public static boolean pauseMenu;
    public static boolean menuRedraw = true;
    static int returnMenu;
    static int menuTextWidth;
    public static int[] menuCache;
    static int savedCursor = 0;
    static int menuAction;
    /**
     * Thirteen slots: players 0 to 7, actors 8 to 11 and the prop at 12, in the order
     * sortDrawOrder reads them.
     */
    public static int[] drawOrder = new int[13];
    public static int[] drawDepth = new int[13];
    public static int[] powerBars;
    public static boolean leftBarFlash = false;
    public static boolean rightBarFlash = false;
    public static short[] scores;
    static int blinkCounter;
    public static int[][] sequence;
    public static int sequenceIndex = 0;
    public static int hitFrame = -1;
    public static boolean sequenceActive = false;
    public static int sequenceType;
    public static boolean sequenceOk = false;
    public static int sequenceSpeed = 4;
    public static int sequenceCount = 0;
    public static int trainingResult;
    public static int barColor = 65280;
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
    public static int barTimer = -1;
    public static int barOffset = 0;
    public static int barWidth = 160;
    public static int hitEffect = -1;
    public static boolean holdingNote = false;
    public static boolean timerExpired;
    public static long matchDuration;
    public static int matchLengthIndex;
    /**
     * Entries 0 to 3 go to matchDuration and entries 4 to 7 to goalLimit.
     */
    public static final int[] matchLengths = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalLimit = 5;
    static int challengeId;
    static boolean challengeDone = false;
    public static int cinematicMode = -1;
    public static int pendingTrack = -1;
    static int[] menuLayout;
    static boolean extraOptionEnabled = true;
    public static String playerTeamName;
    public static int difficulty;
    static byte[] saveData;
    public static int stageScore;

    /**
     * Draws one entry and returns the y used for it. Text ids are offset by 81 into texts.
     * menuLayout holds two ints per text: x in the high 16 bits and y in the low 16 bits, then the
     * anchor. Text id 5 uses texts[86], position menuLayout[172] and anchor menuLayout[173]. In
     * the pause menu the caller's x and y are kept.
     */
    private static int drawMenuItem(int item, int x, int y, int flags) {
        int entry;
        int textId = menuData(entry = menuId + 1 + item, 0);
        int entryType = menuData(entry, 4);
        int textIndex = textId + 28 + 53;
        int anchor = menuLayout[(textIndex << 1) + 1];
        if (!pauseMenu) {
            x = menuLayout[textIndex << 1] >> 16;
            y = menuLayout[textIndex << 1] & 0xffff;
            // With the extra option off, ids 33 to 37 (after +28) take the previous row's y to
            // close the gap left by hidden entry 32.
            if (textId + 28 <= 37 && textId + 28 >= 33 && !extraOptionEnabled) {
                y = menuLayout[textIndex - 1 << 1] & 0xffff;
            }
        }
        // Entry with a selectable value shown beside its label
        if (entryType == 3) {
            // The value text is found at the list start in field 5, plus 1, plus the current index
            // in field 6. Its field 0 is an offset from text 53.
            int choice = menuData(menuData(entry, 5) + 1 + menuData(entry, 6), 0);
            // In menu 35 item 2 is not drawn, and later items move up into the previous row.
            if (menuId == 35) {
                if (item == 2) {
                    return y;
                }
                if (item > 2) {
                    y = menuLayout[textIndex - 1 << 1] & 0xffff;
                }
            }
            int valueX;
            if (!pauseMenu) {
                drawText(texts[textIndex], x, y, anchor);
                y += 18;
                valueX = 60;
            } else {
                if (menuCursor == item) {
                    anchor |= 1;
                    drawAnim(23, 0, currentTime, x - 15, y, 0, -1);
                }
                drawText(texts[textIndex], x, y, anchor);
                valueX = x + (menuTextWidth + 5);
            }
            if (menuCursor == item) {
                drawText(texts[53 + choice], valueX, y, anchor | 1);
                if (!pauseMenu) {
                    drawAnim(23, 0, currentTime, valueX - 15, y, 0, -1);
                }
            } else {
                drawText(texts[53 + choice], valueX, y, anchor);
            }
        } else if (menuCursor == item) {
            if ((flags & 1) != 0) {
                anchor |= 0x200;
            }
            if ((anchor & 0xf) == 2) {
                anchor--;
            }
            drawText(texts[textIndex], x, y, anchor | 1);
            if (saveData[6] == 1 && textId + 28 == 32 && extraOptionEnabled) {
                drawAnim(13, 1, currentTime, x + menuTextWidth + 5, y, 0, -1);
            }
            int cursorX = x - 15;
            if ((anchor & 0x10) != 0) {
                // With anchor bit 0x10 the cursor sits half the text width further left; width 60
                // at x 120 puts it at 120 - 30 - 15 = 75.
                cursorX = x - (menuTextWidth >> 1) - 15;
            }
            drawAnim(23, 0, currentTime, cursorX, y, 0, -1);
        } else if (textId + 28 == 32) {
            if (extraOptionEnabled) {
                drawText(texts[textIndex], x, y, anchor);
                if (saveData[6] == 1) {
                    drawAnim(13, 1, currentTime, x + menuTextWidth + 5, y, 0, -1);
                }
            }
        } else {
            drawText(texts[textIndex], x, y, anchor);
            // Flag bit 2 adds text 139 beside items whose index is above saveData[4].
            if ((flags & 2) != 0 && item > saveData[4]) {
                drawText(texts[139], x + menuTextWidth + 2, y + 3, 8192);
            }
        }
        return y;
    }

    private static void loadMenuResources() {
        releaseGameResources();
        unloadSprites(12);
        clearKeys();
        sprites[13] = new Sprite(unpackResource(readResource(texts[19]), 0), 0);
        sprites[13].buildFrames(0, 0, -1, -1, true);
        sprites[26] = new Sprite(unpackResource(readResource(texts[31]), 0), 0);
        sprites[26].buildFrames(0, 0, -1, -1, true);
        sprites[12] = new Sprite(unpackResource(readResource(texts[18]), 0), 0);
        sprites[12].loadFontMap(texts[18], 3);
        setSoftKeys(0);
        requestRepaint();
    }

    private static void setupChallengeMatch() {
        difficulty = 0;
        openMenu(91, 0);
        leftTeam = 0;
        rightTeam = 40;
        arenaIndex = 0;
        arenaVariant = 2;
        playMode = 2;
        challengeId = 0;
    }

    private static void setupQuickMatch(boolean seriesMode) {
        difficulty = saveData[0];
        openMenu(91, 0);
        if (seriesMode) {
            leftTeam = Actor.random(1, 11);
            // Rerolls until the teams differ; this ends only if the range holds more than one
            // team.
            do {
                rightTeam = Actor.random(1, 11);
            } while (rightTeam == leftTeam);
            arenaIndex = 0;
            arenaVariant = 0;
            saveData[5] = 2;
            saveSettings(true);
        } else {
            leftTeam = Actor.random(1, 51);
            // This first roll only chooses the branch; leftTeam is then redrawn from that branch's
            // own range.
            if (leftTeam <= 40) {
                leftTeam = Actor.random(15, 26);
                do {
                    rightTeam = Actor.random(1, 41);
                } while (rightTeam == leftTeam);
            } else {
                leftTeam = Actor.random(44, 48);
                do {
                    rightTeam = Actor.random(41, 51);
                } while (rightTeam == leftTeam);
            }
            arenaIndex = Actor.random(0, 2);
            arenaVariant = Actor.random(0, 3);
            arenaIndex = Actor.random(6, 10);
            // arenaVariant must be read before arenaIndex is overwritten, since both come from the
            // same matchups row.
            arenaVariant = Player.matchups[arenaIndex][1];
            arenaIndex = Player.matchups[arenaIndex][0];
        }
        playMode = 32;
        // Only entries 0, 1, 4 and 5 of matchLengths can be picked; 2 and 3 are rerolled. Only the
        // matching field is set, so the other of matchDuration and goalLimit keeps its previous
        // value.
        do {
            matchLengthIndex = Actor.random(0, 6);
        } while (matchLengthIndex == 2 || matchLengthIndex == 3);
        // The first four entries are durations, the rest are goal limits
        if (matchLengthIndex <= 3) {
            matchDuration = matchLengths[matchLengthIndex];
        } else {
            goalLimit = matchLengths[matchLengthIndex];
        }
        challengeId = -1;
        matchReady = false;
    }

    private static void updateMenu() {
        int itemCount = menuData(menuId, 5);
        int entry;
        // entry and entryType are read before the cursor moves, so a confirm in the same frame
        // acts on the entry highlighted when the frame began.
        int entryType = menuData(entry = menuId + menuCursor + 1, 4);
        if (wasKeyPressed(65538)) {
            // Adding itemCount keeps the sum non-negative, so the cursor wraps at both ends.
            // itemCount must be positive.
            menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            // Hidden entries are passed by one extra step: text 41 in the pause menu, 32 when the
            // extra option is off, and 40 always. Moving down in the pause menu takes two extra
            // steps past 40.
            if (pauseMenu && menuData(menuId + menuCursor + 1, 0) + 28 == 41) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            } else if (!extraOptionEnabled && menuData(menuId + menuCursor + 1, 0) + 28 == 32) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
            } else if (menuData(menuId + menuCursor + 1, 0) + 28 == 40) {
                menuCursor = (menuCursor + 1 + itemCount) % itemCount;
                if (pauseMenu) {
                    menuCursor = (menuCursor + 1 + itemCount) % itemCount;
                }
            }
            requestRepaint();
        }
        if (wasKeyPressed(1025)) {
            menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            if (pauseMenu && menuData(menuId + menuCursor + 1, 0) + 28 == 41) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            } else if (!extraOptionEnabled && menuData(menuId + menuCursor + 1, 0) + 28 == 32) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            }
            if (menuData(menuId + menuCursor + 1, 0) + 28 == 40) {
                menuCursor = (menuCursor - 1 + itemCount) % itemCount;
            }
            requestRepaint();
        }
        if (wasKeyPressed(2105360)) {
            menuAction = 2105360;
            if (menuId == 24) {
                savedCursor = menuCursor;
            }
            requestRepaint();
        }
        if (wasKeyPressed(1048576)) {
            menuAction = 1048576;
            if (menuId == 24) {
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
                        returnMenu = 86;
                        int target = menuData(entry, 5);
                        int offset = 0;
                        setMenuData(target, 3, menuId);
                        setMenuData(target, 4, menuCursor);
                        openMenu(target, 0);
                        applyMenuOption(false);
                        break;
                    }
                case 2:
                    {
                        int action;
                        switch (action = menuData(entry, 5)) {
                            case 0:
                                gameState = 8;
                                menuRedraw = true;
                                subMode = 0;
                                subState = 0;
                                break;
                            case 1:
                                if (saveData[5] == 0) {
                                    stopMusic();
                                    openMenu(79, 0);
                                    returnMenu = 81;
                                    practiceMode = true;
                                    matchReady = false;
                                    break;
                                }
                                setupQuickMatch(saveData[5] == 1);
                                break;
                            case 2:
                                stopMusic();
                                gameState = 8;
                                subMode = 1;
                                menuRedraw = true;
                                subState = 0;
                                returnMenu = 90;
                                break;
                            case 5:
                                openMenu(46, 0);
                                break;
                            case 6:
                                openMenu(85, 0);
                                break;
                            case 7:
                                stopMusic();
                                gameState = 17;
                                stageIndex = 0;
                                subState = 0;
                                playMode = 1;
                                stageScore = 0;
                                arenaIndex = 0;
                                arenaVariant = 0;
                                arenaExtra = 0;
                                leftTeam = Actor.random(0, 40);
                                rightTeam = Actor.random(0, 40);
                                challengeId = -1;
                                matchReady = false;
                                stageStep = 0;
                                break;
                            case 8:
                                stopMusic();
                                gameState = 26;
                                returnMenu = -1;
                                subState = 0;
                                break;
                            case 9:
                                setupChallengeMatch();
                                matchReady = false;
                                practiceMode = false;
                                break;
                            case 10:
                                {
                                    setClipRect(graphics, 0, 0, 240, 320);
                                    int[] colors = gradientColors;
                                    int rowY = 0;
                                    int column = 0;
                                    // Stripes darken towards the middle and lighten again
                                    for (int row = 0; row < 18; row++) {
                                        // Rows 8 and 9 share the last color, so 9 values cover 18
                                        // stripes.
                                        graphics.setColor(colors[row < 9 ? row : 17 - row]);
                                        if (row < 17) {
                                            fillArea(0, rowY, 240, 17);
                                        } else {
                                            // The 18th stripe fills what is left below 17 × 17 =
                                            // 289, that is 31 pixels, so the full 320-pixel height
                                            // is covered.
                                            fillArea(0, rowY, 240, 320 - rowY);
                                        }
                                        rowY += 17;
                                    }
                                    drawCenteredText(141);
                                    // Clearing and saving saveData[6] removes the marker drawn
                                    // beside menu text 32 once the credits have been shown.
                                    saveData[6] = 0;
                                    initCredits();
                                    gameState = 31;
                                    creditsPage = 1;
                                    creditsTarget = -1;
                                    loadCreditsPage(creditsPage);
                                    saveSettings(true);
                                    stopMusic();
                                    break;
                                }
                            case 11:
                                stopMusic();
                                gameState = 25;
                                returnMenu = 558;
                                subState = 0;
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
                        int currentValue = menuData(entry, 6);
                        int optionList;
                        int optionCount = menuData(optionList = menuData(entry, 5), 5);
                        setMenuData(entry, 6, (currentValue + 1 + optionCount) % optionCount);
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
            int parent = menuParent(menuId, 3);
            int offset = 0;
            if (parent > 0) {
                openMenu(parent, 0);
            }
        }
    }

    private static void applyMenuOption(boolean confirm) {
        int entry = menuId + 1 + menuCursor;
        if (confirm) {
            switch (entry) {
                // Entries 36 and 42, like 37 and 43, edit the same setting in two menus, so both
                // copies are written after saving to stay in step.
                case 36:
                case 42:
                    saveData[1] = (byte) menuData(entry, 6);
                    saveSettings(true);
                    setMenuData(36, 6, saveData[1]);
                    setMenuData(42, 6, saveData[1]);
                    if (saveData[1] == 1) {
                        playSound(3);
                        break;
                    }
                    if (saveData[1] == 0) {
                        stopMusic();
                    }
                    break;
                case 37:
                case 43:
                    saveData[2] = (byte) menuData(entry, 6);
                    if (saveData[2] == 1) {
                        vibrate();
                    }
                    saveSettings(true);
                    setMenuData(37, 6, saveData[2]);
                    setMenuData(43, 6, saveData[2]);
                    break;
                case 39:
                    // saveData[0] is the difficulty that quick matches read.
                    saveData[0] = (byte) menuData(39, 6);
                    saveSettings(true);
                    break;
                case 41:
                    // Resuming returns to state 10 in play mode 16 and to state 5 otherwise; a
                    // track held back while paused starts then.
                    if (playMode == 16) {
                        gameState = 10;
                    } else {
                        gameState = 5;
                    }
                    menuCache = null;
                    pauseMenu = false;
                    requestRepaint();
                    if (pendingTrack >= 0) {
                        playSound(pendingTrack);
                        pendingTrack = -1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (menuId == 40) {
            if (playMode == 16) {
                gameState = 10;
            } else {
                gameState = 5;
            }
            pauseMenu = false;
            menuCache = null;
            if (pendingTrack >= 0) {
                playSound(pendingTrack);
                pendingTrack = -1;
                return;
            }
        } else if (menuId == 35) {
            // Leaving menu 35 reloads the shown values of entries 39, 36 and 37 from saveData.
            stopMusic();
            setMenuData(39, 6, saveData[0]);
            setMenuData(36, 6, saveData[1]);
            setMenuData(37, 6, saveData[2]);
        }
    }

    /**
     * Sorts the 13 draw slots by posY ascending, so smaller posY is painted first. Equal depths
     * are also swapped, so ties do not keep their slot order.
     */
    private static void sortDrawOrder() {
        for (int n = 0; n < drawOrder.length; n++) {
            drawOrder[n] = n;
            drawDepth[n] = n < 8 ? players[n].posY : n < 12 ? actors[n - 8].posY : prop.posY;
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
        if (!pauseMenu && gameState != 8) {
            if (cinematicMode >= 0) {
                drawBox(0, -1, 0, 0, 240, 20);
                drawBox(0, -1, 0, 300, 240, 20);
            }
        } else {
            active = 0;
        }
        if (active != 0 && updateSequence()) {
            drawSequence();
            return;
        }
        if (barTimer > 0 && active != 0) {
            drawSequenceResult();
            return;
        }
        if (cinematicMode >= 0 && active != 0) {
            hitFrame = -1;
            drawSequence();
            return;
        }
        if (cinematicMode < 0 || active == 0) {
            sprites[11].paintFrame(graphics, 1, 120, 163, 0, 0, 0, 0, -1);
            // Team 0 is shown with playerTeamName and the emblem index in saveData[74]; other
            // teams use their number minus 1.
            drawText(leftTeam == 0 ? playerTeamName : texts[teamNameIds[leftTeam - 1]], 25, 9, 8192);
            drawText(rightTeam == 0 ? playerTeamName : texts[teamNameIds[rightTeam - 1]], 215, 9, 8224);
            sprites[26].paintModule(graphics, leftTeam == 0 ? (int) saveData[74] : leftTeam - 1, 3, 4, 0, 0, -1);
            sprites[26].paintModule(graphics, rightTeam == 0 ? (int) saveData[74] : rightTeam - 1, 219, 4, 0, 0, -1);
            String secondsText;
            // Only the first four match lengths are timed; goal-limited matches show "--" in both
            // fields. Single digits get texts[163] as a prefix.
            if (matchLengthIndex <= 3) {
                int minutes;
                String minutesText;
                if ((minutes = timeComponent(0)) >= 10) {
                    minutesText = new StringBuffer().append("").append(minutes).toString();
                } else {
                    minutesText = new StringBuffer().append(texts[163]).append(minutes).toString();
                }
                drawText(minutesText, 117, 20, 8225);
                int seconds;
                secondsText = (seconds = timeComponent(1)) < 10 ? new StringBuffer().append(texts[163]).append(seconds).toString()
                        : new StringBuffer().append("").append(seconds).toString();
            } else {
                secondsText = "--";
                drawText("--", 117, 20, 8225);
            }
            drawText(secondsText, 123, 20, 8193);
            if (active != 0) {
                blinkCounter++;
            }
            drawPowerBar(0, 25, true);
            drawPowerBar(1, 146, true);
            drawText(new StringBuffer().append("").append(scores[0]).toString(), 112, 4, 4128);
            drawText(new StringBuffer().append("").append(scores[1]).toString(), 128, 4, 4096);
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
        if (powerBars[side] >= 100) {
            drawAnim(11, 10 - side, blinkCounter, 120, 160, 0, -1);
            return;
        }
        if (powerBars[side] >= 50) {
            // Width is value / 2 * 70 / 50 in integer steps; 75 gives 37 * 70 / 50 = 51 pixels and
            // 99 gives 68. From 50 up, the first 35 pixels alternate color on each blinkCounter
            // step.
            drawBox(16772608, -1, x, 21, powerBars[side] / 2 * 70 / 50, 6);
            if (blinkCounter % 2 == 0) {
                drawBox(16744233, -1, x, 21, 35, 6);
                return;
            }
            drawBox(16711680, -1, x, 21, 35, 6);
            return;
        }
        // Negative values draw an empty bar.
        drawBox(16744233, -1, x, 21, powerBars[side] < 0 ? 0 : powerBars[side] / 2 * 70 / 50, 6);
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
                patterns = Player.bonusPatterns[difficulty];
                sequenceSpeed = Player.patternSpeeds[difficulty];
                sequenceStartTime = currentTime;
            } else if (trainingFails > 0) {
                // After a failure the level drops by 2, clamped to trainingMinLevel. That pattern
                // is used and the level then rises by one; level 5 plays level 3 and ends at 4.
                trainingFails = 0;
                trainingLevel -= 2;
                if (trainingLevel < trainingMinLevel) {
                    trainingLevel = trainingMinLevel;
                }
                patterns = trainingSetA ? Player.trainingPatterns[trainingLevel] : Player.altTrainingPatterns[trainingLevel];
                trainingLevel++;
            } else {
                patterns = trainingSetA ? Player.trainingPatterns[trainingLevel] : Player.altTrainingPatterns[trainingLevel];
                // The first call after trainingAdvance is false plays the current level without
                // advancing. Later calls step up until the last table entry.
                if (trainingAdvance && trainingLevel < (trainingSetA ? Player.trainingPatterns.length - 1 : Player.altTrainingPatterns.length - 1)) {
                    trainingLevel++;
                }
                trainingAdvance = true;
            }
        } else {
            int level = difficulty;
            // On the two lower difficulties a win streak above 3 uses the next level's patterns
            // and speed, so the level never goes past 2 here.
            if (difficulty < 2 && winStreak > 3) {
                level++;
            }
            patterns = Player.basicPatterns[level];
            sequenceSpeed = Player.patternSpeeds[level];
            sequenceStartTime = currentTime;
        }
        int pick = Actor.random(0, patterns.length);
        sequence = new int[patterns[pick].length][3];
        if (playMode == 16) {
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
                    sequence[n][1] = sequence[n - 1][1] + Actor.random(38, 50);
                }
                // In type 3, about one time in five the second note is pushed 76 further back.
                if (n == 1 && Actor.random(0, 100) < 20 && type == 3) {
                    sequence[n][1] += 76;
                }
            }
        }
        sequenceIndex = 0;
        timerExpired = false;
        requestRepaint();
        Player.comboActive = true;
        sequenceOk = true;
        hitFrame = -1;
        sequenceGrade = 0;
        barTimer = 8;
        barColor = 65280;
        hitEffect = -1;
        holdingNote = false;
        barOffset = 0;
        barWidth = 160;
        vibrate();
        sequenceComplete = false;
    }

    /**
     * Returns true while the note bar should be drawn. In state 3, or when the only key pressed is
     * 2097152, nothing advances and the result just mirrors sequenceActive.
     */
    private static boolean updateSequence() {
        int result = 0;
        if (gameState != 3 && keysPressed != 2097152) {
            if (sequenceActive) {
                boolean ok = true;
                // Presses are discarded until the first note has scrolled to 80 or below, so taps
                // before the notes arrive are not judged as misses.
                if (sequence[0][1] > 80) {
                    keysPressed = 0;
                }
                if (keysPressed != 0 && !holdingNote) {
                    if (sequenceIndex <= sequence.length - 1 && isKeyDown(sequenceKeys[sequence[sequenceIndex][0] - 11][1])) {
                        // The hit window is a position of 64 or less. Pressing the right key while
                        // the note is still further out counts as a miss, not a no-op.
                        if (sequence[sequenceIndex][1] <= 64) {
                            if (challengeId >= 0) {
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
                            if (sequenceIndex == sequence.length - 1 && (gameState != 10 || sequence[sequenceIndex][2] == 0)) {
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
                                    trainingScore += Player.trainingRewards[trainingLevel][0];
                                    if (trainingScore > 100) {
                                        trainingScore = 100;
                                    }
                                    return true;
                                }
                                sequenceComplete = true;
                                sequenceOk = true;
                                sequenceActive = false;
                                Player.setAction(true, 6);
                                int roll = Actor.random(0, 100);
                                // The roll runs 0 to 99 against per-difficulty tables. Below the
                                // great chance gives grade 2, below the good chance grade 1, and
                                // otherwise the grade stays at the 0 set by startSequence. This
                                // relies on each great chance being no larger than its good
                                // chance.
                                if (sequenceType == 0 && roll < Player.goodChanceA[difficulty]) {
                                    sequenceGrade = roll < Player.greatChanceA[difficulty] ? 2 : 1;
                                } else if (sequenceType == 1 && roll < Player.goodChanceB[difficulty]) {
                                    sequenceGrade = roll < Player.greatChanceB[difficulty] ? 2 : 1;
                                }
                                pendingEvent = 4;
                                if (challengeId == 9) {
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
                    if (actionTimer == 0 && holdReleased) {
                        if (sequenceIndex < sequence.length - 1) {
                            sequenceIndex++;
                            holdingNote = false;
                        } else {
                            sequenceActive = false;
                            trainingResult = 1;
                            pendingEvent = 3;
                            trainingScore += Player.trainingRewards[trainingLevel][0];
                            if (trainingScore > 100) {
                                trainingScore = 100;
                            }
                        }
                        // Like a hit, this returns before the scroll loop, so notes stay put on
                        // the frame the hold resolves.
                        return true;
                    }
                    if (actionTimer >= 6) {
                        holdReleased = true;
                    }
                    if (actionTimer > 0 && actionTimer <= 10) {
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
                    if (gameState == 10) {
                        trainingResult = 2;
                        trainingFails++;
                        barColor = 16711680;
                    }
                    if (sequenceType != 0 && sequenceType != 1) {
                        playSound(8);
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
                        playSound(8);
                    }
                    if (sequenceType != 2) {
                        sequenceOk = false;
                    }
                    // Training reports event 9, a challenge match 27, and any other match 7.
                    if (gameState == 10) {
                        pendingEvent = 9;
                    } else {
                        pendingEvent = challengeId >= 0 ? 27 : 7;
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
}
