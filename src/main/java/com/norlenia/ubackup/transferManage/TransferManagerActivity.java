/*
 * Hosts the upload and download transfer lists as two tabs in a ViewPager linked to a TabLayout.
 * onCreate builds the views, titles and fragments in that order, then the pager adapter, and opens
 * the download tab when the isDownloadFragment extra is true. The toolbar's delete item acts on
 * the visible tab: it clears that transfer manager's data, swaps in a new fragment at the same
 * position and stops the matching service. The uploadFrament and downloadFrament fields always
 * point to the fragments currently in mFragmentList, since the delete action compares the current
 * page against them.
 */
package com.norlenia.ubackup.transferManage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileManager;
import com.norlenia.ubackup.service.DownloadManagerService;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class TransferManagerActivity extends AppCompatActivity {

    private ViewGroup mActionbarLayout;
    private List<Fragment> mFragmentList;
    private TabLayout mTb;
    private ViewPager mVp;
    private List<String> mTitleList;
    private boolean isDownloadFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_transfer_manager);
        } else {
            setContentView(R.layout.activity_transfer_manager2);
        }


        // initView runs first because initTitile uses the mTb it looks up; the adapter is built
        // only after initFragment has filled mFragmentList.
        initView();
        initTitile();
        initFragment();
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), mFragmentList, mTitleList);

        mVp.setAdapter(myPagerAdapter);
        // setupWithViewPager repopulates the tabs from the pager adapter.
        mTb.setupWithViewPager(mVp);
        isDownloadFragment = getIntent().getBooleanExtra("isDownloadFragment", false);
        if (isDownloadFragment) {
            // Index 1 is the download fragment, following the order in which initFragment adds the
            // fragments.
            mVp.setCurrentItem(1);//切换到“下载”
        }
    }

    private void initTitile() {
        mTitleList = new ArrayList<>();
        mTitleList.add("上传");
        mTitleList.add("下载");
        mTb.setTabMode(TabLayout.MODE_FIXED);
        mTb.addTab(mTb.newTab().setText(mTitleList.get(0)));
        mTb.addTab(mTb.newTab().setText(mTitleList.get(1)));
    }

    private void initFragment() {
        mFragmentList = new ArrayList<>();
        uploadFrament = UploadFragment.newInstance("上传");
        downloadFrament = DownloadFragment.newInstance("下载");
        mFragmentList.add(uploadFrament);
        mFragmentList.add(downloadFrament);
    }

    private void initView() {
        Window window = getWindow();
        // setStatusBarColor needs API 21 or later.
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = getWindow().getDecorView();
        // These flags let the layout extend behind the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        mTb = (TabLayout) findViewById(R.id.mTb);
        mVp = (ViewPager) findViewById(R.id.mVp);
        mActionbarLayout = (ViewGroup) findViewById(R.id.action_bar_Layout);
        mActionbarLayout.setVisibility(View.GONE);


        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("传输管理");
        setTitleCenter(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Drawable menuDrawable = getResources().getDrawable(R.drawable.ic_action_overflow);
        mToolbar.setOverflowIcon(menuDrawable);
        mToolbar.inflateMenu(R.menu.transfer_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.action_delete:
                        // Compares against the field that reLoadFragView updates, so the check
                        // still matches after a fragment has been replaced.
                        if (myPagerAdapter.getCurrentFragment().equals(uploadFrament)) {
                            UploadFileManager.getInstance(getBaseContext()).clearUploadData();
                            reLoadFragView(uploadFrament);
                            Intent i= new Intent(getBaseContext(),UploadManagerService.class);
                            stopService(i);
                        } else {
                            // Active downloads are cancelled before their records are cleared.
                            DownloadFileManager.getInstance(getBaseContext()).cancelAll();
                            DownloadFileManager.getInstance(getBaseContext()).clearDownloadData();
                            reLoadFragView(downloadFrament);
                            Intent i= new Intent(getBaseContext(),DownloadManagerService.class);
                            stopService(i);
                        }

                        break;
                }
                // Returns true for every item, so each click is reported as handled.
                return true;
            }
        });


    }

    /**
     * Replaces the given tab's fragment, in its place, with a new one of the same kind.
     */
    public void reLoadFragView(Fragment oldFragment) {
        // The index is read before removal so the new fragment goes back into the same slot. If
        // the fragment is not in the list, the index is -1 and the add below throws
        // IndexOutOfBoundsException.
        int index = mFragmentList.indexOf(oldFragment);
        if (mFragmentList.contains(oldFragment)) {
            mFragmentList.remove(oldFragment);
        }
        // commit schedules the removal, so it takes effect later on the main thread rather than
        // immediately.
        getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        // Slot 0 gets a new upload fragment and any other slot a new download fragment, and the
        // matching field is updated to point at the new instance.
        Fragment fragment = index == 0 ? (this.uploadFrament = UploadFragment.newInstance("上传"))
                : (downloadFrament = DownloadFragment.newInstance("下载"));
        mFragmentList.add(index, fragment);
        myPagerAdapter.notifyDataSetChanged();
    }

    MyPagerAdapter myPagerAdapter;
    UploadFragment uploadFrament;
    DownloadFragment downloadFrament;

    /**
     * Title居中
     */
    public static void setTitleCenter(Toolbar toolbar) {
        // The marker text is set temporarily so the toolbar child TextView showing it can be
        // found; the original title is then put back.
        String title = "title";
        CharSequence originalTitle = toolbar.getTitle();
        toolbar.setTitle(title);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (title.equals(textView.getText())) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(18);
                    // Width wraps the text and height fills the toolbar, and centre gravity places
                    // the title in the middle of the toolbar.
                    Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                }
            }
            toolbar.setTitle(originalTitle);
        }
    }


}
