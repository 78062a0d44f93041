/*
 * Sends a password login. The user name goes in the JSON body under the key phone, together with
 * password, device model and imei, and the resulting user info reaches the observer on the main
 * thread.
 */
package com.norlenia.ubackup.modules.logincloud;

import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.Http;
import com.norlenia.ubackup.http.NetworkRequest;

import io.reactivex.Observer;

/**
 * 账号密码登录请求
 */
public class LoginCloudModel implements LoginCloudContract.IModel {

    @Override
    public void login(String userName, String password, String model, String imei, Observer<BaseResponse<UserInfo>> observer) {
        NetworkRequest.request(Http.initHttp().getFileManagerApi().login(NetworkRequest.jsonBody(
                "phone", userName, "password", password, "model", model, "imei", imei)), observer);
    }
}
