/*
 * Registers code SHOP0001 with a talk and coin_10, then enters codes from the list by a long
 * press. WRONG brings the refusal message. SHOP0001 brings the talk and shop mode 4, and the ten
 * coins arrive only after FIRE past mode 4. The same code is then refused, and with the server
 * down mode 1 appears while the coins stay as they were.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.SubForm;

import host.Host;

import main.AppData;

import system.form.BillingForm;

public class ShopCodeTest extends Shopper {

	@Test
	public void aRefusedCodeShowsTheServersMessageAGoodOneDeliversItsCoinsOnceAndNoServerGivesTheNetworkNotice() throws Exception {
		Host.setLocale(Locale.JAPAN);
		server.addShopCode("SHOP0001", "5\tサポートからのお届け物です。", "coin_10");
		toMenu();
		long coins = AppData.getInstance().gameProperty.longs[0];
		BillingForm list = openList();

		enterShopCode("WRONG");
		game.until(() -> game.front() instanceof SubForm);
		assertEquals("ｼｮｯﾌﾟｺｰﾄﾞが違うか\n使用済みです", said());
		press("FIRE", () -> game.front() == list);

		enterShopCode("SHOP0001");
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(said(), said().contains("サポートからのお届け物"));
		talkThrough();
		game.until(() -> shop(4) != null);
		// Coins are still unchanged while mode 4 is in front, so the grant is checked only after
		// that form is closed.
		assertEquals(coins, AppData.getInstance().gameProperty.longs[0]);
		game.key("FIRE");
		press("FIRE", () -> game.front() == list);
		assertEquals(coins + 10, AppData.getInstance().gameProperty.longs[0]);

		// taken: the same code is refused
		enterShopCode("SHOP0001");
		game.until(() -> game.front() instanceof SubForm);
		assertTrue(said(), said().contains("使用済み"));
		press("FIRE", () -> game.front() == list);

		// Entering a code already used keeps the coin count fixed whatever the outcome, so the
		// last assertion checks only the offline path.
		server.setDown(true);
		enterShopCode("SHOP0001");
		game.until(() -> shop(1) != null);
		assertEquals(coins + 10, AppData.getInstance().gameProperty.longs[0]);
	}
}
