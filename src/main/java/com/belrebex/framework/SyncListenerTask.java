/*
 * Built with the SyncListener and a mode, then posted to the UI thread. Each run fetches the
 * activity from the listener, builds a simple common dialog with the unlicensed message and a
 * single button, and attaches a callback that finishes that activity.
 */
package com.belrebex.framework;

import android.content.res.Resources;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.rometw.R;

/**
 * Shows a refused licence check on the UI thread. Mode 0 is a check that could not be made, mode 1
 * a refusal; either way the game goes no further, and the dialog's button ends the activity.
 */
public class SyncListenerTask implements Runnable
{
    public final FeralGameActivity.SyncListener listener;
    public final int mode;

    public SyncListenerTask(FeralGameActivity.SyncListener listener, int mode)
    {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public void run()
    {
        // Declared final so the anonymous result callback can capture it.
        final FeralGameActivity activity = listener.getActivity();
        Resources res = activity.getResources();
        // Only the button text depends on mode: Cancel for 0, Continue for any other value, not
        // just 1. Whichever button is pressed, the callback finishes the activity.
        FeralCommonDialog.createSimple(activity, new FeralCommonDialog.ResultCallback()
        {
            @Override
            public boolean onResult(FeralCommonDialog dialog, int button, int resultCode, Object[] inputArgs)
            {
                activity.finish();
                return false;
            }
        }, res.getString(R.string.state_failed_unlicensed), null, res.getString(mode == 0 ? R.string.GenericUI_Cancel : R.string.GenericUI_Continue), null);
    }
}
