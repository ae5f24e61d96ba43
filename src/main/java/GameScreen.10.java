import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean running;
    public static boolean actionHeld = false;
    /** Frame counter; screens read `frameCount % n` to time blinking effects. */
    public static long frameCount;
    public static int cursorMode;
    public static int cursorX;
    public static int pageIndex;
    /** Bitmask of the keys pressed; cleared once a screen has handled it. */
    public static int currentKeyBit;
    static int mode;
    static int laneIndex;
    static int laneCount;
    static short[][] tileGrid = new short[8][4];
    static byte[] mapBytes = null;
    static byte[] paletteBuffer;
    static String[] strings;
    public static int cellX;
    static char[] charBufferA = new char[6];
    public static String emptyLabel;
    static char[] charBufferB = new char[8];
    public static String[] teamNames = new String[4];
    static char[] charBufferC = new char[8];
    static int charIndexB;
    static long lastBlinkTime = 0L;
    public static int lastKeyBits = 0;
    static boolean cursorDirty = false;
    static final char[] cycleChars = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static int lastKey2;
    public static MusicPlayer assetCache;
    public static int pendingKey;
    public static int pendingSoftKey;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    /** The save blob. */
    static byte[] saveData;
    static boolean saveDirty;
    public static int teamIndex;
    /**
     * Four rows of 13 bytes mirroring the save blocks at 82 + 13 * team.
     */
    public static byte[][] teamStats;
    public static int exitTimer;
    public static final int[][] bossAnchors;

    /**
     * Edits the 6-character label (save bytes 21..26) when cellX is 52, else the 8-character name
     * of team teamIndex, stored at 28, 37, 46 or 55 (9 bytes apart).
     */
    private static void drawNameEditor() {
        drawFrame(false);
        int slot;
        char[] name;
        int len, rx, rw, nx;
        if (cellX == 52) {
            drawLocalizedString(204);
            drawStatusText(strings[207] + " 1/2");
            slot = 21;
            name = charBufferA;
            len = 6;
            rx = 70;
            rw = 64;
            nx = 72;
        } else {
            if (teamIndex == 0) {
                drawStatusText(strings[236] + " 1/3");
            } else {
                drawStatusText(strings[208] + "-" + teamIndex + "   1/3");
            }
            if (teamIndex == 0) {
                drawLocalizedStringAt(205, 204);
                slot = 28;
            } else if (teamIndex == 1) {
                drawLocalizedStringAt(206, 204);
                slot = 37;
            } else if (teamIndex == 2) {
                drawLocalizedStringAt(206, 204);
                slot = 46;
            } else {
                drawLocalizedStringAt(206, 204);
                slot = 55;
            }
            name = charBufferB;
            len = 8;
            rx = 60;
            rw = 84;
            nx = 62;
        }
        if (name[0] != 0 && charIndexB > 0) {
            drawMessage(true, 79, 78);
        } else {
            charIndexB = 0;
            drawMessage(true, -1, 75);
        }
        drawPanel(0x51413D, -1, rx, 80, rw, 16);
        for (int i = 0; i < len; i++) {
            charBufferC[i] = name[i];
            drawWrappedText(String.valueOf(charBufferC[i]), nx + i * 10, 84, 8192);
            // The cursor dash shows for 6 of every 12 frames.
            if (i == charIndexB && frameCount % 12 >= 6) {
                drawWrappedText("-", nx + i * 10, 91, 8192);
            }
        }

        if (currentKeyBit != 0) {
            if ((currentKeyBit & 8) != 0) {
                // move the cursor one character to the right
                if (name[charIndexB] != 0) {
                    // Moving right is only allowed over a filled cell, so the name stays free of
                    // gaps.
                    charIndexB++;
                    if (charIndexB > len - 1) {
                        charIndexB = len - 1;
                    } else {
                        // Clearing lastKeyBits makes the next number key start a new letter here
                        // instead of cycling the old one.
                        lastKeyBits = 0;
                    }
                    cursorDirty = false;
                }
            } else if ((currentKeyBit & 0x100000) != 0) {
                // delete a character, or leave the editor when the name is empty
                lastKeyBits = 0;
                if (charIndexB > 0) {
                    // On an empty cell the cursor first steps back, so delete removes the last
                    // typed letter.
                    if (name[charIndexB] == 0) {
                        charIndexB--;
                    }
                    name[charIndexB] = 0;
                    cursorDirty = true;
                } else {
                    // new char[] is all zeros, so the slot is blanked and the stored name becomes
                    // an empty string.
                    char[] cleared = new char[len];
                    charIndexB = 0;
                    if (cellX == 52) {
                        setScreen(51, saveData[18]);
                    } else {
                        int cnt = 0;
                        for (int i = 0; i < len; i++) {
                            saveData[slot + i] = (byte) cleared[i];
                            if (cleared[i] != 0) {
                                cnt++;
                            }
                        }
                        teamNames[teamIndex] = new String(cleared, 0, cnt);
                        if (teamIndex == 0) {
                            setScreen(53, 0);
                        } else if (teamIndex == 1) {
                            setScreen(81, 0);
                        } else {
                            teamIndex--;
                            setScreen(67, 0);
                        }
                    }
                    clearKeyState();
                }
            } else if ((currentKeyBit & (0x200000 | 0x10)) != 0
                    && charIndexB > 0) {
                // confirm the entered name
                if (name[0] == 0) {
                    return;
                }
                lastKeyBits = 0;
                int cnt = 0;
                // cnt counts the filled cells; the name string is the first cnt characters.
                for (int i = 0; i < len; i++) {
                    saveData[slot + i] = (byte) name[i];
                    if (name[i] != 0) {
                        cnt++;
                    }
                }
                if (cellX == 52) {
                    emptyLabel = new String(name, 0, cnt);
                    setScreen(53, 0);
                } else {
                    copyStats(-1);
                    teamNames[teamIndex] = new String(name, 0, cnt);
                    setScreen(62, 0);
                    // Set after copyStats(-1), which builds a fresh teamStats.
                    teamStats[teamIndex][10] = 100;
                }
                clearKeyState();
            } else if ((currentKeyBit & 0x3fc00) != 0) {
                // number keys cycle through the letters printed on them
                cycleCursorChar(len, name);
                lastBlinkTime = System.currentTimeMillis();
            }
            currentKeyBit = 0;
        } else {
            // after a second without input the cursor advances past the typed letter
            long now = System.currentTimeMillis();
            // A letter stays open for cycling for one second; after that an idle cursor moves on.
            if (now - lastBlinkTime > 1000L) {
                if (charIndexB < len - 1 && name[charIndexB] != 0 && cursorDirty) {
                    cursorDirty = false;
                    charIndexB++;
                    lastKeyBits = 0;
                }
                lastBlinkTime = now;
            }
        }

    }

    private static void cycleCursorChar(int len, char[] name) {
        cursorDirty = true;
        // A different key than the last one commits the current letter and starts the next cell
        // with the first letter of the new key. On the last cell nothing is entered.
        if ((currentKeyBit & lastKeyBits) == 0 && lastKeyBits != 0) {
            if (charIndexB < len - 1) {
                charIndexB++;
                name[charIndexB] = cycleChars[pageIndex];
                lastKeyBits = currentKeyBit;
            }
        } else {
            // For a fresh key, start one below the group's first letter so the increment lands on
            // it.
            if (lastKeyBits == 0 && cycleChars[pageIndex] != name[charIndexB]) {
                name[charIndexB] = (char) (cycleChars[pageIndex] - 1);
            }
            name[charIndexB]++;
            // cycleChars[pageIndex + 1] is the exclusive upper bound, so pageIndex must be 0..7.
            // For pageIndex 6 the cycle runs T, U, V, T; '[' bounds W..Z.
            if (name[charIndexB] >= cycleChars[pageIndex + 1]
                    || name[charIndexB] <= cycleChars[pageIndex] - 1) {
                name[charIndexB] = cycleChars[pageIndex];
            }
            lastKeyBits = currentKeyBit;
        }
        currentKeyBit = 0;
    }

    private static void flushPendingKey() {
        // A pending stop wins over a pending play, and each call handles only one of them.
        if (pendingSoftKey != -1) {
            assetCache.stopSound();
            pendingSoftKey = -1;
        } else if (pendingKey != -1) {
            assetCache.requestPlay(pendingKey);
            pendingKey = -1;
        }
    }

    public static void queueKey(int keyCode) {
        int key = keyCode;
        if (mode == 16 && key > 3) return;
        // saveData[1] gates queuing; a key equal to lastKey2 is not queued.
        if (saveData[1] != 0 && key != lastKey2) {
            pendingKey = key;
        }
    }

    private static void resetKeyState() {
        // 0 rather than -1, so the next flush stops the sound.
        pendingSoftKey = 0;
        pendingKey = -1;
    }

    /** Clears the save blob and fills in the starting teams from /Team.bin. */
    private static void loadDefaults() {
        // Bytes 0..16 and byte 64 survive the reset.
        byte name0x40 = saveData[64];
        for (int i = 17; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[64] = name0x40;
        saveData[66] = 1;
        saveData[74] = 52;
        byte[] team = unpackImage(openResource("/Team.bin"), 0);
        int off = 2;
        for (int i = 0; i < 7; i++) {
            // Pre-increment: the seven values are read at offsets 4, 6, ..., 16.
            saveData[75 + i] = (byte) (readSignedShortBE(team, off += 2));
        }
        off = 16;
        for (int base = 0, n = 0; n < 4; n++, base += 13) {
            off += 2;
            for (int j = 0; j < 10; j++) {
                // Teams 0..2 read 8 values and leave block bytes 8 and 9 zero; team 3 reads 10.
                // With the 2-byte skip per team, reads start at 20, 38, 56 and 74.
                if (n >= 3 || j < 8) {
                    saveData[82 + base + j] = (byte) (readSignedShortBE(team, off += 2));
                }
            }
            // Block byte 10 holds the team's own index.
            saveData[82 + base + 10] = (byte) n;
        }
        // Low byte of team 0's spare-point short at block offset 11..12, giving it 10 points.
        saveData[94] = 10;
        charBufferA = new char[6];
        emptyLabel = new String(charBufferA);
        charBufferB = new char[8];
        teamNames[0] = new String(charBufferB);
        teamNames[1] = new String(charBufferB);
        teamNames[2] = new String(charBufferB);
        teamNames[3] = new String(charBufferB);
        teamIndex = 0;
    }

    private static void applyStatBonus(int bonus, int lock) {
        int lo = lock;
        int hi;
        if (lock == -1) {
            lo = 0;
            // While saveData[20] is at most 8, -1 covers teams 0..3; otherwise only team 0 is ever
            // touched. With lock above 0 in that case the loop does not run.
            hi = saveData[20] <= 8 ? 3 : 0;
        } else {
            hi = saveData[20] <= 8 ? lo : 0;
        }
        for (int ti = lo; ti <= hi; ti++) {
            // 82 + (ti + 1) * 13 - 2 is block offset 11, e.g. 106 for team 1.
            int stat = readUnsignedShortBE(saveData, 82 + (ti + 1) * 13 - 2) + bonus;
            int sum = 0;
            for (int k = 0; k < 4; k++) {
                sum += saveData[82 + ti * 13 + bossAnchors[ti][k]];
            }
            // Spare points plus the four anchored stats are capped at 400: a sum of 370 limits the
            // stat to 30.
            if (stat + sum > 400) {
                stat = 400 - sum;
            }
            writeShortBE(saveData, 82 + (ti + 1) * 13 - 2, stat);
        }
    }

    /** With -1, copies every team's stats out of the save blob into a fresh
     * teamStats; otherwise writes teams 0..mode from teamStats back. */
    private static void copyStats(int mode) {
        int last = mode;
        if (mode == -1) {
            teamStats = new byte[4][13];
            last = 3;
        }
        for (int i = 0; i <= last; i++) {
            // Only block bytes 3..12 are copied; bytes 0..2 are never read or overwritten here.
            for (int j = 3; j < 13; j++) {
                if (mode == -1) {
                    teamStats[i][j] = saveData[82 + i * 13 + j];
                } else {
                    saveData[82 + i * 13 + j] = teamStats[i][j];
                }
            }
        }
        exitTimer = 0;
    }

    private static void saveTeamStats() {
        for (int i = 3; i < 13; i++) {
            // The row is refreshed from the save blob first, discarding unsaved edits to this
            // team.
            teamStats[teamIndex][i] = saveData[82 + teamIndex * 13 + i];
        }
        int v = readUnsignedShortBE(teamStats[teamIndex], 11);
        if (v <= 0) {
            return;
        }
        // spread the spare points over stats below 100, starting at a random one
        while (v > 0) {
            // One point per pass goes to the first stat below 100, searching from a random anchor.
            int s = Actor.randomRange(0, 4);
            boolean r = true;
            for (int i = 0; i < 4; i++) {
                int idx = (s + i) % 4;
                if (teamStats[teamIndex][bossAnchors[teamIndex][idx]] < 100) {
                    teamStats[teamIndex][bossAnchors[teamIndex][idx]]++;
                    v--;
                    r = false;
                    break;
                }
            }
            // All four anchored stats are at 100; the leftover points are kept in the short.
            if (r) {
                break;
            }
        }
        writeShortBE(teamStats[teamIndex], 11, v);
        saveDirty = true;
    }

    /** Writes the save blob to the "SFB" record store, or reads it back and
     * rebuilds the names; creates a default record first if there is none. */
    private static void loadRecords(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            // The enumeration is not kept updated, so a record added below is not visited. On the
            // first run nothing is then written or read back, and the defaults stay in saveData.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int z = 0;
            if (!recordEnum.hasNextElement()) {
                loadDefaults();
                saveData[6] = 1;
                saveData[3] = -1;
                saveData[0] = 0;
                saveData[7] = 1;
                saveData[1] = 1;
                saveData[2] = 1;
                recordStore.addRecord(saveData, z, saveData.length);
            }
            if (save) {
                if (recordEnum.hasNextElement()) {
                    int s = recordEnum.nextRecordId();
                    recordStore.setRecord(s, saveData, z, saveData.length);
                }
            } else {
                if (recordEnum.hasNextElement()) {
                    int s2 = recordEnum.nextRecordId();
                    recordStore.getRecord(s2, saveData, z);
                }
                int ei = 0;
                // Each name ends at the first zero byte or at its full length (6 or 8).
                for (int q = 0; q < 6; q++) {
                    if (saveData[21 + q] == 0) {
                        break;
                    }
                    charBufferA[q] = (char) saveData[21 + q];
                    ei++;
                }
                emptyLabel = new String(charBufferA, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[28 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[28 + q];
                    ei++;
                }
                // charBufferB is reused for every team; each String takes its own copy of the
                // characters.
                teamNames[0] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[37 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[37 + q];
                    ei++;
                }
                teamNames[1] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[46 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[46 + q];
                    ei++;
                }
                teamNames[2] = new String(charBufferB, z, ei);
                ei = 0;
                for (int q = 0; q < 8; q++) {
                    if (saveData[55 + q] == 0) {
                        break;
                    }
                    charBufferB[q] = (char) saveData[55 + q];
                    ei++;
                }
                teamNames[3] = new String(charBufferB, z, ei);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
        } catch (Exception e) {
        }
    }

    /** True when exactly one of the two flags is set. */
    public static boolean differs(boolean lhs, boolean rhs) {
        return (!lhs && rhs) || (lhs & !rhs);
    }
}
