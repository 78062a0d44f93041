/*
 * Callback that receives border insets and divider indents for a list's dividers.
 */
package com.norlenia.ubackup.widget.listview.item;

/**
 * ListView分割线嵌套检测
 */
public interface OnDividerInsetListener {
    public void inset(int startBorderInset, int endBorderInset, int startDividerIndent, int endDividerIndent);
}
