/*
 * Converts dp to pixels through SnackBarFactory.DipToPixels, so both use one conversion.
 */
package com.norlenia.ubackup.util;

import android.content.Context;

import com.norlenia.ubackup.widget.snackbar.SnackBarFactory;

/**
 * 主题尺寸工具
 */
public class ThemeUtil {

    public static int dpToPx(Context context, int dp) {
        return SnackBarFactory.DipToPixels(context, dp);
    }
}
