/*
 * Takes touch events passed on to it and reports whether an interaction is ongoing.
 */
package com.norlenia.ubackup.widget.listview;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

/**
 * 事件接口
 */
public interface TouchEventHandler {
    boolean onTouchEvent(@NonNull MotionEvent event);

    boolean isInteracting();
}
