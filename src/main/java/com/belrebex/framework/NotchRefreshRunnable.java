/*
 * Reads the preference through activity.getPrefs and rewrites the window's layout attributes.
 * DeviceTest shows the mode applied right after setRenderUnderNotch and again on a window focus
 * gain, so an edited preference takes effect at the next such call.
 */
package com.belrebex.framework;

import android.view.Window;
import android.view.WindowManager;

/**
 * Applies the stored "RenderUnderNotch" preference to the window: the game draws into the cutout
 * area on the short edges when it is set, and never when it is not.
 */
public class NotchRefreshRunnable implements Runnable
{
  public final FeralGameActivity activity;

  public NotchRefreshRunnable(FeralGameActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    Window window = activity.getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.layoutInDisplayCutoutMode = activity.getPrefs().getBoolean("RenderUnderNotch", false)
        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    // The edited params are applied only when passed back to setAttributes; changing the returned
    // object alone leaves the window as it was.
    window.setAttributes(attributes);
  }
}
