/*
 * A concrete SwipeAdapter that reads count, items and ids straight from the wrapped adapter and
 * passes swaps and edit-mode changes on to it. Swaps need an ArrayAdapter and edit calls need an
 * OnEditStateChangeListener; for any other adapter those calls do nothing.
 */
package com.norlenia.ubackup.widget.listview.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;
import com.norlenia.ubackup.widget.listview.swipe.ExternalViewListener;

public class SimpleSwipeAdapter extends SwipeAdapter {
	/**
	 * Same adapter the superclass keeps privately, held again here so the delegating methods can
	 * reach it.
	 */
	private BaseAdapter mAdapter;
	
	public SimpleSwipeAdapter(BaseAdapter adapter,Context context,ExternalViewListener externalViewListener) {
		super(adapter, context,externalViewListener);
		mAdapter = adapter;
		// Hands this wrapper to the array adapter's propagateNotifyDataSetChanged; no such link is
		// made for other adapter types.
		if(mAdapter instanceof ArrayAdapter) {
			ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>)mAdapter;
			arrayAdapter.propagateNotifyDataSetChanged(this);
		}
	}
	
	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public void swapItems(int positionOne, int positionTwo) {
		if(mAdapter instanceof ArrayAdapter) {
			ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>)mAdapter;
			arrayAdapter.swapItems(positionOne, positionTwo);
		}
	}

	@Override
	public void exitEdit() {
		if(mAdapter instanceof OnEditStateChangeListener) {
			OnEditStateChangeListener changeListener = (OnEditStateChangeListener)mAdapter;
			changeListener.exitEdit();
		}
	}

	@Override
	public void startEdit() {
		if(mAdapter instanceof OnEditStateChangeListener) {
			OnEditStateChangeListener changeListener = (OnEditStateChangeListener)mAdapter;
			changeListener.startEdit();
		}
	}

}
