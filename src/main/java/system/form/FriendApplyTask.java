/*
 * As a Runnable, sends a friend request for the owner's target friend. On success it opens a new
 * FriendForm for that friend and closes the owner. On failure it shows the taken HTTP error with
 * the friend's nickname.
 */
package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

// Background task run for a FriendForm.
final class FriendApplyTask implements Runnable {
	final FriendForm owner;

	FriendApplyTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				owner.friendData.applyFriend(SecureString.stringOf(owner.targetFriend.friendId));
				FriendForm form = new FriendForm(5);
				form.targetFriend = owner.targetFriend;
				owner.switchTo(form);
				owner.close();
			} catch (Exception exception) {
				owner.switchTo(owner.createMessageForm(Http.takeErrorMessage(), SecureString.stringOf(owner.targetFriend.nickname)));
			}
		} finally {
			// Runs after success and failure alike, so the owner's task is always finished.
			owner.finishTask();
		}
	}
}
