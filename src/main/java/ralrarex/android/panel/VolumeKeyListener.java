/*
 * Dialog key listener that calls SoundPlayer.applyVolumes when volume up or down is released, and
 * consumes that event.
 */
package ralrarex.android.panel;

import android.content.DialogInterface;
import android.view.KeyEvent;

import ralrarex.android.ui.SoundPlayer;

final class VolumeKeyListener implements DialogInterface.OnKeyListener {
    final ShowDialogTask task;
    
    VolumeKeyListener(ShowDialogTask task) {
        this.task = task;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Key-down events and all other keys return false, so the dialog handles them as usual.
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                SoundPlayer.getInstance().applyVolumes();
                return true;
            }
        }
        return false;
    }
}
