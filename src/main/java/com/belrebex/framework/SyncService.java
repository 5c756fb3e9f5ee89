/*
 * checkAccess first asks the CloudClient policy, and a stored grant answers at once on the
 * caller's thread. Otherwise the callback is parked in pending and the licensing service is bound:
 * a failed bind refuses straight away, and a successful connection posts a refusal to the private
 * handler thread. refuse is the single exit for a parked callback. It clears pending, records
 * RETRY in the policy and calls onRefused, so a later refusal finds nothing to do.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import validation.ValidationCallback;

/**
 * Licence checker: asks Play's licensing service about this install and hands the outcome to the
 * callback. A grant needs the service's answer signed with the game's key; when the service can't
 * be reached or gives no answer, the check is refused.
 */
public class SyncService implements ServiceConnection
{
    public final Context context;
    public final CloudClient policy;
    public final Handler handler;
    /**
     * Holds at most one waiting callback; a second checkAccess before the first settles replaces
     * it, so only the latest caller hears the outcome.
     */
    public ValidationCallback pending;

    public SyncService(Context context, CloudClient policy, String publicKey)
    {
        this.context = context;
        this.policy = policy;
        // The thread must be started before getLooper is called, because a thread that has not
        // started has no looper to give the Handler.
        HandlerThread thread = new HandlerThread("licence check");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void checkAccess(ValidationCallback callback)
    {
        if (policy.allowAccess())
        {
            callback.onGranted(CloudClient.LICENSED);
            return;
        }
        // Stored before binding because a failed bind calls refuse at once, and refuse reads
        // pending.
        pending = callback;
        if (!bindLicensing(context, this))
            refuse();
    }

    /** Binds Play's licensing service; false when it can't be reached. */
    public static boolean bindLicensing(Context context, ServiceConnection connection)
    {
        // The explicit package limits the bind to the store app's service; when binding is not
        // permitted, bindService throws SecurityException, which this method turns into false.
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        try
        {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Without the service's signed answer there is nothing to verify: that is a refusal.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                refuse();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

    public synchronized void refuse()
    {
        // Taking and clearing pending under the same lock means each callback gets at most one
        // outcome, even if the failed-bind path and the handler thread both call refuse.
        ValidationCallback callback = pending;
        pending = null;
        if (callback != null)
        {
            policy.processServerResponse(CloudClient.RETRY);
            callback.onRefused(CloudClient.RETRY);
        }
    }
}
