// Stand-in for the Google Mobile Ads SDK: a full-screen ad that never loads; every load fails at once.
// Offered under both the clear names and the obfuscated a(...) names the code calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    /** Error code passed on failure (the SDK's network error). */
    private static final int NETWORK_ERROR = 2;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** setAdListener (obfuscated name). */
    public void a(AdListener listener) {
        setAdListener(listener);
    }

    /** Reports failure at once to the listener set so far, if any. */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(NETWORK_ERROR);
        }
    }

    /** loadAd (obfuscated name). */
    public void a(AdRequest request) {
        loadAd(request);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
