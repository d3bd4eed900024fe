/*
 * Opens the title's recommended-app pop-up twice through open and taps each of its buttons. The
 * left one must start a market page and return to the title, and the right one must only close it.
 * A two-page talk then has its speaker's name checked by counting dark pixels in a rendered
 * screen. Its private textIndex field follows the paging done with FIRE.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import form.SubForm;
import form.TitleForm;

import host.Game;
import host.Host;

import ralrarex.android.ui.IApplication;

import surface.GameView;

public class PopupTest extends Player {

	@Test
	public void recommendedAppButtonsAndATalkPagingWithItsSpeakersName() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		TitleForm title = (TitleForm) game.front();
		// The pop-up's origin, for a 240 by 180 box centred in the view above an 81-pixel strip at
		// the bottom; both buttons are tapped relative to it.
		int left = GameView.getInstance().getWidth() / 2 - 120;
		int top = (GameView.getInstance().getHeight() - 81 - 180) / 2;

		// the title's "recommended app": ｹﾞｰﾑを見る opens the market page and closes it
		open(SubForm.createWithParent(title));
		game.touch(left + 58, top + 147, 100);
		game.until(() -> game.front() == title);
		String market = nextStarted().getDataString();
		// The product id may end in a, b or c, and the campaign parameter is URL-encoded inside
		// the query.
		assertTrue(market, market.matches("market://details\\?id=com\\.example\\.game[abc]&.*utm_campaign%3Dosusume"));
		// ﾀｲﾄﾙへ only closes it
		open(SubForm.createWithParent(title));
		game.touch(left + 182, top + 147, 100);
		game.until(() -> game.front() == title);
		// Null here means the close button started no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A tab separates the talk's two pages.
		SubForm talk = SubForm.createTalkForm(5, "一ページ目\t二ページ目", "");
		open(talk);
		// Thirty frames pass before the screen is read, so the panel has been drawn for a while.
		game.idle(30 * Game.FRAME);
		// ワイロくん under the text, at (114, 110) of the 229 by 126 panel
		int panelX = (GameView.getInstance().getWidth() - 229) / 2;
		int panelY = (GameView.getInstance().getHeight() - 81 - 126) / 2;
		// More than 20 dark pixels in the 60 by 12 area under the text are taken as the name being
		// drawn.
		assertTrue("name shown", darkPixels(panelX + 84, panelY + 110, 60, 12) > 20);
		Field page = SubForm.class.getDeclaredField("textIndex");
		page.setAccessible(true);
		// FIRE is repeated until textIndex reaches 1, the second page; the talk must still be in
		// front, and further presses close it back to the title.
		press("FIRE", () -> pageOf(page, talk) == 1);
		assertEquals(talk, game.front());
		press("FIRE", () -> game.front() == title);
	}

	/** Counts the dark pixels the player sees in a logical rectangle. */
	private int darkPixels(int x, int y, int w, int h) {
		View root = game.activity.getWindow().getDecorView();
		// The whole decor view is drawn into a bitmap, so the test sees what the player sees,
		// including the window offset of the content view.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		int[] at = new int[2];
		game.activity.findViewById(android.R.id.content).getLocationInWindow(at);
		int scale = IApplication.getInstance().getScale();
		int dark = 0;
		// The app scale is a percentage and the bounds use integer division, so edges round down;
		// with scale 150, y 5 maps to pixel row 7 past the content's top.
		for (int py = at[1] + y * scale / 100; py < at[1] + (y + h) * scale / 100; py++) {
			for (int px = at[0] + x * scale / 100; px < at[0] + (x + w) * scale / 100; px++) {
				int c = screen.getPixel(px, py);
				// A pixel counts as dark only when all three channels are below 0x70.
				dark += Color.red(c) < 0x70 && Color.green(c) < 0x70 && Color.blue(c) < 0x70 ? 1 : 0;
			}
		}
		return dark;
	}

	private static int pageOf(Field page, SubForm talk) {
		try {
			// The checked IllegalAccessException is wrapped so pageOf can be called inside the
			// BooleanSupplier lambda passed to press.
			return page.getInt(talk);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
