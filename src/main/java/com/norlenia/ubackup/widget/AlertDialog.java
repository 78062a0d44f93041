package com.norlenia.ubackup.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.norlenia.ubackup.widget.dialog.ZeusisDialog;

/**
 * ZeusisDialog with the setters of android's AlertDialog that AlertController.AlertParams uses.
 */
public class AlertDialog extends ZeusisDialog {

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * As in android's AlertDialog, a click reports the button and closes the dialog. There is no
     * neutral button here, so BUTTON_NEUTRAL is ignored.
     */
    public void setButton(final int whichButton, CharSequence text, final DialogInterface.OnClickListener listener) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, whichButton);
                }
                dismiss();
            }
        };
        if (whichButton == BUTTON_POSITIVE) {
            positiveAction(text);
            positiveActionClickListener(clickListener);
        } else if (whichButton == BUTTON_NEGATIVE) {
            negativeAction(text);
            negativeActionClickListener(clickListener);
        }
    }

    public void setView(View view) {
        contentView(view);
    }

    public void setView(View view, int left, int top, int right, int bottom) {
        contentView(view);
        contentMargin(left, top, right, bottom);
    }
}
