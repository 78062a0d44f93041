/*
 * Callback told that an item moved between two list positions.
 */
package com.norlenia.ubackup.widget.listview.dragdrop;

public interface OnItemMovedListener {
    public void onItemMoved(int fromPosition, int toPosition);
}
