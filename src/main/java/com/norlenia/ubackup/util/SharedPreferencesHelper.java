/*
 * Static typed getters and setters over one private preferences file. The Context comes from
 * setContext if it was called, otherwise from BaseApplication.getAppContext().
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlenia.ubackup.application.BaseApplication;

/**
 * 应用配置读写，全部存放在名为 "ubackup" 的 SharedPreferences 中
 */
public class SharedPreferencesHelper {

    private static final String NAME = "ubackup";
    private static Context mContext;

    public static void setContext(Context context) {
        // Only the application context is kept, so this static field never holds on to an Activity
        // passed in.
        mContext = context.getApplicationContext();
    }

    private static SharedPreferences getPreferences() {
        Context context = mContext != null ? mContext : BaseApplication.getAppContext();
        // Resolved on every call; the framework caches the SharedPreferences object per name, so
        // repeated lookups are cheap.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有该键时返回 null
     */
    public static String getSharedString(String key) {
        return getPreferences().getString(key, null);
    }

    public static String getSharedString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setSharedString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk asynchronously, so a
        // following get already sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getSharedBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void setSharedBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getSharedInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void setSharedInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getSharedLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void setSharedLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }
}
