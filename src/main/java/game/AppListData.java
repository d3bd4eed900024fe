/*
 * Loads one table row: its row index, then an integer array of values.
 */
package game;

import data.BaseData;

import ext.util.StringArrayStream;

public class AppListData extends BaseData {
  
  public int[] values;
  
  
  @Override
  public final void load (StringArrayStream stream) {
    rowIndex = stream.nextInt();
    values = stream.nextIntArray();
  }
}
