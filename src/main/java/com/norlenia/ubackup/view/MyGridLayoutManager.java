package com.norlenia.ubackup.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid manager for NoScrollRecyclerView, whose setSpanCount passes through to it.
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
