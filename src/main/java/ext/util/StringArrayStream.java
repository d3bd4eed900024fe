/*
 * Reads typed values in order from one tab-separated string, and every call advances a shared
 * cursor. Array readers first take a count field, then that many elements; a negative count yields
 * null. For example, the fields 3, 7, 8, 9 give nextIntArray [7, 8, 9].
 */
package ext.util;

import ralrarex.android.util.StringUtil;

public class StringArrayStream {

	private String[] values;
	private int index;

	public StringArrayStream(String s) {
		values = StringUtil.split(s, "\t", false, false);
		index = 0;
	}

	/**
	 * Drops the values; any later next call throws NullPointerException.
	 */
	public final void reset() {
		values = null;
		index = 0;
	}

	/**
	 * Reading past the last field throws ArrayIndexOutOfBoundsException; a non-numeric field in
	 * the numeric readers throws NumberFormatException.
	 */
	public final String nextString() {
		return values[index++];
	}

	public final byte nextByte() {
		// Parses as int and keeps the low 8 bits, so "200" becomes -56.
		return (byte) Integer.parseInt(values[index++]);
	}

	public final int nextInt() {
		return Integer.parseInt(values[index++]);
	}

	public final long nextLong() {
		return Long.parseLong(values[index++]);
	}

	public final byte[] nextByteArray() {
		final int length = nextInt();
		if (length < 0) {
			return null;
		}
		final byte[] result = new byte[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = nextByte();
		}
		return result;
	}

	public final int[] nextIntArray() {
		final int length = nextInt();
		if (length < 0) {
			return null;
		}
		final int[] result = new int[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = nextInt();
		}
		return result;
	}

	public final ExInt[] nextExIntArray() {
		final int length = nextInt();
		if (length < 0) {
			return null;
		}
		final ExInt[] result = new ExInt[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ExInt(nextInt());
		}
		return result;
	}

	public final long[] nextLongArray() {
		final int length = nextInt();
		if (length < 0) {
			return null;
		}
		final long[] result = new long[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = nextLong();
		}
		return result;
	}

	public final String[] nextStringArray() {
		final int length = nextInt();
		if (length < 0) {
			return null;
		}
		final String[] result = new String[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = nextString();
		}
		return result;
	}
}
