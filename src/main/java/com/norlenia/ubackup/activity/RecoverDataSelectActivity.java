/*
 * Lets the user choose which backed-up items to restore, then hands off to the restore progress
 * screen. onCreate builds the views, and a background thread then resolves the backup task (from
 * the intent extra, else from a fixed path) and loads the system, user and file item lists from
 * the DataManager singleton. When it is done it posts a message, and the main-thread handler
 * builds the user and file groups for an expandable list and puts system apps in a RecyclerView.
 * Check state lives on the beans and groups and is shared with DataManager. Every change
 * re-evaluates whether the recover button is enabled, and pressing that button forwards the
 * incoming intent to RecoverProgressActivity.
 */
package com.norlenia.ubackup.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.activity.adapter.SystemAdapter;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.modules.recover.RecoverProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.AccessibilityUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.ReflectionApi;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.pulltorefresh.PullToRefreshLayout;
import com.norlenia.utillib.LogUtil;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class RecoverDataSelectActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "RecoverDataSel";

    public static final int AUTOINSTALL_REQUEST_CODE = 625;

    private DataSetObserver dataSetObserver;
    private ExpandableListView dataList;
    private BaseExpandableListAdapter dataListAdapter;
    private ArrayList<GroupBean> groups;
    private DataManager dataManager;
    private Button recover;
    private List<ApplicationBean> systemApps;
    private List<ApplicationBean> userApps;
    private List<ApplicationBean> fileApps;
    private boolean isAutoInstall;
    /**
     * Refreshed on every onResume from AccessibilityUtil. Being public and static, it is shared by
     * all instances and can be read from other classes.
     */
    public static boolean isSettingOpen = false;
    private ImageButton btnBack;

    private LinearLayout empty_tips;

    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    /**
     * Created while the activity is constructed, so it binds to that thread's Looper, the main
     * thread. It is the hop from the loader thread back to the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // If no task is stored, the title stays as it is. The list is still built
                    // either way.
                    BackupTask task = dataManager.getBackupTask();
                    if (task != null) {
                        setTitle(task.name);
                    }
                    initData();
                    // The progress bar is hidden only after initData, so the user never sees an
                    // empty list before the data is in place.
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };


    private RecyclerView systemRecycleView;
    private SystemAdapter systemAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_data_select);
        initView();

        preloadDataInThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isSettingOpen = AccessibilityUtil.isSettingOpen(AutoInstallService.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both can be null if the activity is destroyed before the preload message ran initData.
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (mHandler != null) {
            // Drops a pending MSG_PRELOAD_DATA_FINISHED, so initData cannot run on a destroyed
            // activity. The loader thread itself is not stopped.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * If there are SMS to restore and this app is not the default SMS app, it asks the user to
     * make it the default under request code 110, and onActivityResult continues from there.
     * hasSms returns false here, so every call goes straight to prepareRecover.
     */
    private void prepareRecoverAndCheckSMS() {
        if (hasSms()) {
            if (!getPackageName().equals(defaultSmsPackage)) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent, 110);
            } else {
                prepareRecover();
            }
        } else {
            prepareRecover();
        }
    }


    @Override
    public void onClick(View v) {
        // Only the recover button is handled. Its listener is attached only while at least one
        // item is checked, so a click always has a selection behind it.
        switch (v.getId()) {
            case R.id.recover:
                LogUtil.i(TAG, "getPackageName() = "+getPackageName());
                prepareRecoverAndCheckSMS();
                break;
        }
    }

    /**
     * If the box is checked, it opens the accessibility setting check for AutoInstallService;
     * otherwise it goes on to the SMS check and recovery. The dialog is dismissed on both paths,
     * and Cancel only dismisses.
     */
    private void showAutoInstallDialog() {
        final Dialog dialog = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_auto_install_dialog, null);
        TextView tvSure = view.findViewById(R.id.tv_sure);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        final ZeusisCheckbox checkbox = view.findViewById(R.id.ck_auto_install);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAutoInstall = checkbox.isChecked();
                if (isAutoInstall) {
                    AccessibilityUtil.checkSetting(RecoverDataSelectActivity.this, AutoInstallService.class);
                } else {
                    prepareRecoverAndCheckSMS();
                }
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }


    /**
     * Counts checked groups, not checked children. With two groups where only the user-app group
     * is checked, the result is 1, however many apps it holds.
     */
    private int checkApksSelected() {
        int apksTotal = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).isCheck()) {
                apksTotal += 1;
            }
        }
        return apksTotal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "requestCode = " + requestCode);
        if (requestCode == 111) {
            prepareRecoverAndCheckSMS();
        } else if (requestCode == 110 && resultCode == RESULT_OK) {//default sms app request accepted
            prepareRecover();
        } else {
            Intent intent = new Intent(RecoverDataSelectActivity.this, DeliveryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private boolean hasGalley() {
        return false;
    }

    private boolean hasSms() {
        return false;
    }

    /**
     * For two specific package names, or when ReflectionApi's oversea flag is set, it uses the
     * standard MANAGE_APP_PERMISSIONS action. Otherwise it targets an explicit component in
     * another app. A missing target only logs a warning and nothing else happens.
     */
    private void startManagePermissionsActivity(String packageName) {
        if ("com.android.cts.permissionapp".equals(packageName)
                || "com.android.cts.usepermission".equals(packageName) || ReflectionApi.ZEUSIS_FEATURE_OVERSEA) {
            Log.d(TAG, "com.android.cts.permission");
            Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
            intent.putExtra("hideInfoButton", true);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, e.toString());
            }
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.journeyui.phonemanager",
                    "com.zeusis.zsphonemanager.module.permission.appdetails.PermissionAppDetailsActivity");
            intent.putExtra("packagename", packageName);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    private void checkGalleryAppOps() {
    }

    private void prepareRecover() {
        goToRecover();
    }

    /**
     * Reuses the incoming intent rather than building a new one, so every extra it came with,
     * including any backup task, reaches RecoverProgressActivity along with isAutoInstall. finish
     * removes this screen, so Back from the progress screen does not return here.
     */
    private void goToRecover() {
        Intent intent = getIntent();
        intent.putExtra("isAutoInstall", isAutoInstall);
        intent.setClass(this, RecoverProgressActivity.class);
        startActivity(intent);
        finish();
    }

    private void preloadDataInThread() {
        // Runs off the main thread. Its results are published through fields and then a handler
        // message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigned here on the loader thread and used later on the main thread by handler
                // and click code, which all runs after the message below.
                dataManager = DataManager.getInstance();
                // Clears the three lists held by DataManager before the new task is set and the
                // lists are fetched again.
                dataManager.setSystemRecoverApps(null);
                dataManager.setUserRecoverApps(null);
                dataManager.setFileRecoverApps(null);
                // Fixed layout under the suggested storage root:
                // <root>/Android/data/com.norlenia.ubackup/backup/data/MyBackup, unless the backup
                // list handed over the set the user chose.
                String backupPath = DeviceUtils.getSuggestStoragePath(RecoverDataSelectActivity.this) +
                        "/Android/data/com.norlenia.ubackup/backup/data/MyBackup";
                // The task passed in by RecoverFileListActivity wins. Only when the extra is
                // absent is a task built from the fixed path.
                BackupTask task = (BackupTask) getIntent().getSerializableExtra(RecoverFileListActivity.EXTRA_BACKUP_TASK);
                if (task == null) {
                    task = ConfigManager.packageBackupTask(backupPath);
                }
                // The task is stored before the three lists are requested, and the handler later
                // reads it back for the title.
                DataManager.getInstance().setBackupTask(task);

                // These fields are written on the loader thread and read by initData on the main
                // thread. The sendEmptyMessage that follows is what orders those reads after these
                // writes.
                systemApps = dataManager.getSystemRecoverApps(getApplicationContext());
                userApps = dataManager.getUserRecoverApps(getApplicationContext());
                fileApps = dataManager.getFileRecoverApps(getApplicationContext());
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    /**
     * Called from the handler on the main thread. It calls isEmpty on all three lists, so each one
     * must be non-null by then.
     */
    private void initData() {
        // User apps and files go into the expandable list; system apps go to the RecyclerView
        // adapter. With neither the list has no groups at all.
        groups = new ArrayList<>();
        if (!userApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel(getString(R.string.application));
            groupBean.setChildren(userApps);
            groups.add(groupBean);
        }
        if (!fileApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            // A literal label. getChildView compares labels, and this one matches neither resource
            // string, so file rows take the final branch with no icon or sizes.
            groupBean.setLabel("超级同步目录 全部文件");
            groupBean.setChildren(fileApps);
            groups.add(groupBean);
        }

        if (!systemApps.isEmpty()) {
            // System apps are shown only in the RecyclerView, never as a group in the expandable
            // list.
            systemAdapter.addAll(systemApps);
        }

        // The empty tip replaces the recover button only when all lists are empty.
        if (userApps.isEmpty() && systemApps.isEmpty() && fileApps.isEmpty()) {
            empty_tips.setVisibility(View.VISIBLE);
            recover.setVisibility(View.GONE);
        } else {
            empty_tips.setVisibility(View.GONE);
            recover.setVisibility(View.VISIBLE);
        }
        // Group and child views read straight from groups. That is why getGroup and getChild can
        // return null and the ids can stay 0 with hasStableIds false.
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
                final ZeusisCheckbox groupCheck = convertView.findViewById(R.id.group_check);
                final ImageView groupArrow = convertView.findViewById(R.id.group_arrow);
                // The arrow points up (rotated -180) while expanded and down while collapsed. The
                // click handler below animates between the same two angles.
                groupChildDivider.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
                groupArrow.setRotation(isExpanded ? -180 : 0);
                // The first group has no divider above it, so the list starts without a leading
                // line.
                if (groupPosition == 0) {
                    groupDivider.setVisibility(View.GONE);
                } else {
                    groupDivider.setVisibility(View.VISIBLE);
                }

                groupLabel.setText(groups.get(groupPosition).getLabel());
                groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));
                int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                // With nothing selected the selected-count text is blanked rather than showing
                // zero.
                if (selectCount == 0) {
                    groupChildSelectedCount.setText("");
                } else {
                    groupChildSelectedCount.setText(getString(R.string.form_selected,
                            groups.get(groupPosition).getChildrenSelectedCount()));
                }
                groupCheck.setChecked(groups.get(groupPosition).isCheck());
                groupCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the group's own flag, then pushes the new state to every child
                        // through DataManager, so the whole group is checked or unchecked
                        // together.
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                        // Fires the registered dataSetObserver, whose onChanged re-evaluates the
                        // recover button after the change.
                        notifyDataSetChanged();
                    }
                });

                // Expansion is driven by hand here from the isExpanded captured at bind time.
                // getGroupView runs again after each expand or collapse, so the captured value is
                // refreshed.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isExpanded) {
                            dataList.collapseGroup(groupPosition);
                        } else {
                            dataList.expandGroup(groupPosition);
                        }
                        ObjectAnimator.ofFloat(groupArrow, "rotation", isExpanded ? 0 : -180).start();
                    }
                });
                return convertView;
            }

            @Override
            public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                // Child rows cache their views in a ViewHolder stored as the tag, so recycled rows
                // skip the findViewById calls.
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.item_data_list, parent, false);
                    viewHolder.checkbox = convertView.findViewById(R.id.checkbox);
                    viewHolder.icon = convertView.findViewById(R.id.icon);
                    viewHolder.name = convertView.findViewById(R.id.name);
                    viewHolder.apkSize = convertView.findViewById(R.id.apkSize);
                    viewHolder.dataSize = convertView.findViewById(R.id.dataSize);
                    viewHolder.childDivider = convertView.findViewById(R.id.child_divider);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final ApplicationBean children = groups.get(groupPosition).getChildren().get(childPosition);
                // The group label decides the row layout. Only the group labelled with
                // R.string.application shows icons and data size.
                if (groups.get(groupPosition).getLabel().equals(getString(R.string.application))) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.icon.setImageDrawable(children.getIcon());
                    viewHolder.apkSize.setText(getString(R.string.apk_size, String.valueOf(children.getSize())));
                    viewHolder.dataSize = convertView.findViewById(R.id.dataSize);
                    viewHolder.dataSize.setText(getString(R.string.app_data_size, String.valueOf(children.getDataSize())));
                    // Hides the divider under the last row. With 3 user apps, position 2 equals
                    // size - 1, so its divider is gone, while positions 0 and 1 keep theirs.
                    if (childPosition == userApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                } else if (groups.get(groupPosition).getLabel().equals(getString(R.string.system_data))) {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    if (childPosition == systemApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    if (childPosition == fileApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.name.setText(children.getName());
                viewHolder.checkbox.setChecked(children.isCheck());
                // Toggles this child, then derives the group check from the selected count. In a
                // group of 3 with one child checked, unchecking that child gives a count of 0, so
                // the group becomes unchecked.
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        children.setCheck(!children.isCheck());
                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        notifyDataSetChanged();
                    }
                });
                // Tapping anywhere on the row acts the same as tapping the checkbox.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
        // Runs after every notifyDataSetChanged from the group or child clicks. It enables recover
        // when any of the three lists reports a non-zero getCheckState count, and otherwise
        // detaches the listener and disables the button.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (dataManager.getCheckState(systemApps, true) == 0 &&
                        dataManager.getCheckState(userApps, true) == 0 && dataManager.getCheckState(fileApps, true) == 0) {
                    recover.setOnClickListener(null);
                    recover.setEnabled(false);
                } else {
                    recover.setOnClickListener(RecoverDataSelectActivity.this);
                    recover.setEnabled(true);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        // Registered before setAdapter, so no change made through this adapter is missed.
        dataListAdapter.registerDataSetObserver(dataSetObserver);
        if (dataList != null) {
            dataList.setAdapter(dataListAdapter);
        }
    }

    /**
     * Static, so it holds no reference to the activity. A recycled row carries one instance in its
     * tag.
     */
    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        ImageView icon;
        TextView name;
        TextView apkSize;
        TextView dataSize;
        View childDivider;
    }

    /**
     * Must run before preloadDataInThread, because initData later uses recover, systemAdapter,
     * dataList and empty_tips, which are all looked up here.
     */
    private void initView() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The content draws under the transparent status bar. The top bar is then padded by the
        // status bar height so its controls are not covered.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        findViewById(R.id.rl_top).setPadding(0, getStatusBarHeight(), 0, 0);

        PullToRefreshLayout pullToRefreshLayout = findViewById(R.id.pull_to_refresh_layout);
        dataList = findViewById(R.id.recover_data_list);
        recover = findViewById(R.id.recover);
        // Disabled until a selection exists. The observer and the system-list click handler are
        // what enable it.
        recover.setEnabled(false);
        systemRecycleView = findViewById(R.id.systemRecycleView);
        systemRecycleView.setLayoutManager(new LinearLayoutManager(this));
        systemAdapter = new SystemAdapter(this, 1);
        systemRecycleView.setAdapter(systemAdapter);

        systemAdapter.setOnItemClickListener(new RecyclerOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder view, Object obj, int position) {
                ApplicationBean applicationBean = (ApplicationBean) obj;
                LogUtil.i(TAG,"applicationBean = "+applicationBean);
                // Writes the clicked bean's check state into systemApps at the clicked position,
                // keeping DataManager's view of the list in step with the adapter.
                dataManager.setCheckState(systemApps, position, applicationBean.isCheck());

                // Repeats the observer's rule here because changes in the RecyclerView do not pass
                // through the expandable list adapter, so dataSetObserver never sees them.
                if (dataManager.getCheckState(systemApps, true) == 0 && dataManager.getCheckState(userApps, true) == 0
                        && dataManager.getCheckState(fileApps, true) == 0) {
                    recover.setOnClickListener(null);
                    recover.setEnabled(false);
                } else {
                    recover.setOnClickListener(RecoverDataSelectActivity.this);
                    recover.setEnabled(true);
                }

            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RecoverDataSelectActivity.this.finish();
            }
        });

        pullToRefreshLayout.setOnPullToRefreshListener(new PullToRefreshLayout
                .OnPullToRefreshListener() {
            @Override
            public boolean canPull() {
                // Pulling is allowed, while the up, left and right drags are all refused.
                return true;
            }

            @Override
            public void onRefresh() {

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
        });
        // Looked up last, but initData reads it only after the loader thread's message, which
        // comes after initView has returned.
        empty_tips = findViewById(R.id.empty_tips);
    }
}
