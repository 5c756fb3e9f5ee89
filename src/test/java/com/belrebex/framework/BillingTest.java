/*
 * Robolectric tests of the billing path from a purchase request or broadcast to the engine call.
 * Each test boots MainActivity with the engine stub reset. It then either leaves the store's
 * billing service unresolvable or installs the fake Service so the bind intent resolves. ready
 * drives the client through connection so a test starts from a connected state. Results are
 * checked through the engine stub's recorded nativeProcessPurchaseItems calls and through the
 * activity's next started intent.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import billing.InAppBillingService;
import billing.LocalReceiverRegistry;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.b_2;
import com.belrebex.rometw.MainActivity;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Action of the purchases-updated broadcast the client listens for; tests send it directly to
     * simulate the store.
     */
    static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    FeralGoogleBillingServices billing;

    /** Play's billing service as a test sets it up: answers from its fields, keeps the last buy call. */
    class Service implements InAppBillingService
    {
        final Binder binder = new Binder();
        /**
         * When false, isBillingSupported answers 3 for API 6, so the client uses h with API 3;
         * when true, it uses i with API 6.
         */
        boolean api6;
        /**
         * RESPONSE_CODE that buy puts in its bundle; purchaseErrorsReachTheEngineAsUpdates shows 7
         * reported to the engine as true and 4 as false.
         */
        int buyCode;
        boolean remoteError;
        ArrayList<String> owned = new ArrayList<>();
        String asked;

        /**
         * attachInterface makes queryLocalInterface on the binder return this object, so calls
         * from the client reach it directly without parcelling.
         */
        Service() { binder.attachInterface(this, DESCRIPTOR); }
        public IBinder asBinder() { return binder; }
        /**
         * Answers 3 only for API 6 when api6 is unset, and 0 otherwise; apiVersion 3, for
         * instance, always gets 0.
         */
        public int isBillingSupported(int apiVersion, String packageName, String type) { return apiVersion == 6 && !api6 ? 3 : 0; }
        /**
         * Both buy entry points record a text naming the method, API version and sku, and i adds
         * the library version from its extra, so a test can assert which path ran.
         */
        public Bundle h(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException { return buy("h(" + apiVersion + ", " + sku + ")"); }
        public Bundle i(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) throws RemoteException { return buy("i(" + apiVersion + ", " + sku + ", " + extra.getString("libraryVersion") + ")"); }

        Bundle buy(String call) throws RemoteException
        {
            asked = call;
            // asked is set before the throw, so it still names the last attempt when remoteError
            // is set.
            if (remoteError)
                throw new RemoteException();
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", buyCode);
            // requestPurchase copies this intent into the extras of the ProxyBillingActivity it
            // starts, where the proxy-activity test finds it.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
        {
            Bundle bundle = new Bundle();
            // Returns every owned JSON string on every call, whatever the type or token, with no
            // continuation token.
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            return bundle;
        }
    }

    @Before
    public void start()
    {
        // Engine's state is static and shared across tests, so it is reset before the activity is
        // built.
        Engine.reset();
        Engine.bootOnCreate = false;
        Engine.quiet = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        billing = activity.getBilling();
        // Drops intents started during setup, so getNextStartedActivity sees only the ones a test
        // causes.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The test's own call: Play's billing service is installed and binds to this service. */
    Service playService()
    {
        Service service = new Service();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        // Action and package must match the client's bind intent, or the shadow resolves no
        // service and binding fails.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to this component returns service.binder, whose local interface is the Service
        // itself.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), service.binder);
        return service;
    }

    /** A ready client: the service is bound and setup finished with 0. */
    Service ready(boolean api6)
    {
        Service service = playService();
        service.api6 = api6;
        // An empty task starts the connection; idling the main looper delivers the bind and setup
        // callbacks.
        billing.runWhenReady("connect", () -> {});
        ShadowLooper.idleMainLooper();
        assertTrue(billing.billingClient.a());
        // Reset after setup so engine calls made while connecting stay out of each test's
        // assertions.
        Engine.reset();
        return service;
    }

    @Test
    public void connectingWithoutPlayServiceEndsWithCode3AndKeepsTasks()
    {
        assertNotNull(billing);
        b_2 client = (b_2)billing.billingClient;
        assertEquals(0, client.a);
        assertFalse(billing.connecting);
        assertTrue(client.b.receiver.registered);
        // The purchases-updated action has a receiver registered with the application.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(UPDATED)));
        // Walks every registration under the proxy response action; the |= keeps the flag true
        // once any one of them matches.
        boolean proxyRegistered = false;
        for (LocalReceiverRegistry.Registration registration : LocalReceiverRegistry.getInstance(activity).actions.get("proxy_activity_response_intent_action"))
            proxyRegistered |= registration.receiver == client.i;
        assertTrue(proxyRegistered);

        // With no connection, the request is kept under its sku next to a refresh task, and
        // nothing reaches the engine or starts an activity.
        activity.getBilling().requestPurchase("sword");
        assertTrue(billing.pendingRunnables.containsKey("_REFRESH_"));
        assertTrue(billing.pendingRunnables.containsKey("sword"));
        assertTrue(Engine.callsTo("nativeProcessPurchaseItems").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keptTasksRunWhenSetupFinishesWith0AndAReadyClientRunsATaskAtOnce()
    {
        playService();
        boolean[] ran = new boolean[2];
        // The first task starts a connection and waits; it runs only when idling delivers the
        // successful setup, which also empties pendingRunnables.
        billing.runWhenReady("first", () -> ran[0] = true);
        assertTrue(billing.connecting);
        assertFalse(ran[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(ran[0]);
        assertTrue(billing.pendingRunnables.isEmpty());

        // Once connected, a new task runs inside runWhenReady itself, with no looper idle needed.
        billing.runWhenReady("second", () -> ran[1] = true);
        assertTrue(ran[1]);
    }

    @Test
    public void requestPurchaseStartsProxyBillingActivityWithTheBuyIntent()
    {
        Service service = ready(true);
        activity.getBilling().requestPurchase("sword");
        // API 6 is supported, so the bundle-taking i is called with the library version from its
        // extra.
        assertEquals("i(6, sword, 1.1)", service.asked);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("BUY_INTENT"));
        assertTrue(Engine.callsTo("nativeProcessPurchaseItems").isEmpty());
    }

    @Test
    public void purchaseErrorsReachTheEngineAsUpdates()
    {
        // Four requests in a row: codes 7 and 4 come back from buy, then a null sku, then a thrown
        // RemoteException.
        Service service = ready(false);
        service.buyCode = 7;
        activity.getBilling().requestPurchase("sword");
        service.buyCode = 4;
        activity.getBilling().requestPurchase("sword");
        activity.getBilling().requestPurchase(null);
        service.remoteError = true;
        activity.getBilling().requestPurchase("sword");
        // asked holds the fourth request, recorded before the throw; API 6 is unsupported here, so
        // h with version 3 is used.
        assertEquals("h(3, sword)", service.asked);
        // Each failure gives exactly one engine call with no purchases and a final false; only
        // code 7 reports true first.
        assertEquals(Arrays.asList(
            "nativeProcessPurchaseItems(true, null, false)",
            "nativeProcessPurchaseItems(false, null, false)",
            "nativeProcessPurchaseItems(false, null, false)",
            "nativeProcessPurchaseItems(false, null, false)"), Engine.callsTo("nativeProcessPurchaseItems"));
        // No buy intent is launched for any of these failures.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchasesUpdatedBroadcastReachesTheEngine()
    {
        // A successful update carrying one purchase JSON, followed by one with code 1; idling
        // delivers both in order.
        Intent update = new Intent(UPDATED);
        update.putExtra("RESPONSE_CODE", 0);
        update.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{\"productId\":\"sword\"}")));
        activity.sendBroadcast(update);
        activity.sendBroadcast(new Intent(UPDATED).putExtra("RESPONSE_CODE", 1));
        ShadowLooper.idleMainLooper();
        // Each broadcast becomes one engine call, and the purchase appears in its toString form.
        assertEquals(Arrays.asList(
            "nativeProcessPurchaseItems(true, [Purchase. Json: {\"productId\":\"sword\"}], false)",
            "nativeProcessPurchaseItems(false, null, false)"), Engine.callsTo("nativeProcessPurchaseItems"));
    }

    @Test
    public void resumeHandsThePurchasesOwnedToTheEngineAsAReplay()
    {
        Service service = ready(false);
        service.owned.add("{\"productId\":\"sword\"}");
        // Pausing and resuming makes the client query owned purchases, and these reach the engine
        // with the last flag true, unlike the false of broadcast updates.
        controller.pause().resume();
        assertEquals(Arrays.asList("nativeProcessPurchaseItems(true, [Purchase. Json: {\"productId\":\"sword\"}], true)"),
            Engine.callsTo("nativeProcessPurchaseItems"));
    }
}
