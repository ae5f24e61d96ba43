/*
 * A MIDP canvas that keeps all match state in static fields: eight unit slots in actors, one
 * shared BlockData in player, and a ring of delayed events. Callers use queueEffect to put (slot,
 * event type, delay) triples into effectQueue. updateEffects counts each delay down and hands the
 * due entry to dispatchEvent. dispatchEvent switches on a single-bit event code to change unit
 * actions, roleFlags, selection, and the player's modes and holder indices, and some cases call it
 * again with another code. queueAction and computeFacing pick a marker value in coinsEarned and
 * show it with a cue. drawHeader and drawBackdrop paint the animated top bar and HUD sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {

    public static final int[][] anchorPoints = new int[][]{{435,230},{420,270},{333,184},{40,246},{527,187},{564,325},{602,249},{868,246}};

    /**
     * Only the value 5 is tested in this code: drawHeader advances bonusTimer only while screenId
     * is 5.
     */
    public static int screenId = 0;

    public static Graphics graphics;
    public static boolean running;
    public static long frameTime, blinkTick;
    public static Sprite[] sprites; // indexed by sprite id

    static Unit[] actors; // the eight unit slots
    static Actor[] panels;

    static short[] animFrames;

    static BlockData player;

    static int actionSteps;

    static int activeRowCount = 0;

    static int focusIndex = 0;

    static boolean inSubmenu = false;

    public static int delayFrames;

    static int actionKind;
    static int pendingSlot;

    /**
     * Four counters per unit slot; event 64 increments column 0 each time a slot takes the player.
     */
    static short[][] stats = new short[8][4];

    public static boolean busy2 = false;

    public static int queueTail = 0;
    public static int maxIndex = 0;
    public static int queueCount = 0;

    public static boolean cursorMoved;
    public static int cursor2;
    public static int focusIndex2;
    public static int[] scores;
    public static short[] ammo;
    public static int[][] grid;
    /**
     * Frame index into sprite 11 animation 22; -1 means nothing is shown, and drawHeader resets it
     * to -1 after the last frame.
     */
    public static int bonusTimer = -1;
    public static boolean bonusShown = false;
    public static int menuChoice;
    public static boolean busy = false;
    public static long elapsedMillis = 0;
    public static boolean finished = false;
    /**
     * Decremented on every drawBackdrop call; its parity picks between the flashing panel and the
     * menu-coloured one.
     */
    public static int countdown = -1;
    public static int barWidth = 0;
    /**
     * When positive and even, drawHeader draws the flash colour and decrements it.
     */
    public static int blinkCounter = -1;
    /**
     * updateEffects scans the first 15 triples (45 ints). Event 67108864 replaces the array with a
     * fresh zeroed one of that size, which drops every pending entry.
     */
    static int[] effectQueue; // triples of slot, event type and delay
    /**
     * Start index for queueEffect's free-entry search; updateEffects resets it to 0 after each
     * pass, so several queueEffect calls within one tick go on from the last filled entry.
     */
    static int blinkTimer = 0;
    /**
     * Marker value chosen by computeFacing, with -1 meaning none; queueAction(…, 1) shows marker 3
     * only when this is not -1, and queueAction cases 0 and 3 set it back to -1.
     */
    public static int coinsEarned;
    public static boolean flip;
    public static int modeA = 0, modeB = 0, modeC = 1, modeD = 2;
    public static int pageRows;
    static int choice;
    static int hudFrame;

    static boolean roundOver;

    public static int pendingAction = -1;
    public static int commandArg;
    public static int cameraHeight = 80;
    public static boolean cameraDirty = false;

    public static boolean bossPhase;

    public static int cutsceneIndex;
    static boolean initialized;
    static boolean cheatArmed = false;


    /**
     * Draws the 240x36 top bar, which opens outward from the centre x 120 by 22 pixels per call.
     * Then come the bonus animation and, while bonusShown, the grid icons and fixed overlays from
     * sprite 11.
     */
    private static void drawHeader() {
        drawPanel(0, -1, 0, 0, 240, 36);

        // The growth stops once the half-width reaches 120, so the sequence is 0, 22, …, 110, 132.
        // At 132 the panel starts at x -12 and spans 264, which covers the whole 240-wide screen.
        if (barWidth < 120) barWidth += 22;

        // The flash colour replaces the menu colour only on even counter values. Otherwise
        // menuChoice 0 and 1 get their own fills and any other value gets the third fill.
        if (blinkCounter > 0 && blinkCounter % 2 == 0) {
            drawPanel(65280, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
            blinkCounter--;
        } else if (menuChoice == 0) {
            drawPanel(12917, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
        } else if (menuChoice == 1) {
            drawPanel(0, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
        } else {
            drawPanel(5904640, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
        }

        // Clips to the bar's current width so the bevel lines below are revealed at the same rate
        // as the panel.
        setClipRect(graphics, (int) (120 - barWidth), 0, (int) (barWidth * 2), 294);

        // Five colour pairs draw rows 0/35, 1/34, 2/33, 3/32 and 4/31, working from the outer edge
        // of the bar inward.
        graphics.setColor(0xf2755);
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);

        graphics.setColor(0x7789ad);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);

        graphics.setColor(0x3F517A);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);

        graphics.setColor(0x263b69);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);

        graphics.setColor(0x152e5d);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);

        // Restores the full 240x294 clip so the sprites drawn next are not cut to the bar width.
        setClipRect(graphics, 0, 0, 240, 294);

        // The bonus frame advances only while screenId is 5; on other screens the same frame is
        // redrawn each call.
        if (bonusTimer >= 0) {
            drawSpriteFrame(11, 22, bonusTimer, 120, 147, 0, -1);
            if (screenId == 5) bonusTimer++;
            // Once the index reaches the frame count of animation 22, the animation is switched
            // off.
            if (bonusTimer >= sprites[11].frameCount(22)) {
                bonusTimer = -1;
            }
        }

        // Grid rows whose column 0 is negative are skipped. Otherwise column 0 is the animation
        // and column 1 the x position, all drawn at y 5.
        if (bonusShown) {
            for (int i = 0; i < grid.length; i++) {
                if (grid[i][0] >= 0) {
                    drawSpriteFrame(11, grid[i][0], blinkTick, grid[i][1], 5, 0, -1);
                }
            }

            drawSpriteFrame(11, 21, blinkTick, 120, 147, 0, -1);
            drawSpriteFrame(11, 23, blinkTick, 4, 21, 0, -1);

            // The extra overlay appears only while blinkTick is at most 13 past elapsedMillis and
            // no choice is set (choice is -1).
            if (blinkTick - elapsedMillis <= 13 && choice == -1) {
                drawSpriteFrame(11, 32, blinkTick, 120, 147, 0, -1);
            }
        }
    }

    /**
     * Draws the same 36-pixel bar as drawHeader, but at full width. On even countdown values it
     * flashes instead, with one colour when finished and another otherwise, drawn at the current
     * barWidth.
     */
    private static void drawBackdrop() {
        // Java's remainder keeps the sign, so -1 counts as odd and -2 as even. Because countdown
        // is decremented on every call with no lower bound, the flash keeps alternating each
        // frame.
        if (countdown % 2 == 0) {
            if (finished) {
                drawPanel(65280, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
            } else {
                drawPanel(16711680, -1, (int) (120 - barWidth), 0, (int) (barWidth * 2), 36);
            }
        } else if (menuChoice == 0) {
            drawPanel(12917, -1, (int) 0, 0, 240, 36);
        } else if (menuChoice == 1) {
            drawPanel(0, -1, (int) 0, 0, 240, 36);
        } else {
            drawPanel(5904640, -1, (int) 0, 0, 240, 36);
        }

        graphics.setColor(0xf2755);
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);

        graphics.setColor(0x7789ad);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);

        graphics.setColor(0x3F517A);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);

        graphics.setColor(0x263b69);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);

        graphics.setColor(0x152e5d);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);

        countdown--;

        // This runs on every call, so commandArg keeps being forced to 3 while menuChoice is 0 or
        // 1 and busy is false.
        if ((menuChoice == 0 || menuChoice == 1) && !busy) {
            commandArg = 3;
        }
    }

    /**
     * Stores an event in the first triple at or after blinkTimer whose delay is 0. A delay of 1
     * fires on the next updateEffects pass. For example, a delay of 3 becomes 2, then 1, and fires
     * on the third pass. A delay of 0 leaves the entry looking free, so it never fires and can be
     * overwritten.
     */
    public static void queueEffect(int slotIndex, int effectType, int delayTicks) {
        // The search has no upper bound, so a free triple must exist at or after blinkTimer.
        while (effectQueue[blinkTimer * 3 + 2] > 0) {
            blinkTimer++;
        }

        effectQueue[blinkTimer * 3 + 0] = slotIndex;
        effectQueue[blinkTimer * 3 + 1] = effectType;
        effectQueue[blinkTimer * 3 + 2] = delayTicks;
    }

    /**
     * Runs one tick of the effect queue: entries at 1 are dispatched and larger delays are
     * decremented. Because effectQueue is read again on every iteration, a handler that
     * reallocates it makes the rest of the pass see only zeros.
     */
    private static void updateEffects() {
        for (int i = 0; i < 15; i++) {
            if (effectQueue[i * 3 + 2] == 1) {
                // The entry is cleared before the dispatch so it cannot fire twice, and so a
                // queueEffect made from inside the handler can reuse it.
                effectQueue[i * 3 + 2] = 0;

                dispatchEvent(effectQueue[i * 3 + 0], effectQueue[i * 3 + 1]);
            } else if (effectQueue[i * 3 + 2] > 1) {
                effectQueue[i * 3 + 2]--;
            }
        }

        // Later queueEffect calls search from the first entry again.
        blinkTimer = 0;
    }

    // Handles one game event for a slot; event types are single bit values.
    public static void dispatchEvent(int slotIndex, int eventType) {
        int i;

        switch (eventType) {
            case 1:
                // Takes selection away from every slot. A selected unit on the other team is also
                // hit: hitType -1 if its action was 1, 4 if it was 4, and 0 otherwise. It is then
                // put into action 2 and finishCommand runs.
                for (i = 0; i < 8; i++) {
                    if (actors[i].selected) {
                        if (actors[i].userTeam != actors[slotIndex].userTeam) {
                            if (actors[i].action == 1) {
                                actors[i].hitType = -1;
                            } else if (actors[i].action == 4) {
                                actors[i].hitType = 4;
                            } else {
                                actors[i].hitType = 0;
                            }

                            actors[i].setAction(2);
                            finishCommand();
                        }

                        actors[i].selected = false;
                    }
                }

                player.setMode(0);
                player.setMode(1);

                BlockData player_1 = player;
                // The new slot becomes both holder and origin of the player, as well as the active
                // index.
                player.holderIndex = slotIndex;
                player_1.fromIndex = slotIndex;
                BlockData.activeIndex = slotIndex;
                actors[slotIndex].selected = true;

                bossPhase = actors[slotIndex].leftSide;

                // If the slot's role sits in the high 16 bits, event 2048 swaps the halves for
                // every slot, which moves this slot's role back into the low half.
                if ((actors[slotIndex].roleFlags & 0xffff) == 0) {
                    dispatchEvent(slotIndex, 2048);
                }

                // On the user team, any teammate with roleFlags 2 is demoted to 4 and the new slot
                // takes 2, except in demo mode.
                if (actors[slotIndex].userTeam) {
                    for (i = 0; i < 8; i++)
                        if (actors[i].userTeam && actors[i].roleFlags == 2) actors[i].roleFlags = 4;
                    if (!Unit.demoMode) actors[slotIndex].roleFlags = 2;
                    Unit.chainCount = 0;
                    // Actions -1, 4, 11, 5 and 3 are left running. Any other action becomes 0 on
                    // the user side or 7 on the other side.
                    if (!(actors[slotIndex].action == -1 || actors[slotIndex].action == 4 || actors[slotIndex].action == 11 || actors[slotIndex].action == 5 || actors[slotIndex].action == 3)) {
                        actors[slotIndex].setAction(0);
                    }
                } else if (!actors[slotIndex].userTeam && !(actors[slotIndex].action == -1 || actors[slotIndex].action == 4 || actors[slotIndex].action == 11 || actors[slotIndex].action == 5 || actors[slotIndex].action == 3)) {
                    actors[slotIndex].setAction(7);
                }

                // Passing -1, -1 takes the no-target path in computeFacing, which also marks the
                // unit autoFaced.
                computeFacing(slotIndex, -1, -1);
                break;

            case 512:
                actors[slotIndex].setAction(9);

                player.setMode(64);

                BlockData.nextIndex = slotIndex;
                break;

            case 524288:
                actors[slotIndex].setAction(16);

                BlockData player_2 = player;
                player.holderIndex = slotIndex;
                player_2.fromIndex = slotIndex;
                player.phase = 1;
                break;

            case 64:
                // Nothing happens while the player is busy. If a teammate already holds it, the
                // event becomes a pending 256 and no state changes.
                if (player.isBusy()) return;

                if (player.isHeld() && player.holderIndex != slotIndex) {
                    if (actors[player.holderIndex].userTeam == actors[slotIndex].userTeam) {
                        player.setPending(256);
                        return;
                    } else {
                        // An opponent who holds the player loses selection and is knocked into
                        // action 2 with hitType 5 before the new slot takes over.
                        actors[player.holderIndex].selected = false;
                        actors[player.holderIndex].hitType = 5;
                        actors[player.holderIndex].setAction(2);
                    }
                }

                actors[slotIndex].selected = true;

                actors[slotIndex].setAction(10);

                stats[slotIndex][0]++;

                if (Unit.demoMode) {
                    Unit.demoStep = 0;
                    Unit.demoX = actors[slotIndex].posX;
                    Unit.demoY = actors[slotIndex].posY;
                    Unit.demoSlot = slotIndex;
                    Unit.demoSide = actors[slotIndex].leftSide ? 0 : 1;
                }

                player.setMode(0);
                player.setMode(1);

                BlockData player_3 = player;
                player.holderIndex = slotIndex;
                player_3.fromIndex = slotIndex;

                bossPhase = actors[slotIndex].leftSide;

                // The exact value 65536 is role 1 stored in the high half, so the swap in event
                // 2048 brings it back to 1.
                if (actors[slotIndex].roleFlags == 65536) {
                    dispatchEvent(slotIndex, 2048);
                }
                break;

            case 1048576:
                // Acts only if the slot's role is in the low half and the player is not held; mode
                // 128 is set in both cases.
                if ((actors[slotIndex].roleFlags & 0xffff) == 0 || player.isHeld()) {
                } else {
                    actors[slotIndex].setAction(17);

                    if (Unit.passType == 1) {
                        // The target's heading is saved before setAction(18) and written back
                        // afterward, so whatever setAction does to heading is undone.
                        int oldWay = actors[actors[slotIndex].targetIndex].heading;

                        actors[actors[slotIndex].targetIndex].setAction(18);

                        actors[actors[slotIndex].targetIndex].heading = oldWay;
                    }

                    Unit.receiverIndex = slotIndex;
                }

                player.setMode(128);
                break;

            case 131072:
                if (!player.canReassign()) {
                    break;
                } else {
                    // Clears the holder, then returns every unit in action 12 to action 0. Roles 2
                    // and 131072 are doubled on the way, so 2 becomes 4 and 131072 becomes 262144.
                    player.holderIndex = -1;

                    for (i = 0; i < 8; i++)
                        if (actors[i].action == 12) {
                            actors[i].setAction(0);
                            if (actors[i].roleFlags == 2 || actors[i].roleFlags == 131072) actors[i].roleFlags = actors[i].roleFlags << 1;
                        }

                    // The promotion below works only for a target whose role is 4 or 262144. The
                    // others are demoted by doubling, then the target is halved, so 4 becomes 2
                    // and 262144 becomes 131072.
                    if (Unit.hasFlag(1024)) {
                        int anotherSlotIndex = player.findTarget(true, true, true);

                        actors[anotherSlotIndex].setAction(12);

                        if (actors[anotherSlotIndex].roleFlags != 2 && actors[anotherSlotIndex].roleFlags != 131072) {
                            for (i = 0; i < 8; i++) {
                                if (actors[i].roleFlags == 2 || actors[i].roleFlags == 131072)
                                    actors[i].roleFlags = actors[i].roleFlags << 1;
                            }
                            actors[anotherSlotIndex].roleFlags = actors[anotherSlotIndex].roleFlags >> 1;
                        }
                    }

                    if (Unit.hasFlag(16777216)) {
                        actors[player.findTarget(false, true, true)].setAction(12);
                    }
                }
                return;

            // Uses the same guard as 1048576. On success the slot becomes holder and origin, and
            // modes 1 and 128 are set with no clear in between.
            case 2097152:
                if ((actors[slotIndex].roleFlags & 0xffff) == 0 || player.isHeld()) {
                } else {
                    player.setMode(0);
                    player.setMode(1);

                    player.setMode(128);

                    BlockData player_4 = player;
                    player.holderIndex = slotIndex;
                    player_4.fromIndex = slotIndex;

                    actors[slotIndex].selected = true;
                }
                break;

            case 16:
                if ((actors[slotIndex].roleFlags & 0xffff) == 0 || actors[slotIndex].action == 19) {
                } else {
                    actors[slotIndex].roleFlags = 4;
                    actors[slotIndex].setAction(7);
                    // The slot gives up its role (it becomes 4). Its target becomes 2 on the user
                    // team and 4 otherwise, and demo mode always uses 4.
                    actors[actors[slotIndex].targetIndex].roleFlags = actors[slotIndex].userTeam ? 2 : 4;

                    if (Unit.demoMode) {
                        actors[actors[slotIndex].targetIndex].roleFlags = 4;
                    }
                }
                break;

            case 256:
                // Resets the player to mode 8 with no origin, and the slot becomes the holder.
                player.reset();

                player.setMode(0);
                player.setMode(8);

                BlockData.followUp = -2;

                player.fromIndex = -1;
                player.holderIndex = slotIndex;
                finishCommand();
                break;

            case 128:
                pageRows = 0;

                // Positions greater than 115200 count as the boss side, so exactly 115200 is on
                // the other side and nextIndex becomes 7. The active slot goes to action 20 on its
                // own side or 21 on the opposite side. Every other slot whose role is not 1 or
                // 65536 goes to action 10.
                boolean bossSide = player.posX > 115200;

                for (i = 0; i < 8; i++) {
                    if (i == BlockData.activeIndex) {
                        if (actors[i].leftSide == bossSide && actors[i].roleFlags != 1 && actors[i].roleFlags != 65536) {
                            actors[i].setAction(20);
                        } else if (actors[i].leftSide != bossSide) {
                            actors[i].setAction(21);
                        }
                    } else {
                        if (actors[i].roleFlags != 65536 && actors[i].roleFlags != 1) {
                            actors[i].setAction(10);
                        }
                    }

                    if (actors[i].selected) actors[i].selected = false;
                }

                BlockData.nextIndex = player.posX < 115200 ? 3 : 7;

                // Mode 2048 replaces the current modes unless hasMode(33) is already true.
                if (!player.hasMode(33)) {
                    player.setMode(0);
                    player.setMode(2048);
                }

                cutsceneIndex = 10;
                delayFrames = 0;

                // The cutscene waits 25 frames when an action from event 33554432 is still
                // pending; otherwise it starts at once.
                if (pendingAction == 0 || pendingAction == 1) {
                    delayFrames = 25;
                }

                finishCommand();

                flip = false;
                animFrames[0] = ammo[0];
                animFrames[9] = ammo[1];

                vibrateIfEnabled();
                break;

            case 32768:
                player.setMode(0);
                player.setMode(8);

                player.fromIndex = -1;
                player.holderIndex = slotIndex;

                // Each selected unit is released and knocked down. It gets hitType 3 when the two
                // units are in lanes 1 and 3 (in either order), and 1 otherwise. The player is
                // then pushed 25600 along the new slot's facing: positive when bit 0 is clear,
                // negative when it is set.
                for (i = 0; i < 8; i++) {
                    if (actors[i].selected) {
                        actors[i].selected = false;

                        if ((actors[i].lane == 1 && actors[slotIndex].lane == 3) || (actors[i].lane == 3 && actors[slotIndex].lane == 1)) {
                            actors[i].hitType = 3;
                        } else {
                            actors[i].hitType = 1;
                        }

                        actors[i].setAction(2);

                        if (slotIndex >= 0 && slotIndex <= 7) {
                            player.moveTo(player.posX + ((actors[slotIndex].facing & 1) == 0 ? 25600 : -25600), player.posY);
                        }
                    }
                }

                // Choice 10 ends the round: the HUD frame restarts at 0 and followUp is set to -3.
                if (choice == 10) {
                    roundOver = true;
                    hudFrame = 0;
                    BlockData.followUp = -3;
                }

                finishCommand();
                break;

            case 134217728:
                // Acts only when a unit is marked with markFlags 65536.
                if (Unit.markedIndex != -1 && Unit.markFlags == 65536) {
                    int e;
                    boolean bossBoo = actors[Unit.markedIndex].leftSide;

                    if (bossBoo) {
                        // The search covers slots 0–2 or 4–6 on the marked unit's side, because
                        // the upper bound is exclusive. It skips the marked slot and any slot
                        // rejected by xorFlags on the side flag and relative x, and picks the
                        // first kindId 23.
                        i = 0;
                        e = 3;
                    } else {
                        i = 4;
                        e = 7;
                    }

                    int selectedIndex = Unit.markedIndex;

                    Unit.markedIndex = -1;
                    for (int l = i; l < e; l++) {
                        if (l == selectedIndex) continue;

                        if (!xorFlags(bossBoo, actors[l].posX > actors[selectedIndex].posX))
                            continue;

                        if (actors[l].kindId == 23) {
                            Unit.markedIndex = l;
                            break;
                        }
                    }

                    // With a new mark the player aims at that unit's position; without one the
                    // player is released.
                    if (Unit.markedIndex != -1) {
                        player.targetX = actors[Unit.markedIndex].posX;
                        player.targetY = actors[Unit.markedIndex].posY;
                    } else {
                        player.release();
                    }

                    player.phase = -1;
                    break;
                }
                break;

            case 4194304:
                // Acts only for a selected slot whose role is in the low half.
                if (!actors[slotIndex].selected || (actors[slotIndex].roleFlags & 0xffff) == 0) {
                    break;
                } else {
                    actors[slotIndex].selected = false;

                    player.setMode(0);
                    player.setMode(2);
                    player.setMode(128);
                    Unit.passType = 0;

                    // Action 16, or action 18 at level 1 or higher, passes with type 4 and the
                    // player's heldValue. Any other case uses type 0 with the slot's attrs[2].
                    if (actors[slotIndex].action == 16 || (actors[slotIndex].action == 18 && actors[slotIndex].level >= 1)) {
                        player.passTo(Unit.receiverIndex, 4, player.heldValue);
                    } else {
                        player.passTo(Unit.receiverIndex, 0, actors[slotIndex].attrs[2]);
                    }

                    int oldWay = actors[Unit.receiverIndex].heading;

                    actors[Unit.receiverIndex].setAction(11);

                    actors[Unit.receiverIndex].heading = oldWay;

                    break;
                }

            case 33554432:
                // pendingAction is 0 for the user team and 1 otherwise. For the user team,
                // scores[0] of 100 or more starts battle 0 with commandArg 1, and 50–99 starts
                // battle 1 with commandArg 2. Below 50 nothing starts and commandArg is left
                // unchanged. For example, 75 gives battle 1 and commandArg 2.
                pendingAction = actors[slotIndex].userTeam ? 0 : 1;
                cameraHeight = 140;

                if (pendingAction == 0) {
                    if (scores[0] >= 100) {
                        startBattle(0);

                        commandArg = 1;
                    } else if (scores[0] >= 50) {
                        startBattle(1);

                        commandArg = 2;
                    }
                } else {
                    // The other side always starts battle 2; only commandArg depends on scores[1].
                    startBattle(2);

                    if (scores[1] >= 100) {
                        commandArg = 1;
                    } else if (scores[1] >= 50) {
                        commandArg = 2;
                    }
                }

                cameraDirty = true;

                if (actors[slotIndex].userTeam) actors[slotIndex].roleFlags = 4;

                actors[slotIndex].setAction(0);

                Unit.markFlags = 0;
                break;

            case 8388608:
                busy2 = false;
                break;

            case 65536:
                delayFrames = -1;
                panels[0].kindId = -1;
                cutsceneIndex = 0;
                cursorMoved = true;
                cameraHeight = 140;

                // Places cursor2 on a ring of 130 entries so that it lies at most 30 entries
                // behind the low 16 bits of queueCount. For example, with count 50 and tail 10,
                // cursor2 = (50 + 100) % 130 = 20. With count 10 and tail 100 (wrapped), 130 < 140
                // gives cursor2 = 110. With count 10 and tail 120, cursor2 stays at 120.
                if (queueTail > (queueCount & 0xffff)) {
                    if (queueTail + 30 < 130 + (queueCount & 0xffff)) {
                        cursor2 = ((queueCount & 0xffff) + 130 - 30) % 130;
                    } else {
                        cursor2 = queueTail;
                    }
                } else if (queueTail + 30 < (queueCount & 0xffff)) {
                    cursor2 = ((queueCount & 0xffff) + 130 - 30) % 130;
                } else {
                    cursor2 = queueTail;
                }

                panels[1].playAnimation(0, panels[1].facing);

                busy2 = false;
                break;

            case 8192:
                actors[slotIndex].selected = false;
                bossPhase = actors[slotIndex].leftSide;

                queueAction(slotIndex, 3);

                // Every unit that is not in action 2 or -1 is reset to action 0.
                for (i = 0; i < 8; i++)
                    if (actors[i].action != 2 && actors[i].action != -1) actors[i].setAction(0);
                if (actors[slotIndex].userTeam) {
                    for (i = 0; i < 8; i++) {
                        if (actors[i].userTeam && actors[i].roleFlags == 2) actors[i].roleFlags = 4;
                    }
                    // Demo mode sets scores[0] to 100 and fires 33554432 on the target right away,
                    // so that call always takes the battle 0 branch with commandArg 1.
                    if (!Unit.demoMode) {
                        actors[actors[slotIndex].targetIndex].roleFlags = 2;
                    } else {
                        finishCommand();
                        scores[0] = 100;
                        dispatchEvent(actors[slotIndex].targetIndex, 33554432);
                    }
                }

                // This runs after the demo call above, so action 11 replaces the action 0 that the
                // call set.
                actors[actors[slotIndex].targetIndex].setAction(11);

                player.setMode(0);

                // With flag 8388608 the player is passed to the target with type 3. Otherwise it
                // is kicked 51200 along the slot's facing, carrying the slot's attrs[2] with
                // travelTime 200 and arcHeight 30.
                if (Unit.hasFlag(8388608)) {
                    player.setMode(18);
                    player.passTo(actors[slotIndex].targetIndex, 3, actors[slotIndex].attrs[2]);
                } else {
                    player.setMode(1032);

                    player.fromIndex = -1;
                    player.holderIndex = slotIndex;

                    player.moveTo(player.posX + ((actors[slotIndex].facing & 1) == 0 ? 51200 : -51200), player.posY);

                    player.heldValue = actors[player.holderIndex].attrs[2];
                    player.travelTime = 200;
                    player.arcHeight = 30;
                }

                break;

            case 4096: {
                // Every unit whose role is not 1 or 65536, and whose action is not -1, moves to
                // action 19.
                for (i = 0; i < 8; i++)
                    if (actors[i].roleFlags != 65536 && actors[i].roleFlags != 1) {
                        if (actors[i].action != -1) {
                            actors[i].setAction(19);
                        }
                    }
                queueAction(slotIndex, 2);
                for (i = 0; i < 8; i++) {
                    // As in 131072, roles 2 and 131072 are demoted by doubling. The slot's own
                    // findTarget result is then halved back up, but only if its role is 4 or
                    // 262144.
                    if (actors[i].roleFlags == 2 || actors[i].roleFlags == 131072) actors[i].roleFlags = actors[i].roleFlags << 1;
                }
                int target = actors[slotIndex].findTarget(true, true, true);

                if (actors[target].roleFlags == 4 || actors[target].roleFlags == 262144) actors[target].roleFlags = actors[target].roleFlags >> 1;

                finishCommand();

                break;
            }

            case 262144:
                // The action change depends on the guard, but phase is set to 0 in every case.
                if ((actors[slotIndex].roleFlags & 0xffff) == 0 || player.isHeld()) {
                } else {
                    actors[slotIndex].setAction(15);
                }

                player.phase = 0;
                break;

            case 16777216: {
                player.setMode(0);
                player.setMode(2);
                player.setMode(128);
                Unit.passType = 0;
                // Passes the player to the receiver with the value it already carries, and
                // restores the receiver's heading after setAction(11).
                player.passTo(Unit.receiverIndex, 0, player.heldValue);

                int oldWay = actors[Unit.receiverIndex].heading;

                actors[Unit.receiverIndex].setAction(11);
                actors[Unit.receiverIndex].heading = oldWay;
                break;
            }

            case 2:
                // Passes only from a selected slot whose role is in the low half. Pass type 2
                // sends the player to no target (-1). Kinds 36 and 100 use type 4 with attrs[2].
                // Action 16 uses type 4 with heldValue. Everything else uses type 0 with attrs[2].
                if (actors[slotIndex].selected && (actors[slotIndex].roleFlags & 0xffff) != 0) {
                    actors[slotIndex].selected = false;

                    if (Unit.passType != 2) {
                        actors[actors[slotIndex].targetIndex].setAction(11);
                    }

                    player.setMode(0);
                    player.setMode(2);

                    if (Unit.passType == 2) {
                        player.passTo(-1, 0, actors[slotIndex].attrs[2]);

                        if ((actors[slotIndex].lane == 3 && actors[slotIndex].leftSide) || (actors[slotIndex].lane == 1 && !actors[slotIndex].leftSide))
                            return;
                    } else if (actors[slotIndex].kindId != 36 && actors[slotIndex].kindId != 100) {
                        if (actors[slotIndex].action != 16) {
                            player.passTo(actors[slotIndex].targetIndex, 0, actors[slotIndex].attrs[2]);
                        } else {
                            player.passTo(actors[slotIndex].targetIndex, 4, player.heldValue);
                        }
                    } else {
                        player.passTo(actors[slotIndex].targetIndex, 4, actors[slotIndex].attrs[2]);
                    }
                }

                break;

            case 8:
                // Same guard as 4194304; the slot drops its selection and the player is released
                // in mode 4.
                if (!actors[slotIndex].selected || (actors[slotIndex].roleFlags & 0xffff) == 0) {
                    break;
                } else {
                    actors[slotIndex].selected = false;
                    player.setMode(0);
                    player.setMode(4);
                    player.release();
                    break;
                }

            case 2048:
                // Swaps each slot's role between the low and high 16 bits. A low role moves up (2
                // becomes 131072), and a high one moves down (65536 becomes 1). A slot with role 0
                // stays 0.
                for (i = 0; i < 8; i++) {
                    if ((actors[i].roleFlags & 0xffff) != 0) {
                        actors[i].roleFlags = actors[i].roleFlags << 16;
                    } else {
                        actors[i].roleFlags = actors[i].roleFlags >> 16;
                    }
                }

                queueAction(slotIndex, 3);

                clearMenuBits();
                break;

            case 32:
                clearQueue();

                pageRows = -1;
                delayFrames = -1;
                focusIndex2 = -1;

                finishCommand();

                // The slot at nextIndex gets selection, action 10, animation 146 and the player.
                // It may swap role halves, then event 4096 reassigns roles from it.
                actors[BlockData.nextIndex].selected = true;

                actors[BlockData.nextIndex].setAction(10);
                actors[BlockData.nextIndex].playAnimation(146, actors[BlockData.nextIndex].facing);

                player.setMode(0);
                player.setMode(1);

                player.fromIndex = player.holderIndex = BlockData.nextIndex;

                if (actors[BlockData.nextIndex].roleFlags == 65536) {
                    dispatchEvent(slotIndex, 2048);
                }

                dispatchEvent(BlockData.nextIndex, 4096);

                // Marks the canvas busy and resets the queue indices and flip in the same way as
                // event 0.
                busy2 = true;
                maxIndex = 0;
                queueTail = 0;
                flip = true;

                break;

            case 0:
                clearQueue();
                // Every slot except the given one goes back to action 0 before marker 1 and cue
                // 100 for that slot.
                for (i = 0; i < 8; i++) {
                    if (i != slotIndex) {
                        actors[i].setAction(0);
                    }
                }

                queueAction(slotIndex, 0);

                initialized = true;

                busy2 = true;
                maxIndex = 0;
                queueTail = 0;
                flip = true;
                cheatArmed = true;

                break;

            case 268435456:
                // A knockIndex of -1 means no unit, and nothing happens.
                if (Unit.knockIndex != -1) {
                    actors[Unit.knockIndex].hitType = 6;
                    actors[Unit.knockIndex].setAction(2);
                }
                break;

            case 67108864:
                // Track 4 plays when modeA equals modeB, and track 5 otherwise.
                queueTrack(modeA == modeB ? 4 : 5);

                pageRows = 0;
                BlockData.activeIndex = -1;

                if (!player.hasMode(33)) {
                    player.setMode(0);
                    player.setMode(2048);
                }

                for (i = 0; i < 8; i++) {
                    // User-team units get action 20 when modeA equals modeB. Other units get 20
                    // when modeA equals modeC, or when actionSteps is 4 and modeA equals modeD.
                    // Everyone else gets 21.
                    if (actors[i].userTeam ? modeA == modeB : (modeA == modeC || (actionSteps == 4 && modeA == modeD))) {
                        actors[i].setAction(20);
                    } else {
                        actors[i].setAction(21);
                    }
                }

                panels[1].playAnimation(0, panels[1].facing);

                finishCommand();

                effectQueue = new int[5 * 3 * 3];
                break;

            default:
                break;
        }

    }

    /**
     * Shows a marker and plays a cue for the slot; values of a outside 0–3 do nothing. Cases 0 and
     * 3 clear coinsEarned after showing marker 1, so a following case 1 shows nothing until
     * computeFacing sets it again.
     */
    private static void queueAction(int slotIndex, int a) {
        switch (a) {
            case 0:
                showMarker(slotIndex, 1);
                playCue(100);

                coinsEarned = -1;
                break;
            case 1:
                if (coinsEarned != -1) {
                    showMarker(slotIndex, 3);
                }
                break;
            case 2:
                showMarker(slotIndex, 4);
                playCue(99);
                break;
            case 3:
                showMarker(slotIndex, 1);
                playCue(101);

                coinsEarned = -1;
                break;
        }
    }

    /**
     * Classifies a unit's position into a marker value in coinsEarned. The comparisons are against
     * y threshold 64000 and two side-dependent x thresholds, X2 and X4. It then asks queueAction
     * to show that marker. Pass eX and eY as -1 to classify the position alone; otherwise the
     * value is chosen only when the step to (eX, eY) crosses a threshold.
     */
    public static void computeFacing(int slotIndex, int eX, int eY) {
        int x, y, z, w;
        Unit pac = actors[slotIndex];

        x = pac.posX;
        y = pac.posY;
        // z is 1 only when both coordinates are -1; a single -1 is treated as a real coordinate.
        z = (eX == -1 && eY == -1) ? 1 : 0;
        coinsEarned = -1;

        // Multiplying by w mirrors every comparison for units that are not on the left side, so "w
        // * x < w * X2" means "before X2 in that unit's direction".
        w = (pac.leftSide) ? 1 : -1;

        int X4 = (pac.leftSide) ? 166400 : 66304;
        int X2 = (pac.leftSide) ? 99840 : 133120;
        // The offset s turns the left-side values 2, 8, 7 / 3, 9, 6 into 8, 2, 1 / 9, 3, 0 for the
        // other side. For example, at x 120000 and y 70000 with no target, a left-side unit gets 8
        // (between 99840 and 166400). A unit on the other side gets 8 - 6 = 2, because -120000 is
        // not below -133120 but is below -66304.
        int s = (pac.leftSide) ? 0 : 6;

        final int Zn = 64000;

        // Without a target this always sets a value. With a target it applies only when y and eY
        // fall on opposite sides of 64000.
        if (y >= Zn && (z != 0 || eY < Zn)) {
            if (w * x < w * X2) {
                coinsEarned = 2 + s;
            } else if (w * x < w * X4) {
                coinsEarned = 8 - s;
            } else {
                coinsEarned = 7 - s;
            }
        } else if (y < Zn && (z != 0 || eY >= Zn)) {
            if (w * x < w * X2) {
                coinsEarned = 3 + s;
            } else if (w * x < w * X4) {
                coinsEarned = 9 - s;
            } else {
                coinsEarned = 6 - s;
            }
        }

        // With a target, crossing X2 or X4 between x and eX sets the value even if y and eY are on
        // the same side. The X4 check runs last and so wins when both are crossed. For example, a
        // left-side unit at (90000, 50000) moving to (110000, 50000) crosses only X2 and gets 3.
        if (z == 0) {
            if (w * x < w * X2) {
                if (w * eX >= w * X2) {
                    if (y >= Zn) coinsEarned = 2 + s;
                    else coinsEarned = 3 + s;
                }
            } else {
                if (w * eX < w * X2) {
                    if (y >= Zn) coinsEarned = 8 - s;
                    else coinsEarned = 9 - s;
                }
            }

            if (w * x < w * X4) {
                if (w * eX >= w * X4) {
                    if (y >= Zn) coinsEarned = 8 - s;
                    else coinsEarned = 9 - s;
                }
            } else {
                if (w * eX < w * X4) {
                    if (y >= Zn) coinsEarned = 7 - s;
                    else coinsEarned = 6 - s;
                }
            }
        }

        // Case 1 shows marker 3 for the slot only if a value was chosen above.
        queueAction(slotIndex, 1);

        // Only calls without a target mark the unit as auto-faced.
        if (z != 0) {
            actors[slotIndex].autoFaced = true;
        }
    }


}
