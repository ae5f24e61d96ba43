/**
 * A footballer of the match. Units 0-3 are the home team and 4-7 the away team; units 3 and 7 are
 * the keepers. Positions are 8.8 fixed point, as in Actor. The ball is GameScreen.matchBall: a unit
 * carries it while the ball is owned and its ownerIndex is the unit's actorIndex, which holds the
 * unit's index. Events a unit raises go through raiseAction to GameScreen.dispatchAction.
 */
public class Level extends Actor {
	/** Set before the units run each frame; whoever first takes or releases the ball clears it. */
	static boolean updating;
	/** While above 0 no unit and no ball moves; the main loop counts it down. */
	static int freezeFrames;
	/** The match is over: every unit went to its end pose with no scorer (Tank.lastHolder -1). */
	static boolean gameOver;
	/** One box for every unit, used by Actor.intersectsBox: 6 pixels either side, 3 up and down. */
	static int[] hitBox = {-1536, -768, 1536, 768};
	/** Arena choices of the menu: stadium 0..2 and its colour variant 0..2. */
	static final int[][] levelTable = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}, {0, 0}};
	static boolean effectPending;
	/** Passer of the running one-two. */
	static int lastUnit = -1;
	/** Special move: the unit the ball goes to, or -1. */
	static int targetUnit = -1;
	/** Unit playing the special move, or -1. */
	static int activeUnit = -1;
	/** Kind of the next pass: 0 to the partner, 1 one-two, 2 cross into space. */
	static int dragMode;
	/** A special move is being played. */
	static boolean pendingHit;
	/** Kind of the special move: 16, 2048, 4096, 65536, 131072, or 0. */
	static int pickState;
	static int lockState;
	static int hitStep;
	static int hitX;
	static int hitY;
	static int hitUnit;
	static int hitSide;
	/** The pass/slide key (256) acted and counts again only after another key is pressed. */
	static boolean shownOnce;
	/** The fire key (8208) acted and counts again only after another key is pressed. */
	static boolean shownTwice;
	static int lastTouchIndex = -1;
	static int ballOwner = -1;
	static int passCounter;
	static int shotCounter;
	static int foulCounter;
	static int homeShots;
	static int awayShots;
	static int homeFouls;
	static int awayFouls;
	static int homeCorners;
	static int awayCorners;
	static int kickoffTeam = -1;
	/** The home team's state 2 / 131072 unit follows the keys. */
	static boolean inputEnabled = true;
	static boolean replayMode;
	/** Rule bits for hasFlag; -1 in a match, a training stage may allow fewer. */
	static int rules = -1;

	/** Action word: 1 keeper, 2 key-controlled, 4 field player; the high half is the defending side. */
	public int state;
	/** Current action (-1 out of play, 0 free play, 2 knocked down, 3 pass, 4 shot, 5/23 tackle ...). */
	public int unitType = -1;
	/** Holds the ball. */
	public boolean selected;
	/** How the next knock-down looks (-1, 0, 1, 3, 4, 5, 6). */
	public int pendingState;
	public int kind;
	public int role;
	/** Team-mate to pass to, or for the defending side the opponent to mark; -1 none. */
	public int partner = -1;
	/** Home team. */
	public boolean teamA;
	/** Attacks towards larger x. */
	public boolean rightSide;
	/** Facing: 0 up, 1 towards larger x, 2 down, 3 towards smaller x. */
	public int direction;
	/** Where the ball sits at this frame: x, y offset and height (8.8). */
	public int[] frames;
	/** Run speed, 8.8. */
	public int range;
	/** Slow (jog, keeper step) speed, 8.8. */
	public int power;
	/** Lowest form the loaded value allows. */
	public int baseStamina;
	/** Current form, 0..100. */
	public int stamina;
	/** Shooting skill. */
	public int accuracy;
	/** Tackling and ball-handling strength. */
	public int defense;
	public boolean active;
	/** Formation spot (index of a brickColors pair), or -1. */
	public int animIndex = -1;
	/** Frame counter of the current action; a pass receiver holds the flight's frame count. */
	public int saved;
	/** Took the ball and reports its moves through chooseDirection. */
	public boolean moved;
	/** Reached its target. */
	public boolean snapped;
	/** Its target follows its partner. */
	public boolean positioned;
	public int scriptState;
	public int scriptValue;
	public int scriptAction;
	/** Height class of an arriving pass: 0 low, 1 chest, 2 head. */
	public int nearAim;

	public Level(int typeIndex, int anim) {
		super(typeIndex, anim);
		this.frames = new int[4];
	}

	public final void setState(int s) {
		this.unitType = s;
		this.saved = 0;
	}

	/** Plays anim facing dir (-1 keeps the direction). */
	public final void setAction(int anim, int dir) {
		if (dir != -1) {
			this.direction = dir;
		}
		if (this.direction == 1) {
			setAnimation(anim, 0);
		} else if (this.direction == 3) {
			setAnimation(anim, 1);
		} else {
			setAnimation(anim, this.facing);
		}
	}

	public final void setStateFromBits(int frame) {
		// A frozen animation keeps the offsets of the frame it stopped on.
		if (this.frameTimer >= 0 && GameScreen.sprites[this.typeIndex] != null) {
			GameScreen.sprites[this.typeIndex].decodeCell(this.frames, this.animId, frame, this.facing);
		}
	}

	/** The keeper takes the ball in his hands and stops. */
	public final void grabBall() {
		updating = false;
		this.selected = true;
		this.targetX = this.x;
		this.targetY = this.y;
		ballOwner = this.actorIndex;
		lastTouchIndex = this.actorIndex;
		setAnimation(63, this.facing);
	}

	/** Form stays in 0..100 and at most baseStamina+20; only a keeper may fall below baseStamina. */
	public final void addStamina(int delta) {
		int low = this.state == 1 || this.state == 65536 ? 0 : this.baseStamina;
		int high = this.baseStamina + 20 < 100 ? this.baseStamina + 20 : 100;
		this.stamina += delta;
		if (this.stamina > high) {
			this.stamina = high;
		}
		if (this.stamina < low) {
			this.stamina = low;
		}
	}

	/** Shooting skill in tens: accuracy 45 gives 4. */
	public final int shotBonus() {
		return this.accuracy / 10;
	}

	public static boolean hasFlag(int f) {
		return (rules & f) != 0;
	}

	/** Form change for everyone: 0 a second of play, 1 a won ball, 2 a goal, 4 a save. */
	public static void refreshPanel(int kind, boolean side) {
		int own = 0;
		int other = 0;
		if (kind == 0) {
			own = -1;
			other = -1;
		} else if (kind == 1) {
			own = 4;
			other = 2;
		} else if (kind == 2) {
			own = 4;
			other = 3;
			if (pendingHit) {
				own = 5;
				other = 10;
			}
		} else if (kind == 4) {
			own = 10;
			other = -5;
		}
		for (int i = 0; i < 8; i++) {
			Level u = GameScreen.units[i];
			// On the clock tick a keeper below his floor recovers instead of tiring.
			boolean rest = kind == 0 && (u.state == 1 || u.state == 65536) && u.stamina < u.baseStamina;
			u.addStamina(rest ? 1 : u.teamA == side ? own : other);
		}
	}

	/** Adds points to a side's special-move meter, never below 0. */
	public static void refreshFlag(boolean side, int points) {
		int i = side ? 0 : 1;
		boolean below = GameScreen.countdowns[0] < 100;
		GameScreen.countdowns[i] += points;
		if (GameScreen.countdowns[i] < 0) {
			GameScreen.countdowns[i] = 0;
		}
		// The home meter plays its sound once, on the frame it fills.
		if (below && GameScreen.countdowns[0] >= 100) {
			GameScreen.queueKey(6);
		}
	}

	public void update() {
		Tank ball = GameScreen.matchBall;
		int me = this.actorIndex;
		int oldX = this.x;
		int oldY = this.y;
		if (this.scriptState == 3) {
			// A cut-scene step: action 1 walks along x and 2 along y by the step's value.
			if (this.scriptAction == 1) {
				this.x += this.scriptValue;
			} else if (this.scriptAction == 2) {
				this.y += this.scriptValue;
			}
			return;
		}
		if (this.scriptState == 4) {
			// The end value is the pose to hold; -1 keeps the animation.
			this.scriptState = 0;
			if (this.scriptValue != -1) {
				setAnimation(this.scriptValue, this.facing);
			}
			return;
		}
		this.moveSpeed = this.range;
		boolean own = ball.isOwned() && ball.ownerIndex == me;
		boolean keeper = this.state == 1 || this.state == 65536;
		boolean human = (this.state == 2 || this.state == 131072) && this.teamA && inputEnabled && !replayMode;
		int first = this.teamA ? 0 : 4;
		int goalX = this.rightSide ? 139264 : 8192;
		int homeX = this.rightSide ? 8192 : 139264;
		int side = this.rightSide ? 1 : -1;
		int tx = this.x;
		int ty = this.y;
		int spd = -1;
		boolean pass = false;
		if (!own && this.moved) {
			this.moved = false;
		}
		// A free ball within reach is taken: not while it is held (1), thrown (16) or out (32), nor
		// above 8192; in free play not the ball this unit just released.
		if (!own && updating && !keeper && (this.unitType == 0 || this.unitType == 11 || this.unitType == 12)
				&& !ball.hasFlag(49) && ball.height <= 8192 && (this.unitType != 0 || ball.ownerIndex != me) && intersects(null, ball)) {
			updating = false;
			own = true;
			this.active = true;
			lastTouchIndex = me;
			ballOwner = me;
			this.nearAim = ball.height > 4096 ? 1 : 0;
			setState(this.nearAim != 0 ? 11 : 0);
			raiseAction(1, 1);
		}
		switch (this.unitType) {
			case -1:
				// Kick-off: the taker waits with the ball, then plays it to a team-mate.
				if (!own) {
					setAction(0, -1);
					break;
				}
				setAction(1, this.rightSide ? 1 : 3);
				if (!this.selected) {
					// The ball was put at his feet: he takes it.
					this.selected = true;
					ballOwner = me;
					raiseAction(1, 1);
				}
				if (human ? GameScreen.isKeyHeld(8208) : this.saved++ > 20) {
					gameOver = false;
					kickoffTeam = this.teamA ? 0 : 1;
					raiseAction(0, 1);
					dragMode = 0;
					this.partner = -1;
					pass = true;
				}
				break;
			case 0:
				if (keeper) {
					if (own) {
						setState(10);
						break;
					}
					// Keeps to the goal line, following the ball's y inside the goal mouth.
					tx = homeX;
					ty = ball.y < 37632 ? 37632 : (ball.y > 49920 ? 49920 : ball.y);
					spd = this.power;
					// A shot at this goal inside the reach box (wider in good form) makes him dive.
					int reachX = 25600 * this.stamina / 100;
					int reachY = 11264 * this.stamina / 100;
					if (ball.isMoving() && side * (ball.targetX - ball.x) < 0 && side * (ball.x - this.x) < reachX
							&& ball.targetY > this.y - reachY && ball.targetY < this.y + reachY) {
						raiseAction(512, 0);
						this.targetX = this.x;
						this.targetY = ball.targetY < 37632 ? 37632 : (ball.targetY > 49920 ? 49920 : ball.targetY);
						if (this.targetY < this.y - 1280) {
							setAnimation(61, this.facing);
						} else if (this.targetY > this.y + 1280) {
							setAnimation(59, this.facing);
						} else {
							setAnimation(57, this.facing);
						}
						spd = -1;
					}
					break;
				}
				if (own && pendingHit && GameScreen.controlMode == (this.teamA ? 0 : 1)) {
					// Special move: its kind is picked once (a run-through pass to a free team-mate
					// ahead, a long ball from the centre circle, else a power shot), then played.
					if (pickState == 0) {
						pickState = 256;
						for (int i = first; i < first + 3; i++) {
							Level m = GameScreen.units[i];
							if (i != me && side * (m.x - this.x) > 0 && Actor.distanceSquared(this.x, this.y, m.x, m.y) > 2500) {
								pickState = 2048;
								this.partner = i;
								break;
							}
						}
						if (pickState == 256 && this.x > 64512 && this.x < 92160) {
							pickState = 131072;
						}
					}
					this.direction = this.rightSide ? 1 : 3;
					if (pickState == 2048 || pickState == 131072) {
						dragMode = pickState == 131072 ? 2 : 0;
						setAction(pickState == 131072 ? 45 : 84, this.direction);
						setState(3);
					} else {
						setAction(91, this.direction);
						setState(4);
					}
					break;
				}
				if (human) {
					int dx = 0;
					int dy = 0;
					if (GameScreen.isKeyHeld(1025)) {
						dy = -1;
					} else if (GameScreen.isKeyHeld(65538)) {
						dy = 1;
					}
					if (GameScreen.isKeyHeld(4100)) {
						dx = -1;
					} else if (GameScreen.isKeyHeld(16392)) {
						dx = 1;
					}
					if (dx == 0 && dy == 0) {
						if (GameScreen.isKeyHeld(512)) {
							dx = -1;
							dy = -1;
						} else if (GameScreen.isKeyHeld(2048)) {
							dx = 1;
							dy = -1;
						} else if (GameScreen.isKeyHeld(32768)) {
							dx = -1;
							dy = 1;
						} else if (GameScreen.isKeyHeld(131072)) {
							dx = 1;
							dy = 1;
						}
					}
					// With the ball 256 shoots and 8208 passes; marking, 256 slides and 8208
					// tackles. A key that acted counts again only after another key.
					if (own && GameScreen.isKeyHeld(256) && !shownOnce) {
						shownOnce = true;
						setAction(side * (goalX - this.x) < 51200 && this.y > 33280 && this.y < 54272 ? 38 : 35, this.rightSide ? 1 : 3);
						setState(4);
						break;
					}
					if (own && GameScreen.isKeyHeld(8208) && !shownTwice) {
						shownTwice = true;
						dragMode = 0;
						this.partner = -1;
						pass = true;
						break;
					}
					if (!own && this.state == 131072 && GameScreen.isKeyHeld(256) && !shownOnce) {
						shownOnce = true;
						setState(23);
						break;
					}
					if (!own && this.state == 131072 && GameScreen.isKeyHeld(8208) && !shownTwice) {
						shownTwice = true;
						setState(5);
						break;
					}
					tx = this.x + dx * 25600;
					ty = this.y + dy * 25600;
					if (dx != 0 || dy != 0) {
						spd = this.range;
					} else {
						setAction(own ? 1 : 0, -1);
					}
					break;
				}
				if (own) {
					// Runs at goal; near it he shoots, and when pressed from in front he passes.
					tx = goalX;
					ty = 43776;
					spd = this.range;
					int dist = side * (goalX - this.x);
					int pressed = 0;
					for (int i = 4 - first; i < 7 - first; i++) {
						Level o = GameScreen.units[i];
						if (side * (o.x - this.x) > 0 && side * (o.x - this.x) < 12800 && Actor.distanceSquared(this.x, this.y, o.x, o.y) < 2500) {
							pressed = 1;
						}
					}
					if (dist < 38400 && Actor.randomRange(0, 100) < 4 + this.accuracy / 10) {
						setAction(dist < 25600 ? 38 : 35, this.rightSide ? 1 : 3);
						setState(4);
						break;
					}
					if (this.saved++ < 12 || (pressed == 0 && Actor.randomRange(0, 100) >= 2)) {
						break;
					}
					// Out wide near the goal he crosses; otherwise now and then a one-two.
					dragMode = 0;
					if (dist < 38400 && (this.y < 33280 || this.y > 54272)) {
						dragMode = 2;
					} else if (Actor.randomRange(0, 100) < 20) {
						dragMode = 1;
					}
					this.partner = -1;
					pass = true;
					break;
				}
				if ((this.state & 0xffff) != 0) {
					// Attacking side without the ball: to its formation spot.
					tx = this.targetX;
					ty = this.targetY;
					spd = this.snapped ? -1 : this.range;
					break;
				}
				// Defending side: keeps goal-side of the opponent it marks and tackles him when he
				// has the ball; without one it holds its formation spot.
				if (this.partner == -1 || !this.positioned) {
					tx = this.targetX;
					ty = this.targetY;
					spd = this.snapped ? -1 : this.power;
					break;
				}
				Level p = GameScreen.units[this.partner];
				tx = p.x - side * 6144;
				ty = p.y;
				spd = this.power;
				if (ball.isOwned() && ball.ownerIndex == this.partner) {
					tx = p.x;
					spd = this.range;
					if (intersectsBox(p) && Actor.randomRange(0, 100) < 10 + this.defense / 5) {
						setState(Actor.randomRange(0, 100) < 30 ? 23 : 5);
						spd = -1;
					}
				}
				break;
			case 3:
				// Pass: a second press of 8208 during the wind-up lifts it (a one-two in the
				// middle, a cross out wide); it is released when the wind-up ends.
				if (human && dragMode == 0 && (this.animId == 15 || this.animId == 17) && GameScreen.isKeyPressed(8208)) {
					dragMode = (this.y < 33280 || this.y > 54272) ? 2 : 1;
				}
				if (this.animEnded) {
					if (this.animId == 15 || this.animId == 17 || this.animId == 45 || this.animId == 84 || this.animId == 87) {
						if (updating) {
							updating = false;
							passCounter++;
							this.nearAim = 0;
							raiseAction(2, 1);
							raiseAction(dragMode != 0 ? 1048576 : 16, 1);
						}
						setAnimation(this.animId + 1, this.facing);
					} else {
						setAction(0, -1);
						setState(0);
					}
				}
				break;
			case 4:
				// Shot: released when the wind-up ends.
				if (this.animEnded) {
					if (this.animId == 35 || this.animId == 38 || this.animId == 91) {
						if (updating) {
							updating = false;
							shotCounter++;
							if (this.teamA) {
								homeShots++;
							} else {
								awayShots++;
							}
							refreshFlag(this.teamA, 8);
							raiseAction(8, 1);
						}
						setAnimation(this.animId + 1, this.facing);
					} else {
						setAction(0, -1);
						setState(0);
					}
				}
				break;
			case 5:
			case 23:
				// Tackle (5) or slide (23) at the man on the ball.
				if (this.saved++ == 0) {
					setAnimation(this.unitType == 5 ? 47 : 49, this.facing);
				}
				if (this.unitType == 23) {
					this.x += (this.facing == 0 ? 1 : -1) * this.power;
				}
				if (ball.isOwned() && ball.ownerIndex >= 0 && ball.ownerIndex <= 7 && updating) {
					Level c = GameScreen.units[ball.ownerIndex];
					if (c.teamA != this.teamA && intersectsBox(c)) {
						updating = false;
						// From behind, a slide is a foul.
						if (this.unitType == 23 && c.facing == this.facing) {
							foulCounter++;
							if (this.teamA) {
								homeFouls++;
							} else {
								awayFouls++;
							}
						}
						if (Actor.randomRange(0, 100) < 50 + ((this.defense - c.defense) >> 2)) {
							GameScreen.currentLevel = ball.ownerIndex;
							effectPending = true;
							lastTouchIndex = me;
							refreshPanel(1, this.teamA);
							refreshFlag(this.teamA, 2);
							raiseAction(32768, 1);
						}
					}
				}
				if (this.animEnded) {
					setAction(0, -1);
					setState(0);
				}
				break;
			case 2:
				// Knocked down or beaten: the look comes from pendingState.
				if (this.saved++ == 0) {
					int a = 54;
					if (this.pendingState == -1 || this.pendingState == 3 || this.pendingState == 5 || this.pendingState == 6) {
						a = 26;
					} else if (this.pendingState == 1) {
						a = 82;
					} else if (this.pendingState == 4) {
						a = 33;
					}
					setAnimation(a, this.facing);
				}
				if (this.animEnded) {
					if (this.animId == 52) {
						setAnimation(54, this.facing);
					} else {
						setAction(0, -1);
						setState(0);
					}
				}
				break;
			case 7:
				// After a pass the passer lets the follow-through end and stands a few frames.
				if (this.animEnded) {
					setAction(0, -1);
				}
				if (this.saved++ > 3) {
					setState(0);
				}
				break;
			case 9:
				// Keeper's dive: to the spot on the ball's path; up again when it ends.
				tx = this.targetX;
				ty = this.targetY;
				spd = this.range;
				if (this.animEnded) {
					if (this.animId == 57 || this.animId == 59 || this.animId == 61) {
						setAnimation(this.animId + 1, this.facing);
					} else if (this.animId == 55) {
						setAnimation(56, this.facing);
						setState(0);
					} else {
						setAnimation(55, this.facing);
					}
				}
				break;
			case 10:
				if (!own) {
					// Waits for the running animation, then stands.
					if (this.animId <= 11 || this.animId >= 95 || this.animEnded) {
						setAction(0, -1);
					}
					break;
				}
				if (!keeper) {
					setAction(1, -1);
					break;
				}
				// Keeper holding the ball: holds it, then throws it to a team-mate.
				if (this.saved++ == 45) {
					int best = Integer.MAX_VALUE;
					for (int i = first; i < first + 3; i++) {
						Level m = GameScreen.units[i];
						int d = Actor.distanceSquared(this.x, this.y, m.x, m.y);
						if (d < best) {
							best = d;
							this.partner = i;
						}
					}
					setAction(65, this.rightSide ? 1 : 3);
				} else if (this.animEnded && this.animId == 65) {
					if (updating) {
						updating = false;
						raiseAction(8192, 1);
					}
					setAnimation(66, this.facing);
				} else if (this.animEnded && this.animId == 66) {
					setAnimation(56, this.facing);
					setState(0);
				} else if (this.saved < 45 && (this.animId != 146 || this.animEnded)) {
					setAnimation(63, this.facing);
				}
				break;
			case 11:
				// Receiving: trap the ball, or run to where it comes down.
				if (own) {
					if (this.saved++ == 0) {
						setAnimation(this.nearAim != 0 ? 81 : 77, this.facing);
					} else if (this.animEnded) {
						setAction(1, -1);
						setState(0);
					}
					break;
				}
				if (ball.targetIndex != me && !ball.isSettled()) {
					setState(0);
					break;
				}
				tx = ball.isSettled() ? ball.x : ball.targetX;
				ty = ball.isSettled() ? ball.y : ball.targetY;
				spd = this.range;
				break;
			case 12:
				// Chases the loose ball until someone has it.
				if (!ball.isSettled() || ball.isOwned()) {
					setState(0);
					break;
				}
				tx = ball.x;
				ty = ball.y;
				spd = this.range;
				break;
			case 15:
			case 16:
				// Run-up (15) or volley (16): to the ball, then the shot.
				tx = ball.x;
				ty = ball.y;
				spd = this.range;
				if (intersects(null, ball) && updating) {
					updating = false;
					raiseAction(1, 1);
					setAction(this.unitType == 16 ? 38 : 35, this.rightSide ? 1 : 3);
					setState(4);
					spd = -1;
				}
				break;
			case 17:
				// One-two: the passer runs on for the return, slower once well ahead of the ball.
				if ((this.state & 0x7fff0000) != 0 || (ball.isOwned() && ball.ownerIndex >= 0 && ball.ownerIndex <= 7 && GameScreen.units[ball.ownerIndex].teamA != this.teamA)) {
					setState(0);
					break;
				}
				int off = side * (this.range << 1);
				if (side * (this.x - ball.x) > 9728) {
					off >>= 2;
				}
				tx = this.x + off;
				ty = this.y;
				spd = 1280;
				break;
			case 18:
				// One-two: takes the ball on contact and plays it straight back to lastUnit.
				if ((this.state & 0x7fff0000) != 0) {
					setState(0);
					break;
				}
				if (!this.selected && updating && !ball.isOwned() && intersects(null, ball)) {
					updating = false;
					this.selected = true;
					raiseAction(2097152, 1);
				}
				if (this.selected) {
					if (this.animId < 15 || this.animId > 18) {
						setAction(lastUnit >= 0 && side * (GameScreen.units[lastUnit].x + side * 16384 - this.x) < 0 ? 17 : 15, this.rightSide ? 1 : 3);
					} else if (this.animEnded && (this.animId == 15 || this.animId == 17)) {
						setAnimation(this.animId + 1, this.facing);
						refreshFlag(this.teamA, 2);
						raiseAction(4194304, 1);
					}
				} else if (this.animId == 16 || this.animId == 18) {
					if (this.animEnded) {
						setState(7);
					}
				} else {
					setAction(0, (this.direction == 0 || this.direction == 2) ? (this.rightSide ? 1 : 3) : -1);
				}
				break;
			case 19:
				// Walks to its spot, then waits facing the way it attacks.
				if (this.animId > 11 && this.animId < 95 && !this.animEnded) {
					break;
				}
				tx = this.targetX;
				ty = this.targetY;
				spd = this.snapped ? -1 : this.range;
				if (this.snapped) {
					setAction(own ? 1 : 10, this.rightSide ? 1 : 3);
				}
				break;
			case 20:
			case 21:
				// End of play: 20 the winning pose, 21 the losing one.
				setAnimation(this.unitType == 20 ? 12 : 14, this.facing);
				if (Tank.lastHolder == -1) {
					gameOver = true;
				}
				break;
			default:
				setState(0);
				break;
		}
		if (pass) {
			if (this.partner == -1) {
				// The receiver: the team-mate with the smallest distance, counted three times for
				// one behind the ball.
				int best = Integer.MAX_VALUE;
				for (int i = first; i < first + 3; i++) {
					if (i != me) {
						Level m = GameScreen.units[i];
						int d = Actor.distanceSquared(this.x, this.y, m.x, m.y) * (side * (m.x - this.x) < 0 ? 3 : 1);
						if (d < best) {
							best = d;
							this.partner = i;
						}
					}
				}
			}
			this.direction = this.rightSide ? 1 : 3;
			setAction(side * (GameScreen.units[this.partner].x - this.x) < -8192 ? 17 : 15, this.direction);
			setState(3);
			spd = -1;
		}
		if (spd >= 0) {
			boolean toSpot = tx == this.targetX && ty == this.targetY;
			int px = this.x;
			int py = this.y;
			boolean there = moveToward(tx, ty, spd);
			if (toSpot) {
				this.snapped = there;
			}
			int ax = this.x - px < 0 ? px - this.x : this.x - px;
			int ay = this.y - py < 0 ? py - this.y : this.y - py;
			if (this.unitType == 9) {
				// The dive keeps its own animation.
			} else if (keeper && this.unitType == 0) {
				// The keeper steps along his line in his stance, facing the pitch.
				setAnimation(56, this.rightSide ? 0 : 1);
			} else if (ax == 0 && ay == 0) {
				setAction(own ? 1 : 0, -1);
			} else if (ax >= ay) {
				setAction(own ? 3 : 2, this.x < px ? 3 : 1);
			} else if (this.y < py) {
				setAction(4, 0);
			} else {
				setAction(own ? 6 : 5, 2);
			}
		}
		clampPosition();
		// The controlled carrier reports each move, so the others can take up new spots.
		if (own && this.moved && this.state == 2 && this.unitType != 19 && (this.x != oldX || this.y != oldY)) {
			GameScreen.chooseDirection(me, oldX, oldY);
		}
	}
}
