// Stand-in for Play Billing's client implementation (obfuscated com.android.billingclient.api.b_2).
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import billing.BillingSetupListener;
import billing.InAppBillingService;
import billing.PurchaseBroadcastManager;
import billing.PurchasesListener;
import billingutil.BillingUtils;

public class b_2 extends a_2
{
    /** State: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int a = 0;
    /** Passes purchases-updated broadcasts to the listener. */
    public final PurchaseBroadcastManager b;
    /** The application context. */
    public final Context c;
    /** Play's billing service, once bound. */
    public InAppBillingService d;
    /** The connection to Play's billing service. */
    public ServiceConnection e;
    /** Whether the billing service takes extra parameters (API 6). */
    public boolean h;
    /** Receives ProxyBillingActivity's responses. */
    public final BroadcastReceiver i;

    public b_2(Context context, PurchasesListener listener)
    {
        c = context.getApplicationContext();
        b = new PurchaseBroadcastManager(c, listener);
        i = new PurchaseBroadcastManager.Receiver(listener);
    }

    @Override
    public boolean a()
    {
        return a == 2 && d != null && e != null;
    }

    /** Reports a purchase update with this response code and no purchases. */
    public void b(int responseCode)
    {
        b.receiver.listener.onPurchasesUpdated(responseCode, null);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        if (!a())
            return new Purchase.PurchasesResult(-1, null);
        try
        {
            // Only one request is made, with a null continuation token, so only the first page
            // comes back; Play Billing's client keeps asking while the service returns a
            // continuation token.
            Bundle bundle = d.getPurchases(3, c.getPackageName(), skuType, null);
            int responseCode = BillingUtils.getResponseCode(bundle, "BillingClient");
            return new Purchase.PurchasesResult(responseCode, responseCode == 0 ? BillingUtils.getPurchases(bundle) : null);
        }
        catch (RemoteException ex)
        {
            return new Purchase.PurchasesResult(-1, null);
        }
    }

    /** The connection to Play's billing service: tells the listener how setup ended. */
    public class b_3 implements ServiceConnection
    {
        private final BillingSetupListener listener;

        public b_3(BillingSetupListener listener, Object unused)
        {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            int responseCode = 3;
            // queryLocalInterface gives null for a binder in another process, so setup then ends
            // with 3; the library's Stub.asInterface wraps such a binder in a proxy instead.
            d = (InAppBillingService)service.queryLocalInterface(InAppBillingService.DESCRIPTOR);
            try
            {
                if (d != null)
                    responseCode = d.isBillingSupported(3, c.getPackageName(), "inapp");
                if (responseCode == 0)
                    h = d.isBillingSupported(6, c.getPackageName(), "inapp") == 0;
            }
            catch (RemoteException ex)
            {
                responseCode = -1;
            }
            if (responseCode == 0)
            {
                a = 2;
            }
            else
            {
                a = 0;
                d = null;
            }
            listener.onBillingSetupFinished(responseCode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The listener is not told of the disconnect, whereas Play Billing's connection calls
            // onBillingServiceDisconnected.
            d = null;
            a = 0;
        }
    }
}
