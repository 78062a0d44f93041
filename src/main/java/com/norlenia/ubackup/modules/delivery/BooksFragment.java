/*
 * Lists book files (txt, epub, mobi) read from a cached "books" data set instead of from a folder,
 * sorted by the chosen order, with an empty-state tip when nothing is cached. A refresh starts
 * SearchDocementFileService, while searchDocument walks internal storage and, if one is reported,
 * the removable card. Both walks append to the shared file_lists field and post messages to the
 * caller's Handler. Deleting removes the selected files, updates the cache through FileUtil and
 * reloads the adapter. Back either leaves edit mode or returns to the category screen.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.service.SearchDocementFileService;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BooksFragment extends LocalFileManagerFragment {
    private static final String TAG = BooksFragment.class.getSimpleName();
    private List<File> musics;
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;
    public String listDataNone = "没有书籍文件";

    @Override
    protected void initView() {
        super.initView();
        TextView tv_title2 = (TextView) root.findViewById(R.id.tv_title2);
        tv_title2.setVisibility(View.GONE);
        rlFilePath.setVisibility(View.GONE);
        final Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("书籍");
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The new-folder action is taken out of the toolbar menu inherited from the file manager.
        mToolbar.getMenu().removeItem(R.id.action_newfolder);
        // The argument is ignored: updateFileList(List) always reloads from the cache, so null
        // simply triggers the first fill.
        updateFileList((List<File>) null);
        autoRefresh();
    }

    @Override
    protected void initData() {
        super.initData();
        musics = new ArrayList<>();
    }

    @Override
    public boolean deleteFiles() {
        // A null or empty selection takes the else branch, shows a hint and returns false.
        List<File> deleteFiles = fileListAdapter.getSelectedFiles();
        boolean isSuccess = true;
        if (deleteFiles != null && deleteFiles.size() != 0) {
            // The toast reports this result, but isSuccess stays true whenever a selection
            // existed, even if DeleteFileUtil returned false.
            boolean del = DeleteFileUtil.delete(deleteFiles);
            Toast.makeText(getContext(), del ? "删除成功" : "删除失败", Toast.LENGTH_SHORT).show();
            presenter.getFileList(Environment.getExternalStorageDirectory().toString() + rootPath);
            // 更新缓存
            FileUtil.updateBookFramentData(getActivity(), deleteFiles);
            // 更新列表
            fileListAdapter.updateData(fileLists);
        } else {
            isSuccess = false;
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
        }
        return isSuccess;
    }


    @Override
    public void onBackPressed() {
        File rootFile = new File(rootPath);
        // Status EDIT is handed to the cancel button's click handler. Any other status leaves for
        // the category screen.
        if (fileListAdapter.getStatus() == FileListAdapter.EDIT) {
            tvCancel.performClick();
        } else {
            // A new category fragment is made, recorded as current in DeliveryActivity, then shown
            // with replaceFragment.
            ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
            ((DeliveryActivity) getActivity()).setCurrentFragment(mClassifyManagerFragment);
            ((DeliveryActivity) getActivity()).replaceFragment(mClassifyManagerFragment);
        }
    }


    /**
     * Holds the last list read from the cache and sorted; null until the first successful read.
     */
    List<File> fileLists = null;

    @Override
    public void updateFileList(List<File> fileList) {
        //刷新缓存数据
        try {
            // If reading the cache throws one of the caught exceptions, the assignment never
            // happens and the previous fileLists is kept and redrawn.
            fileLists = SaveDate.getData(getActivity(), "books", 1);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        //排序
        if (fileLists != null && fileLists.size() > 0) {
            if (sortSelect == 0) {
                fileLists = FileFilterUtil.orderByName(fileLists, sortUpDown);
            } else if (sortSelect == 2) {
                fileLists = FileFilterUtil.orderBySize(fileLists, sortUpDown);
            } else if (sortSelect == 3) {
                fileLists = FileFilterUtil.orderByDate(fileLists, sortUpDown);
            }
        }
        // The adapter receives the list even when it is null or empty.
        fileListAdapter.updateData(fileLists);
        if (fileLists != null && fileLists.size() > 0) {
            // currentFiles is replaced only by a non-empty list, so an empty result leaves the
            // earlier files there.
            this.currentFiles = fileLists;
            layoutTips.setVisibility(View.GONE);
            setBtnVisibility(View.VISIBLE);
        } else {
            setBtnVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText("没有书籍文件");
        }
    }


    /**
     * 查找后缀名文件
     */
    public List<File> searchDocument(final Handler handler, Context context) {
        // Matching is a plain endsWith, so only all-lower or all-upper suffixes count ("a.Epub" is
        // skipped), and no dot is required: a file named "notxt" matches.
        String[] endNamed = new String[]{"txt", "TXT", "epub", "EPUB", "mobi", "MOBI"};
        // A fresh list per search keeps earlier results out; the card scan below appends to this
        // same list.
        file_lists = new ArrayList<>();
        // The walk runs on the calling thread. onSuccess fires at the end of every getAllFiles
        // call, including each recursive one, so the handler gets one SUCCESS message per
        // directory visited.
        List<File> mFiles = getAllFiles(Environment.getExternalStorageDirectory().toString(),
                endNamed, new GetListCallBack<File>() {
                    @Override
                    public void onSuccess(List<File> list) {
                        Message message = new Message();
                        message.what = SUCCESS;
                        message.obj = list;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailed(String msg) {
                        handler.sendEmptyMessage(FAILED);
                    }
                });
        boolean isHasSD = DeviceUtils.isExistExternalSd(context);
        if (isHasSD) {
            // The removable card is scanned only when DeviceUtils reports one. Its results go into
            // the same handler and the same list as the internal storage scan.
            getAllFiles(DeviceUtils.getSuggestStoragePath(context), endNamed, new GetListCallBack<File>() {
                @Override
                public void onSuccess(List<File> list) {
                    Message message = new Message();
                    message.what = SUCCESS;
                    message.obj = list;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailed(String msg) {
                    handler.sendEmptyMessage(FAILED);
                }
            });
        }
        // This is the same object as file_lists, so it also holds the card results added above.
        return mFiles;
    }

    /**
     * Every getAllFiles call, recursive ones included, adds to and returns this one list.
     * searchDocument starts a new list for each search.
     */
    List<File> file_lists = new ArrayList<>();

    /*
     * 获取所有类型(文件后缀)的文件
     * */
    public  List<File> getAllFiles(String filePath, String[] endName,
                                             GetListCallBack<File> callBack) {
        try {
            File root = new File(filePath);
            // listFiles returns null for a non-directory or an unreadable path; the loop is
            // skipped but onSuccess still runs.
            File[] files = root.listFiles();
            if (files != null) {
                for (File f : files) {
                    // 递归
                    if (f.isDirectory() && !f.getName().toString().startsWith(".")) {
                        getAllFiles(f.getAbsolutePath(), endName, callBack);
                    } else {
                        for (int i = 0; i < endName.length; i++) {
                            if (f.getName().endsWith(endName[i])) {
                                String fPath = f.getAbsolutePath();
                                // Files of 10 bytes or less are left out.
                                if (f.length() > 10) {
                                    //创建对象
                                    File entity = new File(fPath);
                                    file_lists.add(entity);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After onFailed, execution continues to onSuccess below with whatever was collected
            // before the exception.
            callBack.onFailed(e.toString());
        }
        callBack.onSuccess(file_lists);
        return file_lists;
    }

    /**
     * The message content is ignored: any message just rereads the cache and redraws.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            updateFileList(file_lists);
        }
    };

    /**
     * Starts the search service, then redraws from the cache 2000 ms later on the main thread.
     */
    private void updateListData() {
        Intent startIntent = new Intent(getActivity(), SearchDocementFileService.class);
        getActivity().startService(startIntent);
        handler.sendEmptyMessageDelayed(0, 2000);
    }
    @Override
    public void updateFileList() {
        // Asks the presenter to load the current path, then redraws from the cache, since the list
        // argument is discarded.
        presenter.getFileList(getCurrentFilePath());
        updateFileList(getCurrentFileList());
    }

    @Override
    protected void  doingFresh(){
        // Only starts the service; the list is not redrawn here.
        Intent startIntent = new Intent(getActivity(), SearchDocementFileService.class);
        getActivity().startService(startIntent);
    }
}
