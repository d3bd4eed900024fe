// Stand-in for the Lobi SDK core: keeps the set-up context and the account the game signs up.
package com.melvodor.lobi.sdk;

import android.content.Context;

public final class LobiCore {

    private static Context context;
    private static String userName;

    private LobiCore() {
    }

    /** Set-up; may be repeated (LobiMain calls it on every resume). */
    public static synchronized void setup(Context appContext) {
        context = appContext;
    }

    /** True once an account has been signed up (LobiCoreAPI.signupWithBaseName). */
    public static synchronized boolean isSignedIn() {
        return userName != null;
    }

    /** Stand-in plumbing: the set-up context, or null before setup. */
    public static synchronized Context getContext() {
        return context;
    }

    /** Stand-in plumbing: the signed-up account's name, or null. */
    public static synchronized String getUserName() {
        return userName;
    }

    static synchronized void signIn(String name) {
        userName = name;
    }
}
