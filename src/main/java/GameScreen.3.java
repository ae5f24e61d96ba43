import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static final short[] shortTable = { 94, 66, 101, 67, 56, 100, 98, 62, 50, 111, 89, 70, 91, 62, 111, 94, 191, 73, 38,
		69 };
	public static int screenState = 0;
	public static Graphics graphics;
	public static Display display = null;
	public static boolean running;
	public static boolean paused = false;
	public static boolean actionHeld = false;
	public static long frameStartTime;
	public static long frameCount;
	public static int pageIndex;
	public static int subPageIndex;
	public static int keyHoldFrames;
	public static Random random = new Random();
	public static Sprite[] sprites;
	public static final int[] levelPoints = { 0x2f, 11933, 0x30, 5625, 
		0x31, 12922, 0x32, 12000, 0x33, 25000, 0x34, 10313, 
	};
	public static int levelIndex2;
	public static int levelVariant;
	public static int saveSlotIndex;
	public static boolean dpadActive = true;
	public static String aboutName;
	public static String aboutText;
	static String pendingText = null;
	static int bannerMode;
	static int cameraX;
	static int cameraY;
	static int offsetX;
	static int offsetY;
	static Level[] units;
	static Actor[] buttons;
	static Actor cursor;
	static Actor[] dialogSide;
	static Player2 player;
	static Image fontImage;
	static Image bgImage;
	static Image dialogImage;
	static int introPhase;
	static int currentLevel = 0;
	static int fadeX;
	static int currentIndex2;
	static boolean canContinue;
	static boolean canSelect;
	static int mode;
	static boolean assetsReady;
	static int bestScore = 0;
	static int comboCount = 0;
	static int blinkTimer = 0;
	static int emptySlotCount = 0;
	static byte[] levelBytes = null;
	static int screenPage = 0;
	static int[] difficultyMap = { 0, 1, 4, 5, 0 };
	static final byte[] levelPairs = { 
		6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 
		23, 5, 3, 2, 29, 30, 32, 33, 36, 38 };
	static int confirmStep = 0;
	public static int overlayAnim;
	public static int difficulty;
	public static int pressCount = 0;
	public static int displayProgress = 0;
	public static int endSlot = 0;
	public static boolean firstFrame = true;
	static int lastKeyEvent;
	static int lastKey = -1;
	static int itemOffset;
	public static boolean centering;
	static String[] strings;
	public static int menuChoice;
	static int fontWidth;
	public static int[] drawOrder = new int[0xd];
	public static int[] countdowns;
	public static int[][] blinkItems;
	public static int firstItem = 0;
	public static int hoverSlot = -1;
	public static int blinkSpeed = 4;
	public static int colorMask = 0xff00;
	public static int flashFrames = -1;
	public static long delayTicks;
	public static int difficulty3;
	public static final int[] timeLimits = { 
		180000, 300000, 420000, 600000, 0x3, 0x5, 0xa, 0xf };
	public static int defaultLimit = 5;
	public static int roundsWon = 0;
	public static int roundsPlayed = 0;
	static boolean inMenu;
	static int gameStage;
	public static int controlMode = -1;
	public static int hiscoreRank;
	public static String emptyLabel;
	public static int lastSlot;
	static byte[] saveData;
	static boolean saveDirty;
	public static int teamIndex;
	public static int exitTimer;

	private static void drawLevelSelect2() {
		// The first call only loads the map sprite and returns, so drawing starts on the following
		// frame. A finished run (stage 13) is rewound here the same way as in drawSaveOption, and
		// both must stay in step.
		if (sprites[24] == null) {
			sprites[24] = new Sprite(unpackImage(openResource(strings[33]), 0), 0);
			sprites[24].initFrames(0, 0, -1, -1, true);
			if (saveData[20] == 13) {
				saveData[20] = 3;
				if (saveData[19] == 0) {
					saveData[20] = 1;
				}
				saveData[71] = 0;
				saveData[72] = 0;
				resetLevelData();
			}
			return;
		}
		if (levelBytes == null) {
			byte[] data = unpackImage(openResource(strings[44]), 74);
			levelBytes = new byte[104];
			System.arraycopy(data, 0, levelBytes, 0, levelBytes.length);
		}
		int category = -1;
		int progress = 0;
		int stageCount = 0;
		if (screenPage != 2) {
			sprites[24].paintFrame(graphics, 0, 102, 30, 0, 0, 0, 0, -1);
			drawPanel(0, -1, 0, 135, 204, 65);
			// saveData[20] runs in three groups: 1-2, 3-7 and 8-12. progress is the position
			// within the group and stageCount is the group's size. Stage 5 or 10 takes category 2
			// instead when its flag at 71 or 72 is still clear.
			if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
				category = 2;
				drawWrappedText(strings[84], 102, 25, 16);
				stageCount = 5;
				if (saveData[20] == 5) {
					progress = saveData[20] - 3;
				} else {
					progress = saveData[20] - 8;
				}
			} else if (saveData[20] < 3) {
				category = 0;
				drawWrappedText(strings[191], 102, 25, 16);
				progress = saveData[20] - 1;
				stageCount = 2;
			} else if (saveData[20] < 8) {
				category = 0;
				drawWrappedText(strings[193], 102, 25, 16);
				progress = saveData[20] - 3;
				stageCount = 5;
			} else if (saveData[20] < 13) {
				category = 3;
				drawWrappedText(strings[194], 102, 25, 16);
				progress = saveData[20] - 8;
				stageCount = 5;
			}
			// saveData[66..70] hold 1-based entries written by resetLevelData. That is why fadeX
			// has 1 subtracted wherever it indexes strings or frames.
			fadeX = saveData[66 + progress];
			String opponentName = category != 3 ? emptyLabel : strings[saveData[73] + 237 + 41 - 1];
			if (category != 2) {
				drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(opponentName).append(" |0").append(strings[179])
						.append(" |1").append(strings[237 + fadeX - 1]).toString(), 116, 300, -16776960);
			} else {
				drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 116, 300, -16776960);
			}
			int levelSlot = fadeX - 1;
			int mapPoint;
			if (saveData[20] < 3) {
				mapPoint = saveData[73] + 40;
			} else {
				// mapPoint - 40 indexes the (x, y) pairs of shortTable. The table holds 10 points,
				// so this value must stay in 0..9.
				mapPoint = readUnsignedShortBE(levelBytes, 4 + levelSlot * 2);
			}
			drawSprite(24, mapPoint - 40, frameCount, 102, 30, 0, -1);
			graphics.setColor(65280);
			// the marker label goes left of the pin for point 8, right of it otherwise
			if (mapPoint - 40 == 8) {
				// Point 8 sits at x 191. A panel placed to the right at x + 10 with width 15 would
				// run to 216, past the 204-pixel screen.
				drawLineAt(shortTable[(mapPoint - 40) * 2], shortTable[(mapPoint - 40) * 2 + 1], shortTable[(mapPoint - 40) * 2] - 10, shortTable[(mapPoint - 40) * 2 + 1] - 10);
				drawPanel(65280, -1, shortTable[(mapPoint - 40) * 2] - 24, shortTable[(mapPoint - 40) * 2 + 1] - 21, 15, 12);
				sprites[22].drawFrame(graphics, fadeX - 1, shortTable[(mapPoint - 40) * 2] - 23, shortTable[(mapPoint - 40) * 2 + 1] - 20, 0, 0, -1);
			} else {
				drawLineAt(shortTable[(mapPoint - 40) * 2], shortTable[(mapPoint - 40) * 2 + 1], shortTable[(mapPoint - 40) * 2] + 10, shortTable[(mapPoint - 40) * 2 + 1] - 10);
				drawPanel(65280, -1, shortTable[(mapPoint - 40) * 2] + 10, shortTable[(mapPoint - 40) * 2 + 1] - 21, 15, 12);
				sprites[22].drawFrame(graphics, fadeX - 1, shortTable[(mapPoint - 40) * 2] + 11, shortTable[(mapPoint - 40) * 2 + 1] - 20, 0, 0, -1);
			}
		} else {
			drawWrappedText(strings[135], 102, 87, 16);
			drawMessage(true, 79, 75);
		}
		if (screenPage == 0) {
			int x = 30;
			for (int stage = 0; stage < stageCount; stage++) {
				sprites[22].drawFrame(graphics, saveData[66 + stage] - 1, x, 140, 0, 0, -1);
				if (stage < stageCount - 1) {
					sprites[22].drawFrame(graphics, 60, x + 18, 142, 0, 0, -1);
				}
				if (stage < progress) {
					sprites[22].drawFrame(graphics, 61, x, 140, 0, 0, -1);
				}
				x += 30;
			}
			drawMenuItems(0);
			int total;
			// The total blinks, shown for 4 frames out of every 8.
			if ((total = computeRecordTotal()) > 0 && frameCount % 8L < 4L) {
				drawWrappedText(new StringBuffer().append("(").append(total).append(")").toString(), 25 + fontWidth + 5, 178, 8192);
			}
			drawMessage(true, 79, 75);
		} else if (screenPage == 1) {
			if (category == 2) {
				drawWrappedText(strings[140], 102, 140, 16);
			} else {
				int titleIndex = -1;
				if (saveData[20] < 3) {
					titleIndex = 191;
				}
				if (saveData[20] < 8 && saveData[20] >= 3) {
					titleIndex = 197 + saveData[20] - 3;
				} else if (saveData[20] >= 8) {
					titleIndex = 197 + saveData[20] - 8;
				}
				if (titleIndex > 0) {
					if (titleIndex == 191) {
						drawWrappedText(new StringBuffer().append(strings[titleIndex]).append(" ").append(progress + 1).toString(), 102, 140, 16);
					} else {
						drawWrappedText(strings[titleIndex], 102, 140, 16);
					}
				}
				drawWrappedText(strings[180], 30, 160, 8192);
				drawWrappedText(strings[181], 30, 175, 8192);
				if (difficulty3 <= 3) {
					drawWrappedText(strings[182], 174, 160, 8224);
				} else {
					drawWrappedText(strings[183], 174, 160, 8224);
				}
				drawWrappedText(strings[58 + difficulty3], 174, 175, 8224);
			}
			drawMessage(true, 79, -1);
		}
		// screenPage 2 is entered only from page 0. It is left either back to page 0 or out
		// through screen 24.
		if (isKeyPressed(1048576)) {
			if (screenPage == 0) {
				screenPage = 2;
				clearKeyState();
				return;
			}
			if (screenPage == 2) {
				screenPage = 0;
				return;
			}
		} else {
			if (isKeyPressed(2105360)) {
				if (screenPage == 2) {
					setScreen(24, 0);
					releaseSprite(24);
					clearKeyState();
					return;
				}
				if (menuChoice == 1) {
					setScreen(67, 0);
					copyStats(-1);
					teamIndex = 0;
					exitTimer = 5;
					saveDirty = false;
					return;
				}
				if (screenPage == 0) {
					screenPage = 1;
					// difficultyMap holds one entry per stage position, so progress must stay in
					// 0..4. Values up to 3 index the millisecond limits and larger values index
					// the counts. For example, progress 0 gives 180000 ms and progress 2 gives 3.
					difficulty3 = difficultyMap[progress];
					// the first four entries are times in milliseconds, the rest are counts
					if (difficulty3 <= 3) {
						delayTicks = timeLimits[difficulty3];
						return;
					}
					defaultLimit = timeLimits[difficulty3];
					return;
				}
				if (category == 2) {
					mode = 16;
					fadeX = saveData[66];
					levelIndex2 = 0;
					levelVariant = 0;
					gameStage = -1;
					endSlot = saveData[65];
				} else if (category == 0 || category == 3) {
					mode = 4;
					levelIndex2 = Actor.randomRange(0, 3);
					levelVariant = Actor.randomRange(0, 3);
					// Variant 1 is allowed only once saveData[64] reaches 1 for level index 2 and
					// above, 6 for index 1, and 11 for index 0. Otherwise it is redrawn, and
					// doubling the roll keeps the new variant even.
					if (levelVariant == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelIndex2 < 2 || saveData[64] < 11 && levelIndex2 == 0)) {
						levelVariant = Actor.randomRange(0, 2) * 2;
					}
					defaultLimit = timeLimits[difficulty3];
					gameStage = -1;
				}
				if (category != -1) {
					currentIndex2 = saveData[20] < 8 ? 0 : saveData[73] + 41;
					lastSlot = saveData[18];
					setScreen(91, 0);
					canContinue = true;
				}
				releaseSprite(24);
				return;
			}
			if (isKeyPressed(1025) && screenPage == 0) {
				// Adding 2 before the modulo keeps the result non-negative. With two choices this
				// toggles between 0 and 1.
				menuChoice = (menuChoice + 2 - 1) % 2;
				return;
			}
			if (isKeyPressed(65538) && screenPage == 0) {
				menuChoice = (menuChoice + 1) % 2;
			}
		}
	}

	private static void resetLevelData() {
		if (saveData[20] == 1) {
			// saveData[73] selects one of the 10 pairs in levelPairs, so it must be in 0..9.
			saveData[66] = (byte) (levelPairs[saveData[73] * 2] + 1);
			saveData[67] = (byte) (levelPairs[saveData[73] * 2 + 1] + 1);
		} else if (saveData[20] == 3) {
			for (int slot = 0; slot <= 4; slot++) {
				// Slot 0 draws from the band starting at 33 and slot 4 from the band starting at
				// 1, with bands eight apart. The stored values are 1-based.
				saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.randomRange(0, 8) + 1);
			}
		} else if (saveData[20] == 8) {
			for (int slot = 0; slot <= 4; slot++) {
				// The band must contain some value other than saveData[73], or the loop below
				// never ends.
				byte pick;
				// draw again until the pick differs from the player's own entry
				while ((pick = (byte) Actor.randomRange((4 - slot) * 2, (4 - slot) * 2 + 2)) == saveData[73]) {}
				saveData[66 + slot] = (byte) (pick + 40 + 1);
			}
		}
		openRecords(true);
	}

	private static void drawSaveOption() {
		if (saveData[20] == 13) {
			if (roundsWon == roundsPlayed) {
				if (confirmStep == 0) {
					drawWrappedText(strings[185], 102, 110, 16);
					drawWrappedText(strings[186], 102, 60, 16);
				} else {
					drawWrappedText(new StringBuffer().append(strings[188]).append(" ").append(strings[190]).toString(), 102, 60, -1040187120);
				}
			} else if (confirmStep == 0) {
				drawWrappedText(strings[187], 102, 60, 16);
			} else {
				drawWrappedText(new StringBuffer().append(strings[189]).append(" ").append(strings[190]).toString(), 102, 60, -1040187120);
			}
		} else if (saveData[20] == 8) {
			if (confirmStep == 0) {
				if (roundsWon == roundsPlayed) {
					drawWrappedText(strings[185], 102, 110, 16);
				}
				drawWrappedText(strings[186], 102, 60, 16);
			} else {
				drawFormattedString(196, 102, 60, -1040187120);
			}
		} else if (saveData[20] == 3) {
			if (confirmStep == 0) {
				drawWrappedText(strings[186], 102, 60, 16);
			} else {
				drawWrappedText(strings[195], 102, 60, -1040187120);
			}
		}
		drawMessage(true, 74, -1);
		if (isKeyPressed(2105360)) {
			if (confirmStep == 1) {
				if (saveData[20] == 13) {
					saveData[20] = 3;
					if (saveData[19] == 0) {
						saveData[20] = 1;
					}
					saveData[71] = 0;
					saveData[72] = 0;
				}
				resetLevelData();
				setScreen(76, 0);
				return;
			}
			// Two presses are needed. The first only sets confirmStep and swaps in the second
			// text; the second rewinds the stage and leaves. confirmStep is not cleared here.
			confirmStep = 1;
		}
	}

	private static void updateTitle() {
		drawFrame(false);
		drawLocalizedString(124);
		drawMessage(false, -1, -1);
		if (isKeyPressed(1048576)) {
			if (canSelect) {
				startNewGame(true);
				return;
			}
			if (canContinue) {
				saveData[20] = 1;
				resetLevelData();
				setScreen(76, 0);
				return;
			}
		} else if (isKeyPressed(2105360)) {
			resetMatch();
			if (canSelect) {
				saveData[5] = 1;
				openRecords(true);
			}
		}
	}

	private static void releaseSprite(int i) {
		if (sprites[i] != null) {
			sprites[i].release();
		}
		// The slot is cleared unconditionally, so this may be called on an empty slot.
		sprites[i] = null;
	}

	private static void drawGameField(boolean active) {
		setClipRect(graphics, 0, 19, 204, 185);
		if (Level.effectPending) {
			if (units[currentLevel].type == 1) {
				drawSprite(7, 2, frameCount, Actor.toScreenX(units[currentLevel].posX), Actor.toScreenY(units[currentLevel].posY), 0, -1);
			} else if (units[currentLevel].type == 3) {
				drawSprite(7, 3, frameCount, Actor.toScreenX(units[currentLevel].posX), Actor.toScreenY(units[currentLevel].posY), 0, -1);
			}
			// The effect is drawn for a single frame and then cleared.
			Level.effectPending = false;
		}
		// drawOrder is sorted before painting, and later entries overlap earlier ones. Entries 0-7
		// are units, 8-11 are dialogSide, and 12 is the player.
		sortIndicesByScore();
		for (int slot = 0; slot < drawOrder.length; slot++) {
			if (drawOrder[slot] < 8) {
				units[drawOrder[slot]].draw(graphics, active && Level.pauseState == 0);
			} else if (drawOrder[slot] < 12) {
				dialogSide[drawOrder[slot] - 8].draw(graphics, active);
			} else {
				player.draw(graphics, active && Level.pauseState == 0);
			}
		}
		if (active) {
			if (countdowns[0] >= 100 && !Level.locked && !centering && player.targetIndex >= 0 && player.targetIndex <= 7
					&& units[player.targetIndex].status == 2 && units[player.targetIndex].action != 20
					&& units[player.targetIndex].action != 21 && player.state == 1) {
				drawSprite(7, 31, frameCount, 204, 204, 0, -1);
			}
			if (mode != 16) {
				renderStatusBar();
			} else if (mode == 16 && difficulty <= 1) {
				drawHud();
			}
			if (overlayAnim >= 0) {
				if (gameStage >= 0 && overlayAnim >= 1 && overlayAnim <= 24 && overlayAnim % 3 != 0) {
					// While a stage runs, the value is rounded up to the next multiple of 3, so 4
					// becomes 6 and 7 becomes 9. Values that are already multiples of 3 are left
					// alone.
					overlayAnim = (overlayAnim / 3 + 1) * 3;
				}
				if (controlMode >= 0 && (overlayAnim == 1 || overlayAnim == 2 || overlayAnim >= 13 && overlayAnim <= 21)) {
					overlayAnim = -1;
				} else {
					buttons[0].setAnimation(overlayAnim, 0);
					if (!buttons[0].animEnded) {
						// The shift binds after the additions, so the whole position is turned
						// into 8-bit fixed point. 102 is the centre of the 204-pixel view.
						buttons[0].posX = cameraX + 102 + sprites[10].getFrameOffsetX(buttons[0].animId, buttons[0].frameIndex) << 8;
						buttons[0].posY = cameraY + 102 + sprites[10].getFrameOffsetY(buttons[0].animId, buttons[0].frameIndex) << 8;
						buttons[0].draw(graphics, true);
					} else {
						overlayAnim = -1;
						buttons[0].animEnded = false;
					}
				}
			}
			sprites[7].paintFrame(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
		}
		if (inMenu) {
			cursor.draw(graphics, active);
		}
		if (hiscoreRank >= 0) {
			// This blanks the band uncovered by the offset. offsetX -6 clears x 0..5 and offsetX 6
			// clears x 198..203; offsetY works the same way vertically.
			drawPanel(0, -1, offsetX < 0 ? 0 : 204 - offsetX, 0, offsetX < 0 ? -offsetX : offsetX, 204);
			drawPanel(0, -1, 0, offsetY < 0 ? 0 : 204 - offsetY, 204, offsetY < 0 ? -offsetY : offsetY);
		}
	}

	private static void drawHud() {
		drawPanel(5904640, -1, 0, 160, 204, 29);
		graphics.setColor(993109);
		drawLineAt(0, 160, 204, 160);
		drawLineAt(0, 188, 204, 188);
		graphics.setColor(7834029);
		drawLineAt(0, 161, 204, 161);
		drawLineAt(0, 187, 204, 187);
		graphics.setColor(4149626);
		drawLineAt(0, 162, 204, 162);
		drawLineAt(0, 186, 204, 186);
		graphics.setColor(2505577);
		drawLineAt(0, 163, 204, 163);
		drawLineAt(0, 185, 204, 185);
		graphics.setColor(1388125);
		drawLineAt(0, 164, 204, 164);
		drawLineAt(0, 184, 204, 184);
		drawSprite(7, 21, frameCount, 102, 262, 0, -1);
		if (updateRound()) {
			// hoverSlot plays animation 22 once, one frame per call, and then returns to -1.
			if (hoverSlot >= 0) {
				drawSprite(7, 22, hoverSlot, 102, 262, 0, -1);
				hoverSlot++;
				if (hoverSlot >= sprites[7].getFrameCount(22)) {
					hoverSlot = -1;
				}
			}
			for (int item = firstItem; item < blinkItems.length; item++) {
				if (blinkItems[item][2] == 1) {
					if (blinkItems[item][0] >= 0) {
						graphics.setColor(13395524);
						drawRoundedBox(blinkItems[item][1] + 9, 168, blinkSpeed * 8, 17, 11, 11);
						graphics.setColor(16685414);
						drawRoundedBox(blinkItems[item][1] + 12, 171, blinkSpeed * 8 - 6, 11, 11, 11);
					} else if (keyHoldFrames > 0 && keyHoldFrames <= 6) {
						setClipRect(graphics, 48, 160, 100, 60);
						graphics.setColor(frameCount % 2L == 1L ? 13395524 : 16685414);
						drawRoundedBox(44, 168, blinkSpeed * 8 + blinkItems[item][1] + 9 - 44, 17, 11, 11);
						graphics.setColor(frameCount % 2L == 0L ? 13395524 : 16685414);
						drawRoundedBox(47, 171, blinkSpeed * 8 - 6 + blinkItems[item][1] + 12 - 47, 11, 11, 11);
						setClipRect(graphics, 0, 0, 204, 204);
					}
				}
				if (blinkItems[item][0] >= 0) {
					drawSprite(7, blinkItems[item][0], frameCount, blinkItems[item][1], 165, 0, -1);
				}
			}
			drawSprite(7, 21, frameCount, 102, 262, 0, -1);
		} else if (flashFrames > 0) {
			if (flashFrames % 2 == 0) {
				drawPanel(colorMask, -1, 0, 160, 204, 29);
				graphics.setColor(993109);
				drawLineAt(0, 160, 204, 160);
				drawLineAt(0, 188, 204, 188);
				graphics.setColor(7834029);
				drawLineAt(0, 161, 204, 161);
				drawLineAt(0, 187, 204, 187);
				graphics.setColor(4149626);
				drawLineAt(0, 162, 204, 162);
				drawLineAt(0, 186, 204, 186);
				graphics.setColor(2505577);
				drawLineAt(0, 163, 204, 163);
				drawLineAt(0, 185, 204, 185);
				graphics.setColor(1388125);
				drawLineAt(0, 164, 204, 164);
				drawLineAt(0, 184, 204, 184);
			}
			flashFrames--;
		}
		// while the bar is still moving, every other frame uses the highlighted colours
		int colorShift = displayProgress != pressCount && frameCount % 2L == 0L ? 5 : 0;
		// The bar moves toward pressCount by a fifth of the gap each frame and snaps once the gap
		// is under 5. Going from 0 toward 100 it shows 20, 36, 48 and so on.
		if (pressCount - displayProgress > -5 && pressCount - displayProgress < 5) {
			displayProgress = pressCount;
		} else {
			displayProgress += (pressCount - displayProgress) / 5;
		}
		drawPanel(0, 16777215, 50, 14, 103, 7);
		// colorShift 5 selects the second half of the Palette tables, so emptyColors needs at
		// least 10 entries and filledColors at least 8.
		drawPanel(Palette.emptyColors[4 + colorShift], -1, 52, 15, 100, 5);
		// The filled width is split into three colour bands and the last band takes the remainder.
		// With displayProgress 50 the bands are 16, 16 and 18 pixels wide, starting at x 52, 68
		// and 84. The bar is 100 pixels wide, so displayProgress must stay within 0..100.
		int filledPart = displayProgress / 3 * 100 / 100;
		for (int part = 0; part < 3; part++) {
			if (part == 2) {
				drawPanel(Palette.filledColors[part + colorShift], -1, 52 + part * filledPart, 15, displayProgress * 100 / 100 - 2 * filledPart, 5);
			} else {
				drawPanel(Palette.filledColors[part + colorShift], -1, 52 + part * filledPart, 15, filledPart, 5);
			}
		}
		int emptyPart = (100 - displayProgress) / 3 * 100 / 100;
		for (int part = 0; part < 3; part++) {
			if (part == 2) {
				drawPanel(Palette.emptyColors[part + colorShift], -1, 52 + displayProgress * 100 / 100 + part * emptyPart, 15, (100 - displayProgress) * 100 / 100 - 2 * emptyPart, 5);
			} else {
				drawPanel(Palette.emptyColors[part + colorShift], -1, 52 + displayProgress * 100 / 100 + part * emptyPart, 15, emptyPart, 5);
			}
		}
		drawSprite(7, 25, frameCount, 52 + displayProgress * 100 / 100, 17, 0, -1);
	}

	private static void loadAssets() {
		// The first call only clears the screen, so a frame is shown before the loading work
		// starts.
		if (firstFrame) {
			firstFrame = false;
			drawPanel(0, -1, 0, 0, 204, 204);
			return;
		}
		try {
			openRecords(false);
			openRecords(true);
			loadResources();
			fontImage = Image.createImage(strings[45]);
			bgImage = Image.createImage(strings[46]);
		} catch (Exception e) {
			return;
		} finally {
			screenState = 1;
		}
	}

	private static void loadStage() {
		try {
			if (introPhase != 0) {
				if (introPhase == 1) {
					sprites = new Sprite[31];
					sprites[8] = new Sprite(unpackImage(openResource(strings[18]), 0), 0);
					sprites[8].loadImage(strings[18], 3);
					sprites[18] = new Sprite(unpackImage(openResource(strings[28]), 0), 0);
					sprites[18].loadImage(strings[28], 1);
					sprites[20] = new Sprite(unpackImage(openResource(strings[30]), 0), 0);
					sprites[20].loadImage(strings[30], 2);
					MusicPlayer.preloadSounds(3);
					MusicPlayer.preloadSounds(13);
				} else if (introPhase == 2) {
					initSprites2();
					loadRecords();
					dialogImage = Image.createImage("/splash.png");
				}
			}
			// An exception skips this increment, so a failed phase is retried on the next call.
			introPhase++;
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void updateGameOver() {
		drawPanel(0, -1, 0, 0, 204, 204);
		drawLocalizedString(133);
		drawMessage(true, 73, 76);
		if (isKeyPressed(2105360)) {
			screenState = 29;
			frameCount = 0L;
			saveData[1] = 1;
			queueKey(0);
		} else if (isKeyPressed(1048576)) {
			screenState = 29;
			saveData[1] = 0;
			frameCount = 0L;
		}
		collectGarbage();
	}

	private static void drawSplashIntro() {
		int left = 208 - bgImage.getWidth() >> 1;
		int top = 208 - bgImage.getHeight() >> 1;
		drawPanel(0, -1, 0, 0, 204, 204);
		// lastKeyEvent counts frames here. Under 16 the logo flickers, 16-19 are blank, 20-39 show
		// the still logo while loading, 40-51 show the wave, and at 52 the images are freed and
		// the screen moves to state 2.
		if (lastKeyEvent < 16) {
			// flickering logo with random scratch lines
			if (random.nextInt() % 20 == 0) {
				return;
			}
			// nextInt can be negative, so each jitter is -1, 0 or 1.
			int glitch = random.nextInt() % 3 == 0 ? 1 : 0;
			int jitterX = random.nextInt() % 2 * glitch;
			int jitterY = random.nextInt() % 2 * glitch;
			// Only every second row is painted, each through a one-pixel clip.
			for (int row = 0; row < bgImage.getHeight(); row += 2) {
				setClipRect(graphics, left + jitterX, top + row + jitterY, 140, 1);
				drawImageAt(bgImage, left + jitterX, top + jitterY);
			}
			int lineCount = (random.nextInt() & 0xff) % 3;
			for (int line = 0; line < lineCount; line++) {
				graphics.setColor(5526098);
				// Masking first keeps the value in 0..255, so the modulo gives 0..203.
				int startX = (random.nextInt() & 0xff) % 204;
				int startY = (random.nextInt() & 0xff) % 204;
				int dx1 = random.nextInt() % 12;
				int dy1 = random.nextInt() % 12;
				int dx2 = random.nextInt() % 12;
				int dy2 = random.nextInt() % 12;
				setClipRect(graphics, 0, 0, 204, 204);
				drawLineAt(startX, startY, startX + dx1, startY + dy1);
				if (glitch == 1) {
					drawLineAt(startX + dx1, startY + dy1, startX + dx1 + dx2, startY + dy1 + dy2);
				}
			}
		} else if (lastKeyEvent >= 20) {
			if (lastKeyEvent < 40) {
				drawImageAt(fontImage, left, top);
				if (introPhase < 3) {
					loadStage();
				}
			} else if (lastKeyEvent < 48) {
				// wave distortion growing line by line
				int shift = 0;
				lastKey = -1;
				// shift bounces between -9 and 9, one pixel per row, with lastKey as its step. The
				// amplitude grows with the frame count and reaches full size at frame 45.
				for (int row = 0; row < fontImage.getHeight(); row++) {
					setClipRect(graphics, left + shift * (lastKeyEvent - 40) / 5, top + row, 140, 1);
					drawImageAt(fontImage, left + shift * (lastKeyEvent - 40) / 5, top);
					if ((shift += lastKey) <= -9) {
						lastKey = 1;
					}
					if (shift >= 9) {
						lastKey = -1;
					}
				}
			} else if (lastKeyEvent < 52) {
				int shift = 0;
				lastKey = -1;
				for (int row = 0; row < fontImage.getHeight(); row++) {
					if ((shift += lastKey) <= -9) {
						lastKey = 1;
					}
					if (shift >= 9) {
						lastKey = -1;
					}
					// itemOffset grows by 3 for each row outside the band, so the drawn band keeps
					// narrowing.
					if (row >= itemOffset && row <= 36 - itemOffset) {
						setClipRect(graphics, left + shift * (lastKeyEvent - 48) * 20, top + row, 140, 1);
						drawImageAt(fontImage, left + shift * (lastKeyEvent - 48) * 20, top);
					} else {
						itemOffset += 3;
					}
				}
			} else if (lastKeyEvent == 52) {
				fontImage = null;
				bgImage = null;
				introPhase = 0;
				screenState = 2;
			}
		}
		lastKeyEvent++;
	}

}
