/*
 * Makes the RadioButtons found anywhere inside it act as one radio group. Each added child is
 * searched recursively. Its buttons get an id if they lack one, and they share one listener. On a
 * user check, that listener unchecks the previous button by id and records the new one. Changes
 * the group makes itself set a guard flag so the listener ignores them. mCheckedId and the
 * optional listener hold the group's state.
 */
package com.norlenia.ubackup.widget.radiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth, e.g. in rows of a vertical layout.
 * The buttons must be in place when their row is added (as when inflated from XML).
 */
public class MultiLineRadioGroup extends LinearLayout {
    private int mCheckedId = View.NO_ID;
    /**
     * True while the group itself changes a button, so mChildListener does not treat that change
     * as a user choice.
     */
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a button turning on matters; changes made through
                    // setCheckedStateForView arrive with the guard set and are dropped.
                    if (mProtectFromCheckedChange || !isChecked) {
                        return;
                    }
                    if (mCheckedId != View.NO_ID) {
                        setCheckedStateForView(mCheckedId, false);
                    }
                    // Records the new id and notifies the group listener with it.
                    setCheckedId(buttonView.getId());
                }
            };

    public MultiLineRadioGroup(Context context) {
        this(context, null);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Buttons are wired only when their row is added; a button put later into a row that is
        // already attached is never found.
        attachRadioButtons(child);
    }

    private void attachRadioButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                // The group finds buttons again through findViewById, so each one needs an id.
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(mChildListener);
            // A button checked in XML becomes the group's choice, without a callback.
            if (button.isChecked()) {
                // If several buttons are checked in XML, the last one added wins and the earlier
                // ones are unchecked.
                if (mCheckedId != View.NO_ID) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mCheckedId = button.getId();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachRadioButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * Checking the id that is already checked does nothing, so the listener may call it.
     */
    public void check(int id) {
        // Passing NO_ID clears the choice and always reaches setCheckedId, so the listener hears
        // -1 even when nothing was checked.
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }
        // The listener runs once, after both the old and the new button have changed.
        setCheckedId(id);
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById searches the whole subtree, so nested buttons are found; an id not in the
        // group changes nothing.
        View checkedView = findViewById(viewId);
        if (checkedView instanceof RadioButton) {
            // The guard spans only the setChecked call, which fires mChildListener synchronously.
            mProtectFromCheckedChange = true;
            ((RadioButton) checkedView).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MultiLineRadioGroup group, int checkedId);
    }
}
