/*
 * Refuses the owner form's target friend, syncs the friend data again and closes the form. Any
 * failure switches to a message form with the taken HTTP error and the friend's nickname.
 */
package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

// Background task run for a FriendForm.
final class FriendRefuseTask implements Runnable {
	final FriendForm owner;

	FriendRefuseTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				owner.friendData.refuseFriend(SecureString.stringOf(owner.targetFriend.friendId));
				owner.friendData.syncFriendData();
				owner.close();
			} catch (Exception exception) {
				owner.switchTo(owner.createMessageForm(Http.takeErrorMessage(), SecureString.stringOf(owner.targetFriend.nickname)));
			}
		} finally {
			owner.finishTask();
		}
	}
}
