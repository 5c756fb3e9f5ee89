package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

import f0.u_2;
import f0.v_2;

import java.util.WeakHashMap;

/**
 * Keeps re-hiding the system bars every 2000 ms for as long as the last seen insets still report
 * them visible.
 */
public class ImmersiveUiHelper implements f0.l_2
{
	public FeralGameActivity activity = null;
	public Handler handler = null;
	public Runnable hideUiRunnable;
	public v_2 lastInsets = null;

	public ImmersiveUiHelper(FeralGameActivity gameActivity)
	{
		activity = gameActivity;
		// Bound to the main looper, so hideUiRunnable and applyImmersiveMode run on the UI thread.
		handler = new Handler(activity.getMainLooper());
		hideUiRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// 7 = system bars type mask; keep hiding them while they are shown
				if (lastInsets.f(7))
				{
					activity.applyImmersiveMode(activity.getWindow());
					handler.postDelayed(this, 2000);
				}
			}
		};
		WeakHashMap<View, u_2> viewAnimators = f0.r_2.a;
		// The decor view holds one insets listener, FeralDisplayCutoutWatcher's, and passes the
		// insets on to its content root: listen there.
		f0.r_2.g_2.u(((android.view.ViewGroup)activity.getWindow().getDecorView()).getChildAt(0), this);
	}

	@Override
	public v_2 b(View v, v_2 windowInsets)
	{
		final boolean barsVisible = windowInsets.f(7);
		FeralGameActivity.nativeSystemUiVisibilityChange(barsVisible ? 1 : 0);
		// hideUiRunnable reads lastInsets, so it must be set before the first post.
		lastInsets = windowInsets;
		handler.postDelayed(hideUiRunnable, 2000);
		return windowInsets;
	}
}
