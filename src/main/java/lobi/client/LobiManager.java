/*
 * Starts a fixed external activity for a mode and page id, sending a serialized payload in intent
 * extras, with mode 1 also carrying ranking rows from getData(). open() either starts that
 * activity at once or, with reuse set, stores mode and pageId, closes every form and exits, after
 * which relaunch() replays the stored request through open(). A subclass supplies getData() and
 * fills the shared static instance. Nothing happens unless the default locale's country at
 * construction was "JP", and a missing target activity falls back to opening a guide URL.
 */
package lobi.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import ext.util.ExLong;
import ext.util.IntentUtil;

import form.FormManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import system.RalrarexService;

public abstract class LobiManager {
  /**
   * Filled by a subclass's getInstance(); being static here, one value is shared by every
   * subclass.
   */
  static protected LobiManager instance;
  
  public static final SecureString CHAT_ACTION = new SecureString("net.pelratra.android.LOBI_CHAT");
  public static final SecureString RANKING_ACTION = new SecureString("net.pelratra.android.LOBI_RANKING");
  public static final SecureString DATA_VERSION_EXTRA = new SecureString("net.pelratra.android.LobiDataVersion");
  public static final SecureString DATA_EXTRA = new SecureString("net.pelratra.android.LobiData");

  /**
   * Read once from the default locale, so a later locale change does not affect open().
   */
  private SecureString countryCode;
  /**
   * A value of -1 in mode or pageId means no deferred launch is stored.
   */
  private int mode;
  private int pageId;
  
  protected LobiManager() {
    countryCode = new SecureString(Locale.getDefault().getCountry());
    mode = -1;
    pageId = -1;
  }
  
  /**
   * Writes the int 999, then pageId as a long, and for mode 1 only the ranking rows: the row
   * count, then each row's length followed by its values. For rows {{5,7}} the sequence is 999,
   * pageId, 1, 2, 5, 7.
   */
  private byte[] buildPayload(int mode, int pageId) throws IOException {
    ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

    StreamUtil.writeInt(payloadStream, 999);
    StreamUtil.writeLong(payloadStream, pageId);
    if (mode == 1) {
      ExLong[][] rankingList = getData();
      StreamUtil.writeInt(payloadStream, rankingList.length);
      for (int i = 0; i < rankingList.length; i++) {
        ExLong[] rankingRow = rankingList[i];
        StreamUtil.writeInt(payloadStream, rankingRow.length);
        for (int j = 0; j < rankingRow.length; j++) {
          StreamUtil.writeLong(payloadStream, rankingRow[j].getLongValue());
        }      
      }
    }
    return payloadStream.toByteArray();
  }

  protected abstract ExLong[][] getData();

  public final boolean relaunch() {
    // The stored values are not reset here, so hasPending() still returns true afterwards.
    if (mode != -1 && pageId != -1) {
      open(mode, pageId, false, false);
      return true;
    }
    
    return false;
  }

  public final void open(int mode, int pageId, boolean reuse, boolean sync) {
    try {
      if (countryCode.contentEquals("JP")) {
        if (sync) {
          RalrarexService.getInstance().onUpdate();
        }

        if (reuse) {
          this.mode = mode;
          this.pageId = pageId;

          FormManager.getInstance().clearForms();
          // Exiting with mode and pageId stored is what lets a later relaunch() start the
          // activity.
          IApplication.getInstance().exit();
        } else {
          Intent intent;
          if (mode == 0) {
            intent = new Intent(CHAT_ACTION.getPlainValue());
          } else if (mode == 1) {
            intent = new Intent(RANKING_ACTION.getPlainValue());
          } else {
            intent = new Intent(Intent.ACTION_MAIN);
          }
          
          // The payload is built before the activity lookup, so an IOException here goes to the
          // general catch and nothing opens.
          SecureString s = IntentUtil.packData(buildPayload(mode, pageId));
          intent.setClassName(RalrarexClub.packageName.getPlainValue(), RalrarexClub.lobiActivityName.getPlainValue());
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra(DATA_VERSION_EXTRA.getPlainValue(), 100);
          intent.putExtra(DATA_EXTRA.getPlainValue(), s.getPlainValue());
          if (mode == 0) {
            Log.notifyListener();
          } else if (mode == 1) {
            Log.notifyListener();
          }

          Activity activity = IApplication.getInstance();

          // インストールされていなければ例外
          if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            throw new ActivityNotFoundException();
          }

          activity.startActivity(intent);
        }
      }
    } catch (ActivityNotFoundException e) {
      // Reached when no activity matches the intent, so the user is sent to the guide URL instead.
      Canvas.openUrl(RalrarexClub.guideUrl);
    } catch (Exception e) {
    }
  }
  
  public final boolean hasPending() {
    return mode != -1 && pageId != -1;
  }
}
