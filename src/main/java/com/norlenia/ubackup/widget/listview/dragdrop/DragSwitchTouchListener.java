/*
 * Drag and drop of list rows. The host forwards each touch event to onTouchEvent and calls
 * dispatchDraw after drawing the list's children. onTouchEvent keeps the last finger position in
 * mLastY, and startDragging needs that value, so a drag can only start between a down and an up. A
 * drag is active while mMobileItemId holds a row id. Each move shifts the hover picture and may
 * swap one neighbour. An OnPreDraw pass then hides the row that now holds the item. Releasing or
 * cancelling restores the row, clears the state and reports the move.
 */
package com.norlenia.ubackup.widget.listview.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.norlenia.ubackup.widget.listview.AdapterViewUtil;
import com.norlenia.ubackup.widget.listview.ListViewWrapper;
import com.norlenia.ubackup.widget.listview.TouchEventHandler;

/**
 * Drag and drop of list rows. startDragging, called while the finger is down (e.g. on a long
 * press), lifts a picture of the row that then follows the finger; passing the middle of a
 * neighbour swaps the two items through the Swappable adapter, which needs stable ids. On release
 * the OnItemMovedListener gets the first and the last position.
 */
public class DragSwitchTouchListener implements TouchEventHandler {
    @NonNull
    private final ListViewWrapper mListViewWrapper;
    @Nullable
    private ListAdapter mAdapter;
    @Nullable
    private OnItemMovedListener mOnItemMovedListener;

    /**
     * -1 means no finger is down. startDragging refuses to start then.
     */
    private float mLastY = -1;
    /**
     * Finger y when the drag began; the hover offset is the current y minus this.
     */
    private float mDragStartY;
    @Nullable
    private BitmapDrawable mHoverDrawable;
    /**
     * Bounds of the row when it was lifted. Each move offsets a fresh copy, so offsets never
     * accumulate.
     */
    private final Rect mHoverStartBounds = new Rect();
    @Nullable
    private View mMobileView;
    /**
     * The item is followed by id, because its position changes with every swap. INVALID_ROW_ID
     * means no drag is running.
     */
    private long mMobileItemId = AdapterView.INVALID_ROW_ID;
    /**
     * Position at lift, compared with the final position when the drag ends.
     */
    private int mOriginalPosition = AdapterView.INVALID_POSITION;

    public DragSwitchTouchListener(@NonNull ListViewWrapper listViewWrapper) {
        mListViewWrapper = listViewWrapper;
    }

    public void setAdapter(@Nullable ListAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * The adapter given by setAdapter, else the list's own.
     */
    @Nullable
    private ListAdapter getAdapter() {
        return mAdapter != null ? mAdapter : mListViewWrapper.getAdapter();
    }

    public void setOnItemMovedListener(@Nullable OnItemMovedListener onItemMovedListener) {
        mOnItemMovedListener = onItemMovedListener;
    }

    /**
     * Does nothing without a touch in progress, while a drag runs, or when the row is not visible.
     */
    public void startDragging(int position) {
        ListAdapter adapter = getAdapter();
        View view = AdapterViewUtil.getViewForPosition(mListViewWrapper, position);
        if (isInteracting() || mLastY < 0 || adapter == null || view == null) {
            return;
        }
        mOriginalPosition = position;
        // The id must identify this item alone; getPositionForId returns the first position whose
        // id matches.
        mMobileItemId = adapter.getItemId(position);
        mMobileView = view;

        // The row is copied into a bitmap, so the picture stays fixed while the real row views get
        // rebound.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        mHoverDrawable = new BitmapDrawable(mListViewWrapper.getResources(), bitmap);
        mHoverStartBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        mHoverDrawable.setBounds(mHoverStartBounds);
        // Start offset is 0, so the picture first covers the row exactly.
        mDragStartY = mLastY;

        // The original row is hidden so only the picture shows. The list then asks its parents not
        // to intercept the rest of the gesture.
        view.setVisibility(View.INVISIBLE);
        mListViewWrapper.requestDisallowInterceptTouchEvent(true);
        mListViewWrapper.invalidate();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mLastY = event.getY();
                if (isInteracting()) {
                    // Example: the row spans 200 to 300, the drag began at y 250 and the finger is
                    // at 310. The offset is 60, the bounds become 260 to 360 and the centre is
                    // 310.
                    Rect bounds = new Rect(mHoverStartBounds);
                    bounds.offset(0, (int) (mLastY - mDragStartY));
                    mHoverDrawable.setBounds(bounds);
                    switchIfNecessary(bounds.centerY());
                    mListViewWrapper.invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel clears mLastY first, so no new drag can start until the next down.
                mLastY = -1;
                if (isInteracting()) {
                    finishDragging();
                    return true;
                }
                return false;
            default:
                // Other actions, such as extra pointers, are consumed only while a drag runs.
                return isInteracting();
        }
    }

    @Override
    public boolean isInteracting() {
        return mMobileItemId != AdapterView.INVALID_ROW_ID;
    }

    /**
     * Draws the lifted row above the list's children.
     */
    public void dispatchDraw(@NonNull Canvas canvas) {
        if (mHoverDrawable != null) {
            mHoverDrawable.draw(canvas);
        }
    }

    /**
     * At most one swap per move event, and the row below is checked first. Example: the item is at
     * position 3 and row 4's top is at 400. A hover centre of 410 swaps 3 and 4; a centre of 390
     * with row 2's bottom at 380 swaps nothing.
     */
    private void switchIfNecessary(int hoverCenterY) {
        ListAdapter adapter = getAdapter();
        int mobilePosition = getPositionForId(mMobileItemId);
        // A negative position means the item's id is no longer in the adapter.
        if (!(adapter instanceof Swappable) || mobilePosition < 0) {
            return;
        }
        // A neighbour counts only when its row is on screen; getViewForPosition returns null
        // otherwise.
        View above = AdapterViewUtil.getViewForPosition(mListViewWrapper, mobilePosition - 1);
        View below = AdapterViewUtil.getViewForPosition(mListViewWrapper, mobilePosition + 1);
        int switchPosition;
        if (below != null && hoverCenterY > below.getTop()) {
            switchPosition = mobilePosition + 1;
        } else if (above != null && hoverCenterY < above.getBottom()) {
            switchPosition = mobilePosition - 1;
        } else {
            return;
        }
        ((Swappable) adapter).swapItems(mobilePosition, switchPosition);

        // The rows are bound again on the next layout: show the old row, hide the item's new one.
        if (mMobileView != null) {
            mMobileView.setVisibility(View.VISIBLE);
        }
        // The swap changes the data, so the list rebinds its rows on the next layout. This
        // one-time listener runs after that layout and before drawing, and hides the row that now
        // holds the item.
        mListViewWrapper.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed before doing anything else, so it runs once per swap.
                mListViewWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                // The drag may have ended before this frame, in which case the rows stay visible.
                if (isInteracting()) {
                    mMobileView = AdapterViewUtil.getViewForPosition(mListViewWrapper, getPositionForId(mMobileItemId));
                    if (mMobileView != null) {
                        mMobileView.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });
    }

    private void finishDragging() {
        // The final position is read while mMobileItemId still holds the item's id.
        int newPosition = getPositionForId(mMobileItemId);
        if (mMobileView != null) {
            mMobileView.setVisibility(View.VISIBLE);
        }
        mMobileView = null;
        mHoverDrawable = null;
        mMobileItemId = AdapterView.INVALID_ROW_ID;
        mListViewWrapper.invalidate();

        // There is no callback when the item is gone or when it ended where it started, as in a
        // drag from 2 to 5 and back to 2.
        if (mOnItemMovedListener != null && newPosition >= 0 && newPosition != mOriginalPosition) {
            mOnItemMovedListener.onItemMoved(mOriginalPosition, newPosition);
        }
        mOriginalPosition = AdapterView.INVALID_POSITION;
    }

    private int getPositionForId(long itemId) {
        // A linear scan over all adapter ids; it returns INVALID_POSITION (-1) when there is no
        // adapter or no match.
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == itemId) {
                    return i;
                }
            }
        }
        return AdapterView.INVALID_POSITION;
    }
}
