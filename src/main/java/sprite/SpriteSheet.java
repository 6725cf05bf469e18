/*
 * Loads a packed sprite set from a byte array and draws its frames, composite command sequences
 * and timed animations on a MIDP Graphics. The constructor reads frame sizes and builds one Image
 * per frame, plus optional alternates for horizontal flips, by splicing each frame's data between
 * a shared prefix and suffix. It then reads command sequences and timelines and sums each
 * timeline's duration. drawAnimation maps a time to a timeline entry whose first byte names a
 * command sequence, and drawCommands draws each frame of that sequence through drawFrame. With
 * useImages cleared, frames are instead assembled from pixelData rows into a 4444 ARGB cache,
 * which can be shared by the sheets listed in instances.
 */
package sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * When true, fill level comes from the static sharedCacheUsed, and a flush clears the cache
	 * index of every sheet in instances.
	 */
	public boolean sharedCache = false;
	public int cacheCapacity;

	public short[] cacheBuffer = null;
	private short[] drawBuffer;
	/**
	 * Slot imageCount * currentFrame + frame holds that frame's start in cacheBuffer, or -1 when
	 * not cached; it must be filled with -1 before first use.
	 */
	public int[] cacheIndex;

	public static int sharedCacheUsed;
	public int cacheUsed;

	/**
	 * One block of frameStride rows of rowStride shorts per value of currentFrame.
	 */
	public short[] pixelData;
	/**
	 * frameStarts[f] to frameStarts[f + 1] bound the frameRefs bytes of frame f.
	 */
	public int[] frameStarts;
	public byte[] frameRefs;
	public byte shiftBits;
	public int frameMask;
	public int frameStride;
	public int rowStride;
	/**
	 * Slots below imageCount hold frames; slot f + imageCount holds the flipped alternate of frame
	 * f, or null.
	 */
	public Image[] images;
	
	public byte frameCount;
	public byte currentFrame = 0;
	public int imageCount;
	/**
	 * Width then height per frame, one byte each, or two big-endian bytes each when wideIndices is
	 * set.
	 */
	public byte[] frameTable;
	/**
	 * Entries s and s + 1 bound sequence s in commands, counted in values; each command is three
	 * values (frame, x, y).
	 */
	public short[] sequenceStarts;
	public byte[] commands;
	/**
	 * Same bounds for timeline, whose triples hold a command sequence index in the first byte and
	 * a duration in the second.
	 */
	public short[] sequenceOffsets;
	public byte[] timeline;
	public int[] sequenceDurations;
	public short sequenceCount;
	public boolean finished;
	public int lastSubframe;
	public boolean useImages;
	public boolean wideIndices;
	public boolean paletteMode = false;
	public byte[][] palettes;
	public byte[] paletteIndex;
	public boolean flipDisabled = false;

	/**
	 * Restarts filling at offset 0; in shared mode every sheet's index is cleared because the
	 * shared counter restarts too.
	 */
	private void flushCache() {
		if (sharedCache) {
			clearAllCaches();
			sharedCacheUsed = 0;
		} else {
			clearCacheIndex();
			cacheUsed = 0;
		}
	}


	private void clearCacheIndex() {
		int length = this.cacheIndex.length;

		for(int i = 0; i < length; ++i) {
			this.cacheIndex[i] = -1;
		}

	}

	private static void clearAllCaches() {
		SpriteSheet sheet;
		for(Enumeration e = instances.elements(); e.hasMoreElements();) {
			sheet = (SpriteSheet)e.nextElement();
			sheet.clearCacheIndex();
		}

	}

	/**
	 * Only frames below frameCount are taken, and frameCount is 1 after construction.
	 */
	public final void setFrame(int frame) {
		if (frame < this.frameCount) {
			this.currentFrame = (byte)frame;
		}
	}
	
	public static Vector instances;

	private void drawCachedFrame(Graphics g, int frame, int x, int y, int flags) {
		int offset;
		// Start from the shared fill level so this sheet appends after what other sheets have
		// cached.
		if (this.sharedCache) {
			this.cacheUsed = sharedCacheUsed;
		}

		int sourceRow = 0;
		int width = this.getFrameWidth(frame);
		int height = this.getFrameHeight(frame);
		
		//Check if frame is cached and if not cache it
		if((offset = this.cacheIndex[this.imageCount * this.currentFrame + frame]) == -1) {
			int pos = this.cacheUsed;
			// Flush when width * height shorts would pass capacity; e.g. capacity 4096, used 4000,
			// a 16x8 frame needs 128, so the cache is flushed and the frame goes at 0.
			if(this.cacheCapacity - (pos + width * height) < 0) {
				this.flushCache();
				pos = 0;
			}

			this.cacheIndex[this.imageCount * this.currentFrame + frame] = pos;
			offset = pos;

			// Each byte copies one run from row sourceRow of the currentFrame block; e.g. mask 15
			// and shiftBits 4 with byte 0x52 copy 6 shorts from row 2.
			for(int ref = this.frameStarts[frame]; ref < this.frameStarts[frame + 1]; ++ref) {
				sourceRow = this.frameMask & this.frameRefs[ref];
				int length = ((255 & this.frameRefs[ref]) >>> this.shiftBits) + 1;
				System.arraycopy(this.pixelData, this.currentFrame * this.rowStride * this.frameStride + sourceRow * this.rowStride, this.cacheBuffer, pos, length);
				pos += length;
			}

			// Publishing the new level lets other sheets append after this frame.
			this.cacheUsed = pos;
			if (this.sharedCache) {
				sharedCacheUsed = this.cacheUsed;
			}
		}

		this.drawBuffer = this.cacheBuffer;

		int manipulation = 0;
		if (flags == DirectGraphics.FLIP_HORIZONTAL) {
			manipulation = DirectGraphics.FLIP_HORIZONTAL;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// The pixels are 4444 ARGB shorts, with stride and width equal to the frame width. Flags
		// of FLIP_HORIZONTAL are passed on as the flip manipulation, and any other value draws
		// unflipped.
		dg.drawPixels(this.drawBuffer, true, offset, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * HCENTER is checked before RIGHT and VCENTER before BOTTOM, and halves round down, so a
	 * 15-wide frame with HCENTER moves 7 left.
	 */
	private void drawFrameAnchored(Graphics g, int frame, int x, int y, int flags, int anchor) {
		int width = this.getFrameWidth(frame);
		int height = this.getFrameHeight(frame);
		if ((Graphics.HCENTER & anchor) != 0) {
			x -= width >> 1;
		} else if ((Graphics.RIGHT & anchor) != 0) {
			x -= width;
		}

		if ((Graphics.VCENTER & anchor) != 0) {
			y -= height >> 1;
		} else if ((Graphics.BOTTOM & anchor) != 0) {
			y -= height;
		}

		this.drawCachedFrame(g, frame, x, y, flags);
	}

	/**
	 * Any exception is printed and stops parsing, leaving later fields unset. Only format 1
	 * carries the wide-index flag; other formats keep one-byte values.
	 */
	public SpriteSheet(byte[] dat, int offset) {
		useImages = true;
		try {

			ByteArrayInputStream bai = new ByteArrayInputStream(dat, offset, dat.length - offset);
			DataInputStream dis = new DataInputStream(bai);			

			byte format = dis.readByte();
			if (format == 1) {
				wideIndices = (dis.readByte() == 1);
			}

			this.imageCount = dis.readShort();
			this.frameTable = new byte[(wideIndices ? (imageCount << 2) : (imageCount << 1))];
			for (int framei = 0; framei < this.imageCount; framei++) {
				// In wide mode readIndex writes to byte offi << 1, matching readUnsigned.
				readIndex(dis, frameTable, framei << 1);
				readIndex(dis, frameTable, (framei << 1) + 1);
			}

			images = new Image[(imageCount << 1)];

			// Three length-prefixed blocks: the first two form a fixed prefix and the third a
			// fixed suffix around each frame's data.
			byte[] buffer0 = new byte[dis.readInt()];
			dis.read(buffer0);
			byte[] buffer1 = new byte[dis.readInt()];
			dis.read(buffer1);
			byte[] buffer2 = new byte[dis.readInt()];
			dis.read(buffer2);

			// The extra readInt reserves room for per-frame data; the prefix is copied once and
			// stays for every frame.
			byte[] imageBuffer = new byte[dis.readInt() + buffer0.length + buffer1.length + buffer2.length];
			System.arraycopy(buffer0, 0, imageBuffer, 0, buffer0.length);
			System.arraycopy(buffer1, 0, imageBuffer, buffer0.length, buffer1.length);

			// Loads frame images
			for (int framei = 0; framei < imageCount; framei++) {
				images[framei] = readImage(dis, imageBuffer, buffer0, buffer1, buffer2,
					readUnsigned(frameTable, framei << 1), readUnsigned(frameTable, (framei << 1) + 1));
			}

			// Loads alternate frames drawn when flags is FLIP_HORIZONTAL
			int altCount = (0xff & dis.readByte());
			for (int i = 0; i < altCount; i++) {
				int framei = 0xff & dis.readByte();
				images[framei + imageCount] = readImage(dis, imageBuffer, buffer0, buffer1, buffer2,
					getFrameWidth(framei), getFrameHeight(framei));
			}
			
			// Loads command sequences
			int i;
			// Stored ends count triples, so times 3 gives a value index; ends 2 and 5 give bounds
			// 0, 6, 15.
			this.sequenceCount = dis.readShort();
			this.sequenceStarts = new short[sequenceCount + 1];
			sequenceStarts[0] = 0;
			for (i = 0; i < sequenceCount; i++) {
				sequenceStarts[i + 1] = (short)(dis.readShort() * 3);
			}

			// Wide values take two bytes each, doubling the byte count.
			this.commands = new byte[wideIndices ? (sequenceStarts[i] << 1) : sequenceStarts[i]];
			dis.read(commands);

			// Loads timeline subframes
			this.sequenceCount = dis.readShort();
			this.sequenceOffsets = new short[sequenceCount + 1];
			sequenceOffsets[0] = 0;
			for (i = 0; i < sequenceCount; i++) {
				sequenceOffsets[i + 1] = (short)(dis.readShort() * 3);
			}
			this.timeline = new byte[sequenceOffsets[i]];
			dis.read(timeline);

			// Compile sequence durations
			this.sequenceDurations = new int[sequenceOffsets.length - 1];
			for (i = 0; i < sequenceDurations.length; i++) {
				sequenceDurations[i] = 0;
				// E.g. entries with duration bytes 5, 10 and 20 sum to 35.
				int sequenceSize = (sequenceOffsets[i+1] - sequenceOffsets[i]) / 3;
				for (int j = 0; j < sequenceSize; j++)
					sequenceDurations[i] += (255 & timeline[sequenceOffsets[i] + j * 3 + 1]);
			}

			this.frameCount = 1;
			this.currentFrame = 0;
			
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the next data block after the prefix, appends the suffix, patches width and height as
	 * big-endian ints at bytes 16 and 20, then a CRC-32 of the 17 bytes from 12, which covers both
	 * sizes, at byte 29. The buffer is reused, so each call overwrites the last frame's data.
	 */
	private static Image readImage(DataInputStream dis, byte[] imageBuffer, byte[] buffer0, byte[] buffer1, byte[] buffer2, int width, int height) throws IOException{
		int headerLength = (buffer0.length + buffer1.length);
		int dataLen = dis.readInt();
		dis.read(imageBuffer, headerLength, dataLen);
		int dataOff = headerLength + dataLen;
		System.arraycopy(buffer2, 0, imageBuffer, dataOff, buffer2.length);

		writeInt(width, imageBuffer, 16);
		writeInt(height, imageBuffer, 20);
		writeInt((int)crc32(imageBuffer, 12, 17), imageBuffer, 29);

		return Image.createImage(imageBuffer, 0, dataOff + buffer2.length);
	}

	/**
	 * The alternate is used only for exactly FLIP_HORIZONTAL when one was loaded; otherwise the
	 * base image is drawn unflipped.
	 */
	private void drawImage(Graphics g, int i, int x, int y, int flags) {
		if (flags == DirectGraphics.FLIP_HORIZONTAL) {
			if (images[i + imageCount] != null) {
				i = i + imageCount;
			}
		}

		g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Anchoring uses the base image's size, before any alternate is chosen.
	 */
	private void drawImageAnchored(Graphics g, int i, int x, int y, int flags, int anchor) {
		if ((Graphics.HCENTER & anchor) != 0) {
			x -= images[i].getWidth() >> 1;
		} else if ((Graphics.RIGHT & anchor) != 0) {
			x -= images[i].getWidth();
		}

		if ((Graphics.VCENTER & anchor) != 0) {
			y -= images[i].getHeight() >> 1;
		} else if ((Graphics.BOTTOM & anchor) != 0) {
			y -= images[i].getHeight();
		}

		drawImage(g, i, x, y, flags);
	}


	/**
	 * CRC-32 with the reflected polynomial 0xedb88320 over len bytes from i; the table is built on
	 * first call and kept. The result is returned unsigned in a long.
	 */
	private static long crc32(byte[] bytes, int i, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 8; --k >= 0;)
					if ((c & 1) != 0)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c = c >>> 1;

				crcTable[n] = c;
			}
		}

		int c = 0xffffffff;
		while (--len >= 0)
			c = crcTable[(c ^ bytes[i++]) & 0xff] ^ (c >>> 8);

		c = ~c;
		return c & 0xffffffffL;
	}
	private static int[] crcTable;

	/* Reads value that is either a byte or short depending on width set. */
	private int readIndex(DataInputStream dis, byte[] buf, int offi) {
		try {
			if (wideIndices) {
				buf[(offi << 1)] = dis.readByte();
				buf[(offi << 1) + 1] = dis.readByte();
				return 2;
			} else {
				buf[offi] = dis.readByte();
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Big-endian: 300 becomes bytes 0, 0, 1, 44.
	 */
	private static void writeInt(int val, byte[] arr, int offset) {
		arr[offset] = (byte)((val & 0xff000000) >> 24);
		arr[offset + 1] = (byte)((val & 0x00ff0000) >> 16);
		arr[offset + 2] = (byte)((val & 0x0000ff00) >> 8);
		arr[offset + 3] = (byte)(val & 0x000000ff);
	}

	

	/**
	 * In paletteMode each frame takes four entries: width, height, anchor x, anchor y.
	 */
	public final int getFrameWidth(int i) {
		return readUnsigned(frameTable, paletteMode ? i << 2 : i << 1);
	}

	public final int getFrameHeight(int i) {
		return readUnsigned(frameTable, paletteMode ? (i << 2) + 1 : (i << 1) + 1);
	}

	/* Calculates the span width for a sequence. */
	public final int getSpanWidth(int s) {
		// Spans from the leftmost offset to the rightmost offset plus width; frames at -4 (width
		// 10) and 3 (width 8) give 11 - (-4) = 15. Returns -1 in paletteMode.
		if (paletteMode) return -1;

		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		for (int i = sequenceStarts[s]; i < sequenceStarts[s + 1]; i += 3) {
			int subX = readValue(commands, i + 1);
			int width = getFrameWidth(readUnsigned(commands, i));
			minX = Math.min(minX, subX);
			maxX = Math.max(maxX, subX + width);
		}

		return maxX - minX;
	}

	/**
	 * Signed read of a position, either one byte or two bytes big-endian. In wide mode only the
	 * high byte carries the sign; the low byte is taken unsigned.
	 */
	private int readValue(byte[] data, int i) {
		if (wideIndices)
			return (data[i << 1] << 8 | (0xff & data[(i << 1) + 1]));
		return data[i];
	}

	/**
	 * i counts values, not bytes; results run 0 to 255, or 0 to 65535 in wide mode.
	 */
	private int readUnsigned(byte[] data, int i) {
		if (wideIndices)
			return 0xffff & (data[i << 1] << 8 | (0xff & data[(i << 1) + 1]));
		return 0xff & data[i];
	}

	/**
	 * The constructor sets useImages, so the cache path needs a caller to clear it and set up the
	 * cache fields.
	 */
	public final void drawFrame(Graphics g, int i, int x, int y, int flags) {
		if (useImages) {
			drawImage(g, i, x, y, flags);
		} else {
			drawCachedFrame(g, i, x, y, flags);
		}
	}

	public final void drawFrameAligned(Graphics g, int i, int x, int y, int flags, int anchor) {
		if (useImages) {
			drawImageAnchored(g, i, x, y, flags, anchor);
		} else {
			drawFrameAnchored(g, i, x, y, flags, anchor);
		}
	}

	/**
	 * Signed anchor byte in paletteMode, else 0.
	 */
	private int getAnchorX(int i) {
		return paletteMode ? frameTable[(i << 2) + 2] : 0;
	}

	private int getAnchorY(int i) {
		return paletteMode ? frameTable[(i << 2) + 3] : 0;
	}

	/**
	 * val >> 5 picks a palette and the low five bits an entry; byte 0 of each palette is the entry
	 * stride and paletteIndex the column past it. val 70 reads palette 2 at 6 * stride + column +
	 * 1.
	 */
	private int lookupPalette(int val) {
		int index = val >> 5;
		int entry = val & 31;
		return (palettes[index][entry * palettes[index][0] + paletteIndex[index] + 1] & 255);
	}

	/**
	 * Draws each triple of sequence s relative to x, y, skipping frame value 255.
	 */
	public final void drawCommands(Graphics g, int s, int x, int y, int flags) {
		for (int i = sequenceStarts[s]; i < sequenceStarts[s + 1]; i += 3) {
			int subi;
			if (paletteMode) {
				subi = lookupPalette(commands[i] & 255);
			} else {
				subi = readUnsigned(commands, i);
			}

			if (subi != 255) {
				int subx;
				int subf = flags;
				if (paletteMode && !flipDisabled) {
					// The low seven bits are an offset biased by 64 (range -64 to 63); a set top
					// bit swaps a flag of 0 or FLIP_HORIZONTAL for this sub-frame.
					int packedX = commands[i + 1] & 127;
					subx = packedX - 64;
					if (commands[i + 1] >> 7 == -1) {
						if (flags == DirectGraphics.FLIP_HORIZONTAL) {
							subf = 0;
						} else if (flags == 0) {
							subf = DirectGraphics.FLIP_HORIZONTAL;
						}
					}
				} else {
					subx = readValue(commands, i + 1);
				}

				// Mirroring the whole command set negates each sub-position. The sub-frame's own
				// flip state (subf) picks which anchor edge to use and how the frame is drawn.
				if (flags == DirectGraphics.FLIP_HORIZONTAL) {
					subx = -subx;
				}

				// Flipped sub-frames are placed by their right edge: width 16, anchor 0 and subx
				// 10 mirrored to -10 draw at x - 26, mirroring x + 10 to x + 26.
				int supx = -(subf == DirectGraphics.FLIP_HORIZONTAL ? getFrameWidth(subi) - getAnchorX(subi) : getAnchorX(subi));

				drawFrame(g, subi, x + subx + supx, y + readValue(commands, i + 2) - getAnchorY(subi), subf);
			}
		}

	}

	/**
	 * Returns the entry's position within timeline s, or -1 once a non-looping animation has
	 * reached its end.
	 */
	public final int drawAnimation(Graphics g, int s, long t, int x, int y, int flags, boolean loop) {
		int subi = findSubframe(s, t, loop);
		drawCommands(g, timeline[subi] & 255, x, y, flags);
		if (finished)
			return -1;

		return lastSubframe;
	}

	public final void drawAnimationAt(Graphics g, int s, long t, int x, int y, boolean loop) {
		drawAnimation(g, s, t, x, y, 0, loop);
	}

	/**
	 * Time is divided by 10, then wrapped when looping or clamped with finished set. Durations 5,
	 * 10, 20: time 120 gives 12 and entry 1; time 0 gives entry 0; non-looping 400 clamps to 35
	 * and gives entry 2.
	 */
	private int findSubframe(int s, long l, boolean loop) {
		finished = false;
		l /= 10L;
		if (loop) {
			l %= sequenceDurations[s];
		} else if (l >= sequenceDurations[s]) {
			finished = true;
			l = sequenceDurations[s];
		}

		int t = 0;
		int i = 0;

		while (t < l) {
			t += (255 & timeline[sequenceOffsets[s] + i * 3 + 1]);
			if (t < l)
				i++;
		}

		lastSubframe = i;
		return sequenceOffsets[s] + i * 3;
	}

	/**
	 * Same end test as the non-looping case of findSubframe, for an int time.
	 */
	public final boolean isFinished(int s, int t) {
		return t / 10 >= sequenceDurations[s];
	}
}
