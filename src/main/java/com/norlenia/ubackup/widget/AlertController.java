/*
 * Collects dialog settings in a plain params object and copies them onto one of two dialog types.
 * An AlertParams is filled by assigning its fields, then one of its apply overloads is called. The
 * AlertDialog overload sets title, icon, message, cancelability, up to three buttons, a list click
 * listener and a custom view. The ZeusisDialog.Builder overload sets title, icon, message, list
 * items with their checked state, and a content view. Apart from cancelability, a field is copied
 * only when it is set (non-null or non-zero), so unset fields leave the target's own defaults in
 * place.
 */
package com.norlenia.ubackup.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlenia.ubackup.widget.dialog.ZeusisDialog;

import java.util.ArrayList;

public class AlertController {


    /**
     * Mutable holder: callers assign the public fields directly before calling apply. Defaults
     * that matter are mCancelable true, mCheckedItem -1 and mRecycleOnMeasure true.
     */
    public static class AlertParams{
        public final Context mContext;
        public final LayoutInflater mInflater;
        public int mIconId = 0;
        public Drawable mIcon;
        public int mIconAttrId = 0;
        public CharSequence mTitle;
        public View mCustomTitleView;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public boolean mCancelable;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public int mViewLayoutResId;
        public View mView;
        public int mViewSpacingLeft;
        public int mViewSpacingTop;
        public int mViewSpacingRight;
        public int mViewSpacingBottom;
        public boolean mViewSpacingSpecified = false;
        public boolean[] mCheckedItems;
        public boolean mIsMultiChoice;
        public boolean mIsSingleChoice;
        /**
         * 单选对列表时的项
         */
        public int mCheckedItem = -1;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
        public Cursor mCursor;
        public String mLabelColumn;
        public String mIsCheckedColumn;
        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
        public OnPrepareListViewListener mOnPrepareListViewListener;
        public boolean mRecycleOnMeasure = true;
        public boolean mForceInverseBackground;


        /**
         * The context must be non-null, since it is stored and also asked for the layout inflater
         * right away.
         */
        public AlertParams(Context context) {
            mContext =context;
            mCancelable = true;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 用于构造可自由扩展的Dialog，应用于各种定制化Dialog的构造
         * @param dialog 构造Dialog
         */
        public void apply(AlertDialog dialog){

            if (mTitle != null){
                dialog.title(mTitle);
            }
            if (mIcon != null){
                dialog.setIcon(mIcon);
            }
            // This runs after the drawable branch, so when both mIcon and a non-zero mIconId are
            // set, the resource id is the icon applied last.
            if (mIconId != 0){
                dialog.setIcon(mIconId);
            }
            if (mMessage != null){
                dialog.message(mMessage);
            }
            // Unlike the other fields, this one is always copied, so the dialog is cancelable
            // unless mCancelable was cleared.
            dialog.setCancelable(mCancelable);

            // A button is added only when its text is non-null; its listener is passed through
            // even when null.
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText,
                        mPositiveButtonListener);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText,
                        mNegativeButtonListener);
            }
            if (mNeutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText,
                        mNeutralButtonListener);
            }

            // Any of the three list sources turns on the click listener; passing this lets the
            // dialog reach the list settings held here.
            if (mItems != null || mCursor != null || mAdapter != null){
                dialog.setListItemClickListener(mOnClickListener,this);
            }

            if (mView != null) {
                // The four spacing values are used only when mViewSpacingSpecified is true;
                // otherwise the view is set without them.
                if (mViewSpacingSpecified) {
                    dialog.setView(mView, mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight,
                            mViewSpacingBottom);
                } else {
                    dialog.setView(mView);
                }
            } else if (mViewLayoutResId != 0) {
            }
        }

        public void apply(ZeusisDialog.Builder builder){

            if (mTitle != null){
                builder.title(mTitle);
            }
            if (mIcon != null){
                builder.icon(mIcon);
            }


            // As in the other overload, a non-zero icon id is applied after the drawable.
            if (mIconId != 0){
                builder.icon(mIconId);
            }
            if (mMessage != null){
                builder.message(mMessage);
            }


            // Any list source selects this branch, but only mItems is handed to the builder.
            if (mItems != null || mCursor != null || mAdapter != null) {
                if (mIsMultiChoice){
                    if (mCheckedItems != null){
                        // The boolean flags become an index array. When no flag is true, the
                        // helper returns null and the items are shown with nothing preselected.
                        int[] checkedItems = getmCheckedItems(mCheckedItems);
                        if(checkedItems==null){
                            builder.multiChoiceItems(mItems);
                        }else {
                            builder.multiChoiceItems(mItems, checkedItems);
                        }

                    }else{
                        builder.multiChoiceItems(mItems);
                    }


                }else{
                    // Every list that is not multi-choice takes this path, whatever
                    // mIsSingleChoice holds; mCheckedItem (-1 unless set) is passed unchanged.
                    builder.items(mItems,mCheckedItem);
                }



            }

            // A view object wins over a layout id; the id is used only when mView is null.
            if (mView!=null){
                builder.contentView(mView);
            }else if (mViewLayoutResId!=0){
                builder.contentView(mViewLayoutResId);
            }

        }

        private void createListView(AlertDialog dialog) {
        }

        /**
         * Returns the positions of true entries in order, e.g. {false, true, true} gives {1, 2}. A
         * null or empty array, or one with no true entry, gives null rather than an empty array.
         */
        private int[]getmCheckedItems(boolean[]mCheckedItems){

            int[] chooseIndex=null;
            if (mCheckedItems==null||mCheckedItems.length<=0)
                return chooseIndex;
            ArrayList<Integer> mIntegers=new ArrayList<>();
            int index=0;
            for (boolean isCheck:mCheckedItems){
                if (isCheck)
                    mIntegers.add(index);
                index++;
            }
            if (mIntegers.size()<=0)
                return chooseIndex;
            chooseIndex= new int[mIntegers.size()];
            index=0;
            for (int mPostion:mIntegers) {
                chooseIndex[index] = mPostion;
                index++;
            }
            return chooseIndex;
        }
        /**
         * Interface definition for a callback to be invoked before the ListView
         * will be bound to an adapter.
         */
        public interface OnPrepareListViewListener {

            /**
             * Called before the ListView is bound to an adapter.
             *
             * @param listView The ListView that will be shown in the dialog.
             */
            void onPrepareListView(ListView listView);
        }
    }
}
