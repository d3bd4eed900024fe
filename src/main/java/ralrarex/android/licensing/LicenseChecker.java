/*
 * Wraps a license checker built with a StrictPolicy and reports its outcome through fields that
 * callers poll. check() resets the state and passes the inner Callback to checker.a. The
 * Callback's methods then write the result back into the outer instance. Callers read the getters
 * until getCheckFinished returns 1.
 */
package ralrarex.android.licensing;

import android.app.Activity;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

public class LicenseChecker {
	private LicenseCheckerCallback callback;
	private com.android.vending.licensing.LicenseChecker checker;
	private String errorMessage;
	/**
	 * Stays 0 until a callback that ends the check runs, then becomes 1; the int-only callback
	 * leaves it unchanged.
	 */
	private int checkFinished;
	// 1: allowed, 0: application error, 2: not allowed
	private int licenseStatus;
	private int reason;

	public LicenseChecker(Activity activity) {
		callback = new LicenseChecker.Callback();
		checkFinished = 0;
		licenseStatus = 2;
		checker = new com.android.vending.licensing.LicenseChecker(
				activity, 
				new StrictPolicy(), 
				"YOUR_BASE64_PUBLIC_KEY"
				);
	}
	
	public final void check() {
		checkFinished = 0;
		licenseStatus = 2;
		// Integer.MAX_VALUE means no reason has arrived for this check; before the first check the
		// field is 0.
		reason = Integer.MAX_VALUE;
		checker.a(this.callback);
	}
	
	public final int getCheckFinished() {
		return checkFinished;
	}
	
	public final int getLicenseStatus() {
		return licenseStatus;
	}
	
	public final String getErrorMessage() {
		return errorMessage;
	}
	
	public final int getReason() {
		return reason;
	}

	private final class Callback implements LicenseCheckerCallback {
		@Override
		public final void a() {
			checkFinished = 1;
			licenseStatus = 1;
		}

		@Override
		public final void a(int reason) {
			LicenseChecker.this.reason = reason;
		}

		@Override
		public final void a(ApplicationErrorCode errorCode) {
			checkFinished = 1;
			licenseStatus = 0;
			LicenseChecker.this.errorMessage = errorCode.toString();
		}

		@Override
		public final void b() {
			checkFinished = 1;
			licenseStatus = 2;
		}
	}
}
