/*
 * Checks that pausing the MIDlet through its host access sets the canvas's paused flag and that
 * starting it again clears the flag and shows the canvas; exit() ends the MIDlet after each test.
 */
package sprite;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import z.playw.trashracer.Mid;
import z.playw.trashracer.MidTest;

public class GameCanvasTest {

	@After
	public void exit() throws Exception {
		new MidTest().exit();
	}

	@Test
	public void pauseAppHidesTheCanvasAndStartAppShowsItAgain() throws Exception {
		MidTest.start("");
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		assertTrue(Mid.gameCanvas.paused);
		access.startApp();
		// runs on the event thread right after the show that startApp's setCurrent queued
		final boolean[] resumed = { false };
		// The one-element array lets the lambda record the result, which waitFor then polls.
		Mid.display.callSerially(() -> resumed[0] = !Mid.gameCanvas.paused);
		MidTest.waitFor(() -> resumed[0]);
		assertSame(Mid.gameCanvas, Mid.display.getCurrent());
	}
}
