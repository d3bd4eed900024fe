package ralrarex.android.surface;

import android.view.MotionEvent;

/**
 * A touch on an area. Actions: 0 pressed, 2 slid into, 8 moved, 13 held (once a frame), 6 left
 * the area, 1 released on it, 5 tapped (released where it was pressed), 10 the touch ended. x and
 * y are the point in the surface's units; on a move they are the movement since the previous
 * event, as dx and dy are for every action.
 */
public class TouchEvent {

	public int action;
	public TouchComponent component;
	public float x;
	public float y;
	public float dx;
	public float dy;
	public MotionEvent.PointerProperties pointer;

	TouchEvent(int action, TouchComponent component, float x, float y, float dx, float dy, int pointerId) {
		this.action = action;
		this.component = component;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.pointer = new MotionEvent.PointerProperties();
		this.pointer.id = pointerId;
	}
}
