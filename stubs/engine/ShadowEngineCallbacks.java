// Stand-ins for the engine's JNI entry points declared outside the activity: each call is
// recorded by Engine and answered from what it keeps.
package engine;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.FeralDisplayCutoutWatcher;
import com.belrebex.framework.FeralGoogleBillingServices;
import com.belrebex.framework.FeralOffscreenWebView;
import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.firebase.FeralCloudMessagingService;
import com.belrebex.framework.fragments.FeralSettingsScreen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

public final class ShadowEngineCallbacks
{
    private ShadowEngineCallbacks()
    {
    }

    static boolean registerProperty(String group, String name, String value)
    {
        // A null value is stored as an empty string, so a later read of that group/name key gives
        // "" rather than null.
        Engine.properties.put(group + "/" + name, value == null ? "" : value);
        return true;
    }

    @Implements(FeralDisplayCutoutWatcher.class)
    public static class CutoutWatcher
    {
        @Implementation
        protected static void nativeSetSafeAreaInsets(float left, float top, float right, float bottom) { Engine.record("nativeSetSafeAreaInsets", left, top, right, bottom); }
    }

    @Implements(FeralOffscreenWebView.class)
    public static class OffscreenWebView extends ShadowWebView
    {
        /**
         * Draws nothing and always answers true; only the surface's simple class name, or null, is
         * recorded.
         */
        @Implementation
        protected static boolean onCaptureDraw(Object surface, int callbackId) { Engine.record("onCaptureDraw", surface == null ? null : surface.getClass().getSimpleName(), callbackId); return true; }

        @Implementation
        protected static String nativeGetPropertyValue(String groupName, String key) { Engine.record("nativeGetPropertyValue", groupName, key); return Engine.properties.get(groupName + "/" + key); }

        @Implementation
        protected static boolean nativeSetPropertyValue(String groupName, String key, String value) { Engine.record("nativeSetPropertyValue", groupName, key, value); return registerProperty(groupName, key, value); }

        @Implementation
        protected static boolean nativeRegisterProperty(String groupName, String key, String value) { Engine.record("nativeRegisterProperty", groupName, key, value); return registerProperty(groupName, key, value); }

        @Implementation
        protected static boolean nativeResetPropertyList() { Engine.record("nativeResetPropertyList"); Engine.properties.clear(); return true; }
    }

    @Implements(FeralOverlay_FeralNet.class)
    public static class FeralNetTab
    {
        /**
         * Takes name before group, the reverse of the web-view shadow, yet uses the same
         * group/name keys in Engine.properties, so both shadows read, write and clear one shared
         * map.
         */
        @Implementation
        protected static boolean nativeRegisterProperty(String name, String group, String data) { Engine.record("nativeRegisterProperty", name, group, data); return registerProperty(group, name, data); }

        @Implementation
        protected static String nativeGetPropertyValue(String name, String group) { Engine.record("nativeGetPropertyValue", name, group); return Engine.properties.get(group + "/" + name); }

        @Implementation
        protected static boolean nativeSetPropertyValue(String name, String group, String hook) { Engine.record("nativeSetPropertyValue", name, group, hook); return registerProperty(group, name, hook); }

        @Implementation
        protected static boolean nativeResetPropertyList() { Engine.record("nativeResetPropertyList"); Engine.properties.clear(); return true; }
    }

    @Implements(FeralSettingsScreen.class)
    public static class SettingsScreen
    {
        /**
         * The types argument is ignored and left out of the record; each name gets the value last
         * stored by nativeSetPreferenceValues, or null if none was stored.
         */
        @Implementation
        protected static VariantData[] nativeGetPreferenceValues(String[] names, int[] types) { Engine.record("nativeGetPreferenceValues", (Object)names); return Engine.preferenceValues(names); }

        @Implementation
        protected static void nativeSetPreferenceValues(String[] names, VariantData[] values) { Engine.record("nativeSetPreferenceValues", names, values); Engine.setPreferenceValues(names, values); }
    }

    @Implements(className = "com.belrebex.framework.FeralGameControllerDetector")
    public static class ControllerDetector
    {
        @Implementation
        protected static void nativeInputDeviceAdded(int androidDeviceId, String gameDeviceName, int gameDeviceVendorId, int gameDeviceProductId) { Engine.record("nativeInputDeviceAdded", androidDeviceId, gameDeviceName, gameDeviceVendorId, gameDeviceProductId); }

        @Implementation
        protected static void nativeInputDeviceRemoved(int androidDeviceId) { Engine.record("nativeInputDeviceRemoved", androidDeviceId); }
    }

    @Implements(FeralGoogleBillingServices.class)
    public static class Billing
    {
        @Implementation
        protected static void nativeProcessPurchaseItems(boolean success, Purchase[] items, boolean replay) { Engine.record("nativeProcessPurchaseItems", success, items, replay); }
    }

    @Implements(FeralCloudMessagingService.class)
    public static class Messaging extends ShadowService
    {
        @Implementation
        protected static void nativeTokenObtained(String token) { Engine.record("nativeTokenObtained", token); }
    }
}
