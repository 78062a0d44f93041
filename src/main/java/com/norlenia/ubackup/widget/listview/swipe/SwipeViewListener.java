package com.norlenia.ubackup.widget.listview.swipe;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Supplies the part of an item that moves and its reveal widths in pixels, and is told about drag
 * progress. A reveal width of 0 keeps that side from opening on a slow release.
 */
public interface SwipeViewListener {

    /**
     * Called to get the view to move when user moves
     *
     * @param currentView the item view being touched
     */
    View getSwipeView(@NonNull View currentView);

    /**
     * Called to get the left view width
     *
     * @param currentView the item view being touched
     */
    int getSwipeLeftWidth(@NonNull View currentView);

    /**
     * Called to get the right view width
     *
     * @param currentView the item view being touched
     */
    int getSwipeRightWidth(@NonNull View currentView);

    /**
     * Called when the user starts swiping (moves horizontally the finger / move the mouse).
     *
     * @param currentView the item view being touched
     */
    void onStartSwipe(@NonNull View currentView, int position, boolean toLeft);

    /**
     * Called when the user moves.
     *
     */
    void move(@NonNull View currentView, int moveValue, boolean toRight);

    /**
     * Called when the snap-back animation of an item ends.
     */
    void afterCancelSwipe(@NonNull View currentView, int position);
}
