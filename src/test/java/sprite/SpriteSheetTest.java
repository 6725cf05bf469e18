/*
 * Builds sprite sheets byte by byte in the layout the SpriteSheet constructor reads, draws them
 * into a 640 by 60 image, and checks single pixels against solid colours. Frame PNGs come from
 * ImageIO, split at the first IDAT chunk so one header and tail serve every frame; some tests set
 * SpriteSheet's package fields, statics included, directly.
 */
package sprite;

import static org.junit.Assert.*;

import com.nokia.mid.ui.DirectGraphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class SpriteSheetTest {

	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

	Image screen = Image.createImage(640, 60);
	Graphics g = screen.getGraphics();

	/**
	 * The device must be up before any Image exists, and the screen is an instance field, so this
	 * runs once before the first test instance is built.
	 */
	@BeforeClass
	public static void device() {
		Headless.main(new String[0]);
	}

	/* A sheet in the constructor's format: {width, height, colour} frames as PNGs split into
	 * header, per-frame data and tail, then alternates {frame, colour}, command sequences and
	 * timelines, each a flat list of 3-value entries. */
	static SpriteSheet sheet(boolean wide, int[][] frames, int[][] alternates, int[][] sequences, int[][] timelines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(wide ? 1 : 0);
		out.writeShort(frames.length);
		for (int[] f : frames) {
			value(out, wide, f[0]);
			value(out, wide, f[1]);
		}
		// A 1 by 1 image gives the shared bytes: the signature and chunks before IDAT as the
		// header, and the last 12 bytes, the IEND chunk's length, type and CRC, as the tail.
		byte[] png = png(1, 1, 0);
		int data = idat(png);
		out.writeInt(8);
		out.write(png, 0, 8);
		out.writeInt(data - 8);
		out.write(png, 8, data - 8);
		out.writeInt(12);
		out.write(png, png.length - 12, 12);
		out.writeInt(4096);
		for (int[] f : frames) {
			frameData(out, png(f[0], f[1], f[2]));
		}
		out.writeByte(alternates.length);
		for (int[] a : alternates) {
			out.writeByte(a[0]);
			frameData(out, png(frames[a[0]][0], frames[a[0]][1], a[1]));
		}
		// Each list gets a count, then a running end index counted in 3-value entries, then the
		// values; for compositeSprites' sequences the ends are 2, 3 and 4.
		for (int[][] list : new int[][][] { sequences, timelines }) {
			out.writeShort(list.length);
			int end = 0;
			for (int[] entries : list) {
				out.writeShort(end += entries.length / 3);
			}
			for (int[] entries : list) {
				for (int v : entries) {
					value(out, wide && list == sequences, v);
				}
			}
		}
		return new SpriteSheet(bytes.toByteArray(), 0);
	}

	static void value(DataOutputStream out, boolean wide, int v) throws IOException {
		if (wide) {
			out.writeShort(v);
		} else {
			out.writeByte(v);
		}
	}

	static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/* Where the first IDAT chunk starts: the header ends there. */
	static int idat(byte[] png) {
		// Walks chunks from just past the 8-byte signature; a chunk is a 4-byte length, a 4-byte
		// type, the data and a 4-byte CRC, hence 12 plus length, so an IHDR of length 13 at offset
		// 8 moves on to 33.
		int at = 8;
		while (!new String(png, at + 4, 4).equals("IDAT")) {
			at += 12 + ((png[at] & 0xff) << 24 | (png[at + 1] & 0xff) << 16 | (png[at + 2] & 0xff) << 8 | (png[at + 3] & 0xff));
		}
		return at;
	}

	static void frameData(DataOutputStream out, byte[] png) throws IOException {
		int from = idat(png);
		out.writeInt(png.length - 12 - from);
		out.write(png, from, png.length - 12 - from);
	}

	int at(int x, int y) {
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] | 0xff000000;
	}

	static final int[][] FRAMES = { { 4, 2, RED }, { 3, 5, GREEN }, { 2, 2, BLUE } };
	static final int[][] ALTERNATES = { { 0, BLUE } };

	@Test
	public void loadAndDraw() throws IOException {
		SpriteSheet sheet = sheet(false, FRAMES, ALTERNATES, new int[0][], new int[0][]);
		assertEquals(3, sheet.getFrameWidth(1));
		assertEquals(5, sheet.getFrameHeight(1));
		// Frame 1 is 3 by 5 at (10, 10), covering x 10 to 12 and y 10 to 14; the white checks sit
		// one past each edge.
		sheet.drawFrame(g, 1, 10, 10, 0);
		assertEquals(GREEN, at(10, 10));
		assertEquals(GREEN, at(12, 14));
		assertEquals(WHITE, at(13, 10));
		assertEquals(WHITE, at(10, 15));

		sheet.drawFrameAligned(g, 0, 30, 30, 0, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(RED, at(28, 29));
		assertEquals(WHITE, at(27, 29));
		assertEquals(WHITE, at(28, 28));
		sheet.drawFrameAligned(g, 0, 50, 50, 0, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(RED, at(46, 48));
		assertEquals(RED, at(49, 49));
		assertEquals(WHITE, at(50, 49));

		sheet.drawFrame(g, 0, 60, 0, DirectGraphics.FLIP_HORIZONTAL);
		assertEquals("alternate frame", BLUE, at(60, 0));
		sheet.drawFrame(g, 1, 70, 0, DirectGraphics.FLIP_HORIZONTAL);
		assertEquals("no alternate", GREEN, at(70, 0));
	}

	@Test
	public void compositeSprites() throws IOException {
		SpriteSheet sheet = sheet(false, FRAMES, ALTERNATES,
			new int[][] { { 0, 0, 0, 1, 5, -3 }, { 255, 0, 0 }, { 0, 0xc5, 0 } }, new int[0][]);
		// Sequence 0 draws frame 0 at offset (0, 0) and frame 1 at (5, -3), so the green frame's
		// corner lands at (25, 17).
		sheet.drawCommands(g, 0, 20, 20, 0);
		assertEquals(RED, at(20, 20));
		assertEquals(GREEN, at(25, 17));
		assertEquals(WHITE, at(24, 17));
		// Mirrored, an offset x puts a frame at anchor - x - width: frame 0 at 60 - 0 - 4 = 56 and
		// frame 1 at 60 - 5 - 3 = 52; the span is 0 to 5 + 3 = 8.
		sheet.drawCommands(g, 0, 60, 20, DirectGraphics.FLIP_HORIZONTAL);
		assertEquals("mirrored, alternate", BLUE, at(56, 20));
		assertEquals(WHITE, at(60, 20));
		assertEquals("mirrored", GREEN, at(52, 17));
		assertEquals(WHITE, at(55, 17));
		assertEquals(8, sheet.getSpanWidth(0));

		sheet.drawCommands(g, 1, 100, 20, 0);
		assertEquals("index 255", WHITE, at(100, 20));

		// palette mode: the packed byte 0xc5 is x = 5 flipped, and the flipped frame is the alternate
		sheet.paletteMode = true;
		sheet.frameTable = new byte[] { 4, 2, 0, 0 };
		sheet.palettes = new byte[][] { { 1, 0 } };
		sheet.paletteIndex = new byte[] { 0 };
		sheet.drawCommands(g, 2, 120, 20, 0);
		assertEquals(BLUE, at(121, 20));
		assertEquals(BLUE, at(124, 21));
		assertEquals(WHITE, at(125, 20));

		// Offset 400 does not fit in a byte, so the wide format is needed; the span stays 200,
		// measured from the leftmost frame edge rather than from 0.
		SpriteSheet wide = sheet(true, new int[][] { { 200, 2, RED } }, new int[0][],
			new int[][] { { 0, 400, 1 } }, new int[0][]);
		assertEquals(200, wide.getFrameWidth(0));
		assertEquals(200, wide.getSpanWidth(0));
		wide.drawCommands(g, 0, 0, 0, 0);
		assertEquals(WHITE, at(399, 1));
		assertEquals(RED, at(400, 1));
		assertEquals(RED, at(599, 2));
		assertEquals(WHITE, at(600, 1));
	}

	@Test
	public void animation() throws IOException {
		SpriteSheet sheet = sheet(false, FRAMES, ALTERNATES, new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } },
			new int[][] { { 0, 5, 0, 1, 10, 0, 2, 5, 0 } });
		// Timeline 0 shows sequences 0, 1 and 2 for 5, 10 and 5; by these checks the steps end at
		// ten times the running sums, 50, 150 and 200, and the return is the current step.
		assertEquals(0, sheet.drawAnimation(g, 0, 0, 0, 0, 0, false));
		assertEquals(RED, at(0, 0));
		assertEquals(1, sheet.drawAnimation(g, 0, 100, 10, 0, 0, false));
		assertEquals(GREEN, at(10, 0));
		assertEquals(2, sheet.drawAnimation(g, 0, 190, 20, 0, 0, false));
		assertEquals(BLUE, at(20, 0));
		// Looping takes 300 modulo 200 = 100, inside step 1; without looping it returns -1 past
		// the end yet still draws the last step.
		assertEquals("loops", 1, sheet.drawAnimation(g, 0, 300, 30, 0, 0, true));
		assertEquals(-1, sheet.drawAnimation(g, 0, 300, 40, 0, 0, false));
		assertEquals("last subframe drawn", BLUE, at(40, 0));
		assertFalse(sheet.isFinished(0, 199));
		assertTrue(sheet.isFinished(0, 200));
	}

	/* A pixel-cache sheet: row 0 red, red; row 1 green, clear. Frame 0 is both rows, frame 1 one
	 * red pixel, frame 2 row 1. */
	static SpriteSheet cached(short[] cache) throws IOException {
		SpriteSheet sheet = sheet(false, new int[][] { { 2, 2, 0 }, { 1, 1, 0 }, { 2, 1, 0 } }, new int[0][], new int[0][], new int[0][]);
		sheet.useImages = false;
		// Values are 4444 ARGB as DirectGraphics.drawPixels reads them: 0xff00 is opaque red,
		// 0xf0f0 opaque green and 0 fully clear.
		sheet.pixelData = new short[] { (short)0xff00, (short)0xff00, (short)0xf0f0, 0 };
		sheet.rowStride = 2;
		sheet.shiftBits = 4;
		sheet.frameMask = 15;
		sheet.frameRefs = new byte[] { 0x10, 0x11, 0x00, 0x11 };
		sheet.frameStarts = new int[] { 0, 2, 3, 4 };
		sheet.cacheBuffer = cache;
		sheet.cacheCapacity = cache.length;
		sheet.cacheIndex = new int[3];
		Arrays.fill(sheet.cacheIndex, -1);
		return sheet;
	}

	@Test
	public void pixelCache() throws IOException {
		SpriteSheet sheet = cached(new short[6]);
		// Frame 0 takes 4 of the 6 cache slots; drawing it mirrored reuses them, so cacheUsed
		// stays 4.
		sheet.drawFrame(g, 0, 0, 0, 0);
		assertEquals(RED, at(1, 0));
		assertEquals(GREEN, at(0, 1));
		assertEquals("clear", WHITE, at(1, 1));
		sheet.drawFrame(g, 0, 10, 0, DirectGraphics.FLIP_HORIZONTAL);
		assertEquals(GREEN, at(11, 1));
		assertEquals(WHITE, at(10, 1));
		assertEquals(4, sheet.cacheUsed);

		sheet.pixelData[0] = (short)0xf00f;
		sheet.drawFrame(g, 0, 20, 0, 0);
		assertEquals("cached pixels reused", RED, at(20, 0));
		assertEquals(4, sheet.cacheUsed);

		// Frame 2 fills slots 4 and 5; frame 1 then finds no room, so the cache is emptied and
		// frame 1 starts again at 0.
		sheet.drawFrame(g, 2, 30, 0, 0);
		assertEquals(4, sheet.cacheIndex[2]);
		sheet.drawFrame(g, 1, 40, 0, 0);
		assertEquals("flushed when full", -1, sheet.cacheIndex[0]);
		assertEquals(0, sheet.cacheIndex[1]);

		short[] shared = new short[6];
		SpriteSheet a = cached(shared), b = cached(shared);
		a.sharedCache = b.sharedCache = true;
		SpriteSheet.instances = new Vector();
		SpriteSheet.instances.addElement(a);
		SpriteSheet.instances.addElement(b);
		SpriteSheet.sharedCacheUsed = 0;
		a.drawFrame(g, 0, 0, 10, 0);
		b.drawFrame(g, 2, 0, 20, 0);
		assertEquals("after the other sheet's frame", 4, b.cacheIndex[2]);
		assertEquals(GREEN, at(0, 20));
		// Frame 0 of b needs 4 slots with none left, so the flush clears both sheets' indexes and
		// restarts the shared count.
		b.drawFrame(g, 0, 0, 30, 0);
		assertEquals(-1, a.cacheIndex[0]);
		assertEquals(-1, b.cacheIndex[2]);
		assertEquals(0, b.cacheIndex[0]);
		assertEquals(4, SpriteSheet.sharedCacheUsed);
	}
}
