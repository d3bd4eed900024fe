// Stand-in for Google Play licensing: always refuses; no key and no server make it allow.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** checkAccess (obfuscated name): answers "don't allow" at once. */
    public void a(LicenseCheckerCallback callback) {
        callback.b();
    }
}
