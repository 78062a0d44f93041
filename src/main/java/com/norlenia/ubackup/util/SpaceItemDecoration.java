/*
 * Gives the cells of a grid equal gaps by splitting the horizontal spacing across neighbouring
 * columns and adding top spacing from the second row on.
 */
package com.norlenia.ubackup.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlenia.ubackup.widget.snackbar.SnackBarFactory;

/**
 * 网格列表的等间距分隔，space 单位为 dp
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int spanCount;

    public SpaceItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacing = SnackBarFactory.DipToPixels(parent.getContext(), space);
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // 每列分到的左右间距之和相同，各列宽度一致
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Items in the first row get no top offset, so the grid starts flush with the list's top.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
