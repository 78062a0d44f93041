/*
 * Shows and drives a restore run. onCreate loads the selected system, user and file entries from
 * DataManager, builds the list group and its adapter, binds the views, then starts a
 * RecoverManager task over every selected entry. The task hooks start and stop the spinner,
 * refresh rows, update the total percentage, auto-scroll the list, and at the end set the status
 * label to complete or back. That label is the screen's state: clickStatus and the back key read
 * it to choose between cancelling the run and returning to DeliveryActivity. Destroying the screen
 * cancels the task.
 */
package com.norlenia.ubackup.modules.recover;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.GroupBean;
import com.norlenia.ubackup.logic.RecoverManager;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.utillib.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RecoverProgressActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "RecoverProgressActivity";

    private TextView percent;

    private RecoverManager recoverManager;
    /**
     * These three lists hold the same bean objects that initTask hands to the task after resetting
     * their percent. The adapter reads getPercent from them, so each row shows whatever percent is
     * stored on its bean.
     */
    private List<ApplicationBean> userAppsSelected;
    private List<ApplicationBean> systemAppsSelected;
    private List<ApplicationBean> fileAppsSelected;
    private DataManager dataManager;
    private TextView status;
    private ExpandableListView dataListView;
    private View progressCircleBackground, progressCircleBar;
    private BaseExpandableListAdapter dataListViewAdapter;
    /**
     * initData adds at most one group. It holds the system and file entries, merged when both
     * exist, or whichever one exists. User apps are never shown in the list.
     */
    private ArrayList<GroupBean> groups;
    private TextView recoverTip;
    private ImageView totalResult;
    private TextView totalPercent;
    /**
     * Set from the launching intent's isAutoInstall extra, false when absent, each time initData
     * runs. Nothing in this class resets it.
     */
    public static boolean isAutoInstall = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_progress);
        initData();
        initView();
        initAppOps();
        startBackupRecover();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElinkDeviceUtils.setEinkModeDU2();
    }
    @Override
    protected void onPause() {
        super.onPause();
        ElinkDeviceUtils.setEinkFullUpdate(5,800);
    }
    private void initAppOps(){
        // Looks up this package's uid and checks the OP_WRITE_SMS app op; any mode other than
        // MODE_ALLOWED is set to MODE_ALLOWED. Any exception, such as a failed package lookup or a
        // refused setMode, is only logged and the restore still starts. It runs before
        // startBackupRecover, so the op is settled before the task begins.
        PackageManager pm = getPackageManager();
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        String pkg = getPackageName();
        try{
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            int mode = appOps.checkOp(AppOpsManager.OP_WRITE_SMS, packageInfo
                    .applicationInfo.uid, pkg);
            LogUtil.d(TAG,pkg+" mode: " + mode);
            if(mode != AppOpsManager.MODE_ALLOWED){
                LogUtil.d(TAG,pkg+" lost OP_WRITE_SMS:  (fixing)" );
                appOps.setMode(AppOpsManager.OP_WRITE_SMS, packageInfo
                        .applicationInfo.uid, pkg, AppOpsManager.MODE_ALLOWED);

            }
        }catch(Exception e){
            LogUtil.d(TAG,"appOps exception:"+e.toString() );
        }
    }
    @Override
    protected void onDestroy() {
        // doCancel(true) stops the task when the screen goes away. The null check covers the case
        // where onCreate never reached startBackupRecover.
        super.onDestroy();
        if (recoverManager != null) {
            recoverManager.doCancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.status:
                clickStatus();
                break;
            default:
                break;
        }


    }

    private void clickStatus() {
        // The status text decides the action. While it reads cancel, the tip is updated, doDelApp
        // runs before doCancel, and the screen returns to DeliveryActivity. Complete and back only
        // return. Any other text does nothing.
        String statusStr = status.getText().toString();
        if (statusStr.equals(getString(R.string.cancel))) {
            recoverTip.setText(R.string.exist_now);
            recoverManager.doDelApp();
            recoverManager.doCancel(true);
            goToHome();
        } else if (statusStr.equals(getString(R.string.complete))) {
            goToHome();
        } else if (statusStr.equals(getString(R.string.back))) {
            goToHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG,"onActivityResult: "+requestCode+","+resultCode);
        // Request code 111 leads to the same navigation as goToHome. Other codes are only logged.
        if (requestCode == 111) {
            Intent intent = new Intent(RecoverProgressActivity.this, DeliveryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void goToHome() {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing DeliveryActivity in
        // the task, this one included, so the user lands back on it instead of stacking screens.
        Intent intent = new Intent(RecoverProgressActivity.this, DeliveryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void initData() {
        isAutoInstall = getIntent().getBooleanExtra("isAutoInstall", false);
        dataManager = DataManager.getInstance();
        userAppsSelected = dataManager.
                getApplicationBeans(dataManager.getUserRecoverApps(getApplicationContext()), true);
        systemAppsSelected = dataManager.
                getApplicationBeans(dataManager.getSystemRecoverApps(getApplicationContext()), true);
        fileAppsSelected = dataManager.
                getApplicationBeans(dataManager.getFileRecoverApps(getApplicationContext()), true);
        // If nothing is selected at all, the screen goes straight back to DeliveryActivity and no
        // groups or adapter are built.
        if (userAppsSelected.size() == 0 && systemAppsSelected.size() == 0 && fileAppsSelected.size() == 0) {
            //保险 如果没有选择项目跳回主界面
            goToHome();
            LogUtil.e(TAG, "userAppsSelected or systemAppsSelected invalid");
        } else {
            groups = new ArrayList<>();
            // Worked cases: 3 system and 0 file entries give one group of 3. 0 system and 2 file
            // entries give one group of 2. 3 system and 2 file entries give one merged group of 5,
            // system entries first. Every group gets the recover label.
            if(systemAppsSelected.isEmpty() || fileAppsSelected.isEmpty()){
                if (!systemAppsSelected.isEmpty()) {
                    GroupBean groupBean = new GroupBean();
                    groupBean.setLabel(getString(R.string.recover));
                    groupBean.setChildren(systemAppsSelected);
                    groups.add(groupBean);
                }
                if (!fileAppsSelected.isEmpty()) {
                    GroupBean groupBean = new GroupBean();
                    groupBean.setLabel(getString(R.string.recover));
                    groupBean.setChildren(fileAppsSelected);
                    groups.add(groupBean);
                }
            }else{
                List<ApplicationBean> merge = new ArrayList<>();
                merge.addAll(systemAppsSelected);
                merge.addAll(fileAppsSelected);
                GroupBean groupBean = new GroupBean();
                groupBean.setLabel(getString(R.string.recover));
                groupBean.setChildren(merge);
                groups.add(groupBean);
            }

            // Group and child views are built directly from groups by position, not through
            // getGroup or getChild.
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
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_label_progress, parent, false);
                    }
                    View groupDivider = convertView.findViewById(R.id.group_divider);
                    if (groupPosition == 0) {
                        groupDivider.setVisibility(View.GONE);
                    } else {
                        groupDivider.setVisibility(View.VISIBLE);
                    }
                    TextView label = (TextView) convertView.findViewById(R.id.label);
                    label.setText(groups.get(groupPosition).getLabel());
                    label.setVisibility(View.GONE);//屏蔽
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    dataListView.expandGroup(groupPosition);
                    return convertView;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                    RecoverProgressActivity.ViewHolder viewHolder;
                    if (convertView == null) {
                        viewHolder = new RecoverProgressActivity.ViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.item_process_list, parent, false);
                        viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                        viewHolder.progress = (TextView) convertView.findViewById(R.id.progress);
                        viewHolder.result = (ImageView) convertView.findViewById(R.id.result);
                        viewHolder.divider = convertView.findViewById(R.id.divider);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (RecoverProgressActivity.ViewHolder) convertView.getTag();
                    }
                    ApplicationBean applicationBean = groups.get(groupPosition).getChildren().get(childPosition);
                    viewHolder.name.setText(applicationBean.getName());
                    viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.common_list_main_text));
                    // Percent mapping: below 0 shows the fail icon with no text. 0 shows the
                    // waiting text. 1 to 99 shows the recovering text. 100 or more picks between a
                    // count text and the success icon, as below.
                    int per = applicationBean.getPercent();
                    String progress = "";
                    int res = 0;
                    if (per < 0) {
                        res = R.drawable.backup_recover_fail;
                    } else if (per == 0) {
                        progress = getString(R.string.wait_to_recover);
                    } else if (per < 100) {
                        progress = getString(R.string.recovering);
                    } else if (per >= 100) {
                        String nameTv = viewHolder.name.getText().toString();
                        // With no file entries, a finished row shows the count text with
                        // getDataCount. With only file entries, it shows the success icon. With
                        // both, a row whose shown name equals some file entry's name gets the icon
                        // and the others get the count. Example: system {A,B} and file {C} with
                        // all at 100 give C the icon and A and B counts.
                        if(fileAppsSelected.isEmpty() || !systemAppsSelected.isEmpty()){
                            if(fileAppsSelected.isEmpty()){
                                progress = "\u5df2\u6062\u590d\u6570\u91cf\uff1a" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                            }else{
                                boolean isFile = false;
                                for(int i=0; i<fileAppsSelected.size(); i++){
                                    String fileName = fileAppsSelected.get(i).getName();
                                    if(nameTv.equals(fileName)){
                                        isFile = true;
                                        break;
                                    }
                                }
                                if(isFile){
                                    res = R.drawable.backup_recover_success;
                                }else{
                                    progress = "\u5df2\u6062\u590d\u6570\u91cf\uff1a" + groups.get(groupPosition).getChildren().get(childPosition).getDataCount();
                                }
                            }
                        }else{
                            res = R.drawable.backup_recover_success;
                        }
                    }
                    // Groups built in initData all carry the recover label, so the last branch
                    // handles them and hides the divider only on the last child.
                    if (groups.get(groupPosition).getLabel().equals(getString(R.string.application))) {
                        if (childPosition == userAppsSelected.size() - 1) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    } else if (groups.get(groupPosition).getLabel().equals(getString(R.string.system_data))) {
                        if (childPosition == systemAppsSelected.size() - 1) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    }else if (groups.get(groupPosition).getLabel().equals("\u6587\u4ef6")) {
                        if (childPosition == fileAppsSelected.size() - 1) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    } else if (groups.get(groupPosition).getLabel().equals(getString(R.string.recover))) {
                        if (isLastChild) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    }

                    // res stays 0 for waiting and in-progress rows, and setImageResource(0) leaves
                    // the icon empty. progress stays empty for fail and success-icon rows.
                    viewHolder.progress.setText(progress);
                    viewHolder.progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.common_list_auxiliary_text));
                    viewHolder.result.setImageResource(res);
                    return convertView;
                }

                @Override
                public boolean isChildSelectable(int groupPosition, int childPosition) {
                    return false;
                }
            };
        }
    }

    private void initView() {
        progressCircleBackground = findViewById(R.id.progress_circle_background);
        progressCircleBar = findViewById(R.id.progress_circle_bar);
        totalResult = (ImageView) findViewById(R.id.total_result);
        recoverTip = (TextView) findViewById(R.id.recover_tip);
        // The tip gets one of two appended messages depending on whether
        // DeviceUtils.isExistExternalSd finds an external card.
        if(DeviceUtils.isExistExternalSd(this)){
            recoverTip.setText(getResources().getString(R.string.backup_recover_tip)+"\n \u6b63\u4ece\u8d85\u7ea7SIM\u5361\u6062\u590d\u6570\u636e\u4e2d");
        }else {
            recoverTip.setText(getResources().getString(R.string.backup_recover_tip)+"\n \u6b63\u4ece\u624b\u673a\u5185\u5b58\u6062\u590d\u6570\u636e\u4e2d");
        }

        dataListView = (ExpandableListView) findViewById(R.id.data_list);
        status = (TextView) findViewById(R.id.status);
        totalPercent = (TextView) findViewById(R.id.total_percent);
        percent = (TextView) findViewById(R.id.percent);

        status.setOnClickListener(this);

        // The adapter is null here when initData found nothing selected.
        dataListView.setAdapter(dataListViewAdapter);
    }

    private void startAnimation() {
        // The background fades from 1 to 0 over 1 s and back, repeating forever. The bar spins
        // about its own centre every 2 s. The linear interpolator keeps its speed constant, with
        // no easing at each turn.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(this, android.R.interpolator.linear);
        progressCircleBackground.startAnimation(alphaAnimation);
        progressCircleBar.startAnimation(rotateAnimation);
    }

    private void endAnimation() {
        // clearAnimation is needed because both animations repeat indefinitely. It is called from
        // onPostExecute.
        progressCircleBackground.clearAnimation();
        progressCircleBar.clearAnimation();
    }

    /**
     * The lint suppression covers this anonymous RecoverManager subclass, which, as an inner
     * class, holds a reference to the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private void startBackupRecover() {
        recoverManager = new RecoverManager(getApplicationContext(), initTask()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startAnimation();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The percent stored on the beans may have changed, so the whole list is redrawn.
                dataListViewAdapter.notifyDataSetChanged();

            }

            @Override
            protected void onTotalProgressUpdate(int values) {
                super.onTotalProgressUpdate(values);
                // Values above 100 leave the last shown percentage in place.
                if (values <= 100) {
                    totalPercent.setText(String.valueOf(values));
                }
                // Only apps selected: no group, nothing to scroll.
                if (groups.isEmpty()) {
                    return;
                }
                // Flat list positions count the group header as 0, so taskCount+1 is the child at
                // index taskCount. Example: with 5 children and taskCount 2, the list scrolls to
                // position 3. When taskCount is 5 or more, it goes to taskCount+2.
                int totalCount = dataListView.getExpandableListAdapter().getChildrenCount(0);
                if(totalCount > taskCount) {
                    dataListView.smoothScrollToPosition(taskCount+1);
                }else{
                    dataListView.smoothScrollToPosition(taskCount+2);
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                endAnimation();
                totalPercent.setText("");
                percent.setText("");
                // The new status text changes what clickStatus and the back key do. Complete or
                // back now only return to DeliveryActivity.
                if (aBoolean) {
                    recoverTip.setText(R.string.recover_success);
                    status.setText(getString(R.string.complete));
                    totalResult.setImageResource(R.drawable.backup_recover_total_success);
                } else {
                    recoverTip.setText(R.string.recover_fail);
                    status.setText(getString(R.string.back));
                    totalResult.setImageResource(R.drawable.backup_recover_total_fali);
                }
            }
        };
        recoverManager.execute();
    }

    private List<ApplicationBean> initTask() {
        // The task runs system entries first, then user, then file entries. Resetting percent to 0
        // puts every row in the waiting state before the task starts.
        List<ApplicationBean> beans = new ArrayList<>();
        for (ApplicationBean bean : systemAppsSelected) {
            bean.setPercent(0);
            beans.add(bean);
        }

        for (ApplicationBean bean : userAppsSelected) {
            bean.setPercent(0);
            beans.add(bean);
        }
        for (ApplicationBean bean : fileAppsSelected) {
            bean.setPercent(0);
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Cached in the row's tag so recycled child rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView name;
        TextView progress;
        ImageView result;
        View divider;
    }

    /**
     * Time of the last back press that showed the warning toast. It starts at 0, so the first
     * press always counts as outside the 2000 ms window.
     */
    long backTime = 0;
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            boolean isOk = false;
            String statusStr = status.getText().toString();
            if (statusStr.equals(getString(R.string.complete))) isOk = true;
            if (System.currentTimeMillis() - backTime > 2000 && !isOk) {
                backTime = System.currentTimeMillis();
                Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u53d6\u6d88\u6062\u590d!", Toast.LENGTH_SHORT).show();
            } else {
                clickStatus();
            }
            return true;
        }else{
            return super.onKeyUp(keyCode, event);
        }
    }
}
