/*
 * Walks one index through the parallel arrays steps, titles and tips. It starts one check at a
 * time through CheckScheduler, with a callback made for that step. Each callback hands its outcome
 * to finishStep on the UI thread, which either starts the next index or shows CheckTipsDialog; the
 * dialog's onRecheck repeats the index and onNext moves on. The speaker and camera steps wait for
 * the yes or no buttons through answer. Results collect in wifiResult, speaker, microphone and
 * camera, and once the index passes the last step, report shows them and sends them as one
 * EnvEntity.
 */
package com.dratavia.abc.set.env

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dratavia.core.BaseActivity
import com.dratavia.core.R
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.set.env.check.CheckCallback
import com.dratavia.abc.set.env.check.CheckFactory.CheckType
import com.dratavia.abc.set.env.check.CheckScheduler
import com.dratavia.abc.set.env.check.camera.CameraChecker
import com.dratavia.abc.set.env.check.camera.CameraGLSurfaceView
import com.dratavia.abc.set.env.check.mic.MicChecker
import com.dratavia.abc.set.env.check.wifi.WifiChecker
import com.dratavia.abc.set.env.entity.EnvEntity

/**
 * Runs the checks one after another (network, speaker, microphone, camera). A failed check offers
 * CheckTipsDialog (check again or go on); the speaker and the camera are confirmed by the user.
 * When all are done the results are reported through EnvReporter.
 */
class EnvCheckActivity : BaseActivity<EnvPresenter>(), EnvView, CheckTipsDialog.CheckTipsListener {

    /**
     * steps, titles and tips are all read by the same step index, so their orders must match.
     */
    private val steps = arrayOf(CheckType.WIFI, CheckType.AUDIO, CheckType.MIC, CheckType.CAMERA)
    private val titles = arrayOf("网络检测", "扬声器检测", "麦克风检测", "摄像头检测")
    private val tips = arrayOf(
            CheckTipsDialog.CheckTips("网络欠佳", "当前网络速度较慢，可能影响上课体验，请切换到更稳定的网络后重新检测。", CheckType.WIFI.name),
            CheckTipsDialog.CheckTips("扬声器异常", "未能正常播放提示音，请检查设备音量或耳机连接后重新检测。", CheckType.AUDIO.name),
            CheckTipsDialog.CheckTips("麦克风异常", "未检测到声音，请检查麦克风权限并对着设备说话后重新检测。", CheckType.MIC.name),
            CheckTipsDialog.CheckTips("摄像头异常", "未能看到摄像头画面，请检查摄像头权限后重新检测。", CheckType.CAMERA.name))
    /**
     * Taken when the activity object is created and sent as the report's begin time.
     */
    private val beginTime = System.currentTimeMillis()
    private var step = 0
    private var wifiResult: WifiChecker.WifiResult? = null
    /**
     * 1 means passed and 0 means failed or unanswered, so a step skipped through onNext is
     * reported as failed.
     */
    private var speaker = 0
    private var microphone = 0
    private var camera = 0

    override fun getLayoutId() = R.layout.activity_env_check

    override fun createPresenter() = EnvPresenter(this)

    override fun initViews() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.env_yes).setOnClickListener { answer(true) }
        findViewById<Button>(R.id.env_no).setOnClickListener { answer(false) }
    }

    override fun loadData() {
        startStep(0)
    }

    private fun startStep(index: Int) {
        step = index
        // Hides any yes/no question left over from the previous step.
        setAsking(null)
        // Moving past the last step ends the run; onNext after the camera step also lands here.
        if (index >= steps.size) {
            report()
            return
        }
        findViewById<TextView>(R.id.env_title).text = titles[index]
        // Every step shares one bar, so it is cleared before each check.
        findViewById<ProgressBar>(R.id.env_progress).progress = 0
        val callback: CheckCallback<*> = when (steps[index]) {
            CheckType.WIFI -> WifiCallback()
            CheckType.AUDIO -> AudioCallback()
            CheckType.MIC -> MicCallback()
            // The camera preview is shown from the camera step on and stays visible until report
            // hides it.
            CheckType.CAMERA -> {
                findViewById<View>(R.id.env_camera).visibility = View.VISIBLE
                CameraCallback()
            }
        }
        // Only the CheckType and the callback reach the scheduler; it decides which checker runs.
        CheckScheduler.getInstance().start(steps[index], callback)
    }

    /** Shows the yes/no question for the current step, or hides it for null. */
    private fun setAsking(question: String?) {
        findViewById<Button>(R.id.env_yes).visibility = if (question == null) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.env_no).visibility = if (question == null) View.GONE else View.VISIBLE
        if (question != null) findViewById<TextView>(R.id.env_status).text = question
    }

    /**
     * Only the speaker and camera steps take an answer; a press during any other step is ignored.
     */
    private fun answer(yes: Boolean) {
        when (steps.getOrNull(step)) {
            CheckType.AUDIO -> speaker = if (yes) 1 else 0
            CheckType.CAMERA -> camera = if (yes) 1 else 0
            else -> return
        }
        setAsking(null)
        finishStep(yes)
    }

    /**
     * A pass starts the next step. A failure shows the tips for the current step, and the run
     * waits for onRecheck or onNext.
     */
    private fun finishStep(passed: Boolean) {
        if (passed) {
            startStep(step + 1)
        } else {
            CheckTipsDialog().apply {
                setCallback(this@EnvCheckActivity)
                setTips(tips[step])
            }.showInManager(supportFragmentManager)
        }
    }

    /**
     * Restarts the same index, so the check runs again from the start with a cleared bar.
     */
    override fun onRecheck(task: String?) {
        startStep(step)
    }

    override fun onNext(task: String?) {
        startStep(step + 1)
    }

    /**
     * If the dialog is dismissed without a choice, no step is started again.
     */
    override fun onDismissed() {
    }

    private fun report() {
        findViewById<View>(R.id.env_camera).visibility = View.GONE
        findViewById<TextView>(R.id.env_title).text = "检测完成"
        // A network step that never produced a result shows the not-checked text; the other three
        // show the normal text only for the value 1.
        findViewById<TextView>(R.id.env_status).text = "网络：${wifiResult?.result ?: "未检测"}\n" +
                "扬声器：${if (speaker == 1) "正常" else "异常"}\n" +
                "麦克风：${if (microphone == 1) "正常" else "异常"}\n" +
                "摄像头：${if (camera == 1) "正常" else "异常"}"
        // Missing speeds are sent as 0, and repType is always 1 here.
        EnvReporter.getInstance().report(EnvEntity(beginTime, wifiResult?.speedCdn ?: 0f, wifiResult?.speedCos ?: 0f,
                speaker, microphone, camera, 1), object : EnvReporter.ResultListener {
            override fun onSuccess() {
                toast("检测结果已上传")
            }

            override fun onError() {
                toast("检测结果上传失败")
            }
        })
    }

    override fun onDestroy() {
        // Cancels scheduled checks before the views are torn down.
        CheckScheduler.getInstance().cancelAll()
        // release queues the preview renderer's own release on the GL thread.
        findViewById<CameraGLSurfaceView>(R.id.env_camera)?.release()
        super.onDestroy()
    }

    private open inner class StepCallback<T> : CheckCallback<T> {
        override fun onResult(result: T) {}

        /**
         * Only Int progress sent with update set moves the bar; exceptions and messages sent with
         * update false are ignored.
         */
        override fun onProgress(progress: Any, update: Boolean) {
            if (update && progress is Int) runOnUiThread {
                findViewById<ProgressBar>(R.id.env_progress).progress = progress
            }
        }

        override fun onMessage(text: String) {}
    }

    /**
     * WifiChecker uses its own progress signature, and the bar is set to its step value, not to
     * percent.
     */
    private inner class WifiCallback : StepCallback<WifiChecker.WifiResult>(), WifiChecker.Callback<WifiChecker.WifiResult> {
        override fun onProgress(url: String, percent: Int, step: Int) {
            runOnUiThread { findViewById<ProgressBar>(R.id.env_progress).progress = step }
        }

        override fun onResult(result: WifiChecker.WifiResult) = runOnUiThread {
            wifiResult = result
            findViewById<TextView>(R.id.env_status).text =
                    "${result.result}（${result.speedCdn.toInt()}KB/s，${result.speedCos.toInt()}KB/s）"
            // The network passes only when the result text equals the exact string compared here;
            // any other result opens the tips dialog.
            finishStep(result.result == "网络良好")
        }
    }

    private inner class AudioCallback : StepCallback<Boolean>() {
        /**
         * true only means the tone was played, and the user still confirms hearing it through
         * answer; false fails the step at once.
         */
        override fun onResult(result: Boolean) = runOnUiThread {
            if (result) setAsking("是否听到了提示音？") else {
                speaker = 0
                finishStep(false)
            }
        }
    }

    private inner class MicCallback : StepCallback<MicChecker.MicResult>() {
        override fun onResult(result: MicChecker.MicResult) = runOnUiThread {
            // passed comes from MicChecker's volume threshold.
            microphone = if (result.passed) 1 else 0
            finishStep(result.passed)
        }
    }

    private inner class CameraCallback : StepCallback<Any>(), CameraChecker.Callback<Any> {
        /**
         * The question appears once the checker asks for the preview view. onResult is the
         * inherited no-op, so the camera step ends only through answer.
         */
        override fun getSurfaceView(): CameraGLSurfaceView {
            runOnUiThread { setAsking("是否看到了摄像头画面？") }
            return findViewById(R.id.env_camera)
        }
    }
}
