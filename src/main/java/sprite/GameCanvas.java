package sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {

	// Row 0 holds the entries that Mid.filterTrackData rewrites: 13 and 14.
	public static short[][] tileRows = newTileRows();

	private Engine engine = Engine.getInstance();
	boolean paused = false;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	private static short[][] newTileRows() {
		return new short[][] { { 13, 7, 14, 13 } };
	}

	/* Repaints about every 50 ms while the engine runs, and returns once it is halted. */
	public void runLoop() {
		// held here, as release() may let go of the field while the host destroys the MIDlet
		Engine engine = this.engine;
		while (engine.running) {
			if (!this.paused) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		short[] row = tileRows[0];
		int x = 0;
		for (int i = 0; i < row.length; i++) {
			String entry = row[i] + " ";
			g.drawString(entry, x, 0, Graphics.TOP | Graphics.LEFT);
			x += g.getFont().stringWidth(entry);
		}
	}

	protected void keyPressed(int keyCode) {
		// the right soft key ends the loop, and with it the MIDlet
		if (Mid.mapKeyCode(keyCode) == '\u0001') {
			this.engine.halt();
		}
	}

	public void hideNotify() {
		this.paused = true;
	}

	public void showNotify() {
		this.paused = false;
	}

	/* Lets go of the engine that this canvas runs. */
	public void release(boolean unconditional) {
		this.engine = null;
	}

	/* Drops the canvas's pause, so nothing of this run is left on it. */
	public void dispose(boolean unconditional) {
		this.paused = false;
	}

	/* Resets the rows and the engine, so that a new start loads and runs them afresh. */
	public static void shutdown() {
		tileRows = newTileRows();
		Engine.instance = null;
	}
}
