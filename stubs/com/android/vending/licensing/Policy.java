// Stand-in for Google Play licensing: the policy type a LicenseChecker is built with.
package com.android.vending.licensing;

public interface Policy {
}
