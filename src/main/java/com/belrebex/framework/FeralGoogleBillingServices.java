/*
 * Bridges in-app purchases between native game code and the billing service. requestPurchase
 * queues a runnable keyed by product id through runWhenReady. If the client is not set up yet,
 * runWhenReady creates it, registers the purchase-update receivers and binds the store's billing
 * service; on success, onBillingSetupFinished runs and then clears the queue. Purchase results
 * arrive through onPurchasesUpdated and are forwarded to native code with a success flag.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.ArrayMap;

import androidx.annotation.Keep;

import billing.BillingSetupListener;
import billing.LocalReceiverRegistry;
import billing.PurchaseBroadcastManager;
import billing.PurchasesListener;
import billingutil.BillingUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;

import java.util.ArrayList;
import java.util.List;

public class FeralGoogleBillingServices implements PurchasesListener, BillingSetupListener {
   public Activity activity;
   public boolean connecting;
   /**
    * Holds queued actions keyed by id, so a second request with the same id before setup replaces
    * the first.
    */
   public ArrayMap<CharSequence, Runnable> pendingRunnables;
   public a_2 billingClient;

   public static native void nativeProcessPurchaseItems(boolean success, Purchase[] items, boolean replay);

   public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
      this.processPurchases(responseCode, purchases, false);
   }

   public void onBillingSetupFinished(int responseCode) {
      // A failed setup code keeps the queue, so those runnables run after a later successful setup
      // started by another runWhenReady call.
      this.connecting = false;
      if (responseCode == 0 && this.billingClient != null && this.billingClient.a()) {
         for(int index = 0; index < this.pendingRunnables.size(); ++index) {
            Runnable runnable = (Runnable)this.pendingRunnables.valueAt(index);
            if (runnable != null) {
               runnable.run();
            }
         }

         this.pendingRunnables.clear();
      }

   }

   /**
    * Runs func at once when billingClient.a() returns true. Otherwise it queues func and starts a
    * connection attempt unless one is already under way, so calls made while connecting only
    * enqueue.
    */
   public final void runWhenReady(String id, Runnable func) {
      if (this.billingClient != null && this.billingClient.a()) {
         func.run();
      } else {
         this.pendingRunnables.put(id, func);
         if (!this.connecting) {
            this.connecting = true;
            if (this.activity == null) {
               throw new IllegalArgumentException("Please provide a valid Context.");
            }

            b_2 billingClientImpl = new b_2(this.activity, this);
            this.billingClient = billingClientImpl;
            if (billingClientImpl.a()) {
               int level = BillingUtils.level;
               this.onBillingSetupFinished(0);
            } else {
               if (billingClientImpl.a == 1 || billingClientImpl.a == 3) {
                  int level = BillingUtils.level;
                  this.onBillingSetupFinished(5);
                  return;
               }

               billingClientImpl.a = 1;
               PurchaseBroadcastManager broadcastManager = billingClientImpl.b;
               PurchaseBroadcastManager.Receiver broadcastReceiver = broadcastManager.receiver;
               Context context = broadcastManager.context;
               IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
               // The registered flag keeps the purchase-updated receiver from being registered
               // twice with the context.
               if (!broadcastReceiver.registered) {
                  context.registerReceiver(broadcastManager.receiver, intentFilter);
                  broadcastReceiver.registered = true;
               }

               IntentFilter proxyFilter = new IntentFilter("proxy_activity_response_intent_action");
               LocalReceiverRegistry registry = LocalReceiverRegistry.getInstance(billingClientImpl.c);
               BroadcastReceiver proxyReceiver = billingClientImpl.i;
               // Under the lock on the receivers map, adds the proxy receiver to the shared
               // registry: filters are listed per receiver, and registrations per action.
               synchronized (registry.receivers) {
                  LocalReceiverRegistry.Registration registration = new LocalReceiverRegistry.Registration(proxyFilter, proxyReceiver);
                  ArrayList<IntentFilter> filters = registry.receivers.get(proxyReceiver);
                  if (filters == null) {
                     filters = new ArrayList<>(1);
                     registry.receivers.put(proxyReceiver, filters);
                  }

                  filters.add(proxyFilter);
                  for (int index = 0; index < proxyFilter.countActions(); index++) {
                     String action = proxyFilter.getAction(index);
                     ArrayList<LocalReceiverRegistry.Registration> registrations = registry.actions.get(action);
                     if (registrations == null) {
                        registrations = new ArrayList<>(1);
                        registry.actions.put(action, registrations);
                     }

                     registrations.add(registration);
                  }
               }

               int level = BillingUtils.level;
               billingClientImpl.e = billingClientImpl.new b_3(this, null);
               Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
               bindIntent.setPackage("com.android.vending");
               PackageManager packageManager = billingClientImpl.c.getPackageManager();
               List<ResolveInfo> services = packageManager.queryIntentServices(bindIntent, 0);
               // Binds only if the first resolved service belongs to the store package. Any other
               // outcome, or a refused bind, reaches code 3 below.
               if (services != null && !services.isEmpty()) {
                  ServiceInfo serviceInfo = ((ResolveInfo)services.get(0)).serviceInfo;
                  if (serviceInfo != null) {
                     String packageName = serviceInfo.packageName;
                     String className = serviceInfo.name;
                     if ("com.android.vending".equals(packageName) && className != null) {
                        ComponentName component = new ComponentName(packageName, className);
                        Intent intent = new Intent(bindIntent);
                        intent.setComponent(component);
                        intent.putExtra("libraryVersion", "1.1");
                        // After a successful bind, onBillingSetupFinished is not called here;
                        // completion is left to the connection object passed to bindService.
                        if (billingClientImpl.c.bindService(intent, billingClientImpl.e, 1)) {
                           return;
                        }
                     }
                  }
               }

               billingClientImpl.a = 0;
               this.onBillingSetupFinished(3);
            }
         }

      }
   }

   public final void processPurchases(int responseCode, List<Purchase> purchases, boolean replay) {
      Purchase[] purchaseItems = purchases != null ? purchases.toArray(new Purchase[0]) : null;
      // Codes 0 and 7 both count as success, so code 7 with a purchase list is forwarded with
      // success true. A null list reaches native code as a null array.
      boolean success = responseCode == 0 || responseCode == 7;
      nativeProcessPurchaseItems(success, purchaseItems, replay);
   }

   @Keep
   public void requestPurchase(final String productId) {
      this.runWhenReady(productId, new Runnable() {
         public void run() {
            String sku = productId;
            FeralGoogleBillingServices services = FeralGoogleBillingServices.this;
            Activity activity = services.activity;
            b_2 billingClientImpl = (b_2) services.billingClient;
            // Stops before asking for a buy intent when a() returns false or the product id is
            // null, passing -1 or 5 to b instead.
            if (!billingClientImpl.a()) {
               billingClientImpl.b(-1);
               return;
            }

            if (sku == null) {
               int level = BillingUtils.level;
               billingClientImpl.b(5);
               return;
            }

            try {
               int level = BillingUtils.level;
               Bundle bundle;
               // The h flag picks the remote call; the first form also sends extra params carrying
               // the library version.
               if (billingClientImpl.h) {
                  Bundle extraParams = new Bundle();
                  extraParams.putString("libraryVersion", "1.1");
                  bundle = billingClientImpl.d.i(6, billingClientImpl.c.getPackageName(), sku, "inapp", null, extraParams);
               } else {
                  bundle = billingClientImpl.d.h(3, billingClientImpl.c.getPackageName(), sku, "inapp", null);
               }

               int responseCode = BillingUtils.getResponseCode(bundle, "BillingClient");
               if (responseCode != 0) {
                  billingClientImpl.b(responseCode);
                  return;
               }

               // When the response code is 0, the returned BUY_INTENT is handed to
               // ProxyBillingActivity, which is started from the stored activity.
               Intent intent = new Intent(activity, ProxyBillingActivity.class);
               intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
               activity.startActivity(intent);
               return;
            } catch (RemoteException e) {
               // A RemoteException falls through to pass -1 to b below.
               int level = BillingUtils.level;
            }

            billingClientImpl.b(-1);
         }
      });
   }

   public FeralGoogleBillingServices(Activity activity) {
      this.activity = activity;
      this.connecting = false;
      this.pendingRunnables = new ArrayMap();
   }
}
