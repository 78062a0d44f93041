/*
 * Reads this app's own package name and installed version name from the package manager.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 本应用信息
 */
public class APPInfoUtil {

    /**
     * 版本名 (如 "1.0.0")，调用方去掉点后按整数比较
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to "0" so callers still get a digit string when the package lookup fails.
            return "0";
        }
    }

    public static String getPackgeName(Context context) {
        return context.getPackageName();
    }
}
