/*
 * Implements a RelativeLayout that lets the user drag a required content child past its scroll
 * edges, with a header child shown above it and an optional bottom child shown below.
 * dispatchTouchEvent sends each action to a handle*Event method. A drag starts once the finger
 * passes the touch slop at a scroll edge. The content's translation is then the damped finger
 * offset plus the translation it had when the gesture began, and updatePos makes the header and
 * bottom follow it. Releasing past mRefreshHeight animates the content to the header or bottom
 * height, marks that direction REFRESHING and calls onRefresh; refreshComplete animates it back.
 * Children get a synthetic CANCEL when a drag takes over and a synthetic DOWN when the content
 * returns to rest.
 */
package com.norlenia.ubackup.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.RelativeLayout;

import com.norlenia.ubackup.R;

public class PullToRefreshLayout extends RelativeLayout {
    public static final String TAG = "PullToRefreshLayout";
    /**
     * Read once, when the class loads, so changing the log level later has no effect on this flag.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * Per-direction refresh states stored in mCurrentState. NORMAL is below the threshold, READY
     * means releasing now would refresh, and REFRESHING holds the content open.
     */
    private static final short STATE_NORMAL = 0;
    private static final short STATE_READY_TO_REFRESH = 1;
    private static final short STATE_REFRESHING = 2;

    public static final long ANIMATOR_TIME = 300;
    /**
     * Indexes into mCurrentState and values of mDirect: DOWN is a pull from the top edge, UP is a
     * push from the bottom edge.
     */
    private static final int DOWN = 0;
    private static final int UP = 1;

    /**
     * Header, bottom and content views are resolved from these ids in onFinishInflate. An id of 0
     * means none was given, except for content, where 0 makes the constructor throw.
     */
    @IdRes
    private int mHeaderId;
    private View mHeaderView;

    @IdRes
    private int mButtomId;
    private View mButtomView;

    @IdRes
    private int mContentId;
    private View mContentView;

    /**
     * True from the moment movement passes the slop until release or until the content comes back
     * to rest. While it is set, this layout consumes moves instead of passing them to children.
     */
    private boolean isDragging;
    private boolean mIsRefreshing;
    /**
     * Set for the whole run of any translation animation; dispatchTouchEvent then skips all pull
     * handling.
     */
    private boolean mIsAnimation;
    /**
     * Set when a touch arrives while a refresh is running; it stops moveTo from changing states
     * and stops startPull from firing for that gesture.
     */
    private boolean mIsUnderTouch;


    /**
     * Header height is the content offset held during a downward refresh; bottom height is the
     * offset held during an upward one. Both stay 0 until measured, and 0 disables that side in
     * updatePos and moveTo.
     */
    private int mHeaderHeight;
    private int mButtomHeight;
    private float mRefreshHeight;

    /**
     * Finger position where the current gesture or pointer began. mLastDownY equal to 0 is read by
     * handleMoveEvent as "no origin recorded".
     */
    private float mLastDownY;
    private float mLastDownX;

    /**
     * Content translation captured when the gesture started; the damped finger offset is added to
     * it, so a second drag continues from where the content already is.
     */
    private float mLastTransY;
    private float mLastTransX;

    /**
     * Pointer index whose coordinates drive the drag; it is shifted when lower-indexed pointers go
     * up.
     */
    private int mCurrentPointIndex = 0;
    private boolean mHasSendCancelEvent;
    private int mSlop;
    private short[] mCurrentState;

    private OnPullToRefreshListener mOnPullToRefreshListener;
    private OnHeaderUIListener mOnHeaderUIListener;
    private boolean isDispatchEvent = false;
    private boolean isHeaderDefaultShow = false;
    /**
     * Finger Y where the current vertical drag actually began (after the slop), so the content
     * starts moving from 0 instead of jumping by the slop; 0 means unset.
     */
    private float mDragY;
    /**
     * Axis of the latest drag, chosen in handleMoveEvent; on release it decides whether the Y or
     * the X restore animation runs.
     */
    private boolean isDragUpDown = false;
    /**
     * Direction of the last release, DOWN for a positive Y distance and UP otherwise (including
     * zero).
     */
    private int mDirect = 0;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by position 0, 1 and 2 as header, bottom and content ids. The
        // content check sits inside the null test, so it runs only when an attribute array was
        // obtained.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshLayout);
        if (arr != null) {
            mHeaderId = arr.getResourceId(0, 0);
            mButtomId = arr.getResourceId(1, 0);
            mContentId = arr.getResourceId(2, 0);
            if (mContentId == 0) {
                throw new IllegalStateException("PullToRefreshLayout not find content element");
            }
            arr.recycle();
        }
        // Touch slop is the minimum travel before a move counts as a drag, both vertically and
        // horizontally.
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mCurrentState = new short[2];
        mCurrentState[DOWN] = STATE_NORMAL;
        mCurrentState[UP] = STATE_NORMAL;
        mRefreshHeight = getResources().getDimension(R.dimen.zs_refresh_height);
    }

    //判断内容页是否可以往下拉
    private boolean canScrollVerticallyDownUp(int flag) {
        // A direction of -1 asks whether the content can still scroll toward its top, and 1 toward
        // its bottom. Callers negate the result, so a pull is allowed only at the matching edge.
        return ViewCompat.canScrollVertically(mContentView, flag);
    }

    private boolean canScrollHorizontallyDrag(int flag) {
        return ViewCompat.canScrollHorizontally(mContentView, flag);
    }

    /**
     * 设置刷新的高度
     *
     * @param refreshHeight
     */
    public void setRefreshHeight(float refreshHeight) {
        this.mRefreshHeight = refreshHeight;
    }

    /**
     * 设置布局控件
     *
     * @param header
     */
    public void setHeaderView(@NonNull View header) {
        // Any previous header is removed first, so repeated calls keep only one header child.
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }

        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp == null) {
            // Missing layout params default to full width and wrapped height.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(params);
        }
        this.mHeaderView = header;
        // Inserted at index 0, so the header is drawn beneath the content that covers it.
        addView(mHeaderView, 0);
    }

    public void setButtomView(@NonNull View buttom) {
        if (mButtomView != null) {
            removeView(mButtomView);
        }

        ViewGroup.LayoutParams lp = buttom.getLayoutParams();
        if (lp == null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttom.setLayoutParams(params);
        }

        this.mButtomView = buttom;
        // Appended as the last child, so the bottom view is drawn above the others.
        addView(mButtomView, getChildCount());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mHeaderId != 0) {
            mHeaderView = findViewById(mHeaderId);
        }
        if (mButtomId != 0) {
            mButtomView = findViewById(mButtomId);
        }
        // Must run before any touch handling, because nearly every method dereferences
        // mContentView.
        mContentView = findViewById(mContentId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skipped during a drag so a relayout does not yank the header while the finger is down.
        // The header is hidden by shifting it up by its own height, e.g. 120 px tall gives
        // translationY -120.
        if (mHeaderView != null && !isDragging) {
            mHeaderHeight = mHeaderView.getMeasuredHeight();
            mHeaderView.setTranslationY(-mHeaderHeight);
        }

        if (mButtomView != null && !isDragging) {
            // With a bottom view present, any size change animates the content back to rest; the
            // end listener then resets the gesture state and the header UI.
            restoreAnimatorY();
        }
    }

    public void setHeaderViewDefaultShow(boolean enable) {
        this.isHeaderDefaultShow = enable;
    }

    public void startRefresh() {
        // Works only after onSizeChanged has measured the header. It jumps straight to the held
        // position without animation, and the state change calls refreshing() on the header
        // listener; onRefresh is not called here.
        if (mHeaderView != null && mHeaderHeight > 0) {
            mIsRefreshing = true;
            updateState(STATE_REFRESHING, DOWN);
            updatePos(mHeaderHeight);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        boolean handled = false;

        if (DEBUG) {
            Log.d(TAG, "dispatchTouchEvent, event.getActionMasked() = " + event.getActionMasked() + "; mOnPullToRefreshListener == null : "
                    + (mOnPullToRefreshListener == null) + " mIsRefreshing:" + mIsRefreshing + " mIsUnderTouch:" + mIsUnderTouch);
        }
        // Without a pull listener, during an animation or without state, touches go to children
        // unchanged.
        if (mOnPullToRefreshListener == null || mIsAnimation || mCurrentState == null) {
            result = super.dispatchTouchEvent(event);
        } else {
            if (DEBUG) {
                Log.d(TAG, "dispatchTouchEvent, isDispatchEvent = " + isDispatchEvent +
                        "; canPull = " + mOnPullToRefreshListener.canPull() + ";" +
                        "mLastTransY = " + mLastTransY + "; event.getY() = " + event.getY() +
                        "; mHeaderHeight = " + mHeaderHeight);
            }

            // Pass-through to children happens when header dispatch is enabled, the content is
            // held at least a header height down, and the touch lands inside that header band, so
            // header widgets can be tapped.
            if (isDispatchEvent && mOnPullToRefreshListener.canPull() &&
                    mLastTransY >= mHeaderHeight && event.getY() < mHeaderHeight) {
                //向子view分发事件
                if (DEBUG) {
                    Log.d(TAG, "dispatchTouchEvent has dispatch to child");
                }
                result = super.dispatchTouchEvent(event);
            } else {
                if (mIsRefreshing) {
                    // A touch that starts or continues during a refresh is flagged, so the finger
                    // can move the content without re-arming refresh states.
                    mIsUnderTouch = true;
                }
                boolean handler = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // When handleDownEvent reports that the content is held open, children do
                        // not see the DOWN. Either way the method returns true, so this layout
                        // keeps receiving the rest of the gesture.
                        if (!handleDownEvent(event)) {
                            super.dispatchTouchEvent(event);
                        }
                        return result;
                    case MotionEvent.ACTION_POINTER_UP:
                        handler = handlePointerUpEvent(event);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        handler = handlePointerDownEvent(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handler = handleMoveEvent(event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler = handleCancelEvent(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler = handleUpEvent(event);
                        break;
                }
                // Actions the handlers did not consume go to children. An exception thrown by a
                // child is logged, and the event is still reported as consumed.
                if (!handler) {
                    try {
                        if (super.dispatchTouchEvent(event)) {
                            handled = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
                    }
                } else {
                    handled = true;
                }
                return handled;
            }
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mButtomView != null) {
            // The bottom view is parked just below the visible area by translating it down by this
            // layout's full height.
            mButtomHeight = mButtomView.getHeight();
            mButtomView.setTranslationY(getHeight());
        }
        // When the header should show by default, its measured height is taken and the content is
        // moved down by that much. isDragging is set so later touches continue from that offset.
        if (mHeaderView != null && isHeaderDefaultShow) {
            mHeaderHeight = mHeaderView.getHeight();
            isDragging = true;
            moveTo(mHeaderHeight);
        }
    }

    public void setDispatchEventToHeader(boolean enable) {
        this.isDispatchEvent = enable;
    }

    private boolean handlePointerDownEvent(@NonNull MotionEvent event) {
        boolean handler = false;
        // The new pointer takes over as the tracked one, and its position becomes the origin for
        // later deltas.
        mCurrentPointIndex = event.getActionIndex();
        mLastDownX = event.getX(mCurrentPointIndex);
        mLastDownY = event.getY(mCurrentPointIndex);
        // During a drag, the current translation and the new finger Y become the base, so
        // switching fingers does not make the content jump.
        if (isDragging) {
            mLastTransX = mContentView.getTranslationX();
            mLastTransY = mContentView.getTranslationY();
            mDragY = mLastDownY;

            handler = true;
        }
        // Returns true only while dragging, so children see an extra pointer only when no drag is
        // active.
        return handler;
    }

    private boolean handleDownEvent(@NonNull MotionEvent event) {
        mLastTransX = mContentView.getTranslationX();
        mLastTransY = mContentView.getTranslationY();
        mLastDownX = event.getX();
        mLastDownY = event.getY();
        if (DEBUG) {
            Log.d(TAG, "handleDownEvent, mLastDownX : " + mLastDownX + "; mLastDownY = " + mLastDownY);
        }
        // An origin recorded mid-drag (a re-seed from handleMoveEvent) also becomes the drag
        // start; otherwise the drag start is cleared until the slop is passed.
        if (isDragging) {
            mDragY = mLastDownY;
        } else {
            mDragY = 0;
        }
        // True when the content already sits at or beyond the header height or the bottom height;
        // dispatchTouchEvent then keeps the DOWN from children.
        return (mHeaderHeight > 0 && mLastTransY >= mHeaderHeight) || (mButtomHeight > 0 && -mLastTransY >= mButtomHeight);
    }

    private boolean handleMoveEvent(@NonNull MotionEvent event) {
        boolean handler = false;
        float x, y;
        try {
            x = event.getX(mCurrentPointIndex);
            y = event.getY(mCurrentPointIndex);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "handleMoveEvent IllegalArgumentException mCurrentPointIndex = " + mCurrentPointIndex);
            return false;
        }
        // After reset or the end of a refresh animation the origin is 0, so the first move
        // re-seeds it from the current event.
        if (mLastDownY == 0) {
            handleDownEvent(event);
        }
        //判断是否上下滑动
        boolean moveDownUp = false;
        boolean moveLeftRight = false;
        float deltaY = y - mLastDownY;
        float deltaX = x - mLastDownX;
        // Each flag needs both conditions: the content is at that edge (it cannot scroll further
        // that way) and the listener allows the gesture. canLeft means the content is at its right
        // edge and the finger moves left.
        boolean canPull = !canScrollVerticallyDownUp(-1) && mOnPullToRefreshListener.canPull();
        boolean canUp = !canScrollVerticallyDownUp(1) && mOnPullToRefreshListener.canUp();
        boolean canLeft = !canScrollHorizontallyDrag(1) && mOnPullToRefreshListener.canLeftDrag();
        boolean canRight = !canScrollHorizontallyDrag(-1) && mOnPullToRefreshListener.canRightDrag();

        if (DEBUG) {
            Log.d(TAG, "handleMoveEvent " +
                    "canScrollHorizontallyDrag(1):" + canScrollHorizontallyDrag(1) +
                    "; canScrollHorizontallyDrag(-1):" + canScrollHorizontallyDrag(-1) +
                    "; !canScrollVerticallyDownUp(-1):" + canScrollVerticallyDownUp(-1) +
                    "; canScrollVerticallyDownUp(1)" + canScrollVerticallyDownUp(1) +
                    "; canLeft = " + canLeft
                    + "; canRight = " + canRight + "; canPull = " + canPull + "; canUp = " + canUp);
        }
        //当|deltaY| > |deltaX| 且 canPull 或 canUp 为true, 设置moveDownUp=true
        if (Math.abs(deltaY) > Math.abs(deltaX) && (canPull || canUp)) {
            moveDownUp = true;
            isDragUpDown = true;
        } else if (Math.abs(deltaY) < Math.abs(deltaX) && (canLeft || canRight)) {
            moveLeftRight = true;
            isDragUpDown = false;
        }
        getContentTransY(deltaY);
        // Works out where this move would put the content. If the sign flips relative to the
        // current translation (e.g. it was at +50 and would now be -3), the finger went back past
        // the rest position.
        if (isDragging) {
            float transY = getContentTransY((y - mDragY));
            transY += mLastTransY;
            if (transY >= 0 && mContentView.getTranslationY() < 0 || transY <= 0 && mContentView.getTranslationY() > 0) {
                //拉动后又反向滑过原来的位置，还原内容位置
                mContentView.setTranslationY(0);
                restoreAnimatorY();
                isDragging = false;
                mDragY = 0;
                sendDownEvent(event, 0);
                return false;
            }
        }

        if (!isDragging) {
            if (moveDownUp) {
                //向下滑动并且可以下拉，或向上滑动并且可以上拉，且超过滑动阈值
                if (((canPull && (mLastDownY < y)) || (canUp && (mLastDownY > y))) && Math.abs(deltaY) > mSlop) {
                    mDragY = y;
                    handler = true;
                    isDragging = true;
                    if (!mIsUnderTouch && mOnHeaderUIListener != null) {
                        mOnHeaderUIListener.startPull();
                    }
                    // Cancels whatever the children were doing with this gesture (scroll, press)
                    // now that this layout owns it.
                    sendCancelEvent(event);
                }
            } else if (moveLeftRight) {
                if (((canLeft && (mLastDownX > x)) || (canRight && (mLastDownX < x))) && Math.abs(deltaX) > mSlop) {
                    // A horizontal drag applies the damped delta at once, measured from the
                    // origin, so the slop distance is included.
                    mContentView.setTranslationX(getContentTransY(deltaX));
                    handler = true;
                    isDragging = true;
                    sendCancelEvent(event);
                }
            }
        } else {
            // Children are cancelled again on each later move past the slop.
            if (Math.abs(deltaY) > mSlop) {
                sendCancelEvent(event);
            }
            handler = true;
            // The vertical branch runs whenever either pull is allowed, even for a
            // sideways-dominant move, so once started, a vertical drag stays vertical.
            if (moveDownUp || canUp || canPull) {
                float contentTransY = getContentTransY(y - mDragY);
                contentTransY += mLastTransY;
                if (DEBUG) {
                    Log.d(TAG, "handleMoveEvent, contentTransY:" + contentTransY + " canPull:" + canPull + "; canUp = " + canUp);
                }

                // While refreshing, pushing the content back past rest toward the other side
                // clamps it to 0 and ends the refresh through refreshComplete.
                if ((mIsRefreshing && (contentTransY < 0) && canPull && (deltaY < 0))) {
                    //正在刷新时，由上拉往下拉动超过原位置
                    contentTransY = 0;
                    refreshComplete();
                } else if ((mIsRefreshing && (contentTransY > 0) && canUp && (deltaY > 0))) {
                    //正在刷新时，由下往上拉动超过原位置
                    contentTransY = 0;
                    refreshComplete();
                }
                // moveTo is used only when the offset's sign matches an allowed pull, so states
                // and the header/bottom update only then; otherwise only the content moves.
                if (canPull && contentTransY > 0) {
                    moveTo(contentTransY);
                } else if (canUp && contentTransY < 0) {
                    moveTo(contentTransY);
                } else {
                    mContentView.setTranslationY(contentTransY);
                }
                // Returning to exactly 0 ends the drag, gives children a fresh DOWN, and returns
                // false so this move reaches them too.
                if (contentTransY == 0) {
                    mDragY = 0;
                    sendDownEvent(event, 0);
                    isDragging = false;
                    handler = false;
                }
            } else if (moveLeftRight) {
                float contentTransX = getContentTransY(deltaX);
                contentTransX += mLastTransX;
                if (DEBUG) {
                    Log.d(TAG, "handleMoveEvent, contentTransX:" + contentTransX + " canLeft:" + canLeft + "; canRight = " + canRight);
                }
                mContentView.setTranslationX(contentTransX);
                // Same rule for the horizontal axis: reaching 0 ends the drag and hands the
                // gesture back to children.
                if (contentTransX == 0) {
                    sendDownEvent(event, 0);
                    isDragging = false;
                    handler = false;
                }
            }
        }
        return handler;
    }

    /**
     * Damps a finger delta into a translation: (40000 - 7|d| - 7) * d / 80000. The sign of d is
     * kept for small |d|, and resistance grows with distance: d = 100 gives about 49.1, and d =
     * 1000 gives about 412.4. The same curve is used for X drags.
     */
    private float getContentTransY(float deltaY) {
        float MAX = 40000;
        float MAGIC_OFFSET = 7;
        float contentTransY = (MAX - (Math.abs(deltaY) * MAGIC_OFFSET) - MAGIC_OFFSET) * deltaY / (MAX * 2);
        return contentTransY;
    }

    private void moveTo(float contentTransY) {

        // Header state is compared with mRefreshHeight; it is frozen while a touch started during
        // a refresh.
        if (mHeaderView != null && mHeaderHeight > 0 && !mIsUnderTouch) {
            if (contentTransY >= mRefreshHeight) {
                updateState(STATE_READY_TO_REFRESH, DOWN);
            } else {
                updateState(STATE_NORMAL, DOWN);
            }
        }
        if (mButtomView != null && mButtomHeight > 0 && !mIsUnderTouch) {
            // The bottom becomes ready only for an upward offset at least mRefreshHeight in size,
            // e.g. -150 against 120 is ready, and -100 is normal.
            if (contentTransY < 0 && Math.abs(contentTransY) >= mRefreshHeight) {
                updateState(STATE_READY_TO_REFRESH, UP);
            } else {
                updateState(STATE_NORMAL, UP);
            }
        }
        updatePos(contentTransY);
    }

    private void updatePos(float contentTransY) {
        if (mHeaderView != null && mHeaderHeight > 0) {
            // The header follows the content top until it is fully shown, then stays pinned. With
            // a 120 px header, offset 80 gives -40, and offset 200 is clamped to 0.
            float headerTransY = contentTransY - mHeaderHeight;
            headerTransY = headerTransY > 0 ? 0 : headerTransY;
            mHeaderView.setTranslationY(headerTransY);
        }
        if (mButtomView != null && mButtomHeight > 0) {
            // The bottom sits just below the layout and rises with an upward offset, but never
            // above its own height. With height 1000 and bottom 150, offset -100 gives 900, and
            // -200 is clamped to 850.
            float buttomTransY = contentTransY + getHeight();
            buttomTransY = buttomTransY < (getHeight() - mButtomHeight) ? (getHeight() - mButtomHeight) : buttomTransY;
            mButtomView.setTranslationY(buttomTransY);
        }
        mContentView.setTranslationY(contentTransY);
    }

    /**
     * Records a state per direction and, for DOWN only, tells the header UI about the transition.
     * UP changes are stored silently. With no header UI listener the state is stored without any
     * notification.
     */
    private void updateState(short state, int direct) {
        // Repeating the current state does nothing, so each listener callback fires once per
        // transition.
        if (state != mCurrentState[direct]) {
            if (direct == DOWN && mOnHeaderUIListener != null) {
                switch (state) {
                    case STATE_NORMAL:
                        if (mCurrentState[direct] == STATE_READY_TO_REFRESH) {
                            mOnHeaderUIListener.pullRefreshToNormal();
                        } else if (mCurrentState[direct] == STATE_REFRESHING) {
                            mOnHeaderUIListener.reset();
                        }
                        break;
                    case STATE_READY_TO_REFRESH:
                        if (mCurrentState[direct] == STATE_NORMAL) {
                            mOnHeaderUIListener.pullNormalToRefresh();
                        } else if (mCurrentState[direct] == STATE_REFRESHING) {
                        }
                        break;
                    case STATE_REFRESHING:
                        if (mCurrentState[direct] == STATE_READY_TO_REFRESH) {
                            mOnHeaderUIListener.refreshing();
                        } else if (mCurrentState[direct] == STATE_NORMAL) {
                            mOnHeaderUIListener.refreshing();
                        }
                        break;
                }
            }
            // The new state is stored for both directions whether or not a callback ran.
            mCurrentState[direct] = state;
        }
    }

    //主要针对多指操作
    private boolean handlePointerUpEvent(MotionEvent event) {
        int index = event.getActionIndex();
        if (DEBUG) {
            Log.d(TAG, "handlePointerUpEvent, index:" + index + " mCurrentPointIndex:" + mCurrentPointIndex);
        }
        // Removing a pointer shifts the indices above it down by one, so the tracked index moves
        // down when the lifted pointer was at or before it, and falls back to 0 if it would be out
        // of range.
        boolean wasCurrentPoint = (index == mCurrentPointIndex);
        if (index <= mCurrentPointIndex && mCurrentPointIndex > 0) {
            mCurrentPointIndex--;
        }
        if (mCurrentPointIndex >= event.getPointerCount()) {
            mCurrentPointIndex = 0;
        }
        if (isDragging && wasCurrentPoint) {
            mLastTransY = mContentView.getTranslationY();
            // This event still contains the lifting pointer, so the index is read one higher when
            // needed. Example: tracking 0 and lifting 0 keeps the index at 0 but reads pointer 1
            // here, which becomes 0 in the next event.
            mLastDownY = event.getY(mCurrentPointIndex >= index ? mCurrentPointIndex + 1 : mCurrentPointIndex);
            mDragY = mLastDownY;
        }
        // While dragging, pointer changes are kept from children.
        return isDragging;
    }


    //处理回弹以及上拉下拉刷新动作
    private boolean handleUpEvent(@NonNull MotionEvent event) {
        boolean handler = false;
        // The distance uses the first pointer's Y against the latest origin, and it sets the
        // direction whose state decides what the release does.
        float distance = event.getY() - mLastDownY;
        mDirect = distance > 0 ? DOWN : UP;
        int dir = mDirect;
        if (isDragging) {
            handler = true;
            // dir becomes -1 when the finger did not move, or ended on the side opposite the
            // content's offset. toRefreshingAnimator then targets 0.
            if (distance == 0 || (distance > 0 && mContentView.getTranslationY() < 0 || (distance < 0 && mContentView.getTranslationY() > 0))) {
                dir = -1;
            }
            if (mIsRefreshing) {
                // During a refresh, an opposing release lets the content settle at 0 and passes
                // the UP to children; otherwise the content animates back to the held refresh
                // position.
                if (dir == -1) {
                    handler = false;
                    isDragging = false;
                }
                toRefreshingAnimator(dir);
            } else if (mIsUnderTouch) {
                // A touch made during a refresh that refreshComplete has since ended is finished
                // here by animating the content home, which refreshComplete skipped while the
                // finger was down.
                isDragging = false;
                restoreAnimatorY();
            } else {
                switch (mCurrentState[mDirect]) {
                    case STATE_NORMAL:
                        if (isDragUpDown) {
                            restoreAnimatorY();
                        } else {
                            restoreAnimatorX();
                        }
                        break;
                    case STATE_READY_TO_REFRESH:
                        // The animation starts first, then the state change calls refreshing() on
                        // the header listener, and only then is the client's onRefresh called.
                        toRefreshingAnimator(mDirect);
                        updateState(STATE_REFRESHING, mDirect);
                        mIsRefreshing = true;
                        mOnPullToRefreshListener.onRefresh();
                        break;
                }
            }
        } else {
            // Without a drag, a leftover offset is animated away; otherwise the gesture fields are
            // cleared directly.
            if (mContentView.getTranslationY() != 0) {
                restoreAnimatorY();
            } else {
                reset();
            }
        }
        // Cleared on each release, so the next gesture decides drag start and touch-during-refresh
        // afresh.
        mDragY = 0;
        mIsUnderTouch = false;
        return handler;
    }

    public int getDirect() {
        return mDirect;
    }

    private void restoreAnimatorX() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mContentView.getTranslationX(), 0);
        AnimatorXListener animatorListener = new AnimatorXListener();
        valueAnimator.setDuration(ANIMATOR_TIME);
        // The path interpolator needs API 21; older systems use accelerate-decelerate. Both Y
        // animators pick the interpolator the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            valueAnimator.setInterpolator(getRestoreInterpolator());
        } else {
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        valueAnimator.addUpdateListener(animatorListener);
        valueAnimator.addListener(animatorListener);
        valueAnimator.start();
    }

    private void restoreAnimatorY() {
        // The end listener clears all gesture state and both direction states, and calls reset()
        // on the header UI.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mContentView.getTranslationY(), 0);
        RestoreAnimatorListener animatorListener = new RestoreAnimatorListener();
        valueAnimator.setDuration(ANIMATOR_TIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            valueAnimator.setInterpolator(getRestoreInterpolator());
        } else {
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        valueAnimator.addUpdateListener(animatorListener);
        valueAnimator.addListener(animatorListener);
        valueAnimator.start();
    }

    private void toRefreshingAnimator(int dir) {
        int offset = 0;
        // DOWN holds the content one header height down and UP holds it one bottom height up; any
        // other dir, such as -1, targets 0 without leaving the refreshing state.
        if (dir == DOWN) {
            offset = mHeaderHeight;
        } else if (dir == UP) {
            offset = -mButtomHeight;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mContentView.getTranslationY(), offset);
        RefreshAnimatorListener animatorListener = new RefreshAnimatorListener();
        valueAnimator.setDuration(ANIMATOR_TIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            valueAnimator.setInterpolator(getRestoreInterpolator());
        } else {
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        valueAnimator.addUpdateListener(animatorListener);
        valueAnimator.addListener(animatorListener);
        valueAnimator.start();
    }

    public void refreshComplete() {
        mIsRefreshing = false;
        // The header is told about completion only while a finger is on the view. When the finger
        // is down, the return animation is left to handleUpEvent, which restores once
        // mIsUnderTouch is seen.
        if ((this.isDragging || mIsUnderTouch) && mOnHeaderUIListener != null) {
            mOnHeaderUIListener.refreshComplete();
        }
        if (!mIsUnderTouch) {
            restoreAnimatorY();
        }
    }

    private boolean handleCancelEvent(@NonNull MotionEvent event) {
        // A cancel is released like an up, but returning false makes sure children also receive
        // the cancel.
        handleUpEvent(event);
        return false;
    }

    private void sendCancelEvent(@NonNull MotionEvent motionEvent) {
        // The cancel carries only the primary pointer's coordinates. It is sent through the
        // superclass, so this layout's own handling is skipped, and it is recycled after dispatch.
        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent.getDownTime(),
                motionEvent.getEventTime() + ViewConfiguration.getLongPressTimeout(),
                MotionEvent.ACTION_CANCEL, motionEvent.getX(), motionEvent.getY(), motionEvent.getMetaState());
        super.dispatchTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    private void sendMoveEvent(@NonNull MotionEvent motionEvent) {
        MotionEvent downEvent = MotionEvent.obtain(motionEvent);
        downEvent.setAction(MotionEvent.ACTION_MOVE);
        super.dispatchTouchEvent(downEvent);
    }

    private void sendDownEvent(@NonNull MotionEvent motionEvent, float y) {
        MotionEvent downEvent;
        // A nonzero y builds a single-pointer DOWN at that Y; with 0, as every caller passes, it
        // copies the whole event with all pointers and relabels it DOWN.
        if (y != 0) {
            downEvent = MotionEvent.obtain(motionEvent.getDownTime(),
                    motionEvent.getEventTime(),
                    MotionEvent.ACTION_DOWN, motionEvent.getX(), y, motionEvent.getMetaState());
        } else {
            downEvent = MotionEvent.obtain(motionEvent);
        }
        downEvent.setAction(MotionEvent.ACTION_DOWN);
        super.dispatchTouchEvent(downEvent);
        downEvent.recycle();
    }

    /**
     * Clears gesture fields and both direction states directly, with no listener callbacks. The
     * zeroed origin is what lets handleMoveEvent re-seed.
     */
    private void reset() {
        isDragging = false;
        mLastDownX = 0;
        mLastDownY = 0;
        mLastTransX = 0;
        mLastTransY = 0;
        mCurrentPointIndex = 0;
        mCurrentState[DOWN] = STATE_NORMAL;
        mCurrentState[UP] = STATE_NORMAL;
        mDragY = 0;
    }

    /**
     * 设置上拉下拉监听
     *
     * @param listener
     */
    public void setOnPullToRefreshListener(OnPullToRefreshListener listener) {
        this.mOnPullToRefreshListener = listener;
    }




    /**
     * 设置头部UI改变监听
     *
     * @param listener
     */
    public void setOnHeaderUIListener(OnHeaderUIListener listener) {
        this.mOnHeaderUIListener = listener;
    }

    public void setContentView(View view) {
        this.mContentView = view;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private PathInterpolator getRestoreInterpolator() {
        return new PathInterpolator(0.33f, 0, 0.33f, 1f);
    }

    /**
     * 监听上下拉动作
     */
    public interface OnPullToRefreshListener {
        //是否允许下拉
        boolean canPull();

        //是否允许上拉
        boolean canUp();

        //是否允许向右滑动
        boolean canRightDrag();

        //是否允许向左滑动
        boolean canLeftDrag();

        //拉动成功后触发刷新动作
        void onRefresh();
    }

    /**
     * 头部View发生变化监听
     */
    public interface OnHeaderUIListener {

        //开始下拉
        void startPull();

        //从normal->refresh
        void pullNormalToRefresh();

        //从refresh->normal
        void pullRefreshToNormal();

        //刷新中......
        void refreshing();

        //刷新完成
        void refreshComplete();

        //重置
        void reset();
    }

    private class RefreshAnimatorListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each animation frame goes through updatePos, so the header and bottom stay attached
            // to the content.
            updatePos((float) animation.getAnimatedValue());
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The held refresh offset becomes the base for the next drag, and the origin is
            // cleared so the next move re-seeds. The refresh state is kept.
            mLastDownX = 0;
            mLastDownY = 0;
            mLastTransX = mContentView.getTranslationX();
            mLastTransY = mContentView.getTranslationY();
            mCurrentPointIndex = 0;
            mIsAnimation = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }


    private class RestoreAnimatorListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            updatePos((float) animation.getAnimatedValue());
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Unlike the refresh animator, this end clears both direction states and calls reset()
            // on the header listener.
            reset();
            if (mOnHeaderUIListener != null) {
                mOnHeaderUIListener.reset();
            }
            mIsAnimation = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private class AnimatorXListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Only the content moves horizontally; the header and bottom are not touched.
            mContentView.setTranslationX((float) animation.getAnimatedValue());
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clears the gesture state without calling the header listener, since no vertical pull
            // was shown.
            reset();
            mIsAnimation = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
