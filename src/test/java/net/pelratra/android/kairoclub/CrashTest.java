/*
 * With the app flagged debuggable, opens a form whose isActive throws; the error dialog appears,
 * the error is saved to record 0, and answering 1 leads to SpForm, where two DOWNs and FIRE copy
 * the error to the clipboard and SOFT2 ends the app.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

import form.FormManager;
import form.MyFormBase;
import form.SpForm;

import host.Host;

import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Graphics;

public class CrashTest extends Player {

	/** A form whose first frame throws. */
	static final class Crashing extends MyFormBase {
		Crashing() {
			super(3);
		}

		@Override
		public boolean isActive() {
			throw new IllegalStateException("broken form");
		}

		@Override
		public void draw(Graphics g) {
		}
	}

	@Test
	public void aCrashInAFormIsLoggedAndWhenDebuggableTheSupportScreenCopiesTheError() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		// Set before the crash, as the debug flag decides the path after the dialog;
		// CrashReleaseTest leaves it clear.
		game.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		FormManager.getInstance().openForm(new Crashing());
		game.until(() -> dialog() != null);
		assertEquals("ｴﾗｰ / エラーが発生しました。", dialog());
		// The saved text names the exception, its message and the form in front when it was
		// thrown, the title form here.
		String saved = new String(RecordStore.readRecord(0, 0), StandardCharsets.UTF_8);
		assertTrue(saved.contains("java.lang.IllegalStateException: broken form:form.TitleForm@"));

		game.answer(1);
		game.until(() -> game.front() instanceof SpForm);
		game.key("DOWN");
		game.key("DOWN");
		game.key("FIRE");
		ClipboardManager clipboard = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		game.until(() -> clipboard.hasPrimaryClip());
		// The clipboard gets only the short class name and the message, without the form part the
		// saved record has.
		assertEquals("IllegalStateException: broken form", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		game.key("SOFT2");
		game.until(() -> game.activity.isFinishing());
	}
}
