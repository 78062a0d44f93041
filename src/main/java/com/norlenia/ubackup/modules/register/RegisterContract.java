/*
 * Groups the three interfaces of the register screen's view, presenter and model split. The view
 * receives results, the presenter takes requests from the UI, and the model performs the calls.
 * The model reports back through RxJava Observers that carry BaseResponse wrappers.
 */
package com.norlenia.ubackup.modules.register;

import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.utillib.BaseContract;
import com.norlenia.utillib.mvp.IBaseModel;
import com.norlenia.utillib.mvp.IBaseView;

import io.reactivex.Observer;

public class RegisterContract extends BaseContract {

    public interface IView extends IBaseView {

        void showRegisterResult(UserInfo userInfo);

        void hidenProgressDialog(String message);

        void showPhoneRequestResult(BaseResponse<Integer> phoneRequestResult);
    }

    public interface IModel extends IBaseModel {

        /**
         * The device fields mer, model, imei and andVer travel with the credentials and code; the
         * outcome goes to the observer.
         */
        void register(String userName, String password, String code,String mer,String model,String imei,String andVer, Observer<BaseResponse<UserInfo>> observer);

        /**
         * smsType is passed through unchanged, and RegisterActivity sends 1.
         */
        void requestMsg(String phone, int smsType, Observer<BaseResponse<SmsBean>> observer);

        /**
         * The view later reads a data value of 1 in this response as an already-registered number.
         */
        void checkUser(String mobile, Observer<BaseResponse<Integer>> observer);
    }

    public interface IPresenter {


        void register(String userName, String password, String code,String mer,String model,String imei,String andVer);

        void requestMsg(String phone, int smsType);

        void checkUser(String phone);
    }
}
