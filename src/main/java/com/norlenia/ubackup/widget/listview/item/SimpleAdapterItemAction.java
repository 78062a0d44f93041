/*
 * Holder for one expandable row action: its label, a drawable resource drawn above the label, and
 * the callback run on tap.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.support.annotation.DrawableRes;

public class SimpleAdapterItemAction {
    /**
     * A null label makes addExpandAction skip this action.
     */
    public String actionText;
    public @DrawableRes int actionDrawable;
    public ExpandActionListItem.OnItemActionClickListener onItemActionClickListener;

    public SimpleAdapterItemAction(String actionText, @DrawableRes int actionDrawable,
                                   ExpandActionListItem.OnItemActionClickListener onItemActionClickListener) {
        this.actionText = actionText;
        this.actionDrawable = actionDrawable;
        this.onItemActionClickListener = onItemActionClickListener;
    }
}
