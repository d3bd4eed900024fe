/*
 * Base class for the game's forms, supplying shared state, settings access and drawing helpers.
 * initialize() caches the application, data, canvas, form manager, view and pad singletons, which
 * every later drawing and property call reads, so it must run first. update() and draw() advance
 * wrapping tick counters that drive blinking arrows, and finishWithCode() stores a result that
 * getResultCode() reports after close. getProperty() and setProperty() map option keys onto the
 * stored game and system settings and push changes to the sound player, canvas and screen mode.
 * Static helpers format numbers and money and build touch-component commands consumed by
 * drawFrame().
 */
package form;

import ext.util.Lib;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GamePad;
import surface.GameView;
import surface.SurfaceManager;
import surface.TouchEffectManager;

import system.form.install.InstallForm;

public class MyFormBase extends FormBase
{
  /**
   * Shared by every form; drawFrame() overwrites and returns it, so a caller must read the
   * rectangle before the next drawFrame() call.
   */
  private static int[] rectBuffer = new int[4];
  /**
   * Shared command array reused by buildCommand(); each call overwrites the previous command.
   */
  private static int[] commandBuffer = new int[3];
  /**
   * Created lazily by the private drawTextBox() and reused on every call, so the returned array
   * changes with each draw.
   */
  private int[] layout;
  protected IApplication app;
  protected AppData appData;
  protected Canvas canvas;
  protected FormManager formManager;
  protected GameView gameView;
  protected GamePad gamePad;
  protected int updateTick;
  protected int drawTick;
  protected SubForm subForm;
  /**
   * Set to -1 by initialize() and replaced only through finishWithCode().
   */
  protected int resultCode;
  protected int blinkTick;
  /**
   * When this form or its parent is locked, drawFrame() skips kind-28 components.
   */
  protected boolean locked = false;
  protected MyFormBase parentForm = null;

  protected MyFormBase(int id)
  {
    super(id);
  }

  /**
   * Groups digits right to left, inserting a comma before every third digit already placed. For
   * example, -1234567 becomes "1,234,567" and then gets the sign prefixed as "-1,234,567"; zero
   * gives "0".
   */
  protected static String formatWithCommas(long value)
  {
    int negative = value < 0L ? 1 : 0;
    String digits = String.valueOf(Math.abs(value));
    String result = "";
    int last = digits.length() - 1;
    int count = 0;
    for (int pos = last; pos >= 0; pos--)
    {
      String rest = result;
      if ((count > 0) && (count % 3 == 0))
        rest = "," + result;
      result = digits.charAt(pos) + rest;
      count++;
    }
    if (negative != 0)
      result = "-" + result;
    return result;
  }

  public static String translate(String key)
  {
    return Language.translate(key);
  }

  public static String translateWithArg(String key, int arg)
  {
    return StringUtil.localize(Language.translate(key), String.valueOf(arg));
  }

  public static String translateWithArg(String key, long arg)
  {
    return StringUtil.localize(Language.translate(key), String.valueOf(arg));
  }

  /**
   * Builds a kind-28 command as {28, id, mode} in the shared buffer for drawFrame(). Mode 0
   * selects touch flags 17 there, and any other mode selects 1.
   */
  protected static int[] buildCommand(int id, byte mode)
  {
    commandBuffer[0] = 28;
    commandBuffer[1] = id;
    commandBuffer[2] = mode;
    return commandBuffer;
  }

  // flags: 1 = left arrow, 2 = right arrow, 4 = inner frame
  private int[] drawTextBox(Graphics graphics, int width, int height, String text, int sidePadding, int topPadding, int bottomPadding, int arrowOffset, int flags, int page, int pageCount)
  {
    // The 12 slots hold the outer and inner box edges and sizes described below.
    if (this.layout == null)
      this.layout = new int[12];
    // With several pages the title gets a "page/count" suffix built from the zero-based page. For
    // example, page 0 of 3 appends " 1/3".
    if (pageCount > 1)
    {
      text = text + " " + (page + 1) + "/" + pageCount;
      if (!Language.isJapanese() && arrowOffset != -1)
        arrowOffset += 10;
    }
    // A paged box always shows both arrows, whatever flags were passed.
    if (pageCount > 1)
      flags |= 0x3;
    // The bottom edge is the translated box bottom plus the 16-pixel title band and a 6-pixel
    // margin. For example, with translateY 0, height 224 and a 240-pixel view, bottom is 246 and
    // shiftY is -6.
    int bottom = graphics.getTranslateY() + height + 16 + 6;
    int shiftY;
    // move the box up when it would run past the bottom of the view
    if (bottom > this.gameView.getHeight())
      shiftY = this.gameView.getHeight() - bottom;
    else
      shiftY = 0;
    AppData.drawTitleWindow(graphics, width, height, shiftY, text);
    // Arrows are drawn and animated only while this form is the current one.
    if (AppData.isCurrentForm(this))
    {
      // blinkTick % 20 / 5 cycles through 0 to 3, so each arrow steps outward by up to 3 pixels
      // and back every 20 frames. For example, with arrowOffset 80, the left arrow sits at x 34
      // minus that step.
      this.blinkTick = ((this.blinkTick + 1) % Integer.MAX_VALUE);
      int leftX = 120 - arrowOffset - 6 - this.blinkTick % 20 / 5;
      int rightX = arrowOffset + 120 + 3 + this.blinkTick % 20 / 5;
      // Without an explicit offset, the arrows hug the box sides 15 pixels inside its edges and
      // animate from drawTick instead of blinkTick.
      if (arrowOffset == -1)
      {
        leftX = 120 - width / 2 + 15 - this.drawTick % 20 / 5;
        rightX = width / 2 + 120 - 15 + this.drawTick % 20 / 5 - 5;
      }
      if (BitUtil.isSet(flags, 1))
        GameView.drawComponent(graphics, 1, leftX, (240 - height) / 2 + 7 + shiftY, this.appData.imageResources.images[8], 3, 16, TouchOption.create(4));
      if (BitUtil.isSet(flags, 2))
        GameView.drawComponent(graphics, 1, rightX, (240 - height) / 2 + 7 + shiftY, this.appData.imageResources.images[8], 1, 18, TouchOption.create(4));
    }
    // 0-3: outer top, right, bottom, left; 4-5: outer size;
    // 6-9: inner top, right, bottom, left; 10-11: inner size
    this.layout[0] = (120 - height / 2 + 16 + shiftY);
    // Worked example for width 220, height 100, paddings 6/6/21 and shiftY 0: outer box top 86,
    // left 10, right 230, bottom 170, size 221x85. Inner box top 92, left 16, right 224, bottom
    // 149, size 209x58.
    this.layout[3] = (120 - width / 2);
    this.layout[1] = (this.layout[3] + width);
    this.layout[2] = (this.layout[0] + height - 16);
    this.layout[4] = (this.layout[1] - this.layout[3] + 1);
    this.layout[5] = (this.layout[2] - this.layout[0] + 1);
    this.layout[9] = (this.layout[3] + sidePadding);
    this.layout[7] = (this.layout[1] - sidePadding);
    this.layout[6] = (this.layout[0] + topPadding);
    this.layout[8] = (this.layout[2] - bottomPadding);
    this.layout[10] = (this.layout[7] - this.layout[9] + 1);
    this.layout[11] = (this.layout[8] - this.layout[6] + 1);
    if (BitUtil.isSet(flags, 4))
      AppData.drawInnerFrame(graphics, this.layout[9], this.layout[6], this.layout[7], this.layout[8]);
    return this.layout;
  }

  public static int withPadding(int value)
  {
    return value + 4;
  }

  public static String formatMoney(long amount)
  {
    int dollars;
    // A value of 1 in system setting 14 switches to dollar display, which divides the amount by
    // 100.
    if (AppData.getInstance().systemProperty.ints[14] == 1)
      dollars = 1;
    else
      dollars = 0;
    if (("円".equals("万円")) || ("円".equals("万")))
    {
      // For example, with dollars set, 12345 becomes "$1,234.5k".
      if (dollars != 0)
        return "$" + formatWithCommas(amount / 10L) + "." + amount % 10L + "k";
      if (!Language.isJapanese())
        return "¥" + formatWithCommas(amount * 10L) + "k";
    }
    else if ("円".equals("円"))
    {
      // The literals compared on this branch are equal, so this is the path taken. With dollars
      // set, 123456 becomes "$1,234". A non-Japanese language gives "¥123,456". Japanese falls
      // through to the trailing yen-suffix form below.
      if (dollars != 0)
        return "$" + formatWithCommas(amount / 100L);
      if (!Language.isJapanese())
        return "¥" + formatWithCommas(amount);
    }
    else if ("円".equals("\\"))
    {
      if (dollars != 0)
        return "$" + formatWithCommas(amount / 100L);
      if (!Language.isJapanese())
        return "¥" + formatWithCommas(amount);
      return "\\" + formatWithCommas(amount);
    }
    if (dollars != 0)
      return formatWithCommas(amount / 100L) + "円";
    return formatWithCommas(amount) + "円";
  }

  public static String translateReplace(String key, String arg)
  {
    return StringUtil.localize(Language.translate(key), arg);
  }

  public static TextFormat textFormat(String text)
  {
    return TextFormat.parse(text);
  }

  /**
   * Fills a black 240-pixel-wide column centred in the view, for the view's full height.
   */
  protected static void drawBackground(Graphics graphics)
  {
    GameView view = GameView.getInstance();
    int translateX = graphics.getTranslateX();
    int translateY = graphics.getTranslateY();
    graphics.setTranslate(view.getWidth() / 2 - 120, 0);
    try
    {
      Lib.fillRect(graphics, Graphics.argb(0, 0, 0), 0, 0, 240, view.getHeight());
      return;
    }
    finally
    {
      // The caller's translation is restored in finally, so it survives even if the fill throws.
      graphics.setTranslate(translateX, translateY);
    }
  }

  protected static boolean isLocalized()
  {
    return Language.isJapanese();
  }

  // the option key is kept in the upper 16 bits
  @Override
  public int getProperty(int key, int index)
  {
    int value = 0;
    // Only the upper 16 bits pick the setting; the lower bits and index are ignored. For example,
    // 393216 is 6<<16 and 720896 is 11<<16. Unknown keys return 0.
    switch(0xFFFF0000 & key)
    {
    default:
      break;
    case 393216:
      value = this.appData.gameProperty.ints[3];
      break;
    case 458752:
      value = this.appData.gameProperty.ints[4];
      break;
    case 524288:
      value = this.appData.systemProperty.ints[3];
      break;
    case 589824:
      value = this.appData.systemProperty.ints[4];
      break;
    case 655360:
      value = this.appData.systemProperty.ints[14];
      break;
    case 720896:
      value = this.appData.systemProperty.ints[13];
    }
    return value;
  }

  @Override
  public void draw(Graphics graphics)
  {
    this.drawTick = ((this.drawTick + 1) % Integer.MAX_VALUE);
  }

  /**
   * Frames the current clip rectangle with the given command. When showMark is true, it also
   * paints a lime-green block and a marker image at fixed coordinates.
   */
  protected final void drawOverlay(Graphics graphics, boolean showMark, int[] command)
  {
    int[] rect = graphics.getClipRect();
    if (rect != null)
      drawFrame(graphics, rect[0], rect[1], rect[2], rect[3], command);
    if (showMark)
    {
      graphics.setColor(AppData.colorLimeGreen);
      graphics.fillRect(83.0F, 95.0F, 72.0F, 62.0F);
      InstallForm.resourceManager.drawSeb(graphics, 158.0F, 126.0F, 9);
    }
  }

  @Override
  public boolean initialize()
  {
    // Every later call reads these cached references, so this must run before draw, update or
    // property access.
    this.app = IApplication.getInstance();
    this.appData = AppData.getInstance();
    this.canvas = Canvas.getInstance();
    this.formManager = FormManager.getInstance();
    this.gameView = SurfaceManager.gameView;
    this.gamePad = SurfaceManager.gamePad;
    this.resultCode = -1;
    // Clears keys held from the previous form so they do not carry over.
    this.canvas.clearKeys();
    TouchEffectManager.getInstance().removeFor(this.gameView);
    return true;
  }

  /**
   * The code is stored before close() so that getResultCode() already reports it to whoever
   * observes the close.
   */
  public final boolean finishWithCode(int code)
  {
    this.resultCode = code;
    return close();
  }

  protected final boolean openSubForm(String title, String message)
  {
    this.subForm = SubForm.createMessageWithText(title, message);
    return switchTo(this.subForm);
  }

  public boolean onTouch(TouchEvent event)
  {
    return true;
  }

  /**
   * Always records the rectangle in rectBuffer and returns it, even when command is null or of an
   * unhandled kind. For kinds 4, 3, 11, 26 and 28, it also draws a touch component; command[1] is
   * the component id and command[2] the mode.
   */
  public final int[] drawFrame(Graphics graphics, int x, int y, int width, int height, int[] command)
  {
    rectBuffer[0] = x;
    rectBuffer[1] = y;
    rectBuffer[2] = width;
    rectBuffer[3] = height;
    if (command == null)
      return rectBuffer;
    if (command[0] == 4)
    {
      GameView.drawComponent(graphics, 4, x, y, width, height, 0, TouchOption.create(256).margin(20, 20, 10, 10));
    }
    else if (command[0] == 3)
    {
      // Mode 0 gives kind 3 the 256 touch option; other modes use the default option with the same
      // margins.
      if (command[2] == 0)
        GameView.drawComponent(graphics, 3, x, y, width, height, command[1], TouchOption.create(256).margin(20, 20, 10, 10));
      else
        GameView.drawComponent(graphics, 3, x, y, width, height, command[1], TouchOption.create().margin(20, 20, 10, 10));
    }
    else if (command[0] == 11)
    {
      // Mode 0 also presses the confirm key on a tap.
      GameView.drawComponent(graphics, 11, x, y, width, height, command[1], command[2] == 0 ? TouchOption.create(16) : null);
    }
    else if (command[0] == 26)
    {
      GameView.drawComponent(graphics, 26, x, y, width, height, command[1], null);
    }
    else if (command[0] == 28)
    {
      // A locked form, or one whose parent is locked, gets no kind-28 component, so that control
      // cannot be tapped.
      if ((this.locked) || ((this.parentForm != null) && (this.parentForm.locked)))
        return rectBuffer;
      int option = command[2] == 0 ? 17 : 1;
      GameView.drawComponent(graphics, 28, x, y, width, height, command[1], TouchOption.create().setFlags(option));
    }
    return rectBuffer;
  }

  protected final int[] drawTextBox(Graphics graphics, int width, int height, String text, int sidePadding, int topPadding, int bottomPadding, int flags)
  {
    // No arrow offset and a page count of -1 mean no page suffix and edge-hugging arrows if flags
    // request them.
    return drawTextBox(graphics, width, height, text, sidePadding, topPadding, bottomPadding, -1, flags, 0, -1);
  }

  protected final int[] drawTextBox(Graphics graphics, int height, String text)
  {
    // Fixed 220 width with arrows 80 pixels from centre and an inner frame, but no arrows unless
    // paging forces them.
    return drawTextBox(graphics, 220, height, text, 6, 6, 21, 80, 4, 0, -1);
  }

  protected final int[] drawTextBox(Graphics graphics, String text, int page, int pageCount)
  {
    // A paged 224x224 box; paging with pageCount above 1 adds the suffix and both arrows.
    return drawTextBox(graphics, 224, 224, text, 11, 2, 21, -1, 4, page, pageCount);
  }

  @Override
  public void setProperty(int key, int value)
  {
    SoundPlayer player = SoundPlayer.getInstance();
    // Uses the same upper-16-bit key scheme as getProperty(). Key 1<<16 sets canvas speed to a
    // power of two; for example, value 2 gives speed 4.
    switch (0xFFFF0000 & key)
    {
    case 65536:
      this.canvas.setSpeed(1 << value);
      break;
    case 393216:
      this.appData.gameProperty.ints[3] = value;
      // The canvas is enabled only while this setting is 0.
      this.canvas.setEnabled(value == 0);
      GameForm.noOpStatic();
      this.formManager.refresh();
      break;
    case 458752:
      this.appData.gameProperty.ints[4] = value;
      break;
    case 524288:
      // Volume applies only on a real change. The level times 51 maps 0 to 5 onto 0 to 255, and
      // level 0 also mutes that channel.
      if (this.appData.systemProperty.ints[3] != value)
      {
        this.appData.systemProperty.ints[3] = value;
        player.setVolume(0, this.appData.systemProperty.ints[3] * 51);
        player.setMuted(0, this.appData.systemProperty.ints[3] == 0);
        player.applyVolumes();
      }
      break;
    case 589824:
      if (this.appData.systemProperty.ints[4] != value)
      {
        this.appData.systemProperty.ints[4] = value;
        player.setVolume(1, this.appData.systemProperty.ints[4] * 51);
        player.setMuted(1, this.appData.systemProperty.ints[4] == 0);
        player.applyVolumes();
        // A sample sound is played after the second channel changes, so the new level is heard.
        player.playIfAllowed(this.appData.soundResources.sounds[25]);
      }
      break;
    case 655360:
      this.appData.systemProperty.ints[14] = value;
      this.formManager.refresh();
      break;
    case 720896:
      // Screen-mode changes are ignored when Config.debug is set. A value of -1 selects screen
      // mode -1; any other value restores the default mode.
      if (!Config.debug)
      {
        this.appData.systemProperty.ints[13] = value;
        if (value == -1)
          this.app.setScreenMode(-1);
        else
          this.app.setScreenMode(this.app.getDefaultScreenMode());
        GameForm.noOpStatic();
        this.formManager.refresh();
        // The layout request is made only when a surface exists.
        if (this.canvas.getSurface() != null)
          this.canvas.getSurface().requestLayout(true);
      }
      break;
    default:
      break;
    }
  }

  @Override
  public boolean update()
  {
    // Wraps before overflowing, so the tick stays non-negative for the modulo arithmetic used in
    // drawing.
    this.updateTick = ((this.updateTick + 1) % Integer.MAX_VALUE);
    return true;
  }

  @Override
  public boolean suspend()
  {
    return true;
  }

  @Override
  public boolean resume()
  {
    // Clears touch effects left on the view while this form was suspended.
    TouchEffectManager.getInstance().removeFor(this.gameView);
    return true;
  }

  @Override
  public final void release()
  {
  }

  protected final boolean isCurrentForm()
  {
    // Requires both that this is the manager's current form and that the application is visible.
    return (this == FormManager.getInstance().getCurrentForm()) && (this.app.isVisible());
  }

  public final int getResultCode()
  {
    return this.resultCode;
  }
}
