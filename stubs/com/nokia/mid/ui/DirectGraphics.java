/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member that
 * the game calls. DirectUtils.getDirectGraphics hands out the one implementation.
 */
package com.nokia.mid.ui;

/**
 * Nokia's interface declares further drawing methods and constants, absent here.
 */
public interface DirectGraphics {

    /**
     * Only format 4444 (16-bit ARGB, four bits a channel, alpha on top) with manipulation 0.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

}
