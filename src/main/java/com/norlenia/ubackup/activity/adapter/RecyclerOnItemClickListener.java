/*
 * Callback that receives a tapped row's holder, its data item and its adapter position.
 */
package com.norlenia.ubackup.activity.adapter;

import android.support.v7.widget.RecyclerView;

public interface RecyclerOnItemClickListener<T> {
    void onItemClick(RecyclerView.ViewHolder holder, T t, int position);
}
