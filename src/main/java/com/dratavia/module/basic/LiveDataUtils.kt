/*
 * Shares one event LiveData and adds helpers that post events and observe with a lifecycle.
 */
package com.dratavia.module.basic

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.dratavia.module.basic.application.BaseApplication

private val endLiveData = MutableLiveData<CommonBean>()

fun getEndLiveData(): MutableLiveData<CommonBean> {
    return endLiveData
}


/**
 * 在主线程分发数据，随后重置为空事件
 */
fun MutableLiveData<CommonBean>.postEnd(data: CommonBean) {
    BaseApplication.runOnMainThread {
        value = data
        // postValue is delivered later, so observers see data first. Observers that attach
        // afterwards get only the empty bean, not a replay of data.
        postValue(CommonBean(""))

    }
}


fun <T> MutableLiveData<T>.observeLifecycleForever(life: LifecycleOwner, observer: Observer<T>) {
    val lifecycle = life.lifecycle
    MutableLiveDataObserverImpl(lifecycle, this, observer).observe()
}
