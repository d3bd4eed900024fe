package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import host.Host;

import main.AppData;

import system.RalrarexService;
import system.billing.MyBilling;
import system.billing.ui.BillingItem;
import system.billing.util.IabHelper;
import system.billing.util.Purchase;

public class ShopSaveTest extends Shopper {

	@After
	public void emptyStore() {
		IabHelper.clearOwnedPurchases();
	}

	@Test
	public void aStorePurchaseIsHandedOverInTheShopAndItsHistoryAndTheShopFlagsOutliveARestart() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		long coins = AppData.getInstance().gameProperty.longs[0];
		// bought in the store and not yet handed over (the test's own purchase)
		IabHelper.addOwnedPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, "coin_30_case0", "GPA.0001", System.currentTimeMillis()));
		// handed over in the shop's report: when the service connects to the store on a change of
		// screen, or at the latest when the list asks the store
		MyBilling billing = MyBilling.getInstance();
		openChooser();
		game.key("DOWN");
		game.key("FIRE");
		press("FIRE", () -> shop(2) != null && shop(2).items != null && billing.getRecords().size() == 1);
		assertEquals(coins + 30, AppData.getInstance().gameProperty.longs[0]);
		BillingItem pack = pack30();
		assertEquals(1, pack.consumptions.size());
		assertEquals(1, billing.getRecords().size());
		assertTrue(String.valueOf(billing.getRecords().get(0)).contains("GPA.0001"));

		// the next launch reads the shop's flags and the purchase history back from the save (the
		// service itself stays set up in this JVM, so only what the boot loads is wiped here)
		game.stop();
		billing.getRecords().clear();
		RalrarexService.getInstance().load(new byte[16]); // no flags, three empty blocks
		assertFalse(RalrarexService.getInstance().hasFlag(131072));
		toTitle();
		assertTrue(RalrarexService.getInstance().hasFlag(131072));
		assertEquals(1, MyBilling.getInstance().getRecords().size());
	}

	private static BillingItem pack30() {
		for (BillingItem item : MyBilling.getInstance().getItemList()) {
			if (item.getName().equals("coin_30_case0")) {
				return item;
			}
		}
		return null;
	}
}
