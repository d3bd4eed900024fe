package panel;

import ralrarex.android.panel.Button;
import ralrarex.android.panel.Component;
import ralrarex.android.panel.FepPanel;
import ralrarex.android.panel.Label;
import ralrarex.android.panel.TextBox;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

/**
 * Edits a name in a text box and confirms it with an OK button. After confirmation, resultText
 * holds the value and confirmed is true.
 */
public class MainPanel extends FepPanel {

  public String resultText; // ダイアログの返り値
  public String defaultText; // default name string
  public String emptyText;

  private TextBox inputBox; // 書き込み用TextBoxのポインタを保持しておく
  private Button okButton; // okボタンの判定用

  private Canvas canvas;
  private boolean confirmed; // 入力が確定またはキャンセルされた
  private int maxLength; // 最大文字数(半角だが全角も含む)

  private char forbiddenChars[] = { '/', '|', '<', '>' };
  private String fieldLabel = "名前";
  private boolean appendMarker = true;

  public MainPanel() {
  }

  /**
   * A name entry headed by label and holding text (a kept name, or "" for none), at most maxLength
   * half-width units. Confirming the text unchanged keeps text as it is, marker and all.
   */
  public MainPanel(String label, String text, int maxLength) {
    this.inputBox = new TextBox(text);
    this.okButton = new Button("決定");
    this.defaultText = this.inputBox.getText();
    this.emptyText = text;
    this.maxLength = maxLength;
    addComponent(new Label(label));
    addComponent(this.inputBox);
    addComponent(this.okButton);
    addComponent(new Button("戻る"));
  }

  /**
   * Runs the entry on the calling (game) thread until a name is confirmed or the entry is
   * cancelled, showing each refusal on the way; returns the name, or null when cancelled.
   */
  public final String showAndWait(Canvas canvas) {
    // A confirm key still held from opening waits to be released first.
    while ((canvas.getKeyState() & 0x100000) != 0) {
      IApplication.sleep(100);
    }
    this.canvas = canvas;
    Display.init();
    this.confirmed = false;
    while (!this.confirmed) {
      show();
      IApplication.sleep(1);
    }
    return this.resultText;
  }

  @Override
  public final void onDialogResult(final Component component, final int resultType) {

    // Checks run in this order and later ones overwrite earlier ones. An empty name beats a
    // forbidden character, which beats a name that is too long.
    int errorCode = 0;

    // Only result type 1 is handled; any other result leaves the dialog open.
    if (resultType != 1) {
      return;
    }

    if (component == this.okButton) {
      // Newlines become spaces, so a multi-line entry is stored as one line.
      String text = this.inputBox.getText().replace('\n', ' ');

      if (displayWidth(text) > this.maxLength) {
        errorCode = 1;
      }
      for (int i = 0; i < this.forbiddenChars.length; i++) {
        if (text.indexOf(this.forbiddenChars[i]) != -1) {
          errorCode = 2;
          break;
        }
      }
      if (text.length() == 0) {
        errorCode = 3;
      }

      if (errorCode == 0) {
        this.resultText = text;
        // Entering exactly the default name stores emptyText. Any other name gets a trailing '\b'
        // marker.
        if (this.resultText.equals(this.defaultText)) {
          this.resultText = this.emptyText;
        } else {
          this.resultText += '\b';
        }
        // This strip runs after the branch above, so it also removes a trailing '\b' that
        // emptyText itself ends with.
        if (!this.appendMarker && this.resultText.endsWith("\b")) {
          this.resultText = this.resultText.substring(0, this.resultText.length() - 1);
        }
        // The display is released before confirmed is set, in both exit paths.
        FepPanel.Display.release();
        this.confirmed = true;
        return;
      }

      if (errorCode == 1) {
        // maxLength counts half-width units. The Japanese message shows full-width characters, so
        // 16 becomes 8.
        int count = this.maxLength;
        if (Language.isJapanese()) {
          count /= 2;
        }
        Dialog dialog = new Dialog(1, "ﾒｯｾｰｼﾞ");
        dialog.setMessage(StringUtil.localize(Language.translate("全角<0>文字以内にして下さい"), String
            .valueOf(count)));
        dialog.show();
        return;
      }

      if (errorCode == 2) {
        Dialog dialog = new Dialog(1, "ﾒｯｾｰｼﾞ");
        // Produces the characters separated by single spaces, for example "/ | < >".
        String names = "";
        for (int i = 0; i < this.forbiddenChars.length; i++) {
          if (names.length() > 0) {
            names += ' ';
          }
          names += this.forbiddenChars[i];
        }
        dialog.setMessage(StringUtil.localize(Language.translate("システムの都合上 <0> は使えません"), names));
        dialog.show();
        return;
      }

      if (errorCode == 3) {
        Dialog dialog = new Dialog(1, "ﾒｯｾｰｼﾞ");
        dialog.setMessage(StringUtil.localize(Language.translate("<0>を入力して下さい"), Language.translate(this.fieldLabel)));
        dialog.show();
        return;
      }

    } else { // cancel
      // Any component other than the OK button acts as cancel and yields a null result.
      this.resultText = null;
      FepPanel.Display.release();
      this.confirmed = true;
    }
  }

}
