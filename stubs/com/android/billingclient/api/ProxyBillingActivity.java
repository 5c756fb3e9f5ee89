// Stand-in for Play Billing's ProxyBillingActivity, started with the buy intent; Play's purchase screen is absent here.
package com.android.billingclient.api;

import android.app.Activity;

/**
 * The body is empty here; Play Billing's activity launches the purchase flow from its intent and
 * sends back the result.
 */
public class ProxyBillingActivity extends Activity
{
}
