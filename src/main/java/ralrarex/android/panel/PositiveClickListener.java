/*
 * Positive-button handler that copies the edited text into the panel's TextBox and queues the OK
 * button with command 1, which FepPanel.show() passes to onDialogResult on its next call.
 */
package ralrarex.android.panel;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final ShowDialogTask task;
    
    PositiveClickListener(ShowDialogTask task) {
        this.task = task;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.panel.textBox.text = task.panel.editText.getText().toString();
        task.panel.pendingResult = new Object[] {task.panel.okButton, Integer.valueOf(1)};
    }
}
