import javax.microedition.lcdui.Graphics;

/**
 * Ball-like sprite moved in 8.8 fixed point: storeState keeps x >> 8 and the replay restores it
 * with << 8, so 56320 is 220 whole units. Its parameters come from the tables below, indexed by
 * unitType.
 */
public final class Tank extends Sprite {

    static final int[] speeds = {2560, 2560, 2560, 2560, 2560, 5632, 5632, 5888, 3072, 6400, 6400, 2048, 2048, 2048, 5632, 6400, 3072};
    static final int[] initialVelocities = {0, 1280, 1280, 0, 256, 1280, 768, 0, 0, 0, 0, 0, 2560, 0, 512, 0, 0};
    static final int[] drainRates = {0, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 90, 0, 0, 0, 0, 0};
    static final int[] frictions = {0, 220, 200, 128, 512, 256, 32, 512, 0, 192, 0, 0, 160, 180, 64, 512, 148};
    public int targetIndex;
    public int vehicleIndex;
    public int height;
    public int velocityX;
    public int velocityY;
    public int verticalVelocity;
    public int drainRate;
    public int friction;
    public int unitType;
    public static int nearestIndex;
    public static int weaponSlot;
    int actionState;
    public static int cooldown;
    public int aimDirection;
    /**
     * Static, so one effect is shared by all Tank instances. -1 means no effect.
     */
    public static int effectFrame;
    public static int effectAnim;
    public static int effectX;
    public static int effectY;
    int rampSpeed;

    private void bounce() {
        // Launches upward again with strong gravity.
        verticalVelocity += 2560;
        friction = 512;
    }

    private void slowDown() {
        // Quarters the speed and lets it drain slowly.
        speed >>= 2;
        drainRate = 32;
    }

    private void dampVertical() {
        // A falling speed becomes half its size, pointing upward.
        verticalVelocity = (verticalVelocity >= 0) ? 0 : (-verticalVelocity >> 1);
    }

    private void dampSpeed() {
        speed -= speed >> 2;
    }

    public final void updateTurn() {
        if (GameCanvas.cameraAnimating) {
            if (GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 0] == -1) {
                addFlags(1);
                return;
            } else {
                clearFlags(1);
                // Replaying recorded rows: a first slot of -1 means the sprite was owned then, so
                // it is hidden with bit 1. The low 8 bits of position were dropped when recording,
                // so replay lands on whole units.
                frameIndex = ((int) (GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 0]) & 0xff);
                palette = GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 0] >> 8;
                x = GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 1] << 8;
                y = GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 2] << 8;
                height = GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 3] << 8;
                if ((GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 4] & 256) == 0) {
                    effectFrame = -1;
                } else {
                    // Masking 65280 and shifting by 9 drops the 256 marker bit, giving effectAnim
                    // back in 0..127.
                    effectAnim = (GameCanvas.mapRows[(GameCanvas.cameraReadIndex * 5) + 4] & 65280) >> 9;
                    if (effectFrame == -1) {
                        effectFrame = 0;
                    }
                }
                setAnim(frameIndex, palette);
                return;
            }
        }
        if (!GameCanvas.cameraAnimating) {
            int stopped = 0;
            if (!isSettled()) {
                // Any frame outside the settled state resets cooldown to 0, so settling again
                // fires the timer immediately.
                cooldown = 0;
                // Exactly 2048 and no other bit.
                if (stateBits == 2048) {
                    moveAndCheck();
                    if (speed == 0) {
                        setAnim(9, palette);
                        animFrame = 0;
                        return;
                    } else {
                        setAnim(0, palette);
                        return;
                    }
                }
            }
            // 292 is bits 256, 32 and 4, so this check only runs when the sprite is neither
            // flagged 256, waiting nor moving.
            if (!hasFlag(292) && y > 16640 && y < 26880 && GameCanvas.setPieceMode == -1) {
                int hitSide = 0;
                if (x < 9728) {
                    int edge;
                    // Left edge line, slanting outward as y grows: for y = 23040, 8448 * 12800 /
                    // 26880 = 4022, so the edge is at 5706 and a hit needs x below 3658. The 2048
                    // margin puts the whole sprite past the line.
                    hitSide = ((edge = 9728 - 8448 * (y - 10240) / 26880) > x + 2048) ? 1 : 0;
                } else if (x > 103680) {
                    int edge;
                    // Mirror of the left edge line for the right side.
                    hitSide = (((edge = 103680 + 8448 * (y - 10240) / 26880) + 2048) < x) ? 1 : 0;
                }
                if (isOwned() && (vehicleIndex == 3 || vehicleIndex == 7)) {
                    hitSide = 0;
                } else if (height > 12800) {
                    hitSide = 0;
                }
                if (hitSide != 0) {
                    // The counter for the opposite half is raised: index 1 when x is left of
                    // center.
                    GameCanvas.bonusDigits[(x < 56320) ? 1 : 0]++;
                    Actor.notify(2, x >= 56320);
                    GameCanvas.dirtyFlags |= 1;
                    int points = 80;
                    if (GameCanvas.cheatLevel >= 4 && GameCanvas.bonusDigits[(x < 56320) ? 1 : 0] == GameCanvas.maxLives) {
                        points = 20;
                        GameCanvas.extraTurns = 10;
                    }
                    addTimer(65536, points);
                    addTimer(8388608, points);
                    selectWeapon(weaponSlot);
                    addTimer(128, 1);
                    GameCanvas.playMusic(3);
                    setAnim(0, palette);
                    addFlags(0);
                    addFlags(32);
                    targetX = x + ((x < 56320) ? -3840 : 3840);
                    targetY = y;
                    retargeted = false;
                    updateFrame();
                    speed = 768;
                    drainRate = 128;
                    friction = 0;
                    height = 0;
                    actionState = -2;
                }
            }
            if (isOwned()) {
                GameCanvas.units[vehicleIndex].setStateFromBits(GameCanvas.units[vehicleIndex].animFrame);
                x = GameCanvas.units[vehicleIndex].x + GameCanvas.units[vehicleIndex].offsets[0];
                y = GameCanvas.units[vehicleIndex].y + GameCanvas.units[vehicleIndex].offsets[1];
                effectFrame = -1;
                aimDirection = -1;
            } else if (isActive()) {
                if (aimDirection >= 0 && targetIndex != -1) {
                    // aimDirection 0 leads the target by 4608 on its facing side. Any other value
                    // aims straight at it, and -1 disables tracking.
                    targetX = GameCanvas.units[targetIndex].x + ((aimDirection == 0) ? (GameCanvas.units[targetIndex].facingLeft ? 4608 : -4608) : 0);
                    targetY = GameCanvas.units[targetIndex].y;
                }
                int startX = x;
                int startY = y;
                if (moveAndCheck()) {
                    if (targetIndex == -1 && vehicleIndex != -1) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 6;
                        addTimer(16777216, 1);
                        // Reaching the spot swaps roles: the former vehicle becomes the target and
                        // vehicleIndex is cleared.
                        targetIndex = vehicleIndex;
                        vehicleIndex = -1;
                        if (Actor.isPlayer && Actor.actionFlags == 131072) {
                            GameCanvas.cameraFollow = !GameCanvas.cameraFollow;
                        }
                    }
                    if (((targetIndex == -1 && vehicleIndex != -1) || (targetIndex != -1 && vehicleIndex == -1)) && !Actor.isPlayer) {
                        addFlags(0);
                        addFlags(8);
                    }
                } else {
                    velocityX = x - startX;
                    velocityY = y - startY;
                }
                // Exactly one of targetIndex and vehicleIndex being set is the case that still
                // needs aiming.
                if ((targetIndex == -1 && vehicleIndex != -1) || (targetIndex != -1 && vehicleIndex == -1)) {
                    computeAim();
                }
            } else if (isMoving()) {
                int startX = x;
                int startY = y;
                boolean landed = moveAndCheck();
                int hitFlag = 0;
                if (landed) {
                    if (targetY > 16640 && targetY < 26880 && height <= 12800) {
                        hitFlag = 1;
                    }
                    if (Actor.actionFlags == 65536 && Actor.lockedTarget != -1) {
                        landed = false;
                        hitFlag = 0;
                        if (aimDirection == -1) {
                            addTimer(134217728, 1);
                            aimDirection = 0;
                        }
                    } else if (Actor.isPlayer && !GameCanvas.fadeIn) {
                        hitFlag = 0;
                        if (Actor.carriedTarget != -1) {
                            addTimer(268435456, 1);
                        }
                    }
                }
                int blocked = 0;
                int hitUnit = 0;
                if (hasFlag(256)) {
                    hitFlag = 0;
                    landed = false;
                    blocked = 1;
                } else if ((stateBits & 64) != 0 && ((height <= 12800 && !Actor.isPlayer) || (Actor.isPlayer && GameCanvas.assistLevel > 0))) {
                    int savedX = x;
                    int savedY = y;
                    // One eighth of this frame's movement. The sprite is put back at the start and
                    // walked forward eight times. Without a contact the original end point is
                    // restored below.
                    int stepX = (savedX - startX) >> 3;
                    int stepY = (savedY - startY) >> 3;
                    x = startX;
                    y = startY;
                    // Walk this frame's path in eight steps to find the first contact with the nearest unit.
                    int step = 0;
                    while (step < 8) {
                        if (hitsActor(null, GameCanvas.units[nearestIndex])) {
                            hitFlag = 0;
                            setAnim(0, palette);
                            // && binds tighter than ||, so assistLevel 2 takes the ball no matter
                            // who shoots or how fast. Otherwise the threshold is ((speed - 3072)
                            // >> 8) * 10, so speed 5632 needs drainCount above 100, and any speed
                            // under 3072 makes it negative.
                            if (!Actor.isPlayer && GameCanvas.units[nearestIndex].frameIndex != 81 && GameCanvas.units[nearestIndex].drainCount > ((speed - 3072) >> 8) * 10 || GameCanvas.assistLevel == 2) {
                                hitUnit = 0;
                                landed = false;
                                blocked = 1;
                                GameCanvas.units[nearestIndex].grabBall();
                                addFlags(0);
                                addFlags(1);
                                targetIndex = vehicleIndex = nearestIndex;
                                GameCanvas.units[nearestIndex].addTimer(64, 1);
                            } else {
                                hitUnit = 1;
                                landed = true;
                            }
                            // Removes 20% of the unit's stamina, rounded toward zero.
                            GameCanvas.units[nearestIndex].addStamina((-20 * GameCanvas.units[nearestIndex].stamina) / 100);
                            if (Actor.isPlayer) {
                                Actor.setAction(GameCanvas.units[nearestIndex].actorId, 7);
                                Actor.notify(4, GameCanvas.units[nearestIndex].actorId);
                            }
                            break;
                        } else {
                            x += stepX;
                            y += stepY;
                            step++;
                        }
                    }
                    if (blocked == 0 && hitUnit == 0) {
                        x = savedX;
                        y = savedY;
                    }
                }
                if (hitFlag == 0 && !landed && blocked == 0 && hitUnit == 0) {
                    computeAim();
                    if (Sprite.skipIntro) {
                        landed = true;
                    }
                }
                if (hitFlag != 0) {
                    int points = -1;
                    if (GameCanvas.cursorState == -1 && GameCanvas.setPieceMode == -1) {
                        GameCanvas.bonusDigits[GameCanvas.units[vehicleIndex].actorId ? 0 : 1]++;
                        Actor.setAction(GameCanvas.units[vehicleIndex].actorId, 2);
                        Actor.notify(2, GameCanvas.units[vehicleIndex].actorId);
                        points = 80;
                        GameCanvas.dirtyFlags |= 1;
                        selectWeapon(weaponSlot);
                        addTimer(128, 1);
                    } else if (GameCanvas.setPieceMode == 10) {
                        GameCanvas.alive = true;
                        GameCanvas.setPieceTimer = 0;
                    }
                    setAnim(0, palette);
                    addFlags(0);
                    addFlags(32);
                    // Pushes the target 2048 further out, keeps targetY inside 16640..26880, and
                    // redoes this frame's move from the start position so the sprite follows the
                    // new target.
                    targetX += (targetX > 56320) ? 2048 : -2048;
                    targetY += velocityY;
                    if (targetY > 26880) {
                        targetY = 26880;
                    } else if (targetY < 16640) {
                        targetY = 16640;
                    }
                    retargeted = false;
                    updateFrame();
                    x = startX;
                    y = startY;
                    moveAndCheck();
                    if (height > 12800) {
                        height = 12800;
                    }
                    actionState = -1;
                    if (GameCanvas.cheatLevel >= 4 && GameCanvas.bonusDigits[GameCanvas.units[vehicleIndex].actorId ? 0 : 1] == GameCanvas.maxLives) {
                        actionState = -2;
                        fireBullets(3);
                        targetX += (targetX > 56320) ? 12800 : -12800;
                        points = 20;
                        GameCanvas.extraTurns = 10;
                    }
                    if (points >= 0) {
                        addTimer(65536, points);
                        addTimer(8388608, points);
                    }
                    GameCanvas.playMusic(3);
                } else if (landed) {
                    if (friction > 0) {
                        bounce();
                    }
                    if (Actor.carriedTarget != -1) {
                        speed >>= 1;
                        drainRate = 128;
                    } else {
                        slowDown();
                        // Reflects toward the center: the larger component goes along x, pointing
                        // away from the nearer side. Velocity (-300, 800) at x > 56320 becomes
                        // (800, 300), and the target below is set ten steps ahead.
                        int absX = (velocityX < 0) ? -velocityX : velocityX;
                        int absY = (velocityY < 0) ? -velocityY : velocityY;
                        int big = (absX < absY) ? absY : absX;
                        int small = (absX < absY) ? absX : absY;
                        velocityX = (x > 56320) ? big : -big;
                        velocityY = (velocityY < 0) ? -small : small;
                    }
                    targetX = x - 10 * velocityX;
                    targetY = y + 10 * velocityY;
                    addTimer(32768, 1);
                    cooldown = -2;
                    if (hitUnit == 0 && Actor.carriedTarget == -1) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 6;
                        fireBullets(0);
                        GameCanvas.playMusic(2);
                    }
                } else {
                    velocityX = x - startX;
                    velocityY = y - startY;
                    if (speed <= 1024 && blocked == 0) {
                        addTimer(32768, 1);
                        addTimer(131072, 1);
                    }
                }
            } else if (isWaiting()) {
                // actionState -1 is set by a hit. -2 marks the high-rebound path and skips this
                // reaction.
                if (moveAndCheck() && actionState == -1) {
                    if (Sprite.randomRange(0, 2) != 0 && height != 0 && GameCanvas.setPieceMode == -1) {
                        actionState = -2;
                        verticalVelocity = -21504;
                        friction = 32;
                    } else {
                        actionState = 0;
                        verticalVelocity = 0;
                        friction = 32;
                    }
                    if (unitType >= 9) {
                        effectFrame = 0;
                        effectX = x;
                        effectY = y;
                        effectAnim = 7;
                        fireBullets(2);
                    } else {
                        fireBullets(1);
                    }
                    if (height > 7680) {
                        height = 7680;
                    }
                }
                if (actionState >= 0) {
                    // The post-increment compares the old value, so this runs on the sixth frame
                    // after actionState reaches 0. After that actionState keeps growing and never
                    // matches again.
                    if (actionState++ == 5) {
                        targetX = 56320;
                        if (friction > 0) {
                            bounce();
                        }
                        slowDown();
                        if (GameCanvas.setPieceMode != -1) {
                            addFlags(0);
                            addFlags(8);
                            GameCanvas.advanceTurn();
                        }
                    }
                } else if (height >= 7680) {
                    height = 7680;
                    verticalVelocity = -verticalVelocity;
                }
                stopped = (speed == 0 && friction == 0) ? 1 : 0;
            } else if (isSettled()) {
                moveAndCheck();
                stopped = (speed == 0 && friction == 0) ? 1 : 0;
                if (GameCanvas.setPieceMode != -1 && GameCanvas.setPieceMode != 10) {
                    retargeted = true;
                }
                computeAim();
                // Cooldown -1 waits until speed is 1024 or less, -2 waits until the sprite stops
                // rising, and 0 fires at once. After firing it counts down 5..1, so timer 131072
                // repeats every sixth frame while settled.
                if (cooldown == -1 && speed <= 1024) {
                    cooldown = 5;
                    addTimer(131072, 1);
                } else if (cooldown == -2 && verticalVelocity <= 0) {
                    cooldown = 5;
                    addTimer(131072, 1);
                } else if (cooldown == 0) {
                    cooldown = 5;
                    addTimer(131072, 1);
                } else if (cooldown > 0) {
                    cooldown--;
                }
            }
            if (!isMoving()) {
                setAnim(0, palette);
            } else if (frameIndex != 0 && canFire) {
                setAnim(0, palette);
            }
            if (stopped != 0) {
                setAnim(9, palette);
            }
        }
    }

    public static void selectWeapon(int slot) {
        if (slot < 4) {
            if (GameCanvas.homeTeam == 0) {
                GameCanvas.speechId = slot;
            } else {
                // Four speech ids per team from 206. For example, homeTeam 3 with slot 2 gives 206
                // + 8 + 2 = 216. Slots 4..7 use awayTeam the same way.
                GameCanvas.speechId = 206 + ((GameCanvas.homeTeam - 1) * 4) + slot;
            }
            if (slot == 0 && GameCanvas.keyBits == 4 && GameCanvas.saveData[18] >= 8) {
                GameCanvas.speechId = 0;
                return;
            }
        } else if (GameCanvas.awayTeam == 0) {
            GameCanvas.speechId = slot - 4;
            return;
        } else {
            GameCanvas.speechId = (206 + ((GameCanvas.awayTeam - 1) * 4)) + (slot - 4);
            return;
        }
    }

    public Tank(int i, int i1) {
        super(i, i1);
        aimDirection = -1;
        this.size = 12;
    }

    public final void draw(Graphics g, boolean advance) {
        // The effect is drawn apart from the sprite and turns off after its last frame. An owned
        // sprite only records state and is not drawn.
        if (effectFrame >= 0) {
            GameCanvas.sprites[this.spriteIndex].draw(g, effectAnim, effectFrame, Sprite.toScreenX(effectX), Sprite.toScreenY(effectY), this.palette, 0, 0, 0, -1);
            if (advance) {
                effectFrame++;
            }
            if (effectFrame == GameCanvas.sprites[this.spriteIndex].getFrameCount(effectAnim)) {
                effectFrame = -1;
            }
        }
        if (isOwned()) {
            storeState();
            return;
        }
        storeState();
        // Shadow at ground position. The body is drawn raised by height.
        GameCanvas.sprites[this.spriteIndex].draw(g, 2, 0, Sprite.toScreenX(this.x), Sprite.toScreenY(this.y), 0, 0, 0, 0, -1);
        GameCanvas.sprites[this.spriteIndex].draw(g, this.frameIndex, this.animFrame, Sprite.toScreenX(this.x), Sprite.toScreenY(this.y - this.height), this.palette, 0, 0, 0, -1);
        if (advance) {
            advanceAnim();
        }
    }

    public final void aimAt(int targetIdx, int lift, int startHeight) {
        int minRange = 0;
        int maxRange = 0;
        int maxLift = 0;
        this.targetIndex = targetIdx;
        int dist;
        if (targetIdx == -1) {
            if (Actor.actionFlags == 131072) {
                targetY = Sprite.randomRange(63, 107) << 8;
                if (GameCanvas.units[this.vehicleIndex].facingLeft) {
                    targetX = 103680 + 8448 * (targetY - 10240) / 26880;
                } else {
                    targetX = 9728 - 8448 * (targetY - 10240) / 26880;
                }
            } else {
                int offset;
                targetY = (y >= 23040) ? 37120 : 10240;
                int span;
                // Targets the top or bottom line, whichever is farther from y, and leads by 1.5
                // times the vertical span. For example, y = 20000 gives span 9760 and offset
                // 14640.
                offset = (span = ((y >= 23040) ? (37120 - y) : (y - 10240))) + (span >> 1);
                targetX = GameCanvas.units[this.vehicleIndex].x + (GameCanvas.units[this.vehicleIndex].facingLeft ? offset : -offset);
                updateFrame();
            }
            dist = Sprite.distance(targetX - x, targetY - y);
        } else {
            if (Actor.mode == 0) {
                int half = 7168;
                minRange = 5;
                maxLift = 14;
                if (GameCanvas.units[this.targetIndex].unitKind == 17) {
                    half = 14336;
                    minRange = 8;
                    maxLift = 14;
                } else if (Actor.actionFlags == 2048) {
                    half = 14336;
                    minRange = 8;
                    maxLift = 20;
                } else if (Actor.actionFlags == 4096) {
                    half = 14336;
                    minRange = 15;
                    maxLift = 20;
                }
                targetX = GameCanvas.units[this.targetIndex].x + (GameCanvas.units[this.targetIndex].facingLeft ? half : -half);
                targetY = GameCanvas.units[this.targetIndex].y;
                if (Actor.actionFlags == 4096) {
                    int partner = GameCanvas.units[this.targetIndex].partnerIndex;
                    targetX = GameCanvas.units[partner].x + (GameCanvas.units[this.targetIndex].facingLeft ? half : -half);
                    targetY = GameCanvas.units[partner].y;
                }
                updateFrame();
            } else {
                targetX = GameCanvas.units[this.targetIndex].x;
                targetY = GameCanvas.units[this.targetIndex].y;
            }

            dist = Sprite.distance(targetX - x, targetY - y);
        }
        // lift 0 means pick automatically: 2 beyond 26624, 1 beyond 18432. Some action flags then
        // override it.
        if (lift == 0) {
            if (dist > 26624) {
                lift = 2;
            } else if (dist > 18432) {
                lift = 1;
            }
        }

        if (Actor.actionFlags == 2048 || Actor.actionFlags == 4096) {
            lift = 12;
        } else if (Actor.actionFlags == 16) {
            lift = 13;
        } else if (Actor.actionFlags == 131072) {
            lift = 14;
        }
        setStateAndHeight(lift, startHeight);
        resetParams();
        if (height > 0 && lift == 0) {
            friction = 128;
        } else if (lift == 1 || lift == 2) {
            verticalVelocity += Sprite.randomRange(0, 256);
        }
        if (targetIdx != -1 && Actor.mode == 0) {
            int shots;
            // Keeps the step count dist / speed inside the minRange..maxLift window. For example,
            // dist 20000 at speed 5632 gives 3 steps, below 5, so speed becomes 20000 / 4 = 5000.
            if ((shots = dist / speed) < minRange) {
                speed = dist / (minRange - 1);
            } else if (shots > maxLift) {
                speed = dist / (maxLift - 1);
            }
        }
        aimDirection = -1;
        if (targetIndex != -1) {
            GameCanvas.units[targetIndex].moveSteps = dist / speed;
            int steps = 0;
            // The vertical motion is simulated for the expected step count only to grade the
            // height on arrival into nearAim 0, 1 or 2. The real height, velocity and friction are
            // put back afterwards.
            int savedHeight = height;
            int savedVertical = verticalVelocity;
            int savedFriction = friction;
            while (steps++ < GameCanvas.units[targetIndex].moveSteps) {
                updateVertical(false);
            }
            if (height >= 7168) {
                GameCanvas.units[targetIndex].nearAim = 2;
            } else if (height >= 4096) {
                GameCanvas.units[targetIndex].nearAim = 1;
            } else {
                GameCanvas.units[targetIndex].nearAim = 0;
            }
            height = savedHeight;
            verticalVelocity = savedVertical;
            friction = savedFriction;
        }
    }

    public final void setPosition(int newX, int newY) {
        targetX = newX;
        targetY = newY;
        setStateAndHeight(11, 0);
        resetParams();
    }

    public final void updateFlight() {
        targetX = x - 10 * velocityX;
        targetY = y + 10 * velocityY;
        if (friction > 0) {
            if (isMoving()) {
                bounce();
            } else {
                friction = 512;
                verticalVelocity = 0;
            }
        }
        slowDown();
    }

    public final void resetAfterHit() {
        // Mirrors the target across the current x.
        targetX = x - (targetX - x);
        retargeted = false;
        updateFrame();
        GameCanvas.units[vehicleIndex].setStateFromBits(GameCanvas.units[vehicleIndex].animFrame);
        height = GameCanvas.units[vehicleIndex].offsets[2];
        setStateAndHeight(3, height);
        resetParams();
        addTimer(32768, 1);
        cooldown = -2;
    }

    public final void chooseTarget() {
        boolean ownerRight = GameCanvas.units[vehicleIndex].facingLeft;
        int ownerAngle = GameCanvas.units[vehicleIndex].getAngle() << 8;
        boolean ownerFlag = GameCanvas.units[vehicleIndex].actorId;

        if (Actor.isPlayer) {
            if (!GameCanvas.fadeIn) {
                if (Actor.carriedTarget == -1) {
                    targetY = (Sprite.randomRange(0, 100) < 50) ? 16128 : 27392;
                }
            } else {
                targetY = GameCanvas.units[ownerFlag ? 7 : 3].y;
            }
        } else {
            int lowRange = 63;
            int highRange = 0;
            int bias;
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
            if (y > 26880 && (ownerRight ? x > 94208 : x < 16384)) {
                highRange = lowRange + 20;
            } else if (Sprite.randomRange(0, 100) < GameCanvas.units[vehicleIndex].accuracy * 60 / 100 + bias) {
                if (GameCanvas.units[ownerFlag ? 7 : 3].y < 23040) {
                    // With accuracy 100 this gives rows 100..105 when unit 3 or 7 is above 23040.
                    // The other branch gives 65..70.
                    lowRange = 87 + GameCanvas.units[vehicleIndex].accuracy * 13 / 100;
                    highRange = 107 - GameCanvas.units[vehicleIndex].accuracy * 2 / 100;
                } else {
                    highRange = lowRange + 20 - GameCanvas.units[vehicleIndex].accuracy * 13 / 100;
                    lowRange = lowRange + (GameCanvas.units[vehicleIndex].accuracy * 2 / 100);
                }
            } else {
                lowRange = highRange = GameCanvas.units[ownerFlag ? 7 : 3].y >> 8;
            }
            targetY = Sprite.randomRange(lowRange, highRange) << 8;
        }
        if (ownerRight) {
            // Aim 1792 beyond the slanted edge line at the chosen row.
            targetX = 103680 + 8448 * (targetY - 10240) / 26880 + 1792;
        } else {
            targetX = 9728 - 8448 * (targetY - 10240) / 26880 - 1792;
        }
        if (unitType == 5 && Sprite.randomRange(0, 100) < 30) {
            setStateAndHeight(6, height);
        }
        resetParams();
        if (Actor.isPlayer) {
            if (Actor.actionFlags == 65536 && Actor.lockedTarget != -1) {
                targetX = GameCanvas.units[Actor.lockedTarget].x;
                targetY = GameCanvas.units[Actor.lockedTarget].y;
            } else if (Actor.carriedTarget != -1) {
                targetX = GameCanvas.units[Actor.carriedTarget].x;
                targetY = GameCanvas.units[Actor.carriedTarget].y;
            } else if (GameCanvas.assistLevel == 2 && !ownerFlag) {
                targetX = 12032;
            }
        }
        // Must follow resetParams, which would otherwise overwrite this speed and rampSpeed.
        speed += ownerAngle + Sprite.randomRange(-512, 512);
        if (speed > 7168) {
            speed = 7168;
        }
        rampSpeed = 2560;
        if (targetX >= x) {
            // Bit 0 of palette is cleared when the target lies to the right and set when it lies
            // to the left.
            palette &= -2;
        } else {
            palette |= 1;
        }
        frameIndex = -1;
        if (Actor.isPlayer) {
            if (unitType == 10) {
                setAnim(5, palette);
            } else {
                setAnim(4, palette);
            }
        } else {
            if (unitType == 8) {
                setAnim(0, palette);
            } else {
                setAnim(1, palette);
            }
        }
    }

    private void resetParams() {
        // Reads unitType, so setStateAndHeight must run first. unitType must be 0..16 to fit the
        // tables.
        verticalVelocity = initialVelocities[unitType];
        friction = frictions[unitType];
        speed = speeds[unitType];
        drainRate = drainRates[unitType];
        rampSpeed = speed;
    }

    public final void setStateAndHeight(int newType, int newHeight) {
        unitType = newType;
        height = newHeight;
    }

    private boolean moveAndCheck() {
        boolean reached = false;
        updateVertical(true);
        int reach = speed;
        // Speed ramp: while rampSpeed is at least 2048 below speed, each step moves only
        // rampSpeed. For example, speed 7168 with rampSpeed 2560 moves 4608, then 6656, then the
        // full 7168. resetParams sets rampSpeed = speed, so the ramp only applies after
        // chooseTarget lowers it.
        if (rampSpeed + 2048 <= speed) {
            rampSpeed += 2048;
            reach = rampSpeed;
        }
        if (moveTowards(targetX, targetY, reach)) {
            reached = true;
        } else {
            // Only a step that misses the target drains speed. Going below zero stops all motion
            // and grounds the sprite, but landing exactly on 0 leaves the height as it is.
            speed -= drainRate;
            if (speed < 0) {
                speed = 0;
                verticalVelocity = 0;
                friction = 0;
                height = 0;
            }
        }
        return reached;
    }

    private void updateVertical(boolean step) {
        // friction works as gravity here, and 0 freezes height entirely. Hitting the ground halves
        // and reverses a falling verticalVelocity, for example -3000 becomes 1500. A rebound of
        // 512 or less ends the bounce.
        if (friction > 0) {
            height += verticalVelocity;
            if (height < 0) {
                height = 0;
                dampVertical();
                if (verticalVelocity <= 512) {
                    verticalVelocity = 0;
                    friction = 0;
                    height = 0;
                }
                if (step) {
                    dampSpeed();
                    return;
                }
            } else {
                verticalVelocity -= friction;
            }
        }
    }

    public final boolean isOwned() {
        if ((stateBits & 1) != 0) {
            return true;
        }
        return false;
    }

    private boolean isActive() {
        if ((stateBits & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isSettled() {
        if ((stateBits & 8) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isMoving() {
        if ((stateBits & 4) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isWaiting() {
        if ((stateBits & 32) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasFlag(int flag) {
        if ((stateBits & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void addFlags(int flags) {
        stateBits |= flags;
        // Passing 0 wipes every state bit, so the pair addFlags(0); addFlags(32) leaves stateBits
        // exactly 32 and not 32 merged into older bits.
        if (flags == 0) {
            stateBits = 0;
        }
    }

    public final void clearFlags(int flags) {
        // Clears only the given bits. flags ^ -1 is the bitwise complement.
        stateBits &= (flags ^ -1);
    }

    private void fireBullets(int kind) {
        // Slots 2 and 3 are used right of center, 0 and 1 otherwise.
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
        GameCanvas.bullets[leftSlot].fire(leftFrame, 0, -1);
        GameCanvas.bullets[rightSlot].fire(rightFrame, 1, -1);
    }

    private void storeState() {
        if (!GameCanvas.isGoalScored) {
            return;
        }
        if (isOwned()) {
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 0] = -1;
        } else {
            // Each replay row is five shorts: frameIndex | palette << 8, x, y and height in whole
            // units, and a word with bit 256 meaning "effect running" and effectAnim from bit 9.
            // An owned sprite writes only -1 in the first slot.
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 0] = (short) (frameIndex | (palette << 8));
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 1] = (short) (x >> 8);
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 2] = (short) (y >> 8);
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 3] = (short) (height >> 8);
            GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 4] = 0;
            if (effectFrame >= 0) {
                GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 4] |= (short) ((effectAnim << 9) | 256);
            } else {
                GameCanvas.mapRows[(GameCanvas.cameraWriteIndex * 5) + 4] &= 255;
            }
        }
    }
}
