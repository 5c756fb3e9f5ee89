/*
 * One instance is made per capture request, and the id given at construction travels with it so
 * the engine can match the finished bitmap to the request that asked for it.
 */
package com.belrebex.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * Once the offscreen web view's visual state is ready, draws it into a bitmap of the view's size
 * and hands that to the engine under the capture id it asked for.
 */
public class CaptureCallback extends WebView.VisualStateCallback
{
  public final FeralOffscreenWebView webView;
  public final int captureId;

  public CaptureCallback(FeralOffscreenWebView webView, int captureId)
  {
    this.webView = webView;
    this.captureId = captureId;
  }

  @Override
  public void onComplete(long requestId)
  {
    // The size is read from viewWidth and viewHeight when the callback runs, not when the capture
    // was requested, so a resize in between changes the bitmap; ARGB_8888 keeps the alpha channel.
    Bitmap surface = Bitmap.createBitmap(webView.viewWidth, webView.viewHeight, Bitmap.Config.ARGB_8888);
    webView.draw(new Canvas(surface));
    FeralOffscreenWebView.onCaptureDraw(surface, captureId);
  }
}
