import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state lives in static fields. Each screen method draws one frame and acts on at most one
 * key, returning right after it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean isPaused = false;
    public static boolean isStopped = false;
    public static long lastTime;
    public static long frameCount;
    public static int state;
    public static int prevState;
    public static int keyHoldTime;
    public static Sprite[] sprites;
    static int cameraX;
    static int cameraY;
    static Button[] buttons;
    static Actor[] actors;
    static Actor player;
    static Actor[] enemies;
    static long timeBase;
    static short[] curveData;
    static Slot slot;
    static int tick;
    static Image bufferImage;
    static Image backgroundImage;
    static Image overlayImage;
    static int scrollX;
    static int scrollY;
    static int fadeStep = 0;
    static int currentLevel = 0;
    static int selectedLevel;
    static int gameMode;
    public static int exitCode;
    public static int resultType;
    static byte[] savedStats;
    // two shirt colours per kit
    static final int[][] kitColors = {{-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080},
            {-6780110, -9352929}, {-14188455, -15708876}};
    // eight-colour skin ramps
    static final int[][] skinColors = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
            {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    static int unlockedItem;
    static String[] texts;
    public static int cellX;
    public static int cellY;
    public static boolean fullRepaint = false;
    public static int minSpeed = 102;
    public static boolean controlsEnabled;
    public static int winnerId = 0;
    public static int playerTeam = 0;
    public static int cpuTeam = 2;
    static int popupTimer;
    public static int pendingScreen = -1;
    public static int bonusLevel;
    public static int drawMode;
    public static boolean drawing;
    static boolean highlightText;
    static int scrollPos;
    static int scrollTarget;
    static int scrollMin;
    static int scrollMax;
    static boolean textFullyShown;
    public static String[] teamNames = new String[4];
    /**
     * Team blocks of 13 bytes start at offset 82, one per team index 0..3.
     */
    static byte[] saveData;
    static boolean statsChanged;
    public static int teamIndex;
    /**
     * Slot 11 of each row holds the team's unspent points.
     */
    public static byte[][] teamStats;
    public static int statCursor;
    public static final int[][] statSlots;
    public static final int[][] statLabelIds;

    private static void updateTeamStatsScreen() {
        fillFrame(false);
        // Row 5 (team switching) exists only when saveData[20] is nonzero. The 0 case is the
        // page-by-page setup flow that ends by stepping through the teams.
        int rowCount = saveData[20] == 0 ? 5 : 6;
        int points = readValue(teamStats[teamIndex], 11);
        drawFilledRect(0, -1, 0, 125, 204, 16);
        if (statCursor == 4) {
            drawSprite(18, 0, frameCount, 3, 127, 0, -1);
        }
        drawText(texts[120], 194, 127, 32 + (statCursor == 4 ? frameCount % 6L < 3L ? 0 : 1 : 0));
        if (statCursor == 5) {
            drawFilledRect(0, -1, 0, 40, 204, 17);
            sprites[9].drawFrame(graphics, 1, 40, 41, 0, 0, 0, 0, -1);
            sprites[9].drawFrame(graphics, 2, 164, 41, 0, 0, 0, 0, -1);
        }
        drawText(teamNames[teamIndex], 102, 42, 16);
        drawFilledRect(0, -1, 0, 72, 204, 43);
        drawMessage(true, 74, 75);
        drawText(new StringBuffer().append(texts[121]).append(" ").append(points).toString(), 102, 150, 16);
        if (saveData[20] == 0) {
            if (teamIndex == 0) {
                drawStatusText(new StringBuffer().append(texts[236]).append(" 3/3").toString());
            } else {
                drawStatusText(new StringBuffer().append(texts[208]).append("-").append(teamIndex).append("   3/3").toString());
            }
        } else {
            drawStatusText(texts[123]);
        }
        for (int row = 0; row < 4; row++) {
            if (statCursor == row) {
                drawFilledRect(10062471, -1, 0, 75 + row * 10 - 1 + 0, 204, 9);
                drawSprite(18, 0, frameCount, 3, 75 + row * 10 - 2, 0, -1);
            }
            drawText(texts[statLabelIds[teamIndex][row]], 80, 75 + row * 10 + 0, 8224);
            drawText(new StringBuffer().append("").append(teamStats[teamIndex][statSlots[teamIndex][row]]).append("%").toString(), 165, 75 + row * 10 + 0,
                    8224);
            drawFilledRect(6776679, -1, 90, 75 + row * 10 + 1, 50, 5);
            // Bar width is value * 50 / 100 pixels, so 70 gives 35. The darker bar drawn next
            // shows the team's floor from saveData on top of it.
            drawFilledRect(13303627, -1, 90, 75 + row * 10 + 1, teamStats[teamIndex][statSlots[teamIndex][row]] * 50 / 100, 5);
            drawFilledRect(3003136, -1, 90, 75 + row * 10 + 1, saveData[82 + teamIndex * 13 + statSlots[teamIndex][row]] * 50 / 100, 5);
        }
        if (statCursor < 5) {
            drawFilledRect(0, -1, 0, 166, 204, 15);
            // Help text for a stat row is 210 + labelId - 114. For example label 116 shows text
            // 212. Row 4, the randomize row, uses text 216.
            drawWrappedText(texts[statCursor == 4 ? 216 : 210 + statLabelIds[teamIndex][statCursor] - 114], 170, 220, -16768768);
        }
        if (isKeyPressed(8208) && statCursor == 4) {
            randomizeStats();
            return;
        }
        if (isKeyPressed(2097152)) {
            if (saveData[20] == 0) {
                if (teamIndex == 0) {
                    copyStats(0);
                    // Keeps team 0's slots 3, 5, 6, 7 and 12 so that backing out of the preset
                    // screen can restore them.
                    savedStats = new byte[5];
                    savedStats[0] = teamStats[0][3];
                    savedStats[1] = teamStats[0][5];
                    savedStats[2] = teamStats[0][6];
                    savedStats[3] = teamStats[0][7];
                    savedStats[4] = teamStats[0][12];
                    openRecords(true);
                    setScreen(81, 0);
                    return;
                }
                // teamIndex 0 was handled above, so this covers teams 1 and 2. Each saves its
                // stats and moves on to the next team's page.
                if (teamIndex < 3) {
                    copyStats(teamIndex);
                    openRecords(true);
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
                    openRecords(true);
                    return;
                }
                teamIndex++;
                setScreen(62, 0);
                return;
            }
            if (statsChanged) {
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
            // Adding rowCount before subtracting keeps the modulo non-negative, so moving up from
            // row 0 wraps to the last row.
            statCursor = (statCursor + rowCount - 1) % rowCount;
            return;
        }
        if (isKeyPressed(65538)) {
            statCursor = (statCursor + 1) % rowCount;
            return;
        }
        // holding a key repeats the change every other frame
        if ((isKeyHeld(4100) && keyHoldTime > 6 && keyHoldTime % 2 == 0 || isKeyPressed(4100)) && statCursor < 4) {
            // A stat can be lowered only down to its floor in the team's saveData block. Each step
            // down refunds one point into slot 11.
            if (teamStats[teamIndex][statSlots[teamIndex][statCursor]] > saveData[82 + teamIndex * 13 + statSlots[teamIndex][statCursor]]) {
                teamStats[teamIndex][statSlots[teamIndex][statCursor]]--;
                points++;
                writeValue(teamStats[teamIndex], 11, points);
                statsChanged = true;
                return;
            }
        } else if ((isKeyHeld(16392) && keyHoldTime > 6 && keyHoldTime % 2 == 0 || isKeyPressed(16392)) && statCursor < 4 && points > 0) {
            // Raising needs points > 0 (checked above) and caps the stat at 100. Each step up
            // spends one point.
            if (teamStats[teamIndex][statSlots[teamIndex][statCursor]] < 100) {
                teamStats[teamIndex][statSlots[teamIndex][statCursor]] = (byte) (teamStats[teamIndex][statSlots[teamIndex][statCursor]] + 1);
                points--;
                writeValue(teamStats[teamIndex], 11, points);
                statsChanged = true;
                return;
            }
        } else if (statCursor == 5) {
            if (isKeyPressed(4100)) {
                teamIndex = (teamIndex + 4 - 1) % 4;
                loadTeamStats();
                return;
            }
            if (isKeyPressed(16392)) {
                teamIndex = (teamIndex + 1) % 4;
                loadTeamStats();
            }
        }
    }

    private static void updateSaveConfirmScreen() {
        fillFrame(false);
        drawLocalizedString(132);
        drawMessage(false, -1, -1);
        // 2105360 combines the 2097152 and 8208 keys, so either one confirms.
        if (isKeyPressed(2105360)) {
            copyStats(3);
            openRecords(true);
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(67, 0);
            teamIndex = 0;
            statCursor = 5;
        }
    }

    private static void randomizeAppearance() {
        saveData[76] = (byte) Actor.randomRange(0, 3);
        saveData[77] = (byte) Actor.randomRange(0, 6);
        saveData[79] = (byte) Actor.randomRange(0, 2);
        saveData[80] = (byte) Actor.randomRange(0, 6);
        openRecords(true);
        refreshWeaponSlot();
        refreshArmorSlot();
    }

    private static void drawStatusScreen() {
        fillFrame(false);
        // Sprites 3..6 are loaded lazily. The loading frame draws nothing else and handles no
        // input.
        if (sprites[3] == null) {
            drawPausedIntro();
            refreshWeaponSlot();
            refreshArmorSlot();
            return;
        }
        int itemCount = readUnsignedRecord(cellX, 5);
        drawStatusText(new StringBuffer().append(texts[207]).append(" 2/2").toString());
        int leftArrowX;
        int rightArrowX;
        int arrowY;
        if (cellY <= 1) {
            leftArrowX = 120;
            rightArrowX = 144;
            arrowY = cellY == 0 ? 48 : 73;
        } else {
            leftArrowX = 97;
            rightArrowX = 163;
            arrowY = 118;
        }
        drawFilledRect(0, -1, 127, 52, 13, 10);
        drawFilledRect(0, -1, 127, 77, 13, 10);
        sprites[22].drawModule(graphics, saveData[73] + 40, 125, 50, 0, 0, -1);
        sprites[22].drawModule(graphics, saveData[74], 125, 75, 0, 0, -1);
        drawFilledRect(0, -1, 0, 164, 204, 14);
        drawMenuItems(0);
        if (cellY < 6) {
            sprites[9].drawFrame(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
            sprites[9].drawFrame(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
        }
        drawFilledRect(0, -1, 104, 102, 52, 48);
        sprites[9].drawFrame(graphics, 5, 130, 141, 0, 0, 0, 0, -1);
        drawSprite(3, 0, frameCount, 130, 141, 0, -1);
        if (isKeyPressed(2097152)) {
            // Slot 78 always follows slot 77 as (value + 2) % 6. For example 5 gives 1. Line 311
            // keeps the same rule.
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
        if (isKeyPressed(8208) && cellY == 6) {
            randomizeAppearance();
            return;
        }
        if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            if (cellY == 0) {
                // The +10 keeps the sum positive before the modulo, so 0 with step -1 wraps to 9.
                saveData[73] = (byte) ((saveData[73] + 10 + step) % 10);
                return;
            }
            if (cellY == 1) {
                // saveData[74] stays within 52..59: it is shifted to 0..7, stepped with +8 so it
                // never goes negative, and shifted back. For example 52 with step -1 gives 52 + (0
                // + 8 - 1) % 8 = 59.
                saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + step) % 8);
                return;
            }
            if (cellY == 2) {
                saveData[76] = (byte) ((saveData[76] + 3 + step) % 3);
                refreshWeaponSlot();
                return;
            }
            if (cellY == 3) {
                saveData[77] = (byte) ((saveData[77] + 6 + step) % 6);
                refreshWeaponSlot();
                saveData[78] = (byte) ((saveData[77] + 2) % 6);
                return;
            }
            if (cellY == 4) {
                saveData[79] = (byte) ((saveData[79] + 2 + step) % 2);
                refreshArmorSlot();
                return;
            }
            if (cellY == 5) {
                saveData[80] = (byte) ((saveData[80] + 6 + step) % 6);
                refreshArmorSlot();
                return;
            }
        } else {
            if (isKeyPressed(1025)) {
                cellY = (cellY + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                cellY = (cellY + itemCount + 1) % itemCount;
            }
        }
    }

    private static void refreshWeaponSlot() {
        if (saveData[76] == 0) {
            sprites[3].createImages(0, saveData[77], 0, 4, -1, false);
            return;
        }
        int spriteIndex = 3 + saveData[76];
        sprites[spriteIndex].createImages(0, saveData[77], 0, -1, -1, false);
        // For a nonzero saveData[76], the images are built on sprite 3 + n and copied into sprite
        // 3's modules 0..4. The source's imageData is then dropped, so only sprite 3 keeps them.
        sprites[3].copyImages(spriteIndex, 0, 4, 0);
        sprites[spriteIndex].imageData = null;
    }

    private static void refreshArmorSlot() {
        if (saveData[79] == 0) {
            sprites[3].createImages(0, saveData[80], 5, 17, -1, false);
            return;
        }
        // Armor variant n uses sprite 5 + n, and its images land in sprite 3's modules 5..17.
        int spriteIndex = 6 + saveData[79] - 1;
        sprites[spriteIndex].createImages(0, saveData[80], 0, -1, -1, false);
        sprites[3].copyImages(spriteIndex, 5, 17, 0);
        sprites[spriteIndex].imageData = null;
    }

    /**
     * Loads sprites 3..6 from the resources named by texts[12..15]. Each screen that uses them
     * releases all four when it leaves.
     */
    private static void drawPausedIntro() {
        drawLocalizedString(141);
        sprites[3] = new Sprite(unpackImage(openResource(texts[12]), 0), 0);
        sprites[3].imageMode = 1;
        sprites[3].createModuleImages(0, 18, -1, -1, false);
        sprites[4] = new Sprite(unpackImage(openResource(texts[13]), 0), 0);
        sprites[5] = new Sprite(unpackImage(openResource(texts[14]), 0), 0);
        sprites[4].imageMode = 1;
        sprites[5].imageMode = 1;
        sprites[6] = new Sprite(unpackImage(openResource(texts[15]), 0), 0);
        sprites[6].imageMode = 1;
    }

    private static void drawLoadScreen() {
        fillFrame(false);
        int itemCount = readUnsignedRecord(cellX, 5);
        drawMessage(false, -1, -1);
        drawMenuItems(0);
        if (isKeyPressed(2105360)) {
            if (cellY == 1) {
                teamIndex = 1;
                setScreen(61, 0);
                return;
            }
            teamStats = new byte[10][13];
            byte[] data = unpackImage(openResource(texts[44]), 0);
            int offset = 34;
            // Reads 10 preset rows of 13 bytes. Each row skips 2 bytes, and each value read skips
            // 2 more first, so row 0 reads big-endian shorts at offsets 38, 40 and on up to 52.
            // Rows 2 to 4 fill columns 0..9, the others only 0..7, and the rest stay 0.
            for (int row = 0; row < 10; row++) {
                offset += 2;
                for (int col = 0; col < 10; col++) {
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
            // Bytes 85, 87, 88, 89 and 94 are team 0's block (82 + 3, 5, 6, 7, 12), the same slots
            // whose teamStats values were just restored from savedStats, so the floors go back to
            // 35 and 10.
            saveData[85] = 35;
            saveData[87] = 35;
            saveData[88] = 35;
            saveData[89] = 35;
            saveData[94] = 10;
            teamIndex = 0;
            return;
        }
        if (isKeyPressed(1025)) {
            cellY = (cellY + itemCount - 1) % itemCount;
            return;
        }
        if (isKeyPressed(65538)) {
            cellY = (cellY + itemCount + 1) % itemCount;
        }
    }

    private static void updateOpponentScreen() {
        fillFrame(false);
        drawFilledRect(0, -1, 0, 37, 204, 56);
        sprites[9].drawFrame(graphics, 5, 29, 80, 0, 0, 0, 0, -1);
        drawSprite(3, 0, frameCount, 29, 80, 0, -1);
        for (int row = 0; row < 4; row++) {
            drawText(texts[statLabelIds[teamIndex][row]], 115, 45 + row * 10, 8224);
            drawFilledRect(6776679, -1, 120, 45 + row * 10 + 1, 50, 5);
            drawFilledRect(3003136, -1, 120, 45 + row * 10 + 1, saveData[82 + teamIndex * 13 + statSlots[teamIndex][row]] * 50 / 100, 5);
        }
        drawFilledRect(0, -1, 0, 107, 204, 100);
        drawText(texts[208], 102, 113, 16);
        drawText(texts[329 + saveData[105]], 102, 128, 17);
        drawText(texts[329 + saveData[118]], 102, 143, 17);
        drawText(texts[209], 102, 163, 16);
        drawText(texts[329 + saveData[131]], 102, 174, 17);
        int arrowY = teamIndex == 1 ? 128 : teamIndex == 2 ? 143 : 174;
        sprites[9].drawFrame(graphics, 1, 55, arrowY - 0, 0, 0, 0, 0, -1);
        sprites[9].drawFrame(graphics, 2, 149, arrowY - 0, 0, 0, 0, 0, -1);
        if (isKeyPressed(1048576)) {
            setScreen(81, 0);
        } else if (isKeyPressed(2105360)) {
            teamNames[1] = texts[329 + saveData[105]];
            // Names are stored one byte per char, low 8 bits only, in slots starting at 37, 46 and
            // 55, 9 bytes apart.
            for (int pos = 0; pos < teamNames[1].length(); pos++) {
                saveData[37 + pos] = (byte) teamNames[1].charAt(pos);
            }
            teamNames[2] = texts[329 + saveData[118]];
            for (int pos = 0; pos < teamNames[2].length(); pos++) {
                saveData[46 + pos] = (byte) teamNames[2].charAt(pos);
            }
            teamNames[3] = texts[329 + saveData[131]];
            for (int pos = 0; pos < teamNames[3].length(); pos++) {
                saveData[55 + pos] = (byte) teamNames[3].charAt(pos);
            }
            releaseSprite(3);
            releaseSprite(4);
            releaseSprite(5);
            releaseSprite(6);
            setScreen(79, 0);
            saveData[17] = 1;
            openRecords(true);
        } else if (isKeyPressed(1025)) {
            // Only the opponent teams 1..3 are cycled. Team 0 is skipped both ways.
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
            byte current = saveData[82 + teamIndex * 13 + 10];
            int choice;
            if (teamIndex < 3) {
                byte other = saveData[82 + (teamIndex == 1 ? 2 : 1) * 13 + 10];
                // skip the other team's pick and the ids 3 to 5
                for (choice = (current - 1 + step + 10) % 10 + 1; choice == other || choice >= 3 && choice <= 5; choice = (choice - 1 + step + 10) % 10 + 1) {}
            } else {
                // Team 3 cycles only among ids 3..5. For example 5 with step +1 gives (2 + 1) % 3
                // + 3 = 3.
                choice = (current - 3 + step + 3) % 3 + 3;
            }
            for (int col = 0; col < 13; col++) {
                // Copies the chosen preset's 13 bytes into this team's block, then overwrites slot
                // 10 with the preset id, so choice - 1 must index teamStats' 10 rows.
                saveData[82 + teamIndex * 13 + col] = teamStats[choice - 1][col];
            }
            saveData[82 + teamIndex * 13 + 10] = (byte) choice;
            saveData[81] = 0;
            // saveData[81] is a bitmask of skin values in use across all four team blocks: 1 if
            // any slot 2 is 0, 2 if any is 1. It is rebuilt the same way wherever a slot 2
            // changes.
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

    private static void randomizeKit() {
        int base = 82 + teamIndex * 13;
        saveData[base + 0] = (byte) Actor.randomRange(0, 4);
        saveData[base + 1] = (byte) Actor.randomRange(0, 5);
        saveData[base + 2] = (byte) Actor.randomRange(0, 2);
        openRecords(true);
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

    private static void updateKitScreen() {
        fillFrame(false);
        if (sprites[3] == null) {
            drawPausedIntro();
            refreshAllSlots();
            return;
        }
        int itemCount = readUnsignedRecord(cellX, 5);
        drawText(teamNames[teamIndex], 102, 42, 16);
        drawFilledRect(0, -1, 0, 120, 204, 84);
        if (teamIndex == 0) {
            drawStatusText(new StringBuffer().append(texts[236]).append(" 2/3").toString());
        } else {
            drawStatusText(new StringBuffer().append(texts[208]).append("-").append(teamIndex).append("   2/3").toString());
        }
        if (cellY <= 2) {
            sprites[9].drawFrame(graphics, 1, 62, 80, 0, 0, 0, 0, -1);
            sprites[9].drawFrame(graphics, 2, 142, 80, 0, 0, 0, 0, -1);
        }
        drawFilledRect(0, -1, 76, 60, 52, 48);
        sprites[9].drawFrame(graphics, 5, 102, 99, 0, 0, 0, 0, -1);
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
        if (isKeyPressed(8208) && cellY == 3) {
            randomizeKit();
            return;
        }
        if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            int base = 82 + teamIndex * 13;
            if (cellY == 0) {
                saveData[base + 0] = (byte) ((saveData[base + 0] + 4 + step) % 4);
                refreshCurrentSlot();
                return;
            }
            // Colour can change only when pattern slot 0 is nonzero.
            if (cellY == 1 && saveData[base + 0] != 0) {
                saveData[base + 1] = (byte) ((saveData[base + 1] + 5 + step) % 5);
                refreshCurrentSlot();
                return;
            }
            if (cellY == 2) {
                saveData[base + 2] = (byte) ((saveData[base + 2] + 2 + step) % 2);
                // Skin affects every part, so all slots are rebuilt, not just the kit.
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
                cellY = (cellY + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                cellY = (cellY + itemCount + 1) % itemCount;
            }
        }
    }

    private static void applyKitColors(int spriteIndex, int kit) {
        for (int i = 0; i < 2; i++) {
            // Kit colours occupy palette entries 8 and 9, and kit indexes kitColors' 5 rows.
            sprites[spriteIndex].paletteColors[8 + i] = kitColors[kit][i];
        }
    }

    private static void refreshCurrentSlot() {
        int frame = 19 + saveData[82 + teamIndex * 13 + 0];
        applyKitColors(3, saveData[82 + teamIndex * 13 + 1]);
        // Kit colours must go into the palette before the images are built. The chosen frame, 19 +
        // pattern (19..22), is copied into frame 19, so frame 19 always shows the current pattern.
        sprites[3].createModuleImages(0, frame, frame, -1, false);
        sprites[3].copyImages(3, 19, 19, frame);
    }

    /**
     * Skin colours go into sprite 3's palette 0 and into the palettes picked by slots 77 and 80.
     * Each goes in before the matching rebuild, so the images pick up the new skin.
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
            // Writes 8 colours starting at palette * paletteSize. skin picks one of the two
            // skinColors rows.
            sprites[spriteIndex].paletteColors[palette * sprites[spriteIndex].paletteSize + 0 + i] = skinColors[skin][i];
        }
    }

    private static void drawNoiseTransition() {
        fullRepaint = true;
        drawing = true;
        if (minSpeed > 0) {
            drawFilledRect(0, -1, 0, 0, 204, 204);
            minSpeed -= 28;
        } else {
            minSpeed = 2;
        }
        // The clip is a band centred on y = 102 that grows as minSpeed falls: 102 to 74 gives y
        // 74, height 56, and 18 to -10 gives y -10, height 224, which covers the whole screen.
        // After that minSpeed is held at 2, a band from 2 to 202.
        setClipRect(graphics, 0, minSpeed, 204, (102 - minSpeed) * 2);
        int stripHeight;
        for (int y = 0; y < 204; y += stripHeight) {
            int delta;
            int change = (delta = Actor.randomRange(-3, 3)) == 0 ? 1 : delta;
            // fadeStep does a random walk of -3..3, with 0 turned into +1. It is clamped to 0..14,
            // so each palette needs at least 15 entries.
            fadeStep += change;
            if (fadeStep < 0) {
                fadeStep = 0;
            } else if (fadeStep > 14) {
                fadeStep = 14;
            }
            stripHeight = Actor.randomRange(3, 12);
            int[] colors;
            if (bonusLevel == 1) {
                colors = Palettes.firstPalette;
            } else if (bonusLevel == 2) {
                colors = Palettes.secondPalette;
            } else {
                colors = Palettes.defaultPalette;
            }
            graphics.setColor(colors[fadeStep < 0 ? 0 : fadeStep]);
            // Trims the last strip so it ends exactly at y = 204.
            if (y + stripHeight > 204) {
                stripHeight = 204 - y;
            }
            fillRectAt(0, y, 204, stripHeight);
        }
    }

    static void unlockItem(int item) {
        // Unlocks happen only in game modes 32, 1 and 4, and never while another unlock popup is
        // pending (unlockedItem is -1 when none is).
        if (gameMode != 32 && gameMode != 1 && gameMode != 4 || unlockedItem != -1) {
            return;
        }
        // Each mode's unlock flags start 3 bytes apart, at 8, 11 and 14.
        int base = gameMode == 32 ? 8 : gameMode == 1 ? 11 : 14;
        // Only the first unlock of an item saves, starts the popup and disables controls until the
        // popup is dismissed.
        if (saveData[base + item] == 0) {
            saveData[base + item] = 1;
            openRecords(true);
            drawMode = 2;
            unlockedItem = item;
            actors[1].setAnimation(0, actors[1].orientation);
            controlsEnabled = false;
        }
    }

    private static boolean updatePopupActor(boolean showIcon) {
        // While the opening animation runs, the text scroll state is reset every frame. The method
        // returns true only once animation 1 has started.
        if (actors[1].currentAnim == 0) {
            if (actors[1].animFinished) {
                actors[1].setAnimation(1, actors[1].orientation);
            }
            popupTimer = 0;
            scrollMax = 0;
            scrollMin = 0;
            scrollTarget = 0;
            scrollPos = 0;
            textFullyShown = false;
        }
        // The shift binds looser than the addition, so this is (cameraX + 102) in 8.8 fixed point,
        // the screen centre. For example cameraX 10 gives 112 << 8 = 28672.
        actors[1].posX = cameraX + 102 << 8;
        actors[1].posY = cameraY + 102 << 8;
        actors[1].paint(graphics, true);
        if (showIcon) {
            sprites[7].drawFrame(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
        }
        if (actors[1].currentAnim == 1) {
            return true;
        }
        return false;
    }

    private static void drawUnlockPopup() {
        drawMode = 2;
        drawFilledRect(0, -1, 0, 0, 204, 40);
        drawFilledRect(0, -1, 0, 164, 204, 40);
        if (updatePopupActor(true)) {
            highlightText = true;
            drawText(texts[218 + unlockedItem], 55, 170, -1879039744);
            highlightText = false;
        }
        drawMessage(true, -1, 80);
        // Back dismisses the popup at any time. Fire dismisses it only after the text is fully
        // shown, and the first fire press just jumps the scroll to the end.
        if (!isKeyPressed(1048576) && (!isKeyPressed(8208) || !textFullyShown)) {
            // first press shows the whole text at once
            if (isKeyPressed(8208) && !textFullyShown) {
                scrollPos = scrollTarget;
            }
        } else {
            popupTimer = 0;
            drawMode = 0;
            unlockedItem = -1;
            fullRepaint = true;
            // Controls come back here only when no screen change is pending.
            if (pendingScreen < 0) {
                controlsEnabled = true;
                return;
            }
        }
    }

    private static void chooseResultAnim() {
        // Mode 16 decides by resultType alone. Otherwise 29 means the player's team won, 30 the
        // CPU team won, and 28 anything else.
        if (gameMode == 16) {
            if (resultType == 2) {
                exitCode = 29;
                return;
            }
            exitCode = 28;
            return;
        }
        if (winnerId == playerTeam) {
            exitCode = 29;
            return;
        }
        if (winnerId == cpuTeam) {
            exitCode = 30;
            return;
        }
        exitCode = 28;
    }
}
