package ralrarex.android.util;

import java.util.Random;

/**
    Secure implementation of Number.
*/
public abstract class SecureNumber
{
	protected long masked;	// value ^ key
	protected long value;	// plain copy, compared on read
	protected long key;
	protected static Random random = null;
	protected static long count = 0;	// number of detected mismatches

	/**
	 * All fields start at 0, so getValue returns 0 with no mismatch.
	 */
	public SecureNumber() {}

	public SecureNumber(long value)
	{
		setValue(value);
	}

	// XOR with key; applying it twice restores the value
	private long unmask(long value)
	{
		// The key comes from an int and is sign-extended, so its upper 32 bits are all zeros or
		// all ones. Example: key 0x22 masks 5 to 0x27.
		return ~(~key | value) | ~key & value;
	}

	public static long getCount()
	{
		return count;
	}

	protected final long getValue()
	{
		long protectedValue = unmask(masked);

		// masked is authoritative; a differing plain copy is counted and overwritten.
		if (protectedValue != value)
		{
			count++;	// if update not synchronized, will not be exact
			value = protectedValue;
		}

		return protectedValue;
	}

	protected final SecureNumber setValue(long value)
	{
		if (random == null)
			random = new Random();
		// ORing with 0x22 keeps the key nonzero. Every setValue draws a new key.
		key = random.nextInt() | 0x22;
		this.value = value;
		masked = unmask(this.value);
		return this;
	}

	@Override
	public String toString()
	{
		return String.valueOf(getValue());
	}
}
