package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Locale;

import org.junit.Test;

import form.GameForm;

import host.Host;

import main.AppData;

import ralrarex.android.util.Base64;
import ralrarex.android.util.ClockTime;

/** Job 1: today's game card and the bonus strip of the main menu. */
public class TodayGameTest extends MiniGamePlayer {

	/** The time the pc parameter carries: letters of "kiaorstfcp" as digits, each group of three reversed. */
	private static long decodeTime(String pc) {
		String letters = new String(Base64.decode(pc));
		StringBuilder digits = new StringBuilder();
		for (char c : letters.toCharArray()) {
			digits.append("kiaorstfcp".indexOf(c));
		}
		StringBuilder time = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 3) {
			time.append(new StringBuilder(digits.substring(i, Math.min(i + 3, digits.length()))).reverse());
		}
		return Long.parseLong(time.toString());
	}

	@Test
	public void theStripPagesAndTheCardShowsTheAboutThriceThenOpensTheGameWithTheServerTime() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenuAlone();
		GameManager manager = GameManager.getInstance();
		// five bonus games, three a page: two pages, and the arrows go round
		assertEquals(2, manager.bonusPageCount);
		game.touch(226, stripTop() + 54, 100);
		game.until(() -> manager.bonusPageIndex == 1);
		game.touch(11, stripTop() + 54, 100);
		game.until(() -> manager.bonusPageIndex == 0);
		game.touch(11, stripTop() + 54, 100);
		game.until(() -> manager.bonusPageIndex == 1);

		for (int i = 0; i < 3; i++) {
			game.touch(120, 84, 100);
			reachPopup(2);
			game.key("SOFT2");
			reach(front -> front instanceof GameForm);
		}
		assertEquals(3, AppData.getInstance().systemProperty.ints[23]);
		while (opened() != null) {
		}
		game.touch(120, 84, 100);
		game.until(() -> game.activity.isFinishing());
		Intent launch = opened("http://games.example/android/club/games/bridgeWebGame.php?fi=1&gi=0&pc=");
		assertNotNull(launch);
		String pc = launch.getData().getQueryParameter("pc");
		long serverSeconds = ClockTime.getTime() / 1000;
		assertTrue(pc + " for " + serverSeconds, serverSeconds - decodeTime(pc) < 10);
		assertEquals(1, manager.findMiniGameById(0).getPlays());
	}
}
