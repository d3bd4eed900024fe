package ext.util;

import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;

/**
 * Drawing and system helpers shared by the screens.
 */
public class Lib {

	private Lib() {
	}

	/** Draws a text in a font, edged with a color, then restores the graphics' font. */
	public static void drawFontText(Graphics g, Font font, String text, float x, float y, int effectColor) {
		Font saved = new Font(g.getFont());
		g.setFont(font);
		g.drawStringOutlined(text, x, y, effectColor);
		g.setFont(saved);
	}
}
