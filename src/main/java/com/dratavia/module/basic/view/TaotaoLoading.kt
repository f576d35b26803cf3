/*
 * Serves as a pull-to-refresh header for the SmartRefreshLayout library and shows the
 * taotao_loading drawable as a frame animation. The layout calls onStartAnimator to start the
 * frames and onFinish to stop them; the other callbacks do nothing. The rotate angle passed to the
 * constructor is applied when the view attaches to a window.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.dratavia.module.basic.R
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class TaotaoLoading @JvmOverloads constructor(context: Context,  val rotate: Float = 0f, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr), RefreshHeader {

    init {
        this.setImageResource(R.drawable.taotao_loading)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        rotation = rotate
    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun getView(): View = this@TaotaoLoading

    override fun setPrimaryColors(vararg colors: Int) {

    }

    /**
     * The returned 500 is the delay in milliseconds the layout waits before closing the header.
     * The frames stop 800 ms after this call, so they keep playing for about 300 ms longer.
     */
    override fun onFinish(refreshLayout: RefreshLayout, isSuccess: Boolean): Int {
        postDelayed({ (drawable as AnimationDrawable).stop() }, 800L)
        return 500
    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {

    }

    override fun onHorizontalDrag(percent: Float, offset: Int, height: Int) {

    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {

    }

    /**
     * The cast requires taotao_loading to be an animation drawable; otherwise it throws
     * ClassCastException.
     */
    override
    fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        (drawable as AnimationDrawable).start()
    }

    override
    fun onMoving(isDragging: Boolean, percent: Float, offset: Int, headerHeight: Int, maxDragHeight: Int) {}

    override
    fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {

    }

}
