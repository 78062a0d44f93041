package com.norlenia.ubackup.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.yalantis.ucrop.UCrop;

import java.io.File;

public class BitmapUtil {

    /**
     * 裁剪头像: 结果码 RESULT_OK 或 UCrop.RESULT_ERROR(96) 经请求码 UCrop.REQUEST_CROP(69) 返回。
     * 正方形 PNG 写到 SetHeaderIconActivity 读取的 iconPath。
     */
    public static void startCrop(Uri source, Activity activity) {
        File dest = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.norlenia.ubackup/cache/header_icon_" + SharedPreferencesHelper.getSharedString("user_name") + ".png");
        dest.getParentFile().mkdirs();
        UCrop.start(activity, source, Uri.fromFile(dest));
    }
}
