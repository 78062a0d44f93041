/*
 * A worker thread that copies every source path into every destination folder, so n sources and m
 * folders make n×m copies. It asks the media scanner to index each copy that succeeded and sends
 * one result to the handler at the end.
 */
package com.norlenia.ubackup.util;

import android.os.Handler;

import com.norlenia.ubackup.application.BaseApplication;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * 把一组文件复制到一组目录中。完成后 handler 收到 what 0 (全部成功) 或 1 (有失败)
 */
public class DeliveryFileThread extends Thread {

    private final List<String> mSrcPaths;
    private final List<String> mDestDirs;
    private final Handler mHandler;

    public DeliveryFileThread(List<String> srcPaths, List<String> destDirs, Handler handler) {
        mSrcPaths = srcPaths;
        mDestDirs = destDirs;
        mHandler = handler;
    }

    @Override
    public void run() {
        boolean success = true;
        for (String destDir : mDestDirs) {
            for (String src : mSrcPaths) {
                // A null path counts as a failure, but the loop carries on with the remaining
                // pairs.
                if (src == null || destDir == null || !copyFile(src, destDir)) {
                    success = false;
                    continue;
                }
                FileUtil.notifySystemToScan(BaseApplication.getAppContext(),
                        new File(destDir, new File(src).getName()).getAbsolutePath());
            }
        }
        // Sent only after all pairs have been tried; the handler receives it on its own looper
        // thread.
        mHandler.sendEmptyMessage(success ? 0 : 1);
    }

    /**
     * 把文件或文件夹 src 复制到 destDir 目录下，保留原名，不删除源文件
     */
    public static boolean copyFile(String src, String destDir) {
        return CopyFileUtil.copy(Collections.singletonList(new File(src)), destDir);
    }
}
