/*
 * Shows a recommended-app screen: a banner, the first lineup item's icon, its description revealed
 * in clipped steps, then a return-to-title button. update loads the layout resources and items and
 * parks the cursor on the button. isActive advances the frame counter that drives the reveal. Once
 * the button shows, isActive also lets two press codes move the cursor and a third open the
 * selected item's URL or close the form. isFinished releases the static resources and the lineup
 * images.
 */
package system.form;

import form.MyFormBase;

import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;

import main.AppData;

import surface.GameView;

import system.RalrarexText;
import system.lineup.MyLineup;
import system.lineup.ui.LineupData;

public class LineupForm extends MyFormBase
{
  protected static ResourceManager resources = null;
  public int selected;
  /**
   * There is a single pair, so selected must stay 0 or loadPair throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final int[][] indexPairs = {{0, 0}};
  private int cursor;
  private int scrollPos;
  private int frame;
  private LineupData[] lineupItems;
  private TextLayout descriptionLayout;
  private int[] lineOffsets;
  private boolean buttonVisible;

  public LineupForm()
  {
    super(903);
  }

  private void loadPair()
  {
    int i = indexPairs[this.selected][0];
    int j = indexPairs[this.selected][1];
    setTitles(AppData.labels[i], AppData.labels[j]);
  }

  @Override
  public final int getProperty(int property, int index)
  {
    // Only the high 16 bits choose the property; key 131072 maps to the cursor, and other keys
    // reach the base with their low bits cleared.
    int key = property & 0xFFFF0000;
    switch (key)
    {
    case 131072:
      return this.cursor;
    }
    return super.getProperty(key, index);
  }

  @Override
  public final void setProperty(int property, int value)
  {
    int key = property & 0xFFFF0000;
    switch (key)
    {
    case 131072:
      this.cursor = value;
      return;
    }
    super.setProperty(key, value);
  }

  @Override
  public final void draw(Graphics g)
  {
    super.draw(g);
    // rect[5] serves as the drawn banner height and also in vertical centring.
    int[] rect = resources.sebs[0].getFrame(0, 0);
    int offsetX = (gameView.getWidth() - 240) / 2;
    int offsetY = (gameView.getHeight() - (30 + rect[5])) / 2;
    g.setColor(AppData.colorDarkGray);
    g.drawString(RalrarexText.localize("オススメアプリ情報"), 120.0F, offsetY + -32, 2);
    g.drawImageRect(resources.images[rect[1]], 0.0F, offsetY, gameView.getWidth(), rect[5], rect[2], rect[3], rect[4], rect[5]);
    // Only the first item is shown, so an empty item array throws here.
    LineupData item = this.lineupItems[0];
    g.drawImage(item.getImage(), offsetX + 5, offsetY + 9);
    int i = offsetX + 40 + 33;
    int j = offsetY + 12;
    // The highlight appears only while the cursor is on an item rather than on the button slot.
    if ((this.cursor < this.lineupItems.length) && (this.buttonVisible))
    {
      g.setColor(Graphics.argb(255, 187, 76));
      g.fillRect(i, j - 26 + 22, 160.0F, 61.0F);
    }
    // The layout and reveal steps are built once, on the first draw after construction.
    if (this.descriptionLayout == null)
    {
      String str = item.getLabel();
      this.descriptionLayout = new TextLayout();
      this.descriptionLayout.setSize(160.0F, 58.0F);
      this.descriptionLayout.setAlign(34);
      this.descriptionLayout.setColor(Graphics.argb(255, 255, 254));
      this.descriptionLayout.setLineSpacing(8);
      this.descriptionLayout.setText(str);
      this.descriptionLayout.finish();
      // For example, a 40-character label falls in 37..46 and gets {29, 58}; 30 or 50 characters
      // get {19, 38, 58}.
      int t = str.length();
      // shorter texts reveal in two steps, longer ones in three
      if ((t <= 36) || (t > 46))
        this.lineOffsets = new int[] { 19, 38, 58 };
      else
        this.lineOffsets = new int[] { 29, 58 };
    }
    // Nothing is revealed for the first 10 frames, then one step every 5 frames: frame 22 gives
    // (22-10)/5=2, the height 58 of a three-step reveal. Reaching past the last step shows the
    // button, and clip then holds there.
    int clip = this.frame - 10;
    if ((clip >= 0) && (this.descriptionLayout != null))
    {
      clip /= 5;
      if ((!this.buttonVisible) && (clip >= this.lineOffsets.length))
        this.buttonVisible = true;
      if (clip >= this.lineOffsets.length)
        clip = this.lineOffsets.length - 1;
      g.setClipRect(0.0F, j - 2, gameView.getWidth(), this.lineOffsets[clip]);
      this.descriptionLayout.paint(g, i, j - 2);
      g.popClip();
    }
    if (this.buttonVisible)
      GameView.addTouchArea(g, 2, 0, offsetY, gameView.getWidth(), 77, 131072, null);
    int buttonY = offsetY + 109;
    if (this.buttonVisible)
    {
      g.setRgb(67, 53, 78);
      g.drawRectInset(offsetX + 49, buttonY, 148.0F, 37.0F);
      g.setRgb(255, 179, 157);
      g.drawRectInset(1 + (offsetX + 49), buttonY + 1, 146.0F, 35.0F);
      g.setRgb(255, 120, 56);
      g.fillRect(2 + (offsetX + 49), buttonY + 2, 144.0F, 33.0F);
      g.setColor(AppData.colorWhite);
      String str = RalrarexText.localize("タイトル画面へ");
      int[] button = this.appData.drawButton(g, str, 120, 14 + buttonY, this.cursor == this.lineupItems.length, 5, false, this, this.scrollPos);
      TouchOption p = TouchOption.create(256).margin(50, 50, 10, 20);
      // The button's touch code combines 131072 with the item count, which is the same index the
      // cursor uses for the button.
      GameView.addTouchArea(g, 2, button[0], button[1], button[2], button[3], 131072 | this.lineupItems.length, p);
    }
  }

  @Override
  public final boolean update()
  {
    super.update();
    MyLineup lineup = MyLineup.getInstance();
    resources = new ResourceManager().clearFlags();
    resources.load(Storage.readRecord(false, "lineup_layout.dat"));
    lineup.load();
    this.lineupItems = lineup.getItems();
    // The cursor starts on the button slot, one past the last item.
    this.cursor = this.lineupItems.length;
    this.appData.saveSystemData();
    loadPair();
    return true;
  }

  @Override
  public final boolean isActive()
  {
    super.isActive();
    this.frame = ((1 + this.frame) % 2147483647);
    if (this.buttonVisible)
    {
      // The cursor wraps over the items plus the button. With 2 items, i=3, and stepping back from
      // 0 gives (-1+3+0)%3=2, the button.
      int i = 1 + this.lineupItems.length;
      if (this.canvas.isPressed(131072))
        this.cursor = ((-1 + (i + this.cursor)) % i);
      if (this.canvas.isPressed(524288))
        this.cursor = ((1 + (i + this.cursor)) % i);
      if (this.canvas.isPressed(1048576))
      {
        if (this.cursor >= this.lineupItems.length)
          return close();
        // Any other cursor opens that item's URL and leaves the form open.
        Canvas.openUrl(this.lineupItems[this.cursor].getUrl());
      }
    }
    this.formManager.refresh();
    loadPair();
    return true;
  }

  @Override
  public final boolean isVisible()
  {
    return true;
  }

  @Override
  public final boolean isFinished()
  {
    super.isFinished();
    // Nulling the static field releases it only once; update always loads a fresh manager anyway.
    if (resources != null)
      resources.release();
    resources = null;
    MyLineup.getInstance().releaseImages();
    return true;
  }

  @Override
  public String toString()
  {
    return "LineupForm:" + this.selected;
  }
}
