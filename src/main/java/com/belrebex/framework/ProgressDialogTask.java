/*
 * Holds one progress dialog request and, when run, posts a ProgressDialogUpdater to the UI thread.
 * showProgressDialog reuses the open dialog's id, so repeated requests update one dialog, and a
 * negative progress asks for an indeterminate bar.
 */
package com.belrebex.framework;

public class ProgressDialogTask implements Runnable
{
  public final FeralGameActivity activity;
  public final int dialogId;
  public final float progress;
  public final String title;
  public final String message;
  public final String explanation;
  public final String buttonLabel;
  public final int buttonResultCode;

  public ProgressDialogTask(FeralGameActivity activity, int dialogId, float progress, String title, String message, String explanation, String buttonLabel, int buttonResultCode)
  {
    this.activity = activity;
    this.dialogId = dialogId;
    this.progress = progress;
    this.title = title;
    this.message = message;
    this.explanation = explanation;
    this.buttonLabel = buttonLabel;
    this.buttonResultCode = buttonResultCode;
  }

  @Override
  public void run()
  {
    activity.runOnUiThread(new ProgressDialogUpdater(this));
  }
}
