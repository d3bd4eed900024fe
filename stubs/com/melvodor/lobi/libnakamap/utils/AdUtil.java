// Stand-in for the Lobi SDK's ad helpers: the token ads are asked with, and the links an ad page
// sends to the SDK ("lobiad://resize?width=W&height=H[&type=T]" sizes the banner, "lobiad://hide"
// hides it), and "intent:" links, which start the activity they describe.
package com.melvodor.lobi.libnakamap.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melvodor.lobi.libnakamap.components.AdComponent;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;

public final class AdUtil {

    private AdUtil() {
    }

    /** The signed-in user's token, or "" when nobody is signed in. */
    public static String getUserToken() {
        return AccountDatastore.getCurrentUser() == null ? "" : AccountDatastore.getCurrentUser().getToken();
    }

    /** Handles a banner command link on the banner; true when the link was one. */
    public static boolean shouldOverrideUrlLoadingByAdBanner(String url, AdComponent banner) {
        Uri uri = Uri.parse(url);
        if (!"lobiad".equals(uri.getScheme())) {
            return false;
        }
        if ("resize".equals(uri.getHost())) {
            banner.setType(uri.getQueryParameter("type"));
            banner.resizeWebView(Integer.parseInt(uri.getQueryParameter("width")), Integer.parseInt(uri.getQueryParameter("height")));
        } else if ("hide".equals(uri.getHost())) {
            banner.startHidingWebView();
        }
        return true;
    }

    /** Starts an "intent:" link's activity from activity (the web view's when null); true when the link was one. */
    public static boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url) {
        if (!url.startsWith("intent:")) {
            return false;
        }
        Context from = activity != null ? activity : webView.getContext();
        try {
            from.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (java.net.URISyntaxException | ActivityNotFoundException e) {
            Log.w("lobi-ad", "cannot open " + url);
        }
        return true;
    }
}
