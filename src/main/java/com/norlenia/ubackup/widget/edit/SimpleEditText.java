/*
 * An EditText that, depending on a mode read from XML attributes, shows a right-side icon that
 * either toggles password masking or clears the text. The constructor reads the edit mode and the
 * color mode, then init sets up the icon for that mode. The color mode decides which drawables and
 * tint the icon loaders use. onTouchEvent watches for a lifted finger near the right icon and acts
 * according to the mode before passing the event on. The drawable kept in mIconRightDrawable is
 * only shown once setIconVisible attaches it as the right compound drawable.
 */
package com.norlenia.ubackup.widget.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.norlenia.ubackup.R;

/**
 * 自定义组合edittext
 */
public class SimpleEditText extends EditText {
    /**
     * EditText的简洁模式
     */
    public static final int EDIT_TEXT_MODE_NORMAL = 0;

    /**
     * 密码show/hide模式
     */
    public static final int EDIT_TEXT_MODE_PASSWORD = 1;

    /**
     * 带有清除文字功能的模式
     */
    public static final int EDIT_TEXT_MODE_TEXT_CLEAR = 2;

    /**
     * edittext模式
     */
    private final int mEditTextMode;

    /**
     * 眼睛status
     */
    private boolean mIsEyeOpen = false;

    /**
     * 背景颜色模式
     */
    public static final int COLOR_MODE_DARK = 0;

    public static final int COLOR_MODE_LIGHT = 1;

    /**
     * Set from XML before init runs, so the first icons follow it; setColorMode only changes this
     * field, which affects icons loaded after that call.
     */
    private int mColorMode;

    /**
     * Right Icon
     */
    private Drawable mIconRightDrawable;

    private static final String TAG = "SimpleEditText";
    private static final boolean DEBUG = false;

    public SimpleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Missing attributes, including the null set from the one-argument constructor, fall back
        // to 0, which is normal mode with the dark color mode.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.simpleEditText, 0, 0);
        // 第0项：edittext模式，第1项：颜色模式
        mEditTextMode  = a.getInt( 0,  0 );
        mColorMode = a.getInt(1, 0);
        a.recycle();

        // init must run after both modes are read, since it uses them to choose and load the icon.
        init();
    }

    public SimpleEditText(Context context) {
        this(context, null);
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        // Passing the platform edit text style keeps the standard EditText look when no other
        // style is given.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    private void init() {
        switch (mEditTextMode) {
            case EDIT_TEXT_MODE_PASSWORD:
                // Combining the text class with the password variation makes the field mask its
                // input.
                setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                setTextIsSelectable(false);
                // A right drawable given in the layout is reused; only when none is set is the
                // closed-eye icon loaded, which matches mIsEyeOpen starting false.
                mIconRightDrawable = getCompoundDrawables()[2];
                if (mIconRightDrawable == null) {
                    setEyeClose();
                }
                // The icon is attached here, so in password mode it is visible from the start.
                setIconVisible(true);
                break;
            case EDIT_TEXT_MODE_TEXT_CLEAR:
                mIconRightDrawable = getCompoundDrawables()[2];
                if (mIconRightDrawable == null) {
                    // The clear icon is loaded but not attached here; it first appears when the
                    // text watcher below sees text.
                    setTextClear();
                }
                this.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The icon is shown only while there is text, so clearing through the icon
                        // runs this path and hides it again.
                        if ( getText().length() > 0 ) {
                            setIconVisible(true);
                        }else{
                            setIconVisible(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                break;

            case EDIT_TEXT_MODE_NORMAL:
                break;
            default:
                break;
        }

    }

    /**
     * Unknown values are ignored, and icons already loaded keep their look.
     */
    public void setColorMode(int colorMode) {
        switch (colorMode) {

            case COLOR_MODE_DARK:
                mColorMode = COLOR_MODE_DARK;
                break;
            case COLOR_MODE_LIGHT:
                mColorMode = COLOR_MODE_LIGHT;
                break;
        }
    }

    //事件回调，在onTouch中处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up action triggers an icon action, and the event still reaches the
        // superclass at the end.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mIconRightDrawable != null) { //如果右边有图片
                Rect rect = mIconRightDrawable.getBounds();
                int x = (int)event.getX();
                int y = (int)event.getY();
                // The hit area reaches 20 px past the icon on each side. Example: width 400, right
                // padding 0 and icon width 48 give x >= 332.
                if (x >= (this.getWidth() - this.getPaddingRight() - rect.width() - 20) //加（-20）（+20）是保证点击误差
                        && x <= (this.getWidth() - this.getPaddingRight() + 20)
                        && y >= this.getPaddingTop() - 20
                        && y <= (this.getHeight() - this.getPaddingBottom() + 20)) { //如果点击的位置在图标上
                    // 对右边图标的特殊处理
                    switch(mEditTextMode) {
                        case EDIT_TEXT_MODE_PASSWORD:

                            // The first tap finds mIsEyeOpen false, so it reveals the text with
                            // the open-eye icon; the next tap masks it again.
                            if(mIsEyeOpen){
                                setEyeClose();//隐藏状态
                                // The new drawable has to be attached again, since setEyeClose and
                                // setEyeOpen only replace the stored reference.
                                setIconVisible(true);
                                setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mIsEyeOpen = false;
                            }else{
                                setEyeOpen();
                                setIconVisible(true);
                                setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                mIsEyeOpen = true;
                            }
                            break;
                        case EDIT_TEXT_MODE_TEXT_CLEAR:
                            // Clearing fires the text watcher added in init, which removes the
                            // icon.
                            this.setText("");
                            break;

                        case EDIT_TEXT_MODE_NORMAL:
                            break;
                        default :
                            break;
                    }

                }
            }
        }
        // Delegating keeps TextView's own touch handling, such as cursor placement, for every
        // touch, including taps on the icon.
        return super.onTouchEvent(event);
    }

    private void setIconVisible(boolean visibility) {
        // Passing null removes only the right drawable; the left, top and bottom drawables are
        // read back and kept.
        Drawable right = visibility ? mIconRightDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    private void setTextClear() {
        if (mColorMode == COLOR_MODE_DARK) {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_clear_light);
        } else {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_clear);
        }

        if (mIconRightDrawable != null) {
            // setCompoundDrawables draws with the bounds a drawable already has, so they are set
            // here to its intrinsic size; this width is also what onTouchEvent uses for the hit
            // area.
            mIconRightDrawable.setBounds(0, 0, mIconRightDrawable.getIntrinsicWidth(), mIconRightDrawable.getIntrinsicHeight());
        }
    }
    private void setEyeOpen() {
        if (mColorMode == COLOR_MODE_DARK) {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_visibility);
            // In dark mode the eye icon is tinted with a color resource, and SRC_ATOP keeps its
            // shape while replacing its color.
            mIconRightDrawable.setColorFilter(getContext().getResources().getColor(R.color.zs_password_eye_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_visibility);
        }

        if (mIconRightDrawable != null) {
            mIconRightDrawable.setBounds(0, 0, mIconRightDrawable.getIntrinsicWidth(), mIconRightDrawable.getIntrinsicHeight());
        }
    }

    private void setEyeClose() {

        // This mirrors setEyeOpen but loads the closed-eye drawable.
        if (mColorMode == COLOR_MODE_DARK) {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_visibility_off);
            mIconRightDrawable.setColorFilter(getContext().getResources().getColor(R.color.zs_password_eye_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            mIconRightDrawable = getResources().getDrawable(R.drawable.zs_svg_visibility_off);
        }

        if (mIconRightDrawable != null) {
            mIconRightDrawable.setBounds(0, 0, mIconRightDrawable.getIntrinsicWidth(), mIconRightDrawable.getIntrinsicHeight());
        }
    }

}
