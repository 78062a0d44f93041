/*
 * Shows a one-group expandable list of file-backup apps, lets the user tick entries, and then
 * opens the backup progress screen. onCreateView inflates the layout and disables the backup
 * button. A worker thread then fetches the app list from the DataManager singleton with every item
 * unchecked, and posts MSG_PRELOAD_DATA_FINISHED to a handler, which builds the group and adapter.
 * Check toggles in the adapter change the beans and call notifyDataSetChanged. An observer on the
 * adapter enables the button only while DataManager.getCheckState(fileApps, true) is nonzero. A
 * click stores a backup name and path in DataManager and starts BackupProgressActivity.
 */
package com.norlenia.ubackup.fragment;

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
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the backup button's click listener, but only after the data-set observer attaches it.
 */
@Deprecated
public class BackupFileFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BackupFileFragment";
    /**
     * The what code the loader thread sends once fileApps has been filled; handleMessage matches
     * on it.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 0xA;

    private View root;
    /**
     * Assigned on the loader thread, so it stays null until loading has run; the button has no
     * listener before then, so backupDate cannot reach it early.
     */
    private DataManager dataManager;
    private ExpandableListView dataList;
    private Button backup;

    private BaseExpandableListAdapter dataListAdapter;
    private DataSetObserver dataSetObserver;

    /**
     * Written by the loader thread, read on the handler's thread, and cleared and nulled in
     * onDestroy.
     */
    private List<ApplicationBean> fileApps;
    private String backupPath;
    /**
     * Holds at most one group, which wraps fileApps; it is empty when there are no file apps.
     */
    private ArrayList<GroupBean> groups;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and messages are
     * handled on that thread.
     */
    MyHandler mHandler = new MyHandler(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_backup_file_select, container, false);
        initView();
        // Runs after initView, so the button already exists and is disabled when the data arrives.
        preloadDataInThread();
        return root;
    }

    /**
     * Loads off the main thread. The application context is read before the thread starts, so
     * the thread does not depend on the fragment staying attached.
     */
    private void preloadDataInThread() {
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The singleton is stored in the field for later use by the adapter listeners, the
                // observer and backupDate.
                dataManager = DataManager.getInstance();
                // query file apps
                fileApps = dataManager.getFileBackupApps(appContext);
                // Starts every app unchecked, so the button stays disabled until the user ticks
                // something.
                dataManager.setCheckState(fileApps, false);
                // Hands off to the handler, so initData, which touches views, runs on the
                // handler's thread rather than this worker.
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();

    }

    private void initView() {
        dataList = (ExpandableListView) root.findViewById(R.id.backup_data_list);
        backup = (Button) root.findViewById(R.id.backup);
        // Disabled and without a click listener until the data-set observer sees a checked app.
        backup.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.backup:
                prepareBackup();
                break;
            default:
                break;
        }
    }

    private void prepareBackup() {
        // An empty list does nothing, so no backup starts without entries.
        if (!fileApps.isEmpty()){
            backupDate();
        }
    }

    private void backupDate() {
        backupPath = "/Android/data/com.norlenia.ubackup";
        if (backupPath == null) {
            Toast.makeText(getActivity(), "请插入超级SIM卡！", Toast.LENGTH_SHORT).show();
        } else {
            // Name and path are placed on the DataManager singleton before goToBackup starts the
            // progress screen.
            String backupName = getString(R.string.my_backup);
            LogUtil.d(TAG,"backupDate: " + backupPath);
            dataManager.setBackupName(backupName);
            dataManager.setBackupPath(backupPath);
            goToBackup();
        }
    }

    private void goToBackup() {
        // Reuses the host activity's own intent and changes it in place, so any extras it already
        // carries go along with source set to 0.
        Intent intent = getActivity().getIntent();
        intent.putExtra("source", 0);
        intent.setClass(getActivity(), BackupProgressActivity.class);
        startActivity(intent);
    }

    private void initData() {
        groups = new ArrayList<>();
        if (!fileApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel("超级同步目录 全部文件");
            groupBean.setChildren(fileApps);
            groups.add(groupBean);
        }
        // The adapter reads everything straight from groups; positions index into that list and
        // into each group's children.
        dataListAdapter = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return groups.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return groups.get(groupPosition).getChildrenCount();
            }

            // Items are reached through groups directly, not through getGroup or getChild, which
            // return null; all ids are 0 and hasStableIds is false.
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
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_group_data, parent, false);
                }
                View groupDivider = convertView.findViewById(R.id.group_divider);
                TextView groupLabel = (TextView) convertView.findViewById(R.id.group_label);
                TextView groupChildCount = (TextView) convertView.findViewById(R.id.group_children_count);
                TextView groupChildSelectedCount = (TextView) convertView.findViewById(R.id.group_children_selected_count);
                ZeusisCheckbox groupCheck = (ZeusisCheckbox) convertView.findViewById(R.id.group_check);
                ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
                groupArrow.setVisibility(View.GONE);
                groupArrow.setRotation(isExpanded ? -180 : 0);
                // Only the first group hides the divider above it.
                if (groupPosition == 0) {
                    groupDivider.setVisibility(View.GONE);
                } else {
                    groupDivider.setVisibility(View.VISIBLE);
                }
                groupLabel.setText(groups.get(groupPosition).getLabel());
                groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));

                // No text when nothing is selected, otherwise the formatted selected count.
                int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                if (selectCount == 0) {
                    groupChildSelectedCount.setText("");
                } else {
                    groupChildSelectedCount.setText(getString(R.string.form_selected, groups.get(groupPosition).getChildrenSelectedCount()));
                }
                groupCheck.setChecked(groups.get(groupPosition).isCheck());
                // Listeners are set again on every bind because a recycled view may come from
                // another position, and groupPosition is captured per bind.
                groupCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the group, pushes the new state to every child, then refreshes.
                        // For example, unchecked becomes checked, all children are set checked,
                        // and the observer sees a nonzero getCheckState and enables the button.
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                        notifyDataSetChanged();
                    }
                });
                // Tapping anywhere on the group row toggles it the same way as the checkbox does.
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
                ViewHolder viewHolder;
                // Child views are looked up once per inflated row and cached in its tag; recycled
                // rows reuse the holder.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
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

                final ApplicationBean applicationBean1 = groups.get(groupPosition).getChildren().get(childPosition);
                // File entries show only a name and checkbox; the other views are hidden on every
                // bind, which also resets recycled rows.
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.apkSize.setVisibility(View.GONE);
                viewHolder.dataSize.setVisibility(View.GONE);
                viewHolder.name.setText(applicationBean1.getName());
                viewHolder.backupTimeTx.setVisibility(View.GONE);
                viewHolder.checkbox.setChecked(applicationBean1.isCheck());
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles one child, then re-syncs the group: checked when at least one
                        // child is selected, unchecked when none is. For example, with two
                        // unchecked children, ticking one gives a count of 1, so the group becomes
                        // checked.
                        applicationBean1.setCheck(!applicationBean1.isCheck());
                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        // Refreshing redraws the group's counts and re-runs the observer that
                        // enables or disables the button.
                        notifyDataSetChanged();
                    }
                });
                // Tapping the row behaves like tapping its checkbox.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applicationBean1.setCheck(!applicationBean1.isCheck());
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
                // Children are never list-selectable; taps are handled by the click listeners set
                // in getChildView.
                return false;
            }
        };

        // Runs on every notifyDataSetChanged. It is not called at registration, so the button
        // keeps the disabled state from initView until the first toggle.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (dataManager.getCheckState(fileApps, true) == 0) {
                    backup.setOnClickListener(null);
                    backup.setEnabled(false);
                } else {
                    // Attaching the fragment here is the only path to onClick, and therefore to
                    // prepareBackup.
                    backup.setOnClickListener(BackupFileFragment.this);
                    backup.setEnabled(true);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        // Attached to the adapter itself, so it fires on the notifyDataSetChanged calls made by
        // the row listeners.
        dataListAdapter.registerDataSetObserver(dataSetObserver);
        if (dataList != null) {
            dataList.setAdapter(dataListAdapter);
        }
        // Opens the single group so the files are visible without a tap; there is none without
        // files.
        if (!groups.isEmpty()) {
            // Opens the single group so the files are visible without a tap; there is no group
            // when there are no files.
            dataList.expandGroup(0);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling fileApps makes a later MSG_PRELOAD_DATA_FINISHED skip initData.
        super.onDestroy();
        if (fileApps != null) {
            fileApps.clear();
            fileApps = null;
        }
    }

    /**
     * Caches a child row's views in the row's tag so getChildView avoids repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        TextView name;
        ImageView icon;
        TextView apkSize;
        TextView dataSize;
        TextView backupTimeTx;
        View childDivider;
    }

    /**
     * Handles only MSG_PRELOAD_DATA_FINISHED and reads the fragment's fields through the enclosing
     * instance.
     */
    class MyHandler extends Handler {

        WeakReference<Fragment> mWeakReference;

        public MyHandler(Fragment fragment) {
            mWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // fileApps is null if onDestroy ran before the message arrived, and initData
                    // is then skipped.
                    if (fileApps != null) {
                        initData();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
