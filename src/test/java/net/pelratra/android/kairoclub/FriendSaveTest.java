package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureString;

import system.friend.MyFriend;
import system.friend.ui.FriendData;

public class FriendSaveTest extends FriendPlayer {

	private static String state(MyFriend friends) {
		StringBuilder out = new StringBuilder(SecureString.stringOf(friends.properties.strings[0]));
		for (int i = 0; i < 7; i++) {
			out.append(' ').append(friends.properties.ints[i].getInt());
		}
		out.append(" records ").append(friends.friendRecords.size());
		return out.toString();
	}

	@Test
	public void theNicknameTheFriendsPlayTimeAndTheUnpaidBonusesAreSavedAndLoadedWithTheServiceState() throws Exception {
		MyFriend friends = friendOfNinetyFiveMinutes();
		String saved = state(friends);
		assertTrue(saved, saved.startsWith("はなこ\b 1 0 0 95 95 0 0 records 1"));
		game.stop();

		// another start in a new process: the service and the friend data are made anew and loaded from the save
		for (Class<?> type : new Class<?>[] {RalrarexBase.class, FriendData.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		toTitle();
		MyFriend loaded = MyFriend.getInstance();
		assertTrue(loaded != friends);
		// ints[2] takes the loaded total of ints[4]
		assertEquals(saved.replace(" 1 0 0 95 95 ", " 1 0 95 95 95 "), state(loaded));
		assertEquals("たろう\b", SecureString.stringOf(loaded.friendRecords.get(0).nickname));
		// the friend's play time as last seen: no second bonus for the same 95 minutes on the next sync
		openFriends();
		game.until(() -> loaded.approvedFriends.size() == 1 && asked("friend_get.php"));
		game.idle(10 * host.Game.FRAME);
		assertEquals(95, loaded.properties.ints[3].getInt());
	}
}
