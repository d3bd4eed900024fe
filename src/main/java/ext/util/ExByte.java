package ext.util;

/**
 * A byte kept masked in memory.
 */
public class ExByte extends SecureLongValue {

	public ExByte(byte value) {
		super(value);
	}

	public byte getByteValue() {
		return (byte) getValue();
	}

	public void setByteValue(byte value) {
		setValue(value);
	}
}
