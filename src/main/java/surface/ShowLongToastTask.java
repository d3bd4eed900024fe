/*
 * Shows the GameView's current message as a long toast, reading context and message at run time.
 */
package surface;

import android.widget.Toast;

final class ShowLongToastTask implements Runnable {

    final GameView gameView;

    ShowLongToastTask(GameView view) {
        gameView = view;
    }

    @Override
    public final void run() {
        Toast.makeText(gameView.context, gameView.message, Toast.LENGTH_LONG).show();
    }
}
