/*
 * Shows a nearly invisible dialog holding an EditText, so the soft keyboard can type into the
 * game's text input. Each edit is passed to the host's nativeTextInputUpdate, which returns the
 * text to keep. The host sets text, maxLength and inputType through the DialogHandle setters
 * before onStart applies them and attaches the listeners. onTextChanged computes the kept text and
 * afterTextChanged writes it back to the field when it differs. A touch, lost window focus or an
 * editor action dismisses the dialog, and addDialogFocus(true) on creation is paired with false on
 * dismiss.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

public class TextInputDialogFragment extends DialogFragment implements DialogRequest.DialogHandle, TextWatcher, TextView.OnEditorActionListener {
//-----------------------------------------------------------------------------
	public interface TextInputHost
	{
		// Marker interface for the dialog's host; the host is used as a
		// FeralGameActivity.
	}
//-----------------------------------------------------------------------------
	public TextInputHost listener;

	public EditText editText;

	public String text;
	public int maxLength;
	public int inputType;
	public boolean ignoreNewlines;

	public View rootView;
//-----------------------------------------------------------------------------
	@Override
	public void onTextChanged(CharSequence newText, int start, int before, int count) {
		if (listener != null) {
			// Passes the previous and new text with the changed range; the host's result becomes
			// the kept text, and null is turned into "" below. text must already be non-null here,
			// which onStart makes sure of before attaching this watcher.
			text = ((FeralGameActivity) listener).nativeTextInputUpdate(text.toString(), newText.toString(), start, before, count);
		} else {
			text = newText.toString();
		}

		if (text == null) {
			text = "";
		}
	}

	@Override
	public void setInputType(int type) {
		inputType = type;
	}

	@Override
	public void beforeTextChanged(CharSequence newText, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable newText) {
		// With ignoreNewlines, typing a trailing newline clears everything: "abc\n" becomes "",
		// not "abc".
		if(newText.length() > 0 && ignoreNewlines && newText.charAt(newText.length()-1) == '\n')
		{
			// A trailing newline clears the text
			text = "";
		}

		if (!text.contentEquals(newText.toString())) {
			// The watcher is removed while writing back so the write does not re-enter
			// onTextChanged and call the host again; the cursor is then put at the end.
			editText.removeTextChangedListener(this);
			editText.setText(text);
			editText.setSelection(editText.getText().length());
			editText.addTextChangedListener(this);
		}
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String newText) {
		text = newText;
	}

	@Override
	public void setMaxLength(int length) {
		maxLength = length;
	}

//-----------------------------------------------------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TransparentDialog dialog = new TransparentDialog(getActivity());
		Window dialogWindow = dialog.getWindow();
		if(dialogWindow != null) {
			((FeralGameActivity)getActivity()).applyImmersiveMode(dialogWindow);
		
			dialogWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	
			// Keep the dialog window itself practically invisible
			dialogWindow.getAttributes().dimAmount = 0.0f;
			// No dimming and near-zero alpha keep the game visible behind the dialog while its
			// field holds focus.
			dialogWindow.getAttributes().alpha = 0.001f;
		}

		((FeralGameActivity) getActivity()).addDialogFocus(true);

		return dialog;
	}
//-----------------------------------------------------------------------------
	private class TransparentDialog extends Dialog {
		public TransparentDialog(Context context) {
			super(context);
		}
//-----------------------------------------------------------------------------
		@Override public boolean dispatchKeyEvent(KeyEvent ke)
		{
			// Pass key events through to the edit text view
			if(editText != null)
				return editText.dispatchKeyEvent(ke);
			else
				return super.dispatchKeyEvent(ke);
		}
//-----------------------------------------------------------------------------
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// A touch hides the soft keyboard and dismisses the dialog.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Without an input manager the dialog stays open, but the touch is still consumed.
			if(imm != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				dismiss();
			}
			
			return true;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus); 
			// Losing window focus, for example to another window, hides the keyboard and closes
			// the dialog.
			if(!hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				dismiss(); 
			}
		}
//-----------------------------------------------------------------------------
	}
//-----------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_feral_text_live_input, container, false);

		editText = (EditText)rootView.findViewById(R.id.editText);

		// Ensure focus grabs soft input correctly
		editText.requestFocus();
		// Focus is requested so the soft keyboard opens for this field when the dialog shows.
		editText.setShowSoftInputOnFocus(true);

		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// After detachment there is no activity to release dialog focus on, so the call is
		// skipped.
		if(getActivity() != null)
			((FeralGameActivity)getActivity()).addDialogFocus(false);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		dismiss();
		// Any editor action, such as Done, closes the dialog; returning false leaves the action
		// unconsumed.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// An input type of 0 keeps the layout's own; any type without the multi-line flag limits
		// the field to one line.
		if(inputType != 0)
		{
			editText.setInputType(inputType);
			if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
				editText.setMaxLines(1);
			}
		}

		// A length of 0 or less sets no filter; otherwise this single filter replaces any filters
		// already on the field.
		if(maxLength > 0)
		{
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
		}

		if(text == null)
			text = "";

		editText.setText(text);
		editText.setEnabled(true);
		editText.requestFocus();
		editText.setSelection(editText.getText().length());

		// The listeners are attached after setText, so the starting text is not sent to the host
		// as an edit.
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
	}
//-----------------------------------------------------------------------------
}
