/*
 * Lists the pictures of one album in a four-column grid. The same taps lead either to a
 * full-screen preview and upload or to cropping one image as a header icon. The album name and
 * mode flag come from the launching intent. preloadDataInThread queries that album through
 * PictureManager, and OnLoadDataFinish fills the adapter and title. In header-icon mode a tap
 * starts a crop, and a successful crop finishes with result 3 for the caller. In the other mode a
 * tap opens the preview, while a long press or the transfer button enters EDIT for multi-select.
 * Submitting queues the selected files on UploadFileManager and starts UploadManagerService.
 */
package com.norlenia.ubackup.modules.gallery;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.BaseLoadDataActivity;
import com.norlenia.ubackup.bean.PictureInfo;
import com.norlenia.ubackup.modules.gallery.adapter.GalleryAdapter;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.BitmapUtil;
import com.norlenia.ubackup.util.SpaceItemDecoration;
import com.norlenia.ubackup.util.ToastUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

public class GalleryListActivity extends BaseLoadDataActivity implements View.OnClickListener {
    private RecyclerView mRvGallery;
    private ImageButton mIvBack;
    private GalleryAdapter adapter;
    private PictureManager pictureManager;
    private DataManager dataManager;
    private List<PictureInfo> pictureList;
    private TextView mTvTitle;
    private TextView mTvTransfer;
    private GridLayoutManager layoutManager;
    private String bucketName;
    /**
     * When true, the transfer button is hidden, a tap crops instead of previewing, and long
     * presses do nothing.
     */
    private boolean isFormHeaderIconActivity;

    @Override
    protected int getResId() {
        return R.layout.activity_gallery_list;
    }

    @Override
    protected void initView() {
        // Later used as the exact album filter in preloadDataInThread and as the screen title.
        bucketName = getIntent().getStringExtra("bucketName");
        isFormHeaderIconActivity = getIntent().getBooleanExtra("isFormHeaderIconActivity", false);
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mTvTransfer = (TextView)findViewById(R.id.tv_transfer);
        if (isFormHeaderIconActivity) {
            mTvTransfer.setVisibility(View.GONE);
        }
        mRvGallery = (RecyclerView) findViewById(R.id.recycler_view);
        mIvBack = (ImageButton)findViewById(R.id.btnBack);

        adapter = new GalleryAdapter(this);
        layoutManager = new GridLayoutManager(this, 4);
        mRvGallery.setLayoutManager(layoutManager);                          //网格布局
        mRvGallery.addItemDecoration(new SpaceItemDecoration(3, 4)); //添加间隔
        mRvGallery.setHasFixedSize(true);                                //设置规定大小
        mRvGallery.setAdapter(adapter);                                  //设置适配器
    }

    @Override
    protected void initListener() {
        mIvBack.setOnClickListener(this);
        mTvTransfer.setOnClickListener(this);

        adapter.setListener(new BaseRVAdapter.OnItemClickListener<PictureInfo>() {
            @Override
            public void OnClick(int position, PictureInfo data) {
                if (isFormHeaderIconActivity) {
                    // The crop outcome comes back to onActivityResult under UCrop.REQUEST_CROP.
                    BitmapUtil.startCrop(Uri.fromFile(new File(data.getPath())), GalleryListActivity.this);
                } else {
                    // Thumbnail screen rectangles are stored on the preview entries before the
                    // preview opens, starting at the first visible grid position.
                    computeBoundsBackward(layoutManager.findFirstVisibleItemPosition());
                    GPreviewBuilder
                            .from(GalleryListActivity.this)
                            .setData(adapter.getGalleryViewInfoList())
                            .setCurrentIndex(position)
                            .setType(GPreviewBuilder.IndicatorType.Number)
                            .start();
                }
            }

            @Override
            public void OnLongClick(int position, PictureInfo data) {
                // Only the normal mode can enter EDIT; the button label switches to the upload
                // wording so the next press submits.
                if (!isFormHeaderIconActivity) {
                    adapter.setStatus(GalleryAdapter.EDIT);
                    mTvTransfer.setText("上传");
                }
            }
        });
    }

    /**
     * Stores the on-screen rectangle of each thumbnail from the given position to the end of the
     * preview list. Positions without a laid-out view get an empty Rect, and entries before the
     * start keep their old bounds. Example: 100 pictures, start 8, views laid out for 8 to 27:
     * entries 8 to 27 get real rectangles and 28 to 99 get empty ones.
     */
    private void computeBoundsBackward(int firstCompletelyVisiblePos) {
        for (int i = firstCompletelyVisiblePos; i < adapter.getGalleryViewInfoList().size(); i++){
            View itemView = layoutManager.findViewByPosition(i);
            Rect bounds = new Rect();
            // findViewByPosition returns null for positions that have no attached view, such as
            // rows scrolled off screen.
            if (itemView != null){
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_img);
                thumbView.getGlobalVisibleRect(bounds);
            }
            adapter.getGalleryViewInfoList().get(i).setBounds(bounds);
        }
    }

    @Override
    protected void preloadDataInThread() {
        pictureManager = PictureManager.getInstance();
        dataManager = DataManager.getInstance();
        pictureList = pictureManager.getPictureByBucket(this, bucketName);
    }

    @Override
    protected void OnLoadDataFinish() {
        mTvTitle.setText(bucketName);
        adapter.update(pictureList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.tv_transfer:
                // Pressing while in status NORMAL only switches to EDIT and relabels the button.
                // Pressing in any other status always switches back to NORMAL and then submits the
                // selection.
                if (adapter.getStatus() == GalleryAdapter.NORMAL) {
                    adapter.setStatus(GalleryAdapter.EDIT);
                    mTvTransfer.setText("上传");
                } else {
                    adapter.setStatus(GalleryAdapter.NORMAL);
                    mTvTransfer.setText("选择");
                    // The status is already back to NORMAL here. An empty selection therefore ends
                    // with just a toast, and the user must press again to re-enter EDIT.
                    if (adapter.getSelectedFile().size() == 0) {
                        Toast.makeText(this, "请选择要传送的图片", Toast.LENGTH_SHORT).show();
                    } else {
                        // The files are queued before the service is started, so the service has
                        // work when it begins. initMap afterwards resets the selection for the
                        // next round.
                        UploadFileManager.getInstance(getBaseContext()).addShouldUploadFiles(adapter.getSelectedFile());
                        Intent intent = new Intent(this, UploadManagerService.class);
                        startService(intent);
                        adapter.initMap();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In status EDIT, the first back press only leaves that status and clears the selection.
        // The next press closes the screen.
        if (adapter.getStatus() == GalleryAdapter.EDIT) {
            adapter.setStatus(GalleryAdapter.NORMAL);
            mTvTransfer.setText("选择");
            adapter.initMap();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished crop returns result 3 with an empty intent. GalleryFragment looks for this
        // value to close its own host as well.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Intent i = new Intent();
            setResult(3, i);
            finish();
        }

        // A crop error only shows a toast and keeps this screen open, so the user can pick another
        // image.
        if (resultCode == UCrop.RESULT_ERROR) {
            ToastUtils.showToast("设置失败");
        }
    }
}
