package ext.util;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Random;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.StreamUtil;

/**
 * Drawing and system helpers shared by the screens.
 */
public class Lib {

	public static final int colorBlack = 0xFF000000;
	/** Darkens the screen behind lists and the bottom bar. */
	public static final int shadeColor = 0xFF001A33;
	/** Dims a form while another one is in front of it. */
	public static final int backdropColor = 0xFF101828;
	/** Greys out a row already played today. */
	public static final int doneOverlay = 0xFF404040;

	/** Seb of the image resources drawn by drawIcon and drawResourceStrip. */
	private static final int ICON_SEB = 13;
	private static final int STRIP_SEB = 14;

	/** Height, fill and border of each drawTextBox style; style 0's border blinks. */
	private static final int[] BOX_HEIGHTS = {32, 30, 24};
	private static final int[] BOX_FILLS = {0xFF367E4B, 0xFF6E4628, 0xFF0064AA};
	private static final int BLINK_COLOR = 0xFFFFF000;

	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

	private static final Random random = new Random();
	private static final ArrayDeque<Font> savedFonts = new ArrayDeque<Font>();
	private static int frame;
	private static String baseUrl;

	private Lib() {
	}

	/** Draws a text in a font, edged with a color, then restores the graphics' font. */
	public static void drawFontText(Graphics g, Font font, String text, float x, float y, int effectColor) {
		Font saved = new Font(g.getFont());
		g.setFont(font);
		g.drawStringOutlined(text, x, y, effectColor);
		g.setFont(saved);
	}

	// ---- drawing

	public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** Fills a rectangle with a color at half opacity. */
	public static void drawPanelAlpha(Graphics g, int color, int x, int y, int w, int h) {
		fillRect(g, 0x80000000 | (color & 0xFFFFFF), x, y, w, h);
	}

	/** Fills a band from the left edge, w by h at y, with a color at an opacity of 0 to 255. */
	public static void drawFramedRect(Graphics g, int color, int y, int w, int h, int alpha) {
		fillRect(g, (alpha << 24) | (color & 0xFFFFFF), 0, y, w, h);
	}

	/** Draws a 1-pixel frame in each color but the last, each inside the one before, and fills the rest with the last. */
	public static void drawNestedRects(Graphics g, int x, int y, int w, int h, int... colors) {
		int last = colors.length - 1;
		for (int i = 0; i < last; i++) {
			g.setColor(colors[i]);
			g.drawRectFrame(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
		}
		fillRect(g, colors[last], x + last, y + last, w - 2 * last, h - 2 * last);
	}

	/** Two 1-pixel frames (outer, inner) around a vertical gradient from top to bottom. */
	public static void drawWindowFrame(Graphics g, int x, int y, int w, int h, int outer, int inner, int top, int bottom) {
		g.setColor(outer);
		g.drawRectFrame(x, y, w - 1, h - 1);
		g.setColor(inner);
		g.drawRectFrame(x + 1, y + 1, w - 3, h - 3);
		fillGradient(g, x + 2, y + 2, w - 4, h - 4, top, bottom, 4);
	}

	/** Fills with horizontal bands of step pixels whose color goes from top to bottom. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
		for (int dy = 0; dy < h; dy += step) {
			int t = h > step ? dy * 256 / (h - step) : 0;
			g.setColor(mix(top, bottom, Math.min(t, 256)));
			g.fillRect(x, y + dy, w, Math.min(step, h - dy));
		}
	}

	/** Fills with gradients through the colors in turn, top to bottom, in equal parts. */
	public static void fillMultiGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
		int parts = colors.length - 1;
		for (int i = 0; i < parts; i++) {
			int top = y + h * i / parts;
			fillGradient(g, x, top, w, y + h * (i + 1) / parts - top, colors[i], colors[i + 1], 2);
		}
	}

	/** Each channel of a moved toward b by t/256. */
	private static int mix(int a, int b, int t) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int ca = (a >>> shift) & 0xFF;
			int cb = (b >>> shift) & 0xFF;
			result |= (ca + (cb - ca) * t / 256) << shift;
		}
		return result;
	}

	/** Fills a box with its corner pixels cut off. */
	public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int color) {
		fillRect(g, color, x + 1, y, w - 2, h);
		g.fillRect(x, y + 1, w, h - 2);
	}

	/** Draws a text centred in a box, wrapped to its width, in the current color, lineSpacing pixels between lines. */
	public static void drawText(Graphics g, String text, int x, int y, int w, int h, int lineSpacing) {
		TextLayout.draw(g, text, x, y, w, h, g.getColor(), lineSpacing, 34);
	}

	/**
	 * Draws a button of a style (0 main, 1 soft key, 2 small) with a text, and registers it as a
	 * touch key: a tap presses the key bit keyBit (20 FIRE, 21 SOFT1, 22 SOFT2).
	 */
	public static void drawTextBox(Graphics g, String text, int style, int x, int y, int w, int keyBit) {
		int h = BOX_HEIGHTS[style];
		int border = style == 0 && frame / 16 % 2 == 1 ? BLINK_COLOR : 0xFFFFFFFF;
		drawNestedRects(g, x, y, w, h, border, BOX_FILLS[style]);
		g.setColor(0xFFFFFFFF);
		g.drawString(text, x + w / 2, y + h / 2, 34);
		SurfaceManagerBase manager = Canvas.getInstance().getSurfaceManager();
		SurfaceBase surface = manager != null ? manager.getSurface() : null;
		if (surface != null) {
			surface.addTouchArea(4, g.getTranslateX() + x, g.getTranslateY() + y, w, h, keyBit, null);
		}
	}

	/** Draws a bar across the 240-wide screen near its bottom, with a text centred in the current color. */
	public static void drawTitleBar(Graphics g, String text) {
		int color = g.getColor();
		drawNestedRects(g, 0, 214, 240, 22, 0xFF808080, 0xFFF0F0F0);
		g.setColor(color);
		g.drawString(text, 120, 225, 34);
	}

	/** Repeats an image over w by h, from x 0 and y. */
	public static void tileImage(Graphics g, Image image, int y, int w, int h) {
		if (image.bitmap == null && image.bitmapData == null) {
			image.load();
		}
		int iw = image.getWidth();
		int ih = image.getHeight();
		for (int ty = y; ty < y + h; ty += ih) {
			for (int tx = 0; tx < w; tx += iw) {
				g.drawImage(image, tx, ty);
			}
		}
	}

	/** Repeats the current frame of a sprite set in a row from x 0 to width, at y. */
	public static void drawSeb(Graphics g, Seb seb, int width, int y) {
		short[] r = seb.getFrameRect(seb.getFrame());
		int step = r[2] > 0 ? r[2] : width;
		for (int x = 0; x < width; x += step) {
			seb.draw(g, x - r[0], y, seb.manager.images);
		}
	}

	/** Draws the bonus icon of the image resources. */
	public static void drawIcon(Graphics g, ResourceManager resources, int x, int y) {
		resources.drawSeb(g, x, y, ICON_SEB);
	}

	/** Draws the strip of the image resources under a line of notice text. */
	public static void drawResourceStrip(Graphics g, ResourceManager resources, int x, int y) {
		resources.drawSeb(g, x, y, STRIP_SEB);
	}

	/** Moves the origin so that a 240 by 240 box is centred on the screen. */
	public static void centerView(Graphics g) {
		int scale = g.getScale();
		int[] p = layout(240, 240, 0, Canvas.getScreenWidth() * 100 / scale, Canvas.getScreenHeight() * 100 / scale, 34);
		g.setTranslate(p[0], p[1]);
	}

	/**
	 * Places a w by h box in an area by an anchor (2 centre, 4 right, 0x20 middle, 0x40 bottom;
	 * otherwise left, top) and returns its {x, y + dy}.
	 */
	public static int[] layout(int w, int h, int dy, int areaW, int areaH, int anchor) {
		int x = (anchor & 2) != 0 ? (areaW - w) / 2 : (anchor & 4) != 0 ? areaW - w : 0;
		int y = (anchor & 0x20) != 0 ? (areaH - h) / 2 : (anchor & 0x40) != 0 ? areaH - h : 0;
		return new int[] {x, y + dy};
	}

	// ---- fonts

	/** Sets a font's size and makes it the graphics' font. */
	public static void setFontSize(Graphics g, Font font, int size) {
		font.setSize(size);
		g.setFont(font);
	}

	/** Saves the graphics' font for restoreFont, then sets its size. */
	public static void setFontSize(Graphics g, int size) {
		Font font = g.getFont();
		savedFonts.push(new Font(font));
		setFontSize(g, font, size);
	}

	/** Sets back the font the last setFontSize(g, size) saved. */
	public static void restoreFont(Graphics g) {
		if (!savedFonts.isEmpty()) {
			g.setFont(savedFonts.pop());
		}
	}

	// ---- system

	public static boolean isPackageInstalled(String packageName) {
		if (packageName == null) {
			return false;
		}
		try {
			IApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Starts an installed app by its launcher intent. */
	public static void launchApp(String packageName) {
		IApplication app = IApplication.getInstance();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(intent);
		}
	}

	/** Opens the store page of a package, telling it which app (from) and campaign sent the player. */
	public static void openMarketPage(String packageName, String from, String campaign) {
		Canvas.openUrl("market://details?id=" + packageName
				+ "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + from
				+ "%26utm_campaign%3D" + campaign);
	}

	/** Whether an su binary exists on the usual paths. */
	public static boolean isRooted() {
		for (int i = 0; i < SU_PATHS.length; i++) {
			if (new File(SU_PATHS[i]).exists()) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the game server's host. */
	public static void setBaseUrl(String host) {
		baseUrl = host;
	}

	/** The server's time in milliseconds; throws while it is unknown (no login yet). */
	public static long fetchServerTime() {
		long time = ClockTime.getTime();
		if (time == -1L) {
			throw new IllegalStateException("server time unknown");
		}
		return time;
	}

	public static void collectMemory() {
		System.gc();
	}

	/** Frees the bitmaps cached for translucent image drawing. */
	public static void releaseImages() {
		for (int i = 0; i < Image.alphaCacheImages.size(); i++) {
			Image image = Image.alphaCacheImages.get(i);
			if (image.alphaBitmap != null) {
				image.alphaBitmap.recycle();
				image.alphaBitmap = null;
			}
		}
		Image.alphaCacheImages.clear();
		collectMemory();
	}

	/** Counts a frame; drawTextBox blinks by it. */
	public static void advanceFrame() {
		frame = (frame + 1) % Integer.MAX_VALUE;
	}

	/** A random number in [0, n). */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** A random number in [min, max]. */
	public static int randomRange(int min, int max) {
		return min + randomInt(max - min + 1);
	}

	public static void swap(int[] values, int i, int j) {
		int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}

	/** The width of a text in half-width cells: printable ASCII and half-width kana count 1, others 2. */
	public static int getDisplayLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			length += (c >= 0x20 && c < 0x7F) || (c > 0xFF60 && c <= 0xFF9F) ? 1 : 2;
		}
		return length;
	}

	/** Reads big-endian ints: the row count, then for each row its length and its values. */
	public static ExInt[][] readIntMatrix(InputStream in) {
		ExInt[][] rows = new ExInt[StreamUtil.readInt(in)][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ExInt[StreamUtil.readInt(in)];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = new ExInt(StreamUtil.readInt(in));
			}
		}
		return rows;
	}
}
