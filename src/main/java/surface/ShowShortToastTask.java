/*
 * Shows the GameView's current message as a short toast, reading context and message at run time.
 */
package surface;

import android.widget.Toast;

final class ShowShortToastTask implements Runnable {

    final GameView gameView;

    ShowShortToastTask(GameView view) {
        gameView = view;
    }

    @Override
    public final void run() {
        Toast.makeText(gameView.context, gameView.message, Toast.LENGTH_SHORT).show();
    }
}
