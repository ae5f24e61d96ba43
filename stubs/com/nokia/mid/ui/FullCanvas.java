// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a full-screen MIDP 2 Canvas.
// Only what the program uses: the protected constructor (no key constants are used by name).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
