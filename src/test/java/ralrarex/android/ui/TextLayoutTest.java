/*
 * Draws text onto a white image and finds each color row by row. Red tagged text must sit above a
 * blue line that follows a break. A long line drawn in a narrow width must wrap onto at least
 * three lines.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.EngineHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {

	/** Which of the image's rows hold a pixel strongly of the color (text edges are blended). */
	private static boolean[] rowsWith(Bitmap bitmap, int color) {
		// The distance sums the three low color bytes' differences, ignoring alpha; under 100
		// counts, e.g. pure red against 0xFFFF0000 gives 0, white gives 510.
		boolean[] rows = new boolean[bitmap.getHeight()];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int p = bitmap.getPixel(x, y);
				int distance = 0;
				for (int shift = 0; shift < 24; shift += 8) {
					distance += Math.abs(((p >> shift) & 0xFF) - ((color >> shift) & 0xFF));
				}
				rows[y] |= distance < 100;
			}
		}
		return rows;
	}

	/**
	 * Index of the first marked row, or -1 when no row is marked.
	 */
	private static int first(boolean[] rows) {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i]) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void taggedTextWrapsAndColours() {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
		Image image = Image.createImage(120, 120, false, Bitmap.Config.ARGB_8888);
		image.fillRgb(255, 255, 255);
		Graphics g = image.getGraphics();

		// Blue is the default color; the co tag turns AAAA red and br moves BBBB to the next line.
		TextLayout.draw(g, "<co=ff0000>AAAA</co><br>BBBB", 0, 0, 120, 120, 0xFF0000FF, 0, 17);

		Bitmap bitmap = image.getBitmap();
		int red = first(rowsWith(bitmap, 0xFFFF0000));
		int blue = first(rowsWith(bitmap, 0xFF0000FF));
		// Blue must start more than 8 rows below the first red row, as one line further down.
		assertTrue("red " + red + " blue " + blue, red >= 0 && blue > red + 8);
		// Two rows into the blue line no red appears, so the red text ends above it.
		assertFalse(rowsWith(bitmap, 0xFFFF0000)[blue + 2]);

		// a line longer than the width wraps onto more rows
		image.fillRgb(255, 255, 255);
		// Width 60 instead of 120 makes the six words wrap.
		TextLayout.draw(g, "BBBB BBBB BBBB BBBB BBBB BBBB", 0, 0, 60, 120, 0xFF0000FF, 0, 17);
		boolean[] rows = rowsWith(bitmap, 0xFF0000FF);
		int lines = 0;
		// Counts each row that starts a run of marked rows.
		for (int y = 1; y < rows.length; y++) {
			if (rows[y] && !rows[y - 1]) {
				lines++;
			}
		}
		assertTrue("lines " + lines, lines >= 3);
	}
}
