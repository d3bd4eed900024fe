package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import form.GameForm;
import form.SpForm;
import form.SubForm;
import form.TitleForm;

import host.Game;

import main.AppData;

import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;

import server.GameServer;

import surface.GameView;

/** A test that plays the game from its start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Player {

	protected final Game game = new Game();
	protected GameServer server;

	@Before
	public void startServer() {
		server = GameServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Launches Main and plays to the title screen, until it takes keys and rests in front: closes
	 * the "recommended app" pop-up it may open, and waits while the shop connects.
	 */
	protected void toTitle() throws Exception {
		game.start("Main", Intent.ACTION_MAIN);
		long end = System.currentTimeMillis() + 60000;
		int rest = 0;
		while (rest < 5) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			FormBase front = game.front();
			if (front instanceof TitleForm && AppData.labels[11].equals(Canvas.getInstance().getLeftLabel())) {
				rest++;
			} else {
				rest = 0;
				if (front instanceof SubForm && game.forms().startsWith("TitleForm")) {
					game.key("FIRE");
				}
			}
			game.idle(Game.FRAME);
		}
	}

	/**
	 * Plays on to the main menu as a player would: starts the game from the title, and closes
	 * what opens on the way (the "recommended app" pop-up on FIRE, messages and pages with back).
	 */
	protected void toMenu() throws Exception {
		toTitle();
		long end = System.currentTimeMillis() + 60000;
		int rest = 0;
		while (rest < 10) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			FormBase front = game.front();
			boolean menu = AppData.saveSynchronized().gameForm.isAttached();
			if (front instanceof GameForm) {
				rest++;
				game.idle(Game.FRAME);
				continue;
			}
			rest = 0;
			if (front instanceof TitleForm && AppData.labels[11].equals(Canvas.getInstance().getLeftLabel())) {
				game.key("FIRE");
			} else if (front instanceof SubForm && (!menu || ((SubForm) front).formType == 12)) {
				game.key("FIRE");
			} else if (front instanceof SubForm) {
				game.key("SOFT2");
			}
			game.idle(10 * Game.FRAME);
		}
	}

	/** From the title: holds the site button for five seconds, which opens the support screen. */
	protected void openSupport() throws Exception {
		game.touch(35, GameView.getInstance().getHeight() - 22, 5600);
		game.until(() -> game.front() instanceof SpForm);
	}

	/** On the support screen: picks the code entry, the last item, and enters the code. */
	protected void enterCode(String code) throws Exception {
		game.key("UP");
		game.key("FIRE");
		game.until(() -> dialog() != null && dialog().startsWith("サポート専用"));
		game.type(code);
	}

	/** "title / message" of the native dialog on screen, or null. */
	protected static String dialog() {
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return shown != null && shown.isShowing() ? shadowOf(shown).getTitle() + " / " + shadowOf(shown).getMessage() : null;
	}
}
