package ralrarex.android.surface;

/**
 * One touch area of a surface, registered each frame while the surface draws: its kind (type),
 * the value it carries (keyCode: a key mask, a command or an index) and its hit rectangle in the
 * surface's units.
 */
public class TouchComponent {

	public int type;
	public int keyCode;
	/** The low 16 bits of the value: the item an area stands for. */
	public int index;
	/** A position the owner keeps with the area; Integer.MAX_VALUE while unset. */
	public int x = Integer.MAX_VALUE;
	public int y = Integer.MAX_VALUE;

	int left;
	int top;
	int right;
	int bottom;
	/** The flags of the area's TouchOption. */
	public int flags;
	boolean pressed;
	boolean dragged;
	long pressTime;

	TouchComponent(int type, int keyCode) {
		this.type = type;
		this.keyCode = keyCode;
		this.index = keyCode & 0xFFFF;
	}

	void place(int x, int y, int w, int h, TouchOption option) {
		flags = 0;
		if (option != null) {
			if (option.hitRect != null) {
				x = option.hitRect[0];
				y = option.hitRect[1];
				w = option.hitRect[2];
				h = option.hitRect[3];
			}
			flags = option.flags;
			x -= option.left;
			y -= option.top;
			w += option.left + option.right;
			h += option.top + option.bottom;
		}
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}

	boolean contains(float px, float py) {
		return left <= px && px < right && top <= py && py < bottom;
	}

	/** When the area was pressed, in milliseconds. */
	public long getTime() {
		return pressTime;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
