/*
 * When its method a runs, it notifies the log and paints the ad view opaque black. It records the
 * first load time, which isReadyToShow measures from.
 */
package ralrarex.android.ad;

import com.google.android.gms.ads.AdListener;

import ralrarex.android.util.Log;

final class AdMobListener extends AdListener {
  
  final AdLoadTask task;
  
  
  AdMobListener (AdLoadTask t) {
    task = t;
  }
  
  
  @Override
  public final void a () {
    Log.notifyListener();
    task.view.adView.setBackgroundColor(0xff000000);
    if (!task.view.adLoaded) {
      task.view.adLoaded = true;
      task.view.loadedTime = System.currentTimeMillis();
    }
  }
}
