import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: runs the frame loop, owns the current state, draws menus over the game's frame, and
 * turns keys and taps into what the game reads. Key, pointer and frame work run one at a time
 * under the lock on Game.class.
 */
public abstract class Game extends Canvas implements Runnable {

	public static int screenWidth;
	public static int screenHeight;
	public static int[] screenRect;
	// the level's background, which the game paints once per level
	public static Image backgroundImage;
	public static Graphics backgroundGraphics;
	// set when a screen must be drawn again
	public static boolean needsRedraw = true;
	// keys held where no menu is up: 0 fire, 1 up, 2 left, 3 right, 4 down, 5 left soft, 6 right soft
	public static boolean[] keys = new boolean[7];
	public static int tick = 0;
	public static int difficulty = 1;
	static int state = -1;
	// the state to enter at the start of the next frame, or -1
	private static int queuedState = -1;
	/**
	 * The menu, or null when none is up: spacing, font, anchor, left text, left command, right
	 * text, right command, message text (-1 for none), message font, chosen item.
	 */
	static int[] menu = null;
	// 4 shorts per menu item: font, text id, command, anchor
	static short[] menuItems = new short[0];
	// y of the first menu item, from which taps are measured
	static int menuTop = 0;
	// the frame kept between frames and shown on the canvas
	static Image frame;
	private static Graphics frameGraphics;
	static Game game;
	private static MIDlet midlet;
	private static Thread loop = null;
	private static boolean wasShown = false;

	public abstract int handleState(int state);

	public abstract void paint(Graphics g, int state);

	public abstract void update(int state);

	public abstract void onFire(int keyCode);

	public abstract void onKeyInput(int keyCode);

	public abstract void onPointerPressed(int x);

	public abstract void onMenuAction(int command);

	public abstract void onHide(int state);

	public abstract void resetFrame();

	protected Game() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenRect = new int[]{0, 0, screenWidth, screenHeight};
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		backgroundGraphics = backgroundImage.getGraphics();
		frame = Image.createImage(screenWidth, screenHeight);
		frameGraphics = frame.getGraphics();
		game = this;
		changeState(0);
	}

	/**
	 * Starts the frame loop for the MIDlet that shows this screen.
	 */
	public final void start(MIDlet owner) {
		midlet = owner;
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * Stops the frame loop once its current frame is done.
	 */
	public static void stop() {
		loop = null;
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while (loop == self) {
			long start = System.currentTimeMillis();
			step();
			try {
				Thread.sleep(Math.max(5L, 60L - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * One frame: the queued state change, the game's update, then the picture.
	 */
	static synchronized void step() {
		tick++;
		if (queuedState >= 0) {
			int next = queuedState;
			queuedState = -1;
			changeState(next);
		}
		// The emulator can hand the canvas's hide event to the next screen, so the loop also
		// notices when the canvas stops being shown.
		boolean shown = game.isShown();
		if (wasShown && !shown) game.onHide(state);
		wasShown = shown;
		game.update(state);
		// the game menu is drawn on a cleared screen, and only when it changed
		if (state != 0 || needsRedraw) {
			frameGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (state == 0) {
				frameGraphics.setColor(0);
				frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			game.paint(frameGraphics, state);
			if (menu != null) drawMenu(frameGraphics);
			needsRedraw = false;
			game.repaint();
		}
	}

	protected final void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void changeState(int next) {
		menu = null;
		needsRedraw = true;
		state = game.handleState(next);
	}

	public static void setState(int next) {
		state = next;
	}

	public static void pushState(int next) {
		queuedState = next;
	}

	public static void exitToMenu() {
		if (state == 0) {
			stop();
			midlet.notifyDestroyed();
		} else {
			changeState(0);
		}
	}

	/**
	 * Shows a text on a screen of its own, then comes back to the game.
	 */
	public static void showScreen(int textId) {
		Display.getDisplay(midlet).setCurrent(new Alert(null, Text.text(textId), null, null), game);
	}

	public static void setupMenu(int spacing, int font, int anchor, int leftText, int leftCommand, int rightText, int rightCommand) {
		menu = new int[]{spacing, font, anchor, leftText, leftCommand, rightText, rightCommand, -1, 0, 0};
		menuItems = new short[0];
		needsRedraw = true;
	}

	public static void addMenuItem(short font, short textId, short command, int anchor) {
		menuItems = Util.spliceShorts(menuItems, new short[]{font, textId, command, (short)anchor}, menuItems.length, 0);
	}

	public static void setMessage(int textId, int font) {
		menu[7] = textId;
		menu[8] = font;
	}

	// Text's x for a horizontal anchor.
	private static int anchorX(int anchor) {
		return (anchor & 3) == 1 ? screenWidth / 2 : (anchor & 3) == 2 ? screenWidth - 4 : 4;
	}

	private static int itemHeight() {
		return Text.lineHeight(menu[1]) + menu[0];
	}

	/**
	 * Draws the message, the items with the chosen one marked, and the soft-key labels.
	 */
	private static void drawMenu(Graphics g) {
		int count = menuItems.length / 4;
		int y = (menu[2] & 4) != 0 ? (screenHeight - count * itemHeight()) / 2 : menu[0] * 2;
		if (menu[7] >= 0) y += Text.drawText(g, menu[7], anchorX(menu[2]), y, menu[2] & 3, screenRect, menu[8]) + menu[0];
		menuTop = y;
		for (int i = 0; i < count; i++) {
			if (i == menu[9]) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x404080);
				g.fillRect(0, y - menu[0] / 2, screenWidth, itemHeight());
			}
			Text.drawText(g, menuItems[i * 4 + 1], anchorX(menuItems[i * 4 + 3]), y, menuItems[i * 4 + 3] & 3, screenRect, menuItems[i * 4 + 0]);
			y += itemHeight();
		}
		if (menu[3] >= 0) Text.drawText(g, menu[3], 0, screenHeight, 8, screenRect, 0);
		if (menu[5] >= 0) Text.drawText(g, menu[5], screenWidth, screenHeight, 10, screenRect, 0);
	}

	// Runs a menu command: a negative one goes to the game, any other is a state to enter.
	private static void runCommand(int command) {
		if (command < 0) {
			game.onMenuAction(command);
		} else {
			changeState(command);
		}
	}

	// The keys slot for a key code, or -1.
	private int slot(int keyCode) {
		if (keyCode == -6) return 5;
		if (keyCode == -7) return 6;
		switch (getGameAction(keyCode)) {
			case FIRE: return 0;
			case UP: return 1;
			case LEFT: return 2;
			case RIGHT: return 3;
			case DOWN: return 4;
			default: return -1;
		}
	}

	protected final void keyPressed(int keyCode) {
		synchronized (Game.class) {
			int k = slot(keyCode);
			game.onKeyInput(keyCode);
			if (menu == null) {
				if (k >= 0) keys[k] = true;
				if (k == 0) game.onFire(0);
				return;
			}
			int count = menuItems.length / 4;
			if ((k == 1 || k == 4) && count > 0) {
				menu[9] = (menu[9] + (k == 1 ? count - 1 : 1)) % count;
				needsRedraw = true;
			} else if (k == 0 && count > 0) {
				runCommand(menuItems[menu[9] * 4 + 2]);
			} else if (k == 5 || k == 6) {
				runCommand(menu[k == 5 ? 4 : 6]);
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (Game.class) {
			int k = slot(keyCode);
			if (k >= 0) keys[k] = false;
		}
	}

	protected final void pointerPressed(int x, int y) {
		synchronized (Game.class) {
			if (menu == null) {
				game.onPointerPressed(x);
				return;
			}
			int i = (y - menuTop + menu[0] / 2) / itemHeight();
			if (y >= menuTop - menu[0] / 2 && i < menuItems.length / 4) {
				menu[9] = i;
				runCommand(menuItems[i * 4 + 2]);
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		synchronized (Game.class) {
			keys[2] = false;
			keys[3] = false;
		}
	}

	protected final void hideNotify() {
		synchronized (Game.class) {
			game.onHide(state);
		}
	}

	protected final void showNotify() {
		synchronized (Game.class) {
			game.resetFrame();
		}
	}
}
