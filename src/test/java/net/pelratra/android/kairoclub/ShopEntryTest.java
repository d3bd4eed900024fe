/*
 * Opens the chooser from the menu and takes its second entry, expecting the first-visit greeting,
 * then a list of six items with levels from 3 to 300. Two DOWNs set property 1 << 17 to 2 while 1
 * << 18 stays 0. Back brings the farewell talk and returns to the game form. A second visit gets
 * the short greeting instead.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Host;

import system.form.BillingForm;

public class ShopEntryTest extends Shopper {

	@Test
	public void theCoinKeyOpensTheShopWhoseListScrollsAndWhoseKeeperGreetsAndSeesOff() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		openChooser();
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(said(), said().contains("｢コイン｣を売るお店"));
		talkThrough();
		game.until(() -> shop(2) != null && shop(2).items != null);
		BillingForm list = shop(2);
		assertEquals(6, list.items.length);
		assertEquals(3, list.items[0].getLevel());
		assertEquals(300, list.items[5].getLevel());

		// the cursor goes down the rows (all six fit: the first row stays at the top)
		game.key("DOWN");
		game.key("DOWN");
		// Property 1 << 17 follows the cursor row and 1 << 18 stays 0 because all six rows fit, as
		// the comment above says.
		game.until(() -> list.getProperty(1 << 17, 0) == 2);
		assertEquals(0, list.getProperty(1 << 18, 0));
		game.key("SOFT2");
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(said(), said().contains("いつでもお店はあります"));
		talkThrough();
		game.until(() -> game.front() instanceof GameForm);

		// a later visit: the short greeting
		openChooser();
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		// The greeting differs on this second visit, so the shop must remember the first one.
		assertTrue(said(), said().contains("いらっしゃい"));
	}
}
