/*
 * Base for row builders: each subclass turns a data item into the row view for a position.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.ubackup.widget.listview.SimpleAdapterDataItem;

/**
 * ListView Item 基类
 */
public abstract class ListItemView {

    protected Context mContext;

    public ListItemView(Context context) {
        mContext = context;
    }

    /**
     * convertView may be null or a recycled view that an earlier call returned.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent, @NonNull SimpleAdapterDataItem item);
}
