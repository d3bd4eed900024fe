// Stand-in for Google Play licensing: the result callback, under the obfuscated names the code implements.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** Allow. */
    void a();

    /** The reason for the result. */
    void a(int reason);

    /** Application error. */
    void a(ApplicationErrorCode errorCode);

    /** Don't allow. */
    void b();

    /** Application error codes. None is ever reported: the checker always refuses. */
    enum ApplicationErrorCode {
    }
}
