/*
 * Runs the home screen, where the user chooses backup, recover, delivery or settings. initView
 * builds the edge-to-edge layout and wires the clicks, then initData may show a MIUI SMS prompt
 * and posts a runtime permission check onto the backup view. Backup and recover taps run that same
 * check again, and open the next screen only when no permission is reported denied; first they
 * record the action type, and for backup the carrier, in the DataManager singleton. A denied
 * result from the system opens a dialog that links to this app's settings page. A download path
 * fetches an APK behind a progress dialog and installs it only when its package name and signing
 * set match the installed app.
 */
package com.norlenia.ubackup.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.UpdateInfo;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.download.DownloadManager;
import com.norlenia.ubackup.download.FileCallBack;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.modules.set.SetActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.APPInfoUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.DeviceUtils.CarrierType;
import com.norlenia.ubackup.util.MiuiUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;
import com.norlenia.ubackup.widget.dialog.BaseDialog;
import com.norlenia.ubackup.widget.dialog.ZeusisDialog;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * 进入主页面
 * 1、查询手机卡类型
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * onRequestPermissionsResult acts only on results that carry this request code.
     */
    public static final int PERMISSIONS_REQUEST = 1001;
    private View backup;
    private View recover;
    private View delivery;
    private TextView backupSummary;
    private BaseDialog mBaseDialog;
    private String versionNumber;
    /**
     * Kept so that onDestroy can remove the same posted permission check from the backup view's
     * queue if it has not run yet.
     */
    private Runnable mRunnable;
    /**
     * Created in the download callback's onStart and used by its progress and error callbacks, so
     * those callbacks depend on onStart having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView must come before initData, because initData posts onto backup, which initView
        // assigns; the other order would throw a NullPointerException.
        initView();
        initData();

    }

    private void upgradeAppDialog() {
        if (!SharedPreferencesHelper.getSharedBoolean("ignore", false)) {
            NetworkRequest.checkVersion(new Observer<UpdateInfo>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(UpdateInfo updateInfo) {
                    if (updateInfo == null || updateInfo.getTable().size() == 0) {
                        return;
                    }
                    versionNumber = updateInfo.getTable().get(0).getVersionNumber();
                    int version_newer = Integer.parseInt(versionNumber.replace(".", ""));
                    int version_current = Integer.parseInt(APPInfoUtil.getVersionName(MainActivity.this).replace(".", ""));
                    if (version_newer > version_current) {
                        final Dialog dialog = new Dialog(MainActivity.this, R.style.BottomDialog);
                        dialog.setCancelable(false);
                        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_auto_install_dialog, null);
                        TextView tvTitle = (TextView) view.findViewById(R.id.tv_warning);
                        TextView tvMessage = (TextView) view.findViewById(R.id.tv_warning_text);
                        ZeusisCheckbox checkbox = (ZeusisCheckbox) view.findViewById(R.id.ck_auto_install);
                        TextView tvTip = (TextView) view.findViewById(R.id.tip_never_text);
                        TextView tvSure = (TextView) view.findViewById(R.id.tv_sure);
                        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                        dialog.setContentView(view);
                        tvSure.setText(R.string.upgrade_now);
                        tvTitle.setText(R.string.new_version);
                        tvMessage.setText(R.string.is_upgrade);
                        tvTip.setText(R.string.ignore_this_version);
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferencesHelper.setSharedBoolean("ignore", isChecked);
                            }
                        });

                        tvSure.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadApk(versionNumber);
                                dialog.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.e(TAG, e.toString());
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so a change of default SMS app made in system settings while
        // this screen was hidden is picked up.
        defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
    }


    /**
     * Saves the download as UBackup.apk at the root of external storage; the number argument goes
     * unchanged to DownloadManager.download.
     */
    private void downloadApk(String number) {
        final String fileStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileCallBack<ResponseBody> callBack = new FileCallBack<ResponseBody>(fileStoreDir, "UBackup.apk") {
            @Override
            public void onSuccess(ResponseBody result) {
                //这里实际上就是成功时回调
                LogUtil.e(TAG, "onSuccess: ");
            }

            @Override
            public void progress(long progress, long total) {
                // The long division runs first, then the result is cast to int. For example, 512
                // of 1024 bytes gives 51200 / 1024 = 50, and the value reaches 100 once progress
                // equals total.
                int progress1 = (int) (100 * progress / total + 0.5);
                progressDialog.setProgress(progress1);
                // Completion is detected here from the percentage, not in onSuccess; the dialog
                // closes first, then the saved file is checked before anything is installed.
                if (progressDialog.getProgress() == 100) {
                    progressDialog.dismiss();
                    File f = new File(fileStoreDir, "UBackup.apk");
                    // A file whose package name or signatures do not match this app is deleted
                    // rather than handed to the installer.
                    if (hasMatchingSignature(f)) {
                        DownloadManager.installApk(f, getApplicationContext());
                    } else {
                        LogUtil.e(TAG, "downloaded apk does not match this app's package or signature");
                        f.delete();
                    }
                }
            }

            @Override
            public void onStart() {
                //水平样式的下载进度对话框
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog can't be dismissed by back or an outside touch, so the negative
                // button below is the only way to close it by hand; its handler only dismisses the
                // dialog and makes no call on the download.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("2131361821正在更新");
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();

            }

            @Override
            public void onCompleted() {
                LogUtil.e(TAG, "onCompleted: ");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e(TAG, "onError: " + e.toString());
                // Uses the dialog created in onStart, so it relies on onStart having been called
                // for this download.
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        };
        DownloadManager downloadManager = new DownloadManager();
        downloadManager.download(number, callBack);
    }


    /**
     * Reads the package name and signatures from the downloaded archive and from the installed
     * app, and returns true only when the names are equal and both signature sets are non-empty
     * and equal.
     */
    private boolean hasMatchingSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive the package manager cannot parse, one with no signatures, or one for
        // a different package.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing sets ignores order and collapses duplicates. Installed {A, B} against
            // archive {B, A} matches, but an archive signed only with {A} fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, but false keeps the installer from
            // being called if it is not.
            return false;
        }
    }

    /**
     * Shows the MIUI prompt at most until onActivityResult has stored the flag, then defers the
     * permission check until the backup view processes its message queue.
     */
    private void initData() {
        //发送短信权限
        int service_sms_code = SharedPreferencesHelper.getSharedInt("REQUEST_CODE_SERVICE_SMS", 0);
        // The value 1 is written only by onActivityResult for request code 100; until then every
        // launch on MIUI shows this dialog again.
        if (MiuiUtils.isMIUI() && (service_sms_code != 1)) {
            showMIUISMSDialog();
        }

        mRunnable = new Runnable() {
            @Override
            public void run() {
                checkPermission();
            }
        };
        // Posting runs checkPermission after onCreate returns rather than inside it; the same
        // Runnable reference is what onDestroy removes.
        backup.post(mRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup:
                // When anything is denied, checkPermission starts a system request and returns
                // false. Nothing here resumes navigation after the grant, so the user has to tap
                // again.
                if (checkPermission()) {
                    goToBackup();
                }

                break;
            case R.id.setTv:
                startActivity(new Intent(this, SetActivity.class));
                break;

            case R.id.recover:
                if (checkPermission()) {
                    goToRecover();
                }
                break;
            case R.id.delivery:
                startActivity(new Intent(this, DeliveryActivity.class));
                break;
        }
    }

    private void initView() {
        // Draws behind a transparent status bar; the home icon gets top padding equal to the
        // status bar height so the bar does not cover it.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        findViewById(R.id.home_icon).setPadding(0, getStatusBarHeight(), 0, 0);

        backup = findViewById(R.id.backup);
        recover = findViewById(R.id.recover);
        delivery = findViewById(R.id.delivery);
        backupSummary = (TextView) findViewById(R.id.backup_summary);
        TextView setTv = (TextView) findViewById(R.id.setTv);
        backup.setOnClickListener(this);
        recover.setOnClickListener(this);
        delivery.setOnClickListener(this);
        setTv.setOnClickListener(this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still held so it is not left attached to a destroyed activity window.
        if (mBaseDialog != null) {
            mBaseDialog.dismiss();
            mBaseDialog = null;
        }

        if (backup != null) {
            // Drops the posted permission check if it is still queued, so it cannot run against a
            // finished activity.
            backup.removeCallbacks(mRunnable);
        }
    }

    private void chinaMobileTip() {
        CarrierType carrierType = DeviceUtils.getCarrier();
        if (carrierType.equals(CarrierType.CHINA_MOBILE)) {
            final SharedPreferences sharedPreferences = getSharedPreferences("china_mobile", MODE_PRIVATE);
            boolean isTipNever = sharedPreferences.getBoolean("tip_never", false);
            if (!isTipNever) {
                ZeusisDialog.Builder builder = new ZeusisDialog.Builder();
                mBaseDialog = builder.build(this);
                mBaseDialog.positiveAction(R.string.i_get_it);
                mBaseDialog.contentView(R.layout.tip_china_mobile);
                mBaseDialog.setCanceledOnTouchOutside(false);
                mBaseDialog.show();
                final ZeusisCheckbox tipNever = (ZeusisCheckbox) mBaseDialog.findViewById(R.id.tip_never);

                tipNever.setChecked(true);
                mBaseDialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharedPreferences.edit().putBoolean("tip_never", tipNever.isChecked()).apply();
                        mBaseDialog.cancel();
                    }
                });
            }
        }
    }

    private void gotoMobileBackup() {
        DataManager.getInstance().setCarrierType(CarrierType.CHINA_MOBILE);
        DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
        Intent intent = new Intent(this, BackupDataSelectActivity.class);
        startActivity(intent);
    }

    private void goToBackup() {
        // Stores the carrier detected from the device, then the BACKUP action, before opening the
        // data selection screen.
        DataManager.getInstance().setCarrierType(DeviceUtils.getCarrier());
        DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
        Intent intent = new Intent(this, BackupDataSelectActivity.class);
        startActivity(intent);
    }

    private void goToRecover() {
        // Only the action type is set; whatever carrier DataManager already holds is left
        // unchanged.
        DataManager.getInstance().setActionType(BackupConst.ActionType.RECOVER);
        Intent intent = new Intent(this, RecoverSourceActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults may be empty if the request was interrupted; then isGrant stays true and no
        // dialog appears.
        if (requestCode == PERMISSIONS_REQUEST) {
            boolean isGrant = true;
            String permissions_no = null;
            LogUtil.i(TAG, "grantResults = " + grantResults.length);
            // Stops at the first denied entry, so only that permission's name decides the dialog
            // text, even if several were refused.
            for (int j = 0; j < grantResults.length; j++) {
                int grantResult = grantResults[j];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isGrant = false;
                    LogUtil.i(TAG, "permissions =  " + permissions[j]);
                    permissions_no = permissions[j];
                    break;
                }
            }
            if (!isGrant) {
                // Dismisses a dialog that is already showing before the permission dialog is
                // opened, so the two do not stack.
                if (mBaseDialog != null) {
                    mBaseDialog.dismiss();
                    mBaseDialog = null;
                }
                showMessageDialog(permissions_no);
            }
        }
    }

    private static final int MOBILE_GROUP_ID = 0;
    private static final int MOBILE_ITEM_ID = 0;
    private static final int MOBILE_ORDER = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 100 records the flag, whatever the result code, so the MIUI
        // prompt is not shown again.
        if (requestCode == 100) {
            SharedPreferencesHelper.setSharedInt("REQUEST_CODE_SERVICE_SMS", 1);
        }
    }

    /**
     * Bottom dialog whose open button calls MiuiUtils.goPermissionSettings and then closes;
     * outside touches do not close it, so the user must pick open or close.
     */
    private void showMIUISMSDialog() {
        String message = "请开启通知类短信权限";
        final Dialog permissionDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission_miui, null);
        TextView tvOpen = (TextView) view.findViewById(R.id.tv_clear);
        TextView tvSubTitle = (TextView) view.findViewById(R.id.sub_title);
        tvSubTitle.setText(message);
        tvOpen.setText(R.string.open);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiuiUtils.goPermissionSettings(MainActivity.this);
                permissionDialog.dismiss();
            }
        });
        ImageView ivClose = (ImageView) view.findViewById(R.id.tv_cancel);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setContentView(view);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }


    /**
     * Maps the first denied permission to a message. Only the READ_ names have specific text. For
     * example, a denied WRITE_CONTACTS falls through to the general message, while READ_CONTACTS
     * gets the contacts message. permissions_no is non-null here because the caller passes it only
     * after finding a denied entry.
     */
    private void showMessageDialog(String permissions_no) {
        String message = "";
        if (permissions_no.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            message = "请开启存储相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CALENDAR)) {
            message = "请开启日历相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CONTACTS)) {
            message = "请开启通讯录相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_SMS)) {
            message = "请开启短信相关权限";
        } else if (permissions_no.equals(Manifest.permission.READ_CALL_LOG)) {
            message = "请开启电话相关权限";
        } else {
            message = "请开启相关权限";
        }
        final Dialog permissionDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        TextView tvOpen = (TextView) view.findViewById(R.id.tv_clear);
        TextView tvSubTitle = (TextView) view.findViewById(R.id.sub_title);
        tvSubTitle.setText(message);
        tvOpen.setText(R.string.open);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings via a package: URI, where the
                // user can switch the permission on by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                intent.setData(Uri.parse("package:" + getPackageName()));

                startActivity(intent);
                permissionDialog.dismiss();
            }
        });
        ImageView ivClose = (ImageView) view.findViewById(R.id.tv_cancel);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setContentView(view);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    @Override
    public boolean checkPermission() {
        boolean grant = true;
        // Ten permissions in read/write pairs for storage, calendar, contacts, SMS and call log;
        // WRITE_SMS is written as a literal string rather than a Manifest constant.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS, "android.permission.WRITE_SMS",
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG
        };
        List<String> permissionList = findDeniedPermissions(permissions);
        if (permissionList.size() > 0) {
            LogUtil.e("111", "failed permission");
            grant = false;
            // The list is converted as it is, so any repeated names from findDeniedPermissions are
            // passed along unchanged.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
                    MainActivity.PERMISSIONS_REQUEST);
        }
        return grant;
    }

    @Override
    public List<String> findDeniedPermissions(String... permission) {
        List<String> denyPermissions = new ArrayList<>();
        for (String value : permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int checkerSelf = PermissionChecker.checkSelfPermission(BaseApplication.getAppContext(), value);
                if (checkerSelf != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
                checkerSelf = checkSelfPermission(value);
                if (checkerSelf != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
            }
        }
        return denyPermissions;
    }

    /**
     * Time of the last back press that showed the toast; 0 at start, so the first press always
     * shows it.
     */
    long backTime = 0;

    @Override
    public void onBackPressed() {
        // Exits only when two presses fall within 2000 ms. A press 1500 ms after the toast exits,
        // while one 2500 ms after shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - backTime) > 2000) {//当前系统时间
            backTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出应用!", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }
}
