// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
// Only the members the project's classes use; DirectUtils holds the working implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws 16-bit pixels at (x, y). Only format 4444 (TYPE_USHORT_4444_ARGB) is supported;
     * manipulation: 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384, ROTATE_180 180, or flips combined.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    /**
     * Draws img at (x, y) with a MIDP anchor (0 counts as TOP | LEFT). manipulation: 0,
     * FLIP_HORIZONTAL 8192 and FLIP_VERTICAL 16384, combined with ROTATE_90 90, ROTATE_180 180 or
     * ROTATE_270 270 (counter-clockwise); the flips are applied first, then the rotation.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
