/*
 * Connects a game activity to Google sign-in and checks that its expansion (.obb) data is present
 * and readable. signIn either reuses the current signed-in account or builds new options, tries a
 * silent sign-in from the saved result, and falls back to the interactive sign-in intent. An
 * account that succeeds goes to notifySignedIn, which reports back to the game through
 * activityHandle, sometimes after an extra asynchronous request. hasObbFile locates the data file,
 * records the outcome in obbReady, and on failure starts a download or shows a warning.
 * activityHandle must be set, and must be a FeralGameActivity, for any result to reach the game.
 */
package com.belrebex.framework;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import b2.c0_2;

import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class FeralGooglePlayServices {

    /**
     * Empty marker type. Every use casts it to FeralGameActivity, so an assigned value of any
     * other class throws ClassCastException when a callback runs.
     */
    public interface ActivityHandle {
    }

    public class SignInHelper {
        /**
         * Set by signIn whenever it builds new options, and by connectClient when still null. The
         * failed-silent-sign-in path reads it to get the interactive sign-in intent.
         */
        public u1.a_2 signInClient;

        /**
         * True only when a last signed-in account exists and its v() is non-null. signIn applies
         * the same v() test to decide whether an auth-code request needs a new sign-in.
         */
        public boolean hasServerAuthCode() {
            GoogleSignInAccount signedInAccount = com.google.android.gms.auth.api.signin.a_2.a(activity);
            return (signedInAccount != null && signedInAccount.v() != null);
        }

        /**
         * Does nothing when activityHandle is null. If the account's granted scopes include
         * l2.c_2.a, it issues an asynchronous call and reports success with the string it returns.
         * Otherwise it reports success with an empty string at once.
         */
        public void notifySignedIn(GoogleSignInAccount account) {
            account.d0().toString();
            if (activityHandle != null) {
                if (account.d0().contains(l2.c_2.a)) {
                    com.google.android.gms.common.internal.a_2.g(account, "GoogleSignInAccount must not be null");
                    l2.c_2.a_2.a_3 builder = new l2.c_2.a_2.a_3(null, null);
                    builder.j = account;
                    builder.e = 1052947;
                    l2.c_2.a_2 parameters = builder.a();
                    com.google.android.gms.common.api.b_2<l2.c_2.a_2> authCodeApi = new x2.c_2(activity, parameters);
                    z1.l_2 remoteCall = x2.d_2.d;
                    z1.n_2.a_2 callBuilder = new z1.n_2.a_2<>();
                    callBuilder.a = new q4.c_2(remoteCall);
                    authCodeApi.c(0, callBuilder.a()).c(new c3.d_2<l2.e_2>() {
                        @Override
                        public void a(c3.i_2<l2.e_2> task) {
                            // A failed task leaves serverAuthCode null, yet success is still
                            // reported as true. The caller can tell this case apart from the empty
                            // string of the other branch.
                            l2.e_2 result = task.p() ? task.l() : null;
                            String serverAuthCode = null;
                            if (result != null) {
                                serverAuthCode = result.g();
                            }
                            ((FeralGameActivity) activityHandle).onGooglePlayConnectionResult(true, serverAuthCode);
                        }
                    });
                } else {
                    ((FeralGameActivity) activityHandle).onGooglePlayConnectionResult(true, "");
                }
            }
        }

        /**
         * Builds new options only when there is no account, when account.f0() is true, or when an
         * auth code is wanted and v() is null. Otherwise the existing account goes straight to
         * notifySignedIn. Example: signIn(true) with an account whose v() is null takes the
         * building path; signIn(false) with the same account does not.
         */
        public void signIn(boolean includeAuthCode) {
            GoogleSignInOptions.a_2 builder = null;
            GoogleSignInAccount account = com.google.android.gms.auth.api.signin.a_2.a(activity);
            if (account == null || account.f0() || (includeAuthCode && account.v() == null)) {
                builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.o);
                builder.c(l2.c_2.a);
                // Only an auth-code request applies these two extra option changes here, while
                // connectClient always applies them.
                if (includeAuthCode) {
                    builder.b();
                    builder.a.add(GoogleSignInOptions.q);
                }
                GoogleSignInOptions signInOptions = builder.a();
                u1.a_2 client = new u1.a_2(activity, signInOptions);
                signInClient = client;

                // Silent sign-in: reuse the saved result when it covers the requested options
                com.google.android.gms.common.api.c_2 apiClient = client.h;
                Context context = client.a;
                GoogleSignInOptions requestedOptions = client.d;
                // When f() returns 3, no silent sign-in call is made. A missing saved result then
                // becomes an immediate failed result instead.
                boolean noSilentFallback = client.f() == 3;
                w1.r_2 logger = v1.n_2.a;
                logger.a("silentSignIn()");
                logger.a("getEligibleSavedSignInResult()");
                Objects.requireNonNull(requestedOptions, "null reference");
                v1.o_2 store = v1.o_2.a(context);
                GoogleSignInOptions savedOptions;
                // Read under the store's own monitor so the options are taken as one consistent
                // value.
                synchronized (store) {
                    savedOptions = store.c;
                }
                u1.b_2 savedResult;
                if (savedOptions != null) {
                    Account savedAccount = savedOptions.f;
                    Account requestedAccount = requestedOptions.f;
                    // The saved result is reused only if all of these hold: both accounts are null
                    // or equal, requestedOptions.h is false, g is either unset or set on both with
                    // equal j, and the saved scopes cover the requested ones. Example: saved {A,
                    // B} and requested {A} qualify; requested {A, C} does not.
                    if ((savedAccount == null ? requestedAccount == null : savedAccount.equals(requestedAccount))
                            && !requestedOptions.h
                            && ((!requestedOptions.g || savedOptions.g && b2.l_2.a(requestedOptions.j, savedOptions.j))
                            && new HashSet<>(savedOptions.d0()).containsAll(new HashSet<>(requestedOptions.d0())))) {
                        v1.o_2 accountStore = v1.o_2.a(context);
                        GoogleSignInAccount savedSignIn;
                        synchronized (accountStore) {
                            savedSignIn = accountStore.b;
                        }
                        // A saved account for which f0() is true is rejected, the same test signIn
                        // applies to the current account.
                        if (savedSignIn != null && !savedSignIn.f0()) {
                            savedResult = new u1.b_2(savedSignIn, Status.i);
                        } else {
                            savedResult = null;
                        }
                    } else {
                        savedResult = null;
                    }
                } else {
                    savedResult = null;
                }

                z1.k_2 pendingTask;
                // All three outcomes are wrapped in a z1.k_2, so one completion path handles every
                // case.
                if (savedResult != null) {
                    logger.a("Eligible saved sign in result found");
                    BasePendingResult result = new y1.j_2<>(apiClient);
                    result.g(savedResult);
                    pendingTask = new z1.k_2<>(result);
                } else if (noSilentFallback) {
                    u1.b_2 failedResult = new u1.b_2(null, new Status(4, null));
                    BasePendingResult result = new y1.j_2<>(apiClient);
                    result.g(failedResult);
                    pendingTask = new z1.k_2<>(result);
                } else {
                    logger.a("trySilentSignIn()");
                    com.google.android.gms.common.api.internal.b_2 silentCall = apiClient.a(new v1.i_2(apiClient, context, requestedOptions));
                    pendingTask = new z1.k_2<>(silentCall);
                }

                u1.g_2 resultConverter = u1.a_2.k;
                x3.a_2 statusHandler = b2.m_2.a;
                c3.j_2 taskSource = new c3.j_2<>();
                c0_2 completion = new c0_2(pendingTask, taskSource, resultConverter, statusHandler);
                // The converter is attached to the pending result, and it completes taskSource,
                // whose listener is added below.
                pendingTask.a.c(completion);
                // Success forwards the account to notifySignedIn. Failure launches the interactive
                // sign-in intent from signInClient, which was assigned above in this same call.
                taskSource.a.c(new c3.d_2<GoogleSignInAccount>() {
                    @Override
                    public void a(c3.i_2<GoogleSignInAccount> task) {
                        if (task.p()) {
                            notifySignedIn(task.l());
                        } else {
                            activity.startActivityForResult(signInClient.d(), 1001);
                        }
                    }
                });
            } else {
                notifySignedIn(account);
            }
        }
    }

    /**
     * Must be set by the caller. While it is null, sign-in results, downloads and warnings
     * triggered from this class are all skipped.
     */
    public ActivityHandle activityHandle;
    /**
     * Written only by hasObbFile and holds its most recent result.
     */
    public boolean obbReady;
    /**
     * Created lazily by startDownload. hasObbFile reuses it when present instead of opening the
     * download activity.
     */
    public d1.a_2 downloader;
    public FeralGameActivity activity;
    public SignInHelper signIn;

    /**
     * signIn is non-null once construction ends, so the null checks elsewhere matter only if a
     * caller clears the field.
     */
    public FeralGooglePlayServices(FeralGameActivity activity) {
        this.activity = activity;
        signIn = null;
        obbReady = false;
        downloader = null;

        signIn = new SignInHelper();
    }

    @Keep
    public boolean isConnected() {
        // A null signIn counts as connected.
        return (signIn == null || com.google.android.gms.auth.api.signin.a_2.a(activity) != null);
    }

    public void signInSilently() {
        if (signIn != null) {
            signIn.signIn(false);
        }
    }

    /**
     * Acts only when a signed-in account exists. It creates a client with the auth-code options if
     * none exists yet, then calls e() on it.
     */
    public void connectClient() {
        if (signIn != null && com.google.android.gms.auth.api.signin.a_2.a(activity) != null) {
            if (signIn.signInClient == null) {
                GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.o);
                builder.c(l2.c_2.a);
                builder.b();
                builder.a.add(GoogleSignInOptions.q);
                GoogleSignInOptions signInOptions = builder.a();
                signIn.signInClient = new u1.a_2(activity, signInOptions);
            }
            signIn.signInClient.e();
        }
    }

    public void startDownload() {
        // Static field, assigned on every call before the downloader is created or run.
        GoogleDownloaderService.gameId = activity.getGameId();
        if (downloader == null) {
            downloader = new d1.a_2(activity);
        }
        downloader.a();
    }

    public boolean hasObbFile() {
        // The suffix match is case-sensitive, so a name ending in ".OBB" is not accepted.
        class ObbFileFilter implements FilenameFilter {
            @Override
            public boolean accept(File dir, String name) {
                return (name.endsWith(".obb"));
            }
        }

        final File obbDir = activity.getObbDir();
        File coreDataFile = null;
        if (obbDir.isDirectory()) {
            String[] obbFiles = obbDir.list(new ObbFileFilter());
            // list returns null on an I/O error. When several files match, the first entry is
            // used, and File.list guarantees no order.
            if (obbFiles != null && obbFiles.length > 0) {
                coreDataFile = new File(obbDir, obbFiles[0]);
            } else {
                int versionCode;
                try {
                    versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionCode = 99999;
                }
                String versionString = Integer.toString(versionCode);
                // Example: versionCode 42 and package com.example.game give
                // main.42.com.example.game.obb and patch.42.com.example.game.obb. Both must be
                // regular files for main to be used.
                String mainFilename = "main" + "." + versionString + "." + activity.getPackageName() + ".obb";
                String patchFilename = "patch" + "." + versionString + "." + activity.getPackageName() + ".obb";
                final File mainFile = new File(obbDir, mainFilename);
                final File patchFile = new File(obbDir, patchFilename);
                if (mainFile.isFile() && patchFile.isFile()) {
                    coreDataFile = mainFile;
                }
            }
        }

        boolean obbOk = false;
        // With no data file the method returns false. If activityHandle is set, an existing
        // downloader is rerun; otherwise the download activity is started on the UI thread.
        if (coreDataFile == null) {
            AssertionError e = new AssertionError("Core data file is missing!");
            Log.wtf("FeralJava", e);
            if (activityHandle != null) {
                if (downloader != null) {
                    downloader.a();
                } else {
                    ((FeralGameActivity) activityHandle).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FeralGameActivity activity = (FeralGameActivity) activityHandle;
                            activity.startDownloadActivity();
                        }
                    });
                }
            }
        } else {
            // Both the directory and the file must be readable. If not, a permission warning is
            // posted to the UI thread.
            boolean obbDirReadable = obbDir.canRead();
            boolean coreDataReadable = coreDataFile.canRead();
            obbOk = (obbDirReadable && coreDataReadable);
            if (!obbOk && activityHandle != null) {
                ((FeralGameActivity) activityHandle).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FeralGameActivity activity = (FeralGameActivity) activityHandle;
                        activity.showPermissionWarningDialog();
                    }
                });
            }
        }

        obbReady = obbOk;
        return obbOk;
    }

    /**
     * Sign-in is needed when not connected, when a_2.b rejects the current account for j2.b_2.a,
     * or when hasServerAuthCode is false.
     */
    public boolean needsSignIn() {
        return !isConnected() || !com.google.android.gms.auth.api.signin.a_2.b(com.google.android.gms.auth
                .api.signin.a_2.a(activity), j2.b_2.a) || !signIn.hasServerAuthCode();
    }

    /**
     * Returns false only when signIn is null. With an auth code present, it requests every granted
     * scope plus j2.b_2.a for the same account name. Without one, it runs signIn(true), which does
     * not ask for that extra scope.
     */
    public boolean requestScopes() {
        if (signIn != null) {
            if (signIn.hasServerAuthCode()) {
                GoogleSignInAccount signedInAccount = com.google.android.gms.auth.api.signin.a_2.a(activity);
                if (signedInAccount != null) {
                    // Request the scopes already granted plus the additional one
                    Set<Scope> scopeSet = signedInAccount.d0();
                    scopeSet.add(j2.b_2.a);
                    Scope[] scopes = scopeSet.toArray(new Scope[0]);
                    com.google.android.gms.common.internal.a_2.g(activity, "Please provide a non-null Activity");
                    com.google.android.gms.common.internal.a_2.g(scopes, "Please provide at least one scope");
                    GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2();
                    if (scopes.length > 0) {
                        // The first scope is passed on its own and again inside the full array.
                        builder.c(scopes[0], scopes);
                    }
                    if (!TextUtils.isEmpty(signedInAccount.g)) {
                        String accountName = signedInAccount.g;
                        Objects.requireNonNull(accountName, "null reference");
                        com.google.android.gms.common.internal.a_2.d(accountName);
                        // The account is pinned only for a non-empty name, using the account type
                        // "com.google".
                        builder.f = new Account(accountName, "com.google");
                    }
                    GoogleSignInOptions signInOptions = builder.a();
                    activity.startActivityForResult(new u1.a_2(activity, signInOptions).d(), 1002);
                }
            } else {
                signIn.signIn(true);
            }
            return true;
        }
        return false;
    }
}
