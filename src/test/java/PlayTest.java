import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Steering, enemies firing, shots bouncing off the player into enemies, life and game over. */
public class PlayTest extends GameHarness {

	// the last sprite with this id: shots are appended, so the newest one
	private static int last(int id) throws Exception {
		short[] s = sprites();
		for (int i = s.length / 11 - 1; i >= 0; i--) {
			if (s[i * 11] == id) return i;
		}
		return -1;
	}

	@Test
	public void keysAndTapsSteerAndEnemiesFireShotsOfTheirType() throws Exception {
		play();
		// enemies still partly off screen keep walking whatever their stop roll; no flyer drops a freeze
		holdFire();
		timers()[9] = Long.MAX_VALUE / 2;
		enemy(-1);
		for (int f = 0; f < 500; f++) {
			short[] s = sprites();
			for (int i = 0; i < s.length / 11; i++) {
				if (s[i * 11 + 6] > 1) {
					s[i * 11 + 1] = 1;
					s[i * 11 + 3] = 3;
				}
			}
			step(1);
			s = sprites();
			for (int i = 0; i < s.length / 11; i++) {
				assertTrue(s[i * 11 + 6] < 2 || s[i * 11 + 3] != 0);
			}
		}
		short x = sprites()[1];
		hold(RIGHT, 5);
		assertTrue(sprites()[1] > x);
		x = sprites()[1];
		hold(LEFT, 5);
		assertTrue(sprites()[1] < x);
		x = sprites()[1];
		tap(x - 50, 200);
		assertEquals(x - 10, sprites()[1]);
		step(1);
		assertEquals(x - 10, sprites()[1]);

		// an enemy walks in on a row, is chosen, stops and fires; its wait is cut short
		for (int i = 0; i < 300 && last(Sprites.sequenceId(3)) < 0 && last(Sprites.sequenceId(5)) < 0; i++) {
			timers()[8] = 0L;
			step(1);
		}
		int shot = Math.max(last(Sprites.sequenceId(3)), last(Sprites.sequenceId(5)));
		assertTrue(shot > 0);
		assertEquals(0, sprites()[shot * 11 + 6]);
		assertEquals(90, sprites()[shot * 11 + 3] >> 4, 30);
	}

	@Test
	public void shotsBounceByThePartTheyHitAndDamageEnemies() throws Exception {
		play();
		holdFire();
		short px = sprites()[1];
		short py = sprites()[2];
		// hit offsets from the player's centre and the heading the shot leaves with
		int[] cases = {6, 300, -6, 240, 18, 330, -18, 210, 27, 90};
		for (int c = 0; c < cases.length; c += 2) {
			int gold = ((Integer)get("gold")).intValue();
			call("spawnShot", 6, px + cases[c], py - 30, 90, false);
			int shot = last(Sprites.sequenceId(6));
			for (int i = 0; i < 10 && sprites()[shot * 11 + 6] == 0; i++) {
				step(1);
				shot = last(Sprites.sequenceId(6));
			}
			assertEquals("state after hit at " + cases[c], 1, sprites()[shot * 11 + 6]);
			assertEquals("heading after hit at " + cases[c], cases[c + 1], sprites()[shot * 11 + 3] >> 4);
			assertEquals(gold + 1, ((Integer)get("gold")).intValue());
		}

		// the bounced shots leave; a rising shot damages the enemy it meets; the second kills it and pays gold
		for (int i = sprites().length / 11 - 1; i > 0; i--) {
			if (sprites()[i * 11 + 6] == 1) call("removeSprite", i);
		}
		int enemy = enemy(-1);
		int lane = sprites()[enemy * 11 + 10];
		int health = sprites()[enemy * 11 + 7];
		call("spawnShot", 0, sprites()[enemy * 11 + 1], sprites()[enemy * 11 + 2], 270, true);
		step(1);
		enemy = enemy(lane);
		assertEquals(health - 50, sprites()[enemy * 11 + 7]);
		sprites()[enemy * 11 + 7] = 10;
		int gold = ((Integer)get("gold")).intValue();
		call("spawnShot", 0, sprites()[enemy * 11 + 1], sprites()[enemy * 11 + 2], 270, true);
		step(1);
		assertEquals(1, ((Integer)get("kills")).intValue());
		assertTrue(((Integer)get("gold")).intValue() >= gold + 100);

		// a bounced shot that falls to the ground touches no enemy there
		enemy = enemy(-1);
		lane = sprites()[enemy * 11 + 10];
		health = sprites()[enemy * 11 + 7];
		int x = px > 120 ? 20 : 220;
		sprites()[enemy * 11 + 1] = (short)x;
		sprites()[enemy * 11 + 2] = 312;
		call("spawnShot", 0, x, 312, 90, true);
		step(1);
		assertEquals(health, sprites()[enemy(lane) * 11 + 7]);
	}

	@Test
	public void shotsReachingTheGroundCostLifeUntilTheGameIsOver() throws Exception {
		play();
		holdFire();
		step(1);
		assertEquals(0x30A030, pixel(120, 315));
		int x = sprites()[1] > 120 ? 20 : 220;
		call("spawnShot", 0, x, 300, 90, false);
		for (int i = 0; i < 10 && ((Integer)get("life")).intValue() == 1000; i++) step(1);
		assertEquals(950, ((Integer)get("life")).intValue());

		// below half life the bottom strip changes
		set("life", 30);
		step(1);
		assertEquals(0xC03030, pixel(120, 315));
		call("spawnShot", 0, x, 300, 90, false);
		stepUntil(6, 10);
		assertEquals(32, Game.menu[7]);
		assertEquals(-114, Game.menu[4]);
		assertEquals(-113, Game.menu[6]);
		press(RIGHT_SOFT);
		assertEquals(2, Game.state);
		assertEquals("1", hud(-2));
		assertEquals(1000, ((Integer)get("life")).intValue());

		stepUntil(3, 100);
		press(RIGHT_SOFT);
		step(2);
		set("life", 30);
		call("spawnShot", 0, x, 300, 90, false);
		stepUntil(6, 10);
		// to the menu, which with no saved game starts a new one at once
		press(LEFT_SOFT);
		assertEquals(2, Game.state);
		assertEquals(1000, ((Integer)get("life")).intValue());
	}
}
