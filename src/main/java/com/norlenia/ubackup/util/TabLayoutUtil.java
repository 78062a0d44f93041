/*
 * Runs setTabIndicatorFullWidth(false) through post. The call waits until the caller's
 * setupWithViewPager has rebuilt the tabs.
 */
package com.norlenia.ubackup.util;

import android.support.design.widget.TabLayout;

/**
 * TabLayout 工具
 */
public class TabLayoutUtil {

    /**
     * 指示器宽度与标签文字一致。调用方随后还会 setupWithViewPager 重建标签，
     * 所以等标签建好后再设置
     */
    public static void setTabWidth(final TabLayout tabLayout) {
        // post queues the Runnable on the view's message queue. It therefore runs after the code
        // that is still running in the caller has finished.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setTabIndicatorFullWidth(false);
            }
        });
    }
}
