/*
 * Reads fileName and bucket from the JSON params and uploads the current WAV recording through
 * MediaUploader. Nothing is uploaded when SpeechManager reports no WAV path.
 */
package com.dratavia.abc.web

import com.dratavia.abc.speech.SpeechManager
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.MediaUploader

internal class UploadVoiceRunnable(val params: String) : Runnable{
    override fun run() {
        val jsonHelper = JsonHelper(params)
        val fileName = jsonHelper.getString("fileName")
        val bucket = jsonHelper.getString("bucket")
        SpeechManager.getInstance().getWavPath()?.let {
            MediaUploader.uploadFile(fileName, it, bucket)
        }
    }
}
