/*
 * Holds ints, longs and strings as SecureInt, SecureLong and SecureString objects and converts
 * them to plain values only while writing. The public constructor wraps plain arrays; load merges
 * bytes into the current fields and toBytes produces them, with children handled recursively as
 * length-prefixed blobs. Unlike Property, load and toBytes declare IOException.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SecureProperty. Uses the same serialized format as Property,
 * but keeps numbers and strings in SecureInt, SecureLong and SecureString.
 */
public class SecureProperty
{
	public SecureInt[] ints;
	public SecureLong[] longs;
	public SecureString[] strings;
	public byte[][] byteArrays;
	public SecureProperty[] children;

	public SecureProperty() {}

	/**
	 * Ints and longs are copied as new arrays holding the same SecureInt and SecureLong objects,
	 * so copy and source share those elements; strings go through SecureString.copyArray, while
	 * byte arrays and children are copied deeply.
	 */
	private SecureProperty(SecureProperty toCopy)
	{
		if (toCopy != null)
		{
			SecureInt[] secureInts = toCopy.ints;
			ints = null;
			if (secureInts != null)
			{
				ints = new SecureInt[secureInts.length];
				System.arraycopy(secureInts, 0, ints, 0, ints.length);
			}
			SecureLong[] secureLongs = toCopy.longs;
			longs = null;
			if (secureLongs != null)
			{
				longs = new SecureLong[secureLongs.length];
				System.arraycopy(secureLongs, 0, longs, 0, longs.length);
			}
			SecureString[] secureStrings = toCopy.strings;
			strings = null;
			if (secureStrings != null)
			{
				strings = new SecureString[secureStrings.length];
				SecureString.copyArray(secureStrings, strings, strings.length);
			}
			setByteArrays(toCopy.byteArrays);
			setChildren(toCopy.children);
		}
	}

	public SecureProperty(SecureProperty[] children, int[] ints, long[] longs, String[] strings, byte[][] byteArrays)
	{
		setInts(ints);
		setLongs(longs);
		setStrings(strings);
		setByteArrays(byteArrays);
		setChildren(children);
	}

	/**
	 * Follows Property's merge rules: an existing array keeps its length, and surplus incoming
	 * elements are read, then dropped. Ints and longs are updated in place through setInt and
	 * setLong, while each string slot gets a new SecureString.
	 */
	private void readFrom(InputStream is)
		throws IOException
	{
		int length = StreamUtil.readInt(is);
		for (int i = 0; i < length; i++)
		{
			int type = StreamUtil.readInt(is);
			int len = StreamUtil.readInt(is);
			if (type == 0)
			{
				if (children == null)
					children = new SecureProperty[len];
				for (int j = 0; j < len; j++)
				{
					SecureProperty child = new SecureProperty(j < children.length ? children[j] : null);
					child.load(StreamUtil.readPrefixedBytes(is));
					if (0 <= j && j < children.length)
						children[j] = child;
				}
			}
			else if (type == 1)
			{
				if (ints == null)
					ints = SecureInt.createArray(len);
				for (int j = 0; j < len; j++)
				{
					int v = StreamUtil.readInt(is);
					if (0 <= j && j < ints.length)
						ints[j].setInt(v);
				}
			}
			else if (type == 2)
			{
				if (longs == null)
					longs = SecureLong.createArray(len);
				for (int j = 0; j < len; j++)
				{
					long v = StreamUtil.readLong(is);
					if (0 <= j && j < longs.length)
						longs[j].setLong(v);
				}
			}
			else if (type == 3)
			{
				if (strings == null)
					strings = new SecureString[len];
				for (int j = 0; j < len; j++)
				{
					byte[] bytes = StreamUtil.readPrefixedBytes(is);
					if (0 <= j && j < strings.length)
						strings[j] = new SecureString(StringUtil.decodeBytes(bytes));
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
	 * Values are unmasked through getInt, getLong and toBytes only while writing; each getInt or
	 * getLong also checks the plain copy and can raise SecureNumber's mismatch count.
	 */
	private void writeTo(OutputStream os)
		throws IOException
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
						StreamUtil.writeInt(os, ints[j].getInt());
				}
			}
			else if (i == 2)
			{
				if (longs != null)
				{
					for (int j = 0; j < longs.length; j++)
						StreamUtil.writeLong(os, longs[j].getLong());
				}
			}
			else if (i == 3)
			{
				if (strings != null)
				{
					for (int j = 0; j < strings.length; j++)
						StreamUtil.writeBytesPrefixed(os, strings[j] == null ? new byte[0] : strings[j].toBytes(), true);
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
	 * Each element gets its own SecureInt, and with it its own random key.
	 */
	private void setInts(int[] ints)
	{
		this.ints = null;
		if (ints != null)
		{
			this.ints = new SecureInt[ints.length];
			for (int i = 0; i < ints.length; i++)
				this.ints[i] = new SecureInt(ints[i]);
		}
	}

	private void setLongs(long[] longs)
	{
		this.longs = null;
		if (longs != null)
		{
			this.longs = new SecureLong[longs.length];
			for (int i = 0; i < this.longs.length; i++)
				this.longs[i] = new SecureLong(longs[i]);
		}
	}

	private void setStrings(String[] strings)
	{
		this.strings = null;
		if (strings != null)
		{
			this.strings = new SecureString[strings.length];
			for (int i = 0; i < this.strings.length; i++)
				this.strings[i] = SecureString.of(strings[i]);
		}
	}

	/**
	 * Uses the private copy constructor, so child byte arrays and deeper children are duplicated
	 * while their SecureInt and SecureLong elements are shared.
	 */
	private void setChildren(SecureProperty[] children)
	{
		this.children = null;
		if (children != null)
		{
			this.children = new SecureProperty[children.length];
			for (int i = 0; i < this.children.length; i++)
				this.children[i] = new SecureProperty(children[i]);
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
	 * Merges into the existing fields as Property.load does, but lets an IOException reach the
	 * caller unchanged.
	 */
	public final void load(byte[] b)
		throws IOException
	{
		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(b);
			readFrom(bais);
		}
		finally
		{
			if (bais != null) bais.close();
		}
	}

	/**
	 * Children's bytes come from recursive toBytes calls made inside writeTo, so the whole tree is
	 * assembled in memory.
	 */
	public final byte[] toBytes()
		throws IOException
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
			if (baos != null) baos.close();
		}
		return b;
	}
}
