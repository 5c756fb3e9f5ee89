/*
 * Moves a button enable or disable request for an open common dialog to the UI thread. It looks
 * the dialog id up in CommonDialog.instances on the calling thread, and hands any match to an
 * AlertButtonUpdater. An unknown id, such as a dialog already closed, drops the request.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialog;

public class AlertButtonTask implements Runnable
{
  public final FeralGameActivity activity;
  public final int dialogId;
  public final int buttonNumber;
  public final boolean enabled;

  public AlertButtonTask(FeralGameActivity activity, int dialogId, int buttonNumber, boolean enabled)
  {
    this.activity = activity;
    this.dialogId = dialogId;
    this.buttonNumber = buttonNumber;
    this.enabled = enabled;
  }

  @Override
  public void run()
  {
    CommonDialog commonDialog = CommonDialog.instances.containsKey(dialogId) ? CommonDialog.instances.get(dialogId) : null;
    if (commonDialog != null)
    {
      activity.runOnUiThread(new AlertButtonUpdater(this, commonDialog));
    }
  }
}
