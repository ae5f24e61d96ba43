import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean loaded;
    public static boolean loading2 = false;
    public static boolean paused = false;
    public static long blinkTick;
    public static int pageIndex;
    public static int menuIndex;
    public static int eventTimer;
    public static Sprite2[] sprites;
    static int offsetX2;
    static int offsetY2;
    static Bounds[] units;
    static Sprite[] actors;
    static Sprite boss;
    static Sprite[] enemies;
    static long tickStart;
    static short[] cardData;
    static CombatSprite cursor;
    static int choice;
    static Image backgroundImage;
    static Image frameImage;
    static int menuPage;
    static int rightChoice;
    static int leftChoice;
    static int activeColumn;
    static int animB;
    static int pendingAction;
    static byte[] decodedBuffer = null;
    static byte[] savedSlots;
    static String[] strings;
    public static int currentLevel;
    public static int menuCursor;
    static int bannerY;
    public static String playerName;
    public static String[] characterNames = new String[4];
    static byte[] saveData;
    static boolean dirty;
    public static int characterIndex;
    public static byte[][] dataBlocks;
    public static int cursorY;
    /**
     * Per character, maps stat row 0 to 3 to its byte index in the 13-byte block.
     */
    public static final int[][] rankOrder;
    /**
     * Per character, maps stat row 0 to 3 to its label string index.
     */
    public static final int[][] rowOrder;

    private static void drawSlotMenu() {
        // Decoded once per visit. Both exits from this screen reset it to null.
        if (decodedBuffer == null) {
            byte[] data = createFrameImage(openResource(strings[44]), 73);
            decodedBuffer = new byte[412];
            System.arraycopy(data, 0, decodedBuffer, 0, decodedBuffer.length);
        }
        // Works on whichever pick is active and writes it back at the end of the frame.
        int slot = activeColumn == 0 ? leftChoice : rightChoice;
        int limit = saveData[17] == 0 ? 50 : 51;
        bannerY = 82;
        drawScreenBackground(false);
        drawPanel(0, -1, 22, 64, 120, 36);
        if (activeColumn == 1) {
            drawPanel(0, -1, 106, 120, 120, 36);
        }
        if (activeColumn == 0) {
            drawPanel(0xFBCD75, -1, 17, 58, 120, 37);
        } else {
            drawPanel(0x5C4A51, -1, 17, 58, 120, 37);
            drawPanel(0xFBCD75, -1, 101, 114, 120, 37);
        }
        for (int i = 0; i < 4; i++) {
            drawPanel(0, -1, 95, 63 + i * 8, 30, 4);
            // Entry n holds four 16-bit values at 4 + n*8. Entry 50 ends at 4 + 50*8 + 8 = 412,
            // which is why decodedBuffer is 412 bytes long. The bar width equals the stored value.
            drawPanel(0xFF9000, -1, 95, 63 + i * 8, readUnsignedShortBE(decodedBuffer, 4 + leftChoice * 8 + 2 * i) * 30 / 30, 4);
            if (activeColumn == 1) {
                drawPanel(0, -1, 114, 119 + i * 8, 30, 4);
                drawPanel(0xFF9000, -1, 114, 119 + i * 8, readUnsignedShortBE(decodedBuffer, 4 + rightChoice * 8 + 2 * i) * 30 / 30, 4);
            }
        }
        drawTextBlock("Ú", 134, 61, 8224);
        drawTextBlock("O", 134, 69, 8224);
        drawTextBlock("R", 134, 77, 8224);
        drawTextBlock("A", 134, 85, 8224);
        if (activeColumn == 1) {
            drawTextBlock("Ú", 105, 117, 8192);
            drawTextBlock("O", 105, 125, 8192);
            drawTextBlock("R", 105, 133, 8192);
            drawTextBlock("A", 105, 141, 8192);
        }
        // Choice 50 stands for the player and uses the portrait in saveData[74] and playerName.
        int portrait = leftChoice == 50 ? saveData[74] : leftChoice;
        drawPanel(0, -1, 24, 65, 18, 14);
        sprites[26].draw(graphics, portrait, 22, 63, 0, 0, -1);
        drawTextBlock(leftChoice == 50 ? playerName : strings[237 + portrait], 20, 84, 8192);
        if (activeColumn == 1) {
            drawTextBlock(strings[179], 110, 100, 16);
            int rightPortrait = rightChoice == 50 ? saveData[74] : rightChoice;
            drawPanel(0, -1, 199, 121, 18, 14);
            sprites[26].draw(graphics, rightPortrait, 197, 119, 0, 0, -1);
            drawTextBlock(rightChoice == 50 ? playerName : strings[237 + rightPortrait], 219, 140, 8224);
        }
        drawPanel(0x4F1800, -1, 0, 160, 240, 100);
        sprites[26].drawExtended(graphics, animB, 120, 164, 0, 0, 0, 0, -1);
        sprites[13].drawExtended(graphics, 3, 222, 165, 0, 0, 0, 0, -1);
        sprites[13].drawExtended(graphics, 4, 222, 245, 0, 0, 0, 0, -1);
        if (saveData[17] != 0 && animB == 1) {
            sprites[26].draw(graphics, saveData[74], 77, 184, 0, 0, -1);
        }
        if (slot >= 40) {
            drawTextBlock(strings[103], 3, 146, 0);
            // Slots 40 and up lie on the second grid page (animB 1), so they are placed relative
            // to 40. Example: slot 43 gives x = 30 + 3*23 = 99, y = 164. Slot 13 gives x = 145, y
            // = 183.
            drawPanel(-1, blinkTick % 10L < 5L ? 0xFF00 : 0xFFFFFF, 30 + (slot - 40) % 8 * 23, 164 + (slot - 40) / 8 * 19, 19, 14);
        } else {
            drawTextBlock(strings[192], 3, 146, 0);
            drawPanel(-1, blinkTick % 10L < 5L ? 0xFF00 : 0xFFFFFF, 30 + slot % 8 * 23, 164 + slot / 8 * 19, 19, 14);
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
            drawMenuHeaders(true, 74, 75);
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
        drawMenuHeaders(true, 74, 75);
    }

    private static void drawCategoryMenu() {
        drawScreenBackground(false);
        // Rows 0 to 3 are stats and row 4 is confirm. Row 5, the character switcher, can be
        // reached only when saveData[20] is set.
        int rows = saveData[20] == 0 ? 5 : 6;
        int points = readUnsignedShortBE(dataBlocks[characterIndex], 11);
        drawPanel(0, -1, 0, 189, 240, 16);
        if (cursorY == 4) {
            drawSpriteFrame(23, 0, blinkTick, 3, 191, 0, -1);
        }
        drawTextBlock(strings[120], 230, 191, 32 + (cursorY == 4 ? blinkTick % 6L < 3L ? 0 : 1 : 0));
        if (cursorY == 5) {
            drawPanel(0, -1, 0, 73, 240, 17);
            sprites[13].drawExtended(graphics, 1, 40, 73, 0, 0, 0, 0, -1);
            sprites[13].drawExtended(graphics, 2, 200, 73, 0, 0, 0, 0, -1);
        }
        drawTextBlock(characterNames[characterIndex], 120, 75, 16);
        drawPanel(0, -1, 0, 107, 240, 68);
        drawMenuHeaders(true, 74, 75);
        drawTextBlock(strings[121] + " " + points, 120, 237, 16);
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
                drawPanel(0x998A87, -1, 0, 115 + i * 15 - 1 - 2, 240, 14);
                drawSpriteFrame(23, 0, blinkTick, 3, 115 + i * 15 - 2, 0, -1);
            }
            drawTextBlock(strings[rowOrder[characterIndex][i]], 110, 115 + i * 15 + 0, 8224);
            drawTextBlock("" + dataBlocks[characterIndex][rankOrder[characterIndex][i]] + "%", 203, 115 + i * 15 + 0, 8224);
            drawPanel(0x676767, -1, 125, 115 + i * 15 + 1, 50, 5);
            drawPanel(0xCAFF4B, -1, 125, 115 + i * 15 + 1, dataBlocks[characterIndex][rankOrder[characterIndex][i]] * 50 / 100, 5);
            // The saved base (dark green) is drawn over the current value, so only the points
            // added in this session show in the lighter colour. Both are scaled so 100% = 50 px,
            // e.g. 70 gives 35 px.
            drawPanel(0x2DD300, -1, 125, 115 + i * 15 + 1, saveData[82 + characterIndex * 13 + rankOrder[characterIndex][i]] * 50 / 100, 5);
        }
        if (cursorY < 5) {
            drawPanel(0, -1, 0, 253, 240, 15);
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
        drawLayoutItem(132);
        drawMenuHeaders(false, -1, -1);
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
        int count = readRecordByteUnsigned(currentLevel, 5);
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
        drawPanel(0, -1, 155, 90, 18, 14);
        drawPanel(0, -1, 155, 120, 18, 14);
        sprites[26].draw(graphics, saveData[73] + 40, 153, 88, 0, 0, -1);
        sprites[26].draw(graphics, saveData[74], 153, 118, 0, 0, -1);
        drawPanel(0, -1, 0, 255, 240, 14);
        drawMenuItems(0);
        if (menuCursor < 6) {
            sprites[13].drawExtended(graphics, 1, x1, y, 0, 0, 0, 0, -1);
            sprites[13].drawExtended(graphics, 2, x2, y, 0, 0, 0, 0, -1);
        }
        drawPanel(0, -1, 113, 169, 94, 75);
        sprites[13].drawExtended(graphics, 5, 160, 227, 0, 0, 0, 0, -1);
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
            sprites[6].setFrame(0, saveData[77], 0, 4, -1, false);
            return;
        }
        // Style values 1 and 2 select sprites 7 and 8, which are attached to sprite 6. Value 0
        // frames sprite 6 directly.
        int idx = 6 + saveData[76];
        sprites[idx].setFrame(0, saveData[77], 0, -1, -1, false);
        sprites[6].attachTo(idx, 0, 4, 0);
        sprites[idx].image = null;
    }

    private static void refreshRightIcon() {
        if (saveData[79] == 0) {
            sprites[6].setFrame(0, saveData[80], 5, 17, -1, false);
            return;
        }
        // saveData[79] cycles only 0 and 1, so this always selects sprite 9.
        int idx = 9 + saveData[79] - 1;
        sprites[idx].setFrame(0, saveData[80], 0, -1, -1, false);
        sprites[6].attachTo(idx, 5, 17, 0);
        sprites[idx].image = null;
    }

    private static void initSprites() {
        drawLayoutItem(141);
        sprites[6] = new Sprite2(createFrameImage(openResource(strings[12]), 0), 0);
        sprites[6].mode = 1;
        sprites[6].initFrame(0, 18, -1, -1, false);
        sprites[7] = new Sprite2(createFrameImage(openResource(strings[13]), 0), 0);
        sprites[8] = new Sprite2(createFrameImage(openResource(strings[14]), 0), 0);
        sprites[7].mode = 1;
        sprites[8].mode = 1;
        sprites[9] = new Sprite2(createFrameImage(openResource(strings[15]), 0), 0);
        sprites[9].mode = 1;
    }

    private static void updateBoardSelect() {
        drawScreenBackground(false);
        int count = readRecordByteUnsigned(currentLevel, 5);
        drawMenuHeaders(false, -1, -1);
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
            byte[] data = createFrameImage(openResource(strings[44]), 0);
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
        drawPanel(0, -1, 0, 57, 240, 76);
        sprites[13].drawExtended(graphics, 5, 55, 115, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, blinkTick, 55, 115, 0, -1);
        for (int i = 0; i < 4; i++) {
            drawTextBlock(strings[rowOrder[characterIndex][i]], 167, 75 + i * 10, 8224);
            drawPanel(0x676767, -1, 172, 75 + i * 10 + 1, 50, 5);
            drawPanel(0x2DD300, -1, 172, 75 + i * 10 + 1, saveData[82 + characterIndex * 13 + rankOrder[characterIndex][i]] * 50 / 100, 5);
        }
        drawPanel(0, -1, 0, 167, 240, 133);
        drawTextBlock(strings[208], 120, 173, 16);
        // Offsets 105, 118 and 131 are byte 10 (the template number) of records 1, 2 and 3, so
        // each line shows strings[329 + template].
        drawTextBlock(strings[329 + saveData[105]], 120, 188, 17);
        drawTextBlock(strings[329 + saveData[118]], 120, 208, 17);
        drawTextBlock(strings[209], 120, 230, 16);
        drawTextBlock(strings[329 + saveData[131]], 120, 247, 17);
        // The arrows mark the row of the member being edited: 1, 2, or 3 otherwise.
        int rowY = characterIndex == 1 ? 188 : characterIndex == 2 ? 208 : 247;
        sprites[13].drawExtended(graphics, 1, 73, rowY - 2, 0, 0, 0, 0, -1);
        sprites[13].drawExtended(graphics, 2, 167, rowY - 2, 0, 0, 0, 0, -1);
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
            refreshTeamIcons();
        } else if (isKeyPressed(65538)) {
            characterIndex++;
            if (characterIndex == 4) {
                characterIndex = 1;
            }
            refreshTeamIcons();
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
            refreshTeamIcons();
        }
        drawMenuHeaders(true, 74, 75);
    }

    private static void randomizeSlot() {
        int base = 82 + characterIndex * 13;
        saveData[base + 0] = (byte) Sprite.randomInRange(0, 4);
        saveData[base + 1] = (byte) Sprite.randomInRange(0, 5);
        saveData[base + 2] = (byte) Sprite.randomInRange(0, 2);
        syncRecordStore(true);
        recalcTeamTotals();
        refreshTeamIcons();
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

}
