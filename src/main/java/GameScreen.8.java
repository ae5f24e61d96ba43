import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	/** starting positions (x, y in pixels) of the eight units */
	public static final int[][] anchorPoints = {
			{300, 164},
			{260, 199},
			{230, 129},
			{32, 163},
			{370, 179},
			{400, 134},
			{400, 259},
			{544, 179}
	};
	public static int screenState = 0;
	public static Display display = null;

	public static boolean running;
	public static boolean paused = false;

	public static long frameStartTime;
	public static long frameCount;

	public static int keysHeld;

	public static Sprite[] sprites;

	static int cameraX;

	static int cameraY;

	static Actor[] units;

	static Entity[] dialogSide;

	static short[] curveData;

	static Player2 player;

	static int awayTeam;

	static int homeTeam;

	static boolean canContinue;

	public static int countSmall = 4;
	public static int countLarge = 10;
	public static int countMedium = 7;

	static byte[] resourceData = null;
	static int resourceIndex = 0;
	static int[] stepTable = {0, 1, 4, 5, 0};

	static final byte[] moveVecA = {
			6, 9, 13, 8, 24, 17, 14, 7, 21, 26,
			23, 5, 3, 2, 29, 30, 32, 33, 36, 38
	};
	static int moveIndex = 0;

	public static int selectedSlot;
	public static int pressCount;
	public static int displayProgress = 0;
	public static int spawnC = 0;
	public static int endSlot = 0;
	public static int pickupCount = 0;
	public static int mode = 0;

	static short[][] tileGrid = new short[8][4];
	static int activeSlot;

	public static boolean busy = false;

	public static int headIndex = 0;
	public static int lastHeadIndex = headIndex;

	public static int combo = 0;

	public static boolean centering;
	public static int savedSlot;
	static String[] strings;

	public static boolean hasWinner;
	public static int selectedUnit;
	public static int[] countdowns;
	public static int[] meterLimits;

	public static short[] bestScores;

	public static boolean firstFrame2 = false;

	public static int difficulty2 = 0;

	public static int shieldTime;
	public static boolean soundLoaded = false;

	public static int screenShake = 0;
	static int[] cameraBuffer;

	/** formation target offsets (x, y pairs, 8.8 fixed point), indexed by a unit's formation slot */
	static final int[] brickColors = {21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344, 40960, 24064, 40960, 131840,
			26112, 135680, 57344, 102400, 56320, 102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336};

	public static boolean menuClosed;
	public static long gameTimer;
	public static long timerLast;
	static long lastSave;
	public static int difficulty3;
	public static int defaultLimit = 5;
	public static int currentPhase = 0;
	public static int lastPhase = 0;
	public static int firstPhase = 1;
	public static int modeHard = 2;
	public static int bonusLevel = 0;
	public static int bestTime;
	public static int totalGames;

	static byte[] choiceBuf = new byte[14];
	static boolean inMenu;
	static boolean okPressed;
	static boolean cancelPressed;

	static int introStep;

	static int navCount;

	static short[] enemyXs;

	static boolean[] enemyAlive;

	static boolean bossAlive;

	static short[] enemyYs;

	static boolean[] bulletFired;

	static int bulletX;

	static int gameStage;

	static int hiscoreRank;

	public static int controlMode = -1;
	public static int eventCount;
	public static boolean airborne;
	public static int phaseTimer;
	static boolean overlayActive;

	public static short panelX = 19;
	public static short panelY = 185;
	static short panelRows = (short) ((panelY + 16 - 1) / 16);
	public static Image imageBack;
	public static Image imageFront;
	static Image buffer;
	public static Graphics bufferGraphics;

	static int dialogCounterA;
	static int defaultRow;
	static int dialogCounterC;
	static int dialogCounterD;
	static boolean continueAllowed;
	static int dragMode;
	static boolean scriptActive = false;
	static boolean hasSave;
	static byte[] saveData;

	private static void arrangeFormation(int i) {
		int i2;
		int i3 = 0;
		if (i == 100) {
			for (int i4 = 0; i4 < 8; i4++) {
				// High-half flags (65536, 262144, 524288) are the away side's low-half flags (1,
				// 4, 8) shifted left by 16. Units with no high-half flag, or exactly 65536, get no
				// partner; the rest pair with their counterpart four slots away.
				if ((units[i4].flags & 0x7fff0000) == 0 || units[i4].flags == 65536) {
					units[i4].partner = -1;
				} else {
					units[i4].partner = i4 >= 4 ? i4 - 4 : i4 + 4;
					positionUnit(i4, 12, 20, 0, 20);
				}
			}
			return;
		}
		if (i == 101) {
			int i5 = -1;
			int i6 = -1;
			int i7 = 0;
			while (true) {
				if (i7 >= 8) {
					break;
				}
				if ((units[i7].flags & 0xffff) != 0 && units[i7].flags != 1 && units[i7].active) {
					i6 = units[i7].findNearest(!units[i7].facingRight, true, true);
					units[i6].partner = i7;
					i5 = i7;
					break;
				}
				i7++;
			}
			for (int i9 = 0; i9 < 8; i9++) {
				if ((units[i9].flags & 0x7fff0000) == 0 || units[i9].flags == 65536) {
					units[i9].partner = -1;
				} else {
					if (i9 != i6) {
						units[i9].partner = i9 >= 4 ? i9 - 4 : i9 + 4;
						// The unit paired with i7 above keeps that pairing. Any other unit whose
						// counterpart is i7 takes i6's counterpart instead, so the two trade
						// partners.
						if (units[i9].partner == i5) {
							units[i9].partner = i6 >= 4 ? i6 - 4 : i6 + 4;
						}
					}
					positionUnit(i9, 12, 20, 0, 20);
				}
			}
			return;
		}
		if (i == 99) {
			for (int i10 = 0; i10 < 8; i10++) {
				if ((units[i10].flags & 0x7fff0000) != 0 && units[i10].flags != 65536) {
					// Formation slots go 3, 4, then 2 for the rest, plus 6 on the right side; each
					// slot indexes an x, y pair in brickColors.
					int i11 = units[i10].leftSide ? 0 : 6;
					if (i3 == 0) {
						i2 = 3 + i11;
					} else {
						i2 = i3 == 1 ? 4 + i11 : 2 + i11;
					}
					units[i10].animIndex = i2;
					i3++;
					positionUnit(i10, -20, 20, -10, 10);
				}
			}
		}
	}

	public static void positionUnit(int i, int i2, int i3, int i4, int i5) {
		int i6 = units[i].leftSide ? 1 : -1;
		units[i].snapped = false;
		// Random pixel offsets are turned into 8.8 fixed point, e.g. 15 becomes 3840. The x offset
		// is mirrored by side.
		int randomRange = Entity.randomRange(i2, i3) << 8;
		int randomRange2 = Entity.randomRange(i4, i5) << 8;
		// A formation slot takes precedence over a partner. Only the partner branch sets
		// positioned.
		if (units[i].animIndex != -1) {
			units[i].targetX = (randomRange * i6) + brickColors[units[i].animIndex << 1];
			units[i].targetY = randomRange2 + brickColors[(units[i].animIndex << 1) + 1];
			units[i].clampTarget();
		} else if (units[i].partner != -1) {
			units[i].targetX = units[units[i].partner].x - (i6 * randomRange);
			units[i].targetY = units[units[i].partner].y + randomRange2;
			units[i].clampTarget();
			units[i].positioned = true;
		}
	}

	/** counts the match clock down and refreshes the panel once a second */
	private static void tickTimer() {
		// While the clock is held, both timestamps track the current frame so the held time is not
		// subtracted on resume.
		if (!menuClosed || hasWinner || gameStage != -1 || activeSlot >= 0) {
			lastSave = frameStartTime;
			timerLast = frameStartTime;
			return;
		}
		// Modes up to 3 run on the clock; higher modes end on score instead.
		if (difficulty3 <= 3) {
			gameTimer -= frameStartTime - timerLast;
			timerLast = frameStartTime;
			if (gameTimer < 0L) {
				gameTimer = 0L;
			}
		}
		if (frameStartTime - lastSave >= 1000L) {
			lastSave = frameStartTime;
			Actor.refreshPanel(0, true);
			Actor.refreshFlag(airborne, 8);
		}
	}

	private static int remainingTime(int i) {
		// Selector 0 gives whole minutes, anything else gives seconds within the minute: 125000 ms
		// gives 2 and 5.
		return (int) (i == 0 ? gameTimer / 60000L : (gameTimer / 1000L) % 60L);
	}

	private static boolean checkTimerEnd() {
		if (difficulty3 <= 3) {
			if (gameTimer == 0L) {
				if (bestScores[0] > bestScores[1]) {
					currentPhase = lastPhase;
				} else if (bestScores[0] == bestScores[1]) {
					currentPhase = modeHard;
				} else {
					currentPhase = firstPhase;
				}
				return true;
			}
		} else if (bestScores[0] == defaultLimit) {
			currentPhase = lastPhase;
			// totalGames is post-decremented, so the match ends only when it was already 0 or
			// less; with 0 the first goal-limit check ends it. The phase is set even when the
			// match goes on.
			int i = totalGames;
			totalGames = i - 1;
			if (i <= 0) {
				return true;
			}
		} else if (bestScores[1] == defaultLimit) {
			currentPhase = firstPhase;
			int i2 = totalGames;
			totalGames = i2 - 1;
			if (i2 <= 0) {
				return true;
			}
		}
		return false;
	}

	private static void releaseImages() {
		releaseSprite(0);
		releaseSprite(1);
		releaseSprite(7);
		releaseSprite(10);
		releaseSprite(17);
		releaseSprite(19);
		buffer = null;
		bufferGraphics = null;
		imageFront = null;
		imageBack = null;
		centering = false;
		menuClosed = false;
	}

	private static int loadUnits(byte[] bArr, int i) {
		// Every read pre-advances the offset by 2, so the first short is at 18 and the returned
		// offset points at the last short read.
		int i2 = 16;
		for (int i3 = 0; i3 < 4; i3++) {
			i2 += 2;
			int unitType = readSignedShortBE(bArr, i2);
			if (screenState == 4) {
				Entity entity = units[i3 + i];
				i2 += 2;
				entity.clipIndex = readSignedShortBE(bArr, i2);
				Actor actor2 = units[i3 + i];
				i2 += 2;
				actor2.kind = readSignedShortBE(bArr, i2);
				Actor actor3 = units[i3 + i];
				i2 += 2;
				actor3.role = readSignedShortBE(bArr, i2);
			} else {
				// Skip the three shorts so the record layout is the same in every screen state.
				i2 += 6;
			}
			units[i3 + i].facing = i == 0 ? 0 : 1;
			units[i3 + i].animId = -1;
			units[i3 + i].setAnimation(0, units[i3 + i].facing);
			units[i3 + i].x = anchorPoints[i3 + i][0] << 8;
			units[i3 + i].y = anchorPoints[i3 + i][1] << 8;
			// Only type 0 units and the fourth unit carry a range short, so record length depends
			// on the unit type.
			if (unitType == 0) {
				i2 += 2;
				// The stored value becomes 8.8 speed: 50 gives 768 + 512 = 1280.
				units[i3 + i].range = 768 + (readSignedShortBE(bArr, i2) << 8) / 25;
			} else if (i3 == 3) {
				i2 += 2;
				units[i3 + i].range = 256 + (readSignedShortBE(bArr, i2) << 8) / 25;
			}
			i2 += 2;
			units[i3 + i].power = readSignedShortBE(bArr, i2) << 8;
			i2 += 2;
			units[i3 + i].armor = units[i3 + i].shield = readSignedShortBE(bArr, i2);
			units[i3 + i].setState(-1);
			units[i3 + i].active = false;
			units[i3 + i].soundId = i3 + i;
			units[i3 + i].baseSpeed = units[i3 + i].range;
			if (i == 0) {
				units[i3 + i].facingRight = true;
				units[i3 + i].leftSide = true;
				units[i3 + i].direction = 1;
				units[i3 + i].palette = 0 + units[i3 + i].role;
			} else {
				units[i3 + i].facingRight = false;
				units[i3 + i].leftSide = false;
				units[i3 + i].direction = 3;
				units[i3 + i].palette = 2 + units[i3 + i].role;
			}
			if (unitType == 0) {
				i2 += 2;
				units[i3 + i].boundLow = readSignedShortBE(bArr, i2);
				i2 += 2;
				units[i3 + i].boundHigh = readSignedShortBE(bArr, i2);
				// Away flags are the home flags shifted left by 16, which the 0xffff and
				// 0x7fff0000 masks rely on.
				units[i3 + i].flags = i == 0 ? 4 : 262144;
				units[i3 + i].hitRange = new int[]{-25, 25};
			} else if (unitType == 1) {
				i2 += 2;
				units[i3 + i].boundHigh = readSignedShortBE(bArr, i2);
				i2 += 2;
				int boxWidth = readSignedShortBE(bArr, i2);
				i2 += 2;
				// Stored height is scaled to 12% in 8.8: 100 gives 3072.
				int boxHalfHeight = (readSignedShortBE(bArr, i2) * 12 << 8) / 100;
				i2 += 2;
				int boxDepth = readSignedShortBE(bArr, i2);
				if (i == 0) {
					units[i3 + i].flags = 1;
				} else {
					units[i3 + i].flags = 65536;
				}
				units[i3 + i].hasBox = true;
				units[i3 + i].boundingBox = new int[]{-boxWidth << 8, -boxHalfHeight, boxDepth << 8, boxHalfHeight};
				units[i3 + i].hitRange = new int[]{-25, 25};
			}
		}
		return i2;
	}

	private static void loadLevelData() {
		// Each team's choices from saveData are applied after its record is loaded, so they
		// override the record values.
		loadUnits(unpackImage(openResource(strings[44]), homeTeam), 0);
		loadPlayerChoices(true);
		if (screenState == 4) {
			// Icons must be drawn before the away team loads, because drawUnitIcons rewrites
			// clipIndex.
			drawUnitIcons(true);
		}
		loadUnits(unpackImage(openResource(strings[44]), awayTeam), 4);
		loadPlayerChoices(false);
		if (screenState == 4) {
			drawUnitIcons(false);
			// Sprite 2 is only needed for the icon passes of both teams.
			releaseSprite(2);
		} else if (screenState == 5 && canContinue && (saveData[20] == 1 || saveData[20] == 2)) {
			// A continued game can replace the away team with record 50 plus the saved value.
			loadUnits(unpackImage(openResource(strings[44]), 50 + saveData[20]), 4);
		}
		if (screenState == 4) {
			byte[] unpackImage3 = unpackImage(openResource(strings[44]), 57);
			dialogSide = new Entity[4];
			int i5 = 2;
			for (int i6 = 0; i6 < 4; i6++) {
				i5 += 2;
				i5 += 2;
				i5 += 2;
				// Each entry is six shorts. The first two are skipped, so the first id is at
				// offset 8 and the next at 20.
				int readSignedShortBE = readSignedShortBE(unpackImage3, i5);
				dialogSide[i6] = new Entity(17, readSignedShortBE);
				Entity actor = dialogSide[i6];
				i5 += 2;
				actor.facing = readSignedShortBE(unpackImage3, i5);
				Entity actor2 = dialogSide[i6];
				i5 += 2;
				actor2.x = readSignedShortBE(unpackImage3, i5) << 8;
				Entity actor3 = dialogSide[i6];
				i5 += 2;
				actor3.y = readSignedShortBE(unpackImage3, i5) << 8;
				// Sound ids 8 to 11 follow the units' 0 to 7; the player uses 12.
				dialogSide[i6].soundId = 8 + i6;
				dialogSide[i6].hitRange = new int[]{-47, 47};
			}
		}
	}

	private static void loadPlayerChoices(boolean z) {
		int i = -1;
		int i2 = 4;
		int i3 = z ? 0 : 2;
		if (z) {
			if (homeTeam == 0) {
				i = 0;
			} else if (canContinue && saveData[20] >= 8) {
				i = 0;
				i2 = 1;
			}
		} else if (awayTeam == 0) {
			i = 4;
		}
		if (i >= 0) {
			for (int i4 = 0; i4 < i2; i4++) {
				if (screenState == 4) {
					// Save data holds 13 bytes per unit from offset 82: clip, kind, role, range,
					// then armor at +5, bounds at +6 and +7, and height at +8.
					units[i4 + i].clipIndex = saveData[82 + (i4 * 13) + 0];
				}
				units[i4 + i].kind = saveData[82 + (i4 * 13) + 1];
				units[i4 + i].role = saveData[82 + (i4 * 13) + 2];
				units[i4 + i].palette = i3 + units[i4 + i].role;
				if (i4 < 3) {
					units[i4 + i].range = 768 + ((saveData[82 + (i4 * 13) + 3] << 8) / 25);
				} else if (i4 == 3) {
					units[i4 + i].range = 256 + ((saveData[82 + (i4 * 13) + 3] << 8) / 25);
				}
				Actor actor = units[i4 + i];
				short s = saveData[82 + (i4 * 13) + 5];
				units[i4 + i].shield = s;
				actor.armor = s;
				if (i4 < 3) {
					units[i4 + i].boundLow = saveData[82 + (i4 * 13) + 6];
					units[i4 + i].boundHigh = saveData[82 + (i4 * 13) + 7];
				} else {
					units[i4 + i].boundHigh = saveData[82 + (i4 * 13) + 6];
					// The fourth unit needs a boundingBox already created by loadUnits.
					units[i4 + i].boundingBox[1] = -(((saveData[82 + (i4 * 13) + 8] << 8) * 12) / 100);
					units[i4 + i].boundingBox[3] = ((saveData[82 + (i4 * 13) + 8] << 8) * 12) / 100;
				}
			}
		}
	}

	private static void initTower() {
		player = new Player2(0, 0);
		player.x = units[0].x;
		player.y = units[0].y;
		player.speed = 0;
		player.baseSpeed = 0;
		player.spawnDir = -1;
		player.spawnLane = -1;
		player.hasBox = true;
		player.soundId = 12;
		// The player box is ±3 pixels in 8.8.
		player.boundingBox = new int[]{-768, -768, 768, 768};
	}

	private static void resetGame() {
		scriptActive = false;
		enemyXs = null;
		enemyAlive = null;
		enemyYs = null;
		bulletFired = null;
		busy = false;
		headIndex = 0;
		lastHeadIndex = headIndex;
		combo = 0;
		centering = false;
		savedSlot = 0;
		okPressed = false;
		inMenu = false;
		activeSlot = -1;
		cancelPressed = true;
		hiscoreRank = 0;
		overlayActive = false;
		selectedSlot = -1;
		phaseTimer = 0;
		bestScores = new short[2];
		countdowns = new int[2];
		meterLimits = new int[2];
		cameraBuffer = new int[45];
		cameraX = 204;
		cameraY = 30;
		airborne = false;
		eventCount = 0;
		bonusLevel = 0;
		curveData = new short[18];
		bestTime = -1;
		selectedUnit = -1;
		totalGames = 0;
		controlMode = 0;
		resetRound();
		Actor.lastTouchIndex = -1;
		Actor.ballOwner = -1;
		Actor.passCounter = 0;
		Actor.shotCounter = 0;
		Actor.foulCounter = 0;
		Actor.homeShots = 0;
		Actor.awayShots = 0;
		Actor.homeFouls = 0;
		Actor.awayFouls = 0;
		Actor.homeCorners = 0;
		Actor.awayCorners = 0;
		firstFrame2 = true;
		menuClosed = false;
		Actor.kickoffTeam = -1;
		tileGrid = new short[8][4];
		screenShake = 0;
	}

	private static void drawChoice(int i, boolean z) {
		byte[] bArr = unpackImage(openResource(strings[44]), i);
		int i2 = 2;
		// choiceBuf holds seven bytes per side: home at 0 to 6, away at 7 to 13.
		int i3 = z ? 0 : 7;
		int i4 = z ? 0 : 2;
		for (int i5 = 0; i5 < 7; i5++) {
			byte[] bArr2 = choiceBuf;
			i2 += 2;
			bArr2[i3 + i5] = (byte) readSignedShortBE(bArr, i2);
		}
		if (i == 0) {
			// Record 0 takes its seven bytes from saveData 75 to 81 instead.
			System.arraycopy(saveData, 75, choiceBuf, i3, 7);
		}
		byte choice = choiceBuf[i3 + 2];
		// Away takes its alternate value when its first value equals the home side's.
		if (!z && choice == choiceBuf[2]) {
			choice = choiceBuf[i3 + 3];
		}
		sprites[1].loadFrame(strings[39], 1 + choiceBuf[i3 + 1], choice, i4, 0);
		sprites[1].placeFrame(1, (i4 + 1) * 55 + 0, (i4 + 1) * 55 + 0, (i4 * 55) + 0);
		if ((choiceBuf[i3 + 6] & 1) != 0) {
			sprites[1].loadFrame(strings[39], 4 + choiceBuf[i3 + 1], choice, i4, 1);
		}
		if ((choiceBuf[i3 + 6] & 2) != 0) {
			hasSave = true;
			sprites[1].loadFrame(strings[39], 4 + choiceBuf[i3 + 1], choice, i4 + 1, 1);
		}
	}

	private static void drawSecondChoice(boolean z) {
		int i = z ? 0 : 7;
		int i2 = z ? 0 : 2;
		byte b = choiceBuf[i + 5];
		sprites[1].loadFrame(strings[39], 7 + choiceBuf[i + 4], b, i2, 2);
		sprites[1].placeFrame(1, (i2 + 1) * 55 + 2, (i2 + 1) * 55 + 2, (i2 * 55) + 2);
		if (choiceBuf[i + 4] == 0) {
			sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2, 3);
			sprites[1].placeFrame(1, (i2 + 1) * 55 + 3, (i2 + 1) * 55 + 3, (i2 * 55) + 3);
			return;
		}
		int i3 = 1;
		if (choiceBuf[4] != 0) {
			if (!z) {
				// Away drops a layer only when home's byte 4 is nonzero and both sides set the
				// same bit.
				if ((choiceBuf[6] & 1) != 0 && (choiceBuf[i + 6] & 1) != 0) {
					i3 = 0;
				}
			}
		}
		if (i3 != 0) {
			if ((choiceBuf[i + 6] & 1) != 0) {
				sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2, 3);
			}
		} else {
			sprites[1].placeFrame(1, (i2 * 55) + 3, (i2 * 55) + 3, 3);
		}
		int i4 = 1;
		if (choiceBuf[4] != 0) {
			if (!z) {
				if ((choiceBuf[6] & 2) != 0 && (choiceBuf[i + 6] & 2) != 0) {
					i4 = 0;
				}
			}
		}
		if (i4 != 0) {
			if ((choiceBuf[i + 6] & 2) != 0) {
				hasSave = true;
				sprites[1].loadFrame(strings[39], 9 + choiceBuf[i + 4], b, i2 + 1, 3);
			}
		} else {
			sprites[1].placeFrame(1, (i2 + 1) * 55 + 3, (i2 + 1) * 55 + 3, 58);
		}
	}

	private static void drawUnitIcons(boolean z) {
		int i = z ? 0 : 4;
		int i2 = z ? 0 : 2;
		for (int i3 = 0; i3 < 4; i3++) {
			applyPalette(2, units[i + i3].kind);
			setRowColors(2, 0, units[i + i3].role);
			sprites[2].placeBox(0, 15 + (units[i + i3].clipIndex * 8), 15 + (units[i + i3].clipIndex * 8) + 8 - 1, -1, false);
			sprites[1].placeFrame(2, (i2 + 1) * 55 + 19 + (i3 * 8), (i2 + 1) * 55 + 19 + (i3 * 8) + 8 - 1, 15 + (units[i + i3].clipIndex * 8));
			// clipIndex is overwritten with the slot, so a second call for the same team reads the
			// new values.
			units[i + i3].clipIndex = i3;
		}
		sprites[1].placeFrame(1, (i2 * sprites[1].cellWidth) + 19, (i2 * sprites[1].cellWidth) + 19 + 32 - 1, ((i2 + 1) * sprites[1].cellWidth) + 19);
	}

	private static void loadLevelState() {
		byte[] unpackImage = unpackImage(openResource(strings[44]), 58);
		int i = 2;
		for (int i2 = 0; i2 < 8; i2++) {
			i += 2;
			int readSignedShortBE = readSignedShortBE(unpackImage, i);
			if (readSignedShortBE == 171) {
				// Record value 171 is varied by an even random offset.
				readSignedShortBE += Entity.randomRange(0, 2) << 1;
			}
			units[i2].setAnimation(readSignedShortBE, units[i2].facing);
			Entity actor = units[i2];
			i += 2;
			actor.x = readSignedShortBE(unpackImage, i) << 8;
			Entity actor2 = units[i2];
			i += 2;
			actor2.y = readSignedShortBE(unpackImage, i) << 8;
		}
		units[0].flags = 8;
		units[0].setState(-1);
		// Only units 0 and 4 get the flag 8 and its away counterpart.
		units[4].flags = 524288;
		units[4].setState(-1);
		i += 2;
		i += 2;
		int readSignedShortBE2 = readSignedShortBE(unpackImage, i);
		if (readSignedShortBE2 != -1) {
			player.setState(1);
			player.spawnDir = readSignedShortBE2;
		}
		i += 2;
		cameraX = readSignedShortBE(unpackImage, i);
		i += 2;
		cameraY = readSignedShortBE(unpackImage, i);
		pressCount = 0;
		displayProgress = 50;
		difficulty2 = 0;
		spawnC = displayProgress;
		Actor.inputEnabled = true;
		endSlot = pickupCount;
		mode = 0;
		panelX = 0;
		panelY = 204;
		// Rows are rounded up in 16-pixel steps: 204 gives 13.
		panelRows = (short) (((panelY + 16) - 1) / 16);
		soundLoaded = false;
		cameraBuffer = null;
		cameraBuffer = new int[45];
		Actor.replayMode = false;
		shieldTime = 0;
	}

	/** advances the scripted sequence by one step; returns true once every unit action has finished */
	private static boolean advanceScript() {
		boolean z = true;
		if (!okPressed) {
			// Records in enemyXs are 8 shorts: action, start step, end step, unit, animation,
			// start value, end value, condition. Condition -1 matches always; otherwise it must
			// equal bossAlive.
			introStep++;
			for (int i = 0; i < navCount; i++) {
				if (!enemyAlive[i]) {
					z = false;
					short s = enemyXs[(i * 8) + 3];
					if (introStep == enemyXs[(i * 8) + 1]) {
						short s2 = enemyXs[(i * 8) + 7];
						if (s2 == -1 || s2 == (bossAlive ? 1 : 0)) {
							units[s].scriptAction = enemyXs[(i * 8) + 0];
							units[s].scriptState = 3;
							units[s].setAnimation(enemyXs[(i * 8) + 4], units[s].facing);
							units[s].scriptValue = enemyXs[(i * 8) + 5];
						}
					} else if (introStep == enemyXs[(i * 8) + 2]) {
						enemyAlive[i] = true;
						units[s].scriptState = 4;
						units[s].scriptValue = enemyXs[(i * 8) + 6];
					}
				}
			}
			// Records in enemyYs are 6 shorts: step first, condition last. The first one whose
			// step matches opens a dialog and stops the scan. Ones whose step has already passed
			// are marked done without being shown.
			for (int i3 = 0; i3 < bulletX; i3++) {
				if (!bulletFired[i3]) {
					if (introStep == enemyYs[(i3 * 6) + 0]) {
						short s5 = enemyYs[(i3 * 6) + 5];
						if (s5 == -1 || s5 == (bossAlive ? 1 : 0)) {
							bulletFired[i3] = true;
							okPressed = true;
							dragMode = i3;
							dialogCounterD = 0;
							dialogCounterC = 0;
							defaultRow = 0;
							dialogCounterA = 0;
							continueAllowed = false;
							return z;
						}
					} else if (introStep > enemyYs[(i3 * 6) + 0]) {
						bulletFired[i3] = true;
					}
				}
			}
		} else {
			// While a dialog is open the script does not advance and never reports completion.
			z = false;
		}
		return z;
	}

}
