/*
 * Loads the settings page data and the current user on the io scheduler and hands each result to
 * the view on the Android main thread, keeping the page's notify value in a field. Both
 * subscriptions join disposables so the base presenter can drop them. loadCacheSize returns a cold
 * Observable. Once subscribed, it stops downloads, measures the external files folder, deletes the
 * cached folders and emits the measured size after a one-second delay.
 */
package com.dratavia.abc.set

import com.dratavia.core.BasePresenter
import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.SetNotify
import com.dratavia.abc.bean.SettingInfo
import com.dratavia.abc.bean.User
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.DownloadManager
import com.dratavia.libdownload.DownloadRepository
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class SettingPresenter(view: SettingView2) : BasePresenter<SettingView2>(view) {
    var notify: SetNotify? = null
    /**
     * No subscribeOn is set, so the callable's disk work runs on whichever thread subscribes.
     */
    fun loadCacheSize(): Observable<*>? = Observable.fromCallable(CacheSizeTask).delay(1L, TimeUnit.SECONDS)

    fun loadSettingInfo() {
        AppSettings.api.getSettingPage().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<NetResult<SettingInfo>> {
                    // Null when the response carries no data.
                    notify = it.data?.notify
                    view?.onSettingLoaded(it)
                }, PrintErrorConsumer).addTo(disposables)
    }

    fun loadUser() {
        AppSettings.fetchUserWithEncourage().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<User> {
                    view?.onUserLoaded(it)
                }, IgnoreErrorConsumer).addTo(disposables)
    }

    // Stops all downloads, measures the cache folder in MB, then deletes the cached file folders.
    private object CacheSizeTask : Callable<String> {
        override fun call(): String {
            val instance = DownloadManager.getInstance(); instance.stopAll()
            DownloadRepository.instance?.clearDownloads()
            val file = File(StorageUtils.getExternalFilesPath())
            // Measured before the deletions below, so it reports the size as it stood; for example
            // 3,670,016 bytes / 1024 / 1024 = 3.5, returned as "3.50" in the default locale's
            // format.
            val size = StorageUtils.getFolderSize(file).toFloat() / 1024 / 1024
            StorageUtils.getCoursePath()?.also { StorageUtils.deleteRecursively(it) }
            StorageUtils.getCachePath()?.also { StorageUtils.deleteRecursively(it) }
            StorageUtils.getCourseVideoPath()?.also { StorageUtils.deleteRecursively(it) }
            StorageUtils.getAudioPath()?.also { StorageUtils.deleteRecursively(it) }
            return String.format("%.2f", size)
        }
    }

    private object PrintErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) = e.printStackTrace()
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        /**
         * Errors from loadUser are dropped, while subscribe still gets an error handler.
         */
        override fun accept(e: Throwable) {}
    }
}
