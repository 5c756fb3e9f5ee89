/*
 * Turns a text-entry request into a configured dialog. The constructor picks
 * TextInputDialogFragment when spanPage is set and TextInputDialogFragment2 otherwise. It then
 * configures either one through the shared DialogHandle calls, with an input type from
 * buildInputType, a length limit and optional starting text.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;
import android.text.InputType;

public class DialogRequest {
    public interface DialogHandle {
        void setInputType(int inputType);

        String getText();

        void setText(String text);

        void show(FragmentManager fragmentManager, String tag);

        void dismiss();

        void setMaxLength(int maxLength);
    }

    /**
     * Maps a type code and flag bits to Android InputType bits. Example: type 2 with flags 0 gives
     * the text class plus the password variation plus sentence caps. Type 3 replaces the text
     * class with the number class, and codes other than 2 to 5 keep plain text.
     */
    public static int buildInputType(int type, int flags) {
        int inputType = InputType.TYPE_CLASS_TEXT;
        switch (type) {
            case 2: { // Password
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            }
            case 3: { // Number
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }
            case 4: { // URL
                inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                break;
            }
            case 5: { // E-mail
                inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            }
            default:
                break;
        }

        // Mask 3 tests bits 1 and 2, so either bit turns on multi-line; bit 2 alone also adds the
        // two bits below.
        if ((flags & 3) != 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        if ((flags & 2) != 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }

        if ((flags & 4) != 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
        // Sentence capitalisation is on by default and only bit 8 turns it off.
        if ((flags & 8) == 0) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return inputType;
    }

    public DialogHandle dialog;

    public DialogRequest(boolean spanPage, int type,
                         int flags, String description,
                         String availableText, int maxLength
    ) {
        if (spanPage) {
            dialog = new TextInputDialogFragment();

            if ((flags & 2) != 0) {
                ((TextInputDialogFragment) dialog).ignoreNewlines = true;
            }
        } else {
            dialog = new TextInputDialogFragment2();

            ((TextInputDialogFragment2) dialog).message = description;
            if (((TextInputDialogFragment2) dialog).messageView != null) {
                ((TextInputDialogFragment2) dialog).setTextOrHide(((TextInputDialogFragment2) dialog).messageView, description);
            }
        }
        dialog.setInputType(buildInputType(type, flags));
        dialog.setMaxLength(maxLength);

        // A null starting text leaves the dialog's text unset.
        if (availableText != null) {
            dialog.setText(availableText);
        }
    }
}
