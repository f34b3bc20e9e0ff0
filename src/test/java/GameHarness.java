import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator once per test JVM, stops its frame loop, and then
 * steps frames by hand, pressing MIDP key codes and tapping the canvas as a player would.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void launch() throws InterruptedException {
		if (Game.game != null) return;
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
		Game.stop();
		// the canvas's first showNotify comes from the emulator's event thread; it must not land mid-test
		CountDownLatch drained = new CountDownLatch(1);
		display().callSerially(drained::countDown);
		drained.await(30, TimeUnit.SECONDS);
	}

	static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * One frame. MicroEmulator's EventDispatcher.put can throw a NullPointerException when
	 * repaint(), the frame's last call, races its event thread; the frame's own work is done by then.
	 */
	static void frame() {
		try {
			Game.step();
		} catch (NullPointerException e) {
			if (!e.getStackTrace()[0].getClassName().endsWith("EventDispatcher")) throw e;
		}
	}

	static void step(int frames) {
		for (int i = 0; i < frames; i++) frame();
	}

	static void stepUntil(int state, int maxFrames) {
		for (int i = 0; i < maxFrames && Game.state != state; i++) frame();
		assertEquals("state", state, Game.state);
	}

	/** Presses a key, holds it for a frame, and lets it go. */
	static void press(int keyCode) {
		Game.game.keyPressed(keyCode);
		frame();
		Game.game.keyReleased(keyCode);
	}

	static void hold(int keyCode, int frames) {
		Game.game.keyPressed(keyCode);
		step(frames);
		Game.game.keyReleased(keyCode);
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) press(digits.charAt(i));
	}

	static void tap(int x, int y) {
		Game.game.pointerPressed(x, y);
		frame();
		Game.game.pointerReleased(x, y);
	}

	/** Starts a new game and plays it from the intro into state 5, up to its first update. */
	static void play() {
		Game.game.onMenuAction(-110);
		stepUntil(3, 200);
		press(RIGHT_SOFT);
		assertEquals(5, Game.state);
		step(2);
	}

	static String hud(int id) {
		return new String(GameScreen.getHudText(id));
	}

	static Object get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static short[] sprites() throws Exception {
		return (short[])get("sprites");
	}

	static long[] timers() throws Exception {
		return (long[])get("timers");
	}

	/** Calls one of GameScreen's own private spawn methods, as the game does. */
	static void call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Index of the enemy in this lane (-1 for any lane), stepping until one is there. */
	static int enemy(int lane) throws Exception {
		for (int f = 0; f < 100; f++) {
			short[] s = sprites();
			for (int i = 0; i < s.length / 11; i++) {
				if (s[i * 11 + 6] > 1 && (lane < 0 || s[i * 11 + 10] == lane)) return i;
			}
			frame();
		}
		throw new AssertionError("no enemy in lane " + lane);
	}

	/** Enemies choose no target, so they fire no shots of their own. */
	static void holdFire() throws Exception {
		timers()[8] = Long.MAX_VALUE / 2;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Game.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
