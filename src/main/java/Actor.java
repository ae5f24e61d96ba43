/*
 * Represents one game actor whose position is kept in fixed point with 8 fractional bits, as every
 * conversion shifts right by 8 to reach pixels. The animation state (animId, frameIndex,
 * frameTimer, the optional three-step queue) is read against GameScreen.sprites[typeIndex]. When
 * that sprite is missing, the animation methods only record animId. draw plays any queued
 * animation, renders the current cell when on screen, then steps the frame. The collision,
 * clamping and movement helpers all work on x and y in the same fixed-point units.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	public int typeIndex;
	public int facing;
	/**
	 * Starting at -1 means the constructor's setAnimation call always resets frame state for any
	 * real anim id.
	 */
	public int animId = -1;
	public int initialX;
	public int frameIndex;
	public int frameTimer;
	public int ticks;
	public boolean animEnded;
	public int palette;
	public int clipIndex;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int[] boundingBox;
	public int actorIndex;
	public int moveSpeed;
	public int speed;
	public boolean boxValid;
	public int[] boxOffset;
	public boolean onBridge;
	/**
	 * Static, so it reports only the most recent clampToWorld call made by any actor.
	 */
	static boolean clamped;
	public int[] queuedAnims;
	public int queueIndex;
	public int stepX;
	public int stepY;

	public Actor(int typeIndex, int anim) {
		this.boundingBox = new int[4];
		this.palette = 0;
		this.clipIndex = -1;
		this.boxOffset = new int[2];
		this.typeIndex = typeIndex;
		setAnimation(anim, 0);
	}

	/**
	 * Priority 0 hands the action to GameScreen at once; any other priority queues it as an event
	 * with that priority.
	 */
	public final void raiseAction(int rate, int priority) {
		if (priority == 0) {
			GameScreen.dispatchAction(actorIndex, rate);
		} else {
			GameScreen.queueEvent(actorIndex, rate, priority);
		}
	}

	public final void updateBox() {
		// Frames take 5 bytes each in cellData. The cell number is 10 bits: the low 8 from byte 0
		// and bits 6-7 of byte 4 moved up to bits 8-9. For example, bytes 0x12 and 0xC0 give
		// 0x312.
		int resolve = (GameScreen.sprites[typeIndex].groupBase[animId] + frameIndex) * 5;
		int resolve2 = (GameScreen.sprites[typeIndex].cellData[resolve] & 255) | ((GameScreen.sprites[typeIndex].cellData[resolve + 4] & 192) << 2);
		GameScreen.sprites[typeIndex].decodeFrameCorners(boundingBox, resolve2, facing);
	}

	/**
	 * Drops the 8 fractional bits, then shifts by the camera. For example, 25600 becomes pixel 100
	 * before the camera terms are applied.
	 */
	public static int toScreenX(int fixedX) {
		return (fixedX >> 8) - GameScreen.cameraX + GameScreen.offsetX;
	}

	public static int toScreenY(int fixedY) {
		return (fixedY >> 8) - GameScreen.cameraY + GameScreen.offsetY;
	}

	/**
	 * Deltas are cut to whole pixels before squaring, which keeps the products in int range but
	 * drops sub-pixel distance.
	 */
	public static int distanceSquared(int ax, int ay, int bx, int by) {
		return ((ax - bx) >> 8) * ((ax - bx) >> 8) + ((ay - by) >> 8) * ((ay - by) >> 8);
	}

	/**
	 * boundingBox holds left, top, right, bottom offsets added directly to x and y. Edges are
	 * inclusive, so boxes that only touch count as overlapping.
	 */
	public final boolean intersects(int[] box, Actor other) {
		int[] pBox;
		if (box == null) {
			if (!this.boxValid) {
				updateBox();
			}
			pBox = this.boundingBox;
		} else {
			pBox = box;
		}
		if (!other.boxValid) {
			other.updateBox();
		}
		if (this.x + pBox[0] > other.x + other.boundingBox[2]) {
			return false;
		}
		if (this.x + pBox[2] < other.x + other.boundingBox[0]) {
			return false;
		}
		if (this.y + pBox[1] > other.y + other.boundingBox[3]) {
			return false;
		}
		return this.y + pBox[3] >= other.y + other.boundingBox[1];
	}

	/**
	 * Both actors use the same shared Level.hitBox, so only their positions differ.
	 */
	public final boolean intersectsBox(Actor other) {
		if (this.x + Level.hitBox[0] > other.x + Level.hitBox[2]) {
			return false;
		}
		if (this.x + Level.hitBox[2] < other.x + Level.hitBox[0]) {
			return false;
		}
		if (this.y + Level.hitBox[1] > other.y + Level.hitBox[3]) {
			return false;
		}
		return this.y + Level.hitBox[3] >= other.y + Level.hitBox[1];
	}

	public final boolean isOnScreen() {
		// boxOffset[0] and boxOffset[1] are the left and right extents in pixels, tested against a
		// 204-pixel-wide view starting at cameraX.
		return (this.x >> 8) + this.boxOffset[1] >= GameScreen.cameraX && (this.x >> 8) + this.boxOffset[0] <= GameScreen.cameraX + 204;
	}

	public final void clampPosition() {
		int[] pos = clampToWorld(this.x, this.y);
		this.x = pos[0];
		this.y = pos[1];
	}

	public final void clampTarget() {
		int[] pos = clampToWorld(this.targetX, this.targetY);
		this.targetX = pos[0];
		this.targetY = pos[1];
	}

	// Keeps a fixed-point position inside the playfield, whose side edges slant outwards going down
	public final int[] clampToWorld(int mx, int my) {
		int thresh;
		clamped = false;
		int[] result = {mx, my};
		// y is held to 23040..64512. At the held y, each side edge moves outward by
		// 13568 * (y - 23040) / 41472, which is 6784 at y 43776.
		if (my < 23040) {
			result[1] = 23040;
			clamped = true;
		} else if (my > 64512) {
			result[1] = 64512;
			clamped = true;
		}
		// Only for unclamped y in 37632..49920 do the side limits widen by 5120 (20 pixels), and
		// not when onBridge. Example: mx 10000, my 43776 gives leftEdge 9728 - 6784 = 2944, so x
		// is left unchanged.
		int offset = this.onBridge ? 0 : 5120;
		if (mx < 14848) {
			if (my < 37632 || my > 49920) {
				thresh = 14848;
			} else {
				thresh = 14848 - offset;
			}
			int leftEdge = thresh - ((13568 * (result[1] - 23040)) / 41472);
			if (leftEdge > mx) {
				result[0] = leftEdge;
				clamped = true;
			}
		} else if (mx > 141568) {
			if (my < 37632 || my > 49920) {
				thresh = 141568;
			} else {
				thresh = 141568 + offset;
			}
			int rightEdge = thresh + ((13568 * (result[1] - 23040)) / 41472);
			if (rightEdge < mx) {
				result[0] = rightEdge;
				clamped = true;
			}
		}
		// onBridge lasts for one call only, so callers must set it again before each clamp.
		this.onBridge = false;
		return result;
	}

	public final void setAnimation(int anim, int dir) {
		if (GameScreen.sprites[this.typeIndex] == null) {
			this.animId = anim;
			return;
		}
		// Facing is always applied and any queue cancelled, but a repeated anim or -1 keeps the
		// current frame progress.
		this.facing = dir;
		this.queuedAnims = null;
		if (anim != this.animId && anim != -1) {
			this.animId = anim;
			this.frameIndex = 0;
			this.frameTimer = 0;
			this.ticks = 0;
			this.animEnded = false;
		}
	}

	public final void setAnimationQueue(int anim1, int anim2, int anim3) {
		if (GameScreen.sprites[this.typeIndex] == null) {
			this.animId = anim1;
			return;
		}
		// Unlike setAnimation, this resets frame state even when anim1 is already playing.
		this.queueIndex = 0;
		this.queuedAnims = new int[3];
		this.queuedAnims[0] = anim1;
		this.queuedAnims[1] = anim2;
		this.queuedAnims[2] = anim3;
		this.animId = anim1;
		this.frameIndex = 0;
		this.frameTimer = 0;
		this.ticks = 0;
		this.animEnded = false;
	}

	public static int randomRange(int min, int max) {
		if (min >= max) {
			return min;
		}
		// Masking to 24 bits makes the value non-negative, so the result is min..max-1. For
		// example, randomRange(3, 7) yields 3 to 6.
		return ((16777215 & GameScreen.random.nextInt()) % (max - min)) + min;
	}

	public void draw(Graphics graphics, boolean advance) {
		if (GameScreen.sprites[this.typeIndex] == null) {
			return;
		}
		// An ended animation moves the queue on. A -1 entry still uses up its step but keeps the
		// current animation playing, and after the third entry the last one simply loops.
		if (this.queuedAnims != null && this.animEnded && this.queueIndex < 2) {
			int i = this.queueIndex + 1;
			this.queueIndex = i;
			if (this.queuedAnims[i] != -1) {
				this.animId = this.queuedAnims[this.queueIndex];
				this.frameIndex = 0;
				this.frameTimer = 0;
				this.ticks = 0;
				this.animEnded = false;
			}
		}
		if (isOnScreen()) {
			int rx = this.facing == 1 ? -1 : 1;
			// The cell width offset flips sign when facing is 1. Subtracting the cell height
			// anchors y at the sprite's bottom edge.
			int screenX = toScreenX(this.x) - (rx * GameScreen.sprites[this.typeIndex].getCellWidth(this.animId, this.frameIndex));
			GameScreen.sprites[this.typeIndex].drawCellAt(graphics, this.animId, this.frameIndex, screenX, toScreenY(this.y) - GameScreen.sprites[this.typeIndex].getCellHeight(this.animId, this.frameIndex), this.facing, 0, 0, this.palette, this.clipIndex);
		}
		if (advance) {
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		// A negative frameTimer freezes the animation.
		if (this.frameTimer < 0) {
			return;
		}
		this.ticks++;
		// animEnded stays true only until the next call, so checks must happen between ticks.
		this.animEnded = false;
		int hold = GameScreen.sprites[this.typeIndex].getCellIndex(this.animId, this.frameIndex);
		// The value read is the frame's duration in ticks, and 0 holds the frame forever. With 3,
		// the frame changes on every third call.
		if (hold == 0) {
			return;
		}
		this.frameTimer++;
		if (hold <= this.frameTimer) {
			this.frameTimer = 0;
			int i = this.frameIndex + 1;
			this.frameIndex = i;
			if (i >= GameScreen.sprites[this.typeIndex].getCellCount(this.animId)) {
				this.frameIndex = 0;
				this.animEnded = true;
			}
		}
	}

	/**
	 * Estimates length as the larger axis plus 110/256 of smaller²/larger. For example, dx = dy =
	 * 2560 gives 2560 + 1100 = 3660, against a true 3620.
	 */
	public static int approxDistance(int dx, int dy) {
		int dx2 = dx;
		int dy2 = dy;
		if (dx2 < 0) {
			dx2 = -dx2;
		}
		if (dy2 < 0) {
			dy2 = -dy2;
		}
		if (dy2 >= dx2) {
			int tmp = dx2;
			dx2 = dy2;
			dy2 = tmp;
		}
		if (dx2 == 0) {
			return 0;
		}
		if (dy2 < 4400) {
			return ((((dy2 * dy2) * 110) / dx2) >> 8) + dx2;
		}
		// Past 4400 the square would overflow int, so both axes are taken in pixels first.
		// Algebraically this gives the same fixed-point value, up to rounding.
		return ((((110 * (dy2 >> 8)) * (dy2 >> 8)) / (dx2 >> 8))) + dx2;
	}

	/**
	 * Returns true once the target is reached and false while still moving. A negative speed does
	 * nothing. stepX and stepY keep the last step for callers.
	 */
	public final boolean moveToward(int targetX, int targetY, int speed) {
		if (speed < 0) {
			return false;
		}
		int deltaX = targetX - this.x;
		int deltaY = targetY - this.y;
		int dist = approxDistance(deltaX, deltaY);
		if (dist == 0) {
			return true;
		}
		if (dist <= speed) {
			this.stepX = deltaX;
			this.stepY = deltaY;
			this.x += this.stepX;
			this.y += this.stepY;
			return true;
		}
		this.stepX = (deltaX * speed) / dist;
		this.stepY = (deltaY * speed) / dist;
		this.x += this.stepX;
		this.y += this.stepY;
		return false;
	}

	/**
	 * Scans units 0..2 when alliesOnly is true and 4..6 otherwise. Units in state 2 or 131072 are
	 * skipped unless onScreenOnly is true. The result is the unit index when targetIsValid is
	 * true, or else the squared pixel distance. If no unit qualifies, that is index 0 or
	 * Integer.MAX_VALUE.
	 */
	public final int findNearest(boolean alliesOnly, boolean onScreenOnly, boolean targetIsValid) {
		int bestDist = Integer.MAX_VALUE;
		int best = 0;
		int nearestIndex = 0;
		int startEnemy = alliesOnly ? 0 : 4;
		int endEnemy = alliesOnly ? 3 : 7;
		for (int i = startEnemy; i < endEnemy; i++) {
			if (onScreenOnly || (GameScreen.units[i].state != 2 && GameScreen.units[i].state != 131072)) {
				int d = distanceSquared(this.x, this.y, GameScreen.units[i].x, GameScreen.units[i].y);
				if (bestDist > d) {
					bestDist = d;
					best = i;
				}
			}
		}
		if (targetIsValid) {
			return best;
		}
		return bestDist;
	}
}
