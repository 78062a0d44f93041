/*
 * Handles security questions for the backup password. Whether the encrypted answers file exists in
 * the password directory decides between a create mode and a check mode. In create mode the three
 * answers are joined and saved encrypted along with the password from the intent. The user can
 * also skip the questions through a dialog that saves the password with a marker file; either path
 * then opens the recover or backup screen, depending on the current action type. In check mode the
 * joined answers must equal the decrypted saved text to reach password retrieval, and a flag
 * returned by the forgotten-questions screen is passed back to this screen's caller.
 */
package com.norlenia.ubackup.modules.security;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;

/**
 * 输入安全问题页面
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvQuestion1;
    private TextView tvQuestion2;

    private TextView tvQuestion3;

    private TextView btnConfirm;

    private EditText etAnswer1;
    private EditText etAnswer2;
    private EditText etAnswer3;

    private ImageButton btnBack;

    private TextView tvForgetSecurity;

    private TextView tvTitle;

    private TextView tvSecurityTip;

    private String password;

    private TextView passTxt;

    /**
     * Request code for the forgotten-questions screen; onActivityResult matches on it.
     */
    public static final int CLEAR_DATA = 194;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initData();
        initView();
    }

    private void initData() {
        // password stays null unless the intent carries a non-empty "password" extra. It is later
        // written encrypted when answers are created or skipped.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("password")))
            password = getIntent().getStringExtra("password");
    }

    private void initView() {
        tvQuestion1 = (TextView) findViewById(R.id.tv_question_1);
        tvQuestion2 = (TextView) findViewById(R.id.tv_question_2);
        tvQuestion3 = (TextView) findViewById(R.id.tv_question_3);
        passTxt = (TextView) findViewById(R.id.passTxt);
        etAnswer1 = (EditText) findViewById(R.id.et_answer_1);
        etAnswer2 = (EditText) findViewById(R.id.et_answer_2);
        etAnswer3 = (EditText) findViewById(R.id.et_answer_3);

        // The question texts are fixed here. Answers are stored and checked only as one joined
        // string, so the order of the three answer fields must match between creation and
        // checking.
        tvQuestion1.setText("1、您的出生地是哪里?");
        tvQuestion2.setText("2、您的小学班主任叫什么名字?");
        tvQuestion3.setText("3、您最喜欢的颜色是什么?");

        btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        tvForgetSecurity = (TextView) findViewById(R.id.tv_forget_question);
        tvForgetSecurity.setOnClickListener(this);

        passTxt.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_find_password);

        tvSecurityTip = (TextView) findViewById(R.id.tv_security_tip);

        // No answers file means create mode: the title switches, the back button and skip link are
        // shown, and the forgotten-questions link and tip are hidden. Otherwise only the skip link
        // is hidden.
        File file = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
        if (!file.exists()) {
            btnBack.setVisibility(View.VISIBLE);
            tvForgetSecurity.setVisibility(View.GONE);
            tvTitle.setText("创建密保");
            tvSecurityTip.setVisibility(View.GONE);
            passTxt.setVisibility(View.VISIBLE);
        } else {
            passTxt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_confirm:
                // File existence is re-read on each click rather than cached, so the mode follows
                // the file's current state.
                File file = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
                if (!file.exists())
                    setSecurity();
                else
                    checkSecurity();
                break;
            case R.id.tv_forget_question:
                startActivityForResult(new Intent(this, ForgetSecurityActivity.class), CLEAR_DATA);
                break;
            case R.id.passTxt:
                File file2 = new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
                // The skip dialog opens only while no answers file exists.
                if (!file2.exists())
                    showPassDialog();
                break;
        }
    }

    private void checkSecurity() {
        // All three answers must be non-empty. They are not trimmed, so surrounding spaces are
        // part of the compared text.
        if (!TextUtils.isEmpty(etAnswer1.getText().toString()) && !TextUtils.isEmpty(etAnswer2.getText().toString()) &&
                !TextUtils.isEmpty(etAnswer3.getText().toString())) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(etAnswer1.getText().toString());
            stringBuffer.append(etAnswer2.getText().toString());
            stringBuffer.append(etAnswer3.getText().toString());

            // The decrypted saved text must exactly equal the joined answers: "a1", "b2", "c3"
            // pass only if "a1b2c3" was stored.
            String localSecurity = FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT);
            LogUtil.e("111","checkSecurity");
            if (stringBuffer.toString().equals(localSecurity)) {
                // Calling finish() after starting retrieval removes this screen from the back
                // stack.
                startActivity(new Intent(this, RetrievePwdActivitiy.class));
                finish();
            } else {
                Toast.makeText(this, "回答错误,请再尝试", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "答案不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void setSecurity() {
        if (!TextUtils.isEmpty(etAnswer1.getText().toString()) && !TextUtils.isEmpty(etAnswer2.getText().toString()) &&
                !TextUtils.isEmpty(etAnswer3.getText().toString())) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(etAnswer1.getText().toString());
            stringBuffer.append(etAnswer2.getText().toString());
            stringBuffer.append(etAnswer3.getText().toString());
            // The answers and the password are both written before the media scan requests, so the
            // scans find the new files.
            FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT, stringBuffer.toString());
            FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, password);
            FileUtil.notifySystemToScan(this, FileUtil.getPwdFilePath() + BackupConst.PWD_TXT);
            FileUtil.notifySystemToScan(this, FileUtil.getPwdFilePath() + BackupConst.SECURITY_TXT);
            // The next screen follows the action stored in DataManager. For any other action type
            // nothing is started and the screen just closes.
            BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
            if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                startActivity(new Intent(this, RecoverSourceActivity.class));
            } else if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                startActivity(new Intent(this, BackupDataSelectActivity.class));
            }
            finish();
        } else {
            Toast.makeText(this, "答案不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    public void showPassDialog() {
        final Dialog passDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_pass, null);
        TextView tvOpen = (TextView) contentView.findViewById(R.id.tv_clear);
        tvOpen.setText(R.string.ok);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping writes a marker file instead of the answers file, so the answers file
                // still does not exist afterwards.
                FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PASS_TIP, "passTip");
                FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, password);
                FileUtil.notifySystemToScan(ForgetPwdActivity.this, FileUtil.getPwdFilePath() + BackupConst.PASS_TIP);
                FileUtil.notifySystemToScan(ForgetPwdActivity.this, FileUtil.getPwdFilePath() + BackupConst.PWD_TXT);
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    startActivity(new Intent(ForgetPwdActivity.this, RecoverSourceActivity.class));
                } else if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    startActivity(new Intent(ForgetPwdActivity.this, BackupDataSelectActivity.class));
                }
                passDialog.dismiss();
                finish();
            }
        });
        // The close icon only dismisses the dialog, leaving nothing written.
        ImageView ivClose = (ImageView) contentView.findViewById(R.id.tv_cancel);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passDialog.dismiss();
            }
        });
        passDialog.setContentView(contentView);
        // Touches outside the dialog do not dismiss it.
        passDialog.setCanceledOnTouchOutside(false);
        passDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; only the returned isClear extra decides. When it is true, the
        // same intent goes back to this screen's caller with RESULT_OK and this screen closes.
        // When it is false or absent, the screen stays.
        if (requestCode == CLEAR_DATA && data != null) {
            boolean isClear = data.getBooleanExtra("isClear", false);
            LogUtil.e("111","startActivityForResult: " + isClear);
            if (isClear){
                data.putExtra("isClear", isClear);
                setResult(RESULT_OK,data);
                finish();
            }

        }
    }
}
