/*
 * Lets callers decide, by item id and position, which items may swipe.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.view.View;

public interface SwipeableManager {
    boolean isSwipeable(long itemId, int position);

    boolean isLongSlideEnable(long itemId, int position, View itemView);
}
