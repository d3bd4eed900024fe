/*
 * Loads the stored URL on the handler thread with JavaScript enabled only for URLs in the shared
 * allow list, then releases the waiting caller.
 */
package main;

import java.util.Vector;

final class WebBoxLoad implements Runnable {
  final WebBox webBox;

  WebBoxLoad(WebBox wb) {
    webBox = wb;
  }

  @Override
  public final void run() {
    try {
      // Errors from stopping are ignored so the new load still happens.
      try {
        webBox.webView.stopLoading();
      } catch (Exception e) {
      }

      boolean safe = false;

      if (WebBox.allowedUrls == null) {
        WebBox.allowedUrls = new Vector<String>();

        WebBox.allowedUrls.add("http://park.example/android/?pid=999&from=webview");
        WebBox.allowedUrls.add("http://park.example/android/en/?pid=999&from=webview");
        WebBox.allowedUrls.add("http://park.example/android/schedule/schedule.html");
        WebBox.allowedUrls.add("http://park.example/android/club/sale.html");
      }

      Vector<String> list = WebBox.allowedUrls;
      for (int i = 0; i < list.size(); i++) {
        // Matching is exact string equality, so the same address with another query order or a
        // trailing slash gets JavaScript off.
        if (webBox.url.equals(list.elementAt(i))) {
          safe = true;
          break;
        }
      }

      if (safe) {
        webBox.webView.getSettings().setJavaScriptEnabled(true);
      } else {
        webBox.webView.getSettings().setJavaScriptEnabled(false);
      }
      webBox.webView.loadUrl(webBox.url);
    } finally {
      // Cleared in finally so the caller's wait ends even if loading throws.
      webBox.busy = false;
    }
  }
}
