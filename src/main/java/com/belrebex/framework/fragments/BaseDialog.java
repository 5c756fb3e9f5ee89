/*
 * Dialog fragment base that holds dialogs back until they may be shown. While neither the static
 * canShowNow nor the instance's directMode is set, show only appends the dialog to the shared
 * queuedDialogs list, and dismiss only takes it back out. Once the dialog is shown, onStart puts
 * its window into the activity's immersive mode, makes the window unfocusable, adds
 * resize-on-keyboard to its soft input mode and listens for window insets. After each start, the
 * first visible system bars schedule one more immersive pass. Saved state is dropped in both
 * directions, so a recreated dialog keeps nothing from before.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.FeralGameActivity;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.LinkedList;

public abstract class BaseDialog extends DialogFragment
		implements OnApplyWindowInsetsListener
{
	public boolean directMode = false;
	public boolean fullScreen = false;
			
	public static LinkedList<BaseDialog> queuedDialogs = new LinkedList<>();
    public static boolean canShowNow = false;
    public Window window;
    public View decorView;
    public boolean insetsApplied;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null hides any saved state from DialogFragment; onSaveInstanceState likewise
		// saves nothing.
		super.onCreate(null);
		setCancelable(false);
	}

	// Dialogs are queued until they can be shown, unless shown directly
	@Override
	public void show(FragmentManager manager, String tag) {
		if (canShowNow || directMode) {
			super.show(manager, tag);
		} else {
			queuedDialogs.addLast(this);
		}
	}
	
	@Override
	public void dismiss() {
		if (canShowNow || directMode) {
			super.dismiss();
		} else {
			queuedDialogs.remove(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		
		if (dialog != null) {
			window = dialog.getWindow();
			
			if (window != null) {
				decorView = window.getDecorView();

    			((FeralGameActivity)getActivity()).applyImmersiveMode(window);
    			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                ViewCompat.setOnApplyWindowInsetsListener(decorView, this);
                
                WindowManager.LayoutParams lp = window.getAttributes();
                // Keeps the existing soft input bits, or 0 when there are no attributes, and adds
                // ADJUST_RESIZE to them.
                int softInputMode = (lp == null ? 0 : lp.softInputMode);
                
                window.setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}
		
		// Reset on every start, so each showing gets one delayed immersive pass in
		// onApplyWindowInsets.
		insetsApplied = false;
	}
	
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
    	// Acts only once per start: later insets pass straight through until onStart clears the
    	// flag again.
    	if (!insetsApplied && insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
    		insetsApplied = true;
    		decorView.postDelayed(
    			new Runnable() {
    					public void run() {
    						// The dialog may have gone in the meantime.
    						FeralGameActivity activity = (FeralGameActivity)getActivity();
    						if (activity != null)
    							activity.applyImmersiveMode(window);
    					}
    				},
    			500
    		);    		
    	}
    	
    	return insets;
    }

    @Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.clear();
	}
}
