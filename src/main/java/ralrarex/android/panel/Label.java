/*
 * Dialog title component whose text is Language.translate of the argument, or empty, with a fixed
 * max width of 240 and a line height of 12.
 */
package ralrarex.android.panel;

import ralrarex.android.util.Language;

public class Label extends Component {
    public String text = "";

    public Label() {
    }
    
    public Label(String text) {
        this.text = Language.translate(text);
    }

    public static void init() {
        
    }

    public static int getMaxWidth() {
        return 240;
    }

    public static int getLineHeight() {
        return 12;
    }
};
