/*
 * Input filter that accepts an edit only when every inserted character is an ASCII letter, a
 * digit, @, dot, underscore or hyphen.
 */
package ralrarex.android.panel;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphaNumFilter implements InputFilter {
    final ShowDialogTask task;
    
    AlphaNumFilter(ShowDialogTask task) {
        this.task = task;
    }
    
    @Override
    public final CharSequence filter(
            CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        boolean b = source.toString().matches("^[0-9a-zA-Z@\\.\\_\\-]+$");
        // The match covers the whole inserted chunk, so pasting "ab c" rejects all four
        // characters.
        return b ? source : "";
    }
}
