/*
 * Gathers the list-view operations callers need into one interface, so they can drive a list
 * through this single type instead of a concrete view class. The method names follow those of
 * AbsListView and ListView, covering scrolling, visible positions, children, the adapter, scroll
 * metrics and touch interception. getListView returns the wrapped view itself and is never null.
 */
package com.norlenia.ubackup.widget.listview;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * ListView 的包装接口
 */
public interface ListViewWrapper {
    @NonNull
    ViewGroup getListView();

    void invalidate();

    void postInvalidate();

    ViewTreeObserver getViewTreeObserver();

    void smoothScrollBy(int distance, int duration);

    Context getContext();

    Resources getResources();

    int getPositionForView(View view);

    ListAdapter getAdapter();

    int getFirstVisiblePosition();

    int getLastVisiblePosition();

    int getWidth();

    int getHeight();

    View getChildAt(int i);

    int getChildCount();

    int getCount();

    int getHeaderViewsCount();

    int computeVerticalScrollExtent();

    int computeVerticalScrollOffset();

    int computeVerticalScrollRange();

    void requestDisallowInterceptTouchEvent(boolean disallow);

    void setOnScrollListener(AbsListView.OnScrollListener l);
}
