/*
 * Registers the typed name and stores it as the first of the friend data's strings, then saves and
 * closes. A failure reopens the form from createForm.
 */
package system.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureString;

import system.friend.ui.FriendData;

// Background task run for a FriendForm.
final class FriendRenameTask implements Runnable {
	final FriendForm owner;

	FriendRenameTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				// The name is stored locally only if registration returns without throwing.
				FriendData.registerFriend(
						owner.inputText, -1L);
				owner.friendData.properties.strings[0] = SecureString
						.of(owner.inputText);
				RalrarexBase.getInstance().save();
				owner.close();
			} catch (Exception exception) {
				owner.switchTo(owner.createForm());
			}
		} finally {
			owner.finishTask();
		}
	}
}
