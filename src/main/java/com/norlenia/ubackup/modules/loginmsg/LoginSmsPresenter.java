/*
 * Relays SMS login, password change, user check, code request and code check from the view to a
 * LoginSmsModel, which it creates itself in the constructor. Each call passes the model an RxJava
 * Observer built on the spot. For login, password change, user check and code check, the observer
 * hands the single response from onNext to a matching view method. For all five, errors go to
 * mView.onError. Subscription and completion are ignored, and no Disposable is kept.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.content.Context;

import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.http.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LoginSmsPresenter implements LoginSmsContract.IPresenter {
    private static final String TAG = LoginSmsPresenter.class.getName();

    private LoginSmsContract.IView mView;
    private LoginSmsModel smsModel;
    private Context c;


    /**
     * The view given here receives every result and error from this presenter. The model belongs
     * to this presenter alone and is not shared.
     */
    public LoginSmsPresenter(LoginSmsContract.IView view) {
        mView = view;
        smsModel = new LoginSmsModel();
    }

    @Override
    public void loginMsg(String phone, String smsCode, String deviceModel, String deviceId) {
        // The presenter does not inspect the response. The whole BaseResponse, whatever its
        // status, goes to showLoginResult and the view interprets it.
        smsModel.loginMsg(phone, smsCode, deviceModel, deviceId, new Observer<BaseResponse<SmsBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<SmsBean> smsBeanBaseResponse) {
                mView.showLoginResult(smsBeanBaseResponse);
            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void changePwd(String phone, String smsCode, String newPwd) {
        // The result reaches showRequestResult, the same view method checkCode uses, so the view
        // gets both responses through one entry point.
        smsModel.changePwd(phone, smsCode, newPwd, new Observer<BaseResponse<SmsBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<SmsBean> smsBeanBaseResponse) {
                mView.showRequestResult(smsBeanBaseResponse);
            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void checkUser(String phone) {
        // Unlike the other calls, this response carries an Integer payload, and it goes to the
        // separate showPhoneRequestResult.
        smsModel.checkUser(phone, new Observer<BaseResponse<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<Integer> integerBaseResponse) {
                mView.showPhoneRequestResult(integerBaseResponse);
            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void requestMsg(String phone, int type) {
        // Only a failure is passed back to the view here, through onError.
        smsModel.requestMsg(phone, type, new Observer<BaseResponse<SmsBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<SmsBean> smsBeanBaseResponse) {

            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void checkCode(String phone, String smsCode, int type) {
        // The SMS code is checked against the phone and the type value. The response goes to
        // showRequestResult, shared with changePwd.
        smsModel.checkCode(phone, smsCode, type, new Observer<BaseResponse<SmsBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<SmsBean> smsBeanBaseResponse) {
                mView.showRequestResult(smsBeanBaseResponse);
            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }


}
