/*
 * Hosts the native game and connects it to Android: native code calls the @Keep methods for
 * dialogs, the overlay, an offscreen web view, notifications and downloads, and results go back
 * through the native methods. Startup is a queue: onStartupDialog fills mStartupTasks, and
 * processStartupQueue runs one task at a time on the UI thread. Each task, or a callback it
 * starts, calls processStartupQueue again, until nativeStartupComplete is sent. UI requests made
 * while paused wait in mPendingActions and run in onResume. Sign-in and save sync progress live in
 * shared flags that several callbacks read and change.
 */
package com.belrebex.framework;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebMessage;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.belrebex.framework.fragments.BaseDialog;
import com.belrebex.framework.fragments.CustomDialog;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.LoadingScreenDialogFragment;
import com.belrebex.framework.fragments.NotchCalibrationDialogFragment;
import com.belrebex.framework.fragments.FeralOverlayRunnable;
import com.belrebex.framework.fragments.PreGameDialogFragment;
import com.belrebex.framework.fragments.RetryVisibilityTask;
import com.belrebex.framework.fragments.SettingsListFragment;
import com.belrebex.framework.fragments.DialogRequest;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.framework.fragments.TextInputDialogFragment2;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import validation.KeyedObfuscator;
import validation.ValidationCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public abstract class FeralGameActivity extends NativeActivity implements PreGameDialogFragment.PreGameHost,
                                                                          TextInputDialogFragment2.TextInputListener,
                                                                          FeralGooglePlayServices.ActivityHandle,
                                                                          SaveSyncManager.SyncHost,
                                                                          FeralOverlay.OverlayHost,
                                                                          FeralOverlay_FeralNet.OverlayHost,
                                                                          TextInputDialogFragment.TextInputHost,
                                                                          FeralCommonDialog.ResultCallback,
                                                                          CustomDialog.DialogHost,
                                                                          FeralAudioDeviceDetector.AudioChangeListener,
                                                                          NotchCalibrationDialogFragment.NotchCalibrationTarget
{
  /**
   * Cleared in onStop; while it is false, notifyStartupComplete defers itself instead of
   * reporting.
   */
  public boolean mActivityStarted;
  /**
   * Set when startup finished while the activity was stopped. onStart then repeats
   * notifyStartupComplete, and processStartupQueue does nothing while the flag is set.
   */
  public boolean mStartupDeferred;
  /**
   * Keeps a second silent sign-in from starting. onResume sets it when it starts one and clears it
   * otherwise.
   */
  public boolean mSilentSignInAttempted;
  public boolean mDriveSyncRequested;
  /**
   * True from onStartupDialog until the Drive prompt is shown once in
   * onGooglePlayConnectionResult.
   */
  public boolean mDrivePromptPending;
  /**
   * Chooses between running a UI request now and queuing it in mPendingActions. It is set in
   * onStart and onResume and cleared in onPause.
   */
  public boolean mIsResumed;
  public boolean mOverlayEnabled;
  /**
   * Holds the notchCalibration choice from onStartupDialog. It is passed as calibrateNotch to
   * nativeStartupComplete and as the pregame dialog's auto-play option.
   */
  public boolean mSkipNotchCalibration;
  /**
   * Set once a sign-in attempt, the Drive prompt or the Drive scope result has finished.
   * refreshSyncState reads it to decide whether startup may continue.
   */
  public boolean mSignInDone;
  public boolean preGameAutoPlay;
  
  /**
   * Changed only under LOCK by addDialogFocus.
   */
  public int mOpenDialogCount;
  /**
   * These two fields split one progress bar into steps. When mProgressCount is not 0,
   * ProgressDialogUpdater shows (mProgressOffset + progress) / mProgressCount.
   */
  public int mProgressCount;
  public int mProgressOffset;
  
  public FeralGooglePlayServices mGooglePlay;
  public FeralGoogleBillingServices mBilling;
  public SaveSyncManager mSaveSync;
  /**
   * Set to false when the manifest has no games app id; isDataFilesVerified then skips the data
   * file check.
   */
  public boolean mPlayServicesEnabled;
  
  /**
   * Set by notifyStartupComplete. After that, processStartupQueue does nothing, and onResume may
   * show the overlay tab or retry a silent sign-in.
   */
  public boolean mStartupComplete;
  /**
   * Left true by refreshSyncState while an enabled sign-in is still unfinished. The startup queue
   * then waits for the sign-in result to call refreshSyncState(true).
   */
  public boolean mSyncReady;
  /**
   * True while the startup save sync shows its progress dialog. onSaveSyncComplete clears it and
   * continues the queue.
   */
  public volatile boolean mSyncInProgress;
  
  public SyncService mSyncService;
  public SyncListener mSyncListener;
  /**
   * FIFO of UI requests made while paused; onResume runs them oldest first.
   */
  public Queue<Runnable> mPendingActions;
  /**
   * Startup steps in the order they must run; processStartupQueue removes and runs one per call.
   */
  public Queue<Runnable> mStartupTasks = new LinkedList<>();
  public LoadingScreenDialogFragment mLoadingFragment;
  public PreGameDialogFragment mPregameFragment;
  public DialogRequest mTextInputFragment;
  public FeralCommonDialog mProgressDialog;
  public FeralOverlay mOverlay;
  public FeralCipher mCipher;
  public FeralOffscreenWebView mOffscreenWebView;
  public FeralAudioDeviceDetector mAudioDeviceDetector;
  public FeralGameControllerDetector mControllerDetector;
  public Intent mPendingEmailIntent;
  public Intent mBatteryIntent;
  public BroadcastReceiver mBatteryReceiver;
  public String mOffscreenUrl;
  
  /**
   * Guards mOpenDialogCount and SyncListener.handled.
   */
  public static final Object LOCK = new Object();
  public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  public abstract String getGameId();
  public abstract String getSaveFolder();

  /**
   * Returns true only when the permission is already granted. Otherwise it starts the system
   * request and returns false, and the answer arrives in onRequestPermissionsResult under
   * requestId.
   */
  public static boolean ensurePermission(FeralGameActivity activity, String permission, int requestId)
  {
    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
    {
      ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestId);
      return false;
    }
    return true;
  }

  // The game data files are missing: download them once storage may be written (request 2).
  public void startDownloadActivity()
  {
    if (ensurePermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 2))
      mGooglePlay.startDownload();
  }

  // The game data files are there but can't be read: explain, then ask for storage again (request 1).
  public void showPermissionWarningDialog()
  {
    final FeralGameActivity activity = this;
    FeralCommonDialog.createSimple(activity, new FeralCommonDialog.ResultCallback()
    {
      @Override
      public boolean onResult(FeralCommonDialog dialog, int mode, int resultCode, Object[] inputArgs)
      {
        // If storage is already granted, the data file check runs again now; otherwise it runs
        // from onRequestPermissionsResult after the user answers.
        if (ensurePermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, 1))
          mGooglePlay.hasObbFile();
        return false;
      }
    }, null, getResources().getString(R.string.GenericUI_StoragePermissionRequest_Body), getResources().getString(R.string.GenericUI_Continue), null);
  }

  /**
   * Default result callback for the dialogs this activity opens. It forwards the dialog id, mode
   * and result code to native code and returns the native answer.
   */
  @Override
  public boolean onResult(FeralCommonDialog dialog, int mode, int resultCode, Object[] inputArgs)
  {
    return nativeDialogComplete(dialog.dialogId, mode, resultCode, inputArgs);
  }

  /**
   * Hook for subclasses to add save entries. onCreate drops the manager afterwards when no entries
   * were added and no targets are pending.
   */
  public void onSyncManagerCreated(SaveSyncManager syncManager)
  {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Both known codes continue whatever the grant result was: request 1 repeats the data file
    // check, and request 2 starts the download.
    switch (requestCode)
    {
      case 1:
      {
        mGooglePlay.hasObbFile();
        break;
      }
      case 2:
      {
        mGooglePlay.startDownload();
        break;
      }
      default:
      {
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    mPlayServicesEnabled = true;
    mPendingActions = new ArrayDeque<>();
    // The base class gets null instead of savedInstanceState, so no saved state is passed on to
    // it.
    super.onCreate(null);

    new ImmersiveUiHelper(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      new FeralDisplayCutoutWatcher(this);
    }

    mAudioDeviceDetector = new FeralAudioDeviceDetector(this, this);
    mControllerDetector = new FeralGameControllerDetector(this);
    
    mActivityStarted = true;
    mSyncInProgress = false;
    mStartupDeferred = false;
    mDrivePromptPending = false;
    mSyncReady = false;
    mSilentSignInAttempted = false;
    mSignInDone = false;
    mOverlayEnabled = true;
    mProgressOffset = 0;
    mProgressCount = 0;
    
    final Window window = getWindow();
    // Full screen, with the screen kept on, for the life of the window.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    boolean billingEnabled = false;

    String googlePlayAppId = null;
    PackageManager pm = getPackageManager();
    try
    {
      // A missing key, or no meta-data at all (the exception is caught), leaves googlePlayAppId
      // null, which turns Play services off below.
      ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      googlePlayAppId = (String)appInfo.metaData.get("com.google.android.gms.games.APP_ID");

      Integer enabled = (Integer)appInfo.metaData.get("com.belrebex.framework.GOOGLE_BILLING");
      // Billing is on for any non-zero integer and off when the key is absent.
      billingEnabled = (enabled != null && enabled != 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Setup Google Drive sync
    mSaveSync = new SaveSyncManager(this, this, 2);
    // The manager is built before the subclass hook adds entries. Later code checks mSaveSync for
    // null before any sync work.
    onSyncManagerCreated(mSaveSync);
    if (mSaveSync.entries.isEmpty() && !mSaveSync.hasPendingTargets)
      mSaveSync = null;

    // Check for play services
    if (googlePlayAppId == null || googlePlayAppId.isEmpty())
    {
      // mGooglePlay stays null, so onStartupDialog skips the sign-in and save sync steps.
      mPlayServicesEnabled = false;
    }
    else
    {
      mGooglePlay = new FeralGooglePlayServices(this);
      mGooglePlay.activityHandle = this;
      // Starts the data file check as soon as Play services exist; the permission paths above
      // repeat it.
      mGooglePlay.hasObbFile();

      // Billing depends on Play services: without an app id it is never created, even when the
      // meta-data turns it on.
      if (billingEnabled)
        mBilling = new FeralGoogleBillingServices(this);
    }

    // Notification channels exist only from Android O. sendNotification posts to the "general"
    // channel made here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      Resources res = getResources();
      createNotificationChannel(res.getString(R.string.GenericUI_MenuTitleGeneral), res.getString(R.string.GenericUI_MenuTitleGeneral), "general", NotificationManager.IMPORTANCE_HIGH);
      createNotificationChannel(res.getString(R.string.Startup_Download), res.getString(R.string.Startup_Download), "downloads", NotificationManager.IMPORTANCE_DEFAULT);
      createNotificationChannel(res.getString(R.string.Startup_News), res.getString(R.string.Startup_News), "push", NotificationManager.IMPORTANCE_HIGH);
    }
  }

  public void applyImmersiveMode(Window window)
  {
    // Nothing is done before the window has a decor view.
    if (window == null || window.getDecorView() == null)
    {
      return;
    }

    View decorView = window.getDecorView();
    WindowInsetsControllerCompat windowInsetsCompat;
    // From Android R the window's own insets controller is wrapped. Earlier versions build a
    // compat controller over the decor view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      WindowInsetsController windowInsetsController = window.getInsetsController();
      if (windowInsetsController != null)
      {
        windowInsetsCompat = WindowInsetsControllerCompat.toWindowInsetsControllerCompat(windowInsetsController);
      }
      else
      {
        windowInsetsCompat = null;
      }
    }
    else
    {
      windowInsetsCompat = new WindowInsetsControllerCompat(window, decorView);
    }
    // Hide the system bars; a swipe shows them transiently
    windowInsetsCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    windowInsetsCompat.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // mIsResumed is set here as well as in onResume, so requests made between the two run at once
    // instead of queuing.
    mActivityStarted = true;
    mIsResumed = true;
    // Finishes a startup that completed while the activity was stopped.
    if (mStartupDeferred)
    {
      mStartupDeferred = false;
      notifyStartupComplete();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    FeralAudioDeviceDetector audioDetector = mAudioDeviceDetector;
    // The detector listens for wired headset and Bluetooth changes only while resumed; onPause
    // unregisters it.
    audioDetector.context.registerReceiver(audioDetector, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    audioDetector.context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
    audioDetector.context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
    audioDetector.context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
    FeralGameControllerDetector controllerDetector = mControllerDetector;
    // Marks the controller detector ready and rescans on the UI thread; onPause reverses both.
    controllerDetector.ready = true;
    controllerDetector.activity.runOnUiThread(new ControllerScanTask(controllerDetector));

    mIsResumed = true;
    // Read before the queued actions run, because a queued runnable from
    // onGooglePlayConnectionResult may set mSignInDone.
    final boolean hasReturnedFromSignIn = mSignInDone;

    Runnable queued;
    // mIsResumed is already true, so these runnables do their work directly rather than queuing
    // again.
    while ((queued = mPendingActions.poll()) != null)
      queued.run();

    // A silent sign-in is retried only when an earlier attempt finished, none is running, sign-in
    // is enabled and startup is over. Otherwise the guard is cleared for the next resume.
    if (hasReturnedFromSignIn && mGooglePlay != null && !mSilentSignInAttempted && isGoogleSignInEnabled() && mStartupComplete)
    {
      mSilentSignInAttempted = true;
      mGooglePlay.signInSilently();
    }
    else
      mSilentSignInAttempted = false;
    
    if (mBilling != null)
    {
      mBilling.runWhenReady("_REFRESH_", new BillingRefreshRunnable(mBilling));
    }

    // Tab 0 is the FeralNet tab added by addFeralNetTab, so after startup each resume shows it
    // when overlays are on.
    if (mStartupComplete && mOverlayEnabled)
      getFeralOverlay().showTab(0);
    if (mOverlay != null && !mOverlay.isOverlayOpened())
      mOverlay.animateOpen(false);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus)
    {
      // Immersive mode is applied again each time the window regains focus.
      applyImmersiveMode(getWindow());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
          runOnUiThread(new NotchRefreshRunnable(this));
        }
      }
    }
  }
  
  public void doPerformNotchCalibration(View calibrationView)
  {
    nativePerformNotchCalibration(null);
  }

  @Override
  public void onPause()
  {
    FeralAudioDeviceDetector audioDetector = mAudioDeviceDetector;
    // A single unregister call removes the detector from all four filters registered in onResume.
    audioDetector.context.unregisterReceiver(audioDetector);
    FeralGameControllerDetector controllerDetector = mControllerDetector;
    controllerDetector.ready = false;
    controllerDetector.activity.runOnUiThread(new ControllerScanTask(controllerDetector));
    mIsResumed = false;
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Packs saves for the cloud on a background thread, only when a sync manager exists and
    // startup is complete.
    if (mSaveSync != null && mStartupComplete)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          SaveSyncManager sync = mSaveSync;
          // Takes SaveSyncManager.lock, which the startup sync also holds, so the two passes never
          // overlap.
          synchronized (SaveSyncManager.lock)
          {
            sync.syncEntries.clear();
            sync.syncEntries.addAll(sync.entries);
            // Without sign-in, targets are not scanned, but every entry is still packed with
            // available set to false.
            boolean available = sync.cloudClient.ensureSignedIn();
            if (available)
              sync.scanTargets();
            for (int idx = 0; idx < sync.syncEntries.size(); idx++)
              sync.packEntry(available, idx);
          }
        }
      }).start();
    }
  }

  @Override
  public void onStop()
  {
    // The pregame dialog and overlay are told to stop before the activity stops.
    BaseDialog pregame = mPregameFragment;
    if (pregame != null)
      pregame.onStop();
    BaseDialog overlay = mOverlay;
    if (overlay != null)
      overlay.onStop();
    mActivityStarted = false;
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    SyncService service = mSyncService;
    if (service != null)
    {
      // Unbinds the connection and stops its looper under the service's monitor. unbindService
      // throws IllegalArgumentException when nothing is bound, and that is ignored.
      synchronized (service)
      {
        try
        {
          service.context.unbindService(service);
        }
        catch (IllegalArgumentException e)
        {
        }
        service.handler.getLooper().quit();
      }
    }
    if (mGooglePlay != null)
    {
      mGooglePlay.connectClient();
    }
    // The battery receiver exists only after getBatteryStatus has been called.
    if (mBatteryReceiver != null)
      getApplicationContext().unregisterReceiver(mBatteryReceiver);
  }

  /**
   * Called from native code with the startup choices; it builds the startup queue and starts it.
   * The tasks run in this order: validation, Google Play sign-in, save sync (both only with Play
   * services), the pregame dialog (only with overlays), then completion. Each task must end by
   * calling processStartupQueue, directly or through a later callback, or startup stops where it
   * is.
   */
  @Keep
  public void onStartupDialog(boolean syncEnabled, boolean overlayEnabled, boolean notchCalibration, boolean preferGoogleDrive)
  {
    mDriveSyncRequested = syncEnabled;
    mDrivePromptPending = syncEnabled;
    mOverlayEnabled = overlayEnabled;
    mSkipNotchCalibration = notchCalibration;
    // The Drive choice is stored so isCloudSaveEnabled can read it later.
    getPrefs().edit().putBoolean("UseDriveSaveSync", preferGoogleDrive).apply();

    mStartupTasks.add(new Runnable()
    {
      @Override
      public void run()
      {
        FeralGameActivity activity = FeralGameActivity.this;
        // Runs only when the native build check passes and the subclass has a game id. The service
        // and listener are made once and reused.
        if (nativeGetBuildType() && activity.getGameId() != null)
        {
          if (activity.mSyncService == null)
          {
            activity.mSyncService = new SyncService(activity, new CloudClient(activity, new KeyedObfuscator(SALT, activity.getPackageName(), "android_id")), activity.getGameId());
            activity.mSyncListener = activity.new SyncListener();
          }

          TaskExecutor executor = new TaskExecutor();
          // The check runs on a worker thread through TaskExecutor.
          executor.executor.submit(new TaskExecutor.RunnableTask(executor.executor, new SyncStartupRunnable(activity)));
        }

        // Without a sync service the queue goes on at once. With one, it continues from elsewhere,
        // as SyncListener.onGranted does.
        if (mSyncService == null)
        {
          processStartupQueue();
        }
      }
    });

    if (mGooglePlay != null)
    {
      mStartupTasks.add(new Runnable()
      {
        @Override
        public void run()
        {
          // A silent sign-in is started at most once, and only if it is enabled.
          if (!mSilentSignInAttempted)
          {
            if (isGoogleSignInEnabled())
            {
              mGooglePlay.signInSilently();
              mSilentSignInAttempted = true;
            }
          }
          refreshSyncState(false);
          // With mSyncReady false (sign-in finished or disabled), the queue goes on now. With it
          // true, onGooglePlayConnectionResult later calls refreshSyncState(true), which continues
          // the queue.
          if (!mSyncReady)
            processStartupQueue();
        }
      });

      mStartupTasks.add(new Runnable()
      {
        @Override
        public void run()
        {
          FeralGameActivity activity = FeralGameActivity.this;
          mSyncInProgress = false;
          if (mSaveSync != null)
          {
            // MainActivity skips the progress dialog and its cancel hook, but the sync below still
            // runs.
            if (!(activity instanceof MainActivity))
            {
              mSyncInProgress = true;
              // Progress -1 gives an indeterminate bar, and the cancel button carries result code
              // 1.
              activity.showProgressDialog(-1, null, getResources().getString(R.string.GenericUI_GoogleDriveSynchronising_Body), null, getResources().getString(R.string.GenericUI_Cancel), 1);

              // Hooks the progress dialog's callback so that cancelling stops the sync. When
              // paused, this waits in mPendingActions behind the queued dialog task.
              Runnable onShow = new Runnable()
              {
                @Override
                public void run()
                {
                  mProgressDialog.callback = new FeralCommonDialog.ResultCallback()
                  {
                    @Override
                    public boolean onResult(FeralCommonDialog dialog, int mode, int resultCode, Object[] inputArgs)
                    {
                      switch (mode)
                      {
                        // Mode 2 sets stopped on the manager and reports completion, which hides
                        // the dialog and continues startup.
                        case 2:
                        {
                          SaveSyncManager sync = mSaveSync;
                          sync.stopped = true;
                          if (sync.host != null)
                            ((FeralGameActivity)sync.host).onSaveSyncComplete();
                          break;
                        }
                      }
                      return false;
                    }
                  };
                }
              };
              if (mIsResumed)
              {
                onShow.run();
              }
              else
                mPendingActions.offer(onShow);
            }

            SaveSyncManager sync = mSaveSync;
            boolean started = false;
            // Under the shared lock, this resets the run state and unpacks the saved entries. If
            // nothing stopped it, no conflict needs resolving and sign-in succeeds, it then syncs
            // only the entries that have an item.
            synchronized (SaveSyncManager.lock)
            {
              sync.syncEntries.clear();
              sync.syncEntries.addAll(sync.entries);
              sync.resolutionMode = 0;
              sync.started = false;
              sync.stopped = false;
              sync.unpackEntries(false);
              if (!sync.stopped)
              {
                if (!sync.needsConflictResolution && !sync.started && sync.cloudClient.ensureSignedIn())
                {
                  sync.started = true;
                  sync.syncEntries.clear();
                  for (SaveSyncManager.SyncEntry entry : sync.entries)
                  {
                    if (entry.item != null)
                      sync.syncEntries.add(entry);
                  }
                  started = sync.syncAll();
                }
                // When no sync was started, completion is reported here, which ends the progress
                // dialog if one is shown.
                if (!started)
                {
                  if (sync.host != null)
                    ((FeralGameActivity)sync.host).onSaveSyncComplete();
                }
              }
            }
          }
          if (!mSyncInProgress)
            processStartupQueue();
        }
      });
    }

    if (mOverlayEnabled)
    {
      mStartupTasks.add(new Runnable()
      {
        @Override
        public void run()
        {
          FeralGameActivity activity = FeralGameActivity.this;
          // The pregame dialog takes its options from the startup choices. The queue resumes when
          // it calls preGameDialogFinished.
          activity.mPregameFragment = new PreGameDialogFragment();
          activity.mPregameFragment.mHost = activity;
          activity.mPregameFragment.mLaunchOptionEnabled = mDriveSyncRequested;
          activity.mPregameFragment.mAutoPlayEnabled = mSkipNotchCalibration;
          activity.mPregameFragment.mTitle = activity.getSaveFolder();
          activity.mPregameFragment.show(activity.getFragmentManager(), "pregame_ui");
        }
      });
    }

    mStartupTasks.add(new Runnable()
    {
      @Override
      public void run()
      {
        notifyStartupComplete();
      }
    });

    // Creates the overlay before the queue starts, so that completion can check for its options
    // tab.
    getFeralOverlay();
    processStartupQueue();
  }

  /**
   * Runs the next startup task on the UI thread, one task per call. It does nothing after
   * completion or while completion is deferred. An empty queue, or a task that throws, reports
   * startup to native code with result -1 and calibration off.
   */
  public final void processStartupQueue()
  {
    if (!mStartupComplete && !mStartupDeferred)
    {
      if (mStartupTasks.size() > 0)
      {
        final Runnable next = mStartupTasks.remove();
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              next.run();
            }
            catch (Exception e)
            {
              nativeStartupComplete(-1, false, mOverlay != null && mOverlay.getTab(1) != null, isCloudSaveEnabled());
            }
          }
        });
      }
      else
        nativeStartupComplete(-1, false, mOverlay != null && mOverlay.getTab(1) != null, isCloudSaveEnabled());
    }
  }

  public void preGameDialogFinished()
  {
    processStartupQueue();
  }

  public final void notifyStartupComplete()
  {
    if (mActivityStarted)
    {
      // Reports result code 2 only while the activity is started. Otherwise it marks completion as
      // deferred, and onStart reports it later.
      mStartupComplete = true;
      mStartupDeferred = false;
      // The overlay flag is true only when an options tab (id 1) was created through addMenuEntry.
      nativeStartupComplete(2, mSkipNotchCalibration, mOverlay != null && mOverlay.getTab(1) != null, isCloudSaveEnabled());
    }
    else
    {
      mStartupComplete = false;
      mStartupDeferred = true;
    }
  }

  /**
   * Only the first call after the startup sync began hides the progress dialog and continues the
   * queue. Later calls find mSyncInProgress false and do nothing.
   */
  public void onSaveSyncComplete()
  {
    boolean wasSyncing = mSyncInProgress;
    mSyncInProgress = false;
    if (wasSyncing)
    {
      hideProgressDialog();
      processStartupQueue();
    }
  }

  public boolean isCloudSaveEnabled()
  {
    // Cloud saves need both the stored Drive choice, which defaults to true, and Google sign-in
    // being enabled.
    return getPrefs().getBoolean("UseDriveSaveSync", true) && isGoogleSignInEnabled();
  }

  /**
   * Leaves mSyncReady true while an enabled sign-in has not finished. Once it has finished, or
   * sign-in is off, it clears the flag and, if asked, continues the startup queue. Example: with
   * sign-in enabled and mSignInDone false, mSyncReady stays true and the queue is not touched.
   */
  public final void refreshSyncState(boolean kickStartup)
  {
    mSyncReady = true;
    if (mSignInDone || !isGoogleSignInEnabled())
    {
      mSyncReady = false;
      if (kickStartup)
        processStartupQueue();
    }
  }

  // FeralGooglePlayServices.ActivityHandle
  public void onGooglePlayConnectionResult(boolean connectDidComplete, String playerId)
  {
    // On success the player id goes to native code. The Drive path is taken only when cloud saves
    // are on, targets are pending, and either more scopes are needed or the first-run prompt is
    // still due.
    if (connectDidComplete)
    {
      nativeGooglePlayConnected(playerId);

      if (isCloudSaveEnabled() && mSaveSync != null && mSaveSync.hasPendingTargets && (mGooglePlay.needsSignIn() || mDrivePromptPending))
      {
        final FeralGameActivity activity = this;
        if (!mDrivePromptPending)
        {
          // If requestScopes returns false, sign-in counts as done now; otherwise it is left to
          // the scope request's result.
          if (!mGooglePlay.requestScopes())
            mSignInDone = true;
        }
        else
        {
          mDrivePromptPending = false;
          // Shows the first-run Drive prompt. Yes stores the choice and requests scopes, and No
          // turns Drive off. In both cases sign-in is then done, unless a scope request is still
          // open.
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              FeralCommonDialog.createSimple(activity, new FeralCommonDialog.ResultCallback()
              {
                @Override
                public boolean onResult(FeralCommonDialog dialog, int mode, int resultCode, Object[] inputArgs)
                {
                  if (resultCode == 1)
                  {
                    getPrefs().edit().putBoolean("UseDriveSaveSync", true).apply();
                    if (mGooglePlay.requestScopes())
                      return false;
                    mSignInDone = true;
                    // When startup is not waiting on sign-in (mSyncReady false), there is nothing
                    // to continue.
                    if (!mSyncReady)
                      return false;
                  }
                  else
                  {
                    getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
                    mSignInDone = true;
                    if (!mSyncReady)
                      return false;
                  }
                  refreshSyncState(true);
                  return false;
                }
              }, getResources().getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title), getResources().getString(R.string.GenericUI_GoogleDrivePermissionRequest_Body), getResources().getString(R.string.GenericUI_Yes), getResources().getString(R.string.GenericUI_No));
            }
          });
        }
      }
      else
      {
        // Before startup ends, or while startup waits on sign-in, the flag is set at once. After
        // startup it is set only once the activity is resumed, through mPendingActions when
        // paused.
        if (!mStartupComplete || mSyncReady)
          mSignInDone = true;
        else
        {
          Runnable runnable =
              new Runnable()
              {
                @Override
                public void run()
                {
                  mSignInDone = true;
                }
              };
          if (mIsResumed)
            runnable.run();
          else
            mPendingActions.offer(runnable);
        }
      }
    }
    else
    {
      if (!mStartupComplete || mSyncReady)
        mSignInDone = true;
      else
      {
        Runnable runnable =
            new Runnable()
            {
              @Override
              public void run()
              {
                mSignInDone = true;
              }
            };
        if (mIsResumed)
          runnable.run();
        else
          mPendingActions.offer(runnable);
      }
      final FeralGameActivity activity = this;
      // A failed connection still shows a message, and its result goes through this activity's
      // onResult to native code.
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          FeralCommonDialog.createSimple(activity, activity,
                                         null, getResources().getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body),
                                         getResources().getString(R.string.GenericUI_Continue), null);
        }
      });
    }
    // Continues startup when it was waiting on this sign-in.
    if (mSyncReady && mSignInDone)
      refreshSyncState(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 1003 is the email intent started by doEmailIntent. 1001 is answered from the last signed-in
    // Google account, and 1002 updates the Drive choice.
    switch (requestCode)
    {
      case 1001:
      {
        if (mGooglePlay.signIn != null)
        {
          // The account is read back from GoogleSignIn rather than from the result intent. No
          // account is reported as a failed connection.
          GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mGooglePlay.activity);
          if (account != null)
          {
            mGooglePlay.signIn.notifySignedIn(account);
          }
          else if (mGooglePlay.activityHandle != null)
          {
            ((FeralGameActivity)mGooglePlay.activityHandle).onGooglePlayConnectionResult(false, null);
          }
        }
        break;
      }
      case 1002:
      {
        mSignInDone = true;
        // Any result other than RESULT_OK turns Drive sync off, both in the stored choice and in
        // native code.
        if (resultCode != RESULT_OK)
        {
          getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
          nativeSetGoogleDriveEnabled(false);
        }
        if (mSyncReady)
          refreshSyncState(true);
        break;
      }
      case 1003:
      {
        // Clearing the intent lets doEmailIntent accept a new request.
        nativeSendEmailComplete();
        mPendingEmailIntent = null;
        break;
      }
    }
  }

  @Keep
  public FeralOverlay getFeralOverlay()
  {
    // Created once, with its FeralNet tab. Later calls rebind the overlay to this activity and
    // post FeralOverlayRunnable, but only while the overlay is not shown, the activity is started
    // and tabs exist.
    if (mOverlay == null)
    {
      mOverlay = new FeralOverlay();
      mOverlay.host = this;
      addFeralNetTab();
    }
    else if (!mOverlay.shown)
    {
      if (mActivityStarted)
      {
        mOverlay.activity = this; // Check we have the latest version of the activity
        if (mOverlay.tabs.size() > 0)
          mOverlay.activity.runOnUiThread(new FeralOverlayRunnable(mOverlay));
      }
    }
    return mOverlay;
  }
  
  public void addFeralNetTab()
  {
    // No FeralNet tab is added when overlays are off.
    if (mOverlayEnabled)
    {
      FeralOverlay_FeralNet tab = new FeralOverlay_FeralNet();
      tab.host = this;
      addOverlayTab(0, R.string.FeralNetUI_PublicName, tab);
    }
  }
  
  public final void addOverlayTab(int id, int nameId, FeralOverlay.TabFragment fragment)
  {
    FeralOverlay overlay = mOverlay;
    // An id that is already present is ignored, so the first fragment registered for an id stays.
    if (overlay != null && !overlay.tabs.containsKey(id))
    {
      fragment.titleResId = nameId;
      fragment.overlay = overlay;
      overlay.tabs.put(id, fragment);
    }
  }
  
  public final void addMenuEntry(boolean isSection, int textId, int menuId, String key)
  {
    // Entries go to the options tab (id 1), which is created on first use. The first non-section
    // entry added to an empty list gets a section header with its own text.
    SettingsListFragment frag = (SettingsListFragment)mOverlay.getTab(1);
    if (frag == null)
    {
      frag = new SettingsListFragment();
      addOverlayTab(1, R.string.GenericUI_MenuTitleOptions, frag);
    }
    if (isSection)
    {
      frag.addSection(textId);
    }
    else
    {
      if (frag.items.size() == 0)
      {
        frag.addSection(textId);
      }
      SettingsListFragment.SettingsItem item = frag.new SettingsItem();
      item.titleRes = textId;
      item.settingsId = menuId;
      item.key = key;
      item.screen = null;
      frag.items.add(item);
    }
  }

  /**
   * Applies a stored locale before the base context is attached, so resources load in that
   * language. The value splits on underscores into language, country and variant; for example
   * "pt_BR" gives Locale("pt", "BR", ""). A null or empty value keeps the system locale, and the
   * override is applied only when the value differs from the current language code.
   */
  @Override
  public void attachBaseContext(Context base)
  {
    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(base);

    String lang = myPrefs.getString("_locale", null);
    if (lang != null && !lang.isEmpty())
    {
      Resources res = base.getResources();
      Configuration configuration = res.getConfiguration();
      android.os.LocaleList locales = configuration.getLocales();
      Locale currentLocale = locales.get(0);

      String appliedLang = currentLocale.getLanguage();

      if (!appliedLang.equals(lang))
      {
        String[] splits = lang.split("_");
        Locale newLocale = new Locale(splits[0], splits.length > 1 ? splits[1] : "", splits.length > 2 ? splits[2] : "");
        configuration.setLocale(newLocale);
        base = base.createConfigurationContext(configuration);
      }
    }

    super.attachBaseContext(base);
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // The splash dialog is shown as soon as the window exists; hideLoadingScreen dismisses it.
    mLoadingFragment = new LoadingScreenDialogFragment();
    mLoadingFragment.styleRes = R.style.feralSplashTheme;
    mLoadingFragment.directMode = true;
    mLoadingFragment.show(getFragmentManager(), "Loading");

    // From here dialogs may show at once, and those waiting in BaseDialog.queuedDialogs are shown
    // now, last pushed first.
    BaseDialog.canShowNow = true;
    FragmentManager fm = getFragmentManager();
    while (!BaseDialog.queuedDialogs.isEmpty())
      BaseDialog.queuedDialogs.pop().show(fm, null);
  }

  @Keep
  public void hideLoadingScreen()
  {
    mLoadingFragment.dismiss();
    mLoadingFragment = null;
  }

  @Keep
  public boolean isDataFilesVerified()
  {
    // Data files count as verified when Play services are off. Otherwise the OBB must be reported
    // ready.
    if (mPlayServicesEnabled)
    {
      if (mGooglePlay == null || !mGooglePlay.obbReady)
        return false;
    }
    return true;
  }

  @Keep
  public void setAlertDialogButton(final int id, final int num, final boolean enable)
  {
    // Buttons are numbered from 1; see AlertButtonUpdater.
    AlertButtonTask task = new AlertButtonTask(this, id, num, enable);
    if (mIsResumed)
    {
      task.run();
    }
    else
    {
      mPendingActions.offer(task);
    }
  }

  @Keep
  public void setRenderUnderNotch(boolean renderUnderNotch)
  {
    // The preference is stored at once, while the cutout refresh waits until the activity is
    // resumed.
    getPrefs().edit().putBoolean("RenderUnderNotch", renderUnderNotch).apply();
    Runnable runnable =
        new Runnable()
        {
          @Override
          public void run()
          {
            FeralGameActivity activity = FeralGameActivity.this;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
              activity.runOnUiThread(new NotchRefreshRunnable(activity));
            }
          }
        };
    if (mIsResumed)
      runnable.run();
    else
      mPendingActions.offer(runnable);
  }
  
  @Keep
  public int showCustomDialog(final String name, final boolean slideIn, final boolean fill)
  {
    // Looks the layout up by resource name. An unknown name returns 0 and shows nothing; otherwise
    // a new dialog id is returned at once and the dialog is shown on the UI thread.
    final int layoutId = getResources().getIdentifier(name, "layout", getPackageName());
    int dialogId = 0;
    if (layoutId != 0)
    {
      dialogId = Utilities.incrementCounter();
      final int id = dialogId;
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          CustomDialog customDialog = new CustomDialog();
          customDialog.layoutRes = layoutId;
          FeralGameActivity activity = FeralGameActivity.this;
          customDialog.host = activity;
          customDialog.dialogId = id;
          customDialog.splash = slideIn;
          customDialog.fullScreen = fill;
          customDialog.show(activity.getFragmentManager(), name);
        }
      });
    }
    return dialogId;
  }

  @Keep
  public void addDialogFocus(boolean increase)
  {
    // native code hears only when the count goes from 0 to 1 or from 1 to 0. Example: open, open,
    // close sends only true, and a second close then sends false.
    synchronized (LOCK)
    {
      if (increase)
      {
        if (++mOpenDialogCount == 1)
          nativeSetDialogsOpen(true);
      }
      else
      {
        if (--mOpenDialogCount == 0)
          nativeSetDialogsOpen(false);
      }
    }
  }

  @Keep
  public void showTextInputDialog(boolean force, int itemId, int characterLimit, String title, String value, int submitTriggerMask)
  {
    // Only one text input dialog exists at a time, so an open one is dismissed first.
    if (mTextInputFragment != null)
      hideTextInputDialog();

    String actualTitle = title;
    if (actualTitle == null || actualTitle.isEmpty())
      actualTitle = getString(R.string.text_input_label);

    mTextInputFragment = new DialogRequest(force, itemId, characterLimit, actualTitle, value, submitTriggerMask);
    DialogRequest.DialogHandle dialog = mTextInputFragment.dialog;
    // DialogRequest picks one of two dialog classes, and both report to this activity.
    if (dialog instanceof TextInputDialogFragment)
      ((TextInputDialogFragment)dialog).listener = this;
    else
      ((TextInputDialogFragment2)dialog).listener = this;

    // A non-forced input also tells native code the overlay UI is up.
    if (!force)
      nativeOverlayUpdated(true);
    mTextInputFragment.dialog.show(getFragmentManager(), "text_input");
  }

  @Keep
  public void hideTextInputDialog()
  {
    if (mTextInputFragment != null)
      mTextInputFragment.dialog.dismiss();
    mTextInputFragment = null;
  }
  
  @Keep
  public int showProgressDialog(float progress, String title, String message, String explanation, String buttonLabel, int buttonResultCode)
  {
    // Reuses the open progress dialog's id so the call updates that dialog; otherwise a new id is
    // taken. The id is returned even when the work is only queued.
    int dialogId = mProgressDialog != null ? mProgressDialog.dialogId : Utilities.incrementCounter();
    ProgressDialogTask task = new ProgressDialogTask(this, dialogId, progress, title, message, explanation, buttonLabel, buttonResultCode);
    if (mIsResumed)
    {
      task.run();
    }
    else
    {
      mPendingActions.offer(task);
    }
    return dialogId;
  }
  
  @Keep
  public void hideProgressDialog()
  {
    Runnable runnable =
        new Runnable()
        {
          @Override
          public void run()
          {
            // Dismissal waits until resumed and is then posted to the UI thread, where
            // mProgressDialog is also created.
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                if (mProgressDialog != null)
                {
                  mProgressDialog.dismiss();
                  mProgressDialog = null;
                }
              }
            });
          }
        };
    if (mIsResumed)
      runnable.run();
    else
      mPendingActions.offer(runnable);
  }
  
  @Keep
  public int showAlertDialog(String title, String message, String explanation, String[] buttonLabels, int[] buttonCodes, FeralCommonDialog.Component[] components)
  {
    // Each alert gets a fresh id, which is returned before the dialog actually appears.
    int dialogId = Utilities.incrementCounter();
    ConfirmDialogTask task = new ConfirmDialogTask(this, dialogId, title, message, explanation, buttonLabels, buttonCodes, components);
    if (mIsResumed)
    {
      task.run();
    }
    else
    {
      mPendingActions.offer(task);
    }
    return dialogId;
  }

  @Keep
  public BatteryStatus getBatteryStatus()
  {
    if (mBatteryIntent == null)
    {
      IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // The battery broadcast is sticky, so registering returns the last intent at once, and the
      // receiver keeps it current until onDestroy.
      mBatteryIntent = getApplicationContext().registerReceiver(mBatteryReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          mBatteryIntent = intent;
        }
      }, intentFilter);
    }
    // Missing extras give -1. Level and scale are returned raw, so a caller computes level / max
    // itself.
    int status = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    int level = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int max = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // A full battery counts as charging.
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    return new BatteryStatus(isCharging, level, max);
  }

  @Keep
  public int getNetworkType()
  {
    // Returns 0 with no connected network, 2 for Wi-Fi, Ethernet or Bluetooth, and 1 for any other
    // type, such as mobile data.
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    if (connectivityManager != null)
    {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected())
      {
        int networkType = networkInfo.getType();
        switch (networkType)
        {
          case ConnectivityManager.TYPE_ETHERNET:
          case ConnectivityManager.TYPE_BLUETOOTH:
          case ConnectivityManager.TYPE_WIFI:
            return 2;
          default:
            return 1;
        }
      }
    }
    return 0;
  }

  @Keep
  public void startOffscreenWebView()
  {
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          // All web view calls run on the UI thread, and the view is created only once.
          if (mOffscreenWebView == null)
          {
            mOffscreenWebView = new FeralOffscreenWebView(getApplicationContext());
          }
        }
      }
    );
  }

  @Keep
  public void triggerOffscreenCapture(final int captureId)
  {
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          if (mOffscreenWebView != null)
          {
            // The capture id travels with the callback posted for the view's next visual state.
            mOffscreenWebView.postVisualStateCallback(0L, new CaptureCallback(mOffscreenWebView, captureId));
          }
        }
      }
    );
  }

  @Keep
  public void destroyOffscreenWebView()
  {
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          // Only the reference is dropped; later calls find null and do nothing.
          mOffscreenWebView = null;
        }
      }
    );
  }

  @Keep
  public void loadOffscreenURL(final String url)
  {
    // The url is stored even when no view exists yet, because postOffscreenMessage uses it to pick
    // the target origin.
    mOffscreenUrl = url;
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          if (mOffscreenWebView != null)
          {
            mOffscreenWebView.loadUrl(url);
          }
        }
      }
    );
  }

  @Keep
  public void postOffscreenMessage(final String message)
  {
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          // Only the origin of the url asked for gets the message, not a page the view has since
          // been sent to.
          if (mOffscreenWebView != null && mOffscreenUrl != null)
          {
            mOffscreenWebView.postWebMessage(new WebMessage(message), Utilities.webOrigin(mOffscreenUrl));
          }
        }
      }
    );
  }

  @Keep
  public void resizeOffscreenWebView(final int width, final int height)
  {
    runOnUiThread
    (
      new Runnable()
      {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run()
        {
          if (mOffscreenWebView != null)
          {
            mOffscreenWebView.setViewSize(width, height);
          }
        }
      }
    );
  }

  @Keep
  public boolean doViewIntent(String url)
  {
    // Returns false only when no app can open the url.
    boolean result = false;
    try
    {
      Intent view = new Intent(Intent.ACTION_VIEW);
      view.setData(Uri.parse(url));
      startActivity(view);
      result = true;
    }
    catch (ActivityNotFoundException e)
    {

    }
    return result;
  }

  @Keep
  public void doEmailIntent(String recipient, String subject, String text, String[] attachments)
  {
    // Only one email request runs at a time; new ones are ignored until the 1003 result clears
    // mPendingEmailIntent.
    if (mPendingEmailIntent == null)
    {
      Intent emailToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      // The mailto selector limits the choice to mail apps, while the ACTION_SEND intent carries
      // the subject, text and attachment.
      emailIntent.setSelector(emailToIntent);

      if (text != null && !text.isEmpty())
      {
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
      }

      if (attachments != null && attachments.length > 0)
      {
        File packedFile = null;
        try
        {
          File zipFolder = new File(this.getCacheDir(), "email_attachments");
          if (!zipFolder.exists())
          {
            zipFolder.mkdirs();
          }
          // All attachments are zipped into one file in the cache folder.
          packedFile = Utilities.Files.createPrunedTempFile("email_attachments_", ".zip", zipFolder, 3);
          Utilities.Files.zipFiles(packedFile, attachments, null, null, null);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          // If zipping fails, the email is still sent, just without an attachment.
          packedFile = null;
        }
        if (packedFile != null)
        {
          Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", packedFile);
          if (uri != null)
          {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          else
          {
            // If no content uri can be made, the whole email is dropped.
            emailIntent = null;
          }
        }
      }

      if (emailIntent != null)
      {
        try
        {
          startActivityForResult(emailIntent, 1003);
        }
        catch (ActivityNotFoundException e)
        {
          // Falls back to a chooser when no activity takes the intent directly.
          startActivityForResult(Intent.createChooser(emailIntent, ""), 1003);
        }

        // Kept until the 1003 result, which blocks further requests.
        mPendingEmailIntent = emailIntent;
      }
    }
  }

  @Keep
  public void downloadFile(final String url, final String dest)
  {
    // Downloads on a worker thread as a conditional request: an existing "<dest>.etag" file is
    // sent as If-None-Match. Only a 200 reply overwrites dest and stores the new ETag, so any
    // other reply leaves both files as they were. A null url or dest does nothing, and IO errors
    // are only printed.
    TaskExecutor executor = new TaskExecutor();
    Runnable download = new Runnable()
    {
      @Override
      public void run()
      {
        if (url != null && dest != null)
        {
          byte[] data = new byte[1024];
          try
          {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            File etag = new File(dest + ".etag");
            if (etag.exists())
            {
              connection.setRequestProperty("If-None-Match", Utilities.Files.readFile(etag));
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
              try (InputStream inStream = connection.getInputStream(); FileOutputStream outStream = new FileOutputStream(dest, false))
              {
                int count;
                while ((count = inStream.read(data)) > 0)
                {
                  outStream.write(data, 0, count);
                }
              }

              String etagValue = connection.getHeaderField("Etag");
              // The header is looked up with both spellings.
              if (etagValue == null || etagValue.length() == 0)
              {
                etagValue = connection.getHeaderField("ETag");
              }
              if (etagValue != null && etagValue.length() > 0)
              {
                Utilities.Files.writeString(etag, etagValue);
              }
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
    };
    executor.executor.submit(new TaskExecutor.RunnableTask(executor.executor, download));
  }

  public final void createNotificationChannel(CharSequence name, String description, String id, int importance)
  {
    NotificationChannel channel = new NotificationChannel(id, name, importance);
    channel.setDescription(description);

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    if (notificationManager != null)
    {
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Keep
  public void sendNotification(String title, String message, int id)
  {
    // Tapping the notification brings this activity class to the front, and auto-cancel removes it
    // after the tap.
    Intent launchIntent = new Intent(this, this.getClass());
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder
    (
      this,
      "general"
    )
      .setSmallIcon(R.mipmap.notification_icon)
      .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
      .setContentTitle(title)
      .setContentText(message)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
      .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.notify(id, builder.build());
  }

  @Keep
  public class BatteryStatus
  {
    public boolean mIsCharging;
    public int mLevel;
    public int mMax;

    public BatteryStatus(boolean isCharging, int level, int max)
    {
      mIsCharging = isCharging;
      mLevel = level;
      mMax = max;
    }
  }

  /**
   * Receives the startup validation result. onGranted continues the startup queue at most once.
   * Refusals and errors post a SyncListenerTask with mode 0 or 1; for example, onCheckError(3)
   * calls onRefused(8119), which gives mode 1, and any other error code calls onRefused(2584),
   * which gives mode 0.
   */
  public class SyncListener implements ValidationCallback
  {
    public boolean handled = false;

    public FeralGameActivity getActivity()
    {
      return FeralGameActivity.this;
    }

    @Override
    public void onGranted(int reason)
    {
      // handled is tested and set under LOCK, so two grants cannot both continue the queue.
      synchronized (LOCK)
      {
        if (!isFinishing() && !handled)
        {
          handled = true;
          processStartupQueue();
        }
      }
    }

    @Override
    public void onRefused(int reason)
    {
      if (isFinishing())
      {
        return;
      }
      SyncListenerTask task;
      if (reason == 2584)
      {
        task = new SyncListenerTask(this, 0);
      }
      else
      {
        task = new SyncListenerTask(this, 1);
      }
      runOnUiThread(task);
    }

    @Override
    public void onCheckError(int errorCode)
    {
      if (!isFinishing())
      {
        onRefused(errorCode == 3 ? 8119 : 2584);
      }
    }
  }

  @Keep
  public void restartApp()
  {
    // Schedules the launch intent about 100 ms ahead with the alarm manager and then ends the
    // process. Without a launch intent nothing happens.
    PackageManager packageManager = getPackageManager();
    if (packageManager != null)
    {
      Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
      if (intent != null)
      {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4759203, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
          alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }
        System.exit(0);
      }
    }
  }

  @Keep
  public void setCurrentLocale(String lang)
  {
    // Null is stored as an empty string, which attachBaseContext treats as no override. The value
    // takes effect the next time a base context is attached.
    if (lang == null)
      lang = "";
    getPrefs().edit().putString("_locale", lang).apply();
  }

  @Keep
  public void onCheckKeyboardVisibility()
  {
    // Sends the visible window frame, which shrinks when the keyboard covers part of the screen.
    Rect visibleArea = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleArea);
    nativeEventKeyboardCheckVisibility(visibleArea.left, visibleArea.top, visibleArea.right, visibleArea.bottom);
  }

  @Keep
  public void onCheckGoogleSignIn()
  {
    // With sign-in enabled, this clears mSignInDone and starts a silent sign-in; otherwise it
    // calls connectClient.
    if (isGoogleSignInEnabled())
    {
      if (mGooglePlay != null)
      {
        mSignInDone = false;
        mGooglePlay.signInSilently();
        return;
      }
    }
    if (mGooglePlay != null)
    {
      mGooglePlay.connectClient();
    }
  }

  @Keep
  public void onCheckGoogleDrivePermissions()
  {
    // Scopes are requested only when a sync manager exists, cloud saves are on, the client is
    // connected and more scopes are needed.
    if (mSaveSync != null)
    {
      if (isCloudSaveEnabled())
      {
        if (mGooglePlay != null && mGooglePlay.isConnected())
        {
          if (mGooglePlay.needsSignIn())
          {
            mGooglePlay.requestScopes();
          }
        }
      }
    }
  }

  @Keep
  public void onRequestPlaystoreReview()
  {
    final FeralGameActivity activity = this;
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        FeralCommonDialog.createSimple(activity, new FeralCommonDialog.ResultCallback()
        {
          @Override
          public boolean onResult(FeralCommonDialog dialog, int mode, int resultCode, Object[] inputArgs)
          {
            // Only mode 1 opens the store page, and it opens in the Play Store app.
            if (mode == 1)
            {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
              intent.setPackage("com.android.vending");
              startActivity(intent);
            }
            return false;
          }
        }, null, getResources().getString(R.string.GenericUI_LeaveReview), getResources().getString(R.string.GenericUI_Yes), getResources().getString(R.string.GenericUI_Cancel));
      }
    });
  }

  @Keep
  public void onFeralNetLoginResult(int outcome, String errorMsg)
  {
    // Nothing happens without a pregame dialog. Outcome 0 marks the dialog logged in and may
    // dismiss it. Outcomes 1 and 3 switch the layout and show a retry control. Any non-zero
    // outcome also shows an alert whose text is chosen from the code, replacing the errorMsg
    // passed in.
    if (mPregameFragment != null)
    {
      mPregameFragment.mFeralNetChecked = false;
      mPregameFragment.mFeralNetLoggedIn = outcome == 0;

      if (outcome != 0)
      {
        if (outcome == 1 || outcome == 3)
        {
          mPregameFragment.mFeralNetLoggedIn = false;
          mPregameFragment.updateFeralNetLayout(1);
          mPregameFragment.getActivity().runOnUiThread(new RetryVisibilityTask(mPregameFragment, outcome == 3));
        }
      }
      else
      {
        mPregameFragment.mFeralNetLoggedIn = true;
        mPregameFragment.updateFeralNetLayout(2);
      }

      if (mPregameFragment.mFeralNetLoggedIn && mPregameFragment.canAutoDismiss())
      {
        mPregameFragment.dismiss();
      }

      if (outcome != 0)
      {
        switch (outcome)
        {
          case 1: errorMsg = "Incorrect user credentials"; break;
          case 2: errorMsg = "User is currently logged in on another device"; break;
          case 3: errorMsg = "Network error"; break;
          default: errorMsg = "Unknown reason";
        }
        errorMsg = "FeralNet login failed due to: " + errorMsg;
        showAlertDialog(null, errorMsg, null, new String[]{ getResources().getString(R.string.GenericUI_Continue) }, new int[]{ 0 }, null);
      }
    }
  }

  public final SharedPreferences getPrefs()
  {
    // The base context's default preferences, the same store attachBaseContext reads.
    return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
  }

  public boolean isGoogleSignInEnabled()
  {
    // Sign-in counts as enabled when it was never set.
    return getPrefs().getBoolean("UseGoogleSignIn", true);
  }

  @Keep
  public void onFeralNetStatus(boolean status)
  {

  }

  @Keep
  public void onRequestNotchCalibration()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        FeralGameActivity activity = FeralGameActivity.this;
        NotchCalibrationDialogFragment dialog = new NotchCalibrationDialogFragment();
        dialog.host = activity;
        dialog.directMode = true;
        dialog.fullScreen = true;
        dialog.show(activity.getFragmentManager(), "NotchCallibration");
      }
    });
  }

  @Keep
  public FeralGoogleBillingServices getBilling()
  {
    return mBilling;
  }

  @Keep
  public FeralCipher getCipher()
  {
    // Created on first use and reused after that.
    if (mCipher == null)
      mCipher = new FeralCipher(this);
    return mCipher;
  }

  @Keep
  public FeralGameControllerDetector getGameControllerDetector()
  {
    return mControllerDetector;
  }

  @Keep
  public FeralGooglePlayServices getGooglePlay()
  {
    return mGooglePlay;
  }

  public static native void nativeStartupState(long startupState, Object payload);
  public static native boolean nativeGetBuildType();
  public static native void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom);
  public static native boolean nativeDialogComplete(int intId, int code, int itemId, Object[] inputArgs);
  public static native void nativeTextInputComplete(boolean edited, String text);
  public static native String nativeTextInputUpdate(String current, String replacement, int cursorStart, int cursorEnd, int changeId);
  public static native void nativeSetGoogleDriveEnabled(boolean enabled);
  public static native void nativeGooglePlayConnected(String playerId);
  public static native boolean nativeSetDialogsOpen(boolean opended);
  public static native void nativeSendEmailComplete();
  public static native void nativeDownloadURL(String url, String destination);

  public static native void nativeExternalAudioChanges(boolean headsetAvailable, boolean bluetoothAvailable);
  public static native void nativeStartupComplete(int resultCode, boolean calibrateNotch, boolean useExternalOverlay, boolean cloudSaveEnabled);
  public static native void nativeSystemUiVisibilityChange(int visibilityFlags);
  public static native void nativePerformNotchCalibration(Object calibrationView);
  public static native boolean nativeDialogCompleteCustom(int intId, String json);
  public static native int nativeSetNotchSizeOverride(int borderWidth);
  public static native void nativeOverlayUpdated(boolean uiEnabled);
  public static native void nativeFeralNetLogin(String username, String password);
  public static native void nativeFeralNetLogout();
  public static native boolean nativeFeralNetAutoLogin();
  public static native String nativeFeralNetLoginGetUsername();
}
