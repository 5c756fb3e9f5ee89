/*
 * Standard message dialog with a title, message, explanation, optional custom view and up to three
 * buttons. Each setter stores its value and, once onCreateView has found the views, also updates
 * the view at once. A dialog can therefore be filled before or after its layout exists, and
 * onCreateView replays the stored values through the same setters. Buttons are numbered from 1 in
 * setButton, in the layout tags and in onButtonPressed, and from 0 in buttonInfos and buttons.
 * Every live dialog stays in the static instances map under its id until dismiss.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrebex.framework.Utilities;
import com.belrebex.rometw.R;

import java.util.Map;

public class CommonDialog extends BaseDialog implements View.OnClickListener
{
	public static class ButtonInfo
	{
		public String label;
		public int labelRes;
		public int resultCode;
		public boolean enabled;
	}
	
	public int dialogId;
	public String title;
	public String message;
	public String explanation;
	public View customView;
	public ButtonInfo[] buttonInfos = new ButtonInfo[3];

	/**
	 * Live dialogs by id. The constructor adds each one (setDialogId files it again under the
	 * caller's id); only dismiss removes it.
	 */
	public static Map<Integer, CommonDialog> instances = new ArrayMap<>();

	public TextView titleView; 
	public TextView messageView;
	public TextView explanationView;
	public FrameLayout customViewContainer;
	public ScrollView contentScroll;
	public Button[] buttons;
	
	public CommonDialog()
	{
		// The id comes from Utilities.incrementCounter and is filed in instances at once, so a
		// dialog is listed before it is shown.
		dialogId = Utilities.incrementCounter();
		instances.put(dialogId, this);
	}

	/** Files this dialog under the caller's id, in place of the one the constructor drew. */
	public void setDialogId(int id)
	{
		instances.remove(dialogId);
		dialogId = id;
		instances.put(id, this);
	}

	public void dismiss()
	{
		// Removed before BaseDialog.dismiss, so the map entry goes whether the dialog was showing
		// or only queued.
		instances.remove(dialogId);
		super.dismiss();
	}
	
	public void setButton(int buttonIndex, int labelRes, String label, int resultCode, boolean enabled)
	{
		// Callers pass 1 to 3; for example, setButton(2, 0, "OK", 7, true) fills buttonInfos[1].
		// An out-of-range index, or a call with neither a label resource nor a non-empty label,
		// changes nothing.
		buttonIndex--;
		
		if ((buttonIndex >= 0) && (buttonIndex < buttonInfos.length) &&
			((labelRes != 0) || ((label != null) && !label.isEmpty())))
		{
			ButtonInfo info = new ButtonInfo();
			info.label = label;
			info.labelRes = labelRes;
			info.resultCode = resultCode;
			info.enabled = enabled;
						
			buttonInfos[buttonIndex] = info;

			if ((buttons != null) && (buttons.length >= buttonIndex))
			{
				Button button = buttons[buttonIndex];
				// A non-null label is used in place of labelRes, as in onCreateView.
				button.setText(label != null ? label : getActivity().getResources().getString(labelRes));
				button.setEnabled(enabled);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(this);
			}
		}
	}

	public void setCustomView(View v)
	{
		customView = v;

		if (customViewContainer != null) {
			customViewContainer.removeAllViews();

			if (customView != null)
			{			
				customViewContainer.addView(customView);
				customViewContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				customViewContainer.setVisibility(View.GONE);
			}

			updateLayout();
		}
	}
	
	public void setTextOrHide(TextView textView, String message) {
		boolean hasText = (message != null && !message.isEmpty());
		if (hasText) {
			// Newlines become <br/> before the HTML parse so they survive it as line breaks;
			// toString then keeps only the plain text and drops any styling.
			textView.setText(Html.fromHtml(message.trim().replace("\n", "<br/>")).toString());
		} else {
			textView.setText(null);
		}
		textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
	}
	
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	
		if (explanationView != null) {
			setTextOrHide(explanationView, explanation);
			updateLayout();
		}
	}
	
	public void setMessage(String message) {
		this.message = message;

		if (messageView != null) {
			setTextOrHide(messageView, message);
			updateLayout();
		}
	}

	public void setTitle(String title) {
		this.title = title;

		// updateLayout does not look at the title, so it is not called here.
		if (titleView != null) {
			setTextOrHide(titleView, title);
		}
	}

	public void updateLayout() {
		if (contentScroll != null) {
			boolean hasMessage = (messageView != null && messageView.getVisibility() == View.VISIBLE);
			boolean hasExplanation = (explanationView != null && explanationView.getVisibility() == View.VISIBLE);
			boolean hasCustomView = (customViewContainer != null && customViewContainer.getVisibility() == View.VISIBLE);
			// The scroll area is hidden only when the message and explanation are both hidden and
			// no custom view is set.
			boolean hideContent = !hasMessage && !hasExplanation && (customView == null);
			contentScroll.setVisibility(hideContent ? View.GONE : View.VISIBLE);

			int padding = (int)getActivity().getResources().getDimension(R.dimen.feralLayoutPadding);
		
			// Padding leaves a single gap between the explanation and the custom view. With both
			// shown, the explanation keeps its bottom padding and the custom view drops its top
			// padding; the custom view's bottom padding is always 0.
			if (hasExplanation) {
				explanationView.setPadding(
					padding,
					padding,
					padding,
					hasCustomView ? padding : 0);
			}
			
			if (hasCustomView) {
				customViewContainer.setPadding(
					padding,
					hasExplanation ? 0 : padding,
					padding,
					0);
			}
		}
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// fullScreen must be set before the dialog is created; it picks the theme here and the
		// window animation style in onStart.
		final int theme = (fullScreen ? R.style.feralAppTheme : R.style.feralDialogTheme);
		Dialog dialog = new Dialog(getActivity(), theme);

		Window window = dialog.getWindow();
		if (window != null) {
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            
            int gravity = (fullScreen ? Gravity.FILL : Gravity.FILL_VERTICAL);
            gravity |= Gravity.CENTER_HORIZONTAL;
            gravity |= Gravity.CENTER_VERTICAL;
		   	window.setGravity(gravity);
		}
	
		return dialog;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_feral_commondialog, container, false);
		
		contentScroll = (ScrollView)view.findViewById(R.id.contentScroll);
		titleView = (TextView)view.findViewById(R.id.textTitle);
		messageView = (TextView)view.findViewById(R.id.textMessage);
		explanationView = (TextView)view.findViewById(R.id.textExplanation);
		customViewContainer = (FrameLayout)view.findViewById(R.id.viewCustom);

		// The views are now found, so these setters push the values stored before creation into
		// them.
		setTitle(title);
		setMessage(message);
		setExplanation(explanation);
		setCustomView(customView);

		ViewGroup buttonsGroup = (ViewGroup)view.findViewById(R.id.buttonsBar);
		
		if (buttonsGroup != null)
		{
			buttons = new Button[3];
			
			for (int i = 0; i < buttonsGroup.getChildCount(); i++)
			{
				View childView = buttonsGroup.getChildAt(i);
				if (childView instanceof Button)
				{
					// Every Button child needs a numeric string tag, or parseInt throws; tag "2"
					// gives buttonIdx 1.
					Button button = ((Button)childView);
					// Button tags hold their 1-based index as a string
					int buttonIdx = (-1 + Integer.parseInt((String)button.getTag(),10));
														
					boolean ok = (buttonIdx >= 0) && (buttonIdx < buttons.length);

					ButtonInfo info = null;
							
					if (ok)
					{
						// The string tag is replaced by an Integer holding the same 1-based
						// number, which onClick casts back.
						button.setTag(1 + buttonIdx);
						info = buttonInfos[buttonIdx];
						if (info != null)
						{
							String label = (info.label != null ? info.label :
								getActivity().getResources().getString(info.labelRes));
							button.setText(label);
							button.setEnabled(info.enabled);
							button.setVisibility(View.VISIBLE);
							button.setOnClickListener(this);
						}
						else
						{
							ok = false;
						}
						
						// Kept even when its slot is empty, so a later setButton can still show
						// it.
						buttons[buttonIdx] = button;
					}
					
					// Out-of-range and empty slots are blanked, disabled and removed from the
					// layout.
					if (!ok)
					{
						button.setText(null);
						button.setEnabled(false);
						button.setVisibility(View.GONE);
					}
				}
			}
		}
					
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		final int theme = (fullScreen ? R.style.feralAppTheme : R.style.feralDialogTheme);

		Window window = getDialog().getWindow();
		if (window != null) {
			window.setWindowAnimations(theme);
		}

		// Each start shows the content from the top.
		contentScroll.scrollTo(0, 0);
	}
	
	/**
	 * Only dismisses here; an override receives the 1-based button number and that slot's
	 * resultCode.
	 */
	public void onButtonPressed(int buttonId, int resultCode) {
		dismiss();
	}

	@Override
	public void onClick(View view)
	{
		if (view instanceof Button)
		{
			int buttonNum = (int)view.getTag();

			// Only buttons with a ButtonInfo get this listener, so the slot read here is set; tag
			// 3 reads buttonInfos[2].resultCode.
			if ((buttonNum > 0) && (buttonNum <= buttonInfos.length))
				onButtonPressed(buttonNum, buttonInfos[buttonNum - 1].resultCode);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
