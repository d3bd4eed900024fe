/*
 * Checks that the Japanese set-up leaves the game's notification manager enabled, then calls the
 * receiver directly with request code 7 and type 1. With the game not in front it posts
 * notification 7 with a Japanese title, and its tap intent is kept. After that intent starts the
 * game and the title is reached, the same broadcast posts nothing.
 */
package net.pelratra.android.kairoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ext.util.Notifier;

import form.TitleForm;

import host.Host;

public class NotificationTest extends Player {

	@Test
	public void japaneseSetUpEnablesNotificationsAndOneIsPostedUnlessMainIsInFrontWhichItsTapOpens() throws Exception {
		Host.setLocale(Locale.JAPAN);
		game.idle(200);
		assertTrue(ext.util.NotificationManager.getInstance().isEnabled());
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent broadcast = new Intent(app, Notifier.NotificationReceiver.class);
		// The id 7 that getNotification looks up below matches the requestCode extra.
		broadcast.putExtra("enable", true).putExtra("requestCode", 7).putExtra("type", 1);

		new Notifier.NotificationReceiver().onReceive(app, broadcast);
		assertEquals("企画が出来ました", shadowOf(shadowOf(notifications).getNotification(7)).getContentTitle());
		Intent tap = shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent();

		// Clearing first makes the final null check depend only on the second broadcast, not on
		// the notification already posted.
		notifications.cancelAll();
		game.start(tap);
		game.until(() -> game.front() instanceof TitleForm);
		new Notifier.NotificationReceiver().onReceive(app, broadcast);
		assertNull(shadowOf(notifications).getNotification(7));
	}
}
