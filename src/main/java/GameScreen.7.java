import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean running;
    public static long frameStartTime;
    public static long frameCount;
    static Level[] units;
    static Actor[] buttons;
    static short[] curveData;
    static Player2 player;
    static int mode;
    public static int exitCode;
    static short[][] tileGrid = new short[8][4];
    public static boolean busy = false;
    public static int headIndex = 0;
    /**
     * This reads headIndex through a null-typed expression. Static access never dereferences the
     * reference, so no exception is thrown, and the value is headIndex at class initialisation,
     * which is 0.
     */
    public static int baseValue = ((GameScreen) null).headIndex;
    public static int combo = 0;
    /** Pre-catch drift overlay active. */
    public static boolean centering;
    public static int savedSlot;
    public static int selectedUnit;
    public static int[] countdowns;
    public static short[] bestScores;
    static int[] cameraBuffer;
    public static int cellDirection;
    public static boolean menuClosed;
    public static int currentPhase = 0;
    public static int lastPhase = 0;
    public static int firstPhase = 1;
    public static int modeHard = 2;
    public static int bestTime;
    static int gameStage;
    static int animStep;
    static boolean lastPressed;
    public static int controlMode = -1;
    public static int bonusLevel;
    public static int frameDelay = 80;
    public static boolean bonusActive = false;
    public static boolean airborne;
    public static int hiscoreRank;
    static boolean fireHeld;
    static boolean roundStarted = false;

    /** Dispatches a game event (one bit flag) for the given unit. */
    public static void dispatchAction(int idx, int action) {
        // Loops assume exactly 8 units, and tileGrid has 8 rows. Cases reading units[idx] need idx
        // in 0..7; some cases index by Player2.nextUnit, Level.lastUnit, Level.targetUnit or
        // Level.activeUnit instead.
        switch (action) {
            case 0x00000000:
                resetKeyState();
                for (int i = 0; i < 8; i++) {
                    if (i != idx) {
                        units[i].setState(0);
                    }
                }
                applyPhase(idx, 0);
                fireHeld = true;
                busy = true;
                baseValue = 0;
                headIndex = 0;
                menuClosed = true;
                roundStarted = true;
                return;
            case 0x00000001:
                {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].selected) {
                            if (units[i].teamA != units[idx].teamA) {
                                // Selected units of the opposite team get a pendingState by type
                                // (1 gives -1, 4 gives 4, all others 0) before setState(2).
                                // Selected units of the same team are only deselected.
                                if (units[i].unitType == 1) {
                                    units[i].pendingState = -1;
                                } else if (units[i].unitType == 4) {
                                    units[i].pendingState = 4;
                                } else {
                                    units[i].pendingState = 0;
                                }
                                units[i].setState(2);
                                updateTransition2();
                            }
                            units[i].selected = false;
                        }
                    }
                    player.setFlags(0);
                    player.setFlags(1);
                    player.targetIndex = player.lastIndex = idx;
                    Player2.selectedIndex = idx;
                    units[idx].selected = true;
                    airborne = units[idx].rightSide;
                    // If the chosen unit's lower half is zero, the halves are swapped first (case
                    // 0x800), so the tests below see it as active.
                    if ((units[idx].stateFlags & 0xFFFF) == 0) {
                        dispatchAction(idx, 0x00000800);
                    }
                    if (units[idx].teamA) {
                        for (int i = 0; i < 8; i++) {
                            // Any team-A unit holding 2 is demoted to 4 before idx is marked, so
                            // at most one team-A unit holds 2. With pendingHit set, idx stays
                            // unmarked.
                            if (units[i].teamA && units[i].stateFlags == 0x00000002) {
                                units[i].stateFlags = 4;
                            }
                        }
                        if (!Level.pendingHit) {
                            units[idx].stateFlags = 0x00000002;
                        }
                        Level.lockState = 0;
                        if (units[idx].unitType != -1 && units[idx].unitType != 4 && units[idx].unitType != 11 && units[idx].unitType != 5 && units[idx].unitType != 3) {
                            units[idx].setState(0);
                        }
                    } else if (!units[idx].teamA && units[idx].unitType != -1 && units[idx].unitType != 4 && units[idx].unitType != 11 && units[idx].unitType != 5
                            && units[idx].unitType != 3) {
                        units[idx].setState(7);
                    }
                    chooseDirection(idx, -1, -1);
                    return;
                }
            case 0x00000002:
                if (units[idx].selected && (units[idx].stateFlags & 0xFFFF) != 0) {
                    queueKey(11);
                    units[idx].selected = false;
                    if (Level.dragMode != 2) {
                        units[units[idx].partnerIndex].setState(11);
                    }
                    player.setFlags(0);
                    player.setFlags(2);
                    if (Level.dragMode == 2) {
                        player.placeUnit(-1, 0, units[idx].frames[2]);
                        if (units[idx].kind == 3 && units[idx].rightSide || units[idx].kind == 1 && !units[idx].rightSide) {
                            return;
                        }
                        break;
                    }
                    if (units[idx].animId != 36 && units[idx].animId != 100) {
                        if (units[idx].unitType != 16) {
                            player.placeUnit(units[idx].partnerIndex, 0, units[idx].frames[2]);
                            return;
                        }
                        player.placeUnit(units[idx].partnerIndex, 4, player.spriteFrame);
                        return;
                    }
                    player.placeUnit(units[idx].partnerIndex, 4, units[idx].frames[2]);
                    return;
                }
                break;
            case 0x00000008:
                if (units[idx].selected && (units[idx].stateFlags & 0xFFFF) != 0) {
                    units[idx].selected = false;
                    player.setFlags(0);
                    player.setFlags(4);
                    player.reset();
                    return;
                }
                break;
            case 0x00000010:
                if ((units[idx].stateFlags & 0xFFFF) != 0 && units[idx].unitType != 19) {
                    units[idx].stateFlags = 0x00000004;
                    units[idx].setState(0x7);
                    // The partner gets 2 on team A and 4 otherwise. pendingHit overrides this to
                    // 4.
                    units[units[idx].partnerIndex].stateFlags = units[idx].teamA ? 2 : 4;
                    if (Level.pendingHit) {
                        units[units[idx].partnerIndex].stateFlags = 4;
                        return;
                    }
                }
                break;
            case 0x00000020:
                resetKeyState();
                bestTime = -1;
                exitCode = -1;
                selectedUnit = -1;
                updateTransition2();
                units[Player2.nextUnit].selected = true;
                units[Player2.nextUnit].setState(0xa);
                units[Player2.nextUnit].setAnimation(146, units[Player2.nextUnit].facing);
                player.setFlags(0);
                player.setFlags(1);
                player.lastIndex = player.targetIndex = Player2.nextUnit;
                // 0x10000 is marker 1 in the upper half, so swapping halves makes it active. The
                // swap uses idx for its phase, while 0x1000 then runs for nextUnit.
                if (units[Player2.nextUnit].stateFlags == 0x00010000) {
                    dispatchAction(idx, 0x00000800);
                }
                dispatchAction(Player2.nextUnit, 0x00001000);
                busy = true;
                baseValue = 0;
                headIndex = 0;
                menuClosed = true;
                return;
            case 0x00000040:
                {
                    if (player.isBusy()) {
                        return;
                    }
                    // If the player is moving toward a different unit, a same-team target blocks
                    // input and aborts the selection. An opposite-team target is released with
                    // pendingState 5.
                    if (player.isMoving() && player.targetIndex != idx) {
                        if (units[player.targetIndex].teamA == units[idx].teamA) {
                            player.blockInput(256);
                            return;
                        }
                        units[player.targetIndex].selected = false;
                        units[player.targetIndex].pendingState = 5;
                        units[player.targetIndex].setState(2);
                    }
                    units[idx].selected = true;
                    units[idx].setState(10);
                    // Counts selections per unit in column 0 of tileGrid. An idx above 7 throws
                    // here.
                    tileGrid[idx][0]++;
                    if (Level.pendingHit) {
                        Level.hitStep = 0;
                        Level.hitX = units[idx].x;
                        Level.hitY = units[idx].y;
                        Level.hitUnit = idx;
                        Level.hitSide = units[idx].rightSide ? 0 : 1;
                    }
                    player.setFlags(0);
                    player.setFlags(1);
                    player.targetIndex = player.lastIndex = idx;
                    airborne = units[idx].rightSide;
                    if (units[idx].stateFlags == 0x00010000) {
                        dispatchAction(idx, 0x00000800);
                        return;
                    }
                    break;
                }
            case 0x00000080:
                {
                    bestTime = 0;
                    // 0x13200 is 78336. Only a cursor strictly above it counts as the right side.
                    boolean goRight = player.cursorX > 0x13200;
                    for (int i = 0; i < 8; i++) {
                        if (i == Player2.selectedIndex) {
                            if (units[i].rightSide == goRight && units[i].stateFlags != 1 && units[i].stateFlags != 0x00010000) {
                                units[i].setState(0x14);
                            } else if (units[i].rightSide != goRight) {
                                units[i].setState(0x15);
                            }
                        } else if (units[i].stateFlags != 0x00010000 && units[i].stateFlags != 1) {
                            units[i].setState(0xa);
                        }
                        if (units[i].selected) {
                            units[i].selected = false;
                        }
                    }
                    // A cursor below 78336 picks unit 3; at or above it picks unit 7.
                    Player2.nextUnit = player.cursorX < 0x13200 ? 3 : 7;
                    if (!player.hasFlag(0x21)) {
                        player.setFlags(0);
                        player.setFlags(0x800);
                    }
                    hiscoreRank = 10;
                    exitCode = (controlMode == 0 || controlMode == 1) ? 0x19 : 0;
                    updateTransition2();
                    menuClosed = false;
                    curveData[0] = bestScores[0];
                    curveData[9] = bestScores[1];
                    return;
                }
            case 0x00000100:
                player.clearAll();
                player.setFlags(0);
                player.setFlags(8);
                Player2.stateCode = -2;
                player.lastIndex = -1;
                player.targetIndex = idx;
                updateTransition2();
                return;
            case 0x00000200:
                units[idx].setState(0x9);
                player.setFlags(0x40);
                Player2.nextUnit = idx;
                return;
            case 0x00000800:
                for (int i = 0; i < 8; i++) {
                    if ((units[i].stateFlags & 0xFFFF) != 0) {
                        // This swaps which half is active: 0x2 becomes 0x20000 and 0x20000 becomes
                        // 0x2. When the lower half is non-zero, any bits already in the upper half
                        // are shifted out of the int, so 0x00020002 ends as 0x00020000.
                        units[i].stateFlags = units[i].stateFlags << 16;
                    } else {
                        units[i].stateFlags = units[i].stateFlags >> 16;
                    }
                }
                applyPhase(idx, 3);
                clearSoftKeyHeld();
                return;
            case 0x00001000:
                {
                    for (int index = 0; index < 8; ++index) {
                        if (units[index].stateFlags != 0x00010000 && units[index].stateFlags != 1 && units[index].unitType != -1) {
                            units[index].setState(0x13);
                        }
                    }
                    applyPhase(idx, 2);
                    for (int index = 0; index < 8; ++index) {
                        if (units[index].stateFlags == 0x00000002 || units[index].stateFlags == 0x00020000) {
                            // This moves the 2 marker to 4 in whichever half holds it (0x2 to 0x4,
                            // 0x20000 to 0x40000). The shift right on the nearest unit below
                            // reverses this, so at most that unit holds 2 afterwards.
                            units[index].stateFlags = units[index].stateFlags << 1;
                        }
                    }
                    int target = units[idx].findNearest(true, true, true);
                    if (units[target].stateFlags == 0x00000004 || units[target].stateFlags == 0x00040000) {
                        units[target].stateFlags = units[target].stateFlags >> 1;
                    }
                    updateTransition2();
                    return;
                }
            case 0x00002000:
                units[idx].selected = false;
                airborne = units[idx].rightSide;
                applyPhase(idx, 3);
                for (int i = 0; i < 8; i++) {
                    if (units[i].unitType != 2 && units[i].unitType != -1) {
                        units[i].setState(0);
                    }
                }
                if (units[idx].teamA) {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].teamA && units[i].stateFlags == 0x00000002) {
                            units[i].stateFlags = 0x00000004;
                        }
                    }
                    if (!Level.pendingHit) {
                        units[units[idx].partnerIndex].stateFlags = 0x00000002;
                    } else {
                        updateTransition2();
                        // countdowns[0] is set to 100 before the 0x02000000 dispatch. If the
                        // partner is team A, that path always starts race 0 with bonusLevel 1.
                        countdowns[0] = 100;
                        dispatchAction(units[idx].partnerIndex, 0x02000000);
                    }
                }
                units[units[idx].partnerIndex].setState(11);
                player.setFlags(0);
                if (Level.hasFlag(0x00800000)) {
                    player.setFlags(2 + 16);
                    player.placeUnit(units[idx].partnerIndex, 3, units[idx].frames[2]);
                    return;
                }
                player.setFlags(8 + 1024);
                player.lastIndex = -1;
                player.targetIndex = idx;
                // Slide ahead of the unit in the direction it faces.
                player.moveTo(player.cursorX + (((units[idx].facing & 1) == 0) ? 2 * 640 * 40 : -(2 * 640 * 40)), player.cursorY);
                player.spriteFrame = units[player.targetIndex].frames[2];
                player.delayFrames = 200;
                player.stepSize = 100;
                return;
            case 0x00008000:
                player.setFlags(0);
                player.setFlags(8);
                player.lastIndex = -1;
                player.targetIndex = idx;
                for (int i = 0; i < 8; i++) {
                    if (units[i].selected) {
                        units[i].selected = false;
                        if (units[i].kind == 1 && units[idx].kind == 3
                                || units[i].kind == 3 && units[idx].kind == 1)
                            units[i].pendingState = 3;
                        else units[i].pendingState = 1;
                        units[i].setState(2);
                        if (idx >= 0 && idx <= 7) {
                            // 640 * 40 = 25600, half the 51200 slide used in case 0x2000. An even
                            // facing moves toward larger x.
                            int destX = player.cursorX + (((units[idx].facing & 1) == 0) ? 640 * 40 : -(640 * 40));
                            player.moveTo(destX, player.cursorY);
                        }
                    }
                }
                if (gameStage == 10) {
                    lastPressed = true;
                    animStep = 0;
                    Player2.stateCode = -3;
                }
                updateTransition2();
                return;
            case 0x00010000:
                {
                    if (player.cursorX < 0x13200) {
                        queueKey(0xE);
                    } else {
                        queueKey(0xF);
                    }
                    Actor btn = buttons[0];
                    exitCode = -1;
                    btn.animId = -1;
                    hiscoreRank = 0;
                    centering = true;
                    // Ring example for the savedSlot choice below. With combo low half 50 and
                    // headIndex 10, 10 + 30 < 50, so the slot is (130 + 50 - 30) % 130 = 20. With
                    // combo low half 10, the same formula wraps to 110.
                    frameDelay = 140;
                    // Scroll start position, 30 steps behind the combo position on a ring of 130.
                    if (headIndex > (combo & 0xffff))
                        if (headIndex + 30 < 0x82 + (combo & 0xffff))
                            savedSlot = (0x82 + (combo & 0xffff) - 30) % 0x82;
                        else savedSlot = headIndex;
                    else if (headIndex + 30 < (combo & 0xffff))
                        savedSlot = (0x82 + (combo & 0xffff) - 30) % 0x82;
                    else savedSlot = headIndex;
                    buttons[1].setAnimation(0, buttons[1].facing);
                    busy = false;
                    return;
                }
            case 0x00020000:
                if (player.isTracking()) {
                    player.targetIndex = -1;
                    for (int i = 0; i < 8; ++i) {
                        Level unit = units[i];
                        if (unit.unitType == 12) {
                            unit.setState(0);
                            if (unit.stateFlags == 0x00000002 || unit.stateFlags == 0x00020000)
                                unit.stateFlags <<= 1;
                        }
                    }
                    if (Level.hasFlag(0x0400)) {
                        int act = player.findNearest(true, true, true);
                        units[act].setState(0xC);
                        // If the nearest unit already holds 2, the demote loop is skipped so that
                        // unit is not shifted to 4. Otherwise the current holder is demoted and
                        // act is shifted right once.
                        if (units[act].stateFlags != 0x00000002 && units[act].stateFlags != 0x00020000) {
                            for (int i = 0; i < 8; i++)
                                if (units[i].stateFlags == 0x00000002 || units[i].stateFlags == 0x00020000)
                                    units[i].stateFlags <<= 1;
                            units[act].stateFlags >>= 1;
                        }
                    }
                    if (Level.hasFlag(0x01000000)) {
                        units[player.findNearest(false, true, true)].setState(0xC);
                        return;
                    }
                }
                break;
            case 0x00040000:
                if ((units[idx].stateFlags & 0xFFFF) != 0 && !player.isMoving()) {
                    // Cases 0x40000, 0x100000 and 0x200000 act on the unit only when it is active
                    // and the player is not moving. The targetMode or flag updates that follow
                    // still run.
                    units[idx].setState(15);
                }
                player.targetMode = 0;
                return;
            case 0x00080000:
                units[idx].setState(16);
                player.lastIndex = player.targetIndex = idx;
                player.targetMode = 1;
                return;
            case 0x00100000:
                if ((units[idx].stateFlags & 0xFFFF) != 0 && !player.isMoving()) {
                    units[idx].setState(17);
                    if (Level.dragMode == 1) {
                        // saved is read before setState(18) and written back after, so the partner
                        // keeps it through the state change. Cases 0x00400000 and 0x01000000 do
                        // the same with setState(11).
                        int saved = units[units[idx].partnerIndex].saved;
                        units[units[idx].partnerIndex].setState(18);
                        units[units[idx].partnerIndex].saved = saved;
                    }
                    Level.lastUnit = idx;
                }
                player.setFlags(0x80);
                return;
            case 0x00200000:
                if ((units[idx].stateFlags & 0xFFFF) != 0 && !player.isMoving()) {
                    player.setFlags(0);
                    player.setFlags(1);
                    player.setFlags(0x80);
                    player.targetIndex = player.lastIndex = idx;
                    units[idx].selected = true;
                    return;
                }
                break;
            case 0x00400000:
                if (units[idx].selected && (units[idx].stateFlags & 0xFFFF) != 0) {
                    units[idx].selected = false;
                    player.setFlags(0);
                    player.setFlags(2);
                    player.setFlags(0x80);
                    Level.dragMode = 0;
                    if (units[idx].unitType == 16 || (units[idx].unitType == 18 && units[idx].energy >= 1))
                        player.placeUnit(Level.lastUnit, 0x00000004, player.spriteFrame);
                    else player.placeUnit(Level.lastUnit, 0, units[idx].frames[2]);
                    int savedState3 = units[Level.lastUnit].saved;
                    units[Level.lastUnit].setState(11);
                    units[Level.lastUnit].saved = savedState3;
                    return;
                }
                break;
            case 0x00800000:
                busy = false;
                return;
            case 0x01000000:
                {
                    player.setFlags(0);
                    player.setFlags(2);
                    player.setFlags(0x80);
                    Level.dragMode = 0;
                    player.placeUnit(Level.lastUnit, 0, player.spriteFrame);
                    int savedState2 = units[Level.lastUnit].saved;
                    units[Level.lastUnit].setState(11);
                    units[Level.lastUnit].saved = savedState2;
                    return;
                }
            case 0x02000000:
                queueKey(0x7);
                controlMode = units[idx].teamA ? 0 : 1;
                frameDelay = 140;
                // Team A: 100 or more starts race 0 with bonus 1, and 50 to 99 starts race 1 with
                // bonus 2. Below 50 no race starts, bonusLevel keeps its previous value, and
                // bonusActive is still set. Team B always starts race 2.
                if (controlMode == 0) {
                    if (countdowns[0] >= 100) {
                        startRace(0);
                        bonusLevel = 1;
                    } else if (countdowns[0] >= 50) {
                        startRace(1);
                        bonusLevel = 2;
                    }
                } else {
                    startRace(2);
                    if (countdowns[1] >= 100) bonusLevel = 1;
                    else if (countdowns[1] >= 50) bonusLevel = 2;
                }
                bonusActive = true;
                if (units[idx].teamA) units[idx].stateFlags = 0x00000004;
                units[idx].setState(0x00000000);
                Level.pickState = 0;
                return;
            case 0x04000000:
                if (currentPhase == lastPhase) queueKey(0xC);
                else queueKey(0xD);
                bestTime = 0;
                Player2.selectedIndex = -1;
                if (!player.hasFlag(0x21)) {
                    player.setFlags(0);
                    player.setFlags(0x800);
                }
                for (int i = 0; i < 8; i++) {
                    boolean oppOnEnd;
                    if (units[i].teamA) oppOnEnd = currentPhase == lastPhase;
                    else
                        oppOnEnd = currentPhase == firstPhase || (mode == 4 && currentPhase == modeHard);
                    // Team-A units get 0x14 only when currentPhase equals lastPhase. Other units
                    // get 0x14 when currentPhase is firstPhase, or modeHard in mode 4. All
                    // remaining cases get 0x15.
                    units[i].setState(oppOnEnd ? 0x14 : 0x15);
                }
                buttons[1].setAnimation(0, buttons[1].facing);
                updateTransition2();
                // 3 * 15 = 45 entries, allocated fresh each time, so earlier contents are dropped.
                cameraBuffer = new int[3 * 15];
                break;
            case 0x08000000:
                if (Level.targetUnit != -1 && Level.pickState == 0x10000) {
                    boolean rightSide;
                    // The right-side scan covers units 0 to 2 and the left-side scan 4 to 6. The
                    // end is exclusive, so units 3 and 7 are never picked. targetUnit is cleared
                    // first, so it stays -1 when nothing matches, which resets the player.
                    int start = (rightSide = units[Level.targetUnit].rightSide) ? 0 : 4;
                    int end = rightSide ? 3 : 7;
                    int uTmp = Level.targetUnit;
                    Level.targetUnit = -1;
                    for (int i = start; i < end; i++) {
                        if (i != uTmp && differs2(rightSide, units[i].x > units[uTmp].x) && units[i].animId == 23) {
                            Level.targetUnit = i;
                            break;
                        }
                    }
                    if (Level.targetUnit != -1) {
                        player.targetX = units[Level.targetUnit].x;
                        player.targetY = units[Level.targetUnit].y;
                    } else {
                        player.reset();
                    }
                    player.targetMode = -1;
                    return;
                }
                break;
            case 0x10000000:
                if (Level.activeUnit != -1) {
                    units[Level.activeUnit].pendingState = 6;
                    units[Level.activeUnit].setState(0x02);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phases 0 and 3 clear cellDirection after arranging, so a following phase 1 does nothing
     * until chooseDirection sets a new direction. Those two phases differ only in formation id,
     * 100 versus 101.
     */
    private static void applyPhase(int unit, int phase) {
        switch (phase) {
            case 0:
                arrangeUnits(unit, 1);
                arrangeFormation(100);
                cellDirection = -1;
                break;

            case 1:
                if (cellDirection != -1) arrangeUnits(unit, 3);
                break;

            case 2:
                arrangeUnits(unit, 4);
                arrangeFormation(99);
                break;

            case 3:
                arrangeUnits(unit, 1);
                arrangeFormation(101);
                cellDirection = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Picks cellDirection from the unit's lane and row. Passing oldX and oldY both as -1 marks the
     * first call, which always assigns a direction. Later calls set one only when the unit changed
     * row or crossed a lane threshold; otherwise it stays -1 and the phase 1 arrangement is
     * skipped.
     */
    public static void chooseDirection(int unit, int oldX, int oldY) {
        Level u = units[unit];
        int px = u.x;
        int py = u.y;

        boolean first = (oldX == -1 && oldY == -1);
        cellDirection = -1;

        // Right-side units mirror the X comparisons.
        boolean rs = u.rightSide;
        int sign = rs ? 1 : -1;
        // Right side: px below 64000 is the inner lane, below 113408 the middle lane, and anything
        // else the outer lane. With sign -1, the left side turns these tests into px above 91136
        // and px above 36864.
        int XB = rs ? 113408 : 36864;  // outer lane X threshold
        int XC = rs ?  64000 : 91136;  // center lane X threshold
        final int base = rs ? 0 : 6;

        // 46336 splits the two rows. For the right side the lower row yields 2, 8, 7 from inner to
        // outer lane and the upper row yields 3, 9, 6. The left side shifts these by 6, giving 8,
        // 2, 1 and 9, 3, 0.
        if (py >= 46336 && (first || oldY < 46336)) {
            if (sign * px < sign * XC) {
                cellDirection = 2 + base;
            } else if (sign * px < sign * XB) {
                cellDirection = 8 - base;
            } else {
                cellDirection = 7 - base;
            }
        } else if (py < 46336 && (first || oldY >= 46336)) {
            if (sign * px < sign * XC) {
                cellDirection = 3 + base;
            } else if (sign * px < sign * XB) {
                cellDirection = 9 - base;
            } else {
                cellDirection = 6 - base;
            }
        }

        if (!first) {
            // Lane-boundary crossings override the row-based choice.
            if (sign * px < sign * XC && sign * oldX >= sign * XC) {
                if (py >= 46336) cellDirection = 2 + base;
                else cellDirection = 3 + base;
            } else if (sign * px >= sign * XC
                    && sign * oldX < sign * XC) {
                if (py >= 46336) {
                    cellDirection = 8 - base;
                } else {
                    cellDirection = 9 - base;
                }
            }

            // This is checked after the centre-lane crossing, so it wins when one step crosses
            // both thresholds. A right-side unit moving from x 120000 to 60000 ends on 8 or 9, not
            // 2 or 3.
            if (sign * px < sign * XB && sign * oldX >= sign * XB) {
                if (py >= 46336) {
                    cellDirection = 8 - base;
                } else {
                    cellDirection = 9 - base;
                }
            } else if (sign * px >= sign * XB
                    && sign * oldX < sign * XB) {
                if (py >= 46336) {
                    cellDirection = 7 - base;
                } else {
                    cellDirection = 6 - base;
                }
            }
        }

        applyPhase(unit, 1);

        if (first) {
            // moved is set only on the first call, never on later crossings.
            u.moved = true;
        }
    }

    /** Assigns each active unit a formation direction for the given phase. */
    private static void arrangeUnits(int triggerIndex, int phase) {
        int slotCount = 0;

        if (phase == 1) {
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                // Active means a non-zero lower half and not exactly 1. The value 1 has a non-zero
                // lower half, so it needs its own test.
                if ((unit.stateFlags & 0xffff) != 0
                    && unit.stateFlags != 1) {
                    int offset = unit.rightSide ? 0 : 6;
                    // Loop order decides the slots. The first active unit gets 9 (right side) or 3
                    // (left side), the second gets 3 or 9, and all later ones get 2 or 8.
                    if (slotCount == 0) unit.direction = 9 - offset;
                    else if (slotCount == 1)
                        unit.direction = 3 + offset;
                    else
                        unit.direction = 2 + offset;
                    slotCount++;
                    positionUnit(i, -20, 20, -10, 10);
                } else {
                    unit.direction = -1;
                }
            }
        } else if (phase == 4) {
            int anchor = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.stateFlags & 0xffff) == 0 || unit.stateFlags == 1)
                    continue;
                // The anchor is the active unit whose x is closest to unit 3 (groupIndex below 3)
                // or to unit 7. With no active unit the anchor stays -1 and matches no index.
                int pair = unit.groupIndex < 3 ? 3 : 7;
                int dist = unit.x - units[pair].x;
                if (dist < 0) dist = -dist;
                if (dist < bestDist) {
                    bestDist = dist;
                    anchor = i;
                }
            }
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.stateFlags & 0xffff) == 0 || unit.stateFlags == 1) {
                    unit.direction = -1;
                    continue;
                }
                // The offset is reversed relative to phase 1, so the right side adds 6 here. Right
                // side gives anchor 0, then 4, 8, 0; left side gives anchor 6, then 10, 2, 6.
                int offset = unit.rightSide ? 6 : 0;
                if (i == anchor) unit.direction = 6 - offset;
                else {
                    if (slotCount == 0)
                        unit.direction = 10 - offset;
                    else if (slotCount == 1)
                        unit.direction = 2 + offset;
                    else
                        unit.direction = 6 - offset;
                    slotCount++;
                }
                positionUnit(i, -20, 20, -10, 10);
            }
        } else if (phase == 3) {
            int nextA = -1;
            int nextB = -1;
            int offset = units[triggerIndex].rightSide ? 0 : 6;
            // Right side (offset 0) mapping: 2 gives nextA 10 and nextB 3; 3 gives 10 and 2; 8
            // gives 9 and 12; 9 gives 8 and 12; 6 gives 7 and 10; 7 gives 6 and 10. Any other
            // value, including -1, leaves both at -1.
            if (cellDirection == 2 + offset) {
                nextA = 10 - offset;
                nextB = 3 + offset;
            } else if (cellDirection == 3 + offset) {
                nextA = 10 - offset;
                nextB = 2 + offset;
            } else if (cellDirection != 6 - offset && cellDirection != 7 - offset) {
                if (cellDirection == 8 - offset || cellDirection == 9 - offset) {
                    nextA = (cellDirection == 8 - offset)
                            ? cellDirection + 1 : cellDirection - 1;
                    nextB = 12;
                }
            } else {
                nextA = (cellDirection == 6 - offset)
                        ? cellDirection + 1 : cellDirection - 1;
                nextB = 10 - offset;
            }
            int idleNext = -1;
            // idleNext is the active non-trigger unit furthest ahead of the trigger: larger x on
            // the right side, smaller x on the left. The very low start value lets even a unit
            // behind the trigger be chosen.
            int idleDist = -2147483647;
            for (int i = 0; i < 8; i++) {
                Level u = units[i];
                if ((u.stateFlags & 0xffff) == 0
                    || u.stateFlags == 1
                    || i == triggerIndex)
                    continue;
                int d = (u.rightSide
                        ? u.x - units[triggerIndex].x
                        : units[triggerIndex].x - u.x);
                if (d > idleDist) {
                    idleDist = d;
                    idleNext = i;
                }
            }
            for (int i = 0; i < 8; i++) {
                Level unit = units[i];
                if ((unit.stateFlags & 0xffff) == 0
                    || unit.stateFlags == 1) {
                    unit.direction = -1;
                    continue;
                }
                // The trigger keeps cellDirection and idleNext gets nextA. The first other unit
                // gets nextB and the rest get nextA. Ranges are zero here, unlike the ±20/±10 used
                // by phases 1 and 4.
                if (i == triggerIndex) unit.direction = cellDirection;
                else if (i == idleNext) unit.direction = nextA;
                else if (slotCount == 0) {
                    unit.direction = nextB;
                    slotCount = 1;
                } else {
                    unit.direction = nextA;
                }
                positionUnit(i, 0, 0, 0, 0);
            }
        }
    }
}
