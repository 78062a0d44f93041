/*
 * A LinearLayout that inflates a password field and a checkbox from a layout and links them.
 * Checking the box shows the password as plain text, and unchecking masks it again. getText reads
 * the current password from the inflated field.
 */
package com.norlenia.ubackup.widget.edit;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;

/**
 * 包含密码输入框，眼睛图标，默认可显示和隐藏都ok
 */
public class SimplePwdLinearLayout extends LinearLayout {

    private static final boolean DEBUG = true;
    private static final String TAG = "SimplePwdLinearLayout";

    private SimpleEditText mEditText;
    private ZeusisCheckbox mCheckBox;

    public SimplePwdLinearLayout(Context context) {
        this(context, null);
    }

    public SimplePwdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With a null root the inflated view gets no layout params, so match-parent params are set
        // explicitly before adding it.
        View view = LayoutInflater.from(context).inflate(R.layout.default_password_show_hide,null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(view);

        // Both views are looked up by id inside the inflated layout, so that layout must contain
        // them with these types.
        mEditText = (SimpleEditText) view.findViewById(R.id.passwordText);
        mCheckBox = (ZeusisCheckbox) view.findViewById(R.id.checkboxPwdShow);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(null != mEditText){
                    // Unchecked masks the text, while checked shows it with
                    // HideReturnsTransformationMethod, which only hides carriage returns.
                    if(!isChecked){

                        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }else{
                        mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
            }
        });
    }

    public String getText() {
        // Returns null instead of throwing when the field was not found.
        return (mEditText != null) ? mEditText.getText().toString() : null;
    }
}
