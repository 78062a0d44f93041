/*
 * Generic RecyclerView adapter base that keeps items in mDatas, inflates every row from the layout
 * id a subclass supplies and wraps it in a BaseViewHolder. The framework bind call first attaches
 * a click handler that reports the position and its item, then delegates to the subclass's typed
 * bind method. Each list helper changes mDatas and then notifies the adapter.
 */
package com.norlenia.ubackup.widget.recycleriew;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRVAdapter<T> extends RecyclerView.Adapter {
    protected Context mContext;
    public List<T> mDatas;
    protected OnItemClickListener listener;

    public BaseRVAdapter(Context mContext) {
        this.mContext = mContext;
        mDatas = new ArrayList<>();
    }

    protected abstract void onBindViewHolder(BaseViewHolder holder, final int position);

    protected abstract int getItemViewId();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        // A fresh handler is set on every bind, replacing the previous one, so a click reports the
        // position this row was last bound to.
        baseViewHolder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener is read at click time, so one registered after binding still
                    // receives clicks.
                    listener.OnClick(position, mDatas.get(position));
                }
            }
        });
        onBindViewHolder(baseViewHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(getItemViewId(), parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * A null list keeps the current items but still refreshes. A non-null list is adopted by
     * reference, so later outside changes show after the next notify.
     */
    public void update(List<T> mDatas) {
        if (mDatas != null) {
            this.mDatas = mDatas;
        }
        notifyDataSetChanged();
    }

    public void addAll(List<T> mDatas) {
        if (mDatas != null && mDatas.size() > 0) {
            this.mDatas.addAll(mDatas);
        }
        notifyDataSetChanged();
    }

    public void add(int position, T data) {
        // position may equal the size, which appends. Out-of-range positions or null data are
        // ignored without any notify.
        if (position >= 0 && position <= this.mDatas.size() && data != null) {
            this.mDatas.add(position, data);
            notifyItemInserted(position);
        }
    }

    public void clear() {
        if (mDatas != null && mDatas.size() > 0) {
            mDatas.clear();
        }
        notifyDataSetChanged();
    }

    public void remove(int position) {
        if (position >= 0 && position < this.mDatas.size()) {
            this.mDatas.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setListener(OnItemClickListener listener) {
        // Null is ignored, so once set the listener can be replaced but not cleared.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnItemClickListener<T> {
        void OnClick(int position, T t);

        void OnLongClick(int position, T t);
    }
}
