/*
 * Holds up to two optional ItemActionLayout strips behind a list row, one on the left and one on
 * the right. The setters swap a strip in as a child. setTransWidth hands the current swipe
 * distance to one strip and zeroes the other. The width getters and setActionText act on whichever
 * strips exist.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BottomHiddenView extends RelativeLayout {

    private ItemActionLayout mBottomLeftView;
    private ItemActionLayout mBottomRightView;

    public BottomHiddenView(Context context) {
        super(context);

    }

    public ItemActionLayout getBottomLeftView() {
        return mBottomLeftView;
    }

    /**
     * An earlier left strip is removed before the new one is added, so there is never more than
     * one left strip; passing the same instance again removes it and re-adds it.
     */
    public void setBottomLeftView(@NonNull ItemActionLayout layout) {
        if (mBottomLeftView != null) {
            removeView(mBottomLeftView);
        }
        mBottomLeftView = layout;
        addView(mBottomLeftView);
    }

    public ItemActionLayout getBottomRightView() {
        return mBottomRightView;
    }

    public void setBottomRightView(@NonNull ItemActionLayout layout) {
        if (mBottomRightView != null) {
            removeView(mBottomRightView);
        }
        mBottomRightView = layout;
        addView(mBottomRightView);
    }

    /**
     * Only one side gets the distance at a time: setTransWidth(false, 120) gives the left strip 0
     * and the right strip 120, and a missing strip is skipped.
     */
    public void setTransWidth(boolean leftView, int transWidth) {
        if (leftView) {
            if (mBottomLeftView != null) {
                mBottomLeftView.setTransWidth(transWidth);
            }
            if (mBottomRightView != null) {
                mBottomRightView.setTransWidth(0);
            }
        }else {
            if (mBottomLeftView != null) {
                mBottomLeftView.setTransWidth(0);
            }
            if (mBottomRightView != null) {
                mBottomRightView.setTransWidth(transWidth);
            }
        }
    }

    public int getLeftViewWidth() {
        return mBottomLeftView == null ? 0 : mBottomLeftView.getRealWidth();
    }

    public int getRightViewWidth() {
        return mBottomRightView == null ? 0 : mBottomRightView.getRealWidth();
    }

    /**
     * Both strips are searched because DefaultExternalView builds each item into both with the
     * same id; the drawable goes in the top slot and 0 clears it.
     */
    public void setActionText(@IdRes int id, CharSequence text, @DrawableRes int d) {
        if (mBottomLeftView != null) {
            TextView v = mBottomLeftView.findViewById(id);
            if (v != null) {
                v.setText(text);
                v.setCompoundDrawablesWithIntrinsicBounds(0, d, 0, 0);
            }
        }
        if (mBottomRightView != null) {
            TextView v = mBottomRightView.findViewById(id);
            if (v != null) {
                v.setText(text);
                v.setCompoundDrawablesWithIntrinsicBounds(0, d, 0, 0);
            }
        }
    }
}
