/*
 * Runs the game's form loop inside an activity that also calls the SDK core's setup on create and
 * resume. mainLoop() binds the canvas, starts the boot form, loads soft key and text tables from
 * record 1, then steps forms each frame until none remain, logging and reporting any uncaught
 * error before exiting. An intent whose action is "ACTION_FINISH" makes onCreate() exit at once
 * and makes mainLoop() skip its work. On resume, a true resumePending() from the manager clears
 * every form and exits.
 */
package net.pelratra.android.kairoclub;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.melvodor.lobi.sdk.LobiCore;

import form.FormManager;
import form.SpForm;

import java.util.List;

import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UIException;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import lobi.LobiManager;

import main.AppData;

import surface.SurfaceManager;

public class LobiMain extends IApplication {
  
  public LobiMain() {
    setInstance(this);
  }
  
  public static LobiMain getLobiMain() {
    return (LobiMain)getInstance();
  }
  
  @Override
  public final ralrarex.android.form.FormManager getFormManager() {
    return FormManager.getInstance();
  }

  @Override
  protected final void mainLoop() {
    if (!isTerminated() && !getIntent().getAction().equals("ACTION_FINISH")) {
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
        // Record 1 is read as an archive; any failure while reading the tables is ignored and the
        // game keeps running with whatever was already set.
        jar = new JarInflater(RecordStore.readRecord(1, 0));
        
        String[] rawText = null;
          
        // Each line of softkey.txt becomes one row, split on tab characters.
        rawText = StringUtil.readLines(jar, "softkey.txt");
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
            // The text file holds literal backslash-n pairs, which become real line breaks before
            // the tab split.
            rawText[i] = StringUtil.replaceAll(rawText[i], "\\n", "\n");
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
        // A UIException ends only the current frame; the loop goes on while forms remain.
        while (f.getFormCount() > 0) {
          try {
            int frame = f.beginFrame();
            f.step();
            f.endFrame(frame);
          } catch (UIException e) {
          }
        }
      } catch (Throwable t) {
        boolean isStop = false;

        // Without game data loaded, only the dialog is shown and nothing is logged.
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
    
          // Appends the error and each open form to the stored log, keeping its last 1024
          // characters: 1000 stored plus 100 new gives 1100, and substring(76) keeps the final
          // 1024.
          appData.systemProperty.strings[6] += (t.toString() + ":" + errorText);
          if (appData.systemProperty.strings[6].length() > 1024) {
            appData.systemProperty.strings[6] = appData.systemProperty.strings[6].substring(appData.systemProperty.strings[6].length() - 1024);
          }
          try {
            // A save failure is ignored so the dialog still appears.
            appData.saveSystemData();
          } catch (Exception saveError) {
          }
  
          Dialog d = new Dialog(0, "\uff74\uff97\uff70");
          d.setMessage("エラーが発生しました。");
          d.show();
  
          isStop = (c.getStatusFlags() & Canvas.STATUS_DEBUG) != 0;
        }
    
        // Only with the canvas debug flag set are all forms replaced by a form built from the
        // error, which is stepped until it closes.
        if (isStop) {
          f.clearForms();
          f.openForm(new SpForm(t));
          
          while (f.getFormCount() > 0) {
            try {
              f.step();
            } catch (Exception e) {
            }
          }
        }
      }
  
      exit();
    }
  }

  @Override
  public final void handleResume() {
    FormManager.getInstance().onResume();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.notifyListener();
    super.onCreate(savedInstanceState);
    // A finishing intent exits before the SDK setup runs.
    if (getIntent().getAction().equals("ACTION_FINISH")) {
      Log.notifyListener();
      exit();
    } else {
      LobiCore.setup(this);
    }
  }

  @Override
  protected void onResume() {
    Log.notifyListener();
    super.onResume();
    LobiCore.setup(this);

    if (LobiManager.getInstance().resumePending()) {
      Log.notifyListener();

      FormManager fm = FormManager.getInstance();
      fm.clearForms();
      exit();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.notifyListener();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (LobiManager.getInstance().resumePending()) {
      ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
      for (int i = 0; i < processes.size(); i++) {
        processes.get(i);
      }
    }
    Log.notifyListener();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.notifyListener();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.notifyListener();

    super.onNewIntent(intent);
    // Keeps getIntent() current for the "ACTION_FINISH" checks in onCreate() and mainLoop().
    setIntent(intent);
    
    if (intent.getAction().equals("ACTION_FINISH")) {
      Log.notifyListener();
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // ユーザがHomeキーを押したときにも通ります
    Log.notifyListener();

    super.onUserLeaveHint();

    LobiManager.getInstance().resumePending();
  }
}
