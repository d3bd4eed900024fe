package system.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.SecureInt;

import system.friend.ui.FriendData;

final class FriendSyncTask implements Runnable {
	FriendSyncTask(FriendForm form) {
		this.form = form;
	}
	@Override
	public final void run() {
		try {
			// データを保存する。
			RalrarexBase.getInstance().save();
			int registered = form.friendData.registeredMinutes.getInt();
			// Register only when the registered minutes differ from property slot 1; copying that
			// slot into registeredMinutes below stops a repeat on the next run.
			if (registered != form.friendData.properties.ints[1].getInt()) {
				/* *
				 * 選択中のフレンドを登録する。
				 * */
				FriendData.registerFriend(
					null,
					form.friendData.properties.ints[1].getInt()
				);
				form.friendData.registeredMinutes = new SecureInt(
					form.friendData.properties.ints[1]
				);
			}
			// フレンドデータを同期する。
			form.friendData.syncFriendData();
			// 最終同期時間を更新する。
			form.lastUpdateTime = ClockTime.getTime();
		} catch (Exception err) {
			form.switchTo(
				form.createForm()
			);
			// On failure the form closes after the error is shown, and finishTask still runs from
			// finally.
			form.close();
		} finally {
			form.finishTask();
		}
	}
	final FriendForm form;
}
