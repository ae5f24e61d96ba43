import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Start positions in whole pixels, one per unit index. Entries 0-3 are the left side and 4-7
	 * the right. loadUnits shifts them left by 8 into 8.8 fixed point.
	 */
	public static final int[][] startPos = {{435, 230}, {420, 270}, {333, 184}, {40, 246}, {527, 187}, {564, 325},
			{602, 249}, {868, 246}};
	public static GloftSTFO midlet;
	public static int app = 0;
	public static boolean initialized;
	public static boolean initializing = false;
	public static long currentTime;
	public static long lastSpawnTime;
	public static int tempValue;
	public static int tempCount;
	public static Sprite2[] sprites;
	static int offsetX;
	static int offsetY;
	static Bounds[] units;
	static Sprite[] enemies;
	static short[] cardData;
	static CombatSprite cursor;
	static int rightChoice;
	static int leftChoice;
	static boolean bonusUnlocked;
	static boolean scrolling = false;
	static final int[] levelThresholds = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
	static final int[] barColors = {17, 45, 73, 102, 132, 159, 186, 213, 232};
	public static int columns = 4;
	public static int gridRows = 10;
	public static int defaultRows = 7;
	public static int combo;
	static short[][] slotGrid = new short[8][4];
	static int selectedCell;
	public static boolean cameraSaved = false;
	public static int dragPos = 0;
	public static int cameraSlot = dragPos;
	public static int dragTarget = 0;
	public static boolean loading;
	public static int cursorPos;
	static String[] strings;
	public static boolean hasBackdrop;
	public static int scrollLeft;
	public static int[] bonusX;
	public static int[] bonusY;
	public static short[] clickSounds;
	public static int answerState = -1;
	public static int bonusCount = 0;
	static int[] enemyHp;
	public static int targetCursor;
	// Formation slot positions as x,y pairs in 8.8 fixed point
	static final int[] spriteOffsets = {33536, 38144, 31744, 86016, 83200, 88320, 88064, 45312, 83456, 65024, 37632,
			65024, 194560, 38144, 203520, 86016, 158720, 88320, 158720, 45312, 153600, 65024, 200960, 65024, 115200,
			64000};
	public static boolean exitRequested;
	public static long delay;
	public static long lastTickTime;
	static long tickTime;
	public static int difficulty;
	public static int frameDelay = 5;
	public static int collected = 0;
	public static int enemySide = 0;
	public static int modeFull = 1;
	public static int lockedSide = 2;
	public static int frameCounter = 0;
	public static int actionType;
	public static int countdown;
	static byte[] saveSlots = new byte[14];
	static boolean roundFlag;
	static boolean clearBackground;
	static boolean needsRedraw;
	static short[] unitHp;
	static boolean[] unitAlive;
	static short[] dialogData;
	static boolean[] eventFired;
	static int cancelCode;
	static int dialogTimer;
	public static int activeTileId = -1;
	public static int actionArg;
	public static boolean followHero;
	public static int shakeTimer;
	static boolean gameStarted;
	public static Image backgroundImage3;
	public static Image buttonImage;
	static Image bufferImage;
	public static Graphics bufferGraphics;
	static byte[] saveData;

	/**
	 * Assigns each active left-side unit a formation slot in targetAction, then moves it there.
	 * Units are active when teamMask has low-half bits and is not 1 (the type 1 left mask from
	 * loadUnits). Slot numbers index spriteOffsets pairs, and the right side mirrors by adding or
	 * subtracting 6.
	 */
	private static void arrangeUnits(int unitIdx, int mode) {
		int count = 0;
		if (mode == 1) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1) {
					int m = units[i].onLeft ? 0 : 6;
					if (count == 0) {
						units[i].targetAction = 9 - m;
					} else if (count == 1) {
						units[i].targetAction = 3 + m;
					} else {
						units[i].targetAction = 2 + m;
					}
					++count;
					moveUnit(i, -20, 20, -10, 10);
				} else {
					units[i].targetAction = -1;
				}
			}
		} else if (mode == 4) {
			// The unit whose x is closest to unit 3 or 7 gets the central slot. The rest fill the
			// remaining slots in order.
			int nearestIdx = -1;
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1) {
					int partner = units[i].boundsId < 3 ? 3 : 7;
					int dx = units[i].worldX - units[partner].worldX;
					if (dx < 0) {
						dx = -dx;
					}
					if (dx < minDist) {
						minDist = dx;
						nearestIdx = i;
					}
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1) {
					int m = units[i].onLeft ? 6 : 0;
					if (i == nearestIdx) {
						units[i].targetAction = 6 - m;
					} else {
						if (count == 0) {
							units[i].targetAction = 10 - m;
						} else if (count == 1) {
							units[i].targetAction = 2 + m;
						} else {
							units[i].targetAction = 6 - m;
						}
						++count;
					}
					moveUnit(i, -20, 20, -10, 10);
				} else {
					units[i].targetAction = -1;
				}
			}
		} else if (mode == 3) {
			int m = units[unitIdx].onLeft ? 0 : 6;
			// If targetCursor matches none of the cases, both slots stay -1. Units given -1 then
			// fall through to partner following in moveUnit.
			int mainPos = -1;
			int sidePos = -1;
			if (targetCursor == 2 + m) {
				mainPos = 10 - m;
				sidePos = 3 + m;
			} else if (targetCursor == 3 + m) {
				mainPos = 10 - m;
				sidePos = 2 + m;
			} else if (targetCursor != 6 - m && targetCursor != 7 - m) {
				if (targetCursor == 8 - m || targetCursor == 9 - m) {
					mainPos = targetCursor == 8 - m ? targetCursor + 1 : targetCursor - 1;
					sidePos = 12;
				}
			} else {
				mainPos = targetCursor == 6 - m ? targetCursor + 1 : targetCursor - 1;
				sidePos = 10 - m;
			}
			int bestIdx = -1;
			// Starting at the lowest usable int means any other active unit can become the best
			// unit, however far behind it is.
			int bestDist = -2147483647;
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1 && i != unitIdx) {
					int dx = units[i].onLeft
							? units[i].worldX - units[unitIdx].worldX
							: units[unitIdx].worldX - units[i].worldX;
					if (dx > bestDist) {
						bestDist = dx;
						bestIdx = i;
					}
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1) {
					if (i == unitIdx) {
						units[i].targetAction = targetCursor;
					} else if (i == bestIdx) {
						units[i].targetAction = mainPos;
					} else if (count == 0) {
						units[i].targetAction = sidePos;
						count = 1;
					} else {
						units[i].targetAction = mainPos;
					}
					// Zero ranges place units exactly on their slot, with no random jitter.
					moveUnit(i, 0, 0, 0, 0);
				} else {
					units[i].targetAction = -1;
				}
			}
		}
	}

	/**
	 * 100, 101 and 99 are mode codes here, not unit indices. Partners pair index i with i±4, which
	 * is the unit in the same position on the opposite side.
	 */
	private static void arrangeFormation(int unitIdx) {
		int count = 0;
		if (unitIdx == 100) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0x7FFF0000) != 0 && units[i].teamMask != 65536) {
					units[i].partner = i >= 4 ? i - 4 : i + 4;
					moveUnit(i, 12, 20, 0, 20);
				} else {
					units[i].partner = -1;
				}
			}
		} else if (unitIdx == 101) {
			int oldPartner;
			int newPartner = oldPartner = -1;
			for (int i = 0; i < 8; ++i) {
				// Only the first ready left unit is handled. Its nearest opposing sprite is
				// retargeted onto it.
				if ((units[i].teamMask & 0xFFFF) != 0 && units[i].teamMask != 1 && units[i].ready) {
					oldPartner = i;
					newPartner = units[i].findNearestSprite(!units[i].facingRight, true, true);
					units[newPartner].partner = i;
					break;
				}
			}
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0x7FFF0000) != 0 && units[i].teamMask != 65536) {
					if (i != newPartner) {
						units[i].partner = i >= 4 ? i - 4 : i + 4;
						// Whoever would have paired with the ready unit takes the retargeted
						// sprite's counterpart instead, so no two units share a partner.
						if (units[i].partner == oldPartner) {
							units[i].partner = newPartner >= 4 ? newPartner - 4 : newPartner + 4;
						}
					}
					moveUnit(i, 12, 20, 0, 20);
				} else {
					units[i].partner = -1;
				}
			}
		} else if (unitIdx == 99) {
			for (int i = 0; i < 8; ++i) {
				if ((units[i].teamMask & 0x7FFF0000) != 0 && units[i].teamMask != 65536) {
					unitIdx = units[i].onLeft ? 0 : 6;
					if (count == 0) {
						units[i].targetAction = 3 + unitIdx;
					} else if (count == 1) {
						units[i].targetAction = 4 + unitIdx;
					} else {
						units[i].targetAction = 2 + unitIdx;
					}
					++count;
					moveUnit(i, -20, 20, -10, 10);
				}
			}
		}
	}

	/**
	 * Random offsets are whole pixels shifted into 8.8 fixed point. X jitter is negated for
	 * right-side units so it mirrors. With neither a slot nor a partner, only isMoving is cleared.
	 */
	public static void moveUnit(int unitIdx, int rx1, int rx2, int ry1, int ry2) {
		int dir = units[unitIdx].onLeft ? 1 : -1;
		units[unitIdx].isMoving = false;
		int ox = Sprite.randomInRange(rx1, rx2) << 8;
		int oy = Sprite.randomInRange(ry1, ry2) << 8;
		if (units[unitIdx].targetAction != -1) {
			// Slot 3 reads spriteOffsets[6] and [7].
			units[unitIdx].nextX = ox * dir
					+ spriteOffsets[units[unitIdx].targetAction << 1];
			units[unitIdx].nextY = oy
					+ spriteOffsets[(units[unitIdx].targetAction << 1) + 1];
			units[unitIdx].clampTarget();
		} else if (units[unitIdx].partner != -1) {
			units[unitIdx].nextX =
					units[units[unitIdx].partner].worldX - ox * dir;
			units[unitIdx].nextY =
					units[units[unitIdx].partner].worldY + oy;
			units[unitIdx].clampTarget();
			units[unitIdx].followPartner = true;
		}
	}

	/**
	 * Runs only while play is active. Otherwise both timestamps are pulled forward, so paused time
	 * is never deducted later.
	 */
	private static void tickTimer() {
		if (exitRequested && !hasBackdrop && cancelCode == -1
				&& selectedCell < 0) {
			// Only difficulties up to 3 count the round timer down. The clamp at zero lets
			// checkRoundEnd test for exactly 0.
			if (difficulty <= 3) {
				long elapsed = currentTime - lastTickTime;
				delay -= elapsed;
				lastTickTime = currentTime;
				if (delay < 0L) {
					delay = 0L;
				}
			}
			// The clock display advances once per 1000 ms of game time.
			if (currentTime - tickTime >= 1000L) {
				tickTime = currentTime;
				Bounds.tickClock(0, true);
				Bounds.drawClock(followHero, 8);
				return;
			}
		} else {
			lastTickTime = tickTime = currentTime;
		}
	}

	/**
	 * Splits the remaining delay, in ms, into minutes (type 0) or seconds (any other type). For
	 * example, 125000 ms gives 2 and 5.
	 */
	private static int timePart(int type) {
		int mins = (int) (delay / 60000L);
		int secs = (int) ((delay / 1000L) % 60L);
		return type == 0 ? mins : secs;
	}

	private static boolean checkRoundEnd() {
		// Timed difficulties end when the delay reaches zero, and the higher score decides the
		// outcome. Other difficulties end when a side's score equals frameDelay.
		if (difficulty <= 3) {
			if (delay == 0L) {
				if (clickSounds[0] > clickSounds[1]) {
					collected = enemySide;
				} else if (clickSounds[0] == clickSounds[1]) {
					collected = lockedSide;
				} else {
					collected = modeFull;
				}
				return true;
			}
		} else if (clickSounds[0] == frameDelay) {
			collected = enemySide;
			// The post-decrement ends the round on the (countdown+1)th call. A countdown of 0 ends
			// it at once and leaves -1.
			if (countdown-- <= 0) {
				return true;
			}
		} else if (clickSounds[1] == frameDelay) {
			collected = modeFull;
			if (countdown-- <= 0) {
				return true;
			}
		}
		return false;
	}

	private static void releaseResources() {
		freeSprite(0);
		freeSprite(1);
		freeSprite(11);
		freeSprite(14);
		freeSprite(22);
		freeSprite(24);
		bufferImage = null;
		bufferGraphics = null;
		buttonImage = null;
		backgroundImage3 = null;
		loading = false;
		exitRequested = false;
	}

	/**
	 * Parses four big-endian short records into units side..side+3, starting past a 16-byte
	 * header. pos is advanced before every read. It returns the offset of the last short read.
	 */
	private static int loadUnits(byte[] section, int side) {
		int pos = 16;
		for (int i = 0; i < 4; ++i) {
			pos += 2;
			int type = readShortBE(section, pos);
			// Only app 4 reads the three draw fields. Every other app skips the same 6 bytes, so
			// the layout stays aligned.
			if (app == 4) {
				pos += 2;
				units[i + side].drawFlagB = readShortBE(section, pos);
				pos += 2;
				units[i + side].kind = readShortBE(section, pos);
				pos += 2;
				units[i + side].slot = readShortBE(section, pos);
			} else {
				pos += 6;
			}
			units[i + side].mirror = side == 0 ? 0 : 1;
			units[i + side].animId = -1;
			units[i + side].setAnimation(0, units[i + side].mirror);
			units[i + side].worldX = startPos[i + side][0] << 8;
			units[i + side].worldY = startPos[i + side][1] << 8;
			if (type == 0) {
				pos += 2;
				// HP is 8.8 fixed point with a base of 5.0 plus value/25. A value of 50 gives
				// 1280+512 = 1792, which is 7.0.
				units[i + side].maxHp = 1280 + (readShortBE(section, pos) << 8) / 25;
			} else if (i == 3) {
				pos += 2;
				units[i + side].maxHp = 768 + (readShortBE(section, pos) << 8) / 25;
			}
			pos += 2;
			units[i + side].energy = readShortBE(section, pos) << 8;
			// The pre-increment moves pos onto the strength short.
			units[i + side].strength = units[i + side].guard = readShortBE(section, (pos += 2));
			units[i + side].setIdle(-1);
			units[i + side].ready = false;
			units[i + side].boundsId = i + side;
			units[i + side].aux1 = units[i + side].maxHp;
			if (side == 0) {
				units[i + side].facingRight = true;
				units[i + side].onLeft = true;
				units[i + side].rowType = 1;
				units[i + side].drawFlagA = 0 + units[i + side].slot;
			} else {
				units[i + side].facingRight = false;
				units[i + side].onLeft = false;
				units[i + side].rowType = 3;
				units[i + side].drawFlagA = 2 + units[i + side].slot;
			}
			if (type == 0) {
				pos += 2;
				units[i + side].attack = readShortBE(section, pos);
				pos += 2;
				units[i + side].defense = readShortBE(section, pos);
				// Type 0 units get team bit 2 in the low half for the left side, or in the high
				// half for the right side. Type 1 units get bit 0.
				units[i + side].teamMask = side == 0 ? 0x0004 : 0x00040000;
				units[i + side].horizontalRange = new int[] { -25, 25 };
			} else if (type == 1) {
				pos += 2;
				units[i + side].defense = readShortBE(section, pos);
				pos += 2;
				int cx = readShortBE(section, pos);
				pos += 2;
				// A height of 100 becomes 12.0 in 8.8, which is 3072. Bounds are centred
				// vertically on this.
				int cy = (readShortBE(section, pos) * 12 << 8) / 100;
				pos += 2;
				int cy2 = readShortBE(section, pos);
				if (side == 0) {
					units[i + side].teamMask = 1;
				} else {
					units[i + side].teamMask = 0x00010000;
				}
				units[i + side].boundsValid = true;
				units[i + side].bounds = new int[]{ -cx << 8, -cy, cy2 << 8, cy };
				units[i + side].horizontalRange = new int[] { -25, 25 };
			}
		}
		return pos;
	}

	/**
	 * Stats from saveData are applied after each roster load so they override the resource values.
	 * That order must hold.
	 */
	private static void loadLevel() {
		byte[] img = createFrameImage(openResource(strings[44]), leftChoice);
		loadUnits(img, 0);
		loadUnitStats(true);
		if (app == 4) {
			drawUnitRows(true);
		}
		img = createFrameImage(openResource(strings[44]), rightChoice);
		loadUnits(img, 4);
		loadUnitStats(false);
		if (app == 4) {
			drawUnitRows(false);
			sprites[1].refresh();
		} else if (app == 5 && bonusUnlocked
				&& (saveData[20] == 1 || saveData[20] == 2)) {
			// This reload replaces the right-side roster loaded above.
			img = createFrameImage(openResource(strings[44]), 50 + saveData[20]);
			loadUnits(img, 4);
		}
		if (app == 4) {
			img = createFrameImage(openResource(strings[44]), 57);
			enemies = new Sprite[4];
			int pos = 2;
			// Each enemy record is 12 bytes: 6 skipped, then type, mirror, x and y. Enemies take
			// boundsIds 8-11, after units 0-7.
			for (int i = 0; i < 4; ++i) {
				pos += 6;
				int type = readShortBE(img, pos);
				enemies[i] = new Sprite(22, type);
				pos += 2;
				enemies[i].mirror = readShortBE(img, pos);
				pos += 2;
				enemies[i].worldX = readShortBE(img, pos) << 8;
				pos += 2;
				enemies[i].worldY = readShortBE(img, pos) << 8;
				enemies[i].boundsId = 8 + i;
				enemies[i].horizontalRange = new int[] { -47, 47 };
			}
		}
	}

	/**
	 * Copies 13-byte per-unit records from saveData starting at offset 82, so unit 2 starts at
	 * 108. With the bonus, only the first unit is overwritten.
	 */
	private static void loadUnitStats(boolean playerSide) {
		int Unit = -1;
		int filter = 4;
		int j = playerSide ? 0 : 2;
		if (playerSide) {
			if (leftChoice == 0) {
				Unit = 0;
			} else if (bonusUnlocked && saveData[20] >= 8) {
				Unit = 0;
				filter = 1;
			}
		} else if (rightChoice == 0) {
			Unit = 4;
		}
		if (Unit >= 0) {
			for (int i = 0; i < filter; ++i) {
				if (app == 4) {
					units[i + Unit].drawFlagB = saveData[82 + i * 13 + 0];
				}
				units[i + Unit].kind = saveData[82 + i * 13 + 1];
				units[i + Unit].slot = saveData[82 + i * 13 + 2];
				units[i + Unit].drawFlagA = j + units[i + Unit].slot;
				if (i < 3) {
					units[i + Unit].maxHp = 768 + (saveData[82 + i * 13 + 3] << 8) / 25;
				} else if (i == 3) {
					units[i + Unit].maxHp = 256 + (saveData[82 + i * 13 + 3] << 8) / 25;
				}
				units[i + Unit].strength = units[i + Unit].guard = saveData[82 + i * 13 + 5];
				if (i < 3) {
					units[i + Unit].attack = saveData[82 + i * 13 + 6];
					units[i + Unit].defense = saveData[82 + i * 13 + 7];
				} else {
					units[i + Unit].defense = saveData[82 + i * 13 + 6];
					// This writes into bounds, which loadUnits allocates only for type 1 records.
					units[i + Unit].bounds[1] = -((saveData[82 + i * 13 + 8] << 8) * 12 / 100);
					units[i + Unit].bounds[3] = (saveData[82 + i * 13 + 8] << 8) * 12 / 100;
				}
			}
		}
	}

	private static void createCursor() {
		cursor = new CombatSprite(0, 0);
		cursor.worldX = units[0].worldX;
		cursor.worldY = units[0].worldY;
		cursor.aux2 = 0;
		cursor.aux1 = 0;
		cursor.pendingTarget = cursor.targetIndex = -1;
		cursor.boundsValid = true;
		cursor.boundsId = 12;
		// ±768 is ±3 pixels in 8.8 fixed point. boundsId 12 follows the enemies' 8-11.
		cursor.bounds = new int[] { -768, -768, 768, 768 };
	}

	private static void resetState() {
		unitHp = null;
		unitAlive = null;
		dialogData = null;
		eventFired = null;
		cameraSaved = false;
		dragPos = 0;
		// cameraSlot copies dragPos after dragPos is zeroed, so both end at 0.
		cameraSlot = dragPos;
		dragTarget = 0;
		loading = false;
		cursorPos = 0;
		clearBackground = false;
		roundFlag = false;
		selectedCell = -1;
		needsRedraw = true;
		dialogTimer = 0;
		gameStarted = false;
		combo = -1;
		shakeTimer = 0;
		clickSounds = new short[2];
		bonusX = new int[2];
		bonusY = new int[2];
		enemyHp = new int[45];
		offsetX = 330;
		offsetY = 0;
		followHero = false;
		actionArg = 0;
		frameCounter = 0;
		cardData = new short[18];
		actionType = -1;
		scrollLeft = -1;
		countdown = 0;
		activeTileId = 0;
		resetLevelIfRequested();
		Bounds.pickedIndex = -1;
		Bounds.focusIndex = -1;
		Bounds.scrollPos = 0;
		Bounds.scrollOffset = 0;
		Bounds.selectedRow = 0;
		Bounds.tickCount = 0;
		Bounds.pressCount = 0;
		Bounds.holdTime = 0;
		Bounds.lastKey = 0;
		Bounds.repeatCount = 0;
		Bounds.flashFrames = 0;
		exitRequested = false;
		Bounds.activeSlot = -1;
		slotGrid = new short[8][4];
		bonusCount = 0;
	}

	/**
	 * saveSlots holds two 7-byte halves: 0-6 for the primary side and 7-13 for the other. Strip
	 * 0-19 is the base, and 20-79 is drawn per bit of byte 6.
	 */
	private static void drawSlot(int slot, boolean primary) {
		byte[] img = createFrameImage(openResource(strings[44]), slot);
		int pos = 2;
		int i = primary ? 0 : 7;
		int k = primary ? 0 : 2;
		for (int j = 0; j < 7; ++j) {
			pos += 2;
			saveSlots[i + j] = (byte) readShortBE(img, pos);
		}
		// Slot 0 takes its 7 bytes from saveData 75-81 instead of the resource.
		if (slot == 0) {
			System.arraycopy(saveData, 75, saveSlots, i, 7);
		}
		byte c = saveSlots[i + 2];
		// If the second side's colour matches the first, it switches to its alternative byte so
		// the two sides differ.
		if (!primary && c == saveSlots[2]) {
			c = saveSlots[i + 3];
		}
		if (saveSlots[i + 1] == 0) {
			sprites[1].drawStripAt(k, c, 0, 19, -1, false);
			sprites[1].copyRegion(1, (k + 1) * sprites[1].cellSize, (k + 1)
					* sprites[1].cellSize + 19, k * sprites[1].cellSize);
			if ((saveSlots[i + 6] & 1) != 0) {
				setSlotColors(1, c, 0);
				sprites[1].drawStripAt(k, c, 20, 79, -1, false);
			}
			if ((saveSlots[i + 6] & 2) != 0) {
				setSlotColors(1, c, 1);
				sprites[1].drawStripAt(k + 1, c, 20, 79, -1, false);
			}
			return;
		}
		// A non-zero style loads a temporary sheet into sprites[2] or [3]. Strips are copied from
		// it into sprites[1], and it is freed at the end.
		int j = saveSlots[i + 1] == 1 ? 2 : 3;
		int magic = saveSlots[i + 1] == 1 ? 8 : 9;
		sprites[j] = new Sprite2(
				createFrameImage(openResource(strings[magic]), 0), 0);
		sprites[j].drawStrip(c, 0, 19, -1, false);
		sprites[1].copyRegion(j, k * sprites[1].cellSize, k * sprites[1].cellSize + 19,
				c * sprites[j].cellSize);
		sprites[1].copyRegion(j, (k + 1) * sprites[1].cellSize,
				(k + 1) * sprites[1].cellSize + 19, c * sprites[j].cellSize);
		if ((saveSlots[i + 6] & 1) != 0) {
			setSlotColors(j, c, 0);
			sprites[j].drawStrip(c, 20, -1, -1, false);
			sprites[1].copyRegion(j, k * sprites[1].cellSize + 19 + 1,
					k * sprites[1].cellSize + 79, c * sprites[j].cellSize + 19 + 1);
		}
		if ((saveSlots[i + 6] & 2) != 0) {
			setSlotColors(j, c, 1);
			sprites[j].drawStrip(c, 20, -1, -1, false);
			sprites[1].copyRegion(j, (k + 1) * sprites[1].cellSize + 19 + 1,
					(k + 1) * sprites[1].cellSize + 79, c * sprites[j].cellSize + 19 + 1);
		}
		freeSprite(j);
	}
}
