/*
 * Lets the user drag a vertical line across a full-screen view to mark the notch edge, then sends
 * a signed pixel offset to native code. Touches land on TransparentDialog, which clamps the touch
 * x into notchOffset and redraws calibrationView's line; onCreateView first centres the line once
 * the view has a width. OK turns notchOffset into an offset measured from the nearer side, signed
 * by screen rotation and limited to a quarter of the width; Cancel sends 0, and both dismiss. host
 * is cast to FeralGameActivity.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

public class NotchCalibrationDialogFragment extends BaseDialog implements View.OnClickListener {

	public interface NotchCalibrationTarget
	{
		// Marker interface for the host that receives the notch size override
	}

	public NotchCalibrationTarget host;

	/**
	 * Line position in pixels from the left of calibrationView, kept within 0 to its width.
	 */
	public int notchOffset;

	public FeralNotchCalibrationView calibrationView;
	public Button cancelButton;
	public Button okButton;

	@Override
	public void onClick(View view) {
		if (view == okButton) {
			if (host != null) {
				int finalOffset;
				// At rotation 270 a line in the left half gives minus its distance from the left,
				// and one in the right half its positive distance from the right: with width 1000,
				// 100 gives -100 and 900 gives 100. In other rotations the signs flip: 100 gives
				// 100 and 900 gives -100.
				if (getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
					finalOffset = notchOffset < (calibrationView.getWidth() - notchOffset) ? -notchOffset : calibrationView.getWidth()-notchOffset;
				} else {
					finalOffset = notchOffset >= (calibrationView.getWidth() - notchOffset) ? notchOffset - calibrationView.getWidth() : notchOffset;
				}

				// Clamp the offset to at most a quarter of the screen width either way
				int maxSanePossibleValue = (calibrationView.getWidth() / 4);
				// With width 1000 the limit is 250, so an offset of 400 is sent as 250 and -400 as
				// -250.
				finalOffset = Math.min(Math.max(-maxSanePossibleValue, finalOffset), +maxSanePossibleValue);
				((FeralGameActivity)host).nativeSetNotchSizeOverride(finalOffset);
			}
		} else if (view == cancelButton) {
			if (host != null) {
				((FeralGameActivity)host).nativeSetNotchSizeOverride(0);
			}
		}

		// Either button closes the dialog, whether or not a host is set.
		dismiss();
	}
//-----------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TransparentDialog dialog = new TransparentDialog(getActivity());
		Window dialogWindow = dialog.getWindow();
		if(dialogWindow != null) {
			((FeralGameActivity) getActivity()).applyImmersiveMode(dialogWindow);
			dialogWindow.setType(LayoutParams.TYPE_APPLICATION_PANEL);
			dialogWindow.setFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		return dialog;
	}
//-----------------------------------------------------------------------------
	private class TransparentDialog extends Dialog {
		public TransparentDialog(Context context) {
			// The theme is fixed here; the window type and flags are set in onCreateDialog.
			super(context, R.style.feralSplashTheme);
		}
//-----------------------------------------------------------------------------
		@Override public boolean onTouchEvent(MotionEvent event) {
			// The touch x is clamped to the view: -20 becomes 0, and anything past the width
			// becomes the width. Every touch is consumed.
			notchOffset = Math.min(calibrationView.getWidth(), Math.max(0, (int)event.getX()));
			calibrationView.lineX = notchOffset;
			calibrationView.postInvalidate();
			return true;
		}
//-----------------------------------------------------------------------------
	}
//-----------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feral_notch_calibration, null);

		RelativeLayout buttonBar = (RelativeLayout) v.findViewById(R.id.ButtonBar);
		buttonBar.setBackgroundColor(Color.BLACK);
		calibrationView = (FeralNotchCalibrationView)v.findViewById(R.id.CalibrationView);
		okButton = (Button)v.findViewById(R.id.OKButton);
		cancelButton = (Button)v.findViewById(R.id.CancelButton);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Posted so the width is read after layout; read directly here it would still be 0. A
		// width of 1080 starts the line at 540.
		calibrationView.post(new Runnable() {
			@Override
			public void run() {
				notchOffset = calibrationView.getWidth()/2;
				calibrationView.lineX = notchOffset;
				calibrationView.postInvalidate();
			}
		});

		return v;
	}
//-----------------------------------------------------------------------------
}
