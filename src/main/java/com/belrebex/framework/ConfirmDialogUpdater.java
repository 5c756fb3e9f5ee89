/*
 * Builds the alert dialog on the UI thread from a ConfirmDialogTask. It first calls
 * animateOpen(false) on the overlay if the overlay reports it is open. The activity is then passed
 * as both host and result callback, so the chosen button reaches nativeDialogComplete.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

public class ConfirmDialogUpdater implements Runnable
{
  public final ConfirmDialogTask task;

  public ConfirmDialogUpdater(ConfirmDialogTask task)
  {
    this.task = task;
  }

  @Override
  public void run()
  {
    if (task.activity.mOverlay != null && task.activity.mOverlay.isOverlayOpened())
      task.activity.mOverlay.animateOpen(false);
    FeralCommonDialog.create(task.dialogId,
                             task.activity, task.activity,
                             task.title, task.message, task.explanation,
                             task.buttonLabels, task.buttonCodes,
                             task.components);
  }
}
