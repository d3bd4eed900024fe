/*
 * Starts an interstitial ad load for a BootForm by attaching an AdLoadListener and then passing a
 * default AdRequest.
 */
package form;

import com.google.android.gms.ads.AdRequest;

final class AdLoader implements Runnable {
	final BootForm form;
	AdLoader(BootForm form) {
		this.form = form;
	}
	
	@Override
	public final void run() {
		form.interstitialAd.a(new AdLoadListener(this));
		AdRequest adRequest = new AdRequest.Builder().build();
		form.interstitialAd.a(adRequest);
	}

}
