/*
 * Callback given the clicked icon's view and its list position.
 */
package com.norlenia.ubackup.widget.listview;

import android.view.View;

/**
 *  单击事件监听
 */
public interface OnIconClickListener {
    void onIconClick(View view, int position);
}
