/*
 * A callback pair for entering and leaving an edit mode.
 */
package com.norlenia.ubackup.widget.listview.choice;

public interface OnEditStateChangeListener {
	public void startEdit();
	public void exitEdit();
}
