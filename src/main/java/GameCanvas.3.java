import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean running;
    public static boolean paused = false;
    public static boolean interrupted = false;
    public static long blinkTick;
    public static int tickCounter;
    public static int inputKeys;
    public static int inputPressed;
    public static int inputReleased;
    public static Random random = new Random();
    public static Sprite2[] sprites;
    /**
     * Pairs of (string index, byte length), two pairs per choice: entry choice*4 feeds
     * backgroundImage3 and entry choice*4+2 feeds buttonImage. Twelve entries cover choice 0..2.
     */
    public static final int[] stageResources = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
    public static int choice;
    public static int cursorY2;
    static String messageText = null;
    static int pendingScreen;
    static int mapWidth;
    static int mapHeight;
    static byte[] pixelData;
    static int mapOriginX;
    static int mapOriginY;
    static Bounds[] units;
    static Sprite[] actors;
    static long roundTimer;
    static short[] cardData;
    static CombatSprite cursor;
    static int actorVariant;
    static Image backgroundImage;
    static Image backgroundImage2;
    static int loadStep;
    static int rightChoice;
    static int leftChoice;
    static int gameMode;
    static boolean stageLoading = false;
    public static int menuColumns = 4;
    public static int menuRows = 10;
    public static int menuSpacing = 7;
    static byte[] packBuffer = null;
    static int[] stepSequence = {0, 1, 4, 5, 0};
    static int confirmStep = 0;
    static int introTimer;
    static int lastCommand = -1;
    static int clipOffset;
    static int lastSelection;
    static int lastCommand2;
    static int pendingAction;
    /**
     * Eight slots of four values each, compared column by column in pickBestRecord.
     */
    static short[][] slotGrid = new short[8][4];
    static String[] strings;
    public static boolean soundEnabled;
    public static boolean dirtyFlag = true;
    static int bannerY;
    static int cellWidth;
    public static short[] clickSounds;
    static int activeTextSlot;
    public static int difficulty;
    public static int collected = 0;
    public static int modeFull = 1;
    public static int lockedSide = 2;
    static int cancelCode;
    static int cachedCol;
    static int cachedRow;
    static int cachedColEnd;
    static int cachedRowEnd;
    public static short bufferBase = 0;
    public static short viewHeight = 320;
    static short mapTileCols = (short) ((viewHeight + 16 - 1) / 16);
    public static Image backgroundImage3;
    public static Image buttonImage;
    public static int tilesetColsA;
    public static int floorTiles;
    static int bufferHeight = (mapTileCols + 1) * 16;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    public static final int[] fontSizes = {14, 11, 12};
    public static boolean canContinue = true;
    public static String playerName;
    public static String[] characterNames = new String[4];
    static byte[] saveData;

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
        GameCanvas.drawPanel(0, -1, 0, 0, 240, 320);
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
                GameCanvas.setClipRect(graphics, left + jitter[0], top + row + jitter[1], 140, 1);
                GameCanvas.drawImageAt(backgroundImage2, left + jitter[0], top + jitter[1]);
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
                GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
                GameCanvas.drawLine(startX, startY, startX + dx1, startY + dy1);
                if (glitch == 1) {
                    GameCanvas.drawLine(startX + dx1, startY + dy1, startX + dx1 + dx2, startY + dy1 + dy2);
                }
            }
        } else if (introTimer >= 20) {
            if (introTimer < 40) {
                GameCanvas.drawImageAt(backgroundImage, left, top);
            } else if (introTimer < 48) {
                int wave = 0;
                // lastCommand serves here as the wave step, reversing at -9 and 9 to make a
                // triangle wave.
                lastCommand = -1;
                for (int row = 0; row < backgroundImage.getHeight(); ++row) {
                    // Offset grows with time: at introTimer 47 the peak shift is 9 * 7 / 5 = 12
                    // pixels.
                    GameCanvas.setClipRect(graphics, left + wave * (introTimer - 40) / 5, top + row, 140, 1);
                    GameCanvas.drawImageAt(backgroundImage, left + wave * (introTimer - 40) / 5, top);
                    wave += lastCommand;
                    if (wave <= -9) {
                        lastCommand = 1;
                    }
                    if (wave < 9) continue;
                    lastCommand = -1;
                }
            } else if (introTimer < 52) {
                int wave = 0;
                lastCommand = -1;
                for (int row = 0; row < backgroundImage.getHeight(); ++row) {
                    wave += lastCommand;
                    if (wave <= -9) {
                        lastCommand = 1;
                    }
                    if (wave >= 9) {
                        lastCommand = -1;
                    }
                    // Rows outside the band are not drawn, and each skipped row narrows the band
                    // by 3 more.
                    if (row >= clipOffset && row <= 36 - clipOffset) {
                        GameCanvas.setClipRect(graphics, left + wave * (introTimer - 48) * 20, top + row, 140, 1);
                        GameCanvas.drawImageAt(backgroundImage, left + wave * (introTimer - 48) * 20, top);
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
            GameCanvas.drawTextBlock(strings[165], 85, 60, 8192);
            GameCanvas.drawLayoutItem(180);
            GameCanvas.drawLayoutItem(181);
            // Above 3, item 183 is drawn where item 182 would be.
            if (difficulty > 3) {
                GameCanvas.drawLayoutItemAt(183, 182);
            } else {
                GameCanvas.drawLayoutItem(182);
            }
            // Draws the item picked by difficulty at item 58's position; the same scheme is used
            // for saveData[0] below.
            GameCanvas.drawLayoutItemAt(58 + difficulty, 58);
            GameCanvas.drawTextBlock(strings[94], 85, 120, 8192);
            GameCanvas.drawLayoutItemAt(55 + saveData[0], 55);
            return;
        }
        if (gameMode <= 4) {
            GameCanvas.drawPanel(0, -1, 0, 40, 240, fontSizes[0] + 7);
            GameCanvas.drawTextBlock(strings[217], 120, 45, 16);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(". ");
            stringBuffer.append(strings[lastSelection]);
            stringBuffer.append("^^");
            stringBuffer.append(". ");
            stringBuffer.append(strings[lastCommand2]);
            GameCanvas.drawTextBlock(stringBuffer.toString(), 112, 75, 2080385280);
        } else {
            // Modes other than 32, 0..4 and 16 get no banner text.
            if (gameMode != 16) return;
            GameCanvas.drawPanel(0, -1, 0, 40, 240, fontSizes[0] + 7);
            GameCanvas.drawTextBlock(strings[217], 120, 45, 16);
            GameCanvas.drawTextBlock(strings[184], 112, 75, 2080385280);
        }
    }

    /**
     * Runs one load stage per call so the progress bar is redrawn between heavy loads. Stages
     * 0..15 load, 16 finishes setup, 17 and 18 only pass, 19 waits for a key.
     */
    private static void runLoadStep() {
        if (loadStep == 0) {
            lastSelection = GameCanvas.pickNewSlot(-1);
            lastCommand2 = GameCanvas.pickNewSlot(lastSelection);
            GameCanvas.pickNewSlot(lastCommand2);
            GameCanvas.freeSprite(13);
            GameCanvas.freeSprite(26);
            GameCanvas.freeSprite(27);
            sprites[24] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[29]), 0), 0);
            sprites[24].setAnimation(0, 0, -1, -1, true);
            sprites[12].layers[2] = null;
        }
        GameCanvas.drawPanel(16502133, -1, 0, 0, 240, 320);
        GameCanvas.drawStatusBanner();
        GameCanvas.drawPanel(0, -1, 0, 275, 240, 45);
        if (loadStep < 16) {
            GameCanvas.drawLayoutItem(141);
            GameCanvas.drawPanel(-1, 16777215, 11, 299, 218, 5);
            // Bar width is loadStep * 14; it is drawn only below 16, so it peaks at 210 inside the
            // 218-wide frame.
            GameCanvas.drawPanel(16744192, -1, 13, 300, loadStep * 14, 3);
            GameCanvas.drawSpriteFrame(23, 0, blinkTick, 13 + loadStep * 14 - 6, 295, 0, -1);
        }
        GameCanvas.collectGarbage();
        if (loadStep != 0) {
            if (loadStep == 1) {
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
            } else if (loadStep == 2) {
                try {
                    GameCanvas.collectGarbage();
                    // For choice 1 this reads strings[49] into 35000 bytes; the next stage reads
                    // strings[50] into 10000.
                    DataInputStream dataInputStream = GameCanvas.openResource(strings[stageResources[choice * 2 * 2]]);
                    byte[] data = new byte[stageResources[choice * 2 * 2 + 1]];
                    dataInputStream.read(data, 0, data.length);
                    GameCanvas.closeStream(dataInputStream);
                    backgroundImage3 = GameCanvas.createFrameImage(data, cursorY2);
                    tilesetColsA = backgroundImage3.getWidth() / 16;
                }
                catch (Exception exception) {
                }
            } else if (loadStep == 3) {
                try {
                    GameCanvas.collectGarbage();
                    DataInputStream dataInputStream = GameCanvas.openResource(strings[stageResources[(choice * 2 + 1) * 2]]);
                    byte[] data = new byte[stageResources[(choice * 2 + 1) * 2 + 1]];
                    dataInputStream.read(data, 0, data.length);
                    GameCanvas.closeStream(dataInputStream);
                    buttonImage = GameCanvas.createFrameImage(data, cursorY2);
                    floorTiles = buttonImage.getWidth() / 16;
                    // -1 leaves no cached tile range that could match, so it is recomputed against
                    // the new tiles.
                    cachedColEnd = -1;
                    cachedCol = -1;
                    cachedRowEnd = -1;
                    cachedRow = -1;
                }
                catch (Exception exception) {
                }
            } else if (loadStep == 4) {
                GameCanvas.collectGarbage();
                actors = new Sprite[9];
                actors[0] = new Sprite(14, 0);
                byte[] data = GameCanvas.readChunk(GameCanvas.openResource(strings[40 + choice]), 0);
                // Map header is two big-endian unsigned shorts, width then height, followed by two
                // bytes per cell; a 100 x 50 map copies 10000 bytes from offset 4.
                mapWidth = GameCanvas.readUnsignedShortBE(data, 0);
                mapHeight = GameCanvas.readUnsignedShortBE(data, 2);
                pixelData = new byte[mapWidth * mapHeight * 2];
                System.arraycopy(data, 4, pixelData, 0, pixelData.length);
            } else if (loadStep == 5) {
                GameCanvas.collectGarbage();
                stageLoading = true;
                sprites[1] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 0), 3);
                stageLoading = false;
            } else if (loadStep == 6) {
                GameCanvas.collectGarbage();
                sprites[1].drawMode = 4;
                sprites[1].setAnimation(0, 172, 186, -1, false);
            } else if (loadStep == 7) {
                GameCanvas.collectGarbage();
                stageLoading = true;
                sprites[1].loadLayer(1, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 1), false);
                sprites[1].loadLayer(2, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 2), false);
                sprites[1].loadLayer(3, GameCanvas.readChunk(GameCanvas.openResource(strings[7]), 3), false);
                stageLoading = false;
                actorVariant = Sprite.randomInRange(-1, 1);
                sprites[0] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[6]), 0), 1);
                // -1 selects frames 0..7 with no extra layer; any other value selects frames 8..15
                // and loads chunk actorVariant + 1 as layer 1.
                if (actorVariant == -1) {
                    sprites[0].setAnimation(0, 0, 7, -1, false);
                } else {
                    sprites[0].setAnimation(0, 8, 15, -1, false);
                    sprites[0].loadLayer(1, GameCanvas.readChunk(GameCanvas.openResource(strings[6]), actorVariant + 1), true);
                }
                sprites[0].setAnimation(0, 16, -1, -1, true);
                // Loops the last four frames of sprite 1.
                sprites[1].setLoop(0, sprites[1].frameCount - 4, sprites[1].frameCount - 1, 0);
                sprites[1].setAnimation(1, 0, -2, 0, false);
                sprites[1].setAnimation(2, 0, -2, 0, false);
                sprites[1].setAnimation(3, 0, -2, 0, false);
            } else if (loadStep == 8) {
                GameCanvas.collectGarbage();
                GameCanvas.drawSlot(leftChoice, true);
            } else if (loadStep == 9) {
                GameCanvas.collectGarbage();
                GameCanvas.drawStageSlots(true);
            } else if (loadStep == 10) {
                GameCanvas.collectGarbage();
                GameCanvas.drawSlot(rightChoice, false);
            } else if (loadStep == 11) {
                GameCanvas.collectGarbage();
                GameCanvas.drawStageSlots(false);
            } else if (loadStep == 12) {
                GameCanvas.collectGarbage();
                sprites[11] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[17]), 0), 0);
                sprites[11].setAnimation(0, 0, -1, -1, true);
                actors[1] = new Sprite(24, 0);
            } else if (loadStep == 13) {
                GameCanvas.collectGarbage();
                sprites[14] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[20]), 0), 0);
                if (gameMode == 16) {
                    sprites[14].setAnimation(0, 4, -1, -1, true);
                } else {
                    sprites[14].setAnimation(0, 0, -1, -1, true);
                }
                if (gameMode != 16) {
                    sprites[22] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[27]), 0), 0);
                    sprites[22].setAnimation(0, 0, -1, -1, true);
                }
                sprites[26] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[31]), 0), 0);
                // Choice 0 stands for the player's own pick stored in saveData[74]; others map to
                // frame choice - 1.
                int leftFrame = leftChoice == 0 ? saveData[74] : leftChoice - 1;
                sprites[26].setAnimation(0, leftFrame, leftFrame, -1, false);
                int rightFrame = rightChoice == 0 ? saveData[74] : rightChoice - 1;
                sprites[26].setAnimation(0, rightFrame, rightFrame, -1, true);
                GameCanvas.collectGarbage();
            } else if (loadStep == 14) {
                GameCanvas.collectGarbage();
                units = new Bounds[8];
                for (int unit = 0; unit < 8; ++unit) {
                    units[unit] = new Bounds(1, 0);
                }
                GameCanvas.resetState();
            } else if (loadStep == 15) {
                GameCanvas.collectGarbage();
                GameCanvas.loadLevel();
            } else if (loadStep == 16) {
                GameCanvas.collectGarbage();
                GameCanvas.createCursor();
                if (gameMode == 16) {
                    GameCanvas.loadLevelState();
                } else if (cancelCode == -1) {
                    if (gameMode == 32) {
                        units[0].state = 2;
                        units[0].locked = true;
                        units[0].setAction(1, units[0].facing);
                        cursor.addFlags(1);
                        cursor.targetIndex = 0;
                        cursor.pendingTarget = 0;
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
                ++loadStep;
            } else if (loadStep < 19) {
                ++loadStep;
                GameCanvas.resetKeys();
            }
        }
        GameCanvas.collectGarbage();
        // Only stages below 16 advance here; later stages advance inside their own branch, and 19
        // never advances.
        if (loadStep < 16) {
            ++loadStep;
            return;
        }
        // The prompt shows for 3 ticks out of every 6.
        if (blinkTick % 6 < 3) {
            GameCanvas.drawTextBlock(strings[161], 120, 289, 16);
        }
        if (loadStep == 19 && GameCanvas.isKeyPressed(8208)) {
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
        if (collected == modeFull) {
            first = 4;
            end = 7;
        } else if (collected == lockedSide) {
            if (clickSounds[0] == 0) {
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
        CombatSprite.setAttackSlot(pendingAction, false);
    }

    private static void drawResultPanel() {
        bannerY = 176;
        GameCanvas.drawScreenBackground(false);
        canContinue = false;
        // Slot indices below 4 are the left side's, so its name and icon are shown.
        if (pendingAction < 4) {
            GameCanvas.drawTextBlock(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 110, 79, 8192);
            canContinue = true;
            // Centres an 18-pixel icon, a 4-pixel gap and text of width cellWidth on x = 120; a
            // cellWidth of 100 starts the icon at 59 and the text at 81.
            GameCanvas.drawTextBlock(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 120 - (cellWidth + 4 + 18) / 2 + 4 + 18, 79, 8192);
            GameCanvas.drawPanel(0, -1, 120 - (cellWidth + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[26].drawFrame(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 120 - (cellWidth + 4 + 18) / 2, 75, 0, 0, -1);
        } else {
            GameCanvas.drawTextBlock(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 110, 79, 8192);
            canContinue = true;
            GameCanvas.drawTextBlock(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 120 - (cellWidth + 4 + 18) / 2 + 4 + 18, 79, 8192);
            GameCanvas.drawPanel(0, -1, 120 - (cellWidth + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[26].drawFrame(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 120 - (cellWidth + 4 + 18) / 2, 75, 0, 0, -1);
        }
        GameCanvas.drawTextBlock(activeTextSlot < 4 ? characterNames[activeTextSlot] : strings[activeTextSlot], 120, 97, 16);
        GameCanvas.drawSpriteFrame(13, 2, roundTimer, 120, 119, 0, -1);
        // Slots 3 and 7 show one value under a different label and hide the other three rows.
        if (pendingAction % 4 == 3) {
            GameCanvas.drawTextBlock(strings[177], 25, 163, 8192);
        } else {
            GameCanvas.drawTextBlock(strings[167], 25, 163, 8192);
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("");
        stringBuffer.append(slotGrid[pendingAction][0]);
        GameCanvas.drawTextBlock(stringBuffer.toString(), 215, 163, 8225);
        if (pendingAction % 4 != 3) {
            GameCanvas.drawTextBlock(strings[168], 25, 185, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][1]);
            GameCanvas.drawTextBlock(stringBuffer.toString(), 215, 185, 8225);
            GameCanvas.drawTextBlock(strings[171], 25, 207, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][2]);
            GameCanvas.drawTextBlock(stringBuffer.toString(), 215, 207, 8225);
            GameCanvas.drawTextBlock(strings[170], 25, 229, 8192);
            stringBuffer = new StringBuffer();
            stringBuffer.append("");
            stringBuffer.append(slotGrid[pendingAction][3]);
            GameCanvas.drawTextBlock(stringBuffer.toString(), 215, 229, 8225);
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
        if (roundTimer < sprites[13].getAnimationLength(2) - 1) {
            roundTimer += 1L;
        }
        GameCanvas.drawMenuHeaders(true, 74, -1);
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
        bannerY = gameMode == 32 ? 81 : (gameMode == 1 ? 82 : 83);
        GameCanvas.drawScreenBackground(false);
        // The first call only loads sprite 27 and returns, so the panel is drawn from the next
        // call on; keys are cleared so no press made meanwhile confirms.
        if (sprites[27] == null) {
            GameCanvas.drawLayoutItem(141);
            sprites[27] = new Sprite2(GameCanvas.readChunk(GameCanvas.openResource(strings[32]), 0), 0);
            sprites[27].setAnimation(0, 0, -1, -1, false);
            sprites[27].setAnimation(1, 0, 0, -1, false);
            sprites[27].setAnimation(2, 0, 0, -1, false);
            sprites[27].setAnimation(3, 1, 1, -1, false);
            sprites[27].setAnimation(4, 1, 1, -1, false);
            GameCanvas.resetKeys();
            pendingScreen = 1;
            return;
        }
        GameCanvas.drawFormattedText(615, 120, 100, -436207344);
        GameCanvas.drawPanel(0, -1, 73, 198, 91, 43);
        // Layer index is frameOffset + frame * 2: value 1 gives 2 + 2 = 4, value 6 gives 2 + 0 =
        // 2, anything else gives 1 + 2 = 3.
        sprites[27].drawFrameLayer(graphics, frame, 118, 201, 0, 0, 0, frameOffset == 0 ? 0 : frameOffset + frame * 2, -1);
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
        GameCanvas.drawMenuHeaders(true, 74, -1);
    }

    private static void drawScoreTable() {
        bannerY = 166;
        GameCanvas.drawScreenBackground(false);
        GameCanvas.drawTextBlock(strings[329], 10, 65, 8192);
        GameCanvas.drawTextBlock(strings[178], 230, 65, 8224);
        int highlight = 0;
        // The right column's last entry is derived from the left: a cardData[8] of 35 shows 65.
        cardData[17] = (short)(100 - cardData[8]);
        // cardData holds two columns of nine values, left at 0..8 and right at 9..17; rows are 22
        // pixels apart from y = 80.
        for (int row = 0; row < 9; ++row) {
            GameCanvas.drawTextBlock(strings[167 + row], 120, 80 + row * 22, 8208);
            highlight = 0;
            // Only the strictly larger value gets the +1 style flag, so a tie highlights neither.
            if (cardData[0 + row] > cardData[9 + row]) {
                highlight = 1;
            }
            GameCanvas.drawTextBlock("" + cardData[0 + row], 10, 80 + row * 22, 8192 + highlight);
            highlight = 0;
            if (cardData[9 + row] > cardData[0 + row]) {
                highlight = 1;
            }
            GameCanvas.drawTextBlock("" + cardData[9 + row], 230, 80 + row * 22, 8224 + highlight);
        }
        if (GameCanvas.isKeyPressed(2105360)) {
            screenState = 22;
            roundTimer = 0;
            pendingScreen = 1;
        }
        GameCanvas.drawMenuHeaders(true, 74, -1);
    }
}
