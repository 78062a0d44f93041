/*
 * Serves fragments straight from the array it was given, kept by reference. The page count is the
 * array length, and getItem returns the same instance each time it is asked for a position.
 */
package com.norlenia.ubackup.modules.gallery.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One page per given fragment, in array order.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] mFragments;

    public ViewPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
