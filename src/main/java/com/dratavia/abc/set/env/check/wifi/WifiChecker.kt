/*
 * Measures download speed against two fixed URLs in turn and reports a WifiResult through the
 * attached callback. doCheck calls measureSpeed for each URL, which streams the whole body, times
 * the connect and the full read, and reports combined progress; progress and lastStep carry state
 * from the first URL into the second. The label is downgraded when either speed falls below its
 * own minimum.
 */
package com.dratavia.abc.set.env.check.wifi

import com.dratavia.abc.bean.NetSpeed
import com.dratavia.abc.set.env.check.CheckCallback
import com.dratavia.abc.set.env.check.CheckTask
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.NumberUtils
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeoutException

class WifiChecker : CheckTask<WifiChecker.Callback<WifiChecker.WifiResult>>() {

    companion object {
        private const val cdnUrl: String = "https://cdn.speedtest.example/for_speed_test/speed.mp4"
        private const val cosUrl: String = "https://cos.speedtest.example/for_speed_test/speed.mp4"
        private val testUrls: Array<String> = arrayOf(cdnUrl, cosUrl)
        private val urlCount: Int = testUrls.size
        private val readTimeout: Int = 10000 // 10s
        private val connectTimeout: Int = 5000 //5s
        private val minCdnSpeed: Float = 800F // kb/s
        private val minCosSpeed: Float = 400F // kb/s
    }

    private var runCount: Int = 0
    private var lastStep: Int = 0
    private var progress: Int = 0

    override fun attach(callback: CheckCallback<*>?) {
        this.callback = callback as Callback<WifiResult>
    }

    override fun doCheck() {
        callback?.onMessage("Wifi")
        try {
            val json = JsonHelper()
            val speedCdn = measureSpeed(testUrls.get(0))
            val speedCos = measureSpeed(testUrls.get(1))
            json.put("speedCdn", speedCdn.speed)
            json.put("speedCos", speedCos.speed)

            var result = WifiResult(json.getFloat("speedCdn"), json.getFloat("speedCos"), "网络良好")
            // The speeds pass through JsonHelper and come back as floats; a first speed under 800
            // or a second under 400 KB/s replaces the default label with the second one.
            if(result.speedCdn < minCdnSpeed || result.speedCos < minCosSpeed){
                result.result = "网络欠佳"
            }
            callback?.onResult(result)
        } catch (e: InterruptedException) {
            callback?.onProgress("WifiChecker has Interrupted", false)
        }
    }

    private fun measureSpeed(url: String): NetSpeed {
        val address = URL(url)
        var httpUrlConnection = address.openConnection() as HttpURLConnection
        val speed = NetSpeed(0, 0L, 0, 0L, -1F)
        try {
            httpUrlConnection.requestMethod = "GET"
            httpUrlConnection.readTimeout = readTimeout
            httpUrlConnection.connectTimeout = connectTimeout
            val begin = System.currentTimeMillis()
            val length = httpUrlConnection.contentLength
            httpUrlConnection.connect()
            val ttfb = System.currentTimeMillis() - begin
            speed.TTFB = ttfb
            val bytes = ByteArray(1024)
            var count = 0
            val dataInputStream = httpUrlConnection.inputStream
            var total = 0.0
            // highest overall progress reported for this url so far
            var reported = 0
            // Each URL fills at most 100 / urlCount = 50 points, added to the points of earlier
            // URLs; halfway through the second URL, progress 50 plus lastStep 25 reports step 75,
            // and only increases are reported.
            while (count != -1) {
                total += count
                val percent: Double = (total / length) * 100
                lastStep = NumberUtils.round(percent / urlCount, 2).toInt()
                if (reported < progress + lastStep) {
                    reported = progress + lastStep
                    callback?.onProgress(url, percent = 100, step = reported)
                }
                count = dataInputStream.read(bytes)
            }
            speed.cost = System.currentTimeMillis() - begin
            speed.length = length
            // Gives KB per second: 2,048,000 bytes in 2000 ms gives 2000 / 2 = 1000.
            speed.speed = speed.length / 1024F / (speed.cost / 1000F)
        } catch (e: Throwable) {
            // Timeouts get code 401 and other failures 402; length is still 0 here, so speed
            // becomes 0, and the error goes to onProgress with false.
            speed.code = if (e is TimeoutException || e is SocketTimeoutException) 401 else 402
            speed.speed = speed.length / 1024F / (readTimeout)
            callback?.onProgress(e, false)
        } finally {
            httpUrlConnection.disconnect()
        }
        // This runs after success or failure, so the next URL's progress starts from what this one
        // reached.
        progress += lastStep
        runCount++
        return speed
    }

    interface Callback<R> : CheckCallback<R> {
        fun onProgress(url: String, percent: Int, step: Int)
    }

    data class WifiResult(val speedCdn: Float, val speedCos: Float, var result: String)
}
