/*
 * Hosts a course scene as a RelativeLayout: course images registered by resource id in `images`,
 * plus Lottie animations, countdowns, a finger hint, a wrong-answer animation and a micro view.
 * Images are created and animated through playAction, addImage and hideImage, and the removeView
 * override keeps `images` in step with the children. showFinger and showWrongAnimation share one
 * `timer` and the `showTip` and `intercept` flags with the touch handling. A touch-down while a
 * tip is armed cancels the pending hint. While `intercept` is set, children get no touches.
 * release and onDetachedFromWindow stop the shared audio player and dispose the timer.
 */
package com.dratavia.abc.view

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.JsonReader
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieImageAsset
import com.github.florent37.viewanimator.ViewAnimator
import com.github.florent37.viewanimator.AnimationListener
import com.dratavia.core.R
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.ImageSize
import com.dratavia.abc.bean.Position
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.bean.pojo.Countdown
import com.dratavia.abc.extensions.courseImagePath
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.nroom.aview.MicroView
import com.dratavia.abc.nroom.aview.TimeOutTextView

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.Observable

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmOverloads

import org.json.JSONObject

/**
 * 包含动画/微课整个容器
 */
class CourseRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * When true, onInterceptTouchEvent takes every gesture away from the children. The timer
     * pipelines and animation listeners flip it rather than set it, so each flip on needs a
     * matching flip back. dispatchTouchEvent forces it to false on a touch-down that cancels a
     * tip.
     */
    private var intercept = false
    /**
     * Wait in milliseconds before showFinger's hint appears, if the user has not touched first.
     */
    private val delayMs: Long = 6300

    /**
     * One disposable is shared by showFinger and showWrongAnimation, and each disposes the
     * previous one before replacing it, so at most one hint pipeline is pending.
     */
    private var timer: Disposable? = null

    /**
     * Insertion order matters: bringOverlapsToFront walks the values from the source image onward,
     * and showLottie's circle case takes the first image that can circle.
     */
    val images: LinkedHashMap<String, ImageView> = LinkedHashMap()
    /**
     * Armed by showFinger and showWrongAnimation. A touch-down clears it, and the pipeline filter
     * consumes it when the delay ends.
     */
    var showTip = true
    /**
     * Only showCountdown reads this, to skip its audio.
     */
    var mute = false
    fun isMute() = mute
    /**
     * Scales pixel sizes from course data: image sizes, Lottie w/h and the 600 px guide.
     */
    var blackboardPercent = 1f

    /**
     * An existing image gets its overlaps raised, then either a pulse or its show effect. A
     * missing image is created at a fractional position and then shown. `finish` is passed on to
     * the effect, or called at once when no position exists.
     */
    fun playAction(coursePath: String, detail: ActionDetail, finish: () -> Unit) {
        val imageView = getImage(detail.resourceID)
        if (imageView != null) {
            bringOverlapsToFront(detail.resourceID)
            val effect = detail.zoomEffects
            // A rate of zero or below, or no zoom effect at all, falls through to the show effect.
            if (effect != null && effect.rate > 0) {
                (imageView as CourseImageView).pulseAnimate(effect.rate, effect.duration, effect.reduction, finish)
            } else {

                (imageView as CourseImageView).playShowEffect(detail.showEffects, finish)
            }
        } else {//如果没有图片那么初始化图片
            // With no x there is nowhere to place the image, so finish runs and nothing is added.
            val x = detail.pos.x
            if (x == null) {
                finish()
            } else {
                val y: Float = detail.pos.y
                val view = CourseImageView(context)
                // Keeps the fractional position and unscaled size so relayout can recompute the
                // geometry later.
                view.size = ImageSize(x, y, detail.size.width, detail.size.height)
                // For example, width 400 with blackboardPercent 0.5 gives a 200 px wide view.
                val width = detail.size.width * blackboardPercent
                val height = detail.size.height * blackboardPercent
                // Position is a fraction of this container: x 0.25 in a 1200 px wide layout puts
                // the view at 300.
                view.x = x * this.width
                view.y = y * this.height
                view.layoutParams = LayoutParams(width.toInt(), height.toInt())
                addImage(coursePath, detail.resourceID, view)
                view.playShowEffect(detail.showEffects, finish)
            }
        }
    }

    /**
     * The view is always added as a child, but it is only registered if the id is new. A second
     * view with the same id stays on screen while getImage keeps returning the first. The path is
     * joined without a separator, so coursePath must end with one. Any ImageView that is not a
     * CourseImageView fails the cast after being added.
     */
    fun addImage(coursePath: String, resourceId: String, imageView: ImageView) {
        super.addView(imageView)
        if (!images.containsKey(resourceId)) {
            images[resourceId] = imageView
        }
        (imageView as CourseImageView).loadImage("${coursePath}resource/$resourceId", resourceId)
    }

    fun getImage(resourceId: String): ImageView? {
        return images[resourceId]
    }

    fun getCourseImage(resourceId: String): CourseImageView? {
        // Returns null both when the id is unknown and when the view is not a CourseImageView.
        return getImage(resourceId) as? CourseImageView
    }

    /**
     * Stops any audio on the shared player, not only this view's countdown. The map is cleared
     * here because removeAllViews does not pass through the removeView override.
     */
    fun release() {
        AudioPlayer2.getLazyInstance().stop()
        timer?.dispose()
        images.clear()
        removeAllViews()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the first touch-down after a tip is armed does this: it cancels the pending hint
        // and drops interception before dispatch, so this touch already reaches the children.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN && showTip) {
            showTip = false
            intercept = false
            timer?.dispose()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return intercept || super.onInterceptTouchEvent(ev)
    }


    /**
     * 取消定时器
     */
    fun cancelTimer() {
        // Only disposes the timer. showTip and intercept keep their values.
        timer?.dispose()
    }

    /**
     * 显示手指提示
     */
    fun showFinger(resourceId: String, rect: RectF) {
        showTip = true
        timer?.dispose()
        // After delayMs on the main thread, the filter lets the tick through only if no touch-down
        // cleared showTip. A tick that passes also consumes showTip and flips intercept, so the
        // children are blocked while the hint animates.
        timer = Observable.timer(delayMs, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).filter(Predicate<Long> {
                    // The flag is captured before clearing, because it decides whether the tick
                    // passes.
                    val tip = showTip
                    if (showTip) {
                        showTip = false
                        intercept = !intercept
                    }
                    tip
                }).subscribe(FingerHintConsumer(resourceId, rect))
    }

    /**
     * Slides a finger image from the target image's centre toward the centre of `rect`, while the
     * target image resizes and moves toward `rect` over 1000 ms. The image animation's stop
     * listener undoes the interception flip.
     */
    private inner class FingerHintConsumer(private val resourceId: String, private val rect: RectF) : Consumer<Long> {

        override fun accept(tick: Long) {
            val imageView = getImage(resourceId)
            if (imageView != null) {
                imageView.bringToFront()
                // Centre of the target image: x 100 with width 200 gives 200.
                val pos = Position(imageView.x + imageView.width / 2f, imageView.y + imageView.height / 2f)
                val view = ImageView(context)
                view.setImageResource(R.drawable.game_finger)
                view.tag = "finger"
                view.x = pos.left
                view.y = pos.top
                addView(view)
                // The finger view removes itself when its own animation stops.
                ViewAnimator.animate(view).translationX(*floatArrayOf(rect.centerX())).translationY(*floatArrayOf(rect.centerY())).duration(1000L).onStop(FingerRemover(view)).start()
                ViewAnimator.animate(imageView).width(imageView.width.toFloat(), rect.width()).height(imageView.height.toFloat(), rect.height())
                        .translationX(*floatArrayOf(rect.left)).translationY(*floatArrayOf(rect.top)).repeatCount(1).repeatMode(2).duration(1000L).onStop(TipResetListener()).start()
            } else {
                // No animation will run, so the flip made by the filter is undone at once.
                intercept = !intercept
            }
        }

        /**
         * Undoes the flip made when the hint started and leaves the tip disarmed.
         */
        private inner class TipResetListener : AnimationListener.Stop {
            override fun onStop() {
                showTip = false
                intercept = !intercept
            }
        }

        private inner class FingerRemover(private val view: ImageView) : AnimationListener.Stop {
            override fun onStop() {
                removeView(view)
            }
        }
    }

    /**
     * 显示倒计时,使用lottie动画展示
     */
    fun showCountdown(cutDown: Countdown, coursePath: String, onFinish: (() -> Unit)?) {
        // Reads the Lottie JSON straight from the course folder and places it by fractional
        // position at 0.3 scale. The tag "crl_slv" lets clearCountdown find it. The reader stays
        // open until the animation ends.
        val lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView.tag = "crl_slv"
        lottieAnimationView.setScale(0.3f)
        addView(lottieAnimationView)
        lottieAnimationView.x = cutDown.pos.x * width
        lottieAnimationView.y = cutDown.pos.y * height
        val file = File(coursePath, "resource/animation/${cutDown.resourceID}")
        val inputStreamReader = InputStreamReader(FileInputStream(file), Charsets.UTF_8)
        val reader = JsonReader(inputStreamReader)

        lottieAnimationView.setAnimation(reader, cutDown.resourceID)
        lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                //倒计时结束
                inputStreamReader.close()
                // onFinish runs before the view is removed.
                onFinish?.invoke()
                removeView(lottieAnimationView)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        lottieAnimationView.playAnimation()
        if (!mute)
            // Countdown audio plays on the shared player unless mute is set.
            AudioPlayer2.getLazyInstance().playFile(File("$coursePath/resource/audio/${cutDown.audio.resourceID}"))
    }

    private fun clearCountdown() {
        (findViewWithTag<LottieAnimationView>("crl_slv"))?.apply {
            cancelAnimation()
            removeView(this)
        }
        AudioPlayer2.getLazyInstance().stop()
    }

    /**
     * 显示倒计时或者倒计时结束
     */
    fun showTimeOut(i: Int, coursePath: String, cutDown: Countdown, onTimeOut: (() -> Unit)?) {
        // Replaces any earlier timeout view, so at most one "crl_totv" view exists.
        removeTimeOutView()
        val view = TimeOutTextView(context, coursePath, i, cutDown, onTimeOut)
        view.tag = "crl_totv"
        addView(view)
    }

    /**
     * Returns the removed view's useTime, or 0 when no timeout view is present.
     */
    private fun removeTimeOutView(): Float {
        var time = 0f
        (findViewWithTag<TimeOutTextView>("crl_totv"))?.apply {
            time = useTime
            removeView(this)
        }
        return time
    }

    /**
     * 获取得分等级,0为不给分
     */
    @Deprecated("主动调用removeView会导致系统removeView异常，不要在onDetachedFromWindow中调用")
    val scoreLevel: Int get() {
        // Reading this property removes the countdown and timeout views. A second read therefore
        // finds no view and returns 0.
        clearCountdown()
        return removeTimeOutView().let {
            // The time from the removed view maps to a level. 0.001 to 0.3 gives 1 and above 0.3
            // to 0.6 gives 2. Anything else gives 0, including 0 and values above 0.6.
            when (it) {
                in 0.001f..0.3f -> {
                    1
                }
                in 0.3f..0.6f -> {
                    2
                }
                else -> 0
            }
        }
    }

    /**
     * After delaySeconds, and only if the tip is still armed, plays a 29-frame cross centred on
     * `rect` plus the offset, then hides it and reports 0. Half a second later it replays when
     * withCallback is set. It then removes the view, waits 500 ms, reports 1 and 2, and undoes the
     * interception flip. Each delay hops to the io scheduler and back, so all view work stays on
     * the main thread.
     */
    fun showWrongAnimation(delaySeconds: Long, offsetX: Float, offsetY: Float, rect: Rect, withCallback: Boolean, callBack: ((Int) -> Unit)) {
        showTip = true
        timer?.dispose()
        timer = Observable.timer(delaySeconds, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).filter(Predicate<Long> {
                    val tip = showTip
                    if (showTip) {
                        showTip = false
                        intercept = !intercept
                    }
                    tip
                }).map(Function<Long, ImageView> {
                    // With rect centre (200, 100) and offset (10, -20), the image is centred at
                    // (210, 80).
                    val x = rect.centerX() + offsetX
                    val y = rect.centerY() + offsetY
                    val animationDrawable = AnimationDrawable()
                    for (i in 1..29) {
                        // Builds names zero-padded to two digits: i = 5 gives "wrong_00005" and i
                        // = 12 gives "wrong_00012".
                        val id = resources.getIdentifier("wrong_000" + (if (i < 10) "0$i" else "$i"), "drawable", context.packageName)
                        // 29 frames at 33 ms each play for about 957 ms.
                        animationDrawable.addFrame(resources.getDrawable(id), 33)
                    }
                    animationDrawable.isOneShot = true
                    val image = ImageView(context)
                    image.setImageResource(R.drawable.wrong_00000)
                    image.setImageDrawable(animationDrawable)
                    image.invisible()
                    addView(image)
                    // The width and height are zero until layout, so centring is deferred. The
                    // image stays invisible until then so it does not flash at the origin.
                    post {
                        // 以(x, y)为中心放置图片后再显示
                        image.x = x - image.width / 2
                        image.y = y - image.height / 2
                        image.visible()
                    }
                    animationDrawable.start()
                    image
                }).observeOn(io.reactivex.schedulers.Schedulers.io()).delay(1L, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(Function<ImageView, ImageView> {
                    // The drawable set in the previous stage is stopped so it can be restarted
                    // from the first frame.
                    val drawable = it.drawable as AnimationDrawable
                    drawable.stop()
                    it.invisible()
                    if (withCallback)
                        callBack.invoke(0)
                    it
                }).observeOn(io.reactivex.schedulers.Schedulers.io()).delay(500L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(Function<ImageView, ImageView> {
                    // Without a callback the image stays hidden until it is removed.
                    if (withCallback) {
                        it.visible()
                        (it.drawable as AnimationDrawable).start()
                    }
                    it
                }).observeOn(io.reactivex.schedulers.Schedulers.io()).delay(1L, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(Function<ImageView, Unit> {
                    removeView(it)
                }).observeOn(io.reactivex.schedulers.Schedulers.io()).delay(500L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer<Unit> {
                    if (withCallback) {
                        callBack.invoke(1)
                        callBack.invoke(2)
                    }
                    // Undoes the filter's flip. If a touch cleared showTip first, the filter drops
                    // the tick and no stage runs, so no flip happens.
                    intercept = !intercept
                })
    }

    /**
     * Stops audio and the pending timer but leaves views and `images` untouched; release does the
     * full clean-up.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AudioPlayer2.getLazyInstance().stop()
        timer?.dispose()
    }

    /**
     * Replaces any view with the same tag. The new image is scheduled to remove itself 950 ms
     * later, and the drawable starts only once the image is centred.
     */
    fun addWrongView(drawable: AnimationDrawable?, tag: String, centerX: Float, centerY: Float) {
        findViewWithTag<ImageView?>(tag)?.let {
            removeView(it)
        }
        val image = ImageView(context)
        image.tag = tag
        image.setImageResource(R.drawable.wrong_00000)
        image.setImageDrawable(drawable)
        image.invisible()
        image.postDelayed({
            removeView(image)
        }, 950)
        addView(image)
        // Centring needs the measured size, so it happens after layout, as in showWrongAnimation.
        post {
            image.x = centerX - image.width / 2
            image.y = centerY - image.height / 2
            image.visible()
            image.bringToFront()
            drawable?.start()
        }
    }

    /**
     * 添加微课界面
     */
    fun addMicroView(flag: Boolean, detail: ActionDetail,
                     onResult: ((Long, String, Boolean) -> Unit)?,
                     onAnswer: ((JSONObject, ActionDetail) -> Unit)?,
                     onSpeech: ((SpeechCallBackBean) -> Unit)?) {
        // The micro view fills this container.
        val view = MicroView(context, flag, detail, onAnswer, onResult, onSpeech)
        view.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(view)
    }

    /**
     * 移除微课界面
     */
    fun removeMicroView(finish: () -> Unit) {
        // When no view carries the "MicroView" tag, nothing is dismissed and finish is never
        // called.
        val microView = findViewWithTag<MicroView>("MicroView")
        microView?.dismissWithAnimation {
            // Posting moves finish and removal out of the dismiss callback. finish runs before the
            // view is removed.
            post {
                finish()
                removeView(microView)
            }
        }
    }

    /**
     * Lottie动画底图
     */
    fun showLottie(detail: ActionDetail, coursePath: String, finish: () -> Unit) {
        // When the animation file is missing, finish runs at once and nothing is added.
        val file = File(coursePath + "/resource/animation/" + detail.resourceID)
        if (!file.exists()) {
            finish()
            return
        }
        val lottieAnimationView = LottieAnimationView(context)
        //图片加载delegate
        lottieAnimationView.setImageAssetDelegate(object : com.airbnb.lottie.ImageAssetDelegate {
            override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
                return try {
                    // "game_victory/data.json" gives the folder "game_victory".
                    val animationFolder = detail.resourceID.split("/")[0]
                    val resPath = "resource/animation/$animationFolder/${asset.getDirName()}${asset.getFileName().courseImagePath()}"
                    FileInputStream(File(coursePath, resPath)).use { fis ->
                        BitmapFactory.decodeStream(fis)
                    }
                } catch (e: Throwable) {
                    BitmapFactory.decodeResource(resources, R.drawable.empty_holder)
                }
            }
        })
        val str = file.readText()
        val jsonObject = JSONObject(str)
        // Lottie's w/h are scaled: w 1000 with blackboardPercent 0.8 gives 800 px.
        val width = jsonObject.getInt("w") * blackboardPercent
        val height = jsonObject.getInt("h") * blackboardPercent
        when (detail.resourceID) {
            "game_victory/data.json" -> {
                //闯关成功
                lottieAnimationView.x = (this.width - width) / 2
                lottieAnimationView.y = (this.height - height) / 2
            }
            "cricle/data.json", "circle_intro/data.json" -> {
                //外接圆
                images.values.map {
                    it as CourseImageView
                }.firstOrNull {
                    it.canCircle
                }?.apply {
                    lottieAnimationView.x = srcRect.centerX() - width / 2
                    lottieAnimationView.y = srcRect.centerY() - height / 2
                }
            }
            else -> {
                lottieAnimationView.x = detail.pos.x * this.width
                lottieAnimationView.y = detail.pos.y * this.height
            }
        }
        lottieAnimationView.layoutParams = LayoutParams(width.toInt(), height.toInt())
        addView(lottieAnimationView)
        // The same text read above is parsed again for the animation.
        lottieAnimationView.setAnimation(JsonReader(StringReader(str)), detail.resourceID)
        lottieAnimationView.playAnimation()
        lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            // The view is removed before finish runs.
            override fun onAnimationEnd(animation: Animator?) {
                removeView(lottieAnimationView)
                finish()
            }
        })
    }

    /**
     * Plays an animation from app assets over the image registered under the same asset name,
     * reusing a view tagged with that name if one exists. Names not ending in ".json" are ignored.
     * When no such image is registered, the cast throws, and the exception is caught and printed.
     */
    fun playLottie(asset: String) {
        if (!asset.endsWith(".json")) return
        try {
            var lottieAnimationView = findViewWithTag<LottieAnimationView>(asset)
            val srcRect = (getImage(asset) as CourseImageView).srcRect
            if (lottieAnimationView == null) {
                lottieAnimationView = LottieAnimationView(context)
                lottieAnimationView.tag = asset
                lottieAnimationView.x = srcRect.left
                lottieAnimationView.y = srcRect.top
                lottieAnimationView.layoutParams = LayoutParams(srcRect.width().toInt(), srcRect.height().toInt())
                lottieAnimationView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                lottieAnimationView.setAnimation(asset)
                addView(lottieAnimationView)
            }
            lottieAnimationView.playAnimation()
        } catch (err: Exception) {
            err.printStackTrace()
        }

    }

    /**
     * For each listed id, animType 0 first resets translation and tilts the view 45° over 500 ms,
     * then fades it and moves it down for 1000 ms. animType 1 does the tilt, fade and move
     * together in 1000 ms. Any other type does nothing.
     */
    fun playActions(action: Action) {
        val resourceIDs = action.detail.resourceIDs
        resourceIDs.forEach {
            val view = getImage(it)
            when (action.detail.animType) {
                0 -> {
                    ViewAnimator.animate(view).interpolator(AccelerateInterpolator())
                            .duration(500L)
                            .translationY(0f)
                            .translationX(0f)
                            .rotation(45f)
                            .thenAnimate(view).duration(1000L)
                            .alpha(1f, 0f)
                            .translationY(*floatArrayOf(width.toFloat()))
                            .start()
                }
                1 -> {
                    ViewAnimator.animate(view).interpolator(AccelerateInterpolator())
                            .duration(1000L)
                            .rotation(45f)
                            .alpha(1f, 0f)
                            .translationY(*floatArrayOf(width.toFloat()))
                            .start()
                }
            }
        }
    }

    /**
     * 隐藏动画底图
     */
    fun hideImage(detail: ActionDetail, finish: () -> Unit) {
        // After the disappear effect and a further 100 ms, the view is removed and then finish
        // runs. An unknown id calls finish at once.
        val view = getImage(detail.resourceID)
        if (view != null) {
            val effect = detail.disappearEffect
            (view as CourseImageView).playDisappearEffect(effect) {
                //消失动画播放完毕
                postDelayed({
                    removeView(view)
                    images.remove(view.resourceID)
                    finish.invoke()
                }, 100)
            }
        } else {
            finish.invoke()
        }
    }

    /**
     * finish runs at once in every case; it does not wait for the guide animation. The guide is a
     * square of 600 × blackboardPercent px centred on the image: with 0.5 that is 300 px, offset
     * 150 px from the centre. An existing "PicGuide" view is reused.
     */
    fun showGuide(detail: ActionDetail, finish: () -> Unit) {
        val courseImageView = getImage(detail.resourceID) as? CourseImageView
        if (courseImageView != null) {
            try {
                var lottieAnimationView = findViewWithTag<LottieAnimationView>("PicGuide")
                val srcRect = courseImageView.srcRect
                if (lottieAnimationView == null) {
                    lottieAnimationView = LottieAnimationView(context)
                    lottieAnimationView.tag = "PicGuide"
                    val width = (600 * blackboardPercent).toInt()
                    lottieAnimationView.x = srcRect.centerX() - width / 2
                    lottieAnimationView.y = srcRect.centerY() - width / 2
                    lottieAnimationView.layoutParams = LayoutParams(width, width)
                    lottieAnimationView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    lottieAnimationView.setAnimation("circle_intro/data.json")
                    addView(lottieAnimationView)
                }
                lottieAnimationView.playAnimation()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
        finish.invoke()
    }

    /**
     * Every removal of a course image also unregisters it. removeAllViews does not pass through
     * this override, which lets relayout keep the map.
     */
    override fun removeView(view: View?) {
        super.removeView(view)
        if (view is CourseImageView) {
            images.remove(view.resourceID)
        }
    }

    /**
     * Any view already holding the tag is removed first, so the tag stays unique.
     */
    fun addViewWithTag(v: View, tag: String) {
        findViewWithTag<View>(tag)?.apply {
            removeView(this)
        }
        v.tag = tag
        super.addView(v)
    }

    /**
     * 把与该图片（直接或间接）重叠的后续图片一起提到最前
     */
    fun bringOverlapsToFront(resourceID: String) {
        // Starting from the given image, later images are added to the set when any of their
        // corners lies inside an image already in it, so chains grow transitively. With A
        // overlapping B and B overlapping C, all three are raised. Only images registered after
        // the source are considered, and they are raised in insertion order to keep their relative
        // stacking. The outer loop skips the last image because nothing follows it.
        val src = getImage(resourceID)
        if (src != null) {
            val imageViews = images.values.drop(images.values.indexOf(src))
            val set = ArrayList<ImageView>()
            set.add(src as CourseImageView)
            for (i in 0 until imageViews.size - 1) {
                val imageView = imageViews[i] as CourseImageView
                if (set.contains(imageView)) {
                    for (j in i + 1 until imageViews.size) {
                        val rectSrc = imageView.srcRect
                        val rectDst = (imageViews[j] as CourseImageView).srcRect
                        // Only corners are tested, so an image that covers the source without a
                        // corner inside it is not collected.
                        if (!set.contains(imageViews[j]) && (rectSrc.contains(rectDst.left, rectDst.top) || rectSrc.contains(rectDst.left, rectDst.bottom) || rectSrc.contains(rectDst.right, rectDst.top) || rectSrc.contains(rectDst.right, rectDst.bottom))) {
                            set.add(imageViews[j])
                        }
                    }
                }
            }
            val bringList = imageViews.filter {
                set.contains(it)
            }
            bringList.forEach {
                it.bringToFront()
            }
        }
    }

    /**
     * 按比例重新布局并重新加载所有图片
     */
    fun relayout(scale: Float, coursePath: String, layoutWidth: Int, layoutHeight: Int) {
        // Clears the children but keeps the map, then re-adds every image that has a stored size,
        // scaled and repositioned, and reloads its bitmap. Images without a size stay registered
        // but are no longer children. x is shifted left by this container's own x: size.x 0.5,
        // layoutWidth 1000 and container x 40 give 460.
        removeAllViews()
        images.values.forEach { view ->
            if (view is CourseImageView) {
                val size = view.size
                if (size != null) {
                    val w = size.width * scale
                    val h = size.height * scale
                    view.x = size.x * layoutWidth - x
                    view.y = size.y * layoutHeight
                    view.layoutParams = LayoutParams(w.toInt(), h.toInt())
                    // The id is already registered, so addImage only re-adds the view and reloads
                    // its bitmap.
                    addImage(coursePath, view.resourceID, view)
                }
            }
        }
    }
}
