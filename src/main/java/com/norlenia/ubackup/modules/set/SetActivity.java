/*
 * Settings screen offering an app update check and logout, and showing the version name, prefixed
 * when the switchTestServer preference is on. Each onResume reads sessionId from
 * SharedPreferencesHelper and shows the logout row only when it is non-empty. The update path
 * checks connectivity, asks NetworkRequest.getAppDownload for the latest AppInfo and compares
 * dot-stripped version numbers; if the server's is newer, it shows a dialog whose confirm button
 * starts downloadApk. downloadApk hands a FileCallBack to DownloadManager: onStart creates the
 * progress dialog, progress updates it and installs the APK once it reads 100, and onError
 * dismisses it with a toast.
 */
package com.norlenia.ubackup.modules.set;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.AppInfo;
import com.norlenia.ubackup.download.DownloadManager;
import com.norlenia.ubackup.download.FileCallBack;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.util.APPInfoUtil;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.ClearBackupUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SendBroadcastManager;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

import okhttp3.ResponseBody;

/**
 * 设置页面
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlBack;
    private RelativeLayout updateApkLayout;
    private RelativeLayout logoutLayout;
    private ImageView ivUpdate;
    private TextView apkInstallTv;
    private boolean isSettingOpen = false;
    /**
     * Assigned only in the download callback's onStart; progress and onError use it, so they rely
     * on onStart having run first.
     */
    private ProgressDialog progressDialog;
    private TextView versionTV;
    private View testBtn;
    /**
     * Tap counter shared by openDebugMode and switchTestServer; each resets it to 0 once its
     * threshold is passed.
     */
    private int clickNumber = 0;
    /**
     * Copy of the stored session id, refreshed in onResume; empty means no logged-in user.
     */
    private String sessionId;
    private RelativeLayout uploadLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_set_black);
        } else {
            setContentView(R.layout.activity_set);
        }
        initView();
    }

    private void initView() {
        versionTV = (TextView) findViewById(R.id.versionNameTv);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        ivUpdate = (ImageView) findViewById(R.id.iv_update);
        testBtn = findViewById(R.id.test_button);
        // The test-environment prefix reflects the stored server choice; switchTestServer updates
        // the same label when it toggles the flag.
        if (SharedPreferencesHelper.getSharedBoolean
                ("switchTestServer", false)) {
            versionTV.setText("(测试环境)" + APPInfoUtil.getVersionName(getApplicationContext()));
        } else {
            versionTV.setText(APPInfoUtil.getVersionName(getApplicationContext()));
        }
        updateApkLayout = (RelativeLayout) findViewById(R.id.updateApkLayout);
        logoutLayout = (RelativeLayout) findViewById(R.id.logoutLayout);
        rlBack.setOnClickListener(this);
        updateApkLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        testBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a session cleared elsewhere hides the logout row;
        // with no session, the upload_backup_switch preference is also forced off.
        sessionId = SharedPreferencesHelper.getSharedString("sessionId", "");
        if (TextUtils.isEmpty(sessionId)) {
            SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", false);
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.updateApkLayout:
                upgradeAppDialog();
                break;
            case R.id.logoutLayout:
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * Every seventh call, when the counter passes 6, resets the counter. Only on a pocket device
     * whose pocket_reader_user_name global setting equals the fixed value below is the debug
     * broadcast sent through SendBroadcastManager.
     */
    private void openDebugMode() {
        clickNumber++;
        if (clickNumber > 6) {
            clickNumber = 0;
            if (AppUtils.isPocketDevice()) {
                String userName = Settings.Global.getString(getContentResolver(), "pocket_reader_user_name");
                if (!TextUtils.isEmpty(userName) && userName.equals("10000000001")) {
                    SendBroadcastManager.openSettingDebug(this);
                }
            }
        }
    }

    /**
     * Every tenth call toggles switchTestServer, updates the version label and shows a toast. Both
     * directions then clear user info, blank the stored sessionId, hide the logout row and turn
     * the upload switch off.
     */
    private void switchTestServer() {
        clickNumber++;
        if (clickNumber > 9) {
            clickNumber = 0;
            if (SharedPreferencesHelper.getSharedBoolean("switchTestServer", false)) {
                SharedPreferencesHelper.setSharedBoolean("switchTestServer", false);
                versionTV.setText(APPInfoUtil.getVersionName(getApplicationContext()));
                Toast.makeText(this, "已切换正式服务器", Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferencesHelper.setSharedBoolean("switchTestServer", true);
                versionTV.setText("(测试环境)" + APPInfoUtil.getVersionName(getApplicationContext()));
                Toast.makeText(this, "已切换测试服务器", Toast.LENGTH_SHORT).show();

            }
            cleanUserInfoFromSystem();
            sessionId = "";
            SharedPreferencesHelper.setSharedString("sessionId", sessionId);
            logoutLayout.setVisibility(View.GONE);
            SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", false);
        }
    }

    /**
     * Clears user info, hides the logout row and switches uploading off before closing the screen.
     */
    private void logout() {
        cleanUserInfoFromSystem();
        logoutLayout.setVisibility(View.GONE);
        SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", false);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClearBackupUtil.destroyDialog();
    }

    /**
     * 应用升级
     */
    private void upgradeAppDialog() {
        // Without a connection no request is made; only a toast asks the user to check the
        // network.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检测网络是否连接", Toast.LENGTH_SHORT).show();
        } else {
            NetworkRequest.getAppDownload(new Observer<BaseResponse<AppInfo>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseResponse<AppInfo> base) {
                    // A null response or missing data ends the callback silently, with no dialog
                    // or toast.
                    if (base != null && base.data != null) {
                        final String downloadUrl = base.data.getDownUrl();
                        // Versions are compared as integers after removing the dots. For example,
                        // server 2.1.0 gives 210 and installed 2.0.9 gives 209, so the update
                        // dialog appears; an equal or lower value leads to the up-to-date toast
                        // instead.
                        int newAppVersionCode = Integer.parseInt(base.data.getVersion().replace(".", ""));
                        int currentAppVersionCode =
                                Integer.parseInt(APPInfoUtil.getVersionName(SetActivity.this).replace(
                                        ".", ""));
                        if (newAppVersionCode > currentAppVersionCode) {
                            // Built fresh on each positive check inside onNext.
                            final Dialog dialog = new Dialog(SetActivity.this, R.style.BottomDialog);
                            // Not cancelable, so only the two buttons can close it.
                            dialog.setCancelable(false);
                            View view = LayoutInflater.from(SetActivity.this)
                                    .inflate(R.layout.dialog_auto_install_dialog, null);
                            TextView tv_warning_title = (TextView) view.findViewById(R.id.tv_warning);
                            TextView tv_warning_text = (TextView) view.findViewById(R.id.tv_warning_text);
                            ZeusisCheckbox ck_auto_install = (ZeusisCheckbox) view.findViewById(R.id.ck_auto_install);
                            TextView tip_never_text = (TextView) view.findViewById(R.id.tip_never_text);
                            // The auto-install checkbox and the ignore-version tip are hidden,
                            // leaving the title, text and two buttons.
                            ck_auto_install.setVisibility(View.GONE);
                            tip_never_text.setVisibility(View.GONE);
                            TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
                            TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
                            dialog.setContentView(view);
                            tv_sure.setText(R.string.upgrade_now);
                            tv_warning_title.setText(R.string.new_version);
                            tv_warning_text.setText(R.string.is_upgrade);
                            tip_never_text.setText(R.string.ignore_this_version);
                            ck_auto_install.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SharedPreferencesHelper.setSharedBoolean("ignore", b);
                                }
                            });
                            tv_sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The download starts before this dialog closes; its progress
                                    // is shown in the separate ProgressDialog created in onStart.
                                    downloadApk(downloadUrl);
                                    dialog.dismiss();
                                }
                            });
                            tv_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            // Reached when the server version is not greater than the installed
                            // one.
                            Toast.makeText(SetActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
                        }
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
    }

    /**
     * 下载 app
     */
    private void downloadApk(String downloadUrl) {
        // The APK is written to the root of external storage as UBackup.apk; the install call in
        // progress rebuilds the same path from these two values.
        final String fileStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileCallBack<ResponseBody> fileCallBack = new FileCallBack<ResponseBody>(fileStoreDir, "UBackup.apk") {
            @Override
            public void onSuccess(ResponseBody response) {
                LogUtil.e("111", "onSuccess: ");
            }

            @Override
            public void progress(long progress, long total) {
                // The long division happens before the 0.5 is added. For example, 333 of 1000
                // bytes gives 33300/1000 = 33, then 33.5, which is cast to 33. total must be
                // non-zero.
                int progress1 = (int) (100 * progress / total + 0.5);
                progressDialog.setProgress(progress1);
                // Installation is triggered from this progress callback once the dialog reads 100,
                // not from onSuccess or onCompleted, which only log.
                if (progressDialog.getProgress() == 100) {
                    progressDialog.dismiss();
                    DownloadManager.installApk(new File(fileStoreDir, "UBackup.apk"), getApplicationContext());
                }
            }

            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(SetActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.app_name) + "正在更新");
                // The cancel button's listener only dismisses the dialog.
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消更新",
                        new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        progressDialog.dismiss();
                                    }
                                });
                progressDialog.show();
            }

            @Override
            public void onCompleted() {
                LogUtil.e("111", "onCompleted: ");

            }

            @Override
            public void onError(Throwable e) {
                // A failed download closes the progress dialog and shows a network error toast.
                progressDialog.dismiss();
                Toast.makeText(SetActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        };
        // A new DownloadManager is created for each download request.
        DownloadManager downloadManager = new DownloadManager();
        downloadManager.download(fileCallBack, downloadUrl);
    }

}
