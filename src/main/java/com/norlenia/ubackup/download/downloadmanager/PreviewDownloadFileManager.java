/*
 * Lazily created singleton. The synchronized getInstance makes concurrent first calls share one
 * instance, and the context passed on any later call is ignored because the first instance is
 * kept.
 */
package com.norlenia.ubackup.download.downloadmanager;

import android.content.Context;

/**
 * 预览文件下载: 与 DownloadFileManager 相同的下载逻辑, 但有自己的请求客户端和队列,
 * 所以 cancelAll 不会取消传输列表里的下载
 */
public class PreviewDownloadFileManager extends DownloadFileManager {
    private static PreviewDownloadFileManager instance;

    public static synchronized PreviewDownloadFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreviewDownloadFileManager(context);
        }
        return instance;
    }

    private PreviewDownloadFileManager(Context context) {
        super(context);
    }
}
