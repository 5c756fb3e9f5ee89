/*
 * Runs a full-screen pre-game screen with download status, FeralNet login state, a Play button and
 * an auto-play toggle. onCreateDialog builds the window and caches the views that later callbacks
 * use. onStart resets the state flags, tries a FeralNet auto-login and then reports a completed
 * download, which may close the screen at once through canAutoDismiss. View changes are posted
 * with runOnUiThread. dismiss saves the toggle on the host, clears the host's reference to this
 * fragment and notifies it, then slides the view off to the left and closes the dialog when that
 * animation ends or is cancelled.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

import java.util.Objects;

public class PreGameDialogFragment extends BaseDialog implements View.OnClickListener, NetLoginDialogFragment.NetLoginCallback {

    // MARK: Public Types
    public interface PreGameHost {
    }

    // MARK: Private Methods

    // Dismiss dialog when the layout has finished animating.
    private void dismissAfterAnimationEnd() {
        super.dismiss();
    }

    /**
     * Cancel also closes the dialog, so an interrupted slide-out cannot leave it on screen.
     */
    private void dismissAfterAnimationCancel() {
        super.dismiss();
    }

    /**
     * Shows the FeralNet panel that matches state: login buttons for logged off, the progress
     * layout while logging in, the logged-on layout only for LOGGED_ON, and none of them for
     * CALCULATING or any other value. dialogView must already be inflated, since it is read
     * without a null check.
     */
    public void updateFeralNetLayout(final int state) {
        getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    View layoutLoginButtons = dialogView.findViewById(R.id.layoutFeralNetButtons);
                    View layoutProgressBar = dialogView.findViewById(R.id.layoutFeralNetProgress);
                    View layoutLoggedOn = dialogView.findViewById(R.id.layoutFeralNetLoggedOn);

                    switch (state) {
                        case FERALNET_STATE_LOGGING_IN:
                            layoutLoginButtons.setVisibility(View.GONE);
                            layoutProgressBar.setVisibility(View.VISIBLE);
                            break;

                        case FERALNET_STATE_LOGGED_ON:
                            layoutLoginButtons.setVisibility(View.GONE);
                            layoutProgressBar.setVisibility(View.GONE);
                            layoutLoggedOn.setVisibility(View.VISIBLE);
                            break;

                        case FERALNET_STATE_LOGGED_OFF:
                            layoutLoginButtons.setVisibility(View.VISIBLE);
                            layoutProgressBar.setVisibility(View.GONE);
                            break;

                        default:
                            layoutLoginButtons.setVisibility(View.GONE);
                            layoutProgressBar.setVisibility(View.GONE);
                            break;
                    }

                    // Hiding the logged-on layout here covers every state but LOGGED_ON, so the
                    // cases above need not do it.
                    if (state != FERALNET_STATE_LOGGED_ON) {
                        layoutLoggedOn.setVisibility(View.GONE);
                    }
                }
            });
    }

    /**
     * True only when launch options are off, auto-play is on, the download is completed and the
     * FeralNet check has been made.
     */
    public boolean canAutoDismiss() {
        return !mLaunchOptionEnabled && mAutoPlayEnabled && mDownloadCompleted && mFeralNetChecked;
    }

    /**
     * The native calls run on the calling thread; only the layout changes are posted to the UI
     * thread. onStart clears both flags first, so each start of the dialog gets one fresh attempt.
     */
    private void tryFeralNetAutoLogin() {
        // Only attempt to log in once.
        if (!mFeralNetChecked && !mFeralNetLoggedIn) {
            // A null host throws NullPointerException here before any native call; a host of
            // another class fails at the cast.
            Objects.requireNonNull((FeralGameActivity) mHost);

            String username = null;
            // The username is read only when the native auto-login reports success, and a null or
            // empty name counts as a failed login.
            if (FeralGameActivity.nativeFeralNetAutoLogin()) {
                username = FeralGameActivity.nativeFeralNetLoginGetUsername();
            }

            if (username != null && !username.isEmpty()) {
                // The check is made. A failed attempt leaves it open, so the login button can
                // still send one.
                mFeralNetChecked = true;
                mFeralNetLoggedIn = true;
                mUsername = username;
                updateFeralNetLayout(FERALNET_STATE_LOGGED_ON);
            } else {
                updateFeralNetLayout(FERALNET_STATE_LOGGED_OFF);
                // After a failed attempt the retry button is hidden, as the task is built with
                // visible set to false.
                getActivity().runOnUiThread(new RetryVisibilityTask(this, false));
            }
        }
    }

    /**
     * Maps download state codes 1 to 7 to a label and a progress bar mode: 2 shows an
     * indeterminate bar, 3 a determinate one, and every other code hides it. Play is visible only
     * for code 5. The view update is skipped when dialogView is null, but the completed flag and
     * the auto-dismiss check below still run.
     */
    private void updateDownloadState(final int downloadState) {
        if (dialogView != null) {
            // Need to run any UI code on the UI thread.
            getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        int stringResourceId = R.string.state_unknown;
                        switch (downloadState) {
                            case 1:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_idle;
                                break;
                            case 2:
                                downloadProgressBar.setVisibility(View.VISIBLE);
                                downloadProgressBar.setIndeterminate(true);
                                stringResourceId = R.string.state_connecting;
                                break;
                            case 3:
                                downloadProgressBar.setVisibility(View.VISIBLE);
                                downloadProgressBar.setIndeterminate(false);
                                stringResourceId = R.string.state_downloading;
                                break;
                            case 4:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_paused_by_request;
                                break;
                            case DOWNLOAD_STATE_COMPLETED:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_completed;
                                break;
                            case 6:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_paused_network_setup_failure;
                                break;
                            case 7:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_failed_unlicensed;
                                break;
                            default:
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                                stringResourceId = R.string.state_unknown;
                                break;
                        }

                        // The label shows the resource text after a fixed marker prefix, for
                        // example the state_completed string for code 5.
                        String localisedText = "[LOCALISE] " + getResources().getString(stringResourceId);
                        progressLabel.setText(localisedText);

                        playButton.setVisibility(downloadState == DOWNLOAD_STATE_COMPLETED ? View.VISIBLE : View.INVISIBLE);
                    }
                });
        }

        // Any code other than 5 clears the flag, so a later non-completed state blocks
        // auto-dismiss again.
        mDownloadCompleted = downloadState == DOWNLOAD_STATE_COMPLETED;
        // Auto-dismiss can only fire once the download is completed.
        if (canAutoDismiss()) {
            dismiss();
        }
    }

    // MARK: View.OnClickListener Methods
    @Override
    public void onClick(View v) {
        // Login opens the FeralNet login dialog with this fragment as its callback, Retry reruns
        // the auto-login and Play closes the screen. Clicks from the auto-play toggle and any
        // other id match no case; the toggle is read only inside dismiss.
        switch (v.getId()) {
            case R.id.btnFeralNetLogin: {
                FragmentManager fragmentManager = getFragmentManager();

                NetLoginDialogFragment loginDialog = new NetLoginDialogFragment();
                // mUsername is null until an auto-login succeeds, so the login form may open with
                // no email filled in.
                loginDialog.email = mUsername;
                loginDialog.listener = this;
                loginDialog.show(fragmentManager, "feralnet_login");
                break;
            }
            case R.id.btnFeralNetRetry: {
                tryFeralNetAutoLogin();
                break;
            }
            case R.id.btnPlay: {
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    // MARK: PregameDialog Interface
    @Override
    public void dismiss() {
        // Once the host has been told, a second call (Play tapped during the slide-out) does nothing.
        if (((FeralGameActivity) mHost).mPregameFragment != this)
            return;

        // Make the window non-focusable while it animates out.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Store the auto-play setting and tell the host that we're done here.
        ToggleButton autoPlayToggle = (ToggleButton) dialogView.findViewById(R.id.btnAutoPlay);

        // dismiss uses dialogView and the dialog's window, so it needs onCreateDialog to have run.
        FeralGameActivity activity = (FeralGameActivity) mHost;
        activity.preGameAutoPlay = autoPlayToggle.isChecked();
        // The reference is cleared before preGameDialogFinished, so any later dismiss fails the
        // guard above. The host is told at once, while the slide-out, which moves the view left by
        // screenWidth over 500 ms, is still running.
        activity.mPregameFragment = null;
        activity.preGameDialogFinished();

        // Animate and close.
        dialogView.animate().setListener(new DismissAnimatorListener()).setDuration(500).translationX(-screenWidth);
    }

    // MARK: DialogFragment Methods
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from super is not used; the new fullscreen Dialog built below is returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        //Inflate the xml layout of the fragment
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_feral_pregame_ui, null);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // setFlags with the same value and mask turns on fullscreen, keep-screen-on and
        // not-touch-modal, so touches outside the window reach the windows behind it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        ((FeralGameActivity) getActivity()).applyImmersiveMode(dialog.getWindow());

        dialog.setContentView(layout);

        Point size = new Point();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
        // The display width in pixels is the distance dismiss slides the view to move it fully off
        // screen.
        screenWidth = size.x;

        // Stash the inflated view so we can access it from interface callbacks.
        dialogView = layout;

        if (mTitle != null && !mTitle.isEmpty()) {
            TextView labelTitle = (TextView) layout.findViewById(R.id.labelTitle);
            labelTitle.setText(mTitle);
        }

        // Set up progress elements.
        downloadProgressBar = (ProgressBar) layout.findViewById(R.id.progressBarDownload);
        downloadProgressBar.setMax(100);
        downloadProgressBar.setProgress(0);

        progressLabel = (TextView) dialogView.findViewById(R.id.labelProgressBarDownload);

        // Set up footer buttons.
        playButton = (Button) dialogView.findViewById(R.id.btnPlay);
        // Play stays hidden until updateDownloadState reports code 5.
        playButton.setVisibility(View.INVISIBLE);

        ToggleButton autoPlayToggle = (ToggleButton) dialogView.findViewById(R.id.btnAutoPlay);

        String baseText = getResources().getString(R.string.Startup_DisplayLaunchOptions);

        String yesText = baseText + " : " + getResources().getString(R.string.GenericUI_Yes);
        String noText = baseText + " : " + getResources().getString(R.string.GenericUI_No);

        // The off text reads Yes and the on text No because the label asks about displaying launch
        // options. Checked means auto-play, so launch options are not shown.
        autoPlayToggle.setTextOff(yesText);
        autoPlayToggle.setTextOn(noText);

        // Set up FeralNet buttons.
        updateFeralNetLayout(FERALNET_STATE_CALCULATING);
        // Checked only with auto-play on and launch options off, as canAutoDismiss reads them.
        autoPlayToggle.setChecked(!mLaunchOptionEnabled && mAutoPlayEnabled);

        // Set up onClick listeners.
        playButton.setOnClickListener(this);
        autoPlayToggle.setOnClickListener(this);

        layout.findViewById(R.id.btnFeralNetLogin).setOnClickListener(this);
        layout.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);
        layout.findViewById(R.id.btnFeralNetRetry).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flags are reset on every start, so a dialog shown again repeats the auto-login and
        // download checks.
        mFeralNetChecked = false;
        mFeralNetLoggedIn = false;
        mDownloadCompleted = false;

        tryFeralNetAutoLogin();

        // Starts in the completed state: Play becomes visible and mDownloadCompleted becomes true,
        // so after the auto-login check above auto-dismiss may fire here.
        updateDownloadState(DOWNLOAD_STATE_COMPLETED);
    }

    /**
     * Both the end and the cancel of the slide-out close the dialog through the base class
     * dismiss, bypassing this class's own dismiss and its guard.
     */
    public class DismissAnimatorListener extends AnimatorListenerAdapter {
        // MARK: Public Interface
        @Override
        public void onAnimationEnd(Animator animation) {
            dismissAfterAnimationEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            dismissAfterAnimationCancel();
        }
    }

    // MARK: Private Names
    // States used for FeralNet logon.
    private static final int FERALNET_STATE_CALCULATING = 0;
    private static final int FERALNET_STATE_LOGGED_OFF = 1;
    private static final int FERALNET_STATE_LOGGED_ON = 2;
    static final int FERALNET_STATE_LOGGING_IN = 3;

    // Download state that shows the play button.
    private static final int DOWNLOAD_STATE_COMPLETED = 5;

    // MARK: Data
    public PreGameHost mHost;

    /**
     * Null until onCreateDialog runs; only updateDownloadState checks it before use.
     */
    public View dialogView;

    public String mUsername;
    public boolean mFeralNetLoggedIn;
    public boolean mFeralNetChecked;
    public boolean mDownloadCompleted;
    /**
     * mAutoPlayEnabled and mLaunchOptionEnabled are not assigned in this class. They must be set
     * before onCreateDialog, which reads them for the toggle, and before onStart for
     * canAutoDismiss.
     */
    public boolean mAutoPlayEnabled;
    public boolean mLaunchOptionEnabled;
    public int screenWidth;

    public ProgressBar downloadProgressBar;
    public TextView progressLabel;
    public Button playButton;

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    public String mTitle;
}
