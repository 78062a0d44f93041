/*
 * Detects the vendor ROM from a system property and opens its per-app permission editor. When that
 * editor activity is missing, it falls back to the platform's app details settings.
 */
package com.norlenia.ubackup.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 小米 MIUI 权限设置
 */
public class MiuiUtils {

    /**
     * MainActivity 在 onActivityResult 中按此请求码记录已提示
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    public static boolean isMIUI() {
        // A non-empty version-name property counts as that ROM; the empty default covers devices
        // where the property is not set.
        return !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name", ""));
    }

    /**
     * 打开 MIUI 应用权限编辑页，没有时打开系统的应用详情页
     */
    public static void goPermissionSettings(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The explicit component together with the extra_pkgname extra points the editor at this
        // app's own package.
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_PERMISSION);
        } catch (ActivityNotFoundException e) {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(details, REQUEST_CODE_PERMISSION);
        }
    }
}
