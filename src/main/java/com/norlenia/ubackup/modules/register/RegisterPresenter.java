/*
 * Connects RegisterActivity to RegisterModel. Each public method forwards its arguments to the
 * model together with an anonymous Observer that turns the reply into a view callback.
 * Registration counts as successful only when the status is "200". Other statuses and any errors
 * go to hidenProgressDialog with the server or exception message. The SMS request reports failures
 * only, while checkUser hands the raw response to the view. onSubscribe and onComplete do nothing,
 * so no subscription is kept or disposed.
 */
package com.norlenia.ubackup.modules.register;

import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RegisterPresenter implements RegisterContract.IPresenter {

    private static final String TAG = RegisterPresenter.class.getName();
    private RegisterContract.IView mView;
    private RegisterModel registerModel;


    /**
     * Each presenter creates and owns its own model.
     */
    public RegisterPresenter(RegisterContract.IView registerView) {
        mView = registerView;
        registerModel = new RegisterModel();
    }

    @Override
    public void register(String userName, String password, String code,String mer,String model,String imei,String andVer) {
        registerModel.register(userName, password, code,mer,model,imei,andVer, new Observer<BaseResponse<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<UserInfo> userInfoBaseResponse) {
                UserInfo userInfo = userInfoBaseResponse.data;
                if (userInfoBaseResponse.status.equals("200")) {
                    mView.showRegisterResult(userInfo);
                } else {
                    mView.hidenProgressDialog(userInfoBaseResponse.message);
                }

            }

            @Override
            public void onError(Throwable e) {
                mView.hidenProgressDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void requestMsg(String phone, int smsType) {
        registerModel.requestMsg(phone, smsType, new Observer<BaseResponse<SmsBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<SmsBean> smsBeanBaseResponse) {
                // A successful request triggers no callback; the activity has already started its
                // countdown.
                if (!smsBeanBaseResponse.status.equals("200")) {
                    mView.hidenProgressDialog(smsBeanBaseResponse.message);
                }
            }

            @Override
            public void onError(Throwable e) {
                mView.hidenProgressDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void checkUser(String phone) {
        registerModel.checkUser(phone, new Observer<BaseResponse<Integer>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseResponse<Integer> phoneRequestResult) {
                // No status check happens here; showPhoneRequestResult decides from the message
                // and data fields.
                mView.showPhoneRequestResult(phoneRequestResult);
            }

            @Override
            public void onError(Throwable e) {
                mView.hidenProgressDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }


}
