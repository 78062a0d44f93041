package com.norlenia.ubackup.widget.listview.swipe;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of actions behind a list item. Only the part the item has uncovered is shown
 * (setTransWidth); the actions stay in place, aligned to the left edge for the left strip and to
 * the right edge otherwise.
 */
public class ItemActionLayout extends LinearLayout {
    private boolean mLeftToRight;
    private int mTransWidth;
    private int mRealWidth = -1;

    public ItemActionLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setLeftToRight(boolean leftToRight) {
        mLeftToRight = leftToRight;
        requestLayout();
    }

    /**
     * Visible width in px; 0 hides the strip.
     */
    public void setTransWidth(int transWidth) {
        transWidth = Math.max(transWidth, 0);
        if (mTransWidth != transWidth) {
            mTransWidth = transWidth;
            requestLayout();
        }
    }

    /**
     * Width of all the actions, known before the strip was ever shown; each measure pass
     * refreshes it.
     */
    public int getRealWidth() {
        if (mRealWidth < 0) {
            measureActions(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mRealWidth;
    }

    private int measureActions(int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
                width += child.getMeasuredWidth();
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        mRealWidth = width;
        return height + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = measureActions(heightMeasureSpec);
        int width = mTransWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = mLeftToRight ? getPaddingLeft() : (r - l) - mRealWidth + getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
        }
    }
}
