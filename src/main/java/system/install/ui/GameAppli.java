/*
 * Keeps one game's id, name and count in a SecureProperty, with ints[0] as the id, ints[1] as the
 * count and strings[0] as the name. It also holds a SparseArray of GameAppliState keyed by state
 * id. syncStates adds a state for every imageIndex in MyInstall's install list, so constructing or
 * refreshing an instance needs that list to be in place. save first serializes the states into
 * byteArrays[0] and then writes the whole property block; load reverses this. writeStates writes
 * the shorter legacy state format.
 */
package system.install.ui;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import main.AppData;

import system.install.MyInstall;

public class GameAppli {
	/**
	 * These templates are passed to every SecureProperty this class builds: two ints, one string
	 * and one byte array, used as described for the fields above.
	 */
	public static final SecureProperty[] dataProps = new SecureProperty[0];
	public static final int[] dataInts = { 0, 0 };
	public static final long[] dataLongs = new long[0];
	public static final String[] dataStrings = { "" };
	public static final byte[][] dataBytes = new byte[1][0];
	protected static AppData appData = AppData.getInstance();
	private SparseArray<GameAppliState> states = new SparseArray();
	private SecureProperty properties = new SecureProperty(dataProps,
			dataInts, dataLongs, dataStrings, dataBytes);

	public GameAppli() {
		this(-1, "");
	}

	/**
	 * The id and name are set first; syncStates then gives each install entry a fresh state.
	 */
	public GameAppli(int id, String name) {
		this.properties.ints[0] = new SecureInt(id);
		this.properties.strings[0] = new SecureString(name);
		syncStates();
	}

	// Adds a state for every install entry that does not have one yet.
	private void syncStates() {
		for (InstallData instGm : MyInstall.getInstance().installDatas) {
			// Only missing keys get a new state, so states that already exist keep their flags and
			// times.
			if (this.states.indexOfKey(instGm.imageIndex) < 0) {
				GameAppliState state = new GameAppliState(instGm.imageIndex);
				this.states.append(instGm.imageIndex, state);
			}
		}
	}

	public final int getId() {
		return this.properties.ints[0].getInt();
	}

	/**
	 * A result below zero is clamped to 0; for example, count 3 with add −5 ends at 0.
	 */
	public final void addCount(int add) {
		int count = this.properties.ints[1].getInt() + add;
		this.properties.ints[1] = new SecureInt(count);
		if (this.properties.ints[1].getInt() < 0)
			this.properties.ints[1] = new SecureInt(0);
	}

	public final void setStateTime(int stateId, long time) {
		GameAppliState state = this.states.get(stateId);
		if (state != null)
			state.updateTime(time);
	}

	/**
	 * Replaces the property block. The state map is replaced only when byteArrays[0] is non-empty,
	 * and loaded states are not synced with the install list until refreshStates is called.
	 */
	public final void load(InputStream in) throws IOException {
		this.properties = new SecureProperty(dataProps, dataInts, dataLongs,
				dataStrings, dataBytes);
		this.properties.load(StreamUtil.readPrefixedBytes(in));

		ByteArrayInputStream arrayIn = null;
		try {
			if (this.properties.byteArrays[0].length > 0) {
				arrayIn = new ByteArrayInputStream(this.properties.byteArrays[0]);
				// The inner layout is an int count followed by each state's own length-prefixed
				// block.
				int size = StreamUtil.readInt(arrayIn);
				this.states = new SparseArray();
				for (int s = 0; s < size; s++) {
					GameAppliState state = new GameAppliState();
					state.load(arrayIn);
					this.states.append(state.getId(), state);
				}

				// The stream is set to null after closing so the finally block does not close it a
				// second time.
				arrayIn.close();
				arrayIn = null;
			}
		} finally {
			if (arrayIn != null)
				arrayIn.close();
		}
	}

	public final void save(OutputStream out) throws IOException {
		ByteArrayOutputStream arrayOut = null;
		try {
			arrayOut = new ByteArrayOutputStream();
			// States are written in SparseArray index order, which is ascending by id.
			StreamUtil.writeInt(arrayOut, this.states.size());
			for (int s = 0; s < this.states.size(); s++) {
				GameAppliState state = this.states.valueAt(s);
				state.save(arrayOut);
			}

			// byteArrays[0] must hold the fresh state bytes before toBytes runs, or the written
			// block would carry stale states.
			this.properties.byteArrays[0] = arrayOut.toByteArray();
			arrayOut.close();
			arrayOut = null;
		} finally {
			if (arrayOut != null)
				arrayOut.close();
		}
		StreamUtil.writeBytesPrefixed(out, this.properties.toBytes(), true);
	}

	/**
	 * A later state with the same id replaces an earlier one. Install entries that have no state
	 * afterwards get a new one through syncStates.
	 */
	public final void setStates(Vector<GameAppliState> nStates) {
		this.states.clear();
		for (GameAppliState gias : nStates) {
			this.states.append(gias.getId(), gias);
		}
		syncStates();
	}

	public final int getCount() {
		return this.properties.ints[1].getInt();
	}

	// Returns how far the count would have gone below zero.
	public final int consume(int value) {
		// Example: count 3, consume 5 leaves −2, so 2 is returned and the count becomes 0. Ending
		// at exactly 0 returns 0.
		int count = 0;
		this.properties.ints[1] = new SecureInt(this.properties.ints[1]
				.getInt() - value);
		if (this.properties.ints[1].getInt() <= 0) {
			count = Math.abs(this.properties.ints[1].getInt());
			this.properties.ints[1] = new SecureInt(0);
		}
		return count;
	}

	/**
	 * The legacy layout is an int count and then two ints per state, id and flags, with no time.
	 * It matches what InstallBonusData.readStates reads.
	 */
	public final void writeStates(OutputStream out) throws IOException {
		StreamUtil.writeInt(out, this.states.size());
		for (int s = 0; s < this.states.size(); s++) {
			GameAppliState state = this.states.valueAt(s);
			state.saveLegacy(out);
		}
	}

	public final String getName() {
		return this.properties.strings[0].getPlainValue();
	}

	/**
	 * An unknown state id gives false here and in isExpired; setFlag and setStateTime ignore
	 * unknown ids.
	 */
	public final boolean isFlagged(int stateId) {
		GameAppliState state = this.states.get(stateId);
		return state != null ? state.isFlagged() : false;
	}

	public final void refreshStates() {
		syncStates();
	}

	public final boolean isExpired(int stateId) {
		GameAppliState state = this.states.get(stateId);
		return state != null ? state.isExpired() : false;
	}

	public final void setFlag(int stateId) {
		GameAppliState state = this.states.get(stateId);
		if (state != null)
			state.setFlag();
	}
}
