/*
 * はなこ searches for and asks たろう and じろう; through their own clients he approves and he refuses. A
 * new sync then holds only たろう as approved, with nothing pending. Deleting him through states 8
 * and 9 sends friend_refuse.php for his ID, and his own friend_get.php no longer lists her.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import host.Host;

import ralrarex.android.util.SecureString;

import system.friend.MyFriend;
import system.friend.ui.FriendData;

public class FriendRequestTest extends FriendPlayer {

	@Test
	public void aSearchedPlayerIsAskedApprovesOrRefusesAndAFriendIsDeleted() throws Exception {
		Host.setLocale(Locale.JAPAN);
		String taro = player("p2", "たろう", 95);
		String jiro = player("p3", "じろう", 10);
		toTitle();
		openFriends();
		register("はなこ");
		String me = FriendData.getBaseId();
		press("FIRE", () -> at(2));

		// たろう approves, じろう refuses
		ask(taro);
		assertTrue(call("p2", "friend_approve.php?friendid=" + me + "&max=10").startsWith("OK"));
		ask(jiro);
		// A refusal needs only her ID, with no max.
		assertTrue(call("p3", "friend_refuse.php?friendid=" + me).startsWith("OK"));

		// the list, synced again: たろう only
		press("SOFT2", () -> !at(2));
		openFriends();
		MyFriend friends = MyFriend.getInstance();
		game.until(() -> friends.approvedFriends.size() == 1);
		assertEquals("たろう\b", SecureString.stringOf(friends.approvedFriends.get(0).nickname));
		assertEquals(0, friends.pendingRequests.size());

		// deleted, on both sides
		game.key("FIRE");
		game.until(() -> at(8));
		game.key("FIRE");
		game.until(() -> at(9));
		game.key("FIRE");
		game.until(() -> at(2) && asked("friend_refuse.php friendid=" + taro) && friends.approvedFriends.isEmpty());
		assertFalse(call("p2", "friend_get.php").contains(me));
	}
}
