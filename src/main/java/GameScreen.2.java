import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * All state here is static, so every screen handler reads and writes the same shared fields. Each
 * update method draws one frame and then polls the keys.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static GloftSTFO midlet;

    // Screens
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
    static String pendingText = null;
    public static int fadeLevel;
    public static int coinCount;
    public static int currentKeyBit;
    public static int keyHoldFrames;
    public static Random random = new Random();
    static int bannerMode;
    public static Sprite[] sprites;
    public static int levelIndex2;
    public static int levelVariant;
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static Actor[] buttons;
    static int gameMode;
    static int introPhase;
    static int fadeX;
    public static int saveSlotIndex;
    static int dragStart;
    static int fadeTimer;
    static int fadeDirection;
    static boolean hasExtraData = false;
    static Image fontImage2 = null;
    static boolean assetsReady;
    static int bestScore = 0;
    static int coinTotal = 0;
    static int comboCount = 0;
    static int blinkTimer = 0;
    static int emptySlotCount = 0;
    static boolean dirty = false;
    final static int[] gradientColorsA = { 0x1316, 0x282C, 0x3C42, 0x5056, 0x5D62, 0x6D75, 0x7C83, 0x8793, 0x93A0 };
    final static int[] gradientColorsB = { 0x0011, 0x002D, 0x0049, 0x0066, 0x0084, 0x009F, 0x00BA, 0x00D5, 0x00E8 };
    public static int maxLives = 4;
    public static int maxCols = 10;
    public static int cellSize = 7;

    // Resources
    static byte[] mapBytes = null;
    static String[] strings;

    public static int lastSlot;

    public static boolean hasWinner;

    public static boolean canAcceptInput = true;
    static int backTarget;

    static int fontWidth;
    public static boolean firstFrame2 = false;
    public static long delayTicks;
    public static int difficulty3;
    /**
     * updateLevelSelect copies entries 0 to 3 into delayTicks and entries 4 to 7 into
     * defaultLimit. saveData[7] cycles through 0..7, so the index always stays inside this table.
     */
    public static final int timeLimits[] = {
            180000, 300000, 420000, 600000, 3, 5, 10, 15
	};
    public static int defaultLimit = 5;
    static int gameStage;

    static boolean confirmed;
    public static int drawMode;

    public static final int layerSizes[] = {
               14,
               11,
               11
            };

    public static boolean drawEnabled = true;
    public static boolean hasSubOption = false;
    public static int pendingReset = -1;
    public static int matchSetting;
    static byte[] saveData;
    public static byte[][] teamStats;

    private static void updateTitle2() {
        int titleId;
        if (!hasWinner) {
            drawFrame(hasWinner);
            drawWrappedText(strings[136], 102, 87, 16);
            drawMessage(true, 73, 76);
        } else {
            canAcceptInput = false;
            drawPanel(0, -1, 0, 0, 204, 204);
            drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
            drawGameField(false);
            if (introPhase == 0) {
                drawPanel(13186304, -1, 0, 77, 204, 44);
                drawMessage(true, 73, 76);
            }
            if (gameMode == 0) {
                titleId = 135;
            } else if (gameMode == 1) {
                titleId = 136;
            } else if (gameMode == 3) {
                titleId = 221;
            } else {
                titleId = 137;
            }
            if (introPhase == 0) {
                drawWrappedText(strings[titleId], 102, 87, 16);
            }
        }
        if (introPhase != 0) {
            drawPanel(0, -1, 0, 92, 204, 32);
            drawWrappedText(strings[141], 102, 102, 17);
            // The test runs before the increment. A confirm sets introPhase to 1, the next frame
            // moves it to 2, and the frame after that runs the transition. So the banner is drawn
            // on at least one frame before the screen changes. Later frames keep counting past 3
            // and never repeat the transition.
            if (introPhase++ == 2) {
                if (gameMode == 0) {
                    initSprites2();
                    setScreen(24, 0);
                    bannerMode = 5;
                } else if (gameMode == 2) {
                    hasWinner = false;
                    gameStage = -1;
                    // After this, the settings menu sends entry 0 to screen 76 instead of 79.
                    saveData[20] = 1;
                    resetLevelData();
                    initSprites2();
                    setScreen(76, 0);
                }
            }
        }
        if (isKeyPressed(2105360)) {
            if (gameMode == 0) {
                introPhase = 1;
                canAcceptInput = true;
                drawPanel(0, -1, 0, 92, 204, 32);
                drawWrappedText(strings[141], 102, 102, 17);
            } else if (gameMode == 1) {
                running = false;
            } else if (gameMode == 2) {
                introPhase = 1;
                canAcceptInput = true;
            } else {
                screenState = 5;
                hasWinner = false;
            }
        } else if (isKeyPressed(1048576)) {
            if (!hasWinner) {
                setScreen(24, 0);
            } else if (gameMode == 2) {
                screenState = 5;
                hasWinner = false;
                firstFrame2 = true;
                // The key is queued once. Clearing pendingReset stops a later back press from
                // queuing it again.
                if (pendingReset >= 0) {
                    queueKey(pendingReset);
                    pendingReset = -1;
                }
            } else if (gameMode == 3) {
                screenState = 5;
                hasWinner = false;
                buttons[1].setAnimation(0, buttons[1].facing);
                drawMode = 2;
                confirmed = true;
            } else {
                setScreen(40, 0);
                canAcceptInput = true;
            }
        }
    }

    private static void updateSettingsMenu() {
        drawFrame(false);
        drawMenuItems(0);
        if (isKeyPressed(2105360)) {
            // With saveData[17] at 0, entry 1 falls through to the else path.
            if (lastSlot == 1 && saveData[17] != 0) {
                setScreen(49, 0);
            } else if (lastSlot == 0) {
                if (saveData[20] == 0) {
                    setScreen(79, 0);
                } else {
                    setScreen(76, 0);
                }
            } else {
                setScreen(51, 1);
                loadDefaults();
                openRecords(true);
                copyStats(-1);
            }
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025) && saveData[17] != 0) {
            // Adding the modulus before subtracting keeps the result non-negative, because Java's
            // % keeps the sign of the dividend: (0 + 2 - 1) % 2 = 1.
            lastSlot = ((lastSlot + 2) - 1) % 2;
        }
        if (isKeyPressed(65538) && saveData[17] != 0) {
            lastSlot = (lastSlot + 1) % 2;
        }
    }

    private static void updatePromptScreen() {
        drawFrame(false);
        drawWrappedText(strings[102], 102, 91, -872414960);
        drawMessage(true, 73, 76);
        if (isKeyPressed(2105360)) {
            loadDefaults();
            openRecords(true);
            copyStats(-1);
            setScreen(51, 1);
        } else if (isKeyPressed(1048576)) {
            setScreen(46, 0);
        }
    }

    private static void updateDifficultyMenu() {
        drawFrame(false);
        drawMessage(true, 74, 75);
        drawWrappedText(strings[203], 102, 50, 16);
        for (int i = 0; i < 3; i++) {
            int color = 0;
            if (lastSlot == i) {
                color = 513;
            }
            drawWrappedText(strings[55 + i], 50, 50 + (i + 1) * 20, color);
            if (lastSlot == i) {
                drawSprite(18, 0, frameCount, 35, 50 + (i + 1) * 20, 0, -1);
            }
        }
        if (isKeyPressed(2105360)) {
            // Stores the chosen entry, 0..2, in saveData[18].
            saveData[18] = (byte) lastSlot;
            setScreen(52, 0);
            openRecords(true);
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025)) {
            // Same wrap as the other menus: from 0, (0 + 3 - 1) % 3 = 2.
            lastSlot = ((lastSlot + 3) - 1) % 3;
        }
        if (isKeyPressed(65538)) {
            lastSlot = (lastSlot + 1) % 3;
        }
    }

    public static int exitTimer;

    private static void updateLevelSelect() {
        int msgY = 74;
        backTarget = 82;
        drawFrame(false);
        // Sprite 23 is built only on the first frame, and that frame returns early. clearKeyState
        // drops any presses made during the load. The back branch releases the sprite, so the next
        // visit rebuilds it.
        if (sprites[23] == null) {
            drawLocalizedString(141);
            sprites[23] = new Sprite(unpackImage(openResource(strings[32]), 0), 0);
            sprites[23].cacheImages(0, 0, -1, -1, false);
            sprites[23].cacheImages(1, 0, 0, -1, false);
            sprites[23].cacheImages(2, 0, 0, -1, false);
            sprites[23].cacheImages(3, 1, 1, -1, false);
            sprites[23].cacheImages(4, 1, 1, -1, false);
            sprites[23].cacheImages(5, 2, 2, -1, false);
            sprites[23].cacheImages(6, 2, 2, -1, true);
            clearKeyState();
            bannerMode = 1;
            return;
        }
        // exitTimer is the cursor row. Row 0 edits saveData[7], row 1 edits saveData[0], and row 2
        // picks the level.
        if (exitTimer == 2) {
            drawPanel(0, -1, 0, 130, 204, 68);
        } else {
            drawPanel(0, -1, 57, 131, 91, 43);
            drawSprite(18, 0, frameCount, 10, 50 + exitTimer * 30, 0, -1);
            sprites[9].paintFrame(graphics, 2, 172, 50 + exitTimer * 30 + layerSizes[0] + 1, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[165], 25, 50, 0);
        drawWrappedText(strings[94], 25, 80, 0);
        drawWrappedText(strings[58 + saveData[7]], 170, 50 + layerSizes[0] + 3, 32 + (exitTimer == 0 ? 1 : 0));
        if (exitTimer == 0) {
            sprites[9].paintFrame(graphics, 1, 170 - fontWidth - 3, 50 + exitTimer * 30 + layerSizes[0] + 1, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[55 + saveData[0]], 170, 80 + layerSizes[0] + 3, 32 + (exitTimer == 1 ? 1 : 0));
        if (exitTimer == 1) {
            sprites[9].paintFrame(graphics, 1, 170 - fontWidth - 3, 50 + exitTimer * 30 + layerSizes[0] + 1, 0, 0, 0, 0, -1);
        }
        String suffix = exitTimer == 2 ? "|1" : "|0";
        drawWrappedText(strings[317] + suffix + strings[318 + saveSlotIndex], 102, 110, 16);
        // The frame offset is 0 when levelVariant is 0, otherwise levelIndex2 * 2 + levelVariant.
        // For example, level 1 variant 1 uses 3.
        sprites[23].paintFrame(graphics, levelIndex2, 102, 134, 0, 0, 0, levelVariant == 0 ? 0 : levelIndex2 * 2 + levelVariant, -1);
        if (exitTimer == 2) {
            sprites[9].paintFrame(graphics, 1, 52, 145, 0, 0, 0, 0, -1);
            sprites[9].paintFrame(graphics, 2, 152, 145, 0, 0, 0, 0, -1);
        }
        // This applies to variant 1 only. The level is locked when saveData[64] is 0, or below 6
        // for levels 0 and 1, or below 11 for level 0. For example, saveData[64] = 3 with
        // levelIndex2 = 1 is locked, but 7 with levelIndex2 = 1 is not. A locked level sets msgY
        // to -1, which blocks confirming below.
        if (levelVariant == 1
                && saveData[64] < 11
                && (saveData[64] == 0 || saveData[64] < 6 && levelIndex2 < 2 || saveData[64] < 11 && levelIndex2 == 0)) {
            drawSprite(9, 3, 0L, 102, 134, 0, -1);
            drawWrappedText(strings[139], 102, 145, 18);
            msgY = -1;
        }
        // Confirm is checked first. Key 8208 therefore starts the match on row 2 but only moves
        // down on rows 0 and 1. When the level is locked, the key falls through to the next branch
        // and does nothing on row 2.
        if (msgY != -1 && (isKeyPressed(2097152) || isKeyPressed(8208) && exitTimer == 2)) {
            difficulty3 = saveData[7];
            if (difficulty3 <= 3) {
                delayTicks = timeLimits[difficulty3];
            } else {
                defaultLimit = timeLimits[difficulty3];
            }
            setScreen(91, 0);
            matchSetting = saveData[0];
            openRecords(true);
        } else if (isKeyPressed(8208)) {
            if (exitTimer < 2) {
                exitTimer++;
            }
        } else if (isKeyPressed(1048576)) {
            releaseSprite(23);
            screenState = 17;
            fadeTimer = 0;
            // dragStart counts down and wraps from 0 to 50. fadeDirection becomes 1 while
            // dragStart is 40 or more.
            dragStart = dragStart == 0 ? 50 : dragStart - 1;
            fadeX = fadeX == 0 ? 50 : fadeX - 1;
            fadeDirection = dragStart >= 40 ? 1 : 0;
        } else if (isKeyPressed(1025)) {
            exitTimer = (exitTimer + 3 - 1) % 3;
        } else if (isKeyPressed(65538)) {
            exitTimer = (exitTimer + 1) % 3;
        } else if (isKeyPressed(4100)) {
            if (exitTimer == 2) {
                // Adding 10 before subtracting keeps the index in 0..9, so Level.levelTable needs
                // at least 10 rows.
                saveSlotIndex = (saveSlotIndex + 10 - 1) % 10;
                levelIndex2 = Level.levelTable[saveSlotIndex][0];
                levelVariant = Level.levelTable[saveSlotIndex][1];
            } else if (exitTimer == 0) {
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            } else if (exitTimer == 1) {
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (exitTimer == 2) {
                saveSlotIndex = (saveSlotIndex + 1) % 10;
                levelIndex2 = Level.levelTable[saveSlotIndex][0];
                levelVariant = Level.levelTable[saveSlotIndex][1];
            } else if (exitTimer == 0) {
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            } else if (exitTimer == 1) {
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
            }
        }
        drawMessage(true, msgY, 75);
    }

    private static void loadAppProperties() {
        hasExtraData = false;
        // Each entry starts as a property name and is replaced by that property's value. This must
        // run only once, because a second pass would look up the values as names.
        for (int i = 583; i <= 596; i++) {
            strings[i] = ((MIDlet) midlet).getAppProperty(strings[i]);
        }
    }

    private static boolean hasSavedGame() {
        int groups = 0;
        // getSlotText never rewrites index 587, so a short value like "1" survives here.
        if (strings[587] != null && strings[587].compareTo("1") == 0) {
            hasExtraData = true;
        }
        // count the available entries on pages 3 and 4
        blinkTimer = 0;
        emptySlotCount = 0;
        for (int k = 0; k <= 3; k++) {
            if (!isSlotEmpty(3, k)) {
                blinkTimer++;
            }
            if (!isSlotEmpty(4, k)) {
                emptySlotCount++;
            }
        }
        // These two counts must be set before moveMenuSelection runs, because it refuses pages 3
        // and 4 while their count is 0.
        if (blinkTimer > 0) {
            groups++;
        }
        if (emptySlotCount > 0) {
            groups++;
        }

        int emptyPlayers = 0;
        for (int i = 0; i < 3; i++) {
            if (!isSlotEmpty(i, 0)) {
                emptyPlayers++;
            }
        }
        int missing = groups + emptyPlayers; // groups contributed 0, 1 or 2
        if (!isSlotEmpty(5, 0)) {
            missing++;
        }
        if (!isSlotEmpty(6, 0)) {
            missing++;
        }
        // The arrows and left/right paging are enabled only when more than one source counted
        // above has content.
        assetsReady = missing > 1;
        if (missing == 0) {
            return false;
        }
        return true;
    }

    private static void resetMenuState() {
        releaseSprite(30);
        coinTotal = 0;
        fontImage2 = null;
    }

    // maps a page and entry to its app-property string; short values other than "DEL" are discarded
    private static String getSlotText(int slot, int option) {
        // Page 3 maps to strings 589..592 and page 4 to 593..596. Pages 0..2 map to 583..585, page
        // 5 to 588 and page 6 to 586.
        if (slot == 3) {
            slot = 589 + option;
        } else if (slot == 4) {
            slot = 593 + option;
        } else if (slot < 3) {
            slot += 583;
        } else if (slot == 5) {
            slot = 588;
        } else if (slot == 6) {
            slot = 586;
        }
        // This overwrites the stored string, so the value stays lost for all later calls. For
        // example, "no" becomes null.
        if (strings[slot] != null && strings[slot].length() < 6 && strings[slot].compareTo("DEL") != 0) {
            strings[slot] = null;
        }
        return strings[slot];
    }

    // pages 3 to 5 count a missing value as empty, the others only "DEL"
    private static boolean isSlotEmpty(int slot, int option) {
        String text = getSlotText(slot, option);
        boolean deleted = false;
        if (text != null) {
            deleted = text.compareTo("DEL") == 0;
        }
        if (slot >= 3 && slot != 6) {
            if (text == null || deleted) {
                return true;
            }
            return false;
        }
        return deleted;
    }

    // slot has usable data only if the property exists and is neither "DEL" nor "no"
    private static boolean hasSlotData(int slot, int option) {
        String text;
        if ((text = getSlotText(slot, option)) == null || text.compareTo("DEL") == 0 || text.compareTo("no") == 0) {
            return false;
        }
        return true;
    }

    private static void handleMenuInput() {
        // Paging is ignored while a confirmation is pending.
        if (isKeyPressed(4100) && assetsReady && !dirty) {
            bestScore = -1;
            moveMenuSelection(bestScore);
            return;
        }
        if (isKeyPressed(16392) && assetsReady && !dirty) {
            bestScore = 1;
            moveMenuSelection(bestScore);
            return;
        }
        if (isKeyPressed(2105360)) {
            boolean canConfirm;
            // Pages 3 and 4 check the selected entry; the other pages check entry 0.
            if (coinTotal < 3 || coinTotal == 5 || coinTotal == 6) {
                canConfirm = hasSlotData(coinTotal, 0);
            } else {
                canConfirm = hasSlotData(coinTotal, comboCount);
            }
            if (canConfirm) {
                // The first confirm only sets dirty. A second confirm while dirty calls
                // selectSlot, and back while dirty clears it instead of leaving the menu.
                if (dirty) {
                    selectSlot();
                } else {
                    dirty = true;
                }
            }
            clearKeyState();
            return;
        }
        if (isKeyPressed(1025) && (coinTotal == 3 || coinTotal == 4)) {
            moveSubSelection(-1);
            return;
        }
        if (isKeyPressed(65538) && (coinTotal == 3 || coinTotal == 4)) {
            moveSubSelection(1);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (!dirty) {
                resetMenuState();
                setScreen(24, 0);
                queueKey(0);
            } else {
                dirty = false;
            }
            clearKeyState();
        }
    }

    private static void selectSlot() {
        try {
            pendingText = getSlotText(coinTotal, comboCount);
            actionHeld = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // direction: -1 moves left, 1 moves right; skips blocked slots
    private static void moveMenuSelection(int step) {
        while (true) {
            // Adding 7 first makes a step of -1 from page 0 land on 6 rather than a negative
            // value. The loop has no other exit, so at least one page must pass the checks below.
            coinTotal = (7 + coinTotal + step) % 7;
            // Dropping the image makes the new page load its own picture.
            fontImage2 = null;
            if (coinTotal >= 0 && coinTotal < 7 && (
                    coinTotal >= 3 || !isSlotEmpty(coinTotal, 0)
            )) {
                if (coinTotal != 3 || blinkTimer != 0) {
                    if (coinTotal != 4 || emptySlotCount != 0) {
                        if (coinTotal != 5 || !isSlotEmpty(coinTotal, 0)) {
                            if (coinTotal != 6 || !isSlotEmpty(coinTotal, 0)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        bestScore = 0;
        if (coinTotal == 3 || coinTotal == 4) {
            // Starting at -1 lets the step of 1 land on entry 0 first.
            comboCount = -1;
            moveSubSelection(1);
        }
    }

    // direction: -1 moves up, 1 moves down; skips empty sub-slots
    private static void moveSubSelection(int step) {
        do {
            // Pages 3 and 4 are only entered while their non-empty count is above 0, so this loop
            // always finds an entry. Adding 4 makes -1 from entry 0 wrap to 3.
            comboCount = (4 + comboCount + step) % 4;
        } while (comboCount < 0 || comboCount > 3 || isSlotEmpty(coinTotal, comboCount));
    }

    private static void drawGradientBackground2() {
        setClipRect(graphics, 0, 0, 204, 204);
        int[] colors;
        if (coinTotal == 5) {
            colors = gradientColorsA;
        } else {
            colors = gradientColorsB;
        }
        int y = 0;
        for (int value = 0; value < 18; value++) {
            // There are 18 bands of 11 pixels. The colour index runs 0..8 and then 8..0, mirroring
            // the gradient. The last band starts at 17 * 11 = 187 and is 206 - 187 = 19 tall,
            // reaching past the bottom edge.
            graphics.setColor(colors[value < 9 ? value : 17 - value]);
            if (value < 17) {
                fillRectAt(0, y, 204, 11);
            } else {
                fillRectAt(0, y, 204, 206 - y);
            }
            y += 11;
        }
    }

    private static void drawMenuScreen2() {
        drawGradientBackground2();
        // The sprite is loaded on first use, and clearKeyState drops keys pressed during the load.
        // resetMenuState releases it again.
        if (sprites[30] == null) {
            (sprites[30] = new Sprite(unpackImage(openResource("/IGP.bin"), 0), 0)).cacheImages(0, 0, -1, -1, true);
            clearKeyState();
        }
        if (dirty) {
            sprites[30].paintFrame(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
            drawWrappedText(strings[136], 102, 102 - layerSizes[0], -1677721327);
            drawMessage(true, 73, 76);
        } else {
            if (coinTotal < 3) {
                // A true result means the preview was loaded on this frame, so the rest of the
                // frame is skipped.
                if (drawPreviewImage()) {
                    clearKeyState();
                    return;
                }
            } else if (coinTotal == 3 || coinTotal == 4) {
                drawSlotList();
            } else if (coinTotal == 5) {
                sprites[30].paintFrame(graphics, 3, 102, 0, 0, 0, 0, 0, -1);
                // With layerSizes[0] = 14 this is (204 - 28) >> 1 = 88.
                int textY = (204 - layerSizes[0] * 2) >> 1;
                drawWrappedText(strings[606], 102, textY, -2013265647);
                drawEnabled = false;
                // The pass with drawEnabled off comes before the blinking panel, which is sized
                // from fontWidth.
                drawWrappedText(strings[612], 102, 168, 8208);
                drawEnabled = true;
                // frameCount % 10 < 5 shows the highlight for 5 frames out of every 10.
                if (hasSlotData(coinTotal, 0) && frameCount % 10L < 5L) {
                    drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 163, fontWidth + 10, 17);
                    drawWrappedText(strings[612], 102, 168, 8208);
                }
            } else if (coinTotal == 6) {
                if (hasExtraData) {
                    if (fontImage2 == null) {
                        try {
                            drawLocalizedString(141);
                            fontImage2 = Image.createImage("/orange.png");
                            // The loading frame returns without drawing; the image appears from
                            // the next frame on.
                            return;
                        }
                        catch (Exception ex) {
                        }

                    }
                    drawPanel(0, -1, 0, 0, 204, 204);
                    drawImageAt(fontImage2, (204 - fontImage2.getWidth()) / 2, (204 - fontImage2.getHeight()) / 2);
                    drawEnabled = false;
                    drawWrappedText(strings[612], 102, 168, 8208);
                    drawEnabled = true;
                    if (hasSlotData(coinTotal, 0) && frameCount % 10L < 5L) {
                        drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 107, fontWidth + 10, 17);
                        drawWrappedText(strings[612], 102, 112, 8208);
                    }
                } else {
                    sprites[30].paintFrame(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
                    drawWrappedText(strings[613], 102, sprites[30].getFrameHeight(2) + 8, 18);
                    // With layerSizes[0] = 14 this is (204 - 56) >> 1 = 74.
                    int textY = (204 - layerSizes[0] * 4) >> 1;
                    drawWrappedText(strings[607], 102, textY, -2013265647);
                    drawEnabled = false;
                    drawWrappedText(strings[612], 102, 168, 8208);
                    drawEnabled = true;
                    if (hasSlotData(coinTotal, 0) && frameCount % 10L < 5L) {
                        drawPanel(16711680, -1, (204 - fontWidth) / 2 - 5, 163, fontWidth + 10, 17);
                        drawWrappedText(strings[612], 102, 168, 8208);
                    }
                }
            }
            if (assetsReady) {
                sprites[30].paintFrame(graphics, 0, 0, 102, 0, 0, 0, 0, -1);
                sprites[30].paintFrame(graphics, 1, 204, 102, 0, 0, 0, 0, -1);
            }
            boolean canConfirm;
            if (coinTotal < 3 || coinTotal == 5 || coinTotal == 6) {
                canConfirm = hasSlotData(coinTotal, 0);
            } else {
                canConfirm = hasSlotData(coinTotal, comboCount);
            }
            if (canConfirm) {
                drawMessage(true, 79, 75);
            } else {
                drawMessage(true, -1, 75);
            }
        }
        handleMenuInput();
    }

    private static boolean drawPreviewImage() {
        if (fontImage2 == null) {
            try {
                fontImage2 = Image.createImage("/s" + coinTotal + ".png");
                return true;
            }
            catch (Exception ex) {
            }

        }
        drawImageAt(fontImage2, (204 - fontImage2.getWidth()) / 2, 0);
        drawWrappedText(strings[597 + coinTotal], 102, 0 + fontImage2.getHeight() + 4, -1140842224);
        if (hasSlotData(coinTotal, 0) && frameCount % 10L < 5L) {
            drawEnabled = false;
            drawWrappedText(strings[614], 102, 102, 8208);
            drawEnabled = true;
            drawPanel(16711680, -1, 102 - (fontWidth >> 1) - 5, 90, fontWidth + 10, 7 + layerSizes[2] + 10);
            drawWrappedText(strings[614], 102, 95, 8208);
        }
        return false;
    }

    private static void drawSlotList() {
        // Page 3 uses sprite frames starting at maxLives (4) and labels from 600. Page 4 uses
        // frames starting at cellSize (7) and labels from 603. Entry 3 on either page uses frame
        // maxCols (10).
        int rowCount = blinkTimer;
        int firstSprite = maxLives;
        int labelId = 600;
        int extraLabelId = 608;
        int titleId = 610;
        int rowHeight = layerSizes[0] * 2 + 6;
        if (coinTotal == 4) {
            rowCount = emptySlotCount;
            firstSprite = cellSize;
            labelId = 603;
            extraLabelId = 609;
            titleId = 611;
        }
        sprites[30].paintFrame(graphics, 2, 102, 0, 0, 0, 0, 0, -1);
        drawWrappedText(strings[titleId], 102, sprites[30].getFrameHeight(2) + 8 + 0, 18);
        // This centres rowCount rows in the space under the header. Each row is 14 * 2 + 6 = 34
        // pixels, so two rows start 34 above the centre. rowY advances only for entries with data,
        // so rowCount must match the number of rows drawn.
        int rowY = (204 + sprites[30].getFrameHeight(2) + 5) / 2 - (rowCount * rowHeight >> 1) + 0;
        for (int i = 0; i < 3; i++) {
            int phase = 0;
            if (hasSlotData(coinTotal, i)) {
                sprites[30].paintFrame(graphics, firstSprite + i, 38, rowY, 0, 0, 0, 0, -1);
                drawEnabled = false;
                drawWrappedText(strings[labelId + i], 38, rowY + 0, 1 + (0x78 << 24) + 256);
                drawEnabled = true;
                if (!hasSubOption) {
                    phase = layerSizes[0] >> 1;
                }
                drawWrappedText(
                    strings[labelId + i],
                    38,
                    rowY + phase,
                    1 + (0x78 << 24) + 256);
                if (comboCount == i) {
                    // The red frame marks the selected entry and spans the full row height.
                    drawPanel(-1, 16711680, 20, rowY - 3 - 0, 164, rowHeight - 0);
                }
                rowY += rowHeight;
            }
        }
        if (hasSlotData(coinTotal, 3)) {
            int phase = 0;
            sprites[30].paintFrame(graphics, maxCols, 38, rowY, 0, 0, 0, 0, -1);
            drawEnabled = false;
            drawWrappedText(strings[extraLabelId], 38, rowY, 2 + (0x78 << 24) + 256);
            drawEnabled = true;
            if (!hasSubOption) {
                phase = layerSizes[0] >> 1;
            }
            drawWrappedText(strings[extraLabelId], 38, rowY + phase, 2 + (0x78 << 24) + 256);
            if (comboCount == 3) {
                drawPanel(-1, 16711680, 20, rowY - 3 - 0, 164, rowHeight - 0);
            }
        }
    }

    // sums the value read at offset 11 of the four team records
    private static int computeRecordTotal() {
        copyStats(-1);
        int total = 0;
        for (int team = 0; team < 4; team++) {
            total += readUnsignedShortBE(teamStats[team], 11);
        }
        return total;
    }
}
