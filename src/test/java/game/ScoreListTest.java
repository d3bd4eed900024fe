package game;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import org.junit.Test;

import host.Game;
import host.Host;

import ralrarex.android.ui.IApplication;

/** Job 3's score list, in a process of its own. */
public class ScoreListTest extends MiniGamePlayer {

	@Test
	public void aFlungScoreListRunsOnAtTheSpeedOfTheDragNotOfItsLastSlowMove() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toMenuAlone();
		game.touch(187, 128, 100);
		reachPopup(0);
		// a flick up from between the first two rows, within a frame: three quick moves, a slow one, then let go
		flick(120, 92, -4, -4, -4, -1);
		game.idle(40 * Game.FRAME);
		// it runs on to the list's end, 29 units down
		assertEquals(-29, ((MiniGameForm) game.front()).scrollList.getScrollPixels());
	}

	/** Presses a point of the logical screen, moves it by each step and lets go there, all at once. */
	private void flick(int x, int y, int... steps) {
		View content = game.activity.findViewById(android.R.id.content);
		int[] at = new int[2];
		content.getLocationInWindow(at);
		float scale = IApplication.getInstance().getScale() / 100f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= steps.length + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= steps.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			game.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, at[0] + x * scale, at[1] + y * scale, 0));
			y += i < steps.length ? steps[i] : 0;
		}
	}
}
