/*
 * Wraps one DeviceIo.disconnectDevice call on a stored handle in an Observable. The call runs on
 * the io scheduler. Its integer result, followed by completion, is delivered on the Android main
 * thread.
 */
package com.norlenia.ubackup.fingerprint;

import com.galnoro.common.DeviceIo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DisconnectObservable {
    long m_devHandle = 0;
    Observable<Integer> m_disconnectObe = null;
    public DisconnectObservable(long devHandle){
        m_devHandle = devHandle;
        m_disconnectObe = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // The body runs again for each subscription, so subscribing twice disconnects
                // twice; an exception thrown here reaches the subscriber as onError through
                // Observable.create.
                int iRtn = DeviceIo.disconnectDevice(m_devHandle);
                emitter.onNext(iRtn);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), true);
    }

    public Observable<Integer> getObservable(){
        return m_disconnectObe;
    }
}
