/*
 * A BaseDialog whose content is a single-line EditText. The field is filled after the base
 * constructor, so it is set only once BaseDialog's applyStyle hook has already run. The keyboard
 * is asked to show when the dialog window gains focus. The text getters and setters pass straight
 * through to the EditText.
 */
package com.norlenia.ubackup.widget.dialog;

import android.content.Context;
import android.text.Editable;
import android.view.WindowManager;
import android.widget.EditText;

import com.norlenia.ubackup.R;

/**
 * A dialog whose content is one line of editable text, e.g. a new name.
 */
public class ModifyDialog extends BaseDialog {
    private final EditText mEditText;

    public ModifyDialog(Context context) {
        super(context, R.style.Zeusis_App_Dialog_Simple_Light);
        // getContext() is the dialog's themed context, so the EditText takes its style from the
        // dialog theme.
        mEditText = new EditText(getContext());
        mEditText.setSingleLine(true);
        contentView(mEditText);
        // SOFT_INPUT_STATE_VISIBLE asks the input method to show the keyboard when the window gets
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void setHintText(CharSequence hint) {
        mEditText.setHint(hint);
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public Editable getText() {
        return mEditText.getText();
    }

    /**
     * Returns the EditText itself, for callers that need more than hint and text.
     */
    public EditText getObject() {
        return mEditText;
    }
}
