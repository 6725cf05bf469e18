// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what SpriteSheet calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	/* Gives the pixel drawing of a MIDP Graphics. */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
