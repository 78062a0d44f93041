/*
 * Shows the notes category, a LocalFileManagerFragment rooted at a notebook path that it serves
 * through overridden getRootPath and setRootPath. It creates the notebook folder before the base
 * setup runs, then sets the toolbar title and a back arrow. Back either cancels edit mode or
 * returns to a new ClassifyManagerFragment.
 */
package com.norlenia.ubackup.modules.delivery;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;

public class NoteFragment extends LocalFileManagerFragment{

    private static final String TAG = NoteFragment.class.getSimpleName();
    /**
     * This field hides the inherited rootPath of the same name; other code reaches this value
     * through the getRootPath and setRootPath overrides.
     */
    public String rootPath = File.separator + "NoteBook/我的读书笔记/";
    /**
     * Returned by the getListDataNone override below.
     */
    public String listDataNone = "没有笔记文件";

    @Override
    protected void initView() {
        // The folder is created before super.initView runs. File.mkdir creates only the last path
        // segment and returns false without throwing if a parent is missing.
        File file = new File(FileUtil.getNoteBookFolder());
        if (!file.exists()){
            file.mkdir();
        }
        super.initView();
        TextView tv_title2 = (TextView) root.findViewById(R.id.tv_title2);
        tv_title2.setVisibility(View.GONE);

        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("笔记");
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }



    @Override
    public void onBackPressed() {
        File currentSdcardFolder = new File(rootPath);
        // While the adapter reports status EDIT, back acts as the cancel button instead of
        // returning to the category screen.
        if (fileListAdapter.getStatus() == FileListAdapter.EDIT) {
            tvCancel.performClick();
        } else {
            ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
            ((DeliveryActivity) getActivity()).setCurrentFragment(mClassifyManagerFragment);
            ((DeliveryActivity) getActivity()).replaceFragment(mClassifyManagerFragment);
        }
    }

    @Override
    public String getRootPath() {
        return rootPath;
    }

    @Override
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String getListDataNone() {
        return listDataNone;
    }
}
