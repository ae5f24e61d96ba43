/*
 * Sets up and runs the match side of the game canvas: loading both teams from packed resources,
 * recolouring their kits, placing units, and tracking match time. The match state lives in static
 * fields. resetGame clears the counters, initFighters fills the eight units and, in screen state
 * 4, the four effect sprites, and createCursor places the cursor on unit 0. During play,
 * arrangeUnits and assignTargets choose a formation slot or a unit to mark for each unit, and
 * moveUnit turns that choice into a jittered move target. updateIdleTimer counts delayMs down each
 * frame, and checkRoundOver reads it, or the team counters, to decide when a round ends.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: match state, unit arrangement and target assignment, timers,
// unit and kit loading from packed resources.
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Pixel start positions indexed by unit index, 0 to 3 for the home team and 4 to 7 for away;
     * loadUnits shifts them left by 8 into 8.8 fixed point.
     */
    public static final int[][] spawnPoints = {{300, 164}, {260, 199}, {230, 129}, {32, 163}, {370, 179}, {400, 134},
            {400, 259}, {544, 179}};
    public static int screenState = 0;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static long frameTime;
    public static long startTime;
    public static TileMap[] sprites;
    static int offsetX;
    static int offsetY;
    /**
     * Eight units: indexes 0 to 3 are home (homeTeam true, facing right) and 4 to 7 are away, so
     * the counterpart of unit i is i plus or minus 4.
     */
    static MenuItem[] units;
    static Sprite[] effects;
    static short[] scores;
    static Player cursor;
    static int chosenSlot;
    static int leftCursor;
    static boolean cheatArmed;
    static boolean menuActive = false;
    static int comboCount = 0;
    static int menuIndex = 0;
    static final byte[] keyCodes = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int confirmMode = 0;
    public static int pendingAction;
    static short[][] levelGrid = new short[8][4];
    static int brickCount;
    public static boolean isActive = false;
    public static int itemCount = 0;
    public static int replayFrame = itemCount;
    public static int ringTail = 0;
    public static boolean inputLocked;
    public static int hitCount;
    static String[] strings;
    public static boolean flagY;
    public static int lastCommand;
    public static int[] scores2;
    public static int[] bestScores;
    /**
     * Two per-team counts that checkRoundOver compares; index 0 is the home side.
     */
    public static short[] counters;
    public static boolean canvasShown = false;
    public static int animPhase = 0;
    static int[] dropTable;
    /**
     * In arrangeUnits mode 3, this is the formation slot given to the unit playing the ball, and
     * it decides the partner and support slots.
     */
    public static int bestScore;
    // Formation slot positions (x, y pairs in 8.8 fixed point)
    static final int[] moveOffsets = {21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344, 40960, 24064, 40960, 131840,
            26112, 135680, 57344, 102400, 56320, 102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336};
    public static boolean canAct;
    /**
     * Remaining match time in milliseconds; updateIdleTimer counts it down and it never goes below
     * 0.
     */
    public static long delayMs;
    /**
     * Frame time at which delayMs was last reduced, so each frame removes only the time since the
     * previous update.
     */
    public static long endTime;
    /**
     * Frame time of the last once-per-second stat refresh.
     */
    static long elapsedBase;
    public static int animSpeed;
    /**
     * Counter value that ends the round when animSpeed is above 3.
     */
    public static int alpha = 5;
    public static int activeMode = 0;
    public static int actionCounter = 0;
    public static int modeB = 1;
    public static int modeC = 2;
    public static int gameOverCount = 0;
    public static int heldCommand;
    /**
     * Frames left after a counter reaches alpha before checkRoundOver reports the round as over.
     */
    public static int followTimer;
    /**
     * Seven kit bytes per team: home at 0 to 6 and away at 7 to 13. Byte 1 and byte 4 choose the
     * pattern sheets, byte 2 or 3 and byte 5 give the colours, and bits 0 and 1 of byte 6 turn on
     * the two variants.
     */
    static byte[] kitData = new byte[14];
    static boolean pauseRequested;
    static boolean skipRequested;
    static boolean firstFrame;
    static short[] trailPoints;
    static boolean[] trailFlags;
    static short[] markerPoints;
    static boolean[] markerFlags;
    static int activeDialog;
    static int activeSubState;
    public static int cursorIndex = -1;
    public static int stepCounter;
    public static boolean facingFlag;
    public static int fireCount;
    static boolean resultShown;
    public static Image[] frameImages;
    public static Image backgroundImage;
    public static Image bufferImage;
    public static Graphics offGraphics;
    public static DirectGraphics directGraphics;
    static boolean animLoop = false;
    /**
     * Saved data. Byte 20 picks the optional team override, bytes 75 to 81 hold a kit, and a
     * 13-byte stat block starts at 82 for each unit.
     */
    static byte[] saveData3;

    // Role flags: the low half marks home team units, the high half away team units.
    private static void arrangeUnits(int playSrc, int arrangeMode) {
        // Modes 1 and 4 order the home units by loop order, so lower unit indexes get the earlier
        // cases. The side offset of 6 mirrors a slot to the other half of the table. In mode 1 the
        // first unit facing right gets slot 9, but slot 3 if it faces left.
        int placed = 0;
        int bestIndex;
        boolean facingRight;
        int offset;
        if (arrangeMode == 1) {
            for (int unit = 0; unit < 8; ++unit) {
                // This keeps units with any home bit except the one whose flags are exactly 1,
                // which loadUnits gives to the kind-1 home record.
                if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1) {
                    facingRight = units[unit].facingRight;
                    offset = facingRight ? 0 : 6;
                    switch (placed) {
                        case 0:
                            units[unit].formationSlot = 9 - offset;
                            break;
                        case 1:
                            units[unit].formationSlot = 3 + offset;
                            break;
                        default:
                            units[unit].formationSlot = 2 + offset;
                            break;
                    }

                    ++placed;
                    // X jitter of ±20 pixels and y jitter of ±10 pixels around the slot, so the
                    // units don't stack exactly.
                    moveUnit(unit, -20, 20, -10, 10);
                } else {
                    // Slot -1 tells moveUnit to skip the formation branch for this unit.
                    units[unit].formationSlot = -1;
                }
            }
        } else {
            int bestDistance;
            if (arrangeMode == 4) {
                bestDistance = Integer.MAX_VALUE;
                bestIndex = -1;

                int unit;
                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1) {
                        // Units with entityIndex 0 to 2 measure against unit 3 and the rest
                        // against unit 7; the nearest in x wins, and on a tie the earlier unit
                        // stays, because the test is strict.
                        int keeper = units[unit].entityIndex < 3 ? 3 : 7;
                        offset = units[unit].posX - units[keeper].posX;
                        if (offset < 0) {
                            offset = -offset;
                        }

                        if (offset < bestDistance) {
                            bestDistance = offset;
                            bestIndex = unit;
                        }
                    }
                }

                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1) {
                        facingRight = units[unit].facingRight;
                        // The side offset here is reversed from mode 1, so a unit facing right
                        // uses slots 0 to 4 and one facing left uses 6 to 10.
                        offset = facingRight ? 6 : 0;
                        if (unit == bestIndex) {
                            units[unit].formationSlot = 6 - offset;
                        } else {
                            switch (placed) {
                                case 0:
                                    units[unit].formationSlot = 10 - offset;
                                    break;
                                case 1:
                                    units[unit].formationSlot = 2 + offset;
                                    break;
                                default:
                                    units[unit].formationSlot = 6 - offset;
                            }

                            ++placed;
                        }

                        moveUnit(unit, -20, 20, -10, 10);
                    } else {
                        units[unit].formationSlot = -1;
                    }
                }
            } else if (arrangeMode == 3) {
                int sideShift;
                int partnerSlot;
                int supportSlot;
                pickSlots:
                {
                    // The pair test uses the facing of playSrc. If bestScore is 2 or 3 plus the
                    // shift, the partner takes 10 minus the shift and support takes the other slot
                    // of the pair. For the pairs 6/7 or 8/9, the partner takes the other slot of
                    // the pair and support takes 10 minus the shift or 12.
                    boolean srcFacingRight = units[playSrc].facingRight;
                    sideShift = srcFacingRight ? 0 : 6;
                    if (bestScore != 2 + sideShift && bestScore != 3 + sideShift) {
                        if (bestScore == 6 - sideShift || bestScore == 7 - sideShift) {
                            partnerSlot = bestScore == 6 - sideShift ? bestScore + 1 : bestScore - 1;
                            supportSlot = 10 - sideShift;
                            break pickSlots;
                        }

                        if (bestScore == 8 - sideShift || bestScore == 9 - sideShift) {
                            partnerSlot = bestScore == 8 - sideShift ? bestScore + 1 : bestScore - 1;
                            supportSlot = 12;
                            break pickSlots;
                        }
                    } else {
                        partnerSlot = 10 - sideShift;
                        supportSlot = bestScore == 2 + sideShift ? 3 + sideShift : 2 + sideShift;
                        break pickSlots;
                    }

                    // Any other bestScore leaves both slots at -1, so the units that would get
                    // them fall through to moveUnit's markTarget branch.
                    partnerSlot = -1;
                    supportSlot = -1;
                }

                // Starts at the lowest value so any candidate is accepted; the lead is the unit
                // furthest ahead of playSrc in its own facing direction.
                bestDistance = -Integer.MAX_VALUE;
                int leadUnit = -1;

                int unit;
                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1 && unit != playSrc) {
                        facingRight = units[unit].facingRight;
                        offset = facingRight ? units[unit].posX - units[playSrc].posX : units[playSrc].posX - units[unit].posX;
                        if (offset > bestDistance) {
                            bestDistance = offset;
                            leadUnit = unit;
                        }
                    }
                }

                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1) {
                        if (unit == playSrc) {
                            units[unit].formationSlot = bestScore;
                        } else if (unit == leadUnit) {
                            units[unit].formationSlot = partnerSlot;
                        } else {
                            // Only the first unit that is neither playSrc nor the lead gets
                            // supportSlot; any later one shares partnerSlot.
                            switch (placed) {
                                case 0:
                                    units[unit].formationSlot = supportSlot;
                                    placed = 1;
                                    break;
                                default:
                                    units[unit].formationSlot = partnerSlot;
                            }
                        }

                        // With zero jitter, each unit goes exactly to its slot position.
                        moveUnit(unit, 0, 0, 0, 0);
                    } else {
                        units[unit].formationSlot = -1;
                    }
                }
            }
        }

    }

    /**
     * Modes 100 and 101 give away units a unit to mark, and mode 99 gives them formation slots.
     * Units that fail the away test get markTarget -1 in modes 100 and 101 but are left unchanged
     * in mode 99. moveUnit uses markTarget only when the unit's formationSlot is -1.
     */
    private static void assignTargets(int arrangeMode) {
        int unit;
        if (arrangeMode == 100) {
            for (unit = 0; unit < 8; ++unit) {
                // This keeps units with any away bit except the one whose flags are exactly 65536,
                // the kind-1 away record.
                if ((units[unit].roleFlags & 0x7fff0000) != 0 && units[unit].roleFlags != 65536) {
                    units[unit].markTarget = unit >= 4 ? unit - 4 : unit + 4;
                    // For a marker, the jitter of 12 to 20 pixels puts it behind the marked unit
                    // in its facing direction, and 0 to 20 pixels below it.
                    moveUnit(unit, 12, 20, 0, 20);
                } else {
                    units[unit].markTarget = -1;
                }
            }
        } else {
            int marker;
            if (arrangeMode == 101) {
                // The first qualifying home unit holding the ball is paired with the unit
                // findNearest returns for it, and that unit marks the holder.
                int ballHolder = -1;
                marker = -1;

                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & '\uffff') != 0 && units[unit].roleFlags != 1 && units[unit].hasBall) {
                        marker = units[unit].findNearest(!units[unit].homeTeam, true, true);
                        units[marker].markTarget = unit;
                        ballHolder = unit;
                        break;
                    }
                }

                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & 0x7fff0000) != 0 && units[unit].roleFlags != 65536) {
                        if (unit != marker) {
                            units[unit].markTarget = unit >= 4 ? unit - 4 : unit + 4;
                            if (units[unit].markTarget == ballHolder) {
                                // An away unit whose counterpart holds the ball takes the marker's
                                // counterpart instead; with holder 1 and marker 6, unit 5 marks 2.
                                units[unit].markTarget = marker >= 4 ? marker - 4 : marker + 4;
                            }
                        }

                        moveUnit(unit, 12, 20, 0, 20);
                    } else {
                        units[unit].markTarget = -1;
                    }
                }
            } else if (arrangeMode == 99) {
                // This reuses the marker variable as a count of placed away units, which picks
                // slots 3, 4 and then 2, each plus the side shift.
                marker = 0;

                for (unit = 0; unit < 8; ++unit) {
                    if ((units[unit].roleFlags & 0x7fff0000) != 0 && units[unit].roleFlags != 65536) {
                        boolean facingRight = units[unit].facingRight;
                        int sideShift = facingRight ? 0 : 6;
                        switch (marker) {
                            case 0:
                                units[unit].formationSlot = 3 + sideShift;
                                break;
                            case 1:
                                units[unit].formationSlot = 4 + sideShift;
                                break;
                            default:
                                units[unit].formationSlot = 2 + sideShift;
                        }

                        ++marker;
                        moveUnit(unit, -20, 20, -10, 10);
                    }
                }
            }
        }

    }

    /**
     * The action parameter is a unit index. Jitter is drawn in whole pixels and shifted into 8.8,
     * and the x jitter is mirrored for units facing left. The formation slot takes priority over
     * markTarget. If both are -1, the only change is clearing atTarget.
     */
    public static void moveUnit(int action, int minX, int maxX, int minY, int maxY) {
        int direction = units[action].facingRight ? 1 : -1;
        units[action].atTarget = false;
        int jitterX = Sprite.randomInRange(minX, maxX) << 8;
        int jitterY = Sprite.randomInRange(minY, maxY) << 8;
        if (units[action].formationSlot != -1) {
            units[action].targetX = jitterX * direction + moveOffsets[units[action].formationSlot << 1];
            units[action].targetY = jitterY + moveOffsets[(units[action].formationSlot << 1) + 1];
            units[action].startMove();
        } else if (units[action].markTarget != -1) {
            // For a unit facing right, the target is jitterX pixels to the left of the marked
            // unit. Following stays set so the unit keeps tracking the marked unit.
            units[action].targetX = units[units[action].markTarget].posX - direction * jitterX;
            units[action].targetY = units[units[action].markTarget].posY + jitterY;
            units[action].startMove();
            units[action].following = true;
        }
    }

    /**
     * Time runs only while play is allowed, no dialog is open, flagY is off and brickCount is
     * negative. Otherwise both bases move to the current frame, so paused time is never counted
     * later.
     */
    private static void updateIdleTimer() {
        if (canAct && !flagY && activeDialog == -1 && brickCount < 0) {
            if (animSpeed <= 3) {
                // With delayMs 30, endTime 4950 and frameTime 5000, delayMs becomes -20 and is
                // clamped to 0.
                long elapsed = frameTime - endTime;
                delayMs -= elapsed;
                endTime = frameTime;
                if (delayMs < 0L) {
                    delayMs = 0L;
                }
            }

            // This fires at most once per frame, and the base moves to the current frame rather
            // than by exactly 1000, so a slow frame delays the next refresh.
            if (frameTime - elapsedBase >= 1000L) {
                elapsedBase = frameTime;
                MenuItem.refreshStat(0, true);
                MenuItem.refreshTeamStat(facingFlag, 8);
            }
        } else {
            endTime = elapsedBase = frameTime;
        }

    }

    private static int timeLeftPart(int part) {
        // Part 0 gives whole minutes and any other part gives seconds within the minute; 125000 ms
        // gives 2 and 5.
        return (int) (part == 0 ? delayMs / 60000L : delayMs / 1000L % 60L);
    }

    private static boolean checkRoundOver() {
        // With animSpeed 3 or less the round is timed and ends when delayMs reaches 0, and the
        // counters decide between actionCounter, modeC for a draw, and modeB. Otherwise the first
        // counter to equal alpha ends it, and the home counter is checked first.
        if (animSpeed <= 3) {
            if (delayMs == 0L) {
                if (counters[0] > counters[1]) {
                    activeMode = actionCounter;
                } else if (counters[0] == counters[1]) {
                    activeMode = modeC;
                } else {
                    activeMode = modeB;
                }

                return true;
            }
        } else if (counters[0] == alpha) {
            activeMode = actionCounter;
            // The test uses the value before the decrement, so with followTimer at 2 the third
            // call returns true.
            if (followTimer-- <= 0) {
                return true;
            }
        } else if (counters[1] == alpha) {
            activeMode = modeB;
            if (followTimer-- <= 0) {
                return true;
            }
        }

        return false;
    }

    private static void releaseResources() {
        releaseSprite(0);
        releaseSprite(1);
        releaseSprite(10);
        releaseSprite(13);
        releaseSprite(20);
        releaseSprite(22);
        offGraphics = null;
        bufferImage = null;
        backgroundImage = null;
        directGraphics = null;
        // The frame image array is allocated with 18 entries only once and kept across calls.
        if (frameImages == null) {
            frameImages = new Image[18];
        }

        inputLocked = false;
        canAct = false;
    }

    /**
     * Reads four unit records for the team starting at unitBase. Each field is read after moving
     * the offset 2 forward, so the first field sits at byte 18. Kind-0 records carry speed, shot
     * and pass values. Kind-1 records carry pass and box sizes, and a speed only in slot 3. The
     * return value is the offset of the last field read.
     */
    private static int loadUnits(byte[] panelId, int unitBase) {
        int offset = 16;

        for (int slot = 0; slot < 4; ++slot) {
            offset += 2;
            int kind = readShort2(panelId, offset);
            // Appearance fields are read only in screen state 4; other states skip the three
            // fields so the later fields stay aligned.
            if (screenState == 4) {
                offset += 2;
                units[slot + unitBase].appearance = readShort2(panelId, offset);
                offset += 2;
                units[slot + unitBase].headIndex = readShort2(panelId, offset);
                offset += 2;
                units[slot + unitBase].bodyIndex = readShort2(panelId, offset);
            } else {
                offset += 6;
            }

            units[slot + unitBase].team = unitBase == 0 ? 0 : 1;
            units[slot + unitBase].animId = -1;
            // The team must be set before this, because setAnimation receives it.
            units[slot + unitBase].setAnimation(0, units[slot + unitBase].team);
            units[slot + unitBase].posX = spawnPoints[slot + unitBase][0] << 8;
            units[slot + unitBase].posY = spawnPoints[slot + unitBase][1] << 8;
            // Speed is 8.8. A field of 50 gives 768 + 12800 / 25 = 1280, which is 5 pixels per
            // step; slot 3 uses a base of 256 instead of 768. A kind-1 record outside slot 3 has
            // no speed field and keeps its previous maxSpeed.
            if (kind == 0) {
                offset += 2;
                units[slot + unitBase].maxSpeed = 768 + (readShort2(panelId, offset) << 8) / 25;
            } else if (slot == 3) {
                offset += 2;
                units[slot + unitBase].maxSpeed = 256 + (readShort2(panelId, offset) << 8) / 25;
            }

            offset += 2;
            units[slot + unitBase].acceleration = readShort2(panelId, offset) << 8;
            offset += 2;
            units[slot + unitBase].stamina = units[slot + unitBase].maxStamina = readShort2(panelId, offset);
            units[slot + unitBase].setAction(-1);
            units[slot + unitBase].hasBall = false;
            units[slot + unitBase].entityIndex = slot + unitBase;
            units[slot + unitBase].speed = units[slot + unitBase].maxSpeed;
            if (unitBase == 0) {
                units[slot + unitBase].homeTeam = true;
                units[slot + unitBase].facingRight = true;
                units[slot + unitBase].facing = 1;
                // Home uses frame sets from 0 and away from 2, offset by the bodyIndex read above.
                units[slot + unitBase].frameSet = 0 + units[slot + unitBase].bodyIndex;
            } else {
                units[slot + unitBase].homeTeam = false;
                units[slot + unitBase].facingRight = false;
                units[slot + unitBase].facing = 3;
                units[slot + unitBase].frameSet = 2 + units[slot + unitBase].bodyIndex;
            }

            if (kind == 0) {
                offset += 2;
                units[slot + unitBase].shotPower = readShort2(panelId, offset);
                offset += 2;
                units[slot + unitBase].passSkill = readShort2(panelId, offset);
                units[slot + unitBase].roleFlags = unitBase == 0 ? 4 : 262144;
                units[slot + unitBase].reachRange = new int[]{-25, 25};
            } else if (kind == 1) {
                offset += 2;
                units[slot + unitBase].passSkill = readShort2(panelId, offset);
                offset += 2;
                int halfWidth = readShort2(panelId, offset);
                offset += 2;
                // The height is scaled to 12 percent in 8.8. A field of 50 gives (600 << 8) / 100
                // = 1536, which is 6 pixels.
                int halfHeight = readShort2(panelId, offset) * 12 << 8;
                halfHeight /= 100;
                offset += 2;
                int depth = readShort2(panelId, offset);
                if (unitBase == 0) {
                    units[slot + unitBase].roleFlags = 1;
                } else {
                    units[slot + unitBase].roleFlags = 65536;
                }

                units[slot + unitBase].solid = true;
                // The box runs from minus halfWidth to depth in x and is symmetric in y; kind-1
                // units are solid, so they block movement.
                units[slot + unitBase].hitBox = new int[]{-halfWidth << 8, -halfHeight, depth << 8, halfHeight};
                units[slot + unitBase].reachRange = new int[]{-25, 25};
            }
        }

        return offset;
    }

    private static void initFighters() {
        // Each team loads its record from strings[44], indexed by the menu choice, and the saved
        // stats then override it where initUnitStats applies.
        loadUnits(decompressBlob(openResource(strings[44]), leftCursor), 0);
        initUnitStats(true);
        if (screenState == 4) {
            repaintMenuSlots(true);
        }

        loadUnits(decompressBlob(openResource(strings[44]), chosenSlot), 4);
        initUnitStats(false);
        if (screenState == 4) {
            repaintMenuSlots(false);
            sprites[1].releasePixelData();
        } else if (screenState == 5 && cheatArmed && (saveData3[20] == 1 || saveData3[20] == 2)) {
            // This runs after initUnitStats(false), so the override record for 51 or 52 replaces
            // the away team, saved stats included.
            loadUnits(decompressBlob(openResource(strings[44]), 50 + saveData3[20]), 4);
        }

        if (screenState == 4) {
            byte[] effectData = decompressBlob(openResource(strings[44]), 57);
            effects = new Sprite[4];
            // Effect records skip three fields and then read type, team, x and y. The effects take
            // entity indexes 8 to 11, after the eight units and before the cursor at 12.
            int offset = 2;

            for (int index = 0; index < 4; ++index) {
                offset += 2;
                offset += 2;
                offset += 2;
                int effectType = readShort2(effectData, offset);
                effects[index] = new Sprite(20, effectType);
                offset += 2;
                effects[index].team = readShort2(effectData, offset);
                offset += 2;
                effects[index].posX = readShort2(effectData, offset) << 8;
                offset += 2;
                effects[index].posY = readShort2(effectData, offset) << 8;
                effects[index].entityIndex = 8 + index;
                effects[index].reachRange = new int[]{-47, 47};
            }
        }

    }

    /**
     * Copies the saved stat blocks over freshly loaded units. Home is overridden only for menu
     * choice 0, or just unit 0 when the override value is 8 or more. Away is overridden only for
     * choice 0. Unit slot s reads bytes 82 + 13s onward, so slot 2 reads 108 to 120.
     */
    private static void initUnitStats(boolean fromMenu) {
        int base = -1;
        int count = 4;
        int frameBase = fromMenu ? 0 : 2;
        if (fromMenu) {
            if (leftCursor == 0) {
                base = 0;
            } else if (cheatArmed && saveData3[20] >= 8) {
                base = 0;
                count = 1;
            }
        } else if (chosenSlot == 0) {
            base = 4;
        }

        if (base >= 0) {
            for (int slot = 0; slot < count; ++slot) {
                if (screenState == 4) {
                    units[slot + base].appearance = saveData3[82 + slot * 13 + 0];
                }

                units[slot + base].headIndex = saveData3[82 + slot * 13 + 1];
                units[slot + base].bodyIndex = saveData3[82 + slot * 13 + 2];
                units[slot + base].frameSet = frameBase + units[slot + base].bodyIndex;
                // The same speed formula as loadUnits, with the saved byte in place of the record
                // field.
                if (slot < 3) {
                    units[slot + base].maxSpeed = 768 + (saveData3[82 + slot * 13 + 3] << 8) / 25;
                } else if (slot == 3) {
                    units[slot + base].maxSpeed = 256 + (saveData3[82 + slot * 13 + 3] << 8) / 25;
                }

                units[slot + base].stamina = units[slot + base].maxStamina = saveData3[82 + slot * 13 + 5];
                if (slot < 3) {
                    units[slot + base].shotPower = saveData3[82 + slot * 13 + 6];
                    units[slot + base].passSkill = saveData3[82 + slot * 13 + 7];
                } else {
                    units[slot + base].passSkill = saveData3[82 + slot * 13 + 6];
                    // Slot 3 reads its pass value from byte 6 and a height from byte 8. The height
                    // goes into the existing hitBox, which loadUnits allocates only for kind-1
                    // records. With 50 it gives ±1536.
                    int reach = saveData3[82 + slot * 13 + 8] << 8;
                    units[slot + base].hitBox[1] = -(reach * 12 / 100);
                    reach = saveData3[82 + slot * 13 + 8] << 8;
                    units[slot + base].hitBox[3] = reach * 12 / 100;
                }
            }
        }

    }

    private static void createCursor() {
        // The cursor starts on unit 0, stopped and owned by no unit. Its entityIndex of 12 follows
        // the units and effects, and its box is ±3 pixels.
        cursor = new Player(0, 0);
        cursor.posX = units[0].posX;
        cursor.posY = units[0].posY;
        cursor.heading = 0;
        cursor.speed = 0;
        cursor.holderIndex = cursor.ownerIndex = -1;
        cursor.solid = true;
        cursor.entityIndex = 12;
        cursor.hitBox = new int[]{-768, -768, 768, 768};
    }

    private static void resetGame() {
        animLoop = false;
        trailPoints = null;
        trailFlags = null;
        markerPoints = null;
        markerFlags = null;
        isActive = false;
        itemCount = replayFrame = 0;
        ringTail = 0;
        inputLocked = false;
        hitCount = 0;
        skipRequested = false;
        pauseRequested = false;
        // The value -1 satisfies updateIdleTimer's brickCount < 0 test. canAct stays false, so the
        // clock does not run until something else enables play.
        brickCount = -1;
        firstFrame = true;
        activeSubState = 0;
        resultShown = false;
        pendingAction = -1;
        fireCount = 0;
        // Fresh two-slot counters, so checkRoundOver starts each match from zero.
        counters = new short[2];
        scores2 = new int[2];
        bestScores = new int[2];
        dropTable = new int[45];
        offsetX = 0xda;
        offsetY = 0x1e;
        facingFlag = false;
        stepCounter = 0;
        gameOverCount = 0;
        scores = new short[18];
        heldCommand = -1;
        lastCommand = -1;
        followTimer = 0;
        cursorIndex = 0;
        resetLevelState();
        MenuItem.ballOwner = -1;
        MenuItem.lastTouch = -1;
        MenuItem.shotCount = 0;
        MenuItem.passCount = 0;
        MenuItem.tackleCount = 0;
        MenuItem.foulCount = 0;
        MenuItem.cornerCount = 0;
        MenuItem.offsideCount = 0;
        MenuItem.saveCount = 0;
        MenuItem.throwCount = 0;
        MenuItem.kickCount = 0;
        canvasShown = true;
        canAct = false;
        MenuItem.passTarget = -1;
        levelGrid = new short[8][4];
        animPhase = 0;
    }

    // Reads a team's kit bytes and recolours the first tile ranges of the shared sheet.
    private static void loadKitPrimary(int kitIndex, boolean home) {
        // The seven values after offset 2 are stored as bytes from offset 4 onward. Record 0
        // instead takes its kit from saveData3 bytes 75 to 81. Home uses tile rows 0 and 1 of
        // sheet 1, and away uses rows 2 and 3.
        byte[] kitBytes = decompressBlob(openResource(strings[44]), kitIndex);
        int offset = 2;
        int base = home ? 0 : 7;
        int row = home ? 0 : 2;
        for (int index = 0; index < 7; index++) {
            offset += 2;
            kitData[base + index] = (byte) readShort2(kitBytes, offset);
        }
        if (kitIndex == 0) {
            System.arraycopy(saveData3, 75, kitData, base, 7);
        }
        byte color = kitData[base + 2];
        // An away kit whose colour matches the home colour switches to its second colour.
        if (!home && color == kitData[2]) {
            color = kitData[base + 3];
        }
        if (kitData[base + 1] == 0) {
            // Pattern 0 recolours tiles 0 to 19 of the row in place and copies them to the next
            // row; each variant bit then recolours tiles 20 to 79 of one of the two rows.
            sprites[1].cacheTilesRange(row, color, 0, 19, -1, false);
            sprites[1].copyTiles(1, (row + 1) * sprites[1].rowLength, (row + 1) * sprites[1].rowLength + 19, row * sprites[1].rowLength);
            if ((kitData[base + 6] & 1) != 0) {
                prepareVariant(1, color, 0);
                sprites[1].cacheTilesRange(row, color, 20, 79, -1, false);
            }
            if ((kitData[base + 6] & 2) != 0) {
                prepareVariant(1, color, 1);
                sprites[1].cacheTilesRange(row + 1, color, 20, 79, -1, false);
            }
        } else {
            // Pattern 1 or 2 loads a temporary sheet (2 from strings[8] or 3 from strings[9]). It
            // recolours the sheet, copies tiles 0 to 19 into both rows and tiles 20 to 79 for each
            // variant, and then releases the sheet.
            int sheet = kitData[base + 1] == 1 ? 2 : 3;
            int resource = kitData[base + 1] == 1 ? 8 : 9;
            sprites[sheet] = new TileMap(decompressBlob(openResource(strings[resource]), 0), 0);
            sprites[sheet].cacheTiles(color, 0, 19, -1, false);
            sprites[1].copyTiles(sheet, row * sprites[1].rowLength, row * sprites[1].rowLength + 19, color * sprites[sheet].rowLength);
            sprites[1].copyTiles(sheet, (row + 1) * sprites[1].rowLength, (row + 1) * sprites[1].rowLength + 19, color * sprites[sheet].rowLength);
            if ((kitData[base + 6] & 1) != 0) {
                prepareVariant(sheet, color, 0);
                sprites[sheet].cacheTiles(color, 20, -1, -1, false);
                sprites[1].copyTiles(sheet, row * sprites[1].rowLength + 19 + 1, row * sprites[1].rowLength + 79, color * sprites[sheet].rowLength + 19 + 1);
            }
            if ((kitData[base + 6] & 2) != 0) {
                prepareVariant(sheet, color, 1);
                sprites[sheet].cacheTiles(color, 20, -1, -1, false);
                sprites[1].copyTiles(sheet, (row + 1) * sprites[1].rowLength + 19 + 1, (row + 1) * sprites[1].rowLength + 79, color * sprites[sheet].rowLength + 19 + 1);
            }
            releaseSprite(sheet);
        }
    }

    // Recolours the second kit part (tile ranges 80..171) from the loaded kit bytes.
    private static void applyKitSecondary(boolean home) {
        // Run this after loadKitPrimary, because it reads bytes 4 to 6 of the kit data stored
        // there. It covers tiles 80 to 171: the base part in 80 to 119 and the variants in 120 to
        // 171.
        int base = home ? 0 : 7;
        int row = home ? 0 : 2;
        byte color = kitData[base + 5];
        // Pattern 0 recolours sheet 1 in place and mirrors each range into the team's second row.
        if (kitData[base + 4] == 0) {
            sprites[1].cacheTilesRange(row, color, 80, 119, -1, false);
            sprites[1].copyTiles(1, (row + 1) * sprites[1].rowLength + 80, (row + 1) * sprites[1].rowLength + 120 - 1, row * sprites[1].rowLength + 80);
            prepareVariant(1, color, 0);
            sprites[1].cacheTilesRange(row, color, 120, 171, -1, false);
            sprites[1].copyTiles(1, (row + 1) * sprites[1].rowLength + 120, (row + 1) * sprites[1].rowLength + 172 - 1, row * sprites[1].rowLength + 120);
            return;
        }
        // For other patterns, the temporary sheet's tiles 0 to 39 go to 80 to 119 of both rows,
        // and its tiles from 40 fill 120 to 171, which is why the source offset is 120 - 80.
        int sheet = kitData[base + 4] == 1 ? 4 : 5;
        int resource = kitData[base + 4] == 1 ? 10 : 11;
        sprites[sheet] = new TileMap(decompressBlob(openResource(strings[resource]), 0), 0);
        sprites[sheet].cacheTiles(color, 0, 39, -1, false);
        sprites[1].copyTiles(sheet, row * sprites[1].rowLength + 80, row * sprites[1].rowLength + 120 - 1, color * sprites[sheet].rowLength);
        sprites[1].copyTiles(sheet, (row + 1) * sprites[1].rowLength + 80, (row + 1) * sprites[1].rowLength + 120 - 1, color * sprites[sheet].rowLength);
        // The away team reuses the home team's tiles when both use the same variant.
        boolean ownFirstVariant = true;
        if (kitData[4] != 0 && !home && (kitData[6] & 1) != 0 && (kitData[base + 6] & 1) != 0) {
            ownFirstVariant = false;
        }
        if (ownFirstVariant) {
            if ((kitData[base + 6] & 1) != 0) {
                prepareVariant(sheet, color, 0);
                sprites[sheet].cacheTiles(color, 40, -1, -1, false);
                sprites[1].copyTiles(sheet, row * sprites[1].rowLength + 120, row * sprites[1].rowLength + 172 - 1, color * sprites[sheet].rowLength + 120 - 80);
            }
        } else {
            // The first variant is taken from home row 0.
            sprites[1].copyTiles(1, row * sprites[1].rowLength + 120, row * sprites[1].rowLength + 172 - 1, 0 * sprites[1].rowLength + 120);
        }
        boolean ownSecondVariant = true;
        if (kitData[4] != 0 && !home && (kitData[6] & 2) != 0 && (kitData[base + 6] & 2) != 0) {
            ownSecondVariant = false;
        }
        if (ownSecondVariant) {
            if ((kitData[base + 6] & 2) != 0) {
                prepareVariant(sheet, color, 1);
                sprites[sheet].cacheTiles(color, 40, -1, -1, false);
                sprites[1].copyTiles(sheet, (row + 1) * sprites[1].rowLength + 120, (row + 1) * sprites[1].rowLength + 172 - 1, color * sprites[sheet].rowLength + 120 - 80);
            }
        } else {
            // The second variant is taken from home row 1.
            sprites[1].copyTiles(1, (row + 1) * sprites[1].rowLength + 120, (row + 1) * sprites[1].rowLength + 172 - 1, 1 * sprites[1].rowLength + 120);
        }
        releaseSprite(sheet);
    }

}
