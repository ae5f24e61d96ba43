// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
// Only the members the program uses; DirectUtils holds the working implementation.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /**
     * Draws 16-bit pixels at (x, y). Only format 4444 (TYPE_USHORT_4444_ARGB) is supported;
     * manipulation: 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384, ROTATE_180 180, or flips combined.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
