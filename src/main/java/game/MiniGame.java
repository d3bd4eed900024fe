/*
 * Tracks a player's record for one mini game (id, play count, bit flags and a progress value)
 * beside the static row data it was built from. The id comes from that row's rowIndex, or 0 when
 * no data is given. load and save stream the record in the order id, plays, progress, flags.
 * getPercent and getStars turn progress into a percentage and a star count using the row's bounds.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.graph.Graph;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureLong;
import ralrarex.android.util.StreamUtil;

import main.AppData;

public class MiniGame {
  
  protected MiniGameData data;
  private int id;
  private int plays;
  private int flags;
  private SecureLong progress;
  
  
  public MiniGame () {
    this(null);
  }
  
  public MiniGame (MiniGameData d) {
    data = d;
    
    id = (data != null)? data.rowIndex: 0;
    plays = 0;
    flags = 0;
    progress = new SecureLong(0L);
  }
  
  
  public final int getId () {
    return id;
  }
  
  public final void setData (MiniGameData d) {
    data = d;
  }
  
  
  /**
   * Reads must keep the order save writes: id, plays, progress, then flags.
   */
  public final void load (InputStream stream) {
    id = StreamUtil.readInt(stream);
    plays = StreamUtil.readInt(stream);
    progress = new SecureLong(StreamUtil.readLong(stream));
    
    // Flags are only present in newer save data
    if (AppData.getInstance().gameProperty.ints[0x6] >= 120) {
      flags = StreamUtil.readInt(stream); 
    }
  }
  
  public final void save (OutputStream stream) throws IOException {
    StreamUtil.writeInt(stream, id);
    StreamUtil.writeInt(stream, plays);
    StreamUtil.writeLong(stream, progress.getLong());
    
    StreamUtil.writeInt(stream, flags);
  }
  
  public final void setProgress (SecureLong p) {
    progress = new SecureLong(p);
  }
  
  
  public final boolean hasFlag (int flag) {
    return (BitUtil.isSet(flags, flag));
  }
  
  public final MiniGameData getData () {
    return data;
  }
  
  public final void setFlag (int flag) {
    flags = BitUtil.setBit(flags, flag);
  }
  
  public final int getPlays () {
    return plays;
  }
  
  public final void addPlay () {
    // Saturates at Integer.MAX_VALUE so the count never wraps negative.
    if (plays < Integer.MAX_VALUE) {
      plays += 1;
    }
  }
  
  public final SecureLong getProgress () {
    return progress;
  }
  
  public final String getName () {
    return data.name;
  }
  
  public final int getPercent () {
    long mi = data.bounds[0];
    long ma = data.bounds[1];
    // Offsets both values by the lower bound and gets a linear, clamped percent: bounds [100, 300]
    // with progress 150 give 50 of 200, so 25.
    int pct = (int)Graph.easeLongPercent(ma - mi, progress.getLong() - mi);
    return pct;
  }
  
  public final int getStars () {
    int pct = getPercent();
    
    if (pct <= 0) {
      return 0;
    } else if (pct >= 100) {
      // Only a full 100 percent earns the extra sixth star.
      return 6;
    }
    
    // Between 1 and 99, each 20 points adds a star: 45 gives 3, 99 gives 5.
    int s = pct / 20 + 1;
    s = AppData.clamp(s, 1, 5);
    
    return s;
  }
  
  public final boolean hasPlayed () {
    return (plays > 0);
  }
  
  public final boolean hasAnyFlag () {
    for (int i = 0; i < 6; ++i) {
      if (hasFlag(1 << i)) {
        return true;
      }
    }
    return false;
  }
  
  public final void clearExtraFlag () {
    flags = BitUtil.clearBits(flags, 4);
  }
}
