/*
 * Lists ApplicationBean entries with an icon, a name and an install button. The button's text and
 * enabled state depend on whether the bean's package name is among the installed non-system
 * packages. That package list is read from the PackageManager in the constructor and again by
 * updateInstalledList, which rebinds every row. addALL replaces the shown beans, and a tap on the
 * button is passed to the listener with the bean and position.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ApplicationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description :已安装用户应用adapter
 */
public class UserAppAdapter extends RecyclerView.Adapter {
    /**
     * Null until addALL gets a non-empty list; getItemCount treats null as zero rows.
     */
    private List<ApplicationBean> applicationBeans;
    private Context mContext = null;
    private RecyclerOnItemClickListener<ApplicationBean> listener;

    /**
     * Read at bind time, so set it before rows are bound, or those rows get no button handler.
     */
    public void setListener(RecyclerOnItemClickListener<ApplicationBean> listener) {
        this.listener = listener;
    }

    public UserAppAdapter(Context context) {
        mContext = context;
        // A snapshot taken once; it goes stale after an install until updateInstalledList runs.
        appNameList = getInstalledAppsName();
    }

    public void updateInstalledList() {
        appNameList = getInstalledAppsName();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false keeps the layout's params without adding the
        // view yet.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_user_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ApplicationBean applicationBean = applicationBeans.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.ivAPPIcon.setImageDrawable(applicationBean.getIcon());
        viewHolder.tvAppName.setText(applicationBean.getName());
        //判断当前应用是否已安装
        if (appNameList.contains(applicationBean.getPackageName())) {
            viewHolder.btnInstall.setText("已安装");
            viewHolder.btnInstall.setEnabled(false);
        } else {
            viewHolder.btnInstall.setText("安装");
            viewHolder.btnInstall.setEnabled(true);
        }

        if (listener != null) {
            viewHolder.btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index this row had when it was bound.
                    listener.onItemClick(holder, applicationBean, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return applicationBeans == null ? 0 : applicationBeans.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView btnInstall;

        private ImageView ivAPPIcon;

        private TextView tvAppName;

        public ViewHolder(View itemView) {
            super(itemView);
            btnInstall = (TextView) itemView.findViewById(R.id.btn_install);
            ivAPPIcon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            tvAppName = (TextView) itemView.findViewById(R.id.tv_app_name);
        }
    }

    private List<String> appNameList;
    /**
     * Collects the package names of installed packages that lack the system flag, in the order the
     * PackageManager returns them.
     */
    public List<String> getInstalledAppsName() {
        List<String> appNameList = new ArrayList<>();
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // 去除系统应用
            if (!isSystemApp(p)) {
                appNameList.add(p.packageName);
            }
        }
        return appNameList;
    }

    // 判断是否为系统apk
    public boolean isSystemApp(PackageInfo pInfo) {
        // True when the FLAG_SYSTEM bit is set in the package's application flags.
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * A null or empty list is ignored and the current rows stay. Otherwise the rows are replaced
     * by a fresh copy, so later changes to the caller's list do not alter the adapter's.
     */
    public void addALL(List<ApplicationBean> applicationBeanList) {
        if(applicationBeanList!=null &&applicationBeanList.size()>0){
            applicationBeans = new ArrayList<ApplicationBean>();
            applicationBeans.addAll(applicationBeanList);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list but keeps the object, and refreshes even when no list was ever set.
     */
    public void clear() {
        if (applicationBeans != null)
            applicationBeans.clear();
        notifyDataSetChanged();
    }
}
