/*
 * Wraps an int in SecureNumber's masked storage, with typed accessors and a helper that fills an
 * array with zero-valued instances.
 */
package ralrarex.android.util;

/**
    Secure implementation of Integer.
*/
public final class SecureInt
	extends SecureNumber
{
	public SecureInt() {}

	public SecureInt(SecureInt value)
	{
		setValue(value.getValue());
	}

	public SecureInt(int value)
	{
		super(value);
	}

	public static SecureInt[] createArray(int length)
	{
		SecureInt[] array = new SecureInt[length];
		for (int i = 0; i < array.length; i++)
			array[i] = new SecureInt();
		return array;
	}

	public final int getInt()
	{
		// Narrows the stored long; values set through setInt come back exactly.
		return (int)getValue();
	}

	protected final SecureInt setInt(int value)
	{
		super.setValue(value);
		return this;
	}
}
