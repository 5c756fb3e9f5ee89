/*
 * Shows a text-entry dialog whose settings are stored by the DialogHandle setters and applied to
 * the EditText only in onStart, since the view exists only after onCreateView. Continue or the
 * keyboard's Done captures the typed text. Any button press reports the result to native code
 * through the host activity and then dismisses.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.rometw.R;

public class TextInputDialogFragment2 extends CommonDialog implements TextView.OnEditorActionListener, DialogRequest.DialogHandle {
    /**
     * Cast to FeralGameActivity when a button is pressed; when null, nothing is reported to native
     * code.
     */
    public TextInputListener listener;

    public interface TextInputListener {
    }

    /**
     * Zero or less means no length limit is applied.
     */
    public int maxLength;
    /**
     * Zero keeps the input type set by the layout.
     */
    public int inputType;
    public EditText editText;
    /**
     * Holds the starting text before the dialog shows; it is replaced by the typed text on
     * Continue and kept on Cancel.
     */
    public String text;

    @Override
    public void setInputType(int type) {
        this.inputType = type;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Keep the soft keyboard visible without resizing the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done from the keyboard is treated as Continue and consumed; other actions return false
        // for default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onButtonPressed(0, DialogInterface.BUTTON_POSITIVE);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_textbox, container, false);

        setCustomView(view);

        setButton(1, R.string.GenericUI_Continue, null, DialogInterface.BUTTON_POSITIVE, true);
        setButton(2, R.string.GenericUI_Cancel, null, DialogInterface.BUTTON_NEGATIVE, true);

        // Hide the label.
        View label = view.findViewById(R.id.editTextLabel);
        label.setVisibility(View.GONE);

        editText = view.findViewById(R.id.editText);
        // Adds the Done action so the keyboard raises IME_ACTION_DONE, which onEditorAction
        // handles.
        editText.setImeOptions(editText.getImeOptions() |
            EditorInfo.IME_ACTION_DONE);
        editText.setShowSoftInputOnFocus(true);
        editText.setOnEditorActionListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onButtonPressed(int which, int result) {
        // Only a positive result counts as success and copies the text, so on Cancel the stored
        // starting text is left unchanged.
        boolean success = result == DialogInterface.BUTTON_POSITIVE;
        if (success) {
            this.text = editText.getText().toString();
        }

        if (this.listener != null) {
            FeralGameActivity activity = (FeralGameActivity) this.listener;

            if (activity.mTextInputFragment != null) {
                // The text sent is read through the activity's current request, not from
                // this.text. Clearing that request afterwards means a second press reports
                // nothing.
                FeralGameActivity.nativeTextInputComplete(success, activity.mTextInputFragment.dialog.getText());
                activity.mTextInputFragment = null;
                FeralGameActivity.nativeOverlayUpdated(false);
            }
        }

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.inputType != 0) {
            this.editText.setInputType(this.inputType);
        }
        // setFilters replaces any existing filters. For example, maxLength 10 gives a 10-character
        // LengthFilter plus the caps filter, while 0 gives only the caps filter.
        if (this.maxLength > 0) {
            InputFilter[] inputFilters = new InputFilter[2];
            inputFilters[0] = new InputFilter.LengthFilter(this.maxLength);
            inputFilters[1] = new Utilities.CapsInputFilter(this.inputType);
            this.editText.setFilters(inputFilters);
        } else {
            InputFilter[] inputFilters = new InputFilter[1];
            inputFilters[0] = new Utilities.CapsInputFilter(this.inputType);
            this.editText.setFilters(inputFilters);
        }

        // Selecting all the starting text after focusing lets the first keystroke replace it.
        this.editText.setText(this.text);
        this.editText.requestFocus();
        this.editText.selectAll();
    }
}
