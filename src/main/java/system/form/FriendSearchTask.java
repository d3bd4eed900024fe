/*
 * Looks up a friend by the id entered in the owner form and shows the result in a new FriendForm.
 * A failed lookup shows the HTTP error with no name, since no friend was found.
 */
package system.form;

import ralrarex.android.io.Http;

import system.friend.ui.Friend;

// Background task run for a FriendForm.
final class FriendSearchTask implements Runnable {
	final FriendForm owner;

	FriendSearchTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				Friend friend = owner.friendData.searchFriend(owner.friendId);
				FriendForm form = new FriendForm(4);
				form.targetFriend = friend;
				owner.switchTo(form);
			} catch (Exception exception) {
				owner.switchTo(owner.createMessageForm(Http.takeErrorMessage(), null));
			}
		} finally {
			owner.finishTask();
		}
	}
}
