package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import java.util.Locale;

import org.junit.Test;

import host.Host;

/** Job 2: a score coming back from a web game, and the boot types of the VIEW launch. */
public class ScoreReturnTest extends MiniGamePlayer {

	@Test
	public void aHigherScoreIsStoredAndAnnouncedOnTheMenuAndBootOneOpensTodaysGame() throws Exception {
		Host.setLocale(Locale.JAPAN);
		// game B divides what its web page sends by ten
		launch(2, 1, 5000, "pass1");
		// boot 2: the menu, with no key pressed on the title
		game.until(() -> game.forms().startsWith("GameForm"));
		playUntil(() -> message() != null && message().startsWith("ゲームB"), 1);
		assertEquals("ゲームBから\nスコア:500\nが届きました。\nスコアを更新しました。", message());
		assertEquals(500, GameManager.getInstance().findMiniGameById(1).getProgress().getLong());

		game.stop();
		launch(1, -1, 0, null);
		playUntil(() -> game.activity.isFinishing(), 1);
		assertNotNull(opened("http://games.example/android/club/games/bridgeWebGame.php?fi=1&gi=0&pc="));
	}
}
