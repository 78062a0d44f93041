/*
 * Collects a phone number and password, checks them locally, then hands them with the device model
 * and IMEI to a LoginCloudPresenter, which calls back showLoginResult or onError. The click
 * handler shows a progress dialog that cannot be cancelled before the request starts, and only
 * those two callbacks dismiss it. On success the returned account fields are written to
 * SharedPreferences, the backup-upload switch is turned on, and the screen closes two seconds
 * later. A null UserInfo is treated as a wrong account or password, and the screen stays open for
 * another try.
 */
package com.norlenia.ubackup.modules.logincloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.modules.loginmsg.FindPasswordActivity;
import com.norlenia.ubackup.modules.loginmsg.LoginSmsActivity;
import com.norlenia.ubackup.modules.register.RegisterActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.SystemUtil;

/**
 * 云盘登录页面
 */

public class LoginCloudActivity extends BaseActivity implements LoginCloudContract.IView,View.OnClickListener {
    private static final String TAG = "LoginCloudActivity";
    private EditText userEdit;
    private EditText passwordEdit;
    private TextView btnLogin;
    private TextView registerTxt;
    private TextView smsLogin;
    private TextView findPassword;
    private LoginCloudContract.IPresenter presenter;
    private ProgressDialog progressDialog;
    /**
     * Whether the password is shown in plain text; it starts false to match the masked default and
     * flips on each tap of the eye icon.
     */
    private  boolean isPwVisible_1;
    private ImageView mIvEyes1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView looks up the same view IDs whichever layout is set here, so both layouts must
        // define all of them.
        if (AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_login_cloud_black);
        } else {
            setContentView(R.layout.activity_login_cloud);
        }
        initView();
    }

    private void initView() {
        userEdit = (EditText) findViewById(R.id.userEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        btnLogin = (TextView) findViewById(R.id.btnLogin);
        registerTxt = (TextView) findViewById(R.id.registerTxt);
        smsLogin = (TextView) findViewById(R.id.login_sms);
        findPassword = (TextView) findViewById(R.id.find_password);
        mIvEyes1 = (ImageView) findViewById(R.id.iv_eyes_1);

        findPassword.setOnClickListener(this);
        smsLogin.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        registerTxt.setOnClickListener(this);
        mIvEyes1.setOnClickListener(this);
        // The presenter keeps this activity as its view, so results come back through
        // showLoginResult and onError.
        presenter = new LoginCloudPresenter(this);
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.iv_eyes_1:
                // Selecting the icon and switching to HideReturnsTransformationMethod go together,
                // so the icon state always matches what the field shows.
                if (!isPwVisible_1) {
                    mIvEyes1.setSelected(true);
                    isPwVisible_1 = true;
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isPwVisible_1 = false;
                    mIvEyes1.setSelected(false);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                setValueAndSelection(passwordEdit, passwordEdit.getText().toString());
                break;
            case R.id.btnLogin:
                String user = userEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // The checks run in order (user, password, network), and each one returns early
                // with a toast, so no dialog or request is created on failure; the text is not
                // trimmed, so a single space passes.
                if (user.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                String model = SystemUtil.getSystemModel();
                String imei = SystemUtil.getIMEI();
                // A new dialog is created for each attempt; because it cannot be cancelled, the
                // user stays on it until a callback dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("登录中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                presenter.login(user, password, model, imei);
                break;

            case R.id.registerTxt:
                Intent intentRegister = new Intent(this, RegisterActivity.class);
                startActivity(intentRegister);
                break;
            case R.id.login_sms:
                startActivity(new Intent(this, LoginSmsActivity.class));
                // SMS login replaces this screen, while register and find password open on top of
                // it, so Back returns here from those two.
                finish();
                break;
            case R.id.find_password:
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String string = userEdit.getText().toString();
        // Focus goes to the user field only when it is empty, so text already typed is left alone
        // on return.
        if (string.isEmpty()) {
            userEdit.requestFocus();
        }
    }

    @Override
    public void showLoginResult(UserInfo data) {
        // A null result means the response carried no user; the dialog closes at once and the
        // fields stay for a retry.
        if (data != null) {
            SharedPreferencesHelper.setSharedString("user_id", data.getId());
            SharedPreferencesHelper.setSharedString("sessionId", data.getInfo());
            SharedPreferencesHelper.setSharedString("user_name",data.getUserName());
            // The display name prefers the nickname; when that is empty, a masked user name is
            // stored instead, and when both are empty the key is left as it was.
            if (!TextUtils.isEmpty(data.getNickName())) {
                SharedPreferencesHelper.setSharedString("pocket_reader_nick_name",data.getNickName());
            } else if (!TextUtils.isEmpty(data.getUserName())) {
                // The pattern needs 11 consecutive digits, for example 12345678901 becomes
                // 123****8901 (first three and last four kept); a name without such a run is
                // stored unchanged.
                String hidenPhone = data.getUserName().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                SharedPreferencesHelper.setSharedString("pocket_reader_nick_name",hidenPhone);
            }
            SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", true);
            //重置登录用户头像、名称、sessionId
            sendUserInfoToSystem(data.getInfo(), data.getUserName(), data.getNickName(), data.getHeadImg());
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            // downloadFile runs only when isNoPasswordForBackup returns true, after the
            // preferences above are already written.
            if (isNoPasswordForBackup()) {
                downloadFile();
            }
            // The dialog and screen stay up for 2000 ms after the success toast, and the posted
            // Runnable then dismisses the dialog and finishes the activity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 需要延迟的任务
                    progressDialog.dismiss();
                    finish();
                }
            }, 2000);
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, "账号或密码错误", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onError(Throwable e) {
        // The dialog is dismissed only if one was created; the network-error toast shows either
        // way.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, "网络出错了", Toast.LENGTH_SHORT).show();
    }


}
