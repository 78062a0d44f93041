/*
 * Screen reached when the password is forgotten; what it offers depends on whether the security
 * file exists under FileUtil.getPwdFilePath(). If the file exists, the confirm button opens a
 * confirmation dialog. If it is missing, the texts say the password cannot be recovered through
 * security questions, confirm just closes the screen, and the relabelled tv_back button opens the
 * same dialog. The dialog keeps its clear button unclickable during a 3.5 s countdown; then
 * ClearBackupUtil.clearAllData wipes the data and the activity finishes with RESULT_OK and an
 * isClear extra. The dialog and its timer are kept in fields so onDestroy can cancel and dismiss
 * them.
 */
package com.norlenia.ubackup.modules.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.util.ClearBackupUtil;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;

public class ForgetSecurityActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btnBack;
    private TextView btnConfirm;
    private TextView tvThink;
    /**
     * Set only in initView, when the security file is missing; it swaps the roles of btn_confirm
     * and tv_back in onClick.
     */
    private boolean isNoSetSecurity = false;
    private TextView tv_forget_security, tv_forget_security_content;
    /**
     * Static, so one dialog reference is shared by every instance of this activity. Each
     * showNoPasswordDialog call overwrites it, and cancel, clear completion and onDestroy set it
     * back to null.
     */
    private static Dialog clearDataDialog;
    private CountDownTimer clearCountDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_security);
        initView();
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        tvThink = (TextView) findViewById(R.id.tv_back);
        tv_forget_security = (TextView) findViewById(R.id.tv_forget_security);
        tv_forget_security_content = (TextView) findViewById(R.id.tv_forget_security_content);
        // The file's presence decides which flow this screen offers; it is checked only once here,
        // so a file created later is not seen until the activity is recreated.
        File securityFile = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
        if (!securityFile.exists()) {
            isNoSetSecurity = true;
            tv_forget_security.setText("忘记密码");
            tv_forget_security_content.setText("因您未设置密保，忘记密码后，无法通过密保找回。");
            tvThink.setText("重设");
            btnConfirm.setText("返回");
        } else {
            // With security set, tv_back is hidden and only btn_confirm leads to the clear-data
            // dialog.
            tvThink.setVisibility(View.GONE);
        }
        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        tvThink.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_confirm:
                // Without security, the confirm button, relabelled as return, just closes the
                // screen.
                if (isNoSetSecurity) {
                    finish();
                } else {
                    showNoPasswordDialog(this);
                }
                break;
            case R.id.tv_back:
                if (isNoSetSecurity) {
                    showNoPasswordDialog(this);
                } else {
                    finish();
                }
                break;

        }
    }

    /**
     * Builds and shows the bottom dialog that asks before wiping all data; the context must be
     * able to host a Dialog, and callers here pass the activity itself.
     */
    public void showNoPasswordDialog(Context context) {
        clearDataDialog = new Dialog(context, R.style.BottomDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_clear_backup_package, null);
        TextView tvClear = (TextView) view.findViewById(R.id.tv_clear);
        TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
        tvTip.setText(R.string.clear_all_data);
        // Keeps the clear button unclickable for 3.5 s while its label shows the whole seconds
        // left, e.g. 2500 ms left shows (2); onFinish re-enables it and restores the yes text.
        CountDownTimer countDownTimer = new CountDownTimer(3500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvClear.setText("确定" + " (" + millisUntilFinished / 1000 + ")");
                tvClear.setClickable(false);
            }

            @Override
            public void onFinish() {
                tvClear.setClickable(true);
                tvClear.setText(R.string.yes);
            }
        };
        countDownTimer.start();
        // Stored in a field so onDestroy can cancel a countdown still running when the activity
        // goes away.
        clearCountDownTimer = countDownTimer;
        ImageView tvCancel = (ImageView) view.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog also cancels the countdown, so its callbacks stop updating
                // the clear button's label.
                clearDataDialog.dismiss();
                if (clearDataDialog != null) {
                    clearDataDialog = null;
                }

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clearing progress dialog is shown first and hidden in onClearFinish, which
                // clearAllData calls when it is done.
                ClearBackupUtil.showClearingDialog(ForgetSecurityActivity.this);
                ClearBackupUtil.clearAllData(context, new ClearBackupUtil.OnClearFinishListener() {
                    @Override
                    public void onClearFinish() {
                        ClearBackupUtil.hideClearingDialog(BaseApplication.getAppContext());
                        Intent intent = new Intent();
                        intent.putExtra("isClear", true);
                        // The caller learns through RESULT_OK and the isClear extra set to true
                        // that the data was wiped; dismissing the dialog and cancelling the timer
                        // follow the finish call.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        clearDataDialog.dismiss();
                        if (clearDataDialog != null) {
                            clearDataDialog = null;
                        }

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                });
            }
        });
        clearDataDialog.setContentView(view);
        clearDataDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a countdown and dismisses a dialog still open when the activity is destroyed;
        // nulling the static dialog field drops its hold on this activity's views.
        if (clearCountDownTimer != null) {
            clearCountDownTimer.cancel();
            clearCountDownTimer = null;
        }
        if (clearDataDialog != null) {
            clearDataDialog.dismiss();
            clearDataDialog = null;
        }
    }
}
