/*
 * Builds the OkHttp client and the Retrofit instances used for the file platform, update checks
 * and downloads that report progress. The constructor creates one client with 90-second timeouts,
 * stores it in a static field that getClient hands out, then builds an update Retrofit and a
 * file-platform Retrofit. The file-platform Retrofit's server depends on the test-server switch in
 * shared preferences. Base URLs saved in preferences take precedence over the constants. Each
 * download API call gets its own client with an interceptor that wraps the response body, so reads
 * post DownloadEvent progress through RxBus keyed by task id.
 */
package com.norlenia.ubackup.http;

import android.text.TextUtils;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.norlenia.ubackup.download.DownloadApi;
import com.norlenia.ubackup.download.DownloadEvent;
import com.norlenia.ubackup.download.RxBus;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Http {
    //当前用的是文件管理平台服务器
    public static final String BASE_URL_FILE_MANAGER = "https://cloud.example/yunpan/";
    public static final String BASE_URL_FILE_MANAGER_TEST = "https://test.cloud.example/yunpan/";
    public static final String BASE_URL_UPDATE = "https://ota.example:8083/";
    public static Http http;
    private Retrofit mRetrofit;//文件管理retrofit实例
    private Retrofit mUpdateRetrofit;//升级retrofit实例
    /**
     * Shared by both Retrofit instances of the last Http constructed; download APIs build separate
     * clients instead.
     */
    private static OkHttpClient client;
    private static final int CONNECT_TIMEOUT = 90;
    private static final int READ_TIMEOUT = 90;
    private static final int WRITE_TIMEOUT = 90;

    /**
     * Returns the instance held in http when set, otherwise constructs a new one; every
     * construction also replaces the static client.
     */
    public static Http initHttp() {
        return Http.http == null ? new Http() : Http.http;
    }

    /**
     * Creates the client on first use by constructing an Http, so callers outside Retrofit get the
     * same timeouts and connection pool.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            Http.initHttp();
        }
        return client;
    }

    private Http() {
        // ConnectionPool(32, 5 minutes) keeps up to 32 idle connections and evicts each after five
        // unused minutes; retryOnConnectionFailure lets OkHttp silently retry a failed route.
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES))
                .retryOnConnectionFailure(true).build();

        // Update endpoints ignore the test-server switch; only the update_base_url preference
        // changes their server.
        mUpdateRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl("update_base_url", BASE_URL_UPDATE))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        //测试服务器开关
        boolean switchTestServer = SharedPreferencesHelper.getSharedBoolean("switchTestServer", false);
        // The switch is read once here, so mRetrofit keeps its server until another Http is built;
        // the test URL never consults server_base_url.
        if (switchTestServer) {
            mRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(BASE_URL_FILE_MANAGER_TEST)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        } else {//使用正式服务器
            mRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl("server_base_url", BASE_URL_FILE_MANAGER))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
    }

    //设置中的服务器地址(须以"/"结尾)优先, 未设置时用常量
    private static String baseUrl(String key, String defaultUrl) {
        // A null or empty saved value falls back to the constant, e.g. no server_base_url gives
        // BASE_URL_FILE_MANAGER; Retrofit throws IllegalArgumentException at build time for a base
        // URL whose path lacks the trailing slash.
        String url = SharedPreferencesHelper.getSharedString(key);
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }

    //升级接口
    public UpdateApi getUpdateApi() {
        return mUpdateRetrofit.create(UpdateApi.class);
    }

    //用户文件管理接口,根据测试服务器开关选择
    public FileManagerApi getFileManagerApi() {
        // Each call creates a new proxy, but all proxies share mRetrofit's server chosen at
        // construction.
        return mRetrofit.create(FileManagerApi.class);
    }

    /**
     * 带下载进度监听的下载接口
     */
    public DownloadApi getUpdateDownloadApi(int taskId) {
        // A fresh client per call binds the interceptor to this taskId, so events from concurrent
        // downloads stay distinguishable; no converter factory is added, so only Retrofit's
        // built-in body types are available.
        return new Retrofit
                .Builder()
                .baseUrl(baseUrl("update_base_url", BASE_URL_UPDATE))
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new ProgressInterceptor(taskId))
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DownloadApi.class);
    }

    /**
     * 带下载进度监听的下载接口,根据测试服务器开关选择服务器
     */
    public DownloadApi getDownloadApi(int taskId) {
        //测试服务器开关
        boolean switchTestServer = SharedPreferencesHelper.getSharedBoolean("switchTestServer", false);
        // Unlike getFileManagerApi, this re-reads the switch on every call, and it uses shorter
        // 5/10-second timeouts than the shared client.
        if (switchTestServer) {
            return new Retrofit
                    .Builder()
                    .baseUrl(BASE_URL_FILE_MANAGER_TEST)
                    .client(new OkHttpClient.Builder()
                            .addInterceptor(new ProgressInterceptor(taskId))
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(DownloadApi.class);
        } else {//使用正式服务器
            return new Retrofit
                    .Builder()
                    .baseUrl(baseUrl("server_base_url", BASE_URL_FILE_MANAGER))
                    .client(new OkHttpClient.Builder()
                            .addInterceptor(new ProgressInterceptor(taskId))
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(DownloadApi.class);
        }
    }

    /**
     * Swaps in a counting body, so progress advances only as the caller consumes the body, not
     * when the response arrives.
     */
    private static class ProgressInterceptor implements Interceptor {
        private final int taskId;

        public ProgressInterceptor(int taskId) {
            this.taskId = taskId;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(taskId,
                            originalResponse.body()))
                    .build();
        }

        private class ProgressResponseBody extends ResponseBody {
            private int taskId;
            private ResponseBody responseBody;
            private BufferedSource bufferedSource;

            public ProgressResponseBody(int taskId, ResponseBody responseBody) {
                this.taskId = taskId;
                this.responseBody = responseBody;
            }

            @Override
            public MediaType contentType() {
                return responseBody.contentType();
            }

            @Override
            public long contentLength() {
                return responseBody.contentLength();
            }

            @Override
            public BufferedSource source() {
                // Built once and reused so repeated source() calls share one counting stream and
                // its running total; a second wrapper would restart the count at zero.
                if (bufferedSource == null) {
                    bufferedSource = Okio.buffer(source(responseBody.source()));
                }
                return bufferedSource;
            }

            //每500毫秒及读完时发送下载进度事件
            private Source source(Source source) {
                return new ForwardingSource(source) {
                    // Running byte total across reads; start marks when the last timed event was
                    // posted.
                    long bytesReaded = 0;
                    long start = System.currentTimeMillis();

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // A result of -1 marks end of stream and adds nothing. Example: a
                        // 2,000,000-byte body read in 8,192-byte chunks posts on the first read
                        // more than 500 ms after the previous event, and again once the total
                        // reaches 2,000,000.
                        bytesReaded += bytesRead == -1 ? 0 : bytesRead;
                        if (System.currentTimeMillis() - start > 500) {
                            RxBus.getDefault().post(new DownloadEvent(taskId,bytesReaded,contentLength()));
                            start = System.currentTimeMillis();
                        }
                        // When contentLength() is -1 because the length is unknown, the totals
                        // never match, so only the timed events fire.
                        if (bytesReaded == contentLength()) {
                            RxBus.getDefault().post(new DownloadEvent(taskId,bytesReaded,contentLength()));
                        }
                        return bytesRead;
                    }

                };
            }
        }
    }
}
