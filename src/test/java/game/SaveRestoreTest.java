package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import host.Host;

/** Job 5: the mini-games' progress and unlocks kept with the game across launches. */
public class SaveRestoreTest extends MiniGamePlayer {

	@Test
	public void scoresAndUnlocksComeBackOnTheNextLaunch() throws Exception {
		Host.setLocale(Locale.JAPAN);
		launch(2, 1, 5000, "pass1");
		playUntil(() -> message() != null && message().startsWith("ゲームB"), 1);
		backToMenu();
		tapBonus(4);
		reachPopup(7);
		game.key("FIRE");
		playUntil(() -> message() != null && message().startsWith("ボーナスゲーム"), 1);
		playUntil(() -> "GameForm(mode 2)".equals(game.forms()), 10);
		game.stop();

		// the next launch builds the mini-games afresh from their tables, then reads the saved state
		toMenu();
		GameManager manager = GameManager.getInstance();
		assertEquals(500, manager.findMiniGameById(1).getProgress().getLong());
		assertTrue(manager.findMiniGame(4).hasFlag(16));
	}
}
