/*
 * Applies an AlertButtonTask on the UI thread. The flag is stored in the dialog's ButtonInfo and,
 * when a Button view already exists at that index, is pushed to the view as well.
 */
package com.belrebex.framework;

import android.widget.Button;

import com.belrebex.framework.fragments.CommonDialog;

public class AlertButtonUpdater implements Runnable
{
  public final AlertButtonTask task;
  public final CommonDialog dialog;

  public AlertButtonUpdater(AlertButtonTask task, CommonDialog dialog)
  {
    this.task = task;
    this.dialog = dialog;
  }

  @Override
  public void run()
  {
    // buttonNumber counts from 1, so button 1 is index 0; a number of 0 or less changes nothing.
    int index = task.buttonNumber - 1;
    if (index >= 0)
    {
      CommonDialog.ButtonInfo[] buttons = dialog.buttonInfos;
      if (index < buttons.length && buttons[index] != null)
      {
        buttons[index].enabled = task.enabled;
        Button[] buttonViews = dialog.buttons;
        if (buttonViews != null && buttonViews.length > index)
        {
          buttonViews[index].setEnabled(task.enabled);
        }
      }
    }
  }
}
