/*
 * Runs a two-step sign-up screen. The first step takes a phone number and a password, checks them
 * locally and asks the presenter whether the number is already registered. The second step
 * collects an SMS verification code and submits the registration. Every network call goes through
 * RegisterPresenter, and results come back through showPhoneRequestResult, showRegisterResult and
 * hidenProgressDialog. While the activity is alive, a broadcast receiver fills the code field from
 * incoming SMS. The isSecondView flag records which step is showing and decides what Back does.
 */
package com.norlenia.ubackup.modules.register;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.modules.loginmsg.SmsBroadcastReceiver;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.CountDownTimerUtils;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.StringUtil;
import com.norlenia.ubackup.util.SystemUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements RegisterContract.IView, View.OnClickListener {
    /**
     * Request code for the READ_SMS prompt; onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_PERMISSION_CODE = 0;
    private static final String TAG = "RegisterActivity";
    private ImageButton btnBack;
    private EditText userEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText msgEdit;
    private TextView btnRegister;
    private TextView btnNext;
    private TextView tvTitle;
    /**
     * Taps here request an SMS code, and the same view is handed to the 60-second countdown after
     * each request.
     */
    private TextView msgQequest;
    private RegisterPresenter presenter;
    private ProgressDialog progressDialog;
    private View codeEditLayout;
    private View passwordEditLayout;
    /**
     * True while the code-entry step is showing. showNextView sets it, showFirstView clears it,
     * and both the on-screen and hardware Back paths read it.
     */
    private boolean isSecondView;
    /**
     * Tracks whether the password is currently shown as plain text; only the eye icon toggles it.
     */
    private boolean isPwVisible_1;
    private ImageView mIvEyes1;
    /**
     * These three are refilled from the fields in onClick right before validation, so they hold
     * the values of the last submit attempt.
     */
    String msgcode;
    String phone;
    String password;


    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
     * unregisterReceiver throws for a receiver that is not registered.
     */
    SmsBroadcastReceiver mSMSBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On pocket devices the dark layout is chosen; initView looks up the same ids in either
        // case, so both layouts must define them.
        if(AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_register_black);
        } else {
            setContentView(R.layout.activity_register);
        }
        // Must run after setContentView, otherwise findViewById has nothing to resolve against.
        initView();
        // Listens for the system SMS-received broadcast, with priority 1000 so this receiver ranks
        // high for ordered delivery.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        //设置优先级别
        intentFilter.setPriority(1000);

        mSMSBroadcastReceiver = new SmsBroadcastReceiver();
        //注册广播
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        // Each message is reduced by getDynamicPwd to its last six-digit run and written into the
        // code field; with no such run the field is set to an empty string.
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SmsBroadcastReceiver.MessageListener() {
            @Override
            public void OnReceived(String message) {
                // Logs only the message length, not its text.
                Log.e("nimei","1=" + (message == null ? 0 : message.length()));
                msgEdit.setText(getDynamicPwd(message));
            }
        });
        // Asks for READ_SMS only when it is not already granted; the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.READ_SMS},REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * Binds the views and makes this activity the one click listener for all of them, so onClick
     * dispatches by view id. The presenter is created here with this activity as its view.
     */
    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        userEdit = (EditText) findViewById(R.id.userEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        msgEdit = (EditText) findViewById(R.id.msgEdit);
        btnRegister = (TextView) findViewById(R.id.btnRegister);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        msgQequest = (TextView) findViewById(R.id.msg_request);
        btnNext = (TextView) findViewById(R.id.btnNext);
        codeEditLayout = findViewById(R.id.codeEditLayout);
        passwordEditLayout = findViewById(R.id.passwordEditLayout);

        mIvEyes1 = (ImageView) findViewById(R.id.iv_eyes_1);
        mIvEyes1.setOnClickListener(this);

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        msgQequest.setOnClickListener(this);

        presenter = new RegisterPresenter(this);

    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.btnBack:
                // Same rule as the hardware Back key in onKeyDown.
                if (isSecondView) {
                    showFirstView();
                } else {
                    finish();
                }
                break;
            case R.id.msg_request:
                // Only emptiness is checked on this path, not the 11-character length required by
                // btnNext.
                String mobile = userEdit.getText().toString();

                if (mobile.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // smsType 1 goes to the model unchanged. The 60000 ms countdown with 1000 ms
                    // ticks starts at once, before any reply, and each tap creates a new timer.
                    presenter.requestMsg(mobile, 1);
                    CountDownTimerUtils countDownTimer = new CountDownTimerUtils(msgQequest, 60000, 1000);
                    countDownTimer.start();
                }
                break;
            case R.id.iv_eyes_1:
                if (!isPwVisible_1) {
                    mIvEyes1.setSelected(true);
                    isPwVisible_1 = true;
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isPwVisible_1 = false;
                    mIvEyes1.setSelected(false);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Re-applies the current text through setValueAndSelection once the transformation
                // method has changed.
                setValueAndSelection(passwordEdit, passwordEdit.getText().toString());
                break;
            case R.id.btnNext:
                // Checks run in order and stop at the first failure: empty phone, length other
                // than 11 (a 10-digit entry fails here), empty password, then
                // StringUtil.checkPassword. Only when all of them pass is checkUser called. The
                // step switch waits for its reply in showPhoneRequestResult.
                phone = userEdit.getText().toString();
                password = passwordEdit.getText().toString();
                if (phone.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (phone.length() != 11) {
                    Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!StringUtil.checkPassword(password)) {
                    Toast.makeText(this, "密码由6-16位字母和数字组成", Toast.LENGTH_SHORT).show();
                }else {
                        presenter.checkUser(phone);

                }
                break;
            case R.id.btnRegister:
                // All fields are re-read here, but only phone and code emptiness are checked; the
                // password was already validated before showNextView could run.
                phone = userEdit.getText().toString();
                password = passwordEdit.getText().toString();
                msgcode = msgEdit.getText().toString();

                // Device brand, model, IMEI and OS version are collected and sent along with the
                // registration.
                String mer = SystemUtil.getDeviceBrand();
                String model = SystemUtil.getSystemModel();
                String imei = SystemUtil.getIMEI();
                String andVer = SystemUtil.getSystemVersion();
                if (phone.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (msgcode.isEmpty()) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is created only on this path, which is why hidenProgressDialog
                    // null-checks it. It is not cancelable, so it stays up until a presenter
                    // callback dismisses it.
                    if (NetworkUtils.isNetworkConnected(this)) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("正在注册中...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        presenter.register(phone, password, msgcode,mer,model,imei,andVer);
                    } else {
                        Toast.makeText(this, "网络异常，请稍后重试!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * The presenter calls this when the server status is "200". It dismisses the dialog and closes
     * the screen.
     */
    @Override
    public void showRegisterResult(UserInfo userInfo) {
        progressDialog.dismiss();
        Toast.makeText(this, "注册成功！", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shared failure path for the SMS, check-user and register calls. A non-empty message is
     * shown, and the dialog is dismissed only if one was ever created.
     */
    @Override
    public void hidenProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the checkUser reply. A "success" message with data other than 1 moves to the code
     * step, and data 1 means the number is taken. Any other message is shown as-is, and a null
     * response is ignored.
     */
    @Override
    public void showPhoneRequestResult(BaseResponse<Integer> phoneRequestResult) {
        if (phoneRequestResult != null) {
            if (phoneRequestResult.message.equals("success")) {
                if (phoneRequestResult.data != 1) {
                    showNextView();
                } else {
                    Toast.makeText(this, "账号已存在", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, phoneRequestResult.message, Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Shows the code field and hides the password (INVISIBLE keeps its space), then swaps the
     * buttons. The phone field is made non-focusable so the checked number cannot be edited.
     */
    private void showNextView() {
        isSecondView = true;
        tvTitle.setText("验证手机号");
        codeEditLayout.setVisibility(View.VISIBLE);
        passwordEditLayout.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        btnRegister.setVisibility(View.VISIBLE);
        userEdit.setFocusable(false);
    }

    /**
     * setFocusableInTouchMode is needed as well, because setFocusable(false) in showNextView also
     * cleared touch-mode focusability.
     */
    private void showFirstView() {
        isSecondView = false;
        tvTitle.setText("注册口袋阅帐号");
        codeEditLayout.setVisibility(View.INVISIBLE);
        passwordEditLayout.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        btnRegister.setVisibility(View.INVISIBLE);
        userEdit.setFocusable(true);
        userEdit.setFocusableInTouchMode(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // From the code step, Back returns to the first step; otherwise it finishes the activity.
        // Both paths consume the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSecondView) {
                showFirstView();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty result array is only logged; a denial shows a long toast saying the
                // code can be typed by hand.
                if (grantResults.length == 0) {
                    Log.e("nimei","获取权限");
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // 拒绝过了
                    Toast.makeText(this, "您阻止了应用读取短信权限，可以自己手动输入验证码", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    /**
     * Scans the whole message and keeps the last non-overlapping match, returning an empty string
     * when none is found. For example, "111111 then 222222" returns "222222". A 7-digit run such
     * as 1234567 yields "123456", because the search resumes after the first six digits.
     */
    public String getDynamicPwd(String pwd) {
        String dynamicPwd = "";
        // 通过正则表达式过滤出验证码
        Pattern pattern = Pattern.compile("(\\d{6})"); //匹配六个连续的数字，取最后一组
        Matcher matcher = pattern.matcher(pwd);
        while (matcher.find()) {
            dynamicPwd = matcher.group(0);
        }
        return dynamicPwd;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver set up in onCreate and drops the reference to it.
        super.onDestroy();
        //解除绑定
        unregisterReceiver(mSMSBroadcastReceiver);
        mSMSBroadcastReceiver = null;
    }
}
