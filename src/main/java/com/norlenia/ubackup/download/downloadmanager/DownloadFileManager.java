/*
 * Keeps one process-wide download queue, plus download and upload bookkeeping that is saved to
 * storage. The singleton loads its maps and lists when it is built. download() registers a
 * DownloadFileInfo keyed by URL, builds a ranged OkHttp request tagged with that URL, and enqueues
 * it on a dispatcher that runs one request at a time. MyDownloadCallback writes the body to disk
 * through saveFile on OkHttp's thread, then posts the outcome to a Handler on the thread that
 * called download; there it notifies the DownloadResponseHandler and posts the info on EventBus.
 * cancel and pause find calls by the same tag and change the shared info's state, which the
 * callback reads when the aborted call returns.
 */
package com.norlenia.ubackup.download.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.cache.SaveDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 文件下载类
 **/
public class DownloadFileManager {

    //store add download key.
    public static final String DOWNLOAD_MAPS = "DOWNLOAD_MAPS";
    //store complete download key.
    public static final String COMPLETE_MAPS = "COMPLETE_MAPS";
    //store uploadingList
    public static final String UPLOADING_LIST = "UPLOADING_LIST";
    //store uploading progress.
    public static final String UPLOAD_PROGRESS = "UPLOAD_PROGRESS";
    //store complete upload maps.
    public static final String UPLOAD_COMPLETE_MAPS = "UPLOAD_COMPLETE_MAPS";
    public static final String UPLOADING_MAPS = "UPLOADING_MAPS";

    //download status
    public static final int DOWNLOAD_STATE_WAITING = 0;
    /**
     * Of these states, this class itself sets WAITING, PAUSE, CANCLE, FINISH and FAIL; the
     * callback's switch checks only CANCLE and PAUSE.
     */
    public static final int DOWNLOAD_STATE_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATE_PAUSE = 2;
    public static final int DOWNLOAD_STATE_CANCLE = 3;
    public static final int DOWNLOAD_STATE_FINISH = 4;
    public static final int DOWNLOAD_STATE_FAIL = 5;
    public static final int DOWNLOAD_STATE_RESTART = 6;
    /**
     * The Context passed by whichever caller first builds the singleton; later getInstance
     * arguments are ignored.
     */
    private Context mContext;
    /**
     * Holds the singleton so getInstance can publish it with compare-and-set instead of locking.
     */
    private static final AtomicReference<DownloadFileManager> INSTANCE =
            new AtomicReference<>();
    /**
     * 网络请求客户端
     **/
    private OkHttpClient mClient;
    /**
     * With the default of 1, the dispatcher runs one download at a time and holds the others in
     * its queue.
     */
    private int maxRequests = 1;//最大请求数
    /**
     * Keyed by download URL, or by docker path for entries added through setDowmloadFileList;
     * cancel, pause and download all look infos up by that same string.
     */
    private Map<String, DownloadFileInfo> downloadInfos = new HashMap<>();//下载的文件
    private Map<String, DownloadFileInfo> completeInfos = new HashMap<>();//下载完成的
    private List<File> uploadingList = new ArrayList<>();//正在上传文件的集合
    /**
     * Maps a file key to its progress, stored as a string so the map can be saved as-is.
     */
    private Map<String, String> uploadingProgress = new HashMap<>();//上传文件的进度
    private List<File> uploadingCompleteList = new ArrayList<>();//上传完成文件的集合
    /**
     * Entries are matched by file name in insertDownloadList, not by path.
     */
    private List<CloudFileInfo> downloadFileList = new ArrayList<>();//需下载的文件列表

    /**
     * Loops until it either reads an existing instance or installs its own. If two threads race,
     * the loser's freshly built manager, which has already read storage, is dropped and the
     * winner's is returned.
     */
    public static DownloadFileManager getInstance(Context mContext) {
        for (; ; ) {
            DownloadFileManager current = INSTANCE.get();
            if (current != null) {
                return current;
            }
            current = new DownloadFileManager(mContext);
            if (INSTANCE.compareAndSet(null, current)) {
                return current;
            }
        }
    }

    /**
     * Field initializers have already set empty collections, so every null-or-failed load below
     * still leaves a usable, non-null field.
     */
    DownloadFileManager(Context context) {
        mClient = new OkHttpClient();
        // Every per-download client in download() comes from mClient.newBuilder(), which shares
        // this dispatcher, so this limit and the queued/running call lists cover all downloads.
        mClient.dispatcher().setMaxRequests(maxRequests);
        mContext = context;

        uploadingProgress = SpTool.getMap(mContext, DownloadFileManager.UPLOAD_PROGRESS);
        if (uploadingProgress == null) {
            uploadingProgress = new HashMap<>();
        }
        downloadInfos = SpTool.getMap(mContext, DownloadFileManager.DOWNLOAD_MAPS);
        if (downloadInfos == null) {
            downloadInfos = new HashMap<>();
        }
        completeInfos = SpTool.getMap(mContext, DownloadFileManager.COMPLETE_MAPS);
        if (completeInfos == null) {
            completeInfos = new HashMap<>();
        }

        // If one load throws, the lists loaded before it keep their values and the rest keep their
        // empty initial lists.
        try {
            uploadingList = SaveDate.getData(mContext, "uploadingList", 0);
            uploadingCompleteList = SaveDate.getData(mContext, "uploadingCompleteList", 0);
            downloadFileList = SaveDate.getData(mContext, "downloadFileList", 0);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (uploadingList == null) {
            uploadingList = new ArrayList<>();
        }
        if (uploadingCompleteList == null) {
            uploadingCompleteList = new ArrayList<>();
        }
        if (downloadFileList == null) {
            downloadFileList = new ArrayList<>();
        }
    }

    /**
     * 清除所有的下载成功/正在下载的数据
     */
    public void clearDownloadData() {
        // Fresh objects replace the old ones, so maps or lists handed out earlier by the getters
        // no longer reflect later changes; calls in flight are not cancelled.
        completeInfos = new HashMap<>();
        downloadInfos = new HashMap<>();
        downloadFileList = new ArrayList<>();
        SpTool.putMap(mContext, DownloadFileManager.DOWNLOAD_MAPS, downloadInfos);
        SpTool.putMap(mContext, DownloadFileManager.COMPLETE_MAPS, completeInfos);
        SaveDate.setData(mContext, downloadFileList, 0, "downloadFileList");
    }

    /**
     * Plain in-memory flag; it is neither persisted nor read anywhere else in this class.
     */
    private boolean isUploading = false;

    public void setIsUploading(boolean is) {
        isUploading = is;
    }

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * 重置最大下载数
     **/
    public void setMaxRequests(int maxRequests) {
        // The dispatcher is shared, so the new limit applies at once to the derived clients
        // already queued or running.
        this.maxRequests = maxRequests;
        if (null != mClient) {
            mClient.dispatcher().setMaxRequests(this.maxRequests);
        }
    }

    /**
     * add download infos.
     * init from sharepreferences.
     *
     * @return
     */
    public Map<String, DownloadFileInfo> getDownloadInfos() {
        // Returns the live map, so callers' changes affect the manager, but they are saved only
        // when a later putMap runs.
        return downloadInfos != null ? downloadInfos : new HashMap<String, DownloadFileInfo>();
    }

    /**
     * complete download infos.
     * init from sharepreferences.
     *
     * @return
     */
    public Map<String, DownloadFileInfo> getCompleteInfos() {
        return completeInfos != null ? completeInfos : new HashMap<String, DownloadFileInfo>();
    }

    /**
     * Requires a non-null list, since the loop iterates it. Each entry gets a new DownloadFileInfo
     * keyed by docker path, replacing any stored info with that key; the map itself is not saved
     * here.
     */
    public void setDowmloadFileList(List<CloudFileInfo> downloadFileList) {
        this.downloadFileList = downloadFileList;
        SaveDate.setData(mContext, downloadFileList, 0, "downloadFileList");
        for (CloudFileInfo cloudFileInfo : downloadFileList) {
            DownloadFileInfo info = new DownloadFileInfo(cloudFileInfo.getDockerPath());
            info.setFileName(cloudFileInfo.getFileName());
            downloadInfos.put(cloudFileInfo.getDockerPath(), info);
        }
    }

    /**
     * insertDownloadList edits the current list in place. setDowmloadFileList then rebuilds an
     * info for every merged entry, not just the added ones, so stored states of existing keys are
     * replaced by new infos.
     */
    public void addDowmloadFileList(List<CloudFileInfo> downloadFileList) {
        if (null != downloadFileList) {
            this.downloadFileList = insertDownloadList(this.downloadFileList, downloadFileList);
            setDowmloadFileList(this.downloadFileList);
        }
    }

    public List<CloudFileInfo> getDowmloadList() {
        return downloadFileList != null ? downloadFileList : new ArrayList<CloudFileInfo>();
    }


    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up here
     * too.
     */
    public void setUploadInfos(List<File> files) {
        this.uploadingList = files;
        SaveDate.setData(mContext, this.uploadingList, 0, "uploadingList");
    }

    /**
     * Appends to whatever list is current and saves it again; a null argument is ignored.
     */
    public void addUploadInfos(List<File> files) {
        if (null != files) {
            this.uploadingList.addAll(files);
            SaveDate.setData(mContext, this.uploadingList, 0, "uploadingList");
        }
    }

    /**
     * get uploading files.
     */
    public List<File> getUploadList() {
        return uploadingList != null ? uploadingList : new ArrayList<File>();
    }

    /**
     * get upload progress.
     *
     * @return progress map
     */
    public Map<String, String> getUploadProgress() {
        // Reloads from storage only when the field is null, then falls back to an empty map so
        // callers can always put into the result.
        if (uploadingProgress == null) {
            uploadingProgress = SpTool.getMap(mContext, DownloadFileManager.UPLOAD_PROGRESS);
            if (uploadingProgress == null) {
                uploadingProgress = new HashMap<>();
            }
        }
        return uploadingProgress;
    }

    /**
     * clear data.
     */
    public void clearUploadData() {
        // Replaces all three upload collections and saves each of them empty.
        uploadingProgress = new HashMap<>();
        uploadingCompleteList = new ArrayList<>();
        uploadingList = new ArrayList<>();
        SpTool.putMap(mContext, DownloadFileManager.UPLOAD_PROGRESS, uploadingProgress);
        SaveDate.setData(mContext, uploadingList, 0, "uploadingList");
        SaveDate.setData(mContext, uploadingCompleteList, 0, "uploadingCompleteList");
    }

    /**
     * get upload progress.
     *
     * @param url url
     * @return progress
     */
    public String getUploadProgress(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            // An empty map is treated like an unloaded one and read again from storage; if storage
            // yields null, null is returned and the field stays null until getUploadProgress()
            // reloads it.
            if (uploadingProgress == null || uploadingProgress.size() == 0) {
                uploadingProgress = SpTool.getMap(mContext, DownloadFileManager.UPLOAD_PROGRESS);
                if (uploadingProgress == null) {
                    return null;
                }
            }
            // Both a missing key and an empty string give null, e.g. a stored "" reads back as
            // null.
            return TextUtils.isEmpty(uploadingProgress.get(url)) ? null : uploadingProgress.get(url).toString();
        }
    }

    /**
     * update upload progress
     */
    public void putUploadProgress(String url, Integer progress) {
        // Goes through getUploadProgress() so a null map is reloaded first; the update is kept in
        // memory only and is not saved. A null progress throws.
        getUploadProgress().put(url, progress.toString());
    }

    /**
     * add complete file and save the list.
     */
    public void putUploadCompleteList(File file) {
        // Uses the getter so a null list is reloaded before the file is added, then saves the
        // whole list.
        getUploadCompleteList().add(file);
        SaveDate.setData(mContext, uploadingCompleteList, 0, "uploadingCompleteList");
    }

    /**
     * get complete files.
     */
    public List<File> getUploadCompleteList() {
        // Lazy reload mirrors the constructor: a failed or null read ends in an empty list.
        if (uploadingCompleteList == null) {
            try {
                uploadingCompleteList = SaveDate.getData(mContext, "uploadingCompleteList", 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (uploadingCompleteList == null) {
                uploadingCompleteList = new ArrayList<>();
            }
        }
        return uploadingCompleteList;
    }

    /**
     * 取消下载全部
     */
    public void cancelAll() {
        // Tags are taken from the dispatcher's calls and handed to cancel, which cancels the call,
        // deletes its partial file and drops its info. Every call must carry a non-null tag, as
        // download() sets.
        if (null != mClient) {
            for (Call call : mClient.dispatcher().queuedCalls()) {
                cancel(call.request().tag().toString());
            }
            for (Call call : mClient.dispatcher().runningCalls()) {
                cancel(call.request().tag().toString());
            }
        }
    }

    /**
     * 根据网址取消下载
     *
     * @param url 下载网址
     **/
    public void cancel(String url) {
        // Queued calls are dropped before starting; running calls are aborted, which makes OkHttp
        // deliver a failure to MyDownloadCallback.
        if (null != mClient) {
            for (Call call : mClient.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(url)) {
                    call.cancel();
                }
            }
            for (Call call : mClient.dispatcher().runningCalls()) {
                if (call.request().tag().equals(url)) {
                    call.cancel();
                }
            }
        }
        if (null != downloadInfos.get(url)) {
            DownloadFileInfo cancleInfo = downloadInfos.get(url);
            // The state is set on the same object the callback holds. When cancel runs on the
            // Handler's thread, the posted callback runs later and reports onCancle rather than
            // onFailure.
            cancleInfo.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_CANCLE);
            downloadInfos.remove(cancleInfo.getUrl());
            SpTool.putMap(mContext, DownloadFileManager.DOWNLOAD_MAPS, downloadInfos);
            // The partial file is removed so a later download of this URL starts from byte 0.
            File file = new File(cancleInfo.getTargetUrl());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 暂停下载全部
     */
    public void pauseAll() {
        if (null != mClient) {
            for (Call call : mClient.dispatcher().queuedCalls()) {
                pause(call.request().tag().toString());
            }
            for (Call call : mClient.dispatcher().runningCalls()) {
                pause(call.request().tag().toString());
            }
        }
    }

    /**
     * 根据网址暂停下载
     *
     * @param url 下载网址
     **/
    public void pause(String url) {
        // Aborts the calls the same way cancel does, but keeps the info and the partial file so
        // the next download resumes with a Range header.
        if (null != mClient) {
            for (Call call : mClient.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(url)) {
                    call.cancel();
                }
            }
            for (Call call : mClient.dispatcher().runningCalls()) {
                if (call.request().tag().equals(url)) {
                    call.cancel();
                }
            }
        }
        if (null != downloadInfos.get(url)) {
            DownloadFileInfo pauseInfo = downloadInfos.get(url);
            pauseInfo.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_PAUSE);
            // The info is put back under its own URL and the map saved, so a paused entry survives
            // a restart with PAUSE state.
            downloadInfos.put(pauseInfo.getUrl(), pauseInfo);
            SpTool.putMap(mContext, DownloadFileManager.DOWNLOAD_MAPS, downloadInfos);
        }
    }

    /**
     * 下载文件
     *
     * @param url       下载网址
     * @param targetUrl 保存文本地址
     **/
    public void download(final String url, String targetUrl) {
        // Fire-and-forget variant: outcomes are still posted on EventBus, but the handler ignores
        // them.
        download(url, targetUrl, new DownloadResponseHandler() {
            @Override
            public void onFinish(File download_file) {
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onFailure(String error_msg) {
            }

            @Override
            public void onCancle(DownloadFileInfo downloadInfo) {
            }

            @Override
            public void onPause(DownloadFileInfo downloadInfo) {
            }

            @Override
            public void onToast() {
            }
        });
    }

    /**
     * 下载文件
     *
     * @param url                    下载网址
     * @param targetUrl              保存文本地址
     * @param downloadResponseHandle 下载回调
     **/
    public void download(final String url, String targetUrl, final DownloadResponseHandler downloadResponseHandle) {
        // If an info for this URL is already stored, download() uses that one, and this targetUrl
        // is ignored.
        DownloadFileInfo downloadInfo = new DownloadFileInfo(url);
        downloadInfo.setTargetUrl(targetUrl);
        download(downloadInfo, downloadResponseHandle);
    }

    /**
     * Same as the three-argument form with no-op callbacks.
     */
    public void download(final DownloadFileInfo downloadInfo) {
        download(downloadInfo, new DownloadResponseHandler() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            @Override
            public void onFinish(File download_file) {
            }

            @Override
            public void onPause(DownloadFileInfo downloadInfo) {
            }

            @Override
            public void onCancle(DownloadFileInfo downloadInfo) {
            }

            @Override
            public void onFailure(String error_msg) {
            }

            @Override
            public void onToast() {
            }
        });
    }

    /**
     * 下载文件
     *
     * @param downloadInfo           下载信息
     * @param downloadResponseHandle 下载回调
     **/
    public void download(final DownloadFileInfo downloadInfo, final DownloadResponseHandler downloadResponseHandle) {
        Request request = null;
        Call call;
        DownloadFileInfo info = null;
        // skip when a call with the same url is already queued or running
        if (mClient != null) {
            // Dedupe relies on the tag being the URL; a second request for a URL that is already
            // queued or running returns without any callback.
            for (Call call1 : mClient.dispatcher().queuedCalls()) {
                if (call1.request().tag().equals(downloadInfo.getUrl())) {
                    return;
                }
            }
            for (Call call1 : mClient.dispatcher().runningCalls()) {
                if (call1.request().tag().equals(downloadInfo.getUrl())) {
                    return;
                }
            }
        }
        // Reusing the stored info keeps its target path and file name, so a paused or failed
        // download resumes into the same file.
        if (null != downloadInfos.get(downloadInfo.getUrl())) {
            info = downloadInfos.get(downloadInfo.getUrl());
        } else {
            // A new download is put into downloadInfos (not saved here), so cancel and pause reach
            // the info its callback holds.
            info = downloadInfo;
            downloadInfos.put(info.getUrl(), info);
            if (TextUtils.isEmpty(downloadInfo.getFileName())) {
                // Takes the last path segment, e.g. "/sdcard/a/b.zip" gives "/b.zip", then
                // "b.zip". targetUrl must contain a '/', since lastIndexOf returning -1 makes
                // substring throw.
                String str = downloadInfo.getTargetUrl().substring(downloadInfo.getTargetUrl().lastIndexOf("/"));
                if (str.startsWith("/") && str.length() > 1) {
                    str = str.substring(1);
                }
                info.setFileName(str);
            }
        }
        // A file left at the target by a stopped download is continued from its end (saveFile
        // appends), e.g. 1024 bytes on disk give "bytes=1024-"; otherwise it starts from byte 0.
        File file = new File(info.getTargetUrl());
        info.setProgress(file.exists() ? file.length() : 0L);
        // The WAITING event is posted on the calling thread before the request is queued, so
        // listeners see the entry at once.
        info.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_WAITING);
        EventBus.getDefault().post(info);
        // Asking for identity encoding stops OkHttp from transparently gzipping, so the body bytes
        // written to disk are the raw file bytes the Range offset counts.
        Request.Builder builder = new Request.Builder().addHeader("Accept-Encoding", "identity")
                .url(info.getUrl())
                .tag(info.getUrl());
        if (info.getProgress() > 0) {
            builder.addHeader("RANGE", "bytes=" + info.getProgress() + "-");
        }
        request = builder.build();
        final DownloadFileInfo finalInfo = info;
        // A derived client is built per call so the interceptor can carry this download's handler
        // and info; it shares mClient's dispatcher and connection pool.
        call = mClient.newBuilder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // As a network interceptor, it wraps the body before onResponse reads it,
                        // so saveFile's reads go through ResponseProgressBody.
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ResponseProgressBody(mContext,
                                        originalResponse.body(), downloadResponseHandle,
                                        finalInfo))
                                .build();
                    }
                }).build()
                .newCall(request);
        // new Handler() binds to the calling thread's Looper, so download must be called from a
        // thread that has one; every outcome is delivered back on that thread.
        call.enqueue(new MyDownloadCallback(new Handler(), downloadResponseHandle, finalInfo));
    }

    /**
     * 保存文件
     *
     * @param response  请求信息
     * @param targetUrl 文件地址
     * @return 下载文件
     * @throws IOException 抛出异常信息
     */
    private File saveFile(Response response, String targetUrl) throws IOException {
        InputStream is = null;
        // Runs on OkHttp's callback thread. Copies 2048 bytes at a time; a call cancelled
        // mid-stream makes the read throw, which onResponse catches.
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fileOutputStream = null;
        File file = new File(targetUrl);
        try {
            is = response.body().byteStream();
            // Opened in append mode so a ranged response continues the partial file; a full
            // response that ignored the range replaces the file instead.
            fileOutputStream = new FileOutputStream(file, response.code() == HttpURLConnection.HTTP_PARTIAL);
            while ((len = is.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.flush();
            return file;
        } finally {
            // Close failures are swallowed so they neither hide an earlier exception nor turn a
            // completed write into a failure.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 下载回调
     **/
    private class MyDownloadCallback implements Callback {
        /**
         * Captured once at construction, so the file path used by saveFile is fixed even if the
         * info's target changes later.
         */
        private String targetUrl;
        private Handler mHandler;
        private DownloadResponseHandler mDownloadResponseHandler;
        private DownloadFileInfo info;

        public MyDownloadCallback(Handler handler, DownloadResponseHandler downloadResponseHandle, DownloadFileInfo info) {
            mHandler = handler;
            mDownloadResponseHandler = downloadResponseHandle;
            targetUrl = info.getTargetUrl();
            this.info = info;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            // Network failures, including calls aborted by cancel or pause, arrive here on
            // OkHttp's thread.
            Log.e("onFailure", e.getMessage());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The state decides which callback fires, e.g. a paused call sees PAUSE and
                    // gets onPause. Unlike the response path, this branch saves nothing and does
                    // not call onToast.
                    switch (info.getDownloadState()) {
                        case DownloadFileManager.DOWNLOAD_STATE_CANCLE:
                            mDownloadResponseHandler.onCancle(info);
                            break;
                        case DownloadFileManager.DOWNLOAD_STATE_PAUSE:
                            mDownloadResponseHandler.onPause(info);
                            break;
                        default:
                            mDownloadResponseHandler.onFailure(e.toString());
                            info.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_FAIL);
                            break;
                    }
                    EventBus.getDefault().post(info);
                }
            });

        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any 2xx counts, including 206 for a resumed range.
            if (response.isSuccessful()) {
                try {
                    // The whole body is written before anything is posted, so onFinish gets a
                    // complete file.
                    final File file = saveFile(response, targetUrl);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The info keeps FINISH state in downloadInfos; nothing here moves it
                            // to completeInfos or saves the map.
                            mDownloadResponseHandler.onFinish(file);
                            info.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_FINISH);
                            mDownloadResponseHandler.onToast();
                            EventBus.getDefault().post(info);
                        }
                    });
                } catch (final Exception e) {
                    Log.e("onResponse fail", e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An abort while the body streams ends up here, so the same state
                            // check separates cancel or pause from a real write error.
                            switch (info.getDownloadState()) {
                                case DownloadFileManager.DOWNLOAD_STATE_CANCLE:
                                    Log.e("download cancle.", response.code() + "");
                                    mDownloadResponseHandler.onCancle(info);
                                    break;
                                case DownloadFileManager.DOWNLOAD_STATE_PAUSE:
                                    Log.e("download pause.", response.code() + "");
                                    mDownloadResponseHandler.onPause(info);
                                    break;
                                default:
                                    Log.e("onResponse fail status", response.code() + "");
                                    mDownloadResponseHandler.onFailure("onResponse saveFile fail." + e.toString());
                                    info.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_FAIL);
                                    // Only real failures are saved, with FAIL state, so they
                                    // survive a restart and can be retried from the partial file.
                                    downloadInfos.put(info.getUrl(), info);
                                    SpTool.putMap(mContext, DownloadFileManager.DOWNLOAD_MAPS, downloadInfos);
                                    break;
                            }
                            EventBus.getDefault().post(info);
                            mDownloadResponseHandler.onToast();
                        }
                    });
                }
            } else {
                // Non-2xx codes, e.g. 416 when the Range start is past the server's file size,
                // mark the download failed and keep the partial file.
                Log.e("onResponse fail status", response.code() + "");
                // The body is closed here because saveFile never runs in this branch, and closing
                // releases the connection.
                response.body().close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDownloadResponseHandler.onFailure("fail status=" + response.code());
                        mDownloadResponseHandler.onToast();
                        info.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_FAIL);
                        downloadInfos.put(info.getUrl(), info);
                        SpTool.putMap(mContext, DownloadFileManager.DOWNLOAD_MAPS, downloadInfos);
                        EventBus.getDefault().post(info);
                    }
                });
            }
        }
    }

    /**
     * Edits and returns downloadList itself. For each inserted item, older entries with the same
     * file name are removed, then all inserted items are appended. E.g. [a,b,c] plus [b,d] gives
     * [a,c,b,d]. Duplicates inside insertList are all kept.
     */
    public List<CloudFileInfo> insertDownloadList(List<CloudFileInfo> downloadList, List<CloudFileInfo> insertList) {
        for (int i = 0; i < insertList.size(); i++) {
            // Walking backwards lets remove(j) run without skipping the element that shifts into
            // index j.
            for (int j = downloadList.size() - 1; j >= 0; j--) {
                if (insertList.get(i).getFileName().equals(downloadList.get(j).getFileName())) {
                    downloadList.remove(j);
                }
            }
        }
        downloadList.addAll(insertList);
        return downloadList;
    }
}
