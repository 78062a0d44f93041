/*
 * Wraps android.util.Log so that debug, error and info output is printed only after setDebug(true)
 * has been called.
 */
package com.norlenia.utillib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description 日志打印工具类，统一管理。
 */

public class LogUtil {

    /**
     * Starts false, so every d, e and i call is dropped until setDebug(true) is called; the flag
     * is process-wide.
     */
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        LogUtil.mDebug = debug;
    }

    public static String getCurrentTime(){
        // Pattern gives month-day hour:minute:second with no year; a new formatter is built on
        // each call.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    public static void d(String tag, String msg) {
        if (mDebug)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (mDebug)
            Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (mDebug)
            Log.i(tag, msg);
    }


}
