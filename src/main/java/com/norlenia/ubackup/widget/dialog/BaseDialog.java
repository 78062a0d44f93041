/*
 * Builds a dialog from the zs_dialog_base layout and keeps references to its title bar, content
 * container and button bar. It hides each part that has nothing to show: the title bar without
 * title or icon, a button without text, and the button bar when no button is visible.
 * setContentView and the contentView methods only swap the container's child, while margins come
 * from hasMessage or contentMargin. Button clicks go to the stored listeners or fall back to
 * dismiss and cancel. The nested Builder stores theme, title and content, parcels all but a
 * content View, and creates the dialog through onBuild so subclasses choose the dialog class.
 */
package com.norlenia.ubackup.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;

/**
 * Dialog with a title bar, one content area and a positive and a negative button. Fluent methods
 * return the dialog. setContentView puts the view into the content area, so the title and the
 * buttons stay and findViewById finds the content's views.
 */
public class BaseDialog extends Dialog {
    /**
     * Padding and margins in pixels, set in the constructor. Subclasses read them; for example,
     * the progress dialog uses mContentPadding on all four sides.
     */
    protected int mContentPadding;
    protected int mDialogContentMarginTop;
    protected int mDialogContentMarginBottom;

    private final View mTitleBar;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final View mTitleDivider;
    private final FrameLayout mContentContainer;
    private final View mDivider;
    private final View mActionBar;
    private final Button mPositiveAction;
    private final Button mNegativeAction;

    /**
     * The view currently inside mContentContainer, or null. contentView compares against it to
     * skip re-adding the same view.
     */
    private View mContentView;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The super call is needed because setContentView is overridden below to fill only the
        // content area; here the whole base layout must become the window's content.
        super.setContentView(R.layout.zs_dialog_base);
        mTitleBar = super.findViewById(R.id.zs_dialog_title_bar);
        mIcon = super.findViewById(R.id.zs_dialog_icon);
        mTitle = super.findViewById(R.id.zs_dialog_title);
        mTitleDivider = super.findViewById(R.id.zs_dialog_title_divider);
        mContentContainer = super.findViewById(R.id.zs_dialog_content);
        mDivider = super.findViewById(R.id.zs_dialog_divider);
        mActionBar = super.findViewById(R.id.zs_dialog_actions);
        mPositiveAction = super.findViewById(R.id.zs_dialog_positive);
        mNegativeAction = super.findViewById(R.id.zs_dialog_negative);

        // These are dp values turned into pixels. At density 2.0 they are 48, 32 and 16 px.
        mContentPadding = dp(24);
        mDialogContentMarginTop = dp(16);
        mDialogContentMarginBottom = dp(8);
        // This gives the content area its default margins before any content is set.
        hasMessage(false);
        setActionMarginTop(dp(8));

        // A button without a listener just closes the dialog.
        mPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(v);
                } else {
                    // With no listener, positive closes through dismiss, while negative uses
                    // cancel, which also reports a cancel to an OnCancelListener.
                    dismiss();
                }
            }
        });
        mNegativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(v);
                } else {
                    cancel();
                }
            }
        });

        // Runs while a subclass is still being constructed. An override must not rely on fields
        // the subclass sets afterwards, such as ModifyDialog's mEditText.
        applyStyle(themeResId);
    }

    /**
     * The result is truncated by the int cast. For example, 8 dp at density 1.5 gives exactly 12,
     * and 8 dp at density 1.33 gives 10.64, which becomes 10.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Hook for subclasses that read their attributes from the style; runs at the end of the
     * constructor, before the subclass's own fields are initialised.
     */
    public BaseDialog applyStyle(int styleId) {
        return this;
    }

    /**
     * This also restores the default content margins, so margins set for a message do not carry
     * over to the next content.
     */
    public BaseDialog clearContent() {
        mContentContainer.removeAllViews();
        mContentView = null;
        hasMessage(false);
        return this;
    }

    public BaseDialog title(CharSequence title) {
        mTitle.setText(title);
        updateTitleBar();
        return this;
    }

    public BaseDialog title(int resId) {
        // A resource id of 0 clears the title. Without an icon, that also hides the title bar.
        return title(resId == 0 ? null : getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        title(title);
    }

    @Override
    public void setTitle(int titleId) {
        title(titleId);
    }

    public boolean hasTitle() {
        // A null or empty title both count as no title.
        return !TextUtils.isEmpty(mTitle.getText());
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
        // Id 0 clears the image and hides the icon. The title bar is then shown only if a title
        // remains.
        mIcon.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        updateTitleBar();
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        mIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        updateTitleBar();
    }

    private void updateTitleBar() {
        // The bar is shown while a title or an icon is present and removed from layout otherwise.
        mTitleBar.setVisibility(hasTitle() || mIcon.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the view in the content area; null takes the current content out.
     */
    public BaseDialog contentView(View view) {
        // Passing the current view again does nothing, so its state and layout are kept. Any other
        // value first empties the container.
        if (mContentView != view) {
            mContentContainer.removeAllViews();
            mContentView = view;
            if (view != null) {
                // Content always spans the container's width and wraps its height, whatever layout
                // params the view had before.
                mContentContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return this;
    }

    public BaseDialog contentView(int layoutId) {
        // The container serves only as the inflation parent. The generated params are replaced by
        // the ones set in contentView(View).
        return contentView(LayoutInflater.from(getContext()).inflate(layoutId, mContentContainer, false));
    }

    @Override
    public void setContentView(int layoutResID) {
        contentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        contentView(view);
    }

    /**
     * The message layouts carry their own vertical spacing, so a message only keeps the side
     * margins; other content gets the default margins.
     */
    protected void hasMessage(boolean hasMessage) {
        // With a message only the side padding stays. Otherwise the top margin is
        // mDialogContentMarginTop and the bottom margin is mDialogContentMarginBottom.
        if (hasMessage) {
            contentMargin(mContentPadding, 0, mContentPadding, 0);
        } else {
            contentMargin(mContentPadding, mDialogContentMarginTop, mContentPadding, mDialogContentMarginBottom);
        }
    }

    public BaseDialog contentMargin(int left, int top, int right, int bottom) {
        setMargins(mContentContainer, left, top, right, bottom);
        return this;
    }

    public BaseDialog titleMargin(int left, int top, int right, int bottom) {
        setMargins(mTitleBar, left, top, right, bottom);
        return this;
    }

    public void setActionMarginTop(int marginTop) {
        // Only the top margin changes; the other three are read back from the current params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mActionBar.getLayoutParams();
        setMargins(mActionBar, lp.leftMargin, marginTop, lp.rightMargin, lp.bottomMargin);
    }

    private static void setMargins(View view, int left, int top, int right, int bottom) {
        // The cast needs the view's parent in the layout to give MarginLayoutParams.
        // setLayoutParams then requests a new layout so the margins take effect.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        view.setLayoutParams(lp);
    }

    public void showTitleDivider(boolean show) {
        mTitleDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showDivider(boolean show) {
        mDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty text hides the button.
     */
    public BaseDialog positiveAction(CharSequence action) {
        setAction(mPositiveAction, action);
        return this;
    }

    public BaseDialog positiveAction(int resId) {
        return positiveAction(resId == 0 ? null : getContext().getString(resId));
    }

    public BaseDialog negativeAction(CharSequence action) {
        setAction(mNegativeAction, action);
        return this;
    }

    public BaseDialog negativeAction(int resId) {
        return negativeAction(resId == 0 ? null : getContext().getString(resId));
    }

    /**
     * Null and "" both hide the button. The button bar is hidden once neither button is visible,
     * and its divider is left as it is.
     */
    private void setAction(Button button, CharSequence action) {
        button.setText(action);
        button.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
        mActionBar.setVisibility(hasActionButton() ? View.VISIBLE : View.GONE);
    }

    public boolean hasActionButton() {
        // True while at least one of the two buttons is visible.
        return mPositiveAction.getVisibility() == View.VISIBLE
                || mNegativeAction.getVisibility() == View.VISIBLE;
    }

    /**
     * The listener replaces the default close; it has to close the dialog itself.
     */
    public BaseDialog positiveActionClickListener(View.OnClickListener listener) {
        // Passing null restores the default close behaviour described in the constructor.
        mPositiveListener = listener;
        return this;
    }

    public BaseDialog negativeActionClickListener(View.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }

    public BaseDialog canceledOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Keeps what a dialog is made of, so that it can be built again (also from a Parcel).
     * Subclasses add their own state through onBuild and the two parcel hooks.
     */
    public static class Builder implements Parcelable {
        /**
         * The dialog from the last build call, or null before the first one.
         */
        protected BaseDialog mBaseDialog;
        protected int mTheme;
        protected CharSequence mTitle;
        /**
         * Only the layout id is parcelled. A content View set here is lost when the Builder is
         * rebuilt from a Parcel.
         */
        protected View mContentView;
        protected int mContentViewId;

        public Builder(int theme) {
            mTheme = theme;
        }

        /**
         * The reads must follow the order of writeToParcel: theme, title, layout id, then the
         * subclass's own fields.
         */
        protected Builder(Parcel in) {
            mTheme = in.readInt();
            mTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            mContentViewId = in.readInt();
            onReadFromParcel(in);
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder contentView(View view) {
            mContentView = view;
            return this;
        }

        public Builder contentView(int layoutId) {
            mContentViewId = layoutId;
            return this;
        }

        public BaseDialog build(Context context) {
            mBaseDialog = onBuild(context, mTheme);
            // A null title is set as well. This hides the title bar unless an icon is added later.
            mBaseDialog.title(mTitle);
            // A content View wins over a layout id; with neither set, the dialog keeps an empty
            // content area.
            if (mContentView != null) {
                mBaseDialog.contentView(mContentView);
            } else if (mContentViewId != 0) {
                mBaseDialog.contentView(mContentViewId);
            }
            return mBaseDialog;
        }

        protected BaseDialog onBuild(Context context, int theme) {
            // Subclass Builders override this to create their own dialog class with the stored
            // theme.
            return new BaseDialog(context, theme);
        }

        protected void onReadFromParcel(Parcel in) {
        }

        protected void onWriteToParcel(Parcel dest, int flags) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes theme, title and layout id, then the subclass's own fields, in the order the
            // Parcel constructor reads them.
            dest.writeInt(mTheme);
            TextUtils.writeToParcel(mTitle, dest, flags);
            dest.writeInt(mContentViewId);
            onWriteToParcel(dest, flags);
        }
    }
}
