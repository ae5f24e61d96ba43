/*
 * Runs the per-unit logic of a team game on static parallel arrays indexed by unit, where indexA
 * maps a slot 0–7 to a unit and laneIndex maps a unit back to its slot. Slots 0–3 form one side
 * and 4–7 the other, and carIsAi chooses which range counts as a unit's own side. pickTarget tests
 * conditions and can leave a slot in markTargets or lastCarIndex, which updateUnitMove then reads
 * according to buttonMask. resolveCollision keeps cars on the field and separates overlaps, the
 * draw helpers add markers, and applyHitEffects, adjustHealth and addScore change accuracy and the
 * two scores.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
	
	/**
	 * Only costLevels[0] is read here, as the cap above minX in adjustHealth.
	 */
	public static final int[] costLevels = new int[] { 20, 30, 40 };
	public static final int[] thresholds = new int[] { 30, 60, 100 };
	public static final int[] ballRadii;
	public static long currentTime;
	public static long frameCounter;
	public static int cameraX;
	public static int cameraY2;
	public static int cameraZ;
	public static SpriteSheet[] sprites;
	public static int cameraMode2;
	static int difficulty;
	/**
	 * Slot-to-unit map; used as indexA[k] for every slot loop.
	 */
	static int[] indexA;
	static int playerIndex;
	static Image backImage;
	static int animStep;
	public static boolean demoMode;
	public static int hoverIndex;
	/**
	 * Index 0 is the home side and index 1 the other side, as chosen by addScore.
	 */
	public static int[] scores;
	public static int[][] chanceTable;
	public static int lastHighlight;
	public static int boostFuel;
	public static boolean busy;
	public static int goalCooldown;
	protected static byte[] mapData;
	public static char[] charBuffer;
	public static final int[][] spriteFrames;
	public static int[] spriteIds;
	public static int[] actionCodes;
	public static int[] animIds;
	public static int[] hiddenFlags;
	public static boolean[] activeFlags;
	public static int[] posX;
	public static int[] posY;
	public static int[] laneIndex;
	public static int[] aiMode;
	public static int[] deltaX;
	public static int[] deltaY;
	public static int[] carFlags;
	public static boolean[] carIsAi;
	public static boolean[] flipped;
	public static int[] markTargets;
	public static int[] stepSize;
	public static int[] minX;
	public static int[] accuracy;
	public static int[] directions;
	public static int[][] carOffsets;
	public static boolean[] attacksRight;
	public static boolean paused;
	public static int buttonMask;
	/**
	 * Slot chosen by pickTarget flag 65536 and read by updateUnitMove; -1 means no slot is held.
	 */
	static int lastCarIndex;

	// Checks the condition selected by flag for the given unit; some flags store the chosen slot in markTargets.
	private static boolean pickTarget(int unit, int flag) {
		boolean found = false;
		// The own-side loops run while k < last, so they cover slots 0–2 or 4–6 and never slot 3
		// or 7.
		int first = carIsAi[unit] ? 0 : 4;
		int last = carIsAi[unit] ? 3 : 7;
		if (flag == 16) {
			for (int k = first; k < last; k++) {
				// A mate qualifies only if it trails by more than 19200 against the attack
				// direction; for example, with attacksRight and posX 60000, the mate needs x <
				// 40800.
				if (k != laneIndex[unit] && ((attacksRight[unit] && posX[indexA[k]] < posX[unit] - 19200)
						|| (!attacksRight[unit] && posX[indexA[k]] > posX[unit] + 19200))) {
					markTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 2048) {
			for (int k = first; k < last; k++) {
				if (k != laneIndex[unit] && distanceSquared(posX[unit], posY[unit], posX[indexA[k]], posY[indexA[k]]) > 2500 && posX[indexA[k]] > 26112 && posX[indexA[k]] < 80896) {
					markTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 4096) {
			for (int k = first; k < last; k++) {
				// This uses a wider distance threshold than flag 2048 and also requires
				// findNearbyMate for that mate.
				if (k != laneIndex[unit] && distanceSquared(posX[unit], posY[unit], posX[indexA[k]], posY[indexA[k]]) > 3844 && posX[indexA[k]] > 26112 && posX[indexA[k]] < 80896
						&& findNearbyMate(indexA[k], 3, posX[indexA[k]], posY[indexA[k]])) {
					markTargets[unit] = k;
					return true;
				}
			}
		} else if (flag == 32768) {
			int from = carIsAi[unit] ? 4 : 0;
			int to = carIsAi[unit] ? 7 : 3;
			// setUnitAnimation runs for every opposing unit once this test passes, even if found
			// later turns false.
			if (differs(posX[unit] > 56320, attacksRight[unit]) && posY[unit] > 17664 && posY[unit] < 25344) {
				found = true;
				for (int k = from; k < to; k++) {
					setUnitAnimation(indexA[k], 10, actionCodes[unit]);
					if (differs(attacksRight[unit], posX[indexA[k]] > posX[unit])) {
						found = false;
					}
				}
			}
		} else if (flag == 65536) {
			int from = carIsAi[unit] ? 4 : 0;
			int to = carIsAi[unit] ? 7 : 3;
			int bestGap = Integer.MAX_VALUE;
			int count = 0;
			for (int k = from; k < to; k++) {
				int gap;
				// gap is how far an opposing unit lies ahead in the attack direction. With gaps
				// 13000 and 20000, count is 2 and lastCarIndex takes the 13000 slot, so found
				// becomes true.
				if ((gap = attacksRight[unit] ? posX[indexA[k]] - posX[unit] : posX[unit] - posX[indexA[k]]) > 12800) {
					count++;
					if (gap < bestGap) {
						lastCarIndex = k;
						bestGap = gap;
					}
				}
			}
			found = count > 1;
		} else if (flag == 131072 && posX[unit] - 56320 < 14848 && posX[unit] - 56320 > -8704 && posY[unit] - 23040 < 8704 && posY[unit] - 23040 > -8704) {
			found = true;
		}
		return found;
	}
	
	private static void updateUnitMove(int unit) {
		// Case 4096 applies only to the unit whose slot pickTarget stored. lastCarIndex is cleared
		// once activeFlags reports the animation done.
		if (buttonMask == 4096 && lastCarIndex == laneIndex[unit]) {
			setUnitAnimation(unit, 90, actionCodes[unit]);
			if (activeFlags[unit]) {
				lastCarIndex = -1;
				return;
			}
		} else if (buttonMask == 32768 && lastCarIndex != -1) {
			if (animIds[unit] == 10) {
				// While the unit is still more than 1792 behind the target, it faces forward and
				// closes the y gap by stepSize per call. If the y gap is already within stepSize,
				// nothing moves this call.
				if ((!attacksRight[unit] && posX[unit] > posX[indexA[lastCarIndex]] + 1792) || (attacksRight[unit] && posX[unit] < posX[indexA[lastCarIndex]] - 1792)) {
					directions[unit] = attacksRight[unit] ? 1 : 3;
					actionCodes[unit] = attacksRight[unit] ? 0 : 1;
					if (posY[unit] < posY[indexA[lastCarIndex]] - stepSize[unit]) {
						posY[unit] += stepSize[unit];
						return;
					}
					if (posY[unit] > posY[indexA[lastCarIndex]] + stepSize[unit]) {
						posY[unit] -= stepSize[unit];
						return;
					}
				} else if (posY[unit] > posY[indexA[lastCarIndex]] - 2304 && posY[unit] < posY[indexA[lastCarIndex]] + 2304) {
					goalCooldown = 3;
					setUnitAnimation(unit, 89, actionCodes[unit]);
					return;
				}
			} else if (animIds[unit] == 89) {
				movePlayer(unit);
				if (activeFlags[unit]) {
					setUnitAnimation(unit, 0, actionCodes[unit]);
					return;
				}
			}
		} else if (buttonMask == 65536) {
			if (animIds[unit] == 10 && boundsOverlap(unit, null, playerIndex)) {
				// The unit picks 94 when it lies below the player (larger posY) and 93 otherwise.
				setUnitAnimation(unit, posY[unit] > posY[playerIndex] ? 94 : 93, actionCodes[unit]);
				return;
			}
			if (animIds[unit] == 93 || animIds[unit] == 94) {
				movePlayer(unit);
				if (activeFlags[unit]) {
					setUnitAnimation(unit, 10, actionCodes[unit]);
					return;
				}
			} else {
				directions[unit] = attacksRight[unit] ? 1 : 3;
				actionCodes[unit] = attacksRight[unit] ? 0 : 1;
				setUnitAnimation(unit, 10, actionCodes[unit]);
				return;
			}
		} else {
			setUnitAnimation(unit, 10, actionCodes[unit]);
		}
	}
	
	private static void drawUnitOverlay(int unit, Graphics graphics, boolean flag) {
		int screenX = getUnitScreenX(unit);
		int screenY = getUnitScreenY(unit);
		if (carFlags[unit] == 2) {
			SpriteSheet.clipTopChanged = true;
		}
		drawUnit(unit, graphics, flag);
		if (carFlags[unit] == 2 || carFlags[unit] == 131072) {
			// When a flagged unit is off the left or right edge, an edge arrow is drawn at x 0 or
			// 128 instead of the overhead bar.
			if (screenX > 128) {
				drawSpriteAnimated(2, 5, frameCounter, 128, screenY - 12, 0);
				return;
			}
			if (screenX < 0) {
				drawSpriteAnimated(2, 4, frameCounter, 0, screenY - 12, 0);
				return;
			}
			// For flag 2 the bar rises above clipTop when clipTop is high enough. With screenY 100
			// the default barY is 68 and the limit is 73, so clipTop 50 gives barY 44.
			int barY = carFlags[unit] == 2 && SpriteSheet.clipTop < screenY - 26 - 6 + 5 ? SpriteSheet.clipTop - 6 : screenY - 26 - 6;
			if (flipped[unit] && carFlags[unit] == 2) {
				drawSpriteAnimated(2, 0, frameCounter, screenX, barY, 0);
				return;
			}
			drawSpriteAnimated(2, 1, frameCounter, screenX, barY, 0);
			return;
		} else if (hoverIndex == laneIndex[unit]) {
			if (screenX > 128) {
				drawSpriteAnimated(2, 8, frameCounter, 128, screenY - 12, 0);
				return;
			}
			if (screenX < 0) {
				drawSpriteAnimated(2, 7, frameCounter, 0, screenY - 12, 0);
				return;
			}
			drawSpriteAnimated(2, 6, frameCounter, screenX, screenY - 26 - 6, 0);
		}
	}
	
	private static void drawSpriteFrame(int unit, int frame) {
		// A negative hiddenFlags value skips the draw.
		if (hiddenFlags[unit] >= 0) {
			sprites[spriteIds[unit]].fillTransform(carOffsets[unit], animIds[unit], frame, actionCodes[unit]);
		}
	}
	
	// Clamps the car to the field and, if asked, resolves a collision with another car; returns its slot or -1.
	private static int resolveCollision(int car, boolean checkCars) {
		int[] pos = clampToField(car, posX[car], posY[car]);
		posX[car] = pos[0];
		posY[car] = pos[1];
		// Overlap checks are skipped while busy or in demo mode, so only the field clamp applies
		// then.
		if (checkCars && !busy && !demoMode) {
			for (int other = 0; other < 8; other++) {
				if (laneIndex[car] != other && aiMode[indexA[other]] != 2 && hitBoxOverlap(car, indexA[other])) {
					// When cameraX is 0, touching a unit flagged 131072 or 2 reports the slot
					// without any push.
					if (carFlags[indexA[other]] == 131072 || carFlags[indexA[other]] == 2) {
						if (cameraX == 0) {
							return other;
						}
					}
					int dir = 1;
					if (directions[car] == 0) {
						// dir turns the step into its size plus 1024. For example, deltaX -300
						// gives dir -1, so the car moves 1324 along x; the sign is reversed when
						// the other slot is 7.
						if (deltaX[car] < 0) {
							dir = -1;
						}
						if (other == 7) {
							posX[car] -= dir * deltaX[car] + 1024;
						} else {
							posX[car] += dir * deltaX[car] + 1024;
						}
						// The y step is undone, then put back if the car ended above the other
						// unit.
						posY[car] -= deltaY[car];
						if (posY[car] < posY[indexA[other]]) {
							posY[car] += deltaY[car];
						}
					} else if (directions[car] == 2) {
						if (deltaX[car] < 0) {
							dir = -1;
						}
						if (other == 3) {
							posX[car] += dir * deltaX[car] + 1024;
						} else {
							posX[car] -= dir * deltaX[car] + 1024;
						}
						posY[car] -= deltaY[car];
						if (posY[car] > posY[indexA[other]]) {
							posY[car] += deltaY[car];
						}
					} else if (directions[car] == 1) {
						posX[car] -= deltaX[car];
						if (deltaY[car] < 0) {
							dir = -1;
						}
						posY[car] += dir * deltaY[car] + 1024;
						if (posX[car] > posX[indexA[other]]) {
							posX[car] += deltaX[car];
						}
					} else if (directions[car] == 3) {
						posX[car] -= deltaX[car];
						if (deltaY[car] < 0) {
							dir = -1;
						}
						posY[car] -= dir * deltaY[car] + 1024;
						if (posX[car] < posX[indexA[other]]) {
							posX[car] += deltaX[car];
						}
					}
					// Slots 3 and 7 are never nudged. Any other unit is pushed 256 on each axis
					// away from the car.
					if (other != 3 && other != 7) {
						if (posX[car] < posX[indexA[other]]) {
							posX[indexA[other]] += 256;
						} else {
							posX[indexA[other]] -= 256;
						}
						if (posY[car] < posY[indexA[other]]) {
							posY[indexA[other]] += 256;
						} else {
							posY[indexA[other]] -= 256;
						}
					}
					// Only the first overlapping slot in 0–7 is handled per call.
					return other;
				}
			}
		}
		return -1;
	}

	private static int centerOnScreen(int base, int mode, int size) {
		if (mode == 0) {
			// The integer division truncates toward zero: size 60 gives base − 20, and size 61
			// gives base − 19.
			return base + (100 - size) / -2;
		}
		if (mode == 1) {
			return base + (100 - size) / -2;
		}
		return base + (100 - size) / -2;
	}
	
	/**
	 * Units whose carIsAi equals team get hitA, the rest get hitB. Any kind other than 0, 1, 2 or
	 * 4 leaves both at 0.
	 */
	private static void applyHitEffects(int kind, boolean team) {
		int hitA = 0;
		int hitB = 0;
		if (kind == 0) {
			hitB = -1;
			hitA = -1;
		} else if (kind == 1) {
			hitA = 4;
			hitB = 2;
		} else if (kind == 2) {
			hitA = 4;
			hitB = 3;
			if (paused) {
				hitA = 5;
				hitB = 10;
			}
		} else if (kind == 4) {
			hitA = 10;
			hitB = -5;
		}
		for (int k = 0; k < 8; k++) {
			// For kind 0, once a unit with flag 65536 or 1 is found below minX, both deltas become
			// 1. They are never reset, so this also applies to every later slot in the loop.
			if (kind == 0 && (carFlags[indexA[k]] == 65536 || carFlags[indexA[k]] == 1) && accuracy[indexA[k]] < minX[indexA[k]]) {
				hitB = 1;
				hitA = 1;
			}
			adjustHealth(indexA[k], carIsAi[indexA[k]] == team ? hitA : hitB);
		}
	}
	
	private static void adjustHealth(int unit, int delta) {
		accuracy[unit] += delta;
		// Units flagged 65536 or 1 may fall below minX down to 0; all others are lifted back to
		// minX.
		if (accuracy[unit] < minX[unit] && carFlags[unit] != 65536 && carFlags[unit] != 1) {
			accuracy[unit] = minX[unit];
		} else if (accuracy[unit] > 100) {
			accuracy[unit] = 100;
		} else if (accuracy[unit] < 0) {
			accuracy[unit] = 0;
		}
		// The last clamp caps accuracy at minX + 20. For example, minX 50, accuracy 68 and delta 4
		// give 72, which is cut to 70.
		if (accuracy[unit] > minX[unit] + costLevels[0]) {
			accuracy[unit] = minX[unit] + costLevels[0];
		}
	}
	
	private static void addScore(int first, int second, boolean home) {
		// The home score is captured before the update so the sound plays only on the crossing
		// itself: 84 + 3 = 87 plays it, while 87 + 1 does not.
		int wasBelow = 1;
		if (scores[0] >= 86) {
			wasBelow = 0;
		}
		if (home) {
			// Bit 2 marks a home change and bit 4 an away change; the bits are only added here,
			// never cleared.
			lastHighlight |= 2;
		} else {
			lastHighlight |= 4;
		}
		int idx = home ? 0 : 1;
		scores[idx] += first;
		if (scores[idx] < 0) {
			scores[idx] = 0;
		}
		// second goes to the opposite side, and each side's score is floored at 0 on its own.
		if (second != 0) {
			int idx2 = home ? 1 : 0;
			scores[idx2] += second;
			if (scores[idx2] < 0) {
				scores[idx2] = 0;
			}
		}
		if (scores[0] >= 86 && wasBelow != 0) {
			SpriteSheet.playSound(6);
		}
	}
}
