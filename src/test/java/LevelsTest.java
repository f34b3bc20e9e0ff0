/*
 * Drives level ends through GameHarness: each test enters play with play(), sets GameScreen's
 * private fields by reflection to meet or miss a goal, steps frames, and checks Game.state, the
 * menu's message id and HUD texts. The harness launches the game once per JVM, so tests share it
 * and each begins with a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Clearing, saving and loading levels, the timed level, the last level and the cheats. */
public class LevelsTest extends GameHarness {

	// all of the level's enemies have come and been killed
	private static void meetGoal(int[] waves, int kills) throws Exception {
		set("waveCounts", waves);
		set("kills", kills);
		set("sprites", Arrays.copyOf(sprites(), 11));
		// Trimming sprites to 11 shorts keeps only the first entry. One frame shows the goal is
		// met (state 7), then up to 200 frames reach state 8.
		step(1);
		assertEquals(7, Game.state);
		stepUntil(8, 200);
	}

	@Test
	public void clearedLevelsAreSavedAndLoadedFromTheMenu() throws Exception {
		play();
		meetGoal(new int[]{5, 5, 0, 0, 0, 0, 0, 0}, 10);
		assertEquals(31, Game.menu[7]);
		assertTrue(Text.text(31).startsWith("Level 1 cleared! Kills: 10 Time: "));
		press(RIGHT_SOFT);
		assertEquals(2, Game.state);
		assertEquals("2", hud(-2));

		stepUntil(3, 200);
		press(RIGHT_SOFT);
		step(2);
		meetGoal(new int[]{7, 7, 3, 0, 0, 0, 0, 0}, 17);
		press(LEFT_SOFT);
		assertEquals(0, Game.state);
		int gold = ((Integer)get("gold")).intValue();
		String playTime = hud(-7);

		// a new game starts over; Load game then resumes at level 3
		assertEquals(-110, Game.menuItems[6]);
		// Item 1's command sits at menuItems[6] (4 shorts per item, command third), so DOWN then
		// FIRE runs -110 and resets level and HUD -6.
		press(DOWN);
		press(FIRE);
		assertEquals("1", hud(-2));
		assertEquals("0", hud(-6));
		Game.changeState(0);
		// Item 0's command, -112, loads the saved game.
		assertEquals(-112, Game.menuItems[2]);
		press(FIRE);
		assertEquals(2, Game.state);
		assertEquals("3", hud(-2));
		assertEquals("27", hud(-6));
		assertEquals(playTime, hud(-7));
		assertEquals(gold, ((Integer)get("gold")).intValue());
	}

	@Test
	public void timedLevelEndsWhenItsMinutesRunOut() throws Exception {
		play();
		set("level", 3);
		Game.changeState(2);
		stepUntil(3, 200);
		assertEquals(29, Game.menu[7]);
		assertTrue(Text.text(29).contains(" 120 "));
		press(RIGHT_SOFT);
		step(5);
		// Two minutes, 120000 ms, matches the 120 in text 29.
		timers()[0] -= 2 * 60 * 1000;
		step(1);
		assertEquals(7, Game.state);
		short[] s = sprites();
		for (int i = 0; i < s.length / 11; i++) {
			assertTrue(s[i * 11 + 6] < 0);
		}
	}

	@Test
	public void afterTheLastLevelTheFinalMessageStartsOverAtLevelOne() throws Exception {
		play();
		// type passes each digit's char code as a key code.
		type("74692677");
		assertEquals(7, Game.state);
		stepUntil(8, 300);
		press(RIGHT_SOFT);
		assertEquals("15", hud(-2));
		stepUntil(3, 200);
		press(RIGHT_SOFT);
		step(2);
		type("39853835");
		stepUntil(9, 300);
		assertEquals(35, Game.menu[7]);
		press(LEFT_SOFT);
		assertEquals(0, Game.state);
		assertEquals("1", hud(-2));
	}

	@Test
	public void cheatCodesTypedInPlay() throws Exception {
		play();
		set("life", 100);
		type("67354337");
		assertEquals(1000, ((Integer)get("life")).intValue());
		type("25363463");
		step(1);
		assertEquals(Boolean.TRUE, get("debugMode"));
		// Also sets timers()[2], over 14 seconds ahead.
		assertTrue(timers()[2] > System.currentTimeMillis() + 14000);
		type("25363463");
		assertEquals(Boolean.FALSE, get("debugMode"));
		type("39853835");
		assertEquals(7, Game.state);
	}
}
