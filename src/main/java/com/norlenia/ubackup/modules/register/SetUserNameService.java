/*
 * Performs the same nickname update as the register screen, but from a started, unbound service
 * that takes the nickname and avatar path from the start intent extras. onStartCommand copies the
 * extras into fields and calls updateUserInfo, whose observer reports the outcome only through
 * toasts. On success it saves the server's returned nickname and also the given avatar path in
 * shared preferences. On pocket devices it also broadcasts both to the system.
 */
package com.norlenia.ubackup.modules.register;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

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

/***
 * 后台设置昵称
 */
public class SetUserNameService extends Service {

    private static String TAG = "SetUserNameService";
    private String nickname ;
    private String iconPath ;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null means clients can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        // A null intent is skipped, so no request is made for it.
        if (intent != null) {
            nickname = intent.getExtras().getString("nickname");
            iconPath = intent.getExtras().getString("iconPath");
            LogUtil.i(TAG,"nickname=" + nickname + ",iconPath=" + iconPath);

            updateUserInfo(nickname, iconPath);
        }

        // Restart behaviour is whatever the Service base class returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG,"onDestroy");
    }

    public void updateUserInfo(final String nickName, final String iconPath) {
        // Offline, the request is not attempted and only a toast is shown; there is no dialog to
        // close here.
        if (!NetworkUtils.isNetworkConnected(this)){
            Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
        }else {
            String sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            String accessToken = SharedPreferencesHelper.getSharedString("user_name","");
            String refreshToken = accessToken;

            NetworkRequest.updateUserInfo(iconPath, sessionId, accessToken, refreshToken, nickName, new Observer<BaseResponse<UserInfo>>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseResponse<UserInfo> response) {

                    // Unlike the activity, success here also stores the avatar path that was
                    // passed in, which does not come from the response.
                    if (response.message.equals("success")){
                        if (AppUtils.isPocketDevice()){
                            SendBroadcastManager.sendUpdateUserInfoToSystem(SetUserNameService.this.getBaseContext(),response.data.getNickName(),iconPath);
                        }
                        SharedPreferencesHelper.setSharedString("pocket_reader_nick_name",response.data.getNickName());
                        // 用户信息页和"我的"页从这里读头像
                        SharedPreferencesHelper.setSharedString("pocket_reader_headicon", iconPath);
                        Toast.makeText(SetUserNameService.this.getBaseContext(), "设置成功", Toast.LENGTH_SHORT).show();
                    } else if (response.status.equals("300")) {
                        Toast.makeText(SetUserNameService.this.getBaseContext(), "昵称重复，请重新设置", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.e(TAG, e.toString());

                    Toast.makeText(SetUserNameService.this.getBaseContext(), "设置失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }
}
