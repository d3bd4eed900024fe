/*
 * Provides one shared MyLineup through the instance field inherited from LineupManager, so
 * loading, saving the order and reading items all act on the same object.
 */
package system.lineup;

import system.lineup.ui.LineupManager;

public class MyLineup extends LineupManager 
{

  //############################################################################
  // デフォルトのコンストラクタ

  //==========================================================================
  /**
   * デフォルトのコンストラクタです。外部からの新規作成はできません。
   */
  protected MyLineup() 
  {
  }

  //############################################################################
  // インスタンス取得

  //==========================================================================
  /**
   * インスタンスを取得します
   */
  public static MyLineup getInstance()
  {
    // Creates the object on the first call. If instance already holds a LineupManager that is not
    // a MyLineup, the cast throws ClassCastException.
    if(instance==null) { instance = new MyLineup(); }
    return (MyLineup)instance;
  }
}
