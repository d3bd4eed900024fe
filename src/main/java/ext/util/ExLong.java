/*
 * Keeps a long in a SecureLongValue; setFrom reads another instance's value through getValue and
 * stores it into this one.
 */
package ext.util;

/**
 * A long kept masked in memory.
 */
public class ExLong extends SecureLongValue {

	public ExLong() {
		super(0);
	}

	public ExLong(long value) {
		super(value);
	}

	public long getLongValue() {
		return getValue();
	}

	public void setLongValue(long value) {
		setValue(value);
	}

	public void setFrom(ExLong other) {
		setValue(other.getValue());
	}
}
