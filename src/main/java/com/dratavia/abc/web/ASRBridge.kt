/*
 * Exposes recording, upload and playback calls to a WebView's JavaScript, running each on the main
 * thread through a Handler on the main looper. Start recording, stop recording and stop playback
 * run as soon as posted. Upload and playback wait 500 ms. Playback reports to the page by running
 * script functions through the JsBridge.
 */
package com.dratavia.abc.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.speech.SpeechManager
import java.io.File

class ASRBridge(val activity: JsBridge) {

    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun asr_startRecording(params: String) {
        handler.post({
            activity.startAsrRecording(params)
        })
    }

    @JavascriptInterface
    fun asr_uploadVoiceToCOS(params: String) {
        handler.postDelayed(UploadVoiceRunnable(params), 500)
    }

    @JavascriptInterface
    fun asr_stopRecording() {
        handler.post(StopRecordingRunnable)
    }

    @JavascriptInterface
    fun asr_appPlayRecord() {
        handler.postDelayed({
            val wPath = SpeechManager.getInstance().getWavPath()
            // With no WAV path, the page still receives both callbacks, the start one with 0 and
            // an empty string.
            if (wPath == null){
                activity.runScript("appStartPlayAudioCallback(0,\"\")")
                activity.runScript("appPlayRecordCallback()")
            } else {
                AudioPlayer2.getInstance().playFile(File(wPath),
                    true,
                    { activity.runScript("appPlayRecordCallback()") },
                    {
                        activity.runScript("appStartPlayAudioCallback($it,\"dratavia_abc\")")
                    })
            }
        }, 500)
    }

    @JavascriptInterface
    fun asr_appStopPlayRecord(){
        handler.post(StopPlayRunnable)
    }
}
