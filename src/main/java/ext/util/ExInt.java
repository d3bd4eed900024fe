/*
 * Keeps an int in a SecureLongValue, widened to long when stored and cast back to int when read.
 */
package ext.util;

/**
 * An int kept masked in memory.
 */
public class ExInt extends SecureLongValue {

	public ExInt() {
		super(0);
	}

	public ExInt(int value) {
		super(value);
	}

	public int getIntValue() {
		return (int) getValue();
	}

	public long getLongValue() {
		return getValue();
	}

	public void setIntValue(int value) {
		setValue(value);
	}

	/**
	 * Adds in 32-bit arithmetic before storing, so Integer.MAX_VALUE plus 1 wraps to
	 * Integer.MIN_VALUE.
	 */
	public void addIntValue(int value) {
		setValue((int) getValue() + value);
	}
}
