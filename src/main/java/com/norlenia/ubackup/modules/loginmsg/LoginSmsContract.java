/*
 * Declares three roles for the SMS login and password reset screens. IView holds the result
 * callbacks, IPresenter the commands the activities call, and IModel the requests that deliver
 * BaseResponse results to RxJava observers.
 */
package com.norlenia.ubackup.modules.loginmsg;

import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.utillib.BaseContract;
import com.norlenia.utillib.mvp.IBaseModel;
import com.norlenia.utillib.mvp.IBaseView;

import io.reactivex.Observer;

public class LoginSmsContract extends BaseContract {

    /**
     * Each request mirrors an IPresenter method plus an Observer that receives the response; only
     * checkUser yields an Integer payload.
     */
    public interface IModel extends IBaseModel {
        void checkUser(String phone, Observer<BaseResponse<Integer>> observer);

        void checkCode(String phone, String msgCode, int smsType, Observer<BaseResponse<SmsBean>> observer);

        void requestMsg(String phone, int smsType, Observer<BaseResponse<SmsBean>> observer);

        void changePwd(String phone, String msgCode, String newPwd, Observer<BaseResponse<SmsBean>> observer);

        void loginMsg(String phone, String msgCode, String sysModel, String deviceId, Observer<BaseResponse<SmsBean>> observer);
    }

    /**
     * Both activities implement all four callbacks and leave empty the ones their flow does not
     * use.
     */
    public interface IView extends IBaseView {
        void showRequestResult(BaseResponse<SmsBean> response);

        void showLoginResult(BaseResponse<SmsBean> response);

        void showPhoneRequestResult(BaseResponse<Integer> response);

        void onError(Throwable e);
    }

    public interface IPresenter {
        void checkUser(String phone);

        void requestMsg(String phone, int smsType);

        void checkCode(String phone, String msgCode, int smsType);

        void changePwd(String phone, String msgCode, String newPwd);

        void loginMsg(String phone, String msgCode, String sysModel, String deviceId);
    }
}
