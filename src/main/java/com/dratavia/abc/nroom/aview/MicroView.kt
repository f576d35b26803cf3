/*
 * A microphone overlay that runs one timed speech-recognition turn for an ActionDetail and reports
 * a JSON result through speechResult. Building it inflates the layout, sets the background and
 * optional prompt text, and starts a one-second countdown. Its last steps show a countdown
 * animation, stop recognition and, when that animation ends, force a result. Attaching to a window
 * starts the wave views and, outside playback, starts XunfeiSpeechRecognizer, whose callback
 * updates text and isFinish. The countdown path and the recognizer callback share text, isFinish
 * and resultSent so that only one of them delivers the result; detaching or dismissWithAnimation
 * disposes the countdown.
 */
package com.dratavia.abc.nroom.aview

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.orhanobut.logger.Logger
import com.dratavia.abc.audio.XunfeiSpeechRecognizer
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.speech.SpeechManager
import com.dratavia.abc.view.WaveVoiceView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * @param isPlayback 回放判定
 * @param detail 语音识别内容
 * @param speechResult 语音识别返回回调
 * @param speechStart 语音识别开始监听
 */
class MicroView @JvmOverloads constructor(
        context: Context,
        val isPlayback: Boolean,
        val detail: ActionDetail,
        var speechResult: ((JSONObject, ActionDetail) -> Unit)?,
        var speechStart: ((sendTime: Long, wx_session_id: String, isPhonics: Boolean) -> Unit)?,
        val speechServiceResult: ((speechCallBackBean: SpeechCallBackBean) -> Unit)?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * True only when detail.isPhonics is exactly "1"; null or any other value gives false.
     */
    val isPhonics: Boolean = detail.isPhonics?.let { it == "1" }?:false
    private var subscription: Disposable? = null
    private var text: String = ""    // 语音识别返回文案内容
    private var wxSessionId: String = ""
    private var sendTime = 0L

    var isFinish: Boolean = false   // 讯飞回调通知录音结束

    init {
        tag = "MicroView"
        inflate(context, R.layout.class_micro_2, this)
        // Without prompt text the overlay uses a fixed translucent white background and hides the
        // text view but keeps its space; with text it uses the resource color and fades the text
        // in over 300 ms.
        if (detail.showText.isNullOrEmpty()) {
            setBackgroundColor(Color.parseColor("#b2ffffff"))
            findViewById<TextView>(R.id.micro_text)?.let {
                it.invisible()
            }
        } else {
            setBackgroundColor(resources.getColor(R.color.WhitehalfTransparent))
            findViewById<TextView>(R.id.micro_text)?.let {
                it.visible(detail.showText)
            }
            findViewById<TextView>(R.id.micro_text)?.typeface = AppSettings.boldTypeface
            val alphaAnima = AlphaAnimation(0F, 1F)
            alphaAnima.duration = 300
            findViewById<TextView>(R.id.micro_text)?.run {
                startAnimation(alphaAnima)
            }
        }
        // The countdown is capped at 8 ticks: a countdown of 12 gives 8, and a countdown of 5
        // stays 5.
        var tail = (detail.countdown).let {
            if (it > 8) 8 else {it}
        }
        // interval emits 0, 1, 2 and so on, one second apart, and take stops it after tail ticks,
        // so remainLong counts down from tail to 1. With tail 8, the step at 6 fires 3 s in, 3 at
        // 6 s, 2 at 7 s and 1 at 8 s; with tail below 6 the click-to-stop step is never reached.
        subscription = Observable.interval(1, TimeUnit.SECONDS)
                .take(tail.toLong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    val remainLong = tail - it
                    if (remainLong == 3L) {
                        findViewById<LottieAnimationView>(R.id.micro_cutdown)?.let { it.visible() }
                        findViewById<LottieAnimationView>(R.id.micro_cutdown)?.playAnimation()
                        // This listener is added once, because remainLong equals 3 on only one
                        // tick.
                        findViewById<LottieAnimationView>(R.id.micro_cutdown)?.addAnimatorListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                // If the recognizer already reported a finished result, or this is
                                // playback, nothing more is sent.
                                if (isPlayback || isFinish) return
                                // Step_6 动画结束->语音识别主动结束
                                resultSent = true
                                XunfeiSpeechRecognizer.instance.reset()
                                SpeechManager.getInstance().stopRecognition(true)
                                // 动画结束->语音识别文案返回
                                var jsonObj: JSONObject = JSONObject().put("content", "$text||")
                                        .put("isFinished", 1)
                                        .put("wx_session_id", wxSessionId)
                                        .put("path", "")
                                        .put("from", "asr")
                                        .put("wechatCost", 0L)
                                        .put("errorCode", -1)
                                        .put("sendTime", sendTime)
                                // The forced result carries the text collected so far plus "||",
                                // with isFinished 1, errorCode -1 and this turn's session id and
                                // send time.
                                speechResult?.invoke(jsonObj, detail)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }
                        })
                    } else if (remainLong == 2L) {
                        // 语音识别结束
                        if (!isPlayback) {
                            // Two seconds before the end the engine is cancelled; the Xunfei
                            // recognizer is stopped only if it has not already reported its end.
                            SpeechManager.getInstance().cancelEngine()
                            if (!isFinish) {
                                XunfeiSpeechRecognizer.instance.stop()
                            }
                        }
                    } else if (remainLong == 1L) {
                    } else if (remainLong == 6L) {
                        // From six seconds left, tapping the mic text ends the turn early and
                        // switches the label to a scoring notice; the listener removes itself, so
                        // a second tap does nothing.
                        findViewById<TextView>(R.id.mic_text)?.run {
                            setOnClickListener {
                                if (!isPlayback) {
                                    it.setOnClickListener(null)
                                    findViewById<TextView>(R.id.mic_text).setText("评分中...")
                                    XunfeiSpeechRecognizer.instance.stop()
                                    SpeechManager.getInstance().cancelEngine()
                                }
                            }
                        }
                    }
                })
        // Live recognition replaces these values with a fresh timestamp in onAttachedToWindow.
        wxSessionId = System.currentTimeMillis().toString()
        sendTime = System.currentTimeMillis()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Step_2 音波开启
        postDelayed({
            // Skips the start if the view was detached during the 300 ms delay.
            if (!isAttachedToWindow) return@postDelayed
            findViewById<WaveVoiceView>(R.id.mic_voice_left)?.run {
                this.visible()
            }
            findViewById<WaveVoiceView>(R.id.mic_voice_right)?.run {
                this.visible()
            }
            findViewById<LottieAnimationView>(R.id.mic_wave)?.run {
                this.visible()
            }
            Logger.d("语音识别是否是回放：" + isPlayback)
            if (!isPlayback) {
                // The session id is the send time as a string, so both identify the same turn.
                sendTime = System.currentTimeMillis()
                wxSessionId = "$sendTime"
                speechStart?.invoke(sendTime, wxSessionId, isPhonics)
                // tail_interval is in seconds and is converted to milliseconds, so 1.5 becomes
                // 1500.
                XunfeiSpeechRecognizer.instance.startRecognition(
                        detail.answer,
                        (detail.tail_interval.toFloat() * 1000).toInt(),
                        isPhonics,
                        detail.unisound_phonics,
                        wxSessionId,
                        {
                            // Each partial result replaces text, which the forced result in the
                            // countdown path reuses.
                            text = it.getString("content")
                            Logger.i("XunSpeechMangaer 返回：" + it.getInt("isFinished") + "  " + text)
                            // 判断返回结束
                            isFinish = it.getInt("isFinished") == 1
                            // 结束且结果未发送时返回结果
                            if (isFinish && !resultSent) {
                                // resultSent blocks a second delivery, whether the finished flag
                                // arrives again or the countdown already forced a result.
                                resultSent = isFinish
                                speechResult?.invoke(it.put("sendTime", sendTime), detail)
                            }
                        }
                ) {
                    // The trailing lambda receives volume levels that drive both wave views.
                    findViewById<WaveVoiceView>(R.id.mic_voice_right).run {
                        setVoiceInt(it)
                    }
                    findViewById<WaveVoiceView>(R.id.mic_voice_left).run {
                        setVoiceInt(it)
                    }
                }
            } else {
                //回放逻辑
                findViewById<WaveVoiceView>(R.id.mic_voice_right).run {
                    // Playback starts no recognizer, so the waves run their own sampling.
                    startSampling()
                }
                findViewById<WaveVoiceView>(R.id.mic_voice_left).run {
                    startSampling()
                }
            }

        }, 300)

        // 2500ms后文案展现
        postDelayed({
            // Shown 2.5 s after attach, independent of the countdown ticks.
            findViewById<TextView>(R.id.mic_text).let {
                it.visible()
            }
        }, 2500)
    }

    /**
     * Clearing the callbacks keeps late recognizer results from reaching the owner after removal,
     * and disposing the timer stops further countdown steps.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        speechResult = null
        speechStart = null
        subscription?.dispose()
        subscription = null
    }

    fun dismissWithAnimation(finish: () -> Unit) {
        // Disposing first keeps countdown steps from running while the view animates out.
        subscription?.dispose()
        setBackgroundColor(Color.TRANSPARENT)
        findViewById<LottieAnimationView>(R.id.micro_cutdown)?.let { it.gone() }
        findViewById<WaveVoiceView>(R.id.mic_voice_left)?.let { it.gone() }
        findViewById<WaveVoiceView>(R.id.mic_voice_right)?.let { it.gone() }
        findViewById<LottieAnimationView>(R.id.mic_wave)?.let { it.gone() }
        // The exit animation lasts 500 ms, and finish runs only when it ends.
        var animation = AnimationUtils.loadAnimation(context, R.anim.push_from_top)
        animation.duration = 500
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                finish()
            }

            override fun onAnimationStart(animation: Animation?) {
                // The prompt text is hidden as the exit animation begins.
                findViewById<TextView>(R.id.micro_text)?.let {
                    it.invisible()
                }
            }
        })
        startAnimation(animation)
    }

    /**
     * Shared by the countdown-animation path and the recognizer callback; once true, the
     * recognizer callback sends nothing more.
     */
    private var resultSent     = false // 识别结果是否已返回
}
