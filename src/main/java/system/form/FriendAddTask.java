/*
 * Approves the owner's target friend, then switches to a new FriendForm(7) carrying the same
 * target; any exception instead shows the HTTP error message with the friend's nickname.
 */
package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

// Background task run for a FriendForm.
final class FriendAddTask implements Runnable {
	final FriendForm owner;

	FriendAddTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				owner.friendData.approveFriend(SecureString.stringOf(owner.targetFriend.friendId));
				owner.nextForm = new FriendForm(7);
				owner.nextForm.targetFriend = owner.targetFriend;
				owner.switchTo(owner.nextForm);
			} catch (Exception exception) {
				owner.switchTo(owner.createMessageForm(Http.takeErrorMessage(), SecureString.stringOf(owner.targetFriend.nickname)));
			}
		} finally {
			// Runs after either branch, so the owner's task always ends.
			owner.finishTask();
		}
	}
}
