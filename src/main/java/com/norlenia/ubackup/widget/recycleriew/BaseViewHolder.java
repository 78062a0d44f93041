/*
 * Wraps a RecyclerView row and caches findViewById results by id, so the setters can be called on
 * every bind without searching the view tree again.
 */
package com.norlenia.ubackup.widget.recycleriew;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * Holder of BaseRVAdapter rows; looks views up by id once and keeps them.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }

    public View getView(int id) {
        View view = mViews.get(id);
        // A missing id is stored as null, which reads back as a miss, so it is searched for again
        // on each call.
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return view;
    }

    /**
     * Throws ClassCastException if the view is not a TextView; setChecked likewise needs a
     * Checkable.
     */
    public void setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
    }

    public void setImageBackground(int id, int drawableRes) {
        getView(id).setBackgroundResource(drawableRes);
    }

    public void setChecked(int id, boolean checked) {
        ((Checkable) getView(id)).setChecked(checked);
    }

    public void setViewVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    public void setOnLongClickListener(int id, View.OnLongClickListener listener) {
        getView(id).setOnLongClickListener(listener);
    }
}
