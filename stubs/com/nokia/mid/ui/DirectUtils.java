/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that the
 * game calls. Its DirectGraphics draws for real through MIDP 2.0's Graphics: the pixels become an
 * RGB image drawn with drawImage, since MicroEmulator's drawRGB skips the translation and the
 * clip, so both apply as on a phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(final short[] pixels, final boolean transparency, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final int manipulation, final int format) {
                // Nokia's DirectGraphics also accepts other formats and the flip and rotate
                // manipulations; here they throw.
                if (format != 4444 || manipulation != 0) {
                    throw new IllegalArgumentException();
                }
                final int[] rgb = new int[width * height];
                for (int i = 0; i < rgb.length; ++i) {
                    final int p = pixels[offset + i / width * scanlength + i % width];
                    // each four-bit channel c widens to the eight bits c * 17 (0xF gives 0xFF)
                    rgb[i] = ((p >> 12 & 0xF) * 0x11000000) | ((p >> 8 & 0xF) * 0x110000) | ((p >> 4 & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
                }
                graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

}
