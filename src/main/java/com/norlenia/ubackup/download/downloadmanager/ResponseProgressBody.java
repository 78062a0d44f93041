package com.norlenia.ubackup.download.downloadmanager;

import android.content.Context;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 读取响应时记录进度到 info, 每500毫秒及读完时回调 handler.onProgress (在读取线程)
 */
public class ResponseProgressBody extends ResponseBody {
    private ResponseBody responseBody;
    private DownloadResponseHandler handler;
    private DownloadFileInfo info;
    private BufferedSource bufferedSource;

    public ResponseProgressBody(Context context, ResponseBody responseBody, DownloadResponseHandler handler, DownloadFileInfo info) {
        this.responseBody = responseBody;
        this.handler = handler;
        this.info = info;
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
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long bytesReaded = 0;
            long start = System.currentTimeMillis();

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                bytesReaded += bytesRead == -1 ? 0 : bytesRead;
                info.setProgress(bytesReaded);
                info.setTotal(contentLength());
                if (System.currentTimeMillis() - start > 500 || bytesRead == -1) {
                    handler.onProgress(bytesReaded, contentLength());
                    start = System.currentTimeMillis();
                }
                return bytesRead;
            }
        };
    }
}
