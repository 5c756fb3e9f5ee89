/*
 * Drives MainActivity's startup under Robolectric: the loading screen and engine boot, the licence
 * check, account sign-in and the pre-game dialog, and finally the single startup-complete report
 * sent to the engine. Each test first resets the Engine double's record of calls and builds a
 * fresh, fully resumed activity. Tests call Start.settle after each step that queues startup work,
 * then assert on the recorded native calls, the fragments on screen and the activity's fields.
 * Licence grants arrive through the activity's sync listener, so a test that never grants sees the
 * refusal path.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.LoadingScreenDialogFragment;
import com.belrebex.framework.fragments.NetLoginDialogFragment;
import com.belrebex.framework.fragments.PreGameDialogFragment;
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

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception
    {
        // Clearing the call record first matters because tests expect exact totals of calls such
        // as nativeStartupComplete.
        Engine.reset();
        Engine.quiet = true;
        // setup() takes the activity through create, start, resume and visible, so startup has
        // already begun before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.settle();
    }

    <T extends Fragment> T shown(Class<T> type)
    {
        // Returns the first attached fragment of the type, or null when none is attached; tests
        // use the null to assert that a dialog was removed.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        return null;
    }

    /** Grants the licence as Play would, and lets the startup queue run with sign-in turned off. */
    void grant() throws Exception
    {
        // commit() writes synchronously, so sign-in is already off when the grant triggers the
        // next startup step. If it were left on, a sign-in activity would start instead, as the
        // signing-in test shows.
        activity.getPrefs().edit().putBoolean("UseGoogleSignIn", false).commit();
        activity.mSyncListener.onGranted(CloudClient.LICENSED);
        Start.settle();
    }

    @Test
    public void startShowsLoadingScreenAndEngineBoots()
    {
        assertNotNull(activity.mLoadingFragment);
        assertTrue(activity.mLoadingFragment.getDialog().isShowing());
        // The boot entries must match the double's log character for character, including the
        // activity class and the four startup dialog flags.
        assertTrue(Engine.received("loadNativeCode(com.belrebex.rometw.MainActivity)"));
        assertTrue(Engine.received("boot: onStartupDialog(true, true, false, true)"));
        assertTrue(Engine.received("nativeGetBuildType()"));

        // Hiding posts the fragment removal, so the main looper is idled before checking that no
        // loading screen remains.
        activity.hideLoadingScreen();
        ShadowLooper.idleMainLooper();
        assertNull(shown(LoadingScreenDialogFragment.class));
    }

    @Test
    public void licenceRefusalStopsStartupAndEndsGame()
    {
        // No grant is issued here, so the refusal dialog is already present after setup. Startup
        // must not have reported completion or opened the pre-game dialog.
        FeralCommonDialog refusal = shown(FeralCommonDialog.class);
        assertNotNull(refusal);
        assertEquals(activity.getString(R.string.state_failed_unlicensed), refusal.message);
        assertTrue(Engine.callsTo("nativeStartupComplete").isEmpty());
        assertNull(activity.mPregameFragment);

        refusal.onButtonPressed(1, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyAllowsOnlyAStoredGrant()
    {
        // Access is expected to stay denied in three states: nothing stored, a retry response
        // processed, and an unrecognised value written under lastResponse.
        CloudClient policy = activity.mSyncService.policy;
        assertFalse(policy.allowAccess());
        policy.processServerResponse(CloudClient.RETRY);
        assertFalse(policy.allowAccess());
        policy.prefs.edit().putString("lastResponse", "tampered").commit();
        assertFalse(policy.allowAccess());
    }

    @Test
    public void grantedStartupSignsInShowsPreGameAndPlayCompletesStartup() throws Exception
    {
        // Sign-in is left at its default here, so the grant leads to a sign-in activity started
        // for result before any pre-game dialog appears.
        activity.mSyncListener.onGranted(CloudClient.LICENSED);
        Start.settle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        assertNull(activity.mPregameFragment);
        // A cancelled result for request 1001 lets startup carry on without an account, so the
        // pre-game dialog follows.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        Start.settle();
        PreGameDialogFragment pregame = activity.mPregameFragment;
        assertNotNull(pregame);
        TextView title = pregame.dialogView.findViewById(R.id.labelTitle);
        // The title is expected to be the save folder name, and with no account both the Play
        // button and the login buttons are visible.
        assertEquals(activity.getSaveFolder(), title.getText().toString());
        assertEquals(View.VISIBLE, pregame.dialogView.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.VISIBLE, pregame.dialogView.findViewById(R.id.layoutFeralNetButtons).getVisibility());

        // Play dismisses the pre-game dialog and completes startup exactly once. The call is
        // matched by its first argument, 2, as opposed to the -1 reported on failure.
        pregame.dialogView.findViewById(R.id.btnPlay).performClick();
        Start.settle();
        assertNull(activity.mPregameFragment);
        assertFalse(activity.preGameAutoPlay);
        assertTrue(activity.mStartupComplete);
        assertEquals(1, Engine.callsTo("nativeStartupComplete(2,").size());
    }

    @Test
    public void failingStartupTaskReportsMinusOne()
    {
        // Emptying the queue leaves the throwing task as the only one, so any -1 report can only
        // come from it.
        activity.mStartupTasks.clear();
        activity.mStartupTasks.add(new Runnable()
        {
            @Override
            public void run()
            {
                throw new IllegalStateException("broken task");
            }
        });
        // The exception is expected to be caught during queue processing. The engine gets
        // nativeStartupComplete with -1 once, and mStartupComplete stays false.
        activity.processStartupQueue();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Engine.callsTo("nativeStartupComplete(-1,").size());
        assertFalse(activity.mStartupComplete);
    }

    @Test
    public void startupDeferredWhileStoppedCompletesOnStart()
    {
        // Completion is requested while the activity is stopped, so it is only marked as deferred
        // and the engine hears nothing.
        controller.pause().stop();
        activity.notifyStartupComplete();
        assertTrue(activity.mStartupDeferred);
        assertTrue(Engine.callsTo("nativeStartupComplete").isEmpty());

        // Starting again runs the deferred completion once, with the same first argument, 2, as a
        // normal start.
        controller.start();
        assertTrue(activity.mStartupComplete);
        assertEquals(1, Engine.callsTo("nativeStartupComplete(2,").size());
    }

    @Test
    public void feralNetAutoLoginUsesRememberedAccount() throws Exception
    {
        // A remembered account on the engine double makes the pre-game dialog log in by itself:
        // the logged-on panel is visible, and the progress panel and login buttons are hidden.
        Engine.feralNetUser = "player@example.com";
        grant();
        PreGameDialogFragment pregame = activity.mPregameFragment;
        assertTrue(pregame.mFeralNetLoggedIn);
        assertEquals("player@example.com", pregame.mUsername);
        assertEquals(View.VISIBLE, pregame.dialogView.findViewById(R.id.layoutFeralNetLoggedOn).getVisibility());
        assertEquals(View.GONE, pregame.dialogView.findViewById(R.id.layoutFeralNetProgress).getVisibility());
        assertEquals(View.GONE, pregame.dialogView.findViewById(R.id.layoutFeralNetButtons).getVisibility());
    }

    @Test
    public void autoPlayWithRememberedAccountGoesStraightIntoTheGame() throws Exception
    {
        Engine.feralNetUser = "player@example.com";
        // Drive sync and notch calibration are turned off so that nothing holds the pre-game
        // dialog open. With a remembered account, startup is then expected to skip that dialog,
        // set preGameAutoPlay and complete.
        activity.mDriveSyncRequested = false;
        activity.mSkipNotchCalibration = true;
        grant();
        assertNull(activity.mPregameFragment);
        assertTrue(activity.preGameAutoPlay);
        assertTrue(activity.mStartupComplete);
    }

    @Test
    public void feralNetLoginSendsCredentialsOnceAndReportsWrongOnes() throws Exception
    {
        grant();
        PreGameDialogFragment pregame = activity.mPregameFragment;
        // Opening the login dialog posts a fragment transaction, hence the idle before looking it
        // up.
        pregame.dialogView.findViewById(R.id.btnFeralNetLogin).performClick();
        ShadowLooper.idleMainLooper();
        NetLoginDialogFragment login = shown(NetLoginDialogFragment.class);
        AlertDialog dialog = (AlertDialog)login.getDialog();
        View loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        ((EditText)dialog.findViewById(R.id.editEmail)).setText("player@example.com");
        // The positive button stays disabled until both fields hold text; an email alone is not
        // enough.
        assertFalse(loginButton.isEnabled());
        ((EditText)dialog.findViewById(R.id.editPassword)).setText("secret");
        assertTrue(loginButton.isEnabled());

        // One click closes the dialog, sends exactly one login call whose first argument is the
        // email, and switches the pre-game dialog to its progress panel.
        loginButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, Engine.callsTo("nativeFeralNetLogin(player@example.com,").size());
        assertEquals(View.VISIBLE, pregame.dialogView.findViewById(R.id.layoutFeralNetProgress).getVisibility());

        // Result code 1 is expected to count as wrong credentials: the user is not logged in, the
        // login buttons return, retry stays hidden and an alert is shown.
        activity.onFeralNetLoginResult(1, null);
        Start.settle();
        assertFalse(pregame.mFeralNetLoggedIn);
        assertEquals(View.VISIBLE, pregame.dialogView.findViewById(R.id.layoutFeralNetButtons).getVisibility());
        assertEquals(View.GONE, pregame.dialogView.findViewById(R.id.btnFeralNetRetry).getVisibility());
        boolean alerted = false;
        // Several common dialogs may be attached at once, so every one with a message is checked
        // for the credentials text.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (fragment instanceof FeralCommonDialog && ((FeralCommonDialog)fragment).message != null)
                alerted |= ((FeralCommonDialog)fragment).message.contains("Incorrect user credentials");
        }
        assertTrue(alerted);
    }

    @Test
    public void lifecycleRunsPendingActionsAndUnbindsLicenceChecker() throws Exception
    {
        // An action offered while the activity is paused must wait, then run during resume.
        controller.pause();
        final boolean[] ran = { false };
        activity.mPendingActions.offer(new Runnable()
        {
            @Override
            public void run()
            {
                ran[0] = true;
            }
        });
        controller.resume();
        assertTrue(ran[0]);

        SyncService service = activity.mSyncService;
        // Destroying must quit the licence checker's looper thread, which is joined for up to two
        // seconds, and must unbind the sync service connection.
        controller.pause().stop().destroy();
        Thread checker = service.handler.getLooper().getThread();
        checker.join(2000);
        assertFalse(checker.isAlive());
        assertTrue(org.robolectric.Shadows.shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(service));
    }
}
