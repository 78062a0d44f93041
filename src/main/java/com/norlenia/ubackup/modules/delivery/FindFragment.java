/*
 * Discover tab. It shows a horizontally auto-scrolling, endlessly looping banner of three images
 * with a dot indicator. Below it are four tiles, each opening its own screen: app store, phone
 * recharge, book store and points. Views are looked up in initView before init configures the
 * banner, since init uses mBanner.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tmall.ultraviewpager.UltraViewPager;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.BannerPagerAdapter;
import com.norlenia.ubackup.modules.appstore.AppStoreActivity;
import com.norlenia.ubackup.modules.bookstore.BookStoreActivity;
import com.norlenia.ubackup.modules.integral.IntegralActivity;
import com.norlenia.ubackup.modules.phonerecharge.PhoneChargeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FindFragment extends Fragment implements View.OnClickListener, DeliveryContract.IView {

    private View root;
    private UltraViewPager mBanner;
    private RelativeLayout appStoreLayout,phoneRechargeLayout,myBookcityLayout,integralLayout;
    private BannerPagerAdapter mBannerPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_find, container, false);

        // initView must run first, because init dereferences mBanner, which is only assigned
        // there.
        initView();
        init();
        return root;
    }

    private void initView() {
        mBanner = (UltraViewPager) root.findViewById(R.id.find_banner);
        appStoreLayout = (RelativeLayout) root.findViewById(R.id.appStoreLayout);
        phoneRechargeLayout = (RelativeLayout) root.findViewById(R.id.phoneRechargeLayout);
        myBookcityLayout = (RelativeLayout) root.findViewById(R.id.myBookcityLayout);
        integralLayout = (RelativeLayout) root.findViewById(R.id.integralLayout);
        appStoreLayout.setOnClickListener(this);
        phoneRechargeLayout.setOnClickListener(this);
        myBookcityLayout.setOnClickListener(this);
        integralLayout.setOnClickListener(this);
    }

    private void init() {
        mBanner.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        mBannerPagerAdapter = new BannerPagerAdapter();
        // The banner pages are drawable resource ids, shown in the order they are added.
        List<Integer> mList = new ArrayList<>();
        mList.add(R.drawable.found_banner1);
        mList.add(R.drawable.found_banner2);
        mList.add(R.drawable.found_banner3);
        mBannerPagerAdapter.setData(mList);
        mBanner.setAdapter(mBannerPagerAdapter);
        // initIndicator must be called before getIndicator, and build() applies the settings
        // chained onto it.
        mBanner.initIndicator();
        mBanner.getIndicator()
                .setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                .setFocusResId(R.drawable.rolling_selected)
                .setNormalResId(R.drawable.rolling_unselected)
                .setMargin(0, 0, 0, dp2px(getActivity(), 5))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                .build();
        //loop
        mBanner.setInfiniteLoop(true);
        //auto scroll
        mBanner.setAutoScroll(5000);
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id picks the screen to open. Any other id does nothing.
        int tag = v.getId();
        switch (tag){
            case R.id.appStoreLayout:
                startActivity(new Intent(getActivity(), AppStoreActivity.class));
                break;
            case R.id.phoneRechargeLayout:
                startActivity(new Intent(getActivity(), PhoneChargeActivity.class));
                break;
            case R.id.myBookcityLayout:
                startActivity(new Intent(getActivity(), BookStoreActivity.class));
                break;
            case R.id.integralLayout:
                startActivity(new Intent(getActivity(), IntegralActivity.class));
                break;

        }
    }

    @Override
    public void updateFileList(List<File> fileList) {

    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {

    }

    @Override
    public List<File> getCurrentFileList() {
        return null;
    }

    @Override
    public boolean selectedAll() {
        return false;
    }

    @Override
    public void setEditStatus(int status) {

    }

    @Override
    public void deliveryFiles() {

    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Converts dp to whole pixels, rounding to nearest for non-negative values by adding 0.5
     * before truncating. For example, density 2.75 and 5 dp give 13.75 + 0.5 = 14.25, so 14.
     */
    public static int dp2px(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
