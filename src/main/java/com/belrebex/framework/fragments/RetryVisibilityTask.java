/*
 * A Runnable posted to the UI thread that shows or hides the pre-game dialog's FeralNet retry
 * button. The host's dialogView must already be inflated when it runs.
 */
package com.belrebex.framework.fragments;

import android.view.View;

import com.belrebex.rometw.R;

public class RetryVisibilityTask implements Runnable {
    // MARK: Data
    public final PreGameDialogFragment host;
    public final boolean visible;

    // MARK: Constructor
    public RetryVisibilityTask(PreGameDialogFragment host, boolean visible) {
        this.host = host;
        this.visible = visible;
    }

    @Override
    public void run() {
        View retryButton = this.host.dialogView.findViewById(R.id.btnFeralNetRetry);

        retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
