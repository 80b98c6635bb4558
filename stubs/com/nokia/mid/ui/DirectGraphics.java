/*
 * Stand-in for the phone's Nokia UI API when the MIDlet runs in MicroEmulator:
 * the drawing calls the MIDlet makes beyond MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only five methods and none of the flip, rotation or pixel format constants of the Nokia
 * interface.
 */
public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
                   int x, int y, int width, int height, int format);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void setARGBColor(int argbColor);
}
