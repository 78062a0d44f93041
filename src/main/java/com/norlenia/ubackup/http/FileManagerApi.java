/*
 * Declares the file platform's Retrofit endpoints, which Http.getFileManagerApi turns into a
 * callable proxy resolved against that Retrofit's base URL. Each call returns an Observable whose
 * subscription sends the request and emits one parsed reply. Most replies are wrapped in
 * BaseResponse so that RequestSubscriber can route them by code. Callers build request bodies
 * themselves as RequestBody. Endpoints that need login take the token as the Authorization header
 * value exactly as passed.
 */
package com.norlenia.ubackup.http;

import com.norlenia.ubackup.bean.AppInfo;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.MeasureSpaceInfo;
import com.norlenia.ubackup.bean.SmsBean;
import com.norlenia.ubackup.bean.UserInfo;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FileManagerApi {
    //注册接口
    @POST("msgRegister")
    Observable<BaseResponse<UserInfo>> register(@Body RequestBody requestBody);

    //登录接口
    @POST("login")
    Observable<BaseResponse<UserInfo>> login(@Body RequestBody requestBody);

    //请求短信接口
    @POST("sendMsg")
    Observable<BaseResponse<SmsBean>> requestMsg(@Body RequestBody requestBody);

    //校验短信接口
    @POST("checkCode")
    Observable<BaseResponse<SmsBean>> checkCode(@Body RequestBody requestBody);

    //设置新密码接口
    @POST("changePwd")
    Observable<BaseResponse<SmsBean>> changePwd(@Body RequestBody requestBody);

    //短信登录接口
    @POST("msgLogin")
    Observable<BaseResponse<SmsBean>> loginMsg(@Body RequestBody requestBody);

    //查询应用更新信息
    @POST("getAppDownload")
    Observable<BaseResponse<AppInfo>> getAppDownload();

    //更新用户个人信息接口,不需要更新头像
    @POST("updateUserInfo")
    Observable<BaseResponse<UserInfo>> updateUserInfo(@Header("Authorization") String access_token,
                                                      @Query("userName") String userName,
                                                      @Query("phone") String phone,
                                                      @Query("nickName") String nickName);

    //更新用户个人信息接口
    @Multipart
    @POST("updateUserInfo")
    Observable<BaseResponse<UserInfo>> updateUserInfo(@Header("Authorization") String access_token,
                                                      @Query("userName") String userName,
                                                      @Query("phone") String phone,
                                                      @Query("nickName") String nickName, @Part MultipartBody.Part file);

    //上传文件接口
    @Multipart
    @POST("file_upload")
    Observable<BaseResponse<String>> fileUpload(@Header("Authorization") String access_token,
                                                @Query("userId") String userId,
                                                @Query("userType") int userType,
                                                @Part MultipartBody.Part file);

    //新增个人文件信息
    @POST("addUserFile")
    Observable<BaseResponse<String>> addUserFile(@Header("Authorization") String access_token,
                                                 @Body RequestBody requestBody);

    //获取个人文件列表
    @POST("getUserExtFiles")
    Observable<BaseResponse<List<CloudFileInfo>>> getUserExtFiles(@Query("pageSize") int pageSize, @Query("currentPage") int currentPage, @Header("Authorization") String access_token,
                                                                  @Body RequestBody requestBody);

    //删除个人文件
    @POST("delFile")
    Observable<BaseResponse<String>> delFile(@Query("pageSize") int pageSize, @Query("currentPage") int currentPage, @Header("Authorization") String access_token,
                                             @Body RequestBody requestBody);

    //检测用户名称是否可用
    @POST("checkUser")
    Observable<BaseResponse<Integer>> checkUser(@Body RequestBody requestBody);

    //获取个人容量信息
    @POST("measureSpace")
    Observable<BaseResponse<MeasureSpaceInfo>> measureSpace(@Header("Authorization") String access_token,
                                                            @Body RequestBody requestBody);

    //下载文件
    @GET("download")
    Observable<ResponseBody> downloadFile(@Query("downloadUrl") String downloadUrl);
}
