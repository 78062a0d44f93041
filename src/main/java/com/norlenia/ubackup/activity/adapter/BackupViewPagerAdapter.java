/*
 * Supplies three fixed pages to a ViewPager, creating a new fragment in each getItem call:
 * position 1 gives user apps, 2 gives files, and any other position gives system data.
 */
package com.norlenia.ubackup.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norlenia.ubackup.fragment.BackupFileFragment;
import com.norlenia.ubackup.fragment.BackupSystemFragment;
import com.norlenia.ubackup.fragment.BackupUserAppFragment;

/**
 * Pages of the backup selection screen: system data (contacts), user apps and files. The tab
 * titles come from getPageTitle through TabLayout.setupWithViewPager.
 */
public class BackupViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Its length is the page count, so the titles and getItem's switch must list the pages in the
     * same order.
     */
    private static final String[] TITLES = {"系统", "应用", "文件"};

    public BackupViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new BackupUserAppFragment();
            case 2:
                return new BackupFileFragment();
            default:
                // The default branch serves position 0.
                return new BackupSystemFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
