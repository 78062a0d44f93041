/*
 * A CheckBox whose box can be tinted with one color while enabled and another while disabled. The
 * constructors fall back to the platform checkbox style.
 */
package com.norlenia.ubackup.widget.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class ZeusisCheckbox extends CheckBox {

    public ZeusisCheckbox(Context context) {
        this(context, null);
    }

    public ZeusisCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public ZeusisCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tints the box: the first color while enabled, the second while disabled.
     */
    public void setTrackBoxColor(int trackColorEnable, int trackColorDisable) {
        // State sets are matched in order, so the disabled entry must come first and the empty set
        // catches every other state. setButtonTintList requires API 21.
        setButtonTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{trackColorDisable, trackColorEnable}));
    }
}
