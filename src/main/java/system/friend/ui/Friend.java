/*
 * Holds one friend entry, with its numbers and strings kept in SecureInt and SecureString
 * wrappers. Entries come from server text in pipe-separated form through the String and byte[]
 * constructors, or from device storage through readFrom. readFrom must read fields in the order
 * writeTo writes them: id, status, play time, last seen, nickname. FriendData treats status 1 as
 * pending and 3 as approved.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class Friend {

	public SecureInt status = new SecureInt();
	public SecureInt playTime = new SecureInt();
	public SecureInt lastSeen = new SecureInt();
	public SecureString friendId = null;
	public SecureString nickname = SecureString.of("");

	/**
	 * The defaults give status 1, so FriendData.loadFriends sorts an entry with no status field
	 * into the pending list.
	 */
	public Friend() {
		this.status = new SecureInt(1);
		this.playTime = new SecureInt(0);
		this.lastSeen = new SecureInt(0);
	}

	/**
	 * Parses "id|nickname|status|playTime|lastSeen". Missing trailing fields keep the defaults
	 * from this(): status 1, times 0. A non-numeric number field throws NumberFormatException.
	 */
	public Friend(String param) {
		this();
		String[] strings = StringUtil.splitTrimmed(param, "|");
		if (0 < strings.length) {
			friendId = new SecureString(strings[0]);
		}
		if (1 < strings.length) {
			// The single-argument URLDecoder.decode uses the platform default charset.
			nickname = new SecureString(URLDecoder.decode(strings[1]));
		}
		if (2 < strings.length) {
			status = new SecureInt(Integer.valueOf(strings[2]));
		}
		if (3 < strings.length) {
			playTime = new SecureInt(Integer.valueOf(strings[3]));
		}
		if (4 < strings.length) {
			lastSeen = new SecureInt(Integer.valueOf(strings[4]));
		}
		// Every parsed nickname ends with exactly one backspace character, added only when absent.
		// A line with no nickname field therefore ends up with just that character.
		if (!nickname.hasSuffix("\b")) {
			nickname = new SecureString(nickname.toString() + "\b");
		}
	}
	
	/**
	 * The bytes become text in the platform default charset before parsing.
	 */
	public Friend(byte[] bytes) {
		this(new String(bytes));
	}

	/**
	 * デバイス保存用にreadFrom
	 */
	public final void readFrom(InputStream istream) {
		// Nicknames read here do not get the trailing backspace that the String constructor adds.
		this.friendId = new SecureString(StreamUtil.readString(istream));
		this.status = new SecureInt(StreamUtil.readInt(istream));
		this.playTime = new SecureInt(StreamUtil.readInt(istream));
		this.lastSeen = new SecureInt(StreamUtil.readInt(istream));
		this.nickname = new SecureString(StreamUtil.readString(istream));
	}

	/**
	 * デバイス保存用にwriteTo
	 */
	public final void writeTo(OutputStream ostream) throws IOException {
		StreamUtil.writeString(ostream, SecureString.stringOf(friendId));
		StreamUtil.writeInt(ostream, status.getInt());
		StreamUtil.writeInt(ostream, playTime.getInt());
		StreamUtil.writeInt(ostream, lastSeen.getInt());
		StreamUtil.writeString(ostream, SecureString.stringOf(nickname));
	}

}
