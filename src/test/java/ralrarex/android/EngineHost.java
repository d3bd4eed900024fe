package ralrarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import ralrarex.android.form.FormBase;
import ralrarex.android.form.FormManager;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/**
 * An activity running the engine alone: its main loop steps the form manager over one surface
 * that draws the forms at the screen's scale and keeps the touches it gets.
 */
public class EngineHost extends IApplication {

	/** The form the loop starts with; without one the loop does not run. */
	public static FormBase firstForm;
	public static FormManager manager;
	public static Screen screen;

	public static class Screen extends SurfaceBase {
		public final Vector<TouchEvent> touches = new Vector<TouchEvent>();
		public int[] area;

		@Override
		public void draw(Graphics g) {
			g.setScale(getScalePercent());
			manager.drawForms(g);
			g.setScale(100);
			if (area != null) {
				addTouchArea(area[0], area[1], area[2], area[3], area[4], area[5], null);
			}
		}

		@Override
		protected void onTouch(TouchEvent event) {
			touches.add(event);
		}
	}

	@Override
	protected void mainLoop() {
		if (firstForm == null) {
			return;
		}
		manager = new FormManager() {
		};
		screen = new Screen();
		SurfaceManagerBase surfaces = new SurfaceManagerBase() {
			{
				surfaces.add(screen);
			}

			@Override
			public void update() {
				Canvas.getInstance().updateScreen();
				if (!Canvas.getInstance().isReady()) {
					Canvas.getInstance().prepare();
				}
				screen.setSize(Canvas.getScreenWidth(), Canvas.getScreenHeight());
				screen.setScalePercent(getScale());
			}
		};
		Canvas canvas = Canvas.getInstance();
		canvas.bind(this);
		canvas.setSurfaceManager(surfaces);
		canvas.setLocked(false);
		manager.start(firstForm);
		while (manager.getFormCount() > 0 && !isTerminated()) {
			int frame = manager.beginFrame();
			surfaces.pollEvents();
			manager.step();
			manager.endFrame(frame);
			sleep(20);
		}
	}

	@Override
	public FormManager getFormManager() {
		return manager;
	}

	/** Lets the UI thread run until the condition holds (or ten seconds pass). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
