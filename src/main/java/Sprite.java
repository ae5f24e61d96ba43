/*
 * Keeps one game object's position, in world units with 8 fractional bits, and its animation
 * state, drawn from the bank GameCanvas.sprites[bankIndex]. draw can call advanceFrame, and once
 * an animation has ended it switches to the next id queued by setPath. Collision checks use
 * per-frame bounds from updateBounds, clampToField keeps points inside a field with slanted sides,
 * and moveToward steps toward a target using approxDistance.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int bankIndex;
	public int animId = -1;
	public int frameIndex;
	public int mirror;
	public int reserved;
	public int frameTick;
	public int idleTicks;
	public boolean animEnded;
	public int drawFlagA = 0;
	public int drawFlagB = -1;
	public int worldX;
	public int worldY;
	public int nextX;
	public int nextY;
	public int[] bounds = new int[4];
	public int actorIndex;
	public int aux1;
	public int aux2;
	public boolean boundsValid;
	public int[] horizontalRange = new int[2];
	public boolean skipBoundary;
	/**
	 * Static and shared by all sprites: each clampToField call sets it, so it must be read right
	 * after that call.
	 */
	static boolean clamped = false;
	/**
	 * Up to three animation ids played in turn; an entry of -1 keeps the current animation, and
	 * setAnimation clears the queue.
	 */
	public int[] pathPoints;
	public int pathIndex;
	public int stepX;
	public int stepY;

	public Sprite(int bankIndex, int animId) {
		this.bankIndex = bankIndex;
		setAnimation(animId, 0);
	}

	public final void raiseAction(int value, int extra) {
		if (extra == 0)
			GameCanvas.dispatchAction(actorIndex, value);
		else
			GameCanvas.queueEvent(actorIndex, value, extra);
	}

	public final void updateBounds() {
		// cellData holds five bytes per frame, starting at groupBase[animId]. With groupBase 10
		// and frameIndex 2 the record starts at byte 60, and a low byte of 5 with a fifth byte of
		// 0x40 gives id 261.
		int boundsIndex = (GameCanvas.sprites[bankIndex].groupBase[animId] + frameIndex) * 5;
		int packedValue;
		// Rectangle id: low byte plus two extra high bits from the fifth byte
		packedValue = (GameCanvas.sprites[bankIndex].cellData[boundsIndex] & 0xFF) | ((GameCanvas.sprites[bankIndex].cellData[boundsIndex + 4] & 0xC0) << 2);
		GameCanvas.sprites[bankIndex].decodeFrameCorners(bounds, packedValue, mirror);
	}

	public static int toScreenX(int worldX) {
		return (worldX >> 8) - GameCanvas.offsetX + GameCanvas.offsetX2;
	}

	public static int toScreenY(int worldY) {
		return (worldY >> 8) - GameCanvas.offsetY + GameCanvas.offsetY2;
	}

	public static int distanceSquared(int x1, int y1, int x2, int y2) {
		// Differences are turned into whole pixels before squaring, so dx 768 and dy 1024 give 3*3
		// + 4*4 = 25.
		return ((x1 - x2) >> 8) * ((x1 - x2) >> 8) + ((y1 - y2) >> 8) * ((y1 - y2) >> 8);
	}

	/**
	 * A non-null rect replaces this sprite's own bounds; edges that only touch still count as a
	 * hit.
	 */
	public final boolean collidesWith(int[] rect, Sprite other) {
		int[] box = rect;

		if (rect == null) {
			if (!boundsValid)
				updateBounds();
			box = bounds;
		}

		if (!other.boundsValid)
			other.updateBounds();

		if (worldX + box[0] > other.worldX + other.bounds[2])
			return false;
		if (worldX + box[2] < other.worldX + other.bounds[0])
			return false;

		if (worldY + box[1] > other.worldY + other.bounds[3])
			return false;
		if (worldY + box[3] < other.worldY + other.bounds[1])
			return false;

		return true;
	}

	public final boolean overlapsBounds(Sprite other) {
		if (worldX + Bounds.hitBox[0] > other.worldX + Bounds.hitBox[2])
			return false;
		if (worldX + Bounds.hitBox[2] < other.worldX + Bounds.hitBox[0])
			return false;

		if (worldY + Bounds.hitBox[1] > other.worldY + Bounds.hitBox[3])
			return false;
		if (worldY + Bounds.hitBox[3] < other.worldY + Bounds.hitBox[1])
			return false;

		return true;
	}

	public final boolean isOnScreen() {
		// The visible width is taken as 240 pixels starting at offsetX.
		if (((worldX >> 8) + horizontalRange[1] < GameCanvas.offsetX) || ((worldX >> 8) + horizontalRange[0] > GameCanvas.offsetX + 240))
			return false;
		return true;
	}

	public final void clampPosition() {
		int[] pos = clampToField(worldX, worldY);
		worldX = pos[0];
		worldY = pos[1];
	}

	public final void clampTarget() {
		int[] pos = clampToField(nextX, nextY);
		nextX = pos[0];
		nextY = pos[1];
	}

	// Keeps a point inside the field, whose side edges slant outwards towards the bottom
	public final int[] clampToField(int x, int y) {
		clamped = false;
		int[] result = {
			x, y
		};

		// Vertical limits come first, and the slant below is computed from the clamped y.
		if (y < 33792) {
			result[1] = 33792;
			clamped = true;
		} else if (y > 94720) {
			result[1] = 94720;
			clamped = true;
		}

		// The 6400 widening applies when the unclamped y lies between 56576 and 71168, and
		// skipBoundary turns it off for this one call only.
		int offset = skipBoundary ? 0 : 6400;
		int boundary;

		if (x < 19712) {
			boundary = 19712;
			if ((y >= 56576) && (y <= 71168))
				boundary -= offset;
			// The slant grows with depth: at y 94720 it is 17920 * 60928 / 60928 = 17920, which
			// moves the left edge from 19712 to 1792. Because y is clamped first, the product
			// stays within int range.
			boundary -= (17920 * (result[1] - 33792)) / 60928;
			if (boundary > x) {
				result[0] = boundary;
				clamped = true;
			}
		} else if (x > 209920) {
			boundary = 209920;
			if ((y >= 56576) && (y <= 71168))
				boundary += offset;
			boundary += (17920 * (result[1] - 33792)) / 60928;
			if (boundary < x) {
				result[0] = boundary;
				clamped = true;
			}
		}

		skipBoundary = false;
		return result;
	}

	public final void setAnimation(int animId, int mirror) {
		if (GameCanvas.sprites[bankIndex] == null) {
			this.animId = animId;
			return;
		}
		this.mirror = mirror;
		pathPoints = null;
		if ((animId != this.animId) && (animId != -1)) {
			this.animId = animId;
			frameIndex = 0;
			frameTick = 0;
			idleTicks = 0;
			animEnded = false;
		}
	}

	public final void setPath(int firstAnim, int secondAnim, int thirdAnim) {
		if (GameCanvas.sprites[bankIndex] == null) {
			animId = firstAnim;
			return;
		}

		pathIndex = 0;
		pathPoints = new int[3];
		pathPoints[0] = firstAnim;
		pathPoints[1] = secondAnim;
		pathPoints[2] = thirdAnim;

		animId = firstAnim;
		frameIndex = 0;
		frameTick = 0;
		idleTicks = 0;
		animEnded = false;
	}

	/**
	 * Masking to 24 bits keeps the value non-negative before %, so the result runs from min to max
	 * - 1, for example 3 to 6 for (3, 7).
	 */
	public static int randomInRange(int min, int max) {
		if (min >= max)
			return min;
		return min + (GameCanvas.random.nextInt() & 0xFFFFFF) % (max - min);
	}

	public void draw(Graphics g, boolean updateFrame) {
		if (GameCanvas.sprites[bankIndex] == null)
			return;

		if ((pathPoints != null) && (animEnded) && (pathIndex < 2)) {
			pathIndex++;
			if (pathPoints[pathIndex] != -1) {
				animId = pathPoints[pathIndex];
				frameIndex = 0;
				frameTick = 0;
				idleTicks = 0;
				animEnded = false;
			}
		}

		if (isOnScreen()) {
			int drawX = toScreenX(worldX);
			int drawY = toScreenY(worldY);

			int mirrorSign = (mirror == 1) ? -1 : 1;
			drawX -= mirrorSign * GameCanvas.sprites[bankIndex].getCellWidth(animId, frameIndex);
			drawY -= GameCanvas.sprites[bankIndex].getCellHeight(animId, frameIndex);

			GameCanvas.sprites[bankIndex].drawCellAt(g, animId, frameIndex, drawX, drawY, mirror, 0, 0, drawFlagA, drawFlagB);
		}

		if (updateFrame)
			advanceFrame();
	}

	/**
	 * getCellIndex gives the frame's delay. A delay of 0 holds the frame forever, and with 3 the
	 * frame changes on every third call; animEnded is true only after the call that wraps back to
	 * frame 0.
	 */
	public final void advanceFrame() {
		if (frameTick < 0)
			return;

		idleTicks++;

		int delay = 0;
		animEnded = false;

		if ((delay = GameCanvas.sprites[bankIndex].getCellIndex(animId, frameIndex)) == 0)
			return;

		frameTick++;
		if (delay > frameTick)
			return;

		frameTick = 0;
		frameIndex++;

		if (frameIndex >= GameCanvas.sprites[bankIndex].getCellCount(animId)) {
			frameIndex = 0;
			animEnded = true;
		}
	}

	// Fast approximation of the vector length without a square root
	public static int approxDistance(int dx, int dy) {
		int ax = dx;
		int ay = dy;

		if (ax < 0)
			ax = -ax;
		if (ay < 0)
			ay = -ay;

		if (ay >= ax) {
			int tmp = ax;
			ax = ay;
			ay = tmp;
		}

		if (ax == 0)
			return 0;
		// Below 4400 the product 110*ay*ay stays under the int limit; larger values are scaled to
		// pixels first. For dx 768 and dy 1024 the result is 1024 + 247 = 1271, near the true
		// 1280.
		if (ay < 4400)
			return ax + (((110 * ay * ay) / ax) >> 8);
		return ax + (110 * ((ay >> 8) * (ay >> 8)) / (ax >> 8));
	}

	/**
	 * Returns true on arrival, landing exactly on the target when it is within speed; otherwise
	 * moves speed units along the line and returns false.
	 */
	public final boolean moveToward(int x, int y, int speed) {
		if (speed < 0)
			return false;

		int dx = x - worldX;
		int dy = y - worldY;

		int steps = approxDistance(dx, dy);

		if (steps == 0)
			return true;

		if (steps <= speed) {
			stepX = dx;
			stepY = dy;
			worldX += stepX;
			worldY += stepY;
			return true;
		}

		stepX = (dx * speed) / steps;
		stepY = (dy * speed) / steps;
		worldX += stepX;
		worldY += stepY;
		return false;
	}

	/**
	 * When returnCloser is true it scans units 0 to 2, otherwise units 4 to 6. Unless checkAll is
	 * set, units whose flags are 2 or 131072 are skipped. If none are left it returns index 0 or
	 * Integer.MAX_VALUE, and ties keep the lower index.
	 */
	public final int findNearestSprite(boolean returnCloser, boolean checkAll, boolean returnIndex) {
		int nearestDistance = Integer.MAX_VALUE;
		int nearestIndex = 0;
		int startIndex = returnCloser ? 0 : 4;
		int endIndex = returnCloser ? 3 : 7;

		for (int i = startIndex; i < endIndex; i++) {
			if (checkAll || ((GameCanvas.units[i].flags != 2) && (GameCanvas.units[i].flags != 131072))) {
				int distance = distanceSquared(worldX, worldY, GameCanvas.units[i].worldX, GameCanvas.units[i].worldY);
				if (nearestDistance > distance) {
					nearestDistance = distance;
					nearestIndex = i;
				}
			}
		}

		if (returnIndex)
			return nearestIndex;
		return nearestDistance;
	}
}
