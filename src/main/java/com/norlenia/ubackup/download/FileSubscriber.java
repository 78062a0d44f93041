/*
 * Passes reactive-streams events to a FileCallBack, doing nothing for any event when the callback
 * is null.
 */
package com.norlenia.ubackup.download;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class FileSubscriber<T> implements Subscriber<T> {
    private FileCallBack<T> fileCallBack;

    public FileSubscriber(FileCallBack<T> fileCallBack) {
        this.fileCallBack = fileCallBack;
    }

    @Override
    public void onSubscribe(Subscription s) {
        if (fileCallBack != null) {
            fileCallBack.onStart();
        }
        // Asks for unlimited items right after onStart, so the upstream sends everything without
        // waiting; onStart therefore always runs before the first onSuccess.
        s.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(T t) {
        if (fileCallBack != null) {
            fileCallBack.onSuccess(t);
        }
    }

    @Override
    public void onError(Throwable t) {
        if (fileCallBack != null) {
            fileCallBack.onError(t);
        }
    }

    @Override
    public void onComplete() {
        if (fileCallBack != null) {
            fileCallBack.onCompleted();
        }
    }


}
