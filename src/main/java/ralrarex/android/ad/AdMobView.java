/*
 * Wraps an ad view in a layout group that loads ads on the application's handler and reports when
 * one is ready. load posts an AdLoadTask, whose listener sets adLoaded and loadedTime, and
 * isReadyToShow reads both. Drawing errors are swallowed, and visibility follows the screen's side
 * lengths.
 */
package ralrarex.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

public class AdMobView extends ViewGroup {

  private static String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

  private static int defaultHeight = -1;
  
  public AdView adView;
  private boolean loadRequested;
  
  boolean adLoaded;
  long loadedTime;
  
  
  public AdMobView (Activity a) {
    this(a, AdSize.a, AdMobView.adUnitId);
  }

  
  private AdMobView (Activity a, AdSize size, String adUnitId) {
    super(a);

    adView = new AdView (a);
    adView.setAdUnitId(adUnitId);
    adView.setAdSize(size);

  }
  
  
  public static int getDefaultHeight () {
    if (defaultHeight == -1) {
      IApplication ain = IApplication.getInstance();
      Display disp =
          ((WindowManager)ain.getSystemService(Context.WINDOW_SERVICE))
              .getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      disp.getMetrics(dm);

      // Computed once and cached as 52 density-independent pixels, e.g. 104 px at density 2.0.
      defaultHeight = (int)(dm.density * 52);
    }
    return defaultHeight;
  }


  public final void load () {
    loadRequested = true;
    IApplication.getInstance().getHandler().post(new AdLoadTask(this));  
  }
  
  
  public final boolean isLoadRequested () {
    return loadRequested;
  }
  
  public final boolean isReadyToShow () {
    // Ready only more than 25 ms after the first load was recorded.
    return (adLoaded &&
        (System.currentTimeMillis() - loadedTime > 25));
  }
  
  @Override
  protected void dispatchDraw (Canvas canvas) {
    // Any throwable from drawing the children is swallowed, so drawing goes on past it.
    try {
      super.dispatchDraw(canvas);      
    } catch (Throwable t) {}

  }
  
  @Override
  protected boolean drawChild (Canvas canvas, View child, long drawingTime) {
    // If drawing the child throws, true is still returned.
    boolean b = true;
    try {
      b = super.drawChild(canvas, child, drawingTime);
    } catch (Throwable t) {
    }
    return b;
  }

  @Override
  protected void onLayout (boolean changed, int l, int t, int r, int b) {
    return;
  }

  @Override
  public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    IApplication ia = IApplication.getInstance();
    int minSide = ia.getMinSide();
    int maxSide = ia.getMaxSide();
    // Shown only when the longer side exceeds the shorter one; equal sides hide it.
    if (maxSide > minSide) {
      setVisibility(VISIBLE);
    } else {
      setVisibility(INVISIBLE);
    }
  }
}
