/*
 * Shows the device's pictures grouped by date in a vertical list, one row per date.
 * preloadDataInThread fills the date list and the per-date picture map, and OnLoadDataFinish hands
 * both to the TimeGalleryAdapter. Tapping a thumbnail outside edit mode records the on-screen
 * rectangles of that row's thumbnails and opens the GPreviewBuilder viewer at the tapped index.
 * select toggles the adapter between normal and edit (multi-select) modes. transfer passes the
 * checked files to UploadFileManager and starts UploadManagerService.
 */
package com.norlenia.ubackup.modules.gallery;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.bean.PictureInfo;
import com.norlenia.ubackup.fragment.BaseLoadDataFragment;
import com.norlenia.ubackup.modules.gallery.adapter.TimeGalleryAdapter;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.widget.AutoWrapLinearLayout;

import java.util.List;
import java.util.Map;

public class TimeGalleryFragment extends BaseLoadDataFragment {

    private DataManager dataManager;
    private RecyclerView mRvTimeGallery;
    private TimeGalleryAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Filled by preloadDataInThread and read by OnLoadDataFinish: dateList sets the row order, and
     * pictureMap holds each date's pictures under that date string.
     */
    private List<String> dateList;
    private Map<String, List<PictureInfo>> pictureMap;
    private PictureManager manager;

    @Override
    protected int getResId() {
        return R.layout.fragment_time_gallery;
    }

    @Override
    protected void initView() {
        mRvTimeGallery = (RecyclerView) root.findViewById(R.id.recycler_view);
        adapter = new TimeGalleryAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        mRvTimeGallery.setLayoutManager(layoutManager);
        mRvTimeGallery.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        adapter.setOnInnerItemListener(new TimeGalleryAdapter.OnItemClickListener() {
            @Override
            public void OnInnerItemClick(int timePosition, int itemPosition, List<GalleryViewInfo> datas) {
                // datas is the same list the adapter returns from getGalleryViewInfoList, so
                // bounds set here reach the preview started on the next line.
                computeBoundsBackward(timePosition, datas);
                GPreviewBuilder.from(TimeGalleryFragment.this)
                        .setData(adapter.getGalleryViewInfoList())
                        .setCurrentIndex(itemPosition)
                        .setType(GPreviewBuilder.IndicatorType.Number)
                        .start();
            }
        });
    }

    /**
     * compute every imageView's on-screen bounds
     */
    private void computeBoundsBackward(int timePosition, List<GalleryViewInfo> mImageInfo) {
        // findViewByPosition returns null when the row is not laid out. The bounds then stay
        // unset, but the preview still opens.
        View itemView = layoutManager.findViewByPosition(timePosition);
        if(itemView != null)
        {
            AutoWrapLinearLayout autoWrapLinearLayout = (AutoWrapLinearLayout) itemView.findViewById(R.id.auto_wrap_layout);
            // Child i of the row's layout and entry i of mImageInfo come from the same picture
            // list in the same order, so an index names the same picture in both.
            for (int i = 0; i < autoWrapLinearLayout.getChildCount(); i++) {
                Rect bounds = new Rect();
                View thumbView = autoWrapLinearLayout.getChildAt(i);
                // Fills bounds with the visible part of the thumbnail in window coordinates. A
                // thumbnail partly scrolled off screen gets a clipped rectangle.
                thumbView.getGlobalVisibleRect(bounds);
                mImageInfo.get(i).setBounds(bounds);
            }
        }
    }

    @Override
    protected void preloadDataInThread() {
        manager = PictureManager.getInstance();
        dataManager = DataManager.getInstance();
        dateList = manager.getDateList(getActivity());
        pictureMap = manager.getPictureByTime(getActivity());
    }

    @Override
    protected void OnLoadDataFinish() {
        adapter.update(dateList, pictureMap);
    }

    /**
     * adapter对外方法
     */
    public TimeGalleryAdapter getAdapter() {
        // Lets the host reach the adapter, for example to read its status.
        return adapter;
    }

    /**
     * adapter对外方法
     */
    public void transfer() {
        // Edit mode ends before the selection is checked, so even an empty selection that shows
        // the toast leaves the list in normal mode.
        adapter.setStatus(TimeGalleryAdapter.NORMAL);
        if (adapter.getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要传送的图片", Toast.LENGTH_SHORT).show();
        } else {
            // The files go through the UploadFileManager singleton; the intent itself carries no data.
            UploadFileManager.getInstance(getActivity()).addShouldUploadFiles(adapter.getSelectedFile());
            Intent intent = new Intent(getActivity(), UploadManagerService.class);
            getActivity().startService(intent);
            // Clears every check mark after the files are queued, so the next transfer starts with
            // nothing selected.
            adapter.initMap();
        }
    }

   /**
     * adapter对外方法
     */
    public void select() {
        // Each call flips the mode. The initMap below clears the selection when entering edit mode
        // and when leaving it.
        if (adapter.getStatus() == TimeGalleryAdapter.NORMAL) {
            adapter.setStatus(TimeGalleryAdapter.EDIT);
        } else {
            adapter.setStatus(TimeGalleryAdapter.NORMAL);
        }
        adapter.initMap();
    }
}
