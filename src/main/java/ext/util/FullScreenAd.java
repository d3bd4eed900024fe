package ext.util;

import com.google.android.gms.ads.InterstitialAd;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Log;

/**
 * A full-screen ad between screens. showInterstitial() blocks the game thread until the ad is
 * closed or has failed to load.
 */
public class FullScreenAd {

	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/** 0 loading, 1 loaded and shown, 2 failed, 3 closed. */
	static volatile int state;

	private FullScreenAd() {
	}

	static void logMessage(String message) {
		Log.messageWithoutCause(message);
	}

	public static void showInterstitial() {
		IApplication app = IApplication.getInstance();
		InterstitialAd ad = new InterstitialAd(app);
		ad.setAdUnitId(AD_UNIT_ID);
		state = 0;
		app.getHandler().post(new AdLoadTask(ad));
		while (state == 0 || state == 1) {
			IApplication.sleep(50);
		}
	}
}
