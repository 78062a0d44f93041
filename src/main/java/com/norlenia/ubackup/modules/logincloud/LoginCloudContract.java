package com.norlenia.ubackup.modules.logincloud;

import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.utillib.BaseContract;
import com.norlenia.utillib.mvp.IBaseModel;
import com.norlenia.utillib.mvp.IBaseView;

import io.reactivex.Observer;

/**
 * Groups the model, presenter and view interfaces of the cloud login screen.
 */
public class LoginCloudContract extends BaseContract {
    /**
     * The model sends the credentials together with the device model and IMEI, and delivers the
     * result to the given observer.
     */
    public interface IModel extends IBaseModel {
        /**
         * 登录
         *
         * @param userName 用户名
         * @param password 密码
         */
        void login(String userName, String password, String model, String imei, Observer<BaseResponse<UserInfo>> observer);
    }

    public interface IPresenter {
        /**
         * 登录
         *
         * @param userName 用户名
         * @param password 密码
         */
        void login(String userName, String password, String model, String imei);
    }

    /**
     * The activity's progress dialog cannot be cancelled, so every login must end in one of these
     * two callbacks.
     */
    public interface IView extends IBaseView {
        /**
         * 展示登录结果
         *
         * @param data 登录成功返回的数据
         */
        void showLoginResult(UserInfo data);

        /**
         * 展示错误信息
         *
         * @param e 错误
         */
        void onError(Throwable e);
    }
}
