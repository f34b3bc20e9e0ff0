import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one GameScreen, shown full-screen, and its frame loop.
 */
public final class GameMIDlet extends MIDlet {

	private GameScreen screen = null;

	protected void startApp() {
		if (screen == null) screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		screen.start(this);
	}

	protected void pauseApp() {
		Game.stop();
	}

	protected void destroyApp(boolean unconditional) {
		Game.stop();
	}
}
