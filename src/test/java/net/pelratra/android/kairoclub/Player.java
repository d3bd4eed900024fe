package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import form.GameForm;
import form.SubForm;
import form.TitleForm;

import host.Game;

import main.AppData;

import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;

import server.GameServer;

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

	/** Launches Main and plays to the title screen, closing a pop-up the title may open. */
	protected void toTitle() throws Exception {
		game.start("Main", Intent.ACTION_MAIN);
		// the title fades in, shows its soft keys once it takes keys, and may then open a pop-up
		game.until(() -> game.forms().startsWith("TitleForm")
				&& AppData.labels[11].equals(Canvas.getInstance().getLeftLabel()));
		game.idle(2 * Game.FRAME);
		while (game.front() instanceof SubForm) {
			game.key("FIRE");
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
}
