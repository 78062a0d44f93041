/*
 * Shows recently used files as grouped lists inside the local file manager screen, reusing the
 * base fragment's views, presenter and upload queue. On resume it rebuilds the shared recent list
 * in BaseApplication on a background thread from a fixed set of folders plus the separately
 * gathered other-files list, saves the group data through SaveDate, then posts a UI refresh that
 * reads RecentGroupData. Adapters call back into the fragment to add or remove files in
 * selectedFileList, which delete and delivery then act on. cancelStatus clears that selection and
 * returns the adapters' edit status to normal.
 */
package com.norlenia.ubackup.recent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.modules.delivery.LocalFileManagerFragment;
import com.norlenia.ubackup.music.AudioPreview;
import com.norlenia.ubackup.service.SearchRecentFileService;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends LocalFileManagerFragment {

    private RecentGroupListAdapter fileListAdapter;
    private static final String TAG = RecentFragment.class.getSimpleName();
    public String listDataNone = "没有最近文件";
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;
    /**
     * Selection filled by the adapters as checkboxes change; being a list, a file added twice
     * stays until removed twice.
     */
    public List<File> selectedFileList = new ArrayList<File>();
    /**
     * Time in milliseconds of the last back press outside edit mode; starts at 0, so the first
     * press always counts as a first press.
     */
    long backTime = 0L;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ElinkDeviceUtils.setEinkModeGLD();
        root = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_file_manager, container, false);
        // Order matters: initListener uses the adapter that initView creates, so calling it
        // earlier would hit a null adapter.
        initTitle();
        initView();
        initData();
        initListener();
        return root;
    }

    @Override
    protected void initView() {
        super.initView();
        TextView tv_title2 = (TextView) root.findViewById(R.id.tv_title2);
        tv_title2.setVisibility(View.GONE);
        TextView tv_select = (TextView) root.findViewById(R.id.tv_select);
        tv_select.setVisibility(View.GONE);
        // The adapter gets this fragment so its items can add and remove entries in
        // selectedFileList.
        fileListAdapter = new RecentGroupListAdapter(getActivity(), this, RecentGroupListAdapter.SELECTED_MODE);
        mRvFile.setAdapter(fileListAdapter);
        // The path bar is hidden because the list mixes files from several folders rather than
        // showing one folder.
        rlFilePath.setVisibility(View.GONE);
        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("最近");
        mToolbar.setNavigationIcon(null);
        mToolbar.getMenu().removeItem(R.id.action_newfolder);
        mToolbar.getMenu().removeItem(R.id.action_sort);
        mToolbar.getMenu().removeItem(R.id.action_transport);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateRecentFile rebuilds on a background thread and refreshes 500 ms later, so the
        // immediate updateFileList below first shows whatever RecentGroupData already holds.
        updateRecentFile();
        cancelStatus();
        updateFileList();

    }

    @Override
    public void cancelStatus() {
        super.cancelStatus();
        mDeliveryActivity.setBottomViewVisibility(true);
        if (fileListAdapter != null) {
            fileListAdapter.initMap();
            this.setEditStatus(RecentGalleryAdapter.NORMAL);
            // Both adapter classes keep their mode in a static field, so these are reset directly
            // as well as through setEditStatus.
            RecentGalleryAdapter.status = RecentGalleryAdapter.NORMAL;
            RecentFileListAdapter.status = RecentFileListAdapter.NORMAL;
        }
        if (selectedFileList != null && selectedFileList.size() != 0) {
            selectedFileList.clear();
        }

    }

    @Override
    public void setEditStatus(int status) {
        if (fileListAdapter != null) {
            fileListAdapter.setStatus(status);
        }
    }

    @Override
    public void select() {
        super.select();
        // After the base class enters selection mode, the adapter is switched to EDIT so
        // checkboxes appear.
        this.setEditStatus(RecentGalleryAdapter.EDIT);
    }

    @Override
    protected void initListener() {
        fileListAdapter.setListener(new RecentGroupListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, File file) {
                // Only music and picture files open a viewer; any other file type is ignored on
                // tap.
                if (!file.isDirectory()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    if (FileFilterUtil.isMusicFile(file)) {
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "audio/*");
                        if (AppUtils.isPocketDevice()) {
                            intent.setClass(getActivity(), AudioPreview.class);
                        }
                        startActivity(intent);
                    } else if (FileFilterUtil.isPictureFile(file)) {
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "image/*");
                        startActivity(intent);
                    }
                } else {
                    // The root path stays relative with a trailing separator, e.g. "/Books/" plus
                    // a folder named "Notes" gives "/Books/Notes/".
                    setRootPath(getRootPath() + file.getName() + File.separator);
                    // Tab 0 lists from external storage; any other tab lists from the USB storage
                    // path.
                    if (LocalFileManagerFragment.tabTag == 0) {
                        presenter.getFileList(Environment.getExternalStorageDirectory().toString()
                                + getRootPath());
                    } else {
                        presenter.getFileList(DeviceUtils.getUsbStoragePath(getContext())
                                + getRootPath());
                    }
                    filePathAdapter.setPath(getRootPath());
                }

            }

            @Override
            public void OnLongClick() {
                // A long press anywhere in the group list enters selection mode.
                RecentFragment.this.select();
            }
        });
    }

    @Override
    public boolean deleteFiles() {
        boolean isSuccess = false;
        if (getSelectedFile() == null || getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        presenter.getFileList(Environment.getExternalStorageDirectory().toString() + rootPath);
        preloadDataInThread("正在删除中...");
        DeleteFileUtil.delete(getSelectedFile());
        // updateRecentFile here would take the deleted files back from the other-files list, which
        // the rescan below has not replaced yet. A copy, as cancelStatus clears the selection.
        deleteRecentFile(new ArrayList<>(getSelectedFile()));
        FileUtil.updateBookFramentData(getActivity(), getSelectedFile());
        // Starts SearchRecentFileService so the recent lists are rescanned after the deletion.
        this.doingFresh();
        // The refresh and dismissal of the progress dialog wait 2000 ms on pocket devices and 3000
        // ms elsewhere.
        if (AppUtils.isPocketDevice()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFileList(null);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 2000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFileList(null);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 3000);
        }
        isSuccess = true;
        return isSuccess;
    }

    /**
     * updateFileList(List) reads RecentGroupData instead of its argument, so this list does not
     * affect what is shown.
     */
    List<File> file_lists = new ArrayList<>();

    /**
     * Rebuilds the shared recent list without the deleted files on a background thread, then saves
     * group data and refreshes 3000 ms later.
     */
    private void deleteRecentFile(final List<File> deleteFileList) {
        // A Handler created without a Looper binds to the calling thread, here the UI thread, so
        // the posted refresh can touch views.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> mRecentFileList = BaseApplication.mRecentFileList;
                List<File> newFileList = new ArrayList<>();
                // With no shared list or an empty one, nothing is saved and no refresh is posted.
                if (mRecentFileList == null || mRecentFileList.size() == 0) {
                    return;
                }
                // Removals go to a copy because removing from the list being iterated would throw
                // ConcurrentModificationException.
                for (File file1 : mRecentFileList) {
                    newFileList.add(file1);
                }
                for (File file1 : mRecentFileList) {
                    for (File file2 : deleteFileList) {
                        // Matching is by absolute path, e.g. shared [a, b, c] minus deleted [b]
                        // leaves [a, c].
                        if (file1.getAbsolutePath().equals(file2.getAbsolutePath())) {
                            newFileList.remove(file1);
                        }
                    }
                }
                // The new list replaces the shared reference instead of changing the old list in
                // place, and the group data is taken only afterwards.
                BaseApplication.mRecentFileList = newFileList;
                List<GroupItemBean> mGroupItemBean = RecentGroupData.getGroupDatas();
                SaveDate.setData(getContext(), mGroupItemBean, 1, "GroupItemBean");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFileList(null);
                    }
                }, 3000);
            }
        }).start();
    }

    private void updateRecentFile() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> newFileList = new ArrayList<>();
                // Each call receives the list built so far plus one folder and returns the list to
                // pass on, so folders are added in this order: notebooks, books, music, pictures,
                // Bluetooth, screenshots.
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getNoteBookFolder());
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getBookFolder());
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getMusicFolder());
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getPicturesFolder());
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getBluetoothFolder());
                newFileList = FileFilterUtil.getImportanceFiles(newFileList, FileUtil.getScreenshotsFolder());
                try {
                    // If the other-files list is null, addAll throws and is caught, and only files
                    // from the folders above are kept.
                    newFileList.addAll(BaseApplication.mRecentOtherFileList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BaseApplication.mRecentFileList = newFileList;
                List<GroupItemBean> mGroupItemBean = RecentGroupData.getGroupDatas();
                SaveDate.setData(getContext(), mGroupItemBean, 1, "GroupItemBean");

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFileList(null);
                    }
                }, 500);
            }
        }).start();

    }

    /**
     * Bound to the UI thread; any message, whatever its code, triggers a refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateFileList(file_lists);
        }
    };

    @Override
    public void onBackPressed() {
        // In edit mode back works like tapping the cancel button instead of leaving.
        if (fileListAdapter.getStatus() == RecentGalleryAdapter.EDIT) {
            tvCancel.performClick();
        } else {
            // Press at 10000 ms shows the toast; the next at 11500 ms (1500 ms later) finishes;
            // one at 12500 ms (2500 ms later) would toast again.
            if ((System.currentTimeMillis() - backTime) > 2000) {
                backTime = System.currentTimeMillis();
                Toast.makeText(getActivity(), "再按一次退出应用!", Toast.LENGTH_SHORT).show();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void updateFileList(List<File> fileList) {
        List<GroupItemBean> fileLists = RecentGroupData.getParseDatas();
        // A null or empty group list shows the empty tip; otherwise groups are ordered with -1 as
        // the order argument.
        if (fileLists == null || fileLists.size() <= 0) {
            mRvFile.setVisibility(View.INVISIBLE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText("没有最近的文件");
        } else {
            mRvFile.setVisibility(View.VISIBLE);
            layoutTips.setVisibility(View.GONE);
            fileLists = FileFilterUtil.orderByGroupItem(fileLists, -1);
        }
        // The adapter is updated in both branches, so an empty result also replaces the groups
        // shown before.
        fileListAdapter.updateData(fileLists);
    }

    @Override
    public void updateFileList() {
        updateFileList(getCurrentFileList());
    }

    @Override
    public List<File> getSelectedFile() {
        // Returns the live list, so callers see later clears by cancelStatus; deleteFiles copies
        // it for that reason.
        return selectedFileList;
    }

    public void addSelectedFile(File file) {
        selectedFileList.add(file);
    }

    public void rmSelectedFile(File file) {
        selectedFileList.remove(file);
    }

    /**
     * Adds each bean's file in list order, as when a whole group is checked.
     */
    public void addSelectedFiles(List<ChildItemBean> mChildItemBeans) {
        for (ChildItemBean bean : mChildItemBeans) {
            selectedFileList.add(bean.getFile());
        }
    }

    public void rmSelectedFiles(List<ChildItemBean> mChildItemBeans) {
        for (ChildItemBean bean : mChildItemBeans) {
            selectedFileList.remove(bean.getFile());
        }
    }

    @Override
    protected void doingFresh() {
        Intent startIntent = new Intent(getActivity(), SearchRecentFileService.class);
        getActivity().startService(startIntent);
    }

    @Override
    protected void finishFresh() {
        updateFileList();
    }

    @Override
    public void deliveryFiles() {
        // The first check's message is about folder transfer; the second is for an empty
        // selection.
        if (getSelectedFile() == null) {
            Toast.makeText(getActivity(), "暂不支持文件夹传送", Toast.LENGTH_SHORT).show();
        } else if (getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要传送的文件", Toast.LENGTH_SHORT).show();
        } else {
            uploadFileManager.addShouldUploadFiles(getSelectedFile());
            Log.e("nimei", "getSelectedFile() =" + getSelectedFile().size());
            Intent intent = new Intent(getActivity(), UploadManagerService.class);
            getActivity().startService(intent);
            // cancelStatus runs after the upload service starts and clears selectedFileList, the
            // same list just passed to the upload queue.
            cancelStatus();
        }
    }

    @Override
    public void setFromWhere() {
        // Tells the delivery activity that the current file action comes from the recent screen.
        mDeliveryActivity.isFromRecent = true;
    }
}
