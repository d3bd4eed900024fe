/*
 * Tears down the popup and WebView on the handler thread, then nulls webView so later WebBox calls
 * do nothing.
 */
package main;

final class WebBoxDestroy implements Runnable {
  final WebBox webBox;

  WebBoxDestroy(WebBox wb) {
    webBox = wb;
  }

  @Override
  public final void run() {
    webBox.popup.dismiss();
    webBox.webView.stopLoading();
    webBox.webView.clearCache(true);
    webBox.webView.destroyDrawingCache();
    webBox.container.removeView(webBox.webView);
    webBox.webView = null;
  }
}
