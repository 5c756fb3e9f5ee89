/*
 * Creates or updates the activity's single progress dialog on the UI thread. With no
 * mProgressDialog, it inflates the progress layout, sets the texts, adds a button when a label is
 * given, and stores the dialog on the activity. Otherwise it changes only the fields the task sets
 * and moves the bar. Progress arrives as a fraction, and the bar is set to 100 times it.
 */
package com.belrebex.framework;

import android.view.View;
import android.widget.ProgressBar;

import com.belrebex.framework.fragments.CommonDialog;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.rometw.R;

public class ProgressDialogUpdater implements Runnable
{
  public final ProgressDialogTask task;

  public ProgressDialogUpdater(ProgressDialogTask task)
  {
    this.task = task;
  }

  @Override
  public void run()
  {
    FeralGameActivity activity = task.activity;
    // A null mProgressDialog means none is shown, so a new one is built; hideProgressDialog sets
    // the field back to null.
    if (activity.mProgressDialog == null)
    {
      int dialogId = task.dialogId;
      float progress = task.progress;
      String title = task.title;
      String message = task.message;
      String explanation = task.explanation;
      String buttonLabel = task.buttonLabel;
      int buttonResultCode = task.buttonResultCode;

      View customView = activity.getLayoutInflater().inflate(R.layout.alert_progress, null);
      FeralCommonDialog dialog = new FeralCommonDialog();

      dialog.setDialogId(dialogId);

      dialog.title = title;
      // Each text is stored on the dialog, and a view that already exists is updated as well.
      if (dialog.titleView != null) { dialog.setTextOrHide(dialog.titleView, title); }
      dialog.message = message;
      if (dialog.messageView != null) { dialog.setTextOrHide(dialog.messageView, message); }
      dialog.explanation = explanation;
      if (dialog.explanationView != null) { dialog.setTextOrHide(dialog.explanationView, explanation); dialog.updateLayout(); }

      dialog.setCustomView(customView);

      if (buttonLabel != null) { dialog.setButton(2, 0, buttonLabel, buttonResultCode, true); }

      ProgressBar bar = customView.findViewById(R.id.progressBar);
      // Example: progress 0.25 gives a determinate bar at 25, while the -1 used by the startup
      // sync gives an indeterminate bar.
      if (progress >= 0f)
      {
        bar.setIndeterminate(false);
        bar.setProgress((int)(progress * 100));
      }
      else
      {
        bar.setIndeterminate(true);
      }

      // Button results go to the activity's onResult, which forwards them to nativeDialogComplete.
      dialog.callback = activity;

      dialog.show(activity.getFragmentManager(), null);
      // Once stored, the next task takes the update branch below.
      activity.mProgressDialog = dialog;
    }
    else
    {
      // A null field keeps the current text, so an update can change just the progress.
      if (task.title != null)
      {
        activity.mProgressDialog.title = task.title;
        if (activity.mProgressDialog.titleView != null) { activity.mProgressDialog.setTextOrHide(activity.mProgressDialog.titleView,
                                                                                                 task.title); }
      }
      if (task.message != null)
      {
        activity.mProgressDialog.message = task.message;
        if (activity.mProgressDialog.messageView != null) { activity.mProgressDialog.setTextOrHide(activity.mProgressDialog.messageView,
                                                                                                   task.message); }
      }
      if (task.explanation != null)
      {
        activity.mProgressDialog.explanation = task.explanation;
        if (activity.mProgressDialog.explanationView != null)
        {
          activity.mProgressDialog.setTextOrHide(activity.mProgressDialog.explanationView, task.explanation);
          activity.mProgressDialog.updateLayout();
        }
      }
      // A result code of 0 keeps the existing button code.
      if (task.buttonResultCode != 0)
      {
        CommonDialog.ButtonInfo[] buttons = activity.mProgressDialog.buttonInfos;
        if (1 < buttons.length && buttons[1] != null)
        {
          buttons[1].resultCode = task.buttonResultCode;
        }
      }
      float inProgress = task.progress;
      // Scales one step's fraction into the overall range. Example: offset 1, progress 0.5 and
      // count 4 give (1 + 0.5) / 4 = 0.375, so the bar shows 37.
      if (activity.mProgressCount != 0)
      {
        inProgress = (activity.mProgressOffset + inProgress) / activity.mProgressCount;
      }
      View customView = activity.mProgressDialog.customView;
      if (customView != null)
      {
        ProgressBar bar = customView.findViewById(R.id.progressBar);
        if (bar != null)
        {
          // Whether the bar is indeterminate follows the raw task value, not the scaled one.
          bar.setIndeterminate(task.progress < 0f);
          bar.setProgress((int)(inProgress * 100));
        }
      }
    }
  }
}
