/*
 * Opens the diary from menu entry 5 in Japanese and checks that its five pictures match the PNGs
 * in the show archive for the diary picked, that RIGHT and LEFT turn pages only within the diary's
 * text pages, and that SOFT2 returns to the game form. SubForm's private fields are read by
 * reflection: the static diaryIndex and the instance's pictures.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

import data.DataManager;
import data.DiaryData;

import form.GameForm;
import form.SubForm;

import host.Host;

import ralrarex.android.io.Storage;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;

public class DiaryTest extends Player {

	@Test
	public void diaryShowsItsPicturesAndTurnsItsTextPagesUpToItsEnds() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenu();
		SubForm diary = openMenu(5);
		assertEquals(10, diary.formType);
		int index = field("diaryIndex").getInt(null);
		DiaryData shown = DataManager.getInstance().diaries[index];

		// five pictures of show<index/4>.dat, numbered from index * 5
		JarInflater archive = new JarInflater(Storage.readRecord(true, String.format("show%02d.dat", index / 4)));
		Image[] pictures = (Image[]) field("pictures").get(diary);
		for (int i = 0; i < 5; i++) {
			// E.g. diary index 6 reads show01.dat and pictures picture_30 to picture_34.
			byte[] png = archive.read(String.format("picture_%02d.png", index * 5 + i));
			assertTrue("picture " + i, BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(pictures[i].getBitmap()));
		}

		int last = shown.indices.length - 1;
		press("RIGHT", () -> diary.pageIndex == last);
		// Two more RIGHTs on the last page must leave pageIndex there: turning stops at the end.
		game.key("RIGHT");
		game.key("RIGHT");
		assertEquals(last, diary.pageIndex);
		press("LEFT", () -> diary.pageIndex == 0);
		game.key("SOFT2");
		game.until(() -> game.front() instanceof GameForm);
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = SubForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
