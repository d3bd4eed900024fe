/*
 * Holds one game's bonus record: id, key, last bonus value, last received time, state, limit and a
 * list of info entries with expiry times. A record is either built from an InstallBonusData or
 * read with load. When built from InstallBonusData, it takes over that object's field references
 * rather than copies. save writes the fields in the same order that load reads them. bonusCount
 * and flag are neither saved nor loaded, and load moves a receive time that lies in the future
 * back into the past.
 */
package system.install.ui;

import ext.util.ExByte;
import ext.util.ExInt;
import ext.util.ExLong;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

public class GameAppInfo {
	private ExInt gameId;
	private SecureString key;
	private ExInt lastBonusValue;
	private ExInt bonusCount;
	private ExLong lastReceivedTime;
	private ExByte flag;
	public ExInt state;
	private ExInt limit;
	private Vector<InstallDataInfo> infos;

	public GameAppInfo() {
		this(null);
	}

	/**
	 * With null data every field gets a default: game id -1, empty key, receive time 0, state -1,
	 * limit 100 and an empty info list.
	 */
	public GameAppInfo(InstallBonusData data) {
		this.gameId = (data != null ? data.gameId : new ExInt(-1));
		this.key = (data != null ? data.key : new SecureString(""));
		this.lastBonusValue = new ExInt(0);
		this.bonusCount = new ExInt(0);
		// This is the data's own ExLong, so setLastReceivedTime later writes through to the
		// InstallBonusData as well.
		this.lastReceivedTime = (data != null ? data
				.getLastReceivedTime() : new ExLong(0L));
		this.flag = new ExByte((byte) 1);
		this.state = (data != null ? data.state : new ExInt(-1));
		this.limit = (data != null ? data.limit : new ExInt(100));
		this.infos = (data != null ? data.infos : new Vector());
	}

	@Override
	public String toString() {
		String s1 = "";

		// A time of zero or less leaves the date text empty. Otherwise it is printed as
		// year-month-day hour:minute:second, with single digits zero-padded, so March 5 at 9:07:03
		// becomes 2xxx-03-05 09:07:03.
		if (this.lastReceivedTime.getLongValue() > 0L) {
			Calendar c1 = Calendar.getInstance();
			c1.setTimeInMillis(this.lastReceivedTime.getLongValue());
			String s5 = String.valueOf(c1.get(Calendar.YEAR));
			// Calendar months count from 0, so 1 is added to get the usual 1 to 12.
			String s6 = String.valueOf(c1.get(Calendar.MONTH) + 1);
			String s7 = String.valueOf(c1.get(Calendar.DAY_OF_MONTH));
			String s8 = String.valueOf(c1.get(Calendar.HOUR_OF_DAY));
			String s9 = String.valueOf(c1.get(Calendar.MINUTE));
			String s10 = String.valueOf(c1.get(Calendar.SECOND));
			s1 = new StringBuffer()
					.append(s5)
					.append("-")
					.append(s6.length() == 1 ? "0" + s6 : s6)
					.append("-")
					.append(s7.length() == 1 ? "0" + s7 : s7)
					.append(" ")
					.append(s8.length() == 1 ? "0" + s8 : s8)
					.append(":")
					.append(s9.length() == 1 ? "0" + s9 : s9)
					.append(":")
					.append(s10.length() == 1 ? "0" + s10 : s10).toString();
		}

		StringBuffer sb = new StringBuffer();
		sb.append("---\nGID=").append(this.gameId.getIntValue())
				.append("\nLastBonusValue=")
				.append(this.lastBonusValue.getIntValue())
				.append("\nLastReceivedTime=").append(s1)
				.append("\nState=").append(this.state.getIntValue())
				.append("\n");
		return sb.toString();
	}

	public final int getGameId() {
		return this.gameId.getIntValue();
	}

	public final void setLastReceivedTime(long time) {
		this.lastReceivedTime.setLongValue(time);
	}

	/**
	 * Stores the given object itself, so later changes made through the caller's reference show up
	 * here.
	 */
	public final void setLastBonusValue(ExInt value) {
		this.lastBonusValue = value;
	}

	/**
	 * Reads the exact field order that save writes. bonusCount and flag are not in the stream and
	 * keep their current values.
	 */
	public final void load(InputStream in) {
		this.gameId = new ExInt(StreamUtil.readInt(in));
		this.key = new SecureString(StreamUtil.readString(in));
		this.lastBonusValue = new ExInt(StreamUtil.readInt(in));
		this.lastReceivedTime = new ExLong(StreamUtil.readLong(in));
		this.state = new ExInt(StreamUtil.readInt(in));
		this.limit = new ExInt(StreamUtil.readInt(in));
		this.infos = new Vector();
		// The info count is read as a short, matching the short that save writes.
		int len = StreamUtil.readShort(in);
		for (int i = 0; i < len; i++) {
			InstallDataInfo info = new InstallDataInfo();
			info.infoId = new ExInt(StreamUtil.readInt(in));
			info.expiry = new ExLong(StreamUtil.readLong(in));
			this.infos.add(info);
		}
		// Clamping runs after every field is read, so a saved time ahead of the clock never
		// survives loading.
		clampLastReceivedTime();
	}

	public final void save(OutputStream out) throws IOException {
		StreamUtil.writeInt(out, this.gameId.getIntValue());
		StreamUtil.writeString(out, this.key.getPlainValue());
		StreamUtil.writeInt(out, this.lastBonusValue.getIntValue());
		StreamUtil.writeLong(out, this.lastReceivedTime.getLongValue());
		StreamUtil.writeInt(out, this.state.getIntValue());
		StreamUtil.writeInt(out, this.limit.getIntValue());
		// The list size is cast to a short, so the list must stay within the short range to load
		// back with the same count.
		StreamUtil.writeShort(out, (short) this.infos.size());
		for (int j = 0; j < this.infos.size(); j++) {
			InstallDataInfo info = this.infos
					.elementAt(j);
			StreamUtil.writeInt(out, info.infoId.getIntValue());
			StreamUtil.writeLong(out, info.expiry.getLongValue());
		}
	}

	/**
	 * Entries whose id is already present are dropped, so the first entry added for an id is the
	 * one that is kept.
	 */
	public final void addInfo(InstallDataInfo info) {
		if (findInfo(info.infoId.getIntValue()) == null)
			this.infos.addElement(info);
	}

	/**
	 * Returns false when no entry has this id; only the first entry with a matching id is
	 * consulted.
	 */
	public final boolean isReceived(int infoId) {
		boolean bool = false;
		for (int i = 0; i < this.infos.size(); i++) {
			InstallDataInfo info = this.infos
					.elementAt(i);
			if (info.infoId.getIntValue() == infoId) {
				bool = info.isReceived();
				break;
			}
		}

		return bool;
	}

	public final SecureString getKey() {
		return this.key;
	}

	/**
	 * Linear search that returns the first entry with the id, or null if there is none.
	 */
	public final InstallDataInfo findInfo(int infoId) {
		InstallDataInfo found = null;

		for (int i = 0; i < this.infos.size(); i++) {
			InstallDataInfo info = this.infos
					.elementAt(i);
			if (info.infoId.getIntValue() == infoId) {
				found = info;
				break;
			}
		}

		return found;
	}

	public final ExInt getLastBonusValue() {
		return this.lastBonusValue;
	}

	public final int getBonusCount() {
		return this.bonusCount.getIntValue();
	}

	public final long getLastReceivedTime() {
		return this.lastReceivedTime.getLongValue();
	}

	public final int getLimit() {
		return this.limit.getIntValue();
	}

	// A receive time in the future is moved back to one day before the current time.
	public final void clampLastReceivedTime() {
		// Nothing changes while ClockTime reports a negative time. Example: clock at 1,000,000,000
		// ms and stored time 1,100,000,000 gives 1,000,000,000 − 86,400,000 = 913,600,000.
		if ((ClockTime.getTime() > -1L)
				&& (this.lastReceivedTime.getLongValue() > ClockTime.getTime())) {
			this.lastReceivedTime.setLongValue(ClockTime.getTime()
					- 86400000L);
		}
	}
}
