/*
 * Draws an animated meter of recent voice levels as rounded vertical bars. Levels come in through
 * setVoiceInt, which clamps them and appends them to a shared list. onDraw shows only the last
 * barCount of them, reversed if requested. A repeating ValueAnimator redraws the view every 100 ms
 * while it is attached, and startSampling can feed random levels from an Rx interval. Because the
 * list is written off the main thread, both writes and reads go through a lock on the list.
 */
package com.dratavia.abc.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.dratavia.core.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * 声音条形波view
 */
class WaveVoiceView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                              defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // 获取View的宽度和高度
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private val barPaint = Paint()
    /**
     * Starts with barCount entries of 3 and only grows, so the drop count in onDraw is never
     * negative.
     */
    private val voiceLevels = arrayListOf<Int>()
    /**
     * Used only as a timer: each repeat triggers a redraw.
     */
    private val animator=ValueAnimator.ofInt(0, 1)

    private val reversed: Boolean  //是否反转顺序
    private val barCount: Int  //条数
    private val maxLevel: Int  //最高等级
    private var sampleDisposable: Disposable?=null

    init {
        val barColor = Color.parseColor("#b964ff")
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveVoiceView)
        reversed = typedArray.getBoolean(R.styleable.WaveVoiceView_reversed, false)
        barCount = typedArray.getInt(R.styleable.WaveVoiceView_barCount, 14)
        maxLevel=typedArray.getInt(R.styleable.WaveVoiceView_maxLevel,20)
        val color = typedArray.getColor(R.styleable.WaveVoiceView_barColor, barColor)
        typedArray.recycle()
        for (i in 1..barCount){
            voiceLevels.add(3)
        }


        barPaint.isAntiAlias = true
        barPaint.color = color
        barPaint.style = Paint.Style.FILL

        /**
         * 绘制刷新
         */
        animator.repeatCount=ValueAnimator.INFINITE
        animator.duration = 100
        animator.interpolator = LinearInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            // With repeatCount INFINITE, each 100 ms cycle ends in a repeat, which redraws the
            // view with the latest levels.
            override fun onAnimationRepeat(animation: Animator?) {
                invalidate()
            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

        })
        animator.start()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        try {
            // barCount bars with equal-width gaps between them take 2n - 1 slots, so width 270
            // with 14 bars gives 27 slots of 10 px.
            val lineWidth=viewWidth/(barCount*2f-1)
            var left=0f
            // Copies the last barCount levels under the lock so another thread cannot change the
            // list mid-draw. When reversed is true, the newest level is drawn first, on the left.
            val list=synchronized(voiceLevels){ if(reversed)voiceLevels.drop(voiceLevels.size-barCount).reversed() else voiceLevels.drop(voiceLevels.size-barCount) }
            list.forEachIndexed { i, j->
                val barHeight=(viewHeight*j)/maxLevel.toFloat()
                val top=(viewHeight-barHeight)/2
                val right=left+lineWidth

                canvas?.drawRoundRect(RectF(left,top,right,viewHeight-top),lineWidth/2,lineWidth/2,barPaint)
                left+=2*lineWidth
            }
        }catch (e:Exception){

        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 获取宽-测量规则的大小
        val sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec)

        // 获取高-测量规则的大小
        val sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        viewWidth = sizeWidth
        viewHeight = sizeHeight
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the redraw timer after reattaching, because onDetachedFromWindow cancels it;
        // the init block has already started it once.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    /**
     * Stops any sampling and the redraw timer when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        sampleDisposable?.dispose()
        super.onDetachedFromWindow()
        animator.cancel()
    }

    public fun setVoiceInt(value: Int){
        try {
            var j=value
            // Clamps to the range 3 to maxLevel, so 25 with maxLevel 20 is stored as 20 and 0 is
            // stored as 3.
            if(j>maxLevel){
                j=maxLevel
            }
            else if(value<3){
                j=3
            }
            synchronized(voiceLevels){ voiceLevels.add(j) }
        }catch (e: Throwable){

        }
    }

    fun startSampling(){
        sampleDisposable?.dispose()
        // Any previous subscription is disposed first, so only one sampler runs.
        // Observable.interval emits on RxJava's computation scheduler by default, so setVoiceInt
        // runs off the main thread. take(6000) ends the stream after 6000 ticks, about ten
        // minutes.
        sampleDisposable= Observable.interval(100L, TimeUnit.MILLISECONDS)
                .take(6000L)
                .subscribe(object : Consumer<Long> {
                    override fun accept(tick: Long) {
                        // Random.nextInt excludes its upper bound, so sampled levels run from 3 to
                        // maxLevel - 1.
                        setVoiceInt(Random.nextInt(3,maxLevel))
                    }
                })
    }
}
