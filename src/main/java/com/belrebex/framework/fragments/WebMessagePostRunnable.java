package com.belrebex.framework.fragments;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebMessage;

/*
 * Runnable that posts a web message to the owner's web view.
 */
public class WebMessagePostRunnable implements Runnable
{
	public final String message;
	public final FeralOverlay_FeralNet owner;

	public WebMessagePostRunnable(FeralOverlay_FeralNet anOwner, String aMessage)
	{
		owner = anOwner;
		message = aMessage;
	}

	@Override
	@TargetApi(23)
	public void run() {
		// WebMessage and postWebMessage need API 23. Uri.EMPTY as the target origin matches any
		// origin.
		owner.webView.postWebMessage(new WebMessage(message), Uri.EMPTY);
	}
}
