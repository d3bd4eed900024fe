/*
 * Reacts to interstitial ad callbacks for an AdLoadTask: it shows the ad as soon as it loads and
 * records each outcome in the shared static FullScreenAd.state, which the logs name loaded (1),
 * failed (2) and closed (3).
 */
package ext.util;

import com.google.android.gms.ads.AdListener;

final class AdLoadListener extends AdListener {

	final AdLoadTask loader;

	AdLoadListener(AdLoadTask task) {
		this.loader = task;
	}

	@Override
	public final void onAdLoaded() {
		FullScreenAd.logMessage("onAdLoaded");
		// The ad is shown only if it reports itself loaded; otherwise this callback counts as a
		// failure.
		if (this.loader.ad.isLoaded()) {
			this.loader.ad.show();
			FullScreenAd.state = 1;
			FullScreenAd.logMessage("State is STATE_LOADED.");
		} else {
			FullScreenAd.state = 2;
			FullScreenAd.logMessage("State is STATE_FAILED.");
		}
	}

	@Override
	public final void onAdFailedToLoad(int errorCode) {
		FullScreenAd.logMessage("onAdFailedToLoad");
		FullScreenAd.state = 2;
		FullScreenAd.logMessage("State is STATE_FAILED.");
	}

	@Override
	public final void onAdClosed() {
		FullScreenAd.logMessage("onAdClosed");
		FullScreenAd.state = 3;
		FullScreenAd.logMessage("State is STATE_CLOSED.");
	}
}
