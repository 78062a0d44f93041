/*
 * Lets the user choose installed user apps to back up, checks that the storage has room for them,
 * and then opens the backup progress screen. A background thread loads the app list through
 * DataManager and marks every app unchecked. It then posts MSG_PRELOAD_DATA_FINISHED to the
 * handler, which builds a single "application" group and an expandable-list adapter. Check toggles
 * in the adapter call notifyDataSetChanged, and a DataSetObserver turns that into the enabled or
 * disabled state of the backup button. Pressing the button stores the backup name and path, then
 * runs an AsyncTask that compares the checked apps' total size against free space.
 */
package com.norlenia.ubackup.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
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
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisProgressDialog;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BackupUserAppFragment extends Fragment implements View.OnClickListener {

    /**
     * The request code and the start message are not referenced in this class. Only
     * MSG_PRELOAD_DATA_FINISHED is posted and handled.
     */
    private static final int BACKUP_FOLDER_REQUEST_CODE = 0x64;
    private static final int MSG_PRELOAD_DATA_START = 9;
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    private static final String TAG = "BackupDataSelectActivity";
    private Button backup;
    private View root;
    private ExpandableListView dataList;
    private BaseExpandableListAdapter dataListAdapter;
    private List<ApplicationBean> userApps;
    private ArrayList<GroupBean> groups = new ArrayList<>();
    /**
     * Held in fields so onDestroyView can cancel the running space check and dismiss its dialog.
     */
    private AsyncTask<Object, Object, Boolean> countSpaceAsyncTask;
    private ZeusisProgressDialog countSpaceDialog;
    /**
     * Kept so onDestroyView can unregister the same observer instance from the adapter.
     */
    private DataSetObserver dataSetObserver;
    /**
     * Created when the fragment is constructed, so the no-argument Handler binds to that thread's
     * looper. The loader thread posts to it to get back onto that thread.
     */
    MyHandler mHandler = new MyHandler(this);
    /**
     * Both fields are assigned on the loader thread in preloadDataInThread and read only after
     * MSG_PRELOAD_DATA_FINISHED is handled.
     */
    private DataManager dataManager;
    private String backupPath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_backup_user_data_select, container, false);
        initView();
        // The loading runs after initView so that dataList and backup exist when initData later
        // attaches the adapter and toggles the button.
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
        // Detaching the observer stops later adapter notifications from touching the button of a
        // destroyed view.
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (countSpaceAsyncTask != null && !countSpaceAsyncTask.isCancelled()) {
            // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so
            // neither goToBackup nor the low-space dialog runs after the view is gone.
            countSpaceAsyncTask.cancel(true);
        }
        if (countSpaceDialog != null) {
            countSpaceDialog.cancel();
            countSpaceDialog = null;
        }
        // A pending MSG_PRELOAD_DATA_FINISHED is dropped here, so initData does not run against a
        // destroyed view.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.backup:
                prepareBackup();
                break;
            default:
                break;
        }
    }

    private void backupDate() {
        // The path is relative. hasEnoughFreeSpace later prefixes it with the storage root from
        // DeviceUtils.getSuggestStoragePath.
        backupPath = "/Android/data/com.norlenia.ubackup";
        if (backupPath == null) {
            Toast.makeText(getActivity(), "请插入超级SIM卡！", Toast.LENGTH_SHORT).show();
        } else {
            String backupName = getString(R.string.my_backup);
            LogUtil.d(TAG, "backupDate: " + backupPath);
            // The name and path are stored on the shared DataManager before the space check, so
            // they are already set when BackupProgressActivity starts.
            dataManager.setBackupName(backupName);
            dataManager.setBackupPath(backupPath);
            countSpace();
        }
    }

    private void prepareBackup() {
        backupDate();
    }

    @SuppressLint("StaticFieldLeak")
    private void countSpace() {
        ZeusisProgressDialog.Builder builder = new ZeusisProgressDialog.Builder();
        final ZeusisProgressDialog zeusisProgressDialog = (ZeusisProgressDialog) builder.build(getActivity());
        zeusisProgressDialog.noActionButton();
        zeusisProgressDialog.setProgressText(getString(R.string.count_space));
        zeusisProgressDialog.canceledOnTouchOutside(false);
        countSpaceDialog = zeusisProgressDialog;
        // The task shows the dialog on the UI thread, sums sizes off it, and decides where to go
        // back on the UI thread. The captured dialog reference is what gets cancelled, not the
        // field.
        countSpaceAsyncTask = new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                zeusisProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // A fixed one-second delay keeps the "counting space" dialog on screen. An
                    // interrupt is caught and logged, and the size count still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //compute required space
                double totalSize = 0d;
                // Only checked apps are summed. userApps is always loaded by now,
                // because the backup button only gets a listener after initData has run.
                for (ApplicationBean applicationBean : userApps) {
                    if (applicationBean.isCheck()) {
                        totalSize += applicationBean.getSize();
                    }
                }
                // The sum plus 100 is scaled by 1024*1024 to compare with available bytes, so
                // sizes are treated as megabytes with a 100 MB margin. Example: checked apps of 20
                // and 30 give (50+100)*1048576 = 157286400 bytes.
                totalSize = (totalSize + 100d) * 1024d * 1024d;
                return hasEnoughFreeSpace(backupPath, (long) totalSize);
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

    /**
     * Both buttons only close the dialog. No other action is attached, so the user stays on the
     * selection screen.
     */
    private void showSpaceLessDialog() {
        ZeusisDialog zeusisDialog = new ZeusisDialog(getActivity());
        zeusisDialog.title(R.string.tip);
        zeusisDialog.message(R.string.space_less_tip);
        zeusisDialog.positiveAction(R.string.ok);
        zeusisDialog.negativeAction(R.string.cancel);
        zeusisDialog.show();
    }

    /**
     * Adds the relative backup path to the suggested storage root and asks StatFs for the free
     * bytes there. The test is strict: free space exactly equal to the requirement returns false.
     */
    public boolean hasEnoughFreeSpace(String path, long space) {
        String dir = DeviceUtils.getSuggestStoragePath(getActivity()) + path;
        StatFs statFs = new StatFs(dir);
        return statFs.getAvailableBytes() - space > 0;
    }

    private void goToBackup() {
        // The host activity's own intent is reused, so any extras it was launched with travel on
        // to BackupProgressActivity together with source=1.
        Intent intent = getActivity().getIntent();
        intent.putExtra("source", 1);
        intent.setClass(getActivity(), BackupProgressActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on the handler's thread after loading. If userApps is empty, no group is added and the
     * list shows nothing. The button then stays disabled, because nothing calls
     * notifyDataSetChanged.
     */
    private void initData() {
        groups = new ArrayList<>();
        if (!userApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel(getString(R.string.application));
            groupBean.setChildren(userApps);
            groups.add(groupBean);
        }
        // Group and child counts come from the groups list. Views read GroupBean and
        // ApplicationBean objects straight from it, so getGroup, getChild and the ids are not used
        // for binding.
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
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_group_data, parent, false);
                }
                View groupDivider = convertView.findViewById(R.id.group_divider);
                TextView groupLabel = (TextView) convertView.findViewById(R.id.group_label);
                TextView groupChildCount = (TextView) convertView.findViewById(R.id.group_children_count);
                TextView groupChildSelectedCount = (TextView) convertView.findViewById(R.id.group_children_selected_count);
                ZeusisCheckbox groupCheck = (ZeusisCheckbox) convertView.findViewById(R.id.group_check);
                final ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
                // The arrow rotation is set from the expansion state on every bind, because
                // recycled views may carry a rotation from another state.
                groupArrow.setRotation(isExpanded ? -180 : 0);
                // Only the first group hides its top divider. Later groups show one to separate
                // them from the group above.
                if (groupPosition == 0) {
                    groupDivider.setVisibility(View.GONE);
                } else {
                    groupDivider.setVisibility(View.VISIBLE);
                }
                groupLabel.setText(groups.get(groupPosition).getLabel());
                groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));
                int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                // When nothing in the group is selected, the selected-count text is blanked
                // instead of showing zero.
                if (selectCount == 0) {
                    groupChildSelectedCount.setText("");
                } else {
                    groupChildSelectedCount.setText(getString(R.string.form_selected, groups.get(groupPosition).getChildrenSelectedCount()));
                }
                groupCheck.setChecked(groups.get(groupPosition).isCheck());

                groupCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the group flag and copies the new value to every child through
                        // DataManager. notifyDataSetChanged then redraws the rows and lets the
                        // observer update the backup button.
                        groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                        dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                        notifyDataSetChanged();
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isExpanded is the value captured when this view was bound. The list
                        // rebinds the group after expanding or collapsing, which refreshes the
                        // captured value for the next click.
                        if (isExpanded) {
                            dataList.collapseGroup(groupPosition);
                        } else {
                            dataList.expandGroup(groupPosition);
                        }
                        // Animates the arrow to the rotation the new state will have: 0 after
                        // collapsing, -180 after expanding.
                        ObjectAnimator.ofFloat(groupArrow, "rotation", isExpanded ? 0 : -180f).start();
                    }
                });
                return convertView;
            }

            @Override
            public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_data_list, parent, false);
                    viewHolder.checkbox = (ZeusisCheckbox) convertView.findViewById(R.id.checkbox);
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.apkSize = (TextView) convertView.findViewById(R.id.apkSize);
                    viewHolder.childDivider = convertView.findViewById(R.id.child_divider);
                    viewHolder.dataSize = (TextView) convertView.findViewById(R.id.dataSize);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final ApplicationBean children = groups.get(groupPosition).getChildren().get(childPosition);

                // The row layout is chosen by comparing the group label with string resources.
                // Only the application label is ever added in initData.
                if (groups.get(groupPosition).getLabel().equals(getString(R.string.application))) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.apkSize.setVisibility(View.VISIBLE);
                    viewHolder.dataSize.setVisibility(View.GONE);

                    viewHolder.icon.setImageDrawable(children.getIcon());
                    viewHolder.apkSize.setText(getString(R.string.apk_size, String.valueOf(children.getSize())));
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setText(getString(R.string.app_data_size, String.valueOf(children.getDataSize())));

                    // The divider under a child is hidden for the last entry, measured against
                    // userApps, which is the children list of the only group.
                    if (childPosition == userApps.size() - 1) {
                        viewHolder.childDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.childDivider.setVisibility(View.VISIBLE);
                    }
                } else if (groups.get(groupPosition).getLabel().equals(getString(R.string.system_data))) {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                }

                viewHolder.name.setText(children.getName());
                viewHolder.checkbox.setChecked(children.isCheck());
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After toggling one app, the group checkbox follows its children: checked
                        // if at least one is selected, unchecked if none are.
                        children.setCheck(!children.isCheck());
                        if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                            groups.get(groupPosition).setCheck(false);
                        } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                            groups.get(groupPosition).setCheck(true);
                        }
                        notifyDataSetChanged();
                    }
                });

                // The whole row toggles the same way as the checkbox. isChildSelectable returns
                // false, so the row's own listener handles the tap instead of the list's
                // child-click handling.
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
                return false;
            }
        };

        // Every notifyDataSetChanged re-counts checked apps through getCheckState(userApps, true).
        // A count of zero removes the button listener and disables it. Any other count restores
        // the fragment as the listener.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (dataManager.getCheckState(userApps, true) == 0) {
                    backup.setOnClickListener(null);
                    backup.setEnabled(false);
                } else {
                    backup.setOnClickListener(BackupUserAppFragment.this);
                    backup.setEnabled(true);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };

        // The observer is registered before setAdapter so that the first check change in the new
        // adapter already updates the button.
        dataListAdapter.registerDataSetObserver(dataSetObserver);
        if (dataList != null) {
            dataList.setAdapter(dataListAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties and drops the loaded list. Anything still reading userApps after this, such as
        // countSpace, would see null.
        if (userApps != null) {
            userApps.clear();
            userApps = null;
        }
    }

    private void preloadDataInThread() {
        // The application context is taken on the calling thread, because getActivity may return
        // null once the worker thread runs.
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataManager = DataManager.getInstance();
                userApps = dataManager.getUserBackupApps(appContext);
                // Every loaded app starts unchecked, which matches the disabled button set in
                // initView.
                dataManager.setCheckState(userApps, false);
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    private void initView() {
        dataList = (ExpandableListView) root.findViewById(R.id.backup_data_list);
        backup = (Button) root.findViewById(R.id.backup);
        // The button starts disabled and without a listener. Only the data-set observer enables
        // it, once at least one app is checked.
        backup.setEnabled(false);
    }

    /**
     * Caches the row's child views in the view tag, so recycled rows skip repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        ImageView icon;
        TextView name;
        TextView apkSize;
        View childDivider;
        TextView dataSize;
    }

    class MyHandler extends Handler {

        /**
         * The weak reference is stored but not read. handleMessage uses the enclosing fragment's
         * getView directly.
         */
        WeakReference<Fragment> mWeakReference;

        public MyHandler(Fragment fragment) {
            mWeakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    // The view check skips building the adapter when the loading finishes after
                    // the fragment's view has been destroyed.
                    if (getView() != null) {
                        initData();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
