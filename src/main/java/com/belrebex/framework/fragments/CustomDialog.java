/*
 * Dialog built from a caller-supplied layout resource. Clickable children of its buttonsContainer
 * report their string tags to the host through nativeDialogCompleteCustom. The window is either
 * full screen or sized to its content, and a splash dialog uses its own window animation. It reads
 * its own fullScreen field, which is separate from BaseDialog's.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

public class CustomDialog
		extends BaseDialog
		implements View.OnClickListener
{
	public boolean fullScreen;
	public interface DialogHost
	{
	}
	
	public DialogHost host;
	public int layoutRes;
	public int dialogId;
	public boolean splash;
	
	public void onClick(View view)
	{
        boolean handled = true;

		if ((host != null) && (view.getTag() instanceof String))
		{
            // host must be a FeralGameActivity for this cast to hold.
            handled = ((FeralGameActivity)host).nativeDialogCompleteCustom(dialogId, (String)view.getTag());
		}
		
		// The dialog closes only when the native call returns false; a click with no host or no
		// string tag leaves handled true and the dialog open.
		if (!handled)
		{
			dismiss();
		}
	}
	
	public Dialog onCreateDialog(Bundle bundle)
	{
		final int theme = (fullScreen ? R.style.feralAppTheme : R.style.feralDialogTheme);
		Dialog dialog = new Dialog(getActivity(), theme);

		Window window = dialog.getWindow();

		if (window != null)
		{
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
			window.setGravity(Gravity.CENTER);

			int fullScreenMask = 0;

			if (fullScreen)
			{
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				fullScreenMask = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}
			else
			{
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// Without fullScreen the mask is 0, so this call changes no flags.
			window.setFlags(fullScreenMask, fullScreenMask);
		}

		return dialog;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dialog = inflater.inflate(layoutRes, container, false);
		
		if (dialog != null)
		{
			ViewGroup buttons = (ViewGroup)dialog.findViewById(R.id.buttonsContainer);
			if (buttons != null)
			{
				for (int i = 0; i < buttons.getChildCount(); i++)
				{
					View childView = buttons.getChildAt(i);
					
					// Only direct children that are clickable get the listener.
					if (childView.isClickable())
					{
						childView.setOnClickListener(this);
					}
				}				
			}
		}
		
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (splash)
		{
			Window window = getDialog().getWindow();
			if (window != null) {
				window.setWindowAnimations(R.style.feralSplashTheme);
			}
		}		
	}
}
