// Stand-in for the UltraViewPager library's (com.tmall.ultraviewpager) banner view.
package com.tmall.ultraviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** A paging banner: a ViewPager with optional endless looping, auto scrolling and a row of indicator dots. */
public class UltraViewPager extends FrameLayout {

    public enum ScrollMode {
        HORIZONTAL
    }

    public enum Orientation {
        HORIZONTAL
    }

    /** In endless mode the pages are repeated this many times, starting in the middle. */
    private static final int LOOP_ROUNDS = 1000;

    private final ViewPager pager;
    private PagerAdapter adapter;
    private boolean infiniteLoop;
    private int autoScrollMs;
    private Indicator indicator;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count < 2) {
                return;
            }
            int next = pager.getCurrentItem() + 1;
            if (next < count) {
                pager.setCurrentItem(next);
            } else {
                pager.setCurrentItem(infiniteLoop ? middle(next) : 0, !infiniteLoop);
            }
        }
    };

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null) {
                    indicator.refresh();
                }
                scheduleAutoScroll();
            }
        });
    }

    /** The inner ViewPager pages horizontally, the only mode offered. */
    public void setScrollMode(ScrollMode mode) {
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        pager.setAdapter(new LoopAdapter());
        if (indicator != null) {
            indicator.refresh();
        }
    }

    public void initIndicator() {
        indicator = new Indicator();
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setInfiniteLoop(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        if (pager.getAdapter() == null) {
            return;
        }
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(infiniteLoop && realCount() > 1 ? middle(pager.getCurrentItem()) : 0, false);
    }

    public void setAutoScroll(int intervalInMillis) {
        autoScrollMs = intervalInMillis;
        scheduleAutoScroll();
    }

    private void scheduleAutoScroll() {
        removeCallbacks(autoScroll);
        if (autoScrollMs > 0) {
            postDelayed(autoScroll, autoScrollMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }

    private int realCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The page of the middle round that shows the same real page as position. */
    private int middle(int position) {
        int n = realCount();
        return LOOP_ROUNDS / 2 * n + position % n;
    }

    /** Maps the repeated positions onto the real adapter's pages. */
    private class LoopAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            int n = realCount();
            return infiniteLoop && n > 1 ? n * LOOP_ROUNDS : n;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, position % realCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position % realCount(), object);
        }
    }

    /** Dots over the banner, one per real page; configure it, then call build(). */
    public class Indicator {
        private final LinearLayout dots = new LinearLayout(getContext());
        private int focusResId;
        private int normalResId;
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        private final int[] margin = new int[4];

        public Indicator setOrientation(Orientation orientation) {
            dots.setOrientation(LinearLayout.HORIZONTAL);
            return this;
        }

        public Indicator setFocusResId(int focusResId) {
            this.focusResId = focusResId;
            return this;
        }

        public Indicator setNormalResId(int normalResId) {
            this.normalResId = normalResId;
            return this;
        }

        public Indicator setMargin(int left, int top, int right, int bottom) {
            margin[0] = left;
            margin[1] = top;
            margin[2] = right;
            margin[3] = bottom;
            return this;
        }

        public Indicator setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public void build() {
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
            lp.setMargins(margin[0], margin[1], margin[2], margin[3]);
            if (dots.getParent() == null) {
                addView(dots, lp);
            } else {
                dots.setLayoutParams(lp);
            }
            refresh();
        }

        void refresh() {
            if (dots.getParent() == null) {
                return;
            }
            int n = realCount();
            int gap = (int) (3 * getResources().getDisplayMetrics().density);
            while (dots.getChildCount() < n) {
                ImageView dot = new ImageView(getContext());
                dot.setPadding(gap, 0, gap, 0);
                dots.addView(dot);
            }
            while (dots.getChildCount() > n) {
                dots.removeViewAt(n);
            }
            int current = n == 0 ? -1 : pager.getCurrentItem() % n;
            for (int i = 0; i < n; i++) {
                ((ImageView) dots.getChildAt(i)).setImageResource(i == current ? focusResId : normalResId);
            }
        }
    }
}
