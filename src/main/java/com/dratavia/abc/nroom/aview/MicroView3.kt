/*
 * A ConstraintLayout overlay that runs one timed speech-recognition round for an ActionDetail.
 * When attached, it animates in, starts a one-second countdown and, unless in preview, starts
 * SpeechManager recognition, passing results, hits and volume on to the host callbacks and to the
 * hit view. Callers push later hits through updateHits and end the round with showScore. showScore
 * resets the view, may play a star-rated sound and animation, and then calls dismiss, which fades
 * the view out and removes it from its parent. Removal triggers onDetachedFromWindow, which
 * disposes the timer, drops the callbacks and stops recognition.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import com.dratavia.core.AppSession
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.orhanobut.logger.Logger
import com.dratavia.core.R
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.extensions.alphaAnim
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.speech.SpeechEvaluator
import com.dratavia.abc.speech.SpeechManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmOverloads
import kotlinx.android.synthetic.main.class_micro3.view.*

class MicroView3 @JvmOverloads constructor(context: Context,
                                           val round:Int, /*自身轮数*/
                                           private val preview: Boolean,
                                           val actionDetail: ActionDetail,
                                           var speechHits: ((String, String) -> Unit)? = null,
                                           //毫秒时间戳
                                           var speechStart: ((Long, String, Boolean) -> Unit)?,//开始识别的回调
                                           var speechServiceResult: ((SpeechCallBackBean,MicroView3) -> Unit)?,
                                           val asr: SpeechEvaluator?,
                                           attrs: AttributeSet? = null, int: Int = 0) :
        ConstraintLayout(context, attrs, int) {

    // True when showText is null or empty. It decides whether the countdown animation plays,
    // whether hits are shown, and whether showScore skips the star animation.
    private val noShowText = run {
       val showText = actionDetail.showText
        showText == null || showText.isEmpty()
    }

    init {
        bringToFront()
        tag = "MicroView3"
        // Inflating class_micro3 into this layout creates the synthetic dialog_micro_* and mic_*
        // child views that every other method uses.
        View.inflate(context, R.layout.class_micro3, this)
    }

    private var disposable: Disposable? = null;

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dialog_micro_bac.alphaAnim(0f, 1f, 300, null)
        dialog_micro_mic.alphaAnim(0.4f, 1f) {
            mic_voice_left.visible()
            mic_voice_right.visible()
        }
        dialog_micro_mic.playAnimation()

        // A negative countdown falls back to 8 seconds. If there is prompt text, the word count
        // overrides it: one word gives 11, and n words give 12 + n, so "red blue green" gives 15.
        var countdown: Long = if (actionDetail.countdown < 0) 8L else actionDetail.countdown

        if (actionDetail.showText != null && actionDetail.showText.isNotEmpty()) {//如果有填词内容
            val split = actionDetail.showText.split(" ")
            if (split.size == 1) {//根据填空词语数量来计算倒计时时长
                countdown = 11  //提词有1个
            } else {
                countdown = 12L + split.size//提词有多个
            }
        }

        // interval emits 0, 1, 2 and so on, and take(countdown) stops after countdown values, so
        // the last tick is countdown - 1. With 8, tick 1 pauses the mic animation, tick 4 shows
        // the countdown animation (only without text), tick 6 cancels the engine and tick 7 asks
        // for the final result. Only the first matching branch runs, so a countdown of 5 makes
        // tick 1 just pause the mic.
        disposable = Observable.interval(1L, TimeUnit.SECONDS)
                .take(countdown)//执行时长，单位秒
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        1L -> dialog_micro_mic.pauseAnimation()
                        countdown - 4 -> if (noShowText) {//无填词时显示倒计时动画
                            dialog_micro_cutdown.visible()
                            dialog_micro_cutdown.playAnimation()
                        }
                        countdown - 2 -> {
                            if (!this.preview) {
                                SpeechManager.getInstanceLazy().cancelEngine()
                            }
                        }
                        countdown - 1L -> {
                            printIfEnabled(AppSession.isDebug(), "devuser microview dorce endTime")
                            if (!this.preview) {
                                SpeechManager.getInstanceLazy().finishRecognitionAsync()
                            }
                        }
                    }
                }

        //有文字时才显示text
        if (!noShowText) {
            // The text is split on single spaces, the same way as the countdown calculation, so
            // the displayed words match the word count used there.
            dialog_micro_hitview.setTexts(actionDetail.showText.split(" "), false)
            val enter = AnimationUtils.loadAnimation(context, R.anim.micro3_topview_in)
            dialog_micro_hitview.startAnimation(enter)
        }

        if (!this@MicroView3.preview) {
            // Phonics mode is on only when isPhonics is exactly the string "1".
            var phonics = actionDetail.isPhonics == "1"//判断自然拼读

            // One millisecond timestamp serves as both the recognition start time and the file
            // name reported through speechStart.
            val startTime = System.currentTimeMillis();
            var fileName = startTime.toString()
            //开始识别回调
            speechStart?.invoke(startTime, fileName, phonics)
            SpeechManager.getInstanceLazy().startRecognition(
                    startTime,
                    { it -> speechServiceResult?.invoke(it,this@MicroView3) },
                    { hit, hitIncreased ->
                        if (!actionDetail.showText.isNullOrEmpty()) {//只有展示文字时才处理hits
                            speechHits?.invoke(AppSession.getGson().toJson(hit), AppSession.getGson().toJson(hitIncreased))
                            dialog_micro_hitview.post {
                                //还没有文字时用识别结果填充
                                if (!dialog_micro_hitview.isReady() && hit.isNotEmpty()) {
                                    dialog_micro_hitview.setTexts(hit.map { it.word })
                                }
                                dialog_micro_hitview.markCorrect(hitIncreased)
                            }
                        }
                    },
                    actionDetail.answerDetail2.answers,
                    actionDetail.speechServices2,
                    AppSession.getGson().toJson(actionDetail.answerDetail2),
                    actionDetail.unisound_phonics,
                    judgeCount = round,
                    tempEngine = asr
                    //音量大小
            ) { vol: Int ->
                mic_voice_left.setVoiceInt(vol)
                // Both volume bars show the same value that the engine reports.
                mic_voice_right.setVoiceInt(vol)
            }
        } else {//预览的还需要这个录音音量
            // Preview starts no recognition, so the wave views sample the microphone level
            // themselves.
            mic_voice_right.startSampling()
            mic_voice_left.startSampling()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The callbacks are cleared so that results arriving after removal no longer reach the
        // host.
        disposable?.dispose()
        speechStart = null
        speechHits = null
        speechServiceResult=null
        SpeechManager.getInstanceLazy().stopRecognition()
    }


    /**
     * 只有当展示文字的时候才会管hits
     */
    fun updateHits(hits: List<AnswerHit>,
                   changeHit: List<AnswerHit>?, hitsChangedCount: Int) {
        // The hit view is updated while holding a lock on this view. The full hits list is marked
        // only when hitsChangedCount is exactly 1, while changed hits are marked correct every
        // time.
        if (!actionDetail.showText.isNullOrEmpty()) {
            synchronized(this@MicroView3) {
                if (!dialog_micro_hitview.isReady()) {
                    dialog_micro_hitview.setTexts(hits.map { it.word })
                }
                changeHit?.toTypedArray()?.let { dialog_micro_hitview.markCorrect(it) }
                if (hitsChangedCount == 1) {
                    dialog_micro_hitview.markHits(hits)
                }
            }
        }
    }

    /**
     * 恢复初始状态
     */
    fun reset() {
        // Disposing the timer stops any remaining ticks from cancelling or finishing the engine.
        // The visual reset is posted to the hit view's queue.
        disposable?.dispose()
        dialog_micro_hitview.post {
           dialog_micro_hitview.markWrong()
            //音量波
            mic_voice_left.invisible()
            mic_voice_right.invisible()
            dialog_micro_cutdown.invisible()//倒计时
        }
    }

    /**
     * isVoiceEvaluating 为true且有文字时延迟1秒再展示
     */
    fun showScore(hits: List<AnswerHit>?, isVoiceEvaluating: Boolean, star: Int?, finish: () -> Unit) {
        reset()
        if (hits != null) {
            dialog_micro_hitview.markHits(hits)
        }
        // The delay is 1000 ms only when evaluating with text shown, otherwise 0. Without text or
        // a star, the view dismisses with exit animations. Otherwise the widgets are hidden and
        // the star's asset is played; with star 3, that is micro_score/flower3.mp3 followed by
        // flower3.json.
        postDelayed({
            if (noShowText || star == null) {
                dismiss(true) {
                    finish()
                }
            } else {//语音评分
                dialog_micro_mic.gone()
                dialog_micro_hitview.gone()
                mic_voice_left.gone()
                mic_voice_right.gone()

                Logger.i("播放动画：" + star.toString())

                val file = context.assets.openFd("micro_score/flower" + star.toString() + ".mp3")
                AudioPlayer2.getLazyInstance().playAsset(file, {
                    //开始播放
                    mic_score.setAnimation("micro_score/flower" + star.toString() + ".json")
                    mic_score.playAnimation()
                }, {
                    //结束播放
                    dismiss {
                        finish()
                    }
                })
            }
        }, if (isVoiceEvaluating && !noShowText) 1000L else 0L)

    }


    fun dismiss(needAnimator: Boolean = false, finish: () -> Unit) {
        // The out animations on the hit view and microphone run alongside the fade, so they do not
        // delay finish.
        if (needAnimator) {
            dialog_micro_hitview.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.micro3_topview_out)
            )
            dialog_micro_mic.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.micro3_micview_out)
            )
        }
        mic_voice_left.invisible()
        mic_voice_right.invisible()

        // The fade lasts 300 ms. finish runs before the view leaves its parent, and removing it
        // triggers the cleanup in onDetachedFromWindow.
        this.alphaAnim(duration = 300L) {//退出动画
            finish()
            (parent as? ViewGroup)?.removeView(this@MicroView3)
        }
    }

    fun isPreview() = preview

    companion object
}
