/*
 * Opens menu items 0, 1 and 4 in turn from the game menu. Each must open a SubForm of type 8 whose
 * web page becomes the one paired with it by index. SOFT2 then closes it back to the GameForm.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Host;

public class WebPageMenuTest extends Player {

	@Test
	public void newsComingSoonAndSalesLoadTheirPagesAndBackClosesThem() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		int[] items = {0, 1, 4};
		String[] pages = {"http://portal.example/android/?pid=999&from=webview",
			"http://portal.example/android/schedule/schedule.html", "http://members.example/mail/jp/"};
		for (int i = 0; i < items.length; i++) {
			SubForm popup = openMenu(items[i]);
			assertEquals(8, popup.formType);
			String page = pages[i];
			game.until(() -> page.equals(loadedPage()));
			game.key("SOFT2");
			game.until(() -> game.front() instanceof GameForm);
		}
	}

	/**
	 * Reads the loaded page through game.webPage and rethrows its reflection failure unchecked, so
	 * it can be called inside the until lambda.
	 */
	private String loadedPage() {
		try {
			return game.webPage();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
