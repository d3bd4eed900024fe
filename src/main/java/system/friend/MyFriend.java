/*
 * Specializes the friend data with a lazily created singleton, a higher request limit, a larger
 * new-friend coin value, and request and invite texts picked by device language. getInstance
 * stores the object in the inherited static instance field, so FriendData.currentInstance returns
 * this same object after the first call. Coins go to the application data singleton rather than
 * being kept here.
 */
package system.friend;

import java.util.Vector;

import ralrarex.android.util.Language;

import main.AppData;

import system.RalrarexText;
import system.friend.ui.FriendData;

public class MyFriend extends FriendData {
	
	/**
	 * Creates the object on the first call only; the cast works only if no other FriendData
	 * subclass filled instance first.
	 */
	public static MyFriend getInstance() {
		if (instance == null) {
			instance = new MyFriend();
		}
		return (MyFriend) instance;
	}

	public static void addCoins(int coins) {
		AppData.getInstance().addMoney(coins);
	}

	protected MyFriend() {
		this.maxRequests = 10;
		// Both branches give title and subject the same text. The invite text keeps the <0>
		// placeholder for the player's ID and then appends the download link.
		if (Language.isJapanese()) {
			requestTitle = requestSubject = RalrarexText
					.localize("フレンド申請 ソーシャル夢物語");
			requestBody = RalrarexText
					.localize("ソーシャル夢物語for Androidで\nフレンド申請したよ!\n承認してね。");
			inviteText = RalrarexText
					.localize("ソーシャル夢物語for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n")
					+ "http://portal.example/friend/?gm=999&dl=store";
		} else {
			requestTitle = requestSubject = RalrarexText
					.localize("Friend Request (Dream House Days)");
			requestBody = RalrarexText
					.localize("I'd like to be friends in Dream House Days for Android. "
							+ "Please approve my request!");
			inviteText = RalrarexText
					.localize("Try Dream House Days for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>")
					+ "http://portal.example/friend/?gm=999&dl=store";
		}
		// getBonusCoins gives one coin per 40 in ints[3], capped at 20, so the cap is reached
		// at 800.
		this.timeDivisor = 40;
		this.maxBonusCoins = 20;
		this.newFriendCoins = 2;
	}

	/**
	 * Final, so no further subclass can replace the server fetch; the behaviour is exactly that of
	 * FriendData.loadFriends.
	 */
	@Override
	public final Vector loadFriends() {
		return super.loadFriends();
	}

}
