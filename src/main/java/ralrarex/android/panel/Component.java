package ralrarex.android.panel;

/**
 * A part of a text-entry panel: a label, a text box or a button.
 */
public class Component {
}
