/*
 * Sends a save of over 120,000 bytes through support and receives it back. It writes a game record
 * after the system save and keeps record (0, 1) as the expected bytes. It uploads from the support
 * screen and takes the inquiry code. After record 1 is emptied, entering the code must show the
 * completion dialog and restore the same bytes. The server must have seen three upload chunks and
 * the matching reads, followed by a delete.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

import form.SubForm;
import form.TitleForm;

import host.Game;
import host.Host;

import main.AppData;

import ralrarex.android.io.RecordStore;

public class SupportChunkTest extends Player {

	@Test
	public void aSlotOfThreeChunksTravelsInTurnAndComesBackWhole() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		// slot 1 of 120,000 bytes and more: three 50 KiB chunks each way
		AppData data = AppData.getInstance();
		byte[] filler = new byte[120000];
		for (int i = 0; i < filler.length; i++) {
			// Multiplying by 31 before the byte cast gives a pattern that varies along the array,
			// so chunks joined in the wrong order would not compare equal.
			filler[i] = (byte) (i * 31);
		}
		data.saveSystemData();
		// written past the save, which keeps the mini-games' state in the game's byte array
		data.gameProperty.byteArrays = new byte[][] {filler};
		RecordStore.writeRecord(AppData.loadSlot + 1, data.gameProperty.toBytes());
		byte[] sent = RecordStore.readRecord(0, 1);

		openSupport();
		game.key("FIRE");
		game.until(() -> game.front() instanceof SubForm);
		game.idle(6 * Game.FRAME);
		game.key("FIRE");
		game.until(() -> dialog() != null);
		game.answer(1);
		game.until(() -> game.front() instanceof TitleForm);
		String code = server.inquiryCodes().get(0);

		// Emptying record 1 before downloading makes the final array comparison depend on the
		// received data alone.
		RecordStore.writeRecord(1, new byte[0]);
		openSupport();
		int before = server.requests().size();
		enterCode(code);
		game.until(() -> dialog() != null);
		assertEquals("完了 / 受信完了しました。", dialog());
		game.answer(1);
		assertArrayEquals(sent, RecordStore.readRecord(0, 1));

		List<String> requests = server.requests();
		// Each upload line is reduced to "index:bytes"; for example "... index=2 ... +19000 bytes"
		// becomes "2:19000".
		String[] saves = requests.stream().filter(r -> r.contains("file=save")).map(r -> r.replaceAll(".* index=(\\d+) .* \\+(\\d+) bytes", "$1:$2")).toArray(String[]::new);
		// "save0", version, slot id and the record's length come first
		assertArrayEquals(new String[] {"0:51200", "1:51200", "2:" + (sent.length + 11 - 102400)}, saves);
		String base = "save.php uid=1 sid=PL91 pid=999 ver=177 load=" + code + ".bin";
		// The download first asks for the size, then reads three ranges at offsets 0, 51200 and
		// 102400, then deletes the file on the server.
		assertEquals(List.of(base + " size=1", base + " pos=0 len=51200", base + " pos=51200 len=51200",
				base + " pos=102400 len=" + (sent.length + 11 - 102400), "save.php uid=1 sid=PL91 pid=999 ver=177 delete=" + code + ".bin"),
				requests.subList(before, requests.size()));
	}
}
