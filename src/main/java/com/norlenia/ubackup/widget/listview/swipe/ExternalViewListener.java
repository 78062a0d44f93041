package com.norlenia.ubackup.widget.listview.swipe;

import android.view.View;
import android.view.ViewGroup;

/**
 * 外部自定义视图回调接口
 *
 */
public interface ExternalViewListener {

    /**
     * 获取外部自定义视图
     * <p>
     * 如果允许，可以对 view 进行复用，参考 {@link Adapter#getView}
     *
     * @param position    位置
     * @param convertView 可复用的视图，可能为空
     * @param parent      父容器
     * @return 新的视图
     */
    View getExternalView(final int position, View convertView, ViewGroup parent);

}
