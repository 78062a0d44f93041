/*
 * Each request method takes a fresh API object from Http.initHttp(), passes a JSON body built by
 * jsonBody where the call has one, and runs through request. uploadFile chains two calls: a
 * multipart upload, then registration of the uploaded file. Its body writes send progress into
 * shared preferences for the transfer list.
 */
package com.norlenia.ubackup.http;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norlenia.ubackup.bean.AppInfo;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.MeasureSpaceInfo;
import com.norlenia.ubackup.bean.UpdateInfo;
import com.norlenia.ubackup.bean.UserInfo;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 网络请求: 每次请求都重新取 Http (服务器地址随设置变化), 在 io 线程请求, 在主线程回调
 */
public class NetworkRequest {

    /**
     * 请求在 io 线程执行, 结果在主线程交给 observer
     */
    public static <T> void request(Observable<T> observable, Observer<T> observer) {
        // No subscription is kept here; the observer's onSubscribe receives the Disposable and is
        // the only way to cancel.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 由键值对 (key1, value1, key2, value2...) 生成 JSON 请求体
     */
    public static RequestBody jsonBody(Object... keyValues) {
        // keyValues must alternate String keys and values and have an even length. An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        // LinkedHashMap keeps the JSON fields in argument order, and a repeated key keeps its last
        // value; for example, jsonBody("id", 5) yields {"id":5}.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
    }

    /**
     * 个人文件列表: userType 1 普通文件 0 备份; fileType 0 普通文件 1 备份包 -1 全部
     */
    public static void userFiles(int pageSize, int currentPage, String sessionId, String userId, int userType, int fileType,
                                 Observer<BaseResponse<List<CloudFileInfo>>> observer) {
        // The int type codes go in the JSON body, while paging and the session id are passed as
        // separate API arguments.
        request(Http.initHttp().getFileManagerApi().getUserExtFiles(pageSize, currentPage, sessionId,
                jsonBody("userId", userId, "userType", userType, "fileType", fileType)), observer);
    }

    public static void delFile(int pageSize, int currentPage, String sessionId, long id, Observer<BaseResponse<String>> observer) {
        request(Http.initHttp().getFileManagerApi().delFile(pageSize, currentPage, sessionId, jsonBody("id", id)), observer);
    }

    public static void measureSpace(String sessionId, String userId, Observer<BaseResponse<MeasureSpaceInfo>> observer) {
        request(Http.initHttp().getFileManagerApi().measureSpace(sessionId, jsonBody("userId", userId)), observer);
    }

    public static void getAppDownload(Observer<BaseResponse<AppInfo>> observer) {
        request(Http.initHttp().getFileManagerApi().getAppDownload(), observer);
    }

    public static void checkVersion(Observer<UpdateInfo> observer) {
        request(Http.initHttp().getUpdateApi().checkVersion(), observer);
    }

    /**
     * 更新昵称; iconPath 不为空时一并上传头像
     */
    public static void updateUserInfo(String iconPath, String sessionId, String userName, String phone, String nickName,
                                      Observer<BaseResponse<UserInfo>> observer) {
        FileManagerApi api = Http.initHttp().getFileManagerApi();
        // An empty or null path sends the text fields only. Otherwise the file goes as a multipart
        // part named file and is labelled image/png whatever its real format.
        if (TextUtils.isEmpty(iconPath)) {
            request(api.updateUserInfo(sessionId, userName, phone, nickName), observer);
        } else {
            File icon = new File(iconPath);
            request(api.updateUserInfo(sessionId, userName, phone, nickName, MultipartBody.Part.createFormData("file",
                    icon.getName(), RequestBody.create(MediaType.parse("image/png"), icon))), observer);
        }
    }

    /**
     * 上传文件, 成功后再登记到个人文件 (addUserFile), observer 只收到登记的结果;
     * 上传失败时收到上传的结果. fileSize 为 0 时取文件长度
     */
    public static void uploadFile(Context context, String filePath, final String authorization, long fileSize, final int userType,
                                  final int fileType, Observer<BaseResponse<String>> observer) {
        final FileManagerApi api = Http.initHttp().getFileManagerApi();
        final File file = new File(filePath);
        final String userId = SharedPreferencesHelper.getSharedString("user_id");
        // A positive size from the caller wins; 0 or a negative value falls back to file.length(),
        // which is 0 for a missing file.
        final long dockerSize = fileSize > 0 ? fileSize : file.length();
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), progressBody(file));
        request(api.fileUpload(authorization, userId, userType, part)
                .flatMap(new Function<BaseResponse<String>, ObservableSource<BaseResponse<String>>>() {
                    @Override
                    public ObservableSource<BaseResponse<String>> apply(BaseResponse<String> response) {
                        // status is compared as a string, so a null status also counts as a
                        // failure here.
                        if (!"200".equals(response.status)) {
                            return Observable.just(response);
                        }
                        // data 为上传后文件的下载地址
                        return api.addUserFile(authorization, jsonBody("userId", userId, "fileName", file.getName(),
                                "dockerPath", response.data, "dockerSize", dockerSize, "userType", userType, "fileType", fileType));
                    }
                }), observer);
    }

    /**
     * 文件内容; 发送时把进度 (0-99) 记到 "<文件名>_upload", 传输列表按它显示, 100 或 -1 由上传结果写入
     */
    private static RequestBody progressBody(final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The file source is closed by try-with-resources; the sink belongs to OkHttp and
                // is only flushed.
                try (Source source = Okio.source(file)) {
                    long sent = 0;
                    int percent = 0;
                    for (long n; (n = source.read(sink.buffer(), 8192)) != -1; ) {
                        // Flushing after each chunk of up to 8192 bytes passes it on before it is
                        // counted, so the stored percent tracks bytes the sink has actually handed
                        // on.
                        sink.flush();
                        sent += n;
                        // Scaling to 99 means the last chunk never stores 100. For example, 4,096
                        // of 10,000 bytes gives 4096*99/10000 = 40 by integer division. The
                        // preference is written only when the value changes. An empty file reads
                        // -1 at once, so no division by a zero length happens.
                        if (sent * 99 / contentLength() != percent) {
                            percent = (int) (sent * 99 / contentLength());
                            SharedPreferencesHelper.setSharedInt(file.getName() + "_upload", percent);
                        }
                    }
                }
            }
        };
    }
}
