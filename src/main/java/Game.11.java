/*
 * Per-frame state handlers for the units of a match, all working on static parallel arrays indexed
 * by unit number, with entityIndex translating the indices kept in cursorTarget, activeIndex,
 * dropIndex and blockTarget into those unit numbers. Each handler serves one aiMode value. On its
 * first call it turns the unit, picks an animation and switches state. On later calls it moves the
 * unit, watches done[] to chain animations, and finally returns the unit to state 0 or 7. A unit
 * takes the ball by clearing the shared ballFree flag, usually also setting its own flipped flag,
 * so later units in the same frame find it taken. updateUnitStance can hand a frame on to
 * updateUnitMove or updateUnitCharge, and updateUnitSkill always runs chooseMapMode first so that
 * buttonMask holds the action to perform.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    /**
     * Length of one step: computeNextStep moves unitNextX by this much forward or toward the
     * target, and uses the same literal 0x6400 for its vertical step when it has no target.
     */
    public static final int POINT_SCALE = 0x6400;

    /**
     * Indexed by difficulty. In updateUnitAi the entry is added to the damage-based chance that a
     * type 1 hit takes the ball, so difficulty 1 with a damage term of 5 gives a threshold of 85.
     */
    public static final int[] spawnChances = {50, 80, 100};
    public static final int[] difficultyBonus = {20, 30, 40};
    public static final int[] difficultyDelays = {3, 2, 1};
    public static final int[] valueTable;

    public static DirectGraphics gr;

    public static int gameState;
    public static int menuState;
    public static int tick;

    public static Random random;

    public static int keyCode;
    public static int keyFlags;

    static long ellapsedTime;
    static int difficulty;
    static boolean finished;
    /**
     * Maps the indices held in cursorTarget, activeIndex, dropIndex and blockTarget to the unit
     * numbers used with posX, aiMode and the other per-unit arrays.
     */
    static int[] entityIndex;
    /**
     * Unit number that the handlers chase and face; computeNextStep steers toward it, and several
     * handlers test overlap against it.
     */
    static int playerIndex;

    static Image backgroundImage;

    static int backgroundOffsetX;
    static int backgroundOffsetY;
    static int backgroundSpriteIndex;
    static int backgroundFrameCounter;

    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int closestCarIndex;
    public static int closestAiCarIndex;
    public static int minBallDistance;
    public static int pauseStateCounter;
    public static int pauseStateCounter2;
    public static int unpauseCounter;
    public static int pulseStateCounter;

    static final int[][] positionTable;
    public static char[] textBuffer;
    public static final int[][] formationTable;

    public static int[] actionCodes;
    public static int[] animIds;
    /**
     * Per-unit flag read after movePlayer or setUnitAnimation; the handlers treat true as the
     * moment to chain to the next animation or to leave their state.
     */
    public static boolean[] done;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] laneIndex;
    public static int[] carSpeed;
    /**
     * Per-unit state code; each handler compares it with its own code (5, 23, 15, 16) to tell its
     * first call from later ones.
     */
    public static int[] aiMode;
    public static int[] deltaX;
    public static int[] deltaY;
    public static int attackIndex;
    public static int activeIndex;
    public static int ballSpeed;
    public static int[] carFlags;
    public static boolean[] carIsAi;
    /**
     * Set when a unit takes the ball by clearing ballFree; while it is set, the handlers run their
     * follow-through branch instead of their approach branch.
     */
    public static boolean[] flipped;
    public static int[] markTargets;
    public static int[] cursorTarget;
    public static int[] carSpeed2;
    public static int[] carDamage;
    public static int[] directions;
    /**
     * Per-unit frame counter: decideUnitAction runs its setup only when it is 0 and raises it to
     * 1, while updateUnitStance and updateUnitFire count it down once per call and fire actions at
     * fixed values such as 5, 3 and 0.
     */
    public static int[] actionTimer;
    public static int[] boostTimer;
    /**
     * Marks that the unit's current action has already registered a contact, so updateUnitAi and
     * decideUnitAction act on at most one contact per action; it is cleared when the action
     * starts.
     */
    public static boolean[] dribbling;
    /**
     * Shared flag: every claim path requires it true and sets it false, so the first unit to claim
     * in a frame wins and later units see it cleared.
     */
    public static boolean ballFree;
    static boolean blocked;
    static boolean moveLocked;
    public static boolean[] attacksRight;
    static int[] blockTarget;
    public static int[] actionType;
    public static boolean[] carActive;
    public static int[] passCooldown;
    static int[] unitNextX;
    static int[] unitNextY;
    public static int[] moveKind;
    /**
     * For units whose carIsAi is true, updateUnitStance copies these into attackActive and
     * guardActive; updateUnitMove clears firePending and updateUnitCharge clears movePending when
     * they start.
     */
    public static boolean firePending;
    public static boolean movePending;
    public static int dropIndex;
    public static boolean paused;
    /**
     * Selected action value written by chooseMapMode; the handlers compare it against single
     * values such as 16, 256, 2048, 4096 and 131072 to pick animations and branches.
     */
    public static int buttonMask;
    static int lastCarIndex;

    /**
     * Runs a unit in state 5 or 23. The first call, made while aiMode holds any other value, aims
     * the unit and starts the action; later calls move it and test contact with the playerIndex
     * unit or the cursorTarget unit.
     */
    private static void updateUnitAi(int carIdx, int targetIdx) {
        // With targetIdx 49 the unit heads for the playerIndex unit in state 23 and takes its
        // animation from computeNextStep; otherwise it faces its cursorTarget unit in state 5 and
        // targetIdx is used as the animation.
        if (aiMode[carIdx] != 5 && aiMode[carIdx] != 23) {
            if (targetIdx == 49) {
                targetIdx = computeNextStep(carIdx, true);
                
                directions[carIdx] = (posX[carIdx] < posX[playerIndex] ? 1 : 3);
                actionCodes[carIdx] = (posX[carIdx] < posX[playerIndex] ? 0 : 1);
                
                setCarState(carIdx, 23);
                moveLocked = false;
                
                SpriteSheet.playSound(7);
            } else {
                // With no cursorTarget (-1) the unit faces unit 0 instead. Direction 1 pairs with
                // actionCode 0 and direction 3 with actionCode 1, as everywhere in this class.
                final int playerX = (cursorTarget[carIdx] != -1 ? posX[entityIndex[cursorTarget[carIdx]]] : posX[0]);
                directions[carIdx] = (posX[carIdx] < playerX ? 1 : 3);
                actionCodes[carIdx] = ((posX[carIdx] < playerX) ? 0 : 1);
                
                setCarState(carIdx, 5);
            }
            
            // Reset for each new action so that a fresh contact can register below; passCooldown
            // is set to 40 at the same time.
            dribbling[carIdx] = false;
            carActive[carIdx] = true;
            
            setUnitAnimation(carIdx, targetIdx, actionCodes[carIdx]);
            
            passCooldown[carIdx] = 40;
        }
        
        // Animation 47 steps to 48 once the unit holds flipped.
        if (flipped[carIdx] && animIds[carIdx] == 47) {
            animIds[carIdx] += 1;
        }
        
        movePlayer(carIdx);
        
        // In state 23 the unit's deltaX is taken back out of posX, and its magnitude becomes the
        // speed toward the point computeNextStep stored; for example, deltaX -300 gives speed 300.
        if (aiMode[carIdx] == 23) {
            posX[carIdx] -= deltaX[carIdx];
            
            carSpeed[carIdx] = ((deltaX[carIdx] < 0) ? -deltaX[carIdx] : deltaX[carIdx]);
            
            moveTowardTarget(carIdx, unitNextX[carIdx], unitNextY[carIdx], carSpeed[carIdx], 0, false);
        }
        
        // Contact checks run only while the ball is free, the unit has not registered a contact
        // yet this action, isDisabled() holds, and the active index is this unit's cursorTarget.
        if (ballFree) {
            if (dribbling[carIdx]) {
                //do nothing
            } else if (isDisabled()) {
                if (activeIndex == cursorTarget[carIdx]) {
                    int hitType = 0;
                    
                    // hitType 1 is overlap with the playerIndex unit. hitType 2 is a hitbox
                    // overlap with the cursorTarget unit when that unit is not in aiMode 1. Either
                    // one sets dribbling, so the contact counts once.
                    if (boundsOverlap(carIdx, null, playerIndex)) {
                        dribbling[carIdx] = true;
                        hitType = 1;
                    } else if (hitBoxOverlap(carIdx, entityIndex[cursorTarget[carIdx]])) {
                        if (aiMode[entityIndex[cursorTarget[carIdx]]] != 1) {
                            dribbling[carIdx] = true;
                            hitType = 2;
                        }
                    }
                    
                    if (animIds[carIdx] == 47) {
                        int chance = 0;
                        
                        if (hitType > 0) {
                            // The damage gap is divided by four through an arithmetic shift: 60
                            // against 20 gives 10, and a negative gap such as -5 gives -2.
                            chance = (carDamage[carIdx] - carDamage[entityIndex[activeIndex]]) >> 2;
                        }
                        
                        // A type 1 hit takes the ball only on a roll below chance plus
                        // spawnChances[difficulty]; at difficulty 0 with chance 10, the roll must
                        // be under 60. A type 2 hit always takes the ball, with effect 32768
                        // instead of 1.
                        if (hitType == 1 && randomRange(0, 100) < chance + spawnChances[difficulty]) {
                            ballFree = false;
                            
                            applyUnitEffect(carIdx, 1, 2);
                            
                            blocked = false;
                            
                            triggerEffect(2, 0, carIsAi[carIdx]);
                        } else if (hitType == 2) {
                            ballFree = false;
                            
                            applyUnitEffect(carIdx, 32768, 2);
                            
                            blocked = false;
                            
                            triggerEffect(2, 0, carIsAi[carIdx]);
                        }
                    } else if (aiMode[carIdx] == 23 && hitType > 0) {
                        ballFree = false;
                        
                        applyUnitEffect(carIdx, 32768, 2);
                        
                        moveLocked = false;
                        
                        triggerEffect(2, 0, carIsAi[carIdx]);
                    }
                }
            }
        }
        
        // When the action ends, the unit goes to state 0 with animation 1 if it holds the ball and
        // animation 0 otherwise, and the keys are cleared.
        if (done[carIdx]) {
            if (!flipped[carIdx]) {
                if (!isStopped()) {
                    setCarState(carIdx, 0);
                    
                    setUnitAnimation(carIdx, 0, actionCodes[carIdx]);
                } else {
                    setCarState(carIdx, 0);
                    
                    setUnitAnimation(carIdx, 0, actionCodes[carIdx]);
                }
            } else {
                setCarState(carIdx, 0);
                
                setUnitAnimation(carIdx, 1, actionCodes[carIdx]);
            }
            
            clearKeys();
        }
    }
    
    /**
     * Stores in unitNextX and unitNextY a point one step from the unit, and returns the animation
     * that matches the step: 50 when the step goes toward smaller y, 51 toward larger y, and 49
     * for a level step.
     */
    private static int computeNextStep(int unit, boolean toTarget) {
        int resultType;
        int deltaX;
        int deltaY;
        int distance;
        
        // Without a target the step follows the unit's facing: one POINT_SCALE forward, toward
        // smaller x when actionCode is 1, plus one step toward smaller y for direction 0 or larger
        // y for direction 2.
        if (!toTarget) {
            if (directions[unit] == 0) {
                resultType = 50;
                unitNextY[unit] = posY[unit] - 0x6400;
            } else if (directions[unit] == 2) {
                resultType = 51;
                unitNextY[unit] = posY[unit] + 0x6400;
            } else {
                resultType = 49;
                unitNextY[unit] = posY[unit];
            }
            
            unitNextX[unit] = posX[unit] + ((actionCodes[unit] == 1) ? -POINT_SCALE : POINT_SCALE);
            
            return resultType;
        }
        
        // With a target the step aims at the playerIndex unit, and estimateDistance supplies the
        // length used to classify and scale the step.
        deltaX = posX[playerIndex] - posX[unit];
        deltaY = posY[playerIndex] - posY[unit];
        
        distance = estimateDistance(posX[unit], posY[unit], posX[playerIndex], posY[playerIndex]);
        
        final int absDeltaX = (deltaX < 0) ? -deltaX : deltaX;
        final int absDeltaY = (deltaY < 0) ? -deltaY : deltaY;
        
        // Mostly vertical case, when twice |dx| is below the distance. x moves exactly half a step
        // toward the target, since dx*POINT_SCALE/(2|dx|) is ±12800. y moves about 0.808 of a
        // step: dy 1000 gives divisor 1237 and a y step of 20695. A zero dx, or a dy small enough
        // to make the divisor 0, leaves that axis unchanged instead of dividing by zero.
        if (absDeltaX << 1 < distance) {
            resultType = (deltaY < 0) ? 50 : 51;
            final int denominator = absDeltaX << 1;
            unitNextX[unit] = (denominator == 0) ? posX[unit] : posX[unit] + deltaX * POINT_SCALE / denominator;
            final int divisor = absDeltaY * 1000 / 808;
            unitNextY[unit] = (divisor == 0) ? posY[unit] : posY[unit] + deltaY * POINT_SCALE / divisor;
        } else {
            // Otherwise the step is level (49) when twice |dy| is also below the distance, and
            // diagonal (50 or 51) when neither axis is small.
            if (absDeltaY << 1 < distance) {
                resultType = 49;
            } else {
                resultType = (deltaY < 0) ? 50 : 51;
            }
            
            unitNextX[unit] = posX[unit];
            unitNextY[unit] = posY[unit];
            
            // The step is one POINT_SCALE along the line to the target. With dx 3000 and dy 4000,
            // if estimateDistance gives 5000, then x moves +15360 and y moves +20480, and since
            // neither doubled delta is below 5000 the animation is 51. A zero distance leaves the
            // point on the unit.
            if (distance != 0) {
                unitNextX[unit] = posX[unit] + deltaX * POINT_SCALE / distance;
                unitNextY[unit] = posY[unit] + deltaY * POINT_SCALE / distance;
            }
        }
        
        return resultType;
    }
    
    /**
     * On its first call (actionTimer 0) this picks an animation from moveKind, or from the
     * actionType of the cursorTarget unit. On later calls it moves the unit, and the first time
     * the unit moves with a target found, it puts that target into state 2.
     */
    private static void decideUnitAction(int unitIdx) {
        // Raising the timer to 1 limits this setup to one call per action; nothing in this method
        // lowers it again.
        if (actionTimer[unitIdx] == 0) {
            actionTimer[unitIdx]++;
            
            dribbling[unitIdx] = false;
            
            if (moveKind[unitIdx] == -1) {
                if (actionType[unitIdx] != 4) {
                    setUnitAnimation(unitIdx, 26, actionCodes[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 0, actionCodes[unitIdx]);
                }
            } else if (moveKind[unitIdx] == 0) {
                setUnitAnimation(unitIdx, 54, actionCodes[unitIdx]);
            } else if (moveKind[unitIdx] == 7) {
                setUnitAnimation(unitIdx, 54, actionCodes[unitIdx]);
            } else if (moveKind[unitIdx] == 3) {
                setUnitAnimation(unitIdx, 26, actionCodes[unitIdx]);
            } else if (moveKind[unitIdx] == 1) {
                setUnitAnimation(unitIdx, 82, actionCodes[unitIdx]);
            } else if (moveKind[unitIdx] == 4) {
                if (buttonMask == 2048 || buttonMask == 4096 || buttonMask == 256) {
                    setUnitAnimation(unitIdx, 89, actionCodes[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 33, actionCodes[unitIdx]);
                }
            } else {
                // Any other moveKind depends on the target. With no cursorTarget the action ends
                // at once in state 0, without moving. A target whose actionType is 1 or 3 gets
                // animation 52; any other target gets 54.
                if (moveKind[unitIdx] == 5 || moveKind[unitIdx] == 6) {
                    setUnitAnimation(unitIdx, 26, actionCodes[unitIdx]);
                } else if (cursorTarget[unitIdx] == -1) {
                    setCarState(unitIdx, 0);
                    
                    return;
                } else if (actionType[entityIndex[cursorTarget[unitIdx]]] == 0) {
                    setUnitAnimation(unitIdx, 54, actionCodes[unitIdx]);
                } else if (actionType[entityIndex[cursorTarget[unitIdx]]] == 1) {
                    setUnitAnimation(unitIdx, 52, actionCodes[unitIdx]);
                } else if (actionType[entityIndex[cursorTarget[unitIdx]]] == 3) {
                    setUnitAnimation(unitIdx, 52, actionCodes[unitIdx]);
                } else {
                    setUnitAnimation(unitIdx, 54, actionCodes[unitIdx]);
                }
            }
        }
        
        // A finished animation 52 chains into 54 and the action goes on; any other finished
        // animation returns the unit to animation 0 and state 0. Both paths skip movement for this
        // frame.
        if (done[unitIdx]) {
            if (animIds[unitIdx] == 52) {
                setUnitAnimation(unitIdx, 54, actionCodes[unitIdx]);
                
                return;
            } else {
                setUnitAnimation(unitIdx, 0, actionCodes[unitIdx]);
                setCarState(unitIdx, 0);
                
                return;
            }
        }
        
        movePlayer(unitIdx);
        
        // Contact is checked only on frames where movePlayer left a nonzero deltaX or deltaY.
        if (deltaX[unitIdx] != 0 || deltaY[unitIdx] != 0) {
            int targetIdx = findTargetIndex(unitIdx, true);
            
            // A found target is affected only if it is idle (aiMode 0) and not holding the ball.
            // This happens only once per action, because dribbling is then set.
            if (targetIdx != -1 && !dribbling[unitIdx] && aiMode[entityIndex[targetIdx]] == 0 && !flipped[entityIndex[targetIdx]]) {
                dribbling[unitIdx] = true;
                setCarState(entityIndex[targetIdx], 2);
                moveKind[entityIndex[targetIdx]] = 0;
            }
        }
    }
    
    /**
     * Runs state 15. The first call faces the attack direction, applies effect 262144 and picks
     * the start animation. Later calls move the unit, take a free ball when the animation ends,
     * and then kick.
     */
    private static void updateUnitMove(int idx) {
        // Any bit of 0x7FFF0000 set in carFlags ends the state at once; the same test opens the
        // other handlers.
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setCarState(idx, 0);
        } else {
            if (aiMode[idx] != 15) {
                directions[idx] = (attacksRight[idx] ? 1 : 3);
                actionCodes[idx] = (attacksRight[idx] ? 0 : 1);
                
                firePending = false;
                
                applyUnitEffect(idx, 262144, 1);
                
                int animation = 41;
                
                // The default animation is 41. boostTimer 2 always gives 37; boostTimer 1 gives 37
                // only past x 0x13C00 when attacking right, or below x 0x6600 when attacking left.
                if (boostTimer[idx] == 2) {
                    animation = 37;
                } else if (boostTimer[idx] == 1) {
                    if (attacksRight[idx] && posX[idx] > 0x13C00 || !attacksRight[idx] && posX[idx] < 0x6600) {
                        animation = 37;
                    } else {
                        animation = 41;
                    }
                }
                
                // These buttonMask values replace the boost choice with animation 86.
                if (buttonMask == 2048) {
                    animation = 86;
                } else if (buttonMask == 131072) {
                    animation = 86;
                } else if (buttonMask == 4096) {
                    animation = 86;
                } else if (buttonMask == 16) {
                    animation = 86;
                }
                
                setUnitAnimation(idx, animation, actionCodes[idx]);
            } else {
                // While isDisabled() holds, only the unit whose laneIndex matches activeIndex
                // keeps running.
                if (isDisabled() && activeIndex != laneIndex[idx]) {
                    setCarState(idx, 0);
                    
                    setUnitAnimation(idx, 0, actionCodes[idx]);
                    
                    return;
                }
                
                if (!flipped[idx]) {
                    movePlayer(idx);
                    
                    if (done[idx]) {
                        // At the end of the run-up the unit takes the ball if it is free and
                        // neither isDisabled() nor isCrashed() holds; otherwise it goes back to
                        // idle.
                        if (ballFree && !isDisabled() && !isCrashed()) {
                            ballFree = false;
                            flipped[idx] = true;
                            
                            applyUnitEffect(idx, 1, 1);
                        } else {
                            setCarState(idx, 0);
                            setUnitAnimation(idx, 0, actionCodes[idx]);
                        }
                    }
                }
                
                // This also runs in the same frame the ball was taken: the animation advances by
                // one, the state becomes 4, and performKick is called.
                if (flipped[idx]) {
                    setUnitAnimation(idx, animIds[idx] + 1, actionCodes[idx]);
                    setCarState(idx, 4);
                    
                    performKick(idx);
                }
            }
        }
    }
    
    /**
     * Runs state 16. The first call faces the playerIndex unit, clears movePending, starts
     * animation 23, stores the nearest car in markTargets and applies effect 524288. Later calls
     * wait for animation 23 to end, try to take the free ball, and call performShoot on every
     * frame the state continues.
     */
    private static void updateUnitCharge(int idx) {
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setCarState(idx, 0);
        } else {
            if (aiMode[idx] != 16) {
                directions[idx] = (posX[playerIndex] >= posX[idx] ? 1 : 3);
                actionCodes[idx] = (posX[playerIndex] >= posX[idx] ? 0 : 1);
                
                movePending = false;
                
                setUnitAnimation(idx, 23, actionCodes[idx]);
                
                markTargets[idx] = findNearestCar(idx, -1, false);
                
                applyUnitEffect(idx, 524288, 1);
            } else {
                // Only the end of animation 23 decides the outcome: taking the ball sets flipped
                // and applies effect 2, while failing returns the unit to idle without shooting.
                if (done[idx] && animIds[idx] == 23) {
                    if (ballFree && !isDisabled() && !isCrashed()) {
                        ballFree = false;
                        flipped[idx] = true;
                        
                        applyUnitEffect(idx, 2, 1);
                        
                        triggerEffect(2, 0, carIsAi[idx]);
                    } else {
                        setCarState(idx, 0);
                        setUnitAnimation(idx, 0, actionCodes[idx]);
                        
                        return;
                    }
                }
                
                performShoot(idx);
            }
        }
    }
    
    /**
     * Positions the unit each frame behind the playerIndex unit and decides when to start a move
     * (updateUnitMove) or a charge (updateUnitCharge). It also takes a free ball when actionTimer
     * reaches 0 and finishes the follow-through once flipped is set.
     */
    private static void updateUnitStance(int idx) {
        boolean attackActive = false;
        boolean guardActive = false;
        
        // Leaves at once when carFlags has high bits set and state bit 8 is clear, or whenever
        // state bit 32 is set, because && binds before ||.
        if ((carFlags[idx] & 0x7FFF0000) != 0 && !hasStateBits(8) || hasStateBits(32)) {
            setCarState(idx, 0);
        } else {
            if (isDisabled() && activeIndex != idx) {
                setCarState(idx, 0);
            } else {
                updateInputFlags();
                
                // Units whose carIsAi is true act on the pending flags; the others roll their own
                // choices below.
                if (carIsAi[idx]) {
                    attackActive = firePending;
                    guardActive = movePending;
                }
                
                if (!flipped[idx]) {
                    if (hasStateBits(8)) {
                        setCarState(idx, 0);
                        
                        return;
                    }
                    
                    if (!carIsAi[idx]) {
                        // At timer 3, a roll under 80 attacks when x is below 0x6600, and a roll
                        // under 30 attacks when x is below 0xDC00. At timer 5 or 0, a roll under
                        // 20 guards. For example, x 0x7000 with roll 25 attacks, and with roll 50
                        // does nothing.
                        if (actionTimer[idx] == 3) {
                            int attackChance = randomRange(0, 100);
                            
                            if (posX[idx] < 0x6600 && attackChance < 80) {
                                attackActive = true;
                                guardActive = false;
                            } else if (posX[idx] < 0xDC00 && attackChance < 30) {
                                attackActive = true;
                                guardActive = false;
                            }
                        } else if ((actionTimer[idx] == 5 || actionTimer[idx] == 0)
                                && randomRange(0, 100) < 20) {
                            guardActive = true;
                            attackActive = false;
                        }
                    }
                    
                    // While paused, only the listed buttonMask values can start an attack, and
                    // guarding is off.
                    if (paused) {
                        attackActive = false;
                        guardActive = false;
                        
                        if (buttonMask == 1024 || buttonMask == 2048 || buttonMask == 4096 || buttonMask == 16) {
                            attackActive = true;
                            guardActive = false;
                        }
                    }
                    
                    if (animIds[idx] == 12 || animIds[idx] == 12) {
                        animIds[idx] = 2;
                    }
                    
                    // Animation 12 is reset to 2 before walking, so the check after walking can
                    // set it again from this frame's movement.
                    int prevX = posX[idx];
                    
                    // With buttonMask 4096 the unit walks to 3584 behind the blockTarget unit,
                    // against its own attack direction, with the last argument lowered by 11.
                    // Otherwise it walks to carSpeed2 behind the playerIndex unit's target x.
                    if (buttonMask == 4096) {
                        walkToward(idx, posX[entityIndex[blockTarget[idx]]] + (attacksRight[idx] ? -3584 : 3584), targetY[playerIndex], actionTimer[idx] - 11);
                    } else {
                        walkToward(idx, targetX[playerIndex] + (attacksRight[idx] ? -carSpeed2[idx] : carSpeed2[idx]), targetY[playerIndex], actionTimer[idx]);
                    }
                    
                    // After any horizontal move, animation 2 stays only when the step is exactly
                    // plus or minus carSpeed2; every other step size switches it to 12.
                    if (animIds[idx] == 2 && prevX != posX[idx]) {
                        if (posX[idx] - prevX <= carSpeed2[idx] && posX[idx] - prevX >= -carSpeed2[idx]) {
                            if (posX[idx] - prevX < carSpeed2[idx] && posX[idx] - prevX > -carSpeed2[idx]) {
                                animIds[idx] = 12;
                            }
                        } else {
                            animIds[idx] = 12;
                        }
                    }
                    
                    // The ball is taken only on the frame actionTimer is 0. A guarding unit with
                    // no boost shoots with animation 23. Otherwise animation 78 is used, raised to
                    // 80 when the unit's y is at or past the active unit's y, or, with no active
                    // index, when y is below 0x5A00.
                    if (ballFree && !flipped[idx] && actionTimer[idx] == 0 && !isCrashed()) {
                        if (guardActive && boostTimer[idx] == 0) {
                            triggerEffect(2, 0, carIsAi[idx]);
                            performShoot(idx);
                            setUnitAnimation(idx, 23, actionCodes[idx]);
                        } else {
                            setUnitAnimation(idx, boostTimer[idx] != 0 ? 78 : 78, actionCodes[idx]);
                            if (activeIndex != -1 && posY[idx] >= posY[entityIndex[activeIndex]] || activeIndex == -1 && posY[idx] < 0x5A00) {
                                setUnitAnimation(idx, animIds[idx] + 2, actionCodes[idx]);
                            }
                        }
                        
                        ballFree = false;
                        flipped[idx] = true;
                        
                        applyUnitEffect(idx, 1, 1);
                    }
                    
                    // Each buttonMask value opens the move window up to its own timer limit. Since
                    // the timer falls each frame, 4096 calls updateUnitMove on every frame with
                    // the timer at 11 or less; 4096 also records blockTarget in lastCarIndex.
                    if (buttonMask == 2048 && actionTimer[idx] <= 8
                            || buttonMask == 4096 && actionTimer[idx] <= 11
                            || buttonMask == 16 && actionTimer[idx] <= 4
                            || buttonMask == 131072 && actionTimer[idx] <= 8
                            || actionTimer[idx] == 3 && attackActive) {
                        updateUnitMove(idx);
                        
                        if (buttonMask == 4096) {
                            lastCarIndex = blockTarget[idx];
                        }
                    } else if (actionTimer[idx] == 5 && guardActive && ballSpeed > 0x1000) {
                        updateUnitCharge(idx);
                    }
                    
                    // The timer falls once per frame, but only while the unit is not holding the
                    // ball.
                    actionTimer[idx]--;
                }
                
                // Follow-through: the unit returns to state 0 if carIsAi is true and to state 7
                // otherwise. This happens after animation 78 or 80 ends, after animation 76 ends
                // when boosted, or at once for other animations; animation 23 keeps the unit here.
                if (flipped[idx]) {
                    int nextState = carIsAi[idx] ? 0 : 7;
                    
                    if (animIds[idx] == 78 || animIds[idx] == 80) {
                        if (done[idx]) {
                            setUnitAnimation(idx, 1, actionCodes[idx]);
                            setCarState(idx, nextState);
                        } else {
                            movePlayer(idx);
                        }
                    } else if (boostTimer[idx] > 0) {
                        if (animIds[idx] != 76) {
                            setUnitAnimation(idx, 76, actionCodes[idx]);
                        } else if (done[idx]) {
                            setUnitAnimation(idx, 1, actionCodes[idx]);
                            setCarState(idx, nextState);
                        }
                    } else if (animIds[idx] != 23) {
                        setUnitAnimation(idx, 1, actionCodes[idx]);
                        setCarState(idx, nextState);
                    }
                    
                    // Only once the unit's aiMode equals that exit state does it chain into a kick
                    // or a shot, or else clear both pending flags.
                    if (aiMode[idx] == nextState) {
                        if (attackActive) {
                            performKick(idx);
                        } else if (guardActive) {
                            performShoot(idx);
                        } else {
                            movePending = false;
                            firePending = false;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Moves the unit sideways toward its attack direction by up to twice carSpeed2 per frame
     * target. It slows when far ahead of the playerIndex unit and stops near the x limits; y is
     * kept.
     */
    private static void updateUnitSweep(int idx) {
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setCarState(idx, 0);
        } else {
            // While isDisabled() holds, the unit stops if the active unit's carIsAi differs from
            // its own.
            if (isDisabled() && activeIndex != -1 && carIsAi[entityIndex[activeIndex]] != carIsAi[idx]) {
                setCarState(idx, 0);
            } else {
                // With buttonMask 131072 the unit does not move; it only returns animation 46 to 0
                // once it ends.
                if (buttonMask == 131072) {
                    if (animIds[idx] == 46 && done[idx]) {
                        setUnitAnimation(idx, 0, actionCodes[idx]);
                    }
                    
                    return;
                }
                
                // Twice carSpeed2 in the attack direction; for example, carSpeed2 512 gives 1024.
                int offset = (attacksRight[idx] ? carSpeed2[idx] << 1 : -carSpeed2[idx] << 1);
                
                int val = posX[idx] + offset;
                
                // The offset is dropped past x 0x17000 when attacking right, or when the stored
                // targetX is under 0x4000 when attacking left. Being more than 0x2600 ahead of the
                // playerIndex unit in the attack direction quarters it, so 1024 becomes 256.
                if (attacksRight[idx] && val > 0x17000 || !attacksRight[idx] && targetX[idx] < 0x4000) {
                    offset = 0;
                } else if (attacksRight[idx] && posX[idx] - posX[playerIndex] > 0x2600 || !attacksRight[idx]
                        && posX[idx] - posX[playerIndex] < -0x2600) {
                    offset >>= 2;
                }
                
                targetX[idx] = posX[idx] + offset;
                targetY[idx] = posY[idx];
                
                if (animIds[idx] == 12 || animIds[idx] == 12) {
                    animIds[idx] = 2;
                }
                
                int prevX = posX[idx];
                
                moveTowardTarget(idx, targetX[idx], targetY[idx], 1280, 1, false);
                
                // Any horizontal movement this frame leaves animation 12, since both branches set
                // it.
                if (animIds[idx] == 2 && prevX != posX[idx]) {
                    if (posX[idx] - prevX >= carSpeed2[idx] || posX[idx] - prevX <= -carSpeed2[idx]) {
                        animIds[idx] = 12;
                    } else if (posX[idx] - prevX < carSpeed2[idx] && posX[idx] - prevX > -carSpeed2[idx]) {
                        animIds[idx] = 12;
                    }
                }
            }
        }
    }
    
    /**
     * Runs two ways. With boostTimer set, it plays animation 19 then 20 and ends in state 7,
     * taking the ball on contact with the playerIndex unit when attackIndex is its lane. Without
     * boost, it takes a free ball on contact or when unit 0 sits on its target, plays 15 or 17 and
     * then 16 or 18, and ends in state 7.
     */
    private static void updateUnitFire(int idx) {
        boolean isDropped = false;
        
        if ((carFlags[idx] & 0x7FFF0000) != 0) {
            setCarState(idx, 0);
        } else {
            if (isDisabled() && activeIndex != -1 && carIsAi[entityIndex[activeIndex]] != carIsAi[idx]) {
                setCarState(idx, 0);
            } else {
                if (boostTimer[idx] > 0) {
                    if (animIds[idx] == 19) {
                        if (done[idx]) {
                            setUnitAnimation(idx, 20, actionCodes[idx]);
                        }
                    } else if (animIds[idx] == 20) {
                        if (done[idx]) {
                            setCarState(idx, 7);
                            setUnitAnimation(idx, 0, actionCodes[idx]);
                        }
                    } else if (actionTimer[idx] <= 5) {
                        directions[idx] = (posX[playerIndex] >= posX[idx] ? 1 : 3);
                        actionCodes[idx] = (posX[playerIndex] >= posX[idx] ? 0 : 1);
                        
                        setUnitAnimation(idx, 19, actionCodes[idx]);
                    } else {
                        setUnitAnimation(idx, 0, actionCodes[idx]);
                    }
                    
                    actionTimer[idx]--;
                    
                    if (ballFree && !isDisabled()) {
                        if (boundsOverlap(idx, null, playerIndex) && attackIndex == laneIndex[idx]) {
                            ballFree = false;
                            flipped[idx] = true;
                            
                            // Taking the ball here also makes this unit's lane both activeIndex
                            // and attackIndex.
                            activeIndex = attackIndex = laneIndex[idx];
                            
                            isDropped = true;
                        }
                    }
                } else {
                    if (ballFree && activeIndex != laneIndex[idx]) {
                        // Requires a free ball whose activeIndex differs from this lane, and
                        // either overlap with the playerIndex unit or unit 0 resting exactly on
                        // its own target.
                        if (!isDisabled() && (boundsOverlap(idx, null, playerIndex) || posX[0] == targetX[0] && targetY[0] == posY[0])) {
                            ballFree = false;
                            flipped[idx] = true;
                            
                            applyUnitEffect(idx, 2097152, 1);
                        }
                    }
                    
                    if (flipped[idx]) {
                        if (animIds[idx] != 17 && animIds[idx] != 15) {
                            // Animation 17 is chosen when the dropIndex unit, shifted 16384 toward
                            // the attack direction, lies behind where the unit faces; otherwise 15
                            // is used. Each advances by one when done, and that step raises
                            // isDropped.
                            int offset = attacksRight[idx] ? 16384 : -16384;
                            int animation = 15;
                            
                            if (posX[entityIndex[dropIndex]] + offset < posX[idx] && directions[idx] == 1
                                    || posX[entityIndex[dropIndex]] + offset > posX[idx] && directions[idx] == 3) {
                                animation = 17;
                            }
                            
                            setUnitAnimation(idx, animation, actionCodes[idx]);
                        } else if (done[idx]) {
                            setUnitAnimation(idx, animIds[idx] + 1, actionCodes[idx]);
                            
                            isDropped = true;
                        }
                    } else if (animIds[idx] == 16 || animIds[idx] == 18) {
                        if (done[idx]) {
                            setCarState(idx, 7);
                        }
                    } else {
                        setUnitAnimation(idx, 0, actionCodes[idx]);
                        
                        // An idle unit facing direction 0 or 2 is turned back to its attack
                        // direction.
                        if (directions[idx] == 0 || directions[idx] == 2) {
                            directions[idx] = (attacksRight[idx] ? 1 : 3);
                            actionCodes[idx] = (attacksRight[idx] ? 0 : 1);
                        }
                    }
                }
                
                // isDropped is raised either by the boosted contact or by reaching 16 or 18, and
                // applies effect 4194304 once in that frame.
                if (isDropped) {
                    applyUnitEffect(idx, 4194304, 1);
                    
                    triggerEffect(2, 0, carIsAi[idx]);
                }
            }
        }
    }
    
    /**
     * Carries out the action that chooseMapMode leaves in buttonMask. Values with a bit in 0x21E1C
     * (such as 16, 2048, 4096, 131072) shoot, values with a bit in 0x101E0 (128, 256) kick, 8192
     * starts a goal kick, and 32768 walks toward x 112640 or 0x300 depending on the attack
     * direction.
     */
    private static void updateUnitSkill(int idx) {
        chooseMapMode(idx);
        
        // 16384 means there is nothing to do. chooseMapMode turns most chosen values into 16384 on
        // the next call, so an action runs for one frame, while 32768 keeps walking every frame.
        if (buttonMask == 16384) {
            return;
        }
        
        if (buttonMask != 1 && buttonMask != 2) {
            if ((buttonMask & 0x21E1C) != 0) {
                performShoot(idx);
            } else if ((buttonMask & 0x101E0) != 0) {
                performKick(idx);
            } else if (buttonMask == 8192) {
                directions[idx] = attacksRight[idx] ? 1 : 3;
                actionCodes[idx] = attacksRight[idx] ? 0 : 1;
                
                startGoalKick(idx);
            } else if (buttonMask == 32768) {
                walkToward(idx, attacksRight[idx] ? 112640 : 0x300, posY[idx], 100);
            }
        } else {
            directions[idx] = attacksRight[idx] ? 1 : 3;
            actionCodes[idx] = attacksRight[idx] ? 0 : 1;
            
            updatePlayer(idx, 2);
        }
    }
    
    /**
     * With buttonMask 0 this picks a new action from the unit's abilities: 4096 when it has both
     * 2048 and 4096, 2048 with only 2048, else 131072 on a roll under 80, else 32768 on a roll
     * under 90, else 16, else 256. A nonzero mask with any bit of 0x200F becomes 128, 32768 stays,
     * and anything else becomes 16384.
     */
    private static void chooseMapMode(int carIdx) {
        int mode = 0;
        
        if (buttonMask == 0) {
            if (hasAbility(carIdx, 2048)) {
                if (hasAbility(carIdx, 4096)) {
                    mode = 4096;
                } else {
                    mode = 2048;
                }
            } else if (randomRange(0, 100) < 80 && hasAbility(carIdx, 131072)) {
                mode = 131072;
            } else if (randomRange(0, 100) < 90 && hasAbility(carIdx, 32768)) {
                mode = 32768;
            } else if (hasAbility(carIdx, 16)) {
                mode = 16;
            } else {
                mode = 256;
            }
        } else if ((buttonMask & 0x200F) != 0) {
            mode = 128;
        } else if (buttonMask == 32768) {
            mode = 32768;
        } else {
            mode = 16384;
        }
        
        buttonMask = mode;
    }
}
