/*
 * Wraps an OkHttp response body so that reading it updates a DownloadFileInfo and reports
 * progress. source() builds the wrapping source once and caches it, so every caller reads the same
 * stream and each byte is counted once. offset is the info's progress at construction, so counts
 * cover the whole file. Example: with 4,000 bytes already saved and a 6,000-byte response, total
 * is 10,000, and reading 1,000 bytes brings progress to 5,000.
 */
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
 * 读取响应时记录进度到 info, 每500毫秒及读完时回调 handler.onProgress (在读取线程);
 * 续传时进度和总数都从 info 已有的进度 (本地已下载的字节数) 算起
 */
public class ResponseProgressBody extends ResponseBody {
    private ResponseBody responseBody;
    private DownloadResponseHandler handler;
    private DownloadFileInfo info;
    private BufferedSource bufferedSource;
    private final long offset;

    public ResponseProgressBody(Context context, ResponseBody responseBody, DownloadResponseHandler handler, DownloadFileInfo info) {
        this.responseBody = responseBody;
        this.handler = handler;
        this.info = info;
        this.offset = info.getProgress();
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
            long bytesReaded = offset;
            // A negative (unknown) content length keeps total at -1 instead of adding it to
            // offset.
            long total = contentLength() < 0 ? -1 : offset + contentLength();
            long start = System.currentTimeMillis();

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                bytesReaded += bytesRead == -1 ? 0 : bytesRead;
                info.setProgress(bytesReaded);
                info.setTotal(total);
                // The end-of-stream read always reports, so the final count reaches the handler
                // even within 500 ms of the last report.
                if (System.currentTimeMillis() - start > 500 || bytesRead == -1) {
                    handler.onProgress(bytesReaded, total);
                    start = System.currentTimeMillis();
                }
                return bytesRead;
            }
        };
    }
}
