/*
 * A WebView for offscreen rendering of local pages, whose scripts reach native code through a
 * JavaScript bridge named "feral". The constructor turns on JavaScript and file URL access, blocks
 * network loads, disables zoom, makes the background transparent and sizes the view. Bridge calls
 * go to the static native methods, and boolean results come back as "success" or null. setViewSize
 * lays the view out directly, so it has bounds without a parent layout pass.
 */
package com.belrebex.framework;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

public class FeralOffscreenWebView extends WebView
{
    public static native boolean onCaptureDraw(Object surface, int callbackId);
    public static native String nativeGetPropertyValue(String groupName, String key);
    public static native boolean nativeSetPropertyValue(String groupName, String key, String value);
    public static native boolean nativeRegisterProperty(String groupName, String key, String value);
    public static native boolean nativeResetPropertyList();
    
    public static final int NONE = 0;
    public int viewWidth, viewHeight;
    
    public FeralOffscreenWebView(Context context)
    {
        super(context);
        
        WebSettings settings = this.getSettings();
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkLoads(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(false);

        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            settings.setSafeBrowsingEnabled(false);
        }

        // The same 100 serves as the initial scale in percent and as a 100x100 pixel view size.
        final int zoomLevel = 100;
        this.setInitialScale(zoomLevel);
        this.setViewSize(zoomLevel, zoomLevel);
        
        // One object acts as both the page client and the script interface, exposed to pages as
        // window.feral. Scripts can call only its methods marked @JavascriptInterface.
        WebViewInterface wvi = new WebViewInterface();
        this.setWebViewClient(wvi);
        this.addJavascriptInterface(wvi, "feral");
        this.setBackgroundColor(Color.TRANSPARENT);
    }
    
    public class WebViewInterface extends WebViewClient
    {
        @Keep
        @JavascriptInterface
        public String registerProperty(String groupName, String key, String value)
        {
            // A boolean result becomes the string "success" or null, so scripts get a string they
            // can test.
            return (nativeRegisterProperty(groupName, key, value) ? "success" : null);
        }

        @Keep
        @JavascriptInterface
        public String resetPropertyList()
        {
            return (nativeResetPropertyList() ? "success" : null);
        }

        @Keep
        @JavascriptInterface
        public String getPropertyValue(String groupName, String key)
        {
            // The native string is returned unchanged and may be null.
            return (nativeGetPropertyValue(groupName, key));
        }

        @Keep
        @JavascriptInterface
        public String setPropertyValue(String groupName, String key, String value)
        {
            return (nativeSetPropertyValue(groupName, key, value) ? "success" : null);
        }

        @Keep
        @JavascriptInterface
        public String log(String message)
        {
            // Ignores the message and always reports "success".
            return "success";
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }
    
    /**
     * Existing layout params are updated in place, or new ones are created. The explicit layout
     * call sets bounds at (0, 0) with the given size even when no parent has measured the view.
     */
    public void setViewSize(int width, int height)
    {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null)
        {
            lp.width = width;
            lp.height = height;
        }
        else
        {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        
        setLayoutParams(lp);
        
        viewWidth = width;
        viewHeight = height;

        layout(0, 0, viewWidth, viewHeight);
    }
}
