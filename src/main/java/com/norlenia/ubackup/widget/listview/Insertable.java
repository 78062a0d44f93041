/*
 * Lets a list adapter insert a non-null item at a given position.
 */
package com.norlenia.ubackup.widget.listview;

import android.support.annotation.NonNull;

/**
 *  ListViewAdapter 适配器接口
 */
public interface Insertable<T> {
    void add(int position, @NonNull T object);
}
