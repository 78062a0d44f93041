/*
 * Callback that delivers a loaded list on success or an error message on failure.
 */
package com.norlenia.ubackup.modules.delivery;

import java.util.List;

/**
 * 获取列表的回调方法
 */

public interface GetListCallBack<T> {

    void onSuccess(List<T> list);

    void onFailed(String errorMsg);

}
