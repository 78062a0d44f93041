/*
 * Lets the user pick file-recovery entries and then opens the recovery progress screen.
 * onCreateView inflates the layout, disables the recover button and starts a background thread
 * that loads the file and system recovery lists from DataManager. That thread posts a message to
 * MyHandler, which calls initData on the handler's thread. initData builds one group from the file
 * entries, or shows the empty tips when there are none, and wires an expandable list adapter whose
 * observer enables the recover button only while a file entry is checked. Button taps pass through
 * the SMS check before RecoverProgressActivity starts.
 */
package com.norlenia.ubackup.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.MainActivity;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.modules.recover.RecoverProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class RecoverFileFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "RecoverFileFragment";
    /**
     * Sent by the loader thread once both lists are assigned; MyHandler matches it to run
     * initData.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    /**
     * MyHandler calls the no-argument Handler constructor, so it binds to the looper of the thread
     * that creates the fragment, and initData runs there rather than on the loader thread.
     */
    MyHandler mHandler = new MyHandler(this);
    private View root;
    private Button recover;
    private ExpandableListView dataList;
    private List<ApplicationBean> systemApps;
    /**
     * Assigned on the loader thread and read in initData only after the finish message arrives.
     * The same list becomes the group's children, so toggling a row changes the entries the
     * observer counts.
     */
    private List<ApplicationBean> fileApps;
    private BaseExpandableListAdapter dataListAdapter;
    private DataSetObserver dataSetObserver;
    /**
     * Rebuilt on every initData call and holds at most one group.
     */
    private ArrayList<GroupBean> groups;
    private DataManager dataManager;
    private LinearLayout empty_tips;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        root = LayoutInflater.from(getContext()).inflate(R.layout.fargment_recover_file_select, container, false);

        initView();
        preloadDataInThread();
        return root;
    }

    private void initView() {
        dataList = (ExpandableListView) root.findViewById(R.id.recover_data_list);
        recover = (Button) root.findViewById(R.id.recover);
        // Stays disabled until the observer sees a checked entry after the first
        // notifyDataSetChanged.
        recover.setEnabled(false);
        empty_tips = (LinearLayout) root.findViewById(R.id.empty_tips);
    }

    private void preloadDataInThread() {
        // Captured on the calling thread before the worker starts, since getActivity() returns
        // null once the fragment is detached, while the application context outlives the activity.
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataManager = DataManager.getInstance();
                fileApps = dataManager.getFileRecoverApps(appContext);
                systemApps = dataManager.getSystemRecoverApps(appContext);

                // The message is the hand-off point: the lists are read only when it is handled.
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only the recover button is matched; the observer sets this fragment as that button's
        // listener only while something is checked.
        int i = v.getId();
        switch (i) {
            case R.id.recover:
                prepareRecoverAndCheckSMS();
                break;
            default:
                break;
        }
    }

    private boolean hasSms(){
        // SMS recovery is currently disabled.
        return false;
    }

    /**
     * With hasSms returning false this always goes straight to prepareRecover. Otherwise, unless
     * this app is already the default SMS app, it asks the user to make it so under request code
     * 110 and continues in onActivityResult.
     */
    private void prepareRecoverAndCheckSMS() {
        if (hasSms()) {
            if(!BaseActivity.defaultSmsPackage.equals(getContext().getPackageName())){
                Intent changeDefaultSms = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                changeDefaultSms.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getContext().getPackageName());
                startActivityForResult(changeDefaultSms, 110);
            } else {
                prepareRecover();
            }
        } else {
            prepareRecover();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode = " + requestCode + ",resultCode = " + resultCode);
        // Code 110 matches the request above; any other outcome, including a cancelled dialog,
        // returns to MainActivity, and CLEAR_TOP removes activities stacked above an existing
        // MainActivity.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            prepareRecover();
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void prepareRecover() {
        // The intent carries no extras; the selection stays in the check flags of the entries
        // obtained from DataManager.
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecoverProgressActivity.class);
        startActivity(intent);
    }

    private void initData() {

        groups = new ArrayList<>();

        if (!fileApps.isEmpty()) {
            GroupBean group = new GroupBean();
            group.setLabel("\u8d85\u7ea7\u540c\u6b65\u76ee\u5f55 \u5168\u90e8\u6587\u4ef6");
            group.setChildren(fileApps);
            groups.add(group);
        }

        // In the empty case no adapter or observer is built, so both stay null, which the null
        // check in onDestroyView covers.
        if (fileApps.isEmpty()) {
            empty_tips.setVisibility(View.VISIBLE);
            recover.setVisibility(View.GONE);
        } else {
            empty_tips.setVisibility(View.GONE);
            recover.setVisibility(View.VISIBLE);
            dataListAdapter = new BaseExpandableListAdapter() {

                @Override
                public int getGroupCount() {
                    // At most 1 here, since initData adds a single group.
                    return groups.size();
                }

                @Override
                public int getChildrenCount(int groupPosition) {
                    return groups.get(groupPosition).getChildrenCount();
                }

                @Override
                public Object getGroup(int groupPosition) {
                    // Views read from groups directly, so these lookups are not used by the
                    // binding code below.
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
                    // No need for expand/colapse indicator.
                    ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
                    groupArrow.setVisibility(View.GONE);
                    groupArrow.setRotation(isExpanded ? -180 : 0);
                    // The divider separates groups, so the first group has none above it.
                    if (groupPosition == 0) {
                        groupDivider.setVisibility(View.GONE);
                    } else {
                        groupDivider.setVisibility(View.VISIBLE);
                    }
                    groupLabel.setText(groups.get(groupPosition).getLabel());
                    groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));
                    int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                    // Left blank when nothing is selected instead of showing a zero count.
                    if (selectCount == 0) {
                        groupChildSelectedCount.setText("");
                    } else {
                        groupChildSelectedCount.setText(getString(R.string.form_selected, groups.get(groupPosition).getChildrenSelectedCount()));
                    }
                    groupCheck.setChecked(groups.get(groupPosition).isCheck());
                    groupCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the group flag and passes the new flag with all the group's
                            // children to DataManager.setCheckState; notifyDataSetChanged then
                            // redraws the rows and fires the observer's onChanged, which updates
                            // the recover button.
                            groups.get(groupPosition).setCheck(!groups.get(groupPosition).isCheck());
                            dataManager.setCheckState(groups.get(groupPosition).getChildren(), groups.get(groupPosition).isCheck());
                            notifyDataSetChanged();
                        }
                    });
                    // Tapping anywhere on the group row does the same as tapping its checkbox.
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
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                    // The holder keeps the findViewById results on the recycled row via its tag,
                    // so reused rows skip the lookups.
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
                        viewHolder.backupTimeTx = (TextView) convertView.findViewById(R.id.backupTimeTx);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // Final so the click listeners below act on this row's entry.
                    final ApplicationBean children = groups.get(groupPosition).getChildren().get(childPosition);
                    // Only the name and checkbox are shown for file entries; icon, sizes and
                    // backup time are hidden.
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    viewHolder.name.setText(children.getName());
                    viewHolder.backupTimeTx.setVisibility(View.GONE);
                    viewHolder.checkbox.setChecked(children.isCheck());
                    viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // After a child toggles, the group flag follows "any child selected".
                            // Example with three children and one checked: unchecking it gives a
                            // count of 0, so the group unchecks; checking any child gives a count
                            // of at least 1, so the group checks.
                            children.setCheck(!children.isCheck());
                            if (groups.get(groupPosition).getChildrenSelectedCount() == 0) {
                                groups.get(groupPosition).setCheck(false);
                            } else if (groups.get(groupPosition).getChildrenSelectedCount() > 0) {
                                groups.get(groupPosition).setCheck(true);
                            }
                            notifyDataSetChanged();
                        }
                    });
                    // A tap on the row body toggles the entry just like the checkbox.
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
                    // Row taps go to the view's own click listener set above.
                    return false;
                }
            };
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // A result of 0 drops the button's listener and disables it; any other value
                    // enables it with this fragment as listener, so a disabled button cannot reach
                    // onClick.
                    if (dataManager.getCheckState(fileApps, true) == 0) {
                        recover.setOnClickListener(null);
                        recover.setEnabled(false);
                    } else {
                        recover.setOnClickListener(RecoverFileFragment.this);
                        recover.setEnabled(true);
                    }
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                }
            };
            // Registered before setAdapter; onChanged first fires on the first
            // notifyDataSetChanged, so the button keeps its initial disabled state until the user
            // checks something.
            dataListAdapter.registerDataSetObserver(dataSetObserver);
            if (dataList != null) {
                dataList.setAdapter(dataListAdapter);
            }
            // Expands the only group so its entries show without a tap, since the group arrow is
            // hidden.
            dataList.expandGroup(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter from calling back into the observer, which touches views of a
        // destroyed layout.
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (mHandler != null) {
            // Clears a queued preload message so initData does not run against views that are
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        ImageView icon;
        TextView name, apkSize, dataSize, backupTimeTx;
        View childDivider;
    }

    /**
     * Non-static inner class, so handleMessage reaches initData on the enclosing fragment
     * directly.
     */
    class MyHandler extends Handler {
        WeakReference<Fragment> mWeakReference;

        public MyHandler(Fragment fragment) {
            mWeakReference = new WeakReference<Fragment>(fragment);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs on the handler's looper thread, where touching views and building the
                // adapter is allowed.
                case MSG_PRELOAD_DATA_FINISHED:
                    // Show the loaded data
                    initData();
                    break;
                default:
                    break;
            }
        }
    }
}
