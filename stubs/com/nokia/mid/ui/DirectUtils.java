/*
 * Stand-in for the phone's Nokia UI API when the MIDlet runs in MicroEmulator:
 * DirectGraphics drawn through the Java2D surface behind MicroEmulator's Graphics,
 * so that every call keeps to the Graphics' clip, and images with an alpha channel.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Hands out DirectGraphics wrappers over MicroEmulator's Graphics, and mutable images that keep
 * their alpha, as the Nokia DirectUtils does.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Surface((J2SEDisplayGraphics) g);
    }

    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    /** A mutable image that keeps alpha, which MicroEmulator's own mutable images drop. */
    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage img;

        ArgbImage(int width, int height, int argb) {
            super(1, 1);
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    img.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            Graphics2D g2 = img.createGraphics();
            g2.setClip(0, 0, img.getWidth(), img.getHeight());
            return new J2SEDisplayGraphics(g2, this);
        }

        public java.awt.Image getImage() {
            return img;
        }

        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }
    }

    private static final class Surface implements DirectGraphics {
        private final J2SEDisplayGraphics g;

        Surface(J2SEDisplayGraphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // The manipulation argument is ignored here, so the image is drawn without flips or
            // rotation, unlike the Nokia API, which applies them.
            g.drawImage(img, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            boolean turned = manipulation == 90 || manipulation == 270;
            BufferedImage block = new BufferedImage(turned ? height : width, turned ? width : height,
                    BufferedImage.TYPE_INT_ARGB);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xffff;
                    int alpha = format == 4444 && transparency ? (p >> 12) * 17 : 255;
                    int argb = alpha << 24 | ((p >> 8) & 15) * 0x110000 + ((p >> 4) & 15) * 0x1100 + (p & 15) * 0x11;
                    // Rotations turn the block counter-clockwise.
                    switch (manipulation) {
                        case 90:
                            block.setRGB(row, width - 1 - col, argb);
                            break;
                        case 180:
                            block.setRGB(width - 1 - col, height - 1 - row, argb);
                            break;
                        case 270:
                            block.setRGB(height - 1 - row, col, argb);
                            break;
                        // Flip flags, and any rotation combined with them, land here and draw the
                        // block unturned, unlike the Nokia API, which honours flips.
                        default:
                            block.setRGB(col, row, argb);
                    }
                }
            }
            g.getGraphics().drawImage(block, x, y, null);
        }

        public void getPixels(short[] pixels, int offset, int scanlength,
                              int x, int y, int width, int height, int format) {
            BufferedImage surface = (BufferedImage) ((J2SEMutableImage) g.getImage()).getImage();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = surface.getRGB(x + col, y + row);
                    int rgb = (p >> 12 & 0xf00) | (p >> 8 & 0xf0) | (p >> 4 & 0xf);
                    pixels[offset + row * scanlength + col] = (short) (format == 4444 ? (p >>> 28) << 12 | rgb : rgb);
                }
            }
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                                int argbColor) {
            int[] xs = new int[nPoints];
            int[] ys = new int[nPoints];
            System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
            System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
            Graphics2D g2 = g.getGraphics();
            Color previous = g2.getColor();
            g2.setColor(new Color(argbColor, true));
            g2.fillPolygon(xs, ys, nPoints);
            g2.setColor(previous);
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xffffff);
            g.getGraphics().setColor(new Color(argbColor, true));
        }
    }
}
