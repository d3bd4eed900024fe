// Stand-in for Google Play licensing: the strict policy (it decides nothing here; the checker always refuses).
package com.android.vending.licensing;

public class StrictPolicy implements Policy {
}
