/*
 * Runs on the application handler after AdMobView.load. It builds a default ad request, starts
 * loading it, then attaches a listener to the view.
 */
package ralrarex.android.ad;

import com.google.android.gms.ads.AdRequest;

final class AdLoadTask implements Runnable {
  
  final AdMobView view;
  
  
  AdLoadTask (AdMobView v) {
    view = v;
  }
  
  
  @Override
  public final void run () {

    AdRequest adRequest =
        new AdRequest.Builder().build();
    view.adView.loadAd(adRequest);

    view.adView.setAdListener(new AdMobListener(this));
  }
}
