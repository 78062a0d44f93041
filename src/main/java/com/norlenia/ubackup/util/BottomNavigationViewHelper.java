/*
 * Sets up a bottom navigation bar so every item always shows its label and no item shifts sideways
 * when selected.
 */
package com.norlenia.ubackup.util;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * BottomNavigationView 工具
 */
public class BottomNavigationViewHelper {

    /**
     * 关闭位移模式：所有条目都显示文字，选中时不平移
     */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
