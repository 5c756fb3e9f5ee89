// Stand-in for the engine's JNI side of FeralGameActivity: each native call is recorded by Engine
// and answered from what it keeps.
package engine;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGameActivity.class)
public class ShadowFeralGameActivity extends ShadowNativeActivity
{
    @Implementation
    protected static void nativeStartupState(long startupState, Object payload) { Engine.record("nativeStartupState", startupState, payload); }

    /** A store build: the licence check runs. */
    @Implementation
    protected static boolean nativeGetBuildType() { Engine.record("nativeGetBuildType"); return true; }

    @Implementation
    protected static void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom) { Engine.record("nativeEventKeyboardCheckVisibility", left, top, right, bottom); }

    @Implementation
    protected static boolean nativeDialogComplete(int intId, int code, int itemId, Object[] inputArgs)
    {
        // Whatever the button, item or inputs, the answer is Engine.keepDialogOpen, which is false
        // unless a test sets it.
        Engine.record("nativeDialogComplete", intId, code, itemId, inputArgs);
        return Engine.keepDialogOpen;
    }

    @Implementation
    protected static void nativeTextInputComplete(boolean edited, String text) { Engine.record("nativeTextInputComplete", edited, text); }

    /** Accepts each edit as typed: the new text is kept. */
    @Implementation
    protected static String nativeTextInputUpdate(String current, String replacement, int cursorStart, int cursorEnd, int changeId)
    {
        Engine.record("nativeTextInputUpdate", current, replacement, cursorStart, cursorEnd, changeId);
        return replacement;
    }

    @Implementation
    protected static void nativeSetGoogleDriveEnabled(boolean enabled) { Engine.record("nativeSetGoogleDriveEnabled", enabled); }

    @Implementation
    protected static void nativeGooglePlayConnected(String playerId) { Engine.record("nativeGooglePlayConnected", playerId); }

    /**
     * Answers true whether dialogs are being opened or closed.
     */
    @Implementation
    protected static boolean nativeSetDialogsOpen(boolean opened) { Engine.record("nativeSetDialogsOpen", opened); return true; }

    @Implementation
    protected static void nativeSendEmailComplete() { Engine.record("nativeSendEmailComplete"); }

    @Implementation
    protected static void nativeDownloadURL(String url, String destination) { Engine.record("nativeDownloadURL", url, destination); }

    @Implementation
    protected static void nativeExternalAudioChanges(boolean headsetAvailable, boolean bluetoothAvailable) { Engine.record("nativeExternalAudioChanges", headsetAvailable, bluetoothAvailable); }

    @Implementation
    protected static void nativeStartupComplete(int resultCode, boolean calibrateNotch, boolean useExternalOverlay, boolean cloudSaveEnabled)
    {
        Engine.record("nativeStartupComplete", resultCode, calibrateNotch, useExternalOverlay, cloudSaveEnabled);
    }

    @Implementation
    protected static void nativeSystemUiVisibilityChange(int visibilityFlags) { Engine.record("nativeSystemUiVisibilityChange", visibilityFlags); }

    @Implementation
    protected static void nativePerformNotchCalibration(Object calibrationView) { Engine.record("nativePerformNotchCalibration", calibrationView); }

    @Implementation
    protected static boolean nativeDialogCompleteCustom(int intId, String json)
    {
        Engine.record("nativeDialogCompleteCustom", intId, json);
        return Engine.keepDialogOpen;
    }

    /**
     * Accepts any requested width by echoing it back unchanged.
     */
    @Implementation
    protected static int nativeSetNotchSizeOverride(int borderWidth) { Engine.record("nativeSetNotchSizeOverride", borderWidth); return borderWidth; }

    @Implementation
    protected static void nativeOverlayUpdated(boolean uiEnabled) { Engine.record("nativeOverlayUpdated", uiEnabled); }

    /**
     * The password is recorded only as *** and Engine.feralNetUser is left unchanged, so
     * nativeFeralNetAutoLogin still answers false after this call unless a test sets the user.
     */
    @Implementation
    protected static void nativeFeralNetLogin(String username, String password) { Engine.record("nativeFeralNetLogin", username, password == null ? null : "***"); }

    @Implementation
    protected static void nativeFeralNetLogout() { Engine.record("nativeFeralNetLogout"); Engine.feralNetUser = null; }

    @Implementation
    protected static boolean nativeFeralNetAutoLogin() { Engine.record("nativeFeralNetAutoLogin"); return Engine.feralNetUser != null; }

    @Implementation
    protected static String nativeFeralNetLoginGetUsername() { Engine.record("nativeFeralNetLoginGetUsername"); return Engine.feralNetUser; }
}
