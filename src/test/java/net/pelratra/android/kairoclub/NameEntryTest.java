/*
 * Answers the ranking's name dialog twice: "a<b" must bring the message refusing |, < and >, then
 * "たろう" opens the ranking. The stored name ends in a backspace character and survives reloading
 * the system record.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import form.RankForm;

import host.Host;

import main.AppData;

public class NameEntryTest extends Player {

	@Test
	public void theRankingAsksANameRefusesABadOneWithItsMessageAndKeepsAGoodOne() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		game.key("SOFT1");
		// The prompt's message may be reported as "null" or as empty, so either is accepted.
		game.until(() -> "名前 / null".equals(dialog()) || "名前 / ".equals(dialog()));
		game.type("a<b");
		game.until(() -> dialog() != null && dialog().startsWith("ﾒｯｾｰｼﾞ"));
		assertEquals("ﾒｯｾｰｼﾞ / システムの都合上 / | < > は使えません", dialog());
		game.answer(1);
		game.until(() -> dialog() != null && dialog().startsWith("名前"));
		game.type("たろう");
		game.until(() -> game.front() instanceof RankForm);
		AppData data = AppData.getInstance();
		assertEquals("たろう\b", data.systemProperty.strings[0]);
		// kept in the saved system record
		data.loadSystemData();
		assertEquals("たろう\b", data.systemProperty.strings[0]);
	}
}
