/*
 * Simulates and draws a ball-like sprite that is carried by a unit, passed, shot, scored into a
 * goal or left rolling, all in fixed point where 256 is one pixel. update() runs once per frame,
 * or replays recorded frames. It dispatches on the first set state bit in aux2 and uses moveStep
 * and updatePhysics for motion, friction and bounces. moveTo, pickNewTarget, reverseDirection,
 * aimAhead and setDestination set a new target and state, and take speed and gravity from the
 * per-state tables. draw() renders the ball, its shadow and the swing, burst and marker effects,
 * which live in statics shared by every instance, and records each frame for replay.
 */
import javax.microedition.lcdui.Graphics;

public final class CombatSprite extends Sprite {
    /**
     * Starting speed for each state, indexed by state (18 entries, states 0 to 17). It is copied
     * into aux1 and speedCap by loadTypeStats.
     */
    static final int[] speedByType = {
         3072, 3072, 3072, 2560, 3584, 6656,
         7680, 7936, 4608, 8448, 8448, 2048, 2560,
         2560, 6656, 8448, 3072, 6656
    };
    /**
     * Initial verticalSpeed for each state. A zero means the ball starts with no upward motion.
     */
    static final int[] jumpByType = {
         0, 1536, 1536,    0,  256, 1536,  768,
            0,    0,    0,    0,    0, 2560,    0,
          512,    0,    0,    0
    };
    /**
     * Per-step speed loss for each state, subtracted from aux1 by moveStep while the ball has not
     * arrived.
     */
    static final int[] frictionByType = {
         0,    0,    0,    0,    0,   30,   30,
            0,    0,    0,    0,  128,    0,    0,
            0,    0,    0,   30
    };
    /**
     * Per-step gravity for each state. A zero disables vertical physics in updatePhysics, so the
     * ball stays at its current height.
     */
    static final int[] gravityByType = {
         0,  200,  200,  128,  256,  128,   32,
          512,    0,  192,    0,    0,  160,  180,
           64,  512,  148,  128
    };
    /**
     * Index of the unit a pass or shot is aimed at, or -1 for a pass into space or a shot. It is
     * read by the pass retargeting and the receiver-height simulation.
     */
    public int targetIndex;
    /**
     * Index of the unit that carries the ball while following, and of the passer or shooter whose
     * teamFlag and isAlly decide direction and goal credit.
     */
    public int pendingTarget;
    /**
     * Height above the ground in fixed point. draw lifts the ball by this amount over its shadow.
     */
    public int height;
    /**
     * Movement of the last frame, in fixed point. The rebound code and aimAhead reuse it to pick a
     * new target.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Added to height each frame while gravity is positive, and reduced by gravity each airborne
     * frame.
     */
    public int verticalSpeed;
    public int friction;
    public int gravity;
    /**
     * Index into the four per-state tables. moveTo and pickNewTarget also branch on it.
     */
    public int state;
    /**
     * Unit index tested for an interception during a shot that has state bit 64 set.
     */
    public static int nearestEnemy;
    /**
     * Unit index passed to selectUnitName whenever a goal is credited.
     */
    public static int lastHolder;
    /**
     * Set to -1 after a shot goal while the ball travels into the net, and to -2 when no later
     * phase follows. Values from 0 upward count frames after the ball arrives in the net.
     */
    int jumpPhase;
    /**
     * Shared by all instances. Set to 0 while the ball is not loose and to -2 after a rebound; the
     * loose branch of update explains each value.
     */
    public static int cooldown;
    /**
     * -1 means the pass target is fixed. 0 makes a pass follow its receiver each frame with a 4608
     * lead. Other non-negative values follow the receiver exactly.
     */
    public int lockedTarget = -1;
    /**
     * Each effect is off while its frame is -1. Its duration field holds the animation index that
     * draw passes to drawCellAt, and the effect ends when the frame reaches that animation's cell
     * count.
     */
    public static int swingFrame;
    public static int swingDuration;
    public static int swingX;
    public static int swingY;
    public static int burstFrame;
    public static int burstDuration;
    public static int burstX;
    public static int burstY;
    /**
     * The trail marker draws two cells, a quarter and a half of the last step behind the ball, and
     * each is raised by its own interpolated height.
     */
    public static int markerFrame;
    public static int markerX;
    public static int markerY;
    public static int markerOffsetY;
    public static int markerX2;
    public static int markerY2;
    public static int markerOffsetY2;
    /**
     * Speed limit used by moveStep to ramp up a fresh shot. loadTypeStats sets it equal to aux1,
     * so the ramp only runs after pickNewTarget lowers it to 3072.
     */
    int speedCap;

    /**
     * Gives an airborne ball a fresh upward kick of 2560 with the strongest gravity, 512, so it
     * pops up and falls quickly.
     */
    private void applyJumpImpulse() {
        this.verticalSpeed += 2560;
        this.gravity = 512;
    }

    /**
     * Cuts the speed to a quarter and sets a moderate friction. Used after a rebound or a
     * redirect.
     */
    private void brake() {
        this.aux1 >>= 2;
        this.friction = 32;
    }

    /**
     * Reverses a downward speed and halves it. For example -2000 becomes 1000. Upward or zero
     * speed becomes 0.
     */
    private void bounce() {
        this.verticalSpeed = (this.verticalSpeed >= 0) ? 0 : (-this.verticalSpeed >> 1);
    }

    /**
     * Takes a quarter off the speed on each ground bounce. For example 4096 becomes 3072.
     */
    private void decelerate() {
        this.aux1 -= (this.aux1 >> 2);
    }

    /**
     * Advances the ball one frame. The first set state bit decides the branch: following (1), pass
     * (2), shot (4), in goal (32), loose (8), or the bit-512 move.
     */
    public final void update() {
        // Replay playback: each frame is stored as 5 shorts (anim|mirror, x, y, height, effect bits)
        if (GameCanvas.replaying) {
            // -1 in the first short marks a frame where the ball was carried. Bit 1 hides the body
            // in draw, which skips it while following.
            if (GameCanvas.replayData[GameCanvas.replayFrame * 5 + 0] == -1) {
                addFlags(1);
                return;
            }
            clearFlags(1);
            this.animId = GameCanvas.replayData[GameCanvas.replayFrame * 5 + 0] & 0xFF;
            // The low byte holds the animation and the high byte the mirror flags, as packed by
            // saveState.
            this.mirror = GameCanvas.replayData[GameCanvas.replayFrame * 5 + 0] >> 8;
            this.worldX = GameCanvas.replayData[GameCanvas.replayFrame * 5 + 1] << 8;
            this.worldY = GameCanvas.replayData[GameCanvas.replayFrame * 5 + 2] << 8;
            this.height = GameCanvas.replayData[GameCanvas.replayFrame * 5 + 3] << 8;
            if ((GameCanvas.replayData[GameCanvas.replayFrame * 5 + 4] & 1) == 0) {
                swingFrame = -1;
            } else {
                // Bit 0 says a swing effect was active, and bits 1 to 7 hold its animation index.
                // The frame restarts only if the effect was off, so a running effect keeps
                // playing.
                swingDuration = (GameCanvas.replayData[GameCanvas.replayFrame * 5 + 4] & 0xFF) >> 1;
                if (swingFrame == -1) {
                    swingFrame = 0;
                }
            }
            if ((GameCanvas.replayData[GameCanvas.replayFrame * 5 + 4] & 256) == 0) {
                burstFrame = -1;
            } else {
                // Bit 8 says a burst was active, and bits 9 to 15 hold its animation index.
                burstDuration = (GameCanvas.replayData[GameCanvas.replayFrame * 5 + 4] & 65280) >> 9;
                if (burstFrame == -1) {
                    burstFrame = 0;
                }
            }
            setAnimation(this.animId, this.mirror);
            return;
        }
        if (!GameCanvas.replaying) {
            boolean landed = false;
            // Any state other than loose arms cooldown at 0, so the ball becomes playable at once
            // when it next turns loose.
            if (!isLoose()) {
                cooldown = 0;
                // Only when aux2 is exactly 2048 does the ball just roll, with animation 1 once
                // stopped and 0 while moving. The goal check and all other branches are skipped.
                if (this.aux2 == 2048) {
                    moveStep();
                    setAnimation((this.aux1 == 0) ? 1 : 0, this.mirror);
                    return;
                }
            }
            // Check whether the ball has crossed a goal line inside the goal mouth
            if (!hasFlags(804) && this.worldY > 56576 && this.worldY < 71168 && (GameCanvas.gameMode & 0x10) == 0 && GameCanvas.cancelCode == -1) {
                boolean runawayTrigger = false;
                // The goal edge leans with Y: on the left it is 19712 at Y 33792 and 1792 at Y
                // 94720. The ball must pass it by more than 2048 to count.
                if (this.worldX < 19712) {
                    int edgeX;
                    runawayTrigger = ((edgeX = 19712 - 17920 * (this.worldY - 33792) / 60928) > this.worldX + 2048);
                } else if (this.worldX > 209920) {
                    int edgeX;
                    runawayTrigger = ((edgeX = 209920 + 17920 * (this.worldY - 33792) / 60928) + 2048 < this.worldX);
                }
                // A ball carried by unit 3 or 7, or one higher than 16384, never counts through
                // this path.
                if (isFollowing() && (this.pendingTarget == 3 || this.pendingTarget == 7) || this.height > 16384) {
                    runawayTrigger = false;
                }
                if (runawayTrigger) {
                    // A ball over the left line credits team 1 and one over the right line credits
                    // team 0.
                    GameCanvas.teamGoals[(this.worldX < 115200) ? 1 : 0]++;
                    Bounds.recordEvent(2, this.worldX >= 115200);
                    int duration = 80;
                    // When this goal reaches goalTarget in match limit types 4 and above, the
                    // celebration is shortened to 40 frames and the countdown starts.
                    if (GameCanvas.matchLimitType >= 4 && GameCanvas.teamGoals[(this.worldX < 115200) ? 1 : 0] == GameCanvas.goalTarget) {
                        duration = 40;
                        GameCanvas.countdown = 20;
                    }
                    raiseAction(65536, duration);
                    raiseAction(8388608, duration);
                    selectUnitName(lastHolder, true);
                    raiseAction(128, 1);
                    GameCanvas.requestScreen(5);
                    raiseAction(4, 20);
                    setAnimation(0, this.mirror);
                    // addFlags(0) clears every bit, so after the next call only the in-goal bit 32
                    // is set.
                    addFlags(0);
                    addFlags(32);
                    // Pushes the target 6400 further past the line so the ball drifts into the net
                    // at speed 1024 and stays on the ground.
                    this.nextX = this.worldX + ((this.worldX < 115200) ? -6400 : 6400);
                    this.nextY = this.worldY;
                    this.skipBoundary = false;
                    clampTarget();
                    this.aux1 = 1024;
                    this.friction = 128;
                    this.gravity = 0;
                    this.height = 0;
                    this.jumpPhase = -2;
                }
            }
            if (isFollowing()) {
                // The carrier's frame decides its carry offset, so its offset is refreshed before
                // stats[0] and stats[1] are read. Effects are cleared because the ball is not
                // drawn while carried.
                GameCanvas.units[this.pendingTarget].updateCarryOffset(GameCanvas.units[this.pendingTarget].frameIndex);
                this.worldX = GameCanvas.units[this.pendingTarget].worldX + GameCanvas.units[this.pendingTarget].stats[0];
                this.worldY = GameCanvas.units[this.pendingTarget].worldY + GameCanvas.units[this.pendingTarget].stats[1];
                burstFrame = -1;
                swingFrame = -1;
                markerFrame = -1;
                this.lockedTarget = -1;
            } else if (isPassInFlight()) {
                // A locked pass re-aims at the receiver each frame, so it lands on a moving
                // target.
                if (this.lockedTarget >= 0 && this.targetIndex != -1) {
                    this.nextX = GameCanvas.units[this.targetIndex].worldX + ((this.lockedTarget == 0) ? (GameCanvas.units[this.targetIndex].teamFlag ? 4608 : -4608) : 0);
                    this.nextY = GameCanvas.units[this.targetIndex].worldY;
                }
                int oldX = this.worldX;
                int oldY = this.worldY;
                if (moveStep()) {
                    // A pass into space that arrives hands the ball over: targetIndex takes the
                    // unit from pendingTarget, and a burst effect plays where it landed.
                    if (this.targetIndex == -1 && this.pendingTarget != -1) {
                        burstFrame = 0;
                        burstX = this.worldX;
                        burstY = this.worldY;
                        burstDuration = 10;
                        raiseAction(16777216, 1);
                        this.targetIndex = this.pendingTarget;
                        this.pendingTarget = -1;
                        if (Bounds.challengeActive && Bounds.challengeType == 131072) {
                            GameCanvas.followHero = !GameCanvas.followHero;
                        }
                    }
                    // Outside challenges, an arrival with exactly one of the two indices unset
                    // turns the ball loose, since the code above always leaves that pattern.
                    if (!Bounds.challengeActive && ((this.targetIndex == -1 && this.pendingTarget != -1) || (this.targetIndex != -1 && this.pendingTarget == -1))) {
                        addFlags(0);
                        addFlags(8);
                    }
                } else {
                    this.deltaX = this.worldX - oldX;
                    this.deltaY = this.worldY - oldY;
                }
                // Keeps a pass that has no fixed receiver and carrier pair inside the field.
                if ((this.targetIndex == -1 && this.pendingTarget != -1) || (this.targetIndex != -1 && this.pendingTarget == -1)) {
                    clampPosition();
                }
            } else if (isShotInFlight()) {
                int oldX2 = this.worldX;
                int oldY2 = this.worldY;
                int oldHeight = this.height;
                boolean hit = moveStep();
                boolean hit2 = false;
                // A grounded shot at speed 5120 or more starts the swing effect once, at the point
                // where it began.
                if (swingFrame == -1 && this.height == 0 && this.aux1 >= 5120) {
                    swingFrame = 0;
                    swingX = this.worldX;
                    swingY = this.worldY;
                    swingDuration = 12;
                }
                if (hit) {
                    // A shot counts as reaching the goal only if its aim row lies strictly inside
                    // 56576 to 71168 and it is no higher than 16384.
                    if (this.nextY > 56576 && this.nextY < 71168 && this.height <= 16384) {
                        hit2 = true;
                    }
                    // With a hover unit in challenge 65536, arrival turns into locking onto that
                    // unit. The action is raised only the first time.
                    if (Bounds.challengeType == 65536 && Bounds.hoverUnit != -1) {
                        hit = false;
                        hit2 = false;
                        if (this.lockedTarget == -1) {
                            raiseAction(134217728, 1);
                            this.lockedTarget = 0;
                        }
                    } else if (Bounds.challengeActive && !GameCanvas.sequenceOk) {
                        hit2 = false;
                        if (Bounds.blockerIndex != -1) {
                            raiseAction(268435456, 1);
                        }
                    }
                }
                boolean force = false;
                boolean dirChange = false;
                // Bit 256 stops any scoring or rebound this frame. force also makes the final
                // branch skip the slow-down actions.
                if (hasFlags(256)) {
                    hit2 = false;
                    hit = false;
                    force = true;
                } else if ((this.aux2 & 64) != 0 && ((this.height <= 16384 && !Bounds.challengeActive) || (Bounds.challengeActive && GameCanvas.sequenceGrade > 0))) {
                    int newX = this.worldX;
                    int newY = this.worldY;
                    // Shifts bind looser than minus, so this is an eighth of the whole step. The
                    // ball is rewound and advanced one eighth at a time.
                    int deltaX = newX - oldX2 >> 3;
                    int deltaY = newY - oldY2 >> 3;
                    this.worldX = oldX2;
                    this.worldY = oldY2;
                    // Step along the movement in eighths to find contact with the nearest player
                    int step = 0;
                    while (step < 8) {
                        if (!collidesWith(null, GameCanvas.units[nearestEnemy])) {
                            this.worldX += deltaX;
                            this.worldY += deltaY;
                            step++;
                            continue;
                        }
                        hit2 = false;
                        setAnimation(0, this.mirror);
                        // Reads as (no challenge and animation not 151 and defense above the
                        // limit) or grade 2. At speed 7680 the limit is ((7680-4608)>>8)*10 = 120,
                        // so a faster shot needs more defense to be caught.
                        if (!Bounds.challengeActive && GameCanvas.units[nearestEnemy].animId != 151 && GameCanvas.units[nearestEnemy].defense > (this.aux1 - 4608 >> 8) * 10 || GameCanvas.sequenceGrade == 2) {
                            dirChange = false;
                            hit = false;
                            force = true;
                            GameCanvas.units[nearestEnemy].catchBall();
                            // A catch resets the flags to following only. The catcher becomes both
                            // carrier and target, so the next frame snaps the ball to that unit.
                            addFlags(0);
                            addFlags(1);
                            this.targetIndex = (this.pendingTarget = nearestEnemy);
                            GameCanvas.units[nearestEnemy].raiseAction(64, 1);
                        } else {
                            dirChange = true;
                            hit = true;
                        }
                        // Any contact, caught or deflected, takes 20% of the defender's current
                        // stamina.
                        GameCanvas.units[nearestEnemy].addStamina(-20 * GameCanvas.units[nearestEnemy].stamina / 100);
                        if (Bounds.challengeActive) {
                            Bounds.recordTeamEvent(GameCanvas.units[nearestEnemy].isAlly, 7);
                            Bounds.recordEvent(4, GameCanvas.units[nearestEnemy].isAlly);
                        }
                        break;
                    }
                    // Without contact the ball goes to its full new position. After a catch or
                    // deflection it stays at the contact point.
                    if (!force && !dirChange) {
                        this.worldX = newX;
                        this.worldY = newY;
                    }
                }
                // A shot that hits nothing is kept in the field. Being clamped by the edge counts
                // as a rebound.
                if (!hit2 && !hit && !force && !dirChange) {
                    clampPosition();
                    if (Sprite.clamped) {
                        hit = true;
                    }
                }
                if (hit2) {
                    int duration2 = -1;
                    int soundKind2 = 0;
                    // A goal is credited only when no action is pending, mode bit 0x10 is clear
                    // and there is no cancel code. Cancel code 10 ends the sequence instead.
                    if (GameCanvas.actionType == -1 && (GameCanvas.gameMode & 0x10) == 0 && GameCanvas.cancelCode == -1) {
                        // Credit goes to the shooter's side: an ally shooter counts for index 0.
                        GameCanvas.teamGoals[GameCanvas.units[this.pendingTarget].isAlly ? 0 : 1]++;
                        Bounds.recordTeamEvent(GameCanvas.units[this.pendingTarget].isAlly, 2);
                        Bounds.recordEvent(2, GameCanvas.units[this.pendingTarget].isAlly);
                        duration2 = 80;
                        selectUnitName(lastHolder, true);
                        raiseAction(128, 1);
                        soundKind2 = 1;
                    }
                    else if (GameCanvas.cancelCode == 10) {
                        GameCanvas.endFlag = true;
                        GameCanvas.dialogTimer = 0;
                        soundKind2 = 3;
                    }
                    // The ball switches to the in-goal state only.
                    setAnimation(0, this.mirror);
                    addFlags(0);
                    addFlags(32);
                    // The target moves 2560 deeper into the net and keeps the shot's sideways
                    // drift, with the row clamped to the goal mouth.
                    this.nextX += (this.nextX > 115200) ? 2560 : -2560;
                    this.nextY += this.deltaY;
                    if (this.nextY > 71168) {
                        this.nextY = 71168;
                    } else if (this.nextY < 56576) {
                        this.nextY = 56576;
                    }
                    this.skipBoundary = false;
                    clampTarget();
                    // The ball is rewound and moved once toward the new target, so it enters the
                    // net from where the shot was this frame.
                    this.worldX = oldX2;
                    this.worldY = oldY2;
                    moveStep();
                    if (this.height > 16384) {
                        this.height = 16384;
                    }
                    this.jumpPhase = -1;
                    // A deciding goal moves the target 12800 deeper, shortens the celebration and
                    // marks jumpPhase -2 so the in-goal bounce phase never starts.
                    if (GameCanvas.matchLimitType >= 4 && GameCanvas.teamGoals[GameCanvas.units[this.pendingTarget].isAlly ? 0 : 1] == GameCanvas.goalTarget) {
                        this.jumpPhase = -2;
                        setSpriteSet(3);
                        this.nextX += (this.nextX > 115200) ? 12800 : -12800;
                        duration2 = 40;
                        GameCanvas.countdown = 20;
                        soundKind2 = 2;
                    }
                    if (duration2 >= 0) {
                        raiseAction(65536, duration2);
                        raiseAction(8388608, duration2);
                    }
                    // Outcome 1 is a normal goal, 3 a cancelled sequence ended by the net, and 2 a
                    // deciding goal, which asks for screen 6 instead of screen 5.
                    if (soundKind2 == 1 || soundKind2 == 3) {
                        GameCanvas.requestScreen(5);
                        if (soundKind2 == 1) {
                            raiseAction(4, 20);
                        }
                    }
                    else if (soundKind2 == 2) {
                        GameCanvas.requestScreen(6);
                        raiseAction(4, 20);
                    }
                } else if (hit) {
                    // Rebound: an airborne ball pops up again before the new direction is chosen.
                    if (this.gravity > 0) {
                        applyJumpImpulse();
                    }
                    // A blocker only halves the speed and keeps the current direction.
                    if (Bounds.blockerIndex != -1) {
                        this.aux1 >>= 1;
                        this.friction = 128;
                    } else {
                        brake();
                        // The larger component goes on X, pointing back toward the centre, and the
                        // smaller one on Y with its sign kept. With deltaX -300, deltaY 800 and
                        // the ball right of 115200, the new deltas are 800 and 300, so the target
                        // is 8000 left and 3000 down.
                        int xa = (this.deltaX < 0) ? (-this.deltaX) : this.deltaX;
                        int ya = (this.deltaY < 0) ? (-this.deltaY) : this.deltaY;
                        int xb = (xa < ya) ? ya : xa;
                        int yb = (xa < ya) ? xa : ya;
                        this.deltaX = ((this.worldX > 115200) ? xb : (-xb));
                        this.deltaY = ((this.deltaY < 0) ? (-yb) : yb);
                    }
                    // The aim is ten steps along the new direction. X is subtracted because deltaX
                    // was stored pointing away from the target.
                    this.nextX = this.worldX - 10 * this.deltaX;
                    this.nextY = this.worldY + 10 * this.deltaY;
                    raiseAction(32768, 1);
                    // The ball becomes playable again only once it starts falling.
                    cooldown = -2;
                    // A deflection by the defender or a blocker plays no burst and no screen.
                    if (!dirChange && Bounds.blockerIndex == -1) {
                        burstFrame = 0;
                        burstX = this.worldX;
                        burstY = this.worldY;
                        burstDuration = 10;
                        setSpriteSet(0);
                        GameCanvas.requestScreen(4);
                    }
                } else {
                    // Still flying: the frame's movement is stored for later rebounds and for the
                    // markers.
                    this.deltaX = this.worldX - oldX2;
                    this.deltaY = this.worldY - oldY2;
                    // Once the shot has slowed to 1024 it raises the same two actions that a loose
                    // ball raises when it settles.
                    if (this.aux1 <= 1024 && !force) {
                        raiseAction(32768, 1);
                        raiseAction(131072, 1);
                    }
                    if (markerFrame == -1 && this.animId == 2) {
                        markerFrame = 0;
                    }
                    // The markers sit a quarter and a half of this step behind the ball, with
                    // height interpolated the same way.
                    markerX = this.worldX - (this.deltaX >> 2);
                    markerY = this.worldY - (this.deltaY >> 2);
                    markerX2 = this.worldX - (this.deltaX >> 1);
                    markerY2 = this.worldY - (this.deltaY >> 1);
                    markerOffsetY = this.height - (this.height - oldHeight >> 2);
                    markerOffsetY2 = this.height - (this.height - oldHeight >> 1);
                }
            } else if (isInGoal()) {
                // On arrival after a goal, a random bounce sends the ball down fast while it is
                // still in the air and there is no cancel code. Otherwise frame counting begins.
                if (moveStep() && this.jumpPhase == -1) {
                    if (Sprite.randomInRange(0, 2) != 0 && this.height != 0 && GameCanvas.cancelCode == -1) {
                        this.jumpPhase = -2;
                        this.verticalSpeed = -30720;
                        this.gravity = 32;
                    } else {
                        this.jumpPhase = 0;
                        this.verticalSpeed = 0;
                        this.gravity = 32;
                    }
                    // States 9 and above also play a burst in the net and use sprite set 2.
                    if (this.state >= 9) {
                        burstFrame = 0;
                        burstX = this.worldX;
                        burstY = this.worldY;
                        burstDuration = 11;
                        setSpriteSet(2);
                    } else {
                        setSpriteSet(1);
                    }
                    if (this.height > 12800) {
                        this.height = 12800;
                    }
                }
                // jumpPhase is tested before it is incremented, so the action runs on the second
                // frame after arrival.
                if (this.jumpPhase >= 0) {
                    // The ball is sent back toward the centre line, X 115200, with a kick and
                    // brake.
                    if (this.jumpPhase++ == 1) {
                        this.nextX = 115200;
                        if (this.gravity > 0) {
                            applyJumpImpulse();
                        }
                        brake();
                        // With a cancel code the ball turns loose and the stage resets at this
                        // point.
                        if (GameCanvas.cancelCode != -1) {
                            addFlags(0);
                            addFlags(8);
                            GameCanvas.resetStage();
                        }
                    }
                } else if (this.height >= 12800) {
                    this.height = 12800;
                    this.verticalSpeed = -this.verticalSpeed;
                }
                // The ball has landed once it has no speed and no gravity left.
                landed = (this.aux1 == 0 && this.gravity == 0);
            } else if (isLoose()) {
                moveStep();
                landed = (this.aux1 == 0 && this.gravity == 0);
                // A cancel code other than 10 sets skipBoundary before the clamp.
                if (GameCanvas.cancelCode != -1 && GameCanvas.cancelCode != 10) {
                    this.skipBoundary = true;
                }
                clampPosition();
                if (GameCanvas.gameMode != 16) {
                    // cooldown gates the moment the ball becomes playable again. -1 waits for
                    // speed 1024 or less, -2 waits for the ball to start falling, and 0 fires at
                    // once. Each of these arms a 5-frame countdown and raises handle 131072.
                    if (CombatSprite.cooldown == -1 && this.aux1 <= 1024) {
                        CombatSprite.cooldown = 5;
                        raiseAction(131072, 1);
                    } else if (CombatSprite.cooldown == -2 && this.verticalSpeed <= 0) {
                        CombatSprite.cooldown = 5;
                        raiseAction(131072, 1);
                    } else if (CombatSprite.cooldown == 0) {
                        CombatSprite.cooldown = 5;
                        raiseAction(131072, 1);
                    } else if (CombatSprite.cooldown > 0) {
                        CombatSprite.cooldown--;
                    }
                }
            } else if (hasFlags(512) && moveToward(this.nextX, this.nextY, this.aux1)) {
                setAnimation(this.reserved, this.mirror);
            }
            // Only a shot keeps its kick animation, and only until it ends. Every other state
            // shows the rest animation, or animation 1 once landed.
            if (!hasFlags(512)) {
                if (!isShotInFlight()) {
                    setAnimation(0, this.mirror);
                    swingFrame = -1;
                } else if (this.animId != 0 && this.animEnded) {
                    setAnimation(0, this.mirror);
                }
                if (landed) {
                    setAnimation(1, this.mirror);
                }
            }
        }
    }

    /**
     * Picks the name shown for a unit slot. Slots 0 to 3 use the left choice and 4 to 7 the right.
     * A non-zero choice selects a block of four from 340 upward.
     */
    public static void selectUnitName(int slot, boolean track) {
        if (slot < 4) {
            if (GameCanvas.leftChoice == 0) GameCanvas.nameIndex = slot;
            else GameCanvas.nameIndex = 340 + (GameCanvas.leftChoice - 1) * 4 + slot;
            // In game mode 4, slot 0 falls back to name 0 once saveData[20] reaches 8.
            if (slot == 0 && GameCanvas.gameMode == 4 && GameCanvas.saveData[20] >= 8) GameCanvas.nameIndex = 0;
        }
        else {
            if (GameCanvas.rightChoice == 0) GameCanvas.nameIndex = slot - 4;
            else GameCanvas.nameIndex = 340 + (GameCanvas.rightChoice - 1) * 4 + slot - 4;
        }
        // Counts the event for a unit only if its teamFlag matches the side of the ball and its
        // flags are not exactly 1 or 65536.
        if (track && slot >= 0) {
            boolean attackerRight = GameCanvas.matchBall.worldX > 115200;
            if (GameCanvas.units[slot].teamFlag == attackerRight && GameCanvas.units[slot].flags != 1 && GameCanvas.units[slot].flags != 65536) {
                GameCanvas.slotGrid[slot][0]++;
            }
        }
    }

    /**
     * Sets actorIndex 12.
     */
    public CombatSprite(final int worldX, final int worldY) {
        super(worldX, worldY);
        this.actorIndex = 12;
    }

    /**
     * Draws the effects, the ball and the trail. When advance is true it also steps every
     * animation, so calling it with false redraws without moving time.
     */
    public final void draw(final Graphics graphics, final boolean advance) {
        // The swing effect stays at its start point, using swingDuration as its animation.
        if (CombatSprite.swingFrame >= 0) {
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, CombatSprite.swingDuration, CombatSprite.swingFrame, Sprite.toScreenX(CombatSprite.swingX), Sprite.toScreenY(CombatSprite.swingY), this.mirror, 0, 0, 0, -1);
            if (advance) {
                ++CombatSprite.swingFrame;
            }
            if (CombatSprite.swingFrame == GameCanvas.sprites[this.bankIndex].getCellCount(CombatSprite.swingDuration)) {
                CombatSprite.swingFrame = -1;
            }
        }
        if (CombatSprite.burstFrame >= 0) {
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, CombatSprite.burstDuration, CombatSprite.burstFrame, Sprite.toScreenX(CombatSprite.burstX), Sprite.toScreenY(CombatSprite.burstY), this.mirror, 0, 0, 0, -1);
            if (advance) {
                ++CombatSprite.burstFrame;
            }
            if (CombatSprite.burstFrame == GameCanvas.sprites[this.bankIndex].getCellCount(CombatSprite.burstDuration)) {
                CombatSprite.burstFrame = -1;
            }
        }
        // Both marker cells share one frame counter, which ends after the cell count of animation
        // 13.
        if (CombatSprite.markerFrame >= 0) {
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, 13, CombatSprite.markerFrame, Sprite.toScreenX(CombatSprite.markerX), Sprite.toScreenY(CombatSprite.markerY - CombatSprite.markerOffsetY), this.mirror, 0, 0, 0, -1);
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, 14, CombatSprite.markerFrame, Sprite.toScreenX(CombatSprite.markerX2), Sprite.toScreenY(CombatSprite.markerY2 - CombatSprite.markerOffsetY2), this.mirror, 0, 0, 0, -1);
            if (advance) {
                ++CombatSprite.markerFrame;
            }
            if (CombatSprite.markerFrame == GameCanvas.sprites[this.bankIndex].getCellCount(13)) {
                CombatSprite.markerFrame = -1;
            }
        }
        // saveState runs in both cases, so every drawn frame is recorded. A carried ball draws
        // nothing.
        if (this.isFollowing()) {
            this.saveState();
        }
        else {
            this.saveState();
            // The shadow, cell 4, stays at ground level. The ball is raised by height above it.
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, 4, 0, Sprite.toScreenX(this.worldX), Sprite.toScreenY(this.worldY), 0, 0, 0, 0, -1);
            GameCanvas.sprites[this.bankIndex].drawCellAt(graphics, this.animId, this.frameIndex, Sprite.toScreenX(this.worldX), Sprite.toScreenY(this.worldY - this.height), this.mirror, 0, 0, this.drawFlagA, this.drawFlagB);
            if (advance) {
                this.advanceFrame();
            }
        }
        // Zero coordinates mean a trail stage is unused. The last stage is cleared after it is
        // drawn at the end point.
        if (Bounds.trailLastX != 0 && Bounds.trailLastY != 0) {
            GameCanvas.drawSpriteFrame(0, 15, Bounds.trailTick, Bounds.trailLastX, Bounds.trailLastY, this.drawFlagA, this.drawFlagB);
            if (advance && Bounds.trailLastX == Bounds.trailEndX && Bounds.trailLastY == Bounds.trailEndY) {
                Bounds.trailLastX = (Bounds.trailLastY = 0);
            }
        }
        // When advance is true the previous stage shifts into the last stage, and it empties once
        // it has reached the end point.
        if (Bounds.trailPrevX != 0 && Bounds.trailPrevY != 0) {
            GameCanvas.drawSpriteFrame(0, 15, Bounds.trailTick, Bounds.trailPrevX, Bounds.trailPrevY, this.drawFlagA, this.drawFlagB);
            if (advance) {
                Bounds.trailLastX = Bounds.trailPrevX;
                Bounds.trailLastY = Bounds.trailPrevY;
                if (Bounds.trailPrevX == Bounds.trailEndX && Bounds.trailPrevY == Bounds.trailEndY) {
                    Bounds.trailLastX = Bounds.trailPrevX;
                    Bounds.trailLastY = Bounds.trailPrevY;
                    Bounds.trailPrevX = 0;
                    Bounds.trailPrevY = 0;
                }
            }
        }
        // Move the trail head toward its end point; on arrival the pending coins are credited
        if (advance && Bounds.trailX != 0 && Bounds.trailY != 0) {
            // The head moves toward the end point, and its old position becomes the previous
            // stage.
            final int dy = Bounds.trailEndY - Bounds.trailY;
            int dx;
            // On arrival the head is cleared, and screen 3 is requested only when the meter
            // crosses 100 on this frame.
            if ((dx = Bounds.trailEndX - Bounds.trailX) == 0 && dy == 0) {
                Bounds.trailPrevX = Bounds.trailX;
                Bounds.trailPrevY = Bounds.trailY;
                Bounds.trailX = 0;
                Bounds.trailY = 0;
                boolean belowHundred = false;
                if (GameCanvas.specialMeter[0] < 100) {
                    belowHundred = true;
                }
                if (GameCanvas.pendingMeterPoints[0] > 0) {
                    GameCanvas.leftBarFlash = true;
                    GameCanvas.specialMeter[0] += GameCanvas.pendingMeterPoints[0];
                    GameCanvas.pendingMeterPoints[0] = 0;
                }
                if (belowHundred && GameCanvas.specialMeter[0] >= 100) {
                    GameCanvas.requestScreen(3);
                }
                return;
            }
            int distance;
            int steps;
            int stepLength;
            // Short trips move 10 per frame. Longer ones use distance/23 so they finish in about
            // 23 frames; for example distance 460 gives 47 steps, so each step is 20.
            if ((steps = (distance = Sprite.approxDistance(dx, dy)) / 10 + 1) < 23) {
                stepLength = 10;
            }
            else if (steps > 23) {
                stepLength = distance / 23;
            }
            else {
                stepLength = 10;
            }
            int moveX;
            int moveY;
            // The last step snaps exactly onto the end point so the equality test above can fire.
            if (distance <= stepLength) {
                moveX = dx;
                moveY = dy;
            }
            else {
                moveX = dx * stepLength / distance;
                moveY = dy * stepLength / distance;
            }
            Bounds.trailPrevX = Bounds.trailX;
            Bounds.trailPrevY = Bounds.trailY;
            Bounds.trailX += moveX;
            Bounds.trailY += moveY;
            GameCanvas.drawSpriteFrame(0, 15, Bounds.trailTick, Bounds.trailX, Bounds.trailY, this.drawFlagA, this.drawFlagB);
            Bounds.trailTick += 1L;
        }
    }

    /**
     * Starts a pass to a unit, or into space when targetIndex is -1. It chooses the aim point, the
     * state by distance, and a speed within the allowed step range, then predicts the arrival
     * height for the receiver.
     */
    public final void moveTo(final int targetIndex, int newState, final int newHeight) {
        int minSteps = 0;
        int maxSteps = 0;
        this.targetIndex = targetIndex;
        int distance;
        if (targetIndex == -1) {
            if (Bounds.challengeType == 131072) {
                // Challenge 131072 aims at a random row from 219 to 280, placed on the goal edge
                // of the passer's side.
                this.nextY = Sprite.randomInRange(219, 280) << 8;
                if (GameCanvas.units[this.pendingTarget].teamFlag) {
                    this.nextX = 209920 + 17920 * (this.nextY - 33792) / 60928;
                }
                else {
                    this.nextX = 19712 - 17920 * (this.nextY - 33792) / 60928;
                }
            }
            else {
                // Outside that challenge, the pass leads toward the top or bottom edge, whichever
                // is nearer by the 64000 test.
                this.nextY = ((this.worldY >= 64000) ? 94720 : 33792);
                final int edgeDistance;
                // The lead is 1.5 times the distance to that edge. At Y 80000 the edge is 94720,
                // so the lead is 14720 + 7360 = 22080 ahead of the passer.
                final int lead = (edgeDistance = ((this.worldY >= 64000) ? (94720 - this.worldY) : (this.worldY - 33792))) + (edgeDistance >> 1);
                this.nextX = GameCanvas.units[this.pendingTarget].worldX + (GameCanvas.units[this.pendingTarget].teamFlag ? lead : (-lead));
                this.clampTarget();
            }
            distance = Sprite.approxDistance(this.nextX - this.worldX, this.nextY - this.worldY);
        }
        else {
            // Select mode 0 aims ahead of the receiver and bounds the flight to a range of steps.
            // Other modes aim straight at the receiver with no bound.
            if (Bounds.selectMode == 0) {
                int offset = 10240;
                minSteps = 5;
                maxSteps = 14;
                // Unit kind 17 and challenges 2048 and 4096 double the lead and raise the step
                // range.
                if (GameCanvas.units[this.targetIndex].kind == 17) {
                    offset = 20480;
                    minSteps = 8;
                    maxSteps = 14;
                }
                else if (Bounds.challengeType == 2048) {
                    offset = 20480;
                    minSteps = 8;
                    maxSteps = 20;
                }
                else if (Bounds.challengeType == 4096) {
                    offset = 20480;
                    minSteps = 15;
                    maxSteps = 20;
                }
                this.nextX = GameCanvas.units[this.targetIndex].worldX + (GameCanvas.units[this.targetIndex].teamFlag ? offset : (-offset));
                this.nextY = GameCanvas.units[this.targetIndex].worldY;
                // Mode 16 drops the lead. Challenge 4096 aims at the receiver's partner, but the
                // lead direction still follows the receiver's teamFlag.
                if (GameCanvas.gameMode == 16) {
                    this.nextX = GameCanvas.units[this.targetIndex].worldX;
                }
                else if (Bounds.challengeType == 4096) {
                    final int partner = GameCanvas.units[this.targetIndex].partner;
                    this.nextX = GameCanvas.units[partner].worldX + (GameCanvas.units[this.targetIndex].teamFlag ? offset : (-offset));
                    this.nextY = GameCanvas.units[partner].worldY;
                }
                this.clampTarget();
            }
            else {
                this.nextX = GameCanvas.units[this.targetIndex].worldX;
                this.nextY = GameCanvas.units[this.targetIndex].worldY;
            }
            distance = Sprite.approxDistance(this.nextX - this.worldX, this.nextY - this.worldY);
        }
        // Only state 0 is upgraded by distance: above 33280 it becomes state 2, and above 23040
        // state 1.
        if (newState == 0) {
            if (GameCanvas.gameMode == 16) {
                newState = 16;
            }
            else if (distance > 33280) {
                newState = 2;
            }
            else if (distance > 23040) {
                newState = 1;
            }
        }
        // These challenges force their own state whatever was asked.
        if (Bounds.challengeType == 2048 || Bounds.challengeType == 4096) {
            newState = 12;
        }
        else if (Bounds.challengeType == 16) {
            newState = 13;
        }
        else if (Bounds.challengeType == 131072) {
            newState = 14;
        }
        this.setState(newState, newHeight);
        this.loadTypeStats();
        // A state-0 pass that starts in the air gets gravity 128 so it falls.
        if (this.height > 0 && newState == 0) {
            this.gravity = 128;
        }
        else if (newState == 1 || newState == 2) {
            this.verticalSpeed += Sprite.randomInRange(0, 256);
        }
        // Keep the flight time within the allowed number of steps
        if (targetIndex != -1 && Bounds.selectMode == 0) {
            int steps;
            // For example distance 10000 at speed 3072 gives 3 steps, below 5, so the speed
            // becomes 10000/4 = 2500, which is four steps.
            if ((steps = distance / this.aux1) < minSteps) {
                this.aux1 = distance / (minSteps - 1);
            }
            else if (steps > maxSteps) {
                this.aux1 = distance / (maxSteps - 1);
            }
        }
        this.lockedTarget = -1;
        if (this.targetIndex != -1) {
            // Simulate the flight to tell the receiver how high the ball will arrive
            GameCanvas.units[this.targetIndex].savedValue = distance / this.aux1;
            int count = 0;
            final int height = this.height;
            final int verticalSpeed = this.verticalSpeed;
            final int gravity = this.gravity;
            // Running updatePhysics with false changes only height, verticalSpeed and gravity, so
            // restoring those three undoes the simulation.
            while (count++ < GameCanvas.units[this.targetIndex].savedValue) {
                this.updatePhysics(false);
            }
            // At 8960 or higher the level is 2, at 5120 or higher it is 1, and otherwise 0.
            if (this.height >= 8960) {
                GameCanvas.units[this.targetIndex].ballHeightLevel = 2;
            }
            else if (this.height >= 5120) {
                GameCanvas.units[this.targetIndex].ballHeightLevel = 1;
            }
            else {
                GameCanvas.units[this.targetIndex].ballHeightLevel = 0;
            }
            this.height = height;
            this.verticalSpeed = verticalSpeed;
            this.gravity = gravity;
        }
    }

    /**
     * Sends the ball on the ground in state 11 to a fixed point, using that state's table values.
     */
    public final void setDestination(final int nextX, final int nextY) {
        this.nextX = nextX;
        this.nextY = nextY;
        this.setState(11, 0);
        this.loadTypeStats();
    }

    /**
     * Redirects the ball ten steps along its last movement, with X reversed as in a rebound, then
     * brakes it. An airborne non-shot drops straight down with strong gravity.
     */
    public final void aimAhead() {
        this.nextX = this.worldX - 10 * this.deltaX;
        this.nextY = this.worldY + 10 * this.deltaY;
        if (this.gravity > 0) {
            if (this.isShotInFlight()) {
                this.applyJumpImpulse();
            }
            else {
                this.gravity = 512;
                this.verticalSpeed = 0;
            }
        }
        this.brake();
    }

    /**
     * Mirrors the target about the ball's X and relaunches it in state 3 from the carrier's carry
     * height. The ball becomes playable again once it falls.
     */
    public final void reverseDirection() {
        this.nextX = this.worldX - (this.nextX - this.worldX);
        this.skipBoundary = false;
        this.clampTarget();
        GameCanvas.units[this.pendingTarget].updateCarryOffset(GameCanvas.units[this.pendingTarget].frameIndex);
        // The carrier's carry offset is refreshed first, so stats[2] matches its current frame.
        this.height = GameCanvas.units[this.pendingTarget].stats[2];
        this.setState(3, this.height);
        this.loadTypeStats();
        raiseAction(32768, 1);
        CombatSprite.cooldown = -2;
    }

    /**
     * Aims a shot by the carrier at the goal edge and picks its state, speed, facing and kick
     * animation.
     */
    public final void pickNewTarget() {
        final boolean facingRight = GameCanvas.units[this.pendingTarget].teamFlag;
        final int powerBoost = GameCanvas.units[this.pendingTarget].shotPower() << 8;
        final boolean homeSide = GameCanvas.units[this.pendingTarget].isAlly;
        if (Bounds.challengeActive) {
            if (GameCanvas.gameMode == 16) {
                this.nextY = 64000;
            }
            else if (!GameCanvas.sequenceOk) {
                if (Bounds.blockerIndex == -1) {
                    // These rows lie just outside 56576 to 71168, so this shot can never count as
                    // a goal in update.
                    this.nextY = ((Sprite.randomInRange(0, 100) < 50) ? 56064 : 71680);
                }
            }
            else {
                // A good sequence aims at the row of unit 7 for the home side and of unit 3
                // otherwise.
                this.nextY = GameCanvas.units[homeSide ? 7 : 3].worldY;
            }
        }
        else {
            // Rows are in pixels and shifted left by 8 at the end. The goal mouth test in update
            // covers rows 221 to 278.
            int minRow = 219;
            int maxRow = 0;
            // With accuracy 80 the chance is 10 + 48 = 58 in the attacking half and -100 + 48 =
            // -52 elsewhere.
            final int chance = ((facingRight ? (this.worldX > 115200) : (this.worldX < 115200)) ? 10 : -100) + GameCanvas.units[this.pendingTarget].accuracy * 60 / 100;
            // Deep play is X beyond 194048 on the right or below 34560 on the left. Above the
            // mouth it raises the lowest row to 252.
            if (this.worldY < 56576 && (facingRight ? (this.worldX > 194048) : (this.worldX < 34560))) {
                minRow = 252;
            }
            // From deep below the mouth, the row range becomes 28 rows starting at minRow.
            if (this.worldY > 71168 && (facingRight ? (this.worldX > 194048) : (this.worldX < 34560))) {
                maxRow = minRow + 28;
            }
            else if (Sprite.randomInRange(0, 100) < chance) {
                // An accurate shot goes to the half away from that unit. With accuracy 50 the
                // lower range is rows 261 to 279 and the upper range 220 to 238.
                if (GameCanvas.units[homeSide ? 7 : 3].worldY < 64000) {
                    minRow = 252 + GameCanvas.units[this.pendingTarget].accuracy * 18 / 100;
                    maxRow = 280 - GameCanvas.units[this.pendingTarget].accuracy * 2 / 100;
                }
                else {
                    maxRow = minRow + 28 - GameCanvas.units[this.pendingTarget].accuracy * 18 / 100;
                    minRow += GameCanvas.units[this.pendingTarget].accuracy * 2 / 100;
                }
            }
            else {
                // A missed roll aims at exactly the row of unit 7 or 3.
                minRow = (maxRow = GameCanvas.units[homeSide ? 7 : 3].worldY >> 8);
            }
            this.nextY = Sprite.randomInRange(minRow, maxRow) << 8;
        }
        // The aim is 3840 past the slanted goal edge, beyond the 2048 margin that the
        // line-crossing check uses.
        if (facingRight) {
            this.nextX = 209920 + 17920 * (this.nextY - 33792) / 60928 + 3840;
        }
        else {
            this.nextX = 19712 - 17920 * (this.nextY - 33792) / 60928 - 3840;
        }
        // About 30 percent of state-5 shots turn into state 6.
        if (this.state == 5 && Sprite.randomInRange(0, 100) < 30) {
            this.setState(6, this.height);
        }
        this.loadTypeStats();
        // Challenge overrides replace the aim after the state tables are loaded, so they keep that
        // speed.
        if (Bounds.challengeActive) {
            if (Bounds.challengeType == 65536 && Bounds.hoverUnit != -1) {
                this.nextX = GameCanvas.units[Bounds.hoverUnit].worldX;
                this.nextY = GameCanvas.units[Bounds.hoverUnit].worldY;
            }
            else if (Bounds.blockerIndex != -1) {
                this.nextX = GameCanvas.units[Bounds.blockerIndex].worldX;
                this.nextY = GameCanvas.units[Bounds.blockerIndex].worldY;
            }
            else if (GameCanvas.sequenceGrade == 2 && !homeSide) {
                this.nextX = 15360;
            }
        }
        // Shot power adds to the table speed with 512 of random spread, capped at 10240.
        this.aux1 += powerBoost + Sprite.randomInRange(-512, 512);
        if (this.aux1 > 10240) {
            this.aux1 = 10240;
        }
        // moveStep ramps the speed from here. With speed 10240 the first step moves 5632, the
        // second 8192, and later steps use the full speed.
        this.speedCap = 3072;
        // Bit 0 of mirror faces the ball toward the target side.
        if (this.nextX >= this.worldX) {
            this.mirror &= 0xFFFFFFFE;
        }
        else {
            this.mirror |= 0x1;
        }
        this.animId = -1;
        if (Bounds.challengeActive) {
            if (this.state == 10) {
                this.setAnimation((GameCanvas.sequenceType != 1) ? 9 : 8, this.mirror);
            }
            else {
                this.setAnimation((GameCanvas.sequenceType != 1) ? 7 : 6, this.mirror);
            }
        }
        else if (this.state == 8) {
            this.setAnimation(3, this.mirror);
        }
        else {
            this.setAnimation(2, this.mirror);
        }
        // A hard ground shot starts the swing effect once, using animation 5.
        if (CombatSprite.swingFrame == -1 && this.height == 0 && this.aux1 >= 5120) {
            CombatSprite.swingFrame = 0;
            CombatSprite.swingX = this.worldX;
            CombatSprite.swingY = this.worldY;
            CombatSprite.swingDuration = 5;
        }
    }

    /**
     * Copies the current state's table values. Setting speedCap equal to the speed means no ramp
     * until speedCap is lowered.
     */
    private void loadTypeStats() {
        this.verticalSpeed = CombatSprite.jumpByType[this.state];
        this.gravity = CombatSprite.gravityByType[this.state];
        this.aux1 = CombatSprite.speedByType[this.state];
        this.friction = CombatSprite.frictionByType[this.state];
        this.speedCap = this.aux1;
    }

    /**
     * Changes only the state and height. Callers follow with loadTypeStats to apply the state's
     * motion values.
     */
    public final void setState(final int state, final int height) {
        this.state = state;
        this.height = height;
    }

    /**
     * Applies vertical physics, then moves toward the target. It returns true on arrival, and
     * friction applies only while the ball has not arrived.
     */
    private boolean moveStep() {
        boolean arrived = false;
        this.updatePhysics(true);
        int speed = this.aux1;
        // The ramp raises the cap by 2560 a step until another raise would pass the speed.
        if (this.speedCap + 2560 <= this.aux1) {
            this.speedCap += 2560;
            speed = this.speedCap;
        }
        if (this.moveToward(this.nextX, this.nextY, speed)) {
            arrived = true;
        }
        else {
            // When friction drives the speed below zero, the ball stops fully on the ground.
            this.aux1 -= this.friction;
            if (this.aux1 < 0) {
                this.aux1 = 0;
                this.verticalSpeed = 0;
                this.gravity = 0;
                this.height = 0;
            }
        }
        return arrived;
    }

    /**
     * Integrates height with gravity. Falling below ground bounces the ball, and a rebound speed
     * of 512 or less settles it. Only real moves pass true, so bounces slow the ball's speed.
     */
    private void updatePhysics(final boolean slowOnBounce) {
        if (this.gravity > 0) {
            // Gravity is not applied on a bounce frame, so the ball keeps the full halved speed
            // going up.
            if ((this.height += this.verticalSpeed) < 0) {
                this.height = 0;
                this.bounce();
                if (this.verticalSpeed <= 512) {
                    this.verticalSpeed = 0;
                    this.gravity = 0;
                    this.height = 0;
                }
                if (slowOnBounce) {
                    this.decelerate();
                }
            }
            else {
                this.verticalSpeed -= this.gravity;
            }
        }
    }

    /**
     * State bits in aux2: 1 carried, 2 pass, 4 shot, 8 loose, 32 in goal.
     */
    public final boolean isFollowing() {
        if ((this.aux2 & 0x1) != 0x0) {
            return true;
        }
        return false;
    }
    
    private boolean isPassInFlight() {
        if ((this.aux2 & 0x2) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final boolean isLoose() {
        if ((this.aux2 & 0x8) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final boolean isShotInFlight() {
        if ((this.aux2 & 0x4) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final boolean isInGoal() {
        if ((this.aux2 & 0x20) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * True if any bit of the mask is set, so 804 tests bits 4, 32, 256 and 512 at once.
     */
    public final boolean hasFlags(final int mask) {
        if ((this.aux2 & mask) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets the bits of the mask. A mask of 0 instead clears every bit, so callers reset the state
     * with addFlags(0) before adding one bit.
     */
    public final void addFlags(final int mask) {
        this.aux2 |= mask;
        if (mask == 0) {
            this.aux2 = 0;
        }
    }
    
    public final void clearFlags(final int mask) {
        this.aux2 &= ~mask;
    }
    
    /**
     * Starts a pair of enemy paths on the side of the field where the ball is: entries 2 and 3
     * right of 115200, otherwise 0 and 1. The kind picks the animation pair.
     */
    private void setSpriteSet(final int kind) {
        final int firstIndex = (this.worldX > 115200) ? 2 : 0;
        final int secondIndex = (this.worldX > 115200) ? 3 : 1;
        int firstAnim;
        int secondAnim;
        if (kind == 2) {
            firstAnim = 6;
            secondAnim = 7;
        }
        else if (kind == 1) {
            firstAnim = 2;
            secondAnim = 3;
        }
        else if (kind == 3) {
            firstAnim = 10;
            secondAnim = 11;
        }
        else {
            firstAnim = 4;
            secondAnim = 5;
        }
        GameCanvas.enemies[firstIndex].setPath(firstAnim, 0, -1);
        GameCanvas.enemies[secondIndex].setPath(secondAnim, 1, -1);
    }
    
    /**
     * Packs one frame into five shorts for the replay branch of update: animation and mirror, X,
     * Y, height in whole pixels, then the effect bits.
     */
    private void saveState() {
        if (!GameCanvas.recording) {
            return;
        }
        // A carried ball records only the -1 marker, since its position comes from the carrier.
        if (this.isFollowing()) {
            GameCanvas.replayData[GameCanvas.recordFrame * 5 + 0] = -1;
            return;
        }
        GameCanvas.replayData[GameCanvas.recordFrame * 5 + 0] = (short)(this.animId | this.mirror << 8);
        GameCanvas.replayData[GameCanvas.recordFrame * 5 + 1] = (short)(this.worldX >> 8);
        GameCanvas.replayData[GameCanvas.recordFrame * 5 + 2] = (short)(this.worldY >> 8);
        GameCanvas.replayData[GameCanvas.recordFrame * 5 + 3] = (short)(this.height >> 8);
        GameCanvas.replayData[GameCanvas.recordFrame * 5 + 4] = 0;
        // Bit 0 marks the swing effect, with its animation index in bits 1 to 7. Bit 8 marks the
        // burst, with its index in bits 9 to 15.
        if (CombatSprite.swingFrame >= 0) {
            GameCanvas.replayData[GameCanvas.recordFrame * 5 + 4] |= (short)(CombatSprite.swingDuration << 1 | 0x1);
        }
        else {
            GameCanvas.replayData[GameCanvas.recordFrame * 5 + 4] &= ~0xff;
        }
        if (CombatSprite.burstFrame >= 0) {
            GameCanvas.replayData[GameCanvas.recordFrame * 5 + 4] |= (short)(CombatSprite.burstDuration << 9 | 0x100);
        }
        else {
            GameCanvas.replayData[GameCanvas.recordFrame * 5 + 4] &= (short)255;
        }
    }
}
