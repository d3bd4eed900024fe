/*
 * Syncs the owner's friend data and makes the first pending request the target, or closes the form
 * when none is pending; any failure switches to an error message, and finishTask runs in every
 * case.
 */
package system.form;

import ralrarex.android.io.Http;


// Background task run for a FriendForm.
final class FriendLoadTask implements Runnable {
	final FriendForm owner;

	FriendLoadTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				owner.friendData.syncFriendData();
				if (owner.friendData.pendingRequests.size() > 0) {
					owner.targetFriend = owner.friendData.pendingRequests
							.firstElement();
				} else {
					owner.close();
				}
			} catch (Exception exception) {
				owner.switchTo(owner.createMessageForm(Http.takeErrorMessage(), null));
			}
		} finally {
			owner.finishTask();
		}
	}
}
