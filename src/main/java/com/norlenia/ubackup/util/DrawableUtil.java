/*
 * Loads a drawable resource, passing the context's theme on Lollipop and later so themed
 * attributes resolve, and using the older theme-less overload on earlier versions.
 */
package com.norlenia.ubackup.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;

public class DrawableUtil {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawable(Context context, @DrawableRes int id){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(id, context.getTheme());
		} else {
			return context.getResources().getDrawable(id);
		}
	}
}
