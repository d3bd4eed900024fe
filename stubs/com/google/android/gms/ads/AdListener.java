// Stand-in for the Google Mobile Ads SDK: ad event callbacks, under both the clear and the obfuscated
// names the code overrides. Every callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Ad loaded (obfuscated name). Never called: no ad ever loads. */
    public void a() {
    }

    /** Ad closed (obfuscated name). Never called: no ad is ever shown. */
    public void c() {
    }

    /** Ad loaded. Never called: no ad ever loads. */
    public void onAdLoaded() {
    }

    /** The only callback this stand-in makes: every load fails at once. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Ad closed. Never called: no ad is ever shown. */
    public void onAdClosed() {
    }
}
