// Stand-in for the Lobi SDK's install id: a random UUID made on first use and kept in the shared
// preferences "lobi_device"; handed to the callback before getUUID returns.
package com.melvodor.lobi.libnakamap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceUUID {

    public interface OnGetUUID {
        void onGetUUID(String uuid);
    }

    private DeviceUUID() {
    }

    public static void getUUID(Context context, OnGetUUID callback) {
        SharedPreferences preferences = context.getSharedPreferences("lobi_device", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }
        callback.onGetUUID(uuid);
    }
}
