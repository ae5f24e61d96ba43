import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean loading2 = false;
    public static long startTime;
    public static long blinkTick;
    public static int currentMode;
    public static Sprite2[] sprites;
    static Bounds[] units;
    static Sprite[] actors;
    static short[] cardData;
    static CombatSprite cursor;
    static int gameMode;
    static int menuDelay = 0;
    static int countA = 0;
    static int busyFlag = 0;
    public static int combo;
    static int lastCommand = -1;
    static int lastSelection;
    static short[][] slotGrid;
    public static boolean cameraSaved = false;
    public static int dragPos = 0;
    /**
     * A static field read through a null-typed expression never dereferences it, so this just
     * copies dragPos, which is already 0 from the line above.
     */
    public static int cameraSlot = ((GameCanvas) null).dragPos;
    public static int dragTarget = 0;
    public static boolean loading;
    public static int cursorPos;
    public static int scrollLeft;
    public static int[] bonusX;
    public static short[] clickSounds;
    public static int[][] dropItems;
    public static int answerState = -1;
    public static boolean isDirty = false;
    public static int mapTheme;
    public static boolean hasFocus = false;
    public static long lastTapTime = 0L;
    public static boolean finishedFlag = false;
    public static int fadeTimer = -1;
    public static int hintCount = 0;
    public static int blinkCount = -1;
    // Event queue: three slots per event (unit, action, ticks left)
    static int[] enemyHp;
    static int eventCount2 = 0;
    public static int targetCursor;
    public static boolean exitRequested;
    public static int collected = 0;
    public static int enemySide = 0;
    public static int modeFull = 1;
    public static int lockedSide = 2;
    public static int actionType;
    static int cancelCode;
    static int dialogTimer;
    static boolean endFlag;
    public static int activeTileId = -1;
    public static int actionArg;
    public static int autoRepeatDelay = 80;
    public static boolean isMuted = false;
    public static boolean followHero;
    public static int shakeTimer;
    static boolean gameStarted;


    /**
     * Draws the 36-pixel top bar opening outward from x = 120. Each call widens it by 22 until the
     * half-width reaches at least 120: 0, 22, … 110, 132. At 132 the panel spans x = -12 to 252,
     * which covers the 240-wide screen.
     */
    private static void drawSkyBanner() {
        drawPanel(0, -1, 0, 0, 240, 36);
        if (hintCount < 120) {
            hintCount += 22;
        }
        if (blinkCount > 0 && blinkCount % 2 == 0) {
            drawPanel(65280, -1, 120 - hintCount, 0, hintCount * 2, 36);
            blinkCount--;
        } else if (mapTheme == 0) {
            drawPanel(12917, -1, 120 - hintCount, 0, hintCount * 2, 36);
        } else if (mapTheme == 1) {
            drawPanel(0, -1, 120 - hintCount, 0, hintCount * 2, 36);
        } else {
            drawPanel(5904640, -1, 120 - hintCount, 0, hintCount * 2, 36);
        }
        // The border lines below are clipped to the opened width, so they grow with the panel. The
        // clip is restored to the full 240x320 screen afterwards.
        setClipRect(graphics, 120 - hintCount, 0, hintCount * 2, 320);
        graphics.setColor(993109);
        // Five stacked line pairs form the bevel: rows 0-4 at the top, mirrored by rows 35-31 at
        // the bottom.
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);
        graphics.setColor(7834029);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);
        graphics.setColor(4149626);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);
        graphics.setColor(2505577);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);
        graphics.setColor(1388125);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);
        setClipRect(graphics, 0, 0, 240, 320);
        // A value of -1 means no answer animation is playing. Frames only advance in screen state
        // 5, and the value resets after the last frame of sequence 22.
        if (answerState >= 0) {
            drawSpriteFrame(11, 22, answerState, 120, 160, 0, -1);
            if (screenState == 5) {
                answerState++;
            }
            if (answerState >= sprites[11].getFrameCount(22)) {
                answerState = -1;
            }
        }
        if (isDirty) {
            for (int i = 0; i < dropItems.length; i++) {
                if (dropItems[i][0] >= 0) {
                    drawSpriteFrame(11, dropItems[i][0], blinkTick, dropItems[i][1], 5, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, blinkTick, 120, 160, 0, -1);
            drawSpriteFrame(11, 23, blinkTick, 4, 21, 0, -1);
            // The tap marker stays visible for 13 ticks after lastTapTime, and only while
            // cancelCode is -1.
            if (blinkTick - lastTapTime <= 13L) {
                if (cancelCode == -1) {
                    drawSpriteFrame(11, 32, blinkTick, 120, 160, 0, -1);
                }
            }
        }
    }

    /**
     * Alternates between a flash colour and the theme colour on every call as fadeTimer counts
     * down. Java's % keeps the sign, so -1 % 2 is -1 and counts as odd, while -2 % 2 is 0 and
     * counts as even.
     */
    private static void drawTopBars() {
        if (fadeTimer % 2 == 0) {
            if (finishedFlag) {
                drawPanel(65280, -1, 120 - hintCount, 0, hintCount * 2, 36);
            } else {
                drawPanel(16711680, -1, 120 - hintCount, 0, hintCount * 2, 36);
            }
        } else if (mapTheme == 0) {
            drawPanel(12917, -1, 0, 0, 240, 36);
        } else if (mapTheme == 1) {
            drawPanel(0, -1, 0, 0, 240, 36);
        } else {
            drawPanel(5904640, -1, 0, 0, 240, 36);
        }
        graphics.setColor(993109);
        drawLine(0, 0, 240, 0);
        drawLine(0, 35, 240, 35);
        graphics.setColor(7834029);
        drawLine(0, 1, 240, 1);
        drawLine(0, 34, 240, 34);
        graphics.setColor(4149626);
        drawLine(0, 2, 240, 2);
        drawLine(0, 33, 240, 33);
        graphics.setColor(2505577);
        drawLine(0, 3, 240, 3);
        drawLine(0, 32, 240, 32);
        graphics.setColor(1388125);
        drawLine(0, 4, 240, 4);
        drawLine(0, 31, 240, 31);
        --fadeTimer;
        // Themes 0 and 1 set actionArg to 3 whenever the canvas lacks focus. Other themes leave it
        // untouched.
        if ((mapTheme == 0 || mapTheme == 1) && !hasFocus) {
            actionArg = 3;
        }
    }


    // Puts an event into the first free slot of the queue
    public static void queueEvent(int bits, int index, int time) {
        while (enemyHp[eventCount2 * 3 + 2] > 0) {
            ++eventCount2;
        }
        enemyHp[eventCount2 * 3 + 0] = bits;
        enemyHp[eventCount2 * 3 + 1] = index;
        enemyHp[eventCount2 * 3 + 2] = time;
    }

    // Counts queued events down and dispatches those that are due
    private static void tickEvents() {
        for (int i = 0; i < 15; ++i) {
            if (enemyHp[i * 3 + 2] == 1) {
                enemyHp[i * 3 + 2] = 0;
                dispatchAction(enemyHp[i * 3 + 0], enemyHp[i * 3 + 1]);
            } else if (enemyHp[i * 3 + 2] > 1) {
                --enemyHp[i * 3 + 2];
            }
        }
        // Resets the scan start so queueEvent searches from slot 0 again on the next tick.
        eventCount2 = 0;
    }

    /**
     * Action codes are single bits. A unit's flags hold its state in either the low 16 bits
     * (active) or the high 16 bits (parked); the 2048 action swaps the halves for all eight units.
     */
    public static void dispatchAction(int unit, int action) {
        switch (action) {
            case 0:
                resetPending();
                for (int u = 0; u < 8; ++u) {
                    if (u != unit) {
                        units[u].setAction(0);
                    }
                }
                changeState(unit, 0);
                gameStarted = true;
                cameraSaved = true;
                cameraSlot = 0;
                dragPos = 0;
                exitRequested = true;
                break;
            case 1:
                {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].selected) {
                            if (units[u].isAlly != units[unit].isAlly) {
                                if (units[u].kind == 1) {
                                    units[u].nextAction = -1;
                                } else if (units[u].kind == 4) {
                                    units[u].nextAction = 4;
                                } else {
                                    units[u].nextAction = 0;
                                }
                                units[u].setAction(2);
                                resetLevelIfRequested();
                            }
                            units[u].selected = false;
                        }
                    }
                    cursor.addFlags(0);
                    cursor.addFlags(1);
                    CombatSprite ref = cursor;
                    cursor.pendingTarget = unit;
                    ref.targetIndex = unit;
                    CombatSprite.hitFlag = unit;
                    units[unit].selected = true;
                    followHero = units[unit].teamFlag;
                    // The mask 0xffff tests whether the unit's state is in the active low half. If
                    // it is parked, the halves are swapped first.
                    if ((units[unit].flags & '\uffff') == 0) {
                        dispatchAction(unit, 2048);
                    }
                    if (units[unit].isAlly) {
                        for (int u = 0; u < 8; ++u) {
                            if (units[u].isAlly && units[u].flags == 2) {
                                units[u].flags = 4;
                            }
                        }
                        if (!Bounds.isOnline) {
                            units[unit].flags = 2;
                        }
                        Bounds.turnPhase = 0;
                        // Kinds -1, 3, 4, 5 and 11 keep their current action here.
                        if (units[unit].kind != -1 && units[unit].kind != 4 && units[unit].kind != 11 && units[unit].kind != 5 && units[unit].kind != 3) {
                            units[unit].setAction(0);
                        }
                    } else if (!units[unit].isAlly && units[unit].kind != -1 && units[unit].kind != 4 && units[unit].kind != 11 && units[unit].kind != 5 && units[unit].kind != 3) {
                        units[unit].setAction(7);
                    }
                    chooseCursor(unit, -1, -1);
                    break;
                }
            case 2:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    requestScreen(11);
                    units[unit].selected = false;
                    if (Bounds.selectMode != 2) {
                        units[units[unit].partner].setAction(11);
                    }
                    cursor.addFlags(0);
                    cursor.addFlags(2);
                    if (Bounds.selectMode == 2) {
                        cursor.moveTo(-1, 0, units[unit].stats[2]);
                        if (units[unit].rank == 3 && units[unit].teamFlag || units[unit].rank == 1 && !units[unit].teamFlag) {
                            break;
                        }
                    } else if (units[unit].animId != 36 && units[unit].animId != 100) {
                        if (units[unit].kind != 16) {
                            cursor.moveTo(units[unit].partner, 0, units[unit].stats[2]);
                            break;
                        }
                        cursor.moveTo(units[unit].partner, 4, cursor.height);
                        break;
                    } else {
                        cursor.moveTo(units[unit].partner, 4, units[unit].stats[2]);
                        break;
                    }
                }
                break;
            case 8:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    units[unit].selected = false;
                    cursor.addFlags(0);
                    cursor.addFlags(4);
                    cursor.aimAhead();
                }
                break;
            case 16:
                if ((units[unit].flags & '\uffff') != 0 && units[unit].kind != 19) {
                    units[unit].flags = 4;
                    units[unit].setAction(7);
                    // Online play always parks the partner in state 4, overriding the ally/enemy
                    // choice above.
                    units[units[unit].partner].flags = units[unit].isAlly ? 2 : 4;
                    if (Bounds.isOnline) {
                        units[units[unit].partner].flags = 4;
                    }
                }
                break;
            case 32:
                resetPending();
                actionType = -1;
                combo = -1;
                scrollLeft = -1;
                resetLevelIfRequested();
                units[CombatSprite.nearestEnemy].selected = true;
                units[CombatSprite.nearestEnemy].setAction(10);
                units[CombatSprite.nearestEnemy].setAnimation(146, units[CombatSprite.nearestEnemy].mirror);
                cursor.addFlags(0);
                cursor.addFlags(1);
                cursor.targetIndex = cursor.pendingTarget = CombatSprite.nearestEnemy;
                // 65536 is state 1 parked in the high half. The swap to the active half happens
                // before 4096 is dispatched.
                if (units[CombatSprite.nearestEnemy].flags == 65536) {
                    dispatchAction(unit, 2048);
                }
                dispatchAction(CombatSprite.nearestEnemy, 4096);
                cameraSaved = true;
                cameraSlot = 0;
                dragPos = 0;
                exitRequested = true;
                break;
            case 64:
                {
                    if (cursor.isStunned()) {
                        break;
                    }
                    if (cursor.isFollowing() && cursor.pendingTarget != unit) {
                        if (units[cursor.pendingTarget].isAlly == units[unit].isAlly) {
                            cursor.clearFlags(256);
                            break;
                        }
                        units[cursor.pendingTarget].selected = false;
                        units[cursor.pendingTarget].nextAction = 5;
                        units[cursor.pendingTarget].setAction(2);
                    }
                    units[unit].selected = true;
                    units[unit].setAction(10);
                    ++slotGrid[unit][0];
                    if (Bounds.isOnline) {
                        Bounds.replayTick = 0;
                        Bounds.savedX = units[unit].worldX;
                        Bounds.savedY = units[unit].worldY;
                        Bounds.savedIndex = unit;
                        Bounds.savedSide = units[unit].teamFlag ? 0 : 1;
                    }
                    cursor.addFlags(0);
                    cursor.addFlags(1);
                    CombatSprite ref = cursor;
                    cursor.pendingTarget = unit;
                    ref.targetIndex = unit;
                    followHero = units[unit].teamFlag;
                    if (units[unit].flags == 65536) {
                        dispatchAction(unit, 2048);
                    }
                    break;
                }
            case 128:
                {
                    actionType = 0;
                    // 115200 is the x split used throughout this switch. A cursor exactly at
                    // 115200 counts as the left side here, yet picks unit 7 below, because that
                    // test is a strict less-than.
                    boolean rightSide = cursor.worldX > 115200;
                    for (int u = 0; u < 8; ++u) {
                        if (u == CombatSprite.hitFlag) {
                            if (units[u].teamFlag == rightSide && units[u].flags != 1 && units[u].flags != 65536) {
                                units[u].setAction(20);
                            } else if (units[u].teamFlag != rightSide) {
                                units[u].setAction(21);
                            }
                        } else if (units[u].flags != 65536 && units[u].flags != 1) {
                            units[u].setAction(10);
                        }
                        if (units[u].selected) {
                            units[u].selected = false;
                        }
                    }
                    CombatSprite.nearestEnemy = cursor.worldX < 115200 ? 3 : 7;
                    // 33 is passed to hasFlags as one argument.
                    if (!cursor.hasFlags(33)) {
                        cursor.addFlags(0);
                        cursor.addFlags(2048);
                    }
                    shakeTimer = 10;
                    combo = 0;
                    // Tiles 0 and 1 start the combo at 25 instead of 0.
                    if (activeTileId == 0 || activeTileId == 1) {
                        combo = 25;
                    }
                    resetLevelIfRequested();
                    exitRequested = false;
                    cardData[0] = clickSounds[0];
                    cardData[9] = clickSounds[1];
                    vibrateIfEnabled();
                    break;
                }
            case 256:
                cursor.reset();
                cursor.addFlags(0);
                cursor.addFlags(8);
                CombatSprite.stunTimer = -2;
                cursor.targetIndex = -1;
                cursor.pendingTarget = unit;
                resetLevelIfRequested();
                break;
            case 512:
                units[unit].setAction(9);
                cursor.addFlags(64);
                CombatSprite.nearestEnemy = unit;
                break;
            case 2048:
                // Swaps halves for every unit. For example, 2 becomes 131072, 131072 becomes 2,
                // and 65536 becomes 1. A unit with bits in both halves only moves its whole value
                // up.
                for (int u = 0; u < 8; ++u) {
                    if ((units[u].flags & '\uffff') != 0) {
                        units[u].flags <<= 16;
                    } else {
                        units[u].flags >>= 16;
                    }
                }
                changeState(unit, 3);
                clearMenuKeys();
                break;
            case 4096:
                {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].flags != 65536 && units[u].flags != 1 && units[u].kind != -1) {
                            units[u].setAction(19);
                        }
                    }
                    changeState(unit, 2);
                    // Every unit in state 2, in either half, is demoted to state 4 (2 becomes 4,
                    // 131072 becomes 262144). Then the nearest unit, if in state 4, is promoted by
                    // the reverse shift, so it ends up as the single unit in state 2.
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].flags == 2 || units[u].flags == 131072) {
                            units[u].flags <<= 1;
                        }
                    }
                    int nearest = units[unit].findNearestSprite(true, true, true);
                    if (units[nearest].flags == 4 || units[nearest].flags == 262144) {
                        units[nearest].flags >>= 1;
                    }
                    resetLevelIfRequested();
                    break;
                }
            case 8192:
                units[unit].selected = false;
                followHero = units[unit].teamFlag;
                changeState(unit, 3);
                for (int u = 0; u < 8; ++u) {
                    if (units[u].kind != 2 && units[u].kind != -1) {
                        units[u].setAction(0);
                    }
                }
                if (units[unit].isAlly) {
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].isAlly && units[u].flags == 2) {
                            units[u].flags = 4;
                        }
                    }
                    if (!Bounds.isOnline) {
                        units[units[unit].partner].flags = 2;
                    } else {
                        // Setting bonusX[0] to 100 first means that, when the partner is an ally,
                        // the nested 33554432 call takes its top branch: map theme 0 and actionArg
                        // 1.
                        resetLevelIfRequested();
                        bonusX[0] = 100;
                        dispatchAction(units[unit].partner, 33554432);
                    }
                }
                units[units[unit].partner].setAction(11);
                cursor.addFlags(0);
                if (Bounds.testFlag(8388608)) {
                    cursor.addFlags(18);
                    cursor.moveTo(units[unit].partner, 3, units[unit].stats[2]);
                } else {
                    cursor.addFlags(1032);
                    cursor.targetIndex = -1;
                    cursor.pendingTarget = unit;
                    // Bit 0 of mirror picks the direction. The cursor is sent 51200 units ahead,
                    // versus 25600 in action 32768.
                    cursor.setDestination(cursor.worldX + ((units[unit].mirror & 1) == 0 ? 51200 : -51200), cursor.worldY);
                    cursor.height = units[cursor.pendingTarget].stats[2];
                    cursor.gravity = 200;
                    cursor.friction = 30;
                }
                break;
            case 32768:
                cursor.addFlags(0);
                cursor.addFlags(8);
                cursor.targetIndex = -1;
                cursor.pendingTarget = unit;
                for (int u = 0; u < 8; ++u) {
                    if (units[u].selected) {
                        units[u].selected = false;
                        if (units[u].rank == 1 && units[unit].rank == 3 || units[u].rank == 3 && units[unit].rank == 1) {
                            units[u].nextAction = 3;
                        } else {
                            units[u].nextAction = 1;
                        }
                        units[u].setAction(2);
                        // Bounds check on unit. The loop above indexes units with unit directly,
                        // without this check.
                        if (unit >= 0 && unit <= 7) {
                            cursor.setDestination(cursor.worldX + ((units[unit].mirror & 1) == 0 ? 25600 : -25600), cursor.worldY);
                        }
                    }
                }
                if (cancelCode == 10) {
                    endFlag = true;
                    dialogTimer = 0;
                    CombatSprite.stunTimer = -3;
                }
                resetLevelIfRequested();
                break;
            case 65536:
                {
                    if (cursor.worldX < 115200) {
                        requestScreen(14);
                    } else {
                        requestScreen(15);
                    }

                    Sprite le = actors[0];

                    combo = -1;
                    le.animId = -1;
                    shakeTimer = 0;
                    loading = true;
                    autoRepeatDelay = 140;
                    // Positions wrap at 130, and only the low 16 bits of dragTarget are used. When
                    // dragPos trails the target by more than 30, the cursor jumps to 30 before the
                    // target. Example: target 80, dragPos 20 gives (80 + 100) % 130 = 50. Target
                    // 10, dragPos 100 gives 110. Target 10, dragPos 125 stays at 125.
                    if (dragPos > (dragTarget & '\uffff')) {
                        if (dragPos + 30 < 130 + (dragTarget & '\uffff')) {
                            cursorPos = ((dragTarget & '\uffff') + 130 - 30) % 130;
                        } else {
                            cursorPos = dragPos;
                        }
                    } else if (dragPos + 30 < (dragTarget & '\uffff')) {
                        cursorPos = ((dragTarget & '\uffff') + 130 - 30) % 130;
                    } else {
                        cursorPos = dragPos;
                    }
                    actors[1].setAnimation(0, actors[1].mirror);
                    cameraSaved = false;
                    break;
                }
            case 131072:
                if (cursor.isBlocking()) {
                    cursor.pendingTarget = -1;
                    for (int u = 0; u < 8; ++u) {
                        if (units[u].kind == 12) {
                            units[u].setAction(0);
                            // Demotes state 2 to state 4 in either half for kind-12 units, as in
                            // action 4096.
                            if (units[u].flags == 2 || units[u].flags == 131072) {
                                units[u].flags <<= 1;
                            }
                        }
                    }
                    if (Bounds.testFlag(1024)) {
                        int nearest = cursor.findNearestSprite(true, true, true);
                        units[nearest].setAction(12);
                        // If the nearest unit was not already in state 2, every state-2 unit is
                        // demoted and the nearest one is shifted down. That moves state 4 to state
                        // 2.
                        if (units[nearest].flags != 2 && units[nearest].flags != 131072) {
                            for (int u = 0; u < 8; ++u) {
                                if (units[u].flags == 2 || units[u].flags == 131072) {
                                    units[u].flags <<= 1;
                                }
                            }
                            units[nearest].flags >>= 1;
                        }
                    }
                    if (Bounds.testFlag(16777216)) {
                        units[cursor.findNearestSprite(false, true, true)].setAction(12);
                        break;
                    }
                }
                break;
            case 262144:
                if ((units[unit].flags & '\uffff') != 0 && !cursor.isFollowing()) {
                    units[unit].setAction(15);
                }
                cursor.lockedTarget = 0;
                break;
            case 524288:
                {
                    units[unit].setAction(16);
                    CombatSprite ref = cursor;
                    cursor.pendingTarget = unit;
                    ref.targetIndex = unit;
                    cursor.lockedTarget = 1;
                    break;
                }
            case 1048576:
                if ((units[unit].flags & '\uffff') != 0 && !cursor.isFollowing()) {
                    units[unit].setAction(17);
                    if (Bounds.selectMode == 1) {
                        // savedValue is read before setAction and written back afterwards, so its
                        // value survives the action change.
                        int u = units[units[unit].partner].savedValue;
                        units[units[unit].partner].setAction(18);
                        units[units[unit].partner].savedValue = u;
                    }
                    Bounds.lastUnit = unit;
                }
                cursor.addFlags(128);
                break;
            case 2097152:
                if ((units[unit].flags & '\uffff') != 0 && !cursor.isFollowing()) {
                    cursor.addFlags(0);
                    cursor.addFlags(1);
                    cursor.addFlags(128);
                    CombatSprite ref = cursor;
                    cursor.pendingTarget = unit;
                    ref.targetIndex = unit;
                    units[unit].selected = true;
                }
                break;
            case 4194304:
                if (units[unit].selected && (units[unit].flags & '\uffff') != 0) {
                    units[unit].selected = false;
                    cursor.addFlags(0);
                    cursor.addFlags(2);
                    cursor.addFlags(128);
                    Bounds.selectMode = 0;
                    // Kind 16, and kind 18 at level 1 or more, keep the cursor's current height
                    // instead of the unit's stats[2].
                    if (units[unit].kind != 16 && (units[unit].kind != 18 || units[unit].level < 1)) {
                        cursor.moveTo(Bounds.lastUnit, 0, units[unit].stats[2]);
                    } else {
                        cursor.moveTo(Bounds.lastUnit, 4, cursor.height);
                    }
                    int start = units[Bounds.lastUnit].savedValue;
                    units[Bounds.lastUnit].setAction(11);
                    units[Bounds.lastUnit].savedValue = start;
                }
                break;
            case 8388608:
                cameraSaved = false;
                break;
            case 16777216:
                {
                    cursor.addFlags(0);
                    cursor.addFlags(2);
                    cursor.addFlags(128);
                    Bounds.selectMode = 0;
                    cursor.moveTo(Bounds.lastUnit, 0, cursor.height);
                    int start = units[Bounds.lastUnit].savedValue;
                    units[Bounds.lastUnit].setAction(11);
                    units[Bounds.lastUnit].savedValue = start;
                    break;
                }
            case 33554432:
                requestScreen(7);
                activeTileId = units[unit].isAlly ? 0 : 1;
                autoRepeatDelay = 140;
                // Ally tiles take their theme and actionArg from bonusX[0]. Below 50, both are
                // left unchanged. Enemy tiles always use theme 2 and take actionArg from
                // bonusX[1].
                if (activeTileId == 0) {
                    if (bonusX[0] >= 100) {
                        setMapTheme(0);
                        actionArg = 1;
                    } else if (bonusX[0] >= 50) {
                        setMapTheme(1);
                        actionArg = 2;
                    }
                } else {
                    setMapTheme(2);
                    if (bonusX[1] >= 100) {
                        actionArg = 1;
                    } else if (bonusX[1] >= 50) {
                        actionArg = 2;
                    }
                }
                isMuted = true;
                if (units[unit].isAlly) {
                    units[unit].flags = 4;
                }
                units[unit].setAction(0);
                Bounds.stateFlag = 0;
                break;
            case 67108864:
                requestScreen(collected == enemySide ? 12 : 13);
                actionType = 0;
                CombatSprite.hitFlag = -1;
                if (!cursor.hasFlags(33)) {
                    cursor.addFlags(0);
                    cursor.addFlags(2048);
                }
                for (int u = 0; u < 8; ++u) {
                    // Allies win when collected equals enemySide. Others win when collected equals
                    // modeFull, or, in game mode 4, lockedSide. Action 21 goes to the losers and
                    // 20 to the winners.
                    if (units[u].isAlly ? collected != enemySide : collected != modeFull && (gameMode != 4 || collected != lockedSide)) {
                        units[u].setAction(21);
                    } else {
                        units[u].setAction(20);
                    }
                }
                actors[1].setAnimation(0, actors[1].mirror);
                resetLevelIfRequested();
                // Clears every pending event: 45 ints are 15 slots of three.
                enemyHp = new int[45];
                break;
            case 134217728:
                if (Bounds.hoverUnit != -1 && Bounds.stateFlag == 65536) {
                    boolean side = units[Bounds.hoverUnit].teamFlag;
                    // rangeEnd is exclusive, so candidates are 0-2 or 4-6, and units 3 and 7 are
                    // never chosen.
                    int rangeStart = side ? 0 : 4;
                    int rangeEnd = side ? 3 : 7;
                    int hoverPrev = Bounds.hoverUnit;
                    // Cleared before the search, so when no candidate with animId 23 is found it
                    // stays -1 and the cursor aims ahead.
                    Bounds.hoverUnit = -1;
                    for (int cand = rangeStart; cand < rangeEnd; ++cand) {
                        if (cand != hoverPrev && exclusiveOr(side, units[cand].worldX > units[hoverPrev].worldX) && units[cand].animId == 23) {
                            Bounds.hoverUnit = cand;
                            break;
                        }
                    }
                    if (Bounds.hoverUnit != -1) {
                        cursor.nextX = units[Bounds.hoverUnit].worldX;
                        cursor.nextY = units[Bounds.hoverUnit].worldY;
                    } else {
                        cursor.aimAhead();
                    }
                    cursor.lockedTarget = -1;
                }
                break;
            case 268435456:
                if (Bounds.pendingUnit != -1) {
                    units[Bounds.pendingUnit].nextAction = 6;
                    units[Bounds.pendingUnit].setAction(2);
                }
                break;
        }
    }

    /**
     * States 0 and 3 arrange the units and clear targetCursor. State 1 only acts when a cursor
     * zone was picked.
     */
    private static void changeState(int unit, int state) {
        switch (state) {
            case 0:
                arrangeUnits(unit, 1);
                arrangeFormation(100);
                targetCursor = -1;
                break;
            case 1:
                if (targetCursor != -1) {
                    arrangeUnits(unit, 3);
                }
                break;
            case 2:
                arrangeUnits(unit, 4);
                arrangeFormation(99);
                break;
            case 3:
                arrangeUnits(unit, 1);
                arrangeFormation(101);
                targetCursor = -1;
        }
    }

    // Picks the cursor zone from the unit's position and, if given, the target position
    public static void chooseCursor(int unitIndex, int tx, int ty) {
        Bounds unit;
        int wx = (unit = units[unitIndex]).worldX;
        int wy = unit.worldY;
        // No target only when both coordinates are -1. A single -1 coordinate still counts as a
        // target.
        int noTarget = (tx == -1 && ty == -1) ? 1 : 0;
        targetCursor = -1;
        // Multiplying by dir mirrors every x comparison. For the other team (dir -1, edgeX
        // 133120), "dir * wx < dir * edgeX" means wx > 133120.
        int dir = unit.teamFlag ? 1 : -1;
        int midX = unit.teamFlag ? 166400 : 66304;
        int edgeX = unit.teamFlag ? 99840 : 133120;
        // The other team's zone numbers are shifted by 6: 2 and 3 become 8 and 9, while 8, 9, 7
        // and 6 become 2, 3, 1 and 0.
        int off = unit.teamFlag ? 0 : 6;
        // y = 64000 splits the field into two rows. With a target on the same row, no zone is
        // picked here.
        if (wy >= 64000 && (noTarget != 0 || ty < 64000)) {
            if (dir * wx < dir * edgeX) {
                targetCursor = 2 + off;
            } else if (dir * wx < dir * midX) {
                targetCursor = 8 - off;
            } else {
                targetCursor = 7 - off;
            }
        } else if (wy < 64000 && (noTarget != 0 || ty >= 64000)) {
            if (dir * wx < dir * edgeX) {
                targetCursor = 3 + off;
            } else if (dir * wx < dir * midX) {
                targetCursor = 9 - off;
            } else {
                targetCursor = 6 - off;
            }
        }

        // Crossing a boundary toward the target overrides the row choice. The midX check runs
        // last, so it wins when both boundaries are crossed.
        if (noTarget == 0) {
            if (dir * wx < dir * edgeX && dir * tx >= dir * edgeX) {
                if (wy >= 64000) {
                    targetCursor = 2 + off;
                } else {
                    targetCursor = 3 + off;
                }
            } else if (dir * wx >= dir * edgeX && dir * tx < dir * edgeX) {
                if (wy >= 64000) {
                    targetCursor = 8 - off;
                } else {
                    targetCursor = 9 - off;
                }
            }

            if (dir * wx < dir * midX && dir * tx >= dir * midX) {
                if (wy >= 64000) {
                    targetCursor = 8 - off;
                } else {
                    targetCursor = 9 - off;
                }
            } else if (dir * wx >= dir * midX && dir * tx < dir * midX) {
                if (wy >= 64000) {
                    targetCursor = 7 - off;
                } else {
                    targetCursor = 6 - off;
                }
            }
        }

        changeState(unitIndex, 1);
        if (noTarget != 0) {
            units[unitIndex].moved = true;
        }
    }

    static {
        // Eight rows, one per unit index. Column 0 is incremented by action 64.
        slotGrid = new short[8][4];
    }
}
