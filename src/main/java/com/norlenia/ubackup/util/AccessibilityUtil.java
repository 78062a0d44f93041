/*
 * Checks whether a given accessibility service of this app is enabled, and sends the user to the
 * system accessibility settings to turn it on.
 */
package com.norlenia.ubackup.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 无障碍服务 (自动安装) 开关
 */
public class AccessibilityUtil {

    /**
     * RecoverDataSelectActivity 在此请求码返回后继续恢复流程
     */
    private static final int REQUEST_CODE_SETTING = 111;

    /**
     * 指定的无障碍服务是否已开启
     */
    public static boolean isSettingOpen(Class<?> serviceClass, Context context) {
        // The setting lists every enabled service as a flattened component name, separated by
        // colons. It is null or empty when none are enabled.
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName component = new ComponentName(context, serviceClass);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            // Comparing unflattened ComponentName objects instead of strings matches both the full
            // "package/package.Class" form and the short "package/.Class" form.
            if (component.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开系统无障碍设置，未开启时提示用户开启；返回后由调用方继续
     */
    public static void checkSetting(Activity activity, Class<?> serviceClass) {
        if (!isSettingOpen(serviceClass, activity)) {
            ToastUtils.showToast("请在无障碍中开启自动安装服务", Toast.LENGTH_LONG);
        }
        // The settings screen opens even when the service is already on; only the toast depends on
        // the check.
        activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), REQUEST_CODE_SETTING);
    }
}
