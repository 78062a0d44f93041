/*
 * Callback that exchanges the items held at two given positions.
 */
package com.norlenia.ubackup.widget.listview.dragdrop;

public interface Swappable {

    public void swapItems(int positionOne, int positionTwo);
}
