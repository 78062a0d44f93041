/*
 * Lets the user create or enter the password that protects backups, or choose to run without one.
 * Whether the password file exists under FileUtil.getPwdFilePath() decides the mode. Without the
 * file, the create fields show and the button stores a new password; with it, the entry field
 * shows and the button compares the input with the AES-decrypted file content. A file holding the
 * encrypted fixed no-password value sends the user straight to DeliveryActivity. After a
 * successful create or check, the DataManager action type picks the next screen, and a missing
 * security file first routes to ForgetPwdActivity with the password. The forgot-password screens
 * return a result that re-runs the mode check when data was cleared.
 */
package com.norlenia.ubackup.modules.asepwdset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.encryptionlibs.AESUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.activity.RecoverDataSelectActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.modules.security.ForgetPwdActivity;
import com.norlenia.ubackup.modules.security.ForgetSecurityActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.StringUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private EditText etInputPassword;
    private ImageButton btnBack;
    private TextView tvTitle;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private TextView tvConfirmPwdTip;
    private TextView loginWithoutPwd;
    private TextView btnLogin;
    private TextView tvPwdTip;
    private TextView tvInputPwdTip;
    private TextView tvPwdPattern;
    private Dialog bottomDialog;
    /**
     * Assigned in checkSDCardTxt, which onCreate runs before any click can happen; onClick calls
     * exists() on it each time, so a file created or removed later is noticed.
     */
    private File pwdTxt;
    private Dialog noPwdDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // finish() does not end onCreate early, so the views below are still set up even when
        // leaving for DeliveryActivity.
        if (isNoPassword()) {
            startActivity(new Intent(this, DeliveryActivity.class));
            finish();
        }
        initView();
        initListener();
        checkSDCardTxt();
    }

    /**
     * Returns true only when the password file exists and its raw, still-encrypted text equals a
     * fresh encryption of the fixed no-password value under PWD_AES_KEY, ignoring case. Because
     * ciphertexts are compared, this matches only if encrypting the same value again gives the
     * same text.
     */
    private boolean isNoPassword() {
        File pwdFile = new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
        if (pwdFile.exists()) {
            Log.e(TAG, "isNoPassword: " + "getContent");
            Log.e(TAG, "isNoPassword:" + "encrypt " + AESUtils.encrypt("000000", BackupConst.PWD_AES_KEY));
            // getContent reads the file as stored, unlike getContentByAES, which decrypts it.
            return FileUtil.getContent(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).equalsIgnoreCase(AESUtils.encrypt("000000", BackupConst.PWD_AES_KEY));
        }
        return false;
    }

    private void initListener() {

    }

    /**
     * Switches the layout between entry mode (password file present) and creation mode. Besides
     * onCreate, onActivityResult calls it after data was cleared, so the fields follow the file's
     * current state.
     */
    private void checkSDCardTxt() {
        pwdTxt = new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
        LogUtil.e(TAG, "pwd.txt: " + pwdTxt.exists());
        if (pwdTxt.exists()) {
            tvTitle.setText("输入加密密钥");
            etInputPassword.setVisibility(View.VISIBLE);
            tvInputPwdTip.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.GONE);
            etConfirmPassword.setVisibility(View.GONE);
            tvPwdTip.setVisibility(View.GONE);
            tvConfirmPwdTip.setVisibility(View.GONE);
            // The same link serves as "forgot password" in entry mode and "no password" in
            // creation mode; onClick chooses its action by the same file check.
            loginWithoutPwd.setText("忘记密码");
            tvPwdPattern.setVisibility(View.GONE);
        } else {
            tvTitle.setText("创建加密密钥");
            etPassword.setVisibility(View.VISIBLE);
            etConfirmPassword.setVisibility(View.VISIBLE);
            tvPwdTip.setVisibility(View.VISIBLE);
            tvConfirmPwdTip.setVisibility(View.VISIBLE);
            etInputPassword.setVisibility(View.GONE);
            tvInputPwdTip.setVisibility(View.GONE);
            loginWithoutPwd.setText("免密");
        }
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        etInputPassword = (EditText) findViewById(R.id.et_input_password);
        tvConfirmPwdTip = (TextView) findViewById(R.id.tv_confirm_pwd_tip);
        btnLogin = (TextView) findViewById(R.id.btn_login);
        loginWithoutPwd = (TextView) findViewById(R.id.tv_login_without_pwd);
        tvPwdTip = (TextView) findViewById(R.id.tv_pwd_tip);
        tvInputPwdTip = (TextView) findViewById(R.id.tv_input_pwd_tip);
        tvPwdPattern = (TextView) findViewById(R.id.tv_pwd_pattern);
        btnBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        loginWithoutPwd.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            // With a password file, the forgot flow opens ForgetSecurityActivity when the security
            // file is missing and ForgetPwdActivity when it exists. Both use the CLEAR_DATA
            // request code so onActivityResult can refresh the screen. Without a password file,
            // the no-password confirmation opens instead.
            case R.id.tv_login_without_pwd:
                if (pwdTxt.exists()) {
                    File file = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
                    if (!file.exists()) {
                        startActivityForResult(new Intent(this, ForgetSecurityActivity.class), ForgetPwdActivity.CLEAR_DATA);
                    } else {
                        startActivityForResult(new Intent(this, ForgetPwdActivity.class), ForgetPwdActivity.CLEAR_DATA);
                    }
                } else {
                    showNoPasswordDialog(LoginActivity.this);
                }
                break;
            // The button creates a password or checks one, depending on whether the password file
            // exists at the moment of the click.
            case R.id.btn_login:
                if (!pwdTxt.exists()) {
                    setPassword();
                } else {
                    checkPassword();
                }
                break;
        }
    }


    /**
     * Stores the fixed no-password value in the password file through AES, asks the system to scan
     * it and sets the "isNoPwd" preference, so isNoPassword returns true on the next launch. A
     * restore here goes to RecoverSourceActivity, while setPassword and checkPassword go to
     * RecoverDataSelectActivity.
     */
    private void loginWithoutPassword() {
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "000000");
        FileUtil.notifySystemToScan(BaseApplication.getAppContext(), FileUtil.getPwdFilePath() + BackupConst.PWD_TXT);
        SharedPreferencesHelper.setSharedBoolean("isNoPwd", true);
        if (BackupConst.ActionType.RECOVER.equals(DataManager.getInstance().getActionType())) {
            startActivity(new Intent(this, RecoverSourceActivity.class));
        } else {
            startActivity(new Intent(this, BackupDataSelectActivity.class));
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bottomDialog != null) {
            bottomDialog = null;
        }
        // Dismissing the dialog here stops it from outliving the activity window.
        if (noPwdDialog != null) {
            noPwdDialog.dismiss();
            noPwdDialog = null;
        }
    }


    /**
     * Checks run in order: empty password, empty confirmation, StringUtil.checkPassword, then
     * whether the two entries match. Each failing case clears the other tip, so only one message
     * shows.
     */
    private void setPassword() {
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            tvPwdTip.setText("请输入密码");
            tvConfirmPwdTip.setText("");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            tvPwdTip.setText("");
            tvConfirmPwdTip.setText("请输入密码");
        } else if (StringUtil.checkPassword(password)) {
            if (!password.equals(confirmPassword)) {
                tvPwdTip.setText("");
                tvConfirmPwdTip.setText("两次输入不一致");
            } else {
                // Without a security file, the password file is not written here; the password
                // goes to ForgetPwdActivity as the "password" extra and this screen closes.
                File file = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
                if (!file.exists()) {
                    Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
                    intent.putExtra("password", password);
                    startActivity(intent);
                    finish();
                } else {
                    // With a security file present, the password is saved encrypted and the action
                    // type picks the next screen; for any other action type the activity just
                    // finishes.
                    FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, password);
                    com.norlenia.ubackup.constance.BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                    if (com.norlenia.ubackup.constance.BackupConst.ActionType.RECOVER.equals(actionType)) {
                        startActivity(new Intent(LoginActivity.this, RecoverDataSelectActivity.class));
                    } else if (com.norlenia.ubackup.constance.BackupConst.ActionType.BACKUP.equals(actionType)) {
                        startActivity(new Intent(LoginActivity.this, BackupDataSelectActivity.class));
                    }
                    finish();
                }

            }
        }
    }

    /**
     * The input must equal the decrypted stored password exactly, case included. On a match, the
     * security file is checked only when the PASS_TIP file is missing, and if both are missing the
     * user goes to ForgetPwdActivity with the password. Otherwise the next screen follows the
     * action type; for any other type the activity stays open.
     */
    public void checkPassword() {
        String pwd = etInputPassword.getText().toString();
        if (pwdTxt.exists()) {
            String localPwd = FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
            if (!pwd.equals(localPwd)) {
                tvInputPwdTip.setText("密码错误!");
            } else {
                File passFile = new File(FileUtil.getPwdFilePath(), BackupConst.PASS_TIP);
                if (!passFile.exists()) {
                    File file = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
                    if (!file.exists()) {
                        startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class).putExtra("password", pwd));
                        finish();
                        return;
                    }
                }
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    startActivity(new Intent(LoginActivity.this, RecoverDataSelectActivity.class));
                    finish();
                } else if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    startActivity(new Intent(LoginActivity.this, BackupDataSelectActivity.class));
                    finish();
                }

            }
        }
    }

    /**
     * Asks the user to confirm running without a password; the confirm button stays disabled while
     * a short countdown runs.
     */
    public void showNoPasswordDialog(Context mContext) {
        noPwdDialog = new Dialog(mContext, R.style.BottomDialog);
        View contentView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.dialog_clear_backup_package, null);
        final TextView tvClear = (TextView) contentView.findViewById(R.id.tv_clear);
        TextView tvTip = (TextView) contentView.findViewById(R.id.tv_tip);
        tvTip.setText(R.string.sure_no_password);
        // 3500 ms with 1000 ms ticks: integer division of the remaining time shows about 3, then
        // 2, then 1 (3499 / 1000 = 3), and onFinish then restores the normal label.
        final CountDownTimer countDownTimer = new CountDownTimer(3500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvClear.setText("确定 (" + millisUntilFinished / 1000 + ")");
                // Ticks are delivered later through the timer's handler, after the click listener
                // below has made the view clickable, so each tick turns clicking off again until
                // onFinish.
                tvClear.setClickable(false);
            }

            @Override
            public void onFinish() {
                tvClear.setClickable(true);
                tvClear.setText(R.string.yes);
            }
        };
        countDownTimer.start();
        final ImageView tvCancel = (ImageView) contentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener and cancelling the timer stops a later tick or onFinish
                // from touching this dialog's views.
                noPwdDialog.dismiss();
                noPwdDialog = null;
                tvCancel.setOnClickListener(null);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginWithoutPassword finishes the activity before the dialog is dismissed here.
                loginWithoutPassword();
                noPwdDialog.dismiss();
                noPwdDialog = null;
                tvClear.setOnClickListener(null);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
        noPwdDialog.setContentView(contentView);
        noPwdDialog.show();
    }

    /**
     * Reads the default display's metrics and returns its height in pixels.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a CLEAR_DATA result that carries data is handled; when "isClear" is true,
        // checkSDCardTxt reads the password file again and redraws the fields to match.
        if (requestCode == ForgetPwdActivity.CLEAR_DATA && data != null) {
            boolean isClear = data.getBooleanExtra("isClear", false);
            LogUtil.e(TAG, "startActivityForResult: " + isClear);
            if (isClear) {
                checkSDCardTxt();
            }
        }
    }
}
