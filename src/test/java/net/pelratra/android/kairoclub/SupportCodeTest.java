/*
 * Drives the support code entry from the title in Japanese. Confirming an empty entry shows a
 * message and then the entry prompt again, with no save.php request sent. Typing an unknown
 * eight-digit code sends one load request, shows the no-such-data failure, and leaves an SpForm in
 * front.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

import form.SpForm;

import host.Host;

public class SupportCodeTest extends Player {

	@Test
	public void anEmptyCodeIsRefusedAndAnUnknownOneGetsTheNoSuchDataMessage() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		openSupport();
		// the entry confirmed as it opens, empty
		game.key("UP");
		game.key("FIRE");
		game.until(() -> dialog() != null && dialog().startsWith("サポート専用"));
		game.answer(1);
		assertEquals("ﾒｯｾｰｼﾞ / お問合せｺｰﾄﾞを入力して下さい", dialog());
		game.answer(1);
		game.until(() -> dialog() != null && dialog().startsWith("サポート専用"));
		// The empty code must not have reached the server: none of the recorded requests may be a
		// save.php call.
		assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("save.php")));

		game.type("99999999");
		game.until(() -> dialog() != null);
		assertEquals("失敗 / 該当するデータが存在しません。", dialog());
		List<String> requests = server.requests();
		// The last request names the typed code as its load file, 99999999.bin, so the code itself
		// is what the server was asked for.
		assertEquals("save.php uid=1 sid=PL91 pid=999 ver=177 load=99999999.bin size=1", requests.get(requests.size() - 1));
		game.answer(1);
		game.idle(200);
		assertTrue(game.forms(), game.front() instanceof SpForm);
	}
}
