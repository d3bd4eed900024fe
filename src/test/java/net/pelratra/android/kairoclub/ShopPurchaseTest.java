/*
 * Picks the second list item and, after the warning talk, expects a confirm screen in mode 3 for
 * level 10 with property 1 << 17 at 1. UP and FIRE start a VIEW intent for the terms page and
 * leave the confirm screen in front. DOWN and FIRE start the purchase, reaching mode 6. FIRE
 * returns to the list with the coins unchanged and status 0 for that item.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Locale;

import org.junit.Test;

import form.SubForm;

import host.Host;

import main.AppData;

import system.form.BillingForm;

public class ShopPurchaseTest extends Shopper {

	@Test
	public void theConfirmScreensButtonsOpenTheTermsAndBuyWhichTheUnpaidStoreEndsAsNotBought() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		long coins = AppData.getInstance().gameProperty.longs[0];
		BillingForm list = openList();
		game.key("DOWN");
		game.key("FIRE");
		// the real-money warning, then the confirm screen with "buy" selected
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(said(), said().contains("お目が高い"));
		talkThrough();
		game.until(() -> shop(3) != null);
		BillingForm confirm = shop(3);
		// Level 10 shows that the DOWN on the list moved to item 1, whose status the last
		// assertion checks.
		assertEquals(10, confirm.selectedItem.getLevel());
		assertEquals(1, confirm.getProperty(1 << 17, 0));

		game.key("UP");
		game.key("FIRE");
		// nextStarted waits until an activity start is recorded, so the terms page is checked
		// before the confirm screen is awaited.
		Intent terms = nextStarted();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://policy.example/android/policy/app_gm999_kiyaku.html", terms.getDataString());
		game.until(() -> game.front() == confirm);

		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> shop(6) != null);
		game.key("FIRE");
		game.until(() -> game.front() == list);
		assertEquals(coins, AppData.getInstance().gameProperty.longs[0]);
		assertEquals(0, list.items[1].getStatus());
	}
}
