/*
 * Turns on the notification manager when the SDK calls a(), unless the language is English, in
 * which case the call does nothing.
 */
package net.pelratra.android.kairoclub;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import ext.util.NotificationManager;

import ralrarex.android.util.Language;

public class NotificationsCallback implements IKonectNotificationsCallback {
        @Override
        public final void a() {
            if (!Language.isEnglish()) {
                NotificationManager.setEnabled(true);
            }
        }
}
