/*
 * Runs as a bound Android service that collects classroom telemetry and posts it through
 * AppSettings.api.pbRoomMonitor. Binding stores the cid from the intent, starts a repeating speed
 * probe against two fixed URLs and reports download status for that cid. After that, the returned
 * RoomServiceBinder forwards monitor calls from clients to the report methods. Every report goes
 * through sendRoomMonitor, and all subscriptions share one CompositeDisposable that onDestroy
 * disposes.
 */
package com.dratavia.abc.nroom.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.orhanobut.logger.Logger
import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.RoomMonitor
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.libdownload.DownloadRepository
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

class RoomService: Service() {
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds "0_0_0" until onBind reads a "cid" extra, and again when that extra is absent; every
     * report and the download lookup use this value.
     */
    private var cid = "0_0_0"

    // Downloads the given file and records time to first byte, total cost, length and speed
    private fun measureUrl(url: String): JsonObject {
        val json = JsonObject()
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.readTimeout = 5000
            conn.connectTimeout = 5000

            // t0 is taken before connect(), so cost covers connection setup as well as reading the
            // whole body.
            val t0 = System.currentTimeMillis()
            conn.connect()
            // This TTFB value is the time for connect() to return; no body bytes have been read at
            // this point.
            json.addProperty("TTFB", System.currentTimeMillis() - t0)
            val data = conn.inputStream.use { it.readBytes() }
            val cost = System.currentTimeMillis() - t0
            json.addProperty("cost", cost)
            json.addProperty("length", data.size)
            // Speed is in KB per second: 2,097,152 bytes read in 4000 ms gives 2048 / 4 = 512.
            json.addProperty("speed", (data.size / 1024f) / (cost / 1000f))
        }
        catch (e: Throwable) {
            // On any failure, including an HTTP error status that makes inputStream throw, the
            // result keeps only the fields already added plus code 401 for timeouts or 402 for
            // anything else.
            json.addProperty("code", if (e is TimeoutException || e is SocketTimeoutException) 401 else 402)
        }
        finally {
            conn?.disconnect()
        }

        return json
    }

    override fun onBind(intent: Intent?): IBinder? {
        printIfEnabled(AppSession.isDebug(), "Roomservice onBind")
        // Each bind overwrites cid, so later reports carry the cid of the most recent bind.
        cid = intent?.getStringExtra("cid") ?: "0_0_0"

        // An initial delay of 0 runs the first probe at once, then every five minutes until
        // disposal. Both URLs are measured one after the other on an io thread, and
        // IgnoreErrorConsumer drops any error without logging.
        io.reactivex.Observable.interval(0, 5, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(Consumer<Long> {
                    val speed = JsonObject()
                    speed.add("cos",
                            measureUrl("https://cos-storage.example/for_speed_test/test.mp4"))
                    speed.add("cdn",
                            measureUrl("https://cdn-storage.example/for_speed_test/test.mp4"))
                    sendRoomMonitor("net_speed", speed)
                }, IgnoreErrorConsumer)
                .addTo(compositeDisposable)

        val mp4url = intent?.getStringExtra("mp4url")
        // totalCount is the length of the "videos" array in the fetched JSON. A value of -1 means
        // there was no URL, a null result or an error; a parse exception in the success consumer
        // also reaches the error consumer.
        if (mp4url != null) {
            NetworkUtils.fetchUrlAsync(mp4url)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<String?> { resultData ->
                        if (resultData==null){
                            reportDownloadStatus(-1)
                        }else {
                            val videos = JSONObject(resultData).getJSONArray("videos")
                            reportDownloadStatus(videos.length())
                        }
                    }, Consumer<Throwable> {
                        reportDownloadStatus(-1)
                    }).addTo(compositeDisposable)
        } else {
            reportDownloadStatus(-1)
        }

        // The binder keeps only a weak reference, so calls are dropped once the service has been
        // collected.
        return RoomServiceBinder(this)
    }

    private fun reportDownloadStatus(totalCount: Int) {
        // The list is null when DownloadRepository.instance is null; loadedCount is then 0 and
        // both times are empty strings.
        val loadedList = DownloadRepository.instance?.getDownloadsByCids(listOf(cid))
        // startTime and lastTime come from the first and last entries in the order the repository
        // returns them.
        val startTime = if (loadedList.isNullOrEmpty()) ""
                            else loadedList.first().startTime.formatDate()
        val lastTime = if (loadedList.isNullOrEmpty()) ""
                            else loadedList.last().startTime.formatDate()
        sendRoomMonitor("video_download_status", JsonObject().apply {
            addProperty("cid", cid)
            addProperty("totalCount", totalCount)
            addProperty("loadedCount", loadedList?.size ?: 0)
            addProperty("startTime", startTime)
            addProperty("lastTime", lastTime)
            // averageSpeed is null when the list is null, and an empty list gives NaN.
            addProperty("averageSpeed", loadedList?.map { it.speed }?.average())
        })
    }

    private fun reportAsrError(errorCode: Int) {
        // The body here is a JSON string rather than a JsonObject; sendRoomMonitor accepts Any and
        // passes it on as bodyParams.
        sendRoomMonitor("asr_error", JsonHelper().put("error_code", errorCode).toJsonString())
    }

    private fun reportCocosRecord(cocosRecord: Long) {
        sendRoomMonitor("asr_error", JsonHelper().put("cocos_recod", cocosRecord).toJsonString())
    }

    /**
     * The client-chosen type is passed through unchanged as the monitor type.
     */
    private fun reportEvent(type: String, value: String) {
        sendRoomMonitor(type, value)
    }

    private fun sendRoomMonitor(type: String, value : Any) {
        // Every upload adds the current time, network type, device class, brand-model, OS release,
        // the fixed "course_main" tag and cid. Responses are ignored and errors are only printed.
        AppSettings.api.pbRoomMonitor(type, System.currentTimeMillis().formatDate().orEmpty(), NetworkUtils.getNetworkType(this),
                if (AppSession.isPad()) "APad" else "Aphone", Build.BRAND + "-" + Build.MODEL, Build.VERSION.RELEASE.toString() , "course_main", cid, bodyParams = value)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(Consumer<Any?> { }, Consumer<Throwable> { it.printStackTrace() })
                .addTo(compositeDisposable)
    }

    fun reportNetDelay(url: String, latency: Long) {
        val json = JsonObject()
        json.add("delayDetail", JsonObject().apply {
            addProperty("url", url)
            // pos is latency divided by 1000, so 1500 becomes 1.5.
            addProperty("pos", latency / 1000f)
        })
        sendRoomMonitor("net_delay", json)
    }

    fun reportVideoPause(duration: Long, videoURL: String) {
        Logger.i("老师视频发生卡顿:${duration} ${videoURL}")
        sendRoomMonitor("video_pause_duration", JsonHelper()
                .put("code", 0).put("duration", duration).put("videoURL", videoURL).toJsonString())
    }

    /**
     * Holding a WeakReference means remote clients holding this stub do not strongly retain the
     * service.
     */
    class RoomServiceBinder(service: RoomService) : RoomMonitor.Stub() {
        private val serviceRef: WeakReference<RoomService> = WeakReference(service)

        override fun onEvent(type: String, value: String) {
            serviceRef.get()?.reportEvent(type, value)
        }

        override fun onCocosRecord(cocosRecord: Long) {
            serviceRef.get()?.reportCocosRecord(cocosRecord)
        }

        override fun onAsrError(errorCode: Int) {
            serviceRef.get()?.reportAsrError(errorCode)
        }

        override fun onNetDelay(url: String, latency: Long) {
            serviceRef.get()?.reportNetDelay(url, latency)
        }

        override fun onVideoPause(duration: Long, url: String) {
            serviceRef.get()?.reportVideoPause(duration, url)
        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) { }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the speed probe and any uploads still pending.
        compositeDisposable.dispose()
        compositeDisposable.clear()
        printIfEnabled(AppSession.isDebug(), "Roomservice Ondestory")
    }
}
