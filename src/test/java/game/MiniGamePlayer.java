package game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import form.GameForm;
import form.SubForm;

import host.Game;

import net.pelratra.android.kairoclub.Main;
import net.pelratra.android.kairoclub.Player;

import ralrarex.android.form.FormBase;

import surface.GameView;

/** A test that plays the mini-games of the main menu. */
public abstract class MiniGamePlayer extends Player {

	/**
	 * Plays on toward the main menu as toMenu does, from wherever the game is, until the condition
	 * has held for a number of frames in a row.
	 */
	protected void playUntil(BooleanSupplier reached, int frames) throws Exception {
		long end = System.currentTimeMillis() + Game.PATIENCE;
		int rest = 0;
		while (rest < frames) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			if (reached.getAsBoolean()) {
				rest++;
				game.idle(Game.FRAME);
				continue;
			}
			rest = 0;
			stepTowardMenu();
		}
	}

	/** Launches Main as a web game's link does: a VIEW intent with a boot type, and a score unless gid < 0. */
	protected void launch(int boot, int gid, long score, String password) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()).putExtra("boot", boot);
		game.start(gid < 0 ? view : view.putExtra("gid", gid).putExtra("score", score).putExtra("gp", password));
	}

	/** The main menu alone in front, entered (it opens the portal page while it enters). */
	protected void toMenuAlone() throws Exception {
		toMenu();
		playUntil(() -> "GameForm(mode 2)".equals(game.forms()), 10);
	}

	/**
	 * Waits until the form in front passes the check, closing on the way the "recommended app"
	 * pop-up the menu may open over what it opens.
	 */
	protected void reach(Predicate<FormBase> check) throws Exception {
		game.until(() -> check.test(game.front()) || game.front() instanceof SubForm && ((SubForm) game.front()).formType == 12);
		if (!check.test(game.front())) {
			game.key("FIRE");
			game.until(() -> check.test(game.front()));
		}
	}

	/** The text of the game's message in front, or null. */
	protected String message() {
		FormBase front = game.front();
		return front instanceof SubForm && ((SubForm) front).formType == 1 ? (String) field(SubForm.class, "messageText", front) : null;
	}

	/** A private field of a form. */
	protected static Object field(Class<?> type, String name, Object of) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(of);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity or page the game opened (browser, market, another activity), or null. */
	protected static Intent opened() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The top of the bonus-game strip, in logical units. */
	protected static int stripTop() {
		return GameView.getInstance().getHeight() - 141 - 30;
	}

	/** On the menu: pages the bonus strip to the game of a bonus type and taps its icon. */
	protected void tapBonus(int type) throws Exception {
		GameManager manager = GameManager.getInstance();
		int index = manager.bonusGameList.indexOf(manager.findGameData(type));
		while (manager.bonusPageIndex != index / 3) {
			int page = manager.bonusPageIndex;
			game.touch(226, stripTop() + 54, 100);
			game.until(() -> manager.bonusPageIndex != page);
		}
		game.touch(31 + 60 * (index % 3) + 28, stripTop() + 53, 100);
	}

	/**
	 * On the menu: a score comes back as the web game's VIEW intent brings it. Answers the message
	 * the menu shows, and closes it.
	 */
	protected String receive(int gid, long score, String password) throws Exception {
		GameManager.getInstance().handleIntent(new Intent(Intent.ACTION_VIEW)
				.putExtra("gid", gid).putExtra("score", score).putExtra("gp", password));
		playUntil(() -> message() != null, 1);
		String shown = message();
		backToMenu();
		return shown;
	}

	/** Closes what is open over the menu (a message, the recommended-app pop-up). */
	protected void backToMenu() throws Exception {
		playUntil(() -> game.front() instanceof GameForm, 1);
	}

	/** The mini-game pop-up of a mode in front. */
	protected void reachPopup(int mode) throws Exception {
		reach(front -> front instanceof MiniGameForm && ((MiniGameForm) front).popupMode == mode);
	}

	/** The next page or activity the game opened whose address or action starts so, or null. */
	protected static Intent opened(String start) {
		for (Intent next = opened(); next != null; next = opened()) {
			String name = next.getData() != null ? next.getData().toString() : next.getAction();
			if (name != null && name.startsWith(start)) {
				return next;
			}
		}
		return null;
	}
}
