/*
 * Drives the banner strip under the game on the US title screen: with no ad loaded, banner 0 is
 * the friend banner, whose tap starts a share chooser, and once the banner's last load time is
 * pushed back past twenty seconds, banner 1 shows and its tap opens the app's market page.
 * GameBanner's private fields are read and written by reflection: bannerImage and currentIndex
 * give the index on screen, and lastLoadTime forces the next rotation without waiting.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import host.Host;

import ralrarex.android.ui.IApplication;

import system.surface.GameBanner;

public class BannerTest extends Player {

	private static Field field(String name) throws Exception {
		Field field = GameBanner.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Gives -1 while no banner image is loaded, else the current index; reflection failures become
	 * AssertionError so they fail the test.
	 */
	private static int shown() {
		try {
			return field("bannerImage").get(null) != null ? field("currentIndex").getInt(GameBanner.getInstance()) : -1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the middle of the banner, in the strip below the game, with nothing opened before. */
	private void tapBanner() throws Exception {
		// Drains the activities already started, so nextStarted() afterwards returns the one this
		// tap starts.
		while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		GameBanner banner = GameBanner.getInstance();
		// Banner coordinates are in scaled pixels and touch takes them times 100 over the scale,
		// e.g. a centre x of 540 at scale 150 is touched at 360.
		int scale = IApplication.getInstance().getScale();
		game.touch((banner.getX() + banner.getWidth() / 2) * 100 / scale, (banner.getY() + banner.getHeight() / 2) * 100 / scale,
			2 * host.Game.FRAME);
	}

	@Test
	public void withNoAdTheFriendBannerSharesTheGameAndTheNextBannerOpensItsStorePage() throws Exception {
		Host.setLocale(Locale.US);
		toTitle();
		// no ad loads: the first banner is the friend banner
		game.until(() -> shown() == 0);
		tapBanner();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Let's play this app together!\nhttp://game-maker.example/friend/?gm=999&dl=store"));
		// twenty seconds on, another banner: the store's
		field("lastLoadTime").setLong(GameBanner.getInstance(), System.currentTimeMillis() - 20001);
		game.until(() -> shown() == 1);
		tapBanner();
		assertEquals("market://details?id=net.pelratra.android.kairoclub", nextStarted().getDataString());
	}
}
