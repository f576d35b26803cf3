/*
 * A ConstraintLayout that is also a coroutine scope on the main dispatcher. When inflated with
 * attributes, it applies styling from them. It draws an optional shadow on top of its own drawing.
 * It lets an outside interceptor claim touch events before the normal ConstraintLayout handling
 * runs. The scope is cancelled when the view leaves the window.
 */
package com.common.view.ex

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.module.home.ext.ViewStyler
import com.dratavia.module.home.ext.shadow.ShadowConfig
import com.dratavia.module.home.ext.shadow.ShadowDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class ExConstraintLayout : ConstraintLayout, CoroutineScope {

    /**
     * Each instance gets its own MainScope, which onDetachedFromWindow cancels, and a cancelled
     * scope does not run coroutines launched on it afterwards, even if the view is attached again.
     */
    override val coroutineContext = MainScope().coroutineContext

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Styling runs only when attributes exist, so a view built in code through the
        // one-argument constructor skips it.
        if (attrs != null) initAttributes(context, attrs)
    }

    internal var mShadowConfig: ShadowConfig? = null

    internal var mListener: TouchInterceptor? = null

    private fun initAttributes(context: Context, attrs: AttributeSet) {
        ViewStyler.applyStyle(this, context, attrs)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The shadow is painted after the layout's own content, and onDraw itself only runs when
        // the view is not marked as will-not-draw.
        mShadowConfig?.let { ShadowDrawer.draw(canvas, this, it) }
    }

    fun setShadowConfig(shadowConfig: ShadowConfig) {
        // Nothing is invalidated here, so a new config shows up at the next draw.
        this.mShadowConfig = shadowConfig
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A true answer takes the gesture away from the children, while a missing interceptor or a
        // false answer falls through to the default.
        if (mListener?.intercept(ev) == true) return true
        return super.onInterceptTouchEvent(ev)
    }

    fun setListener(listener: TouchInterceptor) {
        mListener = listener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancel()
    }

    interface TouchInterceptor {
        fun intercept(ev: MotionEvent): Boolean
    }
}
