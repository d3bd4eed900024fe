/*
 * Shows a text-entry panel with a label, a text box, an OK button and a back button, and blocks
 * the caller until the user confirms or goes back. setup builds and adds the components.
 * showAndWait calls show repeatedly until onDialogResult sets finished, then returns result. On OK
 * the text is checked for display width, forbidden characters and emptiness; a failed check shows
 * a message dialog and keeps the panel open. On success, result is defaultText when the text is
 * unchanged, or else the edited text, which keeps a trailing backspace marker only in mode 2.
 */
package system.panel;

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

public class InputPanel extends FepPanel 
{
  //==========================================================================
  // このパネルで入力されるデータ

  public String result;          // 結果文字列
  /**
   * Read back from the text box right after it is created; the confirmed text is compared with it
   * to tell whether the user changed anything.
   */
  public String originalText;    // テキストボックスの編集前のテキスト
  /**
   * Returned as result when the confirmed text equals originalText.
   */
  public String defaultText;     // コンストラクタ時点でのオリジナルテキスト

  //############################################################################
  // 内部フィールド

  private Label label;
  private TextBox textBox;
  private Button okButton;
  private Button cancelButton; 
  
  private Canvas canvas;

  private boolean finished;
  /**
   * Compared with displayWidth of the input, not with its character count.
   */
  private int maxLength;
  private boolean trimInput = false;
  /**
   * Mode 2 (the field default and the two-argument constructor) keeps input untrimmed and keeps
   * the backspace marker; any other value trims input and strips the marker.
   */
  private int inputType = 2;

  /**
   * Any of these characters in the confirmed text rejects it, and the error message lists all of
   * them.
   */
  private char[] forbiddenChars = {'/','|','<','>','\''};

  private String title = "名前";

  /**
   * When false, the trailing backspace marker is removed from result before the panel closes.
   */
  private boolean allowLong = true;
  
  //############################################################################
  // コンストラクタ

  //==========================================================================
  public InputPanel() 
  {
  }

  //==========================================================================

  public InputPanel(String label, String text) 
  {
    // Uses mode 2, a width limit of 12 and the default title.
    setup(label, text, 12, 2, null);
  }

  public InputPanel(String label, String text, int maxLength, String title) 
  {
    // Uses mode 0, so input is trimmed and result never carries the backspace marker.
    setup(label, text, maxLength, 0, title);
  }

  //############################################################################
  // 初期化処理
  
  private void setup(String label, String text, int maxLength, int type, String title) 
  {
    this.defaultText = text;
    this.maxLength = maxLength;
    this.inputType = type;
    // A null title keeps the default title, which the empty-input message uses.
    if(title!=null) { this.title = title; }

    if(type != 2) 
    {
      allowLong = false;
      trimInput = true;
    }

    this.label = new Label(label);
    textBox = new TextBox(text);
    textBox.setInputType(type);
    textBox.setMaxLength(maxLength);
    okButton = new Button("決定");
    cancelButton = new Button("戻る");      
    
    // Taken from the box rather than from text, so the later comparison uses what the box actually
    // holds.
    originalText = textBox.getText();

    // 各部品のレイアウト処理
    Label.init();
    Label.getMaxWidth();
    Label.getLineHeight();
    TextBox.init();
    TextBox.getLineHeight();
    Button.init();
    TextBox.getMaxWidth();
    Button.getWidth();
    TextBox.getMaxWidth();
    Button.getWidth();

    // Components are added in this order: label, text box, OK, back.
    addComponent(this.label);
    addComponent(textBox);
    addComponent(okButton);
    addComponent(cancelButton);
  }

  //############################################################################
  // API

  public final String showAndWait(Canvas canvas) 
  {
    // pause中は待つ。
    while((canvas.getKeyState()&0x100000)!=0)
    {
      try 
      {
        // Polls every 100 ms; an interrupt is ignored and polling goes on.
        Thread.sleep(100L);
      }
      catch(InterruptedException ie) { }
    }

    this.canvas = canvas;
    Display.init();
    // Reset so the same panel can be shown again after an earlier confirm or back.
    finished = false;
    while (!finished) 
    {
      show();
      // The loop ends only once onDialogResult sets finished.
      IApplication.sleep(1);
    }

    return result;
  }

  //############################################################################
  // イベントハンドラー

  @Override
  //==========================================================================
  public final void onDialogResult(Component source, int keyId) 
  {
    // Only keyId 1 is handled; any other key is ignored.
    if (keyId == 1) 
    {
      if(source == okButton) 
      {
        // Newlines become spaces before the checks, so a multi-line entry is checked and returned
        // as a single line.
        String res = textBox.getText().replace('\n', ' ');
        if(trimInput) { res = res.trim(); }
        
        // 文字数チェック
        int errorType = (displayWidth(res) > maxLength) ? 1 : 0;
        
        // 禁止文字チェック
        for(int i=0; i<forbiddenChars.length; i++)
        {
          // Later checks overwrite earlier ones, so priority runs empty, then forbidden, then too
          // wide. Example: an over-wide text containing '|' gets the forbidden-character message.
          if(res.indexOf(forbiddenChars[i])!=-1) 
          {
            errorType = 2;
            break;
          }
        }
        
        // 未入力文字チェック
        if(res.length()==0) { errorType = 3; }
        
        if(errorType==0)
        {
          result = res;
        }
        else if(errorType==1)
        {
          // Example: with maxLength 12 in mode 2, Japanese users are told 6 full-width characters
          // and others are told 12. Any other mode always reports maxLength with the plain
          // message.
          int length = maxLength;
          if(Language.isJapanese()) { length /= 2; }
          String msg = "全角<0>文字以内にして下さい";
          if(inputType!=2) 
          {
            msg = "<0>文字以内にして下さい";
            length = maxLength; 
          }
          
          Dialog dialog = new Dialog(1,"ﾒｯｾｰｼﾞ");
          dialog.setMessage(StringUtil.localize(Language.translate(msg),String.valueOf(length)));
          dialog.show();
          // Returning leaves finished false, so showAndWait keeps showing the panel and the user
          // can try again; the other two error branches work the same way.
          return;
        }
        else if(errorType==2)
        {
          Dialog dialog = new Dialog(1,"ﾒｯｾｰｼﾞ");
          String cs = "";
          for(int i=0; i<forbiddenChars.length; i++)
          {
            // Builds the list separated by spaces, such as "/ | < > '".
            if(cs.length()>0) { cs += " "; } 
            cs += forbiddenChars[i];
          }
          dialog.setMessage(StringUtil.localize(Language.translate("システムの都合上 <0> は使えません"),cs));
          dialog.show();
          return;
        }
        else if(errorType==3)
        {
          Dialog dialog = new Dialog(1,"ﾒｯｾｰｼﾞ");
          dialog.setMessage(StringUtil.localize(Language.translate("<0>を入力して下さい"),title));
          dialog.show();
          return;
        }
        
        // オリジナルテキストが変更されていない場合はデフォルトテキストを使う。
        // そうでない場合は後ろにバックスペースを追加する。
        result = res;
        // Example: an unchanged entry returns defaultText. Changing the text to "Jiro" returns
        // "Jiro\b" in mode 2, or "Jiro" in any other mode.
        if(result.equals(originalText)) 
        { 
          result = defaultText;
        } 
        else { result = result + "\b"; }

        // allowLong が無効の場合は末尾のバックスペースを取り除く
        if(!allowLong && result.endsWith("\b")) 
        { result = result.substring(0, result.length()-1); }
        
        // Releases Display, which showAndWait initialised, before ending the wait loop.
        Display.release();
        finished = true;
      }
      else 
      {
        // Any component other than the OK button ends the panel with a null result.
        result = null;
        Display.release();
        finished = true;
      }
    }
  }

  //############################################################################
  // フィールドのセッターメソッドです。

  public final void setTitle(String value){ title = value; }
}
