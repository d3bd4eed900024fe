/*
 * Base for a text-entry panel shown as an Android dialog. addComponent fills the label, text box
 * and two button slots. show() is polled: the first call posts a ShowDialogTask to the application
 * handler. Later calls do nothing until a dialog listener stores pendingResult; the next call then
 * passes that result to onDialogResult and clears it.
 */
package ralrarex.android.panel;

import android.widget.EditText;

import ralrarex.android.ui.IApplication;

public abstract class FepPanel {
    Label label;
    TextBox textBox;
    Button okButton;
    Button cancelButton;

    private boolean pending;
    Object[] pendingResult;
    EditText editText;
    
    // Half-width characters count as 1, all others as 2.
    protected static int displayWidth(String s) {
        int l = 0;
        char c;
        boolean hc;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // Printable ASCII from 0x20 to 0x7E and halfwidth forms from 0xFF61 to 0xFF9F count 1,
            // so "ab" measures 2, the same as one fullwidth character.
            hc = (c < 0x7f && c >= 0x20)
                    || (c > 0xff60 && c <= 0xff9f);
            l += hc ? 1 : 2;
        }
        return l;
    }
    
    public abstract void onDialogResult(Component component, int commandType);
    
    public final void show() {
        if (pendingResult != null) {
            onDialogResult(
                    (Component) pendingResult[0],
                    ((Integer) pendingResult[1]).intValue());
            pendingResult = null;
            // Clearing pending lets the following show() post a fresh dialog.
            pending = false;
        } else if (!pending) {
            pending = true;
            IApplication.getInstance().getHandler().post(new ShowDialogTask(this));
        }
    }

    public final void addComponent(Component component) {
        if (component instanceof Label) {
            label = (Label) component;
        }
        if (component instanceof TextBox) {
            textBox = (TextBox) component;
        }
        if (component instanceof Button) {
            // The first Button added becomes OK and every later one replaces cancel;
            // ShowDialogTask reads the label, the text box and both buttons.
            if (okButton == null) {
                okButton = (Button) component;
            } else {
                cancelButton = (Button) component;
            }
        }
    }
    
    public static class Display {
        public static void init() {
        }
        
        public static void release() {
        }
    }
}
