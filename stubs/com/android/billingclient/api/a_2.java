// Stand-in for Play Billing's client (obfuscated com.android.billingclient.api.a_2): whether it is ready, and the purchases owned.
package com.android.billingclient.api;

public abstract class a_2
{
    /** Whether the client is connected to Play's billing service. */
    public abstract boolean a();

    /** The purchases of this type the user owns, as the billing service reports them. */
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);
}
