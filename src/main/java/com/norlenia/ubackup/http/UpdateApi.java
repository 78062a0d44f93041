/*
 * Retrofit endpoint for version checks; the reply maps directly to UpdateInfo, without an
 * envelope.
 */
package com.norlenia.ubackup.http;

import com.norlenia.ubackup.bean.UpdateInfo;

import io.reactivex.Observable;

import retrofit2.http.POST;

public interface UpdateApi {
    @POST("api/VersionUpdate/GetUpDateVersion")
    Observable<UpdateInfo> checkVersion();
}
