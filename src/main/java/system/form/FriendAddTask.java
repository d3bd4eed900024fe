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
				owner.friendData.approveFriend(SecureString.stringOf(owner.friend.friendId));
				owner.nextForm = new FriendForm(7);
				owner.nextForm.friend = owner.friend;
				owner.switchTo(owner.nextForm);
			} catch (Exception exception) {
				owner.switchTo(owner.createErrorForm(Http.takeErrorMessage(), SecureString.stringOf(owner.friend.nickname)));
			}
		} finally {
			owner.finishTask();
		}
	}
}
