/*
 * Shows a sentence as tappable words for two kinds of exercise: picking one word from each option
 * group, or marking the misspelled words. buildText splits the sentence into one SsTcs per word,
 * so a word's position in the sentence is also its index in ssTcsList. Clicks and replay calls
 * change each WordSpan's status, then the text is rebuilt so the colours redraw. A submit button
 * placed just below this view grades the hand-selected words and reports through finish. start()
 * enables input and sets up the timeout and hint flows.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.WrongWordsTextViewStatus.HAND_SELECTED
import com.dratavia.abc.bean.WrongWordsTextViewStatus.MACHINE_RIGHT_SELECTED
import com.dratavia.abc.bean.WrongWordsTextViewStatus.MACHINE_WRONG_SELECTED
import com.dratavia.abc.bean.WrongWordsTextViewStatus.NORMAL
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.removeFromParent
import com.dratavia.abc.extensions.visibleOrGone
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.textPosition
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.view.CourseRelativeLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Position and width come from detail scaled by parentWidth, parentHeight and percent. replay
 * turns the view into a read-only playback surface, and finish receives the judge function, the
 * feedback type and text, the mode and whether the answer passed.
 */
class WrongWordsTextView(
        context: Context,
        val coursePath: String,
        val detail: ActionDetail,
        val actionType: String,
        private val wordsKey: String?,
        val percent: Float,
        parentWidth: Int,
        val parentHeight: Int,
        val replay: Boolean = false,
        var feedBack: ReplayCallback?,
        val finish: ((judgeFuntion: String, feedbackType: String, feedback: String, wrongWordMode: Boolean, success: Boolean) -> Unit)?)
    : AppCompatTextView(context) {

    //这个TextView是两种题型公用的:选择单词和找出拼写错误的单词

    private var wrongWordMode = detail.wrongWordIndex != null

    /**
     * This is set only when the parent is a CourseRelativeLayout, so every courseLayout?. call
     * does nothing while the view is detached or under another parent.
     */
    private var courseLayout: CourseRelativeLayout? = null

    /**
     * Holds one entry per word of the sentence, in order, so ssTcsList[i] is word i and the
     * index-based lookups elsewhere depend on that.
     */
    private val ssTcsList: ArrayList<SsTcs> = ArrayList()

    /**
     * This is true when the scaled box height does not fit in the space between the view's top and
     * 55dp above the parent's bottom.
     */
    val compactHeight: Boolean

    /**
     * This is the one-second delay before the midway hint, disposed when the view is detached.
     */
    private var timerDisposable: Disposable? = null

    /**
     * This is read from a per-user preference key, and the first submit writes false back while it
     * is still true.
     */
    private var submitNeedPut = PreferenceHelper.getBoolean(W_SUBMIT_KEY + AppSession.getDrataviaId())

    /**
     * It starts as PreferenceHelper.hasAction for this key and type. While it is true, the first
     * notifying toggle calls setAction and clears it, and start() shows the midway hint only while
     * it is true.
     */
    private var firstSelect = PreferenceHelper.hasAction(wordsKey, actionType)

    /**
     * Example: parentHeight 1000, pos.y 0.5 and density 2 leave 1000 − 500 − 110 = 390px. A box
     * height of 400 after scaling sets compactHeight, which lets auto-size shrink down to 8dip and
     * caps the measured height at 390.
     */
    init {
        //textSize的配置
        compactHeight = detail.size.height / percent > parentHeight - detail.pos.y * parentHeight - 55 * resources.displayMetrics.density
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, if (compactHeight) 8 else 19, 20, 1, TypedValue.COMPLEX_UNIT_DIP)
        // The listener consumes long presses, so the TextView's default long-press handling never
        // runs.
        setOnLongClickListener { true }
        // Clicks stay off until start() enables them.
        isEnabled = false
        tag = TAG
        textSize = 20f
        setTextColor(Color.BLACK)
        typeface = AppSettings.boldTypeface
        width = (detail.size.width / percent).toInt()
        setLineSpacing(0f, 1.2f)
        x = detail.pos.x * parentWidth
        y = detail.pos.y * parentHeight
        // The words are built after a delay. The submit button it adds needs courseLayout, which
        // is only set once the view is attached.
        postDelayed({
            buildText()
        }, 300)
    }

    /**
     * During replay every touch is consumed without dispatch, so no span ever receives a click.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return if (replay) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * The width is always forced to the scaled box width. The height is forced to the available
     * space only in compact mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measureHeight = if (compactHeight) {
            (parentHeight - detail.pos.y * parentHeight - 55 * resources.displayMetrics.density).toInt()
        } else {
            measuredHeight
        }
        val measureWidth = (detail.size.width / percent).toInt()
        setMeasuredDimension(measureWidth, measureHeight)
    }

    /**
     * It captures the course layout used for the submit button, timeout and animations.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        courseLayout = parent as? CourseRelativeLayout
        feedBack?.onReplayExit()
    }

    /**
     * It removes the submit button from the parent before detaching, and stops the hint timer so
     * it cannot fire on a detached view.
     */
    override fun onDetachedFromWindow() {
        (parent as RelativeLayout).findViewWithTag<View>(W_SUBMIT)?.removeFromParent()
        super.onDetachedFromWindow()
        courseLayout = null
        timerDisposable?.dispose()
        ssTcsList.clear()
        feedBack = null
    }

    //把句子拆成单词,可选的单词用ClickableSpan处理点击
    private var wrongWordCount = 0
    /**
     * wrongWordCount is how many words must be selected before submit appears: the size of
     * wrongWordIndex, or the number of option groups when opsWords is present.
     */
    private fun buildText() {
        if (wrongWordMode) {
            wrongWordCount = detail.wrongWordIndex!!.size
        }
        ssTcsList.clear()
        val text = detail.sentence
        val wrongWordIndex = ArrayList<Int>()
        // When opsWords is present it takes precedence and forces choose-word mode, even if
        // wrongWordIndex was set.
        detail.opsWords?.apply {
            wrongWordMode = false
            forEach {
                wrongWordIndex.addAll(it.optionsIndex)
            }
            wrongWordCount = size
        }
        // An empty sentence produces no words and no submit button.
        if(text.isNotEmpty()){
            text.split(" ").forEachIndexed { index, word ->
                val punctuation = if (word.contains('.') || word.contains(',') || word.contains('?')) 1 else 0
                // A word containing '.', ',' or '?' has its last character kept out of the span
                // and the reported text, so for "cat." only "cat" is tappable.
                val ss = SpannableString(word)
                //没有opsWords时每个单词都可点击,否则只有选项里的单词可点击
                if (detail.opsWords == null || wrongWordIndex.contains(index)) {
                    // In choose-word mode the underline flag is set, so tappable words are
                    // underlined and shaded even when not selected.
                    val tcs = WordSpan(!wrongWordMode, index, word.substring(0, word.length - punctuation)){ tempIndex,tempWord,tempTcs ->

                        //选词模式下先取消同一选项里所有单词的选择
                        if (!wrongWordMode) {
                            // This clears every word in the clicked word's option group. Because
                            // the clicked word is now NORMAL, the toggle below selects it in place
                            // of the group's previous choice.
                            detail.opsWords!!.forEach {
                                if (it.optionsIndex.contains(tempIndex)) {

                                    it.optionsIndex.forEach {op ->
                                        ssTcsList[op].clickableSpan?.status = NORMAL
                                    }

                                }
                            }
                        }

                        // The count is taken after the group reset, so in choose-word mode the
                        // clicked group no longer counts toward the limit.
                        val selectTimes = ssTcsList.count {
                            it.clickableSpan?.status == HAND_SELECTED
                        }

                        //已选满时只能取消已选的单词,否则弹吐司提示
                        if (selectTimes == wrongWordCount) {
                            // When the limit is reached, only deselecting is allowed; any other
                            // click shows the toast and changes nothing.
                            if (tempTcs.status == HAND_SELECTED) {

                                toggleWordAt(tempIndex,true)

                            } else {
                                context.toast("只有${wrongWordCount}个错误单词，请先取消1个再选~")
                            }
                        } else {
                            toggleWordAt(tempIndex,true)
                        }
                        // The indices of the hand-selected words are sent as "selectIndex" in the
                        // report, the same array selectWords takes back during replay.
                        val feedbackInfo = ssTcsList.filter {
                            it.clickableSpan?.status == HAND_SELECTED
                        }.map {
                            ssTcsList.indexOf(it)
                        }.toIntArray()

                        feedBack?.onReplayReport(TAG, if (wrongWordMode) {
                            ERROR_CO_SELECT
                        } else {
                            CH_WORD_SELECT
                        }, 0.0, JsonHelper().put("selectIndex", feedbackInfo).toJsonString())

                        // The submit button is shown only when exactly wrongWordCount words are
                        // selected, and it is hidden again as soon as one is removed.
                        val isComplete = feedbackInfo.size == wrongWordCount
                        courseLayout?.findViewWithTag<WrongWordsSubmit>(W_SUBMIT)?.visibleOrGone(isComplete)

                    }
                    // SPAN_INCLUSIVE_EXCLUSIVE keeps the span on the word's characters, and the
                    // trailing space appended below stays untappable.
                    ss.setSpan(tcs, 0, (word.length - punctuation),  Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // Words outside every option get a null span, so they stay in ssTcsList to
                    // keep the positions aligned but are never selectable.
                    ssTcsList.add(SsTcs(ss, tcs, index))
                }else{
                    ssTcsList.add(SsTcs(ss, null, index))
                }
                append(ss)
                append(" ")
            }
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod.getInstance()
            // The button is added after a layout pass so measuredHeight is known. It is placed 5dp
            // below this view, aligned to its left edge.
            post {
                val imgBtnSubmit = WrongWordsSubmit(context)
                imgBtnSubmit.tag = W_SUBMIT
                imgBtnSubmit.measure(0, 0)
                courseLayout?.addView(imgBtnSubmit)
                imgBtnSubmit.x = x
                imgBtnSubmit.y = y + measuredHeight + 5 * resources.displayMetrics.density

                // During replay the button has no click handler; grading then comes from
                // showResult.
                if(!replay) {
                    imgBtnSubmit.setOnClickListener {
                        imgBtnSubmit.markDone()
                        // The flag is cleared only on the first submit, and selectWords or
                        // showResult turn it off for replays.
                        if(submitNeedPut){
                            PreferenceHelper.putBoolean(W_SUBMIT_KEY + AppSession.getDrataviaId(), false)
                        }

                        isEnabled = false

                        // Here `it` is the clicked submit button, which is removed so the answer
                        // cannot be submitted twice.
                        courseLayout?.run {
                            scoreLevel
                            removeView(it)

                        }

                        // Each hand-selected word is marked right if its position is a wrong-word
                        // index or an option's rightIndex, and wrong otherwise. Unselected words
                        // keep NORMAL.
                        ssTcsList.filter {
                            it.clickableSpan?.status == HAND_SELECTED
                        }.forEach {
                            val isRight = if (wrongWordMode) {
                                detail.wrongWordIndex!!.contains(it.index)
                            } else {
                                detail.opsWords!!.map { answer ->
                                    answer.rightIndex
                                }.contains(it.index)
                            }
                            it.clickableSpan!!.status = if (isRight) {
                                MACHINE_RIGHT_SELECTED
                            } else {
                                MACHINE_WRONG_SELECTED
                            }
                        }
                        // The text is cleared and the same spannables appended again, so each span
                        // redraws with its new status.
                        setText("")
                        ssTcsList.forEach {
                            append(it.ss)
                            append(" ")
                        }

                        // A single wrong selection fails the whole action. Missing selections
                        // cannot happen here because the button only shows when the count is
                        // complete.
                        val actionWrong = ssTcsList.any {
                            it.clickableSpan?.status == MACHINE_WRONG_SELECTED
                        }

                        finish?.invoke(detail.judgeFunction,
                                if (actionWrong) {
                                    detail.feedbacks.fail.type
                                } else {
                                    detail.feedbacks.succ.type
                                },
                                if (actionWrong) {
                                    detail.feedbacks.fail.info
                                } else {
                                    detail.feedbacks.succ.info
                                },
                                wrongWordMode,
                                !actionWrong)

                    }
                }
            }
        }
    }

    /**
     * It flips a word between NORMAL and HAND_SELECTED, treating any graded status as selected.
     * notify controls whether the first selection is saved to preferences; hint-driven toggles
     * pass false.
     */
    private fun toggleWordAt(tempIndex: Int,notify : Boolean) {
        if(firstSelect && notify) {
            firstSelect = false
            PreferenceHelper.setAction(wordsKey, actionType)
        }
        // Words with no span are ignored, so the text is left unchanged.
        val clickableSpan = ssTcsList[tempIndex].clickableSpan
        if (clickableSpan != null) {
            //切换状态
            clickableSpan.status = when (clickableSpan.status) {
                NORMAL -> {
                    HAND_SELECTED
                }
                else -> {
                    NORMAL
                }
            }
            //刷新text
            text = ""
            // The same spannables are appended again because changing a span's status alone does
            // not restyle text that is already shown.
            ssTcsList.forEach {
                append(it.ss)
                append(" ")
            }
        }
    }

    /**
     * The hint target is the first wrong word, or the right word of the first option group.
     */
    private fun getTargetText() = ssTcsList[if (wrongWordMode) {
        detail.wrongWordIndex!![0]
    } else {
        detail.opsWords!![0].rightIndex
    }].ss.toString()

    private fun getTargetIndex() = if (wrongWordMode) {
        detail.wrongWordIndex!![0]
    } else {
        detail.opsWords!![0].rightIndex
    }

    /**
     * It toggles the hint target without recording a user action.
     */
    private fun markTarget(select: Boolean) {
        if (wrongWordMode) {
            toggleWordAt(detail.wrongWordIndex!![0], select)
        } else {
            toggleWordAt(detail.opsWords!![0].rightIndex, select)
        }
    }

    /**
     * Every span goes back to NORMAL, and the text is rebuilt to redraw it.
     */
    private fun resetWords() {
        text = ""
        ssTcsList.forEach {
            it.clickableSpan?.status = NORMAL
            append(it.ss)
            append(" ")
        }
    }

    /**
     * 开始答题:允许点击,设置倒计时超时流程和中途提示动画
     */
    fun start(){
       // It enables clicks, and then both optional flows are set up independently.
       isEnabled = true
       detail.feedbacks.countdown?.let {
           courseLayout?.showTimeOut(detail.feedbacks.timeout.time, coursePath, detail.feedbacks.countdown) {
                   isEnabled = false
                   val submit = (parent as RelativeLayout).findViewWithTag<View>(W_SUBMIT)
                   // Hidden submit means the selection is incomplete, so the view resets and
                   // reports a timeout failure, except during replay.
                   if (submit?.visibility != View.VISIBLE) {
                       //提交按钮未显示,恢复单词状态并按超时结束
                       resetWords()
                       if (!replay) {
                           finish?.invoke(detail.judgeFunction,
                                   detail.feedbacks.timeout.type,"", wrongWordMode,false)

                       }
                   } else {
                       //提交按钮已显示,模拟提交
                       submit.performClick()
                   }

                   // Both branches end here with the submit button hidden.
                   submit.gone()

           }
       }
        // The hint runs only when firstSelect is still true and this is not a replay.
        detail.feedbacks.midway?.let { midway ->
            if(firstSelect&&!replay) {
                // The one-second wait is why the animation below gets midway.time - 1.
                timerDisposable=io.reactivex.Observable.timer(1, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            // textPosition receives the target word's text and index plus the word
                            // list, and its result is passed on to the animation.
                            textPosition(getTargetText(), getTargetIndex(), ssTcsList)
                        }
                        .subscribe {
                            courseLayout?.run {
                                showWrongAnimation(midway.time - 1,
                                        this@WrongWordsTextView.x,
                                        this@WrongWordsTextView.y, it, wrongWordMode) {
                                    // Results 0 and 1 toggle the hint target; any other result
                                    // leaves the words unchanged.
                                    when (it) {
                                        0, 1 -> {
                                            markTarget(false)
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            }
                        }
            }
        }
    }

    /**
     * It marks every correct position as right and clears all other tappable words, ignoring what
     * the user picked.
     */
    fun showAnswers() {
        text = ""
        ssTcsList.forEachIndexed { index, ssTcs ->
            ssTcs.clickableSpan?.apply {
                // The answer set is rebuilt for each word; it is the same array each time.
                val rightIndex = if (wrongWordMode) {
                    detail.wrongWordIndex!!
                } else {
                    detail.opsWords!!.map {
                        it.rightIndex
                    }.toIntArray()
                }

                status = if(rightIndex.contains(index)) {
                    MACHINE_RIGHT_SELECTED
                } else {
                    NORMAL
                }
            }
            append(ssTcs.ss)
            append(" ")
        }
    }

    /**
     * It restores a reported selection during replay. Positions absent from selectIndex return to
     * NORMAL.
     */
    fun selectWords(selectIndex: IntArray) {
        // A restored selection must not later write the submit preference.
        submitNeedPut = false
        text = ""
        ssTcsList.forEach {
            it.clickableSpan?.apply {
                status = if(selectIndex.contains(it.index)) {
                    HAND_SELECTED
                } else {
                    NORMAL
                }
            }
            append(it.ss)
            append(" ")
        }

        val selectTimes = ssTcsList.count {
            it.clickableSpan?.status == HAND_SELECTED
        }
        // The restored selection uses the same completeness rule as a click to decide submit
        // visibility.
        val isComplete = selectTimes == wrongWordCount
        courseLayout?.findViewWithTag<WrongWordsSubmit>(W_SUBMIT)?.visibleOrGone(isComplete)
    }

    /**
     * It grades the current selection the way a submit click does, but it does not call finish and
     * it disables further input.
     */
    fun showResult() {
        submitNeedPut = false
        isEnabled = false
        courseLayout?.run {
            scoreLevel
            findViewWithTag<WrongWordsSubmit>(W_SUBMIT)?.let {
                removeView(it)
            }
        }

        ssTcsList.filter {
            it.clickableSpan?.status == HAND_SELECTED
        }.forEach {
            val isRight = if (wrongWordMode) {
                detail.wrongWordIndex!!.contains(it.index)
            } else {
                detail.opsWords!!.map { answer ->
                    answer.rightIndex
                }.contains(it.index)
            }
            it.clickableSpan!!.status = if (isRight) {
                MACHINE_RIGHT_SELECTED
            } else {
                MACHINE_WRONG_SELECTED
            }
        }
        text = ""
        ssTcsList.forEach {
            append(it.ss)
            append(" ")
        }
    }

    /**
     * ss is the word's displayed spannable and clickableSpan is null for untappable words. index
     * is the word's position in the sentence.
     */
    data class SsTcs(val ss: SpannableString, val clickableSpan: WordSpan?, val index: Int)

    /**
     * Drawing depends only on status, so callers must reset the text after changing it. underline
     * is true in choose-word mode.
     */
    class WordSpan(private val underline: Boolean, private val index: Int, private val text: String,
                   private val click: (Int, String, WordSpan) -> Unit) : ClickableSpan() {
        var status = NORMAL

        /**
         * In NORMAL, only underlined (choose-word) spans get a shaded background; wrong-word spans
         * stay transparent until selected.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            when (status) {
                NORMAL -> {
                    ds.bgColor = if (underline) {
                        Color.parseColor("#e8e7e1")
                    } else {
                        Color.TRANSPARENT
                    }
                    ds.color = Color.BLACK
                }
                HAND_SELECTED -> {
                    ds.bgColor = Color.parseColor("#fff2bc")
                    ds.color = Color.BLACK
                }
                MACHINE_RIGHT_SELECTED -> {
                    ds.bgColor = Color.parseColor("#32b96e")
                    ds.color = Color.WHITE
                }
                MACHINE_WRONG_SELECTED -> {
                    ds.bgColor = Color.parseColor("#ffc3c3")
                    ds.color = Color.BLACK
                }
            }
            // The underline follows the mode, not the status, so it persists after grading.
            ds.isUnderlineText = underline
        }

        /**
         * The click passes its own word position, the stripped text and the span itself to the
         * callback set up in buildText.
         */
        override fun onClick(widget: View) {
            click(index, text, this)
        }
    }

    /**
     * TAG is both this view's tag and the reporter tag. W_SUBMIT tags the submit button,
     * W_SUBMIT_KEY prefixes the per-user preference, and the last two are the report types for
     * each mode.
     */
    companion object {

        const val TAG = "WrongWordsTextView"

        const val W_SUBMIT = "WWT_SUB"

        const val W_SUBMIT_KEY = "wwtv_submit"

        const val CH_WORD_SELECT = "CHOOSEWORDS_REPLAY_SELECT"
        const val ERROR_CO_SELECT = "ERRORCORRECTION_REPLAY_SELECT"

    }
}
