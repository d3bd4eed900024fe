/*
 * Shows a Dialog on its own thread, as the game would, answers the AlertDialog from the test side,
 * and checks what show returns for each button and for cancelling.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	private int answer(int type, int button) throws Exception {
		final int[] result = {0};
		// show blocks until answered, so it runs off the thread that idles the looper.
		Thread game = new Thread(() -> {
			Dialog dialog = new Dialog(type, "title");
			dialog.setMessage("message");
			result[0] = dialog.show();
		});
		game.start();
		EngineHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0) {
			shown.cancel();
		} else {
			shown.getButton(button).performClick();
		}
		// Zero marks no answer yet; every answer tested here is nonzero.
		EngineHost.idleUntil(() -> result[0] != 0);
		game.join();
		// Reset so the next call's wait sees only its own dialog, since it checks that the latest
		// dialog is not null.
		ShadowAlertDialog.reset();
		return result[0];
	}

	@Test
	public void answeredDialogReturnsItsButton() throws Exception {
		EngineHost.firstForm = null;
		Robolectric.buildActivity(EngineHost.class).setup();

		// Type 3: negative gives 8 and positive gives 4; type 4's neutral gives 2.
		assertEquals(8, answer(3, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(4, answer(3, DialogInterface.BUTTON_POSITIVE));
		assertEquals(2, answer(4, DialogInterface.BUTTON_NEUTRAL));
		// backing out: cancel where there is one, no on a yes/no box, OK on a message
		assertEquals(2, answer(4, 0));
		assertEquals(8, answer(3, 0));
		assertEquals(4, answer(0, 0));
	}
}
