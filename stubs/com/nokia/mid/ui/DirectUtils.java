/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only the
 * member the game calls. MicroEmulator's mutable images have no alpha channel, so the image is
 * opaque in the colour's RGB part.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable image of the given size, filled with the given ARGB colour.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
