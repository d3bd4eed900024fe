/*
 * Keeps the friend feature's shared state and makes the server calls for it; the static instance
 * field holds the single object, which a subclass creates. loadFriends fetches the list and sorts
 * it into pending (status 1) and approved (status 3) entries. syncFriendData then compares these
 * with playTimeRecords, adds the growth in friends' play time to ints[3] and ints[4], and saves.
 * tick, called repeatedly, counts minutes into ints[1] and opens reminder forms. toBytes and
 * loadFromBytes persist properties, with both record lists packed into byteArrays[0] and
 * byteArrays[1].
 */
package system.friend.ui;

import android.content.Intent;

import form.FormManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.RalrarexService;
import system.RalrarexText;
import system.form.FriendForm;

public abstract class FriendData {
	
	protected static FriendData instance = null;
	
	public static final SecureProperty[] emptyProperties = new SecureProperty[0];
	/**
	 * Seven slots, because tick, syncFriendData, loadFromBytes and getBonusCoins index ints up to
	 * 6.
	 */
	public static final int[] zeroInts = new int[]{0, 0, 0, 0, 0, 0, 0};
	public static final long[] emptyLongs = new long[0];
	public static final String[] emptyStrings = new String[] {""};
	/**
	 * Two slots: toBytes and loadFromBytes use byteArrays[0] for playTimeRecords and byteArrays[1]
	 * for friendRecords.
	 */
	public static final byte[][] emptyBytes = new byte[2][0];
	
	/**
	 * Sent as the max parameter by applyFriend and approveFriend.
	 */
	public int maxRequests = 5;
	public String requestTitle = RalrarexText.localize("フレンド申請 ゲームクラブ");
	public String requestBody = RalrarexText.localize("ゲームクラブfor Androidで\nフレンド申請したよ!\n承認してね。");
	public String requestSubject = RalrarexText.localize("フレンド申請 ゲームクラブ");
	public String inviteText = RalrarexText.localize("ゲームクラブfor Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n")
			+ "http://portal.example/friend/?gm=999&dl=store";
	/**
	 * Also the threshold in tick: form 12 opens once ints[3] reaches this value.
	 */
	public int timeDivisor = 40;
	public int maxBonusCoins = 20;
	/**
	 * In the shown code this only gates reminder form 14 in tick, which is skipped when the value
	 * is 0.
	 */
	public int newFriendCoins = 1;
	/**
	 * 承認された友達
	 */
	public Vector<Friend> approvedFriends = new Vector<Friend>();
	/**
	 * 申請中の友達
	 */
	public Vector<Friend> pendingRequests = new Vector<Friend>();
	/**
	 * 友達データの保存用
	 */
	public Vector<Friend> friendRecords = new Vector<Friend>();
	/**
	 * Set once form 12 opens and cleared only by resetFlags, so that form opens at most once per
	 * reset.
	 */
	public boolean reminderShown = false;
	/**
	 * Set once form 14 opens and cleared only by resetFlags.
	 */
	public boolean syncPending = false;
	public SecureInt registeredMinutes = new SecureInt(-1);
	private Friend selfFriend;
	/**
	 * Baseline play time and status per friend ID. syncFriendData compares against it, and it is
	 * stored in byteArrays[0].
	 */
	private Vector<FriendPlayTimeData> playTimeRecords = new Vector<FriendPlayTimeData>();
	/**
	 * Set when a sync meets a friend ID with no record, and cleared at the start of each sync and
	 * on failure.
	 */
	private boolean hasNewFriends;
	/**
	 * A value of -1 means tick has not run yet; the first call sets it to the current time.
	 */
	private long lastTickTime = -1;
	private long secondCounter;
	/**
	 * Persisted store. strings[0] is this player's friend ID, and ints[3] is the play-time total
	 * that getBonusCoins divides.
	 */
	public SecureProperty properties = new SecureProperty(emptyProperties, zeroInts, emptyLongs, emptyStrings, emptyBytes);
	
	protected FriendData() {}

	private void resetFlags() {
		this.reminderShown = false;
		this.syncPending = false;
	}

	/**
	 * A time of -1 sends an empty m value. The server reply is ignored.
	 */
	public static void registerFriend(String name, long time) {
		RalrarexService.fetchBytes("friend/regist_friend.php"
				+ RalrarexService.buildParam("name", name)
				+ RalrarexService.buildParam("m", time == -1 ? "" : String.valueOf(time)));
	}

	/**
	 * Opens the system share chooser with plain text, so the user picks the app that sends it.
	 */
	public static void shareByMail(String subject, String body) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		IApplication.getInstance().startActivity(intent);
	}

	/**
	 * Picks the form mode. Without our own ID the result is mode 0 and keeps the friend; with an
	 * ID and a null friend it is mode 2; otherwise it is mode 4 with the friend.
	 */
	public final FriendForm createFriendForm(Friend friend) {
		if (!hasFriendId()) {
			FriendForm form = new FriendForm(0);
			form.targetFriend = friend;
			return form;
		} else if (friend == null) {
			return new FriendForm(2);
		}
		FriendForm form = new FriendForm(4);
		form.targetFriend = friend;
		return form;
	}

	/**
	 * Throws a bare Exception without our own ID. An empty reply gives null, and any other reply
	 * is parsed as one pipe-separated Friend line.
	 */
	public final Friend searchFriend(String friendId) throws Exception {
		if (!hasFriendId()) {
			throw new Exception();
		}

		byte[] buf = RalrarexService.fetchBytes("friend/friend_search.php"
				+ RalrarexService.buildParam("friendid", friendId.trim()));
		
		if (buf.length == 0)
			return null;
		Friend friend = new Friend(buf);
		return friend;
	}

	/**
	 * Null until a subclass has created its instance.
	 */
	public static FriendData currentInstance() {
		return instance;
	}

	/**
	 * Starts from fresh defaults before loading the bytes. The record lists are rebuilt only when
	 * byteArrays[0] is non-empty; otherwise they keep their current contents.
	 */
	public final void loadFromBytes(byte[] bytes) throws IOException {
		this.properties = new SecureProperty(emptyProperties, zeroInts, emptyLongs, emptyStrings, emptyBytes);
		this.properties.load(bytes);
		
		// playTimeRecords と friendRecords の復旧
		if (this.properties.byteArrays[0] != null && this.properties.byteArrays[0].length != 0) {
			this.playTimeRecords.clear();
			ByteArrayInputStream _playStream = new ByteArrayInputStream(this.properties.byteArrays[0]);
			if (_playStream.available() > 0) {
				// Each stream holds a record count followed by that many records, which is the
				// layout toBytes writes.
				int playLength = StreamUtil.readInt(_playStream);
				for (int i = 0; i < playLength; ++i) {
					FriendPlayTimeData data = new FriendPlayTimeData();
					data.readFrom(_playStream);
					this.playTimeRecords.addElement(data);
				}
			}
			_playStream.close();
			this.friendRecords.clear();
			ByteArrayInputStream _friendStream = new ByteArrayInputStream(this.properties.byteArrays[1]);
			if (_friendStream.available() > 0) {
				int friendLength = StreamUtil.readInt(_friendStream);
				for (int i = 0; i < friendLength; ++i) {
					Friend friend = new Friend();
					friend.readFrom(_friendStream);
					this.friendRecords.addElement(friend);
				}
			}
			_friendStream.close();
		}
		// After every load, ints[2] becomes a copy of ints[4], the running total that
		// syncFriendData adds to.
		this.properties.ints[2] = new SecureInt(this.properties.ints[4]);
	}

	/**
	 * The reply holds comma-separated Friend lines. Status 1 goes to pendingRequests, status 3 to
	 * approvedFriends, and any other status is dropped. The returned Vector is the approvedFriends
	 * field itself.
	 */
	public Vector loadFriends() {
		approvedFriends.removeAllElements();
		pendingRequests.removeAllElements();

		try {
			byte[] buf = RalrarexService.fetchBytes("friend/friend_get.php");
			if (buf.length == 0) {
				return approvedFriends;
			}
			String[] friendStrs = StringUtil.splitTrimmed(
					new String(buf), ",");
			for (int i = 0; i < friendStrs.length; ++i) {
				Friend friend = new Friend(friendStrs[i]);
				if (friend.status.getInt() == 1)
					pendingRequests.addElement(friend);
				else if (friend.status.getInt() == 3)
					approvedFriends.addElement(friend);
			}
		} catch (Exception e) {
			// Empties both lists before rethrowing, so a failure never leaves a partly filled list
			// behind.
			approvedFriends.removeAllElements();
			pendingRequests.removeAllElements();
			throw e;
		}
		return approvedFriends;
	}

	/**
	 * Throws a bare Exception without our own ID. The server reply is ignored.
	 */
	public final void applyFriend(String friendId) throws Exception {
		if (!hasFriendId()) {
			throw new Exception();
		}

		RalrarexService.fetchBytes("friend/friend_apply.php"
				+ RalrarexService.buildParam("friendid", friendId) + RalrarexService.buildParam("max",
				String.valueOf(maxRequests)));
	}

	public final void approveFriend(String friendId) throws Exception {
		if (!hasFriendId()) {
			throw new Exception();
		}

		RalrarexService.fetchBytes("friend/friend_approve.php"
				+ RalrarexService.buildParam("friendid=", friendId)
				+ RalrarexService.buildParam("max", String.valueOf(maxRequests)));
	}

	public final void refuseFriend(String friendId) throws Exception {
		if (!hasFriendId()) {
			throw new Exception();
		}

		RalrarexService.fetchBytes("friend/friend_refuse.php"
				+ RalrarexService.buildParam("friendid=", friendId));
	}

	/**
	 * Returns false for null, empty or whitespace-only input, and also when UTF-8 encoding fails
	 * or gives a blank result.
	 */
	private static boolean isEncodable(String s) {
		if (s == null || s.length() == 0 || s.trim().length() == 0) {
			return false;
		}
		try {
			String encoded = URLEncoder.encode(s, "UTF-8");
			return encoded != null && encoded.length() != 0
					&& encoded.trim().length() != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static void initialize() {}

	public static boolean isValidName(String name) {
		return isEncodable(name);
	}

	/**
	 * Always returns a zero-length array.
	 */
	public static byte[] createEmptyPayload() throws IOException {
		ByteArrayOutputStream array = null;
		try {
			array = new ByteArrayOutputStream();
			return array.toByteArray();
		} finally {
			if (array != null) {
				array.close();
			}
		}
	}

	public final void setFriendId(String id) {
		properties.strings[0] = SecureString.of(id);
	}

	/**
	 * Returns an empty string when no base instance exists.
	 */
	public static String getBaseId() {
		RalrarexBase base = RalrarexBase.getInstance();
		if (base == null)
			return "";
		return base.getSessionKey();
	}

	/**
	 * Packs each record list as a count followed by its records into byteArrays, then serializes
	 * properties. This overwrites byteArrays[0] and byteArrays[1] on every call.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream array = null;
		try {
			// playTimeRecords を保存
			array = new ByteArrayOutputStream();
			StreamUtil.writeInt(array, this.playTimeRecords.size());
			for (int i = 0; i < this.playTimeRecords.size(); ++i) {
				FriendPlayTimeData d = this.playTimeRecords.elementAt(i);
				d.writeTo(array);
			}
			this.properties.byteArrays[0] = array.toByteArray();
			array.close();
			// friendRecords を保存
			array = new ByteArrayOutputStream();
			StreamUtil.writeInt(array, this.friendRecords.size());
			for (int i = 0; i < this.friendRecords.size(); ++i) {
				Friend f = this.friendRecords.elementAt(i);
				f.writeTo(array);
			}
			this.properties.byteArrays[1] = array.toByteArray();
			array.close();
		} finally {
			if (array != null) {
				array.close();
			}
		}
		return properties.toBytes();
	}

	/**
	 * Does the same as clearState: both only clear reminderShown and syncPending.
	 */
	public final void resetState() {
		this.resetFlags();
	}

	public final void clearState() {
		this.resetFlags();
	}

	public final String getFriendId() {
		return SecureString.stringOf(properties.strings[0]);
	}

	/**
	 * Guards every server operation here. The apply, approve, refuse and search calls throw
	 * without it, while syncFriendData just returns.
	 */
	public final boolean hasFriendId() {
		return (properties.strings[0] != null
				&& properties.strings[0].length() > 0);
	}

	/**
	 * A zero maxBonusCoins or timeDivisor gives 0 and avoids dividing by zero. Example: ints[3] = 130
	 * with divisor 40 gives 3, capped at maxBonusCoins.
	 */
	public final int getBonusCoins() {
		int avail = 0;
		if (this.maxBonusCoins == 0 || this.timeDivisor == 0) {
			avail = 0;
		} else {
			avail = properties.ints[3].getInt() / this.timeDivisor;
			if (avail > this.maxBonusCoins)
				avail = this.maxBonusCoins;
		}
		return avail;
	}

	public final void syncFriendData() {
		if (!hasFriendId())
			return;

		try {
			this.hasNewFriends = false;
			loadFriends();
			// Approved friends come first, then pending ones; both are matched by ID against
			// playTimeRecords.
			Vector<Friend> approvalList = new Vector<Friend>();
			for (int i = 0; i < approvedFriends.size(); ++i) {
				approvalList.addElement(approvedFriends.elementAt(i));
			}
			for (int i = 0; i < pendingRequests.size(); ++i) {
				approvalList.addElement(pendingRequests.elementAt(i));
			}

			// 承認済みの友達のプレイ時間の増分を合計する
			int diff = 0;
			for (int i = 0; i < approvalList.size(); ++i) {
				Friend friend = approvalList.elementAt(i);
				boolean found = false;
				for (int j = 0; j < this.playTimeRecords.size(); ++j) {
					FriendPlayTimeData record = this.playTimeRecords
							.elementAt(j);
					if (friend.friendId.contentEquals(record.friendId)) {
						found = true;
						// Only approved friends count toward the total, and only an increase
						// counts, though the baseline always moves. Example: a record at 100 with
						// server value 130 adds 30 and stores 130; a later server value of 90 adds
						// nothing and stores 90, so the next rise counts from 90.
						if (friend.status.getInt() == 3) {
							int delta = friend.playTime.getInt()
									- record.playTime.getInt();
							if (delta > 0) {
								diff += delta;
							}
							record.playTime = new SecureInt(friend.playTime);
						}
						// The status is copied even for pending friends, so a record can move from
						// 3 to 1 here.
						record.status = new SecureInt(friend.status);
						break;
					}
				}
				// An unknown approved friend counts with its whole play time; a friend at 50 adds
				// 50 and is also appended to friendRecords. An unknown pending friend gets no
				// record, so it sets hasNewFriends again on every sync.
				if (!found) {
					if (friend.status.getInt() == 3) {
						FriendPlayTimeData record = new FriendPlayTimeData(
								SecureString.stringOf(friend.friendId),
								friend.playTime.getInt(),
								friend.status.getInt());
						this.playTimeRecords.addElement(record);
						diff += friend.playTime.getInt();
						friendRecords.addElement(friend);
					}
					this.hasNewFriends = true;
				}
			}
			// ints[3] and ints[4] grow by the same diff. ints[3] feeds getBonusCoins and tick.
			this.properties.ints[3] = new SecureInt(this.properties.ints[3].getInt() + diff);
			this.properties.ints[4] = new SecureInt(diff + this.properties.ints[4].getInt());
			// 承認済みでなくなった友達の記録を無効にする
			for (int i = 0; i < this.playTimeRecords.size(); ++i) {
				FriendPlayTimeData record = this.playTimeRecords
						.elementAt(i);
				if (record.status.getInt() == 3) {
					boolean found = false;
					for (int j = 0; j < approvedFriends.size(); ++j) {
						Friend friend = approvedFriends
								.elementAt(j);
						if (record.friendId.contentEquals(friend.friendId)) {
							found = true;
							break;
						}
					}
					if (!found) {
						record.status = new SecureInt(-1);
					}
				}
			}
			// Saving happens only after the totals and records are updated. On any exception
			// hasNewFriends is reset and the exception rethrown.
			RalrarexBase.getInstance().save();
		} catch (Exception e) {
			this.hasNewFriends = false;
			throw e;
		}
	}

	public final Friend getSelf() {
		return selfFriend;
	}

	public final void tick() {
		long now = System.currentTimeMillis();
		if (this.lastTickTime == -1) {
			this.secondCounter = 0;
			this.lastTickTime = now;
		}
		
		// At most one step is counted per call, and only after more than 1000 ms. Example: calls
		// every 5 s count one step each, so ints[1] rises every 300 s rather than every 60 s.
		if ((now - this.lastTickTime) > 1000)	// 1秒以上経過
		{
			secondCounter += 1;
			this.lastTickTime = now;
		}

		// 60カウントで ints[1] を1加算
		if (secondCounter >= 60) {
			properties.ints[1] = new SecureInt(this.properties.ints[1].getInt() + 1);
			secondCounter = 0;
		}
		FormManager fmanager = FormManager.getInstance();
		// Shows reminder form 14 while ints[6] is below 10, but only when no sync is pending,
		// records exist and newFriendCoins is above 0.
		if (!this.syncPending && this.friendRecords.size() > 0
				&& this.newFriendCoins > 0) {
			if (this.properties.ints[6].getInt() < 10) {
				fmanager.openForm(new FriendForm(14));
				this.syncPending = true;
			}
		} else if (!this.reminderShown) {
			if (properties.ints[3].getInt() >= this.timeDivisor) {
				fmanager.openForm(new FriendForm(12));
				this.reminderShown = true;
			}
		}
	}

}
