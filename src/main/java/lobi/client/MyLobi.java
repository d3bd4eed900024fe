/*
 * Provides the lazily created singleton held in the shared instance field and serves ranking rows
 * from the game manager's buildRankingData().
 */
package lobi.client;

import ext.util.ExLong;

import game.GameManager;

import main.AppData;

public class MyLobi extends LobiManager {
  private AppData appData;
  
  private MyLobi() {
    super();
    this.appData = AppData.getInstance();
  }
  
  public static MyLobi getInstance() {
    if (instance == null) {
      instance = new MyLobi();
    }
    
    return (MyLobi)instance;
  }

  @Override
  protected final ExLong[][] getData() {
    return GameManager.getInstance().buildRankingData();
  }
}
