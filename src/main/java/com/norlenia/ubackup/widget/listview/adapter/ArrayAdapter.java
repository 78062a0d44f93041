package com.norlenia.ubackup.widget.listview.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.BaseAdapter;

import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;
import com.norlenia.ubackup.widget.listview.dragdrop.Swappable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items. The id of an item is its hashCode, so ids stay with the item
 * when it is swapped.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Swappable, OnEditStateChangeListener {
    @NonNull
    private final List<T> mItems;
    @Nullable
    private BaseAdapter mDataSetChangedSlaveAdapter;

    protected ArrayAdapter(@Nullable List<T> items) {
        mItems = items != null ? items : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        T firstItem = mItems.set(positionOne, getItem(positionTwo));
        mItems.set(positionTwo, firstItem);
        notifyDataSetChanged();
    }

    /**
     * A wrapping adapter registered here is notified together with this one.
     */
    public void propagateNotifyDataSetChanged(@NonNull BaseAdapter slavedAdapter) {
        mDataSetChangedSlaveAdapter = slavedAdapter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mDataSetChangedSlaveAdapter != null) {
            mDataSetChangedSlaveAdapter.notifyDataSetChanged();
        }
    }
}
