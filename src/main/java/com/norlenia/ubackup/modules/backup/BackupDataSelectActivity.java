/*
 * Lets the user pick apps and data to back up, checks that storage has room for them, then opens
 * BackupProgressActivity. onCreate shows a loading dialog while a worker thread resets the
 * DataManager lists, stores a new backup task, loads the system apps and posts a message. The
 * handler then attaches the tab pager on the main thread. The backup button collects the checked
 * entries, stores the backup name and path in the DataManager singleton, and sizes the selection
 * in an AsyncTask. Refusing the contacts permission closes the screen.
 */
package com.norlenia.ubackup.modules.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.adapter.BackupViewPagerAdapter;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.TabLayoutUtil;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisProgressDialog;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 备份页面，可以选择应用和数据
 */
public class BackupDataSelectActivity extends BaseActivity {

    public static final String TAG = "RecoverDataSel";

    private ViewPager mViewPager;

    private BackupViewPagerAdapter adapter;

    private TabLayout mTabLayout;

    private List<ApplicationBean> userApps; // 存储第三方应用的数据

    private List<ApplicationBean> fileApps; // 存储文件数据

    private Button btnBackup; // 备份按钮

    private ImageButton btnBack;

    private ProgressDialog progressDialog; // 加载显示转圈的对话框

    /**
     * Sent by the preload thread once systemApps is filled; it is the only message MyHandler acts
     * on.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;

    private DataManager dataManager;

    /**
     * Matched in onRequestPermissionsResult to pick out the contacts permission request made in
     * onCreate.
     */
    private static final int REQUEST_PERMISSION_CODE = 0;

    @SuppressLint("HandlerLeak")
    MyHandler mHandler = new MyHandler(this);

    private List<ApplicationBean> systemApps; // 存储系统应用的数据

    /**
     * Written by prepareBackup on the main thread and read by the space-check background task, so
     * it must be set before countSpace runs.
     */
    private List<ApplicationBean> checkedApps; // 三个标签页中选中的数据

    /**
     * Holds a path relative to the storage root; hasEnoughFreeSpace prepends the suggested storage
     * path before querying it.
     */
    private String backupPath;

    private AsyncTask<Object, Object, Boolean> countSpaceAsyncTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_data_select2);
        initView();
        // The permission request is made after loading starts, so a refusal can finish the
        // activity while the preload thread is still running.
        preloadDataInThread();
        //权限判断
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array means the request was interrupted rather than refused, so it
            // only logs and keeps the screen open.
            if (grantResults.length != 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "您阻止了应用读取联系人权限，无法使用备份功能", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Log.e("nimei", "获取权限");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages keeps a late MSG_PRELOAD_DATA_FINISHED from touching views
        // after destruction.
        if (null != mHandler) mHandler.removeCallbacksAndMessages(null);
        // dataManager is only assigned on the preload thread, so it can still be null here; the
        // catch swallows that case.
        try {
            dataManager.setSystemBackupApps(null);
            dataManager.setUserBackupApps(null);
        } catch (Exception e) {
        }
        if (null != systemApps) {
            systemApps.clear();
            systemApps = null;
        }
        if (null != userApps) {
            userApps.clear();
            userApps = null;
        }
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 开启一个线程来加载应用和文件的数据
     */
    private void preloadDataInThread() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载中...");
        progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                dataManager = DataManager.getInstance();

                // Clearing the cached lists first makes the following getters rebuild them for
                // this session instead of reusing data from an earlier visit.
                dataManager.setSystemBackupApps(null);
                dataManager.setUserBackupApps(null);

                String backupPath = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data/MyBackup";
                BackupTask task = ConfigManager.packageBackupTask(backupPath);
                DataManager.getInstance().setBackupTask(task);

                // systemApps is assigned on this worker thread and read later on the main thread.
                // The message sent below is what signals that it is ready.
                systemApps = dataManager.getSystemBackupApps(getApplicationContext());

                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    /**
     * 初始化主 View
     */
    private void initView() {
        mViewPager = findViewById(R.id.viewPager);
        mTabLayout = findViewById(R.id.tabLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBackup = findViewById(R.id.backup);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareBackup();
            }
        });

        // On pocket devices with API 21 or higher, the tint list is cleared so the custom drawable
        // shows in its own colours, with black text.
        if (AppUtils.isPocketDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnBackup.setBackground(getResources().getDrawable(R.drawable.bg_shape_button));
            btnBackup.setBackgroundTintList(null);
            btnBackup.setTextColor(Color.BLACK);
        }
    }

    /**
     * 点击 备份 按钮所调用的方法
     */
    private void prepareBackup() {
        // The tabs have no backup buttons of their own, so the lists of all three count: one
        // checked entry is enough to proceed, and the checked ones are what the space check sums.
        List<ApplicationBean> allApps = new ArrayList<>(systemApps);
        // This relies on systemApps already being loaded; the loading dialog is not cancelable, so
        // it stays up until the handler dismisses it.
        allApps.addAll(dataManager.getUserBackupApps(this));
        allApps.addAll(dataManager.getFileBackupApps(this));
        // The true argument keeps only the checked entries, and the result decides both whether to
        // proceed and what the space check sums.
        checkedApps = dataManager.getApplicationBeans(allApps, true);
        boolean isSelect = !checkedApps.isEmpty();
        if (!isSelect) {
            Toast.makeText(this, "请选择一项进行备份", Toast.LENGTH_SHORT).show();
        } else {
            backupDate();
        }
    }

    /**
     * 备份数据，仅仅处理了路径
     */
    private void backupDate() {
        backupPath = "/Android/data/com.norlenia.ubackup";
        if (backupPath == null) {
            Toast.makeText(this, "请插入超级SIM卡！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The name and path go into DataManager rather than the intent, so the next screen can
        // read them from the singleton.
        String backupName = getString(R.string.my_backup);
        LogUtil.d(TAG, "backupDate: " + backupPath);
        dataManager.setBackupName(backupName);
        dataManager.setBackupPath(backupPath);
        countSpace();
    }

    @SuppressLint("StaticFieldLeak")
    private void countSpace() {
        ZeusisProgressDialog.Builder builder = new ZeusisProgressDialog.Builder();
        // The dialog has no buttons and ignores outside touches, so the user waits until
        // onPostExecute cancels it.
        final ZeusisProgressDialog zeusisProgressDialog = (ZeusisProgressDialog) builder.build(this);
        zeusisProgressDialog.noActionButton();
        zeusisProgressDialog.setProgressText(getString(R.string.count_space));
        zeusisProgressDialog.canceledOnTouchOutside(false);
        countSpaceAsyncTask = new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                zeusisProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // The one-second pause keeps the counting dialog visible even when the sum is
                    // instant. An interrupt only cuts the wait short.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each getSize is treated as megabytes. For example, checked sizes of 250.5 and
                // 49.5 sum to 300. Adding 100 gives 400, and 400 × 1024 × 1024 = 419430400 bytes
                // is the amount passed on.
                double totalSize = 0;
                for (ApplicationBean applicationBean : checkedApps) {
                    totalSize += applicationBean.getSize();
                }
                //额外预留100M的空间
                totalSize = (totalSize + 100.0) * 1024 * 1024;

                return hasEnoughFreeSpace(backupPath, (long) totalSize);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                super.onPostExecute(value);
                zeusisProgressDialog.cancel();
                // onPostExecute runs on the main thread, so the dialog and navigation calls here
                // are made from the UI thread.
                if (value) {
                    goToBackup();
                } else {
                    showSpaceLessDialog();
                }
            }
        };
        countSpaceAsyncTask.execute();
    }

    /**
     * 判断当前文件夹是否有足够空间
     *
     * @param path  当前路径
     * @param space 所需空间大小
     * @return true：足够，false：不足
     */
    public boolean hasEnoughFreeSpace(String path, long space) {
        // The incoming path is relative and gets the storage root prepended, so callers pass
        // something like backupPath and not a full path.
        path = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + path;
        StatFs statFs = new StatFs(path);
        Log.e("nimei", "path=" + path + ",statFs.getAvailableBytes()=" + statFs.getAvailableBytes() + ",space=" + space);
        // The comparison is strict. If 419430400 bytes are free and 419430400 are needed, the
        // result is false, so free space must exceed the need.
        return statFs.getAvailableBytes() - space > 0;
    }

    /**
     * 点击 备份 界面跳转
     */
    private void goToBackup() {
        // Reusing the launching intent carries over any extras it holds into
        // BackupProgressActivity.
        Intent intent = getIntent();

        intent.setClass(this, BackupProgressActivity.class);
        startActivity(intent);

        // Finishing here removes the selection screen, so Back from the progress screen does not
        // return to it.
        this.finish();
    }

    /**
     * It is declared as an inner class and reads the activity's fields directly; the weak
     * reference is stored but not used in handleMessage.
     */
    class MyHandler extends Handler {

        WeakReference<Activity> mWeakReference;

        public MyHandler(Activity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // A null dialog means onDestroy has already run, so the views are left alone.
                    if (null == progressDialog) break;
                    progressDialog.dismiss();
                    adapter = new BackupViewPagerAdapter(getSupportFragmentManager());
                    mViewPager.setAdapter(adapter);
                    // A "系统" tab is added by hand before setupWithViewPager, which then lays out
                    // the tabs from the adapter's pages.
                    mTabLayout.addTab(mTabLayout.newTab().setText("系统"));
                    TabLayoutUtil.setTabWidth(mTabLayout);
                    mTabLayout.setupWithViewPager(mViewPager);
                    break;
            }
        }
    }

    /**
     * This only shows the tip, with OK and cancel labels; the shown code attaches no action to
     * either button.
     */
    private void showSpaceLessDialog() {
        ZeusisDialog zeusisDialog = new ZeusisDialog(this);
        zeusisDialog.title(R.string.tip);
        zeusisDialog.message(R.string.space_less_tip);
        zeusisDialog.positiveAction(R.string.ok);
        zeusisDialog.negativeAction(R.string.cancel);
        zeusisDialog.show();
    }
}
