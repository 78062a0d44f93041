/*
 * Logs a user in with a phone number and an SMS code. The code button calls requestMsg directly,
 * and the login button sends loginMsg with the device model and the id from SystemUtil.getIMEI.
 * showLoginResult then stores the returned user data in shared preferences and closes the screen
 * after a delay. An SMS receiver registered in onCreate and removed in onDestroy fills the code
 * field from incoming messages, and READ_SMS is requested at start.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.CountDownTimerUtils;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.SystemUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginSmsActivity extends BaseActivity implements LoginSmsContract.IView, View.OnClickListener {
    private static final String TAG = LoginSmsActivity.class.getSimpleName();
    private LoginSmsContract.IPresenter presenter;
    private ImageButton btnBack;

    private EditText userEdit;
    private EditText codeEdit;
    private TextView btnLogin;
    private TextView msgRequest;
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    SmsBroadcastReceiver mSMSBroadcastReceiver;
    private static final int REQUEST_PERMISSION_CODE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_login_sms_black);
        } else {
            setContentView(R.layout.activity_login_sms);
        }
        initView();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        stateFilter.setPriority(1000);
        mSMSBroadcastReceiver = new SmsBroadcastReceiver();
        this.registerReceiver(mSMSBroadcastReceiver, stateFilter);
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SmsBroadcastReceiver.MessageListener() {
            @Override
            public void OnReceived(String message) {
                Log.e("nimei", "1=sms received");
                // Fills the code field with the last six-digit run of the message, or with "" when
                // there is none.
                codeEdit.setText(getDynamicPwd(message));
            }
        });
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSION_CODE);
        }

    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        userEdit = (EditText) findViewById(R.id.userEdit);
        // The code field uses the passwordEdit id from the layout.
        codeEdit = (EditText) findViewById(R.id.passwordEdit);
        btnLogin = (TextView) findViewById(R.id.btnLogin);
        msgRequest = (TextView) findViewById(R.id.msg_request);
        msgRequest.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        presenter = new LoginSmsPresenter(this);
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.msg_request:
                String mobile = userEdit.getText().toString();
                if (mobile.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (mobile.length() != 11) {
                    Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                } else {
                    // No account check comes first here: the code is requested straight away, and
                    // the 60 s countdown starts at once.
                    presenter.requestMsg(mobile, 2);
                    CountDownTimerUtils mCountDownTimer = new CountDownTimerUtils(msgRequest, 60000, 1000);
                    mCountDownTimer.start();
                }
                break;
            case R.id.btnLogin:
                String phone = userEdit.getText().toString();
                String msg = codeEdit.getText().toString();
                // Checks run in this order: phone, code present, code of exactly six characters,
                // then connectivity. Only when all pass is the dialog shown and loginMsg sent.
                if (phone.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (msg.isEmpty()) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (msg.length() != 6) {
                    Toast.makeText(this, "验证码无效", Toast.LENGTH_SHORT).show();
                } else {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        String sysModel = SystemUtil.getSystemModel();
                        String deviceId = SystemUtil.getIMEI();
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("登录中...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        presenter.loginMsg(phone, msg, sysModel, deviceId);
                    } else {
                        Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void showRequestResult(BaseResponse<SmsBean> response) {

    }

    @Override
    public void showLoginResult(BaseResponse<SmsBean> response) {
        // Dismissed without a null check; this relies on the dialog that the login branch creates
        // just before calling loginMsg.
        progressDialog.dismiss();
        if (response != null) {
            // Success is recognised only by this exact message text; any other message is shown as
            // a toast.
            if (response.message.equals("登录成功")) {
                sendUserInfoToSystem(response.data.getInfo(), response.data.getUserName(), response.data.getNickName(), response.data.getHeadImg());
                // Stores the user id, the info value as sessionId, and the user name; the same
                // info value was also passed to sendUserInfoToSystem above.
                SharedPreferencesHelper.setSharedString("user_id", response.data.getId());
                SharedPreferencesHelper.setSharedString("sessionId", response.data.getInfo());
                SharedPreferencesHelper.setSharedString("user_name", response.data.getUserName());
                // If there is no nickname, the user name is masked instead: "13812345678" becomes
                // "138****5678". If both are empty, no nickname is stored.
                if (!TextUtils.isEmpty(response.data.getNickName())) {
                    SharedPreferencesHelper.setSharedString("pocket_reader_nick_name", response.data.getNickName());
                } else if (!TextUtils.isEmpty(response.data.getUserName())) {
                    String userName = response.data.getUserName().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                    SharedPreferencesHelper.setSharedString("pocket_reader_nick_name", userName);
                }
                // 打开上传备份开关
                SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", true);
                Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show();
                // The download runs only when isNoPasswordForBackup, inherited from BaseActivity,
                // returns true.
                if (isNoPasswordForBackup()) {
                    downloadFile();
                }
                // The Handler is bound to the calling thread's looper, and finish runs there 2000
                // ms later.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            } else {
                Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showPhoneRequestResult(BaseResponse<Integer> response) {

    }

    @Override
    public void onError(Throwable e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Logs the throwable under this class's tag before the generic toast.
        Log.e(TAG, "Throwable=" + e);
        Toast.makeText(this, "网络出错了", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array comes from an interrupted permission request and is only
            // logged.
            if (grantResults.length == 0) {
                Log.e("nimei", "获取权限");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "您阻止了应用读取短信权限，可以自己手动输入验证码", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 从字符串中提取动态密码
     */
    public String getDynamicPwd(String str) {
        // Same scan as on the password screen: it keeps the last six-digit run, and "Code 482913"
        // gives "482913".
        Pattern continuousNumberPattern = Pattern.compile("(\\d{6})");
        Matcher m = continuousNumberPattern.matcher(str);
        String dynamicPwd = "";
        while (m.find()) {
            dynamicPwd = m.group(0);
        }
        return dynamicPwd;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(mSMSBroadcastReceiver);
        mSMSBroadcastReceiver = null;
    }
}
