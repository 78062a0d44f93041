/*
 * Shows the device's system apps in a one-group expandable checklist, lets the user tick them, and
 * starts the backup screen with a fixed backup path and name. The app list is loaded on a worker
 * thread through the shared DataManager, and MyHandler brings the finished result back to the main
 * thread, where initData builds the list. From there the adapter's change notifications drive a
 * DataSetObserver that turns the backup button on or off. The calls must run in this order:
 * initView, then the background load, then initData. initData uses the views and the loaded
 * fields, and the backup button's listener is set only by the observer.
 */
package com.norlenia.ubackup.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.SystemAdapter;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.ZeusisProgressDialog;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BackupSystemFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BackupDataSelectActivity";
    private static final int BACKUP_FOLDER_REQUEST_CODE = 100;
    private static final int MSG_PRELOAD_DATA_START = 9;
    /**
     * Sent by the worker in preloadDataInThread once systemApps is filled, and handled on the main
     * thread by MyHandler, which then runs initData.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;

    /**
     * Set on the worker thread and read on the main thread only after MSG_PRELOAD_DATA_FINISHED
     * arrives, so any use before initData runs finds it null.
     */
    private DataManager dataManager;
    /**
     * Rebuilt by each initData call and holds at most one group, the system apps; the adapter
     * reads groups, children and check flags straight from this list.
     */
    private ArrayList<GroupBean> groups;
    private View root;
    private List<ApplicationBean> systemApps;
    private ExpandableListView dataList;
    private ExpandableListView systemDataList;
    private Button backup;
    /**
     * Registered on dataListAdapter in initData and unregistered in onDestroyView, so an old
     * adapter cannot keep calling into a destroyed view.
     */
    private DataSetObserver dataSetObserver;
    private BaseExpandableListAdapter dataListAdapter;
    private SystemAdapter systemAdapter;
    private String backupPath;

    /**
     * The Handler is created while the fragment is constructed, so it binds to that thread's
     * Looper; the worker thread posts to it to get back onto that thread.
     */
    MyHandler mHandler = new MyHandler(this);

    class MyHandler extends Handler {
        WeakReference<Fragment> mWeakReference;
        public MyHandler(Fragment fragment){
            mWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // Once the view has been torn down, dataList and backup belong to a dead
                    // layout, so initData is skipped rather than run against them.
                    if (getView() != null) {
                        initData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself;
        // attaching it here as well would add it twice.
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_backup_system_data_select, container, false);
        // initView must run before the load starts, since initData later uses the dataList and
        // backup fields it fills in.
        initView();
        preloadDataInThread();
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (mHandler != null) {
            // A null token removes every pending message and callback, so a finish message still
            // queued at this point cannot reach initData after the view is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // This branch can only fire once the observer has set this fragment as the button's
            // listener, which it does only while at least one app is checked.
            case R.id.backup:
                prepareBackup();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the backup path, and a name from resources, into the DataManager singleton before
     * goToBackup, so both are set before BackupProgressActivity starts.
     */
    private void backupDate() {
        backupPath = "/Android/data/com.norlenia.ubackup";
        if (backupPath == null) {
            Toast.makeText(getActivity(), "请插入超级SIM卡！", Toast.LENGTH_SHORT).show();
        } else {
            String backupName = getString(R.string.my_backup);
            LogUtil.d(TAG, "backupDate: " + backupPath);
            dataManager.setBackupName(backupName);
            dataManager.setBackupPath(backupPath);
            goToBackup();
        }
    }

    private void prepareBackup() {
        // An empty list means there is nothing to back up, so the click does nothing.
        if (!systemApps.isEmpty()) {
            backupDate();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void countSpace() {
        // Builds and configures a progress dialog with no action button that ignores touches
        // outside it; the dialog is never shown within this method.
        ZeusisProgressDialog.Builder builder = new ZeusisProgressDialog.Builder();
        ZeusisProgressDialog zeusisProgressDialog = (ZeusisProgressDialog) builder.build(getActivity());
        zeusisProgressDialog.noActionButton();
        zeusisProgressDialog.setProgressText(getString(R.string.count_space));
        zeusisProgressDialog.canceledOnTouchOutside(false);
    }

    private void goToBackup() {
        // Reuses the hosting activity's own Intent, so its extras go along to
        // BackupProgressActivity; the added source extra and the new class also change that same
        // Intent object.
        Intent intent = getActivity().getIntent();
        intent.putExtra("source", 0);
        intent.setClass(getActivity(), BackupProgressActivity.class);
        startActivity(intent);
    }

    private void initData() {
        groups = new ArrayList<>();
        // With no system apps no group is added, getGroupCount returns 0, and the list shows
        // nothing.
        if (!systemApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel("系统应用");
            groupBean.setChildren(systemApps);
            groups.add(groupBean);
        }

        // The group and child views read directly from groups by position, so getGroup, getChild
        // and the ids are not used for rendering.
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
            public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

                // A recycled group row is reused as is; every child view is reset below, so
                // nothing from its old binding shows through.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_group_data, parent, false);
                }

                View groupDivider = convertView.findViewById(R.id.group_divider);
                TextView groupLabel = (TextView) convertView.findViewById(R.id.group_label);
                TextView groupChildCount = (TextView) convertView.findViewById(R.id.group_children_count);
                TextView groupChildSelectedCount = (TextView) convertView.findViewById(R.id.group_children_selected_count);
                ZeusisCheckbox groupCheck = (ZeusisCheckbox) convertView.findViewById(R.id.group_check);
                ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);

                // The arrow is hidden, but its rotation still follows isExpanded: -180 when open
                // and 0 when closed.
                groupArrow.setVisibility(View.GONE);
                groupArrow.setRotation(isExpanded ? -180 : 0);
                // Only the first group hides its top divider, so the list has no divider above its
                // first row.
                if (groupPosition == 0) {
                    groupDivider.setVisibility(View.GONE);
                } else {
                    groupDivider.setVisibility(View.VISIBLE);
                }
                groupLabel.setText(groups.get(groupPosition).getLabel());
                groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));
                int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                // With zero selected the text is cleared, not set to a zero count. The row is
                // recycled, so it must be reset either way.
                if (selectCount == 0) {
                    groupChildSelectedCount.setText("");
                } else {
                    groupChildSelectedCount.setText(getString(R.string.form_selected, groups.get(groupPosition).getChildrenSelectedCount()));
                }

                groupCheck.setChecked(groups.get(groupPosition).isCheck());
                // The checkbox and the whole row do the same thing. They flip the group flag and
                // push the new state to all its children through setCheckState.
                // notifyDataSetChanged then redraws the list and fires dataSetObserver, which
                // updates the backup button.
                groupCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                        notifyDataSetChanged();
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }

            @Override
            public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    // The ViewHolder is stored as the row's tag, so a reused row skips the
                    // findViewById lookups.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_data_list, parent, false);
                    viewHolder.checkbox = (ZeusisCheckbox) convertView.findViewById(R.id.checkbox);
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.apkSize = (TextView) convertView.findViewById(R.id.apkSize);
                    viewHolder.childDivider = convertView.findViewById(R.id.child_divider);
                    viewHolder.dataSize = (TextView) convertView.findViewById(R.id.dataSize);
                    viewHolder.backupTimeTx = (TextView) convertView.findViewById(R.id.backupTimeTx);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // A fresh click listener is set on each bind, so a recycled row always toggles the
                // app now at this position.
                final ApplicationBean children = groups.get(groupPosition).getChildren().get(childPosition);

                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.apkSize.setVisibility(View.GONE);
                viewHolder.dataSize.setVisibility(View.GONE);
                viewHolder.name.setText(children.getName());


                //预估时间
                if (children.getDataSize() / 60.0 < 1.0) {
                    viewHolder.backupTimeTx.setText("预估时间：1分钟");
                } else {
                    viewHolder.backupTimeTx.setText("预估时间：" + (int)(children.getDataSize() / 60.0 + 1.0) + "分钟");
                }

                viewHolder.checkbox.setChecked(children.isCheck());
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        children.setCheck(!children.isCheck());
                        // The group flag follows its children: it is cleared when none are
                        // selected and set as soon as one is, so a partly selected group still
                        // shows as checked.
                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        notifyDataSetChanged();
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
                // Returning false leaves the list's own child click handling unused; the click
                // listener set on each row handles selection instead.
                return false;
            }
        };

        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Each adapter change rechecks systemApps. When getCheckState(systemApps, true)
                // returns 0, the button loses both its listener and its enabled state, so it
                // cannot fire even if it is somehow re-enabled.
                if (dataManager.getCheckState(systemApps, true) == 0) {
                    backup.setOnClickListener(null);
                    backup.setEnabled(false);
                } else {
                    backup.setOnClickListener(BackupSystemFragment.this);
                    backup.setEnabled(true);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        // Registering only attaches the observer and does not call onChanged, so the button stays
        // disabled from initView until the first toggle sends a change.
        dataListAdapter.registerDataSetObserver(dataSetObserver);

        if (dataList != null) {
            dataList.setAdapter(dataListAdapter);
            // only expand when the system apps group exists
            if (!groups.isEmpty()) {
                dataList.expandGroup(0);
            }
        }
    }


    private void preloadDataInThread() {
        // The application context is fetched here on the main thread while the fragment is
        // attached. The worker never calls getActivity, which could return null once the fragment
        // is detached.
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the main thread, so the lookup and the possibly slow app query do
                // not block the UI.
                dataManager = DataManager.getInstance();
                systemApps = dataManager.getSystemBackupApps(appContext);
                // All system apps start unchecked, which matches the disabled button set in
                // initView.
                dataManager.setCheckState(systemApps, false);
                // The message is queued on mHandler's thread, so initData and all view work happen
                // there and not on this worker.
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    private void initView() {
        dataList = (ExpandableListView) root.findViewById(R.id.backup_data_list);
        backup = (Button) root.findViewById(R.id.backup);
        // The button starts disabled and is enabled only by dataSetObserver once a selection
        // exists.
        backup.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (systemApps != null) {
            // clear empties the list object itself, the same instance the system group was given
            // as its children, so the group is emptied too.
            systemApps.clear();
            systemApps = null;
        }
    }

    /**
     * Caches one child row's views, so rebinding a recycled row needs no repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView dataSize;
        TextView backupTimeTx;
        TextView apkSize;
        View childDivider;
        ZeusisCheckbox checkbox;
    }
}
