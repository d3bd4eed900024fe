/*
 * Wraps a WebView shown inside a PopupWindow so game code on another thread can drive it
 * synchronously. Each operation stores its input on this object, posts a runnable to the
 * application handler, and polls busy every 10 ms until that runnable clears it in a finally
 * block; destroy() alone posts without waiting. Bounds computed by updateBounds() take effect only
 * once show() has been called.
 */
package main;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureString;

import surface.GameView;

public class WebBox {
  /**
   * Exact-match list of URLs allowed JavaScript, filled on first use by WebBoxLoad or WebBoxPost
   * on the handler thread.
   */
  static Vector<String> allowedUrls;

  String url;
  /**
   * Screen pixels as x, y, width, height; stays null until the first updateBounds().
   */
  int[] bounds;
  WebView webView;
  /**
   * Set before each post and cleared by the runnable, so callers must not run on the handler's own
   * thread or the wait never ends.
   */
  volatile boolean busy;
  PopupWindow popup;
  LinearLayout container;
  LinearLayout overlay;

  private boolean shown;

  public WebBox() {
    this(null);
  }

  /**
   * A null view makes WebBoxSetup create a new WebView.
   */
  public WebBox(android.webkit.WebView webView) {
    IApplication app = IApplication.getInstance();
    Handler handler = app.getHandler();

    this.webView = webView;

    busy = true;
    handler.post(new WebBoxSetup(this));

    while (busy) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
  }

  private void showPopup() {
    if (webView != null && bounds != null) {
      Handler handler = IApplication.getInstance().getHandler();
      busy = true;
      handler.post(new WebBoxShow(this));
      while (busy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  protected final void configureWebView() {
    WebSettings settings = null;

    webView.clearCache(true);
    webView.setVerticalScrollbarOverlay(true);
    settings = webView.getSettings();
    settings.setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= 11) {
      settings.setSupportZoom(true);
      settings.setBuiltInZoomControls(true);
      settings.setDisplayZoomControls(false);
    }
  }

  public final void loadUrl(String url) {
    if (webView != null) {
      this.url = url;
      busy = true;
      IApplication.getInstance().getHandler().post(new WebBoxLoad(this));
      while (busy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  public final void postUrl(String url, SecureString data) {
    if (webView != null) {
      this.url = url;
      busy = true;
      IApplication.getInstance().getHandler().post(new WebBoxPost(this, data));
      while (busy) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Example: translate (10,20), scale 150, view origin (0,0) and size 100 by 50 give x 15, y 30
   * plus the visible frame's top, width 150 and height 75; the integer division truncates.
   */
  public final void updateBounds(Graphics g, int width, int height) {
    if (webView != null) {
      // 絶対座標
      int x = 0;
      int y = 0;
      x += g.getTranslateX();
      y += g.getTranslateY();

      // 画面倍率
      GameView gv = GameView.getInstance();
      x = gv.getX() + x * gv.getScalePercent() / 100;
      y = gv.getY() + y * gv.getScalePercent() / 100;
      width = width * gv.getScalePercent() / 100;
      height = height * gv.getScalePercent() / 100;

      // ヘッダー高さ
      Rect rect = new Rect();
      Window w = IApplication.getInstance().getWindow();
      View view = w.getDecorView();
      view.getWindowVisibleDisplayFrame(rect);

      y += rect.top;

      // Before show() the bounds are always stored; afterwards the popup is re-shown only when
      // some value has changed.
      if (!shown || (shown && (bounds == null || bounds[0] != x || bounds[1] != y || bounds[2] != width || bounds[3] != height))) {
        if (bounds == null) {
          bounds = new int[4];
        }
  
        // 表示位置
        bounds[0] = x;
        bounds[1] = y;
  
        // 表示サイズ
        bounds[2] = width;
        bounds[3] = height;
  
        if (shown) {
          this.showPopup();
        }
      }
    }
  }

  /**
   * Returns at once; webView stays set until the posted WebBoxDestroy has run.
   */
  public final void destroy() {
    if (webView != null) {
      IApplication.getInstance().getHandler().post(new WebBoxDestroy(this));
    }
  }

  /**
   * Bounds set earlier are shown now; without them the popup first appears on the next
   * updateBounds().
   */
  public final void show() {
    if (bounds != null) {
      this.showPopup();
    }

    shown = true;
  }
}
