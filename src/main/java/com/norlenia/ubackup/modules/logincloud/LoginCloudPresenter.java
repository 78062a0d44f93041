/*
 * Bridges the view and a LoginCloudModel that it creates itself. login passes the credentials and
 * device details to the model together with an Observer. That Observer forwards each response's
 * data to showLoginResult, and logs any error before passing it to the view's onError.
 */
package com.norlenia.ubackup.modules.logincloud;

import android.util.Log;

import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LoginCloudPresenter implements LoginCloudContract.IPresenter {
    private static final String TAG = LoginCloudPresenter.class.getName();
    private LoginCloudContract.IView mView;
    private LoginCloudModel cloudmodel;

    public LoginCloudPresenter(LoginCloudContract.IView iView) {
        mView = iView;
        cloudmodel = new LoginCloudModel();
    }
    @Override
    public void login(String userName, String password, String model, String imei) {
        cloudmodel.login(userName, password, model, imei, new Observer<BaseResponse<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<UserInfo> userInfoBaseResponse) {
                // data is forwarded even when null; the activity reads null as a failed login, so
                // a response without data shows as wrong credentials rather than as an error.
                UserInfo data = userInfoBaseResponse.data;
                mView.showLoginResult(data);

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG,"loginType="+e);
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

}
