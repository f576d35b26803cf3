/*
 * Sends one device-check result to the server through a shared singleton. report subscribes on an
 * IO thread and delivers the outcome on the main thread. The outcome goes to an optional
 * ResultListener through two small callback classes. Each live subscription is kept in a
 * CompositeDisposable until it terminates.
 */
package com.dratavia.abc.set.env

import com.dratavia.core.AppSettings
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.set.env.entity.EnvEntity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class EnvReporter private constructor() {

    /**
     * Holds the report calls that are still in flight; doFinally deletes each one when it ends.
     */
    private val disposables = CompositeDisposable()

    /**
     * The holder object is initialised the first time getInstance reads it, so the single instance
     * is created lazily.
     */
    private object SingletonHolder {
        val instance = EnvReporter()
    }

    companion object {
        fun getInstance() = SingletonHolder.instance
    }

    interface ResultListener {
        fun onSuccess()
        fun onError()
    }

    fun report(entity: EnvEntity, listener: ResultListener?) {
        // doFinally reads this variable when the call ends, so it must be declared before the
        // chain that captures it.
        var finished: Disposable? = null
        val disposable = AppSettings.api.reportDeviceCheck(
                entity.beginTime,
                entity.speedCdn,
                entity.speedCos,
                entity.speaker,
                entity.microphone,
                entity.camera,
                entity.repType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { finished?.let { disposables.delete(it) } }
                .subscribe(SuccessCallback(listener), ErrorCallback(listener))
        // The variable is assigned only after subscribe returns. A subscription that is already
        // disposed by then is not added to disposables.
        finished = disposable
        // The subscription stays in disposables until it finishes.
        if (!disposable.isDisposed) disposable.addTo(disposables)
    }

    /**
     * Any emitted value counts as success, and its content is ignored.
     */
    private class SuccessCallback(private val listener: ResultListener?) : Consumer<Any> {
        override fun accept(t: Any) {
            listener?.onSuccess()
        }
    }

    /**
     * The throwable is dropped, so the listener only learns that the call failed.
     */
    private class ErrorCallback(private val listener: ResultListener?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            listener?.onError()
        }
    }

}
