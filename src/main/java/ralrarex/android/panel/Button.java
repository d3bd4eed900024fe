/*
 * Dialog button component whose caption goes through Language.translate and then Language.lookup,
 * with a fixed width of 60.
 */
package ralrarex.android.panel;

import ralrarex.android.util.Language;

public class Button extends Component {
    public String text;
    
    public Button(String text) {
        this.text = Language.lookup(Language.translate(text));
    }

    public static void init() {
        
    }

    public static int getWidth() {
        return 60;
    }
};
