/*
 * Walks a file or folder recursively, collects the picture files found and hands them to the media
 * scanner in one batch so they appear in the gallery. Nothing is scanned when no pictures are
 * found.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册工具
 */
public class GalleryUtil {

    /**
     * 让 path (文件或文件夹) 下恢复出来的图片出现在系统相册中
     */
    public static void saveInGallery(Context context, String path) {
        List<String> pictures = new ArrayList<>();
        collectPictures(new File(path), pictures);
        if (!pictures.isEmpty()) {
            MediaScannerConnection.scanFile(context, pictures.toArray(new String[0]), null, null);
        }
    }

    private static void collectPictures(File file, List<String> pictures) {
        File[] children = file.listFiles();
        // Anything listFiles cannot list, including plain files and missing paths, is kept only if
        // FileFilterUtil.isPictureFile accepts it.
        if (children != null) {
            for (File child : children) {
                collectPictures(child, pictures);
            }
        } else if (FileFilterUtil.isPictureFile(file)) {
            pictures.add(file.getAbsolutePath());
        }
    }
}
