/*
 * Runs one frame of match logic for a single slot. updateControlledPlayer turns held and pressed
 * keys into movement, pickups, shots, crosses, marking handovers and tackles. updateAiPlayer
 * drives slots flagged 1 or 65536 through staying near fixed x lines, diving, chasing and holding
 * the ball. Both read and write parallel static arrays indexed by slot, and use indexA and
 * laneIndex to translate between ids and slots. Movement is always expressed by writing
 * targetX/targetY and then handing off to moveTowardsTarget or stepTowards. The input statics
 * persist from frame to frame, so braking, latches and idle drift only behave when each slot is
 * updated once per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * The class holds all game state in static fields, so this canvas and every static method below
 * share one copy of the match.
 */
public final class Game extends FullCanvas implements Runnable {

    public static final int[] tierValues = {20, 30, 40};
    public static final int[] tierRanks = {3, 2, 1};
    public static final int[] offsetTable;
    public static final int[] rangeTable;
    public static GloftSTFO midlet;
    public static int currentScreen;
    public static DirectGraphics directGraphics;
    public static long frameStartTime;
    public static int frameCount;
    public static int heldKeys;
    public static int pressedKeys;
    public static int menuIndex;
    public static int stateTimer;
    public static Random random;
    public static Sprite[] sprites;
    public static int cameraX;
    public static int cameraY;
    public static int loadingStep;
    static long elapsedMillis;
    static boolean finished;
    static int countdown;
    static int bestLap;
    static int comboCount;
    public static int difficulty2;
    public static int checkpoint;
    public static int matchMinute;
    static boolean crashed;
    static Image background;
    static int shakeY;
    /**
     * Maps an id to its array slot. Reads such as posX[indexA[cursorTarget[index]]] turn an id
     * stored in cursorTarget into the slot that holds that player's position.
     */
    static int[] indexA;
    static int playerIndex;
    static int activeUnit;
    static int boostLevel;
    static int activePlayer;
    static int cursorPhase;
    static int animStep;
    public static int hoverIndex;
    public static int[] scores;
    public static short[] bonusValues;
    public static boolean ballOut;
    public static boolean enemiesActive;
    public static boolean helpShown;
    public static int boostFuel;
    public static int bannerOffset;
    protected static byte[] mapData;
    public static final int[][] formationTable2;
    public static int[] actionCodes;
    public static int[] animIds;
    public static boolean[] activeFlags;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    /**
     * Maps the reverse way, from slot to id. findNearestPlayer results are compared with
     * laneIndex[index] to tell whether the nearest id is this slot itself.
     */
    public static int[] laneIndex;
    public static int[] carSpeed;
    public static int[] aiMode;
    public static boolean[] airborne;
    public static int[] deltaX;
    public static int[] deltaY;
    public static int attackIndex;
    public static int activeIndex;
    public static int ballSpeed;
    public static final int[] stepSizes;
    /**
     * Each slot's value is only compared with single values (1, 2, 65536, 131072, 262144). A
     * marking handover swaps 131072 and 262144 between the two slots involved.
     */
    public static int[] carFlags;
    public static boolean[] carIsAi;
    public static boolean[] hasPossession;
    public static int[] markTargets;
    /**
     * Holds an id, not a slot, for the player this slot marks. The handover code swaps entries, so
     * an id moves between markers instead of being copied.
     */
    public static int[] cursorTarget;
    public static int[] carSpeed2;
    public static int[] carLane;
    public static int[] minX;
    public static int[] accuracy;
    public static int[] carDamage;
    public static int[] directions;
    public static int[] actionTimer;
    public static int[] boostTimer;
    public static boolean ballFree;
    /**
     * inputDX, inputDY, inputSpeed and inputCount keep their values between frames. Braking counts
     * frames in inputCount, and an idle slot keeps moving in the last direction stored here.
     */
    static int inputDX;
    static int inputDY;
    static int inputSpeed;
    static int inputCount;
    static boolean attacking;
    /**
     * A per-slot frame counter: marking is re-evaluated when it reaches 10, and it is set back to
     * 0 at that point.
     */
    static int[] blockCount;
    /**
     * blocked and moveLocked latch a chase started by a key, so the chase continues after the key
     * is released; they are cleared for slots with carFlags 2 and on a marking handover.
     */
    static boolean blocked;
    static boolean moveLocked;
    public static boolean[] attacksRight;
    static int[] blockTarget;
    static boolean[] fastFlags;
    public static int[] actionType;
    public static boolean firePending;
    public static boolean movePending;
    public static boolean paused;
    public static int buttonMask;
    static int lastCarIndex;


    /**
     * Updates one key-controlled slot. Shots, crosses and chases of the marked player return early
     * and call updateMovement themselves, so on those frames updateFacing and the moved report at
     * the end are skipped.
     */
    private static void updateControlledPlayer(int index) {
        if (isUpdateBlocked()) {
            return;
        }
        // Publishes this slot's id in activePlayer before any called code runs.
        activePlayer = laneIndex[index];
        // The start position is captured before any movement, so the final comparison catches a
        // change made anywhere in this frame.
        int oldX = posX[index];
        int oldY = posY[index];
        carSpeed[index] = carSpeed2[index];
        // A pickup needs all of these: the ball free and not already held, mode 0 or -1, ballSpeed
        // at most 8192, this id not equal to activeIndex, flag 49 clear, and reach to playerIndex.
        // Clearing ballFree immediately stops a second slot taking the same ball this frame.
        if (!hasPossession[index] && ballFree && (aiMode[index] == 0 || aiMode[index] == -1) && ballSpeed <= 8192 && activeIndex != laneIndex[index] && !hasGameFlag(49)
                && isInReach(index, null, playerIndex)) {
            hasPossession[index] = true;
            ballFree = false;
            triggerAction(index, 1, 1);
            // A fast pickup in mode 0 switches to mode 11 with boostTimer 1. For example,
            // ballSpeed 6000 (above 4096) does this, while 4000 leaves normal control in place.
            if (aiMode[index] == 0 && ballSpeed > 4096) {
                setAiMode(index, 11);
                boostTimer[index] = 1;
            }
        }
        // For slots with carFlags 2, hoverIndex shows the mark target only while this slot holds
        // the ball, and both chase latches are cleared.
        if (carFlags[index] == 2) {
            if (aiMode[index] != 3 && aiMode[index] != 16) {
                // Modes 3 and 16 keep their existing markTargets entry instead of recomputing it.
                markTargets[index] = findNearestPlayer(index, -1, false);
            }
            if (hasPossession[index]) {
                hoverIndex = markTargets[index];
            } else {
                hoverIndex = -1;
            }
            moveLocked = false;
            blocked = false;
        } else {
            hoverIndex = -1;
            // For any other carFlags value, inputCount is reset, which ends a brake sequence.
            inputCount = 0;
        }
        if (carFlags[index] == 131072) {
            int markedId;
            // The marked id is activeIndex when this team has control, except that 3 and 7 count
            // as no one; otherwise it is attackIndex.
            if (isControllingTeam()) {
                if (activeIndex != 3 && activeIndex != 7) {
                    markedId = activeIndex;
                } else {
                    markedId = -1;
                }
            } else {
                markedId = attackIndex;
            }
            if (markedId != -1) {
                // The counter rises one per frame while the marked id sits on the unexpected side
                // of this slot (tested with matchesSide and attacksRight) and is still our
                // cursorTarget. Any other frame jumps it straight to 10, so the check runs at once
                // instead of after ten frames.
                if (!matchesSide(attacksRight[index], posX[index] < posX[indexA[markedId]]) && cursorTarget[index] == markedId) {
                    blockCount[index]++;
                } else {
                    blockCount[index] = 10;
                }
                if (blockCount[index] >= 10) {
                    blockCount[index] = 0;
                    int nearestId;
                    // When a different id is nearer to the marked player, the two slots swap the
                    // 131072 and 262144 roles. From then on the other slot does the marking.
                    if ((nearestId = findNearestPlayer(index, markedId, true)) != laneIndex[index]) {
                        // hand the marking over to the nearer team mate
                        carFlags[index] = 262144;
                        carFlags[indexA[nearestId]] = 131072;
                        moveLocked = false;
                        blocked = false;
                        // Targets are exchanged only if the new marker was not already on
                        // markedId, so each target id stays with a single marker.
                        if (cursorTarget[indexA[nearestId]] != markedId) {
                            cursorTarget[index] = cursorTarget[indexA[nearestId]];
                            cursorTarget[indexA[nearestId]] = markedId;
                        }
                        onMarkSwitched(index);
                    } else if (cursorTarget[index] != markedId) {
                        for (int n = 0; n < 3; n++) {
                            if (cursorTarget[indexA[n]] == markedId) {
                                cursorTarget[indexA[n]] = cursorTarget[index];
                            }
                        }
                        cursorTarget[index] = markedId;
                    }
                }
            }
        }
        // In mode 0 only the first key mask found down is used, in a fixed priority. Diagonal
        // masks are therefore only seen when none of the four straight masks is down. A branch
        // that handles a key sets moved, which later enables the normal move and the chase check.
        if (aiMode[index] == 0) {
            actionType[index] = 0;
            int moved = 0;
            if (isKeyDown(1025)) {
                inputDX = 0;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyDown(65538)) {
                inputDX = 0;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyDown(4100)) {
                // This brakes instead of turning. It applies while holding the ball, facing
                // direction 1, with fastFlags clear and inputSpeed above 256, and removes 128 per
                // frame, zeroing speed on the third frame. For example, 1024 goes to 896, 768,
                // 640, then becomes 0 and inputCount returns to 0.
                if (!fastFlags[index] && hasPossession[index] && directions[index] == 1 && inputSpeed > 256) {
                    inputSpeed -= 128;
                    inputCount++;
                    if (inputCount > 2) {
                        inputSpeed = 0;
                        inputCount = 0;
                    }
                } else {
                    inputCount = 0;
                    inputDX = -1;
                    inputDY = 0;
                    inputSpeed = carSpeed[index];
                }
                moved = 1;
            } else if (isKeyDown(16392)) {
                // This is the mirror of the brake above, for mask 16392 while facing direction 3.
                if (!fastFlags[index] && hasPossession[index] && directions[index] == 3 && inputSpeed > 256) {
                    inputSpeed -= 128;
                    inputCount++;
                    if (inputCount > 2) {
                        inputSpeed = 0;
                        inputCount = 0;
                    }
                } else {
                    inputCount = 0;
                    inputDX = 1;
                    inputDY = 0;
                    inputSpeed = carSpeed[index];
                }
                moved = 1;
            } else if (isKeyDown(512)) {
                inputDX = -1;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyDown(2048)) {
                inputDX = 1;
                inputDY = -1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyDown(32768)) {
                inputDX = -1;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (isKeyDown(131072)) {
                inputDX = 1;
                inputDY = 1;
                inputSpeed = carSpeed[index];
                moved = 1;
            } else if (!isKeyDown(8208) && !blocked) {
                // Fire actions need 256 up, no pending fire and no latched move chase.
                if (!isKeyDown(256) && !firePending && !moveLocked) {
                    if (isKeyPressed(262144)) {
                        if (hasPossession[index]) {
                            // On the half beyond x 56320, as judged by matchesSide with
                            // attacksRight, a press shoots inside the shot zone and crosses
                            // outside it. On the other half it always shoots in mode 1. Every case
                            // returns at once.
                            if (matchesSide(attacksRight[index], posX[index] > 56320)) {
                                if (isInShotZone(index)) {
                                    shootBall(index, 1);
                                    return;
                                }
                                crossBall(index);
                                return;
                            }
                            shootBall(index, 1);
                            return;
                        }
                    } else if (isKeyPressed(524288) && hasPossession[index] && scores[0] >= 86 && bannerOffset == -1) {
                        scores[0] = 86;
                        triggerAction(index, 33554432, 1);
                    } else {
                        // After brake frames were counted while holding the ball, speed and deltas
                        // are zeroed and animation 1 is set. inputCount clears only once
                        // activeFlags is set, so the idle move below waits for that.
                        if (inputCount > 0 && hasPossession[index]) {
                            inputSpeed = 0;
                            setAnimation(index, 1, actionCodes[index]);
                            deltaX[index] = 0;
                            deltaY[index] = 0;
                            if (activeFlags[index]) {
                                inputCount = 0;
                            }
                        }
                        if (inputCount == 0) {
                            if (!activeFlags[index]) {
                                // The idle move reuses the stored inputDX/inputDY at carLane
                                // speed, so the slot keeps drifting in its last direction.
                                moveByInput(index, carLane[index], 1);
                            } else {
                                deltaX[index] = 0;
                                deltaY[index] = 0;
                                inputDX = 0;
                                inputDY = 0;
                                inputSpeed = 0;
                                // The inputs are zeroed first, so faceDirection always receives 0,
                                // 0 here.
                                faceDirection(index, inputDX, inputDY, 4);
                            }
                        }
                    }
                } else if (hasPossession[index] && (isKeyDown(256) || firePending)) {
                    dribbleMove(index);
                } else if ((isKeyDown(256) || moveLocked) && carFlags[index] == 131072) {
                    moveLocked = true;
                    if (!isTargetInDirection(directions[index], posX[index], posY[index], posX[indexA[cursorTarget[index]]], posY[indexA[cursorTarget[index]]], 0) || !hasPossession[indexA[cursorTarget[index]]]) {
                        moveToMarkedPlayer(index);
                        updateMovement(index);
                        return;
                    }
                    startTackle(index, 49);
                    onTackleStarted();
                }
            } else if (carFlags[index] == 131072) {
                // Key 8208 on the marking slot latches blocked and runs the same chase-or-tackle
                // test, but with argument 1 and tackle 47.
                blocked = true;
                if (!isTargetInDirection(directions[index], posX[index], posY[index], posX[indexA[cursorTarget[index]]], posY[indexA[cursorTarget[index]]], 1) || !hasPossession[indexA[cursorTarget[index]]]) {
                    moveToMarkedPlayer(index);
                    updateMovement(index);
                    return;
                }
                startTackle(index, 47);
            } else if (hasPossession[index]) {
                // Key 8208 with the ball kicks it, and onBallKicked follows.
                kickBall(index);
                onBallKicked();
            }
            // When the marking slot's key move heads toward its marked player on any axis, the key
            // move is replaced by a chase. For example, inputDX 1 with the target's x at or above
            // our own x triggers it.
            if (carFlags[index] == 131072 && moved != 0 && (inputDX == 1 && posX[indexA[cursorTarget[index]]] >= posX[index]
                    || inputDX == -1 && posX[indexA[cursorTarget[index]]] < posX[index] || inputDY == 1 && posY[indexA[cursorTarget[index]]] >= posY[index]
                    || inputDY == -1 && posY[indexA[cursorTarget[index]]] < posY[index])) {
                moveToMarkedPlayer(index);
                updateMovement(index);
                return;
            }
            // In the shot zone, speed is zeroed and attacking is set. The slot shoots once it is
            // past blockTarget's x. Pressing toward the attacked side inches forward at speed 256
            // over 8 steps; any other key moves at normal speed.
            if (isInShotZone(index)) {
                attacking = true;
                inputSpeed = 0;
                if (isPastPosition(index, posX[indexA[blockTarget[index]]])) {
                    shootBall(index, 0);
                } else if (attacksRight[index] && (isKeyDown(16392) || isKeyDown(2048) || isKeyDown(131072))
                        || !attacksRight[index] && (isKeyDown(4100) || isKeyDown(512) || isKeyDown(32768))) {
                    moveByInput(index, 256, 8);
                } else if (moved != 0) {
                    moveByInput(index, carSpeed2[index], 1);
                }
            } else if (moved != 0) {
                moveByInput(index, carSpeed2[index], 1);
            }
        } else if (aiMode[index] == 1) {
            // Mode 1 calls shootBall every frame, and attacking is set only while actionTimer is
            // below 4.
            if (actionTimer[index] < 4) {
                attacking = true;
            }
            shootBall(index, 0);
        } else if (aiMode[index] == -1) {
            // Mode -1 waits for 8208 to kick a held ball and trigger action 0. Otherwise it just
            // holds animation 1 (with the ball) or 0 (without it).
            if (hasPossession[index] && isKeyDown(8208)) {
                kickBall(index);
                triggerAction(index, 0, 1);
            } else {
                setAnimation(index, hasPossession[index] ? 1 : 0, actionCodes[index]);
            }
        } else {
            // All other modes go to updateSpecialState.
            updateSpecialState(index);
        }
        // The common tail applies this frame's movement and facing for every path that did not
        // return early.
        updateMovement(index);
        updateFacing(index, false);
        // The move is reported with the id and old position only for carFlags 2, mode other than
        // 19, and an actual change of position.
        if (aiMode[index] != 19 && carFlags[index] == 2 && (posX[index] != oldX || posY[index] != oldY)) {
            onPlayerMoved(laneIndex[index], oldX, oldY);
        }
    }

    /**
     * Sets a target one step of speed away in the input direction and moves toward it over the
     * given number of steps. Any vertical component scales the speed to 70 percent, so 1000
     * becomes 700, and diagonals are included in this.
     */
    private static void moveByInput(int index, int speed, int steps) {
        if (inputDY != 0) {
            speed = speed * 70 / 100;
        }
        targetX[index] = posX[index] + inputDX * speed;
        targetY[index] = posY[index] + inputDY * speed;
        // Purely vertical moves that stay strictly between y 8448 and 40448 also adjust x, so the
        // slot keeps its relative place across a side line that slants with y.
        if (inputDX == 0 && inputDY != 0 && targetY[index] < 40448 && targetY[index] > 8448) {
            // keep the relative position between the side lines, whose x depends on y
            if (posX[index] < 56320) {
                // The left line runs from x 9216 at y 8448 to 768 at y 40448, and x keeps the same
                // fraction of the way from the line to 56320. For example, y 8448, x 32768 and a
                // step of 3200 give a next line at 8372 and a target x of 32346; the fraction
                // stays one half. The line's next y uses carSpeed2, not the scaled speed.
                long lineX = 9216 - 8448 * (posY[index] - 8448) / 32000;
                long offsetX = posX[index] - lineX;
                long nextLineX = 9216 - 8448 * (posY[index] + inputDY * carSpeed2[index] - 8448) / 32000;
                targetX[index] = (int) (nextLineX + (56320L - nextLineX) * offsetX / (56320L - lineX));
            } else if (posX[index] > 56320) {
                long lineX;
                // This is the mirror for the right half: the line starts at x 104448 and moves
                // outward as y grows, and offsetX is measured from the line back toward 56320.
                long offsetX = (lineX = 104448 + 8448 * (posY[index] - 8448) / 32000) - posX[index];
                long nextLineX = 104448 + 8448 * (posY[index] + inputDY * carSpeed2[index] - 8448) / 32000;
                targetX[index] = (int) (nextLineX - (nextLineX - 56320L) * offsetX / (lineX - 56320L));
            }
        } else if (targetY[index] < 8448 || targetY[index] > 40448 || targetX[index] < 9216 || targetX[index] > 104448) {
            clampToPitch(index);
        }
        // airborne is true only for the slot whose carFlags is 131072.
        airborne[index] = carFlags[index] == 131072;
        moveTowardsTarget(index, targetX[index], targetY[index], speed, steps, true);
    }

    /**
     * Sets the stored input direction from the current deltas, with a dead band of 512: deltaX 600
     * gives 1, while 400 gives 0. It then heads for a point 1792 beside the marked player, on the
     * lower-x side when attacksRight is set.
     */
    private static void moveToMarkedPlayer(int index) {
        inputSpeed = carSpeed[index];
        inputDX = 0;
        if (deltaX[index] > 512) {
            inputDX = 1;
        } else if (deltaX[index] < -512) {
            inputDX = -1;
        }
        inputDY = 0;
        if (deltaY[index] > 512) {
            inputDY = 1;
        } else if (deltaY[index] < -512) {
            inputDY = -1;
        }
        targetX[index] = posX[indexA[cursorTarget[index]]] + (attacksRight[index] ? -1792 : 1792);
        targetY[index] = posY[indexA[cursorTarget[index]]];
        airborne[index] = true;
        moveTowardsTarget(index, targetX[index], targetY[index], carSpeed[index], 1, true);
    }

    /**
     * Updates a slot not under key control. Branches are selected first by aiMode (10, 12, 2) and
     * otherwise by carFlags (1, 65536). Most paths finish by setting an animation or mode and
     * returning early, and they never call updateMovement here.
     */
    private static void updateAiPlayer(int index) {
        // Mode 10 holds the ball. accuracy is raised to at least minX, deltas are zeroed, and
        // pressing 8208 on a slot with carIsAi set only queues movePending for later.
        if (aiMode[index] == 10) {
            airborne[index] = true;
            updateFacing(index, true);
            accuracy[index] = accuracy[index] < minX[index] ? minX[index] : accuracy[index];
            deltaX[index] = 0;
            deltaY[index] = 0;
            if (isKeyPressed(8208) && carIsAi[index]) {
                movePending = true;
            }
            int nextAnim = -1;
            // Several checks below may write nextAnim, and the last write wins. Animations 57, 59,
            // 61 and 70 advance by one each frame without going through setAnimation.
            if (animIds[index] == 56) {
                // Animation 56 continues as 63 when ballSpeed is above 2560 and as 64 otherwise;
                // 2560 itself gives 64.
                if (ballSpeed > 2560) {
                    nextAnim = 63;
                } else {
                    nextAnim = 64;
                }
            } else if (animIds[index] == 57 || animIds[index] == 59 || animIds[index] == 61 || animIds[index] == 70) {
                animIds[index]++;
            }
            // A pause resolves differently by carIsAi. Without it, the pause is ended, with a
            // follow-up animation chosen from 71 or a finished 58. With it, the slot enters mode 6
            // and stateTimer and lastCarIndex are reset.
            if (paused) {
                if (!carIsAi[index]) {
                    if (animIds[index] == 71) {
                        nextAnim = 73;
                    } else if (activeFlags[index] && animIds[index] == 58) {
                        nextAnim = 74;
                    }
                    endPause();
                } else {
                    setAiMode(index, 6);
                    stateTimer = 0;
                    lastCarIndex = -1;
                }
            }
            // Once activeFlags is set, the chain runs 63 to 65 to 66 to mode 0 with animation 56.
            // Step 65 re-picks the mark target and clears movePending. Any other animation returns
            // to 63, or to 65 straight away if a move was queued.
            if (activeFlags[index]) {
                if (animIds[index] == 63) {
                    nextAnim = 65;
                } else if (animIds[index] == 65) {
                    markTargets[index] = findNearestPlayer(index, -1, false);
                    triggerAction(index, 8192, 1);
                    nextAnim = 66;
                    movePending = false;
                } else if (animIds[index] == 66) {
                    setAiMode(index, 0);
                    nextAnim = 56;
                } else {
                    if (movePending && carIsAi[index]) {
                        nextAnim = 65;
                    } else {
                        nextAnim = 63;
                    }
                    triggerAction(index, 4096, 1);
                }
            }
            if (nextAnim != -1) {
                setAnimation(index, nextAnim, actionCodes[index]);
                return;
            }
        } else if (aiMode[index] == 12) {
            // Mode 12 chases playerIndex for at most five frames, and only while it is within the
            // reach box, ballSpeed is at most 12800, and playerIndex is inside the x bands and y
            // 14592..28416. After that, actionTimer is pinned at 5 and the slot targets its own
            // position.
            if (actionTimer[index] < 5 && ballSpeed <= 12800 && isInReach(index, new int[]{-7424, -6400, 7424, 6400}, playerIndex)
                    && (posX[playerIndex] > 94208 || posX[playerIndex] < 16384) && posY[playerIndex] > 14592 && posY[playerIndex] < 28416) {
                targetX[index] = posX[playerIndex];
                targetY[index] = posY[playerIndex];
                actionTimer[index]++;
            } else {
                targetX[index] = posX[index];
                targetY[index] = posY[index];
                actionTimer[index] = 5;
            }
            if (isPlayStopped()) {
                setAiMode(index, 0);
                return;
            }
            moveToTarget(index, carLane[index]);
            // Reaching a free ball normally secures it. When buttonMask is 32768, it is secured
            // only if boostFuel is 2, help is not shown, or boostFuel is 1 and a randomRange(0,
            // 100) draw falls below 50; otherwise the slot falls into mode 2 with animation 70.
            if (ballFree && isInReach(index, null, playerIndex) && ballSpeed <= 12800) {
                int secured = 1;
                if (buttonMask == 32768) {
                    secured = 0;
                    if (boostFuel == 2 || !helpShown || boostFuel == 1 && randomRange(0, 100) < 50) {
                        secured = 1;
                    }
                }
                if (secured == 0) {
                    setAiMode(index, 2);
                    setAnimation(index, 70, actionCodes[index]);
                    return;
                }
                notifyEvent(256);
                triggerAction(index, 64, 2);
                ballFree = false;
                if (helpShown) {
                    showMessage(4, carIsAi[index]);
                    return;
                }
            }
        } else if (aiMode[index] == 2) {
            // In mode 2, a finished 69 goes to 75, and any other finished animation returns the
            // slot to mode 0. While 69 plays with a known lastCarIndex, x is pinned 1536 to the
            // right of that slot.
            if (activeFlags[index]) {
                if (animIds[index] == 69) {
                    setAnimation(index, 75, actionCodes[index]);
                    return;
                }
                setAiMode(index, 0);
                return;
            }
            if (animIds[index] == 69 && lastCarIndex != -1) {
                posX[index] = posX[indexA[lastCarIndex]] + 1536;
                return;
            }
        } else {
            // A slot with carFlags 1 walks toward x 7424 or 105472 and y 21504 by one stepSizes[0]
            // per axis. Movement stops inside plus or minus one step, so it never oscillates
            // around the point. With a step of 256, for example, y 21300 is left as it is.
            if (carFlags[index] == 1) {
                if (animIds[index] != 56 && activeFlags[index]) {
                    setAnimation(index, 56, actionCodes[index]);
                } else if (animIds[index] == 56) {
                    int homeX = attacksRight[index] ? 7424 : 105472;
                    if (posY[index] <= 21504 - stepSizes[0]) {
                        posY[index] += stepSizes[0];
                    } else if (posY[index] >= 21504 + stepSizes[0]) {
                        posY[index] -= stepSizes[0];
                    }
                    if (posX[index] <= homeX - stepSizes[0]) {
                        posX[index] += stepSizes[0];
                    } else if (posX[index] >= homeX + stepSizes[0]) {
                        posX[index] -= stepSizes[0];
                    }
                }
                // Flag 8 starts the same chase as mode 12. It faces with 61 or 59 for a fast ball
                // and otherwise leaves the slot in mode 0 with animation 56.
                if (hasGameFlag(8) && ballSpeed <= 12800 && isInReach(index, new int[]{-7424, -6400, 7424, 6400}, playerIndex)
                        && (posX[playerIndex] > 94208 || posX[playerIndex] < 16384) && posY[playerIndex] > 14592 && posY[playerIndex] < 28416) {
                    targetX[index] = posX[playerIndex];
                    targetY[index] = posY[playerIndex];
                    setAnimation(index, 57, actionCodes[index]);
                    if (ballSpeed > 2560) {
                        setAnimation(index, posY[index] < targetY[index] ? 61 : 59, actionCodes[index]);
                    }
                    setAiMode(index, 12);
                    moveToTarget(index, carLane[index]);
                    return;
                }
                setAnimation(index, 56, actionCodes[index]);
                setAiMode(index, 0);
                return;
            }
            if (carFlags[index] == 65536) {
                // A slot with carFlags 65536 in mode 0 first drifts toward x 7424 or 105472 by one
                // step and into the y band 19200..23808.
                if (aiMode[index] == 0) {
                    int reachY = getReachY(index);
                    int reachX = getReachX(index);
                    if (posX[index] >= 7424 + stepSizes[0] && attacksRight[index]) {
                        posX[index] -= stepSizes[0];
                    } else if (posX[index] <= 105472 - stepSizes[0] && !attacksRight[index]) {
                        posX[index] += stepSizes[0];
                    }
                    if (posY[index] <= 19200 - stepSizes[0]) {
                        posY[index] += stepSizes[0];
                    } else if (posY[index] >= 23808 + stepSizes[0]) {
                        posY[index] -= stepSizes[0];
                    }
                    setAnimation(index, 56, actionCodes[index]);
                    if (!isPlayStopped()) {
                        // While playerIndex is on this slot's half, the slot follows its y inside
                        // the band and never lets its own x pass it.
                        if (matchesSide(attacksRight[index], posX[playerIndex] > 56320)) {
                            if (posY[index] < posY[playerIndex] - stepSizes[0] && posY[index] < 23808) {
                                posY[index] += stepSizes[0];
                            } else if (posY[index] > posY[playerIndex] + stepSizes[0] && posY[index] > 19200) {
                                posY[index] -= stepSizes[0];
                            }
                            if (!attacksRight[index] && posX[index] < posX[playerIndex]) {
                                posX[index] += stepSizes[0];
                            } else if (attacksRight[index] && posX[index] > posX[playerIndex]) {
                                posX[index] -= stepSizes[0];
                            }
                            airborne[index] = true;
                            updateFacing(index, true);
                        }
                        // side mirrors x so that a single comparison works for both ends. With
                        // boostFuel 1, an incoming shot has half a chance to dive early and
                        // otherwise spends the fuel; the slot then stops here every frame while
                        // boostFuel stays 1.
                        int side = attacksRight[index] ? -1 : 1;
                        int extra = 0;
                        if (isShotIncoming() && side * posX[playerIndex] > side * posX[index] - 18432 && boostFuel == 1) {
                            if (randomRange(0, 100) < 50) {
                                triggerAction(index, 512, 0);
                                prepareDive(index);
                                moveToTarget(index, carSpeed2[index]);
                            } else {
                                boostFuel = 0;
                            }
                        }
                        if (boostFuel == 1) {
                            return;
                        }
                        // A normal dive needs an incoming shot with carSpeed of at least 1536,
                        // inside reachY vertically and within reachX on the x axis.
                        if (isShotIncoming() && carSpeed[playerIndex] >= 1536 && posY[playerIndex] > posY[index] - reachY && posY[playerIndex] < posY[index] + reachY
                                && side * posX[playerIndex] > side * posX[index] - reachX) {
                            triggerAction(index, 512, 1);
                            int diveAnim;
                            // Within 1280 vertically, a fast ball picks 70 when carDamage is at
                            // most ((speed - 4096) >> 8) * 10, so speed 6656 gives a limit of 100;
                            // otherwise it picks 56. A slow ball picks 56 at speed 2048 or less
                            // and 57 above that.
                            if (posY[playerIndex] <= posY[index] + 1280 && posY[playerIndex] >= posY[index] - 1280) {
                                if (ballSpeed > 2560) {
                                    if (carDamage[index] <= (carSpeed[playerIndex] - 4096 >> 8) * 10) {
                                        diveAnim = 70;
                                    } else {
                                        diveAnim = 56;
                                    }
                                } else if (carSpeed[playerIndex] <= 2048) {
                                    diveAnim = 56;
                                } else {
                                    diveAnim = 57;
                                }
                            } else if (ballSpeed > 2560) {
                                diveAnim = 59;
                            } else {
                                diveAnim = 57;
                            }
                            // A pause overrides the choice: boostFuel 2 gives 70 or 57 by
                            // ballSpeed, and anything else gives 69.
                            if (paused) {
                                if (boostFuel == 2) {
                                    diveAnim = ballSpeed > 2560 ? 70 : 57;
                                } else {
                                    diveAnim = 69;
                                }
                            }
                            prepareDive(index);
                            // After prepareDive, animation 59 becomes 61 when the slot is above
                            // its target in y.
                            if (diveAnim == 59 && posY[index] < targetY[index]) {
                                diveAnim = 61;
                            }
                            if (diveAnim != -1) {
                                setAnimation(index, diveAnim, actionCodes[index]);
                            }
                            moveToTarget(index, carSpeed2[index]);
                            return;
                        }
                        // Without a dive, the slot still chases if flag 9 is set, or flag 128 is
                        // set with the attacker in mode 11 and no pause, or flag 4 is set with a
                        // slow ball. The same reach box and bands as mode 12 also apply.
                        if ((hasGameFlag(9) || !paused && hasGameFlag(128) && attackIndex != -1 && aiMode[indexA[attackIndex]] == 11 || hasGameFlag(4) && carSpeed[playerIndex] < 1536)
                                && ballSpeed <= 12800 && isInReach(index, new int[]{-7424, -6400, 7424, 6400}, playerIndex)
                                && (posX[playerIndex] > 94208 || posX[playerIndex] < 16384) && posY[playerIndex] > 14592 && posY[playerIndex] < 28416) {
                            targetX[index] = posX[playerIndex];
                            targetY[index] = posY[playerIndex];
                            setAnimation(index, 57, actionCodes[index]);
                            if (ballSpeed > 2560 && !isControllingTeam()) {
                                setAnimation(index, posY[index] < targetY[index] ? 61 : 59, actionCodes[index]);
                            }
                            setAiMode(index, 12);
                            moveToTarget(index, carLane[index]);
                            return;
                        }
                    }
                } else if (aiMode[index] == 9) {
                    // In mode 9, the slot moves while play runs and returns to 56 in mode 0 once
                    // another id has control or the ball is cleared. When stopped, each finished
                    // animation steps 69 to 75, 55 to mode 0, and anything else to 55.
                    if (!isPlayStopped()) {
                        moveToTarget(index, carSpeed2[index]);
                        if (animIds[index] == 56 && (isControllingTeam() && activeIndex != laneIndex[index] || isBallCleared())) {
                            setAiMode(index, 0);
                            setAnimation(index, 56, actionCodes[index]);
                        }
                    } else if (activeFlags[index]) {
                        if (animIds[index] == 55) {
                            setAiMode(index, 0);
                        } else if (animIds[index] == 69) {
                            setAnimation(index, 75, actionCodes[index]);
                        } else {
                            setAnimation(index, 55, actionCodes[index]);
                        }
                    }
                    // While animation 69 plays, updateHeldBall runs every frame, whether or not
                    // play is stopped.
                    if (animIds[index] == 69) {
                        updateHeldBall(index);
                    }
                }
            }
        }
    }

    /**
     * Steps toward the stored target at the given speed. Once activeFlags is set, a finished 69
     * moves on to 75, and any animation other than 56 puts the slot back in mode 0 with animation
     * 56.
     */
    private static void moveToTarget(int index, int speed) {
        stepTowards(index, targetX[index], targetY[index], speed);
        if (activeFlags[index]) {
            if (animIds[index] == 69) {
                setAnimation(index, 75, actionCodes[index]);
                return;
            }
            if (animIds[index] != 56) {
                setAiMode(index, 0);
                setAnimation(index, 56, actionCodes[index]);
            }
        }
    }

}
