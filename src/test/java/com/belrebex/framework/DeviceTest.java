/*
 * Exercises the activity's bridges between Android system state and the engine stub. start
 * installs a keystore provider and a headset profile proxy whose state a field controls, builds
 * MainActivity, drains the main looper and clears the recorded calls, so each test sees only the
 * engine calls it causes itself. Most tests change system state through Robolectric shadows or
 * broadcasts, idle the looper and compare Engine.calls. The rest check files, intents, a local
 * HTTP exchange or keystore entries instead.
 */
package com.belrebex.framework;

import static org.junit.Assert.*;
import static android.net.ConnectivityManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.belrebex.rometw.MainActivity;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;
import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The headset proxy reads this on every getConnectionState call, so a test changes what the
     * activity sees just by assigning it.
     */
    int headsetState = BluetoothProfile.STATE_DISCONNECTED;

    @Before
    public void start()
    {
        Engine.reset();
        Engine.quiet = true;
        Engine.bootOnCreate = false;
        // Registers the keystore provider that the cipher test later loads by name.
        AndroidKeyStore.install();
        // The headset profile as the Bluetooth service hands it over; the test sets its state.
        BluetoothProfile headset = (BluetoothProfile)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ BluetoothProfile.class },
            (proxy, method, args) -> method.getName().equals("getConnectionState") ? headsetState : null);
        // Set before the activity is built, so a profile request made during setup already gets
        // this proxy.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling runs the work posted during setup, and clearing afterwards drops the engine calls
        // it made.
        ShadowLooper.idleMainLooper();
        Engine.calls.clear();
    }

    @Test
    public void cutoutReachesTheEngineAsFractionsPerEdge()
    {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // Insets of 50, 40, 30 and 20 on left, top, right and bottom, with one bounding rect per
        // edge. The expected call divides each inset by the decor width or height, for example
        // 50/w for the left edge and 40/h for the top.
        DisplayCutout cutout = new DisplayCutout(Insets.of(50, 40, 30, 20), new Rect(0, 40, 50, 60), new Rect(60, 0, 80, 40),
            new Rect(w - 30, 40, w, 60), new Rect(60, h - 20, 80, h));
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeSetSafeAreaInsets(" + 50f / w + ", " + 40f / h + ", " + 30f / w + ", " + 20f / h + ")"), Engine.callsTo("nativeSetSafeAreaInsets"));
    }

    @Test
    public void renderUnderNotchSetsTheCutoutMode()
    {
        // setRenderUnderNotch both stores the preference and applies SHORT_EDGES at once.
        activity.setRenderUnderNotch(true);
        assertTrue(activity.getPrefs().getBoolean("RenderUnderNotch", false));
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // After the preference is edited directly, a window focus gain applies it again and gives
        // NEVER.
        activity.getPrefs().edit().putBoolean("RenderUnderNotch", false).apply();
        activity.onWindowFocusChanged(true);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    /**
     * Sends the broadcast and drains the main looper, so receivers have run before the test's next
     * step.
     */
    void broadcast(Intent intent)
    {
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headsetPlugReachesTheEngineOnlyOnAChangeWhileResumed()
    {
        Intent plug = new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1);
        // The repeated identical plug adds no call, and a change of microphone alone adds none
        // either; only the change of state to 0 reports again, as (false, false).
        broadcast(plug);
        broadcast(plug);
        broadcast(new Intent(plug).putExtra("microphone", 0));
        broadcast(new Intent(plug).putExtra("state", 0));
        assertEquals(List.of("nativeExternalAudioChanges(true, true)", "nativeExternalAudioChanges(false, false)"), Engine.calls);

        // After pause the receiver no longer reports, so the count stays at two.
        controller.pause();
        broadcast(plug);
        assertEquals(2, Engine.calls.size());
    }

    @Test
    public void bluetoothCountsWhenTheHeadsetProfileConnects()
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Intent connected = new Intent("android.bluetooth.device.action.ACL_CONNECTED");
        // An event without a device extra yields no call.
        broadcast(connected);
        headsetState = BluetoothProfile.STATE_CONNECTED;
        // Connected while the headset profile reports connected gives one call, and the repeated
        // event adds none.
        broadcast(new Intent(connected).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(new Intent(connected).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        headsetState = BluetoothProfile.STATE_DISCONNECTED;
        // A disconnect while the profile reports disconnected gives (false, false).
        broadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(List.of("nativeExternalAudioChanges(true, false)", "nativeExternalAudioChanges(false, false)"), Engine.calls);
    }

    @Test
    public void joysticksAreTrackedWhileEnabledAndResumed()
    {
        ShadowInputManager input = Shadow.extract(activity.getSystemService(InputManager.class));
        // A joystick with vendor and product ids, and a keyboard; only the joystick reaches the
        // engine.
        input.addInputDevice(new InputDevice.Builder().setId(7).setName("Pad").setVendorId(1118).setProductId(746).setSources(InputDevice.SOURCE_JOYSTICK).build());
        input.addInputDevice(new InputDevice.Builder().setId(8).setName("Keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        FeralGameControllerDetector detector = activity.getGameControllerDetector();
        // The global input manager's listener list, read by reflection, shows whether the detector
        // is registered.
        List<?> listeners = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        assertTrue(listeners.isEmpty());

        // Enabling tracking on a resumed activity scans at once: the joystick is added and one
        // listener is registered.
        detector.setTrackingEnable(true);
        assertEquals(List.of("nativeInputDeviceAdded(7, Pad, 1118, 746)"), Engine.calls);
        assertEquals(1, listeners.size());

        // Later changes, as the input system reports them to the registered listener.
        input.addInputDevice(new InputDevice.Builder().setId(9).setName("Pad2").setSources(InputDevice.SOURCE_JOYSTICK).build());
        detector.onInputDeviceAdded(9);
        input.removeInputDevice(7);
        detector.onInputDeviceRemoved(7);
        assertTrue(Engine.received("nativeInputDeviceAdded(9, Pad2, 0, 0)"));
        assertTrue(Engine.received("nativeInputDeviceRemoved(7)"));
        // A device unplugged before its added callback runs: the input system no longer has it.
        detector.onInputDeviceAdded(10);
        assertEquals(2, Engine.callsTo("nativeInputDeviceAdded").size());

        // Pause unregisters the listener. A device removed while paused is reported on resume,
        // when the scan compares attachedDeviceIds with the input manager and registers the
        // listener again.
        controller.pause();
        assertTrue(listeners.isEmpty());
        input.removeInputDevice(9);
        controller.resume();
        assertTrue(Engine.received("nativeInputDeviceRemoved(9)"));
        assertEquals(1, listeners.size());
    }

    @Test
    public void batteryStatusFollowsTheBatteryBroadcast()
    {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Sent sticky, so a later read of the last battery intent finds it without a receiver
        // registered beforehand.
        activity.sendStickyBroadcast(battery);
        FeralGameActivity.BatteryStatus status = activity.getBatteryStatus();
        assertTrue(status.mIsCharging);
        assertEquals(40, status.mLevel);
        assertEquals(100, status.mMax);
    }

    @Test
    public void networkTypeMapsConnectionKinds()
    {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Pairs of connection type and expected result: mobile gives 1, while Wi-Fi, Ethernet and
        // Bluetooth all give 2.
        int[][] cases = { { TYPE_MOBILE, 1 }, { TYPE_WIFI, 2 }, { TYPE_ETHERNET, 2 }, { TYPE_BLUETOOTH, 2 } };
        for (int[] c : cases)
        {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, c[0], 0, true, State.CONNECTED));
            assertEquals(c[1], activity.getNetworkType());
        }
        // A disconnected network and no network at all both give 0.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, State.DISCONNECTED));
        assertEquals(0, activity.getNetworkType());
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, activity.getNetworkType());
    }

    @Test
    public void storedLocaleAppliesOnTheNextStart()
    {
        // The locale is stored rather than applied here; a newly built activity starts with it,
        // with fr_CA becoming language fr and country CA.
        activity.setCurrentLocale("fr_CA");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new Locale("fr", "CA"), next.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void keyboardCheckSendsTheVisibleFrame()
    {
        // The expected frame is read from the decor view the same way, so the test holds for any
        // window size.
        Rect f = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(f);
        activity.onCheckKeyboardVisibility();
        assertEquals(List.of("nativeEventKeyboardCheckVisibility(" + f.left + ", " + f.top + ", " + f.right + ", " + f.bottom + ")"), Engine.calls);
    }

    @Test
    public void viewIntentOpensTheLinkOrFails()
    {
        // Succeeds while any activity is accepted; with checkActivities on and nothing able to
        // handle the link, doViewIntent returns false.
        assertTrue(activity.doViewIntent("https://example.com/news"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/news"), started.getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.doViewIntent("https://example.com/news"));
    }

    @Test
    public void emailSharesZippedAttachmentsAndReportsCompletion() throws Exception
    {
        // The log is zipped into the cache's email_attachments folder and shared through the app's
        // FileProvider; the zip entry keeps the file's bare name.
        File log = new File(activity.getFilesDir(), "game.log");
        Utilities.Files.writeString(log, "line");
        activity.doEmailIntent("help@example.com", "Report", "Text", new String[]{ log.getPath() });

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belrebex.rometw.FileProvider", uri.getAuthority());
        try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), "email_attachments/" + uri.getLastPathSegment())))
        {
            assertNotNull(zip.getEntry("game.log"));
        }

        // A RESULT_OK reply to the send intent reports completion to the engine once and clears
        // mPendingEmailIntent.
        shadowOf(activity).receiveResult(sent.intent, MainActivity.RESULT_OK, null);
        assertEquals(List.of("nativeSendEmailComplete()"), Engine.calls);
        assertNull(activity.mPendingEmailIntent);
    }

    @Test
    public void prunedTempFilesKeepTheNewestMatches() throws Exception
    {
        // Five matching files with rising modification times, oldest first, and one file that does
        // not match the prefix.
        File dir = Files.createTempDirectory("prune").toFile();
        for (int i = 0; i < 5; i++)
        {
            File old = new File(dir, "email_attachments_" + i + ".zip");
            old.createNewFile();
            old.setLastModified(1_000_000L * (i + 1));
        }
        new File(dir, "other.zip").createNewFile();
        // With a limit of 3, the new file and the two newest old ones remain: files 0, 1 and 2 are
        // deleted, and other.zip is left alone because it does not match.
        File created = Utilities.Files.createPrunedTempFile("email_attachments_", ".zip", dir, 3);
        List<String> left = new ArrayList<>(List.of(dir.list()));
        left.remove(created.getName());
        left.sort(null);
        assertEquals(List.of("email_attachments_3.zip", "email_attachments_4.zip", "other.zip"), left);
    }

    @Test
    public void downloadSendsTheStoredEtagAndKeepsTheFileOnNotModified() throws Exception
    {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler records each If-None-Match header,
        // and a missing header is recorded as "null".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.json", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            seen.add(String.valueOf(tag));
            // The stored tag gets 304 with no body; anything else gets 200 with a five-byte body
            // and the ETag header.
            if ("\"v1\"".equals(tag))
                exchange.sendResponseHeaders(304, -1);
            else
            {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("{v:1}".getBytes());
            }
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.json";
            File dest = new File(activity.getCacheDir(), "news.json");
            File etag = new File(dest.getPath() + ".etag");
            activity.downloadFile(url, dest.getPath());
            // Waits on an empty task submitted after the download; the assertions rely on it
            // finishing only once the download has.
            TaskExecutor.sharedExecutor.submit(() -> { }).get();
            assertEquals("{v:1}", Utilities.Files.readFile(dest));
            assertEquals("\"v1\"", Utilities.Files.readFile(etag));

            // The file is overwritten to see whether the second download touches it: the stored
            // tag is sent, 304 comes back, and both the file and its tag file are left as they
            // were.
            Utilities.Files.writeString(dest, "kept");
            activity.downloadFile(url, dest.getPath());
            TaskExecutor.sharedExecutor.submit(() -> { }).get();
            assertEquals(List.of("null", "\"v1\""), seen);
            assertEquals("kept", Utilities.Files.readFile(dest));
            assertEquals("\"v1\"", Utilities.Files.readFile(etag));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void offscreenWebViewLoadsPostsCapturesAndBridgesProperties()
    {
        activity.startOffscreenWebView();
        FeralOffscreenWebView view = activity.mOffscreenWebView;
        // The web engine: it takes messages and reports each visual state as ready.
        List<Object> posted = new ArrayList<>();
        // The provider is swapped after startOffscreenWebView, so only calls made from here on go
        // through the proxy.
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
            (proxy, method, args) -> {
                // The callback is posted rather than called inline, so it runs only when the test
                // idles the main looper.
                if (method.getName().equals("insertVisualStateCallback"))
                    new Handler(Looper.getMainLooper()).post(() -> ((WebView.VisualStateCallback)args[1]).onComplete((Long)args[0]));
                else if (method.getName().equals("postMessageToMainFrame"))
                    posted.add(((WebMessage)args[0]).getData() + " to " + args[1]);
                else
                    return method.invoke(provider, args);
                return null;
            }));

        activity.loadOffscreenURL("file:///android_asset/ui/index.html");
        activity.postOffscreenMessage("{open:1}");
        activity.resizeOffscreenWebView(64, 32);
        activity.triggerOffscreenCapture(5);
        // Idling runs whatever these calls posted, including the capture callback that draws the
        // view at its resized size.
        ShadowLooper.idleMainLooper();
        ShadowWebView shadow = Shadow.extract(view);
        assertEquals("file:///android_asset/ui/index.html", shadow.getLastLoadedUrl());
        assertEquals(List.of("{open:1} to file://"), posted);
        assertEquals(32, view.getLayoutParams().height);
        // The capture reaches the engine exactly once with id 5, through CaptureCallback's
        // onComplete.
        assertEquals(List.of("onCaptureDraw(Bitmap, 5)"), Engine.calls);

        // The object registered under the JavaScript name feral; a registered property reads back
        // as the same string.
        FeralOffscreenWebView.WebViewInterface feral = (FeralOffscreenWebView.WebViewInterface)shadow.getJavascriptInterface("feral");
        assertEquals("success", feral.registerProperty("hud", "volume", "3"));
        assertEquals("3", feral.getPropertyValue("hud", "volume"));

        activity.destroyOffscreenWebView();
        assertNull(activity.mOffscreenWebView);
    }

    @Test
    public void cipherRoundTripsAndDropsTheKeyOnATamperedText() throws Exception
    {
        FeralCipher cipher = activity.getCipher();
        // Encrypting and then decrypting under the alias save returns the original bytes.
        String sealed = cipher.encryptBase64("save", "gold=12".getBytes());
        assertEquals("gold=12", new String(cipher.decryptBase64("save", sealed)));

        // Swapping one base64 character (A to B, anything else to A) tampers with the sealed text;
        // decryption then returns null, and the key under that alias is deleted.
        char[] chars = sealed.toCharArray();
        chars[20] = chars[20] == 'A' ? 'B' : 'A';
        assertNull(cipher.decryptBase64("save", new String(chars)));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("save"));
    }

    @Test
    public void ensurePermissionRequestsWhatIsNotGranted()
    {
        // Without the permission the call returns false and requests it with the given request
        // code.
        assertFalse(FeralGameActivity.ensurePermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 2));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once the permission is granted, the same call returns true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(FeralGameActivity.ensurePermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 1));
    }
}
