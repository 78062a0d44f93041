/*
 * Adds registration to the SMS model it extends, so the same object also serves the code and
 * account checks. register sends the user name as phone, then password, code, mer, model, imei and
 * andVer, in one JSON body in that order.
 */
package com.norlenia.ubackup.modules.register;

import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.Http;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.loginmsg.LoginSmsModel;

import io.reactivex.Observer;

/**
 * 注册请求; 验证码与账号检测沿用短信登录的请求
 */
public class RegisterModel extends LoginSmsModel implements RegisterContract.IModel {

    @Override
    public void register(String userName, String password, String code, String mer, String model, String imei, String andVer,
                         Observer<BaseResponse<UserInfo>> observer) {
        NetworkRequest.request(Http.initHttp().getFileManagerApi().register(NetworkRequest.jsonBody("phone", userName,
                "password", password, "code", code, "mer", mer, "model", model, "imei", imei, "andVer", andVer)), observer);
    }
}
