/*
 * Runs MainActivity's startup under Robolectric outside the test suite. main runs the nested Run
 * test through JUnitCore, prints any failure traces, and exits with 0 on success or 1 otherwise.
 * Run builds the activity with setup(), lets the started work settle and prints the dialogs on
 * screen. screen is also called from OverlayTest to check and report what a dialog shows.
 */
package host;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrebex.framework.TaskExecutor;
import com.belrebex.rometw.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric hosts MainActivity as a device would, the engine stand-in makes its boot
 * call, and what the engine receives and what the screen shows are printed.
 */
public class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Run.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the UI thread, the task thread and the app's looper threads (the licence check's) finish what the start set going. */
    public static void settle() throws Exception
    {
        for (int i = 0; i < 5; i++)
        {
            // Each of the five rounds does four things: it drains the UI thread, waits on a no-op
            // task so that get() blocks until the task thread has run it, drains every looper, and
            // sleeps 50 ms so other threads can post more work. A last drain catches what those
            // posts left.
            ShadowLooper.idleMainLooper();
            if (TaskExecutor.sharedExecutor != null)
                TaskExecutor.sharedExecutor.submit(new Runnable() { public void run() { } }).get();
            idleLoopers();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs what is due on every looper, the UI thread's and the app's own looper threads alike. */
    public static void idleLoopers()
    {
        for (android.os.Looper looper : ShadowLooper.getAllLoopers())
            org.robolectric.Shadows.shadowOf(looper).idle();
    }

    /** The texts of every dialog fragment on screen, one line each. */
    public static String screen(android.app.Activity activity)
    {
        StringBuilder out = new StringBuilder();
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            // Only dialog fragments whose dialog is showing are listed. Each gives one line, such
            // as "screen: X | Title | OK" for a dialog with those two texts.
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment)fragment).getDialog() : null;
            if (dialog == null || !dialog.isShowing())
                continue;
            StringBuilder texts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), texts);
            out.append("screen: ").append(fragment.getClass().getSimpleName()).append(texts).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder texts)
    {
        // A hidden or gone view is skipped along with its whole subtree, empty texts are left out,
        // and texts come in depth-first child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            texts.append(" | ").append(((TextView)view).getText());
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                collect(((ViewGroup)view).getChildAt(i), texts);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            System.out.print(screen(activity));
        }
    }
}
