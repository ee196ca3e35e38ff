package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

/**
 * Stands in for the phone's Nokia UI API: the pixel access of a Graphics, with format
 * TYPE_INT_8888_ARGB and no manipulation, the only ones the game uses.
 */
public final class DirectGraphics {

    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }

    /**
     * Reads the pixels of the image this Graphics draws on; the emulator's Graphics knows it.
     */
    public final void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        ((DisplayGraphics) graphics).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
    }
}
