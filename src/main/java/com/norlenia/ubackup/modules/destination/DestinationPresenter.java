/*
 * Runs the destination screen's transfers: it uploads queued local files to the cloud one at a
 * time, downloads the cloud file list held by DataManager, and copies local files into a chosen
 * folder. Uploads form a chain: uploadFile sends the head of UploadFileManager's uploading list,
 * and each callback removes that head, stores a per-file "_upload" state in shared preferences and
 * posts a handler message that calls uploadFile again. Downloads are all handed to
 * DownloadFileManager in one loop. Each one writes to a dot-prefixed temporary name that is
 * renamed when it finishes, and each entry's "_download" state runs from 0 to 100 or is set
 * negative on failure. The upload and download counters are instance fields shared by the
 * callbacks and reset at the start of each batch, and setContext must be called before any
 * transfer because the managers and the toast are given the context.
 */
package com.norlenia.ubackup.modules.destination;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileManager;
import com.norlenia.ubackup.download.downloadmanager.DownloadResponseHandler;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.delivery.DeliveryUtil;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DestinationPresenter implements DestinationContract.IPresenter {
    private static final String TAG = DestinationPresenter.class.getSimpleName();

    private DestinationContract.IModel IModel;
    private DestinationContract.IView IView;
    private DataManager dataManager;
    private ProgressDialog upProgressDialog;
    private int downloadPercent = 0;
    private int loadIndex = 0;
    /**
     * Download counters, reset by downloadFilesFromCloud and raised from the loop and the download
     * callbacks; their sum is compared with the list size to decide when the summary toast shows.
     */
    int downSeccessIndex = 0;
    int downFailIndex = 0;
    /**
     * Upload counters for the current batch; uploadTotal is set from the batch size in
     * updateFilesToCloud and divides the progress percent in the upload callbacks.
     */
    int uploadSuccessIndex = 0;
    int uploadFailIndex = 0;
    int uploadTotal = 0;
    Context context;
    /**
     * Reassigned from UploadFileManager's uploading list at each step, so it mirrors the manager's
     * list rather than holding its own queue.
     */
    public List<File> mUploadInfo;
    /**
     * Built without a looper argument, so it runs on the thread that constructed the presenter;
     * each message re-reads the uploading list and sends its next head, and the callbacks post it
     * with a 100 ms delay so the next upload starts after the current callback has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mUploadInfo = UploadFileManager.getInstance(context).getUploadingList();
            uploadFile();
        }
    };

    /**
     * Without a view IView stays null; the upload callbacks check for that, but
     * transferFilesToLocal calls the view directly and needs the other constructor.
     */
    public DestinationPresenter() {
        this.IModel = new DestinationModel();
        dataManager = DataManager.getInstance();
    }

    public DestinationPresenter(DestinationContract.IView IView) {
        this.IModel = new DestinationModel();
        this.IView = IView;
        dataManager = DataManager.getInstance();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Queues the files on UploadFileManager's uploading list, resets the counters and starts the
     * chain, which sends whatever that list holds.
     */
    @Override
    public void updateFilesToCloud(final List<File> files) {
        UploadFileManager.getInstance(context).addUploadInfos(files);
        mUploadInfo = files;
        uploadSuccessIndex = 0;
        uploadFailIndex = 0;
        // For example, with 4 files the progress after the third callback is 3 * 100 / 4 = 75.
        uploadTotal = files.size();
        if (IView != null) {
            IView.showProgressDialog();
        }
        uploadFile();
    }

    /**
     * Sends only the first file on the manager's uploading list; later files go out through the
     * callbacks and the handler, and the uploading flag is set here and cleared once the list is
     * empty.
     */
    public void uploadFile() {
        final UploadFileManager mUploadFileManager = UploadFileManager.getInstance(context);
        String authorization = SharedPreferencesHelper.getSharedString("sessionId");
        UploadFileManager.getInstance(context).setIsUploading(true);
        mUploadInfo = mUploadFileManager.getUploadingList();
        Log.e("nimei", " mUploadInfo size =" + mUploadInfo.size());
        // An empty list ends the chain here, which is how the final handler message posted by a
        // callback stops.
        if (mUploadInfo.size() == 0) {
            UploadFileManager.getInstance(context).setIsUploading(false);
            return;
        }
        String mPath = "";
        try {
            mPath = mUploadInfo.get(0).getPath();
        } catch (IndexOutOfBoundsException e) {
            Log.e("nimei", " e =" + e);
            return;
        }
        final File uploadfile = new File(mPath);

        // The session id from shared preferences is passed as the authorization together with the
        // file's absolute path and length.
        NetworkRequest.uploadFile(context, uploadfile.getAbsolutePath(), authorization, uploadfile.length(), 1, 0, new Observer<BaseResponse<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseResponse<String> baseResponse) {
                // The stored "_upload" state is 100 and the file counts as sent only when the
                // message is "success", otherwise -1 and a failure.
                try {
                    Log.e("nimei", "onNext =" + baseResponse.status);
                    UploadFileManager mUploadFileManager = UploadFileManager.getInstance(context);
                    // The file is put on the complete list whether or not the server reported
                    // success.
                    mUploadFileManager.putUploadCompleteList(uploadfile);
                    if ("success".equals(baseResponse.message)) {
                        uploadSuccessIndex++;
                        SharedPreferencesHelper.setSharedInt(uploadfile.getName() + "_upload", 100);
                    } else {
                        uploadFailIndex++;
                        SharedPreferencesHelper.setSharedInt(uploadfile.getName() + "_upload", -1);
                    }
                    if (IView != null) {
                        IView.uploadFilesResponse(baseResponse.status);
                        IView.setProgressPercent((uploadSuccessIndex + uploadFailIndex) * 100 / uploadTotal);
                    }

                    mUploadInfo = mUploadFileManager.getUploadingList();
                    // Drops the head, which is taken to be the file this call sent, and writes the
                    // shortened list back to the manager.
                    mUploadInfo.remove(0);
                    UploadFileManager.getInstance(context).setUploadInfos(mUploadInfo);
                    Log.e("nimei", " onNext  mUploadInfo size =" + mUploadInfo.size());
                    // The flag is cleared before the next step; the next uploadFile call sets it
                    // again.
                    UploadFileManager.getInstance(context).setIsUploading(false);
                    // When nothing is left, the batch summary with success and failure counts is
                    // shown and the dialog hidden; otherwise the next file is scheduled through
                    // the handler.
                    if (mUploadInfo.size() <= 0) {
                        ToastUtils.showToast("上传成功" + uploadSuccessIndex + "个，失败" + uploadFailIndex + "个");
                        if (IView != null) {
                            IView.hideProgressDialog();
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(0, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("nimei", "onError =" + e.toString());
                uploadFailIndex++;
                SharedPreferencesHelper.setSharedInt(uploadfile.getName() + "_upload", -1);
                UploadFileManager mUploadFileManager = UploadFileManager.getInstance(context);
                mUploadFileManager.putUploadCompleteList(uploadfile);
                mUploadFileManager.setIsUploading(false);
                mUploadInfo = mUploadFileManager.getUploadingList();
                if (mUploadInfo != null && mUploadInfo.size() != 0) {
                    mUploadInfo.remove(0);
                    UploadFileManager.getInstance(context).setUploadInfos(mUploadInfo);
                }
                if (uploadFailIndex + uploadSuccessIndex == uploadTotal) {
                    ToastUtils.showToast("上传成功" + uploadSuccessIndex + "个，失败" + uploadFailIndex + "个");
                    if (IView != null) {
                        IView.hideProgressDialog();
                    }
                }
                // Posted even after the last file; uploadFile then finds the list empty and stops.
                handler.sendEmptyMessageDelayed(0, 100);
                Log.e("nimei fail", uploadFailIndex + " " + uploadSuccessIndex + " " + uploadTotal);
            }

            @Override
            public void onComplete() {
                Log.e("nimei", "onComplete()");
                UploadFileManager.getInstance(context).setIsUploading(false);
            }
        });
    }

    @Override
    public void downloadFilesFromCloud() {
        Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
        loadIndex = 0;
        List<CloudFileInfo> cloudFileInfoList = dataManager.getCloudFileInfoList();
        if (cloudFileInfoList != null) {
            DownloadFileManager.getInstance(context).addDowmloadFileList(cloudFileInfoList);
            downFailIndex = 0;
            downSeccessIndex = 0;
            // fileCount includes entries skipped below for zero size or a rejected name, and those
            // are counted as failures so the totals can still reach it.
            final int fileCount = cloudFileInfoList.size();
            for (int i = 0; i < cloudFileInfoList.size(); i++) {
                String fileName = cloudFileInfoList.get(i).getFileName();
                String fileStoreDir = FileUtil.getDownloadPath(new File(fileName));
                final CloudFileInfo mDownloadFileInfo = cloudFileInfoList.get(i);
                // State 0 is written before the checks; it then becomes -2 for a zero-size entry,
                // -1 for a rejected name, failure or cancel, a percent during progress, or 100 on
                // finish.
                SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", 0);
                DownloadFileManager.getInstance(context).cancel(cloudFileInfoList.get(i).getDockerPath());
                DownloadFileManager.getInstance(context).setMaxRequests(1);
                Log.e("nimei", "fileStoreDir + fileName=" + fileStoreDir + fileName);
                // A zero-size entry is skipped and counted as a failure.
                if (mDownloadFileInfo.getDockerSize() == 0L) {
                    ToastUtils.showToast("文件损坏，无法下载");
                    SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -2);
                    downFailIndex++;
                    continue;
                }
                // Both the final name and the dot-prefixed temporary name must resolve inside the
                // download directory. For example, with the directory "/sdcard/Download/" the name
                // "../x" resolves to "/sdcard/x" and is rejected with -1.
                if (!isInsideDir(fileStoreDir, fileStoreDir + fileName)
                        || !isInsideDir(fileStoreDir, fileStoreDir + "." + fileName)) {
                    Log.e("nimei", "invalid file name: " + fileName);
                    SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -1);
                    downFailIndex++;
                    continue;
                }
                // An existing file at the final name is deleted before the download starts.
                File file2 = new File(fileStoreDir + fileName);
                if (file2.exists()) {
                    Log.e("nimei", " file2.delete();");
                    file2.delete();
                }
                Log.e("nimei", " url =" + mDownloadFileInfo.getDockerPath());
                // The download writes to the dot-prefixed name and is renamed in onFinish, so the
                // final name only appears after the download finishes.
                DownloadFileManager.getInstance(context).download(mDownloadFileInfo.getDockerPath(), fileStoreDir + "." + fileName, new DownloadResponseHandler() {
                    @Override
                    public void onFinish(File download_file) {
                        Log.e("nimei", "onFinish");
                        // Moves the temporary file to the final name, then records 100 and
                        // refreshes the media store and the book data for the new path.
                        download_file.renameTo(new File(fileStoreDir + fileName));
                        SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", 100);
                        FileUtil.updateFileMediaStore(context, fileStoreDir + fileName);
                        FileUtil.updateBookFramentData(context, new File(fileStoreDir + fileName));
                        downSeccessIndex++;
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // The percent is taken against the entry's docker size, not the total
                        // passed in; for example, 512 bytes of a 2048-byte entry gives 25.
                        int percent = 0;
                        if (mDownloadFileInfo.getDockerSize() != 0) {
                            percent = (int) (current * 100 / mDownloadFileInfo.getDockerSize());
                        }
                        // The preference is written only when the percent changes or is still 0;
                        // for example, going 25 → 25 skips the write, while 25 → 26 writes 26.
                        if (mDownloadFileInfo.getPercent() != percent || percent == 0) {
                            Log.e("nimei", "mDownloadFileInfo.getPercent()=" + mDownloadFileInfo.getPercent() + "percent=" + percent);
                            SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", percent);
                        }
                        mDownloadFileInfo.setPercent(percent);
                    }

                    @Override
                    public void onFailure(String error_msg) {
                        Log.e("nimei", "downloadFilesFromCloud=onFailure==" + error_msg + " url =" + mDownloadFileInfo.getDockerPath());
                        // A failure deletes the partial temporary file and counts one failure,
                        // which onToast can then include.
                        SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -1);
                        File file = new File(fileStoreDir + "." + fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        downFailIndex++;
                    }

                    @Override
                    public void onPause(DownloadFileInfo dfi) {
                        Log.e("nimei", "downloadFilesFromCloud=onPause==" + dfi);
                    }

                    @Override
                    public void onCancle(DownloadFileInfo dfi) {
                        Log.e("nimei", "downloadFilesFromCloud==onCancle=" + dfi);
                        // A cancel records -1 but does not change either counter.
                        SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -1);
                    }

                    @Override
                    public void onToast() {
                        Log.e("haha", "failIndex=" + downFailIndex + "+ " + downSeccessIndex);
                        // fileCount is the full list size, including rejected names counted as
                        // failures, so the summary shows once every entry is accounted for.
                        if (downFailIndex + downSeccessIndex == fileCount) {
                            ToastUtils.showToast("下载成功" + downSeccessIndex + "个，失败" + downFailIndex + "个");
                        }
                    }
                });
            }
        } else {
            Log.e("nimei", "cloudFileInfoList==null");
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, so a path counts as inside only if it lies
     * below dir after that. Appending the separator keeps "/a/b" from accepting "/a/bc/x", and an
     * IOException gives false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the index of the first entry whose docker path equals url, or -1 when none does or
     * the list is empty.
     */
    private int getFileName(List<CloudFileInfo> list, String url) {
        Log.d(TAG, "getFileName url: " + url);
        int index = -1;
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Log.d(TAG, "getFileName: getDockerPath" + list.get(i).getDockerPath());
                if (list.get(i).getDockerPath().equals(url)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public void transferFilesToLocal(List<File> files, final String currentPath, final String destDir) {
        // The array length is the divisor for the progress percent.
        final File[] downloadArray = files.toArray(new File[files.size()]);
        // The copying runs on the IO thread; the screen shows the share of files done and closes
        // at the end.
        Observable.fromArray(downloadArray)
                .subscribeOn(Schedulers.io())               // 指定 subscribe() 发生在 IO 线程
                .doOnNext(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        // Directories are copied through multiCopyDir together with currentPath,
                        // and plain files go to destDir under their own name.
                        if (file.isDirectory()) {
                            DeliveryUtil.multiCopyDir(file.getAbsolutePath(), currentPath, destDir);
                        } else {
                            DeliveryUtil.copyFile(file.getAbsolutePath(), destDir + "/" + file.getName());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())  // 指定 Subscriber 的回调发生在主线程
                .subscribe(new Observer<File>() {
                    // Counts files emitted to this subscriber, after each has been copied.
                    private int count = 0;

                    @Override
                    public void onSubscribe(Disposable d) {
                        IView.showProgressDialog();
                    }

                    @Override
                    public void onNext(File file) {
                        // For example, with 3 files the percent runs 33, 66, 100.
                        IView.setProgressPercent(++count * 100 / downloadArray.length);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the stream, so the files after the failing one are not
                        // copied and the dialog just closes.
                        IView.hideProgressDialog();
                    }

                    @Override
                    public void onComplete() {
                        IView.hideProgressDialog();
                    }
                });
    }

    /**
     * Removes earlier entries whose file name repeats later, in place, so the last occurrence of
     * each name is kept. For example, [a, b, a] loses index 0 and becomes [b, a], and i-- makes
     * the outer loop recheck the new entry at that index.
     */
    public List<CloudFileInfo> filterList(List<CloudFileInfo> downloadList) {
        for (int i = 0; i < downloadList.size() - 1; i++) {
            for (int j = i + 1; j < downloadList.size(); j++) {
                if (downloadList.get(i).getFileName().equals(downloadList.get(j).getFileName())) {
                    downloadList.remove(i);
                    i--;
                    break;
                }
            }
        }
        return downloadList;
    }
}
