/*
 * Lifecycle for one download task: start with a task id, source URL and target file, then complete
 * or cancel.
 */
package com.norlenia.ubackup.download;

import java.io.File;

public interface IDownload {

    /**
     * 下载开始
     */
    void start(int taskId, String fileUrl, File file);

    /**
     * 下载完成
     */
    void complete();

    /**
     * 下载取消
     */
    void cancel();

}
