/*
 * Browses a USB drive as a folder tree and passes the selected files to DestinationActivity for
 * sending. A relative rootPath is appended to the USB storage root from DeviceUtils for each
 * DeliveryPresenter listing request. updateFileList(List) sorts a listing, stores it in
 * currentFiles and shows it in FileListAdapter. Folder taps, path-bar taps and back presses each
 * rewrite rootPath and request the new folder, while file taps do nothing. The select label works
 * in two steps through select() and cancelStatus(), and a search text returned in onActivityResult
 * filters currentFiles for display.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.modules.delivery.adapter.FilePathAdapter;
import com.norlenia.ubackup.modules.destination.DestinationActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UDiskFileManagerFragment extends BaseFileManagerFragment implements View.OnClickListener {
    private static final String TAG = UDiskFileManagerFragment.class.getSimpleName();

    private ViewGroup layoutTips;

    private TextView tvTips;
    private ImageView ivTips;

    /**
     * onActivityResult acts only on results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE = 917;
    /**
     * Intent extra key under which deliveryFiles passes rootPath to DestinationActivity.
     */
    public static final String SOURCE_PATH = "source_path";

    private ImageButton mBtnSelect;
    private RelativeLayout layoutFilePath;


    private RecyclerView mRvFilePath;

    private RecyclerView mRvFile;


    public FileListAdapter fileListAdapter;
    private FilePathAdapter filePathAdapter;

    private String searchText;

    private DataManager dataManager;
    /**
     * Path relative to the USB root. It is "/" at the top, and the folder and back handlers keep
     * it ending in a separator so a folder name can be appended.
     */
    private String rootPath = File.separator;

    private DeliveryPresenter presenter;

    /**
     * Last sorted list from updateFileList(List). onActivityResult filters from it, so the full
     * folder stays here while a filtered view is shown.
     */
    public List<File> currentFiles = new ArrayList<>();


    private Map<Integer,Integer> filterMap;

    @Override
    protected void initView() {

        layoutTips = (ViewGroup) root.findViewById(R.id.layout_tips);
        ivTips = (ImageView) root.findViewById(R.id.iv_tips);
        tvTips = (TextView) root.findViewById(R.id.tv_tips);
        layoutFilePath = (RelativeLayout) root.findViewById(R.id.rl_file_path);
        mRvFilePath = (RecyclerView) root.findViewById(R.id.rv_file_path);
        mBtnSelect = (ImageButton) root.findViewById(R.id.btn_select);
        // The select image button opens the activity's drawer through onClick.
        mBtnSelect.setOnClickListener(this);
        mRvFile = (RecyclerView) root.findViewById(R.id.rv_file);


        fileListAdapter = new FileListAdapter(getActivity(), FileListAdapter.SELECTED_MODE);
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFile.setAdapter(fileListAdapter);

        // 设置文件路径列表适配器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFilePath.setLayoutManager(linearLayoutManager);
        filePathAdapter = new FilePathAdapter(getActivity(), FilePathAdapter.UDISK);
        mRvFilePath.setAdapter(filePathAdapter);
        // The path bar starts at "/" on a fresh fragment.
        filePathAdapter.setPath(rootPath);

        tvTitle.setText("U盘");
        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvDelivery.setOnClickListener(this);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void initData() {
        dataManager = DataManager.getInstance();
        presenter = new DeliveryPresenter(this);

        // isudiskExists returns a count. Any drive present loads its root; with none, the bottom
        // buttons and path bar are hidden and the no-drive tip shows.
        int uDiskCount = DeviceUtils.isudiskExists(getContext());

        if (uDiskCount > 0) {
            presenter.getFileList(DeviceUtils.getUsbStoragePath(getContext())+rootPath);
        } else {
            setBtnVisibility(View.GONE);
            layoutFilePath.setVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_transfer_usb);
            tvTips.setText("您还没插入U盘");
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initListener() {
        filePathAdapter.setListener(new FilePathAdapter.OnPathClickListener() {
            @Override
            public void OnClick(String path) {
                // A path-bar tap jumps straight to that folder and reloads it. The simulated
                // cancel tap clears any marks so they do not carry over.
                rootPath = path;
                // 选择文件地址，刷新文件列表
                presenter.getFileList(DeviceUtils.getUsbStoragePath(getContext())+path);
                // 模拟点击了取消按钮
                tvCancel.performClick();
                LogUtil.e(TAG, "rootPath:" + rootPath);
            }
        });


        fileListAdapter.setListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, File file) {

                // 只处理进入文件夹
                if (file.isDirectory()) {
                    // Example: rootPath "/Books/" plus folder "Old" gives "/Books/Old/", and both
                    // the request and the path bar follow it.
                    rootPath = rootPath + file.getName() + File.separator;
                    presenter.getFileList(DeviceUtils.getUsbStoragePath(getContext()) + rootPath);
                    filePathAdapter.setPath(rootPath);
                }
            }

            @Override
            public void OnLongClick() {
                // A long press goes through select(), so its effect depends on the current select
                // label.
                UDiskFileManagerFragment.this.select();
            }

        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                ((DeliveryActivity) getActivity()).switchDrawerLayout(true);
                break;

            case R.id.tv_transfer:
                // A successful send leaves for DestinationActivity; either way the selection is
                // reset afterwards.
                deliveryFiles();

                cancelStatus();
                fileListAdapter.initMap(); // 将文件位置设为false
                setEditStatus(FileListAdapter.NORMAL);
                break;

            case R.id.tv_cancel:

                cancelStatus();
                fileListAdapter.initMap(); // 将文件位置设为false
                setEditStatus(FileListAdapter.NORMAL);
                break;

            case R.id.tv_select:

                // Each tap goes through select(), which enters selection mode on the first tap and
                // selects all rows on the next.
                this.select();
                break;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The search text and DataManager's filter map narrow currentFiles. The result goes
            // only to the adapter, and searchText is then cleared.
            searchText = data.getStringExtra("search_text");
            fileListAdapter.updateData(FileFilterUtil.filterFiles(dataManager.getFilterMap(), currentFiles, searchText));
            searchText = "";
        }
    }

    @Override
    public void setEditStatus(int status) {
        // Selection mode is also entered by initTitle (paste mode), before initView creates the adapter.
        if (fileListAdapter != null)
        fileListAdapter.setStatus(status);
    }


    @Override
    public void deliveryFiles() {
        // A null selection is treated as the folder case and an empty one as nothing picked.
        // Otherwise the files are stored in the DataManager singleton for the next screen, and
        // DestinationActivity starts with rootPath under SOURCE_PATH.
        if (fileListAdapter.getSelectedFile() == null) {
            Toast.makeText(getActivity(), "暂不支持文件夹传送", Toast.LENGTH_SHORT).show();

        } else if (fileListAdapter.getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要传送的文件", Toast.LENGTH_SHORT).show();

        } else {
            dataManager.setDeliveryFiles(fileListAdapter.getSelectedFile());

            Intent intent = new Intent(getActivity(), DestinationActivity.class);
            intent.putExtra(SOURCE_PATH, rootPath);
            startActivity(intent);
        }
    }

    // 获取当前文件列表
    @Override
    public List<File> getCurrentFileList(){
        return currentFiles;
    }

    @Override
    public void startDelete() {
        // Deletes the selection and reports one result for the whole batch. The cancel label then
        // leaves selection mode, and the folder is reloaded.
        boolean del = DeleteFileUtil.delete(getSelectedFile());
        Toast.makeText(getContext(), del ? "删除成功" : "删除失败", Toast.LENGTH_SHORT).show();
        tvCancel.performClick();
        updateFileList();
    }

    @Override
    public List<File> getSelectedFile() {
        return fileListAdapter.getSelectedFiles();
    }

    @Override
    public boolean selectedAll() {
        boolean selectedAll;
        // With zero rows nothing is selected and false is returned; otherwise the adapter's own
        // result is passed back.
        if(fileListAdapter.getItemCount()<1){ // 没有列表时不做全选
            selectedAll = false;
        }else{
            selectedAll = fileListAdapter.selectedAll(); // 选择全部文件
        }

        return selectedAll;
    }


    // 处理返回按钮
    @Override
    public void onBackPressed() {
        File file = new File(rootPath);
        // In selection mode back only clears the selection. At the root it pops the top back-stack
        // entry and the activity forgets its current fragment. Deeper down, rootPath moves up one
        // folder.
        if(fileListAdapter.getStatus() == FileListAdapter.EDIT){
            // 处于选中状态清除选中
            tvCancel.performClick();
        }else{
            if (rootPath.equals(File.separator)) {
                getFragmentManager().popBackStack(null, 0);
                ((DeliveryActivity) getActivity()).setCurrentFragment(null);

            } else {
                // new File("/Books/Old/") gives getParent "/Books", so rootPath becomes "/Books/".
                // For "/Books/" the parent is "/" itself, kept as it is to avoid "//".
                if (file.getParent().equals(File.separator)) {
                    rootPath = File.separator;
                } else {
                    rootPath = file.getParent() + File.separator;
                }
                presenter.getFileList(DeviceUtils.getUsbStoragePath(getContext()) + rootPath);
                filePathAdapter.setPath(rootPath);
            }
        }

    }


    @Override
    public void updateFileList() {
        // Requests the current folder again, then redraws currentFiles through the same sort.
        presenter.getFileList(getCurrentFilePath());
        updateFileList(getCurrentFileList());
    }

    @Override
    public void updateFileList(List<File> fileList) {

        // sortSelect 0 to 3 picks name, type, size or date, with sortUpDown giving the direction.
        if(sortSelect == 0){ // 按名称、类型、大小、修改时间排序
            // Any other sortSelect value leaves the order unchanged, and no type filter or media
            // scan runs here.
            fileList = FileFilterUtil.orderByName(fileList,sortUpDown);
        }else if(sortSelect == 1){
            fileList = FileFilterUtil.orderByType(fileList,sortUpDown);
        }else if(sortSelect == 2){
            fileList = FileFilterUtil.orderBySize(fileList,sortUpDown);
        }else if(sortSelect == 3){
            fileList = FileFilterUtil.orderByDate(fileList,sortUpDown);
        }

        // 每次更新列表就记录当前的列表，空列表也记录
        currentFiles = fileList;
        // The sorted list is stored before display, so a later search filter starts from this
        // order.
        fileListAdapter.updateData(fileList);

        // An empty list also hides the drawer select button.
        if (fileList.size() > 0) {
            layoutTips.setVisibility(View.GONE); // 隐藏提示
            setBtnVisibility(View.VISIBLE); // 有文件列表就把按钮显现出来
            mBtnSelect.setVisibility(View.VISIBLE);
        } else {
            // 隐藏所有按钮，显示空文件夹提示
            mBtnSelect.setVisibility(View.GONE);
            setBtnVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText("空文件夹");
        }
    }


    // 更新筛选后的文件列表
    @Override
    public void updateFileListByFilter(List<File> fileList) {
        // Shows a filtered list without touching currentFiles, the tips or the buttons.
        fileListAdapter.updateData(fileList);
    }



    // 选择事件，配合长按和单击选择状态
    @Override
    public void select() {
        super.select();

        // In selection mode the cancel label is shown, and the select and transfer labels take the
        // accent color.
        tvCancel.setVisibility(View.VISIBLE);
        setEditStatus(FileListAdapter.EDIT);

        tvSelect.setTextColor(getResources().getColor(R.color.color_71a0ed));
        tvDelivery.setTextColor(getResources().getColor(R.color.color_71a0ed));

        // The label decides the step. While it still reads "选择", this call only enters selection
        // mode; once it is set to "全选" below, a further call selects every row.
        if (fileListAdapter != null && tvSelect.getText().toString().equals("全选")) {
            selectedAll();
        }
        tvSelect.setText("全选");
    }



    @Override
    public void cancelStatus() {
        super.cancelStatus();
        // Back to the label select() starts from, so the next long press selects only its row.
        tvSelect.setText("选择");
        // Skipped while the adapter is null, that is, before initView has created it.
        if (fileListAdapter != null) {
            fileListAdapter.initMap();
            setEditStatus(FileListAdapter.NORMAL);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getCurrentFilePath() {
        // USB storage root from DeviceUtils plus rootPath; updateFileList() reloads from it.
        return DeviceUtils.getUsbStoragePath(getContext()) + rootPath;
    }

    @Override
    protected void doingFresh(){

    }

    @Override
    protected void finishFresh(){
        // A finished refresh reloads the current folder; doingFresh has nothing to do.
        updateFileList();
    }

}
