/*
 * Reads a list of line-up entries from a stored archive record, offers one entry for display, and
 * rotates a saved display order so that successive loads offer the next entry in turn. The order
 * lives in indices. loadIndices restores it from bytes and saveIndices writes it back. loadIndices
 * must run before load for a saved order to take effect, and saveIndices after load to keep the
 * rotation. load fills entries and replaces items with a one-element array, and releaseImages
 * disposes the images held by entries.
 */
package system.lineup.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ralrarex.android.io.Storage;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class LineupManager 
{
  //############################################################################
  // コンストラクタ

  //==========================================================================
  /**
   * デフォルトのコンストラクタです。外部からの新規作成はできません。
   */
  protected LineupManager() 
  {
  }

  //############################################################################
  // 内部フィールド

  protected static LineupManager instance;   // インスタンスです。

  /**
   * Every entry read by load, in row order; the values in indices are positions in this array.
   */
  private LineupData[] entries = new LineupData[0];
  /**
   * Display order as positions into entries; its first element is the entry that load offers next.
   */
  private int[] indices = new int[0];
  /**
   * Entries returned by getItems; it starts empty and load replaces it with a single entry.
   */
  protected LineupData[] items = new LineupData[0];

  //############################################################################
  // 初期化処理

  //==========================================================================
  /**
   * 初期化処理です。何もしません。
   */
  public static void init() 
  {
  }

  //############################################################################
  // インデックス処理

  //==========================================================================
  /**
   * インデックスを読み込みます。
   * 
   * @param data データです
   * @throws java.io.IOException データの読み込みに失敗した場合。
   */
  public final void loadIndices(byte[] data) throws IOException 
  {
    ByteArrayInputStream bais = null;

    try
    {
      bais = new ByteArrayInputStream(data);

      // The layout is a short holding the count, then one byte per index, which is the same layout
      // saveIndices writes.
      indices = new int[StreamUtil.readShort(bais)];
      for (int i=0; i<indices.length; i++) 
      {
        indices[i] = StreamUtil.readByte(bais);
      }
    }
    finally 
    {
      if(bais!=null) { bais.close(); }
    }
  }

  //==========================================================================
  /**
   * インデックスを保存します。
   * 
   * @return データです
   * @throws java.io.IOException データの書き込みに失敗した場合。
   */
  public final byte[] saveIndices() throws IOException 
  {
    ByteArrayOutputStream baos = null;

    try
    {
      baos = new ByteArrayOutputStream();
      
      // The casts truncate any count beyond the short range and any index beyond the byte range.
      StreamUtil.writeShort(baos,(short)indices.length);
      for (int i=0; i<indices.length; i++) 
      {
        StreamUtil.writeByte(baos, (byte)indices[i]);
      }
      
      return baos.toByteArray();
    }
    finally 
    {
      if(baos!=null) { baos.close(); }
    }
  }

  //############################################################################
  // メソッド

  //==========================================================================
  /**
   * Reads the line-up of lineup_layout.dat (lineup.txt, a row per app: Japanese label, other
   * label, URL, image) into entries, and makes items the entry first in the saved order; that
   * entry goes to the end of the order, so the next showing recommends the next app.
   */
  public final void load()
  {
    JarInflater jar = new JarInflater(Storage.readRecord(false, "lineup_layout.dat"));
    String[] rows = StringUtil.readLines(jar, "lineup.txt", true);
    entries = new LineupData[rows.length];
    for (int i = 0; i < rows.length; i++)
    {
      // Column 0 and column 1 hold the two labels, column 2 the URL and column 3 the name of an
      // image entry inside the same archive. A row with fewer than four columns throws
      // ArrayIndexOutOfBoundsException.
      String[] columns = StringUtil.split(rows[i], "\t", true, false);
      entries[i] = new LineupData();
      // Column 0 is used when Language.isJapanese() is true, and column 1 otherwise.
      entries[i].label = columns[Language.isJapanese() ? 0 : 1];
      entries[i].url = columns[2];
      entries[i].image = Image.createImage(jar.read(columns[3]));
    }
    // The archive is closed only after the loop, because the images are read from it while the
    // rows are parsed.
    jar.close();
    // An order saved for another line-up starts again from the first entry.
    if (indices.length != entries.length)
    {
      indices = new int[entries.length];
      for (int i = 0; i < indices.length; i++) { indices[i] = i; }
    }
    // Example: with indices {2,0,1}, items becomes {entries[2]} and indices becomes {0,1,2}, so a
    // saved and reloaded order offers entries[0] next. An empty lineup.txt leaves indices empty,
    // and indices[0] then throws.
    items = new LineupData[] { entries[indices[0]] };
    int first = indices[0];
    System.arraycopy(indices, 1, indices, 0, indices.length - 1);
    indices[indices.length - 1] = first;
  }

  //==========================================================================
  /**
   * 内部のイメージ変数を解放します。
   */
  public final void releaseImages() 
  {
    if (entries != null) 
    {
      for (int i = 0; i < entries.length; i++) 
      {
        if (entries[i] != null && entries[i].image != null) 
        {
          entries[i].image.dispose();
          // Clearing the reference after dispose keeps a disposed image from being disposed again
          // by a second call.
          entries[i].image = null;
        }
      }
    }
  }

  //############################################################################
  // フィールドのゲッターメソッドです。

  public final LineupData[] getItems() { return items; }
}
