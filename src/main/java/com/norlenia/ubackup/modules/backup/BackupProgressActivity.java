/*
 * Runs one backup on screen and shows its progress. onCreate reads the user, system and file items
 * chosen through DataManager and groups them for an expandable list. It then gives each item its
 * backup paths and runs a BackupManager on the thread pool. The BackupManager callbacks drive the
 * progress ring, refresh the list, show the total percent and set the final tip and button text.
 * The list groups and the task list hold the same ApplicationBean objects, so getChildView reads
 * the percent each bean currently holds. The status button, and a second back press, go through
 * clickStatus; leaving may zip the backup data folder and upload it.
 */
package com.norlenia.ubackup.modules.backup;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsatec.swtcon.ElinkDeviceUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.logic.BackupManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.ZipUtil;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.BaseDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupProgressActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ZsBackup.BackupProgress";
    private View progressCircleBackground;
    private View progressCircleBar;
    private ImageView totalResult;
    private TextView backupTip;
    private TextView backupPathTip;
    private ExpandableListView dataListView;
    private ArrayList<GroupBean> groups;
    private BaseExpandableListAdapter dataListViewAdapter;
    private TextView status;
    private TextView totalPercent, percent;
    private List<ApplicationBean> userAppsSelected;
    private List<ApplicationBean> systemAppsSelected, fileAppsSelected;
    private String dayTimeStr;
    private DataManager dataManager;
    private BackupManager backupManager;
    /**
     * Time in milliseconds of the last back press that showed the toast. It starts at 0, so the
     * first press is always more than 2000 ms after it.
     */
    long backTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_progress);

        // The order matters: initData builds the groups and the adapter, initView sets that
        // adapter on the list, and startBackupRecover reads the selected lists through initTask.
        initData();
        initView();
        initAppOps();
        // Runs last because the BackupManager callbacks use the views found in initView and the
        // adapter created in initData.
        startBackupRecover();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so this ElinkDeviceUtils call is made again each time the screen
        // comes back. The onPause call with arguments 5 and 800 is its counterpart.
        ElinkDeviceUtils.setEinkModeDU2();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElinkDeviceUtils.setEinkFullUpdate(5, 800);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backupManager != null) {
            // backupManager stays null until startBackupRecover has run. Otherwise the run is
            // cancelled with doCancel(true) whenever the activity is destroyed, including after
            // goToHome calls finish().
            backupManager.doCancel(true);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the status button registers this listener, in initView.
        switch (id) {
            case R.id.status:
                clickStatus();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        // Becomes true once onPostExecute has set the button text to the complete string, meaning
        // the run succeeded.
        boolean isStatus = false;
        String temp = status.getText().toString();
        if (temp.equals(getString(R.string.complete))) {
            isStatus = true;
        }

        if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
            // Needs two presses within 2000 ms unless the run has completed. Example: a press at
            // t=10000 with backTime 0 shows the toast and stores 10000. A press at t=11500 is only
            // 1500 ms later, so it reaches clickStatus. After completion, a single press goes
            // straight to clickStatus.
            if (System.currentTimeMillis() - backTime > 2000 && !isStatus) {
                backTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次取消备份", Toast.LENGTH_SHORT).show();
            } else {
                clickStatus();
            }
            // The back key is always consumed here, so the default back handling never runs for
            // it.
            ret = true;
        } else {
            // Keys other than back keep the default handling.
            ret = super.onKeyUp(keyCode,event);
        }
        return ret;
    }

    private void clickStatus() {

        // Runs FileUtil.notifyDirFiles on the backup data folder on its own thread, so the UI
        // thread is not held. It is started on every call, whatever the button text is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String rootPath = DeviceUtils.getSuggestStoragePath(getApplicationContext()) + "/Android/data/com.norlenia.ubackup/backup/data";
                FileUtil.notifyDirFiles(getApplicationContext(), rootPath);
            }
        }).start();

        String btnText = status.getText().toString();
        // The action is chosen from the button's current text. onPostExecute sets it to the
        // complete or back string; any other text starts only the notify thread above.
        if (btnText.equals(getString(R.string.cancel))) {
            backupTip.setText(R.string.exist_now);
            // The cancel is issued before goToHome, so any upload that goToHome starts zips
            // whatever is already in the data folder.
            backupManager.doCancel(true);
            goToHome();
        } else if (btnText.equals(getString(R.string.complete))) {
            goToHome();
        } else if (btnText.equals(getString(R.string.back))) {
            goToHome();
        }
    }

    /**
     * True only while the stored flag is not yet true and DeviceUtils reports no external SD card.
     */
    private boolean isShowPhoneChangeTip() {
        SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", MODE_PRIVATE);
        boolean hasShowPhoneChangeTip = sharedPreferences.getBoolean("hasShowPhoneChangeTip", false);
        return !hasShowPhoneChangeTip && !DeviceUtils.isExistExternalSd(this);
    }

    /**
     * Builds the dialog from ZeusisDialog.Builder and the tip_phone_change layout, then sets the
     * tip text after show(). Touching outside does not cancel the dialog, so it can be left only
     * through the positive button.
     */
    private void showPhoneChangeDialog() {
        final SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", MODE_PRIVATE);

        String tipContentText = getString(R.string.phone_change_not_support_sd_tip);
        final String helpDetailContent = getString(R.string.not_support_sd_help_detail_content);
        ZeusisDialog.Builder builder = new ZeusisDialog.Builder();
        final BaseDialog baseDialog = builder.build(this);
        baseDialog.positiveAction(R.string.i_get_it);
        baseDialog.setContentView(R.layout.tip_phone_change);
        baseDialog.setCanceledOnTouchOutside(false);
        baseDialog.show();
        ((TextView) baseDialog.findViewById(R.id.tip_content)).setText(tipContentText);
        final ZeusisCheckbox tipNever = (ZeusisCheckbox) baseDialog.findViewById(R.id.tip_never);
        // The "do not show again" box starts checked, so confirming without touching it stores
        // true and isShowPhoneChangeTip then returns false.
        tipNever.setChecked(true);
        baseDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseDialog.cancel();
                // The flag is written with apply() after the dialog is cancelled. goToHome then
                // finishes the activity, so the tip is shown at most once per screen.
                sharedPreferences.edit().putBoolean("hasShowPhoneChangeTip", tipNever.isChecked()).apply();
                goToHome();
            }
        });
        // The help link opens a second dialog with the detail text, on top of the tip dialog,
        // which stays open.
        baseDialog.findViewById(R.id.help_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZeusisDialog zeusisDialog = new ZeusisDialog(BackupProgressActivity.this);
                zeusisDialog.title(R.string.help_detail);
                zeusisDialog.message(helpDetailContent);
                zeusisDialog.positiveAction(R.string.i_get_it);
                zeusisDialog.show();
            }
        });
    }

    /**
     * 将备份文件压缩并上传到云端
     */
    private void uploadFile() {
        // Zipping and the upload call run on a new thread. That thread is not tied to the activity
        // and keeps running after goToHome calls finish().
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // 待压缩的备份目录
                    String rootPath = DeviceUtils.getSuggestStoragePath(BackupProgressActivity.this) + getUploadRootPath();
                    LogUtil.i(TAG, "rootPath = " + rootPath);
                    LogUtil.i(TAG, "destPath = " + getZipDestFilePath());
                    // The zip is written to "<storage>/X/backup.zip". That is outside the folder
                    // being zipped, so the archive is not part of its own input.
                    ZipUtil.zip(rootPath, getZipDestFilePath());
                    uploadFileToCloud(getZipDestFilePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void uploadFileToCloud(final String filePath) {
        // The session id is read from SharedPreferencesHelper at upload time, with no check here
        // on its value.
        String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
        NetworkRequest.uploadFile(getBaseContext(),
                filePath, sessionId, 0, 0, 1,
                new Observer<BaseResponse<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResponse<String> stringBaseResponse) {
                        // A "200" status only adds a log line; no other status is acted on.
                        if (stringBaseResponse.status.equals("200")) {
                            LogUtil.i(TAG, "上传成功！");
                        }
                        // The zip is deleted on every onNext, whatever the status. onError does
                        // nothing, so after a failed request the zip stays on disk until a later
                        // upload replaces and deletes it.
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void goToHome() {
        // The switch defaults to true when it has never been stored.
        boolean uploadSwitch = SharedPreferencesHelper.getSharedBoolean("upload_backup_switch", true);
        // Upload is tried only with the switch on (set at login, cleared at logout) and a network
        // connection. finish() runs straight away and the upload thread keeps going after the
        // screen closes.
        if (uploadSwitch && NetworkUtils.isNetworkConnected(this)) {
            uploadFile();
        }
        // Runs whether or not an upload was started.
        finish();
    }

    private void initData() {
        // Timestamp such as "yyyy-MM-dd HH-mm-ss", with hyphens instead of colons in the time
        // part.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",
                Locale.CHINA);
        dayTimeStr = simpleDataFormat.format(new Date());
        dataManager = DataManager.getInstance();
        // Each of the three lists comes from DataManager's stored selection for its kind. An empty
        // list means nothing of that kind was chosen.
        userAppsSelected = dataManager.getApplicationBeans(
                dataManager.getUserBackupApps(getApplicationContext())
                , true);
        systemAppsSelected = dataManager.getApplicationBeans(
                dataManager.getSystemBackupApps(getApplicationContext())
                , true);
        fileAppsSelected = dataManager.getApplicationBeans(
                dataManager.getFileBackupApps(getApplicationContext())
                , true);
        GroupBean groupBean;
        // With nothing selected, goToHome finishes the screen, but onCreate still goes on. groups
        // and dataListViewAdapter stay null, so initView sets a null adapter.
        if (userAppsSelected.size() == 0 && systemAppsSelected.size() == 0 && fileAppsSelected.size() == 0) {
            goToHome();
            LogUtil.e(TAG, "userAppsSelected or systemAppsSelected invalid");
        } else {
            groups = new ArrayList<GroupBean>();
            // The four combined cases and the else branch cover every mix of non-empty lists. The
            // else branch is reached only when exactly one list is non-empty, so groups always
            // ends with one group labelled backup. Example: 2 user apps and 1 system item give one
            // group of 3 children, users first.
            if (!userAppsSelected.isEmpty() && !systemAppsSelected.isEmpty() && !fileAppsSelected.isEmpty()) {
                List<ApplicationBean> totalSelected = new ArrayList<>();
                totalSelected.addAll(userAppsSelected);
                totalSelected.addAll(systemAppsSelected);
                totalSelected.addAll(fileAppsSelected);
                groupBean = new GroupBean();
                groupBean.setLabel(getString(R.string.backup));
                groupBean.setChildren(totalSelected);
                groups.add(groupBean);
            } else if (!userAppsSelected.isEmpty() && !systemAppsSelected.isEmpty() && fileAppsSelected.isEmpty()) {
                List<ApplicationBean> totalSelected = new ArrayList<>();
                totalSelected.addAll(userAppsSelected);
                totalSelected.addAll(systemAppsSelected);
                groupBean = new GroupBean();
                groupBean.setLabel(getString(R.string.backup));
                groupBean.setChildren(totalSelected);
                groups.add(groupBean);
            } else if (userAppsSelected.isEmpty() && !systemAppsSelected.isEmpty() && !fileAppsSelected.isEmpty()) {
                List<ApplicationBean> totalSelected = new ArrayList<>();
                totalSelected.addAll(systemAppsSelected);
                totalSelected.addAll(fileAppsSelected);
                groupBean = new GroupBean();
                groupBean.setLabel(getString(R.string.backup));
                groupBean.setChildren(totalSelected);
                groups.add(groupBean);
            } else if (!userAppsSelected.isEmpty() && systemAppsSelected.isEmpty() && !fileAppsSelected.isEmpty()) {
                List<ApplicationBean> totalSelected = new ArrayList<>();
                totalSelected.addAll(userAppsSelected);
                totalSelected.addAll(fileAppsSelected);
                groupBean = new GroupBean();
                groupBean.setLabel(getString(R.string.backup));
                groupBean.setChildren(totalSelected);
                groups.add(groupBean);
            }else {
                if (!userAppsSelected.isEmpty()) {
                    groupBean = new GroupBean();
                    groupBean.setLabel(getString(R.string.backup));
                    groupBean.setChildren(userAppsSelected);
                    groups.add(groupBean);
                }
                if (!systemAppsSelected.isEmpty()) {
                    groupBean = new GroupBean();
                    groupBean.setLabel(getString(R.string.backup));
                    groupBean.setChildren(systemAppsSelected);
                    groups.add(groupBean);
                }
                if (!fileAppsSelected.isEmpty()) {
                    groupBean = new GroupBean();
                    groupBean.setLabel(getString(R.string.backup));
                    groupBean.setChildren(fileAppsSelected);
                    groups.add(groupBean);
                }
            }

            // The adapter reads groups directly by position. getGroup and getChild return null and
            // the ids are all 0, so nothing may rely on those methods.
            dataListViewAdapter = new BaseExpandableListAdapter() {
                @Override
                public int getGroupCount() {
                    return groups.size();
                }

                @Override
                public int getChildrenCount(int groupPosition) {
                    return groups.get(groupPosition).getChildrenCount();
                }

                @Override
                public Object getGroup(int groupPosition) {
                    return null;
                }

                @Override
                public Object getChild(int groupPosition, int childPosition) {
                    return null;
                }

                @Override
                public long getGroupId(int groupPosition) {
                    return 0;
                }

                @Override
                public long getChildId(int groupPosition, int childPosition) {
                    return 0;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public View getGroupView(int groupPosition,boolean isExpanded,View convertView,ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_label_progress,parent,false);
                    }
                    View groupDivider = convertView.findViewById(R.id.group_divider);
                    // The divider above a group is hidden for the first group. With a single group
                    // it is always hidden.
                    if (groupPosition == 0) {
                        groupDivider.setVisibility(View.GONE);
                    } else {
                        groupDivider.setVisibility(View.VISIBLE);
                    }
                    TextView label = (TextView) convertView.findViewById(R.id.label);
                    label.setText(groups.get(groupPosition).getLabel());
                    // The label is set but hidden, so group rows show only the divider.
                    label.setVisibility(View.GONE);
                    // Consumes every touch on the group row, so a tap cannot collapse the group.
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v,MotionEvent event) {
                            return true;
                        }
                    });
                    // Every time the group view is built, the group is expanded again, which keeps
                    // all children visible.
                    dataListView.expandGroup(groupPosition);
                    return convertView;
                }

                @Override
                public View getChildView(int groupPosition,int childPosition,boolean isLastChild,View convertView,ViewGroup parent) {
                    ViewHolder viewHolder;
                    // A new row inflates item_process_list and caches its views in a ViewHolder
                    // tag. Recycled rows reuse the tag instead of calling findViewById again.
                    if (convertView == null) {
                        viewHolder = new ViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.item_process_list, parent,false);
                        viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                        viewHolder.progress = (TextView) convertView.findViewById(R.id.progress);
                        viewHolder.result = (ImageView) convertView.findViewById(R.id.result);
                        viewHolder.divider = convertView.findViewById(R.id.divider);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    ApplicationBean applicationBean = groups.get(groupPosition).getChildren().get(childPosition);
                    viewHolder.name.setText(applicationBean.getName());
                    // The text size is given in raw pixels from the dimen resource, so it is not
                    // scaled again as sp.
                    viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelOffset(R.dimen.common_list_main_text));
                    int applicationProgress = applicationBean.getPercent();
                    String dataProgress = "";
                    int res = 0;
                    // Percent decides the row: below 0 shows the fail icon and no text, 0 shows
                    // the waiting text, and 1 to 99 shows the backing-up text. At 100 or more the
                    // case is chosen by which lists were selected.
                    if (applicationProgress < 0) {
                        res = R.drawable.backup_recover_fail;
                    } else if (applicationProgress == 0) {
                        dataProgress = getString(R.string.wait_to_backup);
                    } else if (applicationProgress < 100) {
                        dataProgress = getString(R.string.backuping);
                    } else if (applicationProgress >= 100){
                        String itemAppName = viewHolder.name.getText().toString();
                        // With no system items selected, every finished row gets the success icon.
                        // Example: 3 user apps and 0 system items put a success icon on each
                        // finished row.
                        if ((!userAppsSelected.isEmpty() || !fileAppsSelected.isEmpty()) &&
                                systemAppsSelected.isEmpty()) {
                            res = R.drawable.backup_recover_success;
                        } else if (!userAppsSelected.isEmpty() && fileAppsSelected.isEmpty() &&
                                !systemAppsSelected.isEmpty()) {
                            // User apps plus system items, no files: a finished row whose name
                            // matches a user app gets the icon. Any other row shows the stored
                            // count after the prefix text instead.
                            boolean isName = false;
                            for (int i = 0; i < userAppsSelected.size(); i++) {
                                if (itemAppName.equals(userAppsSelected.get(i).getName())) {
                                    isName = true;
                                    break;
                                }
                            }
                            if (isName) {
                                res = R.drawable.backup_recover_success;
                            } else {
                                dataProgress = "已备份数量：" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                            }
                        } else if (!fileAppsSelected.isEmpty() && userAppsSelected.isEmpty() &&
                                !systemAppsSelected.isEmpty()) {
                            // File items plus system items, no user apps: the same rule, with file
                            // items taking the icon and the rest showing the count.
                            boolean isName = false;
                            for (int i = 0; i < fileAppsSelected.size(); i++) {
                                if (itemAppName.equals(fileAppsSelected.get(i).getName())) {
                                    isName = true;
                                    break;
                                }
                            }
                            if (isName) {
                                res = R.drawable.backup_recover_success;
                            } else {
                                dataProgress = "已备份数量：" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                            }
                        } else if (!fileAppsSelected.isEmpty() && !userAppsSelected.isEmpty() &&
                                !systemAppsSelected.isEmpty()) {
                            // All three kinds selected: the test is inverted. A name found among
                            // system items shows the count, and any other name gets the success
                            // icon.
                            boolean isName = false;
                            for (int i = 0; i < systemAppsSelected.size(); i++) {
                                if (itemAppName.equals(systemAppsSelected.get(i).getName())) {
                                    isName = true;
                                    break;
                                }
                            }
                            if (isName) {
                                dataProgress = "已备份数量：" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                            } else {
                                res = R.drawable.backup_recover_success;
                            }
                        } else {
                            // Reached when only system items were selected, so every finished row
                            // shows its count.
                            dataProgress = "已备份数量：" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                        }
                    }

                    // The divider under a row depends on the group label. Since initData labels
                    // every group with the backup string, the isLastChild branch decides it: the
                    // last child has no divider.
                    String label = groups.get(groupPosition).getLabel();
                    if (label.equals(getString(R.string.application))) {
                        if (childPosition == userAppsSelected.size() - 1) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    } else if (label.equals(getString(R.string.system_data))) {
                        if (childPosition == systemAppsSelected.size() - 1) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    } else if (label.equals(getString(R.string.backup))) {
                        if (isLastChild) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    }
                    // res stays 0 whenever a text is shown, so each row shows either a progress
                    // text or a result icon.
                    viewHolder.progress.setText(dataProgress);
                    viewHolder.progress.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelOffset(R.dimen.common_list_auxiliary_text));
                    viewHolder.result.setImageResource(res);
                    return convertView;
                }

                @Override
                public boolean isChildSelectable(int groupPosition,int childPosition) {
                    // Rows cannot be selected; the list only displays progress.
                    return false;
                }
            };
        }
    }

    private void initView() {
        // Top padding equal to the status bar height keeps the top bar below the status bar.
        findViewById(R.id.rl_top).setPadding(0,getStatusBarHeight(),0,0);
        progressCircleBackground = findViewById(R.id.progress_circle_background);
        progressCircleBar = findViewById(R.id.progress_circle_bar);
        totalResult = (ImageView) findViewById(R.id.total_result);
        backupTip = (TextView) findViewById(R.id.backup_tip);
        backupPathTip = (TextView) findViewById(R.id.backup_path_tip);
        dataListView = (ExpandableListView) findViewById(R.id.data_list);
        status = (TextView) findViewById(R.id.status);
        totalPercent = (TextView) findViewById(R.id.total_percent);
        percent = (TextView) findViewById(R.id.percent);
        status.setOnClickListener(this);
        // dataListViewAdapter is null here when initData found nothing selected.
        dataListView.setAdapter(dataListViewAdapter);
    }

    /**
     * 确保本应用的写短信操作(OP_WRITE_SMS)处于允许状态
     */
    private void initAppOps() {
        // Looks up the app's own uid through PackageManager, then reads and, if needed, sets the
        // app op for that uid and package.
        PackageManager pm = getPackageManager();
        AppOpsManager opsManager;
        opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

        PackageInfo appInfo;
        int i = 0;
        String packageName = getPackageName();
        try {
            appInfo = pm.getPackageInfo(packageName, 0);
            // 15 = AppOpsManager.OP_WRITE_SMS
            i = opsManager.checkOp(15, appInfo.applicationInfo.uid, packageName);
            LogUtil.d(TAG, packageName + " mode: " + i);
            // setMode is called only when the current mode differs from MODE_ALLOWED, so an
            // allowed app makes no write.
            if (i != AppOpsManager.MODE_ALLOWED) {
                LogUtil.d(TAG, packageName + " lost OP_WRITE_SMS: " + " (fixing)");
                opsManager.setMode(15, appInfo.applicationInfo.uid, packageName, AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
            // Any exception, from the package lookup, checkOp or setMode, is only logged. The
            // backup still starts afterwards.
            LogUtil.d(TAG, "appOps exception:" + e.toString());
        }
    }

    /**
     * Cached row views for getChildView, stored as the row's tag.
     */
    private static class ViewHolder {
        TextView name;
        TextView progress;
        ImageView result;
        View divider;
    }

    private void startAnimation() {
        // Of the two animations built here, only the rotation is started, on the ring bar view.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(2 * 1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        // Turns the bar one full circle around its own centre every 2000 ms, forever, at constant
        // speed because of the linear interpolator.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(this, android.R.interpolator.linear);
        progressCircleBar.startAnimation(rotateAnimation);
    }

    private void endAnimation() {
        // Clears both ring views, so the rotation on the bar stops when the run ends.
        progressCircleBackground.clearAnimation();
        progressCircleBar.clearAnimation();
    }

    /**
     * The anonymous BackupManager subclass keeps a reference to this activity through its
     * callbacks. The lint warning about that is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private void startBackupRecover() {
        // initTask() is evaluated before the BackupManager constructor runs, so every path is set
        // and every percent is reset to 0 before the task exists.
        backupManager = new BackupManager(getApplicationContext(),
                initTask()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startAnimation();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Each progress step redraws all rows, which re-reads every bean's percent in
                // getChildView.
                dataListViewAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onTotalProgressUpdate(int total) {
                super.onTotalProgressUpdate(total);
                // Totals above 100 leave the previous number on screen.
                if (total <= 100) {
                    totalPercent.setText(String.valueOf(total));
                }
                // Compares the child count of group 0 with BackupManager's taskCount, then scrolls
                // to taskCount + 1 when there are more children than that, and taskCount + 2
                // otherwise.
                int systemAppCount = dataListView.getExpandableListAdapter().getChildrenCount(0);
                if (systemAppCount > taskCount) {
                    dataListView.smoothScrollToPosition(taskCount + 1);
                } else {
                    dataListView.smoothScrollToPosition(taskCount + 2);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                endAnimation();
                // Both percent texts are cleared, so only the result icon and tip remain.
                totalPercent.setText("");
                percent.setText("");
                // On success the button reads complete and onKeyUp lets one back press leave. On
                // failure it reads back, so clickStatus also goes home, but back still needs two
                // presses.
                if (result) {
                    if (DeviceUtils.isExternalPath(BackupProgressActivity.this)) {
                        backupTip.setText(getResources().getString(R.string.backup_success) + "到超级SIM卡");
                    } else {
                        backupTip.setText(getResources().getString(R.string.backup_success) + "到云盘");
                    }

                    status.setText(getString(R.string.complete));
                    totalResult.setImageResource(R.drawable.backup_recover_total_success);
                } else {
                    backupTip.setText(R.string.backup_fail);
                    status.setText(getString(R.string.back));
                    totalResult.setImageResource(R.drawable.backup_recover_total_fali);
                }

                // 新增文件后，刷新文件的显示
                scanFile(dataManager.getBackupPath() + "/backup");
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks, instead of
        // queuing on the default serial executor.
        backupManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 扫描备份数据目录
     *
     * @param filePath 未使用，始终扫描固定的备份数据目录
     */
    public void scanFile(String filePath) {
        // Example: "<storage>/Android/data/com.norlenia.ubackup/backup/data", the same folder
        // clickStatus passes to FileUtil.notifyDirFiles.
        String rootPath = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data";
        MediaScannerConnection.scanFile(this, new String[] {"" + rootPath}, null, null);
    }

    private List<ApplicationBean> initTask() {
        // Tasks are added as user apps, then system items, then file items. That is the same
        // order, and the same objects, as the children of the combined group in initData.
        List<ApplicationBean> threeSelected = new ArrayList<>();
        String backupRootHeadPath = DeviceUtils.getSuggestStoragePath(this);
        // This path is relative to storage: with backup path "/X" and backup name "N" it is
        // "/X/backup/data/N/", and rootPath is that path under the storage root.
        String backupRootPath = getSystemAppsRootPath();
        File rootPath = new File(backupRootHeadPath + backupRootPath);
        boolean isInitPathSuccess = true;
        // The folder is created at most once, and only if some list is non-empty. A failed mkdirs
        // stops the later attempts.
        if (userAppsSelected.size() != 0 && !rootPath.exists()) {
            isInitPathSuccess = rootPath.mkdirs();
        }
        if (systemAppsSelected.size() != 0 && isInitPathSuccess && !rootPath.exists()) {
            isInitPathSuccess = rootPath.mkdirs();
        }
        if (fileAppsSelected.size() != 0 && isInitPathSuccess && !rootPath.exists()) {
            isInitPathSuccess = rootPath.mkdirs();
        }
        // If the folder could not be created, the list comes back empty and no item gets paths or
        // a reset percent.
        if (isInitPathSuccess) {
            for (ApplicationBean temp : userAppsSelected) {
                temp.setPercent(0);
                temp.setBackupRootPath(getSystemAppsRootPath());
                // An item named "Notes" gives "/MyBackup/Notes.apk", relative to the backup data
                // folder like the contacts file (the readers prepend <storage>/X/backup/data).
                String backupFile = getUserAppsAbsoluteFile(backupRootPath, temp);
                String appName = temp.getName() + ".apk";
                String pngName = temp.getName() + ".png";
                temp.setBackupAbsoluteFile(backupFile);
                // User apps get the same relative root as their data path and their root path.
                temp.setBackupAppDataPath(backupRootPath);
                threeSelected.add(temp);
            }
            for (ApplicationBean temp : systemAppsSelected) {
                temp.setPercent(0);
                temp.setBackupRootPath(backupRootPath);
                // getSystemAppsAbsoluteFile also creates the item's folder as a side effect.
                temp.setBackupAbsoluteFile(getSystemAppsAbsoluteFile(backupRootPath, temp));
                threeSelected.add(temp);
            }

            for (ApplicationBean temp : fileAppsSelected) {
                temp.setPercent(0);
                temp.setBackupRootPath(backupRootPath);
                // Every file item gets the same "/MyBackup/superFolder" path, so file items share
                // one folder.
                temp.setBackupAbsoluteFile(getFileAppsAbsoluteFolder(backupRootPath));
                threeSelected.add(temp);
            }
        }

        return threeSelected;
    }

    public String getUserAppsRootPath() {
        // Storage root plus "/backup/app/", with a trailing slash.
        return DeviceUtils.getSuggestStoragePath(this) + "/backup/app/";
    }

    public String getUserAppsAbsoluteFile(String backupRootPath, ApplicationBean temp) {
        // The result depends only on the item name; backupRootPath does not change it.
        return "/MyBackup/" + temp.getName() + ".apk";
    }

    public String getSystemAppsRootPath() {
        // Example: backup path "/X" and name "N" give "/X/backup/data/N/". The trailing slash lets
        // the callers append a folder name directly.
        return dataManager.getBackupPath() + "/backup/data/" + dataManager.getBackupName() + "/";
    }

    public String getUploadRootPath() {
        // The parent of all per-backup folders, so one zip covers every backup name under "/X".
        return dataManager.getBackupPath() + "/backup/data/";
    }
    public String getZipDestFilePath() {
        // Sits next to the backup folder, as "<storage>/X/backup.zip".
        return DeviceUtils.getSuggestStoragePath(this) + dataManager.getBackupPath() + "/backup.zip";
    }

    public String getSystemAppsAbsoluteFile(String backupRootPath, ApplicationBean temp) {
        String packageName = temp.getPackageName();
        String dirPath = "";
        String fileText = "";
        // Only the first entry of BackupConst.SYSTEM_APPS, with the contact name, gets a folder
        // and a "contact.xml" file name. Any other item keeps both empty and gets "/MyBackup//".
        if (packageName.equals(BackupConst.SYSTEM_APPS[0][0])) {
            if (temp.getName().equals(getString(R.string.contact))) {
                dirPath = BackupConst.SYSTEM_APPS[0][1];
                fileText = "contact.xml";
            }
        }
        // The folder is created under the storage root; the result of mkdirs is not checked.
        File file = new File(DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + backupRootPath + dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Example: for the contacts entry this is "/MyBackup/" + SYSTEM_APPS[0][1] +
        // "/contact.xml".
        return  "/MyBackup/" + dirPath + "/" + fileText;
    }

    /**
     * Creates "<storage>/X/backup/data/N/superFolder" if it is missing, and returns it relative to
     * the backup data folder, "/MyBackup/superFolder".
     */
    public String getFileAppsAbsoluteFolder(String backupRootPath) {
        String dirPath = "superFolder";
        File file = new File(DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + backupRootPath + dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return "/MyBackup/" + dirPath;
    }
}
