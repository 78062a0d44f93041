/*
 * Deletes each listed file or folder and keeps going after a failure. It returns true only when
 * every deletion succeeded, so an empty list gives true.
 */
package com.norlenia.ubackup.util;

import com.norlenia.gallerylib.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 功能描述 ：文件删除工具类
 */
public class DeleteFileUtil {

    /**
     * 删除文件或整个文件夹，全部删除成功才返回 true
     */
    public static boolean delete(List<File> files) {
        boolean result = true;
        for (File file : files) {
            if (!FileUtil.deleteDir(file)) {
                result = false;
            }
        }
        return result;
    }
}
