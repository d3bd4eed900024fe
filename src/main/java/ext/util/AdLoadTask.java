/*
 * Runnable that attaches an AdLoadListener to its interstitial and starts one load with a default
 * request; the listener reaches the ad back through this task.
 */
package ext.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

final class AdLoadTask implements Runnable {

	final InterstitialAd ad;

	AdLoadTask(InterstitialAd ad) {
		this.ad = ad;
	}

	@Override
	public final void run() {
		ad.setAdListener(new AdLoadListener(this));
		final AdRequest request = new AdRequest.Builder().build();
		ad.loadAd(request);
	}
}
