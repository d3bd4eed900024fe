/*
 * Plays the registration screen in Japanese. Confirming with no name, and then with only blanks,
 * each shows a message and sends no regist_friend.php. はなこ is then registered with m=0 under base
 * ID 100000001. The list's SOFT1 key leads through state 1 to a new name, さくら, whose request has
 * no m.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import host.Host;

import system.friend.ui.FriendData;

public class FriendNameTest extends FriendPlayer {

	@Test
	public void aNicknameIsRefusedEmptyOrBlankThenRegisteredUnderTheLoginsIdAndChanged() throws Exception {
		Host.setLocale(Locale.JAPAN);
		toTitle();
		openFriends();
		assertTrue(at(0));
		// confirmed with no name, then with blanks only: refused, nothing sent
		game.key("FIRE");
		game.until(() -> message() != null);
		assertEquals("ﾆｯｸﾈｰﾑを入力してください", message());
		press("FIRE", () -> at(0));
		// Two UPs reach the name field, as register does.
		game.key("UP");
		game.key("UP");
		game.key("FIRE");
		game.until(() -> dialog() != null);
		game.type("   ");
		// Two DOWNs reach the confirm button.
		game.key("DOWN");
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> message() != null);
		assertEquals("空白以外で入力してください", message());
		press("FIRE", () -> at(0));
		assertTrue(server.requests().toString(), !asked("regist_friend.php"));

		// the panel marks a typed text with a trailing \\b
		register("はなこ");
		assertTrue(server.requests().toString(), asked("regist_friend.php name=はなこ\b m=0 pid=999 userid=1"));
		assertEquals("はなこ\b", nickname());
		assertEquals("100000001", FriendData.getBaseId());

		// the list's left key: a new name
		game.until(() -> at(2) || at(11));
		// State 11, the help of a first visit, is closed by FIRE to reach the list.
		press("FIRE", () -> at(2));
		game.key("SOFT1");
		game.until(() -> at(1));
		game.key("FIRE");
		game.until(() -> dialog() != null);
		game.type("さくら");
		// On the renaming screen a single DOWN reaches confirm.
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> at(2) && asked("regist_friend.php name=さくら\b pid=999 userid=1"));
		assertEquals("さくら\b", nickname());
	}
}
