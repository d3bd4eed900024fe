package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Field;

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

	/** Launches Main and plays to the title screen, closing a pop-up the title may open. */
	protected void toTitle() throws Exception {
		game.start("Main", Intent.ACTION_MAIN);
		game.until(() -> game.forms().startsWith("TitleForm"));
		// the title fades in (state 0), and may then open a pop-up
		Field state = TitleForm.class.getDeclaredField("state");
		state.setAccessible(true);
		TitleForm title = AppData.saveSynchronized().titleForm;
		game.until(() -> {
			try {
				return state.getInt(title) != 0;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		game.idle(2 * Game.FRAME);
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
