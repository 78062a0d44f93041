/*
 * Turns a list of SimpleAdapterDataItem into rows by handing each row to a pluggable ListItemView,
 * and passes edit-mode start and exit on to a listener. The listener is either the ListItemView,
 * when it also implements OnEditStateChangeListener, or one set explicitly. Whichever of
 * setListItemView (with such a view) and setOnEditStateChangeListener runs later is the one kept.
 */
package com.norlenia.ubackup.widget.listview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.ubackup.widget.listview.SimpleAdapterDataItem;
import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;
import com.norlenia.ubackup.widget.listview.item.ListItemView;

import java.util.List;

/**
 * 内部使用ListItemView供View的使用者自定义ITEM的布局
 * @see ListItemView
 * **/
public class SimpleArrayAdapter extends ArrayAdapter<SimpleAdapterDataItem> {
	private final LayoutInflater mInflater;
	
	private ListItemView mListItemView;
	
	private Context mContext;
	
	private OnEditStateChangeListener mOnEditStateChangeListener;
 
	
	public SimpleArrayAdapter(Context context) {
		this(context,null);
	}
	
	public SimpleArrayAdapter(Context context,List<SimpleAdapterDataItem> items) {
		super(items);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}	
	
	/**
	 * If the view also implements OnEditStateChangeListener, it replaces any listener set earlier;
	 * otherwise the current listener stays.
	 */
	public void setListItemView(ListItemView view) {
		mListItemView = view;
		if(mListItemView instanceof OnEditStateChangeListener) {
			mOnEditStateChangeListener = (OnEditStateChangeListener)mListItemView;
		}
	}
	
	public void setOnEditStateChangeListener(OnEditStateChangeListener onEditStateChangeListener) {
		mOnEditStateChangeListener = onEditStateChangeListener;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Without a ListItemView no row is built and null is returned, so setListItemView should
		// be called before rows are requested.
		ListItemView listItemView = this.mListItemView;
		if(listItemView != null) {
			SimpleAdapterDataItem dataItem = getItem(position);
			return listItemView.getView(position, convertView, parent, dataItem);
		}
		return null;
	}

	@Override
	public void exitEdit() {
		if(null != mOnEditStateChangeListener) {
			mOnEditStateChangeListener.exitEdit();
		}
	}

	@Override
	public void startEdit() {
		if(null != mOnEditStateChangeListener) {
			mOnEditStateChangeListener.startEdit();
		}
	}
		
}
