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
   * As the callers read the columns: rank = app list row (table 4), stars = link row (table 5),
   * goal = highest accepted score, limit = divisor of a received score, unlockIndex = ranking id
   * (-1 = not ranked), moves = score mode (0 percent, 1 progress, other: no score).
   */
  public int rank;
  public int stars;
  public long[] bounds;
  public SecureLong goal;
  public SecureInt limit;
  public SecureString passcode;
  public int unlockIndex;
  public int moves;
  public int hint;
  public int count;
  private byte hidden;
  private byte locked;
  private byte[] stageDone;
  private byte[] stageHidden;
  
  
  @Override
  public final void load (StringArrayStream stream) {
    rowIndex  = stream.nextInt();
    name      = stream.nextString();
    hidden    = stream.nextByte();
    locked    = stream.nextByte();
    stageDone = stream.nextByteArray();
    rank      = stream.nextInt();
    stars     = stream.nextInt();
    bounds    = stream.nextLongArray();
    goal      = new SecureLong(stream.nextLong());
    limit     = new SecureInt(stream.nextInt());
    passcode  = new SecureString(stream.nextString());
    unlockIndex = stream.nextInt();
    moves     = stream.nextInt();
    hint      = stream.nextInt();
    count     = stream.nextInt();
    stageHidden = stream.nextByteArray();
  }
  
  
  /**
   * True when the stage's byte is zero; stage must lie within stageDone.
   */
  public final boolean isStageDone (int stage) {
    return stageDone[stage] == 0;
  }
  
  public final boolean isStageHidden (int stage) {
    // Out-of-range stages are logged and report false instead of throwing.
    if (0 <= stage && stage <= stageHidden.length - 1) {
      return stageHidden[stage] == 0;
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
  
  public final boolean hasFreeStage () {
    return firstFreeStage() != -1;
  }
  
  public final boolean hasBonusIndex () {
    // -1 marks the absence of an index.
    return unlockIndex != -1;
  }
  
  /**
   * Score modes 0 (percent) and 1 (progress) give the game a score; any other mode has none.
   */
  public final boolean hasScore () {
    return moves == 0 || moves == 1;
  }
  
  /**
   * Index of the first zero byte, or -1 when there is none, including for an empty array.
   */
  public final int firstFreeStage () {
    for (int i = 0; i < stageDone.length; ++i) {
      if (stageDone[i] == 0) {
        return i;
      }
    }
    return -1;
  }
}
