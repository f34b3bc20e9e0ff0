import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start goes straight into level 1; a start with a saved game opens the menu. */
public class StartTest extends GameHarness {

	@Test
	public void firstStartWalksIntoLevelOneAndASavedGameOpensTheMenu() throws Exception {
		assertEquals("1", hud(-2));
		assertEquals(Sprites.frameId(74), sprites()[0]);
		assertTrue(sprites()[1] < 0);
		// the player stops with its stop look, which plays out even once the tick passes 0x8000
		Game.tick = 0x8000;
		for (int i = 0; i < 100 && sprites()[0] != Sprites.sequenceId(18); i++) step(1);
		step(4);
		assertEquals(2, Game.state);
		stepUntil(3, 100);
		assertEquals(Sprites.frameId(75), sprites()[0]);
		assertTrue(sprites()[1] >= 120 && sprites()[1] < 130);
		assertEquals(30, Game.menu[7]);
		assertEquals(-1, Game.menu[3]);
		assertEquals(21, Game.menu[5]);

		// clear the level and leave it to the menu, which saves the game
		press(RIGHT_SOFT);
		step(3);
		type("39853835");
		stepUntil(8, 200);
		press(LEFT_SOFT);

		new GameMIDlet().startApp();
		Game.stop();
		assertEquals(0, Game.state);
		assertArrayEquals(new short[]{0, 4, -112, 5, 0, 5, -110, 5}, Game.menuItems);
	}
}
