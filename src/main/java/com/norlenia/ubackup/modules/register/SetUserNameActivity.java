/*
 * Lets the user change their nickname. The field is prefilled from stored preferences, and the
 * confirm button checks the trimmed input. A valid new name is sent to the server while a blocking
 * progress dialog is shown. The request's observer closes that dialog; on success it stores the
 * server's returned nickname locally, notifies the system on pocket devices and closes the screen.
 * The progressDialog field is shared between preloadDataInThread, which creates it, and the
 * callbacks, which dismiss it, so creating it first is what lets the callbacks close it.
 */
package com.norlenia.ubackup.modules.register;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SendBroadcastManager;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改昵称
 */
public class SetUserNameActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "SetUserNameActivity";
    public EditText userNameEdit;
    public View cancelBtn;
    public View confirmBtn;

    /**
     * Avatar path from the launching intent. It is sent unchanged with the update request and in
     * the system broadcast.
     */
    private String iconPath;

    /**
     * Created by preloadDataInThread and null until a confirm passes validation, hence the null
     * checks before each dismiss.
     */
    public ProgressDialog progressDialog;

    private String newUserName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconPath = getIntent().getStringExtra("iconPath");

        setContentView(R.layout.activity_set_username);
        cancelBtn = findViewById(R.id.tv_cancel);
        cancelBtn.setOnClickListener(this);

        confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(this);

        userNameEdit = (EditText) findViewById(R.id.et_user_name);
        // The stored nickname wins over the user name. With nickname "Amy" and user name "amy01"
        // the field shows "Amy"; if both are empty the field stays blank.
        String userName = SharedPreferencesHelper.getSharedString("user_name");
        String nickName = SharedPreferencesHelper.getSharedString("pocket_reader_nick_name");
        if (!TextUtils.isEmpty(nickName)){
            userNameEdit.setText(nickName);
        } else if (!TextUtils.isEmpty(userName)){
            userNameEdit.setText(userName);
        }

        userNameEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_confirm:
                // Trimming drops only leading and trailing whitespace. The space-free copy below
                // is used only for the emptiness check, while the trimmed text, with any inner
                // spaces kept, is what gets compared and sent.
                newUserName = userNameEdit.getText().toString().trim();
                String nickNameTrim = newUserName.replaceAll(" ","");
                try {
                    // Either check rejects a blank entry such as "   ", which trims to "".
                    if (TextUtils.isEmpty(nickNameTrim) || TextUtils.isEmpty(newUserName)) {
                        Toast.makeText(getBaseContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        String nickName = SharedPreferencesHelper.getSharedString("pocket_reader_nick_name");
                        // Comparing with the stored nickname avoids a request when nothing
                        // changed. The user name fallback shown in the field is not compared here.
                        if (nickName.equals(newUserName)){
                            Toast.makeText(getBaseContext(), "昵称已设置", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //检测输入的字符串中有无特殊字符
                        if (!isInputFilterProhibitSP(newUserName)){
                            // Shown before the request. It is not cancelable, so only an observer
                            // callback or the offline branch of updateUserInfo dismisses it.
                            preloadDataInThread("正在设置...");
                            updateUserInfo(newUserName, iconPath);
                        }
                    }
                }catch (NullPointerException e){
                    Log.e(TAG,"e=" + e);
                    Toast.makeText(getBaseContext(),"设置失败,请重新登录",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The network check here makes no request; it shows a toast and closes the progress dialog.
     */
    public void updateUserInfo(final String nickName, final String iconPath) {
        if (!NetworkUtils.isNetworkConnected(this)){
            Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            if (progressDialog != null)
                progressDialog.dismiss();
        }else {
            // The value passed as both tokens is read from a single preference key.
            String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            String accessToken = SharedPreferencesHelper.getSharedString("user_name","");
            String refreshToken = accessToken;

            NetworkRequest.updateUserInfo(iconPath, sessionId, accessToken, refreshToken, nickName, new Observer<BaseResponse<UserInfo>>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseResponse<UserInfo> response) {
                    // Dismissed first so every onNext outcome, success or not, releases the
                    // blocking dialog.
                    if (SetUserNameActivity.this.progressDialog != null)
                        SetUserNameActivity.this.progressDialog.dismiss();

                    // Success is decided by the message text. The nickname saved locally is the
                    // one the server returns, not the typed one.
                    if (response.message.equals("success")){

                        if (AppUtils.isPocketDevice()){
                            SendBroadcastManager.sendUpdateUserInfoToSystem(SetUserNameActivity.this.getBaseContext(),response.data.getNickName(),iconPath);
                        }

                        SharedPreferencesHelper.setSharedString("pocket_reader_nick_name",response.data.getNickName());

                        Toast.makeText(SetUserNameActivity.this.getBaseContext(), "设置成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (response.status.equals("300")) {
                        Toast.makeText(SetUserNameActivity.this.getBaseContext(), "昵称重复，请重新设置", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.e(TAG, e.toString());

                    Toast.makeText(SetUserNameActivity.this.getBaseContext(), "设置失败", Toast.LENGTH_SHORT).show();

                    if (SetUserNameActivity.this.progressDialog != null)
                        SetUserNameActivity.this.progressDialog.dismiss();

                }

                @Override
                public void onComplete() {
                    if (SetUserNameActivity.this.progressDialog != null)
                        SetUserNameActivity.this.progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a new non-cancelable dialog on each call and keeps it in progressDialog, replacing
     * any earlier reference.
     */
    public void preloadDataInThread(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //验证是否包含特殊字符串是否包含特殊字符 返回true代表包含特殊字符，成功返回false
    public boolean isInputFilterProhibitSP(String txt) {
        // Starts true and becomes false only when no listed symbol is found.
        boolean flag = true;
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@①#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(txt);


        // find() succeeds on the first listed symbol anywhere in the text. "Amy!" matches '!', so
        // the method toasts and returns true; "Amy Lee" returns false, since space is not in the
        // class.
        if (matcher.find()) {
            Toast.makeText(this, "昵称不允许输入特殊符号!", Toast.LENGTH_LONG).show();
        } else
            flag = false;
        return flag;
    }
}
