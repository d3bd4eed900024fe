/*
 * Abstract holder of a long kept inside a SecureLong, which subclasses read and replace through
 * getValue and setValue.
 */
package ext.util;

import ralrarex.android.util.SecureLong;

abstract class SecureLongValue {

	private SecureLong value;

	public SecureLongValue(long value) {
		setValue(value);
	}

	protected final long getValue() {
		return value.getLong();
	}

	/**
	 * Each set builds a new SecureLong rather than changing the existing one.
	 */
	protected final void setValue(long value) {
		this.value = new SecureLong(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value.getLong());
	}
}
