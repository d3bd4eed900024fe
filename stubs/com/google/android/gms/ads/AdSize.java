// Stand-in for the Google Mobile Ads SDK: ad sizes. Only the banner size the code uses exists.
package com.google.android.gms.ads;

public final class AdSize {

    /** The banner size (obfuscated name of BANNER). */
    public static final AdSize a = new AdSize();

    private AdSize() {
    }
}
