/*
 * Runs one-time library setup, which AppInitializer.onCreate starts on a background coroutine.
 * Logger output is gated on the debug flag, sounds and the audio converter are loaded, and
 * RxJava's global error handler forwards errors to crash reporting.
 */
package com.dratavia.core

import android.app.Application
import com.dratavia.abc.utils.SoundPlayer
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.functions.Consumer

object LibraryInitCoroutine {

    class ShouldLogFilter : com.orhanobut.logger.AndroidLogAdapter() {
        /**
         * Returns the debug switch for every priority and tag.
         */
        override fun isLoggable(priority: Int, tag: String?) = AppSession.isDebug()
    }

    /**
     * Once this is installed as RxJavaPlugins' error handler, Rx errors that have no subscriber to
     * receive them go to crash reporting as caught exceptions, instead of the default rethrow to
     * the thread.
     */
    object CrashReportConsumer: Consumer<Throwable> {
        override fun accept(e: Throwable?) {
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * Both load outcomes are no-ops.
     */
    class AudioConvertCallback : cafe.adriel.androidaudioconverter.callback.ILoadCallback {
        override fun onSuccess() {}
        override fun onFailure(e: Exception) {}
    }

    fun run(application : Application) {
        /**
         * 日志输出开关
         */
        com.orhanobut.logger.Logger.addLogAdapter(ShouldLogFilter())

        /**
         * 音频播放使用
         */
        SoundPlayer.loadSounds(application)

        /**
         * 加载音频转换库
         */
        cafe.adriel.androidaudioconverter.AndroidAudioConverter.load(application, AudioConvertCallback())

        /**
         * 全局异常捕获
         */
        RxJavaPlugins.setErrorHandler(CrashReportConsumer)

    }

}
