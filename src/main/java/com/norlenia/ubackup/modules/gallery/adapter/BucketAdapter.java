/*
 * Lists picture buckets, one row per BucketInfo, showing the bucket name, its picture total, and a
 * cover image loaded with Glide. updateData swaps in a new list and redraws every row. Tapping a
 * row sends the bucket name and row position to the listener registered with
 * setOnItemClickListener.
 */
package com.norlenia.ubackup.modules.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.BucketInfo;

import java.util.List;

public class BucketAdapter extends RecyclerView.Adapter {

    private OnItemClickListener onItemClickListener;
    private List<BucketInfo> mBucketList;
    private Context mContext;

    public BucketAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.item_bucket, parent, false);
        return new BucketViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((BucketViewHolder) holder).mTvBucketName.setText(mBucketList.get(position).getBucketName());
        ((BucketViewHolder) holder).mTvBucketNumber.setText(mBucketList.get(position).getTotal() + "");
        Glide.with(mContext).load(mBucketList.get(position).getPicture()).into(((BucketViewHolder) holder).mIvBucket);
        ((BucketViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the bucket name together with the position captured when this row was
                // bound.
                onItemClickListener.OnClick(mBucketList.get(position).getBucketName(), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Before the first updateData the list is null, so the adapter reports zero rows.
        return null == mBucketList ? 0 : mBucketList.size();
    }

    class BucketViewHolder extends RecyclerView.ViewHolder {

        View view;
        ImageView mIvBucket;
        TextView mTvBucketName;
        TextView mTvBucketNumber;


        public BucketViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            mIvBucket = ((ImageView) itemView.findViewById(R.id.iv_bucket_img));
            mTvBucketName = ((TextView) itemView.findViewById(R.id.tv_bucket_name));
            mTvBucketNumber = ((TextView) itemView.findViewById(R.id.tv_bucket_number));
        }
    }


    /**
     * 更新数据
     */
    public void updateData(List<BucketInfo> mBucketList) {
        // The caller's list is kept by reference, and every row is redrawn.
        this.mBucketList = mBucketList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void OnClick(String bucketName, int position);
    }

}
