package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the phone's Nokia UI API: hands out the DirectGraphics of a Graphics.
 */
public final class DirectUtils {

    public static final DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
