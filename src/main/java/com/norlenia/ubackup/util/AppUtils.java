/*
 * Static helpers that rely on the application-wide context, main-thread id and handler held in
 * BaseApplication.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.norlenia.ubackup.application.BaseApplication;

import java.util.Locale;

/**
 * 应用级工具：设备类型、应用 Context、资源读取、切换到主线程
 */
public class AppUtils {

    /**
     * 是否为墨水屏"口袋"阅读器 (型号含 pocket，不分大小写)
     */
    public static boolean isPocketDevice() {
        // Locale.ROOT keeps the lowercasing independent of the user's language, for example
        // Turkish, where "I" does not lower to "i".
        return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.ROOT).contains("pocket");
    }

    public static Context getContext() {
        return BaseApplication.getContext();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(getContext(), drawableRes);
    }

    /**
     * 在主线程执行：已在主线程则直接运行，否则投递到主线程 Handler
     */
    public static void runOnUIThread(Runnable runnable) {
        // Compares the calling thread's id with the stored main-thread id. On the main thread the
        // runnable runs at once, before this method returns; on any other thread it runs later
        // from the handler's queue.
        if (android.os.Process.myTid() == BaseApplication.getMainThreadId()) {
            runnable.run();
        } else {
            BaseApplication.getHandler().post(runnable);
        }
    }
}
