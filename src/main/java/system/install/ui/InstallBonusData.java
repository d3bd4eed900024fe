/*
 * Parses one bonus record from a byte array. The header fields come in a fixed order, followed by
 * a short-counted info list and, for type 5 only, an int-counted list of states in legacy form.
 * GameAppInfo's constructor takes over the id, key, receive time, state, limit and info list by
 * reference.
 */
package system.install.ui;

import ext.util.ExByte;
import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.Lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

public class InstallBonusData {
	public ExInt gameId;
	public SecureString key;
	public ExInt[][] bonusTable;
	public ExInt type;
	public String name;
	protected ExInt state;
	protected ExInt limit;
	protected Vector<InstallDataInfo> infos;
	protected Vector<GameAppliState> states;
	private ExByte visible;
	private ExLong lastReceivedTime;
	private ExByte enabled;

	/**
	 * Each entry is an int id followed by a long expiry, the same layout GameAppInfo.save uses for
	 * its infos.
	 */
	private void readInfos(InputStream in) {
		this.infos = new Vector();
		int len = StreamUtil.readShort(in);
		for (int i = 0; i < len; i++) {
			InstallDataInfo o = new InstallDataInfo();
			o.infoId = new ExInt(StreamUtil.readInt(in));
			o.expiry = new ExLong(StreamUtil.readLong(in));
			this.infos.add(o);
		}
	}

	/**
	 * States come in through loadLegacy, so they carry an id and flags but a time of zero.
	 */
	private void readStates(InputStream in) {
		this.states = new Vector();
		int len = StreamUtil.readInt(in);
		for (int i = 0; i < len; i++) {
			GameAppliState state = new GameAppliState();
			state.loadLegacy(in);
			this.states.add(state);
		}
	}

	public final ExLong getLastReceivedTime() {
		return this.lastReceivedTime;
	}

	/**
	 * The read order must match the writer byte for byte. states stays null unless the type is 5.
	 */
	public final void load(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		this.gameId = new ExInt(StreamUtil.readInt(in));
		this.key = new SecureString(StreamUtil.readString(in));
		this.bonusTable = Lib.readIntMatrix(in);
		this.name = StreamUtil.readString(in);
		this.visible = new ExByte(StreamUtil.readByte(in));
		this.lastReceivedTime = new ExLong(StreamUtil.readLong(in));
		this.type = new ExInt(StreamUtil.readInt(in));
		this.enabled = new ExByte(StreamUtil.readByte(in));
		this.state = new ExInt(StreamUtil.readInt(in));
		this.limit = new ExInt(StreamUtil.readInt(in));
		readInfos(in);
		// Only type 5 carries per-game states.
		if (this.type.getIntValue() == 5)
			readStates(in);
		in.close();
	}

	public final int getLimit() {
		return this.limit.getIntValue();
	}
}
