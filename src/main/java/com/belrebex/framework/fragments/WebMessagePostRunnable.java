package com.belrebex.framework.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebMessage;

import com.belrebex.framework.Utilities;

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
	@TargetApi(Build.VERSION_CODES.M)
	public void run() {
		// WebMessage and postWebMessage need API 23. The target origin is that of the url the tab
		// was asked to show, so a page the view has since been sent to gets no message. With no url
		// there is no page to message.
		if (owner.url == null)
			return;
		owner.webView.postWebMessage(new WebMessage(message), Utilities.webOrigin(owner.url));
	}
}
