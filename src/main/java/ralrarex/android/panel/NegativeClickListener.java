/*
 * Negative-button handler that copies the edited text into the panel's TextBox and queues the
 * cancel button with command 1, the same result a dialog cancel gives, for the next show() call.
 */
package ralrarex.android.panel;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final ShowDialogTask task;
    
    NegativeClickListener(ShowDialogTask task) {
        this.task = task;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.panel.textBox.text = task.panel.editText.getText().toString();
        task.panel.pendingResult = new Object[] {task.panel.cancelButton, Integer.valueOf(1)};
    }
}
