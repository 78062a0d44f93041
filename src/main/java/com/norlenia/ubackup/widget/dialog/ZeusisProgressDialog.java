/*
 * A BaseDialog whose content is the zs_dialog_progress layout, with a text view that
 * setProgressText updates. Its content margins replace the defaults set by the base constructor.
 * noActionButton hides both buttons and so the whole button bar. The nested Builder always uses
 * the Zeusis_App_Dialog_Simple_Light style and has onBuild create this class.
 */
package com.norlenia.ubackup.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlenia.ubackup.R;

/**
 * A spinner with a line of text, e.g. while the needed space is counted.
 */
public class ZeusisProgressDialog extends BaseDialog {
    private final TextView mProgressText;

    public ZeusisProgressDialog(Context context, int theme) {
        super(context, theme);
        // The layout is inflated without a parent. contentView then gives it match-parent width
        // and wrap-content height.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.zs_dialog_progress, null);
        mProgressText = view.findViewById(R.id.zs_progress_text);
        contentView(view);
        // Equal padding on all four sides; this must come after the base constructor, which sets
        // the default margins.
        contentMargin(mContentPadding, mContentPadding, mContentPadding, mContentPadding);
    }

    public void noActionButton() {
        // Setting null on both buttons makes hasActionButton false, which hides the button bar.
        positiveAction(null);
        negativeAction(null);
    }

    public void setProgressText(String text) {
        mProgressText.setText(text);
    }

    public static class Builder extends BaseDialog.Builder {
        public Builder() {
            super(R.style.Zeusis_App_Dialog_Simple_Light);
        }

        @Override
        protected BaseDialog onBuild(Context context, int theme) {
            // build calls this, so it returns a ZeusisProgressDialog typed as BaseDialog.
            return new ZeusisProgressDialog(context, theme);
        }
    }
}
