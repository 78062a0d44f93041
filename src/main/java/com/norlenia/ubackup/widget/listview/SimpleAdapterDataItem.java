/*
 * Plain data holder for one list row: its text fields, icon resources or drawable, styles for the
 * right-hand widget in normal and edit mode, and a list of row actions. All fields are public and
 * set directly.
 */
package com.norlenia.ubackup.widget.listview;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.norlenia.ubackup.widget.listview.item.SimpleAdapterItemAction;

import java.util.List;

public class SimpleAdapterDataItem {

    @Deprecated
    public String text1;
    @Deprecated
    public String text2;

    public String header;
    public String snippetTop;
    public String snippetCenter;
    public String primaryText;
    public String labelText;
    public String secondaryText;
    public String summaryText;

    @DrawableRes
    public int leftResId;
    @DrawableRes
    public int rightResId;
    public Drawable leftDrawable;
    public int leftIconSize;
    @DrawableRes
    public int unReadResId;
    @DrawableRes
    public List<Integer> resIds;
    /**
     * A separate value lets the right widget look different while the list is in edit mode.
     */
    public int rightWidgetStyle;
    public int rightWidgetStyleInEditMode;
    public List<SimpleAdapterItemAction> simpleAdapterItemActions;

}
