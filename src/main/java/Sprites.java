import javax.microedition.lcdui.Graphics;

/**
 * Sprite ids, sizes and timing, and their drawing. The art is missing: every image and frame draws
 * as a blank placeholder, a plain rectangle of its size in the colour of its kind.
 */
public final class Sprites {

	/**
	 * An id holds its kind above bit 12 and its number below: kind 0 a plain frame number, 1 a
	 * frame, 2 a sequence that plays once.
	 */
	private static final int FRAME = 1 << 12;
	private static final int SEQUENCE = 2 << 12;
	// every sequence plays for this many ticks
	private static final int SEQUENCE_TICKS = 8;
	/**
	 * 4 ints per range of frames: first frame, width, height, colour. A frame takes the last
	 * range that starts at or before it.
	 */
	private static final int[] frames = {
		0, 28, 24, 0xC03030,	// enemies, 3 frames per type, and the boss
		30, 8, 8, 0xFFE040,	// shots
		37, 56, 36, 0xC03030,
		46, 16, 16, 0xFF8000,	// hit and kill effects
		52, 56, 30, 0x80C0FF,	// shield
		57, 52, 28, 0xFFFFFF,	// hit flashes
		60, 14, 14, 0x00E0E0,	// bonus items
		69, 32, 10, 0x30A030,	// ground guard
		70, 32, 14, 0xC040C0,	// flyer
		73, 30, 26, 0xA0E0FF,	// frozen enemy
		74, 48, 24, 0x3060FF,	// player walking and standing
		76, 48, 24, 0x90B0FF,	// player powered
		97, 16, 20, 0x808080	// turret
	};
	// the frame each sequence shows: shots, boss, bonus drops, effects, player, shield, ground, turret, flashes, freeze
	private static final short[] sequenceFrames = {30, 31, 32, 33, 34, 35, 36, 37, 38, 60, 61, 62, 63, 64, 65, 66, 46, 47, 75, 76, 75, 75, 52, 69, 69, 97, 0, 57, 58, 73};
	// 4 ints per range of images, as for frames
	private static final int[] images = {
		0, 16, 16, 0x606060,	// level decoration
		4, 32, 32, 0x101838,	// background tiles of the two themes
		5, 32, 32, 0x183018,
		6, 32, 40, 0x705030,	// ground strip
		7, 32, 8, 0x30A030,	// bottom strips, the second of each theme below half life
		8, 32, 8, 0xC03030,
		9, 32, 8, 0x30A030,
		10, 32, 8, 0xC03030,
		20, 10, 10, 0xC03030,	// goal icons: enemies left, time left
		21, 10, 10, 0xFFFFFF,
		70, 10, 10, 0x00E0E0	// running bonus icons
	};

	public static short sequenceId(int n) {
		return (short)(SEQUENCE | n & 0xFFF);
	}

	public static short frameId(int n) {
		return (short)(FRAME | n & 0xFFF);
	}

	public static int kindOf(int id) {
		return id >> 12;
	}

	public static int indexOf(int id) {
		return id & 0xFFF;
	}

	/**
	 * Returns the frame that stands for a sequence.
	 */
	public static int sequenceFrame(int sequence) {
		return sequenceFrames[sequence];
	}

	/**
	 * Whether a sequence started at startTick has played out. Only the low 16 bits of startTick
	 * count: GameScreen keeps it as two shorts, and the low one comes back sign-extended.
	 */
	public static boolean sequenceFinished(int sequence, int startTick) {
		return (Game.tick - startTick & 0xFFFF) >= SEQUENCE_TICKS;
	}

	// The frame an id shows: its own number, or its sequence's frame.
	private static int frameOf(int id) {
		return kindOf(id) == 2 ? sequenceFrames[indexOf(id)] : indexOf(id);
	}

	private static int lookup(int[] table, int n, int field) {
		int found = 0;
		for (int i = 0; i < table.length; i += 4) {
			if (table[i] <= n) found = i;
		}
		return table[found + field];
	}

	public static int frameWidth(int id) {
		return id < 0 ? 0 : lookup(frames, frameOf(id), 1);
	}

	public static int frameHeight(int id) {
		return id < 0 ? 0 : lookup(frames, frameOf(id), 2);
	}

	public static int imageWidth(int n) {
		return n < 0 ? 0 : lookup(images, n, 1);
	}

	public static int imageHeight(int n) {
		return n < 0 ? 0 : lookup(images, n, 2);
	}

	/**
	 * Returns {x1, y1, x2, y2} of the sprite around its position, which is its centre.
	 */
	public static int[] bounds(int id) {
		int w = frameWidth(id);
		int h = frameHeight(id);
		return new int[]{-w / 2, -h / 2, w / 2, h / 2};
	}

	public static void clip(Graphics g, int[] rect) {
		g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	/**
	 * Draws image n at x, y by an MIDP Graphics anchor.
	 */
	public static void draw(Graphics g, int n, int x, int y, int anchor, int[] clipRect) {
		int w = imageWidth(n);
		int h = imageHeight(n);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		placeholder(g, x, y, w, h, lookup(images, n, 3), clipRect);
	}

	/**
	 * Draws a sprite centred at x, y. A sequence has one frame, shown from startTick on.
	 */
	public static void drawFrame(Graphics g, int id, int x, int y, int transform, int startTick, int[] clipRect, boolean mirror) {
		int w = frameWidth(id);
		int h = frameHeight(id);
		placeholder(g, x - w / 2, y - h / 2, w, h, lookup(frames, frameOf(id), 3), clipRect);
	}

	private static void placeholder(Graphics g, int x, int y, int w, int h, int colour, int[] clipRect) {
		clip(g, clipRect);
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Returns -1 when rect misses the frame placed at px, py, else the part it hit: 1 the top right
	 * of centre, 2 the top left, 3 the outer right of the top, 4 the outer left, 5 a side.
	 */
	public static int hitSide(int frame, int px, int py, int[] rect) {
		int w = frameWidth(frame);
		int h = frameHeight(frame);
		if (!Util.intersects(new int[]{px - w / 2, py - h / 2, px + w / 2, py + h / 2}, rect)) return -1;
		// the hit point is the middle of rect; outside the frame's width it came from the side
		int dx = (rect[0] + rect[2]) / 2 - px;
		if (dx < -w / 2 || dx > w / 2) return 5;
		if (dx > w / 4) return 3;
		if (dx < -w / 4) return 4;
		return dx >= 0 ? 1 : 2;
	}
}
