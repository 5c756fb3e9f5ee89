package com.belrebex.framework.fragments;

/*
 * Runnable that shows the given overlay through FeralOverlay.showIfReady.
 */
public class FeralOverlayRunnable implements Runnable
{
	public final FeralOverlay overlay;

	public FeralOverlayRunnable(FeralOverlay aOverlay) {
		overlay = aOverlay;
	}

	@Override
	public void run() {
		// Lets showIfReady be queued as a Runnable, for example posted to a handler.
		FeralOverlay.showIfReady(overlay);
	}

}
