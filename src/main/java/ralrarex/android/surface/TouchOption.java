package ralrarex.android.surface;

/**
 * How a touch area reacts: flags, an extra hit margin around it, and an optional hit rectangle
 * that replaces the drawn one. Flag 1 lets a pressed pointer slide into the area and reports its
 * moves; flag 8 hands the area's value to the form in front when it is tapped; flag 16 makes a
 * tap on the area also press the confirm key; flag 32 keeps the area pressed when the pointer
 * leaves it. Set high 16 bits name a second property code that a press sets on the form too, with
 * the low 16 bits as its value (GameView.onTouch).
 */
public class TouchOption {

	public static final int SLIDE = 1;
	public static final int COMMAND = 8;
	public static final int CONFIRM = 16;
	public static final int CAPTURE = 32;

	public int flags;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int[] hitRect;

	public static TouchOption create() {
		return new TouchOption();
	}

	public static TouchOption create(int flags) {
		return new TouchOption().setFlags(flags);
	}

	public TouchOption setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	/** Widens the hit area by these amounts (negative ones narrow it). */
	public TouchOption margin(int left, int right, int top, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		return this;
	}

	/** {x, y, width, height} hit instead of the drawn rectangle. */
	public TouchOption setHitRect(int[] rect) {
		this.hitRect = rect;
		return this;
	}
}
