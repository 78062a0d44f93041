/*
 * Shows the installed apps in two lists and lets the user tick which ones to back up. Before
 * handing off to the backup progress screen, it checks that the storage has room. onCreate builds
 * the views and starts a worker HandlerThread. The worker's handler loads fresh system and user
 * app lists from the DataManager singleton, unchecks every entry, then posts a finish message to
 * mHandler on the main thread, which dismisses the loading dialog and calls initData. Pressing
 * backup stores a name and path in DataManager, sums the checked sizes in an AsyncTask, and either
 * opens BackupProgressActivity or shows a low-space dialog.
 */
package com.norlenia.ubackup.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.activity.adapter.SystemAdapter;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.EditTextUtil;
import com.norlenia.ubackup.util.PathUtil;
import com.norlenia.ubackup.util.ReflectionApi;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.BaseDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisProgressDialog;
import com.norlenia.ubackup.widget.pulltorefresh.PullToRefreshLayout;
import com.norlenia.ubackup.widget.snackbar.SnackBarFactory;
import com.norlenia.utillib.LogUtil;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class BackupDataSelectActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "BackupDataSelectActivity";
    /**
     * Sent to the worker thread's handler to start loading the app lists; onCreate sends it once,
     * right after preloadDataInThread has created that handler.
     */
    private static final int MSG_PRELOAD_DATA_START = 9;
    /**
     * Sent from the worker back to mHandler on the main thread once both lists are loaded, so
     * views are only touched on the main thread.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    private ExpandableListView dataList;
    private Button backup;
    private String backupPath;
    private TextView backupPathView;
    /**
     * Request code for the folder picker; onActivityResult only reacts when both this code and
     * RESULT_OK match.
     */
    private static final int BACKUP_FOLDER_REQUEST_CODE = 100;
    /**
     * DataManager singleton, assigned on the worker thread during preload; it is null until the
     * start message has run.
     */
    private DataManager dataManager;
    /**
     * Both app lists are written by the worker thread and read on the main thread only after the
     * finish message arrives, so the message queue orders the write before any read.
     */
    private List<ApplicationBean> systemApps;
    private List<ApplicationBean> userApps;
    /**
     * Holds the groups of the expandable list; initData adds at most one group, for user apps, and
     * skips it when that list is empty.
     */
    private ArrayList<GroupBean> groups;
    private BaseExpandableListAdapter dataListAdapter;
    /**
     * Kept so onDestroy can unregister it from dataListAdapter; it toggles the backup button
     * whenever the expandable list reports a change.
     */
    private DataSetObserver dataSetObserver;
    /**
     * Kept so onDestroy can cancel a space count still running, which interrupts its sleep.
     */
    private AsyncTask<Object,Object,Boolean> countSpaceAsyncTask;
    private ProgressDialog progressDialog;
    /**
     * Worker thread and its handler that run the app loading off the main thread; onDestroy clears
     * the handler's queue before quitting the thread.
     */
    private HandlerThread mWorkHandlerThread;
    private Handler mThreadHandler;
    private RecyclerView systemRecycleView;
    private SystemAdapter systemAdapter;
    private ImageButton btnBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: initView must create the views and the backup button before initData
        // uses them, and preloadDataInThread must create mThreadHandler before the start message
        // is sent to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_data_select);
        initView();
        preloadDataInThread();
        mThreadHandler.sendEmptyMessage(MSG_PRELOAD_DATA_START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful folder pick for this request updates the path; any other result leaves
        // backupPath unchanged.
        if (resultCode == RESULT_OK && requestCode == BACKUP_FOLDER_REQUEST_CODE) {
            if (backupPathView != null && data.getData() != null) {
                // Only the path of the returned Uri is kept; the label shown appends the same
                // backup and data subfolders as the dialog's initial text.
                backupPath = data.getData().getPath();
                backupPathView.setText(backupPath + "/backup" + "/data");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs in dependency order: detach the observer, cancel the space count, drop
        // queued work and quit the worker, then drop main-thread messages so no late finish
        // message calls initData.
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (countSpaceAsyncTask != null && !countSpaceAsyncTask.isCancelled()) {
            countSpaceAsyncTask.cancel(true);
        }
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
        }

        if (mWorkHandlerThread != null) {
            // quitSafely lets a message already being handled finish, then stops the looper
            // without running later queued messages.
            mWorkHandlerThread.quitSafely();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the backup button is dispatched here; the observer and the system list's click
        // handler set or clear this activity as its listener.
        int id = v.getId();
        switch (id) {
            case R.id.backup:
                prepareBackup();
                break;
            default:
        }
    }

    /**
     * Uses a fixed path relative to the storage root that hasEnoughFreeSpace prepends, plus the
     * default backup name, then starts the space check.
     */
    private void backupDate() {
        backupPath = "/Android/data/com.norlenia.ubackup";
        if (backupPath == null) {
            Toast.makeText(this, "请插入超级SIM卡！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The name comes from the my_backup string, the same default the name dialog falls back to
        // when its field is empty.
        String backupName = getString(R.string.my_backup);
        LogUtil.d(TAG, "backupDate: " + backupPath);
        // DataManager must hold the name and path before countSpace, because
        // BackupProgressActivity is opened once the space check passes.
        dataManager.setBackupName(backupName);
        dataManager.setBackupPath(backupPath);
        countSpace();
    }

    private void showBackupNamePathSetDialog() {
        backupPath = DeviceUtils.getSuggestStoragePath(this);
        dataManager.setBackupPath(backupPath);
        @SuppressLint("InflateParams") View contentView = getLayoutInflater().inflate(R.layout.dialog_backup_name_path_set, null);
        final EditText backupNameView = contentView.findViewById(R.id.backup_name);
        EditTextUtil.setEditTextInhibitInputSpace(backupNameView);
        EditTextUtil.setEditTextInhibitInputSpeChat(backupNameView);
        backupPathView = contentView.findViewById(R.id.backup_path);
        backupPathView.setText(getString(R.string.form_path, backupPath + "/backup" + "/data"));
        backupPathView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("zeusis.intent.action.filebrowser.FILESELECT");
                intent.setType("folder/*");
                startActivityForResult(intent, BACKUP_FOLDER_REQUEST_CODE);
            }
        });
        final ZeusisDialog zeusisDialog = new ZeusisDialog(this);
        zeusisDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        zeusisDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        zeusisDialog.title(R.string.backup_file);
        zeusisDialog.positiveAction(R.string.ok);
        zeusisDialog.positiveActionClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String backupName = backupNameView.getText().toString();

                if (TextUtils.isEmpty(backupName)) {
                    backupName = getString(R.string.my_backup);
                }
                zeusisDialog.cancel();
                backupName = backupName.replace(" ", "");
                String message = PathUtil.checkFilePathValid(BackupDataSelectActivity.this, backupName);
                if (message != null) {
                    SnackBarFactory.getSnackBar(BackupDataSelectActivity.this, message).show();
                    return;
                }
                dataManager.setBackupName(backupName);
                dataManager.setBackupPath(backupPath);
                countSpace();
            }
        });
        zeusisDialog.negativeAction(R.string.cancel);
        zeusisDialog.canceledOnTouchOutside(false);
        zeusisDialog.setContentView(contentView);
        zeusisDialog.show();
    }

    private void prepareBackup() {
        // backupDate sets the fixed path and name, then checks the space.
        backupDate();
    }

    private void showPhoneChangeDialog() {
        final SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", Context.MODE_PRIVATE);
        String tipContent = getString(R.string.phone_change_support_sd_tip);
        final String helpDetailContent = getString(R.string.support_sd_help_detail_content);
        ZeusisDialog.Builder builder = new ZeusisDialog.Builder();
        final BaseDialog baseDialog = builder.build(this);
        baseDialog.setContentView(R.layout.tip_phone_change);
        baseDialog.positiveAction(R.string.i_get_it);
        baseDialog.show();
        TextView tipContentTextView = baseDialog.findViewById(R.id.tip_content);
        tipContentTextView.setText(tipContent);
        final ZeusisCheckbox tipNever = baseDialog.findViewById(R.id.tip_never);
        tipNever.setChecked(true);
        baseDialog.positiveActionClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                baseDialog.cancel();
                sharedPreferences.edit().putBoolean("hasShowPhoneChangeTip", tipNever.isChecked()).apply();
                if (!systemApps.isEmpty()) {
                    showBackupNamePathSetDialog();
                } else {
                    countSpace();
                }
            }
        });
        baseDialog.findViewById(R.id.help_detail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZeusisDialog zeusisDialog = new ZeusisDialog(BackupDataSelectActivity.this);
                zeusisDialog.title(R.string.help_detail);
                zeusisDialog.message(helpDetailContent);
                zeusisDialog.positiveAction(R.string.i_get_it);
                zeusisDialog.show();
            }
        });
    }


    private boolean isShowPhoneChangeTip() {
        SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", Context.MODE_PRIVATE);
        boolean hasShowPhoneChange = sharedPreferences.getBoolean("hasShowPhoneChangeTip", false);
        return !hasShowPhoneChange && TextUtils.isEmpty(DeviceUtils.getStoragePath(this, true));
    }

    /**
     * Shows a progress dialog, then adds up the sizes of the checked apps on a background thread.
     * If the storage has room, it calls goToBackup; if not, it shows the low-space dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private void countSpace() {
        ZeusisProgressDialog.Builder builder = new ZeusisProgressDialog.Builder();
        final ZeusisProgressDialog zeusisProgressDialog = (ZeusisProgressDialog)
                builder.build(this);
        // The dialog has no buttons and ignores outside touches, so the user can't dismiss it
        // while the count runs; onPostExecute closes it.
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
                    // Pauses one second before counting so the progress dialog stays on screen. If
                    // onDestroy cancels the task and interrupts the sleep, the stack trace is
                    // printed and the count carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                double size = 0;
                // Only the checked items of both lists are summed.
                List<ApplicationBean> checkedApps = dataManager.getApplicationBeans(systemApps, true);
                checkedApps.addAll(dataManager.getApplicationBeans(userApps, true));
                for (ApplicationBean applicationBean : checkedApps) {
                    size += applicationBean.getSize();
                }
                // Sizes are treated as megabytes, with a 100 MB margin added before the sum is
                // converted to bytes. For example, apps of 20.5 and 30 give 50.5 + 100 = 150.5,
                // and 150.5 * 1048576 = 157810688 bytes.
                size += 100;
                size = size * 1024 * 1024;
                // The cast to long drops any fraction of a byte left after the conversion.
                return hasEnoughFreeSpace(backupPath, (long) size);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                super.onPostExecute(value);
                zeusisProgressDialog.cancel();
                if (value) {
                    goToBackup();
                } else {
                    showSpaceLessDialog();
                }
            }
        };
        countSpaceAsyncTask.execute();
    }

    private void startManagePermissionsActivity(String packageName) {
        if ("com.android.cts.permissionapp".equals(packageName)
                || "com.android.cts.usepermission".equals(packageName)
                || ReflectionApi.ZEUSIS_FEATURE_OVERSEA) {
            LogUtil.d(TAG, "com.android.cts.permission");
            Intent originalIntent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
            originalIntent.putExtra("android.intent.extra.PACKAGE_NAME", packageName);
            originalIntent.putExtra("hideInfoButton", true);
            try {
                startActivity(originalIntent);
            } catch (ActivityNotFoundException noActivityException) {
                LogUtil.d(TAG, noActivityException.toString());
            }
            return;
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.journeyui.phonemanager",
                    "com.zeusis.zsphonemanager.module.permission.appdetails.PermissionAppDetailsActivity");
            intent.putExtra("packagename", packageName);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException noActivityException) {
                LogUtil.d(TAG, noActivityException.toString());
            }
        }
    }

    private boolean hasGalley() {
        return false;
    }

    private void checkGalleryAppOps() {
    }

    /**
     * Tells the user there is not enough space; neither button has a listener set here, so both
     * only close the dialog.
     */
    private void showSpaceLessDialog() {
        ZeusisDialog zeusisDialog = new ZeusisDialog(this);
        zeusisDialog.title(R.string.tip);
        zeusisDialog.message(R.string.space_less_tip);
        zeusisDialog.positiveAction(R.string.ok);
        zeusisDialog.negativeAction(R.string.cancel);
        zeusisDialog.show();
    }

    /**
     * Appends path to the suggested storage root and asks StatFs for the bytes free there. For
     * example, with 500 MB free and 150.5 MB needed it returns true; when free space exactly
     * equals the need it returns false, since the difference must be above zero.
     */
    public boolean hasEnoughFreeSpace(String path, long space) {
        String backupPath = DeviceUtils.getSuggestStoragePath(this) + path;
        StatFs statFs = new StatFs(backupPath);
        long freeSpace = statFs.getAvailableBytes();
        return (freeSpace - space) > 0;
    }

    /**
     * Reuses the intent that started this activity and only changes its target class, so any
     * extras it carried pass on to BackupProgressActivity.
     */
    private void goToBackup() {
        Intent intent = getIntent();
        intent.setClass(this, BackupProgressActivity.class);
        startActivity(intent);
    }

    /**
     * Caches the child row's views in the row's tag, so a recycled row skips the findViewById
     * calls.
     */
    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        TextView name;
        TextView dataSize;
        TextView apkSize;
        ImageView icon;
        View childDivider;
    }

    /**
     * Created when the activity is constructed on the main thread, so this handler runs there. It
     * receives the worker's finish message and then builds the lists.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // The worker may post this after onDestroy cleared the queue; a destroyed
                    // activity ignores it.
                    if (isDestroyed()) break;
                    // The loading dialog is dismissed before the lists are built; initData then
                    // fills both adapters.
                    progressDialog.dismiss();
                    initData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds both lists from the loaded data. Everything starts unchecked, so the backup button
     * stays disabled until a checkbox is ticked in either list.
     */
    private void initData() {
        // A new list is made on each call, so the groups of an earlier adapter are never mixed in.
        groups = new ArrayList<GroupBean>();
        if (!userApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel(getString(R.string.application));
            groupBean.setChildren(userApps);
            groups.add(groupBean);
        }

        // System apps don't go into the expandable list at all; they are shown in the separate
        // RecyclerView through systemAdapter.
        if (!systemApps.isEmpty()){
           systemAdapter.addAll(systemApps);
        }

        dataListAdapter = new BaseExpandableListAdapter() {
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

            // Binds a group header, recycling convertView. Its checkbox checks or unchecks all of
            // the group's children; tapping the header expands or collapses the group.
            @Override
            public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_group_data, parent, false);
                }
                View groupDivider = convertView.findViewById(R.id.group_divider);
                View groupChildDivider = convertView.findViewById(R.id.group_child_divider);
                TextView groupLabel = convertView.findViewById(R.id.group_label);
                TextView groupChildCount = convertView.findViewById(R.id.group_children_count);
                TextView groupChildSelectedCount = convertView.findViewById(R.id.group_children_selected_count);
                final ZeusisCheckbox groupCheck = (ZeusisCheckbox) convertView.findViewById(R.id.group_check);
                final ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);

                // The divider under the header shows only while the group is expanded, and the
                // arrow is turned -180 degrees to point the other way.
                groupChildDivider.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
                groupArrow.setRotation(isExpanded ? (-180f) : 0f);

                // The top divider is hidden on the first group so the list doesn't open with a
                // separator line.
                if (groupPosition == 0) {
                    groupDivider.setVisibility(View.GONE);
                } else {
                    groupDivider.setVisibility(View.VISIBLE);
                }
                groupLabel.setText(groups.get(groupPosition).getLabel());
                groupChildCount.setText(getString(R.string.form_total_number, groups.get
                        (groupPosition).getChildrenCount()));
                int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                // A count of zero shows an empty label rather than a selected count of zero.
                if (selectCount == 0) {
                    groupChildSelectedCount.setText("");
                } else {
                    groupChildSelectedCount.setText(getString(R.string.form_selected, groups.get
                            (groupPosition).getChildrenSelectedCount()));
                }
                groupCheck.setChecked(groups.get(groupPosition).isCheck());
                groupCheck.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the group flag and pushes the new value to every child through
                        // DataManager. notifyDataSetChanged then redraws the rows and fires the
                        // observer, which updates the backup button.
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition)
                                .getChildren(), groups.get(groupPosition).isCheck());
                        notifyDataSetChanged();
                    }
                });
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isExpanded is the state when this row was bound; expanding or collapsing
                        // makes the list bind the header again, so the captured value is refreshed
                        // before the next tap.
                        if (isExpanded) {
                            dataList.collapseGroup(groupPosition);
                        } else {
                            dataList.expandGroup(groupPosition);
                        }
                        // Animates the arrow from its bound angle to the opposite one, matching
                        // the rotation the rebind will set.
                        ObjectAnimator.ofFloat(groupArrow, "rotation", isExpanded ? 0f : -180f)
                                .start();
                    }
                });
                return convertView;
            }

            @Override
            public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.item_data_list, parent, false);
                    viewHolder.checkbox = (ZeusisCheckbox) convertView.findViewById(R
                            .id.checkbox);
                    viewHolder.icon = convertView.findViewById(R.id.icon);
                    viewHolder.name = convertView.findViewById(R.id.name);
                    viewHolder.apkSize = convertView.findViewById(R.id.apkSize);
                    viewHolder.childDivider =
                            convertView.findViewById(R.id.child_divider);
                    viewHolder.dataSize = convertView.findViewById(R.id.dataSize);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The group's children list is indexed directly by childPosition, so it must match
                // the count getChildrenCount reports.
                final ApplicationBean children =
                        groups.get(groupPosition)
                                .getChildren().get(childPosition);

                // Groups are told apart by their label string; the application group shows the
                // icon and the data size text.
                if (groups.get(groupPosition).getLabel().equals(getString(R.string.application))) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.apkSize.setVisibility(View.VISIBLE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    viewHolder.icon.setImageDrawable(children.getIcon());
                    viewHolder.apkSize.setText(getString(R.string.apk_size, String.valueOf(children.getSize())));
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setText(getString(R.string.app_data_size, String.valueOf(children.getDataSize())));
                    // The user-apps group holds userApps as its children, so the last user app is
                    // the one whose position equals userApps.size() - 1, and its bottom divider is
                    // hidden.
                    if (childPosition == userApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                } else if (groups.get(groupPosition).getLabel().equals(getString
                        (R.string.system_data))) {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    if (childPosition == systemApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.name.setText(children.getName());
                viewHolder.checkbox.setChecked(children.isCheck());
                viewHolder.checkbox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles this app, then sets the group's check from how many children are
                        // now selected. For example, with three children and one selected,
                        // unchecking it leaves zero selected, so the group is unchecked; ticking
                        // any child checks the group.
                        children.setCheck(!children.isCheck());
                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        // notifyDataSetChanged redraws the header counts and fires the observer,
                        // so the backup button follows the new selection.
                        notifyDataSetChanged();
                    }
                });
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row itself does the same toggle as the checkbox, so the
                        // whole row is a touch target.
                        children.setCheck(!children.isCheck());

                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return false;
            }
        };
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (dataManager.getCheckState(systemApps, true) == 0 &&
                        dataManager.getCheckState(userApps, true) == 0) {
                    backup.setOnClickListener(null);
                    backup.setEnabled(false);
                } else {
                    backup.setOnClickListener(BackupDataSelectActivity.this);
                    backup.setEnabled(true);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        // The observer must be registered before the adapter is attached so that the first change
        // notification already updates the button.
        dataListAdapter.registerDataSetObserver(dataSetObserver);
        // The adapter is attached only when the list view was found in the layout; otherwise the
        // user group is not shown.
        if (dataList != null) {
            dataList.setAdapter(dataListAdapter);
        }
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and closes the activities
     * above it, this one included.
     */
    private void goToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows a loading dialog that can't be cancelled and starts the worker thread. The worker's
     * handler reloads both lists from DataManager, unchecks them, and signals the main thread. The
     * dialog stays up until mHandler gets the finish message.
     */
    private void preloadDataInThread() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        mWorkHandlerThread = new HandlerThread("backup-loading");
        mWorkHandlerThread.start();
        // getLooper waits until the thread has started its looper. It returns null only if the
        // thread is no longer alive, and in that case the activity goes back to the home screen.
        Looper looper = mWorkHandlerThread.getLooper();
        if (looper == null) {
            goToHome();
            LogUtil.e(TAG, "looper = null ");
            return;
        }
        mThreadHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    case MSG_PRELOAD_DATA_START:
                        dataManager = DataManager.getInstance();
                        // Clearing the cached lists first makes the getters below build fresh
                        // lists instead of returning ones left over from an earlier session.
                        dataManager.setSystemBackupApps(null);
                        dataManager.setUserBackupApps(null);
                        systemApps = dataManager.getSystemBackupApps(getApplicationContext());
                        userApps = dataManager.getUserBackupApps(getApplicationContext());
                        // Every item starts unchecked, which matches the backup button being
                        // disabled in initView.
                        dataManager.setCheckState(systemApps, false);
                        dataManager.setCheckState(userApps, false);
                        // Only message passing crosses back to the main thread; initData runs
                        // there after this message arrives.
                        mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sets up a full-screen layout behind a transparent status bar and creates the system app
     * RecyclerView. It wires the back button and disables backup until something is selected.
     */
    private void initView() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content draw under the status bar; the top bar is then padded by
        // the status bar's height so its controls stay below it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        findViewById(R.id.rl_top).setPadding(0, getStatusBarHeight(), 0, 0);//解决状态栏沉浸问题
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refresh_layout);
        systemRecycleView = findViewById(R.id.systemRecycleView);
        systemRecycleView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; initData adds the system apps once loading finishes.
        systemAdapter = new SystemAdapter(this, 0);
        systemRecycleView.setAdapter(systemAdapter);
        systemAdapter.setOnItemClickListener(new RecyclerOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder view, Object obj, int position) {
                final ApplicationBean applicationBean = (ApplicationBean) obj;
                LogUtil.i(TAG, "applicationBean = " + applicationBean);
                // Copies the clicked item's check state into the system list at the clicked
                // position through DataManager, so the counts below use the updated state.
                dataManager.setCheckState(systemApps, position, applicationBean.isCheck());
                // The button is disabled only when neither list has a checked item.
                if (dataManager.getCheckState(systemApps, true) == 0 &&
                        dataManager.getCheckState(userApps, true) == 0) {
                    backup.setOnClickListener(null);
                    backup.setEnabled(false);
                } else {
                    backup.setOnClickListener(BackupDataSelectActivity.this);
                    backup.setEnabled(true);
                }
            }
        });
        dataList = findViewById(R.id.backup_data_list);
        backup = findViewById(R.id.backup);
        // Starts disabled with no click listener; the checks in the observer and in the system
        // list enable it once any item in either list is checked.
        backup.setEnabled(false);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this activity; the worker thread and any pending space count are
                // cleaned up in onDestroy.
                finish();
            }
        });
        pullToRefreshLayout.setOnPullToRefreshListener(new PullToRefreshLayout.OnPullToRefreshListener() {
            @Override
            public boolean canPull() {
                // Allows only a downward pull; up, left and right drags are refused by the methods
                // below.
                return true;
            }

            @Override
            public boolean canUp() {
                return false;
            }

            @Override
            public boolean canLeftDrag() {
                return false;
            }

            @Override
            public boolean canRightDrag() {
                return false;
            }

            @Override
            public void onRefresh() {

            }
        });
    }

}
