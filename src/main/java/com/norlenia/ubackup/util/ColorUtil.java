/*
 * Resolves a color resource through ContextCompat, which also works on older API levels.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * 颜色工具
 */
public class ColorUtil {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
