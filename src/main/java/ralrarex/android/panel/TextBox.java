/*
 * Text-entry component read by ShowDialogTask; the dialog listeners overwrite text with the edited
 * value, which getText returns.
 */
package ralrarex.android.panel;

import ralrarex.android.util.StringUtil;

public class TextBox extends Component {
    // 0: numeric, 1: alphanumeric, 2: mixed
    public int inputType;
    public int columns;
    /**
     * Defaults to 0, and ShowDialogTask adds a length limit only when the value is positive.
     */
    public int maxLength;
    public String text;
    
    public TextBox(String text) {
        this.text = StringUtil.replaceAll(text, "\b", "");
        columns = 20;
        inputType = 2;
    }

    public static void init() {
        
    }

    public static int getMaxWidth() {
        return 240;
    }

    public static int getLineHeight() {
        return 12;
    }
    
    public final void setInputType(int type) {
        inputType = type;
    }
    
    public final void setMaxLength(int length) {
        maxLength = length;
    }
    
    public final String getText() {
        return text;
    }
};
