package ralrarex.android.util;

import java.util.Random;

/**
    Secure implementation of Byte array.
*/
public final class SecureByteArray
	extends SecureNumber
{
	private byte[] plain;	// plain copy, compared on read
	private byte[] maskedBytes;		// plain value ^ key
	private byte[] scratch;	// reused output buffer

	public int length;

	public SecureByteArray()
	{
		// A new instance holds an empty array with length 0.
		store(new byte[0]);
	}

	private SecureByteArray(byte[] value)
	{
		store(value);
	}

	public static SecureByteArray wrap(byte[] value)
	{
		return (value == null) ? null : new SecureByteArray(value);
	}

	// XOR with key; applying it twice restores the value
	private void transform(byte[] src, byte[] dest)
	{
		// Only the low 8 bits of key affect each byte. Example: low byte 0x22 with src 0x0F gives
		// 0x2D.
		for (int i = 0; i < src.length; i++)
			dest[i] = (byte)(~(src[i] | ~key) | src[i] & ~key);
	}

	public static byte[] unwrap(SecureByteArray sva)
	{
		return (sva == null) ? null : sva.read();
	}

	private SecureByteArray store(byte[] value)
	{
		if (random == null)
			random = new Random();
		key = random.nextInt() | 0x22;	// never zero
		// The caller's array is kept without copying, so later writes to it show up as a mismatch
		// on read.
		plain = value;
		maskedBytes = new byte[plain.length];
		transform(plain, maskedBytes);
		length = maskedBytes.length;
		return this;
	}

	private byte[] read()
	{
		// The same buffer is returned on every read, so callers that keep the result must copy it
		// before the next read.
		if ((scratch == null) || (scratch.length != maskedBytes.length))
			scratch = new byte[maskedBytes.length];

		transform(maskedBytes, scratch);

		for (int i = 0; i < scratch.length; i++)
		{
			// The masked copy is authoritative. One mismatch counts once per read, and plain is
			// then resynced from it.
			if (scratch[i] != plain[i])
			{
				count++;	// if update not synchronized, will not be exact
				System.arraycopy(scratch, 0, plain, 0, scratch.length);
				break;
			}
		}

		return scratch;
	}

	public final byte[] getBytes()
	{
		return read();
	}
}
