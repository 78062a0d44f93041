/*
 * Turns touch events on list items into horizontal swipes that slide an item aside to reveal
 * content next to it, tracking a single current item. onTouchEvent sends each action to a handler.
 * A down picks the touched child and records its start point and swipe widths. Moves translate the
 * swipe view once the slop is crossed, and up or cancel decides whether to animate the item open
 * or back to rest. The current view, position, open state and resting offset persist between
 * gestures, while reset clears only the per-gesture tracker and flags. An optional
 * SwipeViewListener supplies the moving view and widths and hears every translation; an optional
 * SwipeableManager decides per item whether a swipe may move it.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ListView;

import com.norlenia.ubackup.widget.anim.AnimationUtil;
import com.norlenia.ubackup.widget.listview.AdapterViewUtil;
import com.norlenia.ubackup.widget.listview.ListViewWrapper;
import com.norlenia.ubackup.widget.listview.TouchEventHandler;

public abstract class SwipeTouchListener implements TouchEventHandler {
    /**
     * Values for setSwipeOrientation; they decide for which drag direction the list's parent is
     * asked to stop intercepting touches during a swipe.
     */
    public static final short SWIPE_ALL = 0;
    public static final short SWIPE_LEFT = 1;
    public static final short SWIPE_RIGHT = 2;
    private static final String ALPHA = "alpha";
    private static final String TRANSLATION_X = "translationX";
    public static final long ANIMATOR_TIME = 200;
    /**
     * Multiplies the platform minimum fling velocity so only clearly fast flicks count as flings;
     * for example a platform minimum of 50 px/s becomes 800 px/s here.
     */
    private static final int MIN_FLING_VELOCITY_FACTOR = 16;
    /**
     * LEFT_OPEN means the item rests translated to the right by the left width; RIGHT_OPEN means
     * it rests translated to the left by the right width.
     */
    private static final short STATE_NORMAL = 0;
    private static final short STATE_LEFT_OPEN = 1;
    private static final short STATE_RIGHT_OPEN = 2;

    private short mSwipeOrientation = SWIPE_ALL;

    /**
     * When true, a down on another item while one is open only closes the open item;
     * mIsInteracting then marks that gesture so its up event is consumed.
     */
    private boolean isInteractingByCancel = false;
    private boolean mIsInteracting = false;

    // Cached ViewConfiguration and system-wide constant values
    private final int mSlop;
    /**
     * Lower and upper bounds, in pixels per second, that an up event's horizontal velocity must
     * fall within to count as a fling.
     */
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    @NonNull
    private final ListViewWrapper mListViewWrapper;

    // Fixed properties
    private int mViewWidth = 1;
    // Transient properties
    private float mDownX;
    private float mDownY;
    /**
     * Becomes true only once a drag passes the slop and is mostly horizontal; reset clears it at
     * the end of each gesture.
     */
    private boolean mSwiping;
    @Nullable
    private VelocityTracker mVelocityTracker;
    /**
     * Keeps the last touched position even after its item closes, so open checks must also look at
     * mCurrentSwipeViewState.
     */
    private int mCurrentPosition = ListView.INVALID_POSITION;
    @Nullable
    private View mCurrentView;
    /**
     * The view that is actually translated, which the listener may pick from inside mCurrentView;
     * without a listener it is mCurrentView itself.
     */
    @Nullable
    private View mSwipingView;
    @Nullable
    private SwipeViewListener mSwipeViewListener;
    /**
     * Resting offsets of the two open states, read again at every down; drags beyond them are
     * damped.
     */
    private int mSwipeLeftWidth;
    private int mSwipeRightWidth;
    /**
     * Open state of mCurrentView; with mLastTransX, the offset it rests at, it outlives a single
     * gesture so the next drag continues from the open offset.
     */
    private short mCurrentSwipeViewState;
    // Transient
    private float mLastTransX;
    private boolean mSwipeEnabled = true;
    // If a horizontal scroll container is the nearest ancestor of the swipeable item, then requestDisallowInterceptTouchEvent must be called
    private boolean mParentIsHorizontalScrollContainer;
    /**
     * Zero means no touch child is set; the two setters below turn each other's mode off.
     */
    private int mTouchChildResId;
    private boolean mCanSwipeCurrent;
    @Nullable
    private SwipeableManager mSwipeableManager;
    /**
     * Direction last reported to onStartSwipe, compared on each move so a reversal while closed is
     * reported again.
     */
    private boolean isMoveToLeft;

    /**
     * Reads the touch slop and fling limits once from the view configuration of the list's
     * context.
     */
    protected SwipeTouchListener(@NonNull ListViewWrapper listViewWrapper) {
        ViewConfiguration vc = ViewConfiguration.get(listViewWrapper.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * MIN_FLING_VELOCITY_FACTOR;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listViewWrapper.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListViewWrapper = listViewWrapper;
    }

    public void setSwipeableManager(@Nullable SwipeableManager swipeableManager) {
        this.mSwipeableManager = swipeableManager;
    }

    /*
     * Call this if the listview or its items are inside a horizontal scroll container
     */
    public void setParentIsHorizontalScrollContainer() {
        mParentIsHorizontalScrollContainer = true;
        mTouchChildResId = 0;
    }

    /*
     * Sets the id of a child view; a touch inside it keeps the parent from intercepting the gesture
     */
    public void setTouchChild(int childResId) {
        mTouchChildResId = childResId;
        mParentIsHorizontalScrollContainer = false;
    }

    /**
     * Returns whether the view recognized a motion event as a swipe
     *
     * @return true if it is swiping
     */
    public boolean isSwiping() {
        return mSwiping;
    }

    public void setSwipeOrientation(short swipeOrientation) {
        mSwipeOrientation = swipeOrientation;
    }

    /**
     * Called by the user to know if an item is opened.
     *
     * @param position The position of the item to check
     */
    public boolean isOpen(int position) {
        // Both checks are needed because mCurrentPosition still names the last touched item after
        // it has closed.
        return position == mCurrentPosition && mCurrentSwipeViewState != STATE_NORMAL;
    }

    public boolean isOpen() {
        return mCurrentSwipeViewState != STATE_NORMAL && mCurrentPosition != ListView.INVALID_POSITION;
    }


    public int getOpenPosition() {
        return (mCurrentSwipeViewState != STATE_NORMAL) ? mCurrentPosition : ListView.INVALID_POSITION;
    }

    /**
     * Indicate whether a touch on another item while one is open only closes the open item
     * and consumes the gesture
     *
     * @param state true to consume, otherwise false
     */
    public void setInteractingByCancel(boolean state) {
        this.isInteractingByCancel = state;
    }

    @NonNull
    public ListViewWrapper getListViewWrapper() {
        return mListViewWrapper;
    }

    /**
     * Enables the user to swipe list item from one side to another
     */
    public void enableSwipe() {
        mSwipeEnabled = true;
    }

    /**
     * Disables the user to swipe list item from one side to another
     */
    public void disableSwipe() {
        mSwipeEnabled = false;
    }

    /**
     * Fling a item from its current position (open state) to a given direction
     *
     * @param position The position of the view
     */
    public void fling(int position) {
        // Only visible positions have a child view, so others are rejected before the lookup.
        int firstVisiblePosition = mListViewWrapper.getFirstVisiblePosition();
        int lastVisiblePosition = mListViewWrapper.getLastVisiblePosition();

        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            throw new IllegalArgumentException("View for position " + position + " not visible!");
        }

        View downView = AdapterViewUtil.getViewForPosition(mListViewWrapper, position);
        if (downView == null) {
            throw new IllegalStateException("No view found for position " + position);
        }

        View swipingView = getSwipeView(downView);
        // The direction follows the current translation, so an item resting at zero flies to the
        // right.
        flingView(downView, position, swipingView.getTranslationX() >= 0);
    }


    @Override
    public boolean isInteracting() {
        return mSwiping;
    }

    /**
     * Sets the listener that is notified while an item is swiped
     *
     * @param inf the listener to notify
     */
    public void setSwipeViewListener(SwipeViewListener inf) {
        mSwipeViewListener = inf;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        boolean handled = false;
        // With no adapter no positions or ids can be resolved, so the event is left to the list.
        if (mListViewWrapper.getAdapter() == null) {
            return false;
        }
        // The width starts at 1; a list not yet laid out reports 0, so it is read again on later
        // events until it is at least 2.
        if (mViewWidth < 2) {
            mViewWidth = mListViewWrapper.getWidth();
        }

        // All handlers return false except the consumed close cases in down and up, so the list
        // keeps receiving the gesture for scrolling and clicks.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handled = handleDownEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                handled = handleUpEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                handled = handleCancelEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                handled = handleMoveEvent(ev);
                break;
            default:
                break;
        }
        return handled;
    }

    private boolean handleDownEvent(@NonNull MotionEvent ev) {
        // Cleared on every down so a consumed close gesture never carries over to the next one.
        mIsInteracting = false;
        if (!mSwipeEnabled) {
            return false;
        } else {
            View downView = findDownView(ev);
            // A down that hits no child, for example empty space below the last item, closes the
            // open item.
            if (mCurrentSwipeViewState != STATE_NORMAL && downView == null) {
                mLastTransX = 0;
                restoreCurrentViewTranslation();
            }

            if (downView == null) {
                return false;
            }

            int downPosition = AdapterViewUtil.getPositionForView(mListViewWrapper, downView);
            // Header, footer or otherwise unmapped children give a negative position and are not
            // swiped.
            if (downPosition < 0) {
                return false;
            }

            // handleMoveEvent and handleUpEvent use this to leave items the manager rejects
            // untranslated.
            mCanSwipeCurrent = isSwipeable(downPosition);
            // Touching a different position, or the same position now shown by another view,
            // closes the open item first.
            if (mCurrentSwipeViewState != STATE_NORMAL && (mCurrentPosition != downPosition || mCurrentView != downView)) {
                mLastTransX = 0;
                restoreCurrentViewTranslation();
                if (isInteractingByCancel) {
                    mIsInteracting = true;
                    return true;
                }
            }

            disableHorizontalScrollContainerIfNecessary(ev, downView);

            // The rest of the gesture is measured from this point; mLastTransX is kept so a drag
            // on an open item starts from its resting offset.
            mDownX = ev.getX();
            mDownY = ev.getY();

            mCurrentView = downView;
            mSwipingView = getSwipeView(downView);

            mSwipeLeftWidth = getSwipeLeftWidth(downView);
            mSwipeRightWidth = getSwipeRightWidth(downView);

            mCurrentPosition = downPosition;

            // Obtained per gesture and recycled in reset; the up and cancel handlers do nothing
            // while it is null.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            // Returns false so the list still sees the down for clicks and scrolling.
            return false;
        }
    }

    @Nullable
    private View findDownView(@NonNull MotionEvent ev) {
        // Hit rects are in the list's coordinates, the same space as the event's x and y; the
        // first child containing the point is taken.
        Rect rect = new Rect();
        int childCount = mListViewWrapper.getChildCount();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        View downView = null;
        for (int i = 0; i < childCount && downView == null; i++) {
            View child = mListViewWrapper.getChildAt(i);
            if (child != null) {
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    downView = child;
                }
            }
        }
        return downView;
    }

    private boolean isSwipeable(int downPosition) {
        if (mListViewWrapper.getAdapter() == null) {
            return false;
        } else {
            // Without a manager every item may be swiped.
            if (mSwipeableManager != null) {
                long downItemId = mListViewWrapper.getAdapter().getItemId(downPosition);
                return mSwipeableManager.isSwipeable(downItemId, downPosition);
            } else {
                return true;
            }
        }
    }

    private boolean canLongSlideDismiss(int downPosition, View view) {
        if (mListViewWrapper.getAdapter() == null) {
            return false;
        } else {
            if (mSwipeableManager != null) {
                long downItemId = mListViewWrapper.getAdapter().getItemId(downPosition);
                return mSwipeableManager.isLongSlideEnable(downItemId, downPosition, view);
            } else {
                return false;
            }
        }
    }

    /**
     * In container mode the parent is always told to stop intercepting; in touch-child mode only
     * when the down lands inside that child's bounds mapped into list coordinates.
     */
    private void disableHorizontalScrollContainerIfNecessary(@NonNull MotionEvent ev, @NonNull View downView) {
        if (mParentIsHorizontalScrollContainer) {
            mListViewWrapper.requestDisallowInterceptTouchEvent(true);
        } else if (mTouchChildResId != 0) {
            mParentIsHorizontalScrollContainer = false;
            View container = downView.findViewById(mTouchChildResId);
            if (container != null) {
                Rect containerRect = getChildViewRect(mListViewWrapper.getListView(), container);
                if (containerRect.contains((int) ev.getX(), (int) ev.getY())) {
                    mListViewWrapper.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    private boolean handleMoveEvent(@NonNull MotionEvent ev) {
        if (mVelocityTracker == null || mCurrentView == null || mSwipingView == null) {
            return false;
        }

        mVelocityTracker.addMovement(ev);
        float deltaX = ev.getX() - mDownX;
        float deltaY = ev.getY() - mDownY;
        if (!mSwiping) {
            // A drag becomes a swipe only after it passes the slop and is more horizontal than
            // vertical; with a slop of 16, a move of (20, 5) starts one but (20, 30) does not.
            if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                // onStartSwipe fires only when starting from the closed state, with the direction
                // of the first move.
                if (mCurrentSwipeViewState == STATE_NORMAL) {
                    isMoveToLeft = deltaX < 0;
                    onStartSwipe(mCurrentView, mCurrentPosition, isMoveToLeft);
                }
                mSwiping = true;
            }
        } else {
            if (mCurrentSwipeViewState == STATE_NORMAL) {
                boolean moveToLeft = deltaX < 0;
                // While closed, each crossing of the down point in the other direction is reported
                // again through onStartSwipe.
                if (isMoveToLeft ^ moveToLeft) {
                    isMoveToLeft = moveToLeft;
                    swipeOrientationChanged(mCurrentView, mCurrentPosition, isMoveToLeft);
                }
            }
        }

        if (mSwiping) {
            // Adding the resting offset lets a drag on an open item continue from where it rests.
            deltaX += mLastTransX;
            float dxAbs = Math.abs(deltaX);
            // Beyond the width on that side, movement is damped to a fifth; with a left width of
            // 200 and a drag of 300 the view moves 200 + 100 * 0.2 = 220.
            if (deltaX >= 0) {
                if (dxAbs > mSwipeLeftWidth) {
                    dxAbs = (float) mSwipeLeftWidth + (dxAbs - mSwipeLeftWidth) * 0.2f;
                }
            } else {
                if (dxAbs > mSwipeRightWidth) {
                    dxAbs = (float) mSwipeRightWidth + (dxAbs - mSwipeRightWidth) * 0.2f;
                }
                dxAbs *= -1;
            }
            deltaX = dxAbs;

            // An open item can move only toward its open side or back to zero: a left-open item
            // cannot pass zero to the left, a right-open one cannot pass it to the right.
            switch (mCurrentSwipeViewState) {
                case STATE_LEFT_OPEN:
                    if (deltaX < 0) {
                        deltaX = 0;
                    }
                    break;
                case STATE_RIGHT_OPEN:
                    if (deltaX > 0) {
                        deltaX = 0;
                    }
                    break;
                case STATE_NORMAL:
                    break;
            }

            // Rejected items still set mSwiping but are never translated.
            if (mCanSwipeCurrent) {
                mSwipingView.setTranslationX(deltaX);
                if (mSwipeViewListener != null) {
                    mSwipeViewListener.move(mCurrentView, (int) Math.abs(deltaX), deltaX > 0);
                    // Only runs when a listener is set.
                    requestDisallowInterceptTouchEvent(deltaX);
                }
            }
        }
        return false;
    }

    /**
     * SWIPE_ALL always disallows interception; SWIPE_LEFT only for negative offsets and
     * SWIPE_RIGHT only for positive ones, so an offset of zero matches neither.
     */
    private void requestDisallowInterceptTouchEvent(float deltaX) {
        boolean ret = false;
        switch (mSwipeOrientation) {
            case SWIPE_ALL:
                ret = true;
                break;
            case SWIPE_LEFT:
                if (deltaX < 0) {
                    ret = true;
                }
                break;
            case SWIPE_RIGHT:
                if (deltaX > 0) {
                    ret = true;
                }
                break;
        }
        if (ret) {
            mListViewWrapper.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void swipeOrientationChanged(View mCurrentView, int mCurrentPosition, boolean isMoveToLeft) {
        onStartSwipe(mCurrentView, mCurrentPosition, isMoveToLeft);
    }

    private boolean handleCancelEvent() {
        if (mVelocityTracker == null || (mCurrentView == null)) {
            return false;
        }

        // cancel
        if (mCurrentPosition != ListView.INVALID_POSITION && mSwiping) {
            onCancelSwipe(mCurrentView, mCurrentPosition);
            restoreCurrentViewTranslation();
        }
        reset();
        return false;
    }

    private boolean handleUpEvent(@NonNull MotionEvent ev) {
        // The up of a down that only closed another item is consumed here, before the tracker
        // checks.
        if (isInteractingByCancel && mIsInteracting) {
            return true;
        }
        if (mVelocityTracker == null || (mCurrentView == null)) {
            return false;
        }

        // if user swiped
        boolean dismiss = false;
        boolean dismissRight = false;
        if (mSwiping) {
            if (mCanSwipeCurrent) {
                float deltaX = ev.getX() - mDownX;
                mVelocityTracker.addMovement(ev);
                // Velocity is computed in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(mVelocityTracker.getXVelocity());
                float velocityY = Math.abs(mVelocityTracker.getYVelocity());
                float transX = mSwipingView.getTranslationX();

                // A fling must lie within the limits and be more horizontal than vertical; it
                // opens only a closed item, and only toward the side it is already translated to,
                // while a fling on an open item sends it back to rest.
                if (mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity && velocityY < velocityX) {
                    //a fast fling
                    if (mCurrentSwipeViewState == STATE_NORMAL) {
                        if (mVelocityTracker.getXVelocity() < 0f && transX < 0) {
                            dismiss = true;
                            dismissRight = mVelocityTracker.getXVelocity() < 0f;
                        } else if (mVelocityTracker.getXVelocity() > 0f && transX > 0) {
                            dismiss = true;
                            dismissRight = mVelocityTracker.getXVelocity() < 0f;
                        }
                    }
                } else if ((transX > 0 && transX >= mSwipeLeftWidth / 2 && mSwipeLeftWidth > 0)
                        || transX < 0 && transX <= -mSwipeRightWidth / 2 && mSwipeRightWidth > 0) {
                    dismiss = true;
                    dismissRight = transX < 0;
                }
            }

            // Anything that does not open the item animates it back to zero.
            if (dismiss) {
                openHiddenView(dismissRight);
            } else {
                onCancelSwipe(mCurrentView, mCurrentPosition);
                restoreCurrentViewTranslation();
            }
        }

        reset();
        return false;
    }

    /**
     * Records the new open state and resting offset at once, before the animation ends, so isOpen
     * answers true during it.
     */
    private void openHiddenView(boolean directionRight) {
        if (mCurrentView != null) {
            mLastTransX = directionRight ? -1.0f * mSwipeRightWidth : mSwipeLeftWidth;
            ObjectAnimator anim = ObjectAnimator.ofFloat(mSwipingView, TRANSLATION_X, mLastTransX);
            anim.setDuration(ANIMATOR_TIME);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // PathInterpolator exists from Lollipop on; older versions fall back to
                // accelerate-decelerate.
                anim.setInterpolator(new PathInterpolator(0.13f, 0.00f, 0.3f, 1f));
            } else {
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            anim.addUpdateListener(new SwipeAnimatorUpdateListener(mCurrentView));
            anim.start();
            mCurrentSwipeViewState = directionRight ? STATE_RIGHT_OPEN : STATE_LEFT_OPEN;
        }
    }

    private void flingCurrentView(boolean swipeToRight) {
        if (mCurrentView != null) {
            flingView(mCurrentView, mCurrentPosition, swipeToRight);
        }
    }

    /**
     * Sends the item fully off screen and marks the state closed at once; afterViewFling runs when
     * the animation ends.
     */
    private void flingView(@NonNull final View view, final int position, final boolean swipeToRight) {
        if (mViewWidth < 2) {
            mViewWidth = mListViewWrapper.getWidth();
        }

        mSwiping = false;
        mCurrentSwipeViewState = STATE_NORMAL;

        View swipedView = getSwipeView(view);

        // A list 1080 px wide moves the view to +1080 or -1080.
        float endX = swipeToRight ? mViewWidth : -mViewWidth;

        ObjectAnimator animX = ObjectAnimator.ofFloat(swipedView, TRANSLATION_X, endX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animX.setInterpolator(AnimationUtil.getHideCurveInterpolator());
        } else {
            animX.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        animX.addUpdateListener(new SwipeAnimatorUpdateListener(view));
        animX.setDuration(ANIMATOR_TIME);

        animX.addListener(new FlingAnimatorListener(view, position));

        animX.start();
    }

    /**
     * Sets the state to closed before animating back to zero, so isOpen answers false during the
     * animation; afterCancelSwipe runs at its end.
     */
    private void restoreCurrentViewTranslation() {
        mCurrentSwipeViewState = STATE_NORMAL;
        mLastTransX = 0;
        if (mCurrentView != null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(mSwipingView, TRANSLATION_X, mLastTransX);
            anim.setDuration(ANIMATOR_TIME);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                anim.setInterpolator(new PathInterpolator(0.13f, 0.00f, 0.3f, 1f));
            } else {
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            anim.addUpdateListener(new SwipeAnimatorUpdateListener(mCurrentView));
            anim.addListener(new RestoreAnimatorListener(mCurrentView, mCurrentPosition));
            anim.start();
        }
    }

    /**
     * Public way to close the open item; does nothing when nothing is open.
     */
    public void restoreCurrentView() {
        if (mSwipingView != null && mCurrentSwipeViewState != STATE_NORMAL) {
            restoreCurrentViewTranslation();
        }
    }

    /**
     * Clears only per-gesture data; the current view, position, open state and resting offset stay
     * for the next gesture.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;

        mSwiping = false;
        mCanSwipeCurrent = false;
    }

    /**
     * Forwards to the listener; onCancelSwipe and beforeViewFling below are empty hooks for
     * subclasses.
     */
    protected void onStartSwipe(@NonNull View view, int position, boolean toLeft) {
        if (mSwipeViewListener != null) {
            mSwipeViewListener.onStartSwipe(view, position, toLeft);
        }
    }

    protected void onCancelSwipe(@NonNull View view, int position) {
    }

    protected void afterCancelSwipe(@NonNull View view, int position) {
        if (mSwipeViewListener != null) {
            mSwipeViewListener.afterCancelSwipe(view, position);
        }
    }

    /**
     * Called when a fling animation ends; the view is left at its off-screen translation, which
     * restoreViewPresentation resets along with alpha.
     */
    protected abstract void afterViewFling(@NonNull View view, int position);

    protected void beforeViewFling(@NonNull View view, int position) {
    }

    protected void restoreViewPresentation(@NonNull View view) {
        View swipedView = getSwipeView(view);
        swipedView.setAlpha(1);
        swipedView.setTranslationX(0);
    }

    /**
     * Without a listener the whole item view moves and each swipe width equals the item's width.
     */
    @NonNull
    protected View getSwipeView(@NonNull View currentView) {
        if (mSwipeViewListener != null) {
            return mSwipeViewListener.getSwipeView(currentView);
        } else {
            return currentView;
        }
    }

    protected int getSwipeLeftWidth(@NonNull View currentView) {
        if (mSwipeViewListener != null) {
            return mSwipeViewListener.getSwipeLeftWidth(currentView);
        } else {
            return currentView.getWidth();
        }
    }

    protected int getSwipeRightWidth(@NonNull View currentView) {
        if (mSwipeViewListener != null) {
            return mSwipeViewListener.getSwipeRightWidth(currentView);
        } else {
            return currentView.getWidth();
        }
    }

    // Returns the bounds of child in the coordinates of its ancestor parent
    private Rect getChildViewRect(View parent, View child) {
        // Starts from the child's bounds in its direct parent and adds each intermediate
        // ancestor's offset until parent is reached, so the child must lie inside parent.
        Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        if (parent.equals(child)) {
            return rect;
        } else {
            View cur = child;
            while (true) {
                ViewGroup group = (ViewGroup) cur.getParent();
                if (group.equals(parent)) {
                    break;
                }
                rect.offset(group.getLeft(), group.getTop());
                cur = group;
            }
            return rect;
        }
    }

    /**
     * Holds the view and position captured when the fling began, so the callback reports them even
     * if the current item has since changed.
     */
    private class FlingAnimatorListener extends AnimatorListenerAdapter {
        @NonNull
        private final View mView;
        private final int mPosition;

        private FlingAnimatorListener(@NonNull View view, int position) {
            mView = view;
            mPosition = position;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            afterViewFling(mView, mPosition);

            // Leaves the listener closed with no resting offset once the item has flown off.
            mCurrentSwipeViewState = STATE_NORMAL;
            mLastTransX = 0f;
        }
    }

    /**
     * Reports the view and position captured when the close began, even if another item has been
     * touched since.
     */
    private class RestoreAnimatorListener extends AnimatorListenerAdapter {
        @NonNull
        private final View mView;
        private final int mPosition;

        private RestoreAnimatorListener(@NonNull View view, int position) {
            mView = view;
            mPosition = position;
        }

        @Override
        public void onAnimationEnd(@NonNull final Animator animation) {
            afterCancelSwipe(mView, mPosition);
        }
    }

    /**
     * Reports each animated frame to the listener as an absolute amount plus direction, the same
     * form handleMoveEvent sends during a drag.
     */
    private class SwipeAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View mView;

        public SwipeAnimatorUpdateListener(View view) {
            mView = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float translateX = (Float) animation.getAnimatedValue();
            if (mSwipeViewListener != null) {
                mSwipeViewListener.move(mView, (int) Math.abs(translateX), translateX > 0);
            }
        }
    }
}
