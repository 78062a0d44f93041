package com.norlenia.ubackup.widget.listview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.norlenia.ubackup.widget.listview.swipe.ExternalViewListener;
import com.norlenia.ubackup.widget.listview.swipe.SwipeMultiView;

/**
 * Maps between list rows and adapter positions (header rows are not adapter items).
 */
public class AdapterViewUtil {

    /**
     * Adapter position of the row holding view; negative when it is no adapter item.
     */
    public static int getPositionForView(@NonNull ListViewWrapper listViewWrapper, @NonNull View view) {
        return listViewWrapper.getPositionForView(view) - listViewWrapper.getHeaderViewsCount();
    }

    /**
     * The visible row of the adapter position, or null when it is not on screen.
     */
    @Nullable
    public static View getViewForPosition(@NonNull ListViewWrapper listViewWrapper, int position) {
        for (int i = 0; i < listViewWrapper.getChildCount(); i++) {
            View child = listViewWrapper.getChildAt(i);
            if (child != null && getPositionForView(listViewWrapper, child) == position) {
                return child;
            }
        }
        return null;
    }

    /**
     * Fills a (possibly recycled) swipe row: the adapter's view on top, the external view below,
     * both back at rest in case the row was left swiped or flung.
     */
    public static void setSwipeMultiView(@NonNull SwipeMultiView swipeMultiView, @NonNull View primaryView,
                                         @Nullable ExternalViewListener externalViewListener, int position) {
        swipeMultiView.setPrimaryView(primaryView);
        if (externalViewListener != null) {
            View bottomView = externalViewListener.getExternalView(position,
                    swipeMultiView.getBottomView(), swipeMultiView);
            if (bottomView != null && bottomView != swipeMultiView.getBottomView()) {
                swipeMultiView.setBottomView(bottomView);
            }
        }
        primaryView.setTranslationX(0);
        swipeMultiView.restoreViewPresentation();
    }
}
