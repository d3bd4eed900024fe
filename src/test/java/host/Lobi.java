package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.LobiServer;
import com.melvodor.lobi.sdk.LobiCore;

/**
 * A hand on the bundled Lobi SDK screens, for the start harness and the tests: seeds the Lobi API
 * stand-in, and touches and types on the window in front as a player would.
 */
public class Lobi {

	private Lobi() {
	}

	/**
	 * Seeds the API stand-in: "user UID NAME [DESCRIPTION...]", "contacts UID UID...", "group GID NAME
	 * LEADER LEVEL", "join GID UID LEVEL" (levels: 0 only self, 1 contacts, 2 everyone), "ad ID NAME NEW(0|1)",
	 * "login UID".
	 */
	public static void seed(String... w) {
		switch (w[0]) {
		case "user":
			LobiServer.addUser(w[1], w[2], String.join(" ", Arrays.copyOfRange(w, 3, w.length)));
			break;
		case "contacts":
			LobiServer.addContacts(w[1], Arrays.copyOfRange(w, 2, w.length));
			break;
		case "group":
			LobiServer.addGroup(w[1], w[2], w[3], w[4]);
			break;
		case "join":
			LobiServer.join(w[1], w[2], w[3]);
			break;
		case "ad":
			LobiServer.addAd(w[1], w[2], w[3].equals("1"));
			break;
		case "login":
			login(w[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown lobi step: " + String.join(" ", w));
		}
	}

	/** Sets the SDK up in the application and signs uid in as its current user. */
	public static void login(String uid) {
		LobiCore.setup(RuntimeEnvironment.getApplication());
		AccountDatastore.setCurrentUser(LobiServer.login(uid));
	}

	/** The window in front: the pop-up or else the dialog shown last while it shows, else the activity's. */
	public static View front(Activity activity) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			return popup.getContentView().getRootView();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/** Touches the window in front at pixel (x, y) of its screenshot. */
	public static void press(Game game, int x, int y) throws InterruptedException {
		View window = front(game.activity);
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		game.idle(2 * Game.FRAME);
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 2 * Game.FRAME, MotionEvent.ACTION_UP, x, y, 0));
		game.idle(2 * Game.FRAME);
	}

	/** Drags a finger across the window in front from (x, y) to (x2, y2), in ten moves a frame apart. */
	public static void drag(Game game, int x, int y, int x2, int y2) throws InterruptedException {
		View window = front(game.activity);
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			game.idle(Game.FRAME);
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 10 ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_UP, x + (x2 - x) * i / 10f, y + (y2 - y) * i / 10f, 0));
		}
		game.idle(4 * Game.FRAME);
	}

	/** The page last loaded by the first web view of the window in front, or null. */
	public static String webPage(Activity activity) {
		WebView web = activity == null ? null : find(front(activity), WebView.class);
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/** Follows a link on the front window's web page, as a tap on it does: its client may take it, else the view loads it. */
	public static void link(Game game, String url) throws InterruptedException {
		WebView web = find(front(game.activity), WebView.class);
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
		}
		game.idle(4 * Game.FRAME);
	}

	/** Types text into the activity's text field, a key a frame. */
	public static void keys(Game game, String text) throws InterruptedException {
		EditText field = find(game.activity.getWindow().getDecorView(), EditText.class);
		for (char key : text.toCharArray()) {
			field.append(String.valueOf(key));
			game.idle(Game.FRAME);
		}
	}

	/** The first view of a type under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
