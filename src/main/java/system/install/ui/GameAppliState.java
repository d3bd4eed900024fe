/*
 * Stores one state's record in a SecureProperty: ints[0] is the id, ints[1] holds flag bits and
 * longs[0] holds the latest time. save and load write and read the whole property block with a
 * length prefix. saveLegacy and loadLegacy use only the two ints, so the time is lost in that
 * format.
 */
package system.install.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureLong;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.StreamUtil;

import main.AppData;

public class GameAppliState {
	public static final SecureProperty[] dataProps = new SecureProperty[0];
	public static final int[] dataInts = { 0, 0 };
	public static final long[] dataLongs = { 0L };
	public static final String[] dataStrings = new String[0];
	public static final byte[][] dataBytes = new byte[0][0];
	protected static AppData appData = AppData.getInstance();
	private SecureProperty properties;

	/**
	 * Leaves properties null, so load or loadLegacy must be called before any other method.
	 */
	public GameAppliState() {
	}

	public GameAppliState(int id) {
		this.properties = new SecureProperty(dataProps, dataInts,
				dataLongs, dataStrings, dataBytes);
		this.properties.ints[0] = new SecureInt(id);
	}

	public final int getId() {
		return this.properties.ints[0].getInt();
	}

	// Only a positive time that is not older than the stored one is taken.
	public final void updateTime(long time) {
		// Example: with 500 stored, 400 is ignored, 500 is accepted again and 0 or less is always
		// ignored.
		if ((time > 0L)
				&& (time >= this.properties.longs[0].getLong()))
			this.properties.longs[0] = new SecureLong(time);
	}

	public final void load(InputStream in) throws IOException {
		this.properties = new SecureProperty(dataProps, dataInts,
				dataLongs, dataStrings, dataBytes);
		this.properties.load(StreamUtil.readPrefixedBytes(in));
	}

	public final void save(OutputStream out) throws IOException {
		StreamUtil.writeBytesPrefixed(out, this.properties.toBytes(), true);
	}

	protected final void loadLegacy(InputStream in) {
		this.properties = new SecureProperty(dataProps, dataInts,
				dataLongs, dataStrings, dataBytes);
		this.properties.ints[0] = new SecureInt(StreamUtil.readInt(in));
		this.properties.ints[1] = new SecureInt(StreamUtil.readInt(in));
	}

	protected final void saveLegacy(OutputStream out) throws IOException {
		StreamUtil.writeInt(out, this.properties.ints[0].getInt());
		StreamUtil.writeInt(out, this.properties.ints[1].getInt());
	}

	public final boolean isFlagged() {
		// The flag is bit 1 of ints[1] in BitUtil's sense; setFlag sets it and leaves the other
		// bits alone.
		return BitUtil.isSet(this.properties.ints[1].getInt(),
				1);
	}

	public final void setFlag() {
		this.properties.ints[1] = new SecureInt(BitUtil.setBit(
				this.properties.ints[1].getInt(), 1));
	}

	public final boolean isExpired() {
		// Counts as expired when AppData.getNextDayStart returns a positive value for the stored
		// time.
		long ts = AppData.getNextDayStart(this.properties.longs[0].getLong());
		return ts > 0L;
	}
}
