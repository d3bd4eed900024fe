/*
 * Holds one line-up entry: its display label, the URL to open and its image. LineupManager in the
 * same package fills these fields directly, and callers read them only through the getters.
 */
package system.lineup.ui;

import ralrarex.android.ui.Image;

public class LineupData 
{

  //############################################################################
  
  protected String label;             // ラベルです。
  protected String url;               // 開くURLです。
  /**
   * LineupManager.releaseImages disposes this image and sets it to null, so getImage returns null
   * after that until load runs again.
   */
  protected Image image;              // イメージです。
  
  
  //############################################################################
  // フィールドのゲットメソッドです。

  public final String getLabel()       { return label; }
  public final String getUrl()         { return url; }
  public final Image  getImage()       { return image; }
}
