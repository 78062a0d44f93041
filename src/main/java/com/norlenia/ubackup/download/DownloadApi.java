/*
 * Retrofit endpoints that return whole responses as a Flowable: downloadFile passes the URL as a
 * query and asks for an unencoded body, and downloadApk streams the APK body rather than buffering
 * it.
 */
package com.norlenia.ubackup.download;

import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface DownloadApi {
    @GET("download")
    @Headers("Accept-Encoding: identity")
    Flowable<Response<ResponseBody>> downloadFile(@Query("downloadUrl") String downloadUrl);

    @Streaming
    @POST("api/VersionUpdate/GetNewApkFile")
    Flowable<Response<ResponseBody>> downloadApk(@Query("id") String id);

}
