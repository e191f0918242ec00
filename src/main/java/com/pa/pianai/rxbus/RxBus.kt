package com.pa.pianai.rxbus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    /**
     * Serialized so send may run on any thread; subscribers miss events sent before subscribing.
     */
    private val _bus = PublishSubject.create<Any>().toSerialized()

    fun <T> toObservable(eventType: Class<T>): Observable<T> {
        return _bus.ofType(eventType)
    }

    fun send(event: Any) {
        _bus.onNext(event)
    }

}
