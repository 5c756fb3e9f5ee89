// Stand-in for Play Billing's broadcast manager: the context it registers on and the receiver that passes purchase updates to the listener.
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import billingutil.BillingUtils;

/**
 * This stub only holds the context and receiver, whereas Play Billing's broadcast manager also has
 * methods to register and unregister that receiver.
 */
public class PurchaseBroadcastManager
{
    public final Context context;
    public final Receiver receiver;

    public PurchaseBroadcastManager(Context context, PurchasesListener listener)
    {
        this.context = context;
        this.receiver = new Receiver(listener);
    }

    public static class Receiver extends BroadcastReceiver
    {
        public final PurchasesListener listener;
        public boolean registered;

        public Receiver(PurchasesListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            listener.onPurchasesUpdated(BillingUtils.getResponseCode(extras, "BillingBroadcastManager"), BillingUtils.getPurchases(extras));
        }
    }
}
