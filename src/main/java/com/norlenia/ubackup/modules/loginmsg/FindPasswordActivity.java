/*
 * Runs a two-step password reset screen driven by the contract's presenter. In step one the user
 * enters a phone number and an SMS code. The code button first calls checkUser, and only a
 * positive answer in showPhoneRequestResult leads to requestMsg. Next sends checkCode, and a
 * successful showRequestResult swaps the layouts to step two. Step two validates the passwords and
 * sends changePwd, and the same showRequestResult then closes the screen, so the isSecondView flag
 * decides what a success means. A receiver registered at runtime fills the code field from
 * incoming SMS messages.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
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
import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.CountDownTimerUtils;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPasswordActivity extends BaseActivity implements LoginSmsContract.IView, View.OnClickListener {
    private static final String TAG = FindPasswordActivity.class.getSimpleName();
    /**
     * Created in initView with this activity as its view, so every network result comes back
     * through the IView callbacks below.
     */
    private LoginSmsContract.IPresenter presenter;
    private ImageButton btnBack;
    private EditText userEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private ImageView mIvEyes1;
    private ImageView mIvEyes2;
    /**
     * These flags track whether each password field shows plain text. They are toggled by the eye
     * icons and kept in step with each icon's selected state.
     */
    private boolean isPwVisible_1;
    private boolean isPwVisible_2;
    private TextView btnLogin;
    private EditText msgEdit;
    private TextView smsRequest;
    private View userLayout;
    private View codeLayout;
    private View pwdLayout;
    private View pwdLayout2;
    /**
     * Only created when a password change is sent, so it can be null or an already dismissed
     * dialog when other results arrive; the callbacks check for null before dismissing.
     */
    private ProgressDialog progressDialog;
    /**
     * False while the phone and code fields are shown, and true once showNextView has revealed the
     * password fields. Back, the back key and showRequestResult all branch on it.
     */
    private boolean isSecondView = false;
    private TextView tvTitle;
    private TextView btnNext;
    SmsBroadcastReceiver mSMSBroadcastReceiver;
    /**
     * Set when the code is requested and read later in showPhoneRequestResult, which has no other
     * way to know which number was checked.
     */
    private String mobile;
    private static final int REQUEST_PERMISSION_CODE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks one of two layouts; both must define every view id looked up in initView.
        if (AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_find_password_black);
        } else {
            setContentView(R.layout.activity_find_password);
        }
        initView();

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A high priority places this receiver early in the ordered SMS broadcast.
        stateFilter.setPriority(1000);
        mSMSBroadcastReceiver = new SmsBroadcastReceiver();
        // Registered for the activity's whole life and undone in onDestroy.
        this.registerReceiver(mSMSBroadcastReceiver, stateFilter);
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SmsBroadcastReceiver.MessageListener() {
            @Override
            public void OnReceived(String message) {
                Log.e("nimei", "1=sms received");
                // Overwrites whatever the user typed; if the message holds no six-digit run, this
                // sets an empty string.
                msgEdit.setText(getDynamicPwd(message));
            }
        });
        // The receiver is registered even without the permission; a denial only leads to the hint
        // shown in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSION_CODE);
        }

    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        userLayout = findViewById(R.id.userEditLayout);
        codeLayout = findViewById(R.id.codeEditLayout);
        pwdLayout = findViewById(R.id.passwordEditLayout);
        pwdLayout2 = findViewById(R.id.passwordEditLayout2);
        btnNext = ((TextView) findViewById(R.id.btnNext));
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        userEdit = (EditText) findViewById(R.id.userEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);
        msgEdit = (EditText) findViewById(R.id.msgEdit);
        btnLogin = (TextView) findViewById(R.id.btnLogin);
        smsRequest = (TextView) findViewById(R.id.msg_request);
        mIvEyes1 = (ImageView) findViewById(R.id.iv_eyes_1);
        mIvEyes2 = (ImageView) findViewById(R.id.iv_eyes_2);
        mIvEyes1.setOnClickListener(this);
        mIvEyes2.setOnClickListener(this);
        smsRequest.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        presenter = new LoginSmsPresenter(this);
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.btnBack:
                // On step two Back returns to step one and keeps the entered phone and code; only
                // on step one does it close the screen.
                if (isSecondView) {
                    showFirstView();
                } else {
                    finish();
                }
                break;
            case R.id.msg_request:
                // Stored in the field so showPhoneRequestResult can reuse it for requestMsg.
                mobile = userEdit.getText().toString();
                if (mobile.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (mobile.length() != 11) {
                    Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                } else {
                    // checkUser only asks about the account; the SMS request itself is made from
                    // showPhoneRequestResult.
                    presenter.checkUser(mobile);
                    // The countdown of 60000 ms with 1000 ms ticks starts at once, whether or not
                    // the account check later succeeds.
                    CountDownTimerUtils mCountDownTimer = new CountDownTimerUtils(smsRequest, 60000, 1000);
                    mCountDownTimer.start();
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
                // Passes the current text back through setValueAndSelection after the
                // transformation changes.
                setValueAndSelection(passwordEdit, passwordEdit.getText().toString());
                break;
            case R.id.iv_eyes_2:
                if (!isPwVisible_2) {
                    mIvEyes2.setSelected(true);
                    isPwVisible_2 = true;
                    confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isPwVisible_2 = false;
                    mIvEyes2.setSelected(false);
                    confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                setValueAndSelection(confirmPasswordEdit, confirmPasswordEdit.getText().toString());
                break;
            case R.id.btnNext:
                String phone = userEdit.getText().toString();
                String msg = msgEdit.getText().toString();
                // Checks run in this order: phone present, code present, code exactly six
                // characters, then network. The first failure shows its toast and nothing is sent.
                if (phone.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (msg.isEmpty()) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (msg.length() != 6) {
                    Toast.makeText(this, "验证码无效", Toast.LENGTH_SHORT).show();
                } else {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        // On success showRequestResult sees isSecondView as false and moves to
                        // step two.
                        presenter.checkCode(phone, msg, 3);
                    } else {
                        Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnLogin:
                String phoneNum = userEdit.getText().toString();
                String code = msgEdit.getText().toString();
                String pwd = passwordEdit.getText().toString();
                String pwdAgain = confirmPasswordEdit.getText().toString();
                // Passwords are checked before the phone and code. For example, "abc12" fails the
                // 6–16 length rule, and "abc123" against "abc124" fails the match check.
                if (pwd.isEmpty() || pwdAgain.isEmpty()) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else if (pwd.length() < 6 || pwd.length() > 16 || !StringUtil.checkPassword(pwd)) {
                    Toast.makeText(this, "密码由6-16位字母和数字组成", Toast.LENGTH_SHORT).show();
                } else if (!pwd.equals(pwdAgain)) {
                    Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                } else if (phoneNum.isEmpty()) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (code.isEmpty()) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        // The non-cancelable dialog stays until showRequestResult or onError
                        // dismisses it.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("重置中...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        presenter.changePwd(phoneNum, code, pwd);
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
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response != null) {
            // A success while isSecondView is true answers changePwd and ends the activity;
            // otherwise it answers checkCode and reveals the password step. Any other message is
            // shown to the user as it is.
            if (response.message.equals("success")) {
                if (isSecondView) {
                    finish();
                } else {
                    showNextView();
                }

            } else {
                Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showLoginResult(BaseResponse<SmsBean> response) {

    }

    @Override
    public void showPhoneRequestResult(BaseResponse<Integer> response) {
        if (response != null) {
            if (response.message.equals("success")) {
                // Only a data value of 1 leads to requestMsg with the stored number; any other
                // value shows the missing-account toast.
                if (response.data == 1) {
                    presenter.requestMsg(mobile, 3);
                } else {
                    Toast.makeText(this, "账号不存在", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        // This callback is shared by all presenter calls, so it closes a possible reset dialog and
        // reports a generic network error.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, "网络出错了", Toast.LENGTH_SHORT).show();
    }

    private void showNextView() {
        isSecondView = true;
        tvTitle.setText("重置密码");
        // INVISIBLE rather than GONE keeps the space of the hidden layouts.
        userLayout.setVisibility(View.INVISIBLE);
        codeLayout.setVisibility(View.INVISIBLE);
        pwdLayout.setVisibility(View.VISIBLE);
        pwdLayout2.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
    }

    private void showFirstView() {
        isSecondView = false;
        tvTitle.setText("找回密码");
        userLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.VISIBLE);
        pwdLayout.setVisibility(View.INVISIBLE);
        pwdLayout2.setVisibility(View.INVISIBLE);
        btnLogin.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = false;
        switch (keyCode) {
            // The back key mirrors the Back button: on step two it returns to step one, and on
            // step one it finishes. Other keys get the default handling.
            case KeyEvent.KEYCODE_BACK: {
                if (isSecondView) {
                    showFirstView();
                } else {
                    finish();
                    isConsume = true;
                }
            }
            break;
            default:
                isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array comes from an interrupted permission request; then only a log
            // line is written.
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
        // Every match is scanned and the last one kept. "Code 482913, valid 5 minutes" gives
        // "482913". "12345678" gives "123456", because the remaining "78" is too short. Text with
        // no six-digit run gives "".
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
        // Undoes the registerReceiver call made in onCreate, using the same instance.
        unregisterReceiver(mSMSBroadcastReceiver);
        mSMSBroadcastReceiver = null;
    }
}
