package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import ralrarex.android.util.Language;

/**
 * A proportional font measured in logical pixels: its height is its size. Text is measured at
 * the scale it is drawn at, so widths follow the glyphs the player sees.
 */
public class Font {

	/** getType() of a proportional font. */
	public static final int TYPE_PROPORTIONAL = 2;

	private static final int DEFAULT_SIZE = 12;

	private int size = DEFAULT_SIZE;
	private int style = Typeface.NORMAL;
	private float scale = 100f;
	private Paint paint = new Paint();

	public Font() {
		apply();
	}

	public Font(Font font) {
		copyFrom(font);
	}

	public void copyFrom(Font font) {
		size = font.size;
		style = font.style;
		scale = font.scale;
		apply();
	}

	public void reset() {
		size = DEFAULT_SIZE;
		style = Typeface.NORMAL;
		apply();
	}

	public void dispose() {
		paint.reset();
	}

	private void apply() {
		paint.setTypeface(Typeface.defaultFromStyle(style));
		paint.setTextSize(size * scale / 100f);
		paint.setAntiAlias(true);
	}

	public int getHeight() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		apply();
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
		apply();
	}

	/** The percent scale the text is drawn at. */
	public void setScale(float percent) {
		scale = percent;
		apply();
	}

	public int getType() {
		return TYPE_PROPORTIONAL;
	}

	/** The width of one half-width cell. */
	public float getCharWidth() {
		return size / 2f;
	}

	public Paint getPaint() {
		return paint;
	}

	public int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(Language.translate(text)) * 100f / scale);
	}

	/** The width of a text drawn in a format's size, or in this font's own size. */
	public int stringWidth(TextFormat format, String text) {
		if (format == null || format.getSize() == -1 || format.getSize() == size) {
			return stringWidth(text);
		}
		Font font = new Font(this);
		font.setSize(format.getSize());
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, float x, float y) {
		Font saved = new Font(g.getFont());
		g.setFont(this);
		g.drawString(text, x, y);
		g.setFont(saved);
	}
}
