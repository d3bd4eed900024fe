package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.RankForm;

import host.Host;
import host.Web;

import main.AppData;

public class RankingTest extends Player {

	private boolean asked(String request) {
		return server.requests().stream().anyMatch(line -> line.startsWith(request));
	}

	@Test
	public void theMenusLeftKeyPostsTheStoredScoreShowsTheRanksAndPagesTheRanking() throws Exception {
		Host.setLocale(Locale.JAPAN);
		// twelve other players, 10 to 120 points
		for (int i = 1; i <= 12; i++) {
			Web.postScore("p" + i, i * 10, "P" + i);
		}
		toMenu();
		AppData data = AppData.getInstance();
		data.systemProperty.strings[0] = "たろう\b";
		data.systemProperty.longs[0] = 65;

		game.key("SOFT1");
		game.until(() -> game.front() instanceof RankForm && data.systemProperty.longs[7] != 0);
		String name = "たろう\b";
		assertTrue(server.requests().toString(), asked("regist_score.php uid=1 sid=PL91 pid=999 cat=0 score=65 name=" + name));
		// six players ahead: seventh this week and of all time, the score registered
		assertEquals(7, data.systemProperty.longs[6]);
		assertEquals(7, data.systemProperty.longs[7]);
		assertEquals(65, data.systemProperty.longs[1]);

		game.key("FIRE");
		game.until(() -> asked("ranking.php uid=1 sid=PL91 pid=999 cat=0 period=1 page=0"));
		game.idle(5 * 50);
		// the second page of the week, then the all-time ranking
		game.key("DOWN");
		game.until(() -> asked("ranking.php uid=1 sid=PL91 pid=999 cat=0 period=1 page=1"));
		game.idle(5 * 50);
		game.key("SOFT1");
		game.until(() -> asked("ranking.php uid=1 sid=PL91 pid=999 cat=0 period=3 page=0"));
		game.idle(5 * 50);
		// back to the ranks, and back to the menu
		game.key("SOFT2");
		game.key("SOFT2");
		game.until(() -> game.front() == data.gameForm);
	}
}
