/*
 * Holds a tree of typed arrays (children, ints, longs, strings, byte arrays) and serializes it to
 * and from bytes through StreamUtil. toBytes writes a section count and then, per section, a type
 * code from 0 to 4, a length and the elements, with each child written as its own length-prefixed
 * toBytes output; load reads that layout recursively. Constructors copy every given array deeply.
 * load and toBytes rethrow checked failures unchecked.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Property
{
	public int[] ints;
	public long[] longs;
	public String[] strings;
	public byte[][] byteArrays;
	public Property[] children;

	public Property() {}

	/**
	 * Used for children; a null source leaves every field null, which is how readFrom starts a
	 * child for a slot that had no earlier value.
	 */
	private Property(Property toCopy)
	{
		if (toCopy != null)
		{
			setInts(toCopy.ints);
			setLongs(toCopy.longs);
			setStrings(toCopy.strings);
			setByteArrays(toCopy.byteArrays);
			setChildren(toCopy.children);
		}
	}

	public Property(Property[] children, int[] ints, long[] longs, String[] strings, byte[][] byteArrays)
	{
		setInts(ints);
		setLongs(longs);
		setStrings(strings);
		setByteArrays(byteArrays);
		setChildren(children);
	}

	/**
	 * Sections may arrive in any order, and an unknown type code consumes only its two header
	 * ints. An array that is already set keeps its length: surplus incoming elements are still
	 * read, keeping the stream aligned, but dropped, while slots the stream leaves out keep their
	 * old values.
	 */
	private void readFrom(InputStream is)
	{
		int length = StreamUtil.readInt(is);
		for (int i = 0; i < length; i++)
		{
			int type = StreamUtil.readInt(is);
			int len = StreamUtil.readInt(is);
			if (type == 0)
			{
				if (children == null)
					children = new Property[len];
				for (int j = 0; j < len; j++)
				{
					// Each child is loaded on top of a copy of the child already in that slot, so
					// fields missing from the child's bytes survive.
					Property child = new Property(j < children.length ? children[j] : null);
					child.load(StreamUtil.readPrefixedBytes(is));
					if (0 <= j && j < children.length)
						children[j] = child;
				}
			}
			else if (type == 1)
			{
				if (ints == null)
					ints = new int[len];
				for (int j = 0; j < len; j++)
				{
					int v = StreamUtil.readInt(is);
					if (0 <= j && j < ints.length)
						ints[j] = v;
				}
			}
			else if (type == 2)
			{
				if (longs == null)
					longs = new long[len];
				for (int j = 0; j < len; j++)
				{
					long v = StreamUtil.readLong(is);
					if (0 <= j && j < longs.length)
						longs[j] = v;
				}
			}
			else if (type == 3)
			{
				if (strings == null)
					strings = new String[len];
				for (int j = 0; j < len; j++)
				{
					byte[] bytes = StreamUtil.readPrefixedBytes(is);
					if (0 <= j && j < strings.length)
						strings[j] = StringUtil.decodeBytes(bytes);
				}
			}
			else if (type == 4)
			{
				if (byteArrays == null)
					byteArrays = new byte[len][];
				for (int j = 0; j < len; j++)
				{
					byte[] bytes = StreamUtil.readPrefixedBytes(is);
					if (0 <= j && j < byteArrays.length)
						byteArrays[j] = bytes;
				}
			}
		}
	}

	/**
	 * Always writes all five sections, empty ones with length zero; a Property holding only ints
	 * {7} gives 5, then 0 0, 1 1 7, 2 0, 3 0, 4 0.
	 */
	private void writeTo(OutputStream os) throws IOException
	{
		StreamUtil.writeInt(os, 5);
		for (int i = 0; i < 5; i++)
		{
			StreamUtil.writeInt(os, i);
			int len = 0;
			if      (i == 0 && children   != null) len = children.length;
			else if (i == 1 && ints       != null) len = ints.length;
			else if (i == 2 && longs      != null) len = longs.length;
			else if (i == 3 && strings    != null) len = strings.length;
			else if (i == 4 && byteArrays != null) len = byteArrays.length;
			StreamUtil.writeInt(os, len);

			if (i == 0)
			{
				if (children != null)
				{
					for (int j = 0; j < children.length; j++)
						StreamUtil.writeBytesPrefixed(os, children[j].toBytes(), true);
				}
			}
			else if (i == 1)
			{
				if (ints != null)
				{
					for (int j = 0; j < ints.length; j++)
						StreamUtil.writeInt(os, ints[j]);
				}
			}
			else if (i == 2)
			{
				if (longs != null)
				{
					for (int j = 0; j < longs.length; j++)
						StreamUtil.writeLong(os, longs[j]);
				}
			}
			else if (i == 3)
			{
				if (strings != null)
				{
					for (int j = 0; j < strings.length; j++)
						StreamUtil.writeBytesPrefixed(os, strings[j] == null ? new byte[0] : strings[j].getBytes(), true);
				}
			}
			else if (i == 4)
			{
				if (byteArrays != null)
				{
					for (int j = 0; j < byteArrays.length; j++)
						StreamUtil.writeBytesPrefixed(os, byteArrays[j], true);
				}
			}
		}
	}

	/**
	 * Copies into a fresh array; null clears the field.
	 */
	private void setInts(int[] ints)
	{
		this.ints = null;
		if (ints != null)
		{
			this.ints = new int[ints.length];
			System.arraycopy(ints, 0, this.ints, 0, this.ints.length);
		}
	}

	private void setLongs(long[] longs)
	{
		this.longs = null;
		if (longs != null)
		{
			this.longs = new long[longs.length];
			System.arraycopy(longs, 0, this.longs, 0, this.longs.length);
		}
	}

	private void setStrings(String[] strings)
	{
		this.strings = null;
		if (strings != null)
		{
			this.strings = new String[strings.length];
			System.arraycopy(strings, 0, this.strings, 0, this.strings.length);
		}
	}

	/**
	 * Each child becomes a new Property copied from the source child, so the whole subtree is
	 * duplicated.
	 */
	private void setChildren(Property[] children)
	{
		this.children = null;
		if (children != null)
		{
			this.children = new Property[children.length];
			for (int i = 0; i < this.children.length; i++)
				this.children[i] = new Property(children[i]);
		}
	}

	private void setByteArrays(byte[][] byteArrays)
	{
		this.byteArrays = null;
		if (byteArrays != null)
		{
			this.byteArrays = new byte[byteArrays.length][];
			for (int i = 0; i < this.byteArrays.length; i++)
			{
				this.byteArrays[i] = new byte[byteArrays[i].length];
				System.arraycopy(byteArrays[i], 0, this.byteArrays[i], 0, this.byteArrays[i].length);
			}
		}
	}

	/**
	 * Merges into the current fields instead of clearing them first, so existing array lengths
	 * limit what is kept, as readFrom describes.
	 */
	public final void load(byte[] b)
	{
		try
		{
			ByteArrayInputStream bais = null;
			try
			{
				bais = new ByteArrayInputStream(b);
				readFrom(bais);
			}
			finally
			{
				if (bais != null)
					bais.close();
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public final byte[] toBytes()
	{
		try
		{
			byte[] b = null;
			ByteArrayOutputStream baos = null;
			try
			{
				baos = new ByteArrayOutputStream();
				writeTo(baos);
				b = baos.toByteArray();
			}
			finally
			{
				if (baos != null)
					baos.close();
			}
			return b;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Swaps each byte array for an empty one but keeps the count, so toBytes still writes the same
	 * number of entries.
	 */
	public final void clearByteArrays()
	{
		if (byteArrays != null)
		{
			for (int i = 0; i < byteArrays.length; i++)
				byteArrays[i] = new byte[0];
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast to T is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T)t;
	}
}
