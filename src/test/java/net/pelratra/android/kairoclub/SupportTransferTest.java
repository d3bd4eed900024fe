package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import form.SubForm;
import form.TitleForm;

import host.Game;
import host.Host;

import main.AppData;

import ralrarex.android.io.RecordStore;

public class SupportTransferTest extends Player {

	@Test
	public void allDataIsSentAndItsInquiryCodeBringsTheSlotBackKeepingTheSystemRecord() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		AppData data = AppData.saveSynchronized();
		data.gameProperty.strings[0] = "送った";
		data.saveSystemData();
		byte[] sent = RecordStore.readRecord(0, 1);

		openSupport();
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		game.idle(6 * Game.FRAME);
		game.key("FIRE");
		game.until(() -> dialog() != null);
		assertEquals("完了 / 送信を完了しました。\nご協力ありがとうございます。\nサポートへのご連絡も\nお願い致します。", dialog());
		game.answer(1);
		game.until(() -> game.front() instanceof TitleForm);
		String code = server.inquiryCodes().get(0);
		assertTrue(server.uploadInfo(code), server.uploadInfo(code).contains("\nsystem\n"));

		data.gameProperty.strings[0] = "その後";
		data.saveSystemData();
		openSupport();
		enterCode(code);
		game.until(() -> dialog() != null && !dialog().startsWith("サポート専用"));
		assertEquals("ﾒｯｾｰｼﾞ / システムデータも上書きしますか？", dialog());
		game.answer(2);
		game.until(() -> dialog() != null);
		assertEquals("完了 / 受信完了しました。", dialog());
		game.answer(1);
		game.until(() -> game.front() instanceof TitleForm);
		assertArrayEquals(sent, RecordStore.readRecord(0, 1));
		assertEquals("送った", data.systemProperty.strings[2]);
		assertFalse(game.activity.isFinishing());
		assertTrue(server.inquiryCodes().isEmpty());
	}
}
