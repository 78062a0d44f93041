/*
 * Callbacks that DownloadFileManager fires for one download. On the Handler thread exactly one of
 * finish, failure, cancel or pause fires; onToast follows only the response outcomes.
 */
package com.norlenia.ubackup.download.downloadmanager;

import java.io.File;

/** 
 * 下载回调类
 **/  
public abstract class DownloadResponseHandler {  
    public abstract void onProgress(long currentBytes, long totalBytes);  
  
    public abstract void onFinish(File download_file);  
  
    public abstract void onFailure(String error_msg);

    public abstract void onCancle(DownloadFileInfo downloadInfo);

    public abstract void onPause(DownloadFileInfo downloadInfo);

    public abstract void onToast ();
}
