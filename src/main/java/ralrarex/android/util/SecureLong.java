/*
 * Wraps a long in SecureNumber's masked storage, with typed accessors and an array helper whose
 * elements start at zero, so setLong can fill them in place.
 */
package ralrarex.android.util;

/**
    Secure implementation of Long.
*/
public final class SecureLong
	extends SecureNumber
{
	public SecureLong() {}

	public SecureLong(SecureLong value)
	{
		setValue(value.getValue());
	}

	public SecureLong(long value)
	{
		super(value);
	}

	public static SecureLong[] createArray(int length)
	{
		SecureLong[] array = new SecureLong[length];
		for (int i = 0; i < array.length; i++)
			array[i] = new SecureLong();
		return array;
	}

	public final long getLong()
	{
		return getValue();
	}

	protected final SecureLong setLong(long value)
	{
		super.setValue(value);
		return this;
	}
}
