/*
 * Builds and shows the panel's entry dialog on the thread of the handler it is posted to. The new
 * EditText is stored in the panel so the button and cancel listeners can read it back. The field
 * is seeded from the TextBox, and the title and button captions come from the label and the two
 * buttons. Each listener records its outcome in panel.pendingResult.
 */
package ralrarex.android.panel;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

final class ShowDialogTask implements Runnable {
    final FepPanel panel;

    ShowDialogTask(FepPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        IApplication app = IApplication.getInstance();
        panel.editText = new EditText(app);
        panel.editText.setText(panel.textBox.text);
        Vector<InputFilter> v = new Vector<InputFilter>();
        if (panel.textBox.inputType == 0) {
            panel.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (panel.textBox.inputType == 1) {
            panel.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            v.addElement(new AlphaNumFilter(this));
        }
        // The mixed type never gets a length limit, and a maxLength of 0 means none; type 1 with
        // maxLength 8 ends up with AlphaNumFilter followed by LengthFilter(8).
        if (panel.textBox.inputType != 2 && panel.textBox.maxLength > 0) {
            v.addElement(new InputFilter.LengthFilter(panel.textBox.maxLength));
        }
        // setFilters is skipped when nothing was collected, which leaves the EditText's own
        // filters in place.
        if (v.size() > 0) {
            InputFilter[] filters = new InputFilter[v.size()];
            for (int i = 0; i < filters.length; i++) {
                filters[i] = v.elementAt(i);
            }
            panel.editText.setFilters(filters);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setTitle(panel.label.text);
        builder.setView(panel.editText);
        builder.setPositiveButton(panel.okButton.text, new PositiveClickListener(this));
        builder.setNegativeButton(panel.cancelButton.text, new NegativeClickListener(this));
        builder.setOnCancelListener(new CancelListener(this));
        builder.setOnKeyListener(new VolumeKeyListener(this));
        builder.show();
    }
}
