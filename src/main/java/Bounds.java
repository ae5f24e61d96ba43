/**
 * One football player of the match (units 0-7; 0-3 the home side, 3 and 7 the keepers). The
 * per-unit state lives here; GameCanvas drives it through setAction and the role bits in flags.
 */
public class Bounds extends Sprite {
	// Role bits: 1 keeper, 2 controlled, 4 field player, 8 and 16 set pieces. The side in play
	// keeps them in the low 16 bits, the other side in the high 16 bits.
	public int flags;
	// Current action code, -1 when out of play
	public int kind = -1;
	public int nextAction;
	// Action timer; a pass receiver keeps the ball's flight frames in it
	public int savedValue;
	// Team-mate to pass to, and the opponent this unit marks
	public int partner = -1;
	public int markedUnit = -1;
	public int targetAction = -1;
	// Facing: 0 up, 1 right, 2 down, 3 left
	public int rank;
	public boolean selected;
	public boolean isAlly;
	public boolean teamFlag;
	public boolean moved;
	public boolean atSpot;
	public boolean followPartner;
	// Ball offset x, y and height for the current frame, then the box height
	public int[] stats = new int[4];
	// Run and sprint speed, 8.8
	public int runSpeed;
	public int sprintSpeed;
	// Form: the loaded floor and the current value
	public int strength;
	public int stamina;
	// Shooting skill 0..100
	public int accuracy;
	public int defense;
	public int colorSet;
	public int slot;
	public int rowSlot;
	public int ballHeightLevel;
	public int scriptState;
	public int scriptAction;

	static boolean challengeActive = false;
	static int challengeType = 0;
	static int hoverUnit = -1;
	static int selectMode = 0;
	static int lastUnit;
	static int turnPhase;
	static int replayTick;
	static int savedX;
	static int savedY;
	static int savedIndex;
	static int savedSide;
	static int blockerIndex = -1;
	static int trailX;
	static int trailY;
	static int trailPrevX;
	static int trailPrevY;
	static int trailLastX;
	static int trailLastY;
	static int trailEndX;
	static int trailEndY;
	static long trailTick;
	static int[] hitBox = new int[]{-2048, -2048, 2048, 2048};
	static boolean hitEffectPending;
	static boolean battleOver;
	static int freezeTimer;
	static boolean isKeyPressing;
	static boolean isKeyHolding;
	static int pickedIndex = -1;
	static int focusIndex = -1;
	static int scrollPos;
	static int scrollOffset;
	static int selectedRow;
	static int tickCount;
	static int pressCount;
	static int holdTime;
	static int lastKey;
	static int repeatCount;
	static int flashFrames;
	static int activeSlot = -1;
	static boolean notOnLevel;
	static boolean inputLocked;
	static boolean moveLocked;
	static int penaltyCount;
	static int bonusCount;
	static int missCount;
	static int defendCount;
	static int attackCount;
	static int moveCount;
	static int actionCounter;
	static int stageGoal;

	// Rule bits a training stage allows (see testFlag): 1024 the home side chases a loose ball,
	// 16777216 the other side does too, 8388608 a throw goes to the partner instead of ahead.
	static final int[] stageGoals = {1024, 1024, 1024, 8389632, 8389632, 8389632, 25166848, 25166848, 25166848,
			25166848, 25166848};

	// Arena per level: one of the three arenas (frame in bank 27, image pair in levelData2) and
	// its colour variant 0..2; levels 3-5 are the locked variant 1 of arenas 0-2.
	static final int[][] levelFrames = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2},
			{0, 0}};

	// Key sequences, as rows of GameCanvas.sequenceKeys: 0-3 and 4-7 the four directions, 8 the
	// fire key and 9 the key held for a long note. One list per difficulty (0..2).
	static final int[][][] basicPatterns = {
			{{0, 1, 8}, {2, 3, 8}, {1, 2, 8}, {3, 0, 8}},
			{{0, 2, 1, 8}, {3, 1, 2, 8}, {1, 0, 3, 8}, {2, 3, 0, 8}},
			{{0, 2, 1, 3, 8}, {3, 1, 0, 2, 8}, {1, 3, 2, 0, 8}, {2, 0, 3, 1, 8}}};
	static final int[][][] bonusPatterns = {
			{{4, 5, 8}, {6, 7, 8}},
			{{4, 6, 5, 8}, {7, 5, 6, 8}},
			{{4, 6, 5, 7, 8}, {7, 5, 4, 6, 8}}};
	static final int[][][] trainingPatterns = {
			{{0, 1}, {2, 3}},
			{{0, 1, 2}, {3, 2, 1}},
			{{0, 9, 1}, {2, 9, 3}},
			{{0, 2, 9, 1}, {3, 1, 9, 2}},
			{{0, 9, 2, 1, 9}, {3, 9, 1, 2, 9}},
			{{0, 2, 9, 1, 3, 9}, {3, 1, 9, 2, 0, 9}}};
	static final int[][][] altTrainingPatterns = {
			{{4, 5}, {6, 7}},
			{{4, 5, 6}, {7, 6, 5}},
			{{4, 9, 5}, {6, 9, 7}},
			{{4, 6, 9, 5}, {7, 5, 9, 6}},
			{{4, 9, 6, 5, 9}, {7, 9, 5, 6, 9}},
			{{4, 6, 9, 5, 7, 9}, {7, 5, 9, 6, 4, 9}}};
	// Training points per level for a passed sequence
	static final int[][] trainingRewards = {{5}, {6}, {8}, {10}, {12}, {15}};
	static final int[] patternSpeeds = {6, 7, 8};
	// Percent chances, per difficulty, of a good and of a great shot after a sequence
	static final int[] goodChanceA = {40, 30, 20};
	static final int[] greatChanceA = {20, 15, 10};
	static final int[] goodChanceB = {100, 100, 100};
	static final int[] greatChanceB = {60, 50, 40};

	public Bounds(int bankIndex, int animId) {
		super(bankIndex, animId);
	}

	// Enters an action; its frame count starts again from 0
	public final void setAction(int action) {
		kind = action;
		savedValue = 0;
	}

	/**
	 * One frame of the player. A parked unit (-1) stands; a scripted one (role 16) walks its script
	 * while scriptState is 3. Otherwise the ball carrier dribbles, passes or shoots (the human's
	 * controlled unit by keys), keepers guard their goal, receivers, chasers and run-ups go for the
	 * ball, the nearest defender presses the carrier and the rest walk to their spot or mark.
	 */
	public void update() {
		CombatSprite ball = GameCanvas.matchBall;
		Bounds[] units = GameCanvas.units;
		int self = actorIndex;
		int dir = teamFlag ? 1 : -1;
		int speed = aux1 > 0 ? aux1 : runSpeed;
		int sprint = sprintSpeed > speed && sprintSpeed <= speed << 1 ? sprintSpeed : speed;
		int tx = -1;
		int ty = -1;
		stepX = 0;
		stepY = 0;
		++savedValue;
		if ((flags & 0x100010) != 0) {
			if (scriptState == 3)
				moveToward(nextX, nextY, speed);
			// At the end of its script step the unit takes the step's end pose (-1 keeps it).
			if (scriptState == 4) {
				scriptState = 0;
				if (reserved != -1)
					setAnimation(reserved, mirror);
			}
			return;
		}
		if (kind == -1 || kind == 20 || kind == 21)
			return;
		boolean carrier = selected && ball.isFollowing() && ball.pendingTarget == self;
		boolean keeper = flags == 1 || flags == 65536;
		boolean human = isAlly && (flags == 2 || flags == 131072) && !challengeActive;
		// A free ball, but not a shot, and not one this unit has just played on.
		boolean loose = !ball.isFollowing() && !ball.isInGoal() && !ball.isShotInFlight()
				&& (ball.pendingTarget != self || ball.isLoose());
		if (kind == 2) {
			// Knocked off the ball: a tackled unit (5) needs longer to get up.
			if (savedValue > (nextAction == 5 ? 20 : nextAction == -1 ? 0 : 10))
				setAction(0);
			return;
		}
		if (human) {
			if (GameCanvas.isKeyHeld(1025))
				ty = worldY - speed;
			else if (GameCanvas.isKeyHeld(65538))
				ty = worldY + speed;
			if (GameCanvas.isKeyHeld(4100))
				tx = worldX - speed;
			else if (GameCanvas.isKeyHeld(16392))
				tx = worldX + speed;
			if (tx != -1 || ty != -1)
				moveToward(tx == -1 ? worldX : tx, ty == -1 ? worldY : ty, speed);
		}
		if (carrier) {
			int mate = -1;
			int best = Integer.MAX_VALUE;
			int pressure = Integer.MAX_VALUE;
			for (int i = 0; i < 8; i++) {
				if (i == self || units[i].kind == -1)
					continue;
				int d = Sprite.distanceSquared(worldX, worldY, units[i].worldX, units[i].worldY);
				if (units[i].isAlly == isAlly) {
					if (i != 3 && i != 7 && d < best) {
						best = d;
						mate = i;
					}
				} else if (d < pressure) {
					pressure = d;
				}
			}
			boolean pass = false;
			boolean shoot = false;
			if (human) {
				pass = GameCanvas.isKeyPressed(256);
				shoot = GameCanvas.isKeyPressed(8208);
			} else if (keeper) {
				// A keeper with the ball plays it out to the nearest team-mate.
				pass = savedValue >= 20;
			} else {
				// The computer runs at the goal (where the other keeper kicks off) and shoots from
				// 160 pixels; pressed hard, it sometimes passes.
				int goalX = GameCanvas.startPos[teamFlag ? 7 : 3][0] << 8;
				int dx = goalX - worldX;
				if (dx < 0)
					dx = -dx;
				moveToward(goalX - dir * 12800, 64000, kind == 16 ? sprint : speed);
				if (dx < 40960)
					shoot = true;
				else if (pressure < 576 && Sprite.randomInRange(0, 100) < 8)
					pass = true;
			}
			// The ball is held a few frames before it can be played on.
			if (savedValue >= 6) {
				if (shoot) {
					raiseAction(8, 0);
				} else if (pass && mate != -1) {
					partner = mate;
					raiseAction(2, 0);
				}
			}
		} else if (keeper) {
			// The keeper guards his goal line, at his kick-off x.
			int goalX = GameCanvas.startPos[teamFlag ? 3 : 7][0] << 8;
			int y = kind == 9 ? ball.nextY : ball.worldY;
			if (y < 56576)
				y = 56576;
			else if (y > 71168)
				y = 71168;
			// A dive (9) goes to where the shot is aimed; a loose ball close by is fetched.
			if (kind != 9 && loose && ball.height <= 8192
					&& Sprite.distanceSquared(worldX, worldY, ball.worldX, ball.worldY) < 1600)
				moveToward(ball.worldX, ball.worldY, sprint);
			else
				moveToward(goalX, y, kind == 9 ? sprint : speed);
		} else if (!human) {
			if (kind == 11 || kind == 18) {
				// A receiver runs to where the pass will land; a lost pass ends the wait.
				if (ball.isFollowing() || savedValue > 90)
					setAction(0);
				else
					moveToward(ball.nextX, ball.nextY, speed);
			} else if (kind == 12 || kind == 15) {
				if (ball.isFollowing())
					setAction(0);
				else
					moveToward(ball.worldX, ball.worldY, sprint);
			} else if (kind == 17) {
				// The one-two passer runs on ahead for the return ball.
				if (savedValue < 24)
					moveToward(worldX + dir * sprint, worldY, sprint);
			} else if ((flags == 2 || flags == 131072) && ball.isFollowing() && units[ball.pendingTarget].isAlly != isAlly) {
				moveToward(ball.worldX, ball.worldY, sprint);
			} else if (followPartner && markedUnit != -1 && (flags & 0xFFFF) == 0) {
				moveToward(units[markedUnit].worldX - dir * 5120, units[markedUnit].worldY, speed);
			} else if (!atSpot && moveToward(nextX, nextY, speed)) {
				// At the spot the unit turns to the attacking direction.
				atSpot = true;
				mirror = teamFlag ? 0 : 1;
				rank = teamFlag ? 1 : 3;
			}
		}
		if (!carrier && !ball.isInGoal()) {
			if (loose && ball.height <= 8192 && collidesWith(null, ball)) {
				raiseAction(1, 0);
			} else if (ball.isFollowing() && units[ball.pendingTarget].isAlly != isAlly
					&& (human ? GameCanvas.isKeyPressed(256) : (flags == 2 || flags == 131072) && (savedValue & 7) == 0)
					&& collidesWith(null, units[ball.pendingTarget])
					&& Sprite.randomInRange(0, 100) < 20 + defense / 2) {
				// A tackle wins the ball.
				raiseAction(64, 0);
			}
		}
		if (stepX != 0 || stepY != 0) {
			clampPosition();
			if (stepX < 0)
				mirror = 1;
			else if (stepX > 0)
				mirror = 0;
			int ax = stepX < 0 ? -stepX : stepX;
			int ay = stepY < 0 ? -stepY : stepY;
			rank = ax >= ay ? (stepX < 0 ? 3 : 1) : (stepY < 0 ? 0 : 2);
		}
	}

	// In a match every rule is on; a training stage allows only the bits of its stageGoal.
	public static boolean testFlag(int mask) {
		if (GameCanvas.cancelCode == -1)
			return true;
		return (stageGoal & mask) != 0;
	}

	// Where the ball sits on this player at the given frame of its animation
	public final void updateCarryOffset(int frame) {
		// A frozen animation keeps the last offsets.
		if (frameTick >= 0)
			GameCanvas.sprites[bankIndex].decodeCell(stats, animId, frame, mirror);
	}

	// The keeper stops where he is and holds the ball.
	public final void catchBall() {
		nextX = worldX;
		nextY = worldY;
		stepX = 0;
		stepY = 0;
		setAnimation(146, mirror);
	}

	// Extra shot speed in whole pixels: accuracy 45 gives 4.
	public final int shotPower() {
		return accuracy / 10;
	}

	// Changes the form (stamina). It stays within 0..100 and at most 20 above strength; only a
	// keeper may fall below strength.
	public final void addStamina(int delta) {
		int low = flags == 1 || flags == 65536 ? 0 : strength;
		int high = strength + 20 < 100 ? strength + 20 : 100;
		stamina += delta;
		if (stamina > high)
			stamina = high;
		if (stamina < low)
			stamina = low;
	}

	/**
	 * Changes everyone's form after a match event: 0 the clock tick (everyone tires by 1, but a
	 * keeper below his strength recovers by 1), 2 a goal for the given team and 4 a keeper save
	 * by it. Players of the given team get the first change, the others the second.
	 */
	public static void recordEvent(int kind, boolean team) {
		int own = kind == 0 ? -1 : kind == 2 ? (challengeActive ? 5 : 4) : 10;
		int other = kind == 0 ? -1 : kind == 2 ? (challengeActive ? 10 : 3) : -5;
		for (int i = 0; i < 8; i++) {
			Bounds unit = GameCanvas.units[i];
			if (kind == 0 && (unit.flags == 1 || unit.flags == 65536) && unit.stamina < unit.strength)
				unit.addStamina(1);
			else
				unit.addStamina(unit.isAlly == team ? own : other);
		}
	}

	/**
	 * Adds points to a team's special meter (bonusX). The home team's points fly from the ball to
	 * its bar as a coin trail and are credited when the trail arrives (bonusY holds them).
	 */
	public static void recordTeamEvent(boolean team, int points) {
		if (!team) {
			GameCanvas.specialMeter[1] += points;
			if (GameCanvas.specialMeter[1] < 0)
				GameCanvas.specialMeter[1] = 0;
			return;
		}
		GameCanvas.pendingMeterPoints[0] += points;
		// A trail already flying carries the new points too.
		if (trailX != 0 && trailY != 0)
			return;
		trailX = Sprite.toScreenX(GameCanvas.matchBall.worldX);
		trailY = Sprite.toScreenY(GameCanvas.matchBall.worldY);
		// The middle of the home bar (x 25, y 21, 70 wide)
		trailEndX = 60;
		trailEndY = 24;
		trailTick = 0L;
	}
}
