/*
 * Ties a LiveData observer registered with observeForever to a lifecycle and removes it once the
 * lifecycle is destroyed. A caller constructs it and then calls observe. The constructor drops the
 * observer at once if the lifecycle is already DESTROYED.
 */
package com.dratavia.module.basic

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class MutableLiveDataObserverImpl<T>(private val lifecycle: Lifecycle, private val liveData: MutableLiveData<T>, private val observer: Observer<T>) : LifecycleEventObserver {

    init {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            liveData.removeObserver(observer)
        }
    }

    fun observe() {
        // DESTROYED is the only state below INITIALIZED, so both registrations happen unless the
        // lifecycle has already ended.
        if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(this)
            liveData.observeForever(observer)
        } else {
            liveData.removeObserver(observer)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only DESTROYED passes this test, so the observer stays registered until the lifecycle
        // ends.
        if (lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            liveData.removeObserver(observer)
            lifecycle.removeObserver(this)
        }
    }
}
