/*
 * Screen that reuses the main delivery layout to show only a picture fragment. The bottom
 * navigation bar and its divider are hidden, the side drawer is locked closed, and a
 * PictureFragment flagged as opened from here replaces the frame's content. addFragment stacks
 * further fragments on top and removeFragment takes them off. setBottomViewVisibility can show the
 * bottom bar again.
 */
package com.norlenia.ubackup.modules.delivery;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.modules.gallery.PictureFragment;

import java.util.ArrayList;
import java.util.List;

public class HeaderIconActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "HeaderIconActivity";
    private FrameLayout contentLayout;
    private BottomNavigationView bottomNavigationView;
    private DrawerLayout mDrawerLayout;
    private View bottomNavigationLine;

    /**
     * initView adds only the picture fragment to this list.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private PictureFragment pictureFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_delivery);
        initView();
    }


    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        contentLayout = (FrameLayout) findViewById(R.id.framelayout);
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation_bottom_view);
        // The bar and its divider both start hidden; setBottomViewVisibility toggles them
        // together.
        bottomNavigationView.setVisibility(View.GONE);

        bottomNavigationLine = findViewById(R.id.bottom_navigation_line);
        bottomNavigationLine.setVisibility(View.GONE);
        // 将DrawerLayout侧边栏锁定为关闭状态
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        pictureFragment = new PictureFragment();
        // The flag is set before the transaction is committed, so it is in place when the
        // fragment's lifecycle begins.
        pictureFragment.setIsFormHeaderIconActivity(true);
        mFragments.add(pictureFragment);
        replaceFragment(pictureFragment);
    }

    /**
     * Swaps the frame's content without a back-stack entry, so popping the stack cannot restore
     * the previous fragment.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.framelayout, fragment).commit();
    }

    @SuppressLint("RestrictedApi")
    public void addFragment(BaseFileManagerFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Adds on top of the current content and records a back-stack entry, so popping the stack
        // removes the added fragment.
        fm.beginTransaction().add(R.id.framelayout, fragment).addToBackStack(null).commit();
    }

    public void removeFragment(BaseFileManagerFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes the fragment without recording a back-stack entry.
        ft.remove(fragment).commit();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // Back closes the whole screen directly, without popping fragments added through
        // addFragment.
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            getCurrentFocus();
            ret = super.dispatchTouchEvent(ev);
        } else {
            // Non-down events go to the window first and fall back to onTouchEvent if no view
            // consumes them.
            if (getWindow().superDispatchTouchEvent(ev)) {
                ret = true;
            } else {
                ret = onTouchEvent(ev);
            }
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Shows or hides the bar and its divider together. Both views are assigned in initView, so
     * call this only after onCreate.
     */
    public void setBottomViewVisibility(boolean bv){
        bottomNavigationView.setVisibility(bv? View.VISIBLE : View.GONE);
        bottomNavigationLine.setVisibility(bv? View.VISIBLE : View.GONE);
    }

}
