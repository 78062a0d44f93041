package com.norlenia.ubackup.widget.listview.item;

import android.content.Context;
import android.view.View;

/**
 * Carries the item background behind the section header of a ZeusisItemView.
 */
public class HeaderBgView extends View {

    public HeaderBgView(Context context) {
        super(context);
    }
}
