import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameCanvas, shows it and starts its frame thread.
 */
public class GameMidlet extends MIDlet {
	/** The running MIDlet; set before the canvas is built, which hands it to SmsPayManager. */
	static GameMidlet m;
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after pauseApp; the game is already there then.
		if (canvas == null) {
			m = this;
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
