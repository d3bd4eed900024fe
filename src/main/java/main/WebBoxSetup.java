/*
 * Builds the popup, its vertical container and the overlay anchor on the handler thread, creating
 * a WebView only when none was passed in, then configures it and adds it to the container.
 */
package main;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ralrarex.android.ui.IApplication;

final class WebBoxSetup implements Runnable {
  final WebBox webBox;

  WebBoxSetup(WebBox wb) {
    webBox = wb;
  }

  @Override
  public final void run() {
    try {
      IApplication app = IApplication.getInstance();
      PopupWindow w = new PopupWindow(app);
      webBox.popup = w;
      webBox.container = new LinearLayout(app);
      webBox.overlay = new LinearLayout(app);
      if (webBox.webView == null) {
        webBox.webView = new android.webkit.WebView(app);
      }

      ViewGroup.MarginLayoutParams paramsFil = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      paramsFil.setMargins(0, 0, 0, 0);
      webBox.container.setOrientation(LinearLayout.VERTICAL);
      webBox.configureWebView();
      webBox.container.addView(webBox.webView, paramsFil);
    } finally {
      // Cleared in finally so the constructor's wait ends even if setup throws.
      webBox.busy = false;
    }
  }
}
