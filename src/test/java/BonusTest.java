import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each bonus the flyer drops, caught by the player, takes effect, shows its icon and ends on time. */
public class BonusTest extends GameHarness {

	private static int count(int id) throws Exception {
		short[] s = sprites();
		int n = 0;
		for (int i = 0; i < s.length / 11; i++) {
			if (s[i * 11] == id) n++;
		}
		return n;
	}

	private static int gold() throws Exception {
		return ((Integer)get("gold")).intValue();
	}

	// drops bonus type just above the player, as the flyer does, and steps until it is caught
	private static long catchBonus(int type) throws Exception {
		int gold = gold();
		call("dropBonus", type, sprites()[1], sprites()[2] - 30);
		for (int i = 0; i < 10 && gold() < gold + 10; i++) step(1);
		assertTrue("bonus " + type + " caught", gold() >= gold + 10);
		return System.currentTimeMillis();
	}

	@Test
	public void caughtBonusesTakeEffectShowTheirIconAndEndOnTime() throws Exception {
		play();
		// no flyer: only the test drops bonuses
		timers()[9] = Long.MAX_VALUE / 2;
		holdFire();

		set("life", 100);
		catchBonus(0);
		assertEquals(1000, ((Integer)get("life")).intValue());

		long now = catchBonus(1);
		assertTrue(timers()[6] > now + 9000);
		step(10);
		assertEquals(Sprites.frameId(76), sprites()[0]);
		assertEquals(0x00E0E0, pixel(10, 10));
		timers()[6] = now - 1;
		step(1);
		assertEquals(Sprites.sequenceId(21), sprites()[0]);
		step(10);
		assertEquals(Sprites.frameId(75), sprites()[0]);

		// double damage, with the shield over the player
		now = catchBonus(2);
		assertEquals(1, count(Sprites.sequenceId(22)));
		assertEquals(0x00E0E0, pixel(10, 22));
		int enemy = enemy(-1);
		int lane = sprites()[enemy * 11 + 10];
		int health = sprites()[enemy * 11 + 7];
		call("spawnShot", 6, sprites()[enemy * 11 + 1], sprites()[enemy * 11 + 2], 270, true);
		step(1);
		assertEquals(health - 40, sprites()[enemy(lane) * 11 + 7]);
		timers()[1] = now - 1;
		step(1);
		assertEquals(0, count(Sprites.sequenceId(22)));
		assertEquals(0L, timers()[1]);

		// protected ground: a row of tiles, and shots reaching it cost no life
		now = catchBonus(3);
		assertEquals((Game.screenWidth + 31) / 32, count(Sprites.sequenceId(23)));
		call("spawnShot", 0, 20, 305, 90, false);
		step(1);
		assertEquals(1000, ((Integer)get("life")).intValue());
		timers()[2] = now - 1;
		step(20);
		assertEquals(0, count(Sprites.frameId(69)) + count(Sprites.sequenceId(24)));

		// slow shots: speed 5 moves 2 pixels a frame, then 5 again
		now = catchBonus(4);
		call("spawnShot", 2, 20, 100, 90, false);
		int shot = sprites().length / 11 - 1;
		step(1);
		assertEquals(102, sprites()[shot * 11 + 2]);
		timers()[3] = now - 1;
		step(1);
		assertEquals(107, sprites()[shot * 11 + 2]);

		// frozen enemies: one freeze per enemy, gone when the time is up
		int enemies = 0;
		for (int i = 0; i < sprites().length / 11; i++) {
			if (sprites()[i * 11 + 6] > 1) enemies++;
		}
		now = catchBonus(5);
		assertEquals(enemies, count(Sprites.sequenceId(29)));
		timers()[4] = now - 1;
		step(1);
		assertEquals(0, count(Sprites.sequenceId(29)) + count(Sprites.frameId(73)));

		// a turret that fires two shots upward every second
		now = catchBonus(6);
		step(10);
		assertEquals(1, count(Sprites.frameId(97)));
		int shots = count(Sprites.sequenceId(6));
		timers()[7] = 0L;
		step(1);
		assertEquals(shots + 2, count(Sprites.sequenceId(6)));
		timers()[5] = now - 1;
		step(1);
		assertEquals(0, count(Sprites.frameId(97)));
	}
}
