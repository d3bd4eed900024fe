/*
 * Posts the given payload's bytes to the stored URL on the handler thread, using the same
 * exact-match allow list as WebBoxLoad to decide whether JavaScript runs.
 */
package main;

import java.util.Vector;

import ralrarex.android.util.SecureString;

final class WebBoxPost implements Runnable {
  final WebBox webBox;
  final SecureString payload;

  WebBoxPost(WebBox wb, SecureString p) {
    webBox = wb;
    payload = p;
  }

  @Override
  public final void run() {
    try {
      try {
        webBox.webView.stopLoading();
      } catch (Exception e) {
      }

      boolean safe = false;
      // Whichever of WebBoxLoad and WebBoxPost runs first fills the list; both run on the handler
      // thread, one at a time.
      if (WebBox.allowedUrls == null) {
        WebBox.allowedUrls = new Vector<String>();

        WebBox.allowedUrls.add("http://park.example/android/?pid=999&from=webview");
        WebBox.allowedUrls.add("http://park.example/android/en/?pid=999&from=webview");
        WebBox.allowedUrls.add("http://park.example/android/schedule/schedule.html");
        WebBox.allowedUrls.add("http://park.example/android/club/sale.html");
      }

      Vector<String> list = WebBox.allowedUrls;
      for (int i = 0; i < list.size(); i++) {
        if (webBox.url.equals(list.elementAt(i))) {
          safe = true;
          break;
        }
      }

      // Set on every request, since an earlier load may have left JavaScript on.
      if (safe) {
        webBox.webView.getSettings().setJavaScriptEnabled(true);
      } else {
        webBox.webView.getSettings().setJavaScriptEnabled(false);
      }
      webBox.webView.postUrl(webBox.url, payload.toBytes());
    } finally {
      // Releases postUrl()'s wait even when posting fails.
      webBox.busy = false;
    }
  }
}
