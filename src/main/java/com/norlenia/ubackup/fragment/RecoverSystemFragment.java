/*
 * Shows the restorable system apps as one checkable group in an expandable list and starts the
 * restore screen for them. onCreateView binds the views, then a background thread loads the app
 * list from the DataManager singleton and posts a message. The handler, on the main thread, builds
 * the group and adapter only while the fragment still has a view. Check toggles in group and child
 * rows change the shared GroupBean and ApplicationBean objects and call notifyDataSetChanged. That
 * call drives a registered observer, which enables the recover button only while its check count
 * is non-zero; pressing the button passes an SMS check, then launches the restore progress
 * activity and finishes the host.
 */
package com.norlenia.ubackup.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.modules.recover.RecoverProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.ReflectionApi;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.utillib.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecoverSystemFragment extends Fragment implements View.OnClickListener {
    private View root;
    private Button recover;
    private ArrayList<GroupBean> groups;
    private List<ApplicationBean> systemApps;
    private ExpandableListView dataList;
    private LinearLayout empty_tips;
    private ImageButton btnBack;
    private DataManager dataManager;
    private boolean isAutoInstall;
    private BaseExpandableListAdapter dataListAdapter;
    private DataSetObserver dataSetObserver;
    public static final String TAG = "RecoverDataSel";
    public static boolean isSettingOpen = false;
    /**
     * Id of the single message the loader thread posts; both the sender and MyHandler switch on
     * it.
     */
    private static final int MSG_PRELOAD_DATA_FINISHED = 10;
    /**
     * Created with the fragment, so it exists before preloadDataInThread starts the thread that
     * posts to it.
     */
    MyHandler mHandler = new MyHandler(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the fragment's context instead of the passed inflater; attachToRoot is
        // false because the fragment manager adds the returned view to the container itself.
        root = LayoutInflater.from(getContext()).inflate(R.layout.fargment_recover_system_data_select, container, false);
        // initView must run before the loader starts: initData, reached when the loader finishes,
        // writes to empty_tips, recover and dataList, which initView looks up.
        initView();
        preloadDataInThread();
        return root;
    }

    /**
     * Handler behind the recover button. When hasSms reports SMS data and this app is not the
     * recorded default SMS package, it asks the system to make it the default with request code
     * 110 and leaves the restore to onActivityResult; otherwise it restores at once.
     */
    private void prepareRecoverAndCheckSMS() {
        if (hasSms()) {
            if (!BaseActivity.defaultSmsPackage.equals(getContext().getPackageName())) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getContext().getPackageName());
                startActivityForResult(intent, 110);
            } else {
                prepareRecover();
            }
        } else {
            prepareRecover();
        }
    }

    private void prepareRecover() {
        goToRecover();
    }

    /**
     * Starts the restore progress screen and finishes the host activity, so going back does not
     * return to this selection list.
     */
    private void goToRecover() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecoverProgressActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Only the recover button is routed here; the observer in initData removes this listener
        // while its check count is zero.
        switch (v.getId()) {
            case R.id.recover:
                prepareRecoverAndCheckSMS();
                break;
        }
    }

    /**
     * Loads the system apps off the main thread. The application context is taken before the
     * thread starts, while the fragment is attached. The thread assigns dataManager and systemApps
     * before posting MSG_PRELOAD_DATA_FINISHED, so initData on the main thread reads them only
     * after they are set.
     */
    private void preloadDataInThread() {
        final Context appContext = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataManager = DataManager.getInstance();
                systemApps = dataManager.getSystemRecoverApps(appContext);
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
            }
        }).start();
    }

    /**
     * Runs on the main thread after the load. Builds at most one group holding all the system
     * apps; with an empty list it shows the tips, hides the button and creates no adapter, leaving
     * dataListAdapter and dataSetObserver null, which onDestroyView allows for.
     */
    private void initData() {
        groups = new ArrayList<GroupBean>();
        if (!systemApps.isEmpty()) {
            GroupBean groupBean = new GroupBean();
            groupBean.setLabel("系统应用");
            groupBean.setChildren(systemApps);
            groups.add(groupBean);
        }
        //当备份的数据为空时候，空提示页显示
        if (systemApps.isEmpty()) {
            empty_tips.setVisibility(View.VISIBLE);
            recover.setVisibility(View.GONE);//无数据备份，备份按钮隐藏
        } else {
            empty_tips.setVisibility(View.GONE);
            recover.setVisibility(View.VISIBLE);
            // Row views read the shared beans directly, so every toggle is followed by
            // notifyDataSetChanged, which redraws the rows and runs the observer that sets the
            // button state.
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
                public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
                    // ExpandableListView hands back recycled views, so every widget is rebound on
                    // each call rather than only on inflation.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_group_data, parent, false);
                    }
                    View groupDivider = convertView.findViewById(R.id.group_divider);
                    View groupChildDivider = convertView.findViewById(R.id.group_child_divider);
                    TextView groupLabel = (TextView) convertView.findViewById(R.id.group_label);
                    TextView groupChildCount = (TextView) convertView.findViewById(R.id.group_children_count);
                    TextView groupChildSelectedCount = (TextView) convertView.findViewById(R.id.group_children_selected_count);
                    final ZeusisCheckbox groupCheck = (ZeusisCheckbox) convertView.findViewById(R.id.group_check);
                    ImageView groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
                    groupArrow.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the divider's space when collapsed, so the
                    // header keeps its layout in both states.
                    groupChildDivider.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
                    // The top divider is dropped for the first group so no line sits above the
                    // list.
                    if (groupPosition == 0) {
                        groupDivider.setVisibility(View.GONE);
                    } else {
                        groupDivider.setVisibility(View.VISIBLE);
                    }
                    groupLabel.setText(groups.get(groupPosition).getLabel());
                    groupChildCount.setText(getString(R.string.form_total_number, groups.get(groupPosition).getChildrenCount()));
                    int selectCount = groups.get(groupPosition).getChildrenSelectedCount();
                    // With no child selected the text is cleared instead of showing a zero count.
                    if (selectCount == 0) {
                        groupChildSelectedCount.setText("");
                    } else {
                        groupChildSelectedCount.setText(getString(R.string.form_selected,
                                groups.get(groupPosition).getChildrenSelectedCount()));
                    }

                    groupCheck.setChecked(groups.get(groupPosition).isCheck());
                    // Tapping the checkbox or the whole header does the same: flips the group
                    // flag, passes the new value for the group's children to
                    // dataManager.setCheckState, then notifies so the observer re-checks the
                    // button. Listeners are set again on each bind so a recycled view acts on its
                    // current groupPosition.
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
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                    // The holder is stored as the view tag, so a recycled row skips the
                    // findViewById lookups.
                    final ViewHolder viewHolder;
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
                    final ApplicationBean children = groups.get(groupPosition).getChildren().get(childPosition);
                    // A child row shows only the name, the time estimate and the checkbox.
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.apkSize.setVisibility(View.GONE);
                    viewHolder.dataSize.setVisibility(View.GONE);
                    viewHolder.name.setText(children.getName());
                    // getDataSize is divided by 60; below 1 the label shows 1, otherwise the
                    // quotient plus one, truncated. For example 59 gives 0.98 and shows 1, 60
                    // gives 2, and 150 gives 3.5 and shows 3.
                    if (children.getDataSize() / 60.0 < 1) {
                        viewHolder.backupTimeTx.setText("预估时间：1分钟");
                    } else {
                        viewHolder.backupTimeTx.setText("预估时间：" + (int) ((children.getDataSize() / 60.0) + 1) + "分钟");
                    }
                    viewHolder.checkbox.setChecked(children.isCheck());
                    // Checkbox and row tap both flip this child, then set the group flag from its
                    // selected count: checked while at least one child is selected, unchecked at
                    // zero, so a partial selection shows the header as checked.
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
            //数据状态变化时，判断备份数据选中的总数，数量为0时，按钮不可用，反之为可用
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Both the listener and the enabled flag are switched, so a tap on the
                    // disabled button cannot start a restore.
                    if (dataManager.getCheckState(systemApps, true) == 0) {
                        recover.setOnClickListener(null);
                        recover.setEnabled(false);
                    } else {
                        recover.setOnClickListener(RecoverSystemFragment.this);
                        recover.setEnabled(true);
                    }
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                }
            };
            dataListAdapter.registerDataSetObserver(dataSetObserver);
            // Called once by hand after registering so the button matches the initial selection
            // before the user changes anything.
            dataSetObserver.onChanged();
            if (dataList != null) {
                dataList.setAdapter(dataListAdapter);
            }

            // Opens the only group so its apps are visible without a tap.
            dataList.expandGroup(0);
        }
    }

    /**
     * Looks up the views and wires the button, which starts enabled until initData's observer
     * re-evaluates it.
     */
    private void initView() {
        dataList = (ExpandableListView) root.findViewById(R.id.recover_data_list);
        recover = (Button) root.findViewById(R.id.recover);
        recover.setOnClickListener(this);
        recover.setEnabled(true);
        empty_tips = (LinearLayout) root.findViewById(R.id.empty_tips);

        // On pocket devices the button gets its own drawable; clearing the tint list keeps the
        // drawable's colours. The API 21 check guards setBackgroundTintList, which that level
        // introduced.
        if (AppUtils.isPocketDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recover.setBackground(getResources().getDrawable(R.drawable.bg_shape_button));
            recover.setBackgroundTintList(null);
            recover.setTextColor(Color.BLACK);
        }
    }

    private boolean hasSms() {
        return false;
    }

    /**
     * Opens the permission screen for packageName. For the two listed test packages, or when the
     * ReflectionApi flag is set, it uses the platform MANAGE_APP_PERMISSIONS action; otherwise it
     * names an activity class in another package. A missing target is only logged as a warning.
     */
    private void startManagePermissionsActivity(String packageName) {
        if ("com.android.cts.permissionapp".equals(packageName)
                || "com.android.cts.usepermission".equals(packageName)
                || ReflectionApi.ZEUSIS_FEATURE_OVERSEA) {
            Log.d(TAG, "com.android.cts.permission");
            Intent intentOrigin = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
            intentOrigin.putExtra("android.intent.extra.PACKAGE_NAME", packageName);
            intentOrigin.putExtra("hideInfoButton", true);
            try {
                startActivity(intentOrigin);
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

    /**
     * Unregisters the observer only if initData created it, and drops any pending load message so
     * initData cannot run against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataSetObserver != null && dataListAdapter != null) {
            dataListAdapter.unregisterDataSetObserver(dataSetObserver);
        }

        if (mHandler != null) {
            // remove all Callback and Message
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Widgets of one child row, looked up once per inflated view.
     */
    private static class ViewHolder {
        ZeusisCheckbox checkbox;
        ImageView icon;
        TextView name;
        TextView apkSize;
        View childDivider;
        TextView dataSize;
        TextView backupTimeTx;
    }

    /**
     * Delivers the loader's message on the handler's thread and calls the enclosing fragment's
     * initData; the getView check skips this when the view is already gone.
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
                    if (getView() != null) {
                        initData();
                    }
                    break;
            }
        }
    }

    /**
     * Handles the reply to the default-SMS request. Only request 110 with RESULT_OK goes on to the
     * restore; any other result, cancellation included, opens DeliveryActivity with CLEAR_TOP,
     * which reuses an existing instance in the task and closes the activities above it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode = " + requestCode + ",resultCode = " + resultCode);
        if ((requestCode == 110) && (resultCode == Activity.RESULT_OK)) {
            prepareRecover();
        } else {
            Intent intent = new Intent(getActivity(), DeliveryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }
}
