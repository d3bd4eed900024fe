package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Locale;

import org.junit.Test;

import ext.util.IntentUtil;

import host.Host;

import surface.GameView;

/** Job 3: the score list, the ranking registration chooser, and the hand-off to LobiMain. */
public class RankingEntryTest extends MiniGamePlayer {

	@Test
	public void aGamesRankingIsSentToLobiMainWithEveryRankedScoreOnceTheGameHasEnded() throws Exception {
		Host.setLocale(Locale.JAPAN);
		launch(2, 0, 500, "pass0");
		playUntil(() -> message() != null && message().startsWith("ゲームA"), 1);
		backToMenu();
		int listHeight = GameView.getInstance().getHeight() - 81;

		game.touch(187, 128, 100);
		reachPopup(0);
		game.touch(149, listHeight - 22, 100);
		reachPopup(1);
		// the chooser: the overall ranking, then game A, the one game with a score
		game.touch(121, (listHeight - 109) / 2 + 70, 100);
		game.until(() -> game.activity.isFinishing());
		game.idle(200);

		Intent sent = opened("net.pelratra.android.LOBI_RANKING");
		assertNotNull(sent);
		assertEquals("net.pelratra.android.kairoclub.LobiMain", sent.getComponent().getClassName());
		assertEquals(100, sent.getIntExtra("net.pelratra.android.LobiDataVersion", 0));
		DataInputStream payload = new DataInputStream(new ByteArrayInputStream(
				IntentUtil.unpackData(sent.getStringExtra("net.pelratra.android.LobiData"))));
		assertEquals(999, payload.readInt());
		// game A's ranking is shown; its percentage and the overall average are posted
		assertEquals(1, payload.readLong());
		assertEquals(2, payload.readInt());
		assertEquals(2, payload.readInt());
		assertEquals(1, payload.readLong());
		assertEquals(50, payload.readLong());
		assertEquals(2, payload.readInt());
		assertEquals(0, payload.readLong());
		assertEquals(7, payload.readLong());
		assertEquals(0, payload.available());
	}
}
