package com.dratavia.abc.nroom

import com.b.a.f
import com.github.hiteshsondhi88.libffmpeg.g
import com.dratavia.abc.extensions.writeErrorToLog

class FfmpegCompressCallback: g {
    override fun a() {
    }

    override fun b() {
        f.c("开启压缩成功")
    }

    /**
     * Failure to start the compression library is logged under VIDEO.
     */
    override fun c() {
        writeErrorToLog("开启视频压缩库失败", "VIDEO")
        f.c("开启压缩失败")
    }

    override fun d() {
    }

}
