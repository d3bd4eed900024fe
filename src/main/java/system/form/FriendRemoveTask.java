package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

// Background task run for a FriendForm.
final class FriendRemoveTask implements Runnable {
	final FriendForm owner;

	FriendRemoveTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				owner.friendData.applyFriend(SecureString.stringOf(owner.friend.friendId));
				FriendForm form = new FriendForm(5);
				form.friend = owner.friend;
				owner.switchTo(form);
				owner.onApplySucceeded();
			} catch (Exception exception) {
				owner.switchTo(owner.createErrorForm(Http.takeErrorMessage(), SecureString.stringOf(owner.friend.nickname)));
			}
		} finally {
			owner.finishTask();
		}
	}
}
