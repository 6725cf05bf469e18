// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what SpriteSheet calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws 4444 ARGB shorts through Graphics.drawRGB: row r of the area starts at
	 * offset + r * scanlength. Without transparency every pixel is opaque; manipulation 8192
	 * mirrors the area horizontally. Only the 4444 format is read.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = 0;
				for (int shift = 12; shift >= 0; shift -= 4) {
					c = (c << 8) | ((p >> shift) & 15) * 17;
				}
				if (!transparency) {
					c |= 0xff000000;
				}
				argb[row * width + ((manipulation & 8192) != 0 ? width - 1 - col : col)] = c;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, true);
	}
}
