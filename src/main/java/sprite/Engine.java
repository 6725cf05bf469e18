package sprite;

/* The one engine: the canvas runs its loop until the engine is halted. */
public final class Engine {

	/**
	 * GameCanvas.shutdown clears this, so the next getInstance gives a running engine.
	 */
	static Engine instance;

	boolean running = true;

	public static Engine getInstance() {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	public void halt() {
		this.running = false;
	}
}
