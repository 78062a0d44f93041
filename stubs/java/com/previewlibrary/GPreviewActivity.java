// Stand-in for the ImagePreview library's (com.previewlibrary) full-screen picture preview activity.
package com.previewlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.loader.MySimpleTarget;

import java.util.List;

/** Shows the pictures set by GPreviewBuilder full screen in a ViewPager, with an "n/total" indicator. */
public class GPreviewActivity extends Activity {
    static final String EXTRA_INDEX = "preview_index";
    static final String EXTRA_TYPE = "preview_type";
    /** Set by GPreviewBuilder.start(); kept so that a recreated activity shows the same pictures. */
    static List<IThumbViewInfo> pending;

    private List<IThumbViewInfo> data;
    private ViewPager pager;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = pending;
        if (data == null || data.isEmpty()) {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.setAdapter(new PreviewAdapter());
        root.addView(pager);
        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        indicator.setTextSize(18);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        indicator.setPadding(pad, pad, pad, pad);
        indicator.setVisibility(getIntent().getSerializableExtra(EXTRA_TYPE) == GPreviewBuilder.IndicatorType.Number
                ? View.VISIBLE : View.GONE);
        root.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        int index = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_INDEX)
                : getIntent().getIntExtra(EXTRA_INDEX, 0);
        index = Math.max(0, Math.min(index, data.size() - 1));
        pager.setCurrentItem(index, false);
        showIndex(index);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            outState.putInt(EXTRA_INDEX, pager.getCurrentItem());
        }
    }

    private void showIndex(int position) {
        indicator.setText((position + 1) + "/" + data.size());
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(GPreviewActivity.this);
            // The page is a plain ImageView with no pinch zoom or drag, unlike the library's
            // preview pages, which let the user zoom into the picture.
            ImageView imageView = new ImageView(GPreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(imageView);
            final TextView status = new TextView(GPreviewActivity.this);
            status.setTextColor(Color.WHITE);
            status.setText("加载中…");
            page.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(page);
            ZoomMediaLoader.getInstance().getLoader().displayImage(GPreviewActivity.this,
                    data.get(position).getUrl(), imageView, new MySimpleTarget() {
                        @Override
                        public void onResourceReady() {
                            status.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed() {
                            status.setText("图片加载失败");
                        }
                    });
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
