/*
 * Turns the callback-based DeviceIo.enumDevice scan into an Observable of device arrays. Each
 * subscription starts a new scan on the io scheduler, using the filter and timeout captured at
 * construction. Each well-formed callback report becomes one DeviceElement array that pairs names
 * with types, and completion follows when enumDevice returns. Items and completion are observed on
 * the Android main thread. The Context is held by the Observable for as long as the Observable is
 * kept.
 */
package com.norlenia.ubackup.fingerprint;

import android.content.Context;

import com.galnoro.common.CommonUtility;
import com.galnoro.common.DeviceIo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class EnumObservable {

    String m_strFilter = null;
    int m_timeOut = 0;
    Observable<DeviceIo.DeviceElement[]> m_enumDeviceObe = null;
    public EnumObservable(final Context context, String strFilter, int timeOut){
        m_strFilter = strFilter;
        m_timeOut = timeOut;

        m_enumDeviceObe = Observable.create(new ObservableOnSubscribe<DeviceIo.DeviceElement[]>() {
            @Override
            public void subscribe(final ObservableEmitter<DeviceIo.DeviceElement[]> emitter) throws Exception {
                // A one-element array handed to enumDevice; its contents are not read here.
                int[] devCount = new int[1];
                DeviceIo.enumDevice(context, m_strFilter, m_timeOut, new CommonUtility.enumCallback() {
                    @Override
                    public void discoverDevice(String[] strDeviceNames, int[] devTypes) {
                        DeviceIo.DeviceElement[] deviceElements = null;
                        // Names and types are paired by index, so both must be present and of
                        // equal length; any other report is skipped.
                        if( strDeviceNames != null &&
                                devTypes != null &&
                                strDeviceNames.length == devTypes.length){
                            // Builds one element per index, e.g. names {"a","b"} and types {1,2}
                            // give two elements: ("a",1) and ("b",2).
                            deviceElements = new DeviceIo.DeviceElement[strDeviceNames.length];
                            for( int i = 0; i < strDeviceNames.length; i++){
                                deviceElements[i] = new DeviceIo.DeviceElement();
                                deviceElements[i].m_deviceName = strDeviceNames[i];
                                deviceElements[i].m_devType = devTypes[i];
                            }
                            // One onNext per accepted report, so a single scan can emit several
                            // arrays.
                            emitter.onNext(deviceElements);
                        }
                    }

                },null, devCount);
                // Completion is sent once enumDevice returns; the emitter ignores any report the
                // callback delivers after this point.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), true);
    }

    public Observable<DeviceIo.DeviceElement[]> getObservable(){
        return m_enumDeviceObe;
    }
}
