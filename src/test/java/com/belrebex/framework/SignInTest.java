/*
 * Robolectric tests of Google sign-in, the Drive permission and the data-file checks in
 * MainActivity. Each test resets Engine, builds the activity with bootOnCreate off, stores an
 * account through GoogleSignIn.signIn with chosen scopes and auth code, and then calls an activity
 * callback directly. Results are read from the calls Engine recorded, from screens started for a
 * result (1001 for the interactive sign-in, 1002 for the Drive grant, 1003 for email) and from
 * dialogs found by their text. Start.settle() follows each step that posts work.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import engine.Engine;
import host.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    static final Scope DRIVE = j2.b_2.a;
    static final Scope GAMES = l2.c_2.a;
    static final String EMAIL = "player@example.com";
    /**
     * Grant result for the single permission that each onRequestPermissionsResult call below
     * passes.
     */
    static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };

    MainActivity activity;

    @Before
    public void start() throws Exception
    {
        Engine.reset();
        Engine.quiet = true;
        // Set before the activity is built, because setup() runs onCreate; the one test that needs
        // it on sets it back and builds its own activity.
        Engine.bootOnCreate = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
    }

    /** What a silent sign-in asks for (the Games sign-in scopes and the Games scope), plus more. */
    static Scope[] signInScopes(Scope... more)
    {
        // Copied into an ArrayList because GAMES and the extra scopes are appended.
        List<Scope> scopes = new ArrayList<>(GoogleSignInOptions.o.d0());
        scopes.add(GAMES);
        scopes.addAll(Arrays.asList(more));
        return scopes.toArray(new Scope[0]);
    }

    /** The next screen started for a result other than a permission request, or null. */
    IntentForResult nextStarted()
    {
        IntentForResult started;
        // Permission requests also appear as screens started for a result. They are consumed and
        // skipped, so a test sees only a sign-in, Drive or email screen, or null once none is
        // left.
        do
            started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        return started;
    }

    /** The dialog on screen whose explanation is the given text. */
    FeralCommonDialog dialog(int explanation)
    {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (fragment instanceof FeralCommonDialog && activity.getString(explanation).equals(((FeralCommonDialog)fragment).explanation))
                return (FeralCommonDialog)fragment;
        }
        return null;
    }

    @Test
    public void silentSignInWithSavedAccountReportsSuccess() throws Exception
    {
        // The stored account holds every scope the silent sign-in asks for, plus a code, so the
        // check reports code-1 and starts no screen.
        GoogleSignIn.signIn(activity, EMAIL, "code-1", signInScopes(DRIVE));
        activity.onCheckGoogleSignIn();
        Start.settle();
        assertTrue(Engine.received("nativeGooglePlayConnected(code-1)"));
        assertNull(nextStarted());
    }

    @Test
    public void silentSignInWithoutAccountStartsInteractiveSignIn() throws Exception
    {
        // No account but a licensed boot: startup falls through to the interactive sign-in and
        // tells the engine nothing yet.
        Engine.bootOnCreate = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        activity.mSyncListener.onGranted(CloudClient.LICENSED);
        Start.settle();
        IntentForResult started = nextStarted();
        assertEquals(1001, started.requestCode);
        assertTrue(Engine.callsTo("nativeGooglePlayConnected").isEmpty());
    }

    @Test
    public void savedSignInIsReusedOnlyIfItCoversTheRequestAndHasNotExpired() throws Exception
    {
        // With cloud saves off a success asks for nothing more. An account without a server auth
        // code makes requestScopes run the full sign-in, which looks at the saved sign-in.
        activity.getPrefs().edit().putBoolean("UseDriveSaveSync", false).commit();
        // Only the sign-in scopes, which do not cover the request, so the full sign-in screen
        // starts.
        GoogleSignIn.signIn(activity, EMAIL, null, signInScopes());
        activity.mGooglePlay.requestScopes();
        Start.settle();
        assertEquals(1001, nextStarted().requestCode);

        // Adding email and GoogleSignInOptions.q covers the request, so the call succeeds with a
        // null code and starts nothing.
        GoogleSignIn.signIn(activity, EMAIL, null, signInScopes(GoogleSignInOptions.email, GoogleSignInOptions.q));
        activity.mGooglePlay.requestScopes();
        Start.settle();
        assertTrue(Engine.received("nativeGooglePlayConnected(null)"));
        assertNull(nextStarted());

        GoogleSignInOptions options = new GoogleSignInOptions.a_2().c(GAMES, signInScopes()).a();
        // This saved account covers the requested scopes and has a code, yet the interactive
        // sign-in starts again; this is the expired case named in the test.
        v1.o_2.a(activity).save(new GoogleSignInAccount(EMAIL, "code-1", new HashSet<>(options.d0()), 0), options);
        activity.onCheckGoogleSignIn();
        Start.settle();
        assertEquals(1001, nextStarted().requestCode);
    }

    @Test
    public void interactiveResultReportsCodeOnlyWithGamesScope() throws Exception
    {
        // Without GAMES the engine is told of success with an empty argument; with GAMES it gets
        // code-1.
        GoogleSignIn.signIn(activity, EMAIL, "code-1", GoogleSignInOptions.o.d0().get(0), DRIVE);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        Start.settle();
        assertTrue(Engine.received("nativeGooglePlayConnected()"));

        GoogleSignIn.signIn(activity, EMAIL, "code-1", GAMES, DRIVE);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        Start.settle();
        assertTrue(Engine.received("nativeGooglePlayConnected(code-1)"));

        // Games scope but no code issued: still a success, with a null code.
        GoogleSignIn.signIn(activity, EMAIL, null, GAMES, DRIVE);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        Start.settle();
        assertTrue(Engine.received("nativeGooglePlayConnected(null)"));
    }

    @Test
    public void interactiveResultWithoutAccountShowsFailure() throws Exception
    {
        // A cancelled sign-in with no stored account shows the failure dialog and never calls
        // nativeGooglePlayConnected.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        Start.settle();
        assertNotNull(dialog(R.string.GenericUI_GooglePlayAccountSignInFailure_Body));
        assertTrue(Engine.callsTo("nativeGooglePlayConnected").isEmpty());
    }

    @Test
    public void drivePermissionAsksForDriveOnTopOfGrantedScopes() throws Exception
    {
        // With a code, the 1002 screen asks for every granted scope plus DRIVE, for the stored
        // account's email.
        GoogleSignIn.signIn(activity, EMAIL, "code-1", GAMES);
        activity.onCheckGoogleDrivePermissions();
        IntentForResult started = nextStarted();
        assertEquals(1002, started.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(GAMES.toString(), DRIVE.toString())),
                     new HashSet<>(Arrays.asList(started.intent.getStringArrayExtra(u1.a_2.EXTRA_SCOPES))));
        assertEquals(EMAIL, started.intent.getStringExtra(u1.a_2.EXTRA_ACCOUNT));

        // Without a server auth code the full sign-in runs instead.
        GoogleSignIn.signIn(activity, EMAIL, null, GAMES);
        activity.onCheckGoogleDrivePermissions();
        Start.settle();
        assertEquals(1001, nextStarted().requestCode);
    }

    @Test
    public void syncPromptYesAsksForDriveAndNoTurnsCloudSavesOff() throws Exception
    {
        // Button 1 on the Drive prompt keeps cloud saves on and starts the 1002 grant; in the
        // second round, button 2 turns cloud saves off and starts nothing.
        GoogleSignIn.signIn(activity, EMAIL, "code-1", signInScopes(DRIVE));
        activity.onStartupDialog(true, true, false, true);
        activity.onCheckGoogleSignIn();
        Start.settle();
        dialog(R.string.GenericUI_GoogleDrivePermissionRequest_Body).onButtonPressed(1, 1);
        Start.settle();
        assertTrue(activity.isCloudSaveEnabled());
        assertEquals(1002, nextStarted().requestCode);

        activity.onStartupDialog(true, true, false, true);
        activity.onCheckGoogleSignIn();
        Start.settle();
        dialog(R.string.GenericUI_GoogleDrivePermissionRequest_Body).onButtonPressed(2, 2);
        Start.settle();
        assertFalse(activity.isCloudSaveEnabled());
        assertNull(nextStarted());
    }

    @Test
    public void driveRefusedTurnsCloudSavesOff()
    {
        assertTrue(activity.isCloudSaveEnabled());
        // Only a refused grant turns cloud saves off, and the engine is told exactly once, with
        // false.
        activity.onActivityResult(1002, Activity.RESULT_OK, null);
        assertTrue(activity.isCloudSaveEnabled());
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isCloudSaveEnabled());
        assertEquals(List.of("nativeSetGoogleDriveEnabled(false)"), Engine.callsTo("nativeSetGoogleDriveEnabled"));
    }

    @Test
    public void emailResultTellsEngine()
    {
        activity.onActivityResult(1003, Activity.RESULT_OK, null);
        assertTrue(Engine.received("nativeSendEmailComplete()"));
    }

    @Test
    public void connectionStateFollowsStoredAccount()
    {
        FeralGooglePlayServices play = activity.mGooglePlay;
        // connectClient does nothing without an account. Any stored account counts as connected,
        // but needsSignIn stays true until the account has both a code and DRIVE; only then does
        // connectClient create a signInClient.
        assertFalse(play.isConnected());
        assertTrue(play.needsSignIn());
        play.connectClient();
        assertNull(play.signIn.signInClient);

        GoogleSignIn.signIn(activity, EMAIL, null, GAMES, DRIVE);
        assertTrue(play.isConnected());
        assertTrue(play.needsSignIn());
        GoogleSignIn.signIn(activity, EMAIL, "code-1", GAMES);
        assertTrue(play.needsSignIn());
        GoogleSignIn.signIn(activity, EMAIL, "code-1", GAMES, DRIVE);
        assertFalse(play.needsSignIn());
        play.connectClient();
        assertTrue(play.signIn.signInClient.h.connected);
    }

    @Test
    public void missingDataFilesAskForStorageThenDownloadIsRefused() throws Exception
    {
        // On its first start the activity has already asked for storage with request code 2.
        // Granting it starts the download check, which records the game id and ends in the
        // unlicensed failure state, so the data files stay unverified.
        assertFalse(activity.isDataFilesVerified());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, GRANTED);
        Start.settle();
        assertEquals("rometw", GoogleDownloaderService.gameId);
        assertEquals(d1.a_2.STATE_FAILED_UNLICENSED, activity.mGooglePlay.downloader.state);
        assertFalse(activity.isDataFilesVerified());
    }

    @Test
    public void anyObbFileCounts() throws Exception
    {
        File obbDir = activity.getObbDir();
        obbDir.mkdirs();
        // Any file in the obb folder counts, whatever its name.
        assertTrue(new File(obbDir, "data.obb").createNewFile());
        assertTrue(activity.mGooglePlay.hasObbFile());
        assertTrue(activity.isDataFilesVerified());
    }

    @Test
    public void unreadableDataFileWarnsAndChecksAgain() throws Exception
    {
        File obbDir = activity.getObbDir();
        obbDir.mkdirs();
        File data = new File(obbDir, "main.1.com.belrebex.rometw.obb");
        // A link to a missing file exists by name but cannot be read, so hasObbFile fails and the
        // storage dialog appears; its button 1 asks for permission with code 1. Once the link is
        // replaced by a real file and permission is granted, the check passes.
        Files.createSymbolicLink(data.toPath(), new File(obbDir, "gone").toPath());
        assertFalse(activity.mGooglePlay.hasObbFile());
        Start.settle();
        dialog(R.string.GenericUI_StoragePermissionRequest_Body).onButtonPressed(1, 1);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        Files.delete(data.toPath());
        assertTrue(data.createNewFile());
        activity.onRequestPermissionsResult(1, new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, GRANTED);
        assertTrue(activity.isDataFilesVerified());
    }
}
