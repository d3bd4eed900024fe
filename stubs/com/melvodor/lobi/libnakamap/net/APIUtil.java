// Stand-in for the Lobi SDK's API helpers: builds a request URI.
package com.melvodor.lobi.libnakamap.net;

import android.net.Uri;

import java.util.Map;

public final class APIUtil {

    private APIUtil() {
    }

    /** endpoint + path, with params as the query. */
    public static Uri.Builder uriBuilderFactory(String endpoint, String path, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(endpoint + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder;
    }
}
