/*
 * Moves files and folders into a destination directory by copying each one and then deleting the
 * source. move checks each source against the destination and passes it to copy, which sends plain
 * files to copyFile and folders to copyDirectory. copyDirectory walks the tree recursively and
 * calls copyFile for each file. A source is deleted only after its own copy succeeds, so a folder
 * move that fails partway leaves the moved entries at the destination and the rest at the source.
 */
package com.norlenia.ubackup.util;

import android.util.Log;

import com.norlenia.utillib.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 功能描述 ：文件移动工具类
 */
public class MoveFileUtil {
    /**
     * Returns true only when the list is non-empty and every entry that needed copying succeeded.
     * A failed entry does not stop the later ones, but the self-paste check below aborts at once,
     * leaving entries already moved where they are.
     */
    public static boolean move(List<File> copyData, String des) {
        if (copyData != null && copyData.size() != 0) {
            boolean result = true;
            for (int i = 0; i < copyData.size(); i++) {
                // The separator is appended so that only real descendants match. With source
                // /sdcard/A, both /sdcard/A/ and /sdcard/A/B/ are refused, while /sdcard/AB/ is
                // allowed.
                if (des.startsWith(copyData.get(i).getAbsolutePath() + File.separator)) {
                    ToastUtils.showToast("无法将一个文件夹粘贴到自身或者它的子目录");
                    return false;
                }
                // Pasted back into its own folder: the target is the source itself, nothing to move
                if (new File(des, copyData.get(i).getName()).equals(copyData.get(i).getAbsoluteFile())) {
                    continue;
                }
                // The target path is des followed directly by the entry's name, so des is expected
                // to end with a separator.
                if (!copy(copyData.get(i).getAbsolutePath(), des
                        + copyData.get(i).getName())) {
                    result = false;
                }
                LogUtil.d("nimei", "复制文件:" + copyData.get(i).getAbsolutePath()
                        + ", dest=" + des);
            }

            return result;
        }
        return false;
    }

    /*
     * 复制文件/文件夹 一次都是复制一个文件或者一个目录下的所有东西
     *
     * @param scr 复制的原始路径
     *
     * @param dest 复制到的目标路径
     */
    public static boolean copy(String scr, String dest) {
        File src = new File(scr);
        File file = new File(dest);
        if (!src.exists()) {
            LogUtil.d("nimei", "复制文件失败:" + scr + "不存在");
            return false;
        }

        boolean isSuccess = true;
        // Anything that exists but is not a plain file is handled as a directory.
        if (src.isFile()) {
            isSuccess = copyFile(src, file);
        } else {
            isSuccess = copyDirectory(src, file);
        }
        return isSuccess;
    }

    public static boolean copyDirectory(File src, File dest) {
        boolean result = false;
        if (src.isDirectory()) {
            // An existing destination folder is reused, so the children are merged into it and
            // files with the same name are overwritten.
            if (dest.isDirectory() || dest.mkdirs()) {
                for (File file : src.listFiles()) {
                    File destFile = new File(dest, file.getName());
                    if (file.isFile() && !copyFile(file, destFile)) {
                        return result;
                    } else if (file.isDirectory()
                            && !copyDirectory(file, destFile)) {
                        return result;
                    }
                }
                // Each child was already moved and deleted by the calls above, so the folder is
                // empty by this point.
                src.delete();
                result = true;
            }
        }
        return result;
    }

    public static boolean copyFile(File src, File des) {
        if (!src.exists()) {
            Log.e("cppyFile", "file not exist:" + src.getAbsolutePath());
            return false;
        }
        if (!des.getParentFile().isDirectory()
                && !des.getParentFile().mkdirs()) {
            Log.e("cppyFile", "mkdir failed:" + des.getParent());
            return false;
        }
        boolean ret = true;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(des));
            int curReadCount;
            byte[] byteArr = new byte[4096];
            while ((curReadCount = in.read(byteArr, 0, byteArr.length)) != -1) {
                if (curReadCount > 0) {
                    out.write(byteArr, 0, curReadCount);
                }
            }
            out.flush();
        } catch (Exception e) {
            ret = false;
            Log.e("copyFile", "exception:", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close of the output can mean buffered bytes never reached the file,
                    // so it counts as a failed copy and the source is kept.
                    ret = false;
                    e.printStackTrace();
                }
            }
            if (ret) {
                src.delete();
            }
        }
        return ret;
    }
}
