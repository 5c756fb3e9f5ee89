// Stand-in for Play Billing's purchases-updated listener.
package billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener
{
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
