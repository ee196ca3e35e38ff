package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stands in for the phone's Nokia UI API: a Canvas in full-screen mode, so the game owns the
 * whole screen and the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
