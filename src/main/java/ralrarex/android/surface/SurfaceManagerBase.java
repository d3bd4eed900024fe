/*
 * Routes Android touches to the touch areas of the topmost surface under them and turns each
 * pointer's life into TouchEvent actions. queueTouch() runs on the UI thread and only appends
 * {kind, pointer id, x, y} records to a synchronized Vector. pollEvents() runs on the game thread
 * and drains that Vector in order into down(), move() and up(), which share the per-pointer tracks
 * map. Hit tests use the areas each surface registered during the last draw().
 */
package ralrarex.android.surface;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.FastVector;

/**
 * The surfaces of the screen, drawn in order (the last on top), and the touches that reach them.
 * The screen view queues Android touches from the UI thread; pollEvents() hands them to the
 * surfaces on the game thread.
 */
public abstract class SurfaceManagerBase {

	/**
	 * Record kinds in the queue; they are stored as floats in slot 0 and compared back as floats.
	 */
	private static final int DOWN = 0;
	private static final int MOVE = 1;
	private static final int UP = 2;
	/** A press that moves farther than this, in a surface's units, is no tap. */
	private static final int TAP_SLOP = 10;
	/** Milliseconds between two held events. */
	private static final int HOLD_PERIOD = 50;

	/**
	 * Drawn first to last, but touches are tested last to first, so the top surface takes a press.
	 */
	protected FastVector<SurfaceBase> surfaces = new FastVector<SurfaceBase>();

	private final Vector<float[]> queue = new Vector<float[]>();
	/**
	 * Pointer id to its track: down() adds one, and up() and clearTouches() remove them.
	 */
	private final HashMap<Integer, Track> tracks = new HashMap<Integer, Track>();
	private long lastHeld;

	/**
	 * A followed pointer: the surface that took its press, its pressed area (null on a blocking
	 * surface with no area under the point, or after the pointer slid off), its last screen point
	 * and its down point.
	 */
	private static class Track {
		SurfaceBase surface;
		TouchComponent component;
		float x;
		float y;
		float downX;
		float downY;
	}

	public void update() {
		for (int i = 0; i < surfaces.size(); i++) {
			surfaces.get(i).update();
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < surfaces.size(); i++) {
			SurfaceBase s = surfaces.get(i);
			// Begin and end run even for a hidden surface, so it ends the frame with no areas and
			// cannot be hit.
			s.beginDraw();
			if (s.isShown()) {
				s.draw(g);
			}
			s.endDraw();
		}
	}

	/** Outlines every touch area, the pressed ones in red. */
	public void drawOverlay(Graphics g) {
		for (int i = 0; i < surfaces.size(); i++) {
			SurfaceBase s = surfaces.get(i);
			float scale = s.getScalePercent() / 100f;
			for (int j = 0; j < s.areas.size(); j++) {
				TouchComponent c = s.areas.get(j);
				g.setColor(c.pressed ? 0xFFFF0000 : 0xFF00FF00);
				// Local units back to screen: at 150 percent, an area at left 20 is drawn 30
				// pixels right of the surface.
				g.drawRectFrame(s.getX() + c.left * scale, s.getY() + c.top * scale, (c.right - c.left) * scale, (c.bottom - c.top) * scale);
			}
		}
	}

	/** The main surface, the first one. */
	public SurfaceBase getSurface() {
		return surfaces.isEmpty() ? null : surfaces.firstElement();
	}

	/** Whether a native message box is over the surfaces. */
	public boolean isShowing() {
		return Dialog.isOpen();
	}

	/** Queues an Android touch; called on the UI thread. */
	public void queueTouch(MotionEvent event) {
		int masked = event.getActionMasked();
		if (masked == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				queue.add(new float[] {MOVE, event.getPointerId(i), event.getX(i), event.getY(i)});
			}
		} else if (masked == MotionEvent.ACTION_DOWN || masked == MotionEvent.ACTION_POINTER_DOWN) {
			int i = event.getActionIndex();
			queue.add(new float[] {DOWN, event.getPointerId(i), event.getX(i), event.getY(i)});
		} else if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_POINTER_UP) {
			int i = event.getActionIndex();
			queue.add(new float[] {UP, event.getPointerId(i), event.getX(i), event.getY(i)});
		} else if (masked == MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				// A cancel ends every pointer; the NaN coordinates tell up() that this was no
				// release.
				queue.add(new float[] {UP, event.getPointerId(i), Float.NaN, Float.NaN});
			}
		}
	}

	/** Drops the queued touches and lets go of the pressed areas. */
	public void clearTouches() {
		queue.clear();
		// Areas are let go without any event, and later moves or ups of these pointers find no
		// track and are ignored.
		for (Iterator<Track> it = tracks.values().iterator(); it.hasNext();) {
			Track t = it.next();
			if (t.component != null) {
				t.component.pressed = false;
			}
		}
		tracks.clear();
	}

	/** Hands the queued touches to the surfaces, and tells pressed areas they are held. */
	public void pollEvents() {
		while (!queue.isEmpty()) {
			float[] e = queue.remove(0);
			int id = (int) e[1];
			if (e[0] == DOWN) {
				down(id, e[2], e[3]);
			} else if (e[0] == MOVE) {
				move(tracks.get(id), id, e[2], e[3]);
			} else {
				up(tracks.remove(id), id, e[2], e[3]);
			}
		}
		long now = System.currentTimeMillis();
		// One timer for all pointers: held events go out at most once per 50 ms, to each pointer
		// that has an area.
		if (now - lastHeld >= HOLD_PERIOD) {
			lastHeld = now;
			for (Iterator<Integer> it = tracks.keySet().iterator(); it.hasNext();) {
				int id = it.next();
				Track t = tracks.get(id);
				if (t.component != null) {
					t.surface.send(13, t.component, t.surface.toLocalX(t.x), t.surface.toLocalY(t.y), 0, 0, id);
				}
			}
		}
	}

	private void down(int id, float x, float y) {
		for (int i = surfaces.size() - 1; i >= 0; i--) {
			SurfaceBase s = surfaces.get(i);
			if (!s.isShown()) {
				continue;
			}
			// Flags 0 matches any area.
			TouchComponent c = s.hit(s.toLocalX(x), s.toLocalY(y), 0);
			boolean inside = s.getX() <= x && x < s.getX() + s.getWidth() && s.getY() <= y && y < s.getY() + s.getHeight();
			// The first shown surface from the top that has an area here, or that blocks and
			// contains the point, takes the touch; surfaces below it never see the press.
			if (c != null || (inside && s.isBlocking())) {
				Track t = new Track();
				t.surface = s;
				t.x = t.downX = x;
				t.y = t.downY = y;
				tracks.put(id, t);
				if (c != null) {
					press(t, c, 0, id);
				}
				return;
			}
		}
	}

	private void press(Track t, TouchComponent c, int action, int id) {
		t.component = c;
		c.pressed = true;
		c.dragged = false;
		c.pressTime = System.currentTimeMillis();
		t.surface.send(action, c, t.surface.toLocalX(t.x), t.surface.toLocalY(t.y), 0, 0, id);
	}

	private void move(Track t, int id, float x, float y) {
		if (t == null) {
			return;
		}
		SurfaceBase s = t.surface;
		// Movement since the previous event, in local units.
		float dx = s.toLocalX(x) - s.toLocalX(t.x);
		float dy = s.toLocalY(y) - s.toLocalY(t.y);
		t.x = x;
		t.y = y;
		TouchComponent c = t.component;
		float lx = s.toLocalX(x);
		float ly = s.toLocalY(y);
		if (c != null) {
			// Measured from the down point: at 200 percent, 24 screen pixels are 12 units, over
			// the slop, so the release will not count as a tap.
			if (Math.abs(lx - s.toLocalX(t.downX)) > TAP_SLOP || Math.abs(ly - s.toLocalY(t.downY)) > TAP_SLOP) {
				c.dragged = true;
			}
			// Still on the area, or captured: the press stays, and only sliding areas hear of the
			// move.
			if (c.contains(lx, ly) || (c.flags & TouchOption.CAPTURE) != 0) {
				if ((c.flags & TouchOption.SLIDE) != 0) {
					s.send(8, c, dx, dy, dx, dy, id);
				}
				return;
			}
			c.pressed = false;
			t.component = null;
			s.send(6, c, lx, ly, dx, dy, id);
		}
		// A pointer off its area may press any sliding area it is now over; press() clears dragged
		// again.
		TouchComponent next = s.hit(lx, ly, TouchOption.SLIDE);
		if (next != null) {
			press(t, next, 2, id);
		}
	}

	private void up(Track t, int id, float x, float y) {
		// A pointer that has no area, or was never tracked, ends with no event.
		if (t == null || t.component == null) {
			return;
		}
		TouchComponent c = t.component;
		SurfaceBase s = t.surface;
		c.pressed = false;
		if (Float.isNaN(x)) {
			s.send(6, c, s.toLocalX(t.x), s.toLocalY(t.y), 0, 0, id);
		} else {
			float lx = s.toLocalX(x);
			float ly = s.toLocalY(y);
			s.send(1, c, lx, ly, 0, 0, id);
			if (!c.dragged && c.contains(lx, ly)) {
				s.send(5, c, lx, ly, 0, 0, id);
			}
		}
		// Ended always comes last, at the last point tracked before the up, not the up point.
		s.send(10, c, s.toLocalX(t.x), s.toLocalY(t.y), 0, 0, id);
	}
}
