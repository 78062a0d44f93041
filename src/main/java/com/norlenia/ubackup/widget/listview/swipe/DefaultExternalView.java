/*
 * Builds the hidden action strips shown under a swiped list row. Callers register up to three
 * actions with addItem, which resolves sizes and colors from resources into Item records.
 * getExternalView then creates a BottomHiddenView and, depending on the swipe orientation, fills a
 * left strip, a right strip or both with one cell per action, separated by dividers. Each cell's
 * click handler reads the row position from the BottomHiddenView tag at click time, so a recycled
 * view reports the row it now shows.
 */
package com.norlenia.ubackup.widget.listview.swipe;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;

import java.util.ArrayList;

/**
 * {@link ExternalViewListener} 的默认实现
 *
 */
public class DefaultExternalView implements ExternalViewListener {

    /**
     * Cap on registered actions; addItem calls beyond it are ignored without any error.
     */
    private static final int MAX_LENGTH = 3;

    /**
     * SWIPE_ALL builds both strips, SWIPE_LEFT only the right strip and SWIPE_RIGHT only the left
     * strip, as getExternalView checks.
     */
    public static final short SWIPE_ALL = 0;

    public static final short SWIPE_LEFT = 1;

    public static final short SWIPE_RIGHT = 2;

    private Context mContext;

    /**
     * Actions in registration order; an item's index here becomes its id and the id of its
     * TextView, so the first item gets 0.
     */
    private ArrayList<Item> mItems;

    private int mHorizontalPadding;
    private int mMinWidth;
    private int mMinHeight;
    private short mSwipeOrientation;

    /**
     * Defaults to SWIPE_ALL, so both strips are built.
     */
    public DefaultExternalView(Context mContext) {
        this(mContext, SWIPE_ALL);
    }

    public DefaultExternalView(Context mContext, short orientation) {
        this.mContext = mContext;
        mItems = new ArrayList<>(MAX_LENGTH);
        // The pixel sizes are read once here and applied to every cell that buildItem creates.
        mHorizontalPadding = (int) mContext.getResources().getDimension(R.dimen.item_action_horizontal_padding);
        mMinWidth = (int) mContext.getResources().getDimension(R.dimen.item_action_min_width);
        mMinHeight = (int) mContext.getResources().getDimension(R.dimen.item_action_min_height);
        this.mSwipeOrientation = orientation;
    }

    /**
     * Icon-only action: the text is null, so buildItem places the drawable in the left compound
     * slot rather than above any text.
     */
    public void addItem(@DrawableRes int drawable,
                        OnItemClickListener listener) {
        addItem(null, drawable, R.color.item_action_background, listener);
    }

    /**
     * Text-only action: drawable 0 means no icon is drawn.
     */
    public void addItem(CharSequence text, OnItemClickListener listener) {
        addItem(text, 0, R.color.item_action_background, listener);
    }

    public void addItem(CharSequence text,
                        @DrawableRes int drawable,
                        @ColorRes int backgroundColor,
                        OnItemClickListener listener) {
        // Cells default to WRAP_CONTENT width, still kept at or above the minimum width set in
        // buildItem.
        addItem(text, R.dimen.item_action_text, R.color.item_action_text,
                drawable, backgroundColor, ViewGroup.LayoutParams.WRAP_CONTENT, listener);
    }

    /**
     * Takes raw values instead of resource ids: textSize in sp is converted to pixels, so 14 sp at
     * a scaled density of 2 gives 28 px, while both colors are stored as given and no drawable is
     * set.
     */
    @Deprecated
    public void addItem(CharSequence text,
                        int backgroundColor,
                        float textSize,
                        int textColor,
                        int width,
                        OnItemClickListener listener) {
        if (mItems.size() < MAX_LENGTH) {
            Item item = new Item(text,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, mContext.getResources().getDisplayMetrics()),
                    textColor,
                    0,
                    backgroundColor,
                    width,
                    listener);
            item.id = mItems.size();
            mItems.add(item);
        }
    }

    public void addItem(CharSequence text,
                        @DimenRes int textSize,
                        @ColorRes int textColor,
                        @DrawableRes int drawable,
                        @ColorRes int backgroundColor,
                        int width,
                        OnItemClickListener listener) {
        if (mItems.size() < MAX_LENGTH) {
            int color;
            int bColor;
            // The dimension resource id parameter is reused to hold the resolved pixel size.
            textSize = (int) mContext.getResources().getDimension(textSize);
            // From API 23 the themed getColor overload is used; older versions only offer the
            // theme-less one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = mContext.getResources().getColor(textColor, mContext.getTheme());
                bColor = mContext.getResources().getColor(backgroundColor, mContext.getTheme());
            } else {
                color = mContext.getResources().getColor(textColor);
                bColor = mContext.getResources().getColor(backgroundColor);
            }
            Item item = new Item(text, textSize, color, drawable, bColor, width, listener);
            item.id = mItems.size();
            mItems.add(item);
        }
    }

    @Override
    public View getExternalView(final int position, View view, ViewGroup parent) {
        // A recycled view is reused as it is, without rebuilding its strips; only its tag is
        // refreshed below.
        BottomHiddenView ret = (BottomHiddenView) view;
        if (ret == null) {
            ret = new BottomHiddenView(mContext);

            // 尽管在下面的设置中使用了 aligh 之类的布局规则，但仍要求使用 left-to-right 的布局方向
            ret.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // left and right stay null for a side the orientation excludes, which the loop below
            // checks before adding cells.
            RelativeLayout.LayoutParams lp;
            ItemActionLayout left = null;
            ItemActionLayout right = null;
            if (mSwipeOrientation != SWIPE_LEFT) {
                // 此处主要是往右滑动而显示的 view，所以该视图布局需要左对齐
                left = new ItemActionLayout(mContext);
                left.setLeftToRight(true);
                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                left.setLayoutParams(lp);

                ret.setBottomLeftView(left);
            }
            if (mSwipeOrientation != SWIPE_RIGHT) {
                right = new ItemActionLayout(mContext);
                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // The right strip is pinned to the parent's right edge, while the left strip keeps
                // RelativeLayout's default position at the left.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                right.setLayoutParams(lp);

                ret.setBottomRightView(right);
            }

            // 一共有几个 Item，就需要添加几个视图，同时每个 Item 之间需要添加分割符
            int size = mItems.size();
            for (int i = 0; i < size; i++) {
                Item item = mItems.get(i);

                // 往右滑动后显示的视图
                if (left != null && mSwipeOrientation != SWIPE_LEFT) {
                    if (i > 0) {
                        // 从第 2 个 item 开始必须要有分割线
                        left.addView(createDivider(mContext));
                    }
                    // Each item is built separately for each strip, since a view can have only one
                    // parent; both copies share the item's id, which
                    // BottomHiddenView.setActionText relies on.
                    View action = buildItem(item, ret);
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                            item.width, ViewGroup.LayoutParams.MATCH_PARENT);
                    left.addView(action, slp);
                }

                // 往左滑动后显示的视图
                if (right != null && mSwipeOrientation != SWIPE_RIGHT) {
                    if (i > 0) {
                        // 从第 2 个 item 开始必须要有分割线
                        right.addView(createDivider(mContext));
                    }
                    View action = buildItem(item, ret);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            item.width, ViewGroup.LayoutParams.MATCH_PARENT);
                    right.addView(action, flp);
                }
            }
        }
        // The tag carries the current row position that every cell's click handler reads, so it is
        // set on new and reused views alike.
        ret.setTag(position);
        return ret;
    }

    /**
     * A divider is 1 px wide and as tall as the strip it sits in.
     */
    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(0x40FFFFFF);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(lp);
        return divider;
    }

    /**
     * Builds one action cell: a padded RelativeLayout at least mMinWidth by mMinHeight with the
     * item's background, holding a single-line TextView centered in it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private View buildItem(final Item item, final BottomHiddenView view) {
        RelativeLayout ret = new RelativeLayout(mContext);
        ret.setPadding(mHorizontalPadding, 0, mHorizontalPadding, 0);
        ret.setMinimumWidth(mMinWidth);
        ret.setMinimumHeight(mMinHeight);
        ret.setBackgroundColor(item.backgroundColor);

        TextView actionText = new TextView(mContext);
        actionText.setId(item.id);
        actionText.setSingleLine(true);
        // With text, the drawable sits above it; without text, the drawable sits to its left and
        // is shown alone.
        if (!TextUtils.isEmpty(item.text)) {
            actionText.setText(item.text);
            actionText.setCompoundDrawablesWithIntrinsicBounds(0, item.compoundDrawable, 0, 0);
        } else {
            actionText.setCompoundDrawablesWithIntrinsicBounds(item.compoundDrawable, 0, 0, 0);
        }
        // A size of 0 keeps the TextView's default size, as happens when the deprecated addItem is
        // given textSize 0.
        if (item.textSize > 0) {
            actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.textSize);
        }

        actionText.setTextColor(item.textColor);
        actionText.setGravity(Gravity.CENTER_HORIZONTAL);
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured when the cell is
                // built, so it stays correct after the view is reused for another row.
                int position = (int) view.getTag();
                item.onClickListener.onItemClick(position);
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        actionText.setLayoutParams(lp);
        ret.addView(actionText);
        return ret;
    }

    // ****************************** Item ******************************

    private static class Item {

        @IdRes
        int id;

        CharSequence text;

        @ColorInt
        int backgroundColor;

        int textSize;

        @ColorInt
        int textColor;

        OnItemClickListener onClickListener;

        /**
         * Either WRAP_CONTENT or the pixel width passed to the deprecated addItem; it is used as
         * the cell width inside its strip.
         */
        int width;

        @DrawableRes
        int compoundDrawable;

        Item(CharSequence text,
             int textSize,
             @ColorInt int textColor,
             @DrawableRes int drawable,
             @ColorInt int color,
             int width,
             OnItemClickListener listener) {
            this.text = text;
            this.backgroundColor = color;
            this.textSize = textSize;
            this.textColor = textColor;
            this.onClickListener = listener;
            this.width = width;
            this.compoundDrawable = drawable;
        }

    }

    /**
     * Receives the row position read from the BottomHiddenView tag.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
