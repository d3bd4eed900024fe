package game;

import data.BaseData;

import ext.util.StringArrayStream;

import ralrarex.android.util.Log;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureLong;
import ralrarex.android.util.SecureString;

public class MiniGameData extends BaseData {
  
  public String name;
  /**
   * appListIndex is a row of the app list (table 4), linkIndex a row of the links (table 5);
   * rankingId -1 is not ranked; scoreMode 0 is percent, 1 progress, other: no score.
   */
  public int appListIndex;
  public int linkIndex;
  public long[] bounds;
  public SecureLong maxScore;
  public SecureInt scoreDivisor;
  public SecureString passcode;
  public int rankingId;
  public int scoreMode;
  public int iconColumn;
  public int iconRow;
  private byte hidden;
  private byte locked;
  private byte[] gameTypes;
  private byte[] todayDays;
  
  
  @Override
  public final void load (StringArrayStream stream) {
    rowIndex  = stream.nextInt();
    name      = stream.nextString();
    hidden    = stream.nextByte();
    locked    = stream.nextByte();
    gameTypes = stream.nextByteArray();
    appListIndex = stream.nextInt();
    linkIndex = stream.nextInt();
    bounds    = stream.nextLongArray();
    maxScore  = new SecureLong(stream.nextLong());
    scoreDivisor = new SecureInt(stream.nextInt());
    passcode  = new SecureString(stream.nextString());
    rankingId = stream.nextInt();
    scoreMode = stream.nextInt();
    iconColumn = stream.nextInt();
    iconRow   = stream.nextInt();
    todayDays = stream.nextByteArray();
  }
  
  
  /**
   * True when the type's byte is zero; type must lie within gameTypes.
   */
  public final boolean isType (int type) {
    return gameTypes[type] == 0;
  }
  
  public final boolean isTodayGame (int day) {
    // Out-of-range days are logged and report false instead of throwing.
    if (0 <= day && day <= todayDays.length - 1) {
      return todayDays[day] == 0;
    } else {
      Log.notifyListener();
    }
    return false;
  }
  
  public final boolean isVisible () {
    return hidden == 0;
  }
  
  public final boolean isUnlocked () {
    return locked == 0;
  }
  
  public final boolean hasType () {
    return getType() != -1;
  }
  
  public final boolean hasRankingId () {
    // -1 marks the absence of an index.
    return rankingId != -1;
  }
  
  /**
   * Score modes 0 (percent) and 1 (progress) give the game a score; any other mode has none.
   */
  public final boolean hasScore () {
    return scoreMode == 0 || scoreMode == 1;
  }
  
  /**
   * Index of the first zero byte, or -1 when there is none, including for an empty array.
   */
  public final int getType () {
    for (int i = 0; i < gameTypes.length; ++i) {
      if (gameTypes[i] == 0) {
        return i;
      }
    }
    return -1;
  }
}
