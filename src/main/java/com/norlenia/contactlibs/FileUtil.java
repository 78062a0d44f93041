/*
 * File helpers used after a backup. One asks the media scanner to index a path and rebroadcasts
 * the scan result; the other writes a string to a file, creating the parent directories and the
 * file when missing.
 */
package com.norlenia.contactlibs;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    /**
     * 通知系统扫描
     */
    public static void notifySystemToScan(final Context mContext, String filePath) {
        // The scan runs asynchronously. The broadcast is sent from the completion callback with
        // the URI the scanner returned.
        MediaScannerConnection.scanFile(
                mContext,
                new String[]{filePath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        mContext.sendBroadcast(mediaScanIntent);
                    }
                });
    }


    /**
     * The writer opens without append, so existing content is replaced. The file must have a
     * parent directory, and a null content makes write throw a NullPointerException, which is not
     * caught here.
     */
    public static void writeStringToFile(File file, String content) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileWriter fileWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileWriter = new FileWriter(file.getAbsoluteFile());
            fileWriter.flush();
            fileWriter.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
