package lobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.ranking.LobiRanking;
import com.melvodor.lobi.sdk.ranking.LobiRankingAPI;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ext.util.IntentUtil;

import game.MiniGamePlayer;

import host.Host;

import net.pelratra.android.kairoclub.LobiMain;

import ralrarex.android.util.StreamUtil;

/** Job 6: LobiMain receiving a ranking or a chat request from a club game. */
public class LobiHandOffTest extends MiniGamePlayer {

	/** Starts LobiMain as a club game does: an action and the packed payload (game 999, a page, lists of longs). */
	private void send(String action, long page, long[]... lists) throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		StreamUtil.writeInt(payload, 999);
		StreamUtil.writeLong(payload, page);
		if (lists.length > 0) {
			StreamUtil.writeInt(payload, lists.length);
			for (long[] list : lists) {
				StreamUtil.writeInt(payload, list.length);
				for (long value : list) {
					StreamUtil.writeLong(payload, value);
				}
			}
		}
		game.start(new Intent(action).setClassName(RuntimeEnvironment.getApplication(), LobiMain.class.getName())
				.putExtra("net.pelratra.android.LobiDataVersion", 100)
				.putExtra("net.pelratra.android.LobiData", IntentUtil.packData(payload.toByteArray()).getPlainValue()));
	}

	/** The score the Lobi ranking keeps for this player, or null. */
	private Long ranked(String id) throws Exception {
		JSONObject[] answer = new JSONObject[1];
		LobiRankingAPI.getRanking(id, (code, response) -> answer[0] = response);
		game.until(() -> answer[0] != null);
		JSONObject self = answer[0].getJSONObject("ranking").optJSONObject("self");
		return self != null ? self.getLong("score") : null;
	}

	@Test
	public void aRankingIsPostedAndShownAfterTheNoticeAChatOpensItsPageAndFinishCloses() throws Exception {
		Host.setLocale(Locale.JAPAN);
		// game 1's ranking to show; its score, the overall one, and a game without a score
		send("net.pelratra.android.LOBI_RANKING", 1, new long[] {1, 50}, new long[] {0, 7}, new long[] {3, 0});
		reach(front -> front instanceof LobiForm);
		game.key("FIRE");
		Intent shown = nextStarted();
		assertEquals(LobiRanking.ACTION_PRESENT_RANKING, shown.getAction());
		assertEquals("gm999_ranking01", shown.getStringExtra(LobiRanking.EXTRA_RANKING_ID));
		assertEquals("カイロクラブ会員", LobiCore.getUserName());
		assertEquals(Long.valueOf(50), ranked("gm999_ranking01"));
		assertEquals(Long.valueOf(7), ranked("gm999_ranking00"));
		assertEquals(null, ranked("gm999_ranking03"));
		// back from the ranking screen, LobiMain has done its part
		game.comeBack();
		game.until(() -> game.activity.isFinishing());
		assertEquals(null, dialog());
		game.stop();

		// the notice was shown once: a chat request goes straight to its chat page
		send("net.pelratra.android.LOBI_CHAT", 1);
		Intent chat = nextStarted();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		assertEquals("http://portal.example/android/chat/01.html", chat.getDataString());
		game.until(() -> game.activity.isFinishing());
		game.stop();

		game.start(new Intent("ACTION_FINISH").setClassName(RuntimeEnvironment.getApplication(), LobiMain.class.getName()));
		game.until(() -> game.activity.isFinishing());
		assertTrue(LobiCore.isSignedIn());
	}
}
