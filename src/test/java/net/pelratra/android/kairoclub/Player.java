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
		game.until(() -> game.forms().startsWith("TitleForm"));
		// the title fades in, and may then open a pop-up
		game.idle(10 * Game.FRAME);
		while (game.front() instanceof SubForm) {
			game.key("FIRE");
		}
	}

	/** Plays on to the main menu, closing the pop-ups it may open. */
	protected void toMenu() throws Exception {
		toTitle();
		game.key("FIRE");
		game.until(() -> AppData.saveSynchronized().gameForm.isAttached());
		// the menu may open a web page and messages on entry: back out of them until it rests
		for (int i = 0; i < 10; i++) {
			game.idle(10 * Game.FRAME);
			if (game.front() instanceof GameForm) {
				break;
			}
			game.key("SOFT2");
		}
		assertTrue(game.forms(), game.front() instanceof GameForm);
	}
}
