/*
 * Runs a TestForm alone in EngineHost and checks the frame loop from outside. The screen view's
 * pixels must show the form drawn at the surface's scale. A tap inside a touch area set on the
 * screen surface must reach it with that area's type and code, and a held key must be triggered on
 * one frame only. Each test waits on the form's frame count, which the loop thread raises, and
 * clears the forms at the end, which ends the loop because it runs only while a form remains.
 */
package ralrarex.android.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.EngineHost;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormManagerTest {

	/** Left half red, right half green, in the 240-wide logical screen; counts and records its frames. */
	static class TestForm extends FormBase {
		/**
		 * Written by the loop thread and read by the test thread inside idleUntil, hence volatile.
		 */
		volatile int frames;
		/**
		 * One entry per call: whether key 0x100000 was triggered, then whether it is pressed; a
		 * Vector because both threads use it.
		 */
		final Vector<boolean[]> keys = new Vector<boolean[]>();

		TestForm() {
			super(0);
		}

		@Override
		public void draw(Graphics g) {
			// Red over logical x 0 to 119, green over 120 to 239, all 240 rows.
			g.setColor(0xFFFF0000);
			g.fillRect(0, 0, 120, 240);
			g.setColor(0xFF00FF00);
			g.fillRect(120, 0, 120, 240);
		}

		@Override
		public boolean update() {
			return true;
		}

		@Override
		public int getProperty(int key, int index) {
			return 0;
		}

		@Override
		public void setProperty(int key, int value) {
		}

		@Override
		public boolean isActive() {
			// Each call records the key state and counts one frame; the tests treat these calls as
			// frames.
			Canvas c = Canvas.getInstance();
			keys.add(new boolean[] {c.isKeyTriggered(0x100000), c.isPressed(0x100000)});
			frames++;
			return true;
		}
	}

	private Activity start(TestForm form) throws InterruptedException {
		EngineHost.firstForm = form;
		Activity activity = Robolectric.buildActivity(EngineHost.class).setup().get();
		// Three frames and a laid-out content view are needed, since both the pixel and touch
		// positions depend on the view's size.
		EngineHost.idleUntil(() -> form.frames >= 3 && activity.findViewById(android.R.id.content).getWidth() > 0);
		return activity;
	}

	@Test
	public void formIsSteppedAndDrawnIntoTheScreen() throws Exception {
		TestForm form = new TestForm();
		Activity activity = start(form);
		int before = form.frames;
		// Two more frames after the start, so the screen has been drawn since the layout.
		EngineHost.idleUntil(() -> form.frames > before + 2);

		View screen = activity.findViewById(android.R.id.content);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(shot));
		int scale = EngineHost.screen.getScalePercent();
		// Logical x 60 lies in the red half and 180 in the green; at scale 200 they land on pixels
		// 120 and 360.
		assertEquals(0xFFFF0000, shot.getPixel(60 * scale / 100, 100));
		assertEquals(0xFF00FF00, shot.getPixel(180 * scale / 100, 100));
		// Clearing the forms ends the loop, whose while needs at least one form.
		EngineHost.manager.clearForms();
	}

	@Test
	public void tapOnAnAreaReachesItsSurfaceWithTypeAndValue() throws Exception {
		TestForm form = new TestForm();
		Activity activity = start(form);
		// Passed as they stand to addTouchArea on every Screen.draw; logical point 30,30 is taken
		// to fall inside it, and 200 outside.
		EngineHost.screen.area = new int[] {7, 10, 10, 50, 50, 0x30005};
		int scale = EngineHost.screen.getScalePercent();
		// Waits until the surface reports area 7 untouched and a few frames have run, so the area
		// is registered before the tap.
		EngineHost.idleUntil(() -> EngineHost.screen.isUntouched(7) && form.frames > 5);
		int[] at = new int[2];
		activity.findViewById(android.R.id.content).getLocationInWindow(at);
		// Logical 30,30 scaled to view pixels, then moved by the view's place in the window; e.g.
		// scale 150 with the view at 0,0 gives 45,45.
		float x = 30 * scale / 100f + at[0], y = 30 * scale / 100f + at[1];
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Vector<TouchEvent> touches = EngineHost.screen.touches;
		EngineHost.idleUntil(() -> touches.size() >= 4);

		StringBuilder actions = new StringBuilder();
		for (TouchEvent e : touches) {
			actions.append(e.action).append(' ');
			assertEquals(7, e.component.type);
			assertEquals(0x30005, e.component.keyCode);
			assertEquals(5, e.component.index);
		}
		// Expected action sequence: 0, any number of 13s, then 1, 5 and 10.
		assertTrue(actions.toString(), actions.toString().matches("0 (13 )*1 5 10 "));
		// x is reported in logical units, so about 30 whatever the scale.
		assertEquals(30, touches.get(0).x, 0.5f);

		// a touch outside every area reaches none
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 200 * scale / 100f + at[0], y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 200 * scale / 100f + at[0], y, 0));
		int frames = form.frames;
		EngineHost.idleUntil(() -> form.frames > frames + 2);
		// No event was added for the outside touch: the count still equals the actions recorded
		// before it.
		assertEquals(actions.toString(), touches.size(), actions.toString().split(" ").length);
		EngineHost.manager.clearForms();
	}

	@Test
	public void keyPressIsTriggeredOnceThenHeld() throws Exception {
		TestForm form = new TestForm();
		Activity activity = start(form);
		int first = form.keys.size();
		// The key stays down for more than four frames before it is released.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		EngineHost.idleUntil(() -> form.keys.size() > first + 4);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		int released = form.keys.size();
		EngineHost.idleUntil(() -> form.keys.size() > released + 2);

		int triggered = 0;
		int at = -1;
		// Only frames recorded while the key was down are scanned for the trigger.
		for (int i = first; i < released; i++) {
			if (form.keys.get(i)[0]) {
				triggered++;
				at = i;
			}
		}
		// Triggered exactly once; pressed on that frame and the next, but not triggered again, and
		// no longer pressed after the release.
		assertEquals(1, triggered);
		assertTrue(form.keys.get(at)[1]);
		assertTrue(form.keys.get(at + 1)[1]);
		assertFalse(form.keys.get(at + 1)[0]);
		assertFalse(form.keys.lastElement()[1]);
		EngineHost.manager.clearForms();
	}
}
