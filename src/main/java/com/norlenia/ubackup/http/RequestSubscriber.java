/*
 * Adapts an Observable of BaseResponse to an IResponseListener after first checking the network. A
 * reply with code 200 goes to onSuccess with its data, and other codes and stream errors go to
 * onFail.
 */
package com.norlenia.ubackup.http;

import android.content.Context;
import android.widget.Toast;

import com.norlenia.ubackup.util.NetworkUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RequestSubscriber<T> implements Observer<BaseResponse<T>> {

    IResponseListener<T> mListener;
    private Context mContext;

    public RequestSubscriber(Context context, IResponseListener<T> listener) {
        mContext = context;
        this.mListener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseResponse<T> t) {
        // Checked even though a reply arrived; when offline, only a toast appears and the listener
        // gets no callback.
        if (!NetworkUtils.isNetworkConnected(mContext.getApplicationContext())) {
            Toast.makeText(mContext.getApplicationContext(), "当前网络不可用,请检查您的网络设置", Toast.LENGTH_SHORT).show();
        } else if (t.code == 200) {
            mListener.onSuccess(t.data);
        } else {
            mListener.onFail(t.message, t.code);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (!NetworkUtils.isNetworkConnected(mContext.getApplicationContext())){
            mListener.onFail("当前网络不可用,请检查您的网络设置", 400);
        } else {
            // Every stream error, such as a timeout, is reported with code 400; toString stands in
            // when the exception has no message.
            mListener.onFail(e.getMessage() != null ? e.getMessage() : e.toString(), 400);
        }
    }

    @Override
    public void onComplete() {
    }
}
