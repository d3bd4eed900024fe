package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;

import host.Host;

import ralrarex.android.util.StreamUtil;

import system.form.install.InstallForm;
import system.form.install.PirateTasteForm;
import system.install.MyInstall;

/** Install-bonus requests reaching launches after the first in the same process, as on a device. */
public class InstallRelaunchTest extends InstallCaller {

	@Test
	public void eachLaterLaunchReadsItsOwnRequestAndAnswersItsOwnCaller() throws Exception {
		Host.setLocale(Locale.JAPAN);
		Host.install("com.example.gameb");
		toTitle();
		game.stop();
		call(request(0, "コイン", System.currentTimeMillis() - 86400000L, 2));
		game.until(() -> game.front() instanceof InstallForm);
		press("FIRE", () -> game.activity.isFinishing());
		assertEquals(0, response());
		ByteArrayInputStream in = result();
		in.skip(4);
		int bonus = StreamUtil.readInt(in);
		long received = StreamUtil.readLong(in);

		// the caller lost that answer and asks again with its older time: the last bonus is offered again
		game.stop();
		call(request(0, "コイン", received - 1000, 2));
		game.until(() -> game.front() instanceof PirateTasteForm);
		assertTrue(MyInstall.getInstance().isRewardReady());
		press("FIRE", () -> game.activity.isFinishing());
		in = result();
		in.skip(4);
		assertEquals("the bonus the first answer carried", bonus, StreamUtil.readInt(in));
		received = StreamUtil.readLong(in);

		// the next request, with the answer: today's bonus is taken, nothing to offer again
		game.stop();
		call(request(0, "コイン", received, 2));
		game.until(() -> game.front() instanceof PirateTasteForm);
		assertFalse(MyInstall.getInstance().isRewardReady());
		assertEquals(0, MyInstall.getInstance().getBonusTotal().getIntValue());
	}
}
