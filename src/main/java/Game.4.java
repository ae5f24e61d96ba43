/*
 * Handles match events and arranges units for a canvas whose whole state lives in static fields,
 * most of them per-unit arrays reached through indexA. handleEvent is the entry point: each event
 * code changes the flags, states and targets of the eight units and may call handleEvent again
 * with another code, such as 2048 to swap carFlags halves or 16384 to rebuild cursors. Cursor
 * placement goes through playCue, which picks an arrangement kind for assignLanes; kind 3 needs
 * the formation that computeDirection sets. Several events read values left by earlier ones
 * (dropIndex, nearestIndex, formation, phaseBonus), so the order in which events arrive matters.
 */
import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable
{
    public static final int[] costLevels = new int[]{ 20, 30, 40 };
    public static final int[] thresholds = new int[]{ 30, 60, 100 };
    public static final int[] boostCounts = new int[]{ 3, 2, 1 };
    public static final int[] lanes;
    public static final int[] bonusByLevel;
    public static final int[] goalRadii;
    public static int score;
    public static int frameCounter;
    public static int selectedIndex;
    public static int difficulty;
    static long elapsedMillis;
    static int inputSpeed;
    /**
     * Maps a unit index 0 to 7 to the slot used in every per-unit array; the loops below run over
     * unit indices and read per-unit data through this table.
     */
    static int[] indexA;
    static int[] baseSlots;
    /**
     * Used directly as a slot into posX, posY, targetX, targetY and actionCodes and never passed
     * through indexA, so it holds a slot rather than a unit index.
     */
    static int playerIndex;
    static int level;
    static int activePlayer;
    public static boolean demoMode;
    public static int hoverIndex;
    public static int[] scores;
    static int lapCount;
    /**
     * Zone code written by computeDirection and read by assignLanes kind 3; -1 means no zone, and
     * cues 0 and 3 reset it to -1.
     */
    public static int formation;
    public static boolean flagFired;
    public static int fireTimer;
    public static int bannerOffset;
    public static int animFrame;
    public static int delayFrames;
    public static boolean controlsInverted;
    public static boolean isFlipped;
    public static int cameraMode;
    static boolean isReplay;
    public static char[] charBuffer;
    public static int[] actionCodes;
    public static int[] animIds;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] laneIndex;
    public static int[] aiMode;
    public static int attackIndex;
    /**
     * Unit index of the current active unit; events 256, 32768 and 131072 change or clear it, and
     * 131072 sets it to -1.
     */
    public static int activeIndex;
    public static int ballSpeed;
    /**
     * Written by events 512 and 128 and read by event 32, which makes that unit active.
     */
    public static int nearestIndex;
    public static int focusPlayer;
    public static int mode;
    public static int stage;
    /**
     * The values in use are 1, 2 or 4 in the low 16 bits, or 65536, 131072 or 262144 in the high
     * 16 bits; most events skip a unit whose low half is empty, and event 2048 moves each value to
     * the other half.
     */
    public static int[] carFlags;
    public static boolean[] onLeftSide;
    /**
     * Set on the unit an event makes active; events check it before acting on a unit and clear it
     * on the units they release.
     */
    public static boolean[] flipped;
    /**
     * Holds a unit index, not a slot, so every read passes it through indexA again.
     */
    public static int[] targetSlot;
    public static int[] directions;
    public static int[] actionTimer;
    public static int[][] frames;
    public static int[] boostTimer;
    static int angle;
    public static boolean[] facingRight;
    /**
     * Written by assignLanes; -1 marks an inactive unit, meaning its carFlags low half is empty or
     * its value is exactly 1.
     */
    public static int[] cursorSlot;
    public static int[] moveKind;
    /**
     * Chooses branches in events 2 and 1048576; events 4194304 and 16777216 set it back to 0.
     */
    public static int kickType;
    /**
     * Unit index stored by event 1048576 and read by events 4194304 and 16777216, which therefore
     * only refer to the intended unit after 1048576 has run.
     */
    public static int dropIndex;
    public static boolean paused;
    /**
     * Event 33554432 sets it to 0, and event 134217728 acts only while it equals 65536.
     */
    public static int phaseBonus;
    /**
     * Unit index being tracked, or -1 for none; event 134217728 moves it to another unit on the
     * same side or clears it.
     */
    static int focusTarget;
    static int extraIndex;

    // Dispatches a match event, given as a single bit in type, for the unit in slot unitIndex.
    private static void handleEvent(final int unitIndex, final int type)
    {
        // The handled codes are 0 and single powers of two. Every case ends in break, so none
        // falls through, and any other code does nothing.
        switch (type)
        {
            case 0:
            {
                Controls.reset();
                for (int i = 0; i < 8; ++i)
                {
                    if (i != unitIndex)
                    {
                        // Every unit except the trigger goes to state 0 before cue 0 clears
                        // formation and rebuilds the cursors with kind 1.
                        setCarState(Game.indexA[i], 0);
                    }
                }
                playCue(unitIndex, 0);
                Game.isReplay = true;
                Game.flagFired = true;
                break;
            }
            case 1:
            {
                // Releases every flipped unit. Only those on the opposite side from the new active
                // unit get a moveKind chosen from their aiMode (1 gives -1, 4 gives 4, anything
                // else 0), then state 2 and a resetPlay.
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.flipped[Game.indexA[i]])
                    {
                        if (Game.onLeftSide[Game.indexA[i]] != Game.onLeftSide[Game.indexA[unitIndex]])
                        {
                            if (Game.aiMode[Game.indexA[i]] == 1)
                            {
                                Game.moveKind[Game.indexA[i]] = -1;
                            }
                            else if (Game.aiMode[Game.indexA[i]] == 4)
                            {
                                Game.moveKind[Game.indexA[i]] = 4;
                            }
                            else
                            {
                                Game.moveKind[Game.indexA[i]] = 0;
                            }
                            setCarState(Game.indexA[i], 2);
                            resetPlay();
                        }
                        // Cleared for every flipped unit on either side, so after the loop the
                        // unit set below is the only flipped one.
                        Game.flipped[Game.indexA[i]] = false;
                    }
                }
                addStateBits(0);
                addStateBits(1);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.focusPlayer = unitIndex;
                Game.flipped[Game.indexA[unitIndex]] = true;
                Game.isFlipped = Game.facingRight[Game.indexA[unitIndex]];
                // A unit whose carFlags low half is empty raises event 2048 first, which swaps
                // flag halves on all units and rebuilds cursors. The rest of this case runs after
                // that nested event returns.
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    handleEvent(unitIndex, 2048);
                }
                if (Game.onLeftSide[Game.indexA[unitIndex]])
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        // On the left side, every left unit holding 2 is passed 4 through
                        // setCarType. The new active unit is then passed 2, except while paused.
                        if (Game.onLeftSide[Game.indexA[i]] && Game.carFlags[Game.indexA[i]] == 2)
                        {
                            setCarType(Game.indexA[i], 4);
                        }
                    }
                    if (!Game.paused)
                    {
                        setCarType(Game.indexA[unitIndex], 2);
                    }
                    Game.angle = 0;
                    // Units in aiMode -1, 3, 4, 5 or 11 keep their state. Any other mode resets to
                    // state 0 on the left side and to state 7 on the right.
                    if (Game.aiMode[Game.indexA[unitIndex]] != -1 && Game.aiMode[Game.indexA[unitIndex]] != 4 && Game.aiMode[Game.indexA[unitIndex]] != 11 && Game.aiMode[Game.indexA[unitIndex]] != 5 && Game.aiMode[Game.indexA[unitIndex]] != 3)
                    {
                        setCarState(Game.indexA[unitIndex], 0);
                    }
                }
                else if (!Game.onLeftSide[Game.indexA[unitIndex]] && Game.aiMode[Game.indexA[unitIndex]] != -1 && Game.aiMode[Game.indexA[unitIndex]] != 4 && Game.aiMode[Game.indexA[unitIndex]] != 11 && Game.aiMode[Game.indexA[unitIndex]] != 5 && Game.aiMode[Game.indexA[unitIndex]] != 3)
                {
                    setCarState(Game.indexA[unitIndex], 7);
                }
                // Called with -1, -1, computeDirection always sets formation from the unit's
                // position and raises no effect. The nested event 16384 then runs cue 1, which
                // finds formation set and lays out the cursors around it.
                computeDirection(unitIndex, -1, -1);
                handleEvent(unitIndex, 16384);
                break;
            }
            case 2:
            {
                // Events 2, 8 and 4194304 share this guard: the unit must be flipped and its
                // carFlags low half must be non-empty.
                if (!Game.flipped[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.flipped[Game.indexA[unitIndex]] = false;
                // When kickType is not 2, the unit named by targetSlot goes to state 11 before the
                // state bits are added. With kickType 2, pickTarget gets -1 instead of a unit.
                if (Game.kickType != 2)
                {
                    setCarState(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], 11);
                }
                addStateBits(0);
                addStateBits(2);
                if (Game.kickType == 2)
                {
                    pickTarget(-1, 0, Game.frames[Game.indexA[unitIndex]][2]);
                    if ((Game.directions[Game.indexA[unitIndex]] == 3 && Game.facingRight[Game.indexA[unitIndex]]) || (Game.directions[Game.indexA[unitIndex]] == 1 && !Game.facingRight[Game.indexA[unitIndex]]))
                    {
                        break;
                    }
                    break;
                }
                else
                {
                    // aiMode 16 passes kind 4 and ballSpeed. Every other mode passes kind 0 and
                    // the third entry of the unit's frames row.
                    if (Game.aiMode[Game.indexA[unitIndex]] != 16)
                    {
                        pickTarget(Game.targetSlot[Game.indexA[unitIndex]], 0, Game.frames[Game.indexA[unitIndex]][2]);
                        break;
                    }
                    pickTarget(Game.targetSlot[Game.indexA[unitIndex]], 4, Game.ballSpeed);
                    break;
                }
            }
            case 8:
            {
                if (!Game.flipped[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.flipped[Game.indexA[unitIndex]] = false;
                addStateBits(0);
                addStateBits(4);
                // A random target is chosen after the unit is released and its state bits are
                // added.
                chooseRandomTarget();
                break;
            }
            case 16:
            {
                // Skipped for units with an empty low half or in aiMode 19, the state that event
                // 4096 assigns.
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                if (Game.aiMode[Game.indexA[unitIndex]] == 19)
                {
                    break;
                }
                setCarType(Game.indexA[unitIndex], 4);
                setCarState(Game.indexA[unitIndex], 7);
                // The targetSlot unit is passed 2 when this unit is on the left side, otherwise 4.
                // While paused, the second call overrides this, so it always ends with 4.
                setCarType(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], Game.onLeftSide[Game.indexA[unitIndex]] ? 2 : 4);
                if (Game.paused)
                {
                    setCarType(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], 4);
                    break;
                }
                break;
            }
            case 32:
            {
                // Clears input and demo state, then makes nearestIndex, which event 512 or 128
                // chose earlier, the flipped active unit in state 10.
                Controls.reset();
                Game.fireTimer = -1;
                Game.demoMode = false;
                Game.hoverIndex = -1;
                resetPlay();
                Game.flipped[Game.indexA[Game.nearestIndex]] = true;
                setCarState(Game.indexA[Game.nearestIndex], 10);
                setUnitAnimation(Game.indexA[Game.nearestIndex], 63, Game.actionCodes[Game.indexA[Game.nearestIndex]]);
                addStateBits(0);
                addStateBits(1);
                Game.attackIndex = Game.activeIndex = Game.nearestIndex;
                // 56320 is the x that computeDirection uses as its dividing line and that event
                // 128 compares against.
                Game.posX[Game.playerIndex] = 56320;
                // Only the exact value 65536 raises event 2048 here, and it is raised for
                // unitIndex. Event 4096 below is raised for nearestIndex.
                if (Game.carFlags[Game.indexA[Game.nearestIndex]] == 65536)
                {
                    handleEvent(unitIndex, 2048);
                }
                handleEvent(Game.nearestIndex, 4096);
                Game.flagFired = true;
                break;
            }
            case 64:
            {
                // Nothing happens while isCrashed holds.
                if (isCrashed())
                {
                    break;
                }
                if (isDisabled())
                {
                    // Under isDisabled, a request from the same side as the current active unit
                    // only clears state bit 256 and stops. From the other side, the active unit is
                    // released with moveKind 5 and state 2, and this unit takes over.
                    if (Game.onLeftSide[Game.indexA[Game.activeIndex]] == Game.onLeftSide[Game.indexA[unitIndex]])
                    {
                        clearStateBits(256);
                        break;
                    }
                    Game.flipped[Game.indexA[Game.activeIndex]] = false;
                    Game.moveKind[Game.indexA[Game.activeIndex]] = 5;
                    setCarState(Game.indexA[Game.activeIndex], 2);
                }
                Game.flipped[Game.indexA[unitIndex]] = true;
                setCarState(Game.indexA[unitIndex], 10);
                if (Game.paused)
                {
                    // While paused, the player slot's actionCodes records this unit's facing: 1
                    // for right, 0 for left.
                    Game.actionCodes[Game.playerIndex] = Game.facingRight[Game.indexA[unitIndex]] ? 1 : 0;
                }
                addStateBits(0);
                addStateBits(1);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                resetPlay();
                Game.isFlipped = Game.facingRight[Game.indexA[unitIndex]];
                // Only the exact value 65536 raises the half swap; other values with an empty low
                // half do not.
                if (Game.carFlags[Game.indexA[unitIndex]] == 65536)
                {
                    handleEvent(unitIndex, 2048);
                    break;
                }
                break;
            }
            case 128:
            {
                Game.fireTimer = 0;
                // Units holding 262144 go to state 10, and every flipped flag is cleared.
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.carFlags[Game.indexA[i]] == 262144)
                    {
                        setCarState(Game.indexA[i], 10);
                    }
                    if (Game.flipped[Game.indexA[i]])
                    {
                        Game.flipped[Game.indexA[i]] = false;
                    }
                }
                // Example: posX of 40000 is below 56320, so nearestIndex becomes 3, while 60000
                // gives 7. Units 3 and 7 also serve as reference units in assignLanes kind 4.
                Game.nearestIndex = ((Game.posX[Game.playerIndex] < 56320) ? 3 : 7);
                Game.cameraMode = 10;
                Game.demoMode = true;
                setUnitAnimation(Game.baseSlots[0], 0, 0);
                resetPlay();
                Game.flagFired = false;
                break;
            }
            case 256:
            {
                // Steers first. mode -2 and attackIndex -1 then mark a play with no attacking
                // unit, while this unit stays active.
                steerCar();
                addStateBits(0);
                addStateBits(8);
                Game.mode = -2;
                Game.attackIndex = -1;
                Game.activeIndex = unitIndex;
                resetPlay();
                break;
            }
            case 512:
            {
                // Only records the unit in nearestIndex and adds bit 64. A later event 32 acts on
                // that unit.
                setCarState(Game.indexA[unitIndex], 9);
                addStateBits(64);
                Game.nearestIndex = unitIndex;
                break;
            }
            case 2048:
            {
                // Example trace: 2 has a non-empty low half, so setCarType receives 2 << 16 =
                // 131072. 131072 has an empty low half and receives 131072 >> 16 = 2. Likewise 1
                // maps to 65536 and back, and 4 to 262144 and back.
                int i = 0;
                while (i < 8)
                {
                    if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0)
                    {
                        setCarType(Game.indexA[i], Game.carFlags[Game.indexA[i]] << 16);
                    }
                    else
                    {
                        setCarType(Game.indexA[i], Game.carFlags[Game.indexA[i]] >> 16);
                    }
                    ++i;
                }
                // After the swap, cue 3 rebuilds cursors with kind 1 and clears formation. Key
                // edges are cleared last, so input held across the swap is not read as a new
                // press.
                playCue(unitIndex, 3);
                resetPlay();
                clearKeyEdges();
                break;
            }
            case 4096:
            {
                // Units whose flag is neither 65536 nor 1, and whose aiMode is not -1, go to state
                // 19.
                for (int j = 0; j < 8; ++j)
                {
                    if (Game.carFlags[Game.indexA[j]] == 65536)
                    {
                        continue;
                    }
                    if (Game.carFlags[Game.indexA[j]] == 1)
                    {
                        continue;
                    }
                    if (Game.aiMode[Game.indexA[j]] == -1)
                    {
                        continue;
                    }
                    setCarState(Game.indexA[j], 19);
                }
                playCue(unitIndex, 2);
                // Every 2 or 131072 is passed doubled as 4 or 262144. The nearest unit, if it
                // holds 4 or 262144, is then passed the halved value, so it is the only unit given
                // the lower value. Event 131072 does the same directly on carFlags.
                for (int j = 0; j < 8; ++j)
                {
                    if (Game.carFlags[Game.indexA[j]] == 2 || Game.carFlags[Game.indexA[j]] == 131072)
                    {
                        setCarType(Game.indexA[j], Game.carFlags[Game.indexA[j]] << 1);
                    }
                }
                // The search starts from this unit's slot and returns a unit index, which is why
                // its result goes through indexA.
                final int nearest = findNearestTarget(Game.indexA[unitIndex], true, true, true);
                if (Game.carFlags[Game.indexA[nearest]] == 4 || Game.carFlags[Game.indexA[nearest]] == 262144)
                {
                    setCarType(Game.indexA[nearest], Game.carFlags[Game.indexA[nearest]] >> 1);
                }
                resetPlay();
                break;
            }
            case 8192:
            {
                Game.flipped[Game.indexA[unitIndex]] = false;
                Game.isFlipped = Game.facingRight[Game.indexA[unitIndex]];
                // Cue 3 clears formation and applies kind 1. Every unit not in aiMode 2 or -1 then
                // resets to state 0.
                playCue(unitIndex, 3);
                for (int i = 0; i < 8; ++i)
                {
                    if (Game.aiMode[Game.indexA[i]] != 2)
                    {
                        if (Game.aiMode[Game.indexA[i]] == -1)
                        {
                            continue;
                        }
                        setCarState(Game.indexA[i], 0);
                    }
                }
                // On the left side, other left units holding 2 are passed 4 and the targetSlot
                // unit is passed 2. On the right side, flags stay as they are.
                if (Game.onLeftSide[Game.indexA[unitIndex]])
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        if (Game.onLeftSide[Game.indexA[i]] && Game.carFlags[Game.indexA[i]] == 2)
                        {
                            setCarType(Game.indexA[i], 4);
                        }
                    }
                    setCarType(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], 2);
                }
                setCarState(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], 11);
                addStateBits(0);
                addStateBits(18);
                // The targetSlot unit was put in state 11 just before, and pickTarget aims at it
                // with kind 3.
                pickTarget(Game.targetSlot[Game.indexA[unitIndex]], 3, Game.frames[Game.indexA[unitIndex]][2]);
                break;
            }
            case 16384:
            {
                playCue(unitIndex, 1);
                break;
            }
            case 32768:
            {
                addStateBits(0);
                addStateBits(8);
                Game.attackIndex = -1;
                Game.activeIndex = unitIndex;
                for (int i = 0; i < 8; ++i)
                {
                    if (!Game.flipped[Game.indexA[i]])
                    {
                        continue;
                    }
                    Game.flipped[Game.indexA[i]] = false;
                    // A flipped unit whose direction is 1 while this unit's is 3, or the reverse,
                    // gets moveKind 3; any other pairing gets 1.
                    if ((Game.directions[Game.indexA[i]] == 1 && Game.directions[Game.indexA[unitIndex]] == 3) || (Game.directions[Game.indexA[i]] == 3 && Game.directions[Game.indexA[unitIndex]] == 1))
                    {
                        Game.moveKind[Game.indexA[i]] = 3;
                    }
                    else
                    {
                        Game.moveKind[Game.indexA[i]] = 1;
                    }
                    setCarState(Game.indexA[i], 2);
                    if (unitIndex >= 0 && unitIndex <= 7)
                    {
                        // Example: if this unit's actionCodes is even, the target goes 10240 to
                        // the right of the player slot, so posX 56320 gives 66560; if odd, it
                        // gives 46080. The call is repeated for each released unit with the same
                        // arguments.
                        setTargetPosition(Game.posX[Game.playerIndex] + (((Game.actionCodes[Game.indexA[unitIndex]] & 0x1) == 0x0) ? 10240 : -10240), Game.posY[Game.playerIndex]);
                    }
                }
                resetPlay();
                break;
            }
            case 131072:
            {
                // Acts only while isPitting holds, and it clears the active unit.
                if (!isPitting())
                {
                    break;
                }
                Game.activeIndex = -1;
                for (int i = 0; i < 8; ++i)
                {
                    // Units already in aiMode 12 return to state 0, and any 2 or 131072 they hold
                    // is doubled before new units are chosen.
                    if (Game.aiMode[Game.indexA[i]] == 12)
                    {
                        setCarState(Game.indexA[i], 0);
                        if (Game.carFlags[Game.indexA[i]] == 2 || Game.carFlags[Game.indexA[i]] == 131072)
                        {
                            Game.carFlags[Game.indexA[i]] <<= 1;
                        }
                    }
                }
                final int nearest = findNearestTarget(Game.playerIndex, true, true, true);
                setCarState(Game.indexA[nearest], 12);
                // If the nearest unit does not hold 2 or 131072, every holder is doubled and the
                // nearest unit's value is halved. For example, a nearest unit holding 4 becomes 2
                // and a holder of 2 becomes 4.
                if (Game.carFlags[Game.indexA[nearest]] != 2 && Game.carFlags[Game.indexA[nearest]] != 131072)
                {
                    for (int i = 0; i < 8; ++i)
                    {
                        if (Game.carFlags[Game.indexA[i]] == 2 || Game.carFlags[Game.indexA[i]] == 131072)
                        {
                            Game.carFlags[Game.indexA[i]] <<= 1;
                        }
                    }
                    Game.carFlags[Game.indexA[nearest]] >>= 1;
                }
                // A second nearest search, with the first flag false, also gets state 12.
                setCarState(Game.indexA[findNearestTarget(Game.playerIndex, false, true, true)], 12);
                break;
            }
            case 262144:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) != 0x0 && !isDisabled())
                {
                    setCarState(Game.indexA[unitIndex], 15);
                }
                // stage returns to 0 whether or not the state change above ran.
                Game.stage = 0;
                break;
            }
            case 524288:
            {
                // Unlike its neighbours 262144 and 1048576, this event has no guard and always
                // makes the unit active with stage 1.
                setCarState(Game.indexA[unitIndex], 16);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.stage = 1;
                break;
            }
            case 1048576:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) != 0x0 && !isDisabled())
                {
                    setCarState(Game.indexA[unitIndex], 17);
                    if (Game.kickType == 1)
                    {
                        // Reading actionTimer before setCarState and writing it back afterwards
                        // undoes whatever the state change did to the target's timer.
                        final int savedTimer = Game.actionTimer[Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]]];
                        setCarState(Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]], 18);
                        Game.actionTimer[Game.indexA[Game.targetSlot[Game.indexA[unitIndex]]]] = savedTimer;
                    }
                    // dropIndex is stored only when the guard passes. State bit 128 below is added
                    // either way.
                    Game.dropIndex = unitIndex;
                }
                addStateBits(128);
                break;
            }
            case 2097152:
            {
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                if (isDisabled())
                {
                    break;
                }
                addStateBits(0);
                addStateBits(1);
                addStateBits(128);
                Game.activeIndex = unitIndex;
                Game.attackIndex = unitIndex;
                Game.flipped[Game.indexA[unitIndex]] = true;
                // The action is queued for this unit's side after it becomes the flipped active
                // unit.
                queueAction(2, 0, Game.onLeftSide[Game.indexA[unitIndex]]);
                break;
            }
            case 4194304:
            {
                if (!Game.flipped[Game.indexA[unitIndex]])
                {
                    break;
                }
                if ((Game.carFlags[Game.indexA[unitIndex]] & 0xFFFF) == 0x0)
                {
                    break;
                }
                Game.flipped[Game.indexA[unitIndex]] = false;
                addStateBits(0);
                addStateBits(2);
                addStateBits(128);
                Game.kickType = 0;
                // Kind 4 with ballSpeed is used when aiMode is 16, or when it is 18 and boostTimer
                // is at least 1; otherwise kind 0 with the frames entry is used.
                if (Game.aiMode[Game.indexA[unitIndex]] == 16 || (Game.aiMode[Game.indexA[unitIndex]] == 18 && Game.boostTimer[Game.indexA[unitIndex]] >= 1))
                {
                    pickTarget(Game.dropIndex, 4, Game.ballSpeed);
                }
                else
                {
                    pickTarget(Game.dropIndex, 0, Game.frames[Game.indexA[unitIndex]][2]);
                }
                // Same save and restore as in event 1048576, so state 11 keeps dropIndex's running
                // timer.
                final int savedTimer = Game.actionTimer[Game.indexA[Game.dropIndex]];
                setCarState(Game.indexA[Game.dropIndex], 11);
                Game.actionTimer[Game.indexA[Game.dropIndex]] = savedTimer;
                break;
            }
            case 16777216:
            {
                addStateBits(0);
                addStateBits(2);
                addStateBits(128);
                Game.kickType = 0;
                // No flipped or flag guard here, unlike event 4194304; it always aims at dropIndex
                // with kind 0 and ballSpeed.
                pickTarget(Game.dropIndex, 0, Game.ballSpeed);
                final int savedTimer = Game.actionTimer[Game.indexA[Game.dropIndex]];
                setCarState(Game.indexA[Game.dropIndex], 11);
                Game.actionTimer[Game.indexA[Game.dropIndex]] = savedTimer;
                break;
            }
            case 33554432:
            {
                Game.bannerOffset = (Game.onLeftSide[Game.indexA[unitIndex]] ? 0 : 1);
                Game.delayFrames = 150;
                // The left side starts level 0 and sets animFrame only when scores[0] is at least
                // 86. The right side always starts level 2 and sets animFrame only when scores[1]
                // is at least 86. Example: scores[0] of 85 on the left leaves both level and
                // animFrame unchanged.
                if (Game.bannerOffset == 0)
                {
                    if (Game.scores[0] >= 86)
                    {
                        startLevel(0);
                        Game.animFrame = 1;
                    }
                }
                else
                {
                    startLevel(2);
                    if (Game.scores[1] >= 86)
                    {
                        Game.animFrame = 1;
                    }
                }
                Game.controlsInverted = true;
                if (Game.onLeftSide[Game.indexA[unitIndex]])
                {
                    setCarType(Game.indexA[unitIndex], 4);
                }
                setCarState(Game.indexA[unitIndex], 0);
                // With phaseBonus at 0, event 134217728 does nothing until phaseBonus is 65536
                // again.
                Game.phaseBonus = 0;
                break;
            }
            case 134217728:
            {
                if (Game.focusTarget == -1 || Game.phaseBonus != 65536)
                {
                    break;
                }
                // A right-facing target searches units 0 to 2 and a left-facing one 4 to 6,
                // because the loop stops before last; units 3 and 7 are never picked.
                final boolean rightSide = Game.facingRight[Game.indexA[Game.focusTarget]];
                final int first = rightSide ? 0 : 4;
                final int last = rightSide ? 3 : 7;
                final int previous = Game.focusTarget;
                Game.focusTarget = -1;
                for (int j = first; j < last; ++j)
                {
                    // A candidate must differ from the previous target, pass differs for the side
                    // flag and its x relation to the previous target, and have animIds 10. The
                    // first match in index order wins.
                    if (j != previous && differs(rightSide, Game.posX[Game.indexA[j]] > Game.posX[Game.indexA[previous]]) && Game.animIds[Game.indexA[j]] == 10)
                    {
                        Game.focusTarget = j;
                        break;
                    }
                }
                if (Game.focusTarget != -1)
                {
                    // The new focus unit's position becomes the player slot's target; with no
                    // match, a random target is chosen instead.
                    Game.targetX[Game.playerIndex] = Game.posX[Game.indexA[Game.focusTarget]];
                    Game.targetY[Game.playerIndex] = Game.posY[Game.indexA[Game.focusTarget]];
                }
                else
                {
                    chooseRandomTarget();
                }
                // stage becomes -1 whether or not a new focus was found.
                Game.stage = -1;
                break;
            }
            case 268435456:
            {
                if (Game.extraIndex == -1)
                {
                    break;
                }
                // Acts only when extraIndex names a unit. That unit gets moveKind 6 and state 2,
                // the same release pattern other events use.
                Game.moveKind[Game.indexA[Game.extraIndex]] = 6;
                setCarState(Game.indexA[Game.extraIndex], 2);
                break;
            }
        }
    }
    
    /**
     * Maps a cue to an arrangement. Cues 0 and 3 use kind 1 with arrangeCursors 100 and 101, then
     * clear formation; kind 1 never reads formation, so clearing it afterwards is harmless. Cue 2
     * uses kind 4 with 99 and keeps formation. Cue 1 uses kind 3 only when formation is set,
     * because kind 3 copies formation into the unit's cursor slot. Any other cue does nothing.
     */
    private static void playCue(final int unitIndex, final int cue)
    {
        switch (cue)
        {
            case 3:
            {
                assignLanes(unitIndex, 1);
                arrangeCursors(101);
                Game.formation = -1;
                break;
            }
            case 0:
            {
                assignLanes(unitIndex, 1);
                arrangeCursors(100);
                Game.formation = -1;
                break;
            }
            case 2:
            {
                assignLanes(unitIndex, 4);
                arrangeCursors(99);
                break;
            }
            case 1:
            {
                if (Game.formation != -1)
                {
                    assignLanes(unitIndex, 3);
                    break;
                }
                break;
            }
        }
    }
    
    // Sets formation from the unit's zone on the field; when a target point is given,
    // a zone boundary crossed on the way there also sets it and triggers effect 16384.
    private static void computeDirection(final int unitIndex, final int newX, final int newY)
    {
        final int slot = Game.indexA[unitIndex];
        final int x = Game.posX[slot];
        final int y = Game.posY[slot];
        final boolean noTarget = newX == -1 && newY == -1;
        Game.formation = -1;
        // For left-facing units, sign flips every x comparison, so one set of tests covers both
        // directions. farLine is 80896 when facing right and 26112 when facing left, and offset
        // shifts the zone codes by 6.
        final int sign = Game.facingRight[slot] ? 1 : -1;
        final int farLine = Game.facingRight[slot] ? 80896 : 26112;
        final int offset = Game.facingRight[slot] ? 0 : 6;
        // Zone codes for a right-facing unit at y 23040 or above are 2, 8 and 7 for before 56320,
        // between the lines, and past farLine; below 23040 they are 3, 9 and 6. A left-facing unit
        // gets 8, 2, 1 and 9, 3, 0. Without a target, one branch always matches. Example:
        // right-facing x 60000, y 30000 gives 8.
        if (y >= 23040 && (noTarget || newY < 23040))
        {
            if (sign * x < sign * 56320)
            {
                Game.formation = 2 + offset;
            }
            else if (sign * x < sign * farLine)
            {
                Game.formation = 8 - offset;
            }
            else
            {
                Game.formation = 7 - offset;
            }
        }
        else if (y < 23040 && (noTarget || newY >= 23040))
        {
            if (sign * x < sign * 56320)
            {
                Game.formation = 3 + offset;
            }
            else if (sign * x < sign * farLine)
            {
                Game.formation = 9 - offset;
            }
            else
            {
                Game.formation = 6 - offset;
            }
        }
        // Each crossing records the zone being left. Forward over 56320 gives 2 or 3, and back
        // over it 8 or 9. Forward over farLine gives 8 or 9, and back over it 7 or 6. A change of
        // y band alone records the current zone, which is also the zone being left.
        if (!noTarget)
        {
            if (sign * x < sign * 56320 && sign * newX >= sign * 56320)
            {
                if (y >= 23040)
                {
                    Game.formation = 2 + offset;
                }
                else
                {
                    Game.formation = 3 + offset;
                }
            }
            else if (sign * x >= sign * 56320 && sign * newX < sign * 56320)
            {
                if (y >= 23040)
                {
                    Game.formation = 8 - offset;
                }
                else
                {
                    Game.formation = 9 - offset;
                }
            }
            // The farLine checks run second, so a move crossing both lines keeps the farLine
            // result. Example: a right-facing unit moving from x 50000 to 90000 at y 10000 first
            // gets 3, then 9.
            if (sign * x < sign * farLine && sign * newX >= sign * farLine)
            {
                if (y >= 23040)
                {
                    Game.formation = 8 - offset;
                }
                else
                {
                    Game.formation = 9 - offset;
                }
            }
            else if (sign * x >= sign * farLine && sign * newX < sign * farLine)
            {
                if (y >= 23040)
                {
                    Game.formation = 7 - offset;
                }
                else
                {
                    Game.formation = 6 - offset;
                }
            }
        }
        // Only targeted moves that cross a boundary raise effect 16384 on the slot; the call
        // without a target never does.
        if (Game.formation != -1 && !noTarget)
        {
            applyUnitEffect(slot, 16384, 1);
        }
    }
    
    // Gives each active unit a cursor slot for the arrangement kind (1, 3 or 4); inactive units get -1.
    private static void assignLanes(final int unitIndex, final int kind)
    {
        // count is shared by all units regardless of side, so the first, second and later
        // positions are counted across both groups in index order.
        int count = 0;
        if (kind == 1)
        {
            // Active units in index order get 9 - offset, then 3 + offset, then 2 + offset for the
            // rest. For example, right-facing units get 9, 3, 2 and left-facing units get 3, 9, 8.
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1)
                {
                    final int offset = Game.facingRight[Game.indexA[i]] ? 0 : 6;
                    if (count == 0)
                    {
                        Game.cursorSlot[Game.indexA[i]] = 9 - offset;
                    }
                    else if (count == 1)
                    {
                        Game.cursorSlot[Game.indexA[i]] = 3 + offset;
                    }
                    else
                    {
                        Game.cursorSlot[Game.indexA[i]] = 2 + offset;
                    }
                    ++count;
                    // placeCursor receives the same four bounds for every unit in every kind.
                    placeCursor(i, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[i]] = -1;
                }
            }
            return;
        }
        if (kind == 4)
        {
            // The unit closest to its reference unit is found by the absolute posX gap. The
            // reference is unit 3 when laneIndex is below 3, otherwise unit 7. The strict
            // comparison keeps the lower index on ties, and closest stays -1 only when no unit is
            // active.
            int closest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int j = 0; j < 8; ++j)
            {
                if ((Game.carFlags[Game.indexA[j]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[j]] != 1)
                {
                    final int goalSlot = (Game.laneIndex[Game.indexA[j]] < 3) ? 3 : 7;
                    int gap;
                    if ((gap = Game.posX[Game.indexA[j]] - Game.posX[Game.indexA[goalSlot]]) < 0)
                    {
                        gap = -gap;
                    }
                    if (gap < bestDistance)
                    {
                        bestDistance = gap;
                        closest = j;
                    }
                }
            }
            for (int k = 0; k < 8; ++k)
            {
                if ((Game.carFlags[Game.indexA[k]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[k]] != 1)
                {
                    // Here offset is 6 when facing right. The closest unit gets 6 - offset; the
                    // others get 10 - offset, then 2 + offset, then 6 - offset. Example:
                    // right-facing gives 0 for the closest, then 4, 8 and 0.
                    final int offset = Game.facingRight[Game.indexA[k]] ? 6 : 0;
                    if (k == closest)
                    {
                        Game.cursorSlot[Game.indexA[k]] = 6 - offset;
                    }
                    else
                    {
                        if (count == 0)
                        {
                            Game.cursorSlot[Game.indexA[k]] = 10 - offset;
                        }
                        else if (count == 1)
                        {
                            Game.cursorSlot[Game.indexA[k]] = 2 + offset;
                        }
                        else
                        {
                            Game.cursorSlot[Game.indexA[k]] = 6 - offset;
                        }
                        ++count;
                    }
                    placeCursor(k, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[k]] = -1;
                }
            }
            return;
        }
        if (kind == 3)
        {
            // sideZone and extraZone are derived from formation relative to unitIndex's facing,
            // and a formation matching no branch leaves both at -1. Example: right-facing
            // formation 2 gives side 10 and extra 3; formation 7 gives extra 10 and side 6;
            // formation 9 gives extra 12 and side 8.
            int sideZone = -1;
            int extraZone = -1;
            final int offset = Game.facingRight[Game.indexA[unitIndex]] ? 0 : 6;
            if (Game.formation == 2 + offset)
            {
                sideZone = 10 - offset;
                extraZone = 3 + offset;
            }
            else if (Game.formation == 3 + offset)
            {
                sideZone = 10 - offset;
                extraZone = 2 + offset;
            }
            else if (Game.formation == 6 - offset || Game.formation == 7 - offset)
            {
                extraZone = 10 - offset;
                sideZone = ((Game.formation == 6 - offset) ? (Game.formation + 1) : (Game.formation - 1));
            }
            else if (Game.formation == 8 - offset || Game.formation == 9 - offset)
            {
                extraZone = 12;
                sideZone = ((Game.formation == 8 - offset) ? (Game.formation + 1) : (Game.formation - 1));
            }
            int farthest = -1;
            // Finds the other active unit furthest ahead of unitIndex in its own facing direction.
            // Starting just above the int minimum lets any lead qualify.
            int bestLead = -2147483647;
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1 && i != unitIndex)
                {
                    final int lead = Game.facingRight[Game.indexA[i]] ? (Game.posX[Game.indexA[i]] - Game.posX[Game.indexA[unitIndex]]) : (Game.posX[Game.indexA[unitIndex]] - Game.posX[Game.indexA[i]]);
                    if (lead > bestLead)
                    {
                        bestLead = lead;
                        farthest = i;
                    }
                }
            }
            // unitIndex gets formation, the furthest-ahead unit gets sideZone, the first other
            // active unit in index order gets extraZone, and the rest get sideZone. An inactive
            // unitIndex gets -1 like any other inactive unit.
            for (int i = 0; i < 8; ++i)
            {
                if ((Game.carFlags[Game.indexA[i]] & 0xFFFF) != 0x0 && Game.carFlags[Game.indexA[i]] != 1)
                {
                    if (i == unitIndex)
                    {
                        Game.cursorSlot[Game.indexA[i]] = Game.formation;
                    }
                    else if (i == farthest)
                    {
                        Game.cursorSlot[Game.indexA[i]] = sideZone;
                    }
                    else if (count == 0)
                    {
                        Game.cursorSlot[Game.indexA[i]] = extraZone;
                        count = 1;
                    }
                    else
                    {
                        Game.cursorSlot[Game.indexA[i]] = sideZone;
                    }
                    placeCursor(i, -20, 20, -10, 10);
                }
                else
                {
                    Game.cursorSlot[Game.indexA[i]] = -1;
                }
            }
        }
    }
}
