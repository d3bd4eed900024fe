/*
 * Posts local notifications when a broadcast arrives for a scheduled entry. NotificationReceiver
 * checks the intent's enable, requestCode and type extras and builds a notification from the
 * messages row chosen by type. It posts that notification under requestCode, then drops matching
 * entries from the shared sPendingNotify list. The static activity field is set outside this
 * class; when it holds a Main instance, the receiver posts nothing.
 */
package ext.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Vector;

import ralrarex.android.util.Log;

import net.pelratra.android.kairoclub.Main;

public class Notifier {

	public static Activity activity;

	/**
	 * One row per notification type, read as ticker, title and body text; a type extra outside 0
	 * to 3 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[][] messages = {
			{ "スタミナ全快", "スタミナが満杯になりました", "ゲームをつくろう" },
			{ "企画書到着", "企画が出来ました", "名作の予感も…" },
			{ "ﾌﾟﾗｯﾄﾌｫｰﾑ開発完了", "プラットフォームができました", "ついに完了!" },
			{ "ｽｹｼﾞｭｰﾙ完了", "スケジュール完了!", "社長から話があるようです。" } };

	// 予約中の通知
	private static Vector<NotificationEntry> sPendingNotify = new Vector<NotificationEntry>();

	protected Notifier() {
	}

	public static class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((activity != null) && (activity.getClass() == Main.class)) {
				// アクティビティがMainの場合は通知しない
				Log.notifyListener();
				return;
			}

			// Each required extra is checked in turn. A disabled or missing value reads back as
			// false or -1, and the call then ends after Log.notifyListener without posting
			// anything.
			final boolean enable = intent.getBooleanExtra("enable", false);
			if (enable == false) {
				Log.notifyListener();
				return;
			}

			final int requestCode = intent.getIntExtra("requestCode", -1);
			if (requestCode == -1) {
				Log.notifyListener();
				return;
			}

			final int type = intent.getIntExtra("type", -1);
			if (type == -1) {
				Log.notifyListener();
				return;
			}

			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode,
					new Intent(context, Main.class).setAction(Intent.ACTION_MAIN), PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context.getApplicationContext());
			builder.setContentIntent(contentIntent);
			builder.setTicker(messages[type][0]);
			builder.setSmallIcon(2130837523);
			builder.setContentTitle(messages[type][1]);
			builder.setContentText(messages[type][2]);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);

			// 通知
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Because requestCode is also the notification id, a later broadcast with the same
			// code replaces the earlier notification instead of adding a second one.
			manager.notify(requestCode, builder.build());

			// 該当エントリーを削除する
			if (sPendingNotify != null) {
				for (int i = 0; i < sPendingNotify.size(); i++) {
					final NotificationEntry entry = sPendingNotify.elementAt(i);
					if (entry.intent.getIntExtra("requestCode", -1) == requestCode) {
						sPendingNotify.removeElementAt(i);
					}
				}
			}
		}
	}

	final class NotificationEntry {
		public Intent intent;
	}
}
