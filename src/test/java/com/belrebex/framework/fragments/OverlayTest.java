/*
 * Robolectric tests for the in-game overlay that MainActivity hosts. Each test builds a fresh
 * activity with the engine's static record reset, then completes startup so that onResume opens
 * tab 0. From there it drives the overlay through its dialog, drag positions, numbered tab
 * commands, the FeralNet web view's JavaScript bridge and the settings list. Asynchronous steps
 * only take effect once the main looper is idled, so nearly every action is followed by animate()
 * or idleMainLooper(). Engine calls are checked through the call strings the engine records, and
 * settings values through Engine.preferences and VariantData's printed form.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;

import engine.Engine;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
    /**
     * Rebuilt by start() before every test, so no overlay or activity state carries over from one
     * test to the next.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    FeralOverlay overlay;

    @Before
    public void start()
    {
        // Engine state is static and outlives each activity; it is reset first so that call
        // counts, such as the four nativeOverlayUpdated calls checked below, count only this
        // test's calls.
        Engine.reset();
        Engine.quiet = true;
        // Both flags are set before setup(), which drives the activity through create, start and
        // resume, so they are already in place when onCreate runs.
        Engine.bootOnCreate = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        overlay = activity.getFeralOverlay();
    }

    /** Startup is done and the activity comes back: onResume shows tab 0. */
    void resumeAfterStartup()
    {
        // setup() already resumed the activity once while startup was incomplete, so this
        // pause/resume pair is what gives onResume a second run with the flag set.
        activity.mStartupComplete = true;
        controller.pause().resume();
        animate();
    }

    static void animate()
    {
        // The first call runs what is posted now; the second also advances the clock by one
        // second, so delayed posts and open/close animations run to their end.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static VariantData data(int type, Object value)
    {
        // Only types 0, 1 and 2 fill a field; any other type, such as -1 below, leaves the
        // VariantData without a value. The value must already be boxed as the matching type:
        // data(1, 40) would throw ClassCastException, hence data(1, 40.0).
        VariantData data = new VariantData(type);
        if (type == 0) data.mInt = (Integer)value;
        if (type == 1) data.mFloat = (Double)value;
        if (type == 2) data.mString = (String)value;
        return data;
    }

    String title()
    {
        // Reads the header text of the overlay dialog, which names the current tab or, for
        // settings, the section of the selected entry ("Options" for the language entry).
        return ((TextView)overlay.getDialog().findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void overlayOpensOnTabZeroAndClosesWithButtonAndBack()
    {
        // Before startup completes, the overlay already has its tabs but has never been shown.
        assertTrue(overlay.getTab(0) instanceof FeralOverlay_FeralNet);
        assertFalse(overlay.shown);

        resumeAfterStartup();
        assertTrue(overlay.isOverlayOpened());
        assertTrue(overlay.getDialog().isShowing());
        assertEquals("FeralNet", title());
        assertEquals(overlay.maxAlpha, overlay.backgroundDrawable.getAlpha());
        assertEquals(0f, overlay.contentView.getTranslationX(), 0f);
        // callsTo returns the recorded calls whose text starts with the given name, so exactly one
        // open notification has been sent at this point.
        assertEquals("[nativeOverlayUpdated(true)]", Engine.callsTo("nativeOverlayUpdated").toString());

        overlay.getDialog().findViewById(R.id.btnClose).performClick();
        animate();
        assertFalse(overlay.isOverlayOpened());
        assertFalse(overlay.getDialog().isShowing());
        assertEquals(0, overlay.backgroundDrawable.getAlpha());
        assertTrue(Engine.received("nativeOverlayUpdated(false)"));

        overlay.showTab(0);
        animate();
        assertTrue(overlay.getDialog().isShowing());
        overlay.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animate();
        assertFalse(overlay.isOverlayOpened());
        // Two opens and two closes (the button, then the back key) give the four calls: true,
        // false, true, false.
        assertEquals(4, Engine.callsTo("nativeOverlayUpdated").size());
        // No tab answers index 7, and the command returns null instead of failing.
        assertNull(overlay.sendCommand(7, 100, null));
    }

    @Test
    public void openAskedForBeforeTheOverlayStartedShowsIt()
    {
        // resumeAfterStartup is not called here, so mStartupComplete is still false when the open
        // is asked for.
        activity.getFeralOverlay().animateOpen(true);
        animate();
        assertTrue(overlay.isOverlayOpened());
        assertTrue(overlay.getDialog().isShowing());
        assertTrue(Engine.received("nativeOverlayUpdated(true)"));
    }

    @Test
    public void dragSettlesOpenFromHalfTheWidth()
    {
        resumeAfterStartup();
        overlay.animateOpen(false);
        animate();
        int width = overlay.screenWidth;

        // The position counts revealed pixels from the left edge. With a width of 320, 80 puts the
        // content at -240 and the background at a quarter of maxAlpha, allowing 1 for integer
        // rounding.
        overlay.animatePosition(width / 4);
        assertEquals(-width + width / 4, overlay.contentView.getTranslationX(), 0f);
        assertEquals(overlay.maxAlpha / 4, overlay.backgroundDrawable.getAlpha(), 1);
        // Ending one pixel short of half the width (159 of 320) settles closed, while ending at
        // exactly half (160) settles open, so the threshold is inclusive.
        overlay.animatePositionEnd(width / 2 - 1);
        animate();
        assertFalse(overlay.isOverlayOpened());
        assertFalse(overlay.getDialog().isShowing());

        overlay.animatePosition(width / 2);
        overlay.animatePositionEnd(width / 2);
        animate();
        assertTrue(overlay.isOverlayOpened());
        assertEquals(0f, overlay.contentView.getTranslationX(), 0f);
    }

    @Test
    public void feralNetTabLoadsUrlAndBridgesThePage()
    {
        resumeAfterStartup();
        FeralOverlay_FeralNet tab = (FeralOverlay_FeralNet)overlay.getTab(0);
        WebView webView = tab.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBlockNetworkLoads());

        String url = "file:///android_asset/feralnet/index.html";
        overlay.sendCommand(0, 101, url);
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Command 101 loads a URL into the web view, and command 100 returns the one last stored.
        assertEquals(url, overlay.sendCommand(0, 100, null));
        // The web engine: it notes the target origin of each message.
        List<String> targets = new ArrayList<>();
        // The WebView's provider is wrapped in a dynamic proxy. The proxy records the
        // target-origin argument of postMessageToMainFrame and forwards every other call to the
        // real provider. It is installed after loading, so the load above went through unchanged.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
            (proxy, method, args) -> method.getName().equals("postMessageToMainFrame") ? targets.add(args[1].toString()) : method.invoke(provider, args)));
        overlay.sendCommand(0, 102, "{\"ping\":1}");
        ShadowLooper.idleMainLooper();
        assertEquals("[file://]", targets.toString());

        // The page reaches Java through the object added under the name feral, and each bridge
        // method answers "success". resetPropertyList forgets the registered properties, so
        // reading one afterwards gives null.
        FeralOverlay_FeralNet.WebViewInterface feral = (FeralOverlay_FeralNet.WebViewInterface)shadowOf(webView).getJavascriptInterface("feral");
        assertEquals("success", feral.registerProperty("Volume", "Audio", "5"));
        assertEquals("success", feral.setPropertyValue("Volume", "Audio", "7"));
        assertEquals("7", feral.getPropertyValue("Volume", "Audio"));
        assertEquals("success", feral.resetPropertyList());
        assertNull(feral.getPropertyValue("Volume", "Audio"));
        assertEquals("success", feral.log("hello"));

        // The HideOverlay property closes the overlay itself and is never passed on to the engine
        // as a nativeSetPropertyValue call.
        assertEquals("success", feral.setPropertyValue("HideOverlay", "", ""));
        animate();
        assertFalse(overlay.isOverlayOpened());
        assertEquals(0, Engine.callsTo("nativeSetPropertyValue(HideOverlay").size());
        assertTrue(Engine.received("nativeOverlayUpdated(false)"));

        // Logging out tells the engine and shows a dialog whose texts include "NEXT launch"; the
        // screen dump doubles as the failure message.
        tab.getView().findViewById(R.id.btnFeralNetLogOut).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.received("nativeFeralNetLogout()"));
        assertTrue(Start.screen(activity), Start.screen(activity).contains("NEXT launch"));
    }

    @Test
    public void feralNetTabShownAgainSetsUpItsNewWebViewWithTheStoredUrl()
    {
        activity.addMenuEntry(false, R.string.PreferenceLanguage, R.xml.settings_general, "language");
        resumeAfterStartup();
        FeralOverlay_FeralNet tab = (FeralOverlay_FeralNet)overlay.getTab(0);
        String url = "file:///android_asset/feralnet/index.html";
        overlay.sendCommand(0, 101, url);
        // Switching away and back rebuilds the tab's view. The checks below make sure the new
        // WebView is the one the tab holds, and that it is configured, bridged and reloaded with
        // the URL stored before the switch.
        overlay.showTab(1);
        animate();
        overlay.showTab(0);
        animate();

        WebView webView = tab.getView().findViewById(R.id.webView);
        assertSame(webView, tab.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("feral") != null);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    /** The engine lists two sections with one entry each and asks for the entry keyed "language". */
    SettingsListFragment openSettings()
    {
        // Flat indices: 0 is the General header, 1 the launch entry, 2 the Options header and 3
        // the language entry; headers pass layout 0 and no key. Command 200 on tab 1 selects an
        // entry by key, so index 3 ends up selected.
        activity.addMenuEntry(true, R.string.GenericUI_MenuTitleGeneral, 0, null);
        activity.addMenuEntry(false, R.string.Startup_DisplayLaunchOptions, R.xml.settings_general, "launch");
        activity.addMenuEntry(true, R.string.GenericUI_MenuTitleOptions, 0, null);
        activity.addMenuEntry(false, R.string.PreferenceLanguage, R.xml.settings_general, "language");
        resumeAfterStartup();
        overlay.sendCommand(1, 200, "language");
        animate();
        return (SettingsListFragment)overlay.getTab(1);
    }

    static FeralSettingsScreen shownScreen(SettingsListFragment list)
    {
        // The selected entry's screen is a child fragment placed in the list fragment's
        // settingsScreen container.
        return (FeralSettingsScreen)list.getChildFragmentManager().findFragmentById(R.id.settingsScreen);
    }

    @Test
    public void settingsTabShowsEntryByKeyLoadsAndSendsValues()
    {
        // Each stored type feeds one preference kind: an int drives a switch (1 is on) or a list
        // value ("2"), a float drives the seek bar, and a string drives a list or text field.
        Engine.preferences.put("Subtitles", data(0, 1));
        Engine.preferences.put("GraphicsQuality", data(0, 2));
        Engine.preferences.put("MusicVolume", data(1, 40.0));
        Engine.preferences.put("Language", data(2, "fr"));
        Engine.preferences.put("CommandLineText", data(2, "-fast"));
        SettingsListFragment list = openSettings();
        assertEquals("Options", title());
        assertEquals(2, list.settingsList.getExpandableListAdapter().getGroupCount());
        assertTrue(list.settingsList.isGroupExpanded(0) && list.settingsList.isGroupExpanded(1));
        assertEquals(3, list.pendingSelectIndex);
        FeralSettingsScreen screen = shownScreen(list);
        assertSame(list.items.get(3).screen, screen);

        assertTrue(((SwitchPreference)screen.findPreference("Subtitles")).isChecked());
        assertEquals("2", ((ListPreference)screen.findPreference("GraphicsQuality")).getValue());
        assertEquals(40f, ((SeekBarPreference)screen.findPreference("MusicVolume")).value, 0f);
        assertEquals("fr", ((ListPreference)screen.findPreference("Language")).getValue());
        assertEquals("-fast", ((EditTextPreference)screen.findPreference("CommandLineText")).getText());
        assertNull(screen.findPreference("DebugInfo"));

        // Changes are buffered rather than sent, so the engine gets nothing until the overlay
        // closes. A language change is also written at once to the app preferences under _locale.
        screen.onPreferenceChange(screen.findPreference("GraphicsQuality"), "1");
        screen.onPreferenceChange(screen.findPreference("Language"), "de");
        assertEquals("de", activity.getPrefs().getString("_locale", null));
        assertTrue(Engine.callsTo("nativeSetPreferenceValues").isEmpty());
        overlay.animateOpen(false);
        animate();
        // Closing the overlay sends the buffered values; the list text "1" reaches the engine as
        // an int, printed as "1 (I)".
        assertEquals("1 (I)", Engine.preferences.get("GraphicsQuality").toString());
        assertEquals("de", Engine.preferences.get("Language").toString());

        // In the expandable list, flat position 1 is group 0's only child, the launch entry, so
        // the click selects item 1, matching its index in items.
        list.settingsList.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.pendingSelectIndex);
        assertSame(list.items.get(1).screen, shownScreen(list));
    }

    @Test
    public void entryWithoutPreferencesIsShownAgainAfterClosing()
    {
        activity.addMenuEntry(true, R.string.GenericUI_MenuTitleGeneral, 0, null);
        activity.addMenuEntry(false, R.string.PreferenceLanguage, 0, "empty");
        resumeAfterStartup();
        overlay.sendCommand(1, 200, "empty");
        animate();
        overlay.animateOpen(false);
        animate();
        overlay.animateOpen(true);
        animate();
        assertTrue(overlay.getDialog().isShowing());
    }

    @Test
    public void aHeaderSelectsTheEntryAfterIt()
    {
        SettingsListFragment list = openSettings();
        // Selecting a header (0 or 2) moves the selection to the entry that follows it (1 or 3).
        list.selectItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.pendingSelectIndex);
        assertSame(list.items.get(1).screen, shownScreen(list));
        list.selectItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.pendingSelectIndex);
        assertSame(list.items.get(3).screen, shownScreen(list));
    }

    @Test
    public void preferenceChangesAreBufferedAsVariantData()
    {
        FeralSettingsScreen screen = shownScreen(openSettings());
        // Values are converted by preference kind: list text "12" becomes int 12, a switch's true
        // becomes int 1, the seek bar's float stays a float, and text fields keep strings even
        // when numeric ("42"). The TreeMap only sorts the keys so the printed form is stable.
        assertTrue(screen.onPreferenceChange(screen.findPreference("GraphicsQuality"), "12"));
        screen.onPreferenceChange(screen.findPreference("Language"), "fr");
        screen.onPreferenceChange(screen.findPreference("Subtitles"), true);
        screen.onPreferenceChange(screen.findPreference("MusicVolume"), 0.5f);
        screen.onPreferenceChange(screen.findPreference("CommandLineText"), "42");
        assertEquals("{CommandLineText=42, GraphicsQuality=12 (I), Language=fr, MusicVolume=0.5 (F), Subtitles=1 (I)}",
                new java.util.TreeMap<>(screen.pendingValues).toString());
        assertFalse(activity.getPrefs().getBoolean("feralinternal", false));

        // Negative list text parses too. Typing feralinternal into the command-line field sets the
        // feralinternal flag in the app preferences, which was off until then.
        screen.onPreferenceChange(screen.findPreference("GraphicsQuality"), "-3");
        screen.onPreferenceChange(screen.findPreference("CommandLineText"), "feralinternal");
        assertEquals("-3 (I)", screen.pendingValues.get("GraphicsQuality").toString());
        assertTrue(activity.getPrefs().getBoolean("feralinternal", false));
    }

    @Test
    public void loadValuesReadsEachKindAndKeepsWhatHasNoValue()
    {
        FeralSettingsScreen screen = shownScreen(openSettings());
        ((ListPreference)screen.findPreference("Language")).setValue("de");
        ((EditTextPreference)screen.findPreference("CommandLineText")).setText("-x");
        ((SwitchPreference)screen.findPreference("Subtitles")).setChecked(true);
        // A pending value is planted first, so the test shows loadValues discarding buffered
        // changes.
        screen.pendingValues.put("Subtitles", data(0, 1));
        Engine.preferences.put("Subtitles", data(-1, null));
        Engine.preferences.put("GraphicsQuality", data(1, 2.0));
        Engine.preferences.put("MusicVolume", data(0, 3));
        // The -1 entry turns the switch off, a float entry leaves the list at "0", and an int
        // entry still sets the seek bar to 3. Keys absent from Engine.preferences (Language,
        // CommandLineText) keep what was set on them.
        screen.loadValues();
        assertTrue(screen.pendingValues.isEmpty());
        assertFalse(((SwitchPreference)screen.findPreference("Subtitles")).isChecked());
        assertEquals("0", ((ListPreference)screen.findPreference("GraphicsQuality")).getValue());
        assertEquals(3f, ((SeekBarPreference)screen.findPreference("MusicVolume")).value, 0f);
        assertEquals("de", ((ListPreference)screen.findPreference("Language")).getValue());
        assertEquals("-x", ((EditTextPreference)screen.findPreference("CommandLineText")).getText());
    }
}
