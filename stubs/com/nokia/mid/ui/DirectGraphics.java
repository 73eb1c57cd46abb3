// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves:
// only the polygon outline the game draws, done with plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Draws the closed outline through nPoints points, in the RGB part of the ARGB colour
    // (plain MIDP lines have no alpha); a fully transparent colour draws nothing.
    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if ((argbColor >>> 24) == 0 || nPoints < 2) {
            return;
        }
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        for (int i = 0; i < nPoints; i++) {
            int j = (i + 1) % nPoints;
            g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + j], yPoints[yOffset + j]);
        }
        g.setColor(old);
    }
}
