/*
 * Starts file downloads through the Retrofit APIs from Http and opens the system installer for a
 * downloaded APK. Both download methods share one pipeline. The request runs on the io scheduler,
 * and doOnNext hands the response body to callBack.saveFile on that thread. Then map keeps only
 * the body, and FileSubscriber relays start, success, error and completion to the same callback on
 * the main thread.
 */
package com.norlenia.ubackup.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.norlenia.ubackup.http.Http;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * 下载管理
 */
public class DownloadManager {

    private Http http;


    public DownloadManager() {
        http = Http.initHttp();
    }

    /**
     * Fetches an update APK by id; the call is asynchronous and returns before anything is saved.
     */
    public void download(String id , FileCallBack<ResponseBody> callBack) {
        http.getUpdateDownloadApi(0)
                .downloadApk(id)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> responseBodyResponse) throws Exception {
                        // 保存文件到磁盘
                        callBack.saveFile(responseBodyResponse.body());
                    }
                })
                .map(Response::body)
                // 在主线程回调结果
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FileSubscriber<>(callBack));
    }

    /**
     * Same pipeline as the id overload, but against the generic download endpoint with a full URL;
     * the swapped parameter order is what separates the two overloads.
     */
    public void download(FileCallBack<ResponseBody> callBack, String downloadUrl) {
        http.getDownloadApi(0)
                .downloadFile(downloadUrl)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> t) throws Exception {
                        callBack.saveFile(t.body());
                    }
                })
                .map(Response::body)
                // 在主线程回调结果
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FileSubscriber<>(callBack));
    }

    /**
     * Blocks the calling thread for one second before launching; an interrupt during the wait is
     * swallowed and the install still starts.
     */
    public static void installApk(File file, Context context) {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果 SDK 版本 >= 7.0
            Uri contentUri = FileProvider.getUriForFile(context, "com.norlenia.ubackup.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
