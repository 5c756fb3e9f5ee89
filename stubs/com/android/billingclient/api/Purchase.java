// Stand-in for Play Billing's Purchase: one purchase as the billing service reports it, and a query's result.
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
    public final String originalJson;
    public final String signature;

    /**
     * The JSON is kept unparsed and nothing is thrown, unlike Play Billing's Purchase, which
     * parses it and throws JSONException.
     */
    public Purchase(String originalJson, String signature)
    {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult
    {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList)
        {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode()
        {
            return responseCode;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchasesList;
        }
    }
}
