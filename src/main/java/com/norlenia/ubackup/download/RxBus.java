/*
 * Process-wide event bus: one serialized PublishSubject carries every event. Each subscriber gets
 * only events of its requested type or a subtype posted after it subscribed; nothing is replayed.
 */
package com.norlenia.ubackup.download;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线, 可在任意线程发送事件
 */
public class RxBus {
    private static final RxBus DEFAULT = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
