/*
 * Shows the stored encryption key, read through FileUtil.getContentByAES from the password file,
 * when the screen is created. Back simply closes the screen. Confirm continues to the flow picked
 * in DataManager: recover opens RecoverSourceActivity, backup opens BackupDataSelectActivity, and
 * any other action type opens nothing. The screen closes after confirm either way.
 */
package com.norlenia.ubackup.modules.security;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;

/**
 * 找回加密密钥页面：密保答对后显示已保存的加密密钥
 */
public class RetrievePwdActivitiy extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);
        TextView tvPassword = (TextView) findViewById(R.id.tv_password);
        // Read once per creation, so a key changed while this screen is open shows only after the
        // screen is recreated.
        tvPassword.setText(FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_confirm:
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                // Putting the constant on the left keeps a null action type from throwing; it
                // simply falls through to finish.
                if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    startActivity(new Intent(this, RecoverSourceActivity.class));
                } else if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    startActivity(new Intent(this, BackupDataSelectActivity.class));
                }
                finish();
                break;
        }
    }
}
