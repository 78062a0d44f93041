/*
 * Downloads the single cloud file that DataManager holds for preview through
 * PreviewDownloadFileManager and reports the result by broadcast, shared preference state and
 * toast. It uses the same scheme as DestinationPresenter's download: check the size and path,
 * delete an existing final file, download to a dot-prefixed name and rename it on finish. The
 * contract's upload and local transfer methods are empty here, and setContext must be called
 * before downloading.
 */
package com.norlenia.ubackup.modules.destination;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadResponseHandler;
import com.norlenia.ubackup.download.downloadmanager.PreviewDownloadFileManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SendBroadcastManager;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PreviewFilePresenter implements DestinationContract.IPresenter {
    private static final String TAG = PreviewFilePresenter.class.getSimpleName();

    private DestinationContract.IModel IModel;
    private DestinationContract.IView IView;
    private DataManager dataManager;
    private ProgressDialog upProgressDialog;
    private int downloadPercent = 0;
    int downSeccessIndex = 0;
    int downFailIndex = 0;
    Context context;
    public List<File> mUploadInfo;


    public PreviewFilePresenter() {
        this.IModel = new DestinationModel();
        dataManager = DataManager.getInstance();
    }

    public PreviewFilePresenter(DestinationContract.IView IView) {
        this.IModel = new DestinationModel();
        this.IView = IView;
        dataManager = DataManager.getInstance();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void updateFilesToCloud(final List<File> files) {


    }

    @Override
    public void downloadFilesFromCloud() {


        CloudFileInfo cloudFileInfo = dataManager.getPreviewCloudFile();
        if (cloudFileInfo == null) {
            Log.e("nimei", "cloudFileInfoList==null");
            return;
        }

        String fileName = cloudFileInfo.getFileName();
        String fileStoreDir = FileUtil.getDownloadPath(new File(fileName));
        final CloudFileInfo mDownloadFileInfo = cloudFileInfo;
        PreviewDownloadFileManager.getInstance(context).setMaxRequests(1);
        // State 0 is written first; it becomes -2 for a zero-size entry, -1 for a rejected name or
        // a failure, and 100 on finish.
        SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", 0);
        PreviewDownloadFileManager.getInstance(context).cancelAll();
        if (mDownloadFileInfo.getDockerSize() == 0L) {
            ToastUtils.showToast("文件损坏，无法下载");
            SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -2);
            return;
        }
        // Both the final name and the dot-prefixed temporary name must resolve inside the download
        // directory, or the download is refused with -1 and a toast.
        if (!isInsideDir(fileStoreDir, fileStoreDir + fileName)
                || !isInsideDir(fileStoreDir, fileStoreDir + "." + fileName)) {
            Log.e("nimei", "invalid file name: " + fileName);
            SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -1);
            ToastUtils.showToast("下载失败");
            return;
        }
        // An existing file at the final name is removed so only the new download ends up there.
        File file2 = new File(fileStoreDir + fileName);
        if (file2.exists()) {
            file2.delete();
        }
        PreviewDownloadFileManager.getInstance(context).download(mDownloadFileInfo.getDockerPath(), fileStoreDir + "." + fileName, new DownloadResponseHandler() {
            @Override
            public void onFinish(File download_file) {
                // The rename comes before the success broadcast, so receivers get the final path.
                download_file.renameTo(new File(fileStoreDir + fileName));
                SendBroadcastManager.sendDownloadStatus(context, fileStoreDir + fileName, true);
                SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", 100);
                FileUtil.updateFileMediaStore(context, fileStoreDir + fileName);
                FileUtil.updateBookFramentData(context, new File(fileStoreDir + fileName));
            }

            @Override
            public void onProgress(long progress, long total) {
            }

            @Override
            public void onFailure(String error_msg) {
                File file = new File(fileStoreDir + "." + fileName);
                if (file.exists()) {
                    file.delete();
                }
                SendBroadcastManager.sendDownloadStatus(context, fileStoreDir + fileName, false);
                SharedPreferencesHelper.setSharedInt(mDownloadFileInfo.getId() + "_download", -1);
                ToastUtils.showToast("下载失败");
                Log.e("nimei", "error_msg=" + error_msg);
            }

            @Override
            public void onPause(DownloadFileInfo info) {
            }

            @Override
            public void onCancle(DownloadFileInfo dfi) {
            }

            @Override
            public void onToast() {
            }
        });
    }

    /**
     * Same check as in DestinationPresenter: canonical paths must lie below dir with a trailing
     * separator, and an IOException gives false.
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
     * Returns the index of the first entry whose docker path equals url, or -1.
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


    }

    /**
     * Keeps the last occurrence of each file name, in place. After a removal at i, j is set back
     * to i so the inner loop next compares the entry that moved into i. For example, [a, a, a]
     * becomes [a, a], then [a].
     */
    public List<CloudFileInfo> filterList(List<CloudFileInfo> downloadList) {
        for (int i = 0; i < downloadList.size() - 1; i++) {
            for (int j = i + 1; j < downloadList.size(); j++) {
                if (downloadList.get(i).getFileName().equals(downloadList.get(j).getFileName())) {
                    downloadList.remove(i);
                    j = i;
                }
            }
        }
        return downloadList;
    }
}
