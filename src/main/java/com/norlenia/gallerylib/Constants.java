/*
 * Holds the external storage root path, read once when the class loads.
 */
package com.norlenia.gallerylib;

import android.os.Environment;

public class Constants {
    /**
     * 图片根目录 (外部存储根)：备份保留其下的相对路径，恢复写回其下。
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
