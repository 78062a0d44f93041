/*
 * Callback pair receiving either a reply's payload or an error message with code.
 */
package com.norlenia.ubackup.http;

public interface IResponseListener<T> {
    void onSuccess(T data);

    void onFail(String errMsg, int code);
}
