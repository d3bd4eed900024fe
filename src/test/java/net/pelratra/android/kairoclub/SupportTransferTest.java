/*
 * Runs two round trips of the support transfer against the test server. The first sends all data
 * and takes the inquiry code the server issued. It then changes the system record, loads by that
 * code and answers the overwrite question, and checks that the record read back equals the bytes
 * sent. The second builds an upload directly, with a save record shorter than its stated length,
 * and checks that restoring it fails and leaves an SpForm in front.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.SpForm;
import form.SubForm;
import form.TitleForm;

import host.Game;
import host.Host;

import main.AppData;

import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.common.cfg.Config;

public class SupportTransferTest extends Player {

	@Test
	public void allDataIsSentAndItsInquiryCodeBringsTheSlotBackKeepingTheSystemRecord() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		AppData data = AppData.getInstance();
		data.gameProperty.strings[0] = "送った";
		data.saveSystemData();
		// Record 1 of store 0 as it was just before the send, compared with the restored record at
		// the end.
		byte[] sent = RecordStore.readRecord(0, 1);

		openSupport();
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		// Lets the SubForm run six frames before the confirming FIRE, as the title test does for
		// the same form.
		game.idle(6 * Game.FRAME);
		game.key("FIRE");
		game.until(() -> dialog() != null);
		assertEquals("完了 / 送信を完了しました。\nご協力ありがとうございます。\nサポートへのご連絡も\nお願い致します。", dialog());
		game.answer(1);
		game.until(() -> game.front() instanceof TitleForm);
		String code = server.inquiryCodes().get(0);
		// The upload info stored under the code must contain a system line; the info is the
		// failure message so a mismatch shows what was stored.
		assertTrue(server.uploadInfo(code), server.uploadInfo(code).contains("\nsystem\n"));

		// Changing the system data after the send makes the restore visible: the sent string has
		// to come back in place of this one.
		data.gameProperty.strings[0] = "その後";
		data.saveSystemData();
		openSupport();
		enterCode(code);
		game.until(() -> dialog() != null && !dialog().startsWith("サポート専用"));
		assertEquals("ﾒｯｾｰｼﾞ / システムデータも上書きしますか？", dialog());
		// Answer 2 to the overwrite question; afterwards the record must equal the sent bytes and
		// the system property must hold the sent string.
		game.answer(2);
		game.until(() -> dialog() != null);
		assertEquals("完了 / 受信完了しました。", dialog());
		game.answer(1);
		game.until(() -> game.front() instanceof TitleForm);
		assertArrayEquals(sent, RecordStore.readRecord(0, 1));
		assertEquals("送った", data.systemProperty.strings[2]);
		assertFalse(game.activity.isFinishing());
		// The inquiry code is used up by the load, so the server lists none afterwards.
		assertTrue(server.inquiryCodes().isEmpty());
	}

	@Test
	public void aTransferCutShortIsReportedAsAFailure() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		// Requests to saveUrl with this fixed query make an upload without the game: an info part
		// here, then a save part at index 0 below.
		String url = Config.saveUrl + "&ver=177&date=(cut)";
		Http.request(url + "&file=info&index=0", "info".getBytes(), true);
		// slot 1's header and the length of its record, then only the record's first bytes
		Http.request(url + "&file=save&index=0", new byte[] {'s', 'a', 'v', 'e', '0', 2, 0, 0, 0, 0, 100, 1, 2, 3}, true);
		openSupport();
		// The only inquiry code listed is the one these two requests created.
		enterCode(server.inquiryCodes().get(0));
		game.until(() -> dialog() != null && !dialog().startsWith("サポート専用"));
		assertEquals("失敗 / データの復元に失敗しました。", dialog());
		game.answer(1);
		game.idle(200);
		assertTrue(game.forms(), game.front() instanceof SpForm);
	}
}
