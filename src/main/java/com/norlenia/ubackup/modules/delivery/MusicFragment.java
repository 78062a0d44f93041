/*
 * Shows the music category as a flat list of audio files taken from the MediaStore audio table
 * rather than from a folder, on top of LocalFileManagerFragment. Each refresh runs a fresh query,
 * keeps what FileFilterUtil.selectDocumentAndMusic allows, sorts by the inherited sortSelect and
 * sortUpDown, and asks the system to scan the result. Deleting removes the selected files, re-runs
 * the query and asks the host activity to reload this fragment. Back either leaves edit mode or
 * swaps in a new ClassifyManagerFragment.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.FileFilterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends LocalFileManagerFragment {

    private static final String TAG = MusicFragment.class.getSimpleName();
    private List<File> musics;
    public String listDataNone = "没有音乐文件";

    @Override
    protected void initView() {
        super.initView();
        // The path row is hidden because the list does not come from a single folder.
        rlFilePath.setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("音乐");
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The new-folder menu action is removed because the list is not a folder.
        mToolbar.getMenu().removeItem(R.id.action_newfolder);

        TextView tv_title2 = (TextView) root.findViewById(R.id.tv_title2);
        tv_title2.setVisibility(View.GONE);
        //进入文件后重新加载
        autoRefresh();
    }

    @Override
    protected void initData() {
        super.initData();
        // getAllMusic adds to this list without creating it, so it must exist before the first
        // query.
        musics = new ArrayList<File>();
    }

    @Override
    public boolean deleteFiles() {
        // With nothing selected, only a toast is shown and false is returned; files are removed
        // only when a selection exists.
        if (fileListAdapter.getSelectedFiles() != null && fileListAdapter.getSelectedFiles().size() != 0) {
            boolean b = DeleteFileUtil.delete(fileListAdapter.getSelectedFiles());
            Toast.makeText(getContext(), b ? "删除成功" : "删除失败", Toast.LENGTH_SHORT).show();

            // updateFileList ignores its argument and queries MediaStore again.
            updateFileList(getAllMusic(getContext()));
            ((DeliveryActivity) getActivity()).reLoadMusicFragment(this);
            return true;
        } else {
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        File currentSdcardFolder = new File(rootPath);
        // While the adapter reports status EDIT, back acts as the cancel button instead of leaving.
        if (fileListAdapter.getStatus() == FileListAdapter.EDIT) {
            tvCancel.performClick();
        } else {
            ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
            ((DeliveryActivity) getActivity()).setCurrentFragment(mClassifyManagerFragment);
            ((DeliveryActivity) getActivity()).replaceFragment(mClassifyManagerFragment);
        }
    }

    @Override
    public void updateFileList(List<File> fileList) {
        // The fileList parameter is unused; every refresh comes from a new MediaStore query.
        List<File> fileLists = getAllMusic(getContext());

        if (fileLists != null && fileLists.size() > 0) {
            fileLists = FileFilterUtil.selectDocumentAndMusic(fileLists);
            // sortSelect 0 to 3 sorts by name, type, size or date, in the direction set by
            // sortUpDown; any other value keeps the filtered query order.
            if (sortSelect == 0) {
                fileLists = FileFilterUtil.orderByName(fileLists, sortUpDown);
            } else if (sortSelect == 1) {
                fileLists = FileFilterUtil.orderByType(fileLists, sortUpDown);
            } else if (sortSelect == 2) {
                fileLists = FileFilterUtil.orderBySize(fileLists, sortUpDown);
            } else if (sortSelect == 3) {
                fileLists = FileFilterUtil.orderByDate(fileLists, sortUpDown);
            }
            // The scan request runs only for a non-empty result.
            FileFilterUtil.notifySystemToScan(getContext(), fileLists);
        }

        fileListAdapter.updateData(fileLists);
        // currentFiles is replaced only when there are results; an empty query shows the tips
        // panel and hides the buttons instead.
        if (fileLists != null && fileLists.size() > 0) {
            currentFiles = fileLists;
            layoutTips.setVisibility(View.GONE);
            setBtnVisibility(View.VISIBLE);
        } else {
            setBtnVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText(getListDataNone());
        }
    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {
        // This path shows the raw query result, unfiltered and unsorted, and leaves the tips panel
        // and buttons untouched.
        fileListAdapter.updateData(getAllMusic(getContext()));
    }

    /**
     * Clears and refills the same musics list on each call, so a list returned earlier changes
     * along with it.
     */
    public List<File> getAllMusic(Context context) {
        if (musics != null) {
            musics.clear();
        }

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Audio.AudioColumns.DATA};
        // Only the DATA column is requested, so index 0 is the file path of each audio row.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                File m = new File(cursor.getString(0));
                musics.add(m);
            }
            cursor.close();
        }
        return musics;
    }

    @Override
    public String getListDataNone() {
        return listDataNone;
    }
}
