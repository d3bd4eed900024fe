package net.pelratra.android.kairoclub;

import java.net.URLEncoder;
import java.util.Locale;

import form.SubForm;

import host.Host;
import host.Web;

import ralrarex.android.util.SecureString;

import surface.GameView;

import system.form.FriendForm;
import system.friend.MyFriend;
import system.friend.ui.FriendData;

/** A test that plays the friend screens from the title; other players call the server stand-in as their clients would. */
public abstract class FriendPlayer extends Player {

	/** Whether the server stand-in received a request that starts so ("friend_get.php pid=999 userid=1"). */
	protected boolean asked(String request) {
		return server.requests().stream().anyMatch(line -> line.startsWith(request));
	}

	/** Whether the friend screen in front is in that state. */
	protected boolean at(int state) {
		return game.front() instanceof FriendForm && ((FriendForm) game.front()).state == state;
	}

	/** The text of the message pop-up in front, or null. */
	protected String message() {
		if (!(game.front() instanceof SubForm)) {
			return null;
		}
		try {
			java.lang.reflect.Field text = SubForm.class.getDeclaredField("messageText");
			text.setAccessible(true);
			return (String) text.get(game.front());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The player's stored nickname. */
	protected static String nickname() {
		return SecureString.stringOf(MyFriend.getInstance().properties.strings[0]);
	}

	/** From the title: taps the friend button. */
	protected void openFriends() throws Exception {
		game.touch(120, GameView.getInstance().getHeight() - 22, 100);
		game.until(() -> game.front() instanceof FriendForm);
		// its first frames load its art before they take keys
		game.idle(5 * host.Game.FRAME);
	}

	/** On the registration screen: enters the nickname and confirms it; on to the list, once its first sync is done. */
	protected void register(String name) throws Exception {
		game.key("UP");
		game.key("UP");
		game.key("FIRE");
		game.until(() -> dialog() != null);
		game.type(name);
		game.key("DOWN");
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> asked("friend_get.php") && (at(2) || at(11)));
	}

	/** From the list's first, empty slot: searches the ID, asks that player, and back to the list. */
	protected void ask(String id) throws Exception {
		game.key("FIRE");
		game.until(() -> at(3));
		game.key("FIRE");
		game.until(() -> dialog() != null);
		game.type(id);
		game.key("DOWN");
		game.key("FIRE");
		game.until(() -> at(4) && asked("friend_search.php friendid=" + id));
		game.key("FIRE");
		game.until(() -> at(5) && asked("friend_apply.php friendid=" + id + " max=10"));
		game.key("RIGHT");
		game.key("FIRE");
		game.until(() -> at(3));
		press("SOFT2", () -> at(2));
	}

	/** Another player's client: logs in as userid, registers a nickname with its play minutes; answers its friend ID. */
	/**
	 * In Japanese, from the title: はなこ registers, たろう (95 minutes of play) asks her and she
	 * approves; her list, synced again, holds him. Her friend data, once he is in.
	 */
	protected MyFriend friendOfNinetyFiveMinutes() throws Exception {
		Host.setLocale(Locale.JAPAN);
		String taro = player("p2", "たろう", 95);
		toTitle();
		openFriends();
		register("はなこ");
		press("FIRE", () -> at(2));
		ask(taro);
		call("p2", "friend_approve.php?friendid=" + FriendData.getBaseId() + "&max=10");
		// the list's sync finds the new friend and his 95 minutes of play
		press("SOFT2", () -> !at(2));
		openFriends();
		MyFriend friends = MyFriend.getInstance();
		game.until(() -> friends.friendRecords.size() == 1);
		return friends;
	}

	protected static String player(String userid, String name, int minutes) throws Exception {
		String friendId = Web.get("http://server.example/android/login.php?userid=" + userid).split("\n")[4];
		call(userid, "regist_friend.php?name=" + URLEncoder.encode(name, "UTF-8") + "&m=" + minutes);
		return friendId;
	}

	/** Another player's client calls friend/ENDPOINT (with its query) as userid; answers the reply. */
	protected static String call(String userid, String endpoint) throws Exception {
		return Web.get("http://server.example/android/friend/" + endpoint + (endpoint.contains("?") ? "&" : "?") + "userid=" + userid);
	}
}
