package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.Test;

import host.Host;

/** Job 2: a score coming back from a web game, and the boot types of the VIEW launch. */
public class ScoreReturnTest extends MiniGamePlayer {

	/** The web game links back again with a score: the message the menu shows. */
	private String relaunch(int gid, long score, String password) throws Exception {
		game.stop();
		launch(2, gid, score, password);
		playUntil(() -> message() != null && message().contains("スコア"), 1);
		return message();
	}

	@Test
	public void aHigherScoreIsStoredAndAnnouncedOthersGetTheirOwnMessageAndBootOneOpensTodaysGameWhoseScoreComesBack() throws Exception {
		Host.setLocale(Locale.JAPAN);
		// game B divides what its web page sends by ten
		launch(2, 1, 5000, "pass1");
		// boot 2: the menu, with no key pressed on the title
		game.until(() -> game.forms().startsWith("GameForm"));
		playUntil(() -> message() != null && message().startsWith("ゲームB"), 1);
		assertEquals("ゲームBから\nスコア:500\nが届きました。\nスコアを更新しました。", message());
		assertEquals(500, GameManager.getInstance().findMiniGameById(1).getProgress().getLong());
		backToMenu();

		// a lower score is only announced; a wrong password or a score outside 1 to 1000 is not kept
		assertEquals("ゲームBから\nスコア:300\nが届きました。", relaunch(1, 3000, "pass1"));
		assertEquals("スコア情報の取得に失敗しました。", relaunch(1, 6000, "pass0"));
		assertEquals("ゲームAから\nスコア:1001\nが届きました。\nスコアが範囲外です。", relaunch(0, 1001, "pass0"));
		assertEquals(500, GameManager.getInstance().findMiniGameById(1).getProgress().getLong());
		assertEquals(0, GameManager.getInstance().findMiniGameById(0).getProgress().getLong());

		game.stop();
		launch(1, -1, 0, null);
		playUntil(() -> game.activity.isFinishing(), 1);
		assertNotNull(opened("http://games.example/android/club/games/bridgeWebGame.php?fi=1&gi=0&pc="));
		// its score comes back to a new launch in the same process, which opens no game again
		assertEquals("ゲームAから\nスコア:640\nが届きました。\nスコアを更新しました。", relaunch(0, 640, "pass0"));
	}
}
