/*
 * Checks Graphics state on offscreen images. Pushed states restore the blend mode in reverse
 * order, and an additive fill is placed through the viewport offset.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.EngineHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	@Test
	public void nestedStatesPopBackInTurn() {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
		Graphics g = Image.createImage(20, 20, false, Bitmap.Config.ARGB_8888).getGraphics();

		// The second push sets mode 2; each pop brings back the mode from before its push, ending
		// at 0.
		g.pushState(1, 200, 55);
		g.pushState(2, 100, 255);
		g.popState();
		assertEquals(1, g.getBlendMode());
		g.popState();
		assertEquals(0, g.getBlendMode());
	}

	@Test
	public void additiveDrawLandsInTheViewport() {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).create();
		Image image = Image.createImage(40, 40, false, Bitmap.Config.ARGB_8888);
		image.fillRgb(0, 0, 0);
		Graphics g = image.getGraphics();

		// With the viewport at 20,20 the fill at 0,0 of size 10 covers pixels 20 to 29, so 25,25
		// turns white and 5,5 stays black.
		g.setViewport(20, 20, 20, 20);
		g.setRgb(255, 255, 255);
		g.setBlendState(1, 255, 255);
		g.fillRect(0, 0, 10, 10);

		Bitmap bitmap = image.getBitmap();
		assertEquals(0xFFFFFFFF, bitmap.getPixel(25, 25));
		assertEquals(0xFF000000, bitmap.getPixel(5, 5));
	}
}
