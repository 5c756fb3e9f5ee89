/*
 * Supplies the game id and save folder to the base activity, and registers that folder as a
 * save-sync target, passing the same name for both arguments.
 */
package com.belrebex.rometw;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.SaveSyncManager;

public class MainActivity extends FeralGameActivity
{
  @Override
  public String getGameId()
  {
    return "rometw";
  }

  @Override
  public String getSaveFolder()
  {
    return "Game";
  }

  @Override
  public void onSyncManagerCreated(SaveSyncManager syncManager)
  {
    syncManager.addTarget(getSaveFolder(), getSaveFolder());
  }
}
