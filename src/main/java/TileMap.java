/*
 * Loads a packed, little-endian sprite sheet and draws its tiles through Nokia's DirectGraphics.
 * The constructor runs parse, which fills per-tile sizes and optional anchors, the frame and cell
 * tables, palette rows and run-length pixel data. cacheTilesRange then decodes tiles with one
 * palette row into 4444 ARGB arrays kept per row and tile, after which releasePixelData can drop
 * the packed source. Drawing goes from a cell (drawCellAt) to a frame (drawCell) to its blocks
 * (drawFrame) and then to one tile (drawFrameCell), and each step adds its offsets and XORs in its
 * own flip bits. drawFrameCell takes pixels from the cache, or in anchored image-sheet mode cuts
 * the tile out of images loaded by loadFrames, after applying any per-page remap set up by
 * applyRemap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {
	int columns;
	byte[] tileAnchorX;
	byte[] tileAnchorY;
	/**
	 * Two bytes per tile index, width at 2*i and height at 2*i+1; a zero in either makes
	 * cacheTilesRange and drawFrameCell skip the tile.
	 */
	byte[] tileSizes;
	byte[] tileAlpha;
	/**
	 * Per frame, the number of four-byte blocks in frameBlockData; frameStarts holds the index of
	 * the frame's first block.
	 */
	byte[] frameCounts;
	short[] frameStarts;
	byte[] frameOffsets;
	/**
	 * Four bytes per block: the low 8 bits of the tile index, signed x and y offsets, and a byte
	 * whose top two bits are index bits 8-9 and whose low four bits are flip bits.
	 */
	byte[] frameBlockData;
	byte[] cellCounts;
	short[] groupBase;
	/**
	 * Five bytes per cell: low index bits, an unsigned byte read by getCellIndex, signed x and y,
	 * and a byte holding index bits 8-9 (top two bits) and flip bits (low four).
	 */
	byte[] cellData;
	/**
	 * One optional tile remap per 1-based page, stored at page-1.
	 */
	short[][] pageRemaps;
	/**
	 * rows palette rows of paletteSize 16-bit colours each; row r starts at r*paletteSize.
	 */
	int[] palette;
	int rows;
	int paletteSize;
	/**
	 * The palette row that decodePixels uses; cacheTilesRange sets it for one pass and then
	 * restores it.
	 */
	private int currentFrame;
	short codec;
	int codeMask;
	int codeShift;
	byte[] pixelData;
	short[] pixelOffsets;
	/**
	 * Decoded 4444 pixels, kept flat at row*columns+tile; entries can be shared with other rows or
	 * other maps through src copies, copyCache and applyRemap.
	 */
	short[][] pixelCache;
	int[] cacheWidths;
	int[] cacheHeights;
	Image[] images;
	int flags;
	/**
	 * The smallest y (after the +2 shift) drawn while clipActive is set. drawCell resets it to 204
	 * and clears clipActive afterwards, so a caller must set clipActive before each drawCell it
	 * wants measured.
	 */
	static int clipLimit;
	static boolean clipActive;
	static DirectGraphics directGraphics;
	/**
	 * Size of the tile that decodePixels last decoded, read back by cacheTilesRange.
	 */
	static int lastWidth;
	static int lastHeight;

	TileMap() {
	}

	/**
	 * Drops the decoded and packed data. Anchors, alpha, remaps, images and counts are kept, but
	 * tileSizes is dropped too, and every draw and cache path reads it, so the map must not be
	 * drawn or cached after this.
	 */
	final void clear() {
		this.tileSizes = null;
		this.frameCounts = null;
		this.frameStarts = null;
		this.frameOffsets = null;
		this.frameBlockData = null;
		this.cellCounts = null;
		this.groupBase = null;
		this.cellData = null;
		this.palette = null;
		this.pixelData = null;
		this.pixelOffsets = null;
		if (this.pixelCache != null) {
			for (int idx = 0; idx < this.pixelCache.length; idx++) {
				this.pixelCache[idx] = null;
			}
		}

		this.pixelCache = null;
		this.cacheWidths = null;
		this.cacheHeights = null;
		GameScreen.collectGarbage();
		Thread.yield();
	}

	/**
	 * parse always starts at offset 0 and catches its own errors, so a short buffer leaves the map
	 * partly filled instead of throwing. pageCount fixes how many pages applyRemap can address
	 * (1..pageCount).
	 */
	TileMap(byte[] data, int pageCount) {
		try {
			this.parse(data, 0);
			this.pageRemaps = new short[pageCount][];
		} catch (Exception ignored) {
			;
		}

		GameScreen.collectGarbage();
	}

	private void parse(byte[] data, int pos) {
		try {
			GameScreen.collectGarbage();
			// Two leading bytes are skipped. Multi-byte fields are little-endian: flag bytes 06 01
			// 00 00 give 262, which sets flags 2, 4 and 256.
			++pos;
			++pos;
			this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
			this.columns = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (this.columns > 0) {
				if ((this.flags & 2) != 0) {
					this.tileAnchorX = new byte[this.columns];
					this.tileAnchorY = new byte[this.columns];
				}

				if ((this.flags & 4) != 0) {
					this.tileAlpha = new byte[this.columns];
				}

				this.tileSizes = new byte[this.columns << 1];

				// A tile record holds alpha (flag 4), then anchor x and y (flag 2), then width and
				// height, so with both flags set each record is five bytes.
				for (int idx = 0; idx < this.columns; ++idx) {
					if ((this.flags & 4) != 0) {
						this.tileAlpha[idx] = data[pos++];
					}

					if ((this.flags & 2) != 0) {
						this.tileAnchorX[idx] = data[pos++];
						this.tileAnchorY[idx] = data[pos++];
					}

					this.tileSizes[idx << 1] = data[pos++];
					this.tileSizes[(idx << 1) + 1] = data[pos++];
				}
			}

			int blockCount;
			int offsetCount;
			// Frame section: blockCount blocks of four bytes, then frameTotal headers of four
			// bytes (count, one skipped byte, 16-bit start), then four corner bytes per frame,
			// placed after all the headers.
			if ((this.flags & 256) != 0) {
				int frameTotal;
				if ((blockCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
					this.frameBlockData = new byte[blockCount << 2];
					System.arraycopy(data, pos, this.frameBlockData, 0, this.frameBlockData.length);
					pos += this.frameBlockData.length;
				}

				if ((frameTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
					this.frameCounts = new byte[frameTotal];
					this.frameStarts = new short[frameTotal];

					for (offsetCount = 0; offsetCount < frameTotal; ++offsetCount) {
						this.frameCounts[offsetCount] = data[pos++];
						++pos;
						this.frameStarts[offsetCount] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					}

					int offsetBytes = frameTotal << 2;
					this.frameOffsets = new byte[offsetBytes];

					for (offsetCount = 0; offsetCount < offsetBytes; ++offsetCount) {
						this.frameOffsets[offsetCount] = data[pos++];
					}
				}
			}

			// Cell section: blockCount cells of five bytes each, then four-byte group headers
			// (count, one skipped byte, 16-bit base).
			if ((this.flags & 65536) != 0) {
				int groupTotal;
				if ((blockCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
					this.cellData = new byte[blockCount * 5];
					System.arraycopy(data, pos, this.cellData, 0, this.cellData.length);
					pos += this.cellData.length;
				}

				if ((groupTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
					this.cellCounts = new byte[groupTotal];
					this.groupBase = new short[groupTotal];

					for (offsetCount = 0; offsetCount < groupTotal; ++offsetCount) {
						this.cellCounts[offsetCount] = data[pos++];
						++pos;
						this.groupBase[offsetCount] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					}
				}
			}

			// Without tiles there is no palette or pixel data to read.
			if (this.columns <= 0) {
				GameScreen.collectGarbage();
				return;
			}

			// For exactly this flag value, parsing stops after the tables and leaves palette and
			// pixelData null, so decodePixels yields null and pixels must come from loadFrame or
			// images.
			if (this.flags == 65795) {
				return;
			}

			// After two skipped bytes come the palette row count and the entries per row, one byte
			// each.
			++pos;
			++pos;
			this.rows = data[pos++] & 255;
			this.paletteSize = data[pos++] & 255;
			this.palette = new int[this.rows * this.paletteSize];

			for (blockCount = 0; blockCount < this.rows; ++blockCount) {
				for (offsetCount = 0; offsetCount < this.paletteSize; ++offsetCount) {
					int lo;
					int color = (lo = data[pos++] & 255) + ((data[pos++] & 255) << 8);
					this.palette[blockCount * this.paletteSize + offsetCount] = color;
				}
			}

			// The codec selects the run-length scheme in decodePixels; any other value yields
			// tiles that are all zero.
			this.codec = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			if (this.codec == 25840) {
				// mask and shift that split a code byte into palette index and run length
				int mask = this.paletteSize - 1;
				this.codeMask = 1;
				this.codeShift = 0;

				// Counts the bits of paletteSize-1. For 16 entries, mask 15 takes four shifts,
				// giving codeShift 4 and codeMask 15, so code byte 0x35 means index 5 with run 3;
				// for one entry codeMask is 0 and the whole byte is the run.
				while (mask != 0) {
					mask >>= 1;
					this.codeMask <<= 1;
					++this.codeShift;
				}

				--this.codeMask;
			}

			// Each tile's data is a 16-bit length followed by that many bytes.
			if (this.columns > 0) {
				this.pixelOffsets = new short[this.columns];
				int total = 0;
				int readPos = pos;

				// first pass: offsets of each tile's data within the packed buffer
				for (blockCount = 0; blockCount < this.columns; ++blockCount) {
					offsetCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
					// Offsets are kept as shorts and read back unsigned, so they address the
					// packed buffer up to 65535.
					this.pixelOffsets[blockCount] = (short) total;
					readPos += offsetCount;
					total += offsetCount;
				}

				// The first pass only measures, so the buffer is allocated once at its exact size
				// before the second pass copies each tile to its offset.
				this.pixelData = new byte[total];

				for (blockCount = 0; blockCount < this.columns; ++blockCount) {
					int len = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
					System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[blockCount] & '\uffff', len);
					pos += len;
				}
			}

			GameScreen.collectGarbage();
		} catch (Exception ignored) {
			;
		}
	}

	final void loadFrames(String file, int count) {
		// For the sheets drawn from images: chunk 0 of the file held the tables, and chunk 1 is
		// one PNG whose palette variants 0..count-1 become the images of layers 0..count-1.
		// drawFrameCell then cuts each tile out of images[layer] at its anchor.
		byte[] data = GameScreen.readChunk(GameScreen.openResource(file), 1);
		this.images = new Image[count];

		for (int layer = 0; layer < count; ++layer) {
			this.images[layer] = GameScreen.unpackImage(data, layer);
		}

		GameScreen.collectGarbage();
	}

	final void loadFrame(String file, int chunk, byte colour, int row, int part) {
		// One kit part: palette variant colour of the PNG in the chunk becomes the cached pixels
		// of tile part in row row, in the 4444 ARGB form that drawPixels takes. The cache must
		// already exist (cacheTiles with to = -2 sets it up).
		Image image = GameScreen.unpackImage(GameScreen.readChunk(GameScreen.openResource(file), chunk), colour);
		int w = image.getWidth();
		int h = image.getHeight();
		int[] argb = new int[w * h];
		image.getRGB(argb, 0, w, 0, 0, w, h);
		short[] pixels = new short[w * h];

		// For example, 0xFF80C010 becomes 0xF8C1.
		for (int idx = 0; idx < pixels.length; ++idx) {
			int color = argb[idx];
			// The top four bits of each 8-bit channel.
			pixels[idx] = (short) ((color >>> 28) << 12 | (color >> 20 & 15) << 8 | (color >> 12 & 15) << 4 | color >> 4 & 15);
		}

		argb = null;
		// Stored in slot row*columns+part, the same layout that drawFrameCell reads with layer as
		// the row.
		this.pixelCache[row * this.columns + part] = pixels;
		this.cacheWidths[row * this.columns + part] = w;
		this.cacheHeights[row * this.columns + part] = h;
		GameScreen.collectGarbage();
	}

	/**
	 * Decodes tiles from..to into cache row group, using palette row group.
	 */
	final void cacheTiles(int group, int from, int to, int src, boolean flush) {
		this.cacheTilesRange(group, group, from, to, src, flush);
	}

	/**
	 * Fills cache row group for tiles from..to (to = -1 means the last tile) by decoding with
	 * palette row frame, so one packed tile set gives several colourings. A tile with zero width
	 * or height, or any tile after the pixel data is released, keeps what its slot already held.
	 */
	final void cacheTilesRange(int group, int frame, int from, int to, int src, boolean flush) {
		if (this.columns == 0) {
			return;
		}
		if (to == -1) {
			to = this.columns - 1;
		}

		if (this.pixelCache == null) {
			this.pixelCache = new short[this.rows * this.columns][];
			this.cacheWidths = new int[this.rows * this.columns];
			this.cacheHeights = new int[this.rows * this.columns];
		}

		// With src >= 0, row src is first shared whole into row group, so tiles outside from..to
		// reuse src's arrays; decoded tiles then get new arrays and leave row src untouched.
		if (src >= 0) {
			for (int k = 0; k <= this.columns - 1; k++) {
				pixelCache[group * this.columns + k] = pixelCache[src * this.columns + k];
				cacheWidths[group * this.columns + k] = cacheWidths[src * this.columns + k];
				cacheHeights[group * this.columns + k] = cacheHeights[src * this.columns + k];
			}
		}
		// decodePixels takes its palette row from currentFrame, so that field is swapped for this
		// pass and restored afterwards.
		int savedFrame = this.currentFrame;
		this.currentFrame = frame;
		GameScreen.collectGarbage();

		for (int col = from; col <= to; col++) {
			int w = tileSizes[col * 2] & 255;
			int h = tileSizes[col * 2 + 1] & 255;
			short[] pixels;
			if (w > 0 && h > 0 && (pixels = this.decodePixels(col)) != null) {
				this.pixelCache[group * this.columns + col] = new short[pixels.length];
				System.arraycopy(pixels, 0, this.pixelCache[group * this.columns + col], 0, pixels.length);
				this.cacheWidths[group * this.columns + col] = lastWidth;
				this.cacheHeights[group * this.columns + col] = lastHeight;
			}
		}

		GameScreen.collectGarbage();
		Thread.yield();
		this.currentFrame = savedFrame;
		// After a flush decodePixels returns null, so later calls still share src rows but decode
		// nothing.
		if (flush) {
			this.releasePixelData();
		}

		GameScreen.collectGarbage();
	}

	/**
	 * Shares cache entries from GameScreen.sprites[srcGroup] into this map by flat slot index, not
	 * by row: slots dstStart..last take source slots from srcStart on, so dstStart 0, last 3 and
	 * srcStart 8 copy slots 8..11 into 0..3. If the source has no cache, nothing is copied, but
	 * this map's cache is still created.
	 */
	public final void copyCache(int srcGroup, int dstStart, int last, int srcStart) {
		if (this.columns == 0) {
			return;
		}
		if (this.pixelCache == null) {
			this.pixelCache = new short[this.rows * this.columns][];
			this.cacheWidths = new int[this.rows * this.columns];
			this.cacheHeights = new int[this.rows * this.columns];
		}
		if (GameScreen.sprites[srcGroup].pixelCache == null) {
			return;
		}

		if (last == -1) {
			last = this.columns - 1;
		}

		for (int k = 0; k <= last - dstStart; k++) {
			this.pixelCache[dstStart + k] = GameScreen.sprites[srcGroup].pixelCache[srcStart + k];
			this.cacheWidths[dstStart + k] = GameScreen.sprites[srcGroup].cacheWidths[srcStart + k];
			this.cacheHeights[dstStart + k] = GameScreen.sprites[srcGroup].cacheHeights[srcStart + k];
		}
	}

	public final void releasePixelData() {
		this.pixelData = null;
		this.pixelOffsets = null;
		this.palette = null;
	}

	/**
	 * Pages are 1-based, and a page of 0 or less does nothing. The table starts as the identity;
	 * remap holds little-endian 16-bit (from, to) pairs, so bytes 03 00 07 00 make tile 3 draw as
	 * tile 7.
	 */
	final void applyRemap(int page, byte[] remap, boolean flush) {
		if (page <= 0) {
			return;
		}
		--page;
		if (this.pageRemaps[page] == null) {
			this.pageRemaps[page] = new short[this.columns];

			for (short col = 0; col < this.columns; col++) {
				this.pageRemaps[page][col] = col;
			}
		}
		if (remap == null) {
			return;
		}
		int pos = 0;

		while (pos < remap.length) {
			int from = (remap[pos++] & 255) + ((remap[pos++] & 255) << 8);
			short to = (short) ((remap[pos++] & 255) + ((remap[pos++] & 255) << 8));
			this.pageRemaps[page][from] = to;
			// With flush the remap is applied to the cache instead: in every row, slot from points
			// at slot to's pixels and size. Pairs run in order, so a pair whose to is an earlier
			// from sees the slot already replaced.
			if (flush) {
				for (int row = 0; row < this.rows; row++) {
					this.pixelCache[row * this.columns + from] = null;
					this.pixelCache[row * this.columns + from] = this.pixelCache[row * this.columns + to];
					this.cacheWidths[row * this.columns + from] = this.cacheWidths[row * this.columns + to];
					this.cacheHeights[row * this.columns + from] = this.cacheHeights[row * this.columns + to];
				}
			}
		}

		// The table is dropped so drawFrameCell uses tiles as they are, since the cache already
		// holds the remapped pixels.
		if (flush) {
			this.pageRemaps[page] = null;
		}
	}

	/**
	 * Returns the unsigned second byte of cell record groupBase[group]+cell.
	 */
	final int getCellIndex(int group, int cell) {
		return this.cellData[(this.groupBase[group] + cell) * 5 + 1] & 255;
	}

	final int getCellCount(int frame) {
		return this.cellCounts[frame] & 255;
	}

	/**
	 * The index joins the cell's low byte with its top two flag bits as bits 8-9, so low byte 0x10
	 * and flag byte 0x40 give 0x110. The cell's low four flag bits are XORed into the caller's
	 * flip.
	 */
	final void decodeCell(int[] out, int group, int cell, int flipBits) {
		int base = (this.groupBase[group] + cell) * 5;
		int lowBits;
		this.decodeFlippedCorners(out, (lowBits = this.cellData[base] & 255) | (this.cellData[base + 4] & 192) << 2, flipBits ^ this.cellData[base + 4] & 15);
	}

	/**
	 * Fills out with the frame's box in 8.8 fixed point (x0, y0, x1, y1). Unflipped, left 5 and
	 * right 20 give 1280 and 6400; with flip bit 1 they give -6400 and -1280, the box mirrored
	 * about the origin. Flip bit 2 does the same for top and bottom.
	 */
	final void decodeFrameCorners(int[] out, int frame, int flip) {
		int offset = frame << 2;
		byte left = this.frameOffsets[offset++];
		byte top = this.frameOffsets[offset++];
		byte right = this.frameOffsets[offset++];
		byte bottom = this.frameOffsets[offset];
		int startX;
		if ((flip & 1) != 0) {
			startX = left + right;
		} else {
			startX = -left;
		}

		int startY;
		if ((flip & 2) != 0) {
			startY = top + bottom;
		} else {
			startY = -top;
		}

		out[0] = -(startX << 8);
		out[1] = -(startY << 8);
		out[2] = out[0] + (right << 8);
		out[3] = out[1] + (bottom << 8);
	}

	/**
	 * Reads the four offset bytes at index block. A flip negates left and top only; the far edges
	 * stay left+width and top+height, computed from the values before negation.
	 */
	private void decodeFlippedCorners(int[] out, int block, int flip) {
		int offset = block << 2;
		int left = this.frameOffsets[offset++];
		int top = this.frameOffsets[offset++];
		int width = this.frameOffsets[offset++] + left;
		int height = this.frameOffsets[offset] + top;
		if ((flip & 1) != 0) {
			left = -left;
		}

		if ((flip & 2) != 0) {
			top = -top;
		}

		out[0] = left << 8;
		out[1] = top << 8;
		out[2] = width << 8;
		// Height is shifted into fixed point like the other three values.
		out[3] = height << 8;
	}

	/**
	 * The cell's combined index selects the frame passed to drawCell, and the cell's x and y shift
	 * it against the origin, mirrored under flip. With x 100, originX 10 and cell x 4, it draws at
	 * 94 unflipped and at 86 with flip bit 1.
	 */
	final void drawCellAt(Graphics graphics, int frame, int cell, int x, int y, int flip, int originX, int originY,
			int layer, int page) {
		int base = (this.groupBase[frame] + cell) * 5;
		int offX;
		int tileIdx;
		int lowBits;
		tileIdx = (lowBits = this.cellData[base] & 255) | (this.cellData[base + 4] & 192) << 2;
		int offY;
		if ((flip & 1) != 0) {
			offX = originX + this.cellData[base + 2];
		} else {
			offX = originX - this.cellData[base + 2];
		}

		if ((flip & 2) != 0) {
			offY = originY + this.cellData[base + 3];
		} else {
			offY = originY - this.cellData[base + 3];
		}

		drawCell(graphics, tileIdx, x - offX, y - offY, flip ^ this.cellData[base + 4] & 15, offX, offY, layer,
				page);
	}

	/**
	 * The first cell returns its absolute x and later cells the change from the previous cell,
	 * both as 8.8 fixed point; cell x values 4 then 10 give 1024 then 1536.
	 */
	final int getCellOffsetX(int frame, int cell) {
		int base = (this.groupBase[frame] + cell) * 5;
		if (cell == 0) {
			return this.cellData[base + 2] << 8;
		} else {
			int prevBase = (this.groupBase[frame] + cell - 1) * 5;
			return this.cellData[base + 2] - this.cellData[prevBase + 2] << 8;
		}
	}

	final int getCellOffsetY(int frame, int cell) {
		int base = (this.groupBase[frame] + cell) * 5;
		if (cell == 0) {
			return this.cellData[base + 3] << 8;
		} else {
			int prevBase = (this.groupBase[frame] + cell - 1) * 5;
			return this.cellData[base + 3] - this.cellData[prevBase + 3] << 8;
		}
	}

	/**
	 * Returns the cell's raw signed x byte, the same value that getCellOffsetX shifts.
	 */
	final int getCellWidth(int frame, int cell) {
		int base = (this.groupBase[frame] + cell) * 5;
		return this.cellData[base + 2];
	}

	final int getCellHeight(int frame, int cell) {
		int base = (this.groupBase[frame] + cell) * 5;
		return this.cellData[base + 3];
	}

	/**
	 * Draws the frame's blocks in order, so later blocks paint over earlier ones.
	 */
	final void drawCell(Graphics graphics, int frame, int x, int y, int flip, int offsetX, int offsetY, int layer,
			int page) {
		int cellCount = this.frameCounts[frame] & 255;
		clipLimit = 204;

		for (int cell = 0; cell < cellCount; ++cell) {
			this.drawFrame(graphics, frame, cell, x, y, flip, layer, page);
		}

		clipActive = false;
	}

	/**
	 * Takes the size of the tile named by the low byte of the frame's first block, read as a
	 * signed byte; that block's high index bits are not added.
	 */
	final int getFrameWidth(int frame) {
		int firstIdx = (this.frameStarts[frame] + 0) << 2;
		int idx = this.frameBlockData[firstIdx] & 255;
		return this.tileSizes[idx << 1];
	}

	final int getFrameHeight(int frame) {
		int firstIdx = (this.frameStarts[frame] + 0) << 2;
		int idx = this.frameBlockData[firstIdx] & 255;
		return this.tileSizes[(idx << 1) + 1];
	}

	/**
	 * Block offsets are added to x and y, or subtracted under a flip, and a flipped tile also
	 * moves back by its own width or height so it mirrors about the frame origin. With x 50,
	 * offset 8 and width 16, the tile covers 58..73 unflipped and 26..41 flipped.
	 */
	private void drawFrame(Graphics graphics, int frame, int cell, int x, int y, int flip, int layer, int page) {
		int blk = (this.frameStarts[frame] + cell) << 2;
		int layerFlags = this.frameBlockData[blk + 3] & 255;
		int lowBits;
		int tileIdx = (lowBits = this.frameBlockData[blk] & 255) | (layerFlags & 192) << 2;
		int dx;
		if ((flip & 1) != 0) {
			dx = x - this.frameBlockData[blk + 1];
		} else {
			dx = x + this.frameBlockData[blk + 1];
		}

		int dy;
		if ((flip & 2) != 0) {
			dy = y - this.frameBlockData[blk + 2];
		} else {
			dy = y + this.frameBlockData[blk + 2];
		}

		if ((flip & 1) != 0) {
			dx -= this.tileSizes[tileIdx << 1] & 255;
		}

		if ((flip & 2) != 0) {
			dy -= this.tileSizes[(tileIdx << 1) + 1] & 255;
		}

		this.drawFrameCell(graphics, tileIdx, dx, dy, flip ^ layerFlags & 15, layer, page);
	}

	final void drawFrameCell(Graphics graphics, int tile, int x, int y, int flip, int layer, int page) {
		// If no remap exists for this page, the table is null and the tile is used as is.
		if (page >= 1 && this.pageRemaps[page - 1] != null && tile < this.pageRemaps[page - 1].length) {
			tile = this.pageRemaps[page - 1][tile];
		}
		int tileW = this.tileSizes[tile << 1] & 255;
		int tileH = this.tileSizes[(tile << 1) + 1] & 255;
		// one-shot request to record the centre of the next drawn tile
		if (GameScreen.markNextTile) {
			GameScreen.markedTileX = x + tileW / 2;
			GameScreen.markedTileY = y + tileH / 2;
			GameScreen.markNextTile = false;
		}
		if (tileW > 0 && tileH > 0) {
			short[] pixels = null;
			int cacheW = 0;
			int cacheH = 0;
			Image image = null;
			// Anchored sheets without alpha (flag 2 set, flag 4 clear) draw from images[layer];
			// all other sheets use cache row layer, and an empty slot draws nothing.
			if ((this.flags & 2) != 0 && (this.flags & 4) == 0) {
				image = this.images[layer];
			} else if (this.pixelCache != null) {
				pixels = this.pixelCache[layer * this.columns + tile];
				cacheW = this.cacheWidths[layer * this.columns + tile];
				cacheH = this.cacheHeights[layer * this.columns + tile];
			}
			if (pixels != null) {
				int srcW = cacheW;
				int srcH = cacheH;
				// Both paths draw two pixels lower than asked and record that lowered y in
				// clipLimit while clipActive is set.
				y += 2;
				if (clipActive && y < clipLimit) {
					clipLimit = y;
				}
				if ((this.flags & 2) != 0 && (this.flags & 4) == 0) {
					srcW = this.tileSizes[tile * 2] & 255;
					srcH = this.tileSizes[tile * 2 + 1] & 255;
				}
				// 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL, and 4444 is
				// TYPE_USHORT_4444_ARGB, which matches loadFrame's packing; the scan length equals
				// the width.
				int renderFlags = 0;
				if ((flip & 1) != 0) {
					renderFlags = 8192;
				}
				if ((flip & 2) != 0) {
					renderFlags |= 16384;
				}
				DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, srcW, x, y, srcW, srcH, renderFlags,
						4444);
				return;
			}
			if (image != null) {
				int width = image.getWidth();
				int height = image.getHeight();
				int srcX = 0;
				int srcY = 0;
				y += 2;
				if (clipActive && y < clipLimit) {
					clipLimit = y;
				}
				if ((this.flags & 2) != 0 && (this.flags & 4) == 0) {
					srcX = this.tileAnchorX[tile] & 255;
					srcY = this.tileAnchorY[tile] & 255;
					width = this.tileSizes[tile * 2] & 255;
					height = this.tileSizes[tile * 2 + 1] & 255;
				}
				// The clip top can only move down: y is raised to the current clip top before the
				// tile's clip rectangle is set.
				int clipY;
				if ((clipY = graphics.getClipY()) > y) {
					y = clipY;
				}

				GameScreen.setClipRect(graphics, x, y, width, height);
				directGraphics = DirectUtils.getDirectGraphics(graphics);
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				// The whole sheet is drawn under a clip the size of one tile, placed so that the
				// anchored tile lands at x,y. Mirrored, the tile sits imageWidth-srcX-width from
				// the sheet's left edge, so a 64-wide sheet with srcX 16 and width 8 draws at x-16
				// plain and at x-40 flipped; 24576 is both flip flags together.
				if ((flip & 1) != 0 && (flip & 2) != 0) {
					directGraphics.drawImage(image, x - (imageWidth - srcX - width), y - (imageHeight - srcY - height),
							0, 24576);
				} else if ((flip & 1) != 0) {
					directGraphics.drawImage(image, x - (imageWidth - srcX - width), y - srcY, 0, 8192);
				} else if ((flip & 2) != 0) {
					directGraphics.drawImage(image, x - srcX, y - (imageHeight - srcY - height), 0, 16384);
				} else {
					directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
				}

				// The clip is then reset to a band 176 wide, from the earlier clip top down to y
				// 204, not to the caller's own clip.
				GameScreen.setClipRect(graphics, 0, clipY, 176, 204 - clipY);
				return;
			}
			return;
		}
	}

	/**
	 * Expands tile col from the packed buffer with palette row currentFrame and records its size
	 * in lastWidth and lastHeight; returns null once pixelData or pixelOffsets is gone.
	 */
	private short[] decodePixels(int col) {
		if (this.pixelData != null && this.pixelOffsets != null) {
			int w = this.tileSizes[col << 1] & 255;
			int h = this.tileSizes[(col << 1) + 1] & 255;
			TileMap.lastWidth = w;
			TileMap.lastHeight = h;
			short[] out = new short[w * h];
			int frameBase = this.currentFrame * this.paletteSize;
			byte[] pixelData = this.pixelData;
			int srcPos = this.pixelOffsets[col] & '\uffff';
			int outPos = 0;
			int total = w * h;
			int code;
			int color;
			if (this.codec == 25840) {
				// each byte: low bits are the palette index, high bits the extra repeat count
				while (outPos < total) {
					code = pixelData[srcPos++] & 255;
					color = this.palette[frameBase + (code & this.codeMask)];
					int run = code >> this.codeShift;

					// This writes run+1 pixels, so code 0x35 with codeShift 4 writes four pixels
					// of palette entry 5.
					while (true) {
						int left = run;
						run = left - 1;
						if (left < 0) {
							break;
						}

						out[outPos++] = (short) color;
					}
				}
			} else if (this.codec == 10225) {
				// bytes above 127 start a run of the following palette index, others are single pixels
				codeLoop: while (outPos < total) {
					if ((code = pixelData[srcPos++] & 255) > 127) {
						int index = pixelData[srcPos++] & 255;
						color = this.palette[frameBase + index];
						// A byte of 130 followed by 9 writes two pixels of entry 9, and 128 writes
						// none; the continue skips the single-pixel write below.
						code -= 128;

						while (true) {
							int left = code;
							code = left - 1;
							if (left <= 0) {
								continue codeLoop;
							}

							out[outPos++] = (short) color;
						}
					}

					out[outPos++] = (short) this.palette[frameBase + code];
				}
			}

			return out;
		} else {
			return null;
		}
	}
}
