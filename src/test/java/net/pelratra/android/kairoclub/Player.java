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
		// FIRE starts once the title has faded in; a pop-up the title opens meanwhile takes a FIRE to close
		for (int i = 0; i < 20 && !AppData.saveSynchronized().gameForm.isAttached(); i++) {
			game.key("FIRE");
			game.idle(10 * Game.FRAME);
		}
		game.until(() -> AppData.saveSynchronized().gameForm.isAttached());
		// the menu may open a web page and messages on entry: back out of them until it rests (in front twice running)
		for (int i = 0, rested = 0; i < 20 && rested < 2; i++) {
			game.idle(10 * Game.FRAME);
			rested = game.front() instanceof GameForm ? rested + 1 : 0;
			if (rested > 0) {
				continue;
			}
			// the recommended-app pop-up (type 12) closes with FIRE, the others with the back key
			boolean popUp = game.front() instanceof SubForm && ((SubForm) game.front()).formType == 12;
			game.key(popUp ? "FIRE" : "SOFT2");
		}
		assertTrue(game.forms(), game.front() instanceof GameForm);
	}
}
