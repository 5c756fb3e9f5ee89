/*
 * Exercises the dialogs the game activity shows for the engine: alerts with components and button
 * codes, progress dialogs, live and compact text input, custom layouts, notch calibration, the
 * prompt that opens the store page, and immersive system bars. Setup turns BaseDialog.canShowNow
 * off and clears the static queue and instance map before building the activity, since those
 * statics outlive each test. Tests call the activity's show methods, idle the main looper so
 * fragment transactions run, find the visible dialog with shown() and press its buttons. They then
 * compare the native calls recorded by the Engine double in their exact text.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static engine.Engine.received;
import static android.text.InputType.*;
import static android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;

import engine.Engine;
import engine.ShadowFeralGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start()
    {
        Engine.reset();
        Engine.quiet = true;
        Engine.bootOnCreate = false;
        BaseDialog.canShowNow = false;
        BaseDialog.queuedDialogs.clear();
        CommonDialog.instances.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Flushes work posted during setup, including dialogs released once the window is ready.
        idleMainLooper();
    }

    /** The last dialog of that type on screen. */
    <T extends DialogFragment> T shown(Class<T> type)
    {
        // Keeps the last match rather than the first, and skips dialogs not yet created or already
        // hidden, so a dismissed fragment that is still attached does not count.
        T found = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (type.isInstance(fragment) && type.cast(fragment).getDialog() != null && type.cast(fragment).getDialog().isShowing())
                found = type.cast(fragment);
        }
        return found;
    }

    static void press(CommonDialog dialog, int button)
    {
        // Buttons are numbered from 1 as the engine numbers them, so button 1 is index 0. Idling
        // afterwards lets any dismissal finish.
        dialog.buttons[button - 1].performClick();
        idleMainLooper();
    }

    @Test
    public void alertDialogSendsItsComponentsValues()
    {
        FeralCommonDialog.ComponentProgressBar bar = new FeralCommonDialog.ComponentProgressBar();
        bar.mPercent = 0.5f;
        FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
        // An empty id marks the first entry as a label row rather than a switch; its value still
        // takes a slot in the reported array.
        boxes.mIDs = new String[]{ "", "music", "sound" };
        boxes.mLabels = new String[]{ "Audio", "Music", "Sound" };
        boxes.mValues = new boolean[]{ false, false, true };
        FeralCommonDialog.ComponentText text = new FeralCommonDialog.ComponentText();
        text.mValue = "Bob";
        int id = activity.showAlertDialog(null, "Pick", null, new String[]{ "OK" }, new int[]{ 5 },
                                          new FeralCommonDialog.Component[]{ bar, boxes, text });
        idleMainLooper();

        FeralCommonDialog dialog = shown(FeralCommonDialog.class);
        View content = dialog.getDialog().getWindow().getDecorView();
        // The dialog window is expected to use swipe-to-show system bars, like the activity. A
        // percent of 0.5 shows as progress 50 out of 100.
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, dialog.getDialog().getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(50, ((ProgressBar)content.findViewById(R.id.progressBar)).getProgress());
        GridView grid = content.findViewById(R.id.gridSwitches);
        // Position 0 is built as a plain label. Passing that view as convertView for position 1
        // must still yield a Switch, so a label view is not recycled into a switch row.
        View labelRow = grid.getAdapter().getView(0, null, grid);
        assertEquals("Audio", ((TextView)labelRow).getText().toString());
        assertFalse(labelRow instanceof Switch);
        ((Switch)grid.getAdapter().getView(1, labelRow, grid)).setChecked(true);
        ((EditText)content.findViewById(R.id.editText)).setText("Alice");

        press(dialog, 1);
        // Values are reported in component order. The progress bar gives null, the checkboxes give
        // their array with row 1 switched on, and the text gives Alice. The 5 is the code given to
        // button 1.
        assertEquals("nativeDialogComplete(" + id + ", 1, 5, [null, [false, true, true], Alice])", Engine.callsTo("nativeDialogComplete").get(0));
        assertNull(shown(FeralCommonDialog.class));
    }

    @Test
    public void everyCheckboxRowOfTheGridIsShownAndCanBeTapped()
    {
        FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
        boxes.mIDs = new String[]{ "a", "b", "c", "d", "e" };
        boxes.mLabels = new String[]{ "A", "B", "C", "D", "E" };
        boxes.mValues = new boolean[5];
        int id = activity.showAlertDialog(null, "Pick", null, new String[]{ "OK" }, new int[]{ 5 },
                                          new FeralCommonDialog.Component[]{ boxes });
        idleMainLooper();

        FeralCommonDialog dialog = shown(FeralCommonDialog.class);
        GridView grid = dialog.getDialog().findViewById(R.id.gridSwitches);
        // All five rows must be laid out as children, with the last row lying fully inside the
        // grid's height so that none is cut off. Tapping that row sets only the fifth value.
        assertEquals(5, grid.getChildCount());
        View last = grid.getChildAt(4);
        assertTrue(last.isShown() && last.getHeight() > 0 && last.getBottom() <= grid.getHeight());
        last.performClick();
        press(dialog, 1);
        assertEquals("nativeDialogComplete(" + id + ", 1, 5, [[false, false, false, false, true]])", Engine.callsTo("nativeDialogComplete").get(0));
    }

    @Test
    public void alertButtonCodesCallbackAndEnabling()
    {
        // With keepDialogOpen set, the dialog is expected to stay visible after each completion,
        // so several buttons can be pressed in turn.
        Engine.keepDialogOpen = true;
        int id = activity.showAlertDialog(null, "Retry?", null, new String[]{ "Retry", "Close" }, new int[]{ 3, 0 }, null);
        idleMainLooper();
        FeralCommonDialog dialog = shown(FeralCommonDialog.class);

        // Buttons are addressed by dialog id and 1-based number; a disabled button reports nothing
        // until it is enabled again.
        activity.setAlertDialogButton(id, 1, false);
        assertFalse(dialog.buttons[0].isEnabled());
        activity.setAlertDialogButton(id, 1, true);
        press(dialog, 1);
        assertTrue(received("nativeDialogComplete(" + id + ", 1, 3, null)"));
        assertTrue(dialog.getDialog().isShowing());

        // Adds a third button, labelled Cancel, that reports code 4.
        dialog.setButton(3, R.string.GenericUI_Cancel, null, 4, true);
        assertEquals("Cancel", dialog.buttons[2].getText().toString());
        press(dialog, 3);
        assertTrue(received("nativeDialogComplete(" + id + ", 3, 4, null)"));

        // Button 2 carries code 0. It closes the dialog and removes its id from the instance map
        // without a completion call, so the count stays at 2 even though keepDialogOpen is still
        // set.
        press(dialog, 2);
        assertEquals(2, Engine.callsTo("nativeDialogComplete").size());
        assertNull(shown(FeralCommonDialog.class));
        assertFalse(CommonDialog.instances.containsKey(id));
    }

    @Test
    public void dialogsWaitForTheWindowAndForResume()
    {
        BaseDialog.canShowNow = false;
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        // Before the window is visible, the request is only queued; making the window visible
        // flushes the queue and shows the dialog.
        activity.showAlertDialog(null, "Early", null, new String[]{ "OK" }, new int[]{ 1 }, null);
        idleMainLooper();
        assertEquals(1, BaseDialog.queuedDialogs.size());
        assertNull(shown(FeralCommonDialog.class));
        controller.visible();
        idleMainLooper();
        assertTrue(BaseDialog.queuedDialogs.isEmpty());
        press(shown(FeralCommonDialog.class), 1);

        controller.pause();
        // While the activity is paused, a new request is held back; it appears on resume with its
        // own message.
        activity.showAlertDialog(null, "Later", null, new String[]{ "OK" }, new int[]{ 1 }, null);
        idleMainLooper();
        assertNull(shown(FeralCommonDialog.class));
        controller.resume();
        idleMainLooper();
        assertEquals("Later", shown(FeralCommonDialog.class).messageView.getText().toString());
    }

    @Test
    public void progressDialogShowsUpdatesAndHides()
    {
        // A fraction of 0.25 shows as a determinate bar at progress 25.
        int id = activity.showProgressDialog(0.25f, "Sync", "Working", null, "Stop", 7);
        idleMainLooper();
        FeralCommonDialog dialog = shown(FeralCommonDialog.class);
        ProgressBar bar = dialog.customView.findViewById(R.id.progressBar);
        assertFalse(bar.isIndeterminate());
        assertEquals(25, bar.getProgress());

        // A second call while the dialog is open returns the same id and updates it in place. Null
        // arguments leave fields as they were, the message changes, and the button code becomes 9
        // instead of 7, as the press of button 2 then reports.
        assertEquals(id, activity.showProgressDialog(0.5f, null, "Half way", null, null, 9));
        idleMainLooper();
        assertEquals(50, bar.getProgress());
        assertEquals("Half way", dialog.messageView.getText().toString());
        Engine.keepDialogOpen = true;
        press(dialog, 2);
        assertTrue(received("nativeDialogComplete(" + id + ", 2, 9, null)"));

        // Hiding clears mProgressDialog as well as removing the dialog.
        activity.hideProgressDialog();
        idleMainLooper();
        assertNull(activity.mProgressDialog);
        assertNull(shown(FeralCommonDialog.class));

        // A fraction of -1 makes the bar indeterminate; a later call with 0.75 switches it back to
        // determinate at 75.
        activity.showProgressDialog(-1, null, "Waiting", null, null, 0);
        idleMainLooper();
        bar = activity.mProgressDialog.customView.findViewById(R.id.progressBar);
        assertTrue(bar.isIndeterminate());
        activity.showProgressDialog(0.75f, null, null, null, null, 0);
        idleMainLooper();
        assertFalse(bar.isIndeterminate());
        assertEquals(75, bar.getProgress());
    }

    @Test
    public void liveTextInputGoesThroughTheEngine()
    {
        // Live mode with the initial text ab. Opening it reports dialogs as open to the engine.
        activity.showTextInputDialog(true, 1, 2, null, "ab", 10);
        idleMainLooper();
        TextInputDialogFragment fragment = shown(TextInputDialogFragment.class);
        assertTrue(received("nativeSetDialogsOpen(true)"));
        EditText box = fragment.editText;

        // Every edit goes to the engine with the old text, the new text and further numbers, and
        // the box shows the text that comes back.
        box.getText().append("c");
        assertTrue(received("nativeTextInputUpdate(ab, abc, 2, 0, 1)"));
        assertEquals("abc", fragment.getText());
        // A newline empties the box rather than being kept.
        box.getText().append("\n");
        assertEquals("", box.getText().toString());

        long now = SystemClock.uptimeMillis();
        // A touch-down on the dialog at (5, 5) is expected to dismiss it and report dialogs as
        // closed.
        fragment.getDialog().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleMainLooper();
        assertNull(shown(TextInputDialogFragment.class));
        assertTrue(received("nativeSetDialogsOpen(false)"));
    }

    /** An engine that rewrites each edit in capitals. */
    @Implements(FeralGameActivity.class)
    public static class CapitalisingEngine extends ShadowFeralGameActivity
    {
        /**
         * Returning the typed text in capitals shows that the box takes the engine's result.
         * Typing c after ab must give ABC, with the cursor at 3, the end.
         */
        @Implementation
        protected static String nativeTextInputUpdate(String current, String typed, int start, int end, int id)
        {
            return typed.toUpperCase();
        }
    }

    @Test
    @Config(shadows = CapitalisingEngine.class)
    public void liveTextInputShowsTheEnginesText()
    {
        activity.showTextInputDialog(true, 1, 0, null, "ab", 0);
        idleMainLooper();
        TextInputDialogFragment fragment = shown(TextInputDialogFragment.class);
        fragment.editText.getText().append("c");
        assertEquals("ABC", fragment.editText.getText().toString());
        assertEquals(3, fragment.editText.getSelectionStart());
    }

    @Test
    public void compactTextInputCompletesOrCancels()
    {
        // In compact mode an empty title falls back to the text_input_label string, and type flag
        // 4 turns on capital characters.
        activity.showTextInputDialog(false, 1, 4, "", "old", 5);
        idleMainLooper();
        TextInputDialogFragment2 dialog = shown(TextInputDialogFragment2.class);
        assertEquals(activity.getString(R.string.text_input_label), dialog.messageView.getText().toString());
        assertTrue((dialog.editText.getInputType() & TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
        dialog.editText.setText("go \u263Aplayer");
        assertEquals("GO _P", dialog.editText.getText().toString());
        // OK reports true with the filtered text, tells the engine the overlay is gone, and clears
        // mTextInputFragment.
        press(dialog, 1);
        assertTrue(received("nativeTextInputComplete(true, GO _P)"));
        assertTrue(received("nativeOverlayUpdated(false)"));
        assertNull(activity.mTextInputFragment);
        assertNull(shown(TextInputDialogFragment2.class));

        activity.showTextInputDialog(false, 1, 0, "Name", "old", 0);
        idleMainLooper();
        dialog = shown(TextInputDialogFragment2.class);
        dialog.editText.setText("new");
        // Cancel reports false with the original text, not the edited one.
        press(dialog, 2);
        assertTrue(received("nativeTextInputComplete(false, old)"));

        activity.showTextInputDialog(false, 1, 0, "Name", "old", 0);
        idleMainLooper();
        activity.hideTextInputDialog();
        idleMainLooper();
        assertNull(shown(TextInputDialogFragment2.class));
    }

    @Test
    public void inputTypeFlags()
    {
        int text = TYPE_CLASS_TEXT;
        // The first argument picks the kind and the second adds flags. With 2 and no flags the
        // result is a password with sentence capitals. With 3 it is the bare number class, so flag
        // 8 is not applied there. With 1 and 2|4|8 it is a visible password with multi-line, no
        // suggestions and capital characters.
        assertEquals(text | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_CAP_SENTENCES, DialogRequest.buildInputType(2, 0));
        assertEquals(TYPE_CLASS_NUMBER, DialogRequest.buildInputType(3, 8));
        assertEquals(text | TYPE_TEXT_FLAG_MULTI_LINE, DialogRequest.buildInputType(0, 9));
        assertEquals(text | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_NO_SUGGESTIONS
                     | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | TYPE_TEXT_FLAG_CAP_CHARACTERS,
                     DialogRequest.buildInputType(1, 2 | 4 | 8));
    }

    @Test
    public void customDialogSendsTagsUntilTheEngineLetsGo()
    {
        // An unknown layout name returns 0 instead of a dialog id.
        assertEquals(0, activity.showCustomDialog("no_such_layout", false, false));
        int id = activity.showCustomDialog("feral_custom_dialog", true, false);
        idleMainLooper();
        CustomDialog dialog = shown(CustomDialog.class);
        View yes = dialog.getView().findViewWithTag("yes");

        // Clicking a tagged view reports its tag. While keepDialogOpen is set the dialog stays
        // open; once it is cleared, the next click reports again and dismisses it, so two calls
        // are recorded.
        Engine.keepDialogOpen = true;
        yes.performClick();
        idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        Engine.keepDialogOpen = false;
        yes.performClick();
        idleMainLooper();
        assertEquals(2, Engine.callsTo("nativeDialogCompleteCustom").size());
        assertTrue(received("nativeDialogCompleteCustom(" + id + ", yes)"));
        assertNull(shown(CustomDialog.class));
    }

    /** Opens the calibration, touches at x (a fraction of the width), presses OK or Cancel. */
    String calibrate(double x, boolean ok)
    {
        // Resetting the record makes get(0) the override sent by this run.
        Engine.reset();
        activity.onRequestNotchCalibration();
        idleMainLooper();
        NotchCalibrationDialogFragment dialog = shown(NotchCalibrationDialogFragment.class);
        int width = dialog.calibrationView.getWidth();
        // The line starts at the middle of the view, and a touch moves it to the touched x,
        // truncated to an int.
        assertEquals(width / 2, dialog.calibrationView.lineX);
        long now = SystemClock.uptimeMillis();
        dialog.getDialog().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float)(x * width), 5, 0));
        assertEquals((int)(x * width), dialog.calibrationView.lineX);
        (ok ? dialog.okButton : dialog.cancelButton).performClick();
        idleMainLooper();
        assertNull(shown(NotchCalibrationDialogFragment.class));
        return Engine.callsTo("nativeSetNotchSizeOverride").get(0) + " of " + width;
    }

    @Test
    public void notchCalibrationSendsTheOffset()
    {
        // At 0.1 of 320, the touch lands 32 pixels from the left edge and OK sends 32. Cancel
        // sends 0 whatever the touch.
        assertEquals("nativeSetNotchSizeOverride(32) of 320", calibrate(0.1, true));
        assertEquals("nativeSetNotchSizeOverride(0) of 320", calibrate(0.1, false));
    }

    @Test
    public void notchOffsetSignAndClamp()
    {
        // At 0.9 the line sits at 288, 32 pixels from the right edge, and is sent as -32. At 0.4
        // it sits at 128, but 80 is expected, which is a quarter of 320 and so the clamp. With the
        // display rotated to 270, the same touches give the opposite signs.
        assertEquals("nativeSetNotchSizeOverride(-32) of 320", calibrate(0.9, true));
        assertEquals("nativeSetNotchSizeOverride(80) of 320", calibrate(0.4, true));
        Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals("nativeSetNotchSizeOverride(32) of 320", calibrate(0.9, true));
        assertEquals("nativeSetNotchSizeOverride(-80) of 320", calibrate(0.4, true));
    }

    @Test
    public void reviewPromptOpensTheStorePage()
    {
        activity.onRequestPlaystoreReview();
        idleMainLooper();
        // Earlier starts are cleared so that any activity started by the press would be seen.
        // Button 2 declines: nothing starts and the prompt closes.
        Shadows.shadowOf(activity).clearNextStartedActivities();
        press(shown(FeralCommonDialog.class), 2);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertNull(shown(FeralCommonDialog.class));

        activity.onRequestPlaystoreReview();
        idleMainLooper();
        FeralCommonDialog dialog = shown(FeralCommonDialog.class);
        assertEquals(activity.getString(R.string.GenericUI_LeaveReview), dialog.explanationView.getText().toString());
        // Button 1 opens the store listing for this package with ACTION_VIEW, then closes the
        // prompt.
        press(dialog, 1);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        assertTrue(intent.getDataString().endsWith("?id=" + activity.getPackageName()));
        assertNull(shown(FeralCommonDialog.class));
    }

    @Test
    public void immersiveModeOnFocusAndWhileTheBarsShow()
    {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Visibility 0 is expected to have been reported during setup; gaining focus then sets
        // swipe-to-show bars.
        assertTrue(received("nativeSystemUiVisibilityChange(0)"));
        controller.windowFocusChanged(true);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        Insets size = Insets.of(0, 24, 0, 48);
        WindowInsetsCompat shown = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), size)
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars(), size)
            .setVisible(WindowInsetsCompat.Type.systemBars(), true).build();
        // Insets with visible bars make the activity report 1. After 2000 ms it reapplies swipe
        // behaviour over the BEHAVIOR_DEFAULT set just before.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(shown.toWindowInsets());
        assertTrue(received("nativeSystemUiVisibilityChange(1)"));
        idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // A dialog closed before its delayed reapply runs.
        activity.showAlertDialog(null, "Bars", null, new String[]{ "OK" }, new int[]{ 1 }, null);
        idleMainLooper();
        FeralCommonDialog dialog = shown(FeralCommonDialog.class);
        dialog.getDialog().getWindow().getDecorView().dispatchApplyWindowInsets(shown.toWindowInsets());
        press(dialog, 1);
        // No assertion follows; the test expects the delayed reapply for the dismissed dialog to
        // run without throwing.
        idleMainLooper(2000, TimeUnit.MILLISECONDS);
    }
}
