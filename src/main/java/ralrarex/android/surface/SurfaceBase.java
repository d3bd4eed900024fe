package ralrarex.android.surface;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.FastVector;

/**
 * A rectangle of the screen that draws itself and takes touches. Its touch areas are registered
 * anew each time it draws, in its own units: screen pixels times 100 over its scale percent,
 * from its top-left corner.
 */
public abstract class SurfaceBase {

	private int x;
	private int y;
	private int width;
	private int height;
	private int scalePercent = 100;

	/** The areas of the last finished draw, and those of the draw in progress. */
	FastVector<TouchComponent> areas = new FastVector<TouchComponent>();
	private FastVector<TouchComponent> drawing = new FastVector<TouchComponent>();

	public boolean isOpaque() {
		return true;
	}

	public void update() {
	}

	protected void onTouch(TouchEvent event) {
	}

	public void draw(Graphics g) {
	}

	/** Whether touches on this surface that hit none of its areas stop there. */
	public boolean isBlocking() {
		return false;
	}

	/** Runs when the surface manager lets go of this surface. */
	public void onRemove() {
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getScalePercent() {
		return scalePercent;
	}

	public void setScalePercent(int scalePercent) {
		this.scalePercent = scalePercent;
	}

	public boolean isShown() {
		return width > 0 && height > 0;
	}

	/** Draws the screen again now. */
	public void invalidate() {
		Canvas.refresh();
	}

	/** Lays the surfaces out again, now or with the next frame. */
	public void requestLayout(boolean now) {
		if (now) {
			Canvas.getInstance().getSurfaceManager().update();
		}
	}

	/**
	 * Registers a touch area for this draw. An area of the same type and value as one of the
	 * last draw is the same component, so a press lasts across frames.
	 */
	public TouchComponent addTouchArea(int type, int x, int y, int w, int h, int value, TouchOption option) {
		TouchComponent component = null;
		for (int i = 0; i < areas.size() && component == null; i++) {
			TouchComponent c = areas.get(i);
			if (c.type == type && c.keyCode == value && !drawing.contains(c)) {
				component = c;
			}
		}
		if (component == null) {
			component = new TouchComponent(type, value);
		}
		component.place(x, y, w, h, option);
		drawing.add(component);
		return component;
	}

	/** Drops the areas of a type registered so far in the draw in progress. */
	protected void removeAreas(int type) {
		for (int i = drawing.size() - 1; i >= 0; i--) {
			if (drawing.get(i).type == type) {
				drawing.remove(i);
			}
		}
	}

	/** Whether an area of this type is pressed now. */
	public boolean isPressed(int type) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).type == type && areas.get(i).pressed) {
				return true;
			}
		}
		return false;
	}

	/** Whether the area of this type and value is pressed now. */
	public boolean isPressed(int type, int value) {
		for (int i = 0; i < areas.size(); i++) {
			TouchComponent c = areas.get(i);
			if (c.type == type && c.keyCode == value && c.pressed) {
				return true;
			}
		}
		return false;
	}

	public boolean isUntouched(int type) {
		return !isPressed(type);
	}

	/** Whether any area is pressed now. */
	public boolean isTouching() {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).pressed) {
				return true;
			}
		}
		return false;
	}

	void beginDraw() {
		drawing.clear();
	}

	void endDraw() {
		FastVector<TouchComponent> done = drawing;
		drawing = areas;
		areas = done;
	}

	float toLocalX(float screenX) {
		return (screenX - x) * 100f / scalePercent;
	}

	float toLocalY(float screenY) {
		return (screenY - y) * 100f / scalePercent;
	}

	/** The area under a point in this surface's units, the last registered first. */
	TouchComponent hit(float localX, float localY, int flags) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			TouchComponent c = areas.get(i);
			if (c.contains(localX, localY) && (c.flags & flags) == flags) {
				return c;
			}
		}
		return null;
	}

	void send(int action, TouchComponent component, float x, float y, float dx, float dy, int pointerId) {
		onTouch(new TouchEvent(action, component, x, y, dx, dy, pointerId));
	}
}
