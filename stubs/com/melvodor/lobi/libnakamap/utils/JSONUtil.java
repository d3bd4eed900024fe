// Stand-in for the Lobi SDK's JSON helpers.
package com.melvodor.lobi.libnakamap.utils;

import org.json.JSONObject;

public final class JSONUtil {

    private JSONUtil() {
    }

    /** The value under key as text; defaultValue when the object is null or has no such value. */
    public static String getString(JSONObject object, String key, String defaultValue) {
        return object == null || object.isNull(key) ? defaultValue : object.optString(key, defaultValue);
    }
}
