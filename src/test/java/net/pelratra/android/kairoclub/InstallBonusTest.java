/*
 * ゲームB is installed and gameA (id 101) launches with its last receipt a day ago. The notice and
 * the five-row list offer 2 coins, and the app answers RESULT_OK with response 0 and the reply
 * data. A second launch in a new process hands back the receipt time from that reply. The bonus is
 * then 0 and ゲームB is kept as received, so the app answers RESULT_CANCELED with response 1.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;

import host.Host;

import ralrarex.android.util.StreamUtil;

import system.form.install.InstallForm;
import system.form.install.PirateTasteForm;
import system.install.MyInstall;

public class InstallBonusTest extends InstallCaller {

	@Test
	public void theBonusForAnInstalledGameGoesBackToTheCallerAndIsKeptSoTheSameDayGivesNoSecond() throws Exception {
		Host.setLocale(Locale.JAPAN);
		Host.install("com.example.gameb");
		// last taken yesterday; first time here: the notice, then the list of the install table,
		// ゲームB's 2 coins to take today
		call(request(0, "コイン", System.currentTimeMillis() - 86400000L, 2));
		game.until(() -> game.front() instanceof InstallForm);
		press("FIRE", () -> game.front() instanceof PirateTasteForm);
		assertEquals(5, MyInstall.getInstance().installDatas.length);
		assertEquals(2, MyInstall.getInstance().getBonusTotal().getIntValue());
		press("FIRE", () -> game.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
		assertEquals(0, response());
		// The reply is read in order: caller id, coins, receipt time, a state of 0, then the
		// installed game's id.
		ByteArrayInputStream in = result();
		assertEquals("game", 101, StreamUtil.readInt(in));
		assertEquals("coins", 2, StreamUtil.readInt(in));
		long received = StreamUtil.readLong(in);
		assertEquals("state", 0, StreamUtil.readInt(in));
		assertEquals("ゲームB", 102, StreamUtil.readInt(in));

		// Clears the saved singletons, so the next launch rebuilds from the saved data alone.
		newProcess();
		// The received time from the first reply marks today's bonus as already taken.
		call(request(0, "コイン", received, 2));
		game.until(() -> game.front() instanceof PirateTasteForm);
		assertEquals(0, MyInstall.getInstance().getBonusTotal().getIntValue());
		assertTrue("ゲームB's coins kept as taken", MyInstall.getInstance().getAppInfo().isReceived(102));
		press("FIRE", () -> game.activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game.activity).getResultCode());
		assertEquals(1, response());
	}
}
