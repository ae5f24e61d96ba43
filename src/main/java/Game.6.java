/*
 * Runs a full-screen phone canvas game. It loads chunks from bundled binary resources and keeps a
 * byte-array save, settings, in a record store through persistSave. It draws an option menu and a
 * status screen that read and change that save. It also moves units across a field held in
 * parallel per-unit arrays, with clamping, box overlap tests and frame-by-frame animation. Team
 * blocks inside settings are copied into teamStats by copyStats(-1), edited by capStats or
 * fillTrainingPoints, and written back with a positive count. Unit positions are fixed-point with
 * 8 fractional bits, turned into screen pixels against the camera and shake offsets.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {

    private static final int CONST_2560 = 2560;
    private static final int STEP_DIFFICULTY = 5;
    public static final int[] tierValues = {20, 30, 40};
    public static final int[] chanceSteps = {30, 60, 100};
    public static final int[] boostCounts = {3, 2, 1};
    public static final int[] firstTable;
    public static final int[] secondTable;
    public static final int[] thirdTable;

    public static GloftSTFO midlet;
    public static int gameState;
    public static boolean isReady;
    public static long currentTime;
    public static long timeStamp;
    public static int mode;
    public static int phase;
    public static int selectedIndex;
    public static int actionTimer2;
    public static Random random;
    public static SpriteSheet[] sprites;
    public static int cursorX;
    public static int bgFrame;
    static String[] texts;
    static int comboCount;
    static boolean crashed;
    static int hits;
    static int cameraX2;
    static int cameraY3;
    static int shakeX;
    static int shakeY;
    static int[] indexA;
    static Image backImage;
    static int distanceRemaining;
    static int cursorOffset;
    static int animStep;
    public static int bestLapMillis;
    public static int cameraY;
    public static int checkpointIndex;
    public static int lastHighlight;
    public static int ballCooldown;
    public static int foulCount;
    public static int boostFuel;
    public static int flashCount;
    public static boolean flagFired;
    public static long deadlineTicks;
    public static int half;
    public static final int[] teamRatings;
    public static int hitCountSnapshot;
    public static int choice;
    public static int correctChoice;
    /**
     * Length in bytes of the chunk chosen by the last readChunkTable call; readChunk sizes its
     * buffer from it.
     */
    protected static int recordLength;
    /**
     * Raw chunk table from the last readChunkTable call: one big-endian end offset per chunk, two
     * bytes each.
     */
    protected static byte[] mapData;

    public static char[] charBuffer;
    public static String emptyString;
    public static char[] charBufferB;
    public static String statusText;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    /**
     * Save record mirror: bytes 0..4 survive a default reset, 10..15 and 17..22 hold two
     * 6-character names, and each of four 10-byte team blocks starts at 37 + team*10 and ends in a
     * big-endian points value at block bytes 8..9.
     */
    static byte[] settings;
    public static int currentTeam;
    /**
     * Working copy of the four 10-byte team blocks, filled by copyStats(-1); several callers set
     * it back to null after use.
     */
    public static byte[][] teamStats;
    public static final int[][] formationTable2;
    static final int[] teamOrder;
    static int confirmState;

    public static int[] spriteIds;
    public static int[] actionCodes;
    public static int[] animIds;
    public static int[] carOffsetY;
    public static int[] hiddenFlags;
    public static int[] unitIdleTicks;
    public static boolean[] flagsA;
    public static boolean[] done;
    public static int[] carAlpha;
    /**
     * Fixed-point coordinates with 8 fractional bits: 12800 is pixel 50.
     */
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    /**
     * Per-unit box as offsets [left, top, right, bottom] added to the unit's fixed-point position,
     * filled by updateUnitSprite.
     */
    public static int[][] boundingBoxes;
    public static int[] laneIndex;
    public static int[] carSpeed;
    public static boolean[] flagsX;
    public static boolean[] airborne;
    static boolean clampedFlag;
    public static int[][] animSequences;
    public static int[] animStep2;
    public static int[] deltaX;
    public static int[] deltaY;
    public static int cameraBias;
    public static int brakeRate;
    public static int slideTimer;
    public static int[] carFlags;
    static final int[] hitBox;

    /**
     * Loads through the class of a plain Object, so the path is resolved as an absolute resource
     * name such as "/Team.bin".
     */
    public static DataInputStream openResource(String path) {
        return new DataInputStream((new Object()).getClass().getResourceAsStream(path));
    }

    /**
     * Any failure while reading the table or the chunk returns null instead of throwing, so
     * callers must check for null before indexing the result.
     */
    public static byte[] readChunk(DataInputStream stream, int index) {
        try {
            readChunkTable(stream, index);
            final byte[] data = new byte[recordLength];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // Reads the table of chunk end offsets and skips to the start of the requested chunk.
    private static void readChunkTable(DataInputStream stream, int index) throws Exception {
        recordLength = stream.readUnsignedShort();
        // The count read first is the number of table entries, and each entry is two bytes.
        mapData = new byte[recordLength * 2];
        stream.readFully(mapData);
        int offset = 0;
        if (index > 0) {
            offset = readUnsignedShort2(mapData, (index - 1) * 2);
        }
        // Chunk i spans from the end of chunk i-1 (or 0) to its own end: with ends {10, 25} and
        // index 1 the offset is 10 and the length is 15, and the stream then skips 10 bytes past
        // the table.
        recordLength = readUnsignedShort2(mapData, index * 2) - offset;
        stream.skip(offset);
    }

    private static int readUnsignedShort2(byte[] buffer, int pos) {
        // Big-endian unsigned read in 0..65535; masking both bytes stops sign extension.
        return (buffer[pos] & 255) << 8 | buffer[pos + 1] & 255;
    }

    private static int readShort(byte[] buffer, int pos) {
        // Signed big-endian read: the high byte is not masked, so bytes 0xFF,0x38 give -200.
        return buffer[pos++] << 8 | buffer[pos] & 255;
    }

    private static void writeShort(byte[] buffer, int pos, int val) {
        // Stores only the low 16 bits of val, high byte first, matching readUnsignedShort2 and
        // readShort.
        buffer[pos + 1] = (byte) (val & 255);
        buffer[pos] = (byte) (val >> 8 & 255);
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception var1) {
        }
        // Requests a collection after releasing the stream; close failures are ignored.
        System.gc();
    }

    /**
     * Rebuilds the default save: clears everything from byte 5 on, sets fixed values, and reads
     * the starting team values from chunk 0 of /Team.bin.
     */
    private static void loadDefaultSave() {
        for (int i = 5; i < settings.length; i++) {
            settings[i] = 0;
        }
        settings[24] = 1;
        settings[25] = 1;
        settings[9] = 0;
        settings[33] = 52;
        final byte[] data = readChunk(openResource("/Team.bin"), 0);
        int offset = 2;
        for (int p = 0; p < 2; p++) {
            // The pre-increment reads the shorts at offsets 4 and 6, and each cast to byte keeps
            // only the low 8 bits.
            settings[34 + p] = (byte) readShort(data, offset += 2);
        }
        offset = 6;
        // Each team first skips one word, and offset advances only for slots that are read. Teams
        // 0..2 take 5 values (team 0 from offsets 10..18) and team 3 takes 7 (offsets 46..58), all
        // into the 10-byte blocks at 37 + team*10.
        for (int team = 0; team < 4; team++) {
            if (team == 0) {
                // Writes the low byte of team 0's points value at block bytes 8..9, so team 0
                // starts with 10 points.
                settings[37 + team * 10 + 8 + 1] = 10;
            }
            offset += 2;
            for (int slot = 0; slot < 7; slot++) {
                if (team >= 3 || slot < 5) {
                    settings[37 + team * 10 + slot] = (byte) readShort(data, offset += 2);
                }
            }
        }
        charBuffer = new char[6];
        emptyString = "";
        charBufferB = new char[6];
        statusText = "";
    }

    /**
     * Recomputes each team's points as old points + 10 (+5 more for team 0), capped at 99, then
     * capped again so points plus the four formation stats never exceed 400. That is just enough
     * for fillTrainingPoints to bring all four to 100. Only team 0 is handled when settings[9] is
     * 5 or more.
     */
    private static void capStats() {
        final int count = settings[9] < STEP_DIFFICULTY ? 4 : 1;
        for (int t = 0; t < count; t++) {
            int value = readUnsignedShort2(settings, 37 + (t + 1) * 10 - 2) + 10;
            if (t == 0) {
                value += 5;
            }
            if (value > 99) {
                value = 99;
            }
            copyStats(-1);
            // Example: four stats summing 320 give a limit of 80, so a raised value of 99 becomes
            // 80.
            int limit = 400 - teamStats[t][formationTable2[t][0]] - teamStats[t][formationTable2[t][1]] - teamStats[t][formationTable2[t][2]] - teamStats[t][formationTable2[t][3]];
            if (value > limit) {
                value = limit;
            }
            // teamStats was only loaded to compute the limit and is dropped before the next pass
            // reloads it.
            teamStats = (byte[][]) null;
            writeShort(settings, 37 + (t + 1) * 10 - 2, value);
        }
    }

    // -1 copies the saved stats into teamStats; a positive count writes that many teams back.
    static void copyStats(int op) {
        int count = op;
        if (op == -1) {
            teamStats = new byte[4][10];
            count = 4;
        }
        for (int t = 0; t < count; t++) {
            for (int s = 0; s < 10; s++) {
                if (op == -1) {
                    teamStats[t][s] = settings[37 + t * 10 + s];
                } else {
                    settings[37 + t * 10 + s] = teamStats[t][s];
                }
            }
        }
    }

    /**
     * Spends the current team's points one by one on random formation stats that are still below
     * 100, and stores what is left. Callers must load teamStats with copyStats(-1) first and write
     * it back afterwards.
     */
    private static void fillTrainingPoints() {
        int points = readUnsignedShort2(teamStats[currentTeam], 8);
        // Ends when points run out or all four stats reach 100. Since a stat is only raised while
        // below 100, it never passes 100 and always fits in a byte.
        while (points > 0 && (teamStats[currentTeam][formationTable2[currentTeam][0]] < 100 || teamStats[currentTeam][formationTable2[currentTeam][1]] < 100 || teamStats[currentTeam][formationTable2[currentTeam][2]] < 100 || teamStats[currentTeam][formationTable2[currentTeam][3]] < 100)) {
            final int pick = randomRange(0, 4);
            if (teamStats[currentTeam][formationTable2[currentTeam][pick]] < 100) {
                teamStats[currentTeam][formationTable2[currentTeam][pick]] = (byte) (teamStats[currentTeam][formationTable2[currentTeam][pick]] + 1);
                points--;
                // crashed is set whenever at least one point was spent.
                crashed = true;
            }
        }
        writeShort(teamStats[currentTeam], 8, points);
    }

    /**
     * With update true, writes settings over the first record. Otherwise it reads that record into
     * settings and rebuilds the two names. Every exception is swallowed, so a failed load leaves
     * settings as they were.
     */
    private static void persistSave(boolean update) {
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int unused = 0;
            // A new store is seeded with the default save. The enumeration was made before
            // addRecord and is not kept updated, so on this first run neither branch below finds a
            // record and settings keep the defaults.
            if (!recordEnum.hasNextElement()) {
                loadDefaultSave();
                settings[0] = 0;
                settings[2] = 0;
                settings[3] = 0;
                settings[4] = 0;
                recordStore.addRecord(settings, 0, settings.length);
            }
            if (update) {
                if (recordEnum.hasNextElement()) {
                    final int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, settings, 0, settings.length);
                }
            } else {
                if (recordEnum.hasNextElement()) {
                    final int nextRecordId = recordEnum.nextRecordId();
                    recordStore.getRecord(nextRecordId, settings, 0);
                }
                // Each name is six bytes widened to chars and trimmed, so padding spaces do not
                // show.
                for (int c = 0; c < 6; c++) {
                    charBuffer[c] = (char) settings[10 + c];
                }
                emptyString = new String(charBuffer).trim();
                for (int c = 0; c < 6; c++) {
                    charBufferB[c] = (char) settings[17 + c];
                }
                statusText = new String(charBufferB).trim();
            }
            recordEnum.destroy();
            recordEnum = null;
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the option menu from settings[9]: values 0..4 and 5..9 pick two modes, and teamIdx is
     * the position within the mode (7 gives 2). It shows the matching entries, flashes the unspent
     * points total, and on key input either opens another screen or sets up a match and moves to
     * gameState 4.
     */
    private static void drawOption() {
        drawTitleScreen(23);
        int teamIdx = 0;
        SpriteSheet.drawWrappedText(texts[90], 64, 26, 17);
        if (settings[9] < STEP_DIFFICULTY) {
            SpriteSheet.drawWrappedText(texts[79], 64, 42, 12304);
            teamIdx = settings[9] - 0;
        } else if (settings[9] < 10) {
            SpriteSheet.drawWrappedText(texts[80], 64, 42, 12304);
            teamIdx = settings[9] - STEP_DIFFICULTY;
        }
        // settings[25 + teamIdx] holds a 1-based value; randomizeTeam fills it and texts[104 +
        // value - 1] shows it.
        distanceRemaining = settings[25 + teamIdx];
        if (settings[9] >= 0) {
            SpriteSheet.drawWrappedText(texts[85 + teamIdx], 10, 58, 12288);
        }
        if (settings[9] < STEP_DIFFICULTY) {
            SpriteSheet.drawWrappedText(emptyString, 29, 73, 12304);
        } else {
            SpriteSheet.drawWrappedText(texts[124 + settings[32]], 29, 73, 12304);
        }
        SpriteSheet.drawWrappedText(texts[66], 64, 73, 12305);
        SpriteSheet.drawWrappedText(texts[104 + distanceRemaining - 1], 99, 73, 12304);
        drawMenuItems(46, 15, 92, 13, 2);
        copyStats(-1);
        // Adds the points values of all four team blocks; teamStats is loaded only for this sum
        // and dropped right after.
        int total = readUnsignedShort2(teamStats[0], 8) + readUnsignedShort2(teamStats[1], 8) + readUnsignedShort2(teamStats[2], 8) + readUnsignedShort2(teamStats[3], 8);
        teamStats = (byte[][]) null;
        // The total shows on 3 of every 6 ticks, and only when some points are left to spend.
        if (timeStamp % 6L < 3L && total > 0) {
            SpriteSheet.drawWrappedText(new StringBuffer().append(total).append(" ").append(texts[71]).toString(), 84, 105, 0);
        }
        SpriteSheet.drawSlotHints(19, 15);
        if (isKeyPressed(1048576)) {
            hits = 51;
            changeScreen(560);
            return;
        }
        if (isKeyPressed(2105360)) {
            animStep = 4;
            // With comboCount at 1 the key opens screen 509 with the team stats loaded and team 0
            // selected instead of starting a match.
            if (comboCount == 1) {
                changeScreen(509);
                copyStats(-1);
                currentTeam = 0;
                return;
            }
            bgFrame = randomRange(0, 3);
            flagFired = false;
            half = teamOrder[teamIdx];
            // teamOrder maps the mode position to an index into teamRatings. Indexes up to 3 set
            // deadlineTicks, and higher ones set hitCountSnapshot.
            if (half <= 3) {
                deadlineTicks = teamRatings[half];
            } else {
                hitCountSnapshot = teamRatings[half];
            }
            cursorOffset = settings[9] < STEP_DIFFICULTY ? 0 : settings[32] + 21;
            gameState = 4;
            comboCount = 0;
        }
    }

    /**
     * Refills settings[25..29] with strictly decreasing random values for the current mode, then
     * saves at once.
     */
    private static void randomizeTeam() {
        if (settings[9] == 0) {
            for (int i = 0; i <= 4; i++) {
                // Mode 0 gives i=0 a value in 17..20 and i=4 a value in 1..4, so the five ranges
                // never overlap.
                settings[25 + i] = (byte) ((4 - i) * 4 + randomRange(1, 5));
            }
        } else if (settings[9] == STEP_DIFFICULTY) {
            for (int i = 0; i <= 4; i++) {
                byte candidate;
                // Mode 5 gives values in {(4-i)*2+21, (4-i)*2+22}. It rerolls when the pick equals
                // settings[32]+21, the value drawOption uses for cursorOffset. Since only one of
                // the two options can match, the loop always ends.
                while ((candidate = (byte) ((4 - i) * 2 + randomRange(1, 3) + 20)) == settings[32] + 21) {
                }
                settings[25 + i] = candidate;
            }
        }
        persistSave(true);
    }

    /**
     * Shows a two-page message chosen by settings[9] (10, 5 or 0) and whether choice matched
     * correctChoice. The first confirm key turns confirmState to 1. The second one rerolls the
     * team values and leaves for screen 510.
     */
    private static void drawStatusScreen() {
        if (settings[9] == 10) {
            if (choice == correctChoice) {
                if (confirmState == 0) {
                    SpriteSheet.drawWrappedText(texts[73], 64, 54, 80);
                    SpriteSheet.drawWrappedText(texts[72], 64, 74, 80);
                } else {
                    SpriteSheet.drawWrappedText(new StringBuffer().append(texts[75]).append(" ").append(texts[77]).toString(), 64, 64, 80);
                }
            } else if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[74], 64, 64, 80);
            } else {
                SpriteSheet.drawWrappedText(new StringBuffer().append(texts[75]).append(" ").append(texts[77]).toString(), 64, 64, 80);
            }
        } else if (settings[9] == STEP_DIFFICULTY) {
            if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[73], 64, 54, 80);
                if (choice == correctChoice) {
                    SpriteSheet.drawWrappedText(texts[72], 64, 74, 80);
                }
            } else {
                SpriteSheet.drawWrappedText(new StringBuffer().append(texts[82]).append(statusText).append(texts[83]).append(texts[124 + settings[32]]).append(texts[84]).toString(), 64, 66, 80);
            }
        } else if (settings[9] == 0) {
            if (confirmState == 0) {
                SpriteSheet.drawWrappedText(texts[73], 64, 64, 80);
            } else {
                SpriteSheet.drawWrappedText(texts[81], 64, 64, 80);
            }
        }
        SpriteSheet.drawSlotHints(14, -1);
        if (isKeyPressed(2105360)) {
            if (confirmState == 1) {
                // Value 10 wraps back to mode 0, adds one to settings[24] and clears bytes 30 and
                // 31, all before randomizeTeam, so the reroll uses the mode 0 ranges.
                if (settings[9] == 10) {
                    settings[9] = 0;
                    settings[24]++;
                    settings[30] = 0;
                    settings[31] = 0;
                }
                randomizeTeam();
                gameState = 3;
                changeScreen(510);
                return;
            }
            confirmState = 1;
        }
    }

    /**
     * Exclusive or: true when exactly one of the two flags is set.
     */
    private static boolean differs(final boolean var1, final boolean var3) {
        if (!var1 && var3 || var1 & !var3) {
            return true;
        }
        return false;
    }

    private static void initUnit(final int var1, final int var2, final int var3) {
        // Setting -1 first makes setUnitAnimation see a new animation and reset the frame
        // counters.
        Game.animIds[var1] = -1;
        Game.flagsA[var1] = true;
        Game.spriteIds[var1] = var2;
        setUnitAnimation(var1, var3, 0);
    }

    /**
     * Mode 0 handles the event at once for the unit's lane; any other value queues it with that
     * value.
     */
    private static void applyUnitEffect(int flag, int var2, int var3) {
        switch (var3) {
            case 0:
                handleEvent(laneIndex[flag], var2);
                break;
            default:
                queueEvent(laneIndex[flag], var2, var3);
        }
    }

    private static void updateUnitSprite(final int unit) {
        // Cell records are 5 bytes each. The id is byte 0 plus the top two bits of byte 4 moved to
        // bits 8..9, giving 0..1023: byte 0 = 0x12 and byte 4 = 0x40 give 0x112.
        final int var2 = (sprites[spriteIds[unit]].cellBases[animIds[unit]] + carOffsetY[unit]) * 5;
        int low;
        final int var4 = (low = (sprites[Game.spriteIds[unit]].cellTable[var2] & 0xFF)) | (sprites[Game.spriteIds[unit]].cellTable[var2 + 4] & 0xC0) << 2;
        sprites[Game.spriteIds[unit]].fillOffsets(boundingBoxes[unit], var4, Game.actionCodes[unit]);
    }

    private static int getUnitScreenX(final int unit) {
        // Drops the 8 fractional bits, then applies camera and shake; posX 12800 with cameraX2 20
        // and no shake gives 30.
        return (Game.posX[unit] >> 8) - Game.cameraX2 + Game.shakeX;
    }

    private static int getUnitScreenY(final int unit) {
        return (Game.posY[unit] >> 8) - Game.cameraY3 + Game.shakeY;
    }

    private static int distanceSquared(final int var1, final int var2, final int var4, final int var5) {
        // Each delta is reduced to whole pixels before squaring so the result stays in int range:
        // 2560 and 768 give 10*10 + 3*3 = 109.
        return (var1 - var4 >> 8) * (var1 - var4 >> 8) + (var2 - var5 >> 8) * (var2 - var5 >> 8);
    }

    /**
     * Tests the unit's box, or the supplied bounds, against the other unit's box. Boxes are
     * refreshed first unless flagsX marks them as current.
     */
    private static boolean boundsOverlap(final int unit, final int[] bounds, final int other) {
        int[] own = bounds;
        if (bounds == null) {
            if (!flagsX[unit]) {
                updateUnitSprite(unit);
            }
            own = boundingBoxes[unit];
        }
        if (!flagsX[other]) {
            updateUnitSprite(other);
        }
        // Four separating tests on [left, top, right, bottom]. The comparisons are strict, so
        // boxes whose edges just touch count as overlapping.
        if (Game.posX[unit] + own[0] > Game.posX[other] + boundingBoxes[other][2]) {
            return false;
        }
        if (Game.posX[unit] + own[2] < Game.posX[other] + boundingBoxes[other][0]) {
            return false;
        }
        if (Game.posY[unit] + own[1] > Game.posY[other] + boundingBoxes[other][3]) {
            return false;
        }
        if (Game.posY[unit] + own[3] < Game.posY[other] + boundingBoxes[other][1]) {
            return false;
        }
        return true;
    }

    /**
     * Same separating test as boundsOverlap, but both units use the shared hitBox instead of their
     * own boxes.
     */
    private static boolean hitBoxOverlap(final int var1, final int var2) {
        if (Game.posX[var1] + Game.hitBox[0] > Game.posX[var2] + Game.hitBox[2]) {
            return false;
        }
        if (Game.posX[var1] + Game.hitBox[2] < Game.posX[var2] + Game.hitBox[0]) {
            return false;
        }
        if (Game.posY[var1] + Game.hitBox[1] > Game.posY[var2] + Game.hitBox[3]) {
            return false;
        }
        if (Game.posY[var1] + Game.hitBox[3] < Game.posY[var2] + Game.hitBox[1]) {
            return false;
        }
        return true;
    }

    private static void clampUnitPosition(int unit) {
        final int[] var2 = clampToField(unit, posX[unit], posY[unit]);
        posX[unit] = var2[0];
        posY[unit] = var2[1];
    }

    private static void clampTargetPosition(final int unit) {
        final int[] var2 = clampToField(unit, Game.targetX[unit], Game.targetY[unit]);
        Game.targetX[unit] = var2[0];
        Game.targetY[unit] = var2[1];
    }

    // Keeps a fixed-point position inside the slanted field edges; the goal mouth widens the side limits.
    private static int[] clampToField(int unit, int x, int y) {
        // clampedFlag tells the caller whether either coordinate was moved.
        clampedFlag = false;
        final int[] clamped = {x, y};
        if (y < 8448) {
            clamped[1] = 8448;
            clampedFlag = true;
        } else if (y > 40448) {
            clamped[1] = 40448;
            clampedFlag = true;
        }
        // Units on the ground get 2560 (10 pixels) of extra room inside the band y 17664..25344.
        // Airborne units are held at the plain edge.
        final int airOffset = airborne[unit] ? 0 : CONST_2560;
        if (x < 9216) {
            final int lo;
            final int edge;
            // The left limit slopes outward with y, from 9216 at the top to 768 at y 40448.
            // Example: grounded, x 5000, y 24448 gives an edge of 6656 - 4224 = 2432, so x stays.
            if ((edge = (lo = y >= 17664 && y <= 25344 ? 9216 - airOffset : 9216) - 8448 * (y - 8448) / 32000) > x) {
                clamped[0] = edge;
                clampedFlag = true;
            }
        } else {
            final int hi;
            final int edge;
            // The right limit mirrors the left one, from 104448 at the top to 112896 at the
            // bottom.
            if (x > 104448 && (edge = (hi = y >= 17664 && y <= 25344 ? 104448 + airOffset : 104448) + 8448 * (y - 8448) / 32000) < x) {
                clamped[0] = edge;
                clampedFlag = true;
            }
        }
        // airborne is cleared on every clamp, so the airborne rule applies only to the next clamp
        // after it is set.
        airborne[unit] = false;
        return clamped;
    }

    /**
     * Without a loaded sheet only the id is stored. Otherwise the facing is set, any queued
     * sequence is dropped, and the frame counters reset only when the animation really changes, so
     * asking again for the running one does not restart it.
     */
    private static void setUnitAnimation(final int unit, final int anim, final int dir) {
        if (sprites[spriteIds[unit]] == null) {
            animIds[unit] = anim;
            return;
        }
        actionCodes[unit] = dir;
        animSequences[unit] = null;
        if (anim != animIds[unit]) {
            animIds[unit] = anim;
            carOffsetY[unit] = 0;
            hiddenFlags[unit] = 0;
            unitIdleTicks[unit] = 0;
            done[unit] = false;
        }
    }

    private static int randomRange(final int var1, final int var2) {
        if (var1 >= var2) {
            return var1;
        }
        // Returns a value in [min, max). Masking to 24 bits makes the value non-negative before
        // the modulo, so randomRange(1, 5) gives 1..4; an empty range returns min.
        return var1 + (random.nextInt() & 0xFFFFFF) % (var2 - var1);
    }

    private static void drawUnit(final int unit, final Graphics graphics, final boolean advance) {
        if (sprites[spriteIds[unit]] == null) {
            return;
        }
        // A queued sequence moves to its next entry only after the current animation has finished,
        // and only up to entry 2. An entry of -1 keeps the current animation.
        if (animSequences[unit] != null && done[unit] && animStep2[unit] < 2) {
            ++animStep2[unit];
            if (animSequences[unit][animStep2[unit]] != -1) {
                animIds[unit] = animSequences[unit][animStep2[unit]];
                carOffsetY[unit] = 0;
                hiddenFlags[unit] = 0;
                unitIdleTicks[unit] = 0;
                done[unit] = false;
            }
        }
        // Facing 1 mirrors the sprite, so the frame's x offset is applied in the other direction.
        final int flip = actionCodes[unit] == 1 ? -1 : 1;
        sprites[spriteIds[unit]].drawFrame(graphics, animIds[unit], carOffsetY[unit], getUnitScreenX(unit) - flip * sprites[spriteIds[unit]].getOffsetX(animIds[unit], carOffsetY[unit]), getUnitScreenY(unit) - sprites[spriteIds[unit]].getOffsetY(animIds[unit], carOffsetY[unit]), actionCodes[unit], 0, 0, carAlpha[unit]);
        // Stepping after drawing means a done flag set here is first seen by the next drawUnit
        // call.
        if (advance) {
            advanceAnimFrame(unit);
        }
    }

    /**
     * hiddenFlags counts ticks within the current frame and carOffsetY is the frame index. A
     * negative tick count freezes the animation.
     */
    private static void advanceAnimFrame(int unit) {
        if (Game.hiddenFlags[unit] < 0) {
            return;
        }
        final int[] unitIdleTicks = Game.unitIdleTicks;
        final int n = unit;
        ++unitIdleTicks[n];
        Game.done[unit] = false;
        int frames;
        // A frame with duration 0 is held for good; only unitIdleTicks keeps counting.
        if ((frames = sprites[spriteIds[unit]].getFrameAttribute(animIds[unit], carOffsetY[unit])) == 0) {
            return;
        }
        final int[] hiddenFlags = Game.hiddenFlags;
        final int n2 = unit;
        ++hiddenFlags[n2];
        // With duration 3 the frame stays for 3 ticks, then the counter resets and the next frame
        // starts.
        if (frames > Game.hiddenFlags[unit]) {
            return;
        }
        Game.hiddenFlags[unit] = 0;
        final int[] carOffsetY = Game.carOffsetY;
        final int n3 = unit;
        ++carOffsetY[n3];
        // Past the last frame it wraps to 0 and sets done for this one tick; done is cleared again
        // on the next call.
        if (Game.carOffsetY[unit] >= sprites[spriteIds[unit]].getCellIndex(animIds[unit])) {
            Game.carOffsetY[unit] = 0;
            Game.done[unit] = true;
        }
    }

    // Approximates the distance between two points without a square root.
    private static int estimateDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            }
            // Uses max + 110*min²/(256*max), about max + 0.43*min²/max: dx 30, dy 40 gives 40 + 9
            // = 49 where the true value is 50.
            return dy + (dx * dx * 110 / dy >> 8);
        }
        if (dx == 0) {
            return 0;
        }
        return dx + (dy * dy * 110 / dx >> 8);
    }

    /**
     * Moves the unit one step of about speed toward the target and returns true on arrival. The
     * step is left in deltaX and deltaY, and a negative speed leaves the unit where it is.
     */
    private static boolean moveTowards(int unit, int targetXPos, int targetYPos, int speed) {
        if (speed < 0) {
            return false;
        }
        final int dy = targetYPos - Game.posY[unit];
        final int dx = targetXPos - Game.posX[unit];
        final int dist;
        // Already at the target: returns true without touching the step deltas.
        if ((dist = estimateDistance(Game.posX[unit], Game.posY[unit], targetXPos, targetYPos)) == 0) {
            return true;
        }
        // When the target is within one step, the unit snaps exactly onto it.
        if (dist <= speed) {
            Game.deltaX[unit] = dx;
            Game.deltaY[unit] = dy;
            Game.posX[unit] += Game.deltaX[unit];
            Game.posY[unit] += Game.deltaY[unit];
            return true;
        }
        // Scales the offset so the step is about speed long: dx 3000, dy 4000, speed 500 give dist
        // 4966 and a step of (302, 402).
        Game.deltaX[unit] = dx * speed / dist;
        Game.deltaY[unit] = dy * speed / dist;
        Game.posX[unit] += Game.deltaX[unit];
        Game.posY[unit] += Game.deltaY[unit];
        return false;
    }

    /**
     * Scans three candidates, i 0..2 when first is set and 4..6 otherwise, each matched with unit
     * i+6. Unless second is set, it skips those whose carFlags entry is 2 or 131072. It returns
     * the nearest i or its squared pixel distance; with no candidate that is 0 or
     * Integer.MAX_VALUE.
     */
    private static int findNearestTarget(final int unit, final boolean first, final boolean second, final boolean returnIndex) {
        int best = Integer.MAX_VALUE;
        int bestIdx = 0;
        int nearest = 0;
        final int from = first ? 0 : 4;
        final int to = first ? 3 : 7;
        for (int i = from; i < to; ++i) {
            if (second || Game.carFlags[indexA[i]] != 2 && Game.carFlags[indexA[i]] != 131072) {
                final int d = distanceSquared(Game.posX[unit], Game.posY[unit], Game.posX[i + 6], Game.posY[i + 6]);
                if (best > d) {
                    best = d;
                    nearest = i;
                }
            }
        }
        if (returnIndex) {
            return nearest;
        }
        return best;
    }

    private static void raiseCameraBias() {
        // Adds 2560 (10 pixels) to the bias and restarts slideTimer at 512.
        Game.cameraBias += CONST_2560;
        Game.slideTimer = 512;
    }

    private static void quarterHealth(final int unit) {
        // Cuts the speed to a quarter (1000 becomes 250) and sets brakeRate to 32.
        Game.carSpeed[unit] >>= 2;
        Game.brakeRate = 32;
    }

    private static void resetCameraBias() {
        // A negative bias becomes half its size and positive (-2560 becomes 1280); anything else
        // becomes 0.
        Game.cameraBias = ((Game.cameraBias < 0) ? (-Game.cameraBias >> 1) : 0);
    }

    private static void reduceHealth(final int unit) {
        // Removes a quarter of the speed: 1000 becomes 750.
        Game.carSpeed[unit] -= Game.carSpeed[unit] >> 2;
    }
}
