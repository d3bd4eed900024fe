/*
 * Checks that without the debuggable flag a form that throws on its first frame brings up the
 * error dialog, and answering it with 1 finishes the activity without ever opening SpForm.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.junit.Test;

import form.FormManager;

import host.Host;

public class CrashReleaseTest extends Player {

	@Test
	public void withoutTheDebugFlagACrashEndsTheAppAfterTheErrorWithNoSupportScreen() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		FormManager.getInstance().openForm(new CrashTest.Crashing());
		game.until(() -> dialog() != null);
		assertEquals("ｴﾗｰ / エラーが発生しました。", dialog());
		game.answer(1);
		game.until(() -> game.activity.isFinishing());
		// The open forms are the failure message, so a failure shows which forms were opened.
		assertFalse(game.forms(), game.forms().contains("SpForm"));
	}
}
