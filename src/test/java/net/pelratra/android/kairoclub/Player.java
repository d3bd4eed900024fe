package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

import system.form.LineupForm;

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
	 * the "recommended app" pop-up it may open and the line-up shown for a failed ad (its cursor
	 * starts on the way to the title), and waits while the shop connects.
	 */
	protected void toTitle() throws Exception {
		game.start("Main", Intent.ACTION_MAIN);
		long end = System.currentTimeMillis() + Game.PATIENCE;
		int rest = 0;
		while (rest < 5) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			FormBase front = game.front();
			if (front instanceof TitleForm && titleState() == 1 && AppData.labels[11].equals(Canvas.getInstance().getLeftLabel())) {
				rest++;
			} else {
				rest = 0;
				if (front instanceof SubForm && game.forms().startsWith("TitleForm") || front instanceof LineupForm) {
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
		long end = System.currentTimeMillis() + Game.PATIENCE;
		int since = -1;
		// rests ten frames of the game's own in front, however slowly its thread runs
		while (since < 0 || frames() - since < 10) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			if (game.front() instanceof GameForm) {
				since = since < 0 ? frames() : since;
				game.idle(Game.FRAME);
				continue;
			}
			since = -1;
			stepTowardMenu();
		}
	}

	/**
	 * One step on toward the main menu: FIRE starts the game from the title and closes a pop-up
	 * before the menu is in (and the "recommended app" one over it), back closes the menu's
	 * messages and pages; then ten frames.
	 */
	protected void stepTowardMenu() throws Exception {
		FormBase front = game.front();
		boolean menu = AppData.getInstance().gameForm.isAttached();
		if (front instanceof TitleForm && titleState() == 1 && AppData.labels[11].equals(Canvas.getInstance().getLeftLabel())) {
			game.key("FIRE");
		} else if (front instanceof SubForm && (!menu || ((SubForm) front).formType == 12)) {
			game.key("FIRE");
		} else if (front instanceof SubForm) {
			game.key("SOFT2");
		}
		game.idle(10 * Game.FRAME);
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

	/**
	 * Taps a button of the Japanese menu (0-5, rows of three) and returns the pop-up it opens,
	 * once the "recommended app" pop-up the menu may open over it is closed.
	 */
	protected SubForm openMenu(int item) throws Exception {
		int left = GameView.getInstance().getWidth() / 2 - 120;
		int top = GameView.getInstance().getHeight() - 81 + 10;
		game.touch(left + 5 + item % 3 * 78 + 36, top + item / 3 * 35 + 17, 100);
		game.until(() -> game.front() instanceof SubForm);
		for (int frame = 0; frame < 40; frame++) {
			if (((SubForm) game.front()).formType == 12) {
				game.key("FIRE");
			}
			game.idle(Game.FRAME);
		}
		return (SubForm) game.front();
	}

	/** Presses a key again and again until the condition holds; fails after Game.PATIENCE. */
	protected void press(String key, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + Game.PATIENCE;
		while (!done.getAsBoolean()) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			game.key(key);
		}
	}

	/** Opens a pop-up over the form in front between two frames, as the game's forms do. */
	protected void open(SubForm popup) throws Exception {
		game.open(popup);
		// shown from its first frame on
		game.until(() -> game.front() == popup && !popup.hidden);
	}

	/** The next activity the game starts (an app, a market or a web page). */
	protected Intent nextStarted() throws Exception {
		Intent[] started = new Intent[1];
		game.until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	private static int frames() {
		try {
			java.lang.reflect.Field frame = ralrarex.android.form.FormManager.class.getDeclaredField("frame");
			frame.setAccessible(true);
			return frame.getInt(form.FormManager.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int titleState() {
		try {
			java.lang.reflect.Field state = TitleForm.class.getDeclaredField("state");
			state.setAccessible(true);
			return state.getInt(AppData.getInstance().titleForm);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
