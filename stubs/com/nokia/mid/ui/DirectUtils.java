// Stand-in for the Nokia UI API's DirectUtils, which no registry serves.
// It draws for real on the MIDP Graphics: pixels become an ARGB Image drawn with drawRegion
// (the emulator's drawRGB ignores translate, clip and alpha, so it is not used), and drawImage
// draws the Image with drawRegion, its flips and rotation turned into a Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    private static final class Impl implements DirectGraphics {
        private static final int FLIP_HORIZONTAL = 8192;
        private static final int FLIP_VERTICAL = 16384;
        private static final int ROTATE_90 = 90;
        private static final int ROTATE_180 = 180;
        private static final int ROTATE_270 = 270;
        private static final int TYPE_USHORT_4444_ARGB = 4444;

        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("size " + width + "x" + height);
            }
            if (width == 0 || height == 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                int src = offset + row * scanlength;
                for (int col = 0; col < width; col++) {
                    int p = pixels[src + col];
                    int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                    int r = ((p >> 8) & 0xF) * 0x11;
                    int gr = ((p >> 4) & 0xF) * 0x11;
                    int b = (p & 0xF) * 0x11;
                    argb[row * width + col] = (a << 24) | (r << 16) | (gr << 8) | b;
                }
            }
            // ROTATE_180 is both flips; bits other than the flips and ROTATE_180 are ignored.
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean v = (manipulation & FLIP_VERTICAL) != 0;
            if ((manipulation & 0x1FFF) == ROTATE_180) {
                h = !h;
                v = !v;
            }
            int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            Image img = Image.createRGBImage(argb, width, height, true);
            g.drawRegion(img, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // A flip pair is a 180 degree turn, and a vertical flip alone is a mirror turned 180
            // degrees. The counter-clockwise Nokia rotation then adds 360 - r clockwise degrees
            // to the mirror-then-rotate form that Sprite transforms use.
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean v = (manipulation & FLIP_VERTICAL) != 0;
            boolean mirror = h != v;
            int clockwise = v ? 180 : 0;
            int rotation = manipulation & 0x1FFF;
            if (rotation == ROTATE_90) {
                clockwise += 270;
            } else if (rotation == ROTATE_180) {
                clockwise += 180;
            } else if (rotation == ROTATE_270) {
                clockwise += 90;
            } else if (rotation != 0) {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            clockwise %= 360;
            int transform;
            if (clockwise == 90) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            } else if (clockwise == 180) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            } else if (clockwise == 270) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            } else {
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
