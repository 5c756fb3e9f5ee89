package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps re-hiding the system bars every 2000 ms for as long as the last seen insets still report
 * them visible.
 */
public class ImmersiveUiHelper implements OnApplyWindowInsetsListener
{
	public FeralGameActivity activity = null;
	public Handler handler = null;
	public Runnable hideUiRunnable;
	public WindowInsetsCompat lastInsets = null;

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
				// Keep hiding the system bars while they are shown
				if (lastInsets.isVisible(WindowInsetsCompat.Type.systemBars()))
				{
					activity.applyImmersiveMode(activity.getWindow());
					handler.postDelayed(this, 2000);
				}
			}
		};
		// The decor view holds one insets listener, FeralDisplayCutoutWatcher's, and passes the
		// insets on to its content root: listen there.
		ViewCompat.setOnApplyWindowInsetsListener(((android.view.ViewGroup)activity.getWindow().getDecorView()).getChildAt(0), this);
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets)
	{
		final boolean barsVisible = windowInsets.isVisible(WindowInsetsCompat.Type.systemBars());
		FeralGameActivity.nativeSystemUiVisibilityChange(barsVisible ? 1 : 0);
		// hideUiRunnable reads lastInsets, so it must be set before the first post.
		lastInsets = windowInsets;
		handler.postDelayed(hideUiRunnable, 2000);
		return windowInsets;
	}
}
