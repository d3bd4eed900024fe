/*
 * Registers the typed id using the owner's friend data value ints[1], stores it as the friend id,
 * saves the game and closes the form; any exception instead switches to owner.createForm(), and
 * finishTask always runs.
 */
package system.form;

import form.FormManager;

import ralrarex.android.system.RalrarexBase;

import system.friend.ui.FriendData;

// Background task run for a FriendForm.
final class FriendSaveTask implements Runnable {
	final FriendForm owner;

	FriendSaveTask(FriendForm owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			try {
				FriendData.registerFriend(owner.inputText, owner.friendData.properties.ints[1].getInt());
				owner.friendData.setFriendId(owner.inputText);
				RalrarexBase.getInstance().save();
				FormManager formManager = FormManager.getInstance();
				boolean found = false;
				// A FriendForm(2) is opened only when no form held by the manager has priority 0.
				for (int i = 0; i < formManager.getFormCount(); i++) {
					if (formManager.getForm(i).getPriority() == 0) {
						found = true;
						break;
					}
				}
				if (!found) {
					owner.switchTo(new FriendForm(2));
				}
				owner.close();
			} catch (Exception exception) {
				owner.switchTo(owner.createForm());
			}
		} finally {
			owner.finishTask();
		}
	}
}
