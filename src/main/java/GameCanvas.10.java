import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable
{
    public static GloftSTFO midlet;
    public static int screenState = 0;
    public static Graphics graphics;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long tickCount;
    public static int currentMode;
    public static int currentLevel;
    public static int pageIndex;
    public static int allKeys;
    public static int cursorIndex;
    public static int animPhase;
    public static int menuIndex;
    public static int dragOffset;
    public static int currentKeyMask;
    public static int eventTimer;
    public static Sprite[] sprites;
    public static boolean firstRun = true;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapData;
    static int cameraX;
    static int cameraY;
    static Actor[] actors;
    static AnimPlayer speaker;
    static AnimPlayer[] trackedAnims;
    static Hero hero;
    static int secondTitle;
    static int firstTitle;
    static int gameState;
    public static int resultScore = 0;
    public static int resultBonus = 0;
    public static int resultTime = 0;
    public static short[] cameraHistory = new short[130];
    public static boolean recording = false;
    public static int recordFrame = replayStart;
    public static boolean replaying;
    public static int replayFrame;
    public static short[] animHistory = new short[1560];
    static String[] texts;
    public static int menuBase;
    public static int menuCursor;
    static int lastTextWidth;
    static int nameIndex;
    public static int focusTimer;
    static boolean largeTextBox;
    static boolean dialogActive;
    static short[] dialogData;
    static int choiceIndex;
    static int dialogTimer;
    static boolean choiceDone;
    public static boolean wideCamera;
    static int tileMinX;
    static int tileMinY;
    static int tileMaxX;
    static int tileMaxY;
    public static short viewTop = 0;
    public static short viewHeight = 320;
    /**
     * Rows needed to cover viewHeight, rounded up: 320 gives 20.
     */
    static short viewTilesY = (short) ((viewHeight + 16 - 1) / 16);
    public static boolean redrawAll;
    public static Image tilesetA;
    public static Image tilesetB;
    public static int tilesetColsA;
    public static int tilesetColsB;
    /**
     * One tile row more than the view: 21 rows of 16 give 336 px when viewHeight is 320. Drawing
     * 16 columns into 256 px likewise leaves one spare column.
     */
    static int bufferHeight = (viewTilesY + 1) * 16;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    public static final int[] fontLineHeights = {14, 11, 12};
    public static final int[] fontSpriteIndices = {12, 23, 25};
    public static boolean drawTextEnabled = true;
    public static boolean textWrapped = false;
    static boolean textPaging;
    static int textStart;
    static int textNextStart;
    static int textColor;
    static int textNextColor;
    static boolean textFinished;
    static int dialogIndex;
    public static boolean hidden;
    public static int pendingIndex = -1;
    static int[] textLayout;
    public static String playerName;
    public static String[] characterNames = new String[4];
    public static int lastScreen;
    static byte[] saveData;

    private static void updateCamera()
    {
        if (!replaying)
        {
            int followNear = 0;
            // Positions and speeds carry 8 fractional bits; the camera works in whole pixels.
            int targetX = hero.posX >> 8;
            int targetY = hero.posY >> 8;
            int speedX = hero.velocityX >> 8;
            int speedY = 0;
            if (hero.isFollowingTarget())
            {
                targetX = actors[hero.targetIndex].posX >> 8;
                targetY = actors[hero.targetIndex].posY >> 8;
                speedX = actors[hero.targetIndex].speedX >> 8;
                speedY = actors[hero.targetIndex].speedY >> 8;
                if (hero.targetIndex != 3 && hero.targetIndex != 7)
                {
                    if (wideCamera && targetX < 450) {
                        followNear = 1;
                    }
                }
                else
                {
                    // For targets 3 and 7 the horizontal step is forced to 12 px per call.
                    speedX = 10;
                }
            }
            // While focusTimer is counting, the first 14 calls only widen the offset. On the 15th
            // call the camera jumps so the focus point sits at (120, 160), the centre of the
            // 240x320 screen. After that it follows the focus point.
            if (focusTimer >= 0)
            {
                focusTimer++;
                if (focusTimer >= 15)
                {
                    if (Hero.focusIndex >= 0 && Hero.focusIndex <= 7)
                    {
                        targetX = actors[Hero.focusIndex].posX >> 8;
                        targetY = actors[Hero.focusIndex].posY >> 8;
                        speedX = actors[Hero.focusIndex].speedX >> 8;
                        speedY = actors[Hero.focusIndex].speedY >> 8;
                    }
                    else
                    {
                        targetX = 450;
                        targetY = 250;
                        speedX = 2;
                    }
                    if (focusTimer == 15)
                    {
                        cameraX = targetX - 120;
                        cameraY = targetY - 160;
                    }
                }
                followNear = 1;
            }
            // The camera moves at most |speed| + 2 px per call toward a 5 px dead zone. A
            // stationary target gives 4 px per call.
            int step = speedX < 0 ? -speedX : speedX == 0 ? 2 : speedX;
            // Without wideCamera the target sits 115-120 px from the left edge. With wideCamera it
            // sits 40-45 px from the edge, or 120-125 px while following nearby or focusing.
            int offset = wideCamera ? followNear != 0 ? 80 : 0 : 75;
            if (cameraX > targetX - 40 - offset)
            {
                if (cameraX - (targetX - 40 - offset) > step + 2) {
                    cameraX = cameraX - step - 2;
                } else {
                    cameraX = targetX - 40 - offset;
                }
            }
            else if (cameraX < targetX - 45 - offset)
            {
                if (targetX - 45 - offset - cameraX > step + 2) {
                    cameraX = cameraX + step + 2;
                } else {
                    cameraX = targetX - 45 - offset;
                }
            }
            // A target without vertical speed is kept between 120 and 280 px below the camera top.
            // A moving one pulls the camera by its own speed until it is back in that band.
            if (speedY == 0)
            {
                if (cameraY > targetY - 120) {
                    cameraY = targetY - 120;
                } else if (cameraY < targetY - 280) {
                    cameraY = targetY - 280;
                }
            }
            else if (cameraY > targetY - 280 && speedY < 0 || cameraY < targetY - 120 && speedY > 0)
            {
                cameraY += speedY;
            }
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > mapWidth * 16 - 240) {
                cameraX = mapWidth * 16 - 240;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapHeight * 16 - 320) {
                cameraY = mapHeight * 16 - 320;
            }
            if (recording)
            {
                // camera position and animation state are packed per frame for replay
                cameraHistory[recordFrame] = (short) (cameraX >> 1);
                // cameraX is halved into the low 9 bits and the halved cameraY sits above them. X
                // up to 1023 fits; odd values replay one lower, e.g. 301 is stored as 150 and
                // comes back as 300.
                cameraHistory[recordFrame] |= cameraY >> 1 << 9;
                // Each of the four tracked animations owns a block of 390 shorts (130 frames times
                // 3). Each entry packs the animation id in the low byte and the frame in the high
                // byte, so both must stay below 256.
                animHistory[recordFrame * 3] = (short) (trackedAnims[0].currentAnim | trackedAnims[0].currentFrame << 8);
                animHistory[390 + recordFrame * 3] = (short) (trackedAnims[1].currentAnim | trackedAnims[1].currentFrame << 8);
                animHistory[780 + recordFrame * 3] = (short) (trackedAnims[2].currentAnim | trackedAnims[2].currentFrame << 8);
                animHistory[1170 + recordFrame * 3] = (short) (trackedAnims[3].currentAnim | trackedAnims[3].currentFrame << 8);
                return;
            }
        }
        else
        {
            cameraX = (cameraHistory[replayFrame] & 0x1ff) << 1;
            cameraY = cameraHistory[replayFrame] << 1 >> 9;
            trackedAnims[0].currentAnim = animHistory[replayFrame * 3] & 0xff;
            trackedAnims[1].currentAnim = animHistory[390 + replayFrame * 3] & 0xff;
            trackedAnims[2].currentAnim = animHistory[780 + replayFrame * 3] & 0xff;
            trackedAnims[3].currentAnim = animHistory[1170 + replayFrame * 3] & 0xff;
            trackedAnims[0].currentFrame = animHistory[replayFrame * 3] >> 8 & 0xff;
            trackedAnims[1].currentFrame = animHistory[390 + replayFrame * 3] >> 8 & 0xff;
            trackedAnims[2].currentFrame = animHistory[780 + replayFrame * 3] >> 8 & 0xff;
            trackedAnims[3].currentFrame = animHistory[1170 + replayFrame * 3] >> 8 & 0xff;
        }
    }

    private static void drawMap(int x, int y)
    {
        int minTileX = x >> 4;
        int maxTileX = minTileX + 15;
        int minTileY = y >> 4;
        int maxTileY = minTileY + viewTilesY;
        // A full redraw is needed when the view jumped farther than the buffer holds, or when
        // redrawAll was set. Otherwise only the newly exposed columns and rows are drawn below.
        if (redrawAll || (tileMinX > minTileX ? tileMinX - minTileX : minTileX - tileMinX) > 16 || (tileMinY > minTileY ? tileMinY - minTileY : minTileY - tileMinY) > viewHeight / 16 + 1)
        {
            redrawAll = false;
            tileMinX = minTileX;
            tileMinY = minTileY;
            tileMaxX = maxTileX;
            tileMaxY = maxTileY;
            drawTiles(minTileX, minTileY, maxTileX, maxTileY);
        }
        // Columns are updated before rows, and the row pass then uses the new column range, so the
        // corner tiles exposed by a diagonal scroll are drawn too.
        if (tileMinX != minTileX)
        {
            int fromX;
            int toX;
            if (tileMinX < minTileX)
            {
                fromX = tileMaxX + 1;
                toX = maxTileX;
            }
            else
            {
                fromX = minTileX;
                toX = tileMinX - 1;
            }
            drawTiles(fromX, minTileY, toX, maxTileY);
            tileMinX = minTileX;
            tileMaxX = maxTileX;
        }
        if (tileMinY != minTileY)
        {
            int fromY;
            int toY;
            if (tileMinY < minTileY)
            {
                fromY = tileMaxY + 1;
                toY = maxTileY;
            }
            else
            {
                fromY = minTileY;
                toY = tileMinY - 1;
            }
            drawTiles(minTileX, fromY, maxTileX, toY);
            tileMinY = minTileY;
            tileMaxY = maxTileY;
        }
        // the tile buffer wraps around, so the view may need up to four blits
        int srcLeft = x % 256;
        int srcTop = y % bufferHeight;
        int srcRight = (x + 240) % 256;
        int srcBottom = (y + viewHeight) % bufferHeight;
        // The buffer is 256 wide and bufferHeight tall, both larger than the 240x320 view, so a
        // source edge never equals the opposite edge. With x = 250, srcLeft is 250 and srcRight is
        // 234, so one blit is 6 px wide and the other 234 px.
        if (srcRight > srcLeft)
        {
            if (srcBottom > srcTop)
            {
                blitBuffer(srcLeft, srcTop, 240, viewHeight, 0, viewTop);
                return;
            }
            blitBuffer(srcLeft, srcTop, 240, viewHeight - srcBottom, 0, viewTop);
            blitBuffer(srcLeft, 0, 240, srcBottom, 0, viewTop + viewHeight - srcBottom);
            return;
        }
        if (srcBottom > srcTop)
        {
            blitBuffer(srcLeft, srcTop, 240 - srcRight, viewHeight, 0, viewTop);
            blitBuffer(0, srcTop, srcRight, viewHeight, 240 - srcRight, viewTop);
            return;
        }
        blitBuffer(srcLeft, srcTop, 240 - srcRight, viewHeight - srcBottom, 0, viewTop);
        blitBuffer(srcLeft, 0, 240 - srcRight, srcBottom, 0, viewTop + viewHeight - srcBottom);
        blitBuffer(0, srcTop, srcRight, viewHeight - srcBottom, 240 - srcRight, viewTop);
        blitBuffer(0, 0, srcRight, srcBottom, 240 - srcRight, viewTop + viewHeight - srcBottom);
    }

    private static void drawTiles(int fromX, int fromY, int toX, int toY)
    {
        int bufY = (fromY << 4) % bufferHeight;
        for (int row = fromY; row <= toY; row++)
        {
            int bufX = (fromX << 4) % 256;
            for (int col = fromX; col <= toX; col++)
            {
                int offset;
                // The << applies to the whole sum, giving two bytes per tile. Cells outside the
                // map are not drawn and keep the old buffer contents.
                if ((offset = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + col << 1 : -1) >= 0)
                {
                    // two bytes per tile: flags (0x80 mirror, 0x40 flip, 0x20 second tileset) and a 12-bit tile number
                    int tile = mapData[offset + 1] & 0xff | (mapData[offset] & 0xf) << 8;
                    int mirror = mapData[offset] & 0x80;
                    int flip = mapData[offset] & 0x40;
                    int useFirstSet = (mapData[offset] & 0x20) == 0 ? 1 : 0;
                    int srcY = tile / (useFirstSet != 0 ? tilesetColsA : tilesetColsB) << 4;
                    int srcX = tile % (useFirstSet != 0 ? tilesetColsA : tilesetColsB) << 4;
                    // MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180, and
                    // both together give 3, TRANS_ROT180. Bytes 0xA3, 0x05 give tile 0x305 from
                    // the second tileset, mirrored.
                    int transform = 0;
                    if (mirror != 0) {
                        transform = 2;
                    }
                    if (flip != 0) {
                        transform |= 1;
                    }
                    bufferGraphics.setClip(bufX, bufY, 16, 16);
                    Image image = useFirstSet != 0 ? tilesetA : tilesetB;
                    // Tile numbers whose row lies past the bottom of the tileset are skipped.
                    if (srcY + 16 <= image.getHeight()) {
                        bufferGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, bufX, bufY, 20);
                    }
                }
                bufX += 16;
                if (bufX >= 256) {
                    bufX -= 256;
                }
            }
            bufY += 16;
            if (bufY >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    private static void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        setClip(graphics, destX, destY, width, height);
        // The whole buffer is drawn, offset so that (srcX, srcY) lands on (destX, destY). The clip
        // limits it to the requested piece.
        drawImage(bufferImage, destX - srcX, destY - srcY);
    }

    private static void drawBox(int fillColor, int borderColor, int x, int y, int width, int height)
    {
        setClip(graphics, 0, 0, 240, 320);
        if (fillColor != -1)
        {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if (borderColor != -1)
        {
            graphics.setColor(borderColor);
            // The border runs from y - 1 to y + height, one pixel outside the fill at the top. -1
            // skips fill or border.
            drawLine(x, y - 1, x + width, y - 1);
            drawLine(x, y + height, x + width, y + height);
            drawLine(x, y - 1, x, y + height);
            drawLine(x + width, y - 1, x + width, y + height);
        }
    }

    private static void setClip(Graphics target, int x, int y, int width, int height)
    {
        target.setClip(x, y, width, height);
    }

    public static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawImage(Image image, int x, int y)
    {
        graphics.drawImage(image, x, y, 20);
    }

    private static void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawSoftkeys(boolean custom, int leftText, int rightText)
    {
        if (custom)
        {
            if (leftText >= 0) {
                drawString(texts[leftText], 3, 320 - fontLineHeights[0] - 3, 0);
            }
            if (rightText >= 0)
            {
                drawString(texts[rightText], 237, 320 - fontLineHeights[0] - 3, 32);
                return;
            }
        }
        else
        {
            // Menu labels are offsets from text 73. A negative value means no label.
            int leftItem = menuValue(menuBase + 1 + menuCursor, 2);
            int rightItem = menuValue(menuBase + 1 + menuCursor, 3);
            if (leftItem >= 0) {
                drawString(texts[73 + leftItem], 3, 320 - fontLineHeights[0] - 3, 0);
            }
            if (rightItem >= 0) {
                drawString(texts[73 + rightItem], 237, 320 - fontLineHeights[0] - 3, 32);
            }
        }
    }

    private static void drawScrollingText(String text, int y, int width, int flags)
    {
        // Moves 2 px left per tick and repeats every width / 2 ticks. The second copy at x + width
        // fills the gap. With width 200 at tick 30, the copies are at -60 and 140. Width must be
        // at least 2.
        int x = (int) (-tickCount % (width / 2)) * 2;
        drawString(text, x, y, flags);
        drawString(text, x + width, y, flags);
    }

    private static void drawText(int textId)
    {
        // Each layout entry is two ints: x in the high 16 bits and y in the low 16 bits, then the
        // drawString flags. 0x007800A0 gives (120, 160).
        drawString(texts[textId], textLayout[textId << 1] >> 16, textLayout[textId << 1] & 0xffff, textLayout[(textId << 1) + 1]);
    }

    private static void drawTextAt(int textId, int layoutId)
    {
        drawString(texts[textId], textLayout[layoutId << 1] >> 16, textLayout[layoutId << 1] & 0xffff, textLayout[(layoutId << 1) + 1]);
    }

    // flags: 0xf000 font, 0xf0 alignment, 0xf palette, 0x100 wrap to the width in the top byte,
    // 0x200 background box, 0x800 '$' switches palette instead of font
    private static int drawString(String text, int x, int y, int flags)
    {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int maxWidth = 0;
        int fontBits = flags & 0xf000;
        int palette = flags & 0xf;
        // Reads the top byte unsigned. 255 means no wrapping: pos starts at the end, so the whole
        // text is one line.
        int wrapWidth = (flags & ~0xffffff) >> 24 & 0xff;
        int drawBackground = 0;
        int colorCodes = 0;
        if ((flags & 0x100) == 0) {
            wrapWidth = 240;
        } else if ((flags & 0x200) != 0) {
            drawBackground = 1;
        }
        int wrap = 1;
        if (wrapWidth == 255)
        {
            wrap = 0;
            pos = length;
        }
        if ((flags & 0x800) != 0) {
            colorCodes = 1;
        }
        // Paging resumes where the previous page stopped, with that page's palette.
        if (textPaging)
        {
            lineStart = pos = textStart;
            palette = textColor;
        }
        textWrapped = false;
        int align = flags & 0xf0;
        int lineHeight = fontLineHeights[fontBits >> 12];
        int fontIndex = fontSpriteIndices[fontBits >> 12];
        int lineCount = 0;
        while (lineStart < length)
        {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length && wrap != 0)
            {
                char ch;
                if ((ch = text.charAt(pos)) == '^')
                {
                    pos++;
                    break;
                }
                if (ch == '|')
                {
                    pos += 2;
                    continue;
                }
                if (ch == '$')
                {
                    if (colorCodes == 0)
                    {
                        fontIndex = fontSpriteIndices[text.charAt(pos + 1) - 48];
                        lineHeight = fontLineHeights[text.charAt(pos + 1) - 48];
                    }
                    else
                    {
                        palette = text.charAt(pos + 1) - 48 == 0 ? 1 : 0;
                    }
                    pos += 2;
                    continue;
                }
                int charWidth;
                if (ch >= '!' && ch <= 'z') {
                    charWidth = sprites[fontIndex].getFrameWidth(ch - 33);
                } else if (ch == '\u00a9') {
                    charWidth = sprites[fontIndex].getFrameWidth(92);
                } else if (ch == '\u00a1') {
                    charWidth = sprites[fontIndex].getFrameWidth(119);
                } else if (ch >= '\u00bf' && ch <= '\u00ff') {
                    charWidth = sprites[fontIndex].getFrameWidth(charMap[ch - 191]);
                } else if (ch == '{') {
                    charWidth = sprites[fontIndex].getFrameWidth(97);
                } else {
                    charWidth = 5;
                }
                if ((lineWidth += charWidth) <= wrapWidth)
                {
                    if (ch == ' ')
                    {
                        char next = '\0';
                        if (pos + 1 < length) {
                            next = text.charAt(pos + 1);
                        }
                        // A space before '!' or ':' is not a break point, so that punctuation
                        // stays on the same line as the preceding word. Spaces measure 5 px, so
                        // the break width excludes the trailing space.
                        if (next != '!' && next != ':')
                        {
                            breakPos = pos;
                            breakWidth = lineWidth - 5;
                        }
                    }
                    else if (ch == '.')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == '!')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    else if (ch == ':')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    pos++;
                    continue;
                }
                // With no break point the overflowing character still ends up on this line.
                if (pos > 0) {
                    pos++;
                }
                if (breakWidth > 0)
                {
                    lineWidth = breakWidth;
                    pos = breakPos + 1;
                }
                textWrapped = true;
                break;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (drawBackground != 0) {
                // The box width comes from lastTextWidth, the widest line of the last call that
                // ran to completion, not of this text.
                drawBox(0, -1, 0, y - 2, lastTextWidth + x + 8, 17);
            }
            int drawX;
            if (align == 32) {
                drawX = x - lineWidth;
            } else if (align == 16) {
                drawX = x - lineWidth / 2;
            } else {
                drawX = x;
            }
            int code;
            for (int index = lineStart; index < pos && (code = text.charAt(index)) != 94; index++)
            {
                if (code == 124)
                {
                    palette = text.charAt(index + 1) - 48;
                    index++;
                }
                else if (code == 36)
                {
                    index++;
                }
                else
                {
                    if (code < 128)
                    {
                        if (code >= 33 && code <= 122)
                        {
                            code -= 33;
                        }
                        else
                        {
                            if (code != 123)
                            {
                                drawX += 5;
                                continue;
                            }
                            code = 97;
                        }
                    }
                    else if (code == 169)
                    {
                        code = 92;
                    }
                    else if (code == 161)
                    {
                        code = 119;
                    }
                    else if (code >= 191 && code <= 255)
                    {
                        code = charMap[code - 191];
                    }
                    if (y >= -lineHeight && y <= 320 + lineHeight)
                    {
                        // Glyphs left of x = 0, or any glyph while drawTextEnabled is false, are
                        // skipped but still advance, so text can start off-screen.
                        if (drawX >= 0 && drawTextEnabled) {
                            sprites[fontIndex].paintFrame(graphics, code, drawX, y, 0, 0, 0, palette, -1);
                        }
                        drawX += sprites[fontIndex].getFrameWidth(code);
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            lineCount++;
            if (textPaging)
            {
                // Lines per page: 5 while a choice is pending, 3 in the large box, otherwise 2. On
                // reaching the limit, the resume position and palette are kept for the next page,
                // and lastTextWidth is left unchanged.
                int maxLines = choiceIndex != -1 && !choiceDone ? 5 : largeTextBox ? 3 : 2;
                if (lineStart >= length)
                {
                    textNextStart = pos;
                    textFinished = true;
                }
                if (lineCount == maxLines)
                {
                    textNextStart = pos;
                    textNextColor = palette;
                    return lineCount;
                }
            }
        }
        lastTextWidth = maxWidth;
        return lineCount;
    }

    // replaces "~n" placeholders with names and titles before drawing
    private static void drawFormattedText(int textId, int x, int y, int flags)
    {
        String text = texts[textId];
        int pos = 0;
        int length = text.length();
        while (pos < length)
        {
            char ch;
            if ((ch = text.charAt(pos)) == '~')
            {
                int code;
                String value;
                // The character after '~' must exist; its value minus '0' selects the insert. 0-7
                // are character names, 8 and 9 the two titles (0 meaning playerName), and 'A'
                // gives 17.
                if ((code = text.charAt(pos + 1) - 48) <= 7)
                {
                    Hero.resolveCharacterName(code, false);
                    value = nameIndex < 4 ? characterNames[nameIndex] : texts[nameIndex];
                }
                else if (code <= 9)
                {
                    int title;
                    value = (title = code == 8 ? firstTitle : secondTitle) == 0 ? playerName : texts[237 + title - 1];
                }
                else if (code == 17)
                {
                    value = texts[237 + saveData[73] + 40];
                }
                else
                {
                    value = texts[318 + (saveData[64] == 1 ? 5 : saveData[64] == 6 ? 4 : 3)];
                }
                text = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2)).toString();
                // Stepping back re-examines the inserted value, so placeholders inside it are
                // expanded too.
                pos--;
                length += value.length() - 2;
                if (pos < 0) {
                    pos = 0;
                }
                continue;
            }
            pos++;
        }
        // Adds the wrap flag 0x100. Paging applies only to this one draw.
        drawString(text, x, y, 256 + flags);
        textPaging = false;
    }

    private static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private static void drawDialog()
    {
        if (speaker.currentAnim == 2) {
            speaker.setAnim(3, speaker.animFlags);
        }
        short pointerX = dialogData[dialogIndex * 6 + 3];
        short pointerY = dialogData[dialogIndex * 6 + 4];
        int pointerFlip = 0;
        int boxX;
        if (pointerX < 120)
        {
            boxX = 0;
        }
        else
        {
            boxX = 78;
            pointerFlip = 1;
        }
        // The box bottom ends 3 px below the pointer. Past x = 120 the box moves to x = 78 so its
        // 160 px still fit, and the pointer is mirrored.
        int boxY = pointerY - 42 + 3;
        graphics.setColor(0);
        fillRoundRect(boxX, boxY, 160, 42, 3, 3);
        graphics.setColor(16777215);
        fillRoundRect(boxX + 1, boxY + 1, 158, 40, 3, 3);
        sprites[11].paintFrame(graphics, 39, pointerX, pointerY, pointerFlip, 0, 0, 0, -1);
        textPaging = true;
        // 0x98002000 sets wrap width 152 in the top byte and font 2, which fits inside the 158 px
        // inner box.
        drawFormattedText(dialogData[dialogIndex * 6 + 1] - 3, boxX + 3, boxY + 6, -1744822272);
        // Each page stays for 42 calls before advancing. After the last page the paging state is
        // reset so the next dialog starts at its beginning.
        if (dialogTimer++ > 40)
        {
            if (!textFinished)
            {
                textStart = textNextStart;
                textColor = textNextColor;
            }
            else
            {
                textNextColor = 0;
                textColor = 0;
                textNextStart = 0;
                textStart = 0;
                dialogActive = false;
                textFinished = false;
                if (speaker.currentAnim == 6) {
                    speaker.setAnim(7, speaker.animFlags);
                } else if (speaker.currentAnim == 7) {
                    speaker.setAnim(2, speaker.animFlags);
                }
            }
            dialogTimer = 0;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((currentMode & keyMask) != 0)
            return true;

        return false;
    }

    public static boolean isKeyPressed(int keyMask)
    {
        if ((currentLevel & keyMask) != 0)
            return true;
        return false;
    }

    private static boolean wasKeyDown(int keyMask) {
        if ((pageIndex & keyMask) != 0)
            return true;
        return false;
    }

    public static boolean hasFlag(int i, int mask) {
        if ((i & mask) != 0)
            return true;
        return false;
    }

    private static int keyToMask(int keyCode) {
        switch(keyCode) {
            case -7: return 0x100000;
            case -6: return 0x200000;
            case -5: return 0x10;
            case -4: return 0x8;
            case -3: return 0x4;
            case -2: return 0x2;
            case -1: return 0x1;
            case 35: return 0x80000;
            case 42: return 0x40000;
            case 48: case 49: case 50: case 51: case 52:
            // Digits 0-9 map to bits 0x100 through 0x20000.
            case 53: case 54: case 55: case 56: case 57: return 0x100 << (keyCode - 48);
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        cursorIndex=keyCode-50;
        // Return bitmask value based on key code
        currentKeyMask = keyToMask(keyCode);
        // Presses and releases are collected here between frames and applied once per frame in
        // runInput.
        menuIndex |= currentKeyMask;
        eventTimer = 0;
        // Keys -1..-4 set firstRun and digits 2, 4, 6 and 8 (0x15400) clear it.
        if((currentKeyMask & 0xf) != 0) {
            firstRun = true;
            return;
        }
        if((currentKeyMask & 0x15400) != 0) {
            firstRun = false;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        dragOffset |= keyToMask(keyCode);
        eventTimer=0;
        currentKeyMask =0;
    }

    public static void resetKeys()
    {
        dragOffset =0;
        menuIndex = 0;
        currentMode = 0;
        currentKeyMask =0;
        currentLevel = 0;
        animPhase = 0;
        allKeys = 0;
    }

    public static void clearMenuKeys() {
        // Drops the -5 key, digit 5 and digit 0 from the held set.
        currentMode &= ~0x2010;
        currentMode &= ~0x100;
    }

    private static void runInput() {
        currentLevel= menuIndex;         pageIndex = menuIndex;
        animPhase  = dragOffset;
        // currentLevel holds keys pressed since the last frame and currentMode the held set. A key
        // pressed and released within one frame is not left held.
        currentMode |= currentLevel;             currentMode &= ~animPhase;
        menuIndex = 0;         dragOffset =0;
        // 4100 is the -3 key or digit 4 and 16392 the -4 key or digit 6. Any key event resets the
        // count.
        if((screenState==13 && (isKeyHeld(4100) || isKeyHeld(16392))) || (gameState==16 && isKeyHeld(256))) {eventTimer++;}
        if(Actor.isKeyPressing && currentLevel != 0 && !isKeyPressed(256)) { Actor.isKeyPressing=false;        }
        // 8208 is the -5 key or digit 5.
        if(Actor.isKeyHolding && currentLevel != 0 && !isKeyPressed(8208)) {Actor.isKeyHolding = false;        }
        allKeys = 0;
        allKeys |= currentMode;
        allKeys |= currentLevel;
    }

    protected final void hideNotify()
    {
        hidden = true;
        // lastScreen of -1 leaves any earlier pendingIndex in place.
        if (lastScreen != -1) {
            pendingIndex = lastScreen;
        }
        SoundPlayer.stopAll();
        for (int i = 0; i < 7; i++) {
            SoundPlayer.stopAll();
            Thread.yield();
        }
        Thread.yield();
    }
}
