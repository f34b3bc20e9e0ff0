import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game menu's items, how they are chosen and run, and leaving the application. */
public class MenuTest extends GameHarness {

	private static void pauseToMenu() {
		press(RIGHT_SOFT);
		step(3);
		press(LEFT_SOFT);
		assertEquals(0, Game.state);
	}

	@Test
	public void menuChoosesRunsItemsAndLeavesTheApplication() throws Exception {
		stepUntil(3, 100);
		press(RIGHT_SOFT);
		step(3);
		pauseToMenu();
		// paused, with no save: Continue and New game
		assertArrayEquals(new short[]{0, 2, -111, 5, 0, 5, -110, 5}, Game.menuItems);
		assertEquals(0, Game.menu[9]);
		press(DOWN);
		assertEquals(1, Game.menu[9]);
		press(DOWN);
		assertEquals(0, Game.menu[9]);
		press(UP);
		assertEquals(1, Game.menu[9]);
		press(UP);
		press(FIRE);
		assertEquals(5, Game.state);

		// a tap on New game starts level 1 again, the player walking in
		step(3);
		pauseToMenu();
		step(1);
		int itemY = Game.menuTop + Text.lineHeight(0) + 8 + 2;
		tap(Game.screenWidth / 2, itemY);
		assertEquals(2, Game.state);
		assertEquals(Sprites.frameId(74), sprites()[0]);

		stepUntil(3, 100);
		press(RIGHT_SOFT);
		step(3);
		pauseToMenu();
		press(LEFT_SOFT);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
