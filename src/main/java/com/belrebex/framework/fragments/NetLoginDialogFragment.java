/*
 * Shows an email and password sheet and, once the sheet is dismissed after a positive click,
 * starts a native login on the pre-game screen. onCreateDialog builds the AlertDialog and
 * registers this object as the watcher of both fields. onStart fetches the login button and
 * disables it, afterTextChanged enables it only while both fields hold text, and onClick records a
 * positive click in confirmed. onDismiss acts on confirmed; listener is cast to
 * PreGameDialogFragment and its mHost to FeralGameActivity.
 */
package com.belrebex.framework.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;

public class NetLoginDialogFragment extends BaseDialog implements DialogInterface.OnClickListener, TextWatcher {


	public EditText emailEdit, passwordEdit;
	public Button loginButton;
	public String email;
	/**
	 * Set only by the positive button and reset to false each time the dialog is built, so a
	 * cancel or back press sends no login.
	 */
	public boolean confirmed;
	/**
	 * Interface for handling Feral.NET based behaviour
	 */
	public interface NetLoginCallback
	{
		// Reference implementation within PreGameDialogFragment
	}

	public NetLoginCallback listener;

	/**
	 * Default Constructor
	 */
	public NetLoginDialogFragment() { }
//-----------------------------------------------------------------------------------------
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if(listener != null) {
			PreGameDialogFragment preGame = (PreGameDialogFragment) listener;
			// Runs once per pre-game state: mFeralNetChecked is set right after, so a later
			// confirmed dismissal does nothing while it stays true.
			if (confirmed && !preGame.mFeralNetLoggedIn && !preGame.mFeralNetChecked) {
				preGame.mUsername = emailEdit.getText().toString();
				((FeralGameActivity) preGame.mHost).nativeFeralNetLogin(preGame.mUsername, passwordEdit.getText().toString());
				preGame.mFeralNetChecked = true;
				preGame.updateFeralNetLayout(PreGameDialogFragment.FERALNET_STATE_LOGGING_IN);
			}
		}

		super.onDismiss(dialog);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only emptiness is tested, so a single space in each field is enough to enable the
		// button.
		loginButton.setEnabled( !emailEdit.getText().toString().isEmpty() && !passwordEdit.getText().toString().isEmpty() );
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			confirmed = true;
		}
	}
//-----------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The base dialog is discarded; the AlertDialog built below is the one returned.
		super.onCreateDialog(savedInstanceState);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_feral_net_login, null);
		emailEdit = (EditText)view.findViewById(R.id.editEmail);
		passwordEdit = (EditText)view.findViewById(R.id.editPassword);
		confirmed = false;

		// Populate email block
		if(email != null && !email.isEmpty())
		{
			emailEdit.setText(email);
		}

		// Construct dialog
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setPositiveButton(R.string.Startup_LoginSheetLoginButton, this)
			.setNegativeButton(R.string.GenericUI_Cancel, this)
			.create();

		// Touches outside the sheet don't close it.
		dialog.setCanceledOnTouchOutside(false);

		((FeralGameActivity)getActivity()).applyImmersiveMode(dialog.getWindow());
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// The watchers are added after the email is prefilled, so that setText does not reach
		// afterTextChanged before loginButton exists.
		emailEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);

		return dialog;
	}
//-----------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();

		// The positive button is fetched here, once the dialog has started, rather than where the
		// dialog is built.
		loginButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

		// Starts disabled even when the email is prefilled; the next edit to either field
		// re-evaluates it.
		loginButton.setEnabled(false);
	}

//-----------------------------------------------------------------------------------------
}
