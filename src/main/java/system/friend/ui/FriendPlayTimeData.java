/*
 * Stores, per friend ID, the last play time and status seen by FriendData.syncFriendData, which
 * subtracts it from the server's value to find growth. readFrom must read fields in the order
 * writeTo writes them (id, play time, status), because toBytes and loadFromBytes pack these
 * records one after another.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

public class FriendPlayTimeData {

	public SecureInt playTime = new SecureInt();
	public SecureInt status = new SecureInt();
	public SecureString friendId;

	/**
	 * Used by loadFromBytes before readFrom fills the fields.
	 */
	public FriendPlayTimeData() {}

	public FriendPlayTimeData(String id, int time, int status) {
		friendId = SecureString.of(id);
		playTime = new SecureInt(time);
		this.status = new SecureInt(status);
	}

	/**
	 * Status may be -1 here, as syncFriendData stores it for friends that are no longer approved.
	 */
	public final void readFrom(InputStream istream) {
		this.friendId = SecureString.of(StreamUtil.readString(istream));
		this.playTime = new SecureInt(StreamUtil.readInt(istream));
		this.status = new SecureInt(StreamUtil.readInt(istream));
	}

	public final void writeTo(OutputStream ostream) throws IOException {
		StreamUtil.writeString(ostream, SecureString.stringOf(friendId));
		StreamUtil.writeInt(ostream, playTime.getInt());
		StreamUtil.writeInt(ostream, status.getInt());
	}

}
