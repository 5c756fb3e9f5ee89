/*
 * Re-reads the purchases of type "inapp" from the billing client and hands their response code and
 * list to processPurchases, with its last argument set to true.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

public class BillingRefreshRunnable implements Runnable
{
  public final FeralGoogleBillingServices billing;

  public BillingRefreshRunnable(FeralGoogleBillingServices billing)
  {
    this.billing = billing;
  }

  @Override
  public void run()
  {
    Purchase.PurchasesResult result = billing.billingClient.queryPurchases("inapp");
    billing.processPurchases(result.getResponseCode(), result.getPurchasesList(), true);
  }
}
