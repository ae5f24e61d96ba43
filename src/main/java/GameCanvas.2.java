import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // x/y pairs used as anchors for the character pointer line
    public static final short[] frameIndices = {87, 96, 99, 100, 36, 149, 95, 97, 29, 159, 84, 104, 91, 101, 102, 139, 221, 109,
            13, 101};
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean stateFlag;
    public static boolean loading2 = false;
    public static boolean paused = false;
    public static long blinkTick;
    public static int pageIndex;
    public static int animPhase;
    public static int menuIndex;
    public static int eventTimer;

    public static Sprite2[] sprites;

    public static final int[] levelData2 = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};

    public static int cursorX;
    public static int cursorY2;
    public static int scoreTimer;
    public static boolean firstRun = true;
    public static String messageText;
    public static String detailText;
    static int offsetX;
    static int offsetY;
    static int offsetX2;
    static int offsetY2;
    static Bounds[] actors;
    static Entity[] bosses;
    static Entity extraEntity;
    static Entity[] enemies;
    static Cursor cursor;
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image frameImage;
    static int loadPhase;
    static int activeIndex = 0;
    static int characterIndex;
    static int leftChoice;
    static boolean skipBattleBegin;
    static boolean confirmed;
    static int difficulty;
    static boolean screenLocked = false;
    static boolean inputLocked = false;
    static boolean needsRepaint;
    static int scrollX = 0;
    static int scrollY = 0;
    static byte[] levelData = null;
    static int loadStep = 0;
    static int[] factionIds = {0, 1, 4, 5, 0};
    static final byte[] levelTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int confirmStep = 0;
    public static int animType;
    public static int hoverFrames;
    public static int barTarget = 0;
    public static int barValue = 0;
    public static int savedMode = 0;
    public static int stageCounter = 0;
    public static boolean loading;
    static String[] strings;
    public static int menuCursor;
    static int cellWidth;
    public static int[] drawOrder = new int[13];
    public static int[] bonusX;
    public static int[][] dropItems;
    public static int pendingCount = 0;
    public static int answerState = -1;
    public static int barScale = 4;
    public static int fadeColor = 65280;
    public static int fadeTimer = -1;
    public static long delay;
    public static int difficulty2;
    // first four entries are time limits, the rest are counts
    public static final int[] delayTable = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int frameDelay = 5;
    public static int collected = 0;
    public static int enemySide = 0;
    static boolean initialized;
    static int cancelCode;
    public static int activeTileId = -1;
    public static int shakeTimer;
    public static String playerName;
    public static int savedCount;
    static byte[] saveData;
    static boolean dirty;
    public static int selectedElement;
    public static int cursorY;

    private static void updateSubmenu() {
        // The first call only loads sprite 28, prepares the save state and returns without
        // drawing, so the screen starts on the next call.
        if (sprites[28] == null) {
            sprites[28] = new Sprite2(createFrameImage(openResource(strings[33]), 0), 0);
            sprites[28].prepareFrames(0, 0, -1, -1, true);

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
            byte[] temp = createFrameImage(openResource(strings[44]), 74);
            levelData = new byte[104];
            // Only the first 104 bytes of the decoded resource are kept.
            System.arraycopy(temp, 0, levelData, 0, levelData.length);
        }

        int subscreenId = -1;
        int n4 = 0;
        int n8 = 0; // number of slot icons shown in the row

        if (loadStep != 2) {
            sprites[28].drawFrameEx(graphics, 0, 120, 50, 0, 0, 0, 0, -1);
            drawPanel(0, -1, 0, 200, 240, 95);
            if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
                subscreenId = 2;
                drawTextBlock(strings[84], 120, 40, 16);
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
                drawTextBlock(strings[191], 120, 40, 16);
                n4 = saveData[20] - 1;
                n8 = 2;
            } else if (saveData[20] < 8) {
                subscreenId = 0;
                drawTextBlock(strings[193], 120, 40, 16);
                n4 = saveData[20] - 3;
                n8 = 5;
            } else if (saveData[20] < 13) {
                subscreenId = 3;
                drawTextBlock(strings[194], 120, 40, 16);
                n4 = saveData[20] - 8;
                n8 = 5;
            }
            // Slots 66..70 hold 1-based character numbers written by rollLevelSlots; n4 chooses
            // which one is current.
            characterIndex = saveData[66 + n4];
            String n7 = subscreenId != 3 ? playerName : strings[saveData[73] + 237 + 41 - 1];

            if (subscreenId != 2) {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(n7).append(" |0")
                        .append(strings[179]).append(" |1").append(strings[237 + characterIndex - 1]).toString(), 170, 300,
                        -16776960);
            } else {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 170, 300,
                        -16776960);
            }

            int slot = characterIndex - 1;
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
                drawPanel(0xff00, -1, frameIndices[(n6 - 40) * 2] - 29,
                        frameIndices[(n6 - 40) * 2 + 1] - 25, 20, 16);
                sprites[26].drawFrame(graphics, characterIndex - 1, frameIndices[(n6 - 40) * 2] - 28,
                        frameIndices[(n6 - 40) * 2 + 1] - 24, 0, 0, -1);
            } else {
                drawLine(frameIndices[(n6 - 40) * 2], frameIndices[(n6 - 40) * 2 + 1],
                        frameIndices[(n6 - 40) * 2] + 10, frameIndices[(n6 - 40) * 2 + 1] - 10);
                drawPanel(0xff00, -1, frameIndices[(n6 - 40) * 2] + 10,
                        frameIndices[(n6 - 40) * 2 + 1] - 25, 20, 16);
                sprites[26].drawFrame(graphics, characterIndex - 1, frameIndices[(n6 - 40) * 2] + 11,
                        frameIndices[(n6 - 40) * 2 + 1] - 24, 0, 0, -1);
            }

        } else {
            drawTextBlock(strings[135], 120, 145, 16);
            drawMenuHeaders(true, 79, 75);
        }

        if (loadStep == 0) {
            int n9 = 30;
            // Icons are 40 pixels apart starting at x = 30 (30, 70, 110, 150, 190 for five). Frame
            // 60 joins neighbours, and frame 61 marks slots before the current one.
            for (int i = 0; i < n8; ++i) {
                sprites[26].drawFrame(graphics, saveData[66 + i] - 1, n9, 205, 0, 0, -1);
                if (i < n8 - 1) {
                    sprites[26].drawFrame(graphics, 60, n9 + 25, 207, 0, 0, -1);
                }
                if (i < n4) {
                    sprites[26].drawFrame(graphics, 61, n9, 205, 0, 0, -1);
                }
                n9 += 40;
            }
            resetKeys(0);

            int n13;
            // Shown 4 ticks out of every 8, so the count blinks.
            if ((n13 = countFilledBlocks()) > 0 && (blinkTick % 8L) < 4L) {
                drawTextBlock(new StringBuffer().append("(").append(n13).append(")").toString(), 31 + cellWidth + 5, 253, 8192);
            }
            drawMenuHeaders(true, 79, 75);
        } else if (loadStep == 1) {
            if (subscreenId == 2) {
                drawTextBlock(strings[140], 120, 210, 16);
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
                        drawTextBlock(new StringBuffer().append(strings[textId]).append(" ").append(n4 + 1).toString(), 120, 210, 16);
                    } else {
                        drawTextBlock(strings[textId], 120, 210, 16);
                    }
                }
                drawTextBlock(strings[180], 30, 235, 8192);
                drawTextBlock(strings[181], 30, 250, 8192);
                if (difficulty2 <= 3) {
                    drawTextBlock(strings[182], 210, 235, 8224);
                } else {
                    drawTextBlock(strings[183], 210, 235, 8224);
                }
                drawTextBlock(strings[58 + difficulty2], 210, 250, 8224);
            }
            drawMenuHeaders(true, 79, -1);
        }

        // This key toggles between the row (loadStep 0) and the info page (loadStep 2). It does
        // nothing while loadStep is 1.
        if (hasFlag(1048576)) {
            if (loadStep == 0) {
                loadStep = 2;
                resetRound();
                return;
            }
            if (loadStep == 2) {
                loadStep = 0;
                return;
            }
        } else {
            if (hasFlag(2105360)) {
                if (loadStep == 2) {
                    switchScreen(24, 0);
                    freeSprite(28);
                    resetRound();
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
                    difficulty2 = factionIds[n4];
                    // low values select a time limit, higher ones a count
                    if (difficulty2 <= 3) {
                        delay = delayTable[difficulty2];
                        return;
                    }
                    frameDelay = delayTable[difficulty2];
                    return;
                }
                // Reached only at loadStep 1, the second confirm. The first confirm only picks the
                // limit and returns.
                if (subscreenId == 2) {
                    difficulty = 16;
                    characterIndex = saveData[66];
                    cursorX = 0;
                    cursorY2 = 0;
                    cancelCode = -1;
                    savedMode = saveData[65];
                } else if (subscreenId == 0 || subscreenId == 3) {
                    difficulty = 4;
                    cursorX = Entity.randomInRange(0, 2);
                    cursorY2 = Entity.randomInRange(0, 3);
                    // Rerolling with randomInRange(0, 2) * 2 always yields an even value, so
                    // cursorY2 can no longer be 1. Row 1 is held back while saveData[64] is 0,
                    // below 6 for columns 0..1, or below 11 for column 0.
                    if (cursorY2 == 1 && (saveData[64] == 0 || saveData[64] < 6 && cursorX < 2 || saveData[64] < 11 && cursorX == 0)) {
                        cursorY2 = Entity.randomInRange(0, 2) * 2;
                    }
                    frameDelay = delayTable[difficulty2];
                    cancelCode = -1;
                }

                if (subscreenId != -1) {
                    // The +41 matches the encoding in rollLevelSlots, where stage-8 picks are
                    // stored as c + 40 + 1.
                    leftChoice = saveData[20] < 8 ? 0 : saveData[73] + 41;
                    savedCount = saveData[18];
                    switchScreen(91, 0);
                    skipBattleBegin = true;
                }
                freeSprite(28);
                return;
            }
            if (hasFlag(1025) && loadStep == 0) {
                // Adding the modulus before subtracting keeps the result non-negative, so cursor 0
                // wraps to 1 instead of -1.
                menuCursor = (menuCursor + 2 - 1) % 2;
                return;
            }
            if (hasFlag(65538) && loadStep == 0) {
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
                saveData[66 + i] = (byte) ((4 - i) * 8 + Entity.randomInRange(0, 8) + 1);
            }
        } else if (saveData[20] == 8) {
            for (int i = 0; i <= 4; i++) {
                byte c;
                // reroll until the pick differs from the player's own character
                while ((c = (byte) Entity.randomInRange((4 - i) * 2, (4 - i) * 2 + 2)) == saveData[73]) {}
                saveData[66 + i] = (byte) (c + 40 + 1);
            }
        }
        // Persists the new slots so a reload sees the same row.
        syncRecordStore(true);
    }

    private static void drawResultScreen() {

        if (saveData[20] == 13) {
            if (collected == enemySide) {
                if (confirmStep == 0) {
                    drawTextBlock(strings[185], 120, 156, 16);
                    drawTextBlock(strings[186], 120, 130, 16);
                } else {
                    drawTextBlock(strings[188] + " " + strings[190], 120, 130, -436207344);
                }

            } else if (confirmStep == 0) {
                drawTextBlock(strings[187], 120, 130, 16);
            } else {
                drawTextBlock(strings[189] + " " + strings[190], 120, 130, -436207344);
            }
        } else if (saveData[20] == 8) {
            if (confirmStep == 0) {
                if (collected == enemySide) {
                    drawTextBlock(strings[185], 120, 156, 16);
                }
                drawTextBlock(strings[186], 120, 130, 16);

            } else {
                drawWrappedText(196, 120, 100, -436207344);
            }
        } else if (saveData[20] == 3) {
            if (confirmStep == 0) {
                drawTextBlock(strings[186], 120, 130, 16);
            } else {
                drawTextBlock(strings[195], 120, 100, -436207344);
            }
        }

        drawMenuHeaders(true, 74, -1);

        if (hasFlag(2105360)) {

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
        drawLayoutItem(124);
        drawMenuHeaders(false, -1, -1);
        if (hasFlag(1048576)) {
            if (confirmed) {
                startRound(true);
                return;
            }
            // Without a confirmed result, a pending skipBattleBegin restarts progression from
            // stage 1.
            if (skipBattleBegin) {
                saveData[20] = 1;
                rollLevelSlots();
                switchScreen(76, 0);
                return;
            }
        } else if (hasFlag(2105360)) {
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
            sprites[spriteIndex].free();
        }
        sprites[spriteIndex] = null;
    }

    private static void paintWorld(boolean ox) {

        setClipRect(graphics, 0, 0, 240, 320);

        if (Bounds.hitEffectPending) {
            if (actors[activeIndex].hitType == 1) {
                drawSpriteFrame(11, 2, blinkTick,
                        Entity.toScreenX(actors[activeIndex].worldX), Entity.toScreenY(actors[activeIndex].worldY), 0, -1);
            } else if (actors[activeIndex].hitType == 3) {
                drawSpriteFrame(11, 3, blinkTick,
                        Entity.toScreenX(actors[activeIndex].worldX), Entity.toScreenY(actors[activeIndex].worldY), 0, -1);
            }
            // The hit effect is drawn for one frame only, then the flag is cleared.
            Bounds.hitEffectPending = false;
        }

        sortUnits();

        // indices below 8 are units, 8..11 enemies, anything else the cursor
        for (int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                // Actors and the cursor animate only while no freeze is running; enemies follow ox
                // alone.
                actors[drawOrder[i]].draw(graphics, ox && Bounds.freezeTimer == 0);
            } else if (drawOrder[i] < 12) {
                enemies[drawOrder[i] - 8].draw(graphics, ox);
            } else {
                cursor.draw(graphics, ox && Bounds.freezeTimer == 0);
            }
        }

        if (ox) {
            if (bonusX[0] >= 100 && !Bounds.battleOver && !loading && cursor.targetIndex >= 0 && cursor.targetIndex <= 7
                    && actors[cursor.targetIndex].phase == 2 && actors[cursor.targetIndex].action != 20
                    && actors[cursor.targetIndex].action != 21 && cursor.aux2 == 1) {
                drawSpriteFrame(11, 31, blinkTick, 240, 320, 0, -1);
            }

            if (cancelCode != -1 && cancelCode < 9 || difficulty == 16) {
                if (difficulty == 16 && hoverFrames <= 1) {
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
                    bosses[0].setAnimation(animType, 0);

                    if (!bosses[0].animEnded) {
                        // The shift applies to the whole sum, because + binds tighter than <<. The
                        // screen-centred position (120, 160 on 240x320) becomes an 8-bit
                        // fixed-point world coordinate.
                        bosses[0].worldX = offsetX + 120 + sprites[14].getFrameOffsetX(bosses[0].animId, bosses[0].frameIndex) << 8;
                        bosses[0].worldY = offsetY + 160 + sprites[14].getFrameOffsetY(bosses[0].animId, bosses[0].frameIndex) << 8;

                        bosses[0].draw(graphics, true);
                    } else {
                        animType = -1;
                        bosses[0].animEnded = false;
                    }
                }
            }

            sprites[11].drawFrameEx(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
        }
        if (initialized) {
            extraEntity.draw(graphics, ox);
        }

        // black borders while the screen is shaking
        if (shakeTimer >= 0) {
            // The view is shifted by offsetX2/offsetY2. A negative offset uncovers a strip at the
            // left or top of that width, a positive one at the right or bottom.
            drawPanel(0, -1, offsetX2 < 0 ? 0 : 240 - offsetX2, 0, offsetX2 < 0 ? -offsetX2 : offsetX2, 320);
            drawPanel(0, -1, 0, offsetY2 < 0 ? 0 : 320 - offsetY2, 240, offsetY2 < 0 ? -offsetY2 : offsetY2);
        }
    }

    private static void drawScoreBar() {

        drawPanel(5904640, -1, 0, 240, 240, 36);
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

        if (updateQuestion()) {

            if (answerState >= 0) {
                // Plays one frame per call, then returns to -1 after the last frame.
                drawSpriteFrame(11, 22, answerState, 120, 400, 0, -1);
                answerState++;
                if (answerState >= sprites[11].getFrameCount(22)) {
                    answerState = -1;
                }
            }

            // Entries before pendingCount are skipped. A negative item frame means no icon, and
            // only flagged entries draw a backing bar.
            for (int i = pendingCount; i < dropItems.length; i++) {

                if (dropItems[i][2] == 1) {
                    if (dropItems[i][0] >= 0) {
                        graphics.setColor(13395524);
                        fillRoundRectAt(dropItems[i][1] + 9, 246, barScale * 8, 24, 13, 13);
                        graphics.setColor(16685414);
                        fillRoundRectAt(dropItems[i][1] + 12, 249, barScale * 8 - 6, 18, 13, 13);

                    } else if (eventTimer > 0 && eventTimer <= 6) {

                        setClipRect(graphics, 48, 240, 130, 85);

                        graphics.setColor(blinkTick % 2L == 1L ? 13395524 : 16685414);
                        fillRoundRectAt(44, 246, barScale * 8 + dropItems[i][1] + 9 - 44, 24, 13, 13);

                        graphics.setColor(blinkTick % 2L == 0L ? 13395524 : 16685414);
                        fillRoundRectAt(47, 249, barScale * 8 - 6 + dropItems[i][1] + 12 - 47, 18, 13, 13);

                        setClipRect(graphics, 0, 0, 240, 320);

                    }
                }

                if (dropItems[i][0] >= 0) {
                    drawSpriteFrame(11, dropItems[i][0], blinkTick, dropItems[i][1], 245, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, blinkTick, 120, 400, 0, -1);
        } else if (fadeTimer > 0) {
            // flash the bar background on every other frame
            if (fadeTimer % 2 == 0) {
                drawPanel(fadeColor, -1, 0, 240, 240, 36);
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
            fadeTimer--;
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

        drawPanel(0, 16777215, 68, 14, 103, 7);
        drawPanel(ColorPalettes.offsetTable[4 + delta], -1, 70, 15, 100, 5);

        // The bar spans x = 70..170, so barValue is read as 0..100 pixels. Three colour segments
        // of width w split the filled part, and the third takes the remainder: for 50, w = 16 and
        // the last is 50 - 32 = 18.
        int w = barValue / 3 * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                drawPanel(ColorPalettes.paletteD[i + delta], -1, 70 + i * w, 15, barValue * 100 / 100 - 2 * w, 5);
            } else {
                drawPanel(ColorPalettes.paletteD[i + delta], -1, 70 + i * w, 15, w, 5);
            }
        }

        // The unfilled part is split the same way: for 50, restWidth = 16 and the last piece is
        // 18.
        int restWidth = (100 - barValue) / 3 * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                drawPanel(ColorPalettes.offsetTable[i + delta], -1, 70 + barValue * 100 / 100 + i * restWidth, 15,
                        (100 - barValue) * 100 / 100 - 2 * restWidth, 5);
            } else {
                drawPanel(ColorPalettes.offsetTable[i + delta], -1, 70 + barValue * 100 / 100 + i * restWidth, 15, restWidth, 5);
            }
        }

        drawSpriteFrame(11, 25, blinkTick, 70 + barValue * 100 / 100, 17, 0, -1);

    }

    private static void loadAssets() {
        try {
            // One phase runs per call, so loading is spread over several frames. Phases 1 and 2
            // read strings, so phase 0 must come first.
            if (loadPhase == 0) {
                drawPanel(0, -1, 0, 0, 240, 320);

                syncRecordStore(false);
                syncRecordStore(true);

                loadStrings();
                backgroundImage = Image.createImage(strings[45]);
                backgroundImage2 = Image.createImage(strings[46]);

            } else if (loadPhase == 1) {
                forwardMenuEvent(3);

                sprites = new Sprite2[30];

                sprites[12] = new Sprite2(createFrameImage(openResource(strings[18]), 0), 0);
                sprites[12].loadFromResource(strings[18], 3);
                sprites[23] = new Sprite2(createFrameImage(openResource(strings[28]), 0), 0);
                sprites[23].prepareFrames(0, 0, -1, -1, true);
                sprites[25] = new Sprite2(createFrameImage(openResource(strings[30]), 0), 0);
                sprites[25].loadFromResource(strings[30], 2);

            } else {
                initSprites2();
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

        drawPanel(0, -1, 0, 0, 240, 320);
        drawLayoutItem(133);

        drawMenuHeaders(true, 73, 76);
        // Both keys leave for screen 29 and restart blinkTick. Only this one sets saveData[1] to 1
        // and requests screen 0.
        if (hasFlag(2105360)) {
            screenState = 29;
            blinkTick = 0L;

            saveData[1] = 1;
            requestScreen(0);
        } else if (hasFlag(1048576)) {
            screenState = 29;
            saveData[1] = 0;
            blinkTick = 0L;
        }
        collectGarbage();
    }
}
