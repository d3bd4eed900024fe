package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;

import form.GameForm;
import form.SubForm;

import host.Game;

import system.form.BillingForm;

/** A test that plays into the coin shop from the main menu. */
public abstract class Shopper extends Player {

	/** The shop form in front in the given mode (BillingForm.mode5), or null. */
	protected BillingForm shop(int mode) {
		return game.front() instanceof BillingForm && ((BillingForm) game.front()).mode5 == mode ? (BillingForm) game.front() : null;
	}

	/** From the menu: the coin key, the chooser's second entry, the greeting; returns the list once filled. */
	protected BillingForm openList() throws Exception {
		openChooser();
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		talkThrough();
		game.until(() -> shop(2) != null && shop(2).items != null);
		return shop(2);
	}

	/**
	 * From the menu: the coin key opens the shop's chooser. The menu may open a pop-up over the
	 * first form put over it (by chance, once): closed as a player would (the "recommended app" one
	 * with FIRE, the others with back), and so is the report of a purchase handed over.
	 */
	protected void openChooser() throws Exception {
		openShop(() -> shop(5) != null);
	}

	/** As openChooser, until the shop reaches the given state (and stays there a second). */
	protected void openShop(java.util.function.BooleanSupplier there) throws Exception {
		long end = System.currentTimeMillis() + Game.PATIENCE;
		int rest = 0;
		while (rest < 20) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			if (there.getAsBoolean()) {
				rest++;
				game.idle(Game.FRAME);
				continue;
			}
			rest = 0;
			if (game.front() instanceof GameForm) {
				game.key("SOFT2");
			} else if (shop(4) != null) {
				game.key("FIRE");
			} else if (game.front() instanceof SubForm) {
				game.key(((SubForm) game.front()).formType == 12 ? "FIRE" : "SOFT2");
			}
			game.idle(5 * Game.FRAME);
		}
	}

	/** Pages through the talks in front until none is left. */
	protected void talkThrough() throws Exception {
		while (game.front() instanceof SubForm) {
			game.key("FIRE");
			game.idle(3 * Game.FRAME);
		}
	}

	/** The text of a talk (its pages) or of a message (its title) in front. */
	protected String said() throws ReflectiveOperationException {
		SubForm form = (SubForm) game.front();
		if (form.pages != null) {
			return String.join("\t", form.pages);
		}
		java.lang.reflect.Field title = SubForm.class.getDeclaredField("messageText");
		title.setAccessible(true);
		return (String) title.get(form);
	}

	/** On the list: holds the left soft key five seconds and enters the shop code. */
	protected void enterShopCode(String code) throws Exception {
		game.touch(20, 20, 5600);
		game.until(() -> dialog() != null);
		game.type(code);
	}
}
