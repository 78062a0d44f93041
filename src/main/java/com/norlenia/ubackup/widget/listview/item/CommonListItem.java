/*
 * Binds a SimpleAdapterDataItem into a recycled ZeusisItemView row. It fills the texts, left icon,
 * header, snippets, label, summary, right widget, status and icon click callbacks. The adapter
 * calls getView once per row. startEdit and exitEdit only flip a flag that getView reads, so a row
 * changes its edit look only when it is bound again. The left and right icon listeners given to
 * the setters are kept here and attached to each row as it is bound.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.ubackup.widget.listview.OnIconClickListener;
import com.norlenia.ubackup.widget.listview.SimpleAdapterDataItem;
import com.norlenia.ubackup.widget.listview.choice.OnEditStateChangeListener;

public class CommonListItem extends ListItemView implements OnEditStateChangeListener {

    private OnIconClickListener mLeftIconOnClickListener;
    private OnIconClickListener mRightIconOnClickListener;
    private boolean mInEditMode;
    private OnDividerInsetListener mOnDividerInsetListener;

    public CommonListItem(Context context) {
        super(context);
    }

    public CommonListItem(Context context, OnDividerInsetListener onDividerInsetListener) {
        super(context);
        mOnDividerInsetListener = onDividerInsetListener;
    }

    /**
     * 设置分割线嵌套检测
     */
    public void setOnDividerInsetListener(OnDividerInsetListener listener) {
        mOnDividerInsetListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent, @NonNull SimpleAdapterDataItem item) {
        ZeusisItemView itemView;
        // A new view is made only when none is recycled. The divider inset listener is handed only
        // to a view created for position 0, so recycled views and other rows never receive it.
        if (convertView == null) {
            itemView = new ZeusisItemView(mContext);
            if (position == 0) {
                itemView.setOnDividerInsetListener(mOnDividerInsetListener);
            }
        } else {
            itemView = (ZeusisItemView) convertView;
        }
        // Falls back to text1 when primaryText is null or empty; text2 backs secondaryText the
        // same way.
        itemView.setPrimaryTextView(TextUtils.isEmpty(item.primaryText) ? item.text1 : item.primaryText);
        itemView.setSecondaryTextView(TextUtils.isEmpty(item.secondaryText) ? item.text2 : item.secondaryText);
        // A resource id takes priority over a drawable. With neither, setLeftIcon(0) is called so
        // a recycled row drops its old icon.
        if (item.leftResId != 0) {
            itemView.setLeftIcon(item.leftResId);
        } else if (item.leftDrawable != null){
            itemView.setLeftIconDrawable(item.leftDrawable);
        } else {
            itemView.setLeftIcon(0);
        }
        itemView.setLeftIconSizeStyle(item.leftIconSize);
        itemView.setHeaderView(item.header);
        itemView.setSnippetRightTopText(item.snippetTop);
        itemView.setSnippetRightCenterText(item.snippetCenter);

        itemView.setLabelText(item.labelText);
        itemView.setSummaryText(item.summaryText);
        itemView.inMultiChoiceState(mInEditMode);
        // Any other value hides the right widget.
        switch (item.rightWidgetStyle) {
            case ZeusisItemView.WIDGET_STYLE_IMAGE:
                itemView.showRightImageIcon();
                itemView.setRightIcon(item.rightResId);
                break;
            case ZeusisItemView.WIDGET_STYLE_RADIO:
                itemView.showRadioButton();
                break;
            case ZeusisItemView.WIDGET_STYLE_CHECKBOX:
                itemView.showCheckBox();
                break;
            case ZeusisItemView.WIDGET_STYLE_SWITCH:
                itemView.showSwitchButton();
                break;
            default:
                itemView.hideRightWidget();
                break;
        }
        itemView.setUnReadIcon(item.unReadResId);
        itemView.setStatus(item.resIds);
        // The position goes into the icon's tag and is read back at click time, so a recycled view
        // reports the row it was last bound to.
        if (mLeftIconOnClickListener != null && itemView.getLeftIcon() != null) {
            itemView.getLeftIcon().setTag(position);
            itemView.getLeftIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag must hold an Integer, as set just above, for this unboxing cast to
                    // work.
                    int pos = (int) v.getTag();
                    mLeftIconOnClickListener.onIconClick(v, pos);
                }
            });
        }

        if (mRightIconOnClickListener != null && itemView.getRightIcon() != null) {
            itemView.getRightIcon().setTag(position);
            itemView.getRightIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    mRightIconOnClickListener.onIconClick(v, pos);
                }
            });
        }
        return itemView;
    }

    /**
     * 设置左边图标的点击监听器
     */
    public void setLeftIconOnClickListener(OnIconClickListener listener) {
        mLeftIconOnClickListener = listener;
    }

    /**
     * 设置右边图标的点击监听器
     */
    public void setRightIconOnClickListener(OnIconClickListener listener) {
        mRightIconOnClickListener = listener;
    }

    @Override
    public void exitEdit() {
        mInEditMode = false;
    }

    /**
     * Only rows bound after this call pick up the new mode; rows already on screen keep their look
     * until the adapter rebinds them.
     */
    @Override
    public void startEdit() {
        mInEditMode = true;
    }
}
