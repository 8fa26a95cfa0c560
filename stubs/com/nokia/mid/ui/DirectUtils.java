/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. It holds only
 * the one member that the game calls; the game does not use the result, so the plain Graphics is
 * handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
