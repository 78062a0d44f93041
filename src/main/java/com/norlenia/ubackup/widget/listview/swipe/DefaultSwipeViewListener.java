/*
 * Default SwipeViewListener that acts only on SwipeMultiView rows: the primary view is the part
 * that slides, the swipe widths come from the row's bottom view, and move forwards the offset to a
 * BottomHiddenView. Other row types get a null swipe view and widths of 0, and move ignores them.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.support.annotation.NonNull;
import android.view.View;

public class DefaultSwipeViewListener implements SwipeViewListener {

    @Override
    public void onStartSwipe(@NonNull View v, int position, boolean swipeToLeft) {
        // do nothing
    }

    @Override
    public View getSwipeView(@NonNull View v) {
        if (v instanceof SwipeMultiView) {
            return ((SwipeMultiView) v).getPrimaryView();
        } else {
            return null;
        }
    }

    @Override
    public void afterCancelSwipe(@NonNull View v, int position) {
        // do nothing
    }

    /**
     * This is the left strip's width when the bottom view is a BottomHiddenView, or the bottom
     * view's full width otherwise.
     */
    @Override
    public int getSwipeLeftWidth(@NonNull View v) {
        int w = 0;
        if (v instanceof SwipeMultiView) {
            SwipeMultiView smv = (SwipeMultiView) v;
            w = smv.getSwipeLeftWidth();
        }
        return w;
    }

    @Override
    public int getSwipeRightWidth(@NonNull View v) {
        int w = 0;
        if (v instanceof SwipeMultiView) {
            SwipeMultiView smv = (SwipeMultiView) v;
            w = smv.getSwipeRightWidth();
        }
        return w;
    }

    /**
     * toRight decides which strip gets trans. The other strip is set to 0.
     */
    @Override
    public void move(@NonNull View v, int trans, boolean toRight) {
        if (v instanceof SwipeMultiView) {
            View bottomView = ((SwipeMultiView) v).getBottomView();
            if (bottomView instanceof BottomHiddenView) {
                ((BottomHiddenView) bottomView).setTransWidth(toRight, trans);
            }
        }
    }

}
