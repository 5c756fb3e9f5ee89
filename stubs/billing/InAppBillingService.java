// Stand-in for Play's in-app billing service interface, the one the client binds to: support, buy intents (i with extra parameters), purchases owned.
package billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface
{
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle h(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle i(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}
