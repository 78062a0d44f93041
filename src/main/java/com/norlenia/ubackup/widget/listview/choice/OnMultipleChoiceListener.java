/*
 * A callback pair for starting and ending multiple-choice animations.
 */
package com.norlenia.ubackup.widget.listview.choice;

public interface OnMultipleChoiceListener {
	public void startMultiChoiceAnimator();
	public void exitMultiChoiceAnimator();
}
