/*
 * Copies files and folders into a destination folder under their own names, going into subfolders
 * recursively. It keeps going after an item fails so the rest are still copied, and the result is
 * false if any item failed.
 */
package com.norlenia.ubackup.util;

import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 功能描述 ：文件复制工具类 (与 MoveFileUtil 相同，但保留源文件)
 */
public class CopyFileUtil {

    /**
     * 把文件/文件夹复制到 des 目录下，保留原名。可在工作线程调用
     */
    public static boolean copy(List<File> copyData, String des) {
        if (copyData == null || copyData.size() == 0) {
            return false;
        }
        String desPath = new File(des).getAbsolutePath() + File.separator;
        boolean result = true;
        for (File src : copyData) {
            // The trailing separators make this a true ancestor test. Copying /a/b into /a/b or
            // /a/b/c gives "/a/b/" or "/a/b/c/", which start with "/a/b/", so both are refused,
            // while /a/bc does not match /a/b.
            if (src.isDirectory() && desPath.startsWith(src.getAbsolutePath() + File.separator)) {
                ToastUtils.showToast("无法将一个文件夹粘贴到自身或者它的子目录");
                return false;
            }
            File dest = new File(des, src.getName());
            // 粘贴到原目录时目标就是源文件本身，无需复制
            if (dest.getAbsolutePath().equals(src.getAbsolutePath())) {
                continue;
            }
            if (!copy(src, dest)) {
                result = false;
            }
            LogUtil.d("nimei", "复制文件:" + src.getAbsolutePath() + ", dest=" + des);
        }
        return result;
    }

    private static boolean copy(File src, File dest) {
        if (!src.exists()) {
            LogUtil.d("nimei", "复制文件失败:" + src + "不存在");
            return false;
        }
        if (src.isFile()) {
            try {
                FileUtil.copyFileUsingFileChannels(src, dest);
                return true;
            } catch (IOException e) {
                LogUtil.e("copyFile", "exception:" + e);
                return false;
            }
        }
        // An existing destination folder is reused and merged into. A source folder that cannot be
        // listed is copied as an empty folder and still counts as success.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return false;
        }
        File[] children = src.listFiles();
        boolean result = true;
        if (children != null) {
            for (File child : children) {
                if (!copy(child, new File(dest, child.getName()))) {
                    result = false;
                }
            }
        }
        return result;
    }
}
