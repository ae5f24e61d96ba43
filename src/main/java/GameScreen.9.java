import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: text rendering, key input handling and resource loading.
public final class GameScreen extends GameCanvas implements Runnable {

    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean running;
    public static long frameStartTime;
    public static long frameCount2;
    public static int keysHeld;
    public static int cursorMode;
    public static int cursorX;
    public static int cursorY;
    public static int pageIndex;
    public static int keysReleasedNow;
    /**
     * Keys pressed since the last frame, consumed by processKeyInput.
     */
    public static int fadeLevel;
    /**
     * Keys released since the last frame.
     */
    public static int coinCount;
    public static int currentKeyBit;
    public static int keyHoldFrames;
    public static Sprite[] sprites;
    public static boolean dpadActive = true;
    public static String aboutName;
    public static String aboutText;
    static Actor cursor;
    static int gameMode;
    static int introPhase;
    static int fadeX;
    static int dragStart;
    static boolean canContinue;
    static int mode;
    public static boolean firstFrame = true;
    static int selectedItem;
    static int previousItem = -1;
    static int itemOffset;
    static int itemCount;
    /**
     * Only row 1 is read, by unpackImage; each value's low 24 bits form one palette entry.
     */
    static final int[][] paletteB = {
        {-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
        {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}
    };
    static String[] strings;
    public static int cellY;
    public static boolean hasWinner;
    public static boolean canAcceptInput = true;
    static int fontWidth;
    public static short[] scores;
    public static boolean firstFrame2 = false;
    static int lineWidth;
    public static long delayTicks;
    public static int difficulty;
    public static final int[] timeLimits = new int[]{180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int idleFrames = 0;
    static boolean inMenu;
    static boolean okPressed;
    static short[] enemyYs;
    static int gameStage;
    static int animStep;
    static boolean confirmed;
    public static final int[] layerSizes = {14, 11, 11};
    public static final int[] baselineOffsets = {8, 18, 20};
    public static boolean drawEnabled = true;
    public static boolean hasSubOption = false;
    static boolean dialogShown;
    static int dialogCounterA;
    static int dialogCounterD;
    static int dialogCounterC;
    static int dialogNextColor;
    static boolean continueAllowed;
    static int dragMode;
    public static boolean backgrounded;
    public static int pendingReset = -1;
    public static int frameSkip = 0;
    static int[] layoutTable;
    static boolean hasResources = true;
    static boolean hasSave;
    public static String[] teamNames = new String[4];
    static long lastBlinkTime = 0L;
    public static int lastKey2;
    public static MusicPlayer assetCache;
    static byte[] saveData;

    private static void drawScrollingText(String text, int y, int width, int flags) {
        // Moves 2 px left per frame and wraps every width px; the second copy, width px to the
        // right, fills the gap. For width=200 and frameCount2=130, offsetX is -60. width must be
        // at least 2.
        int offsetX = (int) (-frameCount2 % ((long) (width / 2))) * 2;

        drawWrappedText(text, offsetX, y, flags);
        drawWrappedText(text, offsetX + width, y, flags);
    }

    private static void drawLocalizedString(int index) {
        // The even layout entry packs x in the high 16 bits (signed) and y in the low 16; the odd
        // entry holds the flags. For 0x00640020, x=100 and y=32.
        drawWrappedText(strings[index], layoutTable[index << 1] >> 16, layoutTable[index << 1] & 0xffff, layoutTable[(index << 1) + 1]);
    }

    private static void drawLocalizedStringAt(int stringIndex, int layoutIndex) {
        drawWrappedText(strings[stringIndex], layoutTable[layoutIndex << 1] >> 16, layoutTable[layoutIndex << 1] & 0xffff, layoutTable[(layoutIndex << 1) + 1]);
    }

    private static int drawWrappedText(String text, int originX, int y, int flags) {
        if (text == null) {
            return 0;
        } else {
            int textLen = text.length();
            int lineStart = 0;
            int lineEnd = 0;
            int maxLineWidth = 0;
            int fontIndex = flags & 0xf000;
            int baseColor = flags & 15;
            // Flags: bits 0-3 colour, 4-7 alignment (16 centre, 32 right), bit 8 use the top-byte
            // width, bit 9 (with bit 8) draw a panel per line, bit 11 inline colour mode, bits
            // 12-15 font index 0-2, bits 24-31 max line width in px, where 255 disables wrapping.
            int maxLineWidthPx = (flags & 0xff000000) >> 24 & 255;
            boolean forceNewline = false;
            boolean softWrapAllowed = true;
            if ((flags & 256) != 0) {
                if ((flags & 512) != 0) {
                    forceNewline = true;
                }
            } else {
                // Without bit 8 the top byte is ignored and lines wrap at 204 px.
                maxLineWidthPx = 204;
            }

            if (maxLineWidthPx == 255) {
                softWrapAllowed = false;
                lineEnd = textLen;
            }

            boolean inlineColorMode = (flags & 2048) != 0;
            // Dialog mode resumes from the saved page start and colour.
            if (dialogShown) {
                lineStart = lineEnd = dialogCounterA;
                baseColor = dialogCounterC;
            }

            hasSubOption = false;
            int alignmentMode = flags & 240;
            // layerSizes gives a font's line height and baselineOffsets its index into sprites;
            // '$' changes both mid-text.
            int lineHeight = layerSizes[fontIndex >> 12];
            int fontId = baselineOffsets[fontIndex >> 12];
            int lineIndex = 0;

            while (lineStart < textLen) {
                int width = 0;
                int wrapIndex = lineEnd + 1;
                int wrapWidth = 0;

                // measure the line, remembering the last place where it may be broken
                while (lineEnd < textLen && softWrapAllowed) {
                    char ch = text.charAt(lineEnd);
                    if (ch == '^') {
                        lineEnd++;
                        break;
                    }
                    if (ch == '|') {
                        lineEnd += 2;
                        continue;
                    }
                    if (ch == '$') {
                        if (inlineColorMode) {
                            baseColor = text.charAt(lineEnd + 1) - 48 == 0 ? 1 : 0;
                        } else {
                            fontId = baselineOffsets[text.charAt(lineEnd + 1) - 48];
                            lineHeight = layerSizes[text.charAt(lineEnd + 1) - 48];
                        }

                        lineEnd += 2;
                        continue;
                    }

                    int charWidth;
                    // This mapping must match the one in the drawing loop, or measured and drawn
                    // widths differ. '{' (123) lies just past 'z' and reuses glyph 97.
                    if (ch >= '!' && ch <= 'z') {
                        charWidth = sprites[fontId].glyphWidth(ch - 33);
                    } else if (ch == 169) {
                        charWidth = sprites[fontId].glyphWidth(92);
                    } else if (ch == 161) {
                        charWidth = sprites[fontId].glyphWidth(119);
                    } else if (ch >= 191 && ch <= 255) {
                        charWidth = sprites[fontId].glyphWidth(codeTable[ch - 191]);
                    } else if (ch == 123) {
                        charWidth = sprites[fontId].glyphWidth(97);
                    } else {
                        // Spaces and unmapped characters count 5 px, which is why a break at a
                        // space subtracts 5.
                        charWidth = 5;
                    }

                    if ((width += charWidth) <= maxLineWidthPx) {
                        if (ch == ' ') {
                            char next = 0;
                            if (lineEnd + 1 < textLen) {
                                next = text.charAt(lineEnd + 1);
                            }

                            // No break before '!' or ':', so neither starts a line.
                            if (next != '!' && next != ':') {
                                wrapIndex = lineEnd;
                                wrapWidth = width - 5;
                            }
                        } else if (ch == '.') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        } else if (ch == '!') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        } else if (ch == ':') {
                            wrapIndex = lineEnd;
                            wrapWidth = width;
                        }

                        lineEnd++;
                        continue;
                    }

                    // Without a break point the line ends after the overflowing character;
                    // otherwise it rewinds to just after the last break point and takes that
                    // width.
                    if (lineEnd > 0) {
                        lineEnd++;
                    }

                    if (wrapWidth > 0) {
                        width = wrapWidth;
                        lineEnd = wrapIndex + 1;
                    }

                    // Reports that the text wrapped for width; cleared at the start of every call.
                    hasSubOption = true;
                    break;
                }

                if (maxLineWidth < width) {
                    maxLineWidth = width;
                }

                if (forceNewline) {
                    // The panel width uses fontWidth, which is set only at the end of a call, so
                    // it reflects an earlier call's widest line.
                    drawPanel(0, -1, 0, y - 2, fontWidth + originX + 8, 17);
                }

                int drawX = originX;
                if (alignmentMode == 32) {
                    drawX = originX - width;
                } else if (alignmentMode == 16) {
                    drawX = originX - width / 2;
                }

                for (int pos = lineStart; pos < lineEnd; pos++) {
                    int code = text.charAt(pos);
                    if (code == '^') {
                        break;
                    }

                    if (code == '|') {
                        baseColor = text.charAt(pos + 1) - 48;
                        pos++;
                    } else if (code == '$') {
                        pos++;
                    } else {
                        if (code < 128) {
                            if (code >= '!' && code <= 'z') {
                                code -= 33;
                            } else {
                                if (code != 123) {
                                    drawX += 5;
                                    continue;
                                }

                                code = 97;
                            }
                        } else if (code == 169) {
                            code = 92;
                        } else if (code == 161) {
                            code = 119;
                        } else if (code >= 191 && code <= 255) {
                            code = codeTable[code - 191];
                        }

                        // Lines outside this band are skipped. Glyphs left of x=0 are not drawn
                        // but still advance, so scrolling text clips at the left edge.
                        if (y >= -lineHeight && y <= 204 + lineHeight) {
                            if (drawX >= 0 && drawEnabled) {
                                sprites[fontId].drawGlyph(graphics, code, drawX, y, 0, 0, 0, baseColor, -1);
                            }

                            drawX += sprites[fontId].glyphWidth(code);
                        }
                    }
                }

                lineStart = lineEnd;
                y += lineHeight;
                lineIndex++;
                if (!dialogShown) {
                    continue;
                }

                int maxDialogLines;
                // A page is 2 lines (3 in a menu) when confirmed or gameStage is -1, else 5.
                if (confirmed || gameStage == -1) {
                    maxDialogLines = 2;
                    if (inMenu) {
                        maxDialogLines = 3;
                    }
                } else {
                    maxDialogLines = 5;
                }

                // The whole text has now been shown.
                if (lineStart >= textLen) {
                    dialogCounterD = lineEnd;
                    continueAllowed = true;
                }

                if (lineIndex != maxDialogLines) {
                    continue;
                }

                // dialogCounterD and dialogNextColor record where and in which colour the next
                // page starts.
                dialogCounterD = lineEnd;
                dialogNextColor = baseColor;
                return lineIndex;
            }

            // Skipped on an early page return, so fontWidth then keeps its old value.
            fontWidth = maxLineWidth;
            return lineIndex;
        }
    }

    private static void drawFormattedString(int stringIndex, int x, int y, int flags) {
        String text = strings[stringIndex];
        int pos = 0;
        int length = text.length();

        // replace each "~n" placeholder with the matching text
        while (pos < length) {
            if (text.charAt(pos) != '~') {
                ++pos;
                continue;
            }

            int placeholder;
            String replacement;
            // The char after '~' minus 48 selects: 0-7 a name by lineWidth (below 4 a team name,
            // else a string index); 8 dragStart or 9 fadeX (0 gives emptyLabel, n gives
            // strings[236+n]); 'A' (17) a string by saveData[73]; anything else strings[321-323]
            // by saveData[64]. '~' must not be the last char.
            if ((placeholder = text.charAt(pos + 1) - 48) <= 7) {
                Player2.setSlot(placeholder, false);
                replacement = lineWidth < 4 ? teamNames[lineWidth] : strings[lineWidth];
            } else if (placeholder <= 9) {
                int value;
                if ((value = placeholder == 8 ? dragStart : fadeX) == 0) {
                    replacement = emptyLabel;
                } else {
                    replacement = strings[237 + value - 1];
                }
            } else if (placeholder == 17) {
                replacement = strings[237 + saveData[73] + 40];
            } else {
                replacement = strings[318 + (saveData[64] == 1 ? 5 : (saveData[64] == 6 ? 4 : 3))];
            }

            text = text.substring(0, pos) + replacement + text.substring(pos + 2);
            // Stepping back rescans the inserted text, so placeholders inside a replacement are
            // expanded too.
            pos--;
            length += replacement.length() - 2;
            if (pos < 0) {
                pos = 0;
            }
        }

        drawWrappedText(text, x, y, 256 + flags);
        // Every call consumes dialogShown; callers set it before each draw.
        dialogShown = false;
    }

    private static void drawRoundedBox(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x + 2, y + 2, width, height, arcWidth, arcHeight);
    }

    private static void updateTransition() {
        if (cursor.animId == 2) {
            cursor.setAnimation(3, cursor.facing);
        }

        // Each enemyYs entry is 6 shorts: index 1 a string index offset by 3, indexes 3 and 4 the
        // anchor x and y.
        short anchorX = enemyYs[dragMode * 6 + 3];
        int anchorY = enemyYs[dragMode * 6 + 4];
        anchorY -= 4;
        int flipped = 0;
        int boxX;
        // The box goes on the half of the 204 px screen away from the anchor; at x=82 the 120 px
        // box ends at 202.
        if (anchorX < 102) {
            boxX = 0;
        } else {
            boxX = 82;
            flipped = 1;
        }

        int boxY = anchorY - 40 + 1;
        int transform = flipped | 1;
        graphics.setColor(0);
        // Black box, then white box inset 1 px, leaving a border.
        drawRoundedBox(boxX, boxY, 120, 40, 3, 3);
        graphics.setColor(16777215);
        drawRoundedBox(boxX + 1, boxY + 1, 118, 38, 3, 3);
        sprites[7].drawGlyph(graphics, 38, anchorX, anchorY, transform, 0, 0, 0, -1);
        dialogShown = true;
        drawFormattedString(enemyYs[dragMode * 6 + 1] - 3, boxX + 3, boxY + 6, 1879056384);
        // Post-increment: fires when animStep was 41, i.e. every 42 calls. It turns the page or,
        // once the text is finished, resets the dialog and steps the cursor animation 6, 7, 2.
        if (animStep++ > 40) {
            if (!continueAllowed) {
                dialogCounterA = dialogCounterD;
                dialogCounterC = dialogNextColor;
            } else {
                dialogNextColor = 0;
                dialogCounterC = 0;
                dialogCounterD = 0;
                dialogCounterA = 0;
                okPressed = false;
                continueAllowed = false;
                if (cursor.animId == 6) {
                    cursor.setAnimation(7, cursor.facing);
                } else if (cursor.animId == 7) {
                    cursor.setAnimation(2, cursor.facing);
                }
            }
            animStep = 0;
        }
    }

    public static boolean isKeyHeld(int keyBit) {
        if ((keysHeld & keyBit) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyBit) {
        if ((cursorMode & keyBit) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean wasKeyPressed(int keyBit) {
        if ((cursorX & keyBit) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean testKeyBits(int keyState, int requiredBits) {
        // True if any of the bits is set.
        if ((keyState & requiredBits) != 0) {
            return true;
        }
        return false;
    }

    private static int keyCodeToBit(int keyCode) {
        switch (keyCode) {
            case -7:
                return 0x100000;
            case -6:
                return 0x200000;
            case -5:
                return 0x10;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // '0' to '9' give 0x100 to 0x20000; '5' gives 0x2000.
                return 0x100 << keyCode - 48;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Relative to '2', which gives 0.
        pageIndex = keyCode - 50;
        currentKeyBit = keyCodeToBit(keyCode);
        fadeLevel |= currentKeyBit;
        keyHoldFrames = 0;
        if ((currentKeyBit & 15) != 0) {
            dpadActive = true;
        } else if ((currentKeyBit & 0x15400) != 0) {
            dpadActive = false;
        }

        updateCheatCode();
    }

    static int cheatProgress = 0;
    static final int[] cheatSeqA = new int[]{262144, 524288, 8192, 16384, 524288};
    static final int[] cheatSeqB = new int[]{524288, 16384, 8192, 524288, 262144};
    static final int[] cheatSeqC = new int[]{16384, 524288, 8192, 262144, 16384};
    static boolean cheatArmed = false;
    static int cheatVariant = -1;

    private static void updateCheatCode() {
        if (cheatProgress < 5) {
            if (screenState == 5 && cheatArmed) {
                if (cheatVariant == -1) {
                    // fadeLevel holds every press since the last frame, so a step matches only if
                    // that one key was pressed. The first key picks the sequence. A wrong key
                    // resets to zero without counting as a new first key. 0x40000 is '*', 0x80000
                    // '#', 0x2000 '5', 0x4000 '6'.
                    if (fadeLevel == cheatSeqA[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 0;
                    } else if (fadeLevel == cheatSeqB[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 1;
                    } else if (fadeLevel == cheatSeqC[cheatProgress]) {
                        cheatProgress++;
                        cheatVariant = 2;
                    } else {
                        cheatProgress = 0;
                        cheatVariant = -1;
                    }
                } else if (fadeLevel == cheatSeqA[cheatProgress] && cheatVariant == 0) {
                    cheatProgress++;
                } else if (fadeLevel == cheatSeqB[cheatProgress] && cheatVariant == 1) {
                    cheatProgress++;
                } else if (fadeLevel == cheatSeqC[cheatProgress] && cheatVariant == 2) {
                    cheatProgress++;
                } else {
                    cheatProgress = 0;
                    cheatVariant = -1;
                }
            } else {
                cheatProgress = 0;
                cheatVariant = -1;
            }
        }

        // Variant 0 gives scores[0] a one-point lead, 1 gives scores[1] one, 2 levels them. Above
        // difficulty 3 the chosen score becomes the 3, 5, 10 or 15 entry of timeLimits.
        if (cheatProgress == 5) {
            if (difficulty <= 3) {
                if (cheatVariant == 0) {
                    if (scores[0] <= scores[1]) {
                        scores[0] = (short) (scores[1] + 1);
                    }
                } else if (cheatVariant == 1) {
                    if (scores[1] <= scores[0]) {
                        scores[1] = (short) (scores[0] + 1);
                    }
                } else {
                    scores[0] = scores[1];
                }

                delayTicks = 1000L;
            } else if (cheatVariant == 0) {
                scores[0] = (short) timeLimits[difficulty];
            } else {
                scores[1] = (short) timeLimits[difficulty];
            }

            cheatProgress = 0;
            cheatVariant = -1;
        }
    }

    protected final void keyReleased(int keyCode) {
        coinCount |= keyCodeToBit(keyCode);
        keyHoldFrames = 0;
        currentKeyBit = 0;
    }

    public static void clearKeyState() {
        coinCount = fadeLevel = keysHeld = currentKeyBit = cursorMode = keysReleasedNow = cursorY = 0;
    }

    public static void clearSoftKeyHeld() {
        // -8209 is ~0x2010 (fire and '5'); -257 is ~0x100 ('0').
        keysHeld &= -8209;
        keysHeld &= -257;
    }

    private static void processKeyInput() {
        // Key callbacks latch presses and releases; they are consumed here once a frame. Setting
        // before clearing means a key pressed and released in one frame counts as pressed but not
        // held.
        cursorMode = fadeLevel;
        cursorX = fadeLevel;
        keysReleasedNow = coinCount;
        keysHeld |= cursorMode;
        keysHeld &= ~keysReleasedNow;
        fadeLevel = 0;
        coinCount = 0;
        // 4100 is left or '4'; 16392 is right or '6'.
        if (screenState == 13 && (isKeyHeld(4100) || isKeyHeld(16392)) || mode == 16 && isKeyHeld(256)) {
            ++keyHoldFrames;
        }

        if (Level.shownOnce && cursorMode != 0 && !isKeyPressed(256)) {
            Level.shownOnce = false;
        }

        // 8208 is fire or '5'.
        if (Level.shownTwice && cursorMode != 0 && !isKeyPressed(8208)) {
            Level.shownTwice = false;
        }

        cursorY = 0;
        cursorY |= keysHeld;
        cursorY |= cursorMode;
    }

    protected final void hideNotify() {
        backgrounded = true;
        if (lastKey2 != -1 && MusicPlayer.player != null) {
            // Kept so showNotify can queue it again.
            pendingReset = lastKey2;
        }

        assetCache.stopPlayer();
        Thread.yield();
    }

    protected final void showNotify() {
        cursorMode = 0;
        keysReleasedNow = 0;
        keysHeld = 0;
        fadeLevel = 0;
        coinCount = 0;
        firstFrame2 = true;

        frameStartTime = System.currentTimeMillis();
        lastBlinkTime = System.currentTimeMillis();
        GameScreen.clearKeyState();
        canAcceptInput = true;

        if (screenState == 5 || screenState == 10 && idleFrames < 20) {
            if (gameStage >= 0 && canContinue && screenState == 5) {
                screenState = 8;
                introPhase = 0;
                gameMode = 2;
                canAcceptInput = true;
                hasWinner = true;
            } else {
                GameScreen.setScreen(0x28, 0);
            }
        } else if (screenState == 3 && hasWinner) {
            cellY = 0;
        } else if (screenState == 4 && introPhase < 16) {
            frameSkip = introPhase;
            introPhase = 0;
        } else if (screenState != 8 && pendingReset >= 0 && screenState != 4) {
            GameScreen.queueKey(pendingReset);
            GameScreen.pendingReset = -1;
        }

        backgrounded = true;
    }

    private static void loadResources() {
        // Any failure is ignored and leaves the data partly loaded.
        try {
            DataInputStream stream;
            // str.bin: u16 count, then per entry a UTF string and a flag byte; flag 1 adds two
            // ints (packed x/y, flags). Other entries keep zero layout.
            int count = (stream = openResource("/str.bin")).readUnsignedShort();
            strings = new String[count];
            layoutTable = new int[count << 1];

            for (int i = 0; i < count; ++i) {
                strings[i] = stream.readUTF();
                if (stream.readByte() == 1) {
                    layoutTable[i << 1] = stream.readInt();
                    layoutTable[(i << 1) + 1] = stream.readInt();
                }
            }

            closeQuietly(stream);
            // about.bin's u16 and byte are skipped. Its strings are appended to entries 555 and
            // 556, so str.bin needs at least 557 entries.
            stream = openResource("/about.bin");
            stream.readUnsignedShort();
            aboutName = stream.readUTF();
            stream.readByte();
            aboutText = stream.readUTF();
            closeQuietly(stream);
            strings[555] = strings[555] + aboutName;
            strings[556] = strings[556] + aboutText;
            GameScreen.loadAppProperties();
            hasResources = hasSavedGame();
        } catch (Exception e) {
        }
    }

    public static Image unpackImage(byte[] data, int frame) {
        int part1 = readShortLE(data, 0);
        int part2 = readShortLE(data, 2);
        int part3 = readShortLE(data, 4);
        byte[] out = new byte[part1 + part2 + part3];
        System.arraycopy(data, 6, out, 0, part1);
        System.arraycopy(data, 6 + part1, out, part1 + part3, part2);
        // The result is the head, then the chosen frame body, then the tail. In the source the
        // tail follows the head, two bytes are skipped, then frames of part3 bytes each. With
        // part1=33, part2=12 and part3=100, frame 2 starts at 6+33+12+2+200=253.
        System.arraycopy(data, 6 + part1 + part2 + 2 + frame * part3, out, part1, part3);
        if (hasSave) {
            // swap in the alternate palette and fix the chunk checksum
            for (int i = 0; i < 8; i++) {
                // Eight 3-byte entries start after the length and type fields. Each is written
                // red, green, blue from bits 16-23, 8-15 and 0-7 of the row-1 value.
                out[part1 + 8 + i * 3 + 2] = (byte) (paletteB[1][i] & 0xff);
                out[part1 + 8 + i * 3 + 1] = (byte) ((paletteB[1][i] & 0xff00) >> 8);
                out[part1 + 8 + i * 3] = (byte) ((paletteB[1][i] & 0xff0000) >> 16);
            }
            // One-shot: only the next unpacked image gets the swap.
            hasSave = false;
            // The frame body is one chunk: 4-byte length, 4-byte type, data, 4-byte CRC. The CRC
            // covers type and data (part3-8 bytes) and is stored in the last four bytes, so it
            // must be recomputed after any byte in between changes.
            int crc = computeCrc32(out, part1 + 4, part3 - 8);
            writeIntBE(out, part1 + part3 - 4, crc);
        }
        return Image.createImage(out, 0, part1 + part3 + part2);
    }

    static int[] crcTable;

    private static void buildCrcTable() {
        if (crcTable != null) return;
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // Reflected CRC-32 polynomial. The conditional XOR with 0x80000000 makes the
                    // arithmetic shift act as an unsigned one, so the table matches one built with
                    // >>>.
                    value = 0xEDB88320 ^ ((value >> 1) >= 0 ? (value >> 1) : ((value >> 1) ^ 0x80000000));
                } else {
                    value = (value >> 1) >= 0 ? (value >> 1) : ((value >> 1) ^ 0x80000000);
                }
            }
            crcTable[n] = value;
        }
    }

    private static int computeCrc32(byte[] data, int offset, int length) {
        // Starts at all ones and returns the complement, the CRC-32 form that PNG chunks carry.
        int crc = 0xFFFFFFFF;
        buildCrcTable();
        for (int i = 0; i < length; i++) {
            // Same unsigned-shift emulation: for a negative crc this equals crc >>> 8, e.g.
            // 0xFFFFFFFF becomes 0x00FFFFFF.
            int shifted = (crc >= 0) ? (crc >> 8) : ((((crc ^ 0x80000000) >> 8) | 0x00800000));
            int index = (crc ^ data[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }

        return ~crc;
    }

    private static int readShortLE(byte[] data, int offset) {
        // Little-endian, unlike the other readers here.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static DataInputStream openResource(String path) {
        // The path resolves from the root of the jar.
        return new DataInputStream(new Object().getClass().getResourceAsStream(path));
    }

    protected static int bufferLength;
    protected static byte[] bufferData;
    public static String emptyLabel;

    public static byte[] readChunk(DataInputStream dataInputStream, int index) {
        try {
            readChunkHeader(dataInputStream, index);
            // Closes the stream; any error returns null.
            byte[] chunk = new byte[bufferLength];
            dataInputStream.readFully(chunk);
            dataInputStream.close();
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    private static void readChunkHeader(DataInputStream dataInputStream, int index) throws Exception {
        bufferLength = dataInputStream.readUnsignedShort();
        bufferData = new byte[bufferLength * 2];
        dataInputStream.readFully(bufferData);
        int start = 0;
        if (index > 0) {
            start = readUnsignedShortBE(bufferData, (index - 1) * 2);
        }

        // The table holds big-endian u16 end offsets counted from the table's end. With ends {40,
        // 100}, index 1 skips 40 and reads 60 bytes.
        bufferLength = readUnsignedShortBE(bufferData, index * 2) - start;
        dataInputStream.skip(start);
    }

    private static int readUnsignedShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static int readSignedShortBE(byte[] data, int offset) {
        // The high byte sign-extends, giving -32768 to 32767.
        return (data[offset] << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeIntBE(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value & 0xFF);
        data[offset + 2] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) ((value >> 16) & 0xFF);
        data[offset] = (byte) ((value >> 24) & 0xFF);
    }

    private static void writeShortBE(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) (value & 0xFF);
        data[offset] = (byte) ((value >> 8) & 0xFF);
    }

    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
        // Close errors are ignored; every close is followed by collectGarbage.
        GameScreen.collectGarbage();
    }

}
