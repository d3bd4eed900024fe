/*
 * Plays the install-points exchange for a club game: two other apps are installed on the device, a
 * request is sent, and the points taste form grants points shown in one pop-up per installed game.
 * The exchange button and its breakdown then finish the activity with RESULT_OK and a payload of
 * the game and the coins. The same request is sent again after newProcess to check that the club
 * entry for game 101 still flags the paid games and holds no points, so they are not paid twice.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

import form.FormManager;

import host.Host;

import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.util.StreamUtil;

import surface.GameView;

import system.form.install.InstallForm;
import system.form.install.RalrarexPointTasteForm;
import system.install.MyInstall;
import system.install.ui.GameAppli;

public class ClubPointsTest extends InstallCaller {

	/**
	 * Closes the points pop-up in front with one FIRE, once it takes keys: a FIRE more, pressed
	 * while it slides out, would reach the list under it and play the game picked there.
	 */
	private void closePopup() throws Exception {
		// The pop-up is taken before waiting, so the phase read below belongs to that form even if
		// another comes to the front.
		FormBase popup = game.front();
		Field phase = InstallForm.class.getDeclaredField("phase");
		phase.setAccessible(true);
		game.until(() -> {
			try {
				return phase.getInt(popup) == 1;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		// The count is taken before the key, so the wait ends when exactly this pop-up has closed,
		// e.g. 3 forms down to 2.
		int count = FormManager.getInstance().getFormCount();
		game.key("FIRE");
		game.until(() -> FormManager.getInstance().getFormCount() == count - 1);
	}

	@Test
	public void installPointsAreExchangedForCoinsAndTheClubIsKeptForTheNextLaunch() throws Exception {
		Host.setLocale(Locale.JAPAN);
		Host.install("com.example.gameb");
		Host.install("com.example.gamec");
		String request = request(5, "コイン", 0, 100, 101, 0, 102, 0, 103, 0, 104, 0, 105, 0);
		call(request);
		game.until(() -> game.front() instanceof InstallForm);
		press("FIRE", () -> game.front() instanceof RalrarexPointTasteForm);
		// 100 points for each installed game, each shown in a pop-up
		game.until(() -> FormManager.getInstance().getFormCount() == 3 && MyInstall.getInstance().getCollectedPoints() == 200);
		// Two closes, one per installed game, take the form count from 3 to 1; the breakdown then
		// opens one form more, hence the wait for 2 below.
		closePopup();
		closePopup();
		// the exchange button, then its breakdown: 200 points for 2 coins
		game.touch(84, GameView.getInstance().getHeight() - 11, 100);
		game.key("FIRE");
		game.until(() -> FormManager.getInstance().getFormCount() == 2);
		press("FIRE", () -> game.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
		// The result payload holds ints in order: the game first, then the coins given.
		ByteArrayInputStream in = result();
		assertEquals("game", 101, StreamUtil.readInt(in));
		assertEquals("coins", 2, StreamUtil.readInt(in));
		GameAppli club = RalrarexClub.getInstance().searchGameAppli(101, "com.example.gamea");
		assertEquals("points left", 0, club.getCount());

		// After newProcess, only the stored club state can carry the paid flags checked below.
		newProcess();
		call(request);
		game.until(() -> game.front() instanceof RalrarexPointTasteForm);
		GameAppli kept = RalrarexClub.getInstance().searchGameAppli(101, "com.example.gamea");
		assertTrue("ゲームB and ゲームC already paid", kept.isFlagged(102) && kept.isFlagged(103));
		assertEquals(0, kept.getCount());
	}
}
