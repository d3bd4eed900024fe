/*
 * Draws a centred "communicating" box with animated trailing dots and closes it once the static
 * waiting flag is true. render lazily creates one shared instance and calls update on it once.
 * Each later call draws the box and then advances it through isActive. update loads the
 * connect.dat resources only the first time and resets the tick. isActive bumps the tick and,
 * until waiting is set, sleeps 50 ms per call.
 */
package system.form;

import form.FormManager;
import form.MyFormBase;

import ralrarex.android.io.Storage;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;

import main.AppData;

import system.RalrarexText;

public class ConnectForm extends MyFormBase
{
  private static ConnectForm instance = null;
  protected static ResourceManager resources = null;
  public static boolean waiting = false;
  public static int animationTick;
  
  public static void render(Graphics g)
  {
    try
    {
      // Any exception from creating, drawing or advancing the form is swallowed, so a failed frame
      // draws nothing.
      if (instance == null)
      {
        instance = new ConnectForm();
        instance.update();
      }
      instance.draw(g);
      instance.isActive();
      return;
    }
    catch (Exception e)
    {
    }
  }
  
  public ConnectForm()
  {
    super(902);
  }
  
  @Override
  public final void draw(Graphics g)
  {
    super.draw(g);
    g.setTranslate((gameView.getWidth() - 240) / 2, (gameView.getHeight() - 240) / 2 + 13);
    try
    {
      int[] frame = drawTextBox(g, 212, 102, "", 5, 6, 7, 4);
      g.setColor(Graphics.argb(30, 30, 30));
      // i and j are the x and y passed to the text calls, derived from the midpoints of the box
      // edges in frame minus fixed offsets.
      int i = frame[9] + (frame[7] - frame[9]) / 2 - 19;
      int j = frame[6] + (frame[8] - frame[6]) / 2 - 6;
      String label = RalrarexText.localize("通信中");
      g.drawFormattedText(TextFormat.parse(",-20"), label, i, j, 1);
      int dotsX = i + g.getFont().stringWidth(TextFormat.parse(",-20"), label);
      String str = "";
      // The dot count cycles from 0 to 3 and changes every 4 ticks: tick 13 gives 13/4=3, then
      // 3%4=3 dots; tick 16 gives 4%4=0.
      for (int k = 0; k < animationTick / 4 % 4; k++)
        str = str + ".";
      g.drawString(str, dotsX, j);
      return;
    }
    finally
    {
      // Resetting in finally keeps later drawing unshifted even if the box drawing throws.
      g.setTranslate(0, 0);
    }
  }
  
  @Override
  public final boolean update()
  {
    super.update();
    this.appData = AppData.getInstance();
    this.canvas = Canvas.getInstance();
    this.formManager = FormManager.getInstance();
    this.gameView = surface.SurfaceManager.gameView;
    if (resources == null)
    {
      resources = new ResourceManager().clearFlags();
      resources.load(Storage.readRecord(false, "connect.dat"));
    }
    animationTick = 0;
    setTitles("", "");
    return true;
  }
  
  @Override
  public final boolean isActive()
  {
    super.isActive();
    // The tick wraps to 0 when 1+tick reaches MAX_VALUE, so it never overflows negative.
    animationTick = (1 + animationTick) % Integer.MAX_VALUE;
    if (waiting)
      return close();
    try
    {
      Thread.yield();
      Thread.sleep(50L);
      return true;
    }
    catch (Exception e)
    {
    }
    return true;
  }
  
  @Override
  public final boolean isVisible()
  {
    return super.isVisible();
  }
  
  @Override
  public final boolean isFinished()
  {
    return super.isFinished();
  }
  
  @Override
  public String toString()
  {
    return "ConnectForm";
  }
}
