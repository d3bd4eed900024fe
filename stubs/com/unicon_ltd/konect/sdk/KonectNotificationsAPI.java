// Stand-in for the Konect notification SDK: accepts set-up and, as the SDK does once the device is
// registered, calls the callback's success method back on the main looper. Obfuscated names kept.
package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class KonectNotificationsAPI {

    private KonectNotificationsAPI() {
    }

    /**
     * Initialize: registers the device. Registration always succeeds here; the callback hears of
     * it on the main looper, after this call has returned.
     */
    public static void a(Context context, final IKonectNotificationsCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a();
            }
        });
    }

    /** Turns the SDK's own notifications on or off: the stand-in shows none of its own. */
    public static void a(boolean on) {
    }

    /** Turns the SDK's own notifications on: the stand-in shows none of its own. */
    public static void b() {
    }
}
