import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts by number from the string table (/texts.txt, one "number=text" a line), drawn in one of
 * two system fonts. In a text, %n marks where the HUD value -n from GameScreen.getHudText goes.
 * Anchors: horizontal 0 left, 1 centre, 2 right, plus vertical 0 top, 4 middle, 8 bottom.
 */
public final class Text {

	private static final Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
	private static String[] texts = null;

	public static byte[] toBytes(String s) {
		return s.getBytes();
	}

	public static int width(byte[] bytes, int offset, int length, int font) {
		return fonts[font].stringWidth(new String(bytes, offset, length));
	}

	public static int lineHeight(int font) {
		return fonts[font].getHeight();
	}

	/**
	 * Returns text textId with its HUD values filled in.
	 */
	static String text(int textId) {
		if (texts == null) load();
		String raw = textId >= 0 && textId < texts.length && texts[textId] != null ? texts[textId] : "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < raw.length(); i++) {
			if (raw.charAt(i) == '%' && i + 1 < raw.length()) {
				sb.append(new String(GameScreen.getHudText('0' - raw.charAt(++i))));
			} else {
				sb.append(raw.charAt(i));
			}
		}
		return sb.toString();
	}

	private static void load() {
		texts = new String[40];
		try {
			InputStream in = Text.class.getResourceAsStream("/texts.txt");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				if (c == '\n' || c == -1) {
					String s = line.toString().trim();
					int eq = s.indexOf('=');
					if (eq > 0) texts[Integer.parseInt(s.substring(0, eq))] = s.substring(eq + 1);
					line.setLength(0);
				} else {
					line.append((char)c);
				}
			} while (c != -1);
			in.close();
		} catch (Exception e) {}
	}

	public static void drawBytes(Graphics g, byte[] bytes, int x, int y, int anchor, int[] clipRect, int font) {
		drawString(g, new String(bytes), x, y, anchor, clipRect, font);
	}

	/**
	 * Draws text textId and returns its height.
	 */
	public static int drawText(Graphics g, int textId, int x, int y, int anchor, int[] clipRect, int font) {
		return drawString(g, text(textId), x, y, anchor, clipRect, font);
	}

	private static int drawString(Graphics g, String s, int x, int y, int anchor, int[] clipRect, int font) {
		Font f = fonts[font];
		int height = layout(null, s, f, 0, 0, 0) * f.getHeight();
		if ((anchor & 4) != 0) {
			y -= height / 2;
		} else if ((anchor & 8) != 0) {
			y -= height;
		}
		Sprites.clip(g, clipRect);
		g.setFont(f);
		g.setColor(0xFFFFFF);
		layout(g, s, f, x, y, (anchor & 3) == 1 ? Graphics.HCENTER : (anchor & 3) == 2 ? Graphics.RIGHT : Graphics.LEFT);
		return height;
	}

	/**
	 * Breaks a text at spaces into lines no wider than the screen, draws them from y down when g is
	 * given, and returns how many there are.
	 */
	private static int layout(Graphics g, String s, Font f, int x, int y, int hAnchor) {
		int count = 0;
		int start = 0;
		while (start < s.length()) {
			int end = s.length();
			while (f.stringWidth(s.substring(start, end)) > Game.screenWidth - 8) {
				int space = s.lastIndexOf(' ', end - 1);
				if (space <= start) break;
				end = space;
			}
			if (g != null) g.drawString(s.substring(start, end), x, y + count * f.getHeight(), hAnchor | Graphics.TOP);
			count++;
			start = end + 1;
		}
		return count;
	}
}
