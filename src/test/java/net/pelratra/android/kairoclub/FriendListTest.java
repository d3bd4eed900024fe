/*
 * Plays the friend list in Japanese. はなこ registers, and on her first visit the help (state 11)
 * lies over an empty list. After たろう's client applies to her ID, a second visit sends a new
 * friend_get.php sync and shows him as a pending request, with no help. Then the list's bottom row
 * copies her ID to the clipboard and starts a send intent whose text carries that ID.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

import org.junit.Test;

import host.Host;

import ralrarex.android.util.SecureString;

import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;

public class FriendListTest extends FriendPlayer {

	/**
	 * Each friend gives its nickname text followed at once by its play minutes, and the friends
	 * are joined by spaces; the trim makes an empty vector give "".
	 */
	private static String names(java.util.Vector<Friend> friends) {
		StringBuilder out = new StringBuilder();
		for (Friend friend : friends) {
			out.append(SecureString.stringOf(friend.nickname)).append(friend.playTime.getInt()).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void theListIsSyncedHelpShowsOnlyOnTheFirstVisitAndTheIdIsCopiedAndSharedByMail() throws Exception {
		Host.setLocale(Locale.JAPAN);
		player("p2", "たろう", 95);
		toTitle();
		openFriends();
		register("はなこ");
		String me = FriendData.getBaseId();
		// the first visit: help over the list, which has nobody yet
		MyFriend friends = MyFriend.getInstance();
		game.until(() -> at(11));
		// The two strings join to "" only when both the pending and the approved vectors are
		// empty.
		assertEquals("", names(friends.pendingRequests) + names(friends.approvedFriends));
		press("FIRE", () -> at(2));
		press("SOFT2", () -> !at(2));

		// たろう asks: the next visit syncs him in, without help
		call("p2", "friend_apply.php?friendid=" + me + "&max=10");
		// Counts the sync requests so far, so the loop below can tell when the next visit sends a
		// new one.
		int gets = (int) server.requests().stream().filter(line -> line.startsWith("friend_get.php")).count();
		openFriends();
		// Waits at most 40 rounds of 50 ms (2 seconds) for that new friend_get.php; state 11 must
		// not appear meanwhile, which shows the help does not come back.
		for (int frame = 0; frame < 40 && server.requests().stream().filter(line -> line.startsWith("friend_get.php")).count() == gets; frame++) {
			assertFalse(at(11));
			game.idle(50);
		}
		game.until(() -> friends.pendingRequests.size() == 1);
		// The nickname "たろう\b" followed by his 95 minutes of play.
		assertEquals("たろう\b95", names(friends.pendingRequests));
		assertTrue(at(2));

		// the bottom row: copy the ID, then send it by mail
		game.key("UP");
		game.key("FIRE");
		ClipboardManager clipboard = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		game.until(() -> clipboard.hasPrimaryClip());
		assertEquals(me, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		game.key("RIGHT");
		game.key("FIRE");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// a mail app takes sent plain text
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
		// The package manager knows no activity for the intent until one is added here, so
		// resolveActivity has something to match.
		shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(mailer);
		IntentFilter sent = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		sent.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(mailer, sent);
		assertEquals(mailer, mail.resolveActivity(game.activity.getPackageManager()));
		// The assertion message is the sent text itself, so a failure shows what was actually
		// sent.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("ID：「" + me + "」"));
	}
}
