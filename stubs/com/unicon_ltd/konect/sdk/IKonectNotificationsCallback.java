// Stand-in for the Konect notification SDK's callback interface (obfuscated name a() kept).
package com.unicon_ltd.konect.sdk;

public interface IKonectNotificationsCallback {

    /** The device was registered for notifications. */
    void a();
}
