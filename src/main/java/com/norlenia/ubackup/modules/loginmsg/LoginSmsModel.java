/*
 * Wraps the SMS-code requests of the account screens. Each public method builds a JSON body from
 * its arguments and runs it through NetworkRequest.request on a FileManagerApi fetched anew for
 * the call, so the observer is called on the main thread. smsType is sent as the body field type,
 * and a verification code, where one is passed, always goes under the key code.
 */
package com.norlenia.ubackup.modules.loginmsg;

import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.FileManagerApi;
import com.norlenia.ubackup.http.Http;
import com.norlenia.ubackup.http.NetworkRequest;

import io.reactivex.Observer;

/**
 * 短信验证码相关请求; smsType 1 注册 2 登录 3 重置密码
 */
public class LoginSmsModel implements LoginSmsContract.IModel {

    /**
     * Not cached, so each request uses whatever Http.initHttp() returns at call time.
     */
    private FileManagerApi api() {
        return Http.initHttp().getFileManagerApi();
    }

    @Override
    public void checkUser(String phone, Observer<BaseResponse<Integer>> observer) {
        NetworkRequest.request(api().checkUser(NetworkRequest.jsonBody("phone", phone)), observer);
    }

    @Override
    public void checkCode(String phone, String msgCode, int smsType, Observer<BaseResponse<SmsBean>> observer) {
        NetworkRequest.request(api().checkCode(NetworkRequest.jsonBody("phone", phone, "code", msgCode, "type", smsType)), observer);
    }

    @Override
    public void requestMsg(String phone, int smsType, Observer<BaseResponse<SmsBean>> observer) {
        NetworkRequest.request(api().requestMsg(NetworkRequest.jsonBody("phone", phone, "type", smsType)), observer);
    }

    @Override
    public void changePwd(String phone, String msgCode, String newPwd, Observer<BaseResponse<SmsBean>> observer) {
        NetworkRequest.request(api().changePwd(NetworkRequest.jsonBody("phone", phone, "code", msgCode, "newPwd", newPwd)), observer);
    }

    @Override
    public void loginMsg(String phone, String msgCode, String sysModel, String deviceId, Observer<BaseResponse<SmsBean>> observer) {
        NetworkRequest.request(api().loginMsg(NetworkRequest.jsonBody("phone", phone, "code", msgCode, "model", sysModel,
                "imei", deviceId)), observer);
    }
}
