package system.form;

import ralrarex.android.io.Http;
import ralrarex.android.util.SecureString;

final class FriendDeleteTask implements Runnable {
	FriendDeleteTask(FriendForm form) {
		this.form = form;
	}
	@Override
	public final void run() {
		try {
			// Refuse first so the sync below already includes the refusal.
			form.friendData.refuseFriend(SecureString.stringOf(form.targetFriend.friendId));
			// 同期処理を行う。
			form.friendData.syncFriendData();
			// フォームを閉じる。
			form.close();
		} catch (Exception err) {
			form.switchTo(form.createMessageForm(
				Http.takeErrorMessage(),
				SecureString.stringOf(form.targetFriend.nickname)
			));
		} finally {
			// finishTask sits in finally so the loading state ends whether the refusal succeeds or
			// throws.
			form.finishTask();
		}
	}
	final FriendForm form;
}
