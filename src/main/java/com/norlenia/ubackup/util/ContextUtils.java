/*
 * Returns a context whose theme defines the app's colorAccent attribute. The given context is
 * wrapped in AppTheme only when that attribute does not resolve, and is returned unchanged
 * otherwise.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.norlenia.ubackup.R;

/**
 * Context 工具
 */
public class ContextUtils {

    /**
     * 主题中没有应用控件所需属性 (如非 AppCompat 主题) 时，用应用主题包装 context
     */
    public static Context checkAttrs(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            return context;
        }
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }
}
