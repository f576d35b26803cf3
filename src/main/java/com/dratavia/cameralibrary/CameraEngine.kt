/*
 * Camera backend contract: preview view creation, lifecycle control and picture saving.
 */
package com.dratavia.cameralibrary

import android.view.View

interface CameraEngine {
    fun release()
    fun resume()
    fun savePicture(savepath: String)
    fun createPreview(l: CameraListener?): View
    fun pause()
    fun stop()
}
