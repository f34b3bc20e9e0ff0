import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing and resuming, pausing when hidden, and the fire key's extra screen. */
public class PauseTest extends GameHarness {

	// waits for the emulator's event thread to show or hide the canvas
	private static void awaitShown(boolean shown) throws InterruptedException {
		for (int i = 0; i < 2000 && Game.game.isShown() != shown; i++) Thread.sleep(10);
		assertEquals(shown, Game.game.isShown());
	}

	@Test
	public void pauseShiftsTimersAndTheMenuContinuesTheLevel() throws Exception {
		play();
		step(1);
		long start = timers()[0];
		press(RIGHT_SOFT);
		assertEquals(10, Game.state);
		assertNull(Game.menu);
		step(6);
		// the pause has lasted five seconds
		timers()[10] -= 5000;
		press(RIGHT_SOFT);
		assertEquals(5, Game.state);
		assertTrue(timers()[0] - start >= 5000 && timers()[0] - start < 6000);

		step(3);
		press(RIGHT_SOFT);
		step(3);
		press(LEFT_SOFT);
		assertEquals(0, Game.state);
		assertEquals(-111, Game.menuItems[2]);
		short x = sprites()[1];
		press(FIRE);
		assertEquals(5, Game.state);
		assertEquals(x, sprites()[1]);
	}

	@Test
	public void hidingTheCanvasDuringPlayPausesTheGame() throws Exception {
		play();
		display().setCurrent(new Form("Call"));
		awaitShown(false);
		step(2);
		assertEquals(10, Game.state);
		display().setCurrent(Game.game);
		awaitShown(true);
		step(2);
		assertEquals(10, Game.state);
	}

	@Test
	public void fireShowsTheExtraScreenAndTheGameComesBackPaused() throws Exception {
		play();
		press(FIRE);
		awaitShown(false);
		assertTrue(display().getCurrent() instanceof Alert);
		step(2);
		assertEquals(10, Game.state);
		// the player dismisses the screen and is back in the game
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display().getCurrent());
		awaitShown(true);
		step(2);
		assertEquals(10, Game.state);
	}
}
