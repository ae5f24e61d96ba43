import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Display display = null;
    public static boolean loaded;
    public static boolean loading2 = false;
    public static boolean paused = false;
    public static long startTime;
    public static long blinkTick;
    public static int keyHeld;
    public static int keyPressed;
    public static int keyCode;
    public static int lastKeyCode;
    public static int digitKey;
    public static int keyReleased;
    public static int touchHeld;
    public static int touchPressed;
    public static int currentKeyMask;
    public static String aboutName;
    public static String aboutText;
    static int introTimer;
    static int menuPage;
    static boolean bonusUnlocked;
    static int gameMode;
    static boolean drawHeaderAndList = false;
    public static int lastAction = 0;
    static int lastCommand;
    static int clipOffset = -1;
    static int lastSelection;
    static int lastCommand2;
    static int pendingAction;
    static int pendingParam;
    static String[] strings;
    public static int currentLevel;
    public static int menuCursor;
    public static boolean hasBackdrop;
    public static boolean dirtyFlag = true;
    public static int frameCounter = 0;
    static int cancelCode;
    public static boolean hidden;
    public static int pendingIndex = -1;
    static int[] layout;
    static boolean showHints = true;
    protected static int chunkSize;
    protected static byte[] chunkTable;
    static char[] teamNameChars = new char[6];
    public static String playerName;
    static char[] nameBuffer = new char[8];
    public static String[] characterNames = new String[4];
    static char[] editBuffer = new char[8];
    static int cursorPos2;
    static long lastBlinkTime = 0L;
    public static int lastKey = 0;
    static boolean cursorDirty = false;
    // First letter of each keypad group (keys 2 to 9), closed by the character after 'Z'
    static final char[] charSet = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static int lastScreen;
    public static SoundThread menu;
    public static int queuedScreen;
    public static int queuedAction;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    static byte[] saveData;
    static boolean dirty;
    public static int characterIndex;
    public static byte[][] dataBlocks;
    public static int cursorY;
    public static final int[][] rankOrder;

    protected final void showNotify() {
        keyPressed = 0;
        keyReleased = 0;
        keyHeld = 0;
        touchHeld = 0;
        touchPressed = 0;
        startTime = System.currentTimeMillis();
        lastBlinkTime = System.currentTimeMillis();
        resetKeys();
        dirtyFlag = true;
        if (screenState != 5 && (screenState != 10 || frameCounter >= 20)) {
            if (screenState == 3 && hasBackdrop) {
                menuCursor = 0;
            } else if (screenState != 8 && GameCanvas.pendingIndex >= 0 && screenState != 4) {
                menu.playMusic(GameCanvas.pendingIndex);
                GameCanvas.pendingIndex = -1;
            }
        } else if (cancelCode >= 0 && bonusUnlocked && screenState == 5) {
            screenState = 8;
            GameCanvas.menuPage = 0;
            GameCanvas.introTimer = 2;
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
            layout = new int[strings.length * 2];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
                if (dis.readByte() == 1) {
                    layout[i * 2] = dis.readInt();
                    layout[i * 2 + 1] = dis.readInt();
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
        if (currentLevel == 52) {
            drawLayoutItem(204);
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
                drawMapAt(205, 204);
                offset = 28;
            } else if (characterIndex == 1) {
                drawMapAt(206, 204);
                offset = 37;
            } else if (characterIndex == 2) {
                drawMapAt(206, 204);
                offset = 46;
            } else {
                drawMapAt(206, 204);
                offset = 55;
            }
            ptr = nameBuffer;
            s = 8;
            y = 78;
            width = 84;
            x = 80;
        }
        if (ptr[0] != '\u0000' && cursorPos2 > 0) {
            drawSoftKeys(true, 79, 78);
        } else {
            cursorPos2 = 0;
            drawSoftKeys(true, -1, 75);
        }
        drawPanel(5325117, -1, y, 140, width, 20);
        for (int j = 0; j < s; ++j) {
            editBuffer[j] = ptr[j];
            drawTextBlock(String.valueOf(editBuffer[j]), x + j * 10, 146, 8192);
            if (j == cursorPos2 && GameCanvas.blinkTick % 12L >= 6L) {
                drawTextBlock("-", x + j * 10, 146 + 7, 8192);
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
                    if (currentLevel == 52) {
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
                if (currentLevel == 52) {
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
            menu.requestStop();
            queuedAction = -1;
        } else if (queuedScreen != -1) {
            menu.requestMusic(queuedScreen);
            queuedScreen = -1;
        }
    }

    private static void forwardMenuEvent(int action) {
        if (menu != null) {
            menu.playSound(action);
        }
    }

    public static void requestScreen(int screen) {
        if (gameMode == 16 && screen > 3) {
            return;
        }
        if (saveData[1] != 0 && screen != lastScreen) {
            queuedScreen = screen;
        }
    }

    private static void resetPending() {
        queuedAction = 0;
        queuedScreen = -1;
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
