/*
 * Shows the popup again at the stored bounds on the handler thread.
 */
package main;

import android.graphics.drawable.BitmapDrawable;

final class WebBoxShow implements Runnable {
  final WebBox webBox;

  WebBoxShow(WebBox wb) {
    webBox = wb;
  }

  @Override
  public final void run() {
    try {
      // Dismissing first lets a change of bounds re-place a popup that is already showing.
      webBox.popup.dismiss();
      webBox.popup.setWindowLayoutMode(webBox.bounds[2], webBox.bounds[3]);
      webBox.popup.setWidth(webBox.bounds[2]);
      webBox.popup.setHeight(webBox.bounds[3]);

      webBox.popup.setClippingEnabled(false);
  
      // 色
      webBox.popup.setBackgroundDrawable(new BitmapDrawable());
  
      // 中身
      webBox.popup.setContentView(webBox.container);
      // With NO_GRAVITY, bounds[0] and bounds[1] are an offset from the top-left corner.
      webBox.popup.showAtLocation(webBox.overlay, android.view.Gravity.NO_GRAVITY, webBox.bounds[0], webBox.bounds[1]);
      webBox.popup.update();
    } finally {
      webBox.busy = false;
    }
  }
}
