/*
 * A RadioButton whose constructors all lead to the four-argument one, which supplies a default
 * style resource and passes the context through ContextUtils.checkAttrs before the framework reads
 * attributes. Disabling it also dims the whole view, and accessibility services see this class's
 * own name.
 */
package com.norlenia.ubackup.widget.radio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.ContextUtils;

public class ZeusisRadioButton extends RadioButton {
    public ZeusisRadioButton(Context context) {
        this(context, null);
    }

    public ZeusisRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZeusisRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.zs_radiobutton);
    }

    public ZeusisRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(ContextUtils.checkAttrs(context), attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return ZeusisRadioButton.class.getName();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each call resets alpha, so any alpha set elsewhere is overwritten: 0.26 when disabled,
        // 1.0 when enabled.
        setAlpha(enabled ? 1.0f : 0.26f);
    }

    @Deprecated
    public void setStrokeColor(String colorStr) {
    }

    @Deprecated
    public void setCheckedImmediately(boolean checked) {
        // Goes through the normal setChecked path, with no extra handling here.
        super.setChecked(checked);
    }
}
