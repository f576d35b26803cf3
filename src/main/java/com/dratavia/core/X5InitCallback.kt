/*
 * Receives the X5 core's init results. When view init fails, it sends a "x5_init_error" monitor
 * request with a timestamp and details of the network, device and OS, and ignores the outcome.
 */
package com.dratavia.core

import android.app.Application
import android.os.Build
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.NetworkUtils
import com.tencent.smtt.sdk.QbSdk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class X5InitCallback(private val application: Application) : QbSdk.PreInitCallback {

    override fun onCoreInitFinished() {
    }

    override fun onViewInitFinished(success: Boolean) {
        if (!success) {
            val errMsg = "x5_init_error"
            // The timestamp is in yyyyMMddHHmmss form. The request is subscribed on the IO
            // scheduler and its result delivered on the main thread.
            application.run { AppSettings.api.getPbRoomMonitor(errMsg, System.currentTimeMillis().formatDate("yyyyMMddHHmmss")!!, NetworkUtils.getNetworkType(this), if (AppSession.isPad()) "APad" else "Aphone", Build.BRAND + "-" + Build.MODEL, Build.VERSION.RELEASE, "InitAppService", CatonMonitor.pageName, AppSession.getNetworkType()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(SuccessConsumer, ErrorConsumer)
        }
    }

    object SuccessConsumer : Consumer<String> {
        override fun accept(t: String) {}
    }

    /**
     * Passing an explicit error consumer keeps a failed request away from RxJavaPlugins' global
     * handler, so it is never sent to crash reporting.
     */
    object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

}
