// Stand-in for the Lobi SDK core API: sign-up keeps the account and answers success on the main looper.
package com.melvodor.lobi.sdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class LobiCoreAPI {

    /** Answer codes: 0 success, 3 the SDK is not set up. */
    private static final int SUCCESS = 0;
    private static final int FATAL_ERROR = 3;

    public interface APICallback {
        void onResult(int code, JSONObject response);
    }

    private LobiCoreAPI() {
    }

    /**
     * Signs up an account named baseName (an account already signed up is kept) and answers
     * {"user":{"name":...}}; before LobiCore.setup it answers code 3.
     */
    public static void signupWithBaseName(String baseName, APICallback callback) {
        if (LobiCore.getContext() == null) {
            answer(callback, FATAL_ERROR, json("error", "LobiCore.setup has not been called"));
            return;
        }
        if (!LobiCore.isSignedIn()) {
            LobiCore.signIn(baseName);
        }
        JSONObject response = new JSONObject();
        try {
            response.put("user", json("name", LobiCore.getUserName()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(callback, SUCCESS, response);
    }

    /** Stand-in plumbing: calls the callback back on the main looper, as the SDK answers. */
    public static void answer(final APICallback callback, final int code, final JSONObject response) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, response);
            }
        });
    }

    /** Stand-in plumbing: {key: value}. */
    public static JSONObject json(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
