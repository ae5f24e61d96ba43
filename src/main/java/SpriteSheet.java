/*
 * Loads a packed binary sprite sheet into lookup tables and draws its frames, parts, groups and
 * action frames through Nokia DirectGraphics. It also holds static helpers for bitmap-font text,
 * sound playback and a six-letter name entry screen. parse fills the frame size, part, group,
 * anchor and action tables, the palettes and the packed pixels. renderFrames can then decode
 * frames into renderCache, while drawFrame resolves an action frame to a group, drawAll walks that
 * group's parts through drawCel, and drawCel either recurses into a nested group or hands a single
 * frame to drawClipped. Flip bits 1 and 2 travel down this chain and are XORed at each level with
 * the low four bits stored in the tables.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;

final class SpriteSheet
{
    /**
     * decodePixels starts from this shared buffer and allocates a fresh array only when alphaMask
     * is 1, which every call in this class passes.
     */
    static short[] emptyBuffer;

    // 帧尺寸表
    int frameCount;

    /**
     * Width of each frame in pixels, read back with & 255 when drawing; for a fill-rectangle frame
     * it repeats the rectangle width.
     */
    byte[] widths;

    byte[] heights;

    /**
     * Number of frames stored as pixel data. Rectangle frames are indexed as frame index minus
     * this count, both in parse (using the running count) and in drawClipped (using the final
     * count), so the two agree only when every pixel frame precedes every rectangle frame.
     */
    int plainCount;

    /**
     * Colour of each rectangle frame, passed straight to Graphics.setColor. It is allocated at the
     * first rectangle, sized for all frames not yet counted as plain.
     */
    int[] fillColors;

    byte[] rectWidths;

    byte[] rectHeights;

    // 多分片重构表
    byte[] groupIds;

    /**
     * First partTable row of each group; groupIds at the same index holds how many consecutive
     * rows drawAll walks for that group.
     */
    short[] groupStarts;

    /**
     * Four signed bytes per group: an x and y position followed by two extents, read by
     * fillOffsets and fillOffsetsRaw.
     */
    byte[] anchorTable;

    /**
     * Four bytes per part: the low eight bits of a frame or group index, a signed x and y offset,
     * and a flag byte whose top two bits become index bits 8 and 9, whose bit 16 marks a nested
     * group and whose low four bits are flip flags.
     */
    byte[] partTable;

    // 动作锚点表
    byte[] cellIds;

    /**
     * First cellTable row of each action; cellIds at the same index is the per-action byte
     * returned by getCellIndex.
     */
    short[] cellBases;

    /**
     * Five bytes per action frame: group index low bits, an attribute byte, signed x and y
     * offsets, and a flag byte laid out like the fourth byte of a partTable row.
     */
    byte[] cellTable;

    // 调色板
    short[][] palettes;

    int paletteCount;

    /**
     * Palette that decodePixels reads. renderFrames sets it and restores it afterwards, while
     * drawClipped sets it and leaves it changed.
     */
    int currentPalette;

    /**
     * Set when any palette colour has an alpha nibble below 15; drawPixels is then told to honour
     * per-pixel alpha.
     */
    boolean hasAlphaCels;

    /**
     * Pixel packing code read from the file. decodePixels expands 5632 as two 4-bit palette
     * indices per byte and 1024 as four 2-bit indices per byte, and leaves the buffer unfilled for
     * any other value.
     */
    short pixelFormat;

    /**
     * Packed pixels of all frames laid end to end, without their two-byte size prefixes.
     */
    byte[] pixelData;

    /**
     * Start of each frame inside pixelData. It is stored as a short and read back with & 65535, so
     * offsets up to 65535 are kept.
     */
    short[] pixelOffsets;

    /**
     * Decoded 4444 pixel arrays indexed by palette * plainCount + frame; a null entry means that
     * frame has not been decoded for that palette.
     */
    short[][] renderCache;

    /**
     * Smallest y drawn while clipTopChanged is set. drawAll resets it to 128 at the start of every
     * group, nested ones included.
     */
    static int clipTop;

    /**
     * Enables clipTop tracking in drawClipped. drawAll clears it when any group finishes, so a
     * caller must set it again before each tracked draw.
     */
    static boolean clipTopChanged;

    /**
     * Maps characters 191 to 255, after subtracting 191, to glyph group indices in the font sheet.
     */
    public static final byte[] charMap;

    /**
     * Line height in pixels for each font index taken from bits 12 to 15 of a text style; only
     * indices 0 to 3 exist.
     */
    public static final int[] lineHeights;

    /**
     * Added to every glyph width for the same font index, so -1 tightens spacing by one pixel and
     * 1 widens it.
     */
    public static final int[] baselineShifts;

    /**
     * Index into Game.sprites of the sheet used as the font for each font index.
     */
    public static final int[] fontStyles;

    public static Sound currentSound;

    /**
     * Only its length is read here: sounds with an index below it record their start time and id.
     */
    public static long[] soundDurations;

    /**
     * -1 whenever no tracked sound is playing or after stopSound.
     */
    public static int currentSoundId;

    public static long soundStartTime;

    /**
     * Copy of the six characters shown on the name entry screen, refreshed on every call to
     * updateNameEntry.
     */
    public static char[] nameLetters;

    /**
     * Cursor position, 0 to 5, for each of the two name slots, kept across calls.
     */
    public static int[] cursorPositions;

    public static int activeSlot;

    /**
     * Selects the letter range in letterCycle used by cycleLetter: from letterCycle[letterIndex]
     * up to one below letterCycle[letterIndex + 1].
     */
    public static int letterIndex;

    /**
     * Time in milliseconds of the last typed key or auto-advance check; after more than 1000 ms
     * without typing the cursor may move on by itself.
     */
    public static long lastBlinkTime;

    /**
     * Holds the key mask of the previous letter key, or 0 after the cursor moves. cycleLetter
     * compares it with the new mask to decide between cycling the same slot and starting the next
     * one.
     */
    public static int idleTicks;

    /**
     * True after the current slot was edited and the cursor has not yet moved; automatic advance
     * happens only while it is set.
     */
    public static boolean cursorDirty;

    /**
     * Each pair of neighbouring entries bounds one letter range, from the first up to one below
     * the second.
     */
    public static final char[] letterCycle;

    /**
     * Drops the tables and every cached pixel array so the memory can be reclaimed. After this
     * call the drawing and lookup methods must not be used, because they index the nulled tables.
     */
    final void release()
    {
        widths = null;
        heights = null;
        groupIds = null;
        groupStarts = null;
        anchorTable = null;
        partTable = null;
        cellIds = null;
        cellBases = null;
        cellTable = null;
        releasePixels();
        // Entries are cleared one by one as well as dropping the array, so no decoded frame stays
        // reachable through another reference to this array.
        if (renderCache != null)
        {
            for (int index = 0; index < renderCache.length; index++)
            {
                renderCache[index] = null;
            }
        }
        renderCache = null;
        // Collecting and yielding right away gives the VM a chance to reclaim the freed arrays
        // before new ones are allocated.
        System.gc();
        Thread.yield();
    }

    /**
     * A malformed or truncated file never throws from here. parse stops at the first failure,
     * leaving the tables read so far filled and the rest null.
     */
    SpriteSheet(byte[] data)
    {
        try
        {
            parse(data, 0);
        }
        catch (Exception exception)
        {
        }
        System.gc();
    }

    private void parse(byte[] data, int offset)
    {
        try
        {
            // The first six bytes are skipped unread. All counts that follow are 16-bit
            // little-endian; for example, bytes 16 and 1 give 16 + 256 = 272.
            offset += 6;
            frameCount = (data[offset++] & 255)
                            + ((data[offset++] & 255) << 8);
            if (frameCount > 0)
            {
                widths = new byte[frameCount];
                heights = new byte[frameCount];
                for (int loop = 0; loop < frameCount; loop++)
                {
                    // A leading byte 254 marks a fill-rectangle frame of seven bytes: the marker,
                    // a little-endian 32-bit colour, a width and a height. Any other frame takes
                    // two bytes, width then height.
                    if ((data[offset] & 255) == 254)
                    {
                        if (fillColors == null)
                        {
                            // Sized for the frames still to come. With 10 frames and the first
                            // rectangle at loop 6, plainCount is 6, giving 4 slots, and that
                            // rectangle lands at index 0.
                            int count = frameCount - plainCount;
                            fillColors = new int[count];
                            rectWidths = new byte[count];
                            rectHeights = new byte[count];
                        }
                        int index = loop - plainCount;
                        offset++;
                        fillColors[index] = (data[offset++] & 255)
                                                + ((data[offset++] & 255) << 8)
                                                + ((data[offset++] & 255) << 16)
                                                + ((data[offset++] & 255) << 24);
                        rectWidths[index] = data[offset++];
                        rectHeights[index] = data[offset++];
                        widths[loop] = rectWidths[index];
                        heights[loop] = rectHeights[index];
                    }
                    else
                    {
                        widths[loop] = data[offset++];
                        heights[loop] = data[offset++];
                        plainCount++;
                    }
                }
            }
            // Each part row is four bytes, so 3 parts copy 12 bytes.
            int partCount = (data[offset++] & 255)
                                + ((data[offset++] & 255) << 8);
            if (partCount > 0)
            {
                partTable = new byte[partCount << 2];
                System.arraycopy(data, offset, partTable, 0, partTable.length);
                offset += partTable.length;
            }
            // Each group record is four bytes: part count, one skipped byte and a 16-bit first
            // row. The four anchor bytes of every group follow after all the records.
            int groupCount = (data[offset++] & 255)
                                 + ((data[offset++] & 255) << 8);
            if (groupCount > 0)
            {
                groupIds = new byte[groupCount];
                groupStarts = new short[groupCount];
                for (int loop = 0; loop < groupCount; loop++)
                {
                    groupIds[loop] = data[offset++];
                    offset++;
                    groupStarts[loop] = (short)((data[offset++] & 255)
                        + ((data[offset++] & 255) << 8));
                }
                int anchorCount = groupCount << 2;
                anchorTable = new byte[anchorCount];
                for (int loop = 0; loop < anchorCount; loop++)
                {
                    anchorTable[loop] = data[offset++];
                }
            }
            // Each action frame row is five bytes, so the table is copied as one block.
            int actionCount = (data[offset++] & 255)
                                  + ((data[offset++] & 255) << 8);
            if (actionCount > 0)
            {
                cellTable = new byte[actionCount * 5];
                System.arraycopy(data, offset, cellTable, 0, cellTable.length);
                offset += cellTable.length;
            }
            // Each action record is four bytes: the byte kept in cellIds, one skipped byte and the
            // 16-bit first cellTable row.
            int actionTotal = (data[offset++] & 255)
                                  + ((data[offset++] & 255) << 8);
            if (actionTotal > 0)
            {
                cellIds = new byte[actionTotal];
                cellBases = new short[actionTotal];
                for (int loop = 0; loop < actionTotal; loop++)
                {
                    cellIds[loop] = data[offset++];
                    offset++;
                    cellBases[loop] = (short)((data[offset++] & 255)
                        + ((data[offset++] & 255) << 8));
                }
            }
            // A sheet with no frames has only the tables, with no palettes or pixels, so reading
            // ends here.
            if (frameCount <= 0)
            {
                return;
            }
            offset++;
            offset++;
            // Palette count and colours per palette are single bytes, so each is at most 255.
            paletteCount = data[offset++] & 255;
            int colorCount = data[offset++] & 255;
            palettes = new short[paletteCount][];
            for (int loop = 0; loop < paletteCount; loop++)
            {
                palettes[loop] = new short[colorCount];
                for (int index = 0; index < colorCount; index++)
                {
                    int low = data[offset++] & 255;
                    // Colours are little-endian 16-bit values in 4444 order. A top nibble other
                    // than 15 means the colour is not fully opaque.
                    int color = low + ((data[offset++] & 255) << 8);
                    if ((color & 61440) != 61440)
                    {
                        hasAlphaCels = true;
                    }
                    palettes[loop][index] = (short)(color & 65535);
                }
            }
            pixelFormat = (short)((data[offset++] & 255)
                                      + ((data[offset++] & 255) << 8));
            // Each frame, rectangle frames included, is stored as a 16-bit size followed by that
            // many bytes. The first pass only sums the sizes into offsets so pixelData can be
            // allocated once; the second pass copies the bytes. For example, sizes 12, 30 and 8
            // give offsets 0, 12 and 42 and a 50-byte array.
            if (plainCount > 0)
            {
                pixelOffsets = new short[frameCount];
                int cursor = 0;
                int pointer = offset;
                for (int loop = 0; loop < frameCount; loop++)
                {
                    int size = (data[pointer++] & 255)
                                   + ((data[pointer++] & 255) << 8);
                    pixelOffsets[loop] = (short)cursor;
                    pointer += size;
                    cursor += size;
                }
                pixelData = new byte[cursor];
                for (int loop = 0; loop < frameCount; loop++)
                {
                    int size = (data[offset++] & 255)
                                   + ((data[offset++] & 255) << 8);
                    System.arraycopy(data, offset, pixelData,
                        pixelOffsets[loop] & 65535, size);
                    offset += size;
                }
            }
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * Decodes frames startFrame to endFrame with one palette into renderCache. A negative endFrame
     * means up to the last pixel frame. With releaseSource set, the packed data and palettes are
     * dropped afterwards, so later draws can use only cached frames.
     */
    final void renderFrames(int paletteIndex, int startFrame, int endFrame,
        boolean releaseSource)
    {
        // Nothing can be decoded without pixel frames or once releasePixels has run.
        if (plainCount == 0 || palettes == null)
        {
            return;
        }
        if (endFrame < 0)
        {
            endFrame = plainCount - 1;
        }
        // The cache is allocated once with a slot for every palette. For example, with 2 palettes
        // and 40 pixel frames, frame 3 of palette 1 goes in slot 43.
        if (renderCache == null)
        {
            renderCache
                = new short[paletteCount * plainCount][];
        }
        // decodePixels reads currentPalette, so the field is switched for this loop and restored
        // afterwards.
        int savedPalette = currentPalette;
        currentPalette = paletteIndex;
        for (int frame = startFrame; frame <= endFrame; frame++)
        {
            int width = widths[frame] & 255;
            int height = heights[frame] & 255;
            // Zero-sized frames are left null in the cache.
            if (width > 0 && height > 0)
            {
                renderCache[paletteIndex * plainCount
                    + frame] = decodePixels(frame, 1);
            }
        }
        currentPalette = savedPalette;
        if (releaseSource)
        {
            releasePixels();
        }
    }

    /**
     * Once this has run, decodePixels returns null and drawClipped can draw only frames already in
     * renderCache.
     */
    private void releasePixels()
    {
        pixelData = null;
        pixelOffsets = null;
        if (palettes != null)
        {
            for (int loop = 0; loop < palettes.length; loop++)
            {
                palettes[loop] = null;
            }
            palettes = null;
        }
    }

    /**
     * Returns the second byte of the action frame's row. For example, a first row of 10 and frame
     * 2 gives row 12, byte 12 * 5 + 1 = 61.
     */
    final int getFrameAttribute(int actionIndex, int frameIndex)
    {
        return cellTable[(cellBases[actionIndex]
            + frameIndex) * 5 + 1] & 255;
    }

    final int getCellIndex(int cellIndex)
    {
        return cellIds[cellIndex] & 255;
    }

    /**
     * Writes the bounds of the group shown by an action frame in 24.8 fixed point. The group index
     * is the row's first byte plus the flag byte's top two bits as bits 8 and 9, so byte 5 with
     * flag 64 gives 5 + 256 = 261. The & binds before ^, so only the row's low four flag bits are
     * XORed into attributes.
     */
    final void fillTransform(int[] rect, int actionIndex, int frameIndex,
        int attributes)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        int cell = cellTable[base] & 255;
        int high = cellTable[base + 4] & 192;
        fillOffsetsRaw(rect, cell | (high << 2),
            attributes ^ cellTable[base + 4] & 15);
    }

    /**
     * Fills rect with left, top, right and bottom in 24.8 fixed point. A set flip bit mirrors the
     * span around the origin: left -4 and right 10 give -4 to 6 pixels unflipped and -6 to 4
     * pixels flipped.
     */
    final void fillOffsets(int[] rect, int groupIndex, int attributes)
    {
        int offset = groupIndex << 2;
        byte left = anchorTable[offset++];
        byte top = anchorTable[offset++];
        byte right = anchorTable[offset++];
        byte bottom = anchorTable[offset];
        int x;
        if ((attributes & 1) != 0)
        {
            x = left + right;
        }
        else
        {
            x = -left;
        }
        int y;
        if ((attributes & 2) != 0)
        {
            y = top + bottom;
        }
        else
        {
            y = -top;
        }
        rect[0] = -(x << 8);
        rect[1] = -(y << 8);
        rect[2] = rect[0] + (right << 8);
        rect[3] = rect[1] + (bottom << 8);
    }

    /**
     * Works like fillOffsets, but the ends are computed from the stored position before flipping,
     * and a flip negates only the start coordinate.
     */
    private void fillOffsetsRaw(int[] rect, int groupIndex, int attributes)
    {
        int offset = groupIndex << 2;
        int x = anchorTable[offset++];
        int y = anchorTable[offset++];
        int right = x + anchorTable[offset++];
        int bottom = y + anchorTable[offset];
        if ((attributes & 1) != 0)
        {
            x = -x;
        }
        if ((attributes & 2) != 0)
        {
            y = -y;
        }
        rect[0] = x << 8;
        rect[1] = y << 8;
        rect[2] = right << 8;
        rect[3] = bottom << 8;
    }

    /**
     * Draws one frame of an action. The row's x and y offsets are subtracted from the caller's
     * offsets, or added when that axis is flipped, and the origin minus the result is handed to
     * drawAll. For example, origin x 50, offsetX 0 and row offset 3 draw at 53 unflipped and at 47
     * flipped.
     */
    final void drawFrame(Graphics graphics, int actionIndex, int frameIndex,
        int originX, int originY, int flipFlags, int offsetX, int offsetY,
        int paletteIndex)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        int cell = cellTable[base] & 255;
        int high = cellTable[base + 4] & 192;
        int offset;
        if ((flipFlags & 1) != 0)
        {
            offset = offsetX
                + cellTable[base + 2];
        }
        else
        {
            offset = offsetX
                - cellTable[base + 2];
        }
        int length;
        if ((flipFlags & 2) != 0)
        {
            length = offsetY
                + cellTable[base + 3];
        }
        else
        {
            length = offsetY
                - cellTable[base + 3];
        }
        int resolvedFlags = flipFlags ^ cellTable[base + 4] & 15;
        drawAll(graphics, cell | (high << 2), originX - offset,
            originY - length, resolvedFlags, offset, length, paletteIndex);
    }

    /**
     * Returns how far the x offset moves from the previous frame of the same action, in 24.8 fixed
     * point; frame 0 returns its own offset. Offsets 2 then 5 give 3 << 8 = 768.
     */
    final int getDeltaX(int actionIndex, int frameIndex)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        if (frameIndex == 0)
        {
            return cellTable[base + 2] << 8;
        }
        int previous = (cellBases[actionIndex]
            + frameIndex - 1) * 5;
        int value = cellTable[base + 2]
                        - cellTable[previous + 2];
        return value << 8;
    }

    /**
     * Same as getDeltaX, using the y offset byte of each row.
     */
    final int getDeltaY(int actionIndex, int frameIndex)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        if (frameIndex == 0)
        {
            return cellTable[base + 3] << 8;
        }
        int previous = (cellBases[actionIndex]
            + frameIndex - 1) * 5;
        int value = cellTable[base + 3]
                        - cellTable[previous + 3];
        return value << 8;
    }

    /**
     * Signed x offset of the action frame in whole pixels, without fixed-point scaling.
     */
    final int getOffsetX(int actionIndex, int frameIndex)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        return cellTable[base + 2];
    }

    final int getOffsetY(int actionIndex, int frameIndex)
    {
        int base = (cellBases[actionIndex]
            + frameIndex) * 5;
        return cellTable[base + 3];
    }

    /**
     * Draws every part of a group in table order, so later parts are painted over earlier ones.
     */
    final void drawAll(Graphics graphics, int groupIndex, int originX,
        int originY, int attributes, int offsetX, int offsetY,
        int paletteIndex)
    {
        int cellCount = groupIds[groupIndex] & 255;
        clipTop = 128;
        for (int loop = 0; loop < cellCount; loop++)
        {
            drawCel(graphics, groupIndex, loop, originX, originY, attributes,
                offsetX, offsetY, paletteIndex);
        }
        clipTopChanged = false;
    }

    /**
     * Glyph advance used by the text code: the width of the frame named by the group's first part.
     * Only the low eight index bits are used, and the width is returned as a signed byte.
     */
    private int getCelWidth(int groupIndex)
    {
        int offset = (groupStarts[groupIndex]
                          + 0) << 2;
        int cellIndex = partTable[offset] & 255;
        return widths[cellIndex];
    }

    /**
     * Places one part of a group. It moves by the part's offsets (subtracting on a flipped axis),
     * then either recurses into a nested group or draws a single frame with the combined flip
     * bits.
     */
    private void drawCel(Graphics graphics, int groupIndex, int celIndex,
        int originX, int originY, int attributes, int offsetX, int offsetY,
        int paletteIndex)
    {
        int offset = (groupStarts[groupIndex]
            + celIndex) << 2;
        int high = partTable[offset + 3] & 255;
        int cell = partTable[offset] & 255;
        // Ten-bit index: low byte 5 with flag bits 128 gives 5 + 512 = 517.
        int left = cell | ((high & 192) << 2);
        int x = originX;
        if ((attributes & 1) != 0)
        {
            x -= partTable[offset + 1];
        }
        else
        {
            x += partTable[offset + 1];
        }
        int y = originY;
        if ((attributes & 2) != 0)
        {
            y -= partTable[offset + 2];
        }
        else
        {
            y += partTable[offset + 2];
        }
        // A nested group inherits this position and the XORed flips. Its drawAll resets clipTop
        // and clears clipTopChanged before control returns here.
        if ((high & 16) != 0)
        {
            drawAll(graphics, left, x, y,
                attributes ^ high & 15, offsetX, offsetY, paletteIndex);
            return;
        }
        // A flipped frame is moved back by its own size so it covers the mirrored span: x 40 with
        // width 12 draws at 28 to 39.
        if ((attributes & 1) != 0)
        {
            x -= widths[left] & 255;
        }
        if ((attributes & 2) != 0)
        {
            y -= heights[left] & 255;
        }
        drawClipped(graphics, left, x, y,
            attributes ^ high & 15, paletteIndex);
    }

    /**
     * Draws one frame unless it lies wholly outside the current clip. Rectangle frames are filled
     * with their colour and ignore flips. Pixel frames come from the cache when possible and are
     * decoded otherwise.
     */
    private void drawClipped(Graphics graphics, int cellIndex, int x, int y,
        int attributes, int paletteIndex)
    {
        int width = widths[cellIndex] & 255;
        int height = heights[cellIndex] & 255;
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x + width < clipX || y + height < clipY || x >= clipX
                + clipWidth || y >= clipY + clipHeight)
        {
            return;
        }
        // Frames at or above plainCount are the fill rectangles read by parse.
        if (cellIndex >= plainCount)
        {
            int colorIndex = cellIndex - plainCount;
            graphics.setColor(fillColors[colorIndex]);
            graphics.fillRect(x, y, rectWidths[colorIndex],
                rectHeights[colorIndex]);
            return;
        }
        short[] pixels = null;
        if (renderCache != null && paletteIndex < paletteCount)
        {
            pixels = renderCache[paletteIndex
                * plainCount + cellIndex];
            // If this palette is not cached, the palette at Game.homeTeamCode is tried before
            // decoding directly.
            if (pixels == null && Game.homeTeamCode < paletteCount)
            {
                pixels = renderCache[Game.homeTeamCode
                    * plainCount + cellIndex];
            }
        }
        // An uncached frame is decoded on every draw, and currentPalette is left at paletteIndex
        // afterwards.
        if (pixels == null)
        {
            currentPalette = paletteIndex;
            pixels = decodePixels(cellIndex, 1);
            // decodePixels returns null once pixel data or the palette has been released, so such
            // frames are silently skipped.
            if (pixels == null)
            {
                return;
            }
        }
        if (clipTopChanged && y < clipTop)
        {
            clipTop = y;
        }
        // 翻转标志转换为 DirectGraphics 的变换值
        int flip;
        if ((attributes & 1) != 0)
        {
            if ((attributes & 2) != 0)
            {
                // Flipping both axes is the same picture as a 180-degree rotation.
                flip = 180;
            }
            else
            {
                flip = 8192;
            }
        }
        else
        {
            if ((attributes & 2) != 0)
            {
                flip = 16384;
            }
            else
            {
                // With neither flip bit set, the remaining attribute value is passed through as
                // is.
                flip = attributes;
            }
        }
        try
        {
            // Pixels are 4444 shorts with a scan length equal to the width. Any exception is
            // dropped so the rest of the scene still draws.
            Game.directGraphics.drawPixels(pixels,
                hasAlphaCels, 0, width, x, y, width, height, flip, 4444);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Expands packed palette indices into 4444 colours, high bits of each byte first. In format
     * 5632, a byte holding nibbles 3 and 10 yields palette[3] then palette[10]. The loop always
     * finishes a whole byte, which can write past width * height; the 7 spare slots absorb this.
     */
    private short[] decodePixels(int index, int alphaMask)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return null;
        }
        int width = widths[index] & 255;
        int height = heights[index] & 255;
        short[] buffer = emptyBuffer;
        if (alphaMask == 1)
        {
            buffer = new short[width * height + 7];
        }
        short[] palette = palettes[currentPalette];
        if (palette == null)
        {
            return null;
        }
        byte[] pixels = pixelData;
        int pointer = pixelOffsets[index] & 65535;
        int cursor = 0;
        int total = width * height;
        if (pixelFormat == 5632)
        {
            while (cursor < total)
            {
                int value = pixels[pointer];
                buffer[cursor++]
                    = palette[value >> 4 & 15];
                buffer[cursor++]
                    = palette[value & 15];
                pointer++;
            }
        }
        else if (pixelFormat == 1024)
        {
            while (cursor < total)
            {
                int value = pixels[pointer];
                buffer[cursor++]
                    = palette[value >> 6 & 3];
                buffer[cursor++]
                    = palette[value >> 4 & 3];
                buffer[cursor++]
                    = palette[value >> 2 & 3];
                buffer[cursor++]
                    = palette[value & 3];
                pointer++;
            }
        }
        return buffer;
    }

    /**
     * Scrolls text leftwards using the frame counter. The phase runs from 0 down to -156 and
     * wraps, and a second copy 158 pixels to the right fills the gap. For example, timeStamp 100
     * gives -(50 % 79) * 2 = -100, placing the copies at -100 and 58.
     */
    public static void drawCenteredText(String text, int y, int style)
    {
        int phase = (int)(-(Game.timeStamp
            / 2L) % 79L) * 2;
        drawWrappedText(text, phase, y, style);
        drawWrappedText(text, phase + 158, y, style);
    }

    /**
     * Lays out and draws text line by line and returns the widest line width. The style packs the
     * font index in bits 12 to 15, the colour index for drawAll in bits 0 to 3, alignment in bits
     * 4 to 7 (32 right, 16 centre, 64 vertical centring), and with bit 8 set a maximum width in
     * bits 24 to 31, otherwise 128. Markup: '^' ends a line, '|' skips itself and the next
     * character, and '$' is ignored.
     */
    public static int drawWrappedText(String text, int x, int y, int style)
    {
        if (text == null)
        {
            return 0;
        }
        int length = text.length();
        int start = 0;
        int cursor = 0;
        int measured = 0;
        int checkpoint = 0;
        int spaceWidth = style & 61440;
        int color = style & 15;
        // For example, top byte 80 with bit 8 set wraps lines at 80 pixels.
        int maxWidth = (style & -16777216) >> 24 & 255;
        if ((style & 256) == 0)
        {
            maxWidth = 128;
        }
        int align = style & 240;
        // With bit 64 set, a first pass only counts lines. y is then moved up so the block is
        // centred, and the loop restarts from the beginning to draw.
        boolean measureOnly = (align & 64) != 0;
        if (measureOnly)
        {
            align &= -65;
        }
        int lineIndex = 1;
        int lineHeight = lineHeights[spaceWidth >> 12];
        int shift = baselineShifts[spaceWidth >> 12];
        int fontId = fontStyles[spaceWidth >> 12];
        int result = 0;
        while (start < length)
        {
            int lineWidth = 0;
            // The last space or period that still fitted is remembered as a break point. A space's
            // own 5 pixels are left out of the saved width.
            int saveIndex = cursor + 1;
            int saveWidth = 0;
            while (cursor < length)
            {
                char character = text.charAt(cursor);
                if (character == '^')
                {
                    cursor++;
                    break;
                }
                if (character == '|')
                {
                    cursor += 2;
                    continue;
                }
                if (character == '$')
                {
                    cursor++;
                    continue;
                }
                int charWidth;
                if (character >= '!' && character <= 'z')
                {
                    charWidth = Game.sprites[fontId].getCelWidth(character
                        - '!') + shift;
                }
                else if (character == '\251')
                {
                    charWidth = Game.sprites[fontId].getCelWidth(92
                        ) + shift;
                }
                else if (character == '\241')
                {
                    charWidth = Game.sprites[fontId].getCelWidth(119
                        ) + shift;
                }
                else if (character >= 191 && character <= 255)
                {
                    charWidth = Game.sprites[fontId].getCelWidth(charMap[character
                        - 191]) + shift;
                }
                else if (character == '{')
                {
                    charWidth = Game.sprites[fontId].getCelWidth(97
                        ) + shift;
                }
                else
                {
                    // Characters without a glyph, such as a space, measure 5 pixels, or 4 with
                    // font index 3, whose spacing is +1.
                    charWidth = 5;
                    if (spaceWidth >> 12 == 3)
                    {
                        charWidth = 5 - shift;
                    }
                }
                lineWidth += charWidth;
                if (lineWidth <= maxWidth)
                {
                    if (character == ' ')
                    {
                        saveIndex = cursor;
                        saveWidth = lineWidth - 5;
                    }
                    else if (character == '.')
                    {
                        saveIndex = cursor;
                        saveWidth = lineWidth;
                    }
                    cursor++;
                    continue;
                }
                // Past the limit, the line breaks after the saved break point. With no break
                // point, the character that overflowed stays on this line and the line ends after
                // it.
                if (cursor > 0)
                {
                    cursor++;
                }
                if (saveWidth > 0)
                {
                    lineWidth = saveWidth
                                    ;
                    cursor = saveIndex
                                    + 1;
                }
                break;
            }
            if (measureOnly)
            {
                // Centring example with line height 12: three lines move y up by 3 + 12 = 15, and
                // two lines by 12 - 3 = 9.
                if (cursor >= length)
                {
                    if (lineIndex % 2 == 1)
                    {
                        y -= 3;
                    }
                    else
                    {
                        y += (lineHeight - 5) / 2;
                    }
                    y -= lineIndex / 2 * lineHeight;
                    measureOnly = false;
                    start = 0;
                    cursor = 0;
                    result = 0;
                    continue;
                }
                lineIndex++;
            }
            else
            {
                // Lines wholly outside the 128-pixel-high area are not drawn, but they still
                // advance y and count toward the returned width.
                if (y >= -lineHeight && y <= 128 + lineHeight)
                {
                    int drawX;
                    if (align == 32)
                    {
                        drawX = x - lineWidth;
                    }
                    else if (align == 16)
                    {
                        drawX = x - lineWidth / 2;
                    }
                    else
                    {
                        drawX = x;
                    }
                    // Maps characters as the measuring loop does. Characters below 128 without a
                    // glyph advance drawX by 4 without drawing.
                    for (int loop = start; loop < cursor; loop++)
                    {
                        int character = text.charAt(loop);
                        if (character == '^')
                        {
                            break;
                        }
                        if (character == '|')
                        {
                            loop++;
                            continue;
                        }
                        if (character == '$')
                        {
                            continue;
                        }
                        if (character < 128)
                        {
                            if (character >= '!'
                                    && character <= 'z')
                            {
                                character -= '!';
                            }
                            else if (character == '{')
                            {
                                character = 97;
                            }
                            else
                            {
                                drawX += 4;
                                continue;
                            }
                        }
                        else if (character == '\251')
                        {
                            character = 92;
                        }
                        else if (character == '\241')
                        {
                            character = 119;
                        }
                        else if (character >= 191 && character <= 255)
                        {
                            character = charMap[character
                                - 191];
                        }
                        // A line starting above the top edge draws nothing at all.
                        if (y < 0)
                        {
                            continue;
                        }
                        // Glyphs left of x 0 are skipped but still advance drawX.
                        if (drawX >= 0)
                        {
                            Game.sprites[fontId].drawAll(Game.graphics,
                                character, drawX, y, 0, 0, 0, color);
                        }
                        drawX += Game.sprites[fontId].getCelWidth(character)
                                     + shift;
                    }
                }
                start = cursor;
                y += lineHeight;
                result = result < lineWidth ? lineWidth
                    : result;
            }
        }
        return result;
    }

    /**
     * Draws the left hint at x 1 and the right hint right-aligned at x 126 (style 33 is alignment
     * 32 with colour 1), both at y 120. A negative text index skips that side.
     */
    public static void drawSlotHints(int left, int right)
    {
        if (left >= 0)
        {
            drawWrappedText(Game.texts[left], 1, 120, 1);
        }
        if (right >= 0)
        {
            drawWrappedText(Game.texts[right], 126, 120, 33);
        }
    }

    /**
     * Plays one clip from /s_g.bin, stopping any current one first. Nothing happens while
     * settings[1] is 0. Index 0 is started with a loop count of 0, every other index with 1.
     */
    public static void playSound(int index)
    {
        if (Game.settings[1] == 0)
        {
            return;
        }
        try
        {
            stopSound();
            byte[] data = Game.readChunk(Game.openResource("/s_g.bin"), index);
            currentSound = new Sound(data, 1);
            currentSound.setGain(255);
            // Only indices within soundDurations get a start time and id, for use by timing code
            // elsewhere.
            if (index < soundDurations.length)
            {
                soundStartTime = System.currentTimeMillis();
                currentSoundId = index;
            }
            else
            {
                currentSoundId = -1;
            }
            if (index == 0)
            {
                currentSound.play(0);
            }
            else
            {
                currentSound.play(1);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The tracked id is cleared even when sound is off. The player is stopped only when getState
     * returns 0, the Nokia Sound playing state, and is always released when present.
     */
    public static void stopSound()
    {
        currentSoundId = -1;
        if (Game.settings[1] == 0)
        {
            return;
        }
        try
        {
            if (currentSound != null && currentSound.getState() == 0)
            {
                currentSound.stop();
            }
            if (currentSound != null)
            {
                currentSound.release();
            }
            currentSound = null;
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Runs once per frame for the two name entry screens: it draws the screen, then handles erase,
     * confirm and letter keys. The cursor, letters and timers live in static fields, so each call
     * continues where the previous frame left off.
     */
    public static void updateNameEntry()
    {
        Game.drawTitleScreen((byte)23);
        int slotBase;
        char[] currentName;
        // Screen 506 edits Game.charBuffer into settings 10 to 15; any other screen edits
        // Game.charBufferB into settings 17 to 22.
        if (Game.screenCode == 506)
        {
            drawWrappedText(Game.texts[92], 64, 30, 12304);
            slotBase = 10;
            currentName = Game.charBuffer;
            activeSlot = 0;
        }
        else
        {
            drawWrappedText(Game.texts[93], 64, 30, 12304);
            slotBase = 17;
            currentName = Game.charBufferB;
            activeSlot = 1;
        }
        if (currentName[0] != 0)
        {
            drawSlotHints(19, 18);
        }
        else
        {
            cursorPositions[activeSlot] = 0;
            drawSlotHints(-1, 15);
        }
        Game.fillBorderedRect(5325117, -1, 32, 54, 64, 16);
        // Draws six slots 10 pixels apart starting at x 34. The cursor underline shows on 6 of
        // every 12 frames.
        for (int loop = 0; loop < 6; loop++)
        {
            nameLetters[loop] = currentName[loop];
            drawWrappedText(String.valueOf(nameLetters[loop]),
                34 + loop * 10, 57, 1);
            if (loop == cursorPositions[activeSlot]
                    && Game.timeStamp % 12L >= 6L)
            {
                drawWrappedText("-", 34 + loop * 10, 64, 1);
            }
        }
        // Erasing steps the cursor back first when its slot is empty, then clears that slot. At
        // position 0 it clears the first letter, and with an empty name it leaves the screen (506
        // goes to 505, others to 507).
        if (Game.isKeyPressed(1048576))
        {
            idleTicks = 0;
            if (cursorPositions[activeSlot] > 0)
            {
                if (currentName[cursorPositions[activeSlot]] == 0)
                {
                    cursorPositions[activeSlot]--;
                }
                currentName[cursorPositions[activeSlot]] = 0;
                cursorDirty = true;
            }
            else if (currentName[0] != 0)
            {
                currentName[0] = 0;
                cursorDirty = true;
            }
            else
            {
                currentName = new char[6];
                cursorPositions[activeSlot] = 0;
                if (Game.screenCode == 506)
                {
                    Game.changeScreen(505);
                }
                else
                {
                    Game.changeScreen(507);
                }
            }
        }
        else if (Game.isKeyPressed(2097152))
        {
            // Confirming an empty name is ignored.
            if (currentName[0] == 0)
            {
                return;
            }
            idleTicks = 0;
            for (int loop = 0; loop < 6; loop++)
            {
                // Each character is stored as one byte, so only its low eight bits are kept.
                Game.settings[slotBase + loop]
                    = (byte)currentName[loop];
            }
            if (Game.screenCode == 506)
            {
                Game.userTeamName = new String(currentName).trim();
                Game.changeScreen(507);
            }
            else
            {
                Game.statusText = new String(currentName).trim();
                Game.changeScreen(509);
                Game.copyStats(-1);
                Game.currentTeam = 0;
            }
            Game.clearKeys();
        }
        if (Game.typedKeyMask != 0)
        {
            // Bit 8 of the typed mask moves the cursor right, but only over a filled slot, and
            // never past position 5.
            if ((Game.typedKeyMask & 8) != 0)
            {
                if (currentName[cursorPositions[activeSlot]] != 0)
                {
                    cursorPositions[activeSlot]++;
                    if (cursorPositions[activeSlot] > 5)
                    {
                        cursorPositions[activeSlot] = 5;
                    }
                    else
                    {
                        idleTicks = 0;
                    }
                    cursorDirty = false;
                }
            }
            else if ((Game.typedKeyMask & 261120) != 0)
            {
                cycleLetter(6, currentName);
            }
            lastBlinkTime = System.currentTimeMillis();
            Game.typedKeyMask = 0;
        }
        else
        {
            // After more than one second without typing, an edited and filled slot is accepted and
            // the cursor advances.
            long current = System.currentTimeMillis();
            if (current - lastBlinkTime > 1000L)
            {
                if (cursorPositions[activeSlot] < 5
                        && currentName[cursorPositions[activeSlot]] != 0
                        && cursorDirty)
                {
                    cursorDirty = false;
                    cursorPositions[activeSlot]++;
                    idleTicks = 0;
                }
                lastBlinkTime = current;
            }
        }
    }

    /**
     * Handles a letter key. A key different from the previous nonzero one moves to the next slot
     * and starts it at the range's first letter. The same key, or the first press, steps the
     * current slot through the range and wraps. With letterIndex 0 the range is 'A' to 'C', so 'C'
     * becomes 'A' again. An empty slot is first set one below 'A', so its first step gives 'A'.
     */
    private static void cycleLetter(int maxLength, char[] currentName)
    {
        cursorDirty = true;
        if ((Game.typedKeyMask & idleTicks) == 0 && idleTicks != 0)
        {
            if (cursorPositions[activeSlot]
                    < maxLength - 1)
            {
                cursorPositions[activeSlot]++;
                currentName[cursorPositions[activeSlot]]
                    = letterCycle[letterIndex];
                idleTicks = Game.typedKeyMask;
            }
        }
        else
        {
            if (idleTicks == 0
                    && letterCycle[letterIndex]
                    != currentName[cursorPositions[activeSlot]])
            {
                currentName[cursorPositions[activeSlot]]
                    = (char)(letterCycle[letterIndex] - 1);
            }
            currentName[cursorPositions[activeSlot]]++;
            if (currentName[cursorPositions[activeSlot]]
                    >= letterCycle[letterIndex + 1]
                    || currentName[cursorPositions[activeSlot]] <= letterCycle[letterIndex] - 1)
            {
                currentName[cursorPositions[activeSlot]] = letterCycle[letterIndex];
            }
            idleTicks = Game.typedKeyMask;
        }
        Game.typedKeyMask = 0;
    }

    static 
    {
        emptyBuffer = null;
        clipTop = 0;
        clipTopChanged = false;
        charMap = new byte[] {
            118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107,
            0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0,
            113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0,
            104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121,
            120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117
        };
        lineHeights = new int[] {
            12, 12, 12, 11
        };
        baselineShifts = new int[] {
            -1, -1, -1, 1
        };
        fontStyles = new int[] {
            3, 3, 3, 6
        };
        currentSound = null;
        soundDurations = new long[] {
            10000L, 4000L, 6000L, 2000L, 2000L
        };
        currentSoundId = -1;
        nameLetters = new char[6];
        cursorPositions = new int[2];
        activeSlot = 0;
        lastBlinkTime = 0L;
        idleTicks = 0;
        cursorDirty = false;
        // '[' follows 'Z', so the last range runs from 'W' to 'Z'.
        letterCycle = new char[] {
            'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['
        };
    }
}
