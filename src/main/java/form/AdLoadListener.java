/*
 * Relays the outcome of an interstitial ad load to the loader's BootForm. Callback a() shows the
 * ad, while a load failure or callback c() opens the portal instead.
 */
package form;

import com.google.android.gms.ads.AdListener;

import ralrarex.android.util.Log;

final class AdLoadListener extends AdListener {	
	final AdLoader loader;
	
	AdLoadListener(AdLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public final void a() {
		Log.notifyListener();
		loader.form.showAd();
	}
	
	@Override
	public final void onAdFailedToLoad(int i) {
		Log.notifyListener();
		loader.form.showPortal();
	}

	@Override
	public final void c() {
		Log.notifyListener();
		loader.form.showPortal();
	}
}
