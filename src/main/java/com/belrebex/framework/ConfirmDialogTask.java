/*
 * Carries one alert dialog request (id, texts, button labels and codes, extra components). When
 * run, it posts a ConfirmDialogUpdater to the UI thread. showAlertDialog runs it at once while the
 * activity is resumed, and otherwise queues it in mPendingActions until onResume drains it.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

public class ConfirmDialogTask implements Runnable
{
  public final FeralGameActivity activity;
  public final int dialogId;
  public final String title;
  public final String message;
  public final String explanation;
  public final String[] buttonLabels;
  public final int[] buttonCodes;
  public final FeralCommonDialog.Component[] components;

  public ConfirmDialogTask(FeralGameActivity activity, int dialogId, String title, String message, String explanation, String[] buttonLabels, int[] buttonCodes, FeralCommonDialog.Component[] components)
  {
    this.activity = activity;
    this.dialogId = dialogId;
    this.title = title;
    this.message = message;
    this.explanation = explanation;
    this.buttonLabels = buttonLabels;
    this.buttonCodes = buttonCodes;
    this.components = components;
  }

  @Override
  public void run()
  {
    activity.runOnUiThread(new ConfirmDialogUpdater(this));
  }
}
