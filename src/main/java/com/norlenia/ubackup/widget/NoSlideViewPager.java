/*
 * A ViewPager whose touch paging is switched on or off once, by a layout attribute read at
 * construction. When off, it neither intercepts nor handles touches, so swipes never change pages.
 */
package com.norlenia.ubackup.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norlenia.ubackup.R;

public class NoSlideViewPager extends ViewPager {
    private boolean isSlide;

    public NoSlideViewPager(Context context) {
        this(context, null);
    }

    public NoSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NoSlideViewPager);
        // Reads the styleable's first attribute; it defaults to false, so touch paging is off
        // unless the layout enables it.
        isSlide = ta.getBoolean(0, false);
        ta.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isSlide){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSlide){
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
