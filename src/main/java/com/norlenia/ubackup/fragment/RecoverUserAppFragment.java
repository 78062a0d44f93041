/*
 * Lists restorable user apps in a three-column grid and lets the user install each app's backed-up
 * APK by tapping it. onCreateView sets up the grid and adapter, starts a background thread that
 * fetches the list from the DataManager singleton, and registers a package broadcast receiver on
 * the host activity. The thread posts a message whose handler fills the adapter or shows the empty
 * tips. Package added, changed and removed broadcasts make the adapter refresh its installed state
 * until onDestroyView unregisters the receiver.
 */
package com.norlenia.ubackup.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.activity.adapter.UserAppAdapter;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class RecoverUserAppFragment extends Fragment {
    private View root;
    private List<ApplicationBean> userApps;
    private RecyclerView rvUserApps;
    private UserAppAdapter userAppAdapter;
    private DataManager dataManager;
    private LinearLayout empty_tips;
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    MyHandler mHandler = new MyHandler(this);
    private AppReceiver receiver;

    /**
     * Runs on the main thread after the load; the adapter already exists from initView, so this
     * only hands it the list or switches to the empty tips.
     */
    private void initData() {
        if (userApps.isEmpty()) {
            empty_tips.setVisibility(View.VISIBLE);
            rvUserApps.setVisibility(View.GONE);
        } else {
            userAppAdapter.addALL(userApps);
            empty_tips.setVisibility(View.GONE);
            rvUserApps.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_recover_user_data_select, container, false);
        // initView must come first: it creates userAppAdapter, which both the loader's handler and
        // the receiver use.
        initView();
        preloadDataInThread();
        registerInstalledReceiver();
        return root;
    }

    /**
     * Package broadcasts carry a package: URI, so the filter needs that data scheme to match them.
     * It is registered on the activity, and onDestroyView unregisters it there.
     */
    private void registerInstalledReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        receiver = new AppReceiver();
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Fetches the user apps off the main thread with the application context and then posts
     * MSG_PRELOAD_DATA_FINISHED; userApps is read only once that message is handled.
     */
    private void preloadDataInThread() {
        final Context appContext = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataManager = DataManager.getInstance();
                userApps = dataManager.getUserRecoverApps(appContext);
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    private void initView() {
        rvUserApps = (RecyclerView) root.findViewById(R.id.rv_user_app);
        empty_tips = (LinearLayout) root.findViewById(R.id.empty_tips);
        userAppAdapter = new UserAppAdapter(getContext());
        userAppAdapter.setListener(new RecyclerOnItemClickListener<ApplicationBean>() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder view, ApplicationBean applicationBean, int position) {
                //执行备份apk安装代码
                File file = new File(DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                        + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getRecoverAbsoluteFile());
                // The bean's recover path is appended as it is, so it must bring its own leading
                // separator.
                installApk(file);
            }
        });
        rvUserApps.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvUserApps.setAdapter(userAppAdapter);
        rvUserApps.addItemDecoration(new RecyclerItemDecoration(1));
        dataManager = DataManager.getInstance();
    }

    /**
     * Fills the list when the loader's message arrives; onDestroyView removes pending messages so
     * this cannot run after the view is gone.
     */
    class MyHandler extends Handler {
        WeakReference<Fragment> mWeakReference;

        public MyHandler(Fragment fragment) {
            mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    initData();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);

        if (mHandler != null) {
            // remove all Callback and Message
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Any added, changed or removed package refreshes the adapter's installed list; the intent's
     * package is not examined.
     */
    public class AppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            userAppAdapter.updateInstalledList();
        }
    }

    /**
     * Opens the package installer for file in a new task. From API 24 a file URI passed to another
     * app throws, so the file goes through the app's FileProvider authority with a read grant;
     * earlier versions pass the file URI directly.
     */
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(getContext(), "com.norlenia.ubackup.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        getActivity().startActivity(intent);
    }
}
