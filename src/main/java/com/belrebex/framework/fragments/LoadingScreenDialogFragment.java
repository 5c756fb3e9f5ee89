/*
 * Shows a full-screen loading dialog that never takes input. onCreateDialog builds a window themed
 * by styleRes that lets touches and focus pass through and keeps the screen on. onCreateView fills
 * the layout with a logo and background read from that theme, and onStart reuses styleRes as the
 * window animation style, so styleRes must be set before the dialog is created.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.belrebex.framework.StyleableAttrs;
import com.belrebex.rometw.R;

public class LoadingScreenDialogFragment extends BaseDialog {
//-----------------------------------------------------------------------------
	public int styleRes;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(),styleRes);
		Window dialogWindow = dialog.getWindow();
		if(dialogWindow != null) {
			dialogWindow.setType(LayoutParams.TYPE_APPLICATION_PANEL);
			dialogWindow.setBackgroundDrawableResource(R.color.transparentFull);
			// The mask and the value are the same set, so all five flags are turned on; with
			// NOT_TOUCHABLE and NOT_FOCUSABLE, input goes to the windows behind the dialog.
			dialogWindow.setFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_feral_loading_screen, container, false);

		TypedArray attribs = getDialog().getContext().obtainStyledAttributes(StyleableAttrs.attrSetPair);

		// Index 1 is used as the logo and index 0 as the background; either is null when the theme
		// leaves it unset, and then the layout's own image or background stays.
		Drawable logo = attribs.getDrawable(1);
		Drawable bg = attribs.getDrawable(0);

		// The drawables are already read, so the array can be released before they are used.
		attribs.recycle();

		if (logo != null) {
			ImageView ivLogo = (ImageView)v.findViewById(R.id.splashLogo);
			ivLogo.setImageDrawable(logo);
		}

		if (bg != null) {
			v.setBackground(bg);
		}

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Window dialogWindow = getDialog().getWindow();
		if(dialogWindow != null) {
			dialogWindow.setWindowAnimations(styleRes);
		}
	}

//-----------------------------------------------------------------------------
}
