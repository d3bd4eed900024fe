/*
 * Runs the game's form loop as an activity and mutes a volume slot while a separately started
 * sound plays. mainLoop() binds the canvas, starts the boot form, loads soft key and text tables
 * from record 1, then steps forms frame by frame until none remain; an uncaught error is logged to
 * system data and reported in a dialog. setSoundBase() and the frame loop share soundBase and
 * idleCounter to restore the volume after the sound stops, and a stored launch is replayed before
 * exit.
 */
package net.pelratra.android.kairoclub;

import android.os.Bundle;

import form.FormManager;
import form.SpForm;

import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundBase;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.UIException;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import lobi.client.MyLobi;

import main.AppData;

import surface.SurfaceManager;

public class Main extends IApplication {
  /**
   * Non-null while a sound started through setSoundBase() is being tracked by the frame loop.
   */
  static public SoundBase soundBase;
  static public int idleCounter;

  /**
   * Setting a sound mutes setVolume slot 0; passing null restores it to systemProperty.ints[3]
   * times 51, so a setting of 2 gives 102 and 5 gives 255. Both paths reset idleCounter to 20.
   */
  public static void setSoundBase(SoundBase value) {
    AppData appData = AppData.getInstance();
    SoundPlayer sp = SoundPlayer.getInstance();
  
    soundBase = value;
    idleCounter = 20;
  
    if (soundBase == null) {
      sp.setVolume(0, appData.systemProperty.ints[3] * 51);
    } else {
      sp.setVolume(0, 0);
    }
  }

  public Main() {
    setInstance(this);
  }
  
  @Override
  protected final void mainLoop() {
    AppData appData = AppData.getInstance();

    Canvas c = Canvas.getInstance();
    c.setClearColor(Graphics.argb(70, 28, 142));

    FormManager f = FormManager.getInstance();

    c.bind(this);
    SurfaceManager.initialize();
    Config.initUrls();
    f.start(appData.bootForm);

    JarInflater jar = null;
    try {
      // Table loading failures are ignored, and the archive is closed in finally either way.
      jar = new JarInflater(RecordStore.readRecord(1, 0));
      String[] rawText = StringUtil.readLines(jar, "softkey.txt");
      if (rawText != null) {
        String[][] softkeys = new String[rawText.length][];
        for (int i = 0; i < softkeys.length; i++) {
          softkeys[i] = StringUtil.split(rawText[i], "	", false, false);
        }
        Language.setPairs(softkeys);
      }

      rawText = StringUtil.readLines(jar, "text.txt");
      if (rawText != null) {
        String[][] texts = new String[rawText.length][];
        for (int i = 0; i < texts.length; i++) {
          rawText[i] = StringUtil.replaceAll(rawText[i], "\\n", "\n");
          // Literal backslash-n sequences become line breaks before each tab split.
          texts[i] = StringUtil.split(rawText[i], "	", false, false);
        }
        Language.buildLengthBuckets(texts);
      }
    } catch (Exception e) {
    } finally {
      if (jar != null) {
        jar.close();
      }
    }

    try {
      while (f.getFormCount() > 0) {
        try {
          int frame = f.beginFrame();
          f.step();
          f.endFrame(frame);
        } catch (UIException e) {
        }

        // 再生が終わったら音量を戻す
        if (soundBase != null) {
          // Status values 3 and 0 count idleCounter down; from 20 the post-decrement check fails
          // 20 times and restores the volume on the 21st such frame. Frames with any other status
          // leave the counter as it is.
          if (soundBase.getStatus() == 3 || soundBase.getStatus() == 0) {
            if (idleCounter-- <= 0) {
              setSoundBase(null);
            }
          }
        }
      }

    } catch (Throwable t) {
      boolean isStop = false;

      if (appData.gameProperty == null) {
        Dialog d = new Dialog(0, "\uff74\uff97\uff70");
        d.setMessage("エラーが発生しました。");
        d.show();

        isStop = (c.getStatusFlags() & Canvas.STATUS_DEBUG) != 0;
      } else {
        String errorText = "";
        for (int i = 0; i < f.getFormCount(); i++) {
          errorText += f.getForm(i) + "\n";
        }
  
        appData.systemProperty.strings[6] += (t.toString() + ":" + errorText);
        if (appData.systemProperty.strings[6].length() > 1024) {
          // Keeps only the last 1024 characters of the error log, so a log of 1100 characters is
          // cut to its final 1024.
          appData.systemProperty.strings[6] = appData.systemProperty.strings[6].substring(appData.systemProperty.strings[6].length() - 1024);
        }
        try {
          appData.saveSystemData();
        } catch (Exception saveError) {
        }

        Dialog d = new Dialog(0, "\uff74\uff97\uff70");
        d.setMessage("エラーが発生しました。");
        d.show();

        isStop = (c.getStatusFlags() & Canvas.STATUS_DEBUG) != 0;
      }
  
      // With the debug flag, the error form replaces all forms and runs with normal frame timing
      // until it closes.
      if (isStop) {
        f.clearForms();
        f.openForm(new SpForm(t));
        while (f.getFormCount() > 0) {
          try {
            int frame = f.beginFrame();
            f.step();
            f.endFrame(frame);
          } catch (Exception e) {
          }
        }
      }
    }

    // a ranking sent while the game ran is opened once the game has ended
    MyLobi.getInstance().relaunch();
    // Every path out of the loop reaches this exit, after the relaunch above.
    exit();
  }
  
  @Override
  public final void handleResume() {
    FormManager.getInstance().onResume();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public final ralrarex.android.form.FormManager getFormManager() {
    return FormManager.getInstance();
  }
}
