/*
 * Shows a directory path as a horizontal row of text labels: a fixed first label, then one label
 * per path segment. A click on a label reports a shortened path. pathArray keeps the labels under
 * keys 0 to n in display order. initView rebuilds it from rootPath, updateViews re-adds those
 * labels as children, and initListener then binds a click handler to each. A click drops every
 * label after the clicked one and passes the remaining segments, joined by separators, to the
 * OnPathClickListener.
 */
package com.norlenia.ubackup.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * @desc 文件路径栏
 */
public class FilePathLinearLayout extends LinearLayout {
    private static final String TAG = FilePathLinearLayout.class.getSimpleName();
    private String rootPath = "/Android/data/com.norlenia.ubackup/backup/data/MyBackup";
    private SparseArray<TextView> pathArray = new SparseArray<>();
    private Context mContext;
    private OnPathClickListener listener;

    public FilePathLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(HORIZONTAL);
        initView();
        initListener();
    }

    public void setListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public FilePathLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * 首次加载
     */
    private void initView() {
        // Drops the first character, so a path must start with a slash or its first segment loses
        // a letter.
        rootPath = rootPath.substring(1);
        String[] subPath = rootPath.trim().split("/");

        //首页
        TextView rootLabel = new TextView(mContext);
        rootLabel.setText("内部存储");
        addView(rootLabel);
        pathArray.clear();
        pathArray.put(0, rootLabel);

        //子路径
        for (int i = 0; i <subPath.length ; i++) {
            TextView tvPath = new TextView(mContext);
            tvPath.setText(subPath[i]);
            pathArray.put(i+1, tvPath);
        }
        updateViews();
    }

    /**
     *更新
     */
    private void updateViews() {
        removeAllViews();
        for (int i = 0; i < pathArray.size(); i++) {
            addView(pathArray.get(i));
        }
    }

    /**
     * 添加监听
     */
    private void initListener() {
        final int pathlength = pathArray.size();
        // Listeners go on the views built by the last initView (construction or setPath). The
        // clicked index and the count are captured when the listener is created.
        for (int i = 0; i < pathlength; i++) {
            final int finalI = i;
            pathArray.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is called without a null check, so setListener must run before any
                    // label can be clicked.
                    listener.onClick(updatePath(finalI, pathlength));
                }
            });

        }
    }

    /**
     * 设置路径
     * @param path
     */
    public void setPath(String path){
        // Rebuilds every label and click handler from the new path; the previous labels are
        // discarded.
        rootPath = path;
        initView();
        initListener();
    }

    /**
     * 获取当前需要显示的路径信息
     * @param index
     * @return
     */
    private String updatePath(int index, int pathLength) {
        if(index>pathLength)
            return "";
        //index是当前点击的位置
        pathArray.removeAtRange(index+1, pathLength-index-1);
        updateViews();
        StringBuilder builder = new StringBuilder();
        builder.append(File.separator);
        for (int i = 1; i < pathArray.size(); i++) {
            builder.append(pathArray.get(i).getText().toString());
            builder.append(File.separator);
        }
        return builder.toString();
    }

    public interface OnPathClickListener{
        /**
         * 当前点击是路径
         * @param path
         */
        void onClick(String path);
    }
}
