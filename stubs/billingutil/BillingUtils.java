// Stand-in for Play Billing's helpers: its log level, and response codes and purchases read from the billing service's bundles.
package billingutil;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class BillingUtils
{
    public static int level = Log.WARN;

    private BillingUtils()
    {
    }

    /** The bundle's response code (0 when it has none); 6 (error) for no bundle. */
    public static int getResponseCode(Bundle bundle, String tag)
    {
        // The tag is ignored and nothing is logged here, whereas Play Billing's helper logs a
        // warning under that tag when the bundle is null.
        return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE");
    }

    /** The purchases a bundle lists with their signatures, or null when it lists none. */
    public static List<Purchase> getPurchases(Bundle bundle)
    {
        ArrayList<String> data = bundle == null ? null : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data == null)
            return null;
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        List<Purchase> purchases = new ArrayList<>();
        for (int n = 0; n < data.size(); n++)
            purchases.add(new Purchase(data.get(n), signatures != null && n < signatures.size() ? signatures.get(n) : null));
        return purchases;
    }
}
