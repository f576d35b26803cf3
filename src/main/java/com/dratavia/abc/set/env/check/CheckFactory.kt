/*
 * Maps each CheckType to a new checker task. The scheduler uses it to build the task it runs.
 */
package com.dratavia.abc.set.env.check

import com.dratavia.abc.set.env.check.audio.AudioChecker
import com.dratavia.abc.set.env.check.camera.CameraChecker
import com.dratavia.abc.set.env.check.mic.MicChecker
import com.dratavia.abc.set.env.check.wifi.WifiChecker

object CheckFactory {

    enum class CheckType {
        WIFI,
        AUDIO,
        MIC,
        CAMERA
    }

    /**
     * Each call builds a new instance. Because the when covers every enum value, adding a
     * CheckType needs a branch here.
     */
    fun create(arg: CheckType): CheckTask<*> {
        return when (arg) {
            CheckType.WIFI -> WifiChecker()
            CheckType.AUDIO -> AudioChecker()
            CheckType.MIC -> MicChecker()
            CheckType.CAMERA -> CameraChecker()
        }
    }

}
