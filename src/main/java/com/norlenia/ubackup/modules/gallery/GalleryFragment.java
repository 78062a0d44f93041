/*
 * Shows the device's image albums in a two-column grid. preloadDataInThread fills mBucketList, and
 * OnLoadDataFinish then hands that list to the adapter, so the preload must have run first.
 * Tapping an album opens GalleryListActivity for it with request code 1. When that activity comes
 * back with result 3, which it sets after a successful crop, the host activity is also given
 * result 3 and finished, which passes the outcome one level further up.
 */
package com.norlenia.ubackup.modules.gallery;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.BucketInfo;
import com.norlenia.ubackup.fragment.BaseLoadDataFragment;
import com.norlenia.ubackup.modules.gallery.adapter.BucketAdapter;

import java.util.List;

public class GalleryFragment extends BaseLoadDataFragment {
    private RecyclerView mRvBucket;
    private BucketAdapter adapter;
    private PictureManager pictureManager;
    private List<BucketInfo> mBucketList;
    /**
     * Read only when an album is tapped, so the value must be set through
     * setIsFormHeaderIconActivity before then. It is forwarded to GalleryListActivity as an extra.
     */
    private boolean isFormHeaderIconActivity;
    private ImageView ivGallery;

    @Override
    protected int getResId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected void initView() {
        mRvBucket = (RecyclerView) root.findViewById(R.id.recycler_view);
        ivGallery = (ImageView) root.findViewById(R.id.iv_gallery);

        adapter = new BucketAdapter(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mRvBucket.setLayoutManager(layoutManager);
        mRvBucket.setAdapter(adapter);

    }

    @Override
    protected void initListener() {
        adapter.setOnItemClickListener(new BucketAdapter.OnItemClickListener() {
            @Override
            public void OnClick(String bucketName, int position) {
                Intent intent = new Intent(getActivity(), GalleryListActivity.class);
                intent.putExtra("bucketName", bucketName);
                intent.putExtra("isFormHeaderIconActivity", isFormHeaderIconActivity);
                // Request code 1 is the value onActivityResult matches on when the album screen
                // returns.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void preloadDataInThread() {
        pictureManager = PictureManager.getInstance();
        mBucketList = pictureManager.getAllBuckets(getActivity());
    }

    @Override
    protected void OnLoadDataFinish() {
        adapter.updateData(mBucketList);

        Glide.with(this)
                .load(R.drawable.ic_gallery)
                .into(ivGallery);

        ViewGroup layoutTips = (ViewGroup)root.findViewById(R.id.layout_tips);
        ImageView ivTips = (ImageView)root.findViewById(R.id.iv_tips);
        TextView tvTips = (TextView)root.findViewById(R.id.tv_tips);

        // An empty album list shows the tips layout with the no-images icon and text instead of
        // the grid. Any album hides the tips again.
        if (mBucketList.size() > 0) {
            layoutTips.setVisibility(View.GONE);
        } else {
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText("没有图片文件");
        }
    }

    public void setIsFormHeaderIconActivity(boolean b) {
        isFormHeaderIconActivity = b;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both values must match: the request code from the album tap and result 3 from a
        // completed crop. Any other return, such as a plain back press, leaves this screen open.
        if (requestCode == 1 && resultCode == 3) {
            Intent i = new Intent();
            getActivity().setResult(3, i);
            getActivity().finish();
        }
    }
}
