/*
 * Extends a ListView so that touch gestures can be handed to an optional drag-and-switch handler
 * or an optional swipe handler, and adds an edit (choice) mode, scroll-event fan-out, an insert
 * slide-in animation and a switch that suspends redraw and layout. dispatchTouchEvent offers each
 * new event to the drag handler first and then to the swipe handler. The first one that reports it
 * is interacting is stored as the owner of the gesture, and the ListView itself is sent a cancel.
 * Later events go through onTouchEvent to that owner until ACTION_UP or ACTION_CANCEL clears it.
 * Edit state and the isScrolling flag, which MyOnScrollListener keeps, both send events straight
 * to the ListView without reaching either handler. The handlers reach this view only through
 * mListViewWrapper.
 */
package com.norlenia.ubackup.widget.listview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.ColorUtil;
import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;
import com.norlenia.ubackup.widget.listview.dragdrop.DragSwitchTouchListener;
import com.norlenia.ubackup.widget.listview.dragdrop.OnItemMovedListener;
import com.norlenia.ubackup.widget.listview.item.OnDividerInsetListener;
import com.norlenia.ubackup.widget.listview.swipe.DefaultSwipeViewListener;
import com.norlenia.ubackup.widget.listview.swipe.OnDismissCallback;
import com.norlenia.ubackup.widget.listview.swipe.SwipeDismissTouchListener;
import com.norlenia.ubackup.widget.listview.swipe.SwipeTouchListener;
import com.norlenia.ubackup.widget.listview.swipe.SwipeableManager;

import java.util.Collection;
import java.util.HashSet;

public class ZeusisListView extends ListView implements OnDividerInsetListener{
    public static final String TAG = "ZeusisListView";
    /**
     * Read once when the class loads, so changing the log level for TAG afterwards does not change
     * this flag.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Called from MyOnItemClickListener after a row click while a choice mode is active, with the
     * check state that the row has after the click.
     */
    public interface OnItemCheckedStateListener {
        void onItemCheckChanged(int position, boolean checked);
    }
    
    /**
     * Client listener. The listener ListView actually calls is mMyItemClickListener, installed in
     * the constructor, which forwards here.
     */
    private AdapterView.OnItemClickListener           mOnItemClickListener;
    /**
     * Non-null only after enableDragAndSwitch and before disableDragAndSwitch. Null means dragging
     * is off, and every drag-related call here becomes a no-op.
     */
    private DragSwitchTouchListener                   mDragSwitchTouchListener;

    /**
     * Gives the drag and swipe listeners access to this view; each method delegates to the method
     * of the same name on this list. setOnScrollListener goes through this class's override, so a
     * listener registered here joins the fan-out set instead of replacing the internal scroll
     * listener.
     */
    private ListViewWrapper                           mListViewWrapper   = new ListViewWrapper() {

                                          @Override
                                          @NonNull
                                          public ViewGroup getListView() {
                                              return ZeusisListView.this;
                                          }

                                          @Override
                                          public int getCount() {
                                              return ZeusisListView.this.getCount();
                                          }

                                          @Override
                                          public int getHeaderViewsCount() {
                                              return ZeusisListView.this.getHeaderViewsCount();
                                          }

                                          @Override
                                          public int getFirstVisiblePosition() {
                                              return ZeusisListView.this.getFirstVisiblePosition();
                                          }

                                          @Override
                                          public int getLastVisiblePosition() {
                                              return ZeusisListView.this.getLastVisiblePosition();
                                          }

                                          @Override
                                          public int getChildCount() {
                                              return ZeusisListView.this.getChildCount();
                                          }

                                          @Override
                                          public View getChildAt(int index) {
                                              return ZeusisListView.this.getChildAt(index);
                                          }

                                          @Override
                                          public int getPositionForView(View view) {
                                              return ZeusisListView.this.getPositionForView(view);
                                          }

                                          @Override
                                          public ListAdapter getAdapter() {
                                              return ZeusisListView.this.getAdapter();
                                          }

                                          @Override
                                          public int getWidth() {
                                              return ZeusisListView.this.getWidth();
                                          }

                                          @Override
                                          public int getHeight() {
                                              return ZeusisListView.this.getHeight();
                                          }

                                          @Override
                                          public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                                              ZeusisListView.this.requestDisallowInterceptTouchEvent(disallowIntercept);
                                          }

                                          @Override
                                          public void setOnScrollListener(OnScrollListener onScrollListener) {
                                              ZeusisListView.this.setOnScrollListener(onScrollListener);
                                          }

                                          @Override
                                          public int computeVerticalScrollOffset() {
                                              return ZeusisListView.this.computeVerticalScrollOffset();
                                          }

                                          @Override
                                          public int computeVerticalScrollExtent() {
                                              return ZeusisListView.this.computeVerticalScrollExtent();
                                          }

                                          @Override
                                          public int computeVerticalScrollRange() {
                                              return ZeusisListView.this.computeVerticalScrollRange();
                                          }

                                          @Override
                                          public void smoothScrollBy(int distance, int duration) {
                                              ZeusisListView.this.smoothScrollBy(distance, duration);
                                          }

                                          @Override
                                          public Context getContext() {
                                              return ZeusisListView.this.getContext();
                                          }

                                          @Override
                                          public Resources getResources() {
                                              return ZeusisListView.this.getResources();
                                          }

                                          @Override
                                          public void invalidate() {
                                              ZeusisListView.this.invalidate();
                                          }

                                          @Override
                                          public void postInvalidate() {
                                              ZeusisListView.this.postInvalidate();
                                          }

                                          @Override
                                          public ViewTreeObserver getViewTreeObserver() {
                                              return ZeusisListView.this.getViewTreeObserver();
                                          }
                                      };

    /**
     * The adapter exactly as the client passed it, kept separately from getAdapter() because
     * ListView may wrap it when headers or footers exist. The edit-mode calls test this object for
     * OnEditStateChangeListener.
     */
    private ListAdapter                               mAdapter;

    /**
     * Remembered so that a swipe listener created later by enableSwipeDismiss or
     * enableSwipeNonDismiss also receives it.
     */
    private SwipeableManager mSwipeableManager;

    private OnItemCheckedStateListener mOnItemCheckedStateListener;
    /**
     * Registered with the superclass once, in the constructor. Clients never replace it; they are
     * added to its set instead.
     */
    @NonNull
    private final MyOnScrollListener mMyOnScrollListener = new MyOnScrollListener();
    /**
     * Either a SwipeDismissTouchListener or the anonymous non-dismissing subclass; null means
     * swiping is off.
     */
    @Nullable
    private SwipeTouchListener mSwipeTouchListener;

    /**
     * While true, both touch methods pass events straight to ListView, so neither drag nor swipe
     * can start.
     */
    private boolean                                   mIsEditState;

    private final AdapterView.OnItemClickListener     mMyItemClickListener       = new MyOnItemClickListener();

    /**
     * Try to handle touch event: DragSwitchTouchListener(Priority 1st) or
     * SwipeTouchListener(Priority 2nd).
     * And it is the currently handling touch event handler.
     * Once touch event is handled, it doesn't pass through to ListView.
     */
    @Nullable
    private TouchEventHandler                         mCurrentHandlingTouchEventHandler;

    /**
     * Once touch event is handled by other, this field will be set return true
     * until ACTION_UP or ACTION_CANCEL.
     */
    private boolean                                   firstTimeInteracting;

    /**
     * Kept so that a drag listener created later by enableDragAndSwitch receives it.
     */
    private OnItemMovedListener mOnItemMovedListener;
    /**
     * Written only by MyOnScrollListener. While true, dispatchTouchEvent skips both handlers, so a
     * scroll or fling in progress cannot turn into a drag or a swipe.
     */
    private boolean isScrolling;

    public ZeusisListView(Context context) {
        this(context, null);
    }

    public ZeusisListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ZeusisListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls the superclass setter because this class's override only adds to the fan-out set;
        // the internal listener has to be the one ListView itself calls.
        super.setOnScrollListener(mMyOnScrollListener);
        // Also set through super, since the override only stores the client listener.
        super.setOnItemClickListener(mMyItemClickListener);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter;
        // Keeps an existing drag listener pointed at the same adapter as the list.
        if (mDragSwitchTouchListener != null) {
            mDragSwitchTouchListener.setAdapter(adapter);
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // A null listener is ignored. A listener that is already registered is not added twice,
        // because the set is a HashSet. There is no way to remove one.
        if (onScrollListener != null) {
            mMyOnScrollListener.addOnScrollListener(onScrollListener);
        }
    }

    /**
     *
     * @param position
     *            Position of view to start dragging, starting at 0.
     */
    public void startDragging(int position) {
        // Dragging starts only when drag is enabled and the row at position is not swiped open (or
        // swiping is off); in every other case the call does nothing.
        if ((mSwipeTouchListener == null || !mSwipeTouchListener.isOpen(position)) && mDragSwitchTouchListener != null) {
            mDragSwitchTouchListener.startDragging(position);
        }
    }

    /**
     *
     * @param onItemMovedListener
     *            A OnItemMovedListener.
     */
    public void setOnItemMovedListener(@Nullable OnItemMovedListener onItemMovedListener) {
        mOnItemMovedListener = onItemMovedListener;
        if (mDragSwitchTouchListener != null) {
            mDragSwitchTouchListener.setOnItemMovedListener(onItemMovedListener);
        }
    }

    public void setSwipeableManager(SwipeableManager swipeableManager){
        mSwipeableManager = swipeableManager;
        if (mSwipeTouchListener != null) {
            mSwipeTouchListener.setSwipeableManager(swipeableManager);
        }
    }

    /**
     * Enable drag and switch.
     *
     * @see #setOnItemMovedListener(OnItemMovedListener)
     * @see #disableDragAndSwitch()
     */
    public void enableDragAndSwitch() {
        // Each call replaces any earlier drag listener with a new one bound to the wrapper, so
        // drag state held by the old listener is lost.
        mDragSwitchTouchListener = new DragSwitchTouchListener(mListViewWrapper);
        if (mOnItemMovedListener != null) {
            mDragSwitchTouchListener.setOnItemMovedListener(mOnItemMovedListener);
        }
    }

    /**
     * @see #enableDragAndSwitch()
     */
    public void disableDragAndSwitch() {
        mDragSwitchTouchListener = null;
    }

    /**
     *
     * @param onDismissCallback
     *            An OnDismissCallback instance.
     */
    public void enableSwipeDismiss(@NonNull OnDismissCallback onDismissCallback) {
        // Acts only when no swipe listener exists. If one is already set, including one from
        // enableSwipeNonDismiss, the call has no effect and the given callback is not used.
        if (mSwipeTouchListener == null) {
            mSwipeTouchListener = new SwipeDismissTouchListener(mListViewWrapper, onDismissCallback);
            mSwipeTouchListener.setSwipeViewListener(new DefaultSwipeViewListener());
            if (mSwipeableManager != null){
                mSwipeTouchListener.setSwipeableManager(mSwipeableManager);
            }
        }
    }

    public void disableSwipe(){
        // Puts any open row back before dropping the listener, so no row is left displaced with
        // nothing able to close it.
        swipeRestore();
        mSwipeTouchListener = null;
    }

    public void swipeRestore(){
        if (mSwipeTouchListener != null) {
            mSwipeTouchListener.restoreCurrentView();
        }
    }

    @Deprecated
    public void enableSwipeNonDismiss() {
        // Unlike enableSwipeDismiss, this replaces any existing swipe listener unconditionally.
        // Flinging a row has no follow-up action here.
        mSwipeTouchListener = new SwipeTouchListener(mListViewWrapper) {
            @Override
            protected void afterViewFling(@NonNull View view, int viewPosition) {
                // nothing
            }
        };
        mSwipeTouchListener.setSwipeViewListener(new DefaultSwipeViewListener());
        if (mSwipeableManager != null){
            mSwipeTouchListener.setSwipeableManager(mSwipeableManager);
        }
    }

    /**
     * Dismiss one item on ListView.
     *
     * @param viewIndex
     *            Position of view to dismiss.
     */
    public void dismiss(int viewIndex) {
        // Does nothing when swiping is off or when the current swipe listener is the
        // non-dismissing kind.
        if (mSwipeTouchListener != null && mSwipeTouchListener instanceof SwipeDismissTouchListener) {
            ((SwipeDismissTouchListener) mSwipeTouchListener).dismiss(viewIndex);
        }
    }

    public boolean isSwipeOpen(int viewIndex){
        // Reports false when swiping is off.
        return mSwipeTouchListener != null ? mSwipeTouchListener.isOpen(viewIndex) : false;
    }

    public boolean isSwipeOpen(){
        return mSwipeTouchListener != null ? mSwipeTouchListener.isOpen() : false;
    }

    public int getSwipeOpenPosition(){
        // Returns ListView.INVALID_POSITION when swiping is off.
        return mSwipeTouchListener != null ? mSwipeTouchListener.getOpenPosition() : ListView.INVALID_POSITION;
    }

    public void setSwapeInteractingByCancel(boolean isInteracting){
        if (mSwipeTouchListener != null) {
            mSwipeTouchListener.setInteractingByCancel(isInteracting);
        }
    }

    public void setSwipeOrientation(short orientation) {
        if (mSwipeTouchListener != null) {
            mSwipeTouchListener.setSwipeOrientation(orientation);
        }
    }

    public boolean isHandled(){
        if (DEBUG) {
            Log.d(TAG, "isHandled(), mCurrentHandlingTouchEventHandler != null:" + (mCurrentHandlingTouchEventHandler != null)
                    + " mDragSwitchTouchListener != null:" + (mDragSwitchTouchListener != null) 
                    + " this.mDragSwitchTouchListener.isInteracting():"
                    + (mDragSwitchTouchListener != null && this.mDragSwitchTouchListener.isInteracting()));
        }
        // Also true when the drag listener is interacting but has not yet been stored as the
        // owner, which happens during its first dispatchTouchEvent pass.
        return mCurrentHandlingTouchEventHandler != null ||
                (mDragSwitchTouchListener != null && this.mDragSwitchTouchListener.isInteracting());
    }

    /**
     * Multiple check mode. Clear all check state.
     */
    public void startMultipleChoice() {
        startEdit(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Single check mode. Clear all check state.
     */
    public void startSingleChoice() {
        startEdit(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Exit edit mode, clear check state.
     */
    public void exitChoiceState() {
        exitEdit();
    }

    public boolean isEditState() {
        return mIsEditState;
    }

    public void startEdit() {
        startEdit(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * The mode is set before clearChoices so that checks left from an earlier session are dropped
     * under the new mode. The flag is raised before the adapter is told, so the adapter sees
     * isEditState() as true.
     */
    private void startEdit(int choiceMode) {
        setChoiceMode(choiceMode);
        clearChoices();
        mIsEditState = true;
        if (mAdapter instanceof OnEditStateChangeListener) {
            ((OnEditStateChangeListener) mAdapter).startEdit();
        }
    }

    public void exitEdit() {
        // The flag is cleared first so the touch routing returns to the handlers, and choices are
        // cleared before the mode goes to NONE.
        mIsEditState = false;
        clearChoices();
        setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (mAdapter instanceof OnEditStateChangeListener) {
            ((OnEditStateChangeListener) mAdapter).exitEdit();
        }
    }

    public void insertAnimator(int position) {
        // The item id is captured now, before the next layout. The row is found again by this id
        // on the next pre-draw, so the adapter ids need to tell items apart for the right row to
        // slide in. The position is taken in getAdapter() terms, so it includes header rows.
        long transViewId = getAdapter().getItemId(position);
        getViewTreeObserver().addOnPreDrawListener(new InsertAnimateOnPreDrawListener(transViewId));
    }

    @Override
    public void inset(int left, int top, int right, int bottom) {
        Context context = getContext();
        // The divider is the list divider color inset by the given pixel amounts on each side.
        InsetDrawable inset = new InsetDrawable(new ColorDrawable(ColorUtil.getColor(context, R.color.divider_list_view)), left, top, right, bottom);
        setDivider(inset);
        // Must follow setDivider, because ListView resets the divider height from the drawable
        // whenever a divider is set.
        setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height_list_view));
    }

    @Nullable
    private View getViewForId(long transViewId) {
        ListAdapter adapter = getAdapter();
        if (transViewId != -1L && adapter != null) {
            int position = getFirstVisiblePosition();
            View child = null;
            for (int i = 0; i < getChildCount() && child == null; position++, i++) {
                if (position - getHeaderViewsCount() >= 0) {
                    long id = adapter.getItemId(position);
                    if (id == transViewId) {
                        child = getChildAt(i);
                    }
                }
            }
            return child;
        } else {
            return null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        if (mIsEditState) {
            return super.dispatchTouchEvent(event);
        }
        // Once a handler owns the gesture, every event goes to onTouchEvent, which feeds that
        // handler and ends ownership on ACTION_UP or ACTION_CANCEL.
        if (mCurrentHandlingTouchEventHandler != null && firstTimeInteracting) {
            return onTouchEvent(event);
        }
        if (isScrolling) {
            return super.dispatchTouchEvent(event);
        }
        boolean handled = false;
        if (mDragSwitchTouchListener != null) {
            // The drag listener sees every event first. Its return value is ignored; only
            // isInteracting decides whether it takes the gesture.
            mDragSwitchTouchListener.onTouchEvent(event);
            firstTimeInteracting = mDragSwitchTouchListener.isInteracting();
            if (firstTimeInteracting) {
                mCurrentHandlingTouchEventHandler = mDragSwitchTouchListener;
                // The swipe listener gets a cancel so that any partial swipe it was tracking is
                // reset before the drag takes over.
                sendCancelEvent(mSwipeTouchListener, event);
            }
        }
        // The swipe listener is consulted only when dragging did not claim the gesture. Its return
        // value counts toward the result even when it does not start interacting.
        if (mCurrentHandlingTouchEventHandler == null && mSwipeTouchListener != null) {
            handled |= mSwipeTouchListener.onTouchEvent(event);
            firstTimeInteracting = mSwipeTouchListener.isInteracting();
            if (firstTimeInteracting) {
                mCurrentHandlingTouchEventHandler = mSwipeTouchListener;
            }
        }
        if (firstTimeInteracting) {
            // A handler took over the gesture, so cancel the ListView's own touch handling.
            MotionEvent cancelEvent = null;
            try {
                cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                // The cancel goes to super.onTouchEvent rather than to this class's onTouchEvent,
                // which would forward it to the new owner and clear ownership right after it was
                // set.
                super.onTouchEvent(cancelEvent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cancelEvent != null) {
                    cancelEvent.recycle();
                }
            }
        }
        if (!handled) {
            // When a handler has claimed the gesture, the event is reported as consumed and is not
            // passed to the children or to ListView.
            handled = firstTimeInteracting || super.dispatchTouchEvent(event);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean handled = false;
        if (mIsEditState) {
            return super.onTouchEvent(event);
        }
        if (mCurrentHandlingTouchEventHandler != null && firstTimeInteracting) {
            // The owner receives this event before ownership is cleared below, so it also sees the
            // final ACTION_UP or ACTION_CANCEL.
            mCurrentHandlingTouchEventHandler.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            firstTimeInteracting = false;
            mCurrentHandlingTouchEventHandler = null;
        }
        // While a handler still owns the gesture, ListView is skipped and true is returned. Once
        // ownership has been cleared, including for the closing up or cancel event, ListView
        // processes the event.
        if (mCurrentHandlingTouchEventHandler != null && firstTimeInteracting || super.onTouchEvent(event)) {
            handled = true;
        }
        return handled;
    }

    private void sendCancelEvent(@Nullable TouchEventHandler receivedEventListener, @NonNull MotionEvent motionEvent) {
        if (receivedEventListener != null) {
            //If another has intercept touch event's, send CANCEL
            MotionEvent cancelEvent = null;// Send cancel to onTouch.
            try {
                // A copy is taken so the event still being dispatched keeps its real action. The
                // copy is recycled in finally even if the listener throws. A null listener makes
                // the whole method a no-op.
                cancelEvent = MotionEvent.obtain(motionEvent);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                receivedEventListener.onTouchEvent(cancelEvent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cancelEvent != null) {
                    cancelEvent.recycle();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragSwitchTouchListener != null) {
            // Called after the children are drawn, so anything the drag listener draws appears on
            // top of the rows.
            mDragSwitchTouchListener.dispatchDraw(canvas);
        }
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Only stores the client listener; the listener registered with ListView stays
        // mMyItemClickListener.
        mOnItemClickListener = listener;
    }

    public void setOnItemCheckedStateListener(OnItemCheckedStateListener l) {
        mOnItemCheckedStateListener = l;
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView has already updated the row's check state before calling click listeners,
            // so isItemChecked below returns the state after this click. The client listener runs
            // first.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
            if (getChoiceMode() != CHOICE_MODE_NONE) {
                if (mOnItemCheckedStateListener != null) {
                    mOnItemCheckedStateListener.onItemCheckChanged(position, isItemChecked(position));
                    // Redraws the clicked row so its new check state shows. This only happens when
                    // a check listener is set.
                    view.invalidate();
                }
            }
        }
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * A HashSet, so duplicate registrations collapse and the order of notification is not
         * defined.
         */
        private final Collection<OnScrollListener> mOnScrollListeners = new HashSet<>();

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Client listeners are notified before isScrolling changes.
            for (AbsListView.OnScrollListener onScrollListener : mOnScrollListeners) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
            switch (scrollState) {
                case SCROLL_STATE_IDLE:{
                    isScrolling = false;
                    break;
                }
                case SCROLL_STATE_TOUCH_SCROLL:
                case SCROLL_STATE_FLING:{
                    // When a scroll or fling starts, any row left swiped open is put back, so an
                    // open row never scrolls away in its displaced state.
                    isScrolling = true;
                if (mSwipeTouchListener != null) {
                    mSwipeTouchListener.restoreCurrentView();
                }
                    break;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (AbsListView.OnScrollListener onScrollListener : mOnScrollListeners) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        public void addOnScrollListener(@NonNull AbsListView.OnScrollListener onScrollListener) {
            mOnScrollListeners.add(onScrollListener);
        }
    }

    private class InsertAnimateOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        /**
         * Id of the row to animate, taken from the adapter when insertAnimator was called.
         */
        private long mTransViewId;

        InsertAnimateOnPreDrawListener(long transViewId) {
            mTransViewId = transViewId;
        }

        @Override
        public boolean onPreDraw() {
            // Removed first so the animation runs on only one frame, even though layout can
            // trigger many pre-draw passes.
            getViewTreeObserver().removeOnPreDrawListener(this);
            View v = getViewForId(mTransViewId);
            if (v != null) {
                // The row starts shifted right by its own width, fully off its slot, and slides
                // back to 0 over 300 ms. If the row is not visible, nothing animates. Returning
                // true lets the frame draw.
                ObjectAnimator anim = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, new float[] { v.getWidth(), 0 });
                anim.setDuration(300);
                anim.start();
            }
            return true;
        }
    }

    /**
     * While true, invalidate and layoutChildren are skipped. Requests made during that time are
     * dropped, not queued, so the caller has to trigger a redraw or relayout after setting it back
     * to false.
     */
    private boolean stopRefresh = false;

    public void setStopRefresh(boolean stopRefresh) {
        this.stopRefresh = stopRefresh;
    }

    @Override
    public void invalidate() {
        if (!stopRefresh) {
            super.invalidate();
        }
    }

    @Override
    protected void layoutChildren() {
        if (!stopRefresh) {
            super.layoutChildren();
        }
    }
}
