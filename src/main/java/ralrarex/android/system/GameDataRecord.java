/*
 * Holds a keyed list of byte values for one record, identified by user, friend and number. Each
 * entry is either a requested key that `addKey` registers and `loadBytes` fills in, or a value
 * written through `setBytes`. `getBytes` and the typed getters read through both kinds. `save`
 * writes the header ints and every entry to a stream. `copy` and `copyFiltered` build deep copies
 * of the entries.
 */
package ralrarex.android.system;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.SecureByteArray;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

public class GameDataRecord
{
	public GameDataRecord() { this(-1, 0); }
	
	public GameDataRecord(byte dummy)
	{
		// `Integer.parseInt` throws NumberFormatException if the session key is not a decimal
		// integer.
		this(Integer.parseInt(RalrarexBase.getInstance().getSessionKey()), 0);
	}

	public GameDataRecord(int friendId, int number)
	{
		this.userId = new SecureInt(-1);
		this.friendId = new SecureInt(friendId);
		this.number = new SecureInt(number);
		this.entries = new Vector<Data>();
		this.ready = true;
	}
	
	public final GameDataRecord copy()
	{
		// Each entry is copied through `Data.copy`, so changing a value in the copy does not touch
		// this record's entries.
		GameDataRecord theCopy = new GameDataRecord(getFriendId(), getNumber());
		theCopy.userId = new SecureInt(userId);

		theCopy.entries = new Vector<Data>();
		for (int i=0; i<entries.size(); i++)
		{
			Data data = entries.elementAt(i);
			theCopy.entries.addElement(data.copy());
		}
		return theCopy;
	}
	
	/**
	 * Keeps only the entries whose kind matches `set`, so `copyFiltered(true)` gives the written
	 * values and `copyFiltered(false)` gives the requested keys.
	 */
	public final GameDataRecord copyFiltered(boolean set)
	{
		GameDataRecord theCopy = new GameDataRecord(getFriendId(),getNumber());
		theCopy.friendId = new SecureInt(friendId);

		for (int i=0; i<entries.size(); i++)
		{
			Data data = entries.elementAt(i);
			if (data.set != set) continue;
			// Set entries with a match for indexOf('.') are also dropped.
			if (set && data.key.indexOf('.') != -1) continue;
			theCopy.entries.addElement(data.copy());
		}
		return theCopy;
	}
	
	/**
	 * Writes the user id, friend id, number and entry count as ints. Then, for each entry, it
	 * writes the key, the transformed value's length, and the bytes; the length is -1 when the
	 * transform returns null.
	 */
	public final void save(OutputStream out) throws IOException
	{
		RalrarexBase.getInstance();
		StreamUtil.writeInt(out, userId.getInt());
		StreamUtil.writeInt(out, friendId.getInt());
		StreamUtil.writeInt(out, number.getInt());
		
		StreamUtil.writeInt(out, entries.size());
		for (int i=0; i < entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			
			String key = SecureString.stringOf(d.key);

			byte[] value = SecureByteArray.unwrap(d.value);
			byte[] transformed = RalrarexBase.transformValue("t_gamedata", key, value);

			StreamUtil.writeString(out, key);
			StreamUtil.writeInt(out, (transformed == null ? -1 : transformed.length));
			if (transformed != null) StreamUtil.writeBytes(out, transformed);
		}
	}
	
	/**
	 * Duplicates are checked only among requested entries, so a written entry with the same key
	 * does not stop the key being added.
	 */
	public final void addKey(String key)
	{
		for (int i=0; i<entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			if (!d.set)
			{
				if (key.equals(SecureString.stringOf(d.key))) return;
			}
		}
		entries.addElement(new Data(key, null, false));
	}
	
	public final void setLong(String key, long value)
	{
		setBytes(key,String.valueOf(value).getBytes());
	}
	
	/**
	 * Returns `Long.MIN_VALUE` when the key has no value. Bytes that are not a decimal number make
	 * `parseLong` throw; for example, `setLong("a", 42)` stores the bytes of "42", which read back
	 * as 42.
	 */
	public final long getLong(String key)
	{
		byte[] value = getBytes(key);
		if (value == null) return Long.MIN_VALUE;
		return Long.parseLong(new String(value));
	}
	
	public final void setString(String key, String value)
	{
		setBytes(key, (value == null ? null : value.getBytes()));
	}
	
	public final String getString(String key)
	{
		byte[] value = getBytes(key);
		if (value == null) return null;
		return new String(value);
	}
	
	/**
	 * Fills only the first requested entry with this key and marks it loaded. If `addKey` was
	 * never called for the key, the value is dropped without notice.
	 */
	protected final void loadBytes(String key, byte[] value)
	{
		for (int i=0; i<entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			if (!d.set)
			{
				if (key.equals(SecureString.stringOf(d.key)))
				{
					d.value = SecureByteArray.wrap(value);
					d.loaded = true;
					return;
				}
			}
		}
	}
	
	/**
	 * Replaces the first written entry with this key, or appends a new one. A null value is stored
	 * as given.
	 */
	public final void setBytes(String key, byte[] value)
	{
		for (int i=0; i<entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			if (d.set)
			{
				if (key.equals(SecureString.stringOf(d.key)))
				{
					d.value = SecureByteArray.wrap(value);
					return;
				}
			}
		}
		entries.addElement(new Data(key, value, true));
	}
	
	public final byte[] getBytes(String key)
	{
		// 読み込み済みの値を優先し、無ければ設定された値を返す。
		for (int i=0; i<entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			if (!d.set)
			{
				// A requested key that was never loaded is skipped, so the lookup falls through to
				// the written values.
				if (key.equals(SecureString.stringOf(d.key)) && d.loaded)
				{
					return SecureByteArray.unwrap(d.value);
				}
			}
		}
		
		for (int i=0; i<entries.size(); i++)
		{
			Data d = entries.elementAt(i);
			if (!d.set) continue;
			if (key.equals(SecureString.stringOf(d.key)))
			{
				return SecureByteArray.unwrap(d.value);
			}
		}
		return null;
	}
	
	public final int getNumber() { return number.getInt(); }
	public final int getFriendId() { return friendId.getInt(); }

	@Override
	public Object clone() {
		return copy();
	}

	protected SecureInt userId = new SecureInt();
	protected SecureInt friendId = new SecureInt();
	protected SecureInt number = new SecureInt();
	protected Vector<Data> entries;
	protected boolean ready;
	
	/**
	 * One key/value entry; `set` tells written values from requested keys, and `loaded` is set
	 * only by `loadBytes`.
	 */
	public class Data
	{
		public Data(String key, byte[] value, boolean set)
		{
			this.key = SecureString.of(key);
			this.value = SecureByteArray.wrap(value);
			this.set = set;
		}
		
		public final Data copy() {
			String k = SecureString.stringOf(key);
			byte[] v = SecureByteArray.unwrap(value);
			Data theCopy = new Data(k,v,set);
			theCopy.loaded = loaded;
			return theCopy;
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		protected boolean loaded;
		
		protected SecureString key;
		protected SecureByteArray value;
		protected boolean set;
	}
	
	/**
	 * 人間読み用の文字列表現を返す用。
	 */
	@Override
	public String toString() {
		String str = "userId ["+userId.getInt()+"] friendId ["+friendId.getInt()+"] number ["+number.getInt()+"]";
		// Any exception while building the entry lines is swallowed, and the text built so far is
		// returned.
		try {
			if (entries != null) {
				for (int i=0,len=entries.size(); i<len; i++) {
					Data d = entries.elementAt(i);
					str += "\n";
					str += (d.set ? "set" : "get");
					str += ":";
					str += d.key;
					str += ":";
					if (d.value == null) {
						str += "null";
					} else {
						str += new String( d.value.getBytes() );
					}
				}
			}
		} catch (Exception e) {
		}
		return str;
	}
	
}
