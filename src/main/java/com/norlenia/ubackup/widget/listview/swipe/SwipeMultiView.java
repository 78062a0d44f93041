/*
 * Stacks a list row's content view over a bottom view that swiping reveals, all inside one
 * FrameLayout. The bottom view is always inserted at index 0, so it is drawn beneath the primary
 * view. Checked-state and multi-choice animation calls go to the primary view when it supports
 * them and do nothing otherwise.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.norlenia.ubackup.widget.listview.choice.OnMultipleChoiceListener;

public class SwipeMultiView extends FrameLayout implements Checkable, OnMultipleChoiceListener {

    @Nullable
    private View mPrimaryView;

    @Nullable
    private View mBottomView;

    public SwipeMultiView(Context context) {
        super(context);
    }

    /**
     * Setting the same instance again does nothing; a different view replaces the old child and
     * fills the frame.
     */
    public void setPrimaryView(@NonNull View primaryView) {
        if (mPrimaryView != primaryView) {
            if (mPrimaryView != null) {
                removeView(mPrimaryView);
            }
            mPrimaryView = primaryView;
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            addView(mPrimaryView, layoutParams);
        }

    }

    /**
     * Passing true with 0 zeroes the left strip and also resets the right strip to 0, so both
     * sides return to rest.
     */
    public void restoreViewPresentation() {
        if (mBottomView != null && mBottomView instanceof BottomHiddenView) {
            ((BottomHiddenView)mBottomView).setTransWidth(true, 0);
        }
    }

    public void setBottomView(@NonNull View bottomView) {
        if (mBottomView != null) {
            removeView(mBottomView);
        }
        mBottomView = bottomView;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Index 0 puts the bottom view first in drawing order, under the primary view, whichever
        // setter is called first.
        addView(mBottomView, 0, layoutParams);
    }

    /**
     * Same as above, but with layout params supplied by the caller.
     */
    public void setBottomView(@NonNull View bottomView, LayoutParams layoutParams) {
        if (mBottomView != null) {
            removeView(mBottomView);
        }
        mBottomView = bottomView;
        addView(mBottomView, 0, layoutParams);
    }

    @Nullable
    public View getPrimaryView() {
        return mPrimaryView;
    }

    @Nullable
    public View getBottomView() {
        return mBottomView;
    }

    /*package*/ int getSwipeLeftWidth() {
        // A BottomHiddenView reports only its left strip; any other bottom view counts with its
        // whole laid-out width, which is 0 before layout.
        return mBottomView == null ? 0 :
                ((mBottomView instanceof BottomHiddenView)
                ? ((BottomHiddenView)mBottomView).getLeftViewWidth()
                : mBottomView.getWidth());
    }

    /*package*/ int getSwipeRightWidth() {
        return mBottomView == null ? 0 :
                ((mBottomView instanceof BottomHiddenView)
                ? ((BottomHiddenView)mBottomView).getRightViewWidth()
                : mBottomView.getWidth());
    }

    @Override
    public void setChecked(boolean checked) {
        if (mPrimaryView != null && mPrimaryView instanceof Checkable) {
            ((Checkable)mPrimaryView).setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        // Returns false when there is no primary view or when it is not Checkable.
        return mPrimaryView != null && mPrimaryView instanceof Checkable &&
                ((Checkable)mPrimaryView).isChecked();
    }

    @Override
    public void toggle() {
        if (mPrimaryView != null && mPrimaryView instanceof Checkable) {
            ((Checkable)mPrimaryView).toggle();
        }
    }

    @Override
    public void startMultiChoiceAnimator() {
        if (mPrimaryView != null && mPrimaryView instanceof OnMultipleChoiceListener) {
            ((OnMultipleChoiceListener)mPrimaryView).startMultiChoiceAnimator();
        }
    }

    @Override
    public void exitMultiChoiceAnimator() {
        if (mPrimaryView != null && mPrimaryView instanceof OnMultipleChoiceListener) {
            ((OnMultipleChoiceListener)mPrimaryView).exitMultiChoiceAnimator();
        }
    }

}
