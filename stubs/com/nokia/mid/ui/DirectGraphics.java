// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what SpriteSheet calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws 4444 ARGB shorts through Graphics.drawRGB: row r of the area starts at
	 * offset + r * scanlength. With transparency, fully clear pixels are left undrawn, so what
	 * lies below shows; without it every pixel is opaque. FLIP_HORIZONTAL mirrors the area
	 * horizontally. Only the 4444 format is read.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] line = new int[width];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Only FLIP_HORIZONTAL is honoured here; Nokia's drawPixels also applies vertical
				// flips and rotations.
				int p = pixels[offset + row * scanlength + ((manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col)];
				int c = 0;
				for (int shift = 12; shift >= 0; shift -= 4) {
					c = (c << 8) | ((p >> shift) & 15) * 17;
				}
				line[col] = transparency ? c : c | 0xff000000;
			}
			// each run of drawn pixels goes in one call
			for (int from = 0; from < width;) {
				boolean drawn = line[from] >>> 24 != 0;
				int to = from + 1;
				while (to < width && (line[to] >>> 24 != 0) == drawn) {
					to++;
				}
				if (drawn) {
					g.drawRGB(line, from, width, x + from, y + row, to - from, 1, true);
				}
				from = to;
			}
		}
	}
}
