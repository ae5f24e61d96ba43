/*
 * Runs the per-tick behaviour of each player in a football match as small state machines: passing
 * or dribbling moves, kicks, shots, chasing a loose ball, marking an opponent and trapping. All
 * per-unit data lives in parallel static arrays indexed by unit, while team slots are mapped to
 * units through indexA and the ball is itself a unit at ballIndex. Each routine starts its action
 * on the first call (setting an animation and a carState), then on later calls moves the unit by
 * its animation and acts when animFinished turns true. Key input is buffered in firePending and
 * movePending, which applyMoveOrPass turns into a kick or a shot once the current action ends. The
 * ballFree flag is cleared by whichever routine first claims or releases the ball, so each release
 * fires its ball events only once.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every match value in static fields, so all routines share one state and must run on the
 * game thread.
 */
public final class Game extends FullCanvas implements Runnable {
    public static final int[] costLevels = {20, 30, 40};
    public static final int[] thresholds = {30, 60, 100};
    public static final int[] boostCounts = {3, 2, 1};
    /**
     * Only lanes[0] is read here, as the press count after which markPlayer tightens its marking
     * box.
     */
    public static final int[] lanes;
    public static final int[] dribbleLimits;
    /**
     * Added to the current animation id when a kick starts during a pass move, skipping ahead to
     * the kick variant of that animation.
     */
    static int animFrameStep;
    public static GloftSTFO midlet;
    public static Graphics graphics;
    /**
     * Bit mask of held keys; chooseAction uses it as the attribute mask when it is called with
     * mode 0.
     */
    public static int keysHeld;
    public static int mainTimer;
    public static int selectedIndex;
    public static int kickTimer;
    public static Random random;
    public static SpriteSheet[] sprites;
    public static int menuChoice;
    public static int gamePhase;
    /**
     * Maps a team slot to a unit index; slots 0 to 3 belong to one side and slots 4 to 7 to the
     * other.
     */
    static int[] indexA;
    static int[] controlledPlayers;
    /**
     * The ball shares posX and posY with the players, so the ball's position is read as
     * posX[ballIndex] and posY[ballIndex].
     */
    static int ballIndex;
    static Image fieldImage;
    static int cameraX;
    static int cameraY;
    static int scrollX;
    static int scrollY;
    static int viewWidth;
    static int viewHeight;
    static int fieldOffset;
    public static boolean soundEnabled;
    public static boolean userActionDone;
    public static int matchTime;
    public static boolean aimLocked;
    public static int frameCounter;
    protected static byte[] mapData;
    public static char[] charBuffer;
    public static char[] aux1;
    public static final int[][] formationTable;
    public static int[] spriteIds;
    public static int[] actionCodes;
    public static int[] animIds;
    public static int[] animFrames;
    public static int[] animHold;
    public static boolean[] animFinished;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] slotIndex;
    public static int[] carSpeed2;
    public static int[] carState;
    public static int[] stepX;
    public static int[] stepY;
    /**
     * Read right after checkContact in chaseBall and compared with the reach there to decide
     * whether the ball can be taken.
     */
    public static int lastDistance;
    public static int[] carFlags;
    public static boolean[] carIsAi;
    public static boolean[] hasPossession;
    public static int[] passSlot;
    public static int[] laneIndex;
    public static int[] carSpeed;
    public static int[] carLane;
    public static int[] directions;
    public static int[] actionTimer;
    public static int[][] playerStats;
    public static int[] shotPower;
    public static boolean[] receiverAlerted;
    /**
     * Cleared by whichever routine first takes, kicks or passes the ball, which keeps a second
     * unit from firing the same ball events.
     */
    public static boolean ballFree;
    public static boolean[] attacksRight;
    /**
     * Holds a team slot rather than a unit, or -1 for none, and is always resolved through indexA
     * before use.
     */
    static int[] blockTarget;
    static boolean[] fastFlags;
    public static int[] actionType;
    /**
     * Stands in for the charge key for units without carIsAi set; it is cleared whenever a shot
     * starts.
     */
    public static boolean aiChargeShot;
    public static boolean[] arrived;
    public static int[] guardTimer;
    public static int[] pressCount;
    public static boolean[] carActive;
    public static int[] moveKind;
    /**
     * Set by readActionKeys and consumed by applyMoveOrPass, performKick and performShoot;
     * firePending and movePending are never both left true by readActionKeys.
     */
    public static boolean firePending;
    public static boolean movePending;
    /**
     * 0 for a ground shot, 1 or 2 for a raised one; a non-zero value makes performShoot fire event
     * 1048576 instead of 16.
     */
    public static int shotHeight;
    public static boolean scriptedPlay;
    public static int scriptedAction;
    static int scriptedTarget;

    /**
     * Handles state 1. The first call picks a move with chooseAction and enters that state; later
     * calls count ticks in actionTimer and may break into a kick. When the animation finishes, the
     * unit goes back to state 0 and acts on any buffered key.
     */
    private static void updatePass(int unit, int mode) {
        if (carState[unit] != 1) {
            setUnitAnimation(unit, chooseAction(unit, mode), actionCodes[unit]);
            setCarState(unit, 1);
            // Re-armed for each new move so that the receiver is alerted at most once per move.
            receiverAlerted[unit] = false;
        } else {
            if (!scriptedPlay) {
                readActionKeys();
                // A kick can only break in during animation 30, and only while the unit faces its
                // attacking direction: action code 0 when attacking right, 1 when attacking left.
                if (animIds[unit] == 30 && (attacksRight[unit] ? actionCodes[unit] == 0 : actionCodes[unit] == 1)) {
                    // Units with carIsAi set may kick on a buffered fire during the first eight
                    // ticks; other units get one random roll, on exactly tick 8.
                    if (actionTimer[unit] < 8 && carIsAi[unit]) {
                        if (firePending && (actionCodes[unit] == 0 && attacksRight[unit] || actionCodes[unit] == 1 && !attacksRight[unit])) {
                            performKick(unit);
                        }
                    } else if (actionTimer[unit] == 8 && !carIsAi[unit]) {
                        // Chance to shoot grows the closer the player is to the goal
                        int chance = posX[unit] < 26112 ? 30 : posX[unit] < 56320 ? 20 : 0;
                        if (randomRange(0, 100) < chance) {
                            performKick(unit);
                        }
                    }
                }
            }
            actionTimer[unit]++;
        }
        if (animFinished[unit]) {
            playTeamSound(1, carIsAi[unit]);
            setCarState(unit, 0);
            setUnitAnimation(unit, hasPossession[unit] ? 1 : 0, actionCodes[unit]);
            // Action type 4 (animation 13 from chooseAction) skips the end-of-move team event and
            // the hand-off to the receiver.
            if (actionType[unit] != 4) {
                playTeamEvent(12, 0, carIsAi[unit]);
                if (carIsAi[unit]) {
                    userActionDone = true;
                    setUnitAnimation(controlledPlayers[0], 1, 0);
                }
                // The receiver is only pulled into state 2 if it is not already in state 2 or 23
                // and the ball has not been claimed.
                if (blockTarget[unit] != -1 && ballFree && carState[indexA[blockTarget[unit]]] != 2
                        && carState[indexA[blockTarget[unit]]] != 23) {
                    ballFree = false;
                    setCarState(indexA[blockTarget[unit]], 2);
                    moveKind[indexA[blockTarget[unit]]] = 7;
                }
            }
            // The move ends here, so any fire or move key buffered during it now starts a kick or
            // a shot.
            applyMoveOrPass(unit);
            return;
        }
        // While the animation still runs, a unit holding the ball moves by the frame offsets and
        // alerts its receiver once it comes within pass range.
        if (hasPossession[unit]) {
            moveByAnimation(unit);
            if (!receiverAlerted[unit] && ballFree && blockTarget[unit] != -1 && inPassRange(unit, indexA[blockTarget[unit]])
                    && carState[indexA[blockTarget[unit]]] != 2
                    && carState[indexA[blockTarget[unit]]] != 23) {
                receiverAlerted[unit] = true;
                ballFree = false;
                setCarState(indexA[blockTarget[unit]], 2);
                moveKind[indexA[blockTarget[unit]]] = 2;
            }
        }
    }

    /**
     * Chooses the animation for a new move and sets actionType (2 by default, 1, 3 or 4 for
     * special variants). Mode 0 reads keysHeld; mode 1 rolls rand from randomRange(0, 5); mode 2
     * fixes rand at 5. Both non-zero modes swap keysHeld for a fixed mask. The first matching rand
     * value or key mask in the cascade wins. With mode 0 and no matching key, action 0 is
     * returned.
     */
    private static int chooseAction(int unit, int mode) {
        int action = 0;
        int rand = -1;
        int attrib = keysHeld;
        if (mode == 1) {
            rand = randomRange(0, 5);
            attrib = 268435456;
        } else if (mode == 2) {
            rand = 5;
            attrib = 268435456;
        }
        actionType[unit] = 2;
        // rand 0 or key 2048 or 512 gives 25; rand 1 or key 131072 or 32768 gives 27.
        if (rand != 0 && !hasFlag(attrib, 2048) && !hasFlag(attrib, 512)) {
            if (rand != 1 && !hasFlag(attrib, 131072) && !hasFlag(attrib, 32768)) {
                if (rand != 2 && !hasFlag(attrib, 1025)) {
                    if (rand != 3 && !hasFlag(attrib, 65538)) {
                        if (rand != 4 && !hasFlag(attrib, 16392) && !hasFlag(attrib, 4100)) {
                            if (rand == 5) {
                                int pick;
                                if ((pick = randomRange(0, 4)) == 0) {
                                    action = 25;
                                } else if (pick == 1) {
                                    action = 27;
                                } else if (pick == 2) {
                                    action = 32;
                                } else if (pick == 3) {
                                    action = 34;
                                }
                            }
                        } else {
                            // Looks for a team mate just ahead in the facing direction; facing 0
                            // or 2 leaves diffX at 0, so no pass-through is possible.
                            int passThrough = 0;
                            if (blockTarget[unit] != -1) {
                                int diffX = 0;
                                if (directions[unit] == 1) {
                                    diffX = posX[indexA[blockTarget[unit]]] - posX[unit];
                                } else if (directions[unit] == 3) {
                                    diffX = posX[unit] - posX[indexA[blockTarget[unit]]];
                                }
                                int diffY = posY[unit] - posY[indexA[blockTarget[unit]]];
                                // For example, a unit at x 10000 facing 1 with the target at x
                                // 15000 gives diffX 5000, inside 3584 to 6400; if diffY is also
                                // inside -1536 to 2304, the target is sent into state 2.
                                if (diffX >= 3584 && diffX <= 6400 && diffY >= -1536 && diffY <= 2304) {
                                    passThrough = 1;
                                }
                            }
                            if (passThrough != 0) {
                                action = 25;
                                actionType[unit] = 3;
                                setCarState(indexA[blockTarget[unit]], 2);
                                moveKind[indexA[blockTarget[unit]]] = 2;
                            } else {
                                action = 30;
                            }
                            // A key opposite to the facing direction overrides the move with
                            // animation 13 and type 4, but a target already sent into state 2
                            // above stays there.
                            if (directions[unit] == 1 && hasFlag(attrib, 4100) || directions[unit] == 3 && hasFlag(attrib, 16392)) {
                                actionType[unit] = 4;
                                action = 13;
                            }
                        }
                    } else {
                        // rand 3 or key 65538 picks among 27, 30 and 34; pick 3 gives 27 again
                        // with action type 1.
                        int pick;
                        if ((pick = randomRange(0, 4)) == 0) {
                            action = 27;
                        } else if (pick == 1) {
                            action = 30;
                        } else if (pick == 2) {
                            action = 34;
                        } else if (pick == 3) {
                            action = 27;
                            actionType[unit] = 1;
                        }
                    }
                } else {
                    // rand 2 or key 1025 picks 25 or 30; pick 2 gives 25 with action type 1.
                    int pick;
                    if ((pick = randomRange(0, 3)) == 0) {
                        action = 25;
                    } else if (pick == 1) {
                        action = 30;
                    } else if (pick == 2) {
                        action = 25;
                        actionType[unit] = 1;
                    }
                }
            } else {
                action = 27;
            }
        } else {
            action = 25;
        }
        return action;
    }

    /**
     * Returns true only while keys are held and either a key points toward the side of ballX that
     * the unit faces, or one of the keys 1025, 65538, 4100 or 16392 is down.
     */
    private static boolean shouldDefend(int unit, int ballX) {
        if (keysHeld != 0 && (directions[unit] == 1 && posX[unit] < ballX && (isKeyPressed(2048) || isKeyPressed(131072))
                || directions[unit] == 3 && posX[unit] > ballX && (isKeyPressed(512) || isKeyPressed(32768)) || isKeyPressed(1025) || isKeyPressed(65538) || isKeyPressed(4100)
                || isKeyPressed(16392))) {
            return true;
        }
        return false;
    }

    private static void readActionKeys() {
        // Key 256 takes precedence and cancels a buffered move; if neither key is down, both flags
        // keep their values.
        if (isKeyPressed(256)) {
            firePending = true;
            movePending = false;
            return;
        }
        if (isKeyPressed(8208)) {
            firePending = false;
            movePending = true;
        }
    }

    /**
     * Only units with carIsAi set act on the buffered flags; for any other unit both flags are
     * cleared, so input does not carry over into a later action.
     */
    private static void applyMoveOrPass(int unit) {
        if (firePending && carIsAi[unit]) {
            performKick(unit);
            return;
        }
        if (movePending && carIsAi[unit]) {
            performShoot(unit);
            return;
        }
        firePending = false;
        movePending = false;
    }

    /**
     * Handles a kick in two phases. Any call outside state 4 picks the kick animation and enters
     * state 4. Later calls wait for the animation to finish, then launch the ball and play the
     * follow-through.
     */
    private static void performKick(int unit) {
        if (carState[unit] != 4) {
            directions[unit] = attacksRight[unit] ? 1 : 3;
            actionCodes[unit] = attacksRight[unit] ? 0 : 1;
            int forced = 0;
            int anim;
            // Scripted actions 128, 65536 and 64 use animation 45 and 256 uses 91; a kick out of a
            // pass move adds animFrameStep to the current animation. Every other branch picks 35
            // whatever the position.
            if (scriptedAction != 128 && scriptedAction != 65536) {
                if (scriptedAction == 256) {
                    anim = 91;
                } else if (scriptedAction == 64) {
                    anim = 45;
                } else if (carState[unit] == 1) {
                    animIds[unit] += animFrameStep;
                    anim = animIds[unit];
                } else if (attacksRight[unit] && posX[unit] > 94208 || !attacksRight[unit] && posX[unit] < 16384) {
                    if (posY[unit] < 13824) {
                        anim = 35;
                    } else if (posY[unit] > 29184) {
                        anim = 35;
                    } else {
                        anim = 35;
                    }
                } else {
                    anim = 35;
                }
            } else {
                anim = 45;
            }
            setUnitAnimation(unit, anim, actionCodes[unit]);
            setCarState(unit, 4);
            firePending = false;
            movePending = false;
            return;
        }
        if (animFinished[unit]) {
            int launch = -1;
            // The launch strength depends on the wind-up animation: 31, 35 and 42 give 5, 38 gives
            // 7, and 45, 87 and 91 give 9. Any other animation ends the kick.
            switch (animIds[unit]) {
                case 31:
                case 35:
                case 42:
                    launch = 5;
                    break;
                case 38:
                    launch = 7;
                    break;
                case 45:
                case 87:
                case 91:
                    launch = 9;
                    break;
                default:
                    setCarState(unit, 0);
                    setUnitAnimation(unit, 0, actionCodes[unit]);
                    if (carIsAi[unit]) {
                        switchControlledPlayer();
                    }
                    break;
            }
            if (launch != -1) {
                SpriteSheet.playEffect(8);
                // In a scripted play, the first team-mate slot more than 12800 ahead in the
                // attacking direction, with posY strictly between 17664 and 25344, becomes
                // scriptedTarget. Slots 4 to 6 are scanned for carIsAi units and 0 to 2 for the
                // rest.
                if (scriptedPlay && !aimLocked && scriptedAction != 65536) {
                    scriptedTarget = -1;
                    int from = carIsAi[unit] ? 4 : 0;
                    int to = carIsAi[unit] ? 7 : 3;
                    for (int slot = from; slot < to; slot++) {
                        int ahead;
                        if ((ahead = attacksRight[unit] ? posX[indexA[slot]] - posX[unit] : posX[unit] - posX[indexA[slot]]) > 12800
                                && posY[indexA[slot]] > 17664 && posY[indexA[slot]] < 25344) {
                            scriptedTarget = slot;
                            break;
                        }
                    }
                }
                // The ball leaves with playerStats[unit][2] only if no other routine has claimed
                // it first.
                if (ballFree) {
                    ballFree = false;
                    playTeamEvent(8, 0, carIsAi[unit]);
                    triggerBallEvent(unit, 8, 1);
                    launchBall(launch, playerStats[unit][2]);
                }
                // The follow-through is the next animation, so 35 becomes 36. Because 36 is not a
                // wind-up case, its finish falls to the default branch and ends the kick.
                if (animIds[unit] == 31) {
                    setUnitAnimation(unit, 43, actionCodes[unit]);
                } else {
                    setUnitAnimation(unit, animIds[unit] + 1, actionCodes[unit]);
                }
                kickTimer = 0;
            }
        }
        // Animation 0 means the kick has ended, so the unit stops moving by frame offsets.
        if (animIds[unit] != 0) {
            moveByAnimation(unit);
        }
    }

    /**
     * Handles a shot or pass in two phases: setup outside states 3 and 16, then per-tick charge
     * checks and release when each animation finishes. The release and follow-through animations
     * chain by adding 1 to the animation id.
     */
    private static void performShoot(int unit) {
        if (carState[unit] != 3 && carState[unit] != 16) {
            // Mask 0x1810 covers scripted actions 16, 2048 and 4096, which keep their preset
            // receiver. Any other value picks the nearest team mate with findNearestCar.
            if ((scriptedAction & 0x1810) == 0) {
                passSlot[unit] = findNearestCar(unit, -1, false);
                if (!carIsAi[unit] && isPassBlocked(indexA[passSlot[unit]], 0, posX[indexA[passSlot[unit]]], posY[indexA[passSlot[unit]]])) {
                    // If the pass is blocked, a unit without carIsAi takes the first of slots 4 to
                    // 6 that is neither its own slot nor the blocked one.
                    for (int slot = 4; slot <= 6; slot++) {
                        if (slot != slotIndex[unit] && slot != passSlot[unit]) {
                            passSlot[unit] = slot;
                            break;
                        }
                    }
                }
            }
            int faceGoal = 0;
            if (directions[unit] == 0 || directions[unit] == 2) {
                directions[unit] = attacksRight[unit] ? 1 : 3;
                actionCodes[unit] = attacksRight[unit] ? 0 : 1;
            }
            int margin = attacksRight[unit] ? 8192 : -8192;
            int anim;
            // Animation 17 is chosen when the receiver is more than 8192 behind the facing
            // direction. For example, a unit at x 50000 facing 1 with the receiver at 40000 gives
            // 40000 + 8192 = 48192 < 50000, so 17; otherwise 15.
            if (posX[indexA[passSlot[unit]]] + margin < posX[unit] && directions[unit] == 1 || posX[indexA[passSlot[unit]]] + margin > posX[unit] && directions[unit] == 3) {
                anim = 17;
            } else {
                anim = 15;
            }
            shotHeight = 0;
            if (scriptedAction == 16) {
                faceGoal = 1;
                anim = 87;
            } else if (scriptedAction != 4096 && scriptedAction != 2048) {
                if (scriptedAction == 131072) {
                    faceGoal = 1;
                    anim = 45;
                    shotHeight = 2;
                }
            } else {
                faceGoal = 1;
                anim = 84;
            }
            if (faceGoal != 0) {
                directions[unit] = attacksRight[unit] ? 1 : 3;
                actionCodes[unit] = attacksRight[unit] ? 0 : 1;
            }
            setUnitAnimation(unit, anim, actionCodes[unit]);
            setCarState(unit, 3);
            firePending = false;
            movePending = false;
            aiChargeShot = false;
            return;
        }
        // Units with carIsAi set charge with key 8208 and others with aiChargeShot; a scripted
        // play never charges.
        boolean charging = carIsAi[unit] ? isKeyPressed(8208) : aiChargeShot;
        if (scriptedPlay) {
            charging = false;
        }
        // The height is fixed once, during wind-up 15 or 17. posY in 11520 to 16384 or 32512 to
        // 37376 gives height 2, other rows give 1. A unit without carIsAi whose receiver is more
        // than 12800 ahead in x keeps a ground shot.
        if (carState[unit] == 3 && shotHeight == 0 && charging && (animIds[unit] == 15 || animIds[unit] == 17)) {
            if (posY[unit] > 11520 && posY[unit] < 16384 || posY[unit] > 32512 && posY[unit] < 37376) {
                shotHeight = 2;
            } else {
                shotHeight = 1;
                if (!carIsAi[unit] && posX[unit] - posX[indexA[passSlot[unit]]] < -12800) {
                    shotHeight = 0;
                }
            }
        }
        if (animFinished[unit]) {
            switch (animIds[unit]) {
                // Release animations fire ball event 2, then a raised or ground event, and advance
                // to their follow-through.
                case 15:
                case 17:
                case 23:
                case 45:
                case 84:
                case 87:
                    shotPower[unit] = 0;
                    if (ballFree) {
                        triggerBallEvent(unit, 2, 1);
                        if (shotHeight != 0) {
                            triggerBallEvent(unit, 1048576, 1);
                        } else {
                            triggerBallEvent(unit, 16, 1);
                        }
                        ballFree = false;
                    }
                    setUnitAnimation(unit, animIds[unit] + 1, actionCodes[unit]);
                    return;
                case 16:
                case 18:
                case 20:
                case 22:
                case 24:
                case 85:
                case 88:
                    // Follow-throughs go to animation 0, which ends the shot through the default
                    // branch once it finishes.
                    setUnitAnimation(unit, 0, actionCodes[unit]);
                    return;
                case 19:
                case 21:
                    triggerBallEvent(unit, 16, 1);
                    setUnitAnimation(unit, animIds[unit] + 1, actionCodes[unit]);
                    return;
                default:
                    setCarState(unit, 0);
                    break;
            }
        }
    }

    /**
     * Walks to the target at base speed and settles only once, since arrived is only set here and
     * never cleared in this routine.
     */
    private static void walkToTarget(int unit) {
        carSpeed2[unit] = carSpeed[unit];
        int dpath;
        // Arrival is a zero return from moveTowardTarget, or, for units flagged in fastFlags, any
        // return of 1536 or less.
        if (!arrived[unit] && ((dpath = moveTowardTarget(unit, targetX[unit], targetY[unit], carSpeed2[unit], 1, true)) == 0 || fastFlags[unit] && dpath <= 1536)) {
            arrived[unit] = true;
            // A non-zero low 16 bits in carFlags keep the current facing with the idle or holding
            // animation; otherwise the unit turns to its attacking direction and plays animation
            // 10.
            if ((carFlags[unit] & 0xffff) != 0) {
                setUnitAnimation(unit, hasPossession[unit] ? 1 : 0, actionCodes[unit]);
                return;
            }
            actionCodes[unit] = attacksRight[unit] ? 0 : 1;
            setUnitAnimation(unit, 10, actionCodes[unit]);
        }
    }

    /**
     * Runs the chase toward a loose ball and drops to state 0 once the ball is no longer loose.
     */
    private static void chaseBall(int unit) {
        carSpeed2[unit] = carSpeed[unit];
        if (isBallLoose()) {
            if (isKeyPressed(256)) {
                firePending = true;
            } else if (keysHeld != 0) {
                firePending = false;
            }
            // An unfinished animation above 11 is left to play out before the unit moves again.
            if (animIds[unit] > 11 && !animFinished[unit]) {
                return;
            }
            moveTowardTarget(unit, posX[ballIndex], posY[ballIndex], carSpeed2[unit], 1, true);
            int reach = 8192;
            if (carIsAi[unit] && firePending) {
                reach = 11776;
            }
            // For a unit with carIsAi set, a buffered fire widens the reach from 8192 to 11776.
            if (ballFree && checkContact(unit, null, ballIndex) && lastDistance <= reach) {
                hasPossession[unit] = true;
                ballFree = false;
                triggerBallEvent(unit, 1, 1);
                updateBallState(0);
                shotPower[unit] = 0;
                // The contact distance sets shotPower: above 7168 gives 2, 4096 to 7168 gives 1,
                // below that 0. For example, lastDistance 5000 gives 1.
                if (lastDistance > 7168) {
                    shotPower[unit] = 2;
                } else if (lastDistance >= 4096) {
                    shotPower[unit] = 1;
                }
                boolean shootNow = false;
                if (carIsAi[unit]) {
                    shootNow = firePending;
                } else if (posX[unit] < 26112 && posY[unit] >= 13824 && posY[unit] <= 29184) {
                    shootNow = randomRange(0, 100) < 90;
                } else if (posX[unit] < 56320) {
                    shootNow = randomRange(0, 100) < 30;
                }
                if (shootNow) {
                    firePending = false;
                    int anim;
                    if (shotPower[unit] == 2) {
                        anim = 38;
                    } else if (shotPower[unit] == 1 && (attacksRight[unit] && posX[unit] > 80896 || !attacksRight[unit] && posX[unit] < 26112)) {
                        anim = 38;
                    } else {
                        anim = 35;
                    }
                    directions[unit] = attacksRight[unit] ? 1 : 3;
                    actionCodes[unit] = attacksRight[unit] ? 0 : 1;
                    setUnitAnimation(unit, anim, actionCodes[unit]);
                    setCarState(unit, 4);
                    // The state is already 4, so performKick skips its setup and keeps the
                    // animation chosen here.
                    performKick(unit);
                    return;
                }
                // Without a shot, the unit keeps the ball and switches to state 11 to carry it.
                setCarState(unit, 11);
                beginCarry(unit);
                return;
            }
        } else {
            if (carIsAi[unit]) {
                firePending = false;
            }
            setCarState(unit, 0);
        }
    }

    /**
     * Keeps the unit in a box relative to the opponent in laneIndex[unit]. L and R give the
     * distance behind the opponent along x, and top and bottom give the vertical band, all shifted
     * left by 8 before comparison. For example, R 35 becomes 8960.
     */
    private static void markPlayer(int unit) {
        int L = 35;
        int R = 49;
        int top = -21;
        int bottom = -7;
        boolean avoid = true;
        // The band is above the opponent by default and moves below when the opponent's posY is
        // under 23040.
        if (posY[indexA[laneIndex[unit]]] < 23040) {
            top = 7;
            bottom = 21;
        }
        boolean matchMode = carActive[unit];
        boolean isActive = carActive[unit];
        // Once the opponent passes 71168 (attacking right) or goes under 38912 (attacking left),
        // the active marker stops shadowing and holds a position relative to x 56320.
        if ((attacksRight[unit] ? posX[indexA[laneIndex[unit]]] > 71168 : posX[indexA[laneIndex[unit]]] < 38912) && carActive[unit]) {
            isActive = false;
            pressCount[unit] = 0;
            if (!hasPossession[indexA[laneIndex[unit]]]) {
                guardTimer[unit] = 0;
                // Without the ball, the marker moves back to a spot 42 to 63 units (shifted by 8)
                // from 56320 if it is not already 8960 to 17920 away. For example, when attacking
                // right, posX 50000 is only 6320 away, so an offset of 50 << 8 = 12800 sends it to
                // 43520.
                if (attacksRight[unit] ? 56320 - posX[unit] > 17920 || 56320 - posX[unit] < 8960
                        : posX[unit] - 56320 > 17920 || posX[unit] - 56320 < 8960) {
                    int offx = randomRange(42, 63) << 8;
                    targetX[unit] = 56320 + (attacksRight[unit] ? -offx : offx);
                    targetY[unit] = posY[unit];
                    clampTargetPosition(unit);
                }
            } else if (attacksRight[unit] ? posX[unit] - 56320 > 8960 || posX[unit] - 56320 < 0
                    : 56320 - posX[unit] > 8960 || 56320 - posX[unit] < 0) {
                int offx = randomRange(7, 28) << 8;
                targetX[unit] = 56320 + (attacksRight[unit] ? offx : -offx);
                targetY[unit] = posY[unit];
                clampTargetPosition(unit);
            }
        } else {
            if (!hasPossession[indexA[laneIndex[unit]]]) {
                L = 35;
                R = 56;
                guardTimer[unit] = 0;
                pressCount[unit] = 0;
                carActive[unit] = true;
            } else {
                top = -6;
                bottom = 6;
            }
            if (attacksRight[unit] ? posX[indexA[laneIndex[unit]]] <= 26112 : posX[indexA[laneIndex[unit]]] >= 80896) {
                L = 28;
                R = 35;
            }
            if (!carActive[unit]) {
                // An inactive marker gets a guard timer just above its weight penalty, which
                // forces the fixed-offset retreat below on this same tick.
                guardTimer[unit] = getWeightPenalty(unit) + 1;
            }
        }
        // An active marker whose target has left the box is given a new spot in the box at base
        // speed.
        if (isActive && (attacksRight[unit] && (targetX[unit] >= posX[indexA[laneIndex[unit]]] || targetX[unit] <= posX[indexA[laneIndex[unit]]] - (R << 8))
                || !attacksRight[unit] && (targetX[unit] <= posX[indexA[laneIndex[unit]]] || targetX[unit] >= posX[indexA[laneIndex[unit]]] + (R << 8))
                || targetY[unit] < posY[indexA[laneIndex[unit]]] + (top << 8) || targetY[unit] > posY[indexA[laneIndex[unit]]] + (bottom << 8))) {
            carSpeed2[unit] = carSpeed[unit];
            placeCursor(slotIndex[unit], L, R, top, bottom);
        } else if (attacksRight[unit] && targetX[unit] > posX[indexA[laneIndex[unit]]] - (L << 8)
                || !attacksRight[unit] && targetX[unit] < posX[indexA[laneIndex[unit]]] + (L << 8)) {
            carSpeed2[unit] = carLane[unit];
            pressCount[unit]++;
            if (pressCount[unit] > lanes[0]) {
                L = 28;
                R = 35;
            }
            placeCursor(slotIndex[unit], L, R, top, bottom);
        } else {
            carSpeed2[unit] = carSpeed[unit];
        }
        // When the guard timer exceeds the weight penalty, the marker is given a fixed cursor
        // offset of 6 or -6 with no vertical band, and obstacle avoidance is turned off for this
        // move.
        if (guardTimer[unit] > getWeightPenalty(unit)) {
            carSpeed2[unit] = carSpeed[unit];
            int v = attacksRight[unit] ? -6 : 6;
            placeCursor(slotIndex[unit], v, v, 0, 0);
            carActive[unit] = matchMode;
            avoid = false;
        }
        int dpath;
        // Moving at lane speed uses move mode 2 instead of 1.
        if ((dpath = moveTowardTarget(unit, targetX[unit], targetY[unit], carSpeed2[unit], carSpeed2[unit] == carLane[unit] ? 2 : 1, avoid)) == 0 || fastFlags[unit] && dpath <= 1536) {
            // On arrival, the spot is redrawn when the countdown reaches zero, or when differs
            // reports a mismatch between attacksRight and the target being at or before the
            // opponent.
            if (actionTimer[unit]-- == 0 || differs(attacksRight[unit], targetX[unit] <= posX[indexA[laneIndex[unit]]])) {
                carSpeed2[unit] = carLane[unit];
                placeCursor(slotIndex[unit], L, R, top, bottom);
                carActive[unit] = matchMode;
            }
            actionCodes[unit] = attacksRight[unit] ? 0 : 1;
            directions[unit] = attacksRight[unit] ? 1 : 3;
            setUnitAnimation(unit, 0, actionCodes[unit]);
        }
        // Refills the countdown with 21 to 35 ticks whenever it has run out, including when it
        // went below zero above.
        if (actionTimer[unit] <= 0) {
            actionTimer[unit] = randomRange(21, 35);
        }
    }

    /**
     * Traps the ball with animation 44 in state 14, then returns to state 0 holding the ball and
     * acts on any buffered key.
     */
    private static void trapBall(int unit) {
        if (carState[unit] != 14) {
            if (!scriptedPlay && carIsAi[unit]) {
                int from = carIsAi[unit] ? 4 : 0;
                int to = carIsAi[unit] ? 7 : 3;
                // An unscripted carIsAi unit looks through slots 4 to 7 for the opponent marking
                // it, stores that slot in blockTarget, and pulls that marker into state 14 at this
                // unit's speed. The marker is left alone if it is in state 2 or 23 or is not
                // active.
                for (int slot = from; slot <= to; slot++) {
                    if (laneIndex[indexA[slot]] == slotIndex[unit]) {
                        blockTarget[unit] = slot;
                        if (carState[indexA[blockTarget[unit]]] != 2 && carState[indexA[blockTarget[unit]]] != 23 && carActive[indexA[blockTarget[unit]]]) {
                            setCarState(indexA[blockTarget[unit]], 14);
                            carSpeed2[indexA[blockTarget[unit]]] = carSpeed[unit];
                        }
                        break;
                    }
                }
            }
            setUnitAnimation(unit, 44, actionCodes[unit]);
            setCarState(unit, 14);
        }
        if (animFinished[unit]) {
            setUnitAnimation(unit, 1, actionCodes[unit]);
            setCarState(unit, 0);
            playTeamEvent(2, 0, carIsAi[unit]);
            applyMoveOrPass(unit);
            return;
        }
        if (!scriptedPlay) {
            readActionKeys();
        }
        moveByAnimation(unit);
    }

    // Advances the player by the offset of the current animation frame
    private static void moveByAnimation(int unit) {
        // Action code 1 mirrors the frame's x offset, so the same animation data serves both
        // facing directions.
        int sign = actionCodes[unit] == 1 ? -1 : 1;
        // A non-zero animHold freezes the unit for that tick; the step arrays are zeroed so other
        // readers see no motion.
        if (animHold[unit] == 0) {
            stepX[unit] = sign * sprites[spriteIds[unit]].frameOffsetX(animIds[unit], animFrames[unit]);
            stepY[unit] = sprites[spriteIds[unit]].frameOffsetY(animIds[unit], animFrames[unit]);
        } else {
            stepX[unit] = 0;
            stepY[unit] = 0;
        }
        posX[unit] += stepX[unit];
        posY[unit] += stepY[unit];
        // Collisions are resolved after every step, so the position may end up different from posX
        // plus stepX.
        resolveCollisions(unit, false);
    }
}
