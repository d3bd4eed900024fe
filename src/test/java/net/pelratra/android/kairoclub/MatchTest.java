package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

import form.GameForm;
import form.SubForm;

import host.Host;

import main.AppData;

import ralrarex.android.io.RecordStore;
import ralrarex.android.util.Property;

import surface.GameView;

import system.form.MatchForm;

public class MatchTest extends Player {

	/** Another player's game: the player's own, under another inn name. */
	private static byte[] otherGame() {
		AppData appData = AppData.getInstance();
		Property game = new Property(AppData.defaultDataProperties, AppData.defaultDataValues, AppData.defaultDataLongs,
			AppData.defaultDataStrings, AppData.defaultDataBytes);
		game.load(appData.gameProperty.toBytes());
		game.strings[0] = "山の宿";
		return game.toBytes();
	}

	/**
	 * Another player's inn, visited four times, as another player's game sets it (a POST of its
	 * records to gamedata.php); the columns of that player's account (reg_friend, country,
	 * t_user.name) come with it, as the server joins them to the rows it keeps.
	 */
	private static void putOtherInn(byte[] game) throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		Object[][] columns = {{"v0", String.valueOf(AppData.getInstance().gameProperty.ints[11])}, {"v1", "4"},
			{"s0", "山の宿"}, {"s1", "3,4,5,12000"}, {"d0", photo.toByteArray()}, {"d1", game}, {"is_alive", "1"},
			{"reg_friend", "1"}, {"country", "JP"}, {"t_user.name", "女将B"}};
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(1);
		out.writeInt(2);
		out.writeInt(200000002);
		out.writeInt(0);
		out.writeInt(columns.length);
		for (Object[] column : columns) {
			for (Object part : column) {
				byte[] bytes = part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part;
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		out.writeInt(1234567890);
		HttpURLConnection post = (HttpURLConnection) new URL("http://server.example/gamedata.php?mode=set&userid=2&pid=999").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(body.toByteArray());
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("OK"));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Plays until the condition holds, closing the pop-ups the menu opens on its own on the way as a
	 * player would: the first run's mini-game news and the recommended app with FIRE, a page with back.
	 */
	private void settle(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + host.Game.PATIENCE;
		while (!done.getAsBoolean()) {
			assertTrue(game.forms(), System.currentTimeMillis() < end);
			if (game.front() instanceof SubForm) {
				int type = ((SubForm) game.front()).formType;
				game.key(type == 1 || type == 12 ? "FIRE" : "SOFT2");
			}
			game.idle(host.Game.FRAME);
		}
	}

	/** The shown inn's or ranking row's field (rankings: rows from 10 are the player's own), once shown. */
	private Object shown(String list, int row, String name) throws Exception {
		settle(() -> game.front() instanceof MatchForm && rows((MatchForm) game.front(), list, row) != null);
		return field(Array.get(rows((MatchForm) game.front(), list, row), row % 10), name);
	}

	/** The list holding the row, once the form's request has ended with it there; else null. */
	private static Object rows(MatchForm form, String list, int row) {
		try {
			Object rows = field(form, list);
			rows = list.equals("rankings") ? Array.get(rows, row / 10) : rows;
			return (int) field(form, "phase") == 0 && Array.getLength(rows) > row % 10 ? rows : null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Over the menu, once it takes keys: the inns (nothing in the game opens them yet). */
	private void openMatch() throws Exception {
		GameForm menu = AppData.getInstance().gameForm;
		settle(() -> {
			try {
				return game.front() == menu && (int) field(menu, "phase") == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		game.open(new MatchForm());
		settle(() -> game.front() instanceof MatchForm);
	}

	@Test
	public void aVisitCountsOnTheInnAndBringsItsGameWhoseVisitsLeadTheRanking() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		byte[] other = otherGame();
		putOtherInn(other);
		openMatch();
		assertEquals("山の宿", shown("entries", 0, "hotelName"));
		assertEquals(4, shown("entries", 0, "visitorCount"));
		// the visit: the inn's game comes into the visit record, the screen closes
		game.key("FIRE");
		settle(() -> game.front() instanceof GameForm);
		assertTrue(java.util.Arrays.equals(other, RecordStore.readRecord(0, AppData.loadSlot + 3)));
		openMatch();
		assertEquals(5, shown("entries", 0, "visitorCount"));
		// the ranking button, once drawn to take touches, then confirm: ranked by visits, the player's own inn (none) after
		MatchForm list = (MatchForm) game.front();
		settle(() -> {
			try {
				return (boolean) field(list, "drawn");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		game.touch(174, (GameView.getInstance().getHeight() - 240) / 2 + 230, 2 * host.Game.FRAME);
		game.key("FIRE");
		settle(() -> game.front() instanceof MatchForm && ((MatchForm) game.front()).mode == 1);
		assertEquals("山の宿", shown("rankings", 0, "hotelName"));
		assertEquals(1, shown("rankings", 0, "rank"));
		assertEquals(5, shown("rankings", 0, "visitorCount"));
		assertEquals(2, shown("rankings", 10, "rank"));
	}
}
