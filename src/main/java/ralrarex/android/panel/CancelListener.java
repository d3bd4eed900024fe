/*
 * When the dialog is cancelled, copies the edited text back into the panel's TextBox and queues
 * the cancel button with command 1 for the panel's next show() call.
 */
package ralrarex.android.panel;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final ShowDialogTask task;
    
    CancelListener(ShowDialogTask task) {
        this.task = task;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        task.panel.textBox.text = task.panel.editText.getText().toString();
        task.panel.pendingResult = new Object[] {task.panel.cancelButton, Integer.valueOf(1)};
    }
}
