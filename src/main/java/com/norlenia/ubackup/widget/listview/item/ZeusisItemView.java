/*
 * A list row ViewGroup that creates its child views on first use and positions them itself. It can
 * show a header above the row, a left icon, primary and secondary text with a label or summary
 * after the primary line, right-side snippets, one right widget (icon, radio, checkbox or switch)
 * and an extra multi-choice checkbox. Setters create each child when first needed and toggle its
 * visibility. onMeasure takes the width of every visible side element off the text width, and
 * onLayout places children from both edges inward, mirroring x positions for right-to-left
 * layouts. An edit-state machine drives a width-and-alpha animation that cross-fades the current
 * right widget with the multi-choice checkbox, and the Checkable calls go to whichever control is
 * the current check target.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.ColorUtil;
import com.norlenia.ubackup.util.DrawableUtil;
import com.norlenia.ubackup.widget.anim.AnimationUtil;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.listview.choice.OnMultipleChoiceListener;
import com.norlenia.ubackup.widget.radio.ZeusisRadioButton;
import com.norlenia.ubackup.widget.switchbutton.ZeusisSwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SelectionBoundsAdjuster so a list can shrink its selector to the row below the
 * header, Checkable so list choice modes reach the current check control, and
 * OnMultipleChoiceListener for the animated switch into and out of multi-choice mode.
 */
public class ZeusisItemView extends ViewGroup implements
        AbsListView.SelectionBoundsAdjuster, Checkable,
        OnMultipleChoiceListener {

    /**
     * Left icon size styles, read from XML or passed to setLeftIconSizeStyle. resetPaddingAndGap
     * maps each one to an icon size, left padding, icon-to-text gap and preferred height, and any
     * other value falls into its default branch.
     */
    public static final int ICON_SIZE_MIDDLE = 1;
    public static final int ICON_SIZE_SMALL = 2;
    public static final int ICON_SIZE_BIG = 3;

    /**
     * Edit states. inMultiChoiceState(true) from any state except the two IN states starts the
     * show animation and sets FUNCTION_IN. inMultiChoiceState(false) from any state except FALSE
     * and the two OUT states starts the hide animation and sets FUNCTION_OUT. The animation end
     * listener then settles FUNCTION_IN into ADAPTER_IN and FUNCTION_OUT into ADAPTER_OUT, and the
     * show methods for right widgets read the state to decide visibility and the check target.
     */
    private static final short EDIT_STATE_FALSE = 0;
    private static final short EDIT_STATE_FUNCTION_IN = 1;// entering multi-choice, animation running
    private static final short EDIT_STATE_FUNCTION_OUT = 2;// leaving multi-choice, animation running
    private static final short EDIT_STATE_ADAPTER_IN = 3;// in multi-choice
    private static final short EDIT_STATE_ADAPTER_OUT = 4;// multi-choice left

    /**
     * Shared typefaces, created once when the class loads. If Typeface.create throws a
     * RuntimeException, the stack trace is printed and any field not yet assigned stays null.
     */
    public static Typeface TYPEFACE_NSHL;
    public static Typeface TYPEFACE_NSHR;

    static {
        try {
            TYPEFACE_NSHL = Typeface.create("zs-noto-light", Typeface.NORMAL);
            TYPEFACE_NSHR = Typeface.create("zs-noto-regular", Typeface.NORMAL);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Length in milliseconds of both multi-choice animations. The two property names key the width
     * and alpha values that MultiChoiceAnimator reads back with getAnimatedValue.
     */
    private static final long ANIMATION_DURATION = 200;
    private static final String PROPERTY_NAME_WIDTH = "width";
    private static final String PROPERTY_NAME_ALPHA = "alpha";

    /**
     * Right widget styles from XML. The constructor passes the value to createRightWidget, which
     * only creates the matching child; NONE or an unknown value creates nothing.
     */
    public static final int WIDGET_STYLE_NONE = 0;
    public static final int WIDGET_STYLE_IMAGE = 1;
    public static final int WIDGET_STYLE_RADIO = 2;
    public static final int WIDGET_STYLE_CHECKBOX = 3;
    public static final int WIDGET_STYLE_SWITCH = 4;

    /**
     * Row width last passed to resetmSnippetRightCenterViewAndPrimaryTextViewMaxWidth, which is
     * the measured width of the row in calendar style.
     */
    private int mZeusisItemViewWidth;

    /**
     * Each is built once on first use and then reused. Its width end point comes from the
     * multi-choice checkbox's measured width at the time it was created.
     */
    private ValueAnimator mShowMultiChoiceAnimation;
    private ValueAnimator mHideMultiChoiceAnimation;
    /**
     * Starts at EDIT_STATE_FALSE because int-like fields default to zero.
     */
    private short mEditState;//编辑模式时的界面状态
    /**
     * Gap between the left icon and the text column. resetPaddingAndGap sets it; onMeasure
     * subtracts it together with the icon size, and onLayout adds it to xStart.
     */
    private int mGapBetweenPrimaryImageAndText;
    /* 相关于的资源值 */
    private int mPrimaryTextColor;
    /**
     * Text colors are set once in the constructor from the light or dark resource set and copied
     * into each text view when it is created, so changing them later would not restyle views that
     * already exist.
     */
    private int mSecondaryTextColor;
    private int mSnippetTextColor;
    private int mHeaderTextColor;
    private int mGapBetweenTwoText;
    private int mPrimaryTextViewHeight;
    private int mSecondaryTextViewHeight;
    /**
     * Starts from a dimension resource, but whenever the header is visible onMeasure overwrites it
     * with the header text height plus the top and bottom header margins. onLayout uses it as the
     * top of the row area.
     */
    private int mHeaderViewHeight;
    /**
     * Minimum row height below the header. resetPaddingAndGap and setMinimumHeight both set it,
     * and whichever ran last wins; onMeasure never returns a smaller row height.
     */
    private int mPreferredHeight;
    private int mPrimaryTextSize;
    private int mSecondaryTextSize;
    private int mSnippetTextSize;
    private int mSnippetCenterTextSize;
    private int mHeaderTextSize;
    private int mRightIconSize;
    private int mLeftIconSize;
    private int mWidth16dp;
    private int mWidth12dp;
    private int mWidth20dp;
    private int mHeaderMarginTop;
    private int mHeaderMarginBottom;
    private int mStatusMarginRight;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mTextMarginTop;
    private int mTextMarginBottom;
    /**
     * Maximum widths for the right snippets. The first applies while a right widget or the
     * multi-choice box is visible, the second when neither is.
     */
    private int mSnippetMaxWidth;
    private int mSnippetNoIconMaxWidth;
    /**
     * Current gap between the right-side element and the text. onMeasure switches it between the
     * icon gap and the button gap on each pass, and onLayout uses whatever value the last measure
     * left.
     */
    private int mGapBetweenRightImageAndText;
    private int mGapBetweenRightIconAndText;
    private int mGapBetweenRightButtonAndText;
    private int mGapBetweenPrimaryTextAndLabel;
    private int mGapBetweenPrimaryTextAndSummary;
    private int mGapBetweenPrimaryAndSecondary;
    private int mLabelTextPadding;

    /* views attached */
    private TextView mPrimaryTextView;
    private TextView mSecondaryTextView;
    private TextView mHeaderTextView;
    private TextView mStatusView;
    private TextView mLabelView;
    private TextView mSummaryView;
    private TextView mSnippetRightTopView;
    private TextView mSnippetRightCenterView;
    private ImageView mLeftIcon;
    private ImageView mPresenceIcon;
    private ImageView mRightIcon;
    /**
     * 多选按钮实例
     */
    private CheckBox mMultiChoiceView;
    /**
     * Horizontal space reserved for the multi-choice checkbox, written by the animation update
     * listener. It runs from zero to the checkbox's measured width when showing and back to zero
     * when hiding, and keeps its last value once the animation ends.
     */
    private int mMultiChoiceViewWidth;
    private CompoundButton mRadioButton;// single choice 单选按钮实例
    private CompoundButton mCheckBox;// multi choice 复选按钮实例
    private CompoundButton mSwitchButton;// switch 开关实例
    /**
     * The right-side control that the multi-choice animation fades against. The show methods and
     * setRightIcon set it; hideRightWidget and setRightIcon(0) clear it.
     */
    private View mRightWidget;
    private int mRightWidgetStyle;
    private int mLeftIconSizeStyle;
    private FrameLayout mBottomBgView;
    private HeaderBgView mHeaderBgView;

    /* variables supported */
    private CharSequence mSecondaryText;
    /**
     * Drawn behind the children in dispatchDraw only while activated-state support is on and the
     * view is activated. Its bounds are the row area below any header.
     */
    private Drawable mActivatedBackgroundDrawable;
    private Drawable mRightIconDrawable;
    private boolean mAdjustSelectionBoundsEnabled = true;
    /**
     * True once setPaddingLeft received a non-zero value. Only the default branch of
     * resetPaddingAndGap keeps that padding; the named icon size styles replace it.
     */
    private boolean mHasSetPaddingLeft;
    /**
     * Row area below the header in this view's coordinates, set in onLayout. It serves as the list
     * selection bounds and the activated background bounds, and as the test for touches in the
     * header.
     */
    private Rect mBoundsWithoutHeader = new Rect();
    /**
     * Drawable resource ids shown as inline icons before the secondary text; the 6 is only the
     * initial capacity.
     */
    private ArrayList<Integer> mStatusResIds = new ArrayList<>(6);

    /**
     * Target of setChecked, isChecked and toggle. It becomes the multi-choice checkbox whenever
     * createMultiChoiceView runs, and becomes the radio, checkbox or switch when its show method
     * runs in EDIT_STATE_FALSE or EDIT_STATE_FUNCTION_OUT. It is null until one of these happens.
     */
    private Checkable mViewCheckable;

    /**
     * 头部不会实现点击事件，
     * 但点击头部区域不希望穿透到底部
    */
    private OnTouchListener mHeaderOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    private boolean mIsSectionHeaderEnabled;
    private boolean mActivatedStateSupported;
    private Context mContext;
    /**
     * Line spacing multiplier for the secondary text; the constructor replaces this initial value
     * with a float resource.
     */
    private float mlineSpacingMultiplier = 1.2f;
    /**
     * One-shot listener: onLayout reports the text start inset to it and then drops the reference.
     */
    private OnDividerInsetListener mOnDividerInsetListener;

    /**
     * Set by setCalendarStyle. It lets the primary text and the centered right snippet split the
     * row width between them in onMeasure.
     */
    private boolean mIsCalendarStyle = false;

    /**
     * Delegates with a null attribute set, so every XML attribute takes its default in the main
     * constructor.
     */
    public ZeusisItemView(Context context) {
        this(context, null);
    }

    /**
     * Entry point for adapters. Asking for multi-choice while already in it or entering it does
     * nothing, and so does leaving while already out or leaving, so repeated calls during list
     * binding don't restart the animations. The ADAPTER_IN or ADAPTER_OUT assignment here is
     * immediately overwritten by the FUNCTION state set inside the animator method.
     */
    public void inMultiChoiceState(boolean isEditState) {
        if (isEditState) {
            if (mEditState != EDIT_STATE_ADAPTER_IN
                    && mEditState != EDIT_STATE_FUNCTION_IN) {
                mEditState = EDIT_STATE_ADAPTER_IN;
                startMultiChoiceAnimator();
            }
        } else {
            if (mEditState != EDIT_STATE_FALSE
                    && mEditState != EDIT_STATE_ADAPTER_OUT
                    && mEditState != EDIT_STATE_FUNCTION_OUT) {
                mEditState = EDIT_STATE_ADAPTER_OUT;
                exitMultiChoiceAnimator();
            }
        }
    }

    /**
     * Creates the checkbox first because the animator reads its end width from the checkbox's
     * measured width. The state becomes FUNCTION_IN after start(), and the end listener later
     * turns it into ADAPTER_IN.
     */
    @Override
    public void startMultiChoiceAnimator() {
        createMultiChoiceView();
        createShowMultiChoiceAnimator();
        mShowMultiChoiceAnimation.start();
        mEditState = EDIT_STATE_FUNCTION_IN;
    }

    /**
     * The animator is cached, so its end width stays at the checkbox width measured when this
     * first ran. The ease interpolator is applied only on API 21 and above; older versions keep
     * ValueAnimator's default. One MultiChoiceAnimator serves as both the update listener and the
     * lifecycle listener.
     */
    private void createShowMultiChoiceAnimator() {
        if (mShowMultiChoiceAnimation == null) {
            mShowMultiChoiceAnimation = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt(PROPERTY_NAME_WIDTH, 0,
                            mMultiChoiceView.getMeasuredWidth()),
                    PropertyValuesHolder.ofFloat(PROPERTY_NAME_ALPHA, 0f, 1f));
            mShowMultiChoiceAnimation.setDuration(ANIMATION_DURATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mShowMultiChoiceAnimation.setInterpolator(AnimationUtil
                        .getEaseInterpolator());
            }
            MultiChoiceAnimator animator = new MultiChoiceAnimator(true);
            mShowMultiChoiceAnimation.addUpdateListener(animator);
            mShowMultiChoiceAnimation.addListener(animator);
        }
    }

    /**
     * Mirror of the show animator: width runs from the measured checkbox width down to zero and
     * alpha from 1 to 0. If hiding is requested before the checkbox was ever created, it is
     * created and measured here so the animator has a width, which also makes it the check target.
     */
    private void createHideMultiChoiceAnimator() {
        if (mMultiChoiceView == null) {
            Log.d("ZeusisItemView",
                    "MultiChoiceView is null when createHideMultiChoiceAnimator.");
            createMultiChoiceView();
        }
        if (mHideMultiChoiceAnimation == null) {
            mHideMultiChoiceAnimation = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt(PROPERTY_NAME_WIDTH, mMultiChoiceView
                            .getMeasuredWidth(), 0), PropertyValuesHolder
                            .ofFloat(PROPERTY_NAME_ALPHA, 1f, 0f));
            mHideMultiChoiceAnimation.setDuration(ANIMATION_DURATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mHideMultiChoiceAnimation.setInterpolator(AnimationUtil
                        .getEaseInterpolator());
            }
            MultiChoiceAnimator animator = new MultiChoiceAnimator(false);
            mHideMultiChoiceAnimation.addUpdateListener(animator);
            mHideMultiChoiceAnimation.addListener(animator);
        }
    }

    /**
     * Clears the check on the current check target before hiding. The state becomes FUNCTION_OUT,
     * and the end listener settles it to ADAPTER_OUT.
     */
    @Override
    public void exitMultiChoiceAnimator() {
        setChecked(false);
        createHideMultiChoiceAnimator();
        mHideMultiChoiceAnimation.start();
        mEditState = EDIT_STATE_FUNCTION_OUT;
    }

    /**
     * Reads XML attributes by styleable index and picks the theme colors. It then converts the
     * fixed dp gaps into pixels and builds the children that have initial text or icons, plus the
     * right widget named by the style. The attribute set is read a second time even when it is
     * null, so the theme flag defaults to light when no attributes are given.
     */
    public ZeusisItemView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mlineSpacingMultiplier = context.getResources()
                .getFloat(R.dimen.lineSpacingMultiplier_normal);
        CharSequence primaryText = null;
        CharSequence secondaryText = null;
        CharSequence headerText = null;
        Drawable leftIcon = null;
        mContext = context;
        // Without attributes, the left icon size style stays 0, which resetPaddingAndGap handles
        // in its default branch, and the right widget style stays NONE.
        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ZeusisItemView);
            leftIcon = array.getDrawable(4);
            mRightIconDrawable = array.getDrawable(5);
            mLeftIconSizeStyle = array.getInt(7,
                    ICON_SIZE_BIG);
            mRightWidgetStyle = array.getInt(6,
                    WIDGET_STYLE_NONE);
            mActivatedBackgroundDrawable = array.getDrawable(8);
            headerText = array.getString(9);
            primaryText = array
                    .getString(0);
            secondaryText = array
                    .getString(1);

            array.recycle();
        }
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ZeusisItemView);
        boolean isLightTheme = a.getBoolean(10, true);
        a.recycle();

        if (isLightTheme) {
            mPrimaryTextColor = ColorUtil.getColor(context,
                    R.color.item_primary_text);
            mSecondaryTextColor = ColorUtil.getColor(context,
                    R.color.item_secondary_text);
            mSnippetTextColor = ColorUtil.getColor(context,
                    R.color.item_snippet_text);
            mHeaderTextColor = ColorUtil.getColor(context,
                    R.color.item_header_text);
        } else {
            mPrimaryTextColor = ColorUtil.getColor(context,
                    R.color.item_primary_text_dark);
            mSecondaryTextColor = ColorUtil.getColor(context,
                    R.color.item_secondary_text_dark);
            mSnippetTextColor = ColorUtil.getColor(context,
                    R.color.item_snippet_text_dark);
            mHeaderTextColor = ColorUtil.getColor(context,
                    R.color.item_header_text_dark);
        }

        mGapBetweenTwoText = getResources().getDimensionPixelSize(
                R.dimen.item_gap_between_two_text);
        mPreferredHeight = getResources().getDimensionPixelSize(
                R.dimen.item_preferred_height);
        mHeaderViewHeight = getResources().getDimensionPixelSize(
                R.dimen.item_header_height);
        mPrimaryTextSize = getResources().getDimensionPixelSize(
                R.dimen.item_primary_text);
        mSecondaryTextSize = getResources().getDimensionPixelSize(
                R.dimen.item_secondary_text);
        mSnippetTextSize = getResources().getDimensionPixelSize(
                R.dimen.item_snippet_text);
        mSnippetCenterTextSize = getResources().getDimensionPixelSize(
                R.dimen.item_snippet_center_text);
        mHeaderTextSize = getResources().getDimensionPixelSize(
                R.dimen.item_header_size);
        mRightIconSize = getResources().getDimensionPixelSize(
                R.dimen.item_small_image_size);
        // TypedValue.applyDimension returns float pixels and the int cast truncates: 16dp at
        // density 2.625 is 42.0 px, while 4dp at that density is 10.5, stored as 10.
        mWidth16dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        mWidth12dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        mWidth20dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        mHeaderMarginTop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        mHeaderMarginBottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        mStatusMarginRight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        // Initial right padding only; onMeasure resets it to 16dp or 20dp on every pass.
        // resetPaddingAndGap must run after the dp widths above are computed because it copies
        // them, and it overwrites the mPreferredHeight set earlier.
        mPaddingRight = mWidth20dp;
        resetPaddingAndGap();

        mTextMarginTop = getResources().getDimensionPixelSize(
                R.dimen.item_text_top_margin);
        mTextMarginBottom = getResources().getDimensionPixelSize(
                R.dimen.item_text_bottom_margin);
        mSnippetMaxWidth = getResources().getDimensionPixelSize(
                R.dimen.item_snippet_text_max_width);
        mSnippetNoIconMaxWidth = getResources().getDimensionPixelSize(
                R.dimen.item_snippet_text_no_icon_max_width);
        mGapBetweenRightImageAndText = getResources().getDimensionPixelSize(
                R.dimen.item_gap_between_right_image_and_text);
        mGapBetweenRightIconAndText = getResources().getDimensionPixelSize(
                R.dimen.item_gap_between_right_image_and_text);
        mGapBetweenRightButtonAndText = getResources().getDimensionPixelSize(
                R.dimen.item_gap_between_right_button_and_text);
        mGapBetweenPrimaryTextAndLabel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());
        mGapBetweenPrimaryTextAndSummary = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        mGapBetweenPrimaryAndSecondary = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        mLabelTextPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());

        // Resolving the direction from the locale makes isLayoutRtl true for right-to-left
        // languages, which layoutChildView uses to mirror every child.
        setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        // Children are created only for non-empty initial values, so empty XML text leaves the
        // view uncreated rather than created and hidden.
        if (!TextUtils.isEmpty(headerText)) {
            setHeaderView(headerText);
        }
        if (!TextUtils.isEmpty(primaryText)) {
            setPrimaryTextView(primaryText);
        }
        if (!TextUtils.isEmpty(secondaryText)) {
            setSecondaryTextView(secondaryText);
        }
        if (leftIcon != null) {
            setLeftIconDrawable(leftIcon);
        }

        // Registering this view as the callback lets the drawable invalidate it, and
        // verifyDrawable accepts the drawable so those invalidations take effect.
        if (mActivatedBackgroundDrawable != null) {
            mActivatedBackgroundDrawable.setCallback(this);
        }
        mInflater = LayoutInflater.from(context);
        // Creates and adds the styled widget but assigns neither mRightWidget nor the check
        // target; the show methods do that.
        createRightWidget(mRightWidgetStyle);
    }

    private LayoutInflater mInflater;

    /**
     * Stores the padding without requesting a new layout. Zero clears the custom flag, so the
     * default branch of resetPaddingAndGap restores 20dp the next time it runs.
     */
    public void setPaddingLeft(int paddingLeft) {
        mHasSetPaddingLeft = paddingLeft != 0;
        mPaddingLeft = paddingLeft;
    }

    /**
     * Derives the icon size, left padding, icon gap and preferred height from the size style.
     * MIDDLE uses 16dp for padding and gap; SMALL and BIG use 20dp, and only BIG uses the taller
     * preferred height resource. Only the default branch honors a custom left padding. Nothing is
     * laid out again here.
     */
    private void resetPaddingAndGap() {
        switch (mLeftIconSizeStyle) {
            case ICON_SIZE_MIDDLE:
                mLeftIconSize = getResources().getDimensionPixelSize(
                        R.dimen.item_middle_image_size);
                mPaddingLeft = mWidth16dp;
                mGapBetweenPrimaryImageAndText = mWidth16dp;
                mPreferredHeight = getResources().getDimensionPixelSize(
                        R.dimen.item_preferred_height);
                break;
            case ICON_SIZE_SMALL:
                mLeftIconSize = getResources().getDimensionPixelSize(
                        R.dimen.item_small_image_size);
                mPaddingLeft = mWidth20dp;
                mGapBetweenPrimaryImageAndText = mWidth20dp;
                mPreferredHeight = getResources().getDimensionPixelSize(
                        R.dimen.item_preferred_height);
                break;
            case ICON_SIZE_BIG:
                mLeftIconSize = getResources().getDimensionPixelSize(
                        R.dimen.item_big_image_size);
                mPaddingLeft = mWidth20dp;
                mGapBetweenPrimaryImageAndText = mWidth20dp;
                mPreferredHeight = getResources().getDimensionPixelSize(
                        R.dimen.item_big_style_preferred_height);
                break;
            default:
                mLeftIconSize = getResources().getDimensionPixelSize(
                        R.dimen.item_big_image_size);
                if (!mHasSetPaddingLeft) {
                    mPaddingLeft = mWidth20dp;
                }
                mGapBetweenPrimaryImageAndText = mWidth20dp;
                mPreferredHeight = getResources().getDimensionPixelSize(
                        R.dimen.item_preferred_height);
                break;
        }
    }

    /**
     * Keeps the View minimum height and the preferred row height in step, since onMeasure uses
     * mPreferredHeight as its floor. A later setLeftIconSizeStyle resets it from resources.
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(minHeight);
        mPreferredHeight = minHeight;
    }

    /**
     * Forwards to the current check target and ignores the call when there is none, in which case
     * isChecked reports false.
     */
    @Override
    public void setChecked(boolean isChecked) {
        if (mViewCheckable != null) {
            mViewCheckable.setChecked(isChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mViewCheckable != null && mViewCheckable.isChecked();
    }

    @Override
    public void toggle() {
        if (mViewCheckable != null) {
            mViewCheckable.toggle();
        }
    }

    /**
     * AbsListView calls this with the row's bounds in list coordinates. The top moves down by the
     * header height, the height becomes that of the area below the header, and left and right come
     * from that area. For example, with rect top 300, a 96 px header and a 240 px row below it,
     * the top becomes 396 and the bottom 636. setAdjustSelectionBoundsEnabled(false) turns this
     * off.
     */
    @Override
    public void adjustListItemSelectionBounds(Rect rect) {
        if (mAdjustSelectionBoundsEnabled) {
            rect.top += mBoundsWithoutHeader.top;
            rect.bottom = rect.top + mBoundsWithoutHeader.height();
            rect.left = mBoundsWithoutHeader.left;
            rect.right = mBoundsWithoutHeader.right;
        }
    }

    /**
     * Null-safe visibility test used throughout, so children never created count as hidden.
     */
    protected boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * A touch outside mBoundsWithoutHeader, such as y = 40 with a 96 px header, returns true even
     * if the base View ignores it, so this view keeps the gesture. Before the first layout the
     * rectangle is empty, so every touch counts as outside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		/* Just consume the event when touched in header */
        float x = event.getX();
        float y = event.getY();
        return super.onTouchEvent(event)
                || !mBoundsWithoutHeader.contains((int) x, (int) y);
    }

    /**
     * Takes the width from the spec whatever its mode and computes the height itself. It measures
     * fixed-size side elements first, taking each off the width left for text, then measures the
     * text views, and finally adds the header on top. For example, width 1080 minus left padding
     * 60 and right padding 48 leaves 972; a 120 px left icon with a 60 px gap leaves 792; a 72 px
     * checkbox with a 36 px gap leaves 684 for the text.
     */
    @SuppressWarnings("hiding")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = mPreferredHeight;
        int availableWidth;
        mPrimaryTextViewHeight = 0;
        mSecondaryTextViewHeight = 0;

        // Button-like widgets get the wider button gap, while an ImageView or no visible widget
        // gets the icon gap. The multi-choice block below may override this again.
        if (isVisible(mRightWidget) && !(mRightWidget instanceof ImageView)) {
            mGapBetweenRightImageAndText = mGapBetweenRightButtonAndText;
        } else {
            mGapBetweenRightImageAndText = mGapBetweenRightIconAndText;
        }
        // Right padding shrinks to 16dp when anything sits on the right, otherwise it is 20dp;
        // onLayout uses the same value for the right edge.
        if (isVisible(mRightWidget) || isVisible(mMultiChoiceView)) {
            mPaddingRight = mWidth16dp;
        } else {
            mPaddingRight = mWidth20dp;
        }
        availableWidth = width - mPaddingLeft - mPaddingRight;
        // Width before icons and widgets are subtracted, kept for the header, which spans the
        // whole content area.
        final int widthAvailable = availableWidth;

        if (isVisible(mLeftIcon)) {
            mLeftIcon
                    .measure(
                            MeasureSpec.makeMeasureSpec(mLeftIconSize,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mLeftIconSize,
                                    MeasureSpec.EXACTLY));
            availableWidth -= mLeftIconSize + mGapBetweenPrimaryImageAndText;
        }

        // At most one right widget is measured, checked in the order icon, checkbox, radio,
        // switch, and onLayout uses the same order. makeMeasureSpec(0, 0) is a zero-size
        // UNSPECIFIED spec, so each button reports its natural size.
        int rightImageWidth = 0;
        if (isVisible(mRightIcon)) {
            mRightIcon.measure(
                    MeasureSpec.makeMeasureSpec(mRightIconSize,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mRightIconSize,
                            MeasureSpec.EXACTLY));
            rightImageWidth = mRightIconSize;
        } else if (isVisible(mCheckBox)) {
            mCheckBox.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec
                    .makeMeasureSpec(0, 0));
            rightImageWidth = mCheckBox.getMeasuredWidth();
        } else if (isVisible(mRadioButton)) {
            mRadioButton.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec
                    .makeMeasureSpec(0, 0));
            rightImageWidth = mRadioButton.getMeasuredWidth();
        } else if (isVisible(mSwitchButton)) {
            mSwitchButton.measure(MeasureSpec.makeMeasureSpec(0, 0),
                    MeasureSpec.makeMeasureSpec(0, 0));
            rightImageWidth = mSwitchButton.getMeasuredWidth();
        }


        // While the multi-choice box is visible, the reserved slot is the wider of the right
        // widget and the animated box width, so neither overlaps the text during the cross-fade.
        // For example, a 120 px switch with the box at 40 px mid-animation reserves 120.
        if (isVisible(mMultiChoiceView)) {
            if (rightImageWidth < mMultiChoiceViewWidth) {
                rightImageWidth = mMultiChoiceViewWidth;
            }
            mGapBetweenRightImageAndText = mGapBetweenRightButtonAndText;
        }

        if (rightImageWidth > 0) {
            availableWidth -= rightImageWidth + mGapBetweenRightImageAndText;
        }
        // Two widths apply from here on. textAvailableWidth is for the primary line, which also
        // holds the label or summary and the top snippet; textSecondAvailableWidth is for the
        // secondary line.
        int textAvailableWidth = availableWidth;
        int textSecondAvailableWidth = availableWidth;

        // The centered snippet spans both text lines, so it narrows both widths; the top snippet
        // sits on the primary line and narrows only that one. setMaxWidth is skipped when the
        // value is unchanged because each call on a TextView requests another layout. In calendar
        // style, the no-widget max width is left to the calendar sizing below.
        if (isVisible(mSnippetRightCenterView)) {
            if (isVisible(mRightWidget) || isVisible(mMultiChoiceView)) {
                if (mSnippetRightCenterView.getMaxWidth() != mSnippetMaxWidth) {
                    mSnippetRightCenterView.setMaxWidth(mSnippetMaxWidth);
                }
            } else {
                if ((mSnippetRightCenterView.getMaxWidth() != mSnippetNoIconMaxWidth)
                        && !mIsCalendarStyle) {
                    mSnippetRightCenterView
                            .setMaxWidth(mSnippetNoIconMaxWidth);
                }
            }
            mSnippetRightCenterView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            availableWidth -= mSnippetRightCenterView.getMeasuredWidth()
                    + mGapBetweenRightImageAndText;
            textAvailableWidth = availableWidth;
            textSecondAvailableWidth = availableWidth;
        } else if (isVisible(mSnippetRightTopView)) {
            mSnippetRightTopView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            availableWidth -= mSnippetRightTopView.getMeasuredWidth()
                    + mGapBetweenRightImageAndText;
            textAvailableWidth = availableWidth;
        }

        // The label takes precedence over the summary. Either one narrows only the primary line,
        // by its natural width plus its own gap.
        if (isVisible(mLabelView)) {
            mLabelView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            textAvailableWidth -= mGapBetweenPrimaryTextAndLabel
                    + mLabelView.getMeasuredWidth();
        } else if (isVisible(mSummaryView)) {
            mSummaryView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            textAvailableWidth -= mGapBetweenPrimaryTextAndSummary
                    + mSummaryView.getMeasuredWidth();
        }

        // AT_MOST lets a short primary text keep its natural width, so the label or summary can
        // follow right after it in onLayout.
        if (isVisible(mPrimaryTextView)) {
            mPrimaryTextView.measure(
                    MeasureSpec.makeMeasureSpec(textAvailableWidth,
                            MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPrimaryTextViewHeight = mPrimaryTextView.getMeasuredHeight();
            // Calendar style rebalances only when the centered snippet is the sole neighbor of the
            // primary text. Both views were already measured in this pass, so the new max widths
            // take effect in the next measure pass.
            if (mIsCalendarStyle) {
                if (!isVisible(mLabelView) && !isVisible(mSummaryView)
                        && isVisible(mSnippetRightCenterView)
                        && !isVisible(mRightWidget)
                        && !isVisible(mMultiChoiceView)) {
                    resetmSnippetRightCenterViewAndPrimaryTextViewMaxWidth(width);
                }
            }
        }

        // EXACTLY gives the secondary line all the width left beside the centered snippet, even
        // when its text is short.
        if (isVisible(mSecondaryTextView)) {
            mSecondaryTextView.measure(
                    MeasureSpec.makeMeasureSpec(textSecondAvailableWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mSecondaryTextViewHeight = mSecondaryTextView.getMeasuredHeight();
        }
        // Row height without the header: both text heights, the gap between them and the top and
        // bottom text margins, but never below mPreferredHeight. For example, 57 + 42 + 12 + 36 +
        // 36 = 183, which is raised to a preferred height of 216.
        height = mPrimaryTextViewHeight + mSecondaryTextViewHeight
                + mGapBetweenPrimaryAndSecondary + mTextMarginTop
                + mTextMarginBottom;
        height = Math.max(height, mPreferredHeight);
        // The header adds its text height plus the 16dp top and 8dp bottom margins above the row.
        // The two background views are sized to split the total height at that line; a total of
        // 312 with a 96 px header gives 216 below it.
        if (isVisible(mHeaderTextView)) {
            mHeaderTextView.measure(MeasureSpec.makeMeasureSpec(widthAvailable,
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            mHeaderViewHeight = mHeaderTextView.getMeasuredHeight()
                    + mHeaderMarginTop + mHeaderMarginBottom;
            height += mHeaderViewHeight;

            if (mBottomBgView != null) {
                mBottomBgView.measure(widthMeasureSpec, MeasureSpec
                        .makeMeasureSpec(height - mHeaderViewHeight,
                                MeasureSpec.EXACTLY));
            }
            if (mHeaderBgView != null) {
                mHeaderBgView.measure(widthMeasureSpec, MeasureSpec
                        .makeMeasureSpec(mHeaderViewHeight,
                                MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(width, height);

        if (isVisible(mCheckBox)) {
            mCheckBox.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec
                    .makeMeasureSpec(0, 0));

        }

    }

    /**
     * Only sets the flag, which takes effect at the next measure pass.
     */
    public void setCalendarStyle() {
        mIsCalendarStyle = true;
    }

    /**
     * Splits the content width, minus mGapBetweenTwoText, between the primary text and the
     * centered snippet using their last measured widths. The wider view gets whatever the narrower
     * one leaves, and equal widths each get half. Example: width 1000 with paddings 60 and 48 and
     * gap 20 leaves 872; primary 500 and snippet 200 give the primary a max of 672, while both at
     * 300 give each a max of 436. Each setter is guarded so an unchanged value doesn't request
     * another layout.
     */
    public void resetmSnippetRightCenterViewAndPrimaryTextViewMaxWidth(
            int widthSize) {
        mZeusisItemViewWidth = widthSize;
        int maxWidth = (mZeusisItemViewWidth - mGapBetweenTwoText
                - mPaddingRight - mPaddingLeft) / 2;
        int primaryTextViewWidth = mPrimaryTextView.getMeasuredWidth();
        int snippetRightCenterViewWidth = mSnippetRightCenterView
                .getMeasuredWidth();
        if (primaryTextViewWidth > snippetRightCenterViewWidth) {
            maxWidth = snippetRightCenterViewWidth;
            if (mPrimaryTextView.getMaxWidth() != (mZeusisItemViewWidth
                    - mGapBetweenTwoText - mPaddingRight - mPaddingLeft - maxWidth)) {
                mPrimaryTextView.setMaxWidth(mZeusisItemViewWidth
                        - mGapBetweenTwoText - mPaddingRight - mPaddingLeft
                        - maxWidth);
            }
        } else if (primaryTextViewWidth < snippetRightCenterViewWidth) {
            maxWidth = primaryTextViewWidth;
            if (mSnippetRightCenterView.getMaxWidth() != (mZeusisItemViewWidth
                    - mGapBetweenTwoText - mPaddingRight - mPaddingLeft - maxWidth)) {
                mSnippetRightCenterView.setMaxWidth(mZeusisItemViewWidth
                        - mGapBetweenTwoText - mPaddingRight - mPaddingLeft
                        - maxWidth);
            }
        } else {
            if (mSnippetRightCenterView.getMaxWidth() != maxWidth) {
                mSnippetRightCenterView.setMaxWidth(maxWidth);
            }
            if (mPrimaryTextView.getMaxWidth() != maxWidth) {
                mPrimaryTextView.setMaxWidth(maxWidth);
            }
        }
    }

    /**
     * Works in left-to-right coordinates: xStart advances from the left padding and xEnd moves in
     * from the right padding, and layoutChildView mirrors every rectangle for right-to-left.
     * Everything below the header is centered vertically between yStart and the bottom. It relies
     * on the sizes and gaps left by the preceding onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        int height = bottom - top;
        int width = right - left;

        int yStart = 0;
        int yStartEnd = height;

        int xStart = mPaddingLeft;
        int xEnd = width - mPaddingRight;

        // Single line means no visible secondary text. The left icon is then centered; otherwise
        // it is pinned 16dp below the row top.
        boolean isSingleLine = !isVisible(mSecondaryTextView);

        // The header text is clipped at xEnd. The bottom background view fills the row below the
        // header, and the header background fills the strip above it.
        if (isVisible(mHeaderTextView)) {
            layoutChildView(
                    mHeaderTextView,
                    xStart,
                    mHeaderMarginTop,
                    Math.min(xStart + mHeaderTextView.getMeasuredWidth(), xEnd),
                    mHeaderMarginTop + mHeaderTextView.getMeasuredHeight(),
                    width);
            yStart += mHeaderViewHeight;

            if (mBottomBgView != null) {
                layoutChildView(mBottomBgView, 0, yStart, width, yStartEnd,
                        width);
            }
            if (mHeaderBgView != null) {
                layoutChildView(mHeaderBgView, 0, 0, width, yStart, width);
            }
        }

        // Layout the selection bounds and background
        mBoundsWithoutHeader.set(0, yStart, width, yStartEnd);
        // The activated drawable is resized only when it will actually be drawn; dispatchDraw
        // checks the same three conditions.
        if (mActivatedStateSupported && isActivated()
                && mActivatedBackgroundDrawable != null) {
            mActivatedBackgroundDrawable.setBounds(mBoundsWithoutHeader);
        }

        // layout icon
        if (isVisible(mLeftIcon)) {
            int iconHeight = mLeftIcon.getMeasuredHeight();
            int iconWidth = mLeftIcon.getMeasuredWidth();
            // For example, a row spanning 0..216 with a 120 px icon gives an icon top of 48 when
            // the row is single line.
            int iconStartTop = isSingleLine ? (yStartEnd + yStart - iconHeight) / 2
                    : yStart + mWidth16dp;
            layoutChildView(mLeftIcon, xStart, iconStartTop, xStart
                    + iconWidth, iconStartTop + iconHeight, width);
            xStart += iconWidth + mGapBetweenPrimaryImageAndText;
        }

        // Fires once. The inset is the text start when a left icon is visible, for example 60 +
        // 120 + 60 = 240, and 0 otherwise. The listener is then dropped so later layouts don't
        // call it again, and the other three inset values are always zero.
        if (mOnDividerInsetListener != null) {
            mOnDividerInsetListener.inset(isVisible(mLeftIcon) ? xStart : 0, 0,
                    0, 0);
            mOnDividerInsetListener = null;
        }

        // laying out right image strats from right, must laying out after
        // xStart changed for icon
        if (isVisible(mRightIcon)) {
            xEnd = layoutRightView(mRightIcon, yStart, xEnd, yStartEnd, width);
        } else if (isVisible(mCheckBox)) {
            xEnd = layoutRightView(mCheckBox, yStart, xEnd, yStartEnd, width);
        } else if (isVisible(mRadioButton)) {
            xEnd = layoutRightView(mRadioButton, yStart, xEnd, yStartEnd, width);
        } else if (isVisible(mSwitchButton)) {
            xEnd = layoutRightView(mSwitchButton, yStart, xEnd, yStartEnd,
                    width);
        }

        // The box's left edge sits the animated width in from the right padding edge, but its
        // right edge uses the full measured width, so during the show animation it slides in from
        // beyond the padding. For example, edge 1032, box 72 and animated width 30 give
        // 1002..1074. The text end moves left only if the box reaches further left than the right
        // widget did.
        if (isVisible(mMultiChoiceView)) {
            int multiChoiceViewHeight = mMultiChoiceView.getMeasuredHeight();
            int multiChoiceViewStartTop = (yStartEnd + yStart - multiChoiceViewHeight)
                    / 2;
            int multiChoiceViewXEnd = width - mPaddingRight;
            int multiChoiceViewXStart = multiChoiceViewXEnd - mMultiChoiceViewWidth;
            int multiChoiceViewWidth = mMultiChoiceView.getMeasuredWidth();
            layoutChildView(mMultiChoiceView, multiChoiceViewXStart,
                    multiChoiceViewStartTop,
                    multiChoiceViewXStart + multiChoiceViewWidth,
                    multiChoiceViewStartTop + multiChoiceViewHeight, width);
            if (xEnd > (multiChoiceViewXStart - mGapBetweenRightImageAndText)) {
                xEnd = multiChoiceViewXStart - mGapBetweenRightImageAndText;
            }
        }

        // layout snippet right top
        if (isVisible(mSnippetRightTopView)) {
            // Right-aligned at xEnd and centered on the primary line rather than the row. xEnd
            // stays where it is, because onMeasure took the snippet's width off the primary line
            // only.
            int snippetRightTopHeight = mSnippetRightTopView
                    .getMeasuredHeight();
            int snippetRightTopStartTop = mTextMarginTop
                    + yStart
                    + (mPrimaryTextViewHeight - snippetRightTopHeight) / 2;
            int snippetRightTopEnd = xEnd;
            int snippetRightTopStartEnd = snippetRightTopStartTop
                    + snippetRightTopHeight;
            int snippetRightTopWidth = mSnippetRightTopView.getMeasuredWidth();
            layoutChildView(mSnippetRightTopView, xEnd - snippetRightTopWidth,
                    snippetRightTopStartTop, snippetRightTopEnd,
                    snippetRightTopStartEnd, width);
        }

        // layout snippet right center
        if (isVisible(mSnippetRightCenterView)) {
            // Centered on the whole row area and right-aligned at xEnd. It then moves xEnd left so
            // the secondary text is clipped before it.
            int snippetRightCenterViewHeight = mSnippetRightCenterView
                    .getMeasuredHeight();
            int snippetRightCenterViewStartTop = (yStartEnd + yStart - snippetRightCenterViewHeight) / 2;
            int snippetRightCenterViewXStart = xEnd
                    - mSnippetRightCenterView.getMeasuredWidth();
            layoutChildView(mSnippetRightCenterView,
                    snippetRightCenterViewXStart, snippetRightCenterViewStartTop,
                    xEnd, snippetRightCenterViewStartTop
                            + snippetRightCenterViewHeight, width);
            xEnd = snippetRightCenterViewXStart - mGapBetweenRightImageAndText;
        }

        // The text block counts the gap only when there is a secondary line, and the block is
        // centered. For example, 57 + 42 + 12 = 111 in a 0..216 row starts at 52.
        int textHeight = 0;
        textHeight += mPrimaryTextViewHeight;
        textHeight += mSecondaryTextViewHeight
                + ((mSecondaryTextViewHeight == 0) ? 0 : mGapBetweenPrimaryAndSecondary);

        int textStartTop = (yStartEnd + yStart - textHeight) / 2;
        // The primary text starts at xStart with its measured width. The label or summary follows
        // it and is centered on the primary line's height.
        if (isVisible(mPrimaryTextView)) {// 此处，mPrimaryTextView为为GONE时，mLabelView也没有固定的显示位置。另Summary属于LabelView
            int primaryTextViewEnd = xStart + mPrimaryTextView.getMeasuredWidth();
            layoutChildView(mPrimaryTextView, xStart, textStartTop,
                    primaryTextViewEnd, textStartTop +
                            mPrimaryTextViewHeight, width);
            if (isVisible(mLabelView)) {
                int mLabelViewStartTop = textStartTop + (mPrimaryTextViewHeight - mLabelView.getMeasuredHeight()) / 2;
                layoutChildView(mLabelView, primaryTextViewEnd
                                + mGapBetweenPrimaryTextAndLabel, mLabelViewStartTop,
                        primaryTextViewEnd + mLabelView.getMeasuredWidth()
                                + mGapBetweenPrimaryTextAndLabel,
                        mLabelViewStartTop
                                + mLabelView.getMeasuredHeight(), width);
            } else if (isVisible(mSummaryView)) {//有mPrimaryTextView没有mLabelView时，才显示Summary
                int mSummaryViewStartTop = textStartTop + (mPrimaryTextViewHeight - mSummaryView.getMeasuredHeight()) / 2;
                layoutChildView(mSummaryView, primaryTextViewEnd +
                        mGapBetweenPrimaryTextAndSummary, mSummaryViewStartTop, primaryTextViewEnd +
                        mGapBetweenPrimaryTextAndSummary + mSummaryView.getMeasuredWidth(),
                        mSummaryViewStartTop + mSummaryView.getMeasuredHeight(), width);
            }
            // Moves the start to the secondary line whether or not one is shown.
            textStartTop += mPrimaryTextViewHeight + mGapBetweenPrimaryAndSecondary;
        }

        // The secondary text is clipped at xEnd so it never runs under the right snippet, widget
        // or box.
        if (isVisible(mSecondaryTextView)) {
            layoutChildView(mSecondaryTextView, xStart, textStartTop,
                    Math.min(
                            xStart
                                    + mSecondaryTextView.getMeasuredWidth(),
                            xEnd), textStartTop + mSecondaryTextViewHeight,
                    width);
        }

    }

    /** returns the right bound left for the content after laying out the view */
    private int layoutRightView(View view, int start, int end, int startEnd,
                                int width) {
        // Centers the view vertically between start and startEnd (0..216 with a 72 px view gives
        // 72..144), right-aligns it at end, and leaves the gap to the text before the returned
        // bound.
        int itemHeight = view.getMeasuredHeight();
        int itemWidth = view.getMeasuredWidth();
        int viewStartTop = (startEnd + start - itemHeight) / 2;
        int viewEnd = end;
        int viewStartEnd = viewStartTop + itemHeight;
        int viewStart = end - itemWidth;
        layoutChildView(view, viewStart, viewStartTop, viewEnd, viewStartEnd,
                width);
        return viewStart - mGapBetweenRightImageAndText;

    }

    /**
     * Takes left-to-right coordinates and, in a right-to-left layout, reflects them around the row
     * width: start 60 and end 180 in a 1000 px row become 820..940.
     */
    private void layoutChildView(View view, int start, int top, int end,
                                 int bottom, int width) {
        if (isLayoutRtl()) {
            view.layout(width - end, top, width - start, bottom);
        } else {
            view.layout(start, top, end, bottom);
        }
    }

    /**
     * Empty or null text hides the view instead of showing it empty; the view is created either
     * way.
     */
    public void setPrimaryTextView(CharSequence text) {
        setTextView(getPrimaryTextView(), text);
    }

    /**
     * Creates and attaches the view on the first call, using the theme color and pixel text size
     * from the constructor. Later calls return the same instance, so callers may restyle it.
     */
    public TextView getPrimaryTextView() {
        if (mPrimaryTextView == null) {
            mPrimaryTextView = new TextView(getContext());
            mPrimaryTextView.setTypeface(TYPEFACE_NSHR);
            mPrimaryTextView.setEllipsize(TextUtils.TruncateAt.END);
            mPrimaryTextView.setTextColor(mPrimaryTextColor);
            mPrimaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mPrimaryTextSize);
            mPrimaryTextView.setActivated(isActivated());
            mPrimaryTextView.setGravity(Gravity.CENTER_VERTICAL);
            mPrimaryTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            mPrimaryTextView.setCompoundDrawablePadding(getResources()
                    .getDimensionPixelSize(R.dimen.item_primary_drawable_padding));
            addView(mPrimaryTextView);
        }
        return mPrimaryTextView;
    }

    /**
     * Stores the text and rebuilds the secondary line together with any status icons.
     */
    public void setSecondaryTextView(CharSequence text) {
        mSecondaryText = text;
        drawSecondaryText();
    }

    /**
     * Gravity is chosen from the layout direction at creation time.
     */
    public TextView getSecondaryTextView() {
        if (mSecondaryTextView == null) {
            mSecondaryTextView = new TextView(getContext());
            mSecondaryTextView.setTypeface(TYPEFACE_NSHL);
            mSecondaryTextView.setTextColor(mSecondaryTextColor);
            mSecondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mSecondaryTextSize);
            mSecondaryTextView.setLineSpacing(0, mlineSpacingMultiplier);
            mSecondaryTextView.setEllipsize(TextUtils.TruncateAt.END);
            mSecondaryTextView.setActivated(isActivated());
            mSecondaryTextView.setGravity(isLayoutRtl() ? Gravity.RIGHT
                    : Gravity.LEFT);
            addView(mSecondaryTextView);
        }
        return mSecondaryTextView;
    }

    /**
     * Copies the ids into the internal list, so later changes to the passed list don't affect the
     * row; null or an empty list removes all icons.
     */
    public void setStatus(@Nullable List<Integer> statusResIds) {
        mStatusResIds.clear();
        if (statusResIds != null && !statusResIds.isEmpty()) {
            mStatusResIds.addAll(statusResIds);
        }
        drawSecondaryText();
    }

    /**
     * Creates the view even when it is about to be hidden. Each status id appends a one-character
     * placeholder, and when the drawable loads that character carries an ImageMarginSpan built
     * from the drawable at its intrinsic size and the 4dp margin. The secondary text follows the
     * icons on the same line.
     */
    private void drawSecondaryText() {
        TextView secondary = getSecondaryTextView();
        if (mStatusResIds.isEmpty() && TextUtils.isEmpty(mSecondaryText)) {
            secondary.setVisibility(GONE);
        } else {
            secondary.setVisibility(VISIBLE);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int start = 0;
            for (Integer statusResId : mStatusResIds) {
                ssb.append("i");
                Drawable drawable = DrawableUtil.getDrawable(mContext, statusResId);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageMarginSpan imageSpan = new ImageMarginSpan(drawable, mStatusMarginRight);
                    ssb.setSpan(imageSpan, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start++;
                }
            }
            if (mSecondaryText != null) {
                ssb.append(mSecondaryText);
            }
            secondary.setText(ssb);
        }
    }

    /**
     * Puts the drawable in the left compound position of the primary text, creating that view if
     * needed, with the padding set at creation; 0 removes it.
     */
    public void setUnReadIcon(@DrawableRes int resId) {
        getPrimaryTextView();
        mPrimaryTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Shared visibility rule for the simple text views: empty text hides the view, anything else
     * shows it with that text.
     */
    private void setTextView(TextView view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
            view.setText(text);
        }
    }

    /**
     * After setting the text, moves the row background to or from the header split so it matches
     * the header's new visibility.
     */
    public void setHeaderView(CharSequence text) {
        setTextView(getHeaderTextView(), text);
        onHeadViewChange();
    }

    public TextView getHeaderTextView() {
        if (mHeaderTextView == null) {
            mHeaderTextView = new TextView(getContext());
            mHeaderTextView.setTypeface(TYPEFACE_NSHR);
            mHeaderTextView.setEllipsize(TextUtils.TruncateAt.END);
            mHeaderTextView.setTextColor(mHeaderTextColor);
            mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mHeaderTextSize);
            mHeaderTextView.setActivated(isActivated());
            addView(mHeaderTextView);
        }
        return mHeaderTextView;
    }

    public void setLabelText(CharSequence text) {
        setTextView(getLabelTextView(), text);
    }

    /**
     * White single-line text on the label background shape with 3dp horizontal padding, shown as a
     * badge after the primary text.
     */
    public TextView getLabelTextView() {
        if (mLabelView == null) {
            mLabelView = new TextView(getContext());
            mLabelView.setTypeface(TYPEFACE_NSHR);
            mLabelView.setSingleLine(true);
            mLabelView.setEllipsize(TextUtils.TruncateAt.END);
            mLabelView.setTextColor(Color.WHITE);
            mLabelView.setMinimumHeight(mWidth16dp);
            mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSnippetTextSize);
            mLabelView.setActivated(isActivated());
            mLabelView.setBackgroundResource(R.drawable.shape_label_background);
            mLabelView.setPadding(mLabelTextPadding, 0, mLabelTextPadding, 0);
            mLabelView.setGravity(Gravity.CENTER);
            mLabelView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            addView(mLabelView);
        }
        return mLabelView;
    }

    public void setSummaryText(CharSequence text) {
        setTextView(getSummaryTextView(), text);
    }

    /**
     * Single line and capped at the snippet max width; onMeasure shows it only when no label is
     * visible.
     */
    public TextView getSummaryTextView() {
        if (mSummaryView == null) {
            mSummaryView = new TextView(getContext());
            mSummaryView.setTypeface(TYPEFACE_NSHL);
            mSummaryView.setSingleLine(true);
            mSummaryView.setEllipsize(TextUtils.TruncateAt.END);
            mSummaryView.setTextColor(mSnippetTextColor);
            mSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mSnippetTextSize);
            mSummaryView.setMaxWidth(mSnippetMaxWidth);
            addView(mSummaryView);
        }
        return mSummaryView;
    }

    public void setSnippetRightTopText(CharSequence text) {
        setTextView(getSnippetRightTopView(), text);
    }

    public void setSnippetRightCenterText(CharSequence text) {
        setTextView(getSnippetRightCenterView(), text);
    }

    public TextView getSnippetRightTopView() {
        if (mSnippetRightTopView == null) {
            mSnippetRightTopView = new TextView(getContext());
            mSnippetRightTopView.setTypeface(TYPEFACE_NSHL);
            mSnippetRightTopView.setSingleLine(true);
            mSnippetRightTopView.setEllipsize(TextUtils.TruncateAt.END);
            mSnippetRightTopView.setTextColor(mSnippetTextColor);
            mSnippetRightTopView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mSnippetTextSize);
            mSnippetRightTopView.setActivated(isActivated());
            mSnippetRightTopView.setMaxWidth(mSnippetMaxWidth);
            addView(mSnippetRightTopView);
        }
        return mSnippetRightTopView;
    }

    /**
     * Starts capped at the snippet max width. onMeasure switches the cap between the two snippet
     * widths depending on whether a right element is visible, and calendar style may set it too.
     */
    public TextView getSnippetRightCenterView() {
        if (mSnippetRightCenterView == null) {
            mSnippetRightCenterView = new TextView(getContext());
            mSnippetRightCenterView.setTypeface(TYPEFACE_NSHR);
            mSnippetRightCenterView.setSingleLine(true);
            mSnippetRightCenterView.setEllipsize(TextUtils.TruncateAt.END);
            mSnippetRightCenterView.setTextColor(mSnippetTextColor);
            mSnippetRightCenterView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mSnippetCenterTextSize);
            mSnippetRightCenterView.setActivated(isActivated());
            mSnippetRightCenterView.setMaxWidth(mSnippetMaxWidth);

            addView(mSnippetRightCenterView);
        }
        return mSnippetRightCenterView;
    }

    /**
     * Has no effect before the icon exists.
     */
    public void setLeftIconVisible(boolean visible) {
        if (mLeftIcon != null) {
            mLeftIcon.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Applies the new icon size, padding, gap and preferred height, replacing any value from
     * setMinimumHeight. No layout is requested here.
     */
    public void setLeftIconSizeStyle(int leftIconSizeStyle) {
        mLeftIconSizeStyle = leftIconSizeStyle;
        resetPaddingAndGap();
    }

    /**
     * A non-null drawable creates the icon if needed and shows it; null only hides an existing
     * icon.
     */
    public void setLeftIconDrawable(Drawable drawable) {
        if (drawable != null) {
            createLeftIcon();
            mLeftIcon.setImageDrawable(drawable);
            mLeftIcon.setVisibility(View.VISIBLE);
        } else if (mLeftIcon != null) {
            mLeftIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Resource id 0 hides the icon instead of loading anything.
     */
    public void setLeftIcon(@DrawableRes int resId) {
        if (resId != 0) {
            createLeftIcon();
            mLeftIcon.setImageResource(resId);
            mLeftIcon.setVisibility(View.VISIBLE);
        } else if (mLeftIcon != null) {
            mLeftIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The factory may return null, in which case no icon is added and getLeftIcon returns null.
     */
    private void createLeftIcon() {
        if (mLeftIcon == null) {
            mLeftIcon = onCreateLeftIcon();
            if (mLeftIcon != null) {
                mLeftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mLeftIcon.setLayoutParams(generateDefaultLayoutParams());
                addView(mLeftIcon);
            }
        }
    }

    /**
     * Override to supply a custom ImageView. The result gets CENTER_INSIDE scaling and default
     * layout params before it is added.
     */
    protected ImageView onCreateLeftIcon() {
        return new ImageView(mContext);
    }

    public ImageView getLeftIcon() {
        if (mLeftIcon == null) {
            createLeftIcon();
        }

        return mLeftIcon;
    }

    /**
     * Null until a right icon has been created.
     */
    public ImageView getRightIcon() {
        return mRightIcon;
    }

    /**
     * Id 0 hides the icon and clears mRightWidget without touching other right widgets. A non-zero
     * id makes the icon the right widget but, unlike showRightImageIcon, does not hide the other
     * widgets. In ADAPTER_IN the icon is hidden at once because the multi-choice box holds that
     * slot.
     */
    public void setRightIcon(@DrawableRes int resId) {
        if (resId == 0) {
            if (mRightIcon != null) {
                mRightIcon.setVisibility(GONE);
            }
            mRightWidget = null;
        } else {
            createRightIcon();
            mRightIcon.setVisibility(View.VISIBLE);
            mRightIcon.setAlpha(1f);// 取消透明关闭动画
            switch (mEditState) {
                case EDIT_STATE_ADAPTER_IN:// 立马关闭动画
                    mRightIcon.setVisibility(GONE);
                    break;
            }
            mRightIcon.setImageResource(resId);
            mRightWidget = mRightIcon;
        }
    }

    @SuppressWarnings("unused")
    private TextUtils.TruncateAt getTextEllipsis() {
        return TextUtils.TruncateAt.MARQUEE;
    }

    /**
     * Hides every other right widget, then shows the radio at full alpha, since a finished
     * animation may have left it faded. mRightWidget is always updated, so a later multi-choice
     * animation fades this widget; whether it also becomes the check target depends on the edit
     * state.
     */
    public void showRadioButton() {
        hideAllRightView();
        createRadioButton();
        mRadioButton.setVisibility(View.VISIBLE);
        mRadioButton.setAlpha(1f);// 取消透明关闭动画
        switch (mEditState) {
            case EDIT_STATE_FUNCTION_IN:
            case EDIT_STATE_ADAPTER_OUT:// 跳过，不设置为mViewCheckable,即屏蔽掉点击事件
                break;
            case EDIT_STATE_FUNCTION_OUT:
                mViewCheckable = mRadioButton;
                break;
            case EDIT_STATE_ADAPTER_IN:// 立马关闭动画
                mRadioButton.setVisibility(GONE);
                break;
            default:
                mViewCheckable = mRadioButton;
                break;
        }
        mRightWidget = mRadioButton;
    }

    public CompoundButton getRadioButton() {
        return mRadioButton;
    }

    /**
     * Same flow as showRadioButton, applied to the checkbox.
     */
    public void showCheckBox() {
        hideAllRightView();
        createCheckBox();
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setAlpha(1f);// 取消透明关闭动画
        switch (mEditState) {
            case EDIT_STATE_FUNCTION_IN:
            case EDIT_STATE_ADAPTER_OUT:// 跳过，不设置为mViewCheckable,即屏蔽掉点击事件
                break;
            case EDIT_STATE_FUNCTION_OUT:
                mViewCheckable = mCheckBox;
                break;
            case EDIT_STATE_ADAPTER_IN:// 立马关闭动画
                mCheckBox.setVisibility(GONE);
                break;
            default:
                mViewCheckable = mCheckBox;
                break;
        }
        mRightWidget = mCheckBox;
    }

    public CompoundButton getCheckBox() {
        return mCheckBox;
    }

    /**
     * Same flow as showRadioButton, applied to the switch.
     */
    public void showSwitchButton() {
        hideAllRightView();
        createSwitchButton();
        mSwitchButton.setVisibility(View.VISIBLE);
        mSwitchButton.setAlpha(1f);// 取消透明关闭动画
        switch (mEditState) {
            case EDIT_STATE_FUNCTION_IN:
            case EDIT_STATE_ADAPTER_OUT:// 跳过，不设置为mViewCheckable,即屏蔽掉点击事件
                break;
            case EDIT_STATE_FUNCTION_OUT:
                mViewCheckable = mSwitchButton;
                break;
            case EDIT_STATE_ADAPTER_IN:// 立马关闭动画
                mSwitchButton.setVisibility(GONE);
                break;
            default:
                mViewCheckable = mSwitchButton;
                break;
        }
        mRightWidget = mSwitchButton;
    }

    /**
     * Only applies to a switch that already exists, so call showSwitchButton first.
     */
    public void setSwitchButtonTintColor(@ColorInt int color) {
        if (mSwitchButton != null) {
            ZeusisSwitchButton switchButton = (ZeusisSwitchButton) mSwitchButton;
            switchButton.setTintColor(color);
        }
    }

    public CompoundButton getSwitchButton() {
        return mSwitchButton;
    }

    /**
     * Shows the right icon in place of any other widget but never makes it the check target, so
     * Checkable calls keep going to the previous target.
     */
    public void showRightImageIcon() {
        hideAllRightView();
        createRightIcon();
        mRightIcon.setVisibility(View.VISIBLE);
        mRightIcon.setAlpha(1f);// 取消透明关闭动画
        switch (mEditState) {
            case EDIT_STATE_ADAPTER_IN:// 立马关闭动画
                mRightIcon.setVisibility(GONE);
                break;
        }
        mRightWidget = mRightIcon;
    }

    /**
     * Hides every right widget and clears mRightWidget, so the multi-choice animations have
     * nothing to fade. The check target is left unchanged.
     */
    public void hideRightWidget() {
        mRightWidget = null;
        hideAllRightView();
    }

    private void hideAllRightView() {
        if (mRightIcon != null) {
            mRightIcon.setVisibility(GONE);
        }
        if (mCheckBox != null) {
            mCheckBox.setVisibility(GONE);
        }
        if (mRadioButton != null) {
            mRadioButton.setVisibility(GONE);
        }
        if (mSwitchButton != null) {
            mSwitchButton.setVisibility(GONE);
        }
    }

    private void createRightWidget(int rightWidgetStyle) {
        switch (rightWidgetStyle) {
            case WIDGET_STYLE_IMAGE:
                createRightIcon();
                break;
            case WIDGET_STYLE_RADIO:
                createRadioButton();
                break;
            case WIDGET_STYLE_CHECKBOX:
                createCheckBox();
                break;
            case WIDGET_STYLE_SWITCH:
                createSwitchButton();
                break;
        }
    }

    /**
     * 在{@link ZeusisItemView#createRadioButton} 方法 {@link ZeusisItemView#addView} 前被调用
     */
    public void onCreateRadioButton(CompoundButton compoundButton) {
        // The default makes the button neither focusable nor clickable, so taps go to the row and
        // its state changes only through the Checkable methods.
        compoundButton.setFocusable(false);
        compoundButton.setClickable(false);
    }

    /**
     * Removes the multi-choice box and adds it back after the radio, so the box stays the last
     * child and draws on top.
     */
    private void createRadioButton() {

        if (mRadioButton == null) {
            mRadioButton = new ZeusisRadioButton(mContext);
            onCreateRadioButton(mRadioButton);
            if (mMultiChoiceView != null) {
                removeView(mMultiChoiceView);
            }
            addView(mRadioButton);
            if (mMultiChoiceView != null) {
                addView(mMultiChoiceView);
            }
        }
    }

    /**
     * 在{@link ZeusisItemView#createCheckBox} 方法 {@link ZeusisItemView#addView} 前被调用
     */
    public void onCreateCheckBox(CompoundButton compoundButton) {
        compoundButton.setFocusable(false);
        compoundButton.setClickable(false);
    }

    /**
     * Same child ordering as createRadioButton, applied to the checkbox.
     */
    private void createCheckBox() {
        if (mCheckBox == null) {
            mCheckBox = new ZeusisCheckbox(mContext);
            onCreateCheckBox(mCheckBox);
            if (mMultiChoiceView != null) {
                removeView(mMultiChoiceView);
            }
            addView(mCheckBox);
            if (mMultiChoiceView != null) {
                addView(mMultiChoiceView);
            }
        }
    }

    /**
     * 在{@link ZeusisItemView#createSwitchButton} 方法 {@link ZeusisItemView#addView} 前被调用
     */
    public void onCreateSwitchButton(CompoundButton compoundButton) {
        compoundButton.setFocusable(false);
        compoundButton.setClickable(false);
    }

    /**
     * Same child ordering as createRadioButton, applied to the switch.
     */
    private void createSwitchButton() {
        if (mSwitchButton == null) {
            mSwitchButton = new ZeusisSwitchButton(mContext);
            onCreateSwitchButton(mSwitchButton);
            if (mMultiChoiceView != null) {
                removeView(mMultiChoiceView);
            }
            addView(mSwitchButton);
            if (mMultiChoiceView != null) {
                addView(mMultiChoiceView);
            }
        }
    }

    /**
     * ImageView的描述：在{@link ZeusisItemView#createRightIcon} 方法 {@link ZeusisItemView#addView} 前被调用
     */
    public void onCreateRightIcon(ImageView rightIcon) {
        // Default setup: CENTER_INSIDE scaling, default layout params and the drawable from the
        // XML attribute, which may be null.
        rightIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightIcon.setLayoutParams(generateDefaultLayoutParams());
        rightIcon.setImageDrawable(mRightIconDrawable);
    }

    /**
     * Same child ordering as createRadioButton, so the multi-choice box stays above the icon.
     */
    private void createRightIcon() {
        if (mRightIcon == null) {
            mRightIcon = new ImageView(mContext);
            onCreateRightIcon(mRightIcon);
            if (mMultiChoiceView != null) {
                removeView(mMultiChoiceView);
            }
            addView(mRightIcon);
            if (mMultiChoiceView != null) {
                addView(mMultiChoiceView);
            }
        }
    }

    /**
     * 在{@link ZeusisItemView#createMultiChoiceView}方法 {@link ZeusisItemView#addView} 前被调用
     * */
    public void onCreateMultiChoiceView(android.widget.CheckBox checkbox) {
        checkbox.setFocusable(false);
        checkbox.setClickable(false);
    }

    /**
     * Measures a new box at its natural size straight away, because the show and hide animators
     * read its measured width before any layout pass. Every call, even with an existing box, makes
     * the box the check target.
     */
    private void createMultiChoiceView() {
        if (mMultiChoiceView == null) {
            mMultiChoiceView = new ZeusisCheckbox(mContext);
            onCreateMultiChoiceView(mMultiChoiceView);

            addView(mMultiChoiceView);

            mMultiChoiceView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        }
        mViewCheckable = mMultiChoiceView;
    }

    /**
     * If set to true, the activated background drawable is drawn while this
     * ZeusisItemView is activated. False by default.
     */
    public void setActivatedStateSupported(boolean flag) {
        // Doesn't invalidate; the change shows at the next layout and draw.
        this.mActivatedStateSupported = flag;
    }

    /**
     * If set to true, the list selection bounds are adjusted so that they
     * leave out the header of this ZeusisItemView. True by default.
     *
     * @param flag TRUE to enable the selection bounds adjustment.
     */
    public void setAdjustSelectionBoundsEnabled(boolean flag) {
        this.mAdjustSelectionBoundsEnabled = flag;
    }

    /**
     * Keeps the activated drawable's state set in step with the row's drawable state.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mActivatedStateSupported && mActivatedBackgroundDrawable != null) {
            mActivatedBackgroundDrawable.setState(getDrawableState());
        }
    }

    /**
     * Without this, invalidations from the activated drawable would not redraw this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mActivatedBackgroundDrawable
                || super.verifyDrawable(who);
    }

    /**
     * Also skips any state transition of the activated drawable, such as when a row is rebound.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mActivatedStateSupported && mActivatedBackgroundDrawable != null) {
            mActivatedBackgroundDrawable.jumpToCurrentState();
        }
    }

    /**
     * Drawn before the children so it sits behind them, with bounds set in onLayout.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        if (mActivatedStateSupported && isActivated()
                && mActivatedBackgroundDrawable != null) {
            mActivatedBackgroundDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * The listener is called at most once, at the next layout, and then cleared; set it again to
     * get another report.
     */
    public void setOnDividerInsetListener(OnDividerInsetListener listener) {
        mOnDividerInsetListener = listener;
    }

    /**
     * 用于多选动画
     */
    private class MultiChoiceAnimator extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {

        /**
         * True for the show animation and false for the hide animation; it decides which view ends
         * up GONE.
         */
        private boolean mShow;

        public MultiChoiceAnimator(boolean show) {
            mShow = show;
        }

        /**
         * After showing, the right widget is hidden so only the box remains. After hiding, the box
         * is hidden and the right widget stays visible from onAnimationStart. The FUNCTION states
         * then settle into their ADAPTER counterparts, and any other state is left alone.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (!mShow) {
                mMultiChoiceView.setVisibility(GONE);
            } else {
                if (mRightWidget != null) {
                    mRightWidget.setVisibility(GONE);
                }
            }
            if (mEditState == EDIT_STATE_FUNCTION_OUT) {// 转条目
                mEditState = EDIT_STATE_ADAPTER_OUT;
            } else if (mEditState == EDIT_STATE_FUNCTION_IN) {// 转编辑
                mEditState = EDIT_STATE_ADAPTER_IN;
            }
        }

        /**
         * Both views are made visible so they can cross-fade; their alpha values come from the
         * update callback.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            mMultiChoiceView.setVisibility(VISIBLE);
            if (mRightWidget != null) {
                mRightWidget.setVisibility(VISIBLE);
            }
        }

        /**
         * Stores the animated width for onMeasure and onLayout, sets the box alpha and gives the
         * right widget the complement (box 0.25, widget 0.75), then requests a layout so the
         * reserved width follows the animation.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mMultiChoiceViewWidth = (int) animation
                    .getAnimatedValue(PROPERTY_NAME_WIDTH);
            float animattedValueAlpha = (float) animation
                    .getAnimatedValue(PROPERTY_NAME_ALPHA);
            mMultiChoiceView.setAlpha(animattedValueAlpha);
            if (mRightWidget != null) {
                mRightWidget.setAlpha(1f - animattedValueAlpha);
            }

            requestLayout();
        }

    }

    /**
     * With a visible header, the row background moves to two children: a frame at index 0 behind
     * the area below the header and a header background at index 1 that consumes touches. The
     * row's own background is cleared through super so the override below doesn't route it again.
     * With the header hidden, the row takes its background back from the bottom view and both
     * children are hidden.
     */
    private void onHeadViewChange() {
        if (isVisible(mHeaderTextView)) {
            if (mBottomBgView == null) {
                mBottomBgView = new FrameLayout(getContext());
                addView(mBottomBgView, 0);
            }

            if (mHeaderBgView == null) {
                mHeaderBgView = new HeaderBgView(getContext());
                addView(mHeaderBgView, 1);
                mHeaderBgView.setOnTouchListener(mHeaderOnTouchListener);
            }

            mBottomBgView.setVisibility(View.VISIBLE);
            mBottomBgView.setBackground(getBackground());
            mHeaderBgView.setVisibility(View.VISIBLE);
            mHeaderBgView.setBackground(getBackground());
            super.setBackground(null);
        } else {
            if (mBottomBgView != null) {
                super.setBackground(mBottomBgView.getBackground());
                mBottomBgView.setVisibility(View.GONE);
            }
            if (mHeaderBgView != null) {
                mHeaderBgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While the header split is active, a new background goes to both background views and the row
     * itself keeps none; otherwise the row sets it on itself as usual.
     */
    @Override
    public void setBackground(Drawable background) {
        if (isVisible(mHeaderTextView) && (mBottomBgView != null)
                && (mHeaderBgView != null)) {
            mBottomBgView.setBackground(background);
            mHeaderBgView.setBackground(background);
            super.setBackground(null);
        } else {
            super.setBackground(background);
        }
    }

    /**
     * Same routing as setBackground, for a resource id.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (isVisible(mHeaderTextView) && (mBottomBgView != null)
                && (mHeaderBgView != null)) {
            mBottomBgView.setBackgroundResource(resid);
            mHeaderBgView.setBackgroundResource(resid);
            super.setBackground(null);
        } else {
            super.setBackgroundResource(resid);
        }
    }
}
