/*
 * Simulates and draws one moving sprite each frame. update chooses a branch from state bits kept
 * in the inherited speed field (owned, active, moving, waiting, settled). It moves the sprite
 * toward targetX/targetY through moveAndCheck, tracks a separate bounce height through
 * updateVertical, and reports contacts and score changes to GameScreen and Level. aimAt,
 * chooseTarget, setPosition, resetAfterHit and updateFlight each set a new target and reload the
 * per-type motion values through setStateAndHeight and resetParams. While recording, draw writes
 * one five-short row per frame into GameScreen.replayEvents; while a replay runs, update reads
 * those rows back instead of simulating. Effect animation, cooldown, nearestIndex and lastHolder
 * are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Ball-like sprite moved in 8.8 fixed point: recordReplayFrame keeps x >> 8 and the replay restores it
 * with << 8, so 56320 is 220 whole units. Its parameters come from the tables below, indexed by
 * unitType.
 */
public final class Tank extends Actor {

    /**
     * Starting moveSpeed per unitType, in 8.8 units per step; resetParams copies it into both
     * moveSpeed and rampSpeed. All four tables have 17 entries, so unitType must be 0 to 16
     * whenever resetParams runs.
     */
    static final int[] speeds = {2560, 2560, 2560, 2560, 2560, 5632, 5632, 5888, 3072, 6400, 6400, 2048, 2048, 2048, 5632, 6400, 3072};
    /**
     * Starting verticalVelocity per unitType; it only has an effect when the matching gravity is
     * above zero.
     */
    static final int[] initialVelocities = {0, 1280, 1280, 0, 256, 1280, 768, 0, 0, 0, 0, 0, 2560, 0, 512, 0, 0};
    /**
     * Amount moveSpeed loses on each step that does not reach the target; 0 keeps the speed
     * constant until arrival.
     */
    static final int[] drainRates = {0, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 90, 0, 0, 0, 0, 0};
    /**
     * Amount subtracted from verticalVelocity per step; a 0 entry freezes height, because
     * updateVertical skips all vertical motion then.
     */
    static final int[] gravities = {0, 220, 200, 128, 512, 256, 32, 512, 0, 192, 0, 0, 160, 180, 64, 512, 148};
    /**
     * -1 means no unit, otherwise an index into GameScreen.units that the active branch and aimAt
     * steer toward.
     */
    public int targetIndex;
    /**
     * Index of the unit that holds or launched the sprite, or -1; the scoring code in update reads
     * GameScreen.units[ownerIndex] without checking it.
     */
    public int ownerIndex;
    /**
     * Vertical offset above the ground point in 8.8 units; draw subtracts it from y, and several
     * branches cap it at 7680 or 12800.
     */
    public int height;
    /**
     * Per-step displacement from the last step that did not reach the target; landing and
     * updateFlight reflect it into a new target ten steps away.
     */
    public int velocityX;
    public int velocityY;
    public int verticalVelocity;
    public int drainRate;
    public int gravity;
    public int unitType;
    /**
     * Index of the one unit the moving branch sweeps against for contact; update reads it but does
     * not set it.
     */
    public static int nearestIndex;
    /**
     * Unit slot passed to selectUnitName when a score is counted.
     */
    public static int lastHolder;
    /**
     * -1 after a normal crossing and -2 after a side crossing or a win; the waiting branch turns
     * -1 into a counter from 0 that fires once at 5.
     */
    int actionState;
    /**
     * Shared countdown for the settled branch: 0 fires at once, -1 waits for slow speed, -2 waits
     * for a non-rising bounce, and a positive value counts down.
     */
    public static int cooldown;
    /**
     * -1 means no aiming; 0 aims at a side offset of targetIndex, and any other non-negative value
     * aims at the unit's own position.
     */
    public int aimDirection;
    /**
     * Frame of the shared effect animation, or -1 when none plays; draw advances it and resets it
     * to -1 after the last cell.
     */
    public static int effectFrame;
    public static int effectAnim;
    public static int effectX;
    public static int effectY;
    /**
     * Ramped speed cap that moveAndCheck raises by 2048 per step until it would pass moveSpeed.
     */
    int rampSpeed;

    /**
     * Kicks the height upward and forces gravity 512, whatever the unitType table holds.
     */
    private void bounce() {
        verticalVelocity += 2560;
        gravity = 512;
    }

    /**
     * Cuts speed to a quarter and slows the drain, so 5632 becomes 1408 and then runs out after
     * about 44 steps at 32 per step.
     */
    private void slowDown() {
        moveSpeed >>= 2;
        drainRate = 32;
    }

    /**
     * Called only after height has been clipped to 0: an upward or zero velocity is dropped, and a
     * falling one rebounds at half its size.
     */
    private void dampVertical() {
        verticalVelocity = (verticalVelocity >= 0) ? 0 : (-verticalVelocity >> 1);
    }

    /**
     * Removes a quarter of the speed on ground contact, so 4000 becomes 3000.
     */
    private void dampSpeed() {
        moveSpeed -= moveSpeed >> 2;
    }

    /**
     * Runs one frame: replay playback when a replay runs, otherwise the live state machine, and
     * then the animation choice based on the resulting state and the stopped flag.
     */
    public final void update() {
        if (GameScreen.replayRunning) {
            // A -1 in the first slot marks a frame recorded while owned; setting bit 1 makes
            // isOwned true, so draw records and shows nothing.
            if (GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 0] == -1) {
                addFlags(1);
                return;
            } else {
                clearFlags(1);
                // The first short packs animId in the low 8 bits and facing above them; the
                // arithmetic shift keeps facing's sign.
                animId = ((int) (GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 0]) & 0xff);
                facing = GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 0] >> 8;
                // Stored values are whole units, so shifting back by 8 rebuilds 8.8 values with
                // the fraction lost.
                x = GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 1] << 8;
                y = GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 2] << 8;
                height = GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 3] << 8;
                // Bit 256 of the fifth slot says an effect was running. effectAnim comes from bits
                // 9 to 15, and frame 0 is set only when no effect is playing, so a running effect
                // is not restarted by every row.
                if ((GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 4] & 256) == 0) {
                    effectFrame = -1;
                } else {
                    effectAnim = (GameScreen.replayEvents[(GameScreen.replayReadSlot * 5) + 4] & 65280) >> 9;
                    if (effectFrame == -1) {
                        effectFrame = 0;
                    }
                }
                setAnimation(animId, facing);
                return;
            }
        }
        if (!GameScreen.replayRunning) {
            // Set in the waiting or settled branch when both moveSpeed and gravity are zero, which
            // switches the final animation to 9.
            int stopped = 0;
            if (!isSettled()) {
                // Any frame outside the settled state clears the shared cooldown, so the next
                // settled frame fires action 131072 unless a later step sets -1 or -2.
                cooldown = 0;
                // A flag word of exactly 2048 only moves the sprite and picks animation 9 once
                // speed reaches 0, or 0 otherwise, and skips all other logic.
                if (speed == 2048) {
                    moveAndCheck();
                    if (moveSpeed == 0) {
                        setAnimation(9, facing);
                        frameIndex = 0;
                        return;
                    } else {
                        setAnimation(0, facing);
                        return;
                    }
                }
            }
            // The side check runs only when none of flags 4, 32 and 256 (sum 292) is set, y lies
            // strictly between 16640 and 26880 (65 and 105 whole units), and gameStage is -1.
            if (!hasFlag(292) && y > 16640 && y < 26880 && GameScreen.gameStage == -1) {
                int hitSide = 0;
                if (x < 9728) {
                    int edge;
                    // The left edge is a slanted line. At y 23040 the term is 8448*12800/26880 =
                    // 4022, so edge is 5706 and a hit needs x below 3658.
                    hitSide = ((edge = 9728 - 8448 * (y - 10240) / 26880) > x + 2048) ? 1 : 0;
                } else if (x > 103680) {
                    int edge;
                    // Mirror of the left edge around 103680, with the same 2048 margin beyond the
                    // line.
                    hitSide = (((edge = 103680 + 8448 * (y - 10240) / 26880) + 2048) < x) ? 1 : 0;
                }
                // A side hit is cancelled while owned by unit 3 or 7, or when the height is above
                // 12800.
                if (isOwned() && (ownerIndex == 3 || ownerIndex == 7)) {
                    hitSide = 0;
                } else if (height > 12800) {
                    hitSide = 0;
                }
                if (hitSide != 0) {
                    // The side credited is the one opposite the half the sprite is in: x below
                    // 56320 counts for index 1, and refreshPanel gets true for the right half.
                    GameScreen.sideGoals[(x < 56320) ? 1 : 0]++;
                    Level.refreshPanel(2, x >= 56320);
                    GameScreen.dirtyFlags |= 1;
                    int points = 80;
                    // A count that reaches winningGoals exactly under matchLimitOption 4 or more
                    // lowers points to 20 and sets totalGames to 10.
                    if (GameScreen.matchLimitOption >= 4 && GameScreen.sideGoals[(x < 56320) ? 1 : 0] == GameScreen.winningGoals) {
                        points = 20;
                        GameScreen.totalGames = 10;
                    }
                    raiseAction(65536, points);
                    raiseAction(8388608, points);
                    selectUnitName(lastHolder);
                    raiseAction(128, 1);
                    GameScreen.queueKey(3);
                    setAnimation(0, facing);
                    // addFlags(0) then addFlags(32) leaves the sprite in the waiting state only.
                    addFlags(0);
                    addFlags(32);
                    // The target is put 3840 further outward from the centre line, and onBridge is
                    // cleared before clampTarget limits it.
                    targetX = x + ((x < 56320) ? -3840 : 3840);
                    targetY = y;
                    onBridge = false;
                    clampTarget();
                    // A slow drift with 768 speed and 128 drain stops within a few steps; gravity
                    // 0 and height 0 keep it flat, and actionState -2 keeps the waiting branch
                    // from treating it as a new arrival.
                    moveSpeed = 768;
                    drainRate = 128;
                    gravity = 0;
                    height = 0;
                    actionState = -2;
                }
            }
            if (isOwned()) {
                // The owner's offsets are refreshed from its current frame before use, and
                // frames[0] and frames[1] place the sprite relative to the owner.
                GameScreen.units[ownerIndex].setStateFromBits(GameScreen.units[ownerIndex].frameIndex);
                x = GameScreen.units[ownerIndex].x + GameScreen.units[ownerIndex].frames[0];
                y = GameScreen.units[ownerIndex].y + GameScreen.units[ownerIndex].frames[1];
                effectFrame = -1;
                aimDirection = -1;
            } else if (isActive()) {
                if (aimDirection >= 0 && targetIndex != -1) {
                    // aimDirection 0 leads the target by 4608 (18 units) toward its rightSide
                    // direction and otherwise aims at its exact position; the target is recomputed
                    // every frame because the unit moves.
                    targetX = GameScreen.units[targetIndex].x + ((aimDirection == 0) ? (GameScreen.units[targetIndex].rightSide ? 4608 : -4608) : 0);
                    targetY = GameScreen.units[targetIndex].y;
                }
                int startX = x;
                int startY = y;
                // moveAndCheck returns true only on the step that reaches targetX/targetY.
                if (moveAndCheck()) {
                    // Arrival with an owner but no target starts the shared effect at the arrival
                    // point and raises action 16777216.
                    if (targetIndex == -1 && ownerIndex != -1) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 6;
                        raiseAction(16777216, 1);
                        // Reaching the spot swaps roles: the former vehicle becomes the target and
                        // ownerIndex is cleared.
                        targetIndex = ownerIndex;
                        ownerIndex = -1;
                        // With pickState 131072 during a pending hit, each such arrival flips
                        // GameScreen.airborne.
                        if (Level.pendingHit && Level.pickState == 131072) {
                            GameScreen.airborne = !GameScreen.airborne;
                        }
                    }
                    // After the swap above this condition is still true, so both the owner-only
                    // and target-only arrivals end in the settled state 8, unless a hit is
                    // pending.
                    if (((targetIndex == -1 && ownerIndex != -1) || (targetIndex != -1 && ownerIndex == -1)) && !Level.pendingHit) {
                        addFlags(0);
                        addFlags(8);
                    }
                } else {
                    // Velocity is taken only from steps that did not arrive, since an arriving
                    // step can be cut short.
                    velocityX = x - startX;
                    velocityY = y - startY;
                }
                // Exactly one of targetIndex and ownerIndex being set is the case that still
                // needs aiming.
                if ((targetIndex == -1 && ownerIndex != -1) || (targetIndex != -1 && ownerIndex == -1)) {
                    clampPosition();
                }
            } else if (isMoving()) {
                int startX = x;
                int startY = y;
                // Free flight: landed means the target point was reached, and it may be cancelled
                // or overridden below.
                boolean landed = moveAndCheck();
                int hitFlag = 0;
                if (landed) {
                    // Landing with the target inside the band and the height at most 12800 counts
                    // as a crossing; it tests targetY, not y.
                    if (targetY > 16640 && targetY < 26880 && height <= 12800) {
                        hitFlag = 1;
                    }
                    // A pending pick on a target unit cancels the landing and starts aiming at it
                    // once; otherwise a pending hit outside cup mode never scores.
                    if (Level.pickState == 65536 && Level.targetUnit != -1) {
                        landed = false;
                        hitFlag = 0;
                        if (aimDirection == -1) {
                            raiseAction(134217728, 1);
                            aimDirection = 0;
                        }
                    } else if (Level.pendingHit && !GameScreen.cupMode) {
                        hitFlag = 0;
                        if (Level.activeUnit != -1) {
                            raiseAction(268435456, 1);
                        }
                    }
                }
                // blocked means a unit took the sprite or flag 256 was set; hitUnit means it
                // touched a unit and bounced off.
                int blocked = 0;
                int hitUnit = 0;
                if (hasFlag(256)) {
                    hitFlag = 0;
                    landed = false;
                    blocked = 1;
                } else if ((speed & 64) != 0 && ((height <= 12800 && !Level.pendingHit) || (Level.pendingHit && GameScreen.pendingAction > 0))) {
                    int savedX = x;
                    int savedY = y;
                    // An eighth of the frame's displacement, floored, so 1000 becomes 125; the
                    // sweep restarts from the start point and may stop up to 7 short of the end.
                    int stepX = (savedX - startX) >> 3;
                    int stepY = (savedY - startY) >> 3;
                    x = startX;
                    y = startY;
                    // Walk this frame's path in eight steps to find the first contact with the nearest unit.
                    int step = 0;
                    while (step < 8) {
                        if (intersects(null, GameScreen.units[nearestIndex])) {
                            hitFlag = 0;
                            setAnimation(0, facing);
                            // && binds tighter than ||, so pendingAction 2 takes the ball no matter
                            // who shoots or how fast. Otherwise the threshold is ((speed - 3072)
                            // >> 8) * 10, so speed 5632 needs defense above 100, and any speed
                            // under 3072 makes it negative.
                            if (!Level.pendingHit && GameScreen.units[nearestIndex].animId != 81 && GameScreen.units[nearestIndex].defense > ((moveSpeed - 3072) >> 8) * 10 || GameScreen.pendingAction == 2) {
                                hitUnit = 0;
                                landed = false;
                                blocked = 1;
                                // Taking the sprite gives it to nearestIndex: state becomes owned
                                // only, and both targetIndex and ownerIndex point at that unit.
                                GameScreen.units[nearestIndex].grabBall();
                                addFlags(0);
                                addFlags(1);
                                targetIndex = ownerIndex = nearestIndex;
                                GameScreen.units[nearestIndex].raiseAction(64, 1);
                            } else {
                                hitUnit = 1;
                                landed = true;
                            }
                            // The touched unit loses a fifth of its stamina; stamina 50 gives -10,
                            // and integer division rounds toward zero.
                            GameScreen.units[nearestIndex].addStamina((-20 * GameScreen.units[nearestIndex].stamina) / 100);
                            if (Level.pendingHit) {
                                Level.refreshFlag(GameScreen.units[nearestIndex].teamA, 7);
                                Level.refreshPanel(4, GameScreen.units[nearestIndex].teamA);
                            }
                            break;
                        } else {
                            x += stepX;
                            y += stepY;
                            step++;
                        }
                    }
                    // With no contact, the full-step position from moveAndCheck is restored.
                    if (blocked == 0 && hitUnit == 0) {
                        x = savedX;
                        y = savedY;
                    }
                }
                // The edge clamp runs only when nothing else happened this frame, and a clamp
                // reported through Actor.clamped counts as a landing.
                if (hitFlag == 0 && !landed && blocked == 0 && hitUnit == 0) {
                    clampPosition();
                    if (Actor.clamped) {
                        landed = true;
                    }
                }
                if (hitFlag != 0) {
                    // Stays -1 unless a score is counted, so the point actions below are raised
                    // only for counted scores.
                    int points = -1;
                    if (GameScreen.bestTime == -1 && GameScreen.gameStage == -1) {
                        // The owner's team gets the credit, index 0 for teamA; this and the win
                        // check use ownerIndex, so it must name a unit here.
                        GameScreen.sideGoals[GameScreen.units[ownerIndex].teamA ? 0 : 1]++;
                        Level.refreshFlag(GameScreen.units[ownerIndex].teamA, 2);
                        Level.refreshPanel(2, GameScreen.units[ownerIndex].teamA);
                        points = 80;
                        GameScreen.dirtyFlags |= 1;
                        selectUnitName(lastHolder);
                        raiseAction(128, 1);
                    } else if (GameScreen.gameStage == 10) {
                        GameScreen.lastPressed = true;
                        GameScreen.animStep = 0;
                    }
                    setAnimation(0, facing);
                    addFlags(0);
                    addFlags(32);
                    // The target is pushed 2048 outward from the centre line, and y drifts by the
                    // last velocityY clamped into the band 16640 to 26880.
                    targetX += (targetX > 56320) ? 2048 : -2048;
                    targetY += velocityY;
                    if (targetY > 26880) {
                        targetY = 26880;
                    } else if (targetY < 16640) {
                        targetY = 16640;
                    }
                    onBridge = false;
                    clampTarget();
                    // The frame is replayed from its start toward the new target, so this frame's
                    // motion follows the new target.
                    x = startX;
                    y = startY;
                    moveAndCheck();
                    if (height > 12800) {
                        height = 12800;
                    }
                    actionState = -1;
                    // A win under matchLimitOption 4 or more sets actionState -2 and pushes the
                    // target 12800 further out, so the waiting branch lets it drift.
                    if (GameScreen.matchLimitOption >= 4 && GameScreen.sideGoals[GameScreen.units[ownerIndex].teamA ? 0 : 1] == GameScreen.winningGoals) {
                        actionState = -2;
                        animateSideSprites(3);
                        targetX += (targetX > 56320) ? 12800 : -12800;
                        points = 20;
                        GameScreen.totalGames = 10;
                    }
                    if (points >= 0) {
                        raiseAction(65536, points);
                        raiseAction(8388608, points);
                    }
                    GameScreen.queueKey(3);
                } else if (landed) {
                    // A landing bounces only sprites with gravity; then the speed is halved toward
                    // an active unit, or cut to a quarter with a reflected velocity.
                    if (gravity > 0) {
                        bounce();
                    }
                    if (Level.activeUnit != -1) {
                        moveSpeed >>= 1;
                        drainRate = 128;
                    } else {
                        slowDown();
                        // The larger component becomes horizontal and points toward the centre.
                        // For x 80000 with velocity (300, -500), velocity becomes (500, -300), so
                        // the target moves 5000 left and 3000 up in y.
                        int absX = (velocityX < 0) ? -velocityX : velocityX;
                        int absY = (velocityY < 0) ? -velocityY : velocityY;
                        int big = (absX < absY) ? absY : absX;
                        int small = (absX < absY) ? absX : absY;
                        velocityX = (x > 56320) ? big : -big;
                        velocityY = (velocityY < 0) ? -small : small;
                    }
                    targetX = x - 10 * velocityX;
                    targetY = y + 10 * velocityY;
                    raiseAction(32768, 1);
                    // -2 makes the settled branch wait until the bounce stops rising before it
                    // fires.
                    cooldown = -2;
                    // The landing effect and side animation play only when the sprite did not
                    // bounce off a unit and no unit is active.
                    if (hitUnit == 0 && Level.activeUnit == -1) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 6;
                        animateSideSprites(0);
                        GameScreen.queueKey(2);
                    }
                } else {
                    velocityX = x - startX;
                    velocityY = y - startY;
                    // Once flight slows to 1024 or less without a block, both 32768 and 131072 are
                    // raised every such frame.
                    if (moveSpeed <= 1024 && blocked == 0) {
                        raiseAction(32768, 1);
                        raiseAction(131072, 1);
                    }
                }
            } else if (isWaiting()) {
                // Only the arrival while actionState is -1 starts the after-crossing sequence, so
                // side crossings with -2 skip it.
                if (moveAndCheck() && actionState == -1) {
                    // When randomRange returns non-zero and the sprite is in the air, it drops
                    // fast and rebounds; otherwise the counter starts at 0 with no vertical speed.
                    if (Actor.randomRange(0, 2) != 0 && height != 0 && GameScreen.gameStage == -1) {
                        actionState = -2;
                        verticalVelocity = -21504;
                        gravity = 32;
                    } else {
                        actionState = 0;
                        verticalVelocity = 0;
                        gravity = 32;
                    }
                    // Types 9 and up get effect animation 7 and side animation kind 2, and the
                    // rest get kind 1.
                    if (unitType >= 9) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 7;
                        animateSideSprites(2);
                    } else {
                        animateSideSprites(1);
                    }
                    if (height > 7680) {
                        height = 7680;
                    }
                }
                if (actionState >= 0) {
                    if (actionState++ == 5) {
                        targetX = 56320;
                        if (gravity > 0) {
                            bounce();
                        }
                        slowDown();
                        // Outside normal play the sprite settles at once and the stage is
                        // restored.
                        if (GameScreen.gameStage != -1) {
                            addFlags(0);
                            addFlags(8);
                            GameScreen.restoreStage();
                        }
                    }
                } else if (height >= 7680) {
                    height = 7680;
                    verticalVelocity = -verticalVelocity;
                }
                stopped = (moveSpeed == 0 && gravity == 0) ? 1 : 0;
            } else if (isSettled()) {
                moveAndCheck();
                stopped = (moveSpeed == 0 && gravity == 0) ? 1 : 0;
                // onBridge is forced on in every stage except -1 and 10 before the position is
                // clamped.
                if (GameScreen.gameStage != -1 && GameScreen.gameStage != 10) {
                    onBridge = true;
                }
                clampPosition();
                // Each firing raises 131072 and loads 5; counting down 5 to 0 takes five frames,
                // so the action repeats every sixth settled frame.
                if (cooldown == -1 && moveSpeed <= 1024) {
                    cooldown = 5;
                    raiseAction(131072, 1);
                } else if (cooldown == -2 && verticalVelocity <= 0) {
                    cooldown = 5;
                    raiseAction(131072, 1);
                } else if (cooldown == 0) {
                    cooldown = 5;
                    raiseAction(131072, 1);
                } else if (cooldown > 0) {
                    cooldown--;
                }
            }
            // Any state other than moving shows animation 0; a moving sprite goes back to 0 only
            // when a non-zero animation has ended.
            if (!isMoving()) {
                setAnimation(0, facing);
            } else if (animId != 0 && animEnded) {
                setAnimation(0, facing);
            }
            if (stopped != 0) {
                setAnimation(9, facing);
            }
        }
    }

    /**
     * Maps a slot to a name id: slots 0 to 3 use the home team and 4 up use the away team. Team id
     * 0 uses the bare slot number, and any other team id uses 206 + (teamId - 1) * 4 plus the slot
     * within its team, so away team 3, slot 6 gives 216.
     */
    public static void selectUnitName(int slot) {
        if (slot < 4) {
            if (GameScreen.homeTeamId == 0) {
                GameScreen.unitNameId = slot;
            } else {
                GameScreen.unitNameId = 206 + ((GameScreen.homeTeamId - 1) * 4) + slot;
            }
            // Slot 0 in mode 4 with saveData[18] at 8 or more always uses name id 0.
            if (slot == 0 && GameScreen.mode == 4 && GameScreen.saveData[18] >= 8) {
                GameScreen.unitNameId = 0;
                return;
            }
        } else if (GameScreen.awayTeamId == 0) {
            GameScreen.unitNameId = slot - 4;
            return;
        } else {
            GameScreen.unitNameId = (206 + ((GameScreen.awayTeamId - 1) * 4)) + (slot - 4);
            return;
        }
    }

    /**
     * Arguments pass straight to Actor; aimDirection starts at -1 (no aiming) and actorIndex is
     * fixed at 12.
     */
    public Tank(int i, int i1) {
        super(i, i1);
        aimDirection = -1;
        this.actorIndex = 12;
    }

    /**
     * Draws the shared effect first at its own position, then records the replay row. An owned
     * sprite draws nothing more; otherwise a ground cell (animation 2) is drawn at x, y and the
     * sprite at y minus height.
     */
    public final void draw(Graphics g, boolean advance) {
        if (effectFrame >= 0) {
            GameScreen.sprites[this.typeIndex].drawCellAt(g, effectAnim, effectFrame, Actor.toScreenX(effectX), Actor.toScreenY(effectY), this.facing, 0, 0, 0, -1);
            if (advance) {
                effectFrame++;
            }
            // The effect ends when the frame count reaches the cell count, so with advance false
            // it stays on its current cell.
            if (effectFrame == GameScreen.sprites[this.typeIndex].getCellCount(effectAnim)) {
                effectFrame = -1;
            }
        }
        if (isOwned()) {
            recordReplayFrame();
            return;
        }
        recordReplayFrame();
        GameScreen.sprites[this.typeIndex].drawCellAt(g, 2, 0, Actor.toScreenX(this.x), Actor.toScreenY(this.y), 0, 0, 0, 0, -1);
        GameScreen.sprites[this.typeIndex].drawCellAt(g, this.animId, this.frameIndex, Actor.toScreenX(this.x), Actor.toScreenY(this.y - this.height), this.facing, 0, 0, 0, -1);
        if (advance) {
            advanceFrame();
        }
    }

    /**
     * Sets the target and launch parameters. With no target unit, the goal is a random point on
     * the owner's edge line (pickState 131072) or a point toward the nearer of 10240 and 37120.
     * Otherwise it leads the target unit. It then picks a lift that becomes the unitType, reloads
     * the tables, limits the step count and grades the predicted arrival height.
     */
    public final void aimAt(int targetIdx, int lift, int startHeight) {
        int minRange = 0;
        int maxRange = 0;
        int maxLift = 0;
        this.targetIndex = targetIdx;
        int dist;
        if (targetIdx == -1) {
            if (Level.pickState == 131072) {
                targetY = Actor.randomRange(63, 107) << 8;
                if (GameScreen.units[this.ownerIndex].rightSide) {
                    targetX = 103680 + 8448 * (targetY - 10240) / 26880;
                } else {
                    targetX = 9728 - 8448 * (targetY - 10240) / 26880;
                }
            } else {
                int offset;
                targetY = (y >= 23040) ? 37120 : 10240;
                int span;
                // The horizontal offset is 1.5 times the vertical distance; y 20000 gives span
                // 9760, offset 14640, and targetY 10240.
                offset = (span = ((y >= 23040) ? (37120 - y) : (y - 10240))) + (span >> 1);
                targetX = GameScreen.units[this.ownerIndex].x + (GameScreen.units[this.ownerIndex].rightSide ? offset : -offset);
                clampTarget();
            }
            dist = Actor.approxDistance(targetX - x, targetY - y);
        } else {
            // Lead mode puts the target half a distance ahead of the unit; minRange and maxLift
            // bound how many steps the flight may take.
            if (Level.dragMode == 0) {
                int half = 7168;
                minRange = 5;
                maxLift = 14;
                if (GameScreen.units[this.targetIndex].unitType == 17) {
                    half = 14336;
                    minRange = 8;
                    maxLift = 14;
                } else if (Level.pickState == 2048) {
                    half = 14336;
                    minRange = 8;
                    maxLift = 20;
                } else if (Level.pickState == 4096) {
                    half = 14336;
                    minRange = 15;
                    maxLift = 20;
                }
                targetX = GameScreen.units[this.targetIndex].x + (GameScreen.units[this.targetIndex].rightSide ? half : -half);
                targetY = GameScreen.units[this.targetIndex].y;
                if (Level.pickState == 4096) {
                    int partner = GameScreen.units[this.targetIndex].partner;
                    // pickState 4096 aims at the partner's position but keeps the first unit's
                    // rightSide for the lead direction.
                    targetX = GameScreen.units[partner].x + (GameScreen.units[this.targetIndex].rightSide ? half : -half);
                    targetY = GameScreen.units[partner].y;
                }
                clampTarget();
            } else {
                targetX = GameScreen.units[this.targetIndex].x;
                targetY = GameScreen.units[this.targetIndex].y;
            }

            dist = Actor.approxDistance(targetX - x, targetY - y);
        }
        // A lift of 0 is chosen from distance: above 26624 gives type 2, above 18432 gives type 1,
        // otherwise type 0.
        if (lift == 0) {
            if (dist > 26624) {
                lift = 2;
            } else if (dist > 18432) {
                lift = 1;
            }
        }

        // These pickState values override any lift, because lift is used as the unitType index.
        if (Level.pickState == 2048 || Level.pickState == 4096) {
            lift = 12;
        } else if (Level.pickState == 16) {
            lift = 13;
        } else if (Level.pickState == 131072) {
            lift = 14;
        }
        setStateAndHeight(lift, startHeight);
        resetParams();
        // Type 0 has gravity 0 in the table, so a raised start gets gravity 128 to fall back;
        // types 1 and 2 get a random upward boost.
        if (height > 0 && lift == 0) {
            gravity = 128;
        } else if (lift == 1 || lift == 2) {
            verticalVelocity += Actor.randomRange(0, 256);
        }
        if (targetIdx != -1 && Level.dragMode == 0) {
            int shots;
            // Steps are dist / moveSpeed. With dist 20000 and speed 5632 that is 3, below minRange
            // 5, so speed becomes 20000 / 4 = 5000, about four steps.
            if ((shots = dist / moveSpeed) < minRange) {
                moveSpeed = dist / (minRange - 1);
            } else if (shots > maxLift) {
                moveSpeed = dist / (maxLift - 1);
            }
        }
        aimDirection = -1;
        if (targetIndex != -1) {
            // The target unit is told the expected step count, which is also the length of the dry
            // run below.
            GameScreen.units[targetIndex].saved = dist / moveSpeed;
            int steps = 0;
            // The vertical motion is simulated for the expected step count only to grade the
            // height on arrival into nearAim 0, 1 or 2. The real height, velocity and gravity are
            // put back afterwards.
            int savedHeight = height;
            int savedVertical = verticalVelocity;
            int savedFriction = gravity;
            while (steps++ < GameScreen.units[targetIndex].saved) {
                updateVertical(false);
            }
            // Thresholds 7168 and 4096 are 28 and 16 whole units.
            if (height >= 7168) {
                GameScreen.units[targetIndex].nearAim = 2;
            } else if (height >= 4096) {
                GameScreen.units[targetIndex].nearAim = 1;
            } else {
                GameScreen.units[targetIndex].nearAim = 0;
            }
            height = savedHeight;
            verticalVelocity = savedVertical;
            gravity = savedFriction;
        }
    }

    /**
     * Despite its name, it only sets a new target, with type 11 at height 0: speed 2048, drain 90
     * and no gravity, so it rolls flat and stops after about 23 steps.
     */
    public final void setPosition(int newX, int newY) {
        targetX = newX;
        targetY = newY;
        setStateAndHeight(11, 0);
        resetParams();
    }

    /**
     * Reflects the sprite like a landing with the current velocity. With gravity active, a moving
     * sprite bounces, and any other sprite restarts falling from zero vertical speed at gravity
     * 512.
     */
    public final void updateFlight() {
        targetX = x - 10 * velocityX;
        targetY = y + 10 * velocityY;
        if (gravity > 0) {
            if (isMoving()) {
                bounce();
            } else {
                gravity = 512;
                verticalVelocity = 0;
            }
        }
        slowDown();
    }

    /**
     * Mirrors the target around x, so x 50000 with targetX 60000 becomes 40000. The height is
     * taken from the owner's current frame, and type 3 parameters are reloaded.
     */
    public final void resetAfterHit() {
        targetX = x - (targetX - x);
        onBridge = false;
        clampTarget();
        GameScreen.units[ownerIndex].setStateFromBits(GameScreen.units[ownerIndex].frameIndex);
        height = GameScreen.units[ownerIndex].frames[2];
        setStateAndHeight(3, height);
        resetParams();
        raiseAction(32768, 1);
        cooldown = -2;
    }

    /**
     * Sets up a shot from the owner toward the edge line on the owner's rightSide. The height
     * comes from pending-hit rules or from an accuracy roll against unit 7 or 3. A pending hit can
     * redirect the target to a unit. Then the speed is adjusted by the owner's shotBonus and the
     * start animation is chosen.
     */
    public final void chooseTarget() {
        boolean ownerRight = GameScreen.units[ownerIndex].rightSide;
        int ownerAngle = GameScreen.units[ownerIndex].shotBonus() << 8;
        boolean ownerFlag = GameScreen.units[ownerIndex].teamA;

        if (Level.pendingHit) {
            if (!GameScreen.cupMode) {
                if (Level.activeUnit == -1) {
                    // Without an active unit, a pending hit picks one of two heights at even odds.
                    targetY = (Actor.randomRange(0, 100) < 50) ? 16128 : 27392;
                }
            } else {
                targetY = GameScreen.units[ownerFlag ? 7 : 3].y;
            }
        } else {
            int lowRange = 63;
            int highRange = 0;
            int bias;
            // The roll gets +10 when the sprite is in the owner's target half and -100 otherwise;
            // -100 leaves no chance unless accuracy * 60 / 100 is above 100.
            if (ownerRight ? x > 56320 : x < 56320) {
                bias = 10;
            } else {
                bias = -100;
            }
            if (y < 16640) {
                if (ownerRight ? x > 94208 : x < 16384) {
                    lowRange = 87;
                }
            }
            // Below the band and near the edge, the range becomes 20 units from lowRange.
            if (y > 26880 && (ownerRight ? x > 94208 : x < 16384)) {
                highRange = lowRange + 20;
            } else if (Actor.randomRange(0, 100) < GameScreen.units[ownerIndex].accuracy * 60 / 100 + bias) {
                // A successful roll aims away from unit 7 or 3: if that unit is high, the low part
                // of the range is used, accuracy 50 giving 93 to 106; if it is low, lowRange 63
                // gives 64 to 77.
                if (GameScreen.units[ownerFlag ? 7 : 3].y < 23040) {
                    lowRange = 87 + GameScreen.units[ownerIndex].accuracy * 13 / 100;
                    highRange = 107 - GameScreen.units[ownerIndex].accuracy * 2 / 100;
                } else {
                    highRange = lowRange + 20 - GameScreen.units[ownerIndex].accuracy * 13 / 100;
                    lowRange = lowRange + (GameScreen.units[ownerIndex].accuracy * 2 / 100);
                }
            } else {
                // A failed roll aims straight at unit 7 or 3's height in whole units.
                lowRange = highRange = GameScreen.units[ownerFlag ? 7 : 3].y >> 8;
            }
            targetY = Actor.randomRange(lowRange, highRange) << 8;
        }
        if (ownerRight) {
            // The same slanted edge lines as the side check, pushed 1792 further past the line.
            targetX = 103680 + 8448 * (targetY - 10240) / 26880 + 1792;
        } else {
            targetX = 9728 - 8448 * (targetY - 10240) / 26880 - 1792;
        }
        // Type 5 becomes type 6 three times in ten, keeping its height, before resetParams loads
        // the new type.
        if (unitType == 5 && Actor.randomRange(0, 100) < 30) {
            setStateAndHeight(6, height);
        }
        resetParams();
        if (Level.pendingHit) {
            if (Level.pickState == 65536 && Level.targetUnit != -1) {
                targetX = GameScreen.units[Level.targetUnit].x;
                targetY = GameScreen.units[Level.targetUnit].y;
            } else if (Level.activeUnit != -1) {
                targetX = GameScreen.units[Level.activeUnit].x;
                targetY = GameScreen.units[Level.activeUnit].y;
            } else if (GameScreen.pendingAction == 2 && !ownerFlag) {
                targetX = 12032;
            }
        }
        // Speed is the table value plus shotBonus in 8.8 plus a random spread of up to 512, capped
        // at 7168.
        moveSpeed += ownerAngle + Actor.randomRange(-512, 512);
        if (moveSpeed > 7168) {
            moveSpeed = 7168;
        }
        // Restarts the ramp below moveSpeed, so the first steps are shorter.
        rampSpeed = 2560;
        if (targetX >= x) {
            // Bit 0 of facing is cleared when the target lies to the right and set when it lies
            // to the left.
            facing &= -2;
        } else {
            facing |= 1;
        }
        animId = -1;
        if (Level.pendingHit) {
            if (unitType == 10) {
                setAnimation(5, facing);
            } else {
                setAnimation(4, facing);
            }
        } else {
            if (unitType == 8) {
                setAnimation(0, facing);
            } else {
                setAnimation(1, facing);
            }
        }
    }

    /**
     * rampSpeed equal to moveSpeed disables the ramp until chooseTarget lowers it.
     */
    private void resetParams() {
        verticalVelocity = initialVelocities[unitType];
        gravity = gravities[unitType];
        moveSpeed = speeds[unitType];
        drainRate = drainRates[unitType];
        rampSpeed = moveSpeed;
    }

    /**
     * Only stores the values; resetParams must follow for the new type's tables to apply.
     */
    public final void setStateAndHeight(int newType, int newHeight) {
        unitType = newType;
        height = newHeight;
    }

    /**
     * Moves one step: vertical first, then toward the target with the ramped reach. With moveSpeed
     * 7168 and rampSpeed 2560, reaches are 4608, 6656, then 7168. Any step that does not arrive
     * loses drainRate, and running out of speed stops the vertical motion too.
     */
    private boolean moveAndCheck() {
        boolean reached = false;
        updateVertical(true);
        int reach = moveSpeed;
        if (rampSpeed + 2048 <= moveSpeed) {
            rampSpeed += 2048;
            reach = rampSpeed;
        }
        if (moveToward(targetX, targetY, reach)) {
            reached = true;
        } else {
            moveSpeed -= drainRate;
            if (moveSpeed < 0) {
                moveSpeed = 0;
                verticalVelocity = 0;
                gravity = 0;
                height = 0;
            }
        }
        return reached;
    }

    private void updateVertical(boolean step) {
        // gravity pulls the height down here, and 0 freezes height entirely. Hitting the ground halves
        // and reverses a falling verticalVelocity, for example -3000 becomes 1500. A rebound of
        // 512 or less ends the bounce.
        if (gravity > 0) {
            height += verticalVelocity;
            if (height < 0) {
                height = 0;
                dampVertical();
                if (verticalVelocity <= 512) {
                    verticalVelocity = 0;
                    gravity = 0;
                    height = 0;
                }
                // Only a real step damps moveSpeed on ground contact; aimAt's dry run passes false
                // so moveSpeed is not changed.
                if (step) {
                    dampSpeed();
                    return;
                }
            } else {
                verticalVelocity -= gravity;
            }
        }
    }

    /**
     * The bit tests on speed mark state: 1 owned, 2 active, 4 moving, 8 settled, 32 waiting.
     */
    public final boolean isOwned() {
        if ((speed & 1) != 0) {
            return true;
        }
        return false;
    }

    private boolean isActive() {
        if ((speed & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isSettled() {
        if ((speed & 8) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isMoving() {
        if ((speed & 4) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isWaiting() {
        if ((speed & 32) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any bit of the mask is set, so 292 tests 4, 32 and 256 together.
     */
    public final boolean hasFlag(int flag) {
        if ((speed & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void addFlags(int flags) {
        speed |= flags;
        // Passing 0 wipes every state bit, so the pair addFlags(0); addFlags(32) leaves speed
        // exactly 32 and not 32 merged into older bits.
        if (flags == 0) {
            speed = 0;
        }
    }

    /**
     * flags ^ -1 is the bitwise complement, so only the given bits are cleared.
     */
    public final void clearFlags(int flags) {
        speed &= (flags ^ -1);
    }

    /**
     * Plays an animation pair on GameScreen.dialogSide: slots 2 and 3 when x is right of 56320,
     * else 0 and 1. Kind 0 and any unlisted kind use frames 4 and 5.
     */
    private void animateSideSprites(int kind) {
        int leftSlot = (x > 56320) ? 2 : 0;
        int rightSlot = (x > 56320) ? 3 : 1;
        int leftFrame;
        int rightFrame;
        if (kind == 2) {
            leftFrame = 6;
            rightFrame = 7;
        } else if (kind == 1) {
            leftFrame = 2;
            rightFrame = 3;
        } else if (kind == 3) {
            leftFrame = 10;
            rightFrame = 11;
        } else {
            leftFrame = 4;
            rightFrame = 5;
        }
        GameScreen.dialogSide[leftSlot].setAnimationQueue(leftFrame, 0, -1);
        GameScreen.dialogSide[rightSlot].setAnimationQueue(rightFrame, 1, -1);
    }

    /**
     * Writes the row at replayWriteSlot; x, y and height in whole units must fit in a short.
     */
    private void recordReplayFrame() {
        if (!GameScreen.replayRecording) {
            return;
        }
        if (isOwned()) {
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 0] = -1;
        } else {
            // Each replay row is five shorts: animId | facing << 8, x, y and height in whole
            // units, and a word with bit 256 meaning "effect running" and effectAnim from bit 9.
            // An owned sprite writes only -1 in the first slot.
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 0] = (short) (animId | (facing << 8));
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 1] = (short) (x >> 8);
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 2] = (short) (y >> 8);
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 3] = (short) (height >> 8);
            GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 4] = 0;
            if (effectFrame >= 0) {
                // Playback reads this back with mask 65280 and shift 9, so effectAnim values up to
                // 127 survive.
                GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 4] |= (short) ((effectAnim << 9) | 256);
            } else {
                GameScreen.replayEvents[(GameScreen.replayWriteSlot * 5) + 4] &= 255;
            }
        }
    }
}
