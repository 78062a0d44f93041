/*
 * Supplies RecyclerView rows for files built from ChildItemBean paths, showing name, size and
 * icon, and tracks selection per position in a map that is rebuilt whenever the data is replaced.
 * A static status switches every instance between normal mode, where a row tap goes to the
 * listener, and edit mode, where taps toggle the row's checkbox. A long press enters edit mode and
 * selects the pressed row. When a RecentFragment is supplied, each selection change is mirrored
 * into its selected-file list and title count. At most four rows show until setExpand is called.
 */
package com.norlenia.ubackup.recent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentFileListAdapter extends RecyclerView.Adapter {
    /**
     * Static, so every adapter instance shares one status; setStatus on any instance changes how
     * all of them bind rows.
     */
    public static int status = RecentFileListAdapter.NORMAL;
    public static final int NORMAL = 74;
    public static final int EDIT = 486;
    private Context mContext;
    public static final int SELECTED_MODE = 411;
    public static final int DELIVERY_MODE = 550;
    /**
     * DELIVERY_MODE hides checkboxes and makes updateData keep only directories; other modes get
     * no special branch here.
     */
    private int mode;
    private boolean mOpen = false;
    private List<File> mFileList;
    /**
     * Keys are positions 0..n-1 of mFileList, set by initMap; the loops below read them by index.
     */
    private Map<Integer, Boolean> selectMap;
    private boolean isSelectedAll = false;
    private OnItemClickListener listener;
    /**
     * Null when built with the two-argument constructor; every use below is guarded.
     */
    private RecentFragment mFragment;

    public RecentFileListAdapter(Context context, int selectMode) {
        mContext = context;
        mFileList = new ArrayList<>();
        selectMap = new HashMap<>();
        mode = selectMode;
    }

    public RecentFileListAdapter(Context context, RecentFragment fragment, int selectMode) {
        mContext = context;
        mFragment = fragment;
        mFileList = new ArrayList<>();
        selectMap = new HashMap<>();
        mode = selectMode;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recent_file_list, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Binds the row from mFileList at this position. The click handlers capture this position, so
     * they act on the position the row had when it was bound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((FileViewHolder) holder).tvFileName.setText(mFileList.get(position).getName());

        // Directories show an empty size field.
        if (mFileList.get(position).isFile()) {
            ((FileViewHolder) holder).tvFileSize.setText(FileUtil.getFileSize(mFileList.get(position)));
        } else {
            ((FileViewHolder) holder).tvFileSize.setText("");
        }
        ((FileViewHolder) holder).ivFileImg.setImageDrawable(FileUtil.getFileDrawable(mContext, mFileList.get(position)));

        // In NORMAL status each bind clears every selection flag, so returning to normal drops all
        // checks. DELIVERY_MODE hides the checkbox further down whatever the status.
        if (status == NORMAL) {
            resetSelectMap();
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        } else if (status == EDIT) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.VISIBLE);
            if (AppUtils.isPocketDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                ((FileViewHolder) holder).cbSelect.setButtonTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colorBackgroundTint)));
            }
        }
        // selectMap.get gives null for a position with no entry, and unboxing it for setChecked
        // throws; the catch leaves the checkbox as it was.
        try {
            ((FileViewHolder) holder).cbSelect.setChecked(selectMap.get(position));
        }catch (NullPointerException e){
            Log.e("nimei","NullPointerException selectMap RecentFileAdapter");
        }


        ((FileViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit status a row tap is routed through the checkbox handler, so both paths
                // toggle selection the same way.
                if (status == NORMAL) {
                    listener.OnClick(position, mFileList.get(position));
                } else {
                    ((FileViewHolder) holder).cbSelect.callOnClick();
                }
            }
        });

        ((FileViewHolder) holder).cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Unchecking clears isSelectedAll at once; checking recomputes it by scanning
                    // every entry. A missing entry throws on unboxing and the toggle is skipped,
                    // but the title count below is still refreshed.
                    if (selectMap.get(position)) {
                        selectMap.put(position, false);
                        if (mFragment != null){
                            mFragment.rmSelectedFile(mFileList.get(position));
                        }
                        isSelectedAll = false;
                        ((FileViewHolder) holder).cbSelect.setChecked(false);
                    } else {
                        selectMap.put(position, true);
                        checkSelectedAll();
                        ((FileViewHolder) holder).cbSelect.setChecked(true);
                        if (mFragment != null){
                            mFragment.addSelectedFile(mFileList.get(position));
                        }
                    }
                }catch (NullPointerException e){
                    Log.e("nimei",e.toString());
                }
                if (mFragment != null){
                    mFragment.setTvTitle(getSelectedFiles().size());
                }
            }
        });
        if (mode == DELIVERY_MODE){
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        }

        ((FileViewHolder) holder).view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Ignored when already in edit status; otherwise edit status is set for all
                // instances before the pressed row is marked and handed to the fragment.
                if (status != EDIT) {
                    listener.OnLongClick();
                    setStatus(EDIT);

                    selectMap.put(position, true);
                    if (mFragment != null){
                        mFragment.addSelectedFile(mFileList.get(position));
                    }
                    ((FileViewHolder) holder).cbSelect.setChecked(true);
                }
                return true;
            }
        });
    }

    /**
     * Scans keys 0..size-1, relying on the contiguous keys initMap creates; the first false entry
     * ends the scan.
     */
    private void checkSelectedAll() {
        for (int i = 0; i < selectMap.size(); i++) {
            if (!selectMap.get(i)) {
                isSelectedAll = false;
                return;
            }
        }
        isSelectedAll = true;
    }

    public Map<Integer, Boolean> getSelectMap() {
        return selectMap;
    }

    /**
     * 获取选中的文件，如果有文件夹则返回null
     */
    public List<File> getSelectedFile(){
        List<File> selectedFileList = new ArrayList<>();
        // Stops at the first selected directory, so a selection containing any directory yields
        // null, while no selection yields an empty list.
        for (int i = 0; i < selectMap.size(); i++) {
            if (selectMap.get(i)){
                if (mFileList.get(i).isDirectory()){
                    return null;
                }
                selectedFileList.add(mFileList.get(i));
            }
        }
        return selectedFileList;
    }

    public List<File> getSelectedFiles(){
        List<File> selectedFileList = new ArrayList<>();
        // If a key is missing, unboxing throws and the list gathered up to that position is
        // returned.
        try {
            for (int i = 0; i < selectMap.size(); i++) {
                if (selectMap.get(i)){
                    selectedFileList.add(mFileList.get(i));
                }
            }
        }catch (NullPointerException e){
            Log.e("nimei","e="+e);
        }
        return selectedFileList;
    }

    /**
     * Writes the shared static field, sets the fragment title to 1, then rebinds; a switch to
     * NORMAL clears the selection through onBindViewHolder.
     */
    public void setStatus(int status) {
        RecentFileListAdapter.status = status;
        if (mFragment != null){
            mFragment.setTvTitle(1);
        }
        notifyDataSetChanged();
    }

    public int getStatus() {
        return status;
    }


    /**
     * Toggles between all selected and none selected and returns the new state. Example: with
     * three entries and isSelectedAll false, all three become true, the title shows 3 and true is
     * returned; the next call clears them, shows 0 and returns false. An empty map returns false
     * and changes nothing.
     */
    public boolean selectedAll() {
        if (selectMap.size() == 0){
            return false;
        }

        if (!isSelectedAll) {
            for (int i = 0; i < selectMap.size(); i++) {
                selectMap.put(i, true);
            }
            if (mFragment != null){
                mFragment.setTvTitle(selectMap.size());
            }
        } else {
            for (int i = 0; i < selectMap.size(); i++) {
                selectMap.put(i, false);
            }
            if (mFragment != null){
                mFragment.setTvTitle(0);
            }
        }
        isSelectedAll = !isSelectedAll;
        notifyDataSetChanged();
        return isSelectedAll;
    }

    @Override
    public int getItemCount() {
        int count;
        // Example: 10 files give 4 rows when collapsed and 10 when expanded; 3 files give 3 either
        // way.
        if (mFileList == null || mFileList.size() == 0) {
            count = 0;
        } else if (mFileList.size() > 4) {
            if (mOpen) {
                count = mFileList.size();
            } else {
                count = 4;
            }
        } else {
            count = mFileList.size();
        }
        return count;
    }

    public void updateData(List<ChildItemBean> childItemBeans) {
        List<File> fileList = new ArrayList<>();
        // A null argument keeps the current list and map untouched.
        if (childItemBeans == null) {
            return;
        }
        for (ChildItemBean bean : childItemBeans) {
            File file = new File(bean.getPath());
            fileList.add(file);
        }
        mFileList = fileList;
        // Filtering runs before initMap so map keys match the filtered positions.
        if (mode == DELIVERY_MODE){
            getDirectory();
        }
        initMap();
        notifyDataSetChanged();
    }

    /**
     * 获取目录
     */
    private void getDirectory() {
        // Walks backwards so a removal does not shift indexes not yet visited.
        for (int i = mFileList.size() - 1; i >= 0; i--) {
            if (!mFileList.get(i).isDirectory()) {
                mFileList.remove(i);
            }
        }
    }

    /**
     * Clears first so no key from a longer previous list survives.
     */
    public void initMap() {
        selectMap.clear();
        if (mFileList.size() == 0){
            return;
        }
        // Every position of the new list gets an entry, checked only if the fragment still holds
        // that file in its selection.
        for (int i = 0; i < mFileList.size(); i++) {
            selectMap.put(i, mFragment != null && mFragment.getSelectedFile().contains(mFileList.get(i)));
        }
    }

    /**
     * Neither this nor resetSelectMap notifies the adapter, updates isSelectedAll or informs the
     * fragment; the view changes only on a later rebind.
     */
    public void selectAllMap() {
        if (selectMap == null || selectMap.size() == 0){
            return;
        }
        for (int i = 0; i < selectMap.size(); i++) {
            selectMap.put(i, true);
        }
    }

    public void resetSelectMap() {
        if (selectMap == null || selectMap.size() == 0){
            return;
        }
        for (int i = 0; i < selectMap.size(); i++) {
            selectMap.put(i, false);
        }
    }

    /**
     * Lifts the four-row cap in getItemCount; setClose restores it.
     */
    public void setExpand() {
        mOpen = true;
        notifyDataSetChanged();
    }

    public void setClose() {
        mOpen = false;
        notifyDataSetChanged();
    }

    public void update(){
        notifyDataSetChanged();
    }


    /**
     * Holds the row view and its child views, looked up once by id.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView tvFileName;
        private TextView tvFileLastTime;
        private TextView tvFileSize;
        private ImageView ivFileImg;
        private CheckBox cbSelect;

        public FileViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            ivFileImg = itemView.findViewById(R.id.iv_file_img);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }

    /**
     * OnClick fires only for taps in NORMAL status; OnLongClick fires when a long press enters
     * edit status. Both are called without a null check, so setListener must be called before rows
     * are tapped.
     */
    public interface OnItemClickListener {
        public void OnClick(int position, File file);

        public void OnLongClick();
    }
}
