/*
 * Handles the outcome of loading the ffmpeg binary. Success and failure both reach the info log,
 * and failure is also written to the VIDEO error log.
 */
package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.dratavia.abc.extensions.writeErrorToLog

class FfmpegCompressCallback: FFmpegLoadBinaryResponseHandler {
    override fun onStart() {
    }

    override fun onSuccess() {
        Logger.i("开启压缩成功")
    }

    override fun onFailure() {
        "开启视频压缩库失败".writeErrorToLog("VIDEO")
        Logger.i("开启压缩失败")
    }

    override fun onFinish() {
    }

}
