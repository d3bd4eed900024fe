package ralrarex.android.io;

/**
 * Holds nothing: readBytes always returns an empty array, size always returns 0 and reset does nothing.
 */
public class ScratchPad {

	protected ScratchPad() {
	}
	
	public static byte[] readBytes() {
		return(new byte[0]);
	}

	public static int size() {
		return(0);
	}

	public static void reset() {
	}
}
