package z.playw.trashracer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import sprite.GameCanvas;

public class MidTest {

	static final String SETTINGS = "zedid: 0331234567\npg_server: localhost:8080\nsflags: 1011\n";

	/* Starts Mid as Headless.main does, with these JAD lines as its properties, and waits for its canvas. */
	public static void start(String properties) throws Exception {
		File jad = File.createTempFile("mid", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write(properties);
		w.close();
		Headless.main(new String[] { "--appclassloader", "system", Mid.class.getName(), "--propertiesjad", jad.getPath() });
		waitFor(() -> Mid.gameCanvas != null && Mid.display.getCurrent() == Mid.gameCanvas);
	}

	/* Presses the right soft key and waits for the MIDlet to end; the rows go back as a new start finds them. */
	@After
	public void exit() throws Exception {
		if (Mid.instance != null) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
			waitFor(() -> Mid.instance == null);
		}
		GameCanvas.shutdown();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startLoadsSettingsShowsCanvasAndRightSoftKeyExits() throws Exception {
		start(SETTINGS);
		assertTrue(Mid.sessionOK);
		assertFalse(Mid.summaryEnabled);
		assertTrue(Mid.leaderbEnabled && Mid.statusEnabled);
		assertEquals("http://localhost:8080/pg/miext", Mid.miextUrl);
		assertEquals("http://localhost:8080/pg/gw", Mid.gwUrl);
		assertArrayEquals(new short[] { 13, 7, 13 }, GameCanvas.tileRows[0]);
		assertEquals(1, Mid.dialCodeIndex);
		Mid.dialCodeIndex = -1;
		Mid.loadState();
		assertEquals("language saved", 1, Mid.dialCodeIndex);

		// the canvas shows the row as the settings left it, and nothing past it
		Image screen = Image.createImage(Mid.gameCanvas.getWidth(), Mid.gameCanvas.getHeight());
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(screen.getGraphics());
		int right = -1;
		int[] pixel = new int[1];
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < Font.getDefaultFont().getHeight(); y++) {
				screen.getRGB(pixel, 0, 1, x, y, 1, 1);
				if ((pixel[0] & 0xffffff) != 0xffffff) {
					right = x;
				}
			}
		}
		assertTrue(right >= Font.getDefaultFont().stringWidth("13 7 1"));
		assertTrue(right < Font.getDefaultFont().stringWidth("13 7 13"));

		exit();
		assertNull(Mid.gameCanvas);

		// a new start gets fresh rows and a running engine
		start(SETTINGS);
		assertArrayEquals(new short[] { 13, 7, 13 }, GameCanvas.tileRows[0]);
		Thread.sleep(200);
		assertSame(Mid.gameCanvas, Mid.display.getCurrent());
	}

	@Test
	public void savedStateIsSeededThenReadBackEncrypted() throws Exception {
		start("");
		assertArrayEquals(Mid.initialScores, Mid.scores);
		assertEquals(-1, Mid.dialCodeIndex);
		assertNotNull("seeded table saved", Mid.openRecord(Mid.RECORD_USER_DATA));

		Mid.userName = "ann";
		Mid.scores[0] = 123;
		Mid.bestScore = 456;
		Mid.saveState();
		RecordStore rs = RecordStore.openRecordStore(Mid.RECORD_USER_DATA, false);
		byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		assertFalse(new String(record, "ISO-8859-1").contains("ann"));
		Mid.userName = "";
		Mid.scores = null;
		Mid.bestScore = 0;
		Mid.loadState();
		assertEquals("ann", Mid.userName);
		assertEquals(123, Mid.scores[0]);
		assertEquals(456, Mid.bestScore);
	}

	@Test
	public void rulesTheSettingsRestOn() {
		// without a session 13 becomes 26; 14 stays only with summaries
		Mid.sessionOK = false;
		Mid.summaryEnabled = true;
		GameCanvas.shutdown();
		Mid.filterTrackData();
		assertArrayEquals(new short[] { 26, 7, 14, 26 }, GameCanvas.tileRows[0]);
		Mid.summaryEnabled = false;
		GameCanvas.shutdown();
		Mid.filterTrackData();
		assertArrayEquals(new short[] { 26, 7, 26 }, GameCanvas.tileRows[0]);

		// a dial prefix with no language leaves it unset
		Mid.userId = "0861234567";
		Mid.dialCodeIndex = -1;
		assertEquals(-1, Mid.detectCountry());
		Mid.userId = "0441234567";
		assertEquals(0, Mid.detectCountry());

		assertEquals('\u0001', Mid.mapKeyCode(-7));
		assertEquals('\0', Mid.mapKeyCode(-6));
		assertEquals('\b', Mid.mapKeyCode(Canvas.KEY_NUM5));
	}
}
