package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.Web;

/** The ranking the stand-in keeps: regist_score.php and ranking.php as RankForm reads them. */
public class RankingServerTest {

	private static final long DAY = 86400000L;

	private GameServer server;
	private long now = 1700000000000L;

	@Before
	public void start() {
		server = GameServer.start();
		server.setClock(() -> now);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String page(int period, int page) throws Exception {
		return Web.get("http://server.example/android/ranking.php?cat=0&period=" + period + "&page=" + page + "&userid=x");
	}

	private static String name(String name) {
		return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void playersRankByTheirBestScoreAndEqualScoresShareARank() throws Exception {
		Web.postScore("a", 50, "A");
		Web.postScore("b", 80, "B");
		// each period: rank and players ranked; then the best score
		assertEquals("OK\n2|3,2|3,2|3,2|3\n50", Web.postScore("c", 50, "C"));
		// a lower score later keeps the best one, and no name keeps the name
		assertEquals("OK\n2|3,2|3,2|3,2|3\n50", Web.postScore("a", 30, ""));
		assertEquals("OK\n4|4,4|4,4|4,4|4\n20", Web.postScore("d", 20, "たろう\b"));
		// of equal scores the one reached first comes first
		assertEquals("OK\n0,-1\n1|80|" + name("B") + ",2|50|" + name("A") + ",2|50|" + name("C") + ",4|20|" + name("たろう\b"),
				page(3, 0));
		// another category ranks on its own
		assertEquals("OK\n1|1,1|1,1|1,1|1\n7",
				Web.get("http://server.example/android/regist_score.php?cat=1&score=7&userid=a&name=A"));
	}

	@Test
	public void aPeriodLeavesOutScoresPostedBeforeIt() throws Exception {
		Web.postScore("old", 90, "Old");
		now += 8 * DAY;
		// first of one today and this week, second of two in thirty days and of all time
		assertEquals("OK\n1|1,1|1,2|2,2|2\n40", Web.postScore("new", 40, "New"));
		assertEquals("OK\n0,-1\n1|40|" + name("New"), page(1, 0));
		assertEquals("OK\n0,-1\n1|90|" + name("Old") + ",2|40|" + name("New"), page(3, 0));
		now += 31 * DAY;
		assertEquals("OK\n0,-1\n", page(2, 0));
	}

	@Test
	public void pagesHoldTenPlayersAndTellThePagesAround() throws Exception {
		for (int i = 1; i <= 25; i++) {
			Web.postScore("p" + i, i, "P" + i);
		}
		// prev: the pages before this one; next: the next page, -1 after the last
		String first = page(3, 0);
		assertTrue(first, first.startsWith("OK\n0,1\n1|25|" + name("P25") + ",2|24|"));
		assertEquals(10, first.split("\n")[2].split(",").length);
		assertTrue(page(3, 1).startsWith("OK\n1,2\n11|15|"));
		String last = page(3, 2);
		assertTrue(last, last.startsWith("OK\n2,-1\n21|5|") && last.endsWith(",25|1|" + name("P1")));
		assertEquals(5, last.split("\n")[2].split(",").length);
		assertEquals("OK\n3,-1\n", page(3, 3));
	}

	@Test
	public void aPostOrPageWithoutItsParametersIsRefused() throws Exception {
		assertEquals("HTTP 400", Web.get("http://server.example/android/regist_score.php?cat=0&userid=a"));
		assertEquals("HTTP 400", Web.get("http://server.example/android/regist_score.php?cat=0&score=1x&userid=a"));
		assertEquals("HTTP 400", Web.get("http://server.example/android/regist_score.php?cat=0&score=1"));
		assertEquals("HTTP 400", Web.get("http://server.example/android/ranking.php?cat=0&period=4&page=0"));
		assertEquals("HTTP 400", Web.get("http://server.example/android/ranking.php?cat=0&period=1"));
	}
}
