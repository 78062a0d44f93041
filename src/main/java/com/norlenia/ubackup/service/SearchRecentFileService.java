/*
 * Runs a one-shot scan of external storage for recently changed files and publishes the results.
 * onStartCommand starts a worker thread unless a scan is already marked as running. The worker
 * calls searchRecent, stores its list in BaseApplication, caches the recent-file group data, stops
 * the service and clears the running flag. searchRecent gathers files from the app's fixed folders
 * through FileFilterUtil, then adds what getOtherFiles finds elsewhere on the storage.
 * getOtherFiles walks the tree recursively and collects matches in the shared
 * recent_other_file_lists field, so that field is emptied before each scan.
 */
package com.norlenia.ubackup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.modules.delivery.GetListCallBack;
import com.norlenia.ubackup.recent.RecentGroupData;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchRecentFileService extends Service {
    private static String TAG = SearchRecentFileService.class.getSimpleName();

    /**
     * Set before the worker thread starts and reset by the worker when it finishes, so a start
     * command that arrives mid-scan starts no second scan.
     */
    public boolean isSearching = false;
    public long installTime;
    public Context context;

    List<File> recent_file_lists = new ArrayList<>();// 最近文件（Documents）list
    /**
     * Accumulator shared by every level of the getOtherFiles recursion; cleared at the start of
     * each scan so results from an earlier run are not carried over.
     */
    List<File> recent_other_file_lists = new ArrayList<>();// 最近文件（其他文件）list


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        context = getApplicationContext();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Handler mHandler = new Handler();

        // 当前未搜索最近文件，则可以开启Task
        if (!isSearching) {
            isSearching = true;
            if (recent_file_lists != null && recent_file_lists.size() != 0) {
                recent_file_lists.clear();
            }
            if (recent_other_file_lists != null && recent_other_file_lists.size() != 0) {
                recent_other_file_lists.clear();
            }

            // The walk covers the whole external storage, so it runs off the main thread that
            // delivers onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseApplication.mRecentFileList = searchRecent(mHandler, context);

                    /***** 加载最近文件组件内容并缓存 *****/
                    List<GroupItemBean> mGroupItemBean = RecentGroupData.getGroupDatas();
                    SaveDate.setData(context, mGroupItemBean, 1, "GroupItemBean");
                    // The flag is cleared only after stopSelf, so it stays true until the results
                    // are published and cached.
                    SearchRecentFileService.this.stopSelf();

                    isSearching = false;
                }
            }).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }


    /**
     * 搜索本周内数据
     */
    public List<File> searchRecent(Handler handler, Context context) {

        // Each getImportanceFiles call receives the list built so far and returns the list that
        // the next call extends.
        List<File> importanceList = new ArrayList<>();

        // 从自定义数据文件获取文件列表
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getNoteBookFolder());
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getBookFolder());
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getMusicFolder());
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getPicturesFolder());
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getBluetoothFolder());
        importanceList = FileFilterUtil.getImportanceFiles(importanceList, FileUtil.getScreenshotsFolder());

        // 遍历外部存储目录额外的显示文件
        List<File> mOtherFiles = getOtherFiles(Environment.getExternalStorageDirectory().toString(), new GetListCallBack<File>() {
            @Override
            public void onSuccess(List<File> list) {
            }

            @Override
            public void onFailed(String msg) {
            }
        });
        // 更新其他文件列表files
        BaseApplication.mRecentOtherFileList = mOtherFiles;

        // 合并自定义文件与其他文件列表
        importanceList.addAll(mOtherFiles);
        return importanceList;
    }

    /**
     * 获取外部存储目录其他文件(非项目内自定义文件存储目录)
     */
    public List<File> getOtherFiles(String filePath, GetListCallBack<File> callBack) {
        // If an exception is thrown during the walk, it is passed to onFailed, and the method
        // still calls onSuccess and returns whatever was collected before the failure.
        try {
            File root = new File(filePath);
            File[] files = root.listFiles();

            // listFiles yields null when the path is not a readable directory, and then this level
            // adds nothing.
            if (files != null) {
                for (File f : files) {

                    // 去除隐藏文件及目录
                    if (f.getName().startsWith(".")) {
                        continue;
                    }

                    // 根据文件所在路径去除部分音乐及通讯文件
                    if (f.getPath().contains("/cache/") ||
                            f.getPath().contains("/baidu_epd/") ||
                            f.getPath().contains("log/") ||
                            f.getPath().contains("/tbs/") ||
                            f.getPath().contains("Log/") ||
                            f.getPath().contains("/DCIM/") ||
                            f.getPath().contains("/Android/data/") ||
                            // 去除项目自定义文件所在目录
                            f.getPath().contains("/NoteBook/") ||
                            f.getPath().contains("/Books/") ||
                            f.getPath().contains("/Music/") ||
                            f.getPath().contains("/Pictures/") ||
                            f.getPath().contains("/Bluetooth/")) {
                        continue;
                    }

                    // 递归遍历目录
                    if (f.isDirectory()) {
                        // The return value of the recursive call is discarded; its matches reach
                        // this level through recent_other_file_lists.
                        getOtherFiles(f.getAbsolutePath(), callBack);
                    } else {
                        // 根据文件来源过滤部分文件(保留微信及下载文件)
                        if (f.getPath().contains("/tencent/") && !f.getPath().contains("WeiXin")
                                && !f.getPath().contains("Download")) {
                            continue;
                        }

                        // 去除图片文件
                        if (!FileFilterUtil.isPictureFile(f)) {
                            // 筛选本周文件
                            if (DateTimeUtil.isThisWeek(f.lastModified())) {
                                // 过滤小于50K文件
                                if (f.length() > 50 * 1024) {
                                    recent_other_file_lists.add(f);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 遍历过程异常
            callBack.onFailed(e.toString());
        }

        // Runs at every recursion level, including after a failure.
        callBack.onSuccess(recent_other_file_lists);
        // Every level filters the whole accumulated list, but searchRecent uses only the top-level
        // result.
        return FileFilterUtil.selectDocumentAndMusic(recent_other_file_lists);
    }
}
