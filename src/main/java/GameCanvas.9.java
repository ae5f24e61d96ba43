import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftSTFO midlet;
    public static Graphics graphics;
    public static boolean active;
    public static boolean loaded = false;
    public static long startTime;
    public static long tickCount;
    public static Sprite2[] sprites;
    public static int screenState;
    static int offsetX;
    static int offsetY;
    static int offsetX2;
    static int offsetY2;
    static Bounds[] units;
    static Sprite[] actors;
    static Sprite boss;
    static CombatSprite cursor;
    static int rightChoice;
    static int leftChoice;
    static boolean bonusUnlocked;
    static boolean confirmed;
    static int gameMode;
    static boolean autoSave = false;
    static final int[] barPositions = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    static byte[] levelData = null;
    static int loadStep = 0;
    static int[] columnOrder = {0, 1, 4, 5, 0};
    static final byte[] levelTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int confirmStep = 0;
    public static int combo;
    public static int hoverFrames;
    public static int maxPendingCount = 0;
    public static int remainPendingCount = 0;
    public static int levelIndex = 0;
    public static int minLevel = 0;
    public static int lastAction = 0;
    static int lastSelection;
    static int lastCommand2;
    static String[] strings;
    public static int[] rankScores = new int[13];
    public static int[] bonusX;
    public static int[] bonusY;
    public static int pendingCount = 0;
    public static boolean isDirty = false;
    public static int mapTheme;
    public static boolean hasFocus = false;
    public static int roundCount = 0;
    public static int bonusTimer;
    public static boolean answerGiven = false;
    public static int outcome = -1;
    public static int animationAction = -1;
    static int[] enemyData;
    public static boolean exitRequested;
    public static int difficulty;
    public static int frameDelay = 5;
    /**
     * Two 7-byte slot records; drawStageSlots reads the primary at offset 0 and the secondary at
     * offset 7.
     */
    static byte[] saveSlots = new byte[14];
    static boolean initialized;
    static boolean clearBackground;
    static boolean needsRedraw;
    static int waveTick;
    static int waveCount;
    static short[] unitHp;
    static boolean[] unitAlive;
    static boolean isHardMode;
    static short[] dialogData;
    static boolean[] eventFired;
    static int eventCount;
    static int panelX;
    static int panelY;
    static int cancelCode;
    static int dialogTimer;
    static boolean endFlag;
    static boolean choiceFlag;
    static boolean hintShown = false;
    public static int activeTileId = -1;
    public static int actionArg;
    public static int autoRepeatDelay = 80;
    public static boolean isMuted = false;
    public static int actionPhase;
    public static int lastAction2 = -1;
    public static boolean followHero;
    public static int shakeTimer;
    static boolean gameStarted;
    public static short bufferBase = 0;
    public static short viewHeight = 320;
    /**
     * Tiles are 16 pixels, rounded up: (320 + 15) / 16 = 20.
     */
    static short mapTileCols = (short) ((viewHeight + 15) / 16);
    static boolean highlightText;
    static int pageStart;
    static int pageEnd;
    static int countA2;
    static int countB;
    static boolean hasSave;
    static int dialogIndex;
    public static String playerName;
    static byte[] saveData;

    private static void drawStageSlots(boolean primary) {
        // The primary slot uses saveSlots 0..6 and palette banks 0 and 1; the secondary slot uses
        // saveSlots 7..13 and banks 2 and 3.
        int base = primary ? 0 : 7;
        int by = primary ? 0 : 2;
        int flags = saveSlots[base + 5];
        // Mode 0 recolors sprite 1 in place. Other modes load a temporary page sprite (4 or 5) and
        // free it at the end.
        if (saveSlots[base + 4] == 0) {
            sprites[1].recolorPaletteRange(by, flags, 80, 119, -1, false);
            sprites[1].copyPalette(1, (by + 1) * sprites[1].paletteSize + 80, (by + 1) * sprites[1].paletteSize + 120 - 1, by * sprites[1].paletteSize + 80);
            setSlotColors(1, flags, 0);
            sprites[1].recolorPaletteRange(by, flags, 120, 171, -1, false);
            sprites[1].copyPalette(1, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, by * sprites[1].paletteSize + 120);
        } else {
            int page = saveSlots[base + 4] == 1 ? 4 : 5;
            int str = saveSlots[base + 4] == 1 ? 10 : 11;
            sprites[page] = new Sprite2(createFrameImage(openResource(strings[str]), 0), 0);
            sprites[page].recolorRange(flags, 0, 39, -1, false);
            sprites[1].copyPalette(page, by * sprites[1].paletteSize + 80, by * sprites[1].paletteSize + 120 - 1, flags * sprites[page].paletteSize);
            sprites[1].copyPalette(page, (by + 1) * sprites[1].paletteSize + 80, (by + 1) * sprites[1].paletteSize + 120 - 1, flags * sprites[page].paletteSize);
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
                    sprites[page].recolorRange(flags, 40, -1, -1, false);
                    // The page palette starts at sprite 1 entry 80, so sprite 1 entry 120 is page
                    // entry 40 (120 - 80), matching the recolor start above.
                    sprites[1].copyPalette(page, by * sprites[1].paletteSize + 120, by * sprites[1].paletteSize + 172 - 1, flags * sprites[page].paletteSize + 120 - 80);
                }
            } else {
                sprites[1].copyPalette(1, by * sprites[1].paletteSize + 120, by * sprites[1].paletteSize + 172 - 1, 0 * sprites[1].paletteSize + 120);
            }
            boolean showB = true;
            if (saveSlots[4] != 0 && !primary && (saveSlots[6] & 2) != 0 && (saveSlots[base + 6] & 2) != 0) {
                showB = false;
            }
            if (showB) {
                if ((saveSlots[base + 6] & 2) != 0) {
                    setSlotColors(page, flags, 1);
                    sprites[page].recolorRange(flags, 40, -1, -1, false);
                    sprites[1].copyPalette(page, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, flags * sprites[page].paletteSize + 120 - 80);
                }
            } else {
                sprites[1].copyPalette(1, (by + 1) * sprites[1].paletteSize + 120, (by + 1) * sprites[1].paletteSize + 172 - 1, 1 * sprites[1].paletteSize + 120);
            }
            freeSprite(page);
        }
    }

    private static void drawUnitRows(boolean primary) {
        int cols = primary ? 0 : 4;
        int by = primary ? 0 : 2;
        for (int c = 0; c < 4; c++) {
            setSpriteColors(1, units[cols + c].colorSet);
            setSlotColors(1, 0, units[cols + c].colorVariant);
            sprites[1].recolorPaletteRange(by, 0, 187 + units[cols + c].rowSlot * 8, 187 + units[cols + c].rowSlot * 8 + 8 - 1, -1, false);
            // Each 8-entry block is read from bank by and written to bank by+1 at its new column
            // position, so blocks not yet moved are never overwritten. Bank by is rewritten only
            // by the copy after the loop. Example: a unit with rowSlot 2 in column 0 moves palette
            // entries 203..210 to 187..194.
            sprites[1].copyPalette(1, (by + 1) * sprites[1].paletteSize + 187 + c * 8, (by + 1) * sprites[1].paletteSize + 187 + c * 8 + 8 - 1, by * sprites[1].paletteSize + 187 + units[cols + c].rowSlot * 8);
            units[cols + c].rowSlot = c;
        }
        // Copies the reordered 32 entries (4 columns of 8) back to bank by, so both banks end in
        // column order and each rowSlot now equals its column index.
        sprites[1].copyPalette(1, by * sprites[1].paletteSize + 187, by * sprites[1].paletteSize + 187 + 32 - 1, (by + 1) * sprites[1].paletteSize + 187);
    }


    private static void loadLevelState() {
        byte[] rec = createFrameImage(openResource(strings[44]), 58);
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
        units[0].sideFlags = 8;
        units[0].setState(-1);
        units[4].sideFlags = 0x80000;
        units[4].setState(-1);
        // One short after the unit records is skipped before the cursor flag is read.
        p += 2;
        p += 2;
        int cursorFlag = readShortBE(rec, p);
        if (cursorFlag != -1) {
            cursor.setState(1);
            cursor.pendingTarget = cursorFlag;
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
        Bounds.goalReached = false;
        bonusTimer = 0;
    }
    private static boolean advanceWaves() {
        boolean batchDying = true;
        // While a dialog is open the tick does not advance and false is returned.
        if (!clearBackground) {
            ++waveTick;
            // unit script entries are 8 shorts each
            for (int r = 0; r < waveCount; ++r) {
                if (!unitAlive[r]) {
                    batchDying = false;
                    short idx = unitHp[r * 8 + 3];
                    // Script entry layout: 0 action, 1 start tick, 2 end tick, 3 unit index, 4
                    // animation, 5 and 6 the reserved values for start and end, 7 compared with
                    // isHardMode (-1 matches either mode).
                    if (waveTick == unitHp[r * 8 + 1]) {
                        if (unitHp[r * 8 + 7] == -1 || unitHp[r * 8 + 7] == (isHardMode ? 1 : 0)) {
                            units[idx].scriptAction = unitHp[r * 8 + 0];
                            units[idx].scriptState = 3;
                            units[idx].setAnimation(unitHp[r * 8 + 4], units[idx].mirror);
                            units[idx].reserved = unitHp[r * 8 + 5];
                        }
                    } else if (waveTick == unitHp[r * 8 + 2]) {
                        unitAlive[r] = true;
                        units[idx].scriptState = 4;
                        units[idx].reserved = unitHp[r * 8 + 6];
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
                        countB = 0;
                        countA2 = 0;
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
        byte[] rec = createFrameImage(openResource(strings[44]), 59 + Sprite.randomInRange(0, 3));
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
            units[i].sideFlags = 0x100000;
            units[i].scriptState = 0;
        }
        cursor.setAnimation(readShortBE(rec, p += 2), cursor.mirror);
        cursor.worldX = readShortBE(rec, p += 2) << 8;
        cursor.worldY = readShortBE(rec, p += 2) << 8;
        cursor.reserved = readShortBE(rec, p += 2);
        cursor.nextX = readShortBE(rec, p += 2) << 8;
        cursor.nextY = readShortBE(rec, p += 2) << 8;
        cursor.aux1 = readShortBE(rec, p += 2) << 8;
        cursor.height = readShortBE(rec, p += 2) << 8;
        cursor.mirror = 1;
        cursor.setState(0);
        int cursorFlag = readShortBE(rec, p += 2);
        if (cursorFlag != -1) {
            cursor.setState(1);
            cursor.pendingTarget = cursor.targetIndex = cursorFlag;
        } else {
            cursor.setState(512);
        }
        offsetX = readShortBE(rec, p += 2);
        offsetY = readShortBE(rec, p += 2);
        waveCount = readShortBE(rec, p += 2);
        eventCount = readShortBE(rec, p += 2);
        // Table sizes come from the record. A count of zero leaves the table empty, and its loop
        // in advanceWaves does nothing.
        unitHp = new short[waveCount * 8];
        dialogData = new short[eventCount * 6];
        unitAlive = new boolean[waveCount];
        eventFired = new boolean[eventCount];
        for (int i = 0; i < waveCount * 8; ++i) {
            unitHp[i] = (short) readShortBE(rec, p += 2);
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
            drawPanel(16777215, -1, edgeX, panelY, edgeWidth, 160 - panelY << 1);
        }
        int top = panelY;
        drawPanel(16502133, -1, fillX, top, 240, 160 - top << 1);
        if (anchored) {
            drawTextBlock(strings[179], 120, 134, 16);
            drawPanel(6048337, -1, 40, 171, 160, 15);
            drawTextBlock(strings[lastSelection], 120, 175, 8208);
            if (lastCommand2 != -1) {
                drawPanel(6048337, -1, 40, 186, 160, 15);
                drawTextBlock(strings[lastCommand2], 120, 190, 8208);
            }
            // Choice 0 shows the player name and the frame stored at saveData[74]; any other
            // choice uses its own string and frame.
            drawTextBlock(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 70, 139, 8208);
            drawTextBlock(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 170, 161, 8208);
            drawPanel(0, -1, 64, 121, 18, 14);
            drawPanel(0, -1, 166, 143, 18, 14);
            sprites[26].drawFrame(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 62, 119, 0, 0, -1);
            sprites[26].drawFrame(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 164, 141, 0, 0, -1);
        }
    }
    private static void resetStage() {
        byte[] rec = createFrameImage(openResource(strings[44]), 62 + cancelCode);
        // Placement entries are 4 shorts each: unit index, x, y, animation.
        int count = readShortBE(rec, 0) - 2;
        int p = 2;
        for (int i = 0; i < 8; ++i) {
            // All units are parked far to the left (-1000 << 8) and disabled first, so units not
            // listed in the record stay out of play.
            units[i].worldX = -256000;
            units[i].setState(-1);
            units[i].selected = false;
            units[i].sideFlags = i < 4 ? 4 : 262144;
        }
        for (int i = 0; i < count; ++i) {
            int idx = readShortBE(rec, p += 2);
            units[idx].worldX = readShortBE(rec, p += 2) << 8;
            units[idx].worldY = readShortBE(rec, p += 2) << 8;
            units[idx].setAnimation(readShortBE(rec, p += 2), units[idx].mirror);
            units[idx].setState(0);
        }
        if (cancelCode != 10) {
            units[0].sideFlags = 2;
        }
        bonusX[1] = 0;
        bonusX[0] = 0;
        bonusY[1] = 0;
        bonusY[0] = 0;
        if (cancelCode == 9) {
            bonusX[0] = 40;
        }
        units[3].sideFlags = 1;
        units[7].sideFlags = 65536;
        cursor.setAnimation(readShortBE(rec, p += 2), cursor.mirror);
        cursor.worldX = readShortBE(rec, p += 2) << 8;
        cursor.worldY = readShortBE(rec, p += 2) << 8;
        cursor.setState(0);
        int cursorFlag = readShortBE(rec, p += 2);
        if (cursorFlag != -1) {
            cursor.setState(1);
            cursor.pendingTarget = cursor.targetIndex = cursorFlag;
            units[cursorFlag].selected = true;
            followHero = units[cursorFlag].cameraFollow;
            if (cursorFlag >= 4) {
                // swap the low and high halves of each side mask
                for (int q = 0; q < 8; ++q) {
                    // Swapping halves moves every side mask to the other group when the controlled
                    // unit is in the second group; for example 4 becomes 262144 and 262144 becomes
                    // 4. All masks set above must be final before this loop runs.
                    units[q].sideFlags = (units[q].sideFlags & 0xFFFF) != 0 ? units[q].sideFlags << 16 : units[q].sideFlags >> 16;
                }
            }
        } else {
            cursor.setState(8);
            cursor.pendingTarget = cursor.targetIndex = -1;
        }
        offsetX = readShortBE(rec, p += 2);
        offsetY = readShortBE(rec, p += 2);
        enemyData = null;
        enemyData = new int[45];
        gameStarted = true;
        dialogTimer = 0;
        endFlag = false;
        needsRedraw = false;
        difficulty = 4;
        frameDelay = 100;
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
            drawPanel(0, -1, 0, 0, 240, 44);
            drawPanel(0, -1, 0, 276, 240, 44);
            if (drawPanelFrame(dialogTimer < 20)) {
                highlightText = true;
                drawTextBlock(strings[222], 76, 281, -1627381504);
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
                    drawPanel(0, -1, 0, 150, 240, 32);
                    drawTextBlock(strings[141], 120, 160, 17);
                    if (dialogTimer == 22) {
                        dialogTimer = 0;
                        actionPhase = 0;
                        if (bonusUnlocked) {
                            cancelCode = -1;
                            saveData[20] = 1;
                            rollLevelSlots();
                            initSprites2();
                            switchScreen(76, 0);
                            return;
                        }
                        if (confirmed) {
                            releaseResources();
                            startRound(true);
                        }
                    }
                }
            }
            return;
        }
        idx = 223 + cancelCode;
        offs = 0;
        bonusX[1] = 0;
        if (cancelCode < 9) {
            bonusX[0] = 0;
        } else if (cancelCode == 10) {
            bonusX[0] = 0;
            bonusX[1] = 100;
            idx += 2;
            ++dialogTimer;
        } else if (cancelCode == 9) {
            if (!Bounds.goalReached) {
                // Stage 9 blinks the box on 5 of every 10 frames until bonusX[0] reaches 50.
                if (bonusX[0] < 50 && dialogTimer % 10 < 5) {
                    sc = 1;
                } else if (bonusX[0] >= 50) {
                    ++idx;
                }
            } else {
                idx += 2;
                offs = 3;
            }
            ++dialogTimer;
        }
        drawTextBlock(strings[idx], 120, 42 + offs, -436199152);
        if (sc != 0) {
            drawPanel(-1, 16777215, 22, 20, 74, 8);
        }
        drawTextBlock(new StringBuffer().append(cancelCode + 1).append("/").append(11).toString(), 120, 300, 8208);
        checkHintUnlock();
        // The headers stay visible until the hint is shown, then blink on 3 of every 6 ticks.
        if (tickCount % 6L < 3L || !hintShown) {
            drawMenuHeaders(true, -1, 74);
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
            if (mapTheme == 0) {
                bonusX[0] = 0;
            } else if (mapTheme == 1) {
                // Theme 1 lowers bonusX[0] by 50 without going below zero; for example 80 becomes
                // 30 and 30 becomes 0.
                bonusX[0] = bonusX[0] - 50 < 0 ? 0 : bonusX[0] - 50;
            } else {
                bonusX[1] = 0;
            }
            // Clearing activeTileId makes this reset run once per request.
            activeTileId = -1;
            actionArg = 0;
            autoRepeatDelay = 80;
            lastAction2 = -1;
            isMuted = false;
            pendingCount = 0;
            isDirty = false;
            actionPhase = 0;
            Bounds.actionCounter = 0;
            exitRequested = true;
            resetKeys();
            hasFocus = false;
            outcome = -1;
            Bounds.hitCount = 0;
            Bounds.goalReached = false;
            Bounds.selectedUnit = -1;
            Bounds.selectedTarget = -1;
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
}
