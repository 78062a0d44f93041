/*
 * Extends ZeusisItemView with up to five action buttons laid out side by side below the row
 * content. Tapping the right arrow toggles an open flag and starts a ValueAnimator that animates
 * the extra height and the arrow rotation together. ExpandAnimator writes each frame's height into
 * mExpandAnimationHeight and requests layout; onMeasure and onLayout then add that height and
 * place the actions inside it. Action TextViews are pooled in mActions: clearExpandAction hides
 * them all and resets the open state, and addExpandAction reuses pooled views before creating new
 * ones. Because additions only append, callers must clear before adding a new set.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.ColorUtil;
import com.norlenia.ubackup.widget.anim.AnimationUtil;

import java.util.ArrayList;

/**
 * Item可展开操作按钮
 */
public class ZeusisItemExpandActions extends ZeusisItemView {

    /**
     * Cap on actions; addExpandAction ignores calls once this many have been added since the last
     * clear.
     */
    private static final int MAX_COUNT = 5;
    private static final String PROPERTY_NAME_ROTATION = "rotation";
    private static final String PROPERTY_NAME_HEIGHT = "height";
    /**
     * Length in milliseconds of each open or close animation.
     */
    private static final long ANIMATION_DURATION = 200;
    /**
     * Full strip height when open, and the target of an opening animation.
     */
    private int mExpandActionHeight;
    private int mActionTextSize;
    /**
     * True when the last request was to open; the arrow click flips it.
     */
    private boolean mOpening;
    private ExpandAnimator mExpandAnimator;
    private ValueAnimator mValueAnimator;
    private ImageView mRightIcon;
    /**
     * Number of actions added since the last clear, and also the index of the next pooled view to
     * reuse.
     */
    private int mVisibleCount;
    /**
     * Current strip height, updated on every animation frame; 0 when closed.
     */
    private int mExpandAnimationHeight;
    private ArrayList<TextView> mActions;
    private int mActionTextColor;

    public ZeusisItemExpandActions(Context context) {
        this(context, null);
    }

    public ZeusisItemExpandActions(Context context, AttributeSet attrs) {
        super(context, attrs);
        mExpandActionHeight = getResources().getDimensionPixelSize(R.dimen.item_expand_action_height);
        mActionTextSize = getResources().getDimensionPixelSize(R.dimen.item_expand_action_text);
        mActionTextColor = ColorUtil.getColor(context, R.color.item_expand_action_text);
        mActions = new ArrayList<>(MAX_COUNT);
        // Installs the arrow and its toggle listener, so mRightIcon is set before any animation
        // can run.
        showRightArrow();
        mExpandAnimator = new ExpandAnimator();
    }

    /**
     * 设置向下的箭头图标，点击箭头可展开可操作按钮列表
     */
    public void showRightArrow() {
        setRightIcon(R.drawable.ic_arrow_down);
        mRightIcon = getRightIcon();
        // Replaces any earlier click listener on the icon, so tapping the arrow always toggles the
        // strip.
        mRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });
    }

    /**
     * 恢复到原始状态
     */
    public void restore() {
        // Closes only when open, so a closed row starts no animation.
        if (mOpening) {
            mOpening = false;
            startAnimation(false);
        }
    }

    /**
     * 开启动画
     */
    public void startAnimation() {
        mOpening = !mOpening;
        startAnimation(mOpening);
    }


    /**
     * True 为展开，false为折叠
     */
    private void startAnimation(boolean open) {
        // Cancelling stops the old animator's frames, and the new one starts from the current
        // height and rotation. A reversal mid-way therefore carries on smoothly: closing at height
        // 30 animates from 30 to 0. Cancel also fires onAnimationEnd, which hides the actions only
        // when the height is already 0.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        // Height runs to mExpandActionHeight or to 0, and rotation to -180 or 0 degrees, so the
        // arrow points the other way while the strip is open.
        mValueAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt(PROPERTY_NAME_HEIGHT,
                        mExpandAnimationHeight, open ? mExpandActionHeight : 0),
                PropertyValuesHolder.ofFloat(PROPERTY_NAME_ROTATION, mRightIcon.getRotation(), open ? -180 : 0));
        // Below API 21 the animator keeps the platform's default interpolator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mValueAnimator.setInterpolator(AnimationUtil.getEaseInterpolator());
        }
        mValueAnimator.setDuration(ANIMATION_DURATION);
        mValueAnimator.addUpdateListener(mExpandAnimator);
        mValueAnimator.addListener(mExpandAnimator);
        mValueAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 测量按钮
        if (mVisibleCount > 0 && mExpandAnimationHeight > 0) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int count = mVisibleCount;
            for (TextView actionView : mActions) {
                if (actionView != null && actionView.getVisibility() == View.VISIBLE) {
                    // Each action gets the remaining width divided by the remaining count, so the
                    // leftover pixels go to later actions: 302 pixels over 3 actions gives 100,
                    // 101 and 101.
                    int childWidth = width / count;
                    // The height is left unconstrained, so each action takes its natural height,
                    // which onLayout then centres in the strip.
                    actionView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    width -= childWidth;
                    count--;
                }
            }
            // The row grows by the animated height rather than the full strip height, so it
            // expands frame by frame.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + mExpandAnimationHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 可操作按钮横向排列在原有内容的下方
        if (mVisibleCount > 0) {
            // The base content is laid out in the area above the strip, so its place does not
            // change as the strip grows.
            super.onLayout(changed, left, top, right, bottom - mExpandAnimationHeight);
            // Top of the strip in local coordinates: the total height minus the current strip
            // height.
            int actionTop = bottom - top - mExpandAnimationHeight;
            int actionLeft = getPaddingLeft();
            for (TextView actionView : mActions) {
                if (actionView != null && actionView.getVisibility() == View.VISIBLE) {
                    int actionWidth = actionView.getMeasuredWidth();
                    int actionHeight = actionView.getMeasuredHeight();
                    // Centres each action within the full open height, not the animated one. For
                    // example, strip top 180, open height 60 and action height 50 give childTop
                    // 185.
                    int childTop = actionTop + (mExpandActionHeight - actionHeight) / 2;
                    actionView.layout(actionLeft, childTop, actionLeft + actionWidth, childTop + actionHeight);
                    actionLeft += actionWidth;
                }
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    public void clearExpandAction() {
        // Resets all expand state so a recycled view starts closed with no visible actions;
        // mActions keeps its views for reuse.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mOpening = false;
        mExpandAnimationHeight = 0;
        if(mRightIcon != null){
            mRightIcon.setRotation(0);
        }
        mVisibleCount = 0;
        for (TextView textView : mActions) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * 添加展开可操作按钮
     *
     * @param text     文字
     * @param resId    图标
     * @param listener 监听器
     */
    public void addExpandAction(CharSequence text, @DrawableRes int resId, View.OnClickListener listener) {
        // Calls beyond five actions, or with null text, are ignored.
        if (mVisibleCount < MAX_COUNT && text != null) {
            TextView textView;
            // Reuses the pooled view at index mVisibleCount when one exists; otherwise a new child
            // is created and added.
            if (mActions.size() > mVisibleCount) {
                textView = mActions.get(mVisibleCount);
            } else {
                textView = createActionView();
                mActions.add(textView);
                addView(textView);
            }
            textView.setText(text);
            // The icon is drawn above the text; resId 0 shows no icon.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, resId, 0, 0);
            // Tagging the action with this row lets click listeners find the owning row from the
            // tapped view.
            textView.setTag(this);
            textView.setOnClickListener(listener);
            mVisibleCount++;
            requestLayout();
        }
    }

    private TextView createActionView() {
        final Context context = getContext();
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActionTextSize);
        tv.setTextColor(mActionTextColor);
        return tv;
    }

    /**
     * One shared object, attached to each new animator as both its frame listener and its
     * lifecycle listener.
     */
    private class ExpandAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Hides the actions only after a full close; an animation cancelled mid-way leaves
            // them visible.
            if (mExpandAnimationHeight == 0) {
                for (int i = 0; i < mVisibleCount; i++) {
                    mActions.get(i).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Shows all added actions before the first frame, whether the strip is opening or
            // closing.
            for (int i = 0; i < mVisibleCount; i++) {
                mActions.get(i).setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The ofInt and ofFloat holders yield boxed Integer and Float values, which these
            // casts unbox.
            mExpandAnimationHeight = (int) animation.getAnimatedValue(PROPERTY_NAME_HEIGHT);
            float rotation = (float) animation.getAnimatedValue(PROPERTY_NAME_ROTATION);
            mRightIcon.setRotation(rotation);
            requestLayout();
        }
    }
}
