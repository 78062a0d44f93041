/*
 * Builds a dialog whose body is one of four kinds, tracked in mMode: a scrolling message, a
 * single-choice list, a multi-choice list or a custom view. Message and custom content are wrapped
 * in a private one-child scroll view before being handed to the base class; lists are handed over
 * directly. On every start, a message dialog with no title has its message view re-inflated from
 * the no-title layout. The nested Builder records the mode and data, can be written to a Parcel,
 * creates the dialog in onBuild, and listens to the built list so its stored selection follows the
 * user's choice.
 */
package com.norlenia.ubackup.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.ColorUtil;
import com.norlenia.ubackup.util.ThemeUtil;
import com.norlenia.ubackup.widget.AlertController;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.listview.SimpleAdapterDataItem;
import com.norlenia.ubackup.widget.listview.ZeusisListView;
import com.norlenia.ubackup.widget.listview.adapter.SimpleArrayAdapter;
import com.norlenia.ubackup.widget.listview.item.CommonListItem;
import com.norlenia.ubackup.widget.listview.item.ZeusisItemView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ZeusisDialog extends BaseDialog {
    /**
     * Content modes, also written as the first int of the Builder's parcel. checkItems acts only
     * in MODE_MESSAGE, and clearContent resets to MODE_NONE.
     */
    protected static final int MODE_NONE = 0;
    protected static final int MODE_MESSAGE = 1;
    protected static final int MODE_ITEMS = 2;
    protected static final int MODE_MULTI_ITEMS = 3;
    protected static final int MODE_CUSTOM = 4;

    /**
     * Handle to AbsListView's private field that maps checked item ids to positions. It is looked
     * up once when the class loads and stays null if the lookup throws NoSuchFieldException;
     * getSelectedIndexes then always returns null.
     */
    private static Field sCheckedIdStatesField;

    static {
        Class<?> clazz = AbsListView.class;
        try {
            if (clazz != null) {
                sCheckedIdStatesField = clazz.getDeclaredField("mCheckedIdStates");
                // The field is private, so reading it later needs access turned on here.
                sCheckedIdStatesField.setAccessible(true);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context given to the constructor; MultiChoiceListItem converts dp to pixels with it.
     */
    private Context mContext;
    private int mCheckBoxStyle;
    private int mRadioButtonStyle;

    // MessageView's style
    private TextView mMessage;
    /**
     * Starts at 0 until applyStyle or messageTextColor sets it, and is applied to every message
     * view as it is inflated.
     */
    private int mMessageTextColor;
    private int mMessageTextAppearanceId;
    private int mItemTextAppearance;
    private final float mMessageTextSize;

    // Common Dialog
    private InternalScrollView mScrollView;

    // Items(List) Dialog
    private boolean mHideDividerLine;
    /**
     * Built fresh by each items or multiChoiceItems call; null before that, which the selection
     * getters check for.
     */
    private ZeusisListView mInternalListView;
    private SimpleArrayAdapter mInternalAdapter;
    private int mItemHeight;
    private ZeusisListView.OnItemCheckedStateListener mOnItemCheckedStateListener;
    public boolean mIsSingleChoice;
    /**
     * Supplied by setListItemClickListener and read when an item is clicked, not when the handler
     * is created.
     */
    private AlertController.AlertParams mAlertParams;

    // MultiCheckBox Dialog
    private int[] mCheckBoxTrackColors = {Color.TRANSPARENT, Color.TRANSPARENT};

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private int mMode;
    /**
     * When true, single-choice rows get no radio widget. It is read while the list is built, so it
     * must be set before items().
     */
    private boolean mSimpleTextItem = false;

    public ZeusisDialog(Context context) {
        super(context, R.style.Zeusis_App_Dialog_Simple_Light);

        mContext = context;

        // Fixed at 16 in both constructors.
        mMessageTextSize = 16;
    }

    public ZeusisDialog(Context context, int theme) {
        super(context, theme);

        mContext = context;

        mMessageTextSize = 16;
    }

    /**
     * Runs on every start. When in message mode with no title, it takes the current message text,
     * clears the base content, drops the old message view and puts the same text into a view
     * inflated from the no-title layout. Example: message("Done") with no title shows "Done" in
     * the no-title view. Because mMessage is nulled each time, later starts re-inflate it again.
     */
    private void checkItems() {
        if (mMode == MODE_MESSAGE && !hasTitle()) {
            CharSequence content = null;
            if (mMessage != null) {
                content = mMessage.getText();
                // The base content is cleared before the message view is replaced. If the rebuilt
                // text turns out empty, the content stays cleared.
                super.contentView(null);
                mMessage = null;
            }
            // A null mMessage leaves content null, so nothing is rebuilt.
            if (content != null) {
                if (mScrollView == null) {
                    initScrollView();
                }
                // Always true at this point because mMessage was just cleared; this picks the
                // no-title layout instead of initMessageView.
                if (mMessage == null) {
                    initNotitleMessageView();
                }
                // The scroll view takes only one child, so any other child is removed before the
                // message view is added.
                if (mScrollView.getChildAt(0) != mMessage) {
                    mScrollView.removeAllViews();
                    mScrollView.addView(mMessage); // scroll view has only one child
                }
                mMessage.setText(content);

                if (!TextUtils.isEmpty(content)) {
                    mMode = MODE_MESSAGE;
                    super.contentView(mScrollView);
                    super.hasMessage(true);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Called after the base start on every start, so a dialog shown again re-checks whether it
        // has a title.
        checkItems();
    }

    /**
     * Reads this dialog's styleable attributes from the style. Message text appearance and color
     * are collected in the loop and applied afterwards, appearance first. A color carried by the
     * appearance is therefore overridden by an explicit message color.
     */
    @Override
    public BaseDialog applyStyle(int styleId) {
        super.applyStyle(styleId);

        if (styleId != 0) {
            TypedArray a = getContext().obtainStyledAttributes(styleId, R.styleable.ZeusisDialog);
            int count = a.getIndexCount();
            int messageTextAppearance = 0;
            int messageTextColor = 0;
            boolean hasMessageTextColor = false;
            // attr is the index within R.styleable.ZeusisDialog
            for (int i = 0; i < count; i++) {
                // The index values follow the attribute order in R.styleable.ZeusisDialog; 0 to 5
                // are handled and any other index is skipped.
                int attr = a.getIndex(i);
                if (attr == 0) {
                    messageTextAppearance = a.getResourceId(attr, 0);
                } else if (attr == 1) {
                    // The separate flag lets an explicit color value of 0 still be applied, which
                    // checking the value alone could not tell apart from "unset".
                    hasMessageTextColor = true;
                    messageTextColor = a.getColor(attr, 0);
                } else if (attr == 2) {
                    radioButtonStyle(a.getResourceId(attr, 0));

                } else if (attr == 3) {
                    checkBoxStyle(a.getResourceId(attr, 0));
                } else if (attr == 4) {
                    itemHeight(a.getDimensionPixelSize(attr, 0));
                } else if (attr == 5) {
                    itemTextAppearance(a.getResourceId(attr, 0));
                }
            }
            // Every value has already been copied out, so the array is recycled before the setters
            // run.
            a.recycle();
            if (messageTextAppearance != 0) {
                messageTextAppearance(messageTextAppearance);
            }
            if (hasMessageTextColor) {
                messageTextColor(messageTextColor);
            }
        }

        return this;
    }

    @Override
    public BaseDialog clearContent() {
        super.clearContent();

        // With the mode reset, checkItems stops rebuilding a message on later starts. The scroll,
        // message and list views are kept for reuse.
        mMode = MODE_NONE;
        return this;
    }

    @Override
    public BaseDialog title(CharSequence title) {
        return super.title(title);
    }

    /**
     * Puts the custom view inside the scroll view and hands the scroll view to the base. A null
     * view is ignored. Passing the view that is already inside changes nothing, including the
     * mode. Example: after message("x"), contentView(v) replaces the message view with v and the
     * mode becomes MODE_CUSTOM.
     */
    @Override
    public BaseDialog contentView(View contentView) {
        if (mScrollView == null) {
            initScrollView();
        }
        if (mScrollView.getChildAt(0) != contentView && contentView != null) {
            mScrollView.removeAllViews();
            mScrollView.addView(contentView); // scroll view has only one child
            mMode = MODE_CUSTOM;
            super.contentView(mScrollView);
        }
        return this;
    }

    /**
     * Tracks its own layout direction and reports that flag from isLayoutRtl. When the child is
     * the message view, it also forces the message's text direction to match.
     */
    private class InternalScrollView extends ScrollView {
        private boolean mIsRtl = false;

        public InternalScrollView(Context context) {
            super(context);
        }

        @Override
        public void onRtlPropertiesChanged(int layoutDirection) {
            boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
            // Work is done only when the direction flips, so repeated callbacks with the same
            // direction do not request layout again.
            if (mIsRtl != isRtl) {
                mIsRtl = isRtl;

                /** Set the message's TextDirection */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    View contentView = getChildAt(0);
                    // Only the message view gets a forced text direction; a custom child keeps its
                    // own.
                    if (contentView != null && contentView == mMessage) {
                        mMessage.setTextDirection(mIsRtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                    }
                }
                requestLayout();
            }
        }

        @Override
        public boolean isLayoutRtl() {
            return mIsRtl;
        }
    }

    /**
     * Creates the one-child container used for messages and custom views. Fill-viewport is off, so
     * short content is not stretched, and over-scroll is off. The inherited layout direction is
     * what triggers InternalScrollView's RTL callback.
     */
    private void initScrollView() {

        mScrollView = new InternalScrollView(getContext());
        mScrollView.setClipToPadding(false);
        mScrollView.setFillViewport(false);
        mScrollView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        ViewCompat.setLayoutDirection(mScrollView, ViewCompat.LAYOUT_DIRECTION_INHERIT);
    }

    private void initMessageView() {
        // Inflated with no parent, so the view gets layout params only when the scroll view adds
        // it.
        mMessage = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.zs_dialog_message_textview, null);
        if (mMessageTextAppearanceId != 0) {
            // Text appearance is applied before color, as in applyStyle, so the stored color wins.
            mMessage.setTextAppearance(getContext(), mMessageTextAppearanceId);
        }
        mMessage.setTextColor(mMessageTextColor);
    }

    private void initNotitleMessageView() {
        mMessage = null;
        // The no-title variant of the message view, used only by checkItems.
        mMessage = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.zs_dialog_message_notitle_textview, null);
        if (mMessageTextAppearanceId != 0) {
            mMessage.setTextAppearance(getContext(), mMessageTextAppearanceId);
        }
        mMessage.setTextColor(mMessageTextColor);
    }

    /**
     * Creates the scroll view and message view lazily and then reuses them, so the text appearance
     * and color already set carry over. The message view always replaces the scroll view's child,
     * even a custom one. Only non-empty text switches to MODE_MESSAGE and installs the scroll
     * view. Example: message("") on a new dialog leaves the mode at MODE_NONE.
     */
    public ZeusisDialog message(CharSequence message) {
        if (mScrollView == null) {
            initScrollView();
        }
        if (mMessage == null) {
            initMessageView();
        }
        if (mScrollView.getChildAt(0) != mMessage) {
            mScrollView.removeAllViews();
            mScrollView.addView(mMessage); // scroll view has only one child
        }
        mMessage.setText(message);
        if (!TextUtils.isEmpty(message)) {
            mMode = MODE_MESSAGE;
            super.contentView(mScrollView);
            super.hasMessage(true);
        }
        return this;
    }

    public ZeusisDialog message(int resId) {
        // A resource id of 0 becomes null, which takes the empty-text path in message().
        return message(resId == 0 ? null : getContext().getResources().getString(resId));
    }

    /**
     * Updates an existing message view at once. Views inflated later read the stored id.
     */
    public ZeusisDialog messageTextAppearance(int resId) {
        if (mMessageTextAppearanceId != resId) {
            mMessageTextAppearanceId = resId;
            if (mMessage != null) {
                mMessage.setTextAppearance(getContext(), mMessageTextAppearanceId);
            }
        }
        return this;
    }

    public ZeusisDialog messageTextColor(int color) {
        if (mMessageTextColor != color) {
            mMessageTextColor = color;
            if (mMessage != null) {
                mMessage.setTextColor(color);
            }
        }
        return this;
    }

    public ZeusisDialog radioButtonStyle(int resId) {
        if (mRadioButtonStyle != resId) {
            mRadioButtonStyle = resId;
        }
        return this;
    }

    public ZeusisDialog checkBoxStyle(int resId) {
        if (mCheckBoxStyle != resId) {
            mCheckBoxStyle = resId;
        }
        return this;
    }

    public ZeusisDialog setTrackBoxColor(int trackColorEnable, int trackColorDisable) {
        mCheckBoxTrackColors[0] = trackColorEnable;
        mCheckBoxTrackColors[1] = trackColorDisable;
        return this;
    }

    /**
     * Read only while a list is being built, so it must be called before multiChoiceItems or items
     * to take effect.
     */
    public ZeusisDialog hideDividerLine() {
        mHideDividerLine = true;
        return this;
    }

    public ZeusisDialog itemHeight(int itemHeight) {
        if (mItemHeight != itemHeight) {
            mItemHeight = itemHeight;
        }
        return this;
    }

    public ZeusisDialog itemTextAppearance(int resId) {
        if (mItemTextAppearance != resId) {
            mItemTextAppearance = resId;
        }
        return this;
    }

    /**
     * Shows the title divider while the first row is partly scrolled above the list's top and
     * hides it once that row's top is at or below zero. Example: a first-child top of -5 shows the
     * divider; a top of 0 hides it. The check runs only while position 0 is the first visible row,
     * so scrolling further down keeps whatever state was last set.
     */
    private void setScrollListener(ZeusisListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // show the title divider only while the first item is scrolled under the title
                if (firstVisibleItem == 0) {
                    // Reads the dialog's current list field, not the view passed to the callback.
                    View subView = mInternalListView.getChildAt(0);
                    if (subView != null) {
                        if (subView.getTop() < 0) {
                            showTitleDivider(true);
                        } else {
                            showTitleDivider(false);
                        }
                    }
                }

                // Re-applied on every scroll callback whenever action buttons exist.
                if (hasActionButton()) {
                    // 有按钮的情况下，要绘制 title_list 下面的那根高亮色的线
                    showDivider(true);
                }
            }
        });
    }

    /**
     * Builds a multiple-choice list whose rows all show a checkbox. The first item decides the
     * divider style. With no left icon, the list draws a divider inset 24dp from the left; with an
     * icon, the row reports its inset to the list. With dividers shown, dataItems.get(0) throws on
     * an empty list, so a non-empty list is required unless hideDividerLine was called.
     */
    private void initMultiChoiceListView(ArrayList<SimpleAdapterDataItem> dataItems, int... selectedIndexes) {
        mInternalListView = new ZeusisListView(getContext());

        mInternalAdapter = new SimpleArrayAdapter(getContext(), dataItems);
        MultiChoiceListItem listItem = new MultiChoiceListItem(getContext());
        if (!mHideDividerLine) {
            SimpleAdapterDataItem firstDataItem = dataItems.get(0);
            if (firstDataItem.leftResId == 0) {
                ColorDrawable colorDrawable = new ColorDrawable(ColorUtil.getColor(getContext(),
                        R.color.divider_list_view));
                // 当 firstDataItem.leftResId==0 [主要指图标]的时候，画分割线，左边留出 24dp
                InsetDrawable insetDrawable = new InsetDrawable(colorDrawable,
                        ThemeUtil.dpToPx(getContext(), 24), 0, 0, 0);

                mInternalListView.setDivider(insetDrawable);
                mInternalListView.setDividerHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.divider_height_list_view));
            } else {
                listItem.setOnDividerInsetListener(mInternalListView);
            }
        } else {
            // A divider height of zero hides dividers without replacing the divider drawable.
            mInternalListView.setDividerHeight(0);
        }
        mInternalAdapter.setListItemView(listItem);
        mInternalListView.setAdapter(mInternalAdapter);
        mInternalListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setScrollListener(mInternalListView);

        for (SimpleAdapterDataItem dataItem : dataItems) {
            // The caller's item objects are changed in place.
            dataItem.rightWidgetStyle = ZeusisItemView.WIDGET_STYLE_CHECKBOX;
        }
        // Null clears every row. A non-null array checks only the listed positions, passing each
        // index to setItemChecked unchanged. Varargs called with no indexes gives an empty array,
        // not null, so nothing is touched.
        if (selectedIndexes == null) {
            for (int i = 0; i < dataItems.size(); i++) {
                mInternalListView.setItemChecked(i, false);
            }
        } else {
            for (int selectedIndex : selectedIndexes) {
                mInternalListView.setItemChecked(selectedIndex, true);
            }
        }
    }

    /**
     * Returns at once on a null or empty list and leaves mInternalListView as it was, which is
     * null on first use; items() still hands that field to the base. Otherwise it marks each row
     * as radio or plain text, gives icon rows without a size the small size, and builds a
     * single-choice list with the same divider rule as the multi-choice list.
     */
    private void initSingleChoiceListView(ArrayList<SimpleAdapterDataItem> dataItems, int selectedIndex) {
        if (dataItems == null || dataItems.isEmpty()) {
            return;
        }
        for (SimpleAdapterDataItem dataItem : dataItems) {
            if (mSimpleTextItem) {
                dataItem.rightWidgetStyle = ZeusisItemView.WIDGET_STYLE_NONE;
            } else {
                dataItem.rightWidgetStyle = ZeusisItemView.WIDGET_STYLE_RADIO;
            }

            // An icon size of 0 counts as unset.
            if (dataItem.leftResId != 0 && dataItem.leftIconSize == 0) {
                dataItem.leftIconSize = ZeusisItemView.ICON_SIZE_SMALL;
            }
        }

        mInternalListView = new ZeusisListView(getContext());
        mInternalAdapter = new SimpleArrayAdapter(getContext(), dataItems);
        SingleChoiceListItem listItem = new SingleChoiceListItem(getContext());

        if (!mHideDividerLine) {
            SimpleAdapterDataItem firstDataItem = dataItems.get(0);
            if (firstDataItem.leftResId == 0) {
                ColorDrawable colorDrawable = new ColorDrawable(ColorUtil.getColor(getContext(),
                        R.color.divider_list_view));
                // 当 firstDataItem.leftResId==0 [主要指图标]的时候，画分割线，左边留出 24dp
                InsetDrawable insetDrawable = new InsetDrawable(colorDrawable,
                        ThemeUtil.dpToPx(getContext(), 24), 0, 0, 0);
                mInternalListView.setDivider(insetDrawable);
                mInternalListView.setDividerHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.divider_height_list_view));
            } else {
                listItem.setOnDividerInsetListener(mInternalListView);
            }
        } else {
            mInternalListView.setDividerHeight(0);
        }

        mInternalAdapter.setListItemView(listItem);
        mInternalListView.setAdapter(mInternalAdapter);
        mInternalListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setScrollListener(mInternalListView);

        // Only a position inside 0..size-1 is checked. Example: with 3 items, 1 checks row 1,
        // while 3 or -1 leaves every row unchecked.
        if (selectedIndex >= 0 && selectedIndex <= dataItems.size() - 1) {
            mInternalListView.setItemChecked(selectedIndex, true);
        } else {
            for (int i = 0; i < dataItems.size(); i++) {
                mInternalListView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Wraps each text in a data item with the small icon size. A null array gives an empty list,
     * which initSingleChoiceListView ignores. A null element throws on toString.
     */
    public ZeusisDialog items(CharSequence[] items, int selectedIndex) {
        ArrayList<SimpleAdapterDataItem> itemList = new ArrayList<>();
        if (items != null) {
            for (CharSequence item : items) {
                SimpleAdapterDataItem _item = new SimpleAdapterDataItem();
                _item.primaryText = item.toString();
                _item.leftIconSize = ZeusisItemView.ICON_SIZE_SMALL;
                itemList.add(_item);
            }
        }
        initSingleChoiceListView(itemList, selectedIndex);

        mMode = MODE_ITEMS;
        super.contentView(mInternalListView);
        return this;
    }

    /**
     * The given list is used and changed in place; rightWidgetStyle and leftIconSize are set on
     * its items.
     */
    public ZeusisDialog items(ArrayList<SimpleAdapterDataItem> itemList, int selectedIndex) {
        initSingleChoiceListView(itemList, selectedIndex);

        mMode = MODE_ITEMS;
        super.contentView(mInternalListView);
        return this;
    }

    /**
     * A null array gives an empty list, and building the list then throws on get(0) unless
     * dividers are hidden.
     */
    public ZeusisDialog multiChoiceItems(CharSequence[] items, int... selectedIndexes) {
        ArrayList<SimpleAdapterDataItem> itemList = new ArrayList<>();
        if (items != null) {
            for (CharSequence item : items) {
                SimpleAdapterDataItem _item = new SimpleAdapterDataItem();
                _item.primaryText = item.toString();
                _item.leftIconSize = ZeusisItemView.ICON_SIZE_SMALL;
                itemList.add(_item);
            }
        }
        initMultiChoiceListView(itemList, selectedIndexes);

        mMode = MODE_MULTI_ITEMS;
        super.contentView(mInternalListView);
        return this;
    }

    public ZeusisDialog multiChoiceItems(ArrayList<SimpleAdapterDataItem> itemList, int... selectedIndexes) {
        initMultiChoiceListView(itemList, selectedIndexes);

        mMode = MODE_MULTI_ITEMS;
        super.contentView(mInternalListView);
        return this;
    }

    /**
     * The list is updated only if it already exists, so this must be called after items or
     * multiChoiceItems for the list to report changes.
     */
    public ZeusisDialog onItemCheckedStateListener(ZeusisListView.OnItemCheckedStateListener listener) {
        mOnItemCheckedStateListener = listener;
        if (mInternalListView != null) {
            mInternalListView.setOnItemCheckedStateListener(mOnItemCheckedStateListener);
        }
        return this;
    }

    /**
     * Does nothing before a list exists; the listener is not stored.
     */
    public ZeusisDialog setSingleChoiceItemClickListener(AdapterView.OnItemClickListener listener) {
        if (mInternalListView != null) {
            mInternalListView.setOnItemClickListener(listener);
        }
        return this;
    }

    /**
     * Gets the ids of the checked rows and looks up each row's position in the framework's private
     * id-to-position map. Both are filled only when the adapter reports stable ids. Returns null,
     * never an empty array, when there is no list, the field is unreadable, or nothing is checked.
     * Example: rows 0 and 2 checked with ids a and c, and the map {a→0, c→2}, gives [0, 2].
     */
    public int[] getSelectedIndexes() {
        if (mInternalListView != null) {
            LongSparseArray<Integer> checkedItems = null;
            if (sCheckedIdStatesField != null) {
                try {
                    checkedItems = (LongSparseArray<Integer>) sCheckedIdStatesField.get(mInternalListView);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if (checkedItems != null) {
                long[] checkedIds = mInternalListView.getCheckedItemIds();
                int length = checkedIds.length;
                if (length > 0) {
                    int[] selectedIndexes = new int[length];
                    for (int i = 0; i < length; i++) {
                        selectedIndexes[i] = checkedItems.get(checkedIds[i]).intValue();
                    }
                    return selectedIndexes;
                }
            }
        }
        return null;
    }

    /**
     * Turns each selected position into the adapter item's primary text. Returns null when
     * getSelectedIndexes does.
     */
    public CharSequence[] getSelectedValues() {
        int[] selectedIndexes = getSelectedIndexes();
        CharSequence[] results = null;
        if (selectedIndexes != null) {
            results = new CharSequence[selectedIndexes.length];
            for (int i = 0; i < results.length; i++) {
                SimpleAdapterDataItem item = mInternalAdapter.getItem(selectedIndexes[i]);
                results[i] = item.primaryText;
            }
        }
        return results;
    }

    public int getSelectedIndex() {
        // Uses the list's single checked position, which is INVALID_POSITION (-1) when nothing is
        // checked or the list is not in single-choice mode; -1 is also returned when there is no
        // list.
        return mInternalListView != null ? mInternalListView.getCheckedItemPosition() : -1;
    }

    public CharSequence getSelectedValue() {
        int position = getSelectedIndex();
        // INVALID_POSITION equals the -1 returned when there is no list, so both cases return
        // null.
        if (position != ListView.INVALID_POSITION) {
            SimpleAdapterDataItem item = mInternalAdapter.getItem(position);
            return item.primaryText;
        }
        return null;
    }

    public ListView getListView(){
        return mInternalListView;
    }

    /**
     * Creates one item-click handler and reuses it on later calls. It reads mAlertParams when an
     * item is clicked, so newer params also reach the handler already set. A plain click listener
     * takes priority and dismisses the dialog unless the params are single-choice. Otherwise a
     * checkbox listener gets the row's new checked state, which is also copied into mCheckedItems
     * when that array exists. Nothing is attached before a list exists.
     */
    public ZeusisDialog setListItemClickListener(final DialogInterface.OnClickListener listener, AlertController.AlertParams alertParams){
        this.mAlertParams = alertParams;
        if (mInternalListView != null){
            if (mOnItemClickListener == null){
                mOnItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                        if (mAlertParams.mOnClickListener != null) {
                            mAlertParams.mOnClickListener.onClick(ZeusisDialog.this, which);
                            if (!mAlertParams.mIsSingleChoice) {
                                dismiss();
                            }
                        }else if(mAlertParams.mOnCheckboxClickListener != null){
                            if (mAlertParams.mCheckedItems != null){
                                // The list updates the row's checked state before calling the
                                // click listener, so isItemChecked already gives the state after
                                // the toggle.
                                mAlertParams.mCheckedItems[which] = mInternalListView.isItemChecked(which);
                            }
                            mAlertParams.mOnCheckboxClickListener.onClick(ZeusisDialog.this,which,mInternalListView.isItemChecked(which));
                        }
                    }
                };
            }
            mInternalListView.setOnItemClickListener(mOnItemClickListener);
        }
        return this;
    }

    public void setSimpleTextItem(boolean simpleTextItem) {
        mSimpleTextItem = simpleTextItem;
    }

    /**
     * Non-static so that it can read the dialog's track colors. Each row gets 24dp left padding.
     * The colors are reapplied on every getView call because rows are recycled between positions.
     */
    private class MultiChoiceListItem extends CommonListItem {

        public MultiChoiceListItem(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, @NonNull SimpleAdapterDataItem dataItem) {
            View itemView = super.getView(position, convertView, parent, dataItem);
            if (itemView instanceof ZeusisItemView) {
                ((ZeusisItemView) itemView).setPaddingLeft(ThemeUtil.dpToPx(mContext, 24));
            }

            // Both colors must be non-transparent; setting only one leaves the checkbox's own
            // colors.
            if (mCheckBoxTrackColors[0] != Color.TRANSPARENT && mCheckBoxTrackColors[1] != Color.TRANSPARENT) {
                if (itemView instanceof ZeusisItemView) {
                    CompoundButton button = ((ZeusisItemView) itemView).getCheckBox();
                    if (button instanceof ZeusisCheckbox) {
                        ZeusisCheckbox checkBox = (ZeusisCheckbox) button;
                        checkBox.setTrackBoxColor(mCheckBoxTrackColors[0], mCheckBoxTrackColors[1]);
                    }
                }
            }

            return itemView;
        }
    }

    /**
     * Adds only the 24dp left padding. The cast expects the base row view to always be a
     * ZeusisItemView.
     */
    private static class SingleChoiceListItem extends CommonListItem {
        public SingleChoiceListItem(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, @NonNull SimpleAdapterDataItem dataItem) {
            ZeusisItemView itemView = (ZeusisItemView) super.getView(position, convertView, parent, dataItem);
            itemView.setPaddingLeft(ThemeUtil.dpToPx(mContext, 24));

            return itemView;
        }
    }

    /**
     * Holds mode, texts and selection independently of any dialog so they can go through a Parcel.
     * onBuild turns them into a dialog and registers this builder as its checked-state listener,
     * so mSelectedIndexes tracks what the user picks.
     */
    public static class Builder extends BaseDialog.Builder implements ZeusisListView.OnItemCheckedStateListener {
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel source) {
                return new Builder(source);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
        protected boolean isHideDividerLine;
        /**
         * Not written to the parcel; after restoring, only the texts in mItems remain.
         */
        ArrayList<SimpleAdapterDataItem> mDataItemsList;
        protected CharSequence mMessage;
        protected int mIconId;
        protected Drawable mIconDrawable;
        protected CharSequence[] mItems;
        /**
         * Checkbox track colors as {enabled, disabled}, passed to the dialog in multi-choice mode.
         */
        protected int[] mTrackColors = {Color.TRANSPARENT, Color.TRANSPARENT};
        /**
         * A single-element array in items mode; in multi-choice mode, any length or null.
         */
        protected int[] mSelectedIndexes;
        protected AdapterView.OnItemClickListener mOnItemClickListener;
        protected int mMode;
        /**
         * When true, onBuild creates com.norlenia.ubackup.widget.AlertDialog instead of a plain
         * ZeusisDialog.
         */
        private boolean mForAndroidAlertDialog = false;
        private boolean mSimpleTextItem = false;

        public Builder() {
            super(R.style.Zeusis_App_Dialog_Simple_Light);
        }

        public Builder(int theme) {
            super(theme);
        }

        public Builder(int theme, boolean forAndroidAlertDialog) {
            super(theme);
            mForAndroidAlertDialog = forAndroidAlertDialog;
        }

        protected Builder(Parcel in) {
            super(in);
        }

        public Builder message(CharSequence message) {
            // message, icon, items and multiChoiceItems each set the mode, so the last one called
            // decides what onBuild shows. Example: items(...) followed by icon(...) builds a
            // message dialog.
            mMode = MODE_MESSAGE;
            mMessage = message;
            return this;
        }

        public Builder icon(int id) {
            mMode = MODE_MESSAGE;
            mIconId = id;
            return this;
        }

        public Builder icon(Drawable drawable) {
            mMode = MODE_MESSAGE;
            mIconDrawable = drawable;
            return this;
        }

        public Builder items(CharSequence[] items, int selectedIndex) {
            mMode = MODE_ITEMS;
            mItems = items;
            mSelectedIndexes = new int[]{selectedIndex};
            return this;
        }

        public Builder items(ArrayList<SimpleAdapterDataItem> itemList, int selectedIndex) {
            mMode = MODE_ITEMS;
            mDataItemsList = itemList;
            // Copies each primary text into mItems so the value getters and the parcel work
            // without the data list. A null list throws here.
            int length = mDataItemsList.size();
            mItems = new CharSequence[length];
            for (int j = 0; j < length; j++) {
                mItems[j] = mDataItemsList.get(j).primaryText;
            }
            mSelectedIndexes = new int[]{selectedIndex};
            return this;
        }

        public Builder multiChoiceItems(CharSequence[] items, int... selectedIndexes) {
            mMode = MODE_MULTI_ITEMS;
            mItems = items;
            // Called with no indexes, this stores an empty array, not null.
            mSelectedIndexes = selectedIndexes;
            return this;
        }

        public Builder multiChoiceItems(ArrayList<SimpleAdapterDataItem> itemList, int... selectedIndexes) {
            mMode = MODE_MULTI_ITEMS;
            mDataItemsList = itemList;
            int length = mDataItemsList.size();
            mItems = new CharSequence[length];
            for (int j = 0; j < length; j++) {
                mItems[j] = mDataItemsList.get(j).primaryText;
            }
            mSelectedIndexes = selectedIndexes;
            return this;
        }

        public Builder singleChoiceItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
            return this;
        }

        public Builder multiChoiceCheckBoxTrackColors(int trackColorEnable, int trackColorDisable) {
            mTrackColors[0] = trackColorEnable;
            mTrackColors[1] = trackColorDisable;
            return this;
        }

        public Builder hideDividerLine() {
            isHideDividerLine = true;
            return this;
        }

        public Builder setSimpleTextItem(boolean simpleTextItem) {
            mSimpleTextItem = simpleTextItem;
            return this;
        }

        public int getSelectedIndex() {
            // Returns the first stored index; in multi-choice mode that is the first selected
            // position.
            return (mMode == MODE_ITEMS || mMode == MODE_MULTI_ITEMS) ? mSelectedIndexes[0] : -1;
        }

        public CharSequence getSelectedValue() {
            int position = getSelectedIndex();
            // A negative index, such as -1 meaning "none", returns null.
            if (position >= 0) {
                return mItems[position];
            }
            return null;
        }
        public int[] getSelectedIndexes() {
            return (mMode == MODE_ITEMS || mMode == MODE_MULTI_ITEMS) ? mSelectedIndexes : null;
        }

        public CharSequence[] getSelectedValues() {
            int[] selectedIndexes = getSelectedIndexes();
            CharSequence[] results = null;
            // A null or empty selection gives null. A negative entry gives a null slot instead of
            // being looked up.
            if (selectedIndexes != null && selectedIndexes.length != 0) {
                results = new CharSequence[selectedIndexes.length];
                for (int i = 0; i < selectedIndexes.length; i++) {
                    results[i] = selectedIndexes[i] >= 0 ? mItems[selectedIndexes[i]] : null;
                }
            }
            return results;
        }

        @Override
        protected BaseDialog onBuild(Context context, int theme) {
            ZeusisDialog dialog;
            if (mForAndroidAlertDialog) {
                dialog = new com.norlenia.ubackup.widget.AlertDialog(context, theme);
            } else {
                dialog = new ZeusisDialog(context, theme);
            }
            switch (mMode) {
                case MODE_MESSAGE:
                    dialog.message(mMessage);
                    // icon
                    if (mIconId > 0) {
                        dialog.setIcon(mIconId);
                    } else if (mIconDrawable != null) {
                        dialog.setIcon(mIconDrawable);
                    }
                    break;
                case MODE_ITEMS:
                    dialog.setSimpleTextItem(mSimpleTextItem);
                    dialog.setActionMarginTop(0);

                    if (mDataItemsList == null) {
                        // A null selection falls back to position 0.
                        dialog.items(mItems, mSelectedIndexes == null ? 0 : mSelectedIndexes[0]);
                    } else {
                        dialog.items(mDataItemsList, mSelectedIndexes[0]);
                    }
                    // check item
                    dialog.onItemCheckedStateListener(this);
                    if (mOnItemClickListener != null) {
                        dialog.setSingleChoiceItemClickListener(mOnItemClickListener);
                    }

                    // With a title, content keeps the dialog's top and bottom margins but has no
                    // side margins. Without one, the title takes the side padding and the content
                    // has no margins.
                    if (!TextUtils.isEmpty(mTitle)) {
                        dialog.contentMargin(0, dialog.mDialogContentMarginTop, 0, dialog.mDialogContentMarginBottom);
                    } else {
                        dialog.titleMargin(dialog.mContentPadding, 0, dialog.mContentPadding, 0);
                        dialog.contentMargin(0, 0, 0, 0);
                    }

                    // This runs after the title branch and replaces its content margins with an
                    // 8dp bottom margin when there are no action buttons.
                    if (!dialog.hasActionButton()) {
                        dialog.contentMargin(0, 0, 0, ThemeUtil.dpToPx(context, 8));
                    }
                    break;
                case MODE_MULTI_ITEMS:
                    dialog.setActionMarginTop(0);
                    dialog.setTrackBoxColor(mTrackColors[0], mTrackColors[1]);
                    if (isHideDividerLine) {
                        dialog.hideDividerLine();
                    }
                    if (mDataItemsList == null) {
                        dialog.multiChoiceItems(mItems, mSelectedIndexes);
                    } else {
                        dialog.multiChoiceItems(mDataItemsList, mSelectedIndexes);
                    }
                    dialog.onItemCheckedStateListener(this);

                    dialog.contentMargin(0, dialog.mDialogContentMarginTop, 0, dialog.mDialogContentMarginBottom);
                    break;
                case MODE_NONE:
                case MODE_CUSTOM:
                default:
                    break;
            }
            return dialog;
        }

        @Override
        public void onItemCheckChanged(int position, boolean isChecked) {
            switch (mMode) {
                case MODE_ITEMS:
                    if (isChecked) {
                        if (mSelectedIndexes == null) {
                            mSelectedIndexes = new int[]{position};
                        } else {
                            mSelectedIndexes[0] = position;
                        }
                    }
                    break;
                case MODE_MULTI_ITEMS:
                    mSelectedIndexes = ((ZeusisDialog) mBaseDialog).getSelectedIndexes();
                    break;
                case MODE_MESSAGE:
                case MODE_NONE:
                case MODE_CUSTOM:
                    break;
            }
        }

        @Override
        protected void onReadFromParcel(Parcel in) {
            mMode = in.readInt();
            switch (mMode) {
                case MODE_MESSAGE:
                    mMessage = in.readCharSequence();
                    break;

                case MODE_ITEMS:
                    mItems = in.readCharSequenceArray();
                    mSelectedIndexes = new int[]{in.readInt()};
                    break;

                case MODE_MULTI_ITEMS:
                    mItems = in.readCharSequenceArray();
                    int length = in.readInt();
                    if (length > 0) {
                        // readIntArray needs an array of the written length, so the length written
                        // first is used to allocate it. Example: [1, 3] is written as 2 and then
                        // the pair, so a 2-slot array is filled.
                        mSelectedIndexes = new int[length];
                        in.readIntArray(mSelectedIndexes);
                    }
                    break;

                case MODE_NONE:
                case MODE_CUSTOM:
                    break;
            }
        }

        @Override
        protected void onWriteToParcel(Parcel dest, int flags) {
            // Format: the mode int, then only the message text for messages; texts plus one index
            // (0 when none) for items; texts, a count and the indexes only when the count is
            // positive for multi-choice. Nothing more is written for MODE_NONE or MODE_CUSTOM.
            dest.writeInt(mMode);
            switch (mMode) {
                case MODE_MESSAGE:
                    dest.writeCharSequence(mMessage);
                    break;

                case MODE_ITEMS:
                    dest.writeCharSequenceArray(mItems);
                    dest.writeInt(mSelectedIndexes != null ? mSelectedIndexes[0] : 0);
                    break;

                case MODE_MULTI_ITEMS:
                    dest.writeCharSequenceArray(mItems);
                    int length = mSelectedIndexes == null ? 0 : mSelectedIndexes.length;
                    dest.writeInt(length);
                    if (length > 0) {
                        dest.writeIntArray(mSelectedIndexes);
                    }
                    break;

                case MODE_NONE:
                case MODE_CUSTOM:
                    break;
            }
        }
    }
}
