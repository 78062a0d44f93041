/*
 * Hosts the picture screen inside DeliveryActivity. It shows a toolbar, a ViewPager whose only
 * page is a GalleryFragment, and a tab bar that is set up but hidden. The header-icon flag must be
 * set through setIsFormHeaderIconActivity before onCreateView runs, because initView copies it
 * into the GalleryFragment at that moment. The file-manager overrides from BaseFileManagerFragment
 * do nothing beyond returning false or null. Back navigation, wired to the toolbar icon, replaces
 * this screen with a new ClassifyManagerFragment in the DeliveryActivity and finishes the activity
 * if that throws.
 */
package com.norlenia.ubackup.modules.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.BaseFileManagerFragment;
import com.norlenia.ubackup.modules.delivery.ClassifyManagerFragment;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.modules.gallery.adapter.ViewPagerAdapter;
import com.norlenia.ubackup.util.TabLayoutUtil;

import java.io.File;
import java.util.List;

public class PictureFragment extends BaseFileManagerFragment implements View.OnClickListener {

    private GalleryFragment galleryFragment;
    private boolean isFormHeaderIconActivity;
    private View root;
    private TextView mTvTitle;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private TimeGalleryFragment timeGalleryFragment;
    private Fragment[] fragments;
    private TextView mTvTransfer;
    private TextView mTvSelect;

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_picture, container, false);
        // initView must run before initListener, because the page listener is attached to
        // mViewPager, which initView looks up.
        initView();
        initListener();
        return root;
    }

    protected void initListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only page 0, the album grid, shows the transfer and select buttons; any other
                // page hides both.
                if (position == 0 ) {
                    mTvTransfer.setVisibility(View.VISIBLE);
                    mTvSelect.setVisibility(View.VISIBLE);
                } else {
                    mTvTransfer.setVisibility(View.GONE);
                    mTvSelect.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    protected void initView() {
        mTvTitle = (TextView) root.findViewById(R.id.tv_title);
        mTabLayout = (TabLayout)root.findViewById(R.id.tb_layout);
        mViewPager = (ViewPager)root.findViewById(R.id.viewPager);

        mTvTransfer = (TextView) root.findViewById(R.id.tv_transfer);
        mTvTransfer.setOnClickListener(this);
        mTvSelect = (TextView)root.findViewById(R.id.tv_select);
        mTvSelect.setOnClickListener(this);


        galleryFragment = new GalleryFragment();
        // The flag is copied once here, so a later call to setIsFormHeaderIconActivity does not
        // reach the GalleryFragment.
        galleryFragment.setIsFormHeaderIconActivity(isFormHeaderIconActivity);
        fragments = new Fragment[]{galleryFragment};

        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fragments);

        // Outside header-icon mode the host is cast to DeliveryActivity to hide its bottom bar.
        // This requires that host type, or the cast throws.
        if (!isFormHeaderIconActivity) {
            ((DeliveryActivity) getActivity()).setBottomViewVisibility(false);
        }
        mTabLayout.addTab(mTabLayout.newTab().setText("相册"));
        TabLayoutUtil.setTabWidth(mTabLayout);

        mViewPager.setAdapter(mViewPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The tab bar is created and linked to the pager but never shown, so the toolbar title is
        // the only heading.
        mTabLayout.setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("图片");
        setTitleCenter(mToolbar);
        mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_action_overflow));
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void updateFileList(List<File> fileList) {

    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {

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
    public List<File> getCurrentFileList() {
        return null;
    }

    /**
     * A fresh ClassifyManagerFragment is registered as current and swapped in on every back press.
     * Any exception, including a ClassCastException when the host is not a DeliveryActivity,
     * finishes the host activity instead.
     */
    @Override
    public void onBackPressed() {
        try {
            ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
            ((DeliveryActivity) getActivity()).setCurrentFragment(mClassifyManagerFragment);
            ((DeliveryActivity) getActivity()).replaceFragment(mClassifyManagerFragment);
        } catch (Exception e) {
            getActivity().finish();
        }
    }

    @Override
    public void startDelete() {

    }

    @Override
    public void updateFileList() {
        // Forwards getCurrentFileList(), which is null here, to the list overload.
        updateFileList(getCurrentFileList());
    }

    @Override
    public String getCurrentFilePath() {
        return null;
    }

    @Override
    protected void doingFresh() {

    }

    @Override
    protected void finishFresh() {

    }

    /**
     * Must be called before the view is created to have any effect on the GalleryFragment.
     */
    public void setIsFormHeaderIconActivity(boolean b) {
        isFormHeaderIconActivity = b;
    }
}
