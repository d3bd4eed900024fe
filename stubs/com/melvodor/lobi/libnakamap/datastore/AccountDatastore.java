// Stand-in for the Lobi SDK's account datastore: the signed-in user, kept in memory, and the
// account's settings and timestamps, kept in the shared preferences "lobi_account" of the context
// LobiCore was set up with.
package com.melvodor.lobi.libnakamap.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;

public final class AccountDatastore {

    private static UserValue sCurrentUser;

    private AccountDatastore() {
    }

    public static synchronized UserValue getCurrentUser() {
        return sCurrentUser;
    }

    public static synchronized void setCurrentUser(UserValue user) {
        sCurrentUser = user;
    }

    /** The number stored under (key1, key2), or defaultValue. */
    public static long getKKValue(String key1, String key2, long defaultValue) {
        return preferences().getLong(key1 + "/" + key2, defaultValue);
    }

    public static void setKKValue(String key1, String key2, long value) {
        preferences().edit().putLong(key1 + "/" + key2, value).commit();
    }

    public static void deleteKKValue(String key1, String key2) {
        preferences().edit().remove(key1 + "/" + key2).commit();
    }

    public static void setValue(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences preferences() {
        return LobiCore.getContext().getSharedPreferences("lobi_account", Context.MODE_PRIVATE);
    }
}
