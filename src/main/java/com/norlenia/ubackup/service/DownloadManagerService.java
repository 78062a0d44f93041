/*
 * A started service that, on each start command, creates either a preview-file presenter or a
 * destination presenter, gives it the application context and starts its cloud download; the
 * isPreviewFile extra chooses which one. No binding is offered, and START_NOT_STICKY tells the
 * system not to recreate the service to repeat a download after killing it.
 */
package com.norlenia.ubackup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norlenia.ubackup.modules.destination.DestinationPresenter;
import com.norlenia.ubackup.modules.destination.PreviewFilePresenter;

/**
 * 从云盘下载 DataManager 中的文件; 带 isPreviewFile 时只下载预览的那一个文件
 */
public class DownloadManagerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 在主线程调用, 下载回调发回主线程
        if (intent.getBooleanExtra("isPreviewFile", false)) {
            PreviewFilePresenter presenter = new PreviewFilePresenter();
            presenter.setContext(getApplicationContext());
            presenter.downloadFilesFromCloud();
        } else {
            DestinationPresenter presenter = new DestinationPresenter();
            presenter.setContext(getApplicationContext());
            presenter.downloadFilesFromCloud();
        }
        return START_NOT_STICKY;
    }
}
