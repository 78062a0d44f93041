package com.norlenia.ubackup.widget.listview.swipe;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * 移除某一视图回调接口
 *
 */
public interface OnDismissCallback {

    /**
     * 调用此方法以通知使用者需要移除某些视图项
     *
     * @param listView  需要移除的容器列表
     * @param positions 需要移除的位置数组
     */
    void onDismiss(@NonNull ViewGroup listView, @NonNull int[] positions);

}
