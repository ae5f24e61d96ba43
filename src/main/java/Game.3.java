/*
 * Runs the match screens of a 128 by 128 canvas game through static state that all methods share.
 * drawHud is called each frame and asks updateSequence whether the timed key-press band or the
 * normal HUD (clock, names, scores and power bars) should be drawn. startSequence must run first
 * so that sequence and its flags are set up. drawResult counts its own frames to show the period
 * result, then updates saved progress and picks the next state. queueEvent and processEvents hold
 * delayed events that fire after a given number of passes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {
    public static final int[] SMALL_STEPS = {20, 30, 40};
    public static final int[] LARGE_STEPS = {30, 60, 100};
    public static final int[] STEP_TABLE;
    static int counter;
    public static GloftSTFO midlet;
    public static int gameState;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static long frameCounter;
    public static int pressedKeys;
    public static Random random;
    public static Sprite[] sprites;
    static String[] texts;
    static int difficulty;
    static boolean mirrored;
    public static int scrollX;
    public static int scrollY;
    static int viewState;
    static int viewX;
    static int viewY;
    static int viewTimer;
    /**
     * Index slots for actors; sortDrawOrder reads the first eight entries of mainSlots, and
     * drawHud uses entries 0 to 2 for the power prompt.
     */
    static int[] mainSlots;
    static int[] activeSlots;
    static int[] extraSlots;
    static int lastSlot;
    static int subMode;
    static int rightLabel;
    static int leftLabel;
    static int gameMode;
    public static boolean forceFocus;
    public static int[] drawOrder;
    public static int[] depthKeys;
    public static int[] power;
    public static short[] scores;
    public static boolean showFocus;
    /**
     * Each row is {key code, position}; a key code of -1 marks a marker already hit, and positions
     * fall by sequenceSpeed on every update.
     */
    public static int[][] sequence;
    public static int sequenceIndex;
    public static int hitAnimFrames;
    public static boolean sequenceActive;
    public static int sequenceType;
    public static boolean sequenceSuccess;
    public static int sequenceSpeed;
    /**
     * Bit 1 redraws the scores, bit 2 the left power bar and bit 4 the right one; -1 has every bit
     * set, so it redraws everything, including the name panel and the clock.
     */
    public static int hudDirty;
    public static int shownMinutes;
    public static int shownSeconds;
    public static boolean powerFullLeft;
    public static boolean powerFullRight;
    public static int sequenceReward;
    public static int failFlash;
    public static int hitFlash;
    /**
     * Holds 15 triples of event, argument and delay; a delay of 0 marks a free slot.
     */
    static int[] eventQueue;
    static int eventCursor;
    public static boolean sequenceTriggered;
    public static int period;
    public static int winner;
    public static int playerSide;
    public static int noWinner;
    public static int resultTimer;
    public static boolean resultShown;
    public static boolean sequenceShown;
    public static int overlayTimer;
    public static int flashHold;
    public static String defaultName;
    /**
     * Index 9 holds the progress value that drawResult moves to 5 or 10 after a mode 4 match, and
     * index 4 is set to 1 after a mode 32 match.
     */
    static byte[] saveState;
    static int menuSelection;
    public static int[] tileX;
    public static int[] tileY;
    public static boolean[] removed;
    public static int[] screenX;
    public static int[] screenY;
    public static boolean[] highlighted;
    public static boolean sequenceStarted;

    /**
     * The first call only plays the win or loss sound and prepares the result, and later calls
     * advance resultTimer by one each frame.
     */
    private static void drawResult() {
        drawItem(0, -1, 0, 98, 128, 30);
        sprites[2].drawFrame(graphics, 2, 1, 122, 0, 0, 0, 0);
        if (!resultShown) {
            Sprite.playSound(winner == playerSide ? 1 : 2);
            prepareResult();
            resultShown = true;
            return;
        }
        resultTimer++;
        // Frames 6 to 14 of periods 1 to 3 show texts[55]; all other frames up to 28 show the
        // winner line. Frame 29 adds no text.
        if (resultTimer >= 6 && resultTimer < 29) {
            if (resultTimer < 15 && period < 4) {
                Sprite.drawText(texts[55], 64, 108, 16);
                return;
            }
            Sprite.drawText(new StringBuffer().append(texts[56]).append(" ").append(winner == playerSide ? texts[57] : winner == noWinner ? texts[59] : texts[58])
                    .toString(), 64, 108, 16);
            return;
        }
        if (resultTimer >= 30) {
            resultShown = false;
            finishResult();
            clearKeys();
            resultTimer = 0;
            // Example for a loss with difficulty 0 and a progress value of 3: a reward is unlocked
            // and the value becomes 5. With a value of 2, nothing is unlocked and it becomes 10.
            if (gameMode == 4) {
                if (winner == playerSide) {
                    saveState[9]++;
                    unlockReward();
                } else if (saveState[9] < 0) {
                    saveState[9] = 10;
                } else if (saveState[9] < 5) {
                    if (saveState[9] == 4) {
                        unlockReward();
                    } else if (saveState[9] == 3) {
                        unlockReward();
                    }
                    if (difficulty == 1 && saveState[9] >= 4 || difficulty == 0 && saveState[9] >= 3) {
                        saveState[9] = 5;
                    } else {
                        saveState[9] = 10;
                    }
                } else {
                    if (saveState[9] == 9) {
                        unlockReward();
                    } else if (saveState[9] == 8) {
                        unlockReward();
                    }
                    saveState[9] = 10;
                }
                updateProgress();
                saveData(true);
            }
            // Modes other than 1, 4 and 32 keep gameState as it is here, so only the timer and key
            // state are reset.
            if (gameMode != 32 && gameMode != 1) {
                if (gameMode == 4) {
                    // Values other than 0, 5 or 10 (for example after a win raised 5 to 6) send
                    // play to screen 510; the others return to the menu state 10 with the first
                    // item selected.
                    if (saveState[9] != 0 && saveState[9] != 5 && saveState[9] != 10) {
                        gameState = 3;
                        changeScreen(510);
                        Sprite.stopSound();
                    } else {
                        menuSelection = 0;
                        gameState = 10;
                        Sprite.stopSound();
                    }
                }
            } else {
                if (gameMode == 32) {
                    saveState[4] = 1;
                }
                saveData(true);
                Sprite.playSound(0);
                gameState = 3;
                changeScreen(500);
            }
            clearKeys();
        }
    }

    /**
     * Orders actor indices by ascending screen Y, so actors lower on screen are drawn later and
     * overlap the ones above. Indices 0 to 7 use mainSlots, 8 to 11 use extraSlots, and any index
     * of 12 or more uses lastSlot.
     */
    private static void sortDrawOrder() {
        for (int i1 = 0; i1 < drawOrder.length; i1++) {
            drawOrder[i1] = i1;
            depthKeys[i1] = i1 < 8 ? screenY[mainSlots[i1]] : i1 < 12 ? screenY[extraSlots[i1 - 8]] : screenY[lastSlot];
        }
        for (int i1 = 0; i1 < drawOrder.length - 1; i1++) {
            int i2 = depthKeys[drawOrder[i1]];
            for (int i3 = i1 + 1; i3 < drawOrder.length; i3++) {
                // i2 caches the current minimum, so it must be reloaded after each swap. The swap
                // by sums is valid because i3 is always greater than i1, so the two cells are
                // never the same.
                if (i2 > depthKeys[drawOrder[i3]]) {
                    // swap without a temporary
                    drawOrder[i1] = drawOrder[i1] + drawOrder[i3];
                    drawOrder[i3] = drawOrder[i1] - drawOrder[i3];
                    drawOrder[i1] = drawOrder[i1] - drawOrder[i3];
                    i2 = depthKeys[drawOrder[i1]];
                }
            }
        }
    }

    /**
     * Builds difficulty plus 2 markers for type 0 and difficulty plus 1 for other types; for
     * example, difficulty 1 with type 0 gives 3 markers.
     */
    private static void startSequence(int i1) {
        sequenceActive = true;
        sequenceType = i1;
        sequence = new int[difficulty + (sequenceType == 0 ? 2 : 1)][3];
        sequenceSpeed = 6 + difficulty;
        for (int i2 = 0; i2 < sequence.length; i2++) {
            sequence[i2][0] = randomRange(11, 13);
            if (i2 == 0) {
                if (i1 == 0) {
                    sequence[i2][1] = 100;
                } else if (i1 == 2) {
                    sequence[i2][1] = 100;
                } else {
                    sequence[i2][1] = 100;
                }
            }
            if (i2 > 0) {
                // Each later marker starts 24 to 34 units after the one before, so they reach the
                // hit window one after another.
                sequence[i2][1] = sequence[i2 - 1][1] + randomRange(24, 34);
            }
        }
        sequenceIndex = 0;
        sequenceTriggered = false;
        clearKeys();
        sequenceStarted = true;
        sequenceSuccess = true;
        hitAnimFrames = -1;
        sequenceReward = 0;
        failFlash = -1;
        hitFlash = -1;
    }

    private static void drawBandBorder() {
        graphics.setColor(993109);
        graphics.drawLine(0, 0, 128, 0);
        graphics.drawLine(0, 28, 128, 28);
        graphics.setColor(7834029);
        graphics.drawLine(0, 1, 128, 1);
        graphics.drawLine(0, 27, 128, 27);
        graphics.setColor(4149626);
        graphics.drawLine(0, 2, 128, 2);
        graphics.drawLine(0, 26, 128, 26);
        graphics.setColor(2505577);
        graphics.drawLine(0, 3, 128, 3);
        graphics.drawLine(0, 25, 128, 25);
        graphics.setColor(1388125);
        graphics.drawLine(0, 4, 128, 4);
        graphics.drawLine(0, 24, 128, 24);
    }

    /**
     * Each frame it draws one of three things: the fail flash, the normal HUD, or the sequence
     * band. It then draws the power prompt and the focused actor over any of them.
     */
    private static void drawHud() {
        graphics.setClip(0, 0, 128, 128);
        if (failFlash > 0) {
            // failFlash starts at 6 and the band shows only on even values, so it blinks three
            // times before the HUD returns.
            if (failFlash % 2 == 0) {
                if (sequenceType == 0) {
                    drawItem(12917, -1, 0, 0, 128, 29);
                } else {
                    drawItem(5904640, -1, 0, 0, 128, 29);
                }
                drawBandBorder();
            }
            failFlash--;
            if (sequenceType == 0) {
                flashHold = 3;
            }
        } else if (!updateSequence() && !sequenceShown && flashHold <= 0) {
            // While overlayTimer is zero or more, the HUD is skipped and hudDirty stays set, so
            // the redraw happens later.
            if (overlayTimer >= 0) {
                return;
            }
            if (hudDirty == -1) {
                drawItem(0, -1, 0, 0, 128, 24);
                sprites[2].drawFrame(graphics, 1, 64, 75, 0, 0, 0, 0);
                Sprite.drawText(leftLabel == 0 ? defaultName : texts[104 + leftLabel - 1], 25, 7, 12304);
                Sprite.drawText(rightLabel == 0 ? defaultName : texts[104 + rightLabel - 1], 104, 7, 12304);
            }
            String s1;
            if (period <= 3) {
                int minutes;
                String s2;
                // Minutes under 10 get the texts[63] prefix, and the area is repainted only when
                // the value changes or a full redraw is due.
                if ((minutes = getClockPart(0)) >= 10) {
                    s2 = new StringBuffer().append("").append(minutes).toString();
                } else {
                    s2 = new StringBuffer().append(texts[63]).append(minutes).toString();
                }
                if (shownMinutes != getClockPart(0) || hudDirty == -1) {
                    drawItem(0, -1, 53, 13, 9, 5);
                    Sprite.drawText(s2, 62, 13, 32);
                    shownMinutes = getClockPart(0);
                }
                int seconds;
                s1 = (seconds = getClockPart(1)) < 10 ? new StringBuffer().append(texts[63]).append(seconds).toString()
                        : new StringBuffer().append("").append(seconds).toString();
            } else {
                s1 = "--";
                Sprite.drawText("--", 62, 13, 32);
            }
            if (shownSeconds != getClockPart(1) || hudDirty == -1) {
                drawItem(0, -1, 66, 13, 9, 5);
                Sprite.drawText(s1, 66, 13, 0);
                shownSeconds = getClockPart(1);
            }
            if ((hudDirty & 2) != 0 || powerFullLeft) {
                drawPowerBar(0, 4);
            }
            if ((hudDirty & 4) != 0 || powerFullRight) {
                drawPowerBar(1, 81);
            }
            if ((hudDirty & 1) != 0) {
                drawItem(0, -1, 49, 3, 14, 7);
                drawItem(0, -1, 65, 3, 14, 7);
                Sprite.drawText(new StringBuffer().append("").append(scores[0]).toString(), 50, 3, 4096);
                Sprite.drawText(new StringBuffer().append("").append(scores[1]).toString(), 78, 3, 4128);
            }
            // Masking with 0 clears every dirty bit, including the -1 full-redraw state.
            hudDirty &= 0;
        } else {
            if (hitFlash > 0 && hitFlash % 2 == 0) {
                drawItem(65280, -1, 0, 0, 128, 29);
                hitFlash--;
            } else if (sequenceType == 0) {
                drawItem(12917, -1, 0, 0, 128, 29);
            } else {
                drawItem(5904640, -1, 0, 0, 128, 29);
            }
            drawBandBorder();
            // When hitAnimFrames is decremented before the draw, a start value of 4 shows frames 0
            // to 3 over four frames; outside state 5 the count does not move.
            if (hitAnimFrames > 0) {
                if (gameState == 5) {
                    hitAnimFrames--;
                }
                drawItem(2, 14, (long) (3 - hitAnimFrames), 64, 64, 0);
            }
            if (sequenceActive) {
                for (int i1 = 0; i1 < sequence.length; i1++) {
                    if (sequence[i1][0] >= 0) {
                        drawItem(2, sequence[i1][0], frameCounter, sequence[i1][1], 5, 0);
                    }
                }
                drawItem(2, 13, frameCounter, 64, 64, 0);
            }
        }
        // The prompt appears when the left power is full, play is not blocked, and one of the
        // first three main actors is highlighted.
        if (power[0] >= 86 && !isBlocked() && (highlighted[mainSlots[0]] || highlighted[mainSlots[1]] || highlighted[mainSlots[2]])) {
            drawItem(2, 15, frameCounter, 115, 105, 0);
        }
        if (showFocus || forceFocus) {
            if (!removed[activeSlots[0]]) {
                // Addition binds tighter than the shift, so the whole sum goes into 8-bit fixed
                // point, the same scale screenY uses for sorting.
                screenX[activeSlots[0]] = viewX + 64 + sprites[4].getOffsetX(tileX[activeSlots[0]], tileY[activeSlots[0]]) << 8;
                screenY[activeSlots[0]] = viewY + 64 + sprites[4].getOffsetY(tileX[activeSlots[0]], tileY[activeSlots[0]]) + 10 << 8;
                if (mirrored) {
                    drawActor(activeSlots[0], graphics, false);
                    return;
                }
                drawActor(activeSlots[0], graphics, true);
                return;
            }
            // Once the focused actor is gone, every focus flag and its removed mark are cleared,
            // so the next frame draws no focus.
            showFocus = false;
            forceFocus = false;
            removed[activeSlots[0]] = false;
        }
    }

    /**
     * i2 is the bar's x position. At 86 or more a full-bar sprite is drawn instead (frame 10 for
     * left, 9 for right), and the latch keeps it redrawn every frame; otherwise the bar width is
     * half the power, so 60 gives 30 and a negative value gives 0.
     */
    private static void drawPowerBar(int i1, int i2) {
        if (power[i1] >= 86) {
            drawItem(2, 10 - i1, frameCounter, 64, 64, 0);
            if (i1 == 0) {
                powerFullLeft = true;
                return;
            }
            powerFullRight = true;
            return;
        }
        drawItem(16744233, -1, i2, 15, power[i1] < 0 ? 0 : power[i1] / 2, 3);
    }

    /**
     * It returns true while the sequence is running without a miss, and false once it has
     * succeeded, failed, or was never active. In state 3, or with that one key value, markers stay
     * frozen and only the active flag is reported.
     */
    private static boolean updateSequence() {
        int i1 = 0;
        if (gameState != 3 && pressedKeys != 2097152) {
            if (sequenceActive) {
                sequenceShown = true;
                boolean z1 = true;
                // Key presses are dropped while the first marker is still above 80, so early
                // presses neither count nor fail.
                if (sequence[0][1] > 80) {
                    pressedKeys = 0;
                }
                if (pressedKeys != 0) {
                    if (sequenceIndex <= sequence.length - 1 && isKeyPressed(sequence[sequenceIndex][0] == 11 ? 8192 : 256)) {
                        // A press is a hit only if its key matches the marker's code (11 selects
                        // one mask, any other code the other) and the marker is at 50 or lower. A
                        // wrong key or an early press is a miss.
                        if (sequence[sequenceIndex][1] <= 50) {
                            if (sequenceType == 2) {
                                sequenceReward++;
                            }
                            sequence[sequenceIndex][0] = -1;
                            hitAnimFrames = 4;
                            hitFlash = 4;
                            if (sequenceIndex == sequence.length - 1) {
                                if (sequenceType == 0) {
                                    sequenceSuccess = true;
                                    sequenceActive = false;
                                    // Type 0 ends with a reward only on a roll under 30: under 15
                                    // gives 2 and 15 to 29 gives 1. Other types replace any
                                    // counted reward with 1 or 2 at even odds.
                                    int roll = randomRange(0, 100);
                                    if (sequenceType == 0 && roll < 30) {
                                        sequenceReward = roll < 15 ? 2 : 1;
                                    }
                                    return false;
                                }
                                sequenceActive = false;
                                sequenceReward = randomRange(0, 100) < 50 ? 2 : 1;
                                return false;
                            }
                            sequenceIndex++;
                        } else {
                            z1 = false;
                        }
                    } else {
                        z1 = false;
                    }
                }
                // Example with speed 7: a marker that starts at 100 is checked at 44, 37 and 30,
                // where a hit is possible, and then at 23, which fails. That gives a window of
                // three frames.
                if (sequence[sequenceIndex][1] < 25 && sequence[sequenceIndex][0] >= 0) {
                    z1 = false;
                }
                for (int i2 = 0; i2 < sequence.length; i2++) {
                    sequence[i2][1] -= sequenceSpeed;
                }
                if (!z1) {
                    failFlash = 6;
                    if (sequenceType == 0) {
                        sequenceActive = false;
                    } else {
                        sequenceActive = false;
                    }
                    // A failed type 2 run keeps sequenceSuccess true, so the hits counted in
                    // sequenceReward still count.
                    if (sequenceType != 2) {
                        sequenceSuccess = false;
                    }
                }
                return z1;
            }
            return false;
        }
        if (sequenceActive) {
            sequenceShown = true;
            return true;
        }
        return false;
    }

    // queue entries are triples: event, argument, delay
    private static void queueEvent(int i1, int i2, int i3) {
        // The scan starts at eventCursor and stops at the first slot whose delay is not positive.
        // Queuing with a delay of 0 fills a slot that stays free and never fires.
        while (eventQueue[eventCursor * 3 + 2] > 0) {
            eventCursor++;
        }
        eventQueue[eventCursor * 3 + 0] = i1;
        eventQueue[eventCursor * 3 + 1] = i2;
        eventQueue[eventCursor * 3 + 2] = i3;
    }

    /**
     * A delay of 1 fires on the next pass and a delay of 3 on the third, with lower slots handled
     * first.
     */
    private static void processEvents() {
        for (int i1 = 0; i1 < 15; i1++) {
            if (eventQueue[i1 * 3 + 2] == 1) {
                eventQueue[i1 * 3 + 2] = 0;
                // The slot is freed before handleEvent runs, so the handler can queue into it
                // again. An event queued into a higher slot during this loop is still visited in
                // the same pass.
                handleEvent(eventQueue[i1 * 3 + 0], eventQueue[i1 * 3 + 1]);
            } else if (eventQueue[i1 * 3 + 2] > 1) {
                eventQueue[i1 * 3 + 2]--;
            }
        }
        // Resetting the cursor lets the next queueEvent search from slot 0 for free slots.
        eventCursor = 0;
    }
}
