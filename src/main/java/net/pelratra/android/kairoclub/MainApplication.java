/*
 * Initializes the notification SDK at process start with a NotificationsCallback, then calls
 * a(false) when the language is English and b() otherwise.
 */
package net.pelratra.android.kairoclub;

import android.app.Application;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import ralrarex.android.util.Language;

public class MainApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();

        /**
         * Initialize Konect SDK
         */
        KonectNotificationsAPI.a(this, new NotificationsCallback());

        if (Language.isEnglish()) {
            KonectNotificationsAPI.a(false);
        } else {
            KonectNotificationsAPI.b();
        }
    }
}
