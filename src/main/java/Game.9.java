/*
 * Runs the per-frame behaviour of a set of game units whose state lives in parallel static arrays
 * indexed by unit number, such as posX, posY, targetX, targetY, aiMode and directions, plus shared
 * globals like playerIndex, activeIndex and ballFree. updatePlayer picks updateAttacker or
 * updateDefender from flipped[i], and updateKeeper runs a separate marking routine; each switches
 * on aiMode[i] and, in mode 0, rolls random numbers against thresholds to choose an action. The
 * movement helpers moveTowardTarget and walkToward step a unit toward a destination by at most its
 * speed, then set facing and animation, while isInRange and findNearbyMate test rectangular reach
 * boxes ahead of a unit. Every method reads and writes the same static arrays, so one unit's
 * update can change what the next unit sees in the same frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Every member below is static, so all units share one set of arrays; slot numbers are turned into
 * unit indices through entityIndex.
 */
public final class Game extends FullCanvas implements Runnable {

    public static final int[] levelCost = {20, 30, 40};
    /**
     * Percent chances indexed by difficulty: updateKeeper calls updateUnitAi with 47 only when
     * randomRange(0, 100) is below this value, and otherwise sets passCooldown to 60.
     */
    public static final int[] levelThreshold = {30, 60, 100};
    /**
     * Only element 0 is read, as the frame limit for mode 7; with the post-increment test, a timer
     * starting at 0 passes on the fifth call, when it reads 4.
     */
    public static final int[] levelBonus = {3, 2, 1};
    public static final int[] lanes;
    /**
     * Indexed by difficulty and added to accuracy[i] in the last chance test of updateKeeper's
     * mode 0.
     */
    public static final int[] bonusByLevel;
    public static final int[] levelValues;
    /**
     * Offset added to animation 77 or 81 in the one-frame case of walkToward.
     */
    static int fontSize;
    public static int keyPressBuffer;
    public static int frameCounter2;
    public static int selectedIndex;

    public static Random random;
    public static int cursorX;
    public static int bgFrame;
    static long elapsedMillis;
    static int difficulty;
    static boolean finished;
    static int bestLap;
    public static int matchMinute;
    static final int[] goalRadii;
    static boolean crashed;
    static int hits;
    static Image background;
    static int cameraX2;
    static int cameraY3;
    static int shakeX;
    static int shakeY;

    /**
     * Maps a slot number, as stored in cursorTarget and blockTarget, to the unit index used by
     * posX, posY and the other per-unit arrays.
     */
    static int[] entityIndex;

    /**
     * Unit whose position and target define the line that aimAtTarget projects onto; other units
     * must overlap its bounds before they can set flipped in modes -1 and 0.
     */
    static int playerIndex;
    static Image backImage;
    static int activeUnit;
    static int boostLevel;
    static int activePlayer;
    static int cursorOffset;
    static int cursorPhase;
    public static int hoverIndex;
    public static int[] scores;
    public static short[] bonusValues;
    public static int[][] chanceTable;
    public static int ballCooldown;
    public static boolean autoPlay;

    static final int[][] formationTable;
    public static int[] actionCodes;

    /**
     * When set, a unit in mode 5, 23 or 14 goes back to mode 0 through setCarState.
     */
    public static boolean[] activeFlags;

    public static int[] posX;

    public static int[] posY;

    public static int[] targetX;

    public static int[] targetY;

    public static int[] laneIndex;

    public static int[] carSpeed;

    /**
     * Mode selector: -1, 0, 1, 7, 14 and 17 have their own branches, and any other value goes to
     * updateCarState.
     */
    public static int[] aiMode;

    public static int[] deltaX;

    public static int[] deltaY;

    public static int activeIndex;

    public static int ballSpeed;

    public static int[] carFlags;

    /**
     * Chooses which block of slots a unit scans: the block from 4 when true, the block from 0 when
     * false.
     */
    public static boolean[] onLeftSide;

    public static boolean[] flipped;

    /**
     * Slot of the unit being marked in updateKeeper; entityIndex[cursorTarget[i]] gives that
     * unit's index.
     */
    public static int[] cursorTarget;

    public static int[] carSpeed2;
    public static int[] carLane;
    public static int[] accuracy;

    /**
     * Facing values: 1 means toward larger x, 3 toward smaller x, 2 toward larger y and 0 toward
     * smaller y, as isInRange and setAnimation use them.
     */
    public static int[] directions;

    public static int[] actionTimer;

    public static int[] boostTimer;

    public static boolean ballFree;

    /**
     * True pairs with direction 1 and actionCodes 0, false with direction 3 and actionCodes 1;
     * every reset to the default facing uses these pairs.
     */
    public static boolean[] attacksRight;

    public static int[] cursorSlot;

    static boolean passPending;

    /**
     * Slot found by findNearbyMate or tryTackleOpponent, or -1 when none was found.
     */
    static int[] blockTarget;

    /**
     * While set, moveTowardTarget returns without moving and setAnimation skips setUnitAnimation;
     * the update methods and walkToward clear it.
     */
    static boolean[] fastFlags;
    public static int[] actionType;
    public static boolean shouldShoot;

    public static boolean[] blockedFlags;

    /**
     * Last x and y seen for the marked unit in updateKeeper; guardTimer counts the frames in which
     * either coordinate stayed the same.
     */
    public static int[] lastBallX;
    public static int[] lastBallY;
    public static int[] guardTimer;

    public static boolean[] carActive;

    /**
     * Countdown in updateKeeper's mode 0. It drops by one per frame, and a failed roll sets it to
     * 60 or 20. The reactive checks need it below 40, and the distance-based check needs it at 0.
     */
    public static int[] passCooldown;

    public static int[] moveKind;

    public static boolean paused;

    /**
     * When exactly 32768, walkToward uses animation 3 and a fixed speed of 2560, whatever frame
     * count it is given.
     */
    public static int buttonMask;

    /**
     * Puts unit i's target on the line from playerIndex's position to its target. If differs() is
     * true and that line is not vertical, targetX is the unit's own x and targetY is the line's y
     * at that x, clamped to 17664..25344. Otherwise targetY is forced to 25344. After any clamp or
     * force, targetX is recomputed as the line's x at the new y.
     */
    private static void aimAtTarget(int i) {
        boolean outOfBounds = false;
        if (differs(attacksRight[i], posX[playerIndex] < targetX[playerIndex]) && posX[playerIndex] != targetX[playerIndex]) {
            targetX[i] = posX[i];
            // Linear interpolation at x = posX[i]; the posX != targetX test above keeps the
            // divisor nonzero. Example: position (0, 20000) and target (10000, 22000), with the
            // unit at x 5000, gives (-5000 * 2000) / -10000 + 20000 = 21000, which is inside the
            // band.
            targetY[i] = ((posX[playerIndex] - posX[i]) * (targetY[playerIndex] - posY[playerIndex])) / (posX[playerIndex] - targetX[playerIndex]) + posY[playerIndex];

            if (targetY[i] < 17664) {
                targetY[i] = 17664;
                outOfBounds = true;
            } else if (targetY[i] > 25344) {
                targetY[i] = 25344;
                outOfBounds = true;
            }
        } else {
            targetY[i] = 25344;
            outOfBounds = true;
        }

        // The posY test keeps the divisor nonzero. When that test fails, targetX keeps the value
        // set above, or its old value after the else branch.
        if (outOfBounds && posY[playerIndex] != targetY[playerIndex]) {
            targetX[i] = ((targetY[playerIndex] - targetY[i]) * (targetX[playerIndex] - posX[playerIndex])) / (posY[playerIndex] - targetY[playerIndex]) + targetX[playerIndex];
        }
        clampTargetPosition(i);
    }


    /**
     * Runs one frame of unit i, then clears fastFlags so the skip lasts only for the frame in
     * which it was set.
     */
    private static void updatePlayer(int i) {
        if (flipped[i]) {
            updateAttacker(i);
        } else {
            updateDefender(i);
        }
        clearMoveFlag(i);
    }

    /**
     * Mode -1 and mode 7 count actionTimer up to a limit. Mode 0 picks a new action with a
     * weighted roll, and mode 1 keeps advancing the unit.
     */
    private static void updateAttacker(int j) {
        switch (aiMode[j]) {
            case -1:
                setUnitAnimation(j, 1, actionCodes[j]);
                // The timer is compared before it is incremented, so from 0 the shot fires on the
                // 22nd call, when the timer reads 21.
                if (actionTimer[j]++ > 20) {
                    performShoot(j);
                    applyUnitEffect(j, 0, 1);
                    return;
                }
                break;

            case 0:
                // While paused, only updateUnitSkill runs and no action is rolled.
                if (paused) {
                    updateUnitSkill(j);
                    return;
                }

                actionType[j] = 0;

                // The position is saved before tryBlock and compared afterward, so
                // computeDirection runs only when tryBlock moved the unit.
                int initialX = posX[j];
                int initialY = posY[j];

                // Checks the scanned slot block with the rangeType 0 box ahead of the unit; any
                // slot found is kept in blockTarget.
                boolean inFormation = findNearbyMate(j, 0, posX[j], posY[j]);

                tryBlock(j);

                if (posX[j] != initialX || posY[j] != initialY) {
                    computeDirection(laneIndex[j], initialX, initialY);
                }

                // Thresholds (percent) for the action roll below
                int passWeight = 0;
                // Each weight is an upper bound on the roll, checked in the order pass, tackle,
                // pace, kick, shoot, and every table rises in that order. Using the raw values in
                // formation at x 26112 or less: rolls 0-9 call performKick, 10-59 performShoot,
                // 60-94 advance, and 95-99 enter mode 7, which leaves no cursor band.
                int shootWeight = 0;
                int paceWeight = 0;
                int kickWeight = 0;
                int tackleWeight = 0;

                if (inFormation) {
                    passWeight = 10;
                    shootWeight = 100;
                    paceWeight = (posX[j] > 26112) ? 90 : 95;
                    kickWeight = (posX[j] > 26112) ? 95 : 100;
                    tackleWeight = (posX[j] > 26112) ? 40 : 60;
                } else {
                    // No unit was found in range. The tables below apply only when blockedFlags is
                    // set; otherwise all raw weights stay 0.
                    blockTarget[j] = -1;

                    if (blockedFlags[j]) {
                        if (posX[j] > 56320) {
                            passWeight = 10;
                            shootWeight = 100;
                            paceWeight = 40;
                            kickWeight = 50;
                            tackleWeight = 30;
                        } else if (posX[j] > 26112) {
                            passWeight = 30;
                            shootWeight = 100;
                            paceWeight = 55;
                            kickWeight = 60;
                            tackleWeight = 50;
                        } else {
                            passWeight = 70;
                            shootWeight = 100;
                            paceWeight = 90;
                            kickWeight = 95;
                            tackleWeight = 85;
                        }

                        // Before the roll, once scores[1] reaches 86, a chance of accuracy[j]
                        // percent caps it at exactly 86, clears autoPlay and ends the frame with
                        // effect 0x2000000.
                        if (scores[1] >= 86 && randomRange(0, 100) < accuracy[j]) {
                            autoPlay = false;
                            scores[1] = 86;
                            applyUnitEffect(j, 0x2000000, 1);
                            return;
                        }
                    }
                }

                // One roll is shared by all bands. The first three bounds pass through rollChance
                // with a band number and accuracy[j]; kickWeight and shootWeight are compared as
                // they are.
                int actionThreshold = randomRange(0, 100);

                if (actionThreshold < rollChance(passWeight, 0, accuracy[j])) {
                    performKick(j);
                } else if (actionThreshold < rollChance(tackleWeight, 1, accuracy[j])) {
                    performShoot(j);
                    // shouldShoot is re-rolled only after a shot from inside formation: 30 percent
                    // beyond x 56320, 50 percent beyond 26112, and unchanged at 26112 or less.
                    if (inFormation) {
                        actionThreshold = randomRange(0, 100);

                        if (posX[j] > 56320) {
                            shouldShoot = (actionThreshold < 30);
                        } else if (posX[j] > 26112) {
                            shouldShoot = (actionThreshold < 50);
                        }
                    }
                } else if (actionThreshold < rollChance(paceWeight, 2, accuracy[j])) {
                    actionCodes[j] |= 1;
                    advanceUnit(j, 1);
                } else if (actionThreshold < kickWeight) {
                    setCarState(j, 7);
                    // passPending is set only when a previous mode 7 finished, so a kick-band roll
                    // right after that calls startGoalKick.
                    if (passPending) {
                        startGoalKick(j);
                    }
                } else if (actionThreshold < shootWeight) {
                    // Slots above 5 become 2 to 4. Otherwise, offsets 0 and 1 map slot 2 to 1,
                    // slot 3 to 0 and anything else to 5. Offset 2 adds 2 and lowers values above
                    // 4 by 3. Example: slot 3 with roll 98 gives offset 2, then 3 + 2 = 5, then 5
                    // - 3 = 2.
                    int randBase = actionThreshold % 3; // Offset 0, 1, or 2

                    if (cursorSlot[j] > 5) {
                        cursorSlot[j] = randBase + 2;
                    } else if (randBase <= 1) {
                        if (cursorSlot[j] == 2) {
                            cursorSlot[j] = 1;
                        } else if (cursorSlot[j] == 3) {
                            cursorSlot[j] = 0;
                        } else {
                            cursorSlot[j] = 5;
                        }
                    } else {
                        cursorSlot[j] += randBase;

                        if (cursorSlot[j] > 4) {
                            cursorSlot[j] -= 3;
                        }
                    }

                    placeCursor(laneIndex[j], -15, 15, -15, 15);
                }

                // passPending survives only a frame that leaves the unit in mode 7; any other
                // outcome of mode 0 clears it.
                if (aiMode[j] != 7) {
                    passPending = false;
                    return;
                }
                break;

            case 1:
                advanceUnit(j, 1);
                // If the unit is back in mode 0 after advanceUnit, its target is pinned to where
                // it stands.
                if (aiMode[j] == 0) {
                    targetX[j] = posX[j];
                    targetY[j] = posY[j];
                    return;
                }
                break;

            case 7:
                setUnitAnimation(j, 1, actionCodes[j]);
                // On expiry it sets passPending, so the next kick-band roll in mode 0 can start a
                // goal kick.
                if (actionTimer[j]++ > levelBonus[0]) {
                    passPending = true;
                    setCarState(j, 0);
                    return;
                }
                break;

            case 17:
                setCarState(j, 0);
                return;
            default:
                updateCarState(j);
                break;
        }
    }

    /**
     * A unit without flipped can set flipped by overlapping playerIndex, and while blocked it
     * holds still facing that unit.
     */
    private static void updateDefender(int j) {

        switch (aiMode[j]) {
            case -1:
                setUnitAnimation(j, 0, actionCodes[j]);
                // Overlap sets flipped only when activeIndex differs from this unit's laneIndex
                // and neither isDisabled nor isCrashed holds; updateKeeper uses the same test in
                // negated form.
                if (activeIndex != laneIndex[j] && !isDisabled() && !isCrashed() && boundsOverlap(j, null, playerIndex)) {
                    flipped[j] = true;
                    applyUnitEffect(j, 1, 1);
                    setUnitAnimation(j, 1, actionCodes[j]);
                    return;
                }
                break;
            case 0:
                // ballFree is cleared before the rest of the frame, so the ballFree-gated checks
                // of units updated later in this frame fail.
                if (ballFree && activeIndex != laneIndex[j] && hasStateBits(8) && ballSpeed <= 8192 && boundsOverlap(j, null, playerIndex)) {
                    ballFree = false;
                    flipped[j] = true;
                    applyUnitEffect(j, 1, 1);
                }

                tryBlock(j);

                if (blockedFlags[j]) {
                    // While blocked, the unit faces playerIndex horizontally: direction 1 with
                    // code 0 when that unit is level with it or to its right, direction 3 with
                    // code 1 otherwise.
                    directions[j] = (posX[playerIndex] >= posX[j]) ? 1 : 3;
                    actionCodes[j] = (posX[playerIndex] >= posX[j]) ? 0 : 1;
                    return;
                }
                break;
            case 5:
            case 23:
                if (activeFlags[j]) {
                    setCarState(j, 0);
                    return;
                }
                break;
            case 1:
                advanceUnit(j, 1);
                return;
            case 7:
                setUnitAnimation(j, 0, actionCodes[j]);
                if (actionTimer[j]++ > levelBonus[0]) {
                    setCarState(j, 0);
                    return;
                }
                break;

            default:
                updateCarState(j);
                break;
        }
    }

    /**
     * Mode 0 first tries a pickup. It then reacts to the marked unit if that unit has flipped set,
     * or else may switch its mark to the unit found by findBallInterceptor. Mode 14 waits for
     * activeFlags.
     */
    private static void updateKeeper(int i) {

        if (aiMode[i] == -1) {
            setUnitAnimation(i, 0, actionCodes[i]);
            if (!(activeIndex == laneIndex[i] || isDisabled() || isCrashed() || !boundsOverlap(i, null, playerIndex))) {
                flipped[i] = true;
                applyUnitEffect(i, 1, 1);
                setUnitAnimation(i, 1, actionCodes[i]);
            }

        } else if (aiMode[i] == 0) {

            if (passCooldown[i] > 0) {
                passCooldown[i]--;
            }

            // A pickup is tried only when hasStateBits(14) holds and hasStateBits(144) does not.
            if (hasStateBits(14) && !hasStateBits(144)) {

                if (ballFree && ballSpeed <= 8192 && boundsOverlap(i, null, playerIndex)) {
                    ballFree = false;
                    applyUnitEffect(i, 256, 1);
                    // After a pickup, if isSpinning() holds and playerIndex's speed is at least
                    // 6400, the unit switches to mode 2 with moveKind 6 and decides an action at
                    // once.
                    if (isSpinning() && carSpeed[playerIndex] >= 6400) {
                        setCarState(i, 2);
                        moveKind[i] = 6;
                        decideUnitAction(i);
                        return;
                    }
                    return;
                }
            }

            moveMarker(i);

            if (flipped[entityIndex[cursorTarget[i]]]) {

                // A hit in the rangeType 4 box while carActive is clear triggers updateUnitAi 49,
                // whatever the cooldown.
                if (!carActive[i] && isInRange(directions[i], posX[i], posY[i], posX[entityIndex[cursorTarget[i]]], posY[entityIndex[cursorTarget[i]]], 4)) {
                    updateUnitAi(i, 49);
                }

                // On success this calls updateUnitAi 47. On failure the cooldown is set to 60,
                // which blocks this check for the next 20 frames, because it must fall below 40
                // first.
                if (hitBoxOverlap(i, entityIndex[cursorTarget[i]]) && passCooldown[i] < 40) {

                    if (randomRange(0, 100) < levelThreshold[difficulty]) {
                        updateUnitAi(i, 47);
                    } else {
                        passCooldown[i] = 60;
                    }
                }
                // If either coordinate is unchanged, the frame counts as still. When both change,
                // the position is stored and the count resets, unless the marked unit is in mode
                // 14.
                if (posX[entityIndex[cursorTarget[i]]] == lastBallX[i] || posY[entityIndex[cursorTarget[i]]] == lastBallY[i]) {
                    guardTimer[i]++;

                } else {
                    lastBallX[i] = posX[entityIndex[cursorTarget[i]]];
                    lastBallY[i] = posY[entityIndex[cursorTarget[i]]];
                    if (aiMode[entityIndex[cursorTarget[i]]] != 14) {
                        guardTimer[i] = 0;
                    }
                }
                // A marked unit in mode 1 inside the short rangeType 1 box gets the same
                // levelThreshold roll as the overlap case.
                if (passCooldown[i] < 40 && aiMode[entityIndex[cursorTarget[i]]] == 1 && isInRange(directions[i], posX[i], posY[i], posX[entityIndex[cursorTarget[i]]], posY[entityIndex[cursorTarget[i]]], 1)) {
                    if (randomRange(0, 100) < levelThreshold[difficulty]) {
                        updateUnitAi(i, 47);
                    } else {
                        passCooldown[i] = 60;
                    }
                } else if (passCooldown[i] == 0 && isInRange(directions[i], posX[i], posY[i], posX[entityIndex[cursorTarget[i]]], posY[entityIndex[cursorTarget[i]]], 4)) {

                    // The decision follows relative facing. Same direction gives 0 with a 20
                    // percent chance and 1 otherwise. Opposite directions, which differ by 2,
                    // always give 0. Perpendicular gives 0 below 30, 1 from 30 to 36, and none
                    // above.
                    int decision = -1;
                    int action = randomRange(0, 100);
                    if (directions[i] == directions[entityIndex[cursorTarget[i]]]) {
                        decision = (action < 20) ? 0 : 1;
                    } else if (directions[i] - directions[entityIndex[cursorTarget[i]]] == 2 || directions[i] - directions[entityIndex[cursorTarget[i]]] == -2) {
                        decision = 0;
                    } else if (action < 30) {
                        decision = 0;
                    } else if (action < 37) {
                        decision = 1;
                    }
                    // No decision, or a second roll at or above accuracy plus bonusByLevel, sets
                    // the cooldown to 20. Example: accuracy 55 with bonus 10 succeeds on rolls 0
                    // to 64.
                    if (decision < 0 || accuracy[i] + bonusByLevel[difficulty] <= randomRange(0, 100)) {
                        passCooldown[i] = 20;
                    } else {
                        updateUnitAi(i, decision == 1 ? 49 : 47);
                    }

                } else if (differs(attacksRight[i], posX[i] <= posX[entityIndex[cursorTarget[i]]]) && differs(attacksRight[i], posX[entityIndex[cursorTarget[i]]] > 56320)) {

                    // Swap marking targets with the nearest teammate
                    int j = findNearestCar(i, cursorTarget[i], false);
                    // findNearestCar returns a slot, hence the entityIndex lookup. After the
                    // exchange, only this unit re-places its cursor and resets carSpeed to
                    // carSpeed2.
                    int temp = cursorTarget[entityIndex[j]];
                    cursorTarget[entityIndex[j]] = cursorTarget[i];
                    cursorTarget[i] = temp;

                    placeCursor(laneIndex[i], 12, 20, -20, 20);
                    carSpeed[i] = carSpeed2[i];

                }
            } else {
                // findBallInterceptor returns activeIndex or -1, and the values 3 and 7 are never
                // taken over.
                int target = findBallInterceptor(i);
                if (target >= 0 && target != 3 && target != 7 && differs(attacksRight[i], posX[entityIndex[cursorTarget[i]]] > 56320)) {
                    int marker = -1;
                    int slot = 0;
                    // Finds the first of slots 0 to 7 whose unit already marks target; marker
                    // stays -1 when none does.
                    while (slot < 8) {
                        if (cursorTarget[entityIndex[slot]] != target) {
                            slot++;
                        } else {
                            marker = slot;
                            break;
                        }
                    }

                    // This unit takes the mark when nobody has it, or when the current marker is
                    // no closer to target by squared distance; ties go to this unit. The old
                    // marker then receives this unit's previous slot.
                    if (marker == -1 || distanceSquared(posX[entityIndex[target]], posY[entityIndex[target]], posX[entityIndex[marker]], posY[entityIndex[marker]]) >= distanceSquared(posX[entityIndex[target]], posY[entityIndex[target]], posX[i], posY[i])) {
                        if (marker != -1) {
                            cursorTarget[entityIndex[marker]] = cursorTarget[i];
                            placeCursor(marker, 12, 20, -20, 20);
                            carSpeed[entityIndex[marker]] = carSpeed2[i];
                        }

                        cursorTarget[i] = target;
                        placeCursor(laneIndex[i], 12, 20, -20, 20);
                        carSpeed[i] = carSpeed2[i];
                    }
                }
            }
        } else if (aiMode[i] == 14) {
            // Mode 14 plays animation 54 until activeFlags is set. It then returns to mode 0 with
            // animation 10, zero cursor offsets and carActive cleared.
            setUnitAnimation(i, 54, actionCodes[i]);
            if (activeFlags[i]) {
                setCarState(i, 0);
                setUnitAnimation(i, 10, actionCodes[i]);
                placeCursor(laneIndex[i], 0, 0, 0, 0);
                carActive[i] = false;
            }
        } else {
            updateCarState(i);
        }
        clearMoveFlag(i);
    }

    /**
     * Steps unit i straight toward the destination by at most maxStep. It returns the distance
     * measured before the step, or 0 when already there; with fastFlags set, it returns the
     * distance without moving.
     */
    private static int moveTowardTarget(int i, int destX, int destY, int maxStep, int moveType, boolean facing) {
        int dy = destY - posY[i];
        int dx = destX - posX[i];
        int distance = estimateDistance(posX[i], posY[i], destX, destY);
        if (fastFlags[i]) {
            return distance;
        }
        if (distance == 0) {
            // At the destination, any set bit in the low 16 bits of carFlags keeps pose 1 or 0
            // according to flipped; with none set, the unit faces its default side with animation
            // 10.
            if ((carFlags[i] & 65535) != 0) {
                setUnitAnimation(i, flipped[i] ? 1 : 0, actionCodes[i]);
            } else {
                actionCodes[i] = attacksRight[i] ? 0 : 1;
                setUnitAnimation(i, 10, actionCodes[i]);
            }
            return 0;
        }
        if (distance <= maxStep) {
            deltaX[i] = dx;
            deltaY[i] = dy;
        } else {
            // Scales the step down to maxStep along the same heading, with integer division.
            // Example: dx 3000, dy 4000, distance 5000 and maxStep 1000 give deltas of 600 and
            // 800.
            deltaX[i] = (dx * maxStep) / distance;
            deltaY[i] = (dy * maxStep) / distance;
        }
        posX[i] = posX[i] + deltaX[i];
        posY[i] = posY[i] + deltaY[i];
        setFacing(i, facing);
        setAnimation(i, deltaX[i], deltaY[i], moveType);
        return distance;
    }

    /**
     * Walks unit i so it arrives in about the given number of frames. Frames 0 snaps x at once and
     * is the only case that returns true. The unit always faces its default side and sets its own
     * animation instead of calling setAnimation.
     */
    private static boolean walkToward(int i, int destX, int destY, int frames) {
        int dy = destY - posY[i];
        int dx = destX - posX[i];
        int distance = estimateDistance(posX[i], posY[i], destX, destY);
        // Frames needed at carSpeed2, plus one; carSpeed2[i] must be nonzero or this division
        // throws.
        int framesNeeded = (distance / carSpeed2[i]) + 1;
        directions[i] = attacksRight[i] ? 1 : 3;
        actionCodes[i] = attacksRight[i] ? 0 : 1;
        int anim = -1;
        if (frames == 1) {
            anim = boostTimer[i] != 0 ? 81 : 77;
            // && binds tighter than ||. The offset applies when an active unit exists and this
            // unit's y is at or past its y, or when none exists and y is under 23040.
            if (activeIndex != -1 && posY[i] >= posY[entityIndex[activeIndex]] || activeIndex == -1 && posY[i] < 23040) {
                anim += fontSize;
            }
        } else if (frames == 0) {
            // Only x is snapped; y keeps its value.
            posX[i] = posX[i] + dx;
            return true;
        } else if (buttonMask == 32768) {
            anim = 3;
        } else {
            anim = 2;
        }
        if (anim != -1) {
            setUnitAnimation(i, anim, actionCodes[i]);
        }
        // If carSpeed2 would arrive early, carLane is used; if late, speed is stretched to
        // distance / frames; if exact, carSpeed2 is kept. Example: distance 10000 at carSpeed2
        // 1000 needs 11 frames, so frames 5 gives speed 2000 and frames 20 gives carLane[i].
        if (framesNeeded < frames) {
            carSpeed[i] = carLane[i];
        } else if (framesNeeded > frames) {
            carSpeed[i] = distance / frames;
        } else {
            carSpeed[i] = carSpeed2[i];
        }

        if (buttonMask == 32768) {
            carSpeed[i] = 2560;
        }
        if (distance <= carSpeed[i]) {
            deltaX[i] = dx;
            deltaY[i] = dy;
        } else {
            deltaX[i] = (dx * carSpeed[i]) / distance;
            deltaY[i] = (dy * carSpeed[i]) / distance;
        }
        posX[i] = posX[i] + deltaX[i];
        posY[i] = posY[i] + deltaY[i];

        // Unlike moveTowardTarget, this path clamps the new position and clears fastFlags.
        clampUnitPosition(i);
        fastFlags[i] = false;
        return false;
    }

    /**
     * Uses the default facing, not directions[i]. Because of the exclusive upper bound, only slots
     * 0 to 2 or 4 to 6 are checked, and the first hit is saved in blockTarget.
     */
    private static boolean findNearbyMate(int i, int rangeType, int x, int y) {
        int first = onLeftSide[i] ? 4 : 0;
        int last = onLeftSide[i] ? 7 : 3;
        int dir = attacksRight[i] ? 1 : 3;
        blockTarget[i] = -1;
        for (int slot = first; slot < last; slot++) {
            if (isInRange(dir, x, y, posX[entityIndex[slot]], posY[entityIndex[slot]], rangeType)) {
                blockTarget[i] = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in slots 0 to 3 or 4 to 7 for a unit not in mode 2 whose cursorTarget equals
     * laneIndex[i]. It returns true only when this unit faces that unit horizontally and the box
     * reaching 8960 on the facing side and 768 behind overlaps it. A vertical facing or a clear
     * flipped returns false at once.
     */
    private static boolean tryTackleOpponent(int i) {
        boolean found = false;
        blockTarget[i] = -1;
        if (!flipped[i] || directions[i] == 0 || directions[i] == 2) {
            return false;
        }
        int first = onLeftSide[i] ? 4 : 0;
        int last = onLeftSide[i] ? 7 : 3;
        for (int slot = first; slot <= last; slot++) {
            if (cursorTarget[entityIndex[slot]] == laneIndex[i] && aiMode[entityIndex[slot]] != 2) {
                int[] bounds;
                if (posX[i] <= posX[entityIndex[slot]]) {
                    if (directions[i] == 3) {
                        bounds = new int[]{-8960, -3328, 768, 3328};
                    } else {
                        bounds = new int[]{-768, -3328, 8960, 3328};
                    }
                    if (boundsOverlap(i, bounds, entityIndex[slot])) {
                        // An overlap while facing away leaves found false, so only facing the
                        // marker counts.
                        found = directions[i] == 3 ? false : true;
                    }
                } else {
                    if (directions[i] == 1) {
                        bounds = new int[]{-768, -3328, 8960, 3328};
                    } else {
                        bounds = new int[]{-8960, -3328, 768, 3328};
                    }
                    if (boundsOverlap(i, bounds, entityIndex[slot])) {
                        found = directions[i] == 1 ? false : true;
                    }
                }
                if (found) {
                    blockTarget[i] = slot;
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Returns activeIndex when isDisabled holds, differs() is true, and that unit sits in this
     * unit's rangeType 0 box; otherwise returns -1.
     */
    private static int findBallInterceptor(int i) {
        if (isDisabled() && differs(attacksRight[i], posX[i] > posX[activeIndex]) && isInRange(directions[i], posX[i], posY[i], posX[activeIndex], posY[activeIndex], 0)) {
            return activeIndex;
        }
        return -1;
    }

    // Whether (tx, ty) lies inside the reach box in front of (x, y) facing dir
    private static boolean isInRange(int dir, int x, int y, int tx, int ty, int rangeType) {
        // Box sizes by rangeType: 0 reaches 8448 ahead, 3584 behind and 3328 to each side. 4
        // reaches 8448 ahead and 1792 to each side. 3 starts 3584 ahead, reaches 11008 and spans
        // 4864 to each side. Any other value reaches 3328 ahead and 1280 to each side.
        int length;
        int width;
        int offset = 0;
        if (rangeType == 0) {
            length = 8448;
            width = 3328;
            offset = -3584;
        } else if (rangeType == 4) {
            length = 8448;
            width = 1792;
        } else if (rangeType == 3) {
            length = 11008;
            width = 4864;
            offset = 3584;
        } else {
            length = 3328;
            width = 1280;
        }
        int w = length;
        int h = width;
        // For directions 0 and 2 the two sizes swap and the offset is unused, so the box spans
        // width along y and length to each side in x.
        if (dir == 0 || dir == 2) {
            w = width;
            h = length;
        }

        boolean hit = false;
        // All bounds are strict, so a target exactly on an edge misses, and any other dir value
        // returns false. Example: dir 1, rangeType 4, unit at (0, 0) hits only targets with 0 < tx
        // < 8448 and -1792 < ty < 1792.
        if (dir == 1) {
            if (x + w > tx && x + offset < tx && y + h > ty && y - h < ty) hit = true;
        } else if (dir == 3) {
            if (x - w < tx && x - offset > tx && y + h > ty && y - h < ty) hit = true;
        } else if (dir == 2) {
            if (y + w > ty && y < ty && x + h > tx && x - h < tx) hit = true;
        } else if (dir == 0) {
            if (y - w < ty && y > ty && x + h > tx && x - h < tx) hit = true;
        }
        return hit;
    }

    private static void clearMoveFlag(int j) {
        fastFlags[j] = false;
    }

    /**
     * Type 1 picks the larger axis: horizontal gives 2 and faces by the sign of x, negative y
     * gives 4 facing 0, and otherwise 5 facing 2. Types 2, 16 and 8 give 10, 12 and 14 and face
     * the default side. Type 4 gives 0 and turns a vertical facing to the default side.
     */
    private static void setAnimation(int i, int x, int y, int type) {

        int cmd = 0;
        int dir = -1;

        if (type == 1) {
            // Ties go horizontal, so a zero movement takes this branch with cmd 2, leaves
            // directions unchanged and sets actionCodes from the current horizontal facing.
            if ((x >= 0 ? x : -x) >= (y >= 0 ? y : -y)) {
                cmd = 2;
                if (directions[i] == 1) {
                    actionCodes[i] = 0;
                } else if (directions[i] == 3) {
                    actionCodes[i] = 1;
                } else if (x < 0) {
                    actionCodes[i] = 1;
                }

                if (x < 0) {
                    dir = 3;
                    actionCodes[i] = 1;
                } else if (x > 0) {
                    dir = 1;
                    actionCodes[i] = 0;
                }

            } else if (y < 0) {
                cmd = 4;
                dir = 0;
                actionCodes[i] = 0;
            } else {
                cmd = 5;
                actionCodes[i] = 0;
                dir = 2;
            }
        } else if (type == 2) {
            cmd = 10;
        } else if (type == 16) {
            cmd = 12;
        } else if (type == 8) {
            cmd = 14;
        } else if (type == 4) {
            cmd = 0;
            if (!fastFlags[i] && (directions[i] == 0 || directions[i] == 2)) {
                dir = attacksRight[i] ? 1 : 3;
            }
        } else {
            cmd = -1;
            dir = -1;
        }

        if (dir != -1) {
            directions[i] = dir;
        }

        if (type > 0) {
            // 0x1a is bits 2, 8 and 16, the types that force the default facing; those types skip
            // the flipped offset.
            if ((type & 0x1a) != 0) {
                actionCodes[i] = attacksRight[i] ? 0 : 1;
                directions[i] = attacksRight[i] ? 1 : 3;
            } else if (cmd != 4) {
                // Flipped units get one added, for example 3 for horizontal walking and 6 for
                // walking toward larger y; 4 keeps its value.
                cmd = flipped[i] ? cmd + 1 : cmd;
            }
            if (!fastFlags[i]) {
                setUnitAnimation(i, cmd, actionCodes[i]);
            }
        }
    }
}
