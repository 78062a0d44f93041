package com.norlenia.ubackup.widget.switchbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A switch without text, as the right widget of a list row.
 */
public class ZeusisSwitchButton extends Switch {

    public ZeusisSwitchButton(Context context) {
        this(context, null);
    }

    public ZeusisSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colors the thumb, and the track at half strength, while the switch is on; off keeps the
     * material grey.
     */
    public void setTintColor(int color) {
        tint(getThumbDrawable(), color, 0xFFECECEC);
        tint(getTrackDrawable(), ColorUtils.setAlphaComponent(color, 0x80), 0x42000000);
    }

    private static void tint(Drawable drawable, int checkedColor, int uncheckedColor) {
        if (drawable != null) {
            drawable.mutate().setTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{checkedColor, uncheckedColor}));
        }
    }
}
