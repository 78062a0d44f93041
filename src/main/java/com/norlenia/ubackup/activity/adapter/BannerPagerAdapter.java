/*
 * A pager adapter that turns each drawable id in its list into a centre-cropped ImageView page,
 * adding the view on instantiate and removing it on destroy.
 */
package com.norlenia.ubackup.activity.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner pages, one full-size image per drawable id.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private List<Integer> mList = new ArrayList<>();

    public void setData(List<Integer> drawableIds) {
        // Keeps the caller's list itself; notifyDataSetChanged makes the pager read getCount again
        // and rebuild its pages.
        mList = drawableIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // to match them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(mList.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
