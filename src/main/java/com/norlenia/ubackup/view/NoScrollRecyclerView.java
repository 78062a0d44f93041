/*
 * A RecyclerView that replaces free scrolling with page jumps. Unless noDealScroll is set, it
 * takes vertical drags from its children, and on ACTION_UP a swipe longer than mMinOffSetHeight
 * moves forward or back by whole items. In the default mode, pages follow the views currently
 * visible, and the start position of each forward page is recorded in heightList so moveToPre can
 * return to the same starts. In list/grid mode (a step attribute above 1), pages move by
 * mScrollItemCount, which is recomputed from the fully visible views. onInterceptTouchEvent
 * records the start point and first visible item on ACTION_DOWN, and onTouchEvent reads them on
 * release. The layout manager is cast to LinearLayoutManager wherever it is fetched.
 */
package com.norlenia.ubackup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.norlenia.ubackup.R;

import java.util.ArrayList;
import java.util.List;

public class NoScrollRecyclerView extends RecyclerView {

    int mScreenHeight = 720;//屏幕高度
    float mOffSet = 0.2f;//滑动偏移比例
    /**
     * Computed once from the initial field values: 720 * 0.2 = 144 pixels of vertical travel are
     * needed on release to change page.
     */
    float mMinOffSetHeight = mScreenHeight * mOffSet;
    /**
     * firstItem is overwritten on every intercepted ACTION_DOWN and lets the touch handlers tell
     * whether a gesture began on the first page. top is compared with 0 there.
     */
    public int firstItem, top;
    LinearLayoutManager manager = null;
    /**
     * noDealScroll hands every touch to the stock RecyclerView. isTop marks a downward release on
     * the first page, after which downward moves are passed through. isListOrGrid selects the
     * fixed-count paging methods.
     */
    private boolean noDealScroll = false, isTop = false, isListOrGrid = false;
    private int mScrollItemCount = 1, viewFistItem = 1, mTouchSlop;
    /**
     * Holds the adapter positions where forward pages began and always starts with 0, so backward
     * paging can retrace pages that had different item counts.
     */
    private List<Integer> heightList = new ArrayList<>();
    private boolean mIsPageRefresh = false;
    private int mScrollPointerId = -1;
    float mLastMotionY, mLastMotionX;
    float mInitialMotionY, mInitialMotionX;

    public NoScrollRecyclerView(Context context) {
        this(context, null);
    }

    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        // A fifth of the system slop makes the view react to smaller drags; with integer division
        // a slop of 24 gives 4 pixels.
        mTouchSlop = vc.getScaledTouchSlop() / 5;
        initView(context, attrs);
    }

    private void initManager() {
        if (manager == null) {
            // The cast fails with ClassCastException unless the manager is a LinearLayoutManager
            // or a subclass.
            manager = (LinearLayoutManager) getLayoutManager();
        }
    }

    public void setSpanCount(int spanCount) {
        // Only has an effect when the current manager is a MyGridLayoutManager; otherwise the call
        // is ignored.
        if (manager instanceof MyGridLayoutManager) {
            ((MyGridLayoutManager) manager).setSpanCount(spanCount);
        }
    }

    @Override
    public int getOverScrollMode() {
        // Reports this mode whatever mode was set, including the OVER_SCROLL_NEVER set in
        // initView.
        return View.OVER_SCROLL_IF_CONTENT_SCROLLS;
    }

    private void initView(Context mContext, AttributeSet attrs) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Seeds the recorded page starts with position 0.
        heightList.add(0);
        TypedArray mTypedArray = mContext.obtainStyledAttributes(attrs, R.styleable.NoScrollRecyclerView);
        // Styleable index 0 sets noDealScroll and index 1 sets the paging step; a step above 1
        // switches to list/grid paging.
        noDealScroll = mTypedArray.getBoolean(0, false);
        mScrollItemCount = mTypedArray.getInt(1, 1);
        mTypedArray.recycle();
        if (mScrollItemCount > 1) {
            isListOrGrid = true;
        }
    }

    public void setIsPageRefresh(boolean mIsPageRefreshs) {
        mIsPageRefresh = mIsPageRefreshs;
    }

    public void MoveToPosition(int n) {
        initManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();
        // Positions above the visible range and beyond it go through scrollToPosition, which only
        // brings the item into view. A visible one is scrolled up by its child's top, and the
        // child index is n - firstItem.
        if (n <= firstItem) {

            scrollToPosition(n);
        } else if (n <= lastItem) {
            int top = getChildAt(n - firstItem).getTop();
            scrollBy(0, top);

        } else {
            scrollToPosition(n);
        }
    }

    /**
     * 滚动到下一个item
     */
    public void moveToNext() {
        initManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();//可视界面最后一个item
        View firstVisiViews = getChildAt(0);//可视界面第一个view
        int lastSnapShot = getChildCount() - 1;//最后一个view索引
        View lastVisiViews = getChildAt(lastSnapShot);//可视界面最后一个view
        if (null != firstVisiViews && null != lastVisiViews) {
            int paddingTops = firstVisiViews.getPaddingTop();
            int recycleViewHeight = getHeight();
            int itemHeight = firstVisiViews.getTop();
            // If the bottom of the last view, less the first view's top padding, passes the view
            // height, that view is cut off and the next page starts at it rather than after it.
            // With first item 10 and five children, a cut-off last view gives 14 and a fully
            // visible one gives 15. lastItem != firstItem keeps a single oversized item from being
            // chosen again.
            int ss = lastVisiViews.getBottom() - paddingTops;
            int toPosition;
            if (ss > recycleViewHeight && lastItem != firstItem) {
                toPosition = firstItem + lastSnapShot;
            } else {
                toPosition = firstItem + lastSnapShot + 1;
            }
            int totalAdapter = getAdapter().getItemCount();
            // A start equal to the item count means there is no further page, so the view only
            // scrolls by the overhang of the last child: a bottom at 1300 in a 1200-high view
            // scrolls 100. Starts past the count do nothing.
            if (toPosition <= totalAdapter) {
                if (toPosition == totalAdapter) {
                    int pos = getHeight();
                    int listHeight = getChildAt(lastSnapShot).getBottom();
                    if (listHeight > pos) {
                        scrollBy(0, listHeight - pos);
                    }

                } else {
                    setScrollToPosition(toPosition);
                }
            }
        }
    }

    /**
     * 滚动到之前的item
     */
    public void moveToPre() {
        initManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int toPosition;
        if (firstItem == 0) {
            toPosition = 0;
        } else {
            // The default target steps back mScrollItemCount items from the first visible one.
            toPosition = firstItem - mScrollItemCount;

        }
        // Set before setScrollToPosition so that this lower backward target is not appended to
        // heightList.
        viewFistItem = firstItem;
        if (heightList.size() == 2) {
            toPosition = heightList.get(0);
        } else if (heightList.contains(firstItem) && firstItem != 0) {
            int mPositions = 0;
            for (int i = 0; i < heightList.size(); i++) {
                if (firstItem == heightList.get(i)) {
                    mPositions = i;
                    break;
                }
            }
            if (mPositions > 1) {
                toPosition = heightList.get(mPositions - 1);
            } else {
                toPosition = heightList.get(0);

            }

        }

        if (toPosition <= 0) {
            // Reaching the top resets the recorded starts to just 0.
            heightList.clear();
            heightList.add(0);
            setScrollToPosition(0);
        } else {
            setScrollToPosition(toPosition);
        }
    }

    /**
     * 滚动到之后的item
     */
    public void moveToNext2LG() {
        initManager();
        // The page size is recomputed from the visible views, then the item mScrollItemCount after
        // the first visible one is aligned to the top edge by offset 0. A target above the item
        // count is ignored.
        getListOrGridItems();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = firstItem + mScrollItemCount;
        int lastSnapShot = getAdapter().getItemCount();
        if (lastItem <= lastSnapShot) {
            manager.scrollToPosition(lastItem);
            manager.scrollToPositionWithOffset(lastItem, 0);
        }
    }

    /**
     * 滚动到上一页
     */
    public void moveToPre2LG() {
        initManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int toPosition = firstItem - mScrollItemCount;
        // Anything at or below 0 goes to the first item. This path uses scrollToPosition alone, so
        // the target is brought into view but not forced to the top.
        if (toPosition <= 0) {
            manager.scrollToPosition(0);
        } else {
            manager.scrollToPosition(toPosition);
        }

    }

    private void getListOrGridItems() {
        initManager();
        int lastSnapShot = getChildCount() - 1;//最后一个view索引
        View lastVisiViews = getChildAt(lastSnapShot);//可视界面最后一个view
        if (null != lastVisiViews) {
            // The page size is the number of fully visible children: 7 children with the last one
            // cut off give 6. With no children, getChildAt returns null and the count is left
            // unchanged.
            int recycleViewHeight = getHeight();
            int ss = lastVisiViews.getBottom();
            if (ss > recycleViewHeight) {
                mScrollItemCount = lastSnapShot;

            } else {
                mScrollItemCount = lastSnapShot + 1;
            }
        }
    }

    public void setNoDealScroll(boolean flag) {
        this.noDealScroll = flag;
        // Clearing isTop here means a later switch back to paging does not keep the pass-through
        // of an earlier top swipe.
        if (noDealScroll) {
            isTop = false;
        }
    }

    private void setScrollToPosition(int position) {
        // Only positions beyond the previous page start are recorded, each once. The target is
        // then brought into view and aligned to the top.
        if (!heightList.contains(position) && viewFistItem < position) {
            heightList.add(position);
        }
        viewFistItem = position;
        manager.scrollToPosition(position);
        manager.scrollToPositionWithOffset(position, 0);

    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        manager = (LinearLayoutManager) getLayoutManager();
        // Called before layout there are no children, so the count from the attribute is kept.
        if (isListOrGrid) {
            getListOrGridItems();
        }
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return super.onInterceptHoverEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children. Moves past the slop are taken,
        // except a downward drag while firstItem and top are both 0.
        boolean result = true;
        if (noDealScroll) {
            result = super.onInterceptTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initManager();
                    // mLastMotionY is not updated on moves, so later differences are measured from
                    // this initial touch.
                    firstItem = manager.findFirstVisibleItemPosition();
                    mLastMotionX = mInitialMotionX = ev.getX();
                    mLastMotionY = mInitialMotionY = ev.getY();
                    result = super.onInterceptTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float yMove = ev.getY();
                    float yDiff = yMove - mLastMotionY;
                    // Below the slop the gesture may still be a tap, so RecyclerView's own
                    // decision applies.
                    if (Math.abs(yDiff) < mTouchSlop) {
                        result = super.onInterceptTouchEvent(ev);
                    } else if (firstItem == 0 && top == 0 && yDiff > mTouchSlop)//第一页向下滑动
                    {
                        result = super.onInterceptTouchEvent(ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    result = super.onInterceptTouchEvent(ev);
                    break;
                default:
                    result = super.onInterceptTouchEvent(ev);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = true;
        if (noDealScroll) {
            result = super.onTouchEvent(e);
        } else {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollPointerId = e.getPointerId(0);
                    result = super.onTouchEvent(e);
                    break;
                case MotionEvent.ACTION_UP:
                    float yUp = e.getY();
                    // A positive value is a downward swipe, which pages back; a 200-pixel upward
                    // swipe gives -200 and pages forward.
                    float yDiffUp = yUp - mLastMotionY;
                    if (Math.abs(yDiffUp) < mTouchSlop) {
                        result = super.onTouchEvent(e);
                    } else if (firstItem == 0 && yDiffUp > mTouchSlop)//第一页向下滑动
                    {
                        // Marks the top so that later downward moves reach RecyclerView's default
                        // handling in ACTION_MOVE.
                        isTop = true;
                        result = super.onTouchEvent(e);
                    } else if (Math.abs(yDiffUp) > mMinOffSetHeight) {
                        // Swipes past the slop but shorter than mMinOffSetHeight are consumed
                        // without moving.
                        if (yDiffUp > 0) {
                            if (isListOrGrid) {
                                moveToPre2LG();
                            } else {
                                moveToPre();
                            }
                        } else {

                            // Paging forward leaves the top, so the pass-through of downward moves
                            // ends.
                            isTop = false;
                            if (isListOrGrid) {
                                if (mIsPageRefresh)//是否是分页滚动
                                {
                                    int count = manager.findLastVisibleItemPosition(), total = getAdapter().getItemCount();
                                }
                                moveToNext2LG();
                            } else {
                                moveToNext();
                            }
                        }

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Other moves are consumed without scrolling, so the content stays still
                    // during the drag and jumps on release.
                    final float x = e.getX();
                    final float xDiff = x - mLastMotionX;
                    final float y = e.getY();
                    final float yDiff = y - mLastMotionY;
                    if (isTop && yDiff > 0)//顶部向下滑动时交给默认处理
                    {
                        result = super.onTouchEvent(e);
                    }
                    break;
                default:
                    result = super.onTouchEvent(e);
                    break;
            }
        }
        return result;
    }

}
