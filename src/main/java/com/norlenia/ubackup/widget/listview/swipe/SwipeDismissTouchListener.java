/*
 * Extends the swipe listener so that each row flung off the screen is then shrunk to almost no
 * height, and the callback hears about all of them at once. afterViewFling records each row and
 * its position and starts a height animation. A shared counter of running animations makes
 * finishDismiss run when the last one ends. finishDismiss hands the positions to the callback
 * highest first, then resets every recorded row to its resting look and WRAP_CONTENT height.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.ubackup.widget.listview.ListViewWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe listener that can dismiss rows: a flung row collapses to nothing, the callback gets the
 * positions (highest first) once every running collapse has ended, and the rows are then put back
 * at rest so that the list can reuse them.
 */
public class SwipeDismissTouchListener extends SwipeTouchListener {
    @NonNull
    private final OnDismissCallback mCallback;
    /**
     * Taken from the platform's short animation duration resource.
     */
    private final long mDismissAnimationTime;
    private final List<View> mDismissedViews = new ArrayList<>();
    private final List<Integer> mDismissedPositions = new ArrayList<>();
    /**
     * Number of collapse animations still running; rows flung while others are still collapsing
     * join the same batch.
     */
    private int mActiveDismissCount;

    public SwipeDismissTouchListener(@NonNull ListViewWrapper listViewWrapper, @NonNull OnDismissCallback callback) {
        super(listViewWrapper);
        mCallback = callback;
        mDismissAnimationTime = listViewWrapper.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Flings the row at the adapter position off the screen and dismisses it; the row must be
     * visible.
     */
    public void dismiss(int position) {
        fling(position);
    }

    @Override
    protected void afterViewFling(@NonNull final View view, int position) {
        mDismissedViews.add(view);
        mDismissedPositions.add(position);
        mActiveDismissCount++;

        // Height runs from the current height down to 1 px, and the row stays that small until
        // restoreViewPresentation puts WRAP_CONTENT back.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(mDismissAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the new height into the layout params; setLayoutParams
                // requests the relayout that shows it.
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mActiveDismissCount--;
                // Only the end of the last running animation reports the batch, so rows flung at 2
                // and then 5 give a single callback.
                if (mActiveDismissCount == 0) {
                    finishDismiss();
                }
            }
        });
        animator.start();
    }

    private void finishDismiss() {
        // Descending order lets the callback remove items one by one without shifting the ones
        // still to remove: with 2 and 5, removing 5 first leaves 2 valid.
        Collections.sort(mDismissedPositions, Collections.reverseOrder());
        int[] positions = new int[mDismissedPositions.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = mDismissedPositions.get(i);
        }
        mCallback.onDismiss(getListViewWrapper().getListView(), positions);

        // Rows are reset only after the callback has run, and then both lists are emptied for the
        // next batch.
        for (View view : mDismissedViews) {
            restoreViewPresentation(view);
        }
        mDismissedViews.clear();
        mDismissedPositions.clear();
    }

    @Override
    protected void restoreViewPresentation(@NonNull View view) {
        super.restoreViewPresentation(view);
        if (view instanceof SwipeMultiView) {
            ((SwipeMultiView) view).restoreViewPresentation();
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Undoes the fixed height the collapse left, so a reused row measures to its content
        // again.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
    }
}
