/*
 * A base for adapters that wrap another BaseAdapter's rows in SwipeMultiView containers. getView
 * supplies the container and lets the inner adapter fill its primary view. Subclasses supply
 * count, items, ids, swapping and edit handling.
 */
package com.norlenia.ubackup.widget.listview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlenia.ubackup.widget.listview.AdapterViewUtil;
import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;
import com.norlenia.ubackup.widget.listview.dragdrop.Swappable;
import com.norlenia.ubackup.widget.listview.swipe.ExternalViewListener;
import com.norlenia.ubackup.widget.listview.swipe.SwipeMultiView;

public abstract class SwipeAdapter extends BaseAdapter implements Swappable,OnEditStateChangeListener{

    private BaseAdapter mBaseAdapter;

    private ExternalViewListener mExternalViewListener;
    
    private Context mContext;

    public SwipeAdapter(BaseAdapter adapter,Context context,ExternalViewListener externalViewListener) {
        mContext = context;
        mBaseAdapter = adapter;
        mExternalViewListener = externalViewListener;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes every recycled view came from this method; a null convertView gets a
        // new container.
        SwipeMultiView swipeMultiView = (SwipeMultiView) convertView;
        
        if (swipeMultiView == null) {
            swipeMultiView = new SwipeMultiView(mContext);
        }
        // The container's primary view is passed as convertView so the inner adapter can reuse it,
        // with the container as parent. The result is then bound with the listener and the
        // position.
        View v = mBaseAdapter.getView(position, swipeMultiView.getPrimaryView(), swipeMultiView);
        AdapterViewUtil.setSwipeMultiView(swipeMultiView, v, mExternalViewListener, position);
        return swipeMultiView;
    }

    
}
