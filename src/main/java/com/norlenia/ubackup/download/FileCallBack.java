/*
 * Base for a download callback that writes a response body to a file and reports progress. On
 * construction it subscribes to every DownloadEvent posted on the shared RxBus and passes loaded
 * and total to progress on the main thread. The subscription ends when an event reports loaded
 * equal to total, or once saveFile finishes, whether it succeeds or throws. Subclasses supply the
 * start, success, completion and error hooks.
 */
package com.norlenia.ubackup.download;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * 下载回调. 创建时即订阅 RxBus 的下载进度 (不区分 taskId), 在主线程回调 progress,
 * 进度达到总长或文件保存结束后取消订阅
 */
public abstract class FileCallBack<T> {
    private String destFileDir;
    private String destFileName;
    private Disposable disposable;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
        disposable = RxBus.getDefault().toObservable(DownloadEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DownloadEvent>() {
                    @Override
                    public void accept(DownloadEvent event) {
                        progress(event.loaded, event.total);
                        // An unknown length, or a total that is never reached, keeps the
                        // subscription open until saveFile disposes it.
                        if (event.loaded == event.total) {
                            disposable.dispose();
                        }
                    }
                });
    }

    public abstract void onSuccess(T t);

    public abstract void progress(long progress, long total);

    public abstract void onStart();

    public abstract void onCompleted();

    public abstract void onError(Throwable e);

    /**
     * 在 io 线程把响应内容写入 destFileDir/destFileName
     */
    public void saveFile(ResponseBody body) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            // If the directory cannot be created, opening the output file below throws IOException
            // to the caller.
            dir.mkdirs();
        }
        try (InputStream is = body.byteStream();
             FileOutputStream fos = new FileOutputStream(new File(dir, destFileName))) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } finally {
            // 排在主线程队列里的进度事件先送达, 再取消订阅
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    disposable.dispose();
                }
            });
        }
    }
}
