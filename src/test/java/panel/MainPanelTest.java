package panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

import ralrarex.android.EngineHost;
import ralrarex.android.ui.Canvas;

/** The rules of the name entry: what it refuses, with which message, and what it keeps. */
@RunWith(RobolectricTestRunner.class)
public class MainPanelTest {

	private Thread entry;
	private String name;
	private AlertDialog box;

	/** Opens the entry holding a kept name ("" for none), 16 half-width units long at most. */
	private void open(Locale locale, String kept) throws Exception {
		Host.setLocale(locale);
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).setup();
		entry = new Thread(() -> name = new MainPanel("名前", kept, 16).showAndWait(Canvas.getInstance()));
		entry.start();
		shown();
	}

	/** Waits for a new dialog to show. */
	private void shown() throws Exception {
		AlertDialog before = box;
		EngineHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText field(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Enters a name and confirms it; returns the message it is refused with, the entry showing again. */
	private String refused(String text) throws Exception {
		field(box.getWindow().getDecorView()).setText(text);
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown();
		String message = String.valueOf(shadowOf(box).getMessage());
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown();
		return message;
	}

	/** Presses a button of the entry and waits for it to end; returns the name it gave. */
	private String ended(int button) throws Exception {
		box.getButton(button).performClick();
		EngineHost.idleUntil(() -> !entry.isAlive());
		return name;
	}

	@Test
	public void eachBadNameIsRefusedWithItsMessageAndAGoodOneKeptMarked() throws Exception {
		open(Locale.JAPAN, "");
		// 16 half-width units, a full-width character counting two: shown as 8 full-width
		assertEquals("全角8文字以内にして下さい", refused("abcdefghijklmnopq"));
		assertEquals("全角8文字以内にして下さい", refused("あいうえおかきくけ"));
		for (String bad : new String[] {"ab/c", "ab|c", "a<b", "a>b"}) {
			assertEquals(bad, "システムの都合上 / | < > は使えません", refused(bad));
		}
		assertEquals("名前を入力して下さい", refused(""));
		// a name both too long and with a forbidden character is refused for the character
		assertEquals("システムの都合上 / | < > は使えません", refused("abcdefghijklmnop/"));
		// a line break becomes a space; the name is marked as not to be translated
		field(box.getWindow().getDecorView()).setText("あいう\nえお");
		assertEquals("あいう えお\b", ended(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void outsideJapaneseTheLimitIsGivenInHalfWidthUnits() throws Exception {
		open(Locale.US, "");
		assertEquals("全角16文字以内にして下さい", refused("abcdefghijklmnopq"));
		field(box.getWindow().getDecorView()).setText("abcdefghijklmnop");
		assertEquals("abcdefghijklmnop\b", ended(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void aKeptNameConfirmedAsItIsStaysAsItIs() throws Exception {
		open(Locale.JAPAN, "たろう\b");
		assertEquals("たろう", field(box.getWindow().getDecorView()).getText().toString());
		assertEquals("たろう\b", ended(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void cancellingGivesNoName() throws Exception {
		open(Locale.JAPAN, "");
		assertNull(ended(DialogInterface.BUTTON_NEGATIVE));
	}
}
