/*
 * Binds a SimpleAdapterDataItem into a recycled ZeusisItemExpandActions row, which can unfold a
 * strip of action buttons under its content. Rows with an action list show the expand arrow in
 * place of a right widget and get no icon click listeners. Rows without one get a right widget
 * chosen by style, and a separate style can apply in edit mode. Each bind clears the strip first
 * and then re-adds the item's actions, so a recycled view never keeps another row's actions or
 * open state. Edit mode is set by startEdit and exitEdit and is read only at bind time.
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

public class ExpandActionListItem extends ListItemView implements OnEditStateChangeListener {

    private OnIconClickListener mLeftIconOnClickListener;
    private OnIconClickListener mRightIconOnClickListener;
    private boolean mInEditMode;
    private OnDividerInsetListener mOnDividerInsetListener;

    public ExpandActionListItem(Context context) {
        super(context);
    }

    public ExpandActionListItem(Context context, OnDividerInsetListener onDividerInsetListener) {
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
    public View getView(final int position, View convertView, ViewGroup parent, @NonNull final SimpleAdapterDataItem item) {
        ZeusisItemExpandActions itemView;
        // A new view is created only when none is recycled. Only a view created for position 0
        // receives the divider inset listener.
        if (convertView == null) {
            itemView = new ZeusisItemExpandActions(mContext);
            if (position == 0) {
                itemView.setOnDividerInsetListener(mOnDividerInsetListener);
            }
        } else {
            itemView = (ZeusisItemExpandActions) convertView;
        }
        itemView.setPrimaryTextView(TextUtils.isEmpty(item.primaryText) ? item.text1 : item.primaryText);
        itemView.setSecondaryTextView(TextUtils.isEmpty(item.secondaryText) ? item.text2 : item.secondaryText);
        // Only the resource id is applied here; leftDrawable is not read, and 0 is passed through
        // as is.
        itemView.setLeftIcon(item.leftResId);
        itemView.setLeftIconSizeStyle(item.leftIconSize);
        itemView.setHeaderView(item.header);
        itemView.setSnippetRightTopText(item.snippetTop);
        itemView.setSnippetRightCenterText(item.snippetCenter);
        itemView.setLabelText(item.labelText);
        itemView.setUnReadIcon(item.unReadResId);
        itemView.setStatus(item.resIds);

        // Any non-null action list, even an empty one, takes the arrow branch and skips the right
        // widget and icon listeners.
        if (item.simpleAdapterItemActions == null) {
            int rightWidgetStyle = item.rightWidgetStyle;
            // The edit-mode style replaces the normal one only while editing and only when it is
            // positive. For example, rightWidgetStyleInEditMode 0 keeps rightWidgetStyle even in
            // edit mode.
            if (mInEditMode && item.rightWidgetStyleInEditMode > 0) {
                rightWidgetStyle = item.rightWidgetStyleInEditMode;
            }
            // Other values hide the widget.
            switch (rightWidgetStyle) {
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
            // The position is stored as the icon's tag and read back on click, so a recycled view
            // reports the row it was last bound to.
            if (mLeftIconOnClickListener != null && itemView.getLeftIcon() != null) {
                itemView.getLeftIcon().setTag(position);
                itemView.getLeftIcon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
        } else {
            // The arrow replaces any right widget a recycled view showed and registers its toggle
            // click listener again.
            itemView.showRightArrow();
        }
        // Cancels any running animation, collapses the strip and hides the old action views before
        // the current actions are added, so recycled rows start closed.
        itemView.clearExpandAction();
        if (item.simpleAdapterItemActions != null) {
            for (SimpleAdapterItemAction action : item.simpleAdapterItemActions) {
                // The view keeps at most five actions and skips any whose text is null; the rest
                // are ignored.
                itemView.addExpandAction(action.actionText, action.actionDrawable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action view's tag is the owning row, set by addExpandAction. The
                        // position is the one captured when this row was bound.
                        ZeusisItemExpandActions view = (ZeusisItemExpandActions) v.getTag();
                        action.onItemActionClickListener.onClick(view, position);
                    }
                });
            }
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

    @Override
    public void startEdit() {
        mInEditMode = true;
    }

    /**
     * Receives the row view and its bound position when one of its expand actions is tapped.
     */
    public interface OnItemActionClickListener {
        public void onClick(ZeusisItemExpandActions view, int pos);
    }

}
