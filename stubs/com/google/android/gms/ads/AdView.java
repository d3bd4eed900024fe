// Stand-in for the Google Mobile Ads SDK: a banner view that stays empty; every load fails at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    /** Error code passed on failure (the SDK's network error). */
    private static final int NETWORK_ERROR = 2;

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports failure at once to the listener set so far, if any. */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(NETWORK_ERROR);
        }
    }
}
