/*
 * Needs mSyncService and mSyncListener to be set on the activity before it runs; when a grant is
 * already stored, checkAccess answers synchronously on this thread.
 */
package com.belrebex.framework;

/**
 * Runs the licence check of the startup queue; its outcome reaches the activity's SyncListener.
 */
public class SyncStartupRunnable implements Runnable
{
    public final FeralGameActivity activity;

    public SyncStartupRunnable(FeralGameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.mSyncService.checkAccess(activity.mSyncListener);
    }
}
