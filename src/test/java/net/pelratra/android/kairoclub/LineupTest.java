package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import form.TitleForm;

import host.Host;

import main.AppData;

import ralrarex.android.system.RalrarexBase;

import system.form.LineupForm;
import system.friend.MyFriend;
import system.lineup.MyLineup;

public class LineupTest extends Player {

	/** Plays to the title, where it takes keys, and saves a friend ID: later starts may ask for an ad. */
	private void toTitleWithFriendId() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		MyFriend.getInstance().setFriendId("100000001");
		AppData.getInstance().saveSystemData();
	}

	/**
	 * Closes the game and starts it again until the start shows the line-up: a start that is not the
	 * first asks for an ad two times in three, and the ad never loads. As a new process, the service
	 * reads its saved state again at each start, the line-up's order in memory gone.
	 */
	private void startToLineup(boolean asNewProcess) throws Exception {
		for (int start = 0; !(game.front() instanceof LineupForm); start++) {
			assertTrue("no ad asked for in 12 starts", start < 12);
			game.stop();
			if (asNewProcess) {
				MyLineup.getInstance().loadIndices(new byte[2]);
				Field initialized = RalrarexBase.class.getDeclaredField("initialized");
				initialized.setAccessible(true);
				initialized.setBoolean(RalrarexBase.getInstance(), false);
			}
			game.start("Main", Intent.ACTION_MAIN);
			// the line-up has entered once its cursor is on the button, after the one app
			game.until(() -> game.front() instanceof LineupForm && cursor() == 1 || game.front() instanceof TitleForm);
		}
	}

	/** The line-up's cursor, or -1 while another form (the shop connecting) is in front. */
	private int cursor() {
		return game.front() instanceof LineupForm ? ((LineupForm) game.front()).getProperty(0x20000, 0) : -1;
	}

	/** Once the app's text is shown: the button, then on to the title (keys again while the shop connects over it). */
	private void toTitleFromLineup() throws Exception {
		press("UP", () -> cursor() == 0);
		press("DOWN", () -> cursor() == 1);
		press("FIRE", () -> !game.forms().contains("LineupForm"));
		game.until(() -> game.front() instanceof TitleForm);
	}

	@Test
	public void anAdThatFailsAtTheStartIsReplacedByARecommendedAppWhoseButtonGoesOnToTheTitle() throws Exception {
		toTitleWithFriendId();
		startToLineup(false);
		String url = MyLineup.getInstance().getItems()[0].getUrl();
		assertTrue(url, url.startsWith("market://details?id=com.example.game"));
		// the app, once its text is shown: its page
		press("UP", () -> cursor() == 0);
		Intent[] page = new Intent[1];
		press("FIRE", () -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(url, page[0].getDataString());
		toTitleFromLineup();
	}

	@Test
	public void eachShowingRecommendsTheNextAppInTheOrderSavedForTheNextStart() throws Exception {
		toTitleWithFriendId();
		startToLineup(false);
		String first = MyLineup.getInstance().getItems()[0].getLabel().substring(0, 4);
		toTitleFromLineup();
		startToLineup(true);
		String second = MyLineup.getInstance().getItems()[0].getLabel().substring(0, 4);
		assertTrue(first + " then " + second, "ゲームA ゲームB ゲームC ゲームA".contains(first + " " + second));
	}
}
