/*
 * Moves and animates unit 0, the entry at index 0 of the shared per-unit arrays, toward a target
 * each frame while tracking a height value in ballSpeed. That height rises and falls through
 * cameraBias and slideTimer. Bit flags in aiMode[0] choose which movement branch runs. Crossing a
 * slanted side boundary, reaching a target inside a y band, or hitting another unit increments one
 * of the two pl counters, cues effects and plays sounds. pickTarget, chooseRandomTarget,
 * setTargetPosition and steerCar set a target, and setAttackLevel plus loadLevelParams load speed,
 * brake and height settings before updateCarPositionLogic advances the move. Other units are
 * reached through indexA, and dispatchCarUpdate and updateCarState route their per-frame work.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {
    public static final int[] durationSteps = {20, 30, 40};
    public static final int[] thresholdSteps = {30, 60, 100};
    public static final int[] countSteps = {3, 2, 1};
    public static final int[] baseTable;
    public static final int[] extraTable;
    public static final int[] limitTable;
    public static final int[] scaleTable;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int cursorX;
    public static int cursorY;
    public static Random random;
    public static SpriteSheet[] sprites;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    static long startTime;
    static long lastTime;
    static String[] texts;
    static boolean isPaused;
    static int gameState;
    static boolean stateChanged;
    static int nextState;
    static int prevState;
    static int stateTimer;
    public static int selection;
    static boolean soundOn;
    static int subState;
    static int difficulty;
    static int tickCount;
    /**
     * Maps slot numbers, such as activeIndex, attackIndex or the 3 and 7 used below, to indices
     * into the per-unit arrays.
     */
    static int[] indexA;
    static int homeTeam;
    static int awayTeam;
    static int matchTime;
    static int halfIndex;
    static int periodTimer;
    public static boolean gameOver;
    public static int winner;
    /**
     * Two counters, indexed 0 and 1, that are incremented on boundary crossings and target hits
     * and compared against startTimer before a sound plays.
     */
    public static short[] pl;
    public static boolean replayActive;
    public static int replayIndex;
    public static int replayLength;
    public static boolean vibrationOn;
    public static int turnCount;
    public static boolean helpShown;
    public static int kickoffSide;
    public static int lastHighlight;
    public static int keeperSwolef;
    public static int cameraX;
    public static int cameraY;
    static int cameraTargetX;
    public static int cameraTargetY;
    public static int frameCounter;
    public static int startTimer;
    public static int goalState;
    public static boolean controlsInverted;
    public static boolean isFlipped;
    protected static byte[] saveData;
    public static char[] textBuffer;
    public static int[] spriteIds;
    public static int[] actionCodes;
    public static int[] animIds;
    public static int[] carOffsetY;
    /**
     * Read together with animIds to decide whether a unit's current animation may be replaced.
     */
    public static boolean[] done;
    public static int[] carAlpha;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] laneIndex;
    public static int[] carSpeed;
    /**
     * Holds two kinds of value in one array: entry 0 is a set of bit flags tested by the is*
     * predicates, while other entries hold whole state numbers switched on in updateCarState.
     */
    public static int[] aiMode;
    static boolean clampedFlag;
    /**
     * Per-attackLevel tables read by loadLevelParams. attackLevel reaches 14, so each table needs
     * at least 15 entries.
     */
    static final int[] speedByLevel;
    static final int[] durationByLevel;
    static final int[] accelByLevel;
    static final int[] slideByLevel;
    public static int attackIndex;
    public static int activeIndex;
    /**
     * Height of unit 0 above its ground position. computeHudY subtracts it before scaling, and
     * updateSlide changes it by cameraBias each step.
     */
    public static int ballSpeed;
    public static int deltaX2;
    public static int deltaY2;
    /**
     * Signed per-step change applied to ballSpeed while slideTimer is positive; it is lowered by
     * slideTimer every airborne step.
     */
    public static int cameraBias;
    public static int brakeRate;
    /**
     * Amount taken off cameraBias on each airborne step. Zero stops all height updates in
     * updateSlide.
     */
    public static int slideTimer;
    public static int attackLevel;
    public static int nearestIndex;
    static int stunTimer;
    public static int mode;
    public static int stage;
    /**
     * Ramp value in moveCar: while it is at least 1792 below carSpeed[0], it grows by 1792 and is
     * used as the step speed.
     */
    static int pendingSpeed;
    public static int[] typeFlags;
    public static boolean[] onLeftSide;
    public static int[] health;
    public static int[] carDurability;
    public static int[] tackleStrength;
    public static int[] actionTimer;
    public static int[][] carOffsets;
    public static int[] boostTimer;
    public static boolean[] attacksRight;
    static int[] blockTarget;
    public static boolean[] blockedFlags;
    public static boolean[] carActive;
    public static int kickType;
    public static boolean hardMode;
    public static int buttonMask;
    static int lastCarIndex;
    static int extraIndex;

    /**
     * Updates the car position using specific logic based on car position and direction.
     */
    private static void updateCarPositionLogic() {
        // mode is only a countdown inside the pitting state, so it is reset whenever that bit is
        // clear; the pitting branch then starts fresh from 0.
        if (!isPitting())
            mode = 0;
        // The boundary check runs only when unit 0 is neither crashed nor spinning, bit 256 is
        // clear, and posY lies strictly between 17664 and 25344. Worked example at posY 17664 on
        // the low side: 8448*9216/32000 = 2433, so the limit is 6783 and the check fires when posX
        // + 2048 < 6783, that is posX < 4735.
        boolean highRisk = false;
        if(!(isCrashed() || isSpinning()) && !hasStateBits(256)
            && posY[0] > (17664) && posY[0] < (25344)) {
            // past the slanted side boundary on either end
            if (posX[0] < 9216)
                highRisk = (9216 - 8448 * (posY[0] - 8448) / 32000) > posX[0] + 2048;
            else if (posX[0] > 104448)
                highRisk = ((104448 + 8448 * (posY[0] - 8448) / 32000) + 2048 < posX[0]);
            // The crossing is cancelled while unit 0 is carried by slot 3 or 7, or while its
            // height is above 12800.
            if (((isDisabled() && (activeIndex == 3 || activeIndex == 7)) || (ballSpeed > 12800)))
                    highRisk = false;
            if (highRisk) {
                // Points go to the counter on the opposite half: a crossing with posX below 56320
                // increments pl[1].
                pl[posX[0] < 56320 ? 1 : 0]++;
                triggerCue(2, posX[0] >= 56320);
                lastHighlight |= 1;
                applyUnitEffect(0, 32, 10 << 3);
                applyUnitEffect(0, 128, 1);
                setUnitAnimation(0, 0, actionCodes[0]);
                // addStateBits(0) wipes every flag, so it must come before bit 32 is set. This
                // leaves unit 0 in the crashed state alone.
                addStateBits(0);
                addStateBits(32);
                // Pushes the new target outward from the crossed side: -800<<3 = -6400 on the low
                // side and 160<<5 = 5120 on the high side. Speed drops to 1024, and the height
                // state is cleared.
                targetX[0] = posX[0] + (posX[0] < 56320 ? -800 << 3 : 160 << 5);
                targetY[0] = posY[0];
                carSpeed[0] = 128 << 3;
                brakeRate = 128 >> 0;
                ballSpeed = slideTimer = 0;
                stunTimer = -2;
                // && binds tighter than ||, so the sound plays during the first four frames, or
                // when neither counter equals startTimer.
                if (frameCounter < 4 || (pl[0] != startTimer) && pl[1] != startTimer) {
                    if (posX[0] < 56320) {
                        SpriteSheet.playSound(3);
                    } else {
                        SpriteSheet.playSound(4);
                    }
                }
            }
        }

        if (isDisabled()) {
            // While disabled, unit 0 rides along with the carrier slot and copies its position
            // plus the carrier's stored offset. stage -1 stops the braking branch from re-aiming
            // later.
            followCarrier(indexA[activeIndex], carOffsetY[indexA[activeIndex]]);
            posX[0] = posX[indexA[activeIndex]] + carOffsets[indexA[activeIndex]][0];
            posY[0] = posY[indexA[activeIndex]] + carOffsets[indexA[activeIndex]][1];
            stage = -1;
        } else if (isBraking()) {
            // stage 0 aims 4608 ahead of the receiver in its attacking direction. Any other
            // non-negative stage aims straight at it.
            if (stage >= 0 && attackIndex != -1) {
                targetX[0] = posX[indexA[attackIndex]] + (stage == 0
                    ? (attacksRight[indexA[attackIndex]]
                        ? 4608
                        : -4608) : 0);
                targetY[0] = posY[indexA[attackIndex]];
            }
            // The pre-move position is kept so the per-frame motion can be stored in deltaX2 and
            // deltaY2, which the bounce logic later reflects.
            int backupPosX = posX[0];
            int backupPosY = posY[0];
            if (moveCar()) {
                // On arrival with no receiver set, the active slot becomes the receiver. Hard mode
                // also toggles isFlipped each time this hand-over happens.
                if (attackIndex == -1 && activeIndex != -1) {
                    applyUnitEffect(0, 16777216, 0x1);
                    attackIndex = activeIndex;
                    activeIndex = -1;
                    if (hardMode) {
                        isFlipped = !isFlipped;
                    }
                }
                // Outside hard mode, once exactly one of attackIndex and activeIndex is set, all
                // flags are cleared and only bit 8 (pitting) is set.
                if (!hardMode && ((attackIndex == -1 && activeIndex != -1)
                    || (attackIndex != -1 && activeIndex == -1))) {
                    addStateBits(0);
                    addStateBits(8);
                }
            } else {
                deltaX2 = posX[0] - backupPosX;
                deltaY2 = posY[0] - backupPosY;
            }
            if ((attackIndex == -1 && activeIndex != -1)
                    || (attackIndex != -1 && activeIndex == -1)) {
                // Clamping is applied only while exactly one of the two slot indices is set.
                clampUnitPosition(0);
            }
        } else if (isSpinning()) {
            int backupPosX = posX[0];
            int backupPosY = posY[0];
            boolean stopAnim = moveCar();
            int flipang = 0x0;
            if(stopAnim) {
                // flipang 1 selects the scoring branch below. It needs the target inside the 17664
                // to 25344 band and a height of at most 12800 on arrival.
                if(targetY[0] > 17664 && targetY[0] < 25344 && ballSpeed <= 12800) {
                    flipang = 0x1;
                }
                // With buttonMask 65536 and a known lastCarIndex, arrival does not end the move.
                // The first time (stage -1) it applies effect bit 0x1 << 4 + 23, which evaluates
                // as 1 << 27 because + binds tighter than <<.
                if(buttonMask == 65536 && lastCarIndex != -1) {
                    stopAnim = false;
                    flipang = 0x0;
                    if(stage == -1) {
                        applyUnitEffect(0, 0x1 << 4 + 23, 0x1);
                        stage = 0;
                    }
                } else if(hardMode && !helpShown) {
                    flipang = 0x0;
                    if(extraIndex != -1) {
                        applyUnitEffect(0, 0x1 << 4 + 24, 0x1);
                    }
                }
            }
            boolean fallDown = false;
            boolean deflected = false;
            // Bit 256 forces a fall, with no score and no stop.
            if(hasStateBits(256)) {
                flipang = 0x0;
                stopAnim = false;
                fallDown = true;
            } else if((aiMode[0] & 64) != 0
                    && ((ballSpeed <= 12800 && !hardMode)
                        || (hardMode && (keeperSwolef > 0)))) {
                int ordBackUpPosX = posX[0];
                int ordBackUpPosY = posY[0];
                // Rewinds to the pre-move position and retries the move in quarters; >> 2 rounds
                // toward negative infinity. Moving x from 1000 to 1400 gives a step of 100, so
                // collisions are tested at 1000, 1100, 1200 and 1300, not at the end point.
                int gapPerStepX = (posX[0] - backupPosX) >> 2;
                int gapPerStepY = (posY[0] - backupPosY) >> 2;
                posX[0] = backupPosX;
                posY[0] = backupPosY;
                // step along the path in quarters looking for a collision
                int count = 0;
                while(count < 4) {
                    if(!collides(0, null, indexA[nearestIndex])) {
                        posX[0] = posX[0] + gapPerStepX;
                        posY[0] = posY[0] + gapPerStepY;
                        count++;
                        continue;
                    }
                    flipang = 0x0;
                    setUnitAnimation(0, 0, actionCodes[0]);
                    // Worked threshold: with carSpeed 6400, (6400 - 4096) >> 8 = 9 and 9 * 10 =
                    // 90. A tackleStrength above 90 makes unit 0 fall and gives the hit unit
                    // effect 64; otherwise unit 0 is deflected. keeperSwolef 2 always makes it
                    // fall.
                    if((!hardMode
                            && (tackleStrength[indexA[nearestIndex]]
                                    > (((carSpeed[0] - 0x1000) >> 8) * 0xa)))
                            || (keeperSwolef == 2)) {
                        deflected = false;
                        stopAnim = false;
                        fallDown = true;
                        applyUnitEffect(indexA[nearestIndex], 64, 1);
                    } else {
                        deflected = true;
                        stopAnim = true;
                    }
                    // The hit unit loses a fifth of its health with integer division: health 57
                    // gives -1140/100 = -11.
                    adjustHealth(indexA[nearestIndex],
                            -20 * health[indexA[nearestIndex]]
                        / 100);
                    if (hardMode) {
                        triggerCueAt(12, 0, onLeftSide[indexA[nearestIndex]]);
                        triggerCue(4, onLeftSide[indexA[nearestIndex]]);
                    }
                    break;
                }
                // With no collision found, the full move is restored from the saved end position.
                if(!fallDown && !deflected) {
                    posX[0] = ordBackUpPosX;
                    posY[0] = ordBackUpPosY;
                }
            }
            // Clamping runs only when no other outcome was chosen. A set clampedFlag after it
            // turns the move into a bounce.
            if((flipang != 0x1) && !stopAnim && !fallDown && !deflected) {
                clampUnitPosition(0);
                if(clampedFlag) {
                    stopAnim = true;
                }
            }
            if(flipang == 0x1) {
                // Points are counted only while goalState is -1, on the counter picked by the
                // active slot's onLeftSide. The target shift and rerun below happen either way.
                if(goalState == -1) {
                    pl[onLeftSide[indexA[activeIndex]] ? 0 : 1]++;
                    triggerCue(2, onLeftSide[indexA[activeIndex]]);
                    lastHighlight |= 1;
                    applyUnitEffect(0, 1 << 5, 0x50);
                    applyUnitEffect(0, 1 << 7, 0x1);
                }
                setUnitAnimation(0, 0, actionCodes[0]);
                addStateBits(0);
                addStateBits(32);
                // Moves the target past the hit point: +2560 when above 56320, -3840 otherwise. y
                // continues by the last deltaY2 and is clamped into 17664 to 25344.
                targetX[0] = targetX[0] + (targetX[0] > 56320
                    ? 10 << 8 : -15 << 8);
                targetY[0] = targetY[0] + deltaY2;
                if(targetY[0] > 25344) {
                    targetY[0] = 25344;
                } else if(targetY[0] < 17664) {
                    targetY[0] = 17664;
                }
                // Rewinds and reruns moveCar toward the new target. That call also runs
                // updateSlide and the brake a second time this frame. stunTimer -1 makes the
                // crashed branch play the side sound on its next arrival.
                posX[0] = backupPosX;
                posY[0] = backupPosY;
                moveCar();
                stunTimer = -1;
            } else if(stopAnim) {
                if(slideTimer > 0) {
                    resetCameraBias();
                }
                if(extraIndex != -1) {
                    // With an extra slot set, the bounce just halves speed. Otherwise it costs
                    // health and may rotate the motion vector.
                    carSpeed[0] >>= 1;
                    brakeRate = 128 >> 0;
                } else {
                    quarterHealth(0);
                    // turn the direction when moving towards the unit
                    if(((!(attacksRight[indexA[nearestIndex]])) && (deltaX2 <= 0))
                        || ((attacksRight[indexA[nearestIndex]])
                            && (deltaX2 >= 0))) {
                        int oldDeltaX = deltaX2;
                        deltaX2 = (attacksRight[indexA[nearestIndex]]) ? deltaY2 : -deltaY2;
                        deltaY2 = oldDeltaX;
                    }
                }
                // The bounce target reflects x and continues y, ten frames out: deltas (300, -50)
                // give a target 3000 to the left and 500 up. mode -2 later waits for cameraBias to
                // drop to 0 or below.
                targetX[0] = posX[0] - (deltaX2 * 10);
                targetY[0] = posY[0] + (deltaY2 * 10);
                applyUnitEffect(0, 1 << 15, 0x1);
                mode = -2;
                if ((!deflected) && (extraIndex == -1)) {
                    SpriteSheet.playSound(5);
                }
            } else {
                deltaX2 = posX[0] - backupPosX;
                deltaY2 = posY[0] - backupPosY;
                // A slow mover stops on its own, at speed 1024 or less, unless it has fallen.
                if((carSpeed[0] <= 1024) && !fallDown) {
                    applyUnitEffect(0, 1 << 15, 0x1);
                    applyUnitEffect(0, 1 << 17, 0x1);
                }
            }
        } else if (isCrashed()) {
            if(moveCar()) {
                // stunTimer -1 is only set by the scoring branch, so the sound and the bounce
                // values (cameraBias -1536, slideTimer 32) are applied once per score.
                if (stunTimer == -1) {
                    if ((frameCounter < 4) || ((pl[0] != startTimer) && (pl[1] != startTimer))) {
                        if (posX[0] < 56320) {
                            SpriteSheet.playSound(3);
                        } else {
                            SpriteSheet.playSound(4);
                        }
                    }
                    stunTimer = -2;
                    cameraBias = -1536;
                    slideTimer = 32;
                }
            }
            if (stunTimer >= 0) {
                // Post-increment: the target is reset to x 56320 on the update where the timer
                // reads 5, that is the sixth counted update from 0.
                if (stunTimer++ == 5) {
                    targetX[0] = (56320);
                    if (slideTimer > 0) {
                        resetCameraBias();
                    }
                    quarterHealth(0);
                }
            } else if (ballSpeed >= 7680) {
                ballSpeed = 7680;
                cameraBias = -cameraBias;
            }
        } else if (isPitting()) {
            moveCar();
            clampUnitPosition(0);
            // Each wait ends by setting mode to 5 and applying bit 17: -1 waits for speed ≤ 1024,
            // -2 for cameraBias ≤ 0, and 0 fires at once. Positive values count 5,4,3,2,1,0, so
            // the effect repeats every sixth update.
            if((mode == -1) && (carSpeed[0] <= 1024)) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if((mode == -2) && (cameraBias <= 0)) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if(mode == 0) {
                mode = 5;
                applyUnitEffect(0, 1 << 17, 0x1);
            } else if(mode > 0){
                mode--;
            }
        }

        if (isSpinning()) {
            // While spinning, the animation is reset only after a non-zero animation finishes. In
            // every other state it is reset each update.
            if((animIds[0] != 0) && (done[0])) {
                setUnitAnimation(0, 0, actionCodes[0]);
            }
        } else {
            setUnitAnimation(0, 0, actionCodes[0]);
        }
    }

    private static void setCarFrame(final int setIdx, final int frameNo) {
        initUnit(0, setIdx, frameNo);
        // Slot 12 lies outside the 0 to 6 range scanned by findNearestCar, so a search from unit 0
        // skips no slot.
        laneIndex[0] = 12;
    }

    private static void drawCar(Graphics g, boolean doAnim) {
        if (isDisabled()) {
            return;
        }
        // Frame 2 is drawn at the ground position and the animated frame at the height-lifted y
        // from computeHudY, with actionCodes and carAlpha. The frame advances only when doAnim is
        // set.
        sprites[spriteIds[0]].drawFrame(g, 2, 0, getUnitScreenX(0), getUnitScreenY(0), 0, 0, 0, 0);
        sprites[spriteIds[0]].drawFrame(g, animIds[0], carOffsetY[0], getUnitScreenX(0),
                computeHudY(), actionCodes[0], 0, 0, carAlpha[0]);
        if (doAnim) {
            advanceAnimFrame(0);
        }
    }

    /**
     * Screen Y of unit 0, lifted by its height.
     */
    private static int computeHudY() {
        // - binds tighter than >>, so this is (posY - ballSpeed) >> 8: posY 20480 and height 2560
        // give 17920 >> 8 = 70, minus difficulty.
        return (posY[0] - ballSpeed >> 8) - difficulty;
    }

    /**
     * Picks the target of a pass or shot and sets up its flight parameters.
     */
    private static void pickTarget(final int buttonNumber, int moveType, int attackLevel) {
        int limitLow = 0, limitHigh = 0, distance = 0;
        attackIndex = buttonNumber;
        // With no receiver and buttonMask 0x20000, y is drawn between 67<<8 and 101<<8, and x lies
        // on the same slanted end line the boundary check uses.
        if (attackIndex == -1) {
            if (buttonMask == 0x20000) {
                targetY[0] = randomRange(67, 101) << 8;
                if (attacksRight[indexA[activeIndex]]) {
                    targetX[0] = 104448 + ((8448 * (targetY[0] - 8448)) / 32000);
                } else {
                    targetX[0] = 9216 - ((8448 * (targetY[0] - 8448)) / 32000);
                }
            } else {
                // Otherwise the target is the nearer-extreme edge (40448 or 8448), moved ahead by
                // 1.5 times the edge distance: posY 30000 gives 10448, then 15672.
                targetY[0] = posY[0] >= 23040 ? 40448 : 8448;
                distance = posY[0] >= 23040 ? 40448 - posY[0] : posY[0] - 8448;
                distance += (distance >> 1);
                targetX[0] = posX[indexA[activeIndex]] + (attacksRight[indexA[activeIndex]] ? distance : -distance);
                clampTargetPosition(0);
            }
            distance = estimateDistance(posX[0], posY[0], targetX[0], targetY[0]);
        } else {
            if (kickType == 0) {
                // Default pass: 8192 ahead, 5 to 14 steps. Receiver state 17 gives 16384 and 8 to
                // 14, mask 2048 gives 16384 and 8 to 20, and mask 4096 gives 16384 and 15 to 20.
                distance = 8192;
                limitLow = 5;
                limitHigh = 14;
                if (aiMode[indexA[buttonNumber]] == 17) {
                    distance = 16384;
                    limitLow = 8;
                    limitHigh = 14;
                } else if (buttonMask == 2048) {
                    distance = 16384;
                    limitLow = 8;
                    limitHigh = 20;
                } else if (buttonMask == 4096) {
                    distance = 16384;
                    limitLow = 15;
                    limitHigh = 20;
                }
                targetX[0] = posX[indexA[buttonNumber]] + (attacksRight[indexA[buttonNumber]] ? distance : -distance);
                targetY[0] = posY[indexA[buttonNumber]];
                if (buttonMask == 4096) {
                    // Mask 4096 re-aims at the blockTarget slot's position but keeps the
                    // receiver's attacking direction.
                    int blkCarIndex = blockTarget[indexA[buttonNumber]];
                    targetX[0] = posX[indexA[blkCarIndex]] + (attacksRight[indexA[buttonNumber]] ? distance : -distance);
                    targetY[0] = posY[indexA[blkCarIndex]];
                }
                clampTargetPosition(0);
            } else {
                targetX[0] = posX[indexA[buttonNumber]];
                targetY[0] = posY[indexA[buttonNumber]];
            }
            distance = estimateDistance(posX[0], posY[0], targetX[0], targetY[0]);
        }
        // The level is chosen from distance only when the caller passes 0: above 33280 gives 2,
        // above 23040 gives 1. The masks below override any level.
        if (attackLevel == 0) {
            if (distance > 33280) {
                attackLevel = 2;
            } else if (distance > 23040) {
                attackLevel = 1;
            }
        }

        if (buttonMask == 2048 || buttonMask == 4096) {
            attackLevel = 12;
        } else if (buttonMask == 16) {
            attackLevel = 13;
        } else if (buttonMask == 131072) {
            attackLevel = 14;
        }

        // Order matters: setAttackLevel stores the level and the starting height (moveType), and
        // loadLevelParams then reads the tables at that level.
        setAttackLevel(attackLevel, moveType);
        loadLevelParams();
        // Starting level 0 above ground gets slideTimer 128 in place of the table value.
        if(ballSpeed > 0) {
            if(attackLevel == 0) {
                slideTimer = 128;
            }
        }
        if ((attackLevel == 1) || (attackLevel == 2)) {
            cameraBias += randomRange(0, 256);
        }
        // keep the flight time within the allowed number of steps
        if ((buttonNumber != -1) && (kickType == 0)) {
            // Worked case: distance 16384 at speed 4096 is 4 steps, below 8, so speed becomes
            // 16384/7 = 2340, which gives 7 steps. The limits are at least 5, so the divisor is
            // never zero.
            int steps = distance / carSpeed[0];
            if (steps < limitLow) {
                carSpeed[0] = distance / (limitLow - 1);
            } else if (steps > limitHigh) {
                carSpeed[0] = distance / (limitHigh - 1);
            }
        }
        stage = -1;
        if (attackIndex != -1) {
            // The receiver's actionTimer is set to the flight's step count.
            actionTimer[indexA[attackIndex]] = distance / carSpeed[0];
            // simulate the flight to find the height on arrival
            int step = 0;
            int savedBallSpeed = ballSpeed;
            int savedCameraBias = cameraBias;
            int savedSlideTimer = slideTimer;
            // updateSlide(false) is used so the dry run never calls releaseSprite.
            while (step++ < actionTimer[indexA[attackIndex]]) {
                updateSlide(false);
            }
            // Arrival height sets the receiver's boostTimer: 7168 or more gives 2, 4096 or more
            // gives 1, else 0. The three height fields are then restored, so the real flight
            // starts unchanged.
            if (ballSpeed >= 7168) {
                boostTimer[indexA[attackIndex]] = 2;
            } else if (ballSpeed >= 4096) {
                boostTimer[indexA[attackIndex]] = 1;
            } else {
                boostTimer[indexA[attackIndex]] = 0;
            }
            ballSpeed = savedBallSpeed;
            cameraBias = savedCameraBias;
            slideTimer = savedSlideTimer;
        }
    }

    private static void setTargetPosition(final int targetX, final int targetY) {
        // The parameters shadow the fields, hence the Game. qualifier. Level 11 starts at height
        // 0.
        Game.targetX[0] = targetX;
        Game.targetY[0] = targetY;
        setAttackLevel(11, 0);
        loadLevelParams();
    }

    private static void steerCar() {
        // Same reflection as the bounce branch: x mirrored, y continued.
        targetX[0] = posX[0] - (deltaX2 * 10);
        targetY[0] = posY[0] + (deltaY2 * 10);
        // In flight, a spinning unit calls resetCameraBias. Any other state gets slideTimer 512
        // and cameraBias 0, which brings the height down quickly.
        if (slideTimer > 0) {
            if (isSpinning()) {
                resetCameraBias();
            } else {
                slideTimer = 512;
                cameraBias = 0;
            }
        }
        quarterHealth(0);
    }

    private static void chooseRandomTarget() {
        boolean rightSide = attacksRight[indexA[activeIndex]];
        // Durability / 10, shifted by 8: durability 45 gives 4, so 1024 is added to speed.
        int speedInc = getDurabilityLevel(indexA[activeIndex]) << 8;
        boolean goingRight = onLeftSide[indexA[activeIndex]];
        if (hardMode) {
            if (helpShown) {
                // In hard mode the target y comes from slot 7 or 3 after help is shown. Before
                // that, and only without an extra slot, it is a coin flip between 17152 and 25856.
                targetY[0] = posY[indexA[goingRight ? 7 : 3]];
            } else {
                if (extraIndex == -1) {
                    targetY[0] = randomRange(0, 100) < 50 ? 17152 : 25856;
                }
            }
        } else {
            int min = 67;
            int max = 101;
            // Near a top corner at the attacking end, the range narrows to 91..101. Near a bottom
            // corner it narrows to 67..77.
            if (((rightSide && (posY[0] < 17664) && (posX[0] > 96768)) || ((!rightSide) && (posY[0] < 17664) && (posX[0] < 16896)))) {
                min = 91;
            } else if (((rightSide && (posY[0] > 25344) && (posX[0] > 97280)) || ((!rightSide) && (posY[0] > 25344) && (posX[0] < 16128)))) {
                max = 77;
            } else {
                // With a chance equal to durability percent, y is steered away from the slot 3 or
                // 7 unit: toward 86..101 when that unit's y is below 23040, else toward 67..82.
                if (randomRange(0, 100) < (carDurability[indexA[activeIndex]] + 0)) {
                    if (posY[indexA[goingRight ? 7 : 3]] < 23040) {
                        min = 86;
                    } else {
                        max = 82;
                    }
                }
            }
            targetY[0] = randomRange(min, max) << 8;
        }

        if (rightSide) {
            // 96 * 2 << 2 evaluates as 768, so x sits 768 inside the slanted line. For y 25856:
            // 8448*17408/32000 = 4595, so x = 104448 + 4595 - 768 = 108275.
            targetX[0] = 104448 + 8448 * (targetY[0] - 8448) / 32000 - (96 * 2 << 2);
        } else {
            targetX[0] = 9216 - ((8448 * (targetY[0] - 8448)) / 32000) - (-96 * 2 << 2);
        }
        // Level 5 becomes 6 thirty percent of the time, keeping the current height as the starting
        // height.
        if ((attackLevel == 5) && (randomRange(0, 100) < 30)) {
            setAttackLevel(6, ballSpeed);
        }
        loadLevelParams();

        if (hardMode) {
            if (buttonMask == 65536 && lastCarIndex != -1) {
                targetX[0] = posX[indexA[lastCarIndex]];
                targetY[0] = posY[indexA[lastCarIndex]];
            } else if ((extraIndex != -1)) {
                targetX[0] = posX[indexA[extraIndex]];
                targetY[0] = posY[indexA[extraIndex]];
            }
        }
        // Adds durability speed plus jitter up to ±512, capped at 6400. pendingSpeed 2304 makes
        // moveCar ramp: 4096, then 5888, then the full speed.
        carSpeed[0] += speedInc + randomRange(-512, 512);
        if (carSpeed[0] > 6400) {
            carSpeed[0] = 6400;
        }
        pendingSpeed = 2304;
        // Bit 0 of actionCodes holds facing: cleared when the target is at or right of unit 0, set
        // when it is to the left.
        if (targetX[0] >= posX[0]) {
            actionCodes[0] &= (~0x1);
        } else {
            actionCodes[0] |= 1;
        }
        animIds[0] = -1;
        if (hardMode) {
            setUnitAnimation(0, 3, actionCodes[0]);
        } else if (attackLevel == 8) {
            setUnitAnimation(0, 0, actionCodes[0]);
        } else {
            setUnitAnimation(0, 1, actionCodes[0]);
        }
    }

    private static void loadLevelParams() {
        cameraBias = durationByLevel[attackLevel];
        slideTimer = slideByLevel[attackLevel];
        carSpeed[0] = speedByLevel[attackLevel];
        brakeRate = accelByLevel[attackLevel];
        // Setting pendingSpeed equal to carSpeed disables the ramp in moveCar, unless a caller
        // lowers it afterwards as chooseRandomTarget does.
        pendingSpeed = carSpeed[0];
    }

    private static void setAttackLevel(final int attackLevel, final int moveType) {
        Game.attackLevel = attackLevel;
        ballSpeed = moveType;
    }

    /**
     * Advances unit 0 towards its target; returns true once it is reached.
     */
    private static boolean moveCar() {
        boolean bool = false;
        // Height is advanced on every move step, before the horizontal step.
        updateSlide(true);
        int speed = carSpeed[0];
        if ((pendingSpeed + 1792) <= carSpeed[0]) {
            pendingSpeed = pendingSpeed + 1792;
            speed = pendingSpeed;
        }
        if (moveTowards(0, targetX[0], targetY[0], speed)) {
            bool = true;
        } else {
            // Only a step that does not arrive applies braking. Speed below zero ends all motion
            // and height state together.
            carSpeed[0] = carSpeed[0] - brakeRate;
            if (carSpeed[0] < 0) {
                carSpeed[0] = 0;
                cameraBias = 0;
                slideTimer = 0;
                ballSpeed = 0;
            }
        }
        return bool;
    }

    private static void updateSlide(final boolean releaseSF) {
        if (slideTimer > 0) {
            // Worked flight: bias 1024 and slideTimer 128 from height 0 give 1024, 1920, 2688, and
            // so on, with the bias falling by 128 each step until the height drops below zero.
            ballSpeed += cameraBias;
            if (ballSpeed < 0) {
                ballSpeed = 0;
                // On landing the height is clamped to 0 and onBallLanded runs. Motion stops when
                // the bias is at most 512, and releaseSprite runs only for real moves.
                onBallLanded();
                if (cameraBias <= 512) {
                    cameraBias = 0;
                    slideTimer = 0;
                    ballSpeed = 0;
                }
                if (releaseSF) {
                    releaseSprite(0);
                }
            } else {
                cameraBias -= slideTimer;
            }
        }
    }

    private static boolean isDisabled() {
        // The five predicates each test one bit of aiMode[0]: 1 disabled, 2 braking, 4 spinning, 8
        // pitting, 0x20 crashed. The main update checks them in that order, except crashed before
        // pitting, so the first set bit wins.
        if ((aiMode[0] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isBraking() {
        if ((aiMode[0] & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isPitting() {
        if ((aiMode[0] & 8) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isSpinning() {
        if ((aiMode[0] & 4) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isCrashed() {
        if ((aiMode[0] & 0x20) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasStateBits(int bits) {
        if ((aiMode[0] & bits) != 0) {
            return true;
        }
        return false;
    }

    private static  void addStateBits(int bits) {
        aiMode[0] = aiMode[0] | bits;
        // Passing 0 is a reset that clears every flag. Any other value is ORed in.
        if (bits == 0) {
            aiMode[0] = 0;
        }
    }

    private static  void clearStateBits(int bits) {
        aiMode[0] = (~bits) & aiMode[0];
    }

    private static int getDurabilityLevel(int carNumber) {
        // Integer division: durability 45 gives level 4.
        return carDurability[carNumber] / 10;
    }

    private static int getWeightPenalty(final int index) {
        // health 100 gives 20; a lower health gives a larger value.
        return 120 - health[index];
    }

    private static int getTopSpeedScale(final int index) {
        // Scales 25600 by health percent: health 80 gives 20480.
        return 25600 * health[index] / 100;
    }

    private static int getAccelScale(final int index) {
        // Health 80 gives 11264*80/100 = 9011.
        return 11264 * health[index] / 100;
    }

    private static void initCar(final int cNo, int x, int y) {
        initUnit(cNo, x, y);
        // Each initialised unit gets a fresh four-entry offset array, which the disabled branch
        // reads for carrier offsets.
        carOffsets[cNo] = new int[4];
        carActive[cNo] = true;
    }

    private static void dispatchCarUpdate(int index) {
        // typeFlags 2 or 0x20000 and 1 or 0x10000 are matched first. The low-16-bit test below
        // therefore only sees other values, and only while isPaused is true.
        if (typeFlags[index] == 2
                || typeFlags[index] == 0x20000) {
            if (controlsInverted && hardMode) {
                updateMarker(index);
            } else {
                updateBlocker(index);
            }
        } else if (typeFlags[index] == 0x10000
                || typeFlags[index] == 1) {
            updateRusher(index);
        } else if (!isPaused) {
            blockedFlags[index] = true;
        } else {
            if ((typeFlags[index] & 0xffff) != 0) {
                updatePlayer(index);
            } else {
                if (controlsInverted && hardMode) {
                    updateMarker(index);
                } else {
                    updateKeeper(index);
                }
            }
        }
    }

    private static void updateCarState(int index) {
        // aiMode here is a whole state value, not bit flags. Any unlisted value, 0 included, falls
        // to default and is rewritten as 0, which also clears actionTimer.
        switch (aiMode[index]) {
            case 0x02:
                decideUnitAction(index);
                break;
            case 17:
                updateUnitSweep(index);
                break;
            case 16:
                updateUnitCharge(index);
                break;
            case 19:
                // Blocking is attempted only outside animation ids 12 to 94, or once the current
                // animation is done.
                if ((animIds[index] <= 11)
                        || (animIds[index] >= 95)
                        || (done[index])) {
                    tryBlock(index);
                }
                break;
            case 18:
                updateUnitFire(index);
                break;
            case 4:
                performKick(index);
                break;
            case 3:
                performShoot(index);
                break;
            case 15:
                updateUnitMove(index);
                break;
            case 11:
                updateUnitStance(index);
                break;
            case 5: case 23:
                updateUnitAi(index, animIds[index]);
                break;
            case 10:
                // State 10 waits for a running animation between 1 and 94 to finish before
                // resetting to animation 0.
                if ((animIds[index] != 0)
                        && (animIds[index] < 95)
                        && (!done[index])) {
                    break;
                }
                setUnitAnimation(index, 0, actionCodes[index]);
                break;
            case 12:
                tryTackle(index);
                break;
            case 14:
                startGoalKick(index);
                break;
            default:
                setCarState(index, 0);
                break;
        }
    }

    private static void setCarType(final int index, final int value) {
        typeFlags[index] = value;
    }

    private static void setCarState(final int index, final int value) {
        aiMode[index] = value;
        // Clearing actionTimer here wipes any flight step count pickTarget stored for this unit.
        actionTimer[index] = 0;
    }

    /**
     * Finds the closest unit of the other side, weighting units on the wrong side.
     */
    private static int findNearestCar(final int carIndex, int index, boolean lkCn) {
        // Scans slots 0..2 or 4..6, since colLmt is exclusive, so slots 3 and 7 are never
        // returned. Distances are measured from slot index when it is 0 or more, else from the
        // unit itself. Ties keep the earlier slot, and 0 is returned when every slot is skipped.
        int minDist = 0x7fffffff;
        int tempDist = 0;
        int retVal = 0;
        int tpBl = (onLeftSide[carIndex] ? 0 : 4);
        int colLmt = (onLeftSide[carIndex] ? 3 : 7);
        int x = index >= 0 ? posX[indexA[index]] : posX[carIndex];
        int y = index >= 0 ? posY[indexA[index]] : posY[carIndex];
        for (int carCount = tpBl; carCount < colLmt; carCount++) {
            // The unit's own laneIndex slot is skipped unless lkCn is set.
            if (lkCn || carCount != laneIndex[carIndex]) {
                // The weight is 3 when measuring from the unit itself and it is already past a
                // point 8448 behind the candidate in its attack direction. It is 2 when measuring
                // from a slot and differs() holds for the candidate's side relative to it, and 1
                // otherwise.
                tempDist = distanceSquared(x, y, posX[indexA[carCount]], posY[indexA[carCount]])
                        * (
                                ((index < 0) && ((attacksRight[carIndex] && (x > (posX[indexA[carCount]] - 8448))
                                        || ((!attacksRight[carIndex]) && (x < (posX[indexA[carCount]] + 8448)))))) ? 3 : ((index >= 0) && differs(attacksRight[carIndex], posX[indexA[carCount]] < posX[indexA[index]]) ? 2 : 1)
                        );
                if (minDist > tempDist) {
                    minDist = tempDist;
                    retVal = carCount;
                }
            }
        }
        return retVal;
    }
}
