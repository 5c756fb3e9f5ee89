/*
 * Overlay tab showing a WebView whose page calls into native code through the bridge object
 * registered as "feral". Through that bridge the page registers, reads and sets named properties,
 * and can close the overlay. The host drives the tab through handleCommand: 100 returns the
 * current URL, 101 loads a URL and 102 posts a script command to the page. The URL is kept in url
 * and loaded whenever the WebView exists and the tab is visible, and the WebView is paused and
 * resumed with the tab's visibility. A log-out button calls native logout and shows a notice.
 */
package com.belrebex.framework.fragments;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

public class FeralOverlay_FeralNet extends FeralOverlay.TabFragment implements View.OnClickListener {
	public static final int DEFAULT_CODE = 0;
	
	public native static boolean nativeRegisterProperty(String name, String group, String data);
	public native static String nativeGetPropertyValue(String name, String group);
	public native static boolean nativeSetPropertyValue(String name, String group, String hook);
	public native static boolean nativeResetPropertyList();
	
    public interface OverlayHost {}
	
	public FeralOverlay_FeralNet() {}
	public OverlayHost host;
	public WebView webView;
	public String url;
	
	/**
	 * One instance serves as both the WebView client and the JavaScript bridge; each bridge method
	 * returns "success", or null on failure, to the page.
	 */
	public class WebViewInterface extends WebViewClient {
		@JavascriptInterface @Keep
		public String log(String message) {
			return "success";
		}	    

		@JavascriptInterface @Keep
		public String resetPropertyList() {
			if (FeralOverlay_FeralNet.nativeResetPropertyList()) return "success";
			
			return null;		
		}		
		
		@JavascriptInterface @Keep
		public String registerProperty(String name, String group, String data)
		{
			if (FeralOverlay_FeralNet.nativeRegisterProperty(name, group, data))
			{
				return "success";
			}

			return null;
		}

	    @JavascriptInterface @Keep
		public String getPropertyValue(String name, String group)
		{
			return FeralOverlay_FeralNet.nativeGetPropertyValue(name, group);
		}

	    @JavascriptInterface @Keep
		public String setPropertyValue(String name, String group, String hook)
		{
			// 'HideOverlay' closes the overlay instead of being passed to native code
			if(name.equals("HideOverlay"))
			{
				overlay.animateOpen(false);
				return "success";
			} 
			
			if(FeralOverlay_FeralNet.nativeSetPropertyValue(name, group, hook))
			{
				return "success";
			}
			
			return null;
		}

	    @Override
	    @SuppressWarnings("deprecation")
	    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
	    {
	    }
	}
	
	public void loadUrl(String newUrl) {
		// Null or empty URLs are ignored. A new URL is always stored, but it is loaded now only
		// while the tab is visible, on the UI thread, and only if the WebView is not already at
		// it, compared without regard to case.
		if (newUrl != null && !newUrl.isEmpty()) {
			url = newUrl;

			if (isVisible()) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(url)) {
							webView.loadUrl(url);
						}
					}
				});
			}
		}
	}
	
	@Override
	public Object handleCommand(int command, Object data) {
		String result = null;		
		switch(command) {
			case 101:
				loadUrl((String)data);
				break;
			case 102:
				final String jsCmd = (String)data;
								
				if (webView != null) {
					// Needs a live WebView; with none, the command is dropped.
					getActivity().runOnUiThread(new WebMessagePostRunnable(this, jsCmd));
				}
				break;
			case 100:
				result = (webView != null ? webView.getUrl() : null);
				break;
			default:
			break;
		}

		// Only command 100 returns a value; every other command returns null.
		return result;
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Acts only once resumed; pauseTimers and resumeTimers affect every WebView in the
		// process, not just this one.
		if (isResumed()) {
			if (isVisibleToUser) {
				webView.onResume();
				webView.resumeTimers();	
				// Reloads the stored URL, which loadUrl skips if the page is already there.
				loadUrl(url);
			} else {
				webView.pauseTimers();
				webView.onPause();
			}
		}
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFeralNetLogOut:
                // host must be a FeralGameActivity for this cast.
                FeralGameActivity activity = (FeralGameActivity) host;
                FeralGameActivity.nativeFeralNetLogout();

                activity.showAlertDialog(null,
                        "You will be logged out on the NEXT launch of the game.\n" +
                                "Current game session will remains unchanged.",
                        null,
                        new String[]{ activity.getResources().getString(R.string.GenericUI_Continue) },
                        new int [] {0},
                        null);
                break;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feral_overlay_feralnet, container, false);

        view.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);

		// Each view created holds a new WebView: it becomes the tab's, is configured, and shows
		// the stored url.
		webView = (WebView)view.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		WebSettings webSettings = webView.getSettings();
		// Pages can load from files and their scripts may read other file URLs, while all network
		// loads are blocked.
		webSettings.setAllowContentAccess(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBlockNetworkLoads(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDatabaseEnabled(false);
		webSettings.setSupportZoom(false);   	  
		
		WebViewInterface webViewInterface = new WebViewInterface();
		webView.setWebViewClient(webViewInterface);
		webView.addJavascriptInterface(webViewInterface, "feral");

		// Remote debugging of web contents is turned on only for debuggable builds.
		if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}			
		
		if (url != null)
			webView.loadUrl(url);

		return view;
	}
}
